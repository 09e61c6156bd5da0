/*
 * Tests of the quick post screen. The first goes the whole way: a camera picture served through
 * the capture Uri, a place picked in PoiSearcher, a post that closes the screen, and the row that
 * then shows in the nearby list. The second opens the screen from the personal page and checks the
 * toasts that refuse bad titles and bodies. It also checks that the last place row keeps only the
 * coordinates. open, post and backTo hold the taps the tests share.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.fragment.GeneralListNear;

import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickPosterTest extends AppHarness {

	@Test
	public void cameraPhotoAndPickedPlaceArePostedAndShowInDiscoverNear() throws Exception {
		MainMenu menu = logIn("sharer");
		fix(39.9045, 116.4000);
		// The fix must reach Content.mlocation before the poster opens.
		waitFor(() -> Content.mlocation != null);
		QuickPoster poster = open(menu, 2, QuickPoster.class);

		// A mounted card lets the camera button start the capture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		poster.findViewById(R.id.btnCamera).performClick();
		Intent capture = shadowOf(poster).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture result is read from the EXTRA_OUTPUT Uri, so the harness JPEG is registered
		// there and no data intent is returned.
		shadowOf(poster.getContentResolver()).registerInputStream(output, new FileInputStream(jpeg()));
		shadowOf(poster).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(((ImageView) poster.findViewById(R.id.imgDesc1)).getDrawable() instanceof BitmapDrawable);

		poster.findViewById(R.id.btnPosition).performClick();
		PoiSearcher searcher = next(PoiSearcher.class);
		ListView places = (ListView) searcher.findViewById(R.id.listResults);
		waitFor(() -> texts(places).contains("中国国家博物馆"));
		// Row 0 is expected to be the museum found near the fix.
		places.performItemClick(places.getChildAt(0), 0, 0);
		assertTrue(searcher.isFinishing());
		// The poster is brought back to the front before its button is read.
		backTo(poster);
		assertEquals("中国国家博物馆", ((Button) poster.findViewById(R.id.btnPosition)).getText().toString());

		// Tags 北京, 大 and 博物馆 make the title 北京最大的博物馆, which is checked in the nearby list.
		post(poster, "北京", "大", "博物馆", "一整天也看不完");
		waitFor(() -> poster.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		open(menu, 0, GeneralListActivity.class);
		waitFor(() -> GeneralListNear.mThis.getListView().getChildCount() > 0);
		View row = GeneralListNear.mThis.getListView().getChildAt(0);
		// 0米 is the distance from the fix to a post made at that same fix.
		assertTrue(texts(row).containsAll(Arrays.asList("北京最大的博物馆", "一整天也看不完", "0米@中国国家博物馆")));
		ImageView picture = (ImageView) row.findViewById(R.id.imgDesc);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void rulesFromThePersonalPage() throws Exception {
		MainMenu menu = logIn("sharer");
		fix(39.9045, 116.4000);
		waitFor(() -> Content.mlocation != null);
		PersonalActivity personal = open(menu, 4, PersonalActivity.class);
		personal.findViewById(R.id.btnPostNew).performClick();
		QuickPoster poster = next(QuickPoster.class);

		// An empty second tag is refused with the title toast.
		post(poster, "北京", "", "面馆", "牛肉面");
		assertEquals(poster.getString(R.string.string_release_releasetitle), ShadowToast.getTextOfLatestToast());
		// Longer tags that make the title too long are refused.
		post(poster, "北京城里", "最好吃", "牛肉面馆", "牛肉面");
		assertEquals(poster.getString(R.string.string_title_tolong), ShadowToast.getTextOfLatestToast());
		// A body of 141 面 characters is refused as too long.
		post(poster, "北京", "好吃", "面馆", new String(new char[141]).replace('\0', '面'));
		assertEquals(poster.getString(R.string.string_max_body_lenath), ShadowToast.getTextOfLatestToast());
		// A single space with no picture counts as no body.
		post(poster, "北京", "好吃", "面馆", " ");
		assertEquals(poster.getString(R.string.string_add_image_or_body), ShadowToast.getTextOfLatestToast());
		// None of the refused posts closed the screen.
		assertFalse(poster.isFinishing());

		// the list's last row shares the coordinates without a place name
		poster.findViewById(R.id.btnPosition).performClick();
		PoiSearcher searcher = next(PoiSearcher.class);
		ListView places = (ListView) searcher.findViewById(R.id.listResults);
		waitFor(() -> places.getCount() > 1);
		// The last row is tapped by its position, with -1 as its id.
		places.performItemClick(null, places.getCount() - 1, -1);
		backTo(poster);
		assertEquals(poster.getString(R.string.string_onlygps), ((Button) poster.findViewById(R.id.btnPosition)).getText().toString());
	}

	/** Taps a main menu entry and opens the screen it starts. */
	private <T extends Activity> T open(MainMenu menu, int position, Class<T> screen) {
		GridView grid = (GridView) menu.findViewById(R.id.GridView);
		// The grid child at the same position is passed as the clicked view.
		grid.performItemClick(grid.getChildAt(position), position, position);
		return next(screen);
	}

	private void post(QuickPoster poster, String tag1, String tag2, String tag3, String text) {
		((EditText) poster.findViewById(R.id.tag1)).setText(tag1);
		((EditText) poster.findViewById(R.id.tag2)).setText(tag2);
		((EditText) poster.findViewById(R.id.tag3)).setText(tag3);
		((EditText) poster.findViewById(R.id.textInputs)).setText(text);
		poster.findViewById(R.id.btnPost).performClick();
	}

	/** The screen below comes back to the front. */
	private void backTo(Activity screen) {
		// Pausing then resuming runs the screen's resume path, as when the screen above it closes.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
	}
}
