/*
 * Tests AutoUpdate, which is started after a login and hands control back to MainMenu. If the
 * server's data holds an update package, AutoUpdate must save it under moster/tmp on external
 * storage and open it with the package installer. If there is no package, it must toast the error
 * string and start nothing else.
 */
package im.moster.meister;

import static im.moster.meister.UserSettingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import im.moster.AppHarness;
import im.moster.server.MosterServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest extends AppHarness {

	/** Starts the update as an Intent would, after the screen it hands back to. */
	private static void startUpdate() {
		Robolectric.buildActivity(AutoUpdate.class).setup();
		// next consumes the MainMenu start, so the later started-activity checks see only what
		// comes after it.
		next(MainMenu.class);
	}

	@Test
	public void downloadsTheServersPackageAndHandsItToTheInstaller() throws Exception {
		// The server's operator has put an update package in its data folder.
		Path data = Files.createTempDirectory("data");
		for (File file : new File("stubs/server/data").listFiles())
			Files.copy(file.toPath(), data.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		byte[] apk = "PK update package".getBytes(StandardCharsets.UTF_8);
		Files.write(data.resolve("download.apk"), apk);
		// A second server is started on this folder, and the property is repointed before logIn so
		// the app's requests reach it.
		System.setProperty("moster.server", "localhost:" + MosterServer.start(0, data.toString()));

		logIn("小明");
		startUpdate();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File saved = new File(Environment.getExternalStorageDirectory(), "moster/tmp/download.apk");
		// The installer must be handed the very file that was saved, and that file must hold
		// exactly the bytes the server was given.
		assertEquals(saved.getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void withoutAPackageItSaysTheUpdateFailed() {
		logIn("小明");
		startUpdate();
		waitFor(() -> text(R.string.string_docomment_error).equals(ShadowToast.getTextOfLatestToast()));
		// On failure, no installer intent may follow the toast.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}
}
