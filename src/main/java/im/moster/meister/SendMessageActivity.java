/*
 * Composes and sends a message to the user held in Content.mOtherUid, then closes the screen. The
 * recipient's name comes from the "username" intent extra, and the keyboard is toggled open half a
 * second after creation. A click on send starts LookupTaskSendMsg, which locks the input, sends
 * the request off the UI thread, shows a success or failure toast and always finishes the
 * activity. The inTask flag, set and cleared by that task, lets the back key ask for confirmation
 * while a send is still running.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIHelper;

import java.util.Timer;
import java.util.TimerTask;

import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageActivity extends FragmentActivity {

	public Button btnSendMessage;
	public ImageButton btnClose;
	public EditText editText;
	public TextView textView;
	private LookupTaskSendMsg sendMsg;
	/**
	 * True from onPreExecute until onPostExecute, or until the user confirms leaving.
	 */
	private boolean inTask = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessageactivity);
		btnSendMessage = (Button) this.findViewById(R.id.btnSendMessage);
		editText = (EditText) this.findViewById(R.id.edittext);
		textView = (TextView) this.findViewById(R.id.username);

		btnClose = (ImageButton) this.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard before closing so it does not stay on screen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				SendMessageActivity.this.finish();

			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A comma is appended to the name, so "abc" is shown as "abc,".
			this.textView.setText(bundle.getString("username") + ",");
		}

		btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = editText.getText().toString().trim();
				// Whitespace-only input is ignored; the text passed on is the same trimmed string.
				if (message.length() > 0) {
					sendMsg = new LookupTaskSendMsg(
							String.valueOf(Content.mOtherUid), editText
									.getText().toString().trim());
					sendMsg.execute();
				}
			}
		});

		// show the soft keyboard shortly after the screen opens
		Timer timer = new Timer();
		// Runs once on the Timer's thread after 500 ms; toggleSoftInput shows the keyboard only if
		// it is hidden at that moment.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inTask) {
				// Returning true keeps the screen open while the dialog asks; the negative button
				// does nothing, so the user simply stays.
				new AlertDialog.Builder(this).setTitle(
						this.getText(R.string.string_prompt)).setMessage(
						"发送操作尚未完成，确定要退出吗？").setPositiveButton(
						this.getText(R.string.string_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel(false) does not interrupt the request already in flight,
								// but AsyncTask then skips onPostExecute, so no toast or second
								// finish follows.
								sendMsg.cancel(false);
								btnSendMessage.setEnabled(true);
								editText.setEnabled(true);
								inTask = false;
								finish();
							}
						}).setNegativeButton(
						this.getText(R.string.string_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
				return true;
			} else {
				// Not sending: the activity finishes, and the event still reaches the default
				// handler.
				SendMessageActivity.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public class LookupTaskSendMsg extends AsyncTask<Void, Void, JSONObject> {

		String toUserId = null;
		String msgContent = null;

		public LookupTaskSendMsg(String touserid, String msgContent) {
			this.toUserId = touserid;
			this.msgContent = msgContent;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Only a "Result" field whose text is exactly "Success" counts; a null reply, a
			// missing field or any other value gives the failure toast.
			if (result != null && result.has("Result")) {
				try {
					if (result.get("Result").toString().equals("Success")) {
						Toast.makeText(SendMessageActivity.this.getApplicationContext(),
								SendMessageActivity.this.getText(R.string.string_sendinformation_succees), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SendMessageActivity.this.getApplicationContext(),
								SendMessageActivity.this.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SendMessageActivity.this.getApplicationContext(),
							SendMessageActivity.this.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SendMessageActivity.this.getApplicationContext(),
						SendMessageActivity.this.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
			}
			// Input is unlocked and the screen closed whatever the outcome.
			btnSendMessage.setEnabled(true);
			editText.setEnabled(true);
			inTask = false;
			finish();
		}

		@Override
		protected void onPreExecute() {

			Toast.makeText(SendMessageActivity.this.getApplicationContext(),
					"正在发送，请稍候...", Toast.LENGTH_SHORT).show();
			// Disabling the button stops a second send from starting while this one runs.
			btnSendMessage.setEnabled(false);
			editText.setEnabled(false);
			inTask = true;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			// Any exception is caught and leaves json null, which onPostExecute reports as a
			// failure.
			try {
				json = MosterAPIHelper.getInstance().SendMessage(
						SendMessageActivity.this.getApplicationContext(),
						Content.mUid, Content.mToken, toUserId, msgContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}

}
