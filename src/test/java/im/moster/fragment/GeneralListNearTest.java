package im.moster.fragment;

import im.moster.AppHarness;
import im.moster.meister.MainMenu;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralListNearTest extends AppHarness {

	@Test
	public void aVoteWithoutAReplySaysItFailed() throws Exception {
		postAs("bob", "近", 39.9045, 116.40, false);
		MainMenu menu = logIn("alice");
		locate(39.9040, 116.40);
		ListView list = shows(discover(menu), 0, 1);
		serverDown();
		GeneralListRankTest.longPress(list, 0);
		toasted("操作失败，请稍后再试");
	}
}
