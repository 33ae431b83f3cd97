/*
 * Converts author information (user id, room id, action time) between NtAuthorInfo and two other
 * forms: a binary record read or written through a DataArchiver, and a keyed map for undo data.
 * The binary record is a 4-byte size prefix followed by a body holding a version number and the
 * three fields. Reading checks the version and then always moves the read pointer past the body,
 * so a record with an unknown version is skipped without losing the stream position.
 */
package com.zenvitec.un.text.util;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.nt.NtAuthorInfo;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class NtAuthorInfoUtil {

	// ----- member variables

	private static int MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_INITIAL = 1;

	/**
	 * Written first in the body and compared on read; any other version makes the reader skip the
	 * fields.
	 */
	private static int MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT = MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_INITIAL;
	
	
	// ----- constants

	// (for undo data dictionary keys)
	/** UndoDataの辞書オブジェクトからNtAuthorInfoを復元するのに利用するキー */
	public static String UNDODATAKEY_PLIST_AI_USERID = "authorInfoUserId";	// value is JSON string
	public static String UNDODATAKEY_PLIST_AI_ROOMID = "authorInfoRoomId";	// value is JSON string
	public static String UNDODATAKEY_PLIST_AI_ACTIONTIME = "authorInfoActionTime";	// value is JSON number
	
	// ----- public methods
	
	/**
	 * データをシリアライズ／デシリアライズする
	 * @param src シリアライズ／デシリアライズの対象
	 * @param ar データのシリアライズ／デシリアライズを行うアーカイバインスタンス
	 * @return 読み書きしたバイト数
	 */
	public static int serialize(NtAuthorInfo src, DataArchiver ar)
	{
		int result = 0;
		
		if (ar.isStoring())
		{
			// 保存
			ar.switchDataToTemporary(); 
			int sz = 0;
			
			// クラスのバージョン
			sz += ar.writeInt32(MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT);
			
			sz += ar.writeString(src.getUserId());
			sz += ar.writeString(src.getRoomId());
			sz += ar.writeFloat64(src.getActionTimeInUnixTimestamp());
			
			// The body went to a temporary buffer so its byte count is known before the size
			// prefix is written to the main stream.
			ByteArrayOutputStream temporaryData = ar.switchDataBackToMain(); 
			// The written value is the body size, evaluated before the addition, while the
			// returned total also includes the prefix, matching the sz+4 computed on read.
			sz += ar.writeInt32(sz);
			ar.appendData(temporaryData); 
			
			result = sz;
		}
		else
		{
			int sz = ar.readInt32() ;
			int read_pos = ar.getReadPointer(); 
			
			if(0<sz) {
				// クラスのバージョン
				int version = ar.readInt32();
				
				// 現行バージョン以外は未対応データなので処理をスキップする
				if(MMJNT_AUTHORINFO_SERIALIZE_COMPATIBILITYVER_CURRENT==version) {
					src.setUserId(ar.readString());
					src.setRoomId(ar.readString());
					src.setActionTime(ar.readFloat64());
				}
			}
			// Seeking from the position just after the prefix skips exactly the body, whether or
			// not the version matched and the fields were read.
			ar.setReadPointer(read_pos+sz);
			result = sz+4 ; //4byteはintの書き込みサイズ: ar.writeInt32(sz);とのバランスのため
		}
		return result;
	}
	
	/**
	 * JSON を用いてデータをシリアライズする(保存完了後のUndoデータ)
	 * @param src シリアライズ対象
	 * @return シリアライズ結果の辞書
	 */
	public static Map<String, Object> encodeToJSONDictionary(NtAuthorInfo src)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// Null ids are left out of the map, and init reads a missing key back as null.
		if(null != src.getUserId())
			data.put(UNDODATAKEY_PLIST_AI_USERID,src.getUserId());
		if(null != src.getRoomId())
		data.put(UNDODATAKEY_PLIST_AI_ROOMID, src.getRoomId());
		// The action time is always stored, as the value of getActionTimeInUnixTimestamp.
		data.put(UNDODATAKEY_PLIST_AI_ACTIONTIME, src.getActionTimeInUnixTimestamp());
		return data;
	}
	
	/**
	 * JSONDecodeされたデータを元にNtAuthorInfoのインスタンス初期化を行う
	 * @param src 初期化対象
	 * @param jsonDic JSONDecodeされたデータ
	 * @return 初期化したsrc
	 */
	public static NtAuthorInfo init(NtAuthorInfo src, Map<String, Object> jsonDic)
	{
		src.setUserId((String) jsonDic.get(UNDODATAKEY_PLIST_AI_USERID));
		src.setRoomId((String) jsonDic.get(UNDODATAKEY_PLIST_AI_ROOMID));
		src.setActionTime(CmUtils.toDouble( jsonDic.get(UNDODATAKEY_PLIST_AI_ACTIONTIME)));
		return src;
	}


}
