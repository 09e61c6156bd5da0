/*
 * Static fields every screen reads and writes: the login session, the device id, the last
 * location, the notice counters and the list filters. They start at their defaults in each new
 * process, and nothing here saves them.
 */
package im.moster;

import android.location.Location;
import android.view.Display;

/**
 * The app's shared state: the session, the last location fix, the notice counters and the list
 * filters.
 */
public class Content {

	public static String mUid = null;
	public static String mToken = null;
	// A new user is a guest until logged in.
	public static boolean isGuest = true;
	public static String mOtherUid = null;
	public static String mUserName = "";
	public static String mImei = null;

	public static Location mlocation = null;
	public static String locatString = "";
	public static Display mDisplay = null;
	public static Meister meister = null;
	/**
	 * Meister.onCreate hands this to SmallDb as the database path, after both FileHolder calls
	 * have run.
	 */
	public static String moster_db = null;
	public static boolean isRunning = false;

	// [0] system notices, [1] comment notices, [2] private messages
	public static int[] notifyNum = new int[3];
	public static int notifyCount = 0;
	public static int notifyLastId = 0;
	public static int notifyUserLastId = 0;

	// [screen][0] time filter, [screen][1] distance filter; screens Near, Rank, New
	public static int[][] selectItem = new int[3][2];
}
