/*
 * Exercises the notice centre InformationActivity, with its system-notice and message tabs, and
 * the single-list Information screen. Tests register users and send a message through the API
 * helper, then log in and wait for the shared counts in Content before opening a screen. The two
 * tab fragments are reached through their static mThis fields, so the activity must be set up
 * before those are read.
 */
package im.moster.meister;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.InformationSystemLists;
import im.moster.fragment.InformationUserLists;

import java.util.List;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The older notice centre: no screen starts it, an Intent does. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest extends AppHarness {

	private final MosterAPIHelper api = MosterAPIHelper.getInstance();

	/** 李四 wrote to 张三, who is logged in and has the counts; returns the main menu. */
	private MainMenu loggedInWithAMessage() throws Exception {
		String[] me = registerUser("张三", "");
		String[] other = registerUser("李四", "");
		api.SendMessage(RuntimeEnvironment.getApplication(), other[0], other[1], me[0], "明天见");
		MainMenu menu = logIn("张三");
		// Waiting for a positive count means the screens opened afterwards see the message as
		// pending.
		waitFor(() -> Content.notifyCount > 0);
		return menu;
	}

	private static void click(ListView list, int position) {
		// Passes the adapter's id for the position, as a tap would, but without a row view.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void noticesAndMessagesInTheirTwoTabs() throws Exception {
		MainMenu menu = loggedInWithAMessage();
		Robolectric.buildActivity(InformationActivity.class, new Intent(menu, InformationActivity.class)).setup();
		ListView notices = InformationSystemLists.mThis.getListView();
		ListView messages = InformationUserLists.mThis.getListView();
		// messages are fetched on their own count, with no comment notice pending
		waitFor(() -> notices.getCount() == 2 && messages.getCount() == 1);
		assertTrue(texts(notices).contains("欢迎使用Moster，分享你身边“最”的地方"));
		assertTrue(texts(messages).containsAll(List.of("李四", "明天见")));

		click(notices, 0);
		// A tapped notice starts an Intent whose data is that notice's page address.
		assertEquals(Uri.parse("http://info.example/info.html?id=1"), started().getData());
		click(messages, 0);
		Intent reply = started();
		assertEquals(SendMessageActivity.class.getName(), reply.getComponent().getClassName());
		// A tapped message opens the reply screen with the sender's name in the username extra.
		assertEquals("李四", reply.getStringExtra("username"));

		// both read: the notice screen counts none
		menu.findViewById(R.id.notifyBtn).performClick();
		NotifyActivity counts = next(NotifyActivity.class);
		// All three counts are zero because the notice and the message were both opened above.
		assertEquals(List.of("通知", "系统消息", "0", "评论提醒", "0", "私信", "0"), texts(counts.getWindow().getDecorView()));
	}

	@Test
	public void aSecondCentreClosesItselfButOneLeftWithoutBackOpensAgain() throws Exception {
		MainMenu menu = loggedInWithAMessage();
		Intent intent = new Intent(menu, InformationActivity.class);
		ActivityController<InformationActivity> first = Robolectric.buildActivity(InformationActivity.class, intent).setup();
		// While the first centre is alive, a second one finishes at once and the static mThis
		// still points at the first.
		assertTrue(Robolectric.buildActivity(InformationActivity.class, intent).setup().get().isFinishing());
		assertSame(first.get(), InformationActivity.mThis);

		// The first centre goes through pause, stop and destroy without a Back press. A centre
		// built after that must stay open.
		first.pause().stop().destroy();
		assertFalse(Robolectric.buildActivity(InformationActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void aNewNoticeJoinsTheOnesSeenBefore() throws Exception {
		String[] me = registerUser("张三", "");
		// an earlier session kept the first notice
		JSONObject seen = api.GetNotify(RuntimeEnvironment.getApplication(), me[0], me[1], 0, "0");
		// Removing result 1 leaves only notice 1 in the stored page, and the stored lastid of 1
		// marks it as seen. Only notice 2 should then be fetched and joined to it.
		seen.getJSONArray("Results").remove(1);
		SmallDb.getInstance().InsertDb("notify", me[0], "1", seen);
		SmallDb.getInstance().InsertDb("notify", me[0] + "_lastid", null, new JSONObject("{\"lastid\":\"1\"}"));
		MainMenu menu = logIn("张三");
		// Waits for notifyNum[0], the system-notice count, which the main menu tests show as the
		// first of the three counts.
		waitFor(() -> Content.notifyNum[0] > 0);
		Robolectric.buildActivity(InformationActivity.class, new Intent(menu, InformationActivity.class)).setup();
		ListView notices = InformationSystemLists.mThis.getListView();
		// Two rows means the stored notice and the new one, each listed once.
		waitFor(() -> notices.getCount() == 2);
		assertTrue(texts(notices).containsAll(List.of("欢迎使用Moster，分享你身边“最”的地方", "新话题“最美的风景”上线了")));
	}

	@Test
	public void informationListsTheNoticesAndOpensOneInTheBrowser() throws Exception {
		MainMenu menu = loggedInWithAMessage();
		Information information = Robolectric.buildActivity(Information.class, new Intent(menu, Information.class)).setup().get();
		ListView list = (ListView) information.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 2);
		assertTrue(texts(list).contains("新话题“最美的风景”上线了"));
		// Row 1 is the second notice; the browser Intent is a plain ACTION_VIEW on its page
		// address.
		click(list, 1);
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://notices.example/info.html?id=2"), browser.getData());
	}
}
