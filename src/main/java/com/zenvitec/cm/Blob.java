/*
 * Holds a byte array together with its MIME type; the array is stored and returned as given, and
 * only the type can be replaced later.
 */
package com.zenvitec.cm;

/**
 * MIME タイプ付きのバイナリデータ.
 */
public class Blob {
	private byte[] _data;
	private String _mimeType;
	
	public Blob(byte[] data, String mimeType) {
		_data = data;
		_mimeType = mimeType;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	public String getMimeType() {
		return _mimeType;
	}
	
	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}
	
	public String toString() {
		// Null data is shown as length 0.
		return "Blob{"
				+ "mimeType=" + _mimeType
				+ ", length=" + ((_data != null) ? _data.length : 0)
				+ '}';
	}
}
