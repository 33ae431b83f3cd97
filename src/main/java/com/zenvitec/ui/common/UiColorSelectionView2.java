/*
 * A colour picker that pages sideways through groups of colour sets: palettes of standard,
 * gradation, marker and history colours, plus colour-wheel pages. The colour type decides which
 * groups exist. Each group becomes one page of equal width inside this horizontal scroll view. A
 * tap on a palette cell or a wheel travels up through the group view to the container. The
 * container holds the shared selection (group key, set key, index, one or two colours), pushes it
 * back into every palette and wheel, and only then tells the outer listener. The page is tracked
 * both as mCurrentPage, a real group index, and as scrollX. After a free scroll stops, a timer
 * snaps the view to the nearest page. Cell sizes are recomputed from the width in onMeasure, and
 * drawing and hit testing read those outer fields directly.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Scroll view holding one container child whose pages each take exactly the view's width, so page
 * n sits at scrollX = n * width, counting only visible pages.
 */
public class UiColorSelectionView2 extends HorizontalScrollView {
    // 色種別
    public final static int COLOR_TYPE_PEN     = 0;   // standard+(gradation)+(marker)
    /**
     * initColorTable builds a different group list for each type; any value other than 1 to 4
     * falls into its default branch and is built like the pen type.
     */
    public final static int COLOR_TYPE_TEXT    = 1;   // standard+history
    public final static int COLOR_TYPE_BACK    = 2;   // standard+history
    public final static int COLOR_TYPE_LASER   = 3;   // standard+history
    public final static int COLOR_TYPE_FILL    = 4;   // gradation+history
    
    // 色セットグループ切り替えイベントの通知先
    private IColorSetGroupChanged mColorSetGroupChangedListener = null;

    /**
     * Copied into every palette view when it is created, so this value must be final before
     * createContents runs, which the attribute constructor ensures by reading it before
     * initialize.
     */
    private int mCellCountPerLine = 5;      // 横に並べるセル数

    /**
     * Real index into the group array, hidden groups included, not a count of visible pages; -1
     * until onLayout picks the selected group's page.
     */
    int mCurrentPage = -1;
    
    /**
     * Read from the transpose attribute and consulted by the palette's index and position
     * conversions.
     */
    boolean mTransposedMode = false;

    /**
     * Read by initColorTable during initialize, so the attribute constructor must set it first.
     */
    private int mColorType = UiColorSelectionView2.COLOR_TYPE_PEN;

    /**
     * These start as plain pixel defaults; initPaletteDimensionByCellSize and the measure pass
     * overwrite them, and every palette view reads them from this outer instance at draw and touch
     * time.
     */
    private int mCellWidth = 56;        // セルの幅
    private int mCellHeight = 56;       // セルの高さ
    private int mCellHorzSpacing = 30;  // 表示セルの水平間隔
    private int mCellVertSpacing = 25;   // 表示セルの垂直間隔
    private int mSideMargin = 20;       // 左右の余白
    private int mTopMargin = 20;        // 上の余白
    private int mRoundRadius = 5;       // 角丸の半径
    /**
     * Selection ring and shadow sizes are recomputed from the density in
     * initPaletteDimensionByCellSize and then capped by the cell spacing, so these initial values
     * are only used before that first call.
     */
    private float mSelectMarkMargin = 0.7f; // 選択枠のマージン
    private float mSelectMarkWidth = 3.2f;  // 選択枠の線幅
    private float mTextShadowRadius = 3;
    private float mTextShadowDxy = 2.5f;
    private float mCellShadowRadius = 2.75f;
    private float mCellShadowDxy = 2.0f;
    /**
     * Set from the display metrics in createContents, which runs before
     * initPaletteDimensionByCellSize and before any dip2px call, so the scaled sizes never see the
     * initial value of 1.
     */
    private float mDensity = 1;
    /**
     * Height of the first page's label, taken lazily in calcHeight; 0 means it has not been
     * measured yet and is checked again on the next call.
     */
    private int mLabelHeight = 0;
    /**
     * Cell height divided by cell width, e.g. 56 by 56 gives 1.0 and 60 wide by 45 high gives
     * 0.75; it keeps the aspect when the cell width is re-derived from the page width.
     */
    private float mCellHightByWidthRatio = 1.0f;
    /**
     * Spacings are fractions of the cell size and margins are fractions of the spacing. With a 56
     * px cell, horizontal spacing becomes (int)(56*0.54)=30 and side margin (int)(30*0.9)=27.
     */
    private float mCellHorzSpacingRatio = 0.54f;
    private float mCellVertSpacingRatio = 0.44f;
    private float mSideMarginRatio = 0.9f;
    private float mTopMarginRatio = 0.66f;
    
    /**
     * Position of each group kind in the group array built by initColorTable; -1 means the current
     * colour type has no such group.
     */
    private int mGroupColorPaletteStandard = -1;
    private int mGroupColorPaletteGradation = -1;
    private int mGroupColorPaletteMarker = -1;
    private int mGroupColorWheelStandard = -1;
    private int mGroupColorWheelGradation = -1;
    
    /**
     * Group keys derived from the indexes above. The container compares incoming group keys with
     * these strings to decide whether a page is a palette or a wheel, and whether a selection is a
     * gradation.
     */
    private String mGroupIdColorPaletteStandard = null;
    private String mGroupIdColorPaletteGradation = null;
    private String mGroupIdColorPaletteMarker = null;
    private String mGroupIdColorWheelStandard = null;
    private String mGroupIdColorWheelGradation = null;
    
    /**
     * Key string of the pure gradation set inside the gradation palette, or null for types without
     * one. selectItem treats that set as gradation by comparing set keys with this string.
     */
    private String mSetIdGradation_ColorPaletteGradation = null;
    
    /**
     * The only child of this scroll view; it owns the group array, the page views and all
     * selection state.
     */
    private UiColorSetGroupsContainerView mContentView;
    
    // 表示ページ数（未計算時は負）
    int mPageCount = -1;

    // ページ位置合わせ用のスクロール
    Scroller mRewindScroller;
    /**
     * Moves the scroll one step along mRewindScroller and reposts itself each frame until the
     * overshoot animation ends.
     */
    Runnable mRewindTask;
    /**
     * Non-null only while a page-snap watch is pending; the timer task cancels it and nulls it
     * once it snaps.
     */
    UiTimer mTimer;
    /**
     * True between a touch going down and up; the snap timer waits while the finger is still on
     * the view.
     */
    boolean mTouching = false;
    /**
     * Time of the latest scroll change in milliseconds; the snap fires only after 150 ms without a
     * new change.
     */
    long mScrollTick = 0;
    /**
     * Raised around scrolls made by code (page jumps, layout, the rewind animation) so those
     * scrolls neither start a snap timer nor let a pending one snap.
     */
    boolean mDisableRewinder = false;

    /**
     * Touch position at the previous intercept call, used to find whether the latest movement was
     * mainly horizontal or vertical.
     */
    private float mPrevX = 0, mPrevY = 0;
    /**
     * Set on ACTION_DOWN; later move, up or cancel events call requestDisallowInterceptTouchEvent
     * only when their decision differs from this value.
     */
    private boolean mDisallow = false;
    private Bitmap mShadowBitmap = null;

    /**
     * Shared by both constructor paths, after the attribute fields are read. initColorTable must
     * run before the container is built because it fills the group-key fields that the container
     * compares against.
     */
    private void initialize(Context context){
        mRewindScroller = new Scroller(context, new OvershootInterpolator());
        mRewindTask = new Runnable(){
            @Override
            public void run(){
                // The flag keeps the setScrollX below from scheduling a new snap through
                // onScrollChanged; it is cleared only after the final frame.
                mDisableRewinder = true;
                mRewindScroller.computeScrollOffset();
                setScrollX(mRewindScroller.getCurrX());
                if( !mRewindScroller.isFinished() ){
                    post(this);
                }else{
                    mDisableRewinder = false;
                }
            }
        };
        // Builds the groups for mColorType, then the pages for them; the spacing is derived
        // afterwards because it needs the density that createContents stores.
        createContents(initColorTable(), context);
        initPaletteDimensionByCellSize();
    }

    /**
     * Code-only construction keeps every default: pen type, five cells per line, 56 px cells.
     */
    public UiColorSelectionView2(Context context) {
        super(context);
        initialize(context);
    }

