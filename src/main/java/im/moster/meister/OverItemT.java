/*
 * Holds a single marker item, built in the constructor and reported to the overlay through size()
 * and createItem. Both tap handlers act on the static popup view of AutoNaviMapview: a tap on the
 * map first hides it, and a tap on the marker moves it to the item's point and shows it.
 */
package im.moster.meister;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The post's marker on AutoNaviMapview. A tap on the marker shows the map's popup
 * (AutoNaviMapview.mPopView) above the post's point; a tap anywhere else on the map hides it.
 */
public class OverItemT extends ItemizedOverlay<OverlayItem> {

	/**
	 * Filled once in the constructor and never changed, so it always holds one item and i is
	 * always 0.
	 */
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();

	public OverItemT(Drawable marker, Context context, GeoPoint point, String poi) {
		super(boundCenterBottom(marker));	//标记的底部中点落在帖子的位置上
		mGeoList.add(new OverlayItem(point, poi, poi));
		// populate() reads the items through size() and createItem(i), so it must come after the
		// add.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

	@Override
	protected boolean onTap(int i) {
		// 在标记上方显示弹出框
		GeoPoint pt = mGeoList.get(i).getPoint();
		// Re-anchors the shared popup at the tapped item's point; the gravity puts the popup's
		// bottom center on that point.
		AutoNaviMapview.mMapView.updateViewLayout(AutoNaviMapview.mPopView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				pt, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		AutoNaviMapview.mPopView.setVisibility(View.VISIBLE);
		// true marks the tap as handled by this overlay.
		return true;
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		// 点到地图别处时隐藏弹出框；点到标记时 onTap(int) 再显示它
		AutoNaviMapview.mPopView.setVisibility(View.GONE);
		return super.onTap(pt, mapView);
	}
}
