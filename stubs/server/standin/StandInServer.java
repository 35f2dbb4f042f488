package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the site's servers, which can't be had: one small HTTPS server on 127.0.0.1:443
 * serving the five placeholder names (api.service.example, app.example, android.app.example,
 * android.campusapp.example, static1.app.example) from data kept in memory, read from users.txt
 * beside it; every answer is built from that data and from what earlier requests changed.
 * Sessions go by cookie on the API host. Requests to the other hosts carry no session cookie (the
 * names share no cookie domain), so they are taken as the most recently logged-in user's.
 */
public class StandInServer extends NanoHTTPD
{
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
	private static final long POLL_MILLIS = 20000;
	private static StandInServer running = null;

	private static class Account
	{
		int id, saves, views;
		String nickname, login, password, channel;
		String[] pictures;
		Instant premiumUntil;
		boolean rated;
	}

	private static class Session
	{
		String token;
		Integer user;
	}

	private static class Line
	{
		int sender;
		String text;
		Instant time = Instant.now();
		boolean read;
	}

	private static class Event
	{
		long seq;
		Instant time = Instant.now();
		JSONObject body;
	}

	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, List<Line>> chats = new HashMap<String, List<Line>>();
	private final Map<Integer, LinkedHashSet<Integer>> openChats = new HashMap<Integer, LinkedHashSet<Integer>>();
	private final List<int[]> messages = new ArrayList<int[]>(); // id, from, to, read
	private final List<JSONObject> taglines = new ArrayList<JSONObject>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final Map<String, String> devices = new HashMap<String, String>();
	private final Map<String, String> registrations = new HashMap<String, String>();
	private final Map<Integer, Integer> refreshes = new HashMap<Integer, Integer>();
	private final Map<String, List<Event>> events = new HashMap<String, List<Event>>();
	private final SecureRandom random = new SecureRandom();
	private Integer lastLogin = null;
	private long sequence = 0;

	/**
	 * Starts the server with fresh data, stopping one that runs.
	 */
	public static synchronized StandInServer startFresh() throws Exception
	{
		shutDown();
		running = new StandInServer();
		return running;
	}

	public static synchronized void shutDown()
	{
		StandInServer stopped = running;
		running = null;
		if (stopped != null)
		{
			synchronized (stopped)
			{
				stopped.notifyAll();
			}
			stopped.stop();
		}
	}

