/*
 * Shows a scrollable strip of item containers built from an adapter, and handles single selection,
 * multiple selection with check icons, long-press context menus and drag-to-reorder for it.
 * initializeList binds the layout's scroll view and linear list, builds every container through
 * setAdapter, and registers this fragment as listener of both the adapter and the scroll view;
 * destroy undoes all of it. Scroll events drive a window of loaded thumbnails: containers outside
 * the window are purged and those entering it are loaded, with the work hopped through
 * CmTaskManager's background and UI threads. Subclasses supply the adapter, the context menus and
 * the actual move of items.
 */
package com.zenvitec.nt.itemlist;

import android.animation.LayoutTransition;
import android.app.Fragment;
import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * T must be both a FrameLayout and an NtItemListScrollView, so the same field can be used for
 * layout calls and for the scroll-view callbacks; U is the adapter's item type.
 */
public abstract class NtItemList<T extends FrameLayout & NtItemListScrollView, U> extends Fragment implements MenuEventListener, GestureDetector.OnGestureListener, NtItemListAdapter.NtItemListListener{

	/**
	 * Fallback item length in dp, used when a loaded container still reports zero width or height.
	 */
	protected static final int THUMBNAIL_SIZE = 120;
	
	/**
	 * The three POSITION_ values are negative so that pointToPosition can return them alongside
	 * real child indexes without clashing.
	 */
	private static final int POSITION_ERROR = -1;
	private static final int POSITION_FIRST_OUTER = -2;
	private static final int POSITION_LAST_OUTER = -3;
	private static final int ITEM_VIEW_LENGTH_UNSET = -1;
	private static final int ITEM_VIEW_COUNT_UNSET = -1;
	private static final int DRAG_ITEM_POSITION_UNSET = -1;
	/**
	 * Margin, in items, kept loaded beyond the visible window before thumbnails are purged or
	 * after which more are loaded.
	 */
	private static int PURGE_THRESHOLD = 5;

    protected NtItemListAdapter<U>	_adapter;
	protected LinearLayout			_listView;
	protected T						_scrollView;

	// for Multiple Selection Support
	private boolean						_isInMultipleSelectionMode;
	/**
	 * Kept in step by tap toggles, checkAllItem and setMultiselections rather than recounted from
	 * the views.
	 */
	private int							_selectedCount;	

	// for Single Selection Support.
	private GestureDetector _detector;
	/**
	 * Current single selection; null means nothing is selected, which getSelectedIndex reports as
	 * -1.
	 */
	private Selection		_selection;
	/**
	 * Checked by scroll and loadThumbnail so their delayed retries stop once destroy has run.
	 */
	private boolean m_isDestroyed;
	
	// for Thumbnail dynamic load
	private int m_loadedStart = -1;
	private int m_loadedEnd = 0;
	/**
	 * Measured length of one item along the scroll axis in pixels; ITEM_VIEW_LENGTH_UNSET until
	 * settingItemViewLengthAndViewItems finds a loaded container.
	 */
	private int m_itemViewLength = ITEM_VIEW_LENGTH_UNSET;	
	/**
	 * Number of items that fit in the scroll view, derived from m_itemViewLength.
	 */
	private int m_viewItems = ITEM_VIEW_COUNT_UNSET;
	
	private UiTimer m_timer = null;
	/**
	 * Pointer position along the scroll axis, relative to the visible part of the scroller,
	 * written by drag location events and read by autoScroll.
	 */
	private int m_tapPointXY = 0;
	
	/**
	 * Index of the item being dragged; purgeThumbnailAsync never purges it so the drag source
	 * keeps its thumbnail.
	 */
	private int m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;

