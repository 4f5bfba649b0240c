// Stand-in for the app's backend: the in-memory state (users, follows, kasts, groups, uploads, sticker packages,
// purchases, points, the colour game) and every op the app sends to appcall.php, answering the fields its callers read.
package com.belvafen.circle.server;

import static com.belvafen.circle.server.Json.obj;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

	/** The status text a user has before the first kast; the app shows its own default text for it. */
	static final String DEFAULT_KAST = "telah dijangkiti infeksi Kolony!";
	static final String OFFICIAL = "CIRCLE";
	static final int START_POINTS = 100;
	static final int MIN_VERSION = 52;
	static final int LATEST_VERSION = 81;
	static final int GROUP_MAX = 10;
	static final String CURRENCY = "KX";
	private static final String[] COLOURS = { "RED", "GREEN", "BLUE", "YELLOW", "PURPLE", "ORANGE" };
	private static final Set<String> RESTRICTED = new LinkedHashSet<String>(java.util.Arrays.asList(
			OFFICIAL, "SELF", "MANY", "DISCOVER", "NULL", "ADMIN", "KOLONY"));
	private static final Map<String, String> DOMAINS = new HashMap<String, String>();
	static {
		String[] d = { "celcom", ".cel", "digi", ".dg", "umobile", ".um", "robi", ".robi", "xl", ".xl", "aircel", ".acl",
				"banglalink", ".bl" };
		for (int i = 0; i < d.length; i += 2) DOMAINS.put(d[i], d[i + 1]);
	}

	static final class Blob {
		final int status;
		final String type;
		final byte[] data;

		Blob(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}
	}

	/** A file part of a multipart request. */
	static final class Upload {
		final String name;
		final String type;
		final byte[] data;

		Upload(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	private static final class Kast {
		final long ts;
		final String text;

		Kast(long ts, String text) {
			this.ts = ts;
			this.text = text;
		}
	}

	private static final class User {
		String msisdn, nickname, mkey, name = "", gender = "", birthday, status = "1", operator = "";
		String picture, banner, gcmId, regId, mtType, imei, imsi, place;
		Double lat, lon;
		int points = START_POINTS, plays, won;
		long created = System.currentTimeMillis();
		final List<Kast> kasts = new ArrayList<Kast>();
		final Set<String> following = new LinkedHashSet<String>(), followers = new LinkedHashSet<String>();
		final Set<String> blocked = new LinkedHashSet<String>(), purchases = new LinkedHashSet<String>();
	}

	private static final class Group {
		String id, name, owner, picture;
		long created = System.currentTimeMillis();
		boolean closed;
		final List<String> members = new ArrayList<String>();
	}

	private static final class Pkg {
		final String cp, cpName, id, name, price, desc;
		final int items;

		Pkg(String cp, String cpName, String id, String name, String price, String desc, int items) {
			this.cp = cp;
			this.cpName = cpName;
			this.id = id;
			this.name = name;
			this.price = price;
			this.desc = desc;
			this.items = items;
		}
	}

	private static final class Obj {
		String oid, owner, to, chat, type;
		boolean open;
		byte[] data;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> byNick = new HashMap<String, User>();
	private final Map<String, String[]> otcs = new HashMap<String, String[]>();
	private final Map<String, String> verified = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, List<String>> outbox = new HashMap<String, List<String>>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final Map<String, Obj> objects = new HashMap<String, Obj>();
	private final List<Pkg> pkgs = new ArrayList<Pkg>();
	private final Pkg game = new Pkg("1", "BelvaFen", "1", "Colour Game", "0",
			"Pick a colour each round; match the drawn colour to win. Every third win raises your level.", 0);
	private final List<String> calls = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();
	private int nextGroup = 1001, nextOid = 1;
	/** Shares done by one half (shareKoinz or transfer) whose other half has not come yet: see sharePart. */
	private final Map<String, Integer> halfShares = new HashMap<String, Integer>();

	Store() {
		User official = new User();
		official.msisdn = "0";
		official.nickname = OFFICIAL;
		official.name = "Circle";
		official.mkey = newKey();
		users.put(official.msisdn, official);
		byNick.put(OFFICIAL, official);
		pkgs.add(new Pkg("1", "BelvaFen", "dandy", "Dandy", "0", "The starter sticker set, free for everyone.", 6));
		pkgs.add(new Pkg("1", "BelvaFen", "kolo", "Kolo Pals", "50", "Eight friendly faces for every mood.", 8));
		pkgs.add(new Pkg("2", "Studio Two", "emo", "Emo Faces", "200", "Twelve big expressions.", 12));
	}

	// ------------------------------------------------------------------ helpers

	private static Map<String, Object> res(String rcode, String rdesc, Object data) {
		Map<String, Object> m = obj("rcode", rcode, "rdesc", rdesc);
		if (data != null) m.put("data", data);
		return m;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0 || s.trim().equalsIgnoreCase("null");
	}

	private static String first(Map<String, String> p, String... keys) {
		for (String k : keys) {
			if (!empty(p.get(k))) return p.get(k).trim();
		}
		return null;
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String fmt(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t));
	}

	private String newKey() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) sb.append(Integer.toHexString(random.nextInt(16)));
		return sb.toString();
	}

	/** A user by nickname, ignoring case and any ".domain" suffix. */
	private User user(String nick) {
		if (empty(nick)) return null;
		String n = nick.trim().toUpperCase(Locale.US);
		if (n.indexOf('.') > 0) n = n.substring(0, n.indexOf('.'));
		return byNick.get(n);
	}

	private static String mlstatus(User u) {
		return u.kasts.isEmpty() ? DEFAULT_KAST : u.kasts.get(u.kasts.size() - 1).text;
	}

	private static String mltime(User u) {
		return fmt(u.kasts.isEmpty() ? u.created : u.kasts.get(u.kasts.size() - 1).ts);
	}

	private static String domainOf(User u) {
		String op = u.operator.toLowerCase(Locale.US);
		return DOMAINS.containsKey(op) ? DOMAINS.get(op) : (op.length() == 0 ? "" : "." + op);
	}

	/** 0 none, 1 the user follows the viewer, 2 the viewer follows the user, 3 both. */
	private static int relation(User viewer, User u) {
		if (viewer == null) return 0;
		return (u.following.contains(viewer.msisdn) ? 1 : 0) + (viewer.following.contains(u.msisdn) ? 2 : 0);
	}

	private static int rank(User u) {
		int f = u.followers.size();
		return f >= 100 ? 5 : f >= 50 ? 4 : f >= 20 ? 3 : f >= 5 ? 2 : f >= 1 ? 1 : 0;
	}

	private int friends(User u) {
		int n = 0;
		for (String m : u.following) {
			if (u.followers.contains(m)) n++;
		}
		return n;
	}

	private Map<String, Object> brief(User u) {
		return obj("nickname", u.nickname, "msisdn", u.msisdn, "mlstatus", mlstatus(u), "timestamp", mltime(u),
				"status_id", u.status);
	}

	private Map<String, Object> profile(User u, User viewer, String base) {
		Map<String, Object> m = brief(u);
		m.put("name", u.name);
		m.put("gender", u.gender);
		m.put("birthday", u.birthday);
		m.put("following", String.valueOf(u.following.size()));
		m.put("followers", String.valueOf(u.followers.size()));
		m.put("friends", String.valueOf(friends(u)));
		m.put("updates", String.valueOf(u.kasts.size()));
		m.put("mlstatus_id", String.valueOf(u.kasts.size()));
		m.put("rank", String.valueOf(rank(u)));
		m.put("relation", String.valueOf(relation(viewer, u)));
		m.put("image", base + "/appapi/image.php?size=L&nickname=" + u.nickname);
		m.put("thumbnail", base + "/appapi/image.php?size=T&nickname=" + u.nickname);
		m.put("start_date", fmt(u.created));
		if (u == viewer) m.put("points", String.valueOf(u.points));
		return m;
	}

	/** Why from may not reach to (unknown or blocked, or exclusive to non-friends), or null when it may. */
	private static String refuse(User from, User to) {
		if (to == null || to.blocked.contains(from.msisdn)) return "nickname unknown";
		if ("7".equals(to.status) && to != from && relation(from, to) != 3) return "nickname exclusive";
		return null;
	}

	/** Queues an MT message (SMS text) for the number; it is handed over on the receiver's next fetch. */
	private void mt(String msisdn, String text) {
		List<String> box = outbox.get(msisdn);
		if (box == null) {
			box = new ArrayList<String>();
			outbox.put(msisdn, box);
		}
		box.add(text);
	}

	/**
	 * Queues an app message as the app reads a "JSON" MT (its db.AppMessage): {fn, fm, tn, tm, typ, msg}, msg being
	 * {key: data}. m holds from, to or chat_id, and: message (a kom's {key: data} JSON as the app sent it, or a
	 * group's text), or type and oid (a file), or type and name (a group event). A group's message goes under key
	 * "chat" as {id, name, type, bd | oid | msg, source}; a "name" event carries the new name as its oid.
	 */
	private void mtJson(User to, Map<String, Object> m) {
		User from = byNick.get(String.valueOf(m.get("from")));
		String text = m.get("message") == null ? null : m.get("message").toString();
		boolean app = text != null && text.trim().startsWith("{");
		Object msg;
		if (m.get("chat_id") != null) {
			Map<String, Object> chat = obj("id", m.get("chat_id"), "name", m.get("name"), "source", m.get("source"));
			if (m.get("oid") != null) {
				chat.put("type", m.get("type"));
				chat.put("oid", "name".equals(m.get("type")) ? m.get("name") : m.get("oid"));
			} else if (app) {
				chat.put("msg", text);
			} else {
				chat.put("type", "text");
				chat.put("bd", text);
			}
			chat.values().removeIf(v -> v == null);
			msg = obj("chat", chat);
		} else if (m.get("oid") != null) {
			msg = obj("text", obj("type", m.get("type"), "oid", m.get("oid")));
		} else {
			msg = app ? text : obj("text", text);
		}
		Object typ = m.get("type") != null && m.get("type").toString().matches("[0-9]+") ? m.get("type") : "2";
		mt(to.msisdn, "JSON " + Json.write(obj("fn", m.get("from"), "fm", from == null ? "" : from.msisdn,
				"tn", to.nickname, "tm", to.msisdn, "typ", Integer.valueOf(typ.toString()), "msg", msg,
				"ts", String.valueOf(System.currentTimeMillis()))));
	}

	/** The oldest app version still served (older ones get pingApp status 3) and the latest (older: status 2). */
	private int minVersion = MIN_VERSION, latestVersion = LATEST_VERSION;

	synchronized void versions(int minimum, int latest) {
		minVersion = minimum;
		latestVersion = latest;
	}

	synchronized List<String> take(String msisdn) {
		List<String> box = outbox.remove(msisdn);
		return box == null ? new ArrayList<String>() : box;
	}

	/** The caller, from lkey (session key + msisdn) or from mkey/sessionkey (plain or as the app stores it). */
	private User auth(Map<String, String> p) {
		String msisdn = first(p, "msisdn", "source_msisdn");
		String lkey = first(p, "lkey");
		User u = null;
		if (lkey != null) {
			for (User x : users.values()) {
				if (lkey.equals(x.mkey + x.msisdn)) u = x;
			}
		} else {
			String k = first(p, "mkey", "sessionkey");
			if (k != null) {
				String plain = k;
				for (int pass = 0; pass < 2 && u == null && plain != null; pass++) {
					for (User x : users.values()) {
						if (plain.trim().equals(x.mkey)) u = x;
					}
					plain = Util.appDecrypt(k);
				}
			}
		}
		if (u != null && msisdn != null && !msisdn.equals(u.msisdn)) return null;
		return u;
	}

	private boolean member(Group g, User u) {
		return g != null && !g.closed && g.members.contains(u.msisdn);
	}

	private List<Object> memberList(Group g) {
		List<Object> l = new ArrayList<Object>();
		for (String m : g.members) {
			User u = users.get(m);
			l.add(obj("nickname", u.nickname, "msisdn", u.msisdn, "status_id", u.status, "domain", domainOf(u)));
		}
		return l;
	}

	private void groupEvent(Group g, User actor, String type, Iterable<String> to) {
		for (String m : to) {
			if (m.equals(actor.msisdn)) continue;
			User u = users.get(m);
			mtJson(u, obj("from", actor.nickname, "to", u.nickname, "type", type, "oid", g.id, "chat_id", g.id,
					"name", g.name));
		}
	}

	private boolean pay(User u, int amount) {
		if (u.points < amount) return false;
		u.points -= amount;
		return true;
	}

	private Pkg pkg(Map<String, String> p) {
		for (Pkg k : pkgs) {
			if (k.cp.equals(p.get("cp_id")) && k.id.equals(p.get("pkg_id"))) return k;
		}
		return null;
	}

	private static final Pattern LAT = Pattern.compile("latitude\\\\?\"\\s*:\\s*\\\\?\"?(-?[0-9.]+)");
	private static final Pattern LON = Pattern.compile("longitude\\\\?\"\\s*:\\s*\\\\?\"?(-?[0-9.]+)");
	private static final Pattern LOC = Pattern.compile("UserLoc\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]*)");

	private static final Pattern STICKER = Pattern.compile(
			"cp\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]*)\\\\?\",\\s*\\\\?\"pkg\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]*)\\\\?\",\\s*\\\\?\"id\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]*)");

	/** A sticker kom ({content: {cp, pkg, id, typ}}) goes out naming its item as receivers look it up: "s_cp_pkg_item". */
	private static String stickerRef(String msg) {
		Matcher m = STICKER.matcher(msg);
		if (!msg.contains("content") || !m.find()) return msg;
		return msg.substring(0, m.start(3)) + "s_" + m.group(1) + "_" + m.group(2) + "_" + m.group(3) + msg.substring(m.end(3));
	}

	private static void locate(User u, String json) {
		Matcher la = LAT.matcher(json), lo = LON.matcher(json);
		if (la.find() && lo.find()) {
			u.lat = Double.valueOf(la.group(1));
			u.lon = Double.valueOf(lo.group(1));
			Matcher pl = LOC.matcher(json);
			u.place = pl.find() ? pl.group(1) : "";
		}
	}

	// ------------------------------------------------------------------ appcall.php

	synchronized Object appcall(Map<String, String> p, Upload file, String base) {
		String op = p.get("op") == null ? "" : p.get("op");
		if (file != null) op = "upload";
		switch (op) {
		case "getOTC": return getOTC(p);
		case "validateOTC": return validateOTC(p);
		case "checkAppUser": return checkAppUser(p, base);
		case "validateNickname": return validateNickname(p);
		case "regUser": return regUser(p);
		case "getFeaturedUsers": return featured(p, auth(p));
		default: break;
		}
		User me = auth(p);
		if (me == null) return res("-1", "Invalid session", null);
		switch (op) {
		case "upload": return upload(me, p, file);
		case "pingApp": return ping(me, p);
		case "getUserInfo": return res("1", "OK", profile(me, me, base));
		case "setUserInfo": return setUserInfo(me, p);
		case "setUserMode": return setUserMode(me, p);
		case "setAppUser":
			if (!empty(p.get("gcm_id"))) me.gcmId = p.get("gcm_id");
			if (!empty(p.get("mt_type"))) me.mtType = p.get("mt_type");
			return res("2", "OK", null);
		case "getUserInfobyNickname": {
			User u = user(p.get("nickname"));
			if (u == null || u.blocked.contains(me.msisdn)) return res("0", "nickname unknown", null);
			return res("1", "OK", profile(u, me, base));
		}
		case "getUserbyNickname": {
			User u = user(p.get("nickname"));
			if (u == null || u.blocked.contains(me.msisdn)) return res("0", "nickname unknown", null);
			return res("1", "OK", obj("nickname", u.nickname, "msisdn", u.msisdn, "status_id", u.status));
		}
		case "searchNickname": return search(me, p);
		case "getRandomUsersInfo": return randomUsers(me);
		case "getFollowerInfoList": return followList(me, p, true);
		case "getFollowingInfoList": return followList(me, p, false);
		case "sendFren": return follow(me, p);
		case "stopFren": {
			User u = user(p.get("nickname"));
			if (u == null) return res("0", "nickname unknown", null);
			me.following.remove(u.msisdn);
			u.followers.remove(me.msisdn);
			return res("2", "OK", null);
		}
		case "getBlockedUserInfoList": {
			List<Object> l = new ArrayList<Object>();
			for (String m : me.blocked) l.add(obj("nickname", users.get(m).nickname));
			return res("1", "OK", obj("total", l.size(), "list", l));
		}
		case "blockUser": {
			User u = user(p.get("nickname"));
			if (u == null || u == me) return res("0", "nickname unknown", null);
			me.blocked.add(u.msisdn);
			u.following.remove(me.msisdn);
			me.followers.remove(u.msisdn);
			return res("1", "OK", null);
		}
		case "unblockUser": {
			User u = user(p.get("nickname"));
			if (u == null || !me.blocked.remove(u.msisdn)) return res("0", "nickname unknown", null);
			return res("1", "OK", null);
		}
		case "getMLStatusList": {
			User u = user(p.get("nickname"));
			if (u == null || u.blocked.contains(me.msisdn)) return res("0", "nickname unknown", null);
			List<Object> l = new ArrayList<Object>();
			for (int i = u.kasts.size() - 1; i >= 0; i--) {
				l.add(obj("ts", String.valueOf(u.kasts.get(i).ts / 1000L), "st", u.kasts.get(i).text));
			}
			return res("1", "OK", l);
		}
		case "getLatestBommList": return latestKasts(me);
		case "performAction": return performAction(me, p);
		case "sendChatGroup": return sendChatGroup(me, p);
		case "sendAppMessage": return sendAppMessage(me, p);
		case "triggerMessage": return welcome(me, p);
		case "openChatGroup": return openGroup(me, p);
		case "getChatGroupList": {
			List<Object> ids = new ArrayList<Object>();
			for (Group g : groups.values()) {
				if (member(g, me)) ids.add(g.id);
			}
			return res("1", "OK", obj("chat_id", ids));
		}
		case "getChatGroup": {
			Group g = groups.get(p.get("chat_id"));
			if (!member(g, me)) return res("-5", "Group does not exist", null);
			return res("1", "OK", obj("chat_id", g.id, "group_name", g.name, "owner_msisdn", g.owner, "create_date",
					fmt(g.created), "members", memberList(g)));
		}
		case "setChatGroupName": return renameGroup(me, p);
		case "joinChatGroup": return joinGroup(me, p);
		case "leaveChatGroup": return leaveGroup(me, p);
		case "closeChatGroup": {
			Group g = groups.get(p.get("chat_id"));
			if (!member(g, me)) return res("-5", "Group does not exist", null);
			if (!g.owner.equals(me.msisdn)) return res("0", "Not group owner", null);
			g.closed = true;
			groupEvent(g, me, "close", g.members);
			return res("2", "OK", null);
		}
		case "getAppContentPackageList": {
			List<Object> l = new ArrayList<Object>();
			for (Pkg k : pkgs) {
				l.add(obj("name", k.name, "pkg_id", k.id, "cp_id", k.cp, "cp_name", k.cpName, "price", k.price,
						"currency", CURRENCY));
			}
			return res("1", "OK", l);
		}
		case "getAppContentPackageInfo": {
			Pkg k = pkg(p);
			if (k == null) return res("0", "Package not found", null);
			return res("1", "OK", obj("cp_id", k.cp, "pkg_id", k.id, "name", k.name, "cp_name", k.cpName, "price",
					k.price, "currency", CURRENCY, "description", k.desc, "expiry", null, "items", k.items,
					"purchase_status", me.purchases.contains(k.cp + "/" + k.id) ? "1" : "0"));
		}
		case "buyAppContentPackage": return buyPackage(me, p);
		case "getAppContentPackage": {
			Pkg k = pkg(p);
			if (k == null || !me.purchases.contains(k.cp + "/" + k.id)) {
				return new Blob(403, "application/json",
						Json.write(res("0", k == null ? "Package not found" : "Package not purchased", null)).getBytes(
								java.nio.charset.StandardCharsets.UTF_8));
			}
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			for (int i = 1; i <= k.items; i++) files.put(i + ".png", Util.png(128, 128, k.cp + "/" + k.id + "/" + i));
			return new Blob(200, "application/zip", Util.zip(files));
		}
		case "getAppContentItem": {
			Pkg k = pkg(p);
			String item = p.get("item_id") == null ? "" : p.get("item_id").replaceAll("(?i)\\.png$", "");
			int n = toInt(item, 0);
			if (k == null || n < 1 || n > k.items) return null;
			return new Blob(200, "image/png", Util.png(128, 128, k.cp + "/" + k.id + "/" + n));
		}
		case "getAppContentPurchaseList": {
			List<Object> l = new ArrayList<Object>();
			for (Pkg k : pkgs) {
				if (me.purchases.contains(k.cp + "/" + k.id)) l.add(obj("cp_id", k.cp, "pkg_id", k.id, "name", k.name));
			}
			return res("1", "OK", l);
		}
		case "shareKoinz": return sharePart(me, p.get("nickname"), p.get("amount"), "op", "tx");
		case "buyKoinz": {
			int amount = toInt(p.get("amount"), 0);
			if (amount <= 0) return res("0", "Invalid amount", null);
			// operator billing is not rebuilt here: the purchase never goes through
			return res("0", "Purchase not completed: no operator billing", null);
		}
		case "getColourGameInfo":
			if (!game.cp.equals(p.get("cp_id")) || !game.id.equals(p.get("game_id"))) return res("0", "Game not found", null);
			return res("1", "OK", obj("cp_id", game.cp, "game_id", game.id, "name", game.name, "price", game.price,
					"currency", CURRENCY, "description", game.desc, "cp_name", game.cpName));
		case "getColourGameTopPlayers": return topPlayers(p);
		case "playColourGame": return playColourGame(me, p);
		case "getMatchbyNickname": return match(me);
		case "acallback": {
			User u = user(p.get("to"));
			String why = refuse(me, u);
			if (why != null) return res("0", why, null);
			calls.add(fmt(System.currentTimeMillis()) + " " + me.msisdn + " " + u.msisdn);
			return res("1", "OK", obj("from", me.nickname, "to", u.nickname));
		}
		case "getUserbyNumber": {
			String n = p.get("call_number") == null ? "" : p.get("call_number").replaceAll("[^0-9]", "");
			for (User u : users.values()) {
				if (n.length() >= 7 && u.msisdn.length() >= 7 && (n.endsWith(u.msisdn) || u.msisdn.endsWith(n))) {
					return res("1", "OK", obj("nickname", u.nickname, "status_id", u.status));
				}
			}
			return res("0", "nickname unknown", null);
		}
		case "findUserLocation": return findLocation(me, p);
		case "logAppError":
			errors.add(fmt(System.currentTimeMillis()) + " " + me.msisdn + " " + p.get("error"));
			return res("2", "OK", null);
		case "getObject": {
			Obj o = objects.get(p.get("oid"));
			if (o == null) return null;
			boolean may = o.open || o.owner.equals(me.msisdn) || me.nickname.equals(o.to)
					|| (o.chat != null && member(groups.get(o.chat), me));
			return may ? new Blob(200, o.type, o.data) : new Blob(403, "text/plain", "Forbidden".getBytes());
		}
		default:
			return res("-1", "Unknown op", null);
		}
	}

	// ------------------------------------------------------------------ sign-up and sign-in

	private Object getOTC(Map<String, String> p) {
		String msisdn = first(p, "msisdn");
		if (msisdn == null || !msisdn.matches("[0-9]{6,15}")) return res("0", "Invalid number", null);
		String code = String.format("%06d", random.nextInt(1000000));
		otcs.put(msisdn, new String[] { code, p.get("pin") });
		mt(msisdn, "*klyqme* Your Circle code is " + code);
		System.out.println("Circle server: verification code for " + msisdn + " is " + code);
		return res("1", "OK", null);
	}

	private Object validateOTC(Map<String, String> p) {
		String msisdn = first(p, "msisdn");
		String[] sent = msisdn == null ? null : otcs.get(msisdn);
		String pin = p.get("pin");
		if (sent == null || !sent[0].equals(p.get("otc") == null ? "" : p.get("otc").trim())
				|| (!empty(pin) && !empty(sent[1]) && !pin.equals(sent[1]))) {
			return res("0", "Invalid code", null);
		}
		otcs.remove(msisdn);
		verified.put(msisdn, sent[0]);
		User u = users.get(msisdn);
		String mkey = u != null ? u.mkey : sessions.containsKey(msisdn) ? sessions.get(msisdn) : newKey();
		sessions.put(msisdn, mkey);
		return res("1", "OK", obj("msisdn", msisdn, "mkey", mkey, "registered", u != null ? "1" : "0", "nickname",
				u != null ? u.nickname : null));
	}

	/** Sign-in of a verified number: its profile and session key when registered. */
	private Object checkAppUser(Map<String, String> p, String base) {
		String msisdn = first(p, "msisdn");
		String otc = p.get("otc");
		if (msisdn == null || otc == null || !otc.equals(verified.get(msisdn))) {
			return res("0", "Number not verified", null);
		}
		User u = users.get(msisdn);
		Map<String, Object> data = u != null ? profile(u, u, base) : obj("msisdn", msisdn);
		data.put("registered", u != null ? "1" : "0");
		data.put("mkey", u != null ? u.mkey : sessions.get(msisdn));
		return res("1", "OK", data);
	}

	/** 1 available, 0 taken, -4 digits only, -5 restricted, -1 not 3-20 letters, digits or "_". */
	private int nickCode(String n) {
		if (n == null) return -1;
		if (n.matches("[0-9]+")) return -4;
		if (!n.matches("[A-Za-z0-9_]{3,20}")) return -1;
		String u = n.toUpperCase(Locale.US);
		if (RESTRICTED.contains(u)) return -5;
		return byNick.containsKey(u) ? 0 : 1;
	}

	private Object validateNickname(Map<String, String> p) {
		String n = p.get("nickname") == null ? "" : p.get("nickname").trim();
		int code = nickCode(n);
		Map<String, Object> data = obj("code", String.valueOf(code));
		if (code == 0 || code == -5) {
			String base = n.replaceAll("[^A-Za-z0-9_]", "");
			base = base.length() > 16 ? base.substring(0, 16) : base;
			List<Object> free = new ArrayList<Object>();
			for (int i = 1; free.size() < 3; i++) {
				if (nickCode(base + i) == 1) free.add((base + i).toUpperCase(Locale.US));
			}
			data.put("available", free);
		}
		String[] desc = { "Nickname available", "Nickname taken", "Invalid nickname", "Nickname is numeric",
				"Nickname restricted" };
		return res("1", desc[code == 1 ? 0 : code == 0 ? 1 : code == -4 ? 3 : code == -5 ? 4 : 2], data);
	}

	private Object regUser(Map<String, String> p) {
		String msisdn = first(p, "msisdn");
		String otc = first(p, "otc");
		if (msisdn == null || otc == null || !otc.equals(verified.get(msisdn))) return res("0", "Number not verified", null);
		if (users.containsKey(msisdn)) return res("0", "Number already registered", null);
		String n = p.get("nickname") == null ? "" : p.get("nickname").trim();
		int code = nickCode(n);
		if (code != 1) return res("0", code == 0 ? "Nickname taken" : "Invalid nickname", null);
		User u = new User();
		u.msisdn = msisdn;
		u.nickname = n.toUpperCase(Locale.US);
		u.mkey = sessions.containsKey(msisdn) ? sessions.get(msisdn) : newKey();
		u.operator = p.get("operator") == null ? "" : p.get("operator");
		u.imei = p.get("imei");
		u.imsi = p.get("imsi");
		users.put(msisdn, u);
		byNick.put(u.nickname, u);
		// the verified code stays: after sign-up the app signs in with it (LoginActivity, op checkAppUser)
		mt(msisdn, "REG1 " + u.nickname);
		return res("1", "OK", obj("msisdn", msisdn, "nickname", u.nickname, "mkey", u.mkey));
	}

	private Object ping(User me, Map<String, String> p) {
		int v = toInt(p.get("app_version"), 0);
		String status = v == 0 ? "1" : v < minVersion ? "3" : v < latestVersion ? "2" : "1";
		return res("1", "OK", obj("mkey", me.mkey, "status", status, "points", String.valueOf(me.points)));
	}

	private Object setUserInfo(User me, Map<String, String> p) {
		String b = first(p, "birthday");
		String birthday = me.birthday;
		if (b != null) {
			String[] d = b.split(" ")[0].split("-");
			int y = d.length == 3 ? toInt(d[0], 0) : 0, m = d.length == 3 ? toInt(d[1], 0) : 0,
					day = d.length == 3 ? toInt(d[2], 0) : 0;
			if (y < 1900 || m < 1 || m > 12 || day < 1 || day > 31) return res("0", "Invalid birthday", null);
			birthday = String.format("%04d-%02d-%02d", y, m, day);
		}
		String g = first(p, "gender");
		if (g != null) {
			g = g.substring(0, 1).toUpperCase(Locale.US);
			if (!g.equals("M") && !g.equals("F")) return res("0", "Invalid gender", null);
			me.gender = g;
		}
		if (first(p, "name") != null) me.name = p.get("name").trim();
		me.birthday = birthday;
		return res("1", "OK", null);
	}

	private Object setUserMode(User me, Map<String, String> p) {
		String m = p.get("mode") == null ? "" : p.get("mode").trim().toLowerCase(Locale.US);
		String s = m.equals("online") || m.equals("on") || m.equals("1") ? "1"
				: m.equals("offline") || m.equals("off") || m.equals("0") ? "0"
				: m.equals("exclusive") || m.equals("ex") || m.equals("7") ? "7" : null;
		if (s == null) return res("0", "Unknown mode", null);
		me.status = s;
		return res("2", "OK", obj("status_id", s));
	}

	// ------------------------------------------------------------------ social

	private Object featured(Map<String, String> p, User me) {
		String d = empty(p.get("domain")) ? null : p.get("domain").toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
		List<User> l = new ArrayList<User>();
		for (User u : users.values()) {
			if (u == me || (me != null && (me.following.contains(u.msisdn) || u.blocked.contains(me.msisdn)))) continue;
			if (d != null && !d.equals(u.operator.toLowerCase(Locale.US)) && !d.equals(domainOf(u).replace(".", ""))) continue;
			l.add(u);
		}
		Collections.sort(l, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				int c = b.followers.size() - a.followers.size();
				return c != 0 ? c : Long.compare(b.created, a.created);
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < l.size() && i < toInt(p.get("count"), 10); i++) out.add(brief(l.get(i)));
		return res("1", "OK", obj("featured", out));
	}

	private List<User> others(User me) {
		List<User> l = new ArrayList<User>();
		for (User u : users.values()) {
			if (u != me && !u.blocked.contains(me.msisdn) && !me.blocked.contains(u.msisdn)) l.add(u);
		}
		return l;
	}

	private Object randomUsers(User me) {
		List<User> l = others(me);
		Collections.shuffle(l, random);
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < l.size() && i < 10; i++) out.add(brief(l.get(i)));
		return res("1", "OK", out);
	}

	private Object search(User me, Map<String, String> p) {
		String q = p.get("nickname") == null ? "" : p.get("nickname").trim().toUpperCase(Locale.US);
		if (q.indexOf('.') > 0) q = q.substring(0, q.indexOf('.'));
		int limit = toInt(p.get("display"), 10);
		List<User> hits = new ArrayList<User>();
		for (int pass = 0; pass < 2; pass++) {
			for (User u : others(me)) {
				boolean hit = pass == 0 ? u.nickname.startsWith(q) : !u.nickname.startsWith(q) && u.nickname.contains(q);
				if (q.length() > 0 && hit && hits.size() < limit) hits.add(u);
			}
		}
		if (hits.isEmpty()) return res("0", "nickname unknown", null);
		List<Object> out = new ArrayList<Object>();
		for (User u : hits) {
			Map<String, Object> m = brief(u);
			m.put("msisdn", Util.mcryptEncrypt(u.msisdn));
			out.add(m);
		}
		return res("1", "OK", obj("results", out, "total", out.size()));
	}

	private Object followList(User me, Map<String, String> p, boolean followers) {
		User u = empty(p.get("nickname")) ? me : user(p.get("nickname"));
		if (u == null || u.blocked.contains(me.msisdn)) return res("0", "nickname unknown", null);
		List<String> all = new ArrayList<String>(followers ? u.followers : u.following);
		int offset = Math.max(0, toInt(p.get("offset"), 0)), limit = toInt(p.get("limit"), 50);
		List<Object> out = new ArrayList<Object>();
		for (int i = offset; i < all.size() && out.size() < limit; i++) {
			User f = users.get(all.get(i));
			Map<String, Object> m = brief(f);
			m.put("relation", String.valueOf(relation(me, f)));
			out.add(m);
		}
		return res("1", "OK", obj(followers ? "follower" : "following", out, "total", String.valueOf(all.size())));
	}

	private Object follow(User me, Map<String, String> p) {
		User u = user(p.get("nickname"));
		if (u == null || u.blocked.contains(me.msisdn)) return res("0", "nickname unknown", null);
		if (u == me) return res("0", "Cannot follow yourself", null);
		if (me.following.add(u.msisdn)) {
			u.followers.add(me.msisdn);
			mt(u.msisdn, "FREN2 " + me.nickname);
		}
		return res("2", "OK", null);
	}

	private Object latestKasts(User me) {
		List<User> l = new ArrayList<User>();
		for (User u : others(me)) {
			if (!u.kasts.isEmpty()) l.add(u);
		}
		Collections.sort(l, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return Long.compare(b.kasts.get(b.kasts.size() - 1).ts, a.kasts.get(a.kasts.size() - 1).ts);
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < l.size() && i < 20; i++) out.add(brief(l.get(i)));
		return res("1", "OK", obj("mlstatus_item", out));
	}

	private Object match(User me) {
		List<User> l = new ArrayList<User>();
		for (User u : others(me)) {
			if (u.nickname.equals(OFFICIAL) || me.following.contains(u.msisdn)) continue;
			l.add(u);
		}
		Collections.shuffle(l, random);
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < l.size() && i < 3; i++) {
			Map<String, Object> m = brief(l.get(i));
			m.put("gender", l.get(i).gender);
			m.put("name", l.get(i).name);
			out.add(m);
		}
		return res("1", "OK", out);
	}

	private Object findLocation(User me, Map<String, String> p) {
		if (!empty(p.get("latitude")) && !empty(p.get("longitude"))) {
			me.lat = Double.valueOf(p.get("latitude"));
			me.lon = Double.valueOf(p.get("longitude"));
		}
		User u = user(p.get("nickname"));
		String why = refuse(me, u);
		if (why != null) return res("0", why, null);
		if (u.lat == null) {
			mt(me.msisdn, "KCHEK6 " + u.nickname);
			return res("0", "Location unknown", null);
		}
		String place = u.place == null ? "" : u.place;
		mt(me.msisdn, ("KCHEK2 " + u.nickname + " " + u.lat + " " + u.lon + " " + place).trim());
		return res("1", "OK", obj("nickname", u.nickname, "latitude", String.valueOf(u.lat), "longitude",
				String.valueOf(u.lon), "desc", place));
	}

	// ------------------------------------------------------------------ messaging

	private Object performAction(User me, Map<String, String> p) {
		String action = p.get("action") == null ? "" : p.get("action");
		String text = p.get("message") == null ? "" : p.get("message").trim();
		if (action.equalsIgnoreCase("kast")) {
			if (text.length() == 0) return res("0", "Empty kast", null);
			me.kasts.add(new Kast(System.currentTimeMillis(), text));
			int total = 0;
			for (String f : me.followers) {
				if (!me.blocked.contains(f)) {
					mt(f, "BOMM " + me.nickname + " " + text);
					total++;
				}
			}
			return res("2", "OK", obj("total", String.valueOf(total), "info", "followers"));
		}
		if (!action.equalsIgnoreCase("poke") && !action.equalsIgnoreCase("kom")) return res("0", "Unknown action", null);
		User u = user(p.get("nickname"));
		String why = refuse(me, u);
		if (why != null) return res("0", why, null);
		boolean poke = action.equalsIgnoreCase("poke");
		if (poke && text.length() == 0) {
			mt(u.msisdn, "DING: " + me.nickname + ".");
		} else {
			mt(u.msisdn, (poke ? "DING: " : "POPP: ") + me.nickname + ": " + text);
		}
		return res("2", "OK", null);
	}

	private Object sendChatGroup(User me, Map<String, String> p) {
		Group g = groups.get(first(p, "chat_id", "groupchatId"));
		if (!member(g, me)) return res("-5", "Group does not exist", null);
		for (String m : g.members) {
			if (!m.equals(me.msisdn)) {
				mtJson(users.get(m), obj("from", me.nickname, "chat_id", g.id, "type", "text", "message", p.get("message")));
			}
		}
		return res("2", "OK", null);
	}

	private Object sendAppMessage(User me, Map<String, String> p) {
		String msg = stickerRef(p.get("message") == null ? "" : p.get("message"));
		String chat = first(p, "chat_id", "groupchatId");
		locate(me, msg);
		if (chat != null && !chat.equals("0")) {
			Group g = groups.get(chat);
			if (!member(g, me)) return res("-5", "Group does not exist", null);
			for (String m : g.members) {
				if (!m.equals(me.msisdn)) {
					mtJson(users.get(m), obj("from", me.nickname, "chat_id", g.id, "type", p.get("type"), "message", msg));
				}
			}
			return res("2", "OK", null);
		}
		User u = user(p.get("to"));
		String why = refuse(me, u);
		if (why != null) return res("0", why, null);
		mtJson(u, obj("from", me.nickname, "to", u.nickname, "type", p.get("type"), "message", msg));
		return res("2", "OK", null);
	}

	private Object welcome(User me, Map<String, String> p) {
		String action = p.get("action") == null ? "" : p.get("action").toLowerCase(Locale.US);
		String text = "Welcome to Circle, " + me.nickname + "!";
		if (action.equals("poke")) mt(me.msisdn, "DING: " + OFFICIAL + ": " + text);
		else if (action.equals("kom")) mt(me.msisdn, "POPP: " + OFFICIAL + ": " + text);
		else if (action.equals("kast")) mt(me.msisdn, "BOMM " + OFFICIAL + " " + text);
		else return res("0", "Unknown action", null);
		return res("2", "OK", null);
	}

	/** A chat attachment (to a nickname or a group), a group picture (chat_id alone) or the caller's own picture. */
	private Object upload(User me, Map<String, String> p, Upload f) {
		if (f == null || f.data.length == 0) return res("0", "No file", null);
		String to = first(p, "to", "toNick");
		String chat = first(p, "chat_id", "groupId", "groupchatId");
		Obj o = new Obj();
		o.oid = "m" + (nextOid++);
		o.owner = me.msisdn;
		o.type = first(p, "mime", "mimetype") != null ? first(p, "mime", "mimetype") : f.type != null ? f.type : "application/octet-stream";
		o.data = f.data;
		if (to != null && to.matches("[0-9]+")) {
			Group g = groups.get(to);
			if (!member(g, me)) return res("-5", "Group does not exist", null);
			o.chat = g.id;
			for (String m : g.members) {
				if (!m.equals(me.msisdn)) mtJson(users.get(m), obj("from", me.nickname, "chat_id", g.id, "type", o.type, "oid", o.oid));
			}
		} else if (to != null) {
			User u = user(to);
			String why = refuse(me, u);
			if (why != null) return res("0", why, null);
			o.to = u.nickname;
			mtJson(u, obj("from", me.nickname, "to", u.nickname, "type", o.type, "oid", o.oid));
		} else if (chat != null) {
			Group g = groups.get(chat);
			if (!member(g, me)) return res("-5", "Group does not exist", null);
			o.chat = g.id;
			o.open = true;
			g.picture = o.oid;
		} else {
			o.open = true;
			me.picture = o.oid;
		}
		objects.put(o.oid, o);
		return res("1", "OK", obj("oid", o.oid));
	}

	// ------------------------------------------------------------------ groups

	private Object openGroup(User me, Map<String, String> p) {
		Group g = new Group();
		g.id = String.valueOf(nextGroup++);
		g.name = empty(p.get("name")) ? "Group Chat" : p.get("name").trim();
		g.owner = me.msisdn;
		g.members.add(me.msisdn);
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("nickname") && !e.getKey().startsWith("nickname[")) continue;
			User u = user(e.getValue());
			if (u != null && refuse(me, u) == null && !g.members.contains(u.msisdn) && g.members.size() < GROUP_MAX) {
				g.members.add(u.msisdn);
			}
		}
		groups.put(g.id, g);
		groupEvent(g, me, "open", g.members);
		// the members invited: the app stores its own user as the group's admin itself
		List<Object> invited = memberList(g);
		invited.remove(0);
		return res("1", "OK", obj("chat_id", g.id, "group_name", g.name, "members", invited));
	}

	private Object renameGroup(User me, Map<String, String> p) {
		Group g = groups.get(p.get("chat_id"));
		if (!member(g, me)) return res("-5", "Group does not exist", null);
		if (empty(p.get("name"))) return res("0", "Empty name", null);
		g.name = p.get("name").trim();
		groupEvent(g, me, "name", g.members);
		return res("2", "OK", null);
	}

	private Object joinGroup(User me, Map<String, String> p) {
		Group g = groups.get(p.get("chat_id"));
		if (!member(g, me)) return res("-5", "Group does not exist", null);
		User u = user(p.get("nickname"));
		String why = refuse(me, u);
		if (why != null) return res("0", why, null);
		if (!g.members.contains(u.msisdn)) {
			if (g.members.size() >= GROUP_MAX) return res("0", "Group is full", null);
			g.members.add(u.msisdn);
			groupEvent(g, u, "join", g.members);
			if (u != me) groupEvent(g, me, "join", java.util.Arrays.asList(u.msisdn));
		}
		return res("2", "OK", null);
	}

	private Object leaveGroup(User me, Map<String, String> p) {
		Group g = groups.get(p.get("chat_id"));
		if (!member(g, me)) return res("-5", "Group does not exist", null);
		User u = empty(p.get("nickname")) ? me : user(p.get("nickname"));
		if (u == null || !g.members.contains(u.msisdn)) return res("0", "nickname unknown", null);
		if (u != me && !g.owner.equals(me.msisdn)) return res("0", "Not group owner", null);
		List<String> told = new ArrayList<String>(g.members);
		g.members.remove(u.msisdn);
		if (g.members.isEmpty()) g.closed = true;
		else if (g.owner.equals(u.msisdn)) g.owner = g.members.get(0);
		groupEvent(g, u, "leave", told);
		return res("2", "OK", null);
	}

	// ------------------------------------------------------------------ store, points, games

	private Object buyPackage(User me, Map<String, String> p) {
		Pkg k = pkg(p);
		if (k == null) return res("-1", "Package not found", null);
		// A package already owned is not charged again and may be fetched again: ContentApi's first-run sync buys the
		// default package whenever its filtered purchase list comes out empty, and downloads only on rcode 1.
		if (!me.purchases.contains(k.cp + "/" + k.id)) {
			if (!pay(me, toInt(k.price, 0))) return res("0", "Insufficient points", null);
			me.purchases.add(k.cp + "/" + k.id);
		}
		return res("1", "OK", obj("cp_id", k.cp, "pkg_id", k.id, "points", String.valueOf(me.points)));
	}

	private Object share(User me, String nickname, String amt) {
		int amount = toInt(amt, 0);
		if (amount <= 0) return res("0", "Invalid amount", null);
		User u = user(nickname);
		if (u == null || u.blocked.contains(me.msisdn)) return res("0", "nickname unknown", null);
		if (u == me) return res("0", "Invalid receiver", null);
		if (!pay(me, amount)) return res("0", "Insufficient points", null);
		u.points += amount;
		mt(u.msisdn, "SHARE " + u.points + " " + amount + " points received from " + me.nickname + ".");
		return res("2", "OK", obj("amt", String.valueOf(amount), "bal", String.valueOf(me.points)));
	}

	/**
	 * One tap on Share (SharePointsFragment) sends both shareKoinz ("op") and the encrypted transfer ("tx") for the
	 * same share, in either order: the first to arrive moves the points, and the matching other half is answered
	 * without moving them again. A half whose partner never comes (SMS fallback, no account row) stays a full share.
	 */
	private Object sharePart(User me, String nickname, String amt, String via, String other) {
		User u = user(nickname);
		String key = me.msisdn + ">" + (u == null ? "" : u.msisdn) + ">" + toInt(amt, 0);
		Integer n = halfShares.get(other + key);
		if (n != null) {
			if (n == 1) halfShares.remove(other + key);
			else halfShares.put(other + key, n - 1);
			return res("2", "OK", obj("amt", String.valueOf(toInt(amt, 0)), "bal", String.valueOf(me.points)));
		}
		Map<?, ?> r = (Map<?, ?>) share(me, nickname, amt);
		if ("2".equals(r.get("rcode"))) halfShares.merge(via + key, 1, Integer::sum);
		return r;
	}

	private Object topPlayers(Map<String, String> p) {
		if (!game.cp.equals(p.get("cp_id")) || !game.id.equals(p.get("game_id"))) return res("0", "Game not found", null);
		List<User> l = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.plays > 0) l.add(u);
		}
		Collections.sort(l, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return a.won != b.won ? b.won - a.won : a.plays - b.plays;
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < l.size() && i < 10; i++) {
			User u = l.get(i);
			out.add(obj("msisdn", u.msisdn, "nickname", u.nickname, "won", u.won, "sub", Util.mcryptEncrypt(u.msisdn),
					"plays", String.valueOf(u.plays), "level", String.valueOf(1 + u.won / 3), "title",
					u.name.length() > 0 ? u.name : u.nickname));
		}
		return res("1", "OK", out);
	}

	private Object playColourGame(User me, Map<String, String> p) {
		if (!game.cp.equals(p.get("cp_id")) || !game.id.equals(p.get("game_id"))) return res("0", "Game not found", null);
		if (!pay(me, toInt(game.price, 0))) return res("0", "Insufficient points", null);
		String pick = COLOURS[random.nextInt(COLOURS.length)], drawn = COLOURS[random.nextInt(COLOURS.length)];
		boolean win = pick.equals(drawn);
		me.plays++;
		if (win) me.won++;
		mt(me.msisdn, "POPP: " + OFFICIAL + ": " + game.name + ": your colour " + pick + ", drawn " + drawn + ". "
				+ (win ? "You win!" : "Try again!") + " Played " + me.plays + ", won " + me.won + ", level " + (1 + me.won / 3) + ".");
		return res("1", "OK", obj("colour", pick, "drawn", drawn, "win", win ? "1" : "0", "plays", String.valueOf(me.plays),
				"won", String.valueOf(me.won), "level", String.valueOf(1 + me.won / 3)));
	}

	// ------------------------------------------------------------------ other endpoints

	/** image.php, photo.php (thumbnail) and image2.php (large): a user's, group's, package's or game's picture. */
	synchronized Object image(String page, Map<String, String> p) {
		boolean large = page.equals("image2.php") || "L".equalsIgnoreCase(p.get("size"));
		String cp = p.get("cp_id");
		if (!empty(cp) || !empty(p.get("image"))) {
			String id = first(p, "pkg_id", "game_id");
			if (id != null && pkg(p) == null && !(game.cp.equals(cp) && game.id.equals(id))) return null;
			boolean big = "B".equalsIgnoreCase(p.get("image"));
			return new Blob(200, "image/png", Util.png(big ? 320 : 96, big ? 160 : 96, cp + "/" + id));
		}
		String pic;
		String key;
		if (!empty(p.get("nickname"))) {
			User u = user(p.get("nickname"));
			if (u == null) return null;
			pic = u.picture;
			key = u.nickname;
		} else if (!empty(p.get("chat_id"))) {
			Group g = groups.get(p.get("chat_id"));
			if (g == null) return null;
			pic = g.picture;
			key = "group" + g.id;
		} else {
			return null;
		}
		Obj o = pic == null ? null : objects.get(pic);
		if (o != null) return new Blob(200, o.type, o.data);
		return new Blob(200, "image/png", Util.png(large ? 256 : 96, large ? 256 : 96, key));
	}

	/** GET appbanner.php?msisdn=: the user's banner, or a placeholder. */
	synchronized Object banner(Map<String, String> p) {
		User u = users.get(first(p, "msisdn"));
		if (u == null) return null;
		Obj o = u.banner == null ? null : objects.get(u.banner);
		return o != null ? new Blob(200, o.type, o.data) : new Blob(200, "image/png", Util.png(320, 120, "banner" + u.msisdn));
	}

	/** POST appbanner.php (multipart): sets the caller's banner. */
	synchronized Object uploadBanner(Map<String, String> p, Upload f) {
		User me = auth(p);
		if (me == null) return res("-1", "Invalid session", null);
		if (f == null || f.data.length == 0) return res("0", "No file", null);
		Obj o = new Obj();
		o.oid = "m" + (nextOid++);
		o.owner = me.msisdn;
		o.type = f.type != null ? f.type : "image/jpeg";
		o.data = f.data;
		o.open = true;
		objects.put(o.oid, o);
		me.banner = o.oid;
		return res("1", "OK", obj("oid", o.oid));
	}

	/** gateway/register_gcm.php: keeps the push id of the number. */
	synchronized Object registerGcm(Map<String, String> p) {
		User u = users.get(first(p, "msisdn"));
		if (u == null || empty(p.get("regId"))) return res("0", "Unknown msisdn", null);
		u.regId = p.get("regId");
		return res("1", "OK", null);
	}

	/** appapi/transfer.php?data=<hex>: the Retrofit points transfer, MCrypt("lkey;b64 receiver;sessionkey;b64 msisdn;points;shareKoin"). */
	synchronized Object transfer(Map<String, String> p) {
		String text = p.get("data") == null ? null : Util.mcryptDecrypt(p.get("data"));
		String[] f = text == null ? new String[0] : text.split(";");
		if (f.length != 6 || !f[5].trim().equals("shareKoin")) return res("-1", "Invalid payload", null);
		String msisdn = Util.unbase64(f[3]);
		User me = null;
		for (User x : users.values()) {
			if (f[0].equals(x.mkey + x.msisdn) && x.msisdn.equals(msisdn)) me = x;
		}
		// f[2] is the account row's session key column: MainApplication.encryptText of the key, applied twice by the
		// sign-up (WelcomeUserRegistrationFragment encrypts it, Account.getDbContentValuesWithIMSI again).
		String key = f[2].trim();
		for (int i = 0; i < 2 && me != null && key != null && !me.mkey.equals(key.trim()); i++) key = Util.appDecrypt(key);
		if (me == null || key == null || !me.mkey.equals(key.trim())) {
			return res("-1", "Invalid session", null);
		}
		return sharePart(me, Util.unbase64(f[1]), f[4], "tx", "op");
	}

	/** gateway/mt.php: hands the caller the MT messages queued for it. */
	synchronized Object fetch(Map<String, String> p) {
		User me = auth(p);
		if (me == null) return res("-1", "Invalid session", null);
		return res("1", "OK", take(me.msisdn));
	}
}
