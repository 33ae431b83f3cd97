/*
 * Represents one open note on top of DfDocument. init takes the model from the NtDocumentEditor,
 * creates the tag and recordings managers (plus a direction manager for atshare notes), builds the
 * controller tree and registers for idle calls; destroy releases them in reverse. Edits go through
 * beginEdit and endEdit, which push undo entries, set the save-on-end flag and debounce a
 * background auto-save guarded by _autoSaveLock. Title, tags and dates come from the editor's
 * metadata, while the save-on-end flag and password hash are properties of the root model. Static
 * helpers export the model to zipped XML and import an archive as a new note.
 */
package com.zenvitec.nt;

import android.content.Context;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.ct.CtConstants;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtFactory;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.attachments.CvAttachmentsDef;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestDef;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteDef;
import com.zenvitec.cv.xml.voice.CvRecordingsDef;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelModuleInfo;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * 編集中のノート1冊分。NtDocumentEditorが開いたモデルからコントローラーツリーを組み立て、
 * undo, 保存, メタデータ, パスワード, 書き出し・読み込みを受け持つ。
 */
public class NtDocument extends DfDocument implements CmTaskManager.IOnIdleProcess {

    public enum EditMode {
        EDITMODE(0), VIEWMODE(1), LASERMODE(2);

        private final int _value;
        private EditMode(int value) { _value = value; }
        public int intValue() { return _value; }
        /**
         * Scans the constants linearly; any unmatched number, not only -1, gives EDITMODE, so a
         * stored value never makes this throw.
         */
        public static EditMode valueOf(int value) {
            for (EditMode mode : values()) {
                if (mode._value == value) return mode;
            }
            return EDITMODE; // 未設定(-1)は編集モード
        }
    }

    public enum ToolMode {
        NONE(0), PEN(1), ERASER(2), SELECT(3), TEXT(4);

        private final int _value;
        private ToolMode(int value) { _value = value; }
        public int intValue() { return _value; }
        /**
         * Same lookup as EditMode: an unknown number such as 7 yields NONE rather than an
         * exception.
         */
        public static ToolMode valueOf(int value) {
            for (ToolMode mode : values()) {
                if (mode._value == value) return mode;
            }
            return NONE; // 未設定(-1)はNONE (getToolModeがペンとする)
        }
    }

    // プロトコルバージョン3(Azami)環境で作られたドキュメント形式を使うかどうか
    private static final String MODELPROP_PASSWORD = "password";
    /**
     * Key of the root-model property that holds the edit-status sub-model where the save-on-end
     * flag is kept.
     */
    private static final String MODELPROP_EDITSTATUS = "?editstatus";
    /**
     * MIME type that marks a document as collaborative; isCollabo compares the editor's mimeType
     * metadata with it.
     */
    private static final String MIMETYPE_ATSHARE = "application/vnd.zenvitec.model.atshare";
    /**
     * layerType value of the layers that attachment collection skips when private layers are
     * excluded.
     */
    private static final String LAYERTYPE_PRIVATE = "system:private";
    /**
     * Limit applied by getValidDocumentTitle, counted in Java chars.
     */
    private static final int TITLE_MAX_LENGTH = 64;

    private final NtDocumentEditor _documentEditor;
    private final NtEditorWindowController _windowController;
    private final Context _androidContext;
    private INtOwnerView _ownerView;
    /**
     * Password-based encryptor shared with the document editor; setPassword and clearPassword
     * replace or clear it and push the change to the editor.
     */
    private PBE _encryptor;
    private NsDirectionManager _directionManager;
    private CtDocTagManager _docTagManager;
    private VcRecordingsManager _recordingsManager;

    // auto save
    private final Object _autoSaveLock = new Object();
    /**
     * Nesting depth of suppressAutoSave calls; auto-save is scheduled only while this is 0.
     */
    private int _autoSaveSuppressCount = 0;
    /**
     * The pending background save, or null; it is replaced on each reschedule, so only the latest
     * request runs.
     */
    private ScheduledFuture<?> _autoSaveTask = null;

