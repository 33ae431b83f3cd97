/*
 * Stand-in for the cloud account service ("Digital Cabinet" REST API under mmjeditor2/2.0, the
 * licence calls under mmjeditor2, and its maintenance file), which the app reaches through
 * cs.CsHttpClient at the setting DevDigitalCabinetServer. A sign-in service, so a plain one: it
 * registers users and logs them in by email and password (session cookie), checks that password
 * again on an account edit or withdrawal, and keeps their drives and members in memory. Errors go
 * out as the service's 5xx JSON with data.errorCode. Users' home folders and drive homes point at
 * the DriveServer given to it.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer extends StubHttp {
	/** An account: what register stores and login checks. */
	public static class User {
		public String userId, email, name, password;
		public boolean eulaAgreed = true;
		public String lockToken;
	}

	/**
	 * A shared drive and its members (userId to member type, 1 = owner); those invited who have
	 * not answered yet are also in invited (status 0) and reach no more than the reply and the
	 * member list.
	 */
	static class Drive {
		String id, name, ownerId;
		final Map<String, Integer> members = new LinkedHashMap<String, Integer>();
		final Set<String> invited = new LinkedHashSet<String>();
	}

	final Map<String, User> m_usersByEmail = new LinkedHashMap<String, User>();
	final Map<String, User> m_sessions = new LinkedHashMap<String, User>();
	final Map<String, Drive> m_drives = new LinkedHashMap<String, Drive>();
	private final DriveServer m_drive;
	/** When set, maintenance2_common.txt is served with this text (first line "maintenance"). */
	public volatile String maintenanceText;

	public CloudServer(DriveServer drive) {
		m_drive = drive;
		if (drive != null) {
			drive.setAccounts(this);
		}
	}

	/** Adds an account, as the register call does. */
	public synchronized User register(String email, String password, String name) {
		User u = new User();
		u.userId = UUID.randomUUID().toString();
		u.email = email;
		u.name = name;
		u.password = password;
		m_usersByEmail.put(email, u);
		return u;
	}

	/** The account registered with this address, or null. */
	public synchronized User user(String email) {
		return m_usersByEmail.get(email);
	}

	/** Adds a shared drive owned by this user, as the create call does; returns its id. */
	public synchronized String createDrive(User owner, String name) {
		Drive d = new Drive();
		d.id = UUID.randomUUID().toString();
		d.name = name;
		d.ownerId = owner.userId;
		d.members.put(owner.userId, 1);
		m_drives.put(d.id, d);
		return d.id;
	}

	/** Whether the drive exists (null if not) and the user is one of its members (not only invited). */
	synchronized Boolean isMember(String driveId, String userId) {
		Drive d = m_drives.get(driveId);
		return d == null ? null : d.members.containsKey(userId) && !d.invited.contains(userId);
	}

	/** The user with this id and password, or null. */
	public synchronized User check(String userId, String password) {
		for (User u : m_usersByEmail.values()) {
			if (u.userId.equals(userId) && u.password.equals(password)) {
				return u;
			}
		}
		return null;
	}

	@Override
	protected synchronized void serve(HttpExchange ex, String path) throws Exception {
		if (path.endsWith("maintenance2_common.txt")) {
			if (maintenanceText == null) {
				send(ex, 404, "text/plain", "not found");
			} else {
				send(ex, 200, "text/plain", maintenanceText);
			}
			return;
		}
		String method = ex.getRequestMethod();
		JSONObject in = new JSONObject();
		String body = text(ex);
		if (body.startsWith("{")) {
			in = new JSONObject(body);
		} else if (!body.isEmpty()) {
			for (Map.Entry<String, String> e : decodeForm(body).entrySet()) {
				in.put(e.getKey(), e.getValue());
			}
		}
		String cmd = path.startsWith("/mmjeditor2/2.0") ? path.substring("/mmjeditor2/2.0".length())
				: path.startsWith("/mmjeditor2") ? path.substring("/mmjeditor2".length()) : path;
		JSONObject out = new JSONObject();

		if (cmd.equals("/users2/register")) {
			String email = in.optString("email");
			if (!email.contains("@")) {
				error(ex, 103, "invalid email");
				return;
			}
			if (m_usersByEmail.containsKey(email)) {
				error(ex, 107, "already in use");
				return;
			}
			if (in.optString("password").length() < 4) {
				error(ex, 104, "invalid password");
				return;
			}
			User u = register(email, in.optString("password"), in.optString("name"));
			json(ex, 200, out.put("email", u.email).put("name", u.name).put("locale", in.optString("locale")));
			return;
		}
		if (cmd.equals("/users2/login")) {
			User u = m_usersByEmail.get(in.optString("email"));
			if (u == null && !in.optString("userId").isEmpty()) {
				for (User c : m_usersByEmail.values()) {
					u = c.userId.equals(in.optString("userId")) ? c : u;
				}
			}
			if (u == null || !u.password.equals(in.optString("password"))) {
				error(ex, 104, "invalid email or password");
				return;
			}
			String session = UUID.randomUUID().toString();
			m_sessions.put(session, u);
			ex.getResponseHeaders().add("Set-Cookie", "DCSESSION=" + session + "; Path=/");
			json(ex, 200, out.put("email", u.email).put("uuid", u.userId).put("name", u.name));
			return;
		}
		if (cmd.equals("/users2/reissue/password")) {
			if (!m_usersByEmail.containsKey(in.optString("email"))) {
				error(ex, 103, "invalid email");
				return;
			}
			json(ex, 200, out);
			return;
		}
		User u = sessionUser(ex);
		if (u == null) {
			error(ex, 106, "not logged in");
			return;
		}
		if (!u.eulaAgreed && !cmd.equals("/users2/eula/agree")) {
			JSONObject data = new JSONObject().put("errorCode", 131).put("currentVersion", 0).put("requiredVersion", 1);
			json(ex, 500, new JSONObject().put("name", "RequiredEULA").put("message", "eula").put("data", data));
			return;
		}

		if (("PUT".equals(method) && cmd.equals("/users2/login/user") || cmd.equals("/users2/withdraw/"))
				&& !u.password.equals(in.optString("password"))) {
			error(ex, 104, "invalid password");
			return;
		}
		if (cmd.equals("/users2/login/user")) {
			if ("PUT".equals(method)) {
				u.name = in.optString("name", u.name);
				u.email = in.optString("email", u.email);
			}
			json(ex, 200, out.put("userId", u.userId).put("email", u.email).put("name", u.name)
					.put("appAuthKey", appAuthKey(u)).put("locale", in.optString("locale", "ja"))
					.put("timeZone", in.optString("timezone", "")).put("homeDir", homeDir(u)).put("key", 1));
		} else if (cmd.equals("/users2/eula/agree")) {
			u.eulaAgreed = true;
			json(ex, 200, out);
		} else if (cmd.equals("/users2/change/password")) {
			if (!u.password.equals(in.optString("password"))) {
				error(ex, 104, "invalid password");
				return;
			}
			u.password = in.optString("newPassword");
			json(ex, 200, out);
		} else if (cmd.equals("/users2/withdraw/")) {
			m_usersByEmail.remove(u.email);
			m_sessions.values().remove(u);
			json(ex, 200, out);
		} else if (cmd.equals("/users2/lock")) {
			String token = in.optString("token", in.optString("lockToken"));
			boolean recover = u.lockToken != null && !u.lockToken.equals(token);
			u.lockToken = token;
			json(ex, 200, out.put("needRecovery", recover ? 1 : 0));
		} else if (cmd.equals("/users2/unlock")) {
			u.lockToken = null;
			json(ex, 200, out);
		} else if (cmd.equals("/users2/recalc")) {
			json(ex, 200, out.put("amount", String.valueOf(m_drive == null ? 0 : m_drive.usedBytes(u.userId))));
		} else if (cmd.equals("/system2/user")) {
			json(ex, 200, out.put("userUsageDiskSpace", String.valueOf(m_drive == null ? 0 : m_drive.usedBytes(u.userId)))
					.put("userTransfer", "0").put("dcplan", "free").put("userLicenseInfo", new JSONObject().put("licenselist", new JSONArray()))
					.put("userActionInfo", new JSONObject()).put("serverTime", System.currentTimeMillis()));
		} else if (cmd.startsWith("/system2/user/directmessage")) {
			json(ex, 200, out);
		} else if (cmd.equals("/License") || cmd.equals("/ProductLicense") || cmd.equals("/GetShareInfo")) {
			// No licence was ever bought on this service.
			json(ex, 200, out.put("version", "1.0").put("result", "0").put("licenselist", new JSONArray())
					.put("message", "").put("hasBaseLicense", false));
		} else if (cmd.equals("/Purchase") || cmd.equals("/DummyPurchase") || cmd.equals("/SimPurchase")) {
			// No store receipt can be verified here: the purchase is refused as a bad receipt.
			json(ex, 200, out.put("version", "1.0").put("result", "16").put("message", "receipt not verified")
					.put("hasBaseLicense", false));
		} else if (cmd.equals("/drives/entry") || cmd.equals("/drives/proventry")) {
			// entry lists the drives the user has joined, proventry those that invite them
			JSONArray list = new JSONArray();
			boolean invited = false;
			for (Drive d : m_drives.values()) {
				Integer type = d.members.get(u.userId);
				invited |= d.invited.contains(u.userId);
				if (type != null && d.invited.contains(u.userId) == cmd.equals("/drives/proventry")) {
					list.put(new JSONObject().put("id", d.id).put("name", d.name)
							.put("isOwner", d.ownerId.equals(u.userId) ? 1 : 0).put("type", type)
							.put("ownerName", ownerName(d)));
				}
			}
			json(ex, 200, out.put("uid", u.userId).put("list", list).put("isInvited", invited));
		} else if (cmd.equals("/drives/create")) {
			json(ex, 200, out.put("driveId", createDrive(u, in.optString("driveName"))));
		} else if (cmd.equals("/drives/renamedrive")) {
			Drive d = m_drives.get(in.optString("driveId"));
			if (d == null) {
				error(ex, 155, "drive deleted");
				return;
			}
			d.name = in.optString("driveName", in.optString("name"));
			json(ex, 200, out);
		} else if (cmd.startsWith("/drives/")) {
			String[] seg = cmd.split("/");
			Drive d = m_drives.get(seg[2]);
			String op = cmd.substring(("/drives/" + seg[2]).length());
			if (d == null) {
				error(ex, 155, "drive deleted");
				return;
			}
			if (!d.members.containsKey(u.userId)
					|| d.invited.contains(u.userId) && !op.equals("/reply") && !op.equals("/allmembers2")) {
				error(ex, 157, "access denied");
				return;
			}
			if (op.equals("/home")) {
				// The drive client appends "/rest/..." to homeDir, so it has no trailing slash.
				String base = (m_drive != null ? m_drive.baseUrl() : baseUrl()) + "sd";
				json(ex, 200, out.put("homeDir", base).put("maintenanceText", base + "/maintenance.txt"));
			} else if (op.equals("/allmembers2")) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Integer> m : d.members.entrySet()) {
					User mu = userById(m.getKey());
					list.put(new JSONObject().put("id", m.getKey()).put("name", mu == null ? "" : mu.name)
							.put("type", m.getValue()).put("status", d.invited.contains(m.getKey()) ? 0 : 1).put("isOwner", d.ownerId.equals(m.getKey()) ? 1 : 0));
				}
				json(ex, 200, out.put("list", list));
			} else if (op.equals("/invite2")) {
				boolean already = false;
				JSONArray list = in.optJSONArray("emailList");
				for (int i = 0; list != null && i < list.length(); i++) {
					User invited = m_usersByEmail.get(list.getJSONObject(i).optString("email"));
					if (invited != null && d.members.containsKey(invited.userId)) {
						already = true;
					} else if (invited != null) {
						d.members.put(invited.userId, list.getJSONObject(i).optInt("type"));
						d.invited.add(invited.userId);
					}
				}
				json(ex, 200, out.put("isAlreadyMember", already));
			} else if (op.equals("/members/type") || op.equals("/members/users")) {
				JSONArray list = in.optJSONArray("userList");
				for (int i = 0; list != null && i < list.length(); i++) {
					String id = list.getJSONObject(i).optString("id");
					if (op.endsWith("type")) {
						d.members.put(id, list.getJSONObject(i).optInt("type"));
					} else {
						d.members.remove(id);
						d.invited.remove(id);
					}
				}
				json(ex, 200, out);
			} else if (op.equals("/members/own")) {
				d.members.remove(u.userId);
				json(ex, 200, out);
			} else if (op.equals("/data")) {
				if (!d.ownerId.equals(u.userId)) {
					error(ex, 151, "permission denied");
					return;
				}
				m_drives.remove(d.id);
				json(ex, 200, out);
			} else if (op.equals("/reply")) {
				if (!d.invited.remove(u.userId)) {
					error(ex, 156, "not invited");
					return;
				}
				if (!in.optBoolean("isAccept")) {
					d.members.remove(u.userId);
				}
				json(ex, 200, out);
			} else {
				json(ex, 200, out); // reinvite: the invitations waiting stay as they are
			}
		} else if (cmd.equals("/users3/getallusers")) {
			JSONArray users = new JSONArray();
			for (User c : m_usersByEmail.values()) {
				users.put(new JSONObject().put("id", c.userId).put("name", c.name).put("email", c.email));
			}
			json(ex, 200, out.put("users", users));
		} else if (cmd.equals("/users3/getallgroups")) {
			json(ex, 200, out.put("groups", new JSONArray()));
		} else {
			error(ex, 111, "no such command " + cmd);
		}
	}

	private User sessionUser(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		for (String c : cookie.split(";\\s*")) {
			if (c.startsWith("DCSESSION=")) {
				return m_sessions.get(c.substring(10));
			}
		}
		return null;
	}

	private User userById(String id) {
		for (User c : m_usersByEmail.values()) {
			if (c.userId.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private String ownerName(Drive d) {
		User o = userById(d.ownerId);
		return o == null ? "" : o.name;
	}

	/** The app code the user's WebDAV requests must carry (x-mmj-appcode). */
	public static String appAuthKey(User u) {
		return Integer.toHexString((u.userId + ":app").hashCode());
	}

	/** The user's WebDAV home, as the login/user call answers it. */
	public String homeDir(User u) {
		return (m_drive != null ? m_drive.baseUrl() : baseUrl()) + "dav/" + u.userId + "/";
	}

	private static void error(HttpExchange ex, int code, String message) throws Exception {
		json(ex, 500, new JSONObject().put("name", "DMSException").put("message", message)
				.put("data", new JSONObject().put("errorCode", code)));
	}
}
