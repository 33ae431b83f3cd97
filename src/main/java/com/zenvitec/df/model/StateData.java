/*
 * Stores variable-length byte records in block-structured storage behind IRandomIO, which is
 * either a file or an in-memory buffer. Each record is addressed by the offset of its 8-byte block
 * header, and a StateDataHeader sits at offset 0. A caller first calls createFile,
 * createWithBuffer, openFile or openWithBuffer so that file is set, then uses writeData, readData
 * and deleteData, and ends with destroy. Deleting or moving a record only sets its used-size field
 * to INVALID_STATE_DATA_SIZE. freeBlockInfoList caches those free blocks sorted by size, then by
 * offset; it is built lazily by a full scan and dropped by cleanup and didReceiveMemoryWarning,
 * and cleanup also merges adjacent free blocks and cuts off a free tail.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 状態に関するデータ（StateData）を格納するデータファイルを管理するクラス。
 * StateData による状態データのファイルフォーマットは以下の通りである。
 *   ・ヘッダ
 *   ・データ領域
 *     ・ブロックサイズ［32bit］（ブロックヘッダ）
 *     ・使用サイズ    ［32bit］（ブロックヘッダ）
 *     ・データ
 *     ・余白（未使用領域）
 *   ・（繰り返し）
 *
 *   ・StateData のデータ削除は、該当領域を空領域とするのみで行う。
 *   ・空き領域は、新たなデータの書き込み時に再利用される。
 */
public class StateData
{
	/** 無効な位置情報を表す定数 */
	public static final long INVALID_STATE_DATA_POSITION = -1L;
	/** 無効なサイズ情報を表す定数 */
	public static final long INVALID_STATE_DATA_SIZE      = 0xFFFFFFFFL;

	/** ブロックヘッダに含まれるブロックサイズ情報のサイズ */
	private static final int  SIZE_OF_STATE_DATA_SIZE = 4;

	/**
	 * ブロックサイズの最小値。
	 */
	private static final long MIN_BLOCK_SIZE = 64L;
	
	// ==============================================================
	/** StateData を格納するファイル */
	private IRandomIO file          = null;
	/** StateData のヘッダ情報 */
	private StateDataHeader header        = new StateDataHeader();
	
	// ==============================================================
	/** 空き領域情報（StateDataBlockInfo のリスト（ソート済み）） */
	private List<StateDataBlockInfo> freeBlockInfoList = null;

	/**
	 * One entry of freeBlockInfoList. position is the offset of the block header and blockSize is
	 * the capacity after the 8-byte header. A search probe uses INVALID_STATE_DATA_POSITION as its
	 * position, so it sorts before every real entry of the same size.
	 */
	private class StateDataBlockInfo
	{
		public long position;
		public long blockSize;
	}
	
	// ==============================================================
	
	/**
	 * コンストラクタ
	 */
	public StateData()
	{
	}
	
	/**
	 * ファイルが存在する場合に必ず {@link #destroy} を呼ぶこと
	 */
	public void destroy()
	{
		if(this.file != null)
		{
			try
			{
				this.file.close();
			}
			catch (IOException e)
			{
				CmLog.error(e, "StateData.destroy error in close() ");
			}
			// The reference is cleared even when close fails, so a second destroy does nothing.
			this.file = null;
		}
		this.freeBlockInfoList = null;
	}

	// ==============================================================
	// 空き領域管理
	
	/**
	 * 空き領域の情報を作成する
	 */
	private void makeFreeBlockInfo()
	{
		// Builds the cache from scratch by walking every block after the header. A block is free
		// when its used size equals INVALID_STATE_DATA_SIZE, and each free block is inserted in
		// sorted order.
		this.freeBlockInfoList = new ArrayList<StateData.StateDataBlockInfo>();
		try
		{
			// The scan starts at the headerSize stored in the file header, not at SIZE_OF_HEADER.
			StateDataBlockIterator itr = new StateDataBlockIterator(this.file, this.header.getHeaderSize());
			while(itr.next())
			{
				if(INVALID_STATE_DATA_SIZE == itr.getUsedSize())
				{
					// 空き領域のため
					this.addFreeBlockInfoCore(itr.getCurrentPosition(), itr.getBlockSize());
				}
			}
		}
		catch (IOException ex)
		{
			throw new CmException("MD0001", "IOException occurred in makeFreeBlockInfo", ex);
		}
	}
	
