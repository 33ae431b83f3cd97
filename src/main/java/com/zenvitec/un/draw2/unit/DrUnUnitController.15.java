package com.zenvitec.un.draw2.unit;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.HashSet;
import java.util.List;

public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener
{
	private DrUnUnitContext m_context;

/* =============================================================================
	 * <br>Description  : 選択されたエレメントの共通スタイルのペンスタイルを抽出する
	 * </div> */// =========================================================================
	private NtPenStyle extractNtPenStyleFromSelectionWithId( DrUtId selectionId, HashSet<DrElementType> nontargetElementTypes )
	{
		// Null means either that no selection has this id or that no active, non-excluded stroke,
		// shape or arrow was found.
		NtPenStyle			result = null;

		DrSelection		selection	= m_context.selectionManager().getSelectionById( selectionId );
		if( selection == null ) {
			result	= null;
		}
		else {
			DrStPenType					penType				= DrStPenType.NONE;
			float                     lineWidth       	= -1;
			Integer						lineColor		= null;
			float						lineAlpha			= -1;
			List<Float>					lineDash			= null;
			boolean						hasFill				= false;
			DrStSimplePenStyle.FillType	fillType			= DrStSimplePenStyle.FillType.NONE;
			List<Integer>				fillColors			= null;
			float						fillAlpha			= -1;

			boolean						hasArrow			= false;
			DrStArrowPenStyle.DrStArrowHeadType			headType			= DrStArrowPenStyle.DrStArrowHeadType.NONE;
			DrStArrowPenStyle.DrStArrowHeadPosition		headPosition		= DrStArrowPenStyle.DrStArrowHeadPosition.NONE;

			int							inkType				= -1;
			List<Integer>				inkColors			= null;
			float						penAngle			= -1f;
			float						penRate				= -1;

			float						trans				= -1;
			float						beginStay			= -1;
			float						beginStayRate		= -1;
			float						beginStayDelta		= -1;
			float						beginRun			= -1;
			float						beginRunRate		= -1;
			float						beginRunDelta		= -1;
			float						endStay				= -1;
			float						endStayRate			= -1;
			float						endStayDelta		= -1;
			float						endRun				= -1;
			float						endRunRate			= -1;
			float						endRunDelta			= -1;
			float						tailStay			= -1;
			float						tailStayRate		= -1;
			float						tailStayDelta		= -1;
			float						tailRun				= -1;
			float						tailRunRate			= -1;
			float						tailRunDelta		= -1;


			// For each attribute, Exists means every element seen so far agrees on one value,
			// which is held in the variable above. Fixed means a disagreement was found, so later
			// elements are no longer compared. For example, line widths 2, 2 and 3 leave
			// lineWidthExists false and lineWidthFixed true, so no width is written to the result.
			boolean						penTypeExists			= false;
			boolean						lineWidthExists			= false;
			boolean						lineColorExists			= false;
			boolean						lineAlphaExists			= false;
			boolean						lineDashExists			= false;
			boolean						fillTypeExists			= false;
			boolean						fillColorsExists		= false;
			boolean						fillAlphaExists			= false;
			boolean						headTypeExists			= false;
			boolean						headPositionExists		= false;
			boolean						inkTypeExists			= false;
			boolean						inkColorsExists			= false;
			boolean						penAngleExists			= false;
			boolean						penRateExists			= false;
			boolean						transExists				= false;
			boolean						beginStayExists			= false;
			boolean						beginStayRateExists		= false;
			boolean						beginStayDeltaExists	= false;
			boolean						beginRunExists			= false;
			boolean						beginRunRateExists		= false;
			boolean						beginRunDeltaExists		= false;
			boolean						endStayExists			= false;
			boolean						endStayRateExists		= false;
			boolean						endStayDeltaExists		= false;
			boolean						endRunExists			= false;
			boolean						endRunRateExists		= false;
			boolean						endRunDeltaExists		= false;
			boolean						tailStayExists			= false;
			boolean						tailStayRateExists		= false;
			boolean						tailStayDeltaExists		= false;
			boolean						tailRunExists			= false;
			boolean						tailRunRateExists		= false;
			boolean						tailRunDeltaExists		= false;

			boolean						penTypeFixed			= false;
			boolean						lineWidthFixed			= false;
			boolean						lineColorFixed			= false;
			boolean						lineAlphaFixed			= false;
			boolean						lineDashFixed			= false;
			boolean						fillTypeFixed			= false;
			boolean						fillColorsFixed			= false;
			boolean						fillAlphaFixed			= false;
			boolean						headTypeFixed			= false;
			boolean						headPositionFixed		= false;
			boolean						inkTypeFixed			= false;
			boolean						inkColorsFixed			= false;
			boolean						penAngleFixed			= false;
			boolean						penRateFixed			= false;
			boolean						transFixed				= false;
			boolean						beginStayFixed			= false;
			boolean						beginStayRateFixed		= false;
			boolean						beginStayDeltaFixed		= false;
			boolean						beginRunFixed			= false;
			boolean						beginRunRateFixed		= false;
			boolean						beginRunDeltaFixed		= false;
			boolean						endStayFixed			= false;
			boolean						endStayRateFixed		= false;
			boolean						endStayDeltaFixed		= false;
			boolean						endRunFixed				= false;
			boolean						endRunRateFixed			= false;
			boolean						endRunDeltaFixed		= false;
			boolean						tailStayFixed			= false;
			boolean						tailStayRateFixed		= false;
			boolean						tailStayDeltaFixed		= false;
			boolean						tailRunFixed			= false;
			boolean						tailRunRateFixed		= false;
			boolean						tailRunDeltaFixed		= false;

			// Set once any element contributes a pen style; without it the method returns null
			// rather than an empty NtPenStyle.
			boolean						hasTarget				= false;

			// Inactive elements and element types listed in nontargetElementTypes are skipped. A
			// null set excludes nothing.
			for( int iterator = 0; iterator < selection.elementCount(); iterator++ ) {
				DrElement				element		= selection.getElementAtOrder( iterator );
				if( element.isActive() == false ) {
					continue;
				}

				if( nontargetElementTypes != null
				 && nontargetElementTypes.contains( element.type() ) == true )
				{
					continue;
				}

				DrStPenStyle		penStyle	= null;
				boolean				checkFill	= false;
				// Element types other than stroke, shape and arrow leave penStyle null and are
				// ignored.
				switch( element.type() ) {
					case STROKE:				penStyle	= ((DrStrokeElement)element).penStyle();								break;
					case SHAPE:					penStyle	= ((DrShapeElement)element).penStyle();
					if( ((DrShapeElement)element).isFillable() == true ) {
						// A fillable shape turns on hasFill even when its fill type is NONE. The
						// flag is never cleared afterwards, even when the fill attributes
						// disagree.
						hasFill	= true;
						checkFill	= true;
					}																	break;
					case ARROW:					penStyle	= ((DrArrowElement)element).penStyle();					break;

					default: break;
				}

				if( penStyle != null ) {

					hasTarget	= true;

					DrStPenType		stElementPenType	= null;
					if( penTypeFixed == false ) {
						// Arrow pens count as SIMPLE here, so a mix of arrows and simple strokes
						// still shares the "standard" type and its line attributes.
						if( penStyle.penType() == DrStPenType.ARROW ) {
							stElementPenType	= DrStPenType.SIMPLE;
						}
						else {
							stElementPenType	= penStyle.penType();
						}

						if( penTypeExists == false ) {
							penType			= stElementPenType;
							penTypeExists	= true;
						}
						else if( penType != stElementPenType ) {
							// 共通が取れない
							penTypeExists	= false;
							penTypeFixed	= true;

							penType				= DrStPenType.NONE;

							lineDashExists			= false;
							penAngleExists			= false;
							penRateExists			= false;
							transExists				= false;
							beginStayExists			= false;
							beginStayRateExists		= false;
							beginStayDeltaExists	= false;
							beginRunExists			= false;
							beginRunRateExists		= false;
							beginRunDeltaExists		= false;
							endStayExists			= false;
							endStayRateExists		= false;
							endStayDeltaExists		= false;
							endRunExists			= false;
							endRunRateExists		= false;
							endRunDeltaExists		= false;
							tailStayExists			= false;
							tailStayRateExists		= false;
							tailStayDeltaExists		= false;
							tailRunExists			= false;
							tailRunRateExists		= false;
							tailRunDeltaExists		= false;
						}
					}

					if( lineWidthFixed == false ) {
						if( lineWidthExists == false ) {
							lineWidth		= penStyle.lineWidth();
							lineWidthExists	= true;
						}
						else if( lineWidth != penStyle.lineWidth() ) {
							// 共通が取れない
							lineWidthExists	= false;
							lineWidthFixed	= true;
						}
					}
					if( lineColorFixed == false ) {
						if( lineColorExists == false ) {
							lineColor		= penStyle.lineColor();
							lineColorExists = true;
						}
						else if( !DrUtColorUtility.checkEquality( lineColor, penStyle.lineColor() ) ) {
							// 共通が取れない
							lineColorExists = false;
							lineColorFixed 	= true;
						}
					}
					if( lineAlphaFixed == false ) {
						if( lineAlphaExists == false ) {
							lineAlpha		= penStyle.lineAlpha();
							lineAlphaExists	= true;
						}
						else if( lineAlpha != penStyle.lineAlpha() ) {
							// 共通が取れない
							lineAlphaExists	= false;
							lineAlphaFixed	= true;
						}
					}


					switch( penStyle.penType() ) {
						case ARROW:{
							DrStArrowPenStyle		arrowPenStyle	= (DrStArrowPenStyle)penStyle;

							hasArrow	= true;

							if( headTypeFixed == false ) {
								if( headTypeExists == false ) {
									headType		= arrowPenStyle.headType();
									headTypeExists	= true;
								}
								else if( headType != arrowPenStyle.headType() ) {
									// 共通が取れない
									headTypeExists	= false;
									headTypeFixed	= true;
								}
							}
							if( headPositionFixed == false ) {
								if( headPositionExists == false ) {
									headPosition	= arrowPenStyle.headPosition();
									headPositionExists	= true;
								}
								else if( headPosition != arrowPenStyle.headPosition() ) {
									// 共通が取れない
									headPositionExists	= false;
									headPositionFixed	= true;
								}
							}
						}
						// 矢印ペンはシンプルペンの属性も持つので続けて処理する

						case SIMPLE:{
							DrStSimplePenStyle		simplePenStyle	= (DrStSimplePenStyle)penStyle;

							// Simple and arrow pens have no ink, so any ink type or ink colors
							// collected from other elements are discarded for good once one of
							// them is seen.
							inkTypeExists		= false;
							inkTypeFixed		= true;
							inkColorsExists		= false;
							inkColorsFixed		= true;

							// checkFill is true only for fillable shapes, so strokes and arrows
							// never take part in the fill comparison.
							if( checkFill == true ) {
								if( simplePenStyle.fillType() != DrStSimplePenStyle.FillType.NONE ) {
									hasFill	= true;
								}

								if( ! fillTypeFixed ) {
									if( ! fillTypeExists ) {
										fillType			= simplePenStyle.fillType();
										fillTypeExists = true;
									}
									else if( fillType != simplePenStyle.fillType() ) {
										// 共通が取れない
										fillTypeExists = false;
										fillTypeFixed 	= true;
										}
									}

								if( ! fillColorsFixed ) {
									if( ! fillColorsExists ) {
										fillColors			= simplePenStyle.fillColors();
										fillColorsExists	= true;
									}
									else if( fillColors == null || fillColors.size() <= 0 ) {
										if( simplePenStyle.fillColors() != null && simplePenStyle.fillColors().size() > 0 ) {
											// 共通が取れない
											fillColorsExists = false;
											fillColorsFixed 	= true;
											fillColors			= null;
										}
										else {
											// これまでもこたったも無しなので問題無し
										}
									}
									else {
										if( simplePenStyle.fillColors() == null || simplePenStyle.fillColors().size() <= 0 ) {
											// 共通が取れない
											fillColorsExists = false;
											fillColorsFixed 	= true;
											fillColors			= null;
										}
										else if( fillColors.size() != simplePenStyle.fillColors().size() ) {
											// 共通が取れない
											fillColorsExists = false;
											fillColorsFixed 	= true;
											fillColors			= null;
											}
										else{
											// Colors are compared by position, so the same colors
											// in a different order count as a mismatch.
											for( int i = 0; i < fillColors.size(); i++ ) {
												if( !DrUtColorUtility.checkEquality( fillColors.get( i ), (Integer)simplePenStyle.fillColors().get( i ) ) ) {
													// 共通が取れない
													fillColorsExists = false;
													fillColorsFixed 	= true;
													fillColors			= null;
													break;
												}
											}
										}
									}
								}

								if( ! fillAlphaFixed ) {
									if( ! fillAlphaExists ) {
										fillAlpha			= simplePenStyle.fillAlpha();
										fillAlphaExists = true;
									}
									else if( fillAlpha != simplePenStyle.fillAlpha() ) {
										// 共通が取れない
										fillAlphaExists = false;
										fillAlphaFixed 	= true;
										}
									}
								}

							// This tests the common type so far, not this element's type. The dash
							// is only compared while every element seen has been simple or arrow.
							switch( penType ) {
								case SIMPLE:			// 線の属性は共通で拾っている
									if( lineDashFixed == false ) {
										if( lineDashExists == false ) {
											// Only whether a dash is present is compared, not its
											// pattern. A common dash is reported as the base
											// intervals from settings, not the element's own
											// values.
											if( simplePenStyle.lineDash() != null ) {
												lineDash		= IOSUtil.listWithObjects( (Float)m_context.settings().lineDashBaseInterval1,
																							(Float)m_context.settings().lineDashBaseInterval2 );
											}
											else {
												lineDash		= null;
											}
											lineDashExists	= true;
										}
										else if( lineDash != null ) {
											if( simplePenStyle.lineDash() == null ) {
												// 共通が取れない
												lineDashExists	= false;
												lineDashFixed	= true;
											}
										}
										else {
											if( simplePenStyle.lineDash() != null ) {
												// 共通が取れない
												lineDashExists	= false;
												lineDashFixed	= true;
											}
										}
									}
									break;

								case CALLIGRAPHIC:
								case FOUNTAIN:
								case ARROW:
								default:
									break;
							}
						}break;

						case CALLIGRAPHIC: {
							DrStCalligraphicPenStyle		calligraphicPenStyle	= (DrStCalligraphicPenStyle)penStyle;


							if( inkTypeFixed == false ) {
								if( inkTypeExists == false ) {
									inkType			= calligraphicPenStyle.inkType().intValue();
									inkTypeExists	= true;
								}
								else if( inkType != calligraphicPenStyle.inkType().intValue() ) {
									inkTypeExists	= false;
									inkTypeFixed	= true;
								}
							}

							if( inkColorsFixed == false ) {
								if( inkColorsExists == false ) {
									inkColors		= calligraphicPenStyle.inkColors();
									inkColorsExists	= true;
								}
								else if( inkColors.size() == calligraphicPenStyle.inkColors().size() ) {
									for( int i = 0; i < inkColors.size(); i++ ) {
										if( !DrUtColorUtility.checkEquality( inkColors.get( i ), (Integer)calligraphicPenStyle.inkColors().get( i ) ) ) {
											inkColorsExists	= false;
											inkColorsFixed	= true;
											break;
										}
									}
								}
								else {
									inkColorsExists	= false;
									inkColorsFixed	= true;
								}
							}

							// Angle and rate are compared only while every element so far has been
							// calligraphic. After a type mismatch they are left unset.
							if( penType == DrStPenType.CALLIGRAPHIC ) {
								if( penAngleFixed == false ) {
									if( penAngleExists == false ) {
										penAngle		= calligraphicPenStyle.penAngle();
										penAngleExists	= true;
									}
									else if( penAngle != calligraphicPenStyle.penAngle() ) {
										penAngleExists	= false;
										penAngleFixed	= true;
									}
								}
								if( penRateFixed == false ) {
									if( penRateExists == false ) {
										penRate			= calligraphicPenStyle.penRate();
										penRateExists	= true;
									}
									else if( penRate != calligraphicPenStyle.penRate() ) {
										penRateExists	= false;
										penRateFixed	= true;
									}
								}
							}
						}break;

						case FOUNTAIN: {
							DrStFountainPenStyle	fountainPenStyle	= (DrStFountainPenStyle)penStyle;

							if( inkTypeFixed == false ) {
								if( inkTypeExists == false ) {
									inkType			= fountainPenStyle.inkType().intValue();
									inkTypeExists	= true;
								}
								else if( inkType != fountainPenStyle.inkType().intValue() ) {
									inkTypeExists	= false;
									inkTypeFixed	= true;
								}
							}
							if( inkColorsFixed == false ) {
								if( inkColorsExists == false ) {
									inkColors		= fountainPenStyle.inkColors();
									inkColorsExists	= true;
								}
								else if( inkColors.size() == fountainPenStyle.inkColors().size() ) {
									for( int i = 0; i < inkColors.size(); i++ ) {
										if( !DrUtColorUtility.checkEquality( inkColors.get( i ), (Integer)fountainPenStyle.inkColors().get( i ) ) ) {
											inkColorsExists	= false;
											inkColorsFixed	= true;
											break;
										}
									}
								}
								else {
									inkColorsExists	= false;
									inkColorsFixed	= true;
								}
							}

							// The fountain timing values are compared only while every element so
							// far has been a fountain pen.
							if( penType == DrStPenType.FOUNTAIN ) {
								if( transFixed == false ) {
									if( transExists == false ) {
										trans			= fountainPenStyle.trans();
										transExists		= true;
									}
									else if( trans != fountainPenStyle.trans() ) {
										transExists		= false;
										transFixed		= true;
									}
								}

								if( beginStayFixed == false ) {
									if( beginStayExists == false ) {
										beginStay		= fountainPenStyle.beginStay();
										beginStayExists	= true;
									}
									else if( beginStay != fountainPenStyle.beginStay() ) {
										beginStayExists	= false;
										beginStayFixed	= true;
									}
								}
								if( beginStayRateFixed == false ) {
									if( beginStayRateExists == false ) {
										beginStayRate		= fountainPenStyle.beginStayRate();
										beginStayRateExists	= true;
									}
									else if( beginStayRate != fountainPenStyle.beginStayRate() ) {
										beginStayRateExists	= false;
										beginStayRateFixed	= true;
									}
								}
								if( beginStayDeltaFixed == false ) {
									if( beginStayDeltaExists == false ) {
										beginStayDelta		= fountainPenStyle.beginStayDelta();
										beginStayDeltaExists= true;
									}
									else if( beginStayDelta != fountainPenStyle.beginStayDelta() ) {
										beginStayDeltaExists= false;
										beginStayDeltaFixed	= true;
									}
								}

								if( beginRunFixed == false ) {
									if( beginRunExists == false ) {
										beginRun		= fountainPenStyle.beginRun();
										beginRunExists	= true;
									}
									else if( beginRun != fountainPenStyle.beginRun() ) {
										beginRunExists	= false;
										beginRunFixed	= true;
									}
								}
								if( beginRunRateFixed == false ) {
									if( beginRunRateExists == false ) {
										beginRunRate		= fountainPenStyle.beginRunRate();
										beginRunRateExists	= true;
									}
									else if( beginRunRate != fountainPenStyle.beginRunRate() ) {
										beginRunRateExists	= false;
										beginRunRateFixed	= true;
									}
								}
								if( beginRunDeltaFixed == false ) {
									if( beginRunDeltaExists == false ) {
										beginRunDelta		= fountainPenStyle.beginRunDelta();
										beginRunDeltaExists= true;
									}
									else if( beginRunDelta != fountainPenStyle.beginRunDelta() ) {
										beginRunDeltaExists= false;
										beginRunDeltaFixed	= true;
									}
								}



								if( endStayFixed == false ) {
									if( endStayExists == false ) {
										endStay		= fountainPenStyle.endStay();
										endStayExists	= true;
									}
									else if( endStay != fountainPenStyle.endStay() ) {
										endStayExists	= false;
										endStayFixed	= true;
									}
								}
								if( endStayRateFixed == false ) {
									if( endStayRateExists == false ) {
										endStayRate		= fountainPenStyle.endStayRate();
										endStayRateExists	= true;
									}
									else if( endStayRate != fountainPenStyle.endStayRate() ) {
										endStayRateExists	= false;
										endStayRateFixed	= true;
									}
								}
								if( endStayDeltaFixed == false ) {
									if( endStayDeltaExists == false ) {
										endStayDelta		= fountainPenStyle.endStayDelta();
										endStayDeltaExists= true;
									}
									else if( endStayDelta != fountainPenStyle.endStayDelta() ) {
										endStayDeltaExists= false;
										endStayDeltaFixed	= true;
									}
								}

								if( endRunFixed == false ) {
									if( endRunExists == false ) {
										endRun		= fountainPenStyle.endRun();
										endRunExists	= true;
									}
									else if( endRun != fountainPenStyle.endRun() ) {
										endRunExists	= false;
										endRunFixed	= true;
									}
								}
								if( endRunRateFixed == false ) {
									if( endRunRateExists == false ) {
										endRunRate		= fountainPenStyle.endRunRate();
										endRunRateExists	= true;
									}
									else if( endRunRate != fountainPenStyle.endRunRate() ) {
										endRunRateExists	= false;
										endRunRateFixed	= true;
									}
								}
								if( endRunDeltaFixed == false ) {
									if( endRunDeltaExists == false ) {
										endRunDelta		= fountainPenStyle.endRunDelta();
										endRunDeltaExists= true;
									}
									else if( endRunDelta != fountainPenStyle.endRunDelta() ) {
										endRunDeltaExists= false;
										endRunDeltaFixed	= true;
									}
								}




								if( tailStayFixed == false ) {
									if( tailStayExists == false ) {
										tailStay		= fountainPenStyle.tailStay();
										tailStayExists	= true;
									}
									else if( tailStay != fountainPenStyle.tailStay() ) {
										tailStayExists	= false;
										tailStayFixed	= true;
									}
								}
								if( tailStayRateFixed == false ) {
									if( tailStayRateExists == false ) {
										tailStayRate		= fountainPenStyle.tailStayRate();
										tailStayRateExists	= true;
									}
									else if( tailStayRate != fountainPenStyle.tailStayRate() ) {
										tailStayRateExists	= false;
										tailStayRateFixed	= true;
									}
								}
								if( tailStayDeltaFixed == false ) {
									if( tailStayDeltaExists == false ) {
										tailStayDelta		= fountainPenStyle.tailStayDelta();
										tailStayDeltaExists= true;
									}
									else if( tailStayDelta != fountainPenStyle.tailStayDelta() ) {
										tailStayDeltaExists= false;
										tailStayDeltaFixed	= true;
									}
								}

								if( tailRunFixed == false ) {
									if( tailRunExists == false ) {
										tailRun		= fountainPenStyle.tailRun();
										tailRunExists	= true;
									}
									else if( tailRun != fountainPenStyle.tailRun() ) {
										tailRunExists	= false;
										tailRunFixed	= true;
									}
								}
								if( tailRunRateFixed == false ) {
									if( tailRunRateExists == false ) {
										tailRunRate		= fountainPenStyle.tailRunRate();
										tailRunRateExists	= true;
									}
									else if( tailRunRate != fountainPenStyle.tailRunRate() ) {
										tailRunRateExists	= false;
										tailRunRateFixed	= true;
									}
								}
								if( tailRunDeltaFixed == false ) {
									if( tailRunDeltaExists == false ) {
										tailRunDelta		= fountainPenStyle.tailRunDelta();
										tailRunDeltaExists= true;
									}
									else if( tailRunDelta != fountainPenStyle.tailRunDelta() ) {
										tailRunDeltaExists= false;
										tailRunDeltaFixed	= true;
									}
								}
							}
						}break;

						// Only the four pen types above are expected; any other type is logged but
						// still counts toward hasTarget.
						default: {
							DrUtLogger.error( 0, null );
						}break;
					}
				}
			}

			if( hasTarget == false ) {
				result	= null;
			}
			else {
				NtPenStyle		nsPenStyle = new NtPenStyle();
				result = nsPenStyle;
				// Each attribute is written only when it is common to all contributing elements;
				// the rest are left at NtPenStyle's own defaults.
				if( lineWidthExists == true ) {
					nsPenStyle.setLineWidth( lineWidth );
				}
				if( lineColorExists == true ) {
					nsPenStyle.setLineColor( lineColor );
				}
				if( lineAlphaExists == true ) {
					nsPenStyle.setLineAlpha( lineAlpha );
				}
				if( hasFill ) {
					nsPenStyle.setHasFill( hasFill );
					if( fillTypeExists == true ) {
						// All four gradation directions collapse to "gradation", so the direction
						// is not carried into NtPenStyle.
						switch (fillType) {
						case STANDARD:
							nsPenStyle.setFillType( "standard" );
							break;
						case GRADATION_LEFT_RIGHT:
							nsPenStyle.setFillType( "gradation" );
							break;
						case GRADATION_TOP_BOTTOM:
							nsPenStyle.setFillType( "gradation" );
							break;
						case GRADATION_LEFTTOP_RIGHTBOTTOM:
							nsPenStyle.setFillType( "gradation" );
							break;
						case GRADATION_RIGHTTOP_LEFTBOTTOM:
							nsPenStyle.setFillType( "gradation" );
							break;
						default:
							nsPenStyle.setFillType( "none" );
							break;
						}
					}
					if( fillColorsExists == true ) {
						// A shared empty or null color list is written as null.
						if( (fillColors != null) && (fillColors.size() > 0) ) {
							nsPenStyle.setFillColors( fillColors );
						}
						else {
							nsPenStyle.setFillColors( null );
						}
					}
					if( fillAlphaExists == true ) {
						nsPenStyle.setFillAlpha( fillAlpha );
					}
				}
				if( hasArrow ) {
					nsPenStyle.hasArrow	= true;
					if( headTypeExists ) {
						switch( headType ) {
						case HAT:
							nsPenStyle.arrowKinds	= "default";
							break;
						// With no arrow head, the position is meaningless. Clearing
						// headPositionExists keeps arrowType at "none" instead of letting a stale
						// position overwrite it.
						case NONE:
						default:
							nsPenStyle.arrowKinds	= null;
							nsPenStyle.arrowType	= "none";
							headPositionExists		= false;
							break;
						}
					}
					if( headPositionExists ) {
						switch (headPosition) {
						case START:
							nsPenStyle.arrowType	= "start";
							break;
						case END:
							nsPenStyle.arrowType	= "end";
							break;
						case BOTH:
							nsPenStyle.arrowType	= "both";
							break;
						// A NONE position also clears arrowKinds, so a head type with no position
						// reads as no arrow.
						case NONE:
						default:
							nsPenStyle.arrowType	= "none";
							nsPenStyle.arrowKinds	= null;
							break;
						}
					}
				}
				// penType is NONE either when the types were mixed or when they never matched a
				// known type. In that case only the shared ink values are written, with no type
				// string.
				switch( penType ) {
				case SIMPLE:
				{
					nsPenStyle.setType( "standard" );
					if( lineDashExists == true ) {
						nsPenStyle.setLineDash( lineDash );
					}
				}break;

				case CALLIGRAPHIC:
				{
					nsPenStyle.setType( "calligraphy" );
					if( inkTypeExists == true ) {
						// The int ink value is mapped back to the enum; a null result means the
						// value has no enum constant and is only logged.
						DrStCalligraphicInkType calligraphicInkType = DrStCalligraphicInkType.valueOf(inkType);
						if( calligraphicInkType == null ) {
							DrUtLogger.error(-2, null);
						}
						else {
							switch (calligraphicInkType) {
							case STANDARD:
								nsPenStyle.setInkType( "standard" );
								break;
							case GRADATION:
								nsPenStyle.setInkType( "gradation" );
								break;
							case TWO_COLORS:
								nsPenStyle.setInkType( "2colors" );
								break;
							default:
								DrUtLogger.error(2, null);
								break;
							}
						}
					}
					if( inkColorsExists == true ) {
						nsPenStyle.setInkColors( inkColors );
					}
					if( penAngleExists == true ) {
						nsPenStyle.setPenAngle( penAngle );
					}
					if( penRateExists == true ) {
						nsPenStyle.setPenRate( penRate );
					}
				}break;

				case FOUNTAIN:
				{
					nsPenStyle.setType( "fountainpen" );
					if( inkTypeExists == true ) {
						DrStFountainInkType fountainInkType = DrStFountainInkType.valueOf(inkType);
						if( fountainInkType == null ) {
							DrUtLogger.error(-3, null);
						}
						else {
							// valueOf is called again here with the same argument that was just
							// checked for null.
							switch (DrStFountainInkType.valueOf(inkType)) {
							case STANDARD:
								nsPenStyle.setInkType( "standard" );
								break;
							case GRADATION:
								nsPenStyle.setInkType( "gradation" );
								break;
							case TWO_COLORS:
								nsPenStyle.setInkType( "2colors" );
								break;
							default:
								DrUtLogger.error(3, null);
								break;
							}
						}
					}
					if( inkColorsExists == true ) {
						nsPenStyle.setInkColors( inkColors );
					}
					if( transExists == true ) {
						nsPenStyle.setTrans( trans );
					}
					if( beginStayExists == true ) {
						nsPenStyle.setBeginStay( beginStay );
					}
					if( beginStayRateExists == true ) {
						nsPenStyle.setBeginStayRate( beginStayRate );
					}
					if( beginStayDeltaExists == true ) {
						nsPenStyle.setBeginStayDelta( beginStayDelta );
					}
					if( beginRunExists == true ) {
						nsPenStyle.setBeginRun( beginRun );
					}
					if( beginRunRateExists == true ) {
						nsPenStyle.setBeginRunRate( beginRunRate );
					}
					if( beginRunDeltaExists == true ) {
						nsPenStyle.setBeginRunDelta( beginRunDelta );
					}
					if( endStayExists == true ) {
						nsPenStyle.setEndStay( endStay );
					}
					if( endStayRateExists == true ) {
						nsPenStyle.setEndStayRate( endStayRate );
					}
					if( endStayDeltaExists == true ) {
						nsPenStyle.setEndStayDelta( endStayDelta );
					}
					if( endRunExists == true ) {
						nsPenStyle.setEndRun( endRun );
					}
					if( endRunRateExists == true ) {
						nsPenStyle.setEndRunRate( endRunRate );
					}
					if( endRunDeltaExists == true ) {
						nsPenStyle.setEndRunDelta( endRunDelta );
					}
					if( tailStayExists == true ) {
						nsPenStyle.setTailStay( tailStay );
					}
					if( tailStayRateExists == true ) {
						nsPenStyle.setTailStayRate( tailStayRate );
					}
					if( tailStayDeltaExists == true ) {
						nsPenStyle.setTailStayDelta( tailStayDelta );
					}
					if( tailRunExists == true ) {
						nsPenStyle.setTailRun( tailRun );
					}
					if( tailRunRateExists == true ) {
						nsPenStyle.setTailRunRate( tailRunRate );
					}
					if( tailRunDeltaExists == true ) {
						nsPenStyle.setTailRunDelta( tailRunDelta );
					}
				}break;

				// A mix of calligraphic and fountain pens can still share an ink type. That value
				// is decoded with the calligraphic enum, which assumes both enums use the same
				// numbering.
				case NONE:
				{
					if( inkTypeExists == true ) {
						DrStCalligraphicInkType calligraphicInkType = DrStCalligraphicInkType.valueOf(inkType);
						if( calligraphicInkType == null ) {
							DrUtLogger.error(-1, null);
							// This break leaves the NONE case early, so the ink colors are also
							// skipped when the ink type cannot be decoded.
							break;
						}
						else {
							switch (calligraphicInkType) {
							case STANDARD:
								nsPenStyle.setInkType( "standard" );
								break;
							case GRADATION:
								nsPenStyle.setInkType( "gradation" );
								break;
							case TWO_COLORS:
								nsPenStyle.setInkType( "2colors" );
								break;
							default:
								DrUtLogger.error(1, null);
								break;
							}
						}
					}
					if( inkColorsExists == true ) {
						nsPenStyle.setInkColors( inkColors );
					}
				}break;

				default:
					DrUtLogger.error(4, null);
					break;
				}


			}
		}

		return result;
	}
}
