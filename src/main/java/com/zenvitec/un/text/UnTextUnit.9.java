package com.zenvitec.un.text;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.Range;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** テキストユニットコントローラクラス
*/
public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager,
	IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate
{
	/** アンドゥ用モデル */
	private IModel undoModel = null;
	
	//===================
	//  テキストユニット分割コマンド
	//===================
	private boolean canPerformSeparateUnit()
	{
		// 機能が有効か
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.SeparateTextUnit))
			return false;
			
		// 選択範囲が空であること
		TextModel textModel = getTextModel();
		// A non-empty selection is refused because only the end of the selection is used as the
		// division point.
		if(!textModel.getSelectedTextRange().isEmpty())
			return false;
		
		// カレットがテキストの先頭または末尾に無ければ許可
		TextPosition pos = textModel.getSelectedTextRange().getEnd();
		// compareTo is compared to exactly 1 and -1, so the caret must lie strictly inside the
		// text; a caret at the very start or end would leave one of the two new units empty.
		if(1 == pos.compareTo(textModel.beginningOfDocument()) && -1 == pos.compareTo(textModel.endOfDocument()))
			return true;
		
		return false;
	}
	
	private void commandSeparateUnit()
	{
		if(!canPerformSeparateUnit())
			return;
		
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheet = editorController.getMainSheet();
		NtUnitController parentController = sheet.getCurrentRootUnitController();
		
		if(parentController instanceof DrUnUnitController)
		{
			DrUnUnitController drUnUnitController = (DrUnUnitController)parentController;

			// 元に戻す復旧用のEdit開始
			NtPageController pageController = parentController.getPageController();
			EditContext undoEditContext = pageController.beginEdit(null);
			
			int caretLineIndex = -1;
			
			float lineBottomPosition;
			List<StringWithStrokes> firstSwsArray;  // 分割位置前の文字列
			List<StringWithStrokes> secondSwsArray; // 分割位置以降の文字列
			TextModel textModel = getTextModel();
			// Both halves and the caret rectangle are read under the model lock so they come from
			// one consistent text state; the finally block releases the lock even if a read
			// throws.
			textModel.getModelManager().lock();
			try
			{
				// 分割位置設定
				TextPosition divisionPos = textModel.getSelectedTextRange().getEnd();
				TextPosition beforeDivisionPos = divisionPos;
				// カレット位置の文字が改行文字なら、分割位置を改行文字の次へ移動
				boolean isHeadNewLine = false;
				{
					// 文字列を持つ無印状態かをチェック
					StringWithStrokes sws = textModel.getStringWsArrayObject().textsAtIndex(getSelectedTextRange().getEnd().swsaOffset);
					if(!sws.isRenderStrokes() && sws.hasString())
					{
						// カレット位置の文字を取得
						char ch = sws.substringWithRange(new Range(getSelectedTextRange().getEnd().textOffset, 1)).charAt(0);
						if(CharacterSet.newlineCharacterSet().characterIsMember(ch))
						{
							isHeadNewLine = true;
							// When the caret sits on a newline, that newline is left out of both
							// halves: the first half ends before it and the second half starts
							// after it, so neither unit begins or ends with a stray line break.
							divisionPos = textModel.positionFromPosition(beforeDivisionPos, 1);
						}
					}
				}
				// 挿入予定の行インデックスを事前取得
				if(!isHeadNewLine)
					caretLineIndex =  getTextModel().getLineTable().getLineIndex(divisionPos);
				
				// 分割位置より前の文字列を取得
				TextRange textRange = new TextRange(textModel.beginningOfDocument(), beforeDivisionPos);
				firstSwsArray = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(textRange, true);
				// 分割位置以降の文字列を取得
				textRange = new TextRange(divisionPos, textModel.endOfDocument());
				secondSwsArray = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(textRange, true);
				// 分割カレットの見た目上の下端
				lineBottomPosition = textModel.caretRectInWholeViewForPosition(divisionPos).bottom;
			}
			finally
			{
				textModel.getModelManager().unlock();
			}
			
			// 分割前ユニットを作成・初期化
			TextModel firstTextModel = createNewTextModelBySeparateUnit(firstSwsArray, 0.0);
			
			// 分割後ユニットを作成・初期化（分割カレットの下端から20下に配置）
			TextModel secondTextModel = createNewTextModelBySeparateUnit(secondSwsArray, lineBottomPosition + 20.0F);
			
			// テキストユニット化
			drUnUnitController.convertStrokeToTextWithModels(
					Arrays.asList(firstTextModel, secondTextModel), new ArrayList<>(),
					0, Arrays.asList(0));
			
			// CtApi: 分割
			CtObjectListener ctObjectListener = getObjectListener();
			if(ctObjectListener != null)
			{
				// unitから取得する
				DfController controller1 = parentController.getControllerOf(firstTextModel);
				DfController controller2 = parentController.getControllerOf(secondTextModel);
				UnTextUnit unit1 = null;
				UnTextUnit unit2 = null;
				if(controller1 instanceof UnTextUnit) unit1 = (UnTextUnit)controller1;
				if(controller2 instanceof UnTextUnit) unit2 = (UnTextUnit)controller2;
				if(unit1 != null && unit2 != null)
				{
					// 分割通知
					List<CtTaggableObject> afterdividedObjects = new ArrayList<CtTaggableObject>();
					afterdividedObjects.add(unit1);
					afterdividedObjects.add(unit2);
					ctObjectListener.notifyObjectDivided(this, afterdividedObjects);

					// 分割前ユニットのパラグラフ情報を取得
					List<CtTaggableObject> removeParagraphInfos = new ArrayList<CtTaggableObject>();
					collectAllParagraphInfos(removeParagraphInfos, false);
					
					// 分割位置の行の次に空の情報を挿入
					if(-1 != caretLineIndex && caretLineIndex + 1 <= removeParagraphInfos.size())
					{
						// 空行用のID生成
						String id = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject emptyInfo = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_ELEM, id, null, null);
						removeParagraphInfos.add(caretLineIndex + 1, emptyInfo);
					}
					
					// 分割後のユニットのサブオブジェクトを取得
					List<CtTaggableObject> afterUnitSubObjects = new ArrayList<CtTaggableObject>();
					unit1.collectAllParagraphInfos(afterUnitSubObjects, false);
					unit2.collectAllParagraphInfos(afterUnitSubObjects, false);
	
					// 移行
					for(CtTaggableObject afterUnitSubObject : afterUnitSubObjects)
					{
						if(removeParagraphInfos.size() <= 0) break;
						CtTaggableObject fromObject = removeParagraphInfos.get(0);
						ctObjectListener.notifyObjectTransferred(fromObject, afterUnitSubObject);
						removeParagraphInfos.remove(0);
					}
					
					// 残りは削除
					if(removeParagraphInfos.size() > 0) ctObjectListener.notifyObjectsRemoving(removeParagraphInfos);
				}
			}
			
			// The model is captured before removeUnit so the undo entry can still refer to the
			// original unit's text model.
			IModel tfDivisedModel = getTextModel();
			
			// 元ユニットを削除
			drUnUnitController.removeUnit(this, new CmContext());
			
			// 元に戻す復旧用のうち分割処理を取り出す
			IModel undoAndRedoModel = undoEditContext.detachUndo();
			if (undoAndRedoModel != null) {
				IModel undoModel = 
					NtControllerUndoPerformer.makeNewUndoModelForController(pageController,	"page.textunit.separate.undo", 1);
				undoModel.setProperty("m", undoAndRedoModel);
				undoModel.setProperty("f", tfDivisedModel);
				List<Object> divisedModels = new ArrayList<Object>();
				divisedModels.add(firstTextModel);
				divisedModels.add(secondTextModel);
				undoModel.setProperty("t", divisedModels);
				undoModel.setProperty("i", caretLineIndex);
				undoEditContext.addUndo(undoModel, true);
			}
			
			// 元に戻す復旧用のEdit終了
			pageController.endEdit(undoEditContext);
		}//if
		else
		{
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
		}
	}
	
	/**
	 * 文字列からテキストモデルを作成
	 * @param stringWsArray 新しいテキストモデルに設定する文字列
	 * @param offsetY このユニットの位置からの縦方向のずらし量
	 * @return 作成したテキストモデル
	 */
	private TextModel createNewTextModelBySeparateUnit(List<StringWithStrokes> stringWsArray, double offsetY) {
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheet = editorController.getMainSheet();
		TextModel textModel =
			(TextModel)createNewTextModel(editorController.getDocument().getModelManager(), sheet.getTextUnitSettings());
		textModel.setUnitStyles(getTextModel().getUnitStyles());
		textModel.unitWidthSelfAdjustment = getTextModel().unitWidthSelfAdjustment;
		textModel.setStringWsArrayObject(stringWsArray);
		
		// width 設定
		if(!getTextModel().unitWidthSelfAdjustment)
			textModel.setProperty("width", this.getWidth());
		
		// rotation, x, yをセット
		textModel.setProperty("rotation", this.getRotation());
		// Rotation is compared exactly to 0.0; any non-zero value, however small, takes the
		// rotated path.
		if(0.0 == this.getRotation())
		{
			// 回転していない場合
			textModel.setProperty("x", this.getX());
			textModel.setProperty("y", this.getY() + offsetY);
		}
		else
		{
			// 回転している場合
			// 左上座標を設定
			PointF tl = getTextModel().getRotatedTL();
			// With rotation, the vertical offset is applied along the unit's rotated downward axis
			// (-sin, cos). For example, at 90° an offset of 20 moves the top-left point by (-20,
			// 0).
			if(0.0 != offsetY)
			{
				double cosv = Math.cos(this.getRotation());
				double sinv = Math.sin(this.getRotation());
				tl.x -= sinv * offsetY;
				tl.y += cosv * offsetY;
			}
			textModel.setRotatedTL(tl);
		}
		
		return textModel;
	}
	
	//===================
	//  テキストユニット結合コマンド処理
	//===================
	/**
	 * @return 結合できるならtrue
	 */
	public static boolean canPerformTextUnitCombine()
	{
		return (getTextUnitCombineUnits() != null);
	}
	
	/**
	 * @return 結合対象のユニット一覧。結合できなければnull
	 */
	private static List<NtUnitController> getTextUnitCombineUnits()
	{
		// 機能が有効か
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.CombineTextUnit))
			return null;
		
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheetController = editorController.getMainSheet();
		NtUnitController parentController = sheetController.getCurrentRootUnitController();
		
		DrUnUnitController drUnUnitController = null;
		if(parentController instanceof DrUnUnitController)
			drUnUnitController = (DrUnUnitController)parentController;
		
		// 選択UnitControllerリストを取得
		List<NtUnitController> unitControllers = null;
		if(null != drUnUnitController)
			unitControllers = drUnUnitController.getSelectedUnitControllers();
		
		// 2つ以上選択されていることが条件
		if ((unitControllers == null)||(unitControllers.size() < 2))
		{
			return null;
		}
		
		// ストロークや図形を選択中でない
		if(drUnUnitController != null)
		{
			if(drUnUnitController.isSelectingStroke() || drUnUnitController.isSelectingShape())
				return null;
		}
		
		// すべてテキストユニットが選択されていることが条件
		for(NtUnitController unitController : unitControllers)
		{
			if(!(unitController instanceof UnTextUnit))
				return null;
		}
		
		return unitControllers;
	}
	
	/**
	 * @return 結合したならtrue
	 */
	public static boolean commandTextUnitCombine()
	{
		List<NtUnitController> unitControllers = getTextUnitCombineUnits();
		if(null == unitControllers)
			return false;
		
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheetController = editorController.getMainSheet();
		NtUnitController parentController = sheetController.getCurrentRootUnitController();
		
		if(parentController instanceof DrUnUnitController)
		{
			DrUnUnitController drUnUnitController = (DrUnUnitController)parentController;

			// 元に戻す復旧用のEdit開始
			NtPageController pageController = parentController.getPageController();
			EditContext undoEditContext = pageController.beginEdit(null);
			
			// ユニットごとの外接矩形キャッシュ
			final SparseArray<RectF> minBoundRects = new SparseArray<RectF>();
			
			// ソート
			Collections.sort(unitControllers, new Comparator<NtUnitController>()
			{
				@Override
				public int compare(NtUnitController unit1, NtUnitController unit2)
				{
					RectF bRect;
	
					bRect = minBoundRects.get(unit1.getModelID());
					if(null == bRect)
					{
						bRect = ((UnTextUnit)unit1).getMinBoundRect();
						minBoundRects.put(unit1.getModelID(), bRect);
					}
					RectF rect1 = bRect;
	
					bRect = minBoundRects.get(unit2.getModelID());
					if(null == bRect)
					{
						bRect = ((UnTextUnit)unit2).getMinBoundRect();
						minBoundRects.put(unit2.getModelID(), bRect);
					}
					RectF rect2 = bRect;
					
					// Reading order is top first, then the shorter height, then left, then the
					// narrower width, so units on the same row are joined left to right.
					if(rect1.top < rect2.top) return -1;
					if(rect2.top < rect1.top) return 1;
					if(rect1.height() < rect2.height()) return -1;
					if(rect2.height() < rect1.height()) return 1;
					if(rect1.left < rect2.left) return -1;
					if(rect2.left < rect1.left) return 1;
					if(rect1.width() < rect2.width()) return -1;
					if(rect2.width() < rect1.width()) return 1;
					
					return 0;
				}
			});
			
			UnTextUnit firstUnitController = (UnTextUnit)unitControllers.get(0);
			// 先頭のテキストモデル取得
			TextModel firstTextModel = firstUnitController.getTextModel();
			
			// 選択解除
			drUnUnitController.deselect();
			
			//新しいテキストモデルを作成
			TextModel combinedTextModel = (TextModel)createNewTextModel(editorController.getDocument().getModelManager(), sheetController.getTextUnitSettings());
			// 先頭のテキストのスタイル設定
			combinedTextModel.setUnitStyles(firstTextModel.getUnitStyles());
			
			StringWithStrokesArray stringWsArray = combinedTextModel.getStringWsArrayObject();
			
			double maxWidth = 0;
			MutableParagraphStyle prevParagraphStyle = null;
			List<CtTaggableObject> removeTaggableUnits = new ArrayList<CtTaggableObject>();
			List<CtTaggableObject> removeParagraphInfos = new ArrayList<CtTaggableObject>();
			List<Object> combinedModels = new ArrayList<Object>();
			for(int i = 0; i < unitControllers.size(); i++)
			{
				NtUnitController unitController = unitControllers.get(i);
				
				if (unitController instanceof UnTextUnit) {
					// テキストモデルに追加
					TextModel textModel = (TextModel)unitController.getModel();
					
					// Only fixed-width units add to maxWidth; if every unit self-adjusts, maxWidth
					// stays 0 and the combined unit keeps self-adjustment.
					if(!textModel.unitWidthSelfAdjustment)
					{
						maxWidth = Math.max(maxWidth, unitController.getWidth());
					}
					
					StringWithStrokesArray swsArray = textModel.getStringWsArrayObject();
					int swsCount = swsArray.getCount();
					for (int j = 0; j < swsCount; j++) {
						StringWithStrokes sws = swsArray.textsAtIndex(j);
						if (sws != null) {
							// clone
							StringWithStrokes newSws = new StringWithStrokes(sws);
							
							// パラグラフスタイルは個人情報を除いてクローン
							newSws.setParagraphStyle(sws.getParagraphStyle().cloneMutableExceptPersonalInfo());
							
							// 追加
							stringWsArray.addStringWs(newSws);
							
							// 直前のパラグラフスタイルを保持
							prevParagraphStyle = sws.getParagraphStyle();
						}
					}
						
					// 最後のユニットでなければ改行追加
					if(i != unitControllers.size() - 1)
					{
						StringWithStrokes sws = new StringWithStrokes("\n");
						// パラグラフ設定
						if (prevParagraphStyle != null)
						{
							// 直前のスタイルを引き継ぎ
							sws.setParagraphStyle(prevParagraphStyle.cloneMutableExceptPersonalInfo());
						}
						
						// 追加
						stringWsArray.addStringWs(sws);
					}
					
					// CT関連
					removeTaggableUnits.add(unitController);
					combinedModels.add(textModel);
					((UnTextUnit)unitController).collectAllParagraphInfos(removeParagraphInfos, false);
				}
			}
			
			// サイズ調整
			if(0.0 < maxWidth)
			{
				combinedTextModel.unitWidthSelfAdjustment = false;
				combinedTextModel.setProperty("width", maxWidth);
			}
			
			// 回転角セット
			combinedTextModel.setProperty("rotation", firstUnitController.getRotation());
			// Position and rotation come from the first unit in reading order, not from the first
			// unit that was selected.
			combinedTextModel.setRotatedTL(firstTextModel.getRotatedTL());

 			// テキストユニット化
			drUnUnitController.convertStrokeToTextWithModels(
					Arrays.asList(combinedTextModel), new ArrayList<>(),
					-1, Arrays.asList(0));
			
			//-- CtApi連携 -----------
			// if it is available, connect CtApi
			DfController controller = drUnUnitController.getControllerOf(combinedTextModel);
			
			UnTextUnit textUnit = null;
			if(controller instanceof UnTextUnit)
				textUnit = (UnTextUnit)controller;
			
			CtObjectListener ctObjectListener = parentController.getObjectListener();
			if(textUnit != null && ctObjectListener != null)
			{
				// 結合通知
				ctObjectListener.notifyObjectUnificated(removeTaggableUnits, textUnit);
				
				// Move paragraphs
				List<CtTaggableObject> afterUnitSubObjects = new ArrayList<CtTaggableObject>();
				textUnit.collectAllParagraphInfos(afterUnitSubObjects, false);
				
				for(CtTaggableObject afterUnitSubObject : afterUnitSubObjects)
				{
					if(removeParagraphInfos.size() <= 0) break;
					CtTaggableObject fromObject = removeParagraphInfos.get(0);
					ctObjectListener.notifyObjectTransferred(fromObject, afterUnitSubObject);
					removeParagraphInfos.remove(0);
				}
				
				// Remove the free paragraphs
				if(removeParagraphInfos.size() > 0)
					ctObjectListener.notifyObjectsRemoving(removeParagraphInfos);
			}
			
			// The source units are removed only after the CtApi notifications, because collecting
			// their paragraph information needs them to still be present.
			for (NtUnitController unit : unitControllers) {
				drUnUnitController.removeUnit(unit, new CmContext());
			}
			
			// 元に戻す復旧用のうち結合処理を取り出す
			IModel undoAndRedoModel = undoEditContext.detachUndo();
			if (undoAndRedoModel != null) {
				IModel undoModel = 
					NtControllerUndoPerformer.makeNewUndoModelForController(pageController,	"page.textunit.combine.undo", 1);
				undoModel.setProperty("m", undoAndRedoModel);
				undoModel.setProperty("f", combinedModels);
				// textUnit can be null here if the combined model did not produce an UnTextUnit
				// controller.
				undoModel.setProperty("t", textUnit.getTextModel());
				undoEditContext.addUndo(undoModel, true);
			}
			
			// 元に戻す復旧用のEdit終了
			pageController.endEdit(undoEditContext);
			
			return true;
		}
		else
		{
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
		}
		
		return false;
	}
	
	//===================
	//  テキスト抽出処理
	//===================
	/**
	 * @param _selectedTextUnits 抽出対象のテキストユニット
	 * @return 位置順に改行で連結したテキスト。無ければnull
	 */
	public static String extractTextInTextUnits(List<UnTextUnit> _selectedTextUnits)
	{
		String combinedString = null;
		
		// テキストを抽出
		if (_selectedTextUnits != null)
		{
			ArrayList<UnTextUnit> selctedTextUnits = new ArrayList<UnTextUnit>(_selectedTextUnits);
			
			// ソート
			Collections.sort(selctedTextUnits, new Comparator<UnTextUnit>()
			{
				@Override
				public int compare(UnTextUnit unit1, UnTextUnit unit2)
				{
					RectF rect1 = unit1.getMinBoundRect();
					RectF rect2 = unit2.getMinBoundRect();
					
					if(rect1.top < rect2.top) return -1;
					if(rect2.top < rect1.top) return 1;
					if(rect1.height() < rect2.height()) return -1;
					if(rect2.height() < rect1.height()) return 1;
					if(rect1.left < rect2.left) return -1;
					if(rect2.left < rect1.left) return 1;
					if(rect1.width() < rect2.width()) return -1;
					if(rect2.width() < rect1.width()) return 1;

					return 0;
				}
			});
			
			for(UnTextUnit textUnit : selctedTextUnits)
			{
				// ユニットのテキスト抽出
				String str = textUnit.extractText();
				
				// Empty strings are treated like null, so units with no text add neither their
				// text nor a separator.
				if(str != null &&  str.length() == 0) str = null;
				if(str != null)
				{
					// ソートしたうえで各ユニットのテキストを改行で連結
					if(combinedString != null && combinedString.length() > 0)
					{
						combinedString += "\n";
					}
					if(combinedString == null)
					{
						combinedString = str;
					}
					else
					{
						combinedString += str;
					}
				}
			}
		}
		return combinedString;
	}
	
	/**
	 * @return 回転を考慮した最小外接矩形
	 */
	private RectF getMinBoundRect()
	{
		float width = this.getWidth();
		float height = this.getHeight();
		float left = this.getX();
		float right = this.getX() + width;
		float top = this.getY();
		float bottom = this.getY() + height;
			
		// 最小bound(AABB)を取得
		RectF rect = null;
		// Rotation here is about the centre of the unit, and the result is the axis-aligned box
		// around the four rotated corners. For example, a 100×20 box at (0,0) rotated 90° gives
		// left 40, top -40, right 60, bottom 60.
		if(0.0 == this.getRotation())
		{
			// 回転していない場合
			rect = new RectF(left, top, right, bottom);
		}
		else
		{
			// 回転している場合、中心回転としてAABBを取得
			float cosv = (float)Math.cos(this.getRotation());
			float sinv = (float)Math.sin(this.getRotation());
			PointF centerPt = new PointF(width / 2.0f + left, height / 2.0f + top);
			PointF ptTL;
			PointF ptTR;
			PointF ptBL;
			PointF ptBR;
			ptTL = new PointF((left - centerPt.x) * cosv - (top - centerPt.y) * sinv + centerPt.x, (left - centerPt.x) * sinv + (top - centerPt.y) * cosv + centerPt.y);
			ptTR = new PointF((right - centerPt.x) * cosv - (top - centerPt.y) * sinv + centerPt.x, (right - centerPt.x) * sinv + (top - centerPt.y) * cosv + centerPt.y);
			ptBL = new PointF((left - centerPt.x) * cosv - (bottom - centerPt.y) * sinv + centerPt.x, (left - centerPt.x) * sinv + (bottom - centerPt.y) * cosv + centerPt.y);
			ptBR = new PointF((right - centerPt.x) * cosv - (bottom - centerPt.y) * sinv + centerPt.x, (right - centerPt.x) * sinv + (bottom - centerPt.y) * cosv + centerPt.y);
			left = Math.min(ptTL.x, Math.min(ptTR.x, Math.min(ptBL.x, ptBR.x)));
			top = Math.min(ptTL.y, Math.min(ptTR.y, Math.min(ptBL.y, ptBR.y)));
			right = Math.max(ptTL.x, Math.max(ptTR.x, Math.max(ptBL.x, ptBR.x)));
			bottom = Math.max(ptTL.y, Math.max(ptTR.y, Math.max(ptBL.y, ptBR.y)));
			rect = new RectF(left, top, right, bottom);
		}
		
		return rect;
	}
}
