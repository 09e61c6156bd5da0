/*
 * Passes a show-as-action value unchanged to the menu item's setShowAsAction method.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuCompatHoneycomb {
	public static void setShowAsAction(MenuItem item, int actionEnum) {
		item.setShowAsAction(actionEnum);
	}
}
