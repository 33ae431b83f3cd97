/*
 * Implements IRandomIO on a growable in-memory byte array. mLength is the logical size, mBuff the
 * storage, which may be longer than mLength by some spare room, and mPos a single cursor that read
 * and write both use and advance. Storage grows on demand with ALLOC_SIZE bytes of spare room, so
 * a run of small writes does not copy the array every time.
 */
package com.zenvitec.df.model;

import java.io.IOException;

public class RandomMemoryIO implements IRandomIO {

	////////////////////////////////////////////////////////////////////////
	private static final int ALLOC_SIZE = 1024;
	private byte[]  mBuff   = null;
	private int mLength = 0;
	private int mPos    = 0;


	////////////////////////////////////////////////////////////////////////
	public RandomMemoryIO() {
	}

	////////////////////////////////////////////////////////////////////////
	public RandomMemoryIO(byte[] src, boolean duplicate) {
		// When duplicate is false the caller's array becomes the storage, so writes that fit in it
		// change the caller's bytes.
		if (null != src) {
			if (duplicate) {
				// The copy gets ALLOC_SIZE spare bytes so the first writes past the end need no
				// new array.
				mBuff   = new byte[src.length+ALLOC_SIZE];
				System.arraycopy(src, 0, mBuff, 0, src.length);
			}
			else {
				mBuff = src;
			}
			mLength = src.length;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	public byte[] getByteArray(boolean truncate) {
		// With truncate, the storage is cut to exactly mLength bytes, or null if empty. Without
		// it, the returned array may be longer than length(), or null if nothing was ever written.
		if (truncate) {
			if (mLength <= 0) 
				return null;
			alloc(mLength);
		}
		return mBuff;
	}
	
	
	private void alloc(int size) {
		// Copies only the first mLength bytes, so callers must pass a size of at least mLength.
		byte[] result = new byte[size];
		if( mBuff!=null && mLength>0 ){
			System.arraycopy(mBuff, 0, result, 0, mLength);
		}
		mBuff = result;
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public long length() throws IOException {
		return mLength;
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public void setLength(long size) throws IOException {
		// Shrinking only lowers mLength and keeps the storage; growing past capacity adds
		// ALLOC_SIZE spare bytes.
		if( mBuff==null || size>mBuff.length ){
			alloc((int)size + ALLOC_SIZE);
		}
		mLength = (int)size;
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public void seek(long offset) throws IOException {
		// The offset is not checked; reading from past the end returns -1, and writing there grows
		// the storage to fit.
		mPos = (int)offset;
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public int read(byte[] buffer) throws IOException {
		// Returns -1 at or past the end, otherwise as many bytes as fit: with length 10, position
		// 8 and a 4-byte buffer it copies 2 bytes and moves to 10.
		int len = mLength - mPos;
		if (len <= 0) {
			len = -1;
		}
		else {
			len = buffer.length;
			if (len > (mLength - mPos)) {
				len = (mLength - mPos);
			}
			System.arraycopy(mBuff, mPos, buffer, 0, len);
			mPos += len;
		}
		return len;
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public void write(byte[] buffer) throws IOException {
		write( buffer, 0, buffer.length );
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int new_pos = mPos + byteCount;
		// Grows to the write's end plus ALLOC_SIZE: a first 10-byte write into empty storage gives
		// capacity 1034.
		if( mBuff==null || new_pos>mBuff.length ){
			alloc(new_pos + ALLOC_SIZE);
		}
		System.arraycopy(buffer, byteOffset, mBuff, mPos, byteCount);
		mPos+=byteCount;
		// Writing inside existing data keeps the length; only writes past the end extend it.
		if( mPos>mLength ){
			mLength=mPos;
		}
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public void flush() throws IOException {
		// nop
	}


	////////////////////////////////////////////////////////////////////////
	@Override
	public void close() throws IOException {
		// After close the object can be used again, since a later write allocates new storage.
		mBuff = null;	// release buffer
		mPos = 0;
		mLength = 0;
	}

}
