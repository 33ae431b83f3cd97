/*
 * Posts to the login URL and reports to the page view whether the server accepted the login.
 * Because the base class shares one cookie store, any cookies from this reply go with later store
 * requests.
 */
package com.zenvitec.ui.library.item;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.lb.LbInAppPurchaseUtils;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class LibraryURLConnectionForLogin extends LibraryURLConnectionBase {

	/* package */ LibraryStorePageView.NextRequest m_nextRequest;

	public LibraryURLConnectionForLogin(LibraryStorePageView pageView, LibraryStorePageView.NextRequest nextRequest) {
		super(pageView);
		m_nextRequest = nextRequest;
	}

	@Override
	protected String requestUrl() {
		return  LbInAppPurchaseUtils.loginURL();
	}

	@Override
	protected HttpRequestBase createMethod(String url) {
		return new HttpPost(url);
	}

	void loginResponce(boolean result, int errorCode, String errorMessage) {
		if (m_pageView != null) {
			m_pageView.loginResponce(result, m_nextRequest, errorCode, errorMessage);
		}
	}

	@Override
	protected void connectionDidFinishLoading(Map<String, Object> retMap) {
		if (retMap == null) {
			CmLog.debug("[Login] Not SuccessStatusCode...");
			loginResponce(false, -1, null);
		} else if((Boolean)retMap.get("error")) {
			CmLog.debug("[Login] Request FAILED!!");
			String errorMessage = (String) retMap.get("errorMessage");
			loginResponce(false, -1, errorMessage);
		} else {
			String contents = (String) retMap.get("contents");
			Map<String, Object> jsonDic = null;
			boolean isSucceeded = false;
			int result = 2;

			try {
				JSONObject json = new JSONObject(contents);

				// json to map
				jsonDic = CmJson.createMapFromJson(json);
				
				CmLog.debug("[Login]responce============================================================");
				CmLog.debug(contents);
				CmLog.debug("=================================================================================");
			} catch (Exception e) {
				CmLog.error(e, "[Login] JSON parse FAILED!!");
				// Unlike the page requests, an unparsable reply reports code -1, not 2.
				loginResponce(false, -1, null);
				return;
			}

			String resultStr = (String) jsonDic.get("result");
			if (resultStr != null) {
				result = Integer.parseInt(resultStr);
			}
			// Success means result parsed to exactly 0; a missing result field leaves 2 and so
			// fails.
			isSucceeded = result == 0;
			String message = (String) jsonDic.get("message");
			loginResponce(isSucceeded, result, message);
		}
	}
}
