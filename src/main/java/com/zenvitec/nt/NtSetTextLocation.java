/*
 * Shows a placement overlay for choosing where a new text unit goes on the current page, then
 * closes and reports back through the listener. show() caches the note, its focus manager and the
 * note mode in effect, and marks the overlay as showing; close() runs at most once per show()
 * because it clears that mark first. When the placement UI is enabled, a single tap is mapped to
 * layer coordinates to test the editor bars, then to content coordinates to hit-test text units.
 * Otherwise, un-hiding starts a timer that fades the view out and closes it as a cancel.
 */
package com.zenvitec.nt;

import android.app.Fragment;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;

import java.util.Timer;
import java.util.TimerTask;

public class NtSetTextLocation extends Fragment {

	/**
	 * Callbacks for the host: createTextUnit gets the tap in content coordinates, tappedInTextUnit
	 * gets a tapped text unit with the tap in that unit's local coordinates, and tapped fires on
	 * every close with whether it was a cancel.
	 */
	public interface NtSetTextLocationListener {
		public void createTextUnit(PointF offet);
		public void tappedInTextUnit(NtUnitController unitController,final NtFocusOption option);
		public void tapped(final boolean isCancel);
	}

	/**
	 * Gates the tap-driven placement mode. While it returns false, the constructor builds no
	 * gesture detector, onHiddenChanged takes the auto-close timer branch, and close() skips
	 * restoring the note mode.
	 */
	public static boolean isEnableSetLocationUI(){
		return false;
	}


	// timer for autoclose
	private static final long TEXTUNITLOCATIONVIEW_AUTOCLOSEINTERVAL = 2500;
	/**
	 * The timer fires 2500 ms after the view is shown, then the fade runs 800 ms, so the overlay
	 * closes about 3.3 seconds after it appears.
	 */
	private static final long TEXTUNITLOCATIONVIEW_AUTOCLOSE_FADEOUT_INTERVAL = 800;
	private Timer _timerAutoClose = null;
	private NtSetTextLocationListener m_listener = null;
	private NtFocusManager m_focusManager;
	private GestureDetector m_gesture = null;

	//キャッシュ
	private NtNoteController m_note = null;
	/**
	 * Mode captured by show() so a cancel can return to it; NONE when show() got a null note, in
	 * which case close() restores nothing.
	 */
	private NtNoteController.NoteMode m_noteMode = NtNoteController.NoteMode.NONE;

	// UI表示中かどうかフラグ
	private boolean m_showLocation = false;

