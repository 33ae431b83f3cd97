/*
 * Shows one thumbnail cell per page of a note and keeps the list in step with the note's page,
 * thumbnail, paper-size and front-cover events. It also turns context-menu choices into editor
 * commands. initializeList stores the note and registers handlers that repost their work to the UI
 * thread, and destroy removes those handlers, so the two must be called as a pair. A selection
 * made in the list is sent to the note as a page-jump command on a background thread, while a
 * selection that comes from the note is only mirrored in the list. Each page's voice-tag state is
 * read from the document's tag manager and drawn into its cell.
 */
package com.zenvitec.nt.itemlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteDataProvider;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.ContentsTagView;
import com.zenvitec.ui.UiMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * ページ一覧のUIを表すクラスです。
 */
public class NtPageList<T extends FrameLayout&NtItemListScrollView> extends NtItemList<T,NtPageController> {
	
	//イベントハンドラ
	private ICmEventHandler<PageEventContext> m_onPageChangeEventListener;
	//イベントハンドラ
	private ICmEventHandler<NtPageController> m_onThumbnailChangedEventListener;
	//イベントハンドラ
	private ICmEventHandler<DfPageController> m_onPaperSizeChangedEventListener;
	//イベントハンドラ
	private ICmEventHandler<String> m_onDocumentSettingsChangedListener;
	//NOTE
	private NtNoteController _note;
	/**
	 * Settings whose property event carries m_onDocumentSettingsChangedListener; destroy uses it
	 * to unregister. It is held weakly, so this list does not by itself keep the settings object
	 * reachable.
	 */
	private WeakReference<NtDocumentSettings> m_docSettings;
	
	/**
	 * Registered with the document tag manager in initializeList and removed in destroy.
	 */
	private ICmEventHandler<List<CtEventTagChanged>> tagSpriteUpdateListener;
	
	/**
	 * Attached to every menu item built in getContextMenus and handed back to onSelect as its
	 * data. position is the row the menu was opened on. n is the page count for the debug new-page
	 * command; it starts at -1, so that loop runs no iterations.
	 */
	private class ContextMenuOptions {
		public int position;
		public int n;
		public ContextMenuOptions(int pos){
			position = pos;
			n = -1;
		}
	}
	
	/**
	 * The constructor adds every page of the note in page order and then sets the label base
	 * index, so labels are numbered from the start.
	 */
	static class PageListAdapter extends NtItemListAdapter<NtPageController> {
		public PageListAdapter(Context context, NtNoteController note) {
			super(context);
			int size = note.getNumberOfPages();
			for (int i = 0; i < size; i++) {
				NtPageController page = note.getPage(i);
				add(page, true);
			}
			// Labels show getPageIndex() plus this base, so the base must be set before any label
			// is drawn.
			initBaseIndex(getBaseIndex(note));
		}

		@Override
		protected int getBaseIndex(NtNoteController note) {
			// The default 1 makes the first page read "1". A front cover makes the base 0, so the
			// cover reads "0" and the next page "1". Settings of another type, or none, keep the
			// default.
			int baseIndex = 1;
			ISettings documentSettings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
			if(documentSettings != null && documentSettings instanceof NtDocumentSettings){
				NtDocumentSettings ds = (NtDocumentSettings)documentSettings;
				baseIndex = ds.hasFrontCover()?0:1;
			}
			return baseIndex;
		}

		@Override
		public void updateLabel(NtItemListItemContainer view) {
			if (!view.isPurged()) {
				NtItemListItemContainer.Holder<NtPageController> h = view.getHolder();
				if (h != null && h.label != null && h.item != null) {
					// Example: page index 2 shows "2" when the note has a front cover and "3" when
					// it does not.
					h.label.setText(Integer.toString(h.item.getPageIndex() + m_baseIndex));
					h.label.invalidate();
				}
			}
		}

		@Override
		protected Blob getThumbnail(NtPageController t) {
			return (t != null)? t.getThumbnail() : null;
		}

		@Override
		protected void _updateThumbnail(NtPageController t) {
			t.updateThumbnail(true);
		}

