/*
 * Lists named places near the device's current position and stores the user's choice in the shared
 * wizard state before moving to page 2. When the view is built, and again on refresh, the current
 * fix from Content.mlocation is reverse-geocoded with the Baidu map search. The address callback
 * turns the returned POIs into the static remoteWindowItem list and shows them. Tapping a row,
 * searching typed text or skipping each writes isGPS, OnlyLocal, location, latitude and longitude
 * on mThis, then calls WizardActivity.mThis.setPage(2). inTask and the progress dialog keep
 * requests one at a time.
 */
package im.moster.fragment;

import static im.moster.meister.WizSelectImage.mThis;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import im.moster.meister.R;
import im.moster.meister.WizardActivity;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.Fragment;

public class WizLocalation extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment. It is rebuilt on each successful
     * lookup, and list clicks index into it by position.
     */
    public static List<AddressInfo> remoteWindowItem = new ArrayList<AddressInfo>();;

    private ListView listResults;

    private EditText textInputLocal;

    /**
     * Shown when each lookup starts and dismissed in onGetAddrResult.
     */
    private ProgressDialog pdialog;
    private localistviewAdapter listItemAdapter;
    /**
     * Created anew for each view and bound to the shared map manager.
     */
    MKSearch mSearch = null;

    private ImageButton ibSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View mLocation = inflater.inflate(R.layout.wizlocalation, container,
                false);
        Meister m = Content.meister;

        // The map manager is created and initialised once on the shared Meister and reused by
        // later views, but start() is called on every view creation.
        if (m.mBMapMan == null) {
            m.mBMapMan = new BMapManager(getActivity());
            m.mBMapMan.init(m.mStrKey, new Meister.MyGeneralListener());
        }

        m.mBMapMan.start();

        mSearch = new MKSearch();
        // Only onGetAddrResult does anything. This fragment issues nothing but reverseGeocode, so
        // the other callbacks are left empty.
        mSearch.init(m.mBMapMan, new MKSearchListener() {

            public void onGetWalkingRouteResult(MKWalkingRouteResult res,
                    int error) {
            }

            public void onGetTransitRouteResult(MKTransitRouteResult res,
                    int error) {
            }

            public void onGetPoiResult(MKPoiResult res, int arg1, int arg2) {

            }

            public void onGetDrivingRouteResult(MKDrivingRouteResult res,
                    int error) {
            }

            public void onGetAddrResult(MKAddrInfo res, int error) {

                // The flag is cleared and the dialog dismissed before the error code is checked,
                // so every outcome, failures included, allows a new refresh.
                inTask = false;
                pdialog.dismiss();
                if (error == 0) {
                    if (listItemAdapter != null) {
                        listItemAdapter.clear();
                    }
                    remoteWindowItem.clear();
                    // Each POI becomes one AddressInfo, kept in order, so list positions line up
                    // with remoteWindowItem indexes.
                    for (int i = 0; i < res.poiList.size(); i++) {
                        AddressInfo info = new AddressInfo();
                        MKPoiInfo pinfo = res.poiList.get(i);
                        info.setAddressName(pinfo.name);
                        // Math.random() is in [0,1), so the value lies in [5,11) and truncation
                        // yields 5 to 10. For example, 0.73 gives 9.38, which becomes 9.
                        int number = (int) (Math.random() * 6 + 5);
                        info.setCheckerNumber(number);
                        remoteWindowItem.add(info);
                    }

                    // A new adapter is built over the same static list after each successful
                    // lookup.
                    listItemAdapter = new localistviewAdapter(getActivity(),
                            remoteWindowItem);
                    listResults.setAdapter(listItemAdapter);
                } else if (error == 2) {
                    // For error 2 the message depends on whether a location fix exists: a network
                    // hint if it does, a GPS hint if not.
                    if (Content.mlocation != null)
                        Toast.makeText(getActivity(),
                                "由于网络问题，未能取得数据，请连接网络后重试", Toast.LENGTH_SHORT)
                                .show();
                    else
                        Toast.makeText(getActivity(), "请先开启GPS功能后重试",
                                Toast.LENGTH_SHORT).show();
                } else {
                    // Any other non-zero code is shown to the user together with its number.
                    String key = String.format("请求位置资讯时返回错误号：%d", error);
                    Toast.makeText(getActivity(), key, Toast.LENGTH_LONG).show();
                }
            }
        });

        listResults = (ListView) mLocation.findViewById(R.id.listResults);

        textInputLocal = (EditText) mLocation.findViewById(R.id.textInputLocal);

        // Starts as Content.locatString. A location chosen earlier can replace it further down.
        textInputLocal.setText(Content.locatString);
        Button renewButton = (Button) mLocation.findViewById(R.id.renew);

        Button passButton = (Button) mLocation.findViewById(R.id.pass);

        ibSearch = (ImageButton) mLocation.findViewById(R.id.ibSearch);
        pdialog = new ProgressDialog(getActivity());

        // The same three-way check runs on refresh: with no fix, a hint is shown; while a lookup
        // is pending, a wait message is shown; otherwise a new lookup starts.
        if (Content.mlocation == null) {

            Toast.makeText(getActivity(), "请先启用GPS功能再点击刷新以获取Poi列表",
                    Toast.LENGTH_SHORT).show();
        } else if (inTask) {
            Toast.makeText(getActivity(), "Moster正在努力的定位中，请稍候...",
                    Toast.LENGTH_SHORT).show();

        } else {
            inTask = true;

            pdialog.setMessage("加载中，请稍候...");
            pdialog.setIndeterminate(true);
            pdialog.setCancelable(true);
            pdialog.show();

            // GeoPoint takes microdegrees, so a latitude of 31.2304 becomes 31230400. The int cast
            // truncates toward zero.
            GeoPoint pt = new GeoPoint(
                    (int) (Content.mlocation.getLatitude() * 1E6),
                    (int) (Content.mlocation.getLongitude() * 1E6));
            mSearch.reverseGeocode(pt);
        }

        // A non-blank location already saved on mThis takes precedence over Content.locatString.
        if (mThis.location != null && mThis.location.trim().length() > 0) {
            textInputLocal.setText((mThis.location.trim()).toString());
        }

        listResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // For a row whose id is -1, position 0 does nothing. Any other position selects
                // the GPS coordinates alone: OnlyLocal is true and the place name is empty.
                if (id == -1) {

                    if (position != 0) {
                        mThis.isGPS = true;
                        mThis.OnlyLocal = true;
                        mThis.location = "";
                        mThis.latitude = String.valueOf(
                                Content.mlocation.getLatitude()).trim()
                                .toString();
                        mThis.longitude = String.valueOf(
                                Content.mlocation.getLongitude()).trim()
                                .toString();
                        WizardActivity.mThis.setPage(2);
                    }
                } else {

                    // A regular row takes the place name at the same index in remoteWindowItem and
                    // the coordinates of the current fix. Both branches then advance to page 2.
                    mThis.isGPS = true;
                    mThis.OnlyLocal = false;
                    mThis.location = remoteWindowItem.get(position)
                            .getAddressName().trim().toString();
                    mThis.latitude = String.valueOf(
                            Content.mlocation.getLatitude()).trim().toString();
                    mThis.longitude = String.valueOf(
                            Content.mlocation.getLongitude()).trim()
                            .toString();

                    WizardActivity.mThis.setPage(2);
                }
            }
        });

        ibSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed text is trimmed. Blank input only shows the string_empty resource as a
                // toast and stays on this page.
                String StrLocal = textInputLocal.getText().toString().trim();

                if (StrLocal != null && StrLocal.trim().length() > 0) {

                    mThis.isGPS = true;
                    mThis.OnlyLocal = false;
                    mThis.location = StrLocal;

                    // Without a fix the coordinates are "0", as when the step is skipped.
                    mThis.latitude = Content.mlocation == null ? "0" : String.valueOf(
                            Content.mlocation.getLatitude()).toString();
                    mThis.longitude = Content.mlocation == null ? "0" : String.valueOf(
                            Content.mlocation.getLongitude()).toString();
                    WizardActivity.mThis.setPage(2);
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.string_empty),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Refresh repeats the startup lookup. On success remoteWindowItem is replaced with the new
        // results.
        renewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Content.mlocation == null) {

                    Toast.makeText(getActivity(), "请先启用GPS功能再点击刷新以获取Poi列表",
                            Toast.LENGTH_SHORT).show();
                } else if (inTask) {
                    Toast.makeText(getActivity(), "Moster正在努力的定位中，请稍候...",
                            Toast.LENGTH_SHORT).show();

                } else {
                    inTask = true;

                    pdialog.setMessage("加载中，请稍候...");
                    pdialog.setIndeterminate(true);
                    pdialog.setCancelable(true);
                    pdialog.show();

                    GeoPoint pt = new GeoPoint(
                            (int) (Content.mlocation.getLatitude() * 1E6),
                            (int) (Content.mlocation.getLongitude() * 1E6));
                    mSearch.reverseGeocode(pt);
                }

            }
        });

        // Skipping records no GPS use, no place name and "0" coordinates, then advances.
        passButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mThis.isGPS = false;
                mThis.OnlyLocal = false;
                mThis.location = "";
                mThis.latitude = "0";
                mThis.longitude = "0";
                WizardActivity.mThis.setPage(2);
            }
        });
        return mLocation;
    }

    /**
     * True from reverseGeocode until its callback runs, which blocks a second request from this
     * instance.
     */
    private boolean inTask = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
