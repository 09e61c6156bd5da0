/*
 * Fills lvsearchuser rows with a found user's name and face, recycling convertView when one is
 * given. The face is requested from AsyncImageFacePhotoLoader on every call, and its callback sets
 * either the picture or the default contact picture.
 */
package im.moster.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.moster.datatype.SearchUserData;
import im.moster.meister.R;
import im.moster.util.AsyncImageFacePhotoLoader;

import java.util.List;

/**
 * Adapter for the users a name search found: face and name. The same adapter serves a list and a
 * grid. The context must be an Activity, because getView casts it to one.
 */
public class SearchUserInfoAdapter extends ArrayAdapter<SearchUserData> {

	private AsyncImageFacePhotoLoader imageFacePhotoLoader = new AsyncImageFacePhotoLoader();

	public SearchUserInfoAdapter(Context context, List<SearchUserData> objects) {
		super(context, 0, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its old face until the new callback runs.
		View rowView = convertView;
		if(rowView == null){
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lvsearchuser, null);
		}
		TextView txtName = (TextView)rowView.findViewById(R.id.username);
		final ImageView showPhoto = (ImageView)rowView.findViewById(R.id.userphoto);
		// The name is set at once; the face follows when the loader calls back.
		txtName.setText(getItem(position).getUserName());
		// The face is loaded by the user's id plus ".jpg"; none shows the default contact picture.
		imageFacePhotoLoader.loadDrawable(getItem(position).getUserId() + ".jpg", new AsyncImageFacePhotoLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				// A null bitmap gives moster_contactman_picture instead of leaving the previous
				// face.
				if(imageDrawable==null){
					showPhoto.setImageResource(R.drawable.moster_contactman_picture);
				}else{
					showPhoto.setImageBitmap(imageDrawable);
				}
			}
		});
		return rowView;
	}
}