		@Override
		protected void _setThumbnail(NtItemListItemContainer.Holder<NtPageController> h, Blob blob) {
			ImageView thumbnail = h.thumbnail;
			// Fits the paper into a 120 dp square and keeps its aspect ratio. For a 210 x 297
			// paper with s = 240 px, the portrait branch gives w = round(240 * 210 / 297) = 170
			// and h_ = 240. Equal sides take the else branch and give a square.
			int s = dpToPx(120);
			float pw = h.item.getPaperWidth();
			float ph = h.item.getPaperHeight();
			int w, h_;
			if (pw > ph) {
				w = s;
				h_ = Math.round(s *(ph/pw));
			}
			else {
				w = Math.round(s *(pw/ph));
				h_ = s;
			}
			ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
			// Bounds passed to the decoder. They are the paper's shorter and longer sides in its
			// own units, whichever way the paper is turned.
			int maxWidth = (int)Math.min(pw, ph);
			int maxHeight = (int)Math.max(pw, ph);
			if (lp != null) {
				lp.width = w;
				lp.height = h_;
			}
			else {
				// A thumbnail with no layout params yet gets new ones of the computed size.
				lp = new ViewGroup.LayoutParams(w, h_);
			}
			thumbnail.setLayoutParams(lp);
			//サムネイルから画像に変換する
			Bitmap image = ImageUtils.createBitmapFromBlob(blob, maxWidth, maxHeight, null);
			//サムネイルが取得できていたら表示する
			if (image != null) {
				thumbnail.setImageBitmap(image);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nt_pagelist, container, false);
	}

