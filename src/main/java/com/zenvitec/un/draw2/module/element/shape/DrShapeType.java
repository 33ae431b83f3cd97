package com.zenvitec.un.draw2.module.element.shape;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

//!
// シェイプ図形種別.
//
//!
public enum DrShapeType implements EnumUtil.UnordinalEnum{
	//! 未知の図形.
	//! （不正な状態を示す値です）
	//! また、将来的に追加された図形のモデル操作を行う場合に使用しても構いません
	UNKNOWN(-2),
	//! 描画なしの図形.
	//! （図形が描画されない状態を示す値です）
	NONE(-1),
	//! 単純図形.
	//! （外形となるセグメント列以外が存在しない図形です）
	SIMPLE_SHAPE(0),
	//! 三角形
	TRIANGLE(1),
	//! 四角形
	RECTANGLE(2),
	//! 円形
	DISK_SHAPE(3),
	//! 矢印
	ARROW_SHAPE(4),
	//! 吹き出し図形.
	//! （テキストなど編集対象を囲む外形をもつ図形です）
	BALLOON_SHAPE(5),
	//! 星形図形.
	//! （複雑な外形をもつ図形です）
	STAR_SHAPE(6),
	;

	/**
	 * The stored code is set per constant, so reordering the constants never changes what is
	 * written to a model; UNKNOWN and NONE sit below zero.
	 */
	private final int _value;
	
	DrShapeType(int value){
		_value = value;
	}
	
	
	//! @brief 値を参照
	@Override
	public int intValue(){
		// Returns the assigned code, not ordinal(); for example TRIANGLE gives 1 whatever its
		// position.
		return _value;
	}
	
}
