/*
 * Stand-in for the Moster app's own server, which can't be had: it answers the calls of
 * im.moster.api.MosterAPIHelper (POST /api/<MethodName>, form fields named after the helper's
 * parameters), serves the pictures the app loads under /resources/ and the self-update file
 * /auto/download.apk. Written from the app's callers; everything is kept in memory and computed
 * from what was sent. What only an operator enters (topics, their picture, system notices, the
 * update file) comes from the data folder.
 *
 * Start: java stubs/server/im/moster/server/MosterServer.java [port] [data folder]
 * (defaults 8080 and stubs/server/data); tests call MosterServer.start(0, folder).
 *
 * Replies: {"SystemError": code} on an error (codes as the app's string_error_NNN), lists as
 * {"Results": [...]} with 10 items a page (pages count from 0), actions as {"Result": "Success"}.
 * A user's score is 5 a post, 1 a vote on the user's posts and 10 a user who registered with the
 * user's name as invite code.
 */
package im.moster.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Serves HTTP. handle sends each /api/ POST through parse, which turns a url-encoded or multipart
 * body into a Form, and then through call. call dispatches on the method name and returns maps and
 * lists, which json writes out, or it throws Fail, which handle turns into a SystemError reply.
 * Every other path is a file looked up by resource. Requests run on a thread pool, so all changing
 * state is read and written only under the instance's lock. Users, posts, comment notices and
 * messages all take their ids from the one counter nextId.
 */
public class MosterServer {

	static final int PAGE = 10;
	/**
	 * Being a long, it keeps recent()'s 30 * DAY (2,592,000,000) from overflowing int.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Every guest gets this name; RegisterUser refuses it, and byName and SearchUser skip guests,
	 * so no member's name clashes with it.
	 */
	static final String GUEST_NAME = "访客";

	/**
	 * password stays null for guests, who are never looked up by name; invite holds the inviting
	 * member's name or is empty; notify only changes what GetAllNotifyCount reports.
	 */
	static class User {
		int uid;
		String name, password, imei, token, invite;
		boolean guest, notify = true;
	}

	/**
	 * topicId 0 means no topic; when located is false, lat and lng stay 0 and location is empty.
	 * pic is empty or the thumbnail path under /resources/userfiles/. voters holds each uid once,
	 * so its size is the vote count.
	 */
	static class Post {
		int poid, uid, topicId;
		String tag1, tag2, tag3, desc, location, pic = "";
		double lat, lng;
		boolean located;
		long date;
		List<Notice> comments = new ArrayList<>();
		Set<Integer> voters = new LinkedHashSet<>();
	}

	static class Topic {
		int id;
		String title, image;
	}

	// a system notice (from the data folder), a comment notice or a private message
	static class Notice {
		/**
		 * System notices set only id, date and title, with ids from notices.txt; comments and
		 * messages take ids from nextId, with poid 0 for a message, so the two id ranges may
		 * overlap.
		 */
		int id, from, to, poid;
		String title, body;
		long date;
		boolean read;
	}

	static class Form {
		Map<String, String> fields = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();

		/**
		 * A missing field and one of only spaces both come back as "", so need() rejects both.
		 */
		String get(String name) {
			String value = fields.get(name);
			return value == null ? "" : value.trim();
		}
	}

