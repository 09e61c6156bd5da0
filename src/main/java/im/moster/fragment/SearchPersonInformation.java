/*
 * Searches users by the text in the edit box and lists them in pages, with a footer row that loads
 * the next page. Each response is stored in SmallDb under "searchpersonlist" as page nextpage, and
 * readfilebyid then redraws from that cache, so the list reflects cached pages 1 to nextpage-1.
 * The fragment-wide isWork flag lets one doSearch run at a time: doInBackground sets it and
 * onPostExecute clears it. A new search deletes the cached pages and starts again from server page
 * 0.
 */
package im.moster.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.moster.Content;
import im.moster.adapter.SearchUserInfoAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.SearchUserData;
import im.moster.meister.PersonalActivity;
import im.moster.meister.PersonalInformationActivity;
import im.moster.meister.R;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPersonInformation extends Fragment{
	
	public static SearchPersonInformation mThis;
	 /**
	  * Footer row holding moreProgBar; readfilebyid adds and removes it, with isAddMore tracking
	  * whether it is attached.
	  */
	 private View view;
	 private ProgressBar moreProgBar;
	 private ListView mListView;
	 private GridView mGridView;
	 private SearchUserInfoAdapter listItemAdapter;
	 private List<SearchUserData> remoteWindowItem = new ArrayList<SearchUserData>();
	 private doSearch mDoSearch; 
	 private EditText tagname;
	 private ImageButton ibSearch;
	 /**
	  * True while the footer is attached, so it is not added or removed twice.
	  */
	 private boolean isAddMore = false;
	 private boolean isWork = false;
	 /**
	  * Next cache page to write; server pages count from 0, so cache page n holds server page n-1.
	  */
	 private int nextpage = 1;
	 private ProgressDialog pd = null;
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 mThis = this;
		 View v = inflater.inflate(R.layout.searchpersonresults, container,false);
		 mGridView = (GridView) v.findViewById(R.id.GridView);
	     mListView = (ListView) v.findViewById(R.id.list);
	     mListView.setDividerHeight(0);
		 view = inflater.inflate(R.layout.footmore, null);
		 moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);
		 tagname = (EditText)v.findViewById(R.id.editTag);
		 ibSearch = (ImageButton)v.findViewById(R.id.ibSearch);
		 // doSearch.onPreExecute replaces this dialog for each fresh search; the dismiss listener
		 // below is set on this first one.
		 pd = new ProgressDialog(getActivity());
	     return v;
	 }
	 
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
	  super.onViewCreated(view, savedInstanceState);
	  
      mListView.setDividerHeight(0);
      
	  ibSearch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blank or whitespace-only text starts no search.
			if (tagname.getText().toString().trim().length() > 0){
				Renew();
			}
			
		}
	  });
	  
	  
	    pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing the dialog, including by back since it is cancelable, cancels a
				// running search without interrupting its thread.
				if(mDoSearch !=null && isWork){
					mDoSearch.cancel(false);
				}
			}
	    	
	    });
	    
	    
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer row has id -1; a tap on it at position 0, where no result rows
				// precede it, is ignored.
				if(id==-1){
					// footer view: load the next page, unless a search still runs
					if(position!=0 && !isWork){
						new doSearch(false).execute();
					}
				}else{
					// The row id serves as the index into remoteWindowItem; tapping one's own
					// entry opens PersonalActivity instead of the other-user page.
					Content.mOtherUid = String.valueOf(remoteWindowItem.get((int) id).getUserId());
					if (Content.mOtherUid.equals(Content.mUid)){
						Intent intent = new Intent();
						intent.setClass(getActivity(), PersonalActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.setClass(getActivity(), PersonalInformationActivity.class);
						startActivity(intent);
					}
				}
			}
	    	
	    });
	 }
	 
	 /**
	  * Ignored while a search runs; cancel(false) lets a task already in doInBackground finish its
	  * request.
	  */
	 private void Renew() {
			if (!isWork) {
				if (mDoSearch != null) {
					mDoSearch.cancel(false);
				}
				mDoSearch = new doSearch(true);
				mDoSearch.execute();
			}
	 }
	 
	 private class doSearch extends AsyncTask<Void, Void, JSONObject> {
			private boolean isRenew = false;

			public doSearch(boolean renew) {
				isRenew = renew;
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject json = null;

				if (!isWork) {
					isWork = true;
					// Example: with two pages cached nextpage is 3, so a load-more asks the server
					// for page 2.
					int page = nextpage-1;
					
					// A fresh search deletes cached pages 1 to nextpage-1 and resets nextpage, so
					// the new results land in page 1.
					if (isRenew) {
						page = 0;
						for (int i=1; i<nextpage;i++){	
							SmallDb.getInstance().DeleteDb(
									"searchpersonlist",
									Content.mUid, String.valueOf(i)
											.toString());
						}
						nextpage = 1;
					}
					
					json = MosterAPIHelper.getInstance().SearchUser(
							getActivity(), 
							Content.mUid,
							Content.mToken,
							tagname.getText().toString().trim(),
							String.valueOf(page));
				}
				return json;
			}

			@Override
			protected void onPreExecute() {
				// A fresh search blocks with a progress dialog; a load-more shows only the footer
				// bar.
				if (isRenew) {
		    		pd = new ProgressDialog(getActivity());
		      		pd.setMessage( getString(R.string.string_searching));
		      		pd.setIndeterminate(true);
		      		pd.setCancelable(true);
		      		pd.show();
				} else {
					moreProgBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if(result==null || result.has("SystemError")){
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
					// Stored under the current nextpage, then read back by
					// readfilebyid(nextpage+1, Start): a fresh search uses Start 1 and rebuilds
					// the whole list, a load-more appends only the new page.
					SmallDb
					.getInstance()
					.InsertDb(
							"searchpersonlist",
							Content.mUid,
							String.valueOf(nextpage)
									.toString(), result);
					
					int Start = nextpage;
					nextpage++;
					if (isRenew) {
						Start = 1;
					} else {
						moreProgBar.setVisibility(View.GONE);
					}
					readfilebyid(nextpage,Start);
				}
				
				// Cleared whatever the result, so the next search or load-more can run; dismiss
				// also runs after a load-more, when the dialog may already be hidden.
				isWork = false;
				pd.dismiss();
			}

		}
	 
	 private void readfilebyid(int Page,int Start){
		if (Start == 1 && listItemAdapter != null){
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		for (int i=Start; i<Page;i++){			
			JSONObject json = SmallDb.getInstance().SelectDb("searchpersonlist",Content.mUid,String.valueOf(i).toString());
			if (json != null){
				if (json.has("Results")){
					try {
						JSONArray jsonArray = json.getJSONArray("Results");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonobj = jsonArray.getJSONObject(j);
							SearchUserData posts = new SearchUserData();
							posts.setUserId(jsonobj.getString("UserId"));
							posts.setUserName(jsonobj.getString("UserName"));
							remoteWindowItem.add(posts);
						}
						
						// A total that is a multiple of 10 is taken to mean more pages may follow:
						// 20 items keep the footer, 23 remove it.
						if (remoteWindowItem.size() == 0 && isAddMore) {
							mListView.removeFooterView(view);
							isAddMore = false;
						} else if (remoteWindowItem.size() % 10 != 0) {
							if (isAddMore) {
								mListView.removeFooterView(view);
								isAddMore = false;
							}
						} else {
							if (Start != 1){
								if (!isAddMore) {
									mListView.addFooterView(view);
									isAddMore = true;
								}
							}else{
								if (!isAddMore) {
									mListView.addFooterView(view);
									isAddMore = true;
								}
							}
						}
						
						// Footer changes come before setAdapter on a first page; that page gets a
						// new adapter on both list and grid, while later pages only notify it,
						// since the same list backs it.
						if (Start == 1) {
							listItemAdapter = new SearchUserInfoAdapter(getActivity(), remoteWindowItem);// 创建适配器
							mListView.setAdapter(listItemAdapter);
							mGridView.setAdapter(listItemAdapter);
						} else {
							listItemAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
