/*
 * Manages which database file holds the tagged-drive data, inside a ".taggeddrive" folder in the
 * app's private data directory. The current file name is recorded in a DmContentsContext under a
 * fixed key. getDbFile resolves that entry and falls back to the fixed original file. New files
 * get randomized names and are filled either from an existing file through switchDB or from the
 * bundled asset. Each is registered before old files are deleted, and switchDB also repoints the
 * shared DAO. The file-changing methods are synchronized on the single instance.
 */
package com.zenvitec.td.manager;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmContentsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;


public class TdTaggedDriveDBManager
{
	private static final String TAGGED_DRIVE_DB_DIR = ".taggeddrive";
	/**
	 * Used as the key into the contents context; its value is a file name only, not a path.
	 */
	private static final String TAGGEDDRIVE_DB_MANAGEMENT_KEY = TAGGED_DRIVE_DB_DIR + "/taggeddrive.db";
	private static final String TAGGED_DRIVE_DB_ORIGINAL_FILE_NAME = "taggeddrive.db";
	
	public static final String CONTENTS_TYPE_TAGGEDDRIVE = "taggeddrive";
	
	private static TdTaggedDriveDBManager _instance = new TdTaggedDriveDBManager( new DmContentsContext(CONTENTS_TYPE_TAGGEDDRIVE));
	protected DmContentsContext m_ctx;
	
	public static synchronized TdTaggedDriveDBManager getInstance()
	{
		return _instance;
	}

	private TdTaggedDriveDBManager(DmContentsContext ctx)
	{
		m_ctx = ctx;
	}

	public File getOriginalDbFile()
	{
		return new File(getDbFolder(), TAGGED_DRIVE_DB_ORIGINAL_FILE_NAME);
	}

