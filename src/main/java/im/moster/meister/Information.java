/*
 * Shows the current user's notification list, built from JSON pages cached in SmallDb under
 * "notify" and topped up with one page fetched from the server. onCreate loads every cached page
 * through readfilebyid and then starts LookUpTask. LookUpTask asks for notifications newer than
 * Content.notifyLastId only while Content.notifyCount is positive. It caches the reply as page
 * nextpage and appends just that page. NotifyId and remoteWindowItem grow in step, so a row's
 * index also selects its id.
 */
package im.moster.meister;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import im.moster.Content;
import im.moster.adapter.NotifyAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.NotifyData;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Information extends FragmentActivity {
	private NotifyAdapter listItemAdapter;
	private ListView mListview;
	/**
	 * Page number under which the next server reply is stored; onCreate sets it to one past the
	 * highest cached page.
	 */
	private int nextpage = 0;
	private ArrayList<String> NotifyId = new ArrayList<String>();
	private List<NotifyData> remoteWindowItem = new ArrayList<NotifyData>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
		mListview = (ListView) findViewById(R.id.listview);
		ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// MainMenu is started only when Content.isRunning is false; notifyCount is zeroed,
				// which also stops a later LookUpTask from fetching.
				if (!Content.isRunning) {
					Intent intent = new Intent(Information.this, MainMenu.class);
					startActivity(intent);
				}
				Content.notifyCount = 0;
				finish();

			}

		});

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as an index into NotifyId, which readfilebyid fills in the
				// same order as the adapter's items.
				String addr = "http://notices.example/info.html?id=" + Information.this.NotifyId.get((int) id);

				Uri myBlogUri = Uri.parse(addr);
				Intent it = new Intent(Intent.ACTION_VIEW, myBlogUri);
				startActivity(it);
			}

		});

		// Example: with pages 1 to 3 cached, nextpage is 4, pages 1 to 3 are read here, and a
		// server reply becomes page 4. With nothing cached, nextpage is 1 and the reply is read
		// through the full-reload path.
		nextpage = SmallDb.getInstance().getMaxPage("notify", Content.mUid) + 1;

		if (nextpage > 1) {
			readfilebyid(nextpage, 1);
		}
		new LookUpTask().execute();
	}

	/**
	 * Page is exclusive. Start 1 means a full reload: earlier ids and items are dropped and a
	 * fresh adapter is set. Any other Start appends to the existing adapter and refreshes it.
	 */
	private void readfilebyid(int Page, int Start) {
		if (Start == 1) {
			NotifyId.clear();
			if (listItemAdapter != null) {
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		for (int i = Start; i < Page; i++) {
			JSONObject json = SmallDb.getInstance().SelectDb("notify", Content.mUid, String.valueOf(i).toString());

			if ((json != null) && (json.has("Results"))) {
				try {
					JSONArray jsonArray = json.getJSONArray("Results");
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject jsonobj = jsonArray.getJSONObject(j);
						NotifyId.add(String.valueOf(jsonobj.getInt("NotifyId")));
						// Overwritten for each item, so it ends as the id of the last notification
						// read, and the next fetch starts from it.
						Content.notifyLastId = jsonobj.getInt("NotifyId");
						NotifyData notifydata = new NotifyData();
						notifydata.setNotifyId(String.valueOf(jsonobj.getInt("NotifyId")));
						notifydata.setNotifyTitle(jsonobj.getString("NotifyTitle"));
						notifydata.setNotifyDate(jsonobj.getString("NotifyDate"));
						remoteWindowItem.add(notifydata);
					}
					// Deleting and then inserting keeps one lastid record per user, keyed by uid
					// plus a suffix.
					SmallDb.getInstance().DeleteDb("notify", Content.mUid + "_lastid", null);

					JSONObject lastid = new JSONObject("{\"lastid\":\"" + Content.notifyLastId + "\"}");

					SmallDb.getInstance().InsertDb("notify", Content.mUid + "_lastid", null, lastid);

					if (Start == 1) {
						listItemAdapter = new NotifyAdapter(this, 0, remoteWindowItem);
						mListview.setAdapter(listItemAdapter);
					} else {
						listItemAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// End readfilebyid
	}

	private class LookUpTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Set when doInBackground runs, so onPostExecute acts only after a real run and clears it
		 * at the end.
		 */
		private boolean inwork = false;

		protected JSONObject doInBackground(Void... params) {
			if (!inwork) {
				inwork = true;
				if (Content.notifyCount > 0) {
					return MosterAPIHelper.getInstance().GetNotify(getApplicationContext(), Content.mUid, Content.mToken, 0, String.valueOf(Content.notifyLastId));
				}
			}
			return null;
		}

		protected void onPostExecute(JSONObject result) {
			if (inwork) {
				// A missing or empty reply counts as a failure, reported only if notifications
				// were expected.
				if ((result == null) || (result.toString().trim().equals("{}")) || (result.toString().trim().length() <= 0)) {
					if (Content.notifyCount > 0) {
						// Stays 0 when the reply lacks SystemError or its value is not a number.
						int SystemError = 0;
						if ((result != null) && (result.has("SystemError"))) {
							try {
								SystemError = Integer.valueOf(result.getString("SystemError").trim());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						MosterAPIException.ShowApiExpception(Information.this, SystemError);
					}
				} else {

					// The reply becomes page nextpage, and only that page is read (nextpage up to
					// nextpage+1) before the counter advances.
					SmallDb.getInstance().InsertDb("notify", Content.mUid, String.valueOf(nextpage).toString().trim(), result);
					readfilebyid(nextpage + 1, nextpage);
					nextpage++;
				}
				inwork = false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		// Back leaves the same way as the close button; returning false reports menu and back as
		// not handled.
		case KeyEvent.KEYCODE_BACK:
			if (!Content.isRunning) {
				Intent intent = new Intent(Information.this, MainMenu.class);
				startActivity(intent);
			}
			Content.notifyCount = 0;
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	// End class
}
