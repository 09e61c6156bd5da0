// Stand-in for the Weibo SDK's client. The stand-in service grants sign-in at once:
// getAuthorizationURL(callbackUrl) returns callbackUrl + "?oauth_verifier=" + a fresh verifier,
// and getOAuthAccessToken takes each verifier it issued once, for a fresh token and secret.
// A status is taken only with a token set, gets the next id, and its text and picture are kept
// in lastText and lastPicture.
package weibo4android;

import weibo4android.http.AccessToken;

import java.io.File;
import java.util.HashSet;
import java.util.UUID;

public class Weibo {
	public static String lastText;
	public static File lastPicture;
	private static long lastId = 0;
	private static final HashSet<String> verifiers = new HashSet<String>();
	private String token;
	private String tokenSecret;

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public Status updateStatus(String text) throws WeiboException {
		return post(text, null);
	}

	public Status uploadStatus(String text, File image) throws WeiboException {
		if (image == null || !image.isFile())
			throw new WeiboException("picture cannot be read: " + image);
		return post(text, image);
	}

	/**
	 * Records the status in lastText and lastPicture and numbers it from a static counter, sending
	 * nothing over the network, unlike the real SDK client, which posts it to the Weibo service.
	 */
	private Status post(String text, File image) throws WeiboException {
		if (token == null || token.length() == 0 || tokenSecret == null || tokenSecret.length() == 0)
			throw new WeiboException("no token set");
		synchronized (Weibo.class) {
			lastText = text;
			lastPicture = image;
			return new Status(++lastId, text);
		}
	}

	public String getAuthorizationURL(String callbackUrl) {
		String verifier = UUID.randomUUID().toString();
		synchronized (verifiers) {
			verifiers.add(verifier);
		}
		return callbackUrl + "?oauth_verifier=" + verifier;
	}

	public AccessToken getOAuthAccessToken(String verifier) throws WeiboException {
		synchronized (verifiers) {
			if (!verifiers.remove(verifier))
				throw new WeiboException("unknown verifier: " + verifier);
		}
		return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}
}
