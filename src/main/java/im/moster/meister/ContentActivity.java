/*
 * Shows a single post from the extras that a list row or CommentNotifyToContentActivity sends.
 * onCreate fills the texts, starts the face and full-picture loads and wires the buttons; onResume
 * runs LookupTask, which fetches the post with GetPost and redraws the comment rows. The vote,
 * favourite and Weibo tasks share one ProgressDialog field through ShowProgress, and each
 * dismisses it in onPostExecute. DrawCard renders the card that both the Weibo share and the store
 * button use, and it includes the picture only once bigImage has arrived.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.util.AsyncImageFacePhotoLoader;
import im.moster.util.AsyncImageLoaderForContentActivity;
import im.moster.util.ImageHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import weibo4android.Weibo;

/**
 * One post, from the extras a list row sends: its fields, the full picture and its comments
 * (GetPost, read again whenever the page comes back). Vote, comment (on ImageShownActivity),
 * favourite (src 1, from the favourites, removes it), Weibo, map and card act on it.
 */
public class ContentActivity extends FragmentActivity {

	/**
	 * 1 when opened from the favourites: the favourite button then reads as remove, and DoFavorite
	 * is sent action "1".
	 */
	private int src = 0;
	private int pouid;
	private int PoId;
	private String PostTitle;
	private String PostBody;
	private String PostLocation;
	private String ImageUri;
	private int VoteNumeric;
	/**
	 * These stay 0.0 unless GPSLocation splits into exactly two parts; both zero hides the place
	 * and map buttons.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	/**
	 * The full picture once loaded; the cards are drawn without one until then.
	 */
	private Bitmap bigImage = null;
	/**
	 * Holds only the comment array that LookupTask stores and ShowComments reads.
	 */
	private Posts posts = new Posts();
	private ProgressDialog pd = null;
	private AsyncImageLoaderForContentActivity imageLoader = new AsyncImageLoaderForContentActivity();
	private AsyncImageFacePhotoLoader imageFacePhotoLoader = new AsyncImageFacePhotoLoader();

