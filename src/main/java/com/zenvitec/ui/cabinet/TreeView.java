/*
 * Extends ListView with two drag modes and click forwarding. Item clicks are turned into the
 * adapter's item and passed to an OnTreeItemClickListener. One drag starts inside the list with
 * startDrag and then runs on this view's own touch events. The other is fed by the note list
 * through the ByNoteList methods. In both modes, a pointer near the top or bottom edge
 * auto-scrolls the list, and each move reports the start position, the row under the pointer and a
 * damped horizontal offset to the drag listener. Only the in-list drag moves a translucent folder
 * thumbnail in its own window. Drag state lives in fields shared between these calls.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvitec.noteanytime.R;

import java.util.ArrayList;

/**
 * キャビネット用のTreeView.
 */
public class TreeView extends ListView {

    /** アイテムクリック時のイベントを通知するためのリスナ */
    private OnTreeItemClickListener _lisner;

    /** TreeView 用アダプタ */
    private TreeAdapter<?> _treeAdapter;

    /**
     * Kept so the drag thumbnail and the window manager can be created from it.
     */
    private Context _context;

    private WindowManager _windowManager;

    /**
     * Floating thumbnail for the in-list drag: added as a window in startDrag, moved in
     * duringDrag, removed in stopDrag.
     */
    private ImageView _dragImageView;

    /**
     * Window parameters for the thumbnail; updateLayoutParams rewrites x and y on every move, and
     * the other fields stay as initLayoutParams set them.
     */
    private android.view.WindowManager.LayoutParams _layoutParams;

    /**
     * Adapter position the in-list drag started from; stopDrag resets it to -1, so the note-list
     * path reports -1 unless an in-list drag is also active.
     */
    private int _positionFrom = -1;

    /**
     * Receives drag progress and drops; every call site checks it for null, so a drag without a
     * listener still scrolls and moves the thumbnail.
     */
    FolderTreeViewFragment.TreeViewDragListener _dragListener;

    /**
     * True from a successful startDrag until stopDrag; while set, onTouchEvent consumes move, up
     * and cancel events instead of passing them to ListView.
     */
    boolean _dragging = false;

    /**
     * Horizontal scroll offset given to startDrag; it is subtracted from the thumbnail x and added
     * to the offset sent to the listener.
     */
    private int _scrollX;

    /**
     * Set by startDragByNoteList and cleared by either stopDragByNoteList; the note-list move and
     * stop methods do nothing while it is false.
     */
    boolean _draggingByNoteList = false;

    /**
     * x of the first move in the current drag, the origin for the horizontal offset; 0 means
     * unset, so a move at exactly x = 0 leaves it unset and the next move sets it.
     */
    private int _originPoint = 0;

    /**
     * コンストラクタ.
     *
     * @param context
     *            Android Context
     * @param attrs
     *            属性値
     */
    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        // The thumbnail is built once here, starts hidden, and is reused for every drag.
        _dragImageView = new ImageView(_context);
        _dragImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _dragImageView.setImageResource(R.drawable.cabinet_thumb_folder);
        _dragImageView.setAlpha(0.5f);
        _dragImageView.setBackgroundResource(0);
        _dragImageView.setAdjustViewBounds(true);
        // Together with adjustViewBounds this caps the image height at NORMAL_THUMBNAIL_HIGHT
        // while keeping its aspect ratio.
        _dragImageView.setMaxHeight(CabinetDef.NORMAL_THUMBNAIL_HIGHT);
        _dragImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        _dragImageView.setVisibility(GONE);
        // The layout params must exist before startDrag passes them to addView.
        initLayoutParams();

        _windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        // リスト項目の分割線の幅を０に。
        setDividerHeight(0);

