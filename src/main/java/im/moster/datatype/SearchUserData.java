/*
 * Holder for one found user; the uid with ".jpg" added names the face that SearchUserInfoAdapter
 * loads.
 */
package im.moster.datatype;

public class SearchUserData {

	/**
	 * One user found by a user search.
	 */
	private String UserId=null;
	private String UserName=null;

	public String getUserId() {
		return UserId;
	}
	public void setUserId(String userId) {
		UserId = userId;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
}
