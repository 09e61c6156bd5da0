/*
 * Lists the current user's own posts and caches each fetched page in SmallDb under
 * "personalpostlist" and the uid, with pages numbered from 1. At start, the list is rebuilt from
 * cached pages if there are any; otherwise a renew is fetched. A renew wipes the cache and stores
 * its answer as page 1. A tap on the footer row fetches one more page and appends it. After each
 * good load, nextpage is one past the last stored page. The footer row shows only while the number
 * of loaded posts is a multiple of ten.
 */
package im.moster.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.moster.Content;
import im.moster.adapter.GeneralListViewListAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.ContentActivity;
import im.moster.meister.PersonalActivity;
import im.moster.meister.R;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.ListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalPostList extends ListFragment {
	public static PersonalPostList mThis=null;
	private ProgressBar moreProgBar;
	private View view;
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	private TextView nocontenttxt;
	private LinearLayout layoutNoContentNotify;
	private GeneralListViewListAdapter listItemAdapter;
	private int nextpage=1;
	private boolean isAddMore=false;
	/**
	 * Held from a load's request until its page is shown. A footer tap or renew meanwhile starts
	 * nothing, so two loads never take the same nextpage.
	 */
	private boolean isWork=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
		// The footer is inflated once and kept in view, so readfilebyid adds and removes the same
		// instance. moreProgBar sits inside it.
		view = inflater.inflate(R.layout.footmore, null);
    	moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);		            	
    	layoutNoContentNotify = (LinearLayout) v.findViewById(R.id.nocontent);
    	nocontenttxt=(TextView) v.findViewById(R.id.nocontenttxt);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		mThis = this;
		getListView().setDividerHeight(0);
		nextpage = SmallDb.getInstance().getMaxPage("personalpostlist", Content.mUid)+1;
    	if (nextpage>1) {
			readfilebyid(nextpage,1);
		} else {
    		Renew();
    	}
    	Log.i("count",String.valueOf(getListView().getCount()));
	}
	
	public void Renew() {
		if (!isWork)
	    	new LookupTask(true).execute();			
	}	
	
	/**
	 * Reads cached pages from Start up to Page-1 in order and appends their entries. So Start 1
	 * rebuilds the whole list, and Start equal to Page-1 appends only the newest page. With Start
	 * 1 the lists are cleared first and a new adapter is set after each page; otherwise the
	 * current adapter is notified.
	 */
	private void readfilebyid(int Page,int Start) {
		if (Start==1 && listItemAdapter!=null) {
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		for (int i=Start;i<Page;i++) {
			JSONObject json = SmallDb.getInstance().SelectDb("personalpostlist",Content.mUid,String.valueOf(i).toString());
	    	if (json!=null && json.has("Results")) {
				try {
					JSONArray jsonArray = json.getJSONArray("Results");
					for (int j=0;j<jsonArray.length();j++) {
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
			            posts.setPoComt(jsonobj.getString("pocomt"));								            
			            posts.setPlocat(jsonobj.getString("plocat"));								            
			            posts.setPoGPS(jsonobj.getString("latitude")+","+jsonobj.getString("longitude"));
						remoteWindowItem.add(posts);
						Log.i("uid","uid:"+String.valueOf(posts.getUserid()));
						Log.i("uid","mUid:"+Content.mUid);
					}
					//動態增加footermore
		             if(remoteWindowItem.size()==0 && isAddMore){  
		            	getListView().removeFooterView(view); 	            	
		             	isAddMore = false;
		             } else if (remoteWindowItem.size()%10!=0) {
		            	if (isAddMore) {
		            		getListView().removeFooterView(view); 	            	
		            		isAddMore = false;
		            	}
		            } else {
		            	if (Start!=1) {
		            		if (!isAddMore) {
		            			getListView().addFooterView(view);
		            			isAddMore = true;
		            		}
		            	} else {
		            		if (!isAddMore) {
		            			getListView().addFooterView(view);
		            			isAddMore = true;
		            		}
		            	}
		            }
			        //動態增加footermore
					if (Start==1) {
						listItemAdapter = new GeneralListViewListAdapter(this.getActivity(), remoteWindowItem);
						getListView().setAdapter(listItemAdapter);		            
					} else {
						listItemAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
		   }
		}
		if (remoteWindowItem.size()==0) {
			nocontenttxt.setText(getActivity().getResources().getString(R.string.string_nopost));
	    	layoutNoContentNotify.setVisibility(View.VISIBLE);    					
		} else {
			layoutNoContentNotify.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int arg2, long id) {
        // ListView gives footer rows the id -1, so this is a tap on the load-more footer. The
        // footer is at position 0 only when it is the only row. The tap is ignored then, and while
        // a load runs.
        if (id==-1) {
            if (arg2!=0 && !isWork) {
                //	實作載入更多
            	new LookupTask(false).execute();			                               
            }
        } else {
	        // Any other row's position indexes remoteWindowItem directly, because the list has no
	        // header.
	        Bundle bundle = new Bundle();
	        bundle.putInt("src", 0);
	        bundle.putInt("pouid", remoteWindowItem.get(arg2).getUserid());
	        bundle.putInt("PoId", remoteWindowItem.get(arg2).getPoid());			        			        
	        bundle.putString("PoTag1", remoteWindowItem.get(arg2).getTag1());			        
	        bundle.putString("PoTag2", remoteWindowItem.get(arg2).getTag2());			        			        
	        bundle.putString("PoTag3", remoteWindowItem.get(arg2).getTag3());
	        bundle.putString("PostTitle",remoteWindowItem.get(arg2).getPoTitle());
			bundle.putString("Poster", remoteWindowItem.get(arg2).getPoster());								       			       
			bundle.putString("VoteNumeric",remoteWindowItem.get(arg2).getNumLike());
			bundle.putInt("Voted",remoteWindowItem.get(arg2).getBtnLikeClick());
			bundle.putString("ImageUri",remoteWindowItem.get(arg2).getUriPic());
			bundle.putString("PostBody",remoteWindowItem.get(arg2).getPoDesc());
	        bundle.putString("PostLocation",remoteWindowItem.get(arg2).getPlocat());
			bundle.putString("PostDate", remoteWindowItem.get(arg2).getPodate());
			bundle.putString("GPSLocation",remoteWindowItem.get(arg2).getPoGPS());
			bundle.putString("PostCommentCount", remoteWindowItem.get(arg2).getPoComt());
			Intent intent = new Intent(getActivity(),ContentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
        }
		
	}	
	
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * True for a renew, which starts again from page 1. False for a load-more, which appends
		 * the next page.
		 */
		private boolean isRenew = false;

		public LookupTask(boolean Renew) {
			isRenew = Renew;
		}

		@Override
		protected JSONObject doInBackground(Void... v) {					
			if (!isWork) {
				isWork = true;
				// A load-more asks for nextpage-1 and a renew asks for 0. With pages 1 and 2
				// cached, nextpage is 3, so request 2 is stored as page 3; request 0 is stored as
				// page 1.
				int page=nextpage-1;
				if (isRenew) page=0;
				return MosterAPIHelper.getInstance().GetMyPosts(PersonalPostList.this.getActivity(), Content.mUid,
						Content.mToken,page);
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// This is cleared before the detached check, so a load that ends off screen still lets
			// the next one start.
			isWork = false;
			// A list that has left its screen, as when the phone turns, shows nothing.
			if (getActivity() == null)
				return;
			// A null answer, one with SystemError, or an empty object counts as an error. The
			// cache and nextpage stay as they were, and only the empty notice is updated.
			if (json == null || json.has("SystemError") || json.toString().equals("{}")) {
				int SystemError=0;
				if (json!=null && json.has("SystemError")) {
					try {
						SystemError=json.getInt("SystemError");							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MosterAPIException.ShowApiExpception(PersonalPostList.this.getActivity(), SystemError);
				if (remoteWindowItem.size()==0) {
					nocontenttxt.setText(PersonalPostList.this.getActivity().getResources().getString(R.string.string_nopost));
			    	layoutNoContentNotify.setVisibility(View.VISIBLE);    					
				} else {
					layoutNoContentNotify.setVisibility(View.GONE);
				}
			} else {
				//直接清除再重拉
				if (isRenew) {
					// A renew drops every cached page before it stores the new first page, so no
					// older page remains behind it.
					for (int i=1;i<nextpage;i++)
						SmallDb.getInstance().DeleteDb("personalpostlist", Content.mUid, String.valueOf(i).toString());
					nextpage=1;
				}
				SmallDb.getInstance().InsertDb("personalpostlist", Content.mUid, String.valueOf(nextpage).toString(), json);
				// start is the page just stored, so a load-more reads and appends only that page.
				// For nextpage 3, the answer is saved as page 3, nextpage becomes 4, and
				// readfilebyid(4, 3) reads page 3. A renew sets start to 1, so readfilebyid(2, 1)
				// clears the list and reads page 1.
				int start=nextpage;
				nextpage++;
				if (isRenew) start=1;
				readfilebyid(nextpage,start);
			}
	        if (PersonalActivity.mThis!=null) {
				PersonalActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
	        }
	    	// The footer progress bar is hidden after every load, as a renew off screen 1 shows it too.
	    	moreProgBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			// Only a renew on screen 1 uses the activity's renew button and progress bar; any
			// other load shows the footer's progress bar. PersonalActivity.mThis must be set when
			// a task starts, because it is read here.
			if (isRenew && PersonalActivity.mThis.CURRENT_SCREEN==1) { 
				PersonalActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			} else moreProgBar.setVisibility(View.VISIBLE);
		}

	}	
	
}