	private StandInServer() throws Exception
	{
		super("127.0.0.1", 443);
		BufferedReader users = new BufferedReader(new InputStreamReader(resource("users.txt"), "UTF-8"));
		for (String line; (line = users.readLine()) != null;)
		{
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|");
			Account a = new Account();
			a.id = Integer.parseInt(f[0]);
			a.nickname = f[1];
			a.login = f[2];
			a.password = f[3];
			a.channel = f[4];
			a.pictures = new String[] {f[5], f[6], f[7], f[8]};
			a.premiumUntil = f[9].equals("-") ? null : ZonedDateTime.parse(f[9], ISO).toInstant();
			a.saves = Integer.parseInt(f[10]);
			accounts.put(a.id, a);
		}

		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(System.getProperty("stub.store", "target/stub-server.p12")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		makeSecure(makeSSLSocketFactory(store, keys), null);
		start(SOCKET_READ_TIMEOUT, true);
	}

	private static InputStream resource(String name)
	{
		return StandInServer.class.getClassLoader().getResourceAsStream("stubs/" + name);
	}

	// What tests and the start command read of the server's state

	public synchronized String deviceState(String uuid)
	{
		return devices.get(uuid);
	}

	public synchronized String registration(String uuid)
	{
		return registrations.get(uuid);
	}

	public synchronized int refreshes(int user)
	{
		return refreshes.containsKey(user) ? refreshes.get(user) : 0;
	}

	public synchronized boolean loggedIn(int user)
	{
		for (Session s : sessions.values())
			if (s.user != null && s.user == user)
				return true;
		return false;
	}

	public synchronized int events(int user, String key)
	{
		int count = 0;
		for (Event e : channel(accounts.get(user).channel))
			if (e.body.has(key))
				count++;
		return count;
	}

	/**
	 * Raises an event on a user's channel, as the site does when something happens elsewhere.
	 */
	public synchronized void raise(int user, String key, JSONObject value) throws JSONException
	{
		raise(accounts.get(user).channel, key, value);
	}

	// Requests

	@Override
	public Response serve(IHTTPSession request)
	{
		try
		{
			String host = request.getHeaders().get("host").replaceAll(":\\d+$", "");
			String path = request.getUri().replaceAll("^/+", "").replaceAll("\\.json$", "");
			if (host.equals("static1.app.example"))
				return picture(path);
			else if (host.equals("app.example") && path.startsWith("live_events/"))
				return poll(request, path.substring("live_events/".length()));
			else if (host.equals("android.campusapp.example") && path.startsWith("chat/log/"))
				return reply(200, chatLog(lastLogin, number(path)).toString());
			else if (host.equals("api.service.example"))
				return api(request, path);
			return reply(404, "{\"error\":\"not found\"}");
		}
		catch (Exception e)
		{
			return reply(500, String.valueOf(e));
		}
	}

	private Response api(IHTTPSession request, String path) throws Exception
	{
		Session session = null;
		String cookie = request.getHeaders().get("cookie");
		Matcher m = Pattern.compile("stand_in_session=(\\w+)").matcher(cookie == null ? "" : cookie);
		boolean post = request.getMethod() == Method.POST;
		if (post)
			request.parseBody(new HashMap<String, String>());
		Map<String, String> form = request.getParms();
		String reply, newSession = null;
		int status = 200;
		synchronized (this)
		{
			if (m.find())
				session = sessions.get(m.group(1));
			if (session == null)
			{
				newSession = token();
				session = new Session();
				sessions.put(newSession, session);
			}
			if (path.equals("api/submit_token"))
			{
				session.token = token();
				reply = session.token;
			}
			else if (post && (session.token == null || !session.token.equals(form.get("authenticity_token"))))
			{
				status = 422;
				reply = "{\"error\":\"invalid authenticity token\"}";
			}
			else if (path.equals("user/login"))
			{
				Account a = account(form.get("login"));
				if (a != null && a.password.equals(form.get("password")))
				{
					session.user = lastLogin = a.id;
					reply = user(a).toString();
				}
				else
				{
					status = 401;
					reply = "{\"error\":\"wrong login or password\"}";
				}
			}
			else if (session.user == null)
			{
				status = 401;
				reply = "{\"error\":\"not logged in\"}";
			}
			else
				reply = loggedIn(accounts.get(session.user), session, path, form);
		}
		Response response = reply(status, reply);
		if (newSession != null)
			response.addHeader("Set-Cookie", "stand_in_session=" + newSession + "; Path=/");
		return response;
	}

	private String loggedIn(Account me, Session session, String path, Map<String, String> form) throws Exception
	{
		JSONObject out = new JSONObject();
		int id = number(path);
		if (path.equals("user/logout"))
			session.user = null;
		else if (path.equals("user/refresh_mobile_user"))
		{
			boolean right = me.password.equals(form.get("password"));
			out.put("response", right ? "success" : "failure");
			if (right)
				out.put("user", user(me));
			return out.toString();
		}
		else if (path.equals("user/count_new"))
			return out.put("messages", unread(me.id)).put("saved", me.saves).put("viewed", me.views).put("channel", me.channel).toString();
		else if (path.equals("settings/is_premium"))
			return out.put("premium", me.premiumUntil != null && me.premiumUntil.isAfter(Instant.now()))
					.put("expired_at", me.premiumUntil == null ? "" : ISO.format(me.premiumUntil)).toString();
		else if (path.equals("user/upgrade"))
			return premium(me, 30).toString();
		else if (path.equals("user/upgrade_rating"))
		{
			if (me.rated)
				return out.put("error", "already rated").toString();
			me.rated = true;
			return premium(me, 7).toString();
		}
		else if (path.matches("user/\\d+"))
		{
			Account a = accounts.get(id);
			if (a == null)
				return "{\"error\":\"no such user\"}";
			if (a.id != me.id)
				raise(a.channel, "notify:view", new JSONObject().put("total", ++a.views));
			return user(a).toString();
		}
		else if (path.equals("chat/currents_with_message"))
		{
			JSONArray list = new JSONArray();
			for (int partner : chatsOf(me.id))
			{
				List<Line> lines = chat(me.id, partner);
				boolean read = true;
				for (Line l : lines)
					read &= l.sender == me.id || l.read;
				list.put(new JSONObject().put("user", user(accounts.get(partner)))
						.put("content", lines.isEmpty() ? "" : lines.get(lines.size() - 1).text).put("read", read ? 1 : 0));
			}
			return list.toString();
		}
		else if (path.matches("chat/message/\\d+"))
		{
			Line line = new Line();
			line.sender = me.id;
			line.text = form.get("message");
			chat(me.id, id).add(line);
			chatsOf(me.id).add(id);
			chatsOf(id).add(me.id);
			raise(accounts.get(id).channel, "chat:message", new JSONObject().put("user", user(me)).put("value", line.text));
			raise(me.channel, "chat:echo", new JSONObject().put("user", user(accounts.get(id))).put("value", line.text));
		}
		else if (path.matches("chat/typing/\\d+"))
			raise(accounts.get(id).channel, "chat:typing", new JSONObject().put("user", user(me)));
		else if (path.matches("chat/update_read/\\d+"))
		{
			for (Line l : chat(me.id, id))
				l.read |= l.sender == id;
		}
		else if (path.matches("chat/close_current/\\d+"))
			chatsOf(me.id).remove(id);
		else if (path.matches("messages/(send_new_message|reply_new)/\\d+"))
		{
			int to = id;
			if (path.startsWith("messages/reply_new"))
			{
				int[] original = messages.get(id - 1);
				to = original[1] == me.id ? original[2] : original[1];
			}
			messages.add(new int[] {messages.size() + 1, me.id, to, 0});
			out.put("id", messages.size());
			raise(accounts.get(to).channel, "notify:message", new JSONObject().put("total", unread(to)));
		}
		else if (path.equals("go/add_update"))
		{
			JSONObject tagline = new JSONObject().put("id", taglines.size() + 1).put("tagline", form.get("text"))
					.put("user", user(me)).put("created_at", ISO.format(Instant.now()));
			taglines.add(tagline);
			return tagline.toString();
		}
		else if (path.matches("tagline/\\d+"))
			return id <= taglines.size() ? taglines.get(id - 1).toString() : "{\"error\":\"no such tagline\"}";
		else if (path.matches("go/tagline_comments/\\d+"))
		{
			// The owner sees every thread, anyone else only their own
			boolean owner = id <= taglines.size() && taglines.get(id - 1).getJSONObject("user").getInt("id") == me.id;
			JSONArray list = new JSONArray();
			for (JSONObject c : comments)
				if (c.getInt("tagline") == id && (owner || c.getJSONObject("user").getInt("id") == me.id
						|| c.getJSONObject("target").getInt("id") == me.id))
					list.put(c);
			return list.toString();
		}
		else if (path.matches("tagline/\\d+/comment"))
			comments.add(new JSONObject().put("tagline", id).put("user", user(me))
					.put("target", user(accounts.get(Integer.parseInt(form.get("target_id")))))
					.put("comment", form.get("comment")).put("created_at", ISO.format(Instant.now())));
		else if (path.equals("go/refresh"))
			refreshes.put(me.id, refreshes(me.id) + 1);
		else if (path.equals("device/register_device"))
			registrations.put(form.get("uuid"), "by " + me.id + " (" + form.get("os") + ", " + form.get("device") + ")");
		else if (path.equals("device/keepalive"))
			devices.put(form.get("uuid"), "alive");
		else if (path.equals("device/about_to_idle"))
			devices.put(form.get("uuid"), "idle");
		else if (path.equals("device/logout"))
			devices.put(form.get("uuid"), "logged out");
		else
			return "{\"error\":\"not found\"}";
		return out.put("success", true).toString();
	}

	private JSONObject premium(Account me, int days) throws JSONException
	{
		me.premiumUntil = Instant.now().plusSeconds(days * 86400L);
		return new JSONObject().put("success", true).put("expired_at", ISO.format(me.premiumUntil));
	}

	private Response picture(String path) throws IOException
	{
		InputStream in = path.startsWith("809244/pics/") ? resource("pics/" + path.substring("809244/pics/".length())) : null;
		if (in == null)
			return reply(404, "not found");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			data.write(buffer, 0, n);
		return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(data.toByteArray()), data.size());
	}

