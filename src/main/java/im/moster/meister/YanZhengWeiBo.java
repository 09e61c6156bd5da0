/*
 * Runs the OAuth sign-in for Weibo in a WebView and stores the resulting token pair. onCreate
 * first checks SmallDb and leaves at once when a pair is already stored. Otherwise it loads the
 * authorization page, and the WebViewClient watches every page start for the callback address. The
 * first match hands the verifier to LookupTask, which does the exchange off the main thread,
 * writes the pair, shows the outcome and finishes the screen.
 */
package im.moster.meister;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import im.moster.Content;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONObject;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;

/**
 * Binds the user's Sina Weibo account. The sign-in page is shown in a WebView; when it returns to
 * CALLBACK_URL with an oauth_verifier, the verifier is exchanged for the access token, which is
 * kept in SmallDb "weibo" under Content.mUid as {"weibo_token", "weibo_secret"} for the share and
 * invite code.
 */
public class YanZhengWeiBo extends Activity {

	// The address the sign-in page returns to. It is never shown: the WebViewClient catches it.
	private static final String CALLBACK_URL = "http://app.example/weibo_callback";

	private WebView web;
	private ProgressDialog pd;
	/**
	 * Used both for the authorization address and for the later token exchange.
	 */
	private Weibo mWeibo = new Weibo();
	/**
	 * Guards against a second exchange if the callback address starts loading again.
	 */
	private boolean inTask = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		JSONObject json = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
		// Both keys are required; a record with only one counts as unbound, and sign-in starts
		// again.
		if (json != null && json.has("weibo_token") && json.has("weibo_secret")) {
			Toast.makeText(getApplicationContext(), getText(R.string.string_have_binded_weibo), Toast.LENGTH_SHORT).show();
			// return skips the WebView setup once finish() is called.
			finish();
			return;
		}

		pd = new ProgressDialog(this);
		pd.setMessage(getText(R.string.string_loading_webpage));
		pd.show();

		web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The sign-in page hands the verifier back by opening the callback address.
				if (url.startsWith(CALLBACK_URL) && !inTask) {
					inTask = true;
					view.stopLoading();
					// If the address has no oauth_verifier, getQueryParameter gives null, and that
					// null is passed to the exchange as it is.
					new LookupTask().execute(Uri.parse(url).getQueryParameter("oauth_verifier"));
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on every finished page, including each redirect of the sign-in flow.
				pd.dismiss();
			}
		});
		web.loadUrl(mWeibo.getAuthorizationURL(CALLBACK_URL));
	}

	private class LookupTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A network call, so it runs in doInBackground; any failure in the exchange or the
				// store is printed and reported as false.
				AccessToken accessToken = mWeibo.getOAuthAccessToken(params[0]);
				JSONObject json = new JSONObject();
				json.put("weibo_token", accessToken.getToken());
				json.put("weibo_secret", accessToken.getTokenSecret());
				// The insert's own result decides which toast is shown.
				return SmallDb.getInstance().InsertDb("weibo", Content.mUid, null, json);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean binded) {
			// The exchange can finish before any page has finished loading, so the dialog is
			// dismissed here too.
			pd.dismiss();
			if (binded) {
				Toast.makeText(getApplicationContext(), getText(R.string.string_binded_weibo), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getText(R.string.string_binded_weibo_fail), Toast.LENGTH_SHORT).show();
			}
			// The screen closes on success and on failure alike.
			finish();
		}
	}
}
