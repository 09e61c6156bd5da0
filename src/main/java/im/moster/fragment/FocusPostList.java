/*
 * Shows the posts of one topic as a paged list and keeps every fetched page in SmallDb table
 * "toplicposts", keyed by user id plus topic id and a one-based page number. onViewCreated replays
 * the cached pages through readfilebyid, or starts a LookupTask when nothing is cached. Each
 * LookupTask stores the page it fetched and then calls readfilebyid to rebuild or extend the
 * adapter's backing list. Long-pressing a post opens a menu for vote, tag search, favorite, Weibo
 * share, map and saving a card image. The share and card actions first copy the post's fields into
 * instance fields, which ShareWeiBoTask and LookupStoreCard then read on their background thread,
 * so those fields must be filled before execute() is called.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import im.moster.Content;
import im.moster.adapter.GeneralListViewTopicAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ContentActivity;
import im.moster.meister.JNI;
import im.moster.meister.R;
import im.moster.meister.Registration;
import im.moster.meister.SearchActivity;
import im.moster.meister.ToplicPostList;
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

/** 话题帖子列表 */
public class FocusPostList extends ListFragment {
	/**
	 * The card bitmaps and canvas are shared by ShareWeiBoTask and LookupStoreCard; every run
	 * replaces all three.
	 */
	private Bitmap canvasBg;
	private Bitmap canvasResult;
	private Canvas canvas;
	private static JNI jni = new JNI();
	/**
	 * Assigned in onViewCreated and null until some instance has created its view.
	 */
	public static FocusPostList mThis = null;
	/**
	 * Spinner inside the footer row, visible only while a load-more LookupTask runs.
	 */
	private ProgressBar moreProgBar;
	/**
	 * Footer row, inflated without a parent so that readfilebyid and LookupTask can attach it to
	 * the list or remove it; isAddMore records whether it is attached, so it is never added twice.
	 */
	private View view;
	private ShareWeiBoTask mShareWeiBoTask;
	/**
	 * Progress dialog for sharing; cancelling it cancels mShareWeiBoTask.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Topic whose posts are listed, taken from the fragment arguments; 0 when none were given.
	 */
	private int TopicId = 0;
	/**
	 * One past the highest cached page number, so cached pages are 1..nextpage-1; for example, two
	 * stored pages give 3.
	 */
	private int nextpage = 1;
	/**
	 * True while the footer row is attached to the list.
	 */
	private boolean isAddMore = false;
	/** The load-more fetch last started; the footer starts no other while it runs. */
	private LookupTask moreTask;
	/**
	 * Backing list of the adapter; list positions and row ids are used directly as indexes into
	 * it.
	 */
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	private GeneralListViewTopicAdapter listItemAdapter;
	/**
	 * Coordinates parsed from the last post acted on; when its GPS string does not split into
	 * exactly two parts, the previous values stay.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	/**
	 * Progress dialog shared by doVote and doFavorite; each onPreExecute replaces it.
	 */
	private ProgressDialog pd = null;
	/**
	 * Tags shown in the search dialog, kept in a field because the dialog's click listener reads
	 * it.
	 */
	private String[] strList;
	/**
	 * Weibo credentials, filled by isBindWeibo before a share starts.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;
	/**
	 * Share text built in menu case 3; ShareWeiBoTask checks it for multi-byte characters to
	 * choose its branch.
	 */
	private String contentWeiBo = null;
	/**
	 * Large-image path of the post, or null for a text-only card; reset to null before every menu
	 * action.
	 */
	private String picWeiBo = null;
	private String txtDesc = "";
	private String txtPosition = "";
	private String txtTitle = "";
	/**
	 * Width in pixels at which each StaticLayout wraps text on the card.
	 */
	private int wordLineWidth = 380;

	static {
		// Both native libraries load when the class is initialized; if either is missing,
		// UnsatisfiedLinkError is thrown there.
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
	}

