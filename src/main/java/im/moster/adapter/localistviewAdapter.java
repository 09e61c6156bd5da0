/*
 * Shows each AddressInfo as an lvlocal row with the place name and a check-in count. Rows are
 * built once per position and kept in viewMap for the adapter's lifetime.
 */
package im.moster.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import im.moster.datatype.AddressInfo;
import im.moster.meister.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the nearby places of WizLocalation and PoiSearcher: the place name and how many
 * people checked in there. The context must be an Activity, because getView casts it to one.
 */
public class localistviewAdapter extends ArrayAdapter<AddressInfo> {

	private TextView textLocal;
	private TextView textChecker;

	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public localistviewAdapter(Context context, List<AddressInfo> objects) {
		super(context, 0, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The list's convertView is not used; once a position's row is built, it is returned from
		// viewMap on every later call.
		View rowView = viewMap.get(position);
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvlocal, null);
			textLocal = (TextView) rowView.findViewById(R.id.textLocal);
			textChecker = (TextView) rowView.findViewById(R.id.textChecker);
			textLocal.setText(getItem(position).getAddressName());
			// Example: a count of 5 shows as "5人来过".
			textChecker.setText(getItem(position).getCheckerNumber() + "人来过");
			// Stored only after its texts are set, so cached rows always carry their text.
			viewMap.put(position, rowView);
		}
		return rowView;
	}
}
