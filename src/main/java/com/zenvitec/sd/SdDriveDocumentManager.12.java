package com.zenvitec.sd;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetDriveLastUpdateRevisionParams;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetDriveLastUpdateRevisionResult;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager
{
	protected  SdDriveMembers m_members = new SdDriveMembers();
	private    boolean        m_updateMemberWaiting = false;

	protected  SdDriveContentsMOCManager	m_managedObjectContextManager;
	protected  SdDriveContentsMOManager		m_managedObjectManager;

	protected SdCloudService m_cloudService;

	/*******************************************************
	 * ドキュメントのサムネイルを取得する。
	 * @param docId ドキュメントID
	 * @return ドキュメントサムネイルのパス
	 */
	public String getDocumentIconImagePath(final String docId)
	{
		String result = null;

		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				SdMODocument document = m_managedObjectManager.getDocumentById(docId, context);
				if (document == null || document.getDeleteFlag())
				{
					result = null;
				}
				else if (document.getContentsAttribute() != null && (document.getContentsAttribute() & 1) > 0)
				{
					// フォルダの場合は処理しない
					result = null;
				}
				else
				{
					// キャッシュパスの取得
					String contentsRevision	= document.getContentsRevision();
					// The update date takes part in the cache path only when the update flag is
					// set, so the same revision gives a different file name with and without it.
					Date   contentsUpdate	= (document.getContentsUpdateFlag() ? document.getContentsUpdate() : null);
					String iconCachePath	= thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate);

					// サムネイルファイルが有効な場合、結果とする
					File file = new File(iconCachePath);
					if (file.exists())
					{
						result = iconCachePath;
					}
					else
					{
						// ドキュメントの場合のみ、この処理を行う
						if ("application/vnd.zenvitec.model.atdoc".equals(document.getContentsMimeType())
								|| "application/vnd.zenvitec.model.atshare".equals(document.getContentsMimeType()))
						{
							// サムネイルファイルがない場合はドキュメントから取り出して保存
							byte[] iconData = null;

							File   docFile  = new File(contentsPathWithDocId(docId));
							if (docFile.exists())
							{
								IDmDocumentEditor model = null;
								try
								{
									model = DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
									model.openStateFile(docId, docFile);

									// ドキュメント保護情報の取得
									boolean	isProtect = CmUtils.toBool(model.metaDataForKey("protected"), false);
									if (isProtect)
									{
										// A protected document yields no path and no cache record
										// is written, so the next call opens the document again;
										// the finally block still closes the editor.
										return null;
									}
									else
									{
										Blob data = (Blob)model.metaDataForKey("thumbnail");
										if (data != null)
										{
											iconData = data.getData();
										}
									}
								}
								finally
								{
									if (model != null)
										model.closeInMode(DmDocumentManagerCloseMode.Discard);
								}

								// Reached also when the document has no thumbnail: a null iconData
								// records the no-thumbnail mark, but the path is still returned
								// although no file was written.
								if (saveDocumentThumbnailWithData(iconData, docId, contentsRevision, contentsUpdate))
								{
									result = iconCachePath;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}
	/*******************************************************
	 * ドキュメントのサムネイルを取得する。
	 * @param bean ドキュメントのメタ情報
	 * @return ドキュメントサムネイルのパス
	 */
	public String getDocumentIconImagePath(SdDocumentMetaDataBean bean)
	{
		String result = null;

		if (bean != null)
		{
			try
			{
				final String docId = bean.getDocId();
				// Bit 1 of the contents attribute marks a folder; folders have no thumbnail.
				// Unlike the docId variant, no deleted check is made and no context is opened
				// here.
				if ((bean.getContentsAttribute() & 1) > 0)
				{
					// フォルダの場合は処理しない
					result = null;
				}
				else
				{
					// キャッシュパスの取得
					String contentsRevision	= bean.getContentsRevision();
					Date   contentsUpdate	= (bean.getContentsUpdateFlag() ? bean.getContentsUpdate() : null);
					String iconCachePath	= thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate);

					// サムネイルファイルが有効な場合、結果とする
					File file = new File(iconCachePath);
					if (file.exists())
					{
						result = iconCachePath;
					}
					else
					{
						// ドキュメントの場合のみ、この処理を行う
						if ("application/vnd.zenvitec.model.atdoc".equals(bean.getContentsMimeType())
								|| "application/vnd.zenvitec.model.atshare".equals(bean.getContentsMimeType()))
						{
							// サムネイルファイルがない場合はドキュメントから取り出して保存
							byte[] iconData = null;

							File   docFile  = new File(contentsPathWithDocId(docId));
							if (docFile.exists())
							{
								IDmDocumentEditor model = null;
								try
								{
									model = DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
									model.openStateFile(docId, docFile);

									// ドキュメント保護情報の取得
									boolean	isProtect = CmUtils.toBool(model.metaDataForKey("protected"), false);
									if (isProtect)
									{
										// A protected document yields no path and nothing is
										// cached, so each call reopens the file; the editor is
										// still closed by the finally block.
										return null;
									}
									else
									{
										Blob data = (Blob)model.metaDataForKey("thumbnail");
										if (data != null)
										{
											iconData = data.getData();
										}
									}
								}
								finally
								{
									if (model != null)
										model.closeInMode(DmDocumentManagerCloseMode.Discard);
								}

								// With null iconData only the no-thumbnail mark is stored, yet the
								// cache path is returned even though that file was not created.
								if (saveDocumentThumbnailWithData(iconData, docId, contentsRevision, contentsUpdate))
								{
									result = iconCachePath;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentIconImagePath: %s", e.getMessage());
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルをストレージに保存する
	 * @param data			データ（nullの場合は無い印を記録）
	 * @param docId			ドキュメントID
	 * @param contentsRevision	ドキュメントのリビジョン
	 * @param contentsUpdate	ドキュメントの更新日時
	 * @return				結果
	 */
	public boolean saveDocumentThumbnailWithData(final byte[] data, final String docId, final String contentsRevision, final Date contentsUpdate)
	{
		boolean result = false;

		// サムネイルディレクトリの存在を確保
		File thumnailDir = new File(SdDriveDocumentManager.documentThumbnailDirPathWithName(
				dirNameForDrive(m_managedObjectContextManager.getDriveId(), m_managedObjectContextManager.getLocalCacheId())));
		if (!thumnailDir.exists())
		{
			thumnailDir.mkdir();
		}

		final SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				// The old file is deleted and the new one written inside the transaction, before
				// the record is stored; a failure after the delete leaves the record unchanged but
				// the old file gone.
				context.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception
					{
						context.callInTransaction(new Callable<Void>()
						{
							public Void call() throws Exception
							{
								// 古いサムネイルキャッシュのファイルパス
								File    oldThumbnailCacheFile = null;

								// サムネイルキャッシュの取得
								SdMOThumbnailCache moThumbnailCache = m_managedObjectManager.getThumbnailCacheById(docId, context);
								if (moThumbnailCache != null)
								{
									// サムネイルキャッシュの情報からサムネイルファイルを取得
									oldThumbnailCacheFile = new File(thumbnailPathWithDocId(docId, moThumbnailCache.getContentsRevision(), moThumbnailCache.getContentsUpdate()));
								}
								else
								{
									// サムネイルキャッシュの情報を初期化
									moThumbnailCache = new SdMOThumbnailCache();
									moThumbnailCache.setDocumentId(docId);
								}

								// 保存先サムネイルファイル
								File	thumbnailCacheFile = new File(thumbnailPathWithDocId(docId, contentsRevision, contentsUpdate));

								// DBにサムネイルキャッシュ情報を保存
								moThumbnailCache.setContentsRevision(contentsRevision);
								moThumbnailCache.setContentsUpdate(contentsUpdate);
								// A null data records that the document has no thumbnail, which
								// isNothingThumbnailDocument reads back for the same revision.
								moThumbnailCache.setNothingFlag((data == null ? Boolean.TRUE : Boolean.FALSE));

								// 古いキャッシュファイルを削除
								if (oldThumbnailCacheFile != null && oldThumbnailCacheFile.exists())
								{
									oldThumbnailCacheFile.delete();
								}

								// 保存
								if (data != null)
								{
									SdUtils.writeBytesAsFile(data, thumbnailCacheFile);
								}

								m_managedObjectManager.createOrUpdateThumbnailCache(moThumbnailCache, context);

								return null;
							}
						});

						return null;
					}
				});

				// True means the transaction ran without an exception; it is false also when no
				// child context could be created.
				result = true;
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentThumbnailWithData: %s", e.getMessage());
				result = false;
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルパスの取得
	 * @param docId ドキュメントID
	 * @return ドキュメントサムネイルのパス
	 */
	public String getDocumentThumbnailCachePathWithDocId(final String docId)
	{
		String result = null;

		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				SdMOThumbnailCache thumnailCache = m_managedObjectManager.getThumbnailCacheById(docId, context);
				if (thumnailCache != null)
				{
					String path = thumbnailPathWithDocId(docId, thumnailCache.getContentsRevision(), thumnailCache.getContentsUpdate());
					if (new File(path).exists())
					{
						result = path;
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR getDocumentThumbnailCachePathWithDocId: %s", e.getMessage());
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * ドキュメントのサムネイルが無い扱いかを判断する。
	 * @param docId ドキュメントID
	 * @param contentsRevision	リビジョン
	 * @return ドキュメントにサムネイルが無い場合はtrue
	 */
	public boolean isNothingThumbnailDocument(final String docId, final String contentsRevision)
	{
		boolean result = false;

		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			try
			{
				// サムネイルキャッシュの取得
				SdMOThumbnailCache moThumbnailCache = m_managedObjectManager.getThumbnailCacheById(docId, context);
				if (moThumbnailCache != null && moThumbnailCache.getNothingFlag())
				{
					// リビジョン不一致なら存在しない場合
					if (moThumbnailCache.getContentsRevision() == null || 
							!moThumbnailCache.getContentsRevision().equals(contentsRevision))
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR isNothingThumbnailDocument: %s", e.getMessage());
				result = false;
			}
			finally
			{
				context.close();
			}
		}

		return result;
	}

	/*******************************************************
	 * 変更されたドキュメントをすべてローカルにコピーする。
	 */
	public void copyChangedDocumentsToLocal()
	{
		SdManagedObjectContext context = m_managedObjectContextManager.createChildContext();
		if (context != null)
		{
			List<String> changedDocumentIdList = null;

			try
			{
				// The context is closed before the downloads, so each copy below runs without
				// holding it.
				changedDocumentIdList = m_managedObjectManager.getChangedDocumentIdsWithoutDeleted(context);
			}
			catch (Exception e)
			{
				CmLog.error("[SdDriveDocumentManager] :: ERROR copyChangedDocumentsToLocal: %s", e.getMessage());
			}
			finally
			{
				context.close();
			}

			if (changedDocumentIdList != null)
			{
				// ダウンロード
				for (String docId : changedDocumentIdList)
				{
					copyDocumentToLocalDrive(docId, new ArrayList<String>(), true, null, null);
				}
			}
		}
	}

	/*******************************************************
	 * ドライブのドキュメントの更新をチェックする。
	 * 更新チェックには専用のAPIを使う
	 */
	public boolean checkUpdate()
	{
		boolean result = false;

		// チェックAPI
		SdGetDriveLastUpdateRevisionParams	params = new SdGetDriveLastUpdateRevisionParams();
		SdGetDriveLastUpdateRevisionResult	apiResult = (SdGetDriveLastUpdateRevisionResult)m_cloudService.executeWithAutoLoginFor("executeGetDriveLastUpdateRevisionWithParams", params);
		if (apiResult != null && apiResult.errorCode == 0)
		{
			// リビジョン比較
			String lastUpdateRevision = internalDriveLastUpdateRevision();
			// A missing local revision counts as an update; an API error or null result reports no
			// update.
			if (lastUpdateRevision == null || !lastUpdateRevision.equals(apiResult.lastUpdateRevision))
			{
				// 更新あり
				result = true;
			}
		}

		return result;
	}

	/*******************************************************
	 * ドライブの最終更新リビジョンを取得する。
	 * @return ドライブのリビジョン
	 */
	private String internalDriveLastUpdateRevision()
	{
		SdDriveManager driveManager = SdDriveManager.getInstance();
		return driveManager.getLastUpdateRevisionByDriveId(m_managedObjectContextManager.getDriveId());
	}

	/*******************************************************
	 * Private Method
	 *******************************************************/

	private String generateDocumentId(SdManagedObjectContext context) throws SQLException
	{
		return m_managedObjectManager.generateDocumentIdWithDriveId(m_managedObjectContextManager.getDriveId(), context);
	}

	/*******************************************************
	 * ドライブのメンバー情報を更新する。
	 */
	private void updateMembers()
	{
		Date updated = m_members.updated;
		// For any past timestamp the elapsed time is zero or more, so this branch runs whenever a
		// previous update exists as well as when none does; every call refreshes the members.
		if (updated == null || (System.currentTimeMillis() - updated.getTime()) >= 0)
		{
			m_updateMemberWaiting = true;

			// 時間切れの場合は、情報を更新する
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				public void run() {
					// 問い合わせ
					CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
					param.driveId = m_managedObjectContextManager.getDriveId();
					CsGetDriveMemberListResponse result = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor(
							"executeGetDriveMemberListWithParam", param);
					if (result != null && result.errorCode == 0)
					{
						// Map化
						Map<String, Object>	memberMap	= new HashMap<String, Object>();
						List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>(result.list);
						for (Map<String, Object> member : memberList)
						{
							String id = (String)member.get("id");
							// Members are keyed by their "id" entry; a later member with the same
							// id replaces the earlier one in the map, while the list keeps both.
							memberMap.put(id, member);
						}

						// 最新更新として、情報を保持
						synchronized (m_members)
						{
							m_members.updated = new Date();
							m_members.memberMap = memberMap;
							m_members.memberList = memberList;
						}
					}
					else
					{
						// エラーの場合は情報をクリア
						synchronized (m_members)
						{
							m_members.updated = null;
							m_members.memberMap = null;
							m_members.memberList = null;
						}
					}

					m_updateMemberWaiting = false;
				}
			});

			// The caller blocks here, polling every 100 ms, until the background task clears the
			// flag; an interrupt is swallowed and the wait goes on. If the task never reaches its
			// last line, this loop does not end.
			while (m_updateMemberWaiting) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/*******************************************************
	 * 最新リビジョンのチェック
	 * @param docId ドキュメントID
	 * @param canceller 中断するために操作
	 * @return true：更新なし、false：更新あり、null：判定できない
	 */
	private Boolean isLatestRevision(final String docId, final SdRequestCanceller canceller)
	{
		Boolean	result = null;

		// ドキュメント情報のリビジョンを比較
		SdDocumentMetaDataBean docInfo = getDocumentInfo(docId);
		if (docInfo != null)
		{
			if (docInfo.getContentsRevision() == null)
			{
				// リビジョンがない場合は最新とみなす
				result = Boolean.TRUE;
			}
			else
			{
				// サーバーのリビジョンを取得する
				SdGetDocumentMetaParams parms = new SdGetDocumentMetaParams();
				parms.documentId = docId;
				parms.setRequestCanceller(canceller);
				parms.contentsRevisionOnly = true;
				SdGetDocumentMetaResult res = (SdGetDocumentMetaResult)m_cloudService.executeWithAutoLoginFor("executeGetDocumentMetaWithParams", parms);
				if (res != null)
				{
					Map<String, Object> meta = null;
					// A response for another document id is ignored and leaves the result null,
					// meaning undecided.
					if (res.errorCode == 0 && docId.equals(res.documentId))
					{
						meta = res.meta;
					}

					if (meta != null)
					{
						String revision = (String)res.meta.get("contentsRevision");
						// Example: local "5" and server "5" give TRUE; server "6" or a missing
						// server value gives FALSE.
						result = ((docInfo.getContentsRevision().equals(revision)) ? Boolean.TRUE : Boolean.FALSE);
					}
				}
			}
		}

		return result;
	}
}
