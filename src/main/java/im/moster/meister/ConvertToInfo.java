/*
 * Decides where the app goes at launch and then removes itself from the back stack. It first fills
 * the shared Content fields for the application object and default display, but only where they
 * are still null. If Content.isRunning is set, it jumps straight to NotifyActivity. Otherwise
 * LookupTask runs, and on the UI thread it sets notifyCount to 1 and sends guests to Login and
 * everyone else to NotifyActivity.
 */
package im.moster.meister;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import im.moster.Content;
import im.moster.Meister;

import android.support.v4.app.FragmentActivity;

public class ConvertToInfo extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Content.meister==null){
			Content.meister = (Meister)getApplication();
		}
		
		if(Content.mDisplay==null){
			Content.mDisplay = getWindowManager().getDefaultDisplay();
		}
		
		if (Content.isRunning) {
			goNotifyCentent();
		}else{
			new LookupTask().execute();
		}
	}
	private class LookupTask extends AsyncTask<Void, Void, Void> {	
		private boolean isNotGps = false;
		protected Void doInBackground(Void... params) {

			return null;
		}	

		protected void onPostExecute(Void result) {
			if(isNotGps)
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.string_not_have_gps_info), Toast.LENGTH_SHORT).show();
			Content.notifyCount=1;
			if(Content.isGuest){
				Intent intent = new Intent(getApplicationContext(), Login.class);
				startActivity(intent);
				finish();
			}else{
				goNotifyCentent();
			}			
		} 
	}	
	private void goNotifyCentent(){
		Intent intent = new Intent(this, NotifyActivity.class);
		startActivity(intent);
		// Finishing here keeps this routing screen out of the back stack, so Back from the next
		// screen does not land on it.
		finish();
	}
}
