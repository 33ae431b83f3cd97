/*
 * Base for the request parameter classes. The constructor copies device name, product name and
 * version, locale and timezone from the CsCloudServiceContext singleton, and stringify merges them
 * into the subclass map from getBeanToMap before building the JSON string.
 */
package com.zenvitec.cs.dc.params;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.CsCloudServiceContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーに送る各種 POST パラメーターの抽象基底クラス。
 */
public abstract class CsParamBaseAbstract {
	
	/**
	 * POST パラメーターを文字列化します。<br>
	 * 具体的には、内部に記憶されたデータをJSON形式の文字列にして返します。
	 * @return			JSON形式の文字列にしたPOSTパラメーター。変換に失敗した場合は null
	 */
	public String	stringify() {
		
		HashMap<String, Object>	params = getBeanToMap();
		
		// The common entries are written after the subclass entries, so a subclass key with the
		// same name, such as "locale", is overwritten.
		params.put("deviceName", 		this.m_deviceName);
		params.put("productName", 		this.m_productName);
		params.put("productVersion", 	this.m_productVersion);
		params.put("locale",			this.m_locale);
		params.put("timezone",			this.m_timezone);
		
		String	jsonStr = null;
		
		try {
			
			JSONObject jobj = CmJson.createJsonFromMap(params);
			
			jsonStr = jobj.toString();

		} catch (JSONException e) {
			// On a JSONException the error is logged and jsonStr stays null, which the caller then
			// receives.
			CmLog.error(e);
		}
		
		return jsonStr;
	}
	
	/**
	 * クラウドサービスインスタンスに蓄積された内部情報をサーバーに送るパラメーター型クラスのBeanデータに記憶します。
	 */
	public CsParamBaseAbstract() {
		// The values are read once, here, so later changes in the context do not reach a parameter
		// object that is already built.
		CsCloudServiceContext ctxt = CsCloudServiceContext.getInstance();
		
		m_deviceName = ctxt.getDeviceName();
		m_productName = ctxt.getProductName();
		m_productVersion = ctxt.getProductVersion();
		m_locale = ctxt.getLocale();
		m_timezone = ctxt.getTimeZone();
	}
	
	private String	m_deviceName;
	private String	m_productName;
	private String	m_productVersion;
	private String	m_locale;
	/**
	 * Unlike the other fields this one is protected, so a subclass constructor can replace the
	 * timezone after this constructor has set it.
	 */
	protected String	m_timezone;
	
	/**
	 * サブクラス固有の POST パラメーターをマップにして返します。
	 * @return			パラメーター名と値のマップ
	 */
	abstract protected HashMap<String, Object>	getBeanToMap();
}
