/*
 * Holds a drawing transform in one of two modes chosen by m_hasTransform: an affine Matrix, or
 * separate translation, scale and axis-flip values. The translation, scale and flip setters switch
 * to rectangle mode, setTransform switches to affine mode, and angle and content scale are kept in
 * both. array and setArray turn the state into a list of numbers and back, and the list length
 * tells the mode. clone and getInverse build new instances through the same setters, so each
 * result lands in the source's mode.
 */
package com.zenvitec.un.draw2.library.utility.variation;

import android.graphics.Matrix;

import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.List;

/**
 * 矩形・アフィン変換
 *
 */
public class DrUtVariation {
	
	/**
	 * Read only in affine mode; in rectangle mode it is kept but not serialized.
	 */
	private final Matrix m_transform = new Matrix();
	
	private float m_translateX;
	private float m_translateY;
	private float m_scaleWidth;
	private float m_scaleHeight;
	
	private float m_angleInDegrees;
	private float m_contentScale;
	private boolean m_isReversingX;
	private boolean m_isReversingY;
	
	/**
	 * True makes array, clone and getInverse use the Matrix; false makes them use the separate
	 * fields.
	 */
	private boolean m_hasTransform;
	
	public DrUtVariation(){
		// A new instance starts in affine mode with an identity matrix.
		initAffineTransformVariation();
	}
	
	/**
	 * アフィン変換を使用するバリエーション
	 *
	 */
	public DrUtVariation initAffineTransformVariation() {
		m_hasTransform = true;
		// reset clears the values but not the mode, so the mode is set first.
		reset();
		return this;
	}
	/**
	 * 矩形変換を使用するバリエーション
	 *
	 */
	public DrUtVariation initRectTransformVariation() {
		m_hasTransform = false;
		reset();
		return this;
	}

	/**
	 * 変換値(アフィン変換時)
	 *
	 */
	public Matrix transform() {
		return m_transform;
	}
	public void setTransform(Matrix value) {
		// The values are copied into the owned matrix, so later changes to value are not seen
		// here.
		m_transform.set(value);
		m_hasTransform = true;
	}

	/**
	 * 移動（X）
	 *
	 */
	public float translateX() {
		return m_translateX;
	}
	
	public void setTranslateX(float value) {
		m_translateX = value;
		// Every translation, scale and flip setter leaves affine mode, and from then on the matrix
		// is ignored.
		m_hasTransform = false;
	}

	/**
	 * 移動（Y）
	 *
	 */
	public float translateY() {
		return m_translateY;
	}
	
	public void setTranslateY(float value) {
		m_translateY = value;
		m_hasTransform = false;
	}
	
	/**
	 * 拡大率（幅）
	 */
	public float scaleWidth() {
		return m_scaleWidth;
	}
	
	public void setScaleWidth(float value) {
		m_scaleWidth = value;
		m_hasTransform = false;
	}

	/**
	 * 拡大率（高さ）
	 */
	public float scaleHeight() {
		return m_scaleHeight;
	}
	
	public void setScaleHeight(float value) {
		m_scaleHeight = value;
		m_hasTransform = false;
	}
	/**
	 * x軸反転
	 */
	public boolean isReversingX() {
		return m_isReversingX;
	}

	public void setIsReversingX(boolean value) {
		m_isReversingX = value;
		m_hasTransform = false;
	}
	
	/**
	 * y軸反転
	 */
	public boolean isReversingY() {
		return m_isReversingY;
	}

	public void setIsReversingY(boolean value) {
		m_isReversingY = value;
		m_hasTransform = false;
	}
	
	/**
	 * 角度（度）
	 
	 */
	public float angleInDegrees() {
		return m_angleInDegrees;
	}
	
	public void setAngleInDegrees(float value){
		// Angle and content scale do not change the mode.
		m_angleInDegrees = value;
	}
	
	/**
	 * 内容スケール
	 */
	public float contentScale() {
		return m_contentScale;
	}
	
