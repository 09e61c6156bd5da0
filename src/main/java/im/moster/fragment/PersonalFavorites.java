/*
 * Shows the signed-in user's favourite posts as a paged list, fetching pages through
 * MosterAPIHelper.GetMyFavorites and caching each page's JSON in SmallDb under "personalfavorites"
 * and the user id. onViewCreated rebuilds the list from cached pages when any exist, else starts a
 * refresh; LookupTask stores each fetched page and then calls readfilebyid, which turns cached
 * pages into Posts in remoteWindowItem and the adapter. A footer row asks for the next page, and a
 * long press opens a menu that votes, searches by tag, removes the favourite, shares to Weibo,
 * opens a map or renders a card image. The menu fills the shared fields picWeiBo, txtTitle,
 * txtDesc, txtPosition, latitude and longitude before starting ShareWeiBoTask or LookupStoreCard,
 * which draw those onto a background bitmap and write it as a JPEG to external storage.
 */
package im.moster.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import im.moster.Content;
import im.moster.adapter.GeneralListViewListAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ContentActivity;
import im.moster.meister.JNI;
import im.moster.meister.PersonalActivity;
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

public class PersonalFavorites extends ListFragment {
	/**
	 * Assigned to this instance each time its view is created in onViewCreated.
	 */
	public static PersonalFavorites mThis;
	private static JNI jni = new JNI();
	/**
	 * Spinner inside the footer view; LookupTask shows it for footer loads and for refreshes made
	 * off screen 2.
	 */
	private ProgressBar moreProgBar;
	/**
	 * 主题列表
	 */
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	/**
	 * 列表适配器
	 */
	private GeneralListViewListAdapter listItemAdapter;
	/**
	 * 列表更多
	 */
	private View view;
	/**
	 * Shown with the string_nofav text whenever remoteWindowItem is empty after a fetch or a cache
	 * read, and hidden otherwise.
	 */
	private LinearLayout layoutNoContentNotify;
	private TextView nocontenttxt;
	/**
	 * 下次要读取页面
	 */
	private int nextpage = 1;
	/**
	 * Whether the footer view is attached now, so readfilebyid calls addFooterView and
	 * removeFooterView only when that state changes.
	 */
	private boolean isAddMore = false;
	/**
	 * Held from a load's request until its page is shown. A footer tap or refresh meanwhile starts
	 * nothing, so two loads never take the same nextpage.
	 */
	private boolean isWork = false;
	/**
	 * Filled from a post's "lat,lng" GPS string by menu items 3 and 5 and by GoToMapView; they are
	 * overwritten only when that string splits into exactly two parts, so otherwise they keep
	 * earlier values. Only values above zero on both count as a location.
	 */
	private Double latitude = 0.0, longitude = 0.0;
	/**
	 * Holds the dialog of whichever doVote or doFavorite task started last; each task creates it
	 * in onPreExecute and dismisses it when it ends.
	 */
	private ProgressDialog pd = null;
	/**
	 * Tag choices for the search dialog; its length, 3 or 2, tells the click handler whether tag1
	 * was offered.
	 */
	private String[] strList;
	/**
	 * Created once per view and shown only by ShareWeiBoTask, so cancelling it reaches that task
	 * through the listener set in onCreateView.
	 */
	private ProgressDialog mProgressDialog;
	private ShareWeiBoTask mShareWeiBoTask;
	/**
	 * Token and secret are loaded by isBindWeibo; contentWeiBo is the status text built by menu
	 * item 3 and tested for multi-byte characters in ShareWeiBoTask.
	 */
	private String utokenWeibo = null, secretWeibo = null, contentWeiBo = null;
	/**
	 * The post's picture path with "thumb" replaced by "image"; left null when the post has no
	 * picture, which sends both image tasks down their text-only branch.
	 */
	private String picWeiBo = null;
	private String txtDesc = "";
	private String txtPosition = "";
	/**
	 * Drawing state shared by ShareWeiBoTask and LookupStoreCard; each run replaces all three
	 * before drawing.
	 */
	private Canvas canvas;
	private Bitmap canvasResult;
	private Bitmap canvasBg;
	private String txtTitle = "";
	/**
	 * Width in pixels to which StaticLayout wraps the title, description and place text on a card.
	 */
	private int wordLineWidth = 380;

