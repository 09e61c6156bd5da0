/*
 * Shows a dialog with a text field and a send button; a click starts LookupTaskSendMsg with the
 * current text and closes the dialog at once. The task sends the message through MosterAPIHelper
 * on a background thread and reports success or failure with a toast when it returns.
 */
package im.moster.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.meister.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialog extends Dialog{

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) 
	{
		super(context, theme);
	}

	public CustomDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsgcontent);
		final EditText editText = (EditText)findViewById(R.id.edittext);
		Button btn = (Button)findViewById(R.id.btnsend);
		btn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Toast.makeText(getContext(), "haha", Toast.LENGTH_LONG).show();
				// The recipient Content.mOtherUid and the text are read at click time, and the
				// dialog is dismissed without waiting for the result.
				new LookupTaskSendMsg(Content.mOtherUid,editText.getText().toString()).execute();
				
				CustomDialog.this.dismiss();
			}
		});
	}


 	/**
 	 * Each instance sends one message; the sender id and token are read from Content when
 	 * doInBackground runs, not when the task is built.
 	 */
 	public class LookupTaskSendMsg extends AsyncTask<Void,Void,JSONObject>
 	{
 		String toUserId = null; 
 		String msgContent = null;
 		public LookupTaskSendMsg(String touserid,String msgContent)
 		{
 			toUserId = touserid;
 			this.msgContent = msgContent;
 		}

 		@Override
 		protected void onPostExecute(JSONObject result) 
 		{		        	  
 			// Success requires a "Result" value whose string form is exactly "Success"; a missing
 			// key or any other value shows the failure toast.
 			if(result.has("Result"))
 			{
 				try {
					if(result.get("Result").toString().equals("Success"))
					{
					    Toast.makeText(getContext(), getContext().getText(R.string.string_sendinformation_succees), Toast.LENGTH_SHORT).show();
					}else
					{
						Toast.makeText(getContext(), getContext().getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
 			}else
 			{
 				Toast.makeText(getContext(), getContext().getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
 			}		        
 		}

 		@Override
 		protected void onPreExecute() 
 		{
 			super.onPreExecute();
 		}
 		@Override
 		protected JSONObject doInBackground(Void... params) 
 		{
 			return MosterAPIHelper.getInstance().SendMessage(getContext(), Content.mUid, Content.mToken, toUserId, msgContent);
 		}

 	}	
	
	

}
