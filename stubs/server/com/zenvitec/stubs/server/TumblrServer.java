/*
 * Stand-in for Tumblr (www.tumblr.com/oauth/access_token and api.tumblr.com/v2), which
 * nt.sns.TumblrUtils and nt.sns.OAuth reach at the setting DevTumblrServer. A sign-in service, so
 * a plain one: xAuth gives a token to an account of accounts.properties in its folder (one line a
 * user, "email=password blog", read on every sign-in, so a test or Launch may change it) when the
 * password matches (the OAuth signature is not checked); user/info names the token's blog; a photo
 * post to that blog is kept on disk under the folder.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class TumblrServer extends StubHttp {
	private final File m_root;
	/**
	 * Tokens live only in this map, so they are lost when the stub restarts, unlike Tumblr, where
	 * an issued token stays valid.
	 */
	private final Map<String, String> m_tokens = new LinkedHashMap<String, String>(); // token -> blog

	public TumblrServer(File root) {
		m_root = root;
		root.mkdirs();
	}

	@Override
	protected synchronized void serve(HttpExchange ex, String path) throws Exception {
		if (path.equals("/oauth/access_token")) {
			Map<String, String> form = decodeForm(text(ex));
			// The app encodes each value once more before form-encoding the body.
			Properties accounts = new Properties();
			File file = new File(m_root, "accounts.properties");
			if (file.isFile()) {
				Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
				accounts.load(in);
				in.close();
			}
			String account = accounts.getProperty(URLDecoder.decode(form.get("x_auth_username"), "UTF-8"), "").trim(); // password blog
			int blank = account.lastIndexOf(' ');
			if (blank < 0 || !account.substring(0, blank).equals(URLDecoder.decode(form.get("x_auth_password"), "UTF-8"))) {
				send(ex, 401, "text/plain", "Invalid xAuth credentials.");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			m_tokens.put(token, account.substring(blank + 1));
			send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token.substring(0, 16));
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		int t = auth.indexOf("oauth_token=\"");
		String blog = t < 0 ? null : m_tokens.get(auth.substring(t + 13, auth.indexOf('"', t + 13)));
		if (blog == null) {
			json(ex, 401, new JSONObject().put("meta", new JSONObject().put("status", 401).put("msg", "Not Authorized")));
		} else if (path.equals("/v2/user/info")) {
			json(ex, 200, new JSONObject().put("meta", new JSONObject().put("status", 200))
					.put("response", new JSONObject().put("user", new JSONObject().put("name", blog))));
		} else if (path.equals("/v2/blog/" + blog + ".tumblr.com/post")) {
			Map<String, byte[]> parts = multipart(ex);
			// Only photo posts with a data part are accepted here, unlike Tumblr, which also takes
			// text, quote, link and other post types.
			if (!"photo".equals(str(parts, "type")) || parts.get("data") == null) {
				json(ex, 400, new JSONObject().put("meta", new JSONObject().put("status", 400).put("msg", "Bad Request")));
				return;
			}
			String id = Long.toString(System.nanoTime());
			new File(m_root, blog).mkdirs();
			// Every photo is written with a .png name whatever its format, unlike Tumblr, which
			// also accepts other image formats.
			Files.write(new File(m_root, blog + "/" + id + ".png").toPath(), parts.get("data"));
			json(ex, 201, new JSONObject().put("meta", new JSONObject().put("status", 201))
					.put("response", new JSONObject().put("id", id)));
		} else {
			json(ex, 404, new JSONObject().put("meta", new JSONObject().put("status", 404)));
		}
	}
}
