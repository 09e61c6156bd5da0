/*
 * Polls in the background for notification counts and passes them to observers. register stores
 * the MainMenu activity and posts the first SearchTask; each task sleeps, 0 ms on the first run
 * and 15 s afterwards, sends any pending read receipt and, when no count is held and the network
 * is up, fetches three counts into Content.notifyNum and Content.notifyCount. onPostExecute
 * notifies observers when the count came from the server, then starts the next task, so one task
 * follows another without end.
 */
package im.moster.observer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import im.moster.Content;
import im.moster.MosterSettings;
import im.moster.api.MosterAPIHelper;
import im.moster.meister.MainMenu;
import im.moster.util.UserMessageHelper;

import java.util.Observable;

public class NotifyService extends Observable {

	private static final String TAG = "NotifyService";
	private static final boolean DEBUG = MosterSettings.DEBUG;

	/**
	 * mSearchTask is set on the first start and never reset to null, so later register calls only
	 * replace the activity and handler.
	 */
	private StateHolder mStateHolder = new StateHolder(); 

	/**
	 * True only until the first getSleepTimeInMs call, which makes the first poll run at once.
	 */
	private boolean mRequestedFirstSearch = true;
	private Handler mHandler;
	private MainMenu mActivity;

	public void register(MainMenu activity) {
		mActivity = activity;
		mHandler = new Handler();

		if (!mStateHolder.getIsRunningTask()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					startTask(getSleepTimeInMs());
				}
			});
		}
	}


	private void startTask(long sleepTimeInMs) { 
		if (DEBUG) Log.d(TAG, "SearchTask Start!");

		mStateHolder.startTask(sleepTimeInMs);
	}

	private void stopTask() { 
		if (DEBUG) Log.d(TAG, "SearchTask Stop!");

		mStateHolder.clearRunningTask();
	}

	private long getSleepTimeInMs() {
		long sleepTime = 0;
		if (!mRequestedFirstSearch) { 
			sleepTime = 15 * 1000;
		} else {
			mRequestedFirstSearch = false; 
			sleepTime = 0;
		}                

		return sleepTime;
	}

	private class StateHolder {
		private SearchTask mSearchTask;

		public boolean getIsRunningTask() {
			return mSearchTask != null;
		}

		public void clearRunningTask() {
			// Called from onPostExecute after the task has finished, so cancel has nothing left to
			// stop.
			if (mSearchTask != null) { mSearchTask.cancel(false); }
		}

		public void startTask(long sleepTimeInMs) {
			mSearchTask = new SearchTask(sleepTimeInMs);
			// Its own thread: the task sleeps 15 s, and execute() would hold up every other
			// AsyncTask of the app behind it.
			mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class SearchTask extends AsyncTask<Void, Void, Integer> {
		private long mSleepTimeInMs;
		/**
		 * Becomes false only when server counts were parsed during this run.
		 */
		private boolean isNotify = true;

		public SearchTask(long sleepTimeInMs) {
			mSleepTimeInMs = sleepTimeInMs;
		}

		@Override
		protected Integer doInBackground(Void... params) { 
			Integer NotifyCount = 0;

			try {
				if (mSleepTimeInMs > 0) { 
					if (DEBUG) Log.d(TAG, "SearchTask sleep in " + mSleepTimeInMs); 
					Thread.sleep(mSleepTimeInMs); 
				}

				if (DEBUG) Log.d(TAG, "SearchTask Start, NotifyCount: " + Content.notifyCount);

				boolean NeedSend = false;
				// If a pending receipt cannot be sent, NeedSend skips the count query this round
				// and the receipt is retried on the next pass.
				if(UserMessageHelper.CheckReceipt()){
					String ImId = UserMessageHelper.GetLastId();
						if (UserMessageHelper.SendReceipt(mActivity, ImId)) {
							UserMessageHelper.RemoveReceiptCache();
						} else {
							NeedSend = true;
						}
				}
				// The server is asked only while no unread count is held, so a non-zero
				// Content.notifyCount blocks polling until other code resets it.
				if (Content.notifyCount == 0 && !NeedSend && hasInternet(mActivity)) {
					String jsonString = MosterAPIHelper.getInstance().GetAllNotifyCount(mActivity,Content.mUid,Content.mToken,
							String.valueOf(Content.notifyLastId).toString().trim());
					if (DEBUG) Log.d(TAG, "SearchTask, NotifyCount from Server: "+ jsonString);

					if (jsonString != null) {
						// Expects at least three comma-separated integers, for example "2, 0,5"
						// gives notifyNum 2, 0, 5 and a count of 7; fewer parts or a non-number
						// throws and the catch returns 0.
						String[] str = jsonString.split(",");
						Content.notifyNum[0] = Integer.valueOf(str[0].trim());
						Content.notifyNum[1] = Integer.valueOf(str[1].trim());
						Content.notifyNum[2] = Integer.valueOf(str[2].trim());
						Content.notifyCount = Content.notifyNum[0] + Content.notifyNum[1]+ Content.notifyNum[2];
						isNotify = false;
					}
				}

				if (DEBUG) Log.d(TAG, "SearchTask End, NotifyCount: " + Content.notifyCount);
				return Content.notifyCount;
			} catch (Exception ex) { 
				if (DEBUG) Log.e(TAG, "SearchTask Exception:" + ex.toString()); 
				return NotifyCount;
			}
		}

		@Override
		protected void onPostExecute(Integer NotifyCount) {
			// A count still held from an earlier run does not notify again, because isNotify stays
			// true.
			if (NotifyCount > 0 && (!isNotify)) {
				isNotify = true;
				if (DEBUG) Log.d(TAG, "onNotifyCountChanged: " + NotifyCount); 
				setChanged();            
				notifyObservers(NotifyCount);
			}

			stopTask();
			// Any later call gets the 15 s delay.
			startTask(getSleepTimeInMs());
		}
	}

	public boolean hasInternet(Activity act) {
		boolean res = false;

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// True only when an active network exists and reports itself connected.
		if (ni != null && ni.isConnected()) {
			res = true;
		}

		return res;

	}

}
