/*
 * Searches posts by up to three tags with date and distance filters, lists the results page by
 * page, and offers actions on each post: vote, search by one of its tags, favorite, share to
 * Weibo, open a map, and save a picture card. onCreateView binds the views and indexes the thirty
 * hot-keyword buttons into three maps. onViewCreated wires the listeners, fills those buttons from
 * the cached or freshly fetched keyword list, and pre-fills a tag box from the host activity's
 * extras. A search runs through doSearch, which stores each server page in SmallDb under a page
 * number; readfilebyid then rebuilds remoteWindowItem from those stored pages. The long-press menu
 * writes txtTitle, txtDesc, txtPosition, picWeiBo, latitude and longitude, which ShareWeiBoTask
 * and LookupStoreCard later read on their background threads, so those fields must be set before
 * either task starts.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.adapter.GeneralListViewListAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ContentActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;

/**
 * 按标签搜索信息
 */
public class SearchContentInformation extends Fragment {
	
	// 供这个软件所有的Activity需要调用此Fragment的使用
	public static  SearchContentInformation mThis;

	// 图片绘图客户端
	private Bitmap canvasBg;
	/**
	 * Output bitmap of the latest card render. ShareWeiBoTask and LookupStoreCard both replace it,
	 * and canvas with it, on every run, so two renders running at once would overwrite each
	 * other's target.
	 */
	private Bitmap canvasResult;
	/**
	 * Canvas over canvasResult. Each render translates it step by step to lay out title,
	 * description and place, so its origin only means something within a single render.
	 */
	private Canvas canvas;
	/**
	 * Search started by Renew. The progress dialog's dismiss listener cancels it while isWork is
	 * set; next-page loads from the footer run their own doSearch and are not stored here.
	 */
	private doSearch mDoSearch;
	// 转发微博的Task
	private ShareWeiBoTask mShareWeiBoTask;
	// 消息列表
	private ListView mListView;
	// 底部加载更多布局
	private View view;
	// 生成ListView列表类
	private GeneralListViewListAdapter listItemAdapter;
	// 是否添加了底部更多项
	private boolean isAddMore = false;
	// 是否有工作
	private boolean isWork = false;
	// 下次应该读取第几页数据
	private int nextpage = 1;
	// 按时间筛选
	private int DateRange = 0;
	// 按位置筛选
	private int Range = 0;
	// 纬度
	private Double latitude = 0.0;
	// 经度
	private Double longitude = 0.0;
	// OAUth令牌
	private String utokenWeibo = null;
	// OAUth密匙
	private String secretWeibo = null;
	// 转发到微博的内容
	private String contentWeiBo = null;
	// 转发到微博的图片
	private String picWeiBo = null;
	
	/**
	 * Hot keywords sorted by HotKeyType 0, 1 and 2 in ReadKeyword. These lists are static, so
	 * every instance shares them and each ReadKeyword call clears them before refilling.
	 */
	private static ArrayList<String> listtag1 = new ArrayList<String>();
	private static ArrayList<String> listtag2 = new ArrayList<String>();
	private static ArrayList<String> listtag3 = new ArrayList<String>();

	// 标题临时变量
	private String txtTitle = "";
	// 描述临时变量
	private String txtDesc = "";
	// 位置临时变量
	private String txtPosition = "";
	// 微博文字最大像素宽度
	private int wordLineWidth = 380;
	// 调用显示等待框的类
	private ProgressDialog mProgressDialog;
	// 底部 加载更多 ProgressBar
	private ProgressBar moreProgBar;

	/**
	 * The three tag inputs. Their trimmed text becomes the three tag arguments of doSearch, and
	 * intent extra id 0, 1 or 2 selects which one is pre-filled.
	 */
	private EditText tag1;
	private EditText tag2;
	private EditText tag3;

	/**
	 * Label of the date filter. Both this button and searchItemImg1 open the same choice dialog,
	 * which writes DateRange and relabels this button.
	 */
	private Button searchItem1;

	/**
	 * Label of the distance filter. Both this button and searchItemImg2 write Range and relabel
	 * this button.
	 */
	private Button searchItem2;


	/**
	 * Image twin of searchItem1. Its dialog updates searchItem1's text, not its own.
	 */
	private ImageButton searchItemImg1;

	/**
	 * Image twin of searchItem2. Its dialog relabels searchItem2.
	 */
	private ImageButton searchItemImg2;

	// JNI
	private static JNI jni = new JNI();

	/**
	 * Progress dialog shared by the tasks. doSearch on a refresh, doFavorite and doVote each put a
	 * new dialog here in onPreExecute; doSearch dismisses whichever dialog is current when it
	 * finishes.
	 */
	private ProgressDialog pd = null;

	// JNI Plugin
	static {
		// Both native libraries load once, when the class is first initialised and before any
		// instance exists. If either load throws, the class cannot be initialised.
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
	}

	/**
	 * Hot-keyword panel. Renew hides it as soon as a refreshing search starts, and nothing in this
	 * class shows it again.
	 */
	private ScrollView linearLayout6;

	/**
	 * First of the ten buttons in hot-keyword row one. onCreateView also stores them in btntag1
	 * under keys 0 to 9, and listeners and ReadKeyword reach the buttons only through that map.
	 */
	private Button btntag10;

	private Button btntag11;

	private Button btntag12;

	private Button btntag13;

	private Button btntag14;

	private Button btntag15;

	private Button btntag16;

	private Button btntag17;

	private Button btntag18;

	private Button btntag19;
	
	/**
	 * Key 0 to 9 maps to a button of row one. ReadKeyword writes listtag1 entries in key order,
	 * and each button's click copies its text into tag1.
	 */
	private Map<Integer, Button> btntag1 = new HashMap<Integer, Button>();
	
	/**
	 * First button of hot-keyword row two; these buttons are reached through btntag2.
	 */
	private Button btntag20;

	private Button btntag21;

	private Button btntag22;

	private Button btntag23;

	private Button btntag24;

	private Button btntag25;

	private Button btntag26;

	private Button btntag27;

	private Button btntag28;

	private Button btntag29;
	
	/**
	 * Row two, indexed like btntag1. Button texts come from listtag2, and a click copies the text
	 * into tag2.
	 */
	private Map<Integer, Button> btntag2 = new HashMap<Integer, Button>();
	
	/**
	 * First button of hot-keyword row three; these buttons are reached through btntag3.
	 */
	private Button btntag30;

	private Button btntag31;

	private Button btntag32;

	private Button btntag33;

	private Button btntag34;

	private Button btntag35;

	private Button btntag36;

	private Button btntag37;

	private Button btntag38;

	private Button btntag39;
	
	/**
	 * Row three, indexed like btntag1. Button texts come from listtag3, and a click copies the
	 * text into tag3.
	 */
	private Map<Integer, Button> btntag3 = new HashMap<Integer, Button>();
	
	/**
	 * Starts a refreshing search, but only when at least one tag box holds text that is not blank.
	 */
	private ImageButton ibSearch;

	/**
	 * Tag choices for the long-press search-tag dialog. It is rebuilt on each use, and that
	 * dialog's click handler reads it again to turn the chosen row into a tag slot.
	 */
	private String[] strList;

	// 当前消息列表，直接放入ListView
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();