	public NtSetTextLocation(){
		super();
		// Returns before the gesture detector exists, so m_gesture stays null unless placement
		// mode is enabled.
		if(!isEnableSetLocationUI()){
			return;
		}
		m_gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Only the release of the tap places or cancels anything.
				if(e.getAction() == MotionEvent.ACTION_UP ){
					PointF pos = new PointF(e.getX(), e.getY());

					NtPageController pageController = m_note.getCurrentPage();
					NtEditorWindowController ctrl = NtEditorWindowController.getInstance();


					Viewport vp = pageController.getViewport();
					Stage stage = vp.getStage();

					// バー上のタップかを判定するため、ポイントの座標をレイヤーのビュー上の位置に変換
					PointF p = CmUtils.transformPoint(pos, stage.getLayer().getView(), null);

					//-----------------------------------------------------------------

					/*
					 * 1. エディタのバー上のタップであるか
					 * 2. コラボモードのバー上のタップであるか
					 */
					if(ctrl.getEditorDelegate().containsInEditorBars(p)){
						// バー上をタップした場合は設置モードをキャンセル
						close(true);
						// Consuming the tap here leaves close(true) as the only effect, so no text
						// unit is created and the earlier note mode is restored.
						return true;
					}

					if(ctrl.getEditorDelegate().containsInCollaboModeBar(p)){
						// バー上をタップした場合は設置モードをキャンセル
						close(true);
						return true;
					}

					//-----------------------------------------------------------------

					// タップの座標位置をコンテンツ上の座標に変換
					PointF offset = vp.getContentOffset();
					// The stage point is shifted by the scroll offset divided by zoom to get
					// content coordinates; for example, stage point (100, 50) with offset (200, 0)
					// at zoom 2 gives (200, 50).
					p = stage.stageToSprite(pos);
					double zoom = pageController.getZoom();
					p.x = (float)(p.x + offset.x / zoom);
					p.y = (float)(p.y + offset.y / zoom);

					// Null unless the hit unit's model type is "$text", so taps on other kinds of
					// unit fall through to the creation branches.
					NtUnitController unitController = isHitTextUnit(p);

					if(unitController != null){
						// テキスト型ユニットをタップした場合は、そのユニットのフォーカスを有効化

						Sprite base = unitController.getBaseSprite();

						// The focus option carries the tap relative to the unit's base sprite, not
						// in content coordinates.
						PointF tapPos = base.globalToLocal(p);

						NtFocusOption option = new NtFocusOption();
						option.setTapPos(tapPos);

						// A registered listener takes over focusing; the focus manager is used
						// directly only when none is set.
						if(m_listener!=null){
							m_listener.tappedInTextUnit(unitController, option);
						}else{
							m_focusManager.requestSetFocus(unitController, option);
						}

					}else if(m_note.getFocusUnit()!=null && NtDocument.ToolMode.TEXT!=m_note.getToolMode()){
						// テキストを設置する場所をタップした時、既にオブジェクトが選択されていた場合
						// 新規テキストユニットを作成

						CmContext context = new CmContext();
						// When another unit already has focus and the tool mode is not TEXT, the
						// add-text command is run directly, asking for focus on the new unit but
						// not selection; the listener is not called in this branch.
						context.setExtData("location", p);
						context.setExtData("toFocus", true);
						context.setExtData("toSelect", false);
						m_note.performCommand(NtCommand.CMD_ADD_TEXT_UNIT, context);
					}else{
						// テキストを設置する場所をタップした場合は、新規テキストユニットを作成

						if(m_listener!=null){
							m_listener.createTextUnit(p);
						}
					}

					// Every tap that is not on a bar ends placement as a non-cancel, whichever
					// branch handled it.
					close(false);
				}

				return true;
			}
		});
	}

	private void close(final boolean isCancel){
		// Makes close() idempotent: repeated calls, or a timer close after a tap close, do nothing
		// until show() runs again.
		if(!m_showLocation){
			return;
		}
		m_showLocation = false;

		// This unbraced if governs only the following if block, so the mode restore needs both the
		// enabled UI and a cancel, while the listener call below runs either way.
		if(isEnableSetLocationUI())
		if(isCancel){
			if(NtNoteController.NoteMode.NONE != m_noteMode){
				// 設定ダイアログを表示する前のノートモードに戻す
				NtNoteController.NoteMode backMode = m_noteMode;
				// Text mode is not restored as is; it falls back to pen mode before the
				// availability check.
				if(NtNoteController.NoteMode.TEXT == backMode){
					backMode = NtNoteController.NoteMode.PEN;
				}

				boolean isCmdEnable = false;
				NtEditorWindowController ctrl = NtEditorWindowController.getInstance();
				switch(backMode){
					case VIEW:		{ if(ctrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_VIEW)){ isCmdEnable = true; } } break;
					case LASER:		{ if(ctrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER)){ isCmdEnable = true; } } break;
					case PEN:		{ if(ctrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_PEN)){ isCmdEnable = true; } } break;
					case ERASER:	{ if(ctrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_ERASER)){ isCmdEnable = true; } } break;
					case SELECT:	{ if(ctrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_SELECT)){ isCmdEnable = true; } } break;
					case TEXT:		{ if(ctrl.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT)){ isCmdEnable = true; } } break;
					default:															   break;
				}
				// If the command for the chosen mode is not surely enabled (or the mode hit the
				// default case), the note returns to view mode; for example, TEXT mapped to PEN
				// with pen disabled ends in VIEW.
				if(!isCmdEnable){
					backMode = NtNoteController.NoteMode.VIEW;
				}

				CmContext context = new CmContext();
				context.setExtData("index", backMode);
				ctrl.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
			}
		}
		// Runs on every close that passes the guard, for cancels and placements alike.
		if(m_listener!=null){
			m_listener.tapped(isCancel);
		}
	}

	/**
	 * Must be called before the overlay is used, because the tap handler and close() read m_note
	 * and m_noteMode; getView() must already exist here.
	 */
	public void show(NtNoteController note,NtFocusManager focusManager){
		m_note = note;
		m_focusManager = focusManager;
		m_showLocation = true;
		if(m_note == null){
			m_noteMode = NtNoteController.NoteMode.NONE;
		}else{
			m_noteMode = m_note.getNoteMode();
		}
        getView().bringToFront();
	}

	public void setTextLocationListener(NtSetTextLocationListener listener){
		m_listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nt_set_textunit_location, container, false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		View view = getView();

		// In placement mode, touches go to the gesture detector only while visible, and the
		// auto-close timer is never started.
		if(isEnableSetLocationUI()){
			if(hidden){
				view.setOnTouchListener(null);
			}else{
				view.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						return m_gesture.onTouchEvent(event);
					}
				});
			}
			return;
		}


		if(hidden){
			// 一定時間後にオートクローズされる場合には、途中でアニメーション開始されているので、
			// hiddenになった時点でアニメーションを終了
			if(getView().getAnimation()!=null){
				// An auto-close fade may already be running when the fragment is hidden; clearing
				// it stops onAnimationEnd from closing later.
				getView().clearAnimation();
			}
			stopAutoCloseTimer();
		}else{
			startAutoCloseTimer();
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelling the timer first keeps a pending tick from reaching a view that is being torn
		// down; the cached controllers are dropped after super returns.
		stopAutoCloseTimer();
		super.onDestroyView();
		m_focusManager = null;
		m_note = null;
		m_gesture = null;
	}

	public void cancel(){
		close(true);
	}

	private void startAutoCloseTimer(){
		// Stopping first leaves at most one pending timer when the fragment is shown repeatedly.
		stopAutoCloseTimer();

		// A non-clickable view does not consume taps by default, so touches reach the views below
		// while the overlay fades.
		getView().setClickable(false);
		_timerAutoClose = new Timer();
		_timerAutoClose.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimerAutoClose();
			}
		}, TEXTUNITLOCATIONVIEW_AUTOCLOSEINTERVAL);
	}
	private void stopAutoCloseTimer(){
		if(_timerAutoClose!=null){
			_timerAutoClose.cancel();
			_timerAutoClose = null;
		}
	}
	/**
	 * Runs on the Timer's own thread, so the fade is posted to the UI thread; the timer is
	 * cancelled because it is single-shot.
	 */
	private void onTimerAutoClose(){
		stopAutoCloseTimer();
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				autoClose();
			}
		});
	}
	private void autoClose(){
		// The view can be gone when the posted task runs, for example after onDestroyView.
		if(getView() == null){
			return;
		}
		final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(TEXTUNITLOCATIONVIEW_AUTOCLOSE_FADEOUT_INTERVAL);
		anim.setFillEnabled(true);
		// Keeps the view at alpha 0 after the fade ends until the animation is cleared when the
		// fragment is hidden.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}
			@Override
			public void onAnimationRepeat(Animation anim) {
			}
			@Override
			public void onAnimationEnd(Animation anim) {
				// A timed-out overlay counts as a cancel, so the earlier note mode is restored
				// when placement mode is on.
				close(true);
			}
		});
		getView().startAnimation(anim);
	}

	//--------------------------------------------------
	// ■ユニット選択関係のメソッド
	//--------------------------------------------------

	/**
	 * テキスト型のユニットオブジェクトがタップされたかを判定
	 * @param point ユニット座標位置
	 * @return 判定したユニットコントローラ
	 */
	private NtUnitController isHitTextUnit(final PointF point){
		NtUnitController result = null;
		NtUnitController rootUnitController = m_note.getCurrentRootUnitController();
		if(rootUnitController == null){
			return result;
		}
		// Hit-testing starts at the current root unit; with no root unit or no hit, the result is
		// null.
		result = rootUnitController.unitHitTest(point);
		if(result == null){
			return null;
		}
		// Any model type other than "$text" is discarded, so only text units can be refocused by a
		// tap.
		if(result.getModel().getModelType().compareTo("$text")!=0){
			result = null;
		}
		return result;
	}
}
