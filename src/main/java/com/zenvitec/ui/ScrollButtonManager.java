/*
 * Shows four edge buttons (left, right, up, down) over a note page's viewport, along with a zoom
 * bar and a command floater that the editor activity owns. The constructor adds the buttons to a
 * RelativeLayout. bind hooks touch, tap, viewport, page and preference listeners to a note
 * controller, and unbind removes them; methods that read _sheet or _viewport need a prior bind. A
 * bit mask of hide conditions controls visibility: any bit hides the buttons and zoom bar, and
 * only a non-text bit also hides the floater. On each update a button picks whether to scroll,
 * jump a page or add a page, based on whether the visible area has reached the paper edge. Buttons
 * also handle long-press repeat, drag-to-pan and fling.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;

public class ScrollButtonManager {
    /**
     * Bits OR'ed into _hideConditions. Any set bit hides the buttons and zoom bar, but
     * COND_TEXTMODE alone still leaves the command floater shown (see undoRedoHideConditions).
     */
    public static final int     COND_VIEWMODE           = 0x0001;
    public static final int     COND_SHOWNAVIBAR        = 0x0002;
    public static final int     COND_PAGELIST           = 0x0004;
    public static final int     COND_JUMPLIST           = 0x008;
    public static final int     COND_DETAILWINDOW       = 0x0010;
    public static final int     COND_TEXTMODE           = 0x0020;
    public static final int     COND_SHARENOTE          = 0x0040;

    /**
     * Milliseconds a button must stay down before its timer starts repeated scrolling.
     */
    private static final int    LONGPRESS_TIME          = 250;
    /**
     * Overshoot in dip allowed past the paper edge for down, left and right moves; it is converted
     * to px and divided by zoom to get paper units.
     */
    private static final float  OVER_SCROLL             = 10.0f;
    /**
     * Overshoot in dip allowed above the paper top, used only by moveUp.
     */
    private static final float  OVER_SCROLL_UP          = 50.0f;
    /**
     * Repeat scroll speed in dip per second; at density 1 one 33 ms tick moves 400 * 0.033 = 13.2
     * px on screen.
     */
    private static final float  REPEAT_VELOCITY         = 400.0f;
    /**
     * Fraction of the visible width or height moved by one tap, e.g. 1000 visible units move 600.
     */
    private static final float  MOVE_RATIO              = 0.6f;

    private static final float  COMMANDBUTTONS_WIDTH    = 92.0f;
    private static final float  PAGELIST_WIDTH          = 174.0f;
    /**
     * Width in dip of the left and right view-mode tap strips tested in checkHitArea.
     */
    private static final float  HITAREA_WIDTH           = 60.0f;

    /**
     * Added back when the side buttons are lifted by half the zoom bar space in adjustTopMargin.
     */
    private static final float  TOP_MARGIN              = 40.0f;
    /**
     * Half of this becomes the down button's horizontal shift on non-tablet screens.
     */
    private static final float  LEFT_MARGIN             = 141.0f;
    private static final float  BOTTOM_MARGIN           = 37.0f;
    /**
     * Screen height minus MIN_HEIGHT, capped by MAX_ZOOM_BAR_SPACE, is the space reserved for the
     * zoom bar (getZoomBarSpace).
     */
    private static final float  MIN_HEIGHT              = 161.0f;
    private static final float  MAX_ZOOM_BAR_SPACE      = 255.0f;

    /**
     * Side buttons are SIZE_X wide and SIZE_Y tall; the up and down buttons swap the two.
     */
    private static final float  SIZE_X                  = 60.0f;
    private static final float  SIZE_Y                  = 80.0f;
    /**
     * In page-jump or new-page mode a button is shifted by half this distance along its edge, and
     * in scroll mode by the same half in the other direction.
     */
    private static final float  DIFF_PAGEJUMP           = 24.0f;
    /**
     * Finger travel in dip before a press on a button turns into panning the page.
     */
    private static final float  DRAG_THRESHOLD          = 10.0f;

    /**
     * Period in ms of both the repeat-scroll and the fling timers, about 30 ticks a second.
     */
    private static final int    REPEAT_INTERVAL         = 33;
    /**
     * Delay before show() lays out the margins.
     */
    private static final int    ADJUSTMARGINS_DELAY     = 100;

    /**
     * Set together by bind and cleared by unbind; most button and scroll methods dereference them
     * without a check.
     */
    private NtNoteController    _sheet = null;
    private Viewport            _viewport = null;
    /**
     * Set only when the parent layout's context is an EditorActivity; the hit areas come from that
     * activity's views.
     */
    private EditorActivity      _editorPage = null;
    private View                _leftHitArea = null;
    private View                _rightHitArea = null;
    /**
     * Indexed by TYPE_LEFT..TYPE_DOWN; destroy sets it to null and uses that as its own re-entry
     * guard.
     */
    private ScrollButton[]      _buttons = new ScrollButton[4];
    private int                 _hideConditions = 0;
    /**
     * Delay in ms from the end of a touch or zoom until the buttons fade back in; it is refreshed
     * from user defaults.
     */
    private int                 _showDelay = 100;   // (msec)
    private ZoomBar             _zoomBar = null;

    /**
     * Copied from the bound sheet and from page-change events; checkState and doHitAction compare
     * them to decide page jumps.
     */
    private int                 _pages = 0;
    private int                 _currentPage = -1;

    /**
     * adjustMargins cancels this timer, so a direct call drops any delayed run that show() queued.
     */
    private UiTimer             _timerAdjustMargins = new UiTimer();

    /**
     * The preference is stored in seconds and kept here in ms; for example 0.1 becomes 100.
     */
    private ICmEventHandler<NtUserDefaults> _onShowDelayChanged = new ICmEventHandler<NtUserDefaults>() {
        @Override
        public void invoke(NtUserDefaults userDefaults) {
            float value = userDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f);
            _showDelay = (int)(value * 1000);
        }
    };

    /**
     * The location is read on the calling thread and captured as final, then handed to the zoom
     * bar inside a Runnable given to safeRunOnUIThread.
     */
    private ICmEventHandler<NtUserDefaults> _onLocationChanged = new ICmEventHandler<NtUserDefaults>() {
        @Override
        public void invoke(NtUserDefaults userDefaults) {
            final int location = userDefaults.getIntValue("OneTapScrollerLocation", 0);
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _zoomBar.setLocation(location);
                }
            });
        }
    };

    /**
     * After construction the buttons exist but are transparent and unclickable until bind and show
     * run.
     */
    public ScrollButtonManager(RelativeLayout parent) {
        layoutButtons(parent);
        hideButtons();
    }

    /**
     * Calls unbind first so no listener or timer can fire into the views being dropped. The null
     * check on _buttons makes a second call do nothing. The parent is read from the first button
     * because layoutButtons added all four to the same layout.
     */
    public void destroy() {
        if( _buttons != null ) {
            unbind();
            if( _editorPage != null ) {
                _editorPage.destroyZoomBar();
                _editorPage.destroyCommandFloater();

                ActionBar bar = _editorPage.getTopAppBar();
                if( bar != null ) bar.onStatusChangedListener.remove(this);

                _editorPage = null;
                _leftHitArea = _rightHitArea = null;
            }
            _zoomBar = null;

            RelativeLayout parent = (RelativeLayout)_buttons[0].getParent();
            for( View btnView: _buttons )
                parent.removeView(btnView);
            _buttons = null;
        }
    }

    /**
     * When setting, needHide is computed before the bit is OR'ed in. It is true if nothing was
     * hidden yet, or if no non-text bit was set and the new bit is not text mode, because then the
     * floater must go too. Example: with mask COND_TEXTMODE, setting COND_PAGELIST gives undoRedo
     * 0 and a non-text condition, so hide runs.
     */
    public void setHideCondition(int condition, boolean set) {
        boolean needHide = false;
        if( set ) {
            if( _hideConditions == 0 || (undoRedoHideConditions() == 0 && (condition & ~COND_TEXTMODE) != 0) )
                needHide = true;
            _hideConditions |= condition;
            if( needHide ) CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        } else {
            // When clearing, show runs if the mask becomes empty, or if no non-text bit remains
            // and the cleared bit was non-text. Example: clearing COND_PAGELIST from
            // PAGELIST|TEXTMODE leaves TEXTMODE, so show restores only the floater, because its
            // button branch needs a zero mask.
            _hideConditions &= ~condition;
            boolean needShow = (_hideConditions == 0 || (undoRedoHideConditions() == 0 && (condition & ~COND_TEXTMODE) != 0));
            if( needShow ) CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }
    }

    private int undoRedoHideConditions() {
        // screen may have Undo/Redo buttons if all hiding conditions except for COND_TEXTMODE are 0
        return _hideConditions & ~COND_TEXTMODE;
    }

    /**
     * Rebuilds the mask from the current sheet and editor state rather than adjusting it; a
     * missing document counts like a shared note.
     */
    private void updateHideConditions() {
        _hideConditions = 0;

        if( _sheet != null ) {
            NtDocument.EditMode editMode = _sheet.getEditMode();
            if( editMode == NtDocument.EditMode.VIEWMODE )
                _hideConditions |= COND_VIEWMODE;

            NtDocument.ToolMode toolMode = _sheet.getToolMode();
            if( toolMode == NtDocument.ToolMode.TEXT )
                _hideConditions |= COND_TEXTMODE;

            NtDocument ntDoc = _sheet.getDocument();
            if( ntDoc == null || ntDoc.isCollabo() )
                _hideConditions |= COND_SHARENOTE;
        }

        if( _editorPage != null ) {
            if( _editorPage.isShowEditorBars() )
                _hideConditions |= COND_SHOWNAVIBAR;
            if( _editorPage.getPageListViewStatus() == View.VISIBLE )
                _hideConditions |= COND_PAGELIST;
            if( _editorPage.getJumpListViewStatus() == View.VISIBLE )
                _hideConditions |= COND_JUMPLIST;
            if( _editorPage.isDetailWindowOpen() )
                _hideConditions |= COND_DETAILWINDOW;
        }

        // When only COND_TEXTMODE is set, both calls run: show displays the floater (undoRedo is
        // 0) but skips the buttons, then hide sets the buttons GONE and keeps the floater.
        if( (_hideConditions & ~COND_TEXTMODE) == 0 && _viewport != null )
            show();

        // An unbound manager (no viewport) is always hidden here, even with an empty mask.
        if( _hideConditions != 0 || _viewport == null )
            hide();
    }

    // CREATE /////////////////////////////////////////////////////////////
    private ScrollButton createButton(Context context, int type) {
        // Stores each button at the index of its type so the TYPE_ constants address _buttons.
        _buttons[type] = new ScrollButton(context, type);
        return _buttons[type];
    }

    /**
     * Looks up the editor activity, creates the zoom bar and command floater it owns, then adds
     * the four buttons to the parent.
     */
    private void layoutButtons(RelativeLayout parent) {
        Context context = parent.getContext();

        if( context instanceof EditorActivity ) {
            _editorPage = (EditorActivity)context;
            _leftHitArea = _editorPage.findViewById(R.id.left_hitarea);
            _rightHitArea = _editorPage.findViewById(R.id.right_hitarea);
        }

        if( _editorPage != null ) {
            _zoomBar = _editorPage.createZoomBar();
            _zoomBar.setScrollButtonManager(this);
            _editorPage.createCommandFloater();
        }

        // Creates the buttons in TYPE order 0 to 3; each sets its own layout params and initial
        // offset in init.
        for (int i = 0; i < 4; i++) {
            ScrollButton button = createButton(context, i);
            parent.addView(button);
        }

        if( _editorPage != null ) {
            // Registered with this as the key so destroy can remove it with remove(this). Margins
            // are redone only while nothing is hidden.
            _editorPage.getTopAppBar().onStatusChangedListener.add(this, new ICmEventHandler<ActionBar.StatusChangedEventArg>() {
                @Override
                public void invoke(ActionBar.StatusChangedEventArg arg) {
                    if (_hideConditions == 0) adjustMargins();
                }
            });
        }
    }


    // SCROLL BUTTONS /////////////////////////////////////////////////////////////
    private void adjustMargins() {
        // Cancels any delayed run from show() so the margins are not applied twice. A non-zero app
        // bar height tells adjustBottomMargin that command buttons take room at the bottom.
        _timerAdjustMargins.cancel();
        final int marginTop = _editorPage.getTopAppBarHeight();
        adjustTopMargin(marginTop);
        adjustBottomMargin(marginTop != 0);
    }

    /**
     * The up button's top margin follows the app bar height, except in trial mode on phone-sized
     * screens in portrait, where it becomes 0. The side buttons are lifted by half of (zoom bar
     * space minus TOP_MARGIN); for example, space 400 px and margin 80 px give transY = -160.
     */
    private void adjustTopMargin(int marginTop) {
        if( NtTrialManager.getInstance().isTrialMode() && !CmUtils.isTabletSize() ) {
            Configuration config = _editorPage.getResources().getConfiguration();
            if( config.orientation == Configuration.ORIENTATION_PORTRAIT )
                marginTop = 0;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_buttons[TYPE_UP].getLayoutParams();
        params.topMargin = marginTop;
        // The layout params were changed in place, so a new layout pass is required for the margin
        // to apply.
        _buttons[TYPE_UP].requestLayout();

        int spaceHeight = getZoomBarSpace();
        float margin = CmUtils.dipToPx(TOP_MARGIN);
        int transY = (int)((-spaceHeight + margin) / 2);
        _buttons[TYPE_LEFT].setY(transY);
        _buttons[TYPE_RIGHT].setY(transY);
        // The zoom bar refits its height after the side buttons move.
        _zoomBar.adjustHeight();
    }

    /**
     * Parents wider than 438 dip are treated as having no command buttons. Without them, a phone
     * shifts the down button right by LEFT_MARGIN/2; with them, the down button is lifted by
     * BOTTOM_MARGIN.
     */
    private void adjustBottomMargin(boolean showCommandButtons) {
        View parent = (View)_buttons[TYPE_LEFT].getParent();
        if( showCommandButtons && parent.getWidth() > CmUtils.dipToPx(438.0f) )
            showCommandButtons = false; // wide screen

        float transX = 0;
        if( !showCommandButtons && !CmUtils.isTabletSize() )
            transX = CmUtils.dipToPx(LEFT_MARGIN) / 2;

        float transY = 0;
        if( showCommandButtons )
            transY = -CmUtils.dipToPx(BOTTOM_MARGIN);

        _buttons[TYPE_DOWN].setX(transX);
        _buttons[TYPE_DOWN].setY(transY);
    }

    /**
     * Returns px reserved for the zoom bar. Example at density 1: a 640 px screen gives 640 - 161
     * = 479, which is capped to 255.
     */
    public int getZoomBarSpace() {
        DisplayMetrics dm = CmUtils.getDisplayMetrics();
        int height = dm.heightPixels - (int)CmUtils.dipToPx(MIN_HEIGHT);
        int max = (int)CmUtils.dipToPx(MAX_ZOOM_BAR_SPACE);
        return (height > max) ? max : height;
    }

    /**
     * Stops the repeat, long-press and fling timers of every button.
     */
    private void cancelButtonTimer() {
        for( ScrollButton button: _buttons ) {
            button.cancelTimer();
        }
    }

    // EVENT /////////////////////////////////////////////////////////////
    UiTimer _timer = new UiTimer();
    /**
     * A touch on the page hides the buttons at once and cancels any pending reshow and button
     * repeat; ending or cancelling the touch schedules the delayed reshow.
     */
    private TouchListener _touchListener = new TouchListener() {
        @Override
        public void touchStart(TouchEvent e) {
            _timer.cancel();
            cancelButtonTimer();
            hideButtons();
        }

        @Override
        public void touchMove(TouchEvent e) {
        }

        @Override
        public void touchEnd(TouchEvent e) {
            reshowButtons();
        }

        @Override
        public void touchCancel(TouchEvent e) {
            reshowButtons();
        }
    };

    /**
     * Scroll and size changes re-evaluate each button's action and enabled state. A zoom start
     * hides the buttons like a touch does, and zoom updates keep the zoom bar in step with the
     * stage zoom.
     */
    private ViewportListener _viewportListener = new ViewportListener() {
        @Override
        public void scrollStart() {
        }

        @Override
        public void scrollChanging() {
        }

        @Override
        public void scrollEnd(boolean rebound) {
            updateButtons();
        }

        @Override
        public void scrollInertiaStart() {
        }

        @Override
        public void scrollInertiaEnd(boolean rebound) {
            updateButtons();
        }

        @Override
        public void scrollChanged() {
            updateButtons();
        }

        @Override
        public void zoomStart() {
            _timer.cancel();
            cancelButtonTimer();
            hideButtons();
        }

        @Override
        public void zoomChanging() {
            _zoomBar.setZoom(_sheet.getStage().getZoom());
        }

        @Override
        public void zoomEnd(boolean rebound) {
            reshowButtons();
            updateButtons();
            _zoomBar.setZoom(_sheet.getStage().getZoom());
        }

        @Override
        public void zoomReboundStart() {
        }

        @Override
        public void zoomReboundEnd(boolean zooming) {
            updateButtons();
            _zoomBar.setZoom(_sheet.getStage().getZoom());
        }

        @Override
        public void zoomChanged() {
            updateButtons();
            _zoomBar.setZoom(_sheet.getStage().getZoom());
        }

        @Override
        public void sizeChanged(int width, int height) {
            updateButtons();
        }
    };

    /**
     * Does nothing for the same sheet and unbinds any previous one first. If the sheet has no
     * interactive event manager, nothing is bound and _sheet stays null. Both preference handlers
     * are invoked once to load current values before they are registered. The hide mask and zoom
     * range are then computed for the new sheet.
     */
    public void bind(NtNoteController sheet) {
        if( _sheet != sheet ) {
            unbind();

            if( sheet != null ) {
                NtInteractiveEventManager iem = sheet.getInteractiveEventManager();

                if( iem != null ) {
                    _sheet = sheet;
                    _viewport = sheet.getViewport();
                    iem.addTouchListener(_touchListener);
                    iem.addViewportListener(_viewportListener);
                    iem.addTapListener(_tapListener);

                    _pages = _sheet.getNumberOfPages();
                    _currentPage = _sheet.getCurrentPageIndex();
                    _sheet.onPageChangedEventListener.add(_pageChangedListener);
                    _sheet.onPaperSizeChangedEventListener.add(_paperSizeChangedListener);

                    NtUserDefaults userDefaults = NtUserDefaults.getInstance();
                    _onShowDelayChanged.invoke(userDefaults);
                    userDefaults.addOnChangeListener("OneTapScrollerDisplayDelay", _onShowDelayChanged);
                    _onLocationChanged.invoke(userDefaults);
                    userDefaults.addOnChangeListener("OneTapScrollerLocation", _onLocationChanged);

                    updateHideConditions();
                    updateZoomInfo();
                }
            }
        }
    }

    /**
     * Works whether or not a sheet is bound: listener removal and timer cancels run
     * unconditionally, while sheet cleanup is guarded by the null check.
     */
    public void unbind() {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        userDefaults.removeOnChangeListener("OneTapScrollerDisplayDelay", _onShowDelayChanged);
        userDefaults.removeOnChangeListener("OneTapScrollerLocation", _onLocationChanged);

        _timer.cancel();
        _timerAdjustMargins.cancel();
        cancelButtonTimer();
        if( _sheet != null ) {
            NtInteractiveEventManager iem = _sheet.getInteractiveEventManager();

            if( iem != null ) {
                iem.removeTouchListener(_touchListener);
                iem.removeViewportListener(_viewportListener);
                iem.removeTapListener(_tapListener);
            }

            _sheet.onPageChangedEventListener.remove(_pageChangedListener);
            _sheet.onPaperSizeChangedEventListener.remove(_paperSizeChangedListener);
            _sheet = null;
        }

        _viewport = null;
    }

    // PAGE /////////////////////////////////////////////////////////////
    private TapListener _tapListener = new TapListener() {
        @Override
        public void tap(TouchEvent e) {
            if( (_hideConditions & COND_VIEWMODE) != 0 )
                checkHitArea(e);
        }
    };

    /**
     * The page counts are updated on the calling thread, so checkState sees them before the UI
     * refresh in the Runnable runs.
     */
    private ICmEventHandler<PageEventContext> _pageChangedListener = new ICmEventHandler<PageEventContext>() {
        @Override
        public void invoke(PageEventContext e) {
            _pages = e.getNumberOfPages();
            _currentPage = e.getCurrentPageIndex();

            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateZoomInfo();
                    updateButtons();
                }
            });
        }
    };

    /**
     * Min and max zoom come from the current page, so a paper size change refreshes the zoom bar
     * range.
     */
    private ICmEventHandler<DfPageController> _paperSizeChangedListener = new ICmEventHandler<DfPageController>() {
        @Override
        public void invoke(DfPageController pageController) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateZoomInfo();
                }
            });
        }
    };

    // BUTTONS /////////////////////////////////////////////////////////////
    public void updateZoomInfo() {
        NtPageController pc = _sheet.getCurrentPage();
        if( pc != null ) {
            float minZoom = pc.getMinZoom();
            float maxZoom = pc.getMaxZoom();
            _zoomBar.setZoomRange(minZoom, maxZoom);
            float zoom = _sheet.getStage().getZoom();
            _zoomBar.setZoom(zoom);
        }
    }

    /**
     * Applies each button's state at once: running fades are cancelled, and enabled buttons become
     * fully opaque. Disabled ones turn transparent and stop repeating, so a held button stops at
     * the first page.
     */
    public void updateButtons() {
        RectF vp = getVisibleRect();
        NtPageController pc = _sheet.getCurrentPage();
        RectF page = new RectF(0, 0, pc.getPaperWidth(), pc.getPaperHeight());
        for( ScrollButton button: _buttons ) {
            button.animate().cancel();
            if( button.checkState(vp, page) ) {
                button.setClickable(true);
                button.setAlpha(1);
            } else {
                button.cancelTimer();
                button.setClickable(false);
                button.setAlpha(0);
            }
        }
    }

    /**
     * Fades in only the buttons checkState enables; the early return covers an unbound manager or
     * a viewport without a stage. The floater is handled separately and needs only no non-text
     * hide bits.
     */
    public void showButtons() {
        if( _viewport == null || _viewport.getStage() == null ) return;

        if( _hideConditions == 0 ) {
            RectF vp = getVisibleRect();
            NtPageController pc = _sheet.getCurrentPage();
            RectF page = new RectF(0, 0, pc.getPaperWidth(), pc.getPaperHeight());

            for( ScrollButton button: _buttons ) {
                if( button.checkState(vp, page) ) {
                    button.setClickable(true);
                    button.animate().alpha(1);
                }
            }

            if( _editorPage != null )
                _editorPage.showZoomBar(true);
        }

        if( undoRedoHideConditions() == 0 && _editorPage != null )
            _editorPage.showCommandFloater(true);
    }

    /**
     * Schedules showButtons after _showDelay when no non-text bit is set. In text mode,
     * showButtons then brings back only the floater.
     */
    private void reshowButtons() {
        if( (_hideConditions & ~COND_TEXTMODE) == 0 ) {
            _timer.schedule(new Runnable() {
                @Override
                public void run() {
                    showButtons();
                }
            }, _showDelay);
        }
    }

    /**
     * Affects only alpha, clickability and timers, not visibility, so it is undone by showButtons
     * or updateButtons; hide() is the visibility counterpart.
     */
    public void hideButtons() {
        for( ScrollButton button: _buttons ) {
            button.animate().cancel();
            button.setAlpha(0);
            button.cancelTimer();
            button.setClickable(false);
        }

        if( _editorPage != null ) {
            _editorPage.hideZoomBar();
            _editorPage.hideCommandFloater();
        }
    }

    /**
     * Queues a delayed margin layout, then makes the buttons VISIBLE and refreshes their states
     * only when the mask is empty.
     */
    public void show() {
        _timerAdjustMargins.schedule(new Runnable() {
            @Override
            public void run() {
                adjustMargins();
            }
        }, ADJUSTMARGINS_DELAY);

        if( _hideConditions == 0 ) {
            for( ScrollButton button: _buttons ) {
                button.setVisibility(View.VISIBLE);
            }
            if( _editorPage != null )
                _editorPage.showZoomBar(false);

            updateButtons();
        }

        if( undoRedoHideConditions() == 0 && _editorPage != null )
            _editorPage.showCommandFloater(false);
    }

    /**
     * Sets the buttons GONE when any bit is set, and hides the floater only for a non-text bit.
     */
    public void hide() {
        if( _hideConditions != 0 ) {
            for( ScrollButton button : _buttons ) {
                button.setVisibility(View.GONE);
            }
            if( _editorPage != null )
                _editorPage.hideZoomBar();
        }

        if( undoRedoHideConditions() != 0 && _editorPage != null )
            _editorPage.hideCommandFloater();
    }

    // SCROLL /////////////////////////////////////////////////////////////
    private RectF getVisibleRect() {
        RectF vp = new RectF(0, 0, _viewport.getWidth(), _viewport.getHeight());
        vp = _viewport.viewportToStage(vp);
        Stage stage = _viewport.getStage();
        vp = stage.stageToSprite(vp);
        return vp;
    }

    /**
     * Shared by getRepeatOffset and the inner fling timer; each caller resets it before its first
     * tick. The offset is screen px since the last call, e.g. 33 ms at 400 dip/s and density 2
     * gives 800 * 0.033 = 26.4 px.
     */
    private long _prevTime;
    private float getRepeatOffset() {
        long time = SystemClock.uptimeMillis();
        float offset = CmUtils.dipToPx(REPEAT_VELOCITY) * (time - _prevTime) / 1000;
        _prevTime = time;
        return offset;
    }

    /**
     * A tap moves up by 60% of the visible height and is animated. A repeat tick moves by the
     * screen px offset divided by zoom. The result is clamped at -OVER_SCROLL_UP/z; for example
     * zoom 2 at density 1 gives -25.
     */
    private void moveUp(boolean pageScroll) {
        RectF rc = getVisibleRect();
        float z = _sheet.getStage().getZoom();
        NtPageController page = _sheet.getCurrentPage();
        PointF offset = page.getViewportOffset();
        offset.y -= pageScroll ? rc.height() * MOVE_RATIO : getRepeatOffset() / z;
        float limit = -CmUtils.dipToPx(OVER_SCROLL_UP) / z;
        if( offset.y < limit ) offset.y = limit;
        page.setViewportOffset(offset, pageScroll);
    }

    /**
     * The lower clamp puts the bottom of the view at most OVER_SCROLL/z past the paper's bottom.
     * Example: paper 1000, visible 400, zoom 1, density 1 gives 1000 - 400 + 10 = 610.
     */
    private void moveDown(boolean pageScroll) {
        RectF rc = getVisibleRect();
        float z = _sheet.getStage().getZoom();
        NtPageController page = _sheet.getCurrentPage();
        PointF offset = page.getViewportOffset();
        offset.y += pageScroll ? rc.height() * MOVE_RATIO : getRepeatOffset() / z;
        float limit = page.getPaperHeight() - rc.height() + CmUtils.dipToPx(OVER_SCROLL) / z;
        if( offset.y > limit ) offset.y = limit;
        page.setViewportOffset(offset, pageScroll);
    }

    /**
     * Same as moveUp but horizontal, with the smaller OVER_SCROLL overshoot to the left.
     */
    private void moveLeft(boolean pageScroll) {
        RectF rc = getVisibleRect();
        float z = _sheet.getStage().getZoom();
        NtPageController page = _sheet.getCurrentPage();
        PointF offset = page.getViewportOffset();
        offset.x -= pageScroll ? rc.width() * MOVE_RATIO : getRepeatOffset() / z;
        float limit = -CmUtils.dipToPx(OVER_SCROLL) / z;
        if( offset.x < limit ) offset.x = limit;
        page.setViewportOffset(offset, pageScroll);
    }

    /**
     * The right clamp is paper width minus visible width plus OVER_SCROLL/z.
     */
    private void moveRight(boolean pageScroll) {
        RectF rc = getVisibleRect();
        float z = _sheet.getStage().getZoom();
        NtPageController page = _sheet.getCurrentPage();
        PointF offset = page.getViewportOffset();
        offset.x += pageScroll ? rc.width() * MOVE_RATIO : getRepeatOffset() / z;
        float limit = page.getPaperWidth() - rc.width() + CmUtils.dipToPx(OVER_SCROLL) / z;
        if( offset.x > limit ) offset.x = limit;
        page.setViewportOffset(offset, pageScroll);
    }

    /**
     * Indexes for _buttons and the rows of BUTTON_IMAGE.
     */
    private static final int TYPE_LEFT   = 0;
    private static final int TYPE_RIGHT  = 1;
    private static final int TYPE_UP     = 2;
    private static final int TYPE_DOWN   = 3;

    /**
     * Column indexes of BUTTON_IMAGE and the modes that onClick dispatches on.
     */
    private static final int ACTION_SCROLL   = 0;
    private static final int ACTION_PAGEJUMP = 1;
    private static final int ACTION_PAGENEW  = 2;

    private static final int ALLOW_UNDOREDO   = COND_TEXTMODE;

    /**
     * Rows are button types and columns are actions. The 0 entries fall in the new-page column for
     * left and up, which checkState never assigns.
     */
    private static final int[][] BUTTON_IMAGE = {{
        R.drawable.onetap_scrollbutton_l,   // TYPE_LEFT, ACTION_SCROLL
        R.drawable.onetap_pagebutton_l,     // TYPE_LEFT, ACTION_PAGEJUMP
        0                                   // TYPE_LEFT(RIGHT), ACTION_PAGENEW
    },{
        R.drawable.onetap_scrollbutton_r,   // TYPE_RIGHT, ACTION_SCROLL,
        R.drawable.onetap_pagebutton_r,     // TYPE_RIGHT, ACTION_PAGEJUMP
        R.drawable.onetap_pagebutton_rn     // TYPE_RIGHT, ACTION_PAGENEW
    },{
        R.drawable.onetap_scrollbutton_u,   // TYPE_UP, ACTION_SCROLL
        R.drawable.onetap_pagebutton_u,     // TYPE_UP, ACTION_PAGEJUMP
        0
    },{
        R.drawable.onetap_scrollbutton_d,   // TYPE_DOWN, ACTION_SCROLL
        R.drawable.onetap_pagebutton_d,     // TYPE_DOWN, ACTION_PAGEJUMP
        R.drawable.onetap_pagebutton_dn     // TYPE_DOWN, ACTION_PAGENEW
    }};

    /**
     * Converts a screen-pixel drag to paper units by dividing by zoom. Subtracting makes the
     * content follow the finger. The move is not animated.
     */
    private void pan(float dx, float dy) {
        float z = _sheet.getStage().getZoom();
        NtPageController page = _sheet.getCurrentPage();
        PointF offset = page.getViewportOffset();
        offset.x -= dx / z;
        offset.y -= dy / z;
        page.setViewportOffset(offset, false);
    }

    /**
     * Keeps the screen center fixed while zooming: new offset = center + (old - center) * oldZoom
     * / newZoom. Example: center 500, offset 300, zoom 1 to 2 gives 500 + (-200) / 2 = 400. The
     * offset is computed before _sheet.setZoom because it needs the old stage zoom.
     */
    public void setZoom(float z) {
        if (_editorPage == null || _viewport == null) {
            return;
        }
        NtPageController page = _sheet.getCurrentPage();
        PointF offset = _viewport.getContentOffset();
        Stage stage = _viewport.getStage();
        offset = stage.stageToSprite(offset);
        PointF center = getCenter();
        offset.x = center.x + (offset.x - center.x) / (z / stage.getZoom());
        offset.y = center.y + (offset.y - center.y) / (z / stage.getZoom());
        _sheet.setZoom(z, true);
        page.setViewportOffset(offset, false);
    }

    /**
     * Viewport center in sprite coordinates, the same space as the page's viewport offset.
     */
    private PointF getCenter() {
        Stage stage = _viewport.getStage();
        PointF center = new PointF(_viewport.getWidth() / 2, _viewport.getHeight() / 2);
        center = _viewport.viewportToStage(center);
        center = stage.stageToSprite(center);
        return center;
    }

    /**
     * Starting screenshot mode only toggles the main layer; ending it also starts a rebound zoom
     * around the center.
     */
    public void setScreenShotMode(boolean screenShot) {
        Layer layer = _viewport.getMainLayer();
        if (layer != null) {
            if (screenShot) {
                layer.beginScreenShot();
            } else {
                layer.endScreenShot();
            }
        }
        if (! screenShot) {
            _viewport.startReboundZoom(getCenter());
        }
    }

    /**
     * A single edge button whose touch handling drives the outer class's move, pan and page
     * commands.
     */
    private class ScrollButton extends ImageView {
        /**
         * _action selects the image and what a click does; _x and _y hold the base translation
         * before the page-jump shift.
         */
        private int     _type, _action = ACTION_SCROLL;
        private float   _x = 0, _y = 0;
        /**
         * Moves DOWN to LONGPRESS, PAN or CLICK, or to INERTIA after a fling; onTouchEvent uses it
         * to decide whether ACTION_UP may still click.
         */
        private int     _touchState = TOUCHSTATE_NONE;
        private UiTimer _timerRepeat = new UiTimer();
        private GestureDetector _gestureDetector = null;

        private final static int TOUCHSTATE_NONE     = 0;
        private final static int TOUCHSTATE_DOWN     = 1;
        private final static int TOUCHSTATE_CLICK    = 2;
        private final static int TOUCHSTATE_PAN      = 3;
        private final static int TOUCHSTATE_LONGPRESS= 4;
        private final static int TOUCHSTATE_INERTIA  = 5;

        public ScrollButton(Context context, int type) {
            super(context);
            init(type);
        }

        /**
         * The up and down buttons use SIZE_H wide by SIZE_W tall. The side buttons start lifted by
         * half the zoom bar space until adjustTopMargin repositions them.
         */
        private void init(int type) {
            _type = type;
            int SIZE_W = (int)CmUtils.dipToPx(SIZE_X);
            int SIZE_H = (int)CmUtils.dipToPx(SIZE_Y);
            RelativeLayout.LayoutParams params;

            switch (_type) {
                case TYPE_RIGHT:
                    params = new RelativeLayout.LayoutParams(SIZE_W, SIZE_H);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    int rectY = -getZoomBarSpace() / 2;
                    setY(rectY);
                    break;
                case TYPE_UP:
                    params = new RelativeLayout.LayoutParams(SIZE_H, SIZE_W);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
                case TYPE_DOWN:
                    params = new RelativeLayout.LayoutParams(SIZE_H, SIZE_W);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    if( !CmUtils.isTabletSize() ) {
                        float transX = CmUtils.dipToPx(LEFT_MARGIN) / 2;
                        setX(transX);
                    }
                    break;
                default:
                    params = new RelativeLayout.LayoutParams(SIZE_W, SIZE_H);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    int rectX = -getZoomBarSpace() / 2;
                    setY(rectX);
                    break;
            }
            setLayoutParams(params);

            setImageResource(BUTTON_IMAGE[_type][_action]);
            setScaleType(ScaleType.CENTER);

            // Cancelling the pending long-press timer keeps a tap from also starting repeated
            // scrolling.
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _timerRepeat.cancel();
                    ScrollButton.this.onClick();
                }
            });

            // The detector's own long press is turned off at the end of init, so onLongPress runs
            // only from the timer scheduled in onDown, with a null event.
            _gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
                float x1, y1;

                @Override
                public boolean onDown(MotionEvent e) {
                    _touchState = TOUCHSTATE_DOWN;

                    // long-press
                    _timerRepeat.schedule(new Runnable() {
                        @Override
                        public void run() {
                            onLongPress(null);
                        }
                    }, LONGPRESS_TIME);
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    return false;
                }

                // Before panning, the drag is measured from the down point e1; once past
                // DRAG_THRESHOLD it cancels the long-press timer and pans. Later calls pan from
                // the last stored x1, y1. Example: at density 1 a 12 px drag starts panning, while
                // 8 px does nothing. During a long-press repeat, drags are ignored.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if( _touchState == TOUCHSTATE_LONGPRESS )
                        return false;
                    if( _touchState == TOUCHSTATE_PAN ) {
                        float x2 = e2.getRawX();
                        float y2 = e2.getRawY();
                        pan(x2 - x1, y2 - y1);
                        x1 = x2;
                        y1 = y2;
                        return true;
                    }
                    x1 = e1.getRawX();
                    y1 = e1.getRawY();
                    float x2 = e2.getRawX();
                    float y2 = e2.getRawY();
                    float thres = CmUtils.dipToPx(DRAG_THRESHOLD);
                    if( Math.abs(x2 - x1) >= thres || Math.abs(y2 - y1) >= thres ) {
                        _timerRepeat.cancel();
                        _touchState = TOUCHSTATE_PAN;
                        pan(x2 - x1, y2 - y1);
                        x1 = x2;
                        y1 = y2;
                        return true;
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if( _touchState != TOUCHSTATE_DOWN )
                        return;
                    _touchState = TOUCHSTATE_LONGPRESS;
                    _prevTime = SystemClock.uptimeMillis();
                    _timerRepeat.schedule(new Runnable() {
                        @Override
                        public void run() {
                            move(false);
                        }
                    }, REPEAT_INTERVAL, REPEAT_INTERVAL);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    fling(velocityX, velocityY);
                    return false;
                }
            });
            _gestureDetector.setIsLongpressEnabled(false);
        }

        /**
         * Every position change goes through here so the action-dependent shift is kept. For up
         * and down, page-jump adds +12 dip and scroll adds -12 dip (DIFF_PAGEJUMP / 2).
         */
        @Override
        public void setX(float x) {
            _x = x;
            float trans = 0;
            if( _type == TYPE_UP || _type == TYPE_DOWN ) {
                trans = (isPageJump() ? 1 : -1) * CmUtils.dipToPx(DIFF_PAGEJUMP) / 2;
            }
            setTranslationX(_x + trans);
        }

        /**
         * For left and right buttons, page-jump shifts -12 dip and scroll +12 dip on top of the
         * stored base _y.
         */
        @Override
        public void setY(float y) {
            _y = y;
            float trans = 0;
            if( _type == TYPE_LEFT || _type == TYPE_RIGHT ) {
                trans = (isPageJump() ? -1 : 1) * CmUtils.dipToPx(DIFF_PAGEJUMP) / 2;
            }
            setTranslationY(_y + trans);
        }

        /**
         * A down event on an unclickable button skips the detector; later events still reach it so
         * running gestures finish. On release, inertia ends without a click and the fling timer
         * keeps going. A pan triggers rebound scroll. Any state other than DOWN consumes the
         * event, so only a plain press reaches super and fires the click.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            if( isClickable() || action != MotionEvent.ACTION_DOWN ) {
                _gestureDetector.onTouchEvent(event);
                switch( action ) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if( _touchState == TOUCHSTATE_INERTIA ) {
                        setPressed(false);
                        return true;
                    }
                    _timerRepeat.cancel();
                    if( _touchState == TOUCHSTATE_PAN ) {
                        _viewport.startReboundScroll();
                    }
                    if( _touchState != TOUCHSTATE_DOWN ) {
                        setPressed(false);
                        return true;
                    }
                }
                return super.onTouchEvent(event);
            } else {
                return super.onTouchEvent(event);
            }
        }

        /**
         * Marking CLICK after the action keeps the timer-driven onLongPress from starting a
         * repeat.
         */
        private void onClick() {
            switch( _action ) {
                case ACTION_SCROLL:
                    move(true);
                    break;
                case ACTION_PAGEJUMP:
                    pageJump();
                    break;
                case ACTION_PAGENEW:
                    pageNew();
                    break;
            }
            _touchState = TOUCHSTATE_CLICK;
        }

        private void move(boolean pageScroll) {
            switch (_type) {
                case TYPE_LEFT:
                    moveLeft(pageScroll);
                    break;
                case TYPE_RIGHT:
                    moveRight(pageScroll);
                    break;
                case TYPE_UP:
                    moveUp(pageScroll);
                    break;
                case TYPE_DOWN:
                    moveDown(pageScroll);
                    break;
            }
        }

        /**
         * The position string names the edge of the new page to show, so going back from the left
         * button lands at that page's right edge.
         */
        private void pageJump() {
            switch (_type) {
                case TYPE_LEFT: changePage(false, "right"); break;
                case TYPE_RIGHT:changePage(true, "left");   break;
                case TYPE_UP:   changePage(false, "bottom");break;
                case TYPE_DOWN: changePage(true, "top");    break;
            }
        }

        /**
         * Only right and down can add a page; other types do nothing.
         */
        private void pageNew() {
            switch (_type) {
                case TYPE_RIGHT:    addPage("left");break;
                case TYPE_DOWN:     addPage("top");break;
            }
        }

        /**
         * Deceleration in px per ms squared.
         */
        static final float DECELERATE = 0.005f; //  divided by (msec)^2
        float _vx, _vy;
        float _v;
        /**
         * Splits the detector's px/s velocity into a unit direction and a speed in px/ms. Each
         * tick moves (v - a*t/2)*t and lowers v by a*t. Example: v = 1, t = 33 gives decel 0.165,
         * distance about 30.3 px, new v 0.835. When v is below one tick's decrease, it adds the
         * stopping distance v*v/(2a) (v = 0.1 gives 1 px), stops and rebounds.
         */
        private void fling(float x, float y) {
            _v = (float)Math.hypot(x, y);
            _vx = x / _v;
            _vy = y / _v;
            _v = _v / 1000;
            _touchState = TOUCHSTATE_INERTIA;
            _prevTime = SystemClock.uptimeMillis();
            _timerRepeat.schedule(new Runnable() {
                @Override
                public void run() {
                    long time = SystemClock.uptimeMillis();
                    long elapsed = time - _prevTime;
                    _prevTime = time;
                    float decel = DECELERATE * elapsed;
                    if( _v < decel ) {
                        float d = _v * _v / DECELERATE / 2;
                        pan(_vx * d, _vy * d );
                        _v = 0;
                        _timerRepeat.cancel();
                        _viewport.startReboundScroll();
                    } else {
                        float d = (_v - decel / 2) * elapsed;
                        pan(_vx * d, _vy * d );
                        _v -= decel;
                    }
                }
            }, REPEAT_INTERVAL, REPEAT_INTERVAL);
        }

        /**
         * One timer serves long-press, repeat and fling, so this stops all three.
         */
        public void cancelTimer() {
            _timerRepeat.cancel();
        }

        /**
         * Right and down at the paper edge jump if a later page exists, otherwise they offer a new
         * page. Example: 3 pages, index 2 gives ACTION_PAGENEW. Left and up at the edge jump,
         * enabled only after the first page. The action is applied even when the button ends up
         * disabled.
         */
        public boolean checkState(RectF v, RectF p) { // v: visible rect, p: paper rect
            int newAction = ACTION_SCROLL;
            boolean enabled = true;
            switch (_type) {
            case TYPE_RIGHT:
                if (v.right >= p.right) { // reached the paper edge
                    newAction = (_currentPage < _pages - 1) ? ACTION_PAGEJUMP : ACTION_PAGENEW;
                }
                break;
            case TYPE_UP:
                if (p.top >= v.top) { // reached the paper edge
                    newAction = ACTION_PAGEJUMP;
                    enabled = (_currentPage > 0);
                }
                break;
            case TYPE_DOWN:
                if (v.bottom >= p.bottom) { // reached the paper edge
                    newAction = (_currentPage < _pages - 1) ? ACTION_PAGEJUMP : ACTION_PAGENEW;
                }
                break;
            default:
                if (p.left >= v.left) { // reached the paper edge
                    newAction = ACTION_PAGEJUMP;
                    enabled = (_currentPage > 0);
                }
                break;
            }
            setAction(newAction);
            return enabled;
        }

        /**
         * Re-applies the stored base position so the page-jump shift follows the new action, then
         * swaps the image.
         */
        public void setAction(int action) {
            if (action != _action) {
                _action = action;
                if (_type == TYPE_LEFT || _type == TYPE_RIGHT) {
                    setY(_y);
                } else {
                    setX(_x);
                }
                setImageResource(BUTTON_IMAGE[_type][_action]);
            }
        }

        /**
         * True for both page-jump and new-page actions, which share the same shift.
         */
        public boolean isPageJump() {
            return _action != ACTION_SCROLL;
        }
    }

    /**
     * Taps within HITAREA_WIDTH of the left edge go back and taps near the right edge go forward;
     * taps in between are ignored.
     */
    private void checkHitArea(TouchEvent e) {
        int hitArea = (int)CmUtils.dipToPx(HITAREA_WIDTH);
        int vp_w = _viewport.getWidth();
        float x = e.getX();
        if ( x < hitArea ) {
            doHitAction(false);
        } else if (vp_w - hitArea < x ){
            doHitAction(true);
        }
    }

    /**
     * With the jump list active, it steps through link-jump history when allowed; otherwise it
     * turns pages within 0.._pages-1. It returns before any feedback when no move is possible.
     * Otherwise the strip flashes opaque, plays a click and fades out over 500 ms.
     */
    private void doHitAction(boolean nextPage) {
        NtCommand cmd = null;
        if( _editorPage.isJumpListActive() ) {
            if (nextPage) {
                if( !_editorPage.canPerformLinkJumpForward() ) return;
                cmd = NtCommand.CMD_JUMP_FORW;
            } else {
                if( !_editorPage.canPerformLinkJumpBackward() ) return;
                cmd = NtCommand.CMD_JUMP_BACKW;
            }
        } else {
            if (nextPage) {
                if( _currentPage < _pages - 1 ) cmd = NtCommand.CMD_PAGE_FORW;
                else return;
            } else {
                if( _currentPage > 0 ) cmd = NtCommand.CMD_PAGE_BACKW;
                else return;
            }
        }

        View hitArea = (nextPage) ? _rightHitArea : _leftHitArea;
        hitArea.setAlpha(1);
        hitArea.playSoundEffect(SoundEffectConstants.CLICK);
        NtEditorWindowController nt = NtEditorWindowController.getInstance();

        nt.getCommandManager().execCommand(cmd, null);
        hitArea.animate().setDuration(500).alpha(0);
    }

    /**
     * The "scrollTo" extra tells the page command which edge of the target page to show.
     */
    private void changePage(boolean forward, String position) {
        NtCommand cmd = (forward) ? NtCommand.CMD_PAGE_FORW : NtCommand.CMD_PAGE_BACKW;
        NtEditorWindowController nt = NtEditorWindowController.getInstance();
        CmContext context = new CmContext();
        context.setExtData("scrollTo", position);
        nt.getCommandManager().execCommand(cmd, context);
    }

    /**
     * Adds a page through the command manager and passes the edge to scroll to, as changePage
     * does.
     */
    private void addPage(String position) {
        NtCommand cmd = NtCommand.CMD_NEW_PAGE;
        NtEditorWindowController nt = NtEditorWindowController.getInstance();
        CmContext context = new CmContext();
        context.setExtData("scrollTo", position);
        nt.getCommandManager().execCommand(cmd, context);
    }
}
