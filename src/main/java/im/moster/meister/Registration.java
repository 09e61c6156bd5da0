/*
 * Registers a new account from a name, a password and an optional invite code, then signs the user
 * in and opens the main menu. A button click checks the fields and starts a LookupTask, which
 * shows a progress dialog, sends the registration request off the UI thread, and handles the reply
 * back on the UI thread. On success it stores the uid and token in the shared Content fields and
 * replaces the saved "lastuser" record with hashed credentials, so later screens can read the
 * session. The back key returns to the Login screen.
 */
package im.moster.meister;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.http.BASE64Encoder;

public class Registration extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txtName = (EditText) findViewById(R.id.txtName);
				EditText txtPass = (EditText) findViewById(R.id.txtPass);
				EditText txtCode = (EditText) findViewById(R.id.txtCode);
				String strName = txtName.getText().toString().trim();
				String strPass = txtPass.getText().toString().trim();
				String strCode = txtCode.getText().toString().trim();
				// Name and password must both be non-empty after trimming; the invite code may be
				// empty.
				if ((strName != null) && (strPass != null)
						&& (strName.length() > 0) && (strPass.length() > 0)) {
					/*
					 * 不准角色和邀请人同名
					 */
					if (strCode != null && strName.equals(strCode)) {
						Toast.makeText(Registration.this, "邀请人和注册名不能一样",
								Toast.LENGTH_SHORT).show();
					} else {
						// Each valid click builds a new task; the field keeps the latest one so
						// the cancel listener attached in onCreate can reach it.
						mLookupTask = new LookupTask(strName, strPass, strCode);
						mLookupTask.execute();
					}
				} else {
					Toast.makeText(Registration.this,
							getResources().getString(R.string.string_empty),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// onPreExecute later replaces this dialog with a new one whose cancel listener cancels its
		// own task.
		pd = new ProgressDialog(this);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mLookupTask.cancel(true);
			}
		});
	}

	private ProgressDialog pd = null;
	private LookupTask mLookupTask;

	/**
	 * Represents an asynchronous task used to register the user.
	 */
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		private String txtName;
		private String txtPass;
		private String txtCode;

		public LookupTask(String txtName, String txtPass, String txtCode) {
			super();
			this.txtName = txtName;
			this.txtPass = txtPass;
			this.txtCode = txtCode;
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Arguments go in the order password, name, invite code, then Content.mImei; the call
			// runs on a worker thread, so it must not touch views.
			return MosterAPIHelper.getInstance().RegisterUser(
					getApplicationContext(), txtPass, txtName, txtCode,
					Content.mImei);
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Registration.this);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the request; AsyncTask then skips onPostExecute, so no
					// session is stored.
					cancel(true);
				}
			});
			pd.setMessage(getString(R.string.string_registration_loading));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			pd.dismiss();
			// A null reply is shown as error code 0.
			if (result == null) {
				MosterAPIException.ShowApiExpception(Registration.this, 0);
			} else if (result.has("SystemError")) {
				// Stays 0 if the value cannot be read or parsed; for example "12 " trims and
				// parses to 12.
				int SystemError = 0;
				try {
					SystemError = Integer.valueOf(result.getString("SystemError")
							.trim());
				} catch (NumberFormatException e2) {
					e2.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MosterAPIException.ShowApiExpception(Registration.this, SystemError);
			} else {
				try {
					// A missing "uid" or "token" throws JSONException and lands in the catch
					// below; if only the token is missing, the uid has already been written.
					Content.mUid = result.getString("uid").trim();
					Content.mToken = result.getString("token").trim();
					Content.isGuest = false;
					// Placeholders take the hashed name, hashed password, uid, token, then
					// AutoLogin "true" and Guest "false"; values are inserted without escaping,
					// and the Base64 hashes never contain quote characters.
					String StrJSON = "{\"LastUser\":\"%s\",\"LastPasswd\":\"%s\",\"UserId\":\"%s\",\"UserToken\":\"%s\",\"AutoLogin\":\"%s\",\"Guest\":\"%s\"}";
					txtName = EncoderByMd5(txtName);
					txtPass = EncoderByMd5(txtPass);
					StrJSON = String.format(StrJSON, txtName, txtPass,
							Content.mUid, Content.mToken, "true", "false");
					JSONObject intoJson = new JSONObject(StrJSON);
					// Deleting before inserting keeps exactly one "lastuser" record.
					SmallDb.getInstance().DeleteDb("user", "lastuser", null);
					SmallDb.getInstance().InsertDb("user", "lastuser", null,
							intoJson);
					goMain();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							Registration.this.getApplicationContext(),
							Registration.this.getResources().getString(
									R.string.string_error_nonetwork),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	private void goMain() {
		Intent intent = new Intent(Registration.this, MainMenu.class);
		startActivity(intent);
		// Finishing here keeps the registration screen out of the back stack.
		Registration.this.finish();
	}

	/**
	 * 使用md5对密码进行加密
	 * 
	 * @param text
	 *            加密之前的密码
	 * @return 加密以后的密码
	 */
	public String EncoderByMd5(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {

		// The 16-byte MD5 digest of the UTF-8 bytes is Base64-encoded, giving a 24-character
		// string ending in two padding characters.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		BASE64Encoder base64en = new BASE64Encoder();
		return base64en.encode(md5.digest(text.getBytes("utf-8")));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens Login explicitly, and the event still goes on to the default handler.
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
