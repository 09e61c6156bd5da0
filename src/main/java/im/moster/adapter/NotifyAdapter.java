/*
 * Shows notifications as rows with a title and a date string displayed as stored, without
 * formatting. Each row is inflated once per position and cached in a strong map, so convertView is
 * ignored and a row never changes after it is first built.
 */
package im.moster.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import im.moster.datatype.NotifyData;
import im.moster.meister.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyAdapter extends ArrayAdapter<NotifyData> {

	private TextView txtTitle;
	private TextView txtDate;
	
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public NotifyAdapter(Context context, int textViewResourceId, List<NotifyData> objects) {
		super(context, textViewResourceId, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = viewMap.get(position);
		if(rowView == null){
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvinfomation, null);
			// These fields point only at the last built row.
			txtTitle = (TextView)rowView.findViewById(R.id.textinfo);
			txtDate = (TextView)rowView.findViewById(R.id.textdate);
			txtTitle.setText(getItem(position).getNotifyTitle());
			txtDate.setText(getItem(position).getNotifyDate());
		}
		
		return rowView;
	}
}
