/*
 * A horizontal row of square tool buttons. The constructor picks the tool list by full, and
 * makepallet adds an FxButton for each id that has an icon in FxManagerDef.fxuiitemlist. onMeasure
 * and onLayout place the buttons left to right inside the margins, and onDraw draws a 1dp line
 * along the bottom edge. A click closes the owning menu and passes the button's FxId to the
 * current editor's FxManager. That manager is looked up afresh on each use and may be null.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.flexible.FxButton;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

/**
 * Tool row of the editor's menus: undo, redo, hide or show the bars, and help. The full form
 * (MenuKind.F_TOOLS) is shown while the bars are hidden, so it offers to show them again.
 */
public class UiMenuToolLayoutView extends ViewGroup implements View.OnClickListener {

	/**
	 * Sizes are in dp; CmUtils.dipToPx converts them to pixels.
	 */
	static final int MARGIN_L = 4;
	static final int MARGIN_T = 4;
	static final int BTN_W = 40;

	static FxId[] tools = {
		FxId.FXUIID_UNDO,
		FxId.FXUIID_REDO,
		FxId.FXUIID_HIDE_BAR,
		FxId.FXUIID_HELP_MODE,
	};

	static FxId[] fullTools = {
		FxId.FXUIID_UNDO,
		FxId.FXUIID_REDO,
		FxId.FXUIID_SHOW_BAR,
		FxId.FXUIID_HELP_MODE,
	};

	Paint _paint;
	Context _context;
	CustomMenuView _menubase;
	boolean _full;

	public UiMenuToolLayoutView(Context context, CustomMenuView menubase, boolean full) {
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		// A ViewGroup skips onDraw unless this flag is cleared.
		setWillNotDraw(false);

		_context = context;
		_menubase = menubase;
		_full = full;

		_paint = new Paint();
		_paint.setColor(Color.argb(0xff, 0xd2, 0xd2, 0xd2));
		_paint.setStyle(Paint.Style.FILL);

		makepallet();
	}

	/**
	 * One button per tool, with the tool's icon from FxManagerDef and its enabled state from the
	 * editor's FxManager.
	 */
	private void makepallet() {
		FxManager fxmanager = getFxManager();
		int w = (int)CmUtils.dipToPx(BTN_W);
		for (FxId fxid : _full ? fullTools : tools) {
			FxManagerDef.MMJFXIdListStruct def = null;
			// A linear search. Ids with no entry, or with imageId 0, are skipped, so the row can
			// hold fewer than four buttons.
			for (FxManagerDef.MMJFXIdListStruct d : FxManagerDef.fxuiitemlist) {
				if (d.fxid == fxid) { def = d; break; }
			}
			if (def == null || def.imageId == 0) {
				continue;
			}
			FxButton btn = new FxButton(_context, fxid);
			btn.setButtonImage(def.imageId, w, w, false);
			btn.setSize(w, w);
			if (fxmanager != null) {
				// With no editor, buttons keep their default enabled state.
				btn.setEnabled(fxmanager.isEnable(fxid));
			}
			btn.setOnClickListener(this);
			addView(btn);
		}
	}

	private FxManager getFxManager() {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		return (editor == null) ? null : editor.getFxmanager();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is two side margins plus the widths of the visible children. Height is always one
		// button plus two top margins. At density 2, four 80px buttons give width 16 + 320 = 336
		// and height 96.
		int width = 2 * (int)CmUtils.dipToPx(MARGIN_L);
		int height = (int)CmUtils.dipToPx(BTN_W + 2 * MARGIN_T);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
			if (child.getVisibility() != GONE) {
				width += child.getMeasuredWidth();
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child sits at the top margin, packed with no gaps from the left margin.
		int left = (int)CmUtils.dipToPx(MARGIN_L);
		int top = (int)CmUtils.dipToPx(MARGIN_T);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int w = child.getMeasuredWidth();
				child.layout(left, top, left + w, top + child.getMeasuredHeight());
				left += w;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 下端の区切り線
		float w = CmUtils.dipToPx(1);
		canvas.drawRect(0, getHeight() - w, getWidth(), getHeight(), _paint);
	}

	/**
	 * Closes the menu, then runs the tool through the editor's FxManager.
	 */
	@Override
	public void onClick(View v) {
		// The menu closes before the tool runs.
		_menubase.CloseMenu();

		FxId fxid = ((FxButton)v).get_fxid();
		FxManager fxmanager = getFxManager();
		if (fxmanager != null) {
			// The clicked button is the source view, and the result is anchored at TOP.
			fxmanager.execFxUi(fxid, v, null, FxManager.FxAnchorState.TOP);
		}
	}
}
