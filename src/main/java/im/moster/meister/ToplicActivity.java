/*
 * Hosts two pages, FocusImages and FocusToplicLists fragments, in a ViewPager kept in step with a
 * TabHost whose tabs have no content of their own. TabsAdapter serves the pages and relays changes
 * both ways: a tab change moves the pager, and a page change selects the tab. A page change also
 * records CURRENT_SCREEN, recolours the two bottom buttons and rewrites the title bar through
 * changeTitle. The refresh button calls Renew on the static mThis of whichever fragment
 * CURRENT_SCREEN names.
 */
package im.moster.meister;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import im.moster.fragment.FocusImages;
import im.moster.fragment.FocusToplicLists;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class ToplicActivity extends FragmentActivity
{
	/**
	 * Must match the length of ContentTitleMenu and the number of tabs added, since changeTitle
	 * indexes the menu by page position.
	 */
	final private int SCREEN_COUNT = 2;
	final private int DEFAULT_SCREN = 0;
	/**
	 * Position of the visible page, updated in onPageSelected; it indexes ContentTitleMenu and
	 * picks the fragment to refresh.
	 */
	public int CURRENT_SCREEN = DEFAULT_SCREN;
	/**
	 * Static, so it holds the most recently created instance.
	 */
	public static ToplicActivity mThis;
	private TabHost mTabHost;
    private ViewPager  mViewPager;
    private TabsAdapter mTabsAdapter;
    public ImageButton btnRenew;
    public ProgressBar refProgBar;
    private TextView ContentTitle;
    private TextView ContentTitleLeft;
    private TextView ContentTitleRight;
	private LinearLayout bottomButtonLeft;
	private LinearLayout bottomButtonRight;
    /**
     * Page titles in tab order, index 0 for the first page.
     */
    final private String[] ContentTitleMenu = {"焦点图","话题列表"};
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toplicactivity);
        
        ToplicActivity.mThis = this;
        btnRenew = (ImageButton)this.findViewById(R.id.btnRenew);
        refProgBar = (ProgressBar)this.findViewById(R.id.refProgBar);
        
        ContentTitle = (TextView)this.findViewById(R.id.contentTitle);
        
        ContentTitleLeft = (TextView)this.findViewById(R.id.contentTitleLeft);
        ContentTitleRight = (TextView)this.findViewById(R.id.contentTitleRight);
        
        bottomButtonLeft = (LinearLayout)this.findViewById(R.id.bottomButtonLeft);
    	bottomButtonRight = (LinearLayout)this.findViewById(R.id.bottomButtonRight);
    	
        mTabHost = (TabHost)findViewById(R.id.tabhost);
        mTabHost.setup();
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(this,mTabHost,mViewPager);
        // Tabs must be added in page order, because a tab's index in mTabs is both its TabHost
        // index and its pager position.
        mTabsAdapter.addTab(mTabHost.newTabSpec("focusimages").setIndicator("FocusImages"),
                FocusImages.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("focustopliclists").setIndicator("FocusToplicLists"),
        		FocusToplicLists.class, null);
        // Sets the title for the default page at once; later titles come from onPageSelected.
        mTabHost.setCurrentTab(DEFAULT_SCREN);
        changeTitle();
        
        bottomButtonLeft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mTabHost.setCurrentTab(0);
			}
        });
        
        bottomButtonRight.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mTabHost.setCurrentTab(1);
			}
        });

        
        btnRenew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Page 1 refreshes FocusToplicLists; any other value refreshes FocusImages.
				switch(CURRENT_SCREEN)
				{
					case 1:
						FocusToplicLists.mThis.Renew();
						break;
					default:
						FocusImages.mThis.Renew();
						break;
				}
			}
		});

    }
    
    public void changeTitle()
    {
    		String strCenter,strLeft,strRight;
		strCenter = ContentTitleMenu[CURRENT_SCREEN];
    		// With two pages, CURRENT_SCREEN 1 fails this test and matches SCREEN_COUNT. That
    		// gives a left label of "<" plus the first title and an empty right label; the last
    		// branch applies only with three or more pages.
    		if((CURRENT_SCREEN + 1) == 1)
    		{
    			strRight = ContentTitleMenu[CURRENT_SCREEN + 1] + ">";
    			strLeft = "";
    		}else if((CURRENT_SCREEN + 1) == SCREEN_COUNT)
    		{
    			strLeft = "<" + ContentTitleMenu[CURRENT_SCREEN - 1];
    			strRight = "";
    		}else
    		{
    			strLeft = "<" + ContentTitleMenu[CURRENT_SCREEN - 1];
    			strRight = ContentTitleMenu[CURRENT_SCREEN + 1] + ">";
    		}
		ContentTitle.setText(strCenter);
		ContentTitleLeft.setText(strLeft);
		ContentTitleRight.setText(strRight);
    }
    
    /**
     * Builds each page as a fragment from its TabInfo and keeps the tab and pager selections in
     * step.
     */
    public class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener
    {
    		private final Context mContext;
    		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    		
    		/**
    		 * Holds what getItem needs to build one page, its class and arguments, with the tab's
    		 * tag kept alongside.
    		 */
    		final class TabInfo
    		{
    			private final String tag;
    			private final Class<?> clss;
    			private final Bundle args;
    			
    			TabInfo(String _tag,Class<?> _class,Bundle _args)
    			{
    				this.tag = _tag;
        			this.clss = _class;
        			this.args = _args;
    			}
    		}
    		// Tab contents are empty; the pages are shown by the ViewPager
    		class DummyTabFactory implements TabHost.TabContentFactory
    		{
            private final Context mContext;

            public DummyTabFactory(Context context)
            {
                mContext = context;
            }
            
            public View createTabContent(String tag)
            {
            		View v = new View(mContext);
            		v.setMinimumWidth(0);
            		v.setMinimumHeight(0);
            		return v;
            }
        }
    		
    		public TabsAdapter(FragmentActivity activity,TabHost tabHost,ViewPager pager)
    		{
    			super(activity.getSupportFragmentManager());
    			mContext = activity;
    			// mTabHost and mViewPager here are the activity's fields, since TabsAdapter is an
    			// inner class; the adapter registers itself as both listeners.
    			mTabHost = tabHost;
    			mViewPager = pager;
    			mTabHost.setOnTabChangedListener(this);
    			mViewPager.setAdapter(this);
    			mViewPager.setOnPageChangeListener(this);
    		}
    		
    		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args)
    		{
    			// Each tab gets an empty view from DummyTabFactory; notifyDataSetChanged lets the
    			// pager see the new page count.
    			tabSpec.setContent(new DummyTabFactory(mContext));
    			String tag = tabSpec.getTag();
    			
    			TabInfo info = new TabInfo(tag,clss,args);
    			mTabs.add(info);
    			mTabHost.addTab(tabSpec);
    			notifyDataSetChanged();
    		}
    		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * Positions other than 0 and 1 leave the button backgrounds unchanged.
		 */
		public void onPageSelected(int position) {
			switch(position){
			case 0:bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_checked);
				     bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
				     break;
			case 1:bottomButtonLeft.setBackgroundResource(R.drawable.moster_menu_unchecked_button);
			       bottomButtonRight.setBackgroundResource(R.drawable.moster_menu_checked);
			       break;
			}
			mTabHost.setCurrentTab(position);
			CURRENT_SCREEN = position;
			changeTitle();
		}

		public void onPageScrollStateChanged(int state) {
			
		}

		public void onTabChanged(String tabId) {
			// Matches tabs by index rather than by tabId.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}
		
		public Fragment getItem(int position)
		{
			TabInfo info = mTabs.get(position);
			// Creates the fragment from its class name with the stored arguments, which are null
			// for both tabs added here.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}
		
		public int getCount()
		{
			return mTabs.size();
		}
    }
    
	/**
	 * Back finishes the activity and menu is ignored, both returning false; other keys go to the
	 * default handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		 case KeyEvent.KEYCODE_BACK:this.finish();
			 break;
		 case KeyEvent.KEYCODE_MENU:
			 break;
		 default:
			 return super.onKeyDown(keyCode, event);
		}
		return false;
	}
}
