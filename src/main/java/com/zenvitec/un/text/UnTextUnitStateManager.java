/*
 * A single shared manager tracks which collaborating users are editing which text units. An
 * "editTextUnit" user property carries a unit id, and a prefix on that id marks that editing
 * stopped. Each change becomes an add or remove of a (unit, user) pair in the edit list. For other
 * users' pairs on units in the current-page map, the manager flags the unit and shows or hides a
 * label through the info view. The local user's own edit state is sent out with the same property.
 * When the collaborator list changes, a 5-second one-shot timer prunes pairs whose user has gone,
 * or clears them all when no collaborators remain.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.ns.INsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsUserPropertyChangedEvent;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the collaborator-list callback (updateCollaboUserInfo) and the idle hook
 * (onIdle).
 */
public class UnTextUnitStateManager implements INsCollaboUserInfo , CmTaskManager.IOnIdleProcess {

    /**
     * 唯一のインスタンス
     */
    private static UnTextUnitStateManager s_sharedInstance = null;
	/**
	 * Prepended to a unit id in the "editTextUnit" property to mean editing stopped:
	 * "[!lostfocus]U1" means the user left U1, while a bare "U1" means the user started editing
	 * it.
	 */
	public static final String MMJUNTEXT_STATEMANAGER_LOSTFOCUSPREFIX = "[!lostfocus]";
	
    /**
     * 監視リスナー
     */
    private ICmEventHandler<NsUserPropertyChangedEvent> _userPropertyChangedListener = null;
    
    // プライベート変数
    private WeakReference<UnTextUnit> _focusTextUnit = new WeakReference<UnTextUnit>(null);
    /**
     * Holds (unit, user) pairs. addEditUserInfo is the only place entries are added, and it first
     * removes the user's pairs on other units, so each user has at most one entry.
     */
    private ArrayList<UnTextUnitEditUserInfo> _editUserInfoArray = new ArrayList<UnTextUnitEditUserInfo>();
    /**
     * Unit id to unit for the shown page; only units found here get the editing flag set or
     * cleared. It is emptied by onDocumentEditEnd.
     */
    private HashMap<String,UnTextUnit> _textUnitsInCurrentPage = new HashMap<String,UnTextUnit>();
    private boolean _docEditting = false;
    /**
     * Pending prune timer, or null when none is scheduled; stopUserCheckTimer cancels it and sets
     * it back to null.
     */
    private Timer _editUserCheckTimer = null;
    /**
     * Defaults to false; onIdle only acts once this is true and resets it after sending.
     */
    boolean _collaboModifiedOnIdle;
    
    /**
     * プライベートコンストラクタ（シングルトンパターン)
     */
    private UnTextUnitStateManager() {}

    /**
     * 唯一のインスタンスの取得(シングルトンパターン)
     */
    public static UnTextUnitStateManager sharedInstance() {
        // Created on the first call; every later call returns the same instance.
        if( s_sharedInstance == null ) {
            s_sharedInstance = new UnTextUnitStateManager();
        }
        return s_sharedInstance;
    }

    // INsCollaboUserInfo

    /**
     * 共同編集ユーザ情報更新通知
     */
    @Override
    public void updateCollaboUserInfo() {
    	// 補完情報を消すか否かチェックする
		checkEditUserEnabled();
    }
    
    // CmTaskManager.IOnIdleProcess
    
    /**
     * アイドル時イベントの処理
     */
    @Override
    public void onIdle() {
    	UnTextUnit focusTextUnit = focusTextUnit();
    	// Clearing the flag before sending means one modification causes one send, not a send on
    	// every idle pass.
    	if( focusTextUnit != null && _collaboModifiedOnIdle == true ){
        	_collaboModifiedOnIdle = false;
    		focusTextUnit.sendTextUnitData();
    	}
    }

