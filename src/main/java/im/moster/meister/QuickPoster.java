package im.moster.meister;

import android.app.Activity;

// SKELETON
public class QuickPoster extends Activity {
	public static QuickPoster mThis;
	public boolean isGPS = false;
	public boolean OnlyLocal = false;
	public String tempLoc = "";
	public String tempLoclatitude = "";
	public String tempLoclongitude = "";
}
