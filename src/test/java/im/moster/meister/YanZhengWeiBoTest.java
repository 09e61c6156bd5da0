package im.moster.meister;

import static im.moster.meister.UserSettingTest.click;
import static im.moster.meister.UserSettingTest.dialogMessage;
import static im.moster.meister.UserSettingTest.openSettings;
import static im.moster.meister.UserSettingTest.pressOk;
import static im.moster.meister.UserSettingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.GeneralListRank;
import im.moster.fragment.PersonalScore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4android.Weibo;

@RunWith(RobolectricTestRunner.class)
public class YanZhengWeiBoTest extends AppHarness {

	@Before
	public void noStatusYet() {
		Weibo.lastText = null;
		Weibo.lastPicture = null;
	}

	/** A WebView loads nothing here: its client is told that url started loading, as a real page load tells it. */
	private static void signIn(YanZhengWeiBo bind, String url) {
		WebView web = (WebView) bind.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		waitFor(bind::isFinishing);
	}

	private static String signInPage(YanZhengWeiBo bind) {
		return shadowOf((WebView) bind.findViewById(R.id.web)).getLastLoadedUrl();
	}

	@Test
	public void bindInSettingsThenInviteAndUnbind() {
		UserSetting setting = openSettings(logIn("小明"));
		waitFor(() -> Content.mUserName.equals("小明"));
		click(setting, "weibostart");
		YanZhengWeiBo bind = next(YanZhengWeiBo.class);
		signIn(bind, signInPage(bind));
		assertEquals(text(R.string.string_binded_weibo), ShadowToast.getTextOfLatestToast());

		click(setting, "inviteFriend");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(text(R.string.string_share_to_weibo), dialogMessage());
		pressOk();
		waitFor(() -> text(R.string.string_send_weibo_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text(R.string.string_invitecontent) + "小明", Weibo.lastText);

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
		assertEquals(text(R.string.string_must_bind_weibo), dialogMessage());
		pressOk();
		YanZhengWeiBo bind = next(YanZhengWeiBo.class);
		signIn(bind, signInPage(bind));

		PersonalScore.mThis.getView().findViewById(R.id.invite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		pressOk();
		waitFor(() -> text(R.string.string_send_weibo_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text(R.string.string_invitecontent) + "小明", Weibo.lastText);
	}

	@Test
	public void shareFromTheRankListOnceBound() throws Exception {
		// Another user's post is on the server.
		MosterAPIHelper api = MosterAPIHelper.getInstance();
		api.RegisterUser(RuntimeEnvironment.getApplication(), "secret1", "小红", "", "imei-小红");
		JSONObject red = api.LoginToSystem(RuntimeEnvironment.getApplication(), "小红", "secret1");
		api.doPost(RuntimeEnvironment.getApplication(), red.getString("uid"), red.getString("token"), "街角", "好吃", "面馆",
				"牛肉面很香", false, "0", "0", "", "imei", "", "0");

		MainMenu menu = logIn("小明");
		click(openSettings(menu), "weibostart");
		YanZhengWeiBo bind = next(YanZhengWeiBo.class);
		signIn(bind, signInPage(bind));

		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
		next(GeneralListActivity.class);
		ListView list = GeneralListRank.mThis.getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItemId(0) == 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(text(R.string.string_share_to_weibo), dialogMessage());
		pressOk();
		waitFor(() -> text(R.string.string_send_weibo_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("【街角最好吃的面馆】牛肉面很香http://share-site.example/ ", Weibo.lastText);
		assertNotNull(BitmapFactory.decodeFile(Weibo.lastPicture.getPath()));
	}

	@Test
	public void aRefusedSignInBindsNothing() {
		UserSetting setting = openSettings(logIn("小明"));
		click(setting, "weibostart");
		YanZhengWeiBo bind = next(YanZhengWeiBo.class);
		String page = signInPage(bind);
		signIn(bind, page.substring(0, page.indexOf('=') + 1) + "not-issued");
		assertEquals(text(R.string.string_binded_weibo_fail), ShadowToast.getTextOfLatestToast());

		// Still unbound: the item opens the sign-in again, and that one binds.
		click(setting, "weibostart");
		bind = next(YanZhengWeiBo.class);
		signIn(bind, signInPage(bind));
		assertEquals(text(R.string.string_binded_weibo), ShadowToast.getTextOfLatestToast());

		// Opened once bound, it says so and closes.
		bind = Robolectric.buildActivity(YanZhengWeiBo.class).setup().get();
		assertTrue(bind.isFinishing());
		assertEquals(text(R.string.string_have_binded_weibo), ShadowToast.getTextOfLatestToast());
	}
}
