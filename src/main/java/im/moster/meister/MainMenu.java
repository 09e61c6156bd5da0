/*
 * Runs the app's main menu screen: it starts the shared Baidu map manager, turns the last known
 * location in Content into an address label through reverse geocoding, and shows a six-item grid
 * that opens the other screens. Location fixes come in through a listener registered in onResume.
 * A fix starts one geocode, guarded by inTask, and the result callback writes the address or falls
 * back to coordinates with a 15 s retry. onResume also starts a background task that checks the
 * network, and repeats with new tasks until it can register an observer for notification updates.
 * That observer posts a system notification and refreshes the count on the notify button.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import im.moster.Content;
import im.moster.Meister;
import im.moster.MosterSettings;
import im.moster.util.TestingTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends FragmentActivity
{
	private static final String TAG = "MainMenu";
    private static final boolean DEBUG = MosterSettings.DEBUG;
    /**
     * Set to the current instance in onCreate and used as the adapter's context.
     */
    public static MainMenu mMainMenu;
	
	private TextView PositionMe;	//显示当前地址
	private Handler mUiHandler;
	
	/**
	 * Registered with the application in bindNotifyService and removed both when exiting with Back
	 * and in onDestroy.
	 */
	public static NotifyObserver mNotifyObserver;
	/**
	 * Set true on the first fix and never cleared here, so the listener starts a geocode only
	 * once; later geocodes come from the retry runnable or the position icon.
	 */
	private boolean inGetLocationInfo = false;
	/**
	 * Used by NotifyObserver to post notification id 0, so each new post replaces the one before.
	 */
	private static NotificationManager notifier = null;
	
	/**
	 * Becomes true only in onPostExecute after a successful bind; it stops onResume from starting
	 * another bind task and ends the retry chain.
	 */
	private boolean BindNotify = false;	
	LocationListener mLocationListener = null;
	
	/**
	 * True while a reverse geocode is outstanding; cleared at the start of onGetAddrResult.
	 */
	private boolean inTask = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    mMainMenu = this;
        
	    Content.isRunning = true;
	    
	    notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    mNotifyObserver = new NotifyObserver();
	    Content.notifyLastId = getNotifyLastId();

	    setContentView(R.layout.main_menu_gridview);
	   
	    mUiHandler = new Handler();
	    // Without the shared application object, the map setup below would dereference null, so
	    // the whole process is ended here.
	    if(Content.meister == null){
        	System.gc();
        	System.exit(0);
        	finish(); 		       
        }
	  //初始化 mBMapMan
	      Meister app = Content.meister;
	      
	       // The manager lives on the application and is created only once; onDestroy destroys it
	       // and sets it to null, so the next onCreate builds a new one.
	       if (app.mBMapMan == null) {
	           app.mBMapMan = new BMapManager(getApplication());
	           app.mBMapMan.init(app.mStrKey, new Meister.MyGeneralListener());
	       }
	       app.mBMapMan.start();  
	        
	        //搜索模块， 
	       mSearch = new MKSearch();
		   // Only the address callback does any work; the POI and route callbacks are empty.
		   mSearch.init(app.mBMapMan, new MKSearchListener() {
			  @Override 
			   public void onGetPoiResult(MKPoiResult res, int type, int error) {

              }
			   @Override
               public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
            	   
               }
			
			   @Override
	           public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {				
		    	  
		       }
			   @Override			
	           public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		    	  
		       }
			   @Override
		       public void onGetAddrResult(MKAddrInfo res, int error) {
			       inTask = false;
			       // Any pending retry is cancelled before the result is handled, so an earlier
			       // scheduled retry cannot fire on top of a new one.
			       mUiHandler.removeCallbacks(mUpdateCountdownRunnable);		
			       
			       //在此处理反向地理编码结果
		    	   if (error != 0) {
		    		   // Error 2 shows coordinates and schedules a retry, or asks the user to
		    		   // enable GPS when no location exists; any other error only shows a toast
		    		   // with its number and leaves the label unchanged.
		    		   if(error == 2)
	    		   	   {
        		    	   //在获取不到具体地址时，显示经纬度
        		    	   if(Content.mlocation != null)
        		    	   {
        		    		   PositionMe.setText(Content.mlocation.getLatitude()+ ", " 
		                        + Content.mlocation.getLongitude());
        		    		   //geocode
        		    		   mUiHandler.postDelayed(mUpdateCountdownRunnable,
		                           15000);//15秒后再次geocode..
        		    	   }
        		    	   else
        		    	   {
        		    		   PositionMe.setText("未能取得GPS资讯，请确定已开启GPS定位功能。");
        		    	   }
	    		   	   }
	             	   else
	            	   {	             		    
		               String str = String.format("请求位置资讯时返回错误号：%d", error);
	 	               Toast.makeText(MainMenu.this, str, Toast.LENGTH_LONG).show();
	            	   }
			    	   
	                   return;
		    	   }
                   // On success the address is also stored in Content.locatString, where it
                   // outlives this screen.
                   PositionMe.setText(res.strAddr); 
	    	       Content.locatString = res.strAddr;    	
               }
		       
		       
	    });
        
	   
	    // The check compares object references, so a new Location object counts as a change even
	    // when its coordinates are the same.
	    mLocationListener = new LocationListener() {
	    	@Override
            public void onLocationChanged(Location location) {
	    		if (location != null)
	                if (Content.mlocation != location) {
	                	Content.mlocation = location;
	                	if (inGetLocationInfo == false) {
		                	inGetLocationInfo = true;
		                	newLocationTextTask();
		                }
	                }
	    	}
    	};   
    	
		//Notify Button;
		notifyBtn = (Button) findViewById(R.id.notifyBtn);
	    notifyBtn.setOnClickListener(new View.OnClickListener(){
	    	 @Override
		     public void onClick(View v) {			       
		         Intent intent = new Intent(MainMenu.this,NotifyActivity.class);  
        	     startActivity(intent);        	   
		     }		    	
	    }); 	   
	      
	    
	    gridview = (GridView) findViewById(R.id.GridView);	
	    PositionMe = (TextView)findViewById(R.id.positionMe);
	    PositionMe.setFocusable(true);
	    ImageButton PositionIcon = (ImageButton) findViewById(R.id.positionIcon);
	    PositionIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            	// While a geocode is in flight, taps only show a toast. With no known location the
            	// label changes to the loading text, but newLocationTextTask returns without
            	// sending a request.
            	if(!inTask){
            		PositionMe.setText(getResources().getString(R.string.string_loading_wait));
            		 newLocationTextTask();  //手动开始地址刷新
            	}
            	else
    				Toast.makeText(MainMenu.this, "Moster正在努力定位中，请稍候...", Toast.LENGTH_SHORT).show();
               
            }
            
        });
	    
	    // The cached fix is shown at four decimals until the geocode replaces it; for example,
	    // latitude 22.543096 formats as "22.5431 ", because the pattern keeps its trailing space
	    // as a literal.
	    if(Content.mlocation!=null)
    	{ 
    		DecimalFormat df = new DecimalFormat("0.0000 ");   	    
    	    PositionMe.setText(df.format(Content.mlocation.getLatitude()) + "," + df.format(Content.mlocation.getLongitude()));
    	    newLocationTextTask();
    	}
    		// 准备要添加的数据条目
    		img = new int[]{
    			R.drawable.mainmenu_discovery_button,				R.drawable.mainmenu_topic_button,
    			R.drawable.mainmenu_release_button,				R.drawable.mainmenu_search_button,
    			R.drawable.mainmenu_personal_button,			R.drawable.mainmenu_more_button	
    		};
    		// name and img are parallel arrays read by the same index, and a tile's position
    		// selects the case in the click switch below, so their order must match the switch.
    		name = new String[]{
    			"探索发现",				"凑热闹",
    			"快速分享",				"搜索",
    			"个人",					"更多"
    		};
    		
    		ArrayList<HashMap<String, Object>> MeumList = new ArrayList<HashMap<String, Object>>();
    		
    		// The loop is bounded by name.length, so img must have at least as many entries.
    		for(int i = 0;i < name.length; i++)
    		{
    			HashMap<String, Object> map = new HashMap<String, Object>();
    			map.put("ItemImage", img[i]);//添加图像资源的ID  
    			map.put("ItemText", name[i]);//按序号做ItemText 
    			MeumList.add(map);
    		}
    		// The from keys must match the map keys put above, and each one is bound to the view
    		// id at the same index.
    		MenuItemAdapter = new SimpleAdapter(mMainMenu,
    				MeumList,//数据来源   
            		R.layout.main_menu_item,//main_menu_item的XML实现 
            		
            		//动态数组与ImageItem对应的子项           
            		new String[] {"ItemImage", "ItemText"},
                    
            		//ImageItem的XML文件里面的一个ImageView,一个TextView ID
            		new int[] {R.id.ItemImage, R.id.ItemText}
    		); 
		
    		// A fully transparent selector hides the grid's default selection highlight.
    		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
    		gridview.setAdapter(MenuItemAdapter);
    		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    		    	 Intent intent = null;
    		    	// Position 0, the first tile, has no case and falls to default, which opens
    		    	// GeneralListActivity.
    		    	switch(pos)
    		    	{
    		    		case 1:
    		    			intent = new Intent(MainMenu.this, ToplicActivity.class);
    		    			break;
    		    		case 2: //快速分享
    		    			intent = new Intent(MainMenu.this, QuickPoster.class);
    		    			break;
    		    		case 3://搜索
    		    			intent = new Intent(MainMenu.this, SearchMainActivity.class);
    		    			break;
    		    		case 4://个人
    		    			// A guest gets a dialog instead; both register and login start their
    		    			// screen and finish this menu, and the break leaves intent null so
    		    			// nothing else starts.
    		    			if (Content.isGuest){
    		    				
    		    				new AlertDialog.Builder(MainMenu.this).setTitle(getResources().getString(R.string.string_prompt)).setMessage(getResources().getString(R.string.string_notlongin))
    							.setPositiveButton(getResources().getString(R.string.string_register_button), new DialogInterface.OnClickListener() {
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    									Intent intent = new Intent(MainMenu.this, Registration.class);
    									startActivity(intent);
    									finish();
    								}
    							})
    							.setNeutralButton(getResources().getString(R.string.string_login), new DialogInterface.OnClickListener() {
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    								
    									Intent intent = new Intent(MainMenu.this, Login.class);
    									startActivity(intent);
    									finish();
    								}
    							})
    							.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    								}
    							}).show();  								
    		    				
    		    				break;
    		    			}    		    			
    		    			intent = new Intent(MainMenu.this, PersonalActivity.class);    		    			
    		    			break;
    		    		case 5:
    		    			intent = new Intent(MainMenu.this, UserSetting.class); 
    		    			break;
    		    		default:
    		    			intent = new Intent(MainMenu.this, GeneralListActivity.class);   
    		    			break;
    		    	}    	    	   
    			   // intent is null only on the guest path.
    			   if(intent!=null)
    			   startActivity(intent);
    			}
    		});
	}
	
	/**
	 * Posted 15 s after an error-2 result; removed on every geocode result and in onDestroy.
	 */
	private final Runnable mUpdateCountdownRunnable = new Runnable() {
        public void run() {
        	newLocationTextTask();  //延时尝试再次定位
        }
    }; 
   
    private void newLocationTextTask() {
		// Returns silently with no location or with a request outstanding, so at most one reverse
		// geocode runs at a time.
		if(Content.mlocation != null && !inTask)
		{
			PositionMe.setText("Moster正在努力定位中，请稍候...");
			inTask = true;
	
			// GeoPoint takes microdegrees as ints: 22.543096 becomes 22543096, and the cast
			// truncates any remaining fraction toward zero.
			GeoPoint ptM =
				new GeoPoint((int)(Content.mlocation.getLatitude()*1E6), (int)(Content.mlocation.getLongitude()*1E6));
			mSearch.reverseGeocode(ptM);

			
	    }
		
	}   
    private int getNotifyLastId(){
    	int tmp=0;
    	SmallDb sdb = SmallDb.getInstance();
    	// Reads the "notify" record keyed by "<uid>_lastid"; a missing record, a missing key or a
    	// JSON error all leave the result at 0.
    	JSONObject rs = sdb.SelectDb("notify", String.valueOf(Content.mUid) + "_lastid", null);
    	if((rs != null)&&(rs.has("lastid"))){
    		try {
				tmp = rs.getInt("lastid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}    	    
    	return tmp;
    }
    
    protected void onResume()
    {
    	Meister app = (Meister)this.getApplication();
        if (app != null) {
        	// The listener is registered and the manager restarted on every resume; Back-exit is
        	// where the listener is removed.
        	app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener); 
        	app.mBMapMan.start(); 
        } else {
        	finish();
        	System.gc();
        	System.exit(0);
        }
       
    	SetNotifyIcon(6);
     	// Only one chain of bind tasks is needed, because each failed task starts its own
     	// successor.
     	if(!BindNotify)
     		new BindNotifyTask().execute();
		super.onResume();
    }
    private void bindNotifyService(){
    	//消息绑定
		Meister app = (Meister)getApplication();
    	// The observer is then called by the application and stays registered until exit or
    	// onDestroy.
    	app.requestNotifyUpdates(mNotifyObserver, MainMenu.this);	
	}
      
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean flag = true;   
	    switch(keyCode){
	        // Back is consumed with a confirmation dialog, and super is not called, so the default
	        // finish does not happen. Confirming stops location updates, the map manager and the
	        // notify observer, and then ends the process.
	        case KeyEvent.KEYCODE_BACK: 
	    		 new AlertDialog.Builder(MainMenu.this).setTitle(getText(R.string.string_prompt)).setMessage(getText(R.string.string_exit_queding))
					.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Meister app = Content.meister;
							if(app != null)
							{
								app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
								app.mBMapMan.stop();
								
								app.removeNotifyService(mNotifyObserver); //停止消息通知
							}
							System.gc();
			            	System.exit(0);
			            	finish();
						}
					})
					.setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
	              flag = false;
	              break;
	
	        default:
	              flag = super.onKeyDown(keyCode, event);
	              break;
	    }
	    return flag;
	}
	
    @Override
    protected void onDestroy() {
    	try {
    		// Teardown is wrapped so that a failure here cannot keep super.onDestroy from running.
    		mUiHandler.removeCallbacks(mUpdateCountdownRunnable);
    		Meister app = ((Meister)getApplication());

    		app.removeNotifyService(mNotifyObserver);
		    
		    app= (Meister)getApplication(); 
		    if (app.mBMapMan != null) {
		    	app.mBMapMan.destroy();
		    	app.mBMapMan = null;
		    }
	    } catch (Exception ex) {
	    }
	    super.onDestroy();
	}
    
   //Notify message 
	
    private static void SetNotifyIcon(int NotifyIconNum)
    {
    	// The button is a static field, so this writes to the widget of the most recently created
    	// menu.
    	notifyBtn.setText(String.valueOf(Content.notifyCount).toString() );
    }
    
	
	/**
	 * These static fields are overwritten by each onCreate and point at the latest instance's
	 * widgets.
	 */
	private static GridView gridview;
	private static SimpleAdapter MenuItemAdapter;
	private static String[] name;
	private static int[]img;		
	private static Button notifyBtn;
	/**
	 * Created in onCreate and used by newLocationTextTask; results come back through the listener
	 * given to init.
	 */
	MKSearch mSearch = null;	// 搜索模块
	
	private class NotifyObserver implements Observer{
		@Override
		public void update(Observable observable, Object data) {
			if (DEBUG) Log.d(TAG, "NotifyObserver update");
			if(Content.notifyCount > 0){	//有新的通知时																	
				if (DEBUG) Log.d(TAG, "InNotifyTask");
				
	    		Notification notify = new Notification
	    			(R.drawable.icon,getApplicationContext().getResources().getString(R.string.string_new_notify),System.currentTimeMillis());
	    		Intent toLaunch = new Intent(getApplicationContext(), ConvertToInfo.class);//点击该通知后要跳转的Activity

	    		// Tapping the notification opens ConvertToInfo, and FLAG_AUTO_CANCEL removes it
	    		// after one tap.
	    		PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(), 0, toLaunch , 0);

	    		notify.setLatestEventInfo(getApplicationContext(),getApplicationContext().getResources().getString(R.string.string_new_notify),getApplicationContext().getResources().getString(R.string.string_you_have_new_notify),intentBack);
	    		notify.flags |= Notification.FLAG_AUTO_CANCEL; //点击一次消失 
	    		// The pattern waits 0 ms and then vibrates for 200 ms; the LED blinks green, 1 s
	    		// on and 1 s off.
	    		long[] ls = {0,200};
	    		notify.vibrate = ls;
	    		notify.flags |= Notification.FLAG_SHOW_LIGHTS;
	    		notify.ledARGB = Color.GREEN; 
	    		notify.ledOnMS = 1000; 
	    		notify.ledOffMS = 1000; 
	    		notifier.notify(0, notify);
	    		SetNotifyIcon(6);
			}
		}
    	
    }
	/**
	 * In the background it waits, then judges the network: no active network gives false, Wi-Fi
	 * needs a successful ping to the server, and any other type counts as usable. onPostExecute
	 * binds on true or starts a fresh task on false.
	 */
	private class BindNotifyTask extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Each retry is a new instance, so each attempt begins with the 1 s wait.
    	 */
    	private boolean fast = true;
    	private boolean isWork = false;
    	
    	@Override
        protected Boolean doInBackground(Void... arg0) {   
    		if(isWork == false)
    		{
    			Content.notifyLastId = getNotifyLastId();
        		// Once cancelled, onPostExecute is not delivered, so an already bound screen is
        		// not bound again.
        		if(BindNotify) cancel(fast);//用cancel(fast)终止后台进程
        		if (DEBUG) Log.d(TAG, "bindNotifyService()");
        		try{
        			if(fast) { Thread.sleep(1000);	fast = false;}
        			else
        				Thread.sleep(10000);
        		}catch (Exception e) { e.printStackTrace();}
        		
    			boolean bnetok = false;
    			if (BindNotify == false){
    				ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        			if (connManager.getActiveNetworkInfo() != null){
	    				NetworkInfo activeNetork = connManager.getActiveNetworkInfo();
		     	    	if(DEBUG) Log.d(TAG, "NetworkInfo:"+activeNetork.toString());	     	  
		    			if(activeNetork.getType() == ConnectivityManager.TYPE_WIFI){
		    				// Wi-Fi can be connected without reaching the internet, so the server
		    				// is pinged first.
		    				if(TestingTools.PingServer(MosterSettings.getServer()))
		    					bnetok = true;
		    			} else
		    				bnetok = true;
    				}	    			
	    		}
    			
	    		isWork = false;
	    		return bnetok;
    		}
    		else
    			return false;
    	}
		@Override
		protected void onPostExecute(Boolean result) {
			if(isWork == false && result != null)
			{
				if(result)
				{
					if(DEBUG) Log.d(TAG, "bindNotifyService()");
					// Counters are zeroed before binding, so the badge starts from 0 with the new
					// observer.
					Content.notifyCount = 0;
					Content.notifyNum[0] = 0;
					Content.notifyNum[1] = 0;
					Content.notifyNum[2] = 0;
					bindNotifyService();
					BindNotify = true;
				    SetNotifyIcon(6);
				}
				else
				{
					// A new task is started only while still unbound, so retries stop as soon as
					// one bind succeeds.
					if(BindNotify == false)
					{
						if(DEBUG) Log.d(TAG, "new BindNotifyTask()");
						new BindNotifyTask().execute();
					}
				}
			}
		}
		
    	
    }

}