	static {
		// Both native libraries load when the class is first initialised; if either is missing,
		// that initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The footer is inflated separately and not attached here; readfilebyid attaches or
		// removes it as pages arrive.
		View v = inflater.inflate(R.layout.fragment_pager_list, container,
				false);
		view = inflater.inflate(R.layout.footmore, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);

		layoutNoContentNotify = (LinearLayout) v.findViewById(R.id.nocontent);
		nocontenttxt = (TextView) v.findViewById(R.id.nocontenttxt);

		// 分享到微博
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// mShareWeiBoTask is assigned before execute, and this dialog is shown only from
				// that task's onPreExecute, so the field is set whenever a cancel can happen;
				// cancel(false) lets the background work finish and routes the end to onCancelled.
				mShareWeiBoTask.cancel(false);
			}
		});

		return v;
	}

	/**
	 * 当Activity创建之后
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mThis = this;
		// Resumes after the highest cached page: with pages 1 to 3 stored, nextpage becomes 4, and
		// readfilebyid(4, 1) rebuilds the list without a network call.
		nextpage = SmallDb.getInstance().getMaxPage("personalfavorites",
				Content.mUid) + 1;

		// Removes the dividers between rows.
		getListView().setDividerHeight(0);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, final long arg3) {
						// Item 2 of the shared long-press menu is relabelled here to mean removing
						// the favourite.
						String[] strListFive = getResources().getStringArray(
								R.array.list_long_pressed);
						strListFive[2] = "取消收藏";
						// The footer row reports id -1 through the list's header/footer wrapping,
						// so it gets no menu; for post rows the id is used directly as the index
						// into remoteWindowItem.
						if (arg3 != -1)
							new AlertDialog.Builder(getActivity())
									.setTitle(
											getText(R.string.string_more_function))
									.setItems(
											strListFive,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Cleared before every action so an image or place
													// from the previously chosen post cannot carry into
													// this share or card.
													picWeiBo = null;
													txtPosition = "";
													switch (which) {
													// The row index travels with the post id so the vote
													// task can bump that row's like count on success.
													case 0:// 投票
														new doVote(
																String.valueOf(remoteWindowItem
																		.get((int) arg3)
																		.getPoid()),
																(int) arg3)
																.execute();
														break;
													case 1:// 查看本贴相关
														String st1, st2, st3;
														st1 = remoteWindowItem
																.get((int) arg3)
																.getTag1();
														st2 = remoteWindowItem
																.get((int) arg3)
																.getTag2();
														st3 = remoteWindowItem
																.get((int) arg3)
																.getTag3();
														// When tag1 is empty only tag2 and tag3 are offered,
														// giving a two-entry list.
														if (st1 != null
																&& st1.length() != 0) {
															strList = new String[3];
															strList[0] = st1;
															strList[1] = st2;
															strList[2] = st3;
														} else {
															strList = new String[2];
															strList[0] = st2;
															strList[1] = st3;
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
																				// The id keeps each tag's slot: with three entries
																				// id equals which, with two it is which + 1. For
																				// example, tag1 empty and the second entry chosen
																				// gives which 1, id 2 and idStr set to tag3.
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
													case 2:// 取消收藏
														// Guests are sent to the registration prompt instead
														// of calling the server.
														if (Content.isGuest)
															showRegDialog();
														else
															new doFavorite(
																	String.valueOf(remoteWindowItem
																			.get((int) arg3)
																			.getPoid()))
																	.execute();
														break;
													case 3:// 分享到微博
														// The GPS string was built as "latitude,longitude"
														// in readfilebyid, so a two-part split is the normal
														// case.
														String[] Loc = remoteWindowItem
																.get((int) arg3)
																.getPoGPS()
																.split(",");
														if (Loc.length == 2) {
															latitude = Double
																	.valueOf(Loc[0]);
															longitude = Double
																	.valueOf(Loc[1]);
														}
														// A post with a picture switches the share to the
														// larger image by rewriting "thumb" to "image" in
														// its path.
														if (remoteWindowItem
																.get((int) arg3)
																.getUriPic()
																.length() > 0) {
															picWeiBo = remoteWindowItem
																	.get((int) arg3)
																	.getUriPic()
																	.replace(
																			"thumb",
																			"image");
														}
														// With a location, the status text names the place
														// and appends a map link for the coordinates;
														// without one it carries the site link only.
														if (latitude > 0
																&& longitude > 0) {
															String str = "";
															if (remoteWindowItem
																	.get((int) arg3)
																	.getPlocat()
																	.length() > 0) {
																str = " "
																		+ remoteWindowItem
																				.get((int) arg3)
																				.getPlocat()
																				.trim()
																				.toString()
																		+ ": ";
																txtPosition = remoteWindowItem
																		.get((int) arg3)
																		.getPlocat()
																		.trim()
																		.toString();
															}
															contentWeiBo = "【"
																	+ remoteWindowItem
																			.get((int) arg3)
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
																			.get((int) arg3)
																			.getPoTitle()
																			.trim()
																	+ "】http://moster.im/ ";
														}
														// Title and description are kept apart from
														// contentWeiBo because ShareWeiBoTask rebuilds the
														// final text and draws the card from them.
														txtDesc = remoteWindowItem
																.get((int) arg3)
																.getPoDesc()
																.trim();
														txtTitle = remoteWindowItem
																.get((int) arg3)
																.getPoTitle()
																.trim();
														// isBindWeibo also loads the token and secret into
														// fields the share task reads, so it must run before
														// the task is created.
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
																					// A new task object is made for each share, since an
																					// AsyncTask can be executed only once.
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
													case 4:// 查看地图位置
														// The row id doubles as the list index, as in the
														// other menu items.
														GoToMapView((int) arg3);
														break;
													case 5:// 制作卡片
														// Same preparation as sharing, minus the status
														// text, and the result goes to LookupStoreCard,
														// which saves the card locally.
														String[] Locxy = remoteWindowItem
																.get((int) arg3)
																.getPoGPS()
																.split(",");
														if (Locxy.length == 2) {
															latitude = Double
																	.valueOf(Locxy[0]);
															longitude = Double
																	.valueOf(Locxy[1]);
														}
														if (remoteWindowItem
																.get((int) arg3)
																.getUriPic()
																.length() > 0) {
															picWeiBo = remoteWindowItem
																	.get((int) arg3)
																	.getUriPic()
																	.replace(
																			"thumb",
																			"image");
														}
														if (latitude > 0
																&& longitude > 0) {
															// Only a post with a positive location gets its
															// place name drawn on the card.
															txtPosition = remoteWindowItem
																	.get((int) arg3)
																	.getPlocat()
																	.trim()
																	.toString();
														}
														txtDesc = remoteWindowItem
																.get((int) arg3)
																.getPoDesc()
																.trim();
														txtTitle = remoteWindowItem
																.get((int) arg3)
																.getPoTitle()
																.trim();
														new LookupStoreCard()
																.execute();
														break;
													}
												}
											}).show();
						// A post row's long press is consumed, so its release opens no post
						// behind the menu; the footer's is not.
						return arg3 != -1;
					}
				});

		// Cached pages rebuild the list at once; with none, the first page is fetched from the
		// server.
		if (nextpage > 1)
			readfilebyid(nextpage, 1);
		else
			Renew();
	}

	/**
	 * 更新列表
	 */
	public void Renew() {
		// A refresh starts only when no load is in progress; LookupTask(true) asks for the first
		// server page and replaces every cached page with it.
		if (!isWork)
			new LookupTask(true).execute();
	}

	/**
	 * Fetches one page of favourites: with isRenew the first page, which replaces the cache,
	 * otherwise the page after those already cached, which is appended.
	 */
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		private boolean isRenew = false;

		public LookupTask(boolean Renew) {
			isRenew = Renew;
		}

		@Override
		protected JSONObject doInBackground(Void... unUsed) {
			JSONObject json = null;
			// A task that finds a load already running fetches nothing and returns null, which
			// onPostExecute reports as an error.
			if (!isWork) {
				isWork = true;
				// Server pages count from zero while cache keys count from one: nextpage 3
				// requests server page 2 and stores it under key 3.
				int page = nextpage - 1;
				if (isRenew)
					page = 0;
				json = MosterAPIHelper.getInstance().GetMyFavorites(
						getActivity(), Content.mUid, Content.mToken, page);
			}
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			isWork = false;
			// A null reply or one carrying SystemError shows the API error with that code, or 0
			// when it is absent or unreadable, and leaves the current list and cache untouched.
			if (result == null || result.has("SystemError")) {
				int SystemError = 0;
				if (result != null && result.has("SystemError"))
					try {
						SystemError = result.getInt("SystemError");
					} catch (Exception e) {
						e.printStackTrace();
					}
				MosterAPIException.ShowApiExpception(getActivity(),
						SystemError);
				if (remoteWindowItem.size() == 0) {
					nocontenttxt.setText(getActivity().getResources()
							.getString(R.string.string_nofav));
					layoutNoContentNotify.setVisibility(View.VISIBLE);
				} else
					layoutNoContentNotify.setVisibility(View.GONE);
			} else {
				if (isRenew) {
					// A refresh deletes every cached page before storing the new one as page 1.
					// With nextpage 4, keys 1 to 3 are deleted, the reply is stored as key 1,
					// nextpage becomes 2 and readfilebyid(2, 1) rebuilds the list from that page.
					for (int i = 1; i < nextpage; i++) {
						SmallDb.getInstance().DeleteDb("personalfavorites",
								Content.mUid, String.valueOf(i).toString());
					}
					nextpage = 1;
				}
				SmallDb.getInstance().InsertDb("personalfavorites",
						Content.mUid, String.valueOf(nextpage).toString(),
						result);
				// On a footer load the page is stored under the current nextpage and only that
				// page is read and appended: with nextpage 3, key 3 is stored, nextpage becomes 4
				// and readfilebyid(4, 3) runs.
				int start = nextpage++;
				if (isRenew)
					start = 1;
				readfilebyid(nextpage, start);
			}
			// Restores the host activity's refresh button, which onPreExecute swaps for a spinner
			// on refreshes made from screen 2.
			if (PersonalActivity.mThis != null) {
				PersonalActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			}
			// Hidden after every load, as a refresh off screen 2 shows it too.
			moreProgBar.setVisibility(View.GONE);
			return;
		}

		protected void onPreExecute() {
			// A refresh made while the activity shows screen 2 uses the activity's spinner; every
			// other load shows the footer spinner.
			if (isRenew && PersonalActivity.mThis.CURRENT_SCREEN == 2) {
				PersonalActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				PersonalActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			} else
				moreProgBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads cached pages from Start up to Page - 1 into remoteWindowItem. Start 1 clears the list
	 * and sets a new adapter, while a later Start appends and notifies the existing adapter.
	 * Missing pages are skipped, and the empty notice is updated at the end.
	 */
	private void readfilebyid(int Page, int Start) {
		// The first build has no adapter yet, so nothing needs clearing.
		if (Start == 1 && listItemAdapter != null) {
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		for (int i = Start; i < Page; i++) {
			JSONObject json = SmallDb.getInstance().SelectDb(
					"personalfavorites", Content.mUid,
					String.valueOf(i).toString());
			if (json == null)
				continue;
			boolean has = json.has("Results");
			try {
				if (has) {
					JSONArray jsonArray = json.getJSONArray("Results");
					// Each result object maps to one Posts; getInt, getString and getDouble throw
					// JSONException when a key is missing, which abandons the rest of that page
					// while keeping rows already added.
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
						// Stored as text so the menu and map code can split it on the comma.
						posts.setPoGPS(jsonobj.getString("latitude") + ","
								+ jsonobj.getString("longitude"));
						remoteWindowItem.add(posts);
					}
					// The footer stays only while the total row count is a multiple of 10: 20 rows
					// keep or add it so the next page can be requested, and 23 rows remove it.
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
					} else {
						if (!isAddMore) {
							getListView().addFooterView(view);
							isAddMore = true;
						}
					}
					// With Start 1 and several cached pages, a fresh adapter is set after each
					// page; the last one set covers the whole list.
					if (Start == 1) {
						listItemAdapter = new GeneralListViewListAdapter(
								getActivity(), remoteWindowItem);
						getListView().setAdapter(listItemAdapter);
					} else
						listItemAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Checked after the loop so that an empty cache, or pages with no results, still show the
		// empty notice.
		if (remoteWindowItem.size() == 0) {
			nocontenttxt.setText(getActivity().getResources().getString(
					R.string.string_nofav));
			layoutNoContentNotify.setVisibility(View.VISIBLE);
		} else
			layoutNoContentNotify.setVisibility(View.GONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int arg2, long id) {
		// The footer row has id -1. Position 0 would mean it is the only row, so no page is asked
		// for then, nor while a load is running.
		if (id == -1) {
			if (arg2 != 0 && !isWork)
				new LookupTask(false).execute();
			return;
		} else {
			// For a post row the position indexes remoteWindowItem directly, and every field
			// ContentActivity shows is passed along with src set to 1.
			Bundle bundle = new Bundle();
			bundle.putInt("src", 1);
			bundle.putInt("pouid", remoteWindowItem.get(arg2).getUserid());
			bundle.putInt("PoId", remoteWindowItem.get(arg2).getPoid());
			bundle.putString("PoTag1", remoteWindowItem.get(arg2)
					.getTag1());
			bundle.putString("PoTag2", remoteWindowItem.get(arg2)
					.getTag2());
			bundle.putString("PoTag3", remoteWindowItem.get(arg2)
					.getTag3());
			bundle.putString("PostTitle", remoteWindowItem.get(arg2)
					.getPoTitle());
			bundle.putString("Poster", remoteWindowItem.get(arg2)
					.getPoster());
			bundle.putString("VoteNumeric", remoteWindowItem.get(arg2)
					.getNumLike());
			bundle.putInt("Voted", remoteWindowItem.get(arg2)
					.getBtnLikeClick());
			bundle.putString("ImageUri", remoteWindowItem.get(arg2)
					.getUriPic());
			bundle.putString("PostBody", remoteWindowItem.get(arg2)
					.getPoDesc());
			bundle.putString("PostLocation", remoteWindowItem.get(arg2)
					.getPlocat());
			bundle.putString("PostDate", remoteWindowItem.get(arg2)
					.getPodate());
			bundle.putString("GPSLocation", remoteWindowItem.get(arg2)
					.getPoGPS());
			bundle.putString("PostCommentCount", remoteWindowItem.get(arg2)
					.getPoComt());
			Intent intent = new Intent(getActivity(), ContentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Opens the post's coordinates in the maps app named by the intent's class, falling back to
	 * AutoNaviMapview when that app is not installed. Posts without a positive location do
	 * nothing.
	 */
	private void GoToMapView(int arg2) {
		String[] Loc = remoteWindowItem.get(arg2).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}
		if (latitude > 0 && longitude > 0) {
			// 启动google地图
			String str = "";
			// A non-empty place name is appended in parentheses after the coordinates in the
			// query.
			if (remoteWindowItem.get(arg2).getPlocat().trim().length() > 0)
				str = "(" + remoteWindowItem.get(arg2).getPlocat().trim() + ")";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + latitude + "," + longitude
							+ str));
			i.addFlags(0);
			i.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");

			// startActivity throws ActivityNotFoundException when no activity matches the explicit
			// class name, and that is what triggers the fallback.
			boolean err = false;
			try {
				startActivity(i);
			} catch (ActivityNotFoundException er) {
				err = true;
			}
			if (err) {
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(), AutoNaviMapview.class);
				// The fallback gets the coordinates as strings plus the trimmed place name.
				intent2.putExtra("Latitude", String.valueOf(latitude)
						.toString());
				intent2.putExtra("Longitude", String.valueOf(longitude)
						.toString());
				intent2.putExtra("Poi", remoteWindowItem.get(arg2)
						.getPlocat().trim());
				startActivity(intent2);
			}

		}
	}

	/**
	 * Offers registration to a guest; accepting opens Registration and finishes the host activity,
	 * while cancel does nothing.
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

	// 收藏
	private class doFavorite extends AsyncTask<String, Integer, Integer> {
		private String Poid;

		public doFavorite(String poid) {
			Poid = poid;
		}

		protected Integer doInBackground(String... params) {
			int code = 0;
			JSONObject json = MosterAPIHelper.getInstance().DoFavorite(
					getActivity(), Content.mUid, Content.mToken, Poid, "1");
			if (json != null && !json.has("SystemError")) {
				if (json.has("Result")) {
					try {
						if (String.valueOf(json.get("Result")).equals("Success"))
							code = 1;
						else
							code = 2;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return code;
		}

		/**
		 * A cancelled run skips onPostExecute, so the dialog must be dismissed here as well.
		 */
		protected void onCancelled() {
			pd.dismiss();
		}

		protected void onPostExecute(Integer result) {
			pd.dismiss();
			// Each code selects its toast; code 1 uses string_delfav, which matches this
			// fragment's relabelled menu item.
			switch (result) {
			case 1:
				Toast.makeText(getActivity(),
						getString(R.string.string_delfav), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(getActivity(),
						getString(R.string.string_hadremovefavorite),
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(getActivity(),
						getString(R.string.string_error_nonetwork),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			// Not cancellable, so the dialog stays up until onPostExecute or onCancelled dismisses
			// it.
			pd.setCancelable(false);
			pd.show();
		}
	}

	// 投票
	private class doVote extends AsyncTask<String, String, String> {
		/**
		 * The code is written on the background thread and read in onPostExecute, which AsyncTask
		 * runs after doInBackground returns.
		 */
		private int code = 0;// 0投票成功，1和3已投过，2其他错误
		private String Poid;
		private int index;

		public doVote(String poid, int index) {
			Poid = poid;
			this.index = index;
		}

		protected String doInBackground(String... params) {
			JSONObject json = MosterAPIHelper.getInstance().doVote(
					getActivity(), Content.mUid, Content.mToken,
					String.valueOf(Poid));
			// A reply without SystemError is success and leaves code at 0; SystemError 500 sets 1,
			// 306 sets 3 and any other value sets 2.
			if (json != null && !json.has("SystemError")) {
			} else if (json == null) {
				code = 2;
			} else {
				try {
					if (Integer.valueOf(
							json.getString("SystemError").toString().trim())
							.intValue() == 500)
						code = 1;
					else if (Integer.valueOf(
							json.getString("SystemError").toString().trim())
							.intValue() == 306)
						code = 3;
					else
						code = 2;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		protected void onCancelled() {
			pd.dismiss();
		}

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
				// The like count is held as a string, so it is parsed and incremented before the
				// adapter redraws that row: "7" becomes 8.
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

		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
	}

	/**
	 * 查询是否绑定微博
	 * 
	 * @return 是否绑定
	 */
	private boolean isBindWeibo() {
		boolean isBind = false;
		JSONObject json = SmallDb.getInstance().SelectDb("weibo",
				Content.mUid, null);
		if (json != null) {
			if (json.has("weibo_token") && json.has("weibo_secret")) {
				isBind = true;
				try {
					utokenWeibo = json.getString("weibo_token");
					secretWeibo = json.getString("weibo_secret");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return isBind;
	}

	/**
	 * Posts a status with a rendered card image: a text-only card when the post has no picture, or
	 * a photo card when its large picture is found locally or can be downloaded and saved. Any
	 * exception is swallowed and yields a null status. Its isWork shadows the fragment's field of
	 * the same name.
	 */
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {
		private boolean isWork = false;
		private boolean ImageFlag = false;

		protected weibo4android.Status doInBackground(Void... unUsed) {
			weibo4android.Status WeiBoStatus = null;
			if (!isWork) {
				try {
					Weibo WeiBoClient = new Weibo();
					WeiBoClient.setToken(utokenWeibo, secretWeibo);
					String ContentWeiBo = null;
					// With the platform's UTF-8 default, the bracket that every contentWeiBo
					// begins with takes three bytes, so ContentWeiBo is non-null here and the
					// branch below turns on picWeiBo alone; both branches later replace the
					// encoded value.
					if (contentWeiBo.getBytes().length != contentWeiBo.length())
						ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
					if (ContentWeiBo != null
							&& (picWeiBo == null || picWeiBo.length() == 0)) {
						if (latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.length() > 0)
								str = " " + txtPosition.trim().toString()
										+ ": ";
							// Title plus description is kept to 92 characters by cutting the
							// description to 92 minus the title length plus 2: a 10-character
							// title leaves 80 description characters before the ellipsis and link.
							// A title over 90 characters makes the end index negative, and the
							// resulting exception ends in a null status.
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
							} else
								ContentWeiBo = "【" + txtTitle + "】"
										+ txtDesc.toString().trim() + "（" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude) + " ）";
						} else {
							if (("【" + txtTitle + "】" + txtDesc.toString()
									.trim()).length() > 92) {
								int titleLength = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString()
										.substring(0, 92 - titleLength);
								ContentWeiBo = "【" + txtTitle + "】"
										+ contentBody.trim()
										+ "...http://moster.im/ ";
							} else
								ContentWeiBo = "【" + txtTitle + "】"
										+ txtDesc.toString().trim()
										+ "http://moster.im/ ";
						}

						// The text-only card is drawn on moster_weibo_nopic_bg, sized to that
						// background.
						canvasBg = BitmapFactory.decodeResource(getResources(),
								R.drawable.moster_weibo_nopic_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();
						// 初始化Bit
						canvasResult = Bitmap.createBitmap(width, height,
								Config.ARGB_8888);
						canvas = new Canvas(canvasResult);
						// 初始化画布绘画背景
						canvas.drawBitmap(canvasBg, 0, 0, null);

						// 画标题
						TextPaint tPaint = new TextPaint();
						tPaint.setTextSize(16.0f);
						tPaint.setColor(Color.BLACK);
						tPaint.setAntiAlias(true);
						// 画描述
						TextPaint dPaint = new TextPaint();
						dPaint.setTextSize(12.0f);
						dPaint.setColor(getResources().getColor(R.color.txtdesc));
						dPaint.setAntiAlias(true);
						// 画位置
						TextPaint lPaint = new TextPaint();
						lPaint.setTextSize(12.0f);
						lPaint.setColor(getResources().getColor(
								R.color.txtposition));
						lPaint.setAntiAlias(true);
						// 从上往下绘制标题
						StaticLayout layout = new StaticLayout(txtTitle, tPaint,
								wordLineWidth, Alignment.ALIGN_NORMAL, 1.1f,
								0.0f, false);
						// Translations add up: the title starts at (35, 35) and the description 6
						// pixels below the title's height, so each later draw is relative to the
						// previous block.
						canvas.translate(35, 35);
						layout.draw(canvas);
						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,
								wordLineWidth, Alignment.ALIGN_NORMAL, 1.1f,
								0.0f, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);
						// 画地点
						if (!txtPosition.equals("") && txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(
									getResources(), R.drawable.loc_micro_red);
							// The place icon sits 9 pixels below the description; the canvas then
							// moves right past the icon plus 5 pixels and down by the description
							// height plus 6, so the place text draws beside the icon.
							canvas.drawBitmap(loc, 0, layout1.getHeight() + 9,
									null);
							StaticLayout layout2 = new StaticLayout(txtPosition,
									lPaint, wordLineWidth,
									Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						// 存储新合成的图片
						canvas.save(Canvas.ALL_SAVE_FLAG);
						// 存储
						canvas.restore();
						String SDCard = android.os.Environment
								.getExternalStorageDirectory().getAbsolutePath();
						// A single temporary file is replaced on every share; createNewFile throws
						// if its folder is missing, and the catch below then makes the share
						// report failure.
						String filename = SDCard + "/moster/tmp/test.jpg";
						File fpic = new File(filename);
						if (fpic.exists())
							fpic.delete();
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,
								fOut);
						fOut.flush();
						fOut.close();
						WeiBoStatus = WeiBoClient.uploadStatus(
								ContentWeiBo, fpic);
					} else {
						// Looks for the large picture on local storage first; when it is absent,
						// downloads the remote copy, scales it to the display size and saves it
						// under the first and last segments of picWeiBo.
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						File file = new File(BigImage);
						// ImageFlag becomes true only when a regular file is confirmed on disk; a
						// failed download or save leaves it false, so nothing is posted and the
						// share reports failure.
						if (file.exists() && !file.isDirectory())
							ImageFlag = true;
						else {
							if (!file.isDirectory()) {
								BigImage = ImageHolder
										.getRemoteBigPicPath(picWeiBo);
								// 创建一个URL对象
								URL url = new URL(BigImage);
								// 根据URL建立HTTP连接
								HttpURLConnection conn = (HttpURLConnection) url
										.openConnection();
								conn.connect();
								Bitmap bitmap = BitmapFactory
										.decodeStream(conn.getInputStream());
								conn.disconnect();
								if (bitmap != null) {
									bitmap = ImageHolder.ConvertBitmap(bitmap,
											Content.mDisplay.getWidth(),
											Content.mDisplay.getHeight());
									// 存贮
									String fileName = "";
									String userfile = "";
									if (picWeiBo != null
											&& picWeiBo.length() != 0) {
										// For a path such as "u1/image/a.jpg", userfile is "u1"
										// and fileName is "a.jpg".
										userfile = picWeiBo.substring(0,
												picWeiBo.indexOf("/"));
										fileName = picWeiBo
												.substring(picWeiBo
														.lastIndexOf("/") + 1);
									}
									if (ImageHolder.SaveRemoteBitmap(bitmap,
											userfile, fileName)) {
										BigImage = ImageHolder
												.getBigPicPath(picWeiBo);
										File file2 = new File(BigImage);
										if (file2.exists()
												&& !file2.isDirectory()) {
											ImageFlag = true;
										}
									}
								}
							}
						}
						// The photo card's status text holds the title and the place with a map
						// link, or the site link, but no description.
						if (ImageFlag) {
							if (latitude > 0 && longitude > 0) {
								String str = "";
								if (txtPosition.trim().length() > 0)
									str = " " + txtPosition.trim().toString()
											+ ": ";
								ContentWeiBo = "【" + txtTitle + "】" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude);
							} else
								ContentWeiBo = "【" + txtTitle + "】"
										+ "http://moster.im/ ";

							canvasBg = BitmapFactory.decodeResource(
									getResources(), R.drawable.moster_weibo_bg);
							int width = canvasBg.getWidth();
							int height = canvasBg.getHeight();

							// 载入图片
							Paint mPaint = new Paint();
							mPaint.setAntiAlias(true);
							mPaint.setTextSize(16.0f);
							mPaint.setColor(Color.BLUE);

							// 画标题
							TextPaint tPaint = new TextPaint();
							tPaint.setTextSize(16.0f);
							tPaint.setColor(Color.BLACK);
							tPaint.setAntiAlias(true);
							// 画描述
							TextPaint dPaint = new TextPaint();
							dPaint.setTextSize(12.0f);
							dPaint.setColor(getResources().getColor(
									R.color.txtdesc));
							dPaint.setAntiAlias(true);
							// 画位置
							TextPaint lPaint = new TextPaint();
							lPaint.setTextSize(12.0f);
							lPaint.setColor(getResources().getColor(
									R.color.txtposition));
							lPaint.setAntiAlias(true);

							// 初始化Bit
							canvasResult = Bitmap.createBitmap(width, height,
									Config.ARGB_8888);
							canvas = new Canvas(canvasResult);
							// 初始化画布绘画背景
							canvas.drawBitmap(canvasBg, 0, 0, null);
							// 画图片
							Bitmap photo = BitmapFactory.decodeFile(BigImage);
							// The photo is scaled to fit 370 by 370 and drawn at (35, 35); the
							// title then starts 10 pixels below it, at 45 plus the photo height.
							photo = ImageHolder.ConvertBitmap(photo, 370, 370);
							canvas.drawBitmap(photo, 35, 35, null);
							// 从上往下绘制标题
							StaticLayout layout = new StaticLayout(txtTitle,
									tPaint, wordLineWidth, Alignment.ALIGN_NORMAL,
									1.1f, 0.0f, false);
							canvas.translate(35, 45 + photo.getHeight());
							layout.draw(canvas);
							StaticLayout layout1 = new StaticLayout(txtDesc,
									dPaint, wordLineWidth, Alignment.ALIGN_NORMAL,
									1.1f, 0.0f, false);
							canvas.translate(0, layout.getHeight() + 6);
							layout1.draw(canvas);
							// 画地点
							if (!txtPosition.equals("")
									&& txtPosition.length() > 0) {
								Bitmap loc = BitmapFactory.decodeResource(
										getResources(), R.drawable.loc_micro_red);
								canvas.drawBitmap(loc, 0,
										layout1.getHeight() + 6, null);
								StaticLayout layout2 = new StaticLayout(
										txtPosition, lPaint, wordLineWidth,
										Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
								canvas.translate(loc.getWidth() + 5,
										layout1.getHeight() + 6);
								layout2.draw(canvas);
							}

							// 存储新合成的图片
							canvas.save(Canvas.ALL_SAVE_FLAG);
							// 存储
							canvas.restore();
							String SDCard = android.os.Environment
									.getExternalStorageDirectory()
									.getAbsolutePath();
							String filename = SDCard + "/moster/tmp/test.jpg";
							File fpic = new File(filename);
							if (fpic.exists())
								fpic.delete();
							fpic.createNewFile();
							FileOutputStream fOut = new FileOutputStream(fpic);
							canvasResult.compress(
									Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();
							WeiBoStatus = WeiBoClient.uploadStatus(
									ContentWeiBo, fpic);
						}
					}
				} catch (Exception e) {
				}
				isWork = false;
			}
			return WeiBoStatus;
		}

		/**
		 * A null status means the upload failed or threw. Otherwise the text after the first '='
		 * of the status string, up to the next comma, is read: the word "null" there selects the
		 * busy toast and anything else the success toast.
		 */
		protected void onPostExecute(weibo4android.Status WeiBoStatus) {
			mProgressDialog.dismiss();
			if (WeiBoStatus == null) {
				ShowWeiboToast(-1);
			} else {
				int what = 0;
				String tmp[] = WeiBoStatus.toString().split("=");
				if (tmp.length >= 2) {
					tmp = tmp[1].toString().split(",");
					if (tmp.length >= 2) {
						String s = tmp[0].toString().trim();
						if (s == null || s.equals("null"))
							what = 2;
					}
				}
				if (what < 2)
					what = 1;
				ShowWeiboToast(what);
			}
		}

		/**
		 * Reached instead of onPostExecute after the dialog is cancelled. It deletes the cached
		 * large image only when this task's isWork is set and ImageFlag was never confirmed.
		 */
		protected void onCancelled() {
			mProgressDialog.dismiss();
			if (isWork) {
				if (!ImageFlag && picWeiBo != null) {// 删除未分享成功并且不存在的图片
					try {
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);
						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory())
							file.delete();
					} catch (Exception e) {
					}
				}
				isWork = false;
			}
		}

		// 初始化前调用
		protected void onPreExecute() {
			// The dialog is cancellable here, unlike the vote and favourite dialogs, and its
			// cancel listener cancels this task.
			mProgressDialog.setMessage(getResources().getString(
					R.string.sring_shareing_weibo));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	/**
	 * Toast提示
	 * 
	 * @param type
	 */
	private void ShowWeiboToast(int type) {
		// Type 1 is success, 2 busy, and anything else, including the -1 passed for a null status,
		// failure.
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

	/**
	 * Renders the same card layouts as ShareWeiBoTask but saves them to a mostercard folder on
	 * external storage, and the photo card also passes the photo through Old. It returns "success"
	 * on a saved file and null on any exception or when the picture cannot be found.
	 */
	public class LookupStoreCard extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... unUsed) {
			boolean ImageFlag = false;
			try {
				if (picWeiBo == null || picWeiBo.length() == 0) {

					if (latitude > 0 && longitude > 0) {
						String str = "";
						if (txtPosition.length() > 0)
							str = " " + txtPosition.trim().toString() + ": ";
						if (("【" + txtTitle + "】" + txtDesc.toString().trim())
								.length() > 92) {
							int titleLength = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString().substring(0,
									92 - titleLength);
							String s = "【" + txtTitle + "】"
									+ contentBody.trim() + "...（" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						} else {
							String s = "【" + txtTitle + "】"
									+ txtDesc.toString().trim() + "（" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						}
					} else {
						if (("【" + txtTitle + "】" + txtDesc.toString().trim())
								.length() > 92) {
							int titleLength = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString().substring(0,
									92 - titleLength);
							String s = "【" + txtTitle + "】"
									+ contentBody.trim() + "...http://moster.im/ ";
						} else {
							String s = "【" + txtTitle + "】"
									+ txtDesc.toString().trim()
									+ "http://moster.im/ ";
						}
					}

					canvasBg = BitmapFactory.decodeResource(getResources(),
							R.drawable.moster_weibo_nopic_bg);
					int width = canvasBg.getWidth();
					int height = canvasBg.getHeight();

					// 初始化Bit
					canvasResult = Bitmap.createBitmap(width, height,
							Config.ARGB_8888);
					canvas = new Canvas(canvasResult);
					// 初始化画布绘画背景
					canvas.drawBitmap(canvasBg, 0, 0, null);

					// 画标题
					TextPaint tPaint = new TextPaint();
					tPaint.setTextSize(16.0f);
					tPaint.setColor(Color.BLACK);
					tPaint.setAntiAlias(true);
					// 画描述
					TextPaint dPaint = new TextPaint();
					dPaint.setTextSize(12.0f);
					dPaint.setColor(getResources().getColor(R.color.txtdesc));
					dPaint.setAntiAlias(true);
					// 画位置
					TextPaint lPaint = new TextPaint();
					lPaint.setTextSize(12.0f);
					lPaint.setColor(getResources().getColor(
							R.color.txtposition));
					lPaint.setAntiAlias(true);
					// 从上往下绘制标题
					StaticLayout layout = new StaticLayout(txtTitle, tPaint,
							wordLineWidth, Alignment.ALIGN_NORMAL, 1.1f, 0.0f,
							false);
					canvas.translate(35, 35);
					layout.draw(canvas);
					StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,
							wordLineWidth, Alignment.ALIGN_NORMAL, 1.1f, 0.0f,
							false);
					canvas.translate(0, layout.getHeight() + 6);
					layout1.draw(canvas);
					// 画地点
					if (!txtPosition.equals("") && txtPosition.length() > 0) {
						Bitmap loc = BitmapFactory.decodeResource(
								getResources(), R.drawable.loc_micro_red);
						canvas.drawBitmap(loc, 0, layout1.getHeight() + 9, null);
						StaticLayout layout2 = new StaticLayout(txtPosition,
								lPaint, wordLineWidth, Alignment.ALIGN_NORMAL,
								1.1f, 0.0f, false);
						canvas.translate(loc.getWidth() + 5,
								layout1.getHeight() + 6);
						layout2.draw(canvas);
					}

					// 存储新合成的图片
					canvas.save(Canvas.ALL_SAVE_FLAG);
					// 存储
					canvas.restore();
					// Date's deprecated getters count years from 1900 and months from zero, hence
					// the offsets; the parts are not zero-padded, and two cards made in the same
					// second share a name, so the later one replaces the earlier.
					Date date = new Date(System.currentTimeMillis());
					String fileNameStr = String.valueOf((date.getYear() + 1900))
							+ "_" + String.valueOf(date.getMonth() + 1) + "_"
							+ String.valueOf(date.getDate()) + "_"
							+ String.valueOf(date.getHours()) + "_"
							+ String.valueOf(date.getMinutes()) + "_"
							+ String.valueOf(date.getSeconds());
					String SDCard = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String filename = SDCard + "/mostercard/" + fileNameStr
							+ ".jpg";
					// A plain file already holding the folder's name is deleted so that the
					// directory can be created in its place.
					File pathdir = new File(SDCard + "/mostercard/");
					if (pathdir.exists()) {
						if (!pathdir.isDirectory()) {
							pathdir.delete();
							pathdir.mkdirs();
						}
					} else
						pathdir.mkdirs();

					File fpic = new File(filename);
					if (fpic.exists())
						fpic.delete();
					fpic.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fpic);
					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					return "success";
				} else {
					String BigImage = ImageHolder.getBigPicPath(picWeiBo);
					File file = new File(BigImage);
					if (file.exists() && !file.isDirectory())
						ImageFlag = true;
					else {
						if (!file.isDirectory()) {
							BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
							// 创建一个URL对象
							URL url = new URL(BigImage);
							// 根据URL建立HTTP连接
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.connect();
							Bitmap bitmap = BitmapFactory.decodeStream(conn
									.getInputStream());
							conn.disconnect();
							if (bitmap != null) {
								bitmap = ImageHolder.ConvertBitmap(bitmap,
										Content.mDisplay.getWidth(),
										Content.mDisplay.getHeight());
								// 存贮
								String fileName = "";
								String userfile = "";
								if (picWeiBo != null && picWeiBo.length() != 0) {
									userfile = picWeiBo.substring(0,
											picWeiBo.indexOf("/"));
									fileName = picWeiBo.substring(picWeiBo
											.lastIndexOf("/") + 1);
								}
								if (ImageHolder.SaveRemoteBitmap(bitmap,
										userfile, fileName)) {
									BigImage = ImageHolder.getBigPicPath(picWeiBo);
									File file2 = new File(BigImage);
									if (file2.exists() && !file2.isDirectory()) {
										ImageFlag = true;
									}
								}
							}
						}
					}

					// Without a confirmed local image the method falls through and returns null,
					// which shows the failure toast.
					if (ImageFlag) {
						if (latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.trim().length() > 0)
								str = " " + txtPosition.trim().toString()
										+ ": ";
							String s = "【" + txtTitle + "】" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude);
						} else {
							String s = "【" + txtTitle + "】"
									+ "http://moster.im/ ";
						}
						canvasBg = BitmapFactory.decodeResource(getResources(),
								R.drawable.moster_weibo_bg);

						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();

						// 载入图片
						Paint mPaint = new Paint();
						mPaint.setAntiAlias(true);
						mPaint.setTextSize(16.0f);
						mPaint.setColor(Color.BLUE);

						// 画标题
						TextPaint tPaint = new TextPaint();
						tPaint.setTextSize(16.0f);
						tPaint.setColor(Color.BLACK);
						tPaint.setAntiAlias(true);
						// 画描述
						TextPaint dPaint = new TextPaint();
						dPaint.setTextSize(12.0f);
						dPaint.setColor(getResources().getColor(R.color.txtdesc));
						dPaint.setAntiAlias(true);
						// 画位置
						TextPaint lPaint = new TextPaint();
						lPaint.setTextSize(12.0f);
						lPaint.setColor(getResources().getColor(
								R.color.txtposition));
						lPaint.setAntiAlias(true);

						// 初始化Bit
						canvasResult = Bitmap.createBitmap(width, height,
								Config.ARGB_8888);
						canvas = new Canvas(canvasResult);
						// 初始化画布绘画背景
						canvas.drawBitmap(canvasBg, 0, 0, null);
						// 画图片
						Bitmap photo = BitmapFactory.decodeFile(BigImage);
						photo = ImageHolder.ConvertBitmap(photo, 370, 370);
						// Old returns the 370-pixel photo's pixels in a new ARGB_8888 bitmap of
						// the same size, which is then drawn like the photo in the share card.
						photo = Old(photo);
						canvas.drawBitmap(photo, 35, 35, null);
						// 从上往下绘制标题
						StaticLayout layout = new StaticLayout(txtTitle, tPaint,
								wordLineWidth, Alignment.ALIGN_NORMAL, 1.1f,
								0.0f, false);
						canvas.translate(35, 45 + photo.getHeight());
						layout.draw(canvas);
						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,
								wordLineWidth, Alignment.ALIGN_NORMAL, 1.1f,
								0.0f, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);
						// 画地点
						if (!txtPosition.equals("") && txtPosition.length() > 0) {
							Bitmap loc = BitmapFactory.decodeResource(
									getResources(), R.drawable.loc_micro_red);
							canvas.drawBitmap(loc, 0, layout1.getHeight() + 6,
									null);
							StaticLayout layout2 = new StaticLayout(txtPosition,
									lPaint, wordLineWidth, Alignment.ALIGN_NORMAL,
									1.1f, 0.0f, false);
							canvas.translate(loc.getWidth() + 5,
									layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						// 存储新合成的图片
						canvas.save(Canvas.ALL_SAVE_FLAG);
						// 存储
						canvas.restore();
						Date date = new Date(System.currentTimeMillis());
						String fileNameStr = String.valueOf((date.getYear() + 1900))
								+ "_" + String.valueOf(date.getMonth() + 1) + "_"
								+ String.valueOf(date.getDate()) + "_"
								+ String.valueOf(date.getHours()) + "_"
								+ String.valueOf(date.getMinutes()) + "_"
								+ String.valueOf(date.getSeconds());
						String SDCard = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						String filename = SDCard + "/mostercard/" + fileNameStr
								+ ".jpg";
						File pathdir = new File(SDCard + "/mostercard/");
						if (pathdir.exists()) {
							if (!pathdir.isDirectory()) {
								pathdir.delete();
								pathdir.mkdirs();
							}
						} else
							pathdir.mkdirs();

						File fpic = new File(filename);
						if (fpic.exists())
							fpic.delete();
						fpic.createNewFile();
						FileOutputStream fOut = new FileOutputStream(fpic);
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,
								fOut);
						fOut.flush();
						fOut.close();
						return "success";
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// getActivity is checked because the fragment may have been detached while the task
			// ran; the success text receives the storage root, and the folder name is appended
			// afterwards.
			if (result != null && getActivity() != null) {
				String storeSucceed = String.format(getActivity().getString(R.string.string_storesuccess), Environment.getExternalStorageDirectory().getAbsolutePath());
				storeSucceed += "/mostercard/";
				Toast.makeText(getActivity(), storeSucceed, Toast.LENGTH_SHORT).show();
			} else if (result == null && getActivity() != null)
				Toast.makeText(getActivity(),
						getActivity().getText(R.string.string_storefailure),
						Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads the style asset, scales it to bmp's size and reads its pixels, then copies bmp's
	 * pixels into a new ARGB_8888 bitmap and returns that. If the asset fails to load, getWidth on
	 * the null result throws, and LookupStoreCard's catch turns that into a failed card.
	 */
	public Bitmap Old(Bitmap bmp){
		int w = bmp.getWidth();
        int h = bmp.getHeight();
        // 获得上下文对象  
        Context mContext = getActivity().getBaseContext();
        AssetManager am = mContext.getAssets();  
        // 请求的Image  
        Bitmap LoadText_bmp = null;  
        LoadText_bmp = AssertFile("style/mtxx_lomo1_2.jpg", am);
        
        // 设置想要的大小  
        int newWidth = w;  
        int newHeight = h;  
        // 计算缩放比例  
        float scaleWidth = ((float) newWidth) / LoadText_bmp.getWidth();  
        float scaleHeight = ((float) newHeight) / LoadText_bmp.getHeight();  
        // 取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // 得到新的图片  
        Bitmap newBm = Bitmap.createBitmap(LoadText_bmp, 0, 0, LoadText_bmp.getWidth(), LoadText_bmp.getHeight(),  
                matrix, true);
        
        int[] pix = new int[w * h];
        int[] pix2 = new int[newBm.getWidth() * newBm.getHeight()];
        
        newBm.getPixels(pix2, 0, newBm.getWidth(), 0, 0, newBm.getWidth(), newBm.getHeight());
        
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        Log.d("ImageProcess", w+"   "+h);
        
        Bitmap bitm=Bitmap.createBitmap(w, h, Config.ARGB_8888);
        bitm.setPixels(pix, 0, w, 0, 0, w, h);
        
        return bitm;
	}

	/** 
     * 得到assets目录下图片资源 
     *  
     * @param fileName 
     *            图片路径以assets为根目录的相对路径 
     * @param mgr 
     *            AssetManager 
     * @return bitmap 
     */  
    public Bitmap AssertFile(String fileName, AssetManager mgr) {  
        Bitmap bitmap = null;  
        AssetManager am = mgr;  
        try {  
            String str = "LoadAssertsPic path=" + fileName; 
            InputStream is = am.open(fileName);  
            bitmap = BitmapFactory.decodeStream(is, null, new Options());
        } catch (Exception e) {  
            e.printStackTrace();  
        }
        return bitmap;
    }

}
