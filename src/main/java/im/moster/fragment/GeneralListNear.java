/*
 * Shows a paged list of nearby posts, cached page by page in SmallDb under "generallistnear" and
 * the current user id. LookupTask fetches one page through MosterAPIHelper using the device
 * location and stores the JSON as the next page number. readfilebyid then turns cached pages into
 * Posts in remoteWindowItem, and adds or removes a "load more" footer. A long press opens a menu
 * to vote, search by tag, favorite, share to Weibo, open a map or save a card image. The share and
 * card choices first copy the chosen post's title, description, place, coordinates and picture
 * path into fields, and the background tasks read those fields.
 */
package im.moster.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import im.moster.Content;
import im.moster.adapter.GeneralListViewListAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ContentActivity;
import im.moster.meister.GeneralListActivity;
import im.moster.meister.JNI;
import im.moster.meister.R;
import im.moster.meister.Registration;
import im.moster.meister.SearchActivity;
import im.moster.meister.YanZhengWeiBo;
import im.moster.util.ImageHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.ListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;

/**
 * Pages 1 to nextpage-1 in SmallDb hold the list's content, one JSON reply per page, and
 * remoteWindowItem is always rebuilt or extended from them.
 */
public class GeneralListNear extends ListFragment {
	static {
		// Both native libraries load once, when the class is first initialised; if either cannot
		// be found, System.loadLibrary throws UnsatisfiedLinkError at that point.
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
	}
	private GeneralListViewListAdapter listItemAdapter;
	/**
	 * Static handle set in onViewCreated, so it points at whichever instance last created its
	 * view.
	 */
	public static GeneralListNear mThis;
	private static JNI jni = new JNI();

	/**
	 * The adapter is built over this same list, so the long-press menu and the click handler index
	 * into it by row id or position.
	 */
	private List<Posts> remoteWindowItem = new ArrayList<Posts>(); // 保存当前列表视图信息的动态数组链表
	private View view = null;

	/**
	 * One more than the highest cached page: the page number the next successful fetch is stored
	 * under.
	 */
	private int nextpage = 1;
	/**
	 * Tracks whether the footer row is attached, so readfilebyid neither adds it twice nor removes
	 * it when it is absent.
	 */
	private boolean isAddMore = false;
	/**
	 * The load-more fetch last started; the footer starts no other while it runs.
	 */
	private LookupTask moreTask;

	/**
	 * Coordinates of the post last chosen in the long-press menu, parsed from its GPS string; a
	 * value of zero or less is treated as "no location" by every share, card and map path.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	/**
	 * Shared by doVote and doFavorite; each task creates a fresh dialog here in onPreExecute and
	 * dismisses it when it finishes or is cancelled.
	 */
	private ProgressDialog pd = null;
	/**
	 * Tag choices for the search dialog: three entries when tag 1 is set, otherwise tag 2 and tag
	 * 3 only.
	 */
	private String[] strList;

	private ProgressBar moreProgBar;

	/**
	 * 分享到新浪微博
	 */

	private ShareWeiBoTask mShareWeiBoTask;
	/**
	 * Weibo token and secret, filled in as a side effect of isBindWeibo and read by
	 * ShareWeiBoTask.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;
	/**
	 * Share text built by menu choice 3; ShareWeiBoTask URL-encodes it only when its
	 * default-charset bytes outnumber its chars.
	 */
	private String contentWeiBo = null;
	/**
	 * Full-size picture path of the chosen post, or null or empty when it has none; reset to null
	 * on every menu choice.
	 */
	private String picWeiBo = null;
	/**
	 * Progress dialog for the Weibo share; cancelling it cancels mShareWeiBoTask.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Description, place name and title of the chosen post, drawn onto the card by LookupStoreCard
	 * and ShareWeiBoTask.
	 */
	private String txtDesc = "";
	private String txtPosition = "";
	private String txtTitle = "";
	/**
	 * Wrap width in pixels for every StaticLayout on the card; text starts 35 px in from the left
	 * edge.
	 */
	private int wordLineWidth = 380;

	/**
	 * Background, drawing canvas and output bitmap are replaced on each card render by either
	 * task, so the last render owns them.
	 */
	private Bitmap canvasBg; /* 背景画布 */
	private Canvas canvas;
	private Bitmap canvasResult; /* 输出图片 */

