/*
 * Shows a floating round button over the editor that displays the current pen and, when tapped,
 * opens a band of five pen buttons beside it. preLayout computes this view's frame in its parent:
 * it clamps the stored position into the visible area, picks the side with room for the band, and
 * places the center and pen rectangles that onDraw and onTouchEvent then use. Touch drags the
 * button, toggles the band or picks a pen, which is sent as CMD_SELECTPEN through the editor's
 * command manager. notifySelectCommand keeps the shown pen and band in step with commands, and
 * get_restorData/resume_restorData carry the open flag and position across a restart.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

/**
 * スビア Hover：エディタ上を動かせる丸いボタン。真ん中のボタンは今のペンを示し、タップすると
 * ペンの帯が開いてペンを選べる。ドラッグで移動し、位置は HoverSelectorPositionLeft/Top に保存する。
 */
public class HoverSelectorView extends View {

	static final int PEN_COUNT = 5;			// 帯のペンの数
	static final int CENTER_W = 56;			// 真ん中のボタン (dip)
	static final int BTN_W = 40;			// 帯のボタン (dip)
	static final int SPACE = 4;				// 帯のボタンの間隔 (dip)
	static final int MARGIN = 8;			// 画面端からの既定位置 (dip)

	/**
	 * Ratio densityDpi / 320, used only when pen images are built by
	 * HoverSelector.CreatePenButton.
	 */
	private float _density;
	/**
	 * Pixel sizes of CENTER_W, BTN_W and SPACE, converted once in the constructor.
	 */
	private int _centerW, _btnW, _space;
	private int _touchSlop;

	private boolean m_open = false;			// 帯が開いている
	private boolean m_bandLeft = false;		// 帯を真ん中のボタンの左に出す
	/**
	 * Null until preLayout first reads the saved position or resume_restorData sets one; drags
	 * move it and each preLayout clamps it.
	 */
	private Point m_pos = null;				// 真ん中のボタンの左上（親の座標）
	private int m_selectedPen = 0;
	/**
	 * The origin is always 0,0, so right and bottom are the usable width and height.
	 */
	private Rect m_visible = new Rect();		// 親の表示領域の大きさ

	private Bitmap m_center;
	private Bitmap[] m_pens = new Bitmap[PEN_COUNT];
	private Bitmap m_selection;
	private Rect m_centerRect = new Rect();
	/**
	 * Filled by preLayout in this view's own coordinates; until then they are empty rectangles, so
	 * drawing and hit tests rely on preLayout having run.
	 */
	private Rect[] m_penRects = new Rect[PEN_COUNT];
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	// タッチ
	private float m_downX, m_downY;
	/**
	 * State from ACTION_DOWN; m_downPen is -1 when the touch did not start on a pen of an open
	 * band.
	 */
	private boolean m_downInCenter, m_dragging;
	private int m_downPen = -1;

	public HoverSelectorView(Context context) {
		super(context);

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		_density = displayMetrics.densityDpi / 320.0f;

		_centerW = (int)CmUtils.dipToPx(CENTER_W);
		_btnW = (int)CmUtils.dipToPx(BTN_W);
		_space = (int)CmUtils.dipToPx(SPACE);
		// Distance in pixels a finger must exceed before a press on the center becomes a drag.
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		for (int i = 0; i < PEN_COUNT; i++) {
			m_penRects[i] = new Rect();
		}
		// The pen shown at start comes from the pen settings, 0 when they are missing.
		m_selectedPen = currentPenIndex();
	}

