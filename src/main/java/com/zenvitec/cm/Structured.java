/*
 * Gives typed, struct-like access to fixed-layout little-endian records held in a byte array. A
 * MemberBuilder is used first to lay out members, each one a descriptor holding its byte offset
 * inside the record. A Structured instance is then bound to an array and a base offset. Each
 * get/set overload adds the member's offset to that base and hands the position to the matching
 * BytesUtils routine. Because descriptors hold only relative offsets, one set of members can be
 * reused across many records by calling reposition.
 */
package com.zenvitec.cm;

/**
 * 構造体のように C 言語のバイトデータから値をアクセスする.
 *
 */
public class Structured {
	/**
	 * Each factory method hands out a descriptor at the current running offset, then advances it
	 * by that member's width, so members sit back to back in call order with no alignment padding.
	 * For example, calling sint8LE, uint16LE and sint32LE yields offsets 0, 1 and 3, and offset()
	 * then returns 7.
	 */
	public static class MemberBuilder {
		private int offset = 0;

		/**
		 *  1 バイト符号付整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public SInt8LEMember sint8LE() {
			SInt8LEMember mem = new SInt8LEMember(offset);
			offset++;
			return mem;
		}

		/**
		 *  1 バイト符号無整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public UInt8LEMember uint8LE() {
			UInt8LEMember mem = new UInt8LEMember(offset);
			offset++;
			return mem;
		}

		/**
		 *  2 バイト符号付整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public SInt16LEMember sint16LE() {
			SInt16LEMember mem = new SInt16LEMember(offset);
			offset += 2;
			return mem;
		}
		/**
		 *  2 バイト符号無整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public UInt16LEMember uint16LE() {
			UInt16LEMember mem = new UInt16LEMember(offset);
			offset += 2;
			return mem;
		}

		/**
		 *  4 バイト符号付整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public SInt32LEMember sint32LE() {
			SInt32LEMember mem = new SInt32LEMember(offset);
			offset += 4;
			return mem;
		}
		/**
		 *  4 バイト符号無整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public UInt32LEMember uint32LE() {
			UInt32LEMember mem = new UInt32LEMember(offset);
			offset += 4;
			return mem;
		}

		/**
		 *  8 バイト符号付整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public SInt64LEMember sint64LE() {
			SInt64LEMember mem = new SInt64LEMember(offset);
			offset += 8;
			return mem;
		}
		/**
		 *  8 バイト符号無整数メンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public UInt64LEMember uint64LE() {
			UInt64LEMember mem = new UInt64LEMember(offset);
			offset += 8;
			return mem;
		}

		/**
		 *  32 bit IEEE754 リトルエンディアンメンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public Float32LEMember float32LE() {
			Float32LEMember mem = new Float32LEMember(offset);
			offset += 4;
			return mem;
		}

		/**
		 *  64 bit IEEE754 リトルエンディアンメンバ(リトルエンディアン).
		 *  @return メンバ情報
		 */
		public Float64LEMember float64LE() {
			Float64LEMember mem = new Float64LEMember(offset);
			offset += 8;
			return mem;
		}

		/**
		 * This is the running total of widths handed out so far, which is the record size once
		 * every member has been declared; it can serve as the stride between consecutive records.
		 */
		public int offset() {
			return offset;
		}
	}

	/**
	 * The offset is relative to the start of a record and is fixed once the member is built. The
	 * subclasses add no state; their class only selects which get/set overload runs, and that
	 * overload decides the byte width and the Java type.
	 */
	public static abstract class Member {
		private int _offset;
		public Member(int offset) {
			_offset = offset;
		}

		public int getOffset() {
			return _offset;
		}
	}
	/**
	 * 1 バイトのリトルエンディアン符号付きメンバ.
	 *
	 */
	public static class SInt8LEMember extends Member {
		public SInt8LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 1 バイトのリトルエンディアン符号無しメンバ.
	 *
	 */
	public static class UInt8LEMember extends Member {
		public UInt8LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 2 バイトのリトルエンディアン符号付きメンバ.
	 *
	 */
	public static class SInt16LEMember extends Member {
		public SInt16LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 2 バイトのリトルエンディアン符号無しメンバ.
	 *
	 */
	public static class UInt16LEMember extends Member {
		public UInt16LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 4 バイトのリトルエンディアン符号付きメンバ.
	 *
	 */
	public static class SInt32LEMember extends Member {
		public SInt32LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 4 バイトのリトルエンディアン符号無しメンバ.
	 *
	 */
	public static class UInt32LEMember extends Member {
		public UInt32LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 8 バイトのリトルエンディアン符号付きメンバ.
	 *
	 */
	public static class SInt64LEMember extends Member {
		public SInt64LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 8 バイトのリトルエンディアン符号無しメンバ.
	 *
	 */
	public static class UInt64LEMember extends Member {
		public UInt64LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 32 bit IEEE754 リトルエンディアンメンバ.
	 *
	 */
	public static class Float32LEMember extends Member {
		public Float32LEMember(int offset) {
			super(offset);
		}
	}
	/**
	 * 64 bit IEEE754 リトルエンディアンメンバ.
	 *
	 */
	public static class Float64LEMember extends Member {
		public Float64LEMember(int offset) {
			super(offset);
		}
	}

