/*
 * Builds a post on one screen, checks it, and sends it on a background task. A camera or gallery
 * photo comes back in onActivityResult, passes through ImageHolder.ConvertBitmap with 480 by 480
 * and is saved; the saved path in StrImagePath is what marks that a photo exists. The post button
 * runs its checks in a fixed order and starts LookupTask only when all of them pass. LookupTask
 * reads the place fields that PoiSearcher set and the topic id from onCreate, and it shows and
 * dismisses the progress dialog made in onCreate.
 */
package im.moster.meister;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.util.ImageHolder;
import im.moster.util.StringTools;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Quick share: a whole post on one screen (photo, the three title tags, description, place), with
 * the rules of the wizard. The place is picked in PoiSearcher, which writes it into mThis; it is
 * read back in onResume. Opened from a topic (extra "src" = "toplicpostlist"), the post goes into
 * the topic "intToplicid".
 */
public class QuickPoster extends Activity {

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int CAMERA_WITH_DATA = 3020;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Upper bound on description length in characters: 140 passes and 141 is refused.
	 */
	private static final int MAX_BODY_LENGTH = 140;

	/**
	 * Set in onCreate to the last created instance, so PoiSearcher can write the place fields
	 * below.
	 */
	public static QuickPoster mThis;
	// The place as PoiSearcher hands it back: isGPS false means no place.
	public boolean isGPS = false;
	/**
	 * When true the button shows the coordinates-only label and doPoi is skipped, but the
	 * coordinates are still posted.
	 */
	public boolean OnlyLocal = false;
	/**
	 * Place name that is shown on the button and posted as the location.
	 */
	public String tempLoc = "";
	/**
	 * Coordinates as strings, passed unchanged to doPoi and doPost when isGPS is true.
	 */
	public String tempLoclatitude = "";
	public String tempLoclongitude = "";

