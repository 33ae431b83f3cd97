/*
 * Receives the collaboration data of each target page in turn, blocking the task thread per page
 * until that page's data is reported done. For each page it temporarily restores the page model
 * and attaches the page's booth on the direction manager. It then waits on a ResetableEvent, which
 * logDataDoneAtBoothId or cancel releases. After that it detaches the booth, waits again, returns
 * the temporary state and refreshes the thumbnail. The task registers itself with the direction
 * manager while running, and m_waitingLocker guards the booth id and finish callback shared with
 * those callbacks. setTargetPageControllers must be called before the task runs; getResult then
 * reports Success, Cancelled or Disconnected.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * 全データー受信: Task
 */
public class NsCollaboBgTaskForReceiveAllData extends NsCollaboBgTaskBase {
	/**
	 * Result codes returned by getResult.
	 */
	public static class Result {
		public static final int Success = 0;
		public static final int Cancelled = 1;
		public static final int Disconnected = 2;
	}
	
	private int m_result;

	public NsCollaboBgTaskForReceiveAllData(INsCollaboAction action) {
		super(action);
	}

	public int getResult() {
		return m_result;
	}

	public void setTargetPageControllers(ArrayList<NtPageController> targetPageControllers) {
		m_targetPageControllers = targetPageControllers;
	}

