/*
 * Boots the app under Robolectric the way a launcher would. It follows each activity that starts
 * another until one starts nothing within two seconds, then prints that last screen's texts and
 * saves a PNG of its decor view. The server address is read from the moster.server system
 * property. When that property is absent, a local server is started over the stub data folder
 * first, so the property is set before any activity is built.
 */
package im.moster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import im.moster.server.MosterServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: launches the manifest's launcher activity, follows the screens
 * it opens until one stays, prints that screen's texts and writes it to target/start.png. Without
 * -Dmoster.server it starts the server stand-in itself. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		if (System.getProperty("moster.server") == null)
			System.setProperty("moster.server", "localhost:" + MosterServer.start(0, "stubs/server/data"));
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Each pass builds the activity named by the pending intent and takes it to resumed. It
		// then idles the main looper in 20 ms steps for up to two seconds, waiting for another
		// activity to start. A null next intent ends the loop, and screen is left holding the
		// activity that stayed.
		while (intent != null) {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			long settled = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < settled && shadowOf(app).peekNextStartedActivity() == null) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
		// screen is only non-null if the loop ran at least once, which needs the manifest to
		// declare a launcher activity.
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : AppHarness.texts(root))
			System.out.println("  " + text);
		// The bitmap takes the decor view's laid-out size; native graphics mode is what gives the
		// PNG real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}
}