	/**
	 * 空き領域の情報を追加する
	 * @param position
	 * @param blockSize
	 */
	private void addFreeBlockInfo(long position, long blockSize)
	{
		// While the cache is absent nothing is recorded. The next search rebuilds the cache from
		// storage, which already carries the free marker.
		if(this.freeBlockInfoList != null)
		{
			this.addFreeBlockInfoCore(position, blockSize);
		}
	}
	
	/**
	 * 空き領域の情報を削除する
	 * @param position
	 * @param blockSize
	 */
	private void removeFreeBlockInfo(long position, long blockSize)
	{
		if(this.freeBlockInfoList != null)
		{
			StateDataBlockInfo blockInfo = new StateDataBlockInfo();
			blockInfo.position  = position;
			blockInfo.blockSize = blockSize;
			
			// The index points at an exact (size, position) match if one exists, otherwise at
			// where it would go. The position check below keeps a different block of the same size
			// from being removed.
			int index = this.indexOfFreeBlockInfo(blockInfo);
			if(index < this.freeBlockInfoList.size())
			{
				StateDataBlockInfo existingInfo = this.freeBlockInfoList.get(index);
				if(existingInfo.position == blockInfo.position)
				{
					this.freeBlockInfoList.remove(index);
				}
			}
		}
	}

	/**
	 * 空き領域を検索する
	 * @param size
	 * @return StateDataBlockInfo が null の場合は、適切な空き領域が見つからない場合
	 */
	private StateDataBlockInfo searchFreeBlock(long size)
	{
		// This is the lazy build: the first search after an open, a cleanup or a memory warning
		// pays for a full scan of the storage.
		if(this.freeBlockInfoList == null)
		{
			this.makeFreeBlockInfo();
		}
		
		StateDataBlockInfo result = null;
		StateDataBlockInfo blockInfo = new StateDataBlockInfo();
		blockInfo.position  = INVALID_STATE_DATA_POSITION;
		blockInfo.blockSize = size;
		
		// The probe sorts before all entries of equal size, so the insertion point is the first
		// entry with blockSize >= size: the smallest block that fits, with the lowest offset among
		// ties. For example, with sizes [64, 128, 128, 256] and size 100 it lands on the first
		// 128. An index equal to size() means no block is large enough.
		int index = this.indexOfFreeBlockInfo(blockInfo);
		if(index < this.freeBlockInfoList.size())
		{
			result = this.freeBlockInfoList.get(index);
		}

		return result;
	}

	private int indexOfFreeBlockInfo(StateDataBlockInfo blockInfo)
	{
		// Collections.binarySearch passes the list element as lInfo and the key as rInfo. The
		// order is blockSize ascending, then position ascending. A key with
		// INVALID_STATE_DATA_POSITION compares below every entry of equal size that has a real
		// offset, so such a search yields a negative insertion point.
		int index = Collections.binarySearch(this.freeBlockInfoList, blockInfo, new Comparator<StateDataBlockInfo>()
		{
			@Override
			public int compare(StateDataBlockInfo lInfo, StateDataBlockInfo rInfo)
			{
				int cmp = -1;
				if(lInfo.blockSize >= rInfo.blockSize)
				{
					if(lInfo.blockSize > rInfo.blockSize)
					{
						cmp = 1;
					}
					else if(lInfo.position != INVALID_STATE_DATA_POSITION)
					{
						if(rInfo.position == INVALID_STATE_DATA_POSITION)
						{
							cmp = 1;
						}
						else if(lInfo.position >= rInfo.position)
						{
							cmp = lInfo.position > rInfo.position ? 1 : 0;
						}
					}
				}
				return cmp;
			}
		});

		// Turns binarySearch's -(insertionPoint + 1) result back into the insertion point, so
		// callers always get an index from 0 to size().
		if(index < 0)	index = -(index + 1);
		return index;
	}

