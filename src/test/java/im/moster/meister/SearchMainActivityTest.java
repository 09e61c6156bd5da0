/*
 * Covers the two pages of SearchMainActivity, reached through the static mThis fields of their
 * fragments: SearchContentInformation searches posts by tag and filters, and
 * SearchPersonInformation searches users by name. Data is seeded through MosterAPIHelper before
 * logging in. openSearch taps main-menu item 3 and returns the post page's view. titles and names
 * read list items but skip footer rows, so their sizes count results only. The tests check hot
 * keywords filling the tag buttons, pages of ten behind a More footer, the time and distance
 * filters, user search opening the right profile screen, and blank or failed searches.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.datatype.SearchUserData;
import im.moster.fragment.SearchContentInformation;
import im.moster.fragment.SearchPersonInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchMainActivityTest extends AppHarness {

	@Test
	public void hotKeywordsFillTheTagsAndTheSearchListsTenAPage() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		for (int i = 0; i < 11; i++)
			post(wang, "北京", "好吃", "烤鸭" + i, false, 0, 0);
		post(wang, "上海", "好玩", "外滩", false, 0, 0);
		View page = openSearch("小李");
		// The hot keywords arrive some time after the page opens, so the wait is for the first
		// button to get text.
		waitFor(() -> text(page, R.id.tag10).length() > 0);
		// Eleven posts carry one pair of first and second tags and one post carries another; the
		// eleven-post tags fill the first slots.
		assertEquals(Arrays.asList("北京", "上海"), Arrays.asList(text(page, R.id.tag10), text(page, R.id.tag11)));
		assertEquals(Arrays.asList("好吃", "好玩"), Arrays.asList(text(page, R.id.tag20), text(page, R.id.tag21)));
		assertEquals("外滩", text(page, R.id.tag30));

		// Tapping a hot-keyword button copies its text into the tag field of the same level.
		page.findViewById(R.id.tag10).performClick();
		page.findViewById(R.id.tag20).performClick();
		assertEquals(Arrays.asList("北京", "好吃", ""), Arrays.asList(text(page, R.id.editTag1), text(page, R.id.editTag2),
				text(page, R.id.editTag3)));
		page.findViewById(R.id.ibSearch).performClick();
		ListView list = (ListView) page.findViewById(R.id.list);
		// Eleven posts match, so the first page holds ten, and the one posted last (index 10) is
		// on top.
		waitFor(() -> titles(list).size() == 10);
		assertEquals("北京最好吃的烤鸭10", titles(list).get(0));
		// the long-press menu, with no post opened behind it
		hold(list, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, list.getFooterViewsCount());
		tapTheFooterTwice(list);
		assertEquals(11, titles(list).size());
		// The oldest match comes on the second page, and the footer is gone once that page brings
		// only one post.
		assertEquals("北京最好吃的烤鸭0", titles(list).get(10));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void theFiltersNarrowTheSearch() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		// The two posts with GPS lie close to the location set by locate below; the third has no
		// position at all.
		post(wang, "故宫", "好看", "红墙", true, 39.9050, 116.4010);
		post(wang, "颐和园", "好看", "长廊", true, 39.9990, 116.2750);
		post(wang, "长城", "好看", "烽火台", false, 0, 0);
		MainMenu menu = logIn("小李");
		locate(39.9045, 116.4000);
		View page = openSearch(menu);

		page.findViewById(R.id.btnitem1).performClick();
		// Item 1 of the time dialog sets the label on btnitem1; all three posts were just made, so
		// this filter still lists three.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("一周之内", text(page, R.id.btnitem1));
		((EditText) page.findViewById(R.id.editTag2)).setText("好看");
		page.findViewById(R.id.ibSearch).performClick();
		ListView list = (ListView) page.findViewById(R.id.list);
		waitFor(() -> titles(list).size() == 3);

		page.findViewById(R.id.imgbtnitem2).performClick();
		// Item 1 of the distance dialog drops the post without GPS, leaving the two located posts
		// with the later one first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("同城", text(page, R.id.btnitem2));
		page.findViewById(R.id.ibSearch).performClick();
		waitFor(() -> titles(list).size() == 2);
		assertEquals(Arrays.asList("颐和园最好看的长廊", "故宫最好看的红墙"), titles(list));
	}

	@Test
	public void usersAreFoundByNameInListAndGridAndOpenTheirPages() throws Exception {
		for (int i = 0; i < 10; i++)
			MosterAPIHelper.getInstance().RegisterUser(null, "pw", "张三" + i, "", "");
		MosterAPIHelper.getInstance().RegisterUser(null, "pw", "李四", "", "");
		// The user who logs in also contains the searched name, making eleven matches with the ten
		// created above.
		openSearch("张三丰");
		SearchMainActivity.mThis.findViewById(R.id.bottomButtonRight).performClick();
		View page = SearchPersonInformation.mThis.getView();
		((EditText) page.findViewById(R.id.editTag)).setText(" 张三 ");
		page.findViewById(R.id.ibSearch).performClick();
		ListView list = (ListView) page.findViewById(R.id.list);
		GridView grid = (GridView) page.findViewById(R.id.GridView);
		// Eleven matches fill a first page of ten plus a footer; after the footer taps all eleven
		// are listed and the footer is removed.
		waitFor(() -> names(list).size() == 10);
		assertEquals(1, list.getFooterViewsCount());
		tapTheFooterTwice(list);
		assertEquals(11, names(list).size());
		assertEquals(0, list.getFooterViewsCount());
		assertFalse(names(list).contains("李四"));
		// The grid view shows the same eleven users.
		assertTrue(grid.isShown());
		assertEquals(11, grid.getCount());

		// Tapping another user opens PersonalInformationActivity and puts that user's id in
		// Content.mOtherUid, while tapping one's own entry opens PersonalActivity.
		int other = names(list).indexOf("张三3"), me = names(list).indexOf("张三丰");
		list.performItemClick(null, other, list.getItemIdAtPosition(other));
		assertEquals(PersonalInformationActivity.class.getName(), nextScreen());
		assertEquals(((SearchUserData) list.getItemAtPosition(other)).getUserId(), Content.mOtherUid);
		list.performItemClick(null, me, list.getItemIdAtPosition(me));
		assertEquals(PersonalActivity.class.getName(), nextScreen());
	}

	@Test
	public void blankFieldsStartNoSearchAndServerErrorsShowTheirMessage() {
		// A field holding only blanks starts no search on the post page, and an empty name field
		// starts none on the user page.
		View page = openSearch("小李");
		((EditText) page.findViewById(R.id.editTag1)).setText("  ");
		page.findViewById(R.id.ibSearch).performClick();
		SearchMainActivity.mThis.findViewById(R.id.bottomButtonRight).performClick();
		SearchPersonInformation.mThis.getView().findViewById(R.id.ibSearch).performClick();
		waitFor(() -> true);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(((ListView) page.findViewById(R.id.list)).getAdapter());

		// A token the server does not accept makes the search end in the re-login toast with the
		// list still unfilled.
		Content.mToken = "expired";
		((EditText) page.findViewById(R.id.editTag1)).setText("北京");
		page.findViewById(R.id.ibSearch).performClick();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) page.findViewById(R.id.list)).getAdapter());
	}

	private static View openSearch(String name) {
		// Logs in under that name first, then opens the search.
		return openSearch(logIn(name));
	}

	/** Opens 搜索 from the main menu and returns the post search page. */
	private static View openSearch(MainMenu menu) {
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 3, 3);
		next(SearchMainActivity.class);
		return SearchContentInformation.mThis.getView();
	}

	/** The footer is tapped again before the next page shows. */
	private static String nextScreen() {
		// Takes the next recorded start off the application's queue, so successive calls see
		// successive starts.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Footer rows sit at the end and hold no Posts, so the bound leaves them out.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			titles.add(((Posts) list.getItemAtPosition(i)).getPoTitle());
		return titles;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			names.add(((SearchUserData) list.getItemAtPosition(i)).getUserName());
		return names;
	}

	/**
	 * Posts under topic 0; the coordinates are sent as strings, and they are sent even when gps is
	 * false.
	 */
	private static void post(JSONObject user, String tag1, String tag2, String tag3, boolean gps, double lat, double lng)
			throws Exception {
		MosterAPIHelper.getInstance().doPost(null, user.getString("uid"), user.getString("token"), tag1, tag2, tag3, "", gps,
				String.valueOf(lat), String.valueOf(lng), null, "", "", "0");
	}
}