    /**
     * 共同編集ユーザのプロパティ変更を処理する
     */
    private void handleCollaboPropertyChanged(NsUserPropertyChangedEvent propertyChangeEvent){

    	// Stays null when there is no editor, main sheet or direction manager, and the event is
    	// then dropped.
    	NsDirectionManager directionManager = null;
    	NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    	if(editorViewController != null){
    		NtNoteController noteController = editorViewController.getMainSheet();
    		if(noteController != null){
    			directionManager = noteController.getDirectionManager();
    		}
    	}
    	if(directionManager != null)
    	{
	    	final NsUserPropertyChangedEvent event = propertyChangeEvent;
	    	if("editTextUnit".equals(propertyChangeEvent.getKey())){
	    		// The update runs through the direction manager's receive invoker, not directly on
	    		// the calling thread.
	    		directionManager.receiveInvoker().invoke(new Runnable(){
	    			@Override
	    			public void run(){
	    				String targetUnitID = event.getValue();
	    				boolean editStart = true;
	    				// indexOf(...) == 0 tests that the value starts with the prefix;
	    				// "[!lostfocus]U1" gives editStart false and targetUnitID "U1".
	    				if(targetUnitID.indexOf(UnTextUnitStateManager.MMJUNTEXT_STATEMANAGER_LOSTFOCUSPREFIX) == 0)
	    				{
	    					editStart = false;
	    					targetUnitID = targetUnitID.substring(UnTextUnitStateManager.MMJUNTEXT_STATEMANAGER_LOSTFOCUSPREFIX.length());
	    				}
	    				
	                	String userID = event.getUserInfo().userId;
	                	
	    				if(editStart)
	    				{
	    					addEditUserInfo(targetUnitID,userID);
	    				}
	    				else
	    				{
	    					removeEditUserInfo(targetUnitID,userID);
	    				}
	    			}
	    		});

	    	}
    		else if("privateLayer".equals(propertyChangeEvent.getKey()))
    		{
	    		directionManager.receiveInvoker().invoke(new Runnable(){
	    			@Override
	    			public void run(){
	    				// レイヤ設定が変更されたので、再度ユーザラベルを表示する
	    				UnTextEditUserInfoView infoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
	    				if(infoView != null)
	    				{
	    					infoView.checkTargetLayer();
	    				}
	    			}
	    		});
    		}
    	}
    }

    /**
     * フォーカスがあたっているテキストユニットの取得
     * @return フォーカスがあたっているテキストユニット
     */
    public UnTextUnit focusTextUnit() {
    	return _focusTextUnit.get();
    }

    /**
     * フォーカスがあたっているテキストユニットの設定
     * @param focusTextUnit フォーカスがあたっているテキストユニット
     */
    public void setFocusTextUnit(UnTextUnit focusTextUnit) {
    	focusTextUnit();

		// The focused unit is held weakly, so the manager does not keep a removed unit alive;
		// focusTextUnit() then returns null.
		_focusTextUnit.clear();
    	_focusTextUnit = new WeakReference<UnTextUnit>(focusTextUnit);
    }

    /**
     * idle時処理のフラグ設定（現在は何もしない）
     */
	public void setCollaboModifiedFlagOnIdle(boolean modified)
	{
	}
	
	/**
	 * 対象のテキストユニットが子要素のユニットを編集状態かどうかをプロポティにより実行
	 */
	private void changeEditStateProperty(UnTextUnit targetUnit,boolean editStart)
	{
		this.changeEditStatePropertyWidthUnitId(targetUnit.getUnitId(),editStart);
	}

