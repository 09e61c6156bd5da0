/*
 * Hosts three fragment pages in a ViewPager that the inner TabsAdapter keeps in step with a
 * TabHost. Choosing a tab moves the pager; a page selection picks the tab, highlights one of three
 * bottom buttons and records CURRENT_SCREEN. The bottom buttons select tabs, and the refresh
 * button calls Renew on the static mThis of the fragment for the current page. The post button
 * opens QuickPoster. The static fixImageClick flag and mThis make a second instance finish at once
 * while one is alive.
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

import im.moster.fragment.PersonalFavorites;
import im.moster.fragment.PersonalPostList;
import im.moster.fragment.PersonalScore;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class PersonalActivity extends FragmentActivity {
	public ProgressBar pbRenew;
	/**
	 * Static reference to the instance that passed the guard. onDestroy compares it with this to
	 * decide whether to clear the guard, and back sets it to null.
	 */
	public static PersonalActivity mThis;
	public ImageButton ibRenew;
	public ImageButton newPost;
	/**
	 * Same double-open guard as in onCreate. It is reset when the instance that set it is
	 * destroyed, by back or any other way (a rotation too).
	 */
	public static boolean fixImageClick = false;
	/**
	 * Index of the page last selected in the pager, from 0 to 2. Only onPageSelected updates it,
	 * and the refresh button reads it.
	 */
	public int CURRENT_SCREEN = 0;
	/**
	 * When this is 1 or 2, back goes to the first tab and resets it to 0 instead of closing the
	 * screen; any other value closes the screen.
	 */
	public int backFlag = 0;
	private LinearLayout bottomButtonCenter;
	private LinearLayout bottomButtonLeft;
	private LinearLayout bottomButtonRight;
	private TabHost mTabHost;
	private ViewPager  mViewPager;  
	private TabsAdapter mTabsAdapter;  
    private static final int SCREEN_COUNT = 3; //页数  
    private static final int DEFAULT_SCREN = 0; //默认屏
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//prevent the image button click twice.
		if(!fixImageClick)
			fixImageClick = true;
		else {
			// A second instance stops here, before any view or listener is set up, and leaves
			// mThis and the flag as the first instance set them.
			finish();
			return;
		}
		
		setContentView(R.layout.personalactivity);
		
		mThis=this;
		
		bottomButtonLeft = (LinearLayout) findViewById(R.id.bottomButtonLeft);
		bottomButtonCenter = (LinearLayout) findViewById(R.id.bottomButtonCenter);
		bottomButtonRight = (LinearLayout) findViewById(R.id.bottomButtonRight);		
        ibRenew = (ImageButton) findViewById(R.id.btnRenew);
        pbRenew = (ProgressBar) findViewById(R.id.refProgBar);
		newPost = (ImageButton) findViewById(R.id.btnPostNew);
        mTabHost= (TabHost)findViewById(R.id.tabhost);  
        // A TabHost found by id needs setup() before tabs can be added.
        mTabHost.setup();  
        //mViewPager  
        mViewPager = (ViewPager) findViewById(R.id.pager);  
        // The adapter wires itself to both views, and the order of the addTab calls fixes the page
        // positions 0, 1 and 2.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);  
        mTabsAdapter.addTab(mTabHost.newTabSpec("personalscore").setIndicator("PersonalScore"),  
                PersonalScore.class, null);  
        mTabsAdapter.addTab(mTabHost.newTabSpec("personalfavorites").setIndicator("PersonalFavorites"),  
        		PersonalPostList.class, null);  
        mTabsAdapter.addTab(mTabHost.newTabSpec("personalpostlist").setIndicator("PersonalPostList"),  
        		PersonalFavorites.class, null);     
        mTabHost.setCurrentTab(0); 	

		//new post button click
		newPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalActivity.this,QuickPoster.class);
				startActivity(intent);
			}
		});
				
        
        //refresh button click
        ibRenew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cases follow the order the tabs were added: 0 is PersonalScore, 1 is
				// PersonalPostList and 2 is PersonalFavorites. Each fragment's static mThis must
				// be non-null when its button is pressed.
				switch(CURRENT_SCREEN){
					case 0:
						PersonalScore.mThis.Renew();
						break;
					case 2:
						PersonalFavorites.mThis.Renew();
						break;
					default:
						PersonalPostList.mThis.Renew();
						break;
				}
			}
		});
        
        bottomButtonLeft.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		// Selecting a tab triggers onTabChanged, which moves the pager, and the pager then
        		// fires onPageSelected to update the highlight.
        		mTabHost.setCurrentTab(0);
        		Log.i("pageselect","leftbtn");
        	};
        });
        
        bottomButtonCenter.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		mTabHost.setCurrentTab(1);
        		Log.i("pageselect","leftbtn");
        	};
        });
        
        bottomButtonRight.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		mTabHost.setCurrentTab(2);
        		Log.i("pageselect","rightbtn");
        	};
        });
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (backFlag == 1) {
				mTabHost.setCurrentTab(0);
				backFlag = 0;
			} else if (backFlag == 2) {
				mTabHost.setCurrentTab(0);
				backFlag = 0;
			} else {
				// Leaving by back clears the instance reference and the guard directly, so
				// onDestroy then finds mThis no longer equal to this and does nothing more.
				mThis = null;
				fixImageClick = false;
				finish();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the guarded instance clears the flag; an instance that finished early in onCreate
		// leaves it set for the live one.
		if (mThis == this)
			fixImageClick = false;
	}
    
    /**
     * Acts as the pager's adapter and as the listener of both views: it turns tab changes into
     * pager moves, and page selections into tab changes, highlight updates and CURRENT_SCREEN.
     */
    public class TabsAdapter extends FragmentPagerAdapter 
    	implements TabHost.OnTabChangeListener,ViewPager.OnPageChangeListener{  
        private final Context mContext;  
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>(); 
        
    	/**
    	 * Holds the fragment class, arguments and tag for one page; these are kept in position
    	 * order.
    	 */
    	final class TabInfo { //标签信息类  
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
         * Each tab's own content is an empty view with no minimum size, because the page itself is
         * drawn by the ViewPager.
         */
        class DummyTabFactory implements TabHost.TabContentFactory { // 虚拟标签TabContentFactory  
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
            // These assign the activity's own mTabHost and mViewPager fields, because this inner
            // class declares none of its own.
            mTabHost = tabHost;  
            mViewPager = pager;  
            mTabHost.setOnTabChangedListener(this);  
            mViewPager.setAdapter(this);  
            mViewPager.setOnPageChangeListener(this);  
        }  
        
        /**
         * Appends a page at the next position, adds its tab, and refreshes the pager so that
         * getCount includes the new page.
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
            return Fragment.instantiate(mContext, 
            		info.clss.getName(), info.args);  
        }  
      
        @Override  
        public void onTabChanged(String tabId) {  
            // The tab and the pager call each other, but each ignores a move to the position it
            // already shows, so the exchange stops after one round.
            int position = mTabHost.getCurrentTab();  
            mViewPager.setCurrentItem(position); 
            
        }  
      
        @Override  
        public void onPageScrolled(int position, float positionOffset,  
                int positionOffsetPixels) {  
        }  
      
        @Override  
        public void onPageSelected(int position) { 
        	// Example: position 1 checks the center button and unchecks the other two. A position
        	// outside 0 to 2 leaves the backgrounds unchanged but still sets the tab and
        	// CURRENT_SCREEN.
        	switch(position){
        		case 0:
        			Log.i("pageselect","leftpage");
        			bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_checked);
        			bottomButtonCenter.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
        			bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
        			break;
        		case 1:
        			Log.i("pageselect","rightpage");
        			bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
        			bottomButtonCenter.setBackgroundResource(R.drawable.moster_menu_checked);
        			bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
        			break;
        		case 2:
        			bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
        			bottomButtonCenter.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
        			bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_checked);
        			break;
        	}
            mTabHost.setCurrentTab(position); 
            CURRENT_SCREEN = position;
        }  
      
        @Override  
        public void onPageScrollStateChanged(int state) { 
        }  
    } 
    
    /**
     * Selecting the tab also moves the pager, through onTabChanged.
     */
    public void JumpPage(int i){
    	mTabHost.setCurrentTab(i);
    }
    
}
