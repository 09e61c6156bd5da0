package im.moster.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import im.moster.datatype.CommentNotifyData;

import java.util.List;

// SKELETON
public class NotifyCommentAdapter extends ArrayAdapter<CommentNotifyData> {

	public NotifyCommentAdapter(Context context, int textViewResourceId, List<CommentNotifyData> objects) {
		super(context, textViewResourceId, objects);
	}
}
