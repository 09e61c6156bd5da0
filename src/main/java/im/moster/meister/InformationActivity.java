/*
 * Hosts two notification lists as fragments in a ViewPager: system notifications at position 0 and
 * user notifications at position 1. The pager is kept in step with a TabHost whose tabs are
 * switched by two bottom buttons. TabsAdapter links the two both ways: a tab change moves the
 * pager, and a page selection updates the button backgrounds, CURRENT_SCREEN and the tab. The
 * renew button calls Renew on the list that CURRENT_SCREEN names, through the fragments' static
 * mThis fields. A static flag lets only one instance run at a time.
 */
package im.moster.meister;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import im.moster.Content;
import im.moster.fragment.InformationSystemLists;
import im.moster.fragment.InformationUserLists;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class InformationActivity extends FragmentActivity {

	/**
	 * Static reference to the running instance, set only after the duplicate check passes.
	 */
	public static InformationActivity mThis;
	public ImageButton ibRenew;
	public ProgressBar pbRenew;
	private TabHost mTabHost;
	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private LinearLayout bottomButtonLeft, bottomButtonRight;
	/**
	 * Index of the visible page, updated in onPageSelected; 1 renews the user list and any other
	 * value renews the system list.
	 */
	public int CURRENT_SCREEN = 0;
	// 初始页是左右视图中的0， 即系统通知视图
	private static final int DEFAULT_SCREEN = 0;
	/**
	 * Static, so it spans instances. The first onCreate sets it, and any later onCreate calls
	 * finish() while that instance lives. The back-key branch and its onDestroy clear it.
	 */
	private static boolean fixImageClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// do not allow create same activity
		if (!fixImageClick) {
			fixImageClick = true;
		} else {
			// A duplicate finishes before mThis is assigned, so its onDestroy leaves the flag set
			// for the instance already open.
			this.finish();
			return;
		}

		mThis = this;
		setContentView(R.layout.informationactivity);
		
		pbRenew = (ProgressBar) findViewById(R.id.refProgBar);
		ibRenew = (ImageButton) findViewById(R.id.btnRenew);
		ibRenew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Relies on the chosen fragment having set its static mThis before the button is
				// pressed.
				switch (CURRENT_SCREEN) {
				case 1:
					InformationUserLists.mThis.Renew();
					break;
				default:
					InformationSystemLists.mThis.Renew();
					break;
				}
			}
		});
		
		bottomButtonLeft = (LinearLayout) findViewById(R.id.bottomButtonLeft);
		bottomButtonRight = (LinearLayout) findViewById(R.id.bottomButtonRight);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before any tab is added to the host.
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		// The order of addTab fixes the positions: the system list is 0 and the user list is 1,
		// matching the bottom buttons and CURRENT_SCREEN.
		mTabsAdapter.addTab(mTabHost.newTabSpec("informationsystemlists").setIndicator("InformationSystemLists"), InformationSystemLists.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("informationuserlists").setIndicator("InformationUserLists"), InformationUserLists.class, null);
		mTabHost.setCurrentTab(DEFAULT_SCREEN);
		bottomButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(0);
				Log.i("tabclick", "inleft");
			}

		});
		bottomButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(1);
				Log.i("tabclick", "inright");

			}
		});

	}

	/**
	 * Registers itself as the tab listener, pager adapter and page listener in its constructor,
	 * then creates each page's fragment from the class stored for that position.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		/**
		 * Tabs get zero-size empty views because the visible content comes from the pager's
		 * fragments.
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

		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * The spec goes to the host and its TabInfo to mTabs at the same index, then the pager is
		 * told its page count changed.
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
		public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageSelected(int position) {
			// Only positions 0 and 1 change the button backgrounds; any position still updates
			// CURRENT_SCREEN and the tab.
			switch (position) {
			case 0:
				bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_checked);
				bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
				break;
			case 1:
				bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
				bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_checked);
				break;

			default:
				break;
			}
			CURRENT_SCREEN = position;
			mTabHost.setCurrentTab(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a new fragment from the stored class name and arguments; args is null for
			// both tabs here.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the instance that passed the duplicate check clears the flag, because a duplicate
		// never sets mThis to itself.
		if (mThis == this)
			fixImageClick = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		// Back also zeroes both notifyNum counters and the single-instance flag before finishing;
		// returning false reports the key as not handled.
		case KeyEvent.KEYCODE_BACK:
			if (!Content.isRunning) {
				Intent intent = new Intent(InformationActivity.this, MainMenu.class);
				startActivity(intent);
			}
			fixImageClick = false;
			Content.notifyCount = 0;
			Content.notifyNum[0] = 0;
			Content.notifyNum[1] = 0;
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	// End class
}
