/*
 * Tests the notice screen behind the main menu's notice button and the three lists behind its
 * rows: system notices, comment reminders and private messages. Each test registers 张三 and 李四 into
 * the me and other fields and lets 李四 comment or write. It then logs in as 张三 and waits for the
 * counts before opening the screen. Other tests cover an expired token, a guest and a server that
 * is down. One puts a local relay between app and server that can drop read receipts, so that the
 * notice poll can be seen resending the receipt.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotifyActivityTest extends AppHarness {

	private final MosterAPIHelper api = MosterAPIHelper.getInstance();
	/**
	 * Pairs from registerUser. Index 0 is passed as the uid and index 1 as the token in every API
	 * call here.
	 */
	private String[] me, other;

	/** 张三 and 李四 are registered; 张三 has a post "最好吃的小吃" and returns its id. */
	private String twoUsers() throws Exception {
		me = registerUser("张三", "");
		other = registerUser("李四", "");
		return postAs("张三", "好吃", 0, 0, false).getString("poid");
	}

	/** Logs in as 张三 and opens the notices from the menu's notice button once the counts arrived. */
	private NotifyActivity openNotices() {
		MainMenu menu = logIn("张三");
		// Waits for the counts so that the screen opens with them already known.
		waitFor(() -> Content.notifyCount > 0);
		menu.findViewById(R.id.notifyBtn).performClick();
		return next(NotifyActivity.class);
	}

	private static void click(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	private int unreadMessages(String[] user) {
		// Takes the third field of the comma-separated counts and reads it as the unread-message
		// count; "9" is passed as it stands.
		return Integer.parseInt(api.GetAllNotifyCount(RuntimeEnvironment.getApplication(), user[0], user[1], "9").split(",")[2]);
	}

	@Test
	public void noticeButtonOpensTheThreeCounts() throws Exception {
		String poid = twoUsers();
		api.doComment(RuntimeEnvironment.getApplication(), other[0], other[1], poid, "不错");
		for (int i = 0; i < 3; i++)
			api.SendMessage(RuntimeEnvironment.getApplication(), other[0], other[1], me[0], "你好" + i);
		NotifyActivity notify = openNotices();
		// There are two system notices, one comment from 李四 and three messages.
		assertEquals(List.of("通知", "系统消息", "2", "评论提醒", "1", "私信", "3"), texts(notify.getWindow().getDecorView()));
	}

	@Test
	public void systemNoticesAreListedAndOpenInTheBrowser() throws Exception {
		twoUsers();
		ListView rows = (ListView) openNotices().findViewById(R.id.listview);
		// Row 0 holds system notices, row 1 comment reminders and row 2 private messages.
		click(rows, 0);
		SystemNotifyContentActivity system = next(SystemNotifyContentActivity.class);
		ListView list = (ListView) system.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 2);
		assertTrue(texts(list).contains("新话题“最美的风景”上线了"));
		// Row 1, the second system notice, opens its page with ACTION_VIEW.
		click(list, 1);
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://notify.example/info.html?id=2"), browser.getData());
	}

	@Test
	public void commentNoticesNewestFirstOpenTheCommentedPost() throws Exception {
		String first = twoUsers();
		String second = postAs("张三", "热闹", 0, 0, false).getString("poid");
		api.doComment(RuntimeEnvironment.getApplication(), other[0], other[1], first, "不错");
		api.doComment(RuntimeEnvironment.getApplication(), other[0], other[1], second, "真热闹");
		NotifyActivity notify = openNotices();
		ListView rows = (ListView) notify.findViewById(R.id.listview);
		click(rows, 1);
		CommentNoifyContentActivity comments = next(CommentNoifyContentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 2);
		List<String> shown = texts(list);
		// The first text is the commenter. The newer comment, on 热闹, must be listed above the one
		// on 好吃.
		assertEquals("李四", shown.get(0));
		assertTrue(shown.toString(), shown.indexOf("最热闹的小吃") < shown.indexOf("最好吃的小吃"));

		// Tapping the newest reminder opens the commented post, with its id in PostId and the
		// commenter in PostUser.
		click(list, 0);
		Intent post = started();
		assertEquals(CommentNotifyToContentActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(second, post.getStringExtra("PostId"));
		assertEquals("李四", post.getStringExtra("PostUser"));

		// read: the refreshed counts show none left
		notify.findViewById(R.id.btnRenew).performClick();
		// In the list's texts, index 3 follows 系统消息, its count and 评论提醒, so it is the comment
		// count.
		waitFor(() -> texts(rows).get(3).equals("0"));
	}

	@Test
	public void messagesAreListedAcknowledgedAndAnsweredFromTheList() throws Exception {
		twoUsers();
		api.SendMessage(RuntimeEnvironment.getApplication(), other[0], other[1], me[0], "明天见");
		ListView rows = (ListView) openNotices().findViewById(R.id.listview);
		click(rows, 2);
		MessageNotifyContentActivity messages = next(MessageNotifyContentActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 1);
		assertTrue(texts(list).containsAll(List.of("李四", "明天见")));
		// Opening the message list has already marked the message read on the server.
		assertEquals(0, unreadMessages(me));

		click(list, 0);
		SendMessageActivity reply = next(SendMessageActivity.class);
		// The reply screen names the sender as 李四,.
		assertTrue(texts(reply.getWindow().getDecorView()).contains("李四,"));
		((EditText) reply.findViewById(R.id.edittext)).setText("好的");
		reply.findViewById(R.id.btnSendMessage).performClick();
		waitFor(reply::isFinishing);
		assertEquals(reply.getString(R.string.string_sendinformation_succees), ShadowToast.getTextOfLatestToast());
		// Reads 李四's inbox through the API to show the reply arrived from 张三 with the typed body.
		JSONArray got = api.GetUserMessage(RuntimeEnvironment.getApplication(), other[0], other[1], "1", "0").getJSONArray("Results");
		assertEquals("好的", got.getJSONObject(0).getString("imbody"));
		assertEquals("张三", got.getJSONObject(0).getString("fromuser"));

		// Back while a reply is sent asks first; OK leaves.
		click(list, 0);
		reply = next(SendMessageActivity.class);
		((EditText) reply.findViewById(R.id.edittext)).setText("几点？");
		reply.findViewById(R.id.btnSendMessage).performClick();
		// Down and up are both sent, so the screen sees a full Back press while the second reply
		// is being sent.
		reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(reply.isFinishing());
		confirm();
		waitFor(reply::isFinishing);
	}

	@Test
	public void noticesRefusedForAnExpiredLoginShowTheErrorAndKeepNoPage() throws Exception {
		String poid = twoUsers();
		api.doComment(RuntimeEnvironment.getApplication(), other[0], other[1], poid, "不错");
		api.SendMessage(RuntimeEnvironment.getApplication(), other[0], other[1], me[0], "明天见");
		NotifyActivity notify = openNotices();
		ListView rows = (ListView) notify.findViewById(R.id.listview);
		String expired = notify.getString(R.string.string_error_101);
		// The token is replaced after the counts were fetched, so every list request below is
		// refused with error 101.
		Content.mToken = "expired";
		click(rows, 0);
		next(SystemNotifyContentActivity.class);
		toasted(expired);
		click(rows, 1);
		next(CommentNoifyContentActivity.class);
		toasted(expired);
		click(rows, 2);
		next(MessageNotifyContentActivity.class);
		toasted(expired);
		// No refused reply may be stored: there is no notify page and no pages for comment
		// reminders or messages.
		assertNull(SmallDb.getInstance().SelectDb("notify", Content.mUid, "0"));
		assertEquals(0, SmallDb.getInstance().getMaxPage("notifycomment", Content.mUid));
		assertEquals(0, SmallDb.getInstance().getMaxPage("notifyuser", Content.mUid));
	}

	@Test
	public void receiptTheServerMissedIsKeptAndResentByTheNoticePoll() throws Exception {
		twoUsers();
		api.SendMessage(RuntimeEnvironment.getApplication(), other[0], other[1], me[0], "明天见");
		// The relay forwards to the server named in moster.server, and the property is then
		// pointed at the relay so the app talks through it.
		Relay relay = new Relay(System.getProperty("moster.server"));
		System.setProperty("moster.server", "localhost:" + relay.port);
		// Receipts are dropped from the start, so the server still counts the message unread after
		// the list shows it.
		relay.dropReceipts = true;
		ListView rows = (ListView) openNotices().findViewById(R.id.listview);
		click(rows, 2);
		MessageNotifyContentActivity messages = next(MessageNotifyContentActivity.class);
		waitFor(() -> ((ListView) messages.findViewById(R.id.listview)).getCount() == 1);
		assertEquals(1, unreadMessages(me));

		// Once receipts get through again, the stored receipt must be sent by the notice poll with
		// no further action.
		relay.dropReceipts = false;
		waitFor(() -> unreadMessages(me) == 0);
		relay.server.stop(0);
	}

	@Test
	public void aGuestIsAskedToRegisterForMessages() throws Exception {
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		MainMenu menu = next(MainMenu.class);
		menu.findViewById(R.id.notifyBtn).performClick();
		NotifyActivity notify = next(NotifyActivity.class);
		// For a guest, row 2 opens the log-in dialog instead of the message list.
		click((ListView) notify.findViewById(R.id.listview), 2);
		assertEquals(notify.getString(R.string.string_notlongin),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void noticesWithoutTheServerShowTheNetworkError() throws Exception {
		String poid = twoUsers();
		api.doComment(RuntimeEnvironment.getApplication(), other[0], other[1], poid, "不错");
		NotifyActivity notify = openNotices();
		// The server goes down only after the counts arrived, so the screen opens but each list
		// fetch fails.
		serverDown();
		ListView rows = (ListView) notify.findViewById(R.id.listview);
		String error = notify.getString(R.string.string_error_nonetwork);

		click(rows, 0);
		next(SystemNotifyContentActivity.class);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast so the next wait cannot be met by the first error toast.
		ShadowToast.reset();
		click(rows, 1);
		CommentNoifyContentActivity comments = next(CommentNoifyContentActivity.class);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// With nothing fetched, the comment list shows its empty view.
		assertTrue(comments.findViewById(R.id.nocontent).isShown());
	}

	/** Stands between the app and the server; while dropReceipts is set, read receipts find no server. */
	private static class Relay {
		final HttpServer server;
		final int port;
		/**
		 * Read on the server's handler thread and set on the test thread, hence volatile.
		 */
		volatile boolean dropReceipts;

		Relay(String target) throws Exception {
			// Port 0 lets the system choose a free port, which is read back once the server has
			// started.
			server = HttpServer.create(new InetSocketAddress(0), 0);
			server.createContext("/", exchange -> {
				// A receipt is recognised by a path ending in /SetUserMessageRead. Closing the
				// exchange without any response makes the app's request fail.
				if (dropReceipts && exchange.getRequestURI().getPath().endsWith("/SetUserMessageRead")) {
					exchange.close();
					return;
				}
				forward(target, exchange);
			});
			server.start();
			port = server.getAddress().getPort();
		}

		/**
		 * Replays the request on the target with the same method, path and query, Content-Type and
		 * body, then copies back the status and body.
		 */
		static void forward(String target, HttpExchange exchange) throws java.io.IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + target + exchange.getRequestURI()).openConnection();
			conn.setRequestMethod(exchange.getRequestMethod());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null)
				conn.setRequestProperty("Content-Type", type);
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Output is enabled only for a non-empty body, so body-less requests go out as they
			// came.
			if (body.length > 0) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(body);
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and up carry their body in the error stream. That stream may be
			// null, in which case the reply is empty.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			// -1 tells HttpServer there is no body; otherwise the exact length is declared before
			// writing.
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			// Closing the response body ends the exchange.
			out.close();
		}
	}
}
