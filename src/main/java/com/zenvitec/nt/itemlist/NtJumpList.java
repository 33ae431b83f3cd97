/*
 * Shows a note's saved jump locations as a list of thumbnails, keeps that list in step with the
 * note's link jump manager, and moves the main note to the chosen location. initializeList builds
 * the adapter from the manager's links through getAdapter, selects a starting entry, wires the add
 * and back buttons, and registers listeners for thumbnail and document-setting changes; destroy
 * removes them again. Context-menu choices reach handleCommand through onSelect, which runs the
 * editor command first and then applies the same change to the adapter. Taps go through
 * selectLinkJumpAsync, which later calls selectLinkJump on the UI thread to perform the jump and
 * refresh the back button and jump label.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtJumpLocation;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * The adapter list mirrors the manager's link order index for index, so methods such as
 * chgJumpAttr and onThumbnailChanged can pass one index to both the manager and the adapter.
 */
public class NtJumpList<T extends FrameLayout & NtItemListScrollView> extends NtItemList<T, NtJumpLocation> {

	private ImageButton m_add;
	private ImageButton m_back;
	private ICmEventHandler<String> m_onDocumentSettingsChangedListener;
	/**
	 * Held weakly, so destroy removes the listener only if the settings object still exists.
	 */
	private WeakReference<NtDocumentSettings> m_docSettings; 
	/**
	 * Set in initializeList and cleared in destroy; onThumbnailChanged reads it to reach the link
	 * jump manager.
	 */
	private NtNoteController _note; 
	
