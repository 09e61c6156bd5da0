/*
 * Shows the signed-in user's profile panel: name, score, rank, post and favorite counts, a rank
 * progress bar and a face picture, with actions for daily sign-in, inviting friends, sharing to
 * Weibo and replacing the face. Profile data comes from the "personalinfo" record in SmallDb when
 * that record has a UserName and the cached face file exists; otherwise LookupTask fetches it from
 * the server, stores it and redraws through readfilebyid. A new face goes from the camera or
 * gallery through onActivityResult into tempPic, which LookupTaskUpdatePic uploads. The Weibo
 * share needs isBindWeibo to load the token and secret first, and ShareWeiBoTask shares
 * mProgressDialog with the cancel listener. onCreateView must run before onViewCreated, because
 * the listeners attach to the views it looks up.
 */
package im.moster.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.MosterSettings;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.meister.GeneralListActivity;
import im.moster.meister.PersonalActivity;
import im.moster.meister.R;
import im.moster.meister.YanZhengWeiBo;
import im.moster.util.ImageHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;

public class PersonalScore extends Fragment {

	/**
	 * Set in onViewCreated to the instance whose view was created last; nothing in this class
	 * clears it.
	 */
	public static PersonalScore mThis;
	/**
	 * Path returned by ImageHolder.saveBitmap for the newest face; LookupTaskUpdatePic uploads it,
	 * so it must be set before that task runs.
	 */
	private String tempPic;
	private ImageButton showPicImgBtn;
	/**
	 * Face bitmap, decoded from the cache file or downloaded by LookupTask on its background
	 * thread, then scaled to 128x128 on the UI thread.
	 */
	private Bitmap bitmapPic = null;
	private TextView showMosterLevel;
	private TextView leftScore;
	private TextView middleRank;
	private TextView rightAlign;
	private TextView showTxtName;
	private ProgressBar scoreProgressBar;
	private TextView showFront;
	private TextView showBack;
	/**
	 * front and back are the numerator and denominator of the rank progress, and the bar gets
	 * front*100/back; these defaults stay until readfilebyid finds a rank band.
	 */
	private int front = 0;
	private int back = 1000000;
	private Button showPicBtn;
	private TextView postCount;
	private TextView favoriteCount;
	private Button inviteFriend;
	private Button signed;
	private ProgressDialog mProgressDialog;
	private ShareWeiBoTask mShareWeiBoTask;
	/**
	 * Weibo credentials filled by isBindWeibo from the "weibo" record; ShareWeiBoTask reads them,
	 * so isBindWeibo must return true before that task starts.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;
	/**
	 * Share text: the invite string resource plus the user name, set in readfilebyid. picWeiBo,
	 * when not null, names the picture whose large copy ShareWeiBoTask looks for.
	 */
	private String contentWeiBo = null;
	private String picWeiBo = null;
	private LinearLayout toMyPost;
	private LinearLayout toMyFavorite;

	/**
	 * Root view inflated in onCreateView; every view field below is looked up inside it.
	 */
	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		v = inflater.inflate(R.layout.personalscore, container, false);

		showMosterLevel = (TextView) v.findViewById(R.id.showmosterlevel);
		leftScore = (TextView) v.findViewById(R.id.leftscore);
		middleRank = (TextView) v.findViewById(R.id.middlerank);
		rightAlign = (TextView) v.findViewById(R.id.rightalign);
		showTxtName = (TextView) v.findViewById(R.id.showTxtName);
		showPicImgBtn = (ImageButton) v.findViewById(R.id.showPicImgBtn);
		showPicBtn = (Button) v.findViewById(R.id.showPicBtn);
		showFront = (TextView) v.findViewById(R.id.showfront);
		showBack = (TextView) v.findViewById(R.id.showback);
		scoreProgressBar = (ProgressBar) v
				.findViewById(R.id.scoreProgressBar);
		postCount = (TextView) v.findViewById(R.id.postcount);
		favoriteCount = (TextView) v.findViewById(R.id.favoritecount);
		inviteFriend = (Button) v.findViewById(R.id.invite);
		signed = (Button) v.findViewById(R.id.signed);

		// Created once per view; onViewCreated installs its cancel listener, and ShareWeiBoTask
		// shows and dismisses it.
		mProgressDialog = new ProgressDialog(getActivity());

