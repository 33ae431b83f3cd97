package com.zenvitec.un.draw2.unit;
import android.graphics.PointF;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DrUnUnitController
    extends NtUnitController
    implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener
                    , DrUndoManager, DrCollaborationManager
                    , DrCommandEventListener
{
	// ////////////////////////////////////////////////////////////////////
	//! @name  Field
	//@{
	//-------------------------------------------------------------------------
	private DrUnUnitContext    m_context;
	private boolean            m_closed;
	private DrOvOverlay        m_overlay;
    DrUnTagProxy       m_tagProxy;
	//@}
    
	// ////////////////////////////////////////////////////////////////////
	//! @name Accessor
	//@{
	//-------------------------------------------------------------------------
	/**
	 * @fn public Set<NtPenStyle> extractPenStyles()
	 * @brief 使用中のペンスタイルからNtPenStyleのセットを生成します。
	 */
	@Override
	public Set<NtPenStyle> extractPenStyles() {
        // Returns null when closed, and also when the style manager has no style ids. Callers must
        // handle null as well as an empty set.
        if (m_closed) { DrUtLogger.error(0, null); return null; }
        
        Set<NtPenStyle> resultStyles = null;
        
        DrStStyleManager styleManager = m_context.styleManager();
        Set<DrUtId> styleIds = styleManager.allStyleIds();
        
        if (styleIds != null && styleIds.size() != 0) {
            resultStyles = new HashSet<NtPenStyle>();
            
            Iterator<DrUtId> it = styleIds.iterator();
            while (it.hasNext()) {
                DrUtId styleId = (DrUtId)it.next();
                DrStStyle style = styleManager.getStyleById(styleId);
                
                // Only pen styles that at least one element still uses are exported. Unused,
                // missing or non-pen styles in the manager are skipped.
                if (style == null || style.type() != DrStStyleType.PEN || style.userCount() == 0) continue;
                
                NtPenStyle newPenStyle = new NtPenStyle();
                {
                    DrStPenStyle drPenStyle = (DrStPenStyle)style;
                    
                    switch (drPenStyle.penType()) {
                        case ARROW:
                        {
                            DrStArrowPenStyle arrowPenStyle = (DrStArrowPenStyle)drPenStyle;
                            
                            // 矢印
                            newPenStyle.setHasArrow(true); // YES
                            switch (arrowPenStyle.headPosition()) {
                                case START:
                                    newPenStyle.setArrowType("start");  break;
                                    
                                case END:
                                    newPenStyle.setArrowType("end");    break;
                                    
                                case BOTH:
                                    newPenStyle.setArrowType("both");   break;
                                    
                                default:
                                    // Any head position other than START, END or BOTH is exported
                                    // as having no arrow, which also skips the head-type mapping
                                    // below.
                                    newPenStyle.setArrowType("none");   newPenStyle.setHasArrow(false); // NO
                                    break;
                            }
                            
                            // Arrow kinds are only set when a head position was recognised. A HAT
                            // head maps to "default", and any other head type leaves the arrow
                            // kinds untouched.
                            if (newPenStyle.hasArrow) {
                                switch (arrowPenStyle.headType()) {
                                    case HAT:
                                        newPenStyle.setArrowKinds("default");
                                        break;
                                        
                                    default:
                                        break;
                                }
                            }
                        }
                            
                            // そのまま
                        case SIMPLE:
                        {
                            DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)drPenStyle;
                            
                            newPenStyle.setType("standard");
                            
                            // 線幅
                            newPenStyle.setLineWidth( simplePenStyle.lineWidth() );
                            
                            // 線色
                            newPenStyle.setLineColor( simplePenStyle.lineColor() );
                            
                            // 線の透明度
                            newPenStyle.setLineAlpha( simplePenStyle.lineAlpha() );
                            
                            // 点線
                            if (simplePenStyle.lineDash() != null) {
                                // Only whether a dash is present is carried over. The exported
                                // pattern is always the two base intervals from settings, whatever
                                // the style's own dash values are.
                                newPenStyle.setLineDash(IOSUtil.listWithObjects(m_context.settings().lineDashBaseInterval1, m_context.settings().lineDashBaseInterval2));
                            } else {
                                newPenStyle.setLineDash(null);
                            }
                            
                            // Fill is assumed present until the fill type is known. The default
                            // branch below turns it off for styles without fill.
                            newPenStyle.setHasFill(true);
                            
                            // 塗りつぶし
                            switch (simplePenStyle.fillType()) {
                                case STANDARD:
                                    newPenStyle.setFillType("standard");
                                    break;
                                    
                                // All four gradient directions export as the same "gradation" fill
                                // type, so the direction is not carried into NtPenStyle.
                                case GRADATION_LEFT_RIGHT:
                                case GRADATION_TOP_BOTTOM:
                                case GRADATION_LEFTTOP_RIGHTBOTTOM:
                                case GRADATION_RIGHTTOP_LEFTBOTTOM:
                                    newPenStyle.setFillType("gradation");
                                    break;
                                    
                                default:    // 塗りつぶしなし
                                    newPenStyle.setFillType("none");
                                    newPenStyle.setHasFill(false);
                                    break;
                            }
                            
                            // 塗りつぶし色
                            if (newPenStyle.getHasFill()) {
                                newPenStyle.setFillColors(simplePenStyle.fillColors());
                                newPenStyle.setFillAlpha(simplePenStyle.fillAlpha());
                            }
                            
                            // インクの色
                            // ペンの形状
                            newPenStyle.setInkType("standard");
                            // Simple and arrow pens have no ink settings of their own, so the line
                            // colour becomes the single ink colour.
                            newPenStyle.setInkColors(IOSUtil.listWithObjects(simplePenStyle.lineColor()));
                        }
                            break;
                            
                        case CALLIGRAPHIC:
                        {
                            DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)drPenStyle;
                            
                            newPenStyle.setType("calligraphy");
                            
                            // 線幅
                            newPenStyle.setLineWidth( calligraphicPenStyle.lineWidth() );
                            
                            // 線色
                            newPenStyle.setLineColor( calligraphicPenStyle.lineColor() );
                            
                            // 線の透明度
                            newPenStyle.setLineAlpha( calligraphicPenStyle.lineAlpha() );
                            
                            // 点線
                            newPenStyle.setLineDash(null);
                            
                            // インクの色
                            switch (calligraphicPenStyle.inkType()) {
                                case STANDARD:
                                    newPenStyle.setInkType("standard");
                                    break;
                                    
                                case GRADATION:
                                    newPenStyle.setInkType("gradation");
                                    break;
                                    
                                case TWO_COLORS:
                                    newPenStyle.setInkType("2colors");
                                    break;
                                    
                                default:
                                    DrUtLogger.error(1, null);
                                    // This continue applies to the enclosing while loop, not the
                                    // switch. A calligraphic style with an unknown ink type is
                                    // logged and left out of the result.
                                    continue;
                            }
                            newPenStyle.setInkColors(calligraphicPenStyle.inkColors());
                            newPenStyle.setPenAngle(calligraphicPenStyle.penAngle());
                            
                            newPenStyle.setPenRate(calligraphicPenStyle.penRate());
                        }
                            break;
                            
                        case FOUNTAIN:
                        {
                            DrStFountainPenStyle fountainPenStyle = (DrStFountainPenStyle)drPenStyle;
                            
                            newPenStyle.setType("fountainpen");
                            
                            // 線幅
                            newPenStyle.setLineWidth( fountainPenStyle.lineWidth() );
                            
                            // 線色
                            newPenStyle.setLineColor( fountainPenStyle.lineColor() );
                            
                            // 線の透明度
                            newPenStyle.setLineAlpha( fountainPenStyle.lineAlpha() );
                            
                            // 点線
                            newPenStyle.setLineDash(null);
                            
                            // インクの色
                            switch (fountainPenStyle.inkType()) {
                                case STANDARD:
                                    newPenStyle.setInkType("standard");
                                    break;
                                    
                                case GRADATION:
                                    newPenStyle.setInkType("gradation");
                                    break;
                                    
                                case TWO_COLORS:
                                    newPenStyle.setInkType("2colors");
                                    break;
                                    
                                default:
                                    DrUtLogger.error(2, null);
                                    // This continue skips to the next style id, so a fountain
                                    // style with an unknown ink type is never added to the result
                                    // set.
                                    continue;
                            }
                            newPenStyle.setInkColors(fountainPenStyle.inkColors());
                            newPenStyle.setTrans(fountainPenStyle.trans());
                            
                            newPenStyle.setBeginStay(fountainPenStyle.beginStay());
                            newPenStyle.setBeginStayRate(fountainPenStyle.beginStayRate());
                            newPenStyle.setBeginStayDelta(fountainPenStyle.beginStayDelta());
                            newPenStyle.setBeginRun(fountainPenStyle.beginRun());
                            newPenStyle.setBeginRunRate(fountainPenStyle.beginRunRate());
                            newPenStyle.setBeginRunDelta(fountainPenStyle.beginRunDelta());
                            newPenStyle.setEndStay(fountainPenStyle.endStay());
                            newPenStyle.setEndStayRate(fountainPenStyle.endStayRate());
                            newPenStyle.setEndStayDelta(fountainPenStyle.endStayDelta());
                            newPenStyle.setEndRun(fountainPenStyle.endRun());
                            newPenStyle.setEndRunRate(fountainPenStyle.endRunRate());
                            newPenStyle.setEndRunDelta(fountainPenStyle.endRunDelta());
                            newPenStyle.setTailStay(fountainPenStyle.tailStay());
                            newPenStyle.setTailStayRate(fountainPenStyle.tailStayRate());
                            newPenStyle.setTailStayDelta(fountainPenStyle.tailStayDelta());
                            newPenStyle.setTailRun(fountainPenStyle.tailRun());
                            newPenStyle.setTailRunRate(fountainPenStyle.tailRunRate());
                            newPenStyle.setTailRunDelta(fountainPenStyle.tailRunDelta());
                        }
                            break;
                            
                        default:
                            DrUtLogger.error(3, null);
                            // An unknown pen type is logged and skipped before it is added, so
                            // every returned NtPenStyle has a known type.
                            continue;
                    }
                }
                
                // The result is a HashSet, so two styles that map to equal NtPenStyle values may
                // appear only once, depending on NtPenStyle's equality.
                resultStyles.add(newPenStyle);
            }
            
        }
        
        return resultStyles;
	}
	
        
	/**
	 * @fn public NtPenStyle penStyleFromSelection(Object selectInfo)
	 * @brief 選択項目のペンスタイルを取得します。
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public NtPenStyle penStyleFromSelection(Object selectInfo)  {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Pen style lookup ignores shapes and arrows in the selection and only considers the
            // remaining element types, such as strokes.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.SHAPE);
            nontargetElementTypes.add(DrElementType.ARROW);
            return extractNtPenStyleFromSelectionWithId(selectionId, nontargetElementTypes);
        }
        
        return null;
    }
	
	/**
	 * @fn public void applyPenStyle(NtPenStyle penStyle, Object selectInfo)
	 * @brief 選択項目にペンスタイルを適用します。
	 * @param penStyle ペンスタイル　選択項目に適用するペンスタイル
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public void applyPenStyle(NtPenStyle penStyle, Object selectInfo) {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Pen style changes are not applied to shape or arrow elements. Those are handled by
            // applyShapeStyle.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.SHAPE);
            nontargetElementTypes.add(DrElementType.ARROW);
            applyNtPenStyleToSelectionWithId(selectionId, penStyle, nontargetElementTypes);
        }
    }
	
	/**
	 * @fn public NtPenStyle shapeStyleFromSelection(Object selectInfo)
	 * @brief 選択項目の図形スタイルを取得します。
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public NtPenStyle shapeStyleFromSelection(Object selectInfo) {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Shape style lookup excludes strokes, so shapes and arrows in the same selection are
            // what it reads.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.STROKE);
            return extractNtPenStyleFromSelectionWithId(selectionId, nontargetElementTypes);
        }
        
        return null;
    }
	
	/**
	 * @fn public  void applyShapeStyle(NtPenStyle penStyle, Object selectInfo)
	 * @brief 選択項目に図形スタイルを適用します。
	 * @param penStyle 図形スタイル　選択項目に適用する図形スタイル
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public  void applyShapeStyle(NtPenStyle penStyle, Object selectInfo) {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Strokes are excluded so that a shape style change leaves freehand strokes in the
            // selection unchanged.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.STROKE);
            applyNtPenStyleToSelectionWithId(selectionId, penStyle, nontargetElementTypes);
        }
    }
	
	/**
	 * @fn public boolean isBusy()
	 * @brief ビジー状態かチェックします。
	 */
	@Override
	public boolean isBusy() {
        return false;
	}
	
	
    /**
     * @fn public String linkHitTest(PointF touchPoint)
     * @param touchPoint 判定点
     * @brief 指定された座標にインクがあれば、そのオーナーユニットからリンク文字列を取得します。取得できない場合はnullを返します。
     */
    @Override
    public String linkHitTest(PointF touchPoint) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return null;
        }
        NtUnitController unitController = unitHitTest(touchPoint);
        String link = null;
        if (unitController != null) {
            // The touch point is given in this unit's coordinates, and it is converted into the
            // hit child unit's base-sprite space before being passed down.
            PointF basePoint = unitController.getBaseSprite().parentToLocal(touchPoint);
            link = unitController.linkHitTest(basePoint);
        }
        return link;
    }
    
	/**
	 * @fn public List<NtUnitController> getSelectedUnitControllers()
	 * @brief 選択ユニットコントローラの配列を返します。
	 */
	@Override
	public List<NtUnitController> getSelectedUnitControllers()
	{
        if (m_closed) {
            DrUtLogger.error(0, null);
            // A new empty list is returned rather than null, both when closed and when nothing is
            // selected, so callers can iterate without checking.
            return new ArrayList<NtUnitController>();
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        
        if (selectionManager.selectionCount() == 0) {
            return new ArrayList<NtUnitController>();
        } else {
            ArrayList<NtUnitController> unitControllers = new ArrayList<NtUnitController>();
            List<DrSelection> selections = selectionManager.getAllSelections();
            for (DrSelection selection : selections) {
                // Only UNIT elements contribute, in selection order and then element order.
                // Strokes and shapes count in getSelectedCount but are not returned here.
                for (int eI=0; eI<selection.elementCount(); eI++) {
                    DrElement element = selection.getElementAtOrder(eI);
                    if (element.type() == DrElementType.UNIT) {
                        DrUnitElement unitElement = (DrUnitElement)element;
                        unitControllers.add(unitElement.unit());
                    }
                }
            }
            return unitControllers;
        }
    }
	
	
	/**
	 * @fn public int getSelectedCount()
	 * @brief 選択項目数を返します。
	 */
	@Override
	public int getSelectedCount() {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return 0;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        
        if (selectionManager.selectionCount() == 0) {
            return 0;
        } else {
            int count = 0;
            List<DrSelection> selections = selectionManager.getAllSelections();
            for (DrSelection __selection : selections) {
                count += __selection.elementCount();
            }
            return count;
        }

    }


    // ---------------------------------------------------------------------------------------------
    //! @name Tag methods
    //@{

    /**
     * タグ対象項目を以下のフィルタリング指定に対応してリスト形式で返します。
     * タグ対象項目としては下記のものが含まれます。
     *
     * - 選択しているユニットおよびその中でさらにタグ対象項目が選択されている場合の、ユニット内のタグ対象項目。
     *
     * リスト形式において、選択した順に配置されます。
     *
     * @param filter CtTaggableObjectFilterが返却する対象
     * @return タグ付与対象
     */
    @Override
    public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {
        List<CtTaggableObject> selectedData = null;

        if (m_closed) {
            DrUtLogger.error(0, null);
            return selectedData;
        }

        selectedData = m_tagProxy.getSelectedTaggableObjectsByFilter(filter);

        return selectedData;
    }

    /**
     * フィルタリング指定に対応したタグ対象項目の個数を返却する
     * @param filter CtTaggedObjectFilterを指定します。
     * @return int 個数を返却
     */
    @Override
    public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {
        int count = 0;

        if (m_closed) {
            DrUtLogger.error(0, null);
            return count;
        }

        count = m_tagProxy.getSelectedTaggableObjectCountByFilter(filter);

        return count;
    }

    /// 選択状態にある項目のauthorsデータを入れます。
    /// @param authorInfos 選択状態にある項目のauthorsデータを入れるリスト
    @Override
    public void collectSelectedAuthorInfos(List<NtAuthorInfo> authorInfos) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrSelectionManager selectionManager = m_context.selectionManager();

        if (selectionManager.selectionCount() == 0) {
            return;
        } else {
            List<DrSelection> selections = selectionManager.getAllSelections();
            for (DrSelection selection : selections) {
                for (int eI=0; eI<selection.elementCount(); eI++) {
                    DrElement element = selection.getElementAtOrder(eI);
                    // An element may add its own author and also, if it is a unit, its children's
                    // authors, so one element can add several entries.
                    if(element.information() != null) {
                        // 自大Elementの場合
                        NtAuthorInfo authorInfo = m_context.createAuthorInfoFromInformation(element.information());
                        if(authorInfo == null) {
                            DrUtLogger.error(1, null);
                            // A failed conversion skips the rest of this element, including the
                            // unit recursion below.
                            continue;
                        } else {
                            authorInfos.add(authorInfo);
                        }
                    }
                    if (element.type() == DrElementType.UNIT) {
                        // ユニットの場合
                        NtUnitController unitController = null;
                        unitController = ((DrUnitElement)element).unit();

                        if(unitController == null) {
                            DrUtLogger.error(2, null);
                        } else {
                            // ユニットの子Elementまで取得対象にする。
                            unitController.collectSelectedAuthorInfos(authorInfos);
                        }
                    }
                }
            }
        }
    }

	/**
	 * @fn public void selectUnit(NtUnitController unitController)
	 * @brief 指定されたユニットを選択状態にします。
	 */
	@Override
	public void selectUnit(NtUnitController unitController) {
        if (m_closed) { DrUtLogger.error(0, null); return; }
        
        DrUnitElement unitElement = m_context.getUnitElementByChildUnitController(unitController);
        // Nothing happens when the controller is not a direct child unit of this controller.
        if (unitElement != null) {
            // The current selection is cleared first, so after this call the given unit is the
            // only thing selected.
            deselect();
            DrSelectDirection directionSelect = (DrSelectDirection)new DrSelectDirection().initWithContext(m_context);
            directionSelect.setOverlay(m_overlay);
            directionSelect.setTouch(getFingerTouchWithFinger(1));
            directionSelect.selectElement(unitElement);
            DrCommand command = new DrCommand(m_context);
            command.setDirection(directionSelect);
            // The selection runs as a command so it goes through the command manager like
            // user-made selections.
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
        }
    }
	
	
	/**
	 * @fn public void deselect()
	 * @brief 選択中の項目を選択解除します。
	 */
	@Override
	public void deselect() {
        if (m_closed) { DrUtLogger.error(0, null); return; }
        
        DrDeselectDirection directionDeselect = (DrDeselectDirection)new DrDeselectDirection().initWithContext(m_context);
        directionDeselect.removeAllSelections();
        DrCommand command = new DrCommand(m_context);
        command.setDirection(directionDeselect);
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
        // Lassoes are cleared after the deselect command, so any lasso outline left behind by the
        // removed selection disappears as well.
        m_context.clearAllLassoes();
    }

	/**
    * @fn public void addUnit(IModel unitModel, CmContext options)
    * @brief ユニットを追加します。
    * @param unitModel ユニットモデル 追加するモデル
    * @param options オプション nullを許容しない
    */
	@Override
    public void addUnit(IModel unitModel, CmContext options)
	{
        if (m_closed) { DrUtLogger.error(0, null); return; }
        
        NtUnitController unitController = m_context.createUnitByModel(unitModel);
        
        if (unitController == null) {
            DrUtLogger.error(1, null);
            return;
        }
        {
            // The selection is cleared before the new unit is placed, so the unit is never added
            // into an existing selection.
            deselect();
            
            // UnitControllerから各種指定データを取得
            {
                RectEx rectEx = DrAcUnit.rect(unitController);
                
                // 画面上の位置を取得
                PointF addPoint = new PointF(0, 0);
                
                // オプションに座標(PointF)が渡されていれば、その座標を使用する
                Object locationObj;
                // options must not be null, because it is read here without a check. A "location"
                // that is not a PointF is ignored.
                if (    (locationObj = options.getExtData("location")) != null 
                     && locationObj instanceof PointF) {
                    addPoint.set((PointF) locationObj);
                 } else {
                     String type = DrAcModel.type(unitModel);
                     // Text units are placed near the visible top-left corner, below the toolbar
                     // and padded. Other units are centred in the visible area.
                     if ("$text".equals(type)) {
                         // テキストユニットの場合は位置補正する必要あり
                         //--p1:左上座標の取得：画面座標系から見たローカル座標
                         addPoint = DrAcSprite.globalPointFromLocalPoint(m_context.displayLeftTop(), m_context.canvas());
                         
                         //--p2:ペーパー状の座標を取得
                         addPoint.y += m_context.toolBarHeight();
                         //--p3:ページの位置から、ペーパーの座標をとる
                         float x = 20.0f, y = 17.0f; // パディング
                         // Example: with a visible top-left at (100, 50) in global coordinates and
                         // a toolbar height of 44, the point becomes (120, 111).
                         addPoint.x += x;
                         addPoint.y += y;

                         DfPageController pageController = pageController();
                         if(pageController != null) {
                             PointF paperLeftTop = DrAcSprite.globalPointFromLocalPoint(IOSUtil.CGPointZero, pageController.getPaperSprite());
                             paperLeftTop.x += x;
                             paperLeftTop.y += y;
                             // Each axis is clamped separately so that the text never starts left
                             // of or above the padded paper corner, even when the view is scrolled
                             // past the paper.
                             if(addPoint.x < paperLeftTop.x) { addPoint.x = paperLeftTop.x; }
                             if(addPoint.y < paperLeftTop.y) { addPoint.y = paperLeftTop.y; }
                         }
                         
                         //--p.4:ローカル座標系に変換
                         addPoint = DrAcSprite.localPointFromGlobalPoint(addPoint, m_context.canvas());
                     } else {
                         // 表示領域の中心座標の取得
                         PointF displayLT = m_context.displayLeftTop();
                         PointF displayRB = m_context.displayRightBottom();
                         addPoint  = IOSUtil.CGPointMake( (displayLT.x + displayRB.x)/2, (displayLT.y + displayRB.y)/2);
                     }
                 }
                 
                 // The translation moves the unit's rect origin onto addPoint. Example: with
                 // addPoint (300, 200) and a rect at (10, 10), the translation is (290, 190).
                 float translateX = addPoint.x - rectEx.x;
                 float translateY = addPoint.y - rectEx.y;
                 
                 Object tapposObj;
                 if (    (tapposObj = options.getExtData("tapPos")) != null 
                     && tapposObj instanceof NtUnitController.AddUnitPosition) {
                     // tapPos chooses which corner of the rect sits on addPoint. Example:
                     // RIGHTBOTTOM with a 100x40 rect shifts the translation by (-100, -40). A
                     // missing or unknown value keeps the top-left corner.
                     switch ((NtUnitController.AddUnitPosition) tapposObj) {
                         case RIGHTTOP:
                             translateX -= rectEx.width;
                             break;
                         case RIGHTBOTTOM:
                             translateX -= rectEx.width;
                             translateY -= rectEx.height;
                             break;
                         case LEFTBOTTOM:
                             translateY -= rectEx.height;
                             break;
                         case CENTERCENTER:
                             translateX -= rectEx.width / 2;
                             translateY -= rectEx.height / 2;
                             break;
                         default:
                             break;
                     }
                 }
                 // フォーカスのバックアップ
                 boolean toFocus    = options.getExtData("toFocus", false);
                 // 選択した状態にするか
                 boolean toSelect   = options.getExtData("toSelect", false);
                 
                 // New units are always added unscaled and unrotated. Only the position comes from
                 // options.
                 float scaleX = 1.0f;
                 float scaleY = 1.0f;
                 float angleInRadians = 0.0f;
                 addUnit(unitController, translateX, translateY, scaleX, scaleY, angleInRadians, toSelect, toFocus);
            }
            
        }
    }
}
