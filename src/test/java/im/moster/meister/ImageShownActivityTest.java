/*
 * Checks the picture-and-comment screen. Opened from a list thumbnail, it shows the large picture
 * and the post title and keeps a blank comment from being sent. Opened from a post page's pen
 * button, it sends a comment and closes, and the page then shows the comment once it resumes.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import im.moster.AppHarness;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageShownActivityTest extends AppHarness {

	@Test
	public void anEmptyCommentIsRefusedAndASentOneShowsOnThePost() throws Exception {
		postAs("bob", "香", 0, 0, true);
		ListView list = shows(discover(logIn("alice")), 1, 1);
		list.getChildAt(0).findViewById(R.id.imgDesc).performClick();
		ImageShownActivity picture = next(ImageShownActivity.class);
		waitFor(() -> ((ImageView) picture.findViewById(R.id.BigImageView)).getDrawable() != null);
		assertTrue(texts(picture.getWindow().getDecorView()).contains("最香的小吃"));

		EditText text = (EditText) picture.findViewById(R.id.edtCommt);
		shadowOf(picture).setCurrentFocus(text); // the user taps the field
		text.setText("  ");
		picture.findViewById(R.id.btnSendComment).performClick();
		assertFalse(picture.isFinishing()); // nothing to send

		// the post's page opens the same screen from its pen and shows the comment when it comes back
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The post page is built from the Intent started by the item click, so the click has to
		// come first.
		ActivityController<ContentActivity> page = Robolectric.buildActivity(ContentActivity.class, started()).setup();
		page.get().findViewById(R.id.btnPen).performClick();
		ImageShownActivity comment = next(ImageShownActivity.class);
		EditText field = (EditText) comment.findViewById(R.id.edtCommt);
		shadowOf(comment).setCurrentFocus(field);
		field.setText("真香");
		comment.findViewById(R.id.btnSendComment).performClick();
		waitFor(comment::isFinishing);
		// The page is expected to show the new comment and 1条评论 only after it is paused and
		// resumed.
		page.pause().resume();
		waitFor(() -> texts(page.get().getWindow().getDecorView()).contains("真香"));
		assertTrue(texts(page.get().getWindow().getDecorView()).containsAll(List.of("alice", "1条评论")));
	}
}
