package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class NoteListViewFragment extends CabinetNodeViewFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnTouchListener,
        MenuEventListener,
        ICommandProcessor
{
    private NoteListModeType _NoteListMode;
    private Activity _activity = null;

    // ** Detail モード用変数
    private DetailGridView _detailView = null;
    private ArrayAdapter<Item> _detailViewAdapter = null;
    private LinearLayout _itemLinearLayout = null;

    private ArrayList<Item> _itemList;
    private ArrayList<Item> _multiSelectItems;

    // Detail モード用 サムネイル更新Taskを保管
    private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();

    private Resources _res = null;
    private String _selectedDocId = null;                    // 選択した Document のID

    /**
     * Base for Detail-mode row holders; getType must match the Item._type value the row was built
     * for, since the adapter's reuse check compares the two.
     */
    abstract static class DetailViewHolder extends ViewHolder {
        int _position;
    }

    private static class DetailNewButtonViewHolder extends DetailViewHolder {
        public TextView _title;
        public ImageView _thumbnail;

        @Override
        public int getType() {
            return 0;
        }
    }

    private static class DetailFolderViewHolder extends DetailViewHolder {
        public TextView _folderName;
        public TextView _subText;

        @Override
        public int getType() {
            return 2;
        }
    }

    private static class DetailNewDriveViewHolder extends DetailViewHolder {
        public TextView _title;

        @Override
        public int getType() {
            return 4;
        }
    }

    private static class DetailDocumentViewHolder extends DetailViewHolder {
        public ImageView _thumbnail;
        public ImageView _cabinetSync;
        public ImageView _cabinetSyncWait;
        public ImageView _multiselectCheck;
        public ImageView _templateIcon;
        public ImageView _shareIcon;
        public TextView _title;
        public TextView _createDate;
        public TextView _updateDate;
        public ImageView[] _smallTagViews;      public ImageView _smallTagOverflow;
        public DetailNormalTagView[] _normalTagViews;   public ImageView _normalTagOverflow;

        @Override
        public int getType() {
            return 1;
        }
    }

    private boolean _multiSelectMode = false;    // 複数選択可能／不可能
    private boolean _isTrash = false;            // ゴミ箱表示中か否か

    private void prepareDetailView()
    {
    	// Copied into a final local so the anonymous adapter below can capture it.
    	final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;

        _detailViewAdapter = new ArrayAdapter<Item>(_activity,0,_itemList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
            	// 以前のサムネイル作成処理をキャンセル
            	if (convertView != null) {
            		// A recycled row may still be loading a thumbnail for the item it showed
            		// before, so that task is cancelled here; cancel(false) lets a running task
            		// finish but keeps a queued one from starting, so the old image should not
            		// land on the new item.
            		Future<?> task = thumbTaskMap.get(convertView);
            		if (task != null) {
            			task.cancel(false);
            		}
            	}
            	View result;
                // Positions outside the current list, or any mode other than Detail, get an empty
                // placeholder View so the grid still gets a non-null row.
                if ((position >= 0) && (_itemList.size() > position) && _NoteListMode == NoteListModeType.NoteListModeType_Detail)
                {
                    final Item currentItem = getItem(position);
                    DetailViewHolder holder = null;
                    // A recycled view is reused only when its holder type matches the item's _type
                    // (0 new button, 1 document, 2 folder, 4 new drive); otherwise a fresh base is
                    // inflated, so one holder class is never cast to another. The cast assumes
                    // every convertView carries a DetailViewHolder tag.
                    if (convertView != null && ((DetailViewHolder)convertView.getTag()).getType() == currentItem._type)
                    {
                        holder = (DetailViewHolder)convertView.getTag();
                    }
                    else
                    {
                        // DetailViewのベースを用意する
                        ViewGroup base = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_base, parent, false);
                        View view = null;
                        switch (currentItem._type)
                        {
                            case 2:
                            {
                            	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_folder, parent, false);
                            	DetailFolderViewHolder viewHolder = new DetailFolderViewHolder();
                            	viewHolder._folderName = (TextView) view.findViewById(R.id.folderName);
                                viewHolder._subText = (TextView) view.findViewById(R.id.noteNum);

                                ImageView imageView = (ImageView)view.findViewById(R.id.cabinet_thumb_folder);
                                OutlineCharacterOnActivatedTextView folderNameHeader = (OutlineCharacterOnActivatedTextView)view.findViewById(R.id.folderNameHeader);
                                switch (((CabinetTreeItem)currentItem._content).getType()) {
                                case SHARED_DRIVE:
                                    imageView.setImageResource(R.drawable.design1_thumb_drive);
                                    folderNameHeader.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
                                    break;
                                case SHARED_DRIVE_OWN:
                                    imageView.setImageResource(R.drawable.design1_thumb_mydrive);
                                    folderNameHeader.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
                                    break;
                                case SHARED_DRIVE_INVITED:
                                    imageView.setImageResource(R.drawable.design1_thumb_drive_invited);
                                    folderNameHeader.setText(_res.getString(R.string.Cabinet_SdPropTitleDriveName));
                                    break;
                                default:
                                    break;
                                }
                            	imageView.setOnTouchListener(new View.OnTouchListener() {
                        			@Override
                        			public boolean onTouch(View view, MotionEvent event) {
                        				// Dragging a folder tile only starts on tablet-sized
                        				// screens, outside the trash and outside multi-select.
                        				// Returning false leaves the event unconsumed, so clicks
                        				// and long clicks still reach the grid.
                        				if(CmUtils.isTabletSize() && !_isTrash && !_multiSelectMode) {
                        					switch(event.getAction()){
                        					case MotionEvent.ACTION_DOWN:
                        						// ドライブはドラッグさせない
                    							CabinetTreeItem.Type type = ((CabinetTreeItem)currentItem._content).getType();
                    							// Own and shared drives never start a drag; invited
                    							// drives and plain folders can.
                    							if(type != CabinetTreeItem.Type.SHARED_DRIVE && type != CabinetTreeItem.Type.SHARED_DRIVE_OWN){
                        					    	// The last flag asks for a multi-item drag whenever
                        					    	// more than one item is selected.
                        					    	_detailView.startDrag(0, null, event, _multiSelectItems.size()>1);	
                    							}
                    					    	break;
                        					case MotionEvent.ACTION_UP:
            					    			_detailView.stopDrag(event, false);
                        						break;
                        					}
                        				}
            					    	return false;
                        			}
                        		});
                            	holder = viewHolder;
                            }
                            break;

                            // NewButton表示をするドキュメントボタンアイテムの場合
                            case 0:
                            {
                                view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_new_button, parent, false);
                                DetailNewButtonViewHolder viewHolder = new DetailNewButtonViewHolder();
                                viewHolder._title = (TextView) view.findViewById(R.id.title);
                                viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnailImage);
                                holder = viewHolder;
                            }
                            break;

                            case 4:
                            {
                                view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_new_drive_button, parent, false);
                                DetailNewDriveViewHolder viewHolder = new DetailNewDriveViewHolder();
                                viewHolder._title = (TextView) view.findViewById(R.id.title);
                                holder = viewHolder;
                            }
                            break;

                            case 1:
                            {
                                // Unlike the other types, this one is inflated against base as its
                                // parent, so its layout params come from the base group; it is
                                // still not attached here.
                                view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_detail_doc, base, false);
                                DetailDocumentViewHolder viewHolder = new DetailDocumentViewHolder();
                                viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                                viewHolder._thumbnail.setOnTouchListener(new View.OnTouchListener() {
                        			@Override
                        			public boolean onTouch(View view, MotionEvent event) {
                        				// In multi-select mode a document can only be dragged if
                        				// it is one of the selected items, so a drag never picks
                        				// up an unselected note.
                        				if(CmUtils.isTabletSize() && !_isTrash && (!_multiSelectMode || isMultiSelectItem(currentItem))){
                        					switch(event.getAction()){
                        					case MotionEvent.ACTION_DOWN:
                        					    // Drag type 1 carries the thumbnail path so the drag
                        					    // shadow can show the note's image; type 0 above
                        					    // passes none.
                        					    _detailView.startDrag(1, currentItem._thumbnailPath, event, _multiSelectItems.size()>1);
                        					    break;
                        					case MotionEvent.ACTION_UP:
            					            	_detailView.stopDrag(event, false);
                        						break;
                        					}
                        				}
            					    	return false;
                        			}
                        		});
                                viewHolder._cabinetSync = (ImageView) view.findViewById(R.id.cabinetSync);
                                viewHolder._cabinetSyncWait = (ImageView) view.findViewById( R.id.cabinetSyncWait);
                                viewHolder._multiselectCheck = (ImageView) view .findViewById(R.id.cabinetMultiSelectCheck);
                                viewHolder._templateIcon = (ImageView) view.findViewById(R.id.cabinetnotetemplateicon);
                                viewHolder._shareIcon = (ImageView) view.findViewById(R.id.cabinetshareicon);
                                viewHolder._title = (TextView) view.findViewById(R.id.title);
                                viewHolder._createDate = (TextView) view .findViewById(R.id.createDate);
                                viewHolder._updateDate = (TextView) view .findViewById(R.id.updateDate);

                                view.findViewById(R.id.smallTagViews).setVisibility(View.VISIBLE);
                                final int[] smallTagViewIDs = new int[] { R.id.smallTag1, R.id.smallTag2, R.id.smallTag3, R.id.smallTag4, R.id.smallTag5, R.id.smallTag6,
                                        R.id.smallTag7, R.id.smallTag8, R.id.smallTag9, R.id.smallTag10, R.id.smallTag11, R.id.smallTag12 };
                                viewHolder._smallTagViews = new ImageView[smallTagViewIDs.length];
                                for (int i = 0; i < smallTagViewIDs.length; i++) {
                                    viewHolder._smallTagViews[i] = (ImageView) view.findViewById(smallTagViewIDs[i]);
                                }
                                viewHolder._smallTagOverflow = (ImageView) view.findViewById(R.id.detailSmallTagOverflow);

                                view.findViewById(R.id.normalTagViews).setVisibility(View.VISIBLE);
                                final int[] normalTagViewIDs = new int[] { R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5 };
                                viewHolder._normalTagViews = new DetailNormalTagView[normalTagViewIDs.length];
                                for (int i = 0; i < normalTagViewIDs.length; i++) {
                                    viewHolder._normalTagViews[i] = (DetailNormalTagView) view.findViewById(normalTagViewIDs[i]);
                                }
                                viewHolder._normalTagOverflow = (ImageView) view.findViewById(R.id.detailNormalTagOverflow);

                                holder = viewHolder;
                                // _itemLinearLayout always ends up with the last document row
                                // built, not one per row, and its background is cleared only while
                                // multi-select is on.
                                _itemLinearLayout = (LinearLayout) view .findViewById(R.id.cabinetItemLinearLayout);
                                if (_itemLinearLayout != null && _multiSelectMode) {
                                    _itemLinearLayout.setBackgroundDrawable(null);
                                }
                            }
                            break;
                            default: {}
                        }

                        // The type-specific view goes in at index 0 of the base, ahead of whatever
                        // the base layout already holds. For an unknown _type, view stays null,
                        // and holder stays null too, so the _position write further down would
                        // throw.
                        base.addView(view, 0);
                        convertView = base;
                        convertView.setTag(holder);
                    }
                    // The holder records the row it is currently bound to; a recycled row
                    // overwrites this on every bind.
                    holder._position = position;
                    switch (currentItem._type)
                    {
                        case 0:
                        {
                            DetailNewButtonViewHolder viewHolder = (DetailNewButtonViewHolder) holder;

                            // タイトルを表示する
                            String title = getTitleString(currentItem);
                            viewHolder._title.setText(title);
                        }
                        break;
                        case 2:
                        {
                            DetailFolderViewHolder viewHolder = (DetailFolderViewHolder) holder;
                            String title = getTitleString(currentItem);
                            viewHolder._folderName.setText(title); // フォルダ名

                            // 共有ドライブ招待状態の場合は、NoteNum欄に参加ステータスを表示する
                            if(((CabinetTreeItem)currentItem._content).getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED){
                            	viewHolder._subText.setText(_res.getString(R.string.Cabinet_SdStatusPendingPaiticipate));
                            }
                            // 通常はNote数を表示する
                            else{
                            	String notenum = getNoteCountString(currentItem._noteCount);
                            	viewHolder._subText.setText(notenum);
                            }
                        }
                        break;
                        case 4:
                        {
                            DetailNewDriveViewHolder viewHolder = (DetailNewDriveViewHolder) holder;
                            // タイトルを表示する
                            String title = getTitleString(currentItem);
                            viewHolder._title.setText(title);
                        }
                        break;
                        case 1:
                        {
                            DetailDocumentViewHolder viewHolder = (DetailDocumentViewHolder) holder;
                            // convertView goes along with the thumbnail so the load can be matched
                            // to this row; see the cancel at the top of getView.
                            setThumbnailImage(currentItem, viewHolder._thumbnail, convertView);
                            setSyncImageLevel(viewHolder._cabinetSync, currentItem.getDocId());
                            setSyncWaitVisibility(viewHolder._cabinetSyncWait, currentItem);
                            setMultiselectCheckVisibility(viewHolder._multiselectCheck, currentItem);
                            setTemplateIconVisibility(viewHolder._templateIcon, isTemplate(currentItem._metadata));
                            setShareIconVisibility(viewHolder._shareIcon, isShareNote(currentItem._metadata));
                            String title = getTitleString(currentItem);
                            viewHolder._title.setText(title);
                            String createDate = getCreatedDateString(currentItem._metadata);
                            viewHolder._createDate.setText(createDate);
                            String updateDate = getUpdatedDateString(currentItem._metadata);
                            viewHolder._updateDate.setText(updateDate);
                            prepareDetailTagView(viewHolder, currentItem);
                        }
                        break;
                    }
                    // Re-applied on every bind, because a recycled view may still be activated
                    // from the row it showed before.
                    convertView.setActivated(position == _detailView._selectedPosition);
                    result = convertView;
                }
                else
                {
                    result = new View(_activity);
                }
                return result;
            }
        };
        _detailView.setAdapter(_detailViewAdapter);    // アダプタを設定
        _detailView.setOnItemClickListener(this);      // 項目選択時に呼ばれるリスナーを設定
        _detailView.setOnItemLongClickListener(this);
        _detailView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final NoteListGridView grid = (NoteListGridView) v;
                final int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                	// On touch down, selection moves to the row under the finger right away: the
                	// old row loses its highlight and the new one gains it. A press on empty space
                	// gives an invalid position (-1), which then becomes the selection. Any
                	// remembered document id is cleared.
                	int pos = grid.pointToPosition((int) event.getX(), (int) event.getY());

                    grid.setItemViewActivated(_detailView._selectedPosition, false);
                    grid.setItemViewActivated(pos, true);
                    _detailView._selectedPosition = pos;
                    _selectedDocId = null;
                } else {
                	// ボタンならば選択状態を解除する
                	Item item = getItem(_detailView._selectedPosition);
                	// The new-note and new-drive buttons (types 0 and 4) only stay highlighted
                	// while pressed; on up or cancel the selection goes back to -1.
                	if (null != item && (0 == item._type || 4 == item._type)) {
	                    if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
	                    	grid.setItemViewActivated(_detailView._selectedPosition, false);
	                    	_detailView._selectedPosition = -1;
	                    }
		            } else if (MotionEvent.ACTION_UP == action) {
		                // For other items, releasing a finger opens the context menu for the
		                // pressed row, but only while the custom menu's thumbnail view is showing.
		                CustomMenuView customMenu = (CustomMenuView) _activity.findViewById(R.id.CustomMenuView);
		                if (customMenu.isThumbViewVisible()) {
		                	View view = grid.getItemView(_detailView._selectedPosition);
		                	// The row may have scrolled out of view, in which case getItemView
		                	// returns null and no menu is shown.
		                	if (item != null && view != null) {
		                		showItemContextMenu(view, item);
		                	}
		                }
		            }
	            }
                // After the selection handling, the fragment's own onTouch still runs, and
                // whatever it returns decides whether the grid consumes the event.
                return NoteListViewFragment.this.onTouch(v, event);
			}
		});
        // Scroll position is restored only after the adapter and listeners are set, so it applies
        // to the filled grid.
        _detailView.updateScrollPosition();            // スクロール位置を更新

        setDetailViewVisibility();
        // Forces a full rebind so the views pick up the current _itemList and mode.
        _detailViewAdapter.notifyDataSetChanged();
    }

    enum NoteListModeType
    {
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple,
    }

}
