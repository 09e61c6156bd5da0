/*
 * Exercises TestActivity, which lists the logged-in user's posts by month in the calender list.
 * Each month row has a date label and a grid of post images, and a footer row asks for the month
 * before. open waits until the adapter holds one month row plus the footer. row and monthShown
 * read that first row, and back presses Back and expects the screen to finish. The tests cover the
 * current month, an empty earlier month, the month kept on Back through SmallDb, and stepping back
 * across a year boundary with the clock set.
 */
package im.moster.meister;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.moster.AppHarness;
import im.moster.Content;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends AppHarness {

	/**
	 * Counting months back from now gives "year-month" with an unpadded month. Calendar months
	 * start at 0, hence the +1, and add also moves the year, so going back 1 from the first month
	 * of a year gives the previous year and 12.
	 */
	private static String month(int back) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MONTH, -back);
		return date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1);
	}

	/** Opens the screen and waits for its first month (a month row and the footer). */
	private static ListView open() {
		TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.calender);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	private static View row(ListView list) {
		return list.getAdapter().getView(0, null, list);
	}

	private static String monthShown(ListView list) {
		return ((TextView) row(list).findViewById(R.id.datetxt)).getText().toString();
	}

	private static void back(ListView list) {
		TestActivity screen = (TestActivity) list.getContext();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void showsThisMonthsPostsAndAnEarlierMonthOnRequest() throws Exception {
		logIn("小明");
		postAs("小明", "好吃", 0, 0, true);
		ListView list = open();
		assertEquals(month(0), monthShown(list));
		// The grid of the current month holds the one post made above.
		GridView grid = (GridView) row(list).findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		// The post's picture loads after the cell view is made, so the check waits for a drawable.
		waitFor(() -> cell.getDrawable() != null);

		// The footer asks for last month, when the user posted nothing: no month is added.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		settle();
		assertEquals(2, list.getAdapter().getCount());

		// Back keeps the month; the next visit shows the kept page at once.
		back(list);
		list = (ListView) Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.calender);
		assertEquals(month(0), monthShown(list));
	}

	/** The app's and the server's clock (the packages given to the test's Config) stand at that day. */
	private static void today(int year, int month, int day) {
		// GregorianCalendar counts months from 0, so the caller passes calendar months and 12
		// becomes 11.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(year, month - 1, day).getTimeInMillis());
	}

	@Test
	@Config(instrumentedPackages = { "im.moster.meister.TestActivity", "im.moster.server" })
	public void inJanuaryTheFooterBringsDecember() throws Exception {
		// One post is made in the last month of one year and one in the first month of the next,
		// so the footer must step back across the year.
		today(2024, 12, 15);
		logIn("小明");
		postAs("小明", "好吃", 0, 0, false);
		today(2025, 1, 15);
		postAs("小明", "安静", 0, 0, false);
		ListView list = open();
		assertEquals("2025-1", monthShown(list));
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		// Three rows means the earlier month was inserted before the footer, at index 1.
		waitFor(() -> list.getAdapter().getCount() == 3);
		View december = list.getAdapter().getView(1, null, list);
		assertEquals("2024-12", ((TextView) december.findViewById(R.id.datetxt)).getText().toString());
	}

	@Test
	public void theKeptMonthIsReadBack() throws Exception {
		logIn("小明");
		postAs("小明", "好吃", 0, 0, true);
		back(open());
		// As Back would have kept it had that visit been last month.
		String[] kept = month(1).split("-");
		// The record is keyed by the table name, the user's id and "time"; a new screen reads it
		// and shows that month first, without waiting for a load.
		SmallDb.getInstance().InsertDb("personalnewpostlist", Content.mUid, "time",
				new JSONObject().put("year", kept[0]).put("month", kept[1]));

		ListView list = (ListView) Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.calender);
		assertEquals(month(1), monthShown(list));
	}
}
