/*
 * Returns the scaled paging touch slop by asking the given ViewConfiguration directly.
 */
package android.support.v4.view;

import android.view.ViewConfiguration;

public class ViewConfigurationCompatFroyo {
	public static int getScaledPagingTouchSlop(ViewConfiguration config) {
		return config.getScaledPagingTouchSlop();
	}
}
