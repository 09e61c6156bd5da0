package android.support.v4.os;

import android.os.Parcel;

/**
 * Callbacks used to build a Parcelable CREATOR.
 */
public interface ParcelableCompatCreatorCallbacks<T> {
    /**
     * Gets the ClassLoader for unparcelling. newArray must return an array of size elements.
     */
    public T createFromParcel(Parcel in, ClassLoader loader);
    public T[] newArray(int size);
}
