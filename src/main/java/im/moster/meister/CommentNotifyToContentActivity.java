/*
 * Relay screen with no layout of its own. onCreate checks the PostId extra and starts LookupTask,
 * which shows a progress dialog, fetches the post with GetPost off the UI thread, copies its
 * fields into the extras ContentActivity reads and starts that screen. The activity then finishes
 * whether or not this worked.
 */
package im.moster.meister;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;

import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

/**
 * The post of a comment notice: loads the post given by the extra PostId (PostUser is who
 * commented) and shows it on ContentActivity with the extras a list row sends, then closes.
 */
public class CommentNotifyToContentActivity extends FragmentActivity {

	private ProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// A missing, empty or blank PostId shows string_nopostid and closes without any request.
		if (extras == null || extras.getString("PostId") == null || extras.getString("PostId").trim().length() == 0) {
			Toast.makeText(this, getText(R.string.string_nopostid), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// PostUser only fills the progress message; when it is absent, that message shows null.
		new LookupTask(extras.getString("PostUser")).execute(extras.getString("PostId").trim());
	}

	private class LookupTask extends AsyncTask<String, Void, JSONObject> {
		private String PostUser;

		public LookupTask(String postUser) {
			PostUser = postUser;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(CommentNotifyToContentActivity.this);
			pd.setMessage(String.format(getString(R.string.string_loadingpost), PostUser));
			pd.setIndeterminate(true);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return MosterAPIHelper.getInstance().GetPost(CommentNotifyToContentActivity.this, Content.mUid, Content.mToken, params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			pd.dismiss();
			// No reply passes code 0 to ShowApiExpception; a reply with SystemError passes its own
			// code.
			if (result == null || result.has("SystemError")) {
				MosterAPIException.ShowApiExpception(CommentNotifyToContentActivity.this,
						result == null ? 0 : result.optInt("SystemError"));
			} else {
				try {
					// Only the first Results entry is used.
					JSONObject jsonobj = result.getJSONArray("Results").getJSONObject(0);
					Bundle bundle = new Bundle();
					// src 0 means the post was not opened from the favourites, so ContentActivity
					// offers to add it.
					bundle.putInt("src", 0);
					bundle.putInt("pouid", jsonobj.getInt("pouid"));
					bundle.putInt("PoId", jsonobj.getInt("poid"));
					bundle.putString("PoTag1", jsonobj.getString("potag1"));
					bundle.putString("PoTag2", jsonobj.getString("potag2"));
					bundle.putString("PoTag3", jsonobj.getString("potag3"));
					bundle.putString("PostTitle", jsonobj.getString("potitle"));
					bundle.putString("Poster", jsonobj.getString("pouser"));
					bundle.putString("VoteNumeric", jsonobj.getString("ponum"));
					bundle.putInt("Voted", jsonobj.getInt("povote"));
					bundle.putString("ImageUri", jsonobj.getString("pospic"));
					bundle.putString("PostBody", jsonobj.getString("podesc"));
					bundle.putString("PostLocation", jsonobj.getString("plocat"));
					bundle.putString("PostDate", jsonobj.getString("podate"));
					// Example: latitude 31.2 and longitude 121.5 give "31.2,121.5", which
					// ContentActivity splits back on the comma.
					bundle.putString("GPSLocation", jsonobj.getString("latitude") + "," + jsonobj.getString("longitude"));
					bundle.putString("PostCommentCount", jsonobj.getString("pocomt"));
					Intent intent = new Intent(CommentNotifyToContentActivity.this, ContentActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached on every path, so this screen never stays on the back stack.
			finish();
		}
	}
}
