/*
 * Tracks message read receipts for the current user, Content.mUid: SendReceipt reports a message
 * as read through MosterAPIHelper, while the other methods keep a local "receipt" record in
 * SmallDb that holds the last message id and a count.
 */
package im.moster.util;

import android.content.Context;

import im.moster.Content;
import im.moster.api.MosterAPIHelper;

import net.jaldato.oldmos.db.SmallDb;

import org.json.JSONObject;

// 未读通知

public class UserMessageHelper {
	
	public static boolean SendReceipt(Context context,String ImId) {
		try {
			// 发送已读通知
			JSONObject reJson = MosterAPIHelper.getInstance().SetUserMessageRead(context, 
					Content.mUid, Content.mToken, ImId);
			// A null reply, or one that carries a SystemError key, counts as failure.
			if(reJson != null && !reJson.has("SystemError")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// 检查消息回执
	public static boolean CheckReceipt() {

		JSONObject reJson = SmallDb.getInstance().SelectDb("receipt", Content.mUid, null);
		if(reJson != null && reJson.has("ImId")) {
			return true;
		}
		return false;
	
	}
	
	public static String GetLastId() {
		
		String strReturn = null;
		try {
			
			JSONObject reJson = SmallDb.getInstance().SelectDb("receipt", Content.mUid, null);
			// With no stored record reJson is null, so the exception is caught and null is
			// returned.
			strReturn = reJson.getString("ImId");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strReturn;
		
	}
	
	public static int GetCount() {
		
		int Return = 0;
		try {
			
			JSONObject reJson = SmallDb.getInstance().SelectDb("receipt", Content.mUid, null);
			if(reJson.has("ImCount")) {
				// ImCount is written as a quoted string, and getInt converts it back to a number.
				Return = reJson.getInt("ImCount");
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Return;
		
	}
	
	public static void RemoveReceiptCache() {
		SmallDb.getInstance().DeleteDb("receipt", Content.mUid, null);
	}
	
	public static void SetReceiptCache(String ImId) {
		try {
			// Overwrites any earlier record with ImId and the third entry of Content.notifyNum.
			JSONObject record = new JSONObject("{\"ImId\":\""+ImId+"\",\"ImCount\":\""+Content.notifyNum[2]+"\"}");
			SmallDb.getInstance().InsertDb("receipt", Content.mUid, null, record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