    public UiColorSelectionView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Dimension attributes read with a default of -1 count as absent, so only positive values
     * replace the default ratios. For example, a cell_width of 60 with a cell_horz_spacing of 30
     * gives a horizontal spacing ratio of 0.5.
     */
    public UiColorSelectionView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiColorSelectionView);
        mTransposedMode = a.getBoolean(R.styleable.UiColorSelectionView_transpose, false);
        mCellCountPerLine = a.getInteger(R.styleable.UiColorSelectionView_cell_per_line, 5);
        mCellWidth = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_cell_width, mCellWidth);
        mCellHeight = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_cell_height, mCellHeight);
        // Float division, so a 60 by 45 cell keeps its 0.75 aspect when onMeasure later rescales
        // the cell width.
        mCellHightByWidthRatio = (float)mCellHeight / mCellWidth;
        float v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_cell_vert_spacing, -1);
        if( v > 0 ){
            mCellVertSpacingRatio = v / mCellHeight;
        }
        v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_cell_horz_spacing, -1);
        if( v > 0 ){
            mCellHorzSpacingRatio = v / mCellWidth;
        }
        v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_cell_vert_margin, -1);
        if( v > 0 ){
            mTopMarginRatio = v / mCellVertSpacing;
        }
        v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_cell_horz_margin, -1);
        if( v > 0 ){
            mSideMarginRatio = v / mCellHorzSpacing;
        }
        mColorType = a.getInteger(R.styleable.UiColorSelectionView_color_type, mColorType);
        // The typed array is released before initialize, which needs none of the attributes beyond
        // the fields copied above.
        a.recycle();
        initialize(context);
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, 12.5 dp is 18.75 and becomes 19 px.
     */
    private int dip2px(float dp){
        return Math.round(mDensity * dp);
    }

    /**
     * Unrounded variant, used for stroke widths and paddings in the gradation view.
     */
    private float dip2pxF(float dp){
        return mDensity * dp;
    }

    /**
     * The container has wrap-content width, so its side-by-side pages can be wider than this view
     * and scrolled. Saving from the parent is turned off on it because this view saves the
     * selection itself in onSaveInstanceState.
     */
    public void createContents(ColorSetGroup[] groups, Context context){
        mDensity = context.getResources().getDisplayMetrics().density;
        mContentView = new UiColorSetGroupsContainerView(context);
        mContentView.createContents(this, groups, context);
        mContentView.setSaveFromParentEnabled(false);
        addView(mContentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The listener hears only selections the container accepts as changes, whether they come from
     * a tap or from code.
     */
    public void setSelectionChangedListener(IColorSelectionChanged listener){
        mContentView.setSelectionChangedListener(listener);
    }

    public void setColorSetGroupChangedListener(IColorSetGroupChanged listener){
        mColorSetGroupChangedListener = listener;
    }

    /**
     * Goes through the container's three-argument overload, which passes checkChange as true, so
     * re-selecting the current palette item returns false and changes nothing.
     */
    public boolean selectItem(String groupKey, String setKey, int index){
        return mContentView.selectItem(groupKey, setKey, index);
    }

    public boolean selectItem(String groupKey, String setKey, int index, boolean checkChange){
        return mContentView.selectItem(groupKey, setKey, index, checkChange);
    }

    /**
     * Delegates with checkChange false, so a match that is already selected still returns true.
     */
    public boolean selectItemByColor(int color){
        return selectItemByColor(color, false);
    }

    /**
     * Walks the groups in array order and stops at the first success. Each hidden group gets a
     * deselect call with index -1. A palette match must equal the full int, alpha included. When a
     * standard wheel group is reached, it takes the colour and becomes the selection.
     */
    public boolean selectItemByColor(int color, boolean checkChange){
        ColorSetGroup[] g = mContentView.mColorSetGroups;
        int ci = g.length;
        for( int i=0; i<ci; i++ ){
            if( g[i].hidden ){
                selectItem(g[i].key, "", -1, checkChange);
            }else{
                ColorSet[] s = g[i].colorSets;
                if( s != null ){
                    int cj = s.length;
                    for( int j=0; j<cj; j++ ){
                        int[] t = s[j].colors;
                        if( s[j].colors2 == null ){
                            int ck = t.length;
                            for( int k=0; k<ck; k++ ){
                                // With checkChange true, a match that is already the selection
                                // makes selectItem return false, so the search moves on to later
                                // cells and groups.
                                if( t[k] == color && selectItem(g[i].key, s[j].key, k, checkChange) ){
                                    return true;
                                }
                            }
                        }else{
                            // 単色の項目のみ対象
                            int[] u = s[j].type;
                            int ck = t.length;
                            for( int k=0; k<ck; k++ ){
                                // In mixed history sets only single-colour entries (type 0) can
                                // match; gradation entries are left to the two-colour overload.
                                if( u[k] == 0 && t[k] == color && selectItem(g[i].key, s[j].key, k, checkChange) ){
                                    return true;
                                }
                            }
                        }
                    }
                }else if( g[i].key.equals(mGroupIdColorWheelStandard) ){
                    // The colour is stored before selectItem because selectItem pushes
                    // mSelectColor into the wheel. Wheel groups are not palette groups, so the
                    // container re-applies them and returns true. This makes the standard wheel
                    // the fallback for any colour not found in an earlier group.
                    mContentView.mSelectColor = color;
                    if( selectItem(g[i].key, "", 0) ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean selectItemByColor(int color, int color2){
        return selectItemByColor(color, color2, false);
    }

    public boolean selectItemByColor(int color, int color2, boolean checkChange){
        // Alpha is forced to opaque on both inputs, matching how palette cells are drawn and
        // compared.
        int c1 = color | 0xff000000;
        int c2 = color2 | 0xff000000;
        ColorSetGroup[] g = mContentView.mColorSetGroups;
        int ci = g.length;
        for( int i=0; i<ci; i++ ){
            if( g[i].hidden ){
                selectItem(g[i].key, "", -1, checkChange);
            }else{
                ColorSet[] s = g[i].colorSets;
                if( s != null ){
                    int cj = s.length;
                    for( int j=0; j<cj; j++ ){
                        if( s[j].colors2 != null ){
                            // グラデーションの項目のみ対象
                            int[] t = s[j].colors;
                            int[] t2 = s[j].colors2;
                            int[] u = s[j].type;
                            int ck = t.length;
                            for( int k=0; k<ck; k++ ){
                                // Only entries of type 1 in sets that have second colours can
                                // match, and both ends must agree. The match returns true even
                                // when selectItem reports no change.
                                if( u[k] == 1 && t[k] == c1 && t2[k] == c2 ){
                                    selectItem(g[i].key, s[j].key, k, checkChange);
                                    return true;
                                }
                            }
                        }
                    }
                }else if( g[i].key.equals(mGroupIdColorWheelGradation) ){
                    // The gradation wheel receives both ends before it is selected and is the
                    // fallback for pairs that are in no palette.
                    mContentView.mSelectColor = c1;
                    mContentView.mSelectGradationColor = c2;
                    if( selectItem(g[i].key, "", 0) ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean selectItemByColor(List<Integer> colors){
        return selectItemByColor(colors, false);
    }

    /**
     * One entry means a single colour and two mean a gradation pair; null, empty or longer lists
     * return false without touching the selection.
     */
    public boolean selectItemByColor(List<Integer> colors, boolean checkChange){
        boolean ret = false;
        if( colors != null ){
            if( colors.size() == 1 ){
                ret = selectItemByColor(colors.get(0).intValue(), checkChange);
            }else if( colors.size() == 2 ){
                ret = selectItemByColor(colors.get(0).intValue(), colors.get(1).intValue(), checkChange);
            }
        }
        return ret;
    }

    public String getSelectedGroup(){
        return mContentView.mSelectGroup;
    }

    public String getSelectedSet(){
        return mContentView.mSelectSet;
    }

    public int getSelectedIndex(){
        return mContentView.mSelectIndex;
    }

    /**
     * Wheel selections are reported with index 0, so they also count as available here.
     */
    public boolean isSelectColorAvailable(){
        return mContentView.mSelectIndex >= 0;
    }

    public int getSelectedColor(){
        return mContentView.mSelectColor;
    }

    public int getSelectedColor2(){
        return mContentView.mSelectGradationColor;
    }

    /**
     * Returns null when nothing is selected, otherwise one colour or a gradation pair, the same
     * shape that selectItemByColor(List) accepts.
     */
    public List<Integer> getSelectedColors(){
        List<Integer> colors = null;
        if( isSelectColorAvailable() ){
            colors = new ArrayList<Integer>();
            colors.add(Integer.valueOf(getSelectedColor()));
            if( isGradationColorSelected() ){
                colors.add(Integer.valueOf(getSelectedColor2()));
            }
        }
        return colors;
    }

    public boolean isGradationColorSelected(){
        return mContentView.mGradationColorSelected;
    }

    public int getCurrentPage(){
        return mCurrentPage;
    }

    /**
     * Counted once from the group flags; later hidePage calls keep the cached value up to date.
     */
    public int getPageCount(){
        if( mPageCount < 0 ){
            mPageCount = 0;
            for( int i=mContentView.mColorSetGroups.length-1; i>=0; i-- ){
                if( !mContentView.mColorSetGroups[i].hidden ){
                    mPageCount++;
                }
            }
        }
        return mPageCount;
    }

    /**
     * The page index is the real group index. Only a real change of state acts. Hiding sets the
     * page view to GONE, which removes it from the horizontal row, so every later page shifts one
     * view width to the left.
     */
    public void hidePage(int page, boolean hide){
        if( page >= 0 && mContentView.mColorSetGroups.length > page && mContentView.mColorSetGroups[page].hidden != hide ){
            mContentView.mColorSetGroups[page].hidden = hide;
            mContentView.mPageViews.get(page).setVisibility(hide ? View.GONE : View.VISIBLE);
            if( hide ){
                mPageCount--;
            }else{
                mPageCount++;
            }
        }
    }

    /**
     * Out-of-range indexes report false, as if the page were shown.
     */
    public boolean isPageHidden(int page){
        if( page >= 0 && mContentView.mColorSetGroups.length > page ){
            return mContentView.mColorSetGroups[page].hidden;
        }
        return false;
    }

    /**
     * Jumps to the first page that is not hidden; nothing happens when all are hidden.
     */
    public void setVisibleHeadPage(){
        int viewPage = getVisibleHeadPage();
        if( viewPage >= 0 ){
            setPage(viewPage);
        }
    }

    public int getVisibleHeadPage(){
        for( int i=0; i<mContentView.mColorSetGroups.length; i++ ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                return i;
            }
        }
        return -1;
    }

    public int getVisiblePageCount(){
        return getVisiblePageCount(-1);
    }

    // 指定ページまでの表示ページ数（指定ページが非表示なら-1）
    public int getVisiblePageCount(int page){
        int count = 0;
        for( int i=0; i<mContentView.mColorSetGroups.length; i++ ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                if( i == page ){
                    return count;
                }
                count++;
            }else if( i == page ){
                return -1;
            }
        }
        return count;
    }

    // 表示ページ番号から実ページ番号を求める
    public int getRealPageCount(int viewPage){
        int count = 0;
        for( int i=0; i<mContentView.mColorSetGroups.length; i++ ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                if( count == viewPage ){
                    return i;
                }
                count++;
            }
        }
        return mContentView.mColorSetGroups.length - 1;
    }

    /**
     * Hidden pages give -1 here and are ignored.
     */
    public void setPage(int page){
        int viewPage = getVisiblePageCount(page);
        if( viewPage >= 0 ){
            setPage(page, viewPage);
        }
    }

    /**
     * Scrolls to width * viewPage; for example, a 400 px view on its third visible page goes to
     * 800. Before the first layout the width is 0, so the scroll lands at 0 and onLayout later
     * re-applies the page. Asking for the current page does nothing and sends no notification.
     */
    public void setPage(int page, int viewPage){
        if( page >= 0 && mContentView.mColorSetGroups.length > page && !mContentView.mColorSetGroups[page].hidden
                && page != mCurrentPage ){
            mCurrentPage = page;
            int width = getWidth();
            mDisableRewinder = true;
            setScrollX(width * viewPage);
            mDisableRewinder = false;
            if( mColorSetGroupChangedListener != null ){
                mColorSetGroupChangedListener.onColorSetGroupChanged(mCurrentPage);
            }
        }
    }

    /**
     * Records the page without scrolling or notifying. onLayout scrolls there later if the page is
     * valid and visible, and otherwise replaces it with the selected group's page.
     */
    public void reservePage(int page){
        mCurrentPage = page;
    }

    /**
     * getGroupIndex answers 0 for an unknown group, so with no selection this asks for the first
     * page.
     */
    public void setSelectedPage(){
        if( mContentView != null ){
            int selectedPage = mContentView.getGroupIndex(mContentView.mSelectGroup);
            if( selectedPage >= 0 ){
                setPage(selectedPage);
            }
        }
    }

    /**
     * Moves to the nearest visible page below the current one; with mCurrentPage at -1 or 0 the
     * loop does not run.
     */
    public void pagePrev(){
        for( int i=mCurrentPage-1; i>=0; i-- ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                setPage(i);
                break;
            }
        }
    }

    /**
     * The touch interceptor and the arrow buttons use this to decide whether a swipe or tap to the
     * left has somewhere to go.
     */
    public boolean canPagePrev(){
        for( int i=mCurrentPage-1; i>=0; i-- ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the nearest visible page after the current one, skipping hidden groups.
     */
    public void pageNext(){
        for( int i=mCurrentPage+1; i<mContentView.mColorSetGroups.length; i++ ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                setPage(i);
                break;
            }
        }
    }

    public boolean canPageNext(){
        for( int i=mCurrentPage+1; i<mContentView.mColorSetGroups.length; i++ ){
            if( !mContentView.mColorSetGroups[i].hidden ){
                return true;
            }
        }
        return false;
    }

    /**
     * Solves pageWidth = cellWidth * (2*hs*sm + n + hs*(n-1)) for the cell width. Defaults with a
     * 400 px page: 0.972 + 5 + 2.16 = 8.132, giving a cell 49 px wide. The width is raised to the
     * minimum cell width resource if needed, and the height follows the stored aspect.
     */
    void initPaletteDimensionBasedOnCellWidth(int pageWidth){
        mCellWidth = (int)(pageWidth / (2.0f * mCellHorzSpacingRatio * mSideMarginRatio + mCellCountPerLine
                + mCellHorzSpacingRatio * (mCellCountPerLine - 1)));
        int cellMinWidth = getResources().getDimensionPixelSize(R.dimen.colorSelectionCellMinWidth);
        if( mCellWidth < cellMinWidth ){
            mCellWidth = cellMinWidth;
        }
        mCellHeight = (int)(mCellWidth * mCellHightByWidthRatio);
        initPaletteDimensionByCellSize();
    }

    /**
     * Vertical counterpart. With 4 rows and a 500 px page, the divisor is 0.5808 + 4 + 1.32 =
     * 5.9008, giving an 84 px cell height. The width follows from the aspect, and if it is raised
     * to the minimum the height is recomputed from it.
     */
    void initPaletteDimensionBasedOnCellHeight(int pageHeight){
        int rowCount = calcRowCount();
        mCellHeight = (int)(pageHeight
                / (2.0f * mCellVertSpacingRatio * mTopMarginRatio + rowCount + mCellVertSpacingRatio * (rowCount - 1)));
        mCellWidth = (int)(mCellHeight / mCellHightByWidthRatio);
        int cellMinWidth = getResources().getDimensionPixelSize(R.dimen.colorSelectionCellMinWidth);
        if( mCellWidth < cellMinWidth ){
            mCellWidth = cellMinWidth;
            mCellHeight = (int)(mCellWidth * mCellHightByWidthRatio);
        }
        initPaletteDimensionByCellSize();
    }

    /**
     * Derives every spacing from the current cell size, truncating at each step. A 49 px cell
     * gives horizontal spacing 26, vertical spacing 21, side margin 23 and top margin 13. The
     * corner radius is 5 dp, but at most a tenth of the cell width.
     */
    void initPaletteDimensionByCellSize(){
        mCellHorzSpacing = (int)(mCellWidth * mCellHorzSpacingRatio);
        mCellVertSpacing = (int)(mCellHeight * mCellVertSpacingRatio);
        mSideMargin = (int)(mCellHorzSpacing * mSideMarginRatio);
        mTopMargin = (int)(mCellVertSpacing * mTopMarginRatio);
        mRoundRadius = (int)(5.0f * mDensity);
        if( mRoundRadius > mCellWidth / 10 ){
            mRoundRadius = mCellWidth / 10;
        }
        // 装飾類はセル間隔に収まる大きさに制限する
        int minSpace = Math.min(mCellHorzSpacing, mCellVertSpacing);
        // The caps use integer division of the smaller spacing: 21 gives a ring margin cap of 3
        // and a ring width cap of 5. The halved value, 10, then caps each shadow size below.
        mSelectMarkMargin = 0.7f * mDensity;
        if( mSelectMarkMargin > minSpace / 6 ){
            mSelectMarkMargin = minSpace / 6;
        }
        mSelectMarkWidth = 3.2f * mDensity;
        if( mSelectMarkWidth > minSpace / 4 ){
            mSelectMarkWidth = minSpace / 4;
        }
        minSpace /= 2;
        mTextShadowDxy = 2.5f * mDensity;
        if( mTextShadowDxy > minSpace ){
            mTextShadowDxy = minSpace;
        }
        mTextShadowRadius = 3.0f * mDensity;
        if( mTextShadowRadius > minSpace ){
            mTextShadowRadius = minSpace;
        }
        mCellShadowDxy = 2.0f * mDensity;
        if( mCellShadowDxy > minSpace ){
            mCellShadowDxy = minSpace;
        }
        mCellShadowRadius = 2.75f * mDensity;
        if( mCellShadowRadius > minSpace ){
            mCellShadowRadius = minSpace;
        }
    }

    /**
     * Width of one page at the current cell size: a 49 px cell with 26 px spacing and a 23 px
     * margin gives 245 + 104 + 46 = 395.
     */
    private int calcWidth(){
        return mCellCountPerLine*mCellWidth + (mCellCountPerLine-1)*mCellHorzSpacing + mSideMargin*2;
    }

    /**
     * Uses the first set of group 0, which initColorTable makes a palette for every colour type,
     * and adds one spare row. For example, 17 colours at 5 per line give 4 rows plus 1 = 5.
     */
    private int calcRowCount(){
        return (mContentView.mColorSetGroups[0].colorSets[0].colors.length + mCellCountPerLine - 1) / mCellCountPerLine + 1;
    }

    /**
     * Depth-first search that returns the first TextView found, or null if there is none.
     */
    private TextView findTextView(View v){
        if( v instanceof TextView ){
            return (TextView)v;
        }
        if( v instanceof ViewGroup ){
            int ci = ((ViewGroup)v).getChildCount();
            for( int i=0; i<ci; i++ ){
                TextView tv = findTextView(((ViewGroup)v).getChildAt(i));
                if( tv != null ){
                    return tv;
                }
            }
        }
        return null;
    }

    /**
     * The label height is known only after the first page has been measured, so early calls leave
     * it out and later calls pick it up. Example: 5 rows of 49 px, 21 px spacing and a 13 px top
     * margin give 245 + 84 + 26 plus the label height.
     */
    private int calcHeight(){
        if( mLabelHeight == 0 && mContentView.mPageViews != null ){
            View v = mContentView.mPageViews.get(0);
            TextView tv = findTextView(v);
            if( tv != null ){
                mLabelHeight = tv.getMeasuredHeight();
            }
        }
        int row = calcRowCount();
        return mCellHeight*row + (row-1)*mCellVertSpacing + mTopMargin*2 + mLabelHeight;
    }

    /**
     * An exact height or width re-derives the cells from the full width given. An at-most limit
     * first clamps the width using the current cell size and then re-derives the cells from that
     * width. Each page is then set to the chosen width before super measures the children, so one
     * scroll width always equals one page.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        boolean initDim = false;
        // An exact height takes the given width, even when the width is not exact, as the page
        // width for the cell calculation.
        if( heightMode == MeasureSpec.EXACTLY ){
            initDim = true;
            width = widthSize;
            initPaletteDimensionBasedOnCellWidth(width);
            height = heightSize;
        }
        if( widthMode == MeasureSpec.EXACTLY ){
            initDim = true;
            width = widthSize;
            initPaletteDimensionBasedOnCellWidth(width);
        }
        // The height is computed after the cells are re-derived, so the rows reflect the new cell
        // size.
        if( heightMode == MeasureSpec.AT_MOST ){
            width = Math.min(calcWidth(), widthSize);
            if( !initDim ){
                initPaletteDimensionBasedOnCellWidth(width);
                initDim = true;
            }
            height = Math.min(calcHeight(), heightSize);
        }
        if( widthMode == MeasureSpec.AT_MOST ){
            width = Math.min(calcWidth(), widthSize);
            if( !initDim ){
                initPaletteDimensionBasedOnCellWidth(width);
            }
        }
        if( width == 0 ){
            width = calcWidth();
        }
        if( height == 0 ){
            height = calcHeight();
        }
        // Must run before super.onMeasure so the children are measured with the page width and
        // height just chosen.
        mContentView.adjustChildSize(width, height);
        // super still measures the children, but its result is replaced by the size computed
        // above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Re-applies the scroll for the current page on every layout, because a new width moves every
     * page boundary.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        boolean pageChanged = false;
        // A missing, out-of-range or hidden page is replaced by the page of the selected group.
        // Only this case notifies the listener from layout.
        if( mCurrentPage < 0 || mContentView.mColorSetGroups.length <= mCurrentPage
                || mContentView.mColorSetGroups[mCurrentPage].hidden ){
            // 表示可能なページが未確定なら選択中のグループを表示する
            mCurrentPage = mContentView.getGroupIndex(mContentView.mSelectGroup);
            pageChanged = true;
        }
        // The width comes from the layout bounds because getWidth may not yet reflect this pass.
        int width = r - l;
        mDisableRewinder = true;
        int viewPage = getVisiblePageCount(mCurrentPage);
        setScrollX(width * viewPage);
        mDisableRewinder = false;
        // When the shown page holds the selection, its palette scrolls vertically to bring the
        // selected set into view.
        if( mCurrentPage == mContentView.getGroupIndex(mContentView.mSelectGroup) ){
            mContentView.ensureVisible(mContentView.mSelectGroup, mContentView.mSelectSet);
        }
        if( pageChanged && mColorSetGroupChangedListener != null ){
            mColorSetGroupChangedListener.onColorSetGroupChanged(mCurrentPage);
        }
    }

    /**
     * Saves only the group key, set key and index; the colour values themselves are rebuilt on
     * restore. The superclass state is discarded.
     */
    @Override
    protected Parcelable onSaveInstanceState(){
        super.onSaveInstanceState();
        return new UiColorSelectorParcelable(mContentView.mSelectGroup, mContentView.mSelectSet, mContentView.mSelectIndex);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        // The saved object is not the superclass's state, so the superclass gets its current state.
        super.onRestoreInstanceState(super.onSaveInstanceState());
        // Palette selections are re-applied through selectItem, and the palette fires its change
        // callback, so the colour fields are refilled without notifying the outer listener. Wheel
        // selections restore only the keys and index, and the wheel receives the colour already
        // held in mSelectColor.
        if( state instanceof UiColorSelectorParcelable ){
            UiColorSelectorParcelable p = (UiColorSelectorParcelable)state;
            selectItem(p.selectGroup, p.selectSet, p.selectIndex);
        }
    }

    /**
     * Every scroll change updates the timestamp, but a watch timer is started only when none is
     * pending and the scroll did not come from code.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mScrollTick = System.currentTimeMillis();
        if( mTimer == null && !mDisableRewinder ){
            // スクロールが止まったらページ境界に合わせる
            mTimer = new UiTimer();
            // First check after 150 ms, then every 100 ms. The task snaps only once the finger is
            // up, no code scroll is running, and 150 ms have passed since the last change, so a
            // fling keeps it waiting.
            mTimer.schedule(new TimerTask(){
                @Override
                public void run(){
                    if( !mTouching && !mDisableRewinder && System.currentTimeMillis() - mScrollTick > 150 ){
                        fitPageAfterScrolled();
                        if( mTimer != null ){
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                }
            }, 150, 100);
        }
    }

    /**
     * Rounds the scroll to the nearest visible page. Example with a 400 px width and scrollX 650:
     * page 1, remainder 250 is more than 200, so page 2, and the rewind scroll moves +150.
     */
    void fitPageAfterScrolled(){
        int pos = getScrollX();
        int width = getWidth();
        int page = pos / width;
        if( pos % width > width / 2 ){
            page++;
        }
        // The rewind runs through mRewindTask rather than smoothScrollTo so the overshoot
        // interpolator shapes the motion.
        mRewindScroller.startScroll(pos, 0, page * width - pos, 0);
        post(mRewindTask);
        // The snapped page counts visible pages only, so it is mapped back to a real group index
        // before comparing and notifying.
        int realPage = getRealPageCount(page);
        if( realPage != mCurrentPage ){
            mCurrentPage = realPage;
            if( mColorSetGroupChangedListener != null ){
                mColorSetGroupChangedListener.onColorSetGroupChanged(mCurrentPage);
            }
        }
    }

    /**
     * Down, move and pointer-down count as touching. Up, cancel and pointer-up end it, even if
     * another finger is still down.
     */
    void touchChanged(MotionEvent ev){
        switch( ev.getAction() ){
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
            mTouching = false;
            break;
        default:
            mTouching = true;
            break;
        }
    }

    /**
     * On down, the parent is asked not to intercept so this view sees the gesture. After that, a
     * mostly horizontal move keeps the gesture only if a page exists in that direction (a
     * rightward finger means the previous page), and a mostly vertical move releases it to the
     * parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch( ev.getAction() ){
        case MotionEvent.ACTION_DOWN:
            mDisallow = true;
            getParent().requestDisallowInterceptTouchEvent(mDisallow);
            mPrevX = ev.getX();
            mPrevY = ev.getY();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_CANCEL:
            {
                float x = ev.getX();
                float y = ev.getY();
                float dx = x - mPrevX;
                float dy = y - mPrevY;
                mPrevX = x;
                mPrevY = y;
                boolean disallow;
                if( Math.abs(dx) > Math.abs(dy) ){
                    // 横方向のスライドは移動先のページがある場合のみ自分で処理する
                    if( dx > 0 ){
                        disallow = canPagePrev();
                    }else{
                        disallow = canPageNext();
                    }
                }else{
                    disallow = false;
                }
                if( disallow != mDisallow ){
                    getParent().requestDisallowInterceptTouchEvent(disallow);
                }
            }
            break;
        default:
            break;
        }
        touchChanged(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        touchChanged(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Frees the shadow bitmap, if one exists, when the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( mShadowBitmap != null ){
            mShadowBitmap.recycle();
            mShadowBitmap = null;
        }
    }

    /**
     * In the layout editor the pen layout is used with fixed indexes, and no history arrays are
     * loaded, so no history sets appear there.
     */
    private ColorSetGroup[] initColorTable(){
        Resources res = getResources();
        int[] sh = null;
        NtInkManager.StandardAndGradationTable gh = null;
        // isInEditMode is true only inside layout-preview tools, where NtInkManager's history
        // lookups are skipped.
        if( isInEditMode() ){
            mColorType = COLOR_TYPE_PEN;
            mGroupColorPaletteStandard = 0;
            mGroupColorPaletteGradation = 1;
            mGroupColorPaletteMarker = 2;
            mGroupColorWheelStandard = 3;
            mGroupColorWheelGradation = 4;
        }else{
            switch( mColorType ){
            case COLOR_TYPE_TEXT:
                sh = NtInkManager.standardHistoryColorArray();
                mGroupColorPaletteStandard = 0;
                mGroupColorWheelStandard = 1;
                break;
            case COLOR_TYPE_BACK:
                sh = NtInkManager.backgroundHistoryColorArray();
                mGroupColorPaletteStandard = 0;
                mGroupColorWheelStandard = 1;
                break;
            case COLOR_TYPE_LASER:
                sh = NtInkManager.standardHistoryColorArray();
                mGroupColorPaletteStandard = 0;
                mGroupColorWheelStandard = 1;
                break;
            case COLOR_TYPE_FILL:
                gh = NtInkManager.gradationFillHistoryColorArray();
                mGroupColorPaletteGradation = 0;
                mGroupColorWheelStandard = 1;
                mGroupColorWheelGradation = 2;
                break;
            default:
                sh = NtInkManager.standardHistoryColorArray();
                gh = NtInkManager.gradationHistoryColorArray();
                mGroupColorPaletteStandard = 0;
                mGroupColorPaletteGradation = 1;
                mGroupColorPaletteMarker = 2;
                mGroupColorWheelStandard = 3;
                mGroupColorWheelGradation = 4;
                break;
            }
        }
        // Absent kinds still hold -1 here, and their key comes from whatever getColorGroupId
        // returns for -1.
        mGroupIdColorPaletteStandard = NtInkManager.getColorGroupId(mGroupColorPaletteStandard);
        mGroupIdColorPaletteGradation = NtInkManager.getColorGroupId(mGroupColorPaletteGradation);
        mGroupIdColorPaletteMarker = NtInkManager.getColorGroupId(mGroupColorPaletteMarker);
        mGroupIdColorWheelStandard = NtInkManager.getColorGroupId(mGroupColorWheelStandard);
        mGroupIdColorWheelGradation = NtInkManager.getColorGroupId(mGroupColorWheelGradation);
        mSetIdGradation_ColorPaletteGradation = null;

        // A history set is added only when its array has entries; for gradation history the type
        // array must also exist.
        boolean hasStandardHistory = sh != null && sh.length > 0;
        boolean hasGradationHistory = gh != null && gh.type != null && gh.type.length > 0;
        ColorSetGroup[] colorSetGroup;
        // Each group is placed at the index recorded above, so
        // colorSetGroup[mGroupColorPaletteStandard] and the other index lookups below address the
        // same slots as the literal indexes. Wheel groups get a null set array, which is how the
        // rest of the code recognises them.
        switch( mColorType ){
        case COLOR_TYPE_TEXT:
            colorSetGroup = new ColorSetGroup[2];
            colorSetGroup[0] = new ColorSetGroup(mGroupIdColorPaletteStandard, new ColorSet[hasStandardHistory ? 2 : 1]);
            colorSetGroup[1] = new ColorSetGroup(mGroupIdColorWheelStandard, null);
            colorSetGroup[mGroupColorPaletteStandard].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                    NtInkManager.getColorTypeId(0), NtInkManager.standardColorArray());
            if( hasStandardHistory ){
                colorSetGroup[mGroupColorPaletteStandard].colorSets[1] = new ColorSet(res.getString(R.string.PenSettings_ColorWheel_History),
                        NtInkManager.getColorTypeId(2), sh);
            }
            break;
        case COLOR_TYPE_BACK:
            colorSetGroup = new ColorSetGroup[2];
            colorSetGroup[0] = new ColorSetGroup(mGroupIdColorPaletteStandard, new ColorSet[hasStandardHistory ? 2 : 1]);
            colorSetGroup[1] = new ColorSetGroup(mGroupIdColorWheelStandard, null);
            colorSetGroup[mGroupColorPaletteStandard].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                    NtInkManager.getColorTypeId(0), NtInkManager.backgroundColorArray());
            if( hasStandardHistory ){
                colorSetGroup[mGroupColorPaletteStandard].colorSets[1] = new ColorSet(res.getString(R.string.PenSettings_ColorWheel_History),
                        NtInkManager.getColorTypeId(4), sh);
            }
            break;
        case COLOR_TYPE_LASER:
            colorSetGroup = new ColorSetGroup[2];
            colorSetGroup[0] = new ColorSetGroup(mGroupIdColorPaletteStandard, new ColorSet[hasStandardHistory ? 2 : 1]);
            colorSetGroup[1] = new ColorSetGroup(mGroupIdColorWheelStandard, null);
            colorSetGroup[mGroupColorPaletteStandard].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                    NtInkManager.getColorTypeId(0), NtInkManager.standardColorArray());
            if( hasStandardHistory ){
                colorSetGroup[mGroupColorPaletteStandard].colorSets[1] = new ColorSet(res.getString(R.string.PenSettings_ColorWheel_History),
                        NtInkManager.getColorTypeId(2), sh);
            }
            break;
        case COLOR_TYPE_FILL:
            {
                colorSetGroup = new ColorSetGroup[3];
                // The fill layout leads with the gradation palette: plain colours, gradation
                // pairs, then an optional mixed history set keyed by colour type id 5.
                colorSetGroup[0] = new ColorSetGroup(mGroupIdColorPaletteGradation, new ColorSet[hasGradationHistory ? 3 : 2]);
                colorSetGroup[1] = new ColorSetGroup(mGroupIdColorWheelStandard, null);
                colorSetGroup[2] = new ColorSetGroup(mGroupIdColorWheelGradation, null);
                colorSetGroup[mGroupColorPaletteGradation].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                        NtInkManager.getColorTypeId(0), NtInkManager.standardColorArray());
                NtInkManager.GradationTable gt = NtInkManager.gradationColorArray();
                colorSetGroup[mGroupColorPaletteGradation].colorSets[1] = new ColorSet(res.getString(R.string.Ink_Default_Name5),
                        NtInkManager.getColorTypeId(1), gt.colors0, gt.colors1);
                // Selection treats the gradation set as gradation only when its key,
                // getColorTypeId(1), equals this string.
                mSetIdGradation_ColorPaletteGradation = Integer.toString(1);
                if( hasGradationHistory ){
                    colorSetGroup[mGroupColorPaletteGradation].colorSets[2] = new ColorSet(res.getString(R.string.PenSettings_ColorWheel_History),
                            NtInkManager.getColorTypeId(5), gh.colors0, gh.colors1, gh.type);
                }
            }
            break;
        default:
            {
                colorSetGroup = new ColorSetGroup[5];
                // The pen layout has five pages: standard palette with optional history, gradation
                // palette, marker palette, standard wheel and gradation wheel.
                colorSetGroup[0] = new ColorSetGroup(mGroupIdColorPaletteStandard, new ColorSet[hasStandardHistory ? 2 : 1]);
                colorSetGroup[1] = new ColorSetGroup(mGroupIdColorPaletteGradation, new ColorSet[hasGradationHistory ? 3 : 2]);
                colorSetGroup[2] = new ColorSetGroup(mGroupIdColorPaletteMarker, new ColorSet[1]);
                colorSetGroup[3] = new ColorSetGroup(mGroupIdColorWheelStandard, null);
                colorSetGroup[4] = new ColorSetGroup(mGroupIdColorWheelGradation, null);
                colorSetGroup[mGroupColorPaletteStandard].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                        NtInkManager.getColorTypeId(0), NtInkManager.standardColorArray());
                if( hasStandardHistory ){
                    colorSetGroup[mGroupColorPaletteStandard].colorSets[1] = new ColorSet(res.getString(R.string.PenSettings_ColorWheel_History),
                            NtInkManager.getColorTypeId(2), sh);
                }
                colorSetGroup[mGroupColorPaletteGradation].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                        NtInkManager.getColorTypeId(0), NtInkManager.standardColorArray());
                NtInkManager.GradationTable gt = NtInkManager.gradationColorArray();
                colorSetGroup[mGroupColorPaletteGradation].colorSets[1] = new ColorSet(res.getString(R.string.Ink_Default_Name5),
                        NtInkManager.getColorTypeId(1), gt.colors0, gt.colors1);
                mSetIdGradation_ColorPaletteGradation = Integer.toString(1);
                if( hasGradationHistory ){
                    // The mixed history uses type id 3 here, and id 5 in the fill layout. The
                    // container checks for both ids to ask the palette whether each item is a
                    // gradation.
                    colorSetGroup[mGroupColorPaletteGradation].colorSets[2] = new ColorSet(res.getString(R.string.PenSettings_ColorWheel_History),
                            NtInkManager.getColorTypeId(3), gh.colors0, gh.colors1, gh.type);
                }
                colorSetGroup[mGroupColorPaletteMarker].colorSets[0] = new ColorSet(res.getString(R.string.Ink_Default_Name1),
                        NtInkManager.getColorTypeId(0), NtInkManager.markerColorArray());
            }
            break;
        }
        return colorSetGroup;
    }

    /**
     * The arrows step between visible pages. A radio choice jumps to the page whose real index
     * matches the radio's index. This replaces any group-change listener set before, and that
     * listener in turn moves the radio and hides an arrow when no page lies that way. The
     * radio-to-page-to-radio round trip ends because setPage ignores the page already current.
     */
    public void setUIParts(final View leftButton, final View rightButton, final UiRadioContoller bottlesRadioGroup){
        leftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                pagePrev();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                pageNext();
            }
        });
        bottlesRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged(){
            @Override
            public void onSelected(int id){
                int index = bottlesRadioGroup.indexFromId(id);
                if( index >= 0 ){
                    setPage(index);
                }
            }
        });
        setColorSetGroupChangedListener(new IColorSetGroupChanged(){
            @Override
            public void onColorSetGroupChanged(int index){
                int bottleId = bottlesRadioGroup.idFromIndex(index);
                bottlesRadioGroup.select(bottleId);
                leftButton.setVisibility(canPagePrev() ? View.VISIBLE : View.INVISIBLE);
                rightButton.setVisibility(canPageNext() ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
    
    // 各色の設定値
    static public class ColorSet {
        
        /**
         * Parallel arrays: colors holds the first or only colour, colors2 the gradation end (null
         * for plain sets), and type marks each item as 0 for single or 1 for gradation.
         */
        int colors[];
        int colors2[];
        int type[];
        String name;
        String key;
        /**
         * Every item is marked single colour.
         */
        public ColorSet(String title, String key, int[] clrs){
            this.colors = clrs;
            this.type = new int[clrs.length];
            for(int i=0;i<clrs.length;i++) this.type[i] = 0;
            this.name = title;
            this.key = key;
        }
        /**
         * Every item is marked gradation. The length checks run only when Java assertions are
         * enabled.
         */
        public ColorSet(String title, String key, int[] clrs, int[] clrs2 ){
            this.colors = clrs;
            this.colors2 = clrs2;
            this.type = new int[clrs.length];
            for(int i=0;i<clrs.length;i++) this.type[i] = 1;
            this.name = title;
            this.key = key;
            assert(clrs.length == clrs2.length);
        }
        /**
         * Mixed sets take their per-item types from the caller, as history sets do.
         */
        public ColorSet(String title, String key, int[] clrs, int[] clrs2, int[] type ){
            this.colors = clrs;
            this.colors2 = clrs2;
            this.type = type;
            this.name = title;
            this.key = key;
            assert(clrs.length == clrs2.length);
            assert(clrs.length == type.length);
        }
    }
    
    /**
     * A null colorSets marks a wheel page. hidden is shared with the outer view's paging and
     * selection code.
     */
    public static class ColorSetGroup {
        String key;
        ColorSet[] colorSets;
        boolean hidden;

        public ColorSetGroup(String key, ColorSet[] collorSets) {
            this.key = key;
            this.colorSets = collorSets;
            this.hidden = false;
        }
    }
    
    /**
     * Horizontal row of pages that also acts as the single selection hub: it receives every
     * palette and wheel event, keeps the current selection, and forwards accepted changes to the
     * outer listener.
     */
    private class UiColorSetGroupsContainerView extends LinearLayout implements IColorSelectionChanged {
        private IColorSelectionChanged mOuterSelectEventListener;

        private ColorSetGroup[] mColorSetGroups;
        ArrayList<View> mPageViews;
        ArrayList<UiColorSetGroupView> mColorSetGroupViews;
        ArrayList<UiColorWheelView> mColorWheelViews;

        /**
         * Current selection. The empty group key matches no group, so before any selection
         * getGroupIndex falls back to page 0.
         */
        private String mSelectGroup = "";
        private String mSelectSet = "";
        private int mSelectIndex = -1;
        private int mSelectColor = Color.WHITE;
        private boolean mGradationColorSelected = false; //グラディエーションカラーが選択されているかどうか
        private int mSelectGradationColor = Color.WHITE;    //グラディエーション選択時のみ使用

        public UiColorSetGroupsContainerView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
        public void setSelectionChangedListener(IColorSelectionChanged listener){
            this.mOuterSelectEventListener = listener;
        }
        /**
         * Palette groups are wrapped in a vertical layout and wheel groups are added directly at
         * full height. Each list follows group order, so the first wheel in mColorWheelViews is
         * the standard wheel and the second, when present, is the gradation wheel, which
         * selectItem's switch relies on.
         */
        public void createContents(UiColorSelectionView2 owner, ColorSetGroup[] colorSets, Context context) {
            setBackgroundColor(Color.WHITE);
            mColorSetGroups = colorSets;
            mPageViews = new ArrayList<View>(colorSets.length);
            mColorSetGroupViews = new ArrayList<UiColorSetGroupView>(1);
            mColorWheelViews = new ArrayList<UiColorWheelView>();
            for(int i=0;i<colorSets.length;i++){
                ColorSetGroup g = colorSets[i];
                View v = null;
                LayoutParams params = null;
                // A group whose key matches none of the five group keys gets no page, and it is
                // also absent from mPageViews.
                if( g.key.equals(mGroupIdColorPaletteStandard)
                    || g.key.equals(mGroupIdColorPaletteGradation)
                    || g.key.equals(mGroupIdColorPaletteMarker) ){
                    // カラーパレット項目を含む場合
                    LinearLayout vg = new LinearLayout(context);
                    v = vg;
                    vg.setOrientation(VERTICAL);
                    UiColorSetGroupView vc = new UiColorSetGroupView(context);
                    vc.createContents(owner, g, this, context);
                    vg.addView(vc);
                    mColorSetGroupViews.add(vc);
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }else if( g.key.equals(mGroupIdColorWheelStandard) 
                          || g.key.equals(mGroupIdColorWheelGradation) ){
                    // カラーホイールを含む場合
                    UiColorWheelView vh = new UiColorWheelView(context);
                    // Wheel pages fill the height so the brightness slider can sit at the bottom.
                    v = vh;
                    vh.createContents(owner, g, this, context);
                    mColorWheelViews.add(vh);
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // Groups hidden at creation keep their place in the list but take no room in the
                // row.
                if( v != null ){
                    if( g.hidden ){
                        v.setVisibility(View.GONE);
                    }
                    mPageViews.add(v);
                    addView(v, params);
                }
            }
        }
        /**
         * Forces the container height and every page width to the outer view's measured size.
         * setLayoutParams is called only on a real change, since each call schedules another
         * layout pass.
         */
        void adjustChildSize(int w, int h){
            ViewGroup.LayoutParams params;
            params = getLayoutParams();
            if( params != null ){
                if( params.height != h ){
                    params.height = h;
                    setLayoutParams(params);
                }
            }
            View v;
            int ci = mPageViews.size();
            for(int i=0;i<ci;i++){
                v = mPageViews.get(i);
                params = v.getLayoutParams();
                if( params != null ){
                    if( params.width != w ){
                        params.width = w;
                        v.setLayoutParams(params);
                    }
                }
            }
        }
        /**
         * Defaults checkChange to true, so an unchanged palette selection returns false and
         * suppresses notification.
         */
        public boolean selectItem(String keyGroup, String keySet, int index){
            return selectItem(keyGroup, keySet, index, true);
        }
        /**
         * Returns false only when checkChange is set and a palette group's group, set and index
         * are already current. Wheel groups are applied again every time. For palettes with
         * checkChange false and nothing changed, the result is true and nothing is redrawn.
         */
        public boolean selectItem(String keyGroup, String keySet, int index, boolean checkChange){
            boolean ret = true;
            // The gradation flag is recomputed only for real items; index -1 leaves it as the last
            // event set it.
            if( index >= 0 ){
                // グラデーション履歴のセットは項目ごとに単色・グラデーションが異なる
                //       →UiColorSetGroupViewに聞いてみる
                if( keySet != null
                && ( keySet.equals(NtInkManager.getColorTypeId(3))
                || keySet.equals(NtInkManager.getColorTypeId(5)) ) ){
                    int ci = mColorSetGroupViews.size();
                    for( int i=0; i<ci; i++) {
                        UiColorSetGroupView g = mColorSetGroupViews.get(i);
                        ColorSetGroup gc = g.getColorSetGroup();
                        if( !gc.hidden && gc.key.equals(keyGroup) ){
                            mGradationColorSelected = g.isGradation(keySet, index);
                            break;
                        }
                    }
                }
                else {
                    // Example: in the pen layout, set "1" of the gradation palette or anything
                    // from the gradation wheel gives true; the plain set of the gradation palette
                    // gives false.
                    mGradationColorSelected = (     (keyGroup.equals(mGroupIdColorPaletteGradation) && keySet.equals(mSetIdGradation_ColorPaletteGradation))
                                                ||  keyGroup.equals(mGroupIdColorWheelGradation)  );
                }
            }            
            if( !(keyGroup.equals(mGroupIdColorPaletteStandard)
                        || keyGroup.equals(mGroupIdColorPaletteGradation) 
                        || keyGroup.equals(mGroupIdColorPaletteMarker) )
                    || !mSelectGroup.equals(keyGroup) || !mSelectSet.equals(keySet) || mSelectIndex != index ){
                // Remembers the previous group so each wheel can tell whether the colour came from
                // itself.
                String mOldSelectGrroup = mSelectGroup;
                // The new selection is stored before the loops below. Selecting a palette cell
                // calls back into onColorSelected and then here, and that nested call must find
                // the item already current so it returns early.
                this.mSelectGroup = keyGroup;
                this.mSelectSet = keySet;
                mSelectIndex = index;
                
                int ci;
                // Only the wheel of the chosen group is marked selected, and the others are
                // cleared. The switch uses the wheel's position in the list: 0 is the standard
                // wheel, 1 the gradation wheel.
                ci = mColorWheelViews.size();
                for( int i=0; i<ci; i++ ) {
                    UiColorWheelView w = mColorWheelViews.get(i);
                    ColorSetGroup gc = w.getColorSetGroup();
                    if( gc.key.equals(keyGroup) ){
                        // w#setSelected()は setCurrentColor()前に実行すること
                        w.setSelected( index >= 0 ? true : false );
                        if( index >= 0 ){
                            switch( i ){
                            case 0:
                                {
                                    // When the previous selection was already on this wheel, its
                                    // own colour is kept and not overwritten by the stored value.
                                    if( mOldSelectGrroup != null
                                     && mOldSelectGrroup.equals(mGroupIdColorWheelStandard) ){
                                        // 同じカラーホイールでの選択が続く場合はホイール側の色をそのまま使う
                                    }
                                    else{
                                        w.setCurrentColor(mSelectColor);
                                    }
                                }
                                break;
                            case 1:
                                {
                                    if( mOldSelectGrroup != null
                                     && mOldSelectGrroup.equals(mGroupIdColorWheelGradation) ){
                                        // 同じカラーホイールでの選択が続く場合はホイール側の色をそのまま使う
                                    }
                                    else{
                                        w.setCurrentColor(mSelectColor, mSelectGradationColor);
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }else{
                        w.setSelected(false);
                    }
                }

                // Palettes in hidden groups and in other groups lose their highlight. The chosen
                // palette highlights its cell, and its colour is copied into the matching wheel so
                // that the wheel page opens on the picked colour.
                ci = mColorSetGroupViews.size();
                for( int i=0; i<ci; i++ ) {
                    UiColorSetGroupView g = mColorSetGroupViews.get(i);
                    ColorSetGroup gc = g.getColorSetGroup();
                    if(gc.hidden){
                        g.deselectItem();
                    }
                    else if( gc.key.equals(keyGroup) ){
                        g.selectItem(keySet, index);
                        // By this point a nested onColorSelected or onGradationColorSelected from
                        // the palette may have refreshed the flag and the colours.
                        if( mGradationColorSelected ){
                            // グラディエーションカラー選択時
                            if (   mColorWheelViews != null
                                && mColorWheelViews.size() > 1 ) {
                                UiColorWheelView w = mColorWheelViews.get(1);
                                w.setCurrentColor(mSelectColor, mSelectGradationColor);
                                w.showKnob(true);
                                UiColorWheelView w1 = mColorWheelViews.get(0);
                                w1.setSelected(false);
                            }
                        }
                        else {
                            if (   mColorWheelViews != null
                                && mColorWheelViews.size() > 0 ) {
                                UiColorWheelView w = mColorWheelViews.get(0);
                                w.setCurrentColor(mSelectColor);
                                
                                w.showKnob(true);
                                
                                if ( mColorWheelViews.size() > 1) {
                                    //グラデーション選択をクリアする
                                    UiColorWheelView w1 = mColorWheelViews.get(1);
                                    w1.setSelected(false);
                                }
                            }
                        }
                    }else{
                        g.deselectItem();
                    }
                }
            }else if( checkChange ){
                // 同じ項目が選択済みなので変更なし
                ret = false;
            }
            return ret;
        }

        // 各ページからの選択通知を全体通知に変換

        @Override
        public void onColorSelected(String keyGroup, String keySet, int index, int color) {
            // The colours are stored before selectItem because selectItem copies mSelectColor into
            // the wheels.
            this.mGradationColorSelected = false;
            this.mSelectColor = color;
            this.mSelectGradationColor = Color.WHITE;
            if( selectItem(keyGroup, keySet, index) && mOuterSelectEventListener != null ){
                mOuterSelectEventListener.onColorSelected(keyGroup, keySet, index, color);
            }
        }
        @Override
        public void onGradationColorSelected(String keyGroup, String keySet, int index, int color, int color2) {
            // Same as onColorSelected, but keeps both ends and marks the selection as a gradation
            // before applying it.
            this.mGradationColorSelected = true;
            this.mSelectColor = color;
            this.mSelectGradationColor = color2;
            if( selectItem(keyGroup, keySet, index) && mOuterSelectEventListener != null ){
                mOuterSelectEventListener.onGradationColorSelected(keyGroup, keySet, index, color, color2);
            }
        }
        /**
         * Searches from the end and returns 0, the first page, for an unknown key, including the
         * empty key used before any selection.
         */
        public int getGroupIndex(String key){
             for( int i=mColorSetGroups.length-1;i>=0;i--){
                   if( mColorSetGroups[i].key.equals(key)){
                       return i;
                   }
            }
            return 0;    // 見つからない場合は先頭ページ
        }
        /**
         * Only palette groups can scroll to a set; a wheel key finds no match and nothing happens.
         */
        public void ensureVisible(String keyGroup, String keySet){
            int ci = mColorSetGroupViews.size();
            for( int i=0; i<ci; i++ ) {
                UiColorSetGroupView g = mColorSetGroupViews.get(i);
                ColorSetGroup gc = g.getColorSetGroup();
                if( gc.key.equals(keyGroup) ){
                    g.ensureVisible(keySet);
                    break;
                }
            }
        }
   }

    /**
     * Vertical scroller for one palette group. It stacks a label (when the set has a name) and a
     * palette for each set, and converts palette events into group-level events for the container.
     */
    public class UiColorSetGroupView extends ScrollView implements IPaletteColorSelected {
        private IColorSelectionChanged mGroupAndColorSelectedListener;
    
        private ColorSetGroup mColorSetGroup;
        private ArrayList<UiColorPaletteView> mColorPaletteViews;

        /**
         * Selection inside this group only; an empty key with index -1 means none.
         */
        private String mSelectKey = "";
        private int mSelectIndex = -1;

        /**
         * Label margins in raw pixels, not scaled by density.
         */
        private static final int mTextMarginLeft = 15;
        private static final int mTextMarginTop = 10;
        private static final int mTextMarginBottom = 0;

        public UiColorSetGroupView(Context context) {
            super(context);
            setFillViewport(true);
        }
        public ColorSetGroup getColorSetGroup(){
            return mColorSetGroup;
        }
        /**
         * View ids are handed out from 100 in creation order. A labelled set takes two ids (label,
         * then palette), so palette id minus one is always the view just above it; ensureVisible
         * relies on this. Example with two labelled sets: 100 label, 101 palette, 102 label, 103
         * palette.
         */
        public void createContents(UiColorSelectionView2 owner, ColorSetGroup colorSets, IColorSelectionChanged listener, Context context) {
            mColorSetGroup = colorSets;
            this.mGroupAndColorSelectedListener = listener;
            mColorPaletteViews = new ArrayList<UiColorPaletteView>(colorSets.colorSets.length);

            RelativeLayout layout = new RelativeLayout(context);
            layout.setBackgroundColor(Color.WHITE);
            int id = 100;
            int idTv = -1;
            int idPal = -1;
            for(int i=0;i<colorSets.colorSets.length;i++){
                ColorSet c = colorSets.colorSets[i];
                idTv = -1;
                if( !c.name.isEmpty() ){
                    TextView tv = new TextView(context);
                    tv.setText(c.name);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setTextColor(Color.BLACK);
                    tv.setShadowLayer(mTextShadowRadius, mTextShadowDxy, mTextShadowDxy, 0x80808080);
                    tv.setId(id++);
                    idTv = tv.getId();
                    // A label sits under the previous palette, or at the top for the first set.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    if( idPal > 0 ){
                        params.addRule(RelativeLayout.BELOW, idPal);
                    }
                    else{
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    }
                    params.setMargins(mTextMarginLeft, mTextMarginTop, 0, 0);
                    layout.addView(tv, params);
                }
                // The palette receives this group view as its listener; its index is the position
                // in its own set.
                UiColorPaletteView v = new UiColorPaletteView(context);
                this.mColorPaletteViews.add(v);
                v.setId(id++);
                idPal = v.getId();
                v.createContent(owner, c, this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                // Without a label, the palette attaches under the previous palette, whose id is
                // one less because no label id was used in between.
                if( idTv > 0 ){
                    // ラベルの下に合わせる
                    params.addRule(RelativeLayout.BELOW, idTv);
                }else{
                    if( i == 0 ){
                        // 最初のグループなので上端合わせ
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    }else{
                        // 前につなぐ
                        params.addRule(RelativeLayout.BELOW, idPal-1);
                    }
                }
                layout.addView(v, params);
            }
            addView(layout, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Updates this group's highlight first, then passes the event on with the group key added.
         */
        @Override
        public void onColorItemSelectionChanged(String key, int index, int color) {
            selectItem(key, index);
            mGroupAndColorSelectedListener.onColorSelected(mColorSetGroup.key, key, index, color);
        }
        @Override
        public void onColorItemSelectionChanged(String key, int index, int color, int color2) {
            selectItem(key, index);
            mGroupAndColorSelectedListener.onGradationColorSelected(mColorSetGroup.key, key, index, color, color2);
        }

        /**
         * Returns false for the item already selected. Otherwise it highlights the cell in the
         * matching set and clears every other set of this group.
         */
        public boolean selectItem(String key, int index){
            if( mSelectIndex == index && mSelectKey.equals(key) ) return false;
            mSelectIndex = index;
            mSelectKey = key;
            int ci = mColorPaletteViews.size();
            for( int i=0; i<ci; i++ ) {
                UiColorPaletteView c = mColorPaletteViews.get(i);
                ColorSet cs = c.getColorSet();
                if( cs.key.equals(key) ){
                    c.selectItem(index, false);
                }else{
                    c.selectItem(-1, false);
                }
            }
            return true;
        }
        
        /**
         * Clears the group state and every palette. Palettes do not fire a callback for -1.
         */
        public void deselectItem(){
            mSelectIndex = -1;
            mSelectKey = "";

            int ci = mColorPaletteViews.size();
            for( int i=0; i<ci; i++ ) {
               mColorPaletteViews.get(i).selectItem(-1, false);
            }
       }
        
        /**
         * An unknown set key gives false.
         */
        public boolean isGradation(String key, int index){
            int ci = mColorPaletteViews.size();
            boolean ret = false;
            for( int i=0; i<ci; i++ ) {
                UiColorPaletteView c = mColorPaletteViews.get(i);
                ColorSet cs = c.getColorSet();
                if( cs.key.equals(key) ){
                    ret = c.isGradation( index );
                    break;
                }
            }
            return ret;
        }
        
        /**
         * Scrolls so the selected row of the set is visible. Example: label top 300, row height
         * 70, index 12 gives row 2, spanning 440 to 510. In a 400 px viewport scrolled to 0 the
         * row is not visible, 300 + 400 is not below 510, so the scroll goes to 300, the label's
         * top.
         */
        public void ensureVisible(String setKey){
            int ci = mColorPaletteViews.size();
            for( int i=0; i<ci; i++ ) {
                UiColorPaletteView c = mColorPaletteViews.get(i);
                ColorSet cs = c.getColorSet();
                if( cs.key.equals(setKey) ){
                    View v = findViewById(c.getId() - 1);
                    if( v != null ){
                        int y = v.getTop();

                        // The row comes from the outer selected index, whatever group it belongs
                        // to.
                        int selected = UiColorSelectionView2.this.getSelectedIndex() / 5;
                        if( selected >= 0 ){
                            int orgY = getScrollY();
                            int height = getHeight();
                            int selectedTop = y + c.getRowHeight() * selected;
                            int selectedBottom = selectedTop + c.getRowHeight();
                            if( orgY <= selectedTop && selectedBottom <= orgY + height ){
                                // NOP: 選択している色の範囲が表示枠内に収まっているのであれば問題なしとする
                                break;
                            }
                            // When aligning to the label would still leave the row below the
                            // bottom edge, the row's bottom is aligned to the bottom instead, plus
                            // the top margin and one spacing.
                            if( y + height < selectedBottom ){
                                // 下端側まで表示しないと選択色が見えないので下端を合わせる
                                y = selectedBottom - height + c.getTopMargin();
                            }
                        }
                        setScrollY(y);
                        break;
                    }
                }
            }
        }
        
        /**
         * Per-gesture touch tracking for the vertical scroller; a new gesture starts with the
         * parent allowed to intercept.
         */
        float mPrevX = 0,mPrevY = 0;
        boolean mDisallow = false;
        /**
         * Keeps a mostly vertical drag while this scroller can still move in that direction, and
         * hands horizontal drags to the parent so page swiping works. A downward finger (dy > 0)
         * needs scrollY above 0, and an upward one needs content left below.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch( ev.getAction() ){
            case MotionEvent.ACTION_DOWN:
                mDisallow = false;
                mPrevX = ev.getX();
                mPrevY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                {
                    boolean disallow = mDisallow;
                    float x = ev.getX();
                    float y = ev.getY();
                    float dx = x - mPrevX;
                    float dy = y - mPrevY;
                    mPrevX = x;
                    mPrevY = y;
                    if( Math.abs(dy) > Math.abs(dx) ){
                        // 縦方向のスクロールがメインの時
                        if( dy > 0 ){
                            // スクロールダウン時
                            disallow = getScrollY() > 0 ? true : false;
                        }else{
                            // スクロールアップ時
                            disallow = (getScrollY() + getHeight()) < getChildAt(0).getHeight() ? true : false;
                        }
                    }else{
                        // 横方向スライドはParentに任せる
                        disallow = false;
                    }
                    if( disallow != mDisallow ){
                        getParent().requestDisallowInterceptTouchEvent(disallow);
                    }
                }
                break;
            }
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Draws one colour set as a grid of rounded cells and turns a tap into a cell index, using the
     * outer view's cell and spacing sizes.
     */
    private class UiColorPaletteView extends View {
        UiColorSelectionView2 mOwner;
        ColorSet mColorSet;
        IPaletteColorSelected mSelectedListener;

        /**
         * Replaced in createContent by the owner's column count and the set's row count, e.g. 17
         * colours at 5 per line give 4 rows.
         */
        private int mColumnCount = 5;
        private int mRowCount = 6;
        private int mSelected = -1;
        
        /**
         * One paint reused for every cell, switched between stroke and fill and given a shader
         * only while a gradation cell is drawn.
         */
        private Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * Two stops at 0.5 make a hard split on the diagonal: the first colour fills the top-left
         * half of the cell and the second the bottom-right half.
         */
        private int[] mGColors = {0,0,0,0};
        private float[] mGPos = {0.0f,0.5f,0.5f,1.0f};
        /**
         * Working rectangles kept as fields so onDraw and invalidation allocate nothing per frame.
         */
        private RectF frectWork = new RectF();
        private RectF border = new RectF();
        private Rect rectWork = new Rect();
        private Point posWork = new Point(); 

        public UiColorPaletteView(Context context) {
            super(context);
        }
        public void createContent(UiColorSelectionView2 owner, ColorSet colorSet, IPaletteColorSelected listener){
            mOwner = owner;
            mColorSet = colorSet;
            mSelectedListener = listener;
            mColumnCount = owner.mCellCountPerLine;
            mRowCount = (mColorSet.colors.length + mColumnCount - 1) / mColumnCount;
        }
        public ColorSet getColorSet(){
            return mColorSet;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }
        
        /**
         * Unlike the outer row count, this adds no spare row: 17 colours, a 49 px cell and 21 px
         * spacing give 196 + 63 + 26 = 285 px.
         */
        private int calcPageHeight(){
            int row = (mColorSet.colors.length + mColumnCount - 1) / mColumnCount;
            return mCellHeight*row + (row-1)*mCellVertSpacing + mTopMargin*2;
        }
        /**
         * The width comes from the outer page width, the height from this set's own rows.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMySize = calcWidth();
            int width = calcMeasuredSize(widthMeasureSpec, widthMySize);
            int heightMySize = calcPageHeight();
            int height = calcMeasuredSize(heightMeasureSpec, heightMySize);
            setMeasuredDimension(width, height);
            CmLog.debug("UiColorPaletteView#onMeasure w=%d, h=%d (%s)",width,height,mColorSet.name);
        }
        /**
         * Exactly takes the given size, at-most takes the smaller of the given and wanted sizes,
         * and anything else takes the wanted size.
         */
        private int calcMeasuredSize(int measureSpec, int mySize){
            int result;
            int mode = MeasureSpec.getMode(measureSpec);
            int size = MeasureSpec.getSize(measureSpec);
            switch(mode)
            {
            case MeasureSpec.EXACTLY:
                // parentによる指定。指定サイズが絶対。
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                // parentによる指定。サイズの上限がある。
                result = Math.min(size, mySize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // サイズ上限指定なし
                result = mySize;
                break;
            }
            return result;
        }
        /**
         * A negative amount shrinks the rectangle; onDraw uses this to undo the earlier growth.
         */
        void inflateRect(float inflate, RectF rc){
            rc.left -= inflate;
            rc.top -= inflate;
            rc.right += inflate;
            rc.bottom += inflate;
        }
        /**
         * Cells are laid out left to right and wrap after mColumnCount cells. The filled area sits
         * 1 px inside a grey 1 px border. The selected cell also gets a ring grown by margin plus
         * stroke, with its radius grown the same amount so the corners stay concentric.
         */
        @Override
        protected void onDraw(Canvas canvas){
            mColor.setColor(Color.WHITE);
            float w = getWidth();
            float h = getHeight();
            canvas.drawRect(0, 0, w, h, mColor);
            
            // Both rectangles start at the margins and are moved after each cell at the bottom of
            // the loop.
            frectWork.left = mSideMargin + 1;
            frectWork.top = mTopMargin + 1;
            border.left = mSideMargin;
            border.top = mTopMargin;
            for(int i=0;i<mColorSet.colors.length;i++){
                frectWork.right = frectWork.left + mCellWidth - 2;
                frectWork.bottom = frectWork.top + mCellHeight -2;
                border.right = border.left + mCellWidth;
                border.bottom = border.top + mCellHeight;
                if( i == mSelected ){
                    mColor.setColor(0xff0d9fbe);
                    mColor.setStyle(Paint.Style.STROKE);
                    mColor.setStrokeWidth(mSelectMarkWidth);
                    // The grow is undone right after drawing the ring so the fill below uses the
                    // normal cell bounds.
                    inflateRect(mSelectMarkMargin+mSelectMarkWidth, frectWork);
                    canvas.drawRoundRect(frectWork, mRoundRadius+mSelectMarkMargin+mSelectMarkWidth,
                            mRoundRadius+mSelectMarkMargin+mSelectMarkWidth, mColor);
                    inflateRect(-(mSelectMarkMargin+mSelectMarkWidth), frectWork);
                    mColor.setStyle(Paint.Style.FILL);
                    mColor.setStrokeWidth( 0 );
                }

                mColor.setColor(0xffc1c1c1);
                mColor.setStyle(Paint.Style.STROKE);
                mColor.setStrokeWidth(1);
                canvas.drawRoundRect(border, mRoundRadius, mRoundRadius, mColor);
                mColor.setStyle(Paint.Style.FILL);
                mColor.setStrokeWidth( 0 );
                // A set with second colours draws gradation cells unless the item's type marks it
                // single; a null type array would make every item a gradation.
                if( mColorSet.colors2 != null && (mColorSet.type == null || mColorSet.type[i] != 0)){
                    // Alpha is forced to opaque so history entries stored with a lower alpha still
                    // draw solid.
                    mGColors[0] = mGColors[1] = mColorSet.colors[i] | 0xff000000;
                    mGColors[2] = mGColors[3] = mColorSet.colors2[i] | 0xff000000;
                    LinearGradient g = new LinearGradient(frectWork.left, frectWork.top, frectWork.right, frectWork.bottom,
                            mGColors, mGPos, Shader.TileMode.REPEAT );
                    mColor.setShader(g);
                    canvas.drawRoundRect(frectWork, mRoundRadius, mRoundRadius, mColor);
                    mColor.setShader(null);
                }else{
                    mColor.setColor( mColorSet.colors[i] | 0xff000000 );
                    canvas.drawRoundRect(frectWork, mRoundRadius, mRoundRadius, mColor);
                }
                // After every mColumnCount-th cell, the rectangles return to the left margin one
                // row lower.
                if( (i+1)%mColumnCount == 0 ){
                    // 下段に移る
                    frectWork.left = mSideMargin + 1;
                    border.left = mSideMargin;
                    frectWork.top += mCellHeight + mCellVertSpacing;
                    border.top += mCellHeight + mCellVertSpacing;
                }
                else{
                    // 次のセルへ
                    frectWork.left += mCellWidth + mCellHorzSpacing;
                    border.left += mCellWidth + mCellHorzSpacing;
                }
            }
        }
        /**
         * Down and move return true so the up event is delivered; only the up selects. A tap
         * outside the grid returns false.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean ret = true;
            Log.i("Touch", "X="+event.getX()+", Y="+event.getY()+" Action="+event.getAction() );
            if( event.getAction() == MotionEvent.ACTION_UP ){
                float x = event.getX();
                float y = event.getY();
                int column;
                // Half a spacing is added so a tap in a gap goes to the nearer cell. With a 23 px
                // margin, a 49 px cell and 26 px spacing, x = 100 gives (100 - 23 + 13) / 75 =
                // 1.2, so column 1.
                column = (int)((x - mSideMargin + mCellHorzSpacing/2.0f) / (mCellWidth+mCellHorzSpacing));
                if( column < 0 || mColumnCount <= column ) {
                    // 水平座標が範囲外
                    return false;
                }
                int row = (int)((y - mTopMargin + mCellVertSpacing/2.0f) / (mCellHeight+mCellVertSpacing));
                if( row < 0 || mRowCount <= row ){
                    // 垂直座標が範囲外
                    return false;
                }
                // A tap on an empty slot in the last row maps to -1, which clears the highlight
                // without a callback.
                ret = selectItem( pos2index(row, column), true );
            }
            return ret;
        }
        /**
         * Row-major: index = columns * row + column; results outside the set become -1.
         */
        int pos2index(int row, int column){
            int index;
            if( !mOwner.mTransposedMode ){
                // 各行が mColumnCount 個ずつの表示
                index = mColumnCount * row + column;
            }else{
                index = mColumnCount * row + column;
            }
            if( index < 0 || index >= mColorSet.colors.length ){
                // 対応インデックスなし
                index = -1;
            }
            return index;
        }
        /**
         * Row-major inverse of pos2index: index 7 with 5 columns is row 1, column 2.
         */
        void index2pos(int index, Point pos){
            if( !mOwner.mTransposedMode ){
                // 各行が mColumnCount 個ずつの表示
                pos.y = index / mColumnCount;
                pos.x = index % mColumnCount;
            }else{
                pos.y = index / mColumnCount;
                pos.x = index % mColumnCount;
            }
        }
        /**
         * Cell bounds without the 1 px inset used when drawing.
         */
        void getCellRect(int row, int column, Rect rc){
            rc.left   = mSideMargin + (mCellWidth+mCellHorzSpacing)*column;
            rc.right  = rc.left + mCellWidth;
            rc.top    = mTopMargin + (mCellHeight+mCellVertSpacing)*row;
            rc.bottom = rc.top + mCellHeight;
        }
        /**
         * Grows the cell by nearly a full spacing on each side so the invalidated area covers the
         * selection ring drawn outside the cell.
         */
        void getSelectMarkRect(int row, int column, Rect rc){
            getCellRect(row, column, rc);
            int m = mCellHorzSpacing - 1;
            rc.left -= m;
            int m2 = mCellVertSpacing - 1;
            rc.top -= m2;
            rc.right += m;
            rc.bottom += m2;
        }
        /**
         * Distance from one row's top to the next; ensureVisible steps rows with it.
         */
        int getRowHeight(){
            return mCellHeight + mCellVertSpacing;
        }
        /**
         * Bottom padding that ensureVisible adds when it aligns a row to the bottom edge.
         */
        int getTopMargin(){
            return mTopMargin + mCellVertSpacing;
        }
        /**
         * Repaints only the area around one cell instead of the whole palette.
         */
        void invalidateCell(int index){
            index2pos(index, posWork);
            getSelectMarkRect(posWork.y, posWork.x, rectWork);
            invalidate(rectWork);
        }
        /**
         * An index at or past the end, or the one already selected, is ignored and returns false.
         * Otherwise the old and new cells are repainted, and a real index reports one or two
         * colours by the item's type; -1 just clears. The alert flag is not consulted.
         */
        public boolean selectItem(int index, boolean alert){
            boolean ret = false;
            if( index < mColorSet.colors.length && mSelected != index ){
                if( mSelected >= 0 ){
                    invalidateCell(mSelected);
                }
                mSelected = index;
                if( mSelected >= 0 ){
                    invalidateCell(mSelected);

                    if( mColorSet.colors2 != null && (mColorSet.type == null || mColorSet.type[index] != 0) ){
                        mSelectedListener.onColorItemSelectionChanged(mColorSet.key, index, mColorSet.colors[index], mColorSet.colors2[index]);
                    }
                    else{
                        mSelectedListener.onColorItemSelectionChanged(mColorSet.key, index, mColorSet.colors[index]);
                    }
                }
                ret = true;
            }
            return ret;
        }
        /**
         * A set without second colours never reports gradation.
         */
        public boolean isGradation(int index){
            return ( index < mColorSet.colors.length
                && mColorSet.colors2 != null
                && (mColorSet.type == null || mColorSet.type[index] != 0) );
        }
    }
    
    /**
     * Link from a palette to its group view; the key is the palette's set key.
     */
    private interface IPaletteColorSelected {
        void onColorItemSelectionChanged(String key, int index, int color);
        void onColorItemSelectionChanged(String key, int index, int color, int color2);
    }
    
    // 色を選択した時のイベント。ColorSetの種類が変わっても継続して利用できる
    public interface IColorSelectionChanged {
        void onColorSelected(String keyGroup, String keySet, int index, int color);
        void onGradationColorSelected(String keyGroup, String keySet, int index, int color1, int color2);
    }
    
    //グラデーションカラー選択イベント
    public interface IColorGradationSelectionChanged {
        void onColorGradationSelected(int color);
    }
    
    //カラーホイール選択イベント
    public interface IColorWheelSelectionChanged {
        void onColorWheelSelected(int color);
    }
    
    // 色セットグループを切り替えた時のイベント
    public interface IColorSetGroupChanged {
        void onColorSetGroupChanged(int pageId);
    }
    
    /**
     * Tick table shared by every brightness slider.
     */
    static final UiPlainSlider.TickInfo[] mTickBrightness = new UiPlainSlider.TickInfo[] {
        new UiPlainSlider.TickInfo(0, 0),
        new UiPlainSlider.TickInfo(250, 25),
        new UiPlainSlider.TickInfo(500, 50),
        new UiPlainSlider.TickInfo(750, 75),
        new UiPlainSlider.TickInfo(1000, 100),
    };
    
    //カラーホイールView
    public class UiColorWheelView extends RelativeLayout {
        private UiISColorWheel mColorWheel;             //カラーホイール
        private UiColorGradationView mColorGradation;   //グラデーションカラー選択
        private UiPlainSlider mSliderBrightness;        //輝度調整スライダー
        private UiTextView mTextBrightness;             //輝度ラベル

        private IColorSelectionChanged mGroupAndColorSelectedListener;
        
        private ColorSetGroup mColorSetGroup;
        
        public ColorSetGroup getColorSetGroup(){
            return mColorSetGroup;
        }
        
        public UiColorWheelView(Context context) {
            super(context);
            setFillViewport(true);
        }
        
        /**
         * Builds the page top to bottom. The gradation view must exist before the slider is
         * initialised from its colour at the end.
         */
        public void createContents(UiColorSelectionView2 owner, ColorSetGroup colorSetGroup, IColorSelectionChanged listener, Context context) {
            mColorSetGroup = colorSetGroup;
            this.mGroupAndColorSelectedListener = listener;
            
            RelativeLayout.LayoutParams lp = null;
            LinearLayout.LayoutParams llp = null;
            Resources res = getResources();
            
            setClipChildren(false);
            
            /************* 色相環とグラデーションカラー選択との水平レイアウト *************/
            LinearLayout layoutWheelAndGradation = new LinearLayout(context);
            layoutWheelAndGradation.setClipChildren(false);
            
            /************* 色相環	 *************/
            mColorWheel = new UiISColorWheel(context);
            mColorWheel.setClipChildren(false);
            // A pick on the wheel resets brightness to full. A gradation page writes the colour
            // into the active end and reports the pair; otherwise the single colour is reported.
            // The slider is then re-synced.
            mColorWheel.setSelectionChangedListener(new IColorWheelSelectionChanged() {
                @Override
                public void onColorWheelSelected(int color) {
                    //明度は1に戻しておく
                    if ( mColorWheel != null && mColorWheel.mBrightness != 1.0f ) {
                        mColorWheel.mBrightness = 1.0f;
                        color = mColorWheel.getCurrentColor(1.0f);
                    }
                    
                    //グラデーション選択の場合
                    if (mColorGradation != null) {
                        mColorGradation.setInkColor(color);
                        gradationColorSelected(mColorGradation.getInkColor1(), mColorGradation.getInkColor2());
                    }
                    else {
                        colorSelected(color);
                    }
                    
                    setBrightnessColor();
                }
            });
            
            int sizeWheel = res.getDimensionPixelSize(R.dimen.ColorWheel_size);
            llp = new LinearLayout.LayoutParams(sizeWheel, sizeWheel);
            llp.gravity = Gravity.CENTER_VERTICAL;
            layoutWheelAndGradation.addView(mColorWheel, llp);

            /************* グラデーションカラー選択View	*************/
            if ( mColorSetGroup != null && mColorSetGroup.key.equals(mGroupIdColorWheelGradation) ) {
                mColorGradation = new UiColorGradationView(context);
                // Tapping an end loads that end's colour into the wheel, marks the wheel selected
                // and reports the pair, even when the same end is tapped again.
                mColorGradation.setSelectionChangedListener(new IColorGradationSelectionChanged() {
                    @Override
                    public void onColorGradationSelected(int color) {
                        if(mColorWheel != null){
                            mColorWheel.setCurrentColor(color);
                            mColorWheel.setSelected(true);
                        }
                        
                        if (mColorGradation != null) {
                            gradationColorSelected(mColorGradation.getInkColor1(), mColorGradation.getInkColor2());
                        }
                        
                        setBrightnessColor();
                    }
                });
                
                int sizeGradation = res.getDimensionPixelSize(R.dimen.ColorWheel_gradation_size);
                llp = new LinearLayout.LayoutParams(sizeGradation, sizeGradation);
                llp.gravity = Gravity.CENTER_VERTICAL;
                llp.leftMargin = res.getDimensionPixelSize(R.dimen.ColorWheel_gradation_marginleft);
                layoutWheelAndGradation.addView(mColorGradation, llp);
            }

            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = res.getDimensionPixelSize(R.dimen.ColorWheel_margintop);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(layoutWheelAndGradation, lp);

            /************* 輝度テキスト *************/
            int idSliderBrightness = 100;
            mTextBrightness = new UiTextView(context);
            mTextBrightness.setText(R.string.PenSettings_ColorWheel_Brightness);
            mTextBrightness.setTextColor( res.getColor(R.color.text_standard) );
            mTextBrightness.setTypeface(null, Typeface.BOLD);
            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_LEFT);
            lp.addRule(RelativeLayout.ABOVE, idSliderBrightness);
            lp.leftMargin = dip2px(10);
            addView(mTextBrightness, lp);

            /************* 輝度スライダー *************/
            mSliderBrightness = new UiPlainSlider(context);
            mSliderBrightness.setId(idSliderBrightness);
            
            //同系色のグラデーションで作成
            mSliderBrightness.setSliderColor(0xf0000000, 0xf0ffffff);
            mSliderBrightness.setLabelSize(dip2px(12));
            mSliderBrightness.setInnerMarginLeft(dip2px(22), false);
            mSliderBrightness.setInnerMarginRight(dip2px(22), false);
            mSliderBrightness.setTickList(mTickBrightness);
            mSliderBrightness.blockParentScroll(true);
            
            mSliderBrightness.setCurrentValue(100);
            
            // Marks the wheel selected as soon as the slider is touched, so brightnessChanged
            // reports the change. Returning false lets the slider still handle the touch.
            mSliderBrightness.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //スライダー操作時はホイールを選択状態にする
                    if(mColorWheel != null){
                        mColorWheel.setSelected(true);
                    }
                    return false;
                }
            });
            
            // Forwards every value change, not only the final one.
            mSliderBrightness.setValueChangedListener( new UiPlainSlider.IOnValueChanged( ) {
                @Override
                public void onValueChanged(int pos, int value, boolean finished){
                    brightnessChanged(value);
                }
            } );
            
            //グラデーション選択色で輝度スライダーを初期化する
            if (mColorGradation != null) {
                setCurrentColor(mColorGradation.getInkColor());
            }
            
            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            addView(mSliderBrightness, lp);
        }
        
        /**
         * The slider value is divided by 100, e.g. 75 gives brightness 0.75. A colour is reported
         * only while the wheel is selected; a gradation page writes the adjusted colour into the
         * active end first.
         */
        private void brightnessChanged(int value){
            if (mColorWheel != null) {
                mColorWheel.setBrightness(((float)value) / 100f);
                
                // 選択ノブが出ている場合はそちらの色判断となる
                if( mColorWheel.isSelected() ){
                    //グラデーション選択の場合
                    if (mColorGradation != null) {
                        mColorGradation.setInkColor(mColorWheel.getCurrentColor());
                        gradationColorSelected(mColorGradation.getInkColor1(), mColorGradation.getInkColor2());
                    }
                    else {
                        colorSelected(mColorWheel.getCurrentColor());
                    }
                }
            }
        }
        
        /**
         * Moves the wheel to the colour and re-syncs the slider; it does not report a selection.
         */
        public void setCurrentColor(int color) {
            if ( mColorWheel != null ) {
                mColorWheel.setCurrentColor(color);
                setBrightnessColor();
            }
        }
        
        /**
         * Only the gradation page acts: both ends are stored and the wheel shows whichever end is
         * active.
         */
        public void setCurrentColor(int color1, int color2) {
            if (mColorWheel != null && mColorGradation != null) {
                mColorGradation.setInkColor1(color1);
                mColorGradation.setInkColor2(color2);
                mColorWheel.setCurrentColor(mColorGradation.getInkColor());
                setBrightnessColor();
            }
        }
        
        /**
         * Forwards selection to the wheel only; the layout's own selected state is not changed.
         */
        @Override
        public void setSelected(boolean selected){
            if( mColorWheel != null ){
                mColorWheel.setSelected(selected);
            }
        }
        
        public void showKnob(boolean bShow){
            if( mColorWheel != null ){
                mColorWheel.showKnob(bShow);
            }
        }
        
        /**
         * Reports like a palette event with an empty set key and index 0, the same key and index
         * that selectItemByColor uses for wheels.
         */
        private void colorSelected(int color) {
            if( mGroupAndColorSelectedListener != null ) {
                // イベントを変換して通知
                mGroupAndColorSelectedListener.onColorSelected(mColorSetGroup.key, "", 0, color);
            }
        }
        
        private void gradationColorSelected(int color1, int color2) {
            if( mGroupAndColorSelectedListener != null ) {
                // イベントを変換して通知
                mGroupAndColorSelectedListener.onGradationColorSelected(mColorSetGroup.key, "", 0, color1, color2);
            }
        }
        
        /**
         * The slider position is the wheel brightness times 100, e.g. 0.6 gives 60.
         */
        private void setBrightnessColor() {
            if(mSliderBrightness != null){
                mSliderBrightness.setCurrentValue(Math.round( mColorWheel.getBrightness() * 100.0f ));
                
                int brightnessColor = mColorWheel.getCurrentColor(1.0f);
                // With an opaque colour, the first mask leaves black at alpha 0xf0 and the second
                // keeps the colour's RGB at that alpha, so the slider runs from black to the hue
                // at full brightness.
                mSliderBrightness.setSliderColor(0xf0000000 & brightnessColor, 0xf0ffffff & brightnessColor);
            }
        }
    }
    
    /**
     * Square split along its diagonal into two triangles, the first colour at top left and the
     * second at bottom right, with a ring marking the end that wheel edits go to.
     */
    private class UiColorGradationView extends View {
        
        /**
         * Both in dp; onSizeChanged and onDraw scale them with dip2pxF.
         */
        static final int GRD_PADDING = 1;
        static final int GRD_LINE_WIDTH = 2;
        private IColorGradationSelectionChanged mOuterSelectEventListener;
        Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        RectF mBorderRect = new RectF(); //選択枠の矩形領域
        RectF mColor1Rect = new RectF(); //1stColorの矩形領域
        RectF mColor2Rect = new RectF(); //2ndColorの矩形領域
        
        /**
         * Starting ends of the gradation, replaced by setCurrentColor(int, int) when a gradation
         * is selected.
         */
        int mColor1 = 0xffffcc00;
        int mColor2 = 0xffff0000;
        
        /**
         * True means wheel and brightness edits go to the first colour, false to the second.
         */
        boolean mSelectionMarkHead = true; //Headを選択しているかどうか true : Head, false : Tail

        Path mPath = new Path();

        public UiColorGradationView(Context context) {
            super(context);
        }
        
        public void setSelectionChangedListener(IColorGradationSelectionChanged listener) {
            mOuterSelectEventListener = listener;
        }
        
        /**
         * Writes whichever end is active and repaints.
         */
        public void setInkColor(int color) {
            if ( this.mSelectionMarkHead ) {
                this.setInkColor1(color);
            }
            else {
                this.setInkColor2(color);
            }
        }
        
        public void setInkColor1(int color1) {
            mColor1 = color1;
            invalidate();
        }
        
        public void setInkColor2(int color2) {
            mColor2 = color2;
            invalidate();
        }
        
        /**
         * The colour of the active end; the wheel shows this one.
         */
        public int getInkColor() {
            if ( this.mSelectionMarkHead ) {
                return this.getInkColor1();
            }
            else {
                return this.getInkColor2();
            }
        }
        
        public int getInkColor1() {
            return mColor1;
        }
        
        public int getInkColor2() {
            return mColor2;
        }
        
        /**
         * Clears the border area, draws the ring triangle around the active end, then draws each
         * colour triangle with a grey outline and a solid fill.
         */
        @Override
        protected void onDraw(Canvas canvas){
            //全体をBackgroundColorで塗りつぶす
            mColor.setColor(Color.WHITE);
            mColor.setStyle(Paint.Style.FILL);
            mColor.setStrokeWidth( 0 );
            canvas.drawRect(mBorderRect, mColor);
            
            //選択している側の選択枠を描画する
            mColor.setColor(0xff0d9fbe);
            mColor.setStyle(Paint.Style.STROKE);
            mColor.setStrokeWidth( dip2pxF(GRD_LINE_WIDTH) );

            mPath.reset();
            if(this.mSelectionMarkHead){
                mPath.moveTo(mBorderRect.left, mBorderRect.top);
                mPath.lineTo(mBorderRect.left, mBorderRect.bottom);
                mPath.lineTo(mBorderRect.right, mBorderRect.top);
                mPath.lineTo(mBorderRect.left, mBorderRect.top );
            }
            else{
                mPath.moveTo(mBorderRect.left, mBorderRect.bottom);
                mPath.lineTo(mBorderRect.right, mBorderRect.top);
                mPath.lineTo(mBorderRect.right, mBorderRect.bottom);
                mPath.lineTo(mBorderRect.left, mBorderRect.bottom );
            }
            canvas.drawPath(mPath, mColor);
            
            //1stColorを描画する
            mPath.reset();
            mPath.moveTo(mColor1Rect.left, mColor1Rect.top);
            mPath.lineTo(mColor1Rect.left, mColor1Rect.bottom);
            mPath.lineTo(mColor1Rect.right, mColor1Rect.top);
            mPath.lineTo(mColor1Rect.left, mColor1Rect.top );
            mColor.setColor(0xffc1c1c1);
            mColor.setStyle(Paint.Style.STROKE);
            mColor.setStrokeWidth( dip2pxF(GRD_LINE_WIDTH) );
            canvas.drawPath(mPath, mColor);
            mColor.setColor(mColor1);
            mColor.setStyle(Paint.Style.FILL);
            mColor.setStrokeWidth( 0 );
            canvas.drawPath(mPath, mColor);
            
            //2ndColorを描画する
            mPath.reset();
            mPath.moveTo(mColor2Rect.left, mColor2Rect.bottom);
            mPath.lineTo(mColor2Rect.right, mColor2Rect.top);
            mPath.lineTo(mColor2Rect.right, mColor2Rect.bottom);
            mPath.lineTo(mColor2Rect.left, mColor2Rect.bottom );
            mColor.setColor(0xffc1c1c1);
            mColor.setStyle(Paint.Style.STROKE);
            mColor.setStrokeWidth( dip2pxF(GRD_LINE_WIDTH) );
            canvas.drawPath(mPath, mColor);
            
            mColor.setColor(mColor2);
            mColor.setStyle(Paint.Style.FILL);
            mColor.setStrokeWidth( 0 );
            canvas.drawPath(mPath, mColor);
            
            mPath.reset();
        }

        /**
         * Down and move return true so the up event arrives; only the up chooses an end. The
         * listener is told on every up, even when the active end stays the same.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.i("Touch", "X="+event.getX()+", Y="+event.getY()+" Action="+event.getAction() );
            if( event.getAction() == MotionEvent.ACTION_UP ){
                float x = event.getX();
                float y = event.getY();
                // A point above the line y = bottom - x is on the first colour's side. With a
                // border bottom of 98, (20, 30) is on that side because 30 < 78, while (80, 60) is
                // not because 60 is not below 18.
                boolean bUpdate = false;
                
                //左上の角が1stColor側で、右下の角が2ndColor側とする
                if ( y < (-x + mBorderRect.bottom) ) {
                    if ( this.mSelectionMarkHead == false ) {
                        bUpdate = true;
                    }
                    
                    this.mSelectionMarkHead = true;
                }
                else {
                    if ( this.mSelectionMarkHead == true ) {
                        bUpdate = true;
                    }
                    
                    this.mSelectionMarkHead = false;
                }
                
                if ( bUpdate ) {
                    invalidate();
                }
                
                if ( mOuterSelectEventListener != null ) {
                    mOuterSelectEventListener.onColorGradationSelected( this.mSelectionMarkHead ? mColor1 : mColor2 );
                }
            }
            return true;                    // ACTION_DOWNの反応を返す為にtrueを返す
        }
        
        /**
         * Each area is placed in padding units. With density 2 and a 100 px square, the border
         * spans 4 to 96, the first triangle 12 to 78 and the second 24 to 88, so the two colour
         * triangles do not touch.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            
            //LineWidth + 余白 の値を求める
            float padding = dip2pxF(GRD_PADDING);
            
            mBorderRect = new RectF(padding*2.0f, padding*2.0f, w-padding*2.0f, h-padding*2.0f);
            mColor1Rect = new RectF(padding*6.0f, padding*6.0f, w-padding*11.0f, h-padding*11.0f);
            mColor2Rect = new RectF(padding*12.0f, padding*12.0f, w-padding*6.0f, h-padding*6.0f);
        }
    }

    /**
     * Selection snapshot for instance state: group key, set key and index, written and read in
     * that same order.
     */
    static class UiColorSelectorParcelable implements Parcelable{
        public String selectGroup;
        public String selectSet;
        public int selectIndex;
        
        @Override
        public int describeContents(){
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags){
            dest.writeString(selectGroup);
            dest.writeString(selectSet);
            dest.writeInt(selectIndex);
        }
        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        private UiColorSelectorParcelable(Parcel in){
            selectGroup = in.readString();
            selectSet = in.readString();
            selectIndex = in.readInt();
        }
        /**
         * The keys are stored as given; they are matched back to groups by value on restore.
         */
        UiColorSelectorParcelable(String selectGroup, String selectSet, int selectIndex){
            this.selectGroup = selectGroup;
            this.selectIndex = selectIndex;
            this.selectSet = selectSet;
        }
        /**
         * The static CREATOR field that the platform requires to recreate this type from a parcel.
         */
        public final static Parcelable.Creator<UiColorSelectorParcelable> CREATOR
        = new Parcelable.Creator<UiColorSelectorParcelable>(){
            @Override
            public UiColorSelectorParcelable createFromParcel(Parcel in){
                return new UiColorSelectorParcelable(in);
            }
            @Override
            public UiColorSelectorParcelable[] newArray(int size){
                return new UiColorSelectorParcelable[size];
            }
        };
    }

}
