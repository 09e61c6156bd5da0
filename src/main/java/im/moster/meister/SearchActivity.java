/*
 * Searches posts by up to three tags, filtered by date and distance, shows the results in a paged
 * list, and offers actions on each post. Hot keywords are fetched once and cached in SmallDb under
 * "searchkey", then copied into three rows of ten buttons that fill the tag fields. A search runs
 * in doSearch, which caches each result page in SmallDb under "searchposts", keyed by page number.
 * readfilebyid then rebuilds or extends remoteWindowItem from that cache; the activity fields
 * isWork and nextpage coordinate the two. Long-pressing a post offers a vote, a tag search, a
 * favorite, a Weibo share or a map view, each run by its own AsyncTask or intent. Sharing draws
 * the post onto a bitmap, with a natively styled photo when one is available, and uploads it.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import im.moster.util.ImageHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;

/**
 * The AsyncTasks below read and write the activity's fields directly, so those fields carry state
 * between the UI thread and the background work.
 */
public class SearchActivity extends FragmentActivity {
	private View view;
	/**
	 * Shared by every instance; Old passes pixel arrays to it.
	 */
	private static JNI jni=new JNI();
	
	/**
	 * Drawing surface, background and output bitmap for the share image; ShareWeiBoTask reassigns
	 * all three on each run.
	 */
	private Canvas canvas;
	private Bitmap canvasBg;
	private Bitmap canvasResult;
	
	
	private ListView mListView;
	private doSearch mDoSearch;
	/**
	 * Progress bar inside the footer view, shown while a further page loads.
	 */
	private ProgressBar moreProgBar;
	private LayoutInflater inflater;
	private ProgressDialog mProgressDialog;
	/**
	 * Weibo token and secret, filled by isBindWeibo and read by ShareWeiBoTask, so the binding
	 * check must run before the task starts.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;

	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static SearchActivity mThis = null;
	private GeneralListViewListAdapter listItemAdapter;
	private Button btntag10,btntag11,btntag12,btntag13,btntag14,btntag15,btntag16,btntag17,btntag18,btntag19;
	private Button btntag20,btntag21,btntag22,btntag23,btntag24,btntag25,btntag26,btntag27,btntag28,btntag29;
	private Button btntag30,btntag31,btntag32,btntag33,btntag34,btntag35,btntag36,btntag37,btntag38,btntag39;
	private EditText tag1, tag2, tag3;
	private ScrollView linearLayout6;

	private Button searchItem1;
	private Button searchItem2;

	private ImageButton searchItemImg1;
	private ImageButton searchItemImg2;

	/**
	 * Tags offered by the long-press tag search; the dialog and its click handler both read this
	 * field, so it must keep the list built for the open dialog until an item is chosen.
	 */
	private String[] strList;

	/**
	 * Tag buttons per row, keyed 0 to 9; ReadKeyword fills at most as many keywords as a map
	 * holds.
	 */
	private Map<Integer, Button> btntag1 = new HashMap<Integer, Button>();
	private Map<Integer, Button> btntag2 = new HashMap<Integer, Button>();
	private Map<Integer, Button> btntag3 = new HashMap<Integer, Button>();

	/**
	 * Static, so the keyword lists outlive the activity; ReadKeyword clears them before refilling.
	 */
	private static ArrayList<String> listtag1 = new ArrayList<String>();
	private static ArrayList<String> listtag2 = new ArrayList<String>();
	private static ArrayList<String> listtag3 = new ArrayList<String>();

	/**
	 * Posts in list order; row positions and row ids are both used as indexes into this list.
	 */
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	/**
	 * True while the footer view is attached to the list, so it is never added or removed twice.
	 */
	private boolean isAddMore = false;
	/**
	 * True while a doSearch task runs; Renew and the footer click start nothing while it is set.
	 */
	private boolean isWork = false;
	/**
	 * Cache key of the next page to store. The server page requested is one less, so the first
	 * page is server page 0, cached under key 1.
	 */
	private int nextpage = 1;
	
	/**
	 * Item indexes picked in the date and distance dialogs, sent unchanged with each search; both
	 * stay 0 until the user picks.
	 */
	private int DateRange = 0;
	private int Range = 0;
	/**
	 * Set only by GoToMapView from a post's GPS string; the share code adds a map link only when
	 * both values are positive.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	/**
	 * Progress dialog shared by the tasks; renewing searches, doFavorite and doVote each replace
	 * it in onPreExecute.
	 */
	private ProgressDialog pd = null;
	
	private ShareWeiBoTask mShareWeiBoTask;
	private String contentWeiBo = null;
	private String picWeiBo = null;
	private String txtDesc = "";
	private String txtPosition = "";
	private String txtTitle = "";
	/**
	 * Wrap width in pixels for every StaticLayout drawn on the share image.
	 */
	private int wordLineWidth = 380;

	static {
		// Both libraries load when the class is initialised, before Old can call into jni.
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresults);
		mThis = this;
		
		mListView = (ListView) findViewById(R.id.list);
		// The scroll cache hint is transparent.
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDividerHeight(0);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Footer view that loads more results; it is not attached here, because readfilebyid adds
		// and removes it.
		view = inflater.inflate(R.layout.footmore, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);
		searchItem1 = (Button) findViewById(R.id.btnitem1);
		searchItem2 = (Button) findViewById(R.id.btnitem2);

		searchItemImg1 = (ImageButton) findViewById(R.id.imgbtnitem1);
		searchItemImg2 = (ImageButton) findViewById(R.id.imgbtnitem2);

