/*
 * Shows a hierarchy of items as a flat, indented list. buildTree asks the subclass for each item's
 * children, makes one node per item and records it in _objectToNodeMap. treeToList then copies the
 * rows of expanded branches, depth first, into _targetList, which is the list ArrayAdapter itself
 * serves. getView wraps each subclass-made view in a row with one indent view per depth level and
 * records that row on its node. The drag and selection methods later restyle those recorded rows
 * directly. setTreeView must be called before the drag methods or getView run, and items must be
 * CabinetTreeItem instances because several methods cast them.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public abstract class TreeAdapter<T> extends ArrayAdapter<T> {

	
    /**
     * Stored as the tag of each row's outer layout, so a recycled row gives back its subclass
     * view, its two inner containers and the node it last showed.
     */
    public class ViewHolder {
        View _targetView;
        TreeNode _node;
    	LinearLayout _rightPartLinearLayout;
    	LinearLayout _indentLinearLayout;
    }
    /**
     * Static, so expanded state is shared by every adapter instance and survives buildTree. It is
     * keyed by getUniquePath, read in loadChildNodes and written by changeOpenState and
     * saveTreeExpandedState.
     */
    private static HashMap<String, Boolean> _absPathToisExpandedMap = new HashMap<String, Boolean>();
    static final int UPPER_POSITION = 0;    ///< アイテムに対して、上ラインに挿入モード
    static final int CENTER_POSITION = 1;   ///< アイテムに対して、ファイル移動モード
    static final int UNDER_POSITION = 2;     ///< アイテムに対して、下ラインに挿入モード
    /**
     * Node under the current drag point, set by onDuringDrag and read by getDropPosition and
     * clearOnDraggingBackground.
     */
    private TreeNode _onDragNode = null;
    /**
     * Same list object that was passed to the ArrayAdapter constructor, so getItem, getCount and
     * getPosition all work on the visible rows.
     */
    private LinkedList<T> _targetList;
    /**
     * Holds only top-level items; deeper items come from getChildObjects.
     */
    private List<T> _sourceList;
    /**
     * Lookups go through the items' equals and hashCode, and an item loaded twice keeps only its
     * last node.
     */
    private HashMap<T, TreeNode> _objectToNodeMap = new HashMap<T, TreeNode>();
    /**
     * Holds the top-level nodes; its own null target is never listed.
     */
    private TreeNode _root = new TreeNode(null, null, 0);
	private TreeView _treeView;
    /**
     * Indent views taken off recycled rows, handed out again by getLineView to avoid creating new
     * ones.
     */
    private LinkedList<View> _lineViews = new LinkedList<View>();
	/**
	 * Widest measured row plus margin so far; it only grows.
	 */
	private int maxWidth = 0;
	private T _selectedItem; /// 選択しているアイテムを保持
	private Resources _res;
	private Bitmap _selectedBackGround;
	private Bitmap _onDragBackGround;
	
	/**
	 * _isChildLoaded keeps changeOpenState from loading the same children twice, and _view may be
	 * null or may be a row that has since been recycled.
	 */
	private class TreeNode {
        boolean _hasChildItems; // 子アイテムを持つかどうか
        boolean _isChildLoaded; // 1回だけリストのロードを行うためのフラグ
        int _depth;
		ArrayList<TreeNode> _childNodes = new ArrayList<TreeNode>();
        View _view;

        boolean _isExpanded = false;
		T _targetObject;
		
		public TreeNode(T item, TreeNode parent, int depth) {
			_targetObject = item;
			_depth = depth;
		}
	}

    public TreeAdapter(Context context, int textViewResourceId, List<T> objects) {
        // A fresh LinkedList becomes the visible-row list.
        this(context,textViewResourceId,objects,new LinkedList<T>());
	}

    public TreeAdapter(Context context, int textViewResourceId, List<T> objects, LinkedList<T> targetList) {
        // ArrayAdapter is given targetList, not objects, so only the flattened rows are what it
        // serves.
        super(context, textViewResourceId, targetList);
        _sourceList = objects != null  ? objects : new ArrayList<T>();
        _targetList = targetList;
        // The tree is built and flattened before any view is asked for, so getCount is right from
        // the start.
        buildTree();
        treeToList();
        if(!_sourceList.isEmpty()) {
        	// The first top-level item starts selected; with an empty source list _selectedItem
        	// stays null until an item is selected.
        	_selectedItem = _sourceList.get(0);
        }
    	// Resources come from the application context rather than the given context; both
    	// highlight bitmaps are decoded once and scaled per row later.
    	_res = CmUtils.getApplicationContext().getResources();
    	_selectedBackGround = BitmapFactory.decodeResource(_res, R.drawable.cabinet_detail_select);
    	_onDragBackGround = BitmapFactory.decodeResource(_res, R.drawable.cabinet_drag_detail_select);
    }


    public void setTreeView(TreeView treeView) {
    	_treeView = treeView;
    }
    
	/**
	 * A null or empty result marks the item as a leaf.
	 */
	public abstract List<T> getChildObjects(T item);
	/**
	 * getView swaps the returned view into the row only when it differs from the one already
	 * there.
	 */
	public abstract View getTreeItemView(T item, boolean isExpanded, int position);

	@Override
    public void add(T object) {
        // Appends to both the displayed list and the source list, then rebuilds the tree so the
        // new item is shown.
        super.add(object);
        _sourceList.add(object);
        reinitialize();
    }

    @Override
    public void remove(T object) {
        // Only top-level items live in _sourceList; the rebuild regenerates every visible row from
        // the tree.
        super.remove(object);
        _sourceList.remove(object);
        reinitialize();
    }

    @Override
    public void clear() {
        super.clear();
        _sourceList.clear();
        reinitialize();
    }

    /* (非 Javadoc)
     * この ListAdapter がターゲットとする基底のデータが変化した場合、ListAdapter を明示的に reinitialize する必要がある。
     * なぜなら、この ListAdapter は、データ変更前の、Tree データを所有しているので、変更前データから Tree を、新たに変更
     * されたデータから ListItem データを、再構築する必要がある。
     */
    public void reinitialize() {
    	buildTree();
    	// buildTree discards every node and its recorded row, so rows are linked again only when
    	// getView next runs.
    	notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Every notification, including those from setSelectedItem and changeOpenState, rebuilds
        // the visible rows from the tree first.
        treeToList();
        super.notifyDataSetChanged();
    }


    /**
     *  ドラッグ中に移動先数を使って、上にラインを表示するか、フォルダ色を変えるかを
     *  できるだけ直観的に判定する。
     *  @param index ドラッグ中にあるアイテムのポジション値
     *  @param y y座標
     */
    void onDuringDrag(int index, int y, boolean indexLine, String fromDriveId) {
    	// A negative index means no row is under the pointer.
    	if(index < 0) { 
    		clearOnDraggingBackground(); // Draw対象のアイテムが無い
    		return;
    	}
    	boolean isDriveRoot = false;
    	// Drive roots accept an index line only from the same drive. The recycle bin refuses index
    	// lines and any drag carrying a drive id. All-notes, template and shared-drive parent and
    	// invited items refuse everything. Folders refuse index lines from another drive.
    	CabinetTreeItem  destItem = (CabinetTreeItem)getItem(index);
    	if( destItem != null ) {
	    	switch(destItem.getType()) {
	    	case SHARED_DRIVE:
	    	case SHARED_DRIVE_OWN:
	    		isDriveRoot = true;
	    		if(indexLine) {
	    			if(SdUtils.isSameDrive(fromDriveId, destItem.getDriveId()) == false) {
	    				// 自分のドライブ内のインデックス移動のみ有効。
	    				clearOnDraggingBackground();
	    	    		return;
	    			}
	    		}
				break;

	    	case RECYCLE_BIN:
	    		if(indexLine || fromDriveId != null) {
	    			// ごみ箱へのインデックスライン移動、ドライブを跨いだフォルダ／ノートの移動は無効
	    			clearOnDraggingBackground();
	    			return;
	    		}
	    		break;

	    	case ALL_NOTE:
	    	case TEMPLATE:
	    	case SHARED_DRIVE_PARENT:
	    	case SHARED_DRIVE_INVITED:
	    		clearOnDraggingBackground(); 
	    		return; 
	    	case LOCAL_ROOT:
	    	case LOCAL_FOLDER:
	    	case SHARED_DRIVE_FOLDER:
		    	if(indexLine) {
		    		if(SdUtils.isSameDrive(fromDriveId, destItem.getDriveId()) == false) {
		    			// ドライブを跨いだインデックスライン対象は移動先禁止
		    			clearOnDraggingBackground();
		    			return; // 移動先禁止
		    		}
				}
	    		break;
	    	default:
	    		break;
	    	}
    	}
    	// With a null destItem, this looks up the null key.
    	_onDragNode = _objectToNodeMap.get(destItem);

    	// getPosition gives -1 when the selection is not among the rows, so then no row is
    	// skipped.
    	int selected = getPosition( _selectedItem );
        int count    = _treeView.getCount();
 
    	for( int i = 0; i < count; i++ ) {
    		View view = _treeView.getChildByIndex(i);
    		if( view == null ) {
    			continue;
    		}
            // Every row must contain views with these three tags, or the calls on them below throw
            // NullPointerException.
            View upperLine = view.findViewWithTag("FolderTreeViewFragment.upperLine");
            View underLine = view.findViewWithTag("FolderTreeViewFragment.underLine");
    		View textView  = view.findViewWithTag("FolderTreeViewFragment.titleText");

    		// The selected row keeps its selection look during a drag.
    		if( selected == i ) {
    			continue;
    		}
    		if( index == i  ) {
    			// measure(0, 0) uses unspecified specs, so the bitmap is scaled to the row's
    			// natural size.
    			view.measure(0, 0);
    			Bitmap bmp = Bitmap.createScaledBitmap(_onDragBackGround, view.getMeasuredWidth(), view.getMeasuredHeight(),  false);
    			BitmapDrawable backGround = new BitmapDrawable(_res, bmp);
        		view.setBackgroundDrawable(backGround);
    			textView.setActivated(true);

    			if( indexLine && (CENTER_POSITION != index) && (isDriveRoot == false) ) {
			    	// この辺の中ごろの場合、上ライン表示
    		        Rect treeViewRect = new Rect();
    		        _treeView.getGlobalVisibleRect(treeViewRect);
			    	// y is relative to the tree view; adding the tree's screen top makes it
			    	// comparable with the row's global rectangle.
			    	int position = y + treeViewRect.top;

	                Rect r = new Rect();
	                view.getGlobalVisibleRect(r);
	                // The row is split into thirds of the icon size. If that size were 60, an
	                // offset under 20 shows the upper line, over 40 the under line, and anything
	                // between shows neither.
	                if( (position - r.top) < CabinetDef.FOLDER_TREE_ICON_SIZE/3 ) {
	    			
	    				upperLine.setVisibility(View.VISIBLE);
	    				underLine.setVisibility(View.INVISIBLE);
	    			
	    			} else if( (position - r.top) > CabinetDef.FOLDER_TREE_ICON_SIZE - CabinetDef.FOLDER_TREE_ICON_SIZE/3 ) {
	   
	    				upperLine.setVisibility(View.INVISIBLE);
	    				underLine.setVisibility(View.VISIBLE);
	    			
	    			} else {
    			
	    				upperLine.setVisibility(View.INVISIBLE);
	    				underLine.setVisibility(View.INVISIBLE);
	    			}
	            }
	   		} else {
	   			// Every other row is reset, which also clears the highlight left on the row
	   			// dragged over before.
	   			view.setBackgroundResource(0);
	   			upperLine.setVisibility(View.INVISIBLE);
	   			underLine.setVisibility(View.INVISIBLE);
	   			textView.setActivated(false);
	   		}
    	}
    	// Requested once after all rows are restyled.
    	_treeView.requestLayout();

    }


	/**
     * 親子関係のアイテムのドロップポジションに応じて、移動動作を変える
     * <p>
     * 以下の３ポジションのうち、ドラッグで判定してもらってきた位置関係を戻す
     * １．Upper：   ターゲットアイテムの上
     * ２．Center :  ターゲットアイテムの中
     * ３．Under :   ターゲットアイテムの下
     * @return ドロップポジション
     */
    int getDropPosition(int x, int y) {
    	// Stays CENTER when no drag node or row is recorded.
    	int position = CENTER_POSITION;

    	Rect r = new Rect();
        Rect treeViewRect = new Rect();
        _treeView.getGlobalVisibleRect(treeViewRect);
    	// Converts y to screen coordinates, as onDuringDrag does.
    	y += treeViewRect.top;

    	if(_onDragNode != null && _onDragNode._view != null) {
    		_onDragNode._view.getGlobalVisibleRect(r);
    		// アイテムの上位ポジションの場合
    		if( (y - r.top) < CabinetDef.FOLDER_TREE_ICON_SIZE/3 ) {
    			position = UPPER_POSITION;
    		// アイテムの下位ポジションの場合
    		} else if( (y - r.top) > CabinetDef.FOLDER_TREE_ICON_SIZE - CabinetDef.FOLDER_TREE_ICON_SIZE/3 ) {
    			position = UNDER_POSITION;
    		}
    	}
    	return position;
    }

    /**
     * ドラッグ中のバックグラウンドの変更を戻す
     */
    void clearOnDraggingBackground() {
    	if (_onDragNode == null) {
    		// ドラッグ対象が無い場合
    		return;
    	}
    	if(_onDragNode != null && _onDragNode._view != null) {
        	if( _selectedItem != null ) {
        		TreeNode selected = _objectToNodeMap.get( _selectedItem );
        		// The selected row keeps its selection background instead of being cleared.
        		if( selected != null && _onDragNode.equals( selected ) ) {
        			// ドラッグしているアイテムが選択中の場合
        			return; 
        		}
        	}
        	_onDragNode._view.setBackgroundResource(0);
        	View upperLine = _onDragNode._view.findViewWithTag("FolderTreeViewFragment.upperLine");
        	View underLine = _onDragNode._view.findViewWithTag("FolderTreeViewFragment.underLine");
        	upperLine.setVisibility(View.INVISIBLE);
        	underLine.setVisibility(View.INVISIBLE);
   			View textView = _onDragNode._view.findViewWithTag("FolderTreeViewFragment.titleText");
   			textView.setActivated(false);
        	_onDragNode._view.requestLayout();
    	}
    }

    /**
     * ドロップ終了
     */
    void onStopDrag() {
		clearOnDraggingBackground();
    }

    /**
     * オブジェクトのViewを取得する。
     * 
     * Adapter Viewは、スクロールなどで同じオブジェクトに対して複数のViewを持ったり、
     * Viewは消えたり、再び生成されたりするため、View を直接保持することは出来ません。
     * 実行時は、Nullチェックをして下さい。
     * @param target 対象とするアイテム
     * @return アイテムのView。無い場合は null
     */
    View getItemView(T target) {
        View result = null;
        // Returns null when the item has no node, or when its row has not been drawn since the
        // last buildTree.
        if (_objectToNodeMap == null) { return null; }
        
        TreeNode node = _objectToNodeMap.get(target);
        if (node != null) {
        	result = node._view;
        }
        return result;
    }
    
    /**
     * 現在の、アイテム数を取得する。
     * 
     * ツリーに登録されているノードの個数を返す。
     * 
     * @return 現在のアイテム個数
     */
    int getItemCount() {
    	// Counts loaded nodes, including those under collapsed parents that were loaded earlier,
    	// not the visible rows.
    	return (_objectToNodeMap == null) ? 0 : _objectToNodeMap.size();
    }
    
    /**
     * Position を指定して、目的のアイテムを取得する。通常の ArrayAdapter<T>.getItem() のインターフェースを
     * 提供するが、Tree のなかのある Position のターゲットアイテムを取得する。ツリーからみたら恣意的な
     * 返値を返す。
     * 通常は、ArrayAdapter<T>.getItem()が利用可能であるが、何らかの理由でそれを利用不可能な場合のみ使用すること。
     * 
     * @param position 対象とするアイテムで、position 指定
     * @return 目的のアイテム
     */
    T getTarget(int position) {
    	// Reads the visible rows, so the position must be in 0..getCount()-1 or the list throws.
    	return _targetList.get(position);
    }
    
	/**
	 * Used only when no saved state exists for the item's unique path.
	 */
	public boolean getIsExpandedByDefault(T item) {
		return false;
	}

	
	public void expand(T object) {
        // Does nothing for unknown or already expanded items, and opens only this node, not its
        // ancestors.
        if (_objectToNodeMap.containsKey(object)) {
            TreeNode info = _objectToNodeMap.get(object);
            if (info._isExpanded != true) {
            	changeOpenState(info, true);
            }
		}
	}
	
	public void updateState(T object) {
        if (_objectToNodeMap.containsKey(object)) {
        	// Unknown items trigger no refresh.
        	this.notifyDataSetChanged();
        }
	}
	
	public void toggleExpand(T object) {
        if (_objectToNodeMap.containsKey(object)) {
            TreeNode info = _objectToNodeMap.get(object);
            changeOpenState(info, !info._isExpanded);
        }
	}
	
	public boolean isExpanded(T object) {
        if (_objectToNodeMap.containsKey(object)) {
            TreeNode info = _objectToNodeMap.get(object);
            return info._isExpanded;
		}
        // Unknown items report collapsed.
        return false;
	}

	
	
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	// Final, so every row gets the same indent, highlight and width handling.
    	View result = null;
    	
    	// 現在 List リストに表示されたアイテムのオブジェクト
    	T object = _targetList.get(position);
        TreeNode info = _objectToNodeMap.get(object);
        // Throws if the row's object was never put into the node map.
        final T item = info._targetObject;
        ViewHolder viewHolder;

    	// A new row is laid out as a horizontal layout holding the indent container, then a
    	// vertical container holding the subclass view.
    	if (convertView == null) {
        	viewHolder = new ViewHolder();
        	
        	LinearLayout rightPart = new LinearLayout(this.getContext());
        	rightPart.setOrientation(LinearLayout.VERTICAL); // rightPartのレイアウトは縦に並べられる。
        	
            // メインビューの生成
            View mainView = getTreeItemView(item, info._isExpanded, position);
            viewHolder._targetView = mainView;
            rightPart.addView(mainView);

            LinearLayout top = new LinearLayout(this.getContext());
            top.setOrientation(LinearLayout.HORIZONTAL); // topのレイアウトは、左のpaddingを横に、rightPartを横に並べる
            top.setTag(viewHolder);
            viewHolder._rightPartLinearLayout = rightPart;

            LinearLayout paddingLinearLayout = new LinearLayout(this.getContext());
            paddingLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            paddingLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            viewHolder._indentLinearLayout = paddingLinearLayout;
            top.addView(paddingLinearLayout);
            top.addView(rightPart);
            result = top;
    	} else {
    		viewHolder = (ViewHolder)convertView.getTag();
    		// The previous node still points at this reused row, so it is unlinked; otherwise
    		// selection or drag styling for that node would paint a row now showing another item.
    		if( viewHolder._node != null && viewHolder._node._view == convertView ) {
    			viewHolder._node._view = null;
    		}
    		// Old indent views go back to the pool before the container is emptied, so they can be
    		// reused below.
    		for(int i=0; i<viewHolder._indentLinearLayout.getChildCount(); ++i) {
    			addLineView(viewHolder._indentLinearLayout.getChildAt(i));
    		}
    		viewHolder._indentLinearLayout.removeAllViews();
            View mainView = getTreeItemView(item, info._isExpanded, position);
            if(mainView != viewHolder._targetView ) {
            	viewHolder._rightPartLinearLayout.removeView(viewHolder._targetView);
            	viewHolder._rightPartLinearLayout.addView(mainView, 0);
                viewHolder._targetView = mainView;
            }
            result = convertView;
    	}

    	// An item at depth 2 gets two indent views, each FOLDER_TREE_INDENT_WIDTH wide, and
    	// tapping any of them toggles this row's item.
    	for (int i=0; i<info._depth; ++i) {
    		final View indentview = getLineView();
    		indentview.setLayoutParams(new ViewGroup.LayoutParams(CabinetDef.FOLDER_TREE_INDENT_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
    		indentview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					toggleExpand(item);
				}
    		});
    		viewHolder._indentLinearLayout.addView(indentview);
    	}

    	// No row is highlighted while _selectedItem is null.
    	if(_selectedItem != null && _selectedItem.equals(info._targetObject)) {
			result.measure(0, 0);
			Bitmap bmp = Bitmap.createScaledBitmap(_selectedBackGround, result.getMeasuredWidth(), result.getMeasuredHeight(),  false);
			BitmapDrawable backGround = new BitmapDrawable(_res, bmp);
			result.setBackgroundDrawable(backGround);
    	} else {
    		result.setBackgroundDrawable(null);
    	}
    	// Keeps the view for later background changes; a recycled view is kept only by the node
    	// it last showed.
    	info._view = result;
    	viewHolder._node = info;
    	
    	// Must run after the row is fully assembled so the measured width includes the indents.
    	updateTreeViewWidth(result);
    	
    	return result;
    }
    
    
    private void updateTreeViewWidth(View itemView) {
    	
    	itemView.measure(0, 0);	// ビューの幅を更新
		// The tree view is widened only when this row is wider than every earlier one; it never
		// shrinks.
		if( this.maxWidth < (itemView.getMeasuredWidth()  + CabinetDef.TREE_VIEW_WIDTH_MARGIN) ) {
			this.maxWidth = itemView.getMeasuredWidth() + CabinetDef.TREE_VIEW_WIDTH_MARGIN;

	        WindowManager windowManager = (WindowManager)CmUtils.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	        Display disp = windowManager.getDefaultDisplay();
	        Point outSize = new Point();
	        disp.getSize(outSize);
	        ViewGroup.LayoutParams params = _treeView.getLayoutParams();
        	params.width = this.maxWidth;
        	_treeView.setLayoutParams(params);
    		_treeView.requestLayout();
		}
    }
    
    public boolean setSelectedItem( T selectedItem ) {
    	
    	boolean result = false;
    	
    	// Returns true only when the selection changed.
    	if( _selectedItem == null ? selectedItem != null : !_selectedItem.equals( selectedItem) ) {
    		
        	result = true;
        		
        		// The old row loses its background and activated text, and its icon image is shown
        		// again instead of the selected icon image.
        		TreeNode old = _objectToNodeMap.get( _selectedItem );
        		if( old != null && old._view != null ) {
    				old._view.setBackgroundResource(0);
    				View selectedText = old._view.findViewWithTag("FolderTreeViewFragment.titleText");
    				if( selectedText != null ) selectedText.setActivated(false);
    				View selectedImgView = old._view.findViewWithTag("FolderTreeViewFragment.selectedIconImage");
    				if( selectedImgView != null ) selectedImgView.setVisibility(View.INVISIBLE);
    				View imgView = old._view.findViewWithTag("FolderTreeViewFragment.iconImage");
    				if( imgView != null ) imgView.setVisibility(View.VISIBLE);
    			}
             	_selectedItem = selectedItem; 
            	
        		// The new row gets the scaled selection bitmap, activated text and the selected
        		// icon image.
        		TreeNode node = _objectToNodeMap.get( _selectedItem );
            	if( node != null && node._view != null ) {
      			
        			node._view.measure(0, 0);
        			Bitmap bmp = Bitmap.createScaledBitmap(_selectedBackGround, node._view.getMeasuredWidth(), node._view.getMeasuredHeight(),  false);
        			BitmapDrawable backGround = new BitmapDrawable(_res, bmp);
        			node._view.setBackgroundDrawable(backGround);
   				
        			View selectedText = node._view.findViewWithTag("FolderTreeViewFragment.titleText");
        			if( selectedText != null ) selectedText.setActivated(true);
        			View selectedImgView = node._view.findViewWithTag("FolderTreeViewFragment.selectedIconImage");
        			if( selectedImgView != null ) selectedImgView.setVisibility(View.VISIBLE);
        			View imgView = node._view.findViewWithTag("FolderTreeViewFragment.iconImage");
        			if( imgView != null ) imgView.setVisibility(View.INVISIBLE);
        			node._view.requestLayout();
            	}
        		
            	// When the old or new item has no node, its row was not restyled here, so a full
            	// refresh lets getView apply the look; deselecting with null always takes this
            	// path.
            	if( old == null || node == null ) {
            		// 表示していない範囲の選択、選択解除があった場合
            		notifyDataSetChanged();
            	}
        	
        }
    	
    	return result;
    }

    private void addLineView(View lineView) {
    	_lineViews.add(lineView);
    }
    
    private View getLineView() {
    	// Reuses a pooled indent view when one exists, otherwise creates a plain View.
    	return _lineViews.isEmpty() ? new View(this.getContext()) : _lineViews.remove();
    }

    private void buildTree() {
    	assert(_sourceList != null);
    	// Nodes from before are dropped; expanded state carries over only through the static path
    	// map.
    	_objectToNodeMap.clear();
    		
    	_root._childNodes.clear();
    	// Only top-level items start the walk; each one loads its expanded subtree.
    	for (T t : _sourceList) {
			_root._childNodes.add(loadChildNodes(t, null, 0));
		}
    }

    void saveTreeExpandedState() {
    	// Replaces every saved entry with the state of every loaded node, so paths not loaded now
    	// lose their saved state.
    	_absPathToisExpandedMap.clear();

    	Set<T> keys = _objectToNodeMap.keySet();
		for (T t : keys) {
			CabinetTreeItem folderInfo = (CabinetTreeItem)t;
			_absPathToisExpandedMap.put(folderInfo.getUniquePath(), _objectToNodeMap.get(t)._isExpanded);
		}
    }

	private TreeNode loadChildNodes(T item, TreeNode parent, int depth) {
        TreeNode holder = new TreeNode(item, parent, depth);
        
        // Registered before its children, so every loaded item is in the map whatever its depth.
        _objectToNodeMap.put(item, holder);

        // Asked for every node, even collapsed ones, to learn whether it can be expanded.
        List<T> childItems = getChildObjects(item);
        holder._hasChildItems = childItems != null && !childItems.isEmpty();

    	// A saved state for the path wins over the default; a saved false keeps a default-expanded
    	// item closed.
    	Boolean isExpanded = _absPathToisExpandedMap.get(((CabinetTreeItem)item).getUniquePath());
    	if (isExpanded != null) {
    		holder._isExpanded = isExpanded;
    	} else {
    		holder._isExpanded = getIsExpandedByDefault(item);
    	}
        
        // Children are loaded eagerly only for expanded nodes; the others wait for
        // changeOpenState.
        if (holder._hasChildItems && holder._isExpanded) {
        	holder._isChildLoaded = true;
        	for (T childItem : childItems) {
        		TreeNode childNode = loadChildNodes(childItem, holder, depth + 1);
        		holder._childNodes.add(childNode);
    		}
        }
        return holder;
    }
    
    private void treeToList() {
    	// With A expanded over B and C, and D collapsed, the rows become A, B, C, D, and D's
    	// loaded children are left out.
    	if(!_targetList.isEmpty()) {
    		_targetList.clear();
    	}
    	recurseAddList(_root._childNodes);
    }
    
    private void recurseAddList(List<TreeNode> nodes) {
    	for (TreeNode n : nodes) {
			_targetList.add(n._targetObject);
			if (n._isExpanded) {
				recurseAddList(n._childNodes);
			}
		}
    }

   
    private void changeOpenState(TreeNode info, boolean expand) {
    	assert(info._isExpanded != expand);
    	
    	info._isExpanded = expand;
    	// Saved immediately, so a later buildTree restores this state.
    	_absPathToisExpandedMap.put( ((CabinetTreeItem)info._targetObject).getUniquePath(), expand);
    	if (expand) {
    		if (info._hasChildItems) {
    			// Children are loaded on the first expand only; later expands reuse the same
    			// nodes.
    			if (info._isChildLoaded == false) {
    				info._isChildLoaded = true;
    				List<T> childObjects = getChildObjects(info._targetObject);
    				if (childObjects != null) {
						for (T childObject : childObjects) {
							info._childNodes.add(loadChildNodes(childObject, info, info._depth + 1));
						}
					}
    			}
    			// Child rows are inserted right after the item's row. When the item is not
    			// visible, indexOf gives -1 and the iterator starts at the head, but
    			// notifyDataSetChanged below rebuilds the rows from the tree anyway.
    			int index = _targetList.indexOf(info._targetObject);
    			insert(info._childNodes, _targetList.listIterator(index + 1));
    		}
    	} else {
    		int index = _targetList.indexOf(info._targetObject);
            // Descendants that are still expanded are removed too, because their rows follow this
            // item's row contiguously.
            remove(info._childNodes, _targetList.listIterator(index + 1));
    	}
    	notifyDataSetChanged();
    }

	private void remove(ArrayList<TreeNode> nodes, ListIterator<T> listIterator) {
    	// Walks the same pre-order shape that recurseAddList produced, removing one row per node.
    	for (TreeNode node : nodes) {
    		listIterator.next();
    		listIterator.remove();
			if (node._isExpanded) {
				remove(node._childNodes, listIterator);
			}
		}
	}

    private void insert(List<TreeNode> nodes, ListIterator<T> listIterator) {
        for (TreeNode node : nodes) {      
            // ListIterator.add inserts before the cursor and moves past it, so the rows land in
            // pre-order sequence after the parent.
            listIterator.add(node._targetObject);
            if (node._isExpanded) {
                insert(node._childNodes, listIterator);
            }
        }
    }

    
    
    
}