	// an error reply {"SystemError": code}
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code) {
			// No message, cause, suppression or stack trace: a Fail only carries a reply code from
			// call() to handle(), so building a stack would be wasted work.
			super(null, null, false, false);
			this.code = code;
		}
	}

	final File data;
	/**
	 * users keeps insertion order, so SearchUser lists members in registration order.
	 */
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	/**
	 * uid to the poids that user favourited, in the order added.
	 */
	final Map<Integer, Set<Integer>> favorites = new HashMap<>();
	/**
	 * Notices for a post's owner, made only when someone else comments.
	 */
	final List<Notice> comments = new ArrayList<>();
	final List<Notice> messages = new ArrayList<>();
	/**
	 * Pictures from UploadUserFace and doPost, keyed by the exact URL path that resource() serves
	 * them under.
	 */
	final Map<String, byte[]> files = new HashMap<>();
	final List<Topic> topics = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	/**
	 * Ids grow in creation order and never collide across kinds; SetUserMessageRead relies on that
	 * order.
	 */
	int nextId = 1;

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/data");
		System.out.println("Moster server stand-in listening on port " + port);
	}

	/** Starts a server with empty state on port (0: a free one) and returns its port. */
	public static int start(int port, String dataFolder) throws IOException {
		MosterServer state = new MosterServer(new File(dataFolder));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", state::handle);
		// Requests run in parallel, so the state is touched only under the instance lock.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Reads the bound port back from the server, so a request for port 0 returns the port
		// actually chosen.
		return server.getAddress().getPort();
	}

	/**
	 * A missing topics.txt or notices.txt means no topics or notices, because lines() then returns
	 * an empty list.
	 */
	MosterServer(File data) throws IOException {
		this.data = data;
		// topics.txt: id|title|picture file in the data folder (may be blank)
		for (String[] line : lines("topics.txt")) {
			Topic topic = new Topic();
			topic.id = Integer.parseInt(line[0]);
			topic.title = line[1];
			topic.image = line.length > 2 ? line[2] : "";
			topics.add(topic);
		}
		// notices.txt: id|yyyy-MM-dd HH:mm:ss|title
		for (String[] line : lines("notices.txt")) {
			Notice notice = new Notice();
			notice.id = Integer.parseInt(line[0]);
			try {
				notice.date = format().parse(line[1]).getTime();
			} catch (ParseException e) {
				throw new IOException("notices.txt: bad date " + line[1]);
			}
			notice.title = line[2];
			notices.add(notice);
		}
		// Sorted by id, so newNotices returns notices in id order whatever their order in the
		// file.
		notices.sort(Comparator.comparingInt(n -> n.id));
	}

	/**
	 * The '#' test runs before trimming, so a '#' line with leading spaces is kept as data.
	 */
	List<String[]> lines(String name) throws IOException {
		File file = new File(data, name);
		List<String[]> lines = new ArrayList<>();
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					// With the limit -1, trailing empty fields are kept: "3|Title|" gives three
					// fields, the last one an empty picture name, not two fields.
					lines.add(line.trim().split("\\|", -1));
				}
			}
		}
		return lines;
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// An API reply is always HTTP 200; an error is carried in the JSON body.
			if (path.startsWith("/api/")) {
				Object reply;
				try {
					if (!"POST".equals(exchange.getRequestMethod())) {
						throw new Fail(400);
					}
					// The body is read outside the lock, so a slow upload doesn't hold up other
					// requests.
					Form form = parse(exchange);
					synchronized (this) {
						// "/api/doPost" calls "doPost"; method names are matched case-sensitively.
						reply = call(path.substring(5), form);
					}
				} catch (Fail fail) {
					reply = map("SystemError", fail.code);
				}
				// Only GetAllNotifyCount returns a String.
				boolean text = reply instanceof String;
				send(exchange, 200, text ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8",
						(text ? (String) reply : json(reply)).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/")) {
				send(exchange, 200, "text/plain; charset=UTF-8", "Moster server stand-in".getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file = resource(path);
				if (file == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					// Every file except the .apk is labelled JPEG; pictures stored through jpeg()
					// are JPEG, and topic pictures go out as they are in the data folder.
					send(exchange, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", file);
				}
			}
		} finally {
			// In finally, so the exchange is closed even when an exception other than Fail
			// escapes.
			exchange.close();
		}
	}

	byte[] resource(String path) throws IOException {
		// A file is read from the data folder only when its name exactly matches some topic's
		// picture; any other name under this prefix gives a 404.
		if (path.startsWith("/resources/userfiles/comm/image/")) {
			String name = path.substring("/resources/userfiles/comm/image/".length());
			for (Topic topic : topics) {
				if (topic.image.length() > 0 && topic.image.equals(name) && new File(data, name).isFile()) {
					return Files.readAllBytes(new File(data, name).toPath());
				}
			}
			return null;
		}
		if (path.equals("/auto/download.apk")) {
			File apk = new File(data, "download.apk");
			return apk.isFile() ? Files.readAllBytes(apk.toPath()) : null;
		}
		synchronized (this) {
			return files.get(path);
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The name must start the header or follow ';' or whitespace, so the name="..." inside
	 * filename="..." is not taken for the field name.
	 */
	static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	// url-encoded or multipart form; a multipart part with a filename is a file
	static Form parse(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Form form = new Form();
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			// 9 is the length of "boundary="; each delimiter line is "--" followed by the
			// boundary.
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
			// ISO-8859-1 maps each byte to one char, so every index found in text is also a byte
			// offset into body, and file parts can be cut out unchanged.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int at = text.indexOf(boundary);
			// The loop stops at "--" right after a delimiter, which marks the closing delimiter.
			while (at >= 0 && !text.startsWith("--", at + boundary.length())) {
				int head = at + boundary.length();
				int headEnd = text.indexOf("\r\n\r\n", head);
				// A part's headers end at the first blank line, and its body ends at the CRLF
				// before the next delimiter; if either is missing the reply is 400.
				int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd);
				if (next < 0) {
					throw new Fail(400);
				}
				String headers = text.substring(head, headEnd);
				Matcher name = NAME.matcher(headers);
				if (!name.find()) {
					throw new Fail(400);
				}
				// headEnd + 4 skips the CRLFCRLF.
				byte[] value = Arrays.copyOfRange(body, headEnd + 4, next);
				if (FILENAME.matcher(headers).find()) {
					// A later part with the same name replaces an earlier one.
					form.files.put(name.group(1), value);
				} else {
					form.fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				}
				// Skips the CRLF, so at lands on the next delimiter.
				at = next + 2;
			}
		} else {
			try {
				// Pairs without '=' or with an empty name are dropped. "+" decodes to a space, and
				// a bad % escape gives 400: "uid=3&token=a%20b" yields uid "3" and token "a b".
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					int equals = pair.indexOf('=');
					if (equals > 0) {
						form.fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
								URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
					}
				}
			} catch (IllegalArgumentException e) {
				throw new Fail(400);
			}
		}
		return form;
	}

	// ---------------------------------------------------------------- the calls

	Object call(String method, Form f) throws IOException {
		// Each case checks its fields before changing posts, users or messages, so a Fail leaves
		// them as they were.
		switch (method) {
		// A name held by a member, or equal to the guest name, gives 104. A non-empty invite must
		// be a member's name (105), and that member later gets 10 points from score().
		case "RegisterUser": {
			String name = need(f, "name"), password = need(f, "password"), invite = f.get("invite");
			if (name.equals(GUEST_NAME) || byName(name) != null) {
				throw new Fail(104);
			}
			if (invite.length() > 0 && byName(invite) == null) {
				throw new Fail(105);
			}
			User user = newUser(name, f.get("imei"), false);
			user.password = password;
			user.invite = invite;
			return map("uid", String.valueOf(user.uid), "token", user.token);
		}
		case "LoginToSystem": {
			String name = need(f, "name"), password = need(f, "password");
			// byName skips guests, so a guest can't log in by name (102). The returned token is
			// the one made at registration and is the same on every login.
			User user = byName(name);
			if (user == null) {
				throw new Fail(102);
			}
			if (!user.password.equals(password)) {
				throw new Fail(103);
			}
			return map("uid", String.valueOf(user.uid), "token", user.token);
		}
		// Finds the guest with this imei, keeping the last match, or creates one, so a device gets
		// the same uid and token every time.
		case "LoginToImei": {
			String imei = f.get("imei");
			if (imei.length() == 0) {
				throw new Fail(106);
			}
			User user = null;
			for (User each : users.values()) {
				if (each.guest && each.imei.equals(imei)) {
					user = each;
				}
			}
			if (user == null) {
				user = newUser(GUEST_NAME, imei, true);
			}
			return map("uid", String.valueOf(user.uid), "token", user.token);
		}
		// No token is needed, and a guest's uid is answered too.
		case "GetUserInfo":
			return userInfo(user(need(f, "uid")));
		case "UploadUserFace": {
			User user = member(auth(f));
			// The picture is required and re-encoded as JPEG, replacing any earlier face at the
			// same path.
			files.put("/resources/userface/" + user.uid + ".jpg", jpeg(picture(f, true)));
			return success();
		}
		case "GetUserNotifySet": {
			User user = auth(f);
			// "-1" reads the switch ("Off" when it is off), "0" turns it off and "1" turns it on;
			// anything else, blank included, gives 400.
			switch (f.get("flag")) {
			case "-1":
				return map("Result", user.notify ? "Success" : "Off");
			case "0":
				user.notify = false;
				return success();
			case "1":
				user.notify = true;
				return success();
			default:
				throw new Fail(400);
			}
		}
		case "SearchUser": {
			auth(f);
			// Case-insensitive substring match over members only.
			String name = f.get("name").toLowerCase();
			if (name.length() == 0) {
				throw new Fail(305);
			}
			List<Object> found = new ArrayList<>();
			for (User user : users.values()) {
				if (!user.guest && user.name.toLowerCase().contains(name)) {
					found.add(map("UserId", String.valueOf(user.uid), "UserName", user.name));
				}
			}
			return results(page(found, number(f.get("page"))));
		}
		case "GetPostList": {
			User viewer = auth(f);
			double[] at = location(f);
			Predicate<Post> near = near(at, f);
			Predicate<Post> recent = recent(f);
			List<Post> list = select(p -> near.test(p) && recent.test(p));
			switch (f.get("type")) {
			case "0":
				list.sort(Comparator.comparingInt((Post p) -> -p.voters.size()).thenComparingLong(p -> -p.date));
				break;
			case "1":
				// Type 1 needs the asker's location (100 without one), drops posts that have no
				// place and puts the nearest first. Type 2 keeps the newest-first order from
				// select().
				if (at == null) {
					throw new Fail(100);
				}
				list.removeIf(p -> !p.located);
				list.sort(Comparator.comparingDouble(p -> distance(at, p)));
				break;
			case "2":
				break;
			default:
				throw new Fail(400);
			}
			return postResults(list, f, viewer);
		}
		case "SearchPostByTag": {
			User viewer = auth(f);
			String tag1 = f.get("tag1"), tag2 = f.get("tag2"), tag3 = f.get("tag3");
			// Each tag need only be contained in the post's tag in the same slot. A blank tag
			// matches every post, so at least one tag must be given.
			if (tag1.length() + tag2.length() + tag3.length() == 0) {
				throw new Fail(305);
			}
			Predicate<Post> near = near(location(f), f);
			Predicate<Post> recent = recent(f);
			return postResults(select(p -> p.tag1.contains(tag1) && p.tag2.contains(tag2) && p.tag3.contains(tag3)
					&& near.test(p) && recent.test(p)), f, viewer);
		}
		case "getHotkey": {
			auth(f);
			List<Object> keys = new ArrayList<>();
			// For each tag slot, counts the posts using each non-blank tag and adds the ten most
			// used, with ties in key order. That is at most 30 entries, and they are not paged.
			for (int slot = 0; slot < 3; slot++) {
				Map<String, Integer> counts = new HashMap<>();
				for (Post post : posts.values()) {
					String tag = slot == 0 ? post.tag1 : slot == 1 ? post.tag2 : post.tag3;
					if (tag.length() > 0) {
						counts.merge(tag, 1, Integer::sum);
					}
				}
				// A copy, because the lambda can't capture the changing loop variable.
				int hotKeyType = slot;
				counts.entrySet().stream()
						.sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
						.limit(10).forEach(e -> keys.add(map("HotKeyType", hotKeyType, "HotKeyTitle", e.getKey())));
			}
			return results(keys);
		}
		case "getTopic": {
			auth(f);
			List<Object> list = new ArrayList<>();
			for (Topic topic : topics) {
				list.add(map("TopicId", topic.id, "TopicTitle", topic.title, "PostsCount",
						String.valueOf(select(p -> p.topicId == topic.id).size())));
			}
			return results(page(list, number(f.get("page"))));
		}
		case "getTopicList": {
			User viewer = auth(f);
			Topic topic = topic(f.get("topicId"));
			int page = number(f.get("page"));
			List<Post> list = select(p -> p.topicId == topic.id);
			// FocusPostList reads "{}" on a later page as "no further posts"
			if (page > 0 && page(list, page).isEmpty()) {
				return map();
			}
			return postResults(list, f, viewer);
		}
		case "GetTopicImage": {
			auth(f);
			for (Topic topic : topics) {
				if (topic.image.length() > 0) {
					// Only the first topic in file order that has a picture; resource() serves the
					// picture under /resources/userfiles/comm/image/.
					return map("Results", map("TopicId", topic.id, "TopicTitle", topic.title, "TopicImage", "comm/image/" + topic.image));
				}
			}
			throw new Fail(301);
		}
		case "GetUserPostList": {
			User viewer = auth(f);
			User other = user(need(f, "otherUid"));
			return postResults(select(p -> p.uid == other.uid), f, viewer);
		}
		case "GetMyPosts": {
			User user = member(auth(f));
			return postResults(select(p -> p.uid == user.uid), f, user);
		}
		case "GetMyFavorites": {
			User user = member(auth(f));
			List<Post> list = new ArrayList<>();
			for (int poid : favorites(user)) {
				// Inserting at 0 puts the latest favourite first. No call removes a post, so every
				// stored poid still finds its post.
				list.add(0, posts.get(poid));
			}
			return postResults(list, f, user);
		}
		case "GetMyPostList": {
			// Takes uid without a token; a guest's uid gives 304.
			User user = member(user(need(f, "uid")));
			// month is two numbers joined by '-'. Calendar.MONTH counts from 0, hence the + 1
			// below; dates use the server's time zone, and the list is not paged.
			String[] month = f.get("month").split("-");
			if (month.length != 2) {
				throw new Fail(400);
			}
			int year = number(month[0]), monthOfYear = number(month[1]);
			List<Object> list = new ArrayList<>();
			for (Post post : select(p -> p.uid == user.uid)) {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(post.date);
				if (date.get(Calendar.YEAR) == year && date.get(Calendar.MONTH) + 1 == monthOfYear) {
					list.add(postJson(post, user));
				}
			}
			return results(list);
		}
		case "doPost": {
			User user = auth(f);
			String tag1 = f.get("tag1"), tag2 = f.get("tag2"), tag3 = f.get("tag3");
			// The three tags may hold at most 10 characters together; the + 2 counts the two
			// characters title() puts between them. Tags of 3, 3 and 4 characters give 12 and
			// pass, while 11 characters give 13 and fail.
			if (tag2.length() == 0 || tag3.length() == 0 || tag1.length() + tag2.length() + tag3.length() + 2 >= 13) {
				throw new Fail(202);
			}
			Post post = new Post();
			String topicId = f.get("topicId");
			// Blank or "0" means no topic. This check and the picture check run before nextId is
			// taken, so a rejected post uses no id and stores nothing.
			post.topicId = topicId.length() == 0 || topicId.equals("0") ? 0 : topic(topicId).id;
			BufferedImage picture = picture(f, false);
			post.poid = nextId++;
			post.uid = user.uid;
			post.tag1 = tag1;
			post.tag2 = tag2;
			post.tag3 = tag3;
			post.desc = f.get("desc");
			post.date = System.currentTimeMillis();
			// A place is kept only when isGps is "true" and lat and lng parse and aren't both 0.
			double[] at = f.get("isGps").equals("true") ? location(f) : null;
			if (at != null) {
				post.located = true;
				post.lat = at[0];
				post.lng = at[1];
				post.location = f.get("location");
			} else {
				post.location = "";
			}
			if (picture != null) {
				// pic points at the 120-pixel thumbnail, relative to /resources/userfiles/.
				String dir = "/resources/userfiles/" + user.uid;
				files.put(dir + "/image/" + post.poid + ".jpg", jpeg(picture));
				files.put(dir + "/thumb/" + post.poid + ".jpg", jpeg(thumb(picture, 120)));
				post.pic = user.uid + "/thumb/" + post.poid + ".jpg";
			}
			posts.put(post.poid, post);
			return map("Result", "Success", "poid", post.poid);
		}
		case "doPoi": {
			auth(f);
			// Checks the token and the location field only; nothing is stored.
			need(f, "location");
			return success();
		}
		case "doVote": {
			User user = auth(f);
			// A second vote by the same user gives 306; guests can vote, on their own posts too.
			if (!post(f).voters.add(user.uid)) {
				throw new Fail(306);
			}
			return success();
		}
		case "DoFavorite": {
			User user = member(auth(f));
			Post post = post(f);
			Set<Integer> mine = favorites(user);
			switch (f.get("action")) {
			case "2":
				// Adding a favourite twice answers Exist, and removing a missing one answers
				// NotExist.
				return map("Result", mine.add(post.poid) ? "Success" : "Exist");
			case "1":
				return map("Result", mine.remove(post.poid) ? "Success" : "NotExist");
			default:
				throw new Fail(400);
			}
		}
		case "doComment": {
			User user = auth(f);
			Post post = post(f);
			String content = f.get("content");
			if (content.length() == 0) {
				throw new Fail(204);
			}
			// The same Notice object goes into the post's comments and, when the commenter isn't
			// the owner, into the owner's notices.
			Notice comment = notice(user.uid, post.uid, content, post.poid);
			post.comments.add(comment);
			if (post.uid != user.uid) {
				comments.add(comment);
			}
			return success();
		}
		case "GetPost": {
			// one post with its comments, oldest first
			User viewer = auth(f);
			Post post = post(f);
			List<Object> list = new ArrayList<>();
			for (Notice comment : post.comments) {
				list.add(map("couid", String.valueOf(comment.from), "couser", users.get(comment.from).name, "codesc", comment.body,
						"codate", date(comment.date)));
			}
			Map<String, Object> json = postJson(post, viewer);
			json.put("pocomment", list);
			return results(Arrays.asList(json));
		}
		case "SendMessage": {
			User user = auth(f);
			String content = f.get("content");
			// Blank content is checked before the recipient. Any failure to find the recipient,
			// whether the field is missing, not a number or unknown, becomes 303.
			if (content.length() == 0) {
				throw new Fail(302);
			}
			User to;
			try {
				to = user(need(f, "toUid"));
			} catch (Fail fail) {
				throw new Fail(303);
			}
			messages.add(notice(user.uid, to.uid, content, 0));
			return success();
		}
		case "GetUserMessage": {
			User user = auth(f);
			List<Object> list = new ArrayList<>();
			// Listing messages doesn't mark them read; SetUserMessageRead does that.
			for (Notice message : page(mine(messages, user, f.get("unread").equals("1")), number(f.get("page")))) {
				list.add(map("imid", message.id, "fromuid", String.valueOf(message.from), "fromuser", users.get(message.from).name,
						"imbody", message.body, "imdate", date(message.date)));
			}
			return results(list);
		}
		case "SetUserMessageRead": {
			User user = auth(f);
			// For messages 7, 12 and 15 with imId 12, messages 7 and 12 become read and 15 stays
			// unread.
			int last = number(f.get("imId"));
			for (Notice message : mine(messages, user, true)) {
				if (message.id <= last) {
					message.read = true;
				}
			}
			return success();
		}
		case "GetNotifyList": {
			User user = auth(f);
			List<Object> list = new ArrayList<>();
			for (Notice notice : page(mine(comments, user, f.get("unread").equals("1")), number(f.get("page")))) {
				// Marks only the notices on this page as read.
				notice.read = true;
				list.add(map("NotifyFrom", String.valueOf(notice.from), "NotifyFromUser", users.get(notice.from).name,
						"NotifyPost", String.valueOf(notice.poid), "NotifyPostTitle", title(posts.get(notice.poid)),
						"NotifyDate", date(notice.date)));
			}
			return results(list);
		}
		case "GetNotify": {
			auth(f);
			List<Object> list = new ArrayList<>();
			// System notices are shared by all users and keep no read state; the caller sends the
			// last id it has seen.
			for (Notice notice : newNotices(f)) {
				list.add(map("NotifyId", notice.id, "NotifyTitle", notice.title, "NotifyDate", date(notice.date)));
			}
			return results(list);
		}
		case "GetAllNotifyCount": {
			User user = auth(f);
			if (!user.notify) {
				// With notifications off, all three counts read 0 whatever is pending.
				return "0,0,0";
			}
			// New system notices, unread comment notices, then unread messages.
			return newNotices(f).size() + "," + mine(comments, user, true).size() + "," + mine(messages, user, true).size();
		}
		default:
			throw new Fail(400);
		}
	}

	// ---------------------------------------------------------------- users

	User newUser(String name, String imei, boolean guest) {
		User user = new User();
		user.uid = nextId++;
		user.name = name;
		user.imei = imei;
		user.guest = guest;
		// 32 hex digits. The token is set only here, so a user's token never changes.
		user.token = UUID.randomUUID().toString().replace("-", "");
		users.put(user.uid, user);
		return user;
	}

	User byName(String name) {
		for (User user : users.values()) {
			if (!user.guest && user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	User user(String uid) {
		// A uid that isn't a number gives 400, and an unknown one gives 102.
		User user = users.get(number(uid));
		if (user == null) {
			throw new Fail(102);
		}
		return user;
	}

	// the user named by the fields uid and token
	User auth(Form f) {
		// At most 9 digits, so parseInt can't overflow. A bad uid and a wrong token both give 101.
		User user = f.get("uid").matches("\\d{1,9}") ? users.get(Integer.parseInt(f.get("uid"))) : null;
		if (user == null || !user.token.equals(f.get("token"))) {
			throw new Fail(101);
		}
		return user;
	}

	// the calls the app keeps from guests
	static User member(User user) {
		if (user.guest) {
			throw new Fail(304);
		}
		return user;
	}

	int score(User user) {
		int score = 0;
		for (Post post : posts.values()) {
			if (post.uid == user.uid) {
				// With two posts holding 3 and 0 votes and one invitee, the score is 5 + 3 + 5 + 0
				// + 10 = 23.
				score += 5 + post.voters.size();
			}
		}
		for (User other : users.values()) {
			if (!user.guest && user.name.equals(other.invite)) {
				score += 10;
			}
		}
		return score;
	}

	/**
	 * NextRank: registered users scoring more (so the rank is NextRank+1); Current: MaxUser less
	 * NextRank; NextPoint/PreviousPoint: the scores just above and just below (the user's own when
	 * there is none).
	 */
	Map<String, Object> userInfo(User user) {
		// Scores are never negative, so -1 and Integer.MAX_VALUE mean "none found".
		int mine = score(user), ahead = 0, members = 0, next = Integer.MAX_VALUE, previous = -1;
		for (User other : users.values()) {
			if (other.guest) {
				continue;
			}
			members++;
			if (other == user) {
				continue;
			}
			int score = score(other);
			// Ties count as below, not ahead. If members score 30, 20, 20 and 5 and this user is
			// one of the 20s: NextRank 1, Current 3, MaxUser 4, NextPoint 30, PreviousPoint 20.
			if (score > mine) {
				ahead++;
				next = Math.min(next, score);
			} else {
				previous = Math.max(previous, score);
			}
		}
		return map("UserName", user.name, "UserScore", String.valueOf(mine), "NextRank", ahead, "Current", members - ahead,
				"MaxUser", members, "PostCount", String.valueOf(select(p -> p.uid == user.uid).size()),
				"FavoriteCount", String.valueOf(favorites(user).size()),
				"NextPoint", String.valueOf(next == Integer.MAX_VALUE ? mine : next),
				"PreviousPoint", String.valueOf(previous < 0 ? mine : previous));
	}

	Set<Integer> favorites(User user) {
		// Creates an empty set on first use, so callers can add to or test the result directly.
		return favorites.computeIfAbsent(user.uid, uid -> new LinkedHashSet<>());
	}

	// ---------------------------------------------------------------- posts

	Post post(Form f) {
		// A missing poid gives 100, one that isn't a number 400, and an unknown one 201.
		Post post = posts.get(number(need(f, "poid")));
		if (post == null) {
			throw new Fail(201);
		}
		return post;
	}

	Topic topic(String topicId) {
		int id = number(topicId);
		for (Topic topic : topics) {
			if (topic.id == id) {
				return topic;
			}
		}
		throw new Fail(301);
	}

	// the posts that pass, newest first
	List<Post> select(Predicate<Post> which) {
		// Returns a new list that callers may sort or prune; posts made in the same millisecond
		// put the higher poid first.
		List<Post> list = posts.values().stream().filter(which).collect(Collectors.toList());
		list.sort(Comparator.comparingLong((Post p) -> -p.date).thenComparingInt(p -> -p.poid));
		return list;
	}

	// the fields lat and lng, or null when blank or both 0 (the app's "no fix")
	static double[] location(Form f) {
		try {
			// A blank or non-numeric field throws NumberFormatException and counts as no place.
			double lat = Double.parseDouble(f.get("lat")), lng = Double.parseDouble(f.get("lng"));
			return lat == 0 && lng == 0 ? null : new double[] { lat, lng };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// R.array.distance: 0 unlimited, 1 same city (30 km), 2 within 2000 m, 3 within 5000 m;
	// unlimited when the asker's place is unknown
	static Predicate<Post> near(double[] at, Form f) {
		int range = number(f.get("range"));
		// A blank range also gives 400, because number() can't parse it.
		if (range < 0 || range > 3) {
			throw new Fail(400);
		}
		// Index 0 is never read, because range 0 passes every post first. For the other ranges,
		// when the asker's place is known, a post without a place fails.
		double[] metres = { 0, 30000, 2000, 5000 };
		return p -> range == 0 || at == null || p.located && distance(at, p) <= metres[range];
	}

	// R.array.time: 0 unlimited, 1 within a week, 2 within a month
	static Predicate<Post> recent(Form f) {
		int dateRange = number(f.get("dateRange"));
		if (dateRange < 0 || dateRange > 2) {
			throw new Fail(400);
		}
		// Computed once, when the predicate is made; a week is 604,800,000 ms.
		long since = System.currentTimeMillis() - (dateRange == 1 ? 7 : 30) * DAY;
		return p -> dateRange == 0 || p.date >= since;
	}

	/**
	 * Haversine distance in metres on a sphere of radius 6,371,000 m: 1 degree of latitude gives
	 * about 111,195 m. Math.min keeps rounding from pushing asin's argument above 1.
	 */
	static double distance(double[] at, Post p) {
		double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(p.lat);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(p.lng - at[1]) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	Map<String, Object> postResults(List<Post> list, Form f, User viewer) {
		List<Object> page = new ArrayList<>();
		for (Post post : page(list, number(f.get("page")))) {
			page.add(postJson(post, viewer));
		}
		return results(page);
	}

	static String title(Post post) {
		return post.tag1 + "最" + post.tag2 + "的" + post.tag3;
	}

	Map<String, Object> postJson(Post post, User viewer) {
		// json() writes a String quoted and a Number bare, so ponum and pocomt go out as strings
		// while poid and povote go out as numbers. A post without a place reports latitude and
		// longitude as 0.0.
		return map("poid", post.poid, "pouid", post.uid, "pouser", users.get(post.uid).name, "potitle", title(post),
				"potag1", post.tag1, "potag2", post.tag2, "potag3", post.tag3, "podesc", post.desc, "pospic", post.pic,
				"latitude", post.lat, "longitude", post.lng, "plocat", post.location, "podate", date(post.date),
				"ponum", String.valueOf(post.voters.size()), "povote", post.voters.contains(viewer.uid) ? 1 : 0,
				"pocomt", String.valueOf(post.comments.size()), "pofavorite", favorites(viewer).contains(post.poid) ? "1" : "0");
	}

	// ---------------------------------------------------------------- notices and messages

	Notice notice(int from, int to, String body, int poid) {
		Notice notice = new Notice();
		notice.id = nextId++;
		notice.from = from;
		notice.to = to;
		notice.body = body;
		notice.poid = poid;
		notice.date = System.currentTimeMillis();
		return notice;
	}

	// the user's comment notices or messages, oldest first
	static List<Notice> mine(List<Notice> all, User user, boolean unreadOnly) {
		// Filters by recipient only; when unreadOnly is false, read notices are kept as well.
		List<Notice> list = new ArrayList<>();
		for (Notice notice : all) {
			if (notice.to == user.uid && !(unreadOnly && notice.read)) {
				list.add(notice);
			}
		}
		return list;
	}

	// system notices newer than the field lastId
	List<Notice> newNotices(Form f) {
		String lastId = f.get("lastId");
		// A blank lastId means 0, so every file notice with a positive id is returned.
		int last = lastId.length() == 0 ? 0 : number(lastId);
		return notices.stream().filter(n -> n.id > last).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- pictures

	BufferedImage picture(Form f, boolean required) {
		// An absent picture is allowed unless required. A present one that ImageIO can't read
		// always gives 203, since ImageIO.read returns null for an unknown format.
		byte[] bytes = f.files.get("image");
		BufferedImage image = null;
		try {
			image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			image = null;
		}
		if (image == null && (required || bytes != null)) {
			throw new Fail(203);
		}
		return image;
	}

	// a square from the middle of the picture, side pixels wide
	static BufferedImage thumb(BufferedImage image, int side) {
		// A 400 by 300 picture gives size 300, x 50 and y 0, and that square is scaled to side by
		// side pixels.
		int size = Math.min(image.getWidth(), image.getHeight());
		int x = (image.getWidth() - size) / 2, y = (image.getHeight() - size) / 2;
		BufferedImage thumb = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, side, side, x, y, x + size, y + size, null);
		g.dispose();
		return thumb;
	}

	static byte[] jpeg(BufferedImage image) throws IOException {
		// Redrawing onto plain RGB drops any alpha channel, which ImageIO's JPEG writer won't
		// take; transparent pixels come out black.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpg", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- small helpers

	static String need(Form f, String name) {
		String value = f.get(name);
		if (value.length() == 0) {
			throw new Fail(100);
		}
		return value;
	}

	static int number(String text) {
		try {
			// Empty text, non-digits and values beyond the int range give 400.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400);
		}
	}

	static <T> List<T> page(List<T> list, int page) {
		// A negative page counts as page 0. With 25 items, page 2 is items 20 to 24 and page 3 is
		// empty. subList returns a view of the list, not a copy.
		int from = Math.max(0, page) * PAGE;
		return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE));
	}

	static Map<String, Object> results(Object list) {
		return map("Results", list);
	}

	static Map<String, Object> success() {
		return map("Result", "Success");
	}

	static SimpleDateFormat format() {
		// A new formatter on every call, because one SimpleDateFormat must not be used by several
		// threads at once; times use the JVM's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	static String date(long time) {
		return format().format(new Date(time));
	}

	static Map<String, Object> map(Object... pairs) {
		// Keeps the keys in the order given, which is the order json() writes them.
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	// JSON text of maps, lists, strings, numbers and booleans
	static String json(Object value) {
		StringBuilder out = new StringBuilder();
		if (value instanceof Map) {
			out.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// out belongs to this call, so a length above 1 means an entry already follows '{'
				// and a comma is needed.
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			for (Object item : (List<?>) value) {
				out.append(out.length() > 1 ? "," : "").append(json(item));
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			out.append('"');
			for (char c : String.valueOf(value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		}
		return out.toString();
	}
}
