package im.moster.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import im.moster.datatype.Toplics;

import java.util.List;

// SKELETON
public class ToplicGroupAdapter extends ArrayAdapter<Toplics> {

	public ToplicGroupAdapter(Context context, List<Toplics> objects) {
		super(context, 0, objects);
	}
}
