/*
 * Exercises the long-press menu on rows of Discover's near list. Each test posts as other users,
 * logs alice in, sets her location near those posts and waits for the list to show them. The menu
 * helpers come from GeneralListRankTest, so the same item slots apply here: 0 votes, 3 shares to
 * Weibo and 5 saves the card.
 */
package im.moster.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import im.moster.AppHarness;
import im.moster.meister.GeneralListActivity;
import im.moster.meister.MainMenu;
import im.moster.meister.R;

import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import weibo4android.Weibo;

@RunWith(RobolectricTestRunner.class)
public class GeneralListNearTest extends AppHarness {

	@Test
	public void aVoteWithoutAReplySaysItFailed() throws Exception {
		postAs("bob", "近", 39.9045, 116.40, false);
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		ListView list = shows(discover(menu), 0, 1);
		// The server goes down only after the list has loaded, so it is the vote request itself
		// that fails and produces the failure toast.
		serverDown();
		GeneralListRankTest.longPress(list, 0);
		toasted("操作失败，请稍后再试");
	}

	@Test
	public void aShareAfterOneWithAPictureSendsThePostsOwnCard() throws Exception {
		postAs("bob", "近", 39.9045, 116.40, true);
		postAs("carol", "远", 39.9050, 116.40, false);
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		ListView list = shows(discover(menu), 0, 2);
		// The first share runs before Weibo is bound, so it only reaches the binding offer; after
		// bindWeibo the same row shares successfully.
		share(list, 0);
		bindWeibo();
		share(list, 0);
		toasted("已分享到新浪微博");
		share(list, 1);
		toasted("已分享到新浪微博");
		// Row 1 is carol's post without a picture, shared right after bob's row that had one. The
		// text must start with carol's own headline, which shows the earlier card is not sent
		// again.
		assertTrue(Weibo.lastText, Weibo.lastText.startsWith("【最远的小吃】好吃（ 国家博物馆: "));
	}

	@Test
	public void aHeldPostOpensOnlyItsMenuAndACardSavedWhileLeavingIsKept() throws Exception {
		postAs("bob", "近", 39.9045, 116.40, false);
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
		// Discover is built by hand from the started intent so the test keeps its controller and
		// can later pause, stop and destroy it.
		ActivityController<GeneralListActivity> discover = Robolectric.buildActivity(GeneralListActivity.class, started()).setup();
		ListView list = shows(discover.get(), 0, 1);
		hold(list, 0);
		// Holding a row must open only its menu, never another activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		GeneralListRankTest.saveCardAndLeave(discover);
		// Exactly one file under mostercard shows that the card was written even though the screen
		// was torn down before it could report it.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "mostercard").list().length);
	}

	/** Long-presses the row, picks the Weibo share and says OK. */
	private static void share(ListView list, int row) {
		GeneralListRankTest.longPress(list, row, 3);
		confirm();
	}
}
