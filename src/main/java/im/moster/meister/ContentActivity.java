package im.moster.meister;

import android.support.v4.app.FragmentActivity;

// SKELETON
public class ContentActivity extends FragmentActivity {
}
