/*
 * Downloads one store page's product list and converts it into product entries for the page view.
 * The URL comes from the view's page dictionary. The reply goes through the same result and
 * version checks as the page list. Then parseData rebuilds each product and its parts under the
 * keys the view reads, and getPageResponce delivers them.
 */
package com.zenvitec.ui.library.item;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LibraryURLConnectionForGetPage extends LibraryURLConnectionBase {

	public LibraryURLConnectionForGetPage(LibraryStorePageView pageView) {
		super(pageView);
	}

	@Override
	protected String requestUrl() {
		// g_pageURL is the key filled from the server's pageURL in
		// LibraryURLConnectionForGetAllPages.parseData. After destory the URL is empty.
		return m_pageView != null ? (String) m_pageView.m_pageDic.get("g_pageURL") : "";
	}

	void getPageResponce(List<Object> productDicArray, int errorCode, String errorMessage) {
		if (m_pageView != null) {
			m_pageView.getPageResponce(productDicArray, errorCode, errorMessage);
		}
	}
	
	@Override
	protected void connectionDidFinishLoading(Map<String, Object> retMap) {
		if (retMap == null) {
			CmLog.debug("[GetPage] Not SuccessStatusCode...");
			getPageResponce(null, -1, null);
		} else if((Boolean)retMap.get("error")) {
			CmLog.debug("[GetPage] Request FAILED!!");
			String errorMessage = (String) retMap.get("errorMessage");
			getPageResponce(null, -1, errorMessage);
		} else {
			String contents = (String) retMap.get("contents");
			Map<String, Object> jsonDic = null;
			// Stays 2 when parsing fails or the reply has no result field.
			int result = 2;

			try {
				JSONObject json = new JSONObject(contents);

				// json to map
				jsonDic = CmJson.createMapFromJson(json);
				
				CmLog.debug("[GetPage]responce============================================================");
				CmLog.debug(contents);
				CmLog.debug("=================================================================================");
			} catch (Exception e) {
				CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
				getPageResponce(null, result, null);
				return;
			}

			String resultStr = (String) jsonDic.get("result");
			if (resultStr != null) {
				result = Integer.parseInt(resultStr);
			}
			String message = (String) jsonDic.get("message");
			if (result != 0) {
				getPageResponce(null, result, message);
			} else {
				String version = (String) jsonDic.get("version");
				// Only version 1.0 gets its products parsed; otherwise the view gets result 0 and
				// a null list.
				if (version == null || ! version.equals("1.0")) {
					getPageResponce(null, result, message);
				} else {
					List<Object> productDicArray = parseData((List<Object>) jsonDic.get("products"));
					getPageResponce(productDicArray, result, message);
				}
			}
		}
	}
	
	/**
	 * Any exception abandons the whole conversion and returns null rather than a partial list; for
	 * example, a missing products or p_parts list fails on its first loop.
	 */
	List<Object> parseData(List<Object> jsonProducts)
	{
		List<Object> productDicArray = new ArrayList<Object>();

		try {
			for (Object ob : jsonProducts) {
				Map<String, Object> jsonProductDic = (Map<String, Object>) ob;
				List<Object> partDicArray = new ArrayList<Object>();

				List<Object> productParts = (List<Object>) jsonProductDic.get("p_parts");
				for (Object ob2 : productParts) {
					Map<String, Object> jsonPartDic = (Map<String, Object>) ob2;

					Map<String, Object> partDic = new HashMap<String, Object>();
					partDic.put("entityId", (String) jsonPartDic.get("entityId"));
					// thumbnailURL is stored as imagePath. productURL and title are copied only
					// when present, so absent values leave the key absent rather than mapped to
					// null.
					partDic.put("imagePath", (String) jsonPartDic.get("thumbnailURL"));
					String url = (String) jsonPartDic.get("productURL");
					if (url != null) {
						partDic.put("productURL", url);
					}
					String title = (String) jsonPartDic.get("title");
					if (title != null) {
						partDic.put("title", title);
					}
					partDicArray.add(partDic);
				}

				Map<String, Object> productDic = new HashMap<String, Object>();
				productDic.put("p_id", (String) jsonProductDic.get("p_id"));
				productDic.put("p_title", (String) jsonProductDic.get("p_title"));
				productDic.put("p_comment", (String) jsonProductDic.get("p_comment"));
				// p_URL is stored as productURL and p_creatorId as p_creatorID, each only when
				// non-null.
				String url = (String) jsonProductDic.get("p_URL");
				if (url != null) {
					productDic.put("productURL", url);
				}
				productDic.put("p_isFree", (String) jsonProductDic.get("p_isFree"));
				String creatorId = (String) jsonProductDic.get("p_creatorId");
				if (creatorId != null) {
					productDic.put("p_creatorID", creatorId);
				}
				String creatorName = (String) jsonProductDic.get("p_creatorName");
				if (creatorName != null) {
					productDic.put("p_creatorName", creatorName);
				}
				productDic.put("p_partsArray", partDicArray);

				// Only an entry whose m_storeID is GooglePlay supplies p_itemId. If several match,
				// the last one wins; with none, the key is absent.
				List<Object> productMarketList = (List<Object>) jsonProductDic.get("p_market");
				if (productMarketList != null) {
					for (Object ob2 : productMarketList) {
						Map<String, Object> marketDic = (Map<String, Object>) ob2;
						String storeId = (String) marketDic.get("m_storeID");
						if (storeId != null && "GooglePlay".equals(storeId)) {
							String itemId = (String) marketDic.get("m_itemID");
				            productDic.put("p_itemId", itemId);
						}
					}
				}
	
				productDicArray.add(productDic);
			}
		}
		catch(Exception ex)
		{
			CmLog.error(ex, "[GetPage] :: parse ERROR.");
			productDicArray = null;
		}
		return productDicArray;
	}
}