    public NtDocument(NtDocumentEditor documentEditor, NtEditorWindowController windowController, Context androidContext) {
        _documentEditor = documentEditor;
        _windowController = windowController;
        _androidContext = androidContext;
        // Starts from the encryptor the editor already holds, so an opened password note keeps its
        // key.
        _encryptor = documentEditor.getEncryptor();
    }

    /**
     * コントローラーツリーを組み立てる。ドキュメントの管理クラス(タグ, 録音, 指示)は
     * ツリーより先に作る: コントローラーが初期化中に参照するため。
     */
    public void init(INtOwnerView ownerView, SizeF displaySize, NtEditorWindowController.EditOperation editOperation) {
        // A document editor without a loaded model cannot back a note, so init fails with AP0050
        // before any state is touched.
        IModelManager modelManager = _documentEditor.getModelManager();
        if (modelManager == null) {
            throw new CmException("AP0050", "document editor has no model.");
        }
        _ownerView = ownerView;
        _modelManager = modelManager;
        // テンプレートから作ったばかりのノートは、用紙を画面に合わせる(autoPaper)
        _fromTemplate = (editOperation == NtEditorWindowController.EditOperation.New
                || editOperation == NtEditorWindowController.EditOperation.CopyFromTemplate);

        IModel rootModel = modelManager.getRootModel();
        // Undo performers are registered before the controller tree exists; destroy unregisters
        // them only when _modelManager was set.
        NtFactoryMaps.registerUndoPerformers(this, true);
        _docTagManager = CtFactory.instance().createDocTagManager(rootModel, getDocumentID());
        _recordingsManager = new VcRecordingsManager(rootModel, editOperation);
        // Only collaborative (atshare) documents get a direction manager, and the tag manager is
        // connected to it under CT_TAG_MANAGER_HANDLER_ID.
        if (isCollabo()) {
            _directionManager = new NsDirectionManager(this);
            _docTagManager.makeDirectable(_directionManager, CtConstants.CT_TAG_MANAGER_HANDLER_ID);
        }

        super.init(ownerView, modelManager, NtFactoryMaps.createControllerFactory(),
                NtFactoryMaps.createDocumentSettingsFactory(), displaySize, null);

        // getMainSheet reads the root controller, which exists only once super.init has built the
        // tree.
        getMainSheet().initSheet(editOperation);
        updateUndoRedoCommandState();
        // Registered last so that onIdle never reaches a half-built sheet; destroy removes this
        // listener first.
        CmTaskManager.getInstance().addOnIdleListener(this);
    }

    /** アイドル時: 録音のアップロード・ダウンロードとタイトル送信 */
    @Override
    public void onIdle() {
        getMainSheet().getRecordingsController().onIdle(this);
    }

    @Override
    public void destroy() {
        // Idle callbacks stop first so that onIdle cannot run against a tree that is being torn
        // down.
        CmTaskManager.getInstance().removeOnIdleListener(this);
        synchronized (_autoSaveLock) {
            if (_autoSaveTask != null) {
                // cancel(false) only stops a save that has not started; a save already running
                // finishes saveModels.
                _autoSaveTask.cancel(false);
                _autoSaveTask = null;
            }
        }
        // _modelManager is set in init only after its null check, so unregistering is skipped when
        // init never got that far, as when openDocument destroys a document that failed to
        // initialise.
        if (_modelManager != null) {
            NtFactoryMaps.registerUndoPerformers(this, false);
        }
        // The managers are released after the controller tree, the reverse of init, which creates
        // them before it.
        super.destroy();
        if (_docTagManager != null) {
            // The tag manager is unhooked from the direction manager before that manager is
            // disposed below.
            _docTagManager.unmakeDirectable();
            _docTagManager.close();
            _docTagManager = null;
        }
        if (_recordingsManager != null) {
            _recordingsManager.destroy();
            _recordingsManager = null;
        }
        if (_directionManager != null) {
            _directionManager.dispose();
            _directionManager = null;
        }
        _ownerView = null;
    }

