/*
 * Shows the posts of one topic by adding a FocusPostList fragment built for the topic id taken
 * from the intent extras, with the topic title in the header. The refresh button calls Renew on
 * FocusPostList.mThis. The post button opens QuickPoster with the topic id and a source tag.
 */
package im.moster.meister;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.fragment.FocusPostList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ToplicPostList extends FragmentActivity 
{
	public ImageButton btnRenew;
	public ProgressBar pbRenew;
	private int intToplicid = 0;
	/**
	 * Set in onCreate to the newest instance.
	 */
	public static ToplicPostList mThis = null;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mThis = this;
		setContentView(R.layout.newtopliccontent);
		Bundle bundle = this.getIntent().getExtras();
		// Without extras there is no topic id, so the activity shows an error and stops before
		// building any views.
		if(bundle == null)
		{
			Toast.makeText(this, this.getResources().getString(R.string.string_error_nottoplicid) , Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Bundle.getInt gives 0 when the key is absent. The title is read under the exact key
		// "TopiicTitle", so senders must use that spelling.
		intToplicid = bundle.getInt("ToplicId");
		String txtToplicTitle = bundle.getString("TopiicTitle");
		TextView toplicTitle = (TextView)this.findViewById(R.id.toplicTitle);
		toplicTitle.setText(txtToplicTitle);
		btnRenew = (ImageButton)this.findViewById(R.id.btnRenew);
		pbRenew = (ProgressBar)this.findViewById(R.id.refProgBar);
		btnRenew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				FocusPostList.mThis.Renew();
			}
		});
		ImageButton btnPostNew = (ImageButton)this.findViewById(R.id.btnPostNew);
		btnPostNew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent quickposter = new Intent();
				quickposter.setClass(ToplicPostList.this, QuickPoster.class);
				Bundle bundle = new Bundle();
				// The id is passed on as a string, although it arrived as an int.
				bundle.putString("intToplicid", String.valueOf(intToplicid));
				bundle.putString("src", "toplicpostlist");
				quickposter.putExtras(bundle);
				startActivity(quickposter);
			}
		});
		Fragment PostList =  FocusPostList.Initialization(intToplicid);
		getSupportFragmentManager().beginTransaction().add(R.id.list_fragment,PostList).commit();
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hints a garbage collection and finishes, then still passes the event to the default
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.gc();
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
