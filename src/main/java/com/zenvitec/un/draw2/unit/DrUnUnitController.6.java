package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtPasteDataUtil;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandEventType;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrApplyVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrChangeStyleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrEditExtraHandleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrEraseDirection;
import com.zenvitec.un.draw2.module.command.direction.DrResizeDirection;
import com.zenvitec.un.draw2.module.command.direction.DrRotateDirection;
import com.zenvitec.un.draw2.module.command.direction.DrScaleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetExtraHandleVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrTranslateDirection;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionProxy;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DrUnUnitController extends NtUnitController
	implements DrUnUnitDefinitions,
	ViewportListener, MenuEventListener
    , INsDirectionHandler
    , DrGsGestureEventListener
    , DrUndoManager
    , DrCollaborationManager
    , DrCommandEventListener {
    
    private boolean m_closed;
    private DrUnUnitContext m_context;
    private boolean m_coordinatesUpdated;
    private DrUtId m_selectionIdForContextMenu;

    // タグ通知用：コマンド実行中に収集される要素ID
    boolean m_watchCommandForTag;
    DrUnTagProxy m_tagProxy;
    HashSet<DrUtId> m_removedElementIds;
    HashSet<DrUtId> m_updatedElementIds;
    HashMap<DrUtId, HashSet<DrUtId>> m_divisionIdsMap;

	// フレームワークからユニットへの通知：
	@Override public void pauseReceiver()
	{
		if(!isDirectable()){   // ディレクション不可
			DrUtLogger.error(0,null);
			return;
		}
		final DrUnUnitController controller = this;
		// Pausing is done on the main thread, and the direction manager is looked up when the
		// runnable runs, so a missing manager is skipped quietly.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() { public void run()
		{
			NsDirectionManager directionManager = controller.getAppFrame().getDirectionManager();
			if(directionManager != null) directionManager.pauseDispatching();
		}});
	}
	@Override public void resumeReceiver()	// アプリフレームワークから通知
	{
		if(!isDirectable()){   // ディレクション不可
			DrUtLogger.error(0,null);
			return;
		}
		final DrUnUnitController controller = this;
		// Like pause, resuming runs on the main thread and does nothing if there is no direction
		// manager.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() { public void run()
		{
			NsDirectionManager directionManager = controller.getAppFrame().getDirectionManager();
			if(directionManager != null) directionManager.resumeDispatching();
		}});
	}
    
    // ディレクションの送信
    @Override
    public void sendModel(IModel model, DrCollaborationType collaborationType, DrCollaborationTarget collaborationTarget)
    {
        if(!isDirectable()){   // ディレクション不可
            DrUtLogger.error(0,null);
            return;
        }
        if(!DrAcModel.checkModel(model)){ 
            DrUtLogger.error(1,null);
            return;
        }
        NsDirectionManager directionManager = getAppFrame().getDirectionManager();
        if(directionManager == null){
            DrUtLogger.error(2,null);
            return;
        }
        
        // Permanent collaboration is sent as non-ad-hoc and ad-hoc as ad-hoc; any other type is
        // logged and nothing is sent.
        boolean adhoc = false;
        switch(collaborationType){
            case PERMANENT:
                adhoc = false;
                break;
            case AD_HOC:
                adhoc = true;
                break;
            default:
                DrUtLogger.error(3,null);
                return;
        }
        
        boolean echoBack = false;
        // Sending to everyone asks for an echo back to this client too; sending to others does
        // not.
        switch(collaborationTarget){
            case EVERYONE:
                echoBack = true;
                break;
            case OTHERS:
                echoBack = false;
                break;
            default:
                DrUtLogger.error(4,null);
                return;
        }
        
        directionManager.sendDirection(model, getUnitId(), adhoc, echoBack);
    }
    
    // コマンドイベントタイプの取捨選択
    // ～trueで無視/falseで受容
    @Override
    public boolean ignoreCommandEventType(DrCommandEventType type, DrCommand command, DrDirection direction)
    {
        // 処理不要なディレクションはここで弾く
        boolean ignore = true;
        // Selection-only directions and empty directions are never of interest here, whatever the
        // event type.
        switch(direction.type()){
            case NONE:
            case SELECT:
            case DESELECT:
                return ignore;
            default:
                break;
        }
        // 受容するイベントタイプ
        switch(type){
            case WILL_END_COMMAND:
            case WILL_EXECUTE_COMMAND:
            case DID_EXECUTE_COMMAND:
                ignore = false;
                break;
            default:
                break;
        }
        return ignore;
    }
    @Override
    public void handleDidBeginCommand(DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleWillEndCommand(DrCommand command, DrDirection direction)
    {
    }
    @Override
    public void handleWillExecuteCommand(DrCommand command, DrDirection direction)
    {
    	// タグのノーティファイヤが有効で、コマンドを監視している場合には、
    	// 下位のディレクションに情報を設定してもらう：
        if(m_watchCommandForTag && m_tagProxy.notifierEnablement()){
			switch(direction.type()){
				case ADD_REMOVE:
					if(m_tagProxy.requireNotificationForRemove())
					{
						((DrAddRemoveDirection)direction).setRemovedElementIds(m_removedElementIds);
					}
					break;
				// An erase can both split elements into pieces and remove them, so it may receive
				// both the division map and the removed-ID set.
				case ERASE:
					if(m_tagProxy.requireNotificationForDivide())
					{
						((DrEraseDirection)direction).setDivisionIdsMap(m_divisionIdsMap);
					}
					if(m_tagProxy.requireNotificationForRemove())
					{
						((DrEraseDirection)direction).setRemovedElementIds(m_removedElementIds);
					}
					break;
				case TRANSLATE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrTranslateDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case RESIZE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrResizeDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case SCALE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrScaleDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case ROTATE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrRotateDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case SET_VARIATION:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrSetVariationDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case SET_EXTRA_HANDLE_VARIATION:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrSetExtraHandleVariationDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case CHANGE_STYLE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrChangeStyleDirection)direction).setUpdatedElementIds(m_updatedElementIds);
						// ＜スタイルの変更を受けたモデルのIDを収集してもらう＞
					}
					break;
				case APPLY_VARIATION:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrApplyVariationDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case EDIT_EXTRA_HANDLE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrEditExtraHandleDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				default: break;
			}
		}
    }
    @Override 
    public void handleDidExecuteCommand(DrCommand command, DrDirection direction)
    {
    	// タグのノーティファイヤが有効で、コマンドを監視している場合には、
    	// 収集された情報を通知する：
        if(m_watchCommandForTag && m_tagProxy.notifierEnablement()){
            if(m_removedElementIds.size()>0) {
                m_tagProxy.notifyRemovedElementIds(m_removedElementIds);
                m_removedElementIds.clear();
            }
            if(m_updatedElementIds.size()>0) {
                m_tagProxy.notifyUpdatedElementIds(m_updatedElementIds);
                m_updatedElementIds.clear();
            }
            if(m_divisionIdsMap.size()>0) {
                // Each divided element is reported with the set of IDs it was split into.
                for(DrUtId id: m_divisionIdsMap.keySet()) {
                    m_tagProxy.notifyDividedElementId(id,m_divisionIdsMap.get(id));
                }
                m_divisionIdsMap.clear();
            }
        }
    }
    @Override 
    public void handleWillRegisterUndoModel(IModel undoModel, DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleDidRegisterUndoModel(IModel undoModel, DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleWillSendCollaborationData(Object collaborationData, DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleDidSendCollaborationData(Object collaborationData, DrCommand command, DrDirection direction)
    {
    }
    
    
    /** ＜INsDirectionHandler実装＞ **/
    
    // ハンドラの識別子を返す
    @Override public String getDirectionHandlerID()
    {
        // The unit ID doubles as the handler ID, the same ID passed as the sender when directions
        // are sent.
        return    getUnitId();
    }
    
    // 受信したディレクションをコマンドとして順に実行し、選択・コンテキストメニューの更新とオブザーバーへの通知を行う
    @Override
    public void handleDirections(List<NsReceivedDirection> directions, final INsDirectionObserver observer, final Runnable completeBlock)
    {
    	if(m_closed){ 
    		// すでに閉じられている
    		DrUtLogger.error(0,null);
    		return;
    	}
    	if(!isDirectable()){   // ディレクション不可
    		DrUtLogger.error(1,null);
    		return;
    	}
    	// Null and empty batches return quietly, without a log and without running completeBlock.
    	if(directions == null || directions.size() == 0){
    		return;
    	}
    	
        // If canvas queueing was already on, the caller owns it and it is left on; it is only
        // switched off at the end when this method turned it on.
        boolean canvasQueueing = true;
        if(!m_context.canvasQueueing()){    // キャンバスへの描画
            m_context.setCanvasQueueing(true);
            canvasQueueing = false;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        // These lists are handed to the selection manager so that commands executed below record
        // which selections changed or were removed; they are read after the loop.
        final ArrayList<DrUtId> updatedSelectionIds = new ArrayList<DrUtId>();
        selectionManager.setUpdatedSelectionIds(updatedSelectionIds);
        final ArrayList<DrUtId> removedSelectionIds = new ArrayList<DrUtId>();
        selectionManager.setRemovedSelectionIds(removedSelectionIds);
        
        boolean isModifiedModel = false; // 行程内にてドキュメントモデルの変更があるかどうかのフラグ
        boolean isModifiedCanvas = false; // 行程内にてキャンバスの変更があるかどうかのフラグ        
        
        for(NsReceivedDirection receivedDirection : directions){
            Object obj = receivedDirection.direction();
            if(!(obj instanceof IModel)){
                DrUtLogger.error(2,null);
                continue;
            }
            IModel model = (IModel)obj;
            // A direction with a newer version than this context understands is skipped rather
            // than restored, so newer senders cannot feed unknown formats into the command
            // manager.
            int version = DrDirection.getVersionFromModel(model);
            if(version > m_context.directionVersion()){
                DrUtLogger.error(3,null);
                continue;
            }
            
            // 受け取ったデータからディレクションを復元
            DrDirection direction = DrDirection.restoreDirectionFromModel(model, m_context);
            if(direction==null){
                DrUtLogger.error(4,null);
                continue;
            }
            
            
            // Marks whether this direction is an echo of one this client sent, so commands can
            // tell local from remote origin.
            direction.setBySelf(receivedDirection.receiveInfo().bySendBack);
            
            // 付加データの取得
            model = CmUtils.as(receivedDirection.direction(),IModel.class);
            IModel symbolModel = DrDirection.getAdditionalDataFromModel(model);

            // 情報を一つ一つコマンドとして処理していく
            DrCommand command = new DrCommand(m_context);
            command.setDirection(direction);
            if(symbolModel!=null)
                command.setExtraData(symbolModel);
            
            // Auto-destroy is turned off only around this execution so the direction's modified
            // flags can still be read afterwards; the command is destroyed explicitly below, and
            // the flag is restored for other callers.
            m_context.commandManager().setAutoDestroyCommand(false);
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
            m_context.commandManager().setAutoDestroyCommand(true);
            
            if(direction.modifiedModel()){
                isModifiedModel = true;
            }
            if(direction.modifiedCanvas()){
                isModifiedCanvas = true;
            }
            
            command.destroy();

        }
        
        
        if(!canvasQueueing){
            m_context.setCanvasQueueing(false);
        }
        
    	// The context menu is only reconsidered when it is showing and tied to a known selection
    	// id.
    	boolean isShowingContextMenu = showingContextMenu() != false && m_selectionIdForContextMenu != null;
    	if(updatedSelectionIds.size() > 0){
    		// 選択の更新の処理：
    		for(DrUtId id : updatedSelectionIds){
    			DrSelection selection = selectionManager.getSelectionById(id);
    			if(selection.touch()!=null)
    				m_context.clearLassoesForTouch(selection.touch());
    			// When the selection under the open context menu was updated, the menu is closed
    			// without animation and reopened at the selection's new position; only one
    			// selection can own the menu, so the loop stops there.
    			if(isShowingContextMenu && id.isEqualToId(m_selectionIdForContextMenu))
    			{
    				dismissContextMenuWithAnimation(false);
    				showContextMenuOnSelection(selection);
    				break;
    			}
    		}
    	}
    	
    	if(removedSelectionIds.size() > 0){
    		// Any removal clears all lassoes, not only those of the removed selections.
    		m_context.clearAllLassoes();
    		
    		if(isShowingContextMenu)
    		{
    			for (DrUtId id : removedSelectionIds)
    			{
    				// A removed selection under the open context menu closes the menu with
    				// animation; there is nothing to reopen it on.
    				if(id.isEqualToId(m_selectionIdForContextMenu))
    				{
    					dismissContextMenuWithAnimation(true);
    					break;
    				}
    			}
    		}
    	}
    	
    	// Only the updated list is detached here; the removed list stays registered with the
    	// selection manager.
    	selectionManager.setUpdatedSelectionIds(null);
    	
    	// オブザーバーへドキュメントモデルの変更を通知
    	if(isModifiedModel){
    	    observer.documentModified();
    	}
    	
    	// オブザーバーへキャンバスの変更を通知
    	if(isModifiedCanvas){
    	    observer.pageContentsChanged(this.getPageController());
    	}
        
        // The completion block runs only when the method gets this far; the early returns for a
        // closed unit, an undirectable unit or an empty list never call it.
        completeBlock.run();
    }
    
    
    // 外部インタラクション ; 問い合わせ情報
    public boolean isSelectingStroke()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.STROKE, false);
        }
        return  bRetval;
    }
    public boolean isSelectingStrokeOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.STROKE, true);
        }
        return  bRetval;
    }
    public boolean isSelectingUnit()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.UNIT, false);
        }
        return  bRetval;
    }
    public boolean isSelectingUnitOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.UNIT, true);
        }
        return  bRetval;
    }
    /* ****************************************************************/
    
    public boolean isSelectingShape()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.SHAPE, false);
        }
        return  bRetval;
    }
    public boolean isSelectingShapeOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.SHAPE, true);
        }
        return  bRetval;
    }
    public boolean isSelectingArrow()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.ARROW, false);
        }
        return  bRetval;
    }
    public boolean isSelectingArrowOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.ARROW, true);
        }
        return  bRetval;
    }
    /* ****************************************************************/

    public boolean isSelectingGroup(){
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return false;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        // Any selection that carries at least one group ID makes this true.
        if(selectionManager.selectionCount() != 0){
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            for(DrSelection selection : selections){
                if(selection.groupIds() != null && selection.groupIds().size() > 0){
                    return true;
                }
            }
        }
        
        return false;
    }
    public boolean isSelectingGroupOnly(){
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return false;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        if(selectionManager.selectionCount() != 0){
            boolean containsGroup = false;
            
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            for(DrSelection selection : selections){
                // True only when every selection is a group-member-only selection; a single other
                // selection makes it false.
                if(selection.groupMemberOnly()){
                    containsGroup = true;
                }
                else{
                    containsGroup = false;
                    break;
                }
            }
            
            return containsGroup;
        }
        else{
            return false;
        }
    }
    
    public int selectedGroupCount(){
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return 0;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        if(selectionManager.selectionCount() != 0){
            int count = 0;
            
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            for(DrSelection selection : selections){
                // Counts group IDs across all selections, so a group whose ID appears in two
                // selections is counted twice.
                if(selection.groupIds() != null){
                    count += selection.groupIds().size();
                }
            }
            
            return count;
        }
        else{
            return 0;
        }
    }
    
    public boolean canRasterizeSelection()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = m_context.selectionManager().hasSelection();
        }
        return  bRetval;
    }
    public byte[] rasterizeSelection(float scaleFactor)
    {
        byte[] bRetval = null;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            // Only the first selection is rasterized; any further selections are ignored. An empty
            // or null list returns null.
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            if(selections != null && selections.size() != 0)
            {
                // 先頭の選択領域のスナップショットイメージをJPEGで返す
                DrSelection selection = selections.get(0);
                // The snapshot covers both the logical bounds and the display bounds of the first
                // selection, so nothing drawn outside the model bounds is clipped.
                RectEx targetRect = IOSUtil.CGRectUnion(selection.bounds(), selection.displayBounds());
                // Selections whose shorter side is over 94 keep the default factor of 1.5 before
                // the caller's scaleFactor is applied.
                float sc = 1.5f;
                float length = Math.min(targetRect.width, targetRect.height);
                if(length > 94.f)
                {
                    // 既定の倍率のまま
                }
                else
                {
                    // Short sides are scaled up so the shorter side reaches 94, and never below
                    // 3.5x; for example a 20-wide side gives 94/20 = 4.7, and a 40-wide side gives
                    // 2.35, which is raised to 3.5.
                    sc = 94.f / length;
                    if(sc < 3.5f)
                        sc = 3.5f;
                }
                sc *= scaleFactor;
                // The inset is negative, so the rectangle grows; dividing by the final scale keeps
                // the margin at 3 output pixels, e.g. at sc 3.0 the rect grows by 1 unit on each
                // side.
                float inset = -3.f;
                inset /= sc;
                targetRect = IOSUtil.CGRectInset(targetRect, inset, inset);
                
                Bitmap image = getSnapShotImageOfSelection(selection, targetRect, sc, sc);
            
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so transparent areas of the snapshot will not survive
                // in the returned bytes; quality is fixed at 100.
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                bRetval = stream.toByteArray();
            }
        }
        return  bRetval;
    }
    
    
    // 外部インタラクションのプロキシ提供
    public DrUnExternalInteractionProxy getExternalInteractionProxy()
    {
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return null;
        }
        
        // Coordinates are brought up to date before the first proxy is created so it sees current
        // geometry.
        if(!m_coordinatesUpdated){
            updateCoordinates();
        }
        
        // 生成して返却
        DrUnExternalInteractionProxy proxy = new DrUnExternalInteractionProxy(m_context); 
        return proxy;
    }
    
    // ペーストボードデータを展開して要素を挿入
    public void addPasteboardData(File pasteboardData, EditContext ec)
    {
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return;
            
        }
        if(pasteboardData == null){
            DrUtLogger.error(1,null);
            return;
        }
        
        try{
            RectEx elementsBounds = new RectEx();
            List<IModel> elementAndGroupsModelList = 
                NtPasteDataUtil.importModelsFromFile(
                        pasteboardData, 
                        getDocument(), 
                        new NtPasteDataUtil.IPreChecker(){
                            @Override
                            public void preCheck(IModel rootModel) {
                                String modelType = rootModel.getModelType();
                                // Only "pbdrawelements" data at version 3 is accepted; anything
                                // else throws, and the exception is caught and logged below, so no
                                // element is added.
                                if(!"pbdrawelements".equals(modelType)){
                                    DrUtLogger.error(2,"[addPasteboardData:] Unsupported pasteboard data.");
                                    throw new CmException("DRAW", "[addPasteboardData:] Unsupported pasteboard data.");
                                }
                                
                                int pbVersion = rootModel.getPropertyAsInt("version",-1);
                                if(pbVersion != 3){
                                    DrUtLogger.error(3,"[addPasteboardData:] Unsupported pasteboard data version.");
                                    throw new CmException("DRAW", "[addPasteboardData:] Unsupported pasteboard data version.");
                                }
                                
                                // The recorded bounds are read into elementsBounds, and missing
                                // values default to 0.
                                float rx = (float)rootModel.getPropertyAsDouble("x", 0.0);
                                float ry = (float)rootModel.getPropertyAsDouble("y", 0.0);
                                float rw = (float)rootModel.getPropertyAsDouble("width", 0.0);
                                float rh = (float)rootModel.getPropertyAsDouble("height", 0.0);
                                elementsBounds.set(rx, ry, rw, rh);
                            }
                        });

                    // 先頭がグループモデル、残りが要素モデル
                    if(elementAndGroupsModelList != null && elementAndGroupsModelList.size() >= 2){
                        List<IModel> elementModelList = new ArrayList<IModel>(elementAndGroupsModelList);
                        IModel groupsModel = elementModelList.get(0);
                        // If the first model is not a valid "groups" model, nothing is pasted at
                        // all.
                        if(!DrAcModel.checkModel(groupsModel) || !"groups".equals(DrAcModel.type(groupsModel))){
                            DrUtLogger.error(5,null);
                        }
                        else{
                            // 先頭をpop
                            elementModelList.remove(0);
                            // Elements are pasted at their stored positions, with no offset and a
                            // scale of 1.
                            float offsetX = 0.f;
                            float offsetY = 0.f;
                            // The edit context is set only for this insertion so the added
                            // elements undo with the caller's edit, then it is cleared again.
                            if(ec != null){
                                m_context.setUndoEditContext(ec);
                            }
                            addElementModels(elementModelList, groupsModel, offsetX, offsetY, 1, IOSUtil.CGPointZero, false);
                            if(ec != null){
                                m_context.setUndoEditContext(null);
                            }
                        }
                    }
                    else{
                        DrUtLogger.error(4,null);
                    }
        }
        catch(Exception e){
	        DrUtLogger.error(6, String.format("Failed to restore pasteboard data, %s", e));
        }
    }
    
    
    
}
