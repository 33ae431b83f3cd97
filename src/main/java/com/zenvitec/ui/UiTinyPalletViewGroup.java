/*
 * Shows a small rounded "tiny pallet" of buttons under a toolbar anchor view, with one button set
 * per note mode (pen, eraser, select, text, view/laser) or a voice set. The host calls resume,
 * setNoteMode, voicePalletShow or notifySelectCommand, and these rebuild the child buttons through
 * rebuildPallet and makepallet. relayout then positions the pill-shaped background from the
 * anchor's bounds, and the parent CustomHoverSelectorView is asked to lay it out again, using
 * calcMyLayout for the on-screen rectangle. Clicks become NtCommand executions or FxManager calls.
 * Visibility combines the user's open flag m_show, the voice flag, whether the mode has buttons
 * (m_enabled) and whether the ActionBar fragment is visible.
 */
package com.zenvitec.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxPalletButton;
import com.zenvitec.ui.menu.MenuUtils;

public class UiTinyPalletViewGroup extends ViewGroup implements View.OnClickListener {
	/**
	 * Button ids for the voice pallet. The order of ids in each array below sets the left-to-right
	 * order of the buttons.
	 */
	static
	FxId voice[] = {
			FxId.FXUIID_VC_PALLET_REC_STOP, FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX, FxId.FXUIID_VC_PALLET_SETTING,
	};
	/**
	 * Pen slots. The index into this array matches the pen index in NtPenSettings and the child
	 * index used by updatePenImage, since no pen id is ever filtered out.
	 */
	static
	FxId pens[] = {
			FxId.FXUIID_PEN_INDEX0, FxId.FXUIID_PEN_INDEX1, FxId.FXUIID_PEN_INDEX2, FxId.FXUIID_PEN_INDEX3, FxId.FXUIID_PEN_INDEX4
	};
	static
	FxId select[] = {
		FxId.FXUIID_SELECT_OVERLAP, FxId.FXUIID_SELECT_CONTAIN
	};
	/**
	 * The first three ids map to eraser indexes 0, 1 and 2 in isSelected and onClick. The
	 * clear-page button is left out for collaborative or missing documents.
	 */
	static
	FxId eraser[] = {
		FxId.FXUIID_ERASER_THIN, FxId.FXUIID_ERASER_NOR, FxId.FXUIID_ERASER_WIDE, FxId.FXUIID_ERASER_CLEAR_PAGE
	};
	static
	FxId viewpallet[] = {
		FxId.FXUIID_VIEW_MODE, FxId.FXUIID_LASER_MODE
	};
	static
	FxId textpallet[] = {
		FxId.FXUIID_TEXT_PALLET_PLUS,
		FxId.FXUIID_TEXT_PALLET_MINUS, FxId.FXUIID_TEXT_PALLET_CONTEXT,
		FxId.FXUIID_TEXT_PALLET_STYLE, FxId.FXUIID_TEXT_PALLET_MAZEC,
	};
	final
	int SHADOW_DX = 4;
	final
	int SHADOW_DY = 4;
	/**
	 * Passed through _mutl.conv. The left and top values offset the first button inside the
	 * background, and all four widen the rectangle from calcMyLayout. The right and bottom values
	 * are larger to leave room for the shadow.
	 */
	final
	int MARGIN_L = 4, MARGIN_T = 4, MARGIN_R = 8, MARGIN_B = 8;
	

	Context		_context;
	View		m_anchor;
	View		m_voiceAnchor;
	
	Path		_path;				// Pallet Path
	/**
	 * Size and position of the background. init gives it a height of conv(80), makepallet sets its
	 * width, and setLayout moves it under the anchor.
	 */
	Rect		_pallet;			// Pallet size only
	BlurMaskFilter	_blur;
	MenuUtils	_mutl;
	/**
	 * Mode whose buttons are built. It is ignored while m_voicePallet is true.
	 */
	NtNoteController.NoteMode m_currentMode = NtNoteController.NoteMode.NONE;
	int			m_indexSub = 0;
	/**
	 * Set by layoutPallet and updateViewAfter. relayout does its work only while this is true,
	 * then clears it.
	 */
	boolean		m_needlayout = false;
	/**
	 * Anchor bounds from CmUtils.transformRect, set in relayout. calcMyLayout subtracts the
	 * parent's global visible rect from it.
	 */
	Rect		_anchor = new Rect();
	Rect		_tmpRect = new Rect();
	Paint		_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Paint		_paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * The user's wish to show the pallet, as opposed to its current visibility.
	 */
	boolean		m_show = false;
	/**
	 * False when the current mode has no button array, so the pallet cannot be shown.
	 */
	boolean		m_enabled = true;
	boolean		m_voicePallet = false;

