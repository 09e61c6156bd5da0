/*
 * Shows the user's system notifications and opens a notification's page in the browser on tap; the
 * pages are cached one by one in SmallDb under "notify". onViewCreated replays the cached pages
 * when there are any and Content.notifyNum[0] reports nothing new; otherwise Renew runs
 * LookUpTask. The task asks the server only when Content.notifyCount and Content.notifyNum[0] are
 * both positive, and it passes Content.notifyLastId as the point to go on from. It stores a
 * non-empty answer as a new page and clears both counters. While filling the list, readfilebyid
 * moves Content.notifyLastId to the last NotifyId read and saves it under the user id plus
 * "_lastid".
 */
package im.moster.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import im.moster.Content;
import im.moster.adapter.NotifyAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.NotifyData;
import im.moster.meister.InformationActivity;
import im.moster.meister.R;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.ListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationSystemLists extends ListFragment
{

	public static InformationSystemLists mThis;
	private int nextpage = 0;
	private NotifyAdapter listItemAdapter;
	private List<NotifyData> remoteWindowItem = new ArrayList<NotifyData>();
	/**
	 * Notification ids in the same order as remoteWindowItem, entry for entry; the click handler
	 * takes one of them by the row id.
	 */
	private ArrayList<String> NotifyId = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// One past the highest cached page; when the maximum is 0, nextpage is 1 and onViewCreated
		// fetches instead of replaying.
		nextpage = SmallDb.getInstance().getMaxPage("notify",
				Content.mUid) + 1;
		mThis = this;
		View v = inflater
				.inflate(R.layout.fragment_pager_list, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		getListView().setDividerHeight(0);
		if (nextpage > 1 && Content.notifyNum[0] == 0)
		{
			readfilebyid(nextpage, 1);
		}
		else
		{
			Renew();
		}
	}

	public void Renew()
	{
		new LookUpTask().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		String addr = "http://info.example/info.html?id="
				+ NotifyId.get((int) id);
		Uri myBlogUri = Uri.parse(addr);
		Intent returnIt = new Intent(Intent.ACTION_VIEW, myBlogUri);
		startActivity(returnIt);
	}

	private void readfilebyid(int Page, int Start)
	{
		// A Start of 1 rebuilds: the id list is cleared each time, but the items are cleared only
		// when an adapter already exists.
		if (Start == 1)
		{
			NotifyId.clear();
			if (listItemAdapter != null)
			{
				listItemAdapter.clear();
				remoteWindowItem.clear();
			}
		}
		for (int i = Start; i < Page; i++)
		{
			JSONObject json = SmallDb.getInstance().SelectDb("notify", Content.mUid,
					String.valueOf(i).toString());
			if (json != null && json.has("Results"))
			{
				try
				{
					JSONArray jsonArray = json.getJSONArray("Results");
					for (int j = 0; j < jsonArray.length(); j++)
					{
						JSONObject jsonobj = jsonArray.getJSONObject(j);
						NotifyId.add(String.valueOf(jsonobj.getInt("NotifyId")));
						// This is overwritten for each row, so it ends as the last id read; ids 5,
						// 7 and 9 leave 9 and save {"lastid":"9"}.
						Content.notifyLastId = jsonobj.getInt("NotifyId");
						NotifyData notifydata = new NotifyData();
						notifydata.setNotifyId(String.valueOf(jsonobj
								.getInt("NotifyId")));
						notifydata.setNotifyTitle(jsonobj
								.getString("NotifyTitle"));
						notifydata.setNotifyDate(jsonobj
								.getString("NotifyDate"));
						remoteWindowItem.add(notifydata);
					}
					// Delete then insert replaces the saved id after each page that is read.
					SmallDb.getInstance().DeleteDb("notify",
							Content.mUid + "_lastid", null);
					JSONObject lastid = new JSONObject("{\"lastid\":\""
							+ Content.notifyLastId + "\"}");
					SmallDb.getInstance().InsertDb("notify",
							Content.mUid + "_lastid", null, lastid);
					if (Start == 1)
					{
						listItemAdapter = new NotifyAdapter(getActivity(), 0,
								remoteWindowItem);
						getListView().setAdapter(listItemAdapter);
					}
					else
					{
						listItemAdapter.notifyDataSetChanged();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class LookUpTask extends AsyncTask<Void, Void, JSONObject>
	{
		private boolean inwork = false;

		protected void onPreExecute()
		{
			super.onPreExecute();
			InformationActivity.mThis.ibRenew.setVisibility(View.INVISIBLE);
			InformationActivity.mThis.pbRenew.setVisibility(View.VISIBLE);
		}

		protected JSONObject doInBackground(Void... params)
		{
			if (!inwork)
			{
				inwork = true;
				// With nothing pending the task returns null, and onPostExecute then only restores
				// the refresh controls and shows no error.
				if (Content.notifyCount > 0 && Content.notifyNum[0] > 0)
				{
					return MosterAPIHelper.getInstance().GetNotify(
							getActivity(), Content.mUid, Content.mToken, 0,
							String.valueOf(Content.notifyLastId));
				}
			}
			return null;
		}

		protected void onPostExecute(JSONObject result)
		{
			if (inwork)
			{
				// A null result, an empty string, "{}" or "[]" all count as nothing new.
				if (result != null && !result.toString().trim().equals("{}")
						&& result.toString().trim().length() > 0
						&& !result.toString().equals("[]"))
				{
					// Stored at page nextpage and read alone as an append. With two cached pages,
					// page 3 is written and nextpage becomes 4. A view that asked the server before
					// showing its cache has no list yet, so it reads every page from 1.
					SmallDb.getInstance().DeleteDb("notify",
							Content.mUid, String.valueOf(nextpage).toString().trim());
					SmallDb.getInstance().InsertDb("notify",
							Content.mUid, String.valueOf(nextpage).toString().trim(),
							result);
					readfilebyid(nextpage + 1, listItemAdapter == null ? 1 : nextpage);
					nextpage++;
					// Clearing the counters lets the next onViewCreated replay the cache instead
					// of fetching.
					Content.notifyCount = 0;
					Content.notifyNum[0] = 0;
				}
				else if (Content.notifyCount > 0 && Content.notifyNum[0] > 0)
				{
					int SystemError = 0;
					if (result != null && result.has("SystemError"))
					{
						try
						{
							// The code is read as a string and then parsed, so a non-numeric value
							// leaves 0.
							SystemError = Integer.valueOf(result.getString(
									"SystemError").trim());
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					MosterAPIException.ShowApiExpception(getActivity(),
							SystemError);
				}
				inwork = false;
				InformationActivity.mThis.ibRenew.setVisibility(View.VISIBLE);
				InformationActivity.mThis.pbRenew.setVisibility(View.INVISIBLE);
			}
		}
	}
}
