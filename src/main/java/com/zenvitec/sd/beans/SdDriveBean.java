package com.zenvitec.sd.beans;

/**
 * ドライブのメタデータ情報とドライブの状態を持っています。
 *
 */
public class SdDriveBean extends SdBean
{
	/**
	 * 状態コード：アクセス不可領域フラグ
	 */
	public static int STATUS_ACCESS_DENIED = 1 << 0;

	/**
	 * 状態コード：容量オーバーフラグ
	 */
	public static int STATUS_OUT_OF_SPACE = 1 << 1;

	/**
	 * 状態コード：有効期限切れフラグ
	 */
	public static int STATUS_EXPIRED = 1 << 2;

	private String m_driveId;		// ドライブ ID
	private String m_name;			// ドライブ名
	private Boolean m_owner;		// ドライブの所有者であるか
	private Integer m_type;			// ドライブの給報元・備考等
	private Integer m_status;		// ドライブの状態 (ビットフラグ、ACCESS_DENIED, EXPIRED, OUT_OF_SPACE)

	/**
	 * ドライブのIDを返します。
	 * @return ドライブのID
	 */
	public String getDriveId()
	{
		return m_driveId;
	}

	/**
	 * ドライブのIDを変更します。
	 * @param aValue ドライブのID
	 */
	public void setDriveId(String aValue)
	{
		m_driveId = aValue;
	}

	/**
	 * ドライブの名前を返します。
	 * @return ドライブの名前
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * ドライブの名前を変更します。
	 * @param aValue ドライブの名前
	 */
	public void setName(String aValue)
	{
		m_name = aValue;
	}

	/**
	 * ドライブの所有者か判定します。
	 * @return 所有者の場合、true
	 */
	public Boolean getOwner()
	{
		return m_owner;
	}

	/**
	 * ドライブの所有者フラグを変更します。
	 * @param aValue ドライブの所有者フラグ
	 */
	public void setOwner(Boolean aValue)
	{
		m_owner = aValue;
	}

	/**
	 * ドライブの給報元,備考等を返します。
	 * @return ドライブの給報元,備考等
	 */
	public Integer getType()
	{
		return m_type;
	}

	/**
	 * ドライブの給報元,備考等を変更します。
	 * @param aValue ドライブの給報元,備考等
	 */
	public void setType(Integer aValue)
	{
		m_type = aValue;
	}

	/**
	 * ドライブの状態を返します。
	 * @return ドライブの状態 (ビットフラグ、ACCESS_DENIED, EXPIRED, OUT_OF_SPACE)
	 */
	public Integer getStatus()
	{
		return m_status;
	}

	/**
	 * ドライブの状態を変更します。
	 * @param aValue ドライブの状態
	 */
	public void setStatus(Integer aValue)
	{
		m_status = aValue;
	}

	/**
	 * ドライブの情報を更新可能か判定します。
	 * @return 更新可能な場合、true
	 */
	public boolean isAdmin()
	{
		// Unboxes m_owner and m_type, so it throws NullPointerException if either is unset. A type
		// of 1 or 2 grants admin even to a non-owner.
		return (m_owner || (1 == m_type.intValue()) || (2 == m_type.intValue()));
	}
}
