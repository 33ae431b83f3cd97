package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ThumbView;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class NoteListViewFragment extends CabinetNodeViewFragment
								implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
											View.OnTouchListener, MenuEventListener, ICommandProcessor {
    
//--------------------------------
// 表示モード(通常、詳細、シンプル)
    
    private NoteListModeType _NoteListMode;
	
	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	}
    
//--------------------------------
// データソース(表示アイテム一覧データ、マルチセレクトアイテム一覧データ)
    
	private Activity _activity;
	private Resources _res;
	private ArrayList<Item> _itemList;
	private boolean _multiSelectMode = false;
	private ArrayList<Item> _multiSelectItems;
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
    
//--------------------------------
// 表示参照 
    private NoteListGridView _normalView;
    private ArrayAdapter<Item> _normalViewAdapter;
    private DetailGridView _detailView;
    private SimpleGridView _simpleView; 	
    private LinearLayout _itemLinearLayout;
	    
    private UiButton _multiSelectSelectBtn;
    private Button _multiSelectDeleteBtn;
    private UiButton _multiSelectStarBtn;
    private UiButton _multiSelectEtcBtn;
    private UiButton _multiSelectRevertBtn;

    // サムネイル表示中のドラッグ開始X座標
    private int _thumbViewOriginPoint;

    private View.OnClickListener _normalNewButtonOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View view) {
    		showLibraryViewDialog();
    	}
    };

    private View.OnClickListener _normalNewDriveOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View view) {
    		showNewDriveDialog();
    	}
    };

//--------------------------------------------------------------------------------------------------------------------------
// ViewHolder

    private static class SimpleDocumentViewHolder extends SimpleViewHolder {
    	public ImageView _cabinetSync;
    	public ImageView _cabinetSyncWait;
    	public TextView _createDate;
    	public ImageView _multiselectCheck;
    	public ImageView _shareIcon;
    	public ImageView _templateIcon;
    	public ImageView _thumbnail;
    	public TextView _title;
    	public TextView _updateDate;

    	@Override
    	public int getType() {
    		return 1;
    	}
    }

    abstract static class SimpleViewHolder extends ViewHolder {
    	int _position;
    }

    private static class DetailDocumentViewHolder extends DetailViewHolder {
    	public ImageView _cabinetSync;
    	public ImageView _cabinetSyncWait;
    	public TextView _createDate;
    	public ImageView _multiselectCheck;
    	public ImageView _normalTagOverflow;
    	public DetailNormalTagView[] _normalTagViews;
    	public ImageView _shareIcon;
    	public ImageView _smallTagOverflow;
    	public ImageView[] _smallTagViews;
    	public ImageView _templateIcon;
    	public ImageView _thumbnail;
    	public TextView _title;
    	public TextView _updateDate;

    	@Override
    	public int getType() {
    		return 1;
    	}
    }

    abstract static class DetailViewHolder extends ViewHolder {
    	int _position;
    }

    private static class NormalDocumentViewHolder extends NormalViewHolder {
    	public ImageView _cabinetSync;
    	public ImageView _cabinetSyncWait;
    	public ImageView _multiselectCheck;
    	public ImageView _shareIcon;
    	public TextView _subText;
    	public ImageView _tagOverflow;
    	public ImageView[] _tagViews;
    	public ImageView _templateIcon;

    	@Override
    	public int getType() {
    		return 1;
    	}
    }

    private static class NormalFolderViewHolder extends NormalViewHolder {
    	public TextView _subText;

    	@Override
    	public int getType() {
    		return 2;
    	}
    }

    private static class NormalNewDriveViewHolder extends NormalViewHolder {
    	@Override
    	public int getType() {
    		return 4;
    	}
    }

    private static class NormalNewButtonViewHolder extends NormalViewHolder {
    	@Override
    	public int getType() {
    		return 0;
    	}
    }

    abstract static class NormalViewHolder extends ViewHolder {
    	public TextView _mainText;
    	public ImageView _thumbnail;
    }