	private void addFreeBlockInfoCore(long position, long blockSize)
	{
		StateDataBlockInfo blockInfo = new StateDataBlockInfo();
		blockInfo.position  = position;
		blockInfo.blockSize = blockSize;
		int index = this.indexOfFreeBlockInfo(blockInfo);
		// Inserting at the computed index keeps the list sorted, which searchFreeBlock and
		// removeFreeBlockInfo rely on.
		this.freeBlockInfoList.add(index, blockInfo);
	}

	// ==============================================================
	// ファイル作成 / オープン

	/**
	 * ファイルを作成する。
	 * @param path 作成するファイルパス
	 * @return true の場合は成功
	 */
	public boolean createFile(File path)
	{
		boolean result = false;
		try
		{
			// createCore then shrinks the storage to just the header, so nothing past the header
			// is kept.
			this.file = new RandomFileIO(path, "rw");
		}
		catch (FileNotFoundException e)
		{
			return result;
		}

		result = this.createCore();
		
		return result;
	}

	/**
	 * データ保持のメモリバッファを使って、state data を新規作成する。
	 * 
	 * @return　成功した場合はtrueが返る
	 */
	public boolean createWithBuffer()
	{
		this.file = new RandomMemoryIO();
		return createCore();
	}
	
	/**
	 * 内部的な state data の初期化処理。
	 * 
	 * @return 成功した場合はtrueが返る
	 */
	private boolean createCore()
	{
		// The header is written first so that setLength, which cuts the storage to SIZE_OF_HEADER
		// bytes, leaves a fresh header and no blocks. The header values are those of the header
		// object, either the defaults or whatever was set through getHeader.
		this.updateHeader();
		try
		{
			// ヘッダのみを含むサイズで作成する。
			this.file.setLength(StateDataHeader.SIZE_OF_HEADER);
		}
		catch (IOException ex)
		{
			throw new CmException("MD0004", "IOException occurred in createFile", ex);
		}
		return true;
	}

	/**
	 * ファイルをオープンする。
	 * @param path			オープンするファイルパス
	 * @param isReadonly	読み込み専用としてオープンするかどうか（true の場合は、書き込みを行わないことを前提とする）
	 * @return true の場合は成功
	 */
	public boolean openFile(File path, boolean isReadonly)
	{
		boolean result = false;
		// A missing path returns false without touching file.
		if(path.exists())
		{
			try
			{
				String mode = isReadonly ? "r" : "rw";
				this.file = new RandomFileIO(path, mode);
			}
			catch (FileNotFoundException e)
			{
				CmLog.error("failed to openFile: %s", path.getName());
				return result;
			}

			result = this.openCore();
		}
		
		return result;
	}

	/**
	 * バッファに保持された state data を読み込む。
	 * 
	 * @param buffer	バッファ本体。
	 * @param isDuplicating	true の場合は buffer を複製する。false では arrayが直接使用される。
	 * @return	成功した場合は、trueが返る。
	 */
	public boolean openWithBuffer(byte[] buffer, boolean isDuplicating)
	{
		this.file = new RandomMemoryIO(buffer, isDuplicating);
		return this.openCore();
	}
	
