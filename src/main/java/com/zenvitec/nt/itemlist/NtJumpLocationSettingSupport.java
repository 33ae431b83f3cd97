/*
 * Drives the on-screen rectangle used to pick a jump location on the current page, along with the
 * context menu that goes with it. begin restores the saved aspect choice and fits a rectangle of
 * that aspect into 70% of the editor viewport. It converts that rectangle to page coordinates with
 * the page offset and zoom, then creates an NtJumpLocationSetting band that reports back through
 * the callbacks here. _point and _size are the shared state: the band's callbacks replace them,
 * chgAspect reshapes them, and the menu is anchored on them after converting back to screen
 * coordinates. Choosing an aspect saves it and reshapes the rectangle; cancel or register disables
 * the menu, disposes the band and leaves jump-setting mode, and register also adds the rectangle
 * to the jump list.
 */
package com.zenvitec.nt.itemlist;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.util.ArrayList;

/**
 * ジャンプ位置設定時の位置、サイズを指定するぐりぐい
 */
public class NtJumpLocationSettingSupport  implements NtJumpLocationSetting.IUnSelectRubberBandProc
{
    


    /**
     * Menu command values for cancel and register, set to 100 and 101 in the static block below,
     * which keeps them apart from the aspect commands 0 to 3.
     */
    static int LOCATION_CANCEL;
    static int LOCATION_ADD;
    static
    {
        LOCATION_CANCEL = 100;
        LOCATION_ADD = LOCATION_CANCEL + 1;
        
    }
    /**
     * Width and height of the rectangle in page coordinates once begin has run; begin and
     * chgAspect change it in place, while rubberBandChanged replaces it with the object the band
     * passes.
     */
    SizeF _size = new SizeF(100,100);

    public SizeF get_size() {
        return _size;
    }

    public void set_size(SizeF _size) {
        this._size = _size;
    }

    /**
     * Top-left corner of the rectangle in page coordinates, kept the same way as _size; it is the
     * origin for localToGlobal and globalToLocal.
     */
    PointF _point = new PointF(100,100);

    public PointF get_point() {
        return _point;
    }

    public void set_point(PointF _point) {
        this._point = _point;
    }

    
    NtNoteController.NoteMode m_beforNoteMode;
    /**
     * Gates the context menu: begin sets it, cancel and register clear it, and both
     * contextShowDelay and showContextMenu check it.
     */
    boolean m_contextEnable;


    public NtJumpLocationSettingSupport( NtNoteController note){
        _note = note;
    }


    NtNoteController _note;

    /**
     * Aspect index 0 to 3 in the order 4:3, 3:4, 16:9, 9:16; begin restores it from user defaults
     * and handleOnSelect saves it.
     */
    int m_aspect = 0; // 4:3 3:4 16:9 9:16
    //**************************************************
    // ぐりぐい管理    
    //**************************************************
    NtJumpLocationSetting _rubberBand = null;

    /**
     * 直指定モード開始
     */
    public void begin(NtNoteController.NoteMode beforNoteMode){
        {
            // アスペクト比復元
            // 0=4:3, 1=3:4, 2=16:9, 3=9:16
            int aspect = NtUserDefaults.getInstance().getIntValue("jumpLocationSettingAspect", 0);
            // Only 0 to 3 is accepted; any other stored value leaves m_aspect as it was, which is
            // 0 on first use.
            if ( aspect >= 0 && aspect < 4){
                m_aspect = aspect;
            }
        }
        m_contextEnable = true;
        m_beforNoteMode = beforNoteMode;

        NtEditorWindowController editorViewController;
        editorViewController = NtEditorWindowController.getInstance();
        INtEditor editor = editorViewController.getEditorDelegate();
        Viewport viewport = editor.getViewport();
        float w = viewport.getWidth();
        float h = viewport.getHeight();

        // The rectangle is computed in viewport pixels and then converted, so _point and _size
        // hold page coordinates, the space convertRectToScreen expects later.
        RectF rect = calcRubberRect(new SizeF(w, h));
        
        rect = convertRectToViewPort(rect);
        _point.x = rect.left;
        _point.y = rect.top;
        _size.width = rect.width();
        _size.height = rect.height();
        
        // An existing band is reused as is, so a second begin without end creates no second band
        // but does not refresh it either; update() does that.
        if ( _rubberBand == null){
            _rubberBand = new NtJumpLocationSetting();
            _rubberBand.setSelectRubberBand(this);
            _rubberBand.setHandleVisibility( RbConstants.Activity.HANDLES_TO_RESIZE);
            _rubberBand.setDefaultRubberBandStyle();
            _rubberBand.updateRubberBand();
    
        }
        contextShowDelay();//初期表示時、コンテキストメニューも表示しとく
    }
    public void end(){
        if ( _rubberBand != null){
            // Dropping the reference lets the next begin build a fresh band and turns update into
            // a no-op.
            _rubberBand.disposeRubberBand();
            _rubberBand = null;
        }
    }


