/*
 * Checks where the splash screen leads. A new user goes to Login. A saved login goes straight to
 * the main menu as the same non-guest uid, and the saved-login file is left closed. The no-GPS
 * toast appears only when both GPS and network location are off.
 */
package im.moster.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import im.moster.AppHarness;
import im.moster.Content;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoTest extends AppHarness {

	@Test
	public void newUserIsLedFromLogoToLogin() {
		Robolectric.buildActivity(Logo.class).setup();
		Login login = next(Login.class);
		assertNotNull(login.findViewById(R.id.btnLogin));
	}

	@Test
	public void savedLoginGoesStraightToMainMenu() throws Exception {
		logIn("小明", "secret");
		String uid = Content.mUid;
		restart();
		next(MainMenu.class);
		assertEquals(uid, Content.mUid);
		assertFalse(Content.isGuest);
		// the saved login's file is read and closed
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("lastuser.sdb"));
	}

	@Test
	public void noLocationProviderShowsTheNoGpsToast() {
		ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		String noGps = RuntimeEnvironment.getApplication().getString(R.string.string_not_have_gps_info);
		// With GPS off but the network provider on, the toast must not appear.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class);
		assertNotEquals(noGps, ShadowToast.getTextOfLatestToast());

		// With both providers off, the latest toast must be the no-GPS text.
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildActivity(Logo.class).setup();
		next(Login.class);
		assertEquals(noGps, ShadowToast.getTextOfLatestToast());
	}
}