	/**
	 * 内部的な state data 読み込み処理。
	 * 
	 * @return 成功した場合は、trueが返る
	 */
	public boolean openCore()
	{
		boolean result = false;
		
		try
		{
			// バージョンID、ヘッダサイズ
			byte[] fileIDAndVersionData = new byte[StateDataHeader.FILEID_V1.length];
			
			this.file.seek(0L);
			// Each failure leaves result false and is handled the same way below: storage shorter
			// than the identifier, an identifier mismatch, or a failed header read.
			if(this.file.read(fileIDAndVersionData) >= fileIDAndVersionData.length)
			{
				if(Arrays.equals(fileIDAndVersionData, StateDataHeader.FILEID_V1))
				{
					result = this.openFileCore();
					if(!result)
					{
						CmLog.error("failed to openFileCore");
					}
				}
			}
		}
		catch (IOException ex)
		{
			throw new CmException("MD0002", "IOException occurred in openCore", ex);
		}

		// On failure the storage is closed and file is reset to null, putting the object back in
		// its unopened state. Close errors are ignored here.
		if(!result)
		{
			try
			{
				this.file.close();
			}
			catch(IOException e){}
			this.file = null;
		}

		return result;
	}

	/**
	 * 内部データの保持するメモリバッファを取得する。
	 * 
	 * @return	バイナリデータ。メモリバッファ以外での状態のデータにアクセスしようとした場合は、nullが返る。
	 */
	public byte[] getResultBuffer() {
		byte[] result = null;
		// Only memory-backed storage from createWithBuffer or openWithBuffer has a byte array;
		// file storage yields null.
		if(this.file instanceof RandomMemoryIO) {
			result = ((RandomMemoryIO)this.file).getByteArray(true);
		}
		return result;
	}
	
	/**
	 * ファイルがオープンされた後の初期化処理を行う
	 * @return true の場合は成功
	 */
	private boolean openFileCore()
	{
		boolean result = false;

		try
		{
			byte[] header = new byte[StateDataHeader.SIZE_OF_HEADER];
			
			this.file.seek(0L);
			// The full 42-byte header must be present, so storage holding only the identifier
			// fails here.
			if(this.file.read(header) < header.length)
			{
				CmLog.error("failed to openFileCore - header length error");
			}
			else
			{
				// No field is checked after decoding. Later block scans start at the headerSize
				// read here.
				this.header.readFromBytes(header, 0);
				result = true;
			}
		}
		catch (IOException ex)
		{
			throw new CmException("MD0003", "IOException occurred in reading file header", ex);
		}
		
		return result;
	}

	// ==============================================================
	//

	/**
	 * データを読み込む
	 * @param position	データの位置（INVALID_STATE_DATA_POSITION は無効なデータを意味する。）
	 * @return	指定位置からのデータ（null の場合は、無効なデータ指定、又はエラー）
	 */
	public byte[] readData(long position)
	{
		byte[] result = null;
		if(INVALID_STATE_DATA_POSITION != position)
		{
			try
			{
				// Skips the 4-byte capacity field to reach the used size. The data follows right
				// after it, at position + 8.
				this.file.seek(position + SIZE_OF_STATE_DATA_SIZE);
				byte[] dataSizeBytes = new byte[SIZE_OF_STATE_DATA_SIZE];
				
				int readSize = this.file.read(dataSizeBytes);
				if(readSize != SIZE_OF_STATE_DATA_SIZE)
				{
					CmLog.error("StateData: cannot read block size at %l", position);
				}
				else
				{
					long dataSize = BytesUtils.readUInt32LE(dataSizeBytes, 0);
					long available = this.file.length() - (position + SIZE_OF_STATE_DATA_SIZE * 2);
					// Rejects lengths that run past the end of the storage or do not fit a Java
					// array. A freed block's used size of 0xFFFFFFFF exceeds Integer.MAX_VALUE, so
					// reading a deleted record returns null.
					if(dataSize > available || dataSize > Integer.MAX_VALUE)
					{
						CmLog.error("StateData: invalid data size at %d", position);
					}
					else
					{
						result = new byte[(int)dataSize];
						
						this.file.read(result);
					}
				}
			}
			catch (IOException ex)
			{
				throw new CmException("MD0005", "IOException occurred in readData", ex);
			}
		}
		
		return result;
	}