    /**
     * 常にあなたの描画を更新して下さい。
     * 行わないとローカル座標系とグローバル座標系の変換が正しく行えません。
     */
    public void update(){
        if ( _rubberBand != null){
            _rubberBand.updateRubberBand();
        }
    }

    public interface IRubberBandSupportCallback
    {
        /**
         * ぐりぐい矩形の座標が変化した。
         */
        public Boolean onRubberBandChanged(
                GeometricProps baseBoundsProps           // 変更後のぐりぐい座標・サイズ
                );

        /**
         * 座標系からどの操作にヒットしたかを判断して返してね
         */
        public RbConstants.Activity hitTest(
                RbRubberBandAction action
                ,PointF localPos
                );


        /**
         * ぐりぐい矩形外をタップされた
         */
        public boolean notifyOutOfBoundsTapped(
                PointF viewportTapPoint);
        /**
         * ぐりぐい矩形内をタップされた
         */
        public void notifyInBoundsTapped(
                PointF viewportTapPoint);
    }


//**************************************************
// ぐりぐい管理
//**************************************************

// ぐりぐいからのコールバック
//--------------------------------------------------

/**
 * ぐりぐい座標系変更通知
 */
public boolean rubberBandChanged(
        GeometricProps baseBoundsProps)
{
    // Null fields are ignored, so a change that carries only a position or only a size keeps the
    // other value; the given objects are stored by reference.
    if ( baseBoundsProps.origin != null ){
        _point = baseBoundsProps.origin;
    }
    if ( baseBoundsProps.size != null ){
        _size = baseBoundsProps.size;
    }

    return true;
}




/**
 * ぐりぐい内部ヒットテスト要求
 */
 public RbConstants.Activity hitTestRubberBand(
         RbRubberBandAction action
         ,PointF localPos
         )
 {
     // There is no hit logic here: the activity the action already carries is returned unchanged.
     return action.activity();
 }
 

 /**
  * マウスで矩形外をタップした時。コンテキストメニューを再表示する。
  */
 public void notifyOutOfBoundsTapped(
         PointF viewportTapPoint)
 {
     // Tapping outside the band reopens the menu after the usual delay, as long as cancel or
     // register has not cleared m_contextEnable.
     contextShowDelay();

     return;
 }

 /**
  * ぐりぐい矩形内タップ通知
  * 
  */
 public void notifyInBoundsTapped(
         PointF viewportTapPoint)
 {
     return;
 }

 public NtNoteController getNoteController(){
     return _note;
 }

 /**
  * ローカル座標(orignをベースとした座標)→グローバル(Sprite)座標
  */
 public PointF localToGlobal(
         PointF localPos)
 {
     // With _point at (100, 50), local (10, 20) becomes global (110, 70); globalToLocal undoes
     // exactly this.
     return new PointF(localPos.x + _point.x, localPos.y + _point.y);    
 }

 /**
  * グローバル(Sprite)座標→ローカル(orignをベースとした座標)
  */
 public  PointF globalToLocal(
         PointF globalPos)
 {
     return new PointF(globalPos.x - _point.x , globalPos.y - _point.y);  
 }

 /**
  * ビューポート座標→スプライト座標
  * バウンズ内外に関わらず変換してくれる。
  */
 public PointF viewportToSprite(
         PointF viewportPos)
 {
     NtEditorWindowController editorViewController;
     editorViewController = NtEditorWindowController.getInstance();
     INtEditor editor = editorViewController.getEditorDelegate();
     Viewport viewport = editor.getViewport();

     PointF   stagePos;
     stagePos = viewport.viewportToStage(viewportPos);

     // ステージ座標→スプライト座標
     Stage stage = viewport.getStage();
     // The stage position is divided by the stage zoom, so at zoom 2 a stage point (300, 200)
     // becomes sprite (150, 100).
     float zoom = stage.getZoom();
     stagePos.x /= zoom;
     stagePos.y /= zoom;
     return stagePos;
 }

 
 /**
  * Takes an index 0 to 3 as in m_aspect and does nothing when it equals the current one; it needs
  * the band created by begin, since it refreshes it at the end.
  */
 void chgAspect(int index){
     if ( m_aspect != index){
         m_aspect = index;

         float w = _size.width;
         float h = _size.height;
         float x = _point.x;
         float y = _point.y;

         // 中心点は固定で、縦横の長さの和を保ったまま比率を変える
         float cx = x + w /2;
         float cy = y + h /2;
         // Example: 400x300 at (100, 100) gives centre (300, 250) and l = 700; switching to 16:9
         // gives 448x252, placed at (76, 124), so the sum stays 700.
         float l = w + h;

         switch (m_aspect) {
         case 0:
             // 4:3
             w = l * 4/7;
             h = l * 3/7;
             break;

         case 1:
             // 3:4
             w = l * 3/7;
             h = l * 4/7;
             break;

         case 2:
             // 16:9
             w = l * 16 / 25;
             h = l *  9 / 25;
             break;

         case 3:
             // 9:16
             w = l *  9 / 25;
             h = l * 16 / 25;
             break;

         // Any other index still becomes m_aspect but leaves the size as it was.
         default:
             break;
         }

         _size.width = w;
         _size.height = h;
         _point.x = cx - w / 2;
         _point.y = cy - h / 2;
         
         _rubberBand.updateRubberBand();
     }
 }