	/**
	 * Sends the local user's edit state to collaborators: unit "U1" with editStart false is sent
	 * as "[!lostfocus]U1". It does nothing if the editor, sheet or direction manager is missing.
	 */
	private void changeEditStatePropertyWidthUnitId(String unitID,boolean editStart) {
		// 編集ステートのプロパティを変更する
    	NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    	if(editorViewController != null)
    	{
    		NtNoteController noteController = editorViewController.getMainSheet();
    		if(noteController != null)
    		{
    			NsDirectionManager directionManager = noteController.getDirectionManager();
	    		if(directionManager != null)
	    		{
	    			String editUnitID = new String(unitID);
	    			if(editStart == false)
	    			{
	    				editUnitID = MMJUNTEXT_STATEMANAGER_LOSTFOCUSPREFIX + editUnitID;
	    			}
	    			directionManager.changeUserProperty("editTextUnit",editUnitID);
	    		}
    		}
    	}
	}

	public void addTextUnitInPage(UnTextUnit textUnit,DfPageController checkPageController)
	{
	}
	
	public void removeTextUnitInPage(UnTextUnit textUnit)
	{
	}

	/**
	 * Linear search of the collaborator list by user id; returns the first nickname found, or null
	 * when there is no manager, no list or no match.
	 */
	private String getCollaboEditUserName(String editUserId)
	{
		String editUserName = null;
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if( collaboManager != null) {
            List<NsCollaboUserInfo> userInfoArray = collaboManager.userInfoArray();
            if( userInfoArray != null) {
            	for(NsCollaboUserInfo userInfo:userInfoArray)
            	{
            		if(userInfo.userId.equals(editUserId))
            		{
                   		editUserName = new String(userInfo.nickName);
                   		break;
            		}
            	}
            }
        }
		return editUserName;
	}
	
	public void checkRestoreEditUserInfo()
	{
	}

	/**
	 * 編集状態の追加
	 */
	public void addEditUserInfo(String unitId,String editUserId) {
		UnTextUnitEditUserInfo editUserInfo = this.getEditUserInfo(unitId,editUserId);
		// An existing identical pair makes this a no-op, so repeated start events do not add
		// duplicates or labels.
		if(editUserInfo == null)
		{
			editUserInfo = UnTextUnitEditUserInfo.createTextUnitEditUserInfo(unitId,editUserId);

			// 対象ユーザIDで別のユニットを編集している情報を削除・非表示
			List<UnTextUnitEditUserInfo> hideInfoArray = getEditUserInfosWithExceptUnitId(unitId,editUserId);
			if(hideInfoArray != null)
			{
				for(UnTextUnitEditUserInfo hideInfo:hideInfoArray)
				{
					removeEditUserInfo(hideInfo.getUnitId(),hideInfo.getEditUserId());
				}
			}
			
			// リスト一覧へ登録
			_editUserInfoArray.add(editUserInfo);
			
			// 不要な状態であるテキストユニットなどが確認されれば表示を済ませる
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			if( collaboManager != null)
			{
				String currentUserId = collaboManager.userId();
				// The local user's own pair is recorded but never flags a unit or shows a label;
				// editUserId must be non-null here.
				if(! editUserId.equals(currentUserId))
				{
					// 他人の場合のみの対応 、自分自身は対応しない
					if(_textUnitsInCurrentPage.containsKey(unitId))
					{
						// フォーカスはずれが発生する場合がある、現在のテキストユニットから検索する
						UnTextUnit textUnitInPage = _textUnitsInCurrentPage.get(unitId);
						// containsKey alone does not rule out a null value, hence the second
						// check.
						if(textUnitInPage != null)
						{
							this.setCollaboUserToTextUnit(true, textUnitInPage);
							// 同時編集のユーザラベル表示
							UnTextEditUserInfoView infoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
							if(infoView != null)
							{
								infoView.showLabel(this.getCollaboEditUserName(editUserId),textUnitInPage,editUserId);
							}
						}
					}
				}
			}

		}

	}

