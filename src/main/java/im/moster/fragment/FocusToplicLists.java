/*
 * Shows a paged list of topics and opens a topic's post list on tap; the pages are cached one by
 * one in SmallDb under "focustoplic" and the user id. nextpage is kept one past the highest cached
 * page, and onViewCreated replays pages 1 to nextpage-1 from the cache when any exist, otherwise
 * it runs a refresh. LookupToplicList fetches either as a refresh, which drops the cached pages
 * and starts again at page 1, or as a load-more started from the footer row. Either way the result
 * is stored as page nextpage and readfilebyid rebuilds or extends the list from the cache.
 * readfilebyid also adds or removes the footer depending on how many topics are loaded.
 */
package im.moster.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.moster.Content;
import im.moster.adapter.ToplicGroupAdapter;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.datatype.Toplics;
import im.moster.meister.R;
import im.moster.meister.ToplicActivity;
import im.moster.meister.ToplicPostList;

import java.util.ArrayList;
import java.util.List;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.ListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusToplicLists extends ListFragment
{
	public static FocusToplicLists mThis;
	/**
	 * The next cache page to write; the server page asked for is one less, so cache page 2 holds
	 * server page 1.
	 */
	private int nextpage = 1;
	private ToplicGroupAdapter listItemAdapter;
	private List<Toplics> remoteWindowItem = new ArrayList<Toplics>();
	private View view;
	private ProgressBar moreProgBar;
	/**
	 * Tracks whether the footer is attached, so it is added or removed only once.
	 */
	private boolean isAddMore = false;
	/**
	 * The load-more fetch last started; the footer starts no other while it runs.
	 */
	private LookupToplicList moreTask;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		nextpage = SmallDb.getInstance().getMaxPage("focustoplic",
				Content.mUid) + 1;
		mThis = this;
		View v = inflater
				.inflate(R.layout.fragment_pager_list, container, false);
		// The footer row is inflated once here and reused for every add and remove.
		view = inflater.inflate(R.layout.footmorenoline, null);
		moreProgBar = (ProgressBar) view.findViewById(R.id.manybar);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		getListView().setDividerHeight(0);
		if (nextpage > 1)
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
		new LookupToplicList(true).execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The footer row reports id -1; position 0 never starts a load-more, and a new one starts
		// only after the previous one has finished.
		if (id == -1)
		{
			if (position != 0 && (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED))
			{
				moreTask = new LookupToplicList(false);
				moreTask.execute();
			}
		}
		else
		{
			Intent intent = new Intent(getActivity(), ToplicPostList.class);
			Bundle bundle = new Bundle();
			// Positions index remoteWindowItem directly, since no header rows are added to this
			// list.
			bundle.putInt("ToplicId", remoteWindowItem.get(position)
					.getToplicId());
			bundle.putString("ToplicCount", remoteWindowItem.get(position)
					.getPostsCount());
			bundle.putString("TopiicTitle", remoteWindowItem.get(position)
					.getToplicTitle());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void readfilebyid(int Page, int Start)
	{
		// A Start of 1 rebuilds: it clears the items and later sets a fresh adapter; any other
		// Start appends to the current adapter and only notifies it.
		if (Start == 1 && listItemAdapter != null)
		{
			listItemAdapter.clear();
			remoteWindowItem.clear();
		}
		for (int i = Start; i < Page; i++)
		{
			JSONObject json = SmallDb.getInstance().SelectDb("focustoplic", Content.mUid,
					String.valueOf(i).toString());
			if (json != null)
			{
				boolean has = json.has("Results");
				try
				{
					if (has)
					{
						JSONArray jsonArray = json.getJSONArray("Results");
						for (int j = 0; j < jsonArray.length(); j++)
						{
							JSONObject jsonobj = jsonArray.getJSONObject(j);
							Toplics toplics = new Toplics(jsonobj
									.getInt("TopicId"), jsonobj
									.getString("TopicTitle"), jsonobj
									.getString("PostsCount"));
							remoteWindowItem.add(toplics);
						}
						// The footer rule works on the running total: a total not divisible by 10
						// means the last page was short, so the footer goes, while a multiple of
						// 10 keeps it or adds it. Pages of 10 and 10 give 20 and keep it; a last
						// page of 3 gives 23 and removes it.
						if (remoteWindowItem.size() == 0 && isAddMore)
						{
							getListView().removeFooterView(view);
							isAddMore = false;
						}
						else if (remoteWindowItem.size() % 10 != 0)
						{
							if (isAddMore)
							{
								getListView().removeFooterView(view);
								isAddMore = false;
							}
						}
						else if (Start != 1)
						{
							if (!isAddMore)
							{
								getListView().addFooterView(view);
								isAddMore = true;
							}
						}
						else if (!isAddMore)
						{
							getListView().addFooterView(view);
							isAddMore = true;
						}
						if (Start == 1)
						{
							listItemAdapter = new ToplicGroupAdapter(
									getActivity(), remoteWindowItem);
							getListView().setAdapter(listItemAdapter);
						}
						else
						{
							listItemAdapter.notifyDataSetChanged();
						}
						// The header controls are restored here only on screen 1, the same screen
						// on which onPreExecute hides them.
						if (ToplicActivity.mThis.CURRENT_SCREEN == 1)
						{
							ToplicActivity.mThis.btnRenew.setVisibility(View.VISIBLE);
							ToplicActivity.mThis.refProgBar
									.setVisibility(View.INVISIBLE);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class LookupToplicList extends AsyncTask<Void, Void, JSONObject>
	{
		private boolean inwork = false;
		private boolean isRenew = false;

		public LookupToplicList(boolean Renew)
		{
			isRenew = Renew;
		}

		protected void onPreExecute()
		{
			if (ToplicActivity.mThis.CURRENT_SCREEN == 1 && isRenew)
			{
				ToplicActivity.mThis.btnRenew.setVisibility(View.INVISIBLE);
				ToplicActivity.mThis.refProgBar.setVisibility(View.VISIBLE);
			}
			else if (!isRenew)
			{
				moreProgBar.setVisibility(View.VISIBLE);
			}
		}

		protected JSONObject doInBackground(Void... params)
		{
			JSONObject json = null;
			if (!inwork)
			{
				inwork = true;
				// A load-more asks for server page nextpage-1; a refresh asks for page 0, after
				// deleting cache pages 1 to nextpage-1 and setting nextpage back to 1 on the
				// background thread.
				int page = nextpage - 1;
				if (isRenew)
				{
					page = 0;
					for (int i = 1; i < nextpage; i++)
					{
						SmallDb.getInstance().DeleteDb("focustoplic", Content.mUid,
								String.valueOf(i).toString());
					}
					nextpage = 1;
				}
				json = MosterAPIHelper.getInstance().getTopic(getActivity(),
						Content.mUid, Content.mToken, String.valueOf(page).toString());
			}
			return json;
		}

		protected void onPostExecute(JSONObject result)
		{
			if (!isRenew)
			{
				moreProgBar.setVisibility(View.GONE);
			}
			if (result != null && !result.has("SystemError"))
			{
				// For a refresh, the result is stored as page 1, nextpage becomes 2, and
				// readfilebyid(2, 1) rebuilds from page 1. For a load-more with nextpage 2, it is
				// stored as page 2, nextpage becomes 3, and readfilebyid(3, 2) appends page 2
				// only.
				SmallDb.getInstance().InsertDb("focustoplic", Content.mUid,
						String.valueOf(nextpage).toString(), result);
				int start = nextpage;
				nextpage++;
				if (isRenew)
				{
					start = 1;
				}
				readfilebyid(nextpage, start);
			}
			else
			{
				int SystemError = 0;
				if (result != null && result.has("SystemError"))
				{
					try
					{
						SystemError = result.getInt("SystemError");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				MosterAPIException.ShowApiExpception(getActivity(), SystemError);
				// A failed load-more only hides the footer bar above; the header controls are
				// restored only for a refresh.
				if (isRenew)
				{
					ToplicActivity.mThis.btnRenew.setVisibility(View.VISIBLE);
					ToplicActivity.mThis.refProgBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
