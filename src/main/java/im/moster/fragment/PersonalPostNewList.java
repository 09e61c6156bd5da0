/*
 * Shows the signed-in user's posts for one calendar month in a grid, with buttons to step back and
 * forward a month. onViewCreated first draws any cached page from SmallDb, then Renew fetches the
 * current month. Each month button moves the static year and month, rebuilds the "year-month"
 * string and starts a LookupTask for it. A successful response is written as cached page 1, and
 * readfilebyid rebuilds the grid from that cache, so fetched posts reach the screen only through
 * SmallDb. The month fields and the search string are static and so are shared by every instance.
 */
package im.moster.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.moster.Content;
import im.moster.adapter.PersonPostGridviewAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.ContentActivity;
import im.moster.meister.PersonalActivity;
import im.moster.meister.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPostNewList extends Fragment{
	
	/**
	 * Static handle set to the latest instance in onViewCreated.
	 */
	public static PersonalPostNewList mThis;
	private View view;
    private TextView datetxt;
    private PersonPostGridviewAdapter gridAdapter;
    private ProgressBar moreProgBar;
    private GridView gridview;
    /**
     * Posts behind the grid and passed to the adapter; item clicks index into it by position, so
     * its order must match what the grid shows.
     */
    private List<Posts> remoteWindowItem = new ArrayList<Posts>();
    /**
     * One past the highest cached page, the exclusive upper bound readfilebyid reads up to.
     */
    private int nextpage = 1;
	private Button lastMonth;
	private Button nextMonth;
	/**
	 * Year and month (1 to 12) being shown; static, so they keep their value across instances
	 * until InitSearchTime resets them to today.
	 */
	static int yearsrc = 0;
	static int monthsrc = 0;
    /**
     * Last string built from the two fields above, as year and month joined by "-" with no zero
     * padding; onPostExecute writes it to datetxt.
     */
    static String setSearchTime;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mThis = this;
    	// Adding one to the highest cached page gives the first page past it, matching the
    	// exclusive bound readfilebyid uses.
    	nextpage = SmallDb.getInstance(
				).getMaxPage("personalnewpostlist",Content.mUid);
    	nextpage++;
		// SetSearchTime(0) wraps January to December of the previous year, e.g. month 1 of year Y
		// becomes month 12 of year Y-1.
		lastMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date date = new Date(System.currentTimeMillis());
				
				setSearchTime = SetSearchTime(0);
				
				// Date.getYear counts from 1900 and getMonth from 0, so both are shifted before
				// comparing; the forward button is hidden once the shown month is the current one,
				// so no later month can be picked.
				if (yearsrc == date.getYear()+1900 && monthsrc == date.getMonth()+1){
					nextMonth.setVisibility(View.INVISIBLE);
				}else{
					nextMonth.setVisibility(View.VISIBLE);
				}
				// true marks a refresh, so progress may show on the activity's refresh control
				// rather than the footer bar.
				new LookupTask(true,setSearchTime).execute();
			}
		});
		nextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date date = new Date(System.currentTimeMillis());
				
				// Moves forward a month, wrapping December to January of the next year; the check
				// below then hides this button if that reached the current month.
				setSearchTime = SetSearchTime(1);
				if (yearsrc == date.getYear()+1900 && monthsrc == date.getMonth()+1){
					nextMonth.setVisibility(View.INVISIBLE);
				}else{
					nextMonth.setVisibility(View.VISIBLE);
				}
				new LookupTask(true,setSearchTime).execute();
			}
		});
		// Resets the shown month to today and hides the next-month button before the first fetch.
		setSearchTime = InitSearchTime();
		datetxt.setText(setSearchTime);
    	
    	// LookupTask only ever writes cache page 1, so any cached content is shown from page 1
    	// alone while the fresh fetch runs.
    	if(nextpage>1){
    		nextpage = 2;
    		readfilebyid(nextpage,1);
    	}
    	
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Copies the tapped post's fields into extras for ContentActivity, with "src"
				// fixed at 0; position indexes remoteWindowItem directly.
				Bundle bundle = new Bundle();
				bundle.putInt("src",0);
				bundle.putInt("pouid", remoteWindowItem.get(position).getUserid());
				bundle.putInt("PoId", remoteWindowItem.get(position).getPoid());
				bundle.putString("PoTag1", remoteWindowItem.get(position).getTag1());
				bundle.putString("PoTag2", remoteWindowItem.get(position).getTag2());
				bundle.putString("PoTag3", remoteWindowItem.get(position).getTag3());
				bundle.putString("PostTitle", remoteWindowItem.get(position).getPoTitle());
				bundle.putString("Poster",remoteWindowItem.get(position).getPoster());
				bundle.putString("VoteNumeric",remoteWindowItem.get(position).getNumLike());
				bundle.putInt("Voted",remoteWindowItem.get(position).getBtnLikeClick());
				bundle.putString("ImageUri", remoteWindowItem.get(position).getUriPic());
				bundle.putString("PostBody", remoteWindowItem.get(position).getPoDesc());
				bundle.putString("PostLocation", remoteWindowItem.get(position).getPlocat());
				bundle.putString("PostDate", remoteWindowItem.get(position).getPodate());
				bundle.putString("GPSLocation",remoteWindowItem.get(position).getPoGPS());
				bundle.putString("PostCommentCount",remoteWindowItem.get(position).getPoComt());
				Intent intent = new Intent(getActivity(),ContentActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});
    	
		// Starts the network fetch for the current month after any cached content is on screen.
		Renew();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The footer layout is inflated only to reach moreProgBar; it is not attached to a parent
    	// here.
    	View v = inflater.inflate(R.layout.testlistitem, container,false);
    	view = inflater.inflate(R.layout.footmore, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);
    	gridview = (GridView)v.findViewById(R.id.gridview);
    	datetxt = (TextView)v.findViewById(R.id.datetxt);
    	nextMonth = (Button) v.findViewById(R.id.nextmonth);	
    	lastMonth = (Button) v.findViewById(R.id.lastmonth);	
    	return v;
    }
	
	/**
	 * Reloads the current month; InitSearchTime resets the static year and month to today and runs
	 * twice, once for the label and once for the query string.
	 */
	public void Renew(){
		datetxt.setText(InitSearchTime());
		new LookupTask(true,InitSearchTime()).execute();
	}

	private void readfilebyid(int Page,int Start){
		// With Start 1 the grid is rebuilt from scratch, so old posts are dropped first; the list
		// is only cleared once an adapter exists.
		if (Start == 1 && gridAdapter != null){
			gridAdapter.clear();
			remoteWindowItem.clear();
		}
		// The upper bound is exclusive: readfilebyid(2,1) reads cached page "1" only.
		for (int i=Start; i<Page;i++){			
			JSONObject json = SmallDb.getInstance(
					).SelectDb("personalnewpostlist",Content.mUid,String.valueOf(i).toString());
			if (json != null){
				if (json.has("Results")){
					try {
						JSONArray jsonArray = json.getJSONArray("Results");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonobj = jsonArray.getJSONObject(j);
							Posts posts = new Posts();
							posts.setUserid(jsonobj.getInt("pouid"));
							posts.setPoid(jsonobj.getInt("poid"));
							posts.setPoster(jsonobj.getString("pouser"));
							posts.setPoTitle(jsonobj.getString("potitle"));
							posts.setLatitude(jsonobj.getDouble("latitude"));
							posts.setLongitude(jsonobj.getDouble("longitude"));
							posts.setNumLike(jsonobj.getString("ponum"));
							posts.setBtnLikeClick(jsonobj.getInt("povote"));
							posts.setPoDesc(jsonobj.getString("podesc"));
							posts.setUriPic(jsonobj.getString("pospic"));
							posts.setTag1(jsonobj.getString("potag1"));
							posts.setTag2(jsonobj.getString("potag2"));
							posts.setTag3(jsonobj.getString("potag3"));
							posts.setPodate(jsonobj.getString("podate"));
							posts.setPoComt((jsonobj.getString("pocomt")));
							posts.setPlocat(jsonobj.getString("plocat"));
							
							// Joins the raw latitude and longitude text with a comma, kept apart
							// from the numeric values stored above.
							String PostGps = jsonobj.getString("latitude") + ","
									+ jsonobj.getString("longitude");
									
							posts.setPoGPS(PostGps);
							
							remoteWindowItem.add(posts);
							Log.i("uid","uid:"+String.valueOf(posts.getUserid()));
							Log.i("uid","mUid:"+Content.mUid);
						}
						// A new adapter is built and set after each page; a missing or mistyped
						// field throws into the catch, leaving posts parsed so far in the list
						// without rebuilding the adapter.
						gridAdapter = new PersonPostGridviewAdapter(getActivity(), remoteWindowItem);// 创建适配器
						gridview.setAdapter(gridAdapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public String InitSearchTime(){
		Date date = new Date(System.currentTimeMillis());
		yearsrc = date.getYear()+1900;
		monthsrc = date.getMonth()+1;
		if (yearsrc == date.getYear()+1900 && monthsrc == date.getMonth()+1){
			nextMonth.setVisibility(View.INVISIBLE);
		}else{
			nextMonth.setVisibility(View.VISIBLE);
		}
			return String.valueOf(yearsrc)+"-"+String.valueOf(monthsrc);
	}
	
	public String SetSearchTime(int i){
		if (i == 0){
			if (monthsrc == 1){
				monthsrc = 12;
				yearsrc--;	
			}else{
				monthsrc--;
			}
		}else if(i == 1){
			if (monthsrc == 12){
				monthsrc = 1;
				yearsrc++;	
			}else{
				monthsrc++;
			}
		}
		return String.valueOf(yearsrc)+"-"+String.valueOf(monthsrc);
	}
    
    private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * isRenew picks where progress is shown; isWork guards only this one task instance, since
		 * each click creates a new LookupTask.
		 */
		private boolean isRenew = false;
		private boolean isWork = false;
		private String searchTimeStr = null;

		public LookupTask(boolean Renew,String searchTimeStr) {
			isRenew = Renew;
			this.searchTimeStr = searchTimeStr;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			if (!isWork) {
				isWork = true;
				// Runs off the main thread, sending the user id and the month string, e.g. "Y-3"
				// for March of year Y.
				json = MosterAPIHelper.getInstance().GetMyPostList(getActivity(), Content.mUid,searchTimeStr);
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result, a SystemError key or an empty object all count as failure; the
				// error code falls back to 0 when none can be read.
				if(result==null || result.has("SystemError") || result.toString().equals("{}")){
					int SystemError = 0;
					if(result!=null && result.has("SystemError")){
						try {
							SystemError = result.getInt("SystemError");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					MosterAPIException.ShowApiExpception(getActivity(),SystemError);
				}else{
					// An empty "[]" result leaves the cache as it is and empties the grid, as the
					// month has no posts. A missing "Results" key throws and is caught below.
					if  (!result.get("Results").toString().equals("[]")) {
						SmallDb
								.getInstance()
								.InsertDb(
										"personalnewpostlist",
										Content.mUid,
										String.valueOf(1)
												.toString(), result);
						readfilebyid(2,1);
					} else if (gridAdapter != null) {
						gridAdapter.clear();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Runs after both success and failure, so the label and the activity's refresh button
			// are restored either way.
			datetxt.setText(setSearchTime);
			PersonalActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
			PersonalActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			if (!isRenew) {
				moreProgBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			// The activity's refresh spinner is used only when its screen index is 1; otherwise
			// the footer bar is shown, though onPostExecute resets the activity's button in both
			// cases.
			if (isRenew && PersonalActivity.mThis.CURRENT_SCREEN == 1) {
				PersonalActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			} else {
				moreProgBar.setVisibility(View.VISIBLE);
			}
		}
	}

}