	/**
	 * The order matters. The base class is set up and _note is stored first, so later calls can
	 * reach the command manager. The initial selection passes onlySelection = true, so no
	 * page-jump command is sent. The handlers are registered last.
	 */
	public void initializeList(NtNoteController note, int initPosition) {
		super.initializeList(note);
		_note = note;
		selectItem(initPosition, true, true);
		// Note events may arrive off the UI thread, so each handler reposts its work
		// asynchronously to the UI thread.
		m_onPageChangeEventListener = new ICmEventHandler<PageEventContext>(){ @Override public void invoke(final PageEventContext arg) {
		        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){@Override public void run() { onPageChanged(arg); }});
			}};
		note.onPageChangedEventListener.add(m_onPageChangeEventListener);
		m_onThumbnailChangedEventListener = new ICmEventHandler<NtPageController>(){ public void invoke(final NtPageController arg) {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){@Override public void run() { onThumbnailChanged(arg); }});
            }};
		note.onThumbnailChangedEventListener.add(m_onThumbnailChangedEventListener);
		m_onPaperSizeChangedEventListener = new ICmEventHandler<DfPageController>(){ public void invoke(final DfPageController arg) {
                // A paper-size change leaves multiselect mode and clears every check.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){@Override public void run() { setMultiselectMode(false, true); }});
			}};
		note.onPaperSizeChangedEventListener.add(m_onPaperSizeChangedEventListener);
		// Only "HasFrontCover" is handled. It recomputes the label base, refreshes the editor's
		// page label if an editor exists, and then relabels the rows synchronously on the UI
		// thread.
		m_onDocumentSettingsChangedListener = new ICmEventHandler<String>() { public void invoke(final String propertyName) {
				if(propertyName.equals("HasFrontCover")){
					_adapter.initBaseIndex(_adapter.getBaseIndex(note));
					INtEditor editor = NtEditorWindowController.editorDelegate();
					if(editor != null)
						editor.updatePageLabel();
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){@Override public void run() { updateLabel(0, -1); }});
				}
			}};
		// Subscribes only when the document has settings of this type. The weak reference lets
		// destroy find them later.
		ISettings documentSettings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		if(documentSettings != null && documentSettings instanceof NtDocumentSettings){
			NtDocumentSettings ds = (NtDocumentSettings)documentSettings;
			ds.onPropertyChangedEvent.add(m_onDocumentSettingsChangedListener);
			m_docSettings = new WeakReference<NtDocumentSettings>(ds);
		}

		// Keeps only page-type events, keyed by object id, so if one page appears twice the later
		// event replaces the earlier one. The map is built on the calling thread, and the icons
		// are then updated synchronously on the UI thread.
		tagSpriteUpdateListener = new ICmEventHandler<List<CtEventTagChanged>>() {
			@Override
			public void invoke(List<CtEventTagChanged> tagChangedEvents) {
				final Map<String /*objectId*/, CtEventTagChanged> pageIdToChangeTagEvent = new HashMap<>();
				if(tagChangedEvents != null) {
					for(CtEventTagChanged tagChangedEvent : tagChangedEvents) {
						if (tagChangedEvent != null && tagChangedEvent.getObjectType() == CtObjectType.CT_OBJTYPE_PAGE) {
							pageIdToChangeTagEvent.put(tagChangedEvent.getObjectId(), tagChangedEvent);
						}
					}
				}
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() { updateTagIcon(pageIdToChangeTagEvent); }});
			}
		};
		// If the document has no tag manager, no tag handler is registered and tag icons are not
		// refreshed by events.
		CtDocTagManager docTagManager = getDocTagManager();
		if(docTagManager != null) {
			docTagManager.addTagChangedEventHandler(tagSpriteUpdateListener);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		CtDocTagManager docTagManager = getDocTagManager();
		if(docTagManager != null) {
			docTagManager.removeTagChangedEventHandler(tagSpriteUpdateListener);
		}
		if(_note != null){
			_note.onPageChangedEventListener.remove(m_onPageChangeEventListener);
			_note.onThumbnailChangedEventListener.remove(m_onThumbnailChangedEventListener);
			_note.onPaperSizeChangedEventListener.remove(m_onPaperSizeChangedEventListener);
		}
		_note = null;
		if(m_docSettings != null) {
			NtDocumentSettings ds = m_docSettings.get();
			if(ds != null) {
				ds.onPropertyChangedEvent.remove(m_onDocumentSettingsChangedListener);
			}
			m_docSettings.clear();
		}
		m_docSettings = null;
	}
	
	@Override
	protected NtItemListAdapter<NtPageController> getAdapter(NtNoteController note) {
		// Reuses the adapter that already exists, so a page adapter is built only the first time.
		return _adapter != null ? _adapter : new PageListAdapter(this.getActivity(), note);
	}

	@Override
	protected boolean isShowContextMenuOnSelectedItemShortTap() {
		return true;
	}

	@Override
	public void updateTabLabel(NtNoteController note, TextView label) {
		// Writes "current/total" using the note's UI-facing numbering.
		label.setText(note.getCurrentPageIndexForUI() + "/" + note.getNumberOfPagesForUI());
	}

	@Override
	public void selectItem(int position, boolean needScroll, boolean onlySelection) {
		selectPage(position, needScroll, !onlySelection);
	}
	
	private NtCommandManager getCommandManager(){
		// Returns null after destroy, and every caller checks for it.
		return _note != null ? _note.getCommandManager() : null;
	}
	
	/**
	 * The base class receives the inverse flag, so it too treats a list-only change as a selection
	 * only. The jump command is built on a background thread and looks up the command manager at
	 * run time, so a list destroyed in between sends nothing.
	 */
	private void selectPage(final int position, final boolean needScroll, final boolean needNotifyToNote) {
		super.selectItem(position, needScroll, !needNotifyToNote);
		if(needNotifyToNote){
			CmTaskManager.getInstance().requestRunOnBackground(new Runnable(){@Override public void run() {
					final NtCommandManager commandManager = getCommandManager();
					if(commandManager != null){
						final CmContext con = new CmContext();
						con.setExtData("pageIndex", position);
						commandManager.execCommand(NtCommand.CMD_PAGE_JUMP, con);
					}
			}});
		}
	}

	/**
	 * Passes through a background task and then posts back to the UI thread, so selectPage runs
	 * later on the UI thread rather than inside the caller.
	 */
	private void selectPageAsync(final int position, final boolean needScroll, final boolean needNotifyToNote) {
		CmTaskManager cm = CmTaskManager.getInstance();
		cm.runOnBackground(new Runnable() { public void run() {
			cm.safeRunOnUIThreadAsync(new Runnable() { public void run() {
				selectPage(position, needScroll, needNotifyToNote);
			}});
		}});
	}
	
	/**
	 * Runs on the UI thread, posted by m_onPageChangeEventListener.
	 */
	void onPageChanged(PageEventContext args) {
		switch (args.getKind()){
		case Inserted:
			{
				if(_adapter != null && _note != null) {
					// Leaves multiselect mode and clears the checks, then inserts the note's new
					// page at the same index in the adapter.
					setMultiselectMode(false, true);
					int pos = args.getPageInserted();
					_adapter.insert(_note.getPage(pos), pos, true);
				}
			}
			break;
		case Deleted:
			{
				List<Integer> indexes = args.getPagesDeleted();
				// Removes from the last index back to the first. With ascending indexes this keeps
				// the lower ones valid. Example: deleting [1, 3] from five rows removes row 3 and
				// then row 1; going forward, index 3 would then point at the old row 4. Indexes
				// out of range are skipped.
				ListIterator<Integer> iterator = indexes.listIterator(indexes.size());
				while(iterator.hasPrevious()){
					int index = iterator.previous();
					if(_adapter != null && index >= 0 && index < _adapter.getCount())
						_adapter.remove(_adapter.getItem(index), true);
				}
				// Reselects the note's current page without scrolling or notifying. This happens
				// only when that index is below the list view's child count.
				int index = this._note != null ? this._note.getCurrentPageIndex() : -1;
				if(_listView != null && index >= 0 && index < _listView.getChildCount())
					selectPage(index, false, false);
			}
			break;
		case Moved:
			if(_adapter != null){
				_adapter.move(args.getMoveFromIndex(), args.getMoveToIndex(), true);
			}
			break;
		case CurrentPageChanged:
			{
				// Scrolls only when the row is off screen. It does not notify, because the note
				// has already changed its page.
				boolean needScroll = isItemInScreen(args.getCurrentPageIndex()) ? false : true;
				selectPage(args.getCurrentPageIndex(), needScroll, false);
			}
			break;
		}
	}

	/**
	 * Refreshes the thumbnail of the single row holding this page, and only when getViewAt returns
	 * a view for it.
	 */
	void onThumbnailChanged(NtPageController page) {
		if(_adapter != null) {
			int index = _adapter.getPosition(page);
			NtItemListItemContainer v = getViewAt(index);
			if(v != null) {
				_adapter.setThumbnail(v);
			}
		}
	}

	@Override
	protected void move(int from, int to) {
		// Compared before the command runs, while from still names the row the list has selected.
		boolean isSelectItemMoved = from == getSelectedIndex();
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		final CmContext con = new CmContext();
		con.setExtData("fromPageIndex", from);
		con.setExtData("toPageIndex", to);
		// Goes through the editor window's command manager, not the one reached through _note.
		editor.getCommandManager().execCommand(NtCommand.CMD_PAGE_MOVE, con);
		if (isSelectItemMoved) {
			selectPage(to, false, false); //リスト内の選択を選択されたものに合わせる
		}
	}

	@Override
	public void onSelect(View v, Object id, Object data) {
		ContextMenuOptions opts = (ContextMenuOptions)data;
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		NtCommand command = (NtCommand)id;
		switch (command) {
		case CMD_PAGE_COPY:
			handleCopyMenuTap(editor, opts);
			break;
		case CMD_PAGE_CUT:
			handleCutMenuTap(editor, opts);
			handleUnselectModeMenuTap(editor, opts, true);
			break;
		case CMD_PAGE_PASTE:
			handlePasteMenuTap(editor, opts);
			handleUnselectModeMenuTap(editor, opts, true);
			break;
		case CMD_PAGE_DELETE:
			handleRemoveMenuTap(editor, opts);
			handleUnselectModeMenuTap(editor, opts, true);
			break;
		case CMD_NEW_PAGE:
			handleNewPageMenuTap(editor, opts);
			break;
		case CMD_PAGE_MULTISELECT_START:
			handleSelectModeMenuTap(editor, opts);
			break;
		case CMD_PAGE_MULTISELECT_END:
			handleUnselectModeMenuTap(editor, opts, false);
			break;
		case CMD_VC_PLAY_FROM_AUTHOR_INFO:
			handlePlayLinkedVoiceMenuTap(editor, opts);
			break;
		case CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE:
			handleLinkToVoiceMenuTap(editor, opts);
			break;
		case CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS:
			handleDetachLinkToVoiceMenuTap(editor, opts);
			break;
		case CMD_DEBUG_1:
			handleSelectModeMenuTap(editor, opts);
			handleAllSelect(opts);
			break;
		case CMD_DEBUG_2:
		case CMD_DEBUG_3:
		case CMD_DEBUG_4:
			handleNewButtonTapN(opts);
			handleUnselectModeMenuTap(editor, opts, true);
			break;
		case CMD_DEBUG_6:
			handleClipboardClear();
			break;
		case CMD_DEBUG_7:
			logPurgeInfo();
			break;
		}
	}

	private void handlePasteMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		// Pastes at the row the menu was opened on.
		final Integer pageIndex = opts.position;
		final CmContext con = new CmContext();
		con.setExtData("pageIndex", pageIndex);
		editor.getCommandManager().execCommand(NtCommand.CMD_PAGE_PASTE, con);
	}

	private void handleRemoveMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		handleRemoveCutCopyMenuTap(editor, opts, NtCommand.CMD_PAGE_DELETE, "pages");
	}

	private void handleCutMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		handleRemoveCutCopyMenuTap(editor, opts, NtCommand.CMD_PAGE_CUT, "pages");
	}

	private void handleCopyMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		handleRemoveCutCopyMenuTap(editor, opts, NtCommand.CMD_PAGE_COPY, "pages");
	}

	/**
	 * In multiselect mode the command gets every checked index. Otherwise it gets only the tapped
	 * row. The list always goes under extDataKey; all three callers pass "pages".
	 */
	private void handleRemoveCutCopyMenuTap(NtEditorWindowController editor, ContextMenuOptions opts,
			NtCommand cmd, String extDataKey) {
		ArrayList<Integer> list = null;
		if (isMultiSelectMode()){
			list = getSelectedItemIndexes();
		}
		else {
			final Integer pageIndex = opts.position;
			list = new ArrayList<Integer>();
			list.add(pageIndex);
		}
		CmContext con = new CmContext();
		con.setExtData(extDataKey, list);
		editor.getCommandManager().execCommand(cmd, con);
	}

	private void handleNewPageMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		final CmContext con = new CmContext();
		// The new-page command reads the tapped position under the key "page".
		con.setExtData("page", opts.position);
		editor.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, con);
	}

	private void handleSelectModeMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		setMultiselectMode(true, false);
	}

	private void handleUnselectModeMenuTap(NtEditorWindowController editor, ContextMenuOptions opts, boolean isMenuTap) {
		// The end-selection menu passes false here. Cut, paste and delete pass true, so the checks
		// are cleared.
		setMultiselectMode(false, isMenuTap /*clearCheck*/);
	}

	//#DEBUG# 全ページをチェック状態にする
	private void handleAllSelect(ContextMenuOptions opts) {
		// Checks each row for which getViewAt returns a view. Rows without a view are left as they
		// were.
		int count = getCount();
		for (int i = 0; i < count; i++) {
			NtItemListItemContainer v = getViewAt(i);
			if (v != null) {
				v.setChecked(true);
			}
		}
	}

	//#DEBUG# 新規生成n ページ
	@SuppressWarnings("unused")
	private void handleNewButtonTapN(ContextMenuOptions opts) {
		final NtCommandManager cmdManager = NtEditorWindowController.getInstance().getCommandManager();
		final CmTaskManager mng = CmTaskManager.getInstance();
		// Queues opts.n separate background requests, each running the new-page command with no
		// context.
		for (int i = 0; i < opts.n; i++) {
			mng.requestRunOnBackground(new Runnable() { public void run() {
				cmdManager.execCommand(NtCommand.CMD_NEW_PAGE, null);
			}});
		}
	}
	
	@SuppressWarnings("deprecation")
	private void handleClipboardClear() {
		// Replaces the primary clip with an empty plain-text clip. Its item carries no Uri, so
		// getContextMenus stops offering paste.
		ClipboardManager mng = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if(mng != null) {
			ClipData data = ClipData.newPlainText("", "");
			mng.setPrimaryClip(data);
		}
	}

	void handleLinkToVoiceMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		CmContext con = new CmContext();

		// Tags only the tapped page. The menu item is offered only outside multiselect mode, as
		// canPerformAddVoiceTagToPage requires.
		NtPageController page = _note.getPage(opts.position);
		List<CtTaggableObject> pages = new ArrayList<CtTaggableObject>();
		pages.add(page);				
		con.setExtData("taggableObjects", pages);
		editor.getCommandManager().execCommand(NtCommand.CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE, con);		
	}

	void handlePlayLinkedVoiceMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		// The play item is offered only when this lookup found an instance for the page.
		CtTagInstance voiceTagInstance = voiceTagInstanceToPlayLinkedVoice(opts.position);
		VcUtil.playFromVoiceTagInstance(voiceTagInstance);
	}

	void handleDetachLinkToVoiceMenuTap(NtEditorWindowController editor, ContextMenuOptions opts) {
		// Detaches each voice tag found on the checked pages, or on the tapped page in single
		// mode. It then selects the detach command with 0.
		List<CtTagInstance> voiceTagInstances = voiceTagInstancesToDetachLinkToVoice(opts.position);
		for (CtTagInstance tagInstance : voiceTagInstances) {
			VcUtil.detachVoiceTag(tagInstance, _note, null);
		}
		editor.getCommandManager().selectCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, 0);
	}
	
	@Override
	protected ArrayList<UiMenuItem> getContextMenus(View view, int position) {
		NtCommandManager commandManager = getCommandManager();
		if (commandManager != null) {
			ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
			ContextMenuOptions options = new ContextMenuOptions(position);
			boolean multiSelect = isMultiSelectMode();
			boolean canExec;

			//トライアル中でない場合は、切り貼り機能追加
			if (!NtTrialManager.getInstance().isTrialMode()){
				//複数選択モードの時
				if(multiSelect){
					//選択されているものがある場合
					if(getSelectionCount() > 0){
						//全て選択されているわけではない時だけ切り取りを追加
						if(this.getCount() > getSelectionCount()
								&& commandManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_CUT)){
							UiMenuItem cutItem = new UiMenuItem(NtCommand.CMD_PAGE_CUT, options, R.string.ContextMenu_Cut);
							menus.add(cutItem);
						}
						UiMenuItem copyItem = new UiMenuItem(NtCommand.CMD_PAGE_COPY, options, R.string.ContextMenu_Copy);
						menus.add(copyItem);
					}
				} 
				else {
					//全ページが２枚以上のとき
					if(this.getCount() > 1 && commandManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_CUT)){
						UiMenuItem cutItem = new UiMenuItem(NtCommand.CMD_PAGE_CUT, options, R.string.ContextMenu_Cut);
						menus.add(cutItem);
					}
					UiMenuItem copyItem = new UiMenuItem(NtCommand.CMD_PAGE_COPY, options, R.string.ContextMenu_Copy);
					menus.add(copyItem);
				}
			}
			
			//クリップボードの状況チェック：コピーデータが保存されているかいなかいか
			ClipboardManager clipboardManager = (ClipboardManager)_note.getDocument().getAndroidContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// Reads the clipboard through the document's Android context.
			ClipData clipData = clipboardManager != null ? clipboardManager.getPrimaryClip() : null;
			int itemCount = clipData != null ? clipData.getItemCount() : 0;
			// Scans the clip items until the first one whose Uri the data provider classifies as
			// type 1. It adds a single paste item and stops, and only if paste is enabled.
			for (int i = 0; i < itemCount; i++) {
				if (itemCount > i) {
					ClipData.Item item = clipData.getItemAt(i);
					if (item != null) {
						Uri uri = item.getUri();
						if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_PASTE) 
								&& uri != null 
								&& NtNoteDataProvider.getClipboardType(getActivity(), uri) == 1
								){
							//貼り付け項目を追加
							UiMenuItem pasteItem = new UiMenuItem(NtCommand.CMD_PAGE_PASTE, options, R.string.ContextMenu_Paste);
							menus.add(pasteItem);
							break;
						}
					}
				}
			}

			// In multiselect mode, delete follows the same rule as cut: something is checked and
			// not every page is. The leave-mode item is always added.
			if (multiSelect) {
				if (getSelectionCount() > 0) {
					if (getCount() > getSelectionCount()) {
						canExec = commandManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_DELETE);
						if (canExec) {
							UiMenuItem pasteItem = new UiMenuItem(NtCommand.CMD_PAGE_DELETE, options, R.string.ContextMenu_Remove);
							menus.add(pasteItem);
						}
					}
				}
				
				UiMenuItem unselectedModeMenu = new UiMenuItem(NtCommand.CMD_PAGE_MULTISELECT_END, options, R.string.ContextMenu_Unselected_Mode);
				menus.add(unselectedModeMenu);
			}
			else {
				//全ページが2枚以上
				if (getCount() > 1){
					canExec = commandManager.isCommandSurelyEnabled(NtCommand.CMD_PAGE_DELETE);
					if (canExec){
						UiMenuItem deleteItem = new UiMenuItem(NtCommand.CMD_PAGE_DELETE, options, R.string.ContextMenu_Remove);
						menus.add(deleteItem);
					}
				}
				//全ページが2枚以上
				if (getCount() > 1){
					UiMenuItem selectedModeMenu = new UiMenuItem(NtCommand.CMD_PAGE_MULTISELECT_START, options, R.string.ContextMenu_Selected_Mode);
					menus.add(selectedModeMenu);
				}
			}
			
			if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_NEW_PAGE)){
				UiMenuItem newPageItem = new UiMenuItem(NtCommand.CMD_NEW_PAGE, options, R.string.ContextMenu_NewPage);
				menus.add(newPageItem);
			}

			// The voice items are grouped under one submenu, which is added only when at least one
			// of them applies.
			ArrayList<UiMenuItem> voiceMenus = new ArrayList<UiMenuItem>();
			
			if (canPerformPlayLinkedVoice(position)) {
				UiMenuItem UiVoice = new UiMenuItem(NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO, options, R.string.Voice_PlayFromCreateTime); 
				voiceMenus.add(UiVoice);
			}
			if (canPerformAddVoiceTagToPage()) {
				UiMenuItem UiVoice = new UiMenuItem(NtCommand.CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE, options, R.string.Voice_AssociateTag); 
				voiceMenus.add(UiVoice);
			}
			if (canPerformDetachLinkToVoice(position)) {
				UiMenuItem UiVoice = new UiMenuItem(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, options, R.string.Voice_DetachLink); 
				voiceMenus.add(UiVoice);
			}

			if(!voiceMenus.isEmpty()) {
				UiMenuItem voiceMenu = new UiMenuItem(voiceMenus, R.string.Voice_Menu, 0, 0);
				menus.add(voiceMenu);
			}
			
			return menus;
		} else {
			return null;
		}
	}

	/**
	 * Attaching a voice tag is offered only in single-selection mode.
	 */
	boolean canPerformAddVoiceTagToPage() {
		return VcUtil.canPerformAttachVoiceTag() && !isMultiSelectMode();
	}
	
	boolean canPerformPlayLinkedVoice(int pageIndex) {
		return !isMultiSelectMode() && voiceTagInstanceToPlayLinkedVoice(pageIndex) != null;
	}

	/**
	 * Looks up the voice system tag of the page at pageIndex through the document's tag manager. A
	 * page without one gives the result the play menu checks for.
	 */
	CtTagInstance voiceTagInstanceToPlayLinkedVoice(int pageIndex) {
		NtDocument doc = _note.getDocument();
		CtDocTagManager tagManager = doc.getDocTagManager();
		
		NtPageController page = _note.getPage(pageIndex);
		return tagManager.getSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, page);
	}
	
	boolean canPerformDetachLinkToVoice(int pageIndex) {
		List<CtTagInstance> voiceTagInstances = voiceTagInstancesToDetachLinkToVoice(pageIndex);
		return !voiceTagInstances.isEmpty();
	}

	/**
	 * Collects the checked pages, or only the tapped page in single mode, and asks the tag manager
	 * for their voice tag instances. An empty result hides the detach item.
	 */
	List<CtTagInstance> voiceTagInstancesToDetachLinkToVoice(int pageIndex) {
		ArrayList<Integer> pageIds = null;
		if (isMultiSelectMode()){
			pageIds = getSelectedItemIndexes();
		}
		else {
			pageIds = new ArrayList<Integer>();
			pageIds.add(pageIndex);
		}
		
		List<CtTaggableObject> pages = new ArrayList<CtTaggableObject>();
		for (int id : pageIds) {
			NtPageController page = _note.getPage(id);
			pages.add(page);
		}
				
		CtDocTagManager docTagManager = this.getDocTagManager();
		return docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, pages, false);
	}	
	
	@Override
	protected NtItemList.SingleSelectAction getSingleSelectAction() {
		return new NtItemList.SingleSelectAction() {
			@Override
			public boolean isShowContextMenuOnSelectedItemShortTap(NtItemListItemContainer view, MotionEvent e) {
				return NtPageList.this.isShowContextMenuOnSelectedItemShortTap() && !isTappedVoiceTag(view,e);
			}

			@Override
			public void performAdditionalAction(NtItemListItemContainer view, MotionEvent e) {
				if (isTappedVoiceTag(view, e)) {
					List<CtTagInstance> tagInstances = view.getTagInstances();
					if (tagInstances != null){
						VcUtil.playFromVoiceTagInstances(tagInstances);
					}
				}
			}
			
			// Tests a hit only when the row has tag instances and a tag view. The touch point is
			// taken in the coordinates of the row's parent and converted into the tag view's
			// coordinates before the hit test.
			boolean isTappedVoiceTag(NtItemListItemContainer view, MotionEvent e) {
				boolean isTappedVoiceTag = false;
				
				List<CtTagInstance> tagInstances = view.getTagInstances();
				if (tagInstances != null && tagInstances.size() > 0) {
					ContentsTagView tagView = (ContentsTagView) view.findViewById(R.id.nt_itemlist_tag_view);
					if (tagView != null) {
						Point p = new Point((int)e.getX(), (int)e.getY());
						convertPoint((View)view.getParent(), p, tagView);
						isTappedVoiceTag = tagView.isHit(p);
					}
				}
				return isTappedVoiceTag;
			}
			
			// ancestorView 座標系の点を view の座標系に変換する
			void convertPoint(View ancestorView, Point outPoint, View view) {
				outPoint.offset(-view.getLeft(), -view.getTop());
				while(view != null) {
					View parentView = (View)view.getParent();
					if(parentView == ancestorView) {
						break;
					}
					view = parentView;
					outPoint.offset(-view.getLeft(), -view.getTop());
				}
			}
		};
	}

	/**
	 * Reposts itself to the UI thread when called from another thread. On the UI thread it
	 * switches enabled, click and long-click together.
	 */
	public void enableView(final boolean enabled) {
		if(!CmTaskManager.getInstance().isUIThread()){
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){public void run(){enableView(enabled);}});
			return;
		}
		if(_listView != null) {
			_listView.setEnabled(enabled);
			_listView.setClickable(enabled);
			_listView.setLongClickable(enabled);
		}
	}
	/**
	 * 選択モード変更時の処理
	 *
	 * @param start 複数選択を開始するのであればtrue、終了するのであればfalse
	 * @param clearCheck 複数選択状態を解除するのであればtrue
	 */
	@Override
	protected void setMultiselectMode(boolean start, boolean clearCheck) {
		// After any mode change, updateInfoIcon(null) hides every row's info icon while
		// multiselect is on.
		super.setMultiselectMode(start, clearCheck);
		updateInfoIcon(null);
	}
	
	/**
	 * In multiselect mode, a null id hides the info icon of each child row. A page id hides it
	 * only on the first matching row that has a view. Adapter positions are used directly as child
	 * indexes of the list view. Outside multiselect mode no icon is changed.
	 */
	public void updateInfoIcon(String pageId){
		if (isMultiSelectMode()) {
			if (pageId != null) {
				int size = _adapter.getCount();
				for (int i = 0; i < size; i++) {
					NtPageController nt = _adapter.getItem(i);
					if (nt != null) {
						String pId = nt.getPageId();
						if (pageId.equals(pId)) {
							NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
							if (view != null) {
								view.setInfoIconVisibility(View.INVISIBLE);
								return;
							}
						}
					}
				}
			} else {
				int size = _adapter.getCount();
				for (int i = 0; i < size; i++) {
					NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
					if (view != null){
						view.setInfoIconVisibility(View.INVISIBLE);
					}
				}
			}
			
		} else {
			NtEditorWindowController editor = NtEditorWindowController.getInstance();
			if (editor != null) {
				editor.getDocument();
			}
		}
	}
	
	/**
	 * Returns null when there is no note or no document, which is always the case after destroy.
	 */
	private CtDocTagManager getDocTagManager() {
		CtDocTagManager docTagManager = null;
		if (_note != null) {
			NtDocument doc = _note.getDocument();
			if (doc != null) {
				docTagManager = doc.getDocTagManager();
			}
		}
		return docTagManager;
	}

	/**
	 * For each adapter row whose page id is in the map, copies the event's after-list into that
	 * row's view. Rows are found by using the adapter position as the list view's child index.
	 */
	public void updateTagIcon(Map<String /*objectId*/, CtEventTagChanged> pageIdToChangeTagEvent) {
		Set<String> pageIds = pageIdToChangeTagEvent.keySet();
		int size = _adapter.getCount();
		for (int i = 0; i < size; i++) {
			NtPageController nt = _adapter.getItem(i);
			if(nt != null && pageIds.contains(nt.getPageId())) {
				NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
				if (view != null) {
					CtEventTagChanged tagChangedEvent = pageIdToChangeTagEvent.get(nt.getPageId());
					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>(tagChangedEvent.getAfter());
					view.setTagInstances(tagInstances);
				}
			}
		}
	}

	/**
	 * A null pageId refreshes every row, and otherwise only rows with that id are refreshed. It
	 * reads the current voice tags from the tag manager rather than from an event, and does
	 * nothing when there is no tag manager.
	 */
	public void updateTagIcon(String pageId){
		CtDocTagManager docTagManager = this.getDocTagManager();
		if(docTagManager != null) {
			int size = _adapter.getCount();
			for (int i = 0; i < size; i++) {
				NtPageController nt = _adapter.getItem(i);
				if (nt != null && (pageId == null || pageId.equals(nt.getPageId()))) {
					NtItemListItemContainer view = (NtItemListItemContainer)_listView.getChildAt(i);
					if (view != null) {
						List<CtTagInstance> tagInstances = docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, Collections.singletonList((CtTaggableObject)nt), false);
						view.setTagInstances(tagInstances);
					}
				}
			}
		}
	}
}
