package im.moster.fragment;

import android.support.v4.app.ListFragment;

// SKELETON
public class GeneralListNew extends ListFragment {
	public static GeneralListNew mThis;

	public void Renew() {
	}
}