        // アイテムクリック時はカスタムリスナ OnTreeItemClickListener に通知する
        super.setOnItemClickListener( new android.widget.AdapterView.OnItemClickListener(){

            // Nothing is forwarded until setTreeAdapter has run; after that _lisner is used
            // without a null check, so setOnTreeItemClickListener must be called before the first
            // click.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if( _treeAdapter != null ) {

                    Object object = (Object)_treeAdapter.getItem(position);

                    assert( object != null );

                    _lisner.onItemClick(parent, view, object, position);

                }
            }
        });
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *                Androidコンテキスト
     */
    public TreeView(Context context) {
        // Delegates with no attributes, so the same setup applies.
        this(context, null);
    }

    // ------------------------------------------------------------------------------------------
    // アイテムクリック関連メソッド
    // ------------------------------------------------------------------------------------------

    /**
     * ユーザがアイテムを選択した時の処理通知を受け取るリスナを設定する.
     * <p>
     * {@link OnTreeItemClickListener#onItemClick(AdapterView, View, Object, int)}
     * を参照。
     * <p>
     *
     * @param listener
     *            ユーザがアイテムを選択した時の処理通知を受ける {@link OnTreeItemClickListener}
     *            インスタンス
     */
    public void setOnTreeItemClickListener(OnTreeItemClickListener listener) {
        _lisner = listener;
    }

    // ------------------------------------------------------------------------------------------
    // ANDROID内部メソッド
    // ------------------------------------------------------------------------------------------

    /**
     * データ用 {@link TreeAdapter} クラスを設定する.
     *
     * @param adapter
     *                {@link ListView#setAdapter(ListAdapter)}を参照。
     */
    public void setTreeAdapter(TreeAdapter<?> adapter) {
        // The adapter must not be null: it gets a back reference to this view before being
        // installed, and clearOnDraggingBackground later calls it through this field.
        _treeAdapter = adapter;
        _treeAdapter.setTreeView(this);
        super.setAdapter(_treeAdapter);
    }

    // ------------------------------------------------------------------------------------------
    // ANDROIDライフサイクルメソッド
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed only while an in-list drag is active; otherwise they reach ListView
        // so normal scrolling and clicks work. CANCEL and OUTSIDE end the drag without a drop, UP
        // ends it with one, and DOWN always falls through.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            if (duringDrag(event)) {
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            if (stopDrag(event, false)) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (stopDrag(event, true)) {
                return true;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }

    // ------------------------------------------------------------------------------------------
    // 公開用メソッド
    // ------------------------------------------------------------------------------------------
    /**ノートリストを用いたドラッグアンドドロップ */
    void startDragByNoteList(){
        // Only raises the flag; this path shows no thumbnail and does not touch _positionFrom.
        _draggingByNoteList = true;
    }

    /**
     * Coordinates come from the note list. Only y is shifted into this view by the top of its
     * visible rectangle; x keeps its given value and is only compared to the right edge. Nothing
     * happens when x lies right of the visible right edge.
     */
    void duringDragByNoteList(int x, int y, boolean isDisplayLine, NoteListViewFragment.Item duringItem){
        if(_draggingByNoteList){
            // ドラッグする前に自分が表示されている座標を取得する
            Rect r = new Rect();
            getGlobalVisibleRect(r);

            // 自分の座標系に変換する
            // ____> X
            // |    +--------+
            // |    |        |
            // V Y  |        |
            //      |        |
            //      +--------+
           y = y - r.top;

            if(x - r.right <= 0){ // エリア内の場合のみ

               // Worked case with height 900: line1 = 100 and line2 = 225. y = 50 gives dx = -25,
               // y = 150 gives -8, y = 700 gives 8, y = 850 gives 25, and y between 225 and 675
               // gives 0, so no scroll.
               int middle = getHeight() / 2;
               int dx = 0;
               int line1 = getHeight() / 9; // 縦の1/9の領域で高速スクロール
               int line2 = getHeight() / 4; // 縦の1/4の領域で低速スクロール
               if (y < line2) {
                   if (y < line1){
                       dx = -25;
                   }else{
                       dx = -8;
                   }
               } else if (y > getHeight() - line2) {
                   if (y > getHeight() - line1){
                       dx = 25;
                   }else{
                       dx = 8;
                   }
               }
               if (dx != 0) {
                   // Finds the row at the vertical middle. If that point falls in a gap, it
                   // retries one divider plus one folder icon lower. setSelectionFromTop then
                   // moves that row by -dx, so a negative dx shows earlier rows.
                   int position = pointToPosition(0, middle);
                   if (position == AdapterView.INVALID_POSITION) {
                       position = pointToPosition(0, middle + getDividerHeight() + CabinetDef.FOLDER_TREE_ICON_SIZE);
                   }
                   View view = getChildByIndex(position);
                   if (view != null) {
                       setSelectionFromTop(position,  view.getTop() - dx);
                   }
               }

               if(_originPoint == 0){
                   _originPoint = x;
               }
               // Worked case: origin 100, x = 500, width 300 gives 400, capped to 300 and halved
               // to 150. Only rightward distance is capped; a leftward drag gives a negative value
               // that is halved but not capped.
               int draggedDistance = x - _originPoint;
               int MAX_X_SPAN = getWidth();
               if (draggedDistance > MAX_X_SPAN) {
                   draggedDistance = MAX_X_SPAN;
               }
               draggedDistance /= 2;
               if (_dragListener != null) {
                   // isDisplayLine and duringItem are passed through unchanged.
                   _dragListener.onDuringDrag(_positionFrom, pointToPosition(x, y), _scrollX + draggedDistance, y, isDisplayLine,duringItem);
               }
            }
        }
    }
    /**
     * Ends a note-list drag of a folder: reports the drop with the row under the pointer (y
     * converted as in the move path), then clears the flag and origin so the next drag starts
     * fresh.
     */
    void stopDragByNoteList(CabinetTreeItem fromFolder, int x, int y) {
        if(_draggingByNoteList){
            // ドラッグする前に自分が表示されている座標を取得する
            Rect r = new Rect();
            getGlobalVisibleRect(r);
            // 自分の座標系に変換する
            // ____> X
            // |    +--------+
            // |    |        |
            // V Y  |        |
            //      |        |
            //      +--------+
           y = y - r.top;
           if (_dragListener != null) {
               _dragListener.onStopDrag(fromFolder, pointToPosition(x, y), x, y);
           }
           _draggingByNoteList = false;
           _originPoint = 0;
        }
    }

    /**
     * Same as the folder overload, but the drop carries a drive ID and a list of document IDs.
     */
    void stopDragByNoteList(String fromDriveId, ArrayList<String> fromDocIds, int x, int y) {
        if(_draggingByNoteList){
            // ドラッグする前に自分が表示されている座標を取得する
            Rect r = new Rect();
            getGlobalVisibleRect(r);
            // 自分の座標系に変換する
            // ____> X
            // |    +--------+
            // |    |        |
            // V Y  |        |
            //      |        |
            //      +--------+
           y = y - r.top;
           if (_dragListener != null) {
               _dragListener.onStopDrag(fromDriveId, fromDocIds, pointToPosition(x, y), x, y);
           }
           _draggingByNoteList = false;
           _originPoint = 0;
        }
    }

    /**
     * Returns false, and starts nothing, when a drag is already running or the position is
     * negative (outside the list). _positionFrom and _scrollX are stored before the position
     * check. The event argument is not read.
     */
    boolean startDrag(MotionEvent event, int position, int scrollX) {
        if (_dragging) {
            return false;
        }
        // ドラッグ元のゾーンを確認
        _positionFrom = position;
        _scrollX = scrollX;

        if( _positionFrom < 0 ) {

            // カーソルがリストの範囲外
            return false;
        }

        // IllegalStateException from addView, as when the view is already attached, is swallowed,
        // and the drag still begins.
        try {
            _windowManager.addView(_dragImageView, _layoutParams);
        } catch( IllegalStateException e ) {
            // windowManager.addView() の例外は無視する
        }

        _dragging = true;
        return true;
    }

    /**
     * Uses this view's own touch coordinates. The edge auto-scroll matches the note-list path, but
     * scrolling starts only once 500 ms have passed since the touch went down.
     */
    private boolean duringDrag(MotionEvent event) {
        // ドラッグ中以外は何もしない
        if (!_dragging) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();

        int middle = getHeight() / 2;
        int dx = 0;
        int line1 = getHeight() / 9; // 縦の1/9の領域で高速スクロール
        int line2 = getHeight() / 4; // 縦の1/4の領域で低速スクロール
        // タッチしてから0.5秒経過するまではスクロールしない
        if(event.getEventTime() - event.getDownTime() < 500){
            dx = 0;
        } else if (y < line2) {
            if (y < line1){
                dx = -25;
            } else {
                dx = -8;
            }
        } else if (y > getHeight() - line2) {
            if (y > getHeight() - line1){
                dx = 25;
            } else {
                dx = 8;
            }
        }
        if (dx != 0) {
            int position = pointToPosition(0, middle);
            if (position == AdapterView.INVALID_POSITION) {
                position = pointToPosition(0, middle + getDividerHeight() + CabinetDef.FOLDER_TREE_ICON_SIZE);
            }
            View view = getChildByIndex(position);
            if (view != null) {
                setSelectionFromTop(position,  view.getTop() - dx);
            }
        }

        // The thumbnail is made visible on each move; the GONE branch runs only for a negative
        // height.
        if (_dragImageView.getHeight() < 0) {
            _dragImageView.setVisibility(GONE);
        } else {
            _dragImageView.setVisibility(VISIBLE);
        }

        if(_originPoint == 0){
            _originPoint = x;
        }

        // Same damped horizontal offset as the note-list path: rightward distance is capped at the
        // view width, then halved.
        int draggedDistance = x - _originPoint;
        int MAX_X_SPAN = getWidth();
        if (draggedDistance > MAX_X_SPAN) {
            draggedDistance = MAX_X_SPAN;
        }
        draggedDistance /= 2;

        // Thumbnail x example: x = 400, origin 100, width 800 gives an offset of 150; with
        // _scrollX = 20 the window x is 230, then updateLayoutParams moves it left by half the
        // thumbnail height. Rightward of the origin, the thumbnail moves at half the finger's
        // speed.
        updateLayoutParams( x - draggedDistance - _scrollX, y );
        _windowManager.updateViewLayout(_dragImageView, _layoutParams);
        if (_dragListener != null) {
            // The listener gets _scrollX plus the halved offset; this path always passes
            // isDisplayLine = true and no item.
            _dragListener.onDuringDrag(_positionFrom, pointToPosition(x, y), _scrollX + draggedDistance, y, true, null);
        }
        return true;
    }

    /**
     * ドラッグを停止する.
     *
     * @param event MotionEvent
     * @param isDrop ドロップを伴う場合は true
     * @return ドラッグをしていた場合は true、そうでない場合は false
     */
    private boolean stopDrag(MotionEvent event, boolean isDrop) {
        // Returning false lets ListView handle the event when no in-list drag is running.
        if (!_dragging) {
            return false;
        }

        // ドロップを伴う場合のみ、ドロップの処理を行う
        if ((isDrop == true) && (_dragListener != null)) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The drop is reported before cleanup, so the listener still sees the original
            // _positionFrom.
            _dragListener.onStopDrag(_positionFrom, pointToPosition(x, y), x, y);
        }

        // The thumbnail window is removed before the flags are cleared; every field goes back to
        // its idle value so the next startDrag begins fresh.
        _windowManager.removeView(_dragImageView);
        _dragging = false;
        _dragImageView.setVisibility(GONE);
        _originPoint = 0;
        _positionFrom = -1;
        return true;
    }

    void clearOnDraggingBackground() {
        // Requires setTreeAdapter to have been called, since _treeAdapter is used directly.
        _treeAdapter.clearOnDraggingBackground();
    }

    View getChildByIndex(int index) {
        // Converts an adapter position to a child index among the visible rows; for an off-screen
        // position or INVALID_POSITION the index is out of range and getChildAt gives null.
        return getChildAt(index - getFirstVisiblePosition());
    }

    /**
     * The window is neither focusable nor touchable, so touches keep reaching the list underneath;
     * it keeps the screen on while shown and uses a translucent format so the 0.5 alpha shows.
     */
    private void initLayoutParams() {
        _layoutParams = new WindowManager.LayoutParams();
        _layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        _layoutParams.height = LayoutParams.WRAP_CONTENT;
        _layoutParams.width = LayoutParams.WRAP_CONTENT;
        _layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                ;
        _layoutParams.format = PixelFormat.TRANSLUCENT;
        _layoutParams.windowAnimations = 0;
    }

    private void updateLayoutParams( int x, int y ) {
        // Shifts left by half of NORMAL_THUMBNAIL_HIGHT, the cap on the image height, so x lands
        // near the middle of the image.
        _layoutParams.x = x - (CabinetDef.NORMAL_THUMBNAIL_HIGHT/2);
        _layoutParams.y = y;
    }

    /**
     * Item クリック時の処理通知を受け取るためのリスナ.
     * {@link TreeView} 専用のものである。
     * @note
     * {@link OnItemClickListener} と異なり、アイテムとして CabinetTreeItem オブジェクト
     * を受け取ることができる。
     */
    public interface OnTreeItemClickListener {
        /**
         * アイテムをクリックした時に呼び出される。
         *
         * @param parent クリックされたAdapterView
         * @param view クリックされた対象
         * @param treeItem CabinetTreeAdapter における、CabinetTreeItem オブジェクト
         * @param position アダプタ内の、treeItem の位置
         * @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
         */
        void onItemClick(AdapterView<?> parent, View view, Object treeItem, int position);
    }
}
