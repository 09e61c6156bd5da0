/*
 * Shows a two-page search screen in which a TabHost, with invisible tab content, and a ViewPager
 * are kept on the same page. TabsAdapter listens to both: a tab change moves the pager, and a page
 * selection moves the tab, restyles the two bottom buttons and records the position in
 * CURRENT_SCREEN. The bottom buttons only change the tab, so every route ends in onPageSelected.
 * The static mThis exposes the running instance and is cleared when back is pressed.
 */
package im.moster.meister;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import im.moster.fragment.SearchContentInformation;
import im.moster.fragment.SearchPersonInformation;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class SearchMainActivity extends FragmentActivity {
	/**
	 * Written only by onPageSelected; holds 0 for the content page and 1 for the person page.
	 */
	public int CURRENT_SCREEN = 0;
	private static final int DEFAULT_SCREN = 0;
	private static final int SCREEN_COUNT = 2;
	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private TabHost mTabHost;
	private LinearLayout bottomButtonLeft;
	private LinearLayout bottomButtonRight;
	/**
	 * Set in onCreate and cleared on back; it stays set if the activity ends another way.
	 */
	public static SearchMainActivity mThis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchmainactivity);
		mThis = this;
		bottomButtonLeft = (LinearLayout) findViewById(R.id.bottomButtonLeft);
		bottomButtonRight = (LinearLayout) findViewById(R.id.bottomButtonRight);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before any tab is added when the TabHost is found by id.
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter attaches itself as listener and pager adapter, so it must exist before
		// addTab is called.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		// Tab order fixes page indices: 0 is content search, 1 is person search; the bottom
		// buttons and onPageSelected rely on these numbers.
		mTabsAdapter
				.addTab(mTabHost
						.newTabSpec("searchcontentinformation")
						.setIndicator("SearchContentInformation"),
						SearchContentInformation.class, null);
		mTabsAdapter
				.addTab(mTabHost
						.newTabSpec("searchpersoninformation")
						.setIndicator("SearchPersonInformation"),
						SearchPersonInformation.class, null);

		mTabHost.setCurrentTab(DEFAULT_SCREN);
		
		bottomButtonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing the tab fires onTabChanged, which moves the pager and so restyles the
				// buttons in onPageSelected.
				mTabHost.setCurrentTab(0);
				Log.i("pageselect", "leftbtn");
			}
		});
		bottomButtonRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(1);
				Log.i("pageselect", "rightbtn");
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears mThis, finishes and falls through to return false; menu also returns false
		// without reaching super; every other key goes to the default handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.mThis = null;
			this.finish();
			// falls through: back is consumed like the menu key
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	public class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * Holds what getItem needs to build the fragment for one position: its class and its
		 * arguments.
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

		/**
		 * TabHost needs content for every tab, but the pages live in the ViewPager, so each tab
		 * gets an empty zero-size view.
		 */
		class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabsAdapter(FragmentActivity activity, TabHost tabHost,
				ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			// Reassigns the activity's own fields; onCreate passes the same objects, so nothing
			// changes there.
			SearchMainActivity.this.mTabHost = tabHost;
			SearchMainActivity.this.mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * The tab list and the TabHost are appended in the same call, so list index and tab index
		 * always match; notifyDataSetChanged lets the pager see the new count.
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
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Positions other than 0 and 1 leave the button backgrounds unchanged.
			switch (position) {
			case 0:
				Log.i("pageselect", "leftpage");
				SearchMainActivity.this.bottomButtonLeft
						.setBackgroundResource(R.drawable.moster_menu_checked);
				SearchMainActivity.this.bottomButtonRight
						.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
				break;
			case 1:
				Log.i("pageselect", "rightpage");
				SearchMainActivity.this.bottomButtonLeft
						.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
				SearchMainActivity.this.bottomButtonRight
						.setBackgroundResource(R.drawable.moster_menu_checked);
				break;
			}
			// This fires onTabChanged, which sets the pager to the same item; the loop stops
			// because TabHost ignores a request for the tab that is already current.
			mTabHost.setCurrentTab(position);
			CURRENT_SCREEN = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onTabChanged(String tabId) {
			// The tab index is used directly as the page index.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it has no fragment for the position yet;
			// each call creates a new instance from the class name and arguments, which are null
			// for both tabs here.
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}
	}
}
