/*
 * Converts between plain Java maps and lists and org.json objects in both directions, recursing
 * through nested containers. Going out, createJsonFromMap and createJsonValue turn a Map into a
 * JSONObject, a List into a JSONArray and null into JSONObject.NULL. Coming back,
 * createMapFromJson and jsonValueToObject turn a JSONObject into a HashMap and a JSONArray into an
 * ArrayList. Strings, numbers and booleans pass through unchanged in both directions.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmJson {

	
//---------------------------------------------------------------------------

	/**
	 * Map から JSON を生成します。
	 */
	public static JSONObject createJsonFromMap(Map<?, ?> map) throws JSONException {

		JSONObject json = new JSONObject();
		
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Keys must be Strings: any other key type fails this cast with ClassCastException,
			// and a null key is rejected with NullPointerException before anything is put.
			String key = (String)entry.getKey();
			if (key == null) {throw new NullPointerException();}
			
			json.put(key, createJsonValue(entry.getValue()));
		}
		
		return json;
	}

//---------------------------------------------------------------------------
	
	/**
	 * Map / List / String / Number / Boolean から JSON に変換可能なものを生成します。
	 * 
	 * @return JSONObject / JSONArray / String / Number / Boolean / JSONObject.NULL
	 */
	public static Object createJsonValue(Object value) throws JSONException {
		
		Object result;
		
		if ( value instanceof String
		  || value instanceof Number
		  || value instanceof Boolean) {
			
			result = value;
			
		} else if (value instanceof List) {
			
			JSONArray array = new JSONArray();
			result = array;

			@SuppressWarnings("rawtypes")
			List list = (List)value;
			for (Object item : list) {
				array.put(createJsonValue(item));
			}
			
		} else if (value instanceof Map) {
			
			result = createJsonFromMap((Map<?, ?>) value);
			
		} else if (value == null) {
			
			result = JSONObject.NULL;
			
		} else {
			
			// A value of any other type trips this assertion only when assertions are enabled;
			// otherwise it is written as JSON null.
			assert(false);
			result = JSONObject.NULL;
		}
		
		return result;
	}

//---------------------------------------------------------------------------

	/**
	 * JSON から Map を生成します。
	 */
	public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException {

		Map<String, Object> dic = new HashMap<String, Object>();
		createMapFromJson(json, dic);
		return dic;
	}

//---------------------------------------------------------------------------

	/**
	 * JSON の中身を Map に反映します。
	 */
	public static void createMapFromJson(JSONObject json, Map<String, Object> dic) throws JSONException {

		for (Iterator<?> itr = json.keys(); itr.hasNext(); ) {
			String key = (String)itr.next();
			Object value = null;
			// Checking isNull first turns both a JSON null and a missing value into Java null, so
			// JSONObject.NULL never reaches the map for an object member.
			if (!json.isNull(key)) {
				value = json.opt(key);
			}
			
			dic.put(key, jsonValueToObject(value));
		}
	}
	
//---------------------------------------------------------------------------
	
	/**
	 * JSON 値をオブジェクトに変換します。
	 */
	public static Object jsonValueToObject(Object v) throws JSONException {
		
		Object result;
		
		if (v == null) {
			
			result = null;
			
		} else if (v instanceof JSONObject) {
			
			result = createMapFromJson((JSONObject)v);
			
		} else if (v instanceof JSONArray) {
			
			JSONArray array = (JSONArray)v;
			// The list is presized to the array length, and each element is converted recursively,
			// so nested arrays become nested ArrayLists.
			ArrayList<Object> list = new ArrayList<Object>(array.length());
			result = list;
			
			for (int i = 0; i < array.length(); i++) {
				list.add(jsonValueToObject(array.get(i)));
			}
			
		} else {
			
			result = v;
		}
		
		return result;
	}

//---------------------------------------------------------------------------

}
