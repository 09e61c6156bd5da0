/*
 * Downloads a new APK from the configured server into external storage and hands it to the package
 * installer, while sending the user straight on to the login or main menu screen. onCreate starts
 * the background download, then opens the next screen and finishes at once. DownloadTask records
 * the outcome in ErrorCode on the background thread and turns it into a toast or an install intent
 * on the UI thread.
 */
package im.moster.meister;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import im.moster.Content;
import im.moster.MosterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AutoUpdate extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DownloadTask task = new DownloadTask();
		task.execute();
		GetActivity();
	}

	private void GetActivity() {
		Intent intent;
		// Guests go to Login; signed-in users go to MainMenu.
		if (Content.isGuest == true) {
			intent = new Intent(getApplicationContext(), Login.class);
		} else {
			intent = new Intent(getApplicationContext(), MainMenu.class);
		}
		startActivity(intent);
		finish();
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * 0 is success, 1 means the target path is a directory, 2 covers any exception during the
		 * download and 3 a reply other than 200; onPostExecute maps each code to a toast or to the
		 * install.
		 */
		private int ErrorCode = 0;
		private String SDCard = "";

		@Override
		protected Void doInBackground(Void... arg0) {
			SDCard = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File apkFile = new File(SDCard + "/" + "moster/tmp"
					+ "/download.apk");
			// A leftover file is deleted so the download writes a new one; a directory with that
			// name cannot be replaced, so the download is skipped.
			if (apkFile.exists()) {
				if (apkFile.isDirectory() == false) {
					apkFile.delete();
					apkFile = new File(SDCard + "/"
							+ "moster/tmp"
							+ "/download.apk");
				} else {
					ErrorCode = 1;
				}
			}
			if (ErrorCode == 0) {
				try {
					String URL = "http://" + MosterSettings.getServer() + "/auto/download.apk";
					HttpGet httpRequest = new HttpGet(URL);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream inputStream = httpResponse.getEntity()
								.getContent();
						FileOutputStream outstream = new FileOutputStream(
								apkFile);
						// Copies in 8 KB chunks until read returns -1 at the end of the stream.
						byte[] data = new byte[8192];
						int length = -1;
						while ((length = inputStream.read(data)) != -1) {
							outstream.write(data, 0, length);
						}
						outstream.close();
						inputStream.close();
						return null;
					} else {
						ErrorCode = 3;
						return null;
					}
				} catch (Exception e) {
					ErrorCode = 2;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			switch (ErrorCode) {
			case 1:
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.string_nothave_sd),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.string_error_nonetwork),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.string_docomment_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// Rebuilds the path used in doInBackground, since only SDCard is kept as a field.
				Uri uri = Uri.fromFile(new File(SDCard + "/"
						+ "moster/tmp"
						+ "/download.apk"));
				Intent apk = new Intent(Intent.ACTION_VIEW);
				// This MIME type makes the view intent open the system package installer for the
				// downloaded file.
				apk.setDataAndType(uri, "application/vnd.android.package-archive");
				startActivity(apk);
				finish();
				break;
			}
		}
	}
}
