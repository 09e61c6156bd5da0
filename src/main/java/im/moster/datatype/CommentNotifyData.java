/*
 * Holds five String values for a comment notification: NotifyFrom, NotifyFromUser, NotifyPost,
 * NotifyPostTitle and NotifyDate. Each has a plain getter and setter with no checks.
 */
package im.moster.datatype;

public class CommentNotifyData {
	/**
	 * No constructor fills these fields, so each stays null until its setter runs. Callers reading
	 * them must allow for null.
	 */
	private String NotifyFrom;
	private String NotifyFromUser;
	private String NotifyPost;
	private String NotifyPostTitle;
	private String NotifyDate;
	
	public String getNotifyFrom() {
		return NotifyFrom;
	}
	public void setNotifyFrom(String notifyFrom) {
		NotifyFrom = notifyFrom;
	}
	public String getNotifyFromUser() {
		return NotifyFromUser;
	}
	public void setNotifyFromUser(String notifyFromUser) {
		NotifyFromUser = notifyFromUser;
	}
	public String getNotifyPost() {
		return NotifyPost;
	}
	public void setNotifyPost(String notifyPost) {
		NotifyPost = notifyPost;
	}
	public String getNotifyPostTitle() {
		return NotifyPostTitle;
	}
	public void setNotifyPostTitle(String notifyPostTitle) {
		NotifyPostTitle = notifyPostTitle;
	}
	public String getNotifyDate() {
		return NotifyDate;
	}
	public void setNotifyDate(String notifyDate) {
		NotifyDate = notifyDate;
	}
	
	
}
