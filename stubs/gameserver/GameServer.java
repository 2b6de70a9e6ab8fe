/*
 * Stand-in for the game server, which is not part of this project.
 * It answers login.php, logout.php, setdata.php and getdata.php the way the
 * client reads them, from data held in memory: three accounts, four rooms in a
 * 2 x 2 grid and one ghost living in room 1.
 * Run it on its own with: java stubs/gameserver/GameServer.java [port]
 */
package gameserver;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8080;

	/**
	 * Rows of userdata, userlooks, room and messages, each column held as a string.
	 */
	private Hashtable<String, Vector<Hashtable<String, String>>> tables = new Hashtable<String, Vector<Hashtable<String, String>>>();
	private Hashtable<String, String> passwords = new Hashtable<String, String>();
	/**
	 * Session id -> uid. A user is online while a session of his is open.
	 */
	private Hashtable<String, String> sessions = new Hashtable<String, String>();
	private Hashtable<String, String> ghost = row("room", "1", "xpos", "400", "ypos", "300");
	private HttpServer server;

	public GameServer() {
		for (String table : new String[] { "userdata", "userlooks", "room", "messages" }) {
			tables.put(table, new Vector<Hashtable<String, String>>());
		}
		addAccount("1", "alice", "alice1");
		addAccount("2", "bob", "bob2");
		addAccount("3", "carol", "carol3");
		// id, name, north, east, south, west: room 1 top left, 2 top right, 3 bottom left, 4 bottom right
		addRoom("1", "north west", "0", "2", "3", "0");
		addRoom("2", "north east", "0", "0", "4", "1");
		addRoom("3", "south west", "1", "4", "0", "0");
		addRoom("4", "south east", "2", "0", "0", "3");
	}

	public static void main(String[] args) throws IOException {
		int port = new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("game server stand-in at http://localhost:" + port + "/PlayHP/");
	}

	/**
	 * Listens on localhost only; port 0 takes a free one.
	 * @return the port listened on
	 */
	public int start(int port) throws IOException {
		// answers go out at once rather than waiting on the client's acknowledgement
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void addAccount(String uid, String name, String password) {
		// the look values of an account are its uid, so each account looks different
		tables.get("userdata").add(row("uid", uid, "username", name, "xpos", "0", "ypos", "0", "room", "1"));
		tables.get("userlooks").add(row("person", uid, "face", uid, "shirt", uid, "nose", uid, "hair", uid, "mouth", uid, "eyes", uid));
		passwords.put(uid, password);
	}

	private void addRoom(String id, String name, String north, String east, String south, String west) {
		tables.get("room").add(row("id", id, "roomname", name, "exitnorth", north, "exiteast", east, "exitsouth", south, "exitwest", west));
	}

	private static Hashtable<String, String> row(String... columnsAndValues) {
		Hashtable<String, String> row = new Hashtable<String, String>();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		long startTime = System.nanoTime();
		Hashtable<String, String> form = new Hashtable<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] keyAndValue = pair.split("=", 2);
			if (keyAndValue.length == 2) {
				form.put(URLDecoder.decode(keyAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String answer;
		switch (path.substring(path.lastIndexOf('/') + 1)) {
		case "login.php":
			answer = login(form, exchange);
			break;
		case "logout.php":
			answer = logout(form.get("userId"));
			break;
		case "setdata.php":
			answer = setData(form, sessionUser(exchange.getRequestHeaders().getFirst("Cookie")), startTime);
			break;
		case "getdata.php":
			answer = getData(form);
			break;
		default:
			answer = error("unknown script " + path);
		}
		byte[] answerBytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answerBytes.length);
		exchange.getResponseBody().write(answerBytes);
		exchange.close();
	}

	private String login(Hashtable<String, String> form, HttpExchange exchange) {
		String name = form.getOrDefault("username", "");
		if (name.isEmpty()) {
			return error("no username given");
		}
		Hashtable<String, String> user = null;
		for (Hashtable<String, String> candidate : tables.get("userdata")) {
			if (candidate.get("username").equals(name)) {
				user = candidate;
			}
		}
		if (user == null) {
			return error("unknown user " + name);
		}
		String uid = user.get("uid");
		if (!md5(form.getOrDefault("loginTime", "") + passwords.get(uid)).equals(form.get("pwdval"))) {
			return error("wrong password");
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, uid);
		exchange.getResponseHeaders().set("Set-Cookie", "session=" + sessionId + "; path=/");
		return object(row("login", "success", "userid", uid));
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception ex) {
			return "";
		}
	}

	private String sessionUser(String cookie) {
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				if (part.trim().startsWith("session=")) {
					return sessions.get(part.trim().substring(8));
				}
			}
		}
		return null;
	}

	private String logout(String uid) {
		if (uid == null || !sessions.containsValue(uid)) {
			return error("user " + uid + " is not logged in");
		}
		sessions.values().removeIf(uid::equals);
		return object(row("logout", "success"));
	}

	/**
	 * Fields come as TABLE[column]=value. userdata updates the caller and answers what he sees,
	 * messages are stored, tstamp 1 standing for now.
	 */
	private String setData(Hashtable<String, String> form, String uid, long startTime) {
		Hashtable<String, Hashtable<String, String>> groups = new Hashtable<String, Hashtable<String, String>>();
		for (String key : form.keySet()) {
			int bracket = key.indexOf('[');
			if (bracket > 0 && key.endsWith("]")) {
				groups.computeIfAbsent(key.substring(0, bracket), table -> new Hashtable<String, String>())
						.put(key.substring(bracket + 1, key.length() - 1), form.get(key));
			}
		}
		if (groups.containsKey("messages")) {
			Hashtable<String, String> message = groups.get("messages");
			if ("1".equals(message.get("tstamp"))) {
				message.put("tstamp", String.valueOf(System.currentTimeMillis()));
			}
			tables.get("messages").add(message);
		}
		if (!groups.containsKey("userdata")) {
			return groups.containsKey("messages") ? object(row("setdata", "success")) : error("nothing to set");
		}
		if (uid == null) {
			return error("not logged in");
		}
		Hashtable<String, String> caller = select("userdata", "uid=" + uid).get(0);
		caller.putAll(groups.get("userdata"));
		String room = caller.get("room");
		Vector<Hashtable<String, String>> users = new Vector<Hashtable<String, String>>();
		for (Hashtable<String, String> user : select("userdata", "room=" + room)) {
			if (sessions.containsValue(user.get("uid"))) {
				users.add(row("uid", user.get("uid"), "xpos", user.get("xpos"), "ypos", user.get("ypos")));
			}
		}
		Vector<Hashtable<String, String>> ghosts = new Vector<Hashtable<String, String>>();
		if (ghost.get("room").equals(room)) {
			// the ghost moves one unit toward the caller on each update in its room
			for (String axis : new String[] { "xpos", "ypos" }) {
				int position = Integer.parseInt(ghost.get(axis));
				ghost.put(axis, String.valueOf(position + Integer.signum(Integer.parseInt(caller.get(axis)) - position)));
			}
			ghosts.add(row("xpos", ghost.get("xpos"), "ypos", ghost.get("ypos")));
		}
		Vector<Hashtable<String, String>> debugInfo = new Vector<Hashtable<String, String>>();
		debugInfo.add(row("time", String.valueOf((System.nanoTime() - startTime) / 1000000)));
		return "{\"prio_userdata\":" + array(users) + ",\"prio_ghost\":" + array(ghosts) + ",\"debuginfo\":" + array(debugInfo) + "}";
	}

	/**
	 * Fields come as groups[TABLE]=CONDITION and are answered with the matching rows of each table.
	 */
	private String getData(Hashtable<String, String> form) {
		StringBuilder answer = new StringBuilder();
		for (String key : form.keySet()) {
			if (key.startsWith("groups[") && key.endsWith("]")) {
				String table = key.substring(7, key.length() - 1);
				if (!tables.containsKey(table)) {
					return error("unknown table " + table);
				}
				answer.append(answer.length() == 0 ? "" : ",").append("\"" + table + "\":" + array(select(table, form.get(key))));
			}
		}
		return "{" + answer + "}";
	}

	/**
	 * A condition is column=value or column>value terms joined by " AND ", numbers compared as
	 * numbers.
	 */
	private Vector<Hashtable<String, String>> select(String table, String condition) {
		Vector<Hashtable<String, String>> found = new Vector<Hashtable<String, String>>();
		for (Hashtable<String, String> candidate : tables.get(table)) {
			boolean matches = true;
			for (String term : condition.split(" AND ")) {
				matches &= matches(candidate, term);
			}
			if (matches) {
				found.add(candidate);
			}
		}
		return found;
	}

	private static boolean matches(Hashtable<String, String> row, String term) {
		int operator = term.replace('>', '=').indexOf('=');
		String value = (operator < 0) ? null : row.get(term.substring(0, operator).trim());
		if (value == null) {
			return false;
		}
		String wanted = term.substring(operator + 1).trim();
		double difference;
		try {
			difference = Double.parseDouble(value) - Double.parseDouble(wanted);
		} catch (NumberFormatException ex) {
			difference = value.compareTo(wanted);
		}
		return term.charAt(operator) == '>' ? difference > 0 : difference == 0;
	}

	private static String error(String reason) {
		return object(row("error", reason));
	}

	private static String array(Vector<Hashtable<String, String>> rows) {
		StringBuilder json = new StringBuilder("[");
		for (Hashtable<String, String> row : rows) {
			json.append(json.length() > 1 ? "," : "").append(object(row));
		}
		return json.append("]").toString();
	}

	private static String object(Hashtable<String, String> row) {
		StringBuilder json = new StringBuilder("{");
		for (String column : row.keySet()) {
			json.append(json.length() > 1 ? "," : "").append("\"" + column + "\":\"")
					.append(row.get(column).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
		}
		return json.append("}").toString();
	}
}
