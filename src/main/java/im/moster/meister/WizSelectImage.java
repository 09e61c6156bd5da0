/*
 * Lets the user choose the image that starts the wizard, either by capturing a photo into a new
 * MediaStore entry or by picking an existing image. The chosen image is downscaled, saved through
 * ImageHolder and passed on by opening WizardActivity at Level 0, while the skip button opens it
 * at Level 1 with no image. On creation it looks up a draft stored in SmallDb under the current
 * user id and offers to resume, delete or ignore it. Draft values live in public fields, reachable
 * through the static mThis, which SaveDraft serialises to JSON and ReadDraft restores.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import im.moster.Content;
import im.moster.util.ImageHolder;

import java.io.File;
import java.io.InputStream;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

public class WizSelectImage extends FragmentActivity {

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int CAMERA_WITH_DATA = 3020;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Set to the new MediaStore entry before the camera starts and read back when it returns; a
	 * gallery pick overwrites it with the returned Uri.
	 */
	private Uri imageFilePath;
	
	public String StrTag1 ="";
	public String StrTag2 ="";
	public String StrTag3 ="";
	public String StrDescription="";
	public String StrImagePath="";
	public String location="";
	public String latitude="0";
	public String longitude="0";
	/**
	 * Set only when the user cancels the resume-draft prompt.
	 */
	public boolean isCancel=false;
	public boolean isGPS =true;
	public boolean OnlyLocal = false;
	/**
	 * Assigned in onCreate, so it always points at the most recently created instance.
	 */
	public static WizSelectImage mThis;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis=this;
		this.setContentView(R.layout.wizselectimage);
		
		// The dialog is shown asynchronously, so the buttons below are still wired while it is
		// open.
		if(CheckDraft()){
			showAlertDialog(0);
		}
		ImageButton btnCamera = (ImageButton) findViewById(R.id.btnCamera);
		ImageButton btnPhoto = (ImageButton) findViewById(R.id.ibPhoto);
		Button btnPass=(Button)findViewById(R.id.pass);
		
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera output goes to a row in external MediaStore, so without mounted
				// storage only a toast is shown.
				if (!Environment.getExternalStorageState().toString().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(WizSelectImage.this, getResources().getString(R.string.string_nothave_sd),Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues(3);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, "");
					values.put(MediaStore.Images.Media.DESCRIPTION, "");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// The camera writes its full-size JPEG to this Uri rather than returning a
					// thumbnail in the result intent.
					imageFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
					startActivityForResult(intent, CAMERA_WITH_DATA);
				}
			}
		});
		
		btnPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent,PHOTO_PICKED_WITH_DATA);
			}
		});
		
		btnPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears any image from a resumed draft; Level 1 is the same level the draft
				// dialog uses when no image path is stored.
				StrImagePath="";
				Intent intent=new Intent(WizSelectImage.this,WizardActivity.class);
				Bundle bundle=new Bundle();
				bundle.putInt("Level", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishes directly, and returning false leaves the key event unconsumed.
			System.gc();
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A request code other than the two handled leaves photo null, so nothing further happens.
		if (resultCode != RESULT_CANCELED) {
			Bitmap photo = null;
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				photo = this.getSmaillBmp(imageFilePath);
				break;
			case PHOTO_PICKED_WITH_DATA:
				// The gallery returns the chosen image as a content Uri in the result intent.
				imageFilePath = data.getData();
				photo = this.getSmaillBmp(imageFilePath);

				break;
			}
			if (photo != null) {
				StrImagePath= ImageHolder.SaveBitmap(photo);
				// Whether the saved file exists decides between opening the wizard and showing a
				// centred failure toast.
				File imageFile = new File(StrImagePath);
				if (imageFile.exists()) {
					Bundle bundle=new Bundle();
					bundle.putInt("Level", 0);
					Intent intent=new Intent(this,WizardActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

				} else {
					StrImagePath="";
					Toast toast=Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	}

	/**
	 * Opens the Uri, decodes it and bounds it to 480 by 480 through ImageHolder.ConvertBitmap; the
	 * stream is closed by try-with-resources, and on any exception the trace is printed and
	 * whatever pic held at that point is returned, possibly null.
	 */
	private Bitmap getSmaillBmp(Uri uri) {
		Bitmap pic = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			pic = BitmapFactory.decodeStream(in);
			pic = ImageHolder.ConvertBitmap(pic, 480, 480);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pic;
	}
	
	/**
	 * Type 1 asks whether to save a draft before leaving; any other value shows the resume prompt
	 * used at startup.
	 */
	void showAlertDialog(int type) {
		switch (type) {
		case 1:
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.string_warning))
					.setMessage(getResources().getString(R.string.satring_can_not_save))
					.setPositiveButton(getResources().getString(R.string.string_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// The result of SaveDraft is ignored and the activity finishes
									// either way.
									SaveDraft();
									finish();
								}
							})
					.setNegativeButton(getResources().getString(R.string.string_cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}) .show();
			break;
		default:
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.string_warning))
					.setMessage(getResources().getString(R.string.find_backup))
					.setPositiveButton(getResources().getString(R.string.string_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							ReadDraft();
							// A stored image path gives Level 0; a null, empty or blank path gives
							// Level 1, for example a draft saved with imgdesc "" resumes at Level
							// 1.
							int Level=0;
							if(StrImagePath==null||
								StrImagePath.trim().length()<=0){
								Level=1;
							}
							
							Intent intent=new Intent(WizSelectImage.this,WizardActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("Level", Level);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					})
					.setNeutralButton(getResources().getString(R.string.string_delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DeleteDraft();
						}
					})
					.setNegativeButton(getResources().getString(R.string.string_cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The draft stays stored, so CheckDraft finds it again next time this
							// activity is created.
							isCancel=true;
						}
					}).show();

			break;
		}
	}
	
	private void DeleteDraft() {
		// Drafts are keyed by user id plus "_wizard" in the "draft" table, so each user has at
		// most one wizard draft.
		SmallDb.getInstance().DeleteDb("draft", Content.mUid + "_wizard", null);
	}

	private boolean SaveDraft() {
		// Deleting first makes the insert below replace any earlier draft under the same key.
		SmallDb.getInstance().DeleteDb("draft", Content.mUid + "_wizard", null);
		boolean result = false;
		try {
			// values are put one by one so quotes in user text are escaped
			JSONObject jsonDraft = new JSONObject();
			// String.valueOf turns a null field into the text "null", which ReadDraft maps back to
			// an empty string.
			jsonDraft.put("tag1", String.valueOf(StrTag1));
			jsonDraft.put("tag2", String.valueOf(StrTag2));
			jsonDraft.put("tag3", String.valueOf(StrTag3));
			jsonDraft.put("location", String.valueOf(location));
			jsonDraft.put("latitude", String.valueOf(latitude));
			jsonDraft.put("longitude", String.valueOf(longitude));
			jsonDraft.put("txtdesc", String.valueOf(StrDescription));
			jsonDraft.put("imgdesc", String.valueOf(StrImagePath));
			result = SmallDb.getInstance().InsertDb("draft", Content.mUid + "_wizard", null, jsonDraft);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void ReadDraft() {
		JSONObject result = SmallDb.getInstance().SelectDb("draft", Content.mUid + "_wizard", null);
		// The presence of tag1 marks a usable draft, the same test CheckDraft applies.
		if (result != null && result.has("tag1")) {
			try {
				StrTag1 = result.getString("tag1");
				if (StrTag1== null || StrTag1.equals("null")) {
					StrTag1= "";
				}
				StrTag2 = result.getString("tag2");
				if (StrTag2== null || StrTag2.equals("null")) {
					StrTag2= "";
				}
				StrTag3 = result.getString("tag3");
				if (StrTag3== null || StrTag3.equals("null")) {
					StrTag3= "";
				}
				StrDescription = result.getString("txtdesc");
				if (StrDescription== null ||  StrDescription.equals("null")) {
					StrDescription= "";
				}
				StrImagePath = result.getString("imgdesc");
				if (StrImagePath== null || StrImagePath.equals("null")) {
					StrImagePath= "";
				}
				// Latitude and longitude get no "null" check; only empty or blank values are
				// replaced with "0" below.
				latitude= result.getString("latitude");
				longitude= result.getString("longitude");
				location = result.getString("location");
				if (location== null || location.equals("null")) {
					location= "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs even when no draft was found, so both coordinates are never left empty.
		if (latitude== null || latitude.trim().length() <= 0) {
			latitude= "0";
		}
		if (longitude== null || longitude.trim().length() <= 0) {
			longitude= "0";
		}
	}
	
	private boolean CheckDraft() {
		JSONObject result = SmallDb.getInstance().SelectDb("draft", Content.mUid + "_wizard", null);
		if (result != null && result.has("tag1")) {
			return true;
		} else {
			return false;
		}
	}
}
