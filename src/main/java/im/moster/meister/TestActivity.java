/*
 * Lists the user's posts month by month. Each fetched month is cached in SmallDb table
 * "personalnewpostlist" under its page number, and the last visited year and month under the key
 * "time". On start it shows cached page 1 if any page exists, and otherwise fetches; the button
 * refetches and a tap on the footer fetches an earlier month. LookupTaskInit asks the API for the
 * month that searchTime derives from nextpage, stores a non-empty answer as page nextpage and
 * appends it through readfilebyid. Pressing back saves the current year and month for the next
 * searchTime.
 */
package im.moster.meister;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import im.moster.Content;
import im.moster.adapter.PersonPostAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.PersonPostData;
import im.moster.datatype.Posts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity{
	
	private Button btn;
	private ListView listview;
	private LayoutInflater inflater;
	private View footView;
	public String PostId = null;
	private List<PersonPostData> remoteList = new ArrayList<PersonPostData>();
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	private PersonPostAdapter listItemAdapter;
	/**
	 * Page number under which the next fetched month is stored; it also sets the month offset
	 * passed to searchTime.
	 */
	private int nextpage = 1;
	/**
	 * Set by the first footer tap and never reset; from then on searchTime applies its month
	 * offset.
	 */
	private boolean isClickMore = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.testactivity);
		
		btn = (Button)this.findViewById(R.id.button1);
		listview = (ListView)findViewById(R.id.calender);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footView = inflater.inflate(R.layout.footmore, null);
		listview.addFooterView(footView);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The footer view has id -1
				if(id == -1){
					isClickMore = true;
					new LookupTaskInit().execute();
					
				}
			}
		});
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LookupTaskInit().execute();
			}
		});
        nextpage = SmallDb.getInstance().getMaxPage("personalnewpostlist", Content.mUid) + 1;
		// Whatever the number of cached pages, only page 1 is shown and nextpage restarts at 2, so
		// the next fetch is stored as page 2.
		if(nextpage > 1){
			nextpage = 2;
			readfilebyid(nextpage,1);
		}else{
			new LookupTaskInit().execute();
		}
       
	
	}
	
	private void readfilebyid(int Page,int Start){
		remoteWindowItem.clear();
		// Only a load that starts at page 1 resets the list; loads that start later append to it.
		if(Start == 1 && null != listItemAdapter){
			listItemAdapter.clear();
			remoteList.clear();
		}		
		// Reads pages Start through Page-1; for example, (3,2) reads page 2 alone.
		for(int i=Start;i<Page;i++){
			JSONObject json = SmallDb.getInstance().SelectDb("personalnewpostlist", Content.mUid, String.valueOf(i).toString());
			if (json != null && json.has("Results")) {
				try {
					PersonPostData ppd = new PersonPostData();
					// The label comes from nextpage rather than i. After a fetch that stored page
					// 2, nextpage is 3 and the label is searchTime(1).
					ppd.setDateTxt(searchTime((nextpage-2)));
					ppd.setJson(json);
					remoteList.add(ppd);
					// Page 1 creates the adapter over remoteList; later pages reuse it and only
					// notify it.
					if(i == 1){
						listItemAdapter = new PersonPostAdapter(TestActivity.this, remoteList);
						listview.setAdapter(listItemAdapter);	
					}else{
						listItemAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		
			}
		}
	}
	
	/**
	 * Returns "year-month" with an unpadded month. The base is the stored month when both stored
	 * values are nonzero, otherwise the current month; the offset applies only after a footer tap,
	 * e.g. base month 5 with time 2 gives month 3, and January with time 1 gives December of the
	 * year before.
	 */
	public String searchTime(int time)
	{
	
		JSONObject json = SmallDb.getInstance().SelectDb("personalnewpostlist", Content.mUid, "time");
		int year = 0;
		int month = 0;
		int yearsrc = 0;
		int monthsrc = 0;
		// A missing record or unreadable fields leave both stored values at 0, which makes the
		// current month the base.
		if (json != null && !json.toString().equals("") && json.toString().length()>0) {
			try {
				yearsrc = json.getInt("year");
				monthsrc = json.getInt("month");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Date date = new Date(System.currentTimeMillis());

		// Date.getYear counts from 1900 and getMonth from 0, so both are shifted to calendar
		// values.
		year = date.getYear() + 1900;
		month = date.getMonth() + 1;	
		
		if(yearsrc != year || monthsrc != month){
			if(yearsrc !=0 && monthsrc != 0){
				year = yearsrc;
				month = monthsrc;
			}
		}
		String searchtime = String.valueOf(year) + "-" + String.valueOf(month);
		if(isClickMore){
			// Counts months from year 0 so that subtracting crosses year ends; for example, base
			// 2024-3 with time 5 gives 2024*12+3-1-5=24285, which is 2023-10.
			int past = year * 12 + month - 1 - time;
			searchtime = String.valueOf(past / 12) + "-" + String.valueOf(past % 12 + 1);
		}
			
		return searchtime;
	}
	
	private class LookupTaskInit extends AsyncTask<Void, Void, JSONObject> {
		
		@Override
	    protected void onPostExecute(JSONObject result) {
	    		super.onPostExecute(result);
	    		try {
				// An error or empty object goes to the error branch. A missing Results key throws
				// JSONException, which is only logged, and an empty Results array stores nothing.
				if (result!=null && !result.has("SystemError") && !result.toString().equals("{}") ) {			
						if(!result.get("Results").toString().equals("[]")){
							SmallDb.getInstance().InsertDb("personalnewpostlist", Content.mUid,String.valueOf(nextpage).toString(), result);
							// The new page is stored under the old nextpage and then read alone,
							// as readfilebyid(start+1, start).
							int start = nextpage;
							nextpage++;
							readfilebyid(nextpage,start);
						}
			
		    	} else{
		    		int SystemError=0;
		    		if(result!=null && result.has("SystemError")){
		    			try {
		    				// getInt accepts a number or a numeric string; any failure leaves the
		    				// code at 0.
		    				SystemError = result.getInt("SystemError");
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    		
		    		MosterAPIException.ShowApiExpception(TestActivity.this, SystemError);
		    	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}

	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Before a footer tap the offset is ignored; after one, nextpage 2 asks for one month
			// before the base, 3 for two, and so on.
			return MosterAPIHelper.getInstance().GetMyPostList(TestActivity.this,Content.mUid,searchTime(nextpage-1));
		}	
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		 case KeyEvent.KEYCODE_BACK:
			 Date date = new Date(System.currentTimeMillis());
			 int year = date.getYear() + 1900;
			 int month = date.getMonth() + 1;
			 try {
				// Saves the current year and month as strings; searchTime reads them back with
				// getInt, which converts numeric strings.
				JSONObject json = new JSONObject("{\"year\":\"" +String.valueOf(year).toString()+ "\",\"month\":\"" +String.valueOf(month).toString()+"\"}");
				SmallDb.getInstance().InsertDb("personalnewpostlist", Content.mUid, String.valueOf("time").toString(), json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 this.finish();
			 // Returns false after finishing, and menu presses also return false without further
			 // action.
			 return false;
		 case KeyEvent.KEYCODE_MENU:
			 return false;
		 default:
			 return super.onKeyDown(keyCode, event);
		}
	}
}
