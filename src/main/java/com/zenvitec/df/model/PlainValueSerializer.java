/*
 * Encodes plain values (null, booleans, numbers, strings, lists, sets, string-keyed maps, blobs,
 * model references and point arrays) into a tagged little-endian byte stream and decodes them
 * again. Every value begins with one type byte, and containers recurse through writeValue and
 * readValue, so nesting of any depth round-trips. Reading moves one MutableInt cursor through the
 * recursive calls and checks each field's size against the rest of the buffer first, throwing
 * CmException on short or unknown data. Models are stored by ID only and resolved through the
 * manager passed to the constructor.
 */
package com.zenvitec.df.model;

import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.mutable.MutableInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//////////////////////////////////////////////////////////////////////
public class PlainValueSerializer
{
	//////////////////////////////////////////////////////////////////////
	private final static byte MMJMD_VALUETYPE_NULL				= (byte)'N';
	private final static byte MMJMD_VALUETYPE_FLOAT 			= (byte)'F';
	private final static byte MMJMD_VALUETYPE_DWORD 			= (byte)'D';
	private final static byte MMJMD_VALUETYPE_WORD				= (byte)'W';
	private final static byte MMJMD_VALUETYPE_BYTE				= (byte)'Y';
	private final static byte MMJMD_VALUETYPE_BOOLEAN 			= (byte)'B';
	private final static byte MMJMD_VALUETYPE_MODEL 			= (byte)'M';
	private final static byte MMJMD_VALUETYPE_STRING 			= (byte)'S';
	private final static byte MMJMD_VALUETYPE_BLOB 				= (byte)'L';
	private final static byte MMJMD_VALUETYPE_ARRAY				= (byte)'A';
	private final static byte MMJMD_VALUETYPE_SET				= (byte)'T';
	private final static byte MMJMD_VALUETYPE_OBJECT 			= (byte)'O';
	/**
	 * Only read for older data; writeValue never emits this tag, always the newer point-array tag
	 * below.
	 */
	private final static byte MMJMD_VALUETYPE_POINTARRAY_OLD  	= (byte)'P';// 旧形式のPointArray
	private final static byte MMJMD_VALUETYPE_POINTARRAY 		= (byte)'p';//0x70

	/**
	 * These codes are also the two-bit per-coordinate width fields inside the old point-array
	 * format.
	 */
	private static final int NUMBER_FLOAT = 0;
	private static final int NUMBER_BYTE = 1;
	private static final int NUMBER_WORD = 2;
	private static final int NUMBER_DWORD = 3;

	//////////////////////////////////////////////////////////////////////
	private IModelManager manager;

	//////////////////////////////////////////////////////////////////////
	public PlainValueSerializer(IModelManager manager) {
		this.manager = manager;
	}

	//////////////////////////////////////////////////////////////////////
	private int detectNumberType2(double value) {
		// Picks the narrowest signed width whose range holds the value: 100 gives byte, 300 word,
		// 70000 dword, and 3e9 float. NaN and infinities fail every comparison and stay float.
		int netype = NUMBER_FLOAT;
		if (-0x80 <= value && value <= 0x7f) {
			netype = NUMBER_BYTE;
		}
		else if (-0x8000 <= value && value <= 0x7fff) {
			netype = NUMBER_WORD;
		}
		else if (-0x80000000 <= value && value <= 0x7fffffff) {
			netype = NUMBER_DWORD;
		}
		return netype;
	}
	//////////////////////////////////////////////////////////////////////
	private int detectNumberType(Number number) {
		double value = number.doubleValue();
		int netype = detectNumberType2(value);
		if (netype != NUMBER_FLOAT) {
			// Rejects fractions that fit an integer range: 2.5 passes the byte range check, but
			// its intValue 2 differs from 2.5, so it is stored as a float.
			int intValue = number.intValue();
			if (intValue != value) {
				netype = NUMBER_FLOAT;
			}
		}
		return netype;
	}

	//////////////////////////////////////////////////////////////////////
	public ByteData writeValue(Object value) {
		ByteData data = new ByteData();
		writeValue(value, data);
		return data;
	}