	/**
	 * Answers the channel's next event newer than the client's, or nothing after a while.
	 */
	private Response poll(IHTTPSession request, String channel) throws Exception
	{
		String etag = request.getHeaders().get("if-none-match");
		String since = request.getHeaders().get("if-modified-since");
		Instant after = since == null ? Instant.EPOCH : ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
		long deadline = System.currentTimeMillis() + POLL_MILLIS;
		Event found = null;
		synchronized (this)
		{
			while (found == null && System.currentTimeMillis() < deadline && running == this)
			{
				for (Event e : channel(channel))
					if (etag != null ? e.seq > Long.parseLong(etag) : !e.time.isBefore(after))
					{
						found = e;
						break;
					}
				if (found == null)
					wait(Math.max(1, deadline - System.currentTimeMillis()));
			}
		}
		if (found == null)
			return newFixedLengthResponse(Response.Status.NOT_MODIFIED, null, "");
		Response response = reply(200, found.body.toString());
		response.addHeader("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(found.time.atZone(ZoneOffset.UTC)));
		response.addHeader("ETag", String.valueOf(found.seq));
		return response;
	}

	private void raise(String channel, String key, JSONObject value) throws JSONException
	{
		Event e = new Event();
		e.seq = ++sequence;
		e.body = new JSONObject().put(key, value);
		channel(channel).add(e);
		notifyAll();
	}

	private List<Event> channel(String channel)
	{
		if (!events.containsKey(channel))
			events.put(channel, new ArrayList<Event>());
		return events.get(channel);
	}

	private synchronized JSONArray chatLog(Integer me, int partner) throws JSONException
	{
		JSONArray log = new JSONArray();
		if (me != null)
			for (Line l : chat(me, partner))
				log.put(new JSONObject().put("message", l.text).put("sender_id", l.sender)
						.put("closed", chatsOf(me).contains(partner) ? 0 : 1).put("time", ISO.format(l.time)));
		return log;
	}

	private List<Line> chat(int a, int b)
	{
		String key = Math.min(a, b) + "-" + Math.max(a, b);
		if (!chats.containsKey(key))
			chats.put(key, new ArrayList<Line>());
		return chats.get(key);
	}

	private LinkedHashSet<Integer> chatsOf(int user)
	{
		if (!openChats.containsKey(user))
			openChats.put(user, new LinkedHashSet<Integer>());
		return openChats.get(user);
	}

	public synchronized int unread(int user)
	{
		int count = 0;
		for (int[] message : messages)
			if (message[2] == user && message[3] == 0)
				count++;
		return count;
	}

	private Account account(String login)
	{
		for (Account a : accounts.values())
			if (a.login.equals(login))
				return a;
		return null;
	}

	private static JSONObject user(Account a) throws JSONException
	{
		JSONObject picture = new JSONObject().put("x", a.pictures[0]).put("tiny", a.pictures[1])
				.put("small", a.pictures[2]).put("large", a.pictures[3]);
		return new JSONObject().put("id", a.id).put("nickname", a.nickname).put("channel", a.channel).put("picture", picture);
	}

	private static int number(String path)
	{
		Matcher m = Pattern.compile("/(\\d+)").matcher(path);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private String token()
	{
		return new java.math.BigInteger(80, random).toString(16);
	}

	private static Response reply(final int status, String body)
	{
		Response.IStatus code = Response.Status.lookup(status);
		if (code == null)
			code = new Response.IStatus() {
				public String getDescription()
				{
					return status + " Unprocessable Entity";
				}

				public int getRequestStatus()
				{
					return status;
				}
			};
		return newFixedLengthResponse(code, "application/json", body);
	}
}
