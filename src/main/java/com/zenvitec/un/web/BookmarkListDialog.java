/*
 * Lists the bookmarks and folders of one bookmark folder. Tapping a bookmark passes its URL to a
 * listener, and tapping a folder replaces the list with that folder's children. The header edit
 * button toggles an edit mode. In that mode, tapping a title opens BookmarkEditDialog for that
 * item, and checked rows can be deleted. Adding opens the same dialog prefilled from the
 * added-bookmark values. Every add, edit and delete writes to the bookmark model and then calls
 * ensureSaved. _items and _currentFolderModel are kept in step, and _isEditable decides what a
 * title tap does.
 */
package com.zenvitec.un.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListDialog extends UiDialog {
	/**
	 * Receives the URL of a tapped bookmark only when edit mode is off; folders never reach it.
	 */
	public static interface OnBookmarkSelected {
		void onBookmarkSelected(String url);
	}
	
	private OnBookmarkSelected _onBookmarkSelected = null;
	
	public void setOnBookmarkSelectedListener(OnBookmarkSelected listener) {
		_onBookmarkSelected = listener;
	}

	/**
	 * Together with _addedBookmarkUrl, these values prefill the dialog opened by the add button,
	 * so they must be set before that button is pressed.
	 */
	private String _addedBookmarkName;
	public String getAddedBookmarkName() {
		return _addedBookmarkName;
	}
	
	public void setAddedBookmarkName(String title) {
		_addedBookmarkName = title;
	}
	
	private String _addedBookmarkUrl;
	public String getAddedBookmarkUrl() {
		return _addedBookmarkUrl;
	}
	
	public void setAddedBookmarkUrl(String url) {
		_addedBookmarkUrl = url;
	}
	
	private UiButton _addButton;
	private UiButton _deleteButton;
	private UiButtonHeader _backButton;
	private UiButtonHeader _editButton;
	private ListView _list;

	private BookmarkSettings _bookmarkSettings;
	private BookmarkItemAdapter _items = null;
	/**
	 * New bookmarks are appended to this folder, and the list always shows its direct children.
	 */
	private IModel _currentFolderModel;
	
	/**
	 * Starts false and is flipped only by the edit button through setEditable.
	 */
	private boolean _isEditable;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_bookmark_list;
		mTitleId = R.string.Bookmark_List_Title;
		// Of the standard dialog buttons, only Cancel is requested; the header's right button is
		// reused below as the edit toggle.
		mBack = false;
		mCancel = true;
		mDone = false;
	    mClose = false;
	    
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		/* Add Bookmark */
		_addButton = (UiButton) dlg.findViewById(R.id.bookmarklist_add);
		_addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final BookmarkEditDialog editDialog = new BookmarkEditDialog();
				editDialog.setTitle(_addedBookmarkName);
				editDialog.setAddress(_addedBookmarkUrl);
				
				editDialog.setOnClosedListener(new OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle params, boolean done) {
						// The new bookmark is added only when the edit dialog closed with Done;
						// addBookmark ignores an empty title or address.
						if (done) {
							if (addBookmark(editDialog.getTitle(), editDialog.getAddress())) {
							}
						}
					}
				});
				
				editDialog.show(BookmarkListDialog.this.getFragmentManager(), "BookmarkEdit");
			}
		});
		
		/* Delete Items */
		_deleteButton = (UiButton) dlg.findViewById(R.id.bookmarklist_delete);
		_deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteItems();
			}
		});
		
		/* Back Button */
		_backButton = (UiButtonHeader) dlg.findViewById(R.id.dlg_left_button);
		if (CmUtils.isTabletSize()) {
			// 左側の戻るボタンは不要
			_backButton.setVisibility(View.INVISIBLE);
		}
		
		/* Edit Button */
		_editButton = (UiButtonHeader) dlg.findViewById(R.id.dlg_right_button);
		_editButton.setTitle(R.string.Button_Edit);
		_editButton.setImageResource(R.drawable.control_button_header_blue);
		_editButton.setVisibility(View.VISIBLE);
		_editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditable(!_isEditable);
			}
		});

		/* create item adapter */
		if (_items == null) {
			_items = new BookmarkItemAdapter(getActivity(), new ArrayList<Item>());
		}
		
		/* load bookmark settings */
		_bookmarkSettings = (BookmarkSettings) NtSystemSettings.getInstance().getSettings(BookmarkSettings.MODELTYPE);

		// Each time the dialog is built, the list starts again at the root folder, whatever folder
		// was open before.
		setCurrentFolder(_bookmarkSettings.getRootFolderModel());
		
		/* create ListView */
		_list = (ListView) dlg.findViewById(R.id.bookmarklist_list);
		_list.setAdapter(_items);
		// Row clicks only keep the delete button enabled while at least one row is checked.
		// Opening and editing are handled by the title views' own listeners in ViewHolder.
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (_isEditable) {
					_deleteButton.setEnabled(_list.getCheckedItemCount() > 0);
				}
			}
		});

		restoreInstanceStateIfAvailable(dlg);
		
		return dlg;
	}
	
	/**
	 * Clears the adapter and adds one Item for each direct child of the folder; nested folders are
	 * not expanded.
	 */
	private void setCurrentFolder(IModel folder) {
		_currentFolderModel = folder;

		/* update list */
		_items.clear();
		for (IModel item : folder.getChildModels()) {
			_items.add(new Item(item));
		}
	}
	
	/**
	 * Delete stays disabled until a row is checked. notifyDataSetChanged rebinds the rows so their
	 * check views appear or hide. For example, turning it on hides Add, shows a disabled Delete,
	 * and relabels the header button Done.
	 */
	private void setEditable(boolean editable) {
		_addButton.setVisibility(editable ? View.GONE : View.VISIBLE);
		_deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
		_editButton.setTitle(editable ? R.string.Button_Done_J : R.string.Button_Edit);
		_editButton.setImageResource(editable ? R.drawable.control_button_header_purple : R.drawable.control_button_header_blue);
		_isEditable = editable;
		_list.clearChoices();
		_deleteButton.setEnabled(false);
		_list.setChoiceMode(editable ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		_items.notifyDataSetChanged();
	}
	
	/**
	 * Returns false and changes nothing if the title or URL is null or empty. Otherwise the new
	 * bookmark is added to the current folder, saved, and appended to the end of the list.
	 */
	private boolean addBookmark(String title, String url) {
		if (title == null || title.length() == 0 ||
			url == null || url.length() == 0) return false;

		IModel bm = _bookmarkSettings.newBookmarkModel();
		BookmarkSettings.setName(bm, title);
		BookmarkSettings.setUrl(bm, url);
		_currentFolderModel.add(bm);

		NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
		
		_items.add(new Item(bm));
		return true;
	}
	
	/**
	 * A folder is opened in place of the current list. A bookmark's URL goes to the listener if
	 * one is set; otherwise the tap does nothing.
	 */
	private void itemSelected(Item item) {
		if (!item.isFolder()) {
			if (_onBookmarkSelected != null) {
				_onBookmarkSelected.onBookmarkSelected(item.getUrl());
			}
		} else {
			setCurrentFolder(item.getModel());
		}
	}
	
	/**
	 * The holder is passed so that only the row showing this item is refreshed once the dialog
	 * closes.
	 */
	private void editItem(final Item item, final ViewHolder holder) {
		final BookmarkEditDialog editDialog = new BookmarkEditDialog();
		editDialog.setTitle(item.getName());
		editDialog.setAddress(item.getUrl());
		editDialog.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if (done) {
					String title = editDialog.getTitle();
					String url = editDialog.getAddress();
					// An empty title or address leaves the item and its model unchanged.
					if (title == null || title.length() == 0 ||
						url == null || url.length() == 0) return;
					
					item.setName(title);
					item.setUrl(url);

					NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
					// Rows are recycled, so update redraws the row only if this holder still shows
					// the same item.
					holder.update(item);
				}
			}
		});
		editDialog.show(getFragmentManager(), "BookmarkEdit");
	}
	
	/**
	 * Checked items are collected first and removed afterwards, because each removal shifts later
	 * positions. For example, with rows A, B and C and rows 0 and 2 checked, A and C are
	 * collected; removing A by position first would move C to position 1.
	 */
	private void deleteItems() {
		int count = _items.getCount();
		if (count == 0) return;
		
		List<Item> removeList = new ArrayList<Item>();
		SparseBooleanArray checked = _list.getCheckedItemPositions();
		for (int i = 0; i < count; ++i) {
			if (checked.get(i)) {
				Item item = _items.getItem(i);
				removeList.add(item);
			}
		}
		
		for (Item item : removeList) {
			_items.remove(item);
			// The item leaves the adapter and is detached from its parent folder model, and
			// ensureSaved below then writes the change.
			item.remove();
		}
		_list.clearChoices();
		
		NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
	}
	
	/**
	 * Wraps one child model and reads and writes its name and URL through the BookmarkSettings
	 * static helpers, which check the model type.
	 */
	private class Item {
		private IModel _model;
		public Item(IModel model) {
			_model = model;
		}
		
		public IModel getModel() { return _model; }
		
		public String getName() { return BookmarkSettings.getName(_model); }
		public void setName(String name) { BookmarkSettings.setName(_model, name); }
		
		public String getUrl() { return BookmarkSettings.getUrl(_model); }
		public void setUrl(String url) { BookmarkSettings.setUrl(_model, url); }

		public boolean isFolder() { return BookmarkSettings.isBookmarkFolder(_model); }
		
		public void remove() {
			IModel parent = _model.getParent();
			parent.remove(_model);
		}
	}
	
	private class BookmarkItemAdapter extends ArrayAdapter<Item> {
		public BookmarkItemAdapter(Context context, List<Item> array) {
			// Resource id 0 is passed because getView inflates the row layout itself.
			super(context, 0, array);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			ViewHolder viewHolder;
			// Check if an existing view is being recycled
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.bookmark_item, parent, false);
				// Lookup view for data population
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Populate the data into the template view using the data object
			Item item = getItem(position);
			viewHolder.bindView(item);
			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Holds one row's views and the item currently bound to it. The title click listener is
	 * installed once and reads _item at click time, so it acts on whichever item the recycled row
	 * now shows.
	 */
	private class ViewHolder {
		TextView _titleView;
		View _checkView;
		Item _item;
		
		public ViewHolder(View view) {
			_titleView = (TextView) view.findViewById(R.id.bookmark_title);
			_checkView = view.findViewById(R.id.bookmark_check);
			
			_titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_isEditable) {
						editItem(_item, ViewHolder.this);
					} else {
						itemSelected(_item);
					}
				}
			});
		}
		
		public void bindView(Item item) {
			_item = item;
			
			_titleView.setText(item.getName());
			// The check view is shown only in edit mode, which is why setEditable rebinds every
			// row.
			_checkView.setVisibility(_isEditable ? View.VISIBLE : View.GONE);
		}
		
		public void update(Item item) {			
			if (_item != item) return;
			
			bindView(item);
		}
	}
}
