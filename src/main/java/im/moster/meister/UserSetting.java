/*
 * Settings screen that ties each preference entry to an action: toggling the stored auto-login
 * flag, clearing the on-device cache, binding or unbinding a Weibo account, opening a contact
 * page, toggling server-side notifications, and inviting friends by SMS, email or a Weibo post.
 * Local state lives in SmallDb records ("user", "weibo", "personalnameinfo") keyed by the current
 * uid. The notify flag and the user name come from MosterAPIHelper calls that run in AsyncTasks,
 * and their results are applied on the UI thread. isBindWeibo must run before ShareWeiBoTask,
 * because it loads the token and secret the task signs with, and contentWeiBo must be built from
 * the user name before a share starts.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.util.FileHolder;
import im.moster.util.ImageHolder;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;

public class UserSetting extends PreferenceActivity {

	private static final String KEY_TOGGLE_AUTOLOGIN = "autoLogin";
	private static final String KEY_CLEARCACHE = "clearCache";
	private static final String KEY_CONTACTUS = "contactUs";
	private static final String KEY_RECEIVENOTIFY = "receiveNotify";
	private static final String KEY_WEIBOSTART = "weibostart";
	private static final String KEY_INVITEFRIEND = "inviteFriend";

	private CheckBoxPreference mAutoLogin;
	private PreferenceScreen mWeiBoStart;
	private PreferenceScreen mClearCache;
	private PreferenceScreen mContactUs;
	private CheckBoxPreference mReceiveNotify;
	private PreferenceScreen mInviteFriend;

	/**
	 * Tri-state flag sent to the server: -1 before the first answer, then 0 or 1. After each
	 * successful reply it flips, so the next request carries the opposite value; see
	 * LookupTask.onPostExecute.
	 */
	private int isReceiveNotify = -1;

	/**
	 * Filled by isBindWeibo from the stored "weibo" record; ShareWeiBoTask passes both to
	 * Weibo.setToken.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;
	/**
	 * Invite text followed by the user name; built in onCreate when the name is already known,
	 * otherwise in readfilebyid once LookupTaskUserName has stored it.
	 */
	private String contentWeiBo = null;
	private String picWeiBo = null;

	private ProgressDialog mProgressDialog;
	
	/**
	 * Held so the progress dialog's cancel listener can reach the running share; the dialog is
	 * only shown from this task's onPreExecute, which runs after the field is assigned in the
	 * share confirm handler.
	 */
	private ShareWeiBoTask mShareWeiBoTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		mAutoLogin = (CheckBoxPreference) findPreference(KEY_TOGGLE_AUTOLOGIN);
		mClearCache = (PreferenceScreen) findPreference(KEY_CLEARCACHE);
		mContactUs = (PreferenceScreen) findPreference(KEY_CONTACTUS);
		mWeiBoStart = (PreferenceScreen) findPreference(KEY_WEIBOSTART);
		mReceiveNotify = (CheckBoxPreference) findPreference(KEY_RECEIVENOTIFY);
		mInviteFriend = (PreferenceScreen) findPreference(KEY_INVITEFRIEND);

		// The checkbox mirrors the AutoLogin value in the "lastuser" record, not the preference's
		// own saved state.
		mAutoLogin.setChecked(chkAutoLogin());

		mProgressDialog = new ProgressDialog(this);        
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// cancel(false) does not interrupt doInBackground; when it returns, onCancelled
				// runs instead of onPostExecute.
				mShareWeiBoTask.cancel(false);
			}
		});

		// An empty global user name means it has not been loaded yet, so it is fetched;
		// contentWeiBo stays null until that fetch succeeds.
		if(Content.mUserName.length()==0){
			new LookupTaskUserName().execute();
		}
		else{
			contentWeiBo = getResources().getString(R.string.string_invitecontent) + Content.mUserName;
		}
		
		// The first request sends -1, and on success the checkbox is shown checked with the flag
		// set to 0.
		new LookupTask().execute();
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		if (preference == mAutoLogin) {
			// Non-guests: setAutoLogin stores the opposite of the current value, then the checkbox
			// is re-read from storage so it shows what was saved. Guests are forced unchecked and
			// offered register or login.
			if(!Content.isGuest){
				setAutoLogin(chkAutoLogin());
				mAutoLogin.setChecked(chkAutoLogin());
			}
			else{
				mAutoLogin.setChecked(false);
				showRegDialog();
			}
		} else if (preference == mClearCache) {
			new AlertDialog.Builder(this)
			.setTitle(getText(R.string.string_warning))
			.setMessage(getText(R.string.string_wait_clearall))
			.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Created on the UI thread inside the click handler, so handleMessage runs
					// there and the toast is shown from the main thread after the worker finishes.
					final Handler handler = new Handler() {

						public void handleMessage(Message msg) {

							Toast.makeText(getApplicationContext(), getResources().getString(R.string.string_clear_finsh),Toast.LENGTH_SHORT).show();
						}
					};

					// Deleting the cache directory and the database runs off the UI thread; the
					// empty message only signals completion.
					new Thread(){  
						public void run() {  
							String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();			
							FileHolder.ClearDir(SDCard+"/"+"moster");
							SmallDb.getInstance().ClearDb(null);
							handler.sendMessage(handler.obtainMessage());
						}  
					}.start();
				}
			})
			.setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();
		} else if (preference == mWeiBoStart) {			
			// A bound account is offered unbinding; otherwise the binding screen opens.
			if(isBindWeibo()){
				showDlg();
			}
			else{			
				Intent intent = new Intent();
				intent.setClass(UserSetting.this, YanZhengWeiBo.class);
				startActivity(intent);
			}
		} else if (preference == mContactUs) {
			String strUri = "http://app.example/contact.html";
			Uri uri = Uri.parse(strUri);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else if (preference == mReceiveNotify) {
			// Each click sends the current flag and lets LookupTask set the checkbox from the
			// reply, replacing the toggle the preference made on its own.
			new LookupTask().execute();
		} else if(preference == mInviteFriend){
			
			// Guests get the register dialog and no invite menu.
			if(Content.isGuest){
				showRegDialog();
				return super.onPreferenceTreeClick(preferenceScreen, preference);
			}
			
			final String[] strList = new String[3];
			strList[0] = "短信邀请";
			strList[1] = "邮件邀请";
			strList[2] = "微博邀请";

			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle("邀请")
					.setItems(strList,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// which is the index into strList: 0 is SMS, 1 is email, 2 is
									// Weibo.
									switch (which) {
									case 0:
										
										try{
											Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
											it.putExtra("sms_body", getResources().getString(R.string.string_invitecontent) + Content.mUserName);
											startActivity(it);
										}
										catch(Exception ex){
											ex.printStackTrace();
										}
										break;
									case 1:
										
										try{
											Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
											it.putExtra(Intent.EXTRA_SUBJECT, "Moster邀请");
											it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>" + getResources().getString(R.string.string_invitecontent) + Content.mUserName + "</b>"));
											startActivity(Intent.createChooser(it, "Email to Friend"));
										}
										catch(Exception ex){
											ex.printStackTrace();
										}
										break;
									case 2:
										
										// isBindWeibo also loads utokenWeibo and secretWeibo, so a
										// share started from the confirm dialog below uses the
										// stored tokens.
										if(!isBindWeibo()){
											new AlertDialog.Builder(UserSetting.this)
											.setTitle(getResources().getString(R.string.string_warning))
											.setMessage(getResources().getString(R.string.string_must_bind_weibo))
											.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int whichButton) {
													Intent intent = new Intent();
													intent.setClass(UserSetting.this, YanZhengWeiBo.class);
													startActivity(intent);
												}
											})
											.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int whichButton) {

												}
											}).show();
											return;
										}
										
										new AlertDialog.Builder(UserSetting.this)
										.setTitle(getResources().getString(R.string.string_prompt))
										.setMessage(getResources().getString(R.string.string_share_to_weibo))
										.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int whichButton) {
												mShareWeiBoTask = new ShareWeiBoTask();
												mShareWeiBoTask.execute();
											}
										})
										.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int whichButton) {

											}
										}).show();
										break;
									default:
										break;
									}
								}
							}).create();
			dlg.show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private void readfilebyid(){

		// Reads the record cached by LookupTaskUserName; a missing record leaves the name and
		// invite text unchanged.
		JSONObject obj = SmallDb.getInstance().SelectDb("personalnameinfo", Content.mUid, null);
		if(obj != null){
			try{
				Content.mUserName = obj.getString("UserName");
				contentWeiBo = getResources().getString(R.string.string_invitecontent) + Content.mUserName;
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	private void showDlg() {

		new AlertDialog.Builder(UserSetting.this)
		.setTitle(R.string.string_warning)
		.setMessage(R.string.string_unbind_weibo)
		.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Unbinding only deletes this uid's "weibo" record; the toast reports DeleteDb's
				// boolean result.
				if(SmallDb.getInstance().DeleteDb("weibo", Content.mUid, null)){
					Toast.makeText(UserSetting.this, getResources().getString(R.string.string_unbinded_weibo),Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(UserSetting.this, getResources().getString(R.string.string_unbind_weibo_fail),Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		.show();
	}

	private boolean isBindWeibo(){

		JSONObject obj = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
		if(obj != null){
			// Both keys must be present for the account to count as bound; a record missing either
			// is treated as unbound, and the token fields keep their earlier values.
			if(obj.has("weibo_token") && obj.has("weibo_secret")){
				try {
					utokenWeibo = obj.getString("weibo_token");
					secretWeibo = obj.getString("weibo_secret");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The parameter is the current stored flag, and the written value is its negation; for
	 * example, a current true writes "false".
	 */
	private void setAutoLogin(boolean chkAutoLogin) {
		String value = "false";
		if (!chkAutoLogin) {
			value = "true";
		}

		// Rebuilds the whole "lastuser" record: LastUser and LastPasswd are kept, uid and token
		// come from Content, and Guest is always written as "false".
		String StrJSON = "{\"LastUser\":\"%s\",\"LastPasswd\":\"%s\",\"UserId\":\"%s\",\"UserToken\":\"%s\",\"AutoLogin\":\"%s\",\"Guest\":\"%s\"}";
		JSONObject intoJson = SmallDb.getInstance().SelectDb("user", "lastuser", null);
		try {
			String LastUser = intoJson.getString("LastUser");
			String LastPasswd = intoJson.getString("LastPasswd");

			// A password stored as the text "null" is saved back as an empty string.
			if((LastPasswd == null) || LastPasswd.equals("null")){
				LastPasswd = "";
			}

			StrJSON = String.format(StrJSON,LastUser,LastPasswd,Content.mUid,Content.mToken,value,"false");

			JSONObject NewJson = new JSONObject(StrJSON);

			// Delete followed by insert replaces the record. Any exception, including one from a
			// missing "lastuser" record, is swallowed and the method returns silently.
			SmallDb.getInstance().DeleteDb("user", "lastuser", null);
			SmallDb.getInstance().InsertDb("user", "lastuser", null, NewJson);
		}
		catch (Exception ex) {
		}	
	}

	private void showRegDialog() {
		new AlertDialog.Builder(UserSetting.this)
		.setTitle(getResources().getString(R.string.string_prompt))
		.setMessage(getResources().getString(R.string.string_notlongin))
		.setPositiveButton(getResources().getString(R.string.string_register_button), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(UserSetting.this,Registration.class);
				startActivity(intent);
				// finish removes this screen from the back stack, so pressing back from
				// registration does not return here; the login button below does the same.
				finish();
			}
		})
		.setNeutralButton(getResources().getString(R.string.string_login), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(UserSetting.this,Login.class);
				startActivity(intent);
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	/**
	 * Returns false for guests, a missing record or key, or a value that getBoolean cannot read as
	 * a boolean.
	 */
	private boolean chkAutoLogin() {
		if(!Content.isGuest){
			JSONObject intoJson = SmallDb.getInstance().SelectDb("user", "lastuser", null);
			if(intoJson!=null){
				if(intoJson.has("AutoLogin")){
					try {
						return intoJson.getBoolean("AutoLogin");
					} catch (Exception ex) {

					}
				}
			}
		}
		return false;
	}

	private class LookupTask extends AsyncTask<Void,Void,JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Sends the current flag as text, for example "-1" on the first load.
			return MosterAPIHelper.getInstance().GetUserNotifySet(getApplicationContext(), Content.mUid, Content.mToken, String.valueOf(isReceiveNotify));
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(result != null){
				if(result.has("Result")){
					try {
						String Result = result.getString("Result");
						if(Result.equals("Success")){
							// Trace: with "Success", -1 or 1 shows the box checked and stores 0,
							// while 0 shows it unchecked and stores 1. Any other Result shows it
							// unchecked and stores 1, so the next click sends 1.
							if((isReceiveNotify == 1)||(isReceiveNotify == -1)){
								mReceiveNotify.setChecked(true);
								isReceiveNotify = 0;
							}
							else if(isReceiveNotify == 0){
								mReceiveNotify.setChecked(false);
								isReceiveNotify = 1;
							}
						}
						else{
							mReceiveNotify.setChecked(false);
							isReceiveNotify = 1;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(result == null || result.has("SystemError") || result.toString().equals("{}")) {  
					int code = 0;  
					try {  
						if (result != null && result.has("SystemError")) {  
							code = result.getInt("SystemError");  
						}  
					} catch (Exception e) {  
						e.printStackTrace();  
					} finally {  
						MosterAPIException.ShowApiExpception(UserSetting.this, code);  
					}  
				} 
				Log.i("isreceivenotify", String.valueOf(isReceiveNotify));
			} else {
				// A null reply is reported as error code 0.
				MosterAPIException.ShowApiExpception(UserSetting.this, 0);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}	
	}

	private class LookupTaskUserName extends AsyncTask<Void,Void,JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			return MosterAPIHelper.getInstance().GetUserInfo(UserSetting.this,Content.mUid);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Guests skip both the error dialog and the cache update.
			if(!Content.isGuest){
				if(result == null || result.has("SystemError")){

					int code = 0;
					try{
						if(result != null && result.has("SystemError")){
							code = result.getInt("SystemError");
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						MosterAPIException.ShowApiExpception(UserSetting.this, code);
					}
				}
				else{

					// Delete then insert replaces this uid's cached record; readfilebyid then
					// copies the name into Content.mUserName and contentWeiBo.
					SmallDb.getInstance().DeleteDb("personalnameinfo", Content.mUid, null);
					SmallDb.getInstance().InsertDb("personalnameinfo", Content.mUid, null, result);

					readfilebyid();
				}
			}
		}

		@Override
		protected void onPreExecute() {
		}	
	}
	
	private class ShareWeiBoTask extends AsyncTask<Void,Void,weibo4android.Status>{

		private boolean isWork = false;
		/**
		 * ImageFlag is set once a regular local big-image file exists for picWeiBo, and it gates
		 * the upload.
		 */
		private boolean ImageFlag = false;
		
		@Override
		protected weibo4android.Status doInBackground(Void... params) {
			
			weibo4android.Status WeiBoStatus = null;
			
			if(!isWork){
				try{	
					
					Weibo WeiBoClient = new Weibo();
					WeiBoClient.setToken(utokenWeibo, secretWeibo);

					String ContentWeiBo = null;

					// Byte and char counts differ only when the text has non-ASCII characters. For
					// example, "邀请" is 2 chars but 6 UTF-8 bytes. Only then is the text
					// URL-encoded. Otherwise ContentWeiBo stays null and the image branch below
					// runs. updateStatus gets the plain text.
					if(contentWeiBo.getBytes().length != contentWeiBo.length()){
						ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
					}		
					
					// A text-only update is sent when the text was encoded and no picture is set;
					// otherwise the encoded copy, or null, becomes the caption for the upload.
					if((ContentWeiBo != null)&&(picWeiBo == null)){
						WeiBoStatus = WeiBoClient.updateStatus(contentWeiBo);
					}
					else{
						
						// Picture path: use the local big image if it is a regular file; otherwise
						// download the remote one, scale it to the display size, save it, and
						// re-check the saved path.
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);

						File file = new File (BigImage);						
						// If the path exists as a directory, both the download and the upload are
						// skipped, and the status stays null.
						if(!file.exists() || file.isDirectory()){
							if(!file.isDirectory()){
								BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
								
								// 创建URL  
								URL uri = new URL(BigImage);  
								// 打开连接  
								HttpURLConnection conn = (HttpURLConnection) uri.openConnection();  
								// 连接远程地址  
								conn.connect();  
								// 连接成功获取输入流  
								InputStream is = conn.getInputStream();  
								// 从流中取出数据转换成bitmap对象  
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								is.close();
								conn.disconnect();
								if(bitmap != null){
									bitmap = ImageHolder.ConvertBitmap(bitmap, Content.mDisplay.getWidth(), Content.mDisplay.getHeight());

									String userfile = "";
									String filename = "";  
									if(picWeiBo ==null || picWeiBo.length()==0){
										filename = "";
									}												   
									else{
										// Text before the first slash is the user folder, and text
										// after the last slash is the file name; for example,
										// "u1/a/p.jpg" gives "u1" and "p.jpg".
										userfile = picWeiBo.substring(0,picWeiBo.indexOf("/"));
										filename = picWeiBo.substring(picWeiBo.lastIndexOf("/")+1);
									}

									boolean status = ImageHolder.SaveRemoteBitmap(bitmap, userfile, filename);
									if(status){
										String SavedImage = ImageHolder.getBigPicPath(picWeiBo);
										file = new File (SavedImage);
										if(file.exists() && !file.isDirectory()){
											ImageFlag = true;
										}
									}
								}					
							}
						}
						else{
							ImageFlag = true;
						}
						// The upload runs only when a regular local file exists; otherwise the
						// status stays null and a failure toast follows.
						if(ImageFlag){
							WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, file);
						}
					}
				}catch(Exception ex){
					// Any exception, including a null contentWeiBo or a network error, ends here
					// and leaves the returned status null.
					ex.printStackTrace();
				}			
				isWork = false;
			}
			return WeiBoStatus;
		}

		@Override
		protected void onPostExecute(weibo4android.Status WeiBoStatus) {

			mProgressDialog.dismiss();
			if(WeiBoStatus == null){
				ShowWeiboToast(-1);
			}
			else{
				int msgcode = 0;
				// Classifies the reply by its toString: the text after the first "=" is cut at the
				// first ",", and "null" there means busy. For example, "a=null, b=1" gives "null"
				// and code 2; any other value gives 1.
				String[] arr = WeiBoStatus.toString().split("=");

				if(arr.length >= 2){
					arr = arr[1].toString().split(",");
					if(arr.length >= 2){

						String content = arr[0].toString().trim();

						if((content == null)||(content.equals("null"))){
							msgcode = 2;
						}
					}
				}
				// Any reply not classified as busy counts as a success.
				if(msgcode < 2){
					msgcode = 1;
				}
				ShowWeiboToast(msgcode);
			}
		}

		@Override
		protected void onPreExecute() {   

			mProgressDialog.setMessage(getResources().getString(R.string.sring_shareing_weibo));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();   
		}

		@Override
		protected void onCancelled() {

			// On cancel, onPostExecute does not run, so no result toast is shown.
			mProgressDialog.dismiss();

			if(isWork){

				if((!ImageFlag)&&(picWeiBo != null)){
					try{
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);

						File file = new File (BigImage);
						if(file.exists()&&!file.isDirectory()){
							file.delete();
						}
					}
					catch(Exception ex){

					}
				}
				isWork = false;
			}
		}
	}
	
	/**
	 * Code 1 shows success and 2 shows busy. Any other code, such as the -1 ShareWeiBoTask passes
	 * for a null status, shows failure.
	 */
	private void ShowWeiboToast(int type) {
		
		switch(type){
		
		case 1:
			Toast.makeText(getApplicationContext(), getText(R.string.string_send_weibo_succeed),Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(getApplicationContext(), getText(R.string.string_send_weibo_busy),Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(getApplicationContext(), getText(R.string.string_send_weibo_fail),Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
