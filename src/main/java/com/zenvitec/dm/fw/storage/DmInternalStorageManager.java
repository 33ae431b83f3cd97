/*
 * Provides storage in the app's private internal directories: data goes under
 * CmUtils.getPrivateDataDirectory and cache under the Context cache directory. One eagerly built
 * instance is shared by all callers. Each operation resolves its root and delegates to the base
 * class helpers, so calls are serialized on that single object.
 */
package com.zenvitec.dm.fw.storage;

import android.content.Context;

import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.InputStream;

public class DmInternalStorageManager extends DmBasicStorageManagerAbstract implements  IDmStorageManager{


	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static  DmInternalStorageManager _instance = new DmInternalStorageManager();

	public static DmInternalStorageManager getInstance(){
		return _instance;
	}


	@Override
	public boolean write(InputStream in, String to,boolean overwrite) {
		String rootDirPath = getDataRootPath();
		return writeInner(in, rootDirPath, to, overwrite);
	}

	@Override
	public InputStream read(String from) {
		String rootDirPath = getDataRootPath();
		return readInner(rootDirPath, from);
	}

	@Override
	public boolean delete(String from) {
		String rootDirPath = getDataRootPath();
		return deleteInner(rootDirPath, from);
	}

	@Override
	public boolean move(String from, String to, boolean overwrite) {
		String root = getDataRootPath();
		return moveInner(root, from, to, overwrite);
	}

	@Override
	public boolean copy(String from, String to, boolean overwrite) {
		String root = getDataRootPath();
		return copyInner(root, from, to, overwrite);
	}

	@Override
	public String getDataRootPath() {
		File f = CmUtils.getPrivateDataDirectory();
		return f.getAbsolutePath();
	}

	@Override
	public String getCacheRootPath() {
		Context context = CmUtils.getApplicationContext();
		File file = context.getCacheDir();
		return file.getAbsolutePath();
	}
	@Override
	public boolean copyCache(String from, String to, boolean overwrite) {
		String root = getCacheRootPath();
		return copyInner(root, from, to, overwrite);
	}

	/**
	 * Unlike the external manager, cache deletion here is recursive through deleteInner and treats
	 * a missing path as success.
	 */
	@Override
	public boolean deleteCache(String from) {
		String rootDirPath = getCacheRootPath();
		return deleteInner(rootDirPath, from);
	}
	@Override
	public boolean moveCache(String from, String to,boolean overwrite) {
		String root = getCacheRootPath();
		return moveInner(root, from, to, overwrite);
	}

	@Override
	public InputStream readCache(String from) {
		String root = getCacheRootPath();
		return readInner(root ,from);
	}

	@Override
	public boolean writeCache(InputStream in, String to, boolean overwrite) {
		String root = getCacheRootPath();
		return writeInner(in, root, to, overwrite);
	}

	/**
	 * Joins with new File(root, path), so path works with or without a leading separator.
	 */
	@Override
	public synchronized boolean exists(String path) {

		String rootDirPath = getDataRootPath();
		File file = new File(rootDirPath, path);
		return file.exists();
	}

	@Override
	public synchronized boolean existsCache(String path) {
		String rootDirPath = getCacheRootPath();
		File file = new File(rootDirPath, path);
		return file.exists();
	}

}
