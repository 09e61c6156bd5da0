/*
 * Drives the discover list screen against posts created through the API helper, checking distance,
 * vote and time order, a row's fields, filters that persist between openings, refresh, paging, the
 * page cache and thumbnail reuse. Each test creates its posts before logging in and opening the
 * screen from the main menu. The private helpers pick post titles out of a list's texts, choose a
 * filter item through the latest alert dialog, press Back, and register a one-off voter.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.api.MosterAPIHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralListActivityTest extends AppHarness {

	/**
	 * Keeps only texts ending in 的小吃, which is how post titles appear in these tests (a post made
	 * with "香" shows as 最香的小吃). Author names, counts and other row fields are dropped, and the
	 * order follows texts(list).
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (String text : texts(list))
			if (text.endsWith("的小吃"))
				titles.add(text);
		return titles;
	}

	/**
	 * Clicks the filter first so that its dialog becomes the latest one; item choice is then
	 * clicked in whatever dialog was shown last.
	 */
	private static void pick(View filter, int choice) {
		filter.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	private static void back(GeneralListActivity discover) {
		discover.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Each voter is registered with its own device id built from the name, so different names give
	 * separate votes on the post.
	 */
	private static void vote(String name, JSONObject post) throws Exception {
		JSONObject user = MosterAPIHelper.getInstance().RegisterUser(null, "pw", name, "", "device-" + name);
		MosterAPIHelper.getInstance().doVote(null, user.getString("uid"), user.getString("token"), post.getString("poid"));
	}

	@Test
	public void nearListsThePostsAroundTheFixNearestFirst() throws Exception {
		// The post at 0,0 is expected to be left out of the near list. The fix set below is 0.0005
		// degrees of latitude (about 55 m) from 近 and 0.046 degrees (about 5 km) from 远, so 近
		// comes first.
		postAs("bob", "远", 39.95, 116.40, false);
		postAs("bob", "近", 39.9045, 116.40, false);
		postAs("bob", "无", 0, 0, false);
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		assertEquals(List.of("最近的小吃", "最远的小吃"), titles(shows(discover(menu), 0, 2)));
	}

	@Test
	public void rankListsTheMostVotedFirstAndNewTheNewestFirst() throws Exception {
		vote("carol", postAs("bob", "香", 0, 0, false));
		postAs("bob", "甜", 0, 0, false);
		GeneralListActivity discover = discover(logIn("alice"));
		// With 1 as the second argument, 香 leads because carol voted for it and 甜 has no votes,
		// even though 甜 was posted later.
		assertEquals(List.of("最香的小吃", "最甜的小吃"), titles(shows(discover, 1, 2)));
		// After the right bottom button, the same list is queried with 2 as the second argument
		// and 甜, the newer post, comes first.
		discover.findViewById(R.id.bottomButtonRight).performClick();
		assertEquals(List.of("最甜的小吃", "最香的小吃"), titles(shows(discover, 2, 2)));
	}

	@Test
	public void aRowShowsThePostsFieldsAvatarAndThumbnail() throws Exception {
		JSONObject bob = postAs("bob", "香", 39.9045, 116.40, true);
		MosterAPIHelper.getInstance().UploadUserFace(null, bob.getString("uid"), bob.getString("token"), jpeg());
		vote("carol", bob);
		MosterAPIHelper.getInstance().doComment(null, bob.getString("uid"), bob.getString("token"), bob.getString("poid"), "谢谢");
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		View row = shows(discover(menu), 0, 1).getChildAt(0);
		ImageView thumbnail = (ImageView) row.findViewById(R.id.imgDesc);
		ImageView avatar = (ImageView) row.findViewById(R.id.showphoto);
		// Both images load asynchronously. The avatar starts as the default contact picture, so
		// the wait ends only once the thumbnail is set and the avatar comes from another resource.
		waitFor(() -> thumbnail.getDrawable() != null
				&& shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.moster_contactman_picture);
		// The row's texts in order are the author, the update time, the title, the body, the
		// distance with the nearest place (0.0005 degrees of latitude is about 55 m), the comment
		// count, the vote count and +1.
		assertEquals(List.of("bob", "刚刚更新", "最香的小吃", "好吃", "55米@国家博物馆", "1条评论", "1最", "+1"), texts(row));
	}

	@Test
	public void filtersNarrowTheListAndAreKeptForNextTime() throws Exception {
		postAs("bob", "远", 39.95, 116.40, false);
		postAs("bob", "近", 39.9045, 116.40, false);
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		GeneralListActivity discover = discover(menu);
		shows(discover, 0, 2);
		// Item 2 of the distance filter keeps 近 at about 55 m and drops 远 at about 5 km; after
		// reopening, the button reads 附近2000m.
		pick(discover.findViewById(R.id.btnitem2), 2);
		assertEquals(List.of("最近的小吃"), titles(shows(discover, 0, 1)));
		// Back closes the screen. Reopening it from the same menu must bring back the chosen
		// filter and the one-row list.
		back(discover);

		discover = discover(menu);
		assertEquals("附近2000m", ((Button) discover.findViewById(R.id.btnitem2)).getText().toString());
		shows(discover, 0, 1);
		// Item 0 lifts the distance filter, so both posts show again.
		pick(discover.findViewById(R.id.btnitem2), 0);
		shows(discover, 0, 2);
	}

	@Test
	public void refreshClearsTheFiltersAndFetchesAgain() throws Exception {
		postAs("bob", "香", 0, 0, false);
		GeneralListActivity discover = discover(logIn("alice"));
		shows(discover, 1, 1);
		// The centre bottom button is clicked first; item 1 of the time filter then sets its
		// button to 一周之内.
		discover.findViewById(R.id.bottomButtonCenter).performClick();
		pick(discover.findViewById(R.id.btnitem1), 1);
		assertEquals("一周之内", ((Button) discover.findViewById(R.id.btnitem1)).getText().toString());
		// A post added after the list has loaded is expected only after btnRenew refetches, which
		// also puts the time button back to 时间：不限.
		postAs("bob", "甜", 0, 0, false);
		discover.findViewById(R.id.btnRenew).performClick();
		assertEquals(List.of("最甜的小吃", "最香的小吃"), titles(shows(discover, 1, 2)));
		assertEquals("时间：不限", ((Button) discover.findViewById(R.id.btnitem1)).getText().toString());
	}

	@Test
	public void moreLoadsTheNextTen() throws Exception {
		// Twelve posts make one page of ten plus two more.
		for (int i = 0; i < 12; i++)
			postAs("bob", "菜" + i, 0, 0, false);
		ListView list = shows(discover(logIn("alice")), 1, 10);
		// Position 10 is the row after the ten posts. Clicking it fetches the last two, after
		// which no footer view is left.
		list.performItemClick(null, 10, list.getAdapter().getItemId(10));
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void cachedPagesShowWithoutTheServer() throws Exception {
		postAs("bob", "香", 0, 0, false);
		MainMenu menu = logIn("alice");
		GeneralListActivity discover = discover(menu);
		shows(discover, 1, 1);
		back(discover);
		// The first visit waited for its row before Back, so reopening with the server down must
		// show that stored page.
		serverDown();
		assertEquals(List.of("最香的小吃"), titles(shows(discover(menu), 1, 1)));
	}

	@Test
	public void aPostShownAgainAfterNewOnesStillShowsItsThumbnail() throws Exception {
		// Ten posts with pictures fill exactly one page of the newest-first list.
		for (int i = 0; i < 10; i++)
			postAs("bob", "菜" + i, 0, 0, true);
		GeneralListActivity discover = discover(logIn("alice"));
		discover.findViewById(R.id.bottomButtonRight).performClick();
		ListView list = shows(discover, 2, 10);
		// One newer post shifts every post down by one. The next page therefore starts with the
		// oldest post already shown at row 9, and it appears again at row 10.
		postAs("bob", "新", 0, 0, true);
		list.performItemClick(null, 10, list.getAdapter().getItemId(10));
		shows(discover, 2, 11);
		// rows 9 and 10 are the same (oldest) post: the second gets its picture from memory
		ImageView first = (ImageView) list.getAdapter().getView(9, null, list).findViewById(R.id.imgDesc);
		waitFor(() -> first.getDrawable() != null);
		// This view is built without waiting, so its drawable must already be set from the picture
		// that row 9 loaded.
		ImageView again = (ImageView) list.getAdapter().getView(10, null, list).findViewById(R.id.imgDesc);
		assertNotNull(again.getDrawable());
	}
}
