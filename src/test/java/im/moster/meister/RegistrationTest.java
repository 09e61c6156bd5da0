/*
 * Drives the registration screen under Robolectric with the AppHarness helpers. open creates the
 * inviter account through MosterAPIHelper, then walks from Logo through Login to Registration.
 * type fills the name, password and invite-code fields before each tap. One test registers and
 * then logs in again with the server down. The other checks the toast for each kind of refused
 * form.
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
public class RegistrationTest extends AppHarness {

	/** From the app's start to the registration form, with 老王 already on the server as inviter. */
	private static Registration open() {
		// The inviter is created straight through the API before any screen opens, so the server
		// already knows that name when the form sends it as the invite code.
		MosterAPIHelper.getInstance().RegisterUser(RuntimeEnvironment.getApplication(), "pw", "老王", "", "");
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class).findViewById(R.id.btnReg).performClick();
		return next(Registration.class);
	}

	private static void type(Registration form, String name, String password, String code) {
		((EditText) form.findViewById(R.id.txtName)).setText(name);
		((EditText) form.findViewById(R.id.txtPass)).setText(password);
		((EditText) form.findViewById(R.id.txtCode)).setText(code);
	}

	@Test
	public void registersAndThenLogsInOfflineWithTheSavedHash() throws Exception {
		Registration form = open();
		type(form, "小明", "secret", "老王");
		form.findViewById(R.id.btnLogin).performClick();
		next(MainMenu.class);
		assertFalse(Content.isGuest);
		String uid = Content.mUid;

		// With the server down the second login cannot reach it, so getting the same Content.mUid
		// shows the app logged in from what the first login left on the device.
		serverDown();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtName)).setText("小明");
		((EditText) login.findViewById(R.id.txtPass)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		next(MainMenu.class);
		assertEquals(uid, Content.mUid);
	}

	@Test
	public void formRulesAndServerRefusalsShowTheirToasts() {
		Registration form = open();
		type(form, "小明", "", "");
		assertEquals(form.getString(R.string.string_empty), toastOf(form.findViewById(R.id.btnLogin)));
		type(form, "小明", "secret", "小明");
		// A code equal to the typed name is refused with this message.
		assertEquals("邀请人和注册名不能一样", toastOf(form.findViewById(R.id.btnLogin)));
		type(form, "老王", "secret", "");
		// The name already registered in open is refused by the server, and the toast shows
		// string_error_104.
		assertEquals(form.getString(R.string.string_error_104), toastOf(form.findViewById(R.id.btnLogin)));
	}
}
