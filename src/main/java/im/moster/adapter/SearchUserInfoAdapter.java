package im.moster.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import im.moster.datatype.SearchUserData;

import java.util.List;

// SKELETON
public class SearchUserInfoAdapter extends ArrayAdapter<SearchUserData> {

	public SearchUserInfoAdapter(Context context, List<SearchUserData> objects) {
		super(context, 0, objects);
	}
}
