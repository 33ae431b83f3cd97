/*
 * Manages a note as an ordered list of page child controllers, with the current page index, zoom
 * and scroll offset kept as properties on its own model. initAfter builds the stage and viewport
 * on the UI thread, and bindToWindow then activates the current page without purging. Viewport
 * scroll, zoom, size and orientation notifications go to every controller under the current page.
 * Page add, insert, remove and move keep the model and the child list in the same order, adjust
 * the current index, and fire a page-state event to listeners. The purge manager picks which pages
 * to purge or restore whenever a page is activated or memory runs low.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ThicknessF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;

import java.util.ArrayList;
import java.util.List;

public class DfNoteController extends DfController
{
	
	//[Interface]
	/** Return Stage. */
	@Override
	public Stage getStage()
	{
		
		return _stage;
	}
	
	/** Return Viewport. */
	@Override
	public Viewport getViewport()
	{
		
		return _viewport;
	}
	
	/** Purge manager. */
	protected PurgeManager _purgeManager = new PurgeManager(this);

	
	//[Implement]
	private Stage _stage = null;
	private Viewport _viewport = null;
	
	/**
	 * Added to the model's offsets by getOffsetX/getOffsetY and subtracted by setOffset, so the
	 * model stores offsets without it; e.g. left 10 and setOffset(30, …) stores 20, and getOffsetX
	 * returns 30 again.
	 */
	private ThicknessF _overflow = new ThicknessF();
	/// 直前に更新した zoom (dipではない)
	private float _oldZoom = 1.0f;
	/// 直前に更新したoffset (dipではない)
	private PointF _oldOffset = new PointF(0.0f, 0.0f);

	//[Override/Implement DfController]
	/** Creator. */
	public DfNoteController(ControllerContext parentContext, IModel model, String childrenType)
	{
		super(parentContext, model, childrenType);
		// Caches the model's zoom and offset in _oldZoom/_oldOffset, so a later changeCurrentPage
		// pushes only values that changed since construction.
		updateZoomFromModel();
		updateOffsetFromModel();
		_sprite.name = "note";
		onPageChangedEventListener = new CmEventListener<PageEventContext>();
	}

	/** Do post initialize. Can create children controller of this controller. */
	@Override
	protected void initAfter(ControllerContext context, int childIdx)
	{
		super.initAfter(context, childIdx);
		
		// The current page is put in the context before createView, whose UI-thread runnable reads
		// the viewport from this same context.
		context.page = getCurrentPage();
		createView(context);
		onPageStateChanged(null);
	}

	public void bindToWindow()
	{
		// Passing true activates the current page and informs the purge manager, but skips the
		// purge pass that page switches run.
		prepareCurrentPage(true);
	}

	/** 破棄の前にページイベントのリスナーを全て解除する */
	@Override
	public void preDestroyController(ControllerContext parentContext)	
	{
		onPageChangedEventListener.removeAll();
		super.preDestroyController(parentContext);
	}

	/** Do pre destroy. Can release children controller of this controller. */
	@Override
	public void destroyController(ControllerContext parentContext)
	{
		// Teardown order is purge manager, then stage, then viewport, then the superclass; each
		// field is nulled so a repeated call skips what is already released.
		if( _purgeManager != null )
		{
			_purgeManager.destroy();
			_purgeManager = null;
		}
		
		if( _stage != null )
		{
			_stage.dispose();
			_stage = null;
		}
		if( _viewport != null )
		{
			_viewport.dispose();
			_viewport = null;
		}
		super.destroyController(parentContext);
	}
	
	/** Viewport scroll notification for controller tree. */
	@Override
	public void onViewportScrollStart(final CmContext viewportContext)
	{
		// With no current page the notification is dropped; otherwise each controller in the
		// current page's tree receives it, and only that page's tree, not the other pages.
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportScrollStart(capturedContext);
				}
			});
		}
	}

	/** Viewport scroll notification for controller tree. */
	@Override
	public void onViewportScrollEnd(final CmContext viewportContext)
	{
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportScrollEnd(capturedContext);
				}
			});
		}
	}

	/** Viewport scroll notification for controller tree. */
	@Override
	public void onViewportScrollChanged(final CmContext viewportContext)
	{
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportScrollChanged(capturedContext);
				}
			});
		}
	}

	/** Viewport zoom notification for controller tree. */
	@Override
	public void onViewportZoomStart(final CmContext viewportContext)
	{
		// Zoom start, end and change are relayed exactly like the scroll notifications, to the
		// current page's tree only.
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportZoomStart(capturedContext);
				}
			});
		}
	}
	
	/** Viewport zoom notification for controller tree. */
	@Override
	public void onViewportZoomEnd(final CmContext viewportContext)
	{
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportZoomEnd(capturedContext);
				}
			});
		}
	}
	
	/** Viewport zoom notification for controller tree. */
	@Override
	public void onViewportZoomChanged(final CmContext viewportContext)
	{
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportZoomChanged(capturedContext);
				}
			});
		}
	}
	
	/** Viewport size changed notification for controller tree. */
	@Override
	public void onViewportSizeChanged(final CmContext viewportContext)
	{
		// Size and orientation changes follow the same relay, so pages that are not current get no
		// notification from here.
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onViewportSizeChanged(capturedContext);
				}
			});
		}
	}
	
	/** Orientation change notification for controller tree. */
	@Override
	public void onOrientationChange(final CmContext viewportContext)
	{
		DfPageController page = getCurrentPage();
		if( page != null )
		{
			final CmContext capturedContext = viewportContext; // viewportContextの最終適用
			page.accessControllerTree(new IControllerAccessHandler()
			{
				public void Access(DfController ctr)
				{
					ctr.onOrientationChange(capturedContext);
				}
			});
		}
	}

	/** メモリ不足の通知 */
	public void onMemoryWarning()
	{
		// The purge manager is updated first so that purge(), asking isPurgeTarget per page, sees
		// the low-memory state.
		_purgeManager.onMemoryWarning();

		// パージを実行
		purge();
	}

	/** パージの実行からの復元を可能にするかどうか */
	protected boolean canRestoreOnPurge()
	{
		// Subclasses returning false make purge() leave non-target pages as they are instead of
		// restoring them.
		return true;
	}

	/** パージを実行する。 onPageActivate()やonMemoryWarning()時に呼ばれる。 */
	private void purge()
	{
		// Read once per pass and applied to every page that is not a purge target.
		boolean doRestore = canRestoreOnPurge();

		// ページに通知
		ControllerContext context = createControllerContext(this);
		// Every child is cast to DfPageController, so the note's children must all be page
		// controllers; one context is shared by the whole pass.
		for (DfController controller : _children)
		{
			DfPageController page = (DfPageController)controller;
			if( _purgeManager.isPurgeTarget(page) )
			{
				page.purgeChildren(context);
			}
			else
			{
				if( doRestore )
				{
					page.restoreChildren(context);
				}
			}
		}
	}

	//[PrivateMethod]
	private void createView(final ControllerContext context)
	{
		// _stage and _viewport are assigned only inside this runnable; setStageOffset and
		// setStageZoom dereference them and so depend on it having run.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				Sprite baseSprite = getBaseSprite();
				float zoom = getZoom();
			
				// Create stage.
				_stage = new Stage();
				_stage.setSprite(baseSprite);
				_stage.setZoom(zoom);
				_stage.setIgnoreDraw(true);
				
				_viewport = context.getViewport();
				_viewport.setNumberOfTouchesPanGesture(2);
				_viewport.setShowVerticalScrollIndicator(true);
				_viewport.setShowHorizontalScrollIndicator(true);
		
				// The minimum is a magnification turned into a zoom through the device DPI, which
				// needs DfUtility.initDeviceDpi to have run; at 144 DPI, 0.5 gives 144 × 0.5 / 72
				// = 1.0.
				_viewport.setMinZoomScale(DfUtility.getZoomFromMagnification(DfUtility.DEFAULT_MIN_ZOOM));
				_viewport.setMaxZoomScale(DfUtility.DEFAULT_MAX_ZOOM);
				_viewport.setZoomScale(1.0f);
				_viewport.setDecelerationRate(0.99f);
				_viewport.setDirectionalLockEnabled(true);

				_viewport.hide();   // 最初からViewportは隠しておく
				_viewport.setStage(_stage);
			}
		});
	}
	
	// プロパティから変更されたoffsetを反映する
	void setStageOffset(float offsetX, float offsetY, boolean animated)
	{
		// Offsets arrive in unzoomed units and are scaled by the stage zoom; e.g. offset 100 at
		// zoom 2 becomes content offset 200. An exact match with the current offset returns early,
		// so no scroll is issued.
		float zoom = _stage.getZoom();
		final PointF offset = _viewport.getContentOffset();
		if(offset.x == offsetX * zoom && offset.y == offsetY * zoom ){
			return;
		}
		_viewport.setContentOffset(offsetX * zoom, offsetY * zoom, animated);
	}

	// プロパティから変更されたzoomを反映する
	void setStageZoom(float zoom)
	{
		// Compared against the viewport's own zoom scale, not the cached _oldZoom, and applied
		// only when the two differ exactly.
		final float oldzoom = _viewport.getZoomScale();
		if( oldzoom != zoom){
			_viewport.setZoomScale(zoom);
		}
	}
	
	//[InternalApi]

	/** Return base sprite of current context. */
	@Override
	public Sprite getBaseSprite()
	{
		// Returns null when there is no current page controller.
		DfPageController page = getCurrentPage();
		return page != null ? page.getBaseSprite() : null;
	}
	
	/**	Return current page's layer.	*/
	@Override
	public DfController getCurrentUnitContainer()
	{
		DfPageController page = getCurrentPage();
		return page != null ? page.getCurrentUnitContainer() : null;
	}

	/** Return <code>DfPageController</code> length. */
	public int getNumberOfPages()
	{
		// Counts all children, since each child is treated as a page.
		return _children.size();
	}
	
	/** Get page. */
	public DfPageController getPage(int childIdx)
	{
		return (DfPageController)getChild(childIdx);
	}

	/** PageControllerからpageIndexを取得する */
	public int getPageIndex(DfPageController page)
	{
		return getChildIndex(page);
	}
	
	/** Add page at last. */
	public void addPage(IModel page)
	{
		// A null model is logged and ignored, so no event fires.
		if( page == null )
		{
			CmLog.error("pageModel must not be null.");
			return;
		}
		_model.add(page);
		// Index -1 is used here for appending; the event reports the new page at count - 1 and
		// leaves the current index unchanged.
		DfUtility.attachChildControllerFromModel(page, this, -1);
		firePageInsertEvent(false, getNumberOfPages(), getCurrentPageIndex(), getNumberOfPages() - 1);
	}
	
	/** 指定した位置に新しいページを挿入する */
	public void insertPageAt(int pageIndex, IModel page)
	{
		int numberOfPages = getNumberOfPages();
		// Negative or too-large indexes fall back to appending, so inserting at index == count
		// adds the page at the end.
		if( pageIndex < 0 || numberOfPages <= pageIndex )
		{
			addPage(page);
			return;
		}

		if( page == null )
		{
			CmLog.error("pageModel must not be null.");
			return;
		}
		
		// The page now at pageIndex becomes the reference; the new model goes before it in the
		// model, and its controller goes at the same index, keeping both orders equal.
		final DfPageController insertedPageController = getPage(pageIndex);
		if( insertedPageController == null )
		{
			CmLog.error("no page controller at index %d.", pageIndex);
			return;
		}

		final IModel insertedPage = insertedPageController.getModel();
		if( insertedPage == null )
		{
			CmLog.error("no page model at index %d.", pageIndex);
			return;
		}
		_model.insertBefore(insertedPage, page);
		DfUtility.attachChildControllerFromModel(page, this, pageIndex);

		int currentPageIndex = getCurrentPageIndex();
		boolean currentPageIndexChanged = false;
		// Inserting at or before the current page shifts it by one so the same page stays current;
		// with current 2, inserting at 1 makes it 3, inserting at 3 leaves it 2.
		if( pageIndex <= currentPageIndex )
		{
			currentPageIndexChanged = true;
			currentPageIndex++;
			_model.setProperty(ModelDef.CURRENTPAGE, currentPageIndex);
		}
		// The page count passed here is the count from after the insert, as addPage passes it.
		firePageInsertEvent(currentPageIndexChanged, getNumberOfPages(), currentPageIndex, pageIndex);
	}

	private void firePageInsertEvent(boolean currentPageIndexChanged, int numberOfPages, int currentPageIndex, int pageInserted)
	{
		onPageStateChanged(PageEventContext.newPageEventContextOnInserted(currentPageIndexChanged, numberOfPages, currentPageIndex, pageInserted));
	}

	/** ページを削除する */
	public void removePageAt(int pageIndex)
	{
		// A single index is wrapped in a list so it goes through the multi-page path.
		List<Integer> pageIndices = new ArrayList<Integer>(1);
		pageIndices.add(pageIndex);
		
		removePages(pageIndices);
	}
		
	/** 複数ページを削除する */
	public void removePages(List<Integer> pageIndexes)
	{
		int prevCurIndex = getCurrentPageIndex();
		// The current page must exist here; its model is kept so changeCurrentPage can compare the
		// old and new current pages after removal.
		IModel prevCurPageModel = getPage(prevCurIndex)._model;
		
		/* 現在の表示位置を算出する */
		int curIndex = prevCurIndex;
		// Index of the last page left after removal, assuming distinct valid indexes; 5 pages
		// minus 2 removed gives 2.
		int lastIndex = getNumberOfPages() - pageIndexes.size() - 1;	// 破棄対象ページを除いて後ろに何ページあるか計算する
		// Each removed index below the current one shifts it down; if the current page itself is
		// removed, the index then names the following page, clamped to the last one. With 5 pages,
		// current 3 and [1,3] removed: curIndex becomes 2 (old page 4). Removing every page leaves
		// -1.
		for( int index = pageIndexes.size() - 1; index >= 0; index-- )
		{
			int pageIndex = pageIndexes.get(index);
			if( pageIndex < curIndex )
			{
				curIndex--;	// 表示位置より前のページを破棄するのでインデックスを詰める
			}
		}
		if( curIndex > lastIndex )
		{
			curIndex = lastIndex;
		}

		/* 表示ページを変更する */
		boolean currentPageIndexChanged = false;
		if( prevCurIndex != curIndex )
		{
			currentPageIndexChanged = true;
			// The new index is stored before the pages are removed; nothing reads the current page
			// in between.
			_model.setProperty(ModelDef.CURRENTPAGE, curIndex);
		}
		
		/* DFにてページを削除する */
		for( int index = pageIndexes.size() - 1; index >= 0; index-- )
		{
			int pageIndex = pageIndexes.get(index);
			DfPageController pageController = getPage(pageIndex);
			if( pageController != null )
			{
				_model.remove(pageController._model);	// DFからページを削除
				DfUtility.detachChildController(pageController);		// コントローラーを切り離す
			}
		}

		/* ページの削除をview側に通知する */
		IModel curPageModel = curIndex >= 0 ? getPage(curIndex)._model : null;
		changeCurrentPage(prevCurPageModel, curPageModel);	// このタイミングで表示ページが変われば適切な位置にviewをスクロールしてくれる
		firePageRemoveEvent(currentPageIndexChanged, getNumberOfPages(), curIndex, pageIndexes);
	}

	private void firePageRemoveEvent(boolean currentPageIndexChanged, int numberOfPages, int currentPageIndex, List<Integer> pagesDeleted)
	{
		onPageStateChanged(PageEventContext.newPageEventContextOnDeleted(currentPageIndexChanged, numberOfPages, currentPageIndex, pagesDeleted));
	}

	/** ページを移動する */
	public void movePage(int fromPageIndex, int toPageIndex)
	{
		CmLog.debug("NoteController.movePageAt from=%d to %d.", fromPageIndex, toPageIndex);
		
		// toPageIndex is read in pre-move indexing; the page goes before the page now at
		// toPageIndex, or to the end when toPageIndex equals the count.
		DfPageController fromPage = getPage(fromPageIndex);
		if( fromPage == null )
		{
			CmLog.error("invalid fromPageIndex %d.", fromPageIndex);
			return;
		}

		int orgCurPageIndex = getCurrentPageIndex();
		
		DfPageController toPage = getPage(toPageIndex);
		
		// 必要ならcurrentPageIndexも更新する
		DfPageController curPage = getPage(orgCurPageIndex);
		// The current page is tracked by its model, not its index, so it can be found again after
		// the reorder.
		IModel curModel = curPage._model;
		
		IModel srcModel = fromPage._model;
		if( toPage != null && toPage != fromPage )
		{
			// 移動先にページが存在する場合は前に挿入する
			IModel refModel = toPage._model;
			_model.remove(srcModel);
			_model.insertBefore(refModel, srcModel);

			// 子コントローラーの移動。
			int srcIndex = getChildIndex(fromPage);
			removeChildAt(srcIndex);
			// The reference index is read again after the removal, since removing an earlier page
			// shifts it. With 5 pages, moving 1 to 4: page 4 is at index 3 after removal, so the
			// order becomes 0,2,3,1,4.
			int refIndex = getChildIndex(toPage);
			insertChildAt(refIndex, fromPage);
		}
		else
		if( getNumberOfPages() == toPageIndex )
		{
			// 移動先にページが存在しない場合は最後に追加する
			_model.remove(srcModel);
			_model.add(srcModel);
			
			// 子コントローラーの移動。
			int srcIndex = getChildIndex(fromPage);
			removeChildAt(srcIndex);
			addChild(fromPage);
		}

		// 現在のページを取得する
		DfPageController curPageAfterMove = (DfPageController)getControllerOf(curModel);
		
		// 現在のページのインデックスを求めて設定する
		int curIndex = getChildIndex(curPageAfterMove);
		// With current 2 in the example above, page 2 now sits at index 1, so the event reports
		// the current index as changed.
		_model.setProperty(ModelDef.CURRENTPAGE, curIndex);
		
		// 移動を通知する
		firePageMovedEvent(orgCurPageIndex != curIndex, curIndex, fromPageIndex, toPageIndex);
	}

	/**
	 * From 1 to 4 reports inserted index 3, the page's final position; from 3 to 1 reports 1,
	 * because the earlier indexes do not shift.
	 */
	private void firePageMovedEvent(boolean currentPageIndexChanged, int currentPageIndex, int fromPageIndex, int toPageIndex)
	{
		// [Note] toPageIndexはページ移動前のインデックス。ページ挿入を行うときは -1 する
		int insertedIndex = fromPageIndex < toPageIndex ? toPageIndex - 1 : toPageIndex;
		onPageStateChanged(PageEventContext.newPageEventContextOnMoved(currentPageIndexChanged, currentPageIndex, getNumberOfPages(), fromPageIndex, insertedIndex));
	}

	//-------------------------------------------------------------------------
	// PagesIterator
	//-------------------------------------------------------------------------
	public PagesIterator getPagesIterator(ControllerContext context)
	{
		return new PagesIterator(this, context);
	}
	/**
	 * Each next() hands back the previous page with turnInTemporary and restores the new one with
	 * restoreTemporary, so only one page is held at a time; call release() after the last page to
	 * hand it back. hasNext reads the page count live.
	 */
	public class PagesIterator
	{
		DfNoteController _note;
		ControllerContext _context;
		int _index;
		DfPageController _page;
		
		public PagesIterator(DfNoteController nc, ControllerContext ct)
		{
			_note = nc;
			_context = ct;
			_index = 0;
			_page = null;
		}
		public boolean hasNext()
		{
			return _index < _note.getNumberOfPages();
		}
		public DfPageController next()
		{
			release();
			
			_page = _note.getPage(_index);
			_page.restoreTemporary(_context);
			_index++;
			
			return _page;
		}
		public void release()
		{
			if( _page != null )
			{
				_page.turnInTemporary(_context);
				_page = null;
			}
		}
	}
	
	//-------------------------------------------------------------------------
	// PageEvent
	//-------------------------------------------------------------------------
	/**
	 * ページ状態変更イベント送信、送出メソッドまとめ
	 */
	public CmEventListener<PageEventContext> onPageChangedEventListener;

	/**
	 * ページ状態の変更をリスナーに通知する。
	 * It's null safe.
	 */
	protected void onPageStateChanged(PageEventContext eventContext)
	{
		// With no listeners registered, no event is fired.
		if(eventContext == null || onPageChangedEventListener.isEmpty()){
			return;
		}
		onPageChangedEventListener.fire(eventContext);
	}
	
	//-------------------------------------------------------------------------
	// [CurrentPage]
	//-------------------------------------------------------------------------
	/** Return currentPageController. */
	public DfPageController getCurrentPage()
	{
		// A missing CURRENTPAGE property means page 0.
		int pageIndex = getCurrentPageIndex();
		return (DfPageController)getChild(pageIndex);
	}
	
	/** Return currentPageIndex. */
	public int getCurrentPageIndex()
	{
		return _model.getPropertyAsInt(ModelDef.CURRENTPAGE, 0);
	}
	
	/** Set currentPageIndex. */
	protected void setCurrentPageIndex(int pageIndex)
	{
		CmLog.debug("setCurrentPageIndex: %d", pageIndex);
		// Out-of-range indexes are ignored silently, without an event.
		if( ! (pageIndex >= 0 && pageIndex < _children.size()) )
		{
			return;
		}

		// The old model must be read before the property write, because getCurrentPage resolves
		// the page through that property.
		IModel beforeModel = getCurrentPage()._model;
		_model.setProperty(ModelDef.CURRENTPAGE, pageIndex);
		IModel afterModel = getPage(pageIndex)._model;
		changeCurrentPage(beforeModel, afterModel);
		onPageStateChanged(PageEventContext.newPageEventContextOnCurrentPageChanged(pageIndex, getNumberOfPages()));
	}

	/** ページI/Fの変更を行う */
	private void changeCurrentPage(IModel beforeModel, IModel afterModel)
	{
		// ページの有効化処理
		if(beforeModel != null){
			// Pages are activated when there was no previous page, or when the previous and new
			// models differ; in that case the old page is first told it is deactivating. An
			// unchanged page, or a null new page, skips activation.
			if(afterModel != null ){
				if( ! beforeModel.equalsToModel(afterModel)){
					//Activeページの消去
					DfPageController beforePageController = (DfPageController)getControllerOf(beforeModel);
					if( beforePageController != null ){
						beforePageController.notifyPageDeactivating();
					}
					//Activeページの設定
					prepareCurrentPage(false);
				}
			}
		}else{
				//Activeページの設定
				prepareCurrentPage(false);
		}
		
		// ズーム、スクロールの更新処理
		if( updateZoomFromModel() )
		{
			// Zoom and offset are pushed to the viewport only when the model values differ from
			// the cached ones, which the update calls refresh.
			setStageZoom(_oldZoom);
		}
		if( updateOffsetFromModel() )
		{
			setStageOffset(_oldOffset.x, _oldOffset.y, false);
		}
	}
	
	/** ページの有効化処理を行う。 このタイミングでパージは実行される。 */
	protected void prepareCurrentPage(boolean bindToWindow)
	{
		// ページの有効化
		DfPageController page = getCurrentPage();
		// The purge manager learns the newly active page before purge() asks it which pages are
		// targets.
		_purgeManager.onPageActivate(page);

		// 各ページのパージ・復元を試行する。
		// [Note] bindToWindow()からの呼び出し時はパージを実行しない。
		if( bindToWindow == false )
		{
			purge();
		}

		// ページ（文書）に有効化を通知する。
		if( page != null )
		{
			// Activation comes after the purge pass, so the purge has already decided the
			// activated page's state.
			page.activate();
		}
	}
	
	/** モデルからzoomを取得する。変更があればtrueを返す。 */
	private boolean updateZoomFromModel()
	{
		// Exact float comparison against the cache; true only on a difference, and the cache is
		// updated in that case.
		boolean changed = false;
		float zoom = getZoom();
		if( _oldZoom != zoom )
		{
			_oldZoom = zoom;
			changed = true;
		}
		return changed;
	}
	/**
	 * Replaces the cache without touching the viewport, so the next updateZoomFromModel measures
	 * changes against this value.
	 */
	public void setOldZoom(float zoom)
	{
		_oldZoom = zoom;
	}
	
	/** offsetXとoffsetYからoffsetを取得する。 */
	private boolean updateOffsetFromModel()
	{
		// The cache holds overflow-adjusted values from getOffsetX/Y, so a change in the overflow
		// alone also counts as a change.
		boolean changed = false;
		float x = getOffsetX();
		float y = getOffsetY();
		if( _oldOffset.x != x || _oldOffset.y != y )
		{
			_oldOffset.x = x;
			_oldOffset.y = y;
			changed = true;
		}
		return changed;
	}
	
	//-------------------------------------------------------------------------
	// [Bind to model's property]
	//-------------------------------------------------------------------------
	/** Return zoom from model. */
	public float getZoom()
	{
		// Defaults to 1.0 and narrows the stored double to float.
		double zoom = _model.getPropertyAsDouble(ModelDef.ZOOM, 1.0);
		return (float)zoom;
	}
	/** Set zoom to model. May be update stage's zoom. */
	public void setZoom(float zoom, boolean doChange)
	{
		// The model is written only on a difference, but doChange pushes the zoom to the viewport
		// in any case; _oldZoom is not updated here.
		float zoomOrg = (float)_model.getPropertyAsDouble(ModelDef.ZOOM, 1.0);
		if( zoomOrg != zoom )
		{
			_model.setProperty(ModelDef.ZOOM, zoom);
		}
		if( doChange )
		{
			setStageZoom(zoom);
		}
	}
	
	/** Set offset to model. May be update stage's offset. */
	public void setOffset(float offsetX, float offsetY, boolean doScroll, boolean animated)
	{
		final float oldX = (float)_model.getPropertyAsDouble(ModelDef.OFFSET_X, 0.0);
		final float oldY = (float)_model.getPropertyAsDouble(ModelDef.OFFSET_Y, 0.0);
		// Inputs include the overflow, and the model stores them without it: overflow left 10, top
		// 5 and setOffset(30, 20) store 20 and 15. The scroll uses the raw values.
		if( offsetX - _overflow.left != oldX || offsetY - _overflow.top != oldY )
		{
			_model.setProperty(ModelDef.OFFSET_X, offsetX - _overflow.left);
			_model.setProperty(ModelDef.OFFSET_Y, offsetY - _overflow.top);
		}
		if( doScroll )
		{
			setStageOffset(offsetX, offsetY, animated);
		}
	}
	public float getOffsetX()
	{
		float offset = (float)_model.getPropertyAsDouble(ModelDef.OFFSET_X, 0.0);
		return _overflow.left + offset;
	}
	public float getOffsetY()
	{
		float offset = (float)_model.getPropertyAsDouble(ModelDef.OFFSET_Y, 0.0);
		return _overflow.top + offset;
	}
	
	// ステージとウィンドウの差分
	public ThicknessF getOverflow()
	{
		// Returns the held instance itself, so changing it changes this controller's offsets.
		return _overflow;
	}
	public void setOverflow(ThicknessF overflow)
	{
		// Stored by reference, without a copy.
		_overflow = overflow;
	}

	/** パージマネージャーの取得 */
	public PurgeManager getPurgeManager()
	{
		return _purgeManager;
	}
	
	public int getStageBackgroundColor()
	{
		// Opaque gray in ARGB; subclasses may override it.
		return 0xFF888888;	// gray
	}
	
	public DfPageController.WaType queryWorkareaLayoutOnActivation()
	{
		return DfPageController.WaType.UNDEFINED;
	}
	
	//-------------------------------------------------------------------------
	// [ModelDef]
	//-------------------------------------------------------------------------
	public class ModelDef extends DfController.ModelDef
	{
		/**
		 * Keys on the note model: current page index, zoom, and the offsets stored without the
		 * overflow.
		 */
		public static final String CURRENTPAGE = "currentPage";
		public static final String ZOOM = "zoom";
		public static final String OFFSET_X = "offsetX";
		public static final String OFFSET_Y = "offsetY";
	}
}
