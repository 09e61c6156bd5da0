/*
 * Base for Robolectric tests that drive the app's screens against a local server started for each
 * test. Setup points the app at that server through the moster.server property and resets the
 * static session state and screen guards that survive between tests. Teardown drains queued
 * AsyncTasks and cancels the notice poll, which it finds by reflection inside Meister. The helpers
 * wait by idling the main looper in a polling loop while real background threads do their work, so
 * most of them depend on waitFor and its 20 second limit. AsyncTask.SERIAL_EXECUTOR serves as a
 * queue whose end can be marked with a no-op task.
 */
package im.moster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import im.moster.api.MosterAPIHelper;
import im.moster.meister.GeneralListActivity;
import im.moster.meister.InformationActivity;
import im.moster.meister.Login;
import im.moster.meister.Logo;
import im.moster.meister.MainMenu;
import im.moster.meister.PersonalActivity;
import im.moster.meister.PersonalInformationActivity;
import im.moster.meister.R;
import im.moster.meister.YanZhengWeiBo;
import im.moster.server.MosterServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: a fresh server stand-in and a fresh session for every test, and the means to follow
 * the app from screen to screen as a user does.
 */
public abstract class AppHarness {

	@Before
	public void startServer() throws Exception {
		// Port 0 lets MosterServer pick a free port; the port it returns goes into the property
		// that holds the app's server address.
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
		// Fresh arrays with the same shapes: three counters, and three rows of two.
		Content.notifyNum = new int[3];
		Content.notifyCount = 0;
		Content.notifyLastId = 0;
		Content.notifyUserLastId = 0;
		Content.selectItem = new int[3][2];
		// The screens opened once at a time free their guard with the process.
		PersonalActivity.fixImageClick = false;
		// The other two screens' guards are set by reflection; if a screen has no such field,
		// getDeclaredField throws and setup fails.
		for (Class<?> screen : List.of(InformationActivity.class, PersonalInformationActivity.class)) {
			Field once = screen.getDeclaredField("fixImageClick");
			once.setAccessible(true);
			// null target, because the fields are static.
			once.setBoolean(null, false);
		}
	}

	/**
	 * The app's process ends with the test. The tasks it queued with AsyncTask.execute (one at a
	 * time) end first, as one of them may bind the notice poll; then the poll is interrupted in
	 * its 15 s sleep, or let finish the request it is in, so that it touches nothing of the next
	 * test.
	 */
	@After
	public void endProcess() throws Exception {
		// Drains the queue first, so a task that starts the poll has done so before the poll is
		// looked up.
		settle();

		// Walks Meister's mNotifyService, its mStateHolder and the holder's mSearchTask; a renamed
		// field makes teardown fail with NoSuchFieldException.
		Field service = Meister.class.getDeclaredField("mNotifyService");
		service.setAccessible(true);
		Field holder = service.getType().getDeclaredField("mStateHolder");
		holder.setAccessible(true);
		// Assumes the application object is a Meister, since the field is read from it.
		Object state = holder.get(service.get(RuntimeEnvironment.getApplication()));
		Field task = state.getClass().getDeclaredField("mSearchTask");
		task.setAccessible(true);
		AsyncTask<?, ?, ?> poll = (AsyncTask<?, ?, ?>) task.get(state);
		// If no poll was ever started, the field is null and there is nothing to stop.
		if (poll != null) {
			// true interrupts the poll thread, which ends its sleep at once; a request already
			// under way can run to its end, and waitFor waits for that.
			poll.cancel(true);
			waitFor(() -> poll.getStatus() == AsyncTask.Status.FINISHED);
		}
	}

