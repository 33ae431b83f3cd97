/*
 * Holds one stroke: its point list, optional segment and pen attribute lists, a delta value, and
 * pen info and drawing style that are set separately.
 */
package com.zenvitec.mazecapi;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Stroke {
	/**
	 * Stays DELTA_DEFAULT, 0.75, until setPoints replaces it.
	 */
	private double _delta = DELTA_DEFAULT;

	private List<Byte>		_attrs;			// セグメント属性
	private ArrayList<Byte>		_penAttrs;			// セグメント、ペン属性2をリスト

	private List<PointF>	_points;		// ストロークの点列
	private StrokePenInfo	_penInfo;		// ペン情報
	private StrokeStyle		_style;			// ストロークの描画スタイル

	public static final double DELTA_DEFAULT = 0.75;
	public double getDelta() { return _delta; }

	/**
	 * The getters return the internal lists themselves, which are null before the first setPoints
	 * call.
	 */
	public List<PointF> getPoints() { return _points; }

	public List<Byte> getSegmentAttr() { return _attrs; }
	
	public List<Byte> getPenAttr() { return _penAttrs; }

	/**
	 * 新ストローク追加時の入力用
	 * @param delta
	 * @param pts
	 * @param attrs
	 * @param penAttrs
	 */
	public void setPoints(double delta, List<PointF> pts, List<Byte> attrs, List<Byte> penAttrs) {

		_delta = delta;
		// Lists are copied into new ArrayLists, so later changes to the caller's lists do not
		// reach the stroke, though the PointF objects are shared; pts must not be null, while a
		// null attrs or penAttrs leaves the matching field null.
		_points = new ArrayList<PointF>(pts);
		if( attrs != null ) {
			_attrs = new ArrayList<Byte>(attrs);
		} else {
			_attrs = null;
		}
		if( penAttrs != null ) {
			_penAttrs = new ArrayList<Byte>(penAttrs);
		} else {
			_penAttrs = null;
		}
	}

	/**
	 * 新ストローク追加時の入力用
	 * @param pts
	 * @param attrs
	 */
	public void setPoints(List<PointF> pts, List<Byte> attrs) {
		// Short form: uses the default delta and stores no pen attributes.
		setPoints(DELTA_DEFAULT, pts, attrs, null);
	}

	/**
	 * 描画スタイルを取得します。
	 *
	 * @return 描画スタイル
	 */
	public StrokeStyle getStyle() {
		return _style;
	}

	/**
	 * 描画スタイルを設定します。
	 *
	 * @param value 描画スタイル
	 */
	public void setStyle(StrokeStyle value) {
		this._style = value;
	}
	
	public StrokePenInfo getPenInfo() {
		return _penInfo;
	}
	public void setPenInfo(StrokePenInfo value) {
		this._penInfo = value;
	}

}
