/*
 * Drives the long-press menu on a post of Discover's rank list. longPress calls the list's
 * listener directly and then picks an item in the newest AlertDialog. From the tests here, the
 * slots are 0 vote, 1 tags, 2 favourite, 3 Weibo share and 5 save card. Most tests start from
 * bobsPost, in which bob posts with a picture and alice opens the rank list showing it. Vote and
 * favourite are each checked to succeed once and then be refused.
 */
package im.moster.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.meister.Login;
import im.moster.meister.Logo;
import im.moster.meister.MainMenu;
import im.moster.meister.R;
import im.moster.meister.SearchActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import weibo4android.Weibo;

/** The long-press menu on a post of the rank list. */
@RunWith(RobolectricTestRunner.class)
public class GeneralListRankTest extends AppHarness {

	/** Long-presses the first post and picks the menu's item. */
	static void longPress(ListView list, int item) {
		longPress(list, 0, item);
	}

	/** Long-presses the post in the row and picks the menu's item. */
	static void longPress(ListView list, int row, int item) {
		// The row's child view is passed as the clicked view, with the row as both position and
		// id, so the row must already be laid out. The newest dialog is taken to be the menu this
		// listener opened.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Picks the card in the menu shown, and leaves the screen once the card is written, before the
	 * app can say so. */
	public static void saveCardAndLeave(ActivityController<?> screen) throws Exception {
		// Slot 5 is the save-card entry, the same one aCardIsSavedUnderMostercard uses.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		fetched();
		// The teardown comes after fetched(), so the card is written while the activity still
		// exists. The final idle runs whatever the destroyed screen had queued after it is gone.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** bob's post with a picture, on alice's rank list. */
	private static ListView bobsPost() throws Exception {
		// Zero coordinates give the post no place; the last argument asks for a picture.
		postAs("bob", "香", 0, 0, true);
		return shows(discover(logIn("alice")), 1, 1);
	}

	@Test
	public void voteCountsOnceAPost() throws Exception {
		ListView list = bobsPost();
		longPress(list, 0);
		toasted("投票成功");
		// The row's vote text updates in place from 0 to 1, and a second vote on the same post
		// brings the already-voted toast.
		assertTrue(texts(list.getChildAt(0)).contains("1最"));
		longPress(list, 0);
		toasted("您已经投过票了");
	}

	@Test
	public void aTagOpensTheSearchForIt() throws Exception {
		longPress(bobsPost(), 1);
		// tag1 is empty, so the tags offered are 香 and 小吃 (slots 1 and 2)
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent search = started();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// Dialog item 1 is the second tag offered, yet the intent carries id 2. The id follows the
		// tag's slot, not its index in the menu.
		assertEquals(2, search.getIntExtra("id", -1));
		assertEquals("小吃", search.getStringExtra("idStr"));
	}

	@Test
	public void favouriteAddsOnce() throws Exception {
		ListView list = bobsPost();
		longPress(list, 2);
		toasted("收藏成功");
		longPress(list, 2);
		toasted("您已经收藏过了");
	}

	@Test
	public void aGuestIsAskedToRegisterForAFavourite() throws Exception {
		postAs("bob", "香", 0, 0, false);
		Robolectric.buildActivity(Logo.class).setup();
		// Through Logo and Login's guest button the user reaches MainMenu without logging in, so
		// the favourite slot shows the register prompt instead of a toast.
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		ListView list = shows(discover(next(MainMenu.class)), 1, 1);
		longPress(list, 2);
		assertEquals("您现在是访客，注册或登录后才能使用这个功能",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void weiboSendsTheCardWhenBoundAndOffersBindingOtherwise() throws Exception {
		ListView list = bobsPost();
		longPress(list, 3);
		confirm();
		bindWeibo();
		// Cleared so the assertion below can only see text from the bound share.
		Weibo.lastText = null;
		longPress(list, 3);
		confirm();
		toasted("已分享到新浪微博");
		// A post with a picture sends only its headline and the share link as text, with the card
		// as the picture.
		assertEquals("【最香的小吃】http://share-site.example/ ", Weibo.lastText);
		assertTrue(Weibo.lastPicture.length() > 0);
	}

	@Test
	public void aCardIsSavedUnderMostercard() throws Exception {
		// a post without a picture: the card's photo effect reads pixels the host's bitmaps don't have
		postAs("bob", "香", 0, 0, false);
		longPress(shows(discover(logIn("alice")), 1, 1), 5);
		String card = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mostercard/";
		toasted("卡片已保存到" + card);
		assertEquals(1, new File(card).list().length);
	}
}