    @Override
    public Context getAndroidContext() {
        return _androidContext;
    }

    public INtOwnerView getOwnerView() {
        return _ownerView;
    }

    //--------------------------------------------------------------------------------
    // managers

    public NtNoteController getMainSheet() {
        // Casts the root controller that super.init creates; before init this returns null.
        return (NtNoteController)_rootController;
    }

    public INtAppFrame getAppFrame() {
        return getMainSheet();
    }

    public NtEditorWindowController getWindowController() {
        return _windowController;
    }

    public NtCommandManager getCommandManager() {
        // The command manager and the editor delegate both come from the window controller, and
        // both are null when the document has no window controller.
        return _windowController != null ? _windowController.getCommandManager() : null;
    }

    public INtEditor getEditorDelegate() {
        return _windowController != null ? _windowController.getEditorDelegate() : null;
    }

    public NsDirectionManager getDirectionManager() {
        return _directionManager;
    }

    public CtDocTagManager getDocTagManager() {
        return _docTagManager;
    }

    public VcRecordingsManager getRecordingsManager() {
        return _recordingsManager;
    }

    public NtDocumentEditor getDocumentEditor() {
        return _documentEditor;
    }

    //--------------------------------------------------------------------------------
    // undo

    public EditContext beginEdit(Object info) {
        // Starts a context that collects undo entries; each beginEdit must be paired with endEdit,
        // which moves the collected undo into the model manager.
        EditContext edit = new EditContext();
        edit.setExtraInfo(info);
        return edit;
    }

    /**
     * 編集中にたまったundoをモデルマネージャーに積む。有意なundoが無ければ何もしない。
     */
    public void endEdit(EditContext edit) {
        // detachUndo takes the collected undo out of the context. Null means the edit changed
        // nothing worth undoing, so neither the save flag nor auto-save is touched.
        IModel undo = edit.detachUndo();
        if (undo != null && _modelManager != null) {
            _modelManager.addUndo(undo);
            setSaveOnEnd(true);
            synchronized (_autoSaveLock) {
                // scheduleAutoSave must be called with the lock held. Each edit restarts the 5000
                // ms countdown, so a burst of edits produces one save 5 s after the last edit.
                scheduleAutoSave(AUTOSAVE_DELAY);
            }
        }
        // Runs even for an empty edit, so the buttons follow the model manager's current canUndo
        // and canRedo.
        updateUndoRedoCommandState();
    }

    public void clearUndo() {
        if (_modelManager != null) {
            _modelManager.clearAllUndo();
        }
        updateUndoRedoCommandState();
    }

    public void updateUndoRedoCommandState() {
        NtCommandManager commandManager = getCommandManager();
        // Without a window controller or a model there are no buttons to update, so nothing
        // happens.
        if (commandManager == null || _modelManager == null) {
            return;
        }
        commandManager.enableCommand(NtCommand.CMD_UNDO, _modelManager.canUndo() ? NtCommandManager.Grayout.ENABLE : NtCommandManager.Grayout.DISABLE);
        commandManager.enableCommand(NtCommand.CMD_REDO, _modelManager.canRedo() ? NtCommandManager.Grayout.ENABLE : NtCommandManager.Grayout.DISABLE);
    }

    //--------------------------------------------------------------------------------
    // save

    private static final int AUTOSAVE_DELAY = 5000;

    public static boolean isSaveOnEnd(IModelManager modelManager) {
        // The flag is read from the edit-status sub-model; a missing sub-model or a missing
        // property reads as false.
        IModel editStatus = modelManager.getRootModel().getPropertyAsModel(MODELPROP_EDITSTATUS);
        return editStatus != null && editStatus.getPropertyAsBool(NtDocumentEditor.MMJNT_MODELPROP_FREENOTEEDITSTATUS_IS_SAVE_ON_END, false);
    }