	private TextView btnVoteNum;
	private Button btnVoteOne;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contentactivity);

		Bundle extras = getIntent().getExtras();
		// The extras must be present, and VoteNumeric and PostCommentCount must be integer
		// strings, or onCreate throws.
		src = extras.getInt("src");
		pouid = extras.getInt("pouid");
		PoId = extras.getInt("PoId");
		PostTitle = extras.getString("PostTitle");
		PostBody = extras.getString("PostBody");
		PostLocation = extras.getString("PostLocation");
		ImageUri = extras.getString("ImageUri");
		VoteNumeric = Integer.valueOf(extras.getString("VoteNumeric"));
		// Example: "31.2,121.5" gives latitude 31.2 and longitude 121.5; "," or "" gives fewer
		// than two parts and keeps 0.0.
		String[] Loc = extras.getString("GPSLocation").split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}

		((TextView) findViewById(R.id.txtPoster)).setText(extras.getString("Poster"));
		((TextView) findViewById(R.id.txtPostTime)).setText(extras.getString("PostDate"));
		((TextView) findViewById(R.id.txtTitle)).setText(PostTitle);
		((TextView) findViewById(R.id.txtDesc)).setText(PostBody);
		// The count from the extras shows until LookupTask counts the comments it reads.
		ShowCommentCount(Integer.valueOf(extras.getString("PostCommentCount")));

		final ImageView imagePhoto = (ImageView) findViewById(R.id.showphoto);
		// The face is keyed by the poster's uid plus ".jpg"; a null bitmap leaves the layout's
		// picture.
		imageFacePhotoLoader.loadDrawable(String.valueOf(pouid) + ".jpg", new AsyncImageFacePhotoLoader.ImageCallback() {
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					imagePhoto.setImageBitmap(imageDrawable);
				}
			}
		});

		// The full picture is the thumbnail's address with "image" for "thumb"; a post without one
		// gets null here and hides the view.
		final ImageView imgDesc = (ImageView) findViewById(R.id.imgDesc);
		final ProgressBar ProgressBarView = (ProgressBar) findViewById(R.id.ProgressBarView);
		// ImageUri must not be null. replace changes every "thumb" in it, so "a/thumb/b.jpg"
		// becomes "a/image/b.jpg".
		imageLoader.loadDrawable(ImageUri.replace("thumb", "image"), new AsyncImageLoaderForContentActivity.ImageCallback() {
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				ProgressBarView.setVisibility(View.GONE);
				// Kept even when null, so that DrawCard then picks the no-picture background.
				bigImage = imageDrawable;
				if (imageDrawable == null) {
					imgDesc.setVisibility(View.GONE);
				} else {
					imgDesc.setImageBitmap(imageDrawable);
				}
			}
		});

		btnVoteNum = (TextView) findViewById(R.id.btnVoteNum);
		btnVoteNum.setText(String.valueOf(VoteNumeric) + "最");
		btnVoteOne = (Button) findViewById(R.id.btnVoteOne);
		// Voted 1: the user has voted for it already.
		btnVoteOne.setEnabled(extras.getInt("Voted") != 1);
		// Voting does not check Content.isGuest, unlike the favourite button.
		btnVoteOne.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new doVote().execute();
			}
		});

		findViewById(R.id.btnPen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ImageShownActivity gets the poid as text and the full picture's address;
				// onResume reloads the comments on return.
				Intent intent = new Intent(ContentActivity.this, ImageShownActivity.class);
				intent.putExtra("Poid", String.valueOf(PoId));
				intent.putExtra("ImageUrl", ImageUri.replace("thumb", "image"));
				intent.putExtra("ImageTitle", PostTitle);
				startActivity(intent);
			}
		});

		Button btnFav = (Button) findViewById(R.id.btnFav);
		// When opened from the favourites, the button offers removal instead.
		if (src == 1) {
			btnFav.setText(getText(R.string.string_cancel_bookmarks));
		}
		btnFav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Content.isGuest) {
					showRegDialog();
				} else {
					new doFavorite().execute();
				}
			}
		});

		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareToWeibo();
			}
		});

		findViewById(R.id.btnStoreCard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new LookupStoreCard().execute();
			}
		});

		// The place and the map only for a post with a position.
		Button btnPosition = (Button) findViewById(R.id.btnPosition);
		Button btnMap = (Button) findViewById(R.id.btnMap);
		// Only when both are exactly zero, which is also their value when GPSLocation was not
		// usable.
		if (latitude == 0 && longitude == 0) {
			btnPosition.setVisibility(View.GONE);
			btnMap.setVisibility(View.GONE);
		}
		// The place text is set even when the button is hidden.
		btnPosition.setText(PostLocation);
		View.OnClickListener toMap = new View.OnClickListener() {
			public void onClick(View v) {
				String img = ImageUri;
				// An empty ImageUri is passed on empty; any other is taken as a file name under
				// /moster/cache on external storage.
				if (img.length() > 0) {
					img = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moster/cache/" + img;
				}
				Intent intent = new Intent(ContentActivity.this, AutoNaviMapview.class);
				intent.putExtra("Latitude", String.valueOf(latitude));
				intent.putExtra("Longitude", String.valueOf(longitude));
				intent.putExtra("LocationString", PostTitle);
				// Poi carries the trimmed place text, and LocationString carries the title.
				intent.putExtra("Poi", PostLocation.trim());
				intent.putExtra("Image", img);
				startActivity(intent);
			}
		};
		btnPosition.setOnClickListener(toMap);
		btnMap.setOnClickListener(toMap);
	}

	/**
	 * onResume also follows onCreate, so this is what loads the comments the first time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Again after the comment screen, so that a new comment shows.
		new LookupTask().execute();
	}

	private void ShowCommentCount(int count) {
		TextView commentnum = (TextView) findViewById(R.id.commentnum);
		// Zero shows string_nocomment; any other count fills string_comment_count, for example 3
		// as its number.
		if (count == 0) {
			commentnum.setText(getText(R.string.string_nocomment));
		} else {
			commentnum.setText(String.format(getString(R.string.string_comment_count), count));
		}
	}

	/**
	 * An lvcomment row for each comment, oldest first; the poster's own are marked 楼主.
	 */
	private void ShowComments() {
		LinearLayout linearLayoutComment = (LinearLayout) findViewById(R.id.linearLayoutComment);
		// Cleared first, so each reload replaces the rows instead of adding to them.
		linearLayoutComment.removeAllViews();
		JSONArray jsonArray = posts.getJsonComm();
		// Rows follow the array's order.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonobj = jsonArray.optJSONObject(i);
			View row = getLayoutInflater().inflate(R.layout.lvcomment, linearLayoutComment, false);
			// optString gives an empty string for a missing key, so a partial comment still makes
			// a row.
			String name = jsonobj.optString("couser");
			// Compared as text: couid "42" matches pouid 42, and couid "042" would not.
			if (jsonobj.optString("couid").equals(String.valueOf(pouid))) {
				name = name + " (" + getString(R.string.string_lz) + ")";
			}
			((TextView) row.findViewById(R.id.txtPoster)).setText(name);
			((TextView) row.findViewById(R.id.txtPostTime)).setText(jsonobj.optString("codate"));
			((TextView) row.findViewById(R.id.commentdesc)).setText(jsonobj.optString("codesc"));
			linearLayoutComment.addView(row);
		}
		// The number of rows drawn replaces the count that came with the extras.
		ShowCommentCount(jsonArray.length());
	}

	private static int SystemError(JSONObject result) {
		// 0 for no reply, or for a reply without a numeric SystemError.
		return result == null ? 0 : result.optInt("SystemError");
	}

	/**
	 * Reads the post again for its comments.
	 */
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		protected JSONObject doInBackground(Void... unused) {
			return MosterAPIHelper.getInstance().GetPost(ContentActivity.this, Content.mUid, Content.mToken, String.valueOf(PoId));
		}

		protected void onPostExecute(JSONObject result) {
			if (result == null || result.has("SystemError")) {
				MosterAPIException.ShowApiExpception(ContentActivity.this, SystemError(result));
				return;
			}
			try {
				// Only the first Results entry's pocomment is read; a missing key skips the
				// redraw.
				posts.setJsonComm(result.getJSONArray("Results").getJSONObject(0).getJSONArray("pocomment"));
				ShowComments();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void ShowProgress(int message) {
		// Not cancelable, so the screen is blocked until the task dismisses it.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(message));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * Success adds one to the count and disables +1; 500 and 306 mean voted already.
	 */
	private class doVote extends AsyncTask<Void, Void, JSONObject> {
		protected void onPreExecute() {
			ShowProgress(R.string.string_waitgo);
		}

		protected JSONObject doInBackground(Void... unused) {
			return MosterAPIHelper.getInstance().doVote(ContentActivity.this, Content.mUid, Content.mToken, String.valueOf(PoId));
		}

		protected void onPostExecute(JSONObject result) {
			pd.dismiss();
			// Any reply without SystemError counts as a vote; the count is raised here, not read
			// back from the server.
			if (result != null && !result.has("SystemError")) {
				VoteNumeric++;
				btnVoteNum.setText(String.valueOf(VoteNumeric) + "最");
				btnVoteOne.setEnabled(false);
				Toast.makeText(ContentActivity.this, getText(R.string.string_votesuccess), Toast.LENGTH_SHORT).show();
			} else if (SystemError(result) == 500 || SystemError(result) == 306) {
				Toast.makeText(ContentActivity.this, getText(R.string.string_hadvoted), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ContentActivity.this, getText(R.string.string_docomment_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Adds the post to the favourites ("2"), or from the favourites (src 1) removes it ("1").
	 */
	private class doFavorite extends AsyncTask<Void, Void, JSONObject> {
		protected void onPreExecute() {
			ShowProgress(R.string.string_waitgo);
		}

		protected JSONObject doInBackground(Void... unused) {
			// "1" from the favourites removes the post, and "2" from anywhere else adds it.
			return MosterAPIHelper.getInstance().DoFavorite(ContentActivity.this, Content.mUid, Content.mToken, String.valueOf(PoId),
					src == 1 ? "1" : "2");
		}

		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed before the result is checked, so errors also close it.
			pd.dismiss();
			int message;
			if (result == null || result.has("SystemError")) {
				MosterAPIException.ShowApiExpception(ContentActivity.this, SystemError(result));
				return;
			} else if (result.optString("Result").equals("Success")) {
				message = src == 1 ? R.string.string_delfav : R.string.string_addfav;
			} else {
				message = src == 1 ? R.string.string_hadremovefavorite : R.string.string_hadfavorite;
			}
			Toast.makeText(ContentActivity.this, getText(message), Toast.LENGTH_SHORT).show();
		}
	}

	private void showRegDialog() {
		new AlertDialog.Builder(this).setTitle(getText(R.string.string_warning)).setMessage(getText(R.string.string_notlongin))
				.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ContentActivity.this, Registration.class));
						// This post's page closes once registration opens.
						finish();
					}
				}).setNegativeButton(getText(R.string.string_cancel), null).show();
	}

	/**
	 * A bound user (the weibo token and secret YanZhengWeiBo stores) confirms and sends the card;
	 * any other is offered YanZhengWeiBo.
	 */
	private void ShareToWeibo() {
		// The Weibo row is looked up by the current uid; no row, or a row lacking either key,
		// leads to the bind dialog.
		final JSONObject json = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
		if (json != null && json.has("weibo_token") && json.has("weibo_secret")) {
			new AlertDialog.Builder(this).setTitle(getText(R.string.string_prompt)).setMessage(getText(R.string.string_share_to_weibo))
					.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new ShareWeiBoTask().execute(json.optString("weibo_token"), json.optString("weibo_secret"));
						}
					}).setNegativeButton(getText(R.string.string_cancel), null).show();
		} else {
			new AlertDialog.Builder(this).setTitle(getText(R.string.string_warning)).setMessage(getText(R.string.string_must_bind_weibo))
					.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(ContentActivity.this, YanZhengWeiBo.class));
						}
					}).setNegativeButton(getText(R.string.string_cancel), null).show();
		}
	}

	/**
	 * The Weibo text: 【title】 and the text, cut to 92 characters, then a map link for a post with a
	 * position or the site link.
	 */
	private String WeiboText() {
		// Example: title "A" and a 100-character text give 103 characters, cut to 92 plus "...",
		// 95 in all; only the body is trimmed.
		String text = "【" + PostTitle + "】" + PostBody.trim();
		if (text.length() > 92) {
			text = text.substring(0, 92) + "...";
		}
		// Only a positive latitude and a positive longitude get the map link; any other post gets
		// the site link.
		if (latitude > 0 && longitude > 0) {
			return text + "（" + PostLocation.trim() + ": http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + latitude + "," + longitude + " ）";
		}
		return text + "http://share-site.example/ ";
	}

	/**
	 * Draws the card the lists share: the picture (when there is one) over the title, the text and
	 * the place, on moster_weibo_bg or, without a picture, moster_weibo_nopic_bg.
	 */
	private boolean DrawCard(File file) {
		try {
			Bitmap canvasBg = BitmapFactory.decodeResource(getResources(),
					bigImage == null ? R.drawable.moster_weibo_nopic_bg : R.drawable.moster_weibo_bg);
			// The result bitmap takes the background's size, so the card is always that size.
			Bitmap canvasResult = Bitmap.createBitmap(canvasBg.getWidth(), canvasBg.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasResult);
			canvas.drawBitmap(canvasBg, 0, 0, null);
			// A 35 px margin from the top left; every later draw is relative to this origin.
			canvas.translate(35, 35);
			if (bigImage != null) {
				// ConvertBitmap is given 370 by 370; the origin then moves below the result, plus
				// a 10 px gap.
				Bitmap inmap = ImageHolder.ConvertBitmap(bigImage, 370, 370);
				canvas.drawBitmap(inmap, 0, 0, null);
				canvas.translate(0, inmap.getHeight() + 10);
			}
			String[] texts = { PostTitle, PostBody, PostLocation };
			// The title is 16 px in black, and the text and the place are 12 px in their colours,
			// each wrapped at 380 px.
			int[] sizes = { 16, 12, 12 };
			int[] colors = { Color.BLACK, getResources().getColor(R.color.txtdesc), getResources().getColor(R.color.txtposition) };
			for (int i = 0; i < texts.length; i++) {
				TextPaint paint = new TextPaint();
				paint.setTextSize(sizes[i]);
				paint.setColor(colors[i]);
				paint.setAntiAlias(true);
				StaticLayout layout = new StaticLayout(texts[i], paint, 380, Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
				layout.draw(canvas);
				// Each block moves the origin down by its own height plus 6 px.
				canvas.translate(0, layout.getHeight() + 6);
			}
			FileOutputStream fOut = new FileOutputStream(file);
			// Written as JPEG at quality 100, over any file already there.
			canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			return true;
		} catch (Exception e) {
			// Any failure, such as a folder that isn't there, gives false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uploads the card with WeiboText, signed with the token and secret given.
	 */
	private class ShareWeiBoTask extends AsyncTask<String, Void, weibo4android.Status> {
		protected void onPreExecute() {
			ShowProgress(R.string.sring_shareing_weibo);
		}

		protected weibo4android.Status doInBackground(String... params) {
			try {
				// One fixed file, overwritten on each share. Its folder is not created here, and
				// without it DrawCard returns false.
				File fpic = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/moster/tmp/test.jpg");
				if (DrawCard(fpic)) {
					Weibo WeiBoClient = new Weibo();
					// params are the stored token and secret, in that order.
					WeiBoClient.setToken(params[0], params[1]);
					return WeiBoClient.uploadStatus(WeiboText(), fpic);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null tells onPostExecute to show the failure message.
			return null;
		}

		protected void onPostExecute(weibo4android.Status WeiBoStatus) {
			pd.dismiss();
			Toast.makeText(ContentActivity.this, getText(WeiBoStatus == null ? R.string.string_send_weibo_fail
					: R.string.string_send_weibo_succeed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the card as /mostercard/<time>.jpg on the SD card and tells where.
	 */
	private class LookupStoreCard extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... unused) {
			File pathdir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mostercard/");
			// The result of mkdirs is not checked; a failure shows up as DrawCard returning false.
			pathdir.mkdirs();
			return DrawCard(new File(pathdir, new SimpleDateFormat("yyyyMdHms").format(new Date()) + ".jpg"));
		}

		protected void onPostExecute(Boolean stored) {
			if (stored) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				// The SD card path fills string_storesuccess, and /mostercard/ is added after it.
				Toast.makeText(ContentActivity.this, String.format(getString(R.string.string_storesuccess), path) + "/mostercard/",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ContentActivity.this, getText(R.string.string_storefailure), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
