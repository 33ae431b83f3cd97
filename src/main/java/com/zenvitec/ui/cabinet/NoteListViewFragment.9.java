package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.dialog.UiProgressRing;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

public class NoteListViewFragment extends CabinetNodeViewFragment implements
                                                                     AdapterView.OnItemClickListener,
                                                                     AdapterView.OnItemLongClickListener,
                                                                     View.OnTouchListener,
                                                                     MenuEventListener,
                                                                     ICommandProcessor{

    // ---------------------------------------------------------------------------------------------
    // Members.
    // ---------------------------------------------------------------------------------------------
    /** 表示アイテム一覧 */
    private ArrayList<Item> _itemList;

    private static boolean static_startSyncFlg;
    /** ノート書庫とアプリ統合のためのリスナー */
    private FolderTreeChangeEventListener _folderChangeEventListener;
    private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;

    /** 複数選択モード */
    private boolean _multiSelectMode = false;
    /** プログレスリング */
    private CmTaskManager.IWaitingScreen _waitingScreen = new UiProgressRing.UiWaitingScreen();
    /** アクティビティ */
    private Activity _activity;
    /** リスト表示モード */
    private NoteListModeType _NoteListMode;
    /** シンプルビュー */
    private SimpleGridView _simpleView;
    /** 詳細ビュー */
    private DetailGridView _detailView;
    /** 通常ビュー */
    private NoteListGridView _normalView;
    /** 選択ドキュメントID */
    private String _selectedDocId = null;
    /** エディタ呼出中 */
    private boolean _isEditing;

    // ---------------------------------------------------------------------------------------------
    // Item click handling.
    // ---------------------------------------------------------------------------------------------
    private void onItemClickCore(Item currentItem){
        // Item types are 0 = library, 1 = document, 2 = folder, 4 = add drive; any other value
        // falls through and does nothing.
        switch(currentItem._type) {
        case 0: // 書庫
        {
            showLibraryViewDialog();
            break;
        }          
        case 1: // ドキュメント
        {
            if(_multiSelectMode){
                // The lookup compares by identity, so an item not in the current list gives -1 and
                // the click is ignored.
                int itemIndex = getItemIndexForItem(currentItem);
                
                if(itemIndex >= 0){
                    switch(_NoteListMode){
                        case NoteListModeType_Normal:
                        {
                            // for GridView Adapter
                            View view = _normalView.getItemView(itemIndex);
                            
                            // getItemView can return null, so the check-mark update is skipped and
                            // no view is touched.
                            if( null != view )
                            {
                                NormalViewHolder viewHolder = (NormalViewHolder)view.getTag();
                                // Only document holders report type 1, so the cast below is
                                // limited to document rows.
                                if(1 == viewHolder.getType()){
                                    NormalDocumentViewHolder normalViewHolder = (NormalDocumentViewHolder)viewHolder;
                                    changeMultiselectCheckVisibility(normalViewHolder._multiselectCheck, currentItem);
                                }
                            }
                            break;
                        }
                        case NoteListModeType_Detail:
                        {
                            // for GridView Adapter
                            View view = _detailView.getItemView(itemIndex);
                            
                            if( null != view )
                            {
                                DetailViewHolder viewHolder = (DetailViewHolder)view.getTag();
                                if(1 == viewHolder.getType()){
                                    DetailDocumentViewHolder detailViewHolder = (DetailDocumentViewHolder)viewHolder;
                                    changeMultiselectCheckVisibility(detailViewHolder._multiselectCheck, currentItem);
                                }
                            }
                            break;
                        }
                        case NoteListModeType_Simple:
                        {
                            // for GridView Adapter
                            View view = _simpleView.getItemView(itemIndex);
                            
                            if( null != view )
                            {
                                SimpleViewHolder viewHolder = (SimpleViewHolder)view.getTag();
                                if(1 == viewHolder.getType()){
                                    SimpleDocumentViewHolder simpleViewHolder = (SimpleDocumentViewHolder)viewHolder;
                                    changeMultiselectCheckVisibility(simpleViewHolder._multiselectCheck, currentItem);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            else
            {
                // Templates are never edited in place; a click makes a new note from a copy.
                if(isTemplate(currentItem._metadata)){
                    copyAndEditNoteAsNew(currentItem);
                }
                else{
                    editNote(currentItem, false);
                }
            }
            break;
        }
        case 2: // フォルダ
        {            
            // 選択を解除し選択ID情報を初期化する
            _detailView._selectedPosition = -1;
            _normalView._selectedPosition = -1;
            // シンプルビューでの選択を解除
            _simpleView._selectedPosition = -1;
            _selectedDocId = null;
            // フォルダが選択されたことをリスナーに通知する
            _folderClickListener.onFolderItemClick((CabinetTreeItem) currentItem._content);
            _folderChangeEventListener.onFolderOpened((CabinetTreeItem) currentItem._content);
            break;
        }
        case 4: // ドライブ追加
        {
            showNewDriveDialog();
            break;
        }
        default:
            break;
        }
    }
    
	private void editNote(Item currentItem, boolean isReadOnly)
	{
        // Clicks are dropped while a task is running or while the library dialog, looked up by
        // this exact tag, is showing.
        if(CmTaskManager.getInstance().isBusy()
                || getFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null){
            // ビジーならなにもしない
            // ライブラリダイアログ表示中はアイテムクリック動作させない
            return;
        }
		if(isShareNote(currentItem._metadata))
		{
            String message = CmUtils.getApplicationContext().getResources().getString( R.string.Cabinet_NA_Open_ShareFile_Failed);
            CabinetUtils.showCabinetAlertDialog(_activity, message);
        }
        else
        {
            // _isEditing is set when the editor is started, so later clicks cannot launch a second
            // editor on top of it.
            if(!_isEditing){
                String driveId = currentItem.getDriveId();
                String docId = currentItem.getDocId();
                // A null or empty drive id means a local note: it opens directly with no download
                // and no copied id.
                if(driveId == null || driveId.isEmpty()){
                    startEditorActivity(null, docId, driveId, isReadOnly);
                }
                else{
                    editNoteInDrive(_activity, docId, driveId, isReadOnly, new IDriveDocumentEditorOpener(){
						@Override
						public void openDriveDocumentEditor(String copiedDocID,
								String docID, String driveID, boolean isReadOnly) {
							startEditorActivity(copiedDocID, docID, driveID, isReadOnly);
						}
						@Override
						public void onCancel() {
							// do nothing
						}
                    });
                }
            }
        }
	}
    
    /**
     * Linear scan by reference; returns -1 when the item is not in _itemList.
     */
    private int getItemIndexForItem(Item currentItem){
        int itemIndex = -1;
        int itemCount = _itemList.size();
        for(int i = 0; i < itemCount; ++i){
            Item item = getItem(i);
            if(item == currentItem){
                itemIndex = i;
                break;
            }
        }
        return itemIndex;
    }

    /**
     * atSharePathが一致する共有ノートのコピーを検索する
     * @param shareNoteId 共有ノートのパス
     * @return コピー先のドキュメントID。見つからなければnull
     */
    private String searchCopiedShareNoteId(String shareNoteId){
        // Every share-note document is opened in turn and the first one whose stored atSharePath
        // equals shareNoteId wins; with no share notes or no match the result is null.
        String result = null;
        DmDocumentManager docMgr = DmDocumentManager.getInstance();
        DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
        cond.setMimeType("application/vnd.zenvitec.model.atshare");
        ArrayList<String> docIds = docMgr.getDocumentIDs(null, cond);
        DmDocumentContentsManager cMgr = DmDocumentContentsManager.getInstance();
        for(String docId : docIds){
            String contentsPath = cMgr.getContentsFilePath(docId, "contents.bin");
            File contentsFile = new File(contentsPath);
            IDmDocumentEditor qEdit = docMgr.newDocumentEditorForQuickEdit();
            qEdit.openStateFile(docId, contentsFile);
            Object atsharePath = qEdit.metaDataForKey("atSharePath");
            if(atsharePath != null && ((String)atsharePath).equals(shareNoteId)){
                result = docId;
                break;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Drive document editing.
    // ---------------------------------------------------------------------------------------------
    
    public interface IDriveDocumentEditorOpener{
    	public void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean isReadOnly);
    	public void onCancel();
    }
    
    /**
     * Editing a share note always goes through a local copy. Any existing copy is found by company
     * id and room id; otherwise the note is copied to the local drive first.
     */
    private static void editShareNoteInDrive(final Activity activity, final String docId, final String driveId, final IDriveDocumentEditorOpener opener){
    	SdDriveDocumentManager sddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
        // とりあえず、quickViewを使う
        final Mutable<IDmDocumentEditor> editor = new Mutable<IDmDocumentEditor>(null);
        sddmgr.quickViewDocument(docId, new SdSuccessBlock(){
            @Override
            public Void call() throws Exception {
                @SuppressWarnings("unchecked")
                Map<String, Object> argMap = (Map<String, Object>) this.getArgument();
                // The editor is read right after quickViewDocument returns. If the success block
                // has not set it by then, nothing further happens and the opener is never called.
                editor.setValue((IDmDocumentEditor) argMap.get("editor"));
                return null;
            }
        }, null);
        IDmDocumentEditor docEditor =  editor.getValue();
        if(docEditor != null){
            // 共有ノートのcompanyId, roomIdを取得する
            Object cID = docEditor.metaDataForKey("collaboCompanyId");
            // Missing metadata becomes null, and null ids are passed to the search as they are.
            String companyId;
                if (cID != null) {
                    companyId = (String)cID;
                } else{
                    companyId = null;
                }
            Object rID = docEditor.metaDataForKey("collaboRoomId");
            String roomId;
                if (rID != null) {
                    roomId = (String)rID;
                } else{
                    roomId = null;
                }
            // 関係ないテンポラリなのでとりあえず捨てる
            sddmgr.closeDocument(docEditor, DmDocumentManagerCloseMode.Discard, null, null);

            // companyId, roomIdでコピー済みのノートを検索する
            String copiedDocId = DmDocumentManager.getInstance().searchShareNoteByCompanyIdAndRoomId(companyId, roomId);
            // An existing copy is reused, so repeated opens do not create duplicate local copies.
            if(copiedDocId != null){
                // コピー済みのドキュメントが存在している
                opener.openDriveDocumentEditor(copiedDocId, docId, driveId, false);
            }
            else{
                // コピーがなければローカルドライブへコピーしてから開く
                sddmgr.copyDocumentToLocalDrive(docId, new ArrayList<>(), new SdSuccessBlock(){
                    @Override
                    public Void call() throws Exception {
                        Map<String, Object> argMap = getArgument();
                        String copiedDocId = (String) argMap.get("documentId");
                        
                        opener.openDriveDocumentEditor(copiedDocId, docId, driveId, false);
                        
                        return null;
                    }
                    
                }, new SdFailureBlock(){
                    @Override
                    public Void call() throws Exception {
                        SdError err = getArgument();
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
                            @Override
                            public void run() {
                                CabinetUtils.sdErrorAnalize(activity, err);
                            }
                        });
                        return null;
                    }
                });
            }
        }
        return;        
    }
    
    // ドライブドキュメントを編集モードでオープンする
    public static void editNoteInDrive(final Activity activity, final String docId, final String driveId, final boolean isReadOnly, final IDriveDocumentEditorOpener opener) {
        
    	 // Entry point for opening a drive note. The wait screen is shown first, and the download
    	 // and the lock decision run off the UI thread.
    	 CmTaskManager tm = CmTaskManager.getInstance();
         // ウェイト画面を表示する
         tm.invokeWaitScreenNow();
         
         tm.ensureRunOnBackground(new Runnable() {
            
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                SdDriveManager sdDriveMan = SdDriveManager.getInstance();
                
                final SdDriveDocumentManager sdDocMan
                    = sdDriveMan.getDocumentManagerByDriveId(driveId);
                
                //最新版をダウンロード
                sdDocMan.getDocumentContents(docId, new SdRequestCanceller(),
                        
                        new SdSuccessBlock() {
                            
                            @Override
                            public Void call() throws Exception {
                                // Read-only opens take no edit lock and skip the offline and
                                // conflict checks.
                                if (isReadOnly) {
                                    // 閲覧時
                                    opener.openDriveDocumentEditor(null, docId, driveId, true);
                                }
                                else {
                                    
                                    SdDocumentMetaDataBean docMeta = sdDocMan.getDocumentInfo(docId);
                                    // Share notes never reach the lock logic below; they are
                                    // handled through a local copy.
                                    if( "application/vnd.zenvitec.model.atshare".equals(docMeta.getContentsMimeType()) ){
                                		// 共有ノートの場合、分岐する
                                    	editShareNoteInDrive(activity, docId, driveId, opener);
                                    }
                                    else{
                                        // 編集時
                                        // オフライン状態か確認する
                                        boolean offline = false;
                                        // A missing isOffline entry counts as online.
                                        Map<String, Object> map = (Map<String, Object>)getArgument();
                                        if(map.get("isOffline")!=null)
                                        {
                                        	offline = (Boolean)map.get("isOffline");
                                        }

                                        // Offline editing still opens the editor, but only after
                                        // the user confirms it; Cancel does nothing.
                                        if (offline) {
                                            // オフライン編集の確認ダイアログを表示する
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
                                            alertDialogBuilder.setMessage(R.string.Cabinet_Msg_OfflineEditConfirm);
                                            alertDialogBuilder.setPositiveButton(R.string.Cabinet_Msg_OfflineEdit,
                                            	    new DialogInterface.OnClickListener() {
                                            	        public void onClick(DialogInterface dialog, int id) {
                                                            opener.openDriveDocumentEditor(null, docId, driveId, false);
                                            	        }
                                            	    });
                                            alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL,
                                            	    new DialogInterface.OnClickListener() {
                                            	        public void onClick(DialogInterface dialog, int id) {
                                            	        }
                                            	    });
                                            // This callback is not on the UI thread, so the dialog
                                            // is built here and shown through safeRunOnUIThread.
                                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){

    											@Override
    											public Void call() throws Exception {
    												CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
    		                                            return null;
                                            	}});
                                        }
                                        else {
                                        
	                                        // A note with no contents revision has never been
	                                        // uploaded, so no lock is requested and it opens
	                                        // straight away for editing.
	                                        if(docMeta.getContentsRevision() == null){
	                                        	// 新規作成ノートの場合は、ロックを取らずに即編集状態に行くようにする.
	                                            opener.openDriveDocumentEditor(null, docId, driveId, false);
	                                        }
	                                        else if(docMeta.getContentsUpdateFlag())
	                                        {
	                                            if( !sdDocMan.isCloudServiceUnderMaintenance() )
	                                            {
	                                                   sdDocMan.turnOnEditFlag(docId, true);
	                                            }
	                                            
	                                            // エディタを開く
                                                opener.openDriveDocumentEditor(null, docId, driveId, false);
	                                        }
	                                        else{
    	                                        // 他の人がロック中の可能性を潰す
    	                                        String userId = sdDocMan.turnOnEditFlag(docId, false);
    	                                        if(userId != null && userId.equals("-1")){
    	                                            // 編集可能と判断されたので、editorを開く
                                                    opener.openDriveDocumentEditor(null, docId, driveId, false);
    	                                        }
    	                                        else{
    	                                            // 編集可能ではないと判断されたので、とりあえず閲覧にするか編集にするか尋ねてみる
    	                                            String nickName=null;
    	                                            // The holder's nickname comes from the member map
    	                                            // under "name"; an unknown user or missing entry
    	                                            // leaves it null and the message without a name is
    	                                            // used.
    	                                            if(userId != null){
    	                                                Map<String, Object> memInfo=(Map<String, Object>)sdDocMan.memberMap().get(userId);
    	                                                if(memInfo != null){
    	                                                    nickName=(String)memInfo.get("name");
    	                                                }else{
    	                                                    nickName=null;
    	                                                }
    	                                            }
    	                                            final String msg;
    	                                            if (nickName != null && nickName.length() > 0) {
    	                                                // The resource uses %@ placeholders, so they are
    	                                                // rewritten to %s before String.format.
    	                                                String formatStr = activity.getResources().getString(R.string.CabinetSdAlert_ConflictNoticeWithName).replace("%@", "%s");
    	                                                msg = String.format(formatStr, nickName);
    	                                            } else {
    	                                                msg = activity.getResources().getString(R.string.CabinetSdAlert_ConflictNotice);
    	                                            }
    	                                            
    	                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
                                                    alertDialogBuilder.setMessage(msg);
                                                    // The conflict dialog offers three choices: open
                                                    // read-only, force the lock and edit, or cancel,
                                                    // which is reported to the opener.
                                                    alertDialogBuilder.setPositiveButton(
                                                            activity.getResources().getString(R.string.CabinetSdContextMenu_OpenAsReadOnly),
                                                    	    new DialogInterface.OnClickListener() {
                                                    	        public void onClick(DialogInterface dialog, int id) {
                                                                    // 直接プレビュー
                                                                    opener.openDriveDocumentEditor(null, docId, driveId, true);
                                                    	        }
                                                    	    });
                                                    
                                                    alertDialogBuilder.setNeutralButton(
                                                            activity.getResources().getString(R.string.CabinetSdAlert_Open),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                                    // 「開く」ボタン: ロックを取得して編集モードで開く
                                                                    CmTaskManager.getInstance().runOnBackground(new Runnable(){
                                                                        @Override
                                                                        public void run() {
                                                                            // ロックを取得し直す
                                                                            sdDocMan.turnOnEditFlag(docId, true);
                                                                            // 編集モードでエディタを起動する
                                                                            opener.openDriveDocumentEditor(null, docId, driveId, false);
                                                                        }
                                                                        
                                                                    });
                                                                }});
                                                    
                                                    alertDialogBuilder.setNegativeButton(R.string.Msg_CANCEL,
                                                    	    new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                                    // Cancelボタンの場合
                                                                    opener.onCancel();
                                                                }});
                                                    // This dialog is queued without waiting, unlike the
                                                    // offline one above, which uses the blocking
                                                    // variant.
                                                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){

    														@Override
    														public void run() {
    															CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
    														}});
    	                                        }
	                                        }
                                        }
                                    }
                                }
                                
                                return null;
                                
                            }
                        },
                        
                        new SdFailureBlock() {
                            
                            @Override
                            public Void call() throws Exception {
                                final SdError error = getArgument();
                                SdErrCode errorCode = error.getErrCode();
                         
                                // 破棄されたドライブの場合はキャンセル扱い
                                if(errorCode == SdErrCode.DriveIsDiscardError){
                                    opener.onCancel();
                                }
                                else if(error.getErrCode() == SdErrCode.NotLoginError)
                                {
                                    // ログインが完了したら再実行する
                                    tryUserLogin(activity, new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){
                                                @Override
                                                public Void call() throws Exception {
                                                    editNoteInDrive( activity, docId, driveId, isReadOnly,opener);
                                                    
                                                    return null;
                                                }});
                                        }
                                    });
                                }
                                else if(error.getErrCode() == SdErrCode.RequestCancelError){
                                    // 処理を中断させるだけ
                                }
                                else{
                                    // その他のエラー
                                    CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){
                                        @Override
                                        public Void call() throws Exception {
                                            if(error.getErrCode() == SdErrCode.DriveAlreadyDeletedError){
                                                // Deleted and access-denied drives both show a
                                                // message and clear the drive, passing different
                                                // values as the last argument.
                                                CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
                                            }
                                            else if(error.getErrCode() == SdErrCode.DriveAccessDeniedError){
                                                CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
                                            }
                                            else{
                                                CabinetUtils.sdErrorAnalize(activity, error);
                                            }
                                            return null;
                                        }});
                                }
                                
                                return null;
                            }
                        });
                
                // The wait screen is revoked once getDocumentContents returns, whichever callback
                // ran.
                CmTaskManager tm = CmTaskManager.getInstance();
                tm.revokeWaitScreenNow();
            }
            
        }, null, null);
        
    }
    
    /**
     * Removes the wait screen first so the login interaction is visible. The caller's runnable
     * runs only when the response is non-null with error code 0; on any failure it is never run.
     */
    protected static void tryUserLogin(final Activity curActivity, final Runnable at) throws Exception{
        CmTaskManager tm = CmTaskManager.getInstance();
        tm.revokeWaitScreenNow();
        CabinetUserManager userMgr = new CabinetUserManager();
        userMgr.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack(){
            @Override
            public void callBack(CsResponseBaseAbstract csResponse) {
                if(csResponse != null && csResponse.errorCode == 0){
                    at.run();
                }
            }}, 
                                         CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, curActivity);
    }
    
    // ---------------------------------------------------------------------------------------------
    // Helper methods.
    // ---------------------------------------------------------------------------------------------
    protected void startEditorActivity(final String copiedDocId, final String docId, final String driveId, final boolean isReadOnly )
    {
        // Runs on the UI thread because callers reach this from background callbacks. The wait
        // screen ends and _isEditing is set before the activity starts.
        CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                _waitingScreen.end();
                _isEditing = true;
                // The sync flag is captured at editor launch and kept in a static field, so it
                // outlives this fragment instance.
                static_startSyncFlg = MainActivity.getStartSyncFlg();
                
                Intent intent = new Intent(_activity, EditorActivity.class);
                intent.putExtra("command", "editNote");
                intent.putExtra("docid", docId);
                intent.putExtra("driveid", driveId);
                intent.putExtra( "IsReadOnly", isReadOnly );
                // copiedDocId is null except for share notes opened through their local copy.
                intent.putExtra("copiedDocId", copiedDocId);

                _activity.startActivity(intent);
                _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                
                return null;
            }});
    }

    public void dumpNoteForDebug(final String driveId, final String docId, final String docTitle) {
    	SdDriveDocumentManager sd;
    	// Local notes are dumped directly. Drive notes are dumped only when their contents file
    	// has already been downloaded; otherwise a dialog asks for the download first.
    	if (driveId == null || driveId.isEmpty()) {
    		doDumpNoteForDebug(driveId, docId, docTitle);
    	} else {
    		sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
    		File contentsFile = new File(sd.contentsPathWithDocId(docId));
        	if (contentsFile.exists() == false) {
        		CmUtils.confirmDialog("ノートのデバック書き出しに失敗しました。(ノートの本体がありません。本体のダウンロード後に再度実行してください)", "ノートのデバック書き出し", null);
        	} else {
        		doDumpNoteForDebug(driveId, docId, docTitle);
        	}
    	}
    }

    // ---------------------------------------------------------------------------------------------
    // View holders.
    // ---------------------------------------------------------------------------------------------
    private static class SimpleDocumentViewHolder extends SimpleViewHolder {
        public ImageView _thumbnail;
        public ImageView _templateIcon;
        public ImageView _shareIcon;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync;
        public TextView _title;
        public TextView _createDate;
        public TextView _updateDate;
        public ImageView _multiselectCheck;

        @Override
        public int getType() {
            // Type 1 marks document rows; onItemClickCore checks for it before casting to this
            // class.
            return 1;
        }
    }

    private static class DetailDocumentViewHolder extends DetailViewHolder {
        public ImageView _thumbnail;
        public ImageView _templateIcon;
        public ImageView _shareIcon;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync;
        public TextView _title;
        public TextView _createDate;
        public TextView _updateDate;
        public ImageView _multiselectCheck;
        public ImageView[] _smallTagViews;
        public DetailNormalTagView[] _normalTagViews;
        
        public ImageView _smallTagOverflow;
        public ImageView _normalTagOverflow;

        @Override
        public int getType() {
            return 1;
        }
    }

    private static class NormalDocumentViewHolder extends NormalViewHolder {
        public ImageView _templateIcon;
        public ImageView _shareIcon;
        public ImageView _cabinetSyncWait;
        public ImageView _cabinetSync;
        public TextView _subText;
        public ImageView _multiselectCheck;
        public ImageView[] _tagViews;

        public ImageView _tagOverflow;

        @Override
        public int getType() {
            return 1;
        }
    }

    abstract static class SimpleViewHolder extends ViewHolder {
        int _position;
    }

    abstract static class DetailViewHolder extends ViewHolder {
        int _position;
    }

    abstract static class NormalViewHolder extends ViewHolder {
        public ImageView _thumbnail;
        public TextView _mainText;
    }
}
