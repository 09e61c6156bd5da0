/*
 * Shows one place on a map, received as latitude and longitude strings plus labels in the
 * launching intent's extras, and can plan a driving route to it from the last known fix in
 * Content.mlocation. onCreate starts the map manager kept on the application object and builds the
 * marker: the place's photo framed in a pin image, or a plain pin. It then wires the search
 * listener and buttons and draws the place. A route reply replaces the overlays with the user's
 * location and the route and turns on follow mode, in which each location update recentres the
 * map. onResume and onPause pair up to register and release location updates and to start and stop
 * the manager.
 */
package im.moster.meister;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.RouteOverlay;

import im.moster.Content;
import im.moster.Meister;

import java.io.File;

public class AutoNaviMapview extends MapActivity {

	
	/**
	 * Static, so every instance of this activity shares it; the search callbacks and the location
	 * listener reach the map through it.
	 */
	static MapView					mMapView	= null;
	static View mPopView = null;
	private ProgressDialog pdialog;
	/**
	 * Destination in microdegrees, set once from the extras; the marker overlay sits here and
	 * every route search ends here.
	 */
	private GeoPoint point = null;
	private String Poi = "";
	private String LocationString = "";
	private boolean inPop = false;
	/**
	 * Becomes true once a route is drawn and is never reset here; while true, each location update
	 * pans the map to the user.
	 */
	private boolean inNav = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autonavimapview);
		pdialog = new ProgressDialog(this);
    	pdialog.setMessage("加载中，请稍候...");
    	pdialog.setIndeterminate(true);
    	pdialog.setCancelable(true);
    	// The dismiss listener swaps in a new dialog, so the next show() uses a fresh instance
    	// rather than the dismissed one.
    	pdialog.setOnDismissListener(new  DialogInterface.OnDismissListener(){
    		@Override
    		public void onDismiss(DialogInterface dialog) {
    			pdialog = new ProgressDialog(AutoNaviMapview.this);
    		}
    	});
		Bundle bundle = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity closes; the rest of setup sits
		// in the else branch and does not run.
		if (bundle == null) {
			Toast.makeText(this, "数据错误，请重新进入", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String ImageString = "";
			try {
				// Double.valueOf throws on a missing or non-numeric string, which lands in the
				// catch and closes the activity; Poi, LocationString and Image may still come back
				// null without any error.
				double Latitude = Double.valueOf(bundle.getString("Latitude"));
				double Longitude = Double.valueOf(bundle.getString("Longitude"));
				Poi = bundle.getString("Poi");
				LocationString = bundle.getString("LocationString");
				// The map takes integer microdegrees, so 31.2304 becomes 31230400; the cast
				// truncates toward zero and drops digits past the sixth decimal.
				point = new GeoPoint((int) (Latitude * 1e6),
						(int) (Longitude * 1e6));
				ImageString = bundle.getString("Image");
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "数据错误，请重新进入", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			Meister app = (Meister) this.getApplication();
			// The manager is created and initialised only on the first visit and reused
			// afterwards; it must be started before initMapActivity and MKSearch.init below, which
			// both take it.
			if (app.mBMapMan == null) {
				app.mBMapMan = new BMapManager(getApplication());
				app.mBMapMan.init(app.mStrKey, new Meister.MyGeneralListener());
			}
			app.mBMapMan.start();
			// 如果使用地图SDK，请初始化地图Activity
			super.initMapActivity(app.mBMapMan);
			ImageButton myLocationButton = (ImageButton) this
					.findViewById(R.id.btnMore);
			// Recentres on the last known fix, not on the destination; noFix shows a toast and
			// stops the handler when there is none.
			myLocationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (noFix())
						return;
					GeoPoint ptGeoPoint = new GeoPoint((int) (Content.mlocation.getLatitude() * 1e6), (int) (Content.mlocation.getLongitude() * 1e6));
					mMapView.getController().animateTo(ptGeoPoint);
				}
			});
			ImageButton routeButton = (ImageButton) this
					.findViewById(R.id.btnNav);
			// Starts a driving search from the last fix to point; the reply arrives in
			// onGetDrivingRouteResult, which closes the progress dialog shown here.
			routeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (noFix())
						return;
					pdialog.show();
					MKPlanNode stNode = new MKPlanNode();
					stNode.pt = new GeoPoint((int) (Content.mlocation.getLatitude() * 1e6), (int) (Content.mlocation.getLongitude() * 1e6));	
					MKPlanNode enNode = new MKPlanNode();
					enNode.pt = point;
					mSearch.drivingSearch(null, stNode, null, enNode);
				}
			});

			// Stays true unless the framed photo marker is built, so an empty path, a missing
			// file, a directory or any exception all fall back to the plain pin below.
			boolean usenopic = true;
			{
				if (ImageString != null && ImageString.trim().length() > 0){
					File file = new File(ImageString);
			    	if (file.exists() == true && file.isDirectory() == false) {
						try {
							Bitmap myBitmap = BitmapFactory
									.decodeResource(getResources(),
											R.drawable.moster_popplace);
							Bitmap targetBitmap = BitmapFactory
									.decodeFile(ImageString);
							int WidthOfbutton = myBitmap.getWidth();
							int HeightOfbutton = myBitmap.getHeight();
							// The composite takes the pin's size and the photo is drawn at offset
							// (10, 8) over it, so any part of the photo reaching past the pin's
							// edges is cut off.
							Bitmap resizeBitmap = Bitmap.createBitmap(
									WidthOfbutton, HeightOfbutton,
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(resizeBitmap);
							canvas.drawBitmap(myBitmap, 0, 0, null);
							canvas.drawBitmap(targetBitmap, 10, 8, null);
							canvas.save(Canvas.ALL_SAVE_FLAG);
							canvas.restore();
							marker = new BitmapDrawable(resizeBitmap);
							marker.setBounds(0, 0, WidthOfbutton,
									HeightOfbutton);
							usenopic = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (usenopic){
				marker = getResources().getDrawable(R.drawable.moster_popplacenopic); 
				marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			}
			
			// The search is initialised with the started manager here, before any button can call
			// drivingSearch.
			mSearch = new MKSearch();
	        mSearch.init(app.mBMapMan, new MKSearchListener(){

				@Override
				public void onGetAddrResult(MKAddrInfo arg0, int arg1) {}

				@Override
				public void onGetDrivingRouteResult(MKDrivingRouteResult res,
						int error) {
					// Closes the dialog on every outcome of this callback, errors included, so the
					// spinner never outlives the reply.
					pdialog.dismiss();
					// A nonzero error code or a null result ends here with a toast and leaves the
					// current overlays as they were.
					if (error != 0 || res == null) {
						Toast.makeText(AutoNaviMapview.this, "抱歉，未找到结果",
								Toast.LENGTH_SHORT).show();
						return;
					}
					RouteOverlay routeOverlay = new RouteOverlay(AutoNaviMapview.this, 
							mMapView);
					if (pdialog != null)
						pdialog.dismiss();
					// Turns on follow mode, so from now on onLocationChanged pans to each new fix.
					inPop = true;
					inNav = true;
					mPopView.setVisibility(View.GONE);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					mMapView.getOverlays().clear(); //清除原来的所有覆盖物
					// Clearing removes the destination marker; the location overlay goes back in
					// first and the route after it.
					ShowMyLocation();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.invalidate();
					
					// Pans to the route's start, which is the fix the search began from.
					mMapView.getController().animateTo(res.getStart().pt);
				}

				@Override
				public void onGetPoiResult(MKPoiResult arg0, int arg1,
						int arg2) {}

				@Override
				public void onGetTransitRouteResult(MKTransitRouteResult res,
						int error) {
					// Handled exactly like the driving reply: close the dialog, toast on failure,
					// otherwise draw the first route and turn on follow mode.
					pdialog.dismiss();
					if (error != 0 || res == null) {
						Toast.makeText(AutoNaviMapview.this, "抱歉，未找到结果",
								Toast.LENGTH_SHORT).show();
						return;
					}
					RouteOverlay routeOverlay = new RouteOverlay(AutoNaviMapview.this, mMapView);
					if (pdialog != null)
						pdialog.dismiss();
					inPop = true;
					inNav = true;
					mPopView.setVisibility(View.GONE);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					mMapView.getOverlays().clear(); //清除原来的所有覆盖物
					ShowMyLocation();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.invalidate();
					
					mMapView.getController().animateTo(res.getStart().pt);
				}

				@Override
				public void onGetWalkingRouteResult(MKWalkingRouteResult res,
						int error) {
					// Walking replies take the same path as driving and transit ones.
					pdialog.dismiss();
					if (error != 0 || res == null) {
						Toast.makeText(AutoNaviMapview.this, "抱歉，未找到结果",
								Toast.LENGTH_SHORT).show();
						return;
					}
					RouteOverlay routeOverlay = new RouteOverlay(AutoNaviMapview.this, mMapView);
					if (pdialog != null)
						pdialog.dismiss();
					inPop = true;
					inNav = true;
					mPopView.setVisibility(View.GONE);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					mMapView.getOverlays().clear(); //清除原来的所有覆盖物
					ShowMyLocation();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.invalidate();
					
					mMapView.getController().animateTo(res.getStart().pt);
				}
	        });
			// Found after the search is set up but before ShowPoint, ShowMyLocation and the
			// pop-up, which all use it.
			mMapView = (MapView) findViewById(R.id.atmapsView); 
		    mMapView.setBuiltInZoomControls(true);
		    mMapView.getController().setZoom(16);
		    mMapView.setDrawOverlayWhenZooming(true);
		    // Created once and reused; ShowPoint and each route reply add this same instance back
		    // after clearing the overlays.
		    mLocationOverlay = new MyLocationOverlay(this, mMapView);
		    
		    mMapView.getController().animateTo(point);
		    // Registered in onResume and removed in onPause; it ignores null fixes and does
		    // nothing until a route has been drawn.
		    mLocationListener = new LocationListener(){
				@Override
				public void onLocationChanged(Location location) {
					if (location != null && inNav){
						GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6),
								(int) (location.getLongitude() * 1e6));
						mMapView.getController().animateTo(pt);
						
					}
						
				}};
		    // Needs marker, point, mMapView and mLocationOverlay to be set already, which is why
		    // it runs this late.
		    ShowPoint();
		    mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
			TextView tvName = (TextView) mPopView.findViewById(R.id.tvName);
			tvName.setText(LocationString);
			TextView tvPoi = (TextView) mPopView.findViewById(R.id.tvPoi);
			tvPoi.setText(Poi);
			RelativeLayout layout = (RelativeLayout) mPopView.findViewById(R.id.poplayout);
			// Tapping the pop-up starts the same driving search as the route button.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (noFix())
						return;
					pdialog.show();
					MKPlanNode stNode = new MKPlanNode();
					stNode.pt = new GeoPoint((int) (Content.mlocation.getLatitude() * 1e6), (int) (Content.mlocation.getLongitude() * 1e6));	
					MKPlanNode enNode = new MKPlanNode();
					enNode.pt = point;
					mSearch.drivingSearch(null, stNode, null, enNode);
				}
			});
			/**
			 * 创建一个popupoverlay
			 */
			mMapView.addView(mPopView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 
					null, Gravity.TOP | Gravity.LEFT));
			// Added to the map but hidden; no code here makes it visible, and route replies hide
			// it again.
			mPopView.setVisibility(View.GONE);
		}	
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	LocationListener  mLocationListener = null;  //onResume时注册此listener，onPause时需要Remove
	MyLocationOverlay	mLocationOverlay = null;	//定位图层

	MKSearch mSearch = null;	// 搜索模块
	Drawable marker = null;
	@Override
	protected void onPause() {
		Meister app = (Meister) this.getApplication();
		// Releases location updates and the compass before stopping the shared manager, the
		// reverse of the order in onResume.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		app.mBMapMan.stop();
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		Meister app = (Meister) this.getApplication();
		// Registers again the listener that onPause removed, then restarts the shared manager.
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass(); // 打开指南针
		app.mBMapMan.start();
		super.onResume();
	}

	/** True, after saying so, when there is no fix to start from. */
	private boolean noFix() {
		if (Content.mlocation != null)
			return false;
		Toast.makeText(this, R.string.string_not_have_gps_info, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Resets the map to its first view: it clears all overlays, adds the location overlay and then
	 * a marker overlay for point labelled with Poi, closes any open progress dialog and centres on
	 * the destination.
	 */
	private void ShowPoint() {
		//手动设定指定位置
		mMapView.getOverlays().clear(); //清除原来的所有覆盖物
		ShowMyLocation();
		mMapView.getOverlays().add(
				new OverItemT(marker, AutoNaviMapview.this, point,
						Poi));
		if (pdialog != null)
			pdialog.dismiss();
		mMapView.getController().setCenter(point);
		mMapView.getController().animateTo(point);
	}
	/**
	 * Both callers clear the overlay list first, so the shared overlay does not pile up.
	 */
	private void ShowMyLocation() {
		mMapView.getOverlays().add(mLocationOverlay);
	}
}
