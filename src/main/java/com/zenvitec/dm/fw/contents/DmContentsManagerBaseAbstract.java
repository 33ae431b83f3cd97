/*
 * Maps each pair of entity ID and file type to a physical file under the storage root, in the
 * directory .contents/.[contentsType]/[entityId]. The real file name is generated and kept in the
 * context's key-value store, under a key that is the pair's relative path. Writes, moves and
 * copies first place data in a freshly named file. They then point the key at that name inside a
 * transaction, and only after that remove the previously registered file. Deletion removes the key
 * first, then the file, then the entity directory once it is empty. Every path given to the
 * storage manager is made relative by stripping the storage root's absolute path.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.storage.IDmStorageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

public abstract class DmContentsManagerBaseAbstract {
	/**
	 * Supplies the storage manager, the contents type, the key-value store and transaction
	 * execution used by every operation.
	 */
	protected DmContentsContext m_ctx;
	
	/**
	 * Name of the directory directly under the storage root that holds all contents categories.
	 */
	private static final String CONTENTS_DATA_DIR = ".contents";
	

	protected DmContentsManagerBaseAbstract(final DmContentsContext ctx) {
		m_ctx = ctx;
	}


	public DmContentsContext getConctext(){
		return m_ctx;
	}
	/**
	 * ローカルストレージのルートディレクトを返す
	 */
	private File getStorageRootDir() {
		// The storage manager's data root path is the base for every path this class builds or
		// strips.
		return new File(m_ctx.getStorageManager().getDataRootPath());
	}
	

	private String toRelativePath(final File path) {
		final String rootPath = getStorageRootDir().getAbsolutePath();
		// The root's absolute path is replaced with nothing, so the result starts with a
		// separator: root "/data" and file "/data/.contents/.image" give "/.contents/.image".
		return path.getAbsolutePath().replace(rootPath, "");
	}


	/**
	 * コンテンツ管理のルートディレクトリのパスを返す
	 */
	protected synchronized String getContentsRootPath() {
		// For example, with root "/data" this returns "/.contents".
		final File ctsRootDir = getContentsRootDir();
		return toRelativePath(ctsRootDir);
	}

	private synchronized File getContentsRootDir() {
		final File storageRootDir = getStorageRootDir(); 
		final File ctsRootDir = new File(storageRootDir, CONTENTS_DATA_DIR);  
		if (!ctsRootDir.exists()) {
		}
		return ctsRootDir;
	}
	

	protected String getContentsCategoryPath() {
		final File ctsCategoryDir = getContentsCategoryDir();
		return toRelativePath(ctsCategoryDir);
	}

	private File getContentsCategoryDir() {
		final File ctsRootDir = getContentsRootDir(); 
		// The category directory is a dot plus the contents type, so type "image" gives ".image".
		final File ctsDir = new File(ctsRootDir, "." + m_ctx.getContentsType());
		if (!ctsDir.exists()) {
		}
		return ctsDir;
	}
	

	/**
	 * 指定IDのコンテンツデータ格納ディレクトリのパスを返す<br>
	 * .contents/.[contentsType]/[entityId]
	 */
	protected synchronized String getContentsPath(final String entityId) {
		final File ctsDir = getContentsDir(entityId);
		return toRelativePath(ctsDir);
	}
	private File getContentsDir(final String entityId) {
		File file = null;
		// A null or empty ID returns null, and callers then build paths from a null parent.
		if (entityId != null && entityId.length() >= 1) {
			File ctsCategoryDir = getContentsCategoryDir();
			try {
				file = new File(ctsCategoryDir, entityId);
				// An existing entry that is a regular file is rejected with null, because each
				// entity needs a directory to hold its files.
				if (file.exists()) {
					// directory or file
					if (!file.isDirectory()) {
						// directory is necessary
						file = null;
					}
				}
			}
			catch (Exception e) {
				file = null;
			}
		}
		return file;
	}
	

	private synchronized File getContentsFileInner(final String entityId, final String fileType) {
		final File parentDir = getContentsDir(entityId);
		// A null parent from getContentsDir makes this a path of fileType alone.
		return new File(parentDir, fileType);
	}
	
	public synchronized File getContentsFile(final String entityId, final String fileType) {
		final String filePath = getContentsFilePath(entityId, fileType); 
		return new File(filePath);
	}

	private synchronized String getContentsFileRelativePath(final String entityId, final String fileType) {
		final File file = getContentsFileInner(entityId, fileType);
		return toRelativePath(file);
	}
	
	public synchronized String getContentsFilePath(final String entityId, final String fileType) {
		try {
			// The key is the logical path of the entity and file type, not the stored file; its
			// value is the real file name.
			final String key = getContentsFileRelativePath(entityId, fileType);
			final File parentDir = getContentsDir(entityId);
			String rawFileName = m_ctx.getValueAsString(key);
			final DmContentsContext ctx = m_ctx;
			// The first request only registers a generated name such as "thumb.37" and does not
			// create any file, so later reads go through that name.
			if (rawFileName == null) {
				// 未登録の場合は新しいファイル名を生成して登録する
				rawFileName = createUniqueFileName(entityId, fileType);
			    final String finalKey = key;
			    final String newName = rawFileName;
			    m_ctx.executeInTransaction(new Callable<String>() {
			        public String call() throws Exception {
						ctx.updateValue(finalKey, newName);
						return newName;
			        }
			    });
			}
			final File file = new File(parentDir, rawFileName);
			// Any exception is logged and turns the result into null.
			return file.getAbsolutePath();
		}
		catch (Exception ex) {
			CmLog.error(ex);
			return null;
		}
	}

	public synchronized boolean writeContentsDataFromInputStream(final InputStream inputStream, final String entityId, final String fileType) {
		final String key = getContentsFileRelativePath(entityId, fileType);
		final File parentDir = getContentsDir(entityId);
		final String oldRawFileName = m_ctx.getValueAsString(key);  // update時、変更前のデータは削除するのでこの場での変更は行わない
		// The new name is checked against the entity directory, so it differs from any file
		// present there at this point.
		final String newRawFileName = createUniqueFileName(entityId, fileType);
		final File newRawFile = new File(parentDir, newRawFileName);
		// This re-check rejects a name whose file appeared after it was generated.
		if (newRawFile.exists()) {
			return false;
		}
		final boolean ret = m_ctx.getStorageManager().write(inputStream, toRelativePath(newRawFile), true);
		if (!ret) {
			return false;
		}
		final DmContentsContext ctx = m_ctx;
		try {
		    final String finalKey = key;
		    final String newName = newRawFileName;
		    final String oldName = oldRawFileName;
		    final File finalParentDir = parentDir;
		    final File finalNewRawFile = newRawFile;
		    m_ctx.executeInTransaction(new Callable<Boolean>() {
		        public Boolean call() throws Exception {
					// When the key update fails, the newly written file is deleted and the
					// exception makes the transaction fail; the catch below then returns false.
					boolean ret = ctx.updateValue(finalKey, newName);
					if (!ret) {
						finalNewRawFile.delete();
						throw new CmException();
					}
					// 変更成功したら旧ファイルを削除
					if (ret && 
						(oldName != null) && (oldName.length() > 0) && !oldName.equals(newName)) {
						final File oldFile = new File(finalParentDir, oldName);
						if (oldFile.exists()) {
							oldFile.delete();
						}
					}
					return ret;
		        }
		    });
			// Reaching this line means call() did not throw, so the update succeeded.
			return true;
		} catch (Exception ex){
			CmLog.error(ex);
		}
		return false;
	}
	
	public synchronized boolean writeContentsDataFromData(final byte[] data, final String entityId, final String fileType) {
		// The byte array is streamed through the same write path, so naming, key update and
		// old-file removal match.
		final ByteArrayInputStream bis = new ByteArrayInputStream(data);
		return writeContentsDataFromInputStream(bis, entityId, fileType);
	}

	public synchronized boolean moveContentsDataFromFile(final File fromRawFile, final String entityId, final String fileType) {
		final String key = getContentsFileRelativePath(entityId, fileType);
		final File parentDir = getContentsDir(entityId);
		final String oldRawFileName = m_ctx.getValueAsString(key);  // update時、変更前のデータは削除するのでこの場での変更は行わない
		final String newRawFileName = createUniqueFileName(entityId, fileType);
		final File newRawFile = new File(parentDir, newRawFileName);
		if (newRawFile.exists()) {
			return false;
		}
		
		// renameTo does not create missing parent directories, so the entity directory is made
		// first.
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		
		// renameTo can fail, for example across file systems; the fallback copies the bytes and
		// leaves the source file in place.
		final boolean moveRet = new File(fromRawFile.getAbsolutePath()).renameTo(newRawFile);
		if (!moveRet) {
			return writeContentsDataFromFile(fromRawFile, entityId, fileType);
		}
		final DmContentsContext ctx = m_ctx;
		try {
		    final String finalKey = key;
		    final String newName = newRawFileName;
		    final String oldName = oldRawFileName;
		    final File finalParentDir = parentDir;
		    final File finalNewRawFile = newRawFile;
		    m_ctx.executeInTransaction(new Callable<Boolean>() {
		        public Boolean call() throws Exception {
					boolean ret = ctx.updateValue(finalKey, newName);
					if (!ret) {
						// The moved file is renamed back to its source location so that a failed
						// key update loses no data.
						finalNewRawFile.renameTo(fromRawFile);
						throw new CmException();
					}
					// 変更成功したら旧ファイルを削除
					if (ret && 
						(oldName != null) && (oldName.length() > 0) && !oldName.equals(newName)) {
						final File oldFile = new File(finalParentDir, oldName);
						if (oldFile.exists()) {
							oldFile.delete();
						}
					}
					return ret;
		        }
		    });
			return true;
		} catch (Exception ex){
			CmLog.error(ex);
		}
		return false;
	}

	public synchronized boolean writeContentsDataFromFile(final File fromFile, final String entityId, final String fileType) {
		FileInputStream fis = null;
		try {
			boolean result = false;
			fis = new FileInputStream(fromFile);
			// The whole write, including the key update, happens while the source stream is open;
			// the finally block closes it.
			result = writeContentsDataFromInputStream(fis, entityId, fileType);
			return result;
		}
		catch (Exception e) {
			// A missing or unreadable source file, or any other exception, yields false without
			// logging.
			return false;
		}
		finally {
	        if (fis != null) {
	            try {
	            	fis.close();
	            } catch (Throwable t) {
	        		CmLog.error(t);
	            }
	        }
		}
	}
	
	private synchronized String createUniqueFileName(final String entityId, final String fileType) {
		// The current date, turned into a number, seeds the generator, and suffixes run from 0 to
		// 99, giving names like "image.42".
		final long seed = Double.valueOf(DmUtils.dateAsNumber(new Date())).longValue();
		Random random = new Random(seed);
		String rawFileName = fileType + "." + random.nextInt(100);
		final File contentsDir = getContentsDir(entityId);
		File f = new File(contentsDir, rawFileName);
		// Suffixes are drawn again until the name is free in the entity directory.
		while (f.exists()) {
			rawFileName = fileType + "." + random.nextInt(100);
			f = new File(contentsDir, rawFileName);
		}
		return rawFileName;
	}

	protected synchronized String getRawFileName(final String entityId, final String fileType) {
		final String key = getContentsFileRelativePath(entityId, fileType);
		// Returns null when nothing is registered for the pair.
		return m_ctx.getValueAsString(key);
	}

	public synchronized boolean deleteContentsData(final String entityId, final String fileType) {
		boolean result = true;
		
		final String key = getContentsFileRelativePath(entityId, fileType);
		final String rawFileName = m_ctx.getValueAsString(key);
		// A pair with no registered name counts as already deleted.
		if ((rawFileName == null) || (rawFileName.length() < 1)) {
			return true;
		}
		
		final File parentDir = getContentsDir(entityId);
		final DmContentsContext ctx = m_ctx;
		try {
		    final String finalKey = key;
            // The key goes first, inside a transaction, so the stored file is removed only once no
            // key refers to it.
            result = m_ctx.executeInTransaction(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return ctx.deleteKey(finalKey);
                }
            });
			if (result) {
				final IDmStorageManager sm = m_ctx.getStorageManager();
				sm.delete(toRelativePath(new File(parentDir, rawFileName)));
				// listFiles returns null when the directory is missing; the entity directory is
				// removed when it has no entries left.
				File[] children = parentDir.listFiles();
				if (children == null || children.length == 0) {
					parentDir.delete();
				}
			}
		} catch (Exception ex){
			CmLog.error(ex);
			result = false;
		}
		
		return result;
	}

	/**
	 * コンテンツデータのコピー
	 */
	public synchronized boolean copyContentsData(final String fromEntityId, final String fromFileType,
			final String toEntityId, final String toFileType) {
		
		final File fromParentDir = getContentsDir(fromEntityId);
		final String fromKey = getContentsFileRelativePath(fromEntityId, fromFileType);
		final String fromRawFileName = m_ctx.getValueAsString(fromKey);
		// A source with no registered name cannot be copied.
		if (fromRawFileName == null) {
			return false;
		}
		
		final File toParentDir = getContentsDir(toEntityId);
		final String toKey = getContentsFileRelativePath(toEntityId, toFileType);
		// The target gets a fresh name, so the copy never overwrites the target's registered file
		// before the key moves.
		final String toRawFileName = createUniqueFileName(toEntityId, toFileType);
		final String oldToFileName = m_ctx.getValueAsString(toKey);  // update時、変更前のデータは削除するのでこの場での変更は行わない
		
		final File fromRawFile = new File(fromParentDir, fromRawFileName);
		final File toRawFile = new File(toParentDir, toRawFileName);

		final boolean copied = m_ctx.getStorageManager().copy(
		        toRelativePath(fromRawFile), toRelativePath(toRawFile), true);
		if (!copied) {
		    // A failed copy removes whatever the target path holds and reports false.
		    m_ctx.getStorageManager().delete(toRawFile.getAbsolutePath());
		    return false;
		}
			
		final DmContentsContext ctx = m_ctx;
		try {
		    final String finalToKey = toKey;
		    final String finalToRawFileName = toRawFileName;
			boolean ret = m_ctx.executeInTransaction(new Callable<Boolean>() {
			    public Boolean call() throws Exception {
					boolean ret = ctx.updateValue(finalToKey, finalToRawFileName);
					return ret;
			    }
			});
			// When the key update reports false, the copied file is removed and the target's old
			// registration stays in place.
			if (!ret) {
				m_ctx.getStorageManager().delete(toRelativePath(toRawFile));
				return false;
			}

			// 変更成功したら旧ファイルを削除
			if (ret && 
				(oldToFileName != null) && (oldToFileName.length() > 0)) {
				final File oldToFile = new File(toParentDir, oldToFileName);
				if (oldToFile.exists()) {
				    oldToFile.delete();
				}
			}
			return true;
		} catch (Exception e){
			CmLog.error(e);
			return false;
		}
	}

	
	
	public synchronized byte[] getContentsData(final String entityId, final String fileType) {
		final String key = getContentsFileRelativePath(entityId, fileType);
		final File parentDir = getContentsDir(entityId);
		final String rawFileName = m_ctx.getValueAsString(key);
		if (rawFileName == null) {
			return null;
		}
		final File rawFile = new File(parentDir, rawFileName);
		String rawDataFilePath = toRelativePath(rawFile);
		
		// The stored file is read through the storage manager, using its path relative to the
		// storage root.
		InputStream inputStream = m_ctx.getStorageManager().read(rawDataFilePath); 
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			 byte[] buf = new byte[1024];
			 // Copies in 1 KB chunks until read returns a negative value at end of stream.
			 for (;;) {
				 int len = inputStream.read(buf);
				 if (len < 0) {
					 break;
				 }
				 bos.write(buf, 0, len);
			 }
		}
		catch (IOException e) {
			// On a read error the partial buffer is discarded and null is returned, so callers
			// never get truncated data.
			bos.reset();
			return null;
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					CmLog.error(e);
				}
			}
		}
		return bos.toByteArray();
	}

	public synchronized boolean existsContentsData(final String entityId, final String fileType) {
		final String key = getContentsFileRelativePath(entityId, fileType);
		final File parentDir = getContentsDir(entityId);
		final String rawFileName = m_ctx.getValueAsString(key);
		// A registered name whose file has been removed from disk still yields false, because
		// existence is checked on the file itself.
		if (rawFileName == null) {
			return false;
		}
		final File rawFile = new File(parentDir, rawFileName);
		return rawFile.exists();
	}
}