	/**
	 * The caller's array reference is stored as is, so reads and writes go straight to that array.
	 */
	private byte[] data;
	/**
	 * Base index of the current record inside data; member offsets are added to it.
	 */
	private int offset;

	public Structured(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}

	public void reposition(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}

	/**
	 * Keeps the same array and moves only the base, e.g. adding the builder's offset() each time
	 * steps to the next record of the same layout.
	 */
	public void reposition(int offset) {
		this.offset = offset;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getOffset() {
		return this.offset;
	}

	/**
	 * Every accessor computes the byte index as base plus member offset. For example, a base of 16
	 * and a member offset of 3 give index 19.
	 */
	public byte get(SInt8LEMember member) {
		return BytesUtils.readSInt8LE(data, offset + member.getOffset());
	}

	/**
	 * The Java return type is wider than the stored width, so short has room for the full 0..255
	 * range of an unsigned byte; the 16- and 32-bit unsigned getters likewise return int and long.
	 */
	public short get(UInt8LEMember member) {
		return BytesUtils.readUInt8LE(data, offset + member.getOffset());
	}

	public short get(SInt16LEMember member) {
		return BytesUtils.readSInt16LE(data, offset + member.getOffset());
	}

	public int get(UInt16LEMember member) {
		return BytesUtils.readUInt16LE(data, offset + member.getOffset());
	}

	public int get(SInt32LEMember member) {
		return BytesUtils.readSInt32LE(data, offset + member.getOffset());
	}

	public long get(UInt32LEMember member) {
		return BytesUtils.readUInt32LE(data, offset + member.getOffset());
	}

	public long get(SInt64LEMember member) {
		return BytesUtils.readSInt64LE(data, offset + member.getOffset());
	}

	public long get(UInt64LEMember member) {
		return BytesUtils.readSInt64LE(data, offset + member.getOffset());
	}

	public float get(Float32LEMember member) {
		return BytesUtils.readFloat32LE(data, offset + member.getOffset());
	}

	public double get(Float64LEMember member) {
		return BytesUtils.readFloat64LE(data, offset + member.getOffset());
	}

	/**
	 * Setters write in place into the bound array, so anyone holding the same array sees the
	 * change.
	 */
	public void set(SInt8LEMember member, byte value) {
		BytesUtils.writeSInt8LE(this.data, offset + member.getOffset(), value);
	}

	public void set(UInt8LEMember member, short value) {
		BytesUtils.writeUInt8LE(this.data, offset + member.getOffset(), value);
	}

	public void set(SInt16LEMember member, short value) {
		BytesUtils.writeSInt16LE(this.data, offset + member.getOffset(), value);
	}

	public void set(UInt16LEMember member, int value) {
		BytesUtils.writeUInt16LE(this.data, offset + member.getOffset(), value);
	}

	public void set(SInt32LEMember member, int value) {
		BytesUtils.writeSInt32LE(this.data, offset + member.getOffset(), value);
	}

	public void set(UInt32LEMember member, long value) {
		BytesUtils.writeUInt32LE(this.data, offset + member.getOffset(), value);
	}

	public void set(SInt64LEMember member, long value) {
		BytesUtils.writeSInt64LE(this.data, offset + member.getOffset(), value);
	}

	public void set(UInt64LEMember member, long value) {
		BytesUtils.writeSInt64LE(this.data, offset + member.getOffset(), value);
	}

	public void set(Float32LEMember member, float value) {
		BytesUtils.writeFloat32LE(this.data, offset + member.getOffset(), value);
	}

	public void set(Float64LEMember member, double value) {
		BytesUtils.writeFloat64LE(this.data, offset + member.getOffset(), value);
	}
}
