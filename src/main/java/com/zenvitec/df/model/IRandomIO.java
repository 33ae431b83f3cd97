/*
 * Random-access storage operations: seek, read, write, length and truncation. Every method
 * declares IOException.
 */
package com.zenvitec.df.model;

import java.io.IOException;

public interface IRandomIO {
	public void close() throws IOException;
	public void flush() throws IOException;
	public long length() throws IOException;
	public int read(byte[]	buffer) throws IOException;
	public void seek(long offset) throws IOException;
	public void setLength(long length) throws IOException;
	public void write(byte[] data) throws IOException;
	public void write(byte[] data, int offset, int length) throws IOException;
}
