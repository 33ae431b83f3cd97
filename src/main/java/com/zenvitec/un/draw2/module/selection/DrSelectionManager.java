/*
 * Keeps the active selections of a drawing overlay and draws and removes what each one shows on
 * screen: element highlights, a rasterized snapshot image, group frames, and a rubber band frame
 * with extra handles. Public mutators check their arguments on the calling thread, then hand the
 * work to DrUtApplicationUtility.performActionOnMainThread. There, usually under the manager's
 * monitor and then the selection's, the private helpers addSelection_, removeSelection_,
 * updateSelection_, repaintSelection_ and editSelection_ do the drawing. Two maps are shared:
 * selection uid to selection, and element uid to the selection that owns the element, which the
 * package-level notify methods keep in step. After destroy sets m_closed, the public methods that
 * check it log an error and return early.
 */
package com.zenvitec.un.draw2.module.selection;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrHighlightProcess;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * データ管理：手描き選択管理クラス
 */
public class DrSelectionManager
{
    /**
     * Source of settings, layer ids, pen styles, display zoom and the group manager used by every
     * drawing helper; destroy sets it to null.
     */
    private DrModuleContext                     m_context;

    /**
     * Entries are put only after addSelection_ has given the selection its uid. Entries are taken
     * out before removeSelection_ runs, because removeSelection_ sets the uid to null and the key
     * could no longer be read.
     */
    private HashMap<DrUtId,DrSelection>         m_selectionMap;                 // <<key = selection's uid, value = DrSelection>>
    /**
     * Each element uid maps to at most one selection. addSelection_ skips an element that is
     * already mapped, and notifyElementAddedToSelection keeps the first owner when a different
     * selection claims the same element.
     */
    private HashMap<DrUtId,DrSelection>         m_elementSelectionMap;          // <<key = element's uid, value = DrSelection that element belongs to>>
    /**
     * Stamps a fresh uid on each selection as addSelection_ activates it; the constructor hands it
     * the prefix.
     */
    private DrUtIdGenerator                     m_idGenerator;

    /**
     * Stays null until setUpdatedSelectionIds is called, and updateSelection_ appends only when a
     * list is set. The list object is the caller's: the manager only appends to it, the getter
     * returns that same reference, and destroy clears and drops it.
     */
    private List<DrUtId>                        m_updatedSelectionIds;
    /**
     * Same contract as m_updatedSelectionIds, filled by removeSelection_ with the uid each
     * selection had just before it was cleared.
     */
    private List<DrUtId>                        m_removedSelectionIds;

    /**
     * Set once by destroy and never reset. The runnables test it again when they run, because
     * destroy can happen between posting the work and running it.
     */
    private boolean                             m_closed;


    //==============================================================================
    //==============================================================================
    // public :
    //==============================================================================
    //==============================================================================

    // ----------------------------------------------------------------------
    // 生成
    //
    public DrSelectionManager(DrModuleContext context)
    {
        // Uses prefix 0 for the generated selection ids.
        this(context,0);
    }

    /**
     * Both id lists start as null, so nothing is recorded until the setters supply lists.
     */
    public DrSelectionManager(DrModuleContext context,long prefix)
    {
        m_context = context;

        m_idGenerator = new DrUtIdGenerator();
        m_idGenerator.setPrefix(prefix);

        m_selectionMap = new HashMap<DrUtId,DrSelection>();
        m_elementSelectionMap = new HashMap<DrUtId,DrSelection>();
    }

    // ----------------------------------------------------------------------
    // 破棄
    //
    protected void finalize() throws Throwable
    {
        // Calls destroy only if it has not already run; super.finalize sits in finally so it still
        // runs if destroy throws.
        try{
            if( !m_closed ){
                destroy();
            }
        }finally{
            super.finalize();
        }
    }

    // ----------------------------------------------------------------------
    // 取得・設定
    //
    // ・選択がない時は false を返す。
    public boolean hasSelection()
    {
        // A closed manager reports false, the same answer as an open manager with no selections.
        if( m_closed ){
            DrUtLogger.error(0, null);// オブジェクト破棄済みエラー
            return false;
        }

        return ( m_selectionMap.size() > 0 );
    }

    // ・現在ある選択の数を返す。
    // ・選択がない場合は、0 を返す。
    public int selectionCount()
    {
        // A closed manager reports 0, so callers cannot tell it apart from an empty one by this
        // value alone.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みエラー
            return 0;
        }