	/**
	 * Content URI of the photo: created before the camera starts, or replaced by the gallery's
	 * answer.
	 */
	private Uri imageFilePath;
	/**
	 * Path of the saved photo; an empty string means no photo, both for the post check and for
	 * doPost.
	 */
	private String StrImagePath = "";
	/**
	 * Sent with the post and stays "0" unless the screen was opened from a topic.
	 */
	private String topicId = "0";
	private EditText tag1;
	private EditText tag2;
	private EditText tag3;
	private EditText txtDesc;
	private ImageView imgDesc;
	private Button btnPosition;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		setContentView(R.layout.quickposter);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && "toplicpostlist".equals(bundle.getString("src"))) {
			// Bundle.getString returns null when "intToplicid" is absent, so topicId can become
			// null here.
			topicId = bundle.getString("intToplicid");
		}

		tag1 = (EditText) findViewById(R.id.tag1);
		tag2 = (EditText) findViewById(R.id.tag2);
		tag3 = (EditText) findViewById(R.id.tag3);
		txtDesc = (EditText) findViewById(R.id.textInputs);
		imgDesc = (ImageView) findViewById(R.id.imgDesc1);
		btnPosition = (Button) findViewById(R.id.btnPosition);
		pd = new ProgressDialog(this);

		// The camera and the gallery as in WizSelectImage.
		((ImageButton) findViewById(R.id.btnCamera)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera's output goes to external storage, so without a mounted card the
				// button only shows a toast.
				if (!Environment.getExternalStorageState().toString().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(QuickPoster.this, getResources().getString(R.string.string_nothave_sd), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues(3);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, "");
					values.put(MediaStore.Images.Media.DESCRIPTION, "");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// Inserts an empty MediaStore row and keeps its URI, so the camera writes the
					// full picture there and onActivityResult can read it back from imageFilePath.
					imageFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
					startActivityForResult(intent, CAMERA_WITH_DATA);
				}
			}
		});
		((ImageButton) findViewById(R.id.ibPhoto)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any image provider may answer; the content URI it picks comes back in data.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		});

		btnPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started without asking for a result; the place comes back through mThis and is
				// shown in onResume.
				startActivity(new Intent(QuickPoster.this, PoiSearcher.class));
			}
		});

		((Button) findViewById(R.id.btnPost)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String txttag1 = tag1.getText().toString().trim();
				String txttag2 = tag2.getText().toString().trim();
				String txttag3 = tag3.getText().toString().trim();
				String desc = txtDesc.getText().toString().trim();
				// The title rules of WizTitle, the description rules of WizDescription.
				if (txttag2.length() <= 0 || txttag3.length() <= 0) {
					showToast(getString(R.string.string_release_releasetitle));
				} else if (txttag1.length() + txttag2.length() + txttag3.length() + 2 >= 13) {
					showToast(getString(R.string.string_title_tolong));
				} else if (desc.length() > MAX_BODY_LENGTH) {
					showToast(getString(R.string.string_max_body_lenath));
				} else if (desc.length() <= 0 && StrImagePath.length() <= 0) {
					showToast(getString(R.string.string_add_image_or_body));
				} else {
					// Argument order matters: doInBackground reads args[0] to args[2] as the tags
					// and args[3] as the description.
					new LookupTask().execute(txttag1, txttag2, txttag3, desc);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the place that PoiSearcher handed back.
		if (!isGPS) {
			btnPosition.setText(R.string.string_select_location);
		} else if (OnlyLocal) {
			btnPosition.setText(R.string.string_onlygps);
		} else {
			btnPosition.setText(tempLoc);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result except cancel is taken; an unknown request code leaves photo null, so nothing
		// changes.
		if (resultCode != RESULT_CANCELED) {
			Bitmap photo = null;
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				// The camera wrote into imageFilePath, so data is not read in this case.
				photo = getSmaillBmp(imageFilePath);
				break;
			case PHOTO_PICKED_WITH_DATA:
				imageFilePath = data.getData();
				photo = getSmaillBmp(imageFilePath);
				break;
			}
			if (photo != null) {
				// Keeps the converted copy. The file check catches a failed save, and clearing the
				// path makes the post check see no photo.
				StrImagePath = ImageHolder.SaveBitmap(photo);
				if (new File(StrImagePath).exists()) {
					imgDesc.setImageBitmap(photo);
				} else {
					StrImagePath = "";
					showToast("拍照失败");
				}
			}
		}
	}

	/**
	 * Returns null when the stream cannot be opened or decoding throws; the exception is printed
	 * and swallowed.
	 */
	private Bitmap getSmaillBmp(Uri uri) {
		Bitmap pic = null;
		// try-with-resources closes the stream even when decoding or conversion throws.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			pic = BitmapFactory.decodeStream(in);
			pic = ImageHolder.ConvertBitmap(pic, 480, 480);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pic;
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Posts as WizConfirm does: doPoi for a named place, then doPost with the photo.
	 */
	private class LookupTask extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			// Not cancelable, so back cannot dismiss the dialog while the post is in flight.
			pd.setMessage(getString(R.string.string_posting));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			String latitude = "";
			String longitude = "";
			String location = "";
			// Without a place, the coordinates and location stay empty strings and doPost receives
			// isGPS as false.
			if (isGPS) {
				latitude = tempLoclatitude;
				longitude = tempLoclongitude;
				location = tempLoc;
				// doPoi runs only for a named place that is not coordinates-only; its result is
				// ignored and doPost runs either way.
				if (!OnlyLocal && !StringTools.isNull(tempLoc, true)) {
					MosterAPIHelper.getInstance().doPoi(QuickPoster.this, Content.mUid, Content.mToken,
							latitude, longitude, Content.mImei, location);
				}
			}
			// Runs on a background thread and reads the place fields that the UI thread sets; the
			// whole reply goes to onPostExecute.
			return MosterAPIHelper.getInstance().doPost(QuickPoster.this, Content.mUid, Content.mToken,
					args[0], args[1], args[2], args[3], isGPS, latitude, longitude, StrImagePath,
					Content.mImei, location, topicId);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Dismissed before the branches, so the dialog closes whatever the reply is.
			pd.dismiss();
			// A null reply is treated as no network.
			if (json == null) {
				Toast.makeText(QuickPoster.this, "请先连接网络", Toast.LENGTH_LONG).show();
			} else if (json.has("SystemError")) {
				MosterAPIException.ShowApiExpception(QuickPoster.this, json.optInt("SystemError"));
			} else if (json.has("Result")) {
				Toast.makeText(QuickPoster.this, "分享成功", Toast.LENGTH_LONG).show();
				// Only a reply carrying Result closes the screen.
				finish();
			}
		}
	}
}
