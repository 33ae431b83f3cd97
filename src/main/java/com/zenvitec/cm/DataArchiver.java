/*
 * Serializes values into an in-memory byte stream, or parses them back from a byte array, using
 * little-endian fixed-size numbers, tagged strings and zero padding to even lengths. The
 * constructor picks the mode: writing, where data is non-null, or reading, where readonlyData
 * wraps the given bytes. Each public write or read method checks the mode first. While writing,
 * switchDataToTemporary and switchDataBackToMain keep a stack of streams, so a block can be built
 * on its own, taken back, and appended to the outer stream with appendData.
 */
package com.zenvitec.cm;

import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.ListUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataArchiver {
	//
	// サブタイプ
	//
	// 文字列の長さ。int
	// 文字列(1の場合)。サイズは文字列のバイト数+2桁アライメントまで。
	private static final short MMJEDDATAARCHIVE_STRENCODING_NULL = 0x0000;
	/**
	 * String tags written as the 16-bit prefix by writeString and matched by readString: tag 0
	 * marks a null string with nothing after it, and tag 1 marks UTF-8 bytes preceded by a 32-bit
	 * byte count.
	 */
	private static final short MMJEDDATAARCHIVE_STRENCODING_UTF8 = 0x0001;
	
	/**
	 * Stream currently written to; null marks an archiver in reading mode.
	 */
	private ByteArrayOutputStream data;
	/**
	 * Streams set aside by switchDataToTemporary, most recent last; switchDataBackToMain restores
	 * from the end.
	 */
	private ArrayList<ByteArrayOutputStream> dataAvoidStack;
	/**
	 * Read view over the caller's array; null in writing mode.
	 */
	private ByteBuffer readonlyData;
	
	//
	// コンストラクタ
	//

	public DataArchiver() {
		data = new ByteArrayOutputStream();
		dataAvoidStack = new ArrayList<ByteArrayOutputStream>();
		readonlyData = null;
	}
	
	public DataArchiver(byte[] buffer, int index, int count){
		data = null;
		dataAvoidStack = null;
		// ByteBuffer.wrap starts the position at index and the limit at index + count, so read
		// pointers are absolute offsets into buffer, not offsets from index.
		readonlyData = ByteBuffer.wrap(buffer, index, count);
	}
	
	//
	// Storing / Parsing
	//
	
	public boolean isStoring(){
		return data != null;
	}

	public ByteArrayOutputStream getWrittenData(){
		return data;
	}
	
	// Queries
	
	public int getLength(){
		// Size of the current stream, which is the temporary one while a switch is active.
		return data.size();
	}
	
	public boolean switchDataToTemporary(){
		boolean ret = false;

		// Pushes the current stream before replacing it, so nested switches restore in reverse
		// order.
		dataAvoidStack.add(data);
		data = new ByteArrayOutputStream();
		
		if(data != null){
			ret = true;
		} else {
			// AvoidDataから一つ取り出す。
			data = ListUtils.getLast(dataAvoidStack);
			if(data != null){
				dataAvoidStack.remove(dataAvoidStack.size() - 1);
			}
		}

		return ret;
	}
	
	public ByteArrayOutputStream switchDataBackToMain(){
		// Returns the stream written since the matching switch and makes the previous one current
		// again.
		ByteArrayOutputStream data = this.data;
		this.data = ListUtils.getLast(dataAvoidStack);
		
		if(this.data != null){
			dataAvoidStack.remove(dataAvoidStack.size() - 1);
		}
		
		return data;
	}
	
	
	public int appendData(ByteArrayOutputStream data){
		int ret = 0;
		if(this.data != null && data != null){
			try {
				// Copies the whole source stream into the current one; the source keeps its
				// contents.
				data.writeTo(this.data);
			} catch (IOException e) {
			}
			ret = data.size();
			// Pads odd lengths with one zero byte so every appended block ends on an even offset;
			// for a 5-byte block 6 bytes are written and 6 is returned.
			if((ret & 0x01) != 0) {
				this.data.write(0);
				ret++;
			}
		}
		
		return ret;
	}

	public int appendData(byte[] data){
		int ret = 0;
		if(this.data != null && data != null){
			ret = data.length;
			this.data.write(data, 0, ret);
			
			// Same even padding as the stream overload: 3 bytes in gives 4 written and a return of
			// 4.
			if((ret & 0x01) != 0) {
				this.data.write(0);
				ret++;
			}
		}
		
		return ret;
	}

	public byte[] readData(int readLength){
		if(readonlyData == null){
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		// Rejects negative lengths and lengths past the limit before any byte is consumed, so a
		// rejected read leaves the position unchanged.
		if(readLength < 0 || readLength > readonlyData.remaining()){
			throw new CmException("MMJEdDataArchiverReadError: invalid data length.");
		}

		byte[] buffer = new byte[readLength];
		readonlyData.get(buffer, 0, readLength);
		// Skips the pad byte that appendData adds after an odd-length block, keeping the position
		// aligned with the writer's layout.
		if((readLength & 0x01) != 0) {
			readonlyData.get();
		}
		
		return buffer;
	}

	// 以下write系。
	
	public int writeInt16(short intValue){
		if(!isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}
		
		int lengthToWrite = 2;

		// BytesUtils writes the value little-endian; two bytes already keep even alignment, so no
		// padding follows.
		BytesUtils.writeSInt16LE(data, intValue);

		return lengthToWrite;
	}

	public int writeInt32(int intValue){
		if(!isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}
		
		int lengthToWrite = 4;
		

		BytesUtils.writeSInt32LE(data, intValue);

		return lengthToWrite;
	}

	public int writeFloat32(float floatValue){
		if(!isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}
		
		int lengthToWrite = 4;

		BytesUtils.writeFloat32LE(data, floatValue);

		return lengthToWrite;
	}

	public int writeFloat64(double floatValue){
		if(!isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}
		
		int lengthToWrite = 8;

		BytesUtils.writeFloat64LE(data, floatValue);

		return lengthToWrite;
	}

	public int writeString(String stringValue){
		if(!isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}
		
		int lengthWrote;
		
		lengthWrote = writeStringWithUTF8(stringValue);
		
		return lengthWrote;
	}
	
	private int writeStringWithUTF8(String stringValue){
		int lengthWrote;

		if(stringValue == null){
			lengthWrote = writeInt16(MMJEDDATAARCHIVE_STRENCODING_NULL);
		} else {
			byte[] utf8String;
			try{
				utf8String = stringValue.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e){
				throw new CmException("throws UnsupportedEncodingException in DataArchiver.writeStringWIthUTF8.");
			}
			
			int strLength = utf8String.length;
			// Rounds up to even: 3 bytes give 4, and 4 stay 4.
			int buffLength = (strLength + 0x1) & 0xFFFFFFFE;
			
			lengthWrote = writeInt16(MMJEDDATAARCHIVE_STRENCODING_UTF8);

			lengthWrote += writeInt32(strLength);

			data.write(utf8String, 0, strLength);
			if(buffLength > strLength){
				data.write(0x0);
			}
			
			// Counts the padded length, so "abc" returns 2 + 4 + 4 = 10, while a null string
			// returns 2.
			lengthWrote += buffLength;
		}
		
		return lengthWrote;
	}

	// 以下read系。
	
	public short readInt16(){
		if(isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}
		
		byte[] buffer = new byte[2];
		// Consumes two bytes from the current position with no padding skipped; ByteBuffer.get
		// throws BufferUnderflowException if fewer remain.
		readonlyData.get(buffer, 0, 2);
		return BytesUtils.readSInt16LE(buffer, 0);
	}

	public int readInt32(){
		if(isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}
		
		byte[] buffer = new byte[4];
		readonlyData.get(buffer, 0, 4);
		return BytesUtils.readSInt32LE(buffer, 0);
	}

	public float readFloat32(){
		if(isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}
		
		byte[] buffer = new byte[4];
		readonlyData.get(buffer, 0, 4);
		return BytesUtils.readFloat32LE(buffer, 0);
	}

	public double readFloat64(){
		if(isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}
		
		byte[] buffer = new byte[8];
		readonlyData.get(buffer, 0, 8);
		return BytesUtils.readFloat64LE(buffer, 0);
	}

	public String readString(){
		if(isStoring()){
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}
		
		String retString = null;
		
		// The 16-bit tag decides how the rest is read; a tag other than 0 or 1 returns null after
		// consuming only the tag.
		short encodeFormat = readInt16();
				
		switch (encodeFormat) {
		
		case MMJEDDATAARCHIVE_STRENCODING_NULL:
			retString = null;
			break;
		case MMJEDDATAARCHIVE_STRENCODING_UTF8:
			retString = readStringUTF8();
			break;
		default:
			break;
		}
		
		return retString;
	}

	private String readStringUTF8(){
		int strLength = readInt32();
		// For a count such as 0x7FFFFFFF the addition overflows and buffLength turns negative,
		// which the check below rejects.
		int buffLength = (strLength + 0x1) & 0xFFFFFFFE;

		if(strLength < 0 || buffLength < 0 || buffLength > readonlyData.remaining()){
			throw new CmException("MMJEdDataArchiverReadError: invalid string length.");
		}

		byte[] buffer = new byte[buffLength];
		// Reads the padded length so the position lands after the pad byte, but decodes only
		// strLength bytes.
		readonlyData.get(buffer, 0, buffLength);
		
		String retStr;
		try{
			retStr = new String(buffer, 0, strLength, "UTF-8");
		} catch (UnsupportedEncodingException e){
			throw new CmException("throws UnsupportedEncodingException in DataArchiver.readStringUTF8.");
		}
		
		return retStr;
	}
	
	//
	// Properties
	//
	
	/*!@property readPointer
	 @abstract Get/set read pointer of the archiver.*/
	public int getReadPointer(){
		// Absolute position in the wrapped array, as set up by the reading constructor.
		return readonlyData.position();
	}
	
	/**
	 * Takes an absolute offset; ByteBuffer.position throws IllegalArgumentException if it is
	 * negative or past the limit. The Buffer cast binds the call to Buffer.position(int) rather
	 * than ByteBuffer's covariant override.
	 */
	public void setReadPointer(int pointer){
		((Buffer) readonlyData).position(pointer);
	}
	
}