        return m_selectionMap.size();
    }

    // ・アップデートで変更された選択の ID リストを返す。
    // ・updateSelection, updateAllSelections のいずれかでアップデートされた ID が追加される。
    public List<DrUtId> updatedSelectionIds()
    {
        // Returns the stored reference, which may be null if no list was set; it is neither copied
        // nor cleared here.
        return m_updatedSelectionIds;
    }

    public void setUpdatedSelectionIds(List<DrUtId> value)
    {
        // Passing null stops recording of updated ids; passing a list makes later updateSelection_
        // calls append to it.
        m_updatedSelectionIds = value;
    }

    // ・削除された選択の ID リストを返す。
    // ・選択の削除時に、削除された選択の ID が追加される。
    public List<DrUtId> removedSelectionIds()
    {
        // Returns the stored reference, which is null until setRemovedSelectionIds supplies a
        // list.
        return m_removedSelectionIds;
    }

    public void setRemovedSelectionIds(List<DrUtId> value)
    {
        // Passing null stops recording of removed ids in removeSelection_.
        m_removedSelectionIds = value;
    }

    // ----------------------------------------------------------------------
    // 選択の管理（追加と削除）
    //
    public void addSelection(final DrSelection selection)
    {
        // These checks only reject a call up front; the add itself is done by the runnable passed
        // to performActionOnMainThread.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みのため選択の追加失敗
            return;
        }
        if( selection == null ){

            DrUtLogger.error(1, null);// null DrSelection は許可しない
            return;
        }

        // Captured so the anonymous Runnable can lock this instance and call its private helpers.
        final DrSelectionManager manager = this;

        // メインスレッドで処理を行う
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                // The manager monitor is taken before the selection's. The other runnables that
                // hold both locks take them in the same order.
                synchronized( manager ){

                    // destroy may have closed the manager after the outer check, so the maps may
                    // already be null here.
                    if( m_closed ){
                        return;
                    }

                    // An active selection already belongs to a manager; adding it again would draw
                    // its highlights and rubber band a second time.
                    if( selection.isActive() ){

                        // 対象選択が既に Active 状態で追加された
                        DrUtLogger.error(2, null);// 呼び出し側の処理が悪い。
                    }else if( selection.elementCount() == 0 ){

                        // 要素なしの選択が追加された
                        DrUtLogger.error(3, null);// 呼び出し側の処理が悪い。
                    }else{

                        synchronized( selection ){

                            // addSelection_ assigns the new uid, so this call must come before the
                            // put below. Putting first would key the map with the old or null uid.
                            manager.addSelection_(selection);
                        }

                        // The key is the uid that addSelection_ has just generated.
                        m_selectionMap.put(selection.uid(), selection);
                    }
                }
            }
        });
    }

    // assert : selection が指す DrSelection は、Active な状態であること。
    public void removeSelection(final DrSelection selection, final boolean destroy)
    {
        // Expects a selection that is active; an inactive one is logged and left alone inside the
        // runnable.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みのため選択の削除失敗
            return;
        }
        if( selection == null ){

            DrUtLogger.error(1, null);// null DrSelection は許可しない
            return;
        }

        final DrSelectionManager manager = this;

        // メインスレッドで処理を行う
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // An inactive selection has no uid or decorations to remove.
                    if (!selection.isActive()){

                        // 対象選択が既に Deactive 状態で削除された
                        DrUtLogger.error(2, null);// 呼び出し側の処理が悪い。
                    }else{

                        // Removed by uid before removeSelection_ runs, because that method sets
                        // the uid to null.
                        m_selectionMap.remove(selection.uid());

                        synchronized( selection ){

                            // removeSelection_ takes highlights, image, group frames and rubber
                            // band off the layers, then marks the selection inactive; destroy is
                            // passed on to decide whether the selection itself is destroyed.
                            manager.removeSelection_(selection,destroy);
                        }
                    }
                }
            }
        });
    }

    // 指定のタッチに依存した選択をすべて削除する
    public void removeSelectionsForTouch(final DrOvTouch touch,final boolean destroy)
    {
        // Matches selections whose touch() is the same object as the given touch; equal but
        // distinct touch objects do not match.
        if( m_closed ){
            DrUtLogger.error(0, null);// オブジェクト破棄済みのため選択の削除失敗
            return;
        }
        if( touch == null ){
            DrUtLogger.error(1, null);// 引数 touch に null が指定された
            return;
        }

        final DrSelectionManager manager = this;

        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                if( m_closed ){
                    return;
                }

                // Matches are gathered first and removed in a second pass. Removing from
                // m_selectionMap while iterating its values would break the HashMap iterator.
                List<DrSelection> selections = new ArrayList<DrSelection>();

                Iterator<DrSelection> it = m_selectionMap.values().iterator();
                while( it.hasNext() ){

                    DrSelection selection = it.next();

                    // Reference comparison, so only the exact DrOvTouch instance counts.
                    if( selection.touch() == touch ){
                        selections.add(selection);
                    }
                }

                it = selections.iterator();
                while( it.hasNext() ){

                    DrSelection selection = it.next();
                    // Must precede removeSelection_, which clears the uid used as the key.
                    m_selectionMap.remove(selection.uid());

                    synchronized( selection ){
                        manager.removeSelection_(selection,destroy);
                    }
                }
            }
        });
    }

    /**
     * Tears down every selection on the overlay; destroy is passed to each removeSelection_ call.
     */
    public void removeAllSelectionsWithDestroy(final boolean destroy)
    {
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済み
            return;
        }

        final DrSelectionManager manager = this;

        // 全選択を取得して全削除
        // 削除した選択の ID は、removeSelection_ メソッド内で m_removedSelectionIds に追加される
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // Iterating the values is fine here because removeSelection_ never touches
                    // m_selectionMap. The map is cleared in one step afterwards, since the uids
                    // have been set to null by then.
                    Iterator<DrSelection> it = m_selectionMap.values().iterator();
                    while( it.hasNext() ){

                        DrSelection selection = it.next();

                        synchronized( selection ){

                            manager.removeSelection_(selection, destroy);
                        }
                    }
                    // Each removed uid has already been appended to m_removedSelectionIds, if a
                    // list is set, inside removeSelection_.
                    m_selectionMap.clear();
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 選択の操作：ID指定で選択を取得
    //
    //　assert : 返される DrSelection は、手描きオーバーレイ上(画面表示用の)に存在する（存在していた）選択
    public DrSelection getSelectionById(DrUtId selectionId)
    {
        // Returns null when the manager is closed, the id is null, or no active selection has that
        // uid.
        if( m_closed ){
            DrUtLogger.error(0, null);// オブジェクト破棄済みエラー
            return null;
        }

        if( selectionId == null ){
            DrUtLogger.error(1, null);// 引数 selectionId に null が指定された
            return null;
        }

        DrSelection selection = null;

        synchronized( this ){

            // The lock keeps this read from overlapping a main-thread runnable that is changing
            // the map.
            selection = m_selectionMap.get(selectionId);
        }

        return selection;
    }

    // 全ての選択を返すメソッド
    // assert : 返される DrSelection は、手描きオーバーレイ上(画面表示用の)に存在する（存在していた）選択
    public List<DrSelection> getAllSelections()
    {
        // Returns null only when closed. Otherwise it returns a new list, which is empty when
        // there are no selections, so callers can iterate it without a null check.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みのため、選択が取得できない
            return null;
        }

        List<DrSelection> selections = null;

        if( m_selectionMap.size() > 0 ){

            // A copy of the current values; later adds or removes do not change the returned list.
            selections = new ArrayList<DrSelection>(m_selectionMap.values());
        }else{

            selections = new ArrayList<DrSelection>();
        }

        return selections;
    }

    // ----------------------------------------------------------------------
    // 選択の操作：選択上の要素のID指定で選択を取得
    //
    //　assert : 返される DrSelection は、手描きオーバーレイ上(画面表示用の)に存在する（存在していた）選択
    public DrSelection getSelectionContainsElement(DrElement element)
    {
        // Finds the owner through the element-to-selection map rather than by scanning the
        // selections.
        if( m_closed ){
            DrUtLogger.error(0, null);// オブジェクト破棄済みエラー
            return null;
        }

        if( element == null ){
            DrUtLogger.error(1, null);// 引数 element に null が指定された
            return null;
        }
        // An element without a uid can never have been put in the map, so it cannot be looked up.
        if( element.uid() == null ){
            DrUtLogger.error(2, null);// オブジェクトに uid が設定されていない
            return null;
        }

        DrSelection selection = null;

        synchronized( this ){

            // Null means no active selection currently owns the element.
            selection = m_elementSelectionMap.get(element.uid());
        }

        return selection;
    }

    // ----------------------------------------------------------------------
    // 選択の操作：要素ID指定で選択を取得
    //
    //　assert : 返される DrSelection は、手描きオーバーレイ上(画面表示用の)に存在する（存在していた）選択
    public DrSelection getSelectionContainsElementWithId(DrUtId elementId)
    {
        // Same lookup as getSelectionContainsElement, but keyed directly by the element uid.
        if( m_closed ){
            DrUtLogger.error(0, null);// オブジェクト破棄済みエラー
            return null;
        }

        if( elementId == null ){
            DrUtLogger.error(1, null);// 引数 elementId に null が指定された
            return null;
        }

        DrSelection selection = null;

        synchronized( this ){

            selection = m_elementSelectionMap.get(elementId);
        }

        return selection;
    }

    // ----------------------------------------------------------------------
    // 選択の操作：タッチ ID で選択を取得
    //
    // assert : 返される list に含まれる DrSelection は、手描きオーバーレイ上(画面表示用の)に存在する（存在していた）選択
    public List<DrSelection> getSelectionsForTouch(DrOvTouch touch)
    {
        // Scans every selection and keeps those whose touch() is the same instance, so the cost
        // grows with the number of selections. The result is an empty list when none match and
        // null only on a closed manager or null touch.
        if( m_closed ){
            DrUtLogger.error(0, null);// オブジェクト破棄済みエラー
            return null;
        }

        if( touch == null ){
            DrUtLogger.error(1, null);// 引数 touch に null が指定された
            return null;
        }

        List<DrSelection> selections = null;

        synchronized( this ){

            selections = new ArrayList<DrSelection>();

            Iterator<DrSelection> it = m_selectionMap.values().iterator();
            while( it.hasNext() ){

                DrSelection selection = it.next();

                if( selection.touch() == touch ){

                    selections.add(selection);
                }
            }
        }

        return selections;
    }

    // ----------------------------------------------------------------------
    // 選択の操作：選択の更新
    //
    public void updateSelection(final DrSelection selection)
    {
        // Rebuilds the decorations of one active selection after its elements have changed.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みのため選択の更新失敗
            return;
        }
        if( selection == null ){

            DrUtLogger.error(1, null);// null 選択の更新は許可しない
            return;
        }

        final DrSelectionManager manager = this;

        // メインスレッドで処理を行う
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // An inactive selection has no decorations to rebuild.
                    if( !selection.isActive() ){

                        // 対象選択が既に Deactive 状態で更新された
                        DrUtLogger.error(2, null);// 呼び出し側の処理が悪い。
                    }else{

                        synchronized( selection ){

                            // An active selection that has lost all its elements is not rebuilt.
                            // It is removed from the map and destroyed through removeSelection_
                            // with destroy set to true.
                            if( selection.elementCount() > 0 ){

                                // Active な選択はそのまま更新
                                manager.updateSelection_(selection);
                            }else{

                                // 要素を持っていない Active な選択の場合は、選択を削除
                                m_selectionMap.remove(selection.uid());
                                // destroy is true here, so the emptied selection is destroyed as
                                // well as taken off the overlay.
                                manager.removeSelection_(selection,true);
                            }
                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 選択の操作：全選択の更新
    //
    public void updateAllSelections()
    {
        // Rebuilds every selection, and removes and destroys any selection left with no elements.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済み
            return;
        }

        final DrSelectionManager manager = this;

        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // Empty selections are collected and removed after the loop, so the map is not
                    // changed while its values are being iterated.
                    ArrayList<DrSelection> removeTargetSelections = new ArrayList<DrSelection>();

                    Iterator<DrSelection> it = m_selectionMap.values().iterator();
                    while( it.hasNext() ){

                        DrSelection selection = it.next();

                        // Each selection's lock is held only while it is examined or rebuilt.
                        synchronized( selection ){

                            if( selection.elementCount() > 0 ){

                                // Active な選択はそのまま更新
                                manager.updateSelection_(selection);
                            }else{

                                // 要素を持っていない Active な選択の場合は、選択を削除
                                removeTargetSelections.add(selection);
                            }
                        }
                    }

                    // The removals run after the scan; each one takes the uid out of the map
                    // before removeSelection_ clears it.
                    if( removeTargetSelections.size() > 0 ){

                        it = removeTargetSelections.iterator();

                        while (it.hasNext()){

                            DrSelection selection = it.next();

                            m_selectionMap.remove(selection.uid());
                            manager.removeSelection_(selection,true);
                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 選択の操作：選択上のエレメントのリペイントを行う。
    //
    public void repaintSelection(final DrSelection selection, final boolean surely)
    {
        // surely is forwarded as repaintSelection_'s force flag: when true, the highlights are
        // repainted even if the snapshot image did not change.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みのため選択の描画リフレッシュ失敗
            return;
        }
        if( selection == null ){

            DrUtLogger.error(1, null);// null 選択の描画リフレッシュは許可しない
            return;
        }

        final DrSelectionManager manager = this;

        // メインスレッドで処理を行う
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // Repainting needs the layers and ids that only an active selection holds.
                    if( !selection.isActive() ){

                        // 対象選択が既に Deactive 状態で更新された
                        DrUtLogger.error(2, null);// 呼び出し側の処理が悪い。
                    }else{


                        synchronized( selection ){

                            // As in updateSelection, an active selection with no elements is
                            // removed and destroyed rather than repainted.
                            if( selection.elementCount() > 0 ){

                                manager.repaintSelection_(selection,surely);
                            }else{

                                // 要素を持っていない Active な選択の場合は、選択を削除
                                m_selectionMap.remove(selection.uid());
                                manager.removeSelection_(selection,true);
                            }
                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 選択の操作：全選択のリペイントを行う。
    //
    public void repaintAllSelections()
    {
        // Repaints every selection with force false, so a selection whose image did not change and
        // is not editing returns early in repaintSelection_.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済み
            return;
        }

        final DrSelectionManager manager = this;

        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // Empty selections are collected and removed after the loop, so the map is not
                    // changed while its values are being iterated.
                    ArrayList<DrSelection> removeTargetSelections = new ArrayList<DrSelection>();

                    Iterator<DrSelection> it = m_selectionMap.values().iterator();
                    while( it.hasNext() ){

                        DrSelection selection = it.next();

                        synchronized( selection ){

                            if( selection.elementCount() > 0 ){

                                // Active な選択はそのまま更新
                                manager.repaintSelection_(selection,false);
                            }else{

                                // 要素を持っていない Active な選択の場合は、選択を削除
                                removeTargetSelections.add(selection);
                            }
                        }
                    }

                    if( removeTargetSelections.size() > 0 ){

                        it = removeTargetSelections.iterator();

                        while (it.hasNext()){

                            DrSelection selection = it.next();

                            m_selectionMap.remove(selection.uid());
                            manager.removeSelection_(selection,true);
                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 選択の表示：選択上のエレメントの編集開始を要求する。
    //
    public void editSelection(final DrSelection selection, final DrEditContext editContext)
    {
        // Starts or continues an edit preview: editContext describes a translate, resize, scale or
        // rotate applied to the selection's highlight image.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済みのため選択の更新失敗
            return;
        }
        if( selection == null ){

            DrUtLogger.error(1, null);// null 選択の編集は許可しない
            return;
        }
        if( editContext == null ){

            DrUtLogger.error(2, null);// null 編集コンテキストの編集は許可しない
            return;
        }

        final DrSelectionManager manager = this;

        // メインスレッドで処理を行う
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // Editing needs the highlight layers and snapshot id of an active selection.
                    if( !selection.isActive() ){

                        // 対象選択が既に Deactive 状態で更新された
                        DrUtLogger.error(3, null);// 呼び出し側の処理が悪い。
                    }else{

                        synchronized( selection ){

                            // editSelection_ marks the selection as editing even if it then finds
                            // no highlight layer.
                            manager.editSelection_(selection,editContext);
                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 個別の選択のハイライトを選択から消すメソッド
    //
    public void removeHighlightObjectWithId(final int highlightObjectId,final int overlayId)
    {
        // Neither id is validated here; overlayId is compared against each selection's overlay
        // uid.
        if( m_closed ){

            DrUtLogger.error(0, null);// オブジェクト破棄済み

            return;
        }

        final DrSelectionManager manager = this;

        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() {

                synchronized( manager ){

                    if( m_closed ){
                        return;
                    }

                    // With no selections there is nothing to search.
                    if( m_selectionMap.size() == 0 ){

                        // 選択がない
                    }else{

                        Iterator<DrSelection> it = m_selectionMap.values().iterator();
                        while( it.hasNext() ){

                            DrSelection selection = it.next();

                            // Only selections drawn on the overlay whose uid equals overlayId are
                            // touched.
                            if (selection.overlay().uid() == overlayId){

                                synchronized( selection ){

                                    // Runs for every selection on that overlay. For a selection
                                    // that is editing, the id is only recorded for later removal.
                                    manager.removeHighlightObjectFromSelection(selection, highlightObjectId);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // 破棄(管理リンク切断)
    //
    public void destroy()
    {
        // Safe to call more than once: only the first call does the teardown. Unlike
        // removeSelection_, it destroys each selection directly. It does not remove highlights,
        // images or rubber bands from the overlay layers and records nothing in
        // m_removedSelectionIds.
        if( !m_closed ){

            synchronized( this ){

                // Set first, inside the lock, so a runnable that takes the lock afterwards sees
                // the manager as closed before it touches the maps nulled below.
                m_closed = true;

                if( m_selectionMap != null ){

                    Iterator<DrSelection> it = m_selectionMap.values().iterator();
                    while( it.hasNext() ){

                        Object obj = it.next();

                        DrSelection selection = (DrSelection)obj;

                        synchronized( selection ){

                            // Each selection is destroyed under its own lock, as in the other
                            // teardown paths.
                            selection.destroy();
                        }
                    }
                    m_selectionMap.clear();
                    // Set to null after clearing. Later calls are guarded by m_closed, not by null
                    // checks on the maps.
                    m_selectionMap = null;
                }
                if( m_elementSelectionMap != null ){

                    m_elementSelectionMap.clear();
                    m_elementSelectionMap = null;
                }
                if( m_updatedSelectionIds != null ){

                    m_updatedSelectionIds.clear();
                    // clear() empties the caller's own list, because the field holds the reference
                    // passed to setUpdatedSelectionIds.
                    m_updatedSelectionIds = null;
                }
                if( m_removedSelectionIds != null ){

                    m_removedSelectionIds.clear();
                    // As above, the caller's removed-id list is emptied before the reference is
                    // dropped.
                    m_removedSelectionIds = null;
                }

                // Dropping the context and generator after the maps leaves nothing for a late
                // runnable to use; such runnables return on m_closed anyway.
                m_context = null;
                m_idGenerator = null;
            }
        }
    }

    //==============================================================================
    //==============================================================================
    // friend :
    //==============================================================================
    //==============================================================================

    // ----------------------------------------------------------------------
    // 選択に要素が追加されたことを通知する。
    //
    void notifyElementAddedToSelection( DrSelection selection, DrElement element )
    {
        // Package-level hook for keeping m_elementSelectionMap in step when an element joins an
        // active selection. It does not check m_closed.
        if( selection == null ){

            DrUtLogger.error(0, null);// null SELECTIONは許可しない
            return;
        }

        // Only active selections have entries in the element map, so a notice from an inactive one
        // is rejected.
        if( !selection.isActive() ){

            DrUtLogger.error(1, null);
            return;
        }

        if( element == null ){

            DrUtLogger.error(2, null);// null ELEMENTは許可しない
            return;
        }

        if( element.uid() == null ){

            DrUtLogger.error(3, null);// 要素に uid が設定されていない。
            return;
        }

        synchronized( this ){

            // A repeat notice from the same selection changes nothing. If another selection
            // already owns the element, the error is logged and the first owner is kept.
            DrSelection alreadyExistedSelection = m_elementSelectionMap.get(element.uid());
            if( alreadyExistedSelection != null ){

                if( alreadyExistedSelection != selection ){

                    // 要素に対する選択管理が異なっている。
                    DrUtLogger.error(4, null);// 呼び出し側の処理が悪い。
                }
            }else{

                m_elementSelectionMap.put(element.uid(),selection);
            }
        }
    }

    // ----------------------------------------------------------------------
    // 選択から要素が削除されたことを通知する。
    //
    void notifyElementRemovedFromSelection( DrSelection selection, DrElement element )
    {
        // Mirror of notifyElementAddedToSelection for an element leaving an active selection.
        if( selection == null ){

            DrUtLogger.error(0, null);// null SELECTIONは許可しない
            return;
        }

        if( !selection.isActive() ){

            DrUtLogger.error(1, null);
            return;
        }

        if( element == null ){

            DrUtLogger.error(2, null);// null ELEMENTは許可しない
            return;
        }

        if( element.uid() == null ){

            DrUtLogger.error(3, null);// 要素に uid が設定されていない。
            return;
        }

        synchronized( this ){

            DrSelection alreadyExistedSelection = m_elementSelectionMap.get(element.uid());
            if( alreadyExistedSelection != null ){

                // The entry is removed only when this selection is the recorded owner, so one
                // selection cannot drop another's claim.
                if( alreadyExistedSelection == selection ){

                    // 要素に対する選択管理が一致しているので、その選択管理としての追加情報管理をクリア
                    m_elementSelectionMap.remove(element.uid());
                }else{

                    // 要素に対する選択管理が異なっている。
                    DrUtLogger.error(4, null);// 呼び出し側の処理が悪い。
                }
            }else{

                // 対象要素に対する選択管理が存在しない。
                DrUtLogger.error(5, null);// 呼び出し側の処理が悪い。
            }
        }
    }

    // ----------------------------------------------------------------------
    // 選択から全要素が削除されたことを通知する。
    //
    void notifyAllElementsRemovedFromSelection( DrSelection selection )
    {
        // Removes the entries of every element the selection still holds. It must therefore be
        // called before the selection's element list is emptied; with zero elements the loop does
        // nothing.
        if( selection == null ){

            DrUtLogger.error(0, null);// null SELECTIONは許可しない
            return;
        }
        if( !selection.isActive() ){

            DrUtLogger.error(1, null);
            return;
        }

        synchronized( this ){

            // elementCount is read on each pass, so the loop expects the element list not to
            // change while it runs.
            for( int order = 0;order < selection.elementCount();order++ ){

                DrElement element = selection.getElementAtOrder(order);

                if( element == null ){

                    // nil の要素が選択の登録要素なのはおかしい
                    DrUtLogger.error(2, null);// 呼び出し側の処理が悪い。
                }else if( element.uid() == null ){

                    // 要素に uid が設定されていない。
                    DrUtLogger.error(3, null);// 呼び出し側の処理が悪い。
                }else{

                    DrSelection alreadyExistedSelection = m_elementSelectionMap.get(element.uid());
                    if( alreadyExistedSelection == null ){

                        // 対象要素に対する選択管理が存在しない。
                        DrUtLogger.error(4, null);// 呼び出し側の処理が悪い。
                    }else{

                        // Unlike notifyElementRemovedFromSelection, the entry is removed whichever
                        // selection the map names as owner.
                        m_elementSelectionMap.remove(element.uid());
                    }
                }
            }
        }
    }

    //==============================================================================
    //==============================================================================
    // private :
    //==============================================================================
    //==============================================================================

    // ----------------------------------------------------------------------
    // 選択処理
    //
    private void addSelection_( DrSelection selection )
    {
        // Activates a selection and draws all of its decorations in this order: element highlights
        // and snapshot image, group frames, then the rubber band with extra handles and adsorption
        // angles. It is only reached from addSelection's runnable, under both locks.
        if( selection.elementCount() == 0 ){

            DrUtLogger.error(0, null);// 回復処理を決めていない。
            return;
        }

        // DrSelectionManagerを登録
        selection.setSelectionManager(this);

        // 選択の状態をActive(true)へ
        selection.setIsActive(true);

        // 編集中を解除
        selection.setIsEditing(false);

        // 選択にIDを割り振る
        selection.setUid(m_idGenerator.generateId());

        // モジュール設定を取得
        DrModuleSettings settings = m_context.settings();

        // 選択枠の各種ハイライトを追加
        DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)(selection.overlay().layerWithId(m_context.highlightLayerId()));
        // The highlight layer is needed for the highlight context and the group frames. Returning
        // here happens after the selection has already been made active and given its uid.
        if( highlightLayer == null ){
            // エレメントのハイライト API に渡すために必要

            DrUtLogger.error(1, null);// 回復処理を決めていない。
            return;
        }

        // 要素のハイライトを有効にする。
        DrHighlightContext highlightContext = new DrHighlightContext();
        // ADD asks each element to draw its highlight on highlightLayer. The new sprite lets
        // elements contribute to a snapshot; afterwards snapShotBounds is tested, and if it is
        // null no image is built.
        highlightContext.setProcess(DrHighlightProcess.ADD);
        highlightContext.setLayer(highlightLayer);
        highlightContext.setSnapShot(DrAcSprite.newSprite());

        // 選択中への要素のハイライトの登録設定
        for( int order = 0;order < selection.elementCount();order++ ){

            DrElement element = selection.getElementAtOrder(order);

            if( element == null ){

                // nil の要素が選択の登録要素なのはおかしい
                DrUtLogger.error(2, null);// 呼び出し側の処理が悪い。
                continue;// フェールセーフ
            }

            // 要素 ID が登録されていないのは、おかしい
            if( element.uid() == null ){

                DrUtLogger.error(3, null);// 要素に uid が設定されていない。
                continue;// フェールセーフ
            }

            // 要素が既に選択管理上に存在しているのは、おかしい
            if( m_elementSelectionMap.get(element.uid()) != null ){

                // An element already owned by a selection is neither highlighted nor mapped, but
                // it still counts in elementCount and in the bounds used below.
                DrUtLogger.error(4, null);// 呼び出し側の処理が悪い。 すでに選択管理の中にある要素は追加により選択には入らない
                continue;// フェールセーフ
            }

            element.highlightWithContext(highlightContext);
            // Mapped only after its highlight was added, so each mapped element is one that
            // removeSelection_ must unhighlight.
            m_elementSelectionMap.put(element.uid(),selection);
        }

        // The sprite and its bounds are stored on the selection so setSnapShotImageOfSelection can
        // rasterize them, and later repaints can reuse them.
        if( !IOSUtil.CGRectIsNull(highlightContext.snapShotBounds()) ){

            selection.setSnapShotSprite(highlightContext.snapShot());
            selection.setSnapShotBounds(highlightContext.snapShotBounds());
        
            // true means a new image was rasterized, or an old one was dropped. On a first add
            // only the former leads to drawing.
            if( setSnapShotImageOfSelection(selection) ){

                DrOvGraphicsLayer layer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());

                if( layer != null ){

                    if( selection.snapShotImage() != null ){

                        // Drawn unrotated at highlightBaseAlpha. The returned object id is kept so
                        // updateSelection_, repaintSelection_, editSelection_ and removeSelection_
                        // can find the image again.
                        selection.setSnapShotId(layer.drawImage(selection.snapShotImage(),selection.snapShotImageBounds(),0.0f,settings.highlightBaseAlpha));
                    }
                }else{

                    DrUtLogger.error(5, null);// invalid layer id
                }
            }
        }

        // 選択枠を登録
        updateGroupFramesOfSelection(selection);
        // updateGroupFramesOfSelection works from the groupIds already stored on the selection.
        // The update path uses updateGroupInformationsOfSelection instead, which recomputes the
        // group ids.
        if( selection.groupFrames() != null && 0 < selection.groupFrames().size() ){

            DrStSimplePenStyle frameStyle = m_context.defaultGroupFrameStyle();
            float framePadding = m_context.settings().groupFramePadding;

            ArrayList<Integer> groupFrameIds = new ArrayList<Integer>(selection.groupFrames().size());

            Iterator<RectEx> it = selection.groupFrames().iterator();
            while( it.hasNext() ){

                RectEx rect = it.next();

                // The ids are stored in the iteration order of groupFrames. repaintSelection_
                // later pairs that set with these ids by position.
                int groupFrameId = highlightLayer.drawRect( rect, 0.0f, frameStyle, framePadding );
                groupFrameIds.add(groupFrameId);
            }
            selection.setGroupFrameIds(groupFrameIds);
        }

        // 囲み枠の設定
        DrStSimplePenStyle rubberBandFrameStyle = null;
        {
            // A style registered for the selection's touch takes priority; otherwise the context
            // default is used.
            if( selection.touch() != null ){

                rubberBandFrameStyle = m_context.getRubberBandFrameStyleForTouch(selection.touch());
            }

            if( rubberBandFrameStyle == null ){

                rubberBandFrameStyle = m_context.defaultRubberBandFrameStyle();
            }

            // The rubber band gets the object returned by cloneWithFamily(null), not the looked-up
            // style object itself.
            rubberBandFrameStyle = (DrStSimplePenStyle)rubberBandFrameStyle.cloneWithFamily(null);

            // A new rubber band for this selection, unrotated, with frame, handles and extra
            // handles shown. The minimum sizes, padding and touch margin come from the module
            // settings.
            DrOvRubberBand rubberBand = new DrOvRubberBand();
            rubberBand.setAngleInRadians(0.0f);
            rubberBand.setFrameStyle(rubberBandFrameStyle);
            rubberBand.setMinFrameSize(settings.minRubberBandSize);
            rubberBand.setMinExtraHandleableFrameSize(settings.minExtraHandleableSize);
            rubberBand.setFramePadding(settings.rubberBandFramePadding);
            rubberBand.setOptimizeFrameForZoom(true);
            rubberBand.setTouchMargin(m_context.settings().hitTestMargin);
            rubberBand.setFrameVisibility(true);
            rubberBand.setHandleVisibility(true);
            rubberBand.setExtraHandleVisibility(true);

            // The context may add or adjust the standard handles before element-specific extra
            // handles are attached.
            m_context.setRubberBandHandleSettingsForRubberBand(rubberBand);

            // assert : 囲み枠のハンドル追加は１つ要素の時のみ（２つ以上の要素の場合は囲み枠のハンドル追加は行わない）
            if( selection.elementCount() == 1 ){

                // Only reached with exactly one element, so this loop body runs at most once.
                for( int order = 0;order < selection.elementCount();order++ ){

                    DrElement element = selection.getElementAtOrder(order);

                    if( element == null ){

                        DrUtLogger.error(6, null);// 回復処理を決めていない。
                        continue;// フェールセーフ
                    }

                    // エレメントが生きていない場合は、囲み枠にハンドルを追加しない
                    if (!element.isActive()){

                        DrUtLogger.error(7, null);
                        continue;
                    }

                    // ハンドルを持つ要素の場合は、そのハンドルを囲み枠の拡張ハンドルとして追加する
                    if(element instanceof DrOvRubberBandHandleOwner){

                        DrOvRubberBandHandleOwner adsorbedElement = (DrOvRubberBandHandleOwner)element;
                        // When the owner reports its handles as disabled, none are added, and the
                        // rubber band keeps the setting's minExtraHandleableSize.
                        if (!adsorbedElement.handlesEnablement()) {

                            continue;
                        }

                        int handleIndex = 0;
                        int handleCount = adsorbedElement.getHandleCount();
                        for( ;handleIndex < handleCount;handleIndex++ ){

                            DrOvRubberBandHandle extraHandle = adsorbedElement.getHandleAtIndex(handleIndex);

                            if( extraHandle == null ){

                                DrUtLogger.error(8, null);// 回復処理を決めていない。
                                continue;// フェールセーフ
                            }

                            // Each handle is shown only when it is enabled, but enabled or not it
                            // is still attached to the rubber band.
                            extraHandle.setIsVisible(extraHandle.isEnabled());
                            rubberBand.addExtraHandle(extraHandle);
                        }

                        RectEx elementBounds = element.bounds();
                        float elementZoom = m_context.displayZoom();
                        SizeF minRubberBandSize = settings.minRubberBandSize;
                        // Works in on-screen size. For example, an arrow 40 by 10 at zoom 2 is 80
                        // by 20; with a minimum of 60 by 60, 80 > 60, so extra handles become
                        // usable at any frame size. At zoom 1 it is 40 by 10, both within the
                        // minimum, so the setting is kept.
                        if( 0 < handleCount && element.type() == DrElementType.ARROW &&
                                ((elementBounds.width * elementZoom) > (minRubberBandSize.width) || 
                                    (elementBounds.height * elementZoom) > (minRubberBandSize.height)) ){

                            // ハンドルを持つ矢印要素が表示上で最小サイズを超える場合は、枠の大きさによらず拡張ハンドルを扱えるようにする
                            rubberBand.setMinExtraHandleableFrameSize(IOSUtil.CGSizeZero);
                        }else{

                            rubberBand.setMinExtraHandleableFrameSize(settings.minExtraHandleableSize);
                        }
                    }
                }
            }

            // assert : 囲み枠の吸着は１つ要素の時のみ（２つ以上の要素の場合は囲み枠を吸着しない）
            if( selection.elementCount() == 1 ){

                // Index 0 is the only element, because this block requires elementCount to be 1.
                DrElement element = selection.getElementAtOrder(0);

                // エレメントが生きていない場合は、吸着角度を求めなく、囲み枠を吸着しない
                if ((element != null) && (element.isActive())){

                    // Infinity marks "no adsorption"; element kinds other than the two handled
                    // below leave it unchanged.
                    float baseAngle = Float.POSITIVE_INFINITY; //　無限大(この場合は、吸着が適用されない)
                    // The base type is tested first, so any element whose baseType is RECT uses
                    // its own angle even if its type is ARROW. Both angles are negated before use.
                    if( element.baseType() == DrElementBaseType.RECT ){   // 矩形の要素

                        baseAngle = -element.angleInDegrees();
                    }else if( element.type() == DrElementType.ARROW ){    // 矢印要素

                        baseAngle = -( (DrArrowElement)element ).arrowAngle();
                    }

                    if( IOSUtil.isfinite(baseAngle) ){

                        // Four angles a quarter turn apart. For example, baseAngle -30 gives -30,
                        // 60, 150 and 240, so the frame snaps to the element's sides in every
                        // orientation.
                        float[] adsorptionAngles = { baseAngle, (baseAngle + 90.0f), (baseAngle + 180.0f), (baseAngle + 270.0f) };
                        rubberBand.setAdsorptionAngles(adsorptionAngles);
                        rubberBand.setAdsorptionMargin(settings.rubberBandAdsorptionMargin);
                    }

                }else{
                    
                    // エレメントが生きていない場合は、吸着角度を求めなく、囲み枠を吸着しない
                    DrUtLogger.error(9, null);// エレメントが生きていない
                }
            }

            // The rubber band is sized to the selection bounds and placed on its own layer.
            DrOvRubberBandLayer rubberBandLayer = (DrOvRubberBandLayer)selection.overlay().layerWithId(m_context.rubberBandLayerId());
            if( rubberBandLayer != null ){

                rubberBand.setContentBounds(selection.bounds());

                rubberBandLayer.addRubberBand(rubberBand);

                // 囲み枠を選択に登録
                selection.setRubberBand(rubberBand);
            }else{

                DrUtLogger.error(10, null);// RubberBandLayer オブジェクトが生成されていない。
            }

            // 要素のハイライト後構築した highlightContext を最後に後始末
            highlightContext.destroy();
        }
    }

    /**
     * Reverses addSelection_: it unhighlights and unmaps the elements, and deletes the snapshot
     * image, group frames and rubber band from their layers. Then it records the uid and clears
     * editing, active, uid and manager. If the highlight layer is missing it returns before any of
     * that, leaving the selection unchanged.
     */
    private void removeSelection_( DrSelection selection, boolean destroy )
    {
        DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)(selection.overlay().layerWithId(m_context.highlightLayerId()));
        if( highlightLayer == null ){
            // エレメントのハイライト API に渡すために必要

            DrUtLogger.error(0, null);// 回復処理を決めていない。
            return;
        }

        // 要素のハイライトを無効にする。
        DrHighlightContext highlightContext = new DrHighlightContext();
        // REMOVE tells each element to take its highlight off highlightLayer. No snapshot sprite
        // is set because nothing new is rendered.
        highlightContext.setProcess(DrHighlightProcess.REMOVE);
        highlightContext.setLayer(highlightLayer);

        // 選択中への要素のハイライトの登録を破棄
        for( int order = 0;order < selection.elementCount();order++ ){

            DrElement element = selection.getElementAtOrder(order);

            if( element == null ){

                // nil の要素が選択の登録要素なのはおかしい
                DrUtLogger.error(1, null);// 回復処理を決めていない。
                continue;// フェールセーフ
            }

            // 要素 ID が登録されていないのは、おかしい
            if( element.uid() == null ){

                DrUtLogger.error(2, null);// 要素に uid が設定されていない。
                continue;// フェールセーフ
            }

            // Only elements still mapped are unhighlighted. The mapping is dropped whichever
            // selection it names, matching notifyAllElementsRemovedFromSelection.
            if( m_elementSelectionMap.get(element.uid()) == null ){

                // 登録されていない要素を選択から外したのはおかしい
                DrUtLogger.error(3, null);// 回復処理を決めていない。
                continue;// フェールセーフ
            }

            element.highlightWithContext(highlightContext);
            m_elementSelectionMap.remove(element.uid());
        }

        DrOvGraphicsLayer highlightImageLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());

        if( highlightImageLayer != null ){

            // 古い画像を削除
            if( highlightImageLayer.checkObjectWithId(selection.snapShotId()) ){
                // The id is checked first, so a snapshot id that was never drawn or was already
                // removed is skipped.
                highlightImageLayer.removeObjectWithId(selection.snapShotId());
            }

        }else{

            DrUtLogger.error(4, null);// invalid layer id
        }

        // 選択枠を削除
        if( selection.groupFrameIds() != null && 0 < selection.groupFrameIds().size() ){

            Iterator<? extends Number> it = selection.groupFrameIds().iterator();
            while( it.hasNext() ){

                Number groupFrameId = (Number)it.next();

                highlightLayer.removeObjectWithId(groupFrameId.intValue());
            }
            // Cleared so a later add or update starts with no frame ids.
            selection.setGroupFrameIds(null);
        }

        // 囲み枠の削除
        if( selection.rubberBand() != null ){

            DrOvRubberBandLayer rubberBandLayer = (DrOvRubberBandLayer)selection.overlay().layerWithId(m_context.rubberBandLayerId());

            if( rubberBandLayer != null ){

                // The group frames above are removed one by one through their ids; the rubber band
                // is removed as a whole object.
                rubberBandLayer.removeRubberBand(selection.rubberBand());
            }else{

                DrUtLogger.error(5, null);// RubberBandLayer オブジェクトが生成されていない。
            }
        }

        // 要素のハイライト後構築した highlightContext を最後に後始末
        highlightContext.destroy();

        // 削除した選択のIDを配列に追加
        if( m_removedSelectionIds != null ){

            // Recorded before setUid(null) below, otherwise a null id would be added.
            m_removedSelectionIds.add(selection.uid());
        }

        // 選択の状態を編集中でない(false)へ
        selection.setIsEditing(false);

        // 選択の状態をActive(false)へ
        selection.setIsActive(false);

        // 選択のIDを解除
        selection.setUid(null);

        // DrSelectionManagerの登録を解除
        selection.setSelectionManager(null);

        // Without destroy the selection is left inactive and unmanaged, and addSelection can
        // activate it again with a new uid.
        if(destroy){

            selection.destroy();
        }
    }

    /**
     * Rebuilds an active, non-empty selection from scratch. It drops the old image, extra handles,
     * group frames and disused highlights, then calls selection.update(). It then highlights the
     * elements again with ADD and recomputes group ids and frames. Finally it reapplies handles
     * and adsorption and records the uid. The rubber band is expected to exist, as set by
     * addSelection_.
     */
    private void updateSelection_( DrSelection selection )
    {
        // 選択管理内部で使う情報を取得
        DrModuleSettings settings = m_context.settings();
        // Looked up once and reused when the new image is drawn further down.
        DrOvGraphicsLayer highlightImageLayer = ((DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId()));

        if( highlightImageLayer != null ){

            // アップデート前の古い画像を削除
            if( highlightImageLayer.checkObjectWithId(selection.snapShotId()) ){
                highlightImageLayer.removeObjectWithId(selection.snapShotId());
            }
        }else{

            DrUtLogger.error(0, null);// invalid layer id
        }

        // スナップショット関連をクリア
        selection.clearSnapShotProperties();

        // 囲み枠の拡張ハンドルを削除
        selection.rubberBand().removeAllExtraHandles();

        // Returning here leaves the image, snapshot properties and extra handles already cleared
        // above.
        DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)(selection.overlay().layerWithId(m_context.highlightLayerId()));
        if( highlightLayer == null ){
            // エレメントのハイライト API に渡すために必要

            DrUtLogger.error(1, null);// 回復処理を決めていない。
            return;
        }

        // アップデート前のハイライトを削除
        {
            // 選択枠を削除
            if( selection.groupFrameIds() != null && 0 < selection.groupFrameIds().size() ){

                Iterator<? extends Number> it = selection.groupFrameIds().iterator();
                while( it.hasNext() ){

                    Number groupFrameId = (Number)it.next();

                    highlightLayer.removeObjectWithId(groupFrameId.intValue());
                }
                // Frame ids are dropped here; new frames and ids are drawn after the group
                // information is recomputed.
                selection.setGroupFrameIds(null);
            }


            // 無効になったハイライトを削除する
            if( selection.disusedHighlightObjectIds() != null && 0 < selection.disusedHighlightObjectIds().size() ){

                // Ids that removeHighlightObjectFromSelection stored while the selection was
                // editing; they are removed now that the highlights are rebuilt.
                Iterator<Integer> it = selection.disusedHighlightObjectIds().iterator();
                while( it.hasNext() ){

                    int objectId = it.next();
                    // 指定したハイライトの ID が存在していたら、そのハイライトを削除
                    if( highlightLayer.checkObjectWithId(objectId) ){

                        highlightLayer.removeObjectWithId(objectId);
                    }
                }
                // Cleared after use, so the same ids are not removed again.
                selection.setDisusedHighlightObjectIds(null);
            }
        }

        // 選択の内部情報の更新
        selection.update();

        // 選択に依存した囲み枠の状態を戻す
        selection.rubberBand().setAngleInRadians(0.0f);
        // Resets the angle and visibility that an edit may have changed on the rubber band.
        selection.rubberBand().setFrameVisibility(true);
        selection.rubberBand().setHandleVisibility(true);
        selection.rubberBand().setExtraHandleVisibility(true);

        // 要素のハイライトを有効にする。
        DrHighlightContext highlightContext = new DrHighlightContext();
        // Same ADD context as in addSelection_, with a fresh sprite so the snapshot reflects the
        // updated elements.
        highlightContext.setProcess(DrHighlightProcess.ADD);
        highlightContext.setLayer(highlightLayer);
        highlightContext.setSnapShot(DrAcSprite.newSprite());

        // 選択中への要素のハイライトの更新再設定
        for( int order = 0;order < selection.elementCount();order++ ){

            DrElement element = selection.getElementAtOrder(order);

            if( element == null ){

                // nil の要素が選択の登録要素なのはおかしい
                DrUtLogger.error(2, null);// 回復処理を決めていない。
                continue;// フェールセーフ
            }

            // 要素 ID が登録されていないのは、おかしい
            if( element.uid() == null ){

                DrUtLogger.error(3, null);// 要素に uid が設定されていない。
                continue;// フェールセーフ
            }

            // 要素の選択管理を毎回登録し直す
            {
                element.highlightWithContext(highlightContext);
                // Each element is mapped again on every update, so elements that joined the
                // selection since the last update get an owner entry. There is no duplicate check
                // here, unlike addSelection_.
                m_elementSelectionMap.put(element.uid(),selection);
            }
        }

        if( !IOSUtil.CGRectIsNull(highlightContext.snapShotBounds()) ){

            selection.setSnapShotSprite(highlightContext.snapShot());
            selection.setSnapShotBounds(highlightContext.snapShotBounds());
        
            if( setSnapShotImageOfSelection(selection) ){

                if( highlightImageLayer != null ){

                    if( selection.snapShotImage() != null ){

                        // A new image gets a new id. The old one was removed at the start of this
                        // method, so no stale image remains on the layer.
                        selection.setSnapShotId(highlightImageLayer.drawImage(selection.snapShotImage(),selection.snapShotImageBounds(),0.0f,settings.highlightBaseAlpha));
                    }
                }else{

                    DrUtLogger.error(4, null);// invalid layer id
                }
            }
        }

        // 選択にグループに関する情報を設定
        // 選択枠を登録
        updateGroupInformationsOfSelection(selection);
        // updateGroupInformationsOfSelection has just replaced groupIds, group frames and related
        // fields, so the frames drawn below match the current elements.
        if( selection.groupFrames() != null && 0 < selection.groupFrames().size() ){

            DrStSimplePenStyle frameStyle = m_context.defaultGroupFrameStyle();
            float framePadding = m_context.settings().groupFramePadding;

            ArrayList<Integer> groupFrameIds = new ArrayList<Integer>(selection.groupFrames().size());

            Iterator<RectEx> it = selection.groupFrames().iterator();
            while( it.hasNext() ){

                RectEx rect = it.next();

                // Stored in groupFrames order, which repaintSelection_ relies on when it pairs
                // frames with ids.
                int groupFrameId = highlightLayer.drawRect( rect, 0.0f, frameStyle, framePadding );
                groupFrameIds.add(groupFrameId);
            }
            selection.setGroupFrameIds(groupFrameIds);
        }
        // assert : 囲み枠のハンドル追加は１つ要素の時のみ（２つ以上の要素の場合は囲み枠のハンドル追加は行わない）
        if( selection.elementCount() == 1 ){

            for( int order = 0;order < selection.elementCount();order++ ){

                DrElement element = selection.getElementAtOrder(order);

                if( element == null ){

                    DrUtLogger.error(5, null);// 回復処理を決めていない。
                    continue;// フェールセーフ
                }

                // エレメントが生きていない場合は、囲み枠にハンドルを追加しない
                if (!element.isActive()){

                    DrUtLogger.error(6, null);
                    continue;
                }

                // ハンドルを持つ要素の場合は、そのハンドルを囲み枠の拡張ハンドルとして追加する
                if(element instanceof DrOvRubberBandHandleOwner){

                    DrOvRubberBandHandleOwner adsorbedElement = (DrOvRubberBandHandleOwner)element;
                    if (!adsorbedElement.handlesEnablement()) {

                        continue;
                    }

                    int handleIndex = 0;
                    int handleCount = adsorbedElement.getHandleCount();
                    for( ;handleIndex < handleCount;handleIndex++ ){

                        DrOvRubberBandHandle extraHandle = adsorbedElement.getHandleAtIndex(handleIndex);

                        if( extraHandle == null ){

                            DrUtLogger.error(7, null);// 回復処理を決めていない。
                            continue;// フェールセーフ
                        }

                        extraHandle.setIsVisible(extraHandle.isEnabled());
                        // Attached to the existing rubber band; all of its earlier extra handles
                        // were removed at the start of this method.
                        selection.rubberBand().addExtraHandle(extraHandle);
                    }

                    RectEx elementBounds = element.bounds();
                    float elementZoom = m_context.displayZoom();
                    SizeF minRubberBandSize = settings.minRubberBandSize;
                    // Same on-screen size test as in addSelection_: the arrow's bounds times
                    // displayZoom are compared with minRubberBandSize.
                    if( 0 < handleCount && element.type() == DrElementType.ARROW &&
                            ((elementBounds.width * elementZoom) > (minRubberBandSize.width) || 
                                (elementBounds.height * elementZoom) > (minRubberBandSize.height)) ){

                        // ハンドルを持つ矢印要素が表示上で最小サイズを超える場合は、枠の大きさによらず拡張ハンドルを扱えるようにする
                        selection.rubberBand().setMinExtraHandleableFrameSize(IOSUtil.CGSizeZero);
                    }else{

                        // Restored explicitly because the rubber band may still carry the zero
                        // size from an earlier update.
                        selection.rubberBand().setMinExtraHandleableFrameSize(m_context.settings().minExtraHandleableSize);
                    }
                }
            }
        }

        // assert : 囲み枠の吸着は１つ要素の時のみ（２つ以上の要素の場合は囲み枠を吸着しない）
        if( selection.elementCount() == 1 ){

            DrElement element = selection.getElementAtOrder(0);

            // エレメントが生きていない場合は、吸着角度を求めなく、囲み枠を吸着しない
            if ((element != null) && (element.isActive())){
 
                float baseAngle = Float.POSITIVE_INFINITY; //　無限大(この場合は、吸着が適用されない)
                if( element.baseType() == DrElementBaseType.RECT ){   // 矩形の要素
     
                    baseAngle = -element.angleInDegrees();
                }else if( element.type() == DrElementType.ARROW ){    // 矢印要素
     
                    // As in addSelection_, a RECT base type is tested before the ARROW type.
                    baseAngle = -( (DrArrowElement)element ).arrowAngle(); 

                }
                if( IOSUtil.isfinite(baseAngle) ){

                    // For example, an arrow angle of 45 gives baseAngle -45 and snap angles -45,
                    // 45, 135, 225.
                    float[] adsorptionAngles = { baseAngle, (baseAngle + 90.0f), (baseAngle + 180.0f), (baseAngle + 270.0f) };
                    selection.rubberBand().setAdsorptionAngles(adsorptionAngles);
                    selection.rubberBand().setAdsorptionMargin(m_context.settings().rubberBandAdsorptionMargin);
                }

            }else{
                
                // エレメントが生きていない場合は、吸着角度を求めなく、囲み枠を吸着しない
                DrUtLogger.error(8, null);// エレメントが生きていない
            }
        }

        // 囲み枠に最新の矩形情報を設定
        selection.rubberBand().setContentBounds(selection.bounds());

        // 選択の状態を編集中でない(false)へ
        selection.setIsEditing(false);

        // 要素のハイライト後構築した highlightContext を最後に後始末
        highlightContext.destroy();

        // 更新のあった選択のIDを配列に追加
        if( m_updatedSelectionIds != null ){

            // Appended only when the caller has supplied a list; the uid is unchanged by an
            // update.
            m_updatedSelectionIds.add(selection.uid());
        }
    }

    // assert : 選択Active時に呼び出すこと
    private void repaintSelection_( DrSelection selection,boolean force )
    {
        {
            // 要素のハイライトを再描画する。
            DrHighlightContext highlightContext = new DrHighlightContext();
            // First pass: REPAINT without a layer, with a fresh sprite, so the elements rebuild
            // the snapshot. The layer-bound repaint happens further down only when needed.
            highlightContext.setProcess(DrHighlightProcess.REPAINT);
            // スナップショットビットマップ処理の準備
            highlightContext.setSnapShot(DrAcSprite.newSprite());

            Iterator<DrElement> it = selection.getElements().iterator();
            while( it.hasNext() ){

                DrElement element = it.next();

                // 要素 ID が登録されていないのは、おかしい
                if( element.uid() == null ){

                    // Negative codes distinguish these skips from the layer errors logged later in
                    // this method.
                    DrUtLogger.error(-1, null);// 要素に uid が設定されていない。
                    continue;// フェールセーフ
                }

                // 要素が選択管理上に存在しない場合は、おかしい
                if( m_elementSelectionMap.get(element.uid()) == null ){

                    DrUtLogger.error(-2, null);// 回復処理を決めていない。
                    continue;// フェールセーフ
                }

                element.highlightWithContext(highlightContext);
            }

            // If nothing was drawn into the sprite, the previous sprite and bounds are kept, and
            // the image test below works from them.
            if( !IOSUtil.CGRectIsNull(highlightContext.snapShotBounds()) ){

                selection.setSnapShotSprite(highlightContext.snapShot());
                selection.setSnapShotBounds(highlightContext.snapShotBounds());
            }

            {

                // 選択イメージが更新されたかどうか
                boolean modifiedSnapShotImage = setSnapShotImageOfSelection(selection);

                // not forced(indirect call by user) and this selection hasn't changed, no additional handling is necessary
                if (!force && !modifiedSnapShotImage && !selection.isEditing() && !selection.repaintHighlightAlways()) {
                    // Reached when force is false, the image did not change, the selection is not
                    // editing and nothing asks for an always-repaint. Nothing more is drawn.
                    selection.setIsEditing(false);
                    return;
                }

                // From here the work depends on whether an edit is in progress.
                DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightLayerId());

                if( highlightLayer != null ){

                    // 選択の状態が編集中であるかどうかで、グラフィックオブジェクトの再描画処理の振り分け
                    if( selection.isEditing() ){

                        // While editing, each active element repaints its highlight on the layer.
                        // The group frames are repainted in place through their stored ids,
                        // instead of being removed and drawn again.
                        DrHighlightContext layerHighlightContext = new DrHighlightContext();
                        layerHighlightContext.setProcess(DrHighlightProcess.REPAINT);
                        layerHighlightContext.setLayer(highlightLayer);

                        // 編集中は要素のハイライトと選択枠の再描画のみ
                        {
                            List<DrElement> elements = selection.getElements();

                            Iterator<DrElement> elementIt = elements.iterator();
                            while( elementIt.hasNext() ){

                                DrElement element = elementIt.next();

                                if( element.isActive() ){

                                    element.highlightWithContext(layerHighlightContext);
                                }
                            }

                            // 選択枠を更新
                            if( selection.groupFrameIds() != null && 0 < selection.groupFrameIds().size() ){

                                DrStSimplePenStyle frameStyle = m_context.defaultGroupFrameStyle();
                                float framePadding = m_context.settings().groupFramePadding;

                                int index = 0;

                                Iterator<RectEx> it2 = selection.groupFrames().iterator();
                                while( it2.hasNext() ){

                                    RectEx rect = it2.next();

                                    // Stops when there are more frames than stored ids, so
                                    // get(index) cannot go out of range.
                                    if( index >= selection.groupFrameIds().size() ){

                                        break;
                                    }

                                    // Frame and id are paired by position. This relies on
                                    // groupFrames iterating in the same order as when the ids were
                                    // drawn.
                                    highlightLayer.repaintRect( rect, 0.0f, frameStyle, framePadding, selection.groupFrameIds().get(index).intValue() );
                                    index++;
                                }
                            }
                        }
                    }else{

                        // 無効になったハイライトを削除する
                        if( selection.disusedHighlightObjectIds() != null && 0 < selection.disusedHighlightObjectIds().size() ){

                            // Outside editing, highlight ids deferred by
                            // removeHighlightObjectFromSelection are deleted now.
                            Iterator<? extends Number> idIt = selection.disusedHighlightObjectIds().iterator();
                            while( idIt.hasNext() ){

                                Number objectId = (Number)idIt.next();
                                // 指定したハイライトの ID が存在していたら、そのハイライトを削除
                                if( highlightLayer.checkObjectWithId(objectId.intValue()) ){

                                    highlightLayer.removeObjectWithId(objectId.intValue());
                                }
                            }
                            selection.setDisusedHighlightObjectIds(null);
                        }

                        // 常に再描画する要素のハイライトを再描画
                        if( selection.repaintHighlightAlways() ){

                            // Only elements that are active and whose own repaintHighlightAlways
                            // is true are repainted here; the others keep their existing
                            // highlight.
                            DrHighlightContext layerHighlightContext = new DrHighlightContext();
                            layerHighlightContext.setProcess(DrHighlightProcess.REPAINT);
                            layerHighlightContext.setLayer(highlightLayer);

                            for( int order = 0;order < selection.elementCount();order++ ){

                                DrElement element = selection.getElementAtOrder(order);

                                if( element.isActive() ){

                                    if( element.repaintHighlightAlways() ){

                                        element.highlightWithContext(layerHighlightContext);
                                    }
                                }
                            }
                        }
                    }
                }else{

                    DrUtLogger.error(0, null);// invalid layer id
                }

                // 選択イメージが更新された時や編集中は、選択イメージを再描画
                if (modifiedSnapShotImage || selection.isEditing()) {

                    // The image is redrawn when it changed or an edit is in progress. An existing
                    // id is repainted, or removed if setSnapShotImageOfSelection dropped the
                    // image. A missing id gets a fresh drawImage whose id is stored.
                    DrOvGraphicsLayer highlightImageLayer = (DrOvGraphicsLayer) selection.overlay().layerWithId(
                            m_context.highlightImageLayerId());
                    if (highlightImageLayer != null) {
                        if (highlightImageLayer.checkObjectWithId(selection.snapShotId())) {
                            if (selection.snapShotImage() != null) {
                                highlightImageLayer.repaintImage(selection.snapShotImage(),
                                        selection.snapShotImageBounds(), 0.0f, m_context.settings().highlightBaseAlpha,
                                        selection.snapShotId());
                            } else {
                                // 選択イメージがなくなったので削除
                                highlightImageLayer.removeObjectWithId(selection.snapShotId());
                            }
                        } else {
                            if (selection.snapShotImage() != null) {
                                selection.setSnapShotId(highlightImageLayer.drawImage(selection.snapShotImage(),
                                        selection.snapShotImageBounds(), 0.0f, m_context.settings().highlightBaseAlpha));
                            }
                        }
                    } else {
                        DrUtLogger.error(1, null);// invalid layer id
                    }
                }
            }

            // 選択の状態を編集中でない(false)へ
            selection.setIsEditing(false);
        }
    }

    /**
     * Marks the selection as editing before anything else. A later repaintSelection_ takes its
     * editing branch even if this method returns early, and removeHighlightObjectFromSelection
     * defers removals.
     */
    private void editSelection_( DrSelection selection, DrEditContext editContext )
    {
        selection.setIsEditing(true);
        DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)(selection.overlay().layerWithId(m_context.highlightLayerId()));

        if( highlightLayer == null ){
            // エレメントのハイライト API に渡すために必要

            DrUtLogger.error(0, null);// 回復処理を決めていない。
            return;
        }

        // 要素のハイライトを編集状態にする。
        DrHighlightContext highlightContext = new DrHighlightContext();
        // EDIT passes the edit context to each element so its highlight can preview the change.
        highlightContext.setProcess(DrHighlightProcess.EDIT);
        highlightContext.setLayer(highlightLayer);
        highlightContext.setEditContext(editContext);

        // 選択枠を削除（選択枠のIDはそのまま残す）
        if( selection.groupFrameIds() != null && 0 < selection.groupFrameIds().size() ){

            // The frames are taken off the layer but their ids stay on the selection.
            Iterator<? extends Number> it2 = selection.groupFrameIds().iterator();
            while( it2.hasNext() ){

                Number groupFrameId = (Number)it2.next();

                highlightLayer.removeObjectWithId(groupFrameId.intValue());
            }
        }

        // 選択を作る要素のハイライトを再設定
        {
            List<DrElement> elements = selection.getElements();

            Iterator<DrElement> elementIt = elements.iterator();
            while( elementIt.hasNext() ){

                DrElement element = elementIt.next();

                // 要素 ID が登録されていないのは、おかしい
                if( element.uid() == null ){

                    DrUtLogger.error(1, null);// 要素に uid が設定されていない。
                    continue;
                }

                // 要素が選択管理上に存在しない場合は、おかしい
                if( m_elementSelectionMap.get(element.uid()) == null ){

                    DrUtLogger.error(2, null);// 回復処理を決めていない。
                    continue;
                }

                element.highlightWithContext(highlightContext);
            }
        }
        // Without a snapshot image only the element highlights are previewed.
        if( selection.snapShotImage() == null ){

            // 選択イメージがない場合はここで終了
            highlightContext.destroy();
            return;
        }
        DrOvGraphicsLayer highlightImageLayer = (DrOvGraphicsLayer)selection.overlay().layerWithId(m_context.highlightImageLayerId());

        // 選択イメージを編集内容に合わせて再設定
        if( highlightImageLayer != null ){

            // A new RectEx built from the stored bounds is transformed. Only the drawn image uses
            // it; snapShotImageBounds itself is not changed here.
            RectEx selectionImageBounds = new RectEx(selection.snapShotImageBounds());
            float selectionRotate = 0.0f;

            // TRANSLATE shifts the bounds, for example x 10, y 20 moved by 5 and -3 gives x 15, y
            // 17. RESIZE and SCALE scale about fixedPoint, non-uniformly or uniformly. ROTATE
            // moves the centre to where the rotation about fixedPoint takes it and passes the
            // angle on. Any other type leaves the bounds unchanged and the angle 0.
            switch( editContext.editType() ){
                case TRANSLATE:
                    selectionImageBounds.offset(editContext.translateX(), editContext.translateY());
                    break;
                case RESIZE:
                    selectionImageBounds = DrUtMathUtility.applyScaleToRect(selectionImageBounds, editContext.resizeX(), editContext.resizeY(), editContext.fixedPoint());
                    break;
                case SCALE:
                    selectionImageBounds = DrUtMathUtility.applyScaleToRect(selectionImageBounds, editContext.scale(), editContext.scale(), editContext.fixedPoint());
                    break;
                case ROTATE:

                    // 回転による中心の移動量を求めて、画像を回転させる
                    PointF baseFrameToBoundsOffsets = DrUtMathUtility.pointOffsetByRotationWithAngleInRadians(
                            editContext.angleInRadians(), editContext.fixedPoint(), DrUtMathUtility.centerOfRect(selectionImageBounds));
                    selectionImageBounds.offset(baseFrameToBoundsOffsets.x, baseFrameToBoundsOffsets.y);
                    selectionRotate = editContext.angleInRadians();
                    break;
            }

            if( highlightImageLayer.checkObjectWithId(selection.snapShotId()) ){

                // Drawn at highlightEditAlpha rather than highlightBaseAlpha while the edit is in
                // progress.
                highlightImageLayer.repaintImage(selection.snapShotImage(), selectionImageBounds,selectionRotate, m_context.settings().highlightEditAlpha, selection.snapShotId());
            }else{

                selection.setSnapShotId(highlightImageLayer.drawImage(selection.snapShotImage(),selectionImageBounds,selectionRotate,m_context.settings().highlightEditAlpha));
            }
        }else{

            DrUtLogger.error(3, null);// invalid layer id
        }

        // 要素のハイライト後構築した highlightContext を最後に後始末
        highlightContext.destroy();
    }

    // ----------------------------------------------------------------------
    // スナップショットから選択イメージを作成する
    // 選択イメージを更新した場合は true を返す。
    private boolean setSnapShotImageOfSelection( DrSelection selection )
    {
        // Returns true when it rasterized a new image, or dropped one because nothing visible is
        // left. It returns false when there is no snapshot or the existing image can be reused.
        boolean rasterized = true;

        Sprite snapShotSprite = selection.snapShotSprite();
        if( snapShotSprite == null || IOSUtil.CGRectIsNull(selection.snapShotBounds()) ){

            // スナップショットがない
            return false;
        }

        {
            // Clip area is the display bounds grown by a margin on each side. For example, 800 by
            // 600 with highlightImageSurplusRatio 0.25 gives margin 150, so x and y drop by 150,
            // width becomes 1100 and height 900.
            RectEx targetRegionBounds = new RectEx(m_context.displayTotalBounds());
            DrModuleSettings settings = m_context.settings();

            // 表示領域に余白を加えた切り取り領域を算出
            float highlightImageSurplus = Math.min( targetRegionBounds.width, targetRegionBounds.height ) * settings.highlightImageSurplusRatio;

            {
                targetRegionBounds.x -= highlightImageSurplus;
                targetRegionBounds.y -= highlightImageSurplus;
                targetRegionBounds.width += (2.0f * highlightImageSurplus);
                targetRegionBounds.height += (2.0f * highlightImageSurplus);
            }

            RectEx snapShotBounds = selection.snapShotBounds();

            // The intersection is written back into targetRegionBounds, so newClippedBounds is
            // that same object, not a copy.
            IOSUtil.CGRectIntersection( targetRegionBounds, snapShotBounds, targetRegionBounds );
            RectEx newClippedBounds = targetRegionBounds;

            if( IOSUtil.CGRectIsNull(newClippedBounds) ){

                // Nothing of the snapshot lies in the clip area. An existing image is dropped,
                // which counts as a change; with no image there is nothing to do.
                if( selection.snapShotImage() != null ){

                    // 切り取り領域がないので、既存の選択イメージを破棄
                    selection.setSnapShotImage(null);
                    selection.setSnapShotTargetBounds(IOSUtil.CGRectNull);
                    selection.setSnapShotImageBounds(IOSUtil.CGRectNull);
                    selection.setSnapShotImageScale(m_context.displayZoom());
                    rasterized = true;
                }else{

                    // 切り取り領域も選択イメージもないので、更新なし
                    rasterized = false;
                }
            }else{

                // The image is reused when its stored target bounds contain the new clip and the
                // zoom differs by no more than highlightImageUpdateThreshold. For example, with
                // threshold 0.1, zoom 1.0 to 1.05 reuses it and 1.0 to 1.5 rasterizes again.
                float newScale = m_context.displayZoom();

                // 既存の選択イメージが切り取り領域を含み、倍率の差が閾値以下であるか否か
                if( (IOSUtil.CGRectContainsRect(selection.snapShotTargetBounds(), newClippedBounds)) && 
                        Math.abs(selection.snapShotImageScale() - newScale) <= settings.highlightImageUpdateThreshold ){

                    // 既存の選択イメージをそのまま使う
                    rasterized = false;
                }else{

                    // 囲み枠の余白分だけ広げた領域でラスタライズする
                    float inset = -m_context.settings().rubberBandFramePadding / newScale;
                    // A negative inset grows the rect. For example, rubberBandFramePadding 10 at
                    // zoom 2 gives inset -5, adding 5 content units, 10 screen pixels, on every
                    // side.
                    RectEx newRasterBounds = IOSUtil.CGRectInset(newClippedBounds, inset, inset);

                    // Rasterized at the current zoom in both axes. The target bounds keep the
                    // unpadded clip for the containment test above, and the image bounds keep the
                    // padded rect used for drawing.
                    selection.setSnapShotImage(DrAcSprite.rasterizeWithBounds(newRasterBounds, newScale, newScale, snapShotSprite));
                    selection.setSnapShotTargetBounds(newClippedBounds);
                    selection.setSnapShotImageBounds(newRasterBounds);
                    selection.setSnapShotImageScale(newScale);
                    rasterized = true;
                }
            }
        }

        return rasterized;
    }

    // ----------------------------------------------------------------------
    // 選択のグループ枠を更新
    private void updateGroupFramesOfSelection( DrSelection selection )
    {
        // 選択にグループがない場合は、グループ枠もない
        Set<DrUtId> groupIds = selection.groupIds();
        // Frames are computed only for group ids already stored on the selection; with none, both
        // frame fields are cleared.
        if( groupIds == null || groupIds.size() == 0 ){

            selection.setGroupFrameMap(null);
            selection.setGroupFrames(null);
            return;
        }

        // レコードの準備（グループと枠のマップ）
        HashMap<DrUtId,RectEx>  frameMap = new HashMap<DrUtId,RectEx>();

        // グループ情報を取り扱う準備
        DrGrGroupManager groupManager = m_context.groupManager();

        // 選択上の各要素から所属のグループを取得して、
        // 選択の持っているグループの枠を算出
        int order = 0;
        for( ;order < selection.elementCount();order++ ){

            DrElement element = selection.getElementAtOrder(order);

            // 要素が所属するグループのリストを取得
            Set<DrUtId> groupIdsOfElement = groupManager.getGroupsContainingMember(element.uid(),true,true);
            // Only groups that are both returned for the element and listed in selection.groupIds
            // get a frame. Each frame is the union of its members' bounds: for example, elements
            // at (0,0,10,10) and (20,0,10,10) in one group give (0,0,30,10).
            if( groupIdsOfElement != null ){

                RectEx elementBounds = element.bounds();

                // assert : element が所属しているグループ集合のうちの、選択が所有しているグループのみを考慮する
                Iterator<DrUtId> it = groupIdsOfElement.iterator();
                while( it.hasNext() ){

                    DrUtId groupId = it.next();

                    if( groupIds.contains(groupId) ){

                        RectEx groupBounds = frameMap.get(groupId);
                        if( groupBounds != null ){

                            // 要素の範囲を合わせてグループの枠を広げる
                            IOSUtil.CGRectUnion( groupBounds, elementBounds, groupBounds );
                        }else{

                            groupBounds = new RectEx(elementBounds);
                            frameMap.put(groupId,groupBounds);
                        }
                    }
                }
            }
        }//for

        // グループ枠を選択に設定
        {
            // When no element matched any stored group, both fields are set to null rather than to
            // empty collections.
            if( frameMap.size() == 0 ){

                selection.setGroupFrameMap(null);
                selection.setGroupFrames(null);
            }else{

                selection.setGroupFrameMap(frameMap);

                HashSet<RectEx> groupFrames = new HashSet<RectEx>();
                Iterator<RectEx> it = frameMap.values().iterator();
                while( it.hasNext() ){

                    RectEx rect = it.next();
                    groupFrames.add(rect);
                }

                // groupFrames holds the map's rect objects themselves, so the frame map and the
                // frame set refer to the same rects.
                selection.setGroupFrames(groupFrames);
            }
        }
    }

    // ----------------------------------------------------------------------
    // 選択のグループ情報を更新
    private void updateGroupInformationsOfSelection( DrSelection selection )
    {
        // レコードの準備（グループと所属メンバーのマップ）
        HashMap<DrUtId,Set<DrUtId>>  memberIdsMap = new HashMap<DrUtId,Set<DrUtId>>();

        // レコードの準備（グループと枠のマップ）
        HashMap<DrUtId,RectEx>  frameMap = new HashMap<DrUtId,RectEx>();

        // 選択内の要素がすべてグループ要素かどうか
        boolean isGroupMemberOnly = true;

        // グループ情報を取り扱う準備
        DrGrGroupManager groupManager = m_context.groupManager();

        // 選択上の各要素から所属のグループを全取得
        int order = 0;
        // Collects, for each group any element belongs to, the member ids seen and the union of
        // their bounds. It keeps only groups whose every member is in the selection, then derives
        // groupIds, frames, the group-only flag and the groups linked by shared elements.
        for( ;order < selection.elementCount();order++ ){
            DrElement element = selection.getElementAtOrder(order);

            // 要素が所属するグループのリストを取得
            Set<DrUtId>  groupIdsOfElement = groupManager.getGroupsContainingMember(element.uid(),true,true);
            // A single element with no group makes isGroupMemberOnly false, which forces
            // groupMemberOnly to false below.
            if( groupIdsOfElement != null && groupIdsOfElement.size() != 0 ){

                RectEx elementBounds = element.bounds();

                Iterator<DrUtId> it = groupIdsOfElement.iterator();
                while( it.hasNext() ){

                    DrUtId groupId = it.next();

                    Set<DrUtId> memberIds = null;
                    {
                        // 各要素のグループ所属情報をグルーピング
                        memberIds = memberIdsMap.get(groupId);
                        if( memberIds != null ){

                            memberIds.add(element.uid());
                        }else{

                            memberIds = new HashSet<DrUtId>();
                            memberIds.add(element.uid());
                            memberIdsMap.put(groupId,memberIds);
                        }
                    }

                    RectEx groupBounds = frameMap.get(groupId);
                    if( groupBounds != null ){

                        // 要素の範囲を合わせてグループの枠を広げる
                        IOSUtil.CGRectUnion( groupBounds, elementBounds, groupBounds );
                    }else{

                        groupBounds = new RectEx(elementBounds);
                        frameMap.put(groupId,groupBounds);
                    }
                }//while
            }else{

                // 選択上の要素が一つでも非グループ要素な場合は、グループ要素のみの選択ではない
                isGroupMemberOnly = false;
            }
        }//for

        // 全メンバーが選択に含まれていないグループを除外
        {
            if( memberIdsMap.size() == 0 ){

                selection.setGroupIds(null);
                selection.setGroupFrameMap(null);
                selection.setGroupMemberOnly(false);
                selection.setConnectedGroupComponents(null);
                selection.setGroupFrames(null);
            }else{

                HashSet<DrUtId> groupIds = new HashSet<DrUtId>();

                HashSet<RectEx> groupFrames = new HashSet<RectEx>();

                int groupMemberTotalCount = 0;

                // ループ中にマップから削除するため、キーの複製を走査する
                Set<DrUtId> groupIds_ = new HashSet<DrUtId>(frameMap.keySet());

                Iterator<DrUtId> it = groupIds_.iterator();
                while( it.hasNext() ){

                    DrUtId groupId = it.next();

                    Set<DrUtId> memberIds = memberIdsMap.get(groupId);
                    // A group is kept only when the selection holds as many of its members as the
                    // group has. For example, a group of 3 with 2 selected is dropped from both
                    // maps.
                    if( memberIds.size() != groupManager.getMemberCountOfGroup(groupId) ){

                        memberIdsMap.remove(groupId);
                        frameMap.remove(groupId);
                    }else{

                        groupIds.add(groupId);
                        groupFrames.add(frameMap.get(groupId));
                        // isGroupMemberOnly が true の時のみ計算を行う
                        if( isGroupMemberOnly ){

                            // Members are summed per kept group, so an element in two groups
                            // counts twice. With elements a, b, c and groups {a,b} and {b,c}, the
                            // total is 4, and 4 >= 3 sets groupMemberOnly true.
                            groupMemberTotalCount += groupManager.getMemberCountOfGroup(groupId);
                        }
                    }
                }

                if( 0 < groupIds.size() ){

                    // グループ同士の交差する要素を取得、そこからグループ間のコンポーネントを構築
                    HashMap<DrUtId,Set<DrUtId>> intersectedElementGroupMap = new HashMap<DrUtId,Set<DrUtId>>();

                    // Built from the kept groups only, which are all that remain in memberIdsMap
                    // after the loop above. It maps each element to the set of kept groups
                    // containing it.
                    HashMap<DrUtId,HashSet<DrUtId>> elementGroupMap = new HashMap<DrUtId,HashSet<DrUtId>>();

                    Iterator<DrUtId> it2 = memberIdsMap.keySet().iterator();
                    while( it2.hasNext() ){

                        DrUtId next = it2.next();
                        Iterator<DrUtId>  it3 = memberIdsMap.get(next).iterator();
                        while( it3.hasNext() ){

                            DrUtId elementId = it3.next();
                            HashSet<DrUtId> groupIdsOfElement = elementGroupMap.get(elementId);
                            if( groupIdsOfElement != null ){

                                groupIdsOfElement.add(next);
                                // When an element reaches its second group, that same set object
                                // is stored as its intersection entry, so groups added afterwards
                                // also appear there. For example, b in {a,b} and {b,c} maps to
                                // both groups.
                                if( groupIdsOfElement.size() == 2 ){

                                    intersectedElementGroupMap.put(elementId,groupIdsOfElement);
                                }
                            }else{

                                groupIdsOfElement = new HashSet<DrUtId>();
                                groupIdsOfElement.add(next);
                                elementGroupMap.put(elementId,groupIdsOfElement);
                            }
                        }
                    }

                    selection.setGroupIds(groupIds);
                    selection.setGroupFrameMap(frameMap);
                    selection.setGroupMemberOnly(groupMemberTotalCount >= selection.elementCount());
                    // The kept groups and the elements shared between them are handed to the group
                    // manager, which builds the connected components stored on the selection.
                    selection.setConnectedGroupComponents(groupManager.createConnectedComponentsOfGroups(groupIds,intersectedElementGroupMap));

                    selection.setGroupFrames(groupFrames);
                }else{

                    // Every touched group was incomplete, so the selection is treated as having no
                    // groups at all.
                    selection.setGroupIds(null);
                    selection.setGroupFrameMap(null);
                    selection.setGroupMemberOnly(false);
                    selection.setConnectedGroupComponents(null);
                    selection.setGroupFrames(null);
                }
            }
        }
    }

    // 編集中は削除対象のハイライト ID を記録し、それ以外はハイライトをすぐに削除する
    private void removeHighlightObjectFromSelection( DrSelection selection,int highlightObjectId )
    {
        // While editing, the id is only stored. updateSelection_, or a repaintSelection_ outside
        // editing, deletes it later, so a highlight is not removed from under an edit preview.
        if (selection.isEditing()){

            if (selection.disusedHighlightObjectIds() == null){

                selection.setDisusedHighlightObjectIds(new HashSet<Integer>());
            }
            selection.disusedHighlightObjectIds().add(Integer.valueOf(highlightObjectId));
        }else{

            // Outside editing, the highlight is deleted at once if the layer still holds an object
            // with that id; otherwise nothing happens.
            DrOvGraphicsLayer highlightLayer = (DrOvGraphicsLayer)(selection.overlay().layerWithId(m_context.highlightLayerId()));
            if( highlightLayer == null ){

                DrUtLogger.error(0, null);// 回復処理を決めていない。
            }else{

                // 指定したハイライトの ID が存在していたら、そのハイライトを削除
                if( highlightLayer.checkObjectWithId(highlightObjectId) ){

                    highlightLayer.removeObjectWithId(highlightObjectId);
                }
            }
        }
    }
}
