package com.zenvitec.nt;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

	public enum TargetLayerType
	{
		EDIT, PRIVATE;

		public int toInt() {
			switch (this) {
				case EDIT:    return 0;
				case PRIVATE: return 1;
				default:      throw new IllegalArgumentException();
			}
		}

		/**
		 * Only 0 and 1 are accepted; any other value throws IllegalArgumentException.
		 */
		public TargetLayerType valueOf(int v) {
			switch (v) {
				case 0:  return EDIT;
				case 1:  return PRIVATE;
				default: throw new IllegalArgumentException();
			}
		}
	}



	public static class ContextDef {
		public static final String INSERT_TEXT = "insText";
		public static final String INSERT_PAGE = "insPage";
	}

	VcRecordingsController _recordingsController;

	private static class NoteUndoPerformer extends NtControllerUndoPerformer {

		/**
		 * Each known undo model type is accepted only at version 1; unknown types are logged and
		 * rejected.
		 */
		@Override public boolean checkUndoModelVersion(IModel model) {
			String modelType = model.getModelType();
			int version = model.getVersion();

			if (modelType.equals("pageundo")) {
				return (1 == version);
			} else if (modelType.equals("addpagesundo")) {
				return (1 == version);
			} else if (modelType.equals("removepagesundo")) {
				return (1 == version);
			} else if (modelType.equals("movepageundo")) {
				return (1 == version);
			} else if (modelType.equals("applytemplateundo")) {
				return (1 == version);
			} else {
				CmLog.info("[" + modelType + "] unsupported version : " + version);
				return false;
			}
		}
	}

	@Override protected void onPageStateChanged(PageEventContext event) {
		NtCommandManager cmdMgr = this.getCommandManager();
		if (cmdMgr != null) {
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_BACKW, 	NtCommandManager.Grayout.AUTO);
			cmdMgr.enableCommand(NtCommand.CMD_PAGE_FORW, 	NtCommandManager.Grayout.AUTO);
		}

		// Recordings are only told about current-page changes, and only when a recordings
		// controller exists.
		if (event != null && event.getKind() == PageEventContext.Kind.CurrentPageChanged && _recordingsController != null) {
			_recordingsController.handlePagesStatusDidChange();
		}

		super.onPageStateChanged(event);
	}

	private class UserDrawingStartHandler implements ICmEventHandler<Void> {
		@Override public void invoke(Void arg) {
			onUserDrawingStart();
		}
	};

	void onUserDrawingStart()
	{
	}

	private class UserDrawingEndHandler implements ICmEventHandler<Void> {
		@Override public void invoke(Void arg) {
			onUserDrawingEnd();
		}
	};

	void onUserDrawingEnd()
	{
	}

	public VcRecordingsController getRecordingsController() {
		return _recordingsController;
	}

	public VcRecordingsManager getRecordingsManager() {
		return this.getDocument().getRecordingsManager();
	}

	@Override public CtObjectListener getObjectListener() { return null; }

	/**
	 * history jump
	 */
	private List<String> _jumpHis;
	private int _jumpHisCount;



	void handleInsertPagesDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer)
	{
		boolean bySendBack = receivedDirection.receiveInfo().bySendBack;
		CmLog.debug("received InsertPagesDirection bySendBack=%b", bySendBack);

		boolean modified = false;

		NtInsertPagesDirectionData directionData = new NtInsertPagesDirectionData(CmUtils.as(receivedDirection.direction(), IModel.class));
		CmLog.debug("InsertPagesDirection: %s", directionData.toString());

		int insertionCount = directionData.insertionCount();

		// A direction sent back to this device is not inserted again into the live page list, but
		// the canonical list and booth notifications below are still updated.
		if (!bySendBack)
		{
			for (int ix = 0; ix < insertionCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<IModel> pageModels = directionData.pageModelsAtIndex(ix);

				int pix = -1;
				if (refPageID != null) {
					pix = this.pageIndexFromPageId(refPageID);
					if (-1 == pix) {
						// An unknown reference page falls back to the last page, so the inserted
						// pages are appended at the end.
						pix = this.getNumberOfPages() - 1;
					}
				}

				for (IModel pageModel : pageModels) {
					// The index is bumped before each insert, so pages go after the reference page
					// in list order; a null reference gives -1 and inserts from index 0.
					pix++;
					String pageID = pageModel.getPropertyAsString("pageId");
					int currentPix = this.pageIndexFromPageId(pageID);
					// Pages whose ID is already present are skipped, so a repeated direction does
					// not duplicate pages; the insert position still advances past them.
					if (-1 == currentPix) {
						this.insertPageAt(pix, pageModel);
						modified = true;
					}
				}
			}
		}

		// The canonical list is kept in step with the same insertion rule, then pushed back to the
		// model and reflected so page order matches it.
		List<Object> canonicalPageList = getMutableCanonicalPageList();
		if (canonicalPageList != null)
		{
			for (int ix = 0; ix < insertionCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<IModel> pageModels = directionData.pageModelsAtIndex(ix);

				int pix = -1;
				if (refPageID != null) {
					pix = canonicalPageList.indexOf(refPageID);
					if (pix < 0) {
						pix = canonicalPageList.size() - 1;
					}
				}

				for (IModel pageModel : pageModels) {
					pix++;
					String pageID = pageModel.getPropertyAsString("pageId");
					int currentPix = canonicalPageList.indexOf(pageID);
					if (currentPix < 0) {
						canonicalPageList.add(pix, pageID);
					}
				}
			}

			_model.setProperty("canonicalPageList", canonicalPageList);

			if (reflectCanonicalPageList()) {
				modified = true;
			}
		}

		Map<String,Long> notifyBoothIdDic = new HashMap<String,Long>();
		for (int ix = 0; ix < insertionCount; ix++) {
			List<IModel> pageModels = directionData.pageModelsAtIndex(ix);
			for (IModel pageModel : pageModels) {
				String pageID = pageModel.getPropertyAsString("pageId");
				// Every inserted page is reported with -1, whether or not it was actually inserted
				// here.
				notifyBoothIdDic.put(pageID, (long)-1);
			}
		}

		if (notifyBoothIdDic.size() > 0) {
			NsCollaboManager.getInstance().addNotifyBoothUpdated(notifyBoothIdDic);
		}

		if (modified) {
			observer.documentModified();
		}
	}

	private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo {
	}

	private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {
	}

	private class UndoOrRedoEventListeners implements IUndoOrRedoEventHandler {
		List<IUndoOrRedoEventHandler> _listeners = new ArrayList<IUndoOrRedoEventHandler>();

		public UndoOrRedoEventListeners() {
		}

		void add(IUndoOrRedoEventHandler handler) {
			_listeners.add(handler);
		}

		void remove(IUndoOrRedoEventHandler handler) {
			_listeners.remove(handler);
		}

		void removeAll() {
			_listeners.clear();
		}

		@Override public void willUndoOrRedo(boolean isUndo) {
			for (IUndoOrRedoEventHandler listener : _listeners) {
				listener.willUndoOrRedo(isUndo);
			}
		}

		@Override public void didUndoOrRedo(boolean isUndo) {
			for (IUndoOrRedoEventHandler listener : _listeners) {
				listener.didUndoOrRedo(isUndo);
			}
		}
	}

	void handleRemovePagesDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer)
	{
		boolean bySendBack = receivedDirection.receiveInfo().bySendBack;
		CmLog.debug("received RemovePagesDirection bySendBack=%b", bySendBack);

		int currentPageIndex = this.getCurrentPageIndex();
		// The current page's model is captured before removal so the code can tell afterwards
		// whether the current page changed.
		IModel currentPageModel = this.getPage(currentPageIndex).getModel();

		NtRemovePagesDirectionData directionData = new NtRemovePagesDirectionData(CmUtils.as(receivedDirection.direction(), Map.class));
		CmLog.debug("RemovePagesDirection: %s", directionData.toString());

		List<String> removePageIDs = directionData.removePageIDs();

		List canonicalList = (List)_model.getPropertyAsList("canonicalPageList");

		ArrayList<String> pageIDList;
		if (canonicalList != null)
		{
			pageIDList = new ArrayList<String>(canonicalList);

		}else{
			int pageCount = this.getNumberOfPages();
			pageIDList = new ArrayList<String>(pageCount);
			for (int ix = 0; ix < pageCount; ix++) {
				pageIDList.add(this.getPage(ix).getPageId());
			}
		}

		pageIDList.removeAll(removePageIDs);

		// If the removal would leave no pages at all, the whole direction is ignored and nothing
		// is removed.
		if (pageIDList.size() <= 0) {
			CmLog.debug("ignore remove pages direction...");
			return;
		}

		boolean modified = false;

		List<Integer> pageIndexList = new ArrayList<Integer>(removePageIDs.size());
		for (String pageID : removePageIDs) {
			int pageIndex = this.pageIndexFromPageId(pageID);
			if (pageIndex >= 0) {
				pageIndexList.add(pageIndex);
			}
		}

		if (pageIndexList.size() > 0) {
			// Object listeners are told before removePages, while the page controllers are still
			// reachable by index.
			for (Integer pageIndex : pageIndexList) {
				NtPageController pageController = this.getPage(pageIndex);
				if (pageController != null) {
					CtObjectListener objectListener = pageController.getObjectListener();
					if (objectListener != null) {
						objectListener.notifyObjectRemoving(pageController);
					}
				}
			}

			this.removePages(pageIndexList);
			modified = true;
		}

		List<Object>  canonicalPageList = getMutableCanonicalPageList();
		if (canonicalPageList != null)
		{
			canonicalPageList.removeAll(removePageIDs);

			_model.setProperty("canonicalPageList", canonicalPageList);

			if (reflectCanonicalPageList()) {
				modified = true;
			}
		}

		NsCollaboSettings collaboSettings = (NsCollaboSettings)this.getDocument().getDocumentSettingsForType("MMJNsShareSettings");
		boolean needUpdateInfoIcon = false;
		for (String pageId : removePageIDs) {
			if (collaboSettings.removeUpdatedBoothId(pageId)) {
				needUpdateInfoIcon = true;
			}
		}
		if (needUpdateInfoIcon) {
			// The info icon is refreshed on the UI thread because this handler may run off it.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

				@Override
				public void run() {
					NsCollaboCommand.updatePageInfoIcon();
				}
			});
		}

		if (modified) {
			observer.documentModified();
		}

		// When the current page was removed, undo history is dropped in a collaboration document
		// and the after-page-change processing runs.
		if (!currentPageModel.equalsToModel(this.getCurrentPage().getModel())) {
			// current pageが変わった
			CmLog.debug("current page changed when handleing RemovePagesDirection");

			NtDocument doc = (NtDocument)this.getDocument();
			if (doc.isCollabo()) {
				doc.clearUndo();
			}

			this.processAfterCurrentPageChanged(true);
		}
	}

	void handleMovePagesDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer)
	{
		boolean bySendBack = receivedDirection.receiveInfo().bySendBack;
		CmLog.debug("received MovePagesDirection bySendBack=%b", bySendBack);

		boolean modified = false;

		NtMovePagesDirectionData directionData = new NtMovePagesDirectionData(CmUtils.as(receivedDirection.direction(), Map.class));
		CmLog.debug("MovePagesDirection: %s", directionData.toString());

		int moveCount = directionData.moveCount();

		// With a canonical list, moves are applied to that list and reflected; otherwise pages are
		// moved directly. Only one of the two paths runs.
		List<Object>  canonicalPageList = getMutableCanonicalPageList();
		if (canonicalPageList != null)
		{
			for (int ix = 0; ix < moveCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<String> pageIDs = directionData.pageIDsAtIndex(ix);
				int pix = -1;
				if (refPageID != null) {
					pix = canonicalPageList.indexOf(refPageID);
					if (pix < 0) {
						pix = canonicalPageList.size() - 1;
					}
				}

				for (String pageID : pageIDs) {
					pix++;
					int currentPix = canonicalPageList.indexOf(pageID);
					if (currentPix >= 0) {
						// Removing the page first shifts every later index down by one, so a
						// target past the old position is decremented before re-inserting.
						if (pix != currentPix) {
							canonicalPageList.remove(currentPix);
							if (currentPix < pix) {
								pix --;
							}
							canonicalPageList.add(pix, pageID);
						}
					}
				}
			}

			_model.setProperty("canonicalPageList", canonicalPageList);

			modified = reflectCanonicalPageList();

		}
		else
		{
			for (int ix = 0; ix < moveCount; ix++) {
				String refPageID = directionData.refPageIDAtIndex(ix);
				List<String> pageIDs = directionData.pageIDsAtIndex(ix);

				int pix = -1;
				if (refPageID != null) {
					pix = this.pageIndexFromPageId(refPageID);
					if (-1 == pix) {
						pix = this.getNumberOfPages() - 1;
					}
				}

				for (String pageID : pageIDs) {
					pix++;
					int currentPix = this.pageIndexFromPageId(pageID);
					// A page missing locally or already at the target index is left alone.
					if (-1 != currentPix && pix != currentPix) {
						this.movePage(currentPix, pix);
						modified = true;
					}
				}
			}
		}

		if (modified) {
			observer.documentModified();
		}
	}

	void onViewModeLongPress(PointF pos) {
		// 表示ランプ
		if(getCurrentNoteMode() != NoteMode.VIEW && getCurrentNoteMode() != NoteMode.LASER) return;

		// ページID
		NtPageController page = this.getCurrentPage();
		String pageID = page.getPageId();

		// ジャプリストを取得
		INtEditor nteditor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> list = nteditor.getJumpList().GetJumpItems(pageID);
		if(list.size()<=0) return;

		// 表示ランプ用レイアウト
		final RelativeLayout lpv = nteditor.GetJumpLocationView();
		if(lpv==null) return;
		lpv.removeAllViews();

		//まず現在のviewportの状態を取得する
		final PointF viewportOffset = page.getViewportOffset();
		Viewport viewport = this.getViewport();
		SizeF viewSize = new SizeF(viewport.getWidth(), viewport.getHeight());
		final float zoom = viewport.getZoomScale();
		// The offset is in page units; multiplying by zoom gives view pixels, e.g. offset 100 at
		// zoom 2 shifts rectangles by 200.
		float x = viewportOffset.x * zoom;
		float y = viewportOffset.y * zoom;

		// 表示ランプを作成

		for(int ix=0; ix<list.size(); ix++)
		{
			com.zenvitec.nt.NtJumpLocation jump = list.get(ix);

			// ジャンプ先の矩形を現在のズームで算出
			RectF targetFrame = jump.calcTargetRect(zoom, viewSize);
			targetFrame.offset(-x, -y);
			View view = new View(lpv.getContext());
			view.setBackgroundColor(Color.argb(40, 13, 153, 191));
			RelativeLayout.LayoutParams lpcp = new RelativeLayout.LayoutParams((int)targetFrame.width(), (int)targetFrame.height());
			lpcp.leftMargin = (int) targetFrame.left;
			lpcp.topMargin  = (int) targetFrame.top;
			lpv.addView(view, lpcp);
		}
		lpv.setVisibility(View.VISIBLE);

		// The jump rectangles hide after 4000 ms or on the first touch; the touch is not consumed,
		// so it still reaches views beneath.
		lpv.getHandler().postDelayed(new Runnable(){
			public void run(){
				lpv.setVisibility(View.INVISIBLE);
			}
		}, 4000);

		lpv.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent event) {
				lpv.setVisibility(View.INVISIBLE);
				return false;
			}});
	}

	/**
	 * ダブルタップ時にジャンプをおこなう
	 * @param	pt		タップ位置
	 */
	void onViewModeDoubleTap(PointF pt) {
		if(getCurrentNoteMode() != NoteMode.VIEW && getCurrentNoteMode() != NoteMode.LASER) return;

		// ページID
		NtPageController page = getCurrentPage();
		String pageID = page.getPageId();

		// ジャプリストを取得
		INtEditor nteditor = NtEditorWindowController.getInstance().getEditorDelegate();
		ArrayList<NtJumpLocation> list = nteditor.getJumpList().GetJumpItems(pageID);
		if(list.size()<=0) return;

		// noteViewのタッチ位置からpageViewの位置を算出する
		PointF viewportOffset = page.getViewportOffset();

		Viewport viewport = this.getViewport();

		float zoom = viewport.getZoomScale();
		// A view-space tap is turned into page space: e.g. offset 50 plus tap 300 at zoom 2 gives
		// 200.
		float x = viewportOffset.x + pt.x / zoom;
		float y = viewportOffset.y + pt.y / zoom;

		PointF pos = new PointF(x, y);

		// リストを検索してタッチした座標と合致するものにジャンプする
		boolean jumpexec = false;
		int ix = 0;
		int cx = 0;
		// The search starts just after the jump that matches the current view, so repeated double
		// taps cycle through overlapping jumps instead of always picking the first. With no match,
		// ix ends at list.size(), wraps to 0, and the search starts from the first jump.
		while(ix<list.size()) {
			com.zenvitec.nt.NtJumpLocation target = list.get(ix);
			if(this.IsSameJump(target)) {break;}
			ix++;
		}
		ix++;
		if(ix>=list.size()) ix = 0;
		cx = ix;
		// Each jump is tried once, wrapping round the list, until one contains the tap or the
		// start is reached again.
		do {
			com.zenvitec.nt.NtJumpLocation source = list.get(cx);
			if(IsContainFrame(source, pos)){
				jumpexec = true;
				source.performJump(this, this.getCommandManager());
				nteditor.getJumpList().EnableJumpBackButton();
				break;
			}
			else {
				cx++;
				if(cx>=list.size()) cx = 0;
				if(cx==ix) break;
			}
		}while(true);

		// A tap that hits no jump goes back to the previous history entry.
		if(!jumpexec){
			goJumpHis();
		}
	}

	/**
	 * 同じジャンプかどうか
	 * ･現在のviewportと同じ位置に復帰しようとするジャンプを判定する
	 * @param	jump	ｼﾞｬﾝﾌﾟﾛｹｰｼｮﾝ
	 * @return	TRUE=同じ FALSE=異なる
	 */
	private boolean IsSameJump(NtJumpLocation jump) {
		NtPageController page = this.getCurrentPage();
		float zoom = this.getZoom();
		final PointF viewportOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int pageindex = page.getPageIndex();
		float[] _s = new float[]{1.0f};
		final PointF _o = new PointF(0, 0);
		jump.calc(this, pageindex, _s, _o, true);
		// Same means the offset is within 2 units on each axis and the scale within 1 percent of
		// the jump's scale.
		if( Math.abs(_o.x - viewportOffset.x) <= 2 &&
				Math.abs(_o.y - viewportOffset.y) <= 2 &&
				Math.abs(_s[0] - zoom) < _s[0] * 0.01) {return true;}
		else {return false;}
	}

	/**
	 * 同じフレーム内かどうか
	 * 　･現在のviewportと同じ位置に復帰するジャンプは対象外
	 * @param	jump	ｼﾞｬﾝﾌﾟﾛｹｰｼｮﾝ
	 * @param	point	タップした座標
	 * @return	TRUE=フレーム内を示す FALSE=フレーム外または対象外を示す
	 */
	private boolean IsContainFrame(NtJumpLocation jump, PointF point) {
		// 現在のviewportと同じ位置に復帰させようとするジャンプは除外
		NtPageController page = getCurrentPage();
		float zoom = this.getZoom();
		final PointF viewportOffset = new PointF(page.getViewportOffsetX(),page.getViewportOffsetY());
		int pageindex = page.getPageIndex();
		float[] _s = new float[]{1.0f};
		final PointF _o = new PointF(0, 0);
		jump.calc(this, pageindex, _s, _o, true);
		// A jump that would land on the current view is never treated as a hit, so tapping cannot
		// jump to where the user already is.
		if( Math.abs(_o.x - viewportOffset.x) <= 2 &&
				Math.abs(_o.y - viewportOffset.y) <= 2 &&
				Math.abs(_s[0] - zoom) < _s[0] * 0.01) {return false;}
		else{
			// タップした座標がtarget rect内にあるかどうか
			Viewport viewport = getViewport();
			SizeF viewSize = new SizeF(viewport.getWidth(), viewport.getHeight());
			RectF targetFrame = jump.getTargetRect(viewSize);
			return targetFrame.contains(point.x, point.y);
		}
	}

	void setJmpHis(String jmpurl) {
		// The history keeps at most 5 entries; entries beyond the count are overwritten, so slots
		// freed by goJumpHis are reused.
		if(_jumpHisCount<5) {
			if(_jumpHis.size()>_jumpHisCount) {
				_jumpHis.set(_jumpHisCount,jmpurl);
			}
			else {
				_jumpHis.add(jmpurl);
			}
			_jumpHisCount++;
		}
		else {
			// When full, the oldest entry is dropped by shifting the rest down one, and the new
			// one goes in the last slot.
			for(int ix=1; ix<5; ix++) {
				String data = _jumpHis.get(ix);
				_jumpHis.set(ix-1,data);      // 1つずらし
			}
			_jumpHis.set(4,jmpurl);         // 新しいデータ(ジャンプ先)をセットする
		}
	}

	void goJumpHis() {
		if(_jumpHisCount==0) return;     // ジャプ履歴がない場合は終了
		// The most recent entry is popped and the count is lowered even if the entry cannot be
		// turned into a jump.
		String jumpstring = _jumpHis.get(_jumpHisCount-1);
		_jumpHisCount--;
		if(jumpstring==null) return;
		NtJumpLocation jmploc = NtJumpLocation.linkJumpWithURLString(jumpstring);
		if(jmploc==null) return;
		jmploc.performJump(this, this.getCommandManager(), true);
	}

	/// 操作モード
	public enum NoteMode
	{
		NONE, 		///< 設定なし
		PEN, 		///< ペン
		ERASER,		///< 消しゴム
		SELECT, 	///< 選択
		TEXT, 		///< テキスト挿入
		VIEW, 		///< 閲覧
		LIVE, 		///< ライブ
		LASER, 		///< レーザーポインタ
		JUMP_SETTING,	///< ジャンプ設定

		UNKNOWN; ///< 不明

		private static final NoteMode[] MAP = NoteMode.values();

		public int intValue() {
			return this.ordinal();
		}

		/**
		 * Out-of-range ordinals map to UNKNOWN instead of throwing.
		 */
		public static NoteMode valueOf(int ordinal) {
			return (ordinal < 0 || ordinal >= MAP.length)
					? UNKNOWN : MAP[ordinal];
		}
	}

}
