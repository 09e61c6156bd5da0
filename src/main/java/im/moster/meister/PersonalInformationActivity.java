/*
 * Shows one user's profile: a name, score, rank and level label, and an avatar, with a tab pager
 * holding a PersonalInformationSearch fragment beneath. onCreate wires the views and buttons, then
 * starts LookupTask. That task fetches the user info and avatar in the background, stores the info
 * in SmallDb and reads it back through readfilebyid to fill the labels. The static fixImageClick
 * flag and the static mThis reference let only one instance run at a time. LookupTask and the tab
 * listeners read mThis, and onPageSelected keeps CURRENT_SCREEN current for them.
 */
package im.moster.meister;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import im.moster.Content;
import im.moster.MosterSettings;
import im.moster.api.MosterAPIException;
import im.moster.api.MosterAPIHelper;
import im.moster.fragment.PersonalInformationSearch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.json.JSONObject;

public class PersonalInformationActivity extends FragmentActivity {
	private static final int SCREEN_COUNT = 2;

	/**
	 * Set in onCreate and read by LookupTask's pre- and post-execute steps to reach the refresh
	 * button and progress bar.
	 */
	public static PersonalInformationActivity mThis = null;

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	public ImageButton ibRenew;
	public ProgressBar pbRenew;
	public ImageButton newPost;
	private static final int DEFAULT_SCREN = 0;
	/**
	 * Index of the pager page now shown. onPageSelected updates it, and onPreExecute shows the
	 * progress bar only while it is 0.
	 */
	public int CURRENT_SCREEN = DEFAULT_SCREN;
	/**
	 * Static, so it spans instances: set by the first onCreate and cleared when that instance is
	 * destroyed, by the Back key in onKeyDown or any other way (a rotation too).
	 */
	private static boolean fixImageClick = false;
	private TextView leftScore;
	private TextView rightAlign;
	private TextView showLevel;
	private TextView showTxtName;
	private ImageButton showPicImgBtn;
	/**
	 * Stays empty when the intent has no extras, so the name label starts blank until readfilebyid
	 * replaces it.
	 */
	private String posterString = "";
	private Bitmap bitmapPic = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A second instance created while the flag is still set calls finish() on itself and
		// goes no further.
		if (!fixImageClick) {
			fixImageClick = true;
		} else {
			finish();
			return;
		}

