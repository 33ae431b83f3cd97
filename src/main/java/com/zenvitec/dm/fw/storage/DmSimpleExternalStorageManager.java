/*
 * Maps the storage operations onto two roots. Data calls resolve relative paths under a data
 * folder named after the app package on external storage, and cache calls resolve under the app's
 * own cache directory. Each write, read, delete, move and copy only computes its root and passes
 * it, with the caller's paths, to the matching helper inherited from
 * DmBasicStorageManagerAbstract. deleteCache, exists and existsCache instead build the full path
 * themselves by plain string concatenation. One instance is created when the class loads and is
 * shared by every caller.
 */
package com.zenvitec.dm.fw.storage;

import android.os.Environment;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.InputStream;

/**
 * com.zenvitec.dm.fw.storage <br>
 * <br>
 * 簡易な外部ストレージへアクセスする機能を持ちます。
 * 
 */
public class DmSimpleExternalStorageManager extends DmBasicStorageManagerAbstract implements IDmStorageManager {
	
	/**
	 * Created eagerly, so getInstance never builds a second instance and returns this same object
	 * for every call, whatever key is passed.
	 */
	private static DmSimpleExternalStorageManager _instance = new DmSimpleExternalStorageManager();
	public synchronized static DmSimpleExternalStorageManager getInstance(String key) {
		return _instance;
	}
	
	private DmSimpleExternalStorageManager(){ /* ignore constructor. */ }

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#write(java.io.InputStream, java.lang.String, boolean)
	 */
	public boolean write(InputStream in, String to, boolean overwrite){
		// The root is recomputed on every call rather than cached, so it follows the current
		// external storage directory and package name.
		String rootDirPath = getDataRootPath();
		return writeInner(in, rootDirPath, to, overwrite);
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#read(java.lang.String)
	 */
	public InputStream read(String from){
		String rootDirPath = getDataRootPath();
		return readInner(rootDirPath, from);	
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#delete(java.lang.String)
	 */
	public boolean delete(String from){
		String rootDirPath = getDataRootPath();
		return deleteInner(rootDirPath, from);
	}
	
	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#move(java.lang.String, java.lang.String, boolean)
	 */
	public boolean move(String from, String to, boolean overwrite){
		String root = getDataRootPath();
		return moveInner(root, from, to, overwrite);
	}
	
	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#copy(java.lang.String, java.lang.String, boolean)
	 */
	public boolean copy(String from, String to, boolean overwrite){
		String root = getDataRootPath();
		return copyInner(root, from, to, overwrite);
	}
	
	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#getDataRootPath()
	 */
	public String getDataRootPath(){
		// Example: with an external storage directory of /sdcard and package a.b the result is
		// /sdcard/a.b/data. The leading slash of "/data" is joined as a child, not taken as an
		// absolute root, and the returned path has no trailing separator.
		File externaStorage = Environment.getExternalStorageDirectory();
		String packageName = CmUtils.getApplicationContext().getPackageName();
		File packagePath = new File(externaStorage, packageName);
		File file = new File(packagePath, "/data");
		
		return file.getAbsolutePath();
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#getCacheRootPath()
	 */
	public String getCacheRootPath(){
		File file = CmUtils.getApplicationContext().getCacheDir();
		return file.getAbsolutePath();
	}
	
	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#copyCache(java.lang.String, java.lang.String, boolean)
	 */
	public boolean copyCache(String from, String to, boolean overwrite){
		String root = getCacheRootPath();
		return copyInner(root, from, to, overwrite);
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#deleteCache(java.lang.String)
	 */
	public boolean deleteCache(String from){
		boolean deleted = true;
		String rootDirPath = getCacheRootPath();
		// The root has no trailing separator, so from must start with one: "/x.tmp" gives
		// <cache>/x.tmp, whereas "x.tmp" would be glued onto the cache directory's own name.
		String path = rootDirPath + from;

		File fromFile = new File(path);
		// A missing file counts as success, as the interface describes. Only an existing file
		// whose File.delete fails gives false, which also happens for a non-empty directory.
		if (!fromFile.exists()) {
			CmLog.warn("remove path\"%s\" is not exists. return true.", path);
		} else {
			deleted = fromFile.delete();
		}

		return deleted;
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#moveCache(java.lang.String, java.lang.String, boolean)
	 */
	public boolean moveCache(String from, String to, boolean overwrite){
		String root = getCacheRootPath();
		return moveInner(root, from, to, overwrite);
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#readCache(java.lang.String)
	 */
	public InputStream readCache(String from){
		String root = getCacheRootPath();
		return readInner(root, from);	
	}
	
	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#writeCache(java.io.InputStream, java.lang.String, boolean)
	 */
	public boolean writeCache(InputStream in, String to, boolean overwrite){
		String root = getCacheRootPath();
		return writeInner(in, root, to, overwrite);
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#exists(java.lang.String)
	 */
	@Override
	public synchronized boolean exists(String path) {
		String rootDirPath = getDataRootPath();
		// Same concatenation rule as deleteCache: path needs a leading separator to land inside
		// the data root.
		String filePath = rootDirPath+path;
		return new File(filePath).exists();
	}

	/* (非 Javadoc)
	 * @see com.zenvitec.dm.fw.storage.IDmStorageManager#existsCache(java.lang.String)
	 */
	@Override
	public synchronized boolean existsCache(String path) {
		String rootDirPath = getCacheRootPath();
		String filePath = rootDirPath+path;
		return new File(filePath).exists();
	}
	
}
