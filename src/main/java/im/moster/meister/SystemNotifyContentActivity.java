/*
 * Shows the signed-in user's system notifications as a list read from SmallDb table "notify",
 * record "0", for Content.mUid. On creation it shows that cached record unless nothing is cached
 * or Content.notifyNum[0] reports unread notifications; in that case it starts LookUpTask.
 * LookUpTask fetches notifications newer than Content.notifyLastId, overwrites record "0" and
 * redraws through readfilebyid. readfilebyid rebuilds the adapter's NotifyData list and the
 * parallel NotifyId list, and updates Content.notifyLastId and its stored copy. Tapping a row
 * opens that notification's page with an ACTION_VIEW intent.
 */
package im.moster.meister;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.moster.Content;
import im.moster.adapter.NotifyAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.NotifyData;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemNotifyContentActivity extends Activity{
	/**
	 * Shown in place of ibRenew while LookUpTask runs.
	 */
	public ProgressBar pbRenew;
	public ImageButton ibRenew;
	private ListView listview;
	private int nextpage=0;
	/**
	 * Notification ids in list order, filled alongside remoteWindowItem so that a row position
	 * maps to its id.
	 */
	private ArrayList<String> NotifyId = new ArrayList<String>();
	private NotifyAdapter listItemAdapter;
	private List<NotifyData> remoteWindowItem = new ArrayList<NotifyData>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemnotifycontentactivity); 
		this.pbRenew = (ProgressBar) findViewById(R.id.refProgBar);
	    this.ibRenew = (ImageButton)this.findViewById(R.id.btnRenew);
	    ibRenew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Renew();
			}
		});
		
		// A value above 1 means getMaxPage reported at least one cached page for this user.
		nextpage = SmallDb.getInstance().getMaxPage("notify", Content.mUid) + 1;
		listview = (ListView)findViewById(R.id.listview);
		listview.setDividerHeight(0);
		// Use the cached list unless there are unread notifications
		if(nextpage > 1 && Content.notifyNum[0] == 0 ){
			readfilebyid(nextpage,1);
		}else{
			Renew();
		}
		listview.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as an index into NotifyId, which readfilebyid fills in the
				// same order as the adapter's items.
				String addr = "http://notify.example/info.html?id=" + NotifyId.get((int)id);
				Uri myBlogUri = Uri.parse(addr);
				Intent returnIt=new Intent(Intent.ACTION_VIEW,myBlogUri);
				startActivity(returnIt);
			}
		});
	}
	
	
	public void Renew(){
		new LookUpTask().execute();
	}
	
	/**
	 * onPreExecute swaps the button for the progress bar and doInBackground fetches. onPostExecute
	 * then stores and redraws, reports an error or falls back to the cache, and swaps the button
	 * and bar back.
	 */
	private class LookUpTask extends AsyncTask<Void, Void, JSONObject> {
		private boolean inwork = false;
		protected void onPreExecute(){
			super.onPreExecute();
			ibRenew.setVisibility(View.INVISIBLE);
			pbRenew.setVisibility(View.VISIBLE);
		}
		protected JSONObject doInBackground(Void... params) {
			// inwork is set here and checked in onPostExecute, so the result handling and the
			// button restore run only after this step has run.
			if (!inwork) {
				inwork = true;
				// Fetches only when notifications are counted and some are unread; otherwise it
				// returns null and onPostExecute chooses the cache branch.
				if(Content.notifyCount>0 && Content.notifyNum[0]>0)
					return MosterAPIHelper.getInstance().GetNotify(SystemNotifyContentActivity.this,Content.mUid,Content.mToken,0,String.valueOf(Content.notifyLastId));
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (inwork) {
				// An empty object, an empty array or an error counts as no new data; anything else
				// replaces cached record "0".
				if(result!=null && !result.has("SystemError") && !result.toString().trim().equals("{}") && result.toString().trim().length()>0 && !result.toString().equals("[]") ){
					SmallDb.getInstance().DeleteDb("notify", Content.mUid, "0");
					SmallDb.getInstance().InsertDb("notify", Content.mUid, "0", result);
					// readfilebyid re-reads record "0", so the fetched list replaces the old one.
					// Clearing notifyNum[0] makes the next onCreate use the cache.
					readfilebyid(nextpage+1,nextpage);
					nextpage++;
					Content.notifyNum[0]=0;
				}else if(Content.notifyCount>0 && Content.notifyNum[0]>0){
					int SystemError=0;
					if (result!=null && result.has("SystemError")) {
						try {
							SystemError = Integer.valueOf(result.getString("SystemError").trim());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					MosterAPIException.ShowApiExpception(SystemNotifyContentActivity.this, SystemError);
					
				}else{
					// No fetch was attempted, so whatever is cached is shown.
					readfilebyid(1,1);
				}
				inwork = false;
				ibRenew.setVisibility(View.VISIBLE);
				pbRenew.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	private void readfilebyid(int Page,int Start){
		
		// Both lists are emptied first so that a reload does not append duplicates; the adapter is
		// cleared too once one exists.
		NotifyId.clear();
		if(null != listItemAdapter){
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		
			JSONObject json = SmallDb.getInstance().SelectDb("notify", Content.mUid, "0");
			if (json != null && json.has("Results")) {
				try {
					JSONArray  jsonArray=json.getJSONArray("Results");
					for(int j=0;j<jsonArray.length();j++){
						JSONObject jsonobj = jsonArray.getJSONObject(j);
						NotifyId.add(String.valueOf(jsonobj.getInt("NotifyId")));
						// Overwritten for each entry, so it ends as the id of the last entry in
						// Results; for example, ids 12, 15, 17 leave 17.
						Content.notifyLastId = jsonobj.getInt("NotifyId");
						NotifyData notifydata = new NotifyData();
						notifydata.setNotifyId(String.valueOf(jsonobj.getInt("NotifyId")));
						notifydata.setNotifyTitle(jsonobj.getString("NotifyTitle"));
						notifydata.setNotifyDate(jsonobj.getString("NotifyDate"));
						remoteWindowItem.add(notifydata);
					}
					// Remember the id of the last notification read
					SmallDb.getInstance().DeleteDb("notify", Content.mUid+"_"+"lastid", null);
					// Stored as a string under the key mUid + "_lastid" with a null page.
					json = new JSONObject("{\"lastid\":\""+Content.notifyLastId+"\"}");
					SmallDb.getInstance().InsertDb("notify", Content.mUid+"_"+"lastid", null, json);
					// The adapter is built only after the whole array has parsed and the lastid
					// record has been written.
					listItemAdapter = new NotifyAdapter(SystemNotifyContentActivity.this, 0, remoteWindowItem);
					listview.setAdapter(listItemAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}
}