	/**
	 * データを書き込む
	 * @param data		書き込むデータ
	 * @param position	既存のデータ位置（まったく新しい場所に書き込む場合は INVALID_STATE_DATA_POSITION を指定）
	 * @return	書き込んだデータの位置
	 */
	public long writeData(ByteData data, long position)
	{
		// INVALID_STATE_DATA_SIZE lets the capacity be chosen automatically when the record has to
		// be appended.
		return writeData(data, position, INVALID_STATE_DATA_SIZE);
	}
	
	/**
	 * Returns 64 for data of up to 64 bytes. Otherwise it returns 2 raised to the bit length of
	 * dataSize, which is always larger than dataSize, capped at dataSize + 524288.
	 */
	private static long calcSuitableBlockSize(long dataSize)
	{
		// バッファ長の決定
		long blockSize = StateData.MIN_BLOCK_SIZE;
		if(blockSize < dataSize) {
			blockSize = 1;
			// Example: 100 has 7 bits, so the loop yields 128, and 128 has 8 bits and yields 256.
			// 1048576 would yield 2097152, which is above its limit of 1572864, so 1572864 is
			// returned.
			long limit = dataSize + StateData.MIN_BLOCK_SIZE * 8 * 1024;
			while(true) {
				if(dataSize <= 0L)	break;
				blockSize = (blockSize << 1L);
				dataSize = (dataSize >> 1L);
				// 上限を超えた場合は上限値をブロックサイズとする
				if(limit < blockSize)	return limit;
			}
		}
		return blockSize;
	}
	
	/**
	 * Reads the unsigned 32-bit little-endian capacity field at the start of a block header.
	 */
	private long readBlockSize(long position) throws IOException {
		this.file.seek(position);
		byte[] blockSizeData = new byte[SIZE_OF_STATE_DATA_SIZE];
		this.file.read(blockSizeData);
		return BytesUtils.readUInt32LE(blockSizeData, 0);
	}
	
	/**
	 * Writes a block header and an optional body at position. A null blockSize or dataSize skips
	 * that 4-byte field and keeps the stored value, so a caller can change only the used size or
	 * only the capacity. The zero padding is written only when data is given.
	 */
	private void writeBlock(long position, Long blockSize, Long dataSize, ByteData data, int paddingSize) throws IOException {
		this.file.seek(position);

		if(blockSize != null) {
			byte[] blockSizeData = new byte[SIZE_OF_STATE_DATA_SIZE];
			BytesUtils.writeUInt32LE(blockSizeData, 0, blockSize);
			this.file.write(blockSizeData);
		} else {
			position += SIZE_OF_STATE_DATA_SIZE;
			this.file.seek(position);
		}

		if(dataSize != null) {
			byte[] dataSizeData = new byte[SIZE_OF_STATE_DATA_SIZE];
			BytesUtils.writeUInt32LE(dataSizeData, 0, dataSize);
			this.file.write(dataSizeData);
		} else {
			position += SIZE_OF_STATE_DATA_SIZE;
			this.file.seek(position);
		}

		if(data != null) {
			this.file.write(data.getByteArray(), 0, data.getLength());
			if(paddingSize > 0) {
				byte[] paddingData = new byte[paddingSize];
				java.util.Arrays.fill(paddingData, (byte)0);
				this.file.write(paddingData);
			}
		}
	}
	
