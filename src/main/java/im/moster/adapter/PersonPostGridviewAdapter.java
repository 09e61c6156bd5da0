package im.moster.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import im.moster.datatype.Posts;

import java.util.List;

// SKELETON
public class PersonPostGridviewAdapter extends ArrayAdapter<Posts> {

	public PersonPostGridviewAdapter(Context context, List<Posts> objects) {
		super(context, 0, objects);
	}
}
