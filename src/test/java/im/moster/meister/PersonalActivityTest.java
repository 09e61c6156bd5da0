/*
 * Robolectric tests that drive the personal page against the server named by the moster.server
 * property. Each test builds its users, posts and favourites directly through the API helper, logs
 * in, and opens the page from the main menu grid with openPersonal. It then checks the views, the
 * intents the page starts, its dialogs and its toasts. Chooser dialogs are answered by item index,
 * and activities started for a result are answered with receiveResult, so the page's own result
 * handling runs. Uploaded avatars are also checked from outside, by polling the served image in
 * waitForServedFace.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.moster.AppHarness;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.PersonalFavorites;
import im.moster.fragment.PersonalPostList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest extends AppHarness {

	/**
	 * Calls the server directly to build each test's data, so setup never goes through the screens
	 * under test.
	 */
	private final MosterAPIHelper api = MosterAPIHelper.getInstance();

	/** Logs in and opens the personal page from the main menu; waits for the profile. */
	private PersonalActivity openPersonal(String name) {
		MainMenu menu = logIn(name);
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 4, 4);
		PersonalActivity personal = next(PersonalActivity.class);
		// The profile arrives asynchronously, so the helper waits until the name shows anywhere
		// under the decor view before a test reads the page.
		waitFor(() -> texts(personal.getWindow().getDecorView()).contains(name));
		return personal;
	}

	@Test
	public void scoreTabShowsNameScoreLevelAndCounts() throws Exception {
		// registerUser gives back the user's credentials: index 0 serves as the uid, and both
		// entries go to every API call.
		String[] me = registerUser("张三", "");
		String[] friend = registerUser("李四", "张三");
		// Titles are built from the tags: 好吃 and 面馆 become 最好吃的面馆, as the post-list test below
		// expects.
		api.doPost(RuntimeEnvironment.getApplication(), me[0], me[1], "", "好吃", "面馆", "很香", false, "", "", "", "", "", "0");
		String poid = api.doPost(RuntimeEnvironment.getApplication(), friend[0], friend[1], "", "安静", "书店", "", false, "", "", "", "", "", "0").getString("poid");
		// 张三 keeps 李四's post as a favourite, so the profile counts one post and one favourite.
		api.DoFavorite(RuntimeEnvironment.getApplication(), me[0], me[1], poid, "2");

		PersonalActivity personal = openPersonal("张三");
		// first of two users, in the first band of R.array.score
		assertEquals("1", text(personal, R.id.middlerank));
		assertEquals("[Moster 5级]", text(personal, R.id.showmosterlevel));
		assertEquals(10, ((ProgressBar) personal.findViewById(R.id.scoreProgressBar)).getProgress());
		assertEquals("1", text(personal, R.id.postcount));
		assertEquals("1", text(personal, R.id.favoritecount));
	}

	@Test
	public void rankPastTheFirstBandShowsALowerLevelAndTheProgressInItsBand() throws Exception {
		registerUser("张三", "");
		// Ten more users each post once while 张三 posts nothing, so all ten rank ahead and 张三 lands
		// at 11.
		for (int i = 0; i < 10; i++) {
			String[] ahead = registerUser("用户" + i, "");
			api.doPost(RuntimeEnvironment.getApplication(), ahead[0], ahead[1], "", "好吃", "面馆", "", false, "", "", "", "", "", "0");
		}
		PersonalActivity personal = openPersonal("张三");
		// rank 11 lies in the band 10..50: level 4, 1 of 40 places in
		assertEquals("11", text(personal, R.id.middlerank));
		assertEquals("[Moster 4级]", text(personal, R.id.showmosterlevel));
		// The expected progress fits the place within its band as a percentage cut down to a whole
		// number: (11 - 10) / 40 is 2.5, which gives 2, just as rank 1 of the first band gives 10.
		assertEquals(2, ((ProgressBar) personal.findViewById(R.id.scoreProgressBar)).getProgress());
	}

	@Test
	public void avatarFromTheGalleryIsScaledUploadedAndShown() throws Exception {
		String uid = registerUser("张三", "")[0];
		PersonalActivity personal = openPersonal("张三");
		personal.findViewById(R.id.showPicBtn).performClick();
		// Item 1 of the photo chooser is the gallery, as the GET_CONTENT intent that follows
		// shows; item 0, used in the SD-card test, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// A 300 by 200 JPEG written to the app's cache is returned as the picked picture through
		// its file Uri.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		ImageButton face = (ImageButton) personal.findViewById(R.id.showPicImgBtn);
		// The 300-pixel-wide picture is expected at 128 pixels on the button, and the copy the
		// server hands out must also be 128 wide.
		assertEquals(128, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
		// others load it from the server
		waitForServedFace(uid, image -> image.getWidth() == 128);
	}

	@Test
	public void signInOnceADayOpensDiscover() throws Exception {
		registerUser("张三", "");
		PersonalActivity personal = openPersonal("张三");
		// The first sign-in of the day opens GeneralListActivity with the extra named singed set
		// to that same string.
		personal.findViewById(R.id.signed).performClick();
		Intent discover = started();
		assertEquals(GeneralListActivity.class.getName(), discover.getComponent().getClassName());
		assertEquals("singed", discover.getStringExtra("singed"));

		// started() has already taken the first intent, so the null check below proves the repeat
		// tap started nothing and only showed the already-signed toast.
		personal.findViewById(R.id.signed).performClick();
		assertEquals(personal.getString(R.string.string_signed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void invitesHandTheInviteTextToSmsAndMail() throws Exception {
		registerUser("张三", "");
		PersonalActivity personal = openPersonal("张三");
		// Both invite routes must carry the invite string followed by the user's name.
		String invite = personal.getString(R.string.string_invitecontent) + "张三";

		personal.findViewById(R.id.invite).performClick();
		// Item 0 of the invite dialog sends by SMS to an empty smsto: address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sms = started();
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertEquals(invite, sms.getStringExtra("sms_body"));

		personal.findViewById(R.id.invite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The mail route is wrapped: the started intent carries the mail intent in EXTRA_INTENT,
		// and that inner intent is the one checked.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("mailto:"), mail.getData());
		// EXTRA_TEXT is read as a CharSequence and turned into a String, so equals compares the
		// text itself.
		assertEquals(invite, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void myPostsAndMyFavoritesWhereALongPressRemovesOne() throws Exception {
		String[] me = registerUser("张三", "");
		String[] other = registerUser("李四", "");
		api.doPost(RuntimeEnvironment.getApplication(), me[0], me[1], "", "好吃", "面馆", "", false, "", "", "", "", "", "0");
		api.doPost(RuntimeEnvironment.getApplication(), me[0], me[1], "", "热闹", "夜市", "", false, "", "", "", "", "", "0");
		String poid = api.doPost(RuntimeEnvironment.getApplication(), other[0], other[1], "", "安静", "书店", "", false, "", "", "", "", "", "0").getString("poid");
		api.DoFavorite(RuntimeEnvironment.getApplication(), me[0], me[1], poid, "2");

		PersonalActivity personal = openPersonal("张三");
		personal.findViewById(R.id.tomypost).performClick();
		// PersonalPostList.mThis is a static handle to the shown fragment; the two rows must be
		// 张三's own posts only, not 李四's.
		waitFor(() -> PersonalPostList.mThis.getListView().getCount() == 2);
		List<String> posts = texts(PersonalPostList.mThis.getListView());
		// The row texts go in as the failure message, so a mismatch shows what was actually
		// listed.
		assertTrue(posts.toString(), posts.contains("最热闹的夜市") && posts.contains("最好吃的面馆"));

		// The right bottom button switches to the favourites list.
		personal.findViewById(R.id.bottomButtonRight).performClick();
		ListView favorites = PersonalFavorites.mThis.getListView();
		waitFor(() -> favorites.getCount() == 1);
		assertTrue(texts(favorites).contains("最安静的书店"));
		// the long-press menu, with no post opened behind it
		hold(favorites, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Item 2 of the long-press menu removes the favourite; the server is then asked directly
		// that none is left.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> personal.getString(R.string.string_delfav).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, api.GetMyFavorites(RuntimeEnvironment.getApplication(), me[0], me[1], 0).getJSONArray("Results").length());

		// the row stays until a refresh; removing it again is told apart
		favorites.getOnItemLongClickListener().onItemLongClick(favorites, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The second removal of the same row must show the already-removed message, not the
		// removal message.
		waitFor(() -> personal.getString(R.string.string_hadremovefavorite).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myPostsAndFavoritesTappedTwiceOnTheFooterLoadTheirNextPageOnce() throws Exception {
		String[] me = registerUser("张三", "");
		String[] other = registerUser("李四", "");
		// Fifteen posts and fifteen favourites fill a first page of ten on each list, with five
		// more left.
		for (int i = 0; i < 15; i++) {
			api.doPost(RuntimeEnvironment.getApplication(), me[0], me[1], "", "好吃", "面馆" + i, "", false, "", "", "", "", "", "0");
			String poid = api.doPost(RuntimeEnvironment.getApplication(), other[0], other[1], "", "安静", "书店" + i, "", false, "", "", "", "", "", "0").getString("poid");
			api.DoFavorite(RuntimeEnvironment.getApplication(), me[0], me[1], poid, "2");
		}
		PersonalActivity personal = openPersonal("张三");
		personal.findViewById(R.id.tomypost).performClick();
		nextPageOnce(PersonalPostList.mThis.getListView());
		personal.findViewById(R.id.bottomButtonRight).performClick();
		nextPageOnce(PersonalFavorites.mThis.getListView());
	}

	/** Ten rows and the footer: the footer tapped twice brings the next page once. */
	private static void nextPageOnce(ListView list) throws Exception {
		// Ten rows plus the footer make 11.
		waitFor(() -> list.getCount() == 11);
		tapTheFooterTwice(list);
		// Ten rows plus the five left give 15 with the footer no longer counted; a second load of
		// the same page would have added more.
		assertEquals(15, list.getCount());
	}

	@Test
	public void cameraNeedsAnSdCardAndItsPictureIsReadFromTheMediaStore() throws Exception {
		String uid = registerUser("张三", "")[0];
		PersonalActivity personal = openPersonal("张三");
		// With the card removed, choosing the camera must show the need-SD-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		personal.findViewById(R.id.showPicImgBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(personal.getString(R.string.string_need_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		personal.findViewById(R.id.showPicImgBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(personal).getNextStartedActivityForResult().intent;
		// The camera writes to the Uri the page put in EXTRA_OUTPUT, so the test registers its
		// JPEG there and returns no data intent; the page must read the picture back through its
		// content resolver.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// 64 by 96 stays below 128 on both sides.
		ImageIO.write(new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(personal.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(personal).receiveResult(capture, Activity.RESULT_OK, null);
		// smaller than 128: not cropped, only stretched for the button
		ImageButton face = (ImageButton) personal.findViewById(R.id.showPicImgBtn);
		// On the button the 96-pixel height is stretched to 128, while the copy served to others
		// keeps its 96.
		assertEquals(128, ((BitmapDrawable) face.getDrawable()).getBitmap().getHeight());
		waitForServedFace(uid, image -> image.getHeight() == 96);
	}

	@Test
	public void turningThePhoneKeepsThePersonalPage() throws Exception {
		registerUser("张三", "");
		MainMenu menu = logIn("张三");
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 4, 4);
		// The started intent is built into an ActivityController by hand, so that the test can
		// recreate the page.
		ActivityController<PersonalActivity> personal = Robolectric.buildActivity(PersonalActivity.class, started()).setup();
		// the phone turned while the page loads: the screen is made anew
		personal.recreate();
		// After recreation the page must stay open and still fill in the name.
		assertFalse(personal.get().isFinishing());
		waitFor(() -> texts(personal.get().getWindow().getDecorView()).contains("张三"));
	}

	@Test
	public void profileWithoutTheServerShowsTheNetworkError() throws Exception {
		registerUser("张三", "");
		MainMenu menu = logIn("张三");
		// The server goes down after login but before the page opens, so only the profile load
		// fails.
		serverDown();
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 4, 4);
		PersonalActivity personal = next(PersonalActivity.class);
		waitFor(() -> personal.getString(R.string.string_error_nonetwork).equals(ShadowToast.getTextOfLatestToast()));
		// The name view stays empty when the profile never arrives.
		assertEquals("", text(personal, R.id.showTxtName));
	}

	/** Waits until the user's face that others load from the server passes the check. */
	private static void waitForServedFace(String uid, Predicate<BufferedImage> check) throws Exception {
		// The avatar is fetched the way other users get it: a plain HTTP URL built from the
		// moster.server property and the uid.
		URL served = new URL("http://" + System.getProperty("moster.server") + "/resources/userface/" + uid + ".jpg");
		waitFor(() -> {
			try {
				// A failed fetch, or a null image that makes the check throw, counts as not yet,
				// and the poll goes on.
				return check.test(ImageIO.read(served));
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static String text(Activity activity, int id) {
		// Throws if the id is missing from this activity's layout or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