	/**
	 * データを書き込む
	 * @param data		書き込むデータ
	 * @param position	既存のデータ位置（まったく新しい場所に書き込む場合は INVALID_STATE_DATA_POSITION を指定）
	 * @param blockSize	作成時にブロックサイズ指定する場合は、指定（INVALID_STATE_DATA_SIZE の場合は、自動的に設定。既存のデータ位置を指定している場合は、無視される）
	 * @return	書き込んだデータの位置
	 */
	public long writeData(ByteData data, long position, long blockSize)
	{
		try {
			long dataSize = data.getLength();
			long curBlockSize = INVALID_STATE_DATA_SIZE;

			// 既存データを更新できるかどうかの確認
			if(INVALID_STATE_DATA_POSITION != position)
			{
				// An in-place update is tried first. If the new data fits the existing capacity,
				// only the used size and the data are rewritten and the block keeps its offset.
				// Bytes past the new length keep their old content, but readData stops at the used
				// size.
				curBlockSize = this.readBlockSize(position);
				if(dataSize <= curBlockSize)
				{
					// 既存サイズで対応できる場合はそのまま書き込み
					this.writeBlock(position, null, dataSize, data, 0);
					return position;
				}
			}
			
			// The old block is still marked used here, so it cannot be picked as its own
			// replacement. The blockSize argument is not used on this path or on the in-place
			// path.
			StateDataBlockInfo blockInfo = this.searchFreeBlock(dataSize);
			long newPosition;
			if(blockInfo != null)
			{
				// 利用できる空き領域を取得できた場合は、位置をずらして当該位置に書き込む。
				newPosition = blockInfo.position;

				// データを書き込む
				this.writeBlock(newPosition, null, dataSize, data, 0);

				// 利用した部分は空き領域からはずす
				this.removeFreeBlockInfo(newPosition, blockInfo.blockSize);
				
				// 余った部分について解析
				long suitableBlockSize = StateData.calcSuitableBlockSize(dataSize);
				// The reused block is split when its capacity exceeds the suitable size by at
				// least a minimum block plus one header, i.e. 72 bytes. For example, capacity 1024
				// with 100 bytes of data gives a suitable size of 128. The block shrinks to 128,
				// and a free block of 1024 - 136 = 888 starts at offset +136.
				if(blockInfo.blockSize > suitableBlockSize && blockInfo.blockSize - suitableBlockSize >= MIN_BLOCK_SIZE + SIZE_OF_STATE_DATA_SIZE * 2) {
					// 使用しなかった部分をブロックヘッダで分離して空き領域情報に追加する。

					// 切った領域のブロックヘッダを書き込む
					this.writeBlock(newPosition, suitableBlockSize, null, null, 0);

					// 空き領域のブロックヘッダを書き込む
					long divPosition  = newPosition + SIZE_OF_STATE_DATA_SIZE * 2 + suitableBlockSize;
					long divBlockSize = blockInfo.blockSize - (SIZE_OF_STATE_DATA_SIZE * 2 + suitableBlockSize);
					long emptyBlockSize = INVALID_STATE_DATA_SIZE;
					// The remainder gets both header fields, the capacity and the free marker, so
					// a later scan finds it as a free block even without the cache.
					this.writeBlock(divPosition, divBlockSize, emptyBlockSize, null, 0);
					
					// 切れた空き領域は新たな空き領域情報として追加
					this.addFreeBlockInfo(divPosition, divBlockSize);
				}
			}
			else
			{
				// ファイル末尾にデータを追加
				if(blockSize == INVALID_STATE_DATA_SIZE || blockSize < dataSize) {
					// サイズが指定されていないか、サイズが小さい場合には最適なサイズを自動的に再計算する。
					blockSize = StateData.calcSuitableBlockSize(dataSize);
				}
				// 実際のブロック位置は新規の位置にする
				newPosition = this.file.length();

				// blockSize は データサイズ以上だけ確保
				long paddingSize = blockSize - dataSize;
				// Appending writes both header fields, the data, and zero padding up to the
				// capacity, so the storage grows by 8 + blockSize. For example, 100 bytes with
				// automatic sizing gives capacity 128 and 28 padding bytes. A caller-supplied
				// blockSize smaller than the data is replaced by the computed size.
				this.writeBlock(newPosition, blockSize, dataSize, data, (int)paddingSize);
			}

			// 既存情報は削除する
			if(INVALID_STATE_DATA_POSITION != position)
			{
				// The old block is freed only after the new copy is written, so an IOException
				// before this point leaves the old record intact. Callers must replace their
				// stored offset with the returned one.
				long invalidSize = INVALID_STATE_DATA_SIZE;
				this.writeBlock(position, null, invalidSize, null, 0);
				this.addFreeBlockInfo(position, curBlockSize);
			}

			position = newPosition;
		} catch (IOException ex) {
			throw new CmException("MD0006", "IOException occurred in writeData", ex);
		}

		return position;
	}

