/*
 * Binds Toplics items to gruop_topic_item rows, with the title in tvTopicTitle and the post count
 * in tvTopicTitleCount, recycling convertView when the list offers one.
 */
package im.moster.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import im.moster.datatype.Toplics;
import im.moster.meister.R;

import java.util.List;

/**
 * Adapter for topic rows: the title and the number of posts. The context must be an Activity,
 * because getView casts it to one.
 */
public class ToplicGroupAdapter extends ArrayAdapter<Toplics> {

	public ToplicGroupAdapter(Context context, List<Toplics> objects) {
		super(context, 0, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Both texts are set on every call, so a recycled row does not keep another topic's title
		// or count.
		View rowView = convertView;
		if(rowView == null){
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.gruop_topic_item, null);
		}
		TextView txtTitle = (TextView)rowView.findViewById(R.id.tvTopicTitle);
		TextView txtCount = (TextView)rowView.findViewById(R.id.tvTopicTitleCount);
		// Each getItem call reads the same item at this position.
		txtTitle.setText(getItem(position).getToplicTitle());
		txtCount.setText(getItem(position).getPostsCount());
		return rowView;
	}
}
