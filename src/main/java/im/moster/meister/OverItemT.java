package im.moster.meister;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.OverlayItem;

// SKELETON
public class OverItemT extends ItemizedOverlay<OverlayItem> {

	public OverItemT(Drawable marker, Context context, GeoPoint point, String poi) {
		super(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}
}
