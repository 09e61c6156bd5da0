package im.moster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import im.moster.api.MosterAPIHelper;
import im.moster.meister.Login;
import im.moster.meister.Logo;
import im.moster.meister.MainMenu;
import im.moster.meister.R;
import im.moster.server.MosterServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: a fresh server stand-in and a fresh session for every test, and the means to follow
 * the app from screen to screen as a user does.
 */
public abstract class AppHarness {

	@Before
	public void startServer() throws Exception {
		System.setProperty("moster.server", "localhost:" + MosterServer.start(0, "stubs/server/data"));
		// The app's shared state outlives a test in Robolectric's class loader.
		Content.mUid = null;
		Content.mToken = null;
		Content.isGuest = true;
		Content.mOtherUid = null;
		Content.mUserName = "";
		Content.mlocation = null;
		Content.locatString = "";
		Content.mDisplay = null;
		Content.meister = null;
		Content.isRunning = false;
		Content.notifyNum = new int[3];
		Content.notifyCount = 0;
		Content.notifyLastId = 0;
		Content.notifyUserLastId = 0;
		Content.selectItem = new int[3][2];
	}

	/** The process ends with the test: its notice poll must not go on polling in the next one. */
	@After
	public void stopNoticePoll() throws Exception {
		Field service = Meister.class.getDeclaredField("mNotifyService");
		service.setAccessible(true);
		Field holder = service.getType().getDeclaredField("mStateHolder");
		holder.setAccessible(true);
		Object state = holder.get(service.get(RuntimeEnvironment.getApplication()));
		Method clear = state.getClass().getDeclaredMethod("clearRunningTask");
		clear.setAccessible(true);
		clear.invoke(state);
	}

	/** Runs the main looper until the condition holds; background work runs for real meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen the app starts, checks its class and opens it. */
	public static <T extends Activity> T next(Class<T> screen) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}


	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> all = new ArrayList<String>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			all.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return all;
	}

	/** A user the server holds logs in from the app's start (Logo, Login) and reaches MainMenu. */
	public static MainMenu logIn(String name, String password) {
		MosterAPIHelper.getInstance().RegisterUser(RuntimeEnvironment.getApplication(), password, name, "", "");
		Robolectric.buildActivity(Logo.class).setup();
		Login login = next(Login.class);
		((EditText) login.findViewById(R.id.txtName)).setText(name);
		((EditText) login.findViewById(R.id.txtPass)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return next(MainMenu.class);
	}

	public static MainMenu logIn(String name) {
		return logIn(name, "secret");
	}

	/** The app starts again, as a new process: the session is gone, the saved data stays. */
	public static void restart() {
		Content.mUid = null;
		Content.mToken = null;
		Content.isGuest = true;
		Robolectric.buildActivity(Logo.class).setup();
	}

	/** The server can no longer be reached: its address now names a closed port. */
	public static void serverDown() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("moster.server", "localhost:" + socket.getLocalPort());
	}

	/** Clicks the view and returns the text of the toast that follows. */
	public static String toastOf(View view) {
		int shown = ShadowToast.shownToastCount();
		view.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A GPS fix, as Android hands it to the app (the main looper still has to run). */
	public static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/** A photo as the gallery or the camera holds it: a 200x150 JPEG file. */
	public static File jpeg() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