		setContentView(R.layout.personalinformationactivity);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			try {
				posterString = extras.getString("username");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Assigned only after the single-instance check, so an instance that finished early never
		// becomes mThis.
		mThis = this;
		this.leftScore = (TextView) findViewById(R.id.leftscore);
		this.rightAlign = (TextView) findViewById(R.id.rightalign);
		this.showLevel = (TextView) findViewById(R.id.showLevel);
		this.showTxtName = (TextView) findViewById(R.id.showTxtName);
		this.showTxtName.setText(posterString);
		this.showPicImgBtn = (ImageButton) findViewById(R.id.showPicImgBtn);
		ibRenew = (ImageButton) findViewById(R.id.btnRenew);
		pbRenew = (ProgressBar) findViewById(R.id.refProgBar);
		newPost = (ImageButton) findViewById(R.id.btnPostNew);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		// The pager holds this single tab, so getCount is 1 and only page 0 exists.
		mTabsAdapter.addTab(mTabHost.newTabSpec("personalinformationsearch")
				.setIndicator("PersonalInformationSearch"),
				PersonalInformationSearch.class, null);
		this.newPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
				intent.setClass(PersonalInformationActivity.this, SendMessageActivity.class);  
				Bundle  bundle = new Bundle();  
				// Sends the name currently on screen, which readfilebyid may already have replaced
				// with the looked-up UserName.
				bundle.putString("username", showTxtName.getText().toString());  
				intent.putExtras(bundle);
				PersonalInformationActivity.this.startActivity(intent);
			}
		});
		this.ibRenew.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refreshing is delegated to the fragment instance held in
				// PersonalInformationSearch's static mThis.
				PersonalInformationSearch.mThis.Renew();
			}
		});
		// Runs the lookup on every creation that passes the single-instance check.
		new LookupTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu key is swallowed: it is not passed to super and false is returned. Back clears
		// the flag before finishing, so a new profile screen can open at once.
		boolean bRet = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			fixImageClick = false;
			this.finish();
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check keeps a duplicate instance, which finished inside onCreate without setting
		// mThis, from clearing the flag the live instance still relies on.
		if (mThis == this)
			fixImageClick = false;
	}
	/**
	 * Reads back the row that onPostExecute stored under Content.mUid. Any missing key or a short
	 * score array throws, and the catch only logs it, leaving the labels partly filled.
	 */
	private void readfilebyid() {
		JSONObject jUser = SmallDb.getInstance().SelectDb("personalinfoselected",
				Content.mUid, null);
		try {
			if (jUser != null) {
				this.showTxtName.setText(jUser.getString("UserName"));
				leftScore.setText(jUser.getString("UserScore"));
				// The rank shown is NextRank plus one. The same value is compared against the
				// score thresholds below.
				rightAlign.setText(String.valueOf(jUser
						.getInt("NextRank") + 1));
				int[] levels = this.getResources().getIntArray(R.array.score);
				// The first threshold larger than rank+1 picks the level, as 5 minus its index. If
				// index 2 is the first hit, the label reads level 3. If none of the first six hit,
				// the level label is left unchanged.
				for (int i = 0; i < 6; i++) {
					if (jUser.getInt("NextRank") + 1 < levels[i]) {
						this.showLevel.setText("[Moster "
								+ String.valueOf(5 - i) + "级]");
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private class LookupTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject rlt = MosterAPIHelper.getInstance().GetUserInfo(
					PersonalInformationActivity.this, String.valueOf(Content.mOtherUid));
			String sdcard = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File fRoot = new File(sdcard + "/" + "moster/cache/userface" + "/"
					+ Content.mOtherUid + ".jpg");
			// The avatar is read from the external-storage cache if present. Otherwise it is
			// downloaded from the server and written back to that cache path as a quality-100
			// JPEG.
			if (fRoot.exists()) {
				bitmapPic = BitmapFactory.decodeFile(sdcard + "/"
						+ "moster/cache/userface" + "/" + Content.mOtherUid + ".jpg");
			} else {
				String url = "http://" + MosterSettings.getServer() + "/resources/userface/" + Content.mOtherUid + ".jpg";
				try {
					URL imgUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) imgUrl
							.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();

					bitmapPic = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();

					fRoot.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fRoot);
					bitmapPic.compress(Bitmap.CompressFormat.JPEG, 100,
							fOut);
				} catch (Exception e) {
					// Any network, decode or file error is only logged. bitmapPic may then stay
					// null, which makes onPostExecute show the default picture.
					e.printStackTrace();
				}
			}
			return rlt;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// On success, the delete followed by the insert replaces the stored row for
			// Content.mUid. A null result reaches the error display with code 0.
			if (result != null && !result.has("SystemError")) {
				SmallDb.getInstance().DeleteDb("personalinfoselected",
						Content.mUid, null);
				SmallDb.getInstance().InsertDb("personalinfoselected",
						Content.mUid, null, result);
				readfilebyid();
			} else {
				int iError = 0;
				if (result != null && result.has("SystemError")) {
					try {
						iError = result.getInt("SystemError");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MosterAPIException.ShowApiExpception(
						PersonalInformationActivity.this, iError);
			}
			if(bitmapPic != null) {
				Matrix m = new Matrix();
				int width = bitmapPic.getWidth();
				int height = bitmapPic.getHeight();
				// Stretches the avatar to exactly 120 by 120 regardless of its shape. A 240×180
				// image gets factors 0.5 and about 0.667.
				m.setScale((float) (120.0 / width), (float) (120.0 / height));
				bitmapPic = Bitmap.createBitmap(bitmapPic, 0, 0, width, height,
						m, true);
				showPicImgBtn.setImageBitmap(bitmapPic);
			} else {
				Bitmap tmpBmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_user_picture);
				Matrix m = new Matrix();
				int width = tmpBmp.getWidth();
				int height = tmpBmp.getHeight();
				// Both factors come from the width, so the aspect ratio is kept. A 256×192
				// drawable becomes 128×96.
				m.setScale((float) (128.0 / width), (float) (128.0 / width));
				tmpBmp = Bitmap.createBitmap(tmpBmp, 0, 0, width, height,
						m, true);
				showPicImgBtn.setImageBitmap(tmpBmp);
			}
			// Always restores the refresh button and hides the progress bar, whichever branch ran
			// above.
			mThis.ibRenew.setVisibility(View.VISIBLE);
			mThis.pbRenew.setVisibility(ProgressBar.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			switch (mThis.CURRENT_SCREEN) {
			case 0:
				mThis.ibRenew.setVisibility(View.INVISIBLE);
				mThis.pbRenew.setVisibility(ProgressBar.VISIBLE);
				break;
			}
		}
	}
	/**
	 * Links the TabHost and the ViewPager both ways. A tab change moves the pager, and a page
	 * change selects the tab and records CURRENT_SCREEN.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * A TabContentFactory used to create dummy tabs for content switching.
		 */
		class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				// The tab content is an empty, zero-minimum-size view, because the real content
				// lives in the ViewPager's fragments.
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * A simple container for information about each tab we are adding
		 */
		final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		public TabsAdapter(FragmentActivity activity, TabHost tabHost,
				ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			// TabsAdapter declares no mTabHost or mViewPager of its own, so these assignments set
			// the enclosing activity's fields.
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * Adding to mTabs and to the TabHost in the same call keeps tab index and page position
		 * equal, which onTabChanged and onPageSelected rely on.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a fresh fragment from the stored class name and arguments whenever the pager
			// asks for one.
			return Fragment.instantiate(mContext,
					info.clss.getName(), info.args);
		}

		@Override
		public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mTabHost.setCurrentTab(position);
			CURRENT_SCREEN = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
