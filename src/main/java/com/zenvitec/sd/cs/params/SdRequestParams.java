/*
 * Base for every request parameter object here: each subclass supplies its values as a map through
 * toMap, and stringify passes that map to CmJson.createJsonFromMap and returns the JSON text. If
 * building the JSON throws JSONException, the error is logged and stringify returns null. An
 * optional canceller is stored alongside so callers can read it back with the parameters.
 */
package com.zenvitec.sd.cs.params;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.cs.SdRequestCanceller;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SdRequestParams
	{
	private SdRequestCanceller m_canceller;
	
	public SdRequestCanceller getRequestCanceller()
		{
		return m_canceller;
		}
	public void setRequestCanceller( SdRequestCanceller value )
		{
		m_canceller = value;
		}
	
	/**
	 * Calls toMap afresh on each call, so the result reflects the subclass's map at that moment;
	 * callers must allow for a null result when JSON building fails.
	 */
	public String stringify()
		{
		HashMap<String, Object> map = toMap();
		
		try
			{
			JSONObject jsonObj = CmJson.createJsonFromMap( map );
	    	return jsonObj.toString();

			}
		catch( JSONException ex )
			{
			CmLog.error( ex );
			}
		
		return null;
		}
	
	/**
	 * Subclasses return the key/value pairs to serialize; stringify hands this map straight to
	 * CmJson.
	 */
	protected abstract HashMap<String, Object> toMap();
	}
