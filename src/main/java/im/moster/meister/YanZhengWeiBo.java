package im.moster.meister;

import android.app.Activity;

// SKELETON
public class YanZhengWeiBo extends Activity {
}
