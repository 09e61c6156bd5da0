/*
 * Tests the UserSetting preference screen, which opens from main-menu item 5. click finds the
 * adapter row whose item is the preference with the given key and performs an item click on it,
 * failing the test if no row matches. dialogMessage and pressOk read and confirm the latest alert
 * dialog. answers counts log lines under the isreceivenotify tag, and a rising count shows that a
 * server reply has been handled. The tests cover auto-login deciding the next start screen, guest
 * prompts to register, clearing the cache with the saved login, the server-kept notice switch, and
 * the contact and invite intents.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import im.moster.AppHarness;
import im.moster.Content;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest extends AppHarness {

	static UserSetting openSettings(MainMenu menu) {
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 5, 5);
		return next(UserSetting.class);
	}

	/** Taps the settings item with that key as a user does. */
	static void click(UserSetting setting, String key) {
		ListView list = setting.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity against the Preference object the screen holds for that
			// key.
			if (adapter.getItem(i) == setting.findPreference(key)) {
				// A view for the row is made and passed so the list handles the click as it would
				// a real tap.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		fail("no item " + key);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void pressOk() {
		Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		ok.performClick();
		waitFor(() -> true);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void autoLoginDecidesTheNextStart() {
		UserSetting setting = openSettings(logIn("小明"));
		CheckBoxPreference autoLogin = (CheckBoxPreference) setting.findPreference("autoLogin");
		// Auto-login is on after logging in, and each tap flips it.
		assertTrue(autoLogin.isChecked());
		click(setting, "autoLogin");
		assertFalse(autoLogin.isChecked());
		click(setting, "autoLogin");
		assertTrue(autoLogin.isChecked());

		// With auto-login on, a restart goes straight to MainMenu; with it off, the next restart
		// stops at Login.
		restart();
		setting = openSettings(next(MainMenu.class));
		click(setting, "autoLogin");
		assertFalse(((CheckBoxPreference) setting.findPreference("autoLogin")).isChecked());

		restart();
		next(Login.class);
	}

	@Test
	public void guestGetsTheRegisterDialog() {
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		UserSetting setting = openSettings(next(MainMenu.class));

		click(setting, "autoLogin");
		// For a guest the box turns off and the not-logged-in dialog appears instead.
		assertFalse(((CheckBoxPreference) setting.findPreference("autoLogin")).isChecked());
		assertEquals(text(R.string.string_notlongin), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		click(setting, "inviteFriend");
		assertEquals(text(R.string.string_notlongin), dialogMessage());
		pressOk();
		// Confirming that dialog starts Registration.
		assertEquals(Registration.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearCacheRemovesCachedFilesAndRecords() {
		UserSetting setting = openSettings(logIn("小明"));
		File moster = new File(Environment.getExternalStorageDirectory(), "moster");
		// The cache folder exists after logging in; clearing removes the whole moster folder, not
		// just the cache inside it.
		assertTrue(new File(moster, "cache/userface").isDirectory());

		click(setting, "clearCache");
		assertEquals(text(R.string.string_wait_clearall), dialogMessage());
		pressOk();
		// Clearing finishes in the background and ends with the done toast.
		waitFor(() -> text(R.string.string_clear_finsh).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(moster.exists());

		// The saved login went with the records.
		restart();
		next(Login.class);
	}

	@Test
	public void receiveNoticesIsKeptByTheServer() throws Exception {
		MainMenu menu = logIn("小明");
		UserSetting setting = openSettings(menu);
		CheckBoxPreference receive = (CheckBoxPreference) setting.findPreference("receiveNotify");
		// The box is set from the server's answer, which comes after the screen opens.
		waitFor(receive::isChecked);
		// The box flips at once on a tap; the server's answer is logged under "isreceivenotify".
		int answers = answers();
		click(setting, "receiveNotify");
		waitFor(() -> answers() > answers);
		assertFalse(receive.isChecked());

		// On opening, the screen asks the server.
		int asked = answers();
		setting = openSettings(menu);
		CheckBoxPreference again = (CheckBoxPreference) setting.findPreference("receiveNotify");
		waitFor(() -> answers() > asked);
		// The reopened screen takes the server's value, off, instead of a default.
		assertFalse(again.isChecked());
		int turnedOn = answers();
		click(setting, "receiveNotify");
		waitFor(() -> answers() > turnedOn);
		assertTrue(again.isChecked());

		serverDown();
		click(setting, "receiveNotify");
		// With the server down the tap shows the no-network toast.
		toasted(setting.getString(R.string.string_error_nonetwork));
	}

	@Test
	public void contactUsAndInvitesHandTheirIntentsOn() {
		UserSetting setting = openSettings(logIn("小明"));
		// The user name loads after the screen opens; the invite text below depends on it.
		waitFor(() -> Content.mUserName.equals("小明"));

		click(setting, "contactUs");
		Intent browse = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://app.example/contact.html", browse.getDataString());

		// The invite text is string_invitecontent followed by the user name.
		String invite = text(R.string.string_invitecontent) + "小明";
		click(setting, "inviteFriend");
		// Invite item 0 starts an SMS intent with the text in sms_body.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sms = shadowOf(setting).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(invite, sms.getStringExtra("sms_body"));

		click(setting, "inviteFriend");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 starts an intent that carries the mail intent in EXTRA_INTENT, with the text in
		// EXTRA_TEXT.
		Intent mail = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", mail.getDataString());
		assertEquals(invite, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	private static int answers() {
		return ShadowLog.getLogsForTag("isreceivenotify").size();
	}
}
