/*
 * Runs the last step of a posting wizard: it reads the image path, three tags, description and
 * location that WizSelectImage.mThis holds, previews them, and on Post sends them to the server
 * through MosterAPIHelper in LookupTask. When the share switch is on, a second thread,
 * UpdateStatusThread, draws a share card bitmap in parallel and uploads it with a status text to
 * Weibo, reporting back through the Handler. The location fields are seeded in onCreateView and
 * rewritten by LookupTask, and the Weibo thread reads them. onCreateView must run while
 * WizSelectImage.mThis is set, and the static mThis lets WizardActivity reach this fragment.
 */
package im.moster.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.meister.R;
import im.moster.meister.WizSelectImage;
import im.moster.meister.WizardActivity;
import im.moster.meister.YanZhengWeiBo;
import im.moster.util.ImageHolder;
import im.moster.util.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

import weibo4android.Weibo;

public class WizConfirm extends Fragment {
	/**
	 * Set in onCreateView and cleared after a successful post; the Handler shows Weibo toasts only
	 * while it is non-null.
	 */
	public static WizConfirm mThis;

	// 属性定义
	private TextView title; // 分享标题
	private TextView txtDesc; // 分享文字说明
	private TextView txtLong; // 位置信息
	public Button btnYes; // 微博开关按钮（开启）
	public Button btnNo; // 微博开关按钮（关闭）
	private String utokenWeibo; // 微博token
	private String secretWeibo = ""; // 微博secret
	/**
	 * Set to true only by btnYes when a Weibo binding is stored; while true, each Post click also
	 * starts UpdateStatusThread.
	 */
	private boolean bindWeiboFlag = false; // 微博绑定标志位
	private LookupTask mLookupTask;
	/**
	 * True from onPreExecute until onPostExecute, so the dialog's dismiss listener cancels work
	 * only while a post is in progress.
	 */
	private boolean isRunning = false;
	private ProgressDialog pd;
	private String contentWeiBo; // 微博文章内容
	private Canvas canvas;
	private Bitmap canvasBg, canvasResult;
	/**
	 * Wrap width in pixels for every StaticLayout drawn on the share card.
	 */
	private int wordLineWidth = 380;
	private String StrDesc; // 文章描述
	private String titleString; // 文章标题

	/**
	 * Defaults to "0"; the Weibo thread treats a "0" latitude or longitude as having no
	 * coordinates and leaves out the map query.
	 */
	private String Strlatitude = "0";
	private String Strlongitude = "0";
	private String Strlocation = "";
	private String imgPath; // 分享图片地址
	private String txtLongLoc;// 位置信息
	private String tag1; // 标签1
	private String tag2; // 标签2
	private String tag3; // 标签3

	/**
	 * Holds the Weibo thread so dismissing the progress dialog can stop it.
	 */
	private Thread thread;

