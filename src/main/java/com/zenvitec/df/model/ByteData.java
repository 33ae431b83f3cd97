/*
 * Growable byte buffer: a backing array plus a logical length that can be shorter than the array.
 * The append methods grow the array through setLength and then copy bytes in, and removeBytes
 * shifts the tail down. The UTF-8 helpers write zero-terminated strings, and the reader advances
 * an offset that the caller holds.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.mutable.MutableInt;

import java.io.UnsupportedEncodingException;

public class ByteData {
	private byte[] data;
	private int length;
	
	public ByteData() {
		data = new byte[32];
		length = 0;
	}
	
	/**
	 * Copies the input, so later changes to the caller's array do not show here.
	 */
	public ByteData(byte[] data) {
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		length = data.length;
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * Growth example: with an array of 32 and a request for 40, the expansion is 8, under 1MB, so
	 * it becomes 80-32=48 and the new array holds 80. A request of 600000 gives 1199968, which is
	 * capped at 1048576. Shrinking changes only the length and keeps the array.
	 */
	public void setLength(int	length) {
		int currentLength = data.length;
		if (currentLength < length) {
			int expansionLength = length - currentLength;
			// Small growth expands toward twice the requested length, capped at 1MB.
			// Growth of 1MB or more expands exactly as needed.
			if (expansionLength < 1048576) {
				expansionLength = length*2 - currentLength;
				if (expansionLength > 1048576) {
					expansionLength = 1048576;
				}
			}
			byte[] newData = new byte[currentLength + expansionLength];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		this.length = length;
	}
	
	/**
	 * Returns the backing array itself. It may be longer than getLength, and growth later swaps in
	 * a new array.
	 */
	public byte[] getByteArray() {
		return data;
	}
	
	public void appendByte(byte aByte) {
		int lengthOld = getLength();
		setLength(getLength() + 1);
		data[lengthOld] = aByte;
	}
	
	public void appendBytes(byte[] bytes) {
		int lengthOld = getLength();
		setLength(getLength() + bytes.length);
		System.arraycopy(bytes, 0, data, lengthOld, bytes.length);
	}
	
	public void appendBytes(byte[]	bytes, int offset, int length) {
		int lengthOld = getLength();
		setLength(getLength() + length);
		System.arraycopy(bytes, offset, data, lengthOld, length);
	}
	
	/**
	 * Offset and length are clamped to the content. With a length of 10, removeBytes(8,5) removes
	 * only bytes 8 and 9.
	 */
	public void removeBytes(int offset, int length) {
		if (offset > this.length) offset = this.length;
		if (offset + length > this.length) length = this.length - offset;
		if (length > 0) {
			System.arraycopy(data, offset + length, data, offset, this.length - offset - length);
			setLength(this.length - length);
		}
	}
	
	public void appendZeroTerminatedUTF8String(String string) {
		byte[] utf8String = null;
		
		try {
			utf8String = string.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			throw new CmException("MD0012", "UTF-8 is unsupported", ex);
		}
		
		appendBytes(utf8String);
		appendByte((byte)0);
	}
	
	static public String readZeroTerminatedUTF8String(byte[] data, MutableInt offsetRef) {
		
		// Decodes from offset up to the first zero byte and moves offsetRef past that zero. For
		// example, 'a','b',0 at offset 0 gives "ab" with offset 3. With no zero byte, it throws.
		int offset = offsetRef.getValue();
		int length = data.length;
		for (int ix = offset; ix < length; ix++) {
			if (data[ix] == 0) {
				try {
					offsetRef.setValue(ix + 1);
					return new String(data, offset, ix - offset, "UTF-8");
				}
				catch (UnsupportedEncodingException ex) {
					throw new CmException("MD0013", "UTF-8 is unsupported", ex);
				}
			}
		}
		
		throw new CmException("MD0014", "not zero-terminated");
	}
}
