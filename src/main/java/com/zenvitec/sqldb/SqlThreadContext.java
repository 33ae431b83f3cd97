/*
 * Keeps the auto-commit and transaction flags separately for each calling thread, stored by name
 * in a per-thread map created on first access.
 */
package com.zenvitec.sqldb;

import java.util.HashMap;
import java.util.Map;

class SqlThreadContext {

	// Methods

	SqlThreadContext () {
	}

	/**
	 * Clears only the calling thread's map, which returns its flags to their defaults.
	 */
	void clear () {
		Map<String, Object> map = this.context.get();
		map.clear();
	}

	/**
	 * Tells a flag that was explicitly stored apart from a default, because the getters return the
	 * same value in both cases.
	 */
	boolean containsKey (String name) {
		Map<String, Object> map = this.context.get();
		return map.containsKey(name);
	}

	// Attributes

	boolean isAutoCommit () {
		Map<String, Object> map = this.context.get();
		Boolean result = (Boolean) map.get(AUTO_COMMIT);
		// An unset flag defaults to true here, so a new thread runs in auto-commit mode. The two
		// begun flags default to false.
		return result != null ? result.booleanValue() : true;
	}

	void setAutoCommit (boolean autoCommit) {
		Map<String, Object> map = this.context.get();
		map.put(AUTO_COMMIT, Boolean.valueOf(autoCommit));
	}

	boolean isBegunUpdate () {
		Map<String, Object> map = this.context.get();
		Boolean result = (Boolean) map.get(BEGUN_UPDATE);
		return result != null ? result.booleanValue() : false;
	}

	void setBegunUpdate (boolean begun) {
		Map<String, Object> map = this.context.get();
		map.put(BEGUN_UPDATE, Boolean.valueOf(begun));
	}

	boolean isBegunTransaction () {
		Map<String, Object> map = this.context.get();
        Boolean result = (Boolean)map.get(BEGUN_TRANSACTION);
        return result != null ? result.booleanValue() : false;
	}

	void setBegunTransaction (boolean begun) {
		Map<String, Object> map = this.context.get();
		map.put(BEGUN_TRANSACTION, Boolean.valueOf(begun));
	}

	// Fields

	static final String BEGUN_UPDATE = "begunUpdate";
	static final String BEGUN_TRANSACTION = "begunTransaction";
	static final String AUTO_COMMIT = "autoCommit";
	/**
	 * This is an instance field, so two contexts give the same thread separate maps.
	 */
	private ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue () {
			return new HashMap<String, Object>();
		}
	};
}
