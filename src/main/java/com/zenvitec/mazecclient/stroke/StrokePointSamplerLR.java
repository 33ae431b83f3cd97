/*
 * Wraps one LineReducer: the constructor creates its output lists and sets it up for sequential
 * input, points are passed straight through, and the getters return the reducer's own lists rather
 * than copies.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;

import com.zenvitec.ci.LineReducer;

import java.util.ArrayList;
import java.util.List;

/**
 * [MazecClientLib用] LineReducer をストローク入力に利用するためのラッパです
 */
public class StrokePointSamplerLR {
	private LineReducer _lineReducer;
	
	/**
	 * needTimeInfo is not used by this constructor.
	 */
	public StrokePointSamplerLR(double delta, boolean needTimeInfo, boolean needPenAttr) {
		LineReducer lineReducer = new LineReducer();
		lineReducer.reducedPoints = new ArrayList<PointF>();
		lineReducer.segmentAttr = new ArrayList<Byte>();
		if ( needPenAttr ) {
			// Without needPenAttr this constructor does not assign penAttr, so getPenAttrs returns
			// whatever LineReducer holds there.
			lineReducer.penAttr = new ArrayList<Byte>();
		}
		lineReducer.deltaOfInputTime = delta; // 入力時間間隔
		// Called only after the lists and the input interval have been assigned.
		lineReducer.initSequential();
		_lineReducer = lineReducer;
	}
	public double getDelta() {
		return _lineReducer.deltaOfInputTime;
	}
	/// シーケンシャルな入力のセットアップです
	public void reset() {
		_lineReducer.initSequential();
	}
	public void addPoint(PointF p, boolean endOfStroke) {
		_lineReducer.addPoint(p, endOfStroke);
	}
	/**
	 * Behaves exactly like the two-argument overload; the time stamp is dropped.
	 */
	public void addPoint(PointF p, long timeStamp, boolean endOfStroke) {
		// timeStamp は現在使用しません
		_lineReducer.addPoint(p, endOfStroke);
	}
	
	public List<PointF> getSamplingPoints() {
		return _lineReducer.reducedPoints;
	}
	
	/// セグメント属性を返します
	/// @return LineReducerが計算した、サンプリング点のセグメント属性情報
	public List<Byte> getSegmentAttrs() {
		return _lineReducer.segmentAttr;
	}
	
	/// ペン入力の属性を返します
	/// @return LineReducerが計算した、サンプリング点に対するペン入力アトリビュート
	public List<Byte> getPenAttrs() {
		return _lineReducer.penAttr;
	}
	
	/// 点集合をまとめて LineReducer で間引きます
	/// @param plist 入力の点集合
	public void reducePoints(List<PointF> plist) {
		_lineReducer.reducePoints(plist);
	}
}
