package com.zenvitec.un.draw2.unit;
import android.graphics.PointF;
import android.util.SparseArray;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteDataProvider;
import com.zenvitec.nt.NtPasteDataUtil;
import com.zenvitec.nt.NtSelectModeChangedContext;
import com.zenvitec.nt.NtToolChangedContext;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrChangeOrderDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrGroupDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ユニット生成が依頼されたときに生成されるオブジェクトです。
 */
public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions,
		ViewportListener, MenuEventListener, INsDirectionHandler,
		DrGsGestureEventListener, DrUndoManager, DrCollaborationManager,
		DrCommandEventListener {

	// ユニットモード
	private class DrUnUnitMode{
		// アプリケーションの描画モード
		DrUnAppMode appMode;
		// アプリケーションのペンタイプ
		DrUnAppPenType appPenType;
		// アプリケーションのLassoタイプ
		DrUnAppLassoType appLassoType;
		// マーカーモードが有効か
		boolean markerModeEnabled;
	};

	// コンテキスト
	private DrUnUnitContext m_context;
	// モデル
	private IModel m_model = _model;
	// オーバーレイ
	private DrOvOverlay m_overlay;
	// 各タッチに対応するユニットモードの管理
	private SparseArray<DrUnUnitMode> m_unitModeMap;
	// 閉じたかどうかのフラグです。
	private boolean m_closed;
	// ペンモード
	private DrMode m_penMode;
	// 消しゴムモード
	private DrMode m_eraserMode;
	// なげなわモード
	private DrMode m_lassoMode;
	// タグプロキシー
	DrUnTagProxy m_tagProxy;

	private void touchCanceled(DrOvTouch touch, long time, int overlayId)
	{
		// 処理不要タッチの場合は飛ばす
		if (touch.isIgnored()) {
			return;
		}
		
		// オーバーレイを設定する
		if (touch.overlay() == null) {
			touch.setOverlay(getOverlayWithId(overlayId));
		}
		
		// タイプを設定する
		touch.setType(DrOvTouch.Type.CANCELED);

		// 時間の設定
		touch.setTimeOffset(time);
		
		// タッチごとのユニットモードを取得し、無いときは更新する
		DrUnUnitMode unitMode = m_unitModeMap.get(touch.uid());
		// Touches that began before a mode change may have no stored mode, so it is computed when
		// the cancel arrives.
		if (unitMode == null) {
			unitMode = updateUnitModeForTouch(touch);
		}
		
		// タッチを記録する
		switch (unitMode.appMode) {
		case PEN:
			m_penMode.handleTouch(touch);
			break;
		case ERASER:
			m_eraserMode.handleTouch(touch);
			break;
		case LASSO:
			m_lassoMode.handleTouch(touch);
			break;
		default:
			// An unknown mode is logged and the cancel event is not forwarded.
			DrUtLogger.error(0, null);
			return;
		}
		
		// タッチキャンセルのイベントを転送する
		this.handleTouchCanceledEventByTouch(touch);
	}

	private boolean checkTapForTouch(DrOvTouch touch) {
		// タップのしきい値未満の距離で、長押しタップされていないかチェックする
		if (touch.longPressed()) {
			return false;
		}
		// The tap threshold is in screen units and is divided by the zoom to get document units.
		// For example, a threshold of 10 at zoom 2 allows 5 units of movement.
		return touch.maxDistanceFromStartPoint() < m_context.settings().tapThreshold
				/ m_context.displayZoom();
	}

	private void handleWillChangeOrientationNotification() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// コンテキストメニューを表示中の場合、表示を消す
		if (showingContextMenu()) {
			dismissContextMenuWithAnimation(true);
		}

		// オーバーレイを非表示にする
		m_overlay.setIsVisible(false);

		// タッチをキャンセルする
		cancelAllTouches();
		
		// 選択範囲表示のLassoをクリアする
		m_context.clearAllLassoes();
	}

	private void handleDidChangeOrientationNotification() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// オーバーレイを表示する
		m_overlay.setIsVisible(true);
	}
	
	//
	// Notification
	//
	
	// ペンのツールを切り替えたときの処理
	private void handlePenChangedEvent(NtToolChangedContext cc)
	{
		// タッチをキャンセルする
		cancelAllTouches();
		
		// モード情報を更新する
		this.updateUnitModeForAllTouches();
	}
	
	// 消しゴムツールを切り替えたときの処理
	private void handleEraserChangedEvent(NtToolChangedContext cc) {
		// タッチをキャンセルする
		cancelAllTouches();
	}
	
	// なげなわツールを切り替えたときの処理
	private void handleLassoChangedEvent(NtSelectModeChangedContext cc) {
		// タッチをキャンセルする
		cancelAllTouches();
		
		// モード情報を更新する
		this.updateUnitModeForAllTouches();
	}
	
	// 使用モードを変更されたときの処理
	private void handleToolModeChangedEvent(NtToolModeChangedContext cc) {
		// タッチをキャンセルする
		cancelAllTouches();
		
		// モード情報を更新する
		this.updateUnitModeForAllTouches();
		
		// 長押し設定をアップデートする
		this.updateLongPressSettings();
	}
	
	//
	// Command
	//
	
	// 共有ビューへ移動するとき
	private void handleMoveToShareLayerCommand(CmContext cc) {
		// 連携先のコントローラを取得する、無ければエラー
		DrUnUnitController uc = m_context.collaboratingAnotherController();
		if (uc == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(1, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		if (count == 0) {
			return;
		}
		
		// Removeコマンドを作成
		DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);
	
		// モデルを作る
		List<IModel> models = new ArrayList<IModel>();
		IModel rootDrawableModel = DrAcModel.newModelWithType("groups", m_model);
		models.add(rootDrawableModel);
		
		// 転記対象のグループ情報を取得
		DrGrGroupManager groupManager = m_context.groupManager();
		Set<DrUtId> groupIds = null;
		// The loop walks from the end so that models.add(1, ...) rebuilds the forward order. The
		// remove direction receives elements last-first.
		for (int i = count - 1; i >= 0; i--) {
			DrElement element = elements.get(i);
			DrUtId elementId = element.uid();
			if (elementId == null) {
				DrUtLogger.error(2, null);
				continue;
			}
			
			// 転記したエレメントは消したいので、Removeコマンドに追加する
			addRemoveDirection.removeElement(element);
						
			// 転記したエレモデを覚える
			models.add(1, element.model());
			
			// 転記対象のエレメントが属しているグループIDを取得する
			groupIds = groupManager.getGroupsContainingMember(elementId, false, false);
			// An element that belongs to no group gets no entry in the root model. Paste then
			// treats it as ungrouped.
			if (groupIds == null || groupIds.size() <= 0) {
				continue;
			}
			
			// グループIDを文字列化
			int gcount = groupIds.size();
			List<String> groupIdStrings = new ArrayList<String>(gcount);
			for (DrUtId gid : groupIds) {
				String gids = DrUtIdGenerator.stringFromId(gid);
				if (gids == null) {
					DrUtLogger.error(3, null);
					continue;
				}
				groupIdStrings.add(gids);
			}
			
			// エレモデにグループ情報を設定する
			String modelId = DrUtIdGenerator.stringFromId(element.uid());
			// The root "groups" model maps each element's id string to the list of id strings of
			// the groups containing it. Paste reads this back to rebuild the groups.
			DrAcModel.setArrayPropertyForName(modelId, groupIdStrings, rootDrawableModel);
		}
		
		// 移動元objetsをファイルに出力する　
		
		final RectEx bounds = selection.bounds();
		// The bounds of the selection are written into the export root so that paste can centre
		// the content on its anchor point. Version 3 is the highest version that paste accepts.
		File file = NtPasteDataUtil.exportModelsAsFile(models, getDocument(), 
				new NtPasteDataUtil.IRootModelCreator() {
			@Override
			public IModel create(IModelManager modelManager) {
				IModel root = modelManager.newModel("pbdrawelements");
				root.setProperty("version", 3);
				root.setProperty("x", bounds.x);
				root.setProperty("y", bounds.y);
				root.setProperty("width", bounds.width);
				root.setProperty("height", bounds.height);
				return root;
			}
		});
		
		// Deselectコマンドを作る
		DrDeselectDirection deselectDirection = (DrDeselectDirection)new DrDeselectDirection().initWithContext(m_context);
		deselectDirection.removeSelection(selection);
	
		// DeselectとRemoveのコマンドを実行する
		DrCommand command = new DrCommand(m_context);
		command.setDirection(deselectDirection);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
		
		// Undo registration is held open from here until after the paste into the collaborating
		// controller, so that the remove and the paste fall into one undo registration. It must be
		// turned back off at the end, or later commands would keep being merged into it.
		m_context.undoManager().setDelayEndRegistration(true);
		
		command = new DrCommand(m_context);
		command.setDirection(addRemoveDirection);
		// The removal is permanent and sent to everyone, so every participant's drawing loses the
		// moved elements.
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		
		// 連携先のコントローラに貼り付ける
		uc.addPasteboardData(file, m_context.undoEditContext());
		
		m_context.undoManager().setDelayEndRegistration(false);
	}
		
	// コピーするとき
	private void handleCopyCommand(CmContext cc) {
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(1, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		if (count == 0) {
			return;
		}
				
		DrElement minIndexElement = elements.get(0);
		
		// モデルを作る
		List<IModel> models = new ArrayList<IModel>();
		// ルートモデルを作成し、追加する
		IModel rootDrawableModel = DrAcModel.newModelWithType("groups", m_model);
		models.add(rootDrawableModel);
		
		List<CtTaggableObject> taggableObjects = new ArrayList<CtTaggableObject>();
		CtTaggableObject taggableObject;
		HashSet<DrUtId> targetGroupIds = new HashSet<DrUtId>();
		
		// 選択範囲に含まれるグループのIDを取得する
		DrGrGroupManager groupManager = m_context.groupManager();
		Set<DrUtId> groupIds = null;
		// Unlike move-to-share, copy walks forwards and appends, which gives the same order: the
		// root model first, then the elements in selection order.
		for (int i = 0; i < count; i++) {
			DrElement element = elements.get(i);
			DrUtId elementId = element.uid();
			if (elementId == null) {
				DrUtLogger.error(2, null);
				continue;
			}
			
			// 転記したエレモデを覚える
			models.add(element.model());
			
			// 転記したエレメントを覚える
			if (element.type() == DrElementType.UNIT || m_tagProxy.checkTaggedElement(element)) {
				taggableObject = m_tagProxy.getTaggableObjectForElement(element);
				if (taggableObject != null) {
					taggableObjects.add(taggableObject);
				}
			}
	
			// 転記対象のエレメントが属しているグループIDを取得する
			groupIds = groupManager.getGroupsContainingMember(elementId, false, false);
			if (groupIds == null || groupIds.size() <= 0) {
				continue;
			}
			
			// グループIDを文字列化
			int gcount = groupIds.size();
			List<String> groupIdStrings = new ArrayList<String>(gcount);
			for (DrUtId gid : groupIds) {
				String gids = DrUtIdGenerator.stringFromId(gid);
				if (gids == null) {
					DrUtLogger.error(3, null);
					continue;
				}
				groupIdStrings.add(gids);
				
				// 取得したグループIDを保持しておく
				targetGroupIds.add(gid);
			}
			
			// エレモデにグループ情報を設定する
			String modelId = DrUtIdGenerator.stringFromId(element.uid());
			DrAcModel.setArrayPropertyForName(modelId, groupIdStrings, rootDrawableModel);
		}
		
		if (targetGroupIds.size() > 0) {
			for (DrUtId gid : targetGroupIds) {
				if (m_tagProxy.checkTaggedGroupWithId(gid)) {
					taggableObject = m_tagProxy.getTaggableObjectForGroupWithId(gid, true);
					taggableObjects.add(taggableObject);
				}
			}
		}
		
		// 移動元objetsをファイルに出力する　
		final RectEx bounds = selection.bounds();
		
		if (taggableObjects.size() > 0) {
		}
		
		File file = NtPasteDataUtil.exportModelsAsFile(models, getDocument(), 
				new NtPasteDataUtil.IRootModelCreator() {
			@Override
			public IModel create(IModelManager modelManager) {
				IModel root = modelManager.newModel("pbdrawelements");
				root.setProperty("version", 3);
				root.setProperty("x", bounds.x);
				root.setProperty("y", bounds.y);
				root.setProperty("width", bounds.width);
				root.setProperty("height", bounds.height);
				return root;
			}
		});

		// クリップボードに登録する
		if (file != null) {
			// The argument 3 marks the current drawing data kind. Paste asks for kind 3 first and
			// falls back to kind 2.
			NtNoteDataProvider.putClipboard(CmUtils.getApplicationContext(), 3);
		} else {
			DrUtLogger.error(4, null);
		}
	}

	// 貼り付けするとき
	private void handlePasteCommand(CmContext cc) {
		// 既存の選択を解除する
		deselect();
		
		// このユニットの貼り付け情報を取得する
		File file = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 3);
		// A kind-3 entry takes priority, and kind 2 is read only when none exists.
		if (file == null) {
			// 旧の描画コンテンツの貼り付けを試みる
			file = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 2);
		}
		// With no drawing data on the clipboard, plain text becomes a text unit through the note
		// controller. The method still returns, so no drawing elements are added in that case.
		if (file == null) {
			// テキストから貼り付けを試みる
			String text = CmUtils.getTextFromClipboard();
			if (text != null) {
				NtNoteController nc = this.getNoteController();
				if (nc != null) {
					nc.createTextUnitFromPlainText(text, cc);
				}
			}

			DrUtLogger.error(2, null);
			return;
		}
		
		// Pasteの基準となる点を取得する
		float mx = 0, my = 0;
		// Anchor priority for the paste: first the centre of the "DrR" rect, then the "location"
		// point, and otherwise the centre of the visible display.
		Object obj = cc.getExtData("DrR");
		if (obj != null) {
			// アンカーヒントあり
			RectEx rect = (RectEx)obj;
			mx = IOSUtil.CGRectGetMidX(rect);
			my = IOSUtil.CGRectGetMidY(rect);
		} else {
			// ロケーションヒントあり
			obj = cc.getExtData("location");
			if (obj != null) {
				PointF pf = (PointF)obj;
				mx = pf.x;
				my = pf.y;
			} else {
				// 何もない場合には、中心に貼り付ける
				PointF lt = m_context.displayLeftTop();
				PointF rb = m_context.displayRightBottom();
				// Centre of the visible area, for example corners (0,0) and (800,600) give
				// (400,300).
				mx = (lt.x + rb.x) / 2.0f;
				my = (lt.y + rb.y) / 2.0f;
			}
		}
		
		// 転記するモデルを取得する
		try {
			// オプションを用意する
			final HashMap<String, Object> opts = new HashMap<String, Object>();
			
			final RectEx bounds = new RectEx();

			List<IModel> models = NtPasteDataUtil.importModelsFromFile(file, getDocument(), 
				new NtPasteDataUtil.IPreChecker() {
					@Override
					public void preCheck(IModel model) {
						// モデルタイプ確認
						if (!model.getModelType().equals("pbdrawelements")) {
							DrUtLogger.error(5, model.getModelType());
							throw new CmException("DR0001", "unsupported data in pasteboard");
						}
						
						// バージョンチェック
						int version = model.getPropertyAsInt("version", -1);
						// Newer data than version 3 is refused. A missing version reads as -1 and
						// is accepted.
						if (version > 3) {
							DrUtLogger.error(6, null);
							throw new CmException("DR0002", "unsupported data version in pasteboard");
						}
						
						float x = (float)model.getPropertyAsDouble("x", 0);
						float y = (float)model.getPropertyAsDouble("y", 0);
						float w = (float)model.getPropertyAsDouble("width", 0);
						float h = (float)model.getPropertyAsDouble("height", 0);
						
						// Missing bounds default to 0, so the content is then offset relative to
						// the origin.
						bounds.set(x, y, w, h);
					}
				}
			);
			
			// At least two models are required: the "groups" root plus one or more elements.
			if (models == null || models.size() < 2) {
				DrUtLogger.error(7, null);
				return;
			}

			ArrayList<IModel> elementsInFile = new ArrayList<IModel>(models);	// ペースト用にファイルから読み込んだエレモデのリストへ保存し直しておく
			IModel rootDrawableModel = elementsInFile.get(0);
			if (!DrAcModel.checkModel(rootDrawableModel) || !"groups".equals(DrAcModel.type(rootDrawableModel))) {
				DrUtLogger.error(8, null);
				return;
			}			
			// After this step elementsInFile holds only element models, which is the form
			// addElementModels expects. The root is passed to it separately.
			elementsInFile.remove(0);	// グループ情報のモデルはエレモデのリストから外す
			
			// 利用するTaggableObjectのIDを取得
			Set<String> objectIds = CmUtils.as(opts.get("MMJNT_PASTEBOARD_EXTRAS_ELEMENT_IDS"), Set.class);
			HashMap<String, Object> taggableObject = null;

			if (objectIds != null && objectIds.size() > 0) {
				taggableObject = new HashMap<String, Object>();
				String objectId;
				
				for (IModel model : elementsInFile) {
					// A model whose id yields no object id is skipped and cannot be matched.
					objectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, DrElement.getIdFromModel(model));
					if (objectId == null) {
						continue;
					}
					
					// 利用するTaggableObjectのみ集める
					if (objectIds.contains(objectId)) {
						taggableObject.put(objectId, model);
					}
				}
			}		
			
			// 基準点に合わせて移動量を計算し、エレメントを追加する
			float xOffset = mx - IOSUtil.CGRectGetMidX(bounds);
			float yOffset = my - IOSUtil.CGRectGetMidY(bounds);
			// Elements are added at scale 1.0. The returned map links each old group id to the
			// group id newly created for the paste.
			HashMap<DrUtId, DrUtId> groupIdsMap = addElementModels(elementsInFile, rootDrawableModel, xOffset, yOffset, 1.0f, IOSUtil.CGPointZero, true);
			
			if (taggableObject != null) {
				if (taggableObject.size() > 0) {
					// 複製されたTaggableObjectのIDに差し替え
					IModel model;
					String newObjectId;
					for (String objectId : taggableObject.keySet()) {
						model = (IModel)taggableObject.get(objectId);
						newObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, DrElement.getIdFromModel(model));
						if (newObjectId != null) {
							// The value changes from the source model to the new object id, so the
							// map goes from old id to new id. Entries without a new id are
							// dropped.
							taggableObject.put(objectId, newObjectId);
						} else {
							taggableObject.remove(objectId);
						}
					}
				}

				while (groupIdsMap.size() > 0) {

					for (DrUtId oldGroupId : groupIdsMap.keySet()) {
						String objectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, oldGroupId);
						if (!objectIds.contains(objectId)) {
							continue;
						}
						
						DrUtId newGroupId = groupIdsMap.get(oldGroupId);
						String newObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, newGroupId);
						if (newObjectId != null) {
							taggableObject.put(objectId, newObjectId);
						}
					}
					break;
				}
				
				if (taggableObject.size() > 0) {
					// The old-to-new id map and the owning unit id are stored for tag conversion
					// only when at least one mapping remains.
					opts.put("MMJNT_PASTEBOARD_EXTRAS_CONV_ELEM", taggableObject);
					opts.put("MMJNT_PASTEBOARD_EXTRAS_CONV_ELEM_OWNER", getUnitId());
				}
			}
			
		} catch (Exception e) {
			DrUtLogger.error(9, null);
			return;
		}
	}

	// カットするとき
	private void handleCutCommand(CmContext cc) {
		// コピーをしてから、削除する
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		// Copy runs before remove, because remove destroys the selection that copy reads.
		handleCopyCommand(cc);
		handleRemoveCommand(cc);
	}
	
	// 選択を削除するとき
	private void handleRemoveCommand(CmContext cc) {
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		
		// Deselectコマンドを作る
		DrDeselectDirection deselectDirection = (DrDeselectDirection)new DrDeselectDirection().initWithContext(m_context);
		// The selection is kept alive through deselect so that its element list stays usable. It
		// is destroyed explicitly at the end.
		deselectDirection.setAutoDestroySelection(false);
		deselectDirection.removeSelection(selection);
		
		// Deselectコマンドを先に実行する
		DrCommand command = new DrCommand(m_context);
		command.setDirection(deselectDirection);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
		
		// An empty selection is still deselected and destroyed, but no remove command is issued.
		if (count > 0) {
			// Removeコマンドを作る
			DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);	
			for (int i = count - 1; i >= 0; i--) {
				DrElement element = elements.get(i);
				DrUtId elementId = element.uid();
				if (elementId == null) {
					DrUtLogger.error(1, null);
					continue;
				}
				addRemoveDirection.removeElement(element);
			}
			
			// Removeコマンドを実行する
			command = new DrCommand(m_context);
			command.setDirection(addRemoveDirection);
			command.setCollaborationType(DrCollaborationType.PERMANENT);
			command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);;
			m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		}
		
		// 選択範囲の破棄
		selection.destroy();
	}
	
	// グループ化するとき
	private void handleGroupCommand(CmContext cc) {		
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		
		// 選択範囲・選択グループのアイテムが一つの場合は、
		// すでにグループ化されているので何もしない
		if (selection == null
				|| selection.elementCount() == 1
				|| (selection.groupIds() != null && selection.groupIds().size() == 1 && selection.groupMemberOnly())) {
			return;
		}
				
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		
		// エレメントがある場合のみ実行する
		if (count != 0) {
			// コマンドを実行して、グループ化を行う
			List<DrCommand> commands = new ArrayList<DrCommand>(2);
			
			// グループ化のコマンドを作る
			DrGroupDirection groupdirection = (DrGroupDirection)new DrGroupDirection().initWithContext(m_context);
			groupdirection.addGroupWithElements(selection.getElements());
			DrCommand command = new DrCommand(m_context);
			command.setDirection(groupdirection);
			command.setCollaborationType(DrCollaborationType.PERMANENT);
			// The grouping goes to OTHERS while the reordering goes to EVERYONE. Both commands are
			// run as one registered batch, so they undo together.
			command.setCollaborationTarget(DrCollaborationTarget.OTHERS);
			commands.add(command);
			
			// グループメンバを前面に配置するためのコマンドを作る
			DrChangeOrderDirection changeOrderdirection = (DrChangeOrderDirection)new DrChangeOrderDirection().initWithContext(m_context);
			// The group members are brought to the front so that they sit adjacent in the stacking
			// order.
			changeOrderdirection.setChangeType(DrChangeOrderDirection.DrChangeType.BRING_TO_FRONT);
			for (DrElement element : elements) {
				changeOrderdirection.changeOrderOfElement(element);
			}
			command = new DrCommand(m_context);
			command.setDirection(changeOrderdirection);
			command.setCollaborationType(DrCollaborationType.PERMANENT);
			command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
			commands.add(command);
			
			// グループ化と前面配置のコマンドをまとめて実行する
			m_context.commandManager().executeCommands(commands, DrCommandExecutionType.REGISTER);
		}
	}

}
