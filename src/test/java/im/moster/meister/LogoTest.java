package im.moster.meister;

import static org.junit.Assert.*;

import im.moster.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoTest extends AppHarness {

	@Test
	public void newUserIsLedFromLogoToLogin() {
		Robolectric.buildActivity(Logo.class).setup();
		Login login = next(Login.class);
		assertNotNull(login.findViewById(R.id.btnLogin));
	}
}