	/**
	 * 編集状態の削除
	 */
	public void removeEditUserInfo(String unitId,String editUserId) {
		UnTextUnitEditUserInfo editUserInfo = this.getEditUserInfo(unitId,editUserId);
		// Unknown pairs are ignored, so a stop event without a matching start changes nothing.
		if(editUserInfo != null)
		{
			// 同時編集のユーザラベル非表示
			UnTextEditUserInfoView infoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
			if(infoView != null)
			{
				// Labels are hidden by user id, which fits the rule of one entry per user.
				infoView.hideLabel(editUserId);
			}
			
			// リストから削除
			_editUserInfoArray.remove(editUserInfo);
			
			// 編集状態の判定、編集状態で無ければ表示を優先させる
			boolean isEditting = this.isEdittingByOtherUsers(unitId);
			if(!isEditting && _textUnitsInCurrentPage.containsKey(unitId))
			{
				// フォーカスはずれが発生する場合がある、現在のテキストユニットから検索する
				UnTextUnit textUnitInPage = _textUnitsInCurrentPage.get(unitId);
				// テキストユニットを非編集状態へ
				if(textUnitInPage != null)
				{
					this.setCollaboUserToTextUnit(false, textUnitInPage);
				}
			}
		}
	}

	/**
	 * Labels are hidden first, then flags are cleared for current-page units, and the list is
	 * emptied last. The loop needs the entries, so the clear must come after it.
	 */
	private void removeAllEditUserInfo()
	{
		// ユーザラベルをすべて非表示
		UnTextEditUserInfoView infoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
		if(infoView != null)
		{
			infoView.hideAllLabels();
		}
		// テキストユニットを可能な場合非編集状態へ
		for(UnTextUnitEditUserInfo userInfo :_editUserInfoArray)
		{
			if(_textUnitsInCurrentPage.containsKey(userInfo.getUnitId()))
			{
				// フォーカスはずれが発生する場合がある、現在のテキストユニットから検索する
				UnTextUnit textUnitInPage = _textUnitsInCurrentPage.get(userInfo.getUnitId());
				// テキストユニットを非編集状態へ
				if(textUnitInPage != null)
				{
					this.setCollaboUserToTextUnit(false, textUnitInPage);
				}
			}
		}
		_editUserInfoArray.clear();
	}
	
	/**
	 * 他のユーザによって編集されている対象かどうか
	 * 
	 * デフォルトはfalse、自分以外が対象を表の情報から発見された場合のみ、trueを返却
	 */
	public boolean isEdittingByOtherUsers(String unitId) {
		// With no collaboration manager this returns false whatever the list holds; the local
		// user's own pairs never count.
		boolean isUsed = false;
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if( collaboManager != null) {
        	String currentUserId = collaboManager.userId();

			for(UnTextUnitEditUserInfo editUserInfo:_editUserInfoArray)
			{
				if(unitId.equals(editUserInfo.getUnitId()))
				{
					if(! currentUserId.equals(editUserInfo.getEditUserId()))
					{
						isUsed = true;
						break;
					}
				}
			}
        }
		
		return isUsed;
	}
	
	/**
	 * 共同編集ユーザが編集中にしたり、編集中でない状態にする
	 * @param stateEdit
	 * @param textUnit
	 */
	private void setCollaboUserToTextUnit(boolean stateEdit,UnTextUnit textUnit)
	{
		if(textUnit != null)
		{
			if(stateEdit)
			{
				textUnit.setCollaboOtherEdittingFlag(true);
			}
			else
			{
				textUnit.setCollaboOtherEdittingFlag(false);
			}
		}
	}
	
	/**
	 * 現在表示中のページかチェックする
	 * @param checkPageController
	 * @return 表示中のページの場合true、それ以外はfalse
	 */
	private boolean isCurrentPageController(DfPageController checkPageController) {
		// Compares by identity (==), so only the very same page controller object matches.
		boolean isPageController = false;
		if(checkPageController != null)
		{
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			if(editorViewController != null)
			{
				NtNoteController noteController = editorViewController.getMainSheet();
				if(noteController != null)
				{
					DfPageController pageController = noteController.getCurrentPage();
					if(pageController != null)
					{
						if(checkPageController == pageController)
						{
							isPageController = true;
						}
					}
				}
			}
		}
		
		return isPageController;
	}
	
