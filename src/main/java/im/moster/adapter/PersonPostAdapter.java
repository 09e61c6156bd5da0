package im.moster.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import im.moster.datatype.PersonPostData;

import java.util.List;

// SKELETON
public class PersonPostAdapter extends ArrayAdapter<PersonPostData> {

	public PersonPostAdapter(Context context, List<PersonPostData> objects) {
		super(context, 0, objects);
	}
}