	public UiTinyPalletViewGroup(Context context, MenuUtils menucontroler)
	{
		super(context);
		// ソフトウェアレイヤーを設定
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setWillNotDraw(false);	// DrawをCallさせる 
		_mutl = menucontroler;
		_context = context;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs its body only the first time, while _pallet is still null. rebuildPallet and resume
	 * call it before anything reads _pallet, _path or the paints.
	 */
	void init() {
		if (_pallet == null) {
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(Color.argb(0xFF, 0xEC, 0xEC, 0xEC));
			_blur = new BlurMaskFilter(_mutl.conv(4), Blur.NORMAL);
		    _paintShadow.setColor(Color.argb(165, 140, 140, 140));
		    _paintShadow.setMaskFilter(_blur);

		    _pallet = new Rect(0, 0, (int)_mutl.conv(160), (int)_mutl.conv(80));
			_path = new Path();
			
			m_currentMode = NoteMode.NONE;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_pallet != null) {
			canvas.save();
			canvas.translate(_mutl.conv(8), _mutl.conv(8));
			canvas.drawPath(_path, _paintShadow);
			canvas.restore();

			canvas.save();
			canvas.translate(_mutl.conv(4), _mutl.conv(4));
			canvas.drawPath(_path, _paint);
			canvas.restore();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		reLayout();
	}
	
	/**
	 * Places each visible FxPalletButton child in one row, starting at the left and top margins.
	 * Each button's size comes from get_layoutwidth/get_layoutheight, not from its measured size.
	 * Children that are GONE or not FxPalletButtons are skipped and take no space.
	 */
	void reLayout() {
		final int count = getChildCount();
		if (count == 0) { return; }
		
		final int btop = (int)_mutl.conv(MARGIN_T);

		int top = btop;
		int left = (int)_mutl.conv(MARGIN_L);
		
		for(int i=0; i < count; i++) {
			final View child = getChildAt(i);
			if ((child.getVisibility() != View.GONE) && (child instanceof FxPalletButton)){
				final int width, height;
				final FxPalletButton btn = (FxPalletButton)child;
				
				height = (int)btn.get_layoutheight();
				width  = (int)btn.get_layoutwidth();
				child.layout(left, top, left+width, top+height);
	    		left += width;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalwidth, totalheight;
		totalwidth = totalheight = 0;
		
		final int count = getChildCount();
		for(int i=0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
			if ( child.getVisibility() != View.GONE) {
				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();
				if (totalheight < height) { totalheight = height; }
				totalwidth += width;
			}
		}
		if (totalwidth == 0) {
			totalwidth = 160;
			totalheight = 80;
		}
		setMeasuredDimension(totalwidth, totalheight);
	}

	/**
	 * Moves _pallet so it is centred on cx, clamped at 0, then rebuilds _path in local coordinates
	 * as a pill shape. The left half-circle sweeps from 90 to 270 degrees, and the right one is
	 * offset by width minus h. Example: width 240 and h 80 give arcs in x 0..80 and 160..240,
	 * joined by straight top and bottom edges once the path is closed.
	 */
	void setLayout(final int cx, final int top) {
		int l = cx - (_pallet.width() / 2);
		if (l < 0) { l = 0; }
		_pallet.offset(l-_pallet.left, top-_pallet.top);
		
		int h = (int)_mutl.conv(80);		// Heightで演算
		
		_path.reset();
		// R
		_path.moveTo((float)(h/2), (float)h);
		RectF oval = new RectF(0, 0, h, h);
		_path.arcTo(oval, 90, 180);

		oval.offset(_pallet.width()-h, 0);
		_path.arcTo(oval, 270, 180);
		_path.close();
	}
	
	/**
	 * rc is both input and output: it comes in as the allowed bounds and leaves as the pallet
	 * rectangle in parent coordinates, widened by the shadow margins. The left edge is centred on
	 * the anchor, then pulled inside rc.right and rc.left. The top is kept at least conv(8) below
	 * the top app bar. Example: cx 100, width 240 and rc.left 0 give l = -20, which is clamped to
	 * 0.
	 */
	public void calcMyLayout(Rect rc) {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if (_pallet == null || editor == null)  { return; }				// 初期化されてない！

		final int OFFS = (int)_mutl.conv(8);

		((View)getParent()).getGlobalVisibleRect(_tmpRect);
		int cx = _anchor.centerX() - _tmpRect.left;
		int top = _anchor.bottom - _tmpRect.top;


		int l = cx - (_pallet.width() / 2);
		if (_pallet.width() + l > rc.right) {
			l = rc.right - _pallet.width();
		}
		if (l < rc.left) { l = rc.left; }
		int nh = editor.getTopAppBarHeight();
		if (top < nh+OFFS) { top = nh+OFFS; }
		rc.left = l;
		rc.right = l + _pallet.width();
		rc.top = top;
		rc.bottom = top + _pallet.height();
		// ShadowSize
		rc.left -= _mutl.conv(MARGIN_L);
		rc.top -= _mutl.conv(MARGIN_T);
		rc.right += _mutl.conv(MARGIN_R);
		rc.bottom += _mutl.conv(MARGIN_B);
	}

	/**
	 * Does nothing unless a layout was requested and the chosen anchor (voice anchor or mode
	 * anchor) is shown. It recomputes _anchor and the path, places the buttons, and asks a
	 * CustomHoverSelectorView parent to lay the pallet out again.
	 */
	private void relayout() {
		if (m_needlayout == false) { return; }		// 表示する必要はない

		View anchor = (m_voicePallet ? m_voiceAnchor : m_anchor);
		if (anchor == null || anchor.isShown() == false) { return; }
		_anchor = new Rect(0, 0, anchor.getWidth(), anchor.getHeight());
		_anchor = CmUtils.transformRect(_anchor, anchor, null);
		setLayout(_anchor.centerX(), _anchor.bottom);
		
		m_needlayout = false;
				
		reLayout();
		// 親に再レイアウトを依頼
		if (getParent() instanceof CustomHoverSelectorView) {
			CustomHoverSelectorView hover = (CustomHoverSelectorView)getParent();
			hover.reLayoutTinyPallet();		// 再レイアウトの依頼
		}
	}

	public boolean isOpen() {
		return m_show;
	}

	public void close() {
		hide();
		m_show = false;
	}
	
	/**
	 * Only modes that have buttons can set m_show. Otherwise open leaves the state untouched.
	 */
	public void open() {
		if (hasPallet(m_currentMode)) {
			m_show = true;
			show();
		}
	}
	/**
	 * Returns early unless the ActionBar fragment's view is VISIBLE, which is the same test as
	 * isShowBar. A missing fragment manager or bar counts as not visible. When the pallet is
	 * wanted and the mode has buttons, it is laid out and shown. Otherwise it is set to GONE only
	 * if it is currently VISIBLE.
	 */
	public void show() {
		INtEditor _editorActivity = NtEditorWindowController.editorDelegate();
		if (_editorActivity == null) {
			return;
		}
		
		FragmentManager fm = _editorActivity.getActivity().getFragmentManager();
		ActionBar bar = null;
		if (fm != null) {
			bar = (ActionBar)fm.findFragmentById(R.id.actionbar);
		}
		int visibleflg = View.INVISIBLE;
		if (bar != null) {
			visibleflg = bar.getView().getVisibility();
		}
		if (visibleflg != View.VISIBLE) {
			// 制約条件に外れている！
			return;
		}
		
		if (m_show && hasPallet(m_currentMode)) {
			relayout();
			setVisibility(View.VISIBLE);
		}
		else {
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * View and laser modes have buttons only when HoverCm.hasSubAtView() is true. makepallet
	 * applies the same rule when choosing an array.
	 */
	boolean hasPallet(NoteMode mode) {
		return (mode == NoteMode.ERASER || mode == NoteMode.PEN
				|| mode == NoteMode.SELECT
				|| mode == NoteMode.TEXT
				|| (HoverCm.hasSubAtView() && (mode == NoteMode.VIEW || mode == NoteMode.LASER))
				);
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Decides the highlight for a button from the current settings, not from the last click. Pen
	 * ids compare against pens[current pen index], and an index past the array selects none.
	 * Select ids read the user default: 0 means overlap, anything else means contain. Eraser ids
	 * map thin, normal and wide to 0, 1 and 2. Any other id is never selected.
	 */
	boolean isSelected(FxManagerDef.FxId fxid) {
		boolean	ret = false;
		
		switch(fxid) {
		case FXUIID_VIEW_MODE :
			if (m_currentMode == NoteMode.VIEW) { ret = true; }
			break;
		case FXUIID_LASER_MODE :
			if (m_currentMode == NoteMode.LASER) { ret = true; }
			break;
		case FXUIID_PEN_INDEX0:
		case FXUIID_PEN_INDEX1:
		case FXUIID_PEN_INDEX2:
		case FXUIID_PEN_INDEX3:
		case FXUIID_PEN_INDEX4:
		{
			NtSystemSettings instance = NtSystemSettings.getInstance();
			if (instance != null) {
				NtPenSettings settings = (NtPenSettings)instance.getSettings("MMJNtPenSettings");
				int ix = settings.getCurrentIndex();
				if (ix < pens.length) {
					FxId select = pens[ix];
					if (select == fxid) {
						ret = true;
					}
				}
			}
			break;
		}
		case FXUIID_SELECT_OVERLAP:
		case FXUIID_SELECT_CONTAIN:
		{
			int defaultValue = 0;
			String key = "RubberBandKindIndex";
			int index = NtUserDefaults.getInstance().getIntValue(key, defaultValue);
			FxId select = (index == 0 ? FxId.FXUIID_SELECT_OVERLAP : FxId.FXUIID_SELECT_CONTAIN);
			if (select == fxid) {
				ret = true;
			}
			break;
		}
		case FXUIID_ERASER_THIN:
		case FXUIID_ERASER_NOR:
		case FXUIID_ERASER_WIDE:
		{
			NtEraserSettings settings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
			int select = settings.getCurrentIndex();
			int index = 0; // ERASER_THIN
			if      (fxid == FxId.FXUIID_ERASER_NOR)    { index = 1; }
			else if (fxid == FxId.FXUIID_ERASER_WIDE)   { index = 2; }
		    if (select == index) { ret = true; }
			break;
		}
		default :
			break;
		}
		return ret;
	}
	
	/**
	 * Builds the normal image n and a pressed image, which is makePushImage(n) merged over n. The
	 * pen index comes from the enum's ordinal distance, so FXUIID_PEN_INDEX3 gives 3. The rec/stop
	 * button also gets a disabled image from the resource id looked up with false.
	 */
	void setBitmap(FxPalletButton btn, FxId id) {
		Bitmap p, n;
		
		int w = (int)_mutl.conv(80);
		switch(id) {
		case FXUIID_LASER_MODE:
		{
			// Create Feedback(遷移時にはモードをpushさせる)
			n = HoverCm.CreatePalletBtn(NoteMode.LASER, 0, w, _mutl.get_density());
			
			p = HoverCm.makePushImage(n);
			p = HoverSelector.margBitmap(n, p);

			setPenBtn(btn, n, p);			
			break;
		}
		case FXUIID_PEN_INDEX0:
		case FXUIID_PEN_INDEX1:
		case FXUIID_PEN_INDEX2:
		case FXUIID_PEN_INDEX3:
		case FXUIID_PEN_INDEX4: { int ix = id.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();
			// Create Feedback(遷移時にはモードをpushさせる)
			n = HoverSelector.CreatePenButton(ix, w, _mutl.get_density());
			p = HoverCm.makePushImage(n);
			p = HoverSelector.margBitmap(n, p);
			setPenBtn(btn, n, p);
			break;
		}
		case FXUIID_VC_PALLET_REC_STOP: {
			int id2 = HoverCm.getPalletBtnResId(id);
			n = HoverSelector.CreatePalletButton(id2, w, _mutl.get_density());
			p = HoverCm.makePushImage(n);
			p = HoverSelector.margBitmap(n, p);
			id2 = HoverCm.getPalletBtnResId(id, false);
			Bitmap d = HoverSelector.CreatePalletButton(id2, w, _mutl.get_density());
			setPenBtn(btn, n, p, d);
			break;
		}
		default:
			int id2 = HoverCm.getPalletBtnResId(id);
			n = HoverSelector.CreatePalletButton(id2, w, _mutl.get_density());
			p = HoverCm.makePushImage(n);
			p = HoverSelector.margBitmap(n, p);
			setPenBtn(btn, n, p);
			break;
		}

	}
	
	/**
	 * Picks the array with this priority: voice first, then pen, eraser, select and text, then
	 * view/laser only when hasSubAtView. It adds one square conv(80) button per id that passes the
	 * filters and sets the background width to conv(80) times the number added. Example: a pallet
	 * with four buttons that all pass is 4 × conv(80) wide. If no array applies, m_enabled becomes
	 * false and the width stays conv(160).
	 */
	private void makepallet() {
		m_enabled = true;
		int width = (int)_mutl.conv(160);
		int ix = 0;
		FxId[] pallet = null;
		int w = (int)_mutl.conv(80);

		if (m_voicePallet) {
			// The voice pallet tracks no sub-selection, so the index is reset to -1.
			m_indexSub = -1;
			pallet = voice;
		}
		else if (m_currentMode == NoteMode.PEN) {
			pallet = pens;
		}
		else if (m_currentMode == NoteMode.ERASER) {
			pallet = eraser;
		}
		else if (m_currentMode == NoteMode.SELECT) {
			pallet = select;
		}
		else if (m_currentMode == NoteMode.TEXT) {
			pallet = textpallet;
		}
		else if (HoverCm.hasSubAtView()) {
			if (m_currentMode == NoteMode.VIEW || m_currentMode == NoteMode.LASER) {
				pallet = viewpallet;
			}
		}
		
		if (pallet != null) {
			for(FxId fxid:pallet) {
				// キンドル以外はmazec非表示
				if (fxid == FxId.FXUIID_TEXT_PALLET_MAZEC && HoverCm.isKindle() == false) {
					continue;
				}
				// タブレットサイズ以外はstyle非表示
				if (fxid == FxId.FXUIID_TEXT_PALLET_STYLE && CmUtils.isTabletSize() == false){
					continue;
				}
				if (fxid == FxId.FXUIID_ERASER_CLEAR_PAGE) {
					// コラボが非表示
					NtDocument doc = NtEditorWindowController.getInstance().getDocument();
					if (doc == null || doc.isCollabo()) { continue; }
				}
				
				FxPalletButton btn = new FxPalletButton(_context, fxid);
				setBitmap(btn, fxid);
				btn.setSize(w, w);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
				// The button's enabled state comes from the command manager, but only for ids that
				// map to a real NtCommand. The others keep the default.
				btn.setSelected(isSelected(fxid));
				
				addView(btn);
				
				ix++;

				// イネーブル制御
				NtCommand command = FxManager.getNtCommand(fxid);
				if (command != NtCommand.CMD_INVALID) {
					boolean enabled = NtEditorWindowController.getInstance().getCommandManager().isCommandEnabled(command);
					btn.setEnabled(enabled);
				}
			}
			width = w * ix;
		}
		else {
			m_enabled = false;		// 表示は出来ない！
		}
		_pallet.right = _pallet.left + width;
	}
	
	private void setPenBtn(FxPalletButton btn, Bitmap n, Bitmap p) {
		setPenBtn(btn, n, p, null);
	}

	/**
	 * Builds the four enabled combinations of pressed and selected. The selected images overlay
	 * the hover_selection frame on the normal or pressed bitmap. A disabled entry is added only
	 * when d is given, which setBitmap does only for rec/stop.
	 */
	private void setPenBtn(FxPalletButton btn, Bitmap n, Bitmap p, Bitmap d) {
		Bitmap f;
		Resources res = CmUtils.getApplicationContext().getResources();
		f = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.hover_selection);

		StateListDrawable bkDrawable = new StateListDrawable();
		
		BitmapDrawable normal = new BitmapDrawable(res, n);
		BitmapDrawable push = new BitmapDrawable(res, p);
		BitmapDrawable select = new BitmapDrawable(res, HoverSelector.margBitmap(n, f));
		BitmapDrawable selectp = new BitmapDrawable(res, HoverSelector.margBitmap(p, f));
		
		bkDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed, -android.R.attr.state_selected}, push);
		bkDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected}, normal);
		bkDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed, android.R.attr.state_selected}, select);
		bkDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_selected}, selectp);
		if (d != null) {			
			BitmapDrawable disabled = new BitmapDrawable(res, d);
			bkDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected}, disabled);
		}
		btn.setBackgroundDrawable(bkDrawable);
	}

	/**
	 * A two-state background that reacts only to pressed and ignores the selected and enabled
	 * states.
	 */
	private void setNoFocusBtn(FxPalletButton btn, Bitmap n, Bitmap p) {
		Resources res = CmUtils.getApplicationContext().getResources();
		
		
		StateListDrawable bkDrawable = new StateListDrawable();
		
		BitmapDrawable normal = new BitmapDrawable(res, n);
		BitmapDrawable push = new BitmapDrawable(res, p);

		bkDrawable.addState(new int[]{android.R.attr.state_pressed}, push);
		bkDrawable.addState(new int[]{-android.R.attr.state_pressed}, normal);
		
		btn.setBackgroundDrawable(bkDrawable);
	}

	@Override
	public void onClick(View v) {
		if (v instanceof FxPalletButton) {
			FxId fxid = ((FxPalletButton)v).get_fxid();
			switch(fxid) {
			case FXUIID_VIEW_MODE: {
				final CmContext options = new CmContext();
				options.setExtData("index", NoteMode.VIEW);
				NtEditorWindowController ctrl = NtEditorWindowController.getInstance();
				ctrl.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);
				break;
			}
			case FXUIID_LASER_MODE:
				if (v.isSelected()) {
					ExecCommand(NtCommand.CMD_LASERPOINTER_STYLE, null);
				}
				else {
					final CmContext options = new CmContext();
					options.setExtData("index", NoteMode.LASER);
					NtEditorWindowController ctrl = NtEditorWindowController.getInstance();
					ctrl.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);
				}
				break;
			case FXUIID_PEN_INDEX0:
			case FXUIID_PEN_INDEX1:
			case FXUIID_PEN_INDEX2:
			case FXUIID_PEN_INDEX3:
			case FXUIID_PEN_INDEX4:
			{
				final Integer index = fxid.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();
				CmContext ct = new CmContext();
				ct.setExtData("index", index);
				ExecCommand(NtCommand.CMD_SELECTPEN, ct);
				break;
			}
			case FXUIID_SELECT_OVERLAP:
			case FXUIID_SELECT_CONTAIN:
			{
				Integer index = (fxid == FxId.FXUIID_SELECT_OVERLAP ? 0 : 1);
				CmContext ct = new CmContext();
				ct.setExtData("index", index);
				ExecCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, ct);
				break;
			}
			case FXUIID_ERASER_THIN:
			case FXUIID_ERASER_NOR:
			case FXUIID_ERASER_WIDE:
			{
				Integer index = fxid.ordinal() - FxId.FXUIID_ERASER_THIN.ordinal();
				CmContext ct = new CmContext();
				ct.setExtData("index", index);
				ExecCommand(NtCommand.CMD_SELECTERASER, ct);
				break;
			}
			case FXUIID_ERASER_CLEAR_PAGE:
				HoverSelectorView.pageClearWithMessage();
				break;
			case FXUIID_TEXT_PALLET_PLUS:
				ExecCommand(NtCommand.CMD_FONTSIZE_BIGGER, null);
				break;
			case FXUIID_TEXT_PALLET_MINUS:
				ExecCommand(NtCommand.CMD_FONTSIZE_SMALLER, null);
				break;
			case FXUIID_TEXT_PALLET_CONTEXT:
				ExecCommand(NtCommand.CMD_TEXT_SHOW_CONTEXT_MENU, null);
				break;
			case FXUIID_TEXT_PALLET_STYLE:
				ExecCommand(NtCommand.CMD_TEXT_INPUTSTYLE_BAR, null);
				break;
			case FXUIID_TEXT_PALLET_MAZEC:
				ExecCommand(NtCommand.CMD_TOGGLE_IME_AND_MAZEC, null);
				break;
			default:
				// その他はFXマネージャーに処理を回す
				INtEditor editor = NtEditorWindowController.editorDelegate();
				if (editor != null) {
					FxManager fxmanager = editor.getFxmanager();
					fxmanager.execFxUi(fxid, null, null, null);
				}
				break;
			}
		}
	}
	
	void ExecCommandWithIndex(NtCommand command, int index) {
		CmContext options = new CmContext();
		options.setExtData("index", index);
		ExecCommand(command, options);
	}

	void ExecCommand(NtCommand command, CmContext options) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null) {
			NtCommandManager m = window.getCommandManager();
			m.execCommand(command, options);
		}
	}

	// エディタのパレットを返す
	public static UiTinyPalletViewGroup getPallet() {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		return (editor == null) ? null : editor.getHover().getTinyPallet();
	}

	/**
	 * A new anchor alone is stored but rebuilds nothing. A new mode leaves the voice pallet,
	 * rebuilds the buttons and updates visibility.
	 */
	public void setNoteMode(NoteMode mode, View anchor) {
		if (m_currentMode != mode || m_anchor != anchor) {	// 変更後のモード
			m_anchor = anchor;
			if (m_currentMode != mode) {
				m_currentMode = mode;
				if (m_voicePallet) { m_voicePallet = false; }
				updateDetailView();
				updateViewAfter();
			}
		}
	}

	/**
	 * Feedback after a command has run, moved onto the UI thread. The index commands only refresh
	 * the highlights. A pen update redraws one pen image. A laser colour change or a voice
	 * start/play rebuilds the whole set so the icons and states follow.
	 */
	public void notifySelectCommand(final NtCommand command, final int selected) {
		// UIスレッドで呼び出す
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			public void run() {
				if (command == NtCommand.CMD_SET_NOTEMODE) {
					return;
				}
				switch(command) {
				case CMD_SELECTPEN:		// PenIndex
					m_indexSub = selected;
					updateStatus();
					break;
				case CMD_SELECTERASER:	// index
					m_indexSub = selected;
					updateStatus();
					break;
				case CMD_SELECTRUBBERBANDKIND:  // index
					m_indexSub = selected;
					updateStatus();
					break;
				case CMD_PEN_UPDATE:
					updatePenImage(selected);
					break;
				case CMD_LASER_POINTER_COLOR_CHANGED:
					if (HoverCm.hasSubAtView()) {
						if (m_currentMode == NoteMode.LASER) {
							updateDetailView();
						}
					}
					break;
				case CMD_VC_START_RECORDING:
				case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
					updateDetailView();
					break;
				default:
					break;
				}
			}
			
		});
	}	

	/**
	 * Walks the children from last to first and casts each one. This holds because makepallet adds
	 * only FxPalletButton children.
	 */
	public void notifyEnableCommand(final FxId fxId, final boolean enabled) {
		for(int ix = getChildCount() - 1; ix >= 0; ix--) {
			FxPalletButton btn = (FxPalletButton)getChildAt(ix);
			if (btn.get_fxid() == fxId) {
				btn.setEnabled(enabled);
			}
		}
	}

	public void updateDetailView() {
		rebuildPallet();
	}

	/**
	 * An id of 0 leaves the pallet as it was, apart from init. The mode comes from the Android
	 * view id, which is also looked up as the anchor. The open flag comes from the
	 * "BarHoverPalletOpen" user default (true when unset), but only when the mode has buttons or a
	 * voice pallet is requested. The rebuild, and the voice anchor lookup, run later on the UI
	 * thread with a delay argument of 200.
	 */
	public void resume(int id, boolean voiceshow) {
		init();
		
		if (id == 0) { return; }		// 無効だよ！
		NtUserDefaults defauts = NtUserDefaults.getInstance();
		m_currentMode = HoverCm.getModeFormAndroidId(id);
		boolean visible = false;
		if (hasPallet(m_currentMode) || voiceshow) {
			visible = defauts.getBoolValue("BarHoverPalletOpen", true);
		}
		m_show = visible;
		if (voiceshow) {
			m_voicePallet = voiceshow;
		}
		m_anchor = NtEditorWindowController.editorDelegate().getActivity().findViewById(id);
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
			@Override
			public void run() {
				if (m_voicePallet) {
					m_voiceAnchor = getVoiceAnchor();
				}
				rebuildPallet();
			}
		}, 200);
	}

	View getVoiceAnchor() {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		View anchor = null;
		if (editor != null) {
			FxManager fxmanager = editor.getFxmanager();
			anchor = fxmanager.getVoiceAnchor();
		}
		return anchor;
	}

	/**
	 * init must run first because makepallet writes the width of _pallet. The pallet is hidden
	 * while its children are replaced, then updateViewAfter decides whether to show it.
	 */
	void rebuildPallet() {
		init();
		
		setVisibility(View.INVISIBLE);
		removeAllViews();
		m_enabled = true;
		makepallet();

		updateViewAfter();
	}
	
	/**
	 * Shows the pallet only when the action bar is visible, the user or the voice pallet wants it,
	 * and the mode has buttons. A forced layout runs before it becomes visible.
	 */
	void updateViewAfter() {
		if (!isVisibleRestriction() && (m_show || m_voicePallet) && m_enabled) {
			m_needlayout = true;
			layoutPallet();
			setVisibility(View.VISIBLE);
		}
		else {
			setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The selected value is used as a child index. This matches the pen index only in pen mode,
	 * because every pen id is added in order. Any other mode ignores the call.
	 */
	void updatePenImage(int selected) {
		if (m_currentMode == NoteMode.PEN) {
			for(int ix = 0; ix < getChildCount(); ix++) {
				if (ix == selected) {
					int w = (int)_mutl.conv(80);
					FxPalletButton btn = (FxPalletButton)getChildAt(ix);
					// Create Feedback(遷移時にはモードをpushさせる)
					{
						Bitmap p, n;
						n = HoverSelector.CreatePenButton(ix, w, _mutl.get_density());
						p = HoverCm.makePushImage(n);
						p = HoverSelector.margBitmap(n, p);
						setPenBtn(btn, n, p);
					}
					break;
				}
			}
		}
		else {			// サブ設定で持ってない場合
			/* 無視する */
			return;
		}
	}

	/* ステータスのアップデート */
	void updateStatus() {
		for(int ix = 0; ix < getChildCount(); ix++) {
			View view = getChildAt(ix);
			if (view instanceof FxPalletButton) {
				FxPalletButton button = (FxPalletButton)view;
				button.setSelected(isSelected(button.get_fxid()));
			}
		}
	}
	
	/**
	 * Toggles the voice pallet. Turning it on stores the anchor, and turning it off also clears
	 * m_show and sets the view to GONE. The visibility set after the rebuild overrides whatever
	 * updateViewAfter chose.
	 */
	public void voicePalletShow(View anchor) {
		if (m_voicePallet) {
			m_voicePallet = false;
		}
		else {
			m_voicePallet = true;
			m_voiceAnchor = anchor;
		}
		updateDetailView();		// 今ある子を削除して作る
		
		if (m_voicePallet == false) {
			m_show = false;
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
	
	void hidePallet() {
		setVisibility(View.INVISIBLE);
	}

	void showPallet() {
		if (m_enabled) {
			setVisibility(View.VISIBLE);
		}
	}
	/**
	 * If the voice pallet is open, it is closed first so the mode pallet can be shown.
	 */
	void setShow() {
		if (m_voicePallet) {
			voicePalletShow(null);
		}
		m_show = true;
		showPallet();
	}
	
	/**
	 * With the voice pallet open, this only closes it. Otherwise it flips m_show and visibility,
	 * and does nothing when the mode has no buttons or the action bar is hidden. Showing forces a
	 * layout first.
	 */
	public void switchVisible() {
		if (m_voicePallet) {
			voicePalletShow(null);
		}
		else {
			if (m_enabled == false) { return; }	// パレットは存在しないので何もできない
			if (isVisibleRestriction()) { return; }	// 表示制限がある場合は何もしない
			if (getVisibility() != View.VISIBLE) {
				m_show = true;
				layoutPallet();		// force
				setVisibility(View.VISIBLE);
			}
			else {
				m_show = false;
				setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Sets the flag first so that relayout does not return early.
	 */
	void layoutPallet() {
		m_needlayout = true;
		relayout();
	}

	boolean isVisibleRestriction() {
		return (!isShowBar());
	}
	/*---------------------
	 * 表示できる状態にあるか？
	 --------------------*/
	boolean isShowBar() {
		INtEditor _editorActivity = NtEditorWindowController.editorDelegate();
		if (_editorActivity == null) {
			return false;
		}
		
		FragmentManager fm = _editorActivity.getActivity().getFragmentManager();
		 ActionBar bar = null;
		 if (fm != null) {
			 bar = (ActionBar)fm.findFragmentById(R.id.actionbar);
		 }
		 int visibleflg = View.INVISIBLE;
		 if (bar != null) {
			 visibleflg = bar.getView().getVisibility();
		 }
		 return (visibleflg == View.VISIBLE);
	}

	public boolean getVoicePalletShown() { return m_voicePallet; }
}
