package im.moster.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import im.moster.datatype.AddressInfo;

import java.util.List;

// SKELETON
public class localistviewAdapter extends ArrayAdapter<AddressInfo> {

	public localistviewAdapter(Context context, List<AddressInfo> objects) {
		super(context, 0, objects);
	}
}
