/*
 * Fetches the list of store pages and turns the server's JSON reply into page entries for the page
 * view. The GET goes to the /GetAllPages store URL. connectionDidFinishLoading checks the reply's
 * result and version fields, and when both pass, parseData rebuilds the pages array under the
 * view's own keys before getAllPagesResponce delivers it.
 */
package com.zenvitec.ui.library.item;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbInAppPurchaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LibraryURLConnectionForGetAllPages extends LibraryURLConnectionBase {

	public LibraryURLConnectionForGetAllPages(LibraryStorePageView pageView) {
		super(pageView);
	}

	@Override
	protected String requestUrl() {
		// With the default type 1, the URL is the /GetAllPages store URL followed by ?pageType=1;
		// subclasses change the number by overriding getAllPagesType.
		return LbInAppPurchaseUtils.storeURL("/GetAllPages") + String.format("?pageType=%d", getAllPagesType());
	}

	protected int getAllPagesType() {
		return 1;
	}

	void getAllPagesResponce(List<Object> pageDicArray, int errorCode, String errorMessage) {
		// Null after destory, in which case the reply is dropped.
		if (m_pageView != null) {
			m_pageView.getAllPagesResponce(pageDicArray, errorCode, errorMessage);
		}
	}
	
	@Override
	protected void connectionDidFinishLoading(Map<String, Object> retMap) {
		if (retMap == null) {
			CmLog.debug("[GetAllPages] Not SuccessStatusCode...");
			getAllPagesResponce(null, -1, null);
		} else if((Boolean)retMap.get("error")) {
			CmLog.debug("[GetAllPages] Request FAILED!!");
			String errorMessage = (String) retMap.get("errorMessage");
			getAllPagesResponce(null, -1, errorMessage);
		} else {
			String contents = (String) retMap.get("contents");
			Map<String, Object> jsonDic = null;
			// Stays 2 when the JSON cannot be parsed or has no result field, so both cases reach
			// the view as a nonzero code.
			int result = 2;

			try {
				JSONObject json = new JSONObject(contents);

				// json to map
				jsonDic = CmJson.createMapFromJson(json);

				CmLog.debug("[GetAllPages]responce============================================================");
				CmLog.debug(contents);
				CmLog.debug("=================================================================================");
			} catch (Exception e) {
				CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
				getAllPagesResponce(null, result, null);
				return;
			}

			String resultStr = (String) jsonDic.get("result");
			if (resultStr != null) {
				result = Integer.parseInt(resultStr);
			}
			String message = (String) jsonDic.get("message");
			if (result != 0) {
				getAllPagesResponce(null, result, message);
			} else {
				String version = (String) jsonDic.get("version");
				// The version must be exactly 1.0; any other value sends result 0 with a null
				// pages list.
				if (version == null || ! version.equals("1.0")) {
					getAllPagesResponce(null, result, message);
				} else {
					List<Object> pageDicArray = parseData((List<Object>) jsonDic.get("pages"));
					getAllPagesResponce(pageDicArray, result, message);
				}
			}
		}
	}
	
	/**
	 * The returned list always starts with one store-type status entry. If the server sent no
	 * pages, that entry is PAGE_DATA_NOTHING and stands alone. Otherwise it is
	 * INDEX_DATA_COMPLETED, followed by one PAGE_DATA_REQUESTING entry per page, so three pages
	 * give four entries. An exception while copying, such as a page that is not a map, makes the
	 * whole result null.
	 */
	List<Object> parseData(List<Object> jsonPages)
	{
		List<Object> pageDicArray = new ArrayList<Object>();
		try {
			if (jsonPages == null || jsonPages.size() == 0) {
				Map<String, Object>pageDic = new HashMap<String, Object>();
				pageDic.put("type", LbConstants.LbPageType.LbPageType_STORE);
				pageDic.put("g_pageStatus", LbConstants.StorePageStatus.PAGE_DATA_NOTHING);
				pageDicArray.add(pageDic);
			} else {
				Map<String, Object> indexPageDic = new HashMap<String, Object>()
				{{
					put("type", LbConstants.LbPageType.LbPageType_STORE);
					put("g_pageStatus", LbConstants.StorePageStatus.INDEX_DATA_COMPLETED);
				}};
				pageDicArray.add(indexPageDic);
	
				for (Object ob : jsonPages) {
					Map<String, Object> jsonPageDic = (Map<String, Object>) ob;
					Map<String, Object> pageDic = new HashMap<String, Object>();
					pageDic.put("type", LbConstants.LbPageType.LbPageType_STORE);
					pageDic.put("g_pageStatus", LbConstants.StorePageStatus.PAGE_DATA_REQUESTING);
					// The server keys pageID, pageTitle, pageFormat and pageURL are renamed to the
					// g_ keys; g_pageURL is what the GetPage connection later requests.
					pageDic.put("g_pageId", (String) jsonPageDic.get("pageID"));
					pageDic.put("g_pageTitle", (String) jsonPageDic.get("pageTitle"));
					pageDic.put("g_pageFormat", (String) jsonPageDic.get("pageFormat"));
					pageDic.put("g_pageURL", (String) jsonPageDic.get("pageURL"));
					pageDicArray.add(pageDic);
				}
			}
		}
		catch(Exception e)
		{
			CmLog.error(e, "[GetAllPages] :: parse ERROR.");
			pageDicArray = null;
		}
		return pageDicArray;
	}
}
