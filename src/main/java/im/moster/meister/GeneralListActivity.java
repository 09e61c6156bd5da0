/*
 * Hosts three list pages (near, rank, new) in a ViewPager kept in step with a hidden TabHost and a
 * row of three bottom buttons, plus a time filter button and a distance filter button. Each page's
 * filters live in Content.selectItem[page], with slot 0 for time and slot 1 for distance. readItem
 * loads them from SmallDb on create, and writeItem saves them on Back. select1 and select2 hold
 * the filter values the visible page was last loaded with, and reflashList calls that page's Renew
 * only when they differ. Page changes go through TabsAdapter.onPageSelected, which moves
 * CURRENT_SCREEN and refreshes the highlight, labels and snapshot.
 */
package im.moster.meister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import im.moster.Content;
import im.moster.fragment.GeneralListNear;
import im.moster.fragment.GeneralListNew;
import im.moster.fragment.GeneralListRank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralListActivity extends FragmentActivity {

	public static GeneralListActivity mThis;
	public ImageButton ibRenew;

	public ProgressBar pbRenew;
	private ImageButton btnPostNew;

	private TabHost mTabHost;

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;	

	private int select1 = 0;
	private int select2 = 0;
	private Button searchItem1;
	private Button searchItem2;
	private ImageButton searchItemImg1;
	private ImageButton searchItemImg2;

	public boolean isSigned = false;
	/**
	 * Index of the visible page, 0 to 2, used as the row into Content.selectItem; every filter
	 * handler reads it, so it must be updated before labels are rebuilt.
	 */
	public int CURRENT_SCREEN = 0;
	private static final int DEFAULT_SCREEN = 0;
	private static final int MAX_SCREEN_COUNT = 3;

	public boolean fixImageClick = false;
	/**
	 * Indexed by SetBottomButtonBg: slot 0 is the unselected background and slot 1 the selected
	 * one.
	 */
	private final int[] BottomButtonBg = {R.drawable.moster_menu_unchecked_button,R.drawable.moster_menu_checked};
	/**
	 * Keys 0, 1 and 2 are filled in onCreate and match the pager positions; SetBottomButtonBg
	 * looks up every key below MAX_SCREEN_COUNT, so all three must be present.
	 */
	private Map<Integer,LinearLayout> BottomLine = new HashMap<Integer,LinearLayout>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mThis = this;
		setContentView(R.layout.generallistactivity);

		searchItem1 = ((Button)findViewById(R.id.btnitem1));		
		searchItem2 = ((Button)findViewById(R.id.btnitem2));
		searchItemImg1=((ImageButton)findViewById(R.id.imgbtnitem1));
		searchItemImg2=((ImageButton)findViewById(R.id.imgbtnitem2));
		// Loads the saved filters before any code below reads Content.selectItem.
		readItem();

		ibRenew = (ImageButton)findViewById(R.id.btnRenew);
		pbRenew = (ProgressBar)findViewById(R.id.refProgBar);	
		btnPostNew = (ImageButton) findViewById(R.id.btnPostNew);
		
		BottomLine.put(0, (LinearLayout) findViewById(R.id.bottomButtonLeft));
		BottomLine.put(1, (LinearLayout) findViewById(R.id.bottomButtonCenter));
		BottomLine.put(2, (LinearLayout) findViewById(R.id.bottomButtonRight));

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this,mTabHost,mViewPager);
		mTabsAdapter.addTab(mTabHost.newTabSpec("generallistnear").setIndicator("GeneralListNear"),GeneralListNear.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("generallistrank").setIndicator("GeneralListRank"),GeneralListRank.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("generallistnew").setIndicator("GeneralListNew"),GeneralListNew.class, null);

		Bundle bundle = getIntent().getExtras();
		// With no extras the screen opens on page 0 with its saved filters; any extras open page 2
		// with both of its filters cleared to 0 and mark isSigned.
		if (bundle == null){
			mViewPager.setCurrentItem(0);
			select1 = Content.selectItem[CURRENT_SCREEN][0];
			select2 = Content.selectItem[CURRENT_SCREEN][1];
		}else{
			mViewPager.setCurrentItem(2);
			CURRENT_SCREEN = 2;
			Content.selectItem[CURRENT_SCREEN][0] = 0;
			Content.selectItem[CURRENT_SCREEN][1] = 0;
			select1 = Content.selectItem[CURRENT_SCREEN][0];
			select2 = Content.selectItem[CURRENT_SCREEN][1];
			isSigned = true;
		}
		// Called directly because staying on page 0 may not fire onPageSelected, which otherwise
		// paints the bottom buttons and labels the filters kept from last time.
		SetBottomButtonBg(CURRENT_SCREEN);
		resetSearchItem();
		BottomLine.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);  
			}
		});	
		BottomLine.get(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);  
			}
		});	
		BottomLine.get(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2); 
			}
		});	
		
		btnPostNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GeneralListActivity.this,
						WizSelectImage.class);
				startActivity(intent);
			}
		});

		searchItem1.setOnClickListener(new View.OnClickListener() {
			// The array is read once, when the listener is built, and the dialog's which is an
			// index into it.
			String[] strList = getResources().getStringArray(R.array.time);
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GeneralListActivity.this).setTitle("按发布时间筛选")
				.setItems(strList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						Content.selectItem[CURRENT_SCREEN][0] = which;
						// Choice 0 gets a label prefix so the button still names the filter; other
						// choices show the array entry as is. reflashList then reloads only if the
						// value really changed.
						if(which==0){
							searchItem1.setText("时间："+strList[which]);
						}else{
							searchItem1.setText(strList[which]);
						}						
						reflashList();
					}
				}).show();
			}
		});
		// Same dialog as the text button, so the icon and the text behave alike; the label is
		// still written to searchItem1.
		searchItemImg1.setOnClickListener(new View.OnClickListener() {
			String[] strList = getResources().getStringArray(R.array.time);
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GeneralListActivity.this).setTitle("按发布时间筛选")
				.setItems(strList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						Content.selectItem[CURRENT_SCREEN][0] = which;
						if(which==0){
							searchItem1.setText("时间："+strList[which]);
						}else{
							searchItem1.setText(strList[which]);
						}						
						reflashList();
					}
				}).show();
			}
		});

		searchItem2.setOnClickListener(new View.OnClickListener() {
			String[] strList = getResources().getStringArray(R.array.distance);
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GeneralListActivity.this).setTitle("按距离筛选")
				.setItems(strList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						Content.selectItem[CURRENT_SCREEN][1] = which;
						if(which==0){
							searchItem2.setText("距离："+strList[which]);
						}else{
							searchItem2.setText(strList[which]);
							Log.i("color", "inselect");
						}						
						reflashList();
					}
				}).show();
			}
		});
		// Same as the text distance button; the label goes to searchItem2.
		searchItemImg2.setOnClickListener(new View.OnClickListener() {
			String[] strList = getResources().getStringArray(R.array.distance);
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GeneralListActivity.this).setTitle("按距离筛选")
				.setItems(strList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						Content.selectItem[CURRENT_SCREEN][1] = which;
						if(which==0){
							searchItem2.setText("距离："+strList[which]);
						}else{
							searchItem2.setText(strList[which]);
						}						
						reflashList();
					}
				}).show();
			}
		});

		// Clears both filters on the current page and syncs the snapshot so the labels read their
		// defaults, then calls Renew directly, forcing a reload even when the filters were already
		// 0.
		ibRenew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Content.selectItem[CURRENT_SCREEN][0] = 0;
				Content.selectItem[CURRENT_SCREEN][1] = 0;
				select1 = Content.selectItem[CURRENT_SCREEN][0];
				select2 = Content.selectItem[CURRENT_SCREEN][1];
				resetSearchItem();
				switch (CURRENT_SCREEN) {
				case 0:
					GeneralListNear.mThis.Renew();
					break;
				case 1:
					GeneralListRank.mThis.Renew();
					break;
				case 2:
					GeneralListNew.mThis.Renew();
					break;
				default:
					GeneralListNear.mThis.Renew();
					break;
				}		
			}
		});
	}
	/**
	 * Back saves all pages' filters before finishing; Back and Menu return false after the switch,
	 * and only other keys reach the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			writeItem();
			isSigned = false;
			finish();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	/**
	 * Reads the record stored under the "SelectItem" key, the user id and "1"; entry i fills page
	 * i's row. writeItem stores numbers as strings, and getInt converts them, so
	 * {"time":"1","distance":"2"} gives 1 and 2. Any exception is printed and ends the loop,
	 * keeping the rows set before it.
	 */
	public void readItem(){		 
		JSONObject json = SmallDb.getInstance().SelectDb("SelectItem",Content.mUid,"1");
		if(json!=null&&json.has("Results")){
			try {			
				JSONArray jsonArray = json.getJSONArray("Results");
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject jsonobj = jsonArray.getJSONObject(i);
					Content.selectItem[i][0] =jsonobj.getInt("time");
					Content.selectItem[i][1] =jsonobj.getInt("distance");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Example: the snapshot is time 0 and the user picks time 1; the row now holds 1, the snapshot
	 * becomes 1, and the current page's Renew runs. Picking 1 again changes nothing and does not
	 * reload.
	 */
	public void reflashList() {
		if(select1 != Content.selectItem[CURRENT_SCREEN][0] || select2 != Content.selectItem[CURRENT_SCREEN][1]){
			select1 = Content.selectItem[CURRENT_SCREEN][0];
			select2 = Content.selectItem[CURRENT_SCREEN][1];
			switch (CURRENT_SCREEN) {
			case 1:
				GeneralListRank.mThis.Renew();
				break;
			case 2:
				GeneralListNew.mThis.Renew();
				break;
			default:
				GeneralListNear.mThis.Renew();
				break;
			}						
		}
	}
	/**
	 * Rebuilds both labels from the current page's row; a value with no case leaves that button's
	 * text as it was.
	 */
	public void resetSearchItem(){
		switch (Content.selectItem[CURRENT_SCREEN][0]) {
		case 0:
			searchItem1.setText("时间：不限");
			break;
		case 1:
			searchItem1.setText("一周之内");
			break;
		case 2:
			searchItem1.setText("一月之内");
			break;
		default:
			break;
		}
		switch (Content.selectItem[CURRENT_SCREEN][1]) {
		case 0:
			searchItem2.setText("距离：不限");
			break;
		case 1:
			searchItem2.setText("同城");
			Log.i("color", "inreset");
			break;
		case 2:
			searchItem2.setText("附近2000m");
			break;
		case 3:
			searchItem2.setText("附近5000m");
			break;
		default:
			break;
		}
	}
	public void writeItem(){
		JSONObject json;
		try {
			json = new JSONObject("{\"time\":\""+Content.selectItem[0][0]+"\",\"distance\":\""+Content.selectItem[0][1]+"\"}");
			// Serialises all three pages in order 0, 1, 2 under the same key readItem reads, so
			// page index and array position must stay aligned.
			json = new JSONObject("{\"Results\":[{\"time\":\""+Content.selectItem[0][0]+"\",\"distance\":\""+Content.selectItem[0][1]+"\"},{\"time\":\""+Content.selectItem[1][0]+"\",\"distance\":\""+Content.selectItem[1][1]+"\"},{\"time\":\""+Content.selectItem[2][0]+"\",\"distance\":\""+Content.selectItem[2][1]+"\"}]}");
			SmallDb.getInstance().InsertDb("SelectItem",Content.mUid,"1",json);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Creates a page fragment per registered class and keeps pager, tab host and bottom buttons in
	 * step. mTabHost and mViewPager here are the activity's own fields, which the constructor
	 * assigns before registering itself as the pager adapter and the listener for both widgets.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements
	TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * Holds the fragment class and arguments that getItem uses to build a page.
		 */
		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		/**
		 * TabHost needs content for every tab; these zero-size empty views satisfy it, since the
		 * visible pages come from the ViewPager.
		 */
		class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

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
		 * Pages get their index from call order, so near, rank and new become 0, 1 and 2, matching
		 * BottomLine keys and the Renew switches.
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

		/**
		 * Builds a fresh fragment from the stored class name and arguments for the given position.
		 */
		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		/**
		 * Left empty: page changes are driven from the pager side, which then moves the tab.
		 */
		public void onTabChanged(String tabId) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			// Set first because resetSearchItem and later filter clicks index Content.selectItem
			// with it.
			CURRENT_SCREEN = position;
			SetBottomButtonBg(position);
			mTabHost.setCurrentTab(position);
			resetSearchItem();
			select1 = Content.selectItem[position][0];
			select2 = Content.selectItem[position][1];

		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Example: position 1 gives key 0 the unselected background, key 1 the selected one and key 2
	 * the unselected one.
	 */
	private void SetBottomButtonBg(int position) {
		int Select = 0;
		for(int i = 0; i < MAX_SCREEN_COUNT;i++){
			Select = 0;
			if(i==position){
				Select=1;
			}
			BottomLine.get(i).setBackgroundResource(BottomButtonBg[Select]);
		}
	}
}
