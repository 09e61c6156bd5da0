/*
 * Shows one featured topic image and opens that topic's post list when the image is tapped. Once
 * the view exists, Renew runs LookUpTask. The task asks the API for the featured topic in the
 * background and replaces the per-user cached copy in SmallDb. Then readFocusPic parses that
 * cached copy into the topic fields, and loadFocusPic downloads the image. The refresh button and
 * progress bar belong to ToplicActivity.mThis, which must be set before the task runs: the task
 * hides the button at start, the success path shows it again through loadFocusPic, and the error
 * path shows it directly. The click handler reads the same topic fields, so it does nothing until
 * a parse has filled them.
 */
package im.moster.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import im.moster.Content;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.meister.R;
import im.moster.meister.ToplicActivity;
import im.moster.meister.ToplicPostList;
import im.moster.util.AsyncImageLoaderForToplicImages;
import im.moster.util.ImageHolder;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class FocusImages extends Fragment
{
	/**
	 * Set in onCreateView to the instance whose view was created last.
	 */
	public static FocusImages mThis;
	/**
	 * Bundled background, decoded and scaled to the display size in onCreateView; it is shown when
	 * the topic image fails to load.
	 */
	private Bitmap bg = null;
	private ImageView imgTop;
	private AsyncImageLoaderForToplicImages imageLoader = new AsyncImageLoaderForToplicImages();
	/**
	 * Holds only the last path segment of TopicImage, so "a/b/pic.jpg" becomes "pic.jpg";
	 * loadFocusPic puts "comm/image/" in front of it.
	 */
	private String mTopicImage = null;
	private String mTopicTitle = null;
	private int mTopicId = 0;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	private void loadFocusPic()
	{
		// No download happens until readFocusPic has stored a positive topic id and a non-blank
		// image file name; without them the refresh button comes back at once.
		if (mTopicId > 0 && mTopicImage != null && mTopicImage.trim().length() > 0)
		{
			imageLoader = new AsyncImageLoaderForToplicImages();
			imageLoader.loadDrawable("comm/image/" + mTopicImage,
					new AsyncImageLoaderForToplicImages.ImageCallback()
					{
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl)
						{
							// A failed load falls back to the bundled background. Either way the
							// refresh button comes back and the progress bar hides.
							if (imageDrawable == null)
							{
								imgTop.setImageBitmap(bg);
							}
							else
							{
								imgTop.setImageBitmap(imageDrawable);
							}
							ToplicActivity.mThis.btnRenew.setVisibility(View.VISIBLE);
							ToplicActivity.mThis.refProgBar
									.setVisibility(View.INVISIBLE);
						}
					});
		}
		else
		{
			ToplicActivity.mThis.btnRenew.setVisibility(View.VISIBLE);
			ToplicActivity.mThis.refProgBar.setVisibility(View.INVISIBLE);
		}
	}

	private void readFocusPic()
	{
		// Reads back the copy that onPostExecute has just stored under the user's key, not the
		// result object itself.
		JSONObject json = SmallDb.getInstance().SelectDb("focusimages",
				"images_" + Content.mUid, null);
		if (json != null && json.has("Results"))
		{
			try
			{
				JSONObject jsonobj = json.getJSONObject("Results");
				// The fields are reset first, so if a key is missing and getInt or getString
				// throws, the fields after it stay at 0 or null and loadFocusPic skips the
				// download.
				mTopicId = 0;
				mTopicTitle = null;
				mTopicImage = null;
				mTopicId = jsonobj.getInt("TopicId");
				mTopicTitle = jsonobj.getString("TopicTitle");
				String str = jsonobj.getString("TopicImage").toString().trim();
				// With no slash, lastIndexOf gives -1 and the whole trimmed string is kept.
				mTopicImage = str.substring(str.lastIndexOf("/") + 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// The code stays 0 when the cache has no SystemError entry or the entry cannot be
			// read.
			int SystemError = 0;
			if (json != null && json.has("SystemError"))
			{
				try
				{
					SystemError = json.getInt("SystemError");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			MosterAPIException.ShowApiExpception(getActivity(), SystemError);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.focuspic_bg);
		bg = ImageHolder.ConvertBitmap(bg, Content.mDisplay.getWidth(), Content.mDisplay.getHeight());
		mThis = this;
		View v = inflater.inflate(R.layout.focusimages, container, false);
		imgTop = (ImageView) v.findViewById(R.id.imgTop);
		imgTop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mTopicImage != null && mTopicImage.trim().length() > 0)
				{
					Intent intent = new Intent();
					intent.setClass(getActivity(), ToplicPostList.class);
					Bundle bundle = new Bundle();
					// The extra keys are spelled the same way FocusToplicLists spells them,
					// "ToplicId" and "TopiicTitle".
					bundle.putInt("ToplicId", mTopicId);
					bundle.putString("TopiicTitle", mTopicTitle);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Renew();
		super.onViewCreated(view, savedInstanceState);
	}

	public void Renew()
	{
		// Each call builds a fresh task, so its inwork flag starts false and the fetch runs every
		// time.
		new LookUpTask().execute();
	}

	private class LookUpTask extends AsyncTask<Void, Void, JSONObject>
	{
		private boolean inwork = false;

		protected void onPreExecute()
		{
			// The controls are hidden only while ToplicActivity shows screen 0, but both result
			// paths show the button and hide the bar whatever the screen.
			if (ToplicActivity.mThis.CURRENT_SCREEN == 0)
			{
				ToplicActivity.mThis.btnRenew.setVisibility(View.INVISIBLE);
				ToplicActivity.mThis.refProgBar.setVisibility(View.VISIBLE);
			}
		}

		protected JSONObject doInBackground(Void... params)
		{
			JSONObject json = null;
			if (!inwork)
			{
				inwork = true;
				json = MosterAPIHelper.getInstance().GetTopicImage(
						getActivity(), Content.mUid, Content.mToken);
			}
			return json;
		}

		protected void onPostExecute(JSONObject result)
		{
			if (result != null && !result.has("SystemError"))
			{
				// Delete then insert replaces the cached entry; readFocusPic must run before
				// loadFocusPic because loadFocusPic only checks the fields that readFocusPic
				// fills.
				SmallDb.getInstance().DeleteDb("focusimages",
						"images_" + Content.mUid, null);
				SmallDb.getInstance().InsertDb("focusimages",
						"images_" + Content.mUid, null, result);
				readFocusPic();
				loadFocusPic();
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
				ToplicActivity.mThis.btnRenew.setVisibility(View.VISIBLE);
				ToplicActivity.mThis.refProgBar.setVisibility(View.INVISIBLE);
			}
		}
	}
}
