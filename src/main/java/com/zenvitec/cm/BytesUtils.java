/*
 * Static helpers that read and write little-endian integers and IEEE floats at an offset in a byte
 * array, or append them to a ByteArrayOutputStream. Readers assemble the bytes from the highest
 * address down, shifting left at each step. Writers emit the low byte first and then shift right.
 * The unsigned and float variants reuse the signed routines. No bounds are checked, so an offset
 * too close to the array end throws ArrayIndexOutOfBoundsException.
 */
package com.zenvitec.cm;

import java.io.ByteArrayOutputStream;

public class BytesUtils {

	//----------------------------------------------------------------------------

	public static byte readSInt8LE(byte[] data, int offset)
	{
		return data[offset];
	}

	public static void writeSInt8LE(byte[] data, int offset, byte value)
	{
		data[offset] = value;
	}

	public static short readUInt8LE(byte[] data, int offset)
	{
		// Masking with 0xff turns a stored byte of -1 into 255.
		return (short) (data[offset] & 0xff);
	}

	public static void writeUInt8LE(byte[] data, int offset, short value)
	{
		data[offset] = (byte) (value & 0xff);
	}
	
	// read 16-bit integer as little-endian.
	public static short readSInt16LE(byte[] data, int offset)
	{
		short result = 0;
		// Bytes {0x34, 0x12} give 0x12 and then 0x1234. The cast to short keeps the sign, so
		// {0xFF, 0xFF} reads as -1.
		for (int ix = 1; ix >= 0; ix--) {
			result = (short) ((result << 8) | (data[offset + ix] & 0xff)); 
		}
		return result;
	}
	
	// write 16-bit integer as little-endian.
	public static void writeSInt16LE(byte[] data, int offset, short value)
	{
		for (int ix = 0; ix < 2; ix++) {
			data[offset + ix] = (byte) (value & 0xff);
			// The short is widened to int before the shift, but each round writes only the low 8
			// bits, so sign extension never reaches the output.
			value >>>= 8;
		}
	}

	public static void writeSInt16LE(ByteArrayOutputStream os, short value)
	{
		for (int ix = 0; ix < 2; ix++) {
			// ByteArrayOutputStream.write stores only the low 8 bits of its int argument.
			os.write((byte) (value & 0xff));
			value >>>= 8;
		}
	}

	
	// read 16-bit integer as little-endian.
	public static int readUInt16LE(byte[] data, int offset)
	{
		int result = 0;
		for (int ix = 1; ix >= 0; ix--) {
			// This is the signed loop without the short cast, so {0xFF, 0xFF} reads as 65535.
			result = (result << 8) | (data[offset + ix] & 0xff); 
		}
		return result;
	}
	
	// write 16-bit integer as little-endian.
	public static void writeUInt16LE(byte[] data, int offset, int value)
	{
		// Only the low 16 bits of value are kept. 65535 becomes (short)-1, which still writes FF
		// FF.
		writeSInt16LE(data, offset, (short)value);
	}

	// read 32-bit integer as little-endian.
	public static int readSInt32LE(byte[] data, int offset)
	{
		int result = 0;
		for (int ix = 3; ix >= 0; ix--) {
			result = (result << 8) | (data[offset + ix] & 0xff); 
		}
		return result;
	}

	// write 32-bit integer as little-endian.
	public static void writeSInt32LE(byte[] data, int offset, int value)
	{
		for (int ix = 0; ix < 4; ix++) {
			data[offset + ix] = (byte) (value & 0xff);
			value >>>= 8;
		}
	}
	
	public static void writeSInt32LE(ByteArrayOutputStream os, int value)
	{
		for (int ix = 0; ix < 4; ix++) {
			os.write((byte) (value & 0xff));
			value >>>= 8;
		}
	}

	// read 32-bit integer as little-endian.
	public static long readUInt32LE(byte[] data, int offset)
	{
		long result = 0;
		for (int ix = 3; ix >= 0; ix--) {
			// The long accumulator stops the top bit from making the result negative, so FF FF FF
			// FF reads as 4294967295.
			result = (result << 8) | (data[offset + ix] & 0xff); 
		}
		return result;
	}

	// write 32-bit integer as little-endian.
	public static void writeUInt32LE(byte[] data, int offset, long value)
	{
		// Keeps the low 32 bits of value and drops anything above them.
		writeSInt32LE(data, offset, (int)value);
	}

	// read 64-bit integer as little-endian.
	public static long readSInt64LE(byte[] data, int offset)
	{
		long result = 0;
		for (int ix = 7; ix >= 0; ix--) {
			result = (result << 8) | (data[offset + ix] & 0xff); 
		}
		return result;
	}

	// write 64-bit integer as little-endian.
	public static void writeSInt64LE(byte[] data, int offset, long value)
	{
		for (int ix = 0; ix < 8; ix++) {
			data[offset + ix] = (byte) (value & 0xff);
			value >>>= 8;
		}
	}

	public static void writeSInt64LE(ByteArrayOutputStream os, long value)
	{
		for (int ix = 0; ix < 8; ix++) {
			os.write((byte) (value & 0xff));
			value >>>= 8;
		}
	}

	//----------------------------------------------------------------------------
	
	// read 32-bit float as little-endian.
	public static float readFloat32LE(byte[] data, int offset)
	{
		int bits = readSInt32LE(data, offset);
		return Float.intBitsToFloat(bits);
	}
	
	// write 32-bit float as little-endian.
	public static void writeFloat32LE(byte[] data, int offset, float value)
	{
		// floatToIntBits maps every NaN to one canonical bit pattern, so NaN payloads are not
		// preserved.
		int bits = Float.floatToIntBits(value);
		writeSInt32LE(data, offset, bits);
	}

	// write 32-bit float as little-endian.
	public static void writeFloat32LE(ByteArrayOutputStream os, float value)
	{
		int bits = Float.floatToIntBits(value);
		writeSInt32LE(os, bits);
	}

	// read 64-bit float as little-endian.
	public static double readFloat64LE(byte[] data, int offset)
	{
		long bits = readSInt64LE(data, offset);
		return Double.longBitsToDouble(bits);
	}

	// write 64-bit float as little-endian.
	public static void writeFloat64LE(byte[] data, int offset, double value)
	{
		// doubleToLongBits likewise collapses every NaN to a single pattern.
		long bits = Double.doubleToLongBits(value);
		writeSInt64LE(data, offset, bits);
	}

	// write 64-bit float as little-endian.
	public static void writeFloat64LE(ByteArrayOutputStream os, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeSInt64LE(os, bits);
	}

}
