/*
 * Stand-in for the cloud drive storage: the users' WebDAV home folders (the verbs the app's sync
 * sends through dm.impl.sync.FMWebDAVRequest: PROPFIND, PROPPATCH, GET, PUT, DELETE, MKCOL, MOVE,
 * HEAD) and the shared drives' REST API under <drive home>/rest (sd.cs.SdCloudService: login,
 * syncstart, drive data and document zips, meta, edit flags, revisions). Files live on disk under
 * a folder given to it, dead properties in a properties file beside each resource. Basic auth
 * and the app code are checked against the CloudServer's accounts.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

public class DriveServer extends StubHttp {
	static final String NS = "http://xmlns.zenvitec.com/digitalcabinet/tinydotnote/1.0/";

	private final File m_root;
	private CloudServer m_accounts;
	/** Per shared drive: revision counter, stored definition files, and document metas. */
	private final Map<String, JSONObject> m_drives = new LinkedHashMap<String, JSONObject>();

	public DriveServer(File root) {
		m_root = root;
	}

	void setAccounts(CloudServer accounts) {
		m_accounts = accounts;
	}

	/**
	 * Stores a file under a user's home as another device's upload leaves it (PUT, then PROPPATCH
	 * of its sync revision and update time), path relative to the home, e.g. "noteanytime/documents/x".
	 */
	public synchronized void upload(String userId, String path, byte[] data, String revision) throws IOException {
		File file = new File(m_root, "dav/" + userId + "/" + path);
		Files.write(file.toPath(), data);
		Properties p = load(file);
		p.setProperty(NS + " lastSyncedRevision", revision);
		p.setProperty(NS + " syncUpdate", revision);
		props(file).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(props(file));
		p.store(out, null);
		out.close();
	}

	/** A shared drive document's record as the drive keeps it (contentsRevision, editUser, ...), or null. */
	public synchronized JSONObject document(String driveId, String docId) {
		JSONObject drive = m_drives.get(driveId);
		return drive == null ? null : drive.optJSONObject("docs").optJSONObject(docId);
	}

	/** Bytes kept for this user's home folder. */
	long usedBytes(String userId) {
		return size(new File(m_root, "dav/" + userId));
	}

	private static long size(File f) {
		long n = f.isFile() ? f.length() : 0;
		File[] kids = f.listFiles();
		for (int i = 0; kids != null && i < kids.length; i++) {
			n += size(kids[i]);
		}
		return n;
	}

	@Override
	protected synchronized void serve(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("/sd/rest/")) {
			rest(ex, path.substring("/sd/rest".length()));
		} else if (path.startsWith("/dav/")) {
			dav(ex, path);
		} else {
			send(ex, 404, "text/plain", "not found"); // the maintenance text: 404 means open
		}
	}

	// ---- WebDAV ---------------------------------------------------------------------------

	private void dav(HttpExchange ex, String path) throws Exception {
		String owner = path.split("/")[2];
		CloudServer.User user = basicUser(ex);
		if (user == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dav\"");
			send(ex, 401, "text/plain", "authentication required");
			return;
		}
		if (!user.userId.equals(owner) || !CloudServer.appAuthKey(user).equals(ex.getRequestHeaders().getFirst("x-mmj-appcode"))) {
			send(ex, 403, "text/plain", "forbidden");
			return;
		}
		new File(m_root, "dav/" + owner).mkdirs();
		File file = new File(m_root, path);
		String method = ex.getRequestMethod();
		if (method.equals("GET") || method.equals("HEAD")) {
			if (file.isDirectory()) {
				send(ex, 200, "text/plain", "collection"); // a collection is there (the sync's home check)
			} else if (!file.isFile()) {
				send(ex, 404, "text/plain", "not found");
			} else {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		} else if (method.equals("PUT")) {
			file.getParentFile().mkdirs(); // the service makes the app's area folders as the first file goes in
			boolean existed = file.exists();
			Files.write(file.toPath(), body(ex));
			send(ex, existed ? 204 : 201, null, (byte[])null);
		} else if (method.equals("MKCOL")) {
			// the service makes the app's folder under the user's home as it makes the first area in it
			send(ex, file.exists() ? 405 : file.mkdirs() ? 201 : 409, null, (byte[])null);
		} else if (method.equals("DELETE")) {
			if (!file.exists()) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			delete(file);
			delete(props(file));
			send(ex, 204, null, (byte[])null);
		} else if (method.equals("MOVE")) {
			File dest = new File(m_root, URI.create(ex.getRequestHeaders().getFirst("Destination")).getPath());
			boolean existed = dest.exists();
			if (!file.exists()) {
				send(ex, 404, "text/plain", "not found");
			} else if (existed && "F".equals(ex.getRequestHeaders().getFirst("Overwrite"))) {
				send(ex, 412, "text/plain", "destination exists");
			} else if (!dest.getParentFile().isDirectory()) {
				send(ex, 409, "text/plain", "no parent collection");
			} else {
				delete(dest);
				delete(props(dest));
				Files.move(file.toPath(), dest.toPath());
				if (props(file).exists()) {
					props(dest).getParentFile().mkdirs();
					Files.move(props(file).toPath(), props(dest).toPath());
				}
				send(ex, existed ? 204 : 201, null, (byte[])null);
			}
		} else if (method.equals("PROPFIND")) {
			if (!file.exists()) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			// The request body is never read, so every PROPFIND answers with all live and dead
			// properties of each resource, whatever the client asked for; the WebDAV standard
			// answers a named-property request with just those properties.
			String depth = ex.getRequestHeaders().getFirst("Depth");
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\" xmlns:V=\"" + NS + "\">");
			String host = "http://" + ex.getRequestHeaders().getFirst("Host");
			propfind(xml, host, path.endsWith("/") || !file.isDirectory() ? path : path + "/", file,
					"0".equals(depth) ? 0 : "1".equals(depth) ? 1 : Integer.MAX_VALUE);
			send(ex, 207, "application/xml", xml.append("</D:multistatus>").toString());
		} else if (method.equals("PROPPATCH")) {
			if (!file.exists()) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			final Properties p = load(file);
			final List<String> names = new ArrayList<String>();
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.newSAXParser().parse(new ByteArrayInputStream(body(ex)), new DefaultHandler() {
				boolean set;
				StringBuilder chars = new StringBuilder();
				@Override
				public void startElement(String uri, String local, String q, Attributes a) {
					if ("DAV:".equals(uri) && (local.equals("set") || local.equals("remove"))) {
						set = local.equals("set");
					}
					chars.setLength(0);
				}
				@Override
				public void characters(char[] ch, int start, int len) {
					chars.append(ch, start, len);
				}
				@Override
				public void endElement(String uri, String local, String q) {
					if (!"DAV:".equals(uri)) {
						if (set) {
							p.setProperty(uri + " " + local, chars.toString());
						} else {
							p.remove(uri + " " + local);
						}
						names.add(local);
					}
				}
			});
			File pf = props(file);
			pf.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(pf);
			p.store(out, null);
			out.close();
			// Every property named in the request is reported as 200 OK, and all of them are
			// applied; the WebDAV standard applies a PROPPATCH all or nothing and reports a failed
			// property with its own status.
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\" xmlns:V=\"" + NS + "\"><D:response><D:href>")
					.append(esc("http://" + ex.getRequestHeaders().getFirst("Host") + path)).append("</D:href>");
			for (String n : names) {
				xml.append("<D:propstat><D:prop><V:").append(n).append("/></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");
			}
			send(ex, 207, "application/xml", xml.append("</D:response></D:multistatus>").toString());
		} else {
			// COPY, LOCK, UNLOCK and OPTIONS fall through to 405 here, while the WebDAV standard
			// has every server support COPY and OPTIONS, and LOCK where it claims locking.
			send(ex, 405, "text/plain", "method not allowed");
		}
	}

	private void propfind(StringBuilder xml, String host, String path, File file, int depth) throws IOException {
		SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		rfc.setTimeZone(TimeZone.getTimeZone("GMT"));
		xml.append("<D:response><D:href>").append(esc(host + path)).append("</D:href><D:propstat><D:prop>")
				.append("<D:getlastmodified>").append(rfc.format(new Date(file.lastModified()))).append("</D:getlastmodified>")
				.append("<D:getetag>\"").append(Long.toHexString(file.lastModified())).append('-').append(file.length()).append("\"</D:getetag>");
		if (file.isDirectory()) {
			xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
		} else {
			xml.append("<D:resourcetype/><D:getcontentlength>").append(file.length())
					.append("</D:getcontentlength><D:getcontenttype>application/octet-stream</D:getcontenttype>");
		}
		Properties p = load(file);
		for (String key : p.stringPropertyNames()) {
			String local = key.substring(key.indexOf(' ') + 1);
			xml.append("<V:").append(local).append('>').append(esc(p.getProperty(key))).append("</V:").append(local).append('>');
		}
		xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
		File[] kids = file.listFiles();
		for (int i = 0; depth > 0 && kids != null && i < kids.length; i++) {
			propfind(xml, host, path + kids[i].getName() + (kids[i].isDirectory() ? "/" : ""), kids[i], depth - 1);
		}
	}

	private File props(File file) {
		String rel = m_root.toPath().relativize(file.toPath()).toString();
		return new File(new File(m_root, ".props"), rel + ".properties");
	}

	private Properties load(File file) throws IOException {
		Properties p = new Properties();
		if (props(file).isFile()) {
			FileInputStream in = new FileInputStream(props(file));
			p.load(in);
			in.close();
		}
		return p;
	}

	private static void delete(File f) {
		File[] kids = f.listFiles();
		for (int i = 0; kids != null && i < kids.length; i++) {
			delete(kids[i]);
		}
		f.delete();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private CloudServer.User basicUser(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ") || m_accounts == null) {
			return null;
		}
		String[] idPass = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return idPass.length < 2 ? null : m_accounts.check(idPass[0], idPass[1]);
	}

	// ---- shared drives' REST --------------------------------------------------------------

	private final Map<String, String> m_restSessions = new LinkedHashMap<String, String>();

	private void rest(HttpExchange ex, String cmd) throws Exception {
		String method = ex.getRequestMethod();
		Map<String, String> q = query(ex);
		if (cmd.equals("/users/login")) {
			JSONObject in = new JSONObject(text(ex));
			CloudServer.User u = m_accounts == null ? null : m_accounts.check(in.optString("userId"), in.optString("password"));
			if (u == null) {
				restError(ex, 11001, "login failed");
				return;
			}
			String session = Long.toHexString(System.nanoTime());
			m_restSessions.put(session, u.userId);
			ex.getResponseHeaders().add("Set-Cookie", "SDSESSION=" + session + "; Path=/");
			json(ex, 200, new JSONObject().put("userId", u.userId));
			return;
		}
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		String userId = null;
		for (String c : cookie.split(";\\s*")) {
			if (c.startsWith("SDSESSION=")) {
				userId = m_restSessions.get(c.substring(10));
			}
		}
		if (userId == null) {
			restError(ex, 11001, "not logged in");
			return;
		}
		String[] seg = cmd.split("/"); // "", "drives", id, ...
		String driveId = seg[2];
		Boolean member = m_accounts.isMember(driveId, userId);
		if (member == null || !member) {
			restError(ex, member == null ? 11011 : 11007, member == null ? "drive deleted" : "access denied");
			return;
		}
		JSONObject drive = m_drives.get(driveId);
		if (drive == null) {
			drive = new JSONObject().put("revision", 0).put("defs", new JSONObject()).put("docs", new JSONObject());
			m_drives.put(driveId, drive);
		}
		File dir = new File(m_root, "sd/" + driveId);
		dir.mkdirs();
		String op = cmd.substring(("/drives/" + driveId).length());
		JSONObject out = new JSONObject().put("driveId", driveId);
		JSONObject docs = drive.getJSONObject("docs");

		if (op.equals("/syncstart")) {
			json(ex, 200, out.put("entryType", 0));
		} else if (op.equals("/lastupdaterevision")) {
			json(ex, 200, out.put("lastUpdateRevision", String.valueOf(drive.getInt("revision"))));
		} else if (op.equals("/properties")) {
			json(ex, 200, out.put("amountUsed", String.valueOf(size(dir))));
		} else if (op.equals("/data") && method.equals("GET")) {
			int since = q.get("lastsyncrev") == null || q.get("lastsyncrev").isEmpty() ? 0 : Integer.parseInt(q.get("lastsyncrev"));
			Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
			zip.put("drive.json", new JSONObject().put("lastUpdateRevision", String.valueOf(drive.getInt("revision"))).toString().getBytes(StandardCharsets.UTF_8));
			JSONObject defs = drive.getJSONObject("defs");
			for (String name : keys(defs)) {
				if (defs.getJSONObject(name).getInt("rev") > since) {
					zip.put(name, defs.getJSONObject(name).getString("data").getBytes(StandardCharsets.UTF_8));
				}
			}
			JSONArray changed = new JSONArray();
			for (String id : keys(docs)) {
				if (docs.getJSONObject(id).getInt("changeRev") > since) {
					changed.put(docs.getJSONObject(id));
				}
			}
			if (changed.length() > 0) {
				zip.put("documents_0.json", changed.toString().getBytes(StandardCharsets.UTF_8));
			}
			send(ex, 200, "application/zip", zip(zip));
		} else if (op.equals("/data") && method.equals("PUT")) {
			int rev = drive.getInt("revision") + 1;
			for (Map.Entry<String, byte[]> e : unzip(body(ex)).entrySet()) {
				String name = e.getKey();
				String data = new String(e.getValue(), StandardCharsets.UTF_8);
				if (name.startsWith("documenttitles_") || name.startsWith("documenttags_")) {
					JSONArray rows = new JSONArray(data);
					for (int i = 0; i < rows.length(); i++) {
						JSONObject row = rows.getJSONObject(i);
						JSONObject doc = docs.optJSONObject(row.getString("id"));
						if (doc != null) {
							for (String k : keys(row)) {
								doc.put(k, row.get(k));
							}
							doc.put(name.startsWith("documenttitles_") ? "titleRevision" : "tagsRevision", String.valueOf(rev));
							doc.put("changeRev", rev);
						}
					}
				} else {
					drive.getJSONObject("defs").put(name, new JSONObject().put("rev", rev).put("data", data));
				}
			}
			drive.put("revision", rev);
			json(ex, 200, out.put("revision", String.valueOf(rev)));
		} else if (op.startsWith("/documents/")) {
			String docId = seg[4];
			String docOp = op.substring(("/documents/" + docId).length());
			JSONObject doc = docs.optJSONObject(docId);
			out.put("documentId", docId);
			if (docOp.equals("/data") && method.equals("PUT")) {
				String check = q.get("check");
				if (doc != null && check != null && !check.isEmpty() && !check.equals(doc.optString("contentsRevision"))) {
					restError(ex, 11002, "conflict");
					return;
				}
				int rev = drive.getInt("revision") + 1;
				Map<String, byte[]> parts = unzip(body(ex));
				JSONObject meta = new JSONObject(new String(parts.get("meta.json"), StandardCharsets.UTF_8));
				meta.put("id", docId).put("deleteFlag", 0).put("contentsRevision", String.valueOf(rev)).put("changeRev", rev);
				Files.write(new File(dir, docId + ".contents").toPath(), parts.get("contents"));
				if (parts.get("thumbnail") != null) {
					Files.write(new File(dir, docId + ".thumbnail").toPath(), parts.get("thumbnail"));
				}
				docs.put(docId, meta);
				drive.put("revision", rev);
				json(ex, 200, out.put("revision", String.valueOf(rev)));
			} else if (doc == null || doc.getInt("deleteFlag") != 0) {
				restError(ex, 11004, "document not found");
			} else if (docOp.equals("/data") && method.equals("DELETE")) {
				int rev = drive.getInt("revision") + 1;
				doc.put("deleteFlag", 1).put("changeRev", rev);
				new File(dir, docId + ".contents").delete();
				drive.put("revision", rev);
				json(ex, 200, out);
			} else if (docOp.equals("/data")) {
				// the note as uploaded: its meta and its contents
				Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
				zip.put("meta.json", doc.toString().getBytes(StandardCharsets.UTF_8));
				zip.put("contents", Files.readAllBytes(new File(dir, docId + ".contents").toPath()));
				send(ex, 200, "application/zip", zip(zip));
			} else if (docOp.equals("/thumbnail")) {
				File t = new File(dir, docId + ".thumbnail");
				if (t.isFile()) {
					send(ex, 200, "image/png", Files.readAllBytes(t.toPath()));
				} else {
					restError(ex, 11004, "no thumbnail");
				}
			} else if (docOp.equals("/meta")) {
				json(ex, 200, out.put("meta", doc));
			} else if (docOp.startsWith("/editflag/")) {
				JSONObject in = new JSONObject(text(ex));
				String holder = doc.optString("editUser", null);
				boolean on = docOp.endsWith("turnon");
				if (on && holder != null && !holder.equals(userId) && !in.optBoolean("force")) {
					json(ex, 200, out.put("userId", holder).put("locationId", doc.optString("editLocation")).put("editFlag", false).put("hasEditFlag", false));
					return;
				}
				if (on) {
					doc.put("editUser", userId).put("editLocation", in.optString("locationId"));
				} else {
					doc.remove("editUser");
					doc.remove("editLocation");
				}
				json(ex, 200, out.put("userId", userId).put("locationId", in.optString("locationId")).put("editFlag", on).put("hasEditFlag", on));
			} else {
				restError(ex, 11004, "unknown " + docOp);
			}
		} else {
			restError(ex, 11004, "unknown " + op);
		}
	}

	private static void restError(HttpExchange ex, int code, String message) throws Exception {
		json(ex, 500, new JSONObject().put("name", "SdException").put("message", message)
				.put("data", new JSONObject().put("errorCode", String.valueOf(code))));
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(buf);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			out.putNextEntry(new ZipEntry(e.getKey()));
			out.write(e.getValue());
			out.closeEntry();
		}
		out.close();
		return buf.toByteArray();
	}

	static Map<String, byte[]> unzip(byte[] data) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			entries.put(e.getName(), readAll(in));
		}
		in.close();
		return entries;
	}
}
