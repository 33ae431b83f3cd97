/*
 * Runs a full shared-drive sync as a step-by-step state machine. The first step gets the drive
 * list from the cloud service, or takes the ids it was given, and makes the local drive table
 * match the server by deleting, updating and creating rows. Each later step moves one
 * SdDriveSyncProcess forward, one drive id at a time in list order, until no ids are left. Callers
 * must call beforeProcesses, then processOne while hasMoreNext is true, then afterProcesses.
 * Events fire at the start, after the list step and at the end.
 */
package com.zenvitec.sd.sync;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdBlock;
import com.zenvitec.sd.SdConstants;
import com.zenvitec.sd.SdDriveContentsMOCManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveMOCManager;
import com.zenvitec.sd.SdDriveMOManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdManagedObjectContext;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdAllSyncProcess extends SdSyncProcess {
	/**
	 * Current stage; it moves only forward, from DriveList to Drive to Complate.
	 */
	private SyncSequence m_syncSequence = SyncSequence.DriveList;

	/**
	 * Set when the list step fails or yields no ids; hasMoreNext then stops the loop.
	 */
	private boolean                       m_errFlag = false;
	/**
	 * Ids synced in order, with m_index pointing at the one whose child process is current.
	 */
	private ArrayList<String>       m_driveIds = null;
	private int                           m_index = 0;
	private SdDriveSyncProcess m_driveSyncProcess = null;
	/**
	 * Both flags are set only when the server list is accepted; afterProcesses reads them to
	 * update or clear the invited-drive list.
	 */
	private boolean                       m_hasInvitedDrive = false;
	private boolean                       m_refreshInvitedDrive = false;
	/**
	 * SPECIFIED_IDS mode uses m_specifiedIds in place of the server list; ADDITION_ONLRY mode
	 * limits the sync to drives newly created in this run.
	 */
	private int                           m_syncMode = SdConstants.DRIVE_ENTRY_SYNC_MODE_NORMAL;
	private ArrayList<String>       m_specifiedIds = null;
	/**
	 * True only when the ids came from m_specifiedIds; it is passed to every child process.
	 */
	private boolean                       m_specified = false;

	// ---------------------------------------------------------------
	// SyncSequence
	// ---------------------------------------------------------------

	private enum SyncSequence {
		DriveList, Drive, Complate
	}

	// ---------------------------------------------------------------
	// Constructor / Finalize
	// ---------------------------------------------------------------

	public SdAllSyncProcess(SdSyncIntentService intentService, int syncMode, ArrayList<String> specifiedIds) {
		super(intentService);
		this.m_syncMode = syncMode;
		this.m_specifiedIds = specifiedIds;
	}


	// ---------------------------------------------------------------
	// SdSyncProcess Override Methods
	// ---------------------------------------------------------------

	@Override
	public String getName() {
		return "SdAllSyncProcess";
	}

	@Override
	public boolean hasMoreNext() {
		// Returns false once an error is flagged or every drive has been processed.
		if (m_errFlag || m_syncSequence == SyncSequence.Complate) {
			return false;
		}
		return true;
	}

	@Override
	public void beforeProcesses() {
		// Resets all per-run state so one instance can run again; the mode and the given ids from
		// the constructor are kept.
		this.fireEvent("sharedDriveSyncStart");
		m_syncSequence = SyncSequence.DriveList;
		m_errFlag = false;
		m_driveIds = null;
		m_driveSyncProcess = null;
		m_index = 0;
		m_hasInvitedDrive = false;
		m_refreshInvitedDrive = false;
		m_specified = false;
	}

	@Override
	public int processOne() {
		// Returns 1 when a step ends without error and 3 when m_errFlag is set. The Complate
		// branch returns 3 at once, without touching state.
		int                                             ret = 3;
		boolean                                       change = false;
		SdDriveSyncProcess        driveSyncProcess = null;

		switch (m_syncSequence) {
		case DriveList:
			// The list step fails when the fetch fails or no ids are left. It still moves to
			// Drive, but hasMoreNext is then false, so Drive never runs on a null child.
			if (! this.doGetDriveList()) {
				m_errFlag = true;
			} else {
				if (m_driveIds != null && m_driveIds.size() > 0) {
					driveSyncProcess = new SdDriveSyncProcess(m_intentService, m_driveIds.get(m_index));
					driveSyncProcess.setSpecified(m_specified);
					driveSyncProcess.beforeProcesses();
					m_driveSyncProcess = driveSyncProcess;
				} else {
					m_errFlag = true;
				}
			}
			// Fired whether or not the list step succeeded.
			this.fireEvent("sharedDriveListSyncUpdated");
			m_syncSequence = SyncSequence.Drive;
			break;
		case Drive:
			// Each call advances the current child by one step. The child counts as finished when
			// it has no more steps or when its processOne returns 3.
			if (m_driveSyncProcess.hasMoreNext()) {
				if (m_driveSyncProcess.processOne() == 3) {
					change = true;
				}
			} else {
				change = true;
			}
			// Example with 3 ids: finishing children moves m_index from 0 to 1 to 2 and then to 3.
			// Since 3 is not greater than 3, the sequence becomes Complate.
			if (change) {
				m_driveSyncProcess.afterProcesses();
				m_index++;
				if (m_driveIds.size() > m_index) {
					driveSyncProcess = new SdDriveSyncProcess(m_intentService, m_driveIds.get(m_index));
					driveSyncProcess.setSpecified(m_specified);
					driveSyncProcess.beforeProcesses();
					m_driveSyncProcess = driveSyncProcess;
				} else {
					m_driveSyncProcess = null;
					m_syncSequence = SyncSequence.Complate;
				}
			}
			break;
		default:
			return ret;
		}

		// Makes the error flag the single source of the return code, whichever branch ran.
		if (m_errFlag) {
			ret = 3;
		} else {
			ret = 1;
		}

		return ret;
	}

	@Override
	public void afterProcesses() {
		// Closes a child left running if the loop stopped early. A child that finished normally
		// already had afterProcesses called in processOne and was set to null.
		if (m_driveSyncProcess != null) {
			m_driveSyncProcess.afterProcesses();
		}
		m_driveSyncProcess = null;
		// Only when an accepted server list set this flag is the invited-drive list updated, or
		// cleared if the response said there were no invitations; otherwise it is left unchanged.
		if (m_refreshInvitedDrive) {
			if (m_hasInvitedDrive) {
				try {
					SdDriveManager mgr = SdDriveManager.getInstance();
					mgr.updateInvitedDriveList();
				} catch (Exception e) {
					CmLog.error("[SdAllSyncProcess] :: ERROR afterProcesses: %s", e.getMessage());
				}
			} else {
				SdDriveManager mgr = SdDriveManager.getInstance();
				mgr.clearInviedDriveList();
			}
		}
		this.fireEvent("sharedDriveSyncEnd");
	}


	// ---------------------------------------------------------------
	// ACTION Methods
	// ---------------------------------------------------------------

	private boolean doGetDriveList() {
		// In specified-ids mode no server call or local reconciliation happens, so the
		// invited-drive list is not touched later.
		if (m_syncMode == SdConstants.DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS) {
			if (m_specifiedIds == null || m_specifiedIds.size() == 0) {
				CmLog.error("[SdAllSyncProcess] :: ERROR doGetDriveList: Option Id's not specified.");
				return false;
			} else {
				m_driveIds = m_specifiedIds;
				m_specified = true;
			}
			return true;
		}

		// Holder that carries success out of the anonymous block; it stays false if the block
		// throws.
		final SdValue<Boolean> result = new SdValue<Boolean>(false);

		CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = userInfoSettings.getUserInfo();

		final CsGetDriveEntryParam param = new CsGetDriveEntryParam();

		CsGetDriveEntryResponse _respose = (CsGetDriveEntryResponse) CsCloudService.executeWithAutoLoginFor(
				"executeGetDriveEntryWithParam",
				param);

		final CsGetDriveEntryResponse driveList = _respose;

		// Accepts the response only with error code 0, both uid and list present, and uid equal to
		// the stored user id. Otherwise it returns false and changes nothing locally.
		if (driveList != null
				&& driveList.errorCode == 0
				&& driveList.uid != null
				&& driveList.list != null
				&& userInfo != null
				&& driveList.uid.equals(userInfo.userId)) {

			m_refreshInvitedDrive = true;
			m_hasInvitedDrive = driveList.isInvited;

			final List<String> driveIds = new ArrayList<String>();
			final List<String> discardedIds = new ArrayList<String>();
			final List<String> discardedNames = new ArrayList<String>();
			final List<String> initializedIds = new ArrayList<String>();
			final Map<String, Object> driveInfoMap = new HashMap<String, Object>();

			// Entries without an id are skipped. For a repeated id, driveIds gets it twice while
			// driveInfoMap keeps only the last entry.
			for (Map<String, Object> _driveInfoMap : driveList.list) {
				String _id = (String) _driveInfoMap.get("id");
				if (_id == null) {
					continue;
				}
				driveIds.add(_id);
				driveInfoMap.put(_id, _driveInfoMap);
			}

			// Sorts ids by drive name, treating a missing name as an empty string; this sets the
			// sync order. For example, drives named B then A end up with A's id first.
			Collections.sort(driveIds, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					@SuppressWarnings("unchecked")
					Map<String, Object> lhsDrive = (Map<String, Object>)driveInfoMap.get(lhs);
					@SuppressWarnings("unchecked")
					Map<String, Object> rhsDrive = (Map<String, Object>)driveInfoMap.get(rhs);
					String lhsName = (String) lhsDrive.get("name");
					String rhsName = (String) rhsDrive.get("name");
					lhsName = (lhsName != null) ? lhsName : "";
					rhsName = (rhsName != null) ? rhsName : "";
					return lhsName.compareTo(rhsName);
				}
			});
			final SdDriveManager dmgr = SdDriveManager.getInstance();
			final SdDriveMOCManager mocMgr = dmgr.getManagedObjectContextManager();
			final SdDriveMOManager moMgr = new SdDriveMOManager();
			// The child context is closed in the finally block whether the block succeeds or
			// throws.
			final SdManagedObjectContext childContext = mocMgr.createChildContext();
			try {
				childContext.performBlock(new SdBlock<Void>() {
					@Override
					public Void call() throws Exception {
						List<String> cachedIds = moMgr.getDriveIdAll(childContext);

						// Set differences against the cached ids. With cached [a, b] and server
						// [b, c], this gives delete [a], append [c] and update [b].
						final List<String> deleteIds = new ArrayList<String>(cachedIds);
						deleteIds.removeAll(driveIds);
						final List<String> appendIds = new ArrayList<String>(driveIds);
						appendIds.removeAll(cachedIds);
						final List<String> updateIds = new ArrayList<String>(driveIds);
						updateIds.removeAll(appendIds);

						// Drive削除処理
						childContext.callInTransaction(new Callable<Void>() {

							@Override
							public Void call() throws Exception {
								// All three loops run in one transaction. For each removed drive,
								// changed documents are copied to local, a discarded-drive row
								// keeps its id and local cache id, and then the drive row is
								// deleted.
								for (String deleteId : deleteIds) {
									SdMODrive targetDrive = moMgr.getDriveById(deleteId, childContext);
									if (targetDrive == null) {
										continue;
									}
									SdDriveDocumentManager ddmgr = dmgr.getDocumentManagerByDriveId(deleteId);
									if (ddmgr != null) {
										ddmgr.copyChangedDocumentsToLocal();
									}
									SdMODiscardedDrive discardedDrive = new SdMODiscardedDrive();
									discardedDrive.setId(targetDrive.getId());
									discardedDrive.setLocalCacheId(targetDrive.getLocalCacheId());
									moMgr.createDiscardedDrive(discardedDrive, childContext);
									discardedIds.add(targetDrive.getId());
									discardedNames.add(targetDrive.getName());
									moMgr.deleteDrive(targetDrive, childContext);
								}


								// Drive更新処理
								for (String updateId : updateIds) {
									// Updates name, owner and type from the server entry. A drive
									// missing locally is skipped.
									SdMODrive targetDrive = moMgr.getDriveById(updateId, childContext);
									@SuppressWarnings("unchecked")
									Map<String, Object> updateDriveMap = (Map<String, Object>) driveInfoMap.get(updateId);
									if (targetDrive == null) {
										continue;
									}
									targetDrive.setName((String)updateDriveMap.get("name"));
									// isOwner must be an Integer, where 1 means owner; a missing
									// type is stored as 0.
									targetDrive.setOwner(((Integer)updateDriveMap.get("isOwner")) == 1 ? Boolean.TRUE : Boolean.FALSE);
									targetDrive.setType(updateDriveMap.get("type") != null ? (Integer)updateDriveMap.get("type") : 0);
									int status = targetDrive.getStatus();
									// Clears only the access-denied bit: status & bit is either
									// the bit or 0, so subtracting it leaves every other bit
									// unchanged.
									targetDrive.setStatus(status - (status & SdDriveBean.STATUS_ACCESS_DENIED));
									moMgr.updateDrive(targetDrive, childContext);
								}


								// Drive作成処理
								for (String appendId : appendIds) {
									// A local cache id is made from the current time, and a drive
									// row is created only if no contents database file exists for
									// that id and cache id. The contents manager is discarded
									// either way.
									SdMODrive targetDrive = moMgr.getDriveById(appendId, childContext);
									@SuppressWarnings("unchecked")
									Map<String, Object> appendDriveMap = (Map<String, Object>) driveInfoMap.get(appendId);
									if (targetDrive != null) {
										continue;
									}
									String localCacheId = String.valueOf(System.currentTimeMillis());
									SdDriveContentsMOCManager contentsMOCManager = new SdDriveContentsMOCManager(appendId, localCacheId);
									if (!contentsMOCManager.isDbFileExists()) {
										contentsMOCManager.setupMainContext();

										SdMODrive newDrive = new SdMODrive();
										newDrive.setId(appendId);
										newDrive.setName((String)appendDriveMap.get("name"));
										newDrive.setOwner(((Integer)appendDriveMap.get("isOwner")) == 1 ? Boolean.TRUE : Boolean.FALSE);
										newDrive.setType(appendDriveMap.get("type") != null ? (Integer)appendDriveMap.get("type") : 0);
										newDrive.setLocalCacheId(localCacheId);
										newDrive.setStatus(0);

										moMgr.createDrive(newDrive, childContext);
										// Only drives actually created here are listed, which the
										// addition-only mode relies on.
										initializedIds.add(appendId);
									}
									contentsMOCManager.discard();
								}
								return null;
							}

						});

						// Document managers of removed drives are discarded after the transaction
						// has finished.
						for (String discardedId : discardedIds) {
							dmgr.discardDocumentManagerByDriveId(discardedId);
						}

						// Set only when the transaction and the discards ran without an exception.
						result.setValue(true);
						return null;
					}
				});
			} catch (Exception e) {
				CmLog.error("[SdAllSyncProcess] :: ERROR doGetDriveList: %s", e.getMessage());
			} finally {
				if (childContext != null) {
					childContext.close();
				}
			}

			// A removal message is shown per removed drive only on success; the resource's %@
			// placeholder is rewritten to %s so String.format can fill in the name.
			if (result.getValue() == true) {
				for (String name : discardedNames) {
					// %@ --> %s replace
					this.notifyMessage(String.format(CmUtils.loadString(R.string.CabinetSdReferenceRemovedMsg).replace("%@","%s"), name));
				}
			}

			// In addition-only mode just the newly created drives are synced; if there are none,
			// the list is empty and processOne flags an error.
			if (m_syncMode == SdConstants.DRIVE_ENTRY_SYNC_MODE_ADDITION_ONLRY) {
				driveIds.clear();
				driveIds.addAll(initializedIds);
			}

			// 引っ張ってきた共有DriveListは、別途保持する
			m_driveIds = new ArrayList<String>(driveIds);

			// Even on a false result, the invited-drive flags set above stay in effect for
			// afterProcesses.
			return result.getValue();
		} else {
			return false;
		}
	}
}