	public void onDocumentEditStart() {
		if(_docEditting == false)
		{
			_docEditting = true;
		}
	}
	
	public void onDocumentEditEnd() {
		// The timer is stopped on every call, even when no edit session was active.
		this.stopUserCheckTimer();
		if(_docEditting == true)
		{
			_docEditting = false;
			// The page map is emptied only when an edit session was actually open.
			_textUnitsInCurrentPage.clear();
		}
	}

	/**
	 * 共同編集ユーザがいれば確認タイマを登録し、いなければ編集情報をすべて削除する
	 */
	private void checkEditUserEnabled() {
		int editUserCount = _editUserInfoArray.size();
		// With no recorded pairs there is nothing to prune, so no check is scheduled.
		if(editUserCount > 0)
		{
			// UIスレッド上で処理
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable(){
				/**
				 * タイマチェックを登録する
				 */
				@Override
				public void run() {
					// 登録済のものを無効化
					stopUserCheckTimer();
					
					// その後有効なコレボユーザがいるか
			        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			        List<NsCollaboUserInfo> collaboUserInfoArray = ( collaboManager == null ) ? null : collaboManager.userInfoArray();
			        				
		            if( collaboUserInfoArray != null && 0 < collaboUserInfoArray.size() ) {
						// Each schedule creates a new Timer that fires once after 5000 ms. Its
						// task runs on the Timer's own thread, so the check is posted back to the
						// UI thread.
						_editUserCheckTimer = new Timer();
						_editUserCheckTimer.schedule(new TimerTask(){
							  @Override
							  public void run(){
							    // The check itself is posted back to the UI thread.
							    CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable(){
							      @Override
							      public void run(){
							        timerCheckEditUser();
							      }
							    });
							  }
						},5000);
		            }else{
		        		// No collaborators at all, so every pair is dropped at once without
		        		// waiting.
		        		removeAllEditUserInfo();
		            }
				}
			});
		}
	}

	/**
	 * 登録されているユーザがコレボユーザにいないか、一人もいない場合、情報をクリアする
	 */
	private void timerCheckEditUser() {
		// タイマ無効を通知
		stopUserCheckTimer();
		
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if( collaboManager != null) {
            List<NsCollaboUserInfo> collaboUserInfoArray = collaboManager.userInfoArray();
            if( collaboUserInfoArray != null && 0 < collaboUserInfoArray.size() ) {
            	// Walks backwards because pairs are removed by index inside the loop. Removing
            	// index 2 of 3 leaves indices 1 and 0 pointing at the same pairs.
            	for(int index = _editUserInfoArray.size() - 1; index >= 0;index--)
            	{
            		UnTextUnitEditUserInfo userInfo = _editUserInfoArray.get(index);
            		boolean isValid = false;
            		for(NsCollaboUserInfo collaboUserInfo:collaboUserInfoArray)
            		{
            			// プライベートレイヤは無視、
            			if(collaboUserInfo.isPrivateLayer == false)
            			{
    	        			if(userInfo.getEditUserId().equals(collaboUserInfo.userId))
    	        			{
    	        				isValid = true;
    	        				break;
    	        			}
            			}
            		}
            		
            		if(isValid)
            		{
            			// コレボユーザにあったが編集状態ではない、プロパティ値を修復
            			if(userInfo.getEditUserId().equals(collaboManager.userId()))
            			{
		        			if(focusTextUnit() == null || (!userInfo.getUnitId().equals(focusTextUnit().getUnitId())))
		        			{
		            			this.changeEditStatePropertyWidthUnitId(userInfo.getUnitId(), false);
		        			}
            			}
            		}
            		else
            		{
            			// コレボユーザにない、もしくは編集状態では無い、情報をクリアする
            			// 同時編集のユーザラベル非表示
            			UnTextEditUserInfoView infoView = UnTextEditUserInfoView.getUnTextEditUserInfoView();
            			if(infoView != null)
            			{
            				infoView.hideLabel(userInfo.getEditUserId());
            			}

            			// リストから削除
            			_editUserInfoArray.remove(index);

            			// 編集状態の判定、編集状態で無ければ表示を優先させる
            			boolean isEditting = this.isEdittingByOtherUsers(userInfo.getUnitId());
            			if(!isEditting && _textUnitsInCurrentPage.containsKey(userInfo.getUnitId()))
            			{
            				// フォーカスはずれが発生する場合がある、現在のテキストユニットから検索する
            				UnTextUnit textUnitInPage = _textUnitsInCurrentPage.get(userInfo.getUnitId());
            				// テキストユニットを非編集状態へ
            				if(textUnitInPage != null)
            				{
            					this.setCollaboUserToTextUnit(false, textUnitInPage);
            				}
            			}
            		}
            	}
            }else{
            	// 対象のコレボユーザはいない、すべて非編集状態とする
            	removeAllEditUserInfo();
            }
        }
	}
	
	/**
	 * 待機中のタイマを取り消す。
	 */
	private void stopUserCheckTimer() {
		// 登録済のものを無効化
		if(_editUserCheckTimer != null)
		{
			// Timer.cancel drops the scheduled task and ends the timer thread; a cancelled Timer
			// cannot be reused, hence the null.
			_editUserCheckTimer.cancel();
			_editUserCheckTimer = null;
		}
	}
	
	/**
	 * Returns the first pair matching both ids, or null.
	 */
	private UnTextUnitEditUserInfo getEditUserInfo(String unitId,String editUserId) {
		UnTextUnitEditUserInfo info = null;
		
		for(UnTextUnitEditUserInfo editUserInfo:_editUserInfoArray)
		{
			if(editUserInfo.getUnitId().equals(unitId) && editUserInfo.getEditUserId().equals(editUserId))
			{
				info = editUserInfo;
				break;
			}
		}
		
		return info;
	}
	
	/**
	 * Pairs for this user on any unit other than exceptUnitId; returns an empty list, never null,
	 * when there are none.
	 */
	private List<UnTextUnitEditUserInfo> getEditUserInfosWithExceptUnitId(String exceptUnitId,String editUserId) {
		ArrayList<UnTextUnitEditUserInfo> arrayInfo = new ArrayList<UnTextUnitEditUserInfo>();
		
		for(UnTextUnitEditUserInfo editUserInfo:_editUserInfoArray)
		{
			if(! editUserInfo.getUnitId().equals(exceptUnitId) && editUserInfo.getEditUserId().equals(editUserId))
			{
				arrayInfo.add(editUserInfo);
			}
		}
		
		return arrayInfo;
	}
	
	/**
	 * All pairs for one unit, whoever the user; empty when none exist.
	 */
	private List<UnTextUnitEditUserInfo> getEditUserInfos(String unitId) {
		ArrayList<UnTextUnitEditUserInfo> arrayInfo = new ArrayList<UnTextUnitEditUserInfo>();
		
		for(UnTextUnitEditUserInfo editUserInfo:_editUserInfoArray)
		{
			if(editUserInfo.getUnitId().equals(unitId))
			{
				arrayInfo.add(editUserInfo);
			}
		}
		
		return arrayInfo;
	}
 
    /**
     * テキストユニットのキーボードフォーカス強制はずし
     */
    public void requestKillTextUnitFocus() {
    	// Asks the note controller to drop focus only when some text unit is focused; the weak
    	// focus reference is not cleared here.
    	UnTextUnit focusTextUnit = focusTextUnit();
    	if(focusTextUnit != null)
    	{
        	NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        	if(editorViewController != null){
        		NtNoteController noteController = editorViewController.getMainSheet();
        		if(noteController != null){
        			noteController.requestKillFocus();
        		}
        	}
    	}
    }
}
