/*
 * Robolectric tests that drive the post wizard from start to finish. A new post from the Discover
 * list opens WizSelectImage, which leads into WizardActivity. The wizard's steps (place, three
 * title tags, description, post) appear one after another, so each helper waits for the next
 * step's view before typing into it. The tests check the toast of each input rule, that the post
 * shows up in the near and new lists, the Weibo card sent when the switch is on, and the draft
 * kept when the wizard is left midway. Logging in, the location fix, waiting and the server all
 * come from AppHarness.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.fragment.GeneralListNear;

import java.io.File;
import java.util.Arrays;

import net.jaldato.oldmos.db.SmallDb;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import weibo4android.Weibo;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest extends AppHarness {

	@Test
	public void photoPlaceTitleAndTextArePostedAndShowInDiscoverNearAndNew() throws Exception {
		GeneralListActivity discover = discover();
		WizSelectImage select = select(discover);
		select.findViewById(R.id.ibPhoto).performClick();
		// The photo button asks for an image with ACTION_GET_CONTENT. The test answers that
		// request itself with RESULT_OK and the URI of a JPEG file, as a picker would.
		Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(jpeg()))));
		WizardActivity wizard = next(WizardActivity.class);

		wizard.findViewById(R.id.btnok).performClick();
		// The place list fills only after the reverse geocode posts its answer on the main looper,
		// so it is waited for rather than read at once.
		waitFor(() -> texts(root(wizard)).contains("中国国家博物馆"));
		ListView places = (ListView) wizard.findViewById(R.id.listResults);
		// Row 0 is the nearest place, because the search result is sorted nearest first.
		places.performItemClick(places.getChildAt(0), 0, 0);
		// The title is built as tag1 + 最 + tag2 + 的 + tag3: 北京, 大 and 博物馆 give the 北京最大的博物馆
		// asserted below.
		title(wizard, "北京", "大", "博物馆");
		description(wizard, "一整天也看不完");
		assertTrue(texts(root(wizard)).containsAll(Arrays.asList("北京最大的博物馆", "一整天也看不完", "中国国家博物馆")));
		wizard.findViewById(R.id.btnPost).performClick();
		// A successful post closes both the wizard and the image step behind it.
		waitFor(() -> wizard.isFinishing() && select.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// Refreshing loads the near list, whose rows appear later, so the wait checks both that
		// rows exist and that the new title is among them.
		discover.findViewById(R.id.btnRenew).performClick();
		waitFor(() -> GeneralListNear.mThis.getListView().getChildCount() > 0
				&& texts(GeneralListNear.mThis.getListView()).contains("北京最大的博物馆"));
		View row = GeneralListNear.mThis.getListView().getChildAt(0);
		// The row joins distance and place with @. 0米 means the post's place is taken as 0 m from
		// the current fix.
		assertTrue(texts(row).containsAll(Arrays.asList("一整天也看不完", "0米@中国国家博物馆")));
		ImageView picture = (ImageView) row.findViewById(R.id.imgDesc);
		// The picture loads later, and only once it is a BitmapDrawable can its width be read; the
		// posted photo must show 120 px wide in the row.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// The right bottom button switches Discover to its other list, where the new post must
		// appear too.
		discover.findViewById(R.id.bottomButtonRight).performClick();
		assertTrue(texts(shows(discover, 2, 1)).contains("北京最大的博物馆"));
	}

	@Test
	public void weiboSwitchBindsFirstThenSendsTheCard() throws Exception {
		WizSelectImage select = select(discover());
		// pass skips choosing a photo, yet the Weibo picture asserted below must still be a file.
		select.findViewById(R.id.pass).performClick();
		WizardActivity wizard = next(WizardActivity.class);
		((EditText) wizard.findViewById(R.id.textInputLocal)).setText("我家楼下");
		// The place is typed and searched with ibSearch instead of being chosen from the list.
		wizard.findViewById(R.id.ibSearch).performClick();
		// An empty first tag is allowed: the title becomes 最好吃的面馆, which the Weibo text below
		// shows.
		title(wizard, "", "好吃", "面馆");
		description(wizard, "牛肉面");

		// btnYes turns the Weibo switch on. With no account bound, this leads to the binding
		// screen first.
		wizard.findViewById(R.id.btnYes).performClick();
		bindWeibo();
		// back from the binding screen
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(wizard);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(wizard);

		// Cleared so the wait below passes only on the status that this post sends.
		Weibo.lastText = null;
		wizard.findViewById(R.id.btnPost).performClick();
		waitFor(() -> wizard.isFinishing() && Weibo.lastText != null);
		// The status is 【title】description（ place: followed by a map link. The text itself is the
		// failure message, so a mismatch shows what was sent.
		assertTrue(Weibo.lastText, Weibo.lastText.startsWith("【最好吃的面馆】牛肉面（ 我家楼下: http://ditu.google.cn/maps"));
		assertTrue(Weibo.lastPicture.isFile());
	}

	@Test
	public void withoutAFixATypedPlaceLeadsOnToThePost() throws Exception {
		// No fix() here, unlike discover(). The wizard has no location, and a typed place must
		// still lead on to the post.
		GridView grid = (GridView) logIn("poster").findViewById(R.id.GridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		select(next(GeneralListActivity.class)).findViewById(R.id.pass).performClick();
		WizardActivity wizard = next(WizardActivity.class);
		((EditText) wizard.findViewById(R.id.textInputLocal)).setText("我家楼下");
		wizard.findViewById(R.id.ibSearch).performClick();
		title(wizard, "", "好吃", "面馆");
		description(wizard, "牛肉面");
		assertTrue(texts(root(wizard)).contains("我家楼下"));
		wizard.findViewById(R.id.btnPost).performClick();
		toasted("分享成功");
	}

	@Test
	public void placeTitleAndDescriptionRulesShowTheirToasts() throws Exception {
		WizSelectImage select = select(discover());
		select.findViewById(R.id.pass).performClick();
		WizardActivity wizard = next(WizardActivity.class);
		// ibSearch is pressed with the field untouched, then with only a space. The toast after
		// the space must be string_empty, so blank input is refused like empty input.
		wizard.findViewById(R.id.ibSearch).performClick();
		((EditText) wizard.findViewById(R.id.textInputLocal)).setText(" ");
		wizard.findViewById(R.id.ibSearch).performClick();
		assertEquals(wizard.getString(R.string.string_empty), ShadowToast.getTextOfLatestToast());
		// pass skips the place and moves on to the tags.
		wizard.findViewById(R.id.pass).performClick();
		waitFor(() -> wizard.findViewById(R.id.tag2) != null);

		// An empty middle tag is refused with 请填写完整, though an empty first tag passes in the other
		// tests.
		tags(wizard, "北京", "", "面馆");
		assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
		// These tags total 11 characters, but with 最 and 的 the title would be 13, over the 12 the
		// toast names. The next set makes 10 and passes.
		tags(wizard, "北京城里", "最好吃", "牛肉面馆");
		assertEquals("最多12个字", ShadowToast.getTextOfLatestToast());
		tags(wizard, "北京", "好吃", "牛肉面馆");
		waitFor(() -> wizard.findViewById(R.id.textInputs) != null);

		// On the description step, pass without text only warns with releasefive_zhuyi, while
		// pass_ok with empty text is refused with its own toast.
		wizard.findViewById(R.id.pass).performClick();
		assertEquals(wizard.getString(R.string.releasefive_zhuyi), ShadowToast.getTextOfLatestToast());
		wizard.findViewById(R.id.pass_ok).performClick();
		assertEquals("写点什么吧？", ShadowToast.getTextOfLatestToast());
		((EditText) wizard.findViewById(R.id.textInputs)).setText("牛肉面");
		wizard.findViewById(R.id.pass_ok).performClick();
		waitFor(() -> wizard.findViewById(R.id.btnPost) != null);
		// With the place skipped, linearLayout15 stays hidden on the post step.
		assertEquals(View.GONE, wizard.findViewById(R.id.linearLayout15).getVisibility());

		// the server can't be reached: the wizard stays
		serverDown();
		wizard.findViewById(R.id.btnPost).performClick();
		waitFor(() -> "请先连接网络".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wizard.isFinishing());
	}

	@Test
	public void aWizardLeftMidwayIsKeptAsADraftThatIsResumedAndPosted() throws Exception {
		GeneralListActivity discover = discover();
		WizSelectImage select = select(discover);
		select.findViewById(R.id.pass).performClick();
		WizardActivity wizard = next(WizardActivity.class);
		ListView places = (ListView) wizard.findViewById(R.id.listResults);
		// The place count is kept to show that the resumed draft brings back the same list.
		waitFor(() -> places.getCount() > 0);
		int count = places.getCount();
		places.performItemClick(places.getChildAt(0), 0, 0);
		title(wizard, "北京", "大", "博物馆");
		// Going back midway shows satring_can_not_save. Confirming keeps the draft and closes both
		// screens.
		wizard.onBackPressed();
		assertEquals(wizard.getString(R.string.satring_can_not_save),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		waitFor(() -> wizard.isFinishing() && select.isFinishing());

		// Opening the image step again finds the draft and offers it with find_backup. Confirming
		// goes straight into the wizard.
		select(discover);
		assertEquals(wizard.getString(R.string.find_backup),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		WizardActivity resumed = next(WizardActivity.class);
		ListView again = (ListView) resumed.findViewById(R.id.listResults);
		waitFor(() -> again.getCount() > 0);
		assertEquals(count, again.getCount());
		// ibSearch and pass walk past the place and title steps again; the restored title and
		// place must still be in the post.
		resumed.findViewById(R.id.ibSearch).performClick();
		waitFor(() -> resumed.findViewById(R.id.tag2) != null);
		resumed.findViewById(R.id.pass).performClick();
		description(resumed, "一整天也看不完");
		assertTrue(texts(root(resumed)).containsAll(Arrays.asList("北京最大的博物馆", "中国国家博物馆")));
		resumed.findViewById(R.id.btnPost).performClick();
		toasted("分享成功");
		// Posting from a draft deletes it. The draft's key is the user id plus _wizard, in the
		// draft table of SmallDb.
		assertNull(SmallDb.getInstance().SelectDb("draft", Content.mUid + "_wizard", null));
	}

	/** Logs in, gets a fix near Beijing's museums and opens Discover from the main menu. */
	private GeneralListActivity discover() {
		MainMenu menu = logIn("poster");
		fix(39.9045, 116.4000);
		// Content.mlocation is set only after the fix has been handed on, so it is waited for
		// before Discover opens.
		waitFor(() -> Content.mlocation != null);
		GridView grid = (GridView) menu.findViewById(R.id.GridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return next(GeneralListActivity.class);
	}

	/**
	 * Clicks the new-post button on Discover and takes the image step it opens. When a draft is
	 * saved, that step first shows its find_backup dialog.
	 */
	private WizSelectImage select(GeneralListActivity discover) {
		discover.findViewById(R.id.btnPostNew).performClick();
		return next(WizSelectImage.class);
	}

	/**
	 * Fills the three title tags and presses pass, the same id that leads on from other steps, so
	 * callers must already be on the tag step.
	 */
	private void tags(WizardActivity wizard, String tag1, String tag2, String tag3) {
		((EditText) wizard.findViewById(R.id.tag1)).setText(tag1);
		((EditText) wizard.findViewById(R.id.tag2)).setText(tag2);
		((EditText) wizard.findViewById(R.id.tag3)).setText(tag3);
		wizard.findViewById(R.id.pass).performClick();
	}

	/**
	 * The tag views exist only after the place step has moved on, so they are waited for before
	 * filling.
	 */
	private void title(WizardActivity wizard, String tag1, String tag2, String tag3) {
		waitFor(() -> wizard.findViewById(R.id.tag2) != null);
		tags(wizard, tag1, tag2, tag3);
	}

	/**
	 * Waits for the description field, submits it with pass_ok, then waits for the post button so
	 * callers can press btnPost right after.
	 */
	private void description(WizardActivity wizard, String text) {
		waitFor(() -> wizard.findViewById(R.id.textInputs) != null);
		((EditText) wizard.findViewById(R.id.textInputs)).setText(text);
		wizard.findViewById(R.id.pass_ok).performClick();
		waitFor(() -> wizard.findViewById(R.id.btnPost) != null);
	}

	/**
	 * The decor view holds the whole window, so a text search from it sees every view, not just
	 * the content layout.
	 */
	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}
}
