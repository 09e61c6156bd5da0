/*
 * Drives the main menu. A location fix becomes a street address in the header, and a failed
 * look-up shows the coordinates and retries later. The grid items and the notice button open their
 * screens, and a guest is steered to log in. Notices from another user raise one system
 * notification. Exiting through Back removes the notice observer, stops location and calls
 * System.exit. Results arrive asynchronously, so tests wait for them or idle the main looper
 * before asserting.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.Meister;
import im.moster.api.MosterAPIHelper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Observable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppHarness {

	@Test
	public void aFixBecomesTheNearestAddressAndTheIconLooksItUpAgain() {
		MainMenu menu = logIn("alice");
		TextView position = (TextView) menu.findViewById(R.id.positionMe);
		fix(39.9045, 116.4000);
		// The first fix is looked up at once, and the address is stored in Content.locatString as
		// well as in the header.
		waitFor(() -> position.getText().toString().equals("北京市东城区东长安街16号"));
		assertEquals("北京市东城区东长安街16号", Content.locatString);

		// a later fix only replaces the location; the icon looks the address up for it
		fix(39.9147, 116.4108);
		idle();
		assertEquals("北京市东城区东长安街16号", position.getText().toString());
		menu.findViewById(R.id.positionIcon).performClick();
		waitFor(() -> position.getText().toString().equals("北京市东城区王府井大街"));
		assertEquals("北京市东城区王府井大街", Content.locatString);
	}

	@Test
	public void withNoPlaceNearTheCoordinatesShowAndTheLookUpRetries() {
		MainMenu menu = logIn("alice");
		TextView position = (TextView) menu.findViewById(R.id.positionMe);
		fix(31.23, 121.47);
		idle();
		// With no address near these coordinates, the header shows them as text and locatString
		// stays empty.
		assertEquals("31.23, 121.47", position.getText().toString());
		assertEquals("", Content.locatString);

		// walking to a known place: the retry 15 s later finds its address
		fix(39.9031, 116.3976);
		// Moves the main looper's clock on by 15 s so that the delayed retry runs, now with the
		// newer fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("北京市东城区天安门广场", position.getText().toString());
	}

	@Test
	public void theSixItemsAndTheNoticeButtonOpenTheirScreens() {
		MainMenu menu = logIn("alice");
		GridView grid = (GridView) menu.findViewById(R.id.GridView);
		Class<?>[] screens = { GeneralListActivity.class, ToplicActivity.class, QuickPoster.class,
				SearchMainActivity.class, PersonalActivity.class, UserSetting.class };
		for (int i = 0; i < screens.length; i++) {
			// Position i with id i must open screens[i]. Each click's Intent is checked before the
			// next click.
			grid.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}
		menu.findViewById(R.id.notifyBtn).performClick();
		assertEquals(NotifyActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void aGuestGetsTheRegisterOrLogInDialogForPersonal() {
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		MainMenu menu = next(MainMenu.class);
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 4, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.string_notlongin), shadowOf(dialog).getMessage().toString());
		// Only the dialog appears; no screen starts until a button is chosen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// The neutral button starts Login and finishes the menu.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Login.class.getName(), started().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aMessageAndACommentFromAnotherUserBecomeANotification() {
		MosterAPIHelper api = MosterAPIHelper.getInstance();
		JSONObject alice = api.RegisterUser(null, "secret", "alice", "", "device-alice");
		JSONObject bob = api.RegisterUser(null, "secret", "bob", "", "device-bob");
		String aliceUid = alice.optString("uid");
		// This is alice's own post. Bob's comment on it and his message to her give her one
		// comment notice and one message notice.
		String poid = api.doPost(null, aliceUid, alice.optString("token"), "北京", "好吃", "烤鸭", "", false, "", "", null,
				"device-alice", "", "0").optString("poid");
		api.doComment(null, bob.optString("uid"), bob.optString("token"), poid, "真香");
		api.SendMessage(null, bob.optString("uid"), bob.optString("token"), aliceUid, "一起去吗？");

		MainMenu menu = logIn("alice");
		NotificationManager notifications = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
		// All pending notices arrive as a single notification, not one per notice.
		waitFor(() -> shadowOf(notifications).size() == 1);
		// two system notices, the comment and the message
		assertArrayEquals(new int[] { 2, 1, 1 }, Content.notifyNum);
		// The button shows the sum of the counts: 2 + 1 + 1 = 4.
		assertEquals("4", ((TextView) menu.findViewById(R.id.notifyBtn)).getText().toString());
		Notification notice = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(menu.getString(R.string.string_new_notify), notice.tickerText.toString());

		// Replays the notification's saved Intent into ConvertToInfo, which must then start
		// NotifyActivity.
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		Robolectric.buildActivity(ConvertToInfo.class, tap).setup();
		assertEquals(NotifyActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void backAsksToExitAndOkStopsLocationMapAndNoticesFirst() throws Exception {
		MainMenu menu = logIn("alice");
		Meister app = (Meister) menu.getApplication();
		// Reads the app's private mNotifyService field by reflection. Waiting for exactly one
		// observer shows the logged-in menu has subscribed.
		Field service = Meister.class.getDeclaredField("mNotifyService");
		service.setAccessible(true);
		Observable notices = (Observable) service.get(app);
		waitFor(() -> notices.countObservers() == 1);

		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.string_exit_queding), shadowOf(dialog).getMessage().toString());
		// The negative button closes the dialog and leaves the menu open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(menu.isFinishing());

		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Allows every permission but turns System.exit into an exception carrying the status, so
		// the test can see exit(0) while the JVM keeps running.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(noExit);
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Reached only if OK returned without calling exit.
			fail("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The notice observer must be gone after exit.
		assertEquals(0, notices.countObservers());
		// the menu takes no more fixes
		fix(39.9045, 116.4000);
		idle();
		assertNull(Content.mlocation);
	}

	/**
	 * Runs the tasks already due on the main looper without moving its clock, so delayed work such
	 * as the 15 s retry does not run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
