// Stand-in for the Weibo SDK's exception: a status or sign-in that the stand-in service refuses.
package weibo4android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
