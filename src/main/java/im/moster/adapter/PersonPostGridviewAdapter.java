/*
 * Shows each Posts item as an ImageView cell whose bitmap comes from AsyncImageLoader by the
 * post's picture address, requested again on every getView call.
 */
package im.moster.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import im.moster.datatype.Posts;
import im.moster.meister.R;
import im.moster.util.AsyncImageLoader;

import java.util.List;

/**
 * Grid of one month's posts: each cell shows the post's thumbnail.
 */
public class PersonPostGridviewAdapter extends ArrayAdapter<Posts> {

	/**
	 * One loader per adapter, so each month's grid has its own.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	public PersonPostGridviewAdapter(Context context, List<Posts> objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView imageView;
		if (convertView == null) {
			imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.testgridviewitem, parent, false);
		} else {
			imageView = (ImageView) convertView;
			// Clears the previous post's picture, so a recycled cell stays blank until its own
			// picture comes.
			imageView.setImageDrawable(null);
		}
		// A reused cell may stand for another post by the time a picture arrives, so the tag
		// tells which picture it still waits for.
		imageView.setTag(getItem(position).getUriPic());
		imageLoader.loadDrawable(getItem(position).getUriPic(), new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				// A null bitmap leaves the cell blank; a bitmap for an address the cell no longer
				// waits for is dropped.
				if (imageDrawable != null && imageUrl.equals(imageView.getTag())) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		});
		return imageView;
	}
}
