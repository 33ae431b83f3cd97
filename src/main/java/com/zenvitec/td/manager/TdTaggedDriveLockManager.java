/*
 * Holds a single non-reentrant write flag: lockTaggedDriveForWrite succeeds only when the flag was
 * clear, and unlock clears it no matter who calls.
 */
package com.zenvitec.td.manager;

public class TdTaggedDriveLockManager
{
	private boolean m_taggedDriveWriterLock = false;

	public synchronized boolean lockTaggedDriveForWrite()
	{
		boolean ret = true;
		if( m_taggedDriveWriterLock )
		{
			ret = false;
		}
		else
		{
			m_taggedDriveWriterLock = true;
		}
		return( ret);
	}
	public synchronized boolean isLockedTaggedDriveForWrite()
	{
		return m_taggedDriveWriterLock;
	}
	public synchronized void unlockTaggedDriveForWrite()
	{
		m_taggedDriveWriterLock = false;
	}
}
