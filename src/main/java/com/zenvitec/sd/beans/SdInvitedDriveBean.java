/*
 * Drive bean extended with the name of the drive's owner, held as a settable string.
 */
package com.zenvitec.sd.beans;

/**
 * ドライブのメタデータ情報とドライブの状態を持っています。
 *
 */
public class SdInvitedDriveBean extends SdDriveBean
{
	/**
	 * ドライブオーナー名
	 */
	private String m_ownerName;
	
	public String getOwnerName()
	{
		return m_ownerName;
	}
	public void setOwnerName(String aOwnerName)
	{
		this.m_ownerName = aOwnerName;
	}
}