		searchItem1.setOnClickListener(new OnClickListener() {
			// The filter labels are read once, when the listener is created; the index of the
			// chosen item becomes DateRange.
			String[] strList = getResources().getStringArray(R.array.time);

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this).setTitle("\u6309\u53d1\u5e03\u65f6\u95f4\u7b5b\u9009").setItems(strList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DateRange = which;
						// Index 0 is shown with a fixed prefix taken from the escaped string;
						// other entries are shown as listed.
						if (which == 0) {
							searchItem1.setText("\u65f6\u95f4\uff1a" + strList[which]);
						} else {
							searchItem1.setText(strList[which]);
						}
					}
				}).show();
			}
		});

		// The image button opens the same date dialog and relabels the text button, not itself.
		searchItemImg1.setOnClickListener(new OnClickListener() {
			String[] strList = getResources().getStringArray(R.array.time);

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(SearchActivity.this).setTitle("\u6309\u53d1\u5e03\u65f6\u95f4\u7b5b\u9009").setItems(strList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DateRange = which;
						if (which == 0) {
							searchItem1.setText("\u65f6\u95f4\uff1a" + strList[which]);
						} else {
							searchItem1.setText(strList[which]);
						}
					}
				}).show();

			}
		});

		// Distance filter, following the same pattern as the date dialog but storing the chosen
		// index in Range.
		searchItem2.setOnClickListener(new OnClickListener() {
			String[] strList = getResources().getStringArray(R.array.distance);

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this).setTitle("\u6309\u8ddd\u79bb\u7b5b\u9009").setItems(strList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Range = which;
						if (which == 0) {
							searchItem2.setText("\u8ddd\u79bb\uff1a" + strList[which]);
						} else {
							searchItem2.setText(strList[which]);
						}
					}
				}).show();
			}
		});

		// Image-button twin of the distance button; it also relabels searchItem2.
		searchItemImg2.setOnClickListener(new OnClickListener() {
			String[] strList = getResources().getStringArray(R.array.distance);

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this).setTitle("\u6309\u8ddd\u79bb\u7b5b\u9009").setItems(strList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Range = which;
						if (which == 0) {
							searchItem2.setText("\u8ddd\u79bb\uff1a" + strList[which]);
						} else {
							searchItem2.setText(strList[which]);
						}
					}
				}).show();

			}
		});
		// Reused for every Weibo share; cancelling it asks the running share task to stop.
		mProgressDialog = new ProgressDialog(SearchActivity.this);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog)
			{
				// cancel(false) does not interrupt an upload already in progress; once
				// doInBackground returns, AsyncTask calls onCancelled instead of onPostExecute.
				mShareWeiBoTask.cancel(false);
			}
		});
		// Long press on a post: vote, search by tag, favorite, share to Weibo or show on map
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			String[] strListFive = getResources().getStringArray(R.array.list_long_pressed);
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					final int i, final long l) {
				// The footer row has id -1 and gets no menu.
				if (l != -1) {
					new AlertDialog.Builder(SearchActivity.this)
							.setTitle(getText(R.string.string_more_function))
							.setItems(strListFive,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Share state left over from an earlier menu use is
											// cleared before any choice runs.
											picWeiBo = null;
											txtPosition = "";
											switch (which) {
											// The row id serves as the index into remoteWindowItem
											// and is passed on, so doVote can update that row's
											// count.
											case 0:
												new doVote(String
														.valueOf(remoteWindowItem
																.get((int) l)
																.getPoid()),
														(int) l).execute();

												break;
											case 1:
												String str1 = remoteWindowItem
														.get((int) l).getTag1();
												String str2 = remoteWindowItem
														.get((int) l).getTag2();
												String str3 = remoteWindowItem
														.get((int) l).getTag3();
												// With no first tag the dialog lists only the second
												// and third tags, so the indexes shift by one.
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
														SearchActivity.this)
														.setTitle(
																getResources()
																		.getString(
																				R.string.string_search_tag))
														.setItems(
																strList,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int item) {
																		// selectCount becomes the "id" extra, which onCreate
																		// maps to tag field 0, 1 or 2. With three tags the
																		// item index is used directly; with two, item 0 is
																		// the second tag and maps to field 1, and item 1
																		// maps to field 2.
																		int selectCount = 1;
																		String SelectStr = null;
																		if (strList.length == 3) {
																			selectCount = item;
																			SelectStr = strList[item];
																		} else {
																			if (strList.length == 2) {
																				selectCount = item + 1;
																				SelectStr = strList[item];
																			}
																		}
																		// Opens a new SearchActivity on top of this one with
																		// the chosen tag prefilled; the new instance does
																		// not search until the user taps the search button.
																		Intent intentSearch = new Intent();
																		intentSearch.setClass(getApplicationContext(), SearchActivity.class);
																		intentSearch.putExtra("id",selectCount);
																		intentSearch.putExtra("idStr",SelectStr);
																		startActivity(intentSearch);
																	}
																}).show();
												break;
											case 2:
												// Guests get the registration prompt instead of a
												// favorite request.
												if (Content.isGuest) {
													showRegDialog();
													break;
												}
												new doFavorite(String
														.valueOf(remoteWindowItem
																.get((int) l)
																.getPoid()))
														.execute();
												break;
											case 3:
												// The large picture path comes from replacing
												// "thumb" with "image" in the thumbnail path.
												if (remoteWindowItem.get((int) l).getUriPic().length() > 0) {
													picWeiBo = remoteWindowItem.get((int) l).getUriPic().replace("thumb", "image");
												}
												// The place name and a Google Maps link are added
												// only when an earlier map view stored positive
												// coordinates; otherwise the text ends with a fixed
												// link.
												if(latitude > 0 && longitude > 0) {
													String str = "";
													if (remoteWindowItem.get((int) l).getPlocat().length() > 0) {
														str = " " + remoteWindowItem.get((int) l).getPlocat().trim().toString() + ": ";
														txtPosition = remoteWindowItem.get((int) l).getPlocat().trim().toString();
													}
													
													contentWeiBo = "\u3010" + remoteWindowItem.get((int) l).getPoTitle().trim() + "\u3011" + remoteWindowItem.get((int) l).getPoDesc().trim() 
														+ "\uff08" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+String.valueOf(latitude)+ "," + String.valueOf(longitude) + " \uff09";
												} else {
													contentWeiBo = "\u3010" + remoteWindowItem.get((int) l).getPoTitle().trim() + "\u3011" 
														+ remoteWindowItem.get((int) l).getPoDesc().trim().trim() + "http://shareapp.example/ ";
												}
												// ShareWeiBoTask rebuilds its text from these plain
												// fields, not only from contentWeiBo.
												txtDesc = remoteWindowItem.get((int) l).getPoDesc().trim();
												txtTitle = remoteWindowItem.get((int) l).getPoTitle().trim();
												
												// isBindWeibo also loads the token and secret that
												// ShareWeiBoTask uses, so this check must come
												// before the task.
												if (!isBindWeibo()) {
													// Users without a binding are sent to YanZhengWeiBo;
													// the share itself is not resumed afterwards and
													// must be started again.
													new AlertDialog.Builder (SearchActivity.this)
														.setTitle(getResources().getString(R.string.string_warning))
														.setMessage(getResources().getString(R.string.string_must_bind_weibo))
														.setPositiveButton(getResources().getString(R.string.string_ok),
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {
																	Intent intent = new Intent();
																	intent.setClass(getApplicationContext(), YanZhengWeiBo.class);
																	startActivity(intent);
																}
														}).setNegativeButton(getResources().getString(R.string.string_cancel),
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {/* User clicked Cancel */}
														}).show();
												} else {						
													new AlertDialog.Builder (SearchActivity.this)
														.setTitle(getResources().getString(R.string.string_prompt))
														.setMessage(getResources().getString(R.string.string_share_to_weibo))
														.setPositiveButton(getResources().getString(R.string.string_ok), 
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {
																	// A new task is created each time, because an
																	// AsyncTask can execute only once.
																	mShareWeiBoTask = new ShareWeiBoTask();
																	mShareWeiBoTask.execute();
																}
														}).setNegativeButton(getResources().getString(R.string.string_cancel), 
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {/* User clicked Cancel */}
														}).show();
												}
												break;
											case 4:
												// GoToMapView also stores the post's coordinates,
												// which later shares reuse.
												GoToMapView((int) l);
												break;
											}
										}

									}).show();
				}
				// A post's long press is consumed, so the release opens no post behind the menu.
				return l != -1;
			}
		});

		// Keyword panel, shown when a tag field is tapped and hidden when a search starts.
		linearLayout6 = (ScrollView) findViewById(R.id.linearLayout6);
		btntag10 = (Button) findViewById(R.id.tag10);
		btntag11 = (Button) findViewById(R.id.tag11);
		btntag12 = (Button) findViewById(R.id.tag12);
		btntag13 = (Button) findViewById(R.id.tag13);
		btntag14 = (Button) findViewById(R.id.tag14);
		btntag15 = (Button) findViewById(R.id.tag15);
		btntag16 = (Button) findViewById(R.id.tag16);
		btntag17 = (Button) findViewById(R.id.tag17);
		btntag18 = (Button) findViewById(R.id.tag18);
		btntag19 = (Button) findViewById(R.id.tag19);

		// Keys 0 to 9 give ReadKeyword and the click handlers a fixed order for each row.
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

		btntag20 = (Button) findViewById(R.id.tag20);
		btntag21 = (Button) findViewById(R.id.tag21);
		btntag22 = (Button) findViewById(R.id.tag22);
		btntag23 = (Button) findViewById(R.id.tag23);
		btntag24 = (Button) findViewById(R.id.tag24);
		btntag25 = (Button) findViewById(R.id.tag25);
		btntag26 = (Button) findViewById(R.id.tag26);
		btntag27 = (Button) findViewById(R.id.tag27);
		btntag28 = (Button) findViewById(R.id.tag28);
		btntag29 = (Button) findViewById(R.id.tag29);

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

		btntag30 = (Button) findViewById(R.id.tag30);
		btntag31 = (Button) findViewById(R.id.tag31);
		btntag32 = (Button) findViewById(R.id.tag32);
		btntag33 = (Button) findViewById(R.id.tag33);
		btntag34 = (Button) findViewById(R.id.tag34);
		btntag35 = (Button) findViewById(R.id.tag35);
		btntag36 = (Button) findViewById(R.id.tag36);
		btntag37 = (Button) findViewById(R.id.tag37);
		btntag38 = (Button) findViewById(R.id.tag38);
		btntag39 = (Button) findViewById(R.id.tag39);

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

		tag1 = (EditText) findViewById(R.id.editTag1);
		tag2 = (EditText) findViewById(R.id.editTag2);
		tag3 = (EditText) findViewById(R.id.editTag3);

		// A tag passed in by another search result prefills the matching field
		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when "id" is absent, so an extras bundle without it fills the first
		// field.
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

		// Tapping any tag field reveals the keyword panel.
		tag1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				linearLayout6.setVisibility(View.VISIBLE);
			}
		});
		tag2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				linearLayout6.setVisibility(View.VISIBLE);
			}
		});
		tag3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				linearLayout6.setVisibility(View.VISIBLE);
			}
		});

		// Each keyword button copies its label into its row's field and turns yellow; a later
		// click in the same row overwrites the field.
		btntag1.get(0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(0).getText());
				btntag1.get(0).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(1).getText());
				btntag1.get(1).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(2).getText());
				btntag1.get(2).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(3).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(3).getText());
				btntag1.get(3).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(4).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(4).getText());
				btntag1.get(4).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(5).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(5).getText());
				btntag1.get(5).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(6).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(6).getText());
				btntag1.get(6).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(7).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(7).getText());
				btntag1.get(7).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(8).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(8).getText());
				btntag1.get(8).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag1.get(9).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag1.setText(btntag1.get(9).getText());
				btntag1.get(9).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});

		// The second row fills tag2 the same way.
		btntag2.get(0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(0).getText());
				btntag2.get(0).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(1).getText());
				btntag2.get(1).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(2).getText());
				btntag2.get(2).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(3).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(3).getText());
				btntag2.get(3).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(4).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(4).getText());
				btntag2.get(4).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(5).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(5).getText());
				btntag2.get(5).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(6).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(6).getText());
				btntag2.get(6).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(7).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(7).getText());
				btntag2.get(7).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(8).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(8).getText());
				btntag2.get(8).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag2.get(9).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag2.setText(btntag2.get(9).getText());
				btntag2.get(9).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});

		// The third row fills tag3 the same way.
		btntag3.get(0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(0).getText());
				btntag3.get(0).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(1).getText());
				btntag3.get(1).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(2).getText());
				btntag3.get(2).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(3).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(3).getText());
				btntag3.get(3).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(4).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(4).getText());
				btntag3.get(4).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(5).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(5).getText());
				btntag3.get(5).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(6).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(6).getText());
				btntag3.get(6).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(7).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(7).getText());
				btntag3.get(7).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(8).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(8).getText());
				btntag3.get(8).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});
		btntag3.get(9).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tag3.setText(btntag3.get(9).getText());
				btntag3.get(9).setTextColor(
						getResources().getColor(R.color.yellow));
			}
		});

		// A search starts only if at least one trimmed field has text.
		ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
		ibSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (tag1.getText().toString().trim().length() > 0 
						|| tag2.getText().toString().trim().length() > 0
						|| tag3.getText().toString().trim().length() > 0) 
				{
					Renew();
				}
			}
		});
		// Dismissing this dialog cancels a running search; renewing searches replace pd with a
		// dialog of their own.
		pd = new ProgressDialog(SearchActivity.this);
		pd.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (mDoSearch != null && isWork) {
					mDoSearch.cancel(false);
				}
			}
		});
		
		// The footer (id -1) loads the next page; other rows open the post
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long l) {
				// The footer at position 0 means the list holds no posts, so no further page is
				// requested; nor is one while a search runs.
				if (l == -1) {
					if (position != 0 && !isWork) {
						// This task is not stored in mDoSearch; only the shared isWork flag keeps
						// it from overlapping another search.
						new doSearch(tag1.getText().toString().trim(), tag2
								.getText().toString().trim(), tag3.getText()
								.toString().trim(), false).execute();
					}
				} else {
					// Every field of the tapped post goes to ContentActivity through the extras.
					Bundle bundle = new Bundle();
					bundle.putInt("src", 0);
					bundle.putInt("pouid", remoteWindowItem.get(position)
							.getUserid());
					bundle.putInt("PoId", remoteWindowItem.get(position)
							.getPoid());
					bundle.putString("PoTag1", remoteWindowItem.get(position)
							.getTag1());
					bundle.putString("PoTag2", remoteWindowItem.get(position)
							.getTag2());
					bundle.putString("PoTag3", remoteWindowItem.get(position)
							.getTag3());
					bundle.putString("PostTitle", remoteWindowItem
							.get(position).getPoTitle());
					bundle.putString("Poster", remoteWindowItem.get(position)
							.getPoster());
					bundle.putString("VoteNumeric", remoteWindowItem.get(
							position).getNumLike());
					bundle.putInt("Voted", remoteWindowItem.get(position)
							.getBtnLikeClick());
					bundle.putString("ImageUri", remoteWindowItem
							.get(position).getUriPic());
					bundle.putString("PostBody", remoteWindowItem
							.get(position).getPoDesc());
					bundle.putString("PostLocation", remoteWindowItem.get(
							position).getPlocat());
					bundle.putString("PostDate", remoteWindowItem.get(
							position).getPodate());
					bundle.putString("GPSLocation", remoteWindowItem.get(
							position).getPoGPS());
					bundle.putString("PostCommentCount", remoteWindowItem.get(
							position).getPoComt());
					Intent intent = new Intent(SearchActivity.this,
							ContentActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Use cached hot keywords if present, otherwise fetch them
		if (CheckSearchKey()) {
			// A cache hit fills the buttons right away, without a network call.
			ReadKeyword();
		} else {
			new doSearchKey().execute();
		}
	}

	/**
	 * Starts a first-page search; it is ignored while isWork is set, so a second tap during a
	 * search does nothing.
	 */
	private void Renew() {
		if (!isWork) {
			linearLayout6.setVisibility(View.GONE);
			// Any earlier task object is cancelled before a new one replaces it in mDoSearch.
			if(mDoSearch != null) mDoSearch.cancel(false);
			mDoSearch = new doSearch(tag1.getText().toString().trim(), tag2
					.getText().toString().trim(), tag3.getText().toString()
					.trim(), true);
			mDoSearch.execute();
		}
	}

	/**
	 * Back finishes the activity directly and the menu key is swallowed; both return false, and
	 * other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;

		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * True only when this user's cached keyword entry has a "Results" key.
	 */
	private boolean CheckSearchKey() {
		boolean Ready = false;
		JSONObject json = SmallDb.getInstance().SelectDb("searchkey",
				Content.mUid, null);
		if (json != null) {
			if (json.has("Results")) {
				Ready = true;
			}
		}
		return Ready;
	}

	// Fills the three tag button rows from the cached hot keywords
	private void ReadKeyword() {
		// Keywords are grouped by HotKeyType 0, 1 or 2 into the three rows; other types are
		// skipped.
		JSONObject json = SmallDb.getInstance().SelectDb("searchkey",
				Content.mUid, null);
		if (json != null) {
			if (json.has("Results")) {
				JSONArray jsonarray;
				JSONObject jsonobj;
				listtag1.clear();
				listtag2.clear();
				listtag3.clear();
				try {
					jsonarray = json.getJSONArray("Results");
					for (int j = 0; j < jsonarray.length(); j++) {
						jsonobj = jsonarray.getJSONObject(j);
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
					// Each loop stops at the shorter of list and row. For example, 12 keywords of
					// one type fill the 10 buttons and drop the last 2, while 4 keywords leave
					// buttons 4 to 9 unchanged.
					for (int j = 0; j < listtag1.size() && j < btntag1.size(); j++) {
						btntag1.get(j).setText(listtag1.get(j));
					}
					for (int j = 0; j < listtag2.size() && j < btntag2.size(); j++) {
						btntag2.get(j).setText(listtag2.get(j));
					}
					for (int j = 0; j < listtag3.size() && j < btntag3.size(); j++) {
						btntag3.get(j).setText(listtag3.get(j));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the hot keywords and replaces the cached copy. Its own isWork field hides the
	 * activity's field, so this task does not block searches.
	 */
	private class doSearchKey extends AsyncTask<Void, Void, JSONObject> {
		private boolean isWork = false;

		public doSearchKey() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			if (!isWork) {
				isWork = true;
				json = MosterAPIHelper.getInstance().getHotkey(
						getApplicationContext(), Content.mUid, Content.mToken,
						"-1");
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A missing response is reported as error code 0; otherwise the server's SystemError
			// value is shown.
			if (result == null || result.has("SystemError")) {
				int SystemError = 0;
				if (result != null) {
					if (result.has("SystemError")) {
						try {
							SystemError = result.getInt("SystemError");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				MosterAPIException.ShowApiExpception(getApplicationContext(),
						SystemError);
			} else {
				// The old entry is deleted before the insert, so the cache holds one keyword entry
				// per user.
				SmallDb.getInstance().DeleteDb("searchkey", Content.mUid, null);
				SmallDb.getInstance().InsertDb("searchkey", Content.mUid, null,
						result);
				ReadKeyword();
			}
		}
	}

	/**
	 * Runs one tag search. A renew starts from the first page and rebuilds the list; otherwise the
	 * next page is appended. It reads and sets the activity's isWork field.
	 */
	private class doSearch extends AsyncTask<Void, Void, JSONObject> {

		private String txtTag1;
		private String txtTag2;
		private String txtTag3;
		private String Latitude;
		private String Longitude;
		private boolean isRenew = false;

		public doSearch(String tag1, String tag2, String tag3, boolean renew) {
			txtTag1 = tag1;
			txtTag2 = tag2;
			txtTag3 = tag3;
			isRenew = renew;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			// If another search is already marked as working, this returns null, and onPostExecute
			// treats that as a failed request.
			if (!isWork) {
				isWork = true;
				// Without a known location both coordinates are sent as "0".
				if (Content.mlocation == null) {
					Latitude = "0";
					Longitude = "0";
				} else {
					Latitude = String.valueOf(Content.mlocation.getLatitude())
							.toString();
					Longitude = String.valueOf(
							Content.mlocation.getLongitude()).toString();
				}

				// A new search drops the cached result pages and starts at page 0
				int page = nextpage - 1;
				if (isRenew) {
					page = 0;
					// For example, after three pages nextpage is 4, so keys 1 to 3 are deleted and
					// the request goes out for page 0.
					for (int i = 1; i < nextpage; i++) {
						SmallDb.getInstance().DeleteDb("searchposts",
								Content.mUid, String.valueOf(i).toString());
					}
					nextpage = 1;
				}
				json = MosterAPIHelper.getInstance().SearchPostByTag(
						getApplicationContext(), Content.mUid, Content.mToken,
						txtTag1, txtTag2, txtTag3, String.valueOf(page),
						Latitude, Longitude, DateRange, Range);
			}
			return json;
		}

		@Override
		protected void onPreExecute() {
			// A renew shows a cancelable progress dialog. A "more" request only shows the footer's
			// progress bar.
			if (isRenew) {
				pd = new ProgressDialog(SearchActivity.this);
				pd.setMessage(getString(R.string.string_searching));
				pd.setIndeterminate(true);
				pd.setCancelable(true);
				pd.show();
			} else {
				moreProgBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Error handling matches doSearchKey. nextpage is left unchanged, so the next request
			// asks for the same page again.
			if (result == null || result.has("SystemError")) {
				int SystemError = 0;
				if (result != null) {
					if (result.has("SystemError")) {
						try {
							SystemError = result.getInt("SystemError");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				MosterAPIException.ShowApiExpception(getApplicationContext(),
						SystemError);
			} else {
				// A renew starts with nextpage at 1: the result is cached under key 1, nextpage
				// becomes 2, and readfilebyid(2, 1) rebuilds the list from key 1. A later request
				// for more sends page 1, caches under key 2, and readfilebyid(3, 2) appends only
				// key 2.
				SmallDb.getInstance().InsertDb("searchposts", Content.mUid,
						String.valueOf(nextpage).toString(), result);
				int start = nextpage;
				nextpage++;
				if (isRenew) {
					start = 1;
				} else {
					moreProgBar.setVisibility(View.INVISIBLE);
				}
				readfilebyid(nextpage, start);
			}
			// Cleared on both paths so that later searches can start; pd is dismissed even after a
			// request for more, where no dialog was shown.
			isWork = false;
			pd.dismiss();
		}
	}
	
	/**
	 * Reads this user's cached Weibo credentials. Returns true only when both keys exist, and
	 * fills utokenWeibo and secretWeibo as a side effect.
	 */
	private boolean isBindWeibo() {
		boolean isBind = false;
		JSONObject jsonToken = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
		if(jsonToken != null && jsonToken.has("weibo_token") && jsonToken.has("weibo_secret")) {
			isBind = true;
			try {
				utokenWeibo = jsonToken.getString("weibo_token");
				secretWeibo = jsonToken.getString("weibo_secret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isBind;
	}
	
	// Renders the post onto a share image and uploads it to Weibo
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {
		/**
		 * A flag of its own, separate from the activity's search flag.
		 */
		private boolean isWork = false;
		/**
		 * True once the large picture is confirmed on local storage, whether from the cache or
		 * after a download.
		 */
		private boolean ImageFlag = false;
		
		protected void onCancelled() {
			// Closes the share dialog opened in onPreExecute.
			mProgressDialog.dismiss();
			if (isWork) {
				if(! ImageFlag && picWeiBo != null) {
					try {
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory()) {
							file.delete();
						}
					} catch (Exception e) {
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
					// Only content with non-ASCII characters gets encoded here
					if(contentWeiBo.getBytes().length != contentWeiBo.length()) {
						ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
					}
					// The text-only card is drawn only when encoding produced text and no picture
					// is attached; every other case takes the picture branch.
					if(ContentWeiBo != null && picWeiBo == null) {
						if(latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.length() > 0) {
								str = " " + txtPosition.trim().toString() + ": ";
							}
							ContentWeiBo = "\u3010" + txtTitle + "\u3011" + txtDesc.toString().trim();
							// With coordinates the limit is 92 characters. The description is cut
							// so the bracketed title (its length plus 2 for the brackets) and the
							// body total 92, followed by "..." and the map link; a 10-character
							// title leaves 80 description characters.
							if(ContentWeiBo.length() > 92) {
								int titleLength = txtTitle.toString().length()+2;
								String contentBody = txtDesc.toString().substring(0, 92 - titleLength);
								ContentWeiBo = "\u3010" + txtTitle + "\u3011" + contentBody.trim() + "..." + "\uff08" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+String.valueOf(latitude)+ "," + String.valueOf(longitude) + " \uff09";
							}
						} else {
							ContentWeiBo = "\u3010" + txtTitle + "\u3011" + txtDesc.toString().trim();
							// Without coordinates the text may reach 110 characters before it is
							// cut, but the cut still keeps 92 minus the bracketed title length.
							if(ContentWeiBo.length() > 110) {
								int titleLength = txtTitle.toString().length()+2;
								String contentBody = txtDesc.toString().substring(0, 92 - titleLength);
								ContentWeiBo = "\u3010" + txtTitle + "\u3011" + contentBody.trim() + "..." + "http://shareapp.example/ ";
							}
						}
						// The card is the background resource at full size, with text drawn over
						// it.
						canvasBg = BitmapFactory.decodeResource(getResources(), R.drawable.moster_weibo_nopic_bg);
						
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();
						canvasResult = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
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
						lPaint.setColor(getResources().getColor(R.color.txtposition));
						lPaint.setAntiAlias(true);
						
						StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth, Alignment.ALIGN_NORMAL,1.1F,0.0F,false);
						// The title starts 35 px in from the top-left corner; each later block is
						// placed by translating below the previous layout's height plus 6 px.
						canvas.translate(35,35);
						layout.draw(canvas);
						
						StaticLayout descLayout = new StaticLayout(txtDesc, dPaint, wordLineWidth, Alignment.ALIGN_NORMAL,1.1F,0.0F,false);
						canvas.translate(0, layout.getHeight()+6);
						descLayout.draw(canvas);
						
						// The location line is drawn only for a non-empty place: the pin icon on
						// the left, the text moved right by the icon width plus 5 px.
						if (!txtPosition.equals("") && txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
							canvas.drawBitmap(loc, 0, descLayout.getHeight()+9, null);
							StaticLayout locLayout = new StaticLayout(txtPosition, lPaint, wordLineWidth, Alignment.ALIGN_NORMAL,1.1F,0.0F,false);
							canvas.translate(loc.getWidth()+5, descLayout.getHeight()+6);
							locLayout.draw(canvas);
						}
						
						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();
						// The card is written as a JPEG at quality 100 to one fixed file on
						// external storage, replacing the previous share's file, and is then
						// uploaded with the text.
						String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						String filename = SDCard + "/moster/tmp/test.jpg";
						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,fOut);
						fOut.flush();
						fOut.close();
						WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, fpic);
					} else {
						// Use the locally cached large picture, downloading it first if needed
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory()) {
							ImageFlag = true;
						} else {
							if (!file.isDirectory()) {
								// When the picture is not cached, it is downloaded, passed through
								// ConvertBitmap with the screen size, and saved, so the cached
								// path can be checked again afterwards.
								BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
								HttpURLConnection conn = (HttpURLConnection) new URL(BigImage).openConnection();
								conn.connect();
								Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
								conn.disconnect();
								if (bitmap != null) {
									bitmap = ImageHolder.ConvertBitmap(bitmap,Content.mDisplay.getWidth(), Content.mDisplay.getHeight());
									String fileName = "";
									String userfile = "";
									// The save location comes from the picture path: the text
									// before the first '/' and after the last '/'. For
									// "u1/a/b.jpg" these are "u1" and "b.jpg".
									if (picWeiBo != null&& picWeiBo.length() != 0) {
										userfile = picWeiBo.substring(0,picWeiBo.indexOf("/"));
										fileName = picWeiBo.substring(picWeiBo.lastIndexOf("/") + 1);
									}
									if (ImageHolder.SaveRemoteBitmap(bitmap,userfile, fileName)) {
										BigImage = ImageHolder.getBigPicPath(picWeiBo);
										File savedFile = new File(BigImage);
										if (savedFile.exists() && !savedFile.isDirectory()) {
											ImageFlag = true;
										}
									}
								}
							}
						}
						// Without a local picture nothing is uploaded, and the task returns null,
						// which shows as a failure toast.
						if (ImageFlag) {
							if(latitude > 0 && longitude > 0) {
								String str = "";
								if (txtPosition.trim().length() > 0) {
									str = " " + txtPosition.trim().toString() + ": ";
								}
								// With a picture the text holds only the bracketed title and
								// either the place and map link or a fixed link; the description
								// appears on the image instead.
								ContentWeiBo = "\u3010" + txtTitle + "\u3011" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+String.valueOf(latitude)+ "," + String.valueOf(longitude);
							} else {
								ContentWeiBo = "\u3010" + txtTitle + "\u3011" + "http://shareapp.example/ ";
							}
							
							canvasBg = BitmapFactory.decodeResource(getResources(), R.drawable.moster_weibo_bg);
							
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
							dPaint.setColor(getResources().getColor(R.color.txtdesc));
							dPaint.setAntiAlias(true);
							
							TextPaint lPaint = new TextPaint();
							lPaint.setTextSize(12);
							lPaint.setColor(getResources().getColor(R.color.txtposition));
							lPaint.setAntiAlias(true);
							
							canvasResult = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
							canvas = new Canvas(canvasResult);
							canvas.drawBitmap(canvasBg, 0, 0, null);

							// The photo goes through ConvertBitmap with 370 by 370, is styled by
							// Old, and is drawn at (35, 35).
							Bitmap image=BitmapFactory.decodeFile(BigImage);
							image = ImageHolder.ConvertBitmap(image,370,370);
							image = Old(image);
							canvas.drawBitmap(image, 35, 35, null);
							
							StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth, Alignment.ALIGN_NORMAL,1.1F,0.0F,false);
							// Text starts 10 px below the photo: the photo's top is at 35, so its
							// height plus 45 leaves that gap.
							canvas.translate(35,image.getHeight()+45);
							layout.draw(canvas);
							StaticLayout descLayout = new StaticLayout(txtDesc, dPaint, wordLineWidth, Alignment.ALIGN_NORMAL,1.1F,0.0F,false);
							canvas.translate(0, layout.getHeight()+6);
							descLayout.draw(canvas);
							if (!txtPosition.equals("") && txtPosition.length() > 0) {
								Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
								canvas.drawBitmap(loc, 0, descLayout.getHeight()+6, null);
								StaticLayout locLayout = new StaticLayout(txtPosition, lPaint, wordLineWidth, Alignment.ALIGN_NORMAL,1.1F,0.0F,false);
								canvas.translate(loc.getWidth()+5, descLayout.getHeight()+6);
								locLayout.draw(canvas);
							}
							
							canvas.save(Canvas.ALL_SAVE_FLAG);
							canvas.restore();
							String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
							String filename = SDCard + "/moster/tmp/test.jpg";
							File fpic = new File(filename);
							if (fpic.exists()) {
								fpic.delete();
							}
							fpic.createNewFile();
							FileOutputStream fOut = new FileOutputStream(fpic);
							canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,fOut);
							fOut.flush();
							fOut.close();
							WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, fpic);
						}
					}
				} catch (Exception e) {
				}
				isWork = false;
			}
			return WeiBoStatus;
		}

		protected void onPostExecute(weibo4android.Status WeiBoStatus) {
			mProgressDialog.dismiss();
			if (WeiBoStatus == null) {
				ShowWeiboToast(-1);
			} else {
				int what = 0;
				// The outcome is judged from the status text, using the token after the first '='
				// up to the next ','. For "a=null, b=2" that token is "null", which gives code 2;
				// any other token, or text that does not split this way, gives 1.
				String[] tmp = WeiBoStatus.toString().split("=");
				if(tmp.length >= 2) {
					tmp = tmp[1].toString().split(",");
					if(tmp.length >= 2) {
						String s = tmp[0].toString().trim();
						if(s == null || s.equals("null")) {
							what = 2;
						}
					}
				}
				if(what < 2) what = 1;
				ShowWeiboToast(what);
			}
		}

		protected void onPreExecute() {
			mProgressDialog.setMessage(getResources().getString(R.string.sring_shareing_weibo));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}
	
	/**
	 * Code 1 means success, 2 busy, and any other code failure.
	 */
	private void ShowWeiboToast(int what) {
		switch (what) {
		case 1:
			Toast.makeText(getApplicationContext(),getText(R.string.string_send_weibo_succeed),Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(getApplicationContext(),getText(R.string.string_send_weibo_busy),Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(getApplicationContext(),getText(R.string.string_send_weibo_fail),Toast.LENGTH_SHORT).show();
		}
	}
	
	// Applies the old-photo style overlay to the bitmap via native code
	public Bitmap Old(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		AssetManager assetManager = getBaseContext().getAssets();
		// The style asset is scaled to the bitmap's size, so its pixels line up one to one.
		Bitmap styleBitmap = AssertFile("style/mtxx_lomo1_2.jpg", assetManager);
		float scaleWidth = 1.0f * width / styleBitmap.getWidth();
		float scaleHeight = 1.0f * height / styleBitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap scaledStyle = Bitmap.createBitmap(styleBitmap, 0, 0,
				styleBitmap.getWidth(), styleBitmap.getHeight(), matrix, true);
		int[] pixels = new int[width * height];
		int[] stylepixels = new int[scaledStyle.getWidth() * scaledStyle.getHeight()];
		scaledStyle.getPixels(stylepixels, 0, scaledStyle.getWidth(), 0, 0,
				scaledStyle.getWidth(), scaledStyle.getHeight());
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		// The result is built from pixels after this call, so the styled output is whatever the
		// native method leaves in that array.
		jni.StyleOldPhoto(pixels, stylepixels, scaledStyle.getWidth(), height);
		Log.d("ImageProcess", width+"   "+height);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Decodes an image from the app's assets; returns null when opening or decoding fails.
	 */
	public Bitmap AssertFile(String path, AssetManager assetManager) {
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			String s = "LoadAssertsPic path=" + path;
			in = assetManager.open(path);
			bitmap = BitmapFactory.decodeStream(in, null,new BitmapFactory.Options());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	// Loads cached result pages Start..Page-1 into the list
	private void readfilebyid(int Page, int Start) {
		JSONObject json;
		// Start 1 means a renew, so the adapter and the post list are cleared first.
		if (Start == 1) {
			if (listItemAdapter != null) {
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		// Pages missing from the cache are skipped without an error.
		for (int i = Start; i < Page; i++) {
			json = SmallDb.getInstance().SelectDb("searchposts", Content.mUid,
					String.valueOf(i).toString());
			if (json != null) {
				boolean has = json.has("Results");
				JSONArray data;
				JSONObject jsonobj;

				try {
					if (has) {
						data = json.getJSONArray("Results");

						for (int j = 0; j < data.length(); j++) {
							jsonobj = data.getJSONObject(j);

							Posts posttemp = new Posts();
							posttemp.setUserid(jsonobj.getInt("pouid"));
							posttemp.setPoid(jsonobj.getInt("poid"));

							posttemp.setPoster(jsonobj.getString("pouser"));
							posttemp.setPoTitle(jsonobj.getString("potitle"));
							posttemp.setLatitude(jsonobj.getDouble("latitude"));
							posttemp.setLongitude(jsonobj.getDouble("longitude"));
							posttemp.setNumLike(jsonobj.getString("ponum"));
							posttemp.setBtnLikeClick(jsonobj.getInt("povote"));
							posttemp.setPoDesc(jsonobj.getString("podesc"));
							posttemp.setUriPic(jsonobj.getString("pospic"));
							posttemp.setTag1(jsonobj.getString("potag1"));
							posttemp.setTag2(jsonobj.getString("potag2"));
							posttemp.setTag3(jsonobj.getString("potag3"));

							posttemp.setPodate(jsonobj.getString("podate"));
							posttemp.setPoComt(jsonobj.getString("pocomt"));
							posttemp.setPlocat(jsonobj.getString("plocat"));
							// The GPS string is "latitude,longitude", which GoToMapView splits on
							// the comma.
							posttemp.setPoGPS(jsonobj.getString("latitude")
									+ "," + jsonobj.getString("longitude"));
							remoteWindowItem.add(posttemp);
						}

						// Show the "more" footer only while results fill whole pages of 10
						if (remoteWindowItem.size() == 0 && isAddMore) {
							mListView.removeFooterView(view);
							isAddMore = false;
						} else if (remoteWindowItem.size() % 10 != 0) {
							if (isAddMore) {
								mListView.removeFooterView(view);
								isAddMore = false;
							}
						} else {
							// Both branches add the footer once; isAddMore prevents a second add.
							if (Start != 1) {
								if (!isAddMore) {
									mListView.addFooterView(view);
									isAddMore = true;
								}
							} else {
								if (!isAddMore) {
									mListView.addFooterView(view);
									isAddMore = true;
								}
							}
						}
						// On a renew the footer is attached before setAdapter, the order older
						// ListView versions require; later pages only notify the adapter.
						if (Start == 1) {
							listItemAdapter = new GeneralListViewListAdapter(
									SearchActivity.this, remoteWindowItem);
							mListView.setAdapter(listItemAdapter);
						} else {
							listItemAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds a post to favorites. The result is 0 for no usable answer, 1 when added, and 2 for any
	 * other "Result" value.
	 */
	private class doFavorite extends AsyncTask<String, Integer, Integer> {
		private String Poid;

		public doFavorite(String poid) {
			this.Poid = poid;
		}

		@Override
		protected Integer doInBackground(String... params) {
			int code = 0;
			JSONObject json = MosterAPIHelper.getInstance().DoFavorite(
					getApplicationContext(), Content.mUid, Content.mToken,
					Poid, "2");
			if (json != null) {
				if (!json.has("SystemError")) {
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
			switch (result) {
			case 0:
				Toast.makeText(getApplicationContext(),
						getString(R.string.string_error_nonetwork),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(),
						getString(R.string.string_addfav), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						getString(R.string.string_hadfavorite),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(SearchActivity.this);
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
	}

	private class doVote extends AsyncTask<String, String, String> {
		private int code = 0;
		private String Poid;
		private int index = 0;

		public doVote(String poid, int index) {
			Poid = poid;
			this.index = index;
		}

		protected String doInBackground(String... params) {
			JSONObject json = MosterAPIHelper.getInstance().doVote(
					getApplicationContext(), Content.mUid, Content.mToken,String.valueOf(Poid));
			// code stays 0 on success. SystemError 500 and 306 both lead to the already-voted
			// toast; a missing response or any other error gives 2.
			if (json == null) {
				code = 2;
			} else if (json.has("SystemError")) {
				try {
					if (Integer.valueOf(
							json.getString("SystemError").toString().trim())
							.intValue() == 500) {
						code = 1;
					} else {
						if (Integer.valueOf(
								json.getString("SystemError").toString()
										.trim()).intValue() == 306) {
							code = 3;
						} else {
							code = 2;
						}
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

		protected void onPostExecute(String result) {
			pd.dismiss();
			switch (code) {
			case 1:
				Toast.makeText(getApplicationContext(),
						getText(R.string.string_hadvoted), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						getText(R.string.string_docomment_error),Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						getText(R.string.string_hadvoted), Toast.LENGTH_SHORT).show();
				break;
			default:
				// On success the count shown in that row goes up by one; the starting count is
				// parsed from the post's numeric string.
				int old = Integer.valueOf(remoteWindowItem.get(index)
						.getNumLike());
				old++;
				listItemAdapter.SetNewView(index, old);
				Toast.makeText(getApplicationContext(),getText(R.string.string_votesuccess),Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(SearchActivity.this);
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
	}

	// Opens Google Maps at the post's position, falling back to the built-in map view
	private void GoToMapView(int i) {
		// A GPS string that does not split into two parts leaves the earlier coordinates in place.
		String[] Loc = remoteWindowItem.get(i).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}
		// Nothing opens unless both coordinates are positive.
		if (latitude > 0 && longitude > 0) {
			String str = "";
			if (remoteWindowItem.get(i).getPlocat().trim().length() > 0) {
				str = "(" + remoteWindowItem.get(i).getPlocat().trim() + ")";
			}
			Intent it = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
							+ latitude + "," + longitude + str));
			it.addFlags(0);
			// Targets the Maps app directly; ActivityNotFoundException means no such activity
			// resolved, which triggers the fallback.
			it.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			boolean err = false;
			try {
				startActivity(it);
			} catch (ActivityNotFoundException ex) {
				err = true;
			}
			if (err) {
				Intent intent = new Intent();
				// The fallback map gets the coordinates as strings, plus the place name.
				intent.setClass(getApplicationContext(), AutoNaviMapview.class);
				intent.putExtra("Latitude", String.valueOf(latitude).toString());
				intent.putExtra("Longitude", String.valueOf(longitude)
						.toString());
				intent.putExtra("Poi", remoteWindowItem.get(i).getPlocat().trim());
				startActivity(intent);
			}
		}
	}
	
	private void showRegDialog() {
		new AlertDialog.Builder(SearchActivity.this)
				.setTitle(getText(R.string.string_warning))
				.setMessage(getText(R.string.string_notlongin))
				.setPositiveButton(getText(R.string.string_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Going to registration finishes this screen; cancel only closes
								// the dialog.
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(),Registration.class);
								startActivity(intent);
								finish();
							}
						}).setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
	    }
	}
