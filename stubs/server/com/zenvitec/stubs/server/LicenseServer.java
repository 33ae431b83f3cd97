/*
 * Stand-in for the licence server that lc.LicenseUtil posts to (license/activate2,
 * license/getremainingdays) at the setting DevLicenseServer. A plain one that knows no licence
 * key: it answers every request as refused (i_result 0, i_status 1, no days) and signs nothing,
 * so the app never takes a key for valid. It counts the requests it refused.
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class LicenseServer extends StubHttp {
	public final AtomicInteger refused = new AtomicInteger();

	@Override
	protected void serve(HttpExchange ex, String path) throws Exception {
		JSONObject in = new JSONObject(text(ex));
		if (!path.endsWith("/license/activate2/") && !path.endsWith("/license/getremainingdays/")) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		refused.incrementAndGet();
		json(ex, 200, new JSONObject().put("tt_deviceid", in.optString("tt_deviceid"))
				.put("i_result", 0).put("i_status", 1).put("i_days", 0));
	}
}
