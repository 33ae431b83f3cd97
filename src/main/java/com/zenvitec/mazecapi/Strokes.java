/*
 * Collects an ordered list of strokes together with a top line and base line, both fixed at
 * construction, and an optional outer bounding rectangle. Strokes are appended with addStroke and
 * iterated in the order they were added. The bounds stay null until setOuterBounds is called.
 */
package com.zenvitec.mazecapi;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ストローク群<br>
 * 座標情報はストローク領域を含む四角形に対する相対座標で表される。<br>
 *  getBaseLineは、ストローク領域上辺に対する相対座標をpx単位で返す。<br>
 *  getTopLineは、ストローク領域上辺に対する相対座標をpx単位で返す。<br>
 *  あわせて、getOuterBoundsで、ストローク領域を含む四角形を絶対座標系で返す。<br>
 */    
public class Strokes implements Iterable<Stroke>{
	private float _topLine;
	private float _baseLine;	
	private List<Stroke> _strokes = new ArrayList<Stroke>();
	/**
	 * Null until set; when serialized, a null value is written as null and read back as null.
	 */
	private RectF _outerBounds = null;
	
	public Strokes(float topLine, float baseLine) {
		_topLine = topLine;
		_baseLine = baseLine;
	}
	
	/**
	 * ストローク領域を含む四角形を取得します。
	 *
	 * @return ストローク領域を含む四角形
	 */
	public RectF getOuterBounds() {
		return _outerBounds;
	}
	
	/**
	 * ストローク領域を含む四角形を設定します。
	 *
	 * @param value ストローク領域を含む四角形
	 */
	public void setOuterBounds(RectF value) {
		_outerBounds = value;
	}
	
	/**
	 * 論理座標のトップライン位置を取得します。
	 *
	 * @return 論理座標のトップライン位置
	 */
	public float getTopLine() {
		return _topLine;
	}

	/**
	 * 論理座標のベースライン位置を取得します。
	 *
	 * @return 論理座標のベースライン位置
	 */
	public float getBaseLine() {
		return _baseLine;
	}
	
	/**
	 * このオブジェクトに含まれるストローク数を返します。
	 *
	 * @return このオブジェクトに含まれるストローク数
	 */
	public int getStrokeCount() {
		return _strokes.size();
	}
	
	@Override
	public Iterator<Stroke> iterator() {
		// The iterator comes straight from the internal list, so calling its remove method deletes
		// strokes from this object.
		return _strokes.iterator();
	}
	
	/**
	 * このオブジェクトに含まれるストロークを追加します。
	 *
	 * @param stroke このオブジェクトに含まれるストローク
	 */
	public void addStroke(Stroke stroke) {
		_strokes.add(stroke);
	}
}