    public static void setSaveOnEnd(IModelManager modelManager, boolean saveOnEnd) {
        IModel rootModel = modelManager.getRootModel();
        IModel editStatus = rootModel.getPropertyAsModel(MODELPROP_EDITSTATUS);
        // The edit-status sub-model is created on first write, so reading before any write never
        // creates it.
        if (editStatus == null) {
            editStatus = modelManager.newModel(NtDocumentEditor.MMJNT_MODELTYPE_FREENOTEEDITSTATUS);
            rootModel.setProperty(MODELPROP_EDITSTATUS, editStatus);
        }
        editStatus.setProperty(NtDocumentEditor.MMJNT_MODELPROP_FREENOTEEDITSTATUS_IS_SAVE_ON_END, saveOnEnd);
    }

    public boolean isSaveOnEnd() {
        // Returns false when there is no model manager yet, instead of failing.
        return _modelManager != null && isSaveOnEnd(_modelManager);
    }

    public void setSaveOnEnd(boolean saveOnEnd) {
        if (_modelManager != null) {
            setSaveOnEnd(_modelManager, saveOnEnd);
        }
    }

    /** 自動保存を止める。permitAutoSaveと対で呼ぶ。 */
    public void suppressAutoSave() {
        // Suppression nests: each call adds one and cancels any pending save, so nothing is saved
        // until every suppress has been matched by permitAutoSave.
        synchronized (_autoSaveLock) {
            _autoSaveSuppressCount++;
            if (_autoSaveTask != null) {
                _autoSaveTask.cancel(false);
                _autoSaveTask = null;
            }
        }
    }

    /**
     * 自動保存を許可し、delayミリ秒後に編集状態をstateファイルへ書き出す。
     * suppressAutoSaveが残っている間は予約しない。
     */
    public void permitAutoSave(int delay) {
        synchronized (_autoSaveLock) {
            if (_autoSaveSuppressCount > 0) {
                // The count never goes below 0, so an unmatched permit simply schedules. Example:
                // two suppress calls then one permit leave 1 and schedule nothing; the second
                // permit brings 0 and schedules a save after delay ms.
                _autoSaveSuppressCount--;
            }
            scheduleAutoSave(delay);
        }
    }

