/*
 * Checks the built-in map screen AutoNaviMapview as reached from Discover. The distance button and
 * the long-press map item both centre the map on a post, and tapping the marker overlay shows or
 * hides a shared popup. The popup and the buttons ask for a route, or toast that there is no
 * location fix. nearListWithBobsPost registers bob, posts through MosterAPIHelper at fixed
 * coordinates, logs alice in with a nearby fix and waits for GeneralListNear's static instance to
 * show that one post. The popup is read through the static mPopView, so each check relies on the
 * map just opened having set it.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;

import im.moster.AppHarness;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.GeneralListNear;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoNaviMapviewTest extends AppHarness {

	@Test
	public void theDistanceButtonShowsThePostOnTheMapAndItsPopupNavigates() {
		ListView list = nearListWithBobsPost();
		list.getChildAt(0).findViewById(R.id.txtLong).performClick();
		AutoNaviMapview map = next(AutoNaviMapview.class);
		MapView mapView = (MapView) map.findViewById(R.id.atmapsView);
		GeoPoint post = mapView.getController().getCenter();
		// The post's 39.905, 116.401 become the E6 integers 39905000 and 116401000, and the map
		// opens at zoom 16.
		assertEquals(39905000, post.getLatitudeE6());
		assertEquals(116401000, post.getLongitudeE6());
		assertEquals(16, mapView.getController().getZoom());
		View popup = AutoNaviMapview.mPopView;
		assertEquals(View.GONE, popup.getVisibility());

		// a tap on the marker shows the popup at the post; a tap elsewhere hides it
		OverItemT marker = marker(mapView);
		marker.onTap(post, mapView);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(post, ((MapView.LayoutParams) popup.getLayoutParams()).point);
		assertEquals("北京最好吃的烤鸭", ((TextView) popup.findViewById(R.id.tvName)).getText().toString());
		assertEquals("中国国家博物馆", ((TextView) popup.findViewById(R.id.tvPoi)).getText().toString());
		// A point 0.005 degrees south and 0.001 west of the post counts as a tap away from the
		// marker.
		marker.onTap(new GeoPoint(39900000, 116400000), mapView);
		assertEquals(View.GONE, popup.getVisibility());

		// the popup asks for the driving route from the user's fix
		marker.onTap(post, mapView);
		popup.findViewById(R.id.poplayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mapView.getOverlays().stream().anyMatch(overlay -> overlay instanceof RouteOverlay));
		// After the looper idles, a RouteOverlay is present and the map has recentred on alice's
		// fix (39.9045 as 39904500), not on the post.
		assertEquals(39904500, mapView.getController().getCenter().getLatitudeE6());
		assertEquals(View.GONE, popup.getVisibility());
	}

	@Test
	public void withoutAMapsAppTheLongPressMapItemOpensTheBuiltInMap() {
		ListView list = nearListWithBobsPost();
		// checkActivities(true) makes starting an intent that nothing resolves fail, as on a
		// device with no maps app, so the map item must fall back to the built-in map.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 4 of the long-press menu is the map entry.
		shadowOf(menu).clickOnItem(4);
		AutoNaviMapview map = next(AutoNaviMapview.class);
		// The fallback map must stay open rather than finish straight away.
		assertFalse(map.isFinishing());
		MapView mapView = (MapView) map.findViewById(R.id.atmapsView);
		assertEquals(39905000, mapView.getController().getCenter().getLatitudeE6());
		assertEquals(116401000, mapView.getController().getCenter().getLongitudeE6());
		assertNotNull(marker(mapView));
		assertEquals("中国国家博物馆", ((TextView) AutoNaviMapview.mPopView.findViewById(R.id.tvPoi)).getText().toString());
	}

	@Test
	public void withoutAFixMyPlaceAndTheRouteSaySo() throws Exception {
		postAs("bob", "好吃", 39.905, 116.401, false);
		// alice never gets a fix in this test, so the map has no user position to route from.
		ListView rank = shows(discover(logIn("alice")), 1, 1);
		// The row is inflated through the adapter because this rank list is never measured or laid
		// out.
		rank.getAdapter().getView(0, null, rank).findViewById(R.id.txtLong).performClick();
		AutoNaviMapview map = next(AutoNaviMapview.class);
		String noFix = map.getString(R.string.string_not_have_gps_info);
		// All three entry points must toast the same no-location string from the resources.
		assertEquals(noFix, toastOf(map.findViewById(R.id.btnMore)));
		assertEquals(noFix, toastOf(map.findViewById(R.id.btnNav)));
		assertEquals(noFix, toastOf(AutoNaviMapview.mPopView.findViewById(R.id.poplayout)));
	}

	/**
	 * Bob has posted at the national museum; alice logs in, has a fix nearby and opens the near
	 * list of Discover, which shows bob's post.
	 */
	private ListView nearListWithBobsPost() {
		MosterAPIHelper api = MosterAPIHelper.getInstance();
		// bob is registered through the API helper with a null first argument, so he exists on the
		// server before alice's app starts.
		JSONObject bob = api.RegisterUser(null, "secret", "bob", "", "device-bob");
		api.doPost(null, bob.optString("uid"), bob.optString("token"), "北京", "好吃", "烤鸭", "", true, "39.905", "116.401",
				null, "device-bob", "中国国家博物馆", "0");
		MainMenu menu = logIn("alice");
		fix(39.9045, 116.4000);
		// Idling delivers the fix before Discover opens, so the near list is built with alice's
		// position.
		shadowOf(Looper.getMainLooper()).idle();
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
		GeneralListActivity discover = next(GeneralListActivity.class);
		// GeneralListNear.mThis is static and may be left over from an earlier screen, so the wait
		// also requires it to belong to this discover activity and hold exactly one row.
		waitFor(() -> GeneralListNear.mThis != null && GeneralListNear.mThis.getActivity() == discover
				&& GeneralListNear.mThis.getListView().getCount() == 1);
		ListView list = GeneralListNear.mThis.getListView();
		// The list is measured and laid out at 480x800 by hand so that getChildAt(0) returns a
		// real row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Returns the first OverItemT among the map's overlays, or null when none was added.
	 */
	private static OverItemT marker(MapView mapView) {
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof OverItemT)
				return (OverItemT) overlay;
		return null;
	}
}
