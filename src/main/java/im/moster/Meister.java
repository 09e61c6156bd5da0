/*
 * Application object, created before any screen. onCreate prepares the file and database
 * directories, points SmallDb at its database and stores the device's ANDROID_ID as Content.mImei.
 * Screens subscribe to the shared NotifyService through requestNotifyUpdates and leave with
 * removeNotifyService.
 */
package im.moster;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import im.moster.meister.MainMenu;
import im.moster.observer.NotifyService;
import im.moster.util.FileHolder;

import java.util.Observer;

import net.jaldato.oldmos.db.SmallDb;

/**
 * The application: the map engine shared by the screens and the background notice poll.
 */
public class Meister extends Application {

	private static final String TAG = "Meister";

	public BMapManager mBMapMan = null;
	// The map SDK's key
	public String mStrKey = "";

	private NotifyService mNotifyService = new NotifyService();

	@Override
	public void onCreate() {
		super.onCreate();
		FileHolder.CreatFileDir();
		FileHolder.CreatDbDir(getFilesDir().getAbsolutePath());
		// Runs after both FileHolder calls; SmallDb takes whatever Content.moster_db holds at this
		// point.
		SmallDb.getInstance().setDataBasePath(Content.moster_db);

		Content.mImei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void requestNotifyUpdates(Observer observer, MainMenu activity) {
		mNotifyService.addObserver(observer);
		// Adds the observer, then registers the activity; removeNotifyService only detaches the
		// observer and does not undo this registration.
		mNotifyService.register(activity);
	}

	public void removeNotifyService(Observer observer) {
		mNotifyService.deleteObserver(observer);
	}

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.d(TAG, "onGetNetworkState: " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d(TAG, "onGetPermissionState: " + iError);
		}
	}
}
