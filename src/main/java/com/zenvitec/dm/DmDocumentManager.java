/*
 * Singleton that coordinates the whole life of a stored document: it opens editors under
 * per-document id locks, and on close it builds a metadata row from the editor and saves metadata
 * and sync data through the metadata manager's transaction. It also copies, imports, exports,
 * trashes and deletes documents, and keeps tag and folder state in two places: the tagged-drive
 * database and the editor's "tags" metadata. Nearly every method synchronizes on the shared static
 * _lockObject, which guards the in-memory sets of new, updated and pending-sync document ids.
 * Every editor returned with its id lock held must be passed back to closeDocument so the lock is
 * released. Tag and folder calls first check that the tagged drive is initialized, and turn
 * TdErrorCode results into CmException with numeric codes.
 */
package com.zenvitec.dm;

import android.content.res.Resources;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.df.model.ModelManagerDataCompactor;
import com.zenvitec.dm.fw.DmEventDispatcher;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentContentsMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmSystemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentContentsMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.metadata.entity.DmSystemMetaData;
import com.zenvitec.dm.impl.sync.DmDocumentSyncInfo;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditorForReadonlyQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdDocumentManager;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.TdTaggedDriveDBManager;
import com.zenvitec.td.manager.TdTaggedDriveManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.td.manager.bean.TdTagOrderBean;
import com.zenvitec.td.manager.bean.TdUpdatableBeanBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor is private and the instance is created eagerly, so all callers share one set of
 * tracking maps and one current-folder tag list through getInstance.
 */
public class DmDocumentManager implements DmErrorCode
{
	/**
	 * These event names go to DmEventDispatcher with the document id under the "docId" key.
	 * CREATED and UPDATED come from fireEventCreateDocument, TRASHED from fireEventTrashDocument,
	 * and DELETED from deleteDocument.
	 */
	public static final String MMJDM_EVENT_DOCUMENT_CREATED = "MMJDM_EVENT_DOCUMENT_CREATED";
	public static final String MMJDM_EVENT_DOCUMENT_UPDATED = "MMJDM_EVENT_DOCUMENT_UPDATED";
	public static final String MMJDM_EVENT_DOCUMENT_TRASHED = "MMJDM_EVENT_DOCUMENT_TRASHED";
	public static final String MMJDM_EVENT_DOCUMENT_DELETED = "MMJDM_EVENT_DOCUMENT_DELETED";
	/**
	 * This is the single monitor behind every synchronized block in the class. Java monitors are
	 * reentrant, so a locked method can call other locked methods, as copyDocumentFromTemplate
	 * does through its overloads. The field is public, so other code can take the same monitor to
	 * serialize with these operations.
	 */
	public static final Object _lockObject = new Object();
	
	/**
	 * Created when the class is first loaded, so getInstance never returns null and needs no
	 * lazy-initialization guard.
	 */
	private static DmDocumentManager _instance = new DmDocumentManager();
	
	/**
	 * Folder name under the application cache directory, used only by
	 * exportDocumentBinaryFromStorage when compacting. The whole folder is deleted after each
	 * compacting export.
	 */
	private static final String DM_TEMPORARY_FOLDER = "dmTempFolder"; 

	/**
	 * Sync bookkeeping held in memory. Its "new" and "delete" entries are read by
	 * generateDocumentId, deleteDocument, saveSyncData and the tagging paths, and changed by
	 * moveToTrash, revertFromTrash and the import methods.
	 */
	private DmDocumentSyncInfo m_docSyncInfo = new DmDocumentSyncInfo();
	/**
	 * Used as a set: key and value are always the same id. saveDocumentMetaData adds an id when it
	 * saves a new document and removes it on a later update save. deleteDocument drops it, and
	 * clearNewDocumentIDs empties the map.
	 */
	private HashMap<String, String> m_newDocIds = new HashMap<String, String>();
	/**
	 * Ids whose metadata was saved as an update. This is also a key-equals-value set, filled by
	 * saveDocumentMetaData, trimmed by deleteDocument, and reported and cleared through
	 * getUpdatedDocumentIDs and clearUpdatedDocumentIDs.
	 */
	private HashMap<String, String> m_updateDocIds = new HashMap<String, String>();
	
	/**
	 * The folder tags of the last openNewDocument call. doInitMetaData copies them into a new
	 * document's "tags" metadata. Nothing resets the field afterwards, so a later template copy
	 * picks up whatever tags the most recent openNewDocument stored, which may be null.
	 */
	private ArrayList<Object>		m_currentFolderTags;
	
	private DmDocumentManager()
	{
		// nothing
	}

