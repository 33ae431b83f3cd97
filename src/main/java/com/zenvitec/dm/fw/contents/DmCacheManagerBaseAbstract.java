/*
 * Stores cache data for one content type as files under the storage cache root, in
 * com.zenvitec.dm.cache/.<type>/<entityId>/, and maps each (entityId, fileType) pair to the real
 * file name through the context's key-value table. The key is the relative path of
 * <entityDir>/<fileType>; the value is a generated name such as "thumb.37". A rewrite therefore
 * lands in a fresh file, the mapping is switched inside a database transaction, and only then is
 * the previous file deleted. Readers resolve the mapping first and then go through the storage
 * manager with a path relative to the storage root. Public operations synchronize on the instance
 * and also on the static _lockObject.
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

public abstract class DmCacheManagerBaseAbstract {
	
    private static final String CACHE_DATA_DIR = "com.zenvitec.dm.cache";
	protected DmCacheContext m_ctx;
	/**
	 * Static, so it serializes mapping reads and file swaps across all instances of every
	 * subclass, not just within one manager.
	 */
	protected static Object _lockObject = new Object();

	protected DmCacheManagerBaseAbstract(DmCacheContext ctx) {
		m_ctx = ctx;
	}
	
	public DmCacheContext getConctext() {
		return m_ctx;
	}
    
    private File getStorageRootDir() {
		return new File(m_ctx.getStorageManager().getCacheRootPath());
    }
    
    /**
     * Strips the storage root by string replacement. For root "/r" and file
     * "/r/com.zenvitec.dm.cache/.img/42/thumb" the result is
     * "/com.zenvitec.dm.cache/.img/42/thumb", which is the form used both for mapping keys and for
     * storage manager calls.
     */
    private  String toRelativePath(File path) {
   		String rootPath =  getStorageRootDir().getAbsolutePath(); 
    	return path.getAbsolutePath().replace(rootPath, "");
    }
    
    protected synchronized String getCacheRootPath() {
    	File ctsRootDir = getCacheRootDir();
    	return toRelativePath(ctsRootDir);
    }
    
    private synchronized File getCacheRootDir() {
    	File storageRootDir = getStorageRootDir();
    	File ctsRootDir = new File(storageRootDir,CACHE_DATA_DIR);
    	if (!ctsRootDir.exists()) {
    	}
    	
    	return ctsRootDir;
    }
    
    protected String getCacheCategoryPath() {
    	File ctsCategoryDir = getCacheCategoryDir();
    	return toRelativePath(ctsCategoryDir);
    }
    
    private File getCacheCategoryDir() {
    	File ctsRootDir = getCacheRootDir();
        // The category directory is hidden by a leading dot: type "img" gives ".img" under the
        // cache root.
        File ctsDir = new File(ctsRootDir,"."+m_ctx.getContentsType());
        if (!ctsDir.exists()) {
        }
        
        return ctsDir;
    }
    
    protected synchronized String getCachePath(String entityId) {
    	File ctsDir = getCacheDir(entityId);
    	return toRelativePath(ctsDir);
    }
	
    /**
     * Returns the entity directory path without creating it. The result is null for a null or
     * empty id, or when the path exists as a regular file rather than a directory.
     */
    protected File getCacheDir(String entityId) {
    	if ((entityId == null)||(entityId.length() < 1)) {
    		return null;
    	}
    	
		File ctsCategoryDir = getCacheCategoryDir();
		
		try {
			File ctsDir = new File(ctsCategoryDir,entityId);
	        if (!ctsDir.exists()) {
	        	return ctsDir;
	        } 
	        if (!ctsDir.isDirectory()) {
	        	return null;
	        }
	        
	        return ctsDir;
			
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Used to derive the mapping key; the file at this path is not read or written, since the real
     * data sits under the generated name.
     */
    private synchronized File getCacheFileInner(String entityId, String fileType) {
    	File parentDir = getCacheDir(entityId);
    	return new File(parentDir,fileType);
    }

    public synchronized File getCacheFile(String entityId, String fileType) {
    	return new File(getCacheFilePath(entityId,fileType));
    }
    
    private synchronized String getCacheFileRelativePath(String entityId, String fileType) {
    	final File rawFile = getCacheFileInner(entityId,fileType);
    	return toRelativePath(rawFile);
    }
    
    /**
     * Lazily reserves a name. With no mapping yet, a unique name is generated and stored without
     * writing any data, so existsCacheData stays false until a write fills it. Returns null if the
     * transaction throws. The result is absolute, unlike the relative keys.
     */
    public synchronized String getCacheFilePath(String entityId, String fileType) {
    
    	final String key = getCacheFileRelativePath(entityId,fileType);
    	final File parentDir = getCacheDir(entityId);

		synchronized (_lockObject) {
	    	String rawFileName = m_ctx.getValueAsString(key);
	    	final DmCacheContext ctx = m_ctx;
	    	
	    	if (rawFileName == null) {
	    		final String rfn = createUniqueFileName(entityId,fileType);
	    		try {
				rawFileName = ctx.executeInTransaction(new Callable<String>() {
					public String call() throws Exception {
						ctx.updateValue(key,rfn);
						return rfn;
					}
				});
	    		} catch (Exception ex) {
	    			CmLog.error(ex);
	    			return null;
	    		}
	    	}
	    	
	    	File rawFile = new File(parentDir,rawFileName);
	    	return rawFile.getAbsolutePath();
		}
    }
    
    /**
     * The order matters: data goes to a new unused file first, then the key is pointed at it, then
     * the previous file is removed. As a result, a failed write or failed update leaves the old
     * mapping and file as they were.
     */
    public synchronized boolean writeCacheDataFromInputStream(InputStream is, String entityId, String fileType) {
    	final String key = getCacheFileRelativePath(entityId,fileType);
    	final File parentDir = getCacheDir(entityId);

		synchronized (_lockObject) {
	       	final String oldRawFileName = m_ctx.getValueAsString(key);
	    	final String newRawFileName = createUniqueFileName(entityId,fileType);
	    	final File newRawFile = new File(parentDir,newRawFileName);
	    	
	    	// Refuses rather than write over a file that already exists under the newly generated
	    	// name.
	    	if (newRawFile.exists()) {
	    		return false;
	    	}
	    	
	    	final DmCacheContext ctx = m_ctx;
	    	boolean ret = m_ctx.getStorageManager().writeCache(is,toRelativePath(newRawFile),true);
	        if (!ret) {
	        	return false;
	        }
	        
	    	try {
		    	ret = ctx.executeInTransaction(new Callable<Boolean>() {
	
					public Boolean call() throws Exception {
						boolean ret = ctx.updateValue(key,newRawFileName);
						// Removes the freshly written file and throws, so the catch below logs the
						// error and returns false.
						if (!ret) {
					        newRawFile.delete();
					        throw new CmException();
						}
				    	
						return ret;
					}
	    		});
	    	} catch (Exception ex) {
	    		CmLog.error(ex);
	    		return false;
	    	}
	        if (ret) {
	    		// The old file is deleted only after the update succeeded; a null or empty old
	    		// name means there is nothing to remove.
	    		if ((oldRawFileName != null)&&(oldRawFileName.length() > 0)) {
	    			File oldFile = new File(parentDir,oldRawFileName);
	    			if (oldFile.exists()) {
	    				oldFile.delete();
	    			}
	    		}
	        }
	        
	    	
	    	return ret;
		}
    }
    
    public synchronized boolean writeCacheDataFromData(byte[] data, String entityId, String fileType) {
        // Null data is rejected before any file or mapping is touched.
        if (data == null) {
        	return false;
        }
        InputStream bis = new ByteArrayInputStream(data);
	    return writeCacheDataFromInputStream(bis,entityId,fileType);
    }

    /**
     * The source stream is closed here in every case; a missing or unreadable source file makes
     * the result false.
     */
    public synchronized boolean writeCacheDataFromFile(File fromFile, String entityId, String fileType) {
    	FileInputStream fis = null;
    	boolean result = false;
	    try {
	    	fis = new FileInputStream(fromFile);
	    	result = writeCacheDataFromInputStream(fis,entityId,fileType);
	    } catch (Exception ex) {
	    	result = false;
	    } finally {
	    	if (fis != null) {
	    		try {
	    			fis.close();
	    		} catch (Exception e) {
	    		}
	    	}
	    }
	    
	    return result;
    }

    /**
     * Tries names fileType + "." + 0..99, such as "thumb.37", in the order produced by a Random
     * seeded from the current date value, skipping any name already present in the entity
     * directory. Nothing reserves the name, and each caller shown invokes this while holding
     * _lockObject.
     */
    private synchronized String createUniqueFileName(String entityId, String fileType) {
        long seed = Double.valueOf(DmUtils.dateAsNumber(new Date())).longValue(); 
        final Random rm = new Random(seed);
        String rawFileName;
        
        rawFileName = fileType + "." + rm.nextInt(100);
        final File contentsDir = getCacheDir(entityId);
        File f = new File(contentsDir,rawFileName);
        while (f.exists()) {
        	rawFileName = fileType + "." + rm.nextInt(100);
        	f = new File(contentsDir,rawFileName);
        }
        
        return rawFileName;
    }
    
    /**
     * Returns the stored raw name, such as "thumb.37", or null when nothing is mapped.
     */
    protected synchronized String getRawFileName(String entityId, String fileType) {
        String key = getCacheFileRelativePath(entityId,fileType);
		
		synchronized (_lockObject) {
			return m_ctx.getValueAsString(key);
		}
    }
    
    /**
     * A missing or empty mapping counts as already deleted and returns true. Otherwise the key is
     * removed first, then the data file, then the entity directory if it is left with no entries.
     * Any exception is logged and reported as false.
     */
    public synchronized boolean deleteCacheData(String entityId, String fileType) {
    	
    	boolean success = true;
    	
		String key = getCacheFileRelativePath(entityId,fileType);
		
        synchronized (_lockObject) {
    		String rawFileName = m_ctx.getValueAsString(key);
    		if ((rawFileName == null)||(rawFileName.length() < 1)) {
    			return true;
    		}
    		
        	final File parentDir = getCacheDir(entityId);
    		final String k = key;
    		final DmCacheContext ctx = m_ctx;
        	try {	
	    		success = ctx.executeInTransaction(new Callable<Boolean>(){
	    			public Boolean call() throws Exception {
	    				return ctx.deleteKey(k);
	    			}
	    		});
	    		
	    		if (success) {
	    			IDmStorageManager sm = m_ctx.getStorageManager();
	    			sm.deleteCache(toRelativePath(new File(parentDir,rawFileName)));
	    			
	    			File[] chidren = parentDir.listFiles();
	    			if ((chidren == null)||(chidren.length == 0)) {
	    				parentDir.delete();
	    			}
	    		}
	    		
        	} catch (Exception ex) {
        		CmLog.error(ex);

        		success = false;
        	}
		
	    	return success;
        }
	}
	
    /**
     * Copies the source file to a fresh name in the target entity directory, points the target key
     * at it, then removes the target's previous file. The source mapping and file are left
     * untouched. Returns false when the source has no mapping.
     */
    public synchronized boolean copyCacheData(String fromEntityId, String fromFileType, String toEntityId, String toFileType) {
        final File fromParentDir = getCacheDir(fromEntityId);
		final String fromKey = getCacheFileRelativePath(fromEntityId,fromFileType);
		
        synchronized (_lockObject) {
            String fromRawFileName = m_ctx.getValueAsString(fromKey);
            if (fromRawFileName == null) {
            	return false;
            }
            
        	final File toParentDir = getCacheDir(toEntityId);
        	final String toKey = getCacheFileRelativePath(toEntityId,toFileType);
        	final String toRawFileName = createUniqueFileName(toEntityId,toFileType);
        	
        	final String oldToFileName = m_ctx.getValueAsString(toKey);
        	
        	final File fromRawFile = new File(fromParentDir,fromRawFileName);
        	final File toRawFile = new File(toParentDir,toRawFileName);
        
        	boolean result = true;
        	
        	boolean ret = m_ctx.getStorageManager().copyCache(toRelativePath(fromRawFile),toRelativePath(toRawFile),true);
        	final DmCacheContext ctx = m_ctx;
        	// On a failed copy a deletion of the target file is attempted and the target mapping
        	// is not changed.
        	if (!ret) {
        		m_ctx.getStorageManager().deleteCache(toRawFile.getAbsolutePath());
        		result = false;
        	} else {
            	try{
            		
            		ret = ctx.executeInTransaction(new Callable<Boolean>(){
            			public Boolean call() throws Exception {
            				boolean ret = ctx.updateValue(toKey,toRawFileName);
            				
            				if (!ret) {
            					throw new CmException();
            				}
            				
            				return ret;
            			}
            		});
            	} catch (Exception e) {
            		CmLog.error(e);
            		result = false;
            		return false;
            	}
            	if (ret) {
            		if ((oldToFileName != null)&&(oldToFileName.length() > 0)) {
            			File oldToFile = new File(toParentDir,oldToFileName);
            			if (oldToFile.exists()) {
            				oldToFile.delete();
            			}
            		}
            	}
        	}
			
			return result;
        }
    }
    
    /**
     * Returns the whole file in memory, read in 1 KB chunks until end of stream. Returns null when
     * no mapping exists or the read throws an IOException.
     */
    public synchronized byte[] getCacheData(String entityId, String fileType) {
    	
    	String key = getCacheFileRelativePath(entityId,fileType);
    	File parentDir = getCacheDir(entityId);

		synchronized (_lockObject) {
	    	String rawFileName = m_ctx.getValueAsString(key);
			if (rawFileName == null) {
				return null;
			}
			final File rawFile = new File(parentDir,rawFileName);
			final String rawDataFilePath = toRelativePath(rawFile);
			final InputStream is = m_ctx.getStorageManager().readCache(rawDataFilePath);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) >= 0) {
					bos.write(buf,0,len);
				}
				
				return bos.toByteArray();
			} catch (IOException e) {
				bos.reset();
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
    
    /**
     * True only when a mapping exists and its file is on disk; a name reserved by getCacheFilePath
     * with no data written gives false.
     */
    public synchronized boolean existsCacheData(String entityId, String fileType) {

		String key = getCacheFileRelativePath(entityId,fileType);
		File parentDir = getCacheDir(entityId);

		synchronized (_lockObject) {
			String rawFileName = m_ctx.getValueAsString(key);
			if (rawFileName == null) {
				return false;
			}
			
			final File rawFile = new File(parentDir,rawFileName);	
			return rawFile.exists();
		}
	}
    
}