		toMyPost = (LinearLayout) v.findViewById(R.id.tomypost);
		toMyFavorite = (LinearLayout) v.findViewById(R.id.tomyfavorite);

		return v;
	}

	
	/**
	 * Wires every listener and then loads the profile, from the local cache when CheckUserInfo
	 * passes or else through Renew.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		mThis = this;
		// Cancelling the share dialog asks the running ShareWeiBoTask to stop without interrupting
		// its thread; its onCancelled then runs instead of onPostExecute.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mShareWeiBoTask.cancel(false);
			}
		});
		inviteFriend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The item index selects the channel: 0 opens an SMS composer, 1 an email chooser
				// and 2 the Weibo share.
				String[] strList = new String[] { "短信邀请", "邮件邀请", "微博邀请" };
				new AlertDialog.Builder(getActivity())
						.setTitle("邀请")
						.setItems(strList,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											try{
												// The smsto: URI carries no number, so the user
												// picks the recipient; the body is the invite text
												// plus the user name. Exceptions, such as no app
												// handling the intent, are only printed.
												Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
												 intent.putExtra("sms_body", getResources().getString(R.string.string_invitecontent)+Content.mUserName);
												 startActivity(intent);
											}catch(Exception ex){
												ex.printStackTrace();
											}
											
											break;
										case 1:
											try{
												Intent intent = new Intent(Intent.ACTION_SENDTO);
												intent.setData(Uri.parse("mailto:"));
												intent.putExtra(Intent.EXTRA_SUBJECT,"Moster邀请");
												// The body is wrapped in bold HTML and passed as
												// styled text through Html.fromHtml.
												intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml("<b>"+getResources().getString(R.string.string_invitecontent)+Content.mUserName+"</b>"));
												startActivity(Intent.createChooser(intent, "Email to Friend"));  
											}catch(Exception ex){
												ex.printStackTrace();
											}
											
											break;
										case 2:
											// isBindWeibo also loads utokenWeibo and secretWeibo,
											// so it must run before the share task. When no
											// binding exists, the user may open YanZhengWeiBo, and
											// this tap shares nothing.
											if (!isBindWeibo()) {
												new AlertDialog.Builder(
														getActivity())
														.setTitle(
																getResources()
																		.getString(
																				R.string.string_warning))
														.setMessage(
																getResources()
																		.getString(
																				R.string.string_must_bind_weibo))
														.setPositiveButton(
																getResources()
																		.getString(
																				R.string.string_ok),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		Intent intent = new Intent();
																		intent.setClass(
																				getActivity(),
																				YanZhengWeiBo.class);
																		startActivity(intent);
																	}
																})
														.setNegativeButton(
																getResources()
																		.getString(
																				R.string.string_cancel),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																	}
																}).show();
												return;
											}
											new AlertDialog.Builder(
													getActivity())
													.setTitle(
															getResources()
																	.getString(
																			R.string.string_prompt))
													.setMessage(
															getResources()
																	.getString(
																			R.string.string_share_to_weibo))
													.setPositiveButton(
															getResources()
																	.getString(
																			R.string.string_ok),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	// A new task is built for each share because an
																	// AsyncTask instance can execute only once; the
																	// field keeps it so the dialog's cancel listener can
																	// reach it.
																	mShareWeiBoTask = new ShareWeiBoTask();
																	mShareWeiBoTask
																			.execute();
																}
															})
													.setNegativeButton(
															getResources()
																	.getString(
																			R.string.string_cancel),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																}
															}).show();
										default:
											break;
										}
									}

								}).show();
			}
		});

		signed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "personalsign" record stores the last sign-in day under "UserSignTime", in
				// the format produced by recordDate.
				JSONObject strUserInfo = SmallDb.getInstance().SelectDb(
						"personalsign", Content.mUid, null);
				try {
					if (strUserInfo != null && strUserInfo.has("UserSignTime")) {
						if (strUserInfo.has("UserSignTime")) {
							String strTime = String.valueOf(strUserInfo
									.get("UserSignTime"));
							// A stored day equal to today only shows a toast; any other day, or no
							// record at all, stores today and opens GeneralListActivity with the
							// extra "singed".
							boolean mark = isTheSameDate(strTime);
							if (mark == true) {
								Toast.makeText(
										getActivity(),
										getResources().getString(
												R.string.string_signed),
										Toast.LENGTH_SHORT).show();
							} else {
								// The record is built as JSON text and parsed back, so InsertDb
								// receives a JSONObject.
								String strRecordDate = new JSONObject(
										"{\"UserSignTime\":\"" + recordDate()
												+ "\"}").toString();
								JSONObject json = new JSONObject(
										strRecordDate);
								SmallDb.getInstance()
										.InsertDb("personalsign",
												Content.mUid, null, json);
								Intent intent=new Intent();
								intent.setClass(getActivity(),	GeneralListActivity.class);
								Bundle bundle=new Bundle();
								bundle.putString("singed", "singed");
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					} else {
						String strRecordDate = new JSONObject(
								"{\"UserSignTime\":\"" + recordDate() + "\"}")
								.toString();
						JSONObject json = new JSONObject(strRecordDate);
						SmallDb.getInstance().InsertDb("personalsign",
								Content.mUid, null, json);
						Intent intent=new Intent();
						intent.setClass(getActivity(),	GeneralListActivity.class);
						Bundle bundle=new Bundle();
						bundle.putString("singed", "singed");
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		toMyPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// backFlag is set before JumpPage, so the page switch already sees the new value;
				// both get the same number.
				PersonalActivity.mThis.backFlag = 1;
				PersonalActivity.mThis.JumpPage(1);
			}
		});

		toMyFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PersonalActivity.mThis.backFlag = 2;
				PersonalActivity.mThis.JumpPage(2);
			}
		});
		
		showPicBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 0 captures with the camera and index 1 picks from the gallery; both
				// results arrive in onActivityResult with their own request code.
				String[] strUpdate = new String[] { "相机拍摄", "选择相册" };
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.string_prompt))
						.setItems(strUpdate,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent;
										switch (which) {
										case 0:
											String status = Environment
													.getExternalStorageState();
											// The camera needs mounted external storage because
											// its output goes to a new row in the external
											// MediaStore.
											if (status.toString().equals(
													android.os.Environment.MEDIA_MOUNTED)) {
												// 用android内置的intent来调用相机
												intent = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												ContentValues values = new ContentValues(
														3);
												values.put(
														MediaStore.Images.Media.DISPLAY_NAME,
														"");
												values.put(
														MediaStore.Images.Media.DESCRIPTION, "");
												values.put(
														MediaStore.Images.Media.MIME_TYPE,
														"image/jpeg");
												// Inserting an empty JPEG row yields the Uri passed
												// as EXTRA_OUTPUT; the camera writes the full image
												// there, and onActivityResult reads it back through
												// imageFilePath.
												imageFilePath = getActivity().getContentResolver()
														.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																values);
												intent.putExtra(
														android.provider.MediaStore.EXTRA_OUTPUT,
														imageFilePath);
												startActivityForResult(intent,
														CAMERA_WITH_DATA);
											} else {
												Toast.makeText(
														getActivity(),
														getResources()
																.getString(R.string.string_need_sdcard),
														Toast.LENGTH_SHORT)
														.show();
											}
											break;
										case 1:
											intent = getPhotoPickIntent();
											startActivityForResult(
													intent,
													PHOTO_PICKED_WITH_DATA);
											break;
										default:
											break;
										}
									}
								}).show();
			}

		});

		showPicImgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same menu and steps as showPicBtn, so tapping either the picture or its button
				// offers the same choice.
				String[] strUpdate = new String[] { "相机拍摄", "选择相册" };
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.string_prompt))
						.setItems(strUpdate,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent;

										switch (which) {
										case 0:
											String status = Environment
													.getExternalStorageState();
											if (status.toString().equals(
													android.os.Environment.MEDIA_MOUNTED)) {
												// 用android内置的intent来调用相机
												intent = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												ContentValues values = new ContentValues(
														3);
												values.put(
														MediaStore.Images.Media.DISPLAY_NAME,
														"");
												values.put(
														MediaStore.Images.Media.DESCRIPTION, "");
												values.put(
														MediaStore.Images.Media.MIME_TYPE,
														"image/jpeg");
												imageFilePath = getActivity().getContentResolver()
														.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																values);
												intent.putExtra(
														android.provider.MediaStore.EXTRA_OUTPUT,
														imageFilePath);
												startActivityForResult(intent,
														CAMERA_WITH_DATA);
											} else {
												Toast.makeText(
														getActivity(),
														getResources()
																.getString(R.string.string_need_sdcard),
														Toast.LENGTH_SHORT)
														.show();
											}
											break;
										case 1:
											intent = getPhotoPickIntent();
											startActivityForResult(
													intent,
													PHOTO_PICKED_WITH_DATA);
											break;
										default:
											break;
										}
									}
								}).show();
			}

		});

		// The cached record and face file are used directly only when both exist; the face is read
		// from moster/cache/userface/<uid>.jpg under external storage.
		if (CheckUserInfo()) {
			String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(SDCard + "/" + "moster/cache"
					+ "/userface" + "/" + Content.mUid + ".jpg");
			if (file.exists()) {
				bitmapPic = BitmapFactory.decodeFile(SDCard+"/"+"moster/cache/userface/"+Content.mUid+".jpg");
			}

			if (bitmapPic != null) {
				Matrix m = new Matrix();
				int width = bitmapPic.getWidth();
				int height = bitmapPic.getHeight();
				// Each axis is scaled on its own to 128 pixels, so the aspect ratio is not kept: a
				// 256x64 face gets factors 0.5 and 2.0 and becomes 128x128.
				m.setScale((float) (128.0 / width), (float) (128.0 / height));
				bitmapPic = Bitmap.createBitmap(bitmapPic, 0, 0, width,
						height, m, true);
				showPicImgBtn.setImageBitmap(bitmapPic);
			} else {
				showPicImgBtn.setImageResource(R.drawable.no_user_picture);
			}
			// Fills the text and progress views from the same record that CheckUserInfo tested.
			readfilebyid();
		} else {
			// Fetches the profile and the face in the background and redraws when done.
			Renew();
		}
	}

	/**
	 * Uri of the MediaStore row the camera writes to; set when the camera is launched and read in
	 * onActivityResult.
	 */
	private Uri imageFilePath;
	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery pick; any other
	 * code leaves the picture null.
	 */
	private static final int CAMERA_WITH_DATA = 3020;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;

	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	public void Renew() {
		// A new LookupTask is created per call, since each AsyncTask instance can execute only
		// once.
		new LookupTask().execute();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture changes nothing.
		if (resultCode == Activity.RESULT_CANCELED) {

		} else {
			// Turns a camera or gallery result into a new face: decode it small, save it, show a
			// 128x128 copy and upload the saved file.
			Bitmap pic = null;
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				// The camera result carries no image Uri of its own here; the picture is read from
				// the Uri created before launch.
				pic = getSmaillBmp(imageFilePath);
				break;
			case PHOTO_PICKED_WITH_DATA:
				// The gallery returns the chosen image's Uri in the result intent.
				Uri uri = data.getData();
				pic = getSmaillBmp(uri);
				break;
			}

			if (pic != null) {
				// Saved before the upload task starts, so its doInBackground finds tempPic set.
				tempPic = ImageHolder.saveBitmap(pic, Content.mUid);
				Matrix m = new Matrix();
				int width = pic.getWidth();
				int height = pic.getHeight();
				m.setScale((float) (128.0 / width), (float) (128.0 / height));
				pic = Bitmap.createBitmap(pic, 0, 0, width, height, m, true);
				showPicImgBtn.setImageBitmap(pic);

				new LookupTaskUpdatePic().execute();
			}
		}

	}

	/**
	 * Opens the Uri through the content resolver, decodes it and passes it to
	 * ImageHolder.ConvertBitmap with 128 by 128. A missing file yields null, which makes
	 * onActivityResult skip the update.
	 */
	private Bitmap getSmaillBmp(Uri uri) {
		Bitmap pic = null;
		try {
			pic = ImageHolder.ConvertBitmap(BitmapFactory
					.decodeStream(getActivity().getContentResolver()
							.openInputStream(uri)), 128, 128);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return pic;
	}

	/**
	 * True only when the cached "personalinfo" record has a UserName and the face file exists as a
	 * regular file; if either is missing, onViewCreated calls Renew.
	 */
	private boolean CheckUserInfo() {
		boolean mark = false;
		JSONObject json = SmallDb.getInstance().SelectDb("personalinfo",
				Content.mUid, null);
		if (json != null) {
			if (json.has("UserName")) {
				String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
				File file = new File(SDCard + "/" + "moster/cache/userface" + "/" + Content.mUid + ".jpg");
				if (file.exists() && !file.isDirectory()) {
					mark = true;
				}
			}
		}

		return mark;
	}

	/**
	 * Copies the cached record into the views and Content.mUserName and computes the rank band. A
	 * missing key or a wrong type throws into the catch, so views after that point keep their old
	 * text.
	 */
	private void readfilebyid() {
		JSONObject json = SmallDb.getInstance().SelectDb("personalinfo", Content.mUid, null);
		try {
			if (json != null) {
				Content.mUserName = json.getString("UserName");
				contentWeiBo = getResources().getString(R.string.string_invitecontent)+ Content.mUserName;
				showTxtName.setText(json.getString("UserName"));
				leftScore.setText(json.getString("UserScore"));
				// The middle label shows NextRank+1 and the right label Current-1, both taken from
				// the record.
				middleRank.setText(String.valueOf(json.getInt("NextRank") + 1));
				rightAlign.setText(String.valueOf(json.getInt("Current") - 1));
				postCount.setText(json.getString("PostCount"));
				favoriteCount.setText(json.getString("FavoriteCount"));

				// The score array is read as ascending rank limits, and only its first six entries
				// are used. The first limit above NextRank+1 picks band i and level 5-i; if none
				// is above it, the level, labels and bar stay as they were.
				int[] rankArray = getResources().getIntArray(R.array.score);
				for (int i = 0; i < 6; i++) {
					if (json.getInt("NextRank") + 1 < rankArray[i]) {
						if (i == 0) {
							front = json.getInt("NextRank") + 1;
							back = rankArray[0];
						} else if (i == 5) {
							front = json.getInt("NextRank") + 1- rankArray[4];
							back = (json.getInt("MaxUser") - rankArray[4]);
						} else {
							front = json.getInt("NextRank") + 1- rankArray[i - 1];
							back = rankArray[i] - rankArray[i - 1];
						}
						showMosterLevel.setText("[Moster "
								+ String.valueOf(5 - i) + "级]");
						showFront.setText("前一位:"
								+ json.getString("NextPoint") + "分");
						showBack.setText("后一位:"
								+ json.getString("PreviousPoint") + "分");
						// Integer math: with limits 100 and 500 first and NextRank+1 equal to 150,
						// i is 1, front is 50, back is 400, the bar gets 50*100/400 = 12 and the
						// label shows level 4.
						scoreProgressBar.setProgress(front * 100 / back);
						Log.i("level", "level:" + String.valueOf(i));
						Log.i("level", "front:" + String.valueOf(front));
						Log.i("level", "back:" + String.valueOf(back));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the profile from the server (skipped for guests) and the face from the cache or
	 * network, then stores and shows them.
	 */
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {

		protected void onPostExecute(JSONObject result) {
			if (!Content.isGuest) {
				// A null result or a SystemError key counts as failure, and its code, or 0 when
				// none can be read, goes to ShowApiExpception; the cached record is then left
				// untouched.
				if (result == null || result.has("SystemError")) {
					int errorCode = 0;
					if (result != null && result.has("SystemError")) {
						try {
							errorCode = result.getInt("SystemError");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					MosterAPIException.ShowApiExpception(getActivity(), errorCode);
				} else {
					// Deleting first makes the insert replace the record for this uid instead of
					// adding a second one.
					SmallDb.getInstance().DeleteDb("personalinfo", Content.mUid,null);
					SmallDb.getInstance().InsertDb("personalinfo", Content.mUid,null, result);
					readfilebyid();
				}

				// doInBackground set bitmapPic; it is scaled here on the UI thread.
				if (bitmapPic != null) {
					Matrix m = new Matrix();
					int width = bitmapPic.getWidth();
					int height = bitmapPic.getHeight();
					m.setScale((float) (128.0 / width), (float) (128.0 / height));
					bitmapPic = Bitmap.createBitmap(bitmapPic, 0, 0, width,
							height, m, true);
					showPicImgBtn.setImageBitmap(bitmapPic);
				} else {
					showPicImgBtn.setImageResource(R.drawable.no_user_picture);
				}
			}

			// The renew button and spinner are restored for guests too, undoing onPreExecute.
			if (null != PersonalActivity.mThis) {
				PersonalActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			}
		}

		protected void onPreExecute() {
			// The spinner replaces the renew button only when the activity shows screen 0.
			if (PersonalActivity.mThis.CURRENT_SCREEN == 0) {
				PersonalActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			}
		}

		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			// Guests send no profile request, so null is returned and onPostExecute only restores
			// the renew button.
			if (!Content.isGuest) {
				json = MosterAPIHelper.getInstance().GetUserInfo(
						getActivity(), Content.mUid);
			}
			String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(SDCard + "/" + "moster/cache" + "/userface"
					+ "/" + Content.mUid + ".jpg");
			// The cached face file is preferred; otherwise it is downloaded from the server's
			// userface path for this uid and written to the cache at full JPEG quality.
			if (file.exists()) {
				bitmapPic = BitmapFactory.decodeFile(
						SDCard+"/"+"moster/cache/userface/"+Content.mUid+".jpg");
			} else {
				String puth = "http://" + MosterSettings.getServer() + "/resources/userface/"+Content.mUid+".jpg";
				try {
					URL myFileUrl = new URL(puth);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					bitmapPic = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
					// bitmapPic is assigned before the file is written, so a write failure still
					// shows the downloaded face. A null decode makes compress throw, and the
					// placeholder is shown instead; the unfinished file is removed, so that the
					// next refresh downloads the face again.
					file.createNewFile();
					FileOutputStream fOut = new FileOutputStream(file);
					bitmapPic.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
				} catch (Exception e) {
					e.printStackTrace();
					file.delete();
				}
			}
			return json;
		}
	}
	/**
	 * Uploads the file at tempPic as the new face with the user's token; only failures are
	 * reported, and a success shows nothing more.
	 */
	private class LookupTaskUpdatePic extends AsyncTask<Void, Void, JSONObject> {
		protected void onPostExecute(JSONObject result) {
			if (!Content.isGuest) {
				if (result == null || result.has("SystemError")) {
					int errorCode = 0;
					if (result != null && result.has("SystemError")) {
						try {
							errorCode = result.getInt("SystemError");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					MosterAPIException.ShowApiExpception(getActivity(), errorCode);
				}
			}
		}

		protected void onPreExecute() {

		}

		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			if (!Content.isGuest) {
				json = MosterAPIHelper.getInstance().UploadUserFace(
						getActivity(), Content.mUid, Content.mToken, tempPic);
			}
			return json;
		}
	}

	/**
	 * Compares the stored day with today built the same way as recordDate; both must keep the same
	 * unpadded format, or a second sign-in on the same day would not match.
	 */
	private boolean isTheSameDate(String str) {
		Date date = new Date(System.currentTimeMillis());
		String strDate = String.valueOf(date.getYear() + 1900) + "-"
				+ String.valueOf(date.getMonth() + 1) + "-"
				+ String.valueOf(date.getDate());
		return strDate.equals(str);
	}

	private String recordDate() {
		// Date.getYear counts from 1900 and getMonth from 0, hence the offsets. Month and day are
		// not zero-padded, so month 3, day 7 give the parts "3" and "7".
		Date date = new Date(System.currentTimeMillis());
		String strDate = String.valueOf(date.getYear() + 1900) + "-"
				+ String.valueOf(date.getMonth() + 1) + "-"
				+ String.valueOf(date.getDate());
		return strDate;
	}
	/**
	 * Posts the share text to Weibo, with an image when one is found, using the stored token and
	 * secret; mProgressDialog is shown from onPreExecute until onPostExecute or onCancelled.
	 */
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {

		/**
		 * isWork guards doInBackground and the cleanup in onCancelled. ImageFlag turns true once a
		 * readable large image file is found, and onCancelled deletes that file only while it is
		 * still false.
		 */
		private boolean isWork = false;
		private boolean ImageFlag = false;

		@Override
		protected void onCancelled() {
			// On cancel the dialog is dismissed; when work is marked as running and no image was
			// confirmed, the large-image file for picWeiBo is removed.
			mProgressDialog.dismiss();
			if (isWork) {
				if (!ImageFlag && null != picWeiBo) {
					try {
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory())
							file.delete();
					} catch (Exception ex) {

					}
				}
				isWork = false;
			}
		}

		@Override
		protected weibo4android.Status doInBackground(Void... params) {
			weibo4android.Status WeiBoStatus = null;
			if (!isWork) {
				try {
					Weibo WeiBoClient = new Weibo();
					WeiBoClient.setToken(utokenWeibo, secretWeibo);
					String ContentWeiBo = null;
					// The byte count in the default charset differs from the char count only when
					// some character needs more than one byte, as Chinese text does; only then is
					// the URL-encoded copy made.
					if (contentWeiBo.getBytes().length != contentWeiBo.length()) {
						ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
					}

					// A text-only post needs encoded text and no picture; the plain text is sent.
					if ((null != ContentWeiBo) && (null == picWeiBo)) {
						WeiBoStatus = WeiBoClient.updateStatus(contentWeiBo);

					} else {
						// Image path: the local large copy is used if present; otherwise the
						// remote copy is downloaded, resized to the display size and saved.
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory()) {
							ImageFlag = true;
						} else if (!file.isDirectory()) {
							BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
							URL ImageUrl = new URL(BigImage);
							HttpURLConnection conn = (HttpURLConnection) ImageUrl
									.openConnection();
							conn.connect();
							InputStream is = conn.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(is);
							is.close();
							conn.disconnect();
							if (null != bitmap) {
								bitmap = ImageHolder.ConvertBitmap(bitmap,
										Content.mDisplay.getWidth(),
										Content.mDisplay.getHeight());
								String fileName = "";
								String userfile = "";
								if (null != picWeiBo
										&& picWeiBo.length() != 0) {
									// userfile is the text before the first slash and fileName the
									// text after the last: "u1/a/b.jpg" gives "u1" and "b.jpg".
									userfile = picWeiBo.substring(0,
											picWeiBo.indexOf("/"));
									fileName = picWeiBo.substring(picWeiBo
											.lastIndexOf("/") + 1);
								}
								boolean SaveStatus = ImageHolder.SaveRemoteBitmap(
										bitmap, userfile, fileName);
								if (SaveStatus) {
									// 重新读取
									BigImage = ImageHolder.getBigPicPath(picWeiBo);
									file = new File(BigImage);
									if (file.exists() && !file.isDirectory()) {
										ImageFlag = true;
									}
								}
							}
						}
						// Without a confirmed image file nothing is posted, and the null status
						// makes onPostExecute report failure.
						if (ImageFlag) {
							WeiBoStatus = WeiBoClient.uploadStatus(
									ContentWeiBo, file);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				isWork = false;
			}
			return WeiBoStatus;
		}

		@Override
		protected void onPostExecute(weibo4android.Status WeiBoStatus) {
			mProgressDialog.dismiss();
			if (null == WeiBoStatus) {
				ShowWeiboToast(-1);
			} else {
				int what = 0;
				// Reads the value after the first "=" up to the next ",": for a text like
				// "S{a=null, b=1}" that value is "null", which maps to 2; any other value, or a
				// text without those separators, maps to 1.
				String tmp[] = WeiBoStatus.toString().split("=");
				if (tmp.length >= 2) {
					tmp = tmp[1].toString().split(",");
					if (tmp.length >= 2) {
						String s = tmp[0].toString().trim();
						if (null == s || s.equals("null"))
							what = 2;
					}
				}
				if (what < 2)
					what = 1;
				ShowWeiboToast(what);
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getResources().getString(R.string.sring_shareing_weibo));
			mProgressDialog.setIndeterminate(true);
			// Cancelable, so the back key fires the cancel listener installed in onViewCreated.
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	/**
	 * -1 and any unknown value show the failure text.
	 */
	private void ShowWeiboToast(int what) {
		// 1 comes from a parsed status with a value, and 2 from one whose first field reads
		// "null".
		switch (what) {
		case 1:
			Toast.makeText(getActivity(),
					getText(R.string.string_send_weibo_succeed), Toast.LENGTH_SHORT)
					.show();
			break;
		case 2:
			Toast.makeText(getActivity(),
					getText(R.string.string_send_weibo_busy), Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			Toast.makeText(getActivity(),
					getText(R.string.string_send_weibo_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True when the "weibo" record has both weibo_token and weibo_secret, which are copied into
	 * utokenWeibo and secretWeibo along the way; a JSONException while reading them is printed,
	 * and true is still returned.
	 */
	private boolean isBindWeibo() {
		JSONObject json = SmallDb.getInstance().SelectDb("weibo",
				Content.mUid, null);
		if (null != json) {
			if (json.has("weibo_token")) {
				if (json.has("weibo_secret")) {
					try {
						utokenWeibo = json.getString("weibo_token");
						secretWeibo = json.getString("weibo_secret");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		}
		return false;
	}
}
