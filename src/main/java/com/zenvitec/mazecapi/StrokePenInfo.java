/*
 * Pairs a pen ID and an ink ID string, either of which may be null, with value equality so
 * identical pairs count as one entry in hash sets.
 */
package com.zenvitec.mazecapi;

/**
 * ペン識別情報<br>
 * ペンIDとインクID
 */    
public class StrokePenInfo {
	private String _penId;
	private String _inkId;
	
	/**
	 * @param penId ペンID 
	 * @param inkId インクID 
	 */
	public StrokePenInfo(String penId, String inkId) {
		_penId = penId;
		_inkId = inkId;
	}
	
	/**
	 * ペンIDを返します
	 *
	 * @return ペンID
	 */
	public String getPenID() {
		return _penId;
	}
	
	/**
	 * インクIDを返します
	 *
	 * @return インクID
	 */
	public String getInkID() {
		return _inkId;
	}
 
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof StrokePenInfo)) { return false; }
		StrokePenInfo pi = (StrokePenInfo)o;
		// The reference check lets two nulls, or the same string, pass first; only then does a
		// single null mean inequality, so equals is called only with both non-null.
		if (_penId != pi._penId) {
			if (_penId == null || pi._penId == null) {
				return false;				
			}
			else {
				if (!_penId.equals(pi._penId)) {
					return false;
				}
			}
		}
		if (_inkId != pi._inkId) {
			if (_inkId == null || pi._inkId == null) {
				return false;				
			}
			else {
				if (!_inkId.equals(pi._inkId)) {
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// A null ID adds nothing to the XOR, so a pair of two nulls hashes to 0.
		int h = 0;
		if (_penId != null) {
			h ^= _penId.hashCode();
		}
		if (_inkId != null) {
			h ^= _inkId.hashCode();
		}
		return h;
	}
}
