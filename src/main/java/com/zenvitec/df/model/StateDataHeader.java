/*
 * Holds the fixed header at offset 0 of state data and converts it to and from its 42-byte
 * little-endian form. The form is a 14-byte identifier, header size and format version as unsigned
 * 16-bit values, then three signed 64-bit table offsets. StateData writes it through writeToBytes
 * on create and in updateHeader, and fills it through readFromBytes after checking the identifier.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.BytesUtils;

/**
 * 状態データのヘッダ
 */
public class StateDataHeader
{
	/** ファイル識別子（とバージョン） */
	public static final byte[] FILEID_V1       = { 'M', 'M', 'J', 'D', 'r', 'a', 'w', 'M', 'o', 'd', 'e', 'l', 's', 0x01 };
	/** ヘッダ格納サイズ */
	public static final int    SIZE_OF_HEADER  = 42;

	/** ファイル識別子とバージョン */
	private byte[] fileIDAndVersion = FILEID_V1;
	/** ヘッダ格納サイズ */
	private int    headerSize;
	/** フォーマットバージョン */
	private int    formatVersion;
	/** ModelTableを格納するテーブルの位置 */
	private long   modelTablePos;
	/** UndoTableを格納するテーブルの位置 */
	private long   undoTablePos;
	/** 予約（ExtraTableを格納するテーブルの位置） */
	private long   extraTablePos;
	
	/**
	 * Returns the internal array itself. Until readFromBytes runs this is the shared FILEID_V1
	 * array, so writing into the result changes the constant.
	 */
	public byte[] getFileIDAndVersion() {
		return this.fileIDAndVersion;
	}
	
	public int getHeaderSize()
	{
		return this.headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public int getFormatVersion()
	{
		return this.formatVersion;
	}
	
	public void setFormatVersion(int formatVersion)
	{
		this.formatVersion = formatVersion;
	}
	
	public long getModelTablePos()
	{
		return this.modelTablePos;
	}
	
	public void setModelTablePos(long modelTablePos)
	{
		this.modelTablePos = modelTablePos;
	}
	
	public long getUndoTablePos()
	{
		return this.undoTablePos;
	}
	
	public void setUndoTablePos(long undoTablePos)
	{
		this.undoTablePos = undoTablePos;
	}
	
	public long getExtraTablePos()
	{
		return this.extraTablePos;
	}
	
	public void setExtraTablePos(long extraTablePos)
	{
		this.extraTablePos = extraTablePos;
	}
	
	public StateDataHeader()
	{
		this.fileIDAndVersion  = FILEID_V1;
		// headerSize defaults to SIZE_OF_HEADER; StateData starts its block scans at this value.
		this.headerSize        = SIZE_OF_HEADER;
		this.formatVersion     = 0;
		// Table offsets start unset, as INVALID_STATE_DATA_POSITION, which the signed 64-bit
		// encoding keeps as -1.
		this.modelTablePos     = StateData.INVALID_STATE_DATA_POSITION;
		this.undoTablePos      = StateData.INVALID_STATE_DATA_POSITION;
		this.extraTablePos     = StateData.INVALID_STATE_DATA_POSITION;
	}

	public void writeToBytes(byte[] data, int offset)
	{
		// Fields are laid out back to back: 14 + 2 + 2 + 8 * 3 = 42 bytes, matching
		// SIZE_OF_HEADER. data must therefore hold at least offset + 42 bytes.
		System.arraycopy(this.fileIDAndVersion, 0, data, offset, FILEID_V1.length); offset += FILEID_V1.length;
		BytesUtils.writeUInt16LE(data, offset, this.headerSize);     offset += 2;
		BytesUtils.writeUInt16LE(data, offset, this.formatVersion);  offset += 2;
		BytesUtils.writeSInt64LE(data, offset, this.modelTablePos);  offset += 8;
		BytesUtils.writeSInt64LE(data, offset, this.undoTablePos);   offset += 8;
		BytesUtils.writeSInt64LE(data, offset, this.extraTablePos);  offset += 8;
	}

	public void readFromBytes(byte[] data, int offset)
	{
		// Bytes are copied into a new array held in fileIDAndVersion, so the shared FILEID_V1
		// array is left as it is.
		this.fileIDAndVersion = new byte[FILEID_V1.length];
		System.arraycopy(data, offset, this.fileIDAndVersion, 0, FILEID_V1.length); offset += FILEID_V1.length;
		// No value is validated, so a wrong headerSize shifts where StateData starts scanning
		// blocks.
		this.headerSize    = BytesUtils.readUInt16LE(data, offset); offset += 2;
		this.formatVersion = BytesUtils.readUInt16LE(data, offset); offset += 2;
		this.modelTablePos = BytesUtils.readSInt64LE(data, offset); offset += 8;
		this.undoTablePos  = BytesUtils.readSInt64LE(data, offset); offset += 8;
		this.extraTablePos = BytesUtils.readSInt64LE(data, offset); offset += 8;
	}
	
}
