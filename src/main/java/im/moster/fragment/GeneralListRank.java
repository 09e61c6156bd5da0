/*
 * Shows a ranked list of posts and acts on single posts. LookupTask fetches one page from
 * MosterAPIHelper and stores its JSON in SmallDb under table() and the current user, keyed by page
 * number. readfilebyid then rebuilds or extends the list from that cache, so fetched data reaches
 * the screen only through the cache. A tap opens ContentActivity and a tap on the footer fetches
 * the next page. A long press offers vote, tag search, favourite, Weibo share, map and saved-card
 * actions, and the menu handler fills the shared fields that ShareWeiBoTask and LookupStoreCard
 * read when they run.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import im.moster.meister.MainMenu;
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

//热门排行系列
public class GeneralListRank extends ListFragment {
			
	
	/**
	 * Footer row inflated in onCreateView. readfilebyid attaches it to the list or removes it, and
	 * tapping it requests the next page.
	 */
	private View view;
	
	/**
	 * Spinner inside the footer row. It is shown while LookupTask runs a load-more, or a renew
	 * started while another screen is current.
	 */
	private ProgressBar moreProgBar;
	
	private GeneralListViewListAdapter listItemAdapter;
	/**
	 * Backing list for listItemAdapter, which is built over this same list. List positions and
	 * long-press ids index straight into it, so it must hold the posts in display order.
	 */
	private List<Posts> remoteWindowItem = new ArrayList<Posts>();
	/**
	 * One past the highest page key stored in SmallDb. Cache keys start at 1 while API pages start
	 * at 0, so API page p is saved under key p + 1, and a load-more requests page nextpage - 1.
	 */
	private int nextpage = 1;
	/**
	 * True while the footer row is attached. readfilebyid checks it so the footer is never added
	 * twice or removed when absent.
	 */
	private boolean isAddMore = false;
	/**
	 * The load-more fetch last started; the footer starts no other while it runs.
	 */
	private LookupTask moreTask;
	/**
	 * Coordinates of the last post handled by the long-press menu or the map, parsed from its
	 * "lat,lng" string. They are overwritten only when that string splits into exactly two parts.
	 * Both must be above zero for map links to be used.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	/**
	 * Progress dialog shared by doFavorite and doVote. Each task creates a fresh one in
	 * onPreExecute and dismisses it when it finishes or is cancelled.
	 */
	private ProgressDialog pd = null;
	/**
	 * Weibo credentials that isBindWeibo loads from the "weibo" row of SmallDb. ShareWeiBoTask
	 * sets them as the client token.
	 */
	private String utokenWeibo = null;
	private String secretWeibo = null;
	private ShareWeiBoTask mShareWeiBoTask;
	/**
	 * Dialog shown by ShareWeiBoTask. Its cancel listener, set in onCreateView, cancels
	 * mShareWeiBoTask.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Share text built by the long-press menu. ShareWeiBoTask URL-encodes it only to choose its
	 * branch, and replaces it with its own text before uploading.
	 */
	private String contentWeiBo = null;
	/**
	 * Path of the post's full-size picture, made by replacing every "thumb" in the thumbnail path
	 * with "image". A null or empty value means the post has no picture, and the text-only card
	 * layout is used.
	 */
	private String picWeiBo = null;
	
	/**
	 * Drawing state shared by ShareWeiBoTask and LookupStoreCard. Each run replaces all three with
	 * a new background, result bitmap and canvas.
	 */
	private Canvas canvas;
	private Bitmap canvasBg;
	private Bitmap canvasResult;
	/**
	 * Card texts filled by the long-press menu before a share or card task starts. txtPosition is
	 * reset to empty on every menu choice, so a place from an earlier post is not drawn.
	 */
	private String txtDesc = "";
	private String txtPosition = "";
	private String txtTitle = "";
	/**
	 * Wrap width in pixels for every StaticLayout on the cards. Text starts at x = 35, and the
	 * picture is passed to ConvertBitmap with a 370 by 370 target.
	 */
	private int wordLineWidth = 380;	//最佳宽度
	
	
	/**
	 * Set by setThis when the view is created, so it holds the last instance to create its view.
	 */
	public static GeneralListRank mThis = null;
	/**
	 * Tag choices for the search dialog. They are kept in a field because the dialog's click
	 * handler reads them after the menu handler has returned.
	 */
	private String[] strList;

	// GeneralListNew is this list with its own four of these
	protected int listType() {
		// List type passed to GetPostList by LookupTask.
		return 0;
	}

	protected String table() {
		// SmallDb table holding this list's cached pages; every page read, insert and delete goes
		// through it.
		return "generallistrank";
	}

	// the page in GeneralListActivity, also the row of Content.selectItem
	protected int screen() {
		return 1;
	}

	protected void setThis() {
		mThis = this;
	}
	
	
	
	private static JNI jni = new JNI();
	static {
	       // Loads both native libraries when the class is first initialised. If either is
	       // missing, UnsatisfiedLinkError is thrown at that point, before any fragment method
	       // runs.
	       System.loadLibrary("mtimage-jni");
	       System.loadLibrary("ImageProcessing");
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Each of the six items carries an intent for MainMenu. When a selected item is not
		// handled elsewhere, Android starts that intent.
		menu.add("Option").setIcon(R.drawable.icon).setIntent(new Intent(getActivity(), MainMenu.class));
		menu.add("Option2").setIcon(R.drawable.icon).setIntent(new Intent(getActivity(), MainMenu.class));
		menu.add("Option3").setIcon(R.drawable.icon).setIntent(new Intent(getActivity(), MainMenu.class));
		menu.add("Option4").setIcon(R.drawable.icon).setIntent(new Intent(getActivity(), MainMenu.class));
		menu.add("Option5").setIcon(R.drawable.icon).setIntent(new Intent(getActivity(), MainMenu.class));
		menu.add("Option6").setIcon(R.drawable.icon).setIntent(new Intent(getActivity(), MainMenu.class));
		
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	  View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
          // Inflated without a parent so that readfilebyid can later attach it with addFooterView.
          view = inflater.inflate(R.layout.footmore, null);
          moreProgBar = (ProgressBar)view.findViewById(R.id.manybar);
          
          
          // Created once per view and reused by every ShareWeiBoTask.
          mProgressDialog = new ProgressDialog(getActivity());      
          mProgressDialog.setOnCancelListener(new OnCancelListener() {
          	public void onCancel(DialogInterface dialog) {
          		// cancel(false) lets the upload run to completion. AsyncTask then calls
          		// onCancelled instead of onPostExecute, so the dialog closes and no result toast
          		// appears.
          		mShareWeiBoTask.cancel(false);
          	}
          });
          
          
          return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity's refresh reaches this list through mThis. Right after, nextpage becomes
        // the highest cached page plus one. With pages 1 to 3 cached it is 4, and readfilebyid(4,
        // 1) replays them from SmallDb alone. With nothing cached it is 1, and Renew fetches page
        // 0.
        setThis();
       
        //获取数据缓存上次更新位置
        nextpage = SmallDb.getInstance().getMaxPage(table(), Content.mUid) + 1;
       	//分割线
        getListView().setDividerHeight(0);
        
        // The adapter's id is used as the index into remoteWindowItem, so it must match the item's
        // position. The footer row reports -1 and gets no menu.
        getListView().setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
								
				// Entries map to cases 0 to 5 by their order in the array; any further entry falls
				// to default and does nothing.
				final String[] strListFive = getResources().getStringArray(R.array.list_long_pressed);
				
				if (id != -1) {
					new AlertDialog.Builder(getActivity()).setTitle(
							getText(R.string.string_more_function)).setItems(
							strListFive, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cleared on each choice, so the share and card tasks start
									// with no picture and no place unless this post supplies them.
									picWeiBo = null;
									txtPosition = "";
									switch (which) {
									case 0: // 点亮
										// Passes the row index so that doVote can update that
										// row's like count after a successful vote.
										new doVote( String.valueOf(remoteWindowItem.get((int)id).getPoid())  , (int)id).execute();
										break;
									case 1: // 搜索
										String str1 = remoteWindowItem.get((int)id).getTag1();
										String str2 = remoteWindowItem.get((int)id).getTag2();
										String str3 = remoteWindowItem.get((int)id).getTag3();
										// An empty first tag is left out of the dialog, which then
										// shows only the second and third tags.
										if(str1 != null && str1.length() != 0){
											strList = new String[3];
											strList[0] = str1;
											strList[1] = str2;
											strList[2] = str3;
										}else{
											strList = new String[2];
											strList[0] = str2;
											strList[1] = str3;
										}

										new AlertDialog.Builder(getActivity())
												.setTitle( getResources().getString(R.string.string_search_tag) )
												.setItems(
														strList,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which1) {

																// top is the tag slot sent to SearchActivity,
																// counted from 0. With three tags the chosen row is
																// the slot. With two, the rows stand for slots 1 and
																// 2, so tapping the second row sends slot 2 with the
																// third tag.
																int top = 1;
																String t = null;
																if(strList.length == 3){
																	top = which1;
																	t = strList[which1];
																}else if(strList.length == 2){
																	top = which1 + 1;
																	t = strList[which1];
																}

																Intent intentSearch = new Intent();
																intentSearch.setClass(getActivity(), SearchActivity.class);
																intentSearch.putExtra("id", top);
																intentSearch.putExtra("idStr", t);
																startActivity(intentSearch);
															}
														}).show();
										break;
									case 2: // 收藏
										// Guests get the registration prompt instead of a
										// favourite request.
										if(Content.isGuest){
											showRegDialog();
										}else{
											// Integer.valueOf throws NumberFormatException here,
											// on the UI thread, if the post's favourite field is
											// not a whole number.
											new doFavorite(String.valueOf(remoteWindowItem.get((int)id).getPoid()) , Integer.valueOf(remoteWindowItem.get((int)id).getPoFavorite())).execute();
										}
										break;

									case 3: // 分享到微博
										
										// readfilebyid built this GPS string as
										// "latitude,longitude".
										String[] Loc = remoteWindowItem.get((int)id).getPoGPS().split(",");
										if (Loc.length == 2) {
											latitude = Double.valueOf(Loc[0]);
											longitude = Double.valueOf(Loc[1]);
										}
											
										if (remoteWindowItem.get((int)id).getUriPic().length() > 0)
											picWeiBo = remoteWindowItem.get((int)id).getUriPic().replace("thumb", "image");
											
										// Both coordinates must be above zero for the map-link
										// text. A post at zero, or at a negative latitude or
										// longitude, gets the plain link instead.
										if (latitude > 0 && longitude > 0) {
											String str = "";
											if (remoteWindowItem.get((int)id).getPlocat().length() > 0) {										
												str = " " + remoteWindowItem.get((int)id).getPlocat().trim().toString() + ": ";
												
												txtPosition = remoteWindowItem.get((int)id).getPlocat().trim().toString();
											}	
												
											// Example: title "Cafe" and place "Park" at 31.2,
											// 121.4 give 【Cafe】（ Park: followed by the map link
											// ending in q=31.2,121.4 and a closing bracket.
											contentWeiBo = "【"
													+ remoteWindowItem.get((int)id).getPoTitle().trim()
													+ "】（"
													+ str
													+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
													+ String.valueOf(latitude)
													+ ","
													+ String.valueOf(longitude)
													+ " ）";
										} else {
											contentWeiBo = "【"
													+ remoteWindowItem.get((int)id).getPoTitle().trim()
													+ "】http://share-site.example/ ";

										}

										// ShareWeiBoTask draws these on its card and builds its
										// own post text from them.
										txtDesc = remoteWindowItem.get((int)id).getPoDesc().trim();
										txtTitle = remoteWindowItem.get((int)id).getPoTitle().trim();
										
										
										// isBindWeibo also loads the token and secret into fields,
										// so it must run before ShareWeiBoTask starts. Here the
										// task is started only from this branch's OK button.
										if (isBindWeibo()) {
											new AlertDialog.Builder(getActivity())
													.setTitle(getResources().getString(R.string.string_prompt))
													.setMessage(getResources().getString(R.string.string_share_to_weibo))
													.setPositiveButton(
															getResources().getString(R.string.string_ok),
															new DialogInterface.OnClickListener() {

																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {

																	// Creates a new task each time, since an AsyncTask
																	// can execute only once.
																	mShareWeiBoTask = new ShareWeiBoTask();
																	mShareWeiBoTask.execute();
																}
															})
													.setNegativeButton(
															getResources().getString(R.string.string_cancel),
															new DialogInterface.OnClickListener() {

																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																}
															}).show();
										} else {
											new AlertDialog.Builder(getActivity())
													.setTitle(getResources().getString(R.string.string_warning))
													.setMessage(getResources().getString(R.string.string_must_bind_weibo))
													.setPositiveButton(
															getResources().getString(R.string.string_ok),
															new DialogInterface.OnClickListener() {

																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {

																	Intent intent = new Intent();
																	// Sends an unbound user to the Weibo binding screen;
																	// nothing here resumes the share afterwards.
																	intent.setClass(getActivity(), YanZhengWeiBo.class);
																	startActivity(intent);
																}
															})
													.setNegativeButton(
															getResources().getString(R.string.string_cancel),
															new DialogInterface.OnClickListener() {

																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																}
															}).show();
										}
										break;
									case 4: // 地图
										GoToMapView(	(int)id);
										break;
									case 5:	//分享
										
										
										// Same coordinate and picture setup as the Weibo share,
										// but no post text is built. txtPosition is filled only
										// when both coordinates are positive, so the card shows a
										// place line only then.
										String[] Locxy = remoteWindowItem.get((int)id).getPoGPS().split(",");
										if (Locxy.length == 2) {
											latitude = Double.valueOf(Locxy[0]);
											longitude = Double.valueOf(Locxy[1]);
										}																			
										if (remoteWindowItem.get((int)id).getUriPic().length() > 0)
											picWeiBo = remoteWindowItem.get((int)id).getUriPic().replace("thumb", "image");		
										
										if (latitude > 0 && longitude > 0) 		
											txtPosition = remoteWindowItem.get((int)id).getPlocat().trim().toString(); 
					
										txtDesc = remoteWindowItem.get((int)id).getPoDesc().trim();
										txtTitle = remoteWindowItem.get(	(int)id).getPoTitle().trim();
											
										// Draws the card in the background and saves it under
										// mostercard on external storage.
										new LookupStoreCard().execute();
										break;
									default:
										break;
									}
								}
							}).show();
					// Returning true consumes the long press, so onListItemClick does not also
					// fire.
					return true;
				} else {
					return false;
				}
			}
        	
        	
        });

		//如果上次更新缓存
        if(nextpage>1){
        	//按ID读取
        	readfilebyid(nextpage , 1);
        }else{
        	//更新
        	Renew();
        }

    }

    /**
     * 更新
     */
    public void Renew(){
    	// Each call starts a new fetch. Unlike the footer path, nothing here checks for a fetch
    	// that is already running.
    	new LookupTask(true).execute();
    }

    /**
	 * 读取缓存信息,并呈现页面
	 */
	private void  readfilebyid(int Page , int Start){
		
		
		 //重置
        if (Start == 1 && listItemAdapter != null){
			// A rebuild from page 1 empties both the adapter and its list, because the adapter is
			// recreated over remoteWindowItem further down.
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
        
        String idString = null;
		// Reads cache keys Start to Page - 1. readfilebyid(4, 1) replays keys 1, 2 and 3, while
		// after a load-more LookupTask calls readfilebyid(n + 1, n) to append only the new page n.
		for (int i = Start; i < Page; i++) {			
			idString = String.valueOf(i).toString();

			// A page missing from the cache comes back null and is skipped.
			JSONObject json = SmallDb.getInstance().SelectDb(table() , Content.mUid , idString);
			
			if (json != null) {
				// Every field is read with a throwing getter, so one missing key stops the page at
				// that post. Posts already added stay in the list, but the footer and adapter
				// steps for that page are skipped.
				if (json.has("Results")) {

					JSONArray jsonArray;
					try {
						jsonArray = json.getJSONArray("Results");

						for (int ii = 0; ii < jsonArray.length(); ii++) {
							JSONObject jsonobj = jsonArray.getJSONObject(ii);

							Posts posts = new Posts();
							posts.setPoFavorite(jsonobj.getString("pofavorite"));
							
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

							// 标签1-3
							posts.setTag1(jsonobj.getString("potag1"));
							posts.setTag2(jsonobj.getString("potag2"));
							posts.setTag3(jsonobj.getString("potag3"));

							posts.setPodate(jsonobj.getString("podate"));

							posts.setPoComt(jsonobj.getString("pocomt"));
							posts.setPlocat(jsonobj.getString("plocat"));

							// Kept as a "latitude,longitude" string, which the long-press menu and
							// GoToMapView split back into numbers.
							posts.setPoGPS(jsonobj.getString("latitude")
									+ "," + jsonobj.getString("longitude"));

							remoteWindowItem.add(posts);
						}
						// Footer rule on the total count: a multiple of ten suggests more pages,
						// so the footer is shown, and anything else removes it. With 20 posts the
						// footer stays; with 23 it goes. An empty list with no footer counts as a
						// multiple of ten and gets one.
						if (remoteWindowItem.size() == 0 && isAddMore) {
							getListView().removeFooterView(view);
							isAddMore = false;
						} else if (remoteWindowItem.size() % 10 != 0) {
							if (isAddMore) {
								getListView().removeFooterView(view);
								isAddMore = false;
							}
						} else {
							// Both branches do the same thing: attach the footer if it is not
							// attached yet.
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
						
						//如果是第一页则设置Adapter 以后继续使用，不做设置
        				if(Start == 1){
        					
        					// The adapter shares remoteWindowItem, so later pages need only
        					// notifyDataSetChanged.
        					listItemAdapter = new GeneralListViewListAdapter(
        							getActivity(), remoteWindowItem);
        					

        					// 添加并且显示
        					getListView().setAdapter(listItemAdapter);

        				}else{
        					// Needs an adapter from an earlier rebuild. With none, the call throws
        					// and the catch below absorbs it.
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
     * 点击侦听
     */
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {	
    	
		if (id == -1) {
			// position != 0 skips the footer when it is the only row, as when the list is empty.
			if (position != 0 && (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED)) {
				moreTask = new LookupTask(false);
				moreTask.execute();
			}
		} else {

			// No header views are added, so position indexes remoteWindowItem directly. The keys
			// below are the extras ContentActivity receives.
			Bundle bundle = new Bundle();
			bundle.putInt("src", 0);
			bundle.putInt("pouid", remoteWindowItem.get(position).getUserid()); //pouid
			bundle.putInt("PoId", remoteWindowItem.get(position).getPoid());
			
			//TG
			bundle.putString("PoTag1", remoteWindowItem.get(position).getTag1());
			bundle.putString("PoTag2", remoteWindowItem.get(position).getTag2());
			bundle.putString("PoTag3", remoteWindowItem.get(position).getTag3());

			bundle.putString("PostTitle", remoteWindowItem.get(position).getPoTitle());
			bundle.putString("Poster", remoteWindowItem.get(position).getPoster());
			bundle.putString("VoteNumeric", remoteWindowItem.get(position).getNumLike());
			bundle.putInt("Voted", remoteWindowItem.get(position).getBtnLikeClick());
			bundle.putString("ImageUri", remoteWindowItem.get(position).getUriPic());

			bundle.putString("PostBody", remoteWindowItem.get(position).getPoDesc());


			// 位置
			bundle.putString("PostLocation", remoteWindowItem.get(position).getPlocat());

			// 日期
			bundle.putString("PostDate", remoteWindowItem.get(position).getPodate());

			// GPS
			bundle.putString("GPSLocation", remoteWindowItem.get(position).getPoGPS());
			// 评论数

			bundle.putString("PostCommentCount", remoteWindowItem.get(position).getPoComt());
			Intent intent = new Intent(getActivity(), ContentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	
	}
    
    
    
    
    /**
     * Fetches one list page, caches it in SmallDb under table() for the current user and
     * shows it. true restarts from the first page; false appends the next one.
     */
    private class LookupTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * true requests API page 0, replaces the cache and rebuilds the list; false requests the
		 * next page and appends it.
		 */
		private boolean isRenew = false;
		private boolean isWork = false;

		public LookupTask(boolean Renew) {
			isRenew = Renew;
		}

		protected JSONObject doInBackground(Void... unused) {

			JSONObject json = null;
			if (!isWork) {
				isWork = true;

				// Load-more example: with nextpage 3 the cache holds keys 1 and 2, so API page 2
				// is requested and later stored under key 3.
				int page = nextpage - 1;
				if (isRenew)
					page = 0;
				
				String lat = "";
				String lot = "";
				// Without a known location, both coordinates go to the API as empty strings.
				if(Content.mlocation != null){
			        lat = String.valueOf(Content.mlocation.getLatitude()).toString();
			        lot = String.valueOf(Content.mlocation.getLongitude()).toString();
				}
				
				// Row screen() of Content.selectItem supplies the two filter values.
				json = MosterAPIHelper.getInstance().GetPostList(
						getActivity(), Content.mUid, Content.mToken, listType(),
						page, lat, lot ,
						Content.selectItem[screen()][0],
						Content.selectItem[screen()][1]
						);
			}
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			//如果结果错误
			if (result == null || result.has("SystemError") || result.toString().equals("{}")) {
				int SystemError = 0;
				if (result != null && result.has("SystemError")) {
					try {
						SystemError = result.getInt("SystemError");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MosterAPIException.ShowApiExpception(getActivity(), SystemError);
			}else{
				
        		//清除原来的
				if(isRenew){
					//先删除以前的
					for (int i = 1; i < nextpage; i++) {  
						String idString =  String.valueOf(i).toString();   
						SmallDb.getInstance().DeleteDb(table() , Content.mUid ,  idString);
					}  
					nextpage = 1 ;
				}  
        		
        		///处理	
        		SmallDb.getInstance().InsertDb(table() , Content.mUid , String.valueOf(nextpage).toString() , result) ;
				int start = nextpage;
				nextpage ++;
				
				if(isRenew)
					start = 1;				
				readfilebyid(nextpage , start);
				
			}
			// The refresh button is restored after every fetch, success or failure, so
			// GeneralListActivity.mThis must be set whenever a fetch runs.
			GeneralListActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
			GeneralListActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);

			// Only a load-more hides the footer spinner here.
			if(!isRenew)
        		moreProgBar.setVisibility(View.GONE);
			
			
		}

		@Override
		protected void onPreExecute() {
			
			// The top refresh spinner is used only for a renew while this list's screen is
			// showing; every other run shows the footer spinner.
			if(isRenew && (GeneralListActivity.mThis.CURRENT_SCREEN == screen())){
				GeneralListActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
				GeneralListActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
			}else{
				moreProgBar.setVisibility(View.VISIBLE);
			}
			
			
		}
	}
    
    private void GoToMapView(int position) {

		// Parses the post's "latitude,longitude" string into the shared coordinate fields.
		String[] Loc = remoteWindowItem.get(position).getPoGPS().split(",");
		if (Loc.length == 2) {
			latitude = Double.valueOf(Loc[0]);
			longitude = Double.valueOf(Loc[1]);
		}

		// Nothing opens unless both coordinates are above zero.
		if (latitude > 0 && longitude > 0) {
						
			String str = "";
			if (remoteWindowItem.get(position).getPlocat().trim().length() > 0) {
				// Example: place "Park" at 31.2, 121.4 gives the query q=31.2,121.4(Park).
				str = "(" + remoteWindowItem.get(position).getPlocat().trim() + ")";
			}
			
			Uri uri = Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + latitude + "," + longitude + str);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(0);
			// flag stays 1 when the maps app opened. It drops to 0 when Android finds no activity
			// for the explicit component, which leads to the AutoNaviMapview fallback.
			int flag = 1;
			// Targets one maps activity by package and class name. If that activity is not
			// installed, startActivity throws ActivityNotFoundException.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			   
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				flag = 0;
			}

			// Google 地图已打开时不再使用备用地图
			if (flag > 0) {
				return;
			}

			Intent intent2 = new Intent();
			intent2.setClass(getActivity(), AutoNaviMapview.class);
			// The fallback screen gets the coordinates as strings, plus the trimmed place name.
			intent2.putExtra("Latitude", String.valueOf(latitude)
					.toString());
			intent2.putExtra("Longitude", String.valueOf(longitude)
					.toString());
			intent2.putExtra("Poi",
					remoteWindowItem.get(position).getPlocat()
							.trim());
			startActivity(intent2);

		}
	}
    
    /**
     * 
     * 显示注册对话框
     * 
     */
	private void showRegDialog() {


		// OK opens Registration and finishes the host activity; cancel only closes the dialog.
		new AlertDialog.Builder(getActivity()).setTitle(getText(R.string.string_warning)).
		setMessage(getText(R.string.string_notlongin)).setPositiveButton(getText(R.string.string_ok),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
						intent.setClass(getActivity(), Registration.class);
						startActivity(intent);
						getActivity().finish();

					}
				}).setNegativeButton(getText(R.string.string_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
    
    
    
    
	/**
	 * Sends a favourite request for one post and reports the outcome as a toast.
	 */
	private class doFavorite extends AsyncTask<String, Integer, Integer> {
		// doFavorite
		private String Poid;

		public doFavorite(String poid  , int pofavorite) {
			Poid = poid;
		}

		@Override
		protected Integer doInBackground(String... params) {

			// Result code: 0 for no response, a SystemError, or a missing or unreadable Result. 1
			// when Result is Success. 2 for any other Result, shown as already favourited.
			int code = 0;

			// The fixed "2" argument is sent with every favourite request.
			JSONObject json = MosterAPIHelper.getInstance().DoFavorite(
					getActivity(), Content.mUid, Content.mToken, Poid, "2");

			if (json != null) {
				if (!json.has("SystemError")) {

					// Success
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

		protected void onCancelled() {
			// Closes the shared dialog when the task is cancelled.
			pd.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			pd.dismiss();
			switch (result) {
			case 0:
				Toast.makeText(
						getActivity(),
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
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user waits until the request returns.
			pd = new ProgressDialog(
					getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);

			pd.show();
		}
	}
	
	private boolean isBindWeibo() {
		// Counts as bound only when the stored JSON has both keys. As a side effect, the token and
		// secret are copied into fields for ShareWeiBoTask.
		boolean isBind = false;
		// The weibo row is looked up with a null id for the current user.
		JSONObject json = SmallDb.getInstance().SelectDb("weibo", Content.mUid , null);		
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
	
	private void ShowWeiboToast(int type) {

		// 1 shows success and 2 shows busy; every other value shows the failure message.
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
	
	/**
	 * Builds a card image and post text for the chosen post, writes the card to
	 * moster/tmp/test.jpg on external storage, and uploads both through the Weibo client. Posts
	 * without a picture get a text-only card. Otherwise the full picture is taken from the local
	 * cache, or downloaded first.
	 */
	private class ShareWeiBoTask extends AsyncTask<Void, Void, weibo4android.Status> {
		private boolean isWork = false;
		/**
		 * Becomes true once the full-size picture exists as a local file, which the picture card
		 * needs.
		 */
		private boolean ImageFlag = false;
		protected void onCancelled() {
			// Dismisses the dialog whenever the task is cancelled; the file cleanup below depends
			// on isWork.
			mProgressDialog.dismiss();
			if (isWork) {
				if (!ImageFlag) {
					if (picWeiBo != null) {
						try {
							String BigImage = ImageHolder.getBigPicPath(picWeiBo);
							File file = new File(BigImage);
							if (file.exists() && !file.isDirectory())
								file.delete();
						} catch (Exception ignore) {
						}
					}
				}
				isWork = false;
			}
		}

		protected weibo4android.Status doInBackground(Void... unused) {

			// Stays null on any exception, which onPostExecute reports as failure.
			weibo4android.Status WeiBoStatus = null;

			if (!isWork) {

				try {
					Weibo WeiBoClient = new Weibo();
					// Token and secret come from isBindWeibo, which runs before this task starts.
					WeiBoClient.setToken(utokenWeibo, secretWeibo);
					String ContentWeiBo = null;
					// A byte count larger than the character count means non-ASCII text under the
					// default charset, and only then is ContentWeiBo set. That value is replaced
					// before any upload, so it serves only to choose the branch below.
					if (contentWeiBo.getBytes().length != contentWeiBo.length()) {

						ContentWeiBo = URLEncoder.encode(contentWeiBo, "UTF-8");
					}
					
					// The text-only path needs both no picture and a non-null ContentWeiBo;
					// otherwise control takes the picture path.
					if ((picWeiBo == null || picWeiBo.length() == 0)
							&& ContentWeiBo != null) {

						if (latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.length() > 0) {
								str = " " + txtPosition.trim().toString() + ": ";
							}
							// Post text is capped near 92 characters: the description is cut to 92
							// minus the title length minus 2 for the brackets, then "..." is
							// added. A 10-character title leaves 80 characters of description. A
							// title of 91 or more makes the end index negative, so substring
							// throws and the catch below turns the share into a failure.
							if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
								int formatNum = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString().substring(0, 92 - formatNum);

								ContentWeiBo = "【" + txtTitle + "】" + contentBody.trim() + "...（" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + " ）";
							} else {
								ContentWeiBo = "【" + txtTitle + "】" + txtDesc.toString().trim() + "（" + str
										+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + " ）";
							}

						} else {
							if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
								int formatNum = txtTitle.toString().length() + 2;
								String contentBody = txtDesc.toString().substring(0, 92 - formatNum);
								ContentWeiBo = "【" + txtTitle + "】" + contentBody.trim() + "...http://share-site.example/ ";
							} else {
								ContentWeiBo = "【" + txtTitle + "】" + txtDesc.toString().trim() + "http://share-site.example/ ";
							}
						}

						// Text-only card: the title at (35, 35), the description 6 pixels below
						// it, then an optional place line with a pin icon.
						canvasBg = BitmapFactory.decodeResource(getResources(), R.drawable.moster_weibo_nopic_bg);
						int width = canvasBg.getWidth();
						int height = canvasBg.getHeight();

						canvasResult = Bitmap.createBitmap(width, height, Config.ARGB_8888);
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

						// Each layout wraps at wordLineWidth, with 1.1 line spacing, no extra
						// spacing and no font padding.
						StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);

						// Translations add up, so each block is placed relative to the one before
						// it.
						canvas.translate(35, 35);
						layout.draw(canvas);

						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint, wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!txtPosition.equals("") && txtPosition.length() > 0) {

							Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);

							// The pin is drawn 9 pixels below the description. The place text then
							// starts 3 pixels higher, 6 pixels below the description, shifted
							// right by the pin width plus 5.
							canvas.drawBitmap(tempBitmap, 0, layout1.getHeight() + 9, null);

							StaticLayout layout2 = new StaticLayout(txtPosition, lPaint, wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);

							canvas.translate(tempBitmap.getWidth() + 5, layout1.getHeight() + 6);
							layout2.draw(canvas);
						}
						canvas.save(Canvas.ALL_SAVE_FLAG);

						canvas.restore();
						// 存储到本地
						String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						// One fixed file is overwritten on each share. createNewFile throws if
						// moster/tmp does not exist, and the catch then reports failure.
						String filename = SDCard + "/moster/tmp/test.jpg";
						File fpic = new File(filename);
						if (fpic.exists()){
							fpic.delete();
						}
						fpic.createNewFile();
						
						FileOutputStream fOut = new FileOutputStream(fpic);
						// Written as JPEG at quality 100. The stream is flushed and closed before
						// the upload reads the file.
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						
						fOut.flush();
						fOut.close();						
				
						WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo,fpic);

					} else {
						// Picture path: use the cached full-size image if it exists. Otherwise
						// download it, scale it to the display size and save it, then look for the
						// local file again.
						String BigImage = ImageHolder.getBigPicPath(picWeiBo);

						File file = new File(BigImage);
						if (file.exists() && !file.isDirectory()) {

							ImageFlag = true;
						} else {
							if (!file.isDirectory()) {

								BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
								URL aURL = new URL(BigImage);
								HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
								conn.connect();
								InputStream is = conn.getInputStream();
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								is.close();
								conn.disconnect();

								if (bitmap != null) {

									bitmap = ImageHolder.ConvertBitmap(bitmap, Content.mDisplay.getWidth(), Content.mDisplay.getHeight());

									String fileName = "";
									String userfile = "";
									if (picWeiBo != null && picWeiBo.length() != 0) {
										// The save location comes from the picture path: the part
										// before the first slash and the part after the last one.
										// For "u1/image/p.jpg" that is "u1" and "p.jpg". A path
										// with no slash makes indexOf return -1, and substring
										// throws.
										userfile = picWeiBo.substring(0,picWeiBo.indexOf("/"));
										fileName = picWeiBo.substring(picWeiBo.lastIndexOf("/") + 1);
									}
									if (ImageHolder.SaveRemoteBitmap(bitmap, userfile, fileName)) {
										BigImage = ImageHolder.getBigPicPath(picWeiBo);
										File file1 = new File(BigImage);
										if (file1.exists() && !file1.isDirectory()) {
											ImageFlag = true;
										}
									}

								}
							}
						}

						// Without a local picture file nothing is uploaded, and the result stays
						// null.
						if (ImageFlag) {

							if (latitude > 0 && longitude > 0) {
								String str = "";
								if (txtPosition.trim().length() > 0) {
									str = " " + txtPosition.trim().toString() + ": ";
								}

								// The picture post carries only the title, the place and the map
								// link, with no description and no length cap.
								ContentWeiBo = "【" + txtTitle + "】"  + str + "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
										+ String.valueOf(latitude) + ","
										+ String.valueOf(longitude);
							} else {
								ContentWeiBo = "【" + txtTitle + "】http://share-site.example/ ";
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
						
							canvasResult = Bitmap.createBitmap(width, height, Config.ARGB_8888);
							canvas = new Canvas(canvasResult);
							canvas.drawBitmap(canvasBg, 0, 0, null);

							// The picture goes through ConvertBitmap with a 370 by 370 target and
							// is drawn at (35, 35). Text starts at the picture height plus 45,
							// which is 10 pixels under its bottom edge; a 370-pixel-tall picture
							// puts the title at y = 415.
							Bitmap inmap = BitmapFactory.decodeFile(BigImage);
							inmap = ImageHolder.ConvertBitmap(inmap, 370, 370);
							
							canvas.drawBitmap(inmap, 35, 35, null);
							
							StaticLayout layout = new StaticLayout(txtTitle, tPaint, wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);

							canvas.translate(35, inmap.getHeight() + 45);

							layout.draw(canvas);
							StaticLayout layout1 = new StaticLayout(txtDesc,
									dPaint, wordLineWidth, Alignment.ALIGN_NORMAL,
									(float) 1.1, (float) 0.0, false);
							canvas.translate(0, layout.getHeight() + 6);
							layout1.draw(canvas);

							if (!txtPosition.equals("") && txtPosition.length() > 0) {
								Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
								// Here the pin and the place text share the same 6-pixel offset
								// below the description.
								canvas.drawBitmap(tempBitmap, 0, layout1.getHeight() + 6, null);
								StaticLayout layout2 = new StaticLayout(txtPosition,lPaint, wordLineWidth,
										Alignment.ALIGN_NORMAL, (float) 1.1,
										(float) 0.0, false);
								canvas.translate(tempBitmap.getWidth() + 5, layout1.getHeight() + 6);
								layout2.draw(canvas);
							}
												
			
							canvas.save(Canvas.ALL_SAVE_FLAG);
							
							canvas.restore();
													
							// 存储到本地
							String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
							String filename = SDCard + "/moster/tmp/test.jpg";
							File fpic = new File(filename);
							if (fpic.exists())
								fpic.delete();
							fpic.createNewFile();

							FileOutputStream fOut = new FileOutputStream(fpic);
							canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();
							WeiBoStatus = WeiBoClient.uploadStatus(ContentWeiBo, fpic);
						}
					}

				} catch (Exception ignore) {
				}

				isWork = false;

			}

			return WeiBoStatus;
		}

		@Override
		protected void onPostExecute(weibo4android.Status WeiBoStatus) {
			mProgressDialog.dismiss();
			if (WeiBoStatus == null) {
				ShowWeiboToast(-1);
			} else {

				int what = 0;
				// The outcome is read from the status text: the piece between the first '=' and
				// the next ',' is checked, and only the literal text null there means busy. Every
				// other non-null status counts as success, including one that does not split this
				// way.
				String[] tmp = WeiBoStatus.toString().split("=");
				if (tmp.length >= 2) {
					tmp = tmp[1].toString().split(",");
					if (tmp.length >= 2) {
						String s = tmp[0].toString().trim();
						if (s == null || s.equals("null")) {
							what = 2;
						}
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
			// Cancelable, so backing out triggers the listener set in onCreateView.
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}
	
	/**
	 * Opens a media scanner connection when constructed and closes it from the scan-completed
	 * callback.
	 */
	private static class MediaScannerNotifier implements MediaScannerConnectionClient {
		private Context mContext;
		private MediaScannerConnection mConnection;
		@SuppressWarnings("unused")
		private Handler mCallback;

		public MediaScannerNotifier(Context context) {
			mContext = context;
			mConnection = new MediaScannerConnection(mContext, this);
			mConnection.connect();
		}

		public void onMediaScannerConnected() {
		}

		public void onScanCompleted(String path, Uri uri) {
			mConnection.disconnect();
		}
	}
	
	
	
	/**
	 * Sends a like for one post. doInBackground always returns null and passes the outcome through
	 * code, which onPostExecute reads on the UI thread.
	 */
	private class doVote extends AsyncTask<String, String, String> {

		/**
		 * 0 is success, 1 is SystemError 500, 2 is no response or another error, and 3 is
		 * SystemError 306. Codes 1 and 3 both show the already-voted message.
		 */
		private int code = 0;
		private String Poid;
		private int index;
		public doVote(String poid, int index) {
			Poid = poid;
			this.index = index;
		}

		@Override
		protected String doInBackground(String...params) {
			JSONObject json = MosterAPIHelper.getInstance().doVote(getActivity(), Content.mUid, Content.mToken, String.valueOf(Poid));

			if (json == null || json.has("SystemError")) {
				
				try {
					if (json == null) {
						code = 2; //无返回结果
					}else if(Integer.valueOf(json.getString("SystemError").toString().trim()).intValue() == 500){
						code = 1;
					}else if(Integer.valueOf(json.getString("SystemError").toString().trim()).intValue() == 306){
						code = 3;
					}else{
						code = 2; //系统错误
					}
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

		@Override
		protected void onPostExecute(String result) {			
			pd.dismiss();
			switch (code){
			case 1: Toast.makeText(getActivity(),getText(R.string.string_hadvoted),Toast.LENGTH_SHORT).show(); break;
			case 2: Toast.makeText(getActivity(),getText(R.string.string_docomment_error),Toast.LENGTH_SHORT).show(); break;
			case 3: Toast.makeText(getActivity(),getText(R.string.string_hadvoted),Toast.LENGTH_SHORT).show(); break;  //已点评过
			default:  //成功
				
				// On success, one is added to the row's stored count and the new number goes to
				// the adapter for that row, so "12" becomes 13. A count that is not a whole number
				// throws here.
				int old = Integer.valueOf(remoteWindowItem.get(index).getNumLike());
				old++;
				listItemAdapter.SetNewView(index , old);
				
				Toast.makeText(getActivity(), getText(R.string.string_votesuccess), Toast.LENGTH_SHORT).show();
				break;
			}			
		}

		@Override
		protected void onPreExecute() {
			// Replaces pd with a new non-cancelable dialog for this vote.
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.string_waitgo));
			pd.setIndeterminate(true);
			pd.setCancelable(false);

			pd.show();
		}

	}
	
	
	
	/*
	 * 特效 
	 * */
	
	//加载滤镜素材并按原图像素生成新位图
	public Bitmap Old(Bitmap bmp) {
	       
			int width = bmp.getWidth();     //bmp获得的图片的宽度
		    int height = bmp.getHeight();   //图片的高度
		   
		    // AssertFile returns null when the asset cannot be read, and tempBmp.getWidth then
		    // throws.
		    AssetManager am = getActivity().getBaseContext().getAssets();
		    Bitmap tempBmp  =AssertFile("style/mtxx_lomo1_2.jpg",am);
		    
		    //相应的比例
		    float scaleWidth = ((float) width / tempBmp.getWidth());  
		    float scaleHeight = ((float) height / tempBmp.getHeight());
		    Matrix matrix = new Matrix();
		    matrix.postScale(scaleWidth, scaleHeight);
		    Bitmap filtermap = Bitmap.createBitmap(tempBmp, 0, 0,  
		    tempBmp.getWidth(), tempBmp.getHeight(), matrix, true);
		    
		   
		    //参数必须为图片的宽度高度  
	        int[] intArr = new int[width * height]; 
	        //图片操作的filter的数据	        
	        int[] filter = new int[filtermap.getWidth() * filtermap.getHeight()];      
	         
	                    
	        filtermap.getPixels(filter, 0, filtermap.getWidth(), 0, 0, filtermap.getWidth() ,filtermap.getHeight());
	        
	        bmp.getPixels(intArr, 0, width, 0, 0, width, height);
	        Log.d("ImageProcess", String.valueOf(width) + "   " + height);
	                
	        Bitmap result2 = Bitmap.createBitmap(width, height, Config.ARGB_8888);//根据大小
	        result2.setPixels(intArr, 0, width, 0, 0, width, height);
	        return  result2;
	       
	} 
	
	  
	//加载Asset下的图片 例如"YourApp/assets/text.jpg" 则输入text.jpg即可
    public Bitmap AssertFile(String path,AssetManager am){
	        // Returns null on any failure to open or decode the asset, so callers get no
	        // exception.
	        Bitmap bmp = null;
	        try {
				String s = "LoadAssertsPic path=" + path;
				InputStream is = am.open(path);
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				bmp = BitmapFactory.decodeStream(is, null, bfo);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return bmp;
	}
	
    
    // 生成分享卡片并保存到本地
	public class LookupStoreCard extends AsyncTask<String, String, String> {
		/**
		 * Returns "success" once a card JPEG is written under mostercard. Returns null when the
		 * picture cannot be obtained or any step throws. The layout matches ShareWeiBoTask, except
		 * that the picture passes through Old and nothing is uploaded.
		 */
		protected String doInBackground(String... params) {

			boolean ImageFlag = false;
			try {

				if(picWeiBo == null || picWeiBo.length() == 0){
					
					String contentWeiBo = "";
					if (latitude > 0 && longitude > 0) {
						String str = "";
						if (txtPosition.length() > 0) {
							str = " " + txtPosition.trim().toString() + ": ";
						}

						if (("【" + txtTitle + "】" + txtDesc.toString().trim()).length() > 92) {
							int formatNum = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString().substring(0,92 - formatNum);
							contentWeiBo = "【" + txtTitle + "】" + contentBody.trim() + "...（" + str+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ String.valueOf(latitude) + ","+ String.valueOf(longitude) + " ）";
						} else {
							contentWeiBo = "【" + txtTitle + "】" + txtDesc.toString().trim() + "（" + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + " ）";
						}

					} else {
						if (("【" + txtTitle + "】"
								+ txtDesc.toString().trim()).length() > 92) {
							int formatNum = txtTitle.toString().length() + 2;
							String contentBody = txtDesc.toString().substring(
									0, 92 - formatNum);
							contentWeiBo = "【" + txtTitle + "】"
									+ contentBody.trim() + "...http://share-site.example/ ";
						} else {
							contentWeiBo = "【" + txtTitle + "】"
									+ txtDesc.toString().trim()
									+ "http://share-site.example/ ";
						}
					}

					canvasBg = BitmapFactory.decodeResource(getResources(), R.drawable.moster_weibo_nopic_bg);
					int width = canvasBg.getWidth();
					int height = canvasBg.getHeight();

					canvasResult = Bitmap.createBitmap(width, height,
							Config.ARGB_8888);
					canvas = new Canvas(canvasResult);
					canvas.drawBitmap(canvasBg, 0, 0, null);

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
					lPaint.setColor(getResources().getColor(R.color.txtposition));
					lPaint.setAntiAlias(true);

					StaticLayout layout = new StaticLayout(txtTitle, tPaint,wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,(float) 0.0, false);

					canvas.translate(35, 35);
					layout.draw(canvas);

					StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,(float) 0.0, false);
					canvas.translate(0, layout.getHeight() + 6);
					layout1.draw(canvas);

					if (!txtPosition.equals("") && txtPosition.length() > 0) {

						Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);

						canvas.drawBitmap(tempBitmap, 0, layout1.getHeight() + 9, null);

						StaticLayout layout2 = new StaticLayout(txtPosition,lPaint, wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,(float) 0.0, false);

						canvas.translate(tempBitmap.getWidth() + 5,layout1.getHeight() + 6);
						layout2.draw(canvas);
					}

					canvas.save(Canvas.ALL_SAVE_FLAG);

					canvas.restore();

					// The name joins year, month, day, hour, minute and second without zero
					// padding, so two times can give the same digits, such as month 1 day 12 and
					// month 11 day 2. An existing file with that name is deleted and replaced.
					Date dt = new Date(System.currentTimeMillis());

					String fileNameStr = String.valueOf(dt.getYear() + 1900)
							+ String.valueOf(dt.getMonth() + 1)
							+ String.valueOf(dt.getDate())
							+ String.valueOf(dt.getHours())
							+ String.valueOf(dt.getMinutes())
							+ String.valueOf(dt.getSeconds());

					// 存储到本地
					String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
					String filename = SDCard + "/mostercard/" + fileNameStr + ".jpg";

					File pathdir = new File(SDCard + "/mostercard/");

					// A plain file at the folder path is deleted and replaced by the directory.
					if (pathdir.exists()) {
						if (!pathdir.isDirectory()){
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

					FileOutputStream fOut = new FileOutputStream(fpic);
					canvasResult.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					return "success";
				
					
					
				} else{ 
					// Same lookup-or-download step as ShareWeiBoTask. If no local file results,
					// the method falls through and returns null.
					String BigImage = ImageHolder.getBigPicPath(picWeiBo);

					File file = new File(BigImage);
					if (file.exists() && !file.isDirectory()) {

						ImageFlag = true;
					} else {
						if (!file.isDirectory()) {

							BigImage = ImageHolder.getRemoteBigPicPath(picWeiBo);
							URL aURL = new URL(BigImage);
							HttpURLConnection conn = (HttpURLConnection) aURL
									.openConnection();
							conn.connect();
							InputStream is = conn.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(is);
							is.close();
							conn.disconnect();

							if (bitmap != null) {

								bitmap = ImageHolder.ConvertBitmap(bitmap, Content.mDisplay.getWidth(), Content.mDisplay.getHeight());

								String fileName = "";
								String userfile = "";
								if (picWeiBo != null && picWeiBo.length() != 0) {
									userfile = picWeiBo.substring(0,picWeiBo.indexOf("/"));
									fileName = picWeiBo.substring(picWeiBo
											.lastIndexOf("/") + 1);
								}
								if (ImageHolder.SaveRemoteBitmap(bitmap,userfile, fileName)) {
									BigImage = ImageHolder.getBigPicPath(picWeiBo);
									File file1 = new File(BigImage);
									if (file1.exists() && !file1.isDirectory()) {
										ImageFlag = true;
									}
								}

							}
						}
					}

					if (ImageFlag) {

						String contentWeiBo = "";
						if (latitude > 0 && longitude > 0) {
							String str = "";
							if (txtPosition.trim().length() > 0) {
								str = " " + txtPosition.trim().toString()
										+ ": ";
							}

							contentWeiBo = "【" + txtTitle + "】"  + str
									+ "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude);
						} else {
							contentWeiBo = "【" + txtTitle + "】http://share-site.example/ ";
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
						
						
						canvasResult = Bitmap.createBitmap(width, height,Config.ARGB_8888);
						canvas = new Canvas(canvasResult);
						canvas.drawBitmap(canvasBg, 0, 0, null);

						Bitmap inmap = BitmapFactory.decodeFile(BigImage);
						inmap = ImageHolder.ConvertBitmap(inmap, 370, 370);
						// Old is applied to the fitted picture before it is drawn; ShareWeiBoTask
						// draws its picture without this step.
						inmap = Old(inmap);
						canvas.drawBitmap(inmap, 35, 35, null);

						StaticLayout layout = new StaticLayout(txtTitle, tPaint,wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,(float) 0.0, false);

						canvas.translate(35, inmap.getHeight() + 45);

						layout.draw(canvas);
						StaticLayout layout1 = new StaticLayout(txtDesc, dPaint,wordLineWidth, Alignment.ALIGN_NORMAL, (float) 1.1,(float) 0.0, false);
						canvas.translate(0, layout.getHeight() + 6);
						layout1.draw(canvas);

						if (!txtPosition.equals("") && txtPosition.length() > 0) {
							Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loc_micro_red);
							canvas.drawBitmap(tempBitmap, 0, layout1.getHeight() + 6, null);
							StaticLayout layout2 = new StaticLayout(txtPosition,lPaint, wordLineWidth,Alignment.ALIGN_NORMAL, (float) 1.1,(float) 0.0, false);
							canvas.translate(tempBitmap.getWidth() + 5,layout1.getHeight() + 6);
							layout2.draw(canvas);
						}

						canvas.save(Canvas.ALL_SAVE_FLAG);

						canvas.restore();

						Date dt = new Date(System.currentTimeMillis());

						String fileNameStr = String.valueOf(dt.getYear() + 1900)
								+ String.valueOf(dt.getMonth() + 1)
								+ String.valueOf(dt.getDate())
								+ String.valueOf(dt.getHours())
								+ String.valueOf(dt.getMinutes())
								+ String.valueOf(dt.getSeconds());

						// 存储到本地
						String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
						String filename = SDCard + "/mostercard/" + fileNameStr
								+ ".jpg";

						File pathdir = new File(SDCard + "/mostercard/");

						if (pathdir.exists()) {
							if (!pathdir.isDirectory()){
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

						FileOutputStream fOut = new FileOutputStream(fpic);
				
						canvasResult.compress(Bitmap.CompressFormat.JPEG, 100,fOut);
						fOut.flush();
						fOut.close();
						
						return "success";
					}
				}

			} catch (Exception ignore) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String str) {

			// Either toast shows only while the list is still on its screen.
			if (str != null && getActivity() != null) {

				// The success message is formatted with the storage root, and mostercard is
				// appended so the toast names the folder.
				String fmtString = String.format(getActivity().getString(R.string.string_storesuccess),
						Environment.getExternalStorageDirectory().getAbsolutePath());
				
				String storeSucceed = fmtString + "/mostercard/";
				Toast.makeText(getActivity(), storeSucceed,Toast.LENGTH_SHORT).show();
			} else if(str == null && getActivity() != null){
				Toast.makeText(getActivity(),
						getActivity().getText(R.string.string_storefailure),
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(str);
		}
	}

        
}
