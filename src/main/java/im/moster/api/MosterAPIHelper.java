/*
 * Single shared client for the app server's HTTP API. Each public method names an endpoint and
 * lists its form fields as name/value pairs. request sends them as a URL-encoded form or, when a
 * picture path is given, as a multipart form with the file, and returns the reply text, which json
 * parses. Failures of any kind come back as null rather than as exceptions, so callers test for
 * null first and then for a SystemError key.
 */
package im.moster.api;

import android.content.Context;

import im.moster.MosterSettings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app server's calls. Each method POSTs its parameters as form fields of the same names to
 * http://<server>/api/<MethodName> and returns the reply as a JSONObject, or null when the server
 * can't be reached or the reply can't be read. Call it off the UI thread.
 */
public class MosterAPIHelper {

	/**
	 * Separator between the multipart parts; a field value containing this text would split the
	 * body at the wrong place.
	 */
	private static final String BOUNDARY = "----MosterFormBoundary";
	private static MosterAPIHelper mInstance = null;

	/**
	 * Creates the one instance lazily; synchronized so that two threads calling first at the same
	 * time still get the same object.
	 */
	public static synchronized MosterAPIHelper getInstance() {
		if (mInstance == null) {
			mInstance = new MosterAPIHelper();
		}
		return mInstance;
	}

	public JSONObject RegisterUser(Context context, String password, String name, String invite, String imei) {
		// No picture, so this is sent as a URL-encoded form; null values go as empty strings.
		return json(request("RegisterUser", null, "password", password, "name", name, "invite", invite, "imei", imei));
	}

	public JSONObject LoginToSystem(Context context, String name, String password) {
		return json(request("LoginToSystem", null, "name", name, "password", password));
	}

	public JSONObject LoginToImei(Context context, String imei) {
		return json(request("LoginToImei", null, "imei", imei));
	}

	public JSONObject GetUserInfo(Context context, String uid) {
		return json(request("GetUserInfo", null, "uid", uid));
	}

	public JSONObject UploadUserFace(Context context, String uid, String token, String path) {
		// A non-empty path makes this a multipart request, with the file as the part named image.
		return json(request("UploadUserFace", path, "uid", uid, "token", token));
	}

	// flag "-1" asks for the setting, "0" turns notices off, "1" on
	public JSONObject GetUserNotifySet(Context context, String uid, String token, String flag) {
		return json(request("GetUserNotifySet", null, "uid", uid, "token", token, "flag", flag));
	}

	public JSONObject SearchUser(Context context, String uid, String token, String name, String page) {
		return json(request("SearchUser", null, "uid", uid, "token", token, "name", name, "page", page));
	}

	// type 0 rank (by votes), 1 near (by distance), 2 newest
	public JSONObject GetPostList(Context context, String uid, String token, int type, int page, String lat, String lng, int dateRange, int range) {
		// The ints go as decimal text, for example type 1 and page 3 as "1" and "3"; lat and lng
		// pass through as given.
		return json(request("GetPostList", null, "uid", uid, "token", token, "type", String.valueOf(type), "page", String.valueOf(page),
				"lat", lat, "lng", lng, "dateRange", String.valueOf(dateRange), "range", String.valueOf(range)));
	}

	public JSONObject SearchPostByTag(Context context, String uid, String token, String tag1, String tag2, String tag3, String page,
			String lat, String lng, int dateRange, int range) {
		return json(request("SearchPostByTag", null, "uid", uid, "token", token, "tag1", tag1, "tag2", tag2, "tag3", tag3, "page", page,
				"lat", lat, "lng", lng, "dateRange", String.valueOf(dateRange), "range", String.valueOf(range)));
	}

	public JSONObject getHotkey(Context context, String uid, String token, String type) {
		return json(request("getHotkey", null, "uid", uid, "token", token, "type", type));
	}

	public JSONObject getTopic(Context context, String uid, String token, String page) {
		return json(request("getTopic", null, "uid", uid, "token", token, "page", page));
	}

	public JSONObject getTopicList(Context context, String uid, String token, String topicId, String page) {
		return json(request("getTopicList", null, "uid", uid, "token", token, "topicId", topicId, "page", page));
	}

	public JSONObject GetTopicImage(Context context, String uid, String token) {
		return json(request("GetTopicImage", null, "uid", uid, "token", token));
	}

	public JSONObject GetUserPostList(Context context, String uid, String token, String otherUid, int page) {
		return json(request("GetUserPostList", null, "uid", uid, "token", token, "otherUid", otherUid, "page", String.valueOf(page)));
	}

	public JSONObject GetMyPosts(Context context, String uid, String token, int page) {
		return json(request("GetMyPosts", null, "uid", uid, "token", token, "page", String.valueOf(page)));
	}

	public JSONObject GetMyFavorites(Context context, String uid, String token, int page) {
		return json(request("GetMyFavorites", null, "uid", uid, "token", token, "page", String.valueOf(page)));
	}

	// month as "yyyy-M"
	public JSONObject GetMyPostList(Context context, String uid, String month) {
		return json(request("GetMyPostList", null, "uid", uid, "month", month));
	}

	// topicId "0" posts outside any topic
	public JSONObject doPost(Context context, String uid, String token, String tag1, String tag2, String tag3, String desc,
			boolean isGps, String lat, String lng, String imgPath, String imei, String location, String topicId) {
		// An empty or null imgPath posts the fields alone; isGps goes as "true" or "false".
		return json(request("doPost", imgPath, "uid", uid, "token", token, "tag1", tag1, "tag2", tag2, "tag3", tag3, "desc", desc,
				"isGps", String.valueOf(isGps), "lat", lat, "lng", lng, "imei", imei, "location", location, "topicId", topicId));
	}