	/**
	 * Factory that stores the topic id in the arguments Bundle, so onCreate can read it back after
	 * the fragment is recreated.
	 */
	public static FocusPostList Initialization(int TopicId) {
		FocusPostList f = new FocusPostList();
		Bundle args = new Bundle();
		args.putInt("TopicId", TopicId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TopicId = getArguments() != null ? getArguments().getInt("TopicId") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The footer is inflated here but attached only once readfilebyid decides that more pages
		// may exist.
		View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
		view = inflater.inflate(R.layout.footmore, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancels with false, so a doInBackground that is already running is not
				// interrupted; only the dialog closes at once.
				mShareWeiBoTask.cancel(false);
			}
		});
		return v;
	}
	
	/**
	 * Refreshes from the server: LookupTask(true) asks for page 0, deletes the cached pages and
	 * restarts numbering at 1.
	 */
	public void Renew(){
		new LookupTask(true).execute();
	}

	/**
	 * Sets up the long-press menu, then fills the list from cache when pages exist, or else from
	 * the network.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mThis points at the latest fragment whose view was created; ToplicPostList's refresh
		// goes through it.
		mThis = this;

		// Example: two cached pages give getMaxPage 2, so nextpage is 3 and readfilebyid(3, 1)
		// below replays pages 1 and 2.
		nextpage = SmallDb.getInstance().getMaxPage("toplicposts", (Content.mUid + "_" + TopicId)) + 1;
		getListView().setDividerHeight(0);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Menu labels are loaded once, when the listener is created; menu index 0..5 maps to
			// the cases below.
			String[] strListFive = getResources().getStringArray(R.array.list_long_pressed);
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, final long rowId) {
				// Row id -1 marks the footer; for it no menu opens and false is returned, so the
				// long press is not consumed.
				if (rowId != -1 ) {
					new AlertDialog.Builder(getActivity())
					.setTitle(getText(R.string.string_more_function))
					.setItems(strListFive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								picWeiBo = null;
								txtPosition = "";
								switch (which) {
								// Vote; the row id serves as the index into remoteWindowItem and
								// is passed on so doVote can update that row's count.
								case 0: {
									//赞
									new doVote(String.valueOf(remoteWindowItem.get((int)rowId).getPoid()), (int)rowId).execute();
									break;
								}
								case 1: {
									//按标签搜索
									String str1 = remoteWindowItem.get((int)rowId).getTag1();
									String str2 = remoteWindowItem.get((int)rowId).getTag2();
									String str3 = remoteWindowItem.get((int)rowId).getTag3();
									if (str1 != null && str1.length() != 0) {
										strList = new String[3];
										strList[0] = str1;
										strList[1] = str2;
										strList[2] = str3;
									} else {
										strList = new String[2];
										strList[0] = str2;
										strList[1] = str3;
									}
									new AlertDialog.Builder(getActivity())
									.setTitle(getResources().getString(R.string.string_search_tag))
									.setItems(strList, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String[] items = strList;
											int id = 1;
											String idStr = null;
											// Example: with the two-item list, picking which 0
											// sends id 1, the slot of tag2; with three items the
											// index is sent unchanged.
											if (items.length == 3) {
												id = which;
												idStr = items[which];
											} else if (items.length == 2) {
												// 没有第一个标签时编号从1开始
												id = which + 1;
												idStr = items[which];
											}
											Intent intentSearch = new Intent();
											intentSearch.setClass(getActivity(), SearchActivity.class);
											intentSearch.putExtra("id", id);
											intentSearch.putExtra("idStr", idStr);
											startActivity(intentSearch);
										}
									}).show();
									break;
								}
								// Favorite; guests get the registration prompt instead of the
								// request.
								case 2: {
									//收藏
									if (Content.isGuest) {
										showRegDialog();
									} else {
										new doFavorite(String.valueOf(remoteWindowItem.get((int)rowId).getPoid())).execute();
									}
									break;
								}
								case 3:
									// The GPS string was built in readfilebyid as
									// "latitude,longitude".
									String[] Loc = remoteWindowItem.get((int)rowId).getPoGPS().split(",");
									if (Loc.length == 2) {
										latitude = Double.valueOf(Loc[0]);
										longitude = Double.valueOf(Loc[1]);
									}
									if (remoteWindowItem.get((int)rowId).getUriPic().length() > 0) {
										// Swapping "thumb" for "image" turns the list thumbnail
										// path into the large-image path that ImageHolder looks
										// up.
										picWeiBo = remoteWindowItem.get((int)rowId).getUriPic().replace("thumb", "image");
									}
									// Only strictly positive coordinates count as a location; any
									// other value produces the text with the site link.
									if (latitude > 0 && longitude > 0 ) {
										String str = "";
										if (remoteWindowItem.get((int)rowId).getPlocat().length() > 0) {
											str = " " + remoteWindowItem.get((int)rowId).getPlocat().trim().toString()+": ";
											txtPosition = remoteWindowItem.get((int)rowId).getPlocat().trim().toString();
										}
										contentWeiBo = "【"+remoteWindowItem.get((int)rowId).getPoTitle().trim()+"】（"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+String.valueOf(latitude)+","+String.valueOf(longitude) + " ）";
									} else {
										contentWeiBo = "【"+remoteWindowItem.get((int)rowId).getPoTitle().trim()+"】http://moster.im/ ";
									}
									txtDesc = remoteWindowItem.get((int)rowId).getPoDesc().trim();
									txtTitle = remoteWindowItem.get((int)rowId).getPoTitle().trim();
									// isBindWeibo also loads the token and secret into fields, and
									// ShareWeiBoTask reads those, so this check must run before
									// the task starts.
									if (isBindWeibo()) {
										new AlertDialog.Builder(FocusPostList.this.getActivity())
										.setTitle(getResources().getString(R.string.string_prompt))
										.setMessage(getResources().getString(R.string.string_share_to_weibo))
										.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												mShareWeiBoTask = new ShareWeiBoTask();
												mShareWeiBoTask.execute();
											}
										}).setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).show();
									} else {
										//如果没有绑定就提示绑定
										new AlertDialog.Builder(FocusPostList.this.getActivity())
										.setTitle(getResources().getString(R.string.string_warning))
										.setMessage(getResources().getString(R.string.string_must_bind_weibo))
										.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent = new Intent();
												intent.setClass(getActivity(), YanZhengWeiBo.class);
												FocusPostList.this.startActivity(intent);
											}
										}).setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).show();
									}
									break;
								case 4: {
									// Opens the post's location in a map, if it has positive
									// coordinates.
									GoToMapView((int)rowId);
									break;
								}
								// Save card: prepares the same fields as case 3 except
								// contentWeiBo, and leaves txtPosition empty when there are no
								// positive coordinates.
								case 5: {
									//生成并保存卡片
									String[] Locxy = remoteWindowItem.get((int)rowId).getPoGPS().split(",");
									if (Locxy.length == 2) {
										latitude = Double.valueOf(Locxy[0]);
										longitude = Double.valueOf(Locxy[1]);
									}
									if (remoteWindowItem.get((int)rowId).getUriPic().length() > 0) {
										picWeiBo = remoteWindowItem.get((int)rowId).getUriPic().replace("thumb", "image");
									}
									if (latitude > 0 && longitude > 0 ) {
										txtPosition = remoteWindowItem.get((int)rowId).getPlocat().trim().toString();
									}
									txtDesc = remoteWindowItem.get((int)rowId).getPoDesc().trim();
									txtTitle = remoteWindowItem.get((int)rowId).getPoTitle().trim();
									// LookupStoreCard reads picWeiBo, txtTitle, txtDesc,
									// txtPosition and the coordinates that were just set.
									new LookupStoreCard().execute();
									break;
								}
								default:
									break;
								}
						}
					}).show();
				}
				return rowId != -1;
			}
		});
		// The footer is treated as detached before the list is rebuilt.
		isAddMore = false;
		if (nextpage > 1) {
			readfilebyid(nextpage,1);
		} else {
			new LookupTask(true).execute();
		}
	}
	
	/**
	 * OK opens Registration and finishes the host activity; Cancel only closes the dialog.
	 */
	private void showRegDialog(){
		new AlertDialog.Builder(getActivity()).setTitle(getText(R.string.string_warning))
		.setMessage(getText(R.string.string_notlongin)).setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//登陆注册界面
				 Intent intent = new Intent();
				 intent.setClass(getActivity(), Registration.class);
				 startActivity(intent);
				 getActivity().finish();
			}
		}).setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		}).show(); 
	}
	
	/**
	 * Reads cached pages Start..Page-1 (Page is exclusive) into remoteWindowItem. Start 1 rebuilds
	 * the list from scratch; any other Start appends and notifies the existing adapter. After each
	 * page it decides whether the load-more footer stays.
	 */
	private void readfilebyid(int Page, int Start) {
		// The first call finds no adapter and an empty list, so there is nothing to clear.
		if (Start == 1 && listItemAdapter != null) {
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		
		// Callers pass nextpage after incrementing it; for example, readfilebyid(4, 3) reads only
		// page 3.
		for (int i = Start; i < Page; i++) {
			JSONObject json = SmallDb.getInstance().SelectDb("toplicposts", (Content.mUid + "_" + TopicId),String.valueOf(i).toString());
			// A page missing from the cache is skipped, with no change to the list or the footer.
			if (json != null) {
				boolean has = json.has("Results");
				try {
					if (has) {
						JSONArray jsonArray = json.getJSONArray("Results");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonobj = jsonArray.getJSONObject(j);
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
							// Rebuilt from the string forms of the coordinates; the map, share and
							// card code later split it on the comma.
							posts.setPoGPS(jsonobj.getString("latitude") + "," + jsonobj.getString("longitude"));
							remoteWindowItem.add(posts);
						}

						// The footer stays only while the running total is a multiple of 10. For
						// example, 20 posts keep or add it and 23 remove it. A total of 0 removes
						// an attached footer, but adds one when it is detached.
						if (remoteWindowItem.size() == 0 && isAddMore) {
							getListView().removeFooterView(view);
							isAddMore = false;
						} else if (remoteWindowItem.size() % 10 != 0) {
							if (isAddMore) {
								getListView().removeFooterView(view);
								isAddMore = false;
							}
						} else if (Start != 1) {
							if (!isAddMore) {
								getListView().addFooterView(view);
								isAddMore = true;
							}
						} else if (!isAddMore) {
							getListView().addFooterView(view);
							isAddMore = true;
						}

						// With Start 1, each page replayed installs a new adapter over the same
						// list, so the adapter created for the last page is the one left in place.
						if (Start == 1) {
							listItemAdapter = new GeneralListViewTopicAdapter(getActivity(), remoteWindowItem);
							getListView().setAdapter(listItemAdapter);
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



	/* 显示微博发送相关提示 */
	private void ShowWeiboToast(int type) {
		// Type 1 shows success, type 2 shows busy, and any other value shows failure.
		switch (type) {
			case 1:
				Toast.makeText(getActivity(), getText(R.string.string_send_weibo_succeed), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getActivity(), getText(R.string.string_send_weibo_busy), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getActivity(), getText(R.string.string_send_weibo_fail), Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/** 点击加载更多或打开帖子 **/
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row id -1 is the footer. Position 0 is the footer only when the list is empty, and that
		// tap starts nothing.
		if (id == -1) {
			if (position != 0 && (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED)) {
				// 加载更多
				moreTask = new LookupTask(false);
				// moreTask is replaced only after the previous load-more task has finished, so two
				// load-more fetches never overlap.
				moreTask.execute();
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("src", 0);
			// The tapped position is used directly as the index into remoteWindowItem; every field
			// the detail screen shows is passed as an extra.
			bundle.putInt("pouid", remoteWindowItem.get(position).getUserid());
			bundle.putInt("PoId", remoteWindowItem.get(position).getPoid());
			bundle.putString("PoTag1", remoteWindowItem.get(position).getTag1());
			bundle.putString("PoTag2", remoteWindowItem.get(position).getTag2());
			bundle.putString("PoTag3", remoteWindowItem.get(position).getTag3());
			bundle.putString("PostTitle", remoteWindowItem.get(position).getPoTitle());
			bundle.putString("Poster", remoteWindowItem.get(position).getPoster());
			bundle.putString("VoteNumeric", remoteWindowItem.get(position).getNumLike());
			bundle.putInt("Voted", remoteWindowItem.get(position).getBtnLikeClick());
			bundle.putString("ImageUri", remoteWindowItem.get(position).getUriPic());
			bundle.putString("PostBody", remoteWindowItem.get(position).getPoDesc());
			bundle.putString("PostLocation", remoteWindowItem.get(position).getPlocat());
			bundle.putString("PostDate", remoteWindowItem.get(position).getPodate());
			bundle.putString("GPSLocation", remoteWindowItem.get(position).getPoGPS());
			bundle.putString("PostCommentCount", remoteWindowItem.get(position).getPoComt());
			Intent intent = new Intent(getActivity(), ContentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/** 数据列表任务 **/
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * true makes the task fetch page 0 and replace the whole cache; false fetches the next
		 * page and appends it.
		 */
		private boolean isRenew = false;
		private boolean isWork = false;

		/**
		 * A renew task depends on ToplicPostList.mThis being set, because it switches that
		 * screen's refresh button to a spinner.
		 */
		protected void onPreExecute() {
			if (!isRenew) {
				moreProgBar.setVisibility(View.VISIBLE);
			} else {
				ToplicPostList.mThis.btnRenew.setVisibility(View.INVISIBLE);
				ToplicPostList.mThis.pbRenew.setVisibility(View.VISIBLE);
			}
		}

		public LookupTask(boolean Renew) {
			isRenew = Renew;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Server pages are zero-based while cache keys are one-based. For example, a load-more
			// with nextpage 3 requests server page 2 and stores it as cache page 3.
			JSONObject json = null;
			if (!isWork) {
				isWork = true;
				int page = nextpage - 1;
				if (isRenew) {
					page = 0;
				}
				json = MosterAPIHelper.getInstance().getTopicList(getActivity(), Content.mUid, Content.mToken,
						String.valueOf(TopicId).toString(),
						String.valueOf(page).toString());
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// A null result, a SystemError or "{}" counts as failure. A "{}" answer to a load-more
			// means there are no more pages, so only the footer is removed. Every other failure,
			// including "{}" on a renew, shows the API error dialog.
			if (json == null || json.has("SystemError") || json.toString().equals("{}")) {
				if (json != null && json.toString().equals("{}") && !isRenew) {
					if (isAddMore) {
						getListView().removeFooterView(view);
						isAddMore = false;
					}
				} else {
					int SystemError = 0;
					if (json != null && json.has("SystemError")) {
						try {
							SystemError = json.getInt("SystemError");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// When SystemError is absent or cannot be read, code 0 is passed.
					MosterAPIException.ShowApiExpception(FocusPostList.this.getActivity(), SystemError);
				}
			} else {
				if (isRenew) {
					// A renew first deletes cache pages 1..nextpage-1, so the fresh page becomes
					// page 1 and older pages are not mixed in.
					for (int i = 1; i < nextpage; i++) {
						SmallDb.getInstance().DeleteDb("toplicposts", (Content.mUid + "_" + TopicId),String.valueOf(i).toString());
					}
					nextpage = 1;
				}
				// Example load-more with nextpage 3: the result is stored as page 3, nextpage
				// becomes 4, and readfilebyid(4, 3) appends only that page. A renew stores page 1
				// and calls readfilebyid(2, 1), which rebuilds the list.
				SmallDb.getInstance().InsertDb("toplicposts", (Content.mUid + "_" + TopicId),String.valueOf(nextpage).toString(), json);
				int start = nextpage;
				nextpage = nextpage + 1;
				if (isRenew) {
					start = 1;
				}
				readfilebyid(nextpage, start);
			}
			// The spinners are restored on success and on failure alike.
			if (isRenew) {
				ToplicPostList.mThis.btnRenew.setVisibility(View.VISIBLE);
				ToplicPostList.mThis.pbRenew.setVisibility(View.INVISIBLE);
			} else {
				moreProgBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the post has positive coordinates. It first tries the Google Maps
	 * activity by explicit class name, and falls back to AutoNaviMapview when that activity is not
	 * installed.
	 */
	private void GoToMapView(int position) {
		// 到地图上面显示
		String[] Loc = remoteWindowItem.get(position).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}

		if (latitude > 0 && longitude > 0) {
				String str = "";
				if (remoteWindowItem.get(position).getPlocat().trim().length() > 0) {
					// A non-empty place name is appended to the map query in parentheses.
					str = "("+remoteWindowItem.get(position).getPlocat().trim()+")";
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + latitude
								+ "," + longitude+str));
				int err = 0;
				i.addFlags(0);
				i.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					err = 1;
				}
				// Only ActivityNotFoundException leads to the fallback; the fallback receives the
				// coordinates as strings and the trimmed place name, which may be empty.
				if (err > 0) {
					// 如果没安装谷歌地图程序就使用自定义地图
					Intent intent2 = new Intent();
					intent2.setClass(getActivity(), AutoNaviMapview.class);
					intent2.putExtra("Latitude", String.valueOf(latitude).toString());
					intent2.putExtra("Longitude", String.valueOf(longitude).toString());
					//原始位置信息。也可能为空字符串
					intent2.putExtra("Poi", remoteWindowItem.get(position).getPlocat().trim());
					startActivity(intent2);
				}
		}
	}

	/**
	 * Draws a share card, writes it as a JPEG to a fixed tmp path, and uploads it to Weibo with a
	 * text. With no picture, the card is text on a plain background; otherwise the post's large
	 * image, from the local cache or downloaded, is drawn above the text. A null status, whether
	 * from an exception or from no image file, shows the failure toast.
	 */
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {
		private boolean isWork = false;
		private boolean ImageFlag = false;

		/**
		 * Dismisses the dialog; when isWork is set and the image was not marked found, it also
		 * deletes the post's large-image file.
		 */
		@Override
		protected void onCancelled() {
			mProgressDialog.dismiss();
			if (isWork) {
				if (!ImageFlag && picWeiBo != null) {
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

		/**
		 * Runs on the background thread, using only fields set by the menu before execute().
		 */
		@Override
		protected weibo4android.Status doInBackground(Void... arg0) {
			weibo4android.Status WeiBoStatus = null;
			if (!isWork) {
				try {
					Weibo WeiBoClient = new Weibo();
					WeiBoClient.setToken(utokenWeibo, secretWeibo);

					String ContentWeiBo = null;
					// A byte count larger than the character count means contentWeiBo has
					// multi-byte characters. Only then is ContentWeiBo non-null, and only then,
					// with no picture, is the text-only branch below taken.
					if (contentWeiBo.getBytes().length != contentWeiBo.length()) {
						// 如果存在混合字符串就表示内容有中文
						ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
					}

					if (ContentWeiBo != null && (picWeiBo == null || picWeiBo.length() == 0)) {
						// 只有文本和GPS信息

						if (latitude > 0 && longitude > 0) {
							// The place name goes before the map link, set off by a space and a
							// colon.
							String str = "";
							if (txtPosition.length() > 0) {
								str = " " + txtPosition.trim().toString()+": ";
							}
							// When the bracketed title plus trimmed description exceeds 92
							// characters, the description is cut to 92 - (title length + 2)
							// characters and "..." is added. Example: a 10-character title keeps
							// 80 description characters. A title longer than 90 makes that count
							// negative, so substring throws and the share ends with a null status.
							if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
								int titleLength = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString().substring(0, 92 - titleLength);
								ContentWeiBo = "【" + txtTitle + "】" + contentBody.trim() + "...（"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
												+ String.valueOf(latitude) + ","
												+ String.valueOf(longitude) + " ）";
							} else {
								ContentWeiBo = "【" + txtTitle + "】" + txtDesc.toString().trim() + "（"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
												+ String.valueOf(latitude)
												+ ","
												+ String.valueOf(longitude)+ " ）";
							}
						} else {
							// Same truncation as above, with the site link in place of the map
							// link.
							if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
								int titleLength = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString().substring(0, 92 - titleLength);
								ContentWeiBo = "【" + txtTitle + "】" + contentBody.trim() + "...http://moster.im/ ";
							} else {
								ContentWeiBo = "【" + txtTitle + "】"+ txtDesc.toString().trim() +"http://moster.im/ ";
							}
						}

						// The card takes the size of the background drawable; ARGB_8888 gives a
						// mutable bitmap that the canvas can draw on.
						canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_nopic_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();
						canvasResult = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
						canvas = new Canvas(canvasResult);
						canvas.drawBitmap(canvasBg, 0, 0, null);

						// 文字处理
						TextPaint tPaint = new TextPaint(); // 字体
						// Title text uses size 16 in black, description and location use size 12
						// in resource colors.
						tPaint.setTextSize(16); // 这里根据自己需求改字体大小
						tPaint.setColor(Color.BLACK);
						tPaint.setAntiAlias(true);

						TextPaint dPaint = new TextPaint(); // 字体
						dPaint.setTextSize(12); // 这里根据自己需求改字体大小
						dPaint.setColor(getResources().getColor(R.color.txtdesc));
						dPaint.setAntiAlias(true);

						TextPaint lPaint = new TextPaint(); // 字体
						lPaint.setTextSize(12); // 这里根据自己需求改字体大小
						lPaint.setColor(getResources().getColor(R.color.txtposition));
						lPaint.setAntiAlias(true);

						StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth,Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						// Each translate adds to the previous one, so every block is placed
						// relative to the one drawn before it: title at (35,35), the description 6
						// px below the title, then the location.
						canvas.translate(35F, 35F); // 从35，35开始画
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F,0.0F, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!txtPosition.equals("")&& txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
							// The pin icon sits 9 px below the description within the current
							// translation, and the place text is shifted right by the icon width
							// plus 5 px.
							canvas.drawBitmap(loc, 0, layout1.getHeight() + 9,null);

							StaticLayout layout2 = new StaticLayout(txtPosition, lPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
							canvas.translate(loc.getWidth() + 5, layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						// The same tmp file is reused by every share. If the tmp folder is
						// missing, createNewFile throws and the outer catch ends the share with a
						// null status.
						String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						String filename = SDCard + "/moster/tmp/test.jpg";
						File fpic = new File(filename);
						if (fpic.exists()) {
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();
						
						// The text and the card file are sent in one status upload; its result
						// decides the toast.
						WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, fpic);
					} else {
						// 带图片的情况
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						// A large image already on disk is used directly; otherwise it is
						// downloaded, scaled to the display size, saved through ImageHolder and
						// checked again.
						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory()) {
							ImageFlag = true;
						} else if (!file.isDirectory()) {
							BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
							URL url = new URL(BigImage);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.connect();
							Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
							conn.disconnect();
							if (bitmap != null) {
								bitmap = ImageHolder.ConvertBitmap(bitmap,Content.mDisplay.getWidth(), Content.mDisplay.getHeight());
								String fileName = "";
								String userfile = "";
								if (picWeiBo != null && picWeiBo.length() != 0) {
									// The path is split into the part before the first slash and
									// the part after the last slash. Example: "u1/image/a.jpg"
									// gives "u1" and "a.jpg".
									userfile = picWeiBo.substring(0, picWeiBo.indexOf("/"));
									fileName = picWeiBo.substring(picWeiBo.lastIndexOf("/")+ 1);
								}
								if (ImageHolder.SaveRemoteBitmap(bitmap,userfile, fileName)) {
									BigImage = ImageHolder.getBigPicPath(picWeiBo);
									file = new File(BigImage);
									if (file.exists() && !file.isDirectory()) {
										ImageFlag = true;
									}
								}
							}
						}

						// Nothing is uploaded unless an image file was found or saved, so
						// WeiBoStatus stays null and the failure toast shows.
						if (ImageFlag) {
								// 更新输入的文字
								if (latitude > 0 && longitude > 0) {
									String str = "";
									if (txtPosition.trim().length() > 0) {
										str = " "+txtPosition.trim().toString()+": ";
									}
									// With a picture, the status text carries only the title and
									// the map or site link; the description appears only on the
									// card.
									ContentWeiBo = "【" + txtTitle + "】"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
													+ String.valueOf(latitude)+ ","+ String.valueOf(longitude);
								} else {
									ContentWeiBo = "【" + txtTitle + "】http://moster.im/ ";
								}

								canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_bg);
								int width = canvasBg.getWidth();
								int height = canvasBg.getHeight();
								Paint mPaint = new Paint();
								mPaint.setAntiAlias(true);
								mPaint.setTextSize(16);
								mPaint.setColor(Color.BLUE);
								TextPaint tPaint = new TextPaint(); // 字体
								tPaint.setTextSize(16); // 这里根据自己需求改字体大小
								tPaint.setColor(Color.BLACK);
								tPaint.setAntiAlias(true);

								TextPaint dPaint = new TextPaint(); // 字体
								dPaint.setTextSize(12); // 这里根据自己需求改字体大小
								dPaint.setColor(getResources().getColor(R.color.txtdesc));
								dPaint.setAntiAlias(true);

								TextPaint lPaint = new TextPaint(); // 字体
								lPaint.setTextSize(12); // 这里根据自己需求改字体大小
								lPaint.setColor(getResources().getColor(R.color.txtposition));
								lPaint.setAntiAlias(true);

								canvasResult = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
								canvas = new Canvas(canvasResult);
								canvas.drawBitmap(canvasBg, 0, 0, null);

								// The image is decoded from BigImage, which now points to the
								// local file, and drawn at (35,35); the title starts 45 px below
								// the top of the image space.
								Bitmap image = BitmapFactory.decodeFile(BigImage);
								image = ImageHolder.ConvertBitmap(image, 370,370);
								canvas.drawBitmap(image, 35, 35, null);

								StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth,
										Layout.Alignment.ALIGN_NORMAL, 1.1F,
										0.0F, false);
								canvas.translate(35F, image.getHeight() + 45);
								layout.draw(canvas);

								StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,wordLineWidth,Layout.Alignment.ALIGN_NORMAL, 1.1F,0.0F,false);
								canvas.translate(0, layout.getHeight() + 6);
								layout1.draw(canvas);

								if (!txtPosition.equals("")&& txtPosition.length() > 0) {
									Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
									canvas.drawBitmap(loc, 0, layout1.getHeight() + 6,null);
									StaticLayout layout2 = new StaticLayout(txtPosition, lPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
									canvas.translate(loc.getWidth() + 5,layout1.getHeight() + 6);
									layout2.draw(canvas);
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
								canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
								fOut.flush();
								fOut.close();
								
								WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, fpic);
						}
					}
				} catch (Exception e) {
				}
				// Every exception above is swallowed, so a failed share returns null and shows the
				// failure toast.
				isWork = false;
			}
			return WeiBoStatus;
		}

		/**
		 * Reads the status text up to the first "=" and then to the next ","; if that token is
		 * "null" the busy toast shows, and any other text counts as success.
		 */
		@Override
		protected void onPostExecute(weibo4android.Status result) {
			mProgressDialog.dismiss();
			if (result == null) {
				ShowWeiboToast(-1);
			} else {
				int what = 0;
				// Example: text of the form "a=null, b" gives "null", so the busy toast is shown.
				String[] tmp = result.toString().split("=");
				if (tmp.length >= 2) {
					tmp = tmp[1].toString().split(",");
					if (tmp.length >= 2) {
						String s = tmp[0].toString().trim();
						if (s == null || s.equals("null")) {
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
			mProgressDialog.setMessage(getResources().getString(R.string.sring_shareing_weibo));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap with the same size and pixels as bmp. The asset mask is
	 * loaded and scaled to that size first, so a missing asset, which makes AssertFile return
	 * null, throws here.
	 */
	public Bitmap Old(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		AssetManager asset = getActivity().getBaseContext().getAssets();
		Bitmap mMask = AssertFile("style/mtxx_lomo1_2.jpg", asset);
		float sX = (float) width / mMask.getWidth();
		float sY = (float) height / mMask.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(sX, sY);
		Bitmap bMask2 = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(),
				mMask.getHeight(), matrix, true);

		int[] Pixels = new int[width*height];
		int[] MaskPixels = new int[bMask2.getWidth() * bMask2.getHeight()];
		bMask2.getPixels(MaskPixels, 0, bMask2.getWidth(), 0, 0,bMask2.getWidth(), bMask2.getHeight());
		bmp.getPixels(Pixels, 0, width, 0, 0, width, height);
		Log.d("ImageProcess", width+"   "+height);
		Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);  
		bitmap.setPixels(Pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Decodes an image from the app's assets; returns null when opening or decoding fails.
	 */
	public Bitmap AssertFile(String path, AssetManager asset) {
		Bitmap map = null;
		try {
			InputStream is = asset.open(path);
			map = BitmapFactory.decodeStream(is, null,
					new BitmapFactory.Options());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Draws the same card layout as ShareWeiBoTask and saves it under "mostercard" on external
	 * storage with a timestamp file name. In the picture case the image also passes through Old.
	 * Returns "success", or null when no image could be found or anything throws.
	 */
	public class LookupStoreCard extends AsyncTask<String, String, String> {
		@Override
		protected void onPostExecute(String result) {
			// Nothing is shown once the list has left its screen. A null result shows the
			// failure toast.
			if (result != null && getActivity() != null) {
				String storeSucceed = String.format(getActivity().getString(R.string.string_storesuccess), Environment.getExternalStorageDirectory().getAbsolutePath())+ "/mostercard/";
				Toast.makeText(FocusPostList.this.getActivity(), storeSucceed, Toast.LENGTH_SHORT).show();
			}  else if (result == null && getActivity() != null) {
				Toast.makeText(FocusPostList.this.getActivity(), FocusPostList.this.getActivity().getText(R.string.string_storefailure), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		/**
		 * Runs on the background thread with the fields prepared by menu case 5.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			boolean ImageFlag = false;
			try {
				// With no picture, the card is drawn on the plain background with no image.
				if (picWeiBo == null || picWeiBo.length() == 0) {
					// 只有文本和GPS信息
					if (latitude > 0 && longitude > 0) {
						String str = "";
						if (txtPosition.length() > 0) {
							str = " "+txtPosition.trim().toString()+": ";
						}
						// Truncation rule as in ShareWeiBoTask: a title longer than 90 characters
						// makes the substring length negative, the outer catch runs, and the
						// result is null.
						if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
							int titleLength = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString().substring(0,92 - titleLength);
							contentBody = "【" + txtTitle + "】"+ contentBody.trim() + "...（"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ String.valueOf(latitude)+ ","+ String.valueOf(longitude) + " ）";
						} else {
							String contentBody = "【" + txtTitle + "】" + txtDesc.toString().trim()+ "（"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ String.valueOf(latitude)+ ","+ String.valueOf(longitude) + " ）";
						}
					} else {
						if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
							int titleLength = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString().substring(0,92 - titleLength);
							contentBody = "【" + txtTitle + "】" + contentBody.trim()+ "...http://moster.im/ ";
						} else {
							String contentBody = "【" + txtTitle + "】"+ txtDesc.toString().trim() + "http://moster.im/ ";
						}
					}
					

					// Same layout as the text-only share card: title at (35,35), then the
					// description, then an optional location line.
					canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_nopic_bg);
					int width = canvasBg.getWidth();
					int height = canvasBg.getHeight();
					canvasResult = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
					canvas = new Canvas(canvasResult);
					canvas.drawBitmap(canvasBg, 0, 0, null);
					
					TextPaint tPaint = new TextPaint(); // 字体
					tPaint.setTextSize(16); // 这里根据自己需求改字体大小
					tPaint.setColor(Color.BLACK);
					tPaint.setAntiAlias(true);

					TextPaint dPaint = new TextPaint(); // 字体
					dPaint.setTextSize(12); // 这里根据自己需求改字体大小
					dPaint.setColor(
							FocusPostList.this.getResources().getColor(
									R.color.txtdesc));
					dPaint.setAntiAlias(true);

					TextPaint lPaint = new TextPaint(); // 字体
					lPaint.setTextSize(12); // 这里根据自己需求改字体大小
					lPaint.setColor(
							FocusPostList.this.getResources().getColor(
									R.color.txtposition));
					lPaint.setAntiAlias(true);

					StaticLayout layout = new StaticLayout(txtTitle, tPaint,
							wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F,
							0.0F, false);
					canvas.translate(35F, 35F); // 从35，35开始画
					layout.draw(canvas);

					StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,
							wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F,
							0.0F, false);
					canvas.translate(0, layout.getHeight() + 6);
					layout1.draw(canvas);

					if (!txtPosition.equals("")&& txtPosition.length() > 0) {
						Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
						canvas.drawBitmap(loc, 0, layout1.getHeight() + 9,null);

						StaticLayout layout2 = new StaticLayout(txtPosition, lPaint, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						canvas.translate(loc.getWidth() + 5, layout1.getHeight() + 6);
						layout2.draw(canvas);
					}

					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();

					// 直接保存
					Date date = new Date(System.currentTimeMillis());
					// The name is year_month_day_hour_minute_second with no padding; two cards
					// saved within the same second share a name, and the later one replaces the
					// earlier.
					String fileNameStr = String.valueOf(date.getYear()+ 1900) + "_"+ String.valueOf(date.getMonth() + 1)+ "_"+ String.valueOf(date.getDate()) + "_"+ String.valueOf(date.getHours()) + "_"+ String.valueOf(date.getMinutes()) + "_"+ String.valueOf(date.getSeconds());
					String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
					String filename  = SDCard+"/mostercard/"+fileNameStr+".jpg";
					File pathdir = new File(SDCard+"/mostercard/");
					//如果已经存在但不是目录就删除后重建
					if (pathdir.exists()){
						// A plain file where the folder should be is deleted and a folder is made
						// in its place.
						if (!pathdir.isDirectory()) {
							pathdir.delete();
							pathdir.mkdirs();
						}
					} else {
						pathdir.mkdirs();
					}
					
					File fpic = new File(filename);
					if (fpic.exists()){
						fpic.delete();
					}
					
					fpic.createNewFile();
					FileOutputStream fOut = null;
					fOut = new FileOutputStream(fpic);
					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					return "success";
					
				} else {
					// 带图片的情况
					String BigImage = ImageHolder.getBigPicPath(picWeiBo);
					File file = new File(BigImage);
					if (file.exists() && !file.isDirectory()) {
						ImageFlag = true;
					} else if (!file.isDirectory()) {
						BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
						URL url = new URL(BigImage);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.connect();
						Bitmap bitmap = BitmapFactory.decodeStream(conn
								.getInputStream());
						conn.disconnect();
						if (bitmap != null) {
							bitmap = ImageHolder.ConvertBitmap(bitmap, Content.mDisplay.getWidth(),Content.mDisplay.getHeight());
							String fileName = "";
							String userfile = "";
							if (picWeiBo != null && picWeiBo.length() != 0) {
								userfile = picWeiBo.substring(0, picWeiBo.indexOf("/"));
								fileName = picWeiBo.substring(picWeiBo.lastIndexOf("/") + 1);
							}
							if (ImageHolder.SaveRemoteBitmap(bitmap, userfile, fileName)) {
								BigImage = ImageHolder.getBigPicPath(picWeiBo);
								file = new File(BigImage);
								if (file.exists() && !file.isDirectory()) {
									ImageFlag = true;
								}
							}
						}
					}

					// Without a local or downloaded image, control falls through to the final
					// return of null, and the failure toast shows.
					if (ImageFlag) {
						// 更新输入的文字
						if (latitude > 0 && longitude > 0) {
								String str = "";
								if (txtPosition.trim().length() > 0) {
									str = " "+txtPosition.trim().toString()+": ";
								}
								String contentBody = "【" + txtTitle + "】"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ String.valueOf(latitude)+ ","+ String.valueOf(longitude);
						} else {
							String contentBody = "【" + txtTitle + "】http://moster.im/ ";
						}

						// Same picture layout as the share card, except that Old() is applied to
						// the scaled image before it is drawn.
						canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();
						Paint mPaint = new Paint();
						mPaint.setAntiAlias(true);
						mPaint.setTextSize(16);
						mPaint.setColor(Color.BLUE);
						TextPaint tPaint = new TextPaint(); // 字体
						tPaint.setTextSize(16); // 这里根据自己需求改字体大小
						tPaint.setColor(Color.BLACK);
						tPaint.setAntiAlias(true);

						TextPaint dPaint = new TextPaint(); // 字体
						dPaint.setTextSize(12); // 这里根据自己需求改字体大小
						dPaint.setColor(FocusPostList.this.getResources().getColor(R.color.txtdesc));
						dPaint.setAntiAlias(true);

						TextPaint lPaint = new TextPaint(); // 字体
						lPaint.setTextSize(12); // 这里根据自己需求改字体大小
						lPaint.setColor(FocusPostList.this.getResources().getColor(R.color.txtposition));
						lPaint.setAntiAlias(true);

						canvasResult = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
						canvas = new Canvas(canvasResult);
						canvas.drawBitmap(canvasBg, 0, 0, null);

						// BigImage points to the local file at this point, either found at once or
						// saved after the download.
						Bitmap image = BitmapFactory.decodeFile(BigImage);
						image = ImageHolder.ConvertBitmap(image, 370, 370);
						image = Old(image);
						canvas.drawBitmap(image, 35, 35, null);

						StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth,Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F, false);
						canvas.translate(35F, image.getHeight() + 45);
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1F,0.0F, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!txtPosition.equals("")&& txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
							canvas.drawBitmap(loc, 0,layout1.getHeight() + 6, null);

							StaticLayout layout2 = new StaticLayout(txtPosition,
									lPaint, wordLineWidth,
									Layout.Alignment.ALIGN_NORMAL, 1.1F, 0.0F,
									false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();

						// 直接保存
						Date date = new Date(System.currentTimeMillis());
						String fileNameStr = String.valueOf(date.getYear() + 1900) + "_"
									+ String.valueOf(date.getMonth() + 1) + "_"
									+ String.valueOf(date.getDate()) + "_"
									+ String.valueOf(date.getHours()) + "_"
									+ String.valueOf(date.getMinutes()) + "_"
									+ String.valueOf(date.getSeconds());
						String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						String filename  = SDCard+"/mostercard/"+fileNameStr+".jpg";
						File pathdir = new File(SDCard+"/mostercard/");
						//如果已经存在但不是目录就删除后重建
						if (pathdir.exists()){
							if (!pathdir.isDirectory()) {
								pathdir.delete();
								pathdir.mkdirs();
							}
						} else {
							pathdir.mkdirs();
						}
						
						File fpic = new File(filename);
						if (fpic.exists()){
							fpic.delete();
						}
						fpic.createNewFile();
						FileOutputStream fOut = null;
						fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
						fOut.close();
						return "success";
					}
				}
			} catch (Exception e) {
			}
			// Reached after any exception or when no image file was available.
			return null;
		}
	}

	/**
	 * Returns true when the user's "weibo" row has both keys, and copies them into utokenWeibo and
	 * secretWeibo. If reading either value throws, true is still returned and the fields keep
	 * their earlier values.
	 */
	private boolean isBindWeibo() {
		JSONObject json= SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
		if (json != null && json.has("weibo_token")&& json.has("weibo_secret")) {
			try {
				utokenWeibo = json.getString("weibo_token");
				secretWeibo = json.getString("weibo_secret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a post to favorites. Result codes: 0 for no usable reply or an error, 1 for a reply of
	 * "Success", 2 for any other Result, shown as already added.
	 */
	private class doFavorite extends AsyncTask<String, Integer, Integer> {
		private String Poid;

		public doFavorite(String poid) {
			Poid = poid;
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			JSONObject json = MosterAPIHelper.getInstance().DoFavorite(FocusPostList.this.getActivity(), Content.mUid, Content.mToken,Poid, "2");
			int code = 0;
			// A reply with SystemError, or with no Result, leaves the code at 0.
			if (json != null && !json.has("SystemError") && json.has("Result")) {
				try {
					if (String.valueOf(json.get("Result")).equals("Success")) {
						code = 1;// 添加成功
					} else {
						code = 2; // 已经添加
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return code;
		}

		/**
		 * Closes the shared dialog that onPreExecute opened.
		 */
		@Override
		protected void onCancelled() {
			pd.dismiss();
		}

		@Override
		protected void onPostExecute(Integer code) {
			pd.dismiss();
			switch (code) {
				case 0:{
					Toast.makeText(FocusPostList.this.getActivity(), FocusPostList.this.getString(R.string.string_error_nonetwork), Toast.LENGTH_SHORT).show();
					break;
				}
				case 1:
					Toast.makeText(FocusPostList.this.getActivity(), FocusPostList.this.getString(R.string.string_addfav),Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(FocusPostList.this.getActivity(), FocusPostList.this.getString(R.string.string_hadfavorite), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}

		/**
		 * The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FocusPostList.this.getActivity());
			pd.setMessage(FocusPostList.this.getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
	}

	/**
	 * Votes for a post. The code stays 0 when the reply has no SystemError (success). Error 500
	 * gives 1 and 306 gives 3, and both show the already-voted toast. A null reply or any other
	 * error gives 2, and a SystemError that cannot be parsed leaves 0.
	 */
	private class doVote extends AsyncTask<String, String, String> {
		private int code = 0;
		private String Poid;
		private int index;

		public doVote(String poid, int index) {
			Poid = poid;
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			JSONObject json = MosterAPIHelper.getInstance().doVote(
					FocusPostList.this.getActivity(), Content.mUid,
					Content.mToken, String.valueOf(Poid));
			// No reply at all shows the error toast.
			if (json == null) {
				code = 2;
			} else if (json.has("SystemError")) {
				try {
					// The error is read as a string, trimmed and parsed, so replies that give it
					// as a number or as text both match.
					if (Integer.valueOf(json.getString("SystemError").toString().trim())==500) {
						//表示已经赞过了
						code = 1;
					} else if (Integer.valueOf(json.getString("SystemError").toString().trim())== 306){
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
		protected void onPostExecute(String words) {
			pd.dismiss();
			// Only code 0 reaches the default branch and updates the row.
			switch (code) {
				case 1:{
					Toast.makeText(FocusPostList.this.getActivity(),FocusPostList.this.getText(R.string.string_hadvoted),Toast.LENGTH_SHORT).show();
					break;
				}
				case 2:{
					Toast.makeText(FocusPostList.this.getActivity(),FocusPostList.this.getText(R.string.string_docomment_error),Toast.LENGTH_SHORT).show();
					break;
				}
				case 3:{
					Toast.makeText(FocusPostList.this.getActivity(),FocusPostList.this.getText(R.string.string_hadvoted),Toast.LENGTH_SHORT).show();
					break;
				}
				default:{
					// Example: a stored count of "7" shows 8 in row index through the adapter;
					// remoteWindowItem keeps "7".
					int old = Integer.valueOf(remoteWindowItem.get(index).getNumLike());
					old = old + 1;
					listItemAdapter.SetNewView(index, old);
					Toast.makeText(FocusPostList.this.getActivity(),FocusPostList.this.getText(R.string.string_votesuccess),Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}

		/**
		 * Unlike doFavorite, this dialog can be cancelled, and onCancelled dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FocusPostList.this.getActivity());
			pd.setMessage(FocusPostList.this.getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
		}
	}
}