	@Override
	protected void taskExec() {
		// The result is reset to Success on each run; cancel and connectionDisconnected overwrite
		// it later.
		m_result = Result.Success;
		
		final NtEditorWindowController editor = NtEditorWindowController.getInstance();
		// Without an editor instance, nothing is received and the result stays Success.
		if (editor != null) {
			CmLog.debug("ReceiveAllData.taskExec: start");
			
			final NsCollaboWaitView waitView = getWaitView();
			waitView.setMessage(R.string.Share_Receiving_Other_Page_Data);
			waitView.cancelable(true);
	
			// タスク中のログ出力を抑制
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			// Progress logging is turned off for the whole run and turned back on in the outer
			// finally, even if an exception escapes.
			collaboManager.setLogModeProgressDisabled(true);

			try {
				NsDirectionManager directionManager = editor.getDocument().getDirectionManager();
				m_editorViewController = editor;
				m_directionManager = directionManager;

				// The task is registered with the direction manager only while pages are
				// processed, and the inner finally clears the registration.
				directionManager.setBgTaskForReceiveAllData(NsCollaboBgTaskForReceiveAllData.this);
				try {
					waitView.setProgress(0);

					// 対象ページを順にデーター受信
					final int pageCount = m_targetPageControllers.size();
					for (int n = 0; n < pageCount; ++n) {
						final NtPageController pageController = m_targetPageControllers.get(n);
						this.processOnePage(pageController);
						
						if (isCancelled()) {
							CmLog.debug("ReceiveAllData.taskExec cancelled");
							break;
						}

						// Progress is the share of pages finished; with 4 pages, it is 0.5 after
						// the second page.
						waitView.setProgress((float)(n + 1) / pageCount);
					}
				}
				finally {
					directionManager.setBgTaskForReceiveAllData(null);
					m_editorViewController = null;
					m_directionManager = null;
					
					// The bar is forced to full, and it is held for 500 ms only when the run was
					// not cancelled.
					waitView.setProgress(1);
					if (isCancelled() == false) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
					CmLog.debug("ReceiveAllData.taskExec: end");
				}
			}
			finally {
				collaboManager.setLogModeProgressDisabled(false);
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *  1ページ単位に対してのデーター受信を起動
	 * 
	 * @param pageController
	 */
	void processOnePage(final NtPageController pageController) {
		CmLog.debug("ReceiveAllData.processOnePage: receive data of page %s", pageController.getPageId());

		final CmTaskManager tm = CmTaskManager.getInstance();

		try {
			// 一時的に開いて永続化データを読み込む
			final ControllerContext context = tm.runModalOnBackground(new Callable<ControllerContext>() {
				public ControllerContext call() {
					ControllerContext context = null;
					
					if (pageController.getModel() != null) {
						context = pageController.createControllerContext(pageController);
						context.mediaType = ControllerContext.MediaType.MEDIATYPE_NONE;
						pageController.restoreTemporary(context);
					}
					
					return context;
				}
			});
			CmLog.debug("ReceiveAllData.processOnePage: restoreTemporary finished");

			// Receiving runs on the task thread between the temporary restore and its turn-in.
			processOneRestoredPage(pageController);

			tm.runModalOnBackground(new Callable<Void>() {
				public Void call() {
					// The temporary state is turned in only if the restore step created a context.
					if (pageController.getModel() != null && context != null) {
						pageController.turnInTemporary(context);
					}
					
					return null;
				}
			});
			CmLog.debug("ReceiveAllData.processOnePage: turnInTemporary finished");
		}
		catch (Throwable exception) {
			// 例外時はキャンセルする
			this.cancel();
	    }
	}

	/**
	 *  1ページ単位に対してのデーター受信を開始している状態
	 *  (Sync Thread)
	 * @param pageController
	 * @throws Throwable 
	 */
	private void processOneRestoredPage(NtPageController pageController) throws Throwable {
		String boothID = pageController.getPageId();

		CmLog.debug("ReceiveAllData.processOneRestoredPage %s", boothID);

		if (!this.isCancelled()) {
			// データー受信完了 (または cancel) で待機を解除する
			final ResetableEvent sync = new ResetableEvent(false, true);

			// The booth id and finish callback are set under the lock before attachBooth. A done
			// report arriving right after the attach can therefore find them.
			synchronized (m_waitingLocker) {
				m_waitingBoothID = boothID;
				m_waitingModelProc = new CmTaskManager.IFinish() {
					public void finish() {
						sync.set();
					}
				};
			}

			m_directionManager.attachBooth(boothID);
			// Blocks until logDataDoneAtBoothId for this booth, or cancel, calls finish and sets
			// the event.
			sync.waitOne();
			CmLog.debug("ReceiveAllData.processOneRestoredPage page attached %s", boothID);
			
			// The same event is set again by the detach completion Runnable, and the second
			// waitOne below waits for it.
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
				public void run() {
					// The cancel state is passed to detachBooth along with the booth id.
					m_directionManager.detachBooth(isCancelled(), boothID, new Runnable() {
						public void run() {
							sync.set();
						}
					});
				}
			}, null, null);

			sync.waitOne();
			CmLog.debug("ReceiveAllData.processOneRestoredPage page detached %s", boothID);

			// After a cancel, the thumbnail is not refreshed.
			if (isCancelled()) {
				CmLog.debug("ReceiveAllData.processOneRestoredPage: cancelled");
			}
			else {
				CmTaskManager tm = CmTaskManager.getInstance();

				tm.ensureRunOnBackground(new Runnable() {
					public void run() {
						// The model may have gone away by the time this runs, so it is checked
						// again.
						if (pageController.getModel() != null) {
							pageController.updateThumbnail(false);
							CmLog.debug("ReceiveAllData.processOneRestoredPage updating thumbnail finished %s", boothID);
						}
					}
				}, null, null);
			}

		}

	}

	@Override
	public boolean cancel() {
		CmLog.debug("ReceiveAllData.cancel()");
		// The base cancel runs first; then any waiting thread is released so
		// processOneRestoredPage does not block forever.
		boolean result = super.cancel();
		
		synchronized (m_waitingLocker) {
			// 待機中なら待機を解除する
			if (m_waitingModelProc != null) {
				// The fields are cleared before calling finish, so a late logDataDoneAtBoothId for
				// the same booth finds nothing to release.
				CmTaskManager.IFinish finishModal = m_waitingModelProc;

				m_waitingBoothID = null;
				m_waitingModelProc = null;

				finishModal.finish();
				CmLog.debug("ReceiveAllData.cancel / call finish()");
			}
		}
		
		// Set to Cancelled on every call; connectionDisconnected overwrites it afterwards.
		m_result = Result.Cancelled;
		
		return result;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	final Object m_waitingLocker = new Object();
	String m_waitingBoothID;
	CmTaskManager.IFinish m_waitingModelProc;
	
	////////////////////////////////////////////////////////////////////////////
	// アクション

	/** アクションを終了する。 */
	public void logDataDoneAtBoothId(String boothId) {
		CmLog.debug("ReceiveAllData, logDataDoneAtBoothId %s", boothId);

		CmTaskManager.IFinish finishModal = null;
		
		synchronized (m_waitingLocker) {
			// 待機中のブースの場合のみ終了する
			if (boothId.equals(m_waitingBoothID)) {
				finishModal = m_waitingModelProc;
				
				m_waitingBoothID = null;
				m_waitingModelProc = null;
			}
		}
		
		if (finishModal != null) {
			// finish is called outside the lock so that setting the event does not run while
			// m_waitingLocker is held.
			finishModal.finish();
		}
	}

	public void connectionDisconnected() {
		this.cancel();
		
		// The order matters: cancel sets Cancelled, and this line then replaces it with
		// Disconnected.
		m_result = Result.Disconnected;
	}

	NtEditorWindowController m_editorViewController;
	NsDirectionManager m_directionManager;
	ArrayList<NtPageController> m_targetPageControllers;


}
