/*
 * Shows the user's private messages from a page cache in SmallDb and refreshes that cache from the
 * server. onCreate either renders the cached pages through readfilebyid or starts a
 * GetMessageTask. The task first sends any pending read receipt and then downloads new messages.
 * Its onPostExecute stores them as page nextpage and rereads every page into remoteWindowItem.
 * remoteWindowItem backs the list adapter and is indexed by row clicks, so the list and the
 * adapter must be changed together. The shared counter Content.notifyNum[2] decides whether a
 * fetch is needed, and it is set to 0 after a successful one.
 */
package im.moster.meister;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.moster.Content;
import im.moster.adapter.MessageAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.MessageData;
import im.moster.util.UserMessageHelper;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageNotifyContentActivity extends Activity {
	/**
	 * Page number the next download is stored under: one past the highest cached page, so cached
	 * pages 1 to 3 give 4.
	 */
	private int nextpage = 0;
	private ListView listview;	
	private MessageAdapter  listItemAdapter;	
	/**
	 * Message ids of the rows read from the cache, in the order the rows are displayed.
	 */
	private ArrayList<String> NotifyId = new ArrayList<String>();
	public ProgressBar pbRenew;
	public ImageButton ibRenew;
	private List<MessageData> remoteWindowItem = new ArrayList<MessageData>();
	private LinearLayout layoutNoContentNotify;
	
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messagenotifycontentactivity);  
        
        listview=(ListView)findViewById(R.id.listview);
        pbRenew = (ProgressBar) findViewById(R.id.refProgBar);
		ibRenew = (ImageButton) findViewById(R.id.btnRenew);
		ibRenew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Renew();
			}
		});
		layoutNoContentNotify = (LinearLayout) findViewById(R.id.nocontent);
        
        nextpage = SmallDb.getInstance().getMaxPage("notifyuser", Content.mUid)+1;
        
        //list divider height
        listview.setDividerHeight(0);
		
      //show cached messages when nothing new is pending, otherwise fetch from the server
        if (nextpage>1 && Content.notifyNum[2]==0)
    	{
        	// With nextpage 4 this reads cached pages 3, 2 and 1, in that order.
        	readfilebyid(nextpage,1);
    	}
        else
        {
        	 Renew();
        }
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
			 public void onItemClick(AdapterView<?>arg0,View arg1, int arg2,long arg3) {
				 // The row id is used as the index into remoteWindowItem, so this relies on the
				 // adapter's ids matching list positions. The sender's id goes in
				 // Content.mOtherUid for SendMessageActivity, and the sender's name goes in the
				 // intent.
				 Content.mOtherUid = remoteWindowItem.get((int) arg3).getFromUserId();
				 Bundle bundle=new Bundle();
				 bundle.putString("username", remoteWindowItem.get((int) arg3).getFromUserName());
							Intent intent= new Intent();
							intent.setClass(MessageNotifyContentActivity.this, SendMessageActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
				 
			 }
         });
	}
	
	/**
	 * Rebuilds the list from cached pages Page-1 down to Start, newest page first, and within each
	 * page from the last result to the first, so rows appear in reverse stored order. A Start of 1
	 * means a full reload and clears the ids, adapter and items first; a larger Start appends and
	 * needs an adapter to be set already.
	 */
	private void readfilebyid(int Page,int Start)
	{
		if (Start==1){
			NotifyId.clear();
			if (listItemAdapter !=null){
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		
		for (int i=Page-1;i>=Start;i--)
		{
			JSONObject obj = SmallDb.getInstance().SelectDb("notifyuser", Content.mUid, String.valueOf(i).toString());
	    	if (null!=obj && obj.has("Results")) {
				JSONArray jArray=null;
				try {
					jArray= obj.getJSONArray("Results");
					for (int j = jArray.length()-1; j >= 0 ; j--) {
						JSONObject jsonobj = jArray.getJSONObject(j);
						NotifyId.add(String.valueOf(jsonobj.getInt("imid")));
					    // Overwritten for every row, so after the loops it holds the imid of the
					    // last row added, which is the first result of page Start.
					    Content.notifyUserLastId=jsonobj.getInt("imid");
					    MessageData messagedata = new MessageData();
					    messagedata.setFromUserName(jsonobj.getString("fromuser"));
					    messagedata.setMessageTime(jsonobj.getString("imdate"));
					    messagedata.setMessageContent(jsonobj.getString("imbody"));
					    messagedata.setFromUserId(jsonobj.getString("fromuid"));
					    remoteWindowItem.add(messagedata);
					}
					// A full reload gives the list a new adapter over remoteWindowItem; an append
					// only tells the current adapter that the list grew.
					if (Start==1) {
						listItemAdapter = new MessageAdapter(this,0,remoteWindowItem);
						listview.setAdapter(listItemAdapter);
					}
					else
					{
						listItemAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
       
       if (remoteWindowItem.size()==0)
       {
    	   layoutNoContentNotify.setVisibility(View.VISIBLE);
       }
		else
		{
			layoutNoContentNotify.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each call starts a new task object, so its inwork and NeedSend flags start out false every
	 * time.
	 */
	public void Renew(){
        new GetMessageTask().execute();		 
    }
	
	// Fetches new private messages and sends the read receipt in the background.
    private class GetMessageTask extends AsyncTask<Void, Void, JSONObject>{
		private boolean inwork = false;
		private boolean NeedSend=false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ibRenew.setVisibility(View.INVISIBLE);
			pbRenew.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			if (!inwork){
				inwork = true;
				String ImId;
				//check receipt before get message
				if (UserMessageHelper.CheckReceipt()){
					// A receipt left over from an earlier failed send is retried first. If it
					// fails again, null is returned without fetching, so new messages are not
					// fetched while a receipt is still unsent.
					ImId = UserMessageHelper.GetLastId();
					if (UserMessageHelper.SendReceipt(MessageNotifyContentActivity.this, ImId))
						UserMessageHelper.RemoveReceiptCache();
					else
						NeedSend = true;
				}
				// Also returns null when the counter shows no new private messages, so a refresh
				// with a zero count makes no request.
				if (NeedSend || Content.notifyNum[2]<=0)
					return null;
				try {
					JSONObject obj = MosterAPIHelper.getInstance().GetUserMessage(
							MessageNotifyContentActivity.this, Content.mUid, Content.mToken, String.valueOf("1").toString(),String.valueOf("0").toString());
					if (obj!=null && obj.has("Results")) {
						JSONArray jArray=null;
						jArray= obj.getJSONArray("Results");
						// The receipt covers the imid of the last result. An empty Results array
						// makes getJSONObject(-1) throw, which ends in the catch with a null
						// result. A failed receipt is cached for the next run, and the messages
						// are still returned.
						ImId=jArray.getJSONObject(jArray.length() - 1).getString("imid");
						if (UserMessageHelper.SendReceipt(MessageNotifyContentActivity.this, ImId)){
							NeedSend = false;
							UserMessageHelper.RemoveReceiptCache();
						}
						else{
							NeedSend = true;
							UserMessageHelper.SetReceiptCache(ImId);
						}
					}
					return obj;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result){
			if (inwork){
				// Only a non-empty result without a SystemError key is stored.
				if (result!=null && !result.has("SystemError") && !result.toString().trim().equals("{}") && result.toString().trim().length()>0) {
					
					// Deleting first replaces any page already stored under this number. Example:
					// with nextpage 4, the result is written as page 4, readfilebyid(5,1) reloads
					// pages 4 to 1, and nextpage becomes 5.
					SmallDb.getInstance().DeleteDb("notifyuser", Content.mUid, String.valueOf(nextpage).toString().trim());
					//insert db
					SmallDb.getInstance().InsertDb("notifyuser", Content.mUid, String.valueOf(nextpage).toString().trim(), result);
					readfilebyid(nextpage+1,1);
					Log.i("nextpage", String.valueOf(nextpage));
					nextpage+=1;
					Content.notifyNum[2]=0;
				}
				else if ((result!=null || NeedSend) && Content.notifyCount>0 && Content.notifyNum[2]>0) {
						int SystemError=0;
						if (result!=null && result.has("SystemError")){
							try	{
								SystemError=Integer.valueOf(result.getString("SystemError").trim());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					MosterAPIException.ShowApiExpception(MessageNotifyContentActivity.this,SystemError);
				}
				if (remoteWindowItem.size()==0)
			    {
			 	   layoutNoContentNotify.setVisibility(View.VISIBLE);
			    }
				else
				{
					layoutNoContentNotify.setVisibility(View.GONE);
				}
			}			
			// Runs for every outcome, restoring the refresh button and clearing both flags.
			ibRenew.setVisibility(View.VISIBLE);
			pbRenew.setVisibility(View.INVISIBLE);
			inwork = false;
			NeedSend = false;
		}
	}
}
