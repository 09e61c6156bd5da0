/*
 * Builds and caches the list rows that show posts, each with a title, the poster, a vote count, a
 * post image, the poster's face photo, a relative post time and, when the device location is
 * known, a distance to the post. getView inflates a row only when no cached view for that post is
 * still reachable, fills it from the Posts item and stores it in viewMap. SetNewView later changes
 * the vote text of a cached row in place. Click handlers on the row open an image viewer, a
 * profile or a login prompt, or a map, all through the shared Context ct. LookupTaskSendMsg sends
 * a message off the UI thread and reports the outcome as a toast.
 */
package im.moster.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ImageShownActivity;
import im.moster.meister.Login;
import im.moster.meister.PersonalActivity;
import im.moster.meister.PersonalInformationActivity;
import im.moster.meister.R;
import im.moster.meister.Registration;
import im.moster.util.AsyncImageFacePhotoLoader;
import im.moster.util.AsyncImageLoader;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row views are cached per post under soft references, so a row is rebuilt only after the
 * garbage collector has cleared its reference.
 */
public class GeneralListViewAdapter extends ArrayAdapter<Posts> {
	/**
	 * Assigned only when getView inflates a row, so the click handlers and LookupTaskSendMsg rely
	 * on at least one row having been built before they run.
	 */
	private Context ct;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private AsyncImageFacePhotoLoader imageFacePhotoLoader=new AsyncImageFacePhotoLoader();
	/**
	 * Keyed by the Posts item itself, so lookups follow the Posts class's own equality. Entries
	 * are never removed here, and a cleared reference just makes getView rebuild the row.
	 */
	private HashMap<Posts, SoftReference<View>> viewMap = new HashMap<Posts, SoftReference<View>>();