	//////////////////////////////////////////////////////////////////////
	public Object readValue(byte[] data) {
		MutableInt pos = new MutableInt(0);
		return this.readValue(data, pos);
	}

	//////////////////////////////////////////////////////////////////////
	public void writeValue(Object value, ByteData data) {

		if (null == value) {
			// null
			data.appendByte(MMJMD_VALUETYPE_NULL);
		}
		else if (value instanceof Boolean) {
			// boolean
			byte boolValue = (byte)((Boolean)value? 1 : 0);
			byte[] bytes = new byte[] {
				MMJMD_VALUETYPE_BOOLEAN, boolValue
			};
			data.appendBytes(bytes);
		}
		else if (value instanceof Number) {
			// numbers
			int netype = detectNumberType((Number)value);
			byte[] buff;
			if (netype == NUMBER_BYTE) {
				buff = new byte[2];
				buff[0] = MMJMD_VALUETYPE_BYTE;
				buff[1] = ((Number)value).byteValue();
			}
			else if (netype == NUMBER_WORD) {
				buff = new byte[3];
				buff[0] = MMJMD_VALUETYPE_WORD;
				BytesUtils.writeSInt16LE(buff, 1, ((Number)value).shortValue());
			}
			else if (netype == NUMBER_DWORD) {
				buff = new byte[1 + 4];
				buff[0] = MMJMD_VALUETYPE_DWORD;
				BytesUtils.writeSInt32LE(buff, 1, ((Number)value).intValue());
			}
			else if (netype == NUMBER_FLOAT){
				buff = new byte[1 + 8];
				buff[0] = MMJMD_VALUETYPE_FLOAT;
				// The float tag is always followed by an 8-byte double, so Float values are
				// widened here.
				BytesUtils.writeFloat64LE(buff, 1, ((Number)value).doubleValue());
			}
			else {
				throw new RuntimeException();
			}
			data.appendBytes(buff);
		}
		else if (value instanceof String) {
			// string
			String sValue = (String)value;
			data.appendByte(MMJMD_VALUETYPE_STRING);
			data.appendZeroTerminatedUTF8String(sValue);
		}
		else if (value instanceof List<?>) {
			// array
			@SuppressWarnings("rawtypes")
			List aValue = (List)value;
			int count = aValue.size();
			byte[] buff = new byte[5];
			buff[0] = MMJMD_VALUETYPE_ARRAY;
			BytesUtils.writeUInt32LE(buff, 1, count);
			data.appendBytes(buff);
			for (int ix = 0; ix < count; ix++) {
				Object subValue = aValue.get(ix);
				writeValue(subValue, data);
			}
		}
		else if (value instanceof Set<?>) {
			// set
			Set aValue = (Set)value;
			int count = aValue.size();
			byte[] buff = new byte[5];
			buff[0] = MMJMD_VALUETYPE_SET;
			BytesUtils.writeUInt32LE(buff, 1, count);
			data.appendBytes(buff);
			// Elements are written in the set's iteration order; reading collects them into a
			// HashSet, so order is not kept.
			Iterator it = aValue.iterator();
			while (it.hasNext()) {
				Object subValue = it.next();
				writeValue(subValue, data);
			}
		}
		else if (value instanceof Map<?, ?>) {
			// dict (Object)
			Map<?, ?> dValue = (Map<?, ?>)value;
			// Layout is the tag, then for each entry a zero-terminated key followed by its value,
			// closed by one zero byte.
			data.appendByte(MMJMD_VALUETYPE_OBJECT);
			for (Object rawKey : dValue.keySet()) {
				// Keys must be Strings; any other key type fails this cast with a
				// ClassCastException.
				String key = (String)rawKey;
				data.appendZeroTerminatedUTF8String(key);
				Object subValue = dValue.get(rawKey);
				writeValue(subValue, data);
			}
			data.appendByte((byte)0);
		}
		else if (value instanceof Blob) {
			// blob
			Blob dValue = (Blob)value;
			data.appendByte(MMJMD_VALUETYPE_BLOB);
			String mimeType = dValue.getMimeType();
			if (mimeType == null) {
				// A null MIME type is stored as an empty string, so it reads back as an empty
				// string rather than null.
				mimeType = ""; 
		}
			data.appendZeroTerminatedUTF8String(mimeType);
			byte[] dValueData = dValue.getData();
			int dataSize = dValueData.length;

			byte[] dataSizeBuffer = new byte[4];
			BytesUtils.writeUInt32LE(dataSizeBuffer, 0, dataSize);
			data.appendBytes(dataSizeBuffer);
			data.appendBytes(dValueData);
		}
		else if (value instanceof IModel) {
			// model
			IModel mValue = (IModel)value;
			byte[] buff = new byte[5];
			buff[0] = MMJMD_VALUETYPE_MODEL;
			// Only the model ID is written; reading needs a manager that can look the same ID up
			// again.
			BytesUtils.writeUInt32LE(buff, 1, mValue.getModelID());
			data.appendBytes(buff);
		}
		else if (value instanceof PointArray) {
			// point array
			PointArray pntarray = (PointArray) value;
			data.appendByte(MMJMD_VALUETYPE_POINTARRAY);

			int size = pntarray.size();
			// Each point takes two 4-byte floats, so 3 points give a data size of 24 and 28 bytes
			// after the tag, counting the size field.
			int dataSize = 4*2*size;

			byte[] dataSizeBuffer = new byte[dataSize + 4];
			BytesUtils.writeUInt32LE(dataSizeBuffer, 0, dataSize);

			// 座標値をbyte化 ここから
			for( int i=0; i < size; i++){
				PointF pnt = pntarray.get(i);
				// Offsets skip the 4-byte size field at the start of this buffer; point i starts
				// at 4 + 8*i.
				BytesUtils.writeFloat32LE(dataSizeBuffer, 4+ i*8, pnt.x);//4+すでに書かれているbyteす
				BytesUtils.writeFloat32LE(dataSizeBuffer, 4+4+ i*8, pnt.y);
			}
			data.appendBytes(dataSizeBuffer);
		}
		else {
			CmLog.warn(""
				 + "\n"
				 + "================= WARNING ================\n"
				 + "//////////////////////////////////////////\n"
				 + "//////////////////////////////////////////\n"
				 + "\n"
				 + "value %s cannot be written.\n"
				 + "\n"
				 + "   PLEASE MAIL TO CORE TEAM NOW !!\n"
				 + "\n"
				 + "//////////////////////////////////////////\n"
				 + "//////////////////////////////////////////\n"
			     + "==========================================", String.valueOf(value));
			// Unsupported types are logged and written as null, so reading them back yields null
			// instead of failing.
			data.appendByte(MMJMD_VALUETYPE_NULL);
		}
	}

