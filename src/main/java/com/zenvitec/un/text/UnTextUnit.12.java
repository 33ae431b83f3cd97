package com.zenvitec.un.text;
import android.graphics.PointF;
import android.view.View;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.paragtable.ParagraphInfoFactory;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfoFactory;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController
                        implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler,
                                   LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener,
                                   NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate
{
	// タグID -> パラグラフ位置 (行テーブル再作成前後の変更検知用)
	private Map<String, RectEx>     _taggedParagraphDic;
	
	private boolean                 _collaboOtherEditting                 = false;     //他ユーザによる編集中であるか


	private Map<String, Object> preResizeUndoData = null;
    
    private boolean inhibitAddSelfResizeUndo = false;   // UndoData登録を行うか否かのフラグ

    private boolean editing;
    private ControllerContext.MediaType mediaType;
    private NtDocument.EditMode editMode;
    private NtDocument.ToolMode toolMode;
    private InsertionPointCursorController insPtCurCtrl;
    private SelectionModifierCursorController selModCurCtrl;

    private static class PenStyleSet {
        public NtPenStyle penStyle;
        public IStrokeStyle strokeStyle;
    } 

    @Override
    public void checkUnitMinSizeOnInit(SizeF unitMinSize)
    {
        SizeF curSize = new SizeF(this.getWidth(), this.getHeight());
        // Does nothing when the unit already meets the minimum in both dimensions. Otherwise each
        // dimension grows to at least the minimum and never shrinks. For example, 50x200 with a
        // minimum of 100x100 becomes 100x200.
        if ( curSize.height < unitMinSize.height || curSize.width < unitMinSize.width ) {
            SizeF newSize = new SizeF(Math.max(curSize.width, unitMinSize.width),
                                      Math.max(curSize.height, unitMinSize.height));
            double rotation = this.getRotation();
            if ( 0.0 != rotation ) {
                // 回転時は中心位置が変わらないように原点を補正する
                double cos = Math.cos(rotation);
                double sin = Math.sin(rotation);
                // Keeps the unit's center fixed while it grows under rotation: the origin moves by
                // half the size change, rotated. With rotation 0 the terms reduce to zero, which
                // is why that case is skipped.
                double x2 = this.getX() + ((-this.getWidth() + newSize.width) * cos + (this.getHeight() - newSize.height) * sin
                        + this.getWidth() - newSize.width) / 2.0;
                double y2 = this.getY() + ((-this.getWidth() + newSize.width) * sin + (-this.getHeight() + newSize.height) * cos
                        + this.getHeight() - newSize.height) / 2.0;
                this.getModel().setProperty("x", x2);
                this.getModel().setProperty("y", y2);
            }
            this.getModel().setProperty("width", newSize.width);
            this.getModel().setProperty("height", newSize.height);
            // Reapplies the new x, y, width and height from the model to the sprite, and only
            // after all four properties are set. Calling it earlier would leave the sprite with a
            // half-updated frame.
            this.setSpriteGeometry(new GeometricProps());
            this.updateMaxMaxWidth();
        }
    }

    @Override
    public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle originalStyle)
    {
        UnitBorderStyle result = UnitBorderStyle.valueOf(originalStyle.getIntValue());
        // The dashed border stands in for no border only while editing is possible on the current
        // layer, outside pen mode, and while the unit is not being edited itself.
        if ( UnitBorderStyle.None == result && NtDocument.EditMode.EDITMODE == this.editMode
                && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType && NtDocument.ToolMode.PEN != this.toolMode
                && !this.editing && getDispTextUnitDropShadow() ) {
            NtPageController pageController = this.getPageController();
            if ( pageController != null && this.layerController() == pageController.getCurrentLayer() ) {
                result = UnitBorderStyle.StyleBonyari;
            }
        }
        // The flag is written on every call, on the value built from the original style. A stale
        // true value therefore cannot survive once another user's editing stops.
        if ( _collaboOtherEditting && this.getDirectionManager() != null
                && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType ) {
            result._plusBonyari = true;
        } else {
            result._plusBonyari = false;
        }
        return result;
    }

	@Override
	public void remakeLineTableBefore()
	{
		//タグ付きパラグラフ変更
		TaggedParagraphInfoFactory paragraphInfoFactory = new TaggedParagraphInfoFactory(this);
		// Switches the paragraph factory to tagged paragraph infos before the table is rebuilt.
		// The casts to TaggedParagraphInfo here and in remakeLineTableAfter depend on it.
		ParagraphInfoFactory.setFactory(paragraphInfoFactory);

		// 変更検知用Map作成
		_taggedParagraphDic = null ;
		// Records each tagged paragraph's bounds before the table is rebuilt. With no table, the
		// map stays null and remakeLineTableAfter reports nothing.
		ParagraphTable paragTable = this.getTextModel().getParagraphTable();
		if( paragTable != null ){
			_taggedParagraphDic = new HashMap<String, RectEx>();
			int count = paragTable.count();
			for(int ix=0; ix < count; ix++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(ix);
				// タグ識別子作成
				String tagId = null ;
				if( paragraphInfo.getParagraphStyle() != null ){
					tagId = paragraphInfo.getParagraphStyle().getTagId();
				}
				if(tagId != null){
					RectEx rect = paragraphInfo.getObjectBounds();
					// If two paragraphs share a tag ID, the later one's bounds replace the earlier
					// one's.
					_taggedParagraphDic.put(tagId, rect);
				}
			}
		}
	}
	
	@Override
	public void remakeLineTableAfter()
	{
		this.getTextModel().makeParagraphTable(null);

		// 変更されたタグ付きパラグラフと削除されたタグ付きパラグラフリスト作成
		if( _taggedParagraphDic != null && _taggedParagraphDic.size() > 0 ){

			final List<CtTaggableObject> movedParagArray = new ArrayList<CtTaggableObject>();
			ParagraphTable newParagTable = this.getTextModel().getParagraphTable();
			int count = newParagTable.count();
			for(int ix=0; ix < count; ix++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)newParagTable.paragraphInfoAt(ix);
				// タグ識別子作成
				String tagId = null ;
				if( paragraphInfo.getParagraphStyle() != null ){
					tagId = paragraphInfo.getParagraphStyle().getTagId();
				}
				// タグID検索する
				RectEx oldRect = _taggedParagraphDic.get(tagId);
				if(oldRect != null){
					// 位置が変更されたかチェック
					RectEx newRect = paragraphInfo.getObjectBounds();
					// Only paragraphs whose bounds changed count as moved. A paragraph that kept
					// its position is not reported, even if its text changed.
					if(!oldRect.equals(newRect)){
						movedParagArray.add(paragraphInfo);
					}
					_taggedParagraphDic.remove(tagId);
				}
			}
			if(movedParagArray.size()>0){
				// パラグラフ位置変更
                this.notifyObjectsGeometricChanged(movedParagArray);
	    		// The geometry change is reported right away. The content change and removals are
	    		// queued on the UI thread, so they are delivered after this method returns and
	    		// after the map has been released.
	    		CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable(){
	    			public void run(){
						// パラグラフ内容変更
                		UnTextUnit.this.notifyObjectsContentChanged(movedParagArray);
	    			}
	    		});
			}
			if(_taggedParagraphDic.size() > 0){
				// パラグラフ削除
				final List<CtTaggableObject> removedParagArray = new ArrayList<CtTaggableObject>(_taggedParagraphDic.size());
				for(String tagId : _taggedParagraphDic.keySet()){
					// Removed paragraphs no longer exist in the table, so each one is represented
					// by an info built only from its tag ID.
					removedParagArray.add(new TaggedParagraphInfo(this, tagId));
				}
	    		CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable(){
	    			public void run(){
	    				UnTextUnit.this.notifyObjectsRemoving(removedParagArray);
	    			}
	    		});
			}
		}
		
		// 変更検知用Map解放
		_taggedParagraphDic = null;
	}    
    
    private PointF viewportToTextSprite(PointF pt)
    {
        // Converts the point through viewport, stage and sprite spaces in turn.
        // textSpriteToViewport applies the same steps in reverse order.
        return (_sprite.globalToLocal(this.getStage().stageToSprite(this.getViewport().viewportToStage(pt))));
    }
    
    private PointF textSpriteToViewport(PointF pt)
    {
        return (this.getViewport().stageToViewport(this.getStage().spriteToStage((_sprite.localToGlobal(pt)))));
    }
    
    public PointF localToViewPoint( PointF point, final View toView ) {
		PointF p = this.getBaseSprite().localToGlobal(point);
		p = this.getStage().spriteToStage(p);
		Viewport vp = this.getViewport();
		return CmUtils.transformPoint(vp.stageToViewport(p), vp, toView);
    }
    
    @Override
    public void updateCursorControlerPositions()
    {
    	if ( insPtCurCtrl.isShowing() ) {
    		insPtCurCtrl.updatePosition();
    	}
    	
    	if ( selModCurCtrl.isShowing() ) {
    		selModCurCtrl.updatePosition();
    	}
    }
    
    @Override
    public void changedTextModelModified(boolean value)
    {
    	;
    }
    
    public void hideInsertionPointCursorController()
    {
    	if ( insPtCurCtrl.isShowing() ) {
        	// Hiding is deferred to the UI thread only when the cursor controller is showing at
        	// the moment of the call.
        	CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
        		@Override public void run() {
    		    	insPtCurCtrl.hideImmediately();
                	return;
        		}
        	});
    	}
    }
    
    @Override
    public void hideSelectionModifierCursorController()
    {
    	if ( selModCurCtrl.isShowing() ) {
        	CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
        		@Override public void run() {
    		    	selModCurCtrl.hideImmediately();
                	return;
        		}
        	});
    	}
    }
    
    public void hideControllers()
    {
    	this.hideInsertionPointCursorController();
    	this.hideSelectionModifierCursorController();
    }
    
    @Override
    public boolean processInhibitCommand(NtCommand command)
    {
    	// While text is being composed, undo, redo and font size changes are refused here instead
    	// of being passed to the parent class.
    	if ( (NtCommand.CMD_UNDO == command || NtCommand.CMD_REDO == command || NtCommand.CMD_FONTSIZE_BIGGER == command || NtCommand.CMD_FONTSIZE_SMALLER == command) && isInComposition() ) {
    		return false;
    	}
    	
    	return super.processInhibitCommand(command);
    }
    
    @Override
    public NtPenStyle penStyleFromSelection(Object selectInfo)
    {
        // 引数の選択情報とペンスタイル情報を分解する。
        // 選択範囲のペンスタイル を返す。
        PenStyleSet selSet = (PenStyleSet)selectInfo;
        NtPenStyle oldPenStyle = selSet.penStyle;

        return oldPenStyle;        
    }
    
    @Override
    public void applyPenStyle(NtPenStyle penStyle, Object selectInfo)
    {
        // 引数の選択情報とペンスタイル情報を分解する。

        PenStyleSet selSet = (PenStyleSet)selectInfo;
        NtPenStyle oldPenStyle = selSet.penStyle;
        IStrokeStyle oldStrokeStyle = selSet.strokeStyle;
        IStrokeStyle strokeStyle = null;
        MutableStringAttributes textAttributes = null;
        
        EnumSet<Attributes.PropertyFlag> attrOverwriteFlag = EnumSet.noneOf( Attributes.PropertyFlag.class );
        EnumSet<StrokeStyleOverwriteFlag> strokeOverwriteFlag = EnumSet.noneOf( StrokeStyleOverwriteFlag.class );
        
        CalligraphyPaintType paintType = CalligraphyPaintType.DEFAULT;
        StrokePenType penType = oldStrokeStyle.getPenType();
        // Pen type names that are not listed keep the old stroke's pen type. A null type also
        // leaves the pen type flag unset.
        if ( "calligraphy".equals(penStyle.type) ) {
            penType = StrokePenType.CALLIGRAPHY;
        } else if ( "fountainpen".equals(penStyle.type) ) {
            penType = StrokePenType.FOUNTAIN;
        } else if ( "standard".equals(penStyle.type) || "markerpen".equals(penStyle.type) ) {
            penType = StrokePenType.STANDARD;
        }
        if ( penStyle.type != null ) {
            if ( !penStyle.type.equals(oldPenStyle.type) ) strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.PEN_TYPE);
        }
        // ペンカラーアルファ値が未指定の場合は従来値を使う。
        int lineColor = oldPenStyle.getLineColor();
        // ペンカラーRGB値を設定する。
        if ( penStyle.getInkColors() != null ) {
            if ( lineColor != penStyle.getLineColor() ){
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.LINE_COLOR_RGB);
                // A new RGB value is set at full opacity. An alpha that is given then overrides
                // this in the next step.
                lineColor = ColorUtils.colorWithAlphaByFloat(penStyle.getLineColor(), 1.0f);
            }
        }
        // ペンカラーアルファ値を設定する。
        if ( -1.0f != penStyle.lineAlpha ) {
            strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.LINE_COLOR_A);
            lineColor = ColorUtils.colorWithAlpha(lineColor, (int)(penStyle.lineAlpha * 255f));
        }
        if(strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB)){
            textAttributes = new MutableStringAttributes();
            // The text color is always opaque, whatever alpha the stroke gets.
            textAttributes.setColor( new ColorComponent( ColorUtils.colorWithAlpha(lineColor, 255) ) );
            attrOverwriteFlag.add( Attributes.PropertyFlag.Color );
        }            
        // インクを設定する。
        IStrokeInk ink = null;
        IStrokePenInfo penInfo = null;
        if ( penStyle.inkType != null ) {
            if ( "gradation".equals(penStyle.inkType) ) {
                List<Integer> inkColors = penStyle.getInkColors();
                // Gradation and two-color inks need at least two colors. With fewer, the ink is
                // left unchanged.
                if ( inkColors.size() >= 2 ) {
                    IStrokeInk tempInk = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
                    if ( oldStrokeStyle.getInk() == null || !oldStrokeStyle.getInk().equals(tempInk) ) {
                        strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
                        ink = tempInk;
                    }
                }
            } else if ( "2colors".equals(penStyle.inkType) ) {
                List<Integer> inkColors = penStyle.getInkColors();
                if ( inkColors.size() >= 2 ) {
                    IStrokeInk tempInk = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
                    if ( oldStrokeStyle.getInk() == null || !oldStrokeStyle.getInk().equals(tempInk) ) {
                        strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
                        ink = tempInk;
                    }
                }
            } else if ( strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB) || strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A) ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
            }
        }
        if ( penStyle.inkId != null ) {
            penInfo = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
        }
        //  極太画線幅、極細画線幅の指定（画線幅で設定）
        float lineWidthRatio = oldPenStyle.lineWidth;
        if ( -1.0f != penStyle.lineWidth && lineWidthRatio != penStyle.lineWidth ) {
            strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.LINE_WIDTH_RATIO);
            lineWidthRatio = penStyle.lineWidth;
        }
        if ( StrokePenType.CALLIGRAPHY == penType ) {
            float angle = oldPenStyle.penAngle;
            if ( -1.0f != penStyle.penAngle && angle != penStyle.penAngle ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
                angle = penStyle.penAngle;
            }
            float rate = oldStrokeStyle.getCalliRate();
            if ( -1.0f != penStyle.penRate && rate != penStyle.penRate ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_RATE);
                rate = penStyle.penRate;
            }
            // Switching to calligraphy rewrites every calligraphy field, so none of the old pen's
            // values carry over.
            if ( strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.PEN_TYPE) ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_PAINT_TYPE);
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_RATE);
            }
            strokeStyle = StrokeStyle.calligraphyStyle(paintType, angle, rate, lineColor, lineWidthRatio, ink);
        } else if ( StrokePenType.FOUNTAIN == penType ) {
            FountainProperties fountainProps = new FountainProperties(penStyle);
            FountainProperties oldFountainProps = new FountainProperties(oldPenStyle);
            if ( strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.PEN_TYPE) || !oldFountainProps.equals(fountainProps) ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.FOUNTAIN_PROPS);
            }
            strokeStyle = StrokeStyle.fountainStyle(lineColor, lineWidthRatio, ink, fountainProps);
        } else if ( StrokePenType.STANDARD == penType ) {
            strokeStyle = StrokeStyle.standartStyle(lineColor, lineWidthRatio, ink);
        }

        // 変更があれば選択範囲に反映する。
        if ( strokeStyle != null && ( !attrOverwriteFlag.isEmpty() || !strokeOverwriteFlag.isEmpty() ) ) {
        	this.getTextModel().putTextAttributes(textAttributes, attrOverwriteFlag, strokeStyle, penInfo, strokeOverwriteFlag, null);
        	this.setNeedsDisplay();
            this.notifySelectedRangeChanged();
        }
        if ( this.enableSendTextUnitEdittingData() ) {
        	this.sendTextUnitEdittingData();
        }
        this.appearContextMenu();
    }
    
    private void handleChangeTextStyleAttributes(UnitStyles attributes)
    {
    	// Clears any pending resize undo data before the new style undo is registered.
    	// preResizeUndoData then points at this change's undo data.
    	this.preResizeUndoData = null ;
    	inhibitAddSelfResizeUndo = false;
        this.startEditTextTask("textUnitStyle");
        UnitStyles newStyls = new UnitStyles();
        UnitStyles oldStyls = new UnitStyles();
        
        // フォントサイズ値が設定されているか調べる。設定されている場合は値が変化しているか調べる。
    	if ( attributes.fontSize != null && this.getTextModel().getDefaultStringAttributes().getFontSize() != attributes.fontSize ) {
            newStyls.fontSize = attributes.fontSize;
            oldStyls.fontSize = this.getTextModel().getDefaultStringAttributes().getFontSize();
    	}
    	
        // 文字色が設定されているか調べる。設定されている場合は値が変化しているか調べる。
    	int oldCharColor = this.getTextModel().getDefaultUnitFontColor().getUIColor();
        if ( attributes.charColor != null && oldCharColor != attributes.charColor ) {
            newStyls.charColor = attributes.charColor;
            oldStyls.charColor = oldCharColor;
        }

        // 行間が設定されているか調べる。設定されている場合は値が変化しているか調べる。
        if ( attributes.lineHeight != null && this.getTextModel().getLineSpacing() != attributes.lineHeight - 1.0f ) {
            newStyls.lineHeight = attributes.lineHeight;
            oldStyls.lineHeight = this.getTextModel().getLineSpacing() + 1.0f;
        }
        
        // 罫線が設定されているか調べる。設定されている場合は値が変化しているか調べる。
        if ( attributes.ruledLineStyle != null && this.getTextModel().getRuledLineStyle() != attributes.ruledLineStyle ) {
            newStyls.ruledLineStyle = attributes.ruledLineStyle;
            oldStyls.ruledLineStyle = this.getTextModel().getRuledLineStyle();
        }
        
        // テキストユニット背景色が設定されているか調べる。設定されている場合は値が変化しているか調べる。
        final int oldBGColor = this.getTextModel().getUnitBackgroundColor().getUIColor();
    	if ( attributes.bgColor != null && oldBGColor != attributes.bgColor ) {
            newStyls.bgColor = attributes.bgColor;
            oldStyls.bgColor = oldBGColor;
    	}
        
        // テキストユニット枠線スタイルが設定されているか調べる。設定されている場合は値が変化しているか調べる。
        if ( attributes.unitBorderStyle != null && this.getTextModel().getUnitBorderStyle() != attributes.unitBorderStyle ) {
            newStyls.unitBorderStyle = attributes.unitBorderStyle;
            oldStyls.unitBorderStyle = this.getTextModel().getUnitBorderStyle();
        }
        
        // The undo data is added before setUnitStyles, inside the same edit task that began with
        // startEditTextTask.
        final Map<String, Object> undoData = TextUndoDataCreator.createUnitStyleParams(oldStyls, newStyls.fontSize, true);
        this.addUndoData(undoData);
        this.preResizeUndoData = undoData;
        this.getTextModel().setUnitStyles(newStyls);
        this.endEditTextTask();
        
        if ( this.hasFocus() ) {
        	INtEditor editorPage = NtEditorWindowController.getInstance().getEditorDelegate();
            if ( editorPage.getTextUnitInputStyleBar() != null && NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown()) {
                ( editorPage.getTextUnitInputStyleBar() ).updateDefaultValue(newStyls);
            }
        }
        // While editing, changes are sent as editing data, and only if that is enabled. Otherwise
        // the whole unit's data is sent.
        if(editing ){
            if( this.enableSendTextUnitEdittingData() )
                this.sendTextUnitEdittingData() ;
        }else{
            this.sendTextUnitData() ;
        }
    }
	
	@Override
	public void pageActivated(DfPageController pageController)
	{
		super.pageActivated(pageController);
	}
    
	@Override
	public void pageDeactivating(DfPageController pageController)
	{
        super.pageDeactivating(pageController);
        
        // The unit is removed from the state manager first. Then, if it was still being edited,
        // its final data is sent.
        UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this) ;
        
        if(this.editing){
            this.sendTextUnitData() ;
        }
    }
    
    @Override
    public void onViewportSizeChanged( CmContext pos )
    {
    	if( this.editing && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType         //コンテンツ以外
    		&& NtDocument.EditMode.EDITMODE == this.editMode) {   // 編集モード
    		// A viewport size change during in-place editing in edit mode rechecks caret
    		// visibility at the selection end and asks for its frame to be brought into view.
    		this.setNeedsCheckCaretHideOrNot( this.getTextModel().getSelectedTextRange().getEnd(), true );
    	}
    }
    
    @Override
    public void setNeedsCheckCaretHideOrNot( TextPosition positionToView )
    {
    	this.setNeedsCheckCaretHideOrNot( positionToView, false );
    }
    
    private void setNeedsCheckCaretHideOrNot( TextPosition positionToView, boolean frameToView )
    {
    	this.setNeedsCheckCaretHideOrNot( positionToView, frameToView, false );
    }

}