	public static DmDocumentManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * Marks a tagged-drive bean as changed before it is passed to a Td manager. lastUpdate is
	 * taken from DmUtils.nowDateAsNumber and converted back with dateFromNumber, the same numeric
	 * form the document metadata dates use.
	 */
	public static void setUpdateFlg(TdUpdatableBeanBase bean){
		bean.updateFlg = true;
		bean.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());		
	}

	// IDocumentManagerMethods
	
    public IDmDocumentEditor openDocument(String docId, DmDocumentManagerOpenMode mode) throws CmException
    {
        // メソッド未実装
        // 暫定処置
        return this.editDocument(docId);
    }

	/*
	 	@param editor:IDmDocumentEditor ドキュメント編集オブジェクト
	 	@param mode:DmDocumentManagerCloseMode ドキュメントCloseモード
	 	@return void
	 */
	public void closeDocument(IDmDocumentEditor editor, DmDocumentManagerCloseMode mode) throws CmException
	{
		//
		// ロック取得
		//
		synchronized (_lockObject)
		{
			//
			// Document ID取得
			//
			String docId = editor.getDocumentID();
			// A null id means nothing was locked under that id, so the method closes the editor
			// with Discard and returns before the try block. No unlockDocument call is needed or
			// made on this path.
			if ( docId == null ) {
				// docIdがnullだったらDiscardモードになる
				CmLog.warn("Save Document id is null. close with discard...");
				editor.closeInMode(DmDocumentManagerCloseMode.Discard);
				return;
			}
			// From here on, the finally clause releases the id lock taken by openNewDocument or
			// internalOpenDocument, whether or not the save succeeds.
			try
			{
				// Computed before anything is saved. It is true only while no metadata row exists
				// for the id, and the save below creates that row. Checking after the save would
				// report every document as existing, and new documents would never reach the
				// tagged drive.
				boolean isNewDoc = isNewOpenDocument(docId);
				
				//
				// モードに応じて処理を実施
				//
				if(DmDocumentManagerCloseMode.Discard == mode){
					// lastaccess is read before the editor is closed and converted from its
					// numeric form, with 0 as the default for values that cannot be parsed. Only
					// whether a date came back matters. internalOpenDocument and openNewDocument
					// always set it, so normally the stored row's last-access time is refreshed.
					Date lastaccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(editor
							.metaDataForKey("lastaccess"), 0d));

					// 変更を捨てる
					editor.closeInMode(mode);

					// Discard leaves the create and update dates of the stored row alone and
					// touches only the last-access time, with the current wall clock.
					if (lastaccessDate != null)
					{
						//
						// LastAccessの更新
						//
						DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
						// toMutableDocumentMeta returns null when the row is missing or has
						// another type, so a document that was never saved skips the refresh
						// instead of failing.
						DmDocumentMetaData docInfo = toMutableDocumentMeta(docMetaMgr.getMetaData(docId));
						if ( docInfo != null )
						{
							// This is the current time, not the lastaccess value read from the
							// editor. The editor value only decided whether to refresh.
							docInfo.setLastAccess(new Date(System.currentTimeMillis()));
							docMetaMgr.putMetaData(docInfo);
						}
					}
				} else {
					//
					// Update属性を設定
					//
					double nowDate = DmUtils.nowDateAsNumber();
					// Only Save stamps a fresh update date. Other non-Discard modes keep the
					// existing update date, and the two checks below fill a missing create or
					// update date with the same nowDate, so a first save gets equal create and
					// update values.
					if (DmDocumentManagerCloseMode.Save == mode) {
						editor.setMetaData("update", nowDate);
					}
					// Only fills a missing value. An existing create date, such as one copied from
					// a source document, is kept.
					if (editor.metaDataForKey("create") == null)
					{
						editor.setMetaData("create", nowDate);
					}
					if (editor.metaDataForKey("update") == null)
					{
						editor.setMetaData("update", nowDate);
					}
					//
					// LastAccessの設定
					//
					editor.setMetaData("lastaccess", null);
					
					//
					//  DocumentMetaを作成
					//
					final DmDocumentMetaData updateDocMeta = createDocMetaFromEditor(editor, docId);
					// A second final alias that the anonymous Callable below captures.
					final DmDocumentMetaData updateDocMetaFinal = updateDocMeta;

					//
					// トランザクションの開始
					//
					DmDocumentMetaDataManager metaMgr = DmDocumentMetaDataManager.getInstance();
					// One context serves the whole close. It goes into executeInTransaction and on
					// into saveDocumentMetaAndSyncData, so the sync-data write happens in the same
					// transaction. The metadata row itself is written with putMetaData, without
					// this context.
					final DmManagedObjectContext transactionContext = metaMgr.managedObjectContextForUpdate();
					DmManagedObjectRequest request = metaMgr.createMyFetchRequest();
	
					// Any exception thrown inside call() comes out of executeInTransaction and
					// reaches the catch below. That catch wraps it in CmException, and the finally
					// clause still unlocks the document.
					metaMgr.executeInTransaction(transactionContext, request, 
						new Callable<Void>(){
							public Void call() throws Exception
							{
								// Saves the metadata row, updates the new or updated id sets,
								// writes sync data and fires CREATED or UPDATED. It returns true
								// only if both writes succeed.
								boolean ret = saveDocumentMetaAndSyncData(docId, updateDocMetaFinal, isNewDoc, true, transactionContext);
								// When saving fails, thumbnails, the tagged-drive registration and
								// tag filtering are all skipped, but the editor is still closed in
								// the requested mode below.
								if (ret){
									// サムネイルの更新
									saveThumbnailsFromEditor(editor, docId);
									// A new document is registered in the tagged drive before its
									// tags are written, so setTagDocumentToTagggedDrive finds the
									// document. If the drive is not initialized, registration is
									// only logged and skipped.
									if(isNewDoc){
										if(!DmDocumentManager.isInitializedTaggedDrive()){
											CmLog.debug("taggeddrive.db is not initialized.");
										}
										else{
											TdDocumentManager.getInstance().addDocument(docId);
										}
									}
									
									// Keeps only tag ids that getTag can resolve. For example,
									// ["work","gone"] where only "work" exists becomes ["work"],
									// and that list is written back to both the editor and the
									// tagged drive. When the drive is not initialized, getTag
									// returns null for every tag, so the list becomes empty.
									Object tagIds = editor.metaDataForKey("tags");
									if(tagIds != null && tagIds instanceof ArrayList){
										ArrayList<Object> arr = new ArrayList<Object>();
										ArrayList<Object> tagIdsList = (ArrayList<Object>) tagIds;
										for(Object obj:tagIdsList){
											// Each entry is cast to String, so a list holding
											// other element types fails here and the close is
											// reported as an error.
											String tag = (String) obj;
											if(getTag(tag) != null){
												arr.add(tag);
											}
										}
										setTagToDocumentForEditor(editor, docId, arr);
										setTagDocumentToTagggedDrive(docId, arr);
									}
								}
								// The editor closes only after the filtered tag list is set on it,
								// so the saved contents carry the same tags as the tagged drive.
								editor.closeInMode(mode);
								return null;
							}
						}
					);
				}
			} catch (Exception ex) {
				// Every failure, including the wrapped exception from the transaction, leaves as
				// one CmException. The lock is released in finally either way.
				CmLog.error("[DmDocumentManager] :: ERROR Close Document: %s", ex.getMessage());
				throw new CmException("ERROR Close Document", ex);
			} finally {
				// Releases the lock taken when the editor was opened. After this call the same id
				// can be opened again.
				unlockDocument(docId);
			}
		}
	}

	
	/**
	 * Always returns null. No file is resolved for the id.
	 */
	public File localDocumentFile(String docId)
	{
		// TODO メソッド未実装
		// 暫定処置
		return null;
	}


	/*
	 	@param documentEditor:IDmDocumentEditor 
	 	@return void
	 */
	public void doInitMetaData(IDmDocumentEditor documentEditor) throws CmException
	{
		//
		// ロック取得
		//
		synchronized (_lockObject)
		{
			// Called on a freshly opened template copy. It resets the editor metadata so the copy
			// behaves like a brand-new note.
			try
			{
				//
				// 作成日時の取得
				//
				double nowDate = DmUtils.nowDateAsNumber();
				
				// Documentのタイトルを現在日時付きで設定
				String defaultTitle = NtDocument.getValidDocumentTitle(TimeUtils.getDateStringNowForTitle(), "-");
				// The title is built from the current date string and passed through
				// NtDocument.getValidDocumentTitle, with "-" as the second argument.
				documentEditor.setMetaData("title", defaultTitle);
				// テンプレートフラグはfalseにする
				documentEditor.setMetaData("template", false);
				// 作成日を現在日にする。
				documentEditor.setMetaData("create", nowDate);
				// 更新日を現在日にする。
				documentEditor.setMetaData("update", nowDate);
				// タグは空にする。
				ArrayList<Object> tags = new ArrayList<Object>();
				// The next line replaces this empty list with m_currentFolderTags, which is null
				// when no folder tags were stored. Callers that pass tags set them again
				// afterwards through setTagToDocumentForEditor.
				documentEditor.setMetaData("tags", tags);
				// 格納先が指定されていたらそこにタグ付けする。
				documentEditor.setMetaData("tags", m_currentFolderTags);
				
				
				//
				// 新規サムネイルを生成。
				//
				NtDocumentSettings docSettings = documentEditor.getDocumentSettings();
				// The thumbnail type is set to Auto and the stored image cleared, so the copy does
				// not keep the template's thumbnail image.
				docSettings.setThumbnailType( NtDocumentSettings.DocThumbnailType.Auto );
				docSettings.setThumbnail(null);
			}
			catch (Exception ex)
			{
				// Any failure while setting metadata or thumbnail settings is logged and rethrown
				// as CmException. No lock is taken here, so there is nothing to release.
				CmLog.error("[DmDocumentManager] :: ERROR doInitMetaData : %s", ex.getMessage());
				throw new CmException("ERROR doInitMetaData", ex);
			}
			finally
			{
			}
		}
	}
	
	/*
 		@param void
 		@return File DB格納先パス
	*/
	public static File taggedDriveDbFolderPath(){
		// Passes through to TdTaggedDriveDBManager, which owns the database location.
		return TdTaggedDriveDBManager.getInstance().getDbFolder();
	}
	
	/*
	 	@param void
	 	@return File DBファイルパス
	*/
	public static File taggedDriveDbFile(){
		// copyTaggedDriveDbFile copies the file that this call returns.
		return TdTaggedDriveDBManager.getInstance().getDbFile();
	}
	
    /**
     * Starts a new document that has no metadata row yet. closeDocument later sees it as new,
     * registers it in the tagged drive and fires CREATED.
     */
    public IDmDocumentEditor openNewDocument(ArrayList<Object> tags, String mimeType) throws CmException
    {
    	// Stores the caller's folder tags for doInitMetaData. The null assignment on this line is
    	// overwritten at once by the next line.
    	m_currentFolderTags = null;
		m_currentFolderTags = tags;
		
        //  新規IDでDocument編集ロックをかける
        final String docId = generateDocumentId();
        
        // The id comes from generateDocumentId, so no contents file exists and no delete is
        // pending for it. The lock still keeps a second open of the same id out until
        // closeDocument.
        if ( !lockDocument(docId) ) {
            throw new CmException( "DM0001", "failed to open document for locked:" + docId );
        }
        try
        {
            // エディターを作成
            final IDmDocumentEditor editor = new NtDocumentEditor();
            // Opens a new state file under the id with the caller's mimeType, which
            // createDocMetaFromEditor later copies into the metadata row.
            editor.openNewStateFile(docId, mimeType);

            //作成日時の取得
    		double nowDate = DmUtils.nowDateAsNumber();
            
            //作成日を現在日にする。
    		editor.setMetaData("create", nowDate);
            //アクセス日を現在日にする。
    		editor.setMetaData("lastaccess", nowDate);
            //tag付け
            //格納先が指定されている場合はタグ付けする
            if(tags != null){
            	// This only sets the editor's "tags" metadata. The tagged drive learns the tags
            	// when closeDocument saves the document.
            	setTagToDocumentForEditor(editor, docId, tags);
            }
            // The editor is returned with the id still locked. The caller must pass it to
            // closeDocument, or the id stays locked.
            return editor;
        }
        catch (Exception ex)
        {
            // Any failure after locking releases the lock here, because the caller never receives
            // an editor to close.
            unlockDocument(docId);
            CmLog.error("[DmDocumentManager] :: ERROR Open New Document: %s", ex.getMessage());
            throw new CmException("ERROR Open New Document", ex);
        }
        finally
        {
        }
    }
    
    /*
     	@param docId:String ドキュメントID
     	@param isReadonly:boolean 読み取り専用のクイック編集モードで開くならTrue 
     	@return IDmDocumentEditor ドキュメント編集オブジェクト
     */
	public IDmDocumentEditor internalOpenDocument(final String docId, boolean isReadonly) throws CmException
	{
		// When the lock is refused, the open fails with code 1004 before any file is touched.
		if ( !lockDocument(docId) ) {
			throw new CmException( "DM0001", "failed to open document for locked:" + docId, 1004);
		}
		try
		{
			// コンテンツデータの存在チェック
			// コンテンツデータがない場合はエラー
			if ( !DmDocumentContentsManager.getInstance().existsContentsData(docId, "contents.bin") ) {
				throw new CmException( "DM0001", "Document contents not found. :" + docId, 1005);
			}

			// The file path comes from the contents manager, which confirmed above that the file
			// exists.
			File contentsFile = new File(DmDocumentContentsManager.getInstance().getContentsFilePath(docId, "contents.bin"));
			IDmDocumentEditor editor;
			// The read-only quick editor does not write to the document contents (see
			// openReadOnlyQuickEditor). Both editor kinds keep the lock until closeDocument.
			if (isReadonly){
				// クイックモードを有効にする
				editor = openReadOnlyQuickEditor(docId, contentsFile);
			} else {
				// エディターをオープン
				editor = openEditor(docId, contentsFile);
			}

			// アクセス日を現在日にする。
			double nowDate = DmUtils.nowDateAsNumber();
			// Setting lastaccess here is what makes a later Discard close refresh the stored
			// last-access time. A Save close clears the value, so createDocMetaFromEditor uses the
			// current time instead.
			editor.setMetaData("lastaccess", nowDate);
			// The lock is still held. It is released only by closeDocument or by the failure path
			// below.
			return editor;
		}
		catch (Exception ex)
		{
			// Releases the lock when the contents are missing or the editor cannot be opened, and
			// wraps the failure in CmException.
			unlockDocument(docId);
			CmLog.error("[DmDocumentManager] :: ERROR Edit Document: %s", ex.getMessage());
			throw new CmException("ERROR Edit Document", ex);
		}
		finally {
		}
	}
	
	/**
	 * Opens a full editor. The caller owns the lock until closeDocument.
	 */
	public IDmDocumentEditor editDocument(final String docId) throws CmException
	{
		return internalOpenDocument(docId, false);
	}
	
	/**
	 * Opens the read-only quick editor with the same locking rules as editDocument.
	 */
	public IDmDocumentEditor quickViewDocument(final String docId) throws CmException
	{
		return internalOpenDocument(docId, true);
	}
	
	/**
	 * Copies the document with its tags and a duplicate-style title, then returns an editor on the
	 * copy. That editor's lock is held and must be closed.
	 */
	public IDmDocumentEditor copyDocument(final String docId) throws CmException
	{
		return copyDocument(docId, true, false);
	}
	
	/**
	 * With no drive id the copy is local. Otherwise the drive's document manager does the copy and
	 * reports back through success and failure callbacks.
	 */
	public IDmDocumentEditor copyDocument(final String driveId, final String docId) throws CmException{
		IDmDocumentEditor editor;
		if ( driveId == null) {
			editor = copyDocument(docId, true, false);
		}
		else {
			SdDriveDocumentManager sddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
			
			// Holds whichever callback result arrives: an editor or a DmSdException.
			final Mutable<Object> editorObj = new Mutable<Object>(null);
			
			// The holder is read as soon as editCopiedDocument returns, so only a callback that
			// has run by then is seen. If neither has run, the result is null and a null editor is
			// returned.
			sddmgr.editCopiedDocument(docId,
				new SdSuccessBlock(){
					@SuppressWarnings("unchecked")
					public Void call() throws Exception {
						Map<String, Object> dict = getArgument();
						editorObj.setValue(dict.get("editor"));
						return null;
					}
				},
				new SdFailureBlock(){
					public Void call() throws Exception {
						CmLog.error("NtEditorWindowController.handleCopyCurrentNote");

						// The failure is stored rather than thrown inside the callback. It is
						// thrown from this method after the call returns.
						editorObj.setValue(new DmSdException(getArgument(), "SdDriveDocumentManager.editCopiedDocument() error."));
						return null;
					}
				}
			);

			Object result = editorObj.getValue();
			
			// The stored exception is rethrown to the caller unchanged, with its SdError attached.
			if(result instanceof DmSdException){
				throw (DmSdException) result;
			}
			else{
				// The success value from the callback map's "editor" entry is cast to
				// NtDocumentEditor.
				editor = (NtDocumentEditor)result;
			}			
		}
		return editor;
	}
    
	/**
	 * asNew is true, so the copy gets a fresh create date and a template-formatted title when the
	 * source is a template. giveTag decides whether the source's tags are carried over.
	 */
	public IDmDocumentEditor copyDocumentAsNew(String docId, boolean giveTag) throws CmException
	{
		return copyDocument(docId, giveTag, true);
	}
	
	/**
	 * @param docId ドキュメントID
	 * @param tags タグ
     * @return IDmDocumentEditor 新規ドキュメント編集オブジェクト
	 */
	public IDmDocumentEditor copyDocumentAsNew(String docId, ArrayList<Object> tags)
	{
		// giveTag is false and the tags are given, so the copy's tags are cleared during the copy
		// and the given tags are applied afterwards with setTagToDocument.
		return copyDocument(docId, false, true, tags);
	}
	
	/**
	 * docIdのドキュメントをtagsに指定したタグが付いたノートとしてコピーする
	 * @param docId ドキュメントID
	 * @param tags タグ
     * @return String 新規ドキュメントID
	 */
	public String copyDocumentFile(final String docId, final ArrayList<Object> tags) throws CmException {
		// The copy runs under the class monitor with only the source id locked. The new id is
		// never locked here.
		synchronized (_lockObject) {
			CmLog.debug("[DmDocumentManager] :: START Copy Document File id:%s", docId);
			
			//
			// ロック取得
			//
			if ( !lockDocument(docId) ) {
				// A locked source fails with code 1004 before any new id is generated.
				throw new CmException( "DM0001", "failed to open document for locked:" + docId, 1004);
			}
			String newDocId = null;
			try {
				// A fresh id, checked against existing contents and pending deletes.
				newDocId = generateDocumentId();
				CmLog.info("Copy new document :%s", newDocId);
				
				
				DmDocumentMetaDataManager metaManager = DmDocumentMetaDataManager.getInstance();
				final DmManagedObjectContext transactionContext = metaManager.managedObjectContextForUpdate();
				DmManagedObjectRequest request = metaManager.createMyFetchRequest();
				final String newDocIdFinal = newDocId;
				
				try {
					// Metadata, contents, thumbnails and the metadata save all run inside one
					// callable. An exception from any of them leaves through the catch below.
					metaManager.executeInTransaction(transactionContext, request, new Callable<Void>() {
						public Void call() throws Exception {
							//Document Metaのコピー			
							boolean copyMetaRet = copyAllDocumentMeta(docId, newDocIdFinal, transactionContext);
							// copyAllDocumentMeta copies the metadata rows, adds new sync info and
							// registers the copy in the tagged drive. If it returns false, none of
							// the steps below run and no exception is thrown, so the new id is
							// still returned.
							if ( copyMetaRet) {						
								//Contentsのコピー
								DmDocumentContentsManager.getInstance().copyContentsData(docId, "contents.bin", newDocIdFinal, "contents.bin");
								//ThumbnailCacheのコピー
								DmDocumentThumbnailsCacheManager.getInstance().copyIconThumbnail(docId, newDocIdFinal);
								// Both the icon and the page thumbnails are copied, so the copy
								// shows previews without being opened.
								DmDocumentThumbnailsCacheManager.getInstance().copyPageThumbnails(docId, newDocIdFinal);
								
								//メタユーティリティの生成
								IDmDocumentEditor editor = openEditorForQuickEdit(newDocIdFinal);

								// The copy starts with no tags. The tags argument is applied after
								// the transaction, and the title is not changed here, unlike the
								// private copyDocument.
								ArrayList<Object> emptyTags = new ArrayList<Object>();
								editor.setMetaData("tags", emptyTags);
								
								// The update date is set to now, while create and title stay as
								// copied from the source.
								editor.setMetaData("update", DmUtils.nowDateAsNumber());
								DmDocumentMetaData docMeta = createDocMetaFromEditor(editor, newDocIdFinal);
								
								//ドキュメント保存(Metaデータの更新)
								editor.closeInMode(DmDocumentManagerCloseMode.Save);
	
								// isNewDoc is false, so the copy lands in m_updateDocIds and an
								// UPDATED event is fired. A failed save throws, and the
								// transaction call propagates it.
								if ( !saveDocumentMetaAndSyncData(newDocIdFinal, docMeta, false, true, transactionContext)) {
									throw new Exception();
								}							
							}
							return null;
						}
					});
				}
				catch (Exception e){
					// Logged and rethrown. The outer catch wraps it as a Copy Document File error.
					CmLog.error("Unable to update document meta data");
					throw e;
				}
				//taggeddrive.dbに現在のパスをつける
				if(tags != null){
					// Done after the transaction. setTagToDocument takes the new id's lock itself
					// and writes the tags to both the editor contents and the tagged drive.
					setTagToDocument(newDocId, tags);				
				}
			}
			catch (Exception ex)
			{
				CmLog.error("[DmDocumentManager] :: ERROR Copy Document File: %s", ex.getMessage());
				throw new CmException("ERROR Copy Document File", ex);
			}
			finally
			{
				// Only the source is unlocked, matching the single lock taken above.
				unlockDocument(docId);
				CmLog.debug("[DmDocumentManager] :: END Copy Document File srcId:%s newId:%s", docId, newDocId);
			}
			
			// May be null only if generateDocumentId threw, and then this line is not reached.
			// Otherwise it is the copy's id.
			return newDocId;
		}
	}

	/**
	 * Same pattern as the drive-based copyDocument, but through newDocumentFromLocalDrive and
	 * IAction1 callbacks. A null driveId makes a local copy with the given tags.
	 */
	public IDmDocumentEditor copyDocumentAsNew(String driveId, String docId, ArrayList<Object> tags){
		IDmDocumentEditor editor;
		if (driveId == null) {
			editor = copyDocument(docId, false, true, tags);
		}
		else {
			SdDriveManager sdDriveMan = SdDriveManager.getInstance();
			SdDriveDocumentManager sdDocMan = sdDriveMan.getDocumentManagerByDriveId(driveId);

			final Mutable<Object> docEditor = new Mutable<Object>(null);

			// As with editCopiedDocument, the holder is read as soon as this call returns.
			sdDocMan.newDocumentFromLocalDrive( docId, tags, 
				new IAction1<Map<String, Object>>(){
					public void perform(Map<String, Object> dic){
						docEditor.setValue(dic.get("editor"));
					}
				},
				new IAction1<SdError>(){
					public void perform(SdError error){
						docEditor.setValue( new DmSdException( error, "SdDriveDocumentManager.newDocumentFromLocalDrive() error") );
					}
				}
			);

			// The callback result is either a DmSdException to throw or an editor to cast.
			Object result = docEditor.getValue();
			
			if(result instanceof DmSdException){
				throw (DmSdException) result;
			}
			else{
				editor = (NtDocumentEditor)result;
			}
		}
		return editor;
	}
	
	/**
	 * noteTemplateSettings = nil なら、テンプレート化解除。
	 */
	public String newNoteTemplateBasedOnNote(String docId, NtNoteTemplateSettings noteTemplateSettings, boolean updateThumbnail)
	{
		// Makes a template copy and returns only its id, without opening an editor. giveTag and
		// asNew are both true, so tags are inherited and the create date is reset. Null settings
		// produce a copy with the template flag cleared.
		return copyDocument(docId, true, true, null, noteTemplateSettings, updateThumbnail);
	}
	
	/**
	 * @param docId ドキュメントID
	 * @param giveTag ドキュメントに付いているタグを渡す
	 * @param asNew 新規ドキュメントとしてコピーするならtrue
     * @return IDmDocumentEditor 新規ドキュメント編集オブジェクト
	 */
	private IDmDocumentEditor copyDocument(String docId, boolean giveTag, boolean asNew) throws CmException
	{
		// Passes null paramTags, so tag handling depends only on giveTag.
		return copyDocument(docId, giveTag, asNew, null);
	}
	
	private IDmDocumentEditor copyDocument(String docId, boolean giveTag, boolean asNew, ArrayList<Object> paramTags) throws CmException
    {
        // Copies without template settings or thumbnail refresh. The copy has the template flag
        // cleared.
        String newDocId = copyDocument(docId, giveTag, asNew, paramTags, null, false);
        
        // editDocument locks the new id and returns a full editor on it, which must go back
        // through closeDocument.
        return editDocument(newDocId);
    }
	
	/**
	 * @param docId ドキュメントID
	 * @param giveTag ドキュメントに付いているタグを渡す
	 * @param asNew 新規ドキュメントとしてコピーするならtrue
	 * @param paramTags タグ情報
     * @return String 新規ドキュメントID
	 */
	private String copyDocument(final String docId, final boolean giveTag, final boolean asNew, final ArrayList<Object> paramTags, final NtNoteTemplateSettings noteTemplateSettings, final boolean updateThumbnail) throws CmException {
		// Only the source id is locked while copying. The new id is locked later, and only by
		// callers that open an editor on it.
		synchronized (_lockObject) {
			//
			// ロック取得
			//
			if ( !lockDocument(docId) ) {
				throw new CmException( "DM0001", "failed to open document for locked:" + docId, 1004);
			}
			String newDocId = null;
			try {
				// Generated under the monitor, so two copies running at once cannot receive the
				// same id.
				newDocId = generateDocumentId();

				DmDocumentMetaDataManager metaManager = DmDocumentMetaDataManager.getInstance();
				final DmManagedObjectContext transactionContext = metaManager.managedObjectContextForUpdate();
				DmManagedObjectRequest request = metaManager.createMyFetchRequest();
				final String newDocIdFinal = newDocId;
				// Final copies of the parameters for the anonymous Callable.
				final boolean giveTagFinal = giveTag;
				final boolean asNewFinal = asNew;
				try {
					metaManager.executeInTransaction(transactionContext, request, new Callable<Void>() {
						public Void call() throws Exception {
							//Document Metaのコピー			
							boolean copyMetaRet = copyAllDocumentMeta(docId, newDocIdFinal, transactionContext);
							// When metadata copying fails, nothing else is copied, no exception is
							// raised, and the new id is still returned.
							if ( copyMetaRet) {						
								//Contentsのコピー
								DmDocumentContentsManager.getInstance().copyContentsData(docId, "contents.bin", newDocIdFinal, "contents.bin");
								//ThumbnailCacheのコピー
								DmDocumentThumbnailsCacheManager.getInstance().copyIconThumbnail(docId, newDocIdFinal);
								DmDocumentThumbnailsCacheManager.getInstance().copyPageThumbnails(docId, newDocIdFinal);
								
								//メタユーティリティの生成
								IDmDocumentEditor editor = openEditorForQuickEdit(newDocIdFinal);

								//タグの指定がない場合はクリア
								if ( giveTagFinal==false && paramTags == null) {
									// Tags are cleared only when the source's tags are not
									// inherited and none are given. Given tags are applied after
									// the transaction, and inherited ones are copied by
									// copyTag2DocInfo.
									ArrayList<Object> tags = new ArrayList<Object>();
									editor.setMetaData("tags", tags);
								}
								
								// タイトルを変更
								String newTitle = null;
								// asNew produces a fresh-looking note. Otherwise the copy is a
								// duplicate whose title gains a copy suffix.
								if (asNewFinal)
								{
									double nowDate = DmUtils.nowDateAsNumber();
									// The template flag is read from the copied contents, which
									// still carry the source's metadata.
									boolean templateFlg = CmUtils.toBool(editor.metaDataForKey("template"));
									
									if ( templateFlg ){
										// When formatTitle returns null, or the source is not a
										// template, the source's title is kept.
										newTitle = NtNoteTemplateSettings.formatTitle(editor.getModelManager(), DmUtils.dateFromNumber(nowDate));
									}
									
									if ( newTitle == null ) {
										newTitle = (String)editor.metaDataForKey("title");
									}
									
									//
									// 新規作成した場合
									//
									// 作成日を現在日にする。
									editor.setMetaData("create", nowDate);
								}
								else
								{
									// 複製の場合
									String oldTitle = (String)editor.metaDataForKey("title");
									// For example, "Plan" becomes "Plan" plus the suffix and 1,
									// and a title already ending in the suffix and 1 becomes the
									// suffix and 2. See makeDuplicatedDocumentTitle.
									newTitle = makeDuplicatedDocumentTitle(oldTitle);
								}

								// Always set, even when newTitle is null. createDocMetaFromEditor
								// then stores the no-title resource string.
								editor.setMetaData("title", newTitle);
								editor.setMetaData("update", DmUtils.nowDateAsNumber());
								// A null settings object clears the template flag, and non-null
								// settings set it.
								if (noteTemplateSettings == null) {
									// テンプレート化解除。
									editor.setMetaData("template", false);
								} else {
									// テンプレート化。
									editor.setMetaData("template", true);
									// The template settings are written into the copy's model
									// before thumbnails are generated, so the previews reflect
									// them.
									noteTemplateSettings.applyToModelMgr(editor.getModelManager());
									if (updateThumbnail) {
										// Thumbnails are regenerated from the edited model only
										// when asked. Otherwise the copied source thumbnails
										// remain.
										saveThumbnailsFromEditor(editor, newDocIdFinal);
									}
									// Recordings are removed from the copy only when the settings
									// exclude them.
									if (!noteTemplateSettings.hasRecordings) {
										VcRecordingsManager.deleteRecordingsForDocumentEditor(editor, true);
									}
								}
								
								//ドキュメントMeta作成
								DmDocumentMetaData docMeta = createDocMetaFromEditor(editor, newDocIdFinal);
								
								//ドキュメント保存(Metaデータの更新)
								editor.closeInMode(DmDocumentManagerCloseMode.Save);
								
								// Saved as an update (isNewDoc false). A false result throws,
								// which makes the transaction call fail.
								if ( !saveDocumentMetaAndSyncData(newDocIdFinal, docMeta, false, true, transactionContext)) {
									throw new Exception();
								}							
							}
							return null;
						}
					});
				}
				catch (Exception e){
					CmLog.error("Unable to update document meta data");
					throw e;
				}
				//taggeddrive.dbに現在のパスをつける
				if(paramTags != null){
					// Explicit tags win over inheritance, and setTagToDocument locks the new id
					// for the write.
					setTagToDocument(newDocId, paramTags);				
				}
				else if(giveTag){
					// Inherited tags are read from the tagged drive for the source and written to
					// the copy. Nothing is written when the source has no tags.
					copyTag2DocInfo(docId,newDocId);
				}
			}
			catch (Exception ex)
			{
				CmLog.error("[DmDocumentManager] :: ERROR Copy Document: %s", ex.getMessage());
				throw new CmException("ERROR Copy Document", ex);
			}
			finally
			{
				// Releases only the source lock taken at the top.
				unlockDocument(docId);
			}

			return newDocId;
		}
	}

	/**
	 * テンプレートを元にドキュメントを作成する
	 * @param docId ドキュメントID
     * @return IDmDocumentEditor 新規ドキュメント編集オブジェクト
	 */
	public IDmDocumentEditor copyDocumentFromTemplate(final String docId) throws CmException{
		// Passes null tags, so the copy keeps the m_currentFolderTags set by doInitMetaData.
		synchronized (_lockObject) {
			return copyDocumentFromTemplate(docId, null);
		}
	}
	
	/**
	 * テンプレートを元にドキュメントを作成する
	 * @param docId ドキュメントID
	 * @param tags 新規ノートに設定したいタグ
     * @return IDmDocumentEditor 新規ドキュメント編集オブジェクト
	 */
	public IDmDocumentEditor copyDocumentFromTemplate(final String docId, final ArrayList<Object> tags) throws CmException{
		// This overload reads the template file from the library template contents manager under
		// the "documenttemplate" name.
		synchronized (_lockObject) {
			//
			// ロック取得
			//
			if ( !lockDocument(docId) ) {
				throw new CmException( "DM0001", "failed to open document for locked:" + docId, 1004);
			}
			// The new id is generated before the template is checked. It is locked only after the
			// template is known to exist.
			String newDocId = generateDocumentId();
			IDmDocumentEditor editor = null;
			try {
				// テンプレートデータの存在チェック
				// テンプレートデータがない場合はエラー
				if ( !DmLibraryDocumentTemplateContentsManager.getInstance().existsContentsData(docId, "documenttemplate" )) {
					// A missing library template fails with code 1005, and the source lock is
					// released in finally.
					throw new CmException( "DM0001", "Document contents not found. :" + docId, 1005);
				}
				// The new id stays locked on success. The returned editor carries it, and
				// closeDocument releases it.
				if ( !lockDocument(newDocId) ) {
					throw new CmException( "DM0001", "failed to open document for locked:" + newDocId, 1004);
				}
				// The path is checked for existence again just below, independent of
				// existsContentsData.
				String contentsFilePath = DmLibraryDocumentTemplateContentsManager.getInstance().
						getContentsFilePath(docId, "documenttemplate");
				// テンプレートのコピーを保存
				File contentsFile = new File(contentsFilePath);
				if ( !contentsFile.exists() ) {
					throw new CmException( "DM0001", "Document contents not found. :" + docId, 1005 );
				}
				// The editor opens the template file under the new id. Because the new id has no
				// metadata, closeDocument later treats it as a new document.
				editor = openEditor(newDocId, contentsFile);

				// ドキュメントメタ情報の設定を行う
				doInitMetaData(editor);
				//tags指定があるならtagging
				if(tags != null){
					// setTagToDocumentForEditor uses only the editor and the tag list. The
					// template id passed here does not affect the result.
					setTagToDocumentForEditor(editor, docId, tags);				
				}
			}
			catch (Exception ex)
			{
				// A failure releases the new id's lock so the id is not left locked.
				// unlockDocument is called even when the failure came before that lock was taken.
				unlockDocument(newDocId);
				CmLog.error("[DmDocumentManager] :: ERROR Copy Document From Template : %s", ex.getMessage());
				throw new CmException("ERROR Copy Document From Template", ex);
			}
			finally
			{
				// The template id's lock is always released. The new id's lock is released only on
				// failure.
				unlockDocument(docId);
			}
			
			return editor;
		}
	}
	
	/**
	 * テンプレートを元にドキュメントを作成する
	 * @param docId ドキュメントID
	 * @param contentsFile ドキュメントファイル
	 * @param tags 新規ノートに設定したいタグ
     * @return IDmDocumentEditor 新規ドキュメント編集オブジェクト
	 */
	public IDmDocumentEditor copyDocumentFromTemplate(final String docId, final File contentsFile, final ArrayList<Object> tags) throws CmException{
		// Same flow as the library-template overload, but the caller supplies the template file
		// directly.
		synchronized (_lockObject) {
			if ( !lockDocument(docId) ) {
				throw new CmException( "DM0001", "failed to open document for locked:" + docId, 1004);
			}
			String newDocId = generateDocumentId();
			IDmDocumentEditor editor = null;
			try {
				if ( !lockDocument(newDocId) ) {
					throw new CmException( "DM0001", "failed to open document for locked:" + newDocId, 1004);
				}
				// A null file fails with code 1005 after the new id is locked, and the catch
				// releases that lock.
				if ( contentsFile == null) {
					throw new CmException( "DM0001", "Document contents not found. :" + docId, 1005);
				}
				editor = openEditor(newDocId, contentsFile);
				doInitMetaData(editor);
				if(tags != null){
					setTagToDocumentForEditor(editor, docId, tags);				
				}
			}
			catch (Exception ex)
			{
				unlockDocument(newDocId);
				CmLog.error("[DmDocumentManager] :: ERROR Copy Document From Template : %s", ex.getMessage());
				throw new CmException("ERROR Copy Document From Template", ex);
			}
			finally
			{
				unlockDocument(docId);
			}
			
			return editor;
		}
	}
	
	/**
	 * テンプレートを元にドキュメントを作成する
	 * @param driveId driveId
	 * @param docId ドキュメントID
	 * @param contentsFile ドキュメントファイル
	 * @param tags 新規ノートに設定したいタグ
     * @return IDmDocumentEditor 新規ドキュメント編集オブジェクト
	 */
	public IDmDocumentEditor copyDocumentFromTemplate(final String driveId, final String docId, final File contentsFile, final ArrayList<Object> tags) throws CmException{
		// A null drive id uses the local copy above. Otherwise copyDocumentFromSheetTemplate on
		// the drive's document manager does the copy, and the callback result is read right after
		// the call.
		IDmDocumentEditor editor;
		if ( driveId == null) {
			editor = copyDocumentFromTemplate(docId, contentsFile, tags);
		}
		else {
			SdDriveManager sdDriveMan = SdDriveManager.getInstance();
			SdDriveDocumentManager sdDocMan = sdDriveMan.getDocumentManagerByDriveId(driveId);
			
			final Mutable<Object> docEditor = new Mutable<Object>(null);
			
			sdDocMan.copyDocumentFromSheetTemplate(docId, tags,
				new SdSuccessBlock(){
					@SuppressWarnings("unchecked")
					public Void call() throws Exception {
						Map<String, Object> dict = getArgument();
						docEditor.setValue(dict.get("editor"));
						return null;
					}
				},
				new SdFailureBlock(){
					public Void call() throws Exception {
						docEditor.setValue( new DmSdException(getArgument(), "SdDriveDocumentManager.copyDocumentFromSheetTemplate() error") );
						return null;
					}
				}
			);

			Object result = docEditor.getValue();
			
			if(result instanceof DmSdException){
				throw (DmSdException) result;
			}
			else{
				editor = (NtDocumentEditor)result;
			}
		}
		return editor;
	}
	
	/**
	 * 指定したドキュメントを削除する
	 * @param docId　ドキュメントID
	 * 
	 */
	public void deleteDocument(final String docId) throws CmException{
		// The document must be lockable, so an open document fails with code 1004 instead of being
		// deleted.
		synchronized (_lockObject) {
			//
			// ロック取得
			//
			if(!lockDocument(docId)){
				throw new CmException("DM0001", "failed to open document for locked:" + docId, 1004);
			}
			try {
				// Removed from both tracking sets first, so getNewDocumentIDs and
				// getUpdatedDocumentIDs no longer report the id.
				m_newDocIds.remove(docId);
				m_updateDocIds.remove(docId);
				
				//Metaを削除
				DmDocumentMetaDataManager.getInstance().deleteMetaData(docId);
				//Thumbnailを削除
				DmDocumentThumbnailsCacheManager.getInstance().deleteIconThumbnail(docId);
				// Page thumbnails and the contents metadata row are removed together with the
				// icon.
				DmDocumentThumbnailsCacheManager.getInstance().deletePageThumbnails(docId);
				DmDocumentContentsMetaDataManager.getInstance().deleteMetaData(docId);
				
				//録音を削除
				VcRecordingsManager.deleteRecordingsForDocumentId(docId, false);
				
				//メインのコンテンツを削除
				DmDocumentContentsManager.getInstance().deleteContentsData(docId, "contents.bin");
				//DeleteSyncInfoに無ければSyncデータを削除
				if ( !m_docSyncInfo.containsDeleteSyncInfo(docId) ) {
					// The sync row is kept while m_docSyncInfo holds a pending delete for the id,
					// as moveToTrash records, and removed otherwise.
					DmDocumentSyncDataManager.getInstance().deleteMetaData(docId);
				}
				
				//taggeddrive.dbからも削除する
				TdDocumentManager.getInstance().removeDocument(docId);
				//イベント送信
				CmContext param = new CmContext();
				param.setExtData("docId", docId);
				// DELETED fires only after every removal has succeeded. Any earlier failure skips
				// it and is wrapped as CmException.
				DmEventDispatcher.getInstance().fireEvent(MMJDM_EVENT_DOCUMENT_DELETED, param);
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: ERROR Delete Document: %s", ex.getMessage());
				throw new CmException("ERROR Delete Document", ex);
			} finally {
				// Released even on failure, so a failed delete leaves the id openable.
				unlockDocument(docId);
			}
		}
	}
	
	/**
	 * 新規ドキュメントかをチェックする
	 * @param docId　ドキュメントID
	 * @return 新規ドキュメントならtrue 既存ドキュメントならfalse
	 */
	public boolean isNewOpenDocument(String docId){
		// A null or empty id returns false without taking the monitor.
		if (docId == null || docId.isEmpty()) {
		    return false;
		}
		
		boolean result = false;
		synchronized(_lockObject) {
			DmDocumentMetaDataManager docMgr = DmDocumentMetaDataManager.getInstance();
			// "New" means no metadata row yet. For example, an id from openNewDocument stays new
			// until closeDocument saves its metadata.
			if (!docMgr.containsMetaData(docId)){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * For a drive-backed document, the drive's document manager answers instead.
	 */
	public boolean isNewOpenDocument(String driveId, String docId){
		boolean result;
		if ( driveId == null) {
			result = isNewOpenDocument(docId);
		} else {
			SdDriveDocumentManager sddm = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
			result = sddm.isNewOpenDocument(docId);
		}
		return result;
	}
	
	/**
	 * ドキュメントIDリスト
	 * @param tags　タグ
	 * @param aCondition 検索条件　ex) 作成日の日付範囲指定、作成日が最近の30件など
	 * @return 検索条件にヒットするドキュメントID
	 */
	public ArrayList<String> getDocumentIDs(ArrayList<Object> tags, DmDocumentSearchCondition aCondition) throws CmException{
		// With tags, the search is limited to the documents in that folder. With null tags, the
		// metadata search runs over all documents with a null id list.
		synchronized (_lockObject) {
			DmDocumentMetaDataManager mgr = null;
			try {
				ArrayList<String> docIdList = null;
				if(tags!=null){
					TdFolderManager folderMgr = TdFolderManager.getInstance();
					String absPath = TdUtils.createAbsPath(tags);
					// The folder path is built from the tag list by TdUtils.createAbsPath.
					docIdList = folderMgr.getFolderDocumentList(absPath);
					
					//タグフォルダの中にドキュメントがない場合
					if( docIdList == null || docIdList.size() == 0){
						// An empty folder returns an empty list without running the metadata
						// search.
						return new ArrayList<String>();
					}
				}
				mgr = DmDocumentMetaDataManager.getInstance();
				
				// The condition filters and orders the candidates, for example by date range or
				// most recent N.
				return mgr.searchDocumentId(aCondition, docIdList);
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: ERROR getDocumentIDs : %s", ex.getMessage());
				ex.printStackTrace();
				throw new CmException("ERROR getDocumentIDs", ex);
			} finally {
				if ( mgr != null ) {
					// reset is called only when the manager was obtained, which includes searches
					// that threw.
					mgr.reset();
				}
			}
		}
	}
	
	public ArrayList<String> getNewDocumentIDs(){
		synchronized (_lockObject) {
			// The map is recreated if null, so the snapshot below never fails.
			if ( m_newDocIds == null ) {
				m_newDocIds = new HashMap<String, String>();
			}
			// Returns a copy of the keys. Later changes to the set do not affect the returned
			// list.
			ArrayList<String> result = new ArrayList<String>(m_newDocIds.size());
			for ( String string: m_newDocIds.keySet() ) {
				result.add( string );
			}
			return result;
		}
	}
	
	/**
	 * Clears the new-id set, normally after a caller has consumed getNewDocumentIDs.
	 */
	public void clearNewDocumentIDs(){
		synchronized (_lockObject) {
			if ( m_newDocIds == null ) {
				m_newDocIds = new HashMap<String, String>();
			} else {
				m_newDocIds.clear();
			}
		}
	}

	/**
	 * Same snapshot behaviour as getNewDocumentIDs, for the updated-id set.
	 */
	public ArrayList<String> getUpdatedDocumentIDs(){
		synchronized (_lockObject) {
			if ( m_updateDocIds == null ) {
				m_updateDocIds = new HashMap<String, String>();
			}
			ArrayList<String> result = new ArrayList<String>(m_updateDocIds.size());
			for ( String string: m_updateDocIds.keySet() ) {
				result.add( string );
			}
			return result;
		}
	}
	
	/**
	 * Clears the updated-id set.
	 */
	public void clearUpdatedDocumentIDs(){
		synchronized (_lockObject) {
			if ( m_updateDocIds == null ) {
				m_updateDocIds = new HashMap<String, String>();
			} else {
				m_updateDocIds.clear();
			}
		}
	}

	public ArrayList<DmDocumentMetaData> getDocumentsInfo(ArrayList<String> docIds) throws CmException{
		synchronized (_lockObject) {
			try {
				// The manager's result list is cast without a check to a list of
				// DmDocumentMetaData.
				return (ArrayList)DmDocumentMetaDataManager.getInstance().getMetaDataByIds(docIds);
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: ERROR getDocumentsInfo : %s", ex.getMessage());
				throw new CmException("ERROR getDocumentsInfo", ex);
			}
		}
	}
	
	/**
	* ドキュメント属性を取得する
	* @param docId ドキュメントID
	* @return ドキュメント属性
	*/
	public DmDocumentMetaData getDocumentInfo(String docId) throws CmException{
		synchronized (_lockObject) {
			try {
				// Returns whatever row the manager holds, cast to DmDocumentMetaData. A missing
				// row yields null.
				return (DmDocumentMetaData)DmDocumentMetaDataManager.getInstance().getMetaData(docId);
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: ERROR getDocumentInfo : %s", ex.getMessage());
				throw new CmException("ERROR getDocumentInfo", ex);
			}
		}
	}
	

	/**
	* ドキュメント属性を更新する
	* @param docInfo ドキュメント属性
	*/
	public void updateDocumentInfo(final DmDocumentMetaData docInfo) throws CmException{
		// Writes the caller's metadata row and mirrors its title and template flag into the
		// document contents, all in one transaction context.
		synchronized (_lockObject) {
			final DmDocumentMetaDataManager metaMgr = DmDocumentMetaDataManager.getInstance();
			final DmManagedObjectContext transactionContext = metaMgr.managedObjectContextForUpdate();
			DmManagedObjectRequest request = metaMgr.createMyFetchRequest();
			try {
				metaMgr.executeInTransaction(transactionContext, request, new Callable<Void> (){
						public Void call() throws Exception 
						{
							IDmDocumentEditor editor = null;
							try{
								// A null argument throws inside the callable, so the transaction
								// call fails and the caller gets CmException.
								if(docInfo == null){
									CmLog.info("updateDocumentInfo - DocumentMetaData is null.");
									throw new Exception();
								}
								
								// The caller's row is written first, inside the transaction
								// context. The quick editor below copies its title and template
								// flag into the contents.
								metaMgr.putMetaDataTrans(docInfo, transactionContext);
								editor = openEditorForQuickEdit(docInfo.getEntityId());
								editor.setMetaData("title", docInfo.getTitle());
								editor.setMetaData("template", docInfo.getTemplateFlg());
								
								// A template that already has a library entry only has that entry
								// renamed. One with no entry is registered through
								// updateDocumentTemplateForLibrary.
								if ( docInfo.getTemplateFlg() ){
									DmLibraryDocumentTemplateMetaDataManager temMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
									String templateEntityId = temMgr.getTemplateEntityIdFromDocumentId(docInfo.getEntityId());
									if ( templateEntityId != null ){
										LbLibraryDocumentTemplateManager lbTmMgr = LbLibraryDocumentTemplateManager.getInstance();
										lbTmMgr.updateDocumentTemplateName(templateEntityId, docInfo.getTitle());
									} else {
										updateDocumentTemplateForLibrary(true, docInfo.getEntityId(), editor);
									}
								}
	
								// Saved as an update: the id is added to new sync info only when
								// m_docSyncInfo already lists it as new, and otherwise update sync
								// info is written.
								boolean ret = DmDocumentManager.this.saveSyncData(docInfo.getEntityId(), false, transactionContext);
								// isNewDoc is false, so fireEventCreateDocument sends UPDATED. If
								// the sync write fails, no event is fired and no exception is
								// raised.
								if(ret){
									//イベントを投げる
									fireEventCreateDocument(docInfo.getEntityId(), false);
								}
	
							}
							catch (Exception ex) {
								CmLog.error("[DmDocumentManager] :: ERROR updateDocumentInfo : %s", ex.getMessage());
								throw ex;
							} finally {
								// The quick editor is saved in finally, so the title and template
								// flag reach the contents even when a later step fails.
								editor.closeInMode(DmDocumentManagerCloseMode.Save);
							}
							return null;
						}
					}
				);
			} catch (Exception e){
				CmLog.error("Unable to update document info");
				throw new CmException("ERROR updateDocumentInfo", e);
			}
		}
	}
	
	/**
	* ドキュメントコンテンツをインポートする。docIdのドキュメントが既に存在していた場合、上書きされる
	* @param filePath インポートするドキュメントコンテンツファイル
	* @param docId 保存するdocId
	*/
	public void saveDocumentBinaryFileToStorage(File filePath, String docId){
		// The public form always re-registers or removes the library template according to the
		// document's template flag.
		saveDocumentBinaryFileToStorage(filePath, docId, true);
	}
	
	/**
	 * Writes the given file into the id's contents.bin through moveContentsDataFromFile, replacing
	 * any existing contents. It takes no lock and does not touch metadata.
	 */
	private void saveDocumentBinaryFileToStorage(File filePath, String docId, boolean updateLibrary){
		CmLog.debug("saveDocumentBinaryFileToStorage id:%s path:%s", docId, filePath.getPath());
		//ドキュメントを保存
		DmDocumentContentsManager.getInstance().moveContentsDataFromFile(filePath, docId, "contents.bin");
		
		// The quick editor reads the template flag from the newly written contents. A missing flag
		// counts as false, which removes any library template for the id.
		if(updateLibrary == true){
			// ドキュメントテンプレートの更新
			IDmDocumentEditor editor = openEditorForQuickEdit(docId);
			Object value = editor.metaDataForKey("template");
			boolean templateFlg = false;
			if ( value != null ) {
				templateFlg = CmUtils.toBool(value);
			}
			updateDocumentTemplateForLibrary(templateFlg, docId, editor);
			// Only the library was updated, so closing with Discard avoids rewriting the contents.
			editor.closeInMode(DmDocumentManagerCloseMode.Discard);			//クイック編集なのでDiscardモードで閉じる
		}
	}
	
	/**
	* 外部からドキュメントファイルをインポートする
	* @param importFile インポートするドキュメントファイル
	* @param title タイトル(重複チェックしない)
	*/
	public String importDocumentBinaryToStorage(File importFile, String title) throws CmException{
		// Generates the id under the monitor, then imports under it. The title is applied without
		// checking for duplicates.
		synchronized (_lockObject) {
			String docId = generateDocumentId();			//新規ドキュメントIDを払い出す
			return importDocumentBinaryToStorage(importFile, title, docId);
		}
	}

	
	/**
	* 外部からドキュメントファイルをインポートする
	* @param importFile インポートするドキュメントファイル
	* @param title タイトル(重複チェックしない)
	* @param docId docId
	*/
	public String importDocumentBinaryToStorage(File importFile, String title, String docId) throws CmException{
		synchronized (_lockObject) {
			return importDocumentBinaryToStorage(importFile, title, docId, null);
		}
	}
	
	/**
	* 外部からドキュメントファイルをインポートする
	* @param importFile インポートするドキュメントファイル
	* @param title タイトル(重複チェックしない)
	* @param docId docId
	* @param syncData syncData
	*/
	public String importDocumentBinaryToStorage(File importFile, String title, String docId, DmDocumentSyncData syncData) throws CmException
	{
		// Import steps: write the contents, rebuild the thumbnails and metadata from them,
		// register and tag the document in the tagged drive, save the metadata, then the sync
		// information and the library template.
		synchronized (_lockObject) {
			//新規ドキュメント判定
			boolean isNew = false;
			// Checked before the file is written. Afterwards the contents always exist, so the
			// check would always say "existing".
			if ( !DmDocumentContentsManager.getInstance().existsContentsData(docId, "contents.bin") ) {
				isNew = true;
			}
			
			//ドキュメントを保存
			saveDocumentBinaryFileToStorage(importFile, docId, false);
			
			//metadata作成
			String contentsFilePath = DmDocumentContentsManager.getInstance().getContentsFilePath(docId, "contents.bin");
			File contentsFile = new File(contentsFilePath);
			// A quick editor over the imported file supplies the thumbnails and the metadata row.
			// It is saved and closed after the title and tags are applied.
			IDmDocumentEditor qEdit = newDocumentEditorForQuickEdit();
			qEdit.openStateFile(docId, contentsFile);
			saveThumbnailsFromEditor(qEdit, docId);
			DmDocumentMetaData docMeta = createDocMetaFromEditor(qEdit, docId);
			
			//titleの設定
			if(title != null){
				// The caller's title replaces the one from the file, both in the row and in the
				// contents, so the two stay consistent.
				docMeta.setTitle(title);
				qEdit.setMetaData("title", title);			//すでにeditorを作っているのでpropertyもセット	
			}
			
			//taggeddb
			TdDocumentManager mgr = TdDocumentManager.getInstance();
			// The document is registered before tagging, so the tag write below finds it.
			mgr.addDocument(docId);
			//tag付けの設定　メタ情報から取得
			Object tagIds = qEdit.metaDataForKey("tags");
			// Only tags that already exist are kept. For example, an imported file listing
			// ["a","b"] where only "b" exists is tagged ["b"].
			if(tagIds != null && tagIds instanceof ArrayList){
				ArrayList<Object> arr = new ArrayList<Object>();
				for(String tag: (ArrayList<String>)tagIds){
					if(getTag(tag) != null){
						arr.add(tag);
					}
				}
				setTagToDocumentForEditor(qEdit, docId, arr);
				setTagDocumentToTagggedDrive(docId, arr);
			}
			// Saving writes the title and filtered tags back into the imported contents.
			qEdit.closeInMode(DmDocumentManagerCloseMode.Save);
			
			//ドキュメントMetaDataの保存
			saveDocumentMetaData(docId, docMeta,isNew);
			// Explicit sync data is stored as given. Without it, new sync info is recorded only
			// when no sync row exists yet, so importing over an already synced id keeps its sync
			// state.
			DmDocumentSyncDataManager syncDataManager = DmDocumentSyncDataManager.getInstance();
			if(syncData != null) {
			    syncDataManager.putMetaData(syncData);
			}
			// 既にSyncデータが存在するかチェック
			else if(!syncDataManager.containsMetaData(docId)){
				//存在しなければNewInfoに追加
				m_docSyncInfo.putNewSyncInfo(docId);
			}
			
			// ドキュメントテンプレートの更新
			IDmDocumentEditor editor = openEditorForQuickEdit(docId);
			boolean templateFlg = false;
			Object tO = editor.metaDataForKey("template");
			if ( tO != null ) {
				templateFlg = CmUtils.toBool( tO );
			}
			// The library entry follows the template flag in the imported contents: it is
			// registered when the flag is set and removed otherwise.
			updateDocumentTemplateForLibrary(templateFlg, docId, editor);
			editor.closeInMode(DmDocumentManagerCloseMode.Discard);			//クイック編集なのでDiscardモードで閉じる

			return docId;
		}
	}
	
	/**
	* 外部からドキュメントファイルをインポートする
	* @param importFile インポートするドキュメントファイル
	*/
	public String importDocumentBinaryToStorage(File importFile) throws CmException{
		synchronized (_lockObject) {
			// Imports with no title override, under a freshly generated id.
			return importDocumentBinaryToStorage(importFile, null);
		}
	}
	
	/**
	* 外部からドキュメントファイルをインポートする(タグ付き)
	* @param importFile インポートするドキュメントファイル
	* @param tags タグ情報
	*/
	public String importDocumentBinaryToStorageWithTags(File importFile, ArrayList<Object> tags) throws CmException{
		// Same steps as the titled import, but the caller's tags take priority. An empty or null
		// list falls back to the tags stored in the file.
		synchronized (_lockObject) {
			String docId = generateDocumentId();			//新規ドキュメントIDを払い出す
	
			//新規ドキュメント判定
			boolean isNew = false;
			// The id was just generated and generateDocumentId avoids ids with contents, so this
			// normally yields true.
			if ( !DmDocumentContentsManager.getInstance().existsContentsData(docId, "contents.bin") ) {
				isNew = true;
			}
	
			//ドキュメントを保存
			saveDocumentBinaryFileToStorage(importFile, docId, false);
	
			//metadata作成
			String contentsFilePath = DmDocumentContentsManager.getInstance().getContentsFilePath(docId, "contents.bin");
			File contentsFile = new File(contentsFilePath);
			IDmDocumentEditor qEdit = newDocumentEditorForQuickEdit();
			qEdit.openStateFile(docId, contentsFile);
			saveThumbnailsFromEditor(qEdit, docId);
			DmDocumentMetaData docMeta = createDocMetaFromEditor(qEdit, docId);
	
			//taggeddb
			TdDocumentManager mgr = TdDocumentManager.getInstance();
			mgr.addDocument(docId);
			//tag付けの設定　引数を優先とし、引数がない場合にメタ情報から取得
			if(tags== null || tags.size() == 0){
				// The fallback cast assumes the file's "tags" metadata is a list. A null value
				// skips tagging.
				tags = (ArrayList<Object>) qEdit.metaDataForKey("tags");
			}
			// Each tag is cast to String and kept only if getTag resolves it.
			if(tags != null && tags instanceof ArrayList ){
				ArrayList<Object> arr = new ArrayList<Object>();
				for(Object tag: tags){
					if(getTag((String) tag) != null){
						arr.add(tag);
					}
				}
				setTagToDocumentForEditor(qEdit, docId, arr);
				setTagDocumentToTagggedDrive(docId, arr);
			}
			qEdit.closeInMode(DmDocumentManagerCloseMode.Save);
	
			//ドキュメントMetaDataの保存
			saveDocumentMetaData(docId, docMeta,isNew);
			DmDocumentSyncDataManager syncDataManager = DmDocumentSyncDataManager.getInstance();
			// 既にSyncデータが存在するかチェック
			if(!syncDataManager.containsMetaData(docId)){
				//存在しなければNewInfoに追加
				m_docSyncInfo.putNewSyncInfo(docId);
			}
	
			// ドキュメントテンプレートの更新
			IDmDocumentEditor editor = openEditorForQuickEdit(docId);
			boolean templateFlg = false;
			Object tO = editor.metaDataForKey("template");
			if ( tO != null ) {
				templateFlg = CmUtils.toBool( tO );
			}
			updateDocumentTemplateForLibrary(templateFlg, docId, editor);
			editor.closeInMode(DmDocumentManagerCloseMode.Discard);			//クイック編集なのでDiscardモードで閉じる
	
			return docId;
		}
	}
	
	//ページ数の取得
	public long getDocumentPageCount(String docId){
		// The page count is the number of page thumbnails recorded in the contents metadata. A
		// document with no row reports 0.
		synchronized (_lockObject) {
			DmDocumentContentsMetaDataManager cMgr = DmDocumentContentsMetaDataManager.getInstance();
			DmDocumentContentsMetaData meta = (DmDocumentContentsMetaData) cMgr.getMetaData(docId);
			
			return meta == null ? 0 : meta.getPageThumbnailsCount();
		}
	}
	
	/**
	 * ゴミ箱ノートフラグを更新
	 * 
	 * @param docId ドキュメントID
	 * @param trashFlg ゴミ箱フラグ
	 * @return ゴミ箱フラグを更新したらtrue
	 */
	private boolean updateTrashFlg(String docId, boolean trashFlg){
		// Trashing is recorded even when contents.bin is missing. Restoring requires the contents.
		// A missing system metadata row is created for the id.
		synchronized (_lockObject) {
			if (DmDocumentContentsManager.getInstance().existsContentsData(docId, "contents.bin")
					|| trashFlg) {
				DmSystemMetaData meta = (DmSystemMetaData)DmSystemMetaDataManager.getInstance().getMetaData(docId);
				DmSystemMetaData mmeta = meta;
				if (meta == null){
					mmeta = (DmSystemMetaData) DmSystemMetaDataManager.getInstance().newMutableDataObject();
					mmeta.setEntityId(docId);
				}
				mmeta.setTrashed(trashFlg);
				// The result is the put result, so a failed write makes moveToTrash and
				// revertFromTrash skip their library and event steps.
				return DmSystemMetaDataManager.getInstance().putMetaData(mmeta);
			}
		}
		return false;
	}
	
	/**
	 * ゴミ箱にノートを移動
	 * 
	 * @param docId ドキュメントID
	 * @return ゴミ箱にノートを移動できたらtrue
	 */
	public boolean moveToTrash(String docId) throws CmException{
		// An id still listed as new is simply dropped from new sync info. Otherwise a delete is
		// recorded, which also keeps deleteDocument from removing its sync row.
		synchronized (_lockObject) {
			if(m_docSyncInfo.containsNewSyncInfo(docId)){
				m_docSyncInfo.removeNewSyncInfo(docId);
			}
			else{
				m_docSyncInfo.putDeleteSyncInfo(docId);
			}

			// The sync bookkeeping above is changed before the flag write and is not undone if the
			// write fails.
			boolean ret = updateTrashFlg(docId, true);
			if(ret){
				// ドキュメントテンプレートの削除
				IDmDocumentEditor editor = null;
				try{
					editor = openEditorForQuickEdit(docId);
					// A trashed document is always removed from the template library, whatever its
					// template flag.
					updateDocumentTemplateForLibrary(false, docId, editor);
				} catch (Exception ex) {
					throw new CmException("moveToTrash failed", ex);
				} finally {
					// Discard, because only the library changed.
					editor.closeInMode(DmDocumentManagerCloseMode.Discard);
				}

				// ゴミ箱に移動イベントを発行
				fireEventTrashDocument(docId);
			}
			return ret;
		}
	}
	
	/**
	 * ゴミ箱にあるノートかどうかをチェック
	 * 
	 * @param docId ドキュメントID
	 * @return ゴミ箱にあるノートならtrue
	 */
	public boolean isInTrashDocument(String docId){
		// A document without contents.bin is never reported as trashed, even if a system row says
		// so.
		synchronized (_lockObject) {
			boolean ret = false;
			if(DmDocumentContentsManager.getInstance().existsContentsData(docId,"contents.bin")){
				DmSystemMetaData meta = (DmSystemMetaData)DmSystemMetaDataManager.getInstance().getMetaData(docId);
				if(meta != null){
					ret = meta.isTrashed();
				}
			}
			return ret;
		}
	}
	
	/**
	 * ゴミ箱からドキュメントを取得
	 * 
	 * @param docId ドキュメントID
	 * @return ゴミ箱フラグを更新したらtrue
	 */
	public boolean revertFromTrash(String docId){
		// Reverses moveToTrash: a pending delete is reverted, and otherwise the id is recorded as
		// new sync info.
		synchronized (_lockObject) {
			if(m_docSyncInfo.containsDeleteSyncInfo(docId)){
				m_docSyncInfo.revertFromDeleteSyncInfo(docId);
			}
			else{
				//NewSyncInfoに挿入
				m_docSyncInfo.putNewSyncInfo(docId);
			}

			// Restoring requires contents.bin. When the flag is not written, the library is left
			// unchanged and false is returned.
			boolean ret = updateTrashFlg(docId, false);
			if(ret){
				// ドキュメントテンプレートの更新
				IDmDocumentEditor editor = null;
				try{
					editor = openEditorForQuickEdit(docId);
					// Only template documents are re-registered. Non-templates had their entry
					// removed on trash and stay out of the library.
					boolean template = CmUtils.toBool(editor.metaDataForKey("template"));
					if ( template ){
						updateDocumentTemplateForLibrary(true, docId, editor);
					}
				} finally {
					editor.closeInMode(DmDocumentManagerCloseMode.Discard);
				}
			}
			return ret;
		}
	}
	
	/**
	 * Copies the live database file into toDir under the fixed name "taggeddrive.db". It returns
	 * null when DmUtils.copyFile reports failure.
	 */
	public File copyTaggedDriveDbFile(File toDir){
		synchronized (_lockObject) {
			File srcFile = taggedDriveDbFile();
			File copyFile = new File(toDir, "taggeddrive.db");
			if(!DmUtils.copyFile(srcFile, copyFile)){
				copyFile = null;
			}
			return copyFile;
		}
	}
	
	/**
	 * True only when switchDB returns a file that exists on disk. Runs without the monitor.
	 */
	public boolean setTaggedDriveDbFile(File dbFile){
		File myDBFile = TdTaggedDriveDBManager.getInstance().switchDB(dbFile);
		
		return (myDBFile != null) && myDBFile.exists();
	}
	
	/**
	 * tag数をチェック
	 * 
	 */
	private void checkTagCountLimit(){
		// Creation is refused once 1000 tags exist. For example, with 999 tags one more create
		// succeeds, and the next throws code 1016.
		synchronized (_lockObject) {
			long tagCount = TdTagInfoManager.getInstance().getTagCount();
			if(1000L <= tagCount){
				throw new CmException("DMXXXX", "Tag count limit error.", 1016);
			}
		}
	}
	
	//tag作成
	public void createTag(TdTagInfoBean tagInfo, boolean checkCount){
		// When the tagged drive is not initialized, the call only logs and returns without error,
		// so callers cannot tell that no tag was created.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				if(checkCount){
					checkTagCountLimit();
				}
				
				TdTagInfoManager mgr = TdTagInfoManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				try {
					// A null bean is logged and ignored. The count check above has already run.
					if(tagInfo == null){
						CmLog.info("createTag - TdTagInfoBeak is null.");
						return;
					}
					
					// The bean is marked changed and stamped before it is handed to createTagInfo.
					setUpdateFlg(tagInfo);
					result = mgr.createTagInfo(tagInfo);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR createTag: %s", ex.getMessage());
					throw new CmException("ERROR createTag", ex);
				} finally {
				}
				// Each tagged-drive result maps to a CmException code. Only NoError returns
				// normally.
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case TagAlreadyExists:
					throw new CmException("DMXXXX", "tag already exist.", 1007);
				case InvalidTagName:
					throw new CmException("DMXXXX", "invalid tag name. : " + tagInfo.tagId, 1006);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}
	
	//tag削除
	public void deleteTag(String tagId){
		// Deletion needs every document carrying the tag to be lockable. On the first refusal, the
		// locks already taken are released and code 1004 is thrown, so no document is left locked.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
				return;
			}
			
			TdDocumentManager tdDocMgr = TdDocumentManager.getInstance();
			ArrayList<String> targetDocIds = tdDocMgr.getDocumentIdsForTag(tagId);
			if(targetDocIds != null) {
				ArrayList<String> lockedDocIds = new ArrayList<String>();
				for ( String docId : targetDocIds ) {
					if (!lockDocument(docId)) {
						// 既にロックしたドキュメントのロックを解除する
						for ( String lockedDocId : lockedDocIds ) {
							unlockDocument(lockedDocId);
						}
						throw new CmException( "DM0001", "failed to edit tag document for locked:" + docId, 1004);
					}
					lockedDocIds.add(docId);
				}
			}

			try {
				TdTagInfoManager mgr = TdTagInfoManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				try {
					// A null id returns early, and the finally below still releases the document
					// locks.
					if(tagId == null){
						CmLog.info("deleteTag - tagId is null.");
						return;
					}
					// The tag is removed from the tagged drive first. Document tag lists are
					// rewritten only after that succeeds.
					result = mgr.removeTag(tagId);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR deleteTag: %s", ex.getMessage());
					throw new CmException("ERROR deleteTag", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
				
				//削除したタグをドキュメントから外す
				if(targetDocIds != null) {
					// Each affected document gets its tag list minus the deleted tag. For example,
					// [a,b,c] with b deleted becomes [a,c]. setTagToDocumentInner writes it to the
					// contents, the tagged drive and sync data.
					for ( String docId : targetDocIds ) {
						ArrayList<Object> tagIds = getTagIdListForDocument(docId);
						ArrayList<Object> ma = new ArrayList<Object>();
						for(Object oTagId:tagIds){
							if(!oTagId.equals(tagId)){
								ma.add(oTagId);
							}
						}
						setTagToDocumentInner(docId, ma);
					}
				}
			} finally {
				// Every document locked above is released, whether the rewrite succeeded or
				// failed.
				if(targetDocIds != null) {
					for ( String docId : targetDocIds ) {
						unlockDocument(docId);
					}
				}
			}
		}
	}
	
	//tag更新（タグ名の変更のみ)
	public void updateTag(TdTagInfoBean tagInfo) throws CmException{
		// Renames an existing tag. Uninitialized storage and null beans are ignored without error,
		// and TagNotExist maps to code 1008.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdTagInfoManager mgr = TdTagInfoManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				try {
					if(tagInfo == null){
						CmLog.info("updateTag - TdTagInfoBean is null.");
						return;
					}
					setUpdateFlg(tagInfo);
					
					result = mgr.updateTag(tagInfo);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR updateTag: %s", ex.getMessage());
					throw new CmException("ERROR updateTag", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case InvalidTagName:
					throw new CmException("DMXXXX", "invalid tag name. : " + tagInfo.tagId, 1006);
				case TagAlreadyExists:
					throw new CmException("DMXXXX", "tag already exist.", 1007);
				case TagNotExist:
					throw new CmException("DMXXXX", "tag not found. : " + tagInfo.tagId, 1008);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}
	
	//tagの順序変更
	public void reOrderTag(final ArrayList<Object> tagIdList) throws CmException{
		// Lists with fewer than two ids need no reordering and are skipped. Otherwise the stored
		// order bean is reused, or a new one created, and its list replaced.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else if(tagIdList == null || 2 > tagIdList.size()){	//並び替え不要なケースは処理しない
			}
			else{
				TdTagInfoManager tagMgr = TdTagInfoManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				
				try {
					TdTagOrderBean bean = tagMgr.getTagOrder();
					if(null == bean){
						bean = new TdTagOrderBean();
					}
					bean.tagOrder = tagIdList;
					setUpdateFlg(bean);
					
					result = tagMgr.reOrderTag(bean);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR reOrderTag: %s", ex.getMessage());
					throw new CmException("ERROR reOrderTag", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case TagNotExist:
					throw new CmException("DMXXXX", "tag not found. : " + tagIdList, 1008);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}
	
	/**
	tag情報取得
	@param tagId ex) tagName
	
	 */
	public TdTagInfoBean getTag(String tagId) throws CmException{
		// Returns null when the tagged drive is not initialized or the id is null. The tag filters
		// in closeDocument and the import methods treat that as a missing tag and drop the tag.
		synchronized (_lockObject) {
			TdTagInfoBean bean = null; 
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdTagInfoManager mgr = TdTagInfoManager.getInstance();
				try {
					if(tagId == null){
						CmLog.info("getTag - TdTagInfoBean is null.");
						return bean;
					}
					bean = mgr.getTagInfo(tagId);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR getTag: %s", ex.getMessage());
					throw new CmException("ERROR getTag", ex);
				} finally {
				}
			}
			
			return bean;
		}
	}
	
	//tag一覧取得
	public ArrayList<TdTagInfoBean> getTagList(){
		// Returns null, not an empty list, when the tagged drive is not initialized.
		synchronized (_lockObject) {
			ArrayList<TdTagInfoBean> list = null;
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else {

				TdTagInfoManager mgr = TdTagInfoManager.getInstance();
				try {
					list = mgr.getTagInfoAll();
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR getTagList: %s", ex.getMessage());
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				} finally {
				}
			}
			
			return list;
		}
	}

	//ドキュメントにタグをつける(taggeddb/NoteInfo)	
	public void setTagToDocument(final String docId, final ArrayList<Object> aTagIds) throws CmException{
		// A locked document fails here. This message-only CmException carries no numeric code,
		// unlike the other lock failures.
		synchronized (_lockObject) {
			//
			// ロック取得
			//
			if ( !lockDocument(docId) ) {
				CmLog.error("[DmDocumentManager] :: DM0001 : failed to setTagToDocument for locked:%s", docId);
				throw new CmException( "failed to setTagToDocument for locked:" + docId);
			}
			try {
				setTagToDocumentInner(docId, aTagIds);
			}
			finally {
				unlockDocument(docId);
			}
		}
	}
	
	// setTagToDocumentInner 	taggeddb+NoteInfo
	public void setTagToDocumentInner(final String docId, final ArrayList<Object> aTagIds) throws CmException{
		// Takes no id lock itself. Callers either hold it (setTagToDocument, deleteTag) or accept
		// the risk. A quick editor is opened directly on contents.bin.
		synchronized (_lockObject) {
			IDmDocumentEditor qEditor = newDocumentEditorForQuickEdit();
			String filePath = DmDocumentContentsManager.getInstance().getContentsFilePath(docId, "contents.bin");
			File file = new File(filePath);
			qEditor.openStateFile(docId, file);

			try {
				//NoteInfoに反映
				setTagToDocumentForEditor(qEditor, docId, aTagIds);
				//Taggeddrive反映
				setTagDocumentToTagggedDrive(docId, aTagIds);
				// The contents are saved before the sync write, so a sync failure leaves the new
				// tags in both the contents and the tagged drive.
				qEditor.closeInMode(DmDocumentManagerCloseMode.Save);

				// ゴミ箱に含まれるドキュメントはSyncデータを保存しない
				DmDocumentMetaDataManager metaMgr = DmDocumentMetaDataManager.getInstance();
				final DmManagedObjectContext transactionContext = metaMgr.managedObjectContextForUpdate();
				DmManagedObjectRequest request = metaMgr.createMyFetchRequest();
				try{
					// Trashed documents get the tags but no sync-data write.
					if(!isInTrashDocument(docId)){
						metaMgr.executeInTransaction(transactionContext, request, new Callable<Void> (){
								public Void call() throws Exception{
									// A document still listed as new in m_docSyncInfo has its sync
									// info recorded as new. Otherwise it gets an update entry.
									boolean result = saveSyncData(docId, m_docSyncInfo.containsNewSyncInfo(docId), transactionContext);
									if(!result){
										throw new Exception();
									}
									return null;
								}
							}
						);
					}
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR saveSyncData in setTagToDocument :%s",  ex.getMessage());
					throw new CmException("ERROR saveSyncData in setTagToDocument", ex);
				}
			}
			catch( CmException ex){
				// On CmException the editor is closed with Discard before the exception is
				// rethrown.
				qEditor.closeInMode(DmDocumentManagerCloseMode.Discard);
				throw ex;
			}
		}
	}
	
	//指定したTagを、すでに指定してあるdocumentTagに追加
	public void appendTagToDocument(final String docId, final ArrayList<Object> aTagIds) throws CmException{
		// Appends tags in the tagged drive. The full resulting list is then read back and copied
		// into the document contents, so the contents match the drive, not just the appended tags.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdDocumentManager mgr = TdDocumentManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				try {
					result = mgr.appendTagToDocument(docId, aTagIds);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR getTagList: %s", ex.getMessage());
					throw new CmException("ERROR getTagList", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					{
						//editorを開く
						ArrayList<Object> tag = getTagIdListForDocument(docId);
						// The tag list passed below is the one the tagged drive now reports, which
						// already includes the appended tags.
						IDmDocumentEditor qEdit = openEditorForQuickEdit(docId);
						//NoteInfoに反映
						setTagToDocumentForEditor(qEdit, docId, tag);
						// Saved before the sync write, in the same order as setTagToDocumentInner.
						qEdit.closeInMode(DmDocumentManagerCloseMode.Save);
						final DmDocumentMetaDataManager metaMgr = DmDocumentMetaDataManager.getInstance();
						final DmManagedObjectContext transactionContext = metaMgr.managedObjectContextForUpdate();
						final DmManagedObjectRequest request = metaMgr.createMyFetchRequest();
						try {
							metaMgr.executeInTransaction(transactionContext, request, new Callable<Void> (){
								public Void call() throws Exception{
									boolean ret = saveSyncData(docId, m_docSyncInfo.containsNewSyncInfo(docId), transactionContext);
									if ( !ret ){
										throw new Exception();
									}
									return null;
								}
							});
						} catch (Exception ex){
							CmLog.error("[DmDocumentManager] :: ERROR saveSyncData in appendTagToDocument :%s",  ex.getMessage());
							throw new CmException("ERROR saveSyncData in appendTagToDocument", ex);
						}
					}
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case TagNotExist:
					throw new CmException("DMXXXX", "tag not exist, " + aTagIds, 1008);
				case DocumentNotExist:
					throw new CmException("DMXXXX", "document not exist, " + docId, 1005);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
			
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}
	
	/**
	* ドキュメントタグリストを取得する
	* @param docId ドキュメントID
	* @return ドキュメントタグリスト tagId型
	*/
	public ArrayList<Object> getTagIdListForDocument(String docId) throws CmException{
		// Returns null when the tagged drive is not initialized. Callers such as deleteTag iterate
		// the result directly.
		synchronized (_lockObject) {
			ArrayList<Object> list = null; 
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else {
				TdDocumentManager manager = TdDocumentManager.getInstance();
				try{
					list = manager.getTagIdsForDocument(docId);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR getTagIdListForDocument: %s", ex.getMessage());
					throw new CmException("ERROR getTagIdListForDocument", ex);
				} finally {
				}
			}
			return list;
		}
	}
	
	/**
	 * Depth starts at -1 and counts '/' characters, excluding the last character. For "/a/b", the
	 * slashes at 0 and 2 give depth 1. A depth of 200 or more throws code 1017.
	 */
	private void checkFolderDepthLimit(String absPath){
		synchronized (_lockObject) {
			if(absPath != null){
				String normalizeAbsPath = TdUtils.normalizeAbsPath(absPath);
				int depth = -1;
				for(int i = 0; i < normalizeAbsPath.length() - 1; i++)
				{
					String aChar=absPath.substring(i, i + 1);
					if("/".equals(aChar)){
						depth++;
					}
				}
				if(200L <= depth){
					throw new CmException("DMXXXX", "Folder depth limit error.", 1017);
				}
			}
		}
	}
	
	/**
	 * At 200 existing siblings the next folder is refused with code 1018, so each level holds at
	 * most 200 folders.
	 */
	private void checkFolderSiblingLimit(String absPath){
		synchronized (_lockObject) {
			if(absPath != null){
				String normalizeAbsPath = TdUtils.normalizeAbsPath(absPath);
				long count = TdFolderManager.getInstance().getFolderSiblingCount(normalizeAbsPath);
				if(200L <= count){	// 同一階層内のフォルダは200個未満に制限します
					throw new CmException("DMXXXX", "Folder sibling limit error.", 1018);
				}
			}
		}
	}
	
	//フォルダ作成
	public void createFolder(TdFolderInfoBean bean) throws CmException{
		// The depth and sibling limits are checked before the bean is stamped and added. A null
		// absPath passes both checks.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				checkFolderDepthLimit(bean.absPath);
				checkFolderSiblingLimit(bean.absPath);
				
				TdErrorCode result = TdErrorCode.NoError;
				TdFolderManager mgr = TdFolderManager.getInstance();
				
				try {
					setUpdateFlg(bean);
					result = mgr.addFolder(bean);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR createFolder: %s", ex.getMessage());
					throw new CmException("ERROR createFolder", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case ParentPathNotExist:
					throw new CmException("DMXXXX", "parent folder not found.", 1010);
				case TagAlreadyExistsInParent:
					throw new CmException("DMXXXX", "tag already exists in parent.", 1011);
				case TagAlreadyExistsInSibling:
					throw new CmException("DMXXXX", "tag already exists in sibling.", 1012);
				case InvalidTagName:
					throw new CmException("DMXXXX", "invalid tag name in path. : " + bean.absPath, 1006);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}
	
	//サブフォルダ一覧取得
	public ArrayList<TdFolderInfoBean> getSubFolderList(String parentPath){
		// Returns null when the tagged drive is not initialized. deleteFolderRecursive relies on
		// that to do nothing.
		synchronized (_lockObject) {
			ArrayList<TdFolderInfoBean> list = null;
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else {
				TdFolderManager mgr = TdFolderManager.getInstance();
				try{
					list = mgr.getSubFolder(parentPath);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR getSubFolderList: %s", ex.getMessage());
					throw new CmException("DMXXXX", "unexpected error", 1001);
				} finally {
				}
			}
			return list;
		}
	}
	
	/**
	 * Returns false when the tagged drive is not initialized, the same as "not in folder".
	 */
	public boolean existsDocumentInFolder(String docId, String absPath){
		synchronized (_lockObject) {
			boolean exist = false;
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdFolderManager mgr = TdFolderManager.getInstance();
				try {
					exist = mgr.existsDocumentInFolder(docId, absPath);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: END existsDocumentInFolder : %s", ex.getMessage());

					throw new CmException("DMXXXX", "unexpected error.", 1001);
				} finally {
				}
			}
			return exist;
		}
	}
	
	/**
	フォルダの削除
	abspathを指定
	@param absPath 削除するフォルダの絶対パス ex) "/nihon/tokyo"

	*/
	public void deleteFolder(String absPath) throws CmException{
		// Only leaf folders are removed. The root "/" is refused as non-leaf, with code 1013,
		// without calling the folder manager.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdFolderManager mgr = TdFolderManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				
				try {
					if(absPath == null){
						CmLog.info("deleteFolder - absPath is null.");
						return;
					}
					if("/".equals(absPath)){
						result = TdErrorCode.NotLeafFolderError;	//TODO エラーコード修正のこと
					}
					else{
						result = mgr.removeLeafFolder(absPath);
					}
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: END deleteFolder : %s", ex.getMessage());
					throw new CmException("END deleteFolder", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case NotLeafFolderError:
					throw new CmException("DMXXXX", "can not delete folder. not leaf. : " + absPath, 1013);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}

	/**
	 * Deletes depth first: each child subtree is deleted before its parent, so every deleteFolder
	 * call finds a leaf. A null child list skips even the folder itself.
	 */
	public void deleteFolderRecursive(String absPath) throws CmException {
		synchronized (_lockObject) {        
			ArrayList<TdFolderInfoBean> list = getSubFolderList(absPath);
			if(list != null) {
				// 再帰で中身を削除
				for(TdFolderInfoBean item : list) {
					deleteFolderRecursive(item.absPath);
				}
				deleteFolder(absPath);
			}
		}
	}
	
	
	//tagged drive　フォルダ内のタグ一覧
	// return tagId　
	public ArrayList<Object> getTagsInFolder(String absPath){
		// Returns tag names available inside the folder, or null when the tagged drive is not
		// initialized.
		synchronized (_lockObject) {
			ArrayList<Object> list = null;
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdFolderManager mgr = TdFolderManager.getInstance();
				try {
					list = mgr.getAvailableTagNamesInFolder(absPath);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: END getTagsInFolder : %s", ex.getMessage());
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				} finally {
				}
			}
			return list;
		}
	}
	
	//Libraryサムネイルの取得
	public String getDocumentIconImagePath(String docId){
		// When the cached icon file is missing, the thumbnails are regenerated from the contents
		// through a quick editor, and the path is resolved again.
		synchronized (_lockObject) {
			String path = null;
			DmDocumentThumbnailsCacheManager mgr = DmDocumentThumbnailsCacheManager.getInstance();
			path = mgr.getIconThumbnailPath(docId);
			File file = new File(path);
			if(!file.exists()){
				IDmDocumentEditor editor = null;
				try{
					editor = openEditorForQuickEdit(docId);
					saveThumbnailsFromEditor(editor, docId);
					path = mgr.getIconThumbnailPath(docId);
				} finally {
					if ( editor != null ) {
						editor.closeInMode(DmDocumentManagerCloseMode.Discard);
					}
				}
			}
			return path;
		}
	}
	
	//サムネイルの取得
	public ArrayList<String> getDocumentPageThumbnailPathList(String docId, int startIndex, int count){
		// Returns count paths starting at startIndex, for example indices 3, 4, 5 for startIndex 3
		// and count 3. The files are not checked for existence.
		synchronized (_lockObject) {
			DmDocumentThumbnailsCacheManager mgr = DmDocumentThumbnailsCacheManager.getInstance();
			ArrayList<String> ret = new ArrayList<String>(count);
			for(int i = 0; i < count; i++){
				ret.add(mgr.getThumbnailsPath(docId,startIndex++));
			}
			return ret;
		}
	}
	
	//カレントフォルダーセット(TaggedDriveDbのFolderTREE)
	public void ____setCurrentFolder(ArrayList<Object> tagIds){
		// A WriteLockForSync result is accepted like NoError, so setting the current folder
		// continues while the drive is syncing.
		TdErrorCode result = TdErrorCode.NoError;
		
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			TdFolderManager mgr = TdFolderManager.getInstance();
			
			try{
				String absPath = TdUtils.createAbsPath(tagIds);
				result = mgr.setCurrentFolder(absPath);
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: END setCurrentFolder : %s", ex.getMessage());
				throw new CmException("DMXXXX", "unexpected error.", 1001);
			} finally {
			}
			switch(result){
			case NoError:		//成功
			case WriteLockForSync:		// 同期中は続行
				break;
			case ParamError:
				throw new CmException("DMXXXX", "param error.", 1002);
			case SQLError:
				throw new CmException("DMXXXX", "SQL error.", 1003);
			default:
				throw new CmException("DMXXXX", "unexpected error.", 1001);
			}
		}
	}
	
	//カレントフォルダー取得(TaggedDriveDbのFolderTREE)
	public ArrayList<Object> getCurrentFolder(){
    	// Converts the stored current folder path back into a tag-name list. It returns null when
    	// no current folder exists or the drive is not initialized.
    	ArrayList<Object> list = null;
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else{
				TdFolderManager mgr = TdFolderManager.getInstance();
			
				try{
					String absPath = mgr.getCurrentFolder();
					if(absPath != null){
						list = TdUtils.getTagNameList(absPath);
					}
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: END getCurrentFolder : %s", ex.getMessage());
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				} finally {
				}
			}
		}
		return list;
	}

	//カレントフォルダーRemove(TaggedDriveDbのFolderTREE)
	public void removeCurrentFolder(){
		// Here the result is mapped to exceptions outside the monitor. The uninitialized case
		// returns early.
		TdErrorCode result = TdErrorCode.NoError;
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
				return;
			}

			TdFolderManager mgr = TdFolderManager.getInstance();
			try{
				result = mgr.removeCurrentFolder();
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: END removeCurrentFolder : %s", ex.getMessage());
				throw new CmException("DMXXXX", "unexpected error.", 1001);
			} finally {
			}
		}
		switch(result){
		case NoError:		//成功
			break;
		case ParamError:
			throw new CmException("DMXXXX", "param error.", 1002);
		case SQLError:
			throw new CmException("DMXXXX", "SQL error.", 1003);
		case WriteLockForSync:
			throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
		default:
			throw new CmException("DMXXXX", "unexpected error.", 1001);
		}
	}

	/**
	フォルダツリー内のドキュメント数を返す（絞り込み検索あり）
	フォルダツリー内のドキュメントIDリストを取得し、
	DmDocumentMetaDataManagerに条件検索指定で問い合わせ、
	結果をカウントする
	
	@param tags フォルダのタグ
	@param aCondition DmDocumentMetaDataManagerに渡す検索条件
	@return 親フォルダ＋全子孫フォルダに含まれるドキュメント数をLongで返す。
	*/
	public long getDocumentCountInFolderTreeRecursive (ArrayList<Object> tags
				, DmDocumentSearchCondition aCondition) throws CmException{
		// Counts documents in the folder and all its descendants that match the condition.
		// Exceptions are logged and 0 is returned, not thrown.
		synchronized (_lockObject) {
			DmDocumentMetaDataManager mgr = null;
			ArrayList<String> docIdList = null;
			try{
				if(tags!=null){
					TdFolderManager folderMgr = TdFolderManager.getInstance();
					String absPath = TdUtils.createAbsPath(tags);
					docIdList = folderMgr.getDocumentListInFolderTreeRecursive(absPath);
					
					//タグフォルダの中にドキュメントがない場合
					if(docIdList == null || docIdList.size() == 0){
						// An empty folder tree returns 0 without a metadata search.
						return 0;
					}
				}
				mgr = DmDocumentMetaDataManager.getInstance();
				return mgr.searchDocumentId(aCondition, docIdList).size();
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: END getDocumentCountInFolderTreeRecursive : %s", ex.getMessage());
			} finally {
				if ( mgr != null ) {
					mgr.reset();
				}
			}
			return 0;
		}
	}

	//
	// DocumentLock
	//
	
    public boolean lockDocument(String docId)
    {
        // CmLocalIdManager decides whether the id can be locked. Callers treat false as the
        // document being open or busy elsewhere.
        CmLocalIdManager localIdMgr = CmLocalIdManager.getInstance();
        return localIdMgr.lockId(docId);
    }

    /**
     * ドキュメントのロックを解除します。
     */
    public void unlockDocument(String docId)
    {
        // Every path that locks an id calls this in a finally or failure branch.
        CmLocalIdManager localIdMgr = CmLocalIdManager.getInstance();
        localIdMgr.unlockId(docId);
    }

    /**
     * Writes the document's contents to toDir/exportFileName, either compacted or as a straight
     * copy. It returns false on failure and never throws.
     */
    public boolean exportDocumentBinaryFromStorage( final String docId, final File toDir, final String exportFileName
            , final boolean compaction)
    {
        synchronized(_lockObject) {
            DmDocumentContentsManager contentsMgr = DmDocumentContentsManager.getInstance();
            String contentsFilePath = contentsMgr.getContentsFilePath(docId, "contents.bin");
            File contentsFile = new File( contentsFilePath );
    
            if (compaction) {
                File tempDir = null;
                File tempFile = null;
                try {
                    try {
                        // A fixed temporary name is reused under the cache directory. The export
                        // runs under the monitor, so two exports in this class do not collide on
                        // it.
                        tempDir = new File(CmUtils.getApplicationContext().getCacheDir(), DM_TEMPORARY_FOLDER);
    
                        tempDir.mkdirs();
                            
                        tempFile = new File(tempDir, "export.tmp");
                        if( !DmUtils.copyFile(contentsFile, tempFile) ){
                            // ignoring doc
                            CmLog.warn("exportDocumentBinaryFromStorage: copying %s to temporary file : %s"
                                    , contentsFile.getAbsolutePath(), tempFile.getAbsolutePath());
                            // Returning inside the try still runs the finally, so the temporary
                            // folder is removed on this path too.
                            return false;
                        }
                        ModelManagerDataCompactor compactor = new ModelManagerDataCompactor();
                        File toFile = new File(toDir, exportFileName);
                        // Compacts from the temporary copy, leaving the stored contents.bin
                        // untouched.
                        compactor.compactDataFileThrowsException(tempFile, toFile);
                        return true;
                    } catch (Exception e1) {
                        // Compaction errors are logged only, and the method falls through to
                        // return false after the cleanup.
                        CmLog.warn("exportDocumentBinaryFromStorage: copy at item error: %s", e1.getMessage());
                    }
                } finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    if (tempDir != null){
                        CmUtils.deleteDirOrFile(tempDir);
                    }
                }
                return false;
            } else {
                // Without compaction, the contents file is copied byte for byte to the target
                // name.
                File toFile = new File(toDir, exportFileName);
                if( !DmUtils.copyFile(contentsFile, toFile) ){
                    CmLog.warn("exportDocumentBinaryFromStorage: copying %s to %s", contentsFile.getAbsolutePath(), toFile.getAbsolutePath());
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * 別フォルダにドキュメントをコピー可能かチェックする
     * @param docId ドキュメントID
     * @param fromTags コピー元タグ
     * @param toFolder コピー先タグ
     * @return コピー可能かの真値
     */
    public boolean checkCopyDocument(String docId, ArrayList<Object> fromTags, ArrayList<Object> toFolder){
        // Both tag lists are turned into absolute paths, and TdTaggedDriveManager decides whether
        // the copy is allowed.
        synchronized(_lockObject){
            TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
            String fromAbsPath = TdUtils.createAbsPath(fromTags);
            String toAbsPath = TdUtils.createAbsPath(toFolder);
            return mgr.checkCopyDocument(docId, fromAbsPath, toAbsPath);
        }
    }

    /**
     * 別フォルダにドキュメントをコピーする
     * @param docId ドキュメントID
     * @param fromTags タグ
     * @param toTags コピー先タグ
     */
    public void copyDocument(String docId, ArrayList<Object> fromTags, ArrayList<Object> toTags) throws CmException {
        // Copying to a folder adds the document to the target folder in the tagged drive. The
        // contents' tag list is then refreshed from the drive. No sync data is written on this
        // path.
        synchronized(_lockObject){
            if(!isInitializedTaggedDrive()){
                CmLog.debug("taggeddrive.db is not initialized.");
            }
            else{
                TdErrorCode result = TdErrorCode.NoError;
                TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
                String fromAbsPath = TdUtils.createAbsPath(fromTags);
                String toAbsPath = TdUtils.createAbsPath(toTags);
                try {
                    result = mgr.copyDocument(docId, fromAbsPath, toAbsPath);
                } catch (Exception ex) {
                    CmLog.error("[DmDocumentManager] :: ERROR copyDocument: %s", ex.getMessage());
                    throw new CmException("ERROR copyDocument", ex);
                } finally {
                }
                // After success, the tags are read back from the tagged drive and saved into the
                // contents, so both stores agree.
                switch(result){
                case NoError:		//成功
                    // taggeddbの情報をもとにNoteInfoを更新する
                    ArrayList<Object> setTagIds = getTagIdListForDocument(docId);
                    IDmDocumentEditor qedit = openEditorForQuickEdit(docId);
                    //NoteInfoに反映
                    setTagToDocumentForEditor(qedit, docId, setTagIds);
                    qedit.closeInMode(DmDocumentManagerCloseMode.Save);
                    break;
                case ParamError:
                    throw new CmException("DMXXXX", "param error.", 1002);
                case SQLError:
                    throw new CmException("DMXXXX", "SQL error.", 1003);
                case WriteLockForSync:
                    throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
                case ParentPathNotExist:
                    throw new CmException("DMXXXX", "parent folder not found.", 1010);
                case TagAlreadyExistsInSibling:
                    throw new CmException("DMXXXX", "tag already exists in sibling.", 1012);
                case TagAlreadyExistsInParent:
                    throw new CmException("DMXXXX", "tag already exists in parent.", 1011);
                case InvalidCopyDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failed.", 1019);
                case InvalidMoveDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failde. ", 1019);
                default:
                    throw new CmException("DMXXXX", "unexpected error.", 1001);
                }
            }
        }
    }

    /**
     * 別フォルダにドキュメントを移動可能か判定する
     * @param docId ドキュメントID
     * @param fromTags タグ
     * @param toTags タグ
     * @return 移動可能かの真値
     */
    public boolean checkMoveDocument(String docId, ArrayList<Object> fromTags, ArrayList<Object> toTags ){
        synchronized(_lockObject){
            TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
            String fromAbsPath = TdUtils.createAbsPath(fromTags);
            String toAbsPath = TdUtils.createAbsPath(toTags);
            return mgr.checkMoveDocument(docId, fromAbsPath, toAbsPath);
        }
    }

    /**
     * 別フォルダにドキュメント移動をする
     * @param docId ドキュメントID
     * @param fromTags タグ
     * @param toTags タグ
     */
    public void moveDocument(String docId, ArrayList<Object> fromTags, ArrayList<Object> toTags) throws CmException{
        // Like copyDocument above, but sync data is also written in a transaction after the
        // contents are saved.
        synchronized(_lockObject){
            if(!isInitializedTaggedDrive()){
                CmLog.debug("taggeddrive.db is not initialized.");
            }
            else{
                TdErrorCode result = TdErrorCode.NoError;
                TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
                String fromAbsPath = TdUtils.createAbsPath(fromTags);
                String toAbsPath = TdUtils.createAbsPath(toTags);
                try {
                    result = mgr.moveDocument(docId, fromAbsPath, toAbsPath);
                } catch (Exception ex) {
                    CmLog.error("[DmDocumentManager] :: ERROR moveDocument: %s", ex.getMessage());
                    throw new CmException("ERROR moveDocument", ex);
                } finally {
                }
                switch(result){
                case NoError:		//成功
                    // taggeddbの情報をもとにNoteInfoを更新する
                    ArrayList<Object> setTagIds = getTagIdListForDocument(docId);
                    IDmDocumentEditor qedit = openEditorForQuickEdit(docId);
                    //NoteInfoに反映
                    setTagToDocumentForEditor(qedit, docId, setTagIds);
                    qedit.closeInMode(DmDocumentManagerCloseMode.Save);
                    DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
                    final DmManagedObjectContext transactionContext = syncMgr.managedObjectContextForUpdate();
                    final DmManagedObjectRequest request = syncMgr.createMyFetchRequest();
                    try {
                        syncMgr.executeInTransaction(transactionContext, request, new Callable<Void> (){
                            public Void call() throws Exception{
                                // Here the new-document check asks DmDocumentSyncDataManager, not
                                // m_docSyncInfo.
                                boolean ret = saveSyncData(docId, syncMgr.containsNewSyncInfo(docId), transactionContext);
                                if ( !ret ){
                                    throw new Exception();
                                }
                                return null;
                            }
                        });
                    } catch (Exception ex){
                        CmLog.error("[DmDocumentManager] :: ERROR saveSyncData in appendTagToDocument :%s",  ex.getMessage());
                        throw new CmException("ERROR saveSyncData in appendTagToDocument", ex);
                    }
                    break;
                case ParamError:
                    throw new CmException("DMXXXX", "param error.", 1002);
                case SQLError:
                    throw new CmException("DMXXXX", "SQL error.", 1003);
                case WriteLockForSync:
                    throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
                case ParentPathNotExist:
                    throw new CmException("DMXXXX", "parent folder not found.", 1010);
                case TagAlreadyExistsInSibling:
                    throw new CmException("DMXXXX", "tag already exists in sibling.", 1012);
                case TagAlreadyExistsInParent:
                    throw new CmException("DMXXXX", "tag already exists in parent.", 1011);
                case InvalidCopyDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failed.", 1019);
                case InvalidMoveDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failde. ", 1020);
                default:
                    throw new CmException("DMXXXX", "unexpected error.", 1001);
                }
            }
        }
    }

    /**
     * フォルダのコピーが可能か判定する。
     * @param fromTags　移動元
     * @param toParentTags
     * @param toSubFolderOrder サブフォルダを移動するタグ配列
     * @return コピー可能か
     */
    public boolean checkCopyFolderFrom(ArrayList<Object> fromTags, ArrayList<Object> toParentTags, ArrayList<Object> toSubFolderOrder){
        // Asks the tagged-drive manager whether the subtree may be copied under the target parent
        // with the given sub-folder order.
        synchronized(_lockObject){
            TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
            String fromAbsPath = TdUtils.createAbsPath(fromTags);
            String toAbsPath = TdUtils.createAbsPath(toParentTags);

            return mgr.checkCopyFolder(fromAbsPath, toAbsPath, toSubFolderOrder);
        }
    }

    /**
     * フォルダをコピーする
     * @param fromTags　移動元
     * @param toParentTags
     * @param subFolderOrder サブフォルダを移動するタグ配列
     * @param withCopyDocument サブフォルダに含まれるノートもコピーするか
     */
    public void copyFolder(ArrayList<Object> fromTags, ArrayList<Object> toParentTags, ArrayList<Object> subFolderOrder, boolean withCopyDocument) throws CmException{
        // The document ids are collected from the source tree before the folder copy. If
        // withCopyDocument is set, each document is then given the target parent's tags.
        synchronized(_lockObject){
            if(!isInitializedTaggedDrive()){
                CmLog.debug("taggeddrive.db is not initialized.");
            }
            else{
                TdErrorCode result = TdErrorCode.NoError;
                TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
                TdFolderManager folderMgr = TdFolderManager.getInstance();
                String fromAbsPath = TdUtils.createAbsPath(fromTags);
                String toAbsPath = TdUtils.createAbsPath(toParentTags);
                ArrayList<String> docIds;
                try {
                    //ドキュメントid情報を取得する
                    docIds = folderMgr.getDocumentListInFolderTreeRecursive(fromAbsPath);
                    //folderTreeをまるっとコピー
                    result = mgr.copyFolder(fromAbsPath, toAbsPath, subFolderOrder);
                } catch (Exception ex) {
                    CmLog.error("[DmDocumentManager] :: ERROR copyFolder: %s", ex.getMessage());
                    throw new CmException("ERROR copyFolder", ex);
                } finally {
                }
                switch(result){
                case NoError:		//成功
                    if(withCopyDocument) {
                        copyDocuments(docIds, fromTags, toParentTags);
                    }
                    break;
                case ParamError:
                    throw new CmException("DMXXXX", "param error.", 1002);
                case SQLError:
                    throw new CmException("DMXXXX", "SQL error.", 1003);
                case WriteLockForSync:
                    throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
                case ParentPathNotExist:
                    throw new CmException("DMXXXX", "parent folder not found.", 1010);
                case TagAlreadyExistsInSibling:
                    throw new CmException("DMXXXX", "tag already exists in sibling.", 1012);
                case TagAlreadyExistsInParent:
                    throw new CmException("DMXXXX", "tag already exists in parent.", 1011);
                case InvalidCopyDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failed.", 1019);
                case InvalidMoveDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failde. ", 1020);
                case CopyFolderIsSameDestination:
                    throw new CmException("DMXXXX", "copy document failde. ", 1021);
                case CopyFolderPathIsInvalid:
                    throw new CmException("DMXXXX", "copy document failde. ", 1022);
                default:
                    throw new CmException("DMXXXX", "unexpected error.", 1001);
                }
            }
        }
    }

    /**
     * フォルダコピー時のドキュメントのコピー処理
     * @param docIds
     * @param fromTags
     * @param toParentTags
     */
    private void copyDocuments(ArrayList<String> docIds, ArrayList<Object> fromTags, ArrayList<Object> toParentTags) throws CmException {
        // Appends toParentTags to each listed document through appendTagToDocument, including its
        // sync write. fromTags is not used.
        synchronized (_lockObject) {
            for(String docId: docIds){
                appendTagToDocument(docId,toParentTags);
            }
        }
    }

    /**
     * フォルダの移動が可能か判定する
     * @param fromTags　移動元
     * @param toParentTags
     * @param toSubFolderOrder サブフォルダを移動するタグ配列
     * @return 移動可能か
     */
    public boolean checkMoveFolder(ArrayList<Object> fromTags, ArrayList<Object> toParentTags, ArrayList<Object> toSubFolderOrder){
        // Asks the tagged-drive manager whether the subtree may be moved.
        synchronized(_lockObject){
            TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
            String fromAbsPath = TdUtils.createAbsPath(fromTags);
            String toAbsPath = TdUtils.createAbsPath(toParentTags);

            return mgr.checkMoveFolder(fromAbsPath, toAbsPath, toSubFolderOrder);
        }
    }

    /**
     * フォルダを移動する
     * @param fromTags　移動元
     * @param toParentTags
     * @param toSubFolderOrder サブフォルダを移動するタグ配列
     * @param withMoveDocument サブフォルダに含まれるノートもコピーするか
     */
    public void moveFolder(ArrayList<Object> fromTags, ArrayList<Object> toParentTags, ArrayList<Object> toSubFolderOrder, boolean withMoveDocument) throws CmException{
        // Same flow as copyFolder. After a successful move, the flagged case appends the target
        // parent's tags to every document from the original tree.
        synchronized(_lockObject){
            if(!isInitializedTaggedDrive()){
                CmLog.debug("taggeddrive.db is not initialized.");
            }
            else{
                TdErrorCode result = TdErrorCode.NoError;
                TdTaggedDriveManager mgr = TdTaggedDriveManager.getInstance();
                TdFolderManager folderMgr = TdFolderManager.getInstance();
                String fromAbsPath = TdUtils.createAbsPath(fromTags);
                String toAbsPath = TdUtils.createAbsPath(toParentTags);
                ArrayList<String> docIds;
                try {
                    //ドキュメントid情報を取得する
                    docIds = folderMgr.getDocumentListInFolderTreeRecursive(fromAbsPath);
                    //folderTreeをmove
                    result = mgr.moveFolder(fromAbsPath, toAbsPath, toSubFolderOrder);
                } catch (Exception ex) {
                    CmLog.error("[DmDocumentManager] :: ERROR moveFolder: %s", ex.getMessage());
                    throw new CmException("ERROR moveFolder", ex);
                } finally {
                }
                switch(result){
                case NoError:		//成功
                    if(withMoveDocument) {
                        copyDocuments(docIds, fromTags, toParentTags);
                    }
                    break;
                case ParamError:
                    throw new CmException("DMXXXX", "param error.", 1002);
                case SQLError:
                    throw new CmException("DMXXXX", "SQL error.", 1003);
                case WriteLockForSync:
                    throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
                case ParentPathNotExist:
                    throw new CmException("DMXXXX", "parent folder not found.", 1010);
                case TagAlreadyExistsInSibling:
                    throw new CmException("DMXXXX", "tag already exists in sibling.", 1012);
                case TagAlreadyExistsInParent:
                    throw new CmException("DMXXXX", "tag already exists in parent.", 1011);
                case InvalidCopyDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failed.", 1019);
                case InvalidMoveDocumentToFolder:
                    throw new CmException("DMXXXX", "copy document failde. ", 1020);
                case CopyFolderIsSameDestination:
                    throw new CmException("DMXXXX", "copy document failde. ", 1021);
                case CopyFolderPathIsInvalid:
                    throw new CmException("DMXXXX", "copy document failde. ", 1022);
                default:
                    throw new CmException("DMXXXX", "unexpected error.", 1001);
                }
            }
        }
    }

    /**
     * Fewer than two ids are skipped. A missing parent folder maps to code 1009. Otherwise the
     * parent's child order is replaced and stamped before saving.
     */
    public void reOrderFolderIn( final ArrayList<Object> parentTag,
            final ArrayList<Object> folderIdList) throws CmException {
        synchronized(_lockObject){
            if(!isInitializedTaggedDrive()){
                CmLog.debug("taggeddrive.db is not initialized.");
            }
            else if(folderIdList == null || 2 > folderIdList.size()){	//並び替え不要なケースは処理しない
            }
            else{
                TdFolderManager folderMgr = TdFolderManager.getInstance();
                TdErrorCode result = TdErrorCode.NoError;
                try {
                    String absPath = TdUtils.createAbsPath(parentTag);
                    TdFolderInfoBean bean = folderMgr.getFolder(absPath);
                    if ( bean == null){
                        result = TdErrorCode.FolderNotExist;
                    } else {
                        bean.childrenOrder = folderIdList;
                        setUpdateFlg(bean);
                        result = folderMgr.reOrderSubFolder(bean);
                    }
                } catch (Exception ex) {
                    CmLog.error("[DmDocumentManager] :: ERROR reOrderFolderIn: %s", ex.getMessage());
                    throw new CmException("ERROR reOrderFolderIn", ex);
                } finally {
                }
                switch(result){
                case NoError:		//成功
                    break;
                case ParamError:
                    throw new CmException("DMXXXX", "param error.", 1002);
                case SQLError:
                    throw new CmException("DMXXXX", "SQL error.", 1003);
                case WriteLockForSync:
                    throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
                case FolderNotExist:
                    throw new CmException("DMXXXX", "folder not exist.", 1009);
                default:
                    throw new CmException("DMXXXX", "unexpected error.", 1001);
                }
            }
        }
    }
    
    /**taggeddbが読み込まれてるかをチェック*/
    public static boolean isInitializedTaggedDrive(){
    	// Every tag and folder method checks this first.
    	return TdTaggedDriveDAO.isInitialized();
    }

    /** テンプレートフラグの更新 */
    public void updateDocumentTemplateFlg(final String docId, final boolean templateFlg) throws CmException{
        // Locks the document, writes the flag into its contents, registers or removes the library
        // template, and saves sync data. The lock is released in finally.
        synchronized(_lockObject){
            if (!lockDocument(docId)){
                throw new CmException("DM0001", "failed to updateDocumentTemplateFlg for locked:" + docId, 1004);
            }
            final DmDocumentMetaDataManager metaMgr = DmDocumentMetaDataManager.getInstance();
            final DmManagedObjectContext transactionContext = metaMgr.managedObjectContextForUpdate();
            DmManagedObjectRequest request = metaMgr.createMyFetchRequest();
            try {
                metaMgr.executeInTransaction(transactionContext, request, new Callable<Void>(){
                        public Void call() throws Exception {
                            IDmDocumentEditor editor = null;
                            try{
                                editor = openEditorForQuickEdit(docId);
                                editor.setMetaData("template", templateFlg);
                                updateDocumentTemplateForLibrary(templateFlg, docId, editor);
                            }finally {
                                // The contents are saved before the sync write. A failed sync
                                // write throws but the saved flag stays.
                                editor.closeInMode(DmDocumentManagerCloseMode.Save);
                            }
                            boolean ret = saveSyncData(docId, m_docSyncInfo.containsNewSyncInfo(docId), transactionContext);
                            if ( !ret ) {
                                throw new Exception();
                            }
                            return null;
                        }
                    }
                );
            }catch (Exception ex) {
                CmLog.error("[DmDocumentManager] :: ERROR updateDocumentTemplateFlg :%s",  ex.getMessage());
                throw new CmException("ERROR updateDocumentTemplateFlg", ex);
            }
            finally {
                unlockDocument(docId);
            }
        }
    }
	
	//ドキュメントIDの生成
	public String generateDocumentId(){
		// Draws ids until one has no contents.bin and no pending delete. This keeps a
		// deleted-but-unsynced id from being reused.
		synchronized (_lockObject) {
			String docId = CmLocalIdManager.getInstance().generateRootId("DOCUMENT");
		
			DmDocumentContentsManager contentsMgr = DmDocumentContentsManager.getInstance();
			while ( contentsMgr.existsContentsData(docId, "contents.bin" ) ||
					m_docSyncInfo.containsDeleteSyncInfo(docId))
			{
				docId = CmLocalIdManager.getInstance().generateRootId("DOCUMENT");
			}
			return docId;
		}
	}
	
	/**
	 * Only a type check and cast. It returns the same object, or null for a missing or
	 * non-document row.
	 */
	private DmDocumentMetaData toMutableDocumentMeta(DmManagedObjectBase src) {
		synchronized (_lockObject) {
			DmDocumentMetaData data;
			if (src != null && src instanceof DmDocumentMetaData) {
				data = (DmDocumentMetaData) src;
			} else {
				CmLog.error("invalid ManagedObject type:%s", src == null ? "(null)" : src.toString());
				data = null;
			}
			return data;
		}
	}

	/**
	 * ユーティリティエディタを新規作成して返す.通常はこちらが呼ばれる
	 * 
	 * @return DocumentEditorForQuickEdit
	 * 
	 */
	public IDmDocumentEditor newDocumentEditorForQuickEdit() {
		// The quick editor used for metadata-only reads and writes, which callers pass to
		// closeInMode.
		return new NtDocumentEditorForQuickEdit();
		
	}

	/**
	 * ユーティリティエディタを新規作成して返す
	 * 
	 * @return DocumentEditorForQuickEdit
	 * 
	 */
	public IDmDocumentEditor openEditorForQuickEdit(String docId) {
		// Takes no lock and does not check that contents.bin exists. Callers handle both.
		IDmDocumentEditor editor = newDocumentEditorForQuickEdit();
		
		String contentsFilePath = DmDocumentContentsManager.getInstance().getContentsFilePath(docId, "contents.bin");
		File contentsFile = new File(contentsFilePath);
		editor.openStateFile(docId, contentsFile);
		return editor;
	}
	
	/*
	 	@param docId:String ドキュメントID
	 	@param contentsFile:File ドキュメント情報を保持するファイルオブジェクト
	 	@return IDmDocumentEditor
	 */
	private IDmDocumentEditor openEditor(String docId, File contentsFile)
	{
		synchronized (_lockObject)
		{
			// A full editor with no lock of its own. Its callers take the id lock.
			IDmDocumentEditor editor = new NtDocumentEditor();
			editor.openStateFile(docId, contentsFile);
	
			return editor;
		}
	}

	/**
	 * 通常エディタとは異なり、ドキュメントコンテンツへの保存、更新を行わない
	 */
	private IDmDocumentEditor openReadOnlyQuickEditor(String docId, File contentsFile){
		synchronized (_lockObject) {
			// Opened on the same file as a full editor would use, but read-only.
			IDmDocumentEditor editor = new NtDocumentEditorForReadonlyQuickEdit();
			editor.openStateFile(docId, contentsFile);
			return editor;
		}
	}
	
	/*
	 	@param editor:IDmDocumentEditor 
	 	@param docId:String 
	 	@return DmDocumentMetaData
	 */
	public DmDocumentMetaData createDocMetaFromEditor(IDmDocumentEditor editor, String docId)
	{
		// Builds a new metadata row from the editor. Missing create, update or lastaccess values
		// become the current time, and numeric values are converted with dateFromNumber.
		synchronized (_lockObject)
		{
			//
			// リソースの取得
			//
			Resources res = CmUtils.getApplicationContext().getResources();
			
			//
			// 日時オブジェクトを作成
			//
			Date nowDate = new Date(System.currentTimeMillis());
	
			//
			// DB
			//
			DmDocumentMetaDataManager mgr = DmDocumentMetaDataManager.getInstance();
	
			//
			// DocumentMetaDataを作成
			//
			DmDocumentMetaData docMeta = (DmDocumentMetaData)mgr.newMutableDataObject();
			//
			// DocumentMetaDataに属性を設定
			//
			
			// ドキュメントIDを設定
			docMeta.setEntityId(docId);
			
			// 作成日時を設定
			Object create = editor.metaDataForKey("create");
			if ( create == null )
			{
				docMeta.setCreate(nowDate);
			}
			else
			{
				// Values that cannot be converted become 0 before dateFromNumber is applied.
				docMeta.setCreate(DmUtils.dateFromNumber(CmUtils.toDouble(create, 0.0d)));
			}
	
			// 更新日時を設定
			Object update = editor.metaDataForKey("update");
			if ( update == null )
			{
				docMeta.setUpdate(nowDate);
			}
			else
			{
				docMeta.setUpdate(DmUtils.dateFromNumber(CmUtils.toDouble(update, 0.0d)));
			}
	
			// 最終アクセス日時を設定
			Object lastaccess = editor.metaDataForKey("lastaccess");
			if ( lastaccess == null )
			{
				docMeta.setLastAccess(nowDate);
			}
			else
			{
				docMeta.setLastAccess(DmUtils.dateFromNumber(CmUtils.toDouble(lastaccess, 0.0d)));
			}
	
			// タイトルを設定
			Object title = editor.metaDataForKey("title");
			if ( title != null && title instanceof String) {
				String titleStr = (String) title;
				if (titleStr.length()==0) {
					// Empty titles, and non-string or missing titles below, become the localized
					// no-title string.
					docMeta.setTitle(res.getString(R.string.Cabinet_NoTitle));
				}
				else if(titleStr.length() > DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH) {		//タイトル文字数制限
					// Over-long titles are cut to MMJDM_MAX_DOCUMENT_TITLE_LENGTH characters. For
					// example, with a limit of 100, a 120-character title keeps its first 100
					// characters.
					docMeta.setTitle(titleStr.substring(0, DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH));
				}else{
					docMeta.setTitle(titleStr);
				}
			}
			else {
				docMeta.setTitle(res.getString(R.string.Cabinet_NoTitle));
			}
	
			// テンプレートフラグを設定
			Object templateFlg = editor.metaDataForKey("template");
			if ( templateFlg == null )
			{
				docMeta.setTemplateFlg(false);
			}
			else
			{
				// Any non-null template value is converted with CmUtils.toBool.
				docMeta.setTemplateFlg(CmUtils.toBool(templateFlg));
			}
	
			// タイプを設定
			docMeta.setType("user");
			
			// MimeTypeを設定
			Object mimeType = editor.metaDataForKey("mimeType");
			if ( mimeType != null && mimeType instanceof String) {
				// The mime type is copied only when it is a String. Otherwise the new row keeps
				// its default.
				docMeta.setMimeType((String) mimeType);
			}
			
			// 表紙有無を設定
			NtDocumentSettings setting = editor.getDocumentSettings();
			// The front-cover flag comes from the editor's document settings, not from its
			// metadata map.
			docMeta.setHasFrontCover(setting.hasFrontCover());

			return docMeta;
		}
	}
	
	/*
	 	metaDataにドキュメント情報とSyncデータを保存します
	 	@param docId:String docId
	 	@param docInfo:Object 保存するmetadata
	 	@return boolean : metaの保存が成功したか

	 */
	private boolean saveDocumentMetaAndSyncData(final String docId, final Object docInfo, final boolean isNewDoc,
			final boolean fireEvent, final DmManagedObjectContext ctx)
	{
		// Order: metadata row, then sync data, then event. The event fires only when both writes
		// succeed. This method does not undo a metadata write when the sync write then fails.
		synchronized (_lockObject) {
			// DocumentMetaDataの保存
			boolean ret = saveDocumentMetaData(docId, docInfo, isNewDoc);
			if(ret){
				// Syncデータ保存
				if(saveSyncData(docId, isNewDoc, ctx)){
					fireEventCreateDocument(docId, isNewDoc);
					return true;
				}
			}
			return false;
		}
	}
		
	/*
	 	metaDataにドキュメント情報を保存します
	 	@param docId:String docId
	 	@param docInfo:Object 保存するmetadata
	 	@return boolean : metaの保存が成功したか
	 */
	private boolean saveDocumentMetaData(final String docId, final Object docInfo, final boolean isNewDoc)
	{
		// Moves the id between the tracking sets. A first save of a new id puts it in m_newDocIds.
		// A later update save removes it from m_newDocIds and adds it to m_updateDocIds.
		synchronized (_lockObject) {
			// DocumentMetaDataの保存
			DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
			boolean ret = docMetaMgr.putMetaData((DmManagedObjectBase)docInfo);
			if(!ret){
				return false;
			}
			else {
				if ( isNewDoc ) {
					m_newDocIds.put(docId, docId);
				} else {
					m_newDocIds.remove(docId);
					m_updateDocIds.put(docId, docId);
				}
				
				return true;
			}
		}
	}
	
	/**
	 * New documents get new sync info. An updated document still pending as new keeps that and
	 * counts as success. Otherwise update sync info is written, in the given context.
	 */
	private boolean saveSyncData(final String docId, final boolean isNewDoc, final DmManagedObjectContext ctx) {
		synchronized (_lockObject) {
			// Update Sync Infoの保存
			DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
			boolean ret = false;
			if(isNewDoc) {
			    ret = syncMgr.putNewSyncInfo(docId, ctx);
			}
			else if(m_docSyncInfo.containsNewSyncInfo(docId)){
				//NewInfoに存在する場合は未同期のためそのまま成功とする
				CmLog.info("update-save not synced doc put/update newsyncinfo.");
				ret = true;
			}
			else{
				CmLog.info("update-save already synced doc put/update updatesyncinfo.");
				ret = syncMgr.putUpdateSyncInfo(docId, ctx);
			}
			return ret;
		}
	}
		
	/**
	 * Dispatch failures are logged at debug level and swallowed, so they never fail a save.
	 */
	private void fireEventCreateDocument(String docId, boolean isNewDoc)
	{
		synchronized (_lockObject) {
			// イベントの発火
			String eventName;
			if(isNewDoc) {
				eventName = DmDocumentManager.MMJDM_EVENT_DOCUMENT_CREATED;			
			}
			else {
				eventName = DmDocumentManager.MMJDM_EVENT_DOCUMENT_UPDATED;
			}
			CmContext param = new CmContext();
			param.setExtData("docId", docId);
			try {
				DmEventDispatcher.getInstance().fireEvent(eventName, param);			
			}
			catch (Exception e){
				CmLog.debug("fireEvent failed: %s", e.getMessage());
			}
		}
	}
	
	/**
	 * Public so other code can announce a trash, for example after its own flag changes. Failures
	 * are swallowed as with creation events.
	 */
	public void fireEventTrashDocument(String docId)
	{
		synchronized (_lockObject) {
			// イベントの発火
			CmContext param = new CmContext();
			param.setExtData("docId", docId);
			try {
				DmEventDispatcher.getInstance().fireEvent(DmDocumentManager.MMJDM_EVENT_DOCUMENT_TRASHED, param);			
			}
			catch (Exception e){
				CmLog.debug("fireEvent failed: %s", e.getMessage());
			}
		}
	}

	/**
	 * Static form of the duplicate-title rule, for callers that have no instance at hand.
	 */
	public static String duplicateDocumentTitle(String title){
		return getInstance().makeDuplicatedDocumentTitle(title);
	}
	
	/*
	 	重複防止のために元のタイトルの末尾に複製用の追加文字列と番号を加えた新しい
	 	ドキュメントのタイトルを作成します
	 	@param oldTitle 元のタイトル
	 	@return 新しいタイトル
	 */
	private String makeDuplicatedDocumentTitle(String oldTitle)
	{
		// The suffix string becomes part of the regular expression unquoted, so it is matched as a
		// pattern. The trailing number may have up to 10 digits.
		synchronized (_lockObject) {
	        // resource
	        Resources res = CmUtils.getApplicationContext().getResources();
	        
	        String suffix = res.getString(R.string.Cabinet_DocInfo_Copied_Title);
	        
	        // タイトルの末尾が追加文字列＋整数値かをチェックする
	        String regStr = "^(.*)" + suffix + "([0-9]{1,10})$";
	        Pattern regexp = Pattern.compile( regStr );
	        Matcher match = regexp.matcher( oldTitle );
	        
	        String newTitleBase = null;
	        String newTitleSuffix = null;
	        if ( !match.find() ) {
	            newTitleBase = oldTitle;
	            // A title without the suffix and number gets the suffix followed by 1.
	            newTitleSuffix = suffix + "1";
	        }
	        else {
	            // group(1) is greedy, so the base is everything before the last suffix-and-number
	            // at the end. For example, a title ending in the suffix and 9 keeps its base and
	            // becomes the suffix and 10.
	            newTitleBase = oldTitle.substring(0, match.group(1).length());
	            String copyNumberStr = oldTitle.substring(oldTitle.length() - match.group(2).length());
	            // A 10-digit number above Integer.MAX_VALUE makes parseInt throw
	            // NumberFormatException.
	            int newCopyNumber = Integer.parseInt(copyNumberStr) + 1;
	            
	            newTitleSuffix = suffix + newCopyNumber;
	        }
	
	        // Only the base is shortened, so the copy number survives. For example, with a limit
	        // of 100 and a 3-character suffix, a 100-character base is cut to 97.
	        if ( DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH < newTitleBase.length() + newTitleSuffix.length() ) {
	            // 許容文字数を超えた場合は短く切る
	            newTitleBase = newTitleBase.substring(0,
	                    DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH - newTitleSuffix.length());
	        }
	        
	        return newTitleBase + newTitleSuffix;
		}
    }
	
	/*
		 	一つのドキュメントのメタ情報を全て他のドキュメントにコピーします。
		 	@param srcDocId コピー元ドキュメントID
		 	@param destDocId コピー先ドキュメントID
	 */
	private boolean copyAllDocumentMeta(String srcDocId, String destDocId, DmManagedObjectContext ctx)
	{
		// Four steps, each needing the previous one to succeed: copy the metadata, copy the
		// contents metadata, add new sync info (all in the given context), then register the id in
		// the tagged drive.
		synchronized (_lockObject) {
			DmDocumentMetaDataManager metaMgr = DmDocumentMetaDataManager.getInstance();
			
			//ドキュメントメタのコピー
			boolean ret = metaMgr.copyMetaDataTrans(srcDocId, destDocId, ctx);			
			
			if(ret){
				if(DmDocumentContentsMetaDataManager.getInstance().copyMetaDataTrans(srcDocId, destDocId, ctx)){
					if(DmDocumentSyncDataManager.getInstance().putNewSyncInfo(destDocId, ctx)){
						//taggeddb更新
						TdDocumentManager.getInstance().addDocument(destDocId);
						return true;
					}
				}		
			}
			
			return false;
		}
	}

	/** docIdにひもづくサムネイルをeditorから保存する*/
	public boolean saveThumbnailsFromEditor(IDmDocumentEditor editor, String docId){
		// Old thumbnails are deleted first, so no stale page previews remain. Protected documents
		// get lock images from assets instead of real previews. The return value is the
		// page-thumbnail save result.
		synchronized (_lockObject) {
			DmDocumentThumbnailsCacheManager thmbMgr = DmDocumentThumbnailsCacheManager.getInstance();
			
			//すでに保存されているサムネイルの削除
			thmbMgr.deleteIconThumbnail(docId);
			thmbMgr.deletePageThumbnails(docId);
			Blob tmb = null;
			ArrayList<Blob> pthmbs = null;
			
			if(CmUtils.toBool(editor.metaDataForKey("protected"), false)) {
				//パスワード付はロック用のダミーサムネイルを保存する
				tmb = new Blob(CmUtils.getBytesFromAsset("cabinet/lock_note.png"), "image/png");
				pthmbs = new ArrayList<Blob>();
				pthmbs.add(new Blob(CmUtils.getBytesFromAsset("cabinet/lock_preview.png"), "image/png"));
			}
			else {
				//通常のサムネイルを取得
				tmb = (Blob)editor.metaDataForKey("thumbnail");
				pthmbs = (ArrayList<Blob>)editor.metaDataForKey("pageThumbnails");
			}

			//サムネイルを保存
			if(tmb != null && tmb instanceof Blob) {
				thmbMgr.saveIconThumbnailFromBlob(tmb, docId);
			}
			return thmbMgr.savePageThumbnailFromBlobList(pthmbs, docId);
		}
	}
	
	/**
	  * taggeddb更新を呼ばないようにしたマネージャメソッド
	  */
	public void setTagToDocumentForEditor(IDmDocumentEditor editor, String docId, ArrayList<Object> aTagIds) throws CmException{
		// Changes only the editor's "tags" metadata. The tagged drive is not touched, the docId
		// parameter plays no part, and only an exception from setMetaData reaches the caller.
		synchronized (_lockObject) {
			TdErrorCode result = TdErrorCode.NoError;
			try {
				editor.setMetaData("tags",  aTagIds);
			} catch (Exception ex) {
				CmLog.error("[DmDocumentManager] :: ERROR setTagToDocumentForEditor: %s", ex.getMessage());
				throw new CmException("ERROR setTagToDocumentForEditor", ex);
			} finally {
			}
			switch(result){
			case NoError:		//成功
				break;
			case ParamError:
				throw new CmException("DMXXXX", "param error.", 1002);
			case SQLError:
				throw new CmException("DMXXXX", "SQL error.", 1003);
			case TagNotExist:
				throw new CmException("DMXXXX", "tag not exist, ", 1008);
			case DocumentNotExist:
				throw new CmException("DMXXXX", "document not exist, ", 1005);
			default:
				throw new CmException("DMXXXX", "unexpected error.", 1001);
			}
		}
	}

	/**　
	  * setTagToDocumentInnerから呼び出される
	  */
	public void setTagDocumentToTagggedDrive(final String docId, final ArrayList<Object> aTagIds) throws CmException{
		// Replaces the document's tag set in the tagged drive. When the drive is not initialized,
		// it only logs and returns.
		synchronized (_lockObject) {
			if(!isInitializedTaggedDrive()){
				CmLog.debug("taggeddrive.db is not initialized.");
			}
			else {
				TdDocumentManager mgr = TdDocumentManager.getInstance();
				TdErrorCode result = TdErrorCode.NoError;
				try {
					result = mgr.setTagToDocument(docId, aTagIds);
				} catch (Exception ex) {
					CmLog.error("[DmDocumentManager] :: ERROR setTagToDocument: %s", ex.getMessage());
					throw new CmException("ERROR setTagToDocument", ex);
				} finally {
				}
				switch(result){
				case NoError:		//成功
					break;
				case ParamError:
					throw new CmException("DMXXXX", "param error.", 1002);
				case SQLError:
					throw new CmException("DMXXXX", "SQL error.", 1003);
				case TagNotExist:
					throw new CmException("DMXXXX", "tag not exist, " + aTagIds, 1008);
				case DocumentNotExist:
					throw new CmException("DMXXXX", "document not exist, " + docId, 1005);
				case WriteLockForSync:
					throw new CmException("DMXXXX", "tagged drive synchronizing. can not write.", 1014);
				default:
					throw new CmException("DMXXXX", "unexpected error.", 1001);
				}
			}
		}
	}
	
	/**タグ継承のための関数　*/
	private boolean copyTag2DocInfo(String fromDocId, String toDocId) throws CmException{
		// Returns false and writes nothing when the source has no tags. Otherwise setTagToDocument
		// locks the target and writes both stores.
		synchronized (_lockObject) {
			boolean retBool = false;
			ArrayList<Object> tagList = getTagIdListForDocument(fromDocId);
			if(tagList != null && tagList.size() > 0){
				setTagToDocument(toDocId, tagList);
				retBool = true;
			}
			return retBool;
		}
	}
	
	/** ライブラリのドキュメントテンプレートを更新する
	  * 既にtemplateFlgは取得済みが前提
	  */
	private void updateDocumentTemplateForLibrary(boolean templateFlg, String docId, IDmDocumentEditor editor){
		// A document with a server id registers as UserDCSynced under that id, and one without
		// registers as UserNotDCSync. A false flag deletes the library entry found for the
		// document id.
		LbLibraryDocumentTemplateManager mgr = LbLibraryDocumentTemplateManager.getInstance();
		// systemテンプレートはここに入ってくることはない falseの場合はライブラリの解除
		// serverId あり(共有同期アップ)　→　DCアップロード済み
		// serverId null(共有同期アップなし)　→　DCアップロードされていない
		DmDocumentSyncData syncdata =(DmDocumentSyncData) DmDocumentSyncDataManager.getInstance().getMetaData(docId);
		String serverId = null;
		if (syncdata != null){
			serverId = syncdata.getServerId();
		}
		
		if ( templateFlg ){

			if (serverId != null) {
				// ドキュメントテンプレートの追加
				mgr.registerLibraryUserDocumentTemplate(docId, serverId, DmLibraryDocumentTemplateType.UserDCSynced);
			}
			else {
				mgr.registerLibraryUserDocumentTemplate(docId, null, DmLibraryDocumentTemplateType.UserNotDCSync);
			}
		} else {
			// ドキュメントテンプレートの削除
			// まず、Libraryのtemplate管理TABLEからentityIdを取得
			DmLibraryDocumentTemplateMetaDataManager tmMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
			String templateEntityId = tmMgr.getTemplateEntityIdFromDocumentId(docId);
			mgr.deleteDocumentTemplate(templateEntityId);
		}
	}

	/** 同期時に外部からドキュメントファイルをインポートする */
	public String importDocumentBinaryToStorageForSync(File importFile, String title, String docId, DmManagedObjectContext ctx) throws CmException{
		synchronized (_lockObject) {
			DmDocumentContentsManager ctsMgr = DmDocumentContentsManager.getInstance();

			//新規ドキュメント判定
			boolean isNew = false;
			if ( !ctsMgr.existsContentsData(docId, "contents.bin") ) {
				isNew = true;
			}

			//ドキュメントを保存
			saveDocumentBinaryFileToStorageForSync(importFile, docId, false, ctx);

			//metadata作成
			String contentsFilePath = ctsMgr.getContentsFilePath(docId, "contents.bin");
			File contentsFile = new File(contentsFilePath);
			IDmDocumentEditor qEdit = newDocumentEditorForQuickEdit();
			qEdit.openStateFile(docId, contentsFile);
			saveThumbnailsFromEditor(qEdit, docId);
			DmDocumentMetaData docMeta = createDocMetaFromEditor(qEdit, docId);

			//titleの設定
			if(title != null){
				docMeta.setTitle(title);
				qEdit.setMetaData("title", title);
			}

			//taggeddb
			TdDocumentManager tmgr = TdDocumentManager.getInstance();
			tmgr.addDocument(docId);
			//tag付けの設定　メタ情報から取得
			ArrayList<Object> tagIds = (ArrayList<Object>) qEdit.metaDataForKey("tags");
			if(tagIds != null){
				ArrayList<Object> arr = new ArrayList<Object>();
				for(Object tag: tagIds){
					if(getTag((String) tag) != null){
						arr.add(tag);
					}
				}
				setTagToDocumentForEditor(qEdit, docId, arr);
				setTagDocumentToTagggedDrive(docId, arr);
			}
			qEdit.closeInMode(DmDocumentManagerCloseMode.Save);

			//ドキュメントMetaDataの保存
			boolean ret = saveDocumentMetaDataForSync(docId, docMeta, isNew, ctx);
			if(!ret){
				return null;
			}
			DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
			// A sync row is created in the context only if none exists. A failed creation makes
			// the import return null.
			if(!syncMgr.containsMetaData(docId, ctx) && !syncMgr.putNewSyncInfo(docId, ctx)){
				return null;
			}
			return docId;
		}
	}

	/**saveDocumentBinaryFileToStorageForSync */
	private boolean saveDocumentBinaryFileToStorageForSync(File filePath, String docId, boolean updateLibrary, DmManagedObjectContext ctx){
		// The write uses writeContentsDataFromFile. With updateLibrary set, the library template
		// is updated in the given context. The only caller passes false.
		synchronized (_lockObject) {
			DmDocumentContentsManager.getInstance().writeContentsDataFromFile(filePath, docId, "contents.bin");

			if(updateLibrary == true){
				// ドキュメントテンプレートの更新
				IDmDocumentEditor editor = openEditorForQuickEdit(docId);
				boolean tranret;
				try {
					boolean templateFlg = CmUtils.toBool( editor.metaDataForKey("template"));
					tranret = updateDocumentTemplateForLibraryForSync(templateFlg, docId, editor, ctx);
				} finally {
					editor.closeInMode(DmDocumentManagerCloseMode.Discard);			//クイック編集なのでDiscardモードで閉じる
				}
				if(!tranret){
					return false;
				}
			}
			return true;
		}
	}	
	
	/**saveDocumentMetaDataForSync ドキュメントMetaデータをトランザクション内で保存する*/
	private boolean saveDocumentMetaDataForSync(final String docId, final Object docInfo, final boolean isNewDoc, final DmManagedObjectContext ctx){
		// DocumentMetaDataの保存
		DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
		// Unlike saveDocumentMetaData, this leaves m_newDocIds and m_updateDocIds unchanged.
		return docMetaMgr.putMetaDataTrans((DmManagedObjectBase)docInfo, ctx);
	}
	
	/**updateDocumentTemplateForLibraryForSync 同期時に呼ばれるLibraryマネージャを呼び出す*/
	private boolean updateDocumentTemplateForLibraryForSync(boolean templateFlg, String docId, IDmDocumentEditor editor,
			DmManagedObjectContext ctx){
		LbLibraryDocumentTemplateManager mgr = LbLibraryDocumentTemplateManager.getInstance();
		// serverId あり(共有同期アップ)　→　DCアップロード済み
		// serverId null(共有同期アップなし)　→　DCアップロードされていない
		DmDocumentSyncData syncdata = (DmDocumentSyncData)DmDocumentSyncDataManager.getInstance().getMetaData(docId);
		// Without a sync row, false is returned and the library is not changed.
		if(syncdata == null) return false;
		String serverId = syncdata.getServerId();
		
		if ( templateFlg ){

			if (serverId != null) {
				// ドキュメントテンプレートの追加
				if ( !mgr.registerLibraryUserDocumentTemplate(docId, serverId, DmLibraryDocumentTemplateType.UserDCSynced, ctx, true, true) ){
					return false;
				}
			}
			else {
				if ( !mgr.registerLibraryUserDocumentTemplate(docId, null, DmLibraryDocumentTemplateType.UserNotDCSync, ctx, true, true) ){
					return false;
				}
			}
		} else {
			// ドキュメントテンプレートの削除
			// まず、Libraryのtemplate管理TABLEからentityIdを取得
			DmLibraryDocumentTemplateMetaDataManager tmMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
			String templateEntityId = tmMgr.getTemplateEntityIdFromDocumentId(docId);
			mgr.deleteDocumentTemplate(templateEntityId);
			if(!mgr.deleteDocumentTemplate(templateEntityId, ctx)){
				return false;
			}
		}
		return true;
	}
	
	
	/** 同期のため　ゴミ箱フラグを更新する */
	private boolean updateTrashFlgForSync(String docId, boolean trashFlg, DmManagedObjectContext ctx){
		// Unlike updateTrashFlg, trashing requires contents.bin here, and the system row is read
		// and written within the given context.
		synchronized (_lockObject) {
			if (DmDocumentContentsManager.getInstance().existsContentsData(docId, "contents.bin")) {
				DmSystemMetaData meta = (DmSystemMetaData)DmSystemMetaDataManager.getInstance().getMetaData(docId, ctx);
				DmSystemMetaData mmeta = meta;
				if (meta == null){
					mmeta = (DmSystemMetaData) DmSystemMetaDataManager.getInstance().newMutableDataObject();
					mmeta.setEntityId(docId);
				}
				mmeta.setTrashed(trashFlg);
				return DmSystemMetaDataManager.getInstance().putMetaDataTrans(mmeta, ctx);
			}
		}
		return false;
	}
	
	/** 同期のための　ゴミ箱フラグ更新・Library更新を行う
	 */
	public boolean moveToTrashForSync(String docId, DmManagedObjectContext ctx) throws CmException{
		// Not synchronized on _lockObject. Pending new and delete state is kept in
		// DmDocumentSyncDataManager within the context, not in m_docSyncInfo.
		DmDocumentManager dm = DmDocumentManager.getInstance();
		
		try {
			DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
			if(syncMgr.containsNewSyncInfo(docId)){
				syncMgr.removeNewSyncInfo(docId, ctx);
			}
			else{
				syncMgr.putDeleteSyncInfo(docId, ctx);
			}
			
			// The library template is removed only when the trash flag was written.
			boolean ret = updateTrashFlgForSync(docId, true, ctx);
			if(ret){
				// ドキュメントテンプレートの削除
				IDmDocumentEditor editor = null;
				try{
					editor = dm.openEditorForQuickEdit(docId);
					updateDocumentTemplateForLibraryForSync(false, docId, editor, ctx);
				} catch (Exception ex) {
					throw new CmException("moveToTrashForSync failed", ex);
				} finally {
					editor.closeInMode(DmDocumentManagerCloseMode.Discard);
				}
			}
			return ret;
		}
		finally {
		}
	}

	/** 同期のためisInTrashDocumentマネージャ*/
	public boolean isInTrashDocument(String docId, DmManagedObjectContext ctx){
		// Context-aware form of isInTrashDocument, without the monitor. Again, missing contents
		// means "not trashed".
		boolean ret = false;
		if(DmDocumentContentsManager.getInstance().existsContentsData(docId,"contents.bin")){
			DmSystemMetaData meta = (DmSystemMetaData)DmSystemMetaDataManager.getInstance().getMetaData(docId, ctx);
			if(meta != null){
				ret = meta.isTrashed();
			}
		}
		return ret;
        
	}

	/**
	 * The metadata managers dumped by printDocumentInfoAll, in dump order.
	 */
	private ArrayList<DmMetaDataManagerBase> documentoMetaDataManagers(){
		ArrayList<DmMetaDataManagerBase> managers = new ArrayList<DmMetaDataManagerBase>();
		managers.add(DmDocumentMetaDataManager.getInstance());
		managers.add(DmDocumentContentsMetaDataManager.getInstance());
		managers.add(DmDocumentSyncDataManager.getInstance());
		return managers;
	}
	
	private ArrayList<DmContentsManagerBaseAbstract> documentoContentsManagers(){
		ArrayList<DmContentsManagerBaseAbstract> managers = new ArrayList<DmContentsManagerBaseAbstract>();
		managers.add(DmDocumentContentsManager.getInstance());
		return managers;
	}

	/**
	 * Debug dump of each manager's contents path, whether the contents exist, and any metadata row
	 * for the id.
	 */
	private void printDocumentInfoAll(String docId)
	{
		CmLog.debug("-------------------- START dump document info : %s",docId);
	
		for(DmContentsManagerBaseAbstract manager:documentoContentsManagers()){
			File contentsFile = new File(manager.getContentsFilePath(docId,"contents.bin"));
			if (contentsFile != null)
			{
				CmLog.debug("contents path:%s",contentsFile.getPath());
			}
			CmLog.debug("contents exists:%s",manager.existsContentsData(docId, "contents.bin"));
		}
		
		for(DmMetaDataManagerBase metaMgr:documentoMetaDataManagers()){
			DmManagedObjectBase mObj = metaMgr.getMetaData(docId);
			if (mObj != null)
			{
				mObj.printManagedObjectData();
			}
		}
		
		CmLog.debug("-------------------- END dump document info : %s",docId);
	
	}

	//エディタベースのテンプレート判定
	public boolean isTemplateDocumemtFromEditor(String docId) {
		// Reads the template flag from the contents rather than the metadata row. It returns false
		// when contents.bin is missing.
		synchronized (_lockObject) {
			boolean ret = false;
			if (DmDocumentContentsManager.getInstance().existsContentsData(docId, "contents.bin")){
				IDmDocumentEditor editor = null;
				try{
					editor = openEditorForQuickEdit(docId);
					Object tO = editor.metaDataForKey("template");
					if ( tO != null ) {
						ret = CmUtils.toBool(tO);
					}
					
				} finally {
					if (editor != null) {
						editor.closeInMode(DmDocumentManagerCloseMode.Discard);
					}
				}
			}
			
			return ret;
		}
	}

	/* GetDocumentSyncStatus */	
	public String GetDocumentSyncStatus(String docId) {
		// Missing sync rows and missing statuses both report "nop".
		synchronized (_lockObject) {
			DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
			DmDocumentSyncData syncData = (DmDocumentSyncData) syncMgr
					.getMetaData(docId);
			String status = "nop";

			if (syncData == null) {
				status = "nop";
			} else {
				if (syncData.getSyncStatus() == null){
					status = "nop";
				} else {
					status = syncData.getSyncStatus();
				}
			}

			return status;
		}
	}
	
	/**
	 * 	共有ノートを既に持っているか見る。
	 * 	@param companyId
	 * 	@param roomId
	 * 	@return 該当するドキュメントID
	 */	
	public String searchShareNoteByCompanyIdAndRoomId(String companyId, String roomId){
        // roomIdがnullの場合はnullを返す
        String result = null;
	    
    	// Scans every document of the shared-note mime type in turn, opening a quick editor on
    	// each, and returns the first match. A null roomId returns null without searching.
    	if (roomId != null){
	    	DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
	    	cond.setMimeType("application/vnd.zenvitec.model.atshare");
	    	ArrayList<String> docIds = getDocumentIDs(null, cond);
	    	DmDocumentContentsManager cMgr = DmDocumentContentsManager.getInstance();
	    	for (String docId : docIds){
		        String contentsPath = cMgr.getContentsFilePath(docId, "contents.bin");
		        IDmDocumentEditor qEdit = newDocumentEditorForQuickEdit();
		        File contentsfile = new File(contentsPath);
		        qEdit.openStateFile(docId, contentsfile);
		        try{
		        	// 2つとも同じかチェックする
		        	Object cID = qEdit.metaDataForKey("collaboCompanyId");
		        	// When both company ids are null the company check is skipped. Otherwise the
		        	// stored id must equal companyId.
		        	if( cID != null || companyId != null ){
			        	if ( cID == null || !((String)cID).equals(companyId) ){
			            	continue;
			        	}
		        	}
		            Object rID = qEdit.metaDataForKey("collaboRoomId");
		            if (rID == null || !((String) rID).equals(roomId)){
		            	continue;
		            }
		            result = docId;
		            break;
		        } finally {
		            // Runs on continue and break alike, so every editor opened in the loop is
		            // closed.
		            qEdit.closeInMode(DmDocumentManagerCloseMode.Discard);
		        }
	    	}
    	}
        return result;
	}
	
	
	/**
	 * ドキュメントがゴミ箱内に存在するかの真値を返す
	 * @return 真値
	 */
	public boolean hasDocumentInTrash() {
	    // Answered by the system metadata manager's trash flags alone, without checking contents.
	    return DmSystemMetaDataManager.getInstance().hasDocumentInTrash();
	}

    /**
     * タグの順番を考慮し タグ群から Path上存在するタグのみを抽出する
     * @param tags ドキュメントが持っているタグ
     * @return Path上存在するタグ名のリスト
     */
    public List<Object> getAbsPathMatchTags(List<Object> tags ){
        // Starts the walk at root "/" and returns a new list.
        return new ArrayList<Object>(getAbsPathMatchTagsRecursively(tags,"/"));
    }

    /**
     * absPath配下のフォルダを再帰的にたどり、Path上存在するタグを抽出する
     * @param tags ドキュメントがもっているタグ
     * @param absPath 探索中のフォルダのAbsPath
     * @return 再帰検索の結果
     */
    private List<Object> getAbsPathMatchTagsRecursively(List<Object> tags, String absPath) {
        ArrayList<Object> resultArray = new ArrayList<Object>();
        ArrayList<TdFolderInfoBean> subFolders =  TdFolderManager.getInstance().getSubFolder(absPath);
        TdFolderInfoBean folder = null;
        boolean isContains = false;
        // Tags are tried in list order, and the first one that names a subfolder is followed. For
        // example, tags [b,a] with folder /a containing b gives [a,b]: at root only a matches,
        // then b matches under /a.
        for( Object tagName : tags ){
            isContains = false;
            for( int i = 0; i< subFolders.size(); i++ ){
                folder = subFolders.get(i);
                if( tagName.equals(folder.tagId)){
                    isContains = true;
                    break;
                }
            }

            if( isContains ){
                List<Object> nextTags = new ArrayList<Object>(tags);
                nextTags.remove(tagName);
                resultArray.add(tagName);
                // folder still refers to the subfolder found by the inner break, so the walk
                // continues beneath it with the used tag removed.
                resultArray.addAll(getAbsPathMatchTagsRecursively(nextTags, folder.absPath));
                return resultArray;
            }
        }
        return resultArray;
    }


    /**
     * ドキュメントが複数のフォルダに表示されている場合はtrue
     *
     * @param docId ドキュメントのid
     * @return 複数のフォルダで表示されている場合はtrue
     */
    public boolean isDisplayedMultiFolders(String docId ){
        // True when the document is counted in more than one folder reachable through its own tags
        // from the root.
        boolean ret = false;
        int count = 0;

        // 複数表示中タグチェック
        if (docId != null){
            ArrayList<Object> tags = getTagIdListForDocument(docId);
            count = isDisplayedMultiFoldersCore( docId, tags, "/", 0);
            ret = count > 1;
        }
        return ret;
    }
    /**
     * ドキュメントが表示されているフォルダの数を再帰的に数える
     *
     * @param docId ドキュメントのid
     * @param tags ドキュメントの持っているタグ
     * @param absPath 探索中のfolderのAbsPath
     * @param count これまでに検出した数
     * @return ドキュメントが表示されているフォルダの数
     */
    private int isDisplayedMultiFoldersCore( String docId, List<Object> tags, String absPath, int count ){
        // For each tag that names a subfolder: if the document sits there, count it and stop
        // following that tag. Otherwise descend with the tag removed. For example, tags [a,b],
        // with the document in both /a and /b, counts 2.
        if ( tags != null && tags.size()!= 0 ){
            ArrayList<TdFolderInfoBean> subFolders =  TdFolderManager.getInstance().getSubFolder(absPath);
            for( Object tagName : tags ){
                for( TdFolderInfoBean folder : subFolders ){
                    if( tagName.equals(folder.tagId)){
                        if(TdFolderManager.getInstance().existsDocumentInFolder(docId, folder.absPath)){
                            ++count;
                            break;
                        }else{
                            List<Object> nextTags = new ArrayList<Object>(tags);
                            nextTags.remove(tagName);
                            count = isDisplayedMultiFoldersCore(docId, nextTags, folder.absPath,count);
                            break;
                        }
                    }
                }
            }
        }
        return count;
    }
	
    /**
     * Carries the SdError from a drive manager's failure callback, so callers of the drive-based
     * copy methods can inspect it through sdError.
     */
    public static class DmSdException extends CmException{
    	private SdError mSdError;
    	public DmSdException(SdError error, String message){
    		super(message);
    		mSdError = error;
    	}
    	
    	public SdError sdError(){
			return mSdError;
		}
    }
}