	/**
	 * The page-clear confirmation; on yes the page is cleared and pen mode entered.
	 */
	public static void pageClearWithMessage() {
		// The commands run only once the user answers yes; both go through execCommand, so nothing
		// happens when no editor window exists.
		CmUtils.yesNoDialog(R.string.Msg_PageClear_Message, R.string.Msg_PageClear_Title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				execCommand(NtCommand.CMD_DRAW_CLEAR, null);

				// ペンモードに入る
				CmContext ev_args = new CmContext();
				ev_args.setExtData("index", NtNoteController.NoteMode.PEN);
				execCommand(NtCommand.CMD_SET_NOTEMODE, ev_args);
			}
		}, false);
	}

	/**
	 * Does nothing while NtEditorWindowController has no instance.
	 */
	private static void execCommand(NtCommand command, CmContext options) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null) {
			NtCommandManager m = window.getCommandManager();
			m.execCommand(command, options);
		}
	}

	/**
	 * Falls back to pen 0 when either the system settings or the pen settings are missing.
	 */
	private static int currentPenIndex() {
		NtSystemSettings sys = NtSystemSettings.getInstance();
		NtPenSettings pens = (sys == null) ? null : (NtPenSettings)sys.getSettings("MMJNtPenSettings");
		return (pens == null) ? 0 : pens.getCurrentIndex();
	}

	//------------------------------------------------------------------------
	// 配置
	//------------------------------------------------------------------------

	/**
	 * Computes this view's frame in the parent from the saved position, kept inside visible
	 * (the parent's visible area); the band opens to the side that has room.
	 */
	public void preLayout(Rect out, Rect visible) {
		// The origin is dropped: positions are kept relative to the visible area.
		m_visible.set(0, 0, visible.width(), visible.height());
		// First-time default is the right edge minus the margin, centered vertically: a 1000x800
		// area with _centerW 112 and margin 16 gives x 872, y 344.
		if (m_pos == null) {
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			int margin = (int)CmUtils.dipToPx(MARGIN);
			m_pos = new Point(
				defaults.getIntValue(NtUserDefaultsConstants.Keys.HOVERSELECTOR_POSITION_LEFT, m_visible.right - _centerW - margin),
				defaults.getIntValue(NtUserDefaultsConstants.Keys.HOVERSELECTOR_POSITION_TOP, (m_visible.bottom - _centerW) / 2));
		}
		// Clamped so the whole center button stays visible, also after a drag past an edge or a
		// smaller area; an area narrower than the button gives 0.
		m_pos.x = Math.max(0, Math.min(m_pos.x, m_visible.right - _centerW));
		m_pos.y = Math.max(0, Math.min(m_pos.y, m_visible.bottom - _centerW));

		int bandW = PEN_COUNT * (_btnW + _space);
		// The band goes left when it would pass the right edge: with _btnW 80 and _space 8, bandW
		// is 440, and 872 + 112 + 440 > 1000 puts it on the left.
		m_bandLeft = m_pos.x + _centerW + bandW > m_visible.right;
		int left = m_pos.x, right = m_pos.x + _centerW;
		// The frame widens only while open, on the side chosen above, so the center button keeps
		// its place when the band opens; with the numbers above the open frame runs from 432 to
		// 984.
		if (m_open) {
			if (m_bandLeft) {
				left -= bandW;
			} else {
				right += bandW;
			}
		}
		out.set(left, m_pos.y, right, m_pos.y + _centerW);

		// 自分の座標での各ボタンの位置
		int cx = m_pos.x - left;
		// cx is the center button's offset in the frame: bandW when the band is open on the left,
		// else 0.
		m_centerRect.set(cx, 0, cx + _centerW, _centerW);
		// Pen buttons are centered vertically against the taller center button.
		int top = (_centerW - _btnW) / 2;
		for (int i = 0; i < PEN_COUNT; i++) {
			// On the left, with cx 440, pen 0 starts at 0 and pen 4 spans 352 to 432, one space
			// before the center; on the right pen 0 starts one space after it, so either way the
			// pens fill exactly bandW.
			int x = m_bandLeft
				? cx - (PEN_COUNT - i) * (_btnW + _space)
				: cx + _centerW + _space + i * (_btnW + _space);
			m_penRects[i].set(x, top, x + _btnW, top + _btnW);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Must match the frame width preLayout computes: the center, plus the band while open.
		int w = _centerW + (m_open ? PEN_COUNT * (_btnW + _space) : 0);
		setMeasuredDimension(w, _centerW);
	}

	/**
	 * The frame of the hover in its parent.
	 */
	public void getHoverPosition(Rect r) {
		// The current layout frame of this view.
		r.set(getLeft(), getTop(), getRight(), getBottom());
	}

	//------------------------------------------------------------------------
	// 画像
	//------------------------------------------------------------------------

	/**
	 * The center button: the hover base with the current pen on it.
	 */
	public Bitmap CreateCenterButtonImage() {
		// The base is scaled to the center size and the pen drawn at button size in its middle,
		// e.g. offset 16 for sizes 112 and 80; a missing pen image falls back to a fixed drawable.
		Bitmap bitmap = Bitmap.createBitmap(_centerW, _centerW, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect dst = new Rect(0, 0, _centerW, _centerW);
		// The base differs between open and closed, which is why setOpen rebuilds this image.
		Bitmap base = HoverCm.getRealSizeImage(m_open ? R.drawable.hover_mode_base_on : R.drawable.hover_mode_base_off);
		canvas.drawBitmap(base, new Rect(0, 0, base.getWidth(), base.getHeight()), dst, m_paint);
		Bitmap pen = HoverSelector.CreatePenButton(m_selectedPen, _btnW, _density);
		if (pen == null) {
			pen = HoverCm.getRealSizeImage(R.drawable.bar_hover_pen_std1);
		}
		int off = (_centerW - _btnW) / 2;
		canvas.drawBitmap(pen, new Rect(0, 0, pen.getWidth(), pen.getHeight()), new Rect(off, off, off + _btnW, off + _btnW), m_paint);
		return bitmap;
	}

	/**
	 * Rebuilds the pen images of the band, from the current pen settings.
	 */
	public void updateBandButtonImage() {
		for (int i = 0; i < PEN_COUNT; i++) {
			// Entries may be null; onDraw skips them.
			m_pens[i] = HoverSelector.CreatePenButton(i, _btnW, _density);
		}
		invalidate();
	}

	/**
	 * Rebuilds every image of the hover.
	 */
	public void updateViewImage() {
		m_selection = HoverCm.getRealSizeImage(R.drawable.hover_selection);
		m_center = CreateCenterButtonImage();
		updateBandButtonImage();
	}

	/**
	 * Applies the current settings: the current pen, the images, and whether the hover is on.
	 */
	public void refresh() {
		// Shown only on tablet-sized screens with the preference on; the preference defaults to
		// off.
		m_selectedPen = currentPenIndex();
		updateViewImage();
		boolean enabled = CmUtils.isTabletSize()
			&& NtUserDefaults.getInstance().getBoolValue(NtUserDefaultsConstants.Keys.HOVERSELECTOR_ENABLE, false);
		setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// m_center is null before the first refresh and after resume_restorData, so every image is
		// built here on demand.
		if (m_center == null) {
			updateViewImage();
		}
		canvas.drawBitmap(m_center, null, m_centerRect, m_paint);
		if (m_open) {
			for (int i = 0; i < PEN_COUNT; i++) {
				if (m_pens[i] != null) {
					canvas.drawBitmap(m_pens[i], null, m_penRects[i], m_paint);
				}
				// The selection frame is drawn over the chosen pen's image.
				if (i == m_selectedPen && m_selection != null) {
					canvas.drawBitmap(m_selection, null, m_penRects[i], m_paint);
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// 状態
	//------------------------------------------------------------------------

	public boolean isOpen() {
		return m_open;
	}

	/**
	 * Opens or closes the band of pens.
	 */
	public void setOpen(boolean open) {
		// Only a real change rebuilds the center and asks for layout, since the frame width
		// depends on m_open.
		if (m_open != open) {
			m_open = open;
			m_center = CreateCenterButtonImage();
			relayout();
		}
	}

	/**
	 * The bounds of pen choice index in this view, while the band is open.
	 */
	public Rect getPenRect(int index) {
		// Valid only after preLayout; index must be 0 to PEN_COUNT - 1.
		return m_penRects[index];
	}

	private void relayout() {
		requestLayout();
		// The parent is asked too, since this view's frame in it changes with m_open and m_pos.
		if (getParent() instanceof View) {
			((View)getParent()).requestLayout();
		}
		invalidate();
	}

	/**
	 * Follows pen and mode changes; true when the hover shows the command.
	 */
	public boolean notifySelectCommand(NtCommand command, int value) {
		if (command == NtCommand.CMD_SELECTPEN) {
			// value is taken as the pen index.
			m_selectedPen = value;
			m_center = CreateCenterButtonImage();
			invalidate();
			return true;
		}
		if (command == NtCommand.CMD_SET_NOTEMODE) {
			// ペン以外のモードになったら帯を閉じる
			if (NtNoteController.NoteMode.valueOf(value) != NtNoteController.NoteMode.PEN) {
				// Any mode other than pen closes the band; the command still counts as handled.
				setOpen(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * State to keep across a restart: open flag and position.
	 */
	public int[] get_restorData() {
		// Length 1 before any position exists, else 3: open flag, x, y.
		if (m_pos == null) {
			return new int[] { m_open ? 1 : 0 };
		}
		return new int[] { m_open ? 1 : 0, m_pos.x, m_pos.y };
	}

	public void resume_restorData(int[] ids) {
		// Null or empty keeps the current state; a length-1 array restores only the open flag.
		if (ids == null || ids.length == 0) {
			return;
		}
		m_open = ids[0] != 0;
		if (ids.length >= 3) {
			// A restored position wins over the saved defaults, which preLayout reads only while
			// m_pos is null.
			m_pos = new Point(ids[1], ids[2]);
		}
		// Cleared so onDraw rebuilds the center with the restored open or closed base.
		m_center = null;
		relayout();
	}

	//------------------------------------------------------------------------
	// タッチ
	//------------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Local coordinates serve hit tests; drag distance uses raw screen coordinates because the
		// view itself moves while dragging.
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_downX = event.getRawX();
			m_downY = event.getRawY();
			m_dragging = false;
			// Only a down on the center, or on a pen of an open band, is claimed; returning false
			// elsewhere lets the touch pass on.
			m_downInCenter = m_centerRect.contains(x, y);
			m_downPen = -1;
			if (m_open) {
				for (int i = 0; i < PEN_COUNT; i++) {
					if (m_penRects[i].contains(x, y)) {
						m_downPen = i;
					}
				}
			}
			return m_downInCenter || m_downPen >= 0;

		case MotionEvent.ACTION_MOVE:
			if (m_downInCenter && m_pos != null) {
				float dx = event.getRawX() - m_downX;
				float dy = event.getRawY() - m_downY;
				// Once past the slop, dragging stays on: with a slop of 16 a move of 20 starts it,
				// and later moves of any size follow the finger.
				if (m_dragging || Math.abs(dx) > _touchSlop || Math.abs(dy) > _touchSlop) {
					m_dragging = true;
					// The anchor resets after each step so offsets add up; m_pos may leave the
					// visible area here and is clamped on the next preLayout.
					m_pos.offset((int)dx, (int)dy);
					m_downX = event.getRawX();
					m_downY = event.getRawY();
					relayout();
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			// A drag never counts as a tap; only its end position is saved.
			if (m_dragging) {
				// 位置を保存
				NtUserDefaults defaults = NtUserDefaults.getInstance();
				defaults.setValue(NtUserDefaultsConstants.Keys.HOVERSELECTOR_POSITION_LEFT, m_pos.x);
				defaults.setValue(NtUserDefaultsConstants.Keys.HOVERSELECTOR_POSITION_TOP, m_pos.y);
			} else if (m_downInCenter && m_centerRect.contains(x, y)) {
				// A tap needs both down and up inside the center; a pen choice likewise needs the
				// up on the same pen it started on.
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				setOpen(!m_open);
			} else if (m_downPen >= 0 && m_penRects[m_downPen].contains(x, y)) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				selectPen(m_downPen);
			}
			// Cleared on every up so the next gesture starts fresh.
			m_dragging = false;
			m_downInCenter = false;
			m_downPen = -1;
			return true;

		case MotionEvent.ACTION_CANCEL:
			m_dragging = false;
			m_downInCenter = false;
			m_downPen = -1;
			return true;
		}
		// Other actions get the default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * A pen chosen on the band: selects it and closes the band.
	 */
	void selectPen(int index) {
		// "index" carries the chosen pen; the band closes right after the command.
		CmContext ct = new CmContext();
		ct.setExtData("index", index);
		execCommand(NtCommand.CMD_SELECTPEN, ct);
		setOpen(false);
	}
}