//--------------------------------------------------------------------------------------------------------------------------
    
    private void prepareNormalView() {
    	
    	final ConcurrentHashMap<View, Future<?>> thumbTaskMap = _thumbTaskMap;
    	
    	_normalViewAdapter = new ArrayAdapter<Item>(_activity, 0/*res*/, _itemList) {

            @Override
    		public View getView(int position, View convertView, ViewGroup parent) {
            	
            	// サムネイル読み込みタスクのキャンセル
            	if (convertView != null) {
            		// A recycled row may still have a thumbnail load running; cancel(false) stops
            		// it from landing on the row after it is rebound, without interrupting a load
            		// already in progress.
            		Future<?> future = thumbTaskMap.get(convertView);
            		if (future != null) {
           			 	future.cancel(false);
            		}
            	}

            	View returnView;
        	
            	// Positions outside _itemList, or any call while the mode is not Normal, get an
            	// empty placeholder View so the grid never indexes past the list.
            	if (position >= 0
	        		&& _itemList.size() > position && _NoteListMode == NoteListModeType.NoteListModeType_Normal) {
        		
		    		Item currentItem = (Item)getItem(position);
				
					// ConvertViewがある場合、TypeをCheckして必要であれば、ViewHolder作成
		    		NormalViewHolder viewHolderBase = null;
		    		if (convertView != null) {
		    			viewHolderBase = (NormalViewHolder)convertView.getTag();
		    			// Rows are recycled across item types, so a holder whose getType() differs
		    			// from the item's _type cannot be reused and a fresh view is inflated
		    			// instead.
		    			if (viewHolderBase.getType() != currentItem._type) {
		    				viewHolderBase = null;
		    			}
		    		}
				
		    		if (viewHolderBase == null) {
				
		    			View view = null;

		    			switch (currentItem._type) {
		    			case 0: // 新規ノートボタン
						{
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);					
		                    NormalNewButtonViewHolder viewHolder = new NormalNewButtonViewHolder();
				
		                    viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		                    viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
				
		                    view.setBackgroundDrawable(null);
		                    viewHolder._thumbnail.setImageResource(R.drawable.cabinet_new_note_button);
		            		viewHolder._thumbnail.setOnClickListener(_normalNewButtonOnClickListener);
		                    viewHolder._thumbnail.setOnTouchListener(_normalNewButtonOnTouchListener);
				
		                    viewHolderBase = viewHolder;

		    			} 	break;
				
		    			case 1: // ドキュメント
						{	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
				
		        			NormalDocumentViewHolder viewHolder = new NormalDocumentViewHolder();
				
		        			viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		                    viewHolder._cabinetSync = (ImageView)view.findViewById(R.id.cabinetSync);
		            		viewHolder._cabinetSyncWait = (ImageView)view.findViewById(R.id.cabinetSyncWait);
		            		viewHolder._multiselectCheck = (ImageView)view.findViewById(R.id.cabinetMultiSelectCheck);
		            		viewHolder._templateIcon = (ImageView)view.findViewById(R.id.cabinetnotetemplateicon);
		            		viewHolder._shareIcon = (ImageView)view.findViewById(R.id.cabinetshareicon);
		        			viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
		            		viewHolder._subText = (TextView)view.findViewById((R.id.subText));
				
		                    int[] tagIds = {
		                            R.id.smallTag1, R.id.smallTag2, R.id.smallTag3,
		                            R.id.smallTag4, R.id.smallTag5, };
		                    viewHolder._tagViews = new ImageView[tagIds.length];
		                    for (int ni = 0; ni < tagIds.length; ++ni) {
		                    	viewHolder._tagViews[ni] =
		                            (ImageView)view.findViewById(tagIds[ni]);
		                    } 
		                    viewHolder._tagOverflow =
		                            (ImageView)view.findViewById(R.id.detailSmallTagOverflow);
				
		                    viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
		                    viewHolder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);
				
		                    // This field keeps only the layout of the most recently inflated
		                    // document row, so it is overwritten each time a new document row is
		                    // created.
		                    _itemLinearLayout = (LinearLayout)view.findViewById(R.id.cabinetItemLinearLayout);
		                    if(_itemLinearLayout != null && _multiSelectMode == true) {
		                    	_itemLinearLayout.setBackgroundDrawable(null);
				        	}
				        
		                    viewHolderBase = viewHolder;

		        		} 	break;

		    			case 2: // フォルダ
						{	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
				
		        			NormalFolderViewHolder viewHolder = new NormalFolderViewHolder();
				
		        			viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		        			viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
				
		                    viewHolder._subText = (TextView)view.findViewById(R.id.subText);
		            		
		                    switch (((CabinetTreeItem) currentItem._content).getType()) {
		                    case SHARED_DRIVE:
		                    	viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
		        				break;
		                    case SHARED_DRIVE_OWN:
		        				viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);
		        				break;
		        			case SHARED_DRIVE_INVITED:
								viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive_invited);
								break;
		                    default:
		        				viewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
		                    	break;
		                    }
		            		viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
		                    viewHolder._thumbnail.setOnLongClickListener(_normalThumbOnLongClickListener);
				
		                    viewHolderBase = viewHolder;
			
			        } 	break;

		    			case 4: // 新規ドライブボタン
						{	view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);					
		                    NormalNewDriveViewHolder viewHolder = new NormalNewDriveViewHolder();
		                    viewHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		                    viewHolder._mainText = (TextView)view.findViewById(R.id.mainText);
		                    view.setBackgroundDrawable(null);
		                    viewHolder._thumbnail.setImageResource(R.drawable.cabinet_new_drive_button);
		                    viewHolder._thumbnail.setOnClickListener(_normalNewDriveOnClickListener);
		                    viewHolder._thumbnail.setOnTouchListener(_normalNewButtonOnTouchListener);

		                    viewHolderBase = viewHolder;
		    			}	break;

		                // An unknown _type leaves view null, so the setTag call below would throw;
		                // only types 0, 1, 2 and 4 are handled.
		                default:
		                	viewHolderBase = null;
		                	break;
		    			}
		                view.setTag(viewHolderBase);
		    			returnView = view;
				
		    		} else {
		    			returnView = convertView;
		    		}
			
		    		// The thumbnail carries its Item so touch and long-click listeners can find
		    		// the item without knowing the position.
		    		viewHolderBase._thumbnail.setTag(currentItem);

		    		// Only the row at the grid's _selectedPosition is drawn activated; every other
		    		// rebound row is cleared, so recycled views never keep a stale highlight.
		    		returnView.setActivated((position == _normalView._selectedPosition));
			
		    		// タイトル、ThumbnailImage、日付、tag等
		    		String title = getTitleString(currentItem);
		    		viewHolderBase._mainText.setText(title);
				
		    		// The holder type equals currentItem._type at this point, since mismatched
		    		// holders were replaced above, so the casts below are sound.
		    		switch (viewHolderBase.getType()) {
		    		case 0: // 新規ノートボタン
		    			break;
					
		    		case 1: // ドキュメント
			       
		    			NormalDocumentViewHolder viewHolder = (NormalDocumentViewHolder)viewHolderBase;
				    	
		    			setThumbnailImage(currentItem, viewHolderBase._thumbnail, returnView);
		    			viewHolder._subText.setText(getDateString(currentItem._metadata));
		                prepareTagView(viewHolder, currentItem);
				    	
		                setSyncImageLevel(viewHolder._cabinetSync, currentItem.getDocId());
		                setSyncWaitVisibility(viewHolder._cabinetSyncWait, currentItem);
							
		                // マルチセレクト
		                setMultiselectCheckVisibility(viewHolder._multiselectCheck, currentItem);
		            	
		            	setTemplateIconVisibility(viewHolder._templateIcon, isTemplate(currentItem._metadata));
		            	setShareIconVisibility(viewHolder._shareIcon, isShareNote(currentItem._metadata));
		            	break;
				    	
					
		            case 2: // フォルダ
			       	
		            	NormalFolderViewHolder v = (NormalFolderViewHolder)viewHolderBase;

		            	// Drives the user has been invited to but not joined show a pending status
		            	// instead of a note count.
		            	if (((CabinetTreeItem) currentItem._content).getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED) {
		            		v._subText.setText(_res.getString(R.string.Cabinet_SdStatusPendingPaiticipate));
		            	} else {
		            		v._subText.setText(getNoteCountString(currentItem._noteCount));
		            	} 		
		                break;
				
		            case 4: // 新規ドライブボタン
								
		            	break;		
		            }
            	}
            	else {
            		returnView = new View(_activity);
            	}			

	            return returnView;
        	
            }
        };

        _normalView.setAdapter(_normalViewAdapter);
        _normalView.setOnTouchListener(this);
        _normalView.updateScrollPosition();
        
        setNormalViewVisibility();
        _normalViewAdapter.notifyDataSetChanged();
        
    }

    /**
     * Level 0 means no sync entry for this document id; 1 and 2 follow the stored false/true flag
     * in _docIdToSyncWay.
     */
    private void setSyncImageLevel(ImageView syncImage, String key) {
    	
    	if (MainActivity._docIdToSyncWay.containsKey(key) == true) {
			if (MainActivity._docIdToSyncWay.get(key) == true) {
				syncImage.setImageLevel(2);
			} else {
				syncImage.setImageLevel(1);
			}
		} else {
			syncImage.setImageLevel(0);
		} 
    }
    
    /**
     * GONE lets the row layout close the gap; the Simple variant below uses INVISIBLE so the
     * icon's space stays reserved.
     */
    private void setSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
    	
    	if (currentItem._isWaitingSync == true && CabinetUserUtils.isUseSync() == true) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.GONE);
		}	
    }  
    
    private void setSimpleSyncWaitVisibility(ImageView syncWaitImage, Item currentItem) {
    	
    	if (currentItem._isWaitingSync == true && CabinetUserUtils.isUseSync() == true) {
			syncWaitImage.setVisibility(View.VISIBLE);
		} else {
			syncWaitImage.setVisibility(View.INVISIBLE);
		}	
    }  
    
    /**
     * Outside multi-select the check is hidden and reset to level 1, so a recycled row never
     * reappears already checked.
     */
    private void setMultiselectCheckVisibility(ImageView checkImage, Item currentItem) {
    	
		if (_multiSelectMode == true) {
			checkImage.setVisibility(View.VISIBLE);
			if ((isMultiSelectItem(currentItem) == true)) {
		    	checkImage.setImageLevel(2);
		    } else {
		    	checkImage.setImageLevel(1);
		    }
		} else {
			checkImage.setVisibility(View.INVISIBLE);
		    checkImage.setImageLevel(1);
		}    
    } 
    
    private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {
    	if (templateFlg) {
    		templateIcon.setVisibility(View.VISIBLE);
    	} else {
    		templateIcon.setVisibility(View.GONE);    		
    	}
    } 
    
    private void setShareIconVisibility(ImageView shareIcon, boolean shareFlg) {
    	if (shareFlg) {
    		shareIcon.setVisibility(View.VISIBLE);
    	} else {
    		shareIcon.setVisibility(View.GONE);    		
    	}
    } 
    
    /**
     * Toggles one document: membership is tested by doc id, but removal uses the Item itself, so
     * an equal-id Item that is a different object is not removed here.
     */
    private void changeMultiselectCheckVisibility(ImageView checkImage, Item currentItem) {
    	
    	int itemCount;
    	int i;
    	Item item;
    	boolean bAlready;
    	
    	// Does nothing outside multi-select mode, so selection state is only changed while the
    	// toolbar is active.
    	if (_multiSelectMode == true) { //Check for safety, must check in caller
    		bAlready = false;
    		//Find the same Item in array
    		itemCount = _multiSelectItems.size();
    		for (i = 0; i < itemCount; i++) {
    			item = _multiSelectItems.get(i);
    			if (item.getDocId().equals(currentItem.getDocId()) == true) {
            		bAlready = true;
            		break;
            	}
    		}
    		
    		if (bAlready) { //Change checkmark to uncheck state and remove Item from array
	        	_multiSelectItems.remove(currentItem);
	        	checkImage.setImageLevel(1); //Uncheck state
    		} else { //Change checkmark to check state and add Item to array
	        	_multiSelectItems.add(currentItem);
	        	checkImage.setImageLevel(2); //Check state
    		}
        	
    		changeMultiselectButtonEnabled();
        }
    	
    }
    
    /**
     * Selects or deselects every document (type 1) in the list; items already in the wanted state
     * are skipped so none is added twice.
     */
    private void changeMultiselectCheckVisibility(boolean bSelect) {
    
    	if (_multiSelectMode == true) { //Check for safety, must check in caller
    		
    		int itemCount;
    		int i;
    		Item item;
    		boolean skip;
    		
    		itemCount = _itemList.size();
    		for (i = 0; i < itemCount; i++) {
    			item = getItem(i);
    			if (item._type != 1) {
    				continue;
    			}
    			skip = (_multiSelectItems.contains(item) == bSelect);
    			if (skip) {
    				continue;
    			}
    			
    			//Change checkmark to appropriate state
    			
    			int index = getItemIndexForItem(item);
    			if (index < 0) {
    				continue;
    			}
    			
    			ImageView checkImage = null;
    			NormalViewHolder vbase;
    			switch (_NoteListMode) {
    			case NoteListModeType_Normal:
    				NormalDocumentViewHolder nv;
    				View normalView = _normalView.getItemView(index);
    				if (normalView != null) {
    					vbase = (NormalViewHolder)normalView.getTag();
        				if (1 == vbase.getType()) {
        					nv = (NormalDocumentViewHolder)vbase;
        					checkImage = nv._multiselectCheck;
        				}
    				}
    				break;
    			case NoteListModeType_Detail:
    				DetailViewHolder vd;
    				View detailView = _detailView.getItemView(index);
    				if (detailView != null) {
    					vd = (DetailViewHolder)detailView.getTag();
        				if (1 == vd.getType()) {
        					DetailDocumentViewHolder v = (DetailDocumentViewHolder)vd;
        					checkImage = v._multiselectCheck;
        				}
    				}
    				break;
    			case NoteListModeType_Simple:
    				SimpleViewHolder vs;
    				View simpleView = _simpleView.getItemView(index);
    				if (simpleView != null) {
    					vs = (SimpleViewHolder)simpleView.getTag();
        				if (1 == vs.getType()) {
        					SimpleDocumentViewHolder v = (SimpleDocumentViewHolder)vs;
        					checkImage = v._multiselectCheck;
        				}
    				}
    				break;
    			// An unknown mode skips the item entirely, leaving the selection list unchanged
    			// for it.
    			default:
    				checkImage = null;
    				continue;
    			}
    			
    			
    			if (bSelect) {
    				//Add item
    				_multiSelectItems.add(item);
    				if (checkImage != null) {
    					checkImage.setImageLevel(2); //Check state
    				}
    			} else {
    				//Remove item
    				_multiSelectItems.remove(item);
    				if (checkImage != null) {
    					checkImage.setImageLevel(1); //Uncheck state
    				}
    			}
    		}
    		
    		changeMultiselectButtonEnabled();
    		
    	}
	    
    }
    
    /**
     * Action buttons need at least one selected item; the select-all button only needs at least
     * one document in the list, even with nothing selected.
     */
    private void changeMultiselectButtonEnabled() {
    	
    	boolean b = (_multiSelectItems.size() > 0);
    	_multiSelectDeleteBtn.setEnabled(b);
    	_multiSelectStarBtn.setEnabled(b);
    	_multiSelectEtcBtn.setEnabled(b);
    	_multiSelectRevertBtn.setEnabled(b);
    	
    	//Check if Document exists, then enable btn_multiSelectSelect
    	boolean obExistDoc = false;
    	int i;
    	Item item;
    	for (i = 0; i < _itemList.size(); i++) {
    		item = _itemList.get(i);
    		if (item._type ==  1) {
    			obExistDoc = true;
    			break;
    		}
    	}
    	_multiSelectSelectBtn.setEnabled(obExistDoc);
    }
    
    private void changeTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {
    	
    	setTemplateIconVisibility(templateIcon, templateFlg); 
    	
    } 

    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
    	boolean handled = false;
    	
    	if (view instanceof NoteListGridView) {
    		NoteListGridView noteListView = (NoteListGridView)view;
    		CustomMenuView menu = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
    		
    		switch (event.getAction()) {
    		// Lifting or cancelling while thumbnails are shown closes the menu and opens the
    		// context menu for the selected item, but only when it is a document.
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_CANCEL:
    			// サムネイル表示中に指を離したらメニューを閉じてコンテキストメニュー表示
    			if (menu.isThumbViewVisible()) {
    				menu.CloseMenu();
    				Item currentItem = getItem(noteListView._selectedPosition);
    				if (currentItem != null && 1 == currentItem._type) {
    					View currentView = noteListView.getItemView(noteListView._selectedPosition);
    					showItemContextMenu(currentView, currentItem);
    				}
    			}
    			break;
    			
    		case MotionEvent.ACTION_MOVE:
    			if (menu.isThumbViewVisible()) {
    				// The first move after the thumbnail view opens records the start X; 0 doubles
    				// as "not yet set", so a drag that truly begins at X = 0 is re-anchored on the
    				// next move.
    				if (_thumbViewOriginPoint == 0) {
    					_thumbViewOriginPoint = (int)event.getX();
    				}
    				// 開始位置からの移動量でサムネイルをスクロール
    				ThumbView thumbView = menu.getThumbView();
    				// Offset from the start X picks the scroll: with a margin of 40, an offset of
    				// -50 scrolls left, 60 scrolls right, and -39 to 39 stops.
    				int position = (int)event.getX() - _thumbViewOriginPoint;
    				if (-CabinetDef.THUMBS_VIEW_SCROLL_MARGIN < position
    						&& position < CabinetDef.THUMBS_VIEW_SCROLL_MARGIN) {
    					thumbView.stopScroll();
    				} else if (position <= -CabinetDef.THUMBS_VIEW_SCROLL_MARGIN) {
    					thumbView.scrollLeft();
    				} else {
    					thumbView.scrollRight();
    				}
    				// Clearing the grid's drag state keeps the grid from acting on this gesture
    				// while the thumbnail view or a popup owns it.
    				noteListView.clearDragState();
    				handled = true;
    				break;
    			}
    			if (menu.isCurrentPopupVisible()) {
    				noteListView.clearDragState();
    				handled = true;
    			}
    			break;
    			
    		default:
    			break;
    		}
    	}
    	
    	return handled;
    }
	
    /**
     * Folders use their tree label, documents the title from whichever metadata class they carry
     * (empty if neither), and other types treat _content as the label string.
     */
    private static String getTitleString(Item item) {
        return (2 == item._type) ?
                ((CabinetTreeItem)item._content).getLabelName()
                : (1 == item._type)
                ? (
                		
                (item._metadata instanceof DmDocumentMetaData) ? 
                    ((DmDocumentMetaData)item._metadata).getTitle() :
                (item._metadata instanceof SdDocumentMetaDataBean) ? 
                	((SdDocumentMetaDataBean)item._metadata).getTitle() : 
                "" 
                		)
                		: (String)item._content;
    }
	
	/**
	 * Short date and time style per the device locale; metadata of any other class yields an empty
	 * string.
	 */
	private String getCreatedDateString(Object metadata) {
    	
        DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
        
        return
            (metadata instanceof DmDocumentMetaData) ?
                df.format(((DmDocumentMetaData)metadata).getCreate()) :
            (metadata instanceof SdDocumentMetaDataBean) ?
            	df.format(((SdDocumentMetaDataBean)metadata).getContentsCreate()) :
            "";
    }
	
	private String getUpdatedDateString(Object metadata) {
    	
        DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
        
        return
            (metadata instanceof DmDocumentMetaData) ?
                df.format(((DmDocumentMetaData)metadata).getUpdate()) :
            (metadata instanceof SdDocumentMetaDataBean) ?
            	df.format(((SdDocumentMetaDataBean)metadata).getContentsUpdate()) :
            "";
    }


}
