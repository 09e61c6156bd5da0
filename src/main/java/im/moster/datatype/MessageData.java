/*
 * Plain holder for one private message: the sender's name and uid, the time and the text, all kept
 * as strings. Every field starts null and is set only through its setter, so a reader must allow
 * for a value the sender never filled.
 */
package im.moster.datatype;

public class MessageData {

	/**
	 * One private message as the server sends it: sender, time, text and the sender's uid.
	 */
	private String FromUserName=null;
	private String MessageTime=null;
	private String MessageContent=null;
	private String FromUserId=null;

	public String getFromUserName() {
		return FromUserName;
	}
	public void setFromUserName(String fromUserName) {
		FromUserName = fromUserName;
	}
	public String getMessageTime() {
		return MessageTime;
	}
	public void setMessageTime(String messageTime) {
		MessageTime = messageTime;
	}
	public String getMessageContent() {
		return MessageContent;
	}
	public void setMessageContent(String messageContent) {
		MessageContent = messageContent;
	}
	public String getFromUserId() {
		return FromUserId;
	}
	public void setFromUserId(String fromUserId) {
		FromUserId = fromUserId;
	}
}