    /**
     * 範囲内に収まるようにアスペクト比を考慮した大きさを計算する。
     */
    RectF calcRubberRect(SizeF size) {
        // Example: a 1000x800 viewport at 4:3 gives a range of 700x560, w = 746.7 and h = 525; the
        // clamp below sets w = 700, so the result is 700x525 at (150, 137.5).
        float range_w = size.width * 0.7f; //ViewPort幅の70%
        float range_h = size.height * 0.7f; //ViewPort高の70%

        // 長い方の辺で比率を決める
        float w = range_h * 4 / 3;
        float h = range_w * 3 / 4;

        switch ( m_aspect ) {
        case 1:
            // 3:4
            w = range_h * 3 / 4;
            h = range_w * 4 / 3;
            break;

        case 2:
            // 16:9
            w = range_h * 16 / 9;
            h = range_w * 9 / 16;
            break;

        case 3:
            // 9:16
            w = range_h * 9 / 16;
            h = range_w * 16 / 9;
            break;

        default:
            // 4:3
            break;
        }

        // Exactly one side is capped: if the width derived from the height overflows range_w, the
        // width is clamped and the height derived from range_w is kept; otherwise the height
        // becomes range_h and the width derived from it stays.
        if (w > range_w)
        {
            w = range_w;
        } else
        {
            h = range_h;
        }

        float x , y;
        x = (size.width - w) / 2;
        y = (size.height - h) / 2;

        return new RectF(x, y, x + w, y + h);
    }

    // 座標変換
    RectF convertRectToViewPort(RectF rect){
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        NtPageController pageController = editorViewController.getMainSheet().getCurrentPage();

        PointF pt = pageController.getViewportOffset();
        float zoom = pageController.getZoom();


        float x , y ,w , h;
        // Divides out the page zoom and adds the page's viewport offset: with offset (50, 20) and
        // zoom 2, a left edge of 150 becomes 50 + 75 = 125.
        x = pt.x + rect.left / zoom;
        y = pt.y + rect.top / zoom;
        w = rect.width() / zoom;
        h = rect.height() / zoom;


        return new RectF( x, y, x + w, y + h);
    }

    // 座標変換
    RectF convertRectToScreen(RectF rect){
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        NtPageController pageController = editorViewController.getMainSheet().getCurrentPage();

        PointF pt = pageController.getViewportOffset();
        float zoom = pageController.getZoom();


        float x , y ,w , h;
        // The inverse of convertRectToViewPort: with offset (50, 20) and zoom 2, a left edge of
        // 125 becomes (125 - 50) * 2 = 150.
        x = (rect.left - pt.x) * zoom;
        y = (rect.top - pt.y ) * zoom;
        w = rect.width() * zoom;
        h = rect.height() * zoom;

        RectF rc = new RectF( x, y, x + w, y + h);

        // The rectangle is then shifted by the editing area's origin from getGlobalVisibleRect, so
        // the result is in root-view coordinates rather than relative to the editing area.
        INtEditor editor = NtEditorWindowController.editorDelegate();
        FrameLayout parent = (FrameLayout)editor.getActivity().findViewById(R.id.editing_area);
        Rect r = new Rect();
        Point offset = new Point();
        parent.getGlobalVisibleRect(r, offset);
        rc.offset(offset.x, offset.y);

        return rc;
    }

    /**
     * ディレイ期間をおいてコンテキストメニューを表示する。
     */
    public void contextShowDelay(){
        if ( m_contextEnable){
            // new Handler() binds to the calling thread's Looper, so callers must run on a thread
            // that has one, such as the UI thread.
            final Handler _handler = new Handler();
            _handler.postDelayed ( new Runnable() {
                public void run() {
                    showContextMenu();
                }
            }, 300);
        }
    }

