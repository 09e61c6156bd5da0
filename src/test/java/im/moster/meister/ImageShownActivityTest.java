package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import im.moster.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageShownActivityTest extends AppHarness {

	@Test
	public void aCommentOnThePictureShowsOnThePostAndIsNoticedByItsAuthor() throws Exception {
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
		text.setText("真香");
		picture.findViewById(R.id.btnSendComment).performClick();
		waitFor(picture::isFinishing);

		list.performItemClick(list.getChildAt(0), 0, 0);
		ContentActivity page = next(ContentActivity.class);
		waitFor(() -> texts(page.getWindow().getDecorView()).contains("真香"));
		assertTrue(texts(page.getWindow().getDecorView()).contains("alice"));
	}
}
