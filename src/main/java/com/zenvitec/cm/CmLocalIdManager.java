/*
 * Process-wide singleton that builds local identifiers and tracks which identifiers are currently
 * locked. Each generated id combines an escaped type name, one random UUID shared by the instance,
 * and a counter that rises by one per id, so every id differs while the type text stays inside its
 * brackets. The lock set is a plain HashSet guarded by synchronized(this), and lockId, unlockId
 * and isLockId each take that same monitor.
 */
package com.zenvitec.cm;

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public class CmLocalIdManager {


	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static CmLocalIdManager sInstance = new CmLocalIdManager();
	public static CmLocalIdManager getInstance() { return sInstance; }

	private CmLocalIdManager() {};
	
//---------------------------------------------------------------------------
	
	/** ローカルIDのプレフィックス */
	private final String LOCAL_ID_PREFIX = "__localId_";

	/** SUBIDのプレフィックス */
	private final String SUBID_PREFIX = "__subId_v2_";

	/** SUBIDカテゴリ-の規定値 */
	private final String SUBID_CATEGORY_DEFAULT = "default";

	/** ROOTIDカテゴリ-の規定値 */
	private final String ROOTID_CATEGORY_DEFAULT = "note";
	
//---------------------------------------------------------------------------
	
	/**
	 * UUID
	 */
	private String m_uuid = null;
	
	/**
	 * カウンタ
	 */
	private long m_counter = 0;
	
	/**
	 * ロックされているIdの管理
	 * このオブジェクトは、必ずsynchronized(this)を明示的に指定することでロックして使うこと！
	 */
	private HashSet<String> m_lockContext = new HashSet<String>();
	
//---------------------------------------------------------------------------
	
	/**
	 * ランダムなIDを生成します。
	 * 
	 * @return ID
	 */
	public static String generateRandomId() {

		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
//---------------------------------------------------------------------------
	
	/**
	 * UUIDの後に追加する文字列をエスケープします。
	 * 
	 * @return エスケープした文字列
	 */
	public static String escapeString(String str) {

		// The search strings are regular expressions, so metacharacters are backslash-escaped. "%"
		// is replaced first so that percent signs inserted by later replacements are not encoded
		// again. Because "[" and "]" are encoded, an escaped type can never close the brackets
		// used in the id format.
		String[] oldStrings = { "%", "!", "\\*", "'", "\\(", "\\)", ";", ":", "@", "&", "=", "\\+", "\\$", ",", "/", "\\?", "#", "\\[", "\\]", "\"" };
		String[] newStrings = { "%25", "%21", "%2A", "%27", "%28", "%29", "%3B", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%2F", "%3F", "%23", "%5B", "%5D", "%22" };
		
		String result = str;
		for (int i = 0; i < oldStrings.length; i++) {
			
			result = result.replaceAll(oldStrings[i], newStrings[i]);
		}
		
		return result;
	}

//---------------------------------------------------------------------------
	
	/**
	 * UUIDの後に追加する文字列（エスケープされたもの）をアンエスケープします。
	 * 
	 * @return アンエスケープ文字列
	 */
	public static String unescapeString(String str) {
		
		// Here the encoded forms are the patterns and the plain characters are the replacement
		// text. In replacement text "$" has a special meaning, so it is written escaped.
		String[] newStrings = { "%", "!", "*", "'", "(", ")", ";", ":", "@", "&", "=", "+", "\\$", ",", "/", "?", "#", "[", "]", "\"" };
		String[] oldStrings = { "%25", "%21", "%2A", "%27", "%28", "%29", "%3B", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%2F", "%3F", "%23", "%5B", "%5D", "%22" };
		
		String result = str;
		for (int i = 0; i < oldStrings.length; i++) {
			
			result = result.replaceAll(oldStrings[i], newStrings[i]);
		}
		
		return result;
	}

//---------------------------------------------------------------------------
	
	/**
	 * UUIDを取得します。
	 */
	private String getUuid() {
		
		String uuid;
		synchronized (this) {
			// A new UUID is drawn only while the counter is still 0. The generate methods call
			// this before getCounter, so the first id creates the UUID and every later id reuses
			// it. For example, two root ids with a null type give "__localId_[note]_[uuid]_1" and
			// then "..._2" with the same UUID; sub ids place the UUID before the type.
			if (m_counter == 0 || m_uuid == null) {
				m_uuid = generateRandomId();
			}
			uuid = m_uuid;
		}
		return uuid;
	}

//---------------------------------------------------------------------------
	
	/**
	 * カウンタ取得します。
	 */
	private long getCounter() {

		long counter;
		synchronized ( this) {
			
			// The increment happens under the lock, so concurrent callers each get a distinct
			// value; the first value handed out is 1.
			m_counter++;
			counter = m_counter;
		}
		
		return counter;
	}
	
//---------------------------------------------------------------------------
	
	/**
	 * ROOTIDを生成します。
	 */
	public String generateRootId(String idType) {
		
		// typeをきれいにする（エスケープ済み）
		String cleanType = escapeString((idType != null) ? idType : ROOTID_CATEGORY_DEFAULT);

		// uuidを取り出します。
		String uuid = getUuid();
		
		// counterを取り出します。
		long counter = getCounter();
		
		// ルートIDを生成します。
		return String.format(Locale.US, "%s[%s]_[%s]_%d", LOCAL_ID_PREFIX, cleanType, uuid, counter);
	}

//---------------------------------------------------------------------------
	
	/**
	 * SUBIDを生成します。
	 */
	public String generateSubIdWithType(String typeName) {
		
		// typeNameをきれいにする（エスケープ済み）
		String cleanTypeName = escapeString((typeName != null) ? typeName : SUBID_CATEGORY_DEFAULT);

		// uuidを取り出します。
		String uuid = getUuid();
		
		// counterを取り出します。
		long counter = getCounter();
		
		// サブIDを生成します。
		return String.format(Locale.US, "%s[%s]_[%s]_%d", SUBID_PREFIX, uuid, cleanTypeName, counter);
	}

//---------------------------------------------------------------------------
	
	/**
	 * Idをロックします。
	 */
	public boolean lockId(String idstr) {

		boolean success = false;
		
		if (idstr == null) {
			// 密かにエラーなのでadviceを出しておく!!
			CmLog.warn("lockId is nil! return NO...");
		} else {
			synchronized(this) {
				// The test and the insert happen under one lock, so for a given id only one caller
				// gets true until unlockId removes it. A null id returns false after a warning.
				if (!m_lockContext.contains(idstr)) {
					m_lockContext.add(idstr);
					success = true;
				}
			}
		}
		
		return success;
	}

//---------------------------------------------------------------------------
	
	/**
	 * Idをロック解除します。
	 */
	public void unlockId(String idstr) {

		if (idstr == null) {
			// 密かにエラーなのでadviceを出しておく!!
			CmLog.warn("unlockId is nil! return NOP...");
		} else {
			synchronized(this) {
				// Removing an id that is not locked changes nothing.
				m_lockContext.remove(idstr);
			}
		}
	}

//---------------------------------------------------------------------------
	
	/**
	 * Idがロックされているかをチェックします。
	 */
	public boolean isLockId(String idstr) {

		boolean locked = false;
		
		if (idstr == null) {
			// 密かにエラーなのでadviceを出しておく!!
			CmLog.warn("lockId is nil! return NO...");
		} else {
			// The result is only a snapshot: another thread may lock or unlock the id as soon as
			// the monitor is released.
			synchronized(this) {
				if (m_lockContext.contains(idstr)) {
					locked = true;
				}
			}
		}
		
		return locked;
	}

//---------------------------------------------------------------------------
	
	// 何もしません。
	public void setReserveSubId(String subidType, int length) {
		
	}
	
//---------------------------------------------------------------------------
	
	// 何もしません。
	public void endReserveSubId(String subidType) {
		
	}

}
