/*
 * Shows one large image with the title, image URL and post id passed in the intent extras, and
 * lets the user comment on that post. Without extras it shows a message and closes. The bitmap
 * loads asynchronously, and its callback hides the progress bar. Sending a non-blank comment runs
 * doComment, which shows a blocking progress dialog and calls the comment API with the shared user
 * id and token. It then reports any API error and closes the screen.
 */
package im.moster.meister;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.util.AsyncImageLoaderForBigImage;

import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

public class ImageShownActivity extends FragmentActivity {

	private EditText txtComment;
	private ImageButton btnClose;
	private AsyncImageLoaderForBigImage imageLoader = new AsyncImageLoaderForBigImage();
	private boolean fixImageClick = false;
	private ProgressDialog pd = null;	
	public String PoId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null){
			Toast.makeText(this, getResources().getString(R.string.string_not_picuri), Toast.LENGTH_SHORT).show();			
			finish(); 
		}else{
			if(!fixImageClick){
				fixImageClick = true;
			}else{
				finish();			
			}
			setContentView(R.layout.pics);
			txtComment = (EditText) findViewById(R.id.edtCommt);
			Button btnSendComment = (Button) findViewById(R.id.btnSendComment);
			btnSendComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					// Blank or whitespace-only text is not sent, but the field is cleared either
					// way.
					if(txtComment.getText().toString().trim().length()!=0){
						new doComment().execute(txtComment.getText().toString().trim());
					}
					txtComment.setText("");
				}
			});
			btnClose = (ImageButton) findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			PoId = extras.getString("Poid");
			final TextView ImageTitleView = (TextView) findViewById(R.id.ImageTitleView);
			final ImageView BigImageView = (ImageView) findViewById(R.id.BigImageView);			
			final ProgressBar ProgressBarView = (ProgressBar) findViewById(R.id.ProgressBarView);

			try {
				String ImageTitle = extras.getString("ImageTitle");
				String ImageUrl = extras.getString("ImageUrl");
				ImageTitleView.setText(ImageTitle);
				imageLoader.loadDrawable(ImageUrl,new AsyncImageLoaderForBigImage.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable,String imageUrl) {
						// The spinner is hidden even when no bitmap arrived; a null result leaves
						// the image view empty.
						ProgressBarView.setVisibility(View.GONE);
						if (imageDrawable != null) {
							BigImageView.setImageBitmap(imageDrawable);
						}
					}
				});
			}catch (Exception e) {
			}
		}
	}
	/**
	 * Back resets the flag and finishes, then still passes the key to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fixImageClick = false;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * pd is created and shown in onPreExecute on the UI thread, before doInBackground runs, and
	 * both onPostExecute and onCancelled dismiss it.
	 */
	private class doComment extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			return MosterAPIHelper.getInstance().doComment(getApplicationContext(),Content.mUid,Content.mToken,String.valueOf(PoId),params[0].toString().trim());
		}
		@Override
		protected void onCancelled() {
			pd.dismiss();
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			pd.dismiss();
			// A null result, one carrying SystemError, or an empty object counts as failure. The
			// error code defaults to 0 when it is absent or unreadable, and the screen closes
			// after success or failure.
			if (result == null || result.has("SystemError")
					|| result.toString().equals("{}")) {
				int SystemError = 0;
				if (result != null && result.has("SystemError")) {
					try {
						SystemError = result.getInt("SystemError");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MosterAPIException.ShowApiExpception(ImageShownActivity.this,
						SystemError);
			} 
			finish();
		}
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(ImageShownActivity.this);
			pd.setMessage(getString(R.string.string_postcomments));
			pd.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss the dialog while the request is in
			// flight.
			pd.setCancelable(false);
			pd.show();
		}
	}
}