	public void setContentScale(float value){
		m_contentScale = value;
	}
	
	
	//	シリアライズ
	public List<Number> array() {
		final List<Number> list;
		// Affine mode writes 8 numbers: the six matrix coefficients taken through
		// CGAffineTransform, then angle and content scale.
		if ( m_hasTransform ){
			final IOSUtil.CGAffineTransform transform = new IOSUtil.CGAffineTransform(m_transform);
			list = IOSUtil.listWithObjects(new Number[]{
					transform.a,
					transform.b,
					transform.c,
					transform.d,
					transform.tx,
					transform.ty,
					m_angleInDegrees,
					m_contentScale});
		}
		else{
			int iReversing;
			// The flip flags pack into one code: x and y give 3, x only 2, y only 1, none 0, and
			// setArray decodes the same table.
			iReversing = 0;
			if(m_isReversingX){
				if(m_isReversingY)
					iReversing = 3;
				else
					iReversing = 2;
			}
			else if(m_isReversingY)
				iReversing = 1;

			// Rectangle mode writes 7 numbers, with the flip code last as a float.
			list = IOSUtil.listWithObjects(new Number[]{
					m_translateX,
					m_translateY,
					m_scaleWidth,
					m_scaleHeight,
					m_angleInDegrees,
					m_contentScale,
					(float) iReversing});
		}
		return list;
	}
	public void setArray(List<Number> array) {
		if ( array == null ){
			DrUtLogger.error(0, null);
		}
		else{
			// The length picks the layout: 6 is rectangle mode without a flip code (flags
			// cleared), 7 adds the code, and 8 is the affine layout; any other length is logged
			// and changes nothing.
			switch ( array.size() ) {
			case 6:
				m_translateX	= array.get(0).floatValue();
				m_translateY	= array.get(1).floatValue();
				m_scaleWidth	= array.get(2).floatValue();
				m_scaleHeight	= array.get(3).floatValue();
				m_angleInDegrees	= array.get(4).floatValue();
				m_contentScale	= array.get(5).floatValue();
				m_isReversingX	= false;
				m_isReversingY	= false;
				m_hasTransform	= false;
				break;
			case 7:
				m_translateX	= array.get(0).floatValue();
				m_translateY	= array.get(1).floatValue();
				m_scaleWidth	= array.get(2).floatValue();
				m_scaleHeight	= array.get(3).floatValue();
				m_angleInDegrees	= array.get(4).floatValue();
				m_contentScale	= array.get(5).floatValue();
				{
					int reversing = array.get(6).intValue();
					switch ( reversing) {
					case 0:	// none
						m_isReversingX = false;
						m_isReversingY = false;
						break;
					case 1: // y
						m_isReversingX = false;
						m_isReversingY = true;
						break;
					case 2: // x
						m_isReversingX = true;
						m_isReversingY = false;
						break;
					case 3: // xy
						m_isReversingX = true;
						m_isReversingY = true;
						break;
					// An unknown code is logged and leaves both flags as they were, while the
					// other six values are already stored.
					default:
						DrUtLogger.error(1, null);
						break;
					}
				}
				m_hasTransform = false;
				break;
			case 8:
				{
					IOSUtil.CGAffineTransform transform = new IOSUtil.CGAffineTransform();
					transform.a = array.get(0).floatValue();
					transform.b = array.get(1).floatValue();
					transform.c = array.get(2).floatValue();
					transform.d = array.get(3).floatValue();
					transform.tx = array.get(4).floatValue();
					transform.ty = array.get(5).floatValue();
					// m_transform is handed to setTo with the six coefficients just read; angle
					// and content scale follow at indices 6 and 7.
					transform.setTo(m_transform);
					m_angleInDegrees = array.get(6).floatValue();
					m_contentScale = array.get(7).floatValue();
					m_hasTransform = true;
				}
				break;
			default:
				DrUtLogger.error(2, null);
				break;
			}
		}
	}

	/**
	 * コピー作成
	 * 
	 * @return 新インスタンス
	 */
	@Override
	public DrUtVariation clone() {
		DrUtVariation newObj = new DrUtVariation();
		// Copies only the fields of the active mode; the setters leave newObj in the same mode,
		// with the other mode's values at their reset defaults.
		if ( m_hasTransform ){
			newObj.setTransform(m_transform);
		}
		else{
			newObj.setTranslateX(m_translateX);
			newObj.setTranslateY(m_translateY);
			newObj.setScaleWidth(m_scaleWidth);
			newObj.setScaleHeight(m_scaleHeight);
			newObj.setIsReversingX(m_isReversingX);
			newObj.setIsReversingY(m_isReversingY);
		}
		newObj.setAngleInDegrees(m_angleInDegrees);
		newObj.setContentScale(m_contentScale);
		return newObj;
	}

	/**
	 * 逆行列取得
	 * 
	 * @return 新インスタンス
	 */
	public DrUtVariation getInverse() {
		DrUtVariation inverse = new DrUtVariation();
		if ( m_hasTransform ){
			// If the matrix cannot be inverted, Matrix.invert leaves the target untouched, so the
			// inverse keeps the identity.
			m_transform.invert(inverse.transform());
		}
		else{
			// Rectangle mode negates the translation and takes the reciprocal of each scale, so a
			// scale of 2 becomes 0.5; a zero scale is logged and leaves that scale at 1.
			inverse.setTranslateX(-m_translateX);
			inverse.setTranslateY(-m_translateY);
			if ( m_scaleWidth != 0.0f ){
				inverse.setScaleWidth(1.0f / m_scaleWidth);
			}
			else{
				DrUtLogger.error(0, null);
			}
			if ( m_scaleHeight != 0.0f ){
				inverse.setScaleHeight(1.0f / m_scaleHeight);
			}
			else{
				DrUtLogger.error(2, null);
			}
			// A flip undoes itself, so the flags are copied unchanged.
			inverse.setIsReversingX(m_isReversingX);
			inverse.setIsReversingY(m_isReversingY);
		}
		
		inverse.setAngleInDegrees(DrUtMathUtility.adjustDegree(-m_angleInDegrees));
		// A zero content scale is logged and leaves the inverse's content scale at 1.
		if ( m_contentScale != 0.0f ){
			inverse.setContentScale(1.0f / m_contentScale);
		}
		else{
			DrUtLogger.error(3, null);
		}
		return inverse;
	}
	

	/**
	 * Sets identity values for both modes but leaves m_hasTransform alone.
	 */
	private void reset() {
		m_transform.reset();

		m_translateX = 0.0f;
		m_translateY = 0.0f;
		m_scaleWidth = 1.0f;
		m_scaleHeight = 1.0f;

		m_isReversingX = false;
		m_isReversingY = false;

		m_angleInDegrees = 0.0f;
		m_contentScale = 1.0f;
	}
}