    // _autoSaveLockを持って呼ぶ
    private void scheduleAutoSave(int delay) {
        // No save is scheduled while suppressed or before a model exists.
        if (_autoSaveSuppressCount > 0 || _modelManager == null) {
            return;
        }
        // The previous pending save is cancelled, so only the newest delay counts.
        if (_autoSaveTask != null) {
            _autoSaveTask.cancel(false);
        }
        _autoSaveTask = CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // The task clears its own handle and rechecks suppression under the lock, because
                // suppressAutoSave may have run between scheduling and this point. saveModels
                // itself runs outside the lock, so callers are not blocked while it saves.
                synchronized (_autoSaveLock) {
                    _autoSaveTask = null;
                    if (_autoSaveSuppressCount > 0) {
                        return;
                    }
                }
                saveModels();
            }
        }, delay, null);
    }

    public void updateCurrentPageThumbnail() {
        // Does nothing when there is no sheet or no current page.
        NtNoteController note = getMainSheet();
        NtPageController page = note != null ? note.getCurrentPage() : null;
        if (page != null) {
            page.updateThumbnail(false);
        }
    }

    //--------------------------------------------------------------------------------
    // document info

    public String getDocumentID() {
        return _documentEditor.getDocumentID();
    }

    public String getDriveID() {
        return _documentEditor.getDriveID();
    }

    public boolean isReadOnly() {
        return _documentEditor.isReadOnly();
    }

    public boolean isCollabo() {
        // Decided on every call from the editor's mimeType metadata, so it follows any later
        // change to that metadata.
        return MIMETYPE_ATSHARE.equals(_documentEditor.metaDataForKey("mimeType"));
    }

    /** プライベートレイヤーを描画対象にしているか */
    public boolean isPrivate() {
        NtNoteController note = getMainSheet();
        // A non-collaborative document never counts as private, whatever its target layer.
        return isCollabo() && note != null && note.getTargetLayerType() == NtNoteController.TargetLayerType.PRIVATE;
    }

    /** PDF書き出しはPDFページを描けないため、PDFユニットを含まないノートに限る。 */
    public boolean canCreatePdf() {
        // Walks the whole child-model tree from the root on each call. Any model of type $pdf
        // disables PDF creation, and having no model manager also gives false.
        return _modelManager != null && !containsModelType(_modelManager.getRootModel(), "$pdf");
    }

    /**
     * Depth-first over getChildModels only, so models held as properties are not visited; the walk
     * stops at the first match.
     */
    private static boolean containsModelType(IModel model, String modelType) {
        if (modelType.equals(model.getModelType())) {
            return true;
        }
        for (IModel child : model.getChildModels()) {
            if (containsModelType(child, modelType)) {
                return true;
            }
        }
        return false;
    }

    public String getDocumentTitle() {
        Object title = _documentEditor.metaDataForKey("title");
        // Non-string or missing metadata reads as an empty title.
        return title instanceof String ? (String)title : "";
    }

    public void setDocumentTitle(String title) {
        // Null or an unchanged title returns early, so setting the same title neither marks the
        // note for saving nor notifies the editor.
        if (title == null || title.equals(getDocumentTitle())) {
            return;
        }
        _documentEditor.setMetaData("title", title);
        setSaveOnEnd(true);
        INtEditor editor = getEditorDelegate();
        if (editor != null) {
            editor.notifyTitleUpdated(title);
        }
    }

    public String getDocumentTitleForFileName() {
        return getDocumentTitleForFileName(getDocumentTitle());
    }

    @SuppressWarnings("unchecked")
    public List<Object> getDocumentTags() {
        Object tags = _documentEditor.metaDataForKey("tags");
        // A missing or non-list value yields a fresh empty list that is not stored back, so adding
        // to it does not change the metadata.
        return tags instanceof List ? (List<Object>)tags : new ArrayList<Object>();
    }

    public void setDocumentTags(ArrayList<Object> tags) {
        _documentEditor.setMetaData("tags", tags);
        setSaveOnEnd(true);
    }

    public String getDocumentCreate() {
        return dateText(_documentEditor.metaDataForKey("create"));
    }

    public String getDocumentUpdate() {
        return dateText(_documentEditor.metaDataForKey("update"));
    }

    public Date getDocumentUpdateTime() {
        Object update = _documentEditor.metaDataForKey("update");
        // A missing update time reads as the current time; any other value is converted to a
        // number with a 0.0 default.
        return update != null ? DmUtils.dateFromNumber(CmUtils.toDouble(update, 0.0)) : new Date();
    }

    private static String dateText(Object value) {
        // A missing date becomes an empty string rather than a formatted zero time.
        if (value == null) {
            return "";
        }
        return TimeUtils.getDateTimeText(DmUtils.dateFromNumber(CmUtils.toDouble(value, 0.0)));
    }

    /**
     * タイトルに使えない文字(「¥」「/」)をreplacementに置き換え、最大文字数で切り詰める。
     */
    public static String getValidDocumentTitle(String title, String replacement) {
        if (title == null) {
            return null;
        }
        // Example: with replacement "_", "a/b" becomes "a_b", and a 70-char result is cut to its
        // first 64 chars.
        String result = title.replace("¥", replacement).replace("/", replacement);
        if (result.length() > TITLE_MAX_LENGTH) {
            result = result.substring(0, TITLE_MAX_LENGTH);
        }
        return result;
    }

    /** ファイル名に使えない文字を「_」に置き換えたタイトル。 */
    public static String getDocumentTitleForFileName(String title) {
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, vertical
        // bar, ¥ and control characters each become _, and then surrounding whitespace is trimmed.
        String name = (title == null) ? "" : title.replaceAll("[\\\\/:*?\"<>|¥\\p{Cntrl}]", "_").trim();
        // An empty name, or one that starts with a dot, gets a leading _, so null gives "_" and
        // ".memo" gives "_.memo".
        if (name.isEmpty() || name.startsWith(".")) {
            name = "_" + name;
        }
        return name;
    }

    //--------------------------------------------------------------------------------
    // Azami (protocol version 3) document format

    public static boolean isAzami() {
        NtUserDefaults ud = NtUserDefaults.getInstance();
        // Returns false when the defaults instance is missing, rather than the default value.
        return ud != null && ud.getBoolValue(NtUserDefaultsConstants.Keys.KEY_IS_AZAMI, NtUserDefaultsConstants.DefValues.DEFAULT_KEY_IS_AZAMI);
    }

    public static void setAsAzami() {
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.KEY_IS_AZAMI, true);
    }

    //--------------------------------------------------------------------------------
    // password

    public static String getPasswordHash(IModelManager modelManager) {
        // The hash lives as a root-model property; a missing or non-string value means no password
        // and reads as null.
        Object hash = modelManager.getRootModel().getPropertyAsObject(MODELPROP_PASSWORD);
        return hash instanceof String ? (String)hash : null;
    }

    public static void setPasswordHash(String hash, IModelManager modelManager) {
        modelManager.getRootModel().setPropertyWithObject(MODELPROP_PASSWORD, hash);
    }

    public PBE getEncryptor() {
        return _encryptor;
    }

    /** パスワードのハッシュ(未設定ならnull) */
    public String getPassword() {
        // Before a model manager is attached, the hash comes from the document editor instead.
        return _modelManager != null ? getPasswordHash(_modelManager) : _documentEditor.getHashedPassword();
    }

    public void setPassword(String password, String passwordHash) {
        setPasswordHash(passwordHash, _modelManager);
        if (_encryptor != null) {
            // The old encryptor is cleared before it is replaced, and the new one is handed to the
            // editor, so the editor and this document hold the same PBE.
            _encryptor.clear();
        }
        _encryptor = new PBE(password);
        _documentEditor.setEncryptor(_encryptor);
        setSaveOnEnd(true);
    }

    public void clearPassword() {
        // With no password set, this returns without marking the note for saving.
        if (getPassword() == null) {
            return;
        }
        setPasswordHash(null, _modelManager);
        if (_encryptor != null) {
            _encryptor.clear();
            _encryptor = null;
        }
        _documentEditor.setEncryptor(null);
        setSaveOnEnd(true);
    }

    //--------------------------------------------------------------------------------
    // export / import (zipped XML)

    /**
     * 書き出すページ(nullなら全ページ)が参照する添付物のチケットを集める。
     * includePrivateLayerがfalseならプライベートレイヤーの中身は数えない。
     * includeSettingsならページ以外(ドキュメント設定など)から参照されるものも含める。
     */
    public static HashSet<String> attachmentTicketsForExportingAsHayabusadoc(IModel rootModel, boolean includePrivateLayer,
            List<IModel> pageModels, boolean includeSettings, HashSet<String> backingSet) {
        // Results go into backingSet when one is given, so callers can accumulate tickets over
        // several calls; that same set is returned.
        HashSet<String> tickets = (backingSet != null) ? backingSet : new HashSet<String>();
        // A null pageModels means every child of the root model.
        List<IModel> pages = (pageModels != null) ? pageModels : rootModel.getChildModels();
        ArrayList<IModel> targets = new ArrayList<IModel>();
        for (IModel page : pages) {
            for (IModel layer : page.getChildModels()) {
                // A layer is skipped only when private layers are excluded and its layerType is
                // the private one; layers without a layerType are kept.
                if (!includePrivateLayer && LAYERTYPE_PRIVATE.equals(layer.getPropertyAsString("layerType"))) {
                    continue;
                }
                targets.add(layer);
            }
            // Model-valued properties of each page are scanned as well, so attachments referenced
            // outside the layers are also counted.
            for (String name : page.getAllPropertyNames()) {
                IModel prop = page.getPropertyAsModel(name);
                if (prop != null) {
                    targets.add(prop);
                }
            }
        }
        if (includeSettings) {
            for (String name : rootModel.getAllPropertyNames()) {
                IModel prop = rootModel.getPropertyAsModel(name);
                // The root's attachments model itself is excluded from the traversal; other
                // model-valued settings are included.
                if (prop != null && !AttachmentsManager.MODELTYPE_ATTACHMENTS.equals(prop.getModelType())) {
                    targets.add(prop);
                }
            }
        }
        AttachmentsManager.collectTicket(targets, NtFactoryMaps.createAttachmentsModelTraverser(),
                NtFactoryMaps.createAttachmentsModelVisitor(), tickets);
        return tickets;
    }

    /**
     * モデルをzipped XML (atdoc / atshare) に書き出す。
     *
     * @param options 変換オプション(添付チケットなど)。nullでもよい。
     * @param withGenerator 生成元(製品名・版)をマニフェストに書くか
     * @param generator 生成元の値。nullなら本アプリのもの
     * @param error 失敗時の理由を書き込む(nullでもよい)
     * @param pbe パスワード付きノートの暗号化
     * @param isCollabo atshareとして書き出す
     * @param includePrivateLayer プライベートレイヤーを書き出すか
     */
    public static boolean exportAsHayabusadoc(HashMap<String, Object> options, IModelManager modelManager, boolean withGenerator,
            File outputFile, Map<String, Object> generator, StringBuffer error, PBE pbe, INtProgressUI ui,
            boolean isCollabo, boolean includePrivateLayer) {
        // A caller-supplied map is used directly, so it receives the generator, drop-private and
        // ticket entries.
        HashMap<String, Object> opts = (options != null) ? options : new HashMap<String, Object>();
        if (withGenerator) {
            Map<String, Object> gen = generator;
            // With no generator given, one is built from the default model module info and the app
            // name resource.
            if (gen == null) {
                ModelModuleInfo info = ModelModuleInfo.getDefaultModelModuleInfo();
                gen = new HashMap<String, Object>();
                gen.put(CvDocManifestDef.OPTION_GENERATOR_PRODUCT, info.getProductName());
                gen.put(CvDocManifestDef.OPTION_GENERATOR_VERSION, info.getProductVersion());
                gen.put(CvDocManifestDef.OPTION_GENERATOR_NAME, CmUtils.loadString(R.string.app_name));
            }
            opts.put(CvDocManifestDef.OPTION_GENERATOR, gen);
        }
        // Stored as the negation: true tells the converter to drop private layers.
        opts.put(CvFreeNoteDef.OPTION_DROP_PRIVATE_LAYER, !includePrivateLayer);
        // Tickets are computed here only if the caller did not supply them; the instance overload
        // always supplies them.
        if (!opts.containsKey(CvAttachmentsDef.OPTION_ATTACHMENT_TICKETS)) {
            opts.put(CvAttachmentsDef.OPTION_ATTACHMENT_TICKETS,
                    attachmentTicketsForExportingAsHayabusadoc(modelManager.getRootModel(), includePrivateLayer, null, true, null));
        }
        // 書き出し先は作り直す
        CmUtils.deleteDirOrFile(outputFile);
        // The output kind follows isCollabo: AtCollabo for collaborative notes, Hayabusadoc
        // otherwise.
        CvResult.Export result = CvZippedXMLConvertUtils.exportModelManager(modelManager, outputFile,
                isCollabo ? CvZippedXMLKind.AtCollabo : CvZippedXMLKind.Hayabusadoc, opts, pbe, ui);
        if (result != CvResult.Export.Success) {
            CmLog.warn("exportAsHayabusadoc failed: %s", result.toString());
            // Only an empty buffer receives the message, so an error the caller has already
            // written is kept.
            if (error != null && error.length() == 0) {
                error.append(CmUtils.loadString(R.string.Msg_ExportError)).append(" (").append(result.toString()).append(")");
            }
            // Any partial output is deleted, so a failed export leaves no file behind.
            CmUtils.deleteDirOrFile(outputFile);
            return false;
        }
        return true;
    }

    /** 編集中のノートを書き出す。編集状態は書き出し前にstateへ反映する。 */
    public boolean exportAsHayabusadoc(File outputFile, Map<String, Object> generator, StringBuffer error, INtProgressUI ui,
            boolean withGenerator, boolean includePrivateLayer, VcRecordingsDef.VcConvOption recordings) {
        saveModels();
        HashMap<String, Object> options = new HashMap<String, Object>();
        // Tickets are computed for all pages with settings included and with includePrivateLayer
        // honoured, so the static overload does not compute them again.
        options.put(CvAttachmentsDef.OPTION_ATTACHMENT_TICKETS,
                attachmentTicketsForExportingAsHayabusadoc(_modelManager.getRootModel(), includePrivateLayer, null, true, null));
        options.put(CvRecordingsDef.OPTION_INCLUDED_RECORDINGS, recordings);
        return exportAsHayabusadoc(options, _modelManager, withGenerator, outputFile, generator, error,
                getEncryptor(), ui, isCollabo(), includePrivateLayer);
    }

    /**
     * zipped XMLを新しいノートとして取り込み、そのドキュメントIDを返す。
     *
     * @param tags 付けるタグ(nullなら書き出し元のタグ)
     * @param title タイトル(nullなら書き出し元のタイトル)
     * @param isCollabo atshareとして読む
     */
    public static String importHayabusaDoc(File inputFile, INtProgressUI ui, ArrayList<Object> tags, String title, boolean isCollabo) {
        // Every import uses this same temporary state file, which is deleted before the import and
        // again in the finally block, whether or not the import succeeds.
        File stateFile = new File(CmUtils.getTemporaryDataDirectory(), "import.state");
        CmUtils.deleteDirOrFile(stateFile);
        try {
            HashMap<String, Object> options = new HashMap<String, Object>();
            CvResult.Import result = CvZippedXMLConvertUtils.importArchivedDoc(inputFile, stateFile,
                    isCollabo ? CvZippedXMLKind.AtCollabo : CvZippedXMLKind.Hayabusadoc, options, ui);
            if (result != CvResult.Import.Success) {
                // A failed password raises AP0051 with the cancel error code, so callers can tell
                // it apart from other failures; every other unsuccessful result raises AP0052 with
                // the result name.
                if (result == CvResult.Import.FailPassword) {
                    throw new CmException("AP0051", "authentication is canceled.", NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                }
                throw new CmException("AP0052", "failed to import " + inputFile.getName() + " : " + result.toString());
            }
            if (title != null) {
                // A title override works by restoring the imported state, setting title in its
                // docMetaData sub-model and saving it back before storage. Without that sub-model,
                // the title is not applied and no error is raised.
                IModelManager modelManager = ModelManagerFactory.restoreModelManager(stateFile);
                try {
                    IModel meta = modelManager.getRootModel().getPropertyAsModel("docMetaData");
                    if (meta != null) {
                        meta.setProperty("title", title);
                    }
                    modelManager.ensureSavedToStateData(new com.zenvitec.df.model.ModelManagerSaveContext());
                } finally {
                    modelManager.close();
                }
            }
            // The state file is imported into storage with the given tags, and the new document ID
            // is returned.
            return DmDocumentManager.getInstance().importDocumentBinaryToStorageWithTags(stateFile, tags);
        } finally {
            CmUtils.deleteDirOrFile(stateFile);
        }
    }
}
