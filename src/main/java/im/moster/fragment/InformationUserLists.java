/*
 * Shows the user's received messages, read from pages cached in SmallDb under "notifyuser" and the
 * current uid, and refreshes them through the API. onCreateView sets nextpage to one past the
 * highest cached page. onViewCreated then either rebuilds the list from the cache or starts
 * GetMessageTask through Renew. A good fetch is stored as page nextpage, the whole list is rebuilt
 * from the cache, and nextpage moves up by one.
 */
package im.moster.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import im.moster.Content;
import im.moster.adapter.MessageAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.MessageData;
import im.moster.meister.InformationActivity;
import im.moster.meister.R;
import im.moster.meister.SendMessageActivity;
import im.moster.util.UserMessageHelper;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.ListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationUserLists extends ListFragment {

	public static InformationUserLists mThis=null;
	private int nextpage=0;
	private MessageAdapter listItemAdapter;
	private ArrayList<String> NotifyId = new ArrayList<String>();
	private List<MessageData> remoteWindowItem = new ArrayList<MessageData>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mThis=this;
		// If getMaxPage gives 2, nextpage is 3, which is the page the next fetch is saved under.
		nextpage = SmallDb.getInstance().getMaxPage("notifyuser", Content.mUid)+1;
		View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setDividerHeight(0);
		// If pages are cached and notifyNum[2] is 0, the cache is shown without a network call.
		// Otherwise a fetch runs.
		if (nextpage>1 && Content.notifyNum[2]==0){				
			readfilebyid(nextpage,1);
		} else {
			Renew();
		}
	}	
	
	/**
	 * Reads cached pages from Page-1 down to Start, and each page's Results from last to first, so
	 * later pages and entries come first. Start 1 is a full rebuild: it clears first and sets a
	 * new MessageAdapter after each page. Any other Start only notifies the current adapter. If a
	 * page's JSON throws, the entries already added stay and the loop goes on to the next page.
	 */
	private void readfilebyid(int Page,int Start){
		if (Start==1) {
			NotifyId.clear();
			if (listItemAdapter!=null) {
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}			
		for (int i=Page-1;i>=Start;i--) {
			JSONObject json = SmallDb.getInstance().SelectDb("notifyuser",Content.mUid,String.valueOf(i).toString());
	    	if (json!=null && json.has("Results")) {
				try {
					JSONArray jsonArray = json.getJSONArray("Results");
					for (int j=jsonArray.length()-1;j>=0;j--) {
						JSONObject jsonobj = jsonArray.getJSONObject(j);
						NotifyId.add(String.valueOf(jsonobj.getInt("imid")));							
						// This is overwritten for each entry, so afterwards it holds the imid of
						// the last entry read. That is entry 0 of page Start; for Page 3 and Start
						// 1, it is entry 0 of page 1.
						Content.notifyUserLastId=jsonobj.getInt("imid");
						MessageData messageData = new MessageData();
						messageData.setFromUserName(jsonobj.getString("fromuser"));
						messageData.setMessageTime(jsonobj.getString("imdate"));
						messageData.setMessageContent(jsonobj.getString("imbody"));
						messageData.setFromUserId(jsonobj.getString("fromuid"));
						remoteWindowItem.add(messageData);
					}
					if (Start==1) {
						listItemAdapter = new MessageAdapter(InformationUserLists.this.getActivity(), 0, remoteWindowItem);
						getListView().setAdapter(listItemAdapter);
					} else {
						listItemAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		   }
		}
	}	
	
	public void Renew() {
		new GetMessageTask().execute();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The click id is the index into remoteWindowItem. The sender's uid goes to
		// Content.mOtherUid, and the name goes in the intent as "username".
		Content.mOtherUid=remoteWindowItem.get((int)id).getFromUserId();
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), SendMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("username", remoteWindowItem.get((int)id).getFromUserName());
		intent.putExtras(bundle);
		startActivity(intent);		
	}	
	
	/**
	 * This first retries any pending receipt. Only if that goes through does it fetch messages,
	 * and only when notifyNum[2] > 0. It then sends a receipt for the last imid and caches that
	 * imid if the send fails.
	 */
	private class GetMessageTask extends AsyncTask<Void,Void,JSONObject> {
		/**
		 * Both flags belong to one task, and Renew makes a new task each time. So they start false
		 * on every run and are reset at the end of onPostExecute.
		 */
		private boolean inwork = false;	
		private boolean NeedSend = false;		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// InformationActivity.mThis must be set when a task starts, as its renew button and
			// progress bar are switched here and in onPostExecute.
			InformationActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
			InformationActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			if (!inwork) {
				inwork=true;
				
				//如果之前有Receipt沒送
				if (UserMessageHelper.CheckReceipt()) {
					String ImId = UserMessageHelper.GetLastId();
					if (UserMessageHelper.SendReceipt(InformationUserLists.this.getActivity(), ImId)) {
						UserMessageHelper.RemoveReceiptCache();
					} else {
						NeedSend=true;
					}
				}
				// get message
				if (!NeedSend) {
					if (Content.notifyNum[2]>0){
						try {
							JSONObject msg = MosterAPIHelper.getInstance()
								.GetUserMessage(InformationUserLists.this.getActivity(), Content.mUid, Content.mToken, String.valueOf("1"), String.valueOf("0"));
							if (msg!=null && msg.has("Results")) {
								JSONArray jsonArray=msg.getJSONArray("Results");
								// The receipt carries the imid of the last entry in Results. An
								// empty Results array makes index -1 throw, and the catch turns
								// that into a null result.
								String ImId = jsonArray.getJSONObject(jsonArray.length()-1).getString("imid");
								if (UserMessageHelper.SendReceipt(InformationUserLists.this.getActivity(), ImId)) {
									NeedSend=false;
									UserMessageHelper.RemoveReceiptCache();
								} else {
									NeedSend=true;
									UserMessageHelper.SetReceiptCache(ImId);
								}
							}
							return msg;
						} catch (Exception e) {
							e.printStackTrace();
						}							
					}
				}							
			}
			// This is reached when notifyNum[2] is 0, a receipt is pending, or the fetch threw.
			return null;		
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if (inwork) {
				// Any result that is not null and does not print as {} counts as new data.
				if (result!=null && !result.toString().trim().equals("{}") && result.toString().trim().length()>0) {
					// Deleting before inserting replaces whatever is already stored under
					// nextpage. Then readfilebyid(nextpage+1, 1) rebuilds from nextpage down to 1:
					// with nextpage 3 it reads pages 3, 2 and 1, and nextpage becomes 4.
					SmallDb.getInstance().DeleteDb("notifyuser",Content.mUid,String.valueOf(nextpage).toString().trim());															
					SmallDb.getInstance().InsertDb("notifyuser", Content.mUid, String.valueOf(nextpage).toString().trim(), result);
					readfilebyid(nextpage+1,1);
			 	 	Log.i("nextpage",String.valueOf(nextpage));
					nextpage++;									
					Content.notifyCount=0;
					Content.notifyNum[2]=0;
				} else {
					// An error shows only while notifyCount and notifyNum[2] still count waiting
					// messages, and only if there was a result or a receipt is still unsent.
					// SystemError stays 0 when the key is missing or not a number.
					if ((result!=null || NeedSend) && Content.notifyCount>0 && Content.notifyNum[2]>0) {
						int SystemError=0;
						if (result!=null && result.has("SystemError")) {
							try {
								SystemError=Integer.valueOf(result.getString("SystemError").trim());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						MosterAPIException.ShowApiExpception(InformationUserLists.this.getActivity(), SystemError);
					}
				}
			}
			InformationActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
			InformationActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			inwork=false;
			NeedSend=false;
		}		
	}		
}
