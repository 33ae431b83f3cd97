/*
 * Holds an ordered list of PointF vertices and converts it to and from a space-separated "x,y"
 * text form. The List constructor and clone copy every point, while add, set and
 * getBackingStoreList share the point objects and the list itself with the caller. parse reads
 * back what toString writes.
 */
package com.zenvitec.cm;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 頂点の配列.
 * List ではない (モデルのシリアライズで List と区別される)。
 * 文字列形式は "x,y x,y ..." (toString と parse で同じ形式)。
 */
public class PointArray implements Cloneable {
	
	private ArrayList<PointF> _points;
	
	public PointArray() {
		_points = new ArrayList<PointF>();
	}
	
	public PointArray(int capacity) {
		_points = new ArrayList<PointF>(capacity);
	}
	
	/** src の頂点をコピーして持つ */
	public PointArray(List<PointF> src) {
		// Copies each point, so later changes to src's points do not reach this array.
		_points = new ArrayList<PointF>(src.size());
		for (PointF point : src) {
			_points.add(new PointF(point.x, point.y));
		}
	}
	
	/** @return 内部のリストそのもの (変更はこの配列に反映される) */
	public List<PointF> getBackingStoreList() {
		return _points;
	}
	
	public int size() {
		return _points.size();
	}
	
	public PointF get(int index) {
		return _points.get(index);
	}
	
	/**
	 * Stores the given PointF itself, so changing it afterwards changes this array.
	 */
	public void add(PointF point) {
		_points.add(point);
	}
	
	public void set(int index, PointF point) {
		_points.set(index, point);
	}
	
	public PointF remove(int index) {
		return _points.remove(index);
	}
	
	public void removeLastPoint() {
		if (!_points.isEmpty()) {
			_points.remove(_points.size() - 1);
		}
	}
	
	public void clear() {
		_points.clear();
	}
	
	/** 頂点もコピーする */
	@Override
	public PointArray clone() {
		return new PointArray(_points);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (PointF point : _points) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Float formatting gives "1.0,2.0 3.5,4.0" for (1, 2) and (3.5, 4), which parse reads
			// back.
			sb.append(point.x).append(',').append(point.y);
		}
		return sb.toString();
	}
	
	/**
	 * toString の形式の文字列から作る.
	 * @return 解析できない場合は null
	 */
	public static PointArray parse(String str) {
		if (str == null) {
			return null;
		}
		PointArray result = new PointArray();
		String trimmed = str.trim();
		if (trimmed.length() == 0) {
			// Blank text gives an empty array, not null; only null input or a bad pair gives null.
			return result;
		}
		try {
			for (String pair : trimmed.split("\\s+")) {
				// Limit -1 keeps empty parts, so "1," splits into "1" and "", which
				// Float.parseFloat rejects; "1,2,3" has three parts and fails the length check.
				String[] xy = pair.split(",", -1);
				if (xy.length != 2) {
					return null;
				}
				result.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}
}
