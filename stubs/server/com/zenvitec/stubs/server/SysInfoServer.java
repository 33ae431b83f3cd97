/*
 * Stand-in for the vendor's system-info server, which nt.notify.NtSysInfoManager asks for
 * sysinfo.json at the setting DevSysInfoServer. It serves the keys of a properties file (read on
 * every request, so a test or Launch may change it) as one JSON object; a value that is itself a
 * JSON object or array is passed as such.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class SysInfoServer extends StubHttp {
	private final File m_keys;

	public SysInfoServer(File keys) {
		m_keys = keys;
	}

	@Override
	protected void serve(HttpExchange ex, String path) throws Exception {
		if (!path.endsWith("/sysinfo.json") || !m_keys.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		Properties keys = new Properties();
		Reader in = new InputStreamReader(Files.newInputStream(m_keys.toPath()), StandardCharsets.UTF_8);
		keys.load(in);
		in.close();
		JSONObject out = new JSONObject();
		for (String k : keys.stringPropertyNames()) {
			String v = keys.getProperty(k).trim();
			out.put(k, v.startsWith("{") || v.startsWith("[") ? new JSONTokener(v).nextValue() : v);
		}
		json(ex, 200, out);
	}
}
