/*
 * Wraps a ParcelableCompatCreatorCallbacks in a ParcelableCompatCreatorHoneycombMR2 and returns it
 * as a Parcelable.Creator.
 */
package android.support.v4.os;

import android.os.Parcelable;

public class ParcelableCompatCreatorHoneycombMR2Stub {
    public static <T> Parcelable.Creator<T> instantiate(
            ParcelableCompatCreatorCallbacks<T> callbacks) {
        return new ParcelableCompatCreatorHoneycombMR2<T>(callbacks);
    }
}