	/**
	 * Registered on the note's thumbnail-changed event and removed in destroy with the same
	 * instance.
	 */
	private ICmEventHandler<NtPageController> m_onThumbnailChangedEventListener;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it, so the container passed in does not receive
		// it here.
		return inflater.inflate(R.layout.nt_jumplist, container, false);
	}

	/**
	 * getView() is used below, so this must run after onCreateView. A non-negative initPosition is
	 * clamped into [0, count-1]: initPosition 7 with 3 items gives min(7, 2) = 2. With no items
	 * the clamp gives 0, which selectLinkJump treats as out of range, so only the jump label is
	 * refreshed.
	 */
	public void initializeList(final NtNoteController note, int initPosition) {
		super.initializeList(note);
		_note = note;
		
		if (initPosition < 0 && getCount() >= 0) { 
			// needNotifyToNote is false, so opening the list only selects an entry and never
			// performs a jump.
			selectLinkJump(0, true, false);
		}
		else {
			int newPosition = Math.max(0, Math.min(initPosition, getCount() - 1));
			selectLinkJump(newPosition, true, false);
		}
		
		m_add = (ImageButton)getView().findViewById(R.id.nt_jumplist_add);
		if (m_add != null) {
			m_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the task runs, not when the click happens. With an
					// empty list the clamp gives max(0, -1) = 0. CMD_MEMORY_LOCATION switches the
					// note into jump-setting mode and does not add an item directly.
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
					        CommandOptions opts = new CommandOptions();
					        opts.position = getSelectedIndex();					    
					        opts.position = Math.max(0, Math.min(opts.position, getCount() - 1));
					        handleCommand(NtCommand.CMD_MEMORY_LOCATION, opts);
						}
					});
			    }
			});
		}		
		m_back = (ImageButton)getView().findViewById(R.id.nt_jumplist_back);
		if (m_back != null) {
			m_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							handleBackButtonTap();
						}
					});

				}
			});
			String back = note.getJumpBackLink();
			// A null or empty jump back link disables the back button; any other value enables it.
			boolean enabled = (back != null) ? (back.isEmpty() == false) : false;
			setViewEnabled(m_back, enabled);
		}
		
		m_onThumbnailChangedEventListener = new ICmEventHandler<NtPageController>() {
			@Override
			public void invoke(final NtPageController arg) {
				// The event handler only posts the work to the UI thread, because
				// onThumbnailChanged touches views.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						onThumbnailChanged(arg);
					}
				});
			}
		};
		_note.onThumbnailChangedEventListener.add(m_onThumbnailChangedEventListener);
		
		m_onDocumentSettingsChangedListener = new ICmEventHandler<String>() {
			@Override
			public void invoke(String arg) {
				// Only the "HasFrontCover" property is handled. The adapter's base index is
				// recomputed (0 with a front cover, otherwise 1), and both the editor's page label
				// and the item labels are refreshed so the page numbers shift together.
				if (arg.equals("HasFrontCover")) {
					NtJumpList.this._adapter.initBaseIndex(NtJumpList.this._adapter.getBaseIndex(note));
					INtEditor dlg = NtEditorWindowController.editorDelegate();
					if (dlg != null) {
						dlg.updatePageLabel();
					}
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							NtJumpList.this.updateLabel(0, -1);
						}
					});
				}
			}
		};
		// Settings are looked up by type key; when they are missing or of another class, no
		// listener is added and m_docSettings stays null, which destroy allows for.
		final ISettings docSettings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		if (docSettings != null && docSettings instanceof NtDocumentSettings) {
			NtDocumentSettings settings = (NtDocumentSettings)docSettings;
			settings.onPropertyChangedEvent.add(m_onDocumentSettingsChangedListener);
			m_docSettings = new WeakReference<NtDocumentSettings>(settings); 
		}		
	}
	
	@Override
	public void destroy() {
		// The base class is torn down first, then every listener and click handler this class
		// attached is detached.
		super.destroy();
		
		if (_note != null) {
			_note.onThumbnailChangedEventListener.remove(m_onThumbnailChangedEventListener);
			_note = null;
		}
		if (m_docSettings != null) {
			NtDocumentSettings settings = m_docSettings.get();
			if (settings != null) {
				settings.onPropertyChangedEvent.remove(m_onDocumentSettingsChangedListener);
			}
		}
		if (m_add != null) {
			m_add.setOnClickListener(null); 
			m_add = null;
		}
		if (m_back != null) {
			m_back.setOnClickListener(null); 
			m_back = null;
		}
	}
	
	/**
	 * Every item whose page id matches the changed page gets a new thumbnail, which is stored both
	 * on the item and in the manager at the same index. The visible cell is refreshed only when a
	 * view exists at that position. Pages without a parent are ignored.
	 */
	void onThumbnailChanged(NtPageController page) {
		if (_adapter == null) return;
		if (page.getParent() == null) return;
		NtLinkJumpManager manager = _note.getLinkJumpManager();
		for (int ix = 0; ix < this.getCount(); ix++) {
			NtJumpLocation jump = getItemAt(ix);
			if (jump != null) {
				if (page.getPageId().equals(jump.getPageId())) {
					Blob thumb = updateThumbnail(_note, jump);
					if (thumb != null) {
						jump.setThumbnail(thumb);
						manager.replaceLink(jump, ix);
						final NtItemListItemContainer convertView = getViewAt(ix);
						if (convertView == null) return;
						this._adapter.setThumbnail(convertView);
					}
				}
			}
		}

	}
	
	/**
	 * A thumbnail is rendered only for ActiveLocation and Location items that have a non-zero
	 * width and height; otherwise the method returns null and the caller keeps the old thumbnail.
	 * The aspect ratio picks the render width, and scale becomes width / tw. Example: 400x300
	 * gives aspect 1.333, width 80, scale 0.2; 300x400 gives 0.75, width 60, scale 0.2.
	 */
	Blob updateThumbnail(NtNoteController noteController, NtJumpLocation linkJump) {
		boolean itemupdate = false;
		float x = linkJump.getOffset().x;
		float y = linkJump.getOffset().y;
		float width = 80f ;
		float scale = linkJump.getScale();
		float tw = linkJump.getSize().width;  // サムネイルの表示幅
		float th = linkJump.getSize().height; // サムネイルの表示高さ

		if (linkJump.getLinkJumpType() == NtLinkJump.Type.ActiveLocation || linkJump.getLinkJumpType() == NtLinkJump.Type.Location)
		{
			// 新形式
			scale = tw / width;
			if (tw != 0 && th != 0) {
			    itemupdate = true;
				float aspect = tw / th;
				// The ranges are checked in order, so where they overlap the first one wins:
				// aspect 0.655 lies in both 0.65–0.85 and 0.46–0.66 and gets width 60.
				if (aspect >= 1.23 && aspect <= 1.43)      width = 80f;  // 4:3
				else if (aspect >= 0.65 && aspect <= 0.85) width = 60f;  // 3:4
				else if (aspect >= 1.68 && aspect <= 1.88) width = 80f;  // 16:9
				else if (aspect >= 0.46 && aspect <= 0.66) width = 45f;  // 9:16
				else                                       width = 80f;  // unknown
				scale = width / tw;
			}
		} 
		
		// The region rendered is the item's offset (x, y) with size tw by th, at the scale chosen
		// above.
		return (itemupdate) ? noteController.makeThumbnail(linkJump.getPageId(), x, y, tw, th, scale) : null;
	}

	@Override
	protected NtItemListAdapter<NtJumpLocation> getAdapter(NtNoteController note) {
		// Once an adapter exists it is reused; only the first call builds one from the note.
		if (_adapter != null) {
			return _adapter;
		}
		return new JumpListAdapter(getActivity(), note);
	}
	
	/**
	 * The constructor copies the manager's links in order, and initBaseIndex sets the page-number
	 * offset that updateLabel adds.
	 */
	static class JumpListAdapter extends NtItemListAdapter<NtJumpLocation> {
		public JumpListAdapter(Context context, NtNoteController note) {
			super(context);
			
			NtLinkJumpManager mng = note.getLinkJumpManager();
			List<NtJumpLocation> links = mng.getLinks();
			int count = links.size();
			for (int i = 0; i < count; ++i) {
				// If the manager's list has become shorter than the count read above, indexes past
				// its current size are skipped.
				if (links.size() > i) {
					NtJumpLocation link = links.get(i);
					add(link, true);
				}
			}
			initBaseIndex(getBaseIndex(note));
		}
		
		@Override
		protected int getBaseIndex(NtNoteController note) {
			// Page numbers start at 1 by default and at 0 when the document has a front cover, so
			// the cover itself is numbered 0.
			int baseIndex = 1;
			final ISettings docSettings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
			if (docSettings != null && docSettings instanceof NtDocumentSettings) {
				NtDocumentSettings settings = (NtDocumentSettings)docSettings;
				baseIndex = (settings.hasFrontCover()) ? 0 : 1;
			}
			return baseIndex;
		}
		
		@Override
		protected void _setThumbnail(final NtItemListItemContainer.Holder<NtJumpLocation> holder, final Blob thumbnail) {
			// The thumbnail fits in a square dpToPx(120) box. The longer side keeps the full size
			// and the shorter side is scaled by the ratio: with px 240 and a 400x300 item, py =
			// 0.75 * 240 = 180. An item with equal sides takes the else branch and stays square.
			int px = dpToPx(120); // サムネイルのサイズ
			int py = px;
			NtLinkJump.Type type = NtLinkJump.Type.ActiveLocation;
			NtLinkJump item = holder.item;
			if (item instanceof NtJumpLocation) {
				NtJumpLocation jump = (NtJumpLocation)item;
				SizeF size = jump.getSize();
				if (size.width > size.height) py = (int)(( size.height / size.width ) * px);
				else                          px = (int)(( size.width / size.height ) * py);
				type = jump.getLinkJumpType(); 
			}
			final ImageView mv = holder.thumbnail;
			// サイズ変更
			ViewGroup.LayoutParams params = mv.getLayoutParams();
			if (params != null) {
				params.width = px; 
				params.height = py; 
			}
			else {
				params = new ViewGroup.LayoutParams(px, py); 
			}
			mv.setLayoutParams(params);
			// boundsは修正された後で、加工する
		    Bitmap image = ImageUtils.createBitmapFromBlob(thumbnail, px, py, null);
		    // If the blob cannot be decoded, the previous image stays in the view.
		    if (image != null) {
		    	mv.setImageBitmap(image);
		    }
		    // タイプの追加
		    int res = (type == NtLinkJump.Type.ActiveLocation) ? R.drawable.itemlist_jump : R.drawable.itemlist_jump_skip;
		    Bitmap mark = HoverCm.getRealSizeImage(res);
		    holder.jump.setImageBitmap(mark);
		}

		@Override
		protected Blob getThumbnail(NtJumpLocation t) {
			return (t == null) ? null : t.getThumbnail();
		}

		@Override
		protected void _updateThumbnail(NtJumpLocation t) {
			// do nothing
		}

		@Override
		public void holderInitialize(NtItemListItemContainer.Holder<NtJumpLocation> holder) {
			if (holder == null) {
				return;
			}
			// Every cell shows both the jump-type mark and the number label.
			holder.jump.setVisibility(View.VISIBLE);
			holder.label.setVisibility(View.VISIBLE);
		}

		/** ラベル番号の更新 */
		@Override
		public void updateLabel(NtItemListItemContainer view) {
			// Purged cells and holders without a label are left alone. The label reads
			// position/count and then the page number plus the base index: the second of five
			// items, on page index 3 with base 1, shows "2/5(4P)".
			if (view.isPurged()) {
				return;
			}
			NtItemListItemContainer.Holder<NtLinkJump> holder = view.getHolder(); 
			if (holder == null || holder.label == null) {
				return; 
			}
			
			NtEditorWindowController editor = NtEditorWindowController.getInstance();
			NtNoteController note = editor.getMainSheet();
			NtJumpLocation jump = (NtJumpLocation)holder.item;
			int page = jump.getPageIndexByPageId(jump.getPageId(), note) + m_baseIndex;
			
			holder.label.setText(Integer.toString(view.getPosition() + 1) 
					+ "/" + Integer.toString(this.getCount()) + "(" + Integer.toString(page) + "P)");
			holder.label.invalidate();
		}
	}
	
	@Override
	public void updateTabLabel(NtNoteController note, TextView label) {
		// An empty list shows "0/0". Otherwise the label is the selected index plus 1 over the
		// count, so a selected index of -1 with three items would show "0/3".
		int index = getSelectedIndex() + 1;
		int count = getCount();
		
		if (count == 0) {
			label.setText("0/0");
		}
		else {
			label.setText(index + "/" + getCount());
		}
	}
	
	@Override
	protected boolean isShowContextMenuOnSelectedItemShortTap() {
		// A short tap on the item that is already selected does not open the context menu.
		return false;
	}
	
	@Override
	public void selectItem(int position, boolean needScroll, boolean onlySelection) {
		// onlySelection is inverted into needNotifyToNote, so a plain tap performs the jump while
		// a selection-only request just moves the highlight.
		selectLinkJumpAsync(position, needScroll, !onlySelection);
	}
	
	/**
	 * When notifying, the index must be in range, the item must have a memory location (otherwise
	 * an error dialog is shown) and performJump must succeed. Any failure returns false before the
	 * selection changes. After a jump the back button follows the new jump back link. The
	 * selection is updated only for an in-range index, and the jump label is always refreshed when
	 * true is returned.
	 */
	private boolean selectLinkJump(int position, boolean needScroll, boolean needNotifyToNote) {
		boolean ret = false;
		NtEditorWindowController editor = NtEditorWindowController.getInstance(); 
		
		if (needNotifyToNote) {
			if (getCount() <= position) {
				return ret;
			}
			NtLinkJump linkJump = (NtLinkJump) getItemAt(position);
			if (linkJump == null) {
				return ret;
			}
			NtNoteController note = editor.getMainSheet();
			if (!linkJump.hasMemoryLocation(note)) {
				linkJump.showJumpErrorDialog();  //移動エラーのメッセージ
				return ret;
			}
			if (!linkJump.performJump(note, editor.getCommandManager())) {
				return ret;
			}
			String back = note.getJumpBackLink();
			boolean enabled = (back != null) ? (back.isEmpty() == false) : false;
			setViewEnabled(m_back, enabled);
		}
		if (position >= 0 && position < getCount()) {
			super.selectItem(position, needScroll, needNotifyToNote == false);
		}
		INtEditor dlg = editor.getEditorDelegate();
		if (dlg != null) {
			dlg.updateJumpLabel();
		}
		
		return true;
	}

	private void selectLinkJumpAsync(final int position, final boolean needScroll, final boolean needNotifyToNote)
	{
		// Negative positions are ignored here; handleRemoveMenuTap relies on this when the first
		// item is deleted.
		if (position < 0)
			return;
		
		final CmTaskManager cm = CmTaskManager.getInstance();
		// Going through a background task and then posting to the UI thread means the selection
		// never runs inline with the caller; it runs in a later UI-thread task.
		cm.requestRunOnBackground(new Runnable() {
			@Override
			public void run() {
				cm.safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						selectLinkJump(position, needScroll, needNotifyToNote);
					}
				});
			}
		});		
	}	
	
	void onPageChanged(PageEventContext args) {
	}


	
	// 移動
	@Override
	protected void move(int from, int to) {
		// If the moved item was the selected one, the selection is moved to its new index as well.
		boolean fix = (from == this.getSelectedIndex()) ? true : false;
		CommandOptions opts = new CommandOptions();
		opts.from = from;
		opts.to = to;
		this.handleCommand(NtCommand.CMD_MOVE_JUMP, opts);
		if (fix) {
			selectLinkJump(to, false, false);
		}
	}
	
	// メニュー関連
	private static class CommandOptions {
		public int n = -1;
		public int to = -1;
		public int from = -1;
		public int position = -1;
	}
	
	@Override
	public void onSelect(View view, Object choice, Object options) {
		// The options object is the CommandOptions attached to the menu item in getContextMenus.
		CommandOptions opts = (CommandOptions)options;
		handleCommand((NtCommand)choice, opts);
	}
	
	/**
	 * Delete, memory-location and move end multiselect mode and clear the checks; changing the
	 * type and ending multiselect keep the checks.
	 */
	private void handleCommand(NtCommand command, CommandOptions options) {
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		switch(command) {
		  case CMD_DELETE_JUMP:
			handleRemoveMenuTap(editor, options);
			handleUnselectModeMenuTap(editor, options, true);
			break;
		  case CMD_MEMORY_LOCATION:
			{
				CmContext ct = new CmContext();
				ct.setExtData("index", NtNoteController.NoteMode.JUMP_SETTING);
				editor.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ct);
				handleUnselectModeMenuTap(editor, options, true);
			}
			break;
		  case CMD_MOVE_JUMP:
			handleMove(editor, options);
			handleUnselectModeMenuTap(editor, options, true);
			break;
		  case CMD_LINKJUMP_MULTISELECT_END:
			handleUnselectModeMenuTap(editor, options, false);
			break;
		  case CMD_LINKJUMP_MULTISELECT_START:
			handleSelectModeMenuTap(editor, options);
			break;
		  case CMD_JUMP_ATTR_SET_NORMAL:
			chgJumpAttr(editor, options, 0);
			break;
		  case CMD_JUMP_ATTR_SET_SKIP:
			chgJumpAttr(editor, options, 1);
			break;
		  default:
			break;
		}
	}	
	
	/**
	 * In multiselect mode the checked indexes are used, otherwise the single menu position. The
	 * note is changed first through CMD_DELETE_JUMP, then the adapter. The new selection is the
	 * item just before the first deleted one: deleting index 3 selects 2, and deleting index 0
	 * gives -1, which selectLinkJumpAsync ignores. The delete entry is offered in multiselect mode
	 * only when something is checked, so list.get(0) has an element.
	 */
	private void handleRemoveMenuTap(NtEditorWindowController editor, CommandOptions options) {
		ArrayList<Integer> list;
		int newCurrentIndex;
		if (isMultiSelectMode()) {
			list = getSelectedItemIndexes();
			newCurrentIndex = list.get(0) - 1;
		}
		else {
			Integer index = options.position;
			list = new ArrayList<Integer>();
			list.add(index);
			newCurrentIndex = index - 1;
		}
		CmContext context = new CmContext();
		context.setExtData("linkjumps", list);
		editor.getCommandManager().execCommand(NtCommand.CMD_DELETE_JUMP, context);		
		
		// Removing from the end keeps the remaining indexes valid when the indexes are in
		// ascending order.
		for(ListIterator<Integer> it = list.listIterator(list.size()); it.hasPrevious(); ){
			NtJumpLocation linkJump = getItemAt(it.previous());
			if (linkJump != null) {
				_adapter.remove(linkJump, true);
			}
		}
	    
		this.selectLinkJumpAsync(newCurrentIndex, true, false);
		editor.getEditorDelegate().updateJumpLabel();
	}
	
	/**
	 * kind 0 sets the normal type (ActiveLocation) and kind 1 the skip type (Location). Each
	 * target item is rebuilt with every field copied except the type, keeps its thumbnail, and
	 * replaces the old item at the same index in both the manager and the list.
	 */
	private void chgJumpAttr(NtEditorWindowController editor, CommandOptions options, int kind) {
		NtLinkJump.Type type = NtLinkJump.Type.ActiveLocation; // normal
		if (kind == 1) type = NtLinkJump.Type.Location;        // skip

		ArrayList<Integer> list;
		if (isMultiSelectMode()) {
			list = getSelectedItemIndexes();
		}
		else {
			Integer index = options.position;
			list = new ArrayList<Integer>();
			list.add(index);
		}
		
		NtNoteController note = editor.getMainSheet();
		NtLinkJumpManager manager = note.getLinkJumpManager();
	    for (int index : list) {
		    NtJumpLocation linkJump = getItemAt(index);
		    float width = linkJump.getSize().width;
		    float height = linkJump.getSize().height;
		    NtJumpLocation link = new NtJumpLocation(
	    		linkJump.getDocumentId(),
	    		linkJump.getPageId(),
	    		type,
	    		linkJump.getScale(),
	    		linkJump.getOffset().x,
	    		linkJump.getOffset().y,
	    		width,
	    		height);
		    link.setThumbnail(linkJump.getThumbnail());
			manager.replaceLink(link, index); // ノートも更新
		    replaceLink(link, index);         // Listも更新
	    }

	    handleUnselectModeMenuTap(editor, options, false);

	}
	
    /**
     * Remove followed by insert at the same index keeps the order. If no item exists at that
     * index, nothing changes.
     */
    private void replaceLink(NtJumpLocation link, int index) {
		NtJumpLocation linkJump = getItemAt(index);
		if (linkJump != null) {
			_adapter.remove(linkJump, true);
			_adapter.insert(link, index, true);
		}    	
    }
	
	private void handleMove(NtEditorWindowController editor, CommandOptions options) {
		// This is read before the move, because afterwards the selected index may no longer match
		// options.from.
		boolean fix = (this.getSelectedIndex() == options.from) ? true : false;
		CmContext context = new CmContext();
		NtLinkJump from = (NtLinkJump) getItemAt(options.from);
		NtLinkJump to = (NtLinkJump) getItemAt(options.to);
		// The context carries the link objects found at from and to, not their indexes, under
		// these keys.
		context.setExtData("fromLinkJumpIndex", from);
		context.setExtData("toLinkJumpIndex", to);
		editor.getCommandManager().execCommand(NtCommand.CMD_MOVE_JUMP, context);		
		_adapter.move(options.from, options.to, true);
		if (fix) {
			this.selectLinkJumpAsync(options.to, false, false);
		}
	}
	
	private void handleSelectModeMenuTap(NtEditorWindowController editor, CommandOptions options) {
		this.setMultiselectMode(true, false);
	}
	
	private void handleUnselectModeMenuTap(NtEditorWindowController editor, CommandOptions options, boolean clearCheck) {
		this.setMultiselectMode(false, clearCheck);
	}

	/**
	 * The jump back is done entirely by the editor's CMD_JUMP_BACK command.
	 */
	private void handleBackButtonTap() {
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		CmContext context = new CmContext();
		editor.getCommandManager().execCommand(NtCommand.CMD_JUMP_BACK, context);
	}
	
	/**
	 * The selection is clamped first, so the new item goes directly after it: with 4 items and
	 * selection 2 it is inserted at 3, and with selection -1 the clamp gives 0, so it is inserted
	 * at 1. The note creates the location at that index, the same index is used in the adapter,
	 * and the new item is then selected without jumping.
	 */
	public void addJump(int aspect, RectF location, NtLinkJump.Type type) {
		int position = getSelectedIndex();
		position = Math.max(0, Math.min(position, getCount() - 1));
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		NtNoteController note = editor.getMainSheet();
		// The new item goes right after the clamped selection, in the note and in the list. If
		// the list is empty, it goes at index 0.
		if (this.getCount() == 0) {
			position = 0;
		} else {
			position += 1;
		}
		NtJumpLocation jump = note.getLocation(position, aspect, location, type);
		_adapter.insert(jump, position, true);
		selectLinkJumpAsync(position, true, false);
	}
	
	private void handleAllSelect(CommandOptions options) {
		this.checkAllItem();
	}

	@Override
	protected ArrayList<UiMenuItem> getContextMenus(View view, int position) {
		ArrayList<UiMenuItem> menuItems = null;
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		NtCommandManager commandManager = editor.getCommandManager();
        if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_DELETE_JUMP)) {
			menuItems = new ArrayList<UiMenuItem>();
			CommandOptions options = new CommandOptions();
			options.position = position;
			if (! this.isMultiSelectMode() || this.getSelectionCount() > 0) {
			    menuItems.add(new UiMenuItem(NtCommand.CMD_DELETE_JUMP, options, R.string.ContextMenu_Remove));
				boolean onaji = true;
				NtLinkJump.Type type = null;
				if (this.isMultiSelectMode() && this.getSelectionCount() > 0) {
					// マルチモードで選択があるとき
					boolean first = true;
				    for (int index : this.getSelectedItemIndexes()) {
				    	NtJumpLocation jmp = getItemAt(index);
				    	NtLinkJump.Type linktype = jmp.getLinkJumpType();
						// 新形式
						if (linktype == NtLinkJump.Type.Generic || linktype == NtLinkJump.Type.Page) {
							linktype = NtLinkJump.Type.ActiveLocation;
						}					
				    	if (first) {
				    		type = linktype;
				    		first = false;
				    	}
				    	else {
				    		if (type != linktype) onaji = false;
				    	}
					}
				}
				else {
					// 普通のシングルモード
					NtLinkJump.Type linktype = getItemAt(position).getLinkJumpType();
					// 新形式
					if (linktype == NtLinkJump.Type.Generic || linktype == NtLinkJump.Type.Page) {
						linktype = NtLinkJump.Type.ActiveLocation;
					}					
					type = linktype;
				}
			    ArrayList<UiMenuItem> subMenus = new ArrayList<UiMenuItem>();
			    UiMenuItem sub = new UiMenuItem();
			    sub.set_captionid(R.string.Menu_JumpType_Normal);
			    if (onaji && type == NtLinkJump.Type.ActiveLocation) {
			        sub.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
			    }
			    else {
			        sub.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
			    }
			    sub.set_command(NtCommand.CMD_JUMP_ATTR_SET_NORMAL);
			    sub.set_options(options);
			    subMenus.add(sub);
			    sub = new UiMenuItem();
			    sub.set_captionid(R.string.Menu_JumpType_Skip);
			    if (onaji && type == NtLinkJump.Type.Location) {
			        sub.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
			    }
			    else {
			        sub.set_checkState(UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
			    }
			    sub.set_command(NtCommand.CMD_JUMP_ATTR_SET_SKIP);
			    sub.set_options(options);
			    subMenus.add(sub);
				UiMenuItem menu = new UiMenuItem(subMenus, R.string.Menu_JumpType, 0,0);
			    menuItems.add(menu);
			}
            // Multiselect mode offers an entry to leave it; otherwise entering it is offered only
            // when there are at least two items.
            if (this.isMultiSelectMode()) {
        	    menuItems.add(new UiMenuItem(NtCommand.CMD_LINKJUMP_MULTISELECT_END, options, R.string.ContextMenu_Unselected_Mode));			
            }
            else if (this.getCount() > 1) {
        	    menuItems.add(new UiMenuItem(NtCommand.CMD_LINKJUMP_MULTISELECT_START, options, R.string.ContextMenu_Selected_Mode));
            }
		}
		return menuItems;
	}
	
	
	/**
	 * Skip-type (Location) items are passed over, so these are true only when a non-skip item
	 * exists in that direction.
	 */
	public boolean haveNext() {
        int ix = searchItem(this.getSelectedIndex(), 1);
		return ix != this.getSelectedIndex();
	}

	public boolean havePrev() {
        int ix = searchItem(this.getSelectedIndex(), -1);
		return ix != this.getSelectedIndex();
	}
	
	/**
	 * Steps from index in direction dir and returns the first item whose type is not Location, or
	 * index itself when none exists. With [Active, Location, Location, Active], starting at 0 with
	 * dir 1 gives 3, and starting at 3 gives 3.
	 */
	private int searchItem(int index, int dir) {
        int ix = index + dir;
        int count = this.getCount();
        while (ix >= 0 && count > ix) {
        	NtJumpLocation item = getItemAt(ix);
        	NtLinkJump.Type jumptype = item.getLinkJumpType();
        	if (jumptype != NtLinkJump.Type.Location) {
        		return ix;
        	}
        	ix += dir;
        }
        return index;		
	}
	
	/**
	 * Returns -1 when nothing is selected or when no non-skip item follows; getPrevLinkJump does
	 * the same going backward.
	 */
	public int getNextLinkJump() {
        int ix = -1;
        int cur = this.getSelectedIndex();
        if (cur != -1) {
            ix = searchItem(this.getSelectedIndex(), 1);
    		if (ix == cur) ix = -1;		
        }
        return ix;
	}

	public int getPrevLinkJump() {
        int ix = -1;
        int cur = this.getSelectedIndex();
        if (cur != -1) {
            ix = searchItem(this.getSelectedIndex(), -1);
    		if (ix == cur) ix = -1;		
        }
        return ix;
	}
	
	/**
	 * Collects, in list order, the items whose page id equals pageId; if none match, the returned
	 * list is empty.
	 */
	public ArrayList<NtJumpLocation> GetJumpItems(String pageId) {
		ArrayList<NtJumpLocation> list = new ArrayList<NtJumpLocation>();

		int ix = 0;
		int count = getCount();
		while(ix < count) {
			NtJumpLocation jump = getItemAt(ix);
			if (jump != null) {
				if (jump.getPageId().equals(pageId)) {
					list.add(jump);
				}
			}
		    ix++;	
		}
		return list;
	}
	
	public void EnableJumpBackButton() {
		// Enables the back button without checking the jump back link, unlike initializeList and
		// selectLinkJump.
		setViewEnabled(m_back, true);
	}
}