	//////////////////////////////////////////////////////////////////////
	private void checkAvailableSize(int length, int dataSize) {
		if (length < dataSize) {
			throw new CmException("MD0011", "InvalidDataException: data not found in buffer.");
		}
	}

	//////////////////////////////////////////////////////////////////////
	private void checkAvailableCount(int length, int count) {
		// A stored count above Integer.MAX_VALUE turns negative when cast to int and is rejected
		// here. Every element takes at least one byte, so a count larger than the remaining bytes
		// cannot be valid.
		if (count < 0 || length < count) {
			throw new CmException("MD0011", "InvalidDataException: data not found in buffer.");
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public Object readValue(byte[] data, MutableInt ptr) {

		int dataLen = data.length;
		int pos = ptr.getValue();
		
		Object value = null;

		// type
		checkAvailableSize(dataLen - pos, 1);
		int valuetype = data[pos]; pos += 1;
		ptr.setValue(pos);
		
		if (MMJMD_VALUETYPE_NULL == valuetype) {
			// null
		}
		else if (MMJMD_VALUETYPE_BOOLEAN == valuetype) {
			// boolean
			checkAvailableSize(dataLen - pos, 1);
			// Any non-zero byte reads as true, not only 1.
			value = data[pos] != 0? true : false; pos += 1;
			ptr.setValue(pos);
		}
		else if (MMJMD_VALUETYPE_BYTE == valuetype) {
			checkAvailableSize(dataLen - pos, 1);
			value = (int)data[pos]; pos += 1;
			ptr.setValue(pos);
		}
		else if (MMJMD_VALUETYPE_WORD == valuetype) {
			// short
			checkAvailableSize(dataLen - pos, 2);
			value = (int)BytesUtils.readSInt16LE(data, pos); pos += 2;
			ptr.setValue(pos);
		}
		else if (MMJMD_VALUETYPE_DWORD == valuetype) {
			// int
			checkAvailableSize(dataLen - pos, 4);
			value = BytesUtils.readSInt32LE(data, pos); pos += 4;
			ptr.setValue(pos);
		}
		else if (MMJMD_VALUETYPE_FLOAT == valuetype) {
			// double
			checkAvailableSize(dataLen - pos, 8);
			value = BytesUtils.readFloat64LE(data, pos); pos += 8;
			ptr.setValue(pos);
		}
		else if (MMJMD_VALUETYPE_STRING == valuetype) {
			// string
			value = ByteData.readZeroTerminatedUTF8String(data, ptr);
			pos = ptr.getValue();
		}
		else if (MMJMD_VALUETYPE_ARRAY == valuetype) {
			// array
			checkAvailableSize(dataLen - pos, 4);
			int count = (int)BytesUtils.readUInt32LE(data, pos); pos += 4;
			ptr.setValue(pos);
			checkAvailableCount(dataLen - pos, count);
			// The count has already been checked against the remaining bytes, so a corrupt count
			// cannot make this allocation larger than the buffer.
			ArrayList<Object> aValue = new ArrayList<Object>(count);
			for (int ix = 0; ix < count; ix++) {
				Object subValue = this.readValue(data, ptr);
				pos = ptr.getValue();
				aValue.add(subValue);
			}
			value = aValue;
		}
		else if (MMJMD_VALUETYPE_SET == valuetype) {
			// set
			checkAvailableSize(dataLen - pos, 4);
			int count = (int)BytesUtils.readUInt32LE(data, pos); pos += 4;
			ptr.setValue(pos);
			checkAvailableCount(dataLen - pos, count);
			HashSet<Object> aValue = new HashSet<Object>(count);
			for (int ix = 0; ix < count; ix++) {
				Object subValue = this.readValue(data, ptr);
				pos = ptr.getValue();
				aValue.add(subValue);
			}
			value = aValue;
		}
		else if (MMJMD_VALUETYPE_OBJECT == valuetype) {
			// dict
			HashMap<String, Object> dValue = new HashMap<String, Object>();
			checkAvailableSize(dataLen - pos, 1);
			// A zero byte where a key would start ends the map; the pos += 1 after the loop steps
			// over that terminator.
			while (data[pos] != 0) {
				String key = ByteData.readZeroTerminatedUTF8String(data, ptr);
				pos = ptr.getValue();
				Object subValue = this.readValue(data, ptr);
				pos = ptr.getValue();
				dValue.put(key, subValue);
			}
			pos += 1;
			ptr.setValue(pos);
			value = dValue;
		}
		else if (MMJMD_VALUETYPE_BLOB == valuetype) {
			// blob
			String mimeType = ByteData.readZeroTerminatedUTF8String(data, ptr);
			pos = ptr.getValue();
			checkAvailableSize(dataLen - pos, 4);
			int dataSize = (int)BytesUtils.readUInt32LE(data, pos); pos += 4;
			ptr.setValue(pos);
			// The blob length must fit in the remaining bytes exactly, since the data is copied
			// raw.
			checkAvailableCount(dataLen - pos, dataSize);
			
			byte[] dValueData = new byte[dataSize];
			System.arraycopy(data, pos, dValueData, 0, dataSize); pos += dataSize;
			ptr.setValue(pos);
			
			value = new Blob(dValueData, mimeType);
		}
		else if (MMJMD_VALUETYPE_MODEL == valuetype) {
			// model
			checkAvailableSize(dataLen - pos, 4);
			int modelIndex = (int)BytesUtils.readUInt32LE(data, pos); pos += 4;
			ptr.setValue(pos);
			
			// Model IDs are resolved only at read time, so the result depends on which models the
			// manager holds now.
			value = (null == this.manager)?
				null : this.manager.getModelByID(modelIndex);
		}
		else if (MMJMD_VALUETYPE_POINTARRAY_OLD == valuetype) {
			// 旧形式のpointarray
			checkAvailableSize(dataLen - pos, 4);
			int  count= (int)BytesUtils.readUInt32LE(data, pos);
			pos += 4;
			ptr.setValue(pos);
			checkAvailableCount(dataLen - pos, count);
			
			PointArray aValue = new PointArray(count);
			for (int ix = 0; ix < count; ix++) {
				checkAvailableSize(dataLen - pos, 1);
				byte numTypes = data[pos];
				pos += 1;
				ptr.setValue(pos);
				
				PointF point = new PointF();
				int numType;
				//x値のバイサイズを検出
				numType = numTypes >>> 2 & 3;
				if(NUMBER_BYTE==numType){
					checkAvailableSize(dataLen - pos, 1);
					point.x = ((int)data[pos]);
					pos += 1;
					ptr.setValue(pos);
				}else if(NUMBER_WORD==numType){
					checkAvailableSize(dataLen - pos, 2);
					point.x =  ((int) BytesUtils.readSInt16LE(data, pos));
					pos += 2;
					ptr.setValue(pos);
				}else if(NUMBER_DWORD==numType){
					checkAvailableSize(dataLen - pos, 4);
					point.x =  BytesUtils.readSInt32LE(data, pos);
					pos += 4;
					ptr.setValue(pos);
				}else if( NUMBER_FLOAT==numType){
					checkAvailableSize(dataLen - pos, 8);
					// Old-format float coordinates are 8-byte doubles narrowed to float.
					point.x =  ((float) BytesUtils.readFloat64LE(data, pos));
					pos += 8;
					ptr.setValue(pos);
				}

				//y値のバイサイズを検出
				numType = numTypes & 3;
				if(NUMBER_BYTE==numType){
					checkAvailableSize(dataLen - pos, 1);
					point.y = (int)data[pos];
					pos += 1;
					ptr.setValue(pos);
				}else if(NUMBER_WORD==numType){
					checkAvailableSize(dataLen - pos, 2);
					point.y =(int)BytesUtils.readSInt16LE(data, pos);
					pos += 2;
					ptr.setValue(pos);
				}else if(NUMBER_DWORD==numType){
					checkAvailableSize(dataLen - pos, 4);
					point.y = BytesUtils.readSInt32LE(data, pos);
					pos += 4;
					ptr.setValue(pos);
				}else if( NUMBER_FLOAT==numType){
					checkAvailableSize(dataLen - pos, 8);
					point.y = (float)BytesUtils.readFloat64LE(data, pos);
					pos += 8;
					ptr.setValue(pos);
				}

				aValue.add(point);
			}
			value = aValue;
		}
		else if (MMJMD_VALUETYPE_POINTARRAY == valuetype) {
			// point array
			checkAvailableSize(dataLen - pos, 4);
			int dataSize = (int)BytesUtils.readUInt32LE(data, pos);
			pos += 4;
			ptr.setValue(pos);
			checkAvailableCount(dataLen - pos, dataSize);

			// The size counts bytes, not points; it must be a whole number of 8-byte x/y pairs, so
			// 20 is rejected while 24 means 3 points.
			if( (dataSize % 8) != 0 ){
				//8バイトでわりきれてほしい。（ptX,ptY）。
				throw new CmException("MD0016", "must be divisible");
			}
			
			
			int ptCount = dataSize / 8;
			PointArray aValue = new PointArray(ptCount);

			for (int ix = 0; ix < ptCount; ix++) {
				checkAvailableSize(dataLen - pos, 4);// ptX
				float xx = BytesUtils.readFloat32LE(data, pos);
				pos += 4;
				checkAvailableSize(dataLen - pos, 4);// ptY
				float yy = BytesUtils.readFloat32LE(data, pos);
				pos += 4;
				ptr.setValue(pos);

				PointF point = new PointF(xx, yy);

				aValue.add(point);
			}
			value = aValue;
		}
		else {
			// Any other tag means the stream is corrupt or out of step, since every value must
			// begin with a known tag.
			throw new CmException("MD0015", "InvalidDataException: unknown type.");
		}
		
		return value;
	}

}
