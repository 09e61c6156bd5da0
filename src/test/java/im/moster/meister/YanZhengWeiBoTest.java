/*
 * Robolectric tests of binding a Weibo account and using it. They bind and unbind through the
 * settings item weibostart, and invite friends by a Weibo status from both settings and the
 * personal page. A third test covers a sign-in that comes back with a verifier that was never
 * issued. Each binding opens YanZhengWeiBo, which bindWeibo completes; the settings helpers come
 * from UserSettingTest, and the sent status is read from Weibo.lastText.
 */
package im.moster.meister;

import static im.moster.meister.UserSettingTest.click;
import static im.moster.meister.UserSettingTest.dialogMessage;
import static im.moster.meister.UserSettingTest.openSettings;
import static im.moster.meister.UserSettingTest.pressOk;
import static im.moster.meister.UserSettingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.GridView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.fragment.PersonalScore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4android.Weibo;

@RunWith(RobolectricTestRunner.class)
public class YanZhengWeiBoTest extends AppHarness {

	/**
	 * Weibo.lastText and lastPicture are static, so they are cleared to keep an earlier test's
	 * status from meeting these assertions.
	 */
	@Before
	public void noStatusYet() {
		Weibo.lastText = null;
		Weibo.lastPicture = null;
	}

	@Test
	public void bindInSettingsThenInviteAndUnbind() {
		UserSetting setting = openSettings(logIn("小明"));
		waitFor(() -> Content.mUserName.equals("小明"));
		click(setting, "weibostart");
		bindWeibo();
		assertEquals(text(R.string.string_binded_weibo), ShadowToast.getTextOfLatestToast());

		click(setting, "inviteFriend");
		// Item 2 of the invite dialog is the Weibo share; once bound, it asks
		// string_share_to_weibo before sending.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(text(R.string.string_share_to_weibo), dialogMessage());
		pressOk();
		waitFor(() -> text(R.string.string_send_weibo_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text(R.string.string_invitecontent) + "小明", Weibo.lastText);

		// Pressed while bound, weibostart offers to unbind. Once unbound, it opens the binding
		// screen again, which next checks.
		click(setting, "weibostart");
		assertEquals(text(R.string.string_unbind_weibo), dialogMessage());
		pressOk();
		assertEquals(text(R.string.string_unbinded_weibo), ShadowToast.getTextOfLatestToast());
		click(setting, "weibostart");
		next(YanZhengWeiBo.class);
	}

	@Test
	public void inviteFromPersonalPageBindsFirstWhenUnbound() {
		MainMenu menu = logIn("小明");
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 4, 4);
		next(PersonalActivity.class);
		waitFor(() -> Content.mUserName.equals("小明"));
		PersonalScore.mThis.getView().findViewById(R.id.invite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// While unbound, choosing Weibo asks to bind first. OK leads to the binding screen that
		// bindWeibo completes, and the second invite is then sent.
		assertEquals(text(R.string.string_must_bind_weibo), dialogMessage());
		pressOk();
		bindWeibo();

		PersonalScore.mThis.getView().findViewById(R.id.invite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		pressOk();
		waitFor(() -> text(R.string.string_send_weibo_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text(R.string.string_invitecontent) + "小明", Weibo.lastText);
	}

	@Test
	public void aRefusedSignInBindsNothing() {
		UserSetting setting = openSettings(logIn("小明"));
		click(setting, "weibostart");
		// the sign-in page comes back with a verifier the service never issued
		YanZhengWeiBo bind = next(YanZhengWeiBo.class);
		WebView web = (WebView) bind.findViewById(R.id.web);
		String page = shadowOf(web).getLastLoadedUrl();
		// The loaded URL is kept up to and including its first '=', and not-issued replaces the
		// rest. onPageStarted is then fed that URL as the next page.
		shadowOf(web).getWebViewClient().onPageStarted(web, page.substring(0, page.indexOf('=') + 1) + "not-issued", null);
		waitFor(bind::isFinishing);
		assertEquals(text(R.string.string_binded_weibo_fail), ShadowToast.getTextOfLatestToast());

		// Still unbound: the item opens the sign-in again, and that one binds.
		click(setting, "weibostart");
		bindWeibo();
		assertEquals(text(R.string.string_binded_weibo), ShadowToast.getTextOfLatestToast());

		// Opened once bound, it says so and closes.
		bind = Robolectric.buildActivity(YanZhengWeiBo.class).setup().get();
		assertTrue(bind.isFinishing());
		assertEquals(text(R.string.string_have_binded_weibo), ShadowToast.getTextOfLatestToast());
	}
}
