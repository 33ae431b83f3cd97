/*
 * Bundles a control's origin, size, rotation and content scale into one mutable holder whose
 * public fields are nullable references; the no-argument constructor leaves all four null.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;

import com.zenvitec.cm.SizeF;

/**
 * 幾何プロパティー
 * 
 * 任意のコントロールの原点、サイズ、回転角度、コンテンツの拡大率 のセット
 *
 */
public class GeometricProps {
	public PointF origin;
	public SizeF size;
	public Float rotation;
	public Float contentScale;
	
	public GeometricProps() {
		origin = null;
		size = null;
		rotation = null;
		contentScale = null;
	}
	
	public GeometricProps(PointF origin, SizeF size, Float rotation, Float contentScale ) {
		this.origin = origin;
		this.size = size;
		this.rotation = rotation;
		this.contentScale = contentScale;
	}
}
