/*
 * Checks SearchActivity when it is opened from a post's long-press menu, where choosing a tag
 * fills the matching tag field. Posts are created straight through MosterAPIHelper.doPost with a
 * topic id, then the screens are reached through MainMenu grid items: item 1 leads to the topic
 * screens and item 3 to SearchMainActivity. tagSearch drives the two alert dialogs and returns the
 * activity started next, and tags reads the three fields in order. The second test also covers
 * paging behind a footer and a long press that opens no post. It also checks that the keyword
 * panel hides after a search and comes back when a tag field is tapped.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Posts;
import im.moster.fragment.SearchContentInformation;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppHarness {

	@Test
	public void aTagFromATopicPostsMenuOpensTheSearchWithIt() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		// The last argument is the topic id, so only the first post belongs to the topic opened
		// below; the others are in topic 0.
		post(wang, "北京", "好吃", "烤鸭", "2");
		post(wang, "南京", "好吃", "烤鸭", "0");
		post(wang, "北京", "好吃", "涮肉", "0");
		MainMenu menu = logIn("小李");
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 1, 1);
		ToplicActivity topics = next(ToplicActivity.class);
		topics.findViewById(R.id.bottomButtonRight).performClick();
		ListView topicList = (ListView) topics.findViewById(android.R.id.list);
		// Three rows are the three topics; row 1 is the topic holding exactly one of the posts
		// above.
		waitFor(() -> topicList.getCount() == 3);
		topicList.performItemClick(null, 1, topicList.getItemIdAtPosition(1));
		ListView posts = (ListView) next(ToplicPostList.class).findViewById(android.R.id.list);
		waitFor(() -> posts.getCount() == 1);

		// Choosing tag place 2 fills only the third field, so the search matches every post with
		// that third tag whatever its topic or first tag. That gives two results, with the later
		// post listed first.
		SearchActivity search = tagSearch(posts, 2);
		assertEquals(Arrays.asList("", "", "烤鸭"), tags(search));
		search.findViewById(R.id.ibSearch).performClick();
		ListView list = (ListView) search.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 2);
		assertEquals("南京最好吃的烤鸭", ((Posts) list.getItemAtPosition(0)).getPoTitle());
		assertEquals("北京最好吃的烤鸭", ((Posts) list.getItemAtPosition(1)).getPoTitle());
	}

	@Test
	public void withoutAFirstTagTheChosenTagKeepsItsFieldAndTheKeywordsComeBack() throws Exception {
		JSONObject wang = MosterAPIHelper.getInstance().RegisterUser(null, "pw", "老王", "", "");
		// This post has an empty first tag, which is what moves the chosen tag below; the eleven
		// posts after it share its second tag but not its third.
		post(wang, "", "好吃", "烤鸭", "0");
		for (int i = 0; i < 11; i++)
			post(wang, "", "好吃", "米饭" + i, "0");
		MainMenu menu = logIn("小李");
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 3, 3);
		next(SearchMainActivity.class);
		View page = SearchContentInformation.mThis.getView();
		((EditText) page.findViewById(R.id.editTag3)).setText("烤鸭");
		page.findViewById(R.id.ibSearch).performClick();
		ListView results = (ListView) page.findViewById(R.id.list);
		waitFor(() -> results.getCount() == 1);

		SearchActivity search = tagSearch(results, 0);
		// With the first tag empty, place 0 of the tag menu is the second tag, and it lands in the
		// second field rather than the first.
		assertEquals(Arrays.asList("", "好吃", ""), tags(search));
		View keywords = search.findViewById(R.id.linearLayout6);
		search.findViewById(R.id.ibSearch).performClick();
		ListView found = (ListView) search.findViewById(R.id.list);
		waitFor(() -> found.getCount() == 11);
		// After a search the keyword panel is hidden.
		assertEquals(View.GONE, keywords.getVisibility());
		// the long-press menu, with no post opened behind it; then the next page, once
		hold(found, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The list ends with all 12 posts and no footer: 10 plus a footer before the taps, so the
		// second page of 2 was added once and the footer removed.
		tapTheFooterTwice(found);
		assertEquals(12, found.getCount());
		search.findViewById(R.id.editTag1).performClick();
		assertEquals(View.VISIBLE, keywords.getVisibility());
	}

	/** Long-presses the first post, chooses 按标签搜索 and then the tag at the given place. */
	private static SearchActivity tagSearch(ListView posts, int tag) {
		// The listener is called directly with a null view for the first row, as a long press
		// would call it.
		posts.getOnItemLongClickListener().onItemLongClick(posts, null, 0, posts.getItemIdAtPosition(0));
		// Entry 1 of the long-press menu is the tag search, which opens a second dialog listing
		// the post's tags.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tag);
		return next(SearchActivity.class);
	}

	/**
	 * Field texts in order 1, 2, 3, with an empty string for a blank field.
	 */
	private static java.util.List<String> tags(SearchActivity search) {
		return Arrays.asList(((EditText) search.findViewById(R.id.editTag1)).getText().toString(),
				((EditText) search.findViewById(R.id.editTag2)).getText().toString(),
				((EditText) search.findViewById(R.id.editTag3)).getText().toString());
	}

	/**
	 * Each post has an empty body and no GPS; its title is tag1 + 最 + tag2 + 的 + tag3, so the tags
	 * 北京, 好吃, 烤鸭 give 北京最好吃的烤鸭.
	 */
	private static void post(JSONObject user, String tag1, String tag2, String tag3, String topicId) throws Exception {
		MosterAPIHelper.getInstance().doPost(null, user.getString("uid"), user.getString("token"), tag1, tag2, tag3, "", false,
				"", "", null, "", "", topicId);
	}
}
