/*
 * Element used when a model's stored shape type is not handled as a known shape: it reports
 * UNKNOWN as its own type while originalShapeType still reads the type recorded in its model and
 * returns that type's integer value.
 */
package com.zenvitec.un.draw2.module.element.shape;

public class DrUnknownShapeElement extends DrSegmentalShapeElement{
	//-------------------------------------------------------------------------------
	//# Override: DrShapeElement
	//-------------------------------------------------------------------------------
	// MARK: - Override: DrShapeElement
	//! @name Override: DrShapeElement
	//! @{
	
	//-------------------------------------------------------------------------------
	//! @brief 図形種別を所得
	//! @return 古い図形種別の値を保持している#DrShapeType#UNKNOWN
	//-------------------------------------------------------------------------------
	
	@Override protected DrShapeType shapeType_(){
		return DrShapeType.UNKNOWN;
	}
	
	//! @}
	
	public int originalShapeType(){
		DrShapeType shapeType;
		
		// Reads the type recorded in the model rather than shapeType_(), which is always UNKNOWN
		// here.
		shapeType=DrShapeElement.getShapeTypeFromModel(model());

		return shapeType.intValue();
	}
	
}