	protected void initializeList(NtNoteController note)
	{
		// Releases any views, adapter and listeners from an earlier call before rebinding to the
		// current layout.
		destroy();
		
		_scrollView = null;
		_listView = null;

		@SuppressWarnings("unchecked")
		T horizontalScrolllView = (T)(FrameLayout)getView().findViewById(R.id.nt_itemlist_horizontal_scrollview);
		@SuppressWarnings("unchecked")
		T verticalScrollView = (T)(FrameLayout)getView().findViewById(R.id.nt_itemlist_vertical_scrollview);
		
		// The layout is expected to contain one of the two scroll views; the horizontal one wins
		// when both ids resolve.
		if (horizontalScrolllView != null) {
			_scrollView = horizontalScrolllView;
		} else {
			_scrollView = verticalScrollView;
		}
		
		_listView		= (LinearLayout)getView().findViewById(R.id.nt_itemlist_listview);
		
		LayoutTransition layoutTransition = new LayoutTransition();
		// LayoutTransition.setDuration is applied only on API 16 and above; older versions keep
		// the default animation length.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			layoutTransition.setDuration(100);
		}
		_listView.setLayoutTransition(layoutTransition);
		_listView.setClickable(true);
		// Touches on the list are fed to the gesture detector, which calls back onSingleTapUp and
		// onLongPress below; before the detector exists the touch is not consumed.
		_listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return (_detector != null) ? _detector.onTouchEvent(event) : false;
			}
		});
		_listView.setLongClickable(true);
		
		_detector = new GestureDetector(_listView.getContext(), this);
		
		// for Multiple Selection Support
		_isInMultipleSelectionMode = false;
		_selectedCount = 0;
		
		// for Single Selection Support.
		_selection = null;
		
		// activity post process.
		NtItemListAdapter<U> adapter = getAdapter(note);
		// Builds one container per adapter item, so the list views must already be found above.
		setAdapter(adapter);
		
		// reset dynamic loading parameter.
		m_itemViewLength = ITEM_VIEW_LENGTH_UNSET;
		// Cleared so the item length is measured again from the new containers on the next scroll
		// or show.
		m_viewItems = ITEM_VIEW_COUNT_UNSET;
		
		((NtItemListScrollView)_scrollView).setNtItemListListener(this);
		
		 // Cleared last, after the new adapter and listeners are in place, because destroy above
		 // set it.
		 m_isDestroyed = false;
		 
		 if (isVisible()) {
			 onHiddenChanged(true);
		 }
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Ensures adapter, timer and listeners are released even if destroy was not called by the
		// owner.
		destroy();
	}

	protected abstract NtItemListAdapter<U> getAdapter(NtNoteController note);
	abstract public void updateTabLabel(NtNoteController note, TextView tabLabel);

	/**
	 * Tears down in dependency order: containers first, then the adapter (listener removed before
	 * it is destroyed), detector, scroll view listener and selection, and finally the thumbnail
	 * window, auto-scroll timer and drag state are reset so a later initializeList starts clean.
	 */
	public void destroy() 
	{
		// Set first so that scroll or thumbnail retries already queued return early.
		m_isDestroyed = true;
		if (_listView != null) {
			clearListView();
			_listView = null;
		}
		
		if (_adapter != null) {
			_adapter.removeItemListener();
			_adapter.destroy();
			_adapter = null;
		}
		
		// for Selection Support;
		if (_detector != null) {
			_detector = null;
		}
		
		// Scroll listener
		if (_scrollView != null) {
			((NtItemListScrollView)_scrollView).setNtItemListListener(null);
			((NtItemListScrollView)_scrollView).destroy();
			_scrollView = null;
		}
		
		// for Selection Support;
		if (_selection != null) {
			_selection.destroy();
			_selection = null;
		}
		
		_isInMultipleSelectionMode = false;
		_selectedCount = 0;
		m_loadedStart = -1;
		m_loadedEnd = 0;
		m_itemViewLength = ITEM_VIEW_LENGTH_UNSET;
		m_viewItems = ITEM_VIEW_COUNT_UNSET;
		
		if (m_timer != null) {
			// Passes -1 as threshold, which also resets m_tapPointXY before it is cleared below.
			autoScrollStop(-1);
			m_timer = null;
		}
		
		m_tapPointXY = 0;
		
		 m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
	}

	private void clearListView()
	{
		if (_listView != null) {
			int count = _listView.getChildCount();
			for (int i=0; i<count; i++) {
				// Every child is assumed to be a container created by the adapter; each is
				// destroyed before the views are detached.
				NtItemListItemContainer container = (NtItemListItemContainer)_listView.getChildAt(i);
				container.destroy();
			}
			_listView.removeAllViews();
		}
	}

	protected int getSelectionCount()
	{
		return _selectedCount;
	}
	
	protected int getSelectionPosition()
	{
		return _selection != null ? _selection.index : -1;
	}
	
	/**
	 * Applies the editor's current top app bar height as the list margin; nothing happens when no
	 * editor is registered.
	 */
	public void updateListMargin()
	{
		INtEditor editor = NtEditorWindowController.editorDelegate();
		
		if (editor != null) {
			handleMenuBarStateChanged(editor.getTopAppBarHeight());
		}
	}
	
	/**
	 * Only the transition to shown (hidden == false) does work, and only when an item is selected:
	 * the item length is measured, thumbnails are loaded from the first visible index, then margin
	 * and selection are restored.
	 */
	public void onHiddenChanged(boolean hidden)
	{
		// fix list size and last selection position...
		
		if (hidden == false) {
			final int position = getSelectedIndex(); 
			if (position != -1) {
				settingItemViewLengthAndViewItems(false);
				
				int lt = ((NtItemListScrollView)_scrollView).getDistance();			
				// First visible item index: scroll distance divided by item length, e.g. a
				// distance of 1200 px with 200 px items gives 6.
				int start = (int)Math.floor(lt / m_itemViewLength);
				
				loadThumbnail(start, false);
				
				final CmTaskManager cm = CmTaskManager.getInstance();
	            // Going through a background task and back to the UI thread puts the margin update
	            // and reselection in a later UI-thread pass, after the loads requested above.
	            cm.requestRunOnBackground(new Runnable() {
	                @Override
	                public void run() {
	            		cm.safeRunOnUIThreadAsync(new Runnable() {
	            		    @Override
	            		    public void run() {
	            		    	updateListMargin();
	            				selectItem(position, true, true);
	            		    }
	            		});
	                }
	            });
			}
		}
	}

	public void setViewEnabled(final View view, final boolean enabled)
	{
		// Runs on the UI thread; a disabled view is also made non-clickable and drawn at a quarter
		// opacity.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
		    @Override
		    public void run() {
		    	if (view != null) {
		    		view.setEnabled(enabled);
		    		view.setClickable(enabled);
		        	view.setAlpha(enabled ? 1.0f : 0.25f);
		        	view.invalidate();
		    	}
		    }
		});
	}
	
	public int getCount()
	{
		return _listView != null ? _listView.getChildCount() : 0;
	}

	public int getSelectedIndex()
	{
		return _selection != null ? _selection.index : -1;
	}
	
	public NtItemListItemContainer getViewAt(int index)
	{
	    return _listView != null ? (NtItemListItemContainer)_listView.getChildAt(index) : null;
	}
	
	public U getItemAt(int index)
	{
		// Delegates straight to the adapter, so it needs an adapter to be set.
		return _adapter.getItem(index);
	}
	
	/**
	 * Hooks for how a short tap behaves in single-selection mode: whether a tap on the already
	 * selected item opens the context menu, and an extra action run after every such tap.
	 */
	protected interface SingleSelectAction {
		public boolean isShowContextMenuOnSelectedItemShortTap(
				NtItemListItemContainer view, MotionEvent e);
		public void performAdditionalAction(NtItemListItemContainer view,
				MotionEvent e);
	}

	protected SingleSelectAction getSingleSelectAction() {
		// Default behaviour defers the menu decision to the subclass's
		// isShowContextMenuOnSelectedItemShortTap and performs no additional action.
		return new SingleSelectAction() {
			@Override
			public boolean isShowContextMenuOnSelectedItemShortTap(
					NtItemListItemContainer view, MotionEvent e) {
				return NtItemList.this.isShowContextMenuOnSelectedItemShortTap();
			}

			@Override
			public void performAdditionalAction(NtItemListItemContainer view,
					MotionEvent e) {
			}
		};
	}
	
	/**
	 * set list adapter, adapter must apply label.
	 * @param adapter
	 */
	protected void setAdapter(NtItemListAdapter<U> adapter)
	{
		// The previous adapter stops receiving item callbacks before it is destroyed.
		if (_adapter != null) {
			_adapter.removeItemListener();
			_adapter.destroy();
			_adapter = null;
		}
		_adapter = adapter;
		
		clearListView();
		
		
		
		//we need set all itemview here :)
		for (int i=0; i<_adapter.getCount(); i++) {
			NtItemListItemContainer view = _adapter.getItemView(i, _listView);
			view.initialize();;
			_listView.addView(view);
		}
		
		// Registered only after all views exist, so change callbacks always find a populated list.
		_adapter.setItemListener(this);
	}

	protected View getViewByPosition(int position) 
	{
		// Returns null when the position is past the last child.
		return (_listView != null && _listView.getChildCount() > position) ? _listView.getChildAt(position) : null;
	}
	
	/**
	 * Marks the view at position as selected, clears the flag on the old selected view, and
	 * scrolls to it when asked and it lies outside the visible window; an unknown position leaves
	 * the selection unchanged.
	 */
	protected void selectItem(int position, boolean needScroll, boolean onlySelection)
	{
		Selection old = _selection;
		
		View view = getViewByPosition(position);
		if (view != null) {
			_selection = new Selection(view, position);
			
			if (old != null && old.view != view && old.view != null) {
				old.view.setSelected(false);
			}
			view.setSelected(true);
			
			if (needScroll) {
				// if scroll needed..
				// cehck in screen now ?
				
				if (m_viewItems == ITEM_VIEW_COUNT_UNSET) {
					// Without a measured item count the visible range is unknown, so it always
					// scrolls.
					scroll(position, false);
				} else {
					int lt = ((NtItemListScrollView)_scrollView).getDistance();
					int start = (int) Math.floor(lt / m_itemViewLength);
					int end = start + m_viewItems;
					
					// Visible range is [start, start + m_viewItems): with a 1200 px distance, 200
					// px items and 5 visible, start is 6 and end 11, so position 11 scrolls while
					// position 8 does not.
					if (position < start || end <= position) {
						scroll(position, false);
					} 
				}
			}
		}
	}
	
	protected void checkAllItem() {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			NtItemListItemContainer view = getViewAt(i);
			if (view != null) {
				view.setChecked(true);
			}
		}
		// The count is set to the total child count rather than accumulated.
		_selectedCount = count;
	}
	
	/**
	 * Scrolls the list so the item at position sits at the scroll origin; callInner marks the
	 * delayed retry calls.
	 */
	private void scroll(final int position, boolean callInner)
	{
		if (isHidden()) return;
		if (m_isDestroyed) return;
		
		final CmTaskManager cm = CmTaskManager.getInstance();
		NtItemListItemContainer view = getViewAt(position);
		if (view != null) {
			// A purged container may not have its final size or position yet, so its thumbnails
			// are loaded once and the scroll is retried every 100 ms until it is loaded, the list
			// is hidden, or destroy has run.
			if (view.isPurged()) {
				if (callInner == false) {
					loadThumbnail(position, false);
				}
				cm.requestRunOnBackground(new Runnable() {
	                @Override
	                public void run() {
	            		scroll(position, true);
	                }
	            }, 100L, null);
			} else {
				// The background hop then UI post runs the scroll after pending layout work; the
				// view is looked up again because the list may have changed meanwhile.
				cm.requestRunOnBackground(new Runnable() {
	                @Override
	                public void run() {
	            		cm.safeRunOnUIThreadAsync(new Runnable() {
	            		    @Override
	            		    public void run() {
	            		    	View view = getViewAt(position);
	            		    	if (view != null) {
		            		    	int x = (int)view.getX();
		            		    	int y = (int)view.getY();
		            		    	
		            		    	if (_scrollView != null) {
		            		    		_scrollView.scrollTo(x, y);
		            		    	}
	            		    	}
	            		    }
	            		});
	                }
	            });
			}
		}
	}
	
	protected boolean isItemInScreen(int position)
	{
		View view = getViewByPosition(position);
		return  view != null ? ((NtItemListScrollView)_scrollView).isViewInScreen(view) : false;
	}
	
	
	/**
	 * In a vertical list the top margin follows the menu bar height and the bottom margin is 34 dp
	 * unless the command panel is visible, in which case it is 0; a horizontal list gets no top or
	 * bottom margin.
	 */
	public void handleMenuBarStateChanged(int barHeight)
	{
		if (_scrollView != null) {
			View root = getView();
			if (root != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _scrollView.getLayoutParams();
				if (params != null) {
					if (((NtItemListScrollView)_scrollView).isVertical()) {
						// Assumes the layout contains the command panel whenever the list is
						// vertical.
						View commandPanel = root.findViewById(R.id.nt_itemlist_commandpanel);
						if (commandPanel.getVisibility() == View.VISIBLE) {
							params.bottomMargin = 0;
						} else {
							params.bottomMargin = dpToPx(34);
						}
						params.topMargin = barHeight;
					} else {
						params.topMargin = 0;
						params.bottomMargin = 0;
					}
					
					_scrollView.setLayoutParams(params);
				}
			}
		}
	}
	
	private int dpToPx(int dp) {
	    Resources r = getResources();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	private int pxToDp(int px) {
	    Resources r = getResources();
	    DisplayMetrics metrics = r.getDisplayMetrics();
	    // Converts using the 160 dpi baseline, e.g. 240 px at densityDpi 320 gives 240 / 2 = 120
	    // dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return (int)dp;
	}
	
	/**
	 * Scrolls by a step proportional to how far the pointer is inside an edge zone of threshold
	 * pixels, and keeps a 16 ms repeating timer running until the pointer leaves the zones;
	 * synchronized because the timer calls it from its own thread while drag events call it too.
	 */
	private synchronized void autoScroll(final int threshold, final int scrollerWidth, final boolean isVertical)
	{
		// calc dy distance.
		int dxy = 0;
		
		// With threshold 100 and a tap at 40, dxy = (100 - 40) / 5 * -1 = -12, scrolling back
		// toward the start.
		if (m_tapPointXY < threshold) { // top side
			dxy = (threshold - m_tapPointXY) / 5 * -1;
		} else if (scrollerWidth - threshold < m_tapPointXY) {
			// With a 1000 px scroller, threshold 100 and a tap at 960, dxy = (960 - 900) / 5 = 12,
			// scrolling toward the end.
			dxy = (m_tapPointXY - (scrollerWidth - threshold)) / 5;
		}
		
		if (dxy == 0) {
			// A pointer between the two edge zones, or too close to an edge to reach a 5 px step,
			// stops any running timer.
			autoScrollStop(threshold);
		} else {
			if (isVertical) { 
				((NtItemListScrollView)_scrollView).smoothScrollBy(0, dxy);
			} else {
				((NtItemListScrollView)_scrollView).smoothScrollBy(dxy, 0);
			}
			
			// Only one timer is created; later calls just scroll, and each tick re-reads
			// m_tapPointXY as updated by drag events.
			if (m_timer == null) {
				// make timer task, repeating every 16 ms.
				m_timer = new UiTimer();
				m_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
						autoScroll(threshold, scrollerWidth, isVertical);
						}catch(Exception e) {
							// Any failure in a tick stops auto-scrolling instead of letting the
							// timer keep firing.
							autoScrollStop(threshold);
						}
					}
				}, 16, 16);
			}
		}
	}
	
	private void autoScrollStop(int threashold)
	{
		// Parking the tap point at the threshold makes the next autoScroll compute zero, as long
		// as the scroller is at least twice the threshold long.
		m_tapPointXY = threashold;
		if (m_timer != null) {
			synchronized (m_timer) {
				m_timer.cancel();
				m_timer = null;
			}
		}
	}
	
	private boolean isAllowEdit()
	{
		// Editing, and so the context menu, is allowed only while the task manager is not busy.
		return !CmTaskManager.getInstance().isBusy();
	}
	
	private void showContextMenu(View view, int position)
	{
		if (isAllowEdit() && view != null) {
			Rect rect = new Rect();
			// The menu is anchored on the item's on-screen rectangle.
			view.getGlobalVisibleRect(rect);
			
			ArrayList<UiMenuItem> menus = getContextMenus(view, position);
			NtEditorWindowController.ShowContextMenu(menus, this, rect);
		}
	}

	// ============================================================================
	// for  Selecting Mode
	// ============================================================================
	public ArrayList<Integer> getSelectedItemIndexes()
	{
		// Indexes are collected in ascending order from the views' check state, not from
		// _selectedCount.
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		
		int count = getCount();
		for (int i=0; i < count; i++) {
			NtItemListItemContainer view = getViewAt(i);
			if (view != null) {
				if (view.isChecked()) {
					indexes.add(Integer.valueOf(i));
				}
			}
		}
		return indexes;
	}
	
	/**
	 * Query multiple selection settings
	 */
	public boolean isMultiSelectMode()
	{
		return _isInMultipleSelectionMode;
	}
	
	/**
	 * make list selectable.
	 * @param start true to start multiple selection mode, false to end it.
	 * @param clearCheck true to uncheck all items.
	 */
	protected void setMultiselectMode(boolean start, boolean clearCheck)
	{
		// Starting shows every check icon, ending hides them; clearCheck also unchecks all items
		// and zeroes the count, otherwise checks and count are left as they are.
		if (start) {
			_isInMultipleSelectionMode = true;
			int count = getCount();
			for (int i=0; i<count; i++) {
				NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
				if (clearCheck) {
					view.setChecked(false);
				}
				view.setCheckIconVisibility(View.VISIBLE);
			}
		} else {
			_isInMultipleSelectionMode = false;
			int count = getCount();
			for (int i=0; i<count; i++) {
				NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
				if (clearCheck) {
					view.setChecked(false);
				}
				view.setCheckIconVisibility(View.INVISIBLE);
			}
		}
		if (clearCheck) {
			_selectedCount = 0;
		}
	}
	
	public void setMultiselections(ArrayList<Integer> selections)
	{
		// Enters multiple selection mode, unchecks everything, then checks the listed indexes;
		// indexes at or beyond the child count are ignored and only views actually checked are
		// counted.
		_isInMultipleSelectionMode = true;
		int count = getCount();
		for (int i=0; i<count; i++) {
			NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
			if (view != null) {
				view.setChecked(false);
				view.setCheckIconVisibility(View.VISIBLE);
			}
		}
		
		int selectedCount = 0;
		for (Integer i : selections) {
			if (count > i) {
				NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
				if (view != null) {
					view.setChecked(true);
					selectedCount++;
				}
			}
		}
		_selectedCount = selectedCount;
	}
	
	// ====================================================================
	// for reodering
	// ====================================================================
	abstract protected void move(int from, int to);

	// ====================================================================
	// GestureDetector touch,/click for item selection.
	// ====================================================================
	public boolean onDown(MotionEvent e)
	{
		// Returning false here leaves the detector's default handling of the down event.
		return false;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	/**
	 * Long press opens the context menu for the item under the finger and, outside multiple
	 * selection mode, also starts a drag of that item so it can be reordered; the menu is
	 * cancelled once the finger moves far enough.
	 */
	public void onLongPress(final MotionEvent e)
	{
		if (_listView != null) {
			final int position = pointToPosition((int)e.getX(), (int)e.getY());
			
			// Points outside any item (error, before first, after last) are ignored.
			if (position != POSITION_ERROR && position != POSITION_FIRST_OUTER && position != POSITION_LAST_OUTER) {
				View view = _listView.getChildAt(position);
				showContextMenu(view, position);
				
				if (!_isInMultipleSelectionMode) {
					View dragView = view.findViewById(R.id.nt_pagelist_item_thumbnail); 
					
					// Shadow built from the item's thumbnail view.
					View.DragShadowBuilder shadow = new View.DragShadowBuilder(dragView) { 
						@Override 
						public void onProvideShadowMetrics(Point shadowSize, 
						        Point shadowTouchPoint) {
							// Inside the builder getView() is the builder's own view; the touch
							// point is the press position minus the left/top offsets of that view,
							// its parent and its fourth ancestor, so the shadow stays under the
							// finger.
							View view = getView();
							if(view == null) {
								super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
							} else {
							    View view2 = ((View)view.getParent().getParent().getParent().getParent());
								shadowSize.set(view.getWidth(), view.getHeight()); 
								int x = (int) e.getX() - view2.getLeft() - view.getLeft() - ((View) view.getParent()).getLeft();
								int y = (int) e.getY() - view2.getTop() - view.getTop() - ((View) view.getParent()).getTop();
								shadowTouchPoint.set(x , y); 
							}
						} 
						
						@Override
	       		        public void onDrawShadow(Canvas canvas)
	       		        {
	       		            super.onDrawShadow(canvas);
	       		        } 
					}; 
					
					// The drag carries a plain-text clip only to satisfy startDrag; the drop
					// handler uses the captured position, not the clip content.
					ClipData tmpData = ClipData.newPlainText("dummy", "dummy");
					view.startDrag(tmpData, shadow, _listView, 0);					
				    // Listener state lives in the anonymous class, so each drag gets fresh start
				    // point, thresholds and flags.
				    _listView.setOnDragListener(new View.OnDragListener(){
	    		    	private Point m_start;
	    		    	private int m_width;

	    		    	private boolean m_contextMenuCanceled = false;
	    		    	private final int m_drag_threshold = 10;
	    		    	private boolean m_exited = false;
	    		    	private boolean m_vertical = true;
	    		    	private final int m_scrollout_threshold = 100; 

	    				@Override
	    				public boolean onDrag(View v, DragEvent event) {
	    					switch(event.getAction()) {
	    					case DragEvent.ACTION_DRAG_STARTED:
	    					    {
	    					        // close dragシーケンス終了
	    					        NtEditorWindowController editor = NtEditorWindowController.getInstance();
	    					        // When the page move command is not enabled the listener
	    					        // detaches itself and drag state is cleared.
	    					        boolean enabled = editor.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAGE_MOVE);
	    					        if(!enabled) {
	    					            _listView.setOnDragListener(null);
	    	                            autoScrollStop(m_scrollout_threshold);
	    	                            m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
	    					        }
		    				        // check orientation param.
		    				        m_vertical = ((NtItemListScrollView)_scrollView).isVertical();
		    				        m_width = ((NtItemListScrollView)_scrollView).getLength();
		    				        // Recorded so purges skip the dragged item while it is being
		    				        // moved.
		    				        m_dragItemPosition = position;
		    						break;
	    					    }
	    					case DragEvent.ACTION_DRAG_LOCATION:
	    					{
	    						Point point = new Point((int)event.getX(), (int)event.getY());
	    						if (m_start == null) {
	    							// The first location event only records where the drag
	    							// started.
	    							m_start = point;
	    						} else if (m_contextMenuCanceled == false) {
	    							boolean startDrag = false;
	    				    		int dx = Math.abs(point.x - m_start.x);
	    				    		int dy = Math.abs(point.y - m_start.y);
	    				    		// Moving 10 px or more on either axis counts as a real drag:
	    				    		// the source item is hidden and the context menu closed, once
	    				    		// per drag.
	    				    		if (m_drag_threshold <= dy || m_drag_threshold <= dx) {
	    				    			startDrag = true;
	    				    		}
	    				    		
	    				    		if (startDrag) {
	    				    			// cancel contextmenu
	    				    			view.setVisibility(View.INVISIBLE);
	    				    			NtEditorWindowController.cancelAllMenus();
	    				    			m_contextMenuCanceled = true;
	    				    		}
	    						}
	    						
	    				        // scroll out check
	    		    	        if (m_vertical) {
	    		    	        	// Converts the drop-target coordinate into a position within
	    		    	        	// the visible part of the scroller, which autoScroll compares
	    		    	        	// against its 100 px edge zones.
	    		    	        	m_tapPointXY = point.y - ((NtItemListScrollView)_scrollView).getDistance();
	    		    	        } else {
	    		    	        	m_tapPointXY = point.x - ((NtItemListScrollView)_scrollView).getDistance();
	    		    	        }
	    		    	        
	    		    	        autoScroll(m_scrollout_threshold, m_width, m_vertical);
	    						break;
	    					}
	    					case DragEvent.ACTION_DROP:
	    					{
	    						// Target index comes from the same hit test as taps; drops before
	    						// the first item go to 0 and after the last to the final index.
	    						int to = pointToPosition((int)event.getX(), (int)event.getY());
	    						switch(to) {
	    						case POSITION_ERROR:
	    						    {
	    		    					_listView.setOnDragListener(null);
	    		                        autoScrollStop(m_scrollout_threshold);
	    		                        m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
	    		    						
	    					        	// Returning false rejects the drop; the listener and
	    					        	// auto-scroll are cleaned up here as well.
	    					        	return false;
	    	                            }
	    						case POSITION_FIRST_OUTER:
	    							// this code produces no op if position == 0; 
	    							to = 0;
	    							break;
	    						case POSITION_LAST_OUTER:
	    							to = getCount() - 1;  
	    							break;
	    						default:
	    							// Any other negative or too large index is rejected in the
	    							// same way.
	    							if (to < 0 || to >= getCount()) {
	    								_listView.setOnDragListener(null);
	    								autoScrollStop(m_scrollout_threshold);
	    							    m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
	    								return false;
	    							}
	    							break;
	    						}
	    						
	    						if (to != position) {
	    							move(position, to);
	    						}
	    						// The hidden source item is shown again once the drop has been
	    						// handled.
	    						view.setVisibility(View.VISIBLE);
	    						break;
	    					}
	    					case DragEvent.ACTION_DRAG_ENDED:
	    					    // 上の方で return false した時も ACTION_DRAG_ENDED はくる    				    
			                    _listView.setOnDragListener(null);
			                    autoScrollStop(m_scrollout_threshold);
	    				        m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
	    					    
	    						break;
	    					case DragEvent.ACTION_DRAG_ENTERED :
	    						// Re-entering the list after leaving it hides the source item
	    						// again while the real drag is active.
	    						if (m_contextMenuCanceled) {
	    							// 元のところに隠れるのを防ぐ
	    							if (m_exited) {
	    								view.setVisibility(View.INVISIBLE);
	    								m_exited = false;
	    							}
	    						}
	    						break;
	    					case DragEvent.ACTION_DRAG_EXITED:
	    						// Leaving the list shows the source item; m_exited remembers this
	    						// for the next enter.
	    						view.setVisibility(View.VISIBLE);
	    						
	    						if (m_contextMenuCanceled) {
	    							m_exited = true;
	    						}
	    						break;
	    					}
	    					
	    					return true;
	    				}
	    			});
				}
			} 
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		// Taps outside any item do nothing but are still consumed.
		int position = pointToPosition((int)e.getX(), (int)e.getY());
		
		if (position != POSITION_ERROR && position != POSITION_FIRST_OUTER && position != POSITION_LAST_OUTER) {
			NtItemListItemContainer view = getViewAt(position);
			if (view != null) {		
				// In multiple selection mode a tap toggles the item's check and adjusts the count
				// by one.
				if (_isInMultipleSelectionMode) {
					view.setChecked(!view.isChecked() ? true : false);
					if (view.isChecked()) {
						_selectedCount++;
					} else {
						_selectedCount--;
					}
					view.invalidate();
				} else {
					SingleSelectAction singleSelectAction = getSingleSelectAction();
					
					// Tapping the already selected item opens its context menu when the
					// single-select action allows it; otherwise the tapped item becomes the
					// selection without scrolling.
					if (_selection != null && _selection.index == position
							&& singleSelectAction.isShowContextMenuOnSelectedItemShortTap(view, e)) {
						showContextMenu(view, position);
					} else {
						selectItem(position, false, false);
					}
					singleSelectAction.performAdditionalAction(view, e);
				}
			}
		}
		
		// Always true so the detector treats the tap as handled.
		return true;
	}
	protected abstract ArrayList<UiMenuItem> getContextMenus(View view, int position);
	protected abstract boolean isShowContextMenuOnSelectedItemShortTap();
	
	/**
	 * Pairs the selected view with its index; destroy drops only the view reference.
	 */
	protected class Selection {
		public View view;
		public int index;
		Selection(View view, int index) {
			this.view = view;
			this.index = index;
		}

		void destroy() {
			view = null;
		}
	}
	
	// ====================================================================
	// item change Notify callback.
	// ====================================================================
	public boolean itemAdded(int addPosition) {
		boolean result = false;
		NtItemListItemContainer view = _adapter.getItemView(addPosition, _listView);
		if (_adapter.toItemLoaded(view)) {
			view.initialize();;
			_listView.addView(view);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Appends containers for every item from startPosition to the adapter's count, even ones that
	 * fail to load; the result is true only if all loaded.
	 */
	public boolean itemAddedAll(int startPosition) {
		boolean result = true;
		
		int count = _adapter.getCount();
		for (int i=startPosition; i<count; i++) {
			NtItemListItemContainer view = _adapter.getItemView(i, _listView);
			result &= _adapter.toItemLoaded(view);
			view.initialize();;
			_listView.addView(view);
		}
		
		return result;
	}
	
	/**
	 * Inserts the container at its position and renumbers every label from 0, since later items
	 * shift by one.
	 */
	public boolean itemInserted(int position) {
		boolean result = false;
		NtItemListItemContainer itemView = null;
		
		itemView = _adapter.getItemView(position, _listView);
		if (_adapter.toItemLoaded(itemView)) {
			itemView.initialize();;
			_listView.addView(itemView, position);
			updateLabel(0, -1);
			result = true;
		}
		
		return result;
	}
	
	public boolean itemRemoved(int position) {
		// Removes the container and renumbers all remaining items.
		_listView.removeViewAt(position);
		updateLabel(0, -1);
		return true;
	}
	
	public boolean itemMoved(int from, int to)
	{
		// this call is "move".
		View removeView = _listView.getChildAt(from);
		// The view is detached and reattached at the target index, which is interpreted after the
		// removal.
		_listView.removeViewAt(from);
		_listView.addView(removeView, to);
		
		// update label
		int begin = from < to ? from : to;
		// Only the affected span is renumbered: moving 2 to 5 relabels indexes 2 through 5 (end is
		// exclusive, 6).
		int end = ((from < to ? to : from) + 1); 
		updateLabel(begin, end);
		 
		return true;
	}

	protected void updateLabel(int start, int stop)
	{
		// A stop of -1 means up to the adapter's item count.
		int c = stop != -1 ? stop : _adapter.getCount();
		for (int i=start; i<c; i++) {
			NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
			// Every view gets its new index, but label text is refreshed only for loaded views;
			// purged ones pick it up when reloaded.
			view.setPosition(i);
			if (!view.isPurged()) {
				_adapter.updateLabel(view);
			}
		}
	}
	
	// {{{ thumbnail unload/load control ===============================================
	
	private void settingItemViewLengthAndViewItems(boolean force)
	{
		if (force) {
			m_itemViewLength = ITEM_VIEW_LENGTH_UNSET;
		}
		
		if (m_itemViewLength == ITEM_VIEW_LENGTH_UNSET) {
			boolean isVertical = ((NtItemListScrollView)_scrollView).isVertical(); 
			
			// get first non purged view's length and calc viewItems 
			int count = getCount();
			for (int i=0; i<count; i++) {
				NtItemListItemContainer container = getViewAt(i);
				if (container != null && !container.isPurged()) {
					m_itemViewLength = isVertical ? container.getHeight() : container.getWidth();
					// A container that has not been laid out yet reports zero, so the 120 dp
					// fallback is used.
					if (m_itemViewLength == 0) {
						m_itemViewLength = dpToPx(THUMBNAIL_SIZE);
					}
					break;
				} 
			}
			
			// abnormal... no non purged view in list.
			if (m_itemViewLength == ITEM_VIEW_LENGTH_UNSET) {
				// No loaded container exists to measure, so item 0 is loaded and the values stay
				// unset until a later call.
				loadThumbnailAsync(0, 0);
				return;
			}
			// Items per screen is the scroll view length divided by the item length, e.g. 1000 px
			// / 200 px gives 5.
			m_viewItems = (int)Math.ceil((isVertical ? _scrollView.getHeight() : _scrollView.getWidth()) / m_itemViewLength); 
		}
	}
	
	/**
	 * Keeps a band of loaded thumbnails around the visible items as the list scrolls: items far
	 * behind the scroll direction are purged and items ahead are loaded, each with a
	 * PURGE_THRESHOLD margin.
	 */
	@Override
	public void onScrollViewScrollChanged(int l, int t, int ol, int ot)
	{
		boolean isVertical = ((NtItemListScrollView)_scrollView).isVertical();
		
		int newStart = isVertical ? t : l;
		int oldStart = isVertical ? ot : ol;
		
		if (newStart != oldStart) {
			int count = getCount();
			if (count > 0) {
				// setup unpurged thumbnail's start an d end
				settingItemViewLengthAndViewItems(false);
				// First visible index, moved back one item and clamped at 0; with 200 px items and
				// a distance of 2000, start is 10, then 9, and with 5 visible items end is 14,
				// capped at the last index.
				int start = (int)Math.floor(newStart / m_itemViewLength);
				
				start = Math.max((start - 1), 0);
				int end = start + m_viewItems;
				end = Math.min(end, count-1);
				
				// init 
				if (m_loadedStart == -1) {
					// On first use the loaded range is rebuilt by walking from start in each
					// direction to the first purged container, or to the list ends.
					int i = start;
					for (i=start; i>=0; i--) {
						NtItemListItemContainer view = getViewAt(i);
						m_loadedStart = i;
						if (view != null && view.isPurged()) {
							break;
						}
					}
					
					for (i=start; i<count; i++) {
						NtItemListItemContainer view = getViewAt(i);
						m_loadedEnd = i;
						if (view != null && view.isPurged()) {
							break;
						}
					}
				}				
				
				int threshold = PURGE_THRESHOLD;
				
				// Distance grew, i.e. the list moved toward its end.
				if (oldStart < newStart) {
					// checking up. 
					int beginLoad = start - threshold;
					// With start 9 and threshold 5, beginLoad is 4, and items are purged only when
					// m_loadedStart is below -1, i.e. more than two margins behind.
					if (m_loadedStart < beginLoad - threshold) {
						// purge up
						int beginPurge = m_loadedStart;
						int endPurge = Math.max(0, Math.min(beginLoad - 1, count-1));
						
						if (beginPurge != endPurge) {
							purgeThumbnailAsync(beginPurge, endPurge);
							// After a purge the loaded range begins right after the purged items.
							beginLoad = endPurge + 1;
							m_loadedStart = beginLoad;
						}
					}
					
					if (m_loadedEnd < end + threshold) {
						beginLoad = Math.max(m_loadedEnd, beginLoad);
						// Loading extends up to two margins past the visible end, e.g. end 14
						// loads up to 24, capped at the item count.
						int endLoad = Math.max(0, Math.min(end + threshold + threshold, count));	
						if (beginLoad != endLoad) {
							loadThumbnailAsync(beginLoad, endLoad);
							m_loadedEnd = endLoad;
						}
					} 
				} else {
					// scrolled down
					int endLoad = end + threshold;
					// Distance shrank: items more than two margins past the visible end are purged
					// and the loaded range is trimmed to just before them.
					if (endLoad + threshold < m_loadedEnd) {
						int beginPurge = endLoad;
						int endPurge = Math.max(0, Math.min(m_loadedEnd, count-1));
						
						if (beginPurge != endPurge) {
							purgeThumbnailAsync(beginPurge, endPurge);
							endLoad = beginPurge -1;
							m_loadedEnd = endLoad;
						}
					}
					
					if (start - (threshold) < m_loadedStart) {
						// Loading reaches back two margins before start, clamped to valid indexes,
						// and stops at the current loaded start or the visible end plus a margin.
						int beginLoad = start - threshold - threshold;
						beginLoad = Math.max(0, Math.min(beginLoad, count-1));
						endLoad = Math.min(m_loadedStart, endLoad);
						
						if (beginLoad != endLoad) {
							loadThumbnailAsync(beginLoad, endLoad);
							m_loadedStart = beginLoad;
						}
					}
				}
			}
		}
	}
	
		
	/**
	 * Purges loaded containers in the inclusive range on the UI thread, skipping the item being
	 * dragged; indexes without a view are skipped.
	 */
	private void purgeThumbnailAsync(final int start, final int end)
	{
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
            @Override
            public void run() {
        		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
        		    @Override
        		    public void run() {
        		    	for (int i=start; i<=end; i++) {
        		    		if (i != m_dragItemPosition) {
        		    			NtItemListItemContainer view = getViewAt(i);
        		    			if (view != null && !view.isPurged()) {
        		    				view.purge();
        		    			}
        		    		}
        		    	}
        		    }
        		});
            }
        });
	}
	
	/**
	 * Scans the inclusive range from a background thread and posts a load to the UI thread for
	 * each purged container; the adapter check skips loads that arrive after destroy.
	 */
	private void loadThumbnailAsync(final int start, final int end) 
	{
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
            @Override
            public void run() {
            	for (int i=start; i<=end; i++) {
            		final NtItemListItemContainer item = getViewAt(i);
                	if (item != null && item.isPurged()) {
			        	CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			        		@Override
			        		public void run() {
	                			if (_adapter != null) { 
		        		        	_adapter.toItemLoaded(item); 
	                			}
			        		}
			        	});
                	}
            	}
            }
        });
	}
	
	/**
	 * Loads thumbnails around start using item 0's size to estimate a screen's worth of items; if
	 * item 0 is purged it is loaded first (only on the outer call) and the whole call is retried
	 * every 100 ms until item 0 is loaded or destroy has run.
	 */
	protected void loadThumbnail(final int start, boolean isCallInner)
	{
		if (m_isDestroyed) return;

		int count = _adapter.getCount();
		if (count > 0) {
			NtItemListItemContainer container = getViewAt(0);
			if (container != null && !container.isPurged()) {
				boolean isVertical = ((NtItemListScrollView)_scrollView).isVertical(); 
				int itemLength = isVertical ? container.getHeight() : container.getWidth();
				int length = isVertical ? _scrollView.getHeight() : _scrollView.getWidth();
				
				if (itemLength == 0) {
					itemLength = dpToPx(THUMBNAIL_SIZE);
				}

				// One extra item covers a partly visible one: a 1000 px view with 240 px items
				// gives 1000 / 240 = 4 by integer division, plus 1 is 5, so start 10 loads from 5
				// to 20, both clamped to the valid range.
				int viewItems = (int)Math.ceil(length / itemLength) + 1;
				int end = start + viewItems;
				int loadStart = Math.max(0, Math.min((start - PURGE_THRESHOLD), (count-1)));
				int loadEnd = Math.max(0, Math.min((end + PURGE_THRESHOLD), (count-1)));
				loadThumbnailAsync(loadStart, loadEnd);
			} else {
				if (isCallInner == false) {
					// task purged, load forced.
					loadThumbnailAsync(0, 0);
				}
				final CmTaskManager cm = CmTaskManager.getInstance();
	            cm.requestRunOnBackground(new Runnable() {
	                @Override
	                public void run() {
	            		loadThumbnail(start, true);
	                }
	            }, 100L, null);
			}
		}
	}
	
	/**
	 * Shows the loaded range, scroll distance, measured sizes and the indexes of currently loaded
	 * containers in a long toast.
	 */
	protected void logPurgeInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("unpurged :" + m_loadedStart + "-" + m_loadedEnd + "\n");
		sb.append("scroll   :" + ((NtItemListScrollView)_scrollView).getDistance() + "\n");	
		sb.append("viewItems:" + m_viewItems + "\n");
		sb.append("itemLen  :" + m_itemViewLength + " (" + pxToDp(m_itemViewLength) + "dp)\n");
		
		int count = getCount();
		sb.append("now loaded:");
		for (int i=0; i<count; i++) {
			NtItemListItemContainer container = getViewAt(i);
			if (container != null && !container.isPurged()) {
				sb.append((i) + ",");
			}
		}
		Toast toast = Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	
	@Override
	public void onScrollViewSizeChanged(int w, int h, int ow, int oh)
	{
		// The list is kept at least as large as the scroll view, and the item count per screen is
		// recomputed for the new size.
		_listView.setMinimumWidth(w);
		_listView.setMinimumHeight(h);
		
		settingItemViewLengthAndViewItems(true);
	}
	
	// }}} // thumbnail unload/load control ==========================================
	
	protected int pointToPosition(int x, int y)
	{
		int position = POSITION_ERROR;
		
		if (_listView == null) {
			position = POSITION_ERROR;
		} else if (x <= 0 || y <= 0) {
			position = POSITION_FIRST_OUTER;
		} else {
			Rect rect = new Rect();
			
			// past the last item unless a child is hit
			position = POSITION_LAST_OUTER;
			int count = getCount();
			for (int i=count-1; i>=0; i--) {
				View child = _listView.getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains(x, y)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}
}