	public File getDbFolder()
	{
		File ret = new File(CmUtils.getPrivateDataDirectory(), TAGGED_DRIVE_DB_DIR);
		// mkdirs returns false when the folder already exists, so isDirectory separates that case
		// from a real failure, which yields null.
		if (ret.mkdirs() == false && ret.isDirectory() == false)
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns the registered file only if it exists on disk; otherwise returns the original
	 * taggeddrive.db path, whether or not that file exists.
	 */
	public synchronized File getDbFile()
	{
		File ret = null;
		String entryFileName = getManageDBTaggeddrivePath();
		if( entryFileName != null)
		{
			ret = new File(entryFileName);
			if( ret.exists() )
			{
				CmLog.debug( "TdTaggedDriveDBManager#getDbFile() : ManageDB Registered DbFile = %s", entryFileName);
				return ret;
			}
		}
		CmLog.debug( "TdTaggedDriveDBManager#getDbFile() : ManageDB Not Registered. Return Default DbFile");
		return getOriginalDbFile();
	}
	
	/**
	 * Copies fromFile to a new unique name and registers it. Only after registration succeeds are
	 * fromFile and the previously registered file deleted and the DAO repointed. On either failure
	 * the new copy is removed and null is returned, leaving fromFile and the old entry in place.
	 */
	public synchronized File switchDB( File fromFile )
	{
		CmLog.debug("TdTaggedDriveDBManager#switchDB() : fromFile = %s", fromFile.getAbsolutePath());
		File ret = new File(createUniqueTaggedDriveDBFileName());
		if (DmUtils.copyFile(fromFile, ret) == false)
		{
			CmUtils.deleteDirOrFile(ret);
			CmLog.error("TdTaggedDriveDBManager#switchDB() : Error : FileCopy : fromFile = %s, toFile = %s (is Removed.)", fromFile.getAbsolutePath(), ret.getAbsolutePath());
			ret = null;
		}
		else
		{
			String oldManageDBTaggeddrivePathValue = getManageDBTaggeddrivePath();
			if( setManageDBTaggeddrivePath( ret.getAbsolutePath())==true)
			{
				CmUtils.deleteDirOrFile(fromFile);
				if( oldManageDBTaggeddrivePathValue != null && oldManageDBTaggeddrivePathValue.length() > 0)
				{
					CmUtils.deleteDirOrFile(new File(oldManageDBTaggeddrivePathValue));
				}
				TdTaggedDriveDAO dao = TdTaggedDriveDAO.getInstance();
				// The shared DAO is closed before its path is changed, and the static default path
				// is updated as well.
				dao.closeDBQuietly();
				dao.setDbFilePath( ret.getAbsolutePath() );
				TdTaggedDriveDAO.setDefaultDbFilePath(ret.getAbsolutePath());
				CmLog.debug("TdTaggedDriveDBManager#switchDB() : Success : [OLD] : %s", oldManageDBTaggeddrivePathValue);
				CmLog.debug("TdTaggedDriveDBManager#switchDB() : Success : [NEW] : %s (%s)", ret.getAbsolutePath(), fromFile.getAbsolutePath() );
			}
			else
			{
				CmUtils.deleteDirOrFile(ret);
				CmLog.error("TdTaggedDriveDBManager#switchDB() : Error : ManageDB Regist : %s (is Removed.)", ret.getAbsolutePath() );
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Runs only when the original taggeddrive.db exists; otherwise returns null. If the switch
	 * fails, the original is registered in its place and returned, even when that registration
	 * also fails.
	 */
	public synchronized File migrationDBwithSwitch()
	{
		CmLog.debug( "TdTaggedDriveDBManager#migrationDB()");
		File ret = null;
		File originalDbFile = getOriginalDbFile();
		if (originalDbFile.exists())
		{
			ret = switchDB(originalDbFile);
			if( ret != null )
			{
				CmLog.debug( "TdTaggedDriveDBManager#migrationDB() : Success : DbFile = %s", ret.getAbsolutePath());
			}
			else
			{
				boolean bRet = setManageDBTaggeddrivePath( originalDbFile.getAbsolutePath());
				if( bRet )
				{
					CmLog.debug( "TdTaggedDriveDBManager#migrationDB() : Error, ManageDB Registered the original : DbFile = %s", originalDbFile.getAbsolutePath() );
				}
				else
				{
					CmLog.debug( "TdTaggedDriveDBManager#migrationDB() : Error, ManageDB Register Error");
				}
				ret = originalDbFile;
			}
		}
		return ret;
	}


	/**
	 * Copies the asset init/td/taggeddrive.db into a new unique file and registers it. Returns
	 * null when no such asset exists, when registration fails (the copy is then deleted), or on
	 * any exception. The shared buffer is released in finally on every path.
	 */
	public synchronized File initialDbFromAssets()
	{
		CmLog.debug( "TdTaggedDriveDBManager#initialDbFromAssets()");
		Context ctx = CmUtils.getApplicationContext();
		AssetManager as = ctx.getResources().getAssets();
		byte[] buffer = CmByteBuffer.getBuffer();
		File ret = null;
		try
		{
			for (String fileName : as.list("init/td"))
			{
				if (TAGGED_DRIVE_DB_ORIGINAL_FILE_NAME.equals(fileName) == false)
				{
					continue;
				}
				InputStream is = as.open("init/td/" + fileName);
				File toFile = new File(createUniqueTaggedDriveDBFileName());
				FileOutputStream os = new FileOutputStream(toFile);
				int n;
				while (-1 != (n = is.read(buffer)))
				{
					os.write(buffer, 0, n);
				}
				os.close();
				is.close();
				boolean bRet = setManageDBTaggeddrivePath( toFile.getAbsolutePath() );
				if( bRet )
				{
					CmLog.debug( "TdTaggedDriveDBManager#initialDbFromAssets() : Success : DbFile = %s", toFile.getAbsolutePath());
					ret = toFile;
				}
				else
				{
					CmLog.error( "TdTaggedDriveDBManager#initialDbFromAssets() : Error : DbFile = %s (is Removed.)", toFile.getAbsolutePath());
					CmUtils.deleteDirOrFile(toFile);
				}
				// Only the first matching asset is handled.
				break;
			}
		} catch (Exception e)
		{
			CmLog.error("TdTaggedDriveDBManager#initialDbFromAssets() : Error : %s", e.getMessage());
			ret = null;
		} finally
		{
			CmByteBuffer.releaseBuffer(buffer);
		}
		return ret;
	}

	/**
	 * Appends a random suffix from 0 to 99 to the original file's path, for example
	 * taggeddrive.db.42, and draws again until no file has that name. The generator is seeded from
	 * the current time as a number truncated to long.
	 */
	private synchronized String createUniqueTaggedDriveDBFileName()
	{
		File ret = null;
		File baseFile = getOriginalDbFile();
		long seed = Double.valueOf(DmUtils.dateAsNumber(new Date())).longValue();
		Random rm = new Random(seed);
		String rawFileName = baseFile.getAbsolutePath() + "." + rm.nextInt(100);
		ret = new File(rawFileName);
		while (ret.exists() == true)
		{
			rawFileName = baseFile.getAbsolutePath() + "." + rm.nextInt(100);
			ret = new File(rawFileName);
		}
		return ret.getAbsolutePath();
	}

	/**
	 * Stores only the file name of absPath, inside a context transaction. Returns false for a null
	 * absPath or when the update throws, in which case the error is logged.
	 */
	private boolean setManageDBTaggeddrivePath(final String absPath)
	{
		boolean ret = false;
		if( absPath == null)
		{
			ret = false;
		}
		else
		{
			DmContentsContext ctx = m_ctx;
			try{
				ret = ctx.executeInTransaction(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						boolean ret = ctx.updateValue(TAGGEDDRIVE_DB_MANAGEMENT_KEY, new File(absPath).getName());
						return( ret );
					}
				});
			}catch( Exception e ){
				CmLog.error(e);
			}
		}
		return( ret );
	}
	
	/**
	 * Rebuilds an absolute path by joining the stored name, with any directory part stripped by
	 * getName, to the current db folder. Returns null when no entry is stored or the folder cannot
	 * be made.
	 */
	private String getManageDBTaggeddrivePath()
	{
		String ret = null;
		String entryFileName = m_ctx.getValueAsString(TAGGEDDRIVE_DB_MANAGEMENT_KEY);
		if( entryFileName != null && entryFileName.length() != 0)
		{
			String fileName = new File(entryFileName).getName();
			if( fileName !=null && fileName.length()!=0)
			{
				File folder = getDbFolder();
				if( folder !=null)
				{
					ret = new File( folder, fileName).getAbsolutePath();
				}
			}
		}
		return( ret);
	}
}