	/**
	 * データを削除する
	 * @param position	位置
	 */
	public void deleteData(long position)
	{
		try {
			// Only the used size is overwritten with the free marker. The data bytes stay until
			// the block is reused, merged or truncated away.
			long curBlockSize = this.readBlockSize(position);
			this.writeBlock(position, null, INVALID_STATE_DATA_SIZE, null, 0);
			this.addFreeBlockInfo(position, curBlockSize);
		} catch (IOException ex) {
			throw new CmException("MD0007", "IOException occurred in deleteData", ex);
		}
	}

	// ==============================================================
	// アクション
	
	/**
	 * ヘッダ情報を返す
	 * @return ヘッダ情報
	 */
	public StateDataHeader getHeader()
	{
		// Returns the live header object. Changes reach storage only through updateHeader.
		return this.header;
	}
	
	/**
	 * ヘッダ情報を更新する
	 */
	public void updateHeader()
	{
		try
		{
			// Always writes the full SIZE_OF_HEADER bytes at offset 0, including the in-memory
			// identifier.
			byte[] headerData = new byte[StateDataHeader.SIZE_OF_HEADER];
			
			this.header.writeToBytes(headerData, 0);

			this.file.seek(0L);
			this.file.write(headerData);
		} catch (IOException ex) {
			throw new CmException("MD0008", "IOException occurred in updateHeader", ex);
		}
	}

	/**
	 * 内部データ領域のクリーンアップ処理
	 */
	public void cleanup()
	{
		// 空き情報を無効にする
		if(this.freeBlockInfoList != null)
		{
			// The cache is discarded because merging changes free block sizes and truncation
			// removes blocks; the next search rebuilds it.
			this.freeBlockInfoList = null;
		}

		try {
			long emptyStartPos = INVALID_STATE_DATA_POSITION;

			StateDataBlockIterator itr = new StateDataBlockIterator(this.file, this.header.getHeaderSize());
			while(itr.next())
			{
				if(INVALID_STATE_DATA_SIZE == itr.getUsedSize())
				{
					if(INVALID_STATE_DATA_POSITION == emptyStartPos)
					{
						emptyStartPos = itr.getCurrentPosition();
					}
				}
				else
				{
					if(INVALID_STATE_DATA_POSITION != emptyStartPos)
					{
						// 連続してる空き領域情報があるので、まとめる。
						
						// ブロックサイズの再計算
						long newSize = itr.getCurrentPosition() - emptyStartPos - SIZE_OF_STATE_DATA_SIZE * 2;
						
						// ブロックサイズの情報を更新
						this.file.seek(emptyStartPos);
						// The first free block's capacity is stretched to reach the used block.
						// For example, free blocks at 42 and 114 with capacity 64 each, followed
						// by a used block at 186, give 186 - 42 - 8 = 136, so the later header
						// becomes part of the first block's space.
						byte[] newSizeData = new byte[SIZE_OF_STATE_DATA_SIZE];
						BytesUtils.writeUInt32LE(newSizeData, 0, newSize);
						this.file.write(newSizeData);
						
						emptyStartPos = INVALID_STATE_DATA_POSITION;
					}
				}
			}
			
			// A trailing run of free blocks is dropped by truncating the storage at the start of
			// the run, so no size needs rewriting.
			if(INVALID_STATE_DATA_POSITION != emptyStartPos)
			{
				// 既存で最後の領域が空き領域だったので、単純にファイルのサイズを変更する。
				this.file.setLength(emptyStartPos);
				this.flush();
			}

		} catch (IOException ex) {
			throw new CmException("MD0009", "IOException occurred in cleanup", ex);
		}
	}

