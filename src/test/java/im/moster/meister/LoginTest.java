/*
 * Covers the login screen. A registered user logs in online and later offline with the same uid
 * once the server is down. A guest enters by device and, after a restart, enters again offline
 * with the same uid. Empty fields and a wrong password each give their own toast.
 */
package im.moster.meister;

import static org.junit.Assert.*;

import android.widget.EditText;

import im.moster.AppHarness;
import im.moster.Content;
import im.moster.api.MosterAPIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

	/**
	 * Only fills both fields, so each case below sets both values and then clicks separately.
	 */
	private static void type(Login login, String name, String password) {
		((EditText) login.findViewById(R.id.txtName)).setText(name);
		((EditText) login.findViewById(R.id.txtPass)).setText(password);
	}

	@Test
	public void logsInOnlineThenOfflineFromTheSavedHash() throws Exception {
		logIn("小明", "secret");
		String uid = Content.mUid;
		assertFalse(Content.isGuest);

		// Back at Login later (auto-login turned off), with no server to ask
		serverDown();
		// Clearing the uid shows that the value checked later comes from the offline login, not
		// from the earlier session.
		Content.mUid = null;
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, "小明", "secret");
		login.findViewById(R.id.btnLogin).performClick();
		next(MainMenu.class);
		assertEquals(uid, Content.mUid);
	}

	@Test
	public void guestLogsInByDeviceAndKeepsTheSession() throws Exception {
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		next(MainMenu.class);
		assertTrue(Content.isGuest);
		String uid = Content.mUid;

		// Next start: the saved guest session leads to Login, and 访客 goes in without the server
		serverDown();
		restart();
		next(Login.class).findViewById(R.id.btnGuest).performClick();
		next(MainMenu.class);
		assertEquals(uid, Content.mUid);
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowTheirToasts() {
		// Registers 小明 straight through the API so that the wrong-password case has an existing
		// account whose password differs.
		MosterAPIHelper.getInstance().RegisterUser(RuntimeEnvironment.getApplication(), "secret", "小明", "", "");
		Robolectric.buildActivity(Logo.class).setup();
		Login login = next(Login.class);
		type(login, "小明", "");
		// An empty password and an empty name give the same string_empty toast; only both fields
		// filled with a wrong password give error 103.
		assertEquals(login.getString(R.string.string_empty), toastOf(login.findViewById(R.id.btnLogin)));
		type(login, "", "secret");
		assertEquals(login.getString(R.string.string_empty), toastOf(login.findViewById(R.id.btnLogin)));
		type(login, "小明", "wrong");
		assertEquals(login.getString(R.string.string_error_103), toastOf(login.findViewById(R.id.btnLogin)));
	}
}
