/*
 * Shows a three-row notification menu whose counts come from Content.notifyNum at indexes 0 to 2,
 * and opens the matching content screen when a row is tapped. The refresh button rebuilds the rows
 * from the current counts without making any request. A static flag, set in onCreate and cleared
 * in onPause or on back, makes a second instance finish. Leaving with back recomputes
 * Content.notifyCount as the sum of the three counts.
 */
package im.moster.meister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import im.moster.Content;

import java.util.ArrayList;
import java.util.HashMap;

public class NotifyActivity extends Activity {
	private ListView listview;
	private SimpleAdapter notifyListAdapter;
	public ProgressBar pbRenew;
	public ImageButton ibRenew;
	/**
	 * Static, so every instance sees it; it is true while an instance is open and not paused.
	 */
	private static boolean fixImageClick = false;
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		   switch(keyCode){
		    case KeyEvent.KEYCODE_MENU:
		     break;
		    case KeyEvent.KEYCODE_BACK:
		     fixImageClick = false;
		     // When Content.isRunning is false, the main menu is started before this screen
		     // finishes, so back still lands on it.
		     if (!Content.isRunning){
			     Intent intent = new Intent(NotifyActivity.this,MainMenu.class);
			     startActivity(intent);
			 }
		     // Example: counts of 2, 0 and 5 give a notifyCount of 7.
		     Content.notifyCount = Content.notifyNum[0] + Content.notifyNum[1] + Content.notifyNum[2];
		     finish();
		     break;
		    default:
		     return super.onKeyDown(keyCode, event);
		   }
		   return false;
	 }
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//prevent the image button click twice.
		if(!fixImageClick)
			fixImageClick = true;
		else
			finish();
		
		setContentView(R.layout.notifyactivity);

		listview = (ListView) findViewById(R.id.listview);
		
		pbRenew = (ProgressBar) findViewById(R.id.refProgBar);	
		ibRenew = (ImageButton) findViewById(R.id.btnRenew);
		
		//list divider height
        listview.setDividerHeight(0);
		
		// The three arrays are parallel: index i gives row i's icon, title and count. Row 2 is the
		// row counted by notifyNum[2], which opens MessageNotifyContentActivity.
		int img[] = { R.drawable.notifylist_sysinfo, R.drawable.notifylist_comment, R.drawable.notifylist_message };
		final String name[] = { "系统消息", "评论提醒", "私信" };
		// Final so that the click listener can refill it; on refresh its elements change, not the
		// array itself.
		final String[] count = { String.valueOf(Content.notifyNum[0]), String.valueOf(Content.notifyNum[1]), String.valueOf(Content.notifyNum[2])};
			
	    // Create the item mapping
	    final ArrayList<HashMap<String, Object>> MeumList = new ArrayList<HashMap<String, Object>>();		
	    for (int i = 0; i < name.length; i++) {
	    	final HashMap<String, Object> map = new HashMap<String, Object>();
	    	map.put("ItemImage", img[i]);
	    	map.put("ItemText", name[i]);
	        map.put("ItemCount", count[i]);
	        MeumList.add(map);
	    }

	    // The key array and the view id array pair up in order: ItemImage fills imagelogo,
	    // ItemText fills text, and ItemCount fills count.
	    notifyListAdapter = new SimpleAdapter(this, MeumList,
		    R.layout.lvnotifylist, new String[] { "ItemImage", "ItemText", "ItemCount" }, new int[] {
			R.id.imagelogo, R.id.text, R.id.count });

	    listview.setAdapter(notifyListAdapter);
	    
	    //refresh button click
		ibRenew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					ibRenew.setVisibility(View.INVISIBLE);
					pbRenew.setVisibility(View.VISIBLE);
					count[0] = String.valueOf(Content.notifyNum[0]);
					count[1] = String.valueOf(Content.notifyNum[1]);
					count[2] = String.valueOf(Content.notifyNum[2]);
					// The adapter keeps a reference to MeumList, so the same list is cleared and
					// refilled; handing over a new list would leave the view showing the old
					// counts.
					MeumList.clear();
					for (int i = 0; i < name.length; i++) {
				    	final HashMap<String, Object> map = new HashMap<String, Object>();
				    	map.put("ItemImage", img[i]);
				    	map.put("ItemText", name[i]);
				        map.put("ItemCount", count[i]);
				        MeumList.add(map);
				    }
				    notifyListAdapter.notifyDataSetChanged();
					ibRenew.setVisibility(View.VISIBLE);
					pbRenew.setVisibility(View.INVISIBLE);
				}
		 });      
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		 @Override
		 public void onItemClick(AdapterView<?>arg0,View arg1, int arg2,long arg3) {
			 Intent intent;
			 // SimpleAdapter uses the position as the row id, so 0, 1 and 2 match the rows built
			 // above.
			 switch((int)arg3)
			 {
			 	case 0:
			 		intent = new Intent();
			 		intent.setClass(NotifyActivity.this, SystemNotifyContentActivity.class);
			 		startActivity(intent);
			 		break;
			 	case 1:
			 		intent = new Intent();
			 		intent.setClass(NotifyActivity.this, CommentNoifyContentActivity.class);
			 		startActivity(intent);
			 		break;
			 	case 2:
			 		// Guests get a dialog instead. Register and login start their own screen and
			 		// finish this one; cancel only closes the dialog.
			 		if (Content.isGuest)
						new AlertDialog.Builder(NotifyActivity.this).setTitle(getResources().getString(R.string.string_prompt)).setMessage(getResources().getString(R.string.string_notlongin))
						.setPositiveButton(getResources().getString(R.string.string_register_button), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(NotifyActivity.this,Registration.class);
								startActivity(intent);
								finish();
							}})
						.setNeutralButton(getResources().getString(R.string.string_login), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(NotifyActivity.this,Login.class);
							startActivity(intent);
							finish();
						}})
						.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}})
						.show();
			 		else{
				 		intent = new Intent();
				 		intent.setClass(NotifyActivity.this, MessageNotifyContentActivity.class);
				 		startActivity(intent);
			 		}
			 		break;
			 }
		 }
        });
	}
	
	@Override
   protected void onPause(){
	   // Clearing the flag here lets this screen be opened again once it is no longer in front.
	   super.onPause();
	   //prevent the image button click twice.
	    fixImageClick = false;
   }
}