	/**
	 * Inflates the list layout and the footer row, and wires the share dialog's cancel to the
	 * share task. Attaching the footer is left to readfilebyid.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager_list, container,
				false);
		// Inflated with no parent because it is only added to the ListView later, as a footer.
		view = inflater.inflate(R.layout.footmore, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);

		/* 分享到新浪微博 */
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// The dialog is only shown from ShareWeiBoTask.onPreExecute, so
						// mShareWeiBoTask is set by then. cancel(false) does not interrupt the
						// upload; its result goes to onCancelled instead of onPostExecute.
						GeneralListNear.this.mShareWeiBoTask.cancel(false);
					}
				});
		return v;
	}

	/**
	 * Registers this instance and restores the page counter from the cache. It installs the
	 * long-press menu, then either redraws the cached pages or starts a fresh fetch.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mThis = this;
		// When getMaxPage gives 0, nextpage becomes 1 and the branch at the end of this method
		// fetches a fresh list instead of reading the cache.
		nextpage = SmallDb.getInstance().getMaxPage("generallistnear",
				Content.mUid)
				+ 1;
		getListView().setDividerHeight(0);
		getListView().setOnItemLongClickListener(
				new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, final long id) {
						String[] strListFive = getResources().getStringArray(
								R.array.list_long_pressed);
						// The footer row reports id -1, so a long press on "load more" is not
						// consumed and shows no menu.
						if (id == -1) {
							return false;
						}
						// The chosen item index picks the action below: 0 vote, 1 tag search, 2
						// favorite, 3 share to Weibo, 4 map, 5 save card.
						new AlertDialog.Builder(getActivity())
								.setTitle(getText(R.string.string_more_function))
								.setItems(strListFive,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Clears the previous post's picture and place so
												// they do not leak into this choice. Latitude and
												// longitude are not cleared here.
												picWeiBo = null;
												txtPosition = "";
												switch (which) {
												case 0:
													// The row id is used directly as the index into
													// remoteWindowItem, both for reading the post id and
													// for updating the vote count later.
													new doVote(
															String.valueOf(remoteWindowItem.get((int) id)
																	.getPoid()),
															(int) id).execute();
													break;
												case 1:
													String str1 = remoteWindowItem
															.get((int) id)
															.getTag1();
													String str2 = remoteWindowItem
															.get((int) id)
															.getTag2();
													String str3 = remoteWindowItem
															.get((int) id)
															.getTag3();
													// When tag 1 is missing only two entries are
													// offered, and the handler below shifts the index so
													// the id sent still names the tag slot.
													if (str1 != null
															&& str1.length() != 0) {
														strList = new String[3];
														strList[0] = str1;
														strList[1] = str2;
														strList[2] = str3;
													} else {
														strList = new String[2];
														strList[0] = str2;
														strList[1] = str3;
													}

													new AlertDialog.Builder(
															getActivity())
															.setTitle(
																	getResources()
																			.getString(
																					R.string.string_search_tag))

															.setItems(
																	strList,
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			String idStr = null;
																			// With three tags the id is the index (0 to 2). With
																			// two, it is index+1: picking the second entry (tag
																			// 3) sends id 2.
																			int id = 1;
																			if (strList.length == 3) {
																				id = which;
																				idStr = strList[which];
																			} else if (strList.length == 2) {
																				id = which + 1;
																				idStr = strList[which];
																			}

																			Intent intentSearch = new Intent();
																			intentSearch
																					.setClass(
																							getActivity(),
																							SearchActivity.class);
																			intentSearch
																					.putExtra(
																							"id",
																							id);
																			intentSearch
																					.putExtra(
																							"idStr",
																							idStr);
																			GeneralListNear.this
																					.startActivity(intentSearch);
																		}
																	}).show();

													break;
												case 2:
													// Guests cannot favorite; they get the prompt to
													// register instead.
													if (Content.isGuest) {
														showRegDialog();
													} else {
														new doFavorite(
																String.valueOf(remoteWindowItem
																		.get((int) id)
																		.getPoid()),
																Integer.valueOf(remoteWindowItem
																		.get((int) id)
																		.getPoFavorite()))
																.execute();
													}
													break;
												case 3:
													// readfilebyid builds the GPS string as
													// "latitude,longitude". When it does not split into
													// exactly two parts, latitude and longitude keep
													// whatever values they last held.
													String[] Loc = remoteWindowItem
															.get((int) id)
															.getPoGPS()
															.split(",");
													if (Loc.length == 2) {
														latitude = Double
																.valueOf(Loc[0]);
														longitude = Double
																.valueOf(Loc[1]);
													}

													if (remoteWindowItem
															.get((int) id)
															.getUriPic()
															.length() > 0) {
														// The full-size path is the thumbnail path with
														// every "thumb" replaced by "image", e.g.
														// "u/thumb/a.jpg" becomes "u/image/a.jpg".
														picWeiBo = remoteWindowItem
																.get((int) id)
																.getUriPic()
																.replace(
																		"thumb",
																		"image");
													}

													// Without a positive coordinate pair the text is the
													// bracketed title plus the share link. Otherwise it
													// holds the bracketed title, the optional " place: "
													// prefix and a map query built from the coordinates.
													if (latitude <= 0
															|| longitude <= 0) {
														contentWeiBo = "【"
																+ remoteWindowItem
																		.get((int) id)
																		.getPoTitle()
																		.trim() + "】"
																+ "" + "http://sharehub.example/"
																+ " ";
													} else {
														String str = "";
														if (remoteWindowItem
																.get((int) id)
																.getPlocat()
																.length() > 0) {
															// Also stores the place name in txtPosition, for
															// drawing on the card.
															str = " "
																	+ remoteWindowItem
																			.get((int) id)
																			.getPlocat()
																			.trim()
																			.toString()
																	+ ": ";
															txtPosition = remoteWindowItem
																	.get((int) id)
																	.getPlocat()
																	.trim()
																	.toString();
														}
														contentWeiBo = "【"
																+ remoteWindowItem
																		.get((int) id)
																		.getPoTitle()
																		.trim() + "】"
																+ "（" + str
																+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
																+ String.valueOf(latitude)
																+ ","
																+ String.valueOf(longitude)
																+ " ）";
													}
													txtDesc = remoteWindowItem
															.get((int) id)
															.getPoDesc()
															.trim();
													txtTitle = remoteWindowItem
															.get((int) id)
															.getPoTitle()
															.trim();

													// isBindWeibo copies the stored token and secret
													// into fields as a side effect, so it must run
													// before ShareWeiBoTask is started below.
													if (isBindWeibo() == false) {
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
																				// Sends the user to the screen that binds a Weibo
																				// account; nothing is shared on this path.
																				Intent intent = new Intent();
																				intent.setClass(
																						getActivity(),
																						YanZhengWeiBo.class);
																				GeneralListNear.this
																						.startActivity(intent);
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
																		})
																.show();
													} else {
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
																				// A new task is created each time because an
																				// AsyncTask instance can only be executed once.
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
																		})
																.show();
													}
													break;
												case 4:
													GoToMapView((int) id);
													break;
												case 5:
													// Prepares the same title, description, place and
													// picture fields as choice 3, without building
													// contentWeiBo, then renders the card locally.
													String[] Locxy = remoteWindowItem
															.get((int) id)
															.getPoGPS()
															.split(",");
													if (Locxy.length == 2) {
														latitude = Double
																.valueOf(Locxy[0]);
														longitude = Double
																.valueOf(Locxy[1]);
													}

													if (remoteWindowItem
															.get((int) id)
															.getUriPic()
															.length() > 0) {
														picWeiBo = remoteWindowItem
																.get((int) id)
																.getUriPic()
																.replace(
																		"thumb",
																		"image");
													}

													// The place name is kept only when both coordinates
													// are positive; otherwise txtPosition stays "" from
													// the reset above and no place line is drawn.
													if (latitude > 0
															&& longitude > 0) {
														txtPosition = remoteWindowItem
																.get((int) id)
																.getPlocat()
																.trim()
																.toString();
													}
													txtDesc = remoteWindowItem
															.get((int) id)
															.getPoDesc()
															.trim();
													txtTitle = remoteWindowItem
															.get((int) id)
															.getPoTitle()
															.trim();

													new LookupStoreCard().execute();
													break;
												}
											}
										}).show();

						return true;
					}
				});
		// A newly created view has no footer, so the flag starts false before the list is filled.
		isAddMore = false;
		if (nextpage > 1) {
			// Reads pages 1 to nextpage-1 and, because the start is 1, builds a new adapter.
			readfilebyid(nextpage, 1);
		} else {
			Renew();
		}
	}

	/**
	 * Renders the chosen post as a JPEG card: the title, the description and an optional place
	 * line, plus the post's picture when one is available. It writes the card into the mostercard
	 * folder of external storage. doInBackground returns "success" when a file is written and null
	 * for every other outcome, including any exception.
	 */
	public class LookupStoreCard extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Becomes true only when the full-size picture exists as a local file, either already
			// or after downloading and saving it.
			boolean ImageFlag = false;
			String str;
			try {
				// No-picture branch. The card is drawn on a background drawable and its size
				// equals that drawable's size.
				if (picWeiBo == null || picWeiBo.length() == 0) {
					// 如果没有图片
					if (latitude > 0 && longitude > 0) {
						str = "";
						if (txtPosition.length() > 0) {
							str = " " + txtPosition.trim().toString() + ": ";
						}
						if (("【" + txtTitle + "】" + txtDesc.toString().trim())
								.length() > 92) {
							// Length + 2 counts the two brackets around the title. A title over 90
							// chars makes the end index negative, and that throws into the catch
							// below.
							int len = txtTitle.toString().length() + 2;
							String tdesc = txtDesc.toString().substring(0,
									92 - len);
							str = "【" + txtTitle + "】" + tdesc.trim() + "...（"
									+ str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						} else {
							str = "【" + txtTitle + "】" + txtDesc.toString().trim()
									+ "（" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						}
					} else {
						if (("【" + txtTitle + "】" + txtDesc.toString().trim())
								.length() > 92) {
							int len = txtTitle.toString().length() + 2;
							String tdesc = txtDesc.toString().substring(0,
									92 - len);
							str = "【" + txtTitle + "】" + tdesc.trim()
									+ "...http://sharehub.example/ ";
						} else {
							str = "【" + txtTitle + "】" + txtDesc.toString().trim()
									+ "http://sharehub.example/ ";
						}
					}
					canvasBg = BitmapFactory.decodeResource(getResources(),
							R.drawable.moster_weibo_nopic_bg);
					int w = canvasBg.getWidth(), h = canvasBg.getHeight();
					canvasResult = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
					canvas = new Canvas(canvasResult);
					canvas.drawBitmap(canvasBg, 0, 0, null);

					TextPaint tPaint = new TextPaint();
					tPaint.setTextSize(16);
					tPaint.setColor(Color.BLACK);
					tPaint.setAntiAlias(true);

					TextPaint dPaint = new TextPaint();
					dPaint.setTextSize(12);
					dPaint.setColor(getResources().getColor(R.color.txtdesc));
					dPaint.setAntiAlias(true);

					TextPaint lPaint = new TextPaint();
					lPaint.setTextSize(12);
					lPaint.setColor(getResources().getColor(
							R.color.txtposition));
					lPaint.setAntiAlias(true);

					// Canvas translations add up: the title is drawn at (35, 35), and the
					// description starts at the title's height + 6 below it. A title layout 40 px
					// tall puts the description at (35, 81).
					StaticLayout layout = new StaticLayout(txtTitle, tPaint,
							wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,
							0.0f, false);
					canvas.translate(35, 35);
					layout.draw(canvas);

					StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,
							wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,
							0.0f, false);
					canvas.translate(0, layout.getHeight() + 6);
					layout1.draw(canvas);

					if (!txtPosition.equals("") && txtPosition.length() > 0) {
						Bitmap loc = BitmapFactory.decodeResource(
								getResources(), R.drawable.loc_micro_red);
						// Relative to the description's top, the pin icon sits at its height + 9.
						// The place text is then shifted right by the icon width + 5 and down by
						// the description height + 6.
						canvas.drawBitmap(loc, 0, layout1.getHeight() + 9, null);
						StaticLayout layout2 = new StaticLayout(txtPosition,
								lPaint, wordLineWidth, Alignment.ALIGN_NORMAL,
								(float) 1.1, 0.0f, false);
						canvas.translate(loc.getWidth() + 5,
								layout1.getHeight() + 6);
						layout2.draw(canvas);
					}

					canvas.save(Canvas.ALL_SAVE_FLAG);

					canvas.restore();

					Date date = new Date(System.currentTimeMillis());
					// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
					// The parts are not zero-padded, and two cards saved in the same second get
					// the same name, so the later replaces the earlier.
					String FileName = String.valueOf(date.getYear() + 1900)
							+ "_" + String.valueOf(date.getMonth() + 1) + "_"
							+ String.valueOf(date.getDate()) + "_"
							+ String.valueOf(date.getHours()) + "_"
							+ String.valueOf(date.getMinutes()) + "_"
							+ String.valueOf(date.getSeconds());
					String SDCard = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String filename = SDCard + "/mostercard/" + FileName
							+ ".jpg";

					// A plain file already at the folder's path is deleted and replaced by a
					// directory.
					File pathdir = new File(SDCard + "/mostercard/");
					if (pathdir.exists()) {
						if (!pathdir.isDirectory()) {
							pathdir.delete();
							pathdir.mkdirs();
						}
					} else {
						pathdir.mkdirs();
					}

					File fpic = new File(filename);
					if (fpic.exists()) {
						fpic.delete();
					}
					fpic.createNewFile();
					FileOutputStream fOut = null;
					fOut = new FileOutputStream(fpic);
					// Quality 100 is the highest JPEG quality Bitmap.compress accepts.
					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					return "success";
				} else {
					// Picture branch: it uses the cached full-size image when present. Otherwise
					// it downloads the remote one, scales it to the display size and saves it
					// through ImageHolder, then checks the local path again.
					String BigImage = ImageHolder.getBigPicPath(picWeiBo);
					// 判断是否存在大图片,不存在自动下载保存
					File f = new File(BigImage);
					if (f.exists() && !f.isDirectory()) {
						ImageFlag = true;
					} else {
						if (!f.isDirectory()) {
							BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
							HttpURLConnection conn = (HttpURLConnection) new URL(
									BigImage).openConnection();
							conn.connect();
							Bitmap bitmap = BitmapFactory.decodeStream(conn
									.getInputStream());
							conn.disconnect();
							if (bitmap != null) {
								bitmap = ImageHolder.ConvertBitmap(bitmap,
										Content.mDisplay.getWidth(),
										Content.mDisplay.getHeight()); // 根据精度压缩图像
								String urlImage = "", userfile = "";
								if (picWeiBo != null && picWeiBo.length() != 0) {
									// Splits the picture path into the text before the first "/"
									// and the file name after the last one; "u12/image/p.jpg"
									// gives "u12" and "p.jpg".
									userfile = picWeiBo.substring(0,
											picWeiBo.indexOf("/"));
									urlImage = picWeiBo.substring(picWeiBo
											.lastIndexOf("/") + 1);
								}

								if (ImageHolder.SaveRemoteBitmap(bitmap,
										userfile, urlImage)) {
									BigImage = ImageHolder
											.getBigPicPath(picWeiBo);
									// 判断是否存在大图片
									f = new File(BigImage);
									if (f.exists() && !f.isDirectory()) {
										ImageFlag = true;
									}
								}
							}
						}
					}

					// If the picture could not be obtained, no card is drawn and the task returns
					// null, which shows the failure toast.
					if (ImageFlag) {
						if (latitude <= 0 || longitude <= 0) {
							str = "【" + txtTitle + "】" + "http://sharehub.example/"
									+ " ";
						} else {
							str = "";
							if (txtPosition.trim().length() > 0) {
								str = " " + txtPosition.trim().toString()
										+ ": ";
							}
							str = "【" + txtTitle + "】" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude);
						}
						canvasBg = BitmapFactory.decodeResource(getResources(),
								R.drawable.moster_weibo_bg);
						int w = canvasBg.getWidth(), h = canvasBg.getHeight();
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
						dPaint.setColor(getResources()
								.getColor(R.color.txtdesc));
						dPaint.setAntiAlias(true);

						TextPaint lPaint = new TextPaint();
						lPaint.setTextSize(12);
						lPaint.setColor(getResources().getColor(
								R.color.txtposition));
						lPaint.setAntiAlias(true);

						canvasResult = Bitmap.createBitmap(w, h,
								Bitmap.Config.ARGB_8888);
						canvas = new Canvas(canvasResult);
						canvas.drawBitmap(canvasBg, 0, 0, null);
						Bitmap image = BitmapFactory.decodeFile(BigImage);
						// Only the stored card passes the picture through Old; ShareWeiBoTask
						// draws it without that step.
						image = ImageHolder.ConvertBitmap(image, 370, 370);
						image = Old(image);

						canvas.drawBitmap(image, 35, 35, null);

						StaticLayout layout = new StaticLayout(txtTitle, tPaint,
								wordLineWidth, Alignment.ALIGN_NORMAL,
								(float) 1.1, 0.0f, false);
						// The text block starts 45 px below the picture's bottom edge and 35 px
						// from the left. A picture 370 px tall puts the title at y = 415.
						canvas.translate(35, image.getHeight() + 45);
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,
								wordLineWidth, Alignment.ALIGN_NORMAL,
								(float) 1.1, 0.0f, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!txtPosition.equals("") && txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(
									getResources(), R.drawable.loc_micro_red);
							// In this branch the pin icon sits 6 px below the description, against
							// 9 px in the no-picture branch.
							canvas.drawBitmap(loc, 0,
									layout1.getHeight() + 6, null);
							StaticLayout layout2 = new StaticLayout(txtPosition,
									lPaint, wordLineWidth,
									Alignment.ALIGN_NORMAL, (float) 1.1, 0.0f,
									false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}
						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						Date date = new Date(System.currentTimeMillis());
						String FileName = String.valueOf(date.getYear() + 1900)
								+ "_" + String.valueOf(date.getMonth() + 1)
								+ "_" + String.valueOf(date.getDate()) + "_"
								+ String.valueOf(date.getHours()) + "_"
								+ String.valueOf(date.getMinutes()) + "_"
								+ String.valueOf(date.getSeconds());
						String SDCard = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						String filename = SDCard + "/mostercard/" + FileName
								+ ".jpg";

						File pathdir = new File(SDCard + "/mostercard/");
						if (pathdir.exists()) {
							if (!pathdir.isDirectory()) {
								pathdir.delete();
								pathdir.mkdirs();
							}
						} else {
							pathdir.mkdirs();
						}

						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						} 
						fpic.createNewFile();
						FileOutputStream fOut = null;
						fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,
								fOut);
						fOut.flush();
						fOut.close();
						return "success";
					}
				}
			} catch (Exception e) {

			}
			// Reached after any exception, or when the picture could not be obtained;
			// onPostExecute then shows the failure toast.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-null result means the card was written under the mostercard folder of external
			// storage. A list that has left its screen shows nothing.
			if (result != null && getActivity() != null) {
				// The stored format string gets the external storage path, and "/mostercard/" is
				// appended after formatting.
				String str = String.format(GeneralListNear.this.getActivity()
						.getString(R.string.string_storesuccess),
						Environment.getExternalStorageDirectory()
								.getAbsolutePath())
						+ "/mostercard/";
				Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
			} else if (result == null && getActivity() != null) {
				Toast.makeText(
						getActivity(),
						GeneralListNear.this.getActivity().getText(
								R.string.string_storefailure),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	// 查询列表
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * True reloads from the first remote page and replaces the whole cache; false fetches the
		 * page after the last cached one and appends it.
		 */
		private boolean isRenew = false;
		/**
		 * Keeps a single instance from fetching twice; each new task starts with it false.
		 */
		private boolean isWork = false;

		public LookupTask(boolean Renew) {
			isRenew = Renew;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			if (!isWork) {
				isWork = true;
				// Remote pages count from 0 and cached pages from 1. With nextpage 3 the request
				// is for remote page 2, which is stored as cached page 3.
				int page = nextpage - 1;
				if (isRenew) {
					page = 0;
				}
				// Without a location fix no request is made, json stays null, and onPostExecute
				// reports error code 0.
				if (Content.mlocation != null) {
					json = MosterAPIHelper.getInstance().GetPostList(
							getActivity(),
							Content.mUid,
							Content.mToken,
							1,
							page,
							String.valueOf(Content.mlocation.getLatitude())
									.toString(),
							String.valueOf(Content.mlocation.getLongitude())
									.toString(), Content.selectItem[0][0],
							Content.selectItem[0][1]);
				}
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A reply counts only when it is non-null, has no SystemError key and is not the empty
			// object "{}".
			if (result != null && !result.has("SystemError")
					&& !result.toString().equals("{}")) {
				if (isRenew) {
					// A refresh deletes cached pages 1 to nextpage-1 and resets the counter, so
					// the new first page is stored as page 1.
					for (int i = 1; i < nextpage; i++) {
						SmallDb.getInstance().DeleteDb("generallistnear",
								Content.mUid, String.valueOf(i).toString());
					}
					nextpage = 1;
				}
				SmallDb.getInstance()
						.InsertDb("generallistnear", Content.mUid,
								String.valueOf(nextpage).toString(), result);
				// A load-more reads back only the page just stored; with nextpage 3 it stores page
				// 3, moves nextpage to 4, and reads pages 3 up to, but not including, 4. A refresh
				// reads from page 1 and rebuilds the adapter.
				int start = nextpage;
				nextpage = nextpage + 1;
				if (isRenew) {
					start = 1;
				}
				readfilebyid(nextpage, start);
			} else {
				// Stays 0 when there was no reply or when SystemError cannot be read as an int.
				int SystemError = 0;
				if (result != null && result.has("SystemError")) {
					try {
						SystemError = result.getInt("SystemError");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MosterAPIException.ShowApiExpception(getActivity(),
						SystemError);
			}
			// The host activity's refresh button and spinner are reset after every fetch, whether
			// it succeeded or failed.
			GeneralListActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
			GeneralListActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			// The footer spinner is hidden only for load-more fetches.
			if (!isRenew) {
				moreProgBar.setVisibility(View.GONE); // 隐藏进度条
			}
		}

		@Override
		protected void onPreExecute() {
			// The activity's spinner is used only for a refresh while the activity's
			// CURRENT_SCREEN is 0; every other fetch shows the footer spinner.
			if (isRenew
					&& GeneralListActivity.mThis.CURRENT_SCREEN == 0) {
				GeneralListActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				GeneralListActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			} else {
				moreProgBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts a full refresh; also used by onViewCreated when nothing is cached.
	 */
	public void Renew() {
		new LookupTask(true).execute();
	}

	/**
	 * Turns cached pages Start to Page-1 into Posts appended to remoteWindowItem, and updates the
	 * footer and the adapter. Start 1 means a rebuild, and the list and adapter are cleared first.
	 */
	private void readfilebyid(int Page, int Start) {
		int first = Start; // 开始
		int end = Page; // 结束
		// On the first load the adapter is still null and remoteWindowItem is already empty, so
		// there is nothing to clear.
		if (first == 1 && listItemAdapter != null) {
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		for (int i = first; i < end; i++) {
			JSONObject json = SmallDb.getInstance().SelectDb(
					"generallistnear",
					Content.mUid,
					String.valueOf(i).toString());
			if (json != null) {
				// A missing page, or one without "Results", adds nothing and leaves the footer and
				// adapter untouched.
				if (json.has("Results")) {
					try {
						JSONArray jsonArray = null;
						jsonArray = json.getJSONArray("Results");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonobj = jsonArray.getJSONObject(j);
							Posts posts = new Posts();
							posts.setPoFavorite(jsonobj
									.getString("pofavorite"));
							posts.setUserid(jsonobj.getInt("pouid"));
							posts.setPoid(jsonobj.getInt("poid"));
							posts.setPoster(jsonobj.getString("pouser"));
							posts.setPoTitle(jsonobj.getString("potitle"));
							posts.setLatitude(jsonobj.getDouble("latitude"));
							posts.setLongitude(jsonobj.getDouble("longitude"));
							posts.setNumLike(jsonobj.getString("ponum"));
							posts.setBtnLikeClick(jsonobj.getInt("povote"));
							posts.setPoDesc(jsonobj.getString("podesc"));
							posts.setUriPic(jsonobj.getString("pospic"));
							posts.setTag1(jsonobj.getString("potag1"));
							posts.setTag2(jsonobj.getString("potag2"));
							posts.setTag3(jsonobj.getString("potag3"));
							posts.setPodate(jsonobj.getString("podate"));
							posts.setPoComt(jsonobj.getString("pocomt"));
							posts.setPlocat(jsonobj.getString("plocat"));

							// The GPS string is read as text from the same two keys, and the menu
							// and the card later split it back on the comma.
							posts.setPoGPS(jsonobj.getString("latitude") + ","
									+ jsonobj.getString("longitude"));

							remoteWindowItem.add(posts);
						}

						// Runs after each page. A total that is a multiple of 10 keeps or adds the
						// footer, and any other total removes it: 20 posts keep it, 23 remove it.
						// An empty list without a footer falls to the last branch, since 0 % 10 is
						// 0, and gets one.
						if (remoteWindowItem.size() == 0 && isAddMore) {
							getListView().removeFooterView(view);
							isAddMore = false;
						} else if (remoteWindowItem.size() % 10 != 0) {
							if (isAddMore) {
								getListView().removeFooterView(view);
								isAddMore = false;
							}
						} else {
							if (Start != 1) {
								if (!isAddMore) {
									getListView().addFooterView(view);
									isAddMore = true;
								}
							} else {
								if (!isAddMore) {
									getListView().addFooterView(view);
									isAddMore = true;
								}
							}
						}

						// A rebuild sets a new adapter over remoteWindowItem; an append only tells
						// the existing adapter that its data changed.
						if (Start == 1) {
							listItemAdapter = new GeneralListViewListAdapter(
									getActivity(), remoteWindowItem);
							getListView().setAdapter(listItemAdapter);
						} else {
							listItemAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A tap on the footer (id -1) starts a load-more only when no earlier one is still running.
	 * Position 0 is skipped, which is where the footer sits when the list is empty.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (id == -1) {
			if (position != 0 && (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED)) {
				moreTask = new LookupTask(false);
				moreTask.execute();
			}
		} else {
			// Other rows open ContentActivity with the post's fields copied into the extras; "src"
			// is always 0 here.
			Bundle bundle = new Bundle();
			bundle.putInt("src", 0);
			bundle.putInt("pouid", remoteWindowItem.get(position).getUserid());
			bundle.putInt("PoId", remoteWindowItem.get(position).getPoid());
			bundle.putString("PoTag1", remoteWindowItem.get(position).getTag1());
			bundle.putString("PoTag2", remoteWindowItem.get(position).getTag2());
			bundle.putString("PoTag3", remoteWindowItem.get(position).getTag3());
			bundle.putString("PostTitle", remoteWindowItem.get(position)
					.getPoTitle());
			bundle.putString("Poster", remoteWindowItem.get(position)
					.getPoster());
			bundle.putString("VoteNumeric", remoteWindowItem.get(position)
					.getNumLike());
			bundle.putInt("Voted", remoteWindowItem.get(position)
					.getBtnLikeClick());
			bundle.putString("ImageUri", remoteWindowItem.get(position)
					.getUriPic());
			bundle.putString("PostBody", remoteWindowItem.get(position)
					.getPoDesc());
			bundle.putString("PostLocation", remoteWindowItem.get(position)
					.getPlocat());
			bundle.putString("PostDate", remoteWindowItem.get(position)
					.getPodate());
			bundle.putString("GPSLocation", remoteWindowItem.get(position)
					.getPoGPS());
			bundle.putString("PostCommentCount", remoteWindowItem.get(position)
					.getPoComt());
			Intent intent = new Intent(getActivity(), ContentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Votes for one post and then bumps the count shown in the row at index.
	 */
	private class doVote extends AsyncTask<String, String, String> {
		private String Poid;
		private int code = 0;
		private int index;

		public doVote(String poid, int index) {
			Poid = poid;
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject json = null;
			json = MosterAPIHelper.getInstance().doVote(getActivity(),
					Content.mUid, Content.mToken, String.valueOf(Poid));
			// Error codes map to 500 → 1 and 306 → 3; any other SystemError or no reply gives 2.
			// code stays 0 only when the response has no SystemError.
			if (json == null || json.has("SystemError")) {
				try {
					if (json == null) {
						code = 2;
					} else if (Integer.valueOf(
							json.getString("SystemError").toString().trim())
							.intValue() == 500) {
						code = 1;
					} else if (Integer.valueOf(
							json.getString("SystemError").toString().trim())
							.intValue() == 306) {
						code = 3;
					} else {
						code = 2;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			pd.dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			// Codes 1 and 3 both show the "already voted" toast. Code 0 is the success path: the
			// count text "7" is parsed and becomes 8 in the row.
			switch (code) {
			case 1:
				Toast.makeText(getActivity(),
						getText(R.string.string_hadvoted), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(getActivity(),
						getText(R.string.string_docomment_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getActivity(),
						getText(R.string.string_hadvoted), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				int old = Integer.valueOf(remoteWindowItem.get(index)
						.getNumLike());
				old++;
				listItemAdapter.SetNewView(index, old);
				Toast.makeText(getActivity(),
						getText(R.string.string_votesuccess),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user waits for the request; the new dialog replaces any
			// earlier one in the shared pd field.
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
	}

	/**
	 * Opens the post's coordinates in Google Maps by explicit class name, with the place name in
	 * parentheses after the coordinates. If that app is missing it falls back to AutoNaviMapview
	 * with the raw latitude, longitude and place. Without positive coordinates nothing opens.
	 */
	private void GoToMapView(int id) {
		String[] Loc = remoteWindowItem.get(id).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}

		if (latitude > 0 && longitude > 0) {
			String str = "";
			if (remoteWindowItem.get(id).getPlocat().trim().length() > 0) {
				str = "(" + remoteWindowItem.get(id).getPlocat().trim() + ")";
			}
			Intent i = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
							+ latitude + "," + longitude + str));
			i.addFlags(0);
			i.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			int err = 0;
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				err = 1;
			}
			// startActivity throws ActivityNotFoundException when the named maps activity is not
			// installed; that sets err and picks the in-app map.
			if (err > 0) {
				// 没有安装Google Maps时使用自带的地图
				Intent intent2 = new Intent();
				intent2.setClass(this.getActivity(), AutoNaviMapview.class);

				intent2.putExtra("Latitude", String.valueOf(latitude)
						.toString());
				intent2.putExtra("Longitude", String.valueOf(longitude)
						.toString());
				intent2.putExtra("Poi",
						remoteWindowItem.get(id).getPlocat().trim());
				startActivity(intent2);
			}
		}
	}

	/**
	 * Adds a post to favorites. The result code is 0 when there is no usable reply (null, a
	 * SystemError, no "Result" key, or an exception), 1 when "Result" is "Success", and 2 for any
	 * other "Result".
	 */
	private class doFavorite extends AsyncTask<String, Integer, Integer> {
		private String Poid;

		public doFavorite(String poid, int pofavorate) {
			Poid = poid;
		}

		@Override
		protected Integer doInBackground(String... params) {
			int code = 0;
			JSONObject json = MosterAPIHelper.getInstance().DoFavorite(
					getActivity(), Content.mUid, Content.mToken, Poid, "2");
			if (json != null && !json.has("SystemError")) {
				if (json.has("Result")) {
					try {
						if (String.valueOf(json.get("Result")).equals(
								"Success")) {
							code = 1;
						} else {
							code = 2;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return code;
		}

		@Override
		protected void onCancelled() {
			pd.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			pd.dismiss();
			// Code 0 shows the no-network message, 1 confirms the add, and 2 says the post was
			// already a favorite.
			switch (result) {
			case 0:
				Toast.makeText(getActivity(),
						getString(R.string.string_error_nonetwork),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getActivity(),
						getString(R.string.string_addfav), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(getActivity(),
						getString(R.string.string_hadfavorite),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}

	}

	/**
	 * Confirming opens Registration and finishes the host activity; cancelling only closes the
	 * dialog.
	 */
	private void showRegDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getText(R.string.string_warning))
				.setMessage(getText(R.string.string_notlongin))
				.setPositiveButton(getText(R.string.string_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										Registration.class);
								startActivity(intent);
								getActivity().finish();
							}
						})

				.setNegativeButton(getText(R.string.string_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * True when the stored "weibo" record has both keys, and then it copies them into utokenWeibo
	 * and secretWeibo. A JSONException while reading them still returns true.
	 */
	private boolean isBindWeibo() {
		JSONObject db = SmallDb.getInstance().SelectDb("weibo",
				Content.mUid, null);

		if (db != null && db.has("weibo_token") && db.has("weibo_secret")) {
			try {
				utokenWeibo = db.getString("weibo_token");
				secretWeibo = db.getString("weibo_secret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Type 1 shows success and 2 shows busy; any other value, such as the -1 used for a null
	 * status, shows failure.
	 */
	private void ShowWeiboToast(int type) {
		switch (type) {
		case 1:
			Toast.makeText(this.getActivity(),
					getText(R.string.string_send_weibo_succeed),
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this.getActivity(),
					getText(R.string.string_send_weibo_busy),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this.getActivity(),
					getText(R.string.string_send_weibo_fail),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Loads the style asset and scales it to map's size, then returns a new ARGB_8888 bitmap of
	 * the same size filled with map's own pixels. If the asset cannot be decoded, pic is null and
	 * getWidth throws to the caller.
	 */
	public Bitmap Old(Bitmap map) {
		int width = map.getWidth();
		int height = map.getHeight();

		/*
		 * Load the style picture and scale it to the size of the image.
		 */
		AssetManager assets = this.getActivity().getBaseContext().getAssets();
		Bitmap pic = AssertFile("style/mtxx_lomo1_2.jpg", assets);
		// Separate x and y factors stretch the style picture to exactly the image's size: a
		// 370x300 image over a 600x600 asset gives 0.617 and 0.5.
		float scaleRate = ((float) width) / pic.getWidth();
		float scaleRate2 = ((float) height) / pic.getHeight();
		Matrix mat = new Matrix();
		mat.postScale(scaleRate, scaleRate2);
		Bitmap newPic = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(),
				pic.getHeight(), mat, true);

		// Both arrays hold one int per pixel, so a 370x370 image needs 136,900 entries each.
		int[] pixels = new int[width * height];
		int[] pixels2 = new int[newPic.getWidth() * newPic.getHeight()];
		newPic.getPixels(pixels2, 0, newPic.getWidth(), 0, 0, newPic.getWidth(),
				newPic.getHeight());

		map.getPixels(pixels, 0, width, 0, 0, width, height);

		Log.d("ImageProcess", "" + width + "   " + height);

		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}

	/**
	 * Returns the decoded asset, or null when opening or decoding it throws.
	 */
	public Bitmap AssertFile(String path, AssetManager assertManager) {
		Bitmap bitmap = null;
		try {
			String s = "LoadAssertsPic path=" + path;
			InputStream inputStream = assertManager.open(path);
			bitmap = BitmapFactory.decodeStream(inputStream, null,
					new Options());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Draws the same card as LookupStoreCard, without Old, into a fixed temporary JPEG. It then
	 * uploads that file with the share text through weibo4android. doInBackground returns the
	 * posted Status, or null after any exception or when no picture could be obtained.
	 */
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {

		private boolean isWork = false;
		private boolean ImageFlag = false;

		@Override
		protected weibo4android.Status doInBackground(Void... params) {
			weibo4android.Status status = null;
			if (!isWork) {
				try {
					Weibo mWeibo = new Weibo();
					mWeibo.setToken(utokenWeibo, secretWeibo);
					String content = null;
					// Compares default-charset byte length with char length; under Android's UTF-8
					// default, the "【" bracket the menu always puts into contentWeiBo makes them
					// differ, so content is set.
					if (contentWeiBo.getBytes().length != contentWeiBo.length()) {
						content = URLEncoder.encode(contentWeiBo, "UTF-8");
					}

					// When content is null the else branch runs, even for a post without a
					// picture.
					if (content != null
							&& (picWeiBo == null || picWeiBo.length() == 0)) {
						// 如果没有图片
						if (latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.length() > 0) {
								str = " " + txtPosition.trim().toString()
										+ ": ";
							}
							// Example: a 10-char title and a 100-char description give 112 > 92,
							// so len is 12 and only the first 80 chars of the description are
							// kept, followed by "...".
							if (("【" + txtTitle + "】" + txtDesc.toString()
									.trim()).length() > 92) {
								int len = txtTitle.toString().length() + 2;
								String tdesc = txtDesc.toString()
										.substring(0, 92 - len);
								content = "【" + txtTitle + "】"
										+ tdesc.trim() + "...（" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude) + " ）";
							} else {
								content = "【" + txtTitle + "】"
										+ txtDesc.toString().trim() + "（"
										+ str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude) + " ）";
							}
						} else {
							if (("【" + txtTitle + "】" + txtDesc.toString()
									.trim()).length() > 92) {
								int len = txtTitle.toString().length() + 2;
								String tdesc = txtDesc.toString()
										.substring(0, 92 - len);
								content = "【" + txtTitle + "】"
										+ tdesc.trim() + "...http://sharehub.example/ ";
							} else {
								content = "【" + txtTitle + "】"
										+ txtDesc.toString().trim() + "http://sharehub.example/ ";
							}
						}
						canvasBg = BitmapFactory.decodeResource(
								getResources(), R.drawable.moster_weibo_nopic_bg);
						int w = canvasBg.getWidth(), h = canvasBg
								.getHeight();
						canvasResult = Bitmap.createBitmap(w, h,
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

						StaticLayout layout = new StaticLayout(txtTitle,
								tPaint, wordLineWidth,
								Alignment.ALIGN_NORMAL, (float) 1.1, 0.0f,
								false);
						canvas.translate(35, 35);
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(txtDesc,
								dPaint, wordLineWidth,
								Alignment.ALIGN_NORMAL, (float) 1.1, 0.0f,
								false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!txtPosition.equals("")
								&& txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(
									getResources(), R.drawable.loc_micro_red);
							canvas.drawBitmap(loc, 0,
									layout1.getHeight() + 9, null);
							StaticLayout layout2 = new StaticLayout(
									txtPosition, lPaint, wordLineWidth,
									Alignment.ALIGN_NORMAL, (float) 1.1,
									0.0f, false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						String SDCard = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						// Every share overwrites the same file, and this task does not create the
						// moster/tmp folder: if it is absent, createNewFile throws and the share
						// reports failure.
						String filename = SDCard + "/moster/tmp/test.jpg";

						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = null;
						fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG,
								100, fOut);
						fOut.flush();
						fOut.close();

						// The upload sends the rebuilt text, not the encoded contentWeiBo,
						// together with the card file.
						status = mWeibo.uploadStatus(content, fpic);
					} else {
						String BigImage = ImageHolder
								.getBigPicPath(picWeiBo);
						// 判断是否存在大图片,不存在自动下载保存
						File f = new File(BigImage);
						if (f.exists() && !f.isDirectory()) {
							ImageFlag = true;
						} else {
							if (!f.isDirectory()) {
								BigImage = ImageHolder
										.getRemoteBigPicPath(picWeiBo);
								HttpURLConnection conn = (HttpURLConnection) new URL(
										BigImage).openConnection();
								conn.connect();
								Bitmap bitmap = BitmapFactory
										.decodeStream(conn
												.getInputStream());
								conn.disconnect();
								if (bitmap != null) {
									bitmap = ImageHolder.ConvertBitmap(
											bitmap, Content.mDisplay
													.getWidth(),
											Content.mDisplay.getHeight()); // 根据精度压缩图像
									String urlImage = "", userfile = "";
									if (picWeiBo != null
											&& picWeiBo.length() != 0) {
										userfile = picWeiBo.substring(0,
												picWeiBo.indexOf("/"));
										urlImage = picWeiBo
												.substring(picWeiBo
														.lastIndexOf("/") + 1);
									}

									if (ImageHolder.SaveRemoteBitmap(
											bitmap, userfile, urlImage)) {
										BigImage = ImageHolder
												.getBigPicPath(picWeiBo);
										// 判断是否存在大图片
										f = new File(BigImage);
										if (f.exists() && !f.isDirectory()) {
											ImageFlag = true;
										}
									}
								}
							}
						}

						// Without the picture no card is drawn and status stays null, which shows
						// the failure toast.
						if (ImageFlag) {
							if (latitude <= 0 || longitude <= 0) {
								content = "【" + txtTitle + "】"
										+ "http://sharehub.example/ ";
							} else {
								String str = "";
								if (txtPosition.trim().length() > 0) {
									str = " "
											+ txtPosition.trim().toString()
											+ ": ";
								}
								content = "【" + txtTitle + "】"
										+ str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude);
							}
							canvasBg = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.moster_weibo_bg);
							int w = canvasBg.getWidth(), h = canvasBg
									.getHeight();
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

							canvasResult = Bitmap.createBitmap(w, h,
									Bitmap.Config.ARGB_8888);
							canvas = new Canvas(canvasResult);
							canvas.drawBitmap(canvasBg, 0, 0, null);
							Bitmap image = BitmapFactory
									.decodeFile(BigImage);
							image = ImageHolder.ConvertBitmap(image, 370,
									370);

							canvas.drawBitmap(image, 35, 35, null);
							StaticLayout layout = new StaticLayout(txtTitle,
									tPaint, wordLineWidth,
									Alignment.ALIGN_NORMAL, (float) 1.1,
									0.0f, false);
							canvas.translate(35, image.getHeight() + 45);
							layout.draw(canvas);

							StaticLayout layout1 = new StaticLayout(txtDesc,
									dPaint, wordLineWidth,
									Alignment.ALIGN_NORMAL, (float) 1.1,
									0.0f, false);
							canvas.translate(0, layout.getHeight() + 6);
							layout1.draw(canvas);

							if (!txtPosition.equals("")
									&& txtPosition.length() > 0) {
								Bitmap loc = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.loc_micro_red);
								canvas.drawBitmap(loc, 0,
										layout1.getHeight() + 6, null);
								StaticLayout layout2 = new StaticLayout(
										txtPosition, lPaint, wordLineWidth,
										Alignment.ALIGN_NORMAL, (float) 1.1,
										0.0f, false);
								canvas.translate(loc.getWidth() + 5,
										layout1.getHeight() + 6);
								layout2.draw(canvas);
							}
							canvas.save(Canvas.ALL_SAVE_FLAG);
							canvas.restore();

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
							FileOutputStream fOut = null;
							fOut = new FileOutputStream(fpic);
							canvasResult.compress(
									Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();

							status = mWeibo.uploadStatus(content, fpic);
						}
					}
				} catch (Exception e) {
				}
				isWork = false;
			}
			return status;
		}

		@Override
		protected void onPostExecute(weibo4android.Status status) {
			// The id is read from the status's toString: the text after the first "=" up to the
			// next ",". A string of the form "x=null, y" yields "null" and shows the busy toast,
			// and anything else counts as success.
			GeneralListNear.this.mProgressDialog.dismiss();

			if (status == null) {
				ShowWeiboToast(-1);
			} else {
				int what = 0;
				String[] idStr = status.toString().split("=");
				if (idStr.length >= 2) {
					idStr = idStr[1].toString().split(",");
					if (idStr.length >= 2) {
						String id = idStr[0].toString().trim();
						if (id == null || id.equals("null")) {
							what = 2;
						}
					}
				}

				if (what < 2) {
					what = 1;
				}

				ShowWeiboToast(what);
			}
		}

		@Override
		protected void onPreExecute() {
			GeneralListNear.this.mProgressDialog
					.setMessage(GeneralListNear.this.getResources().getString(
							R.string.sring_shareing_weibo));
			GeneralListNear.this.mProgressDialog.setIndeterminate(true);
			// Cancelable, so the back key fires the cancel listener set up in onCreateView.
			GeneralListNear.this.mProgressDialog.setCancelable(true);
			GeneralListNear.this.mProgressDialog.show();
		}

		/**
		 * Runs instead of onPostExecute once the task has been cancelled; the upload started in
		 * doInBackground still runs to its end.
		 */
		@Override
		protected void onCancelled() {
			GeneralListNear.this.mProgressDialog.dismiss();
			if (isWork) {
				if (!ImageFlag && picWeiBo != null) {
					try {
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						// 判断是否大图片
						File f = new File(BigImage);
						if (f.exists() && !(f.isDirectory())) {
							f.delete();
						}
					} catch (Exception e) {

					}
				}
				isWork = false;
			}
		}
	}
}
