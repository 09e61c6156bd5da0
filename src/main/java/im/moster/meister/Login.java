/*
 * Runs the login screen, which either matches the typed name and password offline against digests
 * cached in the SmallDb "user"/"lastuser" record or starts a LookupTask that logs in through
 * MosterAPIHelper. A successful online login fills the static Content.mUid, Content.mToken and
 * Content.isGuest fields, rewrites the cached record and opens MainMenu. The guest button reuses a
 * session already held in Content or asks for a device-keyed login. The LoginSucceed flag is
 * shared between the click handlers, ShowHideLoginLine, LookupTask and the back key.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import im.moster.Content;
import im.moster.MosterSettings;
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

public class Login extends FragmentActivity
{
	private final static String TAG = "Login";
	private final static boolean DEBUG = MosterSettings.DEBUG;
	
	private EditText txtName;
	private EditText txtPass;	
	private Button btnLogin;	
	private Button btnGuest;	
	private Button btnReg;
	private LinearLayout loginline;
	
	/**
	 * Set true while a lookup is running (through ShowHideLoginLine) or after a cache match; the
	 * back key reads it to choose between cancelling the lookup and the exit prompt.
	 */
	private boolean LoginSucceed = false; 
	private LookupTask lookuptask;
	
	@Override  //魔术登陆页面
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	  
        setContentView(R.layout.login);
        
        loginline = (LinearLayout)findViewById(R.id.loginline);
        
        txtName = (EditText)findViewById(R.id.txtName);
        
        txtPass = (EditText)findViewById(R.id.txtPass);
        
        btnLogin = (Button)findViewById(R.id.btnLogin);  		
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
        	// 处理登陆按钮事件   		 
        	@Override
        	public void onClick(View view)
        	{	
        		// 取得当前输入名字和密码
        		String UserName = txtName.getText().toString().trim();
        		String UserPasswd = txtPass.getText().toString().trim();
        		if(UserName != null && UserPasswd != null)
        		{
        			// Both fields are already trimmed, so whitespace-only input counts as empty
        			// and leads to the toast.
        			if(UserName.trim().length() > 0 && UserPasswd.trim().length() > 0)
        			{
        				//判断数据库保存数据，尝试无网络登陆
        				JSONObject lastuser = SmallDb.getInstance().SelectDb("user", "lastuser", null);
        				if(lastuser != null && lastuser.has("LastUser") && lastuser.has("LastPasswd"))
        				{
        					try{
        						String UserNameFromDb = lastuser.getString("LastUser"); 
        						String UserPasswdFromDb = lastuser.getString("LastPasswd");
        						// The cache holds digests rather than the typed text, so both
        						// inputs go through EncoderByMd5 before comparing; both must match
        						// for an offline login.
        						if(UserNameFromDb != null && UserPasswdFromDb != null
        							&& UserNameFromDb.equals(EncoderByMd5(UserName))
        							&& UserPasswdFromDb.equals(EncoderByMd5(UserPasswd)))
        						{
        							LoginSucceed = true;
        							goMain();
        						}
        					}catch(Exception ex){
        						if (DEBUG) Log.e(TAG, "UserLoginCache Exception:"+ex.toString());
        					}
        				}

        				//没有Cache，尝试用户在线登陆
        				if(!LoginSucceed)
        				{
        					// isImei false makes the task call LoginToSystem with the raw name and
        					// password.
        					lookuptask = new LookupTask(false, UserName, UserPasswd);
        					lookuptask.execute();

        				}
        				else
        				{
        					// On a cache hit, uid and token are taken from the same cached record
        					// that matched.
        					Content.isGuest = false;
        					//从cache中取出登录ID和Token 
        					try
        					{
        						Content.mToken = lastuser.getString("UserToken");
        						Content.mUid = lastuser.getString("UserId");
        					}catch(JSONException e){
        						e.printStackTrace();
        					}
        				}
        			}
        			else
        			{
        				// 如果名字或者密码为空，提示
        				Toast.makeText(Login.this,getResources().getString(R.string.string_empty),Toast.LENGTH_SHORT).show();
        			}
        		}
        	}
        });	//end onclick
        //游客登录
        btnGuest = (Button)findViewById(R.id.btnGuest);
        btnGuest.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{
        		// 判断是否有游客数据
        		if(Content.mUid != null && Content.mToken != null)
        		{
        			// When both values exist but one is blank, the click does nothing and no task
        			// starts.
        			if(Content.mUid.trim().length() > 0 && Content.mToken.trim().length() > 0)
        				goMain(); 
        		}
        		else
        		{
        			// Guest login is keyed by Content.mImei; LookupTask substitutes ANDROID_ID
        			// when that value is null or blank.
        			lookuptask = new LookupTask(true, Content.mImei, null);
					lookuptask.execute();
        		}
        	   }
        });
        
        
        //注册按钮
        btnReg = (Button)findViewById(R.id.btnReg);
        btnReg.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view) 
        	{
        		Intent intent = new Intent(Login.this, Registration.class);
            	startActivity(intent);
            	// Finishing removes the login screen, so backing out of Registration does not
            	// return here.
            	finish(); 
        	}
        });
	}        
	
	 /**
     * md5加密
     * @param str
     * @return
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public String EncoderByMd5(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // The UTF-8 bytes of the input give a 16-byte MD5 digest, which is then Base64-encoded to
        // a string that can be stored in JSON and compared.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        BASE64Encoder base64en = new BASE64Encoder();
        return base64en.encode(md5.digest(str.getBytes("utf-8")));
    }
	
	/**
	 * true shows the progress row and disables every input, so a second task cannot start, and
	 * marks LoginSucceed so the back key cancels instead of offering exit; false reverses all of
	 * this.
	 */
	private void ShowHideLoginLine(boolean doit)
	{
		if(doit){
			loginline.setVisibility(LinearLayout.VISIBLE);
			txtName.setEnabled(false);
			txtPass.setEnabled(false);
			btnLogin.setEnabled(false);
			btnGuest.setEnabled(false);
			btnReg.setEnabled(false);
			LoginSucceed = true;
		}else{
			loginline.setVisibility(LinearLayout.INVISIBLE);
			txtName.setEnabled(true);
			txtPass.setEnabled(true);
			btnLogin.setEnabled(true);
			btnGuest.setEnabled(true);
			btnReg.setEnabled(true);
			LoginSucceed = false;
		}
	}
	
	//进入主界面
	private void goMain()
	{
		Intent intent = new Intent(Login.this, MainMenu.class);
        startActivity(intent);
        // Finishing keeps the login screen off the back stack behind MainMenu.
        finish(); 
	}
	
	//如果在登陆页面按是返回键，弹出退出确认框
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(LoginSucceed)
			{
				// cancel(false) lets a running request finish, but AsyncTask then skips
				// onPostExecute, so no result is stored and the form is unlocked here instead.
				lookuptask.cancel(false);
				ShowHideLoginLine(false);
			}
			else
			{
				new AlertDialog.Builder(this)
				.setTitle(getText(R.string.string_prompt))
				.setMessage(getText(R.string.string_exit_queding))
				.setPositiveButton(getText(R.string.string_ok), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						System.gc();
						// Confirming ends the whole process, not just this activity.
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
		}
		else
		{
			// Only non-back keys use default handling; a handled back press always returns false.
			result =super.onKeyDown(keyCode, event);
		}
		return result;
	}
		
		/**
		 * One login attempt: onPreExecute locks the form, doInBackground calls the API off the UI
		 * thread, and onPostExecute reads the JSON reply on the UI thread.
		 */
		private class LookupTask extends AsyncTask<Void, Void, JSONObject>
		{
			private boolean isImei = false;
			private String UserName = null;
			private String PassWord = null;
			
			public LookupTask(boolean isImei,String UserName,String PassWord)
			{
				this.isImei = isImei;
				this.UserName = UserName;
				this.PassWord = PassWord;
			}
			
			@Override
			protected JSONObject doInBackground(Void... params)
			{
				JSONObject json = null;
				if(isImei)
				{
					if(UserName == null || UserName.trim().length() == 0)
					{
						// Concatenating with "" guarantees a String is passed on even when the
						// lookup returns null.
						UserName = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					json = MosterAPIHelper.getInstance().LoginToImei(getApplicationContext(), UserName);
				}
				else
				{
					json = MosterAPIHelper.getInstance().LoginToSystem(getApplicationContext(), UserName, PassWord); 
				}
				return json;
				
			}
			
			protected void onPostExecute(JSONObject result)
			{
				// The form is unlocked before the result is examined, so every error path below
				// leaves it usable.
				ShowHideLoginLine(false); 
				if(result == null)
				{
					// A null reply is reported as error code 0.
					MosterAPIException.ShowApiExpception(Login.this, 0);
				}
				else
				{
					if(result.has("SystemError"))
					{
						int SystemError = 0;
						// If the code cannot be parsed, SystemError stays 0 and is reported the
						// same way as a null reply.
						try{SystemError = Integer.valueOf(result.getString("SystemError").trim());}catch(Exception ex){ex.printStackTrace();}
						MosterAPIException.ShowApiExpception(Login.this, SystemError);
					}
					else
					{
						try
						{
							Content.mUid = result.getString("uid").trim();
							Content.mToken = result.getString("token").trim();
							Content.isGuest = isImei;
							//保存数据
							String StrJSON = "{\"LastUser\":\"%s\",\"LastPasswd\":\"%s\",\"UserId\":\"%s\",\"UserToken\":\"%s\",\"AutoLogin\":\"%s\",\"Guest\":\"%s\"}";
							String Guest = "false";
						    //保存用户数据
							UserName = EncoderByMd5(UserName);
							if(isImei)
							{
							    Guest = "true";
							    PassWord = "";
							}
							else
							{
								PassWord = EncoderByMd5(PassWord);
							}
						    StrJSON = String.format(StrJSON, UserName, PassWord, Content.mUid, Content.mToken, "true", Guest);
							JSONObject intoJson = new JSONObject(StrJSON);
							LoginSucceed = true;
							if (LoginSucceed) 
							{
								// Deleting before inserting replaces the previous lastuser record
								// instead of adding a second one.
								SmallDb.getInstance().DeleteDb("user", "lastuser", null);
								SmallDb.getInstance().InsertDb("user", "lastuser", null, intoJson);
								goMain();
							} 
							else 
							{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.string_error_nonetwork),Toast.LENGTH_SHORT).show();
							}
						}
						catch(Exception ex)
						{
							// A missing uid or token, a digest failure or malformed JSON all end
							// here with the no-network toast, and the user stays on the form.
							if(DEBUG) Log.e(TAG, "LookupTask onPostExecute, Exception:"+ex.toString());
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.string_error_nonetwork),Toast.LENGTH_SHORT).show(); 
						}
					}
				}					
			}
			
			protected void onPreExecute()
			{
				// Runs on the UI thread before doInBackground, so the form is locked before the
				// request starts.
				ShowHideLoginLine(true); 
			}
				
			
		}
}
