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
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrChangeStyleDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DrUnUnitController
    extends NtUnitController
    implements
        DrUnUnitDefinitions,
        ViewportListener,
        MenuEventListener,
        INsDirectionHandler,
        DrGsGestureEventListener,
        DrUndoManager,
        DrCollaborationManager,
        DrCommandEventListener
{

    private DrUnUnitContext m_context;
    
    /**
     * Applies toolbar pen settings to every element of the given selection, replacing each pen
     * style with a new one built from the toolbar values, with old values filling the gaps. A
     * selection id with no selection does nothing, and nontargetElementTypes may be null.
     */
    private void applyNtPenStyleToSelectionWithId(DrUtId selectionId, NtPenStyle ntPenStyle,
            HashSet<DrElementType> nontargetElementTypes) {
		// 選択範囲を取得
		final DrSelection selection = this.m_context.selectionManager().getSelectionById(selectionId);
		// Unknown selection id: nothing is changed and no command is made.
		if (selection == null) {
		    // 選択範囲がない
		    return;
		}

		// 各プロパティーを準備
		// ---------------------------------------------------------------------------------
		// 線種を調べる
		final DrStPenType unifiedPenType;
		// Only a known toolbar type name leads to a forced pen type. An unknown name is logged and
		// treated as if no type was given, so every element keeps its own pen type.
		boolean unifyPenType = ntPenStyle.isType();
		if (unifyPenType) {
		    // ツールバーペンスタイル情報に含まれる
		    if ("standard".equals(ntPenStyle.getType()) || "markerpen".equals(ntPenStyle.getType())) {
                unifiedPenType = DrStPenType.SIMPLE;
            } else if ("calligraphy".equals(ntPenStyle.getType())) {
                unifiedPenType = DrStPenType.CALLIGRAPHIC;
            } else if ("fountainpen".equals(ntPenStyle.getType())) {
                unifiedPenType = DrStPenType.FOUNTAIN;
            } else {
		        // NG
                DrUtLogger.error(0, null);
		        unifiedPenType = DrStPenType.NONE;
		        unifyPenType = false;
		    }
		} else {
		    // ツールバーペンスタイル情報に含まれない ⇒ 含まれているペンスタイルから組み立てる
		    unifiedPenType = DrStPenType.NONE;
		}
	
		// 選択範囲のスタイルを一括変更
		// ---------------------------------------------------------------------------------
		boolean hasTarget = false;
		// One direction collects the style change of every element, so the whole selection becomes
		// one command and one undo step.
		final DrChangeStyleDirection direction = (DrChangeStyleDirection)(new DrChangeStyleDirection().initWithContext(this.m_context));
		for (int order = 0; order < selection.elementCount(); order++) {
		    final DrElement element = selection.getElementAtOrder(order);
		    // Inactive elements and the caller's excluded types are left unchanged.
		    if (!element.isActive()) {
		        continue;
		    }
		    if (nontargetElementTypes != null && nontargetElementTypes.contains(element.type())) {
		        continue;
		    }
	
		    DrStPenStyle oldPenStyle = null;
		    // Only shapes have a fill; strokes and arrows skip every fill step in the SIMPLE case,
		    // even though they share that code.
		    boolean fillPropertyCheckNeeded = false;
		    switch(element.type()) {
            case STROKE:
                // 古いペンスタイル
                oldPenStyle = ((DrStrokeElement)element).penStyle();
                break;
            case SHAPE:
                // 古いペンスタイル
                oldPenStyle = ((DrShapeElement)element).penStyle();
                fillPropertyCheckNeeded = true;
                break;
            case ARROW:
                // 古いペンスタイル
                oldPenStyle = ((DrArrowElement)element).penStyle();
                break;
            default:
                break;
		    }
		    // Only strokes, shapes and arrows have a pen style; other element types are skipped
		    // and do not count as targets.
		    if (oldPenStyle != null) {
		        hasTarget = true;
		    } else {
		        continue;
		    }
		    
		    // 新しいペンスタイル作成
	        final DrStPenStyle newPenStyle;
	        if (unifyPenType) {
                // ツールバーペンスタイル情報に含まれている ⇒ 違うペンタイプのときは既定値を構築
                final DrStPenType oldPenTyle = (oldPenStyle.penType() == DrStPenType.ARROW) ? DrStPenType.SIMPLE : oldPenStyle.penType(); // stroke -> arrow -> some -> arrow 対策
	            if (oldPenTyle == unifiedPenType) {
	                // 古いスタイルをコピー
	                newPenStyle = oldPenStyle.cloneWithScale(1.0f, oldPenStyle.model());
	            } else {
	                // 新しいペンスタイルを作成する
	                switch(unifiedPenType) {
                    case SIMPLE:
                        // The unified type is SIMPLE but the old style differs from it; if the old
                        // style is an arrow, an arrow style is built again so the element stays an
                        // arrow instead of turning into a plain line.
                        if (oldPenStyle.penType() == DrStPenType.ARROW) {
                            // 矢印ペンスタイルを作成する
                            final DrStArrowPenStyle arrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(oldPenStyle.model());
                            newPenStyle = arrowPenStyle;
                        } else {
                            // シンプルペンスタイルを作成する
                            final DrStSimplePenStyle simplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(oldPenStyle.model());
                            // A newly built simple style takes the unit's fixed line cap and join
                            // instead of any left over from the old pen.
                            simplePenStyle.setLineCap(SIMPLE_STROKE_LINE_CAP);
                            simplePenStyle.setLineJoin(SIMPLE_STROKE_LINE_JOIN);
                            newPenStyle = simplePenStyle;
                        }
                        break;
                    case CALLIGRAPHIC:
                        // カリグラフィペンを作成する
                        final DrStCalligraphicPenStyle calligraphicPenStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(oldPenStyle.model());
                        newPenStyle = calligraphicPenStyle;
                        break;
                    case FOUNTAIN:
                        // 万年筆ペンを作成する
                        final DrStFountainPenStyle fountainPenStyle = DrStFountainPenStyle.newFountainPenStyleWithFamily(oldPenStyle.model());
                        newPenStyle = fountainPenStyle;
                        break;
                    case NONE:
                    default:
                        // 想定外ペンタイプ
                        DrUtLogger.error(1, null);
                        // Unexpected unified type: the error is logged and the old style is copied
                        // so the element still gets a valid style.
                        newPenStyle = oldPenStyle.cloneWithScale(1.0f, oldPenStyle.model());
	                    break;
                    }
	            }
	        } else {
	            // ツールバーペンスタイル情報に含まれていない ⇒ 古いペンスタイルを維持する
	            newPenStyle = oldPenStyle.cloneWithScale(1.0f, oldPenStyle.model());
	        }
	        
	        // 各プロパティー値を一括して設定する
	        // ---------------------------------------------------------------------------------
	        // 線の太さ
	        if (ntPenStyle.isLineWidth()) {
	            // Line width, color and alpha follow one rule: the toolbar value wins when
	            // present, else the old value is carried over, because a newly built style starts
	            // from defaults.
	            newPenStyle.setLineWidth(ntPenStyle.getLineWidth());
	        } else {
	            newPenStyle.setLineWidth(oldPenStyle.lineWidth());
	        }
	        
            // 線の色
            if (ntPenStyle.isLineColor()) {
                newPenStyle.setLineColorWithColor(ntPenStyle.getLineColor());
            } else {
                newPenStyle.setLineColorWithColor(oldPenStyle.lineColor());
            }
            
            // 線のアルファ値
            if (ntPenStyle.isLineAlpha()) {
                newPenStyle.setLineAlpha(ntPenStyle.getLineAlpha());
            } else {
                newPenStyle.setLineAlpha(oldPenStyle.lineAlpha());
            }

            // 新しいペンタイルに基づくプロパティ
            switch(newPenStyle.penType()) {
            // No break ends this case on purpose: an arrow style is also handled as a simple
            // style, so control falls into the SIMPLE case and its fill and dash rules apply to
            // arrows too.
            case ARROW: {
                // 古いペンタイルが Arrow 種別 : status copy
                // 比較し違うとき： ArrowPenTypeで初期化
                final DrStArrowPenStyle arrowPenStyle = (DrStArrowPenStyle)newPenStyle;

                // 先端の方向
                if (ntPenStyle.isArrowType()) {
                    // 新しい設定
                    if ("start".equals(ntPenStyle.arrowType)) {
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.START);
                    } else if ("end".equals(ntPenStyle.arrowType)) {
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.END);
                    } else if ("both".equals(ntPenStyle.arrowType)) {
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.BOTH);
                    } else {
                        // なし
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
                        // Any unknown head direction, "none" included, also clears the head type,
                        // so position and type are both NONE together.
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
                    }
                } else {
                    // 維持する
                    if (oldPenStyle.penType() == DrStPenType.ARROW) {
                        // Without a toolbar direction, the head position is kept only from an old
                        // arrow style; a style newly made into an arrow starts with no head.
                        arrowPenStyle.setHeadPosition(((DrStArrowPenStyle)oldPenStyle).headPosition());
                    } else {
                        // なし
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
                    }
                }

                // 矢印の種類
                if (ntPenStyle.isArrowKinds()) {
                    // 新しい設定
                    if ("default".equals(ntPenStyle.arrowKinds)) {
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.HAT);
                    } else {
                        // なし
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
                        // Any head kind other than "default" clears the position as well, keeping
                        // the head pair consistent.
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
                    }
                } else {
                    // 維持する
                    if (oldPenStyle.penType() == DrStPenType.ARROW) {
                        arrowPenStyle.setHeadType(((DrStArrowPenStyle)oldPenStyle).headType());
                    } else {
                        // 代替値を適応
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
                    }
                }

                // 矢印ペンスタイルもシンプルペンスタイルの設定を続けて行う
            }
            case SIMPLE: {
                // シンプルペンスタイル
                final DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)newPenStyle;

                // フィルタイプ (塗りつぶし有り)
                if (fillPropertyCheckNeeded) {
                    if (ntPenStyle.isFillType()) {
                        // フィルタイプ取り出し
                        if ( "standard".equals(ntPenStyle.getFillType())) {
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.STANDARD);
                        } else if ("gradation".equals(ntPenStyle.getFillType())) {
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.GRADATION_LEFTTOP_RIGHTBOTTOM);
                        } else {
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
                        }
                    } else {
                        // 不変、古い値優先
                        switch (oldPenStyle.penType()) {
                        case SIMPLE:
                            simplePenStyle.setFillType(((DrStSimplePenStyle)oldPenStyle).fillType());
                            break;
                        default:
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
                            break;
                        }
                    }
                }
                
                // フィル色 (塗りつぶし有り)
                if (fillPropertyCheckNeeded) {
	                if (ntPenStyle.isFillColors()) {
	                    final List<Integer> fillColors;
	                    // With no fill type, colors are cleared even when the toolbar sends
	                    // colors, so a shape without fill never keeps stray fill colors.
	                    if (simplePenStyle.fillType() == DrStSimplePenStyle.FillType.NONE) {
	                        fillColors = null;
	                    } else {
	                        fillColors = ntPenStyle.getFillColors();
	                    }
	                    simplePenStyle.setFillColors(fillColors);
	                } else {
	                    // 不変、古い値優先
	                    switch (oldPenStyle.penType()) {
	                    case SIMPLE:
	                        switch (((DrStSimplePenStyle)oldPenStyle).fillType()) {
	                        case STANDARD:
	                            // Colors carried from the old fill are fitted to the new fill
	                            // type: standard to standard copies the whole list, and switching
	                            // between standard and gradation keeps only the first color, in a
	                            // one-element list.
	                            switch (simplePenStyle.fillType()) {
	                            case STANDARD:
	                                simplePenStyle.setFillColors(new ArrayList<Integer>(((DrStSimplePenStyle)oldPenStyle).fillColors()));
	                                break;
	                            case GRADATION_LEFTTOP_RIGHTBOTTOM:
	                                final Integer color = ((DrStSimplePenStyle)oldPenStyle).fillColors().get(0);
	                                simplePenStyle.setFillColors(IOSUtil.listWithObjects(new Integer[]{color}));
	                                break;
	                            default:
	                                // A fill type this mapping does not handle resets the fill to
	                                // none and clears the colors, so type and colors stay
	                                // consistent.
	                                simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
	                                simplePenStyle.setFillColors(null);
	                                break;
	                            }
	                            break;
	                        case GRADATION_LEFTTOP_RIGHTBOTTOM:
	                            switch (simplePenStyle.fillType()) {
	                            case STANDARD:
	                                simplePenStyle.setFillColors(IOSUtil.listWithObjects(new Integer[]{((DrStSimplePenStyle)oldPenStyle).fillColors().get(0)}));
	                                break;
	                            case GRADATION_LEFTTOP_RIGHTBOTTOM:
	                                simplePenStyle.setFillColors(new ArrayList<Integer>(((DrStSimplePenStyle)oldPenStyle).fillColors()));
	                                break;
	                            default:
	                                simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
	                                simplePenStyle.setFillColors(null);
	                                break;
	                            }
                                break;
	                        default:
	                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
	                            simplePenStyle.setFillColors(null);
                                break;
	                        }
	                        break;
	                    default:
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
                            simplePenStyle.setFillColors(null);
	                    }
	                }
	            }

	            // フィルのアルファ値 (塗りつぶし有り)
	            if (fillPropertyCheckNeeded && ntPenStyle.isFillAlpha()) {
	                final float fillAlpha;
	                // Without fill the alpha is forced to 1.0 no matter what the toolbar asks for.
	                if (simplePenStyle.fillType() == DrStSimplePenStyle.FillType.NONE) {
	                    fillAlpha = 1.0f;
	                } else {
	                    fillAlpha = ntPenStyle.getFillAlpha();
	                }
	                simplePenStyle.setFillAlpha(fillAlpha);
	            }

                // 線種類
                boolean reupdateLineDash = false;
	            // A dash flag with a null list clears the dash; a non-null list keeps a dash the
	            // old simple style already had in preference to the toolbar list.
	            if (ntPenStyle.isLineDash()) {
	                if (ntPenStyle.getLineDash() != null) {
	                    final List<Float> oldLineDash;
                        if (oldPenStyle instanceof DrStSimplePenStyle) {
	                        oldLineDash = ((DrStSimplePenStyle)oldPenStyle).getLineDashAsList();
                        } else {
                            oldLineDash = null;
                        }
                        if (oldLineDash != null) {
                            // 古い定義と同じ
	                        simplePenStyle.setLineDashByList(oldLineDash);
	                        // A dash copied from the old style only needs rescaling when the width
	                        // differs; equal widths leave the copied dash as it is.
	                        if (simplePenStyle.lineWidth() == oldPenStyle.lineWidth()) {
	                            // 線幅が変化していない
	                            reupdateLineDash = false;
	                        } else {
	                            // 線幅が変化したので再計算する
	                            reupdateLineDash = true;
	                        }
	                    } else {
	                        // 新しい値
	                        simplePenStyle.setLineDashByList(ntPenStyle.getLineDash());
	                        // 補正
	                        if (simplePenStyle.lineDash() != null) {
	                            // A toolbar dash is given in on-screen units, so it is scaled by
	                            // the inverse of the display zoom. At zoom 2.0 the scale is 0.5.
	                            simplePenStyle.updateLineDashWithScale(1.0f / this.m_context.displayZoom(), true);
	                        }
	                        reupdateLineDash = false;
	                    }
	                } else {
	                    // nullクリア
	                    simplePenStyle.setLineDash(null);
                        reupdateLineDash = false;
	                }
	            } else {
                    // 線種類の指定なし
                    if (simplePenStyle.lineDash() != null) {
                        if (simplePenStyle.lineWidth() == oldPenStyle.lineWidth()) {
                            // 線幅が変化していない
                            reupdateLineDash = false;
                        } else {
                            // 線幅が変化したので再計算する
                            reupdateLineDash = true;
                        }
	                } else {
	                    // 無変更
	                    reupdateLineDash = false;
                    }
                }
                // 再dash
                if (reupdateLineDash) {
                    // とりあえず値を保つ
                    final float oldUpdateBase = ((DrStSimplePenStyle)oldPenStyle).getLineDashScaleWithBaseDashInterval(this.m_context.settings().lineDashBaseInterval1, true);
                    // とりあえず設定
                    simplePenStyle.setLineDash(new float[]{this.m_context.settings().lineDashBaseInterval1, this.m_context.settings().lineDashBaseInterval2});
                    // 補正
                    simplePenStyle.updateLineDashWithScale(oldUpdateBase, true);
                }
               break;
            }
            case CALLIGRAPHIC: {
                final DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)newPenStyle;

                // インク種類
                if (ntPenStyle.isInkType()) {
                    if ("gradation".equals(ntPenStyle.getInkType())) {
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.GRADATION);
                    } else if ("2colors".equals(ntPenStyle.getInkType())) {
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.TWO_COLORS);
                    } else {
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                    }
                } else {
                    // With no ink type from the toolbar, a fountain pen's ink type is mapped to
                    // the matching calligraphic one, so ink survives a change of pen type.
                    switch (oldPenStyle.penType()) {
                    case CALLIGRAPHIC:
                        calligraphicPenStyle.setInkType(((DrStCalligraphicPenStyle)oldPenStyle).inkType());
                        break;
                    case FOUNTAIN:
                        switch (((DrStFountainPenStyle)oldPenStyle).inkType()) {
                        case GRADATION:
                            calligraphicPenStyle.setInkType(DrStCalligraphicInkType.GRADATION);
                            break;
                        case TWO_COLORS:
                            calligraphicPenStyle.setInkType(DrStCalligraphicInkType.TWO_COLORS);
                            break;
                        default:
                            calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                            break;
                        }
                        break;
                    default:
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                        break;
                    }
                }

                // インク色の配列
                if (ntPenStyle.isInkColors()) {
                    calligraphicPenStyle.setInkColors(ntPenStyle.getInkColors());
                } else {
                    // The ink type is read after the step above, so it may come from the toolbar
                    // or from the old style. STANDARD and any other type get one color, the line
                    // color. GRADATION and TWO_COLORS need two colors: they are copied from an old
                    // calligraphic or fountain style that was also multi-color, or else made from
                    // the line color twice.
                    switch (calligraphicPenStyle.inkType()) {
                    default:
                        // 構築
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                        calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor()}));
                        break;
                    case GRADATION:
                    case TWO_COLORS:
                        switch (oldPenStyle.penType()) {
                        case CALLIGRAPHIC:
                            switch (((DrStCalligraphicPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                calligraphicPenStyle.setInkColors(new ArrayList<Integer>(((DrStCalligraphicPenStyle)oldPenStyle).inkColors())); // 配色上段/下段の色古→新も維持している
                                break;
                            default:
                                calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor(), calligraphicPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        case FOUNTAIN:
                            switch (((DrStFountainPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                calligraphicPenStyle.setInkColors(new ArrayList<Integer>(((DrStFountainPenStyle)oldPenStyle).inkColors()));
                                break;
                            default:
                                calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor(), calligraphicPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        default:
                            calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor(), calligraphicPenStyle.lineColor()}));
                            break;
                        }
                        break;
                    }
                }

                // ペン角度
                if (ntPenStyle.isPenAngle()) {
                    calligraphicPenStyle.setPenAngle(ntPenStyle.getPenAngle());
                }

                // ペン太さ率
                if (ntPenStyle.isPenRate()) {
                    calligraphicPenStyle.setPenRate(ntPenStyle.getPenRate());
                }
                break;
            }
            case FOUNTAIN: {
                final DrStFountainPenStyle fountainPenStyle = (DrStFountainPenStyle)newPenStyle;

                // インク種類
                if (ntPenStyle.isInkType()) {
                    if ("gradation".equals(ntPenStyle.getInkType())) {
                        fountainPenStyle.setInkType(DrStFountainInkType.GRADATION);
                    } else if ("2colors".equals(ntPenStyle.getInkType())) {
                        fountainPenStyle.setInkType(DrStFountainInkType.TWO_COLORS);
                    } else {
                        fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                    }
                } else {
                    // This mirrors the calligraphic mapping: a calligraphic ink type is converted
                    // to the fountain ink type of the same name.
                    switch (oldPenStyle.penType()) {
                    case CALLIGRAPHIC:
                        switch (((DrStCalligraphicPenStyle)oldPenStyle).inkType()) {
                        case GRADATION:
                            fountainPenStyle.setInkType(DrStFountainInkType.GRADATION);
                            break;
                        case TWO_COLORS:
                            fountainPenStyle.setInkType(DrStFountainInkType.TWO_COLORS);
                            break;
                        default:
                            fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                            break;
                        }
                        break;
                    case FOUNTAIN:
                        fountainPenStyle.setInkType(((DrStFountainPenStyle)oldPenStyle).inkType());
                        break;
                    default:
                        fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                        break;
                    }
                }

                // インク色の配列
                if (ntPenStyle.isInkColors()) {
                    fountainPenStyle.setInkColors(ntPenStyle.getInkColors());
                } else {
                    // Same color rule as the calligraphic branch: one line color for standard ink,
                    // two colors carried over or built for gradation and two-color ink.
                    switch (fountainPenStyle.inkType()) {
                    default:
                        fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                        fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor()}));
                        break;
                    case GRADATION:
                    case TWO_COLORS:
                        switch (oldPenStyle.penType()) {
                        case CALLIGRAPHIC:
                            switch (((DrStCalligraphicPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                fountainPenStyle.setInkColors(new ArrayList<Integer>(((DrStCalligraphicPenStyle)oldPenStyle).inkColors()));
                                break;
                            default:
                                fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor(), fountainPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        case FOUNTAIN:
                            switch (((DrStFountainPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                fountainPenStyle.setInkColors(new ArrayList<Integer>(((DrStFountainPenStyle)oldPenStyle).inkColors()));
                                break;
                            default:
                                fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor(), fountainPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        default:
                            fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor(), fountainPenStyle.lineColor()}));
                            break;
                        }
                        break;
                    }
                }
                
                // 半透明率
                if (ntPenStyle.isTrans()) {
                    fountainPenStyle.setTrans(ntPenStyle.getTrans());
                }

                // BeginStay
                if (ntPenStyle.isBeginStay()) {
                    fountainPenStyle.setBeginStay(ntPenStyle.getBeginStay());
                }
                if (ntPenStyle.isBeginStayRate()) {
                    fountainPenStyle.setBeginStayRate(ntPenStyle.getBeginStayRate());
                }
                if (ntPenStyle.isBeginStayDelta()) {
                    fountainPenStyle.setBeginStayDelta(ntPenStyle.getBeginStayDelta());
                }

                // BeginRun
                if (ntPenStyle.isBeginRun()) {
                    fountainPenStyle.setBeginRun(ntPenStyle.getBeginRun());
                }
                if (ntPenStyle.isBeginRunRate()) {
                    fountainPenStyle.setBeginRunRate(ntPenStyle.getBeginRunRate());
                }
                if (ntPenStyle.isBeginRunDelta()) {
                    fountainPenStyle.setBeginRunDelta(ntPenStyle.getBeginRunDelta());
                }

                // EndStay
                if (ntPenStyle.isEndStay()) {
                    fountainPenStyle.setEndStay(ntPenStyle.getEndStay());
                }
                if (ntPenStyle.isEndStayRate()) {
                    fountainPenStyle.setEndStayRate(ntPenStyle.getEndStayRate());
                }
                if (ntPenStyle.isEndStayDelta()) {
                    fountainPenStyle.setEndStayDelta(ntPenStyle.getEndStayDelta());
                }

                // EndRun
                if (ntPenStyle.isEndRun()) {
                    fountainPenStyle.setEndRun(ntPenStyle.getEndRun());
                }
                if (ntPenStyle.isEndRunRate()) {
                    fountainPenStyle.setEndRunRate(ntPenStyle.getEndRunRate());
                }
                if (ntPenStyle.isEndRunDelta()) {
                    fountainPenStyle.setEndRunDelta(ntPenStyle.getEndRunDelta());
                }

                // TailStay
                if (ntPenStyle.isTailStay()) {
                    fountainPenStyle.setTailStay(ntPenStyle.getTailStay());
                }
                if (ntPenStyle.isTailStayRate()) {
                    fountainPenStyle.setTailStayRate(ntPenStyle.getTailStayRate());
                }
                if (ntPenStyle.isTailStayDelta()) {
                    fountainPenStyle.setTailStayDelta(ntPenStyle.getTailStayDelta());
                }

                // TailRun
                if (ntPenStyle.isTailRun()) {
                    fountainPenStyle.setTailRun(ntPenStyle.getTailRun());
                }
                if (ntPenStyle.isTailRunRate()) {
                    fountainPenStyle.setTailRunRate(ntPenStyle.getTailRunRate());
                }
                if (ntPenStyle.isTailRunDelta()) {
                    fountainPenStyle.setTailRunDelta(ntPenStyle.getTailRunDelta());
                }
                break;
            }
            case NONE:
            default:
                // 想定外ペンタイプ
                DrUtLogger.error(2, null);
                break;
            }

            // ID
            if (ntPenStyle.isInkId()) {
                newPenStyle.setInkId(ntPenStyle.getInkId());
            }
            
            // コマンド作成
	        switch(element.type()) {
            case STROKE:
                direction.changeStyleOfStrokeElement((DrStrokeElement)element, newPenStyle);
                break;
            case SHAPE:
                direction.changeStyleOfShapeElement((DrShapeElement)element, newPenStyle);
                break;
            case ARROW:
                direction.changeStyleOfArrowElement((DrArrowElement)element, newPenStyle);
                break;
            default:
                break;
            }
		}

		// 選択範囲が変更できなかった
		if (!hasTarget) {
		    direction.destroy();
		} else {
		
		    // コマンド実行
		    // ---------------------------------------------------------------------------------
		    final DrCommand command = new DrCommand(this.m_context);
		    command.setDirection(direction);
		    // The command is shared with everyone as a permanent change and registered so it can
		    // be undone.
		    command.setCollaborationType(DrCollaborationType.PERMANENT);
		    command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		    this.m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		
		}
    }

}
