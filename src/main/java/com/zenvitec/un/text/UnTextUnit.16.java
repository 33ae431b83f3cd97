package com.zenvitec.un.text;

import android.animation.Animator;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;

public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient,ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener,NtMazecImsManager.ToggleListener,INsDirectionHandler,IStringWithStrokesArrayDelegate {

    enum  ReeditMode {
        ReNone(0),
        Reedit(1),
        Reconvert(2),
        /**
         * Pending values are always negative so that a pending mode and its active mode differ
         * only in sign.
         */
        RePendingReedit(-1), // Pendingは always負の数
        RePendingReconvert(-2)
        ;

        private int _value;

        ReeditMode(int value)
        {
            _value = value;
        }

        public int toIntValue()
        {
            return _value;
        }

        /**
         * Returns null when no constant has the given value. Callers must handle null.
         */
        public static ReeditMode fromIntValue(int value)
        {
            ReeditMode src = null;

            for (ReeditMode valueEnum : values())
            {
                if (valueEnum.toIntValue() == value)
                {
                    src = valueEnum;
                    break;
                }
            }
            return src;
        }

    }

    ReeditMode _reeditMode;

    private abstract class CursorController {
        // カーソルの新しい位置を計算する。(引数は viewport 座標)
        abstract void updatePosition(HandleView handleView, PointF viewportPoint);

        // カーソルの表示向きを更新する。
        abstract void updateRotate();

        // カーソルが選択範囲を指定するものかどうか
        abstract boolean forSelection();

        // カーソルのヒステリシスを求める
        TextPosition getHysteresisPosition(PointF viewportPoint, TextPosition oldPos){
            LineTable lineTable = getTextModel().getLineTable();
            int lineidx = lineTable.getLineIndexForVertical(viewportPoint.y);
            int sellineIdx = lineTable.getLineIndex(oldPos);
            // If the finger moves just into the next line, the old line stays selected until the
            // finger passes that line's vertical midpoint. For a 40px line starting at y=100, the
            // line changes only at y>=120.
            if(lineidx == sellineIdx + 1) {
                // 下の行をさしている場合。２行目の上半分を指している場合はまだ前の行の選択を見せる
                LineInfo line = lineTable.getLineInfoAtIndex(lineidx);
                if( viewportPoint.y < (line.origin.y + line.size.height/2.0f)) {
                    lineidx = sellineIdx;
                }
            }
            else if(sellineIdx > 0) {
                // 上行をさしている場合。前行の上0.25未満のところにカーソルがある場合はさらに上の行を選択する
                LineInfo line = lineTable.getLineInfoAtIndex(sellineIdx);
                if( viewportPoint.y < (line.origin.y + line.size.height/4.0f)) {
                    lineidx = sellineIdx-1;
                }

            }
            return lineTable.getPositionForHorizontal(lineidx, viewportPoint.x, getTextModel());
        }
    }

    /** カーソルハンドル */
    private class HandleView implements View.OnTouchListener, Animator.AnimatorListener {

        /** 左選択カーソル */
        public static final int LEFT = 0;
        /** キャレットカーソル */
        public static final int CENTER = 1;
        /** 右選択カーソル */
        public static final int RIGHT = 2;

        /** auto-hide までの、カーソルを表示し続ける時間 (msec) */
        private static final int FADE_OUT_START_DELAY = 3000;
        /** auto-hide でフェードアウトする時間 (msec) */
        private static final int FADE_OUT_DURATION = 350;
    
        /** カーソルのビュー */
		private View cursorView;
    
        /** カーソルビューの左上座標 (回転前の絶対位置) */
		private Point position;
    
        /** カーソルがタッチされた座標オフセット (回転後の絶対位置) */
		private PointF pressedOffset;

		private CursorController controller;

		/**
		 * カーソルの位置指定操作は親 CursorController に委譲される。
		 * @param controller 制御親
		 * @param which カーソル
		 */
        public HandleView(CursorController controller, int which) {
            this.controller = controller;
            NtRetainData retainData = NtEditorWindowController.retainData();
            if(retainData !=  null){
                TextCursors textCursors = (TextCursors)retainData.get("textCursors");
                if(textCursors != null ){
                    switch(which){
                        case LEFT:
                            cursorView = textCursors._selL;
                            break;
                        case CENTER:
                            cursorView = textCursors._ins;
                            break;
                        case RIGHT:
                            cursorView = textCursors._selR;
                            break;
                    }
                }
            }
        }

        /**
         * カーソルの表示向きを設定する。
         * @param angle 角度 (deg)
         */
        public void setRotation(float angle) {
            cursorView.setRotation(angle);
        }

        /** 入力焦点セット */
        public void setFocus() {
            cursorView.setOnTouchListener(this);
            cursorView.animate().setListener(this);
        }
    
        /** 入力焦点削除 */
        public void killFocus() {
            // Removing the listener before cancelling means that onAnimationEnd cannot fire on the
            // cancelled fade. Visibility is then set directly here.
            cursorView.setOnTouchListener(null);
            cursorView.animate().cancel();
            cursorView.animate().setListener(null);
            cursorView.setVisibility(View.INVISIBLE);
            this.isShowing = false;
        }

        @Override
        public void onAnimationStart(Animator animation){
            //nop
        }
        @Override
        public void onAnimationEnd(Animator animation){
            cursorView.setVisibility(View.INVISIBLE);
            this.isShowing = false;
        }
        @Override
        public void onAnimationCancel(Animator animation){
            //nop
        }
        @Override
        public void onAnimationRepeat(Animator animation){
            //nop
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
              case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_UP:
                onActionUp(event);
                break;
            }
            // Returning true keeps the whole gesture on the handle, so the views below never see
            // these touches.
            return true;
        }

        // MOTION_EVENT_DOWN 処理
        private void onActionDown(MotionEvent event) {
            // The offset is the touch point inside the view plus its current translation, so a
            // translated handle does not jump when first dragged.
            pressedOffset = new PointF(event.getX(), event.getY());
            pressedOffset.x += cursorView.getTranslationX();
            pressedOffset.y += cursorView.getTranslationY();
            // フェードアウトアニメーションのキャンセル
            show();
            // 長押ししながらハンドルを動かしていたとしたら
            // もう戻らない長押しにモードを変更する
            if (ReeditMode.ReNone != _reeditMode) {
                _reeditMode = switchReeditPendingMode(_reeditMode);
            }
            clearContextMenu();
        }

        // MOTION_EVENT_MOVE 処理
        private void onActionMove(MotionEvent event) {
            if (pressedOffset != null ) {
                // -「タッチの位置」（絶対値）から「オフセット」を引く
                // -「オフセット」は、絶対値の指と、そこから相対距離をもっているタッチハンドルの位置関係を維持するために使う
                getViewport().getLocationOnScreen(tmpLoc);
                // Subtracting the viewport's screen origin turns raw screen coordinates into
                // viewport coordinates. Subtracting pressedOffset keeps the grab point fixed: with
                // a finger 10px right of the handle origin, the handle is placed 10px left of the
                // finger.
                PointF viewportPoint = new PointF(event.getRawX()-tmpLoc[0] - pressedOffset.x, event.getRawY()-tmpLoc[1] - pressedOffset.y);
                controller.updatePosition(this, viewportPoint);
            }
        }

        // MOTION_EVENT_UP 処理
        private void onActionUp(MotionEvent event) {
            if (controller.forSelection()) {
                // 選択されていたら
                if (reeditModeIsPending(_reeditMode)) {
                    // 保留中の再編集モードを開始する
                    enterStrokeReeditMode(switchReeditPendingMode(_reeditMode));
                }
                else {
                    appearContextMenu();
                }
            }
            else {
                // 選択されていなかったら
                hideDelayed();
            }
        }
    
        /** カーソルを表示する */
        public void show() {
            // Cancelling first stops a pending fade-out, and the alpha is reset because a fade may
            // have been partly done. `position` must already have been set by moveTo, or this
            // throws.
            cursorView.animate().cancel();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cursorView.getLayoutParams();
            layoutParams.setMargins(position.x, position.y, 0, 0);
            cursorView.setLayoutParams(layoutParams);
            cursorView.setAlpha(1.0f);
            cursorView.setVisibility(View.VISIBLE);
            this.isShowing = true;
        }
    
        /** カーソルのフェードアウトアニメーションを開始する */
        public void hideDelayed() {
            ViewPropertyAnimator vpa = cursorView.animate();
            vpa.setStartDelay(FADE_OUT_START_DELAY);
            vpa.setDuration(FADE_OUT_DURATION);
            vpa.alpha(0.0f);
        }

        /** カーソルを隠す */
        public void hideImmediately() {
            cursorView.animate().cancel();
            cursorView.setVisibility(View.INVISIBLE);
            this.isShowing = false;
        }
    
        private boolean isShowing;
        public boolean isShowing() {
            return isShowing;
        }
    
        /**
         * カーソルセッタ。カーソルの種別から text view 相対をviewport座標に変換し、子供のcursorViewの絶対位置指定。
         * @param pos 対象となるテキスト位置
         */
        public void positionAtCursor(TextPosition pos) {
            // 指定されたテクストポジションの座標をセットする
            PointF pt;
            if(!controller.forSelection()){
                // CENTER(カーソルの先端)モード
                RectF r = getTextModel().caretRectInWholeViewForPosition(pos);
                pt = new PointF(r.left, r.bottom);
                pt.x += r.width()/2.0f;//カーソルの下端がキャレットの中央辺り
            }
            else {
                // LEFT,RIGHTの選択カーソルの場合
                LineTable lineTable = getTextModel().getLineTable();
                RectF r = lineTable.getRectOfTextPosition(pos, getTextModel());
                LineInfo line = lineTable.getLineInfoAtPosition(pos);
                pt = new PointF(r.left, line.origin.y + line.size.height);
            }
            // view -> viewport座標変換
            PointF viewportPoint = textSpriteToViewport(pt);

            moveTo(viewportPoint);
        }

        // 引数は viewport 座標であり、canvasに対する指定位置とみなす。
        private void moveTo(PointF viewportPoint) {
            // Fractions are truncated, because layout margins are whole pixels.
            position = new Point((int)viewportPoint.x, (int)viewportPoint.y);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursorView.getLayoutParams();

            params.setMargins(position.x, position.y, 0, 0);
            cursorView.setLayoutParams(params);
        }

        /**
         * This is a reused buffer for getLocationOnScreen, so no array is created on every move
         * event.
         */
        private int[] tmpLoc = new int[2];
    }
    
    enum  CancelModeType
    {
        Menu,
        MenuAndStrokeReedit
    }
    
    private static class UndoPerformer extends NtControllerUndoPerformer
    {
        @Override
        public boolean checkUndoModelVersion(IModel model)
        {
            boolean supported = true;
            String modelType = model.getModelType();
            int modelVersion = model.getVersion();
            // Only the text-edit undo model at exactly VERSION_LATEST_TEXTEDIT is accepted. Older
            // or newer versions, and any other type, are rejected.
            if (modelType.equals(UndoModelDef.MODELTYPE_TEXTEDIT))
            {
                if (UndoModelDef.VERSION_LATEST_TEXTEDIT != modelVersion)
                {
                    supported = false;
                }
            }
            else
            {
                Object[] args = {modelType};
                CmLog.info("unknown undo model type ({0})", args);
                supported = false;
            }
            return supported;
        }
    }
    
    static class UndoModelDef
    {
        final public static String MODELTYPE_TEXTEDIT = "textUnitUndo";
        final public static int VERSION_LATEST_TEXTEDIT = 2;
    }
    ;

    //*************************
    // ノード設定
    //*************************
    public enum UnTextUnitOption {
        UnTextUnitOption_None(0x0),
        UnTextUnitOption_NoSetLocationUI(0x1),          // 位置設定UIを無効化する
        UnTextUnitOption_NoOutsideTapLocationUI(0x2),   // タップ位置座標移動UIを無効化する
        UnTextUnitOption_HideDropShadow(0x4)
        ;

        private int _value;

        UnTextUnitOption(int value)
        {
            _value = value;
        }

        public int toIntValue()
        {
            return _value;
        }

        /**
         * Returns null for unknown values and for combinations of flags. Only single flags and
         * None match, although the values are bit masks.
         */
        public static UnTextUnitOption fromIntValue(int value)
        {
            UnTextUnitOption src = null;
            for (UnTextUnitOption valueEnum : UnTextUnitOption.values())
            {
                if (valueEnum.toIntValue() == value)
                {
                    src = valueEnum;
                    break;
                }
            }
            return src;
        }

    }

    enum TextUnitSizeCheckDoInitType {
        TextUnitSizeCheckDoInitType_None(0),
        TextUnitSizeCheckDoInitType_PlainText(1),
        TextUnitSizeCheckDoInitType_StringWs(2),
        TextUnitSizeCheckDoInitType_7notes(3),
        TextUnitSizeCheckDoInitType_PlainTextPaste(4);

        private int _value;

        TextUnitSizeCheckDoInitType(int value)
        {
            _value = value;
        }

        public int toIntValue()
        {
            return _value;
        }

        /**
         * Returns null when no constant has the given value.
         */
        public static TextUnitSizeCheckDoInitType fromIntValue(int value)
        {
            TextUnitSizeCheckDoInitType src = null;
            for (TextUnitSizeCheckDoInitType valueEnum : TextUnitSizeCheckDoInitType.values())
            {
                if (valueEnum.toIntValue() == value)
                {
                    src = valueEnum;
                    break;
                }
            }
            return src;
        }

    }

    public enum CommandId {
        Copy,
        Cut,
        Paste,
        Delete,
        Select,
        SelectAll,
        Reedit,
        Reconvert,
        CharDeco,
        AlignLeft,
        AlignCenter,
        AlignRight,
        StrokePen,
        Font,
        TextSize,
        TextColor,
        TextParticalBackgroundColor,
        TextBold,
        TextUnderLine,
        TextStrikeTrough,
        TextItalic,
        InsertDateTime,
        InsertLineSeparator,
        TextUnitStyle,
        SeparateUnit,
        BulletedList,
        BulletedListNumberd,
        BulletedListLevelDemote,
        BulletedListLevelPromote,
        BulletedListRemove,
        TextUnitStyleToSystem,
        ViewAuthorInfo,
        VoicePlayFromAuthorInfo,
        VoicePlayFromVoiceTag,
        VoiceAttachVoiceTag,
        VoiceDetachVoiceTag,
        None
    }

    private static class PenStyleSet
    {
        public NtPenStyle penStyle;
        public IStrokeStyle strokeStyle;
    }

    private enum SetRenderStrokesSwitch
    {
        TOGGLE,
        OFF,
        ON,
    }


}
