/*
 * Covers CommentNotifyToContentActivity, which turns a comment notice into the post's
 * ContentActivity and finishes itself. The main test goes from MainMenu's notify button, through
 * NotifyActivity's second row and the comment notice list, into the post page. The other test
 * gives the activity no extras, and then an id the server does not have. Each time it must finish
 * with a toast and start nothing.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentNotifyToContentActivityTest extends AppHarness {

	@Test
	public void aCommentNoticeOpensThePostWithTheComment() throws Exception {
		JSONObject post = postAs("alice", "香", 0, 0, false);
		JSONObject carol = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "carol", "", "device-carol");
		MosterAPIHelper.getInstance().doComment(null, carol.getString("uid"), carol.getString("token"), post.getString("poid"), "真香");
		MainMenu menu = logIn("alice");
		// Content.notifyNum is static; slot 1 reaching 1 shows carol's comment has been counted
		// for alice before the notify button is pressed.
		waitFor(() -> Content.notifyNum[1] == 1);
		menu.findViewById(R.id.notifyBtn).performClick();
		ListView kinds = (ListView) next(NotifyActivity.class).findViewById(R.id.listview);
		// Row 1 of the kinds list is the one that leads to comment notices.
		kinds.performItemClick(kinds.getChildAt(1), 1, 1);
		// the notice list is only created: its rows are another screen's work
		ListView list = (ListView) Robolectric.buildActivity(CommentNoifyContentActivity.class, started()).create().get()
				.findViewById(R.id.listview);
		// The adapter is set asynchronously, so the click waits for it; position 0 is carol's
		// single notice.
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, 0, 0);

		// The two screens are taken in the order they were started, and the notice screen must
		// already be finishing once it has started the page.
		CommentNotifyToContentActivity notice = next(CommentNotifyToContentActivity.class);
		ContentActivity page = next(ContentActivity.class);
		assertTrue(notice.isFinishing());
		// One child in the comment layout means carol's single comment has loaded.
		waitFor(() -> ((LinearLayout) page.findViewById(R.id.linearLayoutComment)).getChildCount() == 1);
		assertTrue(texts(page.getWindow().getDecorView()).containsAll(List.of("最香的小吃", "alice", "carol", "真香")));
	}

	@Test
	public void aNoticeWithoutAPostOrOfAMissingPostSaysSo() throws Exception {
		logIn("alice");
		// With no extras at all, the activity finishes during setup and toasts the no-post
		// message.
		assertTrue(Robolectric.buildActivity(CommentNotifyToContentActivity.class).setup().get().isFinishing());
		assertEquals("没有指定要查看的分享", ShadowToast.getTextOfLatestToast());

		Intent missing = new Intent().putExtra("PostId", "999").putExtra("PostUser", "carol");
		CommentNotifyToContentActivity notice = Robolectric.buildActivity(CommentNotifyToContentActivity.class, missing).setup().get();
		// For an unknown id the lookup is asynchronous, so the test waits for the activity to
		// finish before reading the toast.
		waitFor(notice::isFinishing);
		assertEquals("该分享不存在", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
