/*
 * Checks that a typed place search needs a location fix: before one, it shows a GPS toast and
 * keeps the searcher open; after locate, it closes the searcher and the typed name shows on the
 * poster's position button.
 */
package im.moster.meister;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import im.moster.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoiSearcherTest extends AppHarness {

	@Test
	public void aTypedPlaceWaitsForTheFirstFix() throws Exception {
		MainMenu menu = logIn("sharer");
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 2, 2);
		QuickPoster poster = next(QuickPoster.class);
		poster.findViewById(R.id.btnPosition).performClick();
		PoiSearcher searcher = next(PoiSearcher.class);
		((EditText) searcher.findViewById(R.id.textInputLocal)).setText("国家博物馆");
		searcher.findViewById(R.id.ibSearch).performClick();
		assertEquals("请先开启GPS功能后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(searcher.isFinishing());

		locate(39.9045, 116.4000);
		searcher.findViewById(R.id.ibSearch).performClick();
		assertTrue(searcher.isFinishing());
		// Pausing and resuming brings the poster back to the front before its button is read.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(poster);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(poster);
		assertEquals("国家博物馆", ((Button) poster.findViewById(R.id.btnPosition)).getText().toString());
	}
}
