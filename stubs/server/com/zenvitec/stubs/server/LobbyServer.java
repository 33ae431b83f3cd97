/*
 * Stand-in for the shared-note collaboration service: the HTTP lobby under cosmos/ (servlet info,
 * device ids, rooms, room info, member lists, room logins; plus mmjeditor2/CosmosToolLogin), which
 * the app reaches through ns.service.NsCollaboURLConnection at the setting DevLobbyServer, and the
 * TCP socket that ns.socket.NsCollaboSocket talks to: tab-separated frames of "key:value" words,
 * PostData followed by its raw bytes. The socket logs members in with the session the lobby gave
 * them, keeps each booth's saved posts, and relays posts to the room's members attached to the
 * booth, and members' logins, logouts, modes and properties to the room's other members (RoomUpdated
 * key:user; a member's login and modes also to itself, self:1). The room's owner may always write
 * (speaker); the others while the room's mode is "free", or while they hold the chair (presenter);
 * a post from a member who may not write is refused. A room has one presenter at a time. A member
 * listed in the room's roles (by address or userId) follows its role: a Chair (presenter) may take
 * the chair, a Presenter (speaker) may not, a Viewer (visitor) neither takes it nor writes.
 * Cabinet users (the app sends their login email as userID) are checked against the CloudServer's
 * accounts when one is given.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LobbyServer extends StubHttp {
	static class Room {
		String id, type, password, ownerId;
		JSONObject info;
		String mode = "free";
		final Map<String, String> sessions = new LinkedHashMap<String, String>(); // sessionID -> userID
		final Map<String, String> nicknames = new LinkedHashMap<String, String>(); // userID -> name (Base64), from the socket login
		final List<Member> members = new ArrayList<Member>();
		final Map<String, List<Object[]>> booths = new LinkedHashMap<String, List<Object[]>>(); // saved posts: {seq, date, data}
		final Map<String, Integer> seqs = new LinkedHashMap<String, Integer>();
	}

	/** One socket connection logged in to a room. */
	class Member {
		final Socket socket;
		final OutputStream out;
		Room room;
		String userId, deviceId, name;
		final List<String> attached = new ArrayList<String>();
		final List<String> notify = new ArrayList<String>();
		final Set<String> modes = new LinkedHashSet<String>(); // owner, presenter, clerk, speaker
		final Map<String, String> props = new LinkedHashMap<String, String>();

		Member(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}

		void send(String bid, String packetNo, String command, byte[] data) {
			synchronized (out) {
				try {
					out.write((bid + "\t" + packetNo + "\t" + command + "\n").getBytes(StandardCharsets.UTF_8));
					if (data != null) {
						out.write(data);
					}
					out.flush();
				} catch (IOException e) {
					// the member is gone; its reader thread removes it
				}
			}
		}
	}

	final Map<String, Room> m_rooms = new LinkedHashMap<String, Room>();
	private final CloudServer m_accounts;
	private ServerSocket m_socketServer;
	private int m_serverPacketNo;
	private Timer m_ping;

	public LobbyServer(CloudServer accounts) {
		m_accounts = accounts;
	}

	@Override
	public LobbyServer start() throws IOException {
		super.start();
		m_socketServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread("LobbyServer-accept") {
			public void run() {
				while (!m_socketServer.isClosed()) {
					try {
						final Socket s = m_socketServer.accept();
						new Thread("LobbyServer-member") {
							public void run() {
								serveSocket(s);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		// The app closes a connection that hears nothing for 180 s: ping the members every minute.
		m_ping = new Timer("LobbyServer-ping", true);
		m_ping.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				synchronized (LobbyServer.this) {
					for (Room r : m_rooms.values()) {
						for (Member m : r.members) {
							m.send("*", "S" + (++m_serverPacketNo), "cmd:Ping", null);
						}
					}
				}
			}
		}, 60000, 60000);
		return this;
	}

	@Override
	public void stop() {
		super.stop();
		m_ping.cancel();
		try {
			m_socketServer.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public int socketPort() {
		return m_socketServer.getLocalPort();
	}

	// ---- HTTP lobby -----------------------------------------------------------------------

	@Override
	protected synchronized void serve(HttpExchange ex, String path) throws Exception {
		if (path.equals("/mmjeditor2/CosmosToolLogin")) {
			Map<String, String> form = decodeForm(text(ex));
			boolean ok = m_accounts == null || userByEmail(form.get("email"), form.get("password")) != null;
			json(ex, 200, new JSONObject().put("result", ok ? "0" : "1").put("message", ok ? "" : "login failed"));
			return;
		}
		Map<String, byte[]> parts = multipart(ex);
		JSONObject auth = parts.containsKey("authInfo") ? new JSONObject(str(parts, "authInfo")) : new JSONObject();
		String cmd = path.substring(path.lastIndexOf('/') + 1);
		String userId = auth.optString("userID");
		if ("cabinet".equals(auth.optString("authType")) && m_accounts != null
				&& userByEmail(userId, auth.optString("userPassword")) == null) {
			error(ex, "201", "authentication failed");
			return;
		}
		JSONObject out = new JSONObject();
		if (cmd.equals("GetServletInfo")) {
			json(ex, 200, out.put("serverProtocolVersion", "3").put("clientDirectionVersion", "1"));
		} else if (cmd.equals("CreateUniqueID")) {
			// a number: the app makes its element ids from it (LaserPointerCanvas, DrUtIdGenerator)
			json(ex, 200, out.put("deviceID", Long.toString(1 + Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L))));
		} else if (cmd.equals("CreateRoom")) {
			Room r = new Room();
			r.id = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 100000000L);
			r.info = new JSONObject(str(parts, "roomInfo"));
			r.type = r.info.optString("roomType", "casual");
			r.password = r.info.optString("roomPassword2", "");
			r.ownerId = userId;
			m_rooms.put(r.id, r);
			json(ex, 200, out.put("roomID", r.id));
		} else if (cmd.equals("UpdateRoomInfo")) {
			Room r = m_rooms.get(str(parts, "roomID"));
			if (r == null) {
				error(ex, "301", "no such room");
				return;
			}
			JSONObject info = new JSONObject(str(parts, "roomInfo"));
			for (String k : keys(info)) {
				r.info.put(k, info.get(k));
			}
			String type = r.type, mode = r.mode;
			r.type = r.info.optString("roomType", r.type);
			r.mode = r.info.optString("mode", r.mode);
			for (Member m : new ArrayList<Member>(r.members)) {
				if (!type.equals(r.type)) m.send("*", "S" + (++m_serverPacketNo), "cmd:RoomUpdated key:rtype value:" + r.type, null);
				if (!mode.equals(r.mode)) {
					m.send("*", "S" + (++m_serverPacketNo), "cmd:RoomUpdated key:rmode value:" + r.mode, null);
				}
				if (!mayPresent(r, m.userId)) changeMode(m, "presenter", false);
				changeMode(m, "speaker", mayWrite(r, m)); // a new mode or role
			}
			json(ex, 200, out);
		} else if (cmd.equals("LoginRoom") || cmd.equals("GetRoomInfo")) {
			Room r = m_rooms.get(str(parts, "roomID"));
			if (r == null) {
				error(ex, "301", "no such room");
				return;
			}
			if (cmd.equals("GetRoomInfo")) {
				JSONObject role = new JSONObject().put("owner", new JSONObject().put("userId", r.ownerId).put("nickname", ""));
				JSONObject given = r.info.optJSONObject("role");
				for (String k : new String[] { "presenter", "speaker", "visitor" }) {
					role.put(k, given == null ? new JSONArray() : given.optJSONArray(k) == null ? new JSONArray() : given.optJSONArray(k));
				}
				json(ex, 200, out.put("roomType", r.type).put("role", role));
				return;
			}
			if (!r.password.isEmpty() && !r.password.equals(str(parts, "roomPassword2"))) {
				error(ex, "214", "wrong room password");
				return;
			}
			String session = UUID.randomUUID().toString();
			r.sessions.put(session, userId.isEmpty() ? auth.optString("deviceID") : userId);
			json(ex, 200, out.put("serverAddress", "127.0.0.1").put("serverPort", socketPort()).put("sessionID", session)
					.put("serverProtocolVersion", "3").put("clientDirectionVersion", "1"));
		} else if (cmd.equals("GetMemberList")) {
			JSONArray asked = new JSONObject(str(parts, "memberList")).getJSONArray("memberList");
			JSONArray list = new JSONArray();
			for (int i = 0; i < asked.length(); i++) {
				Room r = m_rooms.get(asked.getJSONObject(i).optString("roomID"));
				String name = r == null ? null : r.nicknames.get(asked.getJSONObject(i).optString("userID"));
				if (name != null) {
					list.put(new JSONObject().put("roomID", r.id).put("userID", asked.getJSONObject(i).optString("userID")).put("nickname", name));
				}
			}
			json(ex, 200, out.put("memberList", list));
		} else {
			error(ex, "0", "unknown command " + cmd);
		}
	}

	/** The member's role in the room: "presenter" for the owner, else its entry's, or null when not listed. */
	private static String role(Room r, String userId) {
		if (userId.equals(r.ownerId)) return "presenter";
		JSONObject given = r.info.optJSONObject("role");
		for (String k : new String[] { "presenter", "speaker", "visitor" }) {
			JSONArray list = given == null ? null : given.optJSONArray(k);
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject e = list.optJSONObject(i);
				if (e != null && (userId.equals(e.optString("address")) || userId.equals(e.optString("userId")))) return k;
			}
		}
		return null;
	}

	/** In a free room all but a Viewer; else the owner and the member holding the chair. */
	private static boolean mayWrite(Room r, Member m) {
		if ("free".equals(r.mode)) return !"visitor".equals(role(r, m.userId));
		return m.userId.equals(r.ownerId) || m.modes.contains("presenter");
	}

	/** All but a listed Presenter or Viewer may take presenter. */
	private static boolean mayPresent(Room r, String userId) {
		String role = role(r, userId);
		return role == null || "presenter".equals(role);
	}

	private CloudServer.User userByEmail(String email, String password) {
		synchronized (m_accounts) {
			CloudServer.User u = m_accounts.m_usersByEmail.get(email);
			return u != null && u.password.equals(password) ? u : null;
		}
	}

	private static void error(HttpExchange ex, String code, String message) throws Exception {
		json(ex, 400, new JSONObject().put("errorCode", code).put("errorMessage", message));
	}

	// ---- socket ---------------------------------------------------------------------------

	private void serveSocket(Socket s) {
		Member me = null;
		try {
			me = new Member(s);
			InputStream in = s.getInputStream();
			for (String line; (line = readLine(in)) != null;) {
				String[] frame = line.split("\t", 3);
				if (frame.length < 3) {
					continue; // the empty line each client frame starts with
				}
				Map<String, String> p = new LinkedHashMap<String, String>();
				for (String word : frame[2].split(" ")) {
					int c = word.indexOf(':');
					if (c > 0) {
						p.put(word.substring(0, c), word.substring(c + 1));
					}
				}
				byte[] data = null;
				if (p.containsKey("binary")) {
					data = new byte[Integer.parseInt(p.get("binary"))];
					for (int n = 0; n < data.length;) {
						int r = in.read(data, n, data.length - n);
						if (r < 0) {
							throw new IOException("closed in PostData");
						}
						n += r;
					}
				}
				if (!command(me, frame[0], frame[1], p, data)) {
					break;
				}
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			synchronized (this) {
				if (me != null && me.room != null) {
					me.room.members.remove(me);
					for (Member m : me.room.members) {
						m.send("*", "S" + (++m_serverPacketNo), "cmd:RoomUpdated key:user value:logout uid:" + me.userId
								+ " date:" + now(), null);
					}
				}
			}
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private synchronized boolean command(Member me, String bid, String packetNo, Map<String, String> p, byte[] data) {
		String cmd = p.get("cmd");
		if ("LoginRoom".equals(cmd)) {
			Room r = m_rooms.get(p.get("rid"));
			String userId = r == null ? null : r.sessions.get(p.get("sid"));
			if (userId == null) {
				me.send(bid, packetNo, "cmd:LoginRoomResult status:-1 rid:" + p.get("rid") + " msg:login", null);
				return false;
			}
			me.room = r;
			me.userId = userId;
			me.deviceId = p.get("did");
			me.name = p.get("name");
			r.nicknames.put(userId, me.name);
			if (userId.equals(r.ownerId)) me.modes.add("owner");
			if (mayWrite(r, me)) me.modes.add("speaker");
			r.members.add(me);
			String role = role(r, userId);
			me.send(bid, packetNo, "cmd:LoginRoomResult status:0 rid:" + r.id + " rtype:" + r.type + " rmode:" + r.mode
					+ " uid:" + userId + " mode:" + modeString(me) + " role:" + (role == null ? "presenter" : role), null);
			for (Member m : r.members) {
				me.send("*", "S" + (++m_serverPacketNo), userUpdated(m, "login", m == me), null);
				if (m != me) m.send("*", "S" + (++m_serverPacketNo), userUpdated(me, "login", false), null);
			}
			return true;
		}
		if (me.room == null) {
			return false;
		}
		Room r = me.room;
		if ("AttachBooth".equals(cmd)) {
			String booth = p.get("bid");
			me.attached.add(booth);
			me.send(bid, packetNo, "cmd:AttachBoothResult status:0 bid:" + booth, null);
			long last = p.get("last") == null ? 0 : Long.parseLong(p.get("last"));
			List<Object[]> saved = r.booths.get(booth);
			for (int i = 0; saved != null && i < saved.size(); i++) {
				Object[] post = saved.get(i); // seq, date, data
				if ((Integer)post[0] > last) {
					me.send(booth, "S" + (++m_serverPacketNo), "cmd:PostData seq:" + post[0] + " self:0 date:" + post[1]
							+ " binary:" + ((byte[])post[2]).length, (byte[])post[2]);
				}
			}
		} else if ("DetachBooth".equals(cmd)) {
			me.attached.remove(p.get("bid"));
			me.send(bid, packetNo, "cmd:DetachBoothResult status:0 bid:" + p.get("bid"), null);
		} else if ("AddNotifyBoothUpdated".equals(cmd)) {
			for (String pair : p.get("bidseq").split(",")) {
				me.notify.add(pair.split("=")[0]);
			}
			me.send(bid, packetNo, "cmd:AddNotifyBoothUpdatedResult status:0", null);
		} else if ("PostData".equals(cmd) && !me.modes.contains("speaker")) {
			me.send(bid, packetNo, "cmd:PostDataResult status:-1 msg:readonly", null);
		} else if ("PostData".equals(cmd)) {
			if (data == null && p.get("data") != null) {
				data = p.get("data").getBytes(StandardCharsets.UTF_8);
			}
			int seq = (r.seqs.containsKey(bid) ? r.seqs.get(bid) : 0) + 1;
			r.seqs.put(bid, seq);
			String date = now();
			if ("1".equals(p.get("save"))) {
				if (!r.booths.containsKey(bid)) {
					r.booths.put(bid, new ArrayList<Object[]>());
				}
				r.booths.get(bid).add(new Object[] { seq, date, data });
			}
			me.send(bid, packetNo, "cmd:PostDataResult status:0 seq:" + seq, null);
			for (Member m : r.members) {
				boolean self = m == me;
				if (m.attached.contains(bid) && (!self || "1".equals(p.get("loop")))) {
					m.send(bid, "S" + (++m_serverPacketNo), "cmd:PostData seq:" + seq + " self:" + (self ? 1 : 0)
							+ " date:" + date + " binary:" + data.length, data);
				} else if (!self && m.notify.contains(bid)) {
					m.send("*", "S" + (++m_serverPacketNo), "cmd:BoothUpdated bid:" + bid, null);
				}
			}
		} else if ("ChangeMode".equals(cmd)) {
			boolean enable = "enable".equals(p.get("value"));
			for (Member m : r.members) {
				if (enable && "presenter".equals(p.get("key"))
						&& (m != me && m.modes.contains("presenter") || !mayPresent(r, me.userId))) {
					// one presenter at a time, and never a listed Presenter or Viewer
					me.send(bid, packetNo, "cmd:ChangeModeResult status:-1 msg:presenter", null);
					return true;
				}
			}
			me.send(bid, packetNo, "cmd:ChangeModeResult status:0", null);
			changeMode(me, p.get("key"), enable);
			if ("presenter".equals(p.get("key"))) changeMode(me, "speaker", mayWrite(r, me)); // with the chair
		} else if ("ChangeProperty".equals(cmd)) {
			me.props.put(p.get("key"), p.get("value"));
			me.send(bid, packetNo, "cmd:ChangePropertyResult status:0", null);
			for (Member m : r.members) {
				if (m != me) m.send("*", "S" + (++m_serverPacketNo), userUpdated(me, "prop", false), null);
			}
		} else if ("LogoutRoom".equals(cmd)) {
			return false;
		}
		return true;
	}

	/** The member's mode changes: it hears ModeChanged, and every member its new user entry (itself with self:1). */
	private void changeMode(Member me, String key, boolean enable) {
		if (enable ? !me.modes.add(key) : !me.modes.remove(key)) return;
		me.send("*", "S" + (++m_serverPacketNo), "cmd:ModeChanged key:" + key + " value:" + (enable ? "enable" : "disable"), null);
		for (Member m : me.room.members) {
			m.send("*", "S" + (++m_serverPacketNo), userUpdated(me, "mode", m == me), null);
		}
	}

	/** Every mode, enabled or not (the app sees a mode end by its "disable"). */
	private static String modeString(Member m) {
		StringBuilder sb = new StringBuilder();
		for (String mode : new String[] { "owner", "presenter", "clerk", "speaker" }) {
			sb.append(sb.length() > 0 ? "," : "").append(mode).append(m.modes.contains(mode) ? "=enable" : "=disable");
		}
		return sb.toString();
	}

	/** RoomUpdated key:user with the member's entry: value login, mode or prop. */
	private static String userUpdated(Member m, String value, boolean self) {
		StringBuilder prop = new StringBuilder();
		for (Map.Entry<String, String> e : m.props.entrySet()) prop.append(prop.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
		return "cmd:RoomUpdated key:user value:" + value + " uid:" + m.userId + " self:" + (self ? 1 : 0) + " mode:" + modeString(m)
				+ " name:" + m.name + " prop:" + prop + " date:" + now();
	}

	/** The time now as the app reads a socket date (NsCollaboUtils.parseTimestampString): 17 digits, UTC. */
	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** A line of UTF-8 up to '\n' (without it, and without a '\r'), or null at the end. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				return buf.size() > 0 ? buf.toString("UTF-8") : null;
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		return buf.toString("UTF-8");
	}
}
