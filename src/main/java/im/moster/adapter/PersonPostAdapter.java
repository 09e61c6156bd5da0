/*
 * Builds one row per PersonPostData: a month label and a GridView of that month's posts. The first
 * time an item is shown, readPosts turns its stored JSON answer into Posts, and a
 * PersonPostGridviewAdapter is kept on the item, so later calls and recycled rows reuse it.
 */
package im.moster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import im.moster.datatype.PersonPostData;
import im.moster.datatype.Posts;
import im.moster.meister.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TestActivity's months: a row shows the month and a grid of that month's posts, read from the
 * row's GetMyPostList answer.
 */
public class PersonPostAdapter extends ArrayAdapter<PersonPostData> {

	public PersonPostAdapter(Context context, List<PersonPostData> objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.testlistitem, parent, false);
			// The month buttons serve PersonalPostNewList; here the list's footer steps back.
			rowView.findViewById(R.id.lastmonth).setVisibility(View.GONE);
			rowView.findViewById(R.id.nextmonth).setVisibility(View.GONE);
		}
		PersonPostData ppd = getItem(position);
		// The posts are read from the answer once and kept with the row's data.
		if (ppd.getAdapter() == null) {
			ppd.setRemoteWindows(readPosts(ppd.getJson()));
			ppd.setAdapter(new PersonPostGridviewAdapter(getContext(), ppd.getRemoteWindows()));
		}
		((TextView) rowView.findViewById(R.id.datetxt)).setText(ppd.getDateTxt());
		GridView gridview = (GridView) rowView.findViewById(R.id.gridview);
		// A grid inside a list row is measured one cell high, so it is given all its rows: three
		// cells a row, each 100 dp high as in testgridviewitem.
		float density = getContext().getResources().getDisplayMetrics().density;
		// Example: 7 posts give (7 + 2) / 3 = 3 rows, and at density 2.0 each row is 200 px, so
		// the grid is 600 px high; no posts give a height of 0.
		gridview.getLayoutParams().height = (ppd.getRemoteWindows().size() + 2) / 3 * (int) (100 * density);
		// The adapter and the height are set again on every call, since a recycled row may have
		// shown another month.
		gridview.setAdapter(ppd.getAdapter());
		return rowView;
	}

	/**
	 * Reads pouid, poid, potitle, podate and pospic from each Results entry. A JSONException ends
	 * the loop but keeps the posts read so far, so a bad answer gives a short or empty grid.
	 */
	private List<Posts> readPosts(JSONObject json) {
		List<Posts> list = new ArrayList<Posts>();
		try {
			JSONArray jsonArray = json.getJSONArray("Results");
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject jsonobj = jsonArray.getJSONObject(j);
				Posts posts = new Posts();
				posts.setUserid(jsonobj.getInt("pouid"));
				posts.setPoid(jsonobj.getInt("poid"));
				posts.setPoTitle(jsonobj.getString("potitle"));
				posts.setPodate(jsonobj.getString("podate"));
				posts.setUriPic(jsonobj.getString("pospic"));
				list.add(posts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
