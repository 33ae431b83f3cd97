/*
 * Stand-in for the library store under store/, which the app reaches through
 * lb.LbInAppPurchaseUtils.storeURL and lb.LbDownloadUtil at the setting DevStoreServer. It serves
 * its pages and products from a folder: <root>/<pageType>/<pageID>/<productID>/ holds a product's
 * files (zipped on download) and an optional product.properties (title, comment, isFree). Guest
 * login sets a session cookie. No receipt can be verified here, so receipts and purchases are
 * answered as for a user who has paid nothing (result "2").
 */
package com.zenvitec.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class StoreServer extends StubHttp {
	private final File m_root;

	public StoreServer(File root) {
		m_root = root;
	}

	@Override
	protected void serve(HttpExchange ex, String path) throws Exception {
		Map<String, String> q = query(ex);
		String cmd = path.substring(path.indexOf("/store/") + "/store".length());
		JSONObject out = new JSONObject().put("result", "0").put("version", "1.0").put("message", "");
		if (cmd.equals("/Login")) {
			ex.getResponseHeaders().add("Set-Cookie", "STORESESSION=" + UUID.randomUUID() + "; Path=/");
			json(ex, 200, out);
		} else if (cmd.equals("/GetAllPages")) {
			JSONArray pages = new JSONArray();
			String type = q.get("pageType");
			for (File page : list(new File(m_root, String.valueOf(type)))) {
				pages.put(new JSONObject().put("pageType", type).put("pageID", page.getName()).put("pageFormat", "0")
						.put("pageTitle", page.getName()).put("pageURL", baseUrl() + "store/GetPage?pageType=" + type + "&pageID=" + page.getName()));
			}
			json(ex, 200, out.put("pages", pages));
		} else if (cmd.equals("/GetPage")) {
			File page = new File(new File(m_root, q.get("pageType")), q.get("pageID"));
			JSONArray products = new JSONArray();
			for (File product : list(page)) {
				Properties p = props(product);
				String zipUrl = baseUrl() + "store/Product/" + q.get("pageType") + "/" + page.getName() + "/" + product.getName() + ".zip";
				JSONArray parts = new JSONArray();
				for (File f : list(product)) {
					parts.put(new JSONObject().put("entityId", f.getName()).put("title", f.getName())
							.put("thumbnailURL", "").put("productURL", zipUrl));
				}
				products.put(new JSONObject().put("p_id", product.getName()).put("p_title", p.getProperty("title", product.getName()))
						.put("p_comment", p.getProperty("comment", "")).put("p_isFree", p.getProperty("isFree", "1"))
						.put("p_creatorId", "").put("p_creatorName", "").put("p_URL", zipUrl).put("p_parts", parts)
						.put("p_market", new JSONArray().put(new JSONObject().put("m_storeID", "google").put("m_itemID", product.getName()))));
			}
			json(ex, 200, out.put("products", products));
		} else if (cmd.startsWith("/Product/") && cmd.endsWith(".zip")) {
			File product = new File(m_root, cmd.substring("/Product/".length(), cmd.length() - 4));
			if (!product.isDirectory() || !product.getCanonicalPath().startsWith(m_root.getCanonicalPath())) {
				send(ex, 404, "text/plain", "no such product");
				return;
			}
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			for (File f : list(product)) {
				entries.put(f.getName(), Files.readAllBytes(f.toPath()));
			}
			send(ex, 200, "application/zip", DriveServer.zip(entries));
		} else if (cmd.equals("/PostReceipt") || cmd.equals("/Purchase")) {
			body(ex);
			json(ex, 200, out.put("result", "2").put("message", "receipt not verified"));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** The entries of a folder by name, without product.properties. */
	private static File[] list(File dir) {
		File[] files = dir.listFiles(f -> !f.getName().equals("product.properties"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static Properties props(File product) throws Exception {
		Properties p = new Properties();
		File f = new File(product, "product.properties");
		if (f.isFile()) {
			FileInputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		}
		return p;
	}
}
