package com.zenvitec.un.text;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController 
						implements IUnTextUnitDelegate, 
									ITUInputConnectionClient, 
									ITextUndoManager, 
									IUndoOrRedoEventHandler, 
									LongPressListener, 
									ViewportListener,
									UiDialog.OnGlobalShowDismissListener,
									NtMazecImsManager.ToggleListener,
									INsDirectionHandler,
									IStringWithStrokesArrayDelegate {
	
	private List<Object>	undoDatasBindToDrawEditContext;
	private Handler 		handler = new Handler(Looper.getMainLooper());
	private boolean		editing;
	private boolean		_collaboModified = false;
	private List<Object>	undoDatas = null;
	private UnRubberBandSupport _rubberBand;
	
	private InsertionPointCursorController insPtCurCtrl 	= null;
	private SelectionModifierCursorController selModCurCtrl = null;
	
	//リサイズ系undoをまとめてやるための処理
	private Map<String,Object> preResizeUndoData = null;

	//テキストユニットのリサイズ時にこれを行うか
	enum TextUnitSizeCheckDoInitType
	{
		TextUnitSizeCheckDoInitType_None(0),				//範囲外処理なし
		TextUnitSizeCheckDoInitType_PlainText(1),			//プレーンテキストの範囲外処理あり
		TextUnitSizeCheckDoInitType_StringWs(2),			//電話用テキストの範囲外処理あり
		TextUnitSizeCheckDoInitType_7notes(3),				//D2用テキストの範囲外処理あり
		TextUnitSizeCheckDoInitType_PlainTextPaste(4)		//プレインテキスト貼り付け時の範囲外処理あり
		;

		private int _value;

	    private TextUnitSizeCheckDoInitType(int val) {
	    		_value=val;
        }

        public int toIntValue() {
        	    return _value;
        }

        /**
         * Returns null for an unknown value.
         */
        public static TextUnitSizeCheckDoInitType fromIntValue(int val) {
         	   TextUnitSizeCheckDoInitType ret=null;

         	   for (TextUnitSizeCheckDoInitType t : TextUnitSizeCheckDoInitType.values()) {
        		    if (t.toIntValue()==val) {
          			     ret=t;
          			     break;
        		    }
         	   }
         	   return ret;
        }
	}
	
	@Override
	public void setGeometricProps(GeometricProps props, EditContext editContext, GeometricPropsOption options) {
		// かならず初期化をするようにします.
		preResizeUndoData = null;
		// Both fields are reset on every call so state from an earlier resize never leaks into
		// this one.
		inhibitAddSelfResizeUndo = false;
		boolean updateRubberBand = hasFocus();
		try {
			GeometricProps undoProps = getGeometricUndoOrRedo(props);
			
			//sprite系を変更するか否か.
			boolean needsRemakeLineTable = false;
			//変更後かわらない場合は無視する.
			if( props.size != null ) {
				// The line table is rebuilt only when the size really changes; a move or rotation
				// alone leaves it as is.
				if( !(getWidth() == props.size.width && getHeight() == props.size.height)) {
					needsRemakeLineTable = true;
				}
			}
			
			//テキストはやり直すタイミングを別けておく
			Mutable<Float> oldContentScale = new Mutable<Float>();
			Mutable<Boolean> remakeLineTable = new Mutable<Boolean>();
			Mutable<Boolean> updateGeometricOfParagraph = new Mutable<Boolean>();
			boolean update = setGeometricPropsCore1(props, false, oldContentScale, remakeLineTable, updateGeometricOfParagraph);
			if( update ) {
				//テキストサイズ変更を後から適用する.
				setGeometricPropsCore2(remakeLineTable.getValue(), true, false, updateGeometricOfParagraph.getValue());
				List<Object> undoDatas = null;
				if (editContext != null) {
					undoDatas = new ArrayList<Object>();
				}
				else {
					// Without an EditContext no resize undo is recorded, and nested self resizes
					// are told not to add their own.
					inhibitAddSelfResizeUndo = true;
				}
				
				
				Map<String,Object> resizeUndoData = null;
				
				if( undoDatas != null )
				{
					resizeUndoData = TextUndoDataCreator.createResizeUnitParams(undoProps, props, null);
					undoDatas.add(resizeUndoData);
				}
				// Nested self resizes attach their undo data to this entry as relatedResizeModel;
				// it is reset to null at the start of every call.
				preResizeUndoData = resizeUndoData;
				
				if( oldContentScale.getValue() != null ) {
					float oldContentScaleValue = oldContentScale.getValue();
					// A stored scale of zero is treated as 1.0 so the font-size ratio below cannot
					// divide by zero.
					if(0.000 == oldContentScaleValue) {
						oldContentScaleValue = 1.0f;
					}
					
					float contentScale = props.contentScale;
					float oldFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
					// The default font size follows the scale ratio and is rounded, e.g. 12 at
					// scale 1.0 resized to 1.5 becomes 18, and the whole text is shifted by delta
					// 6.
					float newFontSize = (float)Math.round(oldFontSize * contentScale / oldContentScaleValue);
					float delta = newFontSize - oldFontSize;
					List<Map<String,Object>> changeFontSizeUndoDatas = changeFontSizeOfWholeChar(delta);
					
					// The font-size undo data is nested inside the resize entry so that one undo
					// reverts both.
					if (resizeUndoData != null && changeFontSizeUndoDatas != null) {
						Map<String,Object> resizeUndoDataParams = (Map<String,Object>)resizeUndoData.get("param");
						if( resizeUndoDataParams != null ) {
							resizeUndoDataParams.put("fontSizeUndoModel", changeFontSizeUndoDatas); 
						}
					}
				}
				
				if (undoDatas != null) {
					createUndoModelAndAdd(editContext, undoDatas);
					if (needsRemakeLineTable) {
						// The undo list is kept so later self resizes during the line-table
						// rebuild can append to it.
						undoDatasBindToDrawEditContext = undoDatas;
					}
				}
				if (needsRemakeLineTable) {
					getTextModel().needsRemakeLineTable(null);
				}
			}
		} catch (Exception e) {
			// 例外は無視して範囲外処理を続ける
		} finally {
			// The check flag is consumed here in finally, so it is cleared even when the resize
			// above threw; -1 means the flag was never set.
			int checkLocationInPaper = getModel().getPropertyAsInt("textmode.locationcheck.paper", -1);
			if (-1 != checkLocationInPaper) {
				//範囲外処理フラグ削除
				getModel().deleteProperty("textmode.locationcheck.paper");
			}
			// Only the plain-text paste case repositions the unit, and only when no EditContext
			// was passed; the property is read before deletion so this branch still sees the value
			// after it is removed.
			if (TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue() == checkLocationInPaper)
			{
				//敏腕チェックでユニットのX,Yを調整する
				if (null == editContext)
				{
					double x = getModel().getPropertyAsDouble("x", 0.0);
					double y = getModel().getPropertyAsDouble("y", 0.0);
					double width = getModel().getPropertyAsDouble("width", 0.0);
					double height = getModel().getPropertyAsDouble("height", 0.0);
					
					NtPageController pageController = getPageController();
					double l = 0.0;
					double t = 0.0;
					double w = pageController.getPaperWidth();
					double h = pageController.getPaperHeight();
					//ユニットを生成した画面内に収まるようにする。
					double margin = 10;				//マージンは適当に10
					if (0.0 != getNoteController().getZoom()) {
						margin = margin / getNoteController().getZoom();
					}
					// The allowed area is the visible viewport clipped to the paper, shrunk by the
					// margin and shifted by half of it, e.g. viewport offset 100, width 800,
					// margin 10 gives l=105, l+w=895.
					w = Math.min(pageController.getViewportWidth(), w);
					w -= margin;
					
					h = Math.min(pageController.getViewportHeight(), h);
					h -= margin;
					
					l = Math.max(pageController.getViewportOffsetX(), l);
					l = l+ (margin/2.0);
					
					t = Math.max(pageController.getViewportOffsetY(), t);
					t = t+ (margin/2.0);
					
					double adjustX = x;
					double adjustY = y;
					// The right and bottom edges are clamped first, then the left and top, so a
					// unit larger than the area ends up aligned to l or t rather than pushed off
					// the left or top.
					if (adjustX + width >= l+w ) {
						adjustX = l+w - width;
					}
					if (adjustX < l) {
						adjustX = l;
					}
					if (adjustY + height >= t + h) {
						adjustY = t + h - height;
					}
					if (adjustY < t) {
						adjustY = t;
					}
					
					// With no correction the sprite is made visible on the UI thread at once;
					// otherwise it stays hidden until the move has been applied.
					if ( (x==adjustX) && (y==adjustY) ) {
						//範囲外補正必要なし
						CmTaskManager.getInstance().safeRunOnUIThread(
							new Runnable() {
								@Override
								public void run() {
									//画像部分を表示可能にする.
									getBaseSprite().setVisible(true);
									_rubberBand.setEnableVisible(true);
									setNeedsDisplay();
								}
							}
						);
					} else {
						
						//処理の重いタスクとしてセット
						final float moveX = (float)adjustX;
						final float moveY = (float)adjustY;
						
						// The rubber band is updated inside the posted task after the move, so the
						// update at the end of this method is skipped to avoid drawing it at the
						// old position.
						updateRubberBand = false;
						
						handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									//xy移動を行う.
									GeometricProps props = new GeometricProps(new PointF(moveX, moveY), null, null, null);
									// The move passes no undo manager, so it adds no undo entry of
									// its own.
									setGeometricPropsSelf(props, null, false, true, false, null, false, null, false);
									CmTaskManager.getInstance().safeRunOnUIThread(
										new Runnable()
										{
											@Override
											public void run()
											{
												//画像部分を表示可能にする.
												getBaseSprite().setVisible(true);
												_rubberBand.setEnableVisible(true);
												setNeedsDisplay();
											}
										}
									);
									if( hasFocus() )
									{
										_rubberBand.update();
									}
								}
							}
						);
					}
				}
			}
		}
		if( updateRubberBand ) {
			_rubberBand.update();
		}
	}
	
	private boolean inhibitAddSelfResizeUndo = false;
	/**
	 * Applies geometry the unit computes for itself. Undo data goes, in order of precedence, into
	 * preResizeUndoData, then into the undo manager when no bound list is given, otherwise into
	 * the bound list.
	 */
	private boolean setGeometricPropsSelf(GeometricProps geometric, ITextUndoManager undoMgr, boolean selfAdjustWidth, boolean noRemakeLineTable, boolean byModelChanged, List<Object> undoDatasBindToDrawEditContext, boolean handleDirection, Map<String, Object> preResizeUndoData, boolean inhibitAddSelfResizeUndo) {
		GeometricProps undoProps = getGeometricUndoOrRedo(geometric);
		
		Mutable<Float> oldContentScale = new Mutable<Float>();
		Mutable<Boolean> remakeLineTable = new Mutable<Boolean>();
		Mutable<Boolean> updateGeometricOfParagraph = new Mutable<Boolean>();
		boolean update = setGeometricPropsCore1(geometric, selfAdjustWidth, oldContentScale, remakeLineTable, updateGeometricOfParagraph);
		EditContext editContext = null;
		// An EditContext is created only when undo is wanted, so the parent's undo can be detached
		// and stored with the resize entry.
		if (undoMgr != null && !inhibitAddSelfResizeUndo) {
			editContext = new EditContext();
		}
		boolean ret = notifyGeometricPropsChangedToParent(geometric, editContext);
		// During editing a direction change does not count as a collaboration edit.
		if (editing && !handleDirection) {
			_collaboModified = true;
			sendTextUnitData();
		}
		if (ret) {

			IModel drUndoModel = null;
			if (editContext != null) {
				drUndoModel = editContext.detachUndo();
			}
			if (update) {
				setGeometricPropsCore2(remakeLineTable.getValue(), noRemakeLineTable, byModelChanged, updateGeometricOfParagraph.getValue());
				if (editContext != null) {
					Map<String,Object> undoData = TextUndoDataCreator.createResizeUnitParams(undoProps, geometric, drUndoModel);
					if( preResizeUndoData != null ) {
						Map<String,Object> resizeUndoDataParams = (Map<String,Object>)preResizeUndoData.get("param");
						if( resizeUndoDataParams != null ) {
							List<Map<String,Object>> relatedResizeModel = (List<Map<String,Object>>)resizeUndoDataParams.get("relatedResizeModel"); 
							if( relatedResizeModel == null ) {
								relatedResizeModel = new ArrayList<Map<String, Object>>();
								resizeUndoDataParams.put("relatedResizeModel", relatedResizeModel);
							}
							relatedResizeModel.add(undoData);
						}
					}else if (undoDatasBindToDrawEditContext == null) {
						undoMgr.addUndoData(undoData);
					} else if (undoDatasBindToDrawEditContext != null) {
						undoDatasBindToDrawEditContext.add(undoData);
					}
				}
				_collaboModified = true;
				if (this.enableSendTextUnitEdittingData() && !getTextModel().getLineTable().needsReconstruct) {
					sendTextUnitEdittingData();
				}
				// Outside editing, shared data is sent only for resizes that belong to an outer
				// resize.
				if (!editing && !handleDirection && preResizeUndoData != null) {
					this.shareSendTextUnitData();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Writes only the changed properties to the model and reports through the out parameters what
	 * follow-up work Core2 must do; it returns false when nothing changed.
	 */
	private boolean setGeometricPropsCore1(GeometricProps props, boolean selfAdjustWidth, Mutable<Float> outOldContentScale, Mutable<Boolean> remakeLineTable, Mutable<Boolean> updateGeometricOfParagraph) {
		outOldContentScale.setValue(null);
		remakeLineTable.setValue(false);
		updateGeometricOfParagraph.setValue(false);
		float oldX = (float) getModel().getPropertyAsDouble("x", 0.0);
		float oldY = (float) getModel().getPropertyAsDouble("y", 0.0);
		float oldWidth = (float) getModel().getPropertyAsDouble("width", 0.0);
		float oldHeight = (float) getModel().getPropertyAsDouble("height", 0.0);
		float oldRotation = (float) getModel().getPropertyAsDouble("rotation", 0.0);
		boolean update = false;
		if (props.origin != null) {
			PointF origin = props.origin;
			if (oldX != origin.x || oldY != origin.y) {
				getModel().setProperty("x", origin.x);
				getModel().setProperty("y", origin.y);
				update = true;
				updateGeometricOfParagraph.setValue(true);
			}
		}
		if (props.size != null) {
			SizeF size = props.size;
			if (oldWidth != size.width || oldHeight != size.height) {
				getModel().setProperty("width", size.width);
				getModel().setProperty("height", size.height);
				update = true;
				remakeLineTable.setValue(true);
				// A manual width change above 0.0005 turns off automatic width adjustment;
				// self-adjusting calls keep it on.
				if (Math.abs(oldWidth - size.width) >= 0.0005 && !selfAdjustWidth && getTextModel().unitWidthSelfAdjustment) {
					getTextModel().unitWidthSelfAdjustment = false;
				}
			}
		}
		if (props.contentScale != null) {
			double oldContentScale = getContentScale();
			if (0.0 == oldContentScale) {
				oldContentScale = 1.0;
			}
			
			float contentScale = props.contentScale;
			if (oldContentScale != contentScale) {
				outOldContentScale.setValue((float)oldContentScale);
				setContentScale(contentScale);
				update = true;
			}
		}
		if (props.rotation != null) {
			float rotation = props.rotation;
			if (oldRotation != rotation) {
				getModel().setProperty("rotation", rotation);
				update = true;
				updateGeometricOfParagraph.setValue(true);
			}
		}
		return update;
	}
	/**
	 * Applies the visual side of a change. noRemakeLineTable lets the caller defer the rebuild, as
	 * setGeometricProps does until it knows whether the size changed.
	 */
	private void setGeometricPropsCore2(boolean remakeLineTable, boolean noRemakeLineTable, boolean byModelChanged, boolean updateGeometricOfParagraph) {
		if (remakeLineTable && !noRemakeLineTable) {
			getTextModel().needsRemakeLineTable(null); //サイズ変更時
		}
		setSpriteGeometry(new GeometricProps());
		updateMaxMaxWidth();
		setNeedsDisplay();
		
		// カーソルの回転を更新する
		insPtCurCtrl.updateRotate();
		selModCurCtrl.updateRotate();
		
		if (byModelChanged && hasFocus()) {
			_rubberBand.update();
		}
		// Only paragraphs with a tag id are reported as moved, and nothing is sent when there are
		// none.
		if (updateGeometricOfParagraph) {
			//geometricChanged
			List<CtTaggableObject> movedParagArray = new ArrayList<CtTaggableObject>();
			ParagraphTable paragTable = getTextModel().getParagraphTable();
			int count = paragTable.count();
			for (int i=0; i<count; i++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(i);
				String tagId = paragraphInfo.getParagraphStyle() != null ? paragraphInfo.getParagraphStyle().getTagId() : null;
				if (tagId != null) {
					movedParagArray.add(paragraphInfo);
				}
			}
			if (movedParagArray.size() > 0) {
				notifyObjectsGeometricChanged(movedParagArray);
			}
		}
		
	}

	
	//===================================================================
	// フォントサイズ調整
	//===================================================================
	
	// フォントサイズを4〜96の範囲に収まるよう調整する。
	public static float adjustFontSize(float size) {
		return adjustFontSize(size, false);
	}
	
	public static float adjustFontSize(double size, boolean isForce)
	{
		// With isForce the value is floored instead of rounded, e.g. 12.7 gives 12 rather than 13;
		// the result is always between 4 and 96.
		size = isForce ? (int) Math.floor(size) : Math.round(size); // 4〜96の許容範囲内の中でできるだけ元のサイズに近い値にする。
		if (size < 4){ size = 4; }
		if (size > 96){ size = 96;}

		return (float)size;
	}
	
}
