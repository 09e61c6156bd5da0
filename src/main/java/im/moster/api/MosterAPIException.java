/*
 * Maps an integer error code to a localized message from the app's string resources and shows it
 * as a short Toast. Codes 100 to 106, 201 to 204, 301 to 306 and 400 each select their own string.
 * Any other value selects the no-network string. The method returns nothing, so callers learn
 * nothing back and only the user sees the result.
 */
package im.moster.api;

import android.content.Context;
import android.widget.Toast;

import im.moster.meister.R;

public class MosterAPIException {

	/**
	 * Needs a Context that can reach resources and show a Toast. For example, SystemError 203
	 * picks R.string.string_error_203, while 107 has no case and shows the no-network text.
	 */
	public static void ShowApiExpception(Context context,
			int SystemError) {
		// Every case and the default assign Error_msg, so this starting value is never what gets
		// shown.
		String Error_msg = "";
		switch (SystemError) {
		case 100:
			Error_msg = context.getResources().getString(
					R.string.string_error_100);
			break;
		case 101:
			Error_msg = context.getResources().getString(
					R.string.string_error_101);
			break;
		case 102:
			Error_msg = context.getResources().getString(
					R.string.string_error_102);
			break;
		case 103:
			Error_msg = context.getResources().getString(
					R.string.string_error_103);
			break;
		case 104:
			Error_msg = context.getResources().getString(
					R.string.string_error_104);
			break;
		case 105:
			Error_msg = context.getResources().getString(
					R.string.string_error_105);
			break;
		case 106:
			Error_msg = context.getResources().getString(
					R.string.string_error_106);
			break;
		case 201:
			Error_msg = context.getResources().getString(
					R.string.string_error_201);
			break;
		case 202:
			Error_msg = context.getResources().getString(
					R.string.string_error_202);
			break;
		case 203:
			Error_msg = context.getResources().getString(
					R.string.string_error_203);
			break;
		case 204:
			Error_msg = context.getResources().getString(
					R.string.string_error_204);
			break;
		case 301:
			Error_msg = context.getResources().getString(
					R.string.string_error_301);
			break;
		case 302:
			Error_msg = context.getResources().getString(
					R.string.string_error_302);
			break;
		case 303:
			Error_msg = context.getResources().getString(
					R.string.string_error_303);
			break;
		case 304:
			Error_msg = context.getResources().getString(
					R.string.string_error_304);
			break;
		case 305:
			Error_msg = context.getResources().getString(
					R.string.string_error_305);
			break;
		case 306:
			Error_msg = context.getResources().getString(
					R.string.string_error_306);
			break;
		case 400:
			Error_msg = context.getResources().getString(
					R.string.string_error_400);
			break;
		// Catches every code not listed above, such as 0, 107, 200 or negative values.
		default:
			Error_msg = context.getResources().getString(
					R.string.string_error_nonetwork);
		}
		// Toast must be shown from a thread with a Looper, usually the main thread, so background
		// callers have to post back before calling this method.
		Toast.makeText(context, Error_msg, Toast.LENGTH_SHORT).show();
	}

}
