/*
 * Lists comment notifications for the current user, which are cached page by page in SmallDb under
 * "notifycomment" and the user id. On open it shows the cached pages when the comment count is
 * zero, and otherwise fetches a new page from the server. Each fetched page is stored under the
 * next free page number, and the list is then rebuilt from all cached pages, newest first. Tapping
 * a row opens CommentNotifyToContentActivity with that post and its sender.
 */
package im.moster.meister;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.moster.Content;
import im.moster.adapter.NotifyCommentAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.CommentNotifyData;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentNoifyContentActivity extends Activity {
	
	/**
	 * One past the highest cached page number; a fetched page is stored under this number before
	 * it is increased.
	 */
	private int nextpage = 0;
	private ListView listview;
	private NotifyCommentAdapter listItemAdapter;
	private ArrayList<String> NotifyId = new ArrayList<String>();
	
	private List<CommentNotifyData> remoteWindowItem = new ArrayList<CommentNotifyData>();
	private LinearLayout layoutNoContentNotify;
	public ImageButton ibRenew;
	public ProgressBar pbRenew;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.commentnotifycontentactivity);
        
        listview = (ListView) findViewById(R.id.listview);
        pbRenew = (ProgressBar) findViewById(R.id.refProgBar);
		ibRenew = (ImageButton) findViewById(R.id.btnRenew);
		ibRenew.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				Renew();
			}
			
		});
		// If the highest stored page is 2, nextpage starts at 3.
		nextpage = SmallDb.getInstance().getMaxPage(
				"notifycomment",
				Content.mUid) + 1;
		listview.setDividerHeight(0);
		layoutNoContentNotify = (LinearLayout) findViewById(R.id.nocontent);
		
		// Reads the cache only when at least one page exists and Content.notifyNum[1] is zero;
		// otherwise it asks the server.
		if (nextpage > 1 && Content.notifyNum[1] == 0){
			readfilebyid(nextpage, 1);
		} else {
			Renew();
		}
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Bundle bundle = new Bundle();
				// The row id, not the position, indexes remoteWindowItem, so the adapter's ids
				// must match list positions.
				bundle.putString("PostId", remoteWindowItem.get((int) arg3).getNotifyPost());
				bundle.putString("PostUser", remoteWindowItem.get((int) arg3).getNotifyFromUser());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(CommentNoifyContentActivity.this, CommentNotifyToContentActivity.class);
				//启动活动
				startActivity(intent);
			}
		});
	}
	
	public void Renew() {
		new LookupTask().execute();
	}
	
	/**
	 * Page is exclusive and Start inclusive, so readfilebyid(3, 1) reads pages 2 then 1 and walks
	 * each page's Results from last to first, putting the newest entries on top; a Start of 1
	 * clears the list first.
	 */
	private void readfilebyid(int Page, int Start) {
		if (Start == 1){
			NotifyId.clear();
			if (listItemAdapter != null){
				// Clears the adapter and its backing list together so the two stay in step.
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		for (int i = Page - 1; i >= Start; i--) {
			JSONObject json = SmallDb.getInstance().SelectDb(
					"notifycomment", Content.mUid,
					String.valueOf(i).toString());
			// Pages missing from the cache or lacking Results are skipped; a JSON error inside a
			// page keeps the entries read before it.
			if (json != null && json.has("Results") == true) {
				try {
					JSONArray jsonArray = json.getJSONArray("Results");
					for (int j = jsonArray.length() - 1; j >= 0; j--) {
						JSONObject jsonobj = jsonArray.getJSONObject(j);
						CommentNotifyData notifydata = new CommentNotifyData();
						notifydata.setNotifyFrom(String.valueOf(jsonobj.getString("NotifyFrom")));
						notifydata.setNotifyFromUser(jsonobj.getString("NotifyFromUser"));
						notifydata.setNotifyPost(String.valueOf(jsonobj.getString("NotifyPost")));
						notifydata.setNotifyPostTitle(String.valueOf(jsonobj.getString("NotifyPostTitle")));
						notifydata.setNotifyDate(jsonobj.getString("NotifyDate"));
						remoteWindowItem.add(notifydata);
					}
					// With a Start of 1, a new adapter over remoteWindowItem is set after each
					// page; otherwise the existing adapter is told the data changed, which needs
					// one to be set already.
					if (Start == 1){
						listItemAdapter = new NotifyCommentAdapter(this,
								0, remoteWindowItem);
						listview.setAdapter(listItemAdapter);
					} else 
					listItemAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The empty-state view shows exactly when no entries were loaded.
		if (remoteWindowItem.size() == 0) {
			this.layoutNoContentNotify.setVisibility(View.VISIBLE);
		} else {
			this.layoutNoContentNotify.setVisibility(View.GONE);
		}
	}
	
	public class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Set in doInBackground; onPostExecute does nothing unless it was set, and clears it at
		 * the end.
		 */
		private boolean inwork = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ibRenew.setVisibility(View.INVISIBLE);
			pbRenew.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject result = null;
			if (inwork == false) {
				inwork = true;
				// Asks the server only when both counters are positive; otherwise result stays
				// null and the cached list is kept.
				if (Content.notifyCount > 0 && Content.notifyNum[1] > 0){
					result = MosterAPIHelper.getInstance().GetNotifyList(
							CommentNoifyContentActivity.this,
							Content.mUid,
							Content.mToken,
							String.valueOf(1), "0");
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			if (inwork) {
				// A reply counts as data only when it is non-null, has no SystemError and is not
				// empty text, {} or [].
				if (result != null && !result.has("SystemError")
						&& result.toString().trim().equals("{}") == false
						&& result.toString().trim().length() > 0
						&& result.toString().equals("[]") == false) {
					// Replaces whatever is stored under nextpage, rebuilds the whole list from
					// nextpage down to 1 and then moves nextpage on; zeroing notifyNum[1] makes
					// the next open read from the cache.
					SmallDb.getInstance().DeleteDb(
							"notifycomment", Content.mUid,
							String.valueOf(nextpage).toString().trim());
					SmallDb.getInstance().InsertDb(
							"notifycomment",
							Content.mUid,
							String.valueOf(nextpage).toString().trim(), result);
					readfilebyid(nextpage + 1, 1);
					nextpage++;
					Content.notifyNum[1] = 0;
				} else {
					// Errors are reported only when a fetch was due; SystemError is parsed as an
					// integer and falls back to 0 when it is missing or not numeric.
					if (Content.notifyCount > 0 && Content.notifyNum[1] > 0){
						int DialogError = 0;
						if (result != null && result.has("SystemError"))
							try {
								DialogError = Integer.valueOf(result
										.getString("SystemError").trim());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						MosterAPIException.ShowApiExpception(CommentNoifyContentActivity.this,
								DialogError);
					}
					if (remoteWindowItem.size() == 0) {
						layoutNoContentNotify.setVisibility(View.VISIBLE);
					} else {
						layoutNoContentNotify.setVisibility(View.GONE);
					}
				}
				inwork = false;
				// Brings back the refresh button and hides the progress bar that onPreExecute
				// showed.
				ibRenew.setVisibility(View.VISIBLE);
				pbRenew.setVisibility(View.INVISIBLE);
			}
		}
	}

}
