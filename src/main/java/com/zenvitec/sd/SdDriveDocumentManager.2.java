package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditorForReadonlyQuickEdit;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

	public static final Object m_lockObject = new Object();

	/* ! Managed Objects 操作のためのクラス */
	protected SdDriveContentsMOManager m_managedObjectManager;

	/* ! Managed Objects へのアクセスを管理するクラス */
	protected SdDriveContentsMOCManager m_managedObjectContextManager;

	/** 指定したドキュメントIDのドキュメントの各種情報を取得する。
	 *
	 * @param docIds ドキュメントIDのリスト
	 * @return ドキュメントの各種情報(詳細はSdDocumentMetaDataBeanを参照)のリスト
	 */
	public List<SdDocumentMetaDataBean> getDocumentsInfo(List<String> docIds) {
		List<SdDocumentMetaDataBean> documentsInfo = new ArrayList<SdDocumentMetaDataBean>();

		// A null context means no DB is bound to the managed drive, and the method returns an
		// empty list instead of failing.
		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			/* 管理対象ドライブと紐づくDBがない */
			return documentsInfo;
		}

		try {
			List<SdMODocument> moDocuments = m_managedObjectManager
					.getDocumentsByIds(docIds, managedObjectContext);

			// Null entries and documents marked deleted are skipped, so the result may be shorter
			// than docIds and its order follows the lookup result.
			for (SdMODocument moDocument : moDocuments) {
				if (moDocument != null && !moDocument.getDeleteFlag()) {
					SdDocumentMetaDataBean bean = new SdDocumentMetaDataBean();

					bean.setDocId(moDocument.getId());
					bean.setTitle(moDocument.getTitle());
					bean.setContentsMimeType(moDocument.getContentsMimeType());
					bean.setContentsCreate(moDocument.getContentsCreate());
					bean.setContentsUpdate(moDocument.getContentsUpdate());
					bean.setContentsRevision(moDocument.getContentsRevision());
					bean.setTitleUpdateFlag(moDocument.getTitleUpdateFlag());
					bean.setTagsUpdateFlag(moDocument.getTagsUpdateFlag());
					bean.setContentsUpdateFlag(moDocument
							.getContentsUpdateFlag());
					// The bean's attribute is set only when the source has one, so the bean keeps
					// its own default otherwise.
					if (moDocument.getContentsAttribute() != null) {
						bean.setContentsAttribute(moDocument
								.getContentsAttribute());
					}

					documentsInfo.add(bean);
				}
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentsInfo: %s"
					, e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return documentsInfo;
	}

	/** 指定したドキュメントIDのドキュメントの各種情報を取得する。
	 *
	 * @param docId ドキュメントID
	 * @return ドキュメントの各種情報(詳細はSdDocumentMetaDataBeanを参照)
	 */
	public SdDocumentMetaDataBean getDocumentInfo(String docId) {
		SdDocumentMetaDataBean documentsInfo = null;

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		// Returns null both when no DB is bound and when the document is missing or deleted.
		if (managedObjectContext == null) {
			return documentsInfo;
		}

		try {
			SdMODocument moDocument = m_managedObjectManager
					.getDocumentById(docId, managedObjectContext);

			if (moDocument != null && !moDocument.getDeleteFlag()) {
				SdDocumentMetaDataBean bean = new SdDocumentMetaDataBean();

				bean.setDocId(moDocument.getId());
				bean.setTitle(moDocument.getTitle());
				bean.setContentsMimeType(moDocument.getContentsMimeType());
				bean.setContentsCreate(moDocument.getContentsCreate());
				bean.setContentsUpdate(moDocument.getContentsUpdate());
				bean.setContentsRevision(moDocument.getContentsRevision());
				bean.setTitleUpdateFlag(moDocument.getTitleUpdateFlag());
				bean.setTagsUpdateFlag(moDocument.getTagsUpdateFlag());
				bean.setContentsUpdateFlag(moDocument
						.getContentsUpdateFlag());
				if (moDocument.getContentsAttribute() != null) {
					bean.setContentsAttribute(moDocument
							.getContentsAttribute());
				}

				documentsInfo = bean;
			}
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentInfo: %s"
					, e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return documentsInfo;
	}

	/** ドキュメントのIDリストを取得する。
	 *
	 * @param tagsOfAbsPath 検索するドキュメントのあるタグパス
	 * @param searchConditions 検索条件（バリエーションは、SdDriveContentsMOManagerを参照）
	 * @param offset 取得開始位置
	 * @param limit 取得する最大数
	 * @return ドキュメントIDリスト
	 */
	public List<String> getDocumentIds(List<String> tagsOfAbsPath,
			SdDocumentSearchConditions searchConditions, long offset, long limit) {

		List<String> list = new ArrayList<String>();

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			return list;
		}

		// On failure the empty list created above is returned, and the managed-object manager
		// filters out deleted documents.
		try {
			list = m_managedObjectManager
					.getDocumentIdsWithoutDeletedOnFolder(tagsOfAbsPath,
							searchConditions, offset, limit,
							managedObjectContext);
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIds: %s"
					, e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return list;
	}

	/** フォルダ内の削除されていないドキュメントの件数を取得する。
	 *
	 * @param tagsOfAbsPath 検索するドキュメントのあるタグパス
	 * @return ドキュメントの数
	 */
	public long getDocumentCountInFolder(List<String> tagsOfAbsPath) {
		long count = 0;

		SdManagedObjectContext managedObjectContext =
			m_managedObjectContextManager.createChildContext();
		if (managedObjectContext == null) {
			return count;
		}

		// On failure 0 is returned, the same as an empty folder.
		try {
			count = m_managedObjectManager
					.getDocumentCountWithoutDeletedInFolder(tagsOfAbsPath,
							managedObjectContext);
		} catch (Exception e) {
			CmLog.error(
					"[SdDriveDocumentManager] :: ERROR getDocumentCountInFolder: %s",
					e.getMessage());
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}

		return count;
	}

	/** ドキュメントの編集準備を行う。
	 *
	 * @param docId ドキュメントID
	 * @param isReadOnly 読み取り専用で編集を開く場合は、trueを指定します。通常は、falseです。
	 */
	public void editDocument(String docId, boolean isReadOnly,
			SdSuccessBlock success, SdFailureBlock failure) {
		// A null ID is rejected before locking, so no lock is taken for it.
		if (docId == null) {
			callFailure(failure, new SdError(
					SdErrCode.ArgumentIsNilError));
			return;
		}

		// The lock is taken before any file or DB access. Every failure path after this point
		// returns without unlocking, and only a thrown exception reaches unlockDocument. On
		// success the lock stays held with the returned editor.
		if (!lockDocument(docId)) {
			callFailure(failure, new SdError(
					SdErrCode.DocumentIsLockedError));
			return;
		}

		SdManagedObjectContext managedObjectContext = null;

		try {
			String filePath = contentsPathWithDocId(docId);
			if (filePath == null) {
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			IDmDocumentEditor documentEditor = new NtDocumentEditor();
			// The editor is opened before the child context is created. If no DB is bound to the
			// drive, the editor has already opened the state file but is never returned.
			documentEditor.openStateFile(docId, m_managedObjectContextManager.getDriveId(),
					file, isReadOnly);

			double date = DmUtils.nowDateAsNumber();
			documentEditor.setMetaData("lastaccess", date);

			// A fresh child context is opened here and closed in finally whether or not the method
			// succeeds.
			managedObjectContext = m_managedObjectContextManager.createChildContext();
			if (managedObjectContext == null) {
				/* 管理対象ドライブと紐づくDBがない */
				callFailure(failure, new SdError(
						SdErrCode.DriveIsDiscardError));
				return;
			}

			SdMODocument moDocument = m_managedObjectManager
					.getDocumentById(docId, managedObjectContext);

			// A missing DB record is not an error. The editor just opens without "title" or "tags"
			// metadata.
			if (moDocument != null) {
				List<Object> tags = new ArrayList<Object>();

				for (SdMODocumentTag moDocTag : moDocument.getTags()) {
					tags.add(moDocTag.getName());
				}

				documentEditor.setMetaData("title", moDocument.getTitle());
				documentEditor.setMetaData("tags", tags);
			}

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("editor", documentEditor);

			callSuccess(success, result);
		} catch (Exception e) {
			// Only an exception releases the lock. An editor that was handed to success stays
			// locked by this call.
			unlockDocument(docId);

			callFailure(failure, new SdError(
					SdErrCode.DocumentNotOpenError));
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}

	/** ドキュメントのクイックビューを行う。
	 *
	 * @param docId ドキュメントID
	 */
	public void quickViewDocument(String docId,
			SdSuccessBlock success, SdFailureBlock failure) {
		if (docId == null) {
			callFailure(failure, new SdError(
					SdErrCode.ArgumentIsNilError));
			return;
		}

		// As in editDocument, a successful quick view returns with the document still locked, and
		// the early not-found returns also leave it locked.
		if (!lockDocument(docId)) {
			callFailure(failure, new SdError(
					SdErrCode.DocumentIsLockedError));
			return;
		}

		try {
			String filePath = contentsPathWithDocId(docId);
			if (filePath == null) {
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				callFailure(failure, new SdError(
						SdErrCode.DocumentNotFoundError));
				return;
			}

			IDmDocumentEditor documentEditor = openReadOnlyQuickEditor(docId, file);

			double date = DmUtils.nowDateAsNumber();
			documentEditor.setMetaData("lastaccess", date);

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("editor", documentEditor);

			callSuccess(success, result);
		} catch (Exception e) {
			unlockDocument(docId);

			callFailure(failure, new SdError(
					SdErrCode.DocumentNotOpenError));
		}
	}

	/**
	 * Quick-view editors are opened under m_lockObject, so an open never overlaps
	 * editCopiedDocument.
	 */
	private IDmDocumentEditor openReadOnlyQuickEditor(String docId, File file) {

		synchronized (SdDriveDocumentManager.m_lockObject) {
			IDmDocumentEditor documentEditor = new NtDocumentEditorForReadonlyQuickEdit();
			documentEditor.openStateFile(docId, file);

			return documentEditor;
		}
	}

	/** コピーしたドキュメントの編集を開始する。
	 *
	 * @param docId ドキュメントID
	 */
	public void editCopiedDocument(String docId, SdSuccessBlock success,
			SdFailureBlock failure) {

		// The whole copy runs under m_lockObject, which openReadOnlyQuickEditor also holds while
		// opening a state file, so a copy and a quick view never run at the same time.
		synchronized (SdDriveDocumentManager.m_lockObject) {
			if (docId == null) {
				callFailure(failure, new SdError(
						SdErrCode.ArgumentIsNilError));
				return;
			}

			SdManagedObjectContext managedObjectContext =
				m_managedObjectContextManager.createChildContext();
			if (managedObjectContext == null) {
				/* 管理対象ドライブと紐づくDBがない */
				callFailure(failure, new SdError(
						SdErrCode.DriveIsDiscardError));
				return;
			}

			try {
				final String toDocId;

				// contentsPathWithDocId may return null here. new File(null) throws, and the outer
				// catch reports that as UnkownError.
				String filePath = contentsPathWithDocId(docId);
				final File fromFile = new File(filePath);
				if (!fromFile.exists()) {
					callFailure(failure, new SdError(
							SdErrCode.DocumentNotFoundError));
					return;
				}

				if (!lockDocument(docId)) {
					callFailure(failure, new SdError(
							SdErrCode.DocumentIsLockedError));
					return;
				}

				try {
					// The new ID is generated for this drive before the source record is read. It
					// is used for the binary file, the DB row and the editor.
					toDocId = m_managedObjectManager.generateDocumentIdWithDriveId(
							m_managedObjectContextManager.getDriveId(), managedObjectContext);

					final SdMODocument moFromDocument = m_managedObjectManager
							.getDocumentById(docId, managedObjectContext);

					if (moFromDocument != null) {
						String title = moFromDocument.getTitle();
						if (title != null) {
							title = DmDocumentManager.duplicateDocumentTitle(title);
						}

						// The new ID gets its own lock so nothing can open it while its binary and
						// record are half written. This lock is released right after the save,
						// before the editor opens the copy.
						if (!lockDocument(toDocId)) {
							callFailure(failure, new SdError(
									SdErrCode.DocumentIsLockedError));
							return;
						}

						try {
							saveDocumentBinaryFileToStorage(fromFile, toDocId);

							final Date nowDate = new Date();
							final String newDocIdFinal = toDocId;
							final SdValue<SdError> err = new SdValue<SdError>();
							// A SQLException inside the transaction is only logged and stored in
							// err. The method still goes on to open an editor on the new file.
							managedObjectContext.performBlock(new SdBlock<Void>() {
								@Override
								public Void call() throws Exception {
									try {
										managedObjectContext.callInTransaction(new Callable<Void>() {

											@Override
											public Void call() throws Exception {
												SdMODocument moDocument = new SdMODocument();
												moDocument.setId(newDocIdFinal);

												// The stored title is the source's unchanged title.
												// The editor's "title" metadata gets the duplicated
												// title computed above.
												moDocument.setTitle(moFromDocument.getTitle());
												moDocument.setTitleUpdate(nowDate);
												moDocument.setTitleUpdateFlag(true);
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
												moDocument.setContentsMimeType(moFromDocument.getContentsMimeType());
												moDocument.setContentsCreate(nowDate);
												moDocument.setContentsUpdate(nowDate);
												moDocument.setContentsUpdateFlag(true);
												moDocument.setDeleteFlag(false);
												m_managedObjectManager.createDocument(
														moDocument, managedObjectContext);

												// Tags are copied by name onto the new record inside
												// the same transaction, so a failure rolls back the
												// document row and its tags together.
												for (SdMODocumentTag moDocTag : moFromDocument.getTags()) {
													SdMODocumentTag newDocTag = new SdMODocumentTag(moDocument, moDocTag.getName());
													m_managedObjectManager.createDocumentTag(newDocTag, managedObjectContext);
												}

												return null;
											}
										});
									} catch (SQLException e) {
										CmLog.error(
												"[SdDriveDocumentManager] :: ERROR editCopiedDocument:%s", e.getMessage());
										err.setValue(new SdError(
												SdErrCode.DataSaveFailedError));
									}

									return null;
								}
							});

						} finally {
							unlockDocument(toDocId);
						}

						String newFilePath = contentsPathWithDocId(toDocId);

						IDmDocumentEditor documentEditor = new NtDocumentEditor();

						documentEditor.openStateFile(toDocId, m_managedObjectContextManager.getDriveId(),
								new File(newFilePath), false);

						// Metadata is initialised before tags, title, lastaccess and template are
						// set, so those values override whatever doInitMetaData writes.
						doInitMetaData(documentEditor);

						if (moFromDocument.getTags() != null) {
							ArrayList<Object> array = new ArrayList<Object>();
							for (SdMODocumentTag moDocTag : moFromDocument.getTags()) {
								array.add(moDocTag.getName());
							}

							documentEditor.setMetaData("tags", array);
						}

						documentEditor.setMetaData("title", title);

						double date = DmUtils.nowDateAsNumber();
						documentEditor.setMetaData("lastaccess", date);

						// The copy is always marked as not a template, whatever the source was.
						documentEditor.setMetaData("template", false);

						Map<String, Object> result = new HashMap<String, Object>();
						result.put("editor", documentEditor);

						callSuccess(success, result);
					}
					else {
						callFailure(failure, new SdError(
								SdErrCode.LocalDocumentMetaNotFoundError));
					}
				} finally {
					unlockDocument(docId);
				}

			} catch (Exception e) {
				CmLog.error(
						"[SdDriveDocumentManager] :: ERROR editCopiedDocument: %s",
						e.getMessage());
				callFailure(failure, new SdError(
						SdErrCode.UnkownError));
			} finally {
				if (managedObjectContext != null) {
					managedObjectContext.close();
				}
			}
		}
	}

	/** ローカルのドライブにドキュメントをコピーする。
	 *
	 * @param fromDocId コピー元のドキュメントID
	 * @param tags ドキュメントコピー先のタグ(複数可)
	 */
	public void copyDocumentToLocalDrive(String fromDocId, List<String> tags, SdSuccessBlock success,
			SdFailureBlock failure) {
		// The public form always passes false for the extra flag.
		copyDocumentToLocalDrive(fromDocId, tags, false, success, failure);
	}
}
