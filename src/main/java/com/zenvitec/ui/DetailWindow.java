/*
 * Runs a magnified writing window docked at the bottom of the note editor. It mirrors a movable
 * rectangle, the frame, drawn over the page, and also keeps vertical margin lines drawn both over
 * the page and inside the window. Views are wired in onActivityCreated. handleHiddenChanged then
 * attaches the frame and margin views and binds to the main sheet's viewport events; those events
 * reposition the frame, margins and auto-scroll area through updatePartsPosition. Buttons, the
 * auto-scroll timer and the position service move the frame left, right or to the next line.
 * Settings are kept in two places: window-wide options go in the user defaults map, and margin
 * line positions are saved on each page.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.ThicknessF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDetailWindowPositionService;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.dialog.DetailWindowSettings;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailWindow extends Fragment {

	/**
	 * Distance in dp above the window top at which the margin handles are placed;
	 * updateMarginHandlePosition negates it.
	 */
	private static final float MARGIN_HANDLE_POS = 50.0f;

	/**
	 * Space in dp kept free above the window while resizing: the maximum height is the container
	 * height minus this.
	 */
	private static final float MAX_HEIGHT_RESERVE = 200.0f;
	/**
	 * Fallback minimum height in dp, used only when the right tool column cannot be found.
	 */
	private static final float MIN_HEIGHT = 80.0f;

	/**
	 * A floating offset below this many dp snaps the window back to docked (offset 0).
	 */
	private static final float FLOATING_THRESHOLD = 10.0f;
	private static final float FLOATING_ALPHA = 0.8f;

	/**
	 * Vertical movement in dp a touch on the close button needs before it counts as a drag rather
	 * than a click.
	 */
	private static final float DRAG_THRESHOLD = 10.0f;

	/**
	 * Default auto-scroll area width in dp and default delay in seconds before the timer moves the
	 * frame right.
	 */
	private static final float AUTOSCROLL_AREAWIDTH = 132.0f;
	private static final float AUTOSCROLL_INTERVAL = 0.6f;

	/**
	 * Touches further right than this many dp from the canvas's left edge decide how far
	 * moveRightFrame shifts the frame.
	 */
	private static final float RIGHT_MOVE_STAY = 120.0f;
	/**
	 * Fraction of the frame width that left and right moves travel when no margin line stops them.
	 */
	private static final float HORIZONTAL_MOVE_RATIO = 0.8f;
	public static final float LINEFEED_WIDTH = 0.80f;
	/**
	 * Zoom bounds; onCanvasSizeChanged turns them into the allowed frame widths w / MAX_ZOOM to w
	 * / MIN_ZOOM.
	 */
	public static final float MAX_ZOOM = 100.00f;
	public static final float MIN_ZOOM = 1.00f;

	/**
	 * Default margin line positions in page units: one from the left paper edge, one in from the
	 * right edge.
	 */
	private static final float MARGIN_LEFT = 45.0f;
	private static final float MARGIN_RIGHT = 15.0f;

	private static final float BOTTOM_BORDER_HEIGHT = 4.0f;

	/**
	 * Tolerance for float comparisons, so a frame already sitting on a line or edge is not treated
	 * as being before it.
	 */
	private static final float DETAILWINDOW_PRECISION = 0.001f;


	/**
	 * Keys in the "DetailWindowSettings" map written by saveSettingsOnSystem and read by
	 * loadSettingsOnSystem.
	 */
	private static final String PROFKEY_LINEFEED_WIDTH = "lineFeedWidth";
	private static final String PROFKEY_FEEDSTEP_WIDTH = "feedStepWidth";
	private static final String PROFKEY_FORCE_WINDOW_STEP = "forceWindowStep";
	
	private static final String PROFKEY_MARGIN_LINE_VISIBLE = "marginLineVisible";
	private static final String PROFKEY_AUTOSCROLL = "autoScroll";
	private static final String PROFKEY_AUTOSCROLL_AREA_WIDTH = "autoScrollAreaWidth";
	private static final String PROFKEY_AUTOSCROLL_INTERVAL = "autoScrollInterval";


	/**
	 * Recreated on each onActivityCreated; its state survives view destruction through
	 * _frameState.
	 */
	private DetailFrame _frame;
	/**
	 * Margin line views laid over the page in the main layout; _marginb holds the matching lines
	 * inside the window, index for index with _mx.
	 */
	private DetailMargin[] _margin;
	private DetailMargin[] _marginb;
	private DetailView _canvas;
	private View _main;
	private boolean _marginLineVisible = true;
	private boolean _autoScroll = true;
	private View _autoScrollArea;
	private DetailAdditionalLineView _addView;
	private float _autoScrollInterval = AUTOSCROLL_INTERVAL;
	private float _autoScrollAreaWidth = AUTOSCROLL_AREAWIDTH;
	/**
	 * Pixels the window is lifted above its docked place; 0 means docked.
	 */
	private float _floatingPos = 0.0f;
	/**
	 * Height in px the user set with the resize handle; 0 keeps the layout height. It survives
	 * view recreation.
	 */
	private int _height = 0;
	private float _lineFeedWidth = LINEFEED_WIDTH;
	private float _feedStepWidth = 1.0f;
	private boolean _forceWindowStep = false;


	/**
	 * Margin line x positions in page units; getMargins refreshes them from _margin before they
	 * are read.
	 */
	private float[] _mx;
	private NtNoteController _sheet;
	/**
	 * Pen or eraser selector overlay; null while closed.
	 */
	private DetailSelector _popup;
	private DetailSelectorButton _selector;

	/**
	 * Values captured on ACTION_DOWN so later move events can be measured from the touch start.
	 */
	private float _floatingPos0;
	private float _height0;
	private float _downY;

	private boolean _moving;


	private Bundle _frameState;

	/**
	 * False until the canvas reports a real size; layout-dependent updates wait for
	 * onCanvasSizeChanged until then.
	 */
	private boolean _initSize = false;

	private float _minHeight;
	private float _maxHeight;
	/**
	 * Overlap in px (4 dp) between the window and the area below it; subtracted from heights and
	 * added back into translations.
	 */
	private int _baseFloatingPos;


	public DetailWindow() {
		// Keeps this fragment object across activity recreation, so fields such as _height and
		// _frameState outlive the views rebuilt in onActivityCreated.
		setRetainInstance(true);
	}

	public boolean isFloating() {
		return _floatingPos != 0.0f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.editor_dwindow, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// New views have no measured size yet, so layout-dependent work is held back until
		// onCanvasSizeChanged sets this again.
		_initSize = false;

		INtEditor activity = NtEditorWindowController.editorDelegate();
		View root = getView();

		View button;

		button = root.findViewById(R.id.dwindow_close);
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return onTouchCloseButton(view, event);
			}
		});

		button = root.findViewById(R.id.dwindow_pen);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The mode command is sent only when the mode actually changes; tapping the active
				// tool does nothing.
				NtNoteController.NoteMode mode = _sheet.getNoteMode();
				if (mode != NtNoteController.NoteMode.PEN) {
					CmContext ev_args = new CmContext();
					ev_args.setExtData("index", NtNoteController.NoteMode.PEN);
					execCommand(NtCommand.CMD_SET_NOTEMODE, ev_args);
				}
			}
		});

		button = root.findViewById(R.id.dwindow_eraser);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NtNoteController.NoteMode mode = _sheet.getNoteMode();
				if (mode != NtNoteController.NoteMode.ERASER) {
					CmContext ev_args = new CmContext();
					ev_args.setExtData("index", NtNoteController.NoteMode.ERASER);
					execCommand(NtCommand.CMD_SET_NOTEMODE, ev_args);
				}
			}
		});

		button = root.findViewById(R.id.dwindow_undo);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execCommand(NtCommand.CMD_UNDO, null);
			}
		});

		button = root.findViewById(R.id.dwindow_redo);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execCommand(NtCommand.CMD_REDO, null);
			}
		});

		button = root.findViewById(R.id.dwindow_left);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				moveLeftFrame();
			}
		});

		button = root.findViewById(R.id.dwindow_right);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				moveRightFrame();
			}
		});

		button = root.findViewById(R.id.dwindow_enter);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				moveNextFrame();
			}
		});

		button = root.findViewById(R.id.dwindow_option);
		button.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				// The dialog is filled from the current fields; only an OK close reads the values
				// back and persists them system-wide.
				FragmentManager fm = getActivity().getFragmentManager();
				final DetailWindowSettings dlg = new DetailWindowSettings();
				setSettingsToDialog(dlg);
				dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle results, boolean ok) {
						if (ok) {
							getSettingsFromDialog(dlg);
							saveSettingsOnSystem();
						}
					}
				});
				dlg.show(fm, "dwindow_option");
			}
		});

		button = root.findViewById(R.id.dwindow_resize);
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return onResize(view, event);
			}
		});

		_selector = (DetailSelectorButton)root.findViewById(R.id.dwindow_select);
		_selector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSelector();
			}
		});

		_main = root.findViewById(R.id.dwindow_main);
		_autoScrollArea = root.findViewById(R.id.dwindow_autoscroll_area);

		_addView = (DetailAdditionalLineView)root.findViewById(R.id.dwindow_additional_line_view);
		_addView.init(this);

		_canvas = (DetailView)root.findViewById(R.id.dwindow_view);
		_canvas.setOnSizeChangedListener(new DetailView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(DetailView view, int w, int h) {
				onCanvasSizeChanged(view, w, h);
			}
		});

		// Reapplies the user-chosen height to the freshly inflated layout.
		if (_height != 0) {
			ViewGroup.LayoutParams layout = _main.getLayoutParams();
			layout.height = _height;
		}

		_baseFloatingPos = (int)CmUtils.dipToPx(4);

		Viewport viewport = activity.getViewport();
		_frame = new DetailFrame(activity.getActivity());
		// The frame uses the editor viewport and restores any state saved in onDestroyView.
		_frame.init(this, viewport, _frameState);
		_canvas.init(this);

		// onHiddenChanged fires only on changes, so the current hidden state is applied here for
		// the new views.
		this.handleHiddenChanged(isHidden());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Listeners are removed before the views go away, so viewport events no longer reach
		// disposed views.
		unbind();

		_popup = null;

		if (_canvas != null) {
			_canvas.dispose();
			_canvas = null;
		}
		if (_frame != null) {
			// The frame state goes into the retained bundle, and the next onActivityCreated
			// restores it.
			if (_frameState == null) {
				_frameState = new Bundle();
			}
			_frame.saveState(_frameState);
			_frame = null;
		}
		_margin = null;
		_marginb = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		handleHiddenChanged(hidden);
	}

	/**
	 * Adds or removes the frame (in the editing area, under the palettes) and margin views (main
	 * layout) and binds or unbinds the sheet. On phones, the editor bars are swapped with this
	 * window.
	 */
	private void handleHiddenChanged(boolean hidden) {
		ViewGroup main = (ViewGroup)getActivity().findViewById(R.id.main);
		// Nothing to attach when the views were destroyed or the main layout is absent.
		if (_frame == null || main == null) {
			return;
		}
		ViewGroup area = (ViewGroup)getActivity().findViewById(R.id.editing_area);	// 枠はページの上、パレットの下
		ViewGroup dmain = (ViewGroup)getView().findViewById(R.id.dwindow_main);

		if (hidden) {
			// show ----> hide
			if (_sheet != null) {
				area.removeView(_frame);
				if (_margin != null) {
					for (DetailMargin margin : _margin) {
						main.removeView(margin);
					}
				}
				if (_marginb != null) {
					for (DetailMargin margin : _marginb) {
						dmain.removeView(margin);
					}
				}
				_canvas.hideViewport();
				unbind();
				adjustEditingArea(hidden);

				// for phone
				if (!CmUtils.isTabletSize()) {
					NtEditorWindowController ewc = NtEditorWindowController.getInstance();
					if (ewc != null) {
						ewc.hover_show();
						NtEditorWindowController.showEditorBars();
					}
				}
			}

		} else {
			// hide ----> show
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			if (ewc != null) {
				NtNoteController sheet = ewc.getMainSheet();
				if (sheet != null) {
					_frame.setViewport(sheet.getViewport());	// 開いているノートの表示面 (作成時の表示面は別のノートのものかもしれない)
					// Inserting at the hover selector's index places the frame just below that
					// view in drawing order.
					area.addView(_frame, area.indexOfChild(area.findViewById(R.id.CustomHoverSelectorView)));
					// bind must come first: showViewport, updateNoteMode and loadSettingsOnPage
					// all read _sheet. System settings load before updateNoteMode because its
					// visibility update reads _autoScroll.
					bind(sheet);
					_canvas.showViewport(_sheet);
					loadSettingsOnSystem();
					updateNoteMode(_sheet.getNoteMode());
					updateButtonState();
					setAutoScrollAreaWidth(_autoScrollAreaWidth);
					loadSettingsOnPage();
					// Before the canvas has a size, onCanvasSizeChanged does this layout work
					// instead.
					if (_initSize) {
						adjustEditingArea(hidden);
						_frame.notifyZoomChanged();
						updatePartsPosition();
						_addView.invalidate();
					}

					// for phone
					if (!CmUtils.isTabletSize()) {
						ewc.hover_hide();
						NtEditorWindowController.hideEditorBars();
					}

					if (_popup != null) { // selectorが開いていることがある
						_popup.updateAll();
					}

				}
			}
		}
	}


	public void refresh() {
		if (!isHidden()) {
			// Posted to the UI thread; hiding and reshowing the viewport rebinds the canvas to the
			// current page, and the page's margin lines are reloaded.
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				public void run() {
					cancelWriting();
					if (_sheet != null) {						
						_canvas.hideViewport();
						_canvas.showViewport(_sheet);
						loadSettingsOnPage();
					}
				}
			});
		}
	}


	/**
	 * Sets the editing area's bottom margin so the page ends where the docked window begins. For
	 * example, a 300 px window with 8 px overlap gives 292; when hidden or floating it is 0 and
	 * the page runs underneath.
	 */
	private void adjustEditingArea(boolean hidden) {
		INtEditor activity = NtEditorWindowController.editorDelegate();
		if (activity != null) {
			int i = 0;
			if (!hidden && !isFloating()) {
				i = getView().getHeight() - _baseFloatingPos;
			}
			ViewGroup editingArea = (ViewGroup)activity.getActivity().findViewById(R.id.editing_area_root);
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)editingArea.getLayoutParams();
			margin.bottomMargin = i;
			editingArea.requestLayout();
		}
	}

	/**
	 * Returns true when the command was handled here; it returns false when unbound or for any
	 * other command.
	 */
	public boolean notifySelectCommand(NtCommand cmd, int index) {
		boolean result = false;
		if (_sheet == null) {
			return result;
		}

		switch (cmd) {
			case CMD_SET_NOTEMODE:
				cancelWriting();
				// The selector's contents depend on the mode, so it is closed before switching.
				closeSelector();
				updateNoteMode(NtNoteController.NoteMode.valueOf(index));
				result = true;
				break;

			case CMD_SELECTPEN:
				cancelWriting();
				selectPen(index);
				result = true;
				break;

			case CMD_SELECTERASER:
				cancelWriting();
				selectEraser(index);
				result = true;
				break;

			case CMD_PEN_UPDATE:
				onPenStyleChanged(index);
				result = true;
				break;

			default:
				break;
		}

		return result;
	}

	/**
	 * Posts to the UI thread because this notification may arrive from elsewhere; only undo and
	 * redo buttons react.
	 */
	public void notifyEnableCommand(NtCommand cmd, boolean enabled) {
		switch (cmd) {
			case CMD_UNDO:
				enableButtonOnUIThread(R.id.dwindow_undo, enabled);
				break;

			case CMD_REDO:
				enableButtonOnUIThread(R.id.dwindow_redo, enabled);
				break;

			default:
				break;
		}
	}


	/**
	 * Disabled buttons are drawn at half alpha; the call does nothing once the view is destroyed.
	 */
	private void enableButton(int id, boolean enabled) {
		View root = getView();
		if (root != null) {
			View btn = root.findViewById(id);
			btn.setEnabled(enabled);
			btn.setAlpha(enabled ? 1.0f : (1.0f * 0.5f));
		}
	}

	private void enableButtonOnUIThread(final int id, final boolean enabled) {
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			public void run() {
				enableButton(id, enabled);
			}		
		});
	}

	/**
	 * Reads undo and redo availability directly, so buttons are correct right after showing
	 * without waiting for notifications.
	 */
	private void updateButtonState() {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtCommandManager cm = window.getCommandManager();
		enableButton(R.id.dwindow_undo, cm.isCommandEnabled(NtCommand.CMD_UNDO));
		enableButton(R.id.dwindow_redo, cm.isCommandEnabled(NtCommand.CMD_REDO));
	}

	/**
	 * Besides highlighting the tool button, it restores the selector thumbnail from the tool index
	 * stored in system settings. Other modes leave both buttons unchanged.
	 */
	private void updateNoteMode(NtNoteController.NoteMode mode) {
		_canvas.updateNoteMode(mode);

		View root = getView();

		View btnPen    = root.findViewById(R.id.dwindow_pen);
		View btnEraser = root.findViewById(R.id.dwindow_eraser);
		switch (mode) {
			case PEN: {
				btnPen.setSelected(true);
				btnEraser.setSelected(false);
				NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
				selectPen(settings.getCurrentIndex());
			} break;
			case ERASER: {
				btnPen.setSelected(false);
				btnEraser.setSelected(true);
				NtEraserSettings settings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
				selectEraser(settings.getCurrentIndex());
			} break;
			default: {
			} break;
		}

		updateAutoScrollAreaVisibility();
	}

	private void cancelWriting() {
	}


	/**
	 * Posted so it runs after the current layout pass, when the view heights used below are final.
	 */
	private void onCanvasSizeChanged(DetailView view, final int w, final int h) {
		_frame.post(new Runnable() {
			@Override
			public void run() {
				_initSize = true;
				updateFloatingPos();
				adjustEditingArea(false); // 位置の適用のためにここで呼ぶ。
				// For a 1000 px wide canvas the frame may be 10 to 1000 page units wide, which is
				// zoom 1 to 100.
				_frame.setWidthRange(w / MAX_ZOOM, w / MIN_ZOOM);
				// Keeps the frame's aspect ratio equal to the canvas's; a 1000 by 250 canvas gives
				// 0.25.
				_frame.setRatio((float)h / w);
				updatePartsPosition();
				updateMarginHandlePosition();
			}
		});
	}


	/**
	 * Clamps the frame into the visible page area before repositioning. It needs _margin and
	 * _marginb, so loadSettingsOnPage must have run first; hidden margins are skipped.
	 */
	private void updatePartsPosition() {
		_frame.adjustPosition(getVisibleArea());
		_frame.updatePosition();
		updateAutoScrollAreaVisibility();
		if (_marginLineVisible) {
			for (DetailMargin margin : _margin) {
				margin.updatePosition();
			}
			for (DetailMargin margin : _marginb) {
				margin.updatePosition();
			}
		}
	}

	/**
	 * force lets loadSettingsOnPage apply the stored flag to newly created views even when it did
	 * not change. Positions are refreshed only on showing, since hidden views are not laid out.
	 */
	private void setMarginLineVisible(boolean visible, boolean force) {
		if (force || visible != _marginLineVisible) {
			_marginLineVisible = visible;
			int vis = visible ? View.VISIBLE : View.GONE;
			for (DetailMargin margin : _margin) {
				margin.setVisibility(vis);
			}
			for (DetailMargin margin : _marginb) {
				margin.setVisibility(vis);
			}

			if (visible) {
				for (DetailMargin margin : _margin) {
					margin.updatePosition();
				}
				for (DetailMargin margin : _marginb) {
					margin.updatePosition();
				}
				updateMarginHandlePosition();
			}
		}
	}

	/**
	 * The handle y is first computed in window coordinates, where a negative value is above the
	 * window top, and is then converted into main layout coordinates. Only the over-page lines
	 * carry handles.
	 */
	private void updateMarginHandlePosition() {
		if (_initSize) {
			float y = -CmUtils.dipToPx(MARGIN_HANDLE_POS);
			if (isFloating()) {
				// 表示領域の上下を跨ぐ場合、オプションが表示範囲内であるように調整。
				View root = getView();
				View container = (View)root.getParent();
				// upper is the gap between the window top and the container top. For example, with
				// container 1000, visible window 300 and floating 500, upper is 200, so the handle
				// moves below the window.
				float upper = container.getHeight() - _floatingPos - (root.getHeight() - _baseFloatingPos);
				if (_floatingPos > upper) {
					y = root.getHeight() - _baseFloatingPos - y;
				}
			}
			ViewGroup main = (ViewGroup)getActivity().findViewById(R.id.main);
			PointF pt = new PointF(0, y);
			pt = CmUtils.transformPoint(pt, this.getView(), main);
			for (DetailMargin margin : _margin) {
				margin.setHandlePosition(pt.y);
			}
		}
	}

	/**
	 * The canvas follows the new rectangle, and the in-window lines are moved because their
	 * placement depends on it.
	 */
	public void onFramePositionChanged(RectF rect) {
		_canvas.setTargetRect(rect);
		if (_marginb != null) {
			for (DetailMargin margin : _marginb) {
				margin.updatePosition();
			}
		}
		updateAutoScrollAreaVisibility();
		_addView.invalidate();
	}

	/**
	 * saveSettingsOnPage sorts _mx, so the in-window lines get the sorted positions; they hold the
	 * same set of positions as the over-page lines, not necessarily in the same order.
	 */
	public void onMarginPositionChanged() {
		saveSettingsOnPage();
		int count = _marginb.length;
		for (int i = 0; i < count; i++) {
			_marginb[i].setPosition(_mx[i]);
		}
	}

	public void requestAdjustPosition() {
		_frame.adjustPosition(getVisibleArea());
	}

	/**
	 * Takes the viewport's pixel rectangle minus the app bar and converts it to stage, then page,
	 * coordinates.
	 */
	private RectF getVisibleArea() {
		INtEditor activity = NtEditorWindowController.editorDelegate();

		Viewport viewport = activity.getViewport();
		RectF rc = new RectF(0, 0, viewport.getWidth(), viewport.getHeight());
		rc.top = activity.getTopAppBarHeight(); // アプリバー部分は除く
		rc = viewport.viewportToStage(rc);

		Stage stage = viewport.getStage();
		return stage.stageToSprite(rc);
	}

	/**
	 * Divides the content offset limits by zoom to get page units. For example, at scale 2, with
	 * right offset 800 and viewport width 1000, right is (800 + 1000) / 2 = 900.
	 */
	private RectF getScrollableArea() {
		INtEditor activity = NtEditorWindowController.editorDelegate();

		Viewport viewport = activity.getViewport();
		float scale = viewport.getZoomScale();
		RectF rc = viewport.getMinMaxContentOffset();
		rc.left   /= (scale);
		rc.top    /= (scale);
		rc.right  = (rc.right  + viewport.getWidth()) / scale;
		rc.bottom = (rc.bottom + viewport.getHeight())/ scale;
		return rc;
	}

	/**
	 * Silently does nothing when no editor controller exists.
	 */
	private void execCommand(NtCommand cmd, CmContext ev_args) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null) {
			window.getCommandManager().execCommand(cmd, ev_args);
		}
	}

	/**
	 * Assumes _mx and _margin have the same length, which loadSettingsOnPage sets up.
	 */
	private void getMargins() {
		int count = _margin.length;
		for (int i = 0; i < count; i++) {
			_mx[i] = _margin[i].getPosition();
		}
	}


	public RectF getPosition() {
		return _frame.getPosition();
	}

	public float getFeedStep() {
		return _feedStepWidth;
	}

	public boolean isForceWindowStep() {
		return _forceWindowStep;
	}


	/**
	 * Moves 0.8 of a frame width left but stops at the nearest stop passed on the way: the page
	 * edge, a margin line, or a line minus the width (the frame's right edge on the line). For
	 * example, x0 300 and width 100 give 220; lines at 250 and 360 offer stops 250 and 260, so the
	 * frame ends at 260.
	 */
	public void moveLeftFrame() {
		cancelWriting();
		clearAutoScrollTimer();
		_canvas.resetMaxTouchX();
		RectF rc = _frame.getPosition();
		float width = rc.width();
		float x0 = rc.left;
		float x1 = x0 - HORIZONTAL_MOVE_RATIO * width;
		if (x1 < 0 && 0 < x0 - DETAILWINDOW_PRECISION) {
			x1 = 0;
		}
		if (_marginLineVisible) {
			getMargins();
			for (float x : _mx) {
				if (x1 < x && x < x0 - DETAILWINDOW_PRECISION) {
					x1 = x;
				}
				x -= width;
				if (x1 < x && x < x0 - DETAILWINDOW_PRECISION) {
					x1 = x;
				}
			}
		}
		// Finally limited to the scrollable content so the frame never leaves the page's scroll
		// range.
		RectF rcLimit = getScrollableArea();
		if (x1 < rcLimit.left) {
			x1 = rcLimit.left;
		}
		rc.left   = x1;
		rc.right  = x1 + width;
		_frame.setPosition(rc);
		scrollIntoFrame();
	}

	public void moveRightFrame() {
		cancelWriting();
		clearAutoScrollTimer();
		float maxTouchX = _canvas.getMaxTouchX();
		_canvas.resetMaxTouchX();
		RectF rc = _frame.getPosition();
		float width = rc.width();
		float offset;
		{
			// When the writing went past 120 dp, the shift puts the furthest touch back at 120 dp.
			// For example, a touch at 520 px with zoom 4 and density 1 moves 100 page units;
			// otherwise it moves 0.8 of a width.
			float stay = CmUtils.dipToPx(RIGHT_MOVE_STAY);
			if (maxTouchX > stay) {
				offset = (maxTouchX - stay) / _canvas.getZoom();
			} else {
				offset = HORIZONTAL_MOVE_RATIO * width;
			}
		}

		float x0 = rc.left;
		float x1 = x0 + offset;
		if (DETAILWINDOW_PRECISION + x0 < 0 && 0 < x1) {
			x1 = 0;
		}
		// Mirrors moveLeftFrame: the smallest stop passed between x0 and x1 wins, whether a line
		// or a line minus the width.
		if (_marginLineVisible) {
			getMargins();
			for (float x : _mx) {
				if (DETAILWINDOW_PRECISION + x0 < x && x < x1) {
					x1 = x;
				}
				x -= width;
				if (DETAILWINDOW_PRECISION + x0 < x && x < x1) {
					x1 = x;
				}
			}
		}
		RectF rcLimit = getScrollableArea();
		if (x1 + width > rcLimit.right) {
			x1 = rcLimit.right - width;
		}
		rc.left   = x1;
		rc.right  = x1 + width;
		_frame.setPosition(rc);
		scrollIntoFrame();
	}

	/**
	 * The position service decides the next spot, such as the next line or row; the frame keeps
	 * its size and is only offset.
	 */
	public void moveNextFrame() {
		cancelWriting();
		clearAutoScrollTimer();
		_canvas.resetMaxTouchX();
		RectF rc = _frame.getPosition();

		NtDetailWindowPositionService ps = positionService();
		PointF pt = ps.nextFrame(createContext());

		float dx = pt.x - rc.left;
		float dy = pt.y - rc.top;
		rc.offset(dx, dy);
		_frame.setPosition(rc);
		scrollIntoFrame();
	}

	/**
	 * Scrolls the page so the frame is visible, keeping the app bar height clear at the top.
	 */
	private void scrollIntoFrame() {
		ThicknessF margin = new ThicknessF();
		INtEditor activity = NtEditorWindowController.editorDelegate();
		margin.top = activity.getTopAppBarHeight();
		RectF rc = _frame.getPosition();
		_sheet.getCurrentPage().scrollRectToVisible(rc, false, margin);
	}


	/**
	 * Fewer than two saved lines fall back to the two defaults; for example, paper width 600 gives
	 * 45 and 585. All views are removed first and re-added once each. Existing views are reused by
	 * index, extra ones are created, and surplus views are dropped.
	 */
	public void loadSettingsOnPage() {
		NtPageController page = _sheet.getCurrentPage();
		List<Object> lines = page.getDwLines();

		float width = page.getPaperWidth();
		int count;
		if (lines == null || lines.size() < 2) {
			count = 2;
			_mx = new float[count];
			_mx[0] = MARGIN_LEFT;
			_mx[1] = width - MARGIN_RIGHT;
		} else {
			count = lines.size();
			_mx = new float[count];
			for (int i = 0; i < count; i++) {
				_mx[i] = CmUtils.toFloat(lines.get(i));
			}
		}

		INtEditor activity = NtEditorWindowController.editorDelegate();
		Viewport viewport = activity.getViewport();
		Viewport viewport_b = _canvas.getViewport();
		ViewGroup main = (ViewGroup)activity.getActivity().findViewById(R.id.main);
		ViewGroup dmain = (ViewGroup)getView().findViewById(R.id.dwindow_main);

		if (_margin != null) {
			for (DetailMargin margin : _margin) {
				main.removeView(margin);
			}
		}
		if (_marginb != null) {
			for (DetailMargin margin : _marginb) {
				dmain.removeView(margin);
			}
		}
		DetailMargin[] margin0 = _margin;
		DetailMargin[] margin1 = _marginb;
		int size0 = (_margin == null) ? 0 : _margin.length;

		_margin = new DetailMargin[count];
		_marginb = new DetailMargin[count];
		for (int i = 0; i < count; i++) {
			if (i < size0) {
				_margin[i] = margin0[i];
			} else {
				_margin[i] = new DetailMargin(activity.getActivity());
				_margin[i].init(this, viewport, true);
			}
			main.addView(_margin[i]);
			// Lines may be dragged anywhere from the left paper edge to the paper width.
			_margin[i].setRange(0, width);
			_margin[i].setPosition(_mx[i]);
			if (i < size0) {
				_marginb[i] = margin1[i];
			} else {
				_marginb[i] = new DetailMargin(activity.getActivity());
				_marginb[i].init(this, viewport_b, false);
			}
			dmain.addView(_marginb[i]);
			_marginb[i].setRange(0, width);
			_marginb[i].setPosition(_mx[i]);
		}

		setMarginLineVisible(_marginLineVisible, true);
		_addView.invalidate();
	}

	/**
	 * Stores positions in ascending order as boxed Floats in the page's line list.
	 */
	public void saveSettingsOnPage() {
		getMargins();
		Arrays.sort(_mx);
		NtPageController page = _sheet.getCurrentPage();
		ArrayList<Object> lines = new ArrayList<Object>();
		for (float x : _mx) {
			lines.add(x);
		}
		page.setDwLines(lines);
	}
	

	@SuppressWarnings("unchecked")
	public void loadSettingsOnSystem() {
		NtUserDefaults profile = NtUserDefaults.getInstance();
		Map<String, Object> config = (Map<String, Object>)profile.getMapValue("DetailWindowSettings");
		if (config != null) {
			_lineFeedWidth	= CmUtils.toFloat(config.get(PROFKEY_LINEFEED_WIDTH), _lineFeedWidth);
			_feedStepWidth		= CmUtils.toFloat(config.get(PROFKEY_FEEDSTEP_WIDTH), _feedStepWidth);
			_forceWindowStep	= CmUtils.toBool(config.get(PROFKEY_FORCE_WINDOW_STEP), false);
			_marginLineVisible	= CmUtils.toBool(config.get(PROFKEY_MARGIN_LINE_VISIBLE), _marginLineVisible);
			_autoScroll			= CmUtils.toBool(config.get(PROFKEY_AUTOSCROLL), _autoScroll);
			_autoScrollAreaWidth = CmUtils.toFloat(config.get(PROFKEY_AUTOSCROLL_AREA_WIDTH), _autoScrollAreaWidth);
			_autoScrollInterval	= CmUtils.toFloat(config.get(PROFKEY_AUTOSCROLL_INTERVAL), _autoScrollInterval);
		}
	}

	/**
	 * Replaces the whole stored map with all seven current values.
	 */
	public void saveSettingsOnSystem() {
		NtUserDefaults profile = NtUserDefaults.getInstance();
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put(PROFKEY_LINEFEED_WIDTH, _lineFeedWidth);
		config.put(PROFKEY_FEEDSTEP_WIDTH, _feedStepWidth);
		config.put(PROFKEY_FORCE_WINDOW_STEP, _forceWindowStep);
		config.put(PROFKEY_MARGIN_LINE_VISIBLE, _marginLineVisible);
		config.put(PROFKEY_AUTOSCROLL, _autoScroll);
		config.put(PROFKEY_AUTOSCROLL_AREA_WIDTH, _autoScrollAreaWidth);
		config.put(PROFKEY_AUTOSCROLL_INTERVAL, _autoScrollInterval);
		profile.setValue("DetailWindowSettings", config);
	}

	/**
	 * Values with visible effects go through setters, so the margin views and auto-scroll area
	 * update at once.
	 */
	private void getSettingsFromDialog(DetailWindowSettings dlg) {
		_lineFeedWidth	 = dlg.getLineFeedWidth();
		_feedStepWidth		 = dlg.getFeedStepWidth();
		_forceWindowStep	 = dlg.getForceWindowStep();

		setMarginLineVisible(dlg.isMarginLineVisible(), false);
		_autoScroll = dlg.isAutoScroll();
		setAutoScrollAreaWidth(dlg.getAutoScrollAreaWidth());
		_autoScrollInterval = dlg.getAutoScrollInterval();

		updateAutoScrollAreaVisibility();
		_addView.invalidate();
	}

	private void setSettingsToDialog(DetailWindowSettings dlg) {
		dlg.setLineFeedWidth(_lineFeedWidth);
		dlg.setFeedStepWidth(_feedStepWidth);
		dlg.setForceWindowStep(_forceWindowStep);

		dlg.setMarginLineVisible(_marginLineVisible);
		dlg.setAutoScroll(_autoScroll);
		dlg.setAutoScrollAreaWidth(_autoScrollAreaWidth);
		dlg.setAutoScrollInterval(_autoScrollInterval);

		NtEditorWindowController window = NtEditorWindowController.getInstance();		
		NtPageController page = window.getMainSheet().getCurrentPage();
		// Tells the dialog whether the page form has horizontal line data, which the position
		// service steps by.
		dlg.setHasHLines(page.formPosData().hLinesInfo() != null);
	}


	/**
	 * At most one pending move exists; each start cancels the previous timer.
	 */
	UiTimer _autoScrollTimer = null;

	public void startAutoScrollTimer() {
		clearAutoScrollTimer();

		// A move is scheduled only when the area is shown and the furthest touch reached the
		// area's left edge in canvas coordinates. The interval is converted from seconds to ms, so
		// 0.6 becomes 600.
		if (_autoScroll && _autoScrollArea.getVisibility() == View.VISIBLE) {
			float maxTouchX = _canvas.getMaxTouchX();

			PointF pt = new PointF(0, 0);
			// scroll only when the last touch reached the auto-scroll area
			if (!(maxTouchX < CmUtils.transformPoint(pt, _autoScrollArea, _canvas.getViewport()).x)) {
				_autoScrollTimer = new UiTimer();
				_autoScrollTimer.schedule(new Runnable() {
					@Override
					public void run() {
						moveRightFrame();
					}
				}, (long)(_autoScrollInterval * 1000));
			}
		}
	}

	public void clearAutoScrollTimer() {
		if (_autoScrollTimer != null) {
			_autoScrollTimer.cancel();
			_autoScrollTimer = null;
		}
	}

	/**
	 * Shown only in draw mode with auto-scroll on and page left to the right of the frame, that
	 * is, when the frame's right edge is short of the paper width.
	 */
	private void updateAutoScrollAreaVisibility() {
		boolean visible = false;
		if (_autoScroll && _canvas.isDrawMode()) {
			RectF rect = _frame.getPosition();
			float width = _sheet.getCurrentPage().getPaperWidth();
			if (rect.right < width - DETAILWINDOW_PRECISION) {
				visible = true;
			}
		}
		_autoScrollArea.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setAutoScrollAreaWidth(float width) {
		_autoScrollAreaWidth = width;

		ViewGroup.LayoutParams layout = _autoScrollArea.getLayoutParams();
		// The width is kept in dp and converted to pixels for the layout.
		layout.width = (int)CmUtils.dipToPx(width);
		_autoScrollArea.requestLayout();
	}


	/**
	 * Height is height0 - dy clamped between the minimum and maximum, so dragging up grows the
	 * window; for example, 400 with dy -50 gives 450. The canvas size stays fixed during the drag,
	 * and on release the frame height is recalculated from its width for the new ratio.
	 */
	private boolean onResize(View view, MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				updateMinMaxHeight();
				_height0 = _main.getHeight();
				_downY = event.getRawY();
				_canvas.fixSize(true);
				view.setPressed(true);
			} break;

			case MotionEvent.ACTION_MOVE: {
				float dy = event.getRawY() - _downY;
				ViewGroup.LayoutParams layout = _main.getLayoutParams();
				_height = (int)Math.max(Math.min(_height0 - dy, _maxHeight), _minHeight);
				layout.height = _height;
				_main.requestLayout();
			} break;

			case MotionEvent.ACTION_UP:
				_frame.calcHeightFromWidth();
				_canvas.fixSize(false);
				view.setPressed(false);
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * The close button is also the drag handle for floating the window. A release without passing
	 * the drag threshold counts as a click and closes the window.
	 */
	private boolean onTouchCloseButton(View view, MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				_moving = false;
				// Recovers the start offset from the translation, since updateFloatingPos sets
				// translation = -pos + base.
				_floatingPos0 = -getView().getTranslationY() + _baseFloatingPos;
				_downY = event.getRawY();
				view.setPressed(true);
			} break;

			case MotionEvent.ACTION_MOVE: {
				float dy = event.getRawY() - _downY;
				if (!_moving) {
					if (Math.abs(dy) >= CmUtils.dipToPx(DRAG_THRESHOLD)) {
						_moving = true;
						getView().findViewById(R.id.dwindow_base).setAlpha(FLOATING_ALPHA);
					} else {
						// Moves under the threshold are ignored, so a shaky tap still closes the
						// window.
						break;
					}
				}
				_floatingPos = _floatingPos0 - dy;
				getView().setTranslationY(-_floatingPos + _baseFloatingPos);
			} break;

			case MotionEvent.ACTION_UP: {
				if (_moving) {
					updateFloatingPos();
					updateMarginHandlePosition();
					boolean wasFloating = (_floatingPos0 != 0);
					// The editing area margin changes only when the window switched between docked
					// and floating.
					if (isFloating() != wasFloating) {
						adjustEditingArea(false);
					}
				} else {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					INtEditor activity = NtEditorWindowController.editorDelegate();
					if (activity != null) {
						activity.closeDetailWindow();
					}
				}
				view.setPressed(false);
			} break;

			default:
				result = false;
				break;
		}
		return result;
	}

	private void updateMinMaxHeight() {
		View right = getView().findViewById(R.id.dwindow_right_tools);
		if (right != null) {
			// Tall enough for the right tool column plus 30 dp.
			_minHeight = right.getHeight() + CmUtils.dipToPx(30);
		} else {
			_minHeight = CmUtils.dipToPx(MIN_HEIGHT);
		}

		View container = (View)getView().getParent();
		_maxHeight = container.getHeight() - CmUtils.dipToPx(MAX_HEIGHT_RESERVE);
	}

	private void updateFloatingPos() {
		float pos = _floatingPos;
		View root = getView();
		View container = (View)root.getParent();

		// maxPos lifts the window at most until its top reaches the container top. Offsets under
		// 10 dp snap to docked, which also restores full opacity.
		float maxPos = container.getHeight() - (root.getHeight() - _baseFloatingPos);
		if (pos > maxPos) {
			pos = maxPos;
		}
		if (pos < CmUtils.dipToPx(FLOATING_THRESHOLD)) {
			pos = 0;
			_floatingPos = 0;
		}
		root.setTranslationY(-pos + _baseFloatingPos);
		View base = root.findViewById(R.id.dwindow_base);
		base.setAlpha(isFloating() ? FLOATING_ALPHA : 1.0f);
	}

	private void bind(NtNoteController sheet) {
		// Unbinding first prevents double registration. The zoom end and scroll end events share
		// the zoom-changed and scroll-changed handlers.
		unbind();
		this._sheet = sheet;
		_sheet.onViewportSizeChangedEventListener.add(this, _onViewportSizeChanged);
		_sheet.onViewportZoomChangedEventListener.add(this, _onViewportZoomChanged);
		_sheet.onViewportZoomChangingEventListener.add(this, _onViewportZoomChanging);
		_sheet.onViewportZoomEndEventListener.add(this, _onViewportZoomChanged);
		_sheet.onViewportScrollChangedEventListener.add(this, _onViewportScrollChanged);
		_sheet.onViewportScrollChangingEventListener.add(this, _onViewportScrollChanging);
		_sheet.onViewportScrollEndEventListener.add(this, _onViewportScrollChanged);
		_sheet.onPaperSizeChangedEventListener.add(this, _onPaperSizeChanged);
	}

	private void unbind() {
		if (_sheet != null) {
			// Stops the pending auto move, since it would act on the sheet being released.
			clearAutoScrollTimer();
			_sheet.onViewportSizeChangedEventListener.remove(this);
			_sheet.onViewportZoomChangedEventListener.remove(this);
			_sheet.onViewportZoomChangingEventListener.remove(this);
			_sheet.onViewportZoomEndEventListener.remove(this);
			_sheet.onViewportScrollChangedEventListener.remove(this);
			_sheet.onViewportScrollChangingEventListener.remove(this);
			_sheet.onViewportScrollEndEventListener.remove(this);
			_sheet.onPaperSizeChangedEventListener.remove(this);
			_sheet = null;
		}
	}

	/**
	 * Updates the selector button thumbnail and, when the popup is open, its highlighted entry.
	 */
	private void selectPen(int index) {
		_selector.setPenImage(index);
		if (_popup != null) {
			_popup.select(index);
		}
	}

	private void selectEraser(int index) {
		_selector.setEraserImage(index);
		if (_popup != null) {
			_popup.select(index);
		}
	}

	/**
	 * Any open popup is replaced; the new one sits at the selector button's position in the
	 * container, or in the root view when that container is absent.
	 */
	private void openSelector() {
		closeSelector();
		View root = getView();
		ViewGroup container = (ViewGroup)root.findViewById(R.id.dwindow_selector_container);
		if (container == null) {
			container = (ViewGroup)root;
		}
		_popup = new DetailSelector(getActivity());
		_popup.init(this, _sheet.getNoteMode());
		PointF pt = new PointF(0, 0);
		pt = CmUtils.transformPoint(pt, _selector, container);
		_popup.setTranslationX(pt.x);
		_popup.setTranslationY(pt.y);
		container.addView(_popup);
		ViewGroup.LayoutParams layout = _popup.getLayoutParams();
		layout.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public void closeSelector() {
		if (_popup != null) {
			ViewGroup container = (ViewGroup)_popup.getParent();
			container.removeView(_popup);
			_popup = null;
		}
	}

	/**
	 * Picking a pen keeps the popup open only when it is the current one. The last eraser entry
	 * asks for confirmation, then clears the page and returns to pen mode; other erasers select
	 * and close.
	 */
	public void onSelect(NtNoteController.NoteMode mode, int index, final boolean isCurrent) {
		switch (mode) {
			case PEN: {
				CmContext ev_args = new CmContext();
				ev_args.setExtData("index", index);
				execCommand(NtCommand.CMD_SELECTPEN, ev_args);
				if (!isCurrent) {
					closeSelector();
				}
			} break;

			case ERASER:
				if (index < DetailSelectorButton.ERASER_BUTTONS - 1) {
					CmContext ev_args = new CmContext();
					ev_args.setExtData("index", index);
					execCommand(NtCommand.CMD_SELECTERASER, ev_args);
					closeSelector();
				} else {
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
				break;

			default:
				break;
		}
	}

	private void onPenStyleChanged(int index) {
		_selector.setPenImage(index);
		if (_popup != null) {
			_popup.update(index);
		}
	}


	/**
	 * Only the first two margin lines are passed, sorted; loadSettingsOnPage ensures at least two
	 * exist.
	 */
	private NtDetailWindowPositionService.NtDetailWindowContext createContext() {
		RectEx dwRect = new RectEx(_frame.getPosition());

		ArrayList<Float> margineLines = new ArrayList<Float>();
		margineLines.add(_margin[0].getPosition());
		margineLines.add(_margin[1].getPosition());
		Collections.sort(margineLines);

		NtDetailWindowPositionService ps = positionService();
		return ps.new NtDetailWindowContext(_feedStepWidth, 
											_lineFeedWidth, 
											_marginLineVisible, 
											margineLines, 
											dwRect,
											_forceWindowStep);
	}

	/**
	 * Built per call from the current page's horizontal line info, so it follows page changes.
	 */
	private NtDetailWindowPositionService positionService() {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtPageController page = window.getMainSheet().getCurrentPage();
		return new NtDetailWindowPositionService(page.formPosData().hLinesInfo());
	}


	/**
	 * Ignored once detached from the activity. The frame is laid out again on the next loop pass
	 * only when updatePosition returns true.
	 */
	private ICmEventHandler<CmContext> _onViewportSizeChanged = new ICmEventHandler<CmContext>() {
		public void invoke(CmContext ev_args) {
			if (getActivity() != null) {
				_frame.adjustPosition(getVisibleArea());
				if (_frame.updatePosition()) {
					_frame.post(new Runnable() {
						public void run() {
							_frame.requestLayout();
						}
					});
				}
			}
		}
	};

	private ICmEventHandler<CmContext> _onViewportZoomChanged = new ICmEventHandler<CmContext>() {
		public void invoke(CmContext ev_args) {
			_frame.notifyZoomChanged();
			updatePartsPosition();
		}
	};

	/**
	 * Both the in-progress and final zoom events reposition everything, so the frame tracks the
	 * page while the zoom is still changing.
	 */
	private ICmEventHandler<Void> _onViewportZoomChanging = new ICmEventHandler<Void>() {
		public void invoke(Void ev_args) {
			_frame.notifyZoomChanged();
			updatePartsPosition();
		}
	};

	private ICmEventHandler<CmContext> _onViewportScrollChanged = new ICmEventHandler<CmContext>() {
		public void invoke(CmContext ev_args) {
			_frame.notifyScroll();
			updatePartsPosition();
		}
	};

	private ICmEventHandler<Void> _onViewportScrollChanging = new ICmEventHandler<Void>() {
		public void invoke(Void ev_args) {
			_frame.notifyScroll();
			updatePartsPosition();
		}
	};

	/**
	 * A new paper size changes the line range and default margins, so the whole view is rebuilt.
	 */
	private ICmEventHandler<DfPageController> _onPaperSizeChanged = new ICmEventHandler<DfPageController>() {
		public void invoke(DfPageController ev_args) {
			refresh();
		}
	};

}
