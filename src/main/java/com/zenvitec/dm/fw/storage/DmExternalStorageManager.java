/*
 * Provides file storage on external mount points, with one manager per mount path read from the
 * system volume table. Data and cache go into separate folders under a package-named directory.
 * getInstance builds the whole map on its first call, then looks managers up by exact path string.
 * Each public operation resolves its root and passes relative names to the base class helpers.
 */
package com.zenvitec.dm.fw.storage;

import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class DmExternalStorageManager extends DmBasicStorageManagerAbstract implements  IDmStorageManager{

	/**
	 * Filled once inside the synchronized getInstance and never rebuilt after that first call.
	 */
	private static HashMap<String, DmExternalStorageManager> storageMap;

	/**
	 * インスタンスを取得します。
	 * @param key
	 * @return
	 */
	public static synchronized DmExternalStorageManager getInstance(String key){
		if (storageMap == null) {
			storageMap = new HashMap<String, DmExternalStorageManager>();
			ArrayList<String> storageList = getExternalStoragePathList();
			for (String path : storageList) {
				DmExternalStorageManager mgr = new DmExternalStorageManager(path);
				storageMap.put(path, mgr);
			}
		}
		// A key that does not exactly match a path listed in the volume table returns null.
		if (storageMap.containsKey(key)) {
			return storageMap.get(key);
		} else {
			return null;
		}
	}

	private String storagePath = null;

	private DmExternalStorageManager (String path) {
		this.storagePath = path;
	}

	/**
	 * Takes the third space-separated field of each line that starts with dev_mount, drops
	 * duplicates and keeps file order. For example, a line "dev_mount x /mnt/y auto" yields
	 * "/mnt/y". A missing table file becomes a RuntimeException.
	 */
	public static ArrayList<String> getExternalStoragePathList() {
		ArrayList<String> mountList = new ArrayList<String>();
		Scanner scanner = null;
		try {
			scanner = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
			while(scanner.hasNextLine())
			{
				String line = scanner.nextLine();
				if(line.startsWith("dev_mount"))
				{
					String path = line.split(" ")[2];
					if(!mountList.contains(path)){
						mountList.add(path);
					}
				}
			}
		} catch (FileNotFoundException e){
			throw new RuntimeException(e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return mountList;
	}

	@Override
	public boolean write(InputStream in, String to, boolean overwrite) {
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
	public boolean move(String from, String to,boolean overwrite) {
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
		final Context context = CmUtils.getApplicationContext();
		final String packageName = context.getPackageName();
		// The strings are joined with a separator, so storagePath needs no trailing slash. For
		// example, /mnt/sdcard gives /mnt/sdcard/<package>/data.
		return new File(storagePath, packageName + "/data").getPath();
	}

	@Override
	public String getCacheRootPath() {
		final Context context = CmUtils.getApplicationContext();
		final String packageName = context.getPackageName();
		// Mirrors getDataRootPath with a cache folder, for example /mnt/sdcard/<package>/cache.
		return new File(storagePath, packageName + "/cache").getPath();
	}
	@Override
	public boolean copyCache(String from, String to, boolean overwrite) {
		String root = getCacheRootPath();
		return copyInner(root, from, to, overwrite);
	}


	/**
	 * Unlike delete, this removes only a single file or an empty directory, without recursion, and
	 * treats a missing path as success. The relative name is joined by plain concatenation, so it
	 * must start with a separator to land inside the cache root.
	 */
	@Override
	public boolean deleteCache(String from) {
		boolean result = true;
		String rootDirPath = getCacheRootPath();
 		String path = rootDirPath+from;
		File fromFile = new File(path);
		if (!fromFile.exists()) {
			CmLog.warn("remove path\"%s\" is not exists. return true.", path);
		} else {
			result = fromFile.delete();
		}
		return result;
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
	 * As in deleteCache, path is appended directly to the data root, so it needs a leading
	 * separator.
	 */
	@Override
	public synchronized boolean exists(String path) {
		String rootDirPath = getDataRootPath();
		String filePath = rootDirPath + path;
		File file = new File(filePath);
		return file.exists();
	}

	@Override
	public synchronized boolean existsCache(String path) {
		String rootDirPath = getCacheRootPath();
		String filePath = rootDirPath + path;
		File file = new File(filePath);
		return file.exists();
	}

}