	/**
	 * 第一次创建Activity执行
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Published for use from other activities. Whichever instance last inflated its view wins.
		mThis = this;
		// 导入主布局
		View v = inflater.inflate(R.layout.searchresults, container, false);

		// 得到ListView对象
		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setDividerHeight(0);
		// 设置底部加载按钮
		view = inflater.inflate(R.layout.footmore, null);
		// Spinner inside the footer. It is shown while a next-page load runs and hidden once that
		// load succeeds.
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);


		searchItem1 = (Button) v.findViewById(R.id.btnitem1);
		
		searchItem2 = (Button) v.findViewById(R.id.btnitem2);


		searchItemImg1 = (ImageButton) v.findViewById(R.id.imgbtnitem1);
		
		searchItemImg2 = (ImageButton) v.findViewById(R.id.imgbtnitem2);


		// Used only by ShareWeiBoTask. Its cancel listener, set in onViewCreated, cancels that
		// task.
		mProgressDialog = new ProgressDialog(getActivity());

		linearLayout6 = (ScrollView) v.findViewById(R.id.linearLayout6);

		btntag10 = (Button) v.findViewById(R.id.tag10);

		btntag11 = (Button) v.findViewById(R.id.tag11);

		btntag12 = (Button) v.findViewById(R.id.tag12);

		btntag13 = (Button) v.findViewById(R.id.tag13);

		btntag14 = (Button) v.findViewById(R.id.tag14);

		btntag15 = (Button) v.findViewById(R.id.tag15);

		btntag16 = (Button) v.findViewById(R.id.tag16);

		btntag17 = (Button) v.findViewById(R.id.tag17);

		btntag18 = (Button) v.findViewById(R.id.tag18);

		btntag19 = (Button) v.findViewById(R.id.tag19);
		
		// Keys 0 to 9 must all be present. The listener wiring in onViewCreated calls btntag1.get
		// for each key and would fail on a missing one.
		btntag1.put(0, btntag10);
		btntag1.put(1, btntag11);
		btntag1.put(2, btntag12);
		btntag1.put(3, btntag13);
		btntag1.put(4, btntag14);
		btntag1.put(5, btntag15);
		btntag1.put(6, btntag16);
		btntag1.put(7, btntag17);
		btntag1.put(8, btntag18);
		btntag1.put(9, btntag19);

		btntag20 = (Button) v.findViewById(R.id.tag20);

		btntag21 = (Button) v.findViewById(R.id.tag21);

		btntag22 = (Button) v.findViewById(R.id.tag22);

		btntag23 = (Button) v.findViewById(R.id.tag23);

		btntag24 = (Button) v.findViewById(R.id.tag24);

		btntag25 = (Button) v.findViewById(R.id.tag25);

		btntag26 = (Button) v.findViewById(R.id.tag26);

		btntag27 = (Button) v.findViewById(R.id.tag27);

		btntag28 = (Button) v.findViewById(R.id.tag28);

		btntag29 = (Button) v.findViewById(R.id.tag29);
		
		// Same key layout as btntag1, with row two's buttons.
		btntag2.put(0, btntag20);
		btntag2.put(1, btntag21);
		btntag2.put(2, btntag22);
		btntag2.put(3, btntag23);
		btntag2.put(4, btntag24);
		btntag2.put(5, btntag25);
		btntag2.put(6, btntag26);
		btntag2.put(7, btntag27);
		btntag2.put(8, btntag28);
		btntag2.put(9, btntag29);
		
		btntag30 = (Button) v.findViewById(R.id.tag30);

				btntag31 = (Button) v.findViewById(R.id.tag31);

				btntag32 = (Button) v.findViewById(R.id.tag32);

				btntag33 = (Button) v.findViewById(R.id.tag33);

				btntag34 = (Button) v.findViewById(R.id.tag34);

				btntag35 = (Button) v.findViewById(R.id.tag35);

				btntag36 = (Button) v.findViewById(R.id.tag36);

				btntag37 = (Button) v.findViewById(R.id.tag37);

				btntag38 = (Button) v.findViewById(R.id.tag38);

				btntag39 = (Button) v.findViewById(R.id.tag39);
				
				// Same key layout as btntag1, with row three's buttons.
				btntag3.put(0, btntag30);
				btntag3.put(1, btntag31);
				btntag3.put(2, btntag32);
				btntag3.put(3, btntag33);
				btntag3.put(4, btntag34);
				btntag3.put(5, btntag35);
				btntag3.put(6, btntag36);
				btntag3.put(7, btntag37);
				btntag3.put(8, btntag38);
				btntag3.put(9, btntag39);

		tag1 = (EditText) v.findViewById(R.id.editTag1);

		tag2 = (EditText) v.findViewById(R.id.editTag2);

		tag3 = (EditText) v.findViewById(R.id.editTag3);

		ibSearch = (ImageButton) v.findViewById(R.id.ibSearch);

		// Created here so the dismiss listener attached in onViewCreated has a dialog before any
		// task runs.
		pd = new ProgressDialog(getActivity());

		return v;
	}

	/**
	 * 视图创建后执行此函数 相当于OnCreate
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 时间筛选
		searchItem1.setOnClickListener(new View.OnClickListener() {

			// Each listener keeps its own strList field, which hides the fragment's strList inside
			// this anonymous class. It is read from resources once, when the listener is created.
			String[] strList = getResources().getStringArray(
					R.array.time);

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setTitle("按发布时间筛选").setItems(strList,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The chosen index goes unchanged to SearchPostByTag as
										// the date filter. Only index 0 gets the "时间：" prefix;
										// choosing item 2, for example, sets DateRange to 2 and
										// shows that item's text alone.
										DateRange = which;
										if (which == 0) {
											searchItem1.setText("时间："
													+ strList[which]);
										} else {
											searchItem1
													.setText(strList[which]);
										}
									}
								}).show();

			}
		});
		// 时间筛选
		searchItemImg1.setOnClickListener(new View.OnClickListener() {

			// Behaves exactly like searchItem1's listener and writes to the same label and field.
			String[] strList = getResources().getStringArray(
					R.array.time);

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setTitle("按发布时间筛选").setItems(strList,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										DateRange = which;
										if (which == 0) {
											searchItem1.setText("时间："
													+ strList[which]);
										} else {
											searchItem1
													.setText(strList[which]);
										}
									}
								}).show();

			}
		});
		// 距离筛选
		searchItem2.setOnClickListener(new View.OnClickListener() {

			// Distance choices from R.array.distance, read once when the listener is created.
			String[] strList = getResources().getStringArray(
					R.array.distance);

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setTitle("按距离筛选").setItems(strList,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The index is sent as the distance filter. Index 0 gets
										// the "距离：" prefix on the label.
										Range = which;
										if (which == 0) {
											searchItem2.setText("距离："
													+ strList[which]);
										} else {
											searchItem2
													.setText(strList[which]);
										}
									}
								}).show();

			}
		});
		// 距离筛选
		searchItemImg2.setOnClickListener(new View.OnClickListener() {

			// Twin of searchItem2's listener; the label it updates is searchItem2.
			String[] strList = getResources().getStringArray(
					R.array.distance);

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setTitle("按距离筛选").setItems(strList,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Range = which;
										if (which == 0) {
											searchItem2.setText("距离："
													+ strList[which]);
										} else {
											searchItem2
													.setText(strList[which]);
										}
									}
								}).show();

			}
		});

		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(false) does not interrupt doInBackground. The share upload runs
						// to its end, and onCancelled then runs in place of onPostExecute, so no
						// result toast appears.
						mShareWeiBoTask.cancel(false);
					}
				});

		// 添加ListView长按事件
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					// Menu labels. The handler below maps indices 0 to 5 to vote, tag search,
					// favorite, share, map and save card, so the array order must match.
					String[] strListFive = SearchContentInformation.this
							.getActivity().getResources()
							.getStringArray(R.array.list_long_pressed);

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, final long rowId) {
						// The footer row reports id -1 and has no post behind it. Returning false
						// leaves the long press unconsumed.
						if (rowId == -1) {
							return false;
						}
						new AlertDialog.Builder(getActivity())
								.setTitle(
										getText(R.string.string_more_function))
								.setItems(strListFive,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Reset on every menu choice, so share and card
												// tasks never pick up the previous post's image or
												// place. latitude and longitude change only when a
												// post's GPS string splits into exactly two parts;
												// otherwise they keep earlier values.
												picWeiBo = null;
												txtPosition = "";
												switch (which) {
												case 0:
													// rowId is used both to find the post and as the row
													// index that doVote updates once the vote succeeds.
													new doVote(
															String.valueOf(remoteWindowItem
																	.get((int) rowId)
																	.getPoid()),
															(int) rowId)
															.execute();
													break;
												case 1:
													// 搜索Tag
													String str1 = remoteWindowItem
															.get((int) rowId)
															.getTag1();
													String str2 = remoteWindowItem
															.get((int) rowId)
															.getTag2();
													String str3 = remoteWindowItem
															.get((int) rowId)
															.getTag3();
													// A post with an empty or null first tag offers only
													// tags two and three. The click handler below shifts
													// the chosen index to compensate.
													if (str1 == null
															|| str1.length() == 0) {
														strList = new String[2];
														strList[0] = str2;
														strList[1] = str3;
													} else {
														strList = new String[3];
														strList[0] = str1;
														strList[1] = str2;
														strList[2] = str3;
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

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {

																			// Turns the chosen row into the tag slot that
																			// onViewCreated's id switch reads. With three tags,
																			// row 1 sends id 1. With two tags, row 0 sends id 1
																			// (tag2) and row 1 sends id 2 (tag3).
																			int id = 1;
																			String idStr = null;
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
																			startActivity(intentSearch);

																		}
																	}).show();
													break;
												case 2:
													// Guests cannot favorite. They get the registration
													// prompt instead of a server call.
													if (Content.isGuest) {
														showRegDialog();
													} else {
														new doFavorite(
																String.valueOf(remoteWindowItem
																		.get((int) rowId)
																		.getPoid()))
																.execute();
													}
													break;
												case 3:
													// getPoGPS holds "lat,lon" as readfilebyid builds
													// it, so a well-formed value splits into exactly two
													// parts.
													String[] Loc = remoteWindowItem
															.get((int) rowId)
															.getPoGPS()
															.split(",");
													if (Loc.length == 2) {
														latitude = Double
																.valueOf(Loc[0]);
														longitude = Double
																.valueOf(Loc[1]);
													}
													// Replaces every "thumb" in the thumbnail path with
													// "image" to get the full-size image path.
													// ImageHolder later resolves that path to a local
													// file or a remote address.
													if (remoteWindowItem.get(
															(int) rowId)
															.getUriPic()
															.length() > 0) {
														picWeiBo = remoteWindowItem
																.get((int) rowId)
																.getUriPic()
																.replace(
																		"thumb",
																		"image");
													}
													// A location counts only when both coordinates are
													// positive. A post at 0,0, or with any negative
													// coordinate, is shared with the plain link text
													// instead of a map link.
													if (latitude > 0
															&& longitude > 0) {
														String str = "";
														if (remoteWindowItem.get(
																(int) rowId)
																.getPlocat()
																.length() > 0) {
															str = " "
																	+ remoteWindowItem
																			.get((int) rowId)
																			.getPlocat()
																			.trim()
																			.toString()
																	+ ": ";
															txtPosition = remoteWindowItem
																	.get((int) rowId)
																	.getPlocat()
																	.trim()
																	.toString();
														}
														// ShareWeiBoTask only URL-encodes this text to
														// choose its branch. The text actually posted is
														// rebuilt there from txtTitle, txtDesc and
														// txtPosition.
														contentWeiBo = "【"
																+ remoteWindowItem
																		.get((int) rowId)
																		.getPoTitle()
																		.trim()
																+ "】（"
																+ str
																+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
																+ String.valueOf(latitude)
																+ ","
																+ String.valueOf(longitude)
																+ " ）";
													} else {
														contentWeiBo = "【"
																+ remoteWindowItem
																		.get((int) rowId)
																		.getPoTitle()
																		.trim()
																+ "】http://share.example/ ";
													}
													// Trimmed description and title are read by the
													// share task's text and card layout.
													txtDesc = remoteWindowItem
															.get((int) rowId)
															.getPoDesc()
															.trim();
													txtTitle = remoteWindowItem
															.get((int) rowId)
															.getPoTitle()
															.trim();
													// isBindWeibo also loads utokenWeibo and
													// secretWeibo, which ShareWeiBoTask passes to the
													// Weibo client. The task starts only from the bound
													// branch below.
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
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																				// 转到绑定微博界面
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
																			@Override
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
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																				// 开始转发微博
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
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																			}
																		})
																.show();
													}
													break;
												case 4:
													// Map view gets its own coordinate parsing in
													// GoToMapView, from the same GPS string.
													GoToMapView(
															(int) rowId);
													break;
												case 5// 添加商家卡片
												:
													String[] Locxy = remoteWindowItem
															.get((int) rowId)
															.getPoGPS()
															.split(",");
													// Same coordinate parsing as the share case, with
													// the same fallback to earlier values when the split
													// does not give two parts.
													if (Locxy.length == 2) {
														latitude = Double
																.valueOf(Locxy[0]);
														longitude = Double
																.valueOf(Locxy[1]);
													}
													if (remoteWindowItem.get(
															(int) rowId)
															.getUriPic()
															.length() > 0) {
														picWeiBo = remoteWindowItem
																.get((int) rowId)
																.getUriPic()
																.replace(
																		"thumb",
																		"image");
													}
													// Place text is kept only when the coordinates are
													// positive, so cards for posts without a location
													// show no place line.
													if (latitude > 0
															&& longitude > 0) {
														txtPosition = remoteWindowItem
																.get((int) rowId)
																.getPlocat()
																.trim()
																.toString();
													}
													txtDesc = remoteWindowItem
															.get((int) rowId)
															.getPoDesc()
															.trim();
													txtTitle = remoteWindowItem
															.get((int) rowId)
															.getPoTitle()
															.trim();
													// Card generation reads the fields set just above
													// from its background thread.
													new LookupStoreCard()
															.execute();
													break;
												}
											}
										}).show();
						// Consumed, so the release opens no post behind the menu.
						return true;
					}
				});

		// 读入搜索关键字
		if (CheckSearchKey()) {
			// A cached keyword list is used as-is, without a refresh. Only when none is cached
			// does doSearchKey fetch it, store it and then call ReadKeyword.
			ReadKeyword();
		} else {
			new doSearchKey().execute();
		}

		// 查看是否有传值过来
		Bundle bundle = getActivity().getIntent().getExtras();
		// Extras of the host activity. id 0, 1 or 2 chooses which tag box receives idStr; a bundle
		// without "id" reads 0 and fills tag1. Pre-filling does not start a search.
		if (bundle != null) {
			int id = bundle.getInt("id");
			String idStr = bundle.getString("idStr");
			switch (id) {
			case 0:
				tag1.setText(idStr);
				break;
			case 1:
				tag2.setText(idStr);
				break;
			case 2:
				tag3.setText(idStr);
				break;
			}
		}

		ibSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank boxes are ignored. For example, tag1 "  " with the others empty starts
				// nothing.
				if (tag1.getText().toString().trim().length() > 0
						|| tag2.getText().toString().trim().length() > 0
						|| tag3.getText().toString().trim().length() > 0) {
					Renew();
				}
			}
		});

		// 等待框关闭时取消搜索
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// doSearch dismisses this dialog itself after clearing isWork, so the cancel call
				// is reached only when the dialog closes while a search is still running.
				if ((mDoSearch != null) && (isWork == true)) {
					mDoSearch.cancel(false);
				}
			}
		});

		// ListView点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// 处理底部更多点击事件
				if (rowId == -1) {
					// rowId -1 marks the footer. Position 0 is excluded, so a footer that is the
					// only row does not start a load; nor does a tap while a search runs.
					if (position != 0 && !isWork) {
						// Passing false appends the next page and keeps cached pages. This task is
						// not stored in mDoSearch, so dismissing the dialog cannot cancel it.
						new doSearch(tag1.getText().toString().trim(), tag2
								.getText().toString().trim(), tag3.getText()
								.toString().trim(), false).execute();
					}
				} else {
					// 显示点击的具体值
					Bundle bundle = new Bundle();
					// This branch indexes by position, not rowId. These keys are what
					// ContentActivity receives in its extras.
					bundle.putInt("src", 0);
					bundle.putInt("pouid",
							remoteWindowItem.get(position).getUserid());
					bundle.putInt("PoId", remoteWindowItem.get(position)
							.getPoid());
					bundle.putString("PoTag1", remoteWindowItem.get(position)
							.getTag1());
					bundle.putString("PoTag2", remoteWindowItem.get(position)
							.getTag2());
					bundle.putString("PoTag3", remoteWindowItem.get(position)
							.getTag3());
					bundle.putString("PostTitle", remoteWindowItem.get(position)
							.getPoTitle());
					bundle.putString("Poster", remoteWindowItem.get(position)
							.getPoster());
					bundle.putString("VoteNumeric",
							remoteWindowItem.get(position).getNumLike());
					bundle.putInt("Voted", remoteWindowItem.get(position)
							.getBtnLikeClick());
					bundle.putString("ImageUri", remoteWindowItem.get(position)
							.getUriPic());
					bundle.putString("PostBody", remoteWindowItem.get(position)
							.getPoDesc());
					bundle.putString("PostLocation",
							remoteWindowItem.get(position).getPlocat());
					bundle.putString("PostDate", remoteWindowItem.get(position)
							.getPodate());
					bundle.putString("GPSLocation",
							remoteWindowItem.get(position).getPoGPS());
					// 当前POST的COMMENT数目
					bundle.putString("PostCommentCount", remoteWindowItem.get(
							position).getPoComt());
					// The post's fields travel in the bundle, so ContentActivity opens without
					// reading the list cache.
					Intent intent = new Intent(getActivity(),
							ContentActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Each of the thirty listeners copies its button's text into that row's tag box and turns
		// the button yellow. Nothing here resets the colour, so earlier picks stay highlighted.
		btntag1.get(0).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(0).getText());
						btntag1.get(0).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(1).getText());
						btntag1.get(1).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(2).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(2).getText());
						btntag1.get(2).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(3).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(3).getText());
						btntag1.get(3).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(4).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(4).getText());
						btntag1.get(4).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(5).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(5).getText());
						btntag1.get(5).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(6).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(6).getText());
						btntag1.get(6).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(7).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(7).getText());
						btntag1.get(7).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(8).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(8).getText());
						btntag1.get(8).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag1.get(9).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag1.setText(btntag1.get(9).getText());
						btntag1.get(9).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});
		
				// Row two works the same way, writing into tag2.
				btntag2.get(0).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(0).getText());
						btntag2.get(0).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(1).getText());
						btntag2.get(1).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(2).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(2).getText());
						btntag2.get(2).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(3).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(3).getText());
						btntag2.get(3).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(4).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(4).getText());
						btntag2.get(4).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(5).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(5).getText());
						btntag2.get(5).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(6).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(6).getText());
						btntag2.get(6).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(7).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(7).getText());
						btntag2.get(7).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(8).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(8).getText());
						btntag2.get(8).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag2.get(9).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag2.setText(btntag2.get(9).getText());
						btntag2.get(9).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});
				
				// Row three works the same way, writing into tag3.
				btntag3.get(0).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(0).getText());
						btntag3.get(0).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(1).getText());
						btntag3.get(1).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(2).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(2).getText());
						btntag3.get(2).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(3).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(3).getText());
						btntag3.get(3).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(4).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(4).getText());
						btntag3.get(4).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(5).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(5).getText());
						btntag3.get(5).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(6).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(6).getText());
						btntag3.get(6).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(7).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(7).getText());
						btntag3.get(7).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(8).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(8).getText());
						btntag3.get(8).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});

				btntag3.get(9).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag3.setText(btntag3.get(9).getText());
						btntag3.get(9).setTextColor(
								getResources().getColor(R.color.yellow));
					}
				});
	}

	/**
	 * 更新信息
	 */
	private void Renew() {
		// While a search runs, further refresh taps are ignored rather than queued.
		if (!isWork) {
			// Once a search starts, results take the keyword panel's place.
			linearLayout6.setVisibility(ScrollView.GONE);
			// cancel does not interrupt a running task. It only makes the old task skip
			// onPostExecute if that task has not reached it yet.
			if (mDoSearch != null) {
				mDoSearch.cancel(false);
			}
			// true marks a refresh: doSearch drops cached pages, requests page 0 and rebuilds the
			// list from row one.
			mDoSearch = new doSearch(tag1.getText().toString().trim(), tag2
					.getText().toString().trim(), tag3.getText().toString()
					.trim(), true);
			mDoSearch.execute();
		}
	}

