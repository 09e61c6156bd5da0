/*
 * Tests of another user's page, opened by tapping the sender's photo in a message notice.
 * othersPhoto builds the whole scene: it registers 张三 and 李四, gives 李四 an avatar and two posts,
 * and sends a message from 李四 to 张三. It then logs in as 张三 and walks from the notice button
 * through the notice list to the message row. It also fills me and other, which later steps use
 * for direct API calls, so it must run before them. openOthersPage adds the tap and waits for 李四's
 * name.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.PersonalInformationSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInformationActivityTest extends AppHarness {

	private final MosterAPIHelper api = MosterAPIHelper.getInstance();
	/**
	 * Credentials from registerUser; null until othersPhoto runs.
	 */
	private String[] me, other;

	/** 李四 has an avatar and two posts and wrote to 张三, who opens 李四's page from that message. */
	private PersonalInformationActivity openOthersPage() throws Exception {
		othersPhoto().performClick();
		PersonalInformationActivity page = next(PersonalInformationActivity.class);
		waitFor(() -> texts(page.getWindow().getDecorView()).contains("李四"));
		return page;
	}

	/** The photo beside 李四's message to 张三, as 张三 sees it among the notices. */
	private View othersPhoto() throws Exception {
		me = registerUser("张三", "");
		other = registerUser("李四", "");
		File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
		// A 200 by 200 avatar, expected at 120 pixels wide on the page.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", face);
		api.UploadUserFace(RuntimeEnvironment.getApplication(), other[0], other[1], face.getPath());
		// The posts are titled 最安静的面馆 and 最安静的书店, and the 书店 post is made last.
		for (String tag3 : new String[] { "面馆", "书店" })
			api.doPost(RuntimeEnvironment.getApplication(), other[0], other[1], "", "安静", tag3, "", false, "", "", "", "", "", "0");
		api.SendMessage(RuntimeEnvironment.getApplication(), other[0], other[1], me[0], "来看看");

		MainMenu menu = logIn("张三");
		// The notice button is tapped only after the counter at index 2 has risen; row 2 of the
		// notice list then opens the message screen.
		waitFor(() -> Content.notifyNum[2] > 0);
		menu.findViewById(R.id.notifyBtn).performClick();
		ListView rows = (ListView) next(NotifyActivity.class).findViewById(R.id.listview);
		rows.performItemClick(null, 2, 2);
		ListView messages = (ListView) next(MessageNotifyContentActivity.class).findViewById(R.id.listview);
		// Exactly one row means the single message from 李四 has loaded.
		waitFor(() -> messages.getChildCount() == 1);
		return messages.getChildAt(0).findViewById(R.id.showphoto);
	}

	@Test
	public void othersPageShowsNameScoreAvatarAndPosts() throws Exception {
		PersonalInformationActivity page = openOthersPage();
		List<String> shown = texts(page.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("李四", "10", "[Moster 5级]")));
		// the uploaded picture, not the placeholder
		ImageButton face = (ImageButton) page.findViewById(R.id.showPicImgBtn);
		assertEquals(120, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
		ListView posts = PersonalInformationSearch.mThis.getListView();
		waitFor(() -> posts.getCount() == 2);
		assertTrue(texts(posts).containsAll(List.of("最安静的书店", "最安静的面馆")));

		// the long-press menu, with no post opened behind it: keep the newest in the favourites
		hold(posts, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Item 2 of the long-press menu adds the post to 张三's favourites; the server is then asked
		// directly which post was kept, and row 0 is the 书店 post made last.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> page.getString(R.string.string_addfav).equals(ShadowToast.getTextOfLatestToast()));
		JSONArray favorites = api.GetMyFavorites(RuntimeEnvironment.getApplication(), me[0], me[1], 0).getJSONArray("Results");
		assertEquals("最安静的书店", favorites.getJSONObject(0).getString("potitle"));
	}

	@Test
	public void aDoubleTapShowsThePageOnceAndTurningThePhoneKeepsIt() throws Exception {
		View photo = othersPhoto();
		// the second tap lands while the first page still loads
		CountDownLatch loading = new CountDownLatch(1);
		// A task on AsyncTask's serial executor waits on the latch, so work queued behind it on
		// that executor cannot run until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				loading.await();
			} catch (InterruptedException e) {
			}
		});
		photo.performClick();
		photo.performClick();
		// Each tap started an intent; the first one builds the page that is kept.
		ActivityController<PersonalInformationActivity> page = Robolectric.buildActivity(PersonalInformationActivity.class, started()).setup();
		// The page from the second tap finishes at once, so the double tap leaves one page.
		assertTrue(Robolectric.buildActivity(PersonalInformationActivity.class, started()).setup().get().isFinishing());
		// Releasing the latch lets the first page's load go on.
		loading.countDown();
		waitFor(() -> PersonalInformationSearch.mThis.getListView().getCount() == 2);
		// Once loaded, the progress bar hides and the refresh button shows again.
		waitFor(() -> page.get().findViewById(R.id.refProgBar).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, page.get().findViewById(R.id.btnRenew).getVisibility());

		// the phone turned: the screen is made anew
		page.recreate();
		assertFalse(page.get().isFinishing());
		waitFor(() -> texts(page.get().getWindow().getDecorView()).containsAll(List.of("李四", "10")));
	}

	@Test
	public void theFooterTappedTwiceLoadsTheNextPageOnce() throws Exception {
		PersonalInformationActivity page = openOthersPage();
		ListView posts = PersonalInformationSearch.mThis.getListView();
		waitFor(() -> posts.getCount() == 2);
		// Thirteen more posts make 15; the refresh reloads a first page of ten plus the footer.
		for (int i = 0; i < 13; i++)
			api.doPost(RuntimeEnvironment.getApplication(), other[0], other[1], "", "安静", "茶馆" + i, "", false, "", "", "", "", "", "0");
		page.findViewById(R.id.btnRenew).performClick();
		waitFor(() -> posts.getCount() == 11);
		tapTheFooterTwice(posts);
		assertEquals(15, posts.getCount());
		// After the last page no footer is left.
		assertEquals(0, posts.getFooterViewsCount());
	}

	@Test
	public void newOpensAMessageThatReachesThatUser() throws Exception {
		PersonalInformationActivity page = openOthersPage();
		page.findViewById(R.id.btnPostNew).performClick();
		SendMessageActivity send = next(SendMessageActivity.class);
		// The compose screen shows the receiver's name followed by a comma.
		assertTrue(texts(send.getWindow().getDecorView()).contains("李四,"));

		// an empty message is not sent: the button stays free
		send.findViewById(R.id.btnSendMessage).performClick();
		// Tapping send with empty text leaves the button enabled.
		assertTrue(send.findViewById(R.id.btnSendMessage).isEnabled());

		((EditText) send.findViewById(R.id.edittext)).setText("你好，李四");
		send.findViewById(R.id.btnSendMessage).performClick();
		waitFor(send::isFinishing);
		assertEquals(send.getString(R.string.string_sendinformation_succees), ShadowToast.getTextOfLatestToast());
		// 李四 reads the message back from the server, which shows it arrived.
		JSONArray got = api.GetUserMessage(RuntimeEnvironment.getApplication(), other[0], other[1], "1", "0").getJSONArray("Results");
		assertEquals("你好，李四", got.getJSONObject(0).getString("imbody"));
	}

	@Test
	public void aMessageTheServerDoesNotTakeShowsTheFailure() throws Exception {
		PersonalInformationActivity page = openOthersPage();
		page.findViewById(R.id.btnPostNew).performClick();
		SendMessageActivity send = next(SendMessageActivity.class);
		// The server goes down after the compose screen opens, so only the send fails; the screen
		// still closes, with the failure toast.
		serverDown();
		((EditText) send.findViewById(R.id.edittext)).setText("你好");
		send.findViewById(R.id.btnSendMessage).performClick();
		waitFor(send::isFinishing);
		assertEquals(send.getString(R.string.string_sendinformation_failure), ShadowToast.getTextOfLatestToast());
	}
}