	public GeneralListViewAdapter(Activity context, List<Posts> newslist) {
		super(context, 0, newslist);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored. A still-held row for the post at this position is returned
		// unchanged, so later changes to its Posts show only after the row is rebuilt or through
		// SetNewView.
		SoftReference<View> cacheview = viewMap.get(getItem(position));
		View rowView = null;
		if (cacheview != null && cacheview.get() != null)
			rowView = cacheview.get();

		if (rowView == null) {
			ct = getContext();
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvitem, null);

			final Posts posts = getItem(position);

			TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
			txtTitle.setText(posts.getPoTitle());

			TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
			txtName.setText(posts.getPoster());

			Button btnNum = (Button) rowView.findViewById(R.id.btnNum);
			
			TextView txtVoteNum = (TextView) rowView.findViewById(R.id.votebtnleft);
			
			// The count comes from the Posts item at inflation time; after that only SetNewView
			// changes this text, because a cached row is reused as it is.
			txtVoteNum.setText(new StringBuilder(String.valueOf(posts.getNumLike())).append("票").toString());
			// A flag value of 1 disables the +1 button and shows "0"; any other value leaves the
			// button clickable.
			if (posts.getBtnLikeClick() == 1) {
				btnNum.setEnabled(false);
				btnNum.setText("0");
			} else {
				btnNum.setEnabled(true);
				btnNum.setText("+1");
			}
			final ImageView imageView = (ImageView) rowView.findViewById(R.id.imgDesc);
			// When no bitmap is returned, the callback hides the image view, so a row without a
			// picture collapses that area instead of keeping an empty slot.
			imageLoader.loadDrawable(posts.getUriPic(), new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					if (imageDrawable == null) {
						imageView.setVisibility(View.GONE);
					} else
						imageView.setImageBitmap(imageDrawable);
				}
			});

			imageView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The full-size address is derived from the thumbnail address by replacing
					// every "thumb" with "image". The title passed on joins the three tags with
					// fixed connecting characters.
					String picWeiBo = posts.getUriPic().replace("thumb", "image");

					if (picWeiBo != null) {
						Intent intent = new Intent(ct, ImageShownActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("Poid", String.valueOf(posts.getPoid()));
						bundle.putString("ImageUrl", picWeiBo);
						bundle.putString("ImageTitle", new StringBuilder(String.valueOf(posts.getTag1())).append("最")
								.append(posts.getTag2()).append("的").append(posts.getTag3()).toString());
						intent.putExtras(bundle);
						ct.startActivity(intent);

					}
				}
			});

			final ImageView imagePhoto = (ImageView) rowView.findViewById(R.id.showphoto);
			
			// The face photo is requested by the user id plus ".jpg", so user 42 gives "42.jpg". A
			// missing bitmap falls back to the default contact picture.
			imageFacePhotoLoader.loadDrawable(new StringBuilder(String.valueOf(posts.getUserid())).append(".jpg").toString(),
					new AsyncImageFacePhotoLoader.ImageCallback() {
						public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
							if (imageDrawable == null) {
								imagePhoto.setImageResource(R.drawable.moster_contactman_picture);
							} else
								imagePhoto.setImageBitmap(imageDrawable);
						}
					});

			imagePhoto.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// Guests get a dialog offering registration or login instead of a profile; its
					// cancel button only closes the dialog.
					if (Content.isGuest) {
						new AlertDialog.Builder(ct)
								.setTitle(ct.getResources().getString(R.string.string_prompt))
								.setMessage(ct.getResources().getString(R.string.string_notlongin))
								.setPositiveButton(ct.getString(R.string.string_register_button),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(ct, Registration.class);
												ct.startActivity(intent);

											}
										})
								.setNeutralButton(ct.getString(R.string.string_login),
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(ct, Login.class);
												ct.startActivity(intent);

											}
										})
								.setNegativeButton(ct.getString(R.string.string_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

											}
										}).show();
					} else {
						// A post whose poster equals the fixed guest-name literal opens no
						// profile. Otherwise the poster's id goes into the shared
						// Content.mOtherUid before the activity starts, and the user's own id
						// leads to PersonalActivity rather than PersonalInformationActivity.
						if (!String.valueOf(posts.getPoster()).equals("访客")) {
							Content.mOtherUid = String.valueOf(posts.getUserid());
							if (Content.mOtherUid.equals(Content.mUid)) {
								Intent intent = new Intent();
								intent.setClass(ct, PersonalActivity.class);
								ct.startActivity(intent);
							} else {
								Intent intent = new Intent();
								intent.setClass(ct, PersonalInformationActivity.class);
								ct.startActivity(intent);
							}
						}

					}

				}

			});

			TextView txtPostTime = (TextView) rowView.findViewById(R.id.txtPostTime);
			txtPostTime.setText(postTime(posts.getPodate()));

			TextView txtDesc = (TextView) rowView.findViewById(R.id.txtDesc);
			txtDesc.setText(posts.getPoDesc());

			Button txtLong = (Button) rowView.findViewById(R.id.txtLong);

			txtLong.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The map receives the coordinates as strings, the post title as the location
					// label, and the trimmed place text, or an empty string when that text is
					// blank.
					if (posts.getLatitude() != 0 || posts.getLongitude() != 0 || (posts.getLatitude() == 0 && posts.getLongitude() == 0)
							&& posts.getPlocat().trim().length() > 0) {
						String str = "";
						if (posts.getPlocat().trim().length() > 0)
							str = posts.getPlocat().trim();

						Intent intent = new Intent();
						intent.setClass(ct, AutoNaviMapview.class);

						intent.putExtra("Latitude", String.valueOf(posts.getLatitude()).toString());
						intent.putExtra("Longitude", String.valueOf(posts.getLongitude()).toString());
						intent.putExtra("LocationString", posts.getPoTitle().toString());
						intent.putExtra("Poi", str);
						ct.startActivity(intent);

					}
				}
			});

			// Without a device location, the button shows a fixed no-GPS text and no distance is
			// computed.
			if (Content.mlocation == null) {
				txtLong.setText(ct.getResources().getString(R.string.string_moblie_nothavegps));
			} else {
				if (posts.getLatitude() != 0 || posts.getLongitude() != 0 || (posts.getLatitude() == 0 && posts.getLongitude() == 0)
						&& posts.getPlocat().trim().length() > 0) {

					float lat_b = Float.valueOf(posts.getLatitude().toString());
					float lng_b = Float.valueOf(posts.getLongitude().toString());

					// Both points are narrowed to float before gps2m, and the result is truncated
					// to whole meters.
					int ilng = (int) gps2m((float) Content.mlocation.getLatitude(), (float) Content.mlocation.getLongitude(), lat_b, lng_b);
					String tLong = "";
					String Einheit = ct.getResources().getString(R.string.string_units_meter);
					// Up to 1000 m the value is shown in meters. Above that it is divided by 1000
					// with integer division, so 2500 shows as 2 kilometers, and anything over
					// 5,000,000 gets a fixed very-long text instead.
					if (ilng > 1000) {

						if (ilng > 5000000) {
							tLong = ct.getResources().getString(R.string.string_very_long);
						} else {
							ilng = ilng / 1000;
							Einheit = ct.getResources().getString(R.string.string_units_kilometer);

							tLong = new StringBuilder(String.valueOf(String.valueOf(ilng).toString().trim())).append(Einheit).toString();
						}

					} else {
						tLong = new StringBuilder(String.valueOf(String.valueOf(ilng).toString().trim())).append(Einheit).toString();
					}

					// A non-empty place text is appended after "@", so 2 km at a place reads as
					// the distance, then "@", then the place text.
					if (posts.getPlocat() != null && !posts.getPlocat().equals("") && posts.getPlocat().length() != 0) {
						txtLong.setText(new StringBuilder(String.valueOf(tLong)).append("@").append(posts.getPlocat()).toString());
					} else
						txtLong.setText(tLong);
				}

			}

			// A row is cached only when it is inflated, so a reused row is never stored again.
			viewMap.put(posts, new SoftReference<View>(rowView));
		}
		return rowView;
	}

	/**
	 * Formats a post time given as "yyyy-MM-dd HH:mm:ss" relative to now. On the same calendar
	 * day, a post up to 300 seconds old gives a fixed just-updated text, one under an hour old
	 * gives whole minutes (1500 s gives 25), and an older one gives zero-padded hour:minute such
	 * as 09:05. A post from any other day gives year, month and day. If parsing fails, the stack
	 * trace is printed and null is returned.
	 */
	private String postTime(String timeStr) {
		String resultTimeText = null;

		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dateSource = dateFormate.parse(timeStr);

			Date dateCur = new Date(System.currentTimeMillis());

			// The string is parsed a second time here; both parses yield the same instant as
			// dateSource.
			long second = dateFormate.parse(timeStr).getTime() / 1000;

			long secondCur = dateCur.getTime() / 1000;

			long intVl = secondCur - second;

			int yearSrc = dateSource.getYear() + 1900;
			int monthSrc = dateSource.getMonth() + 1;
			int daySrc = dateSource.getDate();
			int hourSrc = dateSource.getHours();
			int miniteSrc = dateSource.getMinutes();
			String hourStr = "";

			if (hourSrc < 10) {
				hourStr = "0" + String.valueOf(hourSrc);
			} else {
				hourStr = String.valueOf(hourSrc);
			}
			String miniteStr = "";
			if (miniteSrc < 10) {
				miniteStr = "0" + String.valueOf(miniteSrc);
			} else {
				miniteStr = String.valueOf(miniteSrc);
			}
			// Because this compares calendar fields rather than the interval, a post from 23:59
			// viewed at 00:01 shows as a date, not as just updated.
			if (dateCur.getYear() + 1900 == yearSrc && dateCur.getMonth() + 1 == monthSrc && dateCur.getDate() == daySrc) {
				if (intVl <= 300) {
					resultTimeText = "刚刚更新";
				} else if (intVl < 60 * 60) {

					resultTimeText = new StringBuilder(String.valueOf((int) (intVl / 60))).append("分钟之前").toString();
				} else {

					resultTimeText = new StringBuilder(String.valueOf(hourStr)).append(":").append(miniteStr).toString();
				}

			} else {
				resultTimeText = new StringBuilder(String.valueOf(yearSrc)).append("年").append(monthSrc).append("月").append(daySrc).append("日").toString();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultTimeText;
	}

	/**
	 * Approximates the distance between two points by scaling the latitude and longitude
	 * differences with two fixed factors and taking the Euclidean length, with no spherical
	 * correction. For example, a latitude gap of 0.01 with equal longitudes gives about 1117.
	 */
	private double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) {
		double jl_jd = 102834.74258026089;

		double jl_wd = 111712.69150641056;
		double b = Math.abs((lat_a - lat_b) * jl_wd);
		double a = Math.abs((lng_a - lng_b) * jl_jd);
		return Math.sqrt((a * a + b * b));
	}

	/**
	 * Sends msgContent to toUserId using the uid and token stored in Content. The request runs on
	 * a worker thread, and the result is shown on the UI thread through ct.
	 */
	public class LookupTaskSendMsg extends AsyncTask<Void, Void, JSONObject> {
		String toUserId = null;
		String msgContent = null;

		public LookupTaskSendMsg(String touserid, String msgContent) {
			this.toUserId = touserid;
			this.msgContent = msgContent;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Success is reported only when the reply has a Result field whose text equals
			// "Success". A missing field or any other value shows the failure toast, and a
			// JSONException only prints its trace.
			if (result.has("Result")) {
				try {
					if (result.get("Result").toString().equals("Success")) {
						Toast.makeText(ct, ct.getText(R.string.string_sendinformation_succees), Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(ct, ct.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ct, ct.getText(R.string.string_sendinformation_failure), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return MosterAPIHelper.getInstance().SendMessage(ct, Content.mUid, Content.mToken, toUserId, msgContent);
		}

	}
	/**
	 * Updates only the vote text of a row that is still cached and reachable; if the row has been
	 * collected, nothing happens. A rebuilt row shows the count from its Posts item instead.
	 */
	public void SetNewView(int position, int num) {
		
		
		SoftReference<View> cacheview = viewMap.get(getItem(position));
		View rowView=null;
		if(cacheview!=null && cacheview.get()!=null)
			 rowView = cacheview.get();
		if(rowView!=null)
		{
				TextView txtVoteNum = (TextView) rowView.findViewById(R.id.votebtnleft);
				txtVoteNum.setText(new StringBuilder(String.valueOf(num)).append("票").toString());
		}
		
		
		
	}

}
