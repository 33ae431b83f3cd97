/*
 * Provides file storage operations (read, write, copy, move, recursive delete) on paths resolved
 * under a root directory that the caller passes in; subclasses choose that root. Each helper
 * builds its files with new File(root, relative). All helpers are synchronized on the manager
 * instance, so operations on one manager run one at a time, while separate instances do not block
 * each other. Most failures return false and log a warning, but reading throws.
 */
package com.zenvitec.dm.fw.storage;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public abstract class DmBasicStorageManagerAbstract implements IDmStorageManager{

	/**
	 * Returns an open stream that the caller must close. A missing source or a failed open becomes
	 * an unchecked RuntimeException, never null.
	 */
	protected synchronized InputStream readInner(String root, String from) {
		File fromFile = new File(root, from);
		if (! fromFile.exists()) {
			CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root,from);
			throw new RuntimeException();
		}

		InputStream result;
		try {
			result = new FileInputStream(fromFile);
		} catch (FileNotFoundException ex) {
			throw new RuntimeException(ex);
		}
		return result;
	}

	/**
	 * Works by rename. It returns false when the source is missing, when the target exists and
	 * overwrite is not set, or when File.renameTo fails. Target parent directories are created
	 * only when the target did not already exist.
	 */
	protected synchronized boolean moveInner(String root, String from, String to, boolean overwrite) {
		File fromFile = new File(root, from);
		if (! fromFile.exists()) {
			CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root,from);
			return false;
		}

		File toFile = new File(root, to);
		if (toFile.exists() && (overwrite == false)) {
			CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root, to);
			return false;
		}
		if (toFile.exists()) {
			// overwrite
			toFile.delete();
		} else if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}

		return fromFile.renameTo(toFile);
	}


	/**
	 * A missing path counts as success, so a repeated delete also returns true.
	 */
	protected synchronized boolean deleteInner(String root, String from) {
		File fromFile = new File(root, from);
		if (! fromFile.exists()) {
			CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root, from);
			return true;
		}
		return deleteInnerRecursive(fromFile);
	}

	/**
	 * Deletes depth-first, children before their directory. The first failure stops the walk and
	 * returns false. A path that is neither a file nor a directory gives false.
	 */
	private synchronized boolean deleteInnerRecursive(File target) {
		if (!target.exists()) {
			return true;
		}
		if (target.isFile()) {
			return target.delete();

		} else if (target.isDirectory()) {
			File[] children = target.listFiles();
			for (File file : children) {
				if (deleteInnerRecursive(file)==false) {
					return false;
				}
			}

			return target.delete();
		}

		return false;
	}

	protected synchronized boolean copyInner(String root, String from, String to, boolean overwrite) {
		File fromFile = new File(root, from);
		if (! fromFile.exists()) {
			CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root, from);
			return false;
		}

		File toFile = new File(root, to);
		if (toFile.exists() && (overwrite == false)) {
			CmLog.warn("from file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root, to);
			return false;
		}
		if (toFile.exists()) {
			// overwrite
			toFile.delete();
		}

		try {
			if (!toFile.getParentFile().exists()) {
				toFile.getParentFile().mkdirs();
			}
			toFile.createNewFile();
			FileInputStream fromIs = new FileInputStream(fromFile);
			FileOutputStream toOs = new FileOutputStream(toFile);

			try {
				FileChannel fromChannel = null;
				FileChannel toChannel = null;
				try {
					fromChannel = fromIs.getChannel();
					toChannel = toOs.getChannel();

					// transfer in chunks a little below 64MB
					final int maxCount = (64 * 1024 * 1024) - (32 * 1024);
					// Position advances by what each transferTo call actually moved, because one
					// call may move fewer bytes than asked. For example, a 100 MB source takes at
					// least two calls: up to 67076096 bytes, then the rest.
					long size = fromChannel.size();
					long position = 0;
					while (position < size) {
						position += fromChannel.transferTo(position, maxCount, toChannel);
					}
				} finally {
					if (fromChannel != null && fromChannel.isOpen()) {
						fromChannel.close();
					}
					if (toChannel != null && toChannel.isOpen()) {
						toChannel.close();
					}
				}
			} finally {
				if (fromIs != null) {
					fromIs.close();
				}
				if (toOs != null) {
					toOs.close();
				}
			}

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the whole input into the target and replaces existing content when overwrite is set.
	 * It returns false without touching the stream when the target exists and overwrite is not
	 * set. Otherwise the given stream is closed on every path, either through its buffered wrapper
	 * or directly.
	 */
	protected synchronized boolean writeInner(InputStream in, String root, String to, boolean overwrite) {

		boolean result = false;
		File toF = new File(root, to);

		if (toF.exists() && (overwrite == false)) {
			CmLog.warn("to file:\"%s\", \"%s\" is exists. and not overwrite options. skipped...", root, to);
			result = false;
		} else {

			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				// A failure creating the target returns from inside the try, so the finally below
				// still closes the input.
				if (! toF.exists()) {
					try {
					if (!toF.getParentFile().exists()) {
						toF.getParentFile().mkdirs();
					}
						toF.createNewFile();
					} catch (IOException ex) {
						CmLog.warn(ex.getMessage());
						return false;
					}
				}
				FileOutputStream fos = new FileOutputStream(toF);
				bis = new BufferedInputStream(in);
				bos = new BufferedOutputStream(fos);
				CmUtils.copyStream(bos, bis);
				bos.flush();
				fos.close();
				result = true;
			} catch (FileNotFoundException ex) {
				CmLog.warn(ex.getMessage());
				result = false;
			} catch (IOException ex) {
				CmLog.warn(ex.getMessage());
				result = false;
			} finally {
				if (bis != null) {
					try { bis.close();} catch (Exception ex) {}
				} else if (in != null) {
					try { in.close();} catch (Exception ex) {}
				}
				if (bos != null) {
					try { bos.close();} catch (Exception ex) {}
				}
			}
		}
		return result;
	}
}
