package im.moster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/**
	 * Lets the tasks the app queued with AsyncTask.execute (one at a time) end within this test:
	 * left over, one would end in the next test and act on its state (MainMenu's BindNotifyTask
	 * clears the notice counters).
	 */
	@After
	public void finishQueuedTasks() {
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		waitFor(marker::isDone);
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Registers a user at the server (password "secret"), as an earlier session did; returns {uid, token}. */
	public static String[] registerUser(String name, String invite) throws Exception {
		JSONObject reply = MosterAPIHelper.getInstance().RegisterUser(RuntimeEnvironment.getApplication(), "secret", name, invite, "");
		return new String[] { reply.getString("uid"), reply.getString("token") };
	}

	/** From the app's start, logs in as a registered user and opens the main menu. */
	public static MainMenu logIn(String name) {
		Robolectric.buildActivity(Logo.class).setup();
		Login login = next(Login.class);
		((EditText) login.findViewById(R.id.txtName)).setText(name);
		((EditText) login.findViewById(R.id.txtPass)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		return next(MainMenu.class);
	}

	/** Waits for the next intent the app starts and returns it, opening no screen. */
	public static Intent started() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