	public void flush()
	{
		try
		{
			this.file.flush();
		} catch (IOException ex) {
			throw new CmException("MD0010", "IOException occurred in cleanup", ex);
		}
	}
	
	/**
	 * メモリ不足の場合、キャッシュの削除を行う。
	 */
	public void didReceiveMemoryWarning() 
	{
		// 空き情報を無効にする
		if(this.freeBlockInfoList != null)
		{
			// Only the cache is released and is rebuilt by a scan at the next search. The free
			// markers in storage are unaffected.
			this.freeBlockInfoList = null;
		}
	}
	
	// ==============================================================
	// ブロック情報イテレータ
	private class StateDataBlockIterator
	{
		/**
		 * Walks blocks forward from a start offset, reading the storage in windows of up to 4096
		 * bytes, so most headers come from memory rather than from a seek per block.
		 */
		private static final int BLOCK_ITERATOR_WINDOW_SIZE = 4096;
		
		private IRandomIO  file;
		long nextPosition;
		long windowPosition;
		byte[] window;
		long lastPosition;
		
		// ブロックの情報（next() の呼び出しに応じて更新される）
		long currentPosition;
		long blockSize;
		long usedSize;
		
		public StateDataBlockIterator(IRandomIO file, long position) throws IOException
		{
			this.file = file;
			this.nextPosition = position;
			this.windowPosition = INVALID_STATE_DATA_POSITION;
			this.window = null;
			// The end offset is captured once, so blocks appended or truncated during a scan do
			// not change where the walk stops.
			this.lastPosition = file.length();
			this.currentPosition = INVALID_STATE_DATA_POSITION;
			this.blockSize = 0;
			this.usedSize = 0;
		}
		
		public boolean next() throws IOException
		{
			boolean result = false;
			this.currentPosition = nextPosition;
			// A header needs 8 bytes. Once fewer remain before lastPosition, the walk ends and
			// next returns false.
			if(this.currentPosition + SIZE_OF_STATE_DATA_SIZE * 2 <= this.lastPosition)
			{
				// ブロックヘッダ分の情報がある場合（読み込み範囲の情報を用意する）
				if(this.window == null || this.windowPosition + this.window.length < this.currentPosition + SIZE_OF_STATE_DATA_SIZE * 2)
				{
					// The window is reloaded, starting at the current header, when that header is
					// not wholly inside it. The walk only moves forward, so earlier window
					// contents are never needed again.
					this.file.seek(this.currentPosition);
					this.windowPosition  = this.currentPosition;

					if(this.window == null || this.window.length != BLOCK_ITERATOR_WINDOW_SIZE)
					{
						this.window = new byte[BLOCK_ITERATOR_WINDOW_SIZE];
					}
					int readBytes = this.file.read(this.window);
					// Near the end of storage the window is shortened to the bytes actually read,
					// so its length marks the valid range for the reload check.
					if(readBytes < BLOCK_ITERATOR_WINDOW_SIZE)
					{
						byte[] newWindow = new byte[readBytes];
						System.arraycopy(this.window, 0, newWindow, 0, readBytes);
						this.window = newWindow;
					}
				}
				
				this.blockSize = BytesUtils.readUInt32LE(this.window, (int)(this.currentPosition - this.windowPosition));
				this.usedSize  = BytesUtils.readUInt32LE(this.window, (int)(this.currentPosition - this.windowPosition + SIZE_OF_STATE_DATA_SIZE));
				
				// The next header follows this block's capacity, not its used size, since free
				// blocks carry INVALID_STATE_DATA_SIZE as used size.
				this.nextPosition = this.currentPosition + SIZE_OF_STATE_DATA_SIZE * 2 + this.blockSize;
				result = true;
			}
			return result;
		}
		
		public long getCurrentPosition()
		{
			return this.currentPosition;
		}
		
		public long getBlockSize()
		{
			return this.blockSize;
		}
		
		public long getUsedSize()
		{
			return this.usedSize;
		}
		
	}
}
