/*
 * Mutable holder for four String values of a notification: id, title, date and sender. Each is
 * exposed through an unchecked getter and setter.
 */
package im.moster.datatype;

public class NotifyData {

	/**
	 * The explicit null initialisers match Java's default, so every getter returns null until its
	 * setter is called.
	 */
	private String NotifyId=null;
	private String NotifyTitle=null;
	private String NotifyDate=null;
	private String NotifyFrom=null;
	
	public String getNotifyFrom() {
		return NotifyFrom;
	}
	public void setNotifyFrom(String notifyFrom) {
		NotifyFrom = notifyFrom;
	}
	public String getNotifyId() {
		return NotifyId;
	}
	public void setNotifyId(String notifyId) {
		NotifyId = notifyId;
	}
	public String getNotifyTitle() {
		return NotifyTitle;
	}
	public void setNotifyTitle(String notifyTitle) {
		NotifyTitle = notifyTitle;
	}
	public String getNotifyDate() {
		return NotifyDate;
	}
	public void setNotifyDate(String notifyDate) {
		NotifyDate = notifyDate;
	}	
}
