/*
 * Lists the points of interest near the device's current location and passes the chosen place back
 * to QuickPoster. The Baidu map manager is started (created and initialised on first use), and
 * MKSearch reverse-geocodes Content.mlocation. The onGetAddrResult callback rebuilds
 * remoteWindowItem and the list adapter from the returned POIs. The inTask flag and the progress
 * dialog span each request: they are set before reverseGeocode and reset in the callback. A list
 * tap, the footer or the search button ends in sendBundle, which writes fields on
 * QuickPoster.mThis and finishes.
 */
package im.moster.meister;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import im.moster.Content;
import im.moster.Meister;
import im.moster.adapter.localistviewAdapter;
import im.moster.datatype.AddressInfo;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.FragmentActivity;

public class PoiSearcher extends FragmentActivity {
	private EditText textInputLocal;
	private localistviewAdapter listItemAdapter;
	private ProgressDialog pdialog = null;
	private List<AddressInfo> remoteWindowItem = new ArrayList<AddressInfo>();
	ListView lv = null;
	MKSearch mSearch = null;
	/**
	 * True from the moment a reverse-geocode request is sent until its result callback runs. While
	 * it is set, new requests only show a toast.
	 */
	private boolean inTask = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adresse);
		pdialog = new ProgressDialog(this);
		Meister app = Content.meister;
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(app.mStrKey,
                    new Meister.MyGeneralListener());
        }
        app.mBMapMan.start();
        mSearch = new MKSearch();
        mSearch.init(app.mBMapMan, new MKSearchListener() {
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
                //错误号可参考MKEvent中的定义
                inTask = false;
                pdialog.dismiss();
                if (error == 0) {
                	if(listItemAdapter != null) {
	            		listItemAdapter.clear();
	            		remoteWindowItem.clear();
                	}
                	// Each POI becomes one row. The checker number is random from 5 to 10; for
                	// example, Math.random() of 0.5 gives 0.5×6+5 = 8.
                	for(int i=0;i<res.poiList.size();i++) {
                		AddressInfo adf = new AddressInfo();
                		MKPoiInfo poiInfo = res.poiList.get(i);
                		adf.setAddressName(poiInfo.name);
                		int d = (int)(Math.random()*6 + 5);
                		adf.setCheckerNumber(d);
                		remoteWindowItem.add(adf);
                	}
                	// A new adapter is bound on each success rather than notifying the old one.
                	listItemAdapter = new localistviewAdapter(PoiSearcher.this, remoteWindowItem);
            		lv.setAdapter(listItemAdapter);
                } else if(error == 2) {
                	if(Content.mlocation != null) {
                		Toast.makeText(PoiSearcher.this, "由于网络问题，未能取得数据，请连接网络后重试", Toast.LENGTH_SHORT).show();
                	} else {
                		Toast.makeText(PoiSearcher.this, "请先开启GPS功能后重试", Toast.LENGTH_SHORT).show();
                	}
                } else {
    				String str = String.format("请求位置资讯时返回错误号：%d", error);
    				Toast.makeText(PoiSearcher.this, str, Toast.LENGTH_LONG).show();
                }
			}
		});
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated footer is the list row whose tap reaches onItemClick with id -1.
		View footView = mInflater.inflate(R.layout.release_foot, null);
		this.lv = (ListView) findViewById(R.id.listResults);
		lv.addFooterView(footView);
		textInputLocal = (EditText) findViewById(R.id.textInputLocal);
		textInputLocal.setText(Content.locatString);
		ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
		ibSearch.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				String t = textInputLocal.getText().toString().trim();
				if (t.length() > 0) {
					sendBundle(true, false, t);
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.string_empty),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		lv = (ListView) findViewById(R.id.listResults);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// An id of -1 is the footer, which sends an empty place name with onlylocal true.
				// Other ids are used directly as indexes into remoteWindowItem.
				if ((int) id == -1) {
					sendBundle(true, true, "");
				} else {
					sendBundle(true, false,
							remoteWindowItem.get((int) id).getAddressName()
									.trim().toString());
				}
			}
		});
		ImageButton renew = (ImageButton) findViewById(R.id.btnRenew);
		renew.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				 if(Content.mlocation == null) {
		                Toast.makeText(PoiSearcher.this, "请先启用GPS功能再点击刷新以获取Poi列表", Toast.LENGTH_SHORT).show();
		         } else {
		                if(inTask){
		                     Toast.makeText(PoiSearcher.this, "Moster正在努力的定位中，请稍候...", Toast.LENGTH_SHORT).show();
		                } else {
		                     inTask = true;
		                     pdialog.setMessage("加载中，请稍候...");
		                     pdialog.setIndeterminate(true);
		                     pdialog.setCancelable(true);
		                     pdialog.show();
		                     // Coordinates are converted to integer microdegrees by truncation, so
		                     // a latitude of 39.9042 becomes 39904200.
		                     GeoPoint geoPoint = new GeoPoint((int)(Content.mlocation.getLatitude() * 1e6), (int)(Content.mlocation.getLongitude() * 1e6));
		                     mSearch.reverseGeocode(geoPoint);
		                }
		            }
			}
		});
		 // Repeats the refresh button's logic, so a lookup starts as soon as the screen opens if a
		 // location is known.
		 if(Content.mlocation == null) {
             Toast.makeText(this, "请先启用GPS功能再点击刷新以获取Poi列表", Toast.LENGTH_SHORT).show();
      } else {
             if(inTask){
                  Toast.makeText(this, "Moster正在努力的定位中，请稍候...", Toast.LENGTH_SHORT).show();
             } else {
                  inTask = true;
                  pdialog.setMessage("加载中，请稍候...");
                  pdialog.setIndeterminate(true);
                  pdialog.setCancelable(true);
                  pdialog.show();
                  GeoPoint geoPoint = new GeoPoint((int)(Content.mlocation.getLatitude() * 1e6), (int)(Content.mlocation.getLongitude() * 1e6));
                  mSearch.reverseGeocode(geoPoint);
             }
         }
	}

	/**
	 * Binds a new adapter over the current remoteWindowItem list.
	 */
	private void setupview() {
		listItemAdapter = new localistviewAdapter(this, remoteWindowItem);
		lv.setAdapter(listItemAdapter);
	}

	private void notifyChange() {
		// Throws if called before any adapter has been bound.
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads Content.mlocation for latitude and longitude. Without a location yet, nothing is handed
	 * on: a toast asks for GPS and the screen stays open.
	 */
	private void sendBundle(boolean isgps, boolean onlylocal, String localtxt) {
		if (Content.mlocation == null) {
			Toast.makeText(this, "请先开启GPS功能后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		// Requires QuickPoster.mThis to be non-null. The values are written straight into its
		// public fields rather than returned through an intent result.
		QuickPoster.mThis.isGPS = isgps;
		QuickPoster.mThis.OnlyLocal = onlylocal;
		QuickPoster.mThis.tempLoc = localtxt;
		// Latitude and longitude are passed as the decimal strings produced by String.valueOf on
		// the doubles.
		QuickPoster.mThis.tempLoclatitude = String.valueOf(Content.mlocation.getLatitude()).toString();
		QuickPoster.mThis.tempLoclongitude = String.valueOf(Content.mlocation.getLongitude()).toString();
		this.finish();
	}
}
