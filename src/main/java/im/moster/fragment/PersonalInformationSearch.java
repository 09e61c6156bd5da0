/*
 * Shows one user's posts as a paged list, caches each fetched page in SmallDb under
 * "personalinformationselect", and offers per-row actions from a long-press menu. LookupTask
 * fetches a page off the UI thread, stores it and hands off to readfilebyid, which rebuilds rows
 * from the cache and attaches or removes the "more" footer; isWork keeps a second load from
 * starting meanwhile. The long-press handler copies the chosen row's title, description, place,
 * picture path and coordinates into fields that ShareWeiBoTask and LookupStoreCard later read, so
 * those fields must be set before either task runs. Both tasks draw the same card layouts on a
 * Canvas and write them as JPEG, one for upload through the Weibo client, the other to external
 * storage; doVote and doFavorite call the API and report by toast.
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
import im.moster.adapter.GeneralListViewListAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.meister.AutoNaviMapview;
import im.moster.meister.ContentActivity;
import im.moster.meister.JNI;
import im.moster.meister.PersonalInformationActivity;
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

public class PersonalInformationSearch extends ListFragment {
	/**
	 * Static handle to the instance whose view was most recently created; it is set in
	 * onViewCreated and is not cleared here.
	 */
	public static PersonalInformationSearch mThis;
	/**
	 * Rows backing the list, in page order; list positions and long-press row ids are used
	 * directly as indexes into it.
	 */
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	private GeneralListViewListAdapter listItemAdapter;
	/**
	 * Cache key of the next page to store, counted from 1, so pages 1 to nextpage-1 are in
	 * SmallDb. The server page requested is one less, so cache key n holds server page n-1.
	 */
	private int nextpage = 1;
	/**
	 * True while the footer view is attached, so addFooterView and removeFooterView are each
	 * called only when the state changes.
	 */
	private boolean isAddMore = false;
	/**
	 * Held from a load's request until its page is shown. A footer tap or refresh meanwhile starts
	 * nothing, so two loads never take the same nextpage.
	 */
	private boolean isWork = false;
	/**
	 * The footer row inflated from footmore; tapping it loads the next page.
	 */
	private View view;
	private ProgressBar moreProgBar;
	/**
	 * Coordinates of the last row whose GPS string split into two parts; a value of 0 or below in
	 * either one means map links are left out of share text, cards and map views.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	private ProgressDialog mProgressDialog;
	private ShareWeiBoTask mShareWeiBoTask;
	/**
	 * Progress dialog shared by doVote and doFavorite; each task's onPreExecute replaces it, so
	 * their callbacks dismiss whichever dialog was shown last.
	 */
	private ProgressDialog pd = null;
	/**
	 * Filled by isBindWeibo from the stored "weibo" record and handed to the Weibo client by
	 * ShareWeiBoTask.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;
	/**
	 * Share text built by the long-press handler; ShareWeiBoTask only tests and encodes it, then
	 * composes the posted text anew from txtTitle, txtDesc and txtPosition.
	 */
	private String contentWeiBo = null;
	/**
	 * Server path of the row's large picture, or null when the row has none; it chooses between
	 * the text-only and photo layouts in both card tasks.
	 */
	private String picWeiBo = null;
	private String[] strList;
	private String txtDesc = "";
	private String txtPosition = "";
	private String txtTitle = "";
	/**
	 * Wrap width in pixels for every StaticLayout drawn on the cards.
	 */
	private int wordLineWidth = 380;
	/**
	 * Drawing state shared by ShareWeiBoTask and LookupStoreCard; each run assigns fresh objects
	 * here before drawing.
	 */
	private Canvas canvas;
	private Bitmap canvasBg;
	private Bitmap canvasResult;

	private static JNI jni = new JNI();

	static {
		// Runs once when the class is initialized; if either native library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_pager_list, container,
				false);

		// Inflated with a null parent so readfilebyid can later attach it as the list footer.
		view = inflater.inflate(R.layout.footmore, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);

		mProgressDialog = new ProgressDialog(getActivity());

		// The share dialog is cancelable; cancelling it calls cancel(false), so the upload is not
		// interrupted, but onCancelled runs instead of onPostExecute and no result toast is shown.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mShareWeiBoTask.cancel(false);
			}
		});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mThis = this;
		// Resumes numbering after the highest cached page, e.g. cached pages 1 to 3 give nextpage
		// 4; the Renew below then deletes those pages and restarts at 1 if its fetch succeeds.
		nextpage = SmallDb
				.getInstance()
				.getMaxPage("personalinformationselect", Content.mUid) + 1;
		getListView().setDividerHeight(0);

		// 长按监听器
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, final long arg3) {
				final String[] strListFive = getResources().getStringArray(
						R.array.list_long_pressed);
				// A footer row reports id -1 and gets no menu. For post rows the id is cast to int
				// and used as an index into remoteWindowItem, so the adapter's ids must equal list
				// positions.
				if (arg3 != -1) {
					// 长按对话框
					new AlertDialog.Builder(getActivity())
							.setTitle(getText(R.string.string_more_function))
							.setItems(strListFive,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											picWeiBo = null;
											txtPosition = "";
											switch (which) {
											// 点赞
											case 0:
												// The row index travels with the task so that, on
												// success, doVote can raise the like count shown in
												// that row.
												new doVote(
														String.valueOf(remoteWindowItem
																.get((int) arg3)
																.getPoid()),
														(int) arg3).execute();
												break;

											// 按标签搜索
											case 1:
												String str1 = remoteWindowItem.get((int) arg3).getTag1();
												String str2 = remoteWindowItem.get((int) arg3).getTag2();
												String str3 = remoteWindowItem.get((int) arg3).getTag3();
												// When tag1 is empty the menu offers only tag2 and
												// tag3.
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
										        .setTitle(getResources().getString(
									            R.string.string_search_tag))
										        .setItems(strList,new DialogInterface.OnClickListener(){
									        		public void onClick(DialogInterface dialog, int which){
									         			// id is the tag's slot counted from 0 whichever menu
									         			// was shown: with three tags it equals which, with
									         			// two it is which+1, so picking the second of two
									         			// (which 1) sends id 2 with tag3's text.
									         			int id = 1;
									         			String idStr = null;
									         			if(strList.length == 3) {
									         				id = which;
									         			    idStr = strList[which];
									         			} else if (strList.length == 2) {
									         				id = which + 1;
									         			    idStr = strList[which];
									         			}
									         			Intent intentSearch = new Intent();
									         			intentSearch.setClass(getActivity(), SearchActivity.class);
									         			intentSearch.putExtra("id", id);
									         			intentSearch.putExtra("idStr", idStr);
									         			startActivity(intentSearch);
									        			}
									        		}).show();
												
												break;
                                            //收藏
											case 2:
												// Guests get the registration prompt instead of a
												// favorite request.
												if(Content.isGuest){
													showRegDialog();
												}else{
													new doFavorite(String.valueOf(remoteWindowItem.get((int) arg3).getPoid())).execute();	
												}											
												break;
												
											//微博
											case 3:
												// latitude and longitude are fields shared across
												// rows, overwritten only when this row has a
												// two-part GPS string. picWeiBo and txtPosition
												// start empty for each pressed row. ShareWeiBoTask
												// and LookupStoreCard read these fields.
												String[] Loc = remoteWindowItem.get((int) arg3).getPoGPS().split(",");
									            if (Loc.length == 2)
									            {
									              latitude = Double.valueOf(Loc[0]);
									              longitude = Double.valueOf(Loc[1]);
									            }
									            // The stored path names the thumbnail; replacing
									            // "thumb" with "image" gives the large picture's
									            // path that the card tasks look up.
									            if(remoteWindowItem.get((int) arg3).getUriPic().length() > 0) {
									            	picWeiBo = remoteWindowItem.get((int) arg3).getUriPic().replace("thumb", "image");
									            }
												// Both coordinates must be positive for the map link
												// to be used; otherwise the text ends with the app
												// site link. With a place name the text becomes the
												// bracketed title, then the place, then the link.
												if(latitude>0 && longitude > 0) {
													String str = "";
													if(remoteWindowItem.get((int) arg3).getPlocat().length() > 0){
														str = " " + remoteWindowItem.get((int) arg3).getPlocat().trim().toString()+": ";
														txtPosition = remoteWindowItem.get((int) arg3).getPlocat().trim().toString();
													}
													contentWeiBo = "【"+remoteWindowItem.get((int) arg3).getPoTitle().trim()+"】（"+str+"http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+String.valueOf(latitude)+","+String.valueOf(longitude)+" ）";
												} else {
													contentWeiBo = "【"+remoteWindowItem.get((int) arg3).getPoTitle().trim()+"】"+"http://appsite.example/ ";
												}
												txtDesc = remoteWindowItem.get((int) arg3).getPoDesc().trim();
												txtTitle = remoteWindowItem.get((int) arg3).getPoTitle().trim();
												
									            // isBindWeibo also loads utokenWeibo and
									            // secretWeibo, so it must run before ShareWeiBoTask;
									            // without a stored token and secret the user is
									            // offered YanZhengWeiBo instead.
									            if (!isBindWeibo()) {
									            	new AlertDialog.Builder(getActivity())
									                .setTitle(getResources().getString(
									                	R.string.string_warning))
									                .setMessage(
									                    getResources().getString(
									                      R.string.string_must_bind_weibo))
									                .setPositiveButton(
									                  getResources().getString(
									                	R.string.string_ok),
									                  new DialogInterface.OnClickListener() {
									                    public void onClick(DialogInterface dialog,
									                    					int whichButton) {
									                    	Intent intent = new Intent();
									                        intent.setClass(getActivity(),YanZhengWeiBo.class);
									                        startActivity(intent);
									                    }
									                  }
									                ).setNegativeButton(
									                  getResources().getString(
									                	R.string.string_cancel),
									                  new DialogInterface.OnClickListener() {
									                    public void onClick(DialogInterface dialog,
									                    					int whichButton) {
									                    }
									                  }
									                )
									                .show();
									            } else {
									            	new AlertDialog.Builder(getActivity())
									                  .setTitle(getResources()
									                    .getString(R.string.string_prompt))
									                  .setMessage(
									                    getResources()
									                      .getString(R.string.string_share_to_weibo))
									                  .setPositiveButton(
									                    getResources()
									                      .getString(R.string.string_ok),
									                    new DialogInterface.OnClickListener() {
									                      public void onClick(DialogInterface dialog,
									                    		  				int whichButton) {
									                    	  	// The task is stored before execute so the progress
									                    	  	// dialog's cancel listener, set in onCreateView,
									                    	  	// cancels this run.
									                    	  	mShareWeiBoTask = new ShareWeiBoTask();
									                	        mShareWeiBoTask.execute();
									                      }
									                    }
									                  ).setNegativeButton(
									                    getResources()
									                      .getString(R.string.string_cancel),
									                    new DialogInterface.OnClickListener() {
									                      public void onClick(DialogInterface dialog,
									                    		  				int whichButton) {
									                      }
									                    }
									                  )
									                  .show();
									            }
												break;
												
                                            //地图
											case 4:
												GoToMapView((int) arg3);
												break;
												
											// 保存名片
											case 5:
												// Same preparation as case 3 without building share
												// text or checking the Weibo binding; the place name
												// is copied only when both coordinates are positive.
												String[] Locxy = remoteWindowItem.get((int) arg3).getPoGPS().split(",");
									            if (Locxy.length == 2)
									            {
									              latitude = Double.valueOf(Locxy[0]);
									              longitude = Double.valueOf(Locxy[1]);
									            }
									            if(remoteWindowItem.get((int) arg3).getUriPic().length() > 0) {
									            	picWeiBo = remoteWindowItem.get((int) arg3).getUriPic().replace("thumb", "image");
									            }
												if(latitude>0 && longitude > 0) {
													txtPosition = remoteWindowItem.get((int) arg3).getPlocat().trim().toString();
												}
												txtDesc = remoteWindowItem.get((int) arg3).getPoDesc().trim();
												txtTitle = remoteWindowItem.get((int) arg3).getPoTitle().trim();
												new LookupStoreCard().execute();
												break;
											default:
												break;
											}
										}
									}).show();
				}
				// A post row's long press is consumed, so its release opens no post behind the
				// menu; the footer's is not.
				return arg3 != -1;
			}
		});

		// 同步数据
		Renew();
	}

	/**
	 * Starts a refresh that refetches server page 0 and replaces the cached pages; ignored while a
	 * load is in progress.
	 */
	public void Renew() {
		// 开启刷新线程
		if (!isWork)
			new LookupTask(true).execute();
	}

	/**
	 * Rebuilds rows from cache pages Start to Page-1. Start 1 means a refresh: rows are cleared
	 * and a new adapter is set; any other Start appends and notifies the existing adapter, which
	 * must already exist.
	 */
	private void readfilebyid(int Page, int Start) {
		// 刷新，并重置
		if (Start == 1) {
			if (listItemAdapter != null) {
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		// 显示数据
		for (int i = Start; i < Page; i++) {
			JSONObject json = SmallDb.getInstance().SelectDb(
					"personalinformationselect", Content.mUid,
					String.valueOf(i).toString());
			if (json != null) {
				boolean has = json.has("Results");
				try {
					if (has == true) {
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
							// PoGPS keeps the coordinates as "lat,lng" text; the long-press cases
							// and GoToMapView split it on the comma and use it only when there are
							// exactly two parts.
							posts.setPoGPS(jsonobj.getString("latitude") + ","
									+ jsonobj.getString("longitude"));
							remoteWindowItem.add(posts);
						}
						// Footer rule: a row total that is not a multiple of 10 means the last
						// page was short, so the footer goes; a total of 10, 20 and so on keeps or
						// adds it. E.g. 23 rows remove it, 20 rows add it, so a full page is taken
						// to be 10 rows.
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
						// The adapter wraps remoteWindowItem itself, so later appends only need
						// notifyDataSetChanged. This step follows the footer step, so on a refresh
						// any footer is attached before setAdapter is called.
						if (Start == 1) {
							listItemAdapter = new GeneralListViewListAdapter(
									getActivity(), remoteWindowItem);
							getListView().setAdapter(listItemAdapter);
						} else {
							listItemAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception err) {
					// A missing or mistyped field ends parsing of this page: rows already added
					// stay, later rows of the page are dropped, and the footer and adapter steps
					// for this page are skipped.
					err.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The footer reports id -1. Position 0 with id -1 means the footer is the only row, so no
		// load starts then; otherwise the next page loads unless one is already running.
		if (id == -1) {
			if (position != 0 && !isWork) {
				new LookupTask(false).execute();
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("src", 0);
			// Positions map straight into remoteWindowItem because no header view is added; every
			// field of the row is passed to ContentActivity as extras.
			bundle.putInt("pouid", remoteWindowItem.get(position).getUserid());
			bundle.putInt("PoId", remoteWindowItem.get(position).getPoid());
			bundle.putString("PoTag1", remoteWindowItem.get(position).getTag1());
			bundle.putString("PoTag2", remoteWindowItem.get(position).getTag2());
			bundle.putString("PoTag3", remoteWindowItem.get(position).getTag3());
			bundle.putString("PostTitle", remoteWindowItem.get(position)
					.getPoTitle());
			bundle.putString("Poster",
					remoteWindowItem.get(position).getPoster());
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
			bundle.putString("PostDate",
					remoteWindowItem.get(position).getPodate());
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
	 * Reads the row's coordinates into the shared latitude and longitude fields, then opens a map
	 * centred on them with the place name in parentheses. Coordinates of zero or below in either
	 * axis open no map.
	 */
	private void GoToMapView(int position) {
		String[] Loc = remoteWindowItem.get(position).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}
		if(latitude>0 && longitude > 0) {
			String str = "";
			if (remoteWindowItem.get(position).getPlocat().trim().length() > 0) {
				str = "("+remoteWindowItem.get(position).getPlocat().trim() + ")";
			}
			Intent i = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
							+ latitude + "," + longitude + str));
			i.addFlags(0);
			// Targets the maps app by explicit package and class; when it is not installed
			// startActivity throws ActivityNotFoundException, which switches to the fallback
			// below.
			i.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			int err = 0;
			try {
				startActivity(i);
			} catch (ActivityNotFoundException ex) {
				err = 1;
			}
			// Fallback: the in-app AutoNaviMapview receives the coordinates as strings and the
			// trimmed place name.
			if (err > 0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AutoNaviMapview.class);
				intent.putExtra("Latitude", String.valueOf(latitude).toString());
				intent.putExtra("Longitude", String.valueOf(longitude)
						.toString());
				intent.putExtra("Poi", remoteWindowItem.get(position)
						.getPlocat().trim());
				startActivity(intent);
			}
		}
	}

	/**
	 * Offers guests registration; accepting opens Registration and finishes the hosting activity,
	 * cancelling only closes the dialog.
	 */
	private void showRegDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getText(R.string.string_warning))
				.setMessage(getText(R.string.string_notlongin))
				.setPositiveButton(getText(R.string.string_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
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
									int whichButton) {
							}
						}).show();
	}
	
	/**
	 * Returns true only when the current user's "weibo" record has both keys. As a side effect it
	 * stores the token and secret in fields; a read error is logged but still counts as bound,
	 * leaving the earlier field values in place.
	 */
	private boolean isBindWeibo() {
	    JSONObject weibo = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
	    boolean isBind = false;
	    if ((weibo != null) && (weibo.has("weibo_token"))
	        && (weibo.has("weibo_secret"))) {
	      try {
	        utokenWeibo = String.valueOf(weibo.getString("weibo_token"));
	        secretWeibo = String.valueOf(weibo.getString("weibo_secret"));
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
	      isBind = true;
	    }
	    return isBind;
	  }
	
	/**
	 * 1 shows the success text, 2 the busy text, and any other value, such as the -1 used for a
	 * null status, the failure text.
	 */
	private void ShowWeiboToast(int succ) {
	    switch (succ) {
	      case 1:
	        Toast.makeText(
	            getActivity(),
	            getText(R.string.string_send_weibo_succeed),
	            Toast.LENGTH_SHORT).show();
	        break;
	      case 2:
	        Toast.makeText(
	            getActivity(),
	            getText(R.string.string_send_weibo_busy),
	            Toast.LENGTH_SHORT).show();
	        break;
	      default:
	        Toast.makeText(
	            getActivity(),
	            getText(R.string.string_send_weibo_fail),
	            Toast.LENGTH_SHORT).show();
	    }
	  }

	  /**
	   * Loads the lomo texture asset and scales it to the input's size, then returns a new
	   * ARGB_8888 bitmap carrying the input's pixels. If the asset cannot be decoded, AssertFile
	   * returns null and reading the texture's width throws.
	   */
	  public Bitmap Old(Bitmap bmp) {
	    int imgWidth = bmp.getWidth();
	    int imgHeight = bmp.getHeight();
		AssetManager assetMg = getActivity().getBaseContext().getAssets();
	    Bitmap textureBitmap_old = AssertFile("style/mtxx_lomo1_2.jpg", assetMg);
	    // Scale factors map the texture onto the image, e.g. a 370-pixel-wide image and a
	    // 740-pixel-wide texture give 0.5.
	    float scaleWidth = ((float) imgWidth) / textureBitmap_old.getWidth();
	    float scaleHeight = ((float) imgHeight) / textureBitmap_old.getHeight();

	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    Bitmap textureBitmap_old_new = Bitmap.createBitmap(textureBitmap_old, 0, 0, textureBitmap_old.getWidth(), textureBitmap_old.getHeight(), matrix, true);

	    // Each array holds one int per pixel in ARGB form, filled row by row with the bitmap width
	    // as stride.
	    int[] pix = new int[imgWidth * imgHeight];
	    int[] pCurrentStyle = new int[textureBitmap_old_new.getWidth() * textureBitmap_old_new.getHeight()];

	    textureBitmap_old_new.getPixels(pCurrentStyle, 0, textureBitmap_old_new.getWidth(), 0, 0, textureBitmap_old_new.getWidth(), textureBitmap_old_new.getHeight());
	    bmp.getPixels(pix, 0, imgWidth, 0, 0, imgWidth, imgHeight);
	    Log.d("ImageProcess", imgWidth + "   " + imgHeight);

	    Bitmap tempBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
	    tempBitmap.setPixels(pix, 0, imgWidth, 0, 0, imgWidth, imgHeight);

	    return tempBitmap;
	  }

	/**
	 * Decodes a bitmap from the app's assets; any failure, including a missing asset, is logged
	 * and yields null.
	 */
	public Bitmap AssertFile(String strPicPath, AssetManager assetMg) {
		Bitmap btMap = null;
		try {
			String strLog = "LoadAssertsPic path=" + strPicPath;
			InputStream ims = assetMg.open(strPicPath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decode bit map by stream
			btMap = BitmapFactory.decodeStream(ims, null, options);
		} catch (Exception e) {
		    e.printStackTrace();
		} 
		return btMap;
	}
	
	// 链接线程
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		private boolean isRenew = false;

		public LookupTask(boolean Renew) {
			isRenew = Renew;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			// isWork is checked again here; if it is already set, no request is made and null is
			// returned, which onPostExecute then handles as a failure with code 0.
			if (isWork == false) {
				isWork = true;
				// Cache key n holds server page n-1, e.g. nextpage 3 asks for server page 2.
				int page = nextpage - 1;
				if (isRenew)
					page = 0;
				json = MosterAPIHelper.getInstance().GetUserPostList(
						getActivity(), Content.mUid, Content.mToken,
						Content.mOtherUid, page);
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Cleared on success and failure alike, so a failed load can be retried from the
			// footer or the refresh button.
			isWork = false;
			// A reply is stored only when present and free of SystemError.
			if (json != null && !json.has("SystemError")) {
				if (isRenew) {
					// A successful refresh drops every cached page first, e.g. nextpage 4 deletes
					// keys 1 to 3, then the fresh result is stored as key 1.
					for (int i = 1; i < nextpage; i++) {
						SmallDb.getInstance().DeleteDb(
								"personalinformationselect", Content.mUid,
								String.valueOf(i).toString());
					}
					nextpage = 1;
				}
				SmallDb.getInstance().InsertDb("personalinformationselect",
						Content.mUid, String.valueOf(nextpage).toString(), json);
				// start is the key just stored, so readfilebyid(nextpage, start) reads exactly
				// that page, or page 1 on a refresh.
				int start = nextpage;
				nextpage++;
				if (isRenew)
					start = 1;
				readfilebyid(nextpage, start);
			} else {
				int code = 0;
				if (json != null && json.has("SystemError")) {
					try {
						code = json.getInt("SystemError");
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
				// Errors show the server's SystemError code, or 0 when there was no reply or the
				// code could not be read.
				MosterAPIException.ShowApiExpception(getActivity(), code);
			}
			// Both indicators are reset whichever one onPreExecute showed; this reads the
			// activity's static mThis, which must be set while the task runs.
			PersonalInformationActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
			PersonalInformationActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			moreProgBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			// A refresh while the activity's screen index is 0 shows the activity's spinner; a
			// refresh on another screen, or any load-more, shows the footer's progress bar.
			if (isRenew
					&& PersonalInformationActivity.mThis.CURRENT_SCREEN == 0) {
				PersonalInformationActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				PersonalInformationActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			} else {
				moreProgBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Composes the share text and a card image from the fields set by the long-press handler,
	 * saves the card as moster/tmp/test.jpg on external storage and posts both with uploadStatus.
	 * Without a picture the text-only card is used; with one, the large image is taken from the
	 * local cache or downloaded and cached first. Any exception ends the run with a null status.
	 */
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {
	    /**
	     * This isWork belongs to the task and hides the fragment's paging flag, so a share never
	     * blocks or is blocked by a list load.
	     */
	    private boolean isWork = false;
	    /**
	     * Set once the large picture file exists locally; it gates the photo card.
	     */
	    private boolean ImageFlag = false;

	    /**
	     * Runs instead of onPostExecute after the dialog is cancelled, so only the dialog is
	     * dismissed and no toast appears.
	     */
	    protected void onCancelled() {
	      mProgressDialog.dismiss();
	      if (isWork) {
	        if ((ImageFlag == false) && (picWeiBo != null))
	          try {
	            String BigImage = ImageHolder
	                .getBigPicPath(picWeiBo);
	            File file = new File(BigImage);
	            if ((file.exists()) && (!file.isDirectory()))
	              file.delete();
	          } catch (Exception e) {
	          }
	        isWork = false;
	      }
	    }

	    protected weibo4android.Status doInBackground(Void... params) {
	      weibo4android.Status WeiBoStatus = null;
	      if (isWork == false)
	        try {
	          Weibo WeiBoClient = new Weibo();
	          WeiBoClient.setToken(utokenWeibo, secretWeibo);
	          String ContentWeiBo = null;
	          // Bytes and chars differ only when the text has non-ASCII characters; the encoded
	          // value serves as a non-null marker, because every branch below that uploads
	          // replaces ContentWeiBo with freshly composed text.
	          if (contentWeiBo.getBytes().length != contentWeiBo.length()) {
	            ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
	          }
	          // Text-only card: taken when ContentWeiBo was set and the row has no picture path;
	          // otherwise the photo branch below runs.
	          if ((ContentWeiBo != null) && ((picWeiBo == null) || (picWeiBo.length() == 0)))
	          {
	            if ((latitude > 0.0D) && (longitude > 0.0D))
	            {
	              String str = "";
	              if (txtPosition.length() > 0) {
	                str = " " + txtPosition.trim().toString() + ": ";
	              }
	              // Texts over 92 characters keep the bracketed title and cut the description to
	              // 92 minus (title length + 2), the 2 covering the brackets; e.g. a 10-character
	              // title keeps 80 description characters, then "..." and the location part. A
	              // title over 90 characters makes the end index negative; substring throws and
	              // the outer catch ends the share with a null status.
	              if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92)
	              {
	                int intTxtTltLen = txtTitle.toString().length() + 2;
	                String descTest = txtDesc.toString().substring(0, 92 - intTxtTltLen);
	                ContentWeiBo = "【" + txtTitle + "】" + descTest.trim() + "...（" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + " ）"; 
	              }
	              else
	              {
	                ContentWeiBo = "【" + txtTitle + "】" + txtDesc.toString().trim() + "（" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + " ）";
	              }
	            } 
	            else
	            {
	            	if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
	            		int intTxtTltLen = txtTitle.toString().length() + 2;
	            		String descTest = txtDesc.toString().substring(0, 92 - intTxtTltLen);
	            		ContentWeiBo = "【" + txtTitle + "】" + descTest.trim() + "...http://appsite.example/ ";
	            	} else {
	            		ContentWeiBo = "【" + txtTitle + "】" + txtDesc.toString().trim() + "http://appsite.example/ ";
	            	}
	            }
	           
	            // Text-only layout: background at the origin, title at (35, 35), description 6
	            // pixels below the title's wrapped height, then an optional pin and place line
	            // below the description.
	            canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_nopic_bg);

	      	    int imgWidth = canvasBg.getWidth();
	      	    int imgHeight = canvasBg.getHeight();

	      	    canvasResult = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
	      	    canvas = new Canvas(canvasResult);
	      	    canvas.drawBitmap(canvasBg, 0, 0, null);

	      	    TextPaint colorTitle = new TextPaint();
	      	    colorTitle.setTextSize(16f);
	      	    colorTitle.setColor(Color.BLACK);
	      	    colorTitle.setAntiAlias(true);

	      	    TextPaint colorDesc = new TextPaint();
	      	    colorDesc.setTextSize(12f);
	      	    colorDesc.setColor(getResources().getColor(R.color.txtdesc));
	      	    colorDesc.setAntiAlias(true);

	      	    TextPaint colorPlocat = new TextPaint();
	      	    colorPlocat.setTextSize(12f);
	      	    colorPlocat.setColor(getResources().getColor(R.color.txtposition));
	      	    colorPlocat.setAntiAlias(true);

	      	    StaticLayout stLayoutTitle = new StaticLayout(txtTitle, colorTitle, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

	      	    canvas.translate(35, 35);
	      	    stLayoutTitle.draw(canvas);

	      	    StaticLayout stLayoutDesc = new StaticLayout(txtDesc, colorDesc, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

	      	    // Translations accumulate, so each offset is relative to the previous block; e.g.
	      	    // a title 40 pixels tall puts the description at y 35 + 46 = 81.
	      	    canvas.translate(0, stLayoutTitle.getHeight() + 6);
	      	    stLayoutDesc.draw(canvas);

	      	    if ((!txtPosition.equals("")) && (txtPosition.length() > 0))
	      	    {
	      	      Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
	      	      // The pin sits 9 pixels below the description in the current frame; the place
	      	      // text then starts 6 pixels below it, shifted right by the pin's width plus 5.
	      	      canvas.drawBitmap(loc, 0, stLayoutDesc.getHeight() + 9, null);
	      	      StaticLayout stLayoutPlocat = new StaticLayout(txtPosition, colorPlocat, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
	      	      canvas.translate(loc.getWidth() + 5, stLayoutDesc.getHeight() + 6);
	      	      stLayoutPlocat.draw(canvas);
	      	    }
	      	    canvas.save(Canvas.ALL_SAVE_FLAG);
	      	    canvas.restore();

	      	    String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	      	    // The same file is deleted and rewritten on every share, so only the latest card
	      	    // exists there.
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

	            // uploadStatus sends the composed text with the card JPEG; the returned status is
	            // judged in onPostExecute.
	            WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo,fpic);
	          }
	          else
	          {
	            // Photo branch: use the cached large picture if present; otherwise download the
	            // remote version, pass it through ConvertBitmap with the display size and cache
	            // it, and only then set ImageFlag. If the download decodes to null or saving
	            // fails, ImageFlag stays false and nothing is posted, giving a null status.
	            String BigImage = ImageHolder.getBigPicPath(picWeiBo);
	            File file = new File(BigImage);
	            if ((file.exists()) && (!file.isDirectory()))
	              ImageFlag = true;
	            else if (!file.isDirectory()) {
	              BigImage = ImageHolder
	                  .getRemoteBigPicPath(picWeiBo);
	              URL url = new URL(BigImage);
	              HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	              conn.connect();
	              Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
	              conn.disconnect();
	              if (bitmap != null) {
	                bitmap = ImageHolder.ConvertBitmap(bitmap, Content.mDisplay.getWidth(), Content.mDisplay.getHeight());
	                String fileName = "";
	                String userfile = "";
	                if ((picWeiBo != null) && (picWeiBo.length() != 0)) {
	                  // The cache folder is the text before the first slash and the file name the
	                  // text after the last, e.g. "u12/image/a.jpg" gives folder "u12" and file
	                  // "a.jpg".
	                  userfile = picWeiBo.substring(0,picWeiBo.indexOf("/"));
	                  fileName = picWeiBo.substring(picWeiBo.lastIndexOf("/") + 1);
	                }
	                if (ImageHolder.SaveRemoteBitmap(bitmap, userfile,fileName)) {
	                  BigImage = ImageHolder.getBigPicPath(picWeiBo);
	                  File file_1 = new File(BigImage);
	                  if ((file_1.exists()) && (!file_1.isDirectory()))
	                    ImageFlag = true;
	                }
	              }
	            }
	            // With a photo the text holds only the title and the location or site link; the
	            // description appears on the card image instead.
	            if (ImageFlag == true) {
	              if ((latitude > 0.0D) && (longitude > 0.0D)) {
	                String str = "";
	                if (txtPosition.trim().length() > 0) {
	                  str = " " + txtPosition.trim().toString() + ": ";
	                }
	                ContentWeiBo = "【" + txtTitle + "】" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude);
	              } else {
	                ContentWeiBo = "【" + txtTitle + "】" + "http://appsite.example/ ";
	              }
	              
	              canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_bg);

	        	  int imgWidth = canvasBg.getWidth();
	        	  int imgHeight = canvasBg.getHeight();
	        	  
	        	  Paint myselectpaint = new Paint();
	        	  myselectpaint.setAntiAlias(true);
	        	  myselectpaint.setTextSize(16);
	        	  myselectpaint.setColor(Color.BLUE);

	        	  TextPaint colorTitle = new TextPaint();
	        	  colorTitle.setTextSize(16f);
	        	  colorTitle.setColor(Color.BLACK);
	        	  colorTitle.setAntiAlias(true);

	        	  TextPaint colorDesc = new TextPaint();
	        	  colorDesc.setTextSize(12f);
	        	  colorDesc.setColor(getResources().getColor(R.color.txtdesc));
	        	  colorDesc.setAntiAlias(true);

	        	  TextPaint colorPlocat = new TextPaint();
	        	  colorPlocat.setTextSize(12f);
	        	  colorPlocat.setColor(getResources().getColor(R.color.txtposition));
	        	  colorPlocat.setAntiAlias(true);

	        	  canvasResult = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
	        	  canvas = new Canvas(canvasResult);
	        	  canvas.drawBitmap(canvasBg, 0, 0, null);
	        	  
	        	  Bitmap tempBitmap = BitmapFactory.decodeFile(BigImage);
	        	  
	        	  // The photo goes through ConvertBitmap with 370 by 370 and is drawn at (35, 35);
	        	  // the title starts at its scaled height plus 45, which is 10 pixels below the
	        	  // photo's bottom edge.
	        	  tempBitmap = ImageHolder.ConvertBitmap(tempBitmap, 370, 370);
          	      
          	      canvas.drawBitmap(tempBitmap, 35, 35, null);
          	      
          	      StaticLayout stLayoutTitle = new StaticLayout(txtTitle, colorTitle, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

                  canvas.translate(35, tempBitmap.getHeight() + 45);
                  stLayoutTitle.draw(canvas);

                  StaticLayout stLayoutDesc = new StaticLayout(txtDesc, colorDesc, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

                  canvas.translate(0, stLayoutTitle.getHeight() + 6);
                  stLayoutDesc.draw(canvas);

                  if ((!txtPosition.equals("")) && (txtPosition.length() > 0))
                  {
                      Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
                      canvas.drawBitmap(loc, 0, stLayoutDesc.getHeight() + 6, null);

                      StaticLayout stLayoutPlocat = new StaticLayout(txtPosition, colorPlocat, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
                      canvas.translate(loc.getWidth() + 5, stLayoutDesc.getHeight() + 6);
                      stLayoutPlocat.draw(canvas);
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
	      isWork = false;
	      return WeiBoStatus;
	    }

	    /**
	     * A non-null status is judged by its toString: the text after the first "=" is cut at the
	     * first comma, and the word "null" there means busy. E.g. "X{a=null, b=1}" yields "null"
	     * and the busy toast; anything else, including a string too short to split, counts as
	     * success.
	     */
	    protected void onPostExecute(weibo4android.Status WeiBoStatus) {
	      mProgressDialog.dismiss();
	      if (WeiBoStatus == null) {
	        ShowWeiboToast(-1);
	      } else {
	        int succ = 0;
	        String[] tmp = WeiBoStatus.toString().split("=");
	        if (tmp.length >= 2) {
	          tmp = tmp[1].toString().split(",");
	          if (tmp.length >= 2) {
	            String text = tmp[0].toString().trim();
	            if ((text == null) || (text.equals("null")))
	              succ = 2;
	          }
	        }
	        if (succ < 2) {
	          succ = 1;
	        }
	        ShowWeiboToast(succ);
	      }
	    }

	    /**
	     * Cancelable, so the back key fires the listener set in onCreateView, which cancels
	     * mShareWeiBoTask.
	     */
	    protected void onPreExecute() {
	      mProgressDialog.setMessage(getResources()
	          .getString(R.string.sring_shareing_weibo));
	      mProgressDialog.setIndeterminate(true);
	      mProgressDialog.setCancelable(true);
	      mProgressDialog.show();
	    }
	  }
	
	/**
	 * Saves the same card layouts as ShareWeiBoTask to a timestamped JPEG in the mostercard folder
	 * of external storage instead of uploading; the photo card also passes the picture through Old
	 * before drawing. Returns "success" after writing, or null when the photo could not be
	 * obtained or any step throws.
	 */
	public class LookupStoreCard extends AsyncTask<String,String,String> {

		protected void onPostExecute(String result) {
			
			// getActivity() is checked because the fragment may have been detached while the card
			// was drawn; then no toast is shown.
			if ((result != null) && (getActivity() != null)) {
				String pathName = String.format(getActivity().getString(R.string.string_storesuccess), 
						Environment.getExternalStorageDirectory().getAbsolutePath());
				// The success text is a format string given the storage path; the folder name is
				// appended after formatting.
				pathName = pathName + "/mostercard/";
				Toast.makeText(getActivity(), pathName, Toast.LENGTH_SHORT).show();
			} else if ((result == null) && (getActivity() != null)) {
				Toast.makeText(getActivity(), getActivity().getText(R.string.string_storefailure), Toast.LENGTH_SHORT).show();
			} 
			super.onPostExecute(result);
		}

		protected String doInBackground(String... params) {
			boolean ImageFlag = false;
			try { 
				//只存文字的电子名片
				if ((picWeiBo == null) || (picWeiBo.length() == 0)) 
			    {
					if ((latitude > 0.0D) && (longitude > 0.0D))
		            {
		              String str = "";
		              if (txtPosition.length() > 0) {
		                str = " " + txtPosition.trim().toString() + ": ";
		              }
		              if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92)
		              {
		                int intTxtTltLen = txtTitle.toString().length() + 2;
		                String descTest = txtDesc.toString().substring(0, 92 - intTxtTltLen);
		                String s = "【" + txtTitle + "】" + descTest.trim() + "...（" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + " ）"; 
		              }
		              else
		              {
		                String s = "【" + txtTitle + "】" + txtDesc.toString().trim() + "（" + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + " ）";
		              }
		            } 
		            else
		            {
		            	if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 110) {
		            		int intTxtTltLen = txtTitle.toString().length() + 2;
		            		String descTest = txtDesc.toString().substring(0, 92 - intTxtTltLen);
		            		String s = "【" + txtTitle + "】" + descTest.trim() + "...http://appsite.example/ ";
		            	} else {
		            		String s = "【" + txtTitle + "】" + txtDesc.toString().trim() + "http://appsite.example/ ";
		            	}
		            }

		            canvasBg = BitmapFactory.decodeResource(getResources(), R.drawable.moster_weibo_nopic_bg);

		      	    int imgWidth = canvasBg.getWidth();
		      	    int imgHeight = canvasBg.getHeight();

		      	    canvasResult = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
		      	    canvas = new Canvas(canvasResult);
		      	    canvas.drawBitmap(canvasBg, 0, 0, null);

		      	    TextPaint colorTitle = new TextPaint();
		      	    colorTitle.setTextSize(16f);
		      	    colorTitle.setColor(Color.BLACK);
		      	    colorTitle.setAntiAlias(true);

		      	    TextPaint colorDesc = new TextPaint();
		      	    colorDesc.setTextSize(12f);
		      	    colorDesc.setColor(getResources().getColor(R.color.txtdesc));
		      	    colorDesc.setAntiAlias(true);

		      	    TextPaint colorPlocat = new TextPaint();
		      	    colorPlocat.setTextSize(12f);
		      	    colorPlocat.setColor(getResources().getColor(R.color.txtposition));
		      	    colorPlocat.setAntiAlias(true);

		      	    StaticLayout stLayoutTitle = new StaticLayout(txtTitle, colorTitle, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

		      	    canvas.translate(35, 35);
		      	    stLayoutTitle.draw(canvas);

		      	    StaticLayout stLayoutDesc = new StaticLayout(txtDesc, colorDesc, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

		      	    canvas.translate(0, stLayoutTitle.getHeight() + 6);
		      	    stLayoutDesc.draw(canvas);

		      	    if ((!txtPosition.equals("")) && (txtPosition.length() > 0))
		      	    {
		      	      Bitmap loc = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
		      	      canvas.drawBitmap(loc, 0, stLayoutDesc.getHeight() + 9, null);
		      	      StaticLayout stLayoutPlocat = new StaticLayout(txtPosition, colorPlocat, wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
		      	      canvas.translate(loc.getWidth() + 5, stLayoutDesc.getHeight() + 6);
		      	      stLayoutPlocat.draw(canvas);
		      	    }
		      	    canvas.save(Canvas.ALL_SAVE_FLAG);
		      	    canvas.restore();
		      	    
		      	    // Name built from local year, month (counted from 1), day, hour, minute and
		      	    // second joined by underscores without zero padding; two saves in the same
		      	    // second share a name, and the older file is deleted first.
		      	    Date today = new Date(System.currentTimeMillis());
					String fileNameStr = String.valueOf(String.valueOf(today.getYear() + 1900) + "_"
							+ String.valueOf((today.getMonth() + 1)) + "_"
							+ String.valueOf(today.getDate()) + "_"
							+ String.valueOf(today.getHours()) + "_"
							+ String.valueOf(today.getMinutes()) + "_"
							+ String.valueOf(today.getSeconds()));
					
		            String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String filename = SDCardPath + "/mostercard/" + fileNameStr
							+ ".jpg";
					
					// If something that is not a folder holds the folder's name it is deleted;
					// mkdirs then creates the folder and any missing parents.
					File pathdir = new File(SDCardPath + "/mostercard/");
					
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
		            FileOutputStream fOut = new FileOutputStream(fpic);
		            canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		            fOut.flush();
		            fOut.close();
		            
		            return "success";
			    }
				
				// Photo card: the same local-or-download lookup as ShareWeiBoTask, with the same
				// folder and file split of picWeiBo.
				String BigImage = ImageHolder.getBigPicPath(picWeiBo);
				File file = new File(BigImage);
				if ((file.exists()) && (!file.isDirectory()))
				{
				  ImageFlag = true;
				}else if (!file.isDirectory()) {
					BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
					URL url = new URL(BigImage);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					Bitmap bitmap = BitmapFactory.decodeStream(conn
							.getInputStream());
					conn.disconnect();
					if (bitmap != null) {
						bitmap = ImageHolder.ConvertBitmap(bitmap, Content.mDisplay
								.getWidth(), Content.mDisplay.getHeight());
						String path = "";
						String fileName = "";
						if ((picWeiBo != null) && (picWeiBo.length() != 0)) {
							path = picWeiBo.substring(0, picWeiBo
									.indexOf("/"));
							fileName = picWeiBo.substring(picWeiBo
									.lastIndexOf("/") + 1);
						}
						// ImageFlag is set only when the saved file can then be found at the local
						// large-picture path.
						if (ImageHolder.SaveRemoteBitmap(bitmap, path, fileName)) {
							BigImage = ImageHolder.getBigPicPath(picWeiBo);
							File file_Big = new File(BigImage);
							if ((file_Big.exists()) && (!file_Big.isDirectory())) {
								ImageFlag = true;
							}
						}
					}
				}
				if (ImageFlag == true) {
					if ((latitude > 0.0D) && (longitude > 0.0D)) {
						String str = "";
						if (txtPosition.trim().length() > 0) {
							str = " " + txtPosition.trim().toString() + ": ";
						}
						String s = "【" + txtTitle + "】" + str
								+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
								+ String.valueOf(latitude) + ","
								+ String.valueOf(longitude);
					} else {
						String s = "【" + txtTitle + "】" + "http://appsite.example/ ";
					}

					canvasBg = BitmapFactory.decodeResource(getResources(),R.drawable.moster_weibo_bg);

					int imgWidth = canvasBg.getWidth();
					int imgHeight = canvasBg.getHeight();

					Paint myselectpaint = new Paint();
					myselectpaint.setAntiAlias(true);
					myselectpaint.setTextSize(16);
					myselectpaint.setColor(Color.BLUE);

					TextPaint colorTitle = new TextPaint();
					colorTitle.setTextSize(16f);
					colorTitle.setColor(Color.BLACK);
					colorTitle.setAntiAlias(true);

					TextPaint colorDesc = new TextPaint();
					colorDesc.setTextSize(12f);
					colorDesc.setColor(getResources().getColor(R.color.txtdesc));
					colorDesc.setAntiAlias(true);

					TextPaint colorPlocat = new TextPaint();
					colorPlocat.setTextSize(12f);
					colorPlocat.setColor(getResources().getColor(R.color.txtposition));
					colorPlocat.setAntiAlias(true);

					canvasResult = Bitmap.createBitmap(imgWidth, imgHeight,Bitmap.Config.ARGB_8888);
					canvas = new Canvas(canvasResult);
					canvas.drawBitmap(canvasBg, 0, 0, null);

					Bitmap tempBitmap = BitmapFactory.decodeFile(BigImage);

					tempBitmap = ImageHolder.ConvertBitmap(tempBitmap, 370, 370);
					// Old returns a fresh ARGB_8888 copy of the converted photo's pixels, and that
					// copy is what gets drawn.
					tempBitmap = Old(tempBitmap);
					
					canvas.drawBitmap(tempBitmap, 35, 35, null);

					StaticLayout stLayoutTitle = new StaticLayout(txtTitle,
							colorTitle, wordLineWidth, Layout.Alignment.ALIGN_NORMAL,
							1.1f, 0.0f, false);

					canvas.translate(35, tempBitmap.getHeight() + 45);
					stLayoutTitle.draw(canvas);

					StaticLayout stLayoutDesc = new StaticLayout(txtDesc, colorDesc,
							wordLineWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f,
							false);

					canvas.translate(0, stLayoutTitle.getHeight() + 6);
					stLayoutDesc.draw(canvas);

					if ((!txtPosition.equals("")) && (txtPosition.length() > 0)) {
						Bitmap loc = BitmapFactory.decodeResource(
								getResources(), R.drawable.loc_micro_red);
						canvas.drawBitmap(loc, 0, stLayoutDesc
								.getHeight() + 6, null);

						StaticLayout stLayoutPlocat = new StaticLayout(txtPosition,
								colorPlocat, wordLineWidth,
								Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
						canvas.translate(loc.getWidth() + 5,
								stLayoutDesc.getHeight() + 6);
						stLayoutPlocat.draw(canvas);
					}
					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();

					Date today = new Date(System.currentTimeMillis());
					String fileNameStr = String.valueOf(String.valueOf(today.getYear() + 1900) + "_"
							+ String.valueOf((today.getMonth() + 1)) + "_"
							+ String.valueOf(today.getDate()) + "_"
							+ String.valueOf(today.getHours()) + "_"
							+ String.valueOf(today.getMinutes()) + "_"
							+ String.valueOf(today.getSeconds()));
					
					String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String filename = SDCardPath + "/mostercard/" + fileNameStr
							+ ".jpg";
					
					File pathdir = new File(SDCardPath + "/mostercard/");
					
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
					FileOutputStream fOut = new FileOutputStream(fpic);
					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					return "success";
				}
			} catch (Exception e) {
			}
			// Reached when the photo could not be found or saved, or when any step threw.
			return null;
		}
		
	}
	
	/**
	 * Adds a post to the current user's favorites. The result code is 0 for no usable reply, 1 for
	 * a "Success" result and 2 for any other result, shown as no network, added and already a
	 * favorite.
	 */
	private class doFavorite extends AsyncTask<String, Integer, Integer> {
	    private String Poid;

	    public doFavorite(String poid) {
	      Poid = poid;
	    }

	    protected Integer doInBackground(String... params) {
	      Integer codeValue = 0;
	      JSONObject json = MosterAPIHelper
	          .getInstance()
	          .DoFavorite(getActivity(), Content.mUid, Content.mToken, Poid, "2");
	      // A reply with SystemError or without Result keeps code 0.
	      if ((json != null) && (!json.has("SystemError")) && 
	          (json.has("Result")))
	        try {
	          if (String.valueOf(json.get("Result")).equals("Success"))
	            codeValue = 1;
	          else
	            codeValue = 2;
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	      return codeValue;
	    }

	    protected void onCancelled() {
	      pd.dismiss();
	    }

	    protected void onPostExecute(Integer codeValue) {
	      pd.dismiss();
	      switch (codeValue) {
	        default:
	          break;
	        case 0:
	          Toast.makeText(getActivity(),
	              getString(R.string.string_error_nonetwork),
	              Toast.LENGTH_SHORT).show();
	          break;
	        case 1:
	          Toast.makeText(getActivity(),
	              getString(R.string.string_addfav),
	              Toast.LENGTH_SHORT).show();
	          break;
	        case 2:
	          Toast.makeText(getActivity(),
	              getString(R.string.string_hadfavorite),
	              Toast.LENGTH_SHORT).show();
	      }
	    }

	    /**
	     * The dialog goes into the shared pd field and cannot be cancelled by the user, so it
	     * stays until onPostExecute or onCancelled dismisses it.
	     */
	    protected void onPreExecute() {
	      pd = new ProgressDialog(getActivity());
	      pd.setMessage(getString(R.string.string_waitgo));
	      pd.setIndeterminate(true);
	      pd.setCancelable(false);
	      pd.show();
	    }
	  }
	
	/**
	 * Votes for a post and, on success, raises the like count of row index by one through the
	 * adapter. code stays 0 for a reply without SystemError; no reply gives 2, SystemError 500 or
	 * 306 gives 1 or 3, both shown as already voted, and other codes give 2.
	 */
	private class doVote extends AsyncTask<String, String, String> {
	    private int code = 0;
	    private String Poid;
	    private int index;

	    public doVote(String poid, int i) {
	      Poid = poid;
	      index = i;
	    }

	    /**
	     * The outcome travels in the field code rather than the return value; onPostExecute runs
	     * after doInBackground finishes, so it reads the final code.
	     */
	    protected String doInBackground(String... params) {
	      JSONObject json = MosterAPIHelper.getInstance().doVote(getActivity(),
	          Content.mUid, Content.mToken, String.valueOf(Poid));
	      if ((json == null) || (json.has("SystemError")))
	        try {
	          if (json == null)
	            code = 2;
	          else if (Integer.valueOf(json.getString("SystemError").toString().trim()).intValue() == 500)
	            code = 1;
	          else if (Integer.valueOf(json.getString("SystemError").toString().trim()).intValue() == 306)
	            code = 3;
	          else
	            code = 2;
	        } catch (NumberFormatException e) {
	          e.printStackTrace();
	        } catch (JSONException e) {
	          e.printStackTrace();
	        }
	      return null;
	    }

	    protected void onCancelled() {
	      pd.dismiss();
	    }

	    protected void onPostExecute(String s) {
	      pd.dismiss();
	      switch (code) {
	        default:
	          break;
	        case 1:
	          Toast.makeText(getActivity(), getText(R.string.string_hadvoted),
	              Toast.LENGTH_SHORT).show();
	          break;
	        case 2:
	          Toast.makeText(getActivity(),
	              getText(R.string.string_docomment_error), Toast.LENGTH_SHORT)
	              .show();
	          break;
	        case 3:
	          Toast.makeText(getActivity(), getText(R.string.string_hadvoted),
	              Toast.LENGTH_SHORT).show();
	          break;
	        case 0:
	          // The new count is the row's stored like text parsed as an integer plus one, e.g.
	          // "7" becomes 8.
	          int old = Integer.valueOf(
	              remoteWindowItem.get(index).getNumLike()).intValue();
	          old++;
	          listItemAdapter.SetNewView(index, old);
	          Toast.makeText(getActivity(), getText(R.string.string_votesuccess),
	              Toast.LENGTH_SHORT).show();
	      }
	    }

	    protected void onPreExecute() {
	      // Shares pd with doFavorite and is not cancelable, so it closes only when this task's
	      // onPostExecute or onCancelled runs.
	      pd = new ProgressDialog(getActivity());
	      pd.setMessage(getString(R.string.string_waitgo));
	      pd.setIndeterminate(true);
	      pd.setCancelable(false);
	      pd.show();
	    }
	  }
}
