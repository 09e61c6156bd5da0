/*
 * Tests ContentActivity as opened from a list row. It covers the page's fields, picture and
 * comments, voting, favouriting from the rank list and from the personal favourites, Weibo
 * sharing, the map intent and card saving. It also checks a guest's view of a post without a
 * place. open clicks the first row and builds the started intent into a page, so the page always
 * reflects that row's data. shown gathers every text under the decor view for the containment
 * checks.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.api.MosterAPIHelper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import weibo4android.Weibo;

/** A post's page, opened from a list row. */
@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest extends AppHarness {

	/** Taps the list's first post and opens its page. */
	private static ActivityController<ContentActivity> open(ListView list) {
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The page is built from whatever intent the row click started, so the list must already
		// have a laid-out first child.
		return Robolectric.buildActivity(ContentActivity.class, started()).setup();
	}

	private static List<String> shown(ContentActivity page) {
		return texts(page.getWindow().getDecorView());
	}

	/** bob's post with a picture at 国家博物馆, open on alice's rank list. */
	private static ListView bobsPost() throws Exception {
		postAs("bob", "香", 39.9045, 116.40, true);
		return shows(discover(logIn("alice")), 1, 1);
	}

	@Test
	public void thePageShowsTheRowsFieldsThePictureAndTheComments() throws Exception {
		JSONObject bob = postAs("bob", "香", 39.9045, 116.40, true);
		JSONObject carol = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "carol", "", "device-carol");
		MosterAPIHelper.getInstance().doComment(null, carol.getString("uid"), carol.getString("token"), bob.getString("poid"), "真香");
		// bob replying on his own post is what should earn the original-poster label on the page.
		MosterAPIHelper.getInstance().doComment(null, bob.getString("uid"), bob.getString("token"), bob.getString("poid"), "谢谢");
		ContentActivity page = open(shows(discover(logIn("alice")), 1, 1)).get();
		// The picture and the last comment arrive asynchronously; waiting for both lets the next
		// check see the whole page.
		waitFor(() -> ((ImageView) page.findViewById(R.id.imgDesc)).getDrawable() != null && shown(page).contains("谢谢"));
		// The page must show the row's fields, a count of two comments, both authors and bob's
		// reply marked as the poster's.
		assertTrue(shown(page).containsAll(List.of("bob", "0最", "最香的小吃", "好吃", "国家博物馆", "2条评论", "carol", "真香", "bob (楼主)")));
	}

	@Test
	public void votingCountsOnce() throws Exception {
		ListView list = bobsPost();
		ContentActivity page = open(list).get();
		page.findViewById(R.id.btnVoteOne).performClick();
		toasted("投票成功");
		assertTrue(shown(page).contains("1最"));
		// The button is disabled after a vote, so the second attempt has to go through a freshly
		// opened page.
		assertFalse(page.findViewById(R.id.btnVoteOne).isEnabled());
		// the list's (cached) row still says not voted
		open(list).get().findViewById(R.id.btnVoteOne).performClick();
		toasted("您已经投过票了");
	}

	@Test
	public void aFavouriteIsAddedOnceAndRemovedFromTheFavourites() throws Exception {
		postAs("bob", "香", 39.9045, 116.40, true);
		MainMenu menu = logIn("alice");
		ContentActivity page = open(shows(discover(menu), 1, 1)).get();
		page.findViewById(R.id.btnFav).performClick();
		toasted("收藏成功");
		page.findViewById(R.id.btnFav).performClick();
		toasted("您已经收藏过了");

		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 4, 4);
		PersonalActivity personal = next(PersonalActivity.class);
		personal.findViewById(R.id.bottomButtonRight).performClick();
		ContentActivity favourite = open(shows(personal, 2, 1)).get();
		// Opened from the favourites, the button offers removal; pressing it twice gives the
		// removed string and then the already-removed string.
		assertTrue(shown(favourite).contains("取消收藏"));
		favourite.findViewById(R.id.btnFav).performClick();
		toasted(favourite.getString(R.string.string_delfav));
		favourite.findViewById(R.id.btnFav).performClick();
		toasted(favourite.getString(R.string.string_hadremovefavorite));
	}

	@Test
	public void weiboSendsTheCardWhenBoundAndOffersBindingOtherwise() throws Exception {
		ContentActivity page = open(bobsPost()).get();
		page.findViewById(R.id.btnShare).performClick();
		confirm();
		bindWeibo();
		Weibo.lastText = null;
		// The share sends the loaded picture, so the second share waits until the image is in
		// place.
		waitFor(() -> ((ImageView) page.findViewById(R.id.imgDesc)).getDrawable() != null);
		page.findViewById(R.id.btnShare).performClick();
		confirm();
		toasted("已分享到新浪微博");
		// With a place, the text adds the content, the place name and a map link at the post's
		// coordinates, with 116.40 written as 116.4.
		assertEquals("【最香的小吃】好吃（国家博物馆: http://ditu.google.cn/maps?hl=zh&mrt=loc&q=39.9045,116.4 ）", Weibo.lastText);
		assertTrue(Weibo.lastPicture.length() > 0);
	}

	@Test
	public void theMapShowsThePlaceAndTheCardIsSaved() throws Exception {
		ContentActivity page = open(bobsPost()).get();
		page.findViewById(R.id.btnMap).performClick();
		Intent map = started();
		assertEquals(AutoNaviMapview.class.getName(), map.getComponent().getClassName());
		assertEquals("39.9045", map.getStringExtra("Latitude"));
		// Coordinates travel as strings, so 116.40 arrives as 116.4.
		assertEquals("116.4", map.getStringExtra("Longitude"));
		assertEquals("国家博物馆", map.getStringExtra("Poi"));

		page.findViewById(R.id.btnStoreCard).performClick();
		String card = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mostercard/";
		toasted("卡片已保存到" + card);
		// Exactly one file shows the save wrote a single card under mostercard.
		assertEquals(1, new File(card).list().length);
	}

	@Test
	public void aPostWithoutAPlaceHasNoMapAndAGuestIsAskedToRegisterForAFavourite() throws Exception {
		postAs("bob", "香", 0, 0, false);
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		ContentActivity page = open(shows(discover(next(MainMenu.class)), 1, 1)).get();
		// A post at 0, 0 has no place, so the map button is not shown.
		assertFalse(page.findViewById(R.id.btnMap).isShown());
		page.findViewById(R.id.btnFav).performClick();
		assertEquals("您现在是访客，注册或登录后才能使用这个功能",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
