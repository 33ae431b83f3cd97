/*
 * Builds shape elements whose outline is just the segment list the caller hands in, and tags their
 * models as SIMPLE_SHAPE. The factory optionally creates a tagged model from a family, initializes
 * the element on it, sets the pen style, adds the segments in list order, and only then calls
 * updateSegments once before optionally entering edit mode. The overrides report the SIMPLE_SHAPE
 * type and allow filling.
 */
package com.zenvitec.un.draw2.module.element.shape;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.List;

////!
//// シンプルシェイプ素要素クラス.
////
//// シンプルなシェイプ素要素のための共通処理を行う継承用の素要素.
//// 単純な形状をもつシェイプ素要素のためのユーティリティを提供します.
////
//// すべてのプロパティが実装されており、
//// 登録するセグメントにより実際的な動作を行います.
////!
public class DrSimpleShapeElement extends DrSegmentalShapeElement {

	//-------------------------------------------------------------------------------
	//# Override: DrShapeElement
	//-------------------------------------------------------------------------------
	// MARK: - Override: DrShapeElement
	//! @name Override: DrShapeElement
	//! @{
	
	//-------------------------------------------------------------------------------
	//! @brief 図形種別を所得
	//! @return 図形種別
	//-------------------------------------------------------------------------------
	
	@Override protected DrShapeType shapeType_(){
		return DrShapeType.SIMPLE_SHAPE;
	}
	
	//-------------------------------------------------------------------------------
	//! @brief 塗りつぶし操作可否
	//! @return 塗りつぶし操作可否
	//-------------------------------------------------------------------------------
	
	@Override protected boolean isAbleToFill_(){
		
		return true;
	}
	
	//! @}
	
	//-------------------------------------------------------------------------------
	//# Methods: Initializing
	//-------------------------------------------------------------------------------
	// MARK: - Methods: Initializing
	//! @name Methods: Initializing
	//! @{
	//-------------------------------------------------------------------------------
	//! @brief セグメントにより図形をもつ空の素要素モデルを生成
	//! @param family ファミリモデル
	//! @return セグメントにより図形をもつ空の素要素モデル.
	//! モデルの作成に失敗した場合は null.
	//!
	//! 空の状態で、セグメントにより実際の図形を構築可能な素要素モデルを生成し、返します.
	//! 生成されたモデルをベースにした素要素モデルにより、
	//! 自動的に構築された図形をもつ素要素インスタンスを生成した後、
	//! 改めていくつかのセグメントを登録し、処理を行います.
	//!
	//-------------------------------------------------------------------------------
	public static IModel newEmptySimpleShapeElementModelWithFamily(IModel family){
		
		// The base segmental model is created first and then tagged, so a failure there (null)
		// skips the tagging and is only logged.
		IModel model=DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
		if(model!=null) {
			// Stores SIMPLE_SHAPE on the model under property name "t", the same name the triangle
			// factory writes its own type to.
			DrAcModel.setIntPropertyForName("t", DrShapeType.SIMPLE_SHAPE, model);
		} else {
			DrUtLogger.error(0,null);
		}
		return model;
	}
	
	//-------------------------------------------------------------------------------
	//! @brief セグメント列から図形を生成し、登録.
	//! @param[in] segments セグメント列.
	//! @param[in] simplePenStyle ペンスタイル.
	//!省略した場合、既定のペンスタイルを使用.
	//! @param[in,out] family ファミリモデル.
	//! 省略した場合、既定のファミリモデルを使用.
	//! @param[in,out] context モジュールコンテキスト.
	//! @param[in] editContext 編集コンテキスト.
	//! 省略した場合、編集状態にしない.
	//! @return 素要素インスタンス.
	//!
	//! セグメント列から図形を生成し、図形プレーン中に登録します.
	//! 最初と最後のセグメントの始終点は汎用計算の特性上できるだけ近い状態を想定します.
	//!
	//-------------------------------------------------------------------------------
	
	public static DrSimpleShapeElement newSimpleShapeElementWithSegments(List<DrSgSegment> segments,DrStSimplePenStyle simplePenStyle, IModel family, DrModuleContext context, DrEditContext editContext){
		IModel model;
		DrSimpleShapeElement simpleShapeElement=null;
		
		// A null list is logged and the method returns null without creating any element or model.
		if(segments==null){
			DrUtLogger.error(0,null);
		}
		else{
			model=null;
			// With no family, model stays null and initWithModel is handed null in place of a
			// model.
			if(family!=null){
				model=DrSimpleShapeElement.newEmptySimpleShapeElementModelWithFamily(family);
			}
			
			simpleShapeElement=(DrSimpleShapeElement)new DrSimpleShapeElement().initWithModel(model,context,null);
			simpleShapeElement.setPenStyle(simplePenStyle);
			
			// Segments are added in list order, so the list must already run around the outline;
			// an empty list yields an element with no segments.
			for(DrSgSegment segment:segments){
				simpleShapeElement.addSegment(segment);
			}
			
			// Called once after every segment is added, not per segment, so geometry is recomputed
			// against the complete outline.
			simpleShapeElement.updateSegments();
			
			// Edit mode is entered only when an edit context is supplied; otherwise the element is
			// returned in its registered, non-editing state.
			if(editContext!=null){
				simpleShapeElement.editWithContext(editContext);
			}
		}
		
		return simpleShapeElement;
	}
	
	//! @}
	
}
