/*
 * Stand-in for the gallery (media) server under gallery/, which the app reaches through
 * media.MediaUtil.baseURLForEditIt and ns.service.NsCollaboURLConnectionForPostGallery at the
 * setting DevEditItServer: it registers a recording, takes its upload, lists a user's media,
 * renames and deletes them, serves them back under gallery/saview/, and takes shared notes
 * posted to the gallery. Files are kept on disk under a folder given to it. Users are checked
 * against the CloudServer's accounts when one is given.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GalleryServer extends StubHttp {
	private final File m_root;
	private final CloudServer m_accounts;
	/** recordId to its record (the fields GetMediaList answers, plus userId and suffix). */
	final Map<String, JSONObject> m_media = new LinkedHashMap<String, JSONObject>();

	public GalleryServer(File root, CloudServer accounts) {
		m_root = root;
		m_accounts = accounts;
		root.mkdirs();
	}

	@Override
	protected synchronized void serve(HttpExchange ex, String path) throws Exception {
		String cmd = path.substring("/gallery/".length());
		if (cmd.startsWith("saview/")) {
			String name = cmd.substring("saview/".length());
			File f = new File(m_root, name);
			JSONObject rec = m_media.get(name.replaceFirst("\\..*$", ""));
			if (rec == null || !f.isFile()) {
				send(ex, 404, "text/plain", "not found");
			} else {
				send(ex, 200, rec.optString("contentType", "application/octet-stream"), Files.readAllBytes(f.toPath()));
			}
			return;
		}
		if (cmd.equals("GetMediaList")) {
			Map<String, String> q = decodeForm(text(ex));	// a url-encoded body: it holds the password
			if (!user(q.get("userId"), q.get("password"))) {
				json(ex, 403, new JSONObject().put("errorCode", "201").put("errorMessage", "authentication failed"));
				return;
			}
			JSONArray list = new JSONArray();
			for (JSONObject rec : m_media.values()) {
				if (rec.optString("userId").equals(q.get("userId")) && rec.optBoolean("uploaded")) {
					list.put(rec);
				}
			}
			json(ex, 200, new JSONObject().put("mediaList", list));
			return;
		}
		Map<String, byte[]> parts = multipart(ex);
		if (cmd.equals("UploadMedia")) {
			JSONObject rec = m_media.get(str(parts, "recordId"));
			byte[] data = parts.get("mediaFile");
			if (rec == null || data == null) {
				send(ex, 200, "text/plain", "-1,no such record");
				return;
			}
			Files.write(new File(m_root, rec.getString("recordId") + "." + rec.getString("suffix")).toPath(), data);
			rec.put("fileSize", data.length).put("uploaded", true).put("originalName", str(parts, "mediaFile.filename"));
			send(ex, 200, "text/plain", "received " + data.length + " bytes\nfinish\n0,OK");
			return;
		}
		if (cmd.equals("PostForShareAnytime")) {
			String id = UUID.randomUUID().toString();
			if (parts.get("document") == null) {
				send(ex, 200, "text/plain", "-1\nno document");
				return;
			}
			Files.write(new File(m_root, id + ".note").toPath(), parts.get("document"));
			if (parts.get("image") != null) {
				Files.write(new File(m_root, id + ".png").toPath(), parts.get("image"));
			}
			send(ex, 200, "text/plain", "0\n" + baseUrl() + "gallery/saview/" + id + ".png");
			return;
		}
		if (!user(str(parts, "userId"), str(parts, "password"))) {
			send(ex, 200, "text/plain", "-1,authentication failed");
			return;
		}
		if (cmd.equals("TentativeRegistMedia")) {
			String id = UUID.randomUUID().toString();
			String suffix = str(parts, "suffix");
			JSONObject rec = new JSONObject().put("recordId", id).put("userId", str(parts, "userId"))
					.put("registUserName", str(parts, "loginName") != null ? str(parts, "loginName") : str(parts, "userId"))
					.put("driveId", str(parts, "driveId") != null ? str(parts, "driveId") : "-1")	// -1: the user's own cabinet
					.put("roomId", str(parts, "roomId") != null ? str(parts, "roomId") : "")
					.put("createMediaTime", str(parts, "createMediaTime")).put("title", str(parts, "title"))
					.put("contentType", str(parts, "contentType")).put("suffix", suffix)
					.put("fileSize", 0)
					.put("url", baseUrl() + "gallery/saview/" + id + "." + suffix);
			m_media.put(id, rec);
			send(ex, 200, "text/plain", "0,OK\n" + id + "\n" + rec.getString("url"));
		} else if (cmd.equals("SetMediaTitle")) {
			for (int i = 0; parts.containsKey("recordId" + i); i++) {
				JSONObject rec = m_media.get(str(parts, "recordId" + i));
				if (rec != null && rec.getString("userId").equals(str(parts, "userId"))) {
					rec.put("title", str(parts, "title" + i));
				}
			}
			send(ex, 200, "text/plain", "0,OK");
		} else if (cmd.equals("DeleteMediaFile")) {
			JSONObject rec = m_media.get(str(parts, "recordId0"));
			if (rec == null || !rec.getString("userId").equals(str(parts, "userId"))) {
				send(ex, 200, "text/plain", "-1,no such record");
				return;
			}
			m_media.remove(rec.getString("recordId"));
			new File(m_root, rec.getString("recordId") + "." + rec.getString("suffix")).delete();
			send(ex, 200, "text/plain", "0,OK");
		} else {
			send(ex, 404, "text/plain", "-1,unknown command");
		}
	}

	private boolean user(String userId, String password) {
		return userId != null && (m_accounts == null || m_accounts.check(userId, password) != null);
	}
}
