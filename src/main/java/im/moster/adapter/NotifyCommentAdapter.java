/*
 * Turns CommentNotifyData items into lvnotifycomment rows that show the commenter, the post title
 * and the date. getView looks in viewMap by position before inflating, and fills a newly inflated
 * row's three texts from the item at that position.
 */
package im.moster.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import im.moster.datatype.CommentNotifyData;
import im.moster.meister.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for comment notice rows: who commented, on which post, and when. The context must be an
 * Activity, because getView casts it to one.
 */
public class NotifyCommentAdapter extends ArrayAdapter<CommentNotifyData> {

	/**
	 * These fields hold the views of the most recently built row only.
	 */
	private TextView txtFromUser;
	private TextView txtTitle;
	private TextView txtDate;

	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public NotifyCommentAdapter(Context context, int textViewResourceId, List<CommentNotifyData> objects) {
		super(context, textViewResourceId, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used; a row comes only from viewMap or from a fresh inflation.
		View rowView = viewMap.get(position);
		if(rowView == null){
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvnotifycomment, null);
			txtFromUser = (TextView)rowView.findViewById(R.id.fromuser);
			txtTitle = (TextView)rowView.findViewById(R.id.textinfo);
			txtDate = (TextView)rowView.findViewById(R.id.textdate);
			// The texts are set only when a row is built here, since a row found in viewMap is
			// returned as it is.
			txtFromUser.setText(getItem(position).getNotifyFromUser());
			txtTitle.setText(getItem(position).getNotifyPostTitle());
			// The date string is shown as given, as in NotifyAdapter.
			txtDate.setText(getItem(position).getNotifyDate());
		}

		return rowView;
	}
}
