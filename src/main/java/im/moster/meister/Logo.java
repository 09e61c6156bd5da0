/*
 * Splash screen that sets up shared Content fields, then uses a background task to check the
 * location providers and restore the last cached session from SmallDb. When that task finishes, it
 * routes to Login for guests and to MainMenu otherwise. The restored values are written into
 * static Content fields that Login and later screens read.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import im.moster.Content;
import im.moster.Meister;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.FragmentActivity;

public class Logo extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Init some settings
		if(Content.meister == null)Content.meister = (Meister)this.getApplication();
		
		if(Content.mDisplay == null) Content.mDisplay = getWindowManager().getDefaultDisplay();
		setContentView(R.layout.logo);
		new LookupTask().execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
				// The back key offers the same exit prompt as Login; confirming ends the process.
				new AlertDialog.Builder(this)
				.setTitle(getText(R.string.string_prompt))
				.setMessage(getText(R.string.string_exit_queding))
				.setPositiveButton(getText(R.string.string_ok), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						System.gc();
						System.exit(0);
					}
				})
				.setNegativeButton(getText(R.string.string_cancel), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{}
				})
				.show();
		}
		else
		{
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Returns this package's versionCode, or 0 when the package lookup throws.
	 */
	public int getVersion(){
		int version = 0;
	    PackageManager packageManager = getPackageManager();
	    try {
	    PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
	    version = packageInfo.versionCode;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return version;      
	}
	
	private class LookupTask extends AsyncTask<Void, Void, Void>
	{
		private boolean isNotGps = false;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// isNotGps is true only when both the GPS and the network providers are disabled.
			isNotGps = !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// 自动登录：恢复上次保存的登录
			JSONObject lastuser = SmallDb.getInstance().SelectDb("user", "lastuser", null);
			try {
				// getString throws JSONException for a missing key; the exception is caught, so a
				// partial record can leave uid set without a token, or Guest unchanged.
				if (lastuser != null && lastuser.getString("AutoLogin").equals("true")) {
					Content.mUid = lastuser.getString("UserId");
					Content.mToken = lastuser.getString("UserToken");
					Content.isGuest = lastuser.getString("Guest").equals("true");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			if(isNotGps)
			{
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.string_not_have_gps_info), Toast.LENGTH_SHORT).show();
			}
			Intent intent = null;
			// Only a restored guest flag sends the user to Login; any other case opens MainMenu,
			// whether or not a session was restored.
			if (Content.isGuest){
				intent = new Intent(getApplicationContext(), Login.class);
			}
			else intent = new Intent(getApplicationContext(), MainMenu.class);
			startActivity(intent);
			// Finishing removes the splash from the back stack.
			finish();
		}
	}
	
}