	/** Waits until the tasks the app queued with AsyncTask.execute have run and shown their results. */
	public static void settle() {
		// A no-op task queued behind everything already in the serial executor; once it is done,
		// every earlier task has finished doInBackground.
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		waitFor(marker::isDone);
		// Runs the onPostExecute calls posted after waitFor's last idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the tasks the app queued with AsyncTask.execute have done their background work;
	 * the main looper stays still, so nothing of it is shown yet. */
	public static void fetched() throws Exception {
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// Blocks without idling the looper, so posted results stay queued; throws TimeoutException
		// after 20 seconds.
		marker.get(20, TimeUnit.SECONDS);
	}

	/** Taps the footer under ten rows, and again once the next page is fetched but before it shows. */
	public static void tapTheFooterTwice(ListView list) throws Exception {
		// Position 10 with id -1 addresses the footer under ten rows.
		list.performItemClick(null, 10, -1);
		fetched();
		// The first page's result is still unshown here, so this tap meets the list as it was
		// before.
		list.performItemClick(null, 10, -1);
		fetched();
		// Shows both queued results.
		settle();
	}

	/** A finger held on the list's row past the long-press time and lifted, as a user long-presses. */
	public static void hold(ListView list, int row) {
		// The row must be laid out before its coordinates can be read.
		waitFor(() -> list.getChildCount() > row);
		View child = list.getChildAt(row);
		// Center of the row; x ignores the row's left edge, so it assumes the row starts at x 0.
		float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the looper clock to twice the long-press timeout, so the pending long-press
		// callback fires before the lift.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		// Reusing the down time keeps both events in one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background work runs for real meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 20 seconds from this call.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check, so results that background threads post to the main thread
			// get a chance to run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// Checked after the condition, so a success on the last pass still counts.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A short sleep lets background threads progress without a busy spin.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen the app starts, checks its class and opens it. */
	public static <T extends Activity> T next(Class<T> screen) {
		// peek leaves the intent queued; get then removes it, so the next call waits for a new
		// start.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Compares class names, so a subclass of the expected screen fails the check.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() brings the activity to resumed, with the intent it was started with.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}


	/** Waits for the next screen the app starts and gives its intent, without opening it. */
	public static Intent started() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for a toast with the text (then forgets it, so that the same text can be awaited again). */
	public static void toasted(String text) {
		// Looks only at the latest toast, so a wanted toast that another one follows is never
		// seen.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// reset clears all recorded toasts, so the shown-toast count starts again from zero.
		ShadowToast.reset();
	}

	/** Presses OK on the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> all = new ArrayList<String>();
		// Skips hidden and empty texts; depth-first recursion keeps the children's order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			all.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return all;
	}

	/** Registers a user at the server (password "secret"), as an earlier session did; returns {uid, token}. */
	public static String[] registerUser(String name, String invite) throws Exception {
		// The reply must carry uid and token, or getString throws.
		JSONObject reply = MosterAPIHelper.getInstance().RegisterUser(RuntimeEnvironment.getApplication(), "secret", name, invite, "");
		return new String[] { reply.getString("uid"), reply.getString("token") };
	}

	/** A user the server holds logs in from the app's start (Logo, Login) and reaches MainMenu. */
	public static MainMenu logIn(String name, String password) {
		// The reply is ignored, so a name that is already registered does not fail here.
		MosterAPIHelper.getInstance().RegisterUser(RuntimeEnvironment.getApplication(), password, name, "", "");
		// Logo is expected to start Login, which next then checks by class.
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
		// Clears only the session fields; the other Content statics keep their values.
		Content.mUid = null;
		Content.mToken = null;
		Content.isGuest = true;
		// Only set up; the screen it starts is left for next to pick up.
		Robolectric.buildActivity(Logo.class).setup();
	}

	/** The server can no longer be reached: its address now names a closed port. */
	public static void serverDown() throws Exception {
		// Binds a free port and closes it at once, so connections to that port are refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// The old server keeps running; only the app's address changes.
		System.setProperty("moster.server", "localhost:" + socket.getLocalPort());
	}

	/** Clicks the view and returns the text of the toast that follows. */
	public static String toastOf(View view) {
		// The count is read before the click, so only a new toast ends the wait, even one with the
		// same text as before.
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
		// Stamped with the current time, as a live fix is.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/** A picture file as a camera leaves it. */
	public static String jpeg() throws Exception {
		File file = File.createTempFile("picture", ".jpg");
		// An all-black 200 by 150 image saved as a JPEG in a new temp file on each call.
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	/** Another user (registered on first use, password "secret") posts "最<tag2>的小吃" "好吃" at the place
	 * 国家博物馆 at lat,lng (no position when both are 0), with a picture when asked; returns the user's
	 * {uid, token} with the post's poid. */
	public static JSONObject postAs(String name, String tag2, double lat, double lng, boolean picture) throws Exception {
		MosterAPIHelper api = MosterAPIHelper.getInstance();
		// Uses a null context; tries to log in first and registers only when the reply carries
		// SystemError.
		JSONObject user = api.LoginToSystem(null, name, "secret");
		if (user.has("SystemError"))
			user = api.RegisterUser(null, "secret", name, "", "device-" + name);
		// The position flag is true unless both coordinates are 0; tag 1 is empty, tag 3 is 小吃,
		// the description is 好吃 and the topic is "0".
		JSONObject post = api.doPost(null, user.getString("uid"), user.getString("token"), "", tag2, "小吃", "好吃", lat != 0 || lng != 0,
				String.valueOf(lat), String.valueOf(lng), picture ? jpeg() : "", "device-" + name, "国家博物馆", "0");
		// put returns the same object, so the login reply itself carries poid.
		return user.put("poid", post.getString("poid"));
	}

	/** A GPS fix at lat,lng, as the main menu receives it. */
	public static void locate(double lat, double lng) {
		fix(lat, lng);
		// Compares only the latitude with the value that was passed in.
		waitFor(() -> Content.mlocation != null && Content.mlocation.getLatitude() == lat);
	}

	/** Opens Discover (the main menu's first item). */
	public static GeneralListActivity discover(MainMenu menu) {
		((GridView) menu.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
		return next(GeneralListActivity.class);
	}

	/** Waits until the page of a paged screen (Discover: 0 near, 1 rank, 2 new) shows count posts, and
	 * returns its list. */
	public static ListView shows(FragmentActivity discover, int page, int count) {
		// The tag FragmentPagerAdapter gives a page fragment: the pager's id followed by the
		// position.
		String tag = "android:switcher:" + R.id.pager + ":" + page;
		waitFor(() -> {
			ListFragment list = (ListFragment) discover.getSupportFragmentManager().findFragmentByTag(tag);
			// Footers are subtracted so that count is posts only; the checks before it cover
			// fragments not yet created or shown.
			return list != null && list.getView() != null && list.getListView().getAdapter() != null
					&& list.getListView().getAdapter().getCount() - list.getListView().getFooterViewsCount() == count;
		});
		return ((ListFragment) discover.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
	}

	/** The sign-in screen the app opened binds Weibo: its WebView loads nothing here, so its client is
	 * told that the page the stand-in gave started loading, as a real page load tells it. */
	public static void bindWeibo() {
		// Expects YanZhengWeiBo to be the next screen started.
		YanZhengWeiBo bind = next(YanZhengWeiBo.class);
		WebView web = (WebView) bind.findViewById(R.id.web);
		// Replays the last loaded URL as a page start; when it begins with the callback address,
		// the exchange starts.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// The task calls finish() on both success and failure, so this wait ends either way.
		waitFor(bind::isFinishing);
	}
}