    /**
     * コンテキストメニュー表示
     */
    void showContextMenu(){
        // Checked again because cancel or register may have cleared the flag during the 300 ms
        // delay.
        if ( m_contextEnable){
            int ix=0;
            int selectindex = m_aspect;
            ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
            {
                // アスペクト比
                ArrayList<UiMenuItem> subMenus = new ArrayList<UiMenuItem>();

                // 4:3
                UiMenuItem    aitem2 = new UiMenuItem();
                // Each sub-item's command equals its index 0 to 3, which handleOnSelect passes
                // straight to chgAspect; the item matching m_aspect is shown checked.
                aitem2.set_command(ix);
                aitem2.tag = ix;
                aitem2.set_captionid(R.string.JumpLocation_4_3);
                aitem2.set_checkState( selectindex == ix ? 
                        UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON : UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
                subMenus.add(aitem2);
                ++ix;

                // 3:4
                aitem2 = new UiMenuItem();
                aitem2.set_command(ix);
                aitem2.set_captionid(R.string.JumpLocation_3_4);
                aitem2.set_checkState( selectindex == ix ? 
                        UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON : UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
                subMenus.add(aitem2);
                ++ix;

                // 16:9
                aitem2 = new UiMenuItem();
                aitem2.set_command(ix);
                aitem2.set_captionid(R.string.JumpLocation_16_9);
                aitem2.set_checkState( selectindex == ix ? 
                        UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON : UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
                subMenus.add(aitem2);
                ++ix;

                // 9:16
                aitem2 = new UiMenuItem();
                aitem2.set_command(ix);
                aitem2.set_captionid(R.string.JumpLocation_9_16);
                aitem2.set_checkState( selectindex == ix ? 
                        UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON : UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);
                subMenus.add(aitem2);


                UiMenuItem menu = new UiMenuItem( subMenus ,R.string.JumpLocation_AspectRetio, 0, 0);
                menuItems.add(menu);
            }
            {
                // キャンセル
                UiMenuItem menu =  new UiMenuItem(Integer.valueOf(LOCATION_CANCEL), null,  R.string.JumpLocation_Cancel);   // キャンセル
                menuItems.add(menu);
            }
            {
                // 追加
                UiMenuItem menu =  new UiMenuItem(Integer.valueOf(LOCATION_ADD), null,  R.string.JumpLocation_Regist);   // 登録
                menuItems.add(menu);
            }

            MenuEventListener menuEventListener = new MenuEventListener() {

                @Override
                public void onSelect(View view, Object item, Object tag) {
                    handleOnSelect(view, item, tag);
                }
            };

            appearContextMenuInPosition(menuItems, menuEventListener);
        }
    }

    private void handleOnSelect(View view, Object item, Object tag) {
        // Only Integer items are handled: 100 cancels, 101 registers, and any other value is taken
        // as an aspect index.
        if ( item instanceof Integer ){
            int val = (Integer)item;
            if ( val == LOCATION_CANCEL ){
                // The flag is cleared first, so a menu already queued by contextShowDelay will not
                // appear.
                m_contextEnable = false;
                end();
                // キャンセル
                NtEditorWindowController editor = NtEditorWindowController.getInstance();
                editor.getCommandManager().execCommand(NtCommand.CMD_EXIT_JUMP_SETTING_MODE, null);
            }
            else if ( val == LOCATION_ADD ){
                m_contextEnable = false;
                end();

                NtEditorWindowController editor = NtEditorWindowController.getInstance();
                editor.getCommandManager().execCommand(NtCommand.CMD_EXIT_JUMP_SETTING_MODE, null);
                NtJumpList<?> list = editor.getJumpList();

                // _point and _size survive end(), so the rectangle registered is the one last
                // reported by the band or set by chgAspect.
                RectF rc = new RectF( _point.x, _point.y, _point.x +  _size.width, _point.y + _size.height);

                // The aspect is passed one-based: 4:3 gives 1 and 9:16 gives 4.
                list.addJump(m_aspect + 1, rc, NtLinkJump.Type.ActiveLocation);
            }
            else{
                // アスペクト比選択
                NtUserDefaults.getInstance().setValue("jumpLocationSettingAspect", val);
                chgAspect(val);
            }
        }
    }


    /**
     * ビューポート座標位置にコンテキストメニューを表示
     */
    private void appearContextMenuInPosition( ArrayList<UiMenuItem> menus, MenuEventListener menuEventListener)
    {

        if (menus.size() > 0 ) {
            RectF targetRect = new RectF( _point.x, _point.y, _point.x +  _size.width, _point.y + _size.height);

            // _point and _size are page coordinates, so they go through convertRectToScreen;
            // RectF.round then rounds each edge to whole pixels for the anchor rectangle.
            targetRect = convertRectToScreen(targetRect);  //座標系変換

            Rect targetRect2 = new Rect();
            targetRect.round(targetRect2);

            NtEditorWindowController.ShowContextMenu(FxManagerDef.FxId.FXUIID_JUMP_LOCATION_ADD, menus,  menuEventListener, targetRect2);
        }
    }



}
