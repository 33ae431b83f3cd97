/*
 * Backs a thumbnail list: it keeps items in an ordered list, tells a weakly held listener about
 * adds, inserts, removals and moves, and supplies thumbnails to item containers. A thumbnail
 * already available through getThumbnail is applied at once; otherwise _updateThumbnail runs in
 * the background. A purged container is reloaded on the UI thread by way of a background task.
 * Subclasses provide the thumbnail fetch, update and apply steps and the label update.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * サムネイル一覧用のアダプタ
 */
abstract class NtItemListAdapter<T> {

    private ArrayList<T> m_items = new ArrayList<T>();

    // 内部表示用インデックスのベース.
    protected int m_baseIndex = 0;

    // アイテム変更通知のリスナー
    private WeakReference<NtItemListListener> m_listener = null;

    public NtItemListAdapter(Context context) {
    }

    public void destroy() {
        // The listener is dropped before the list is cleared, so clearing sends no notification.
        removeItemListener();
        m_items.clear();
    }

    public void setItemListener(NtItemListListener l) {
        // Only a weak reference is kept, so the caller must hold the listener elsewhere; once it
        // is collected, notifications stop without error.
        m_listener = new WeakReference<NtItemListListener>(l);
    }

    public void removeItemListener() {
        if(m_listener != null) m_listener.clear();
        m_listener = null;
    }


    protected void initBaseIndex(int baseIndex) {
        m_baseIndex = baseIndex;
    }

    protected int getBaseIndex(NtNoteController note) {
        return 1;
    }

    /**
     * NtItemListItemContainer を伴った View を取得する.
     *
     * @param position ListView を埋めるViewのポジション.
     * @param parent ListView の親View.
     * @return ListViewを埋めるためのViewコンテナ. 都度作って返す
     */
    public NtItemListItemContainer getItemView(int position, ViewGroup parent) {
        return new NtItemListItemContainer(parent.getContext(), position);
    }


    public void holderInitialize(NtItemListItemContainer.Holder<T> holderItems) {
    }


    boolean toItemLoaded(NtItemListItemContainer item) {
        // The container reads from the live item list; when loading fails, the holder is not
        // initialized.
        if(item.load(this, m_items) == false) return false;
        holderInitialize(item.getHolder());

        return true;
    }

    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
        return m_items.get(position);
    }

    public int getCount() {
        return m_items.size();

    }

    public int getPosition(T item) {
        // Returns the index of the first equal item, or -1 when absent.
        return m_items.indexOf(item);

    }

    public void setThumbnail(final NtItemListItemContainer convertView) {
        if(convertView != null) {
            if(convertView.isPurged()) {
                final CmTaskManager cm = CmTaskManager.getInstance();
                final NtItemListAdapter<T> adapter = this;
                // A background task posts straight back to the UI thread, so the reload runs later
                // on the UI thread, not within this call.
                cm.requestRunOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        cm.safeRunOnUIThread(new Runnable() {

                            @Override
                            public void run() {
                                convertView.load(adapter, m_items);
                            }
                        });
                    }
                });
            } else {
                // An unpurged container just refreshes its holder's thumbnail.
                NtItemListItemContainer.Holder<T> holder = convertView.getHolder();

                setThumbnail(holder);
            }

        }
    }

    public void setThumbnail(final NtItemListItemContainer.Holder<T> holder) {
        if(holder != null) {
            Blob thumbnailImage = holder != null ? getThumbnail(holder.item) : null;
            setThumbnail(holder, thumbnailImage);
        }
    }

    public void setThumbnail(final NtItemListItemContainer.Holder<T> holder, Blob thumbnailImage) {

        // The background task only calls _updateThumbnail; it does not apply an image to this
        // holder itself.
        if(thumbnailImage == null) {
            // サムネイルが無ければバックグラウンドで更新する
            CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    _updateThumbnail(holder.item);
                }
            });
        } else {
            // Applied on the calling thread.
            _setThumbnail(holder, thumbnailImage);
        }
    }


    /* dipからpixelへ */
    protected int dpToPx(int dp) {
        NtEditorWindowController modifiedWindowController = NtEditorWindowController.getInstance();
        Resources resources = modifiedWindowController.getEditorPage().getResources();

        // applyDimension multiplies by the display density and the cast truncates; e.g. 10 dp at
        // density 1.5 gives 15 px, and 7 dp at 1.5 gives 10 (10.5 truncated). Needs the editor
        // window controller's page to exist.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public void add(T item, boolean notification) {
        // The size before adding is the new item's index; e.g. with 3 items the listener is told
        // 3.
        int position = m_items.size();
        m_items.add(item);
        if(m_listener == null || notification == false) return;

        NtItemListListener l = m_listener.get();
        if(l != null) l.itemAdded(position);
    }

    public void addAll(Collection<? extends T> collection, boolean notification) {
        // Index of the first added item; an empty collection still notifies, with the current
        // size.
        int position = m_items.size();
        m_items.addAll(collection);
        if(m_listener == null || notification == false) return;

        NtItemListListener l = m_listener.get();
        if(l != null) l.itemAddedAll(position);

    }

    public void insert(T object, int index, boolean notification) {
        // index must be 0 to size, else ArrayList throws before any notification.
        m_items.add(index, object);
        if(m_listener == null || notification == false) return;

        NtItemListListener l = m_listener.get();
        if(l != null) l.itemInserted(index);
    }

    public void remove(T object, boolean notification) {
        // Removes the first equal occurrence; if object is absent, indexOf gives -1 and remove(-1)
        // throws.
        int position = m_items.indexOf(object);
        m_items.remove(position);
        if(m_listener == null || notification == false) return;

        NtItemListListener l = m_listener.get();
        if(l != null) l.itemRemoved(position);
    }

    public void move(int from, int to, boolean notification) {
        // to is an index in the list after removal; e.g. [A,B,C,D] with move(0, 2) gives
        // [B,C,A,D]. The inner steps are silent, so the listener sees a single itemMoved.
        T item = m_items.get(from);
        remove(item, false);
        insert(item, to, false);
        if(m_listener == null || notification == false) return;

        NtItemListListener l = m_listener.get();
        if(l != null) l.itemMoved(from, to);
    }

    protected abstract void _updateThumbnail(T param);
    protected abstract Blob getThumbnail(T param);
    protected abstract void _setThumbnail(NtItemListItemContainer.Holder<T> thumbnail, Blob updateImage);
    public abstract void updateLabel(NtItemListItemContainer convertView);

    /**
     * The boolean results of these callbacks are not read by this adapter.
     */
    interface NtItemListListener {
        public boolean itemAdded(int position);
        public boolean itemAddedAll(int position);
        public boolean itemInserted(int index);
        public boolean itemRemoved(int position);
        public boolean itemMoved(int from, int to);
        public void onScrollViewScrollChanged(int scrollState, int firstVisibleItem, int visibleItemCount, int totalItemCount);
        public void onScrollViewSizeChanged(int w, int h, int oldw, int oldh);
    }
}
