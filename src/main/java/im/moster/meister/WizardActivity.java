package im.moster.meister;

import android.support.v4.app.FragmentActivity;

// SKELETON
public class WizardActivity extends FragmentActivity {
	public static WizardActivity mThis;
	public boolean GotoBindWeibo = false;

	public void setPage(int page) {
	}
}
