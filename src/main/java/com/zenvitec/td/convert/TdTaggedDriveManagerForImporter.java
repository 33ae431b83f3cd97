/*
 * Turns each JSON object of an exported TD_MASTER array into a map of strings and writes it with
 * updateTaggedDriveMaster, all in one transaction per call. Values become text: strings as they
 * are, integers in decimal, doubles with at most three fraction digits, booleans as 1 or 0, and
 * JSON nulls dropped. Any failure rolls back the whole array and is reported as SQLError or
 * UnexpectedError, chosen by the exception message.
 */
package com.zenvitec.td.convert;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.TdTaggedDriveManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class TdTaggedDriveManagerForImporter extends TdTaggedDriveManager {
	/**
	 * Returns ParamError for a null or missing dbFile and NoError when every record was written.
	 */
	TdErrorCode setTaggedDriveMasterAll(File dbFile, JSONArray recordList) {
		TdErrorCode result;
		if(dbFile != null && dbFile.exists()) {
			// OK
			result = TdErrorCode.NoError;
		} else {
			// dbFileが指定されていないか存在しない
			return TdErrorCode.ParamError;
		}

		TdTaggedDriveDAO dao = new TdTaggedDriveDAO(dbFile.getAbsolutePath());
		try {
			// DBオープン
			dao.openDB();

			dao.beginTransaction();
			// records.
			for (int i = 0; i < recordList.length(); i++) {
				// record
				JSONObject obj = recordList.getJSONObject(i);

				HashMap<String, String> data = new HashMap<String, String>();
			    // obj(JSONObject)からdata(HashMap)に変換
			    Iterator<String> it = obj.keys();
			    DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
			    while(it.hasNext()) {
			    	String key = it.next();
			    	Object value = obj.opt(key);
			    	// opt returns null only for an absent key. A JSON null is a non-null object
			    	// and is skipped here as well.
			    	if(value == null || JSONObject.NULL.equals(value)) {
			    		continue;
			    	}
			    	if(value instanceof String) {
			    		data.put(key, (String)value);
			    	} else if(value instanceof Number) {
			    		// CODE is cast straight to Integer, so a CODE parsed as Long or Double
			    		// throws ClassCastException and rolls back the whole array.
			    		if("CODE".equals(key)) {
			    			// 整数
			    			Integer d = (Integer)value;
			    			data.put(key, d.toString());
			    		} else if(value instanceof Integer) {
			    			// 整数
			    			Integer igr = (Integer)value;
			    			data.put(key, igr.toString());
			    		} else if(value instanceof Double){
			    			Double d = (Double)value;
			    			// The pattern #.### keeps at most three fraction digits and drops
			    			// trailing zeros, so 3.0 is stored as 3.
			    			data.put(key, df.format(d));
			    		} else {
			    			// Other number types, such as Long or BigDecimal, are stored through
			    			// toString.
			    			data.put(key, value.toString());
			    		}
			    	} else if(value instanceof Boolean) {
			    		data.put(key, ((Boolean)value) ? "1" : "0");
			    	} else {
			    		// Nested objects and arrays are stored as their JSON text.
			    		data.put(key, value.toString());
			    	}
			    }

				dao.updateTaggedDriveMaster(data);
			}
			// The commit comes only after every record was updated, so one bad record leaves none
			// of this array applied.
			dao.commit();
		} catch(Exception ex) {
			TdUtils.rollbackQuietly(dao);
			// The SQLError case depends on DAO exceptions whose message starts with
			// TdTaggedDriveDAO::; any other message, or a null one, counts as unexpected.
			if(ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
				// データベースエラー
				CmLog.error("[TdTaggedDriveManagerForImporter] :: ERROR setTaggedDriveMasterAll: SQL error.");
				result = TdErrorCode.SQLError;
			} else {
				// 予期せぬエラー
				CmLog.error("[TdTaggedDriveManagerForImporter] :: ERROR setTaggedDriveMasterAll:" + ex.getMessage());
				result = TdErrorCode.UnexpectedError;
			}
			return result;
		} finally {
			if(dao != null) {
				dao.closeDBQuietly();
			}
		}
		return result;
	}
}
