package im.moster.meister;

import android.support.v4.app.FragmentActivity;

// SKELETON
public class CommentNotifyToContentActivity extends FragmentActivity {
}