	public void doPoi(Context context, String uid, String token, String lat, String lng, String imei, String location) {
		// The reply is read and dropped; a failure is only printed.
		request("doPoi", null, "uid", uid, "token", token, "lat", lat, "lng", lng, "imei", imei, "location", location);
	}

	public JSONObject doVote(Context context, String uid, String token, String poid) {
		return json(request("doVote", null, "uid", uid, "token", token, "poid", poid));
	}

	// action "2" adds the post to the favourites, "1" removes it
	public JSONObject DoFavorite(Context context, String uid, String token, String poid, String action) {
		return json(request("DoFavorite", null, "uid", uid, "token", token, "poid", poid, "action", action));
	}

	public JSONObject doComment(Context context, String uid, String token, String poid, String content) {
		return json(request("doComment", null, "uid", uid, "token", token, "poid", poid, "content", content));
	}

	// one post as {"Results":[post]}, its comments in the post's "pocomment"
	public JSONObject GetPost(Context context, String uid, String token, String poid) {
		return json(request("GetPost", null, "uid", uid, "token", token, "poid", poid));
	}

	public JSONObject SendMessage(Context context, String uid, String token, String toUid, String content) {
		return json(request("SendMessage", null, "uid", uid, "token", token, "toUid", toUid, "content", content));
	}

	// unread "1" gives the unread messages only
	public JSONObject GetUserMessage(Context context, String uid, String token, String unread, String page) {
		return json(request("GetUserMessage", null, "uid", uid, "token", token, "unread", unread, "page", page));
	}

	public JSONObject SetUserMessageRead(Context context, String uid, String token, String imId) {
		return json(request("SetUserMessageRead", null, "uid", uid, "token", token, "imId", imId));
	}

	/**
	 * type goes as decimal text; lastId is sent as given.
	 */
	public JSONObject GetNotify(Context context, String uid, String token, int type, String lastId) {
		return json(request("GetNotify", null, "uid", uid, "token", token, "type", String.valueOf(type), "lastId", lastId));
	}

	// unread "1" gives the unread comment notices only
	public JSONObject GetNotifyList(Context context, String uid, String token, String unread, String page) {
		return json(request("GetNotifyList", null, "uid", uid, "token", token, "unread", unread, "page", page));
	}

	/**
	 * Returns "system,comment,message": the counts of unread system notices newer than lastId,
	 * unread comment notices and unread private messages.
	 */
	public String GetAllNotifyCount(Context context, String uid, String token, String lastId) {
		// Returned as raw text, not parsed, for example "3,0,1"; null when the request failed.
		return request("GetAllNotifyCount", null, "uid", uid, "token", token, "lastId", lastId);
	}

	private JSONObject json(String text) {
		try {
			// Null text and text that is not a JSON object both give null, so a caller can't tell
			// them apart.
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * POSTs the name/value pairs to /api/method, as a multipart form with the file at picture
	 * as the part "image" when picture is given, and returns the reply's text.
	 */
	private String request(String method, String picture, String... fields) {
		// Kept outside the try so that the finally block can disconnect it.
		HttpURLConnection conn = null;
		try {
			// The server is read on each call, so a change to moster.server applies to the next
			// request.
			conn = (HttpURLConnection) new URL("http://" + MosterSettings.getServer() + "/api/" + method).openConnection();
			// Connecting may take 10 s, and each read 30 s, before the call fails with null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// An empty path counts as no picture.
			boolean multipart = picture != null && picture.length() > 0;
			conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + BOUNDARY
					: "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			StringBuilder body = new StringBuilder();
			// fields alternates name and value; an odd count reads past the array's end, and the
			// caught exception makes the call return null.
			for (int i = 0; i < fields.length; i += 2) {
				// A null value is sent as an empty field, never as the text null.
				String value = fields[i + 1] == null ? "" : fields[i + 1];
				if (multipart) {
					// Multipart values are written raw, not URL-encoded; the whole text part is
					// sent as UTF-8.
					body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
							.append("\"\r\n\r\n").append(value).append("\r\n");
				} else {
					// Example: name "a b" and password "x&y" give name=a+b&password=x%26y; no &
					// goes before the first pair.
					body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			if (multipart) {
				// The file part is always named image, with filename image.jpg and type
				// image/jpeg, whatever the file at picture is.
				body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n")
						.append("Content-Type: image/jpeg\r\n\r\n");
				out.write(body.toString().getBytes("UTF-8"));
				// A missing or unreadable file throws here, and the whole call returns null.
				InputStream in = new FileInputStream(picture);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				// The CRLF ends the file data before the closing boundary, whose trailing -- ends
				// the form.
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			} else {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// The body is finished before getInputStream asks for the reply.
			out.close();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// HttpURLConnection throws here for an error status such as 404 or 500, so those calls
			// also end as null.
			InputStream in = conn.getInputStream();
			try {
				copy(in, reply);
			} finally {
				in.close();
			}
			// The reply bytes are decoded as UTF-8.
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Disconnects on success and on failure alike, after the reply has been copied.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Copies in 8 KB blocks until read returns -1 at the end of the stream; neither stream is
	 * closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