	/**
	 * 页面加载
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Assigned first, so WizardActivity can reach btnYes through mThis once the binding screen
		// returns.
		mThis = this;
		View v = inflater.inflate(R.layout.wizconfirm, container, false);
		title = (TextView) v.findViewById(R.id.title);
		txtDesc = (TextView) v.findViewById(R.id.txtDesc);
		ImageView imgDesc = (ImageView) v.findViewById(R.id.imgDesc);

		txtLong = (TextView) v.findViewById(R.id.txtLong);

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.linearLayout15);

		// 读取上一步的数据
		imgPath = WizSelectImage.mThis.StrImagePath;
		txtLongLoc = WizSelectImage.mThis.location;
		// The tags must be non-null here. With tags "a", "b", "c" the title becomes a最b的c; an
		// empty tag1 gives a title that starts with 最.
		tag1 = WizSelectImage.mThis.StrTag1;
		tag2 = WizSelectImage.mThis.StrTag2;
		tag3 = WizSelectImage.mThis.StrTag3;
		StrDesc = WizSelectImage.mThis.StrDescription;
		if (tag1.length() > 0) {
			titleString = tag1;
		} else
			titleString = "";
		titleString += "最";
		titleString += tag2;
		titleString += "的";
		titleString += tag3;
		title.setText(titleString);
		txtDesc.setText(StrDesc);

		// Each location field is copied only when non-blank, so blank values keep the "0" and
		// empty defaults.
		if (!StringTools.isNull(WizSelectImage.mThis.location, true)) {
			Strlocation = WizSelectImage.mThis.location;
		}
		if (!StringTools.isNull(WizSelectImage.mThis.latitude, true)) {
			Strlatitude = WizSelectImage.mThis.latitude;
		}
		if (!StringTools.isNull(WizSelectImage.mThis.longitude, true)) {
			Strlongitude = WizSelectImage.mThis.longitude;
		}

		pd = new ProgressDialog(getActivity());
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancels without interrupting the task, so a request already in flight still
				// completes in the background.
				if (isRunning) {
					if (mLookupTask != null)
						mLookupTask.cancel(false);
					if (thread != null) {
						thread.stop();
					}
				}
				// Cleared in every case, so a later dismiss does nothing until onPreExecute sets
				// the flag again.
				isRunning = false;
			}
		});

		// 显示位置
		if (txtLongLoc != null && txtLongLoc.length() > 0) {
			txtLong.setText(txtLongLoc);
		} else {
			// With no location text the whole location row is hidden rather than shown empty.
			ll.setVisibility(View.GONE);
		}

		// 显示分享图片
		if (imgPath == null || imgPath == "" || imgPath.length() <= 0) {
			// Without an image path the preview is hidden; the Post guard and the Weibo thread
			// also branch on imgPath.
			imgDesc.setVisibility(View.GONE);
		} else // 有图片就显示图片
		{
			try {
				// The decoded bitmap goes to ImageHolder.ConvertBitmap with 480 by 480. Any
				// failure is only printed and the preview stays empty.
				FileInputStream iss = new FileInputStream(imgPath);

				Bitmap bmp = ImageHolder.ConvertBitmap(
						BitmapFactory.decodeStream(iss), 480, 480);
				iss.close();

				imgDesc.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 同步post按钮
		Button btnPost = (Button) v.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 如果没有图片且描述为空，不发送
				if (imgPath == null
						&& txtDesc.getText().toString().trim().length() == 0)
					return;

				// The Weibo upload runs in parallel with the server post below, so the location
				// fields it reads are whatever LookupTask has written by then.
				if (bindWeiboFlag) {
					// UpdateStatusThread rebuilds this text before uploading, so this value is
					// replaced there.
					contentWeiBo = "【" + title.getText().toString().trim() + "】"
							+ txtDesc.getText().toString().trim()
							+ "\nhttp://app.example/";
					thread = new Thread(new UpdateStatusThread());
					thread.start();
				}

				// Any earlier task is cancelled so only the newest post reports its result.
				if (mLookupTask != null)
					mLookupTask.cancel(false);
				mLookupTask = new LookupTask();
				// The argument order tag1, tag2, tag3, description matches the indices read in
				// doInBackground.
				mLookupTask.execute(tag1.trim(), tag2.trim(), tag3.trim(),
						txtDesc.getText().toString().trim());
			}
		});

		// 微博开关按钮（开启）
		btnYes = (Button) v.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no binding is stored, this opens the binding screen and leaves the switch
				// off. WizardActivity presses it again on return once a binding is stored.
				if (isBindWeibo()) {
					btnYes.setBackgroundResource(R.drawable.moster_switch_on);
					btnNo.setBackgroundResource(R.drawable.moster_btn_r_g_button);
					btnYes.setTextColor(Color.WHITE);
					btnNo.setTextColor(Color.BLACK);
					bindWeiboFlag = true;
				} else {
					WizardActivity.mThis.GotoBindWeibo = true;
					Intent intent = new Intent();
					intent.setClass(getActivity(), YanZhengWeiBo.class);
					startActivity(intent);
				}
			}
		});

		// 微博发送开关按钮（关闭）
		btnNo = (Button) v.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the switch off needs no binding check and makes later Post clicks skip
				// the Weibo upload.
				btnYes.setBackgroundResource(R.drawable.moster_btn_l_g_button);
				btnNo.setBackgroundResource(R.drawable.moster_switch_off);
				btnYes.setTextColor(Color.BLACK);
				btnNo.setTextColor(Color.WHITE);
				bindWeiboFlag = false;
			}
		});
		return v;
	}

	/**
	 * 判断是否绑定了微博
	 */
	private boolean isBindWeibo() {
		// Looks up the current user's "weibo" record; the user counts as bound only when both keys
		// are present, whatever their values.
		JSONObject jUser = SmallDb.getInstance()
				.SelectDb("weibo", Content.mUid, null);
		if (jUser == null)
			return false;
		if (jUser.has("weibo_token") && jUser.has("weibo_secret")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 绑定微博
	 */
	private boolean BindWeibo() {
		boolean isbind = false;
		// Applies the same check as isBindWeibo and also loads the trimmed token and secret into
		// fields for the Weibo thread. If reading either one throws, it returns false and the
		// fields keep their earlier values.
		JSONObject jUser = SmallDb.getInstance()
				.SelectDb("weibo", Content.mUid, null);
		if (jUser == null)
			return false;
		if (jUser.has("weibo_token") && jUser.has("weibo_secret")) {
			try {
				utokenWeibo = jUser.getString("weibo_token").trim().toString();
				secretWeibo = jUser.getString("weibo_secret").trim().toString();
				isbind = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return isbind;
	}

	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * 当点击“确认”的时候，后台http请求
	 */
	private class LookupTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... args) {
			String tag1 = args[0];
			String tag2 = args[1];
			String tag3 = args[2];
			String desc = args[3];

			int errcode = 0;
			// 检查.....
			if (errcode == 0) {
				// When the tags have no outer spaces, this equals the title length, since the
				// title adds two characters. For "ab", "cde", "fghijk" it is 2+3+6+2 = 13, so no
				// request is sent.
				int tag = tag1.trim().length() + tag2.trim().length()
						+ tag3.trim().length() + 2;
				if (tag >= 13)
					return null;

				// Device GPS data fills the fields only when one of them is blank. The block
				// below then overwrites them with the previous step's non-blank values, so those
				// values take precedence.
				if (WizSelectImage.mThis.isGPS) {
					if (Content.mlocation != null) {
						if (Strlocation == null || Strlatitude == null
								|| Strlongitude == null || Strlocation.length() <= 0
								|| Strlatitude.length() <= 0
								|| Strlongitude.length() <= 0) {
							Strlocation = Content.locatString;
							Strlatitude = Content.mlocation.getLatitude() + "";
							Strlongitude = Content.mlocation.getLongitude() + "";
						}
					}
				} else {
					// With GPS off all three are cleared. The block further down can still refill
					// them from the previous step's non-blank values.
					Strlocation = "";
					Strlatitude = "";
					Strlongitude = "";
				}

				// A POI record is sent only with GPS on, OnlyLocal off and all three previous-step
				// values non-blank. Its result is ignored and does not affect the post.
				if (WizSelectImage.mThis.isGPS && !WizSelectImage.mThis.OnlyLocal) {
					if (!StringTools.isNull(WizSelectImage.mThis.location, true)
							&& !StringTools.isNull(WizSelectImage.mThis.latitude, true)
							&& !StringTools.isNull(WizSelectImage.mThis.longitude, true)) {
						MosterAPIHelper.getInstance().doPoi(
								getActivity(), Content.mUid,
								Content.mToken,
								WizSelectImage.mThis.latitude, WizSelectImage.mThis.longitude,
								Content.mImei, WizSelectImage.mThis.location);

					}
				}

				if (!StringTools.isNull(WizSelectImage.mThis.location, true)) {
					Strlocation = WizSelectImage.mThis.location;
				}
				if (!StringTools.isNull(WizSelectImage.mThis.latitude, true)) {
					Strlatitude = WizSelectImage.mThis.latitude;
				}
				if (!StringTools.isNull(WizSelectImage.mThis.longitude, true)) {
					Strlongitude = WizSelectImage.mThis.longitude;
				}

				// ----------------------------------
				JSONObject json = MosterAPIHelper.getInstance().doPost(
						getActivity(), Content.mUid, Content.mToken, tag1, tag2,
						tag3, desc, WizSelectImage.mThis.isGPS, Strlatitude, Strlongitude,
						imgPath, Content.mImei, Strlocation, "0");

				if (json != null) {
					if (!json.has("SystemError") && json.has("Result")) {
						return 0;// 发表成功
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer errcode) {
			// Cleared before dismiss, so the dismiss listener does not cancel a task that has
			// already finished.
			isRunning = false;
			pd.dismiss();

			if (errcode == null) {
				Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_LONG)
						.show();
			} else {
				switch (errcode) {
				// For uid 42 the draft key removed is "42_wizard". Both wizard activities then
				// finish, and clearing mThis stops any later Weibo toasts.
				case 0:
					// 发布成功，应该提示用户；并且修改相应的UI；
					Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_LONG)
							.show();
					// 删除数据
					SmallDb.getInstance().DeleteDb(
							"draft",
							String.valueOf(Content.mUid) + "_" + "wizard",
							null);

					WizSelectImage.mThis.finish();
					WizardActivity.mThis.finish();
					mThis = null;
					break;
				case 1:
					Toast.makeText(getActivity(), getString(R.string.string_empty),
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(getActivity(),
							getString(R.string.string_error_nonetwork),
							Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(getActivity(),
							getString(R.string.string_error_nonetwork),
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled by the user, so it closes only through dismiss in
			// onPostExecute.
			isRunning = true;
			pd.setMessage(getString(R.string.string_posting));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
	}

	/**
	 * 发送微博
	 */
	class UpdateStatusThread implements Runnable {
		@Override
		public void run() {

			int what = -1;

			Weibo weibo = new Weibo();
			// 绑定验证
			if (BindWeibo()) {
				weibo.setToken(utokenWeibo, secretWeibo);

				weibo4android.Status status = null;
				try {
					// URLEncoder
					if (contentWeiBo.getBytes().length != contentWeiBo
							.length())
						contentWeiBo = URLEncoder.encode(
								contentWeiBo, "UTF-8");
					// Rebuilds the text from the current views, replacing the value computed
					// above.
					contentWeiBo = "【" + title.getText().toString().trim()
							+ "】" + txtDesc.getText().toString().trim()
							+ "\nhttp://app.example/";

					if (imgPath != null && imgPath.length() != 0) {
						// The image case uses only the title plus the app link or a location part.
						// For location "X" with 31.2 and 121.5, the text is the bracketed title,
						// then " X: ", then a map query with q=31.2,121.5.
						if (Strlatitude.equals("0")
								|| Strlongitude.equals("0"))
							contentWeiBo = "【"
									+ title.getText().toString().trim()
									+ "】" + "http://app.example/" + " ";
						else {
							String str = "";
							if (Strlocation.length() > 0)
								str = " " + Strlocation.trim().toString()
										+ ": ";
							contentWeiBo = "【"
									+ title.getText().toString().trim()
									+ "】" + str
									+ "http://ditu.google.cn/maps" + "?hl="
									+ "zh" + "&mrt=loc" + "&q="
									+ Strlatitude + "," + Strlongitude;
						}

						// 画图片
						canvasBg = BitmapFactory.decodeResource(
								getResources(), R.drawable.moster_weibo_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();

						Paint mPaint = new Paint();
						mPaint.setAntiAlias(true);
						mPaint.setTextSize(16);
						mPaint.setColor(Color.BLUE);

						TextPaint tPaint = new TextPaint();
						tPaint.setTextSize(16);
						tPaint.setColor(Color.BLACK);
						tPaint.setAntiAlias(true);

						TextPaint dPaint = new TextPaint();
						dPaint.setTextSize(12);
						dPaint.setColor(getResources().getColor(
								R.color.txtdesc));
						dPaint.setAntiAlias(true);

						TextPaint lPaint = new TextPaint();
						lPaint.setTextSize(12);
						lPaint.setColor(getResources().getColor(
								R.color.txtposition));
						lPaint.setAntiAlias(true);

						canvasResult = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
						canvas = new Canvas(canvasResult);

						canvas.drawBitmap(canvasBg, 0, 0, null);

						// 图片的处理

						Bitmap image = BitmapFactory.decodeFile(imgPath);
						image = ImageHolder.ConvertBitmap(image, 370, 370);

						canvas.drawBitmap(image, 35, 35, null);

						StaticLayout layout = new StaticLayout(
								title.getText().toString().trim(), tPaint,
								wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
								1.1F, 0.0F, false);
						// Canvas translations add up, so each later draw is placed relative to the
						// block drawn before it.
						canvas.translate(35, image.getHeight() + 45);
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(
								txtDesc.getText(), dPaint, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F,
								false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!Strlocation.equals("")
								&& Strlocation.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.loc_micro_red);
							// The marker sits 6 pixels below the description. The translate then
							// moves right by the marker width plus 5 and down by the same amount,
							// so the location text lines up beside the marker.
							canvas.drawBitmap(loc, 0,
									layout1.getHeight() + 6, null);

							StaticLayout layout2 = new StaticLayout(
									Strlocation, lPaint, wordLineWidth,
									Layout.Alignment.ALIGN_NORMAL, 1.1F,
									0.0F, false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						// 保存微博发送的图片
						String SDCard = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();

						String filename = SDCard
								+ "/moster/tmp/test.jpg";
						// Every share reuses one fixed file: any old copy is deleted and
						// recreated, then written as a JPEG at quality 100.
						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);
						canvasResult
								.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();

						File file = new File(filename);
						status = weibo.uploadStatus(contentWeiBo, file);

					} else {
						if (Strlatitude.equals("0")
								|| Strlongitude.equals("0")) {
							// Keeps the status within 92 characters. For a 10-character title with
							// a long description, the description is cut to its first 92-(10+2) =
							// 80 characters and "..." is added; the 2 counts the brackets.
							if (("【" + title.getText().toString().trim() + "】"
									+ txtDesc.getText().toString().trim())
									.length() > 92) {
								int lenghTitle = title.getText().toString()
										.trim().length();
								String str = txtDesc.getText()
										.toString()
										.substring(0, 92 - (lenghTitle + 2));
								contentWeiBo = "【"
										+ title.getText().toString().trim()
										+ "】" + str.trim()
										+ "...http://app.example/" + " ";
							} else {
								contentWeiBo = "【"
										+ title.getText().toString().trim()
										+ "】"
										+ txtDesc.getText().toString()
												.trim() + "http://app.example/"
										+ " ";
							}
						} else {
							// With coordinates, the map query is placed in full-width parentheses
							// after the text, which is cut at 92 characters the same way.
							String str = "";
							if (Strlocation.length() > 0)
								str = " " + Strlocation.trim().toString()
										+ ": ";

							if (("【" + title.getText().toString().trim() + "】"
									+ txtDesc.getText().toString().trim())
									.length() > 92) {
								int lenghTitle = title.getText().toString()
										.trim().length();
								String contentBody = txtDesc.getText()
										.toString()
										.substring(0, 92 - (lenghTitle + 2));
								contentWeiBo = "【"
										+ title.getText().toString().trim()
										+ "】" + contentBody.trim() + "..." + "（" + str
										+ "http://ditu.google.cn/maps" + "?hl="
										+ "zh" + "&mrt=loc" + "&q="
										+ Strlatitude + "," + Strlongitude
										+ " ）";
							} else {
								contentWeiBo = "【"
										+ title.getText().toString().trim()
										+ "】"
										+ txtDesc.getText().toString().trim()
										+ "（" + str
										+ "http://ditu.google.cn/maps" + "?hl="
										+ "zh" + "&mrt=loc" + "&q="
										+ Strlatitude + "," + Strlongitude
										+ " ）";
							}
						}

						// 画图片
						canvasBg = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.moster_weibo_nopic_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();

						canvasResult = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
						canvas = new Canvas(canvasResult);

						canvas.drawBitmap(canvasBg, 0, 0, null);

						TextPaint tPaint = new TextPaint();
						tPaint.setTextSize(16);
						tPaint.setColor(Color.BLACK);
						tPaint.setAntiAlias(true);

						TextPaint dPaint = new TextPaint();
						dPaint.setTextSize(12);
						dPaint.setColor(getResources().getColor(
								R.color.txtdesc));
						dPaint.setAntiAlias(true);

						TextPaint lPaint = new TextPaint();
						lPaint.setTextSize(12);
						lPaint.setColor(getResources().getColor(
								R.color.txtposition));
						lPaint.setAntiAlias(true);

						StaticLayout layout = new StaticLayout(
								title.getText().toString().trim(), tPaint,
								wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
								1.1F, 0.0F, false);
						// Without a photo, the title starts at 35,35 on a separate background, and
						// the description and location follow as in the photo card.
						canvas.translate(35, 35);
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(
								txtDesc.getText(), dPaint, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F,
								false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!Strlocation.equals("")
								&& Strlocation.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.loc_micro_red);
							// In this layout the marker is 9 pixels below the description, while
							// the location text is moved down by 6.
							canvas.drawBitmap(loc, 0,
									layout1.getHeight() + 9, null);

							StaticLayout layout2 = new StaticLayout(
									Strlocation, lPaint, wordLineWidth,
									Layout.Alignment.ALIGN_NORMAL, 1.1F,
									0.0F, false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						// 保存微博发送的图片
						String SDCard = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						String filename = SDCard
								+ "/moster/tmp/test.jpg";
						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);
						canvasResult
								.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();
						status = weibo.uploadStatus(contentWeiBo, fpic);
					}

					if (status != null) {
						// 解析返回的状态，内容为"null"表示微博繁忙
						String ts = status.toString();
						String[] tmp = ts.split("=");
						if (tmp.length >= 2) {
							ts = tmp[1].toString();
							tmp = ts.split(",");
							if (tmp.length >= 2) {
								ts = tmp[0].toString().trim();
								if (ts == null || ts.equals("null")) {
									what = 2;
								}
							}
						}
						if (what < 2)
							what = 1;
					}
				} catch (Exception e) {
					// An exception leaves the code at -1, which the Handler shows as a failed
					// send.
					e.printStackTrace();
				}
			} else
				what = -3;
			handle.sendEmptyMessage(what);
		}
	}

	/**
	 * Built with the default constructor, so messages run on the looper of the thread that creates
	 * the fragment. Codes -1 and -3 both fall through to the failure toast.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mThis != null) {
				if (msg.what == 1) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.string_send_weibo_succeed),
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 2) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.string_weibo_busy),
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.string_send_weibo_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
			switch (msg.what) {
			}
		}
	};
}
