/*
 * Holds the mutable state of one touch as it passes through the Type phases: where it is, where it
 * started, when it began, how far it has strayed, and which overlay and selection it belongs to.
 * The two points are fixed PointF instances that the setters copy into, so holders of point() or
 * startPoint() see later updates. destroy drops only the object references.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.PointF;

import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.Calendar;

////////////////////////////////////////////////////////////////
// DrOvTouch
//
public class DrOvTouch {

	//=========================================================================
	// Enum
	//

	public enum Type {NONE, BEGAN, MOVED, ENDED, LONG_PRESSED, CANCELED};

	/**
	 * The input source that produced the touch.
	 */
	public enum Device {FINGER, PEN, MOUSE};


	//=========================================================================
	// メンバ変数
	//
	/// 現在地点
	private final PointF	m_point;
	/// 初期地点
	private final PointF 	m_startPoint;
	private long			m_timeOffset;
	/// 開始日時
	private Calendar			m_startDateTime;
	/// 初期地点からの最大距離
	private float			m_maxDistanceFromStartPoint;
	/**
	 * Starts at 0 until setUid is called.
	 */
	private int				m_uid;
	/**
	 * Null until setType is called.
	 */
	private Type			m_type;
	private Device			m_device;
	/**
	 * Set by the caller; nothing in this class checks it.
	 */
	private DrOvOverlay	m_overlay;
	private DrUtId			m_targetSelectionId;
	private boolean m_isIgnored;

	private boolean			m_longPressed;
	

	//=========================================================================
	// Property
	//

	public DrOvOverlay overlay(){ return m_overlay; }
	public void setOverlay(DrOvOverlay value){ m_overlay = value; }
	public DrOvTouch.Type type(){ return m_type; }
	public void setType(DrOvTouch.Type value){ m_type = value; }
	public DrOvTouch.Device device(){ return m_device; }
	public void setDevice(DrOvTouch.Device value){ m_device = value; }
	/// uid属性
	public int uid()
	{
		return m_uid;
	}
	/// uid属性を設定
	public void setUid(int uid)
	{
		m_uid = uid;
	}
	/// タッチ位置
	public PointF point(){ return m_point; }
	/**
	 * Copies the coordinates, so the caller may reuse its PointF afterwards.
	 */
	public void setPoint(final PointF value){ m_point.set(value); }
	/// 初期位置
	public PointF startPoint(){ return m_startPoint; }
	/**
	 * Copies the coordinates, like setPoint.
	 */
	public void setStartPoint(final PointF value){ m_startPoint.set(value); }
	/// 時間オフセット
	public long timeOffset(){ return m_timeOffset; }
	public void setTimeOffset(long value){ m_timeOffset = value; }
	/// 開始日時
	public Calendar startDateTime(){ return m_startDateTime; }
	public void setStartDateTime(Calendar value){ m_startDateTime = value; }
	/// 初期地点からの最大距離
	public float maxDistanceFromStartPoint(){ return m_maxDistanceFromStartPoint; }
	public void setMaxDistanceFromStartPoint(float value){ m_maxDistanceFromStartPoint = value; }
	/// 長押しされたかどうか
	public boolean longPressed(){ return m_longPressed; }
	public void setLongPressed(boolean value){ m_longPressed = value; }
	/// 無視するかどうか
	public boolean isIgnored(){ return m_isIgnored; }
	public void setIsIgnored(boolean value){ m_isIgnored = value; }
	/// 対象ID
	public DrUtId	targetSelectionId(){ return m_targetSelectionId; }
	public void setTargetSelectionId(DrUtId value){ m_targetSelectionId = value; }

	//=========================================================================
	// コンストラクタ・デストラクタ
	//

	public	DrOvTouch()
	{
		super();
		// Both points start at (0,0) and are never replaced, only overwritten.
		m_point = new PointF();
		m_startPoint = new PointF();
	}
	
	/**
	 * Clears the overlay and target references; the points, type and flags keep their values.
	 */
	public void	destroy()
	{
		setOverlay(null);
		setTargetSelectionId(null);
	}
}
