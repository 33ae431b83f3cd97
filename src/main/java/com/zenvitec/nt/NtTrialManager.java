/*
 * Runs a single app-wide trial session in which store products can be tried before they are
 * bought. The first call to beginTrialMode asks the user to confirm. On confirmation it closes the
 * open document, clones the pen settings into a separate trial settings model, sets a persisted
 * "TrialMode" flag, unlocks the product and lists it in the editor's trial bar. Later products
 * join the running session without a dialog. Each tried product is a map in m_trialDicArray,
 * identified by its in-app purchase id; endTrialMode and cleanTrialModeGarbage undo the settings,
 * downloads and flag.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.content.DialogInterface;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NtTrialManager {

    /**
     * Status codes passed to BeginTrialModeListener.onComplete. beginTrialModeInternal can also
     * return -1, which is never passed to the listener and means the confirmation dialog reports
     * the status later.
     */
    public class BeginStatus {
        public static final int START = 0;         // Trial Mode開始
        public static final int CANCEL = 1;        // Trial Modeキャンセル
        public static final int ALREADY_STARTED = 2; // すでにTrial Mode中に選択された製品
    }

    /**
     * Keys of a trial dictionary; purchaseProductFromTrialMode casts the TYPE value to ProductType
     * and the PRODUCT_ID value to String, so entries must hold those types.
     */
    public static final String TRIALDIC_KEY_TYPE = "type";
    public static final String TRIALDIC_KEY_PRODUCT_ID = "product_id";
    public static final String TRIALDIC_KEY_PRICE = "price";
    public static final String TRIALDIC_KEY_PRODUCT_NAME = "product_name";

    /**
     * The in-app purchase id is what identifies a tried product: duplicates are refused by it and
     * entries are looked up and removed by it.
     */
    public static final String TRIALDIC_KEY_INAPPPURCHASE_ID = "inapp_id";
    /**
     * Settings type that holds the cloned pen settings during a trial; both endTrialMode and
     * cleanTrialModeGarbage reset this type.
     */
    public static final String TRIAL_PEN_SETTINGS_TYPE = "MMJNtPenSettings.trial";

    /**
     * Kind of tried product. purchaseProductFromTrialMode has a purchase step only for ITEM, SHEET
     * and NOTE; any other kind just gets the purchased message and is removed from the session.
     */
    public enum ProductType {
        FUNCTION,
        // Spin button command
        // SpinButtonコマンド
        ITEM,
        // Sheet template
        SHEET,
        // Note template
        NOTE,
        // Pen settings
        // ペン設定
        PEN,
        // Ink
        INK
        
    }

    /**
     * Receives a BeginStatus value, either synchronously from beginTrialMode or later from the
     * confirmation dialog's click handler.
     */
    public interface BeginTrialModeListener {
        void onComplete(int status);
    }
    
    /**
     * Created eagerly when the class loads, so getInstance normally returns this object; it only
     * builds a new one if the field is null.
     */
    private static NtTrialManager s_sharedInstance = new NtTrialManager();

    /**
     * In-memory flag; the persisted "TrialMode" user default mirrors it, so cleanTrialModeGarbage
     * can still clean up when a fresh instance starts with this flag false.
     */
    private boolean m_isTrialMode;
    /**
     * One map per tried product, in the order they were added; the same map objects are handed to
     * the trial bar, and removeTryingProductDic removes the first entry equal to the given map.
     */
    private List<Map<String, Object>> m_trialDicArray;

    private NtTrialManager() {
        m_isTrialMode = false;
        m_trialDicArray = new ArrayList<Map<String, Object>>();
    }

    public static NtTrialManager getInstance() {
        if (s_sharedInstance == null) {
            s_sharedInstance = new NtTrialManager();
        }
        return s_sharedInstance;
    }

    public boolean isTrialMode() {
        return m_isTrialMode;
    }

    /**
     * Reports the internal result at once unless it is -1, in which case the dialog callback calls
     * the listener instead. For example, trying an id already in the list returns ALREADY_STARTED
     * (2) and the listener gets 2 immediately.
     */
    public void beginTrialMode(final Map<String, Object> trialDic, final BeginTrialModeListener listener) {
        int ret = beginTrialModeInternal(trialDic, listener);
        if (ret >= 0 && listener != null) {
            listener.onComplete(ret);
        }
    }

    /**
     * Returns a BeginStatus code, or -1 when the dialog will answer. trialDic must not be null,
     * because its inapp id is read without a check.
     */
    private int beginTrialModeInternal(final Map<String, Object> trialDic, final BeginTrialModeListener listener){
        
        final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        final NtEditorWindowController editor = NtEditorWindowController.getInstance();
        // Refuses with CANCEL when the current activity is not the editor while an editor
        // controller exists.
        if(!(activity instanceof EditorActivity) && (editor != null)){
            return BeginStatus.CANCEL;
        }
        
        // 引数で渡されたtrialDicが示す課金IDを取り出します
        final String inAppId = (String)trialDic.get(TRIALDIC_KEY_INAPPPURCHASE_ID);
        // A dictionary with no inapp id could not be tracked, unlocked or found later, so it is
        // refused.
        if(inAppId == null){
            return BeginStatus.CANCEL;
        }

        // trial modeスタート済みの場合
        if (isTrialMode()) {
            // 追加しようとする購入IDを使って、すでにtrial modeで試用中のものなのかチェックします
            if(isTryingProduct(inAppId)){
                // Already-tried ids are not added again, which keeps each id at most once in
                // m_trialDicArray.
                return BeginStatus.ALREADY_STARTED;
            }
            // 試用中の製品リストに追加します
            m_trialDicArray.add(trialDic);
            
            // ここに機能のロック解除も記載します
            LbInAppPurchaseManager.unlockFunction(inAppId);
            
            // In a running session there is no dialog and no document close: the product is only
            // added, unlocked and listed in the bar.
            editor.getTrialModeBar().appendProductList(trialDic);
        }
        else {
            // The first product needs confirmation, so this path returns -1 and the listener is
            // called from onClick with either CANCEL or START.
            CmUtils.yesNoDialog(R.string.Library_Store_Trial_Msg, R.string.Library_Store_Trial_Title,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              // キャンセルボタンなら何もせず終わります
                              if (which == DialogInterface.BUTTON_NEGATIVE) {
                                  if (listener != null) {
                                      listener.onComplete(BeginStatus.CANCEL);
                                  }
                              } else {
                                  
                                  // まず最初に編集画面を閉じます
                                  closeDocument();
                                  
                                  // The current pen settings are cloned under
                                  // TRIAL_PEN_SETTINGS_TYPE, which endTrialMode and
                                  // cleanTrialModeGarbage reset. If no pen settings model exists,
                                  // nothing is cloned and the trial still starts.
                                  NtSystemSettings systemSettings = NtSystemSettings.getInstance();
                                  
                                  // ペンのsettingsをコピーします
                                  IModel penSettingsModel = systemSettings.settingsModelForType("MMJNtPenSettings");
                                  if(penSettingsModel != null){
                                      IModel trialPenSettingsModel = ModelUtils.cloneModel(penSettingsModel);
                                      systemSettings.replaceSettingsModel(trialPenSettingsModel, TRIAL_PEN_SETTINGS_TYPE);
                                  }
                                  
                                  // The flag is persisted before the in-memory state changes, so a
                                  // session cut off after this point is still found by
                                  // cleanTrialModeGarbage.
                                  NtUserDefaults.getInstance().setValue("TrialMode", true);
                                  
                                  // trial modeスタートします
                                  m_isTrialMode = true;

                                  m_trialDicArray.add(trialDic);

                                  // ここに機能のロック解除も記載します
                                  LbInAppPurchaseManager.unlockFunction(inAppId);

                                  // Send is disabled for the whole trial; endTrialModeUI sets it
                                  // back to AUTO.
                                  editor.getCommandManager().enableCommand(NtCommand.CMD_SEND, NtCommandManager.Grayout.DISABLE);
                                  editor.getTrialModeBar().appendProductList(trialDic);
                                  editor.showTrialModeBar(true);
                                  // Uses the activity captured when beginTrialMode was called, not
                                  // the one current at click time.
                                  editor.notifyTitleUpdated(activity.getResources().getString(R.string.Trial_Document_Title));
                                  
          
                                  if(listener != null){
                                      listener.onComplete(BeginStatus.START);
                                  }
                              }
                          }
                      },
                      true);
            // the listener is notified from the dialog
            return -1;
        }
        // Reached only on the running-session path, after the new product was added.
        return BeginStatus.START;
    }

    public List<Map<String, Object>> getTrialDicArray() {
        return m_trialDicArray;
    }

    /**
     * Saves or discards and then closes the editor's current document on a background task, using
     * the document's controller context. It returns without doing anything when there is no editor
     * or no document.
     */
    void closeDocument(){
        
        final NtEditorWindowController window = NtEditorWindowController.getInstance();
        if(window == null){
            return;
        }
        final NtDocument document = window.getDocument();
        if(document == null){
            return;
        }
        
        ControllerContext context = document.createControllerContext(null);
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                
                NtNoteController noteController = document.getMainSheet();
                // Text tool mode is switched to pen before the models are saved.
                if(noteController.getToolMode() == NtDocument.ToolMode.TEXT){
                    noteController.changeToolModeInConsiderationOfTextMode(NtDocument.ToolMode.PEN);
                }
                
                
                NtDocumentEditor documentEditor = document.getDocumentEditor();
                IModelManager modelManager = null;
                if(documentEditor != null){
                    modelManager = documentEditor.getModelManager();
                }
                boolean doSave = false;
                // doSave is true when there is something to undo or the document is marked to save
                // on end; only then is the thumbnail refreshed and the close mode Save. For
                // example, a document with no edits and no save-on-end flag is closed with
                // Discard.
                if (documentEditor != null && (modelManager != null)) {
                    doSave = modelManager.canUndo() || document.isSaveOnEnd();
                    // サムネイル更新
                    if (doSave) {
                        document.updateCurrentPageThumbnail();
                    }
                }
                
                // データさぶみっと
                document.saveModels();
    
                CmLog.debug("MMJNtTrialManager closeDocument: doSave = %s", doSave ? "true" : "false");
                // A separate editor, opened from the current one's state, is the object that both
                // document managers close.
                NtDocumentEditor documentEditorForSave = new NtDocumentEditor();
                documentEditorForSave.openStateFileForTrialModeSpecial(documentEditor);
                
                
                // sync document
                
                String driveId = documentEditor.getDriveID();
                // A drive-backed document is also closed through that drive's document manager.
                // Failures are shown by CabinetUtils on whatever activity is current at that time,
                // and the local close below runs in either case.
                if (driveId != null && !driveId.isEmpty()) {
                    SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                    sdDocMan.closeDocument(
                            documentEditorForSave,
                            doSave ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard,
                                    null,
                                    new SdFailureBlock(){
                        @Override
                        public Void call() throws Exception {
                            Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                            CabinetUtils.sdErrorAnalize(activity, getArgument()); 
                            return null;
                        }

                    });
                    
                }
    
    
                // 通常の書き込み
                
    
    
                DmDocumentManager dm = DmDocumentManager.getInstance();
                // Failures of the local close are logged and not thrown further, because this code
                // runs inside the background task.
                try {
                    dm.closeDocument(
                            documentEditorForSave,
                            doSave ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard);
                } catch (Exception ex) {
                    CmLog.error(ex);
                }
                
    
            };
        }, context, null);
    }
    
    /**
     * The trial bar is hidden and emptied only when the editor has a page, while Send is set back
     * to AUTO whenever an editor exists. With no editor, the method does nothing.
     */
    public void endTrialModeUI() {
        NtEditorWindowController editor = NtEditorWindowController.getInstance();
        if(editor != null && editor.getEditorPage() != null){
            editor.hideTrialModeBar(true);
            editor.getTrialModeBar().resetProductList();
        }

        if(editor != null){
            editor.getCommandManager().enableCommand(NtCommand.CMD_SEND, NtCommandManager.Grayout.AUTO);
        }
    }

    /**
     * Clears the UI first, then the in-memory session, then the trial pen settings and the trial
     * downloads. The persisted flag is removed last, so an interrupted end can still be finished
     * by cleanTrialModeGarbage.
     */
    public void endTrialMode() {

        endTrialModeUI();
        
        m_isTrialMode = false;
        m_trialDicArray.clear();
        
        NtSystemSettings ss = NtSystemSettings.getInstance();
        ss.resetSettings(TRIAL_PEN_SETTINGS_TYPE);
        ss.cleanup(new ModelManagerCleanupContext());

        removeDownloadedContents();
        
        NtUserDefaults.getInstance().removeValue("TrialMode");
        
    }
    
    /**
     * Runs only when the persisted "TrialMode" flag is true. Unlike endTrialMode, it does not
     * touch the in-memory flag, the product list or the trial bar, and it also clears the current
     * editing state through NtDocumentEditor.
     */
    public void cleanTrialModeGarbage() {
        if(NtUserDefaults.getInstance().getBoolValue("TrialMode", false) == false)
            return;
        
        NtDocumentEditor.cleanCurrentEditing();

        NtSystemSettings ss = NtSystemSettings.getInstance();
        ss.resetSettings(TRIAL_PEN_SETTINGS_TYPE);
        ss.cleanup(new ModelManagerCleanupContext());
        
        removeDownloadedContents();
        NtUserDefaults.getInstance().removeValue("TrialMode");
    }

    /**
     * Deletes trial spin-button items, sheet templates and note templates through their library
     * managers; this method has no step for any other product kind.
     */
    void removeDownloadedContents() {
        
        // Remove Item(Spin button command)
        LbLibraryItemManager lbLiMan = LbLibraryItemManager.getInstance();
        lbLiMan.cleanupTrialItem();
        // Remove Sheets
        LbLibrarySheetTemplateManager lbLsheetMan=LbLibrarySheetTemplateManager.getInstance();
        lbLsheetMan.cleanupTrialSheetTemplate();
        // Remove Notes
        LbLibraryDocumentTemplateManager lbLidocMan=LbLibraryDocumentTemplateManager.getInstance();
        lbLidocMan.cleanupTrialDocumentTemplate();
    }

    /**
     * Linear search by inapp id. It returns false for a null id, and outside trial mode even if
     * the list still has entries.
     */
    public boolean isTryingProduct(String inAppId) {
        if (inAppId == null || !isTrialMode()) {
            return false;
        }

        for (int i = 0; i < m_trialDicArray.size(); i++) {
            
            Map<String, Object> trialDic = m_trialDicArray.get(i);
            String id = (String)trialDic.get(TRIALDIC_KEY_INAPPPURCHASE_ID);
            if(id != null && inAppId.equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry with a matching id, which is enough because
     * beginTrialModeInternal refuses duplicate ids.
     */
    public void removeTryingProduct(String inAppId) {
        if (inAppId == null || !isTrialMode()) {
            return;
        }

        for (int i = 0; i < m_trialDicArray.size(); i++) {
            
            Map<String, Object> trialDic = m_trialDicArray.get(i);
            String id = (String)trialDic.get(TRIALDIC_KEY_INAPPPURCHASE_ID);
            if(id != null && inAppId.equals(id)){
                removeTryingProductDic(trialDic);
                return;
            }
        }
    }
    
    /**
     * Keeps the list and the trial bar in step; the bar is only updated when an editor exists.
     */
    void removeTryingProductDic(Map<String, Object> trialDic) {
            
        m_trialDicArray.remove(trialDic);
        
        NtEditorWindowController editor = NtEditorWindowController.getInstance();
        if(editor != null){
            editor.getTrialModeBar().removeProductList(trialDic);
        }
    }
    
    /**
     * Finds the entry for the id, turns its trial content into purchased content according to its
     * type, shows the purchased message and removes it from the session. Trial mode stays on even
     * when this removes the last product.
     */
    public void purchaseProductFromTrialMode(String inAppId) {
        if (inAppId == null || !isTrialMode()) {
            return;
        }
        
        Map<String, Object> trialDic = null;
        for (Map<String, Object> tempDic : m_trialDicArray) {
            String id = (String)tempDic.get(TRIALDIC_KEY_INAPPPURCHASE_ID);
            if(id != null && inAppId.equals(id)){
                trialDic = tempDic;
                break;
            }
        }

        if(trialDic != null){

            boolean showMsg = true;
            switch((ProductType)trialDic.get(TRIALDIC_KEY_TYPE)){
                case ITEM:{
                    String productId = (String)trialDic.get(TRIALDIC_KEY_PRODUCT_ID);
                    if(productId != null){
                        LbLibraryItemManager.getInstance().purchaseTrialItem(productId);
                    }
                    break;
                }
                case SHEET:{
                    String productId = (String)trialDic.get(TRIALDIC_KEY_PRODUCT_ID);
                    if(productId != null){
                        LbLibrarySheetTemplateManager.getInstance().purchaseTrialSheetTemplate(productId);
                    }
                    break;
                }
                case NOTE:{
                    String productId = (String)trialDic.get(TRIALDIC_KEY_PRODUCT_ID);
                    if(productId != null){
                        LbLibraryDocumentTemplateManager.getInstance().purchaseTrialDocumentTemplate(productId);
                    }
                    break;
                }
                default:{
                    break;
                }
            }
            if(showMsg){
                LbInAppPurchaseUtils.showPurchasedMessage();
            }

            removeTryingProductDic(trialDic);
        }

    }
    
    
}
