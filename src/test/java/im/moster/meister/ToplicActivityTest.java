/*
 * Tests the topic screens. ToplicActivity shows a banner for the featured topic and, on its
 * right-hand tab, a topic list with post counts, and ToplicPostList shows one topic's posts.
 * Unless a test calls topicsServer, the topics are the three listed in the comment below.
 * topicsServer starts a new MosterServer reading the given topics.txt lines and points the app at
 * it through the moster.server system property. openTopics logs in and taps main-menu item 1, and
 * topicList turns to the list tab and waits for three rows. The tests cover navigation, the
 * long-press menu, a new post joining its topic, paging, error toasts and the refresh controls
 * after failures.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.GeneralListRankTest;
import im.moster.server.MosterServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToplicActivityTest extends AppHarness {

	// topics.txt: 1 最美的风景 (the banner's), 2 最好吃的小吃, 3 最有趣的地方

	@Test
	public void bannerAndTopicListOpenEachTopicsPosts() throws Exception {
		// One post goes in topic 1, two in topic 2 and none in topic 3.
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		post(wang, "香山", "红叶", "1");
		post(wang, "北京", "烤鸭", "2");
		post(wang, "天津", "包子", "2");
		ToplicActivity topics = openTopics();

		ImageView banner = (ImageView) topics.findViewById(R.id.imgTop);
		waitFor(() -> banner.getDrawable() != null);
		Bitmap picture = ((BitmapDrawable) banner.getDrawable()).getBitmap();
		// The banner bitmap is twice as wide as it is high.
		assertEquals("the topic's 480x240 picture", 2 * picture.getHeight(), picture.getWidth());
		banner.performClick();
		ToplicPostList first = next(ToplicPostList.class);
		waitFor(() -> texts(first.getWindow().getDecorView()).contains("香山最好吃的红叶"));
		// The banner leads to topic 1 only: its title is shown, and a post from topic 2 is not.
		assertTrue(texts(first.getWindow().getDecorView()).contains("最美的风景"));
		assertFalse(texts(first.getWindow().getDecorView()).contains("北京最好吃的烤鸭"));

		ListView list = topicList(topics);
		assertEquals("话题列表", ((TextView) topics.findViewById(R.id.contentTitle)).getText().toString());
		// Each topic row gives two texts, title then post count, so the counts 1, 2 and 0 match
		// the posts made above.
		assertEquals(Arrays.asList("最美的风景", "1", "最好吃的小吃", "2", "最有趣的地方", "0"), texts(list));
		// Row 1 is topic 2, whose page shows both of its posts.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		ToplicPostList second = next(ToplicPostList.class);
		waitFor(() -> texts(second.getWindow().getDecorView()).contains("天津最好吃的包子"));
		assertTrue(texts(second.getWindow().getDecorView()).containsAll(Arrays.asList("最好吃的小吃", "北京最好吃的烤鸭")));
	}

	@Test
	public void topicPostsHaveTheMenuAndANewPostJoinsTheTopic() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		post(wang, "北京", "烤鸭", "2");
		ToplicActivity topics = openTopics();
		ListView list = topicList(topics);
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		ToplicPostList posts = next(ToplicPostList.class);
		ListView postList = (ListView) posts.findViewById(android.R.id.list);
		waitFor(() -> postList.getCount() > 0);

		postList.getOnItemLongClickListener().onItemLongClick(postList, null, 0, postList.getItemIdAtPosition(0));
		// The long-press menu lists exactly the entries of list_long_pressed, in order.
		assertEquals(Arrays.asList(posts.getResources().getStringArray(R.array.list_long_pressed)),
				Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(Object::toString)
						.collect(Collectors.toList()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A post written from the topic page through QuickPoster joins that topic.
		posts.findViewById(R.id.btnPostNew).performClick();
		QuickPoster poster = next(QuickPoster.class);
		((EditText) poster.findViewById(R.id.tag1)).setText("天津");
		((EditText) poster.findViewById(R.id.tag2)).setText("好吃");
		((EditText) poster.findViewById(R.id.tag3)).setText("包子");
		((EditText) poster.findViewById(R.id.textInputs)).setText("皮薄馅大");
		poster.findViewById(R.id.btnPost).performClick();
		// QuickPoster finishes once the post has gone through.
		waitFor(poster::isFinishing);
		posts.findViewById(R.id.btnRenew).performClick();
		waitFor(() -> texts(postList).contains("天津最好吃的包子"));
		topics.findViewById(R.id.btnRenew).performClick();
		// Topic 2 now counts 2, the post made above plus the new one; topic 1 has none in this
		// test.
		waitFor(() -> texts(list).equals(Arrays.asList("最美的风景", "0", "最好吃的小吃", "2", "最有趣的地方", "0")));
	}

	@Test
	public void tenPostsOfferMoreAndAnEmptyNextPageTakesItAway() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		for (int i = 0; i < 10; i++)
			post(wang, "地方", "有趣" + i, "3");
		ToplicActivity topics = openTopics();
		ListView list = topicList(topics);
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		ListView postList = (ListView) next(ToplicPostList.class).findViewById(android.R.id.list);
		waitFor(() -> postList.getCount() == 11);
		assertEquals(1, postList.getFooterViewsCount());
		// Tapping the footer at position 10 asks for the next page; an empty page removes the
		// footer and leaves the ten posts with no toast.
		postList.performItemClick(null, 10, -1);
		waitFor(() -> postList.getFooterViewsCount() == 0);
		assertEquals(10, postList.getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorsShowTheCodesMessages() {
		// Opening the post list with no topic given shows a toast and closes the screen.
		ToplicPostList none = Robolectric.buildActivity(ToplicPostList.class).setup().get();
		assertEquals("没有指定话题", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		MainMenu menu = logIn("小李");
		// The server does not accept this token, so loading the topics ends in the re-login toast.
		Content.mToken = "expired";
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 1, 1);
		next(ToplicActivity.class);
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFailedRefreshOffersRefreshAgainOnBothPages() throws Exception {
		ToplicActivity topics = openTopics();
		View renew = topics.findViewById(R.id.btnRenew);
		// The refresh button shows once the first load is done, which is the state for the next
		// tap.
		waitFor(() -> renew.getVisibility() == View.VISIBLE);
		serverDown();
		renew.performClick();
		toasted(topics.getString(R.string.string_error_nonetwork));
		// After a failed refresh the button is back and the progress bar is hidden, on the banner
		// page and then on the list page.
		assertRefreshOffered(topics);
		topicList(topics);
		renew.performClick();
		toasted(topics.getString(R.string.string_error_nonetwork));
		assertRefreshOffered(topics);
	}

	@Test
	public void aBannerPictureThatDoesNotComeStillOffersRefresh() throws Exception {
		// the operator named a picture for the featured topic that is not in the data folder
		topicsServer("1|最美的风景|gone.jpg");
		ToplicActivity topics = openTopics();
		ImageView banner = (ImageView) topics.findViewById(R.id.imgTop);
		// The banner still gets a drawable although the picture never arrives, and refresh remains
		// offered.
		waitFor(() -> banner.getDrawable() != null);
		assertRefreshOffered(topics);
	}

	@Test
	public void twoTapsOnMoreLoadTheNextTopicsOnce() throws Exception {
		List<String> lines = new ArrayList<String>();
		// Twenty topics with an empty picture field; the first page shows ten plus the More row.
		for (int i = 1; i <= 20; i++)
			lines.add(i + "|话题" + i + "|");
		topicsServer(lines.toArray(new String[0]));
		ToplicActivity topics = openTopics();
		topics.findViewById(R.id.bottomButtonRight).performClick();
		ListView list = (ListView) topics.findViewById(android.R.id.list);
		waitFor(() -> list.getCount() == 11);
		list.performItemClick(null, 10, -1);
		list.performItemClick(null, 10, -1);
		// both fetches are done before the app takes in the first
		fetched();
		// Idling the main looper delivers both results; 21 rows means the second page of ten was
		// added once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20 topics and More", 21, list.getCount());
	}

	@Test
	public void aHeldTopicPostOpensOnlyItsMenuAndACardSavedWhileLeavingIsKept() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		post(wang, "北京", "烤鸭", "2");
		ListView list = topicList(openTopics());
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// The post list is built directly with the intent from started().
		ActivityController<ToplicPostList> posts = Robolectric.buildActivity(ToplicPostList.class, started()).setup();
		ListView postList = (ListView) posts.get().findViewById(android.R.id.list);
		waitFor(() -> postList.getChildCount() > 0);
		// A long press on a topic post opens no other screen.
		hold(postList, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		GeneralListRankTest.saveCardAndLeave(posts);
		// One card file in mostercard shows the card saved while leaving was kept.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "mostercard").list().length);
	}

	private static void assertRefreshOffered(ToplicActivity topics) {
		assertEquals(View.VISIBLE, topics.findViewById(R.id.btnRenew).getVisibility());
		// A visible button with a hidden progress bar means no load is running and a new one can
		// be asked for.
		assertEquals(View.INVISIBLE, topics.findViewById(R.id.refProgBar).getVisibility());
	}

	/** The server stand-in anew, its data folder holding these lines of topics.txt. */
	private static void topicsServer(String... topics) throws Exception {
		// A new temporary folder each time, with the lines written as UTF-8 so the Chinese titles
		// survive.
		Path data = Files.createTempDirectory("data");
		Files.write(data.resolve("topics.txt"), Arrays.asList(topics), StandardCharsets.UTF_8);
		// The value returned by MosterServer.start follows "localhost:", so requests from then on
		// reach the new server.
		System.setProperty("moster.server", "localhost:" + MosterServer.start(0, data.toString()));
	}

	private ToplicActivity openTopics() {
		MainMenu menu = logIn("小李");
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 1, 1);
		return next(ToplicActivity.class);
	}

	/** Turns to the topic list page and waits for the three topics. */
	private static ListView topicList(ToplicActivity topics) {
		topics.findViewById(R.id.bottomButtonRight).performClick();
		ListView list = (ListView) topics.findViewById(android.R.id.list);
		waitFor(() -> list.getCount() == 3);
		return list;
	}

	private static void post(JSONObject user, String tag1, String tag3, String topicId) throws Exception {
		// The second tag is always 好吃, so a post's title reads tag1 + 最好吃的 + tag3.
		MosterAPIHelper.getInstance().doPost(null, user.getString("uid"), user.getString("token"), tag1, "好吃", tag3, "", false, "",
				"", null, "", "", topicId);
	}
}