	/**
	 * A cache hit means the stored object for the current user has a "Results" key; ReadKeyword
	 * applies the same test.
	 */
	private boolean CheckSearchKey() {
		boolean flag = false;
		// 查看数据库中是否有关键字缓存
		JSONObject json = SmallDb.getInstance().SelectDb("searchkey", Content.mUid, null);
		if (json != null && json.has("Results")) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Reads the cached keyword JSON, sorts the titles into the three static lists by type, then
	 * copies them onto the button rows.
	 */
	private void ReadKeyword() {
		// 从数据库缓存读取关键字
		JSONObject json = SmallDb.getInstance().SelectDb("searchkey", Content.mUid, null);
		if (json != null && json.has("Results")) {

			// The lists are static, so clearing them first stops entries from an earlier call or
			// another instance from piling up.
			listtag1.clear();
			listtag2.clear();
			listtag3.clear();

			JSONArray jsonArray;
			try {
				jsonArray = json.getJSONArray("Results");
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject jsonobj = jsonArray.getJSONObject(j);
					// Types other than 0, 1 and 2 are dropped. An entry {HotKeyType:1,
					// HotKeyTitle:"x"} lands in listtag2 and, if it is the first of its type,
					// becomes the text of btntag2 key 0.
					switch (jsonobj.getInt("HotKeyType")) {
					case 0:
						listtag1.add(jsonobj.getString("HotKeyTitle"));
						break;
					case 1:
						listtag2.add(jsonobj.getString("HotKeyTitle"));
						break;
					case 2:
						listtag3.add(jsonobj.getString("HotKeyTitle"));
						break;
					}
				}
				// Each row has ten buttons under keys 0 to 9, so each type lists at most ten
				// keywords. Buttons past the end of the list keep their current text.
				for (int k = 0; k < listtag1.size() && k < btntag1.size(); k++) {
					btntag1.get(k).setText(listtag1.get(k));
				}
				for (int k = 0; k < listtag2.size() && k < btntag2.size(); k++) {
					btntag2.get(k).setText(listtag2.get(k));
				}
				for (int k = 0; k < listtag3.size() && k < btntag3.size(); k++) {
					btntag3.get(k).setText(listtag3.get(k));
				}
			} catch (JSONException e) {
				// A malformed entry ends the parse at that point. The button loops sit inside the
				// try, so after that no button text changes.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据页数读取数据
	 * 
	 * @param Page
	 */
	private void readfilebyid(int Page, int Start) {

		// Reads cached pages Start through Page - 1. doSearch calls this with Page = nextpage
		// after incrementing: a refresh gives (2, 1) and reads page 1; the next load gives (3, 2)
		// and appends page 2 only.
		JSONObject json;
		// A refresh empties the adapter and the list before reading. On the first search no
		// adapter exists yet, and the list is still empty.
		if (Start == 1) {
			// 清空列表所有项
			if (listItemAdapter != null) {
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		for (int i = Start; i < Page; i++) {
			// 从数据库缓存读取该页数据
			json = SmallDb.getInstance().SelectDb("searchposts", Content.mUid, String.valueOf(i).toString());
			// A missing page is skipped without an error, and the rows of the other pages still
			// load.
			if (json != null) {
				boolean has = json.has("Results");
				JSONArray jsonArray;
				try {
					if (has) {
						jsonArray = json.getJSONArray("Results");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonobj = jsonArray.getJSONObject(j);
							// 构造一个Post对象
							Posts posts = new Posts();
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
							// Joining the raw latitude and longitude strings gives the "lat,lon"
							// form that the share, card and map code split on the comma.
							posts.setPoGPS(jsonobj.getString("latitude") + ","
									+ jsonobj.getString("longitude"));
							remoteWindowItem.add(posts);
						}
						// 判断是否要删除底部按钮
						if (remoteWindowItem.size() == 0 && isAddMore == true) {
							mListView.removeFooterView(view);
							isAddMore = false;
						} else {
							if (remoteWindowItem.size() % 10 != 0) {
								if (isAddMore == true) {
									mListView.removeFooterView(view);
									isAddMore = false;
								}
							} else {
								if (Start != 1) {
									if (isAddMore == false) {
										mListView.addFooterView(view);
										isAddMore = true;
									}
								} else {
									if (isAddMore == false) {
										mListView.addFooterView(view);
										isAddMore = true;
									}
								}
							}
						}
						// 渲染生成ListView列表
						if (Start == 1) {
							// On a refresh the footer change above happens before setAdapter, the
							// order older Android ListView versions require for addFooterView.
							listItemAdapter = new GeneralListViewListAdapter(
									getActivity(), remoteWindowItem);
							mListView.setAdapter(listItemAdapter);
						} else {
							// Next-page loads keep the existing adapter and only ask it to redraw.
							listItemAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					// Any parse failure stops reading that page. Rows already added stay in the
					// list, but the footer and adapter steps for that page are skipped.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 转到地图
	 * 
	 * @param position
	 */
	private void GoToMapView(int position) {
		// Coordinates come from the post's GPS string. A string that does not split into two parts
		// leaves the earlier latitude and longitude in place.
		String[] Loc = remoteWindowItem.get(position).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}
		// Nothing happens unless both coordinates are positive; the user gets no message.
		if (latitude > 0 && longitude > 0) {
			String str = "";
			// A non-empty place name is appended to the map query in parentheses.
			if (remoteWindowItem.get(position).getPlocat().trim().length() > 0) {
				str = "(" + remoteWindowItem.get(position).getPlocat().trim()
						+ ")";
			}
			// 浏览器参数
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
							+ latitude + "," + longitude + str));
			i.addFlags(0);
			// Naming an exact component means startActivity throws ActivityNotFoundException when
			// that maps app is absent, which switches to the in-app map below.
			i.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			int err = 0;
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				err = 1;
			}
			// 如果没有装Google Map框架。调用自己显示。
			if (err > 0) {
				// The fallback passes coordinates as strings, along with the trimmed place name as
				// "Poi".
				Intent intent = new Intent();
				intent.setClass(getActivity(), AutoNaviMapview.class);
				intent.putExtra("Latitude", "" + latitude);
				intent.putExtra("Longitude", "" + longitude);
				intent.putExtra("Poi", remoteWindowItem.get(position)
						.getPlocat().trim());
				startActivity(intent);
			}
		}
	}

	/**
	 * 显示注册框
	 */
	private void showRegDialog() {
		/* 自定义对话框事件... */
		new AlertDialog.Builder(getActivity()).setTitle(
				getText(R.string.string_warning)).setMessage(
				getText(R.string.string_notlongin)).setPositiveButton(
				getText(R.string.string_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 转到注册页面
						Intent intent = new Intent();
						// Opens registration and finishes the host activity, so the user does not
						// return to this search screen afterwards.
						intent.setClass(getActivity(), Registration.class);
						startActivity(intent);
						getActivity().finish();
					}
				}).setNegativeButton(getText(R.string.string_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	// 检查是否绑定了微博
	private boolean isBindWeibo() {
		// Binding requires both the token and the secret in the user's "weibo" cache row. As a
		// side effect, both values are loaded into the fields that ShareWeiBoTask uses.
		boolean flag = false;
		JSONObject json = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
		if (json != null && json.has("weibo_token")
				&& json.has("weibo_secret")) {
			flag = true;
			try {
				utokenWeibo = json.getString("weibo_token");
				secretWeibo = json.getString("weibo_secret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	// 获得调用结果回复
	private void ShowWeiboToast(int type) {
		// 1 shows success, 2 shows busy, and any other value, such as the -1 sent for a null
		// status, shows failure.
		switch (type) {
		case 1:
			Toast.makeText(getActivity(),
					getText(R.string.string_send_weibo_succeed),
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(getActivity(),
					getText(R.string.string_send_weibo_busy),
					Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(getActivity(),
					getText(R.string.string_send_weibo_fail),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	// 读取搜索关键字任务
	private class doSearchKey extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * This field hides the fragment's isWork. Keyword loading therefore neither blocks
		 * searches nor is blocked by them; each instance runs once, so the check in doInBackground
		 * passes.
		 */
		private boolean isWork = false;

		/**
		 * 开始工作
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			if (isWork == false) {
				isWork = true;
				// "-1" is passed as the last argument of getHotkey.
				json = MosterAPIHelper.getInstance().getHotkey(
						getActivity(), Content.mUid, Content.mToken, "-1");
			}
			return json;
		}

		/**
		 * 工作执行之后
		 */
		@Override
		protected void onPostExecute(JSONObject result) {

			// No response counts as an error, and so does a response carrying "SystemError".
			if (result != null && !result.has("SystemError")) {

				// Delete followed by insert replaces the user's cached keyword row, so a second
				// fetch leaves one copy, not two.
				SmallDb.getInstance().DeleteDb("searchkey", Content.mUid, null);

				// 添加到数据库
				SmallDb.getInstance().InsertDb("searchkey", Content.mUid, null, result);

				ReadKeyword();
			} else {
				// Without a response the error code stays 0 and is passed on like any server code.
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

		}
	}

	private class doSearch extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * true for a refresh (see Renew), false for a footer next-page load.
		 */
		private boolean isRenew = false;
		private String txtTag1;
		private String txtTag2;
		private String txtTag3;
		/**
		 * Coordinates are sent as strings; "0" is used when no location fix exists.
		 */
		private String Latitude;
		private String Longitude;

		public doSearch(String t1, String t2, String t3, boolean isRenew) {
			this.txtTag1 = t1;
			this.txtTag2 = t2;
			this.txtTag3 = t3;
			this.isRenew = isRenew;
		}

		/**
		 * 开始工作
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			// The fragment-wide lock is set on the background thread and cleared in onPostExecute.
			// Callers check it before starting a task, so normally only one search runs at a time.
			if (isWork == false) {
				isWork = true;

				// Without a location fix, coordinates 0,0 are sent.
				if (Content.mlocation == null) {
					Latitude = "0";
					Longitude = "0";
				} else {
					Latitude = String.valueOf(Content.mlocation.getLatitude())
							.toString();
					Longitude = String
							.valueOf(Content.mlocation.getLongitude())
							.toString();
				}

				// Server pages start at 0 and cache keys at 1, so the page requested is nextpage -
				// 1. For example, with nextpage 3, page 2 is requested and stored under key 3.
				int page = nextpage - 1;

				// 如果要刷新重新获取数据
				if (isRenew) {
					// 清空所有缓存
					page = 0;
					// A refresh deletes every cached page key from 1 up to nextpage - 1 before
					// requesting page 0, so readfilebyid cannot mix old pages into the new
					// results.
					for (int i = 1; i < nextpage; i++) {
						SmallDb.getInstance().DeleteDb("searchposts", Content.mUid, String
								.valueOf(i).toString());
					}
					// nextpage changes here on the background thread, before the request
					// completes. A refresh that fails therefore leaves nextpage at 1 with the
					// cache already emptied.
					nextpage = 1;
				}

				// The network call uses the filter indices chosen in the dialogs as they stand
				// when this line runs.
				json = MosterAPIHelper.getInstance().SearchPostByTag(
						getActivity(), Content.mUid, Content.mToken, txtTag1,
						txtTag2, txtTag3, String.valueOf(page), Latitude,
						Longitude, DateRange, Range);
				return json;
			}
			return json;
		}

		@Override
		protected void onPreExecute() {
			// A refresh shows a modal, cancellable dialog. A next-page load only shows the footer
			// spinner.
			if (isRenew) {
				pd = new ProgressDialog(getActivity());
				pd.setMessage(getString(R.string.string_searching));
				pd.setIndeterminate(true);
				pd.setCancelable(true);
				pd.show();
			} else {
				moreProgBar.setVisibility(ProgressBar.VISIBLE);
			}
		}

		/**
		 * 工作执行之后
		 */
		@Override
		protected void onPostExecute(JSONObject result) {

			// Only a response without "SystemError" is cached and displayed.
			if (result != null && !result.has("SystemError")) {

				// 添加到数据库
				SmallDb.getInstance()
						.InsertDb("searchposts", Content.mUid, String.valueOf(nextpage).toString(),
								result);

				// Key of the page just stored; it becomes the first page that readfilebyid reads
				// on a next-page load.
				int start = nextpage;

				nextpage++;

				// A refresh rebuilds from key 1, which after the cleanup is the only cached page.
				if (isRenew) {
					start = 1;
				} else {
					moreProgBar.setVisibility(ProgressBar.INVISIBLE);
				}

				// nextpage has already moved past the stored page, so it is the exclusive upper
				// bound readfilebyid expects.
				readfilebyid(nextpage, start);

			} else {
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

			// 完成后取消锁定
			isWork = false;

			// Runs on success and on failure, and also after next-page loads that never showed a
			// dialog; dismissing a dialog that is not showing has no visible effect.
			pd.dismiss();
		}
	}

	// 转发微博任务
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {
		/**
		 * This field hides the fragment's isWork. It is checked in doInBackground and onCancelled.
		 */
		private boolean isWork = false;
		/**
		 * Set once a local full-size image file exists. It selects the picture card over posting
		 * nothing.
		 */
		private boolean ImageFlag = false;

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancellation, so the share dialog must be closed
			// here too.
			mProgressDialog.dismiss();
			if (isWork == true) {
				if (!ImageFlag) {
					if (picWeiBo != null) {
						try {
							// 本地图址
							String BigImage = ImageHolder
									.getBigPicPath(picWeiBo);
							File file = new File(BigImage);
							// 如果图片存在则删除
							if ((file.exists()) && (!file.isDirectory())) {
								// 删除原始文件
								file.delete();
							}
						} catch (Exception e) {
						}
					}
				}
				isWork = false;
			}
		}

		@Override
		protected weibo4android.Status doInBackground(Void... params) {
			weibo4android.Status WeiBoStatus = null;
			if (isWork == false) {
				try {

					// The Weibo client uses the token and secret that isBindWeibo loaded just
					// before this task started.
					Weibo WeiBoClient = new Weibo();
					WeiBoClient.setToken(utokenWeibo, secretWeibo);

					String ContentWeiBo = null;

					// 查看内容是否有中文
					if (contentWeiBo.getBytes().length != contentWeiBo.length()) {
						// 中文URLEncoder转码
						ContentWeiBo = URLEncoder.encode(contentWeiBo,
								"UTF-8");
					}
					// The text card is used only when the text had non-ASCII characters and there
					// is no picture path. Any other case goes to the image branch.
					if (ContentWeiBo != null
							&& (picWeiBo == null || picWeiBo.length() == 0)) {

						if (latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.length() > 0) {
								str = " " + txtPosition.trim().toString()
										+ ": ";
							}
							// Long text is cut to keep title plus description within 92
							// characters. A 10-character title gives titleLength 12, so the first
							// 80 description characters are kept before "...". A title of 91 or
							// more characters makes the substring end negative; the exception is
							// swallowed below and the share reports failure.
							if (("【" + txtTitle + "】" + txtDesc.toString()
									.trim()).length() > 92) {
								int titleLength = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString()
										.substring(0, 92 - titleLength);
								ContentWeiBo = "【" + txtTitle + "】"
										+ contentBody.trim() + "...（" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude) + " ）";
							} else {
								ContentWeiBo = "【" + txtTitle + "】"
										+ txtDesc.toString().trim() + "（"
										+ str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude) + " ）";
							}
						} else {
							if (("【" + txtTitle + "】" + txtDesc.toString()
									.trim()).length() > 92) {
								int titleLength = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString()
										.substring(0, 92 - titleLength);
								ContentWeiBo = "【" + txtTitle + "】"
										+ contentBody.trim()
										+ "...http://share.example/ ";

							} else {
								ContentWeiBo = "【" + txtTitle + "】"
										+ txtDesc.toString().trim()
										+ "http://share.example/ ";
							}

						}

						// Text cards draw on the no-picture background, and the output bitmap has
						// exactly its size.
						canvasBg = BitmapFactory
								.decodeResource(
										getResources(),
										R.drawable.moster_weibo_nopic_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();
						canvasResult = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
						canvas = new Canvas(canvasResult);

						canvas.drawBitmap(canvasBg, 0, 0, null);
						TextPaint tPaint = new TextPaint();
						tPaint.setTextSize(16); // 文字大小
						tPaint.setColor(Color.BLACK);// 文字颜色
						tPaint.setAntiAlias(true); // 边缘光滑
						TextPaint dPaint = new TextPaint();
						dPaint.setTextSize(12); // 文字大小
						dPaint.setColor(getResources().getColor(R.color.txtdesc));// 文字颜色
						dPaint.setAntiAlias(true); // 边缘光滑
						TextPaint lPaint = new TextPaint();
						lPaint.setTextSize(12); // 文字大小
						lPaint.setColor(getResources().getColor(
								R.color.txtposition));// 文字颜色
						lPaint.setAntiAlias(true); // 边缘光滑

						// StaticLayout wraps each block at wordLineWidth pixels. Title,
						// description and place are laid out with the same 1.1 line spacing.
						StaticLayout myStaticLayout = new StaticLayout(txtTitle,
								tPaint, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						// All text is offset 35 pixels from the top-left corner. Later
						// translations are relative to this point.
						canvas.translate(35, 35);
						myStaticLayout.draw(canvas);

						StaticLayout myStaticLayout2 = new StaticLayout(
								txtDesc, dPaint, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						// The description starts 6 pixels below the title's laid-out height.
						canvas.translate(0, myStaticLayout.getHeight() + 6);
						myStaticLayout2.draw(canvas);

						if (!txtPosition.equals("") && txtPosition.length() > 0) {
							// 需要显示位置
							Bitmap lbitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.loc_micro_red);
							// The marker icon is drawn 9 pixels below the description. The place
							// text is shifted 6 pixels down and icon width + 5 to the right, so it
							// starts beside the icon.
							canvas.drawBitmap(lbitmap, 0, myStaticLayout2
									.getHeight() + 9, null);
							// 显示位置
							StaticLayout myStaticLayout3 = new StaticLayout(
									txtPosition, lPaint, wordLineWidth,
									Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
							canvas.translate(lbitmap.getWidth() + 5,
									myStaticLayout2.getHeight() + 6);
							myStaticLayout3.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						// 保存临时图片
						String SDCard = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						// One fixed temporary file is overwritten on every share. createNewFile
						// throws if the directory is missing, and that exception turns into a
						// failed share.
						String filename = SDCard + "/moster/tmp/test.jpg";
						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);

						canvasResult.compress(
								Bitmap.CompressFormat.JPEG, 100, fOut);

						fOut.flush();

						fOut.close();

						// The Weibo upload sends the rebuilt text with the JPEG. The returned
						// status, or null, decides the toast.
						WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, fpic);
					} else {
						// 本地图址
						String BigImage = ImageHolder
								.getBigPicPath(picWeiBo);
						// If the full-size image is already on disk, it is used without a
						// download.
						File file = new File(BigImage);
						// 如果已经有了图片直接调用
						if ((file.exists()) && (!file.isDirectory())) {
							ImageFlag = true;
						} else if (!file.isDirectory()) {

							// 从服务器获得的图片
							String RemoteBigImage = ImageHolder
									.getRemoteBigPicPath(picWeiBo);

							// Fetches the full-size image, scales it to the display size and saves
							// it through ImageHolder, so the path from getBigPicPath then exists.
							URL url = new URL(RemoteBigImage);// 得到connection对象
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.connect();
							// 得到bitmap
							Bitmap bitmap = BitmapFactory
									.decodeStream(conn.getInputStream());
							conn.disconnect();

							// If decoding fails, bitmap is null, ImageFlag stays false and the
							// share yields no status.
							if (bitmap != null) {
								bitmap = bitmap = ImageHolder
										.ConvertBitmap(
												bitmap,
												Content.mDisplay
														.getWidth(),
												Content.mDisplay
														.getHeight());

								String fileName = "";
								String userfile = "";
								// Splits the picture path into its first folder and its file name.
								// For example, "u1/image/a.jpg" gives userfile "u1" and fileName
								// "a.jpg".
								if (picWeiBo != null && picWeiBo.length() != 0) {
									userfile = picWeiBo.substring(
											0,
											picWeiBo.indexOf("/"));
									fileName = picWeiBo
											.substring(picWeiBo
													.lastIndexOf("/") + 1);
								}

								if (ImageHolder.SaveRemoteBitmap(
										bitmap, userfile, fileName)) {
									// 本地图址
									BigImage = ImageHolder
											.getBigPicPath(picWeiBo);
									File file1 = new File(
											BigImage);
									// 如果已经有了图片直接调用
									if ((file1.exists())
											&& (!file1.isDirectory())) {
										ImageFlag = true;
									}
								}
							}
						}
						// Picture cards post only the title with the map or share link. The
						// description appears on the image, not in the text.
						if (ImageFlag) {
							if (latitude > 0 && longitude > 0) {
								String str = "";
								if (txtPosition.trim().length() > 0) {
									str = " " + txtPosition.trim().toString()
											+ ": ";
								}
								ContentWeiBo = "【" + txtTitle + "】" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude);
							} else {
								ContentWeiBo = "【" + txtTitle
										+ "】http://share.example/ ";
							}

							canvasBg = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.moster_weibo_bg);
							int width = canvasBg.getWidth();
							int height = canvasBg.getHeight();
							Paint mPaint = new Paint();
							mPaint.setAntiAlias(true);
							mPaint.setTextSize(16);
							mPaint.setColor(Color.BLUE);
							TextPaint tPaint = new TextPaint();
							tPaint.setTextSize(16); // 文字大小
							tPaint.setColor(Color.BLACK);// 文字颜色
							tPaint.setAntiAlias(true); // 边缘光滑
							TextPaint dPaint = new TextPaint();
							dPaint.setTextSize(12); // 文字大小
							dPaint.setColor(getResources().getColor(
									R.color.txtdesc));// 文字颜色
							dPaint.setAntiAlias(true); // 边缘光滑
							TextPaint lPaint = new TextPaint();
							lPaint.setTextSize(12); // 文字大小
							lPaint.setColor(getResources().getColor(
									R.color.txtposition));// 文字颜色
							lPaint.setAntiAlias(true); // 边缘光滑

							// The canvas takes the picture background's size, and the photo is
							// scaled to fit 370 by 370 at offset 35,35.
							canvasResult = Bitmap.createBitmap(width, height,
									Bitmap.Config.ARGB_8888);
							canvas = new Canvas(canvasResult);

							// 绘制背景
							canvas.drawBitmap(canvasBg, 0, 0, null);
							// 绘制需要发送的图片
							Bitmap image = BitmapFactory.decodeFile(BigImage);
							// 调整大小
							image = ImageHolder.ConvertBitmap(image, 370, 370);

							// 合成两个图片
							canvas.drawBitmap(image, 35, 35, null);

							// The title is placed 10 pixels under the photo: it starts at image
							// height + 45, and the photo itself starts at 35.
							StaticLayout myStaticLayout = new StaticLayout(
									txtTitle, tPaint, wordLineWidth,
									Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
							// 标题画在图片下方
							canvas.translate(35, image.getHeight() + 45);
							myStaticLayout.draw(canvas);

							StaticLayout myStaticLayout2 = new StaticLayout(
									txtDesc, dPaint, wordLineWidth,
									Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
							canvas
									.translate(0, myStaticLayout.getHeight() + 6);
							myStaticLayout2.draw(canvas);

							if (!txtPosition.equals("")
									&& txtPosition.length() > 0) {
								// 需要显示位置
								Bitmap lbitmap = BitmapFactory
										.decodeResource(getResources(),
												R.drawable.loc_micro_red);
								// Here the icon is offset by 6 pixels, the same as the place text,
								// unlike the 9 used on the text card.
								canvas.drawBitmap(lbitmap, 0,
										myStaticLayout2.getHeight() + 6, null);
								// 显示位置
								StaticLayout myStaticLayout3 = new StaticLayout(
										txtPosition, lPaint, wordLineWidth,
										Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F,
										false);
								canvas.translate(lbitmap.getWidth() + 5,
										myStaticLayout2.getHeight() + 6);
								myStaticLayout3.draw(canvas);
							}

							canvas.save(Canvas.ALL_SAVE_FLAG);
							canvas.restore();

							// 保存临时图片
							String SDCard = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath();
							String filename = SDCard + "/moster/tmp/test.jpg";
							File fpic = new File(filename);
							if (fpic.exists()) {
								fpic.delete();
							}
							fpic.createNewFile();
							FileOutputStream fOut = new FileOutputStream(fpic);

							canvasResult.compress(
									Bitmap.CompressFormat.JPEG, 100, fOut);

							fOut.flush();

							fOut.close();

							WeiBoStatus = WeiBoClient
									.uploadStatus(
											ContentWeiBo,
											fpic);
						}
					}
				} catch (Exception e) {
				}
				// Reached even when an exception was swallowed, which leaves WeiBoStatus null.
				isWork = false;
			}
			return WeiBoStatus;
		}

		@Override
		protected void onPostExecute(weibo4android.Status WeiBostatus) {

			mProgressDialog.dismiss();
			
			// 显示状态
			if (WeiBostatus == null) {
				ShowWeiboToast(-1);
			} else {
				
				int what = 0;
				
				// Reads the status text up to the first comma after the first '='. For
				// "A=null,B=x", tmp[1] is "null,B", the first field is "null", and the toast says
				// busy.
				String[] tmp = WeiBostatus.toString().split("=");
				if(tmp.length>=2){
					tmp = tmp[1].toString().split(",");
					if(tmp.length>=2){
						String str = tmp[0].toString().trim();
						if(str==null || str.equals("null")){
							what = 2; // 繁忙
						}
					}
				}
				// Any other status, including one that does not parse into two fields, counts as
				// success.
				if(what<2){
					what = 1;// 成功
				}
				
				ShowWeiboToast(what);
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is cancellable. Cancelling it calls cancel(false) on this task through
			// the listener set in onViewCreated.
			mProgressDialog.setMessage(getResources().getString(
					R.string.sring_shareing_weibo));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	/**
	 * Renders the long-pressed post as a JPEG card under the external storage "mostercard" folder,
	 * as a picture card when its image can be found or downloaded, otherwise as a text card.
	 * Returns "success" or null.
	 */
	public class LookupStoreCard extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			// The toast shows only while the list is still on its screen.
			if (result != null && null != getActivity()) {// 保存成功
				// 提示卡片保存位置
				String storeSucceed = String.format(getActivity().getString(
						R.string.string_storesuccess), Environment
								.getExternalStorageDirectory()
								.getAbsolutePath());
				// The toast message is built with the storage root and then gets the card folder
				// appended.
				storeSucceed += "/mostercard/";
				// 显示提示
				Toast.makeText(getActivity(), storeSucceed, Toast.LENGTH_SHORT)
						.show();
			} else if (result == null && null != getActivity()) {
				// 显示提示
				Toast.makeText(getActivity(),
						getActivity().getText(R.string.string_storefailure),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Set when a local full-size image is available; it selects the picture card.
				boolean ImageFlag = false;
				String ContentWeiBo;

				// 没有图片时生成文字卡片
				if (picWeiBo == null || picWeiBo.length() == 0) {
					if (latitude > 0 && longitude > 0) {
						String str = "";
						if (txtPosition.length() > 0) {
							str = " " + txtPosition.trim().toString() + ": ";
						}
						if (("【" + txtTitle + "】" + txtDesc.toString()
								.trim()).length() > 92) {
							int titleLength = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString()
									.substring(0, 92 - titleLength);
							ContentWeiBo = "【" + txtTitle + "】"
									+ contentBody.trim() + "...（" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						} else {
							ContentWeiBo = "【" + txtTitle + "】"
									+ txtDesc.toString().trim() + "（" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						}
					} else if (("【" + txtTitle + "】" + txtDesc.toString()
							.trim()).length() > 92) {
						int titleLength = txtTitle.toString().length() + 2;
						String contentBody = txtDesc.toString()
								.substring(0, 92 - titleLength);
						ContentWeiBo = "【" + txtTitle + "】"
								+ contentBody.trim() + "...http://share.example/ ";
					} else {
						ContentWeiBo = "【" + txtTitle + "】"
								+ txtDesc.toString().trim()
								+ "http://share.example/ ";
					}

					// The layout matches ShareWeiBoTask's text card: no-picture background, text
					// at 35,35, description 6 pixels under the title, and the place line after the
					// icon.
					canvasBg = BitmapFactory.decodeResource(getResources(),
							R.drawable.moster_weibo_nopic_bg);
					int width = canvasBg.getWidth();
					int height = canvasBg.getHeight();
					canvasResult = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					canvas = new Canvas(canvasResult);

					canvas.drawBitmap(canvasBg, 0, 0, null);
					TextPaint tPaint = new TextPaint();
					tPaint.setTextSize(16); // 文字大小
					tPaint.setColor(Color.BLACK);// 文字颜色
					tPaint.setAntiAlias(true); // 边缘光滑
					TextPaint dPaint = new TextPaint();
					dPaint.setTextSize(12); // 文字大小
					dPaint.setColor(getResources().getColor(R.color.txtdesc));// 文字颜色
					dPaint.setAntiAlias(true); // 边缘光滑
					TextPaint lPaint = new TextPaint();
					lPaint.setTextSize(12); // 文字大小
					lPaint.setColor(getResources().getColor(
							R.color.txtposition));// 文字颜色
					lPaint.setAntiAlias(true); // 边缘光滑

					StaticLayout myStaticLayout = new StaticLayout(txtTitle,
							tPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
							1.1F, 0.0F, false);
					canvas.translate(35, 35);
					myStaticLayout.draw(canvas);

					StaticLayout myStaticLayout2 = new StaticLayout(txtDesc,
							dPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
							1.1F, 0.0F, false);
					canvas.translate(0, myStaticLayout.getHeight() + 6);
					myStaticLayout2.draw(canvas);

					if (!txtPosition.equals("") && txtPosition.length() > 0) {
						// 需要显示位置
						Bitmap lbitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.loc_micro_red);
						canvas.drawBitmap(lbitmap, 0,
								myStaticLayout2.getHeight() + 9, null);
						// 显示位置
						StaticLayout myStaticLayout3 = new StaticLayout(
								txtPosition, lPaint, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						canvas.translate(lbitmap.getWidth() + 5, myStaticLayout2
								.getHeight() + 6);
						myStaticLayout3.draw(canvas);
					}

					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();

					// 保存图片到mostercard目录
					Date timeStart = new Date(System.currentTimeMillis());
					// Builds the name from year + 1900, month + 1, day, hour, minute and second,
					// without zero padding. Month index 2 gives "3", and two cards saved in the
					// same second share a name, so the second replaces the first.
					String fileNameStr = String.valueOf(timeStart.getYear()
							+ 1900)
							+ "_" + String.valueOf(timeStart.getMonth() + 1) + "_"
							+ String.valueOf(timeStart.getDate()) + "_"
							+ String.valueOf(timeStart.getHours()) + "_"
							+ String.valueOf(timeStart.getMinutes()) + "_"
							+ String.valueOf(timeStart.getSeconds());

					String SDCard = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String filename = SDCard + "/mostercard/" + fileNameStr
							+ ".jpg";
					// If a plain file already holds the folder's name, it is deleted and replaced
					// by a directory.
					File pathdir = new File(SDCard + "/mostercard/");
					// 判断目录是否存在
					if (pathdir.exists()) {
						if (!pathdir.isDirectory()) {
							// 如果是文件则删除
							pathdir.delete();
							pathdir.mkdirs();
						}
					} else {
						// 创建目录
						pathdir.mkdirs();
					}
					// An existing file of the same name is deleted and recreated.
					File fpic = new File(filename);
					if (fpic.exists()) {
						fpic.delete();
					}
					fpic.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fpic);

					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,
							fOut);

					fOut.flush();

					fOut.close();
					// Any non-null result makes onPostExecute show the saved path.
					return "success";
				}

				// 本地图址
				String BigImage = ImageHolder.getBigPicPath(picWeiBo);
				// Resolves the full-size image locally first and downloads it only when no file
				// exists at that path.
				File file = new File(BigImage);
				// 如果已经有了图片直接调用
				if ((file.exists()) && (!file.isDirectory())) {
					ImageFlag = true;
				} else if (!file.isDirectory()) {

					// 从服务器获得的图片
					String RemoteBigImage = ImageHolder
							.getRemoteBigPicPath(picWeiBo);

					URL url = new URL(RemoteBigImage);// 得到connection对象
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 得到bitmap
					Bitmap bitmap = BitmapFactory.decodeStream(conn
							.getInputStream());
					conn.disconnect();

					if (bitmap != null) {
						bitmap = bitmap = ImageHolder.ConvertBitmap(
								bitmap, Content.mDisplay
										.getWidth(),
								Content.mDisplay
										.getHeight());

						String fileName = "";
						String userfile = "";
						if (picWeiBo != null
								&& picWeiBo.length() != 0) {
							userfile = picWeiBo.substring(0, picWeiBo
									.indexOf("/"));
							fileName = picWeiBo.substring(picWeiBo
									.lastIndexOf("/") + 1);
						}

						if (ImageHolder.SaveRemoteBitmap(bitmap, userfile,
								fileName)) {
							// 本地图址
							BigImage = ImageHolder.getBigPicPath(picWeiBo);
							File file1 = new File(BigImage);
							// 如果已经有了图片直接调用
							if ((file1.exists()) && (!file1.isDirectory())) {
								ImageFlag = true;
							}
						}
					}
				}

				// 如果有图片生成图片卡片
				if (ImageFlag) {
					if (latitude > 0 && longitude > 0) {
						String str = "";
						if (txtPosition.trim().length() > 0) {
							str = " " + txtPosition.trim().toString() + ": ";
						}
						ContentWeiBo = "【" + txtTitle + "】" + str
								+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
								+ String.valueOf(latitude) + ","
								+ String.valueOf(longitude);
					} else {
						ContentWeiBo = "【" + txtTitle + "】http://share.example/ ";
					}

					canvasBg = BitmapFactory.decodeResource(getResources(),
							R.drawable.moster_weibo_bg);
					int width = canvasBg.getWidth();
					int height = canvasBg.getHeight();
					Paint mPaint = new Paint();
					mPaint.setAntiAlias(true);
					mPaint.setTextSize(16);
					mPaint.setColor(Color.BLUE);
					TextPaint tPaint = new TextPaint();
					tPaint.setTextSize(16); // 文字大小
					tPaint.setColor(Color.BLACK);// 文字颜色
					tPaint.setAntiAlias(true); // 边缘光滑
					TextPaint dPaint = new TextPaint();
					dPaint.setTextSize(12); // 文字大小
					dPaint
							.setColor(getResources().getColor(R.color.txtdesc));// 文字颜色
					dPaint.setAntiAlias(true); // 边缘光滑
					TextPaint lPaint = new TextPaint();
					lPaint.setTextSize(12); // 文字大小
					lPaint.setColor(getResources().getColor(
							R.color.txtposition));// 文字颜色
					lPaint.setAntiAlias(true); // 边缘光滑

					canvasResult = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					canvas = new Canvas(canvasResult);

					// 绘制背景
					canvas.drawBitmap(canvasBg, 0, 0, null);
					// 绘制需要发送的图片
					Bitmap image = BitmapFactory.decodeFile(BigImage);
					// 调整大小
					image = ImageHolder.ConvertBitmap(image, 370, 370);

					// 再弄点老香港电影的感觉
					image = Old(image);

					// 合成两个图片
					canvas.drawBitmap(image, 35, 35, null);

					// Before being drawn, the photo went through Old, which returns a same-sized
					// copy. The title sits 10 pixels below it, as in the share card.
					StaticLayout myStaticLayout = new StaticLayout(txtTitle,
							tPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
							1.1F, 0.0F, false);

					// 标题画在图片下方
					canvas.translate(35, image.getHeight() + 45);
					myStaticLayout.draw(canvas);

					StaticLayout myStaticLayout2 = new StaticLayout(txtDesc,
							dPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
							1.1F, 0.0F, false);
					canvas.translate(0, myStaticLayout.getHeight() + 6);
					myStaticLayout2.draw(canvas);

					if (!txtPosition.equals("") && txtPosition.length() > 0) {
						// 需要显示位置
						Bitmap lbitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.loc_micro_red);
						canvas.drawBitmap(lbitmap, 0,
								myStaticLayout2.getHeight() + 6, null);
						// 显示位置
						StaticLayout myStaticLayout3 = new StaticLayout(
								txtPosition, lPaint, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						canvas.translate(lbitmap.getWidth() + 5, myStaticLayout2
								.getHeight() + 6);
						myStaticLayout3.draw(canvas);
					}

					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();

					// 保存图片到mostercard目录
					Date timeStart = new Date(System.currentTimeMillis());
					String fileNameStr = String.valueOf(timeStart.getYear()
							+ 1900)

					+ "_" + String.valueOf(timeStart.getMonth() + 1) + "_"
							+ String.valueOf(timeStart.getDate()) + "_"
							+ String.valueOf(timeStart.getHours()) + "_"
							+ String.valueOf(timeStart.getMinutes()) + "_"
							+ String.valueOf(timeStart.getSeconds());

					String SDCard = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String filename = SDCard + "/mostercard/" + fileNameStr
							+ ".jpg";
					// The same folder preparation as in the text-card branch.
					File pathdir = new File(SDCard + "/mostercard/");
					// 判断目录是否存在
					if (pathdir.exists()) {
						if (!pathdir.isDirectory()) {
							// 如果是文件则删除
							pathdir.delete();
							pathdir.mkdirs();
						}
					} else {
						// 创建目录
						pathdir.mkdirs();
					}
					File fpic = new File(filename);
					if (fpic.exists()) {
						fpic.delete();
					}
					fpic.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fpic);

					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,
							fOut);

					fOut.flush();

					fOut.close();
					return "success";
				}

			} catch (Exception e) {
				// Any failure, such as a missing asset, a failed download or a file error, returns
				// null and shows the failure toast.
				return null;
			}

			// Reached when a picture path exists but no image file could be found or saved.
			return null;
		}

	}

	// 收藏任务
	private class doFavorite extends AsyncTask<String, Integer, Integer> {

		/**
		 * Post id as a string, sent to DoFavorite.
		 */
		private String Poid;

		public doFavorite(String Poid) {
			this.Poid = Poid;
		}

		/**
		 * 开始工作
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// "2" is passed as the last argument of DoFavorite.
			JSONObject json = null;
			int code = 0;
			json = MosterAPIHelper.getInstance().DoFavorite(getActivity(),
					Content.mUid, Content.mToken, Poid, "2");
			// Result code: 0 means no usable response, 1 means "Result" is "Success", 2 means any
			// other "Result" value. A response without "Result" stays 0.
			if (json != null && !json.has("SystemError")) {
				if (json.has("Result")) {
					try {
						String result = String.valueOf(json.get("Result"));
						if (result.equals("Success")) {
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
			// The dialog is not cancellable, so this runs only if the task is cancelled from code.
			pd.dismiss();
		}

		/**
		 * 工作执行之后
		 */
		@Override
		protected void onPostExecute(Integer result) {
			pd.dismiss();
			// 0 is reported as a network error, 1 as added, 2 as already a favorite.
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
			}

		}

		/**
		 * 工作执行之前
		 */
		@Override
		protected void onPreExecute() {
			// A non-cancellable dialog replaces pd and blocks input until the result arrives.
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}

	}

	// 投票任务
	private class doVote extends AsyncTask<String, String, String> {
		/**
		 * Row index of the voted post; the vote count at that index is raised on success.
		 */
		private int index = 0;
		private String Poid;
		/**
		 * Stays 0 for success. 1 and 3 mean already voted, 2 means failure.
		 */
		private int code = 0;

		public doVote(String Poid, int i) {
			this.Poid = Poid;
			this.index = i;
		}

		@Override
		protected String doInBackground(String... arg0) {

			JSONObject json = MosterAPIHelper.getInstance().doVote(
					getActivity(), Content.mUid, Content.mToken,
					String.valueOf(Poid));

			// A response without "SystemError" leaves code at 0, which means success.
			if (json != null && !json.has("SystemError")) {

			} else if (json == null) {
				// 没有返回结果按失败处理
				code = 2;
			} else {

				try {
					// Server code 500 or 306 maps to an "already voted" message. Any other code
					// counts as a failed vote.
					if (Integer.valueOf(json.getString("SystemError").toString()
							.trim()) == 500) {
						code = 1;
					} else if (Integer.valueOf(json.getString("SystemError")
							.toString().trim()) == 306) {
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
				// The displayed count is the post's numLike plus one. For example, "12" becomes
				// 13, and the adapter updates that row's view.
				int old = Integer.valueOf(remoteWindowItem.get(index)
						.getNumLike());
				old++;
				listItemAdapter.SetNewView(index, old);
				
				Toast.makeText(getActivity(),
						getText(R.string.string_votesuccess), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

		/**
		 * 工作执行之前
		 */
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
	 * Returns a new ARGB_8888 bitmap with bmp's size and pixels. It loads the asset overlay
	 * through AssertFile and scales it to bmp's size first; if that asset cannot be loaded,
	 * bitmap2 is null and the call throws.
	 */
	public Bitmap Old(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		AssetManager mngr = getActivity().getBaseContext().getAssets();
		Bitmap bitmap2 = AssertFile("style/mtxx_lomo1_2.jpg", mngr);

		// Scale factors stretch the overlay to exactly bmp's size. For example, a 740-pixel-wide
		// overlay over a 370-pixel-wide photo gets scaleWidth 0.5.
		float scaleWidth = ((float) width) / bitmap2.getWidth();
		float scaleHeight = ((float) height) / bitmap2.getHeight();

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		// 得到新的图片

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);

		// Row-major ARGB buffer for all of bmp's pixels, with stride equal to width.
		int[] pixels = new int[width * height];
		int[] pixelsMark = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
		resizedBitmap.getPixels(pixelsMark, 0, resizedBitmap.getWidth(), 0, 0,

				resizedBitmap.getWidth(), resizedBitmap.getHeight());
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		Log.d("ImageProcess", width + "   " + height);

		// 新建图片
		Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// 设置图片数据
		newBmp.setPixels(pixels, 0, width, 0, 0, width, height);

		// The returned bitmap is new; the caller's bmp is left unchanged.
		return newBmp;

	}

	/**
	 * Decodes one bitmap from the app's assets by path. Returns null when the asset cannot be
	 * opened or decoded, after printing the exception.
	 */
	public Bitmap AssertFile(String picname, AssetManager mngr) {
		Bitmap image = null;
		AssetManager am = mngr;
		try {
			String name = "LoadAssertsPic path=" + picname;
			// The path is relative to the assets root, for example "style/…".
			InputStream is = am.open(picname);
			image = BitmapFactory.decodeStream(is, null,
					new BitmapFactory.Options());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers must handle a null return.
		return image;
	}
}
