/*
 * Hosts popup menus as an overlay FrameLayout: a balloon-framed action menu with a scrolling
 * vertical list and nested levels, a horizontal context menu split into sections that "more" items
 * cycle through, with optional vertical submenus, and a thumbnail view. The _viewState field
 * records which popup is open and steers onDraw, onLayout and the overlay's own touch handling,
 * and every Show method first closes whatever is open. Show methods build child views and store
 * positions (_anchor, _menuPoint, the arrow rect, section points, sizes kept in _mutl), and
 * onLayout later places the children from those values. Item views report taps through
 * MenuEventListener; context-strip items call back into this view's onSelect, which shows a
 * submenu, cycles sections or forwards the command and closes. CloseMenu removes every child
 * except UiTinyPalletViewGroup instances and resets the state to CLOSE.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.menu.MenuUtils;
import com.zenvitec.ui.menu.UiContextMenuViewGroup;
import com.zenvitec.ui.menu.UiContextSubMenuContainer;
import com.zenvitec.ui.menu.UiMenuFrameView;
import com.zenvitec.ui.menu.UiMenuModeLayoutView;
import com.zenvitec.ui.menu.UiMenuScrollView;
import com.zenvitec.ui.menu.UiMenuToolLayoutView;
import com.zenvitec.ui.menu.UiMenuVersionView;

import java.util.ArrayList;

/**
 * Also serves as the MenuEventListener of context-strip items, so their taps come back to onSelect
 * here rather than going straight to the caller.
 */
public class CustomMenuView extends FrameLayout implements MenuEventListener {

	/**
	 * Context id the current context menu was opened with; action menus and the plain
	 * ShowContextMenu overloads reset it to FXUIID_NON. onTouch skips the delayed auto-close when
	 * it equals FXUIID_JUMP_LOCATION_ADD.
	 */
	FxManagerDef.FxId  _fxid = FxManagerDef.FxId.FXUIID_NON;

	/**
	 * Sizing, bitmap and geometry helper, created once in init. It also carries values between
	 * calls: the display area, arrow rect and context sub-menu group size set here are read back
	 * later, for example in onLayout.
	 */
	MenuUtils                   _mutl=null;
    float                       _density;
    /**
     * Raw densityDpi of the default display; _density is derived from it.
     */
    float                       _densitydpi;

	// action menu
	enum MMJUIContextMenuArrowDirection {
		MMJUI_CONTEXTMENU_DIRECTION_DEFAULT,
		MMJUI_CONTEXTMENU_DIRECTION_UP,
		MMJUI_CONTEXTMENU_DIRECTION_DOWN
	};

    /**
     * Frame drawn around the action menu; onLayout gives it the full balloon rect, including the
     * shadow and frame margins.
     */
    UiMenuFrameView                 _wakuView = null;
    /**
     * Container for the item views of the open action list or context submenu. CloseMenu sets it
     * to null, and the next show recreates it.
     */
    UiContextSubMenuContainer       _menuContainer = null;
    /**
     * Scrolling parent of _menuContainer. onLayout positions it by action-menu rules when the
     * state is ACTIONOPEN and by context-submenu rules otherwise.
     */
    UiMenuScrollView                _scrollView = null;
    /**
     * Top-left corner of a context submenu, written by showSubMenus and read by onLayout outside
     * ACTIONOPEN; repositionFrame also writes the anchor's center-bottom here.
     */
    Point                           _menuPoint = new Point();
    public enum MenuDirection {
    	MENU_DOWN,
    	MENU_UP
    }

    /**
     * Set only by the five-argument ShowActionMenu overload and returned by getAnchorView.
     */
    View _anchorView;
	enum ViewState {
		CLOSE,
		ACTIONOPEN,
		CONTEXTOPEN,
		THUMBVIEWOPEN,
		GUIDANCEMESSAGEVIEWOPEN
	};
	/**
	 * Current popup kind. CLOSE is restored only by CloseMenu; onTouch uses the value to decide
	 * whether touches are consumed.
	 */
	private ViewState               _viewState = ViewState.CLOSE;

	/**
	 * Bounds of this view, rewritten on every onLayout and reset to (0, 0, width, height) by
	 * ShowContextMenuBody, because the context strip is composed before the next layout pass.
	 */
	Rect                            _displayArea = new Rect();

	public enum MMJUIMenuStyle {
		// ActionMenu
		ACTION_SUBMENU,
		CTX_NORMAL,					// 基本Layout（文字表示）
		CTX_LEFT_ROUND, 			// 左端が丸い（文字表示）レイアウト
		CTX_RIGHT_ROUND,			// 右端が丸い（文字表示）レイアウト
		CTX_MORE,					// moreメニュー（文字表示なし）
		CTX_SUBMENU,
		ACTION_NORMAL,
		ACTION_HASSUBMENUS,
		CTX_BOTH_ROUND,
		UNDO_REDO_COMBO_MENU,
	};

	// View関係
	private float                   FONT_SIZE = 30.0f;

	private OnCustomGestureListener mOnCustomGestureListener;

	/**
	 * Alias of this, so the inner MenuItemView can reach the outer view's children and press flag
	 * by a plain name.
	 */
	CustomMenuView			        _viewgroup = this;
	GestureDetector                 _scrollGesture;
	private Context                 _context;

	// context menu exdiff
	MenuItemView                    _beforSubMenu;

	// Thumb view
	ThumbView                       _thumbview;

	/**
	 * Clip area of the nested-level title, computed in onLayout and used by onDraw.
	 */
	private Rect                    m_titleArea = new Rect();
    /**
     * Only height and width matter: height comes from the font metrics in init, and width is
     * re-measured for the current title on each level change.
     */
    private Rect                    m_titleRect = new Rect();
	private Rect					m_titleSepArea = new Rect();
	/**
	 * Thickness of the title separator, 4 units scaled by _density.
	 */
	private int						m_titleSepWidth = 0;
	/**
	 * Distance kept between the title area's bottom and the text baseline, equal to the font
	 * metrics' bottom value.
	 */
	private int     m_titleBaseLinePos;
	private Bitmap 					m_titleSepBitmap;
	private Paint                   m_titlePaint;
	private ImageButton             m_backButton;
	/**
	 * Title stack: entry i-1 holds the caption of nested level i, so it is empty at the root.
	 */
	private ArrayList<String>		m_titles;
	/**
	 * Item-list stack of the action menu; entry 0 is the root list and the last entry is the level
	 * on screen.
	 */
	private ArrayList<ArrayList<UiMenuItem>> m_menus;
	/**
	 * Depth of the action menu level on screen; 0 is the root. A title band and a back button
	 * appear only above 0.
	 */
	private int						m_menuIndex;
	
	/**
	 * Sections of the open context strip. Exactly one is VISIBLE, the one at m_currentIndex.
	 */
	private ArrayList<UiContextMenuViewGroup>		m_contexts;
	/**
	 * Number of sections; showMore cycles modulo this value.
	 */
	private int						m_contextcount;
	private int          			m_currentIndex;
	/**
	 * Number of rows the action list may show before it scrolls; -1 or 0 means no limit.
	 */
	private int                     _maxVisibleItemCount;
    /**
     * Child index to scroll into view on the next layout; onLayout consumes it and sets it back to
     * -1.
     */
    private int                     _visibleItemIndex;
    /**
     * The "more" items created for the current context strip, cleared on each close and each new
     * action menu.
     */
    private ArrayList<Object>		m_mores;
    /**
     * Outline of the action-menu balloon including its arrow. It is drawn in onDraw, and onTouch
     * uses its bounds to tell taps inside the menu from taps outside it.
     */
    private Path 					m_balloonPath;
    private Paint                   m_balloonPaint;
    private MenuEventListener		_menuEventListener;
    private MenuCloseEventListener  _menuCloseEventListener;
    
    private String _normalstring;

	/**
	 * Anchor rect in this view's coordinates. It is the caller's Rect object, shifted in place by
	 * the show methods.
	 */
	private Rect                    _anchor = new Rect();
	MenuDirection                   _menuDir = MenuDirection.MENU_DOWN;

	// Rect
	private Rect					_tempRect = new Rect();
    private Rect                    _tempRect2 = new Rect();
    
	/**
	 * UP places the context strip below the anchor, with the arrow pointing up at it; DOWN places
	 * it above the anchor or centres it in the display area.
	 */
	MMJUIContextMenuArrowDirection  m_visibleDirection = MMJUIContextMenuArrowDirection.MMJUI_CONTEXTMENU_DIRECTION_UP;

	private OnCustomTouchListener mOnCustomTouchListener = null;
	
	/**
	 * Paint shared by every MenuItemView's onDraw, which sets text size and colour on each call
	 * before use.
	 */
	Paint 		paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
	/**
	 * Global press flag: an item may start a press only while this is false, so only one item is
	 * pressed at a time.
	 */
	boolean 	_menuPush = false;

	public CustomMenuView(Context context) {
		super(context);
		init( context );
	}
    public CustomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init( context );
    }
    public CustomMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init( context );
    }

	private void init( Context context )
	{
		// Hardware Accelerating
		setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		// FrameLayout skips onDraw unless this is cleared, and the balloon and title are drawn
		// there.
		setWillNotDraw( false );

        // touch
        mOnCustomTouchListener = new OnCustomTouchListener(this);
        // Touches reach this view through a static wrapper whose owner reference is cut in
        // onDetachedFromWindow.
        this.setOnTouchListener(mOnCustomTouchListener);
	    
	    _context = context;
	    
	    WindowManager activity  = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE) ;
	    Display dm = activity.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics() ;
        dm.getMetrics(displayMetrics);

		_densitydpi = (float)displayMetrics.densityDpi;
        // Scale relative to 320 dpi rather than the platform density: 320 dpi gives 1.0 and 480
        // dpi gives 1.5. All menu sizes scale by this factor.
        _density = _densitydpi / 320.0f;
        
        _mutl = new MenuUtils(_context, _density, _densitydpi );
        
        m_mores = new ArrayList<Object>();
        m_contexts = new ArrayList<UiContextMenuViewGroup>();
        // Label drawn to the left of a colour swatch when an item reports is_colorNormal.
        _normalstring = _context.getResources().getString(R.string.ContextMenu_NormalPrefix);
        
        m_titles = new ArrayList<String>();
        m_backButton = new ImageButton(context);
        m_backButton.setBackgroundResource(R.drawable.control_button_normal);
        m_backButton.setImageResource(R.drawable.menu_back);
        // Hidden until a nested level is entered; ShowActionMenu adds it as a child on every open.
        m_backButton.setVisibility(View.GONE);

		m_titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Title text is 90% of the item font, so at density 1.0 it is 27 px.
        m_titlePaint.setTextSize(FONT_SIZE * _density *0.9f);
		Paint.FontMetrics fm = m_titlePaint.getFontMetrics();
		// Title height is |top| + bottom of the font metrics, which covers the full ascent and
		// descent.
		m_titleRect.bottom = (int)(Math.abs(fm.top) + fm.bottom);
		m_titleBaseLinePos = (int)fm.bottom;
		m_titleSepWidth = (int)(4.0f * _density );
		m_titleSepBitmap = HoverCm.getRealSizeImage( R.drawable.menu_back_sep );


        // touch
        mOnCustomGestureListener = new OnCustomGestureListener(this);
        _scrollGesture  = new GestureDetector( context, mOnCustomGestureListener );
        m_balloonPath = new Path();
        m_balloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
        m_balloonPaint.setStyle(Paint.Style.FILL );
        m_balloonPaint.setColor(MenuUtils.ACT_BACK_COLOR );

		// -1 means no row limit and no pending scroll target.
		_maxVisibleItemCount = -1;
		_visibleItemIndex = -1;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Disposing the listeners makes them drop their reference to this view, so events arriving
		// after detach are ignored.
		super.onDetachedFromWindow();

		// タッチリスナ解放
		if( mOnCustomTouchListener != null )
		{
			this.setOnTouchListener( null );
			mOnCustomTouchListener.dispose();
			mOnCustomTouchListener = null;
		}
		if( mOnCustomGestureListener != null )
		{
			mOnCustomGestureListener.dispose();
			mOnCustomGestureListener = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the action menu is drawn by this view itself; context sections and the thumbnail
		// draw themselves as children.
		if( _viewState == ViewState.ACTIONOPEN ) {
			// The shadow paint goes first so the filled balloon covers its inner part.
			canvas.drawPath( m_balloonPath, _mutl._paintShadow );
			canvas.drawPath( m_balloonPath, m_balloonPaint );
			// The title and separator are drawn only at nested levels, where onLayout has computed
			// their areas.
			if( m_menuIndex > 0) {
				canvas.save();
				// Clipping cuts off long titles at the width that onLayout limited the title area
				// to.
				canvas.clipRect( m_titleArea );
				canvas.drawText( m_titles.get( m_menuIndex -1 ),
					m_titleArea.left,
					m_titleArea.bottom - m_titleBaseLinePos,
					m_titlePaint );
				canvas.restore();
				// The whole separator bitmap is stretched into the separator strip computed in
				// onLayout.
				_tempRect.set( 0, 0, m_titleSepBitmap.getWidth(), m_titleSepBitmap.getHeight() );
				canvas.drawBitmap( m_titleSepBitmap, _tempRect, m_titleSepArea, m_balloonPaint );
			}
		}
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Takes the full size offered and measures each child with the same specs. Item sizes come
    	// from their own onMeasure.
    	setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    	int count = this.getChildCount();
    	for(int i=0;i<count;i++) {
    		View child = getChildAt(i);
    		child.measure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// The bounds recorded here are later handed to _mutl by repositionFrame and showSubMenus.
		_displayArea.left = l;
		_displayArea.right = r;
		_displayArea.top = t;
		_displayArea.bottom = b;
		
		int count = this.getChildCount();
		if(count==0) {
			return;
		}
		
		for(int i=0;i<count;i++) {
    		View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int h = child.getMeasuredHeight();
            int w = child.getMeasuredWidth();
            int x=0,y=0;
			// The scroll view is laid out in one of two ways: as the action balloon when
			// ACTIONOPEN, otherwise as a context submenu at _menuPoint.
			if( child instanceof UiMenuScrollView ) {
				if( _viewState == ViewState.ACTIONOPEN ) {
					// sm and fm are the shadow and frame margins; both are added on each side of
					// the list.
					int sm = (int)_mutl.rv( MenuUtils.Def.ACT_SHADOW_M );
					int fm = (int)_mutl.rv( MenuUtils.Def.ACT_FRAME_M );
					int offset = 0;
					if( m_menuIndex > 0 ) {
						// At nested levels the list and frame are pushed down by the title band
						// height.
						offset = (int)_mutl.rv( MenuUtils.Def.ACT_SUB_TITLE_H );
					}
					// Small overlap of 2 units scaled by density, subtracted from the height and
					// added back at the list's bottom edge.
					int amari = (int)(2.0  * _density);
					Size size = _mutl.get_contextSubMenuGroupSize();
					// The list width from _mutl plus frame and shadow margins on both sides.
					int width = size.width + ( fm + sm ) + ( fm + sm );
					int itemCount = m_menus.get( m_menuIndex ).size();
					int h1 = 0;
					// With a row limit the height shrinks in proportion: a group height of 600
					// with 10 items and a limit of 4 gives 600*4/10 = 240. This assumes rows of
					// equal height.
					if( _maxVisibleItemCount > 0 && itemCount > _maxVisibleItemCount ) {
						h1 = size.height * _maxVisibleItemCount / itemCount;
					} else {
						h1 = size.height;
					}
					int height = h1 + ( fm + sm ) + ( fm + sm ) - amari;
					if( width > r ) {
						width = r;
					}
					// By default the balloon hangs below the anchor; MENU_UP puts its bottom just
					// above the anchor's top.
					int pointx = _anchor.centerX();
					int pointy = _anchor.bottom + (int)_mutl.rv( MenuUtils.Def.ACT_ANCHOR_SPACE );
					if( _menuDir == MenuDirection.MENU_UP ) {
						pointy = _anchor.top - (int)_mutl.rv( MenuUtils.Def.ACT_ANCHOR_SPACE ) - height;
					}
					// Clamped to the top of the view, and below to its bottom; the title offset is
					// added after this clamp.
					if( pointy < t ) {
						pointy = t;
					}
					int bottom =  pointy + height;
					if( bottom > b ) {
						bottom = b;
					}
					
					// Centred on the anchor, then pushed inside [0, r]. For example, an anchor
					// centre of 100 with width 300 gives left -50, which becomes 0.
					int left = pointx;
					left -= width /2 ;
					if( left + width > r ) {
						left = r - width;
					}
					if( left < 0 )
						left = 0;
					// The list sits inside the frame and shadow margins; the frame view gets the
					// full outer rect.
					child.layout( left + fm +sm, pointy + fm +sm + offset, left + width - ( fm + sm), bottom  - ( fm + sm) + amari + offset );
					_wakuView.layout( left, pointy+offset, left + width, bottom +offset);
					// The arrow tip follows the anchor's centre; the last flag is true only for
					// MENU_UP.
					_mutl.makeBalloonPath(m_balloonPath, left+fm, pointy+fm, left + width -fm, bottom-fm + offset, _anchor.centerX(), _menuDir == MenuDirection.MENU_DOWN ? false : true );
					if( offset > 0 ) {
						// back button
						int bm = (int)(_mutl.rv( MenuUtils.Def.ACT_BACK_M ) + sm);
						int bl = left + bm;
						int bt = pointy + bm ;
						int bw = (int)_mutl.rv( MenuUtils.Def.ACT_BACK_W ) ;
						int bh = (int)_mutl.rv( MenuUtils.Def.ACT_BACK_H ) ;
						m_backButton.layout( bl, bt, bl + bw, bt + bh );
						// The separator spans the balloon minus the shadow and lies below the back
						// button.
						m_titleSepArea.left = left + sm;
						m_titleSepArea.right = left + width - sm;
						m_titleSepArea.top = (int)(bt + bh + _mutl.rv( MenuUtils.Def.ACT_BACK_M ) + (m_titleSepWidth / 2));
						m_titleSepArea.bottom = m_titleSepArea.top + m_titleSepWidth;

						// title
						bt += (bh - m_titleRect.height() )/2;
						int tw = m_titleRect.width();
						// The title width is capped at the room left of the button, and the title
						// is then centred but never starts over the button. With width 400, bm 10,
						// bw 60, fm 5 and a 500 px title: tw = 315, tl = max(32, 65) = 65 from bl.
						tw = Math.min(tw, width - bm - bm - bw - fm);
						int tl = (width - bm - bm - tw)/2;
						tl = Math.max( tl, bw + fm );
						tl += bl;
						m_titleArea.set( tl,
								bt,
								tl+tw,
								bt + m_titleRect.height() );
					}
				} else {
					// Context submenu: placed at _menuPoint with the group size stored by
					// showSubMenus, then clamped into the view.
					Point point = _menuPoint;
					Size size = _mutl.get_contextSubMenuGroupSize();
					if( size.width > r ) {
						size.width = r;
					}
					int bottom = point.y + size.height;
					if( bottom > b ) {
						bottom = b;
					}
					int left = point.x;
					if( size.width + left > r ) {
						left = r - size.width;
					}
					if( left < 0 )
						left = 0;
					child.layout(  left, point.y, size.width + left , bottom  );
				}
			} else if( child instanceof UiContextMenuViewGroup ) {
				UiContextMenuViewGroup g = (UiContextMenuViewGroup)child;
				x = g.GetPoint().x;
				y = g.GetPoint().y;
				child.layout(x, y, x+w, y+h);
			} else if(child instanceof ThumbView) {
                // These values are overwritten by getGlobalVisibleRect; ThumbView.preLayout then
                // fills _tempRect2 from the view's visible rect.
                _tempRect.left = l;
                _tempRect.right = r;
	            _tempRect.top = t;
	            _tempRect.bottom = b;
                this.getGlobalVisibleRect(_tempRect);
		        ThumbView thumb = (ThumbView) child;
                thumb.preLayout( _tempRect2, _tempRect);
		        thumb.layout(_tempRect2.left, _tempRect2.top, _tempRect2.right, _tempRect2.bottom);
	        }
        }
		// The pending scroll target is applied only now, because item tops are known only after
		// layout. It is used once and then cleared.
		if( _visibleItemIndex >= 0 ) {
			View itemView = _menuContainer.getChildAt(_visibleItemIndex);
			_scrollView.scrollTo( 0, itemView.getTop() );
			_visibleItemIndex = -1;
		}
    }
	
	// アクションメニュー生成
	private int CreateMenu( ArrayList<UiMenuItem> menus, MenuEventListener listener, int nest, int index ) {
		for( int i=0; i<menus.size(); i++ ) {
			UiMenuItem item = menus.get(i);
			// Each kind maps to its own view type; tool, mode and version rows get no listener
			// from here.
			if(item.get_kind() == UiMenuItem.MenuKind.NORMAL) {
				MenuItemView menu = new MenuItemView(_context, item, nest, index, MMJUIMenuStyle.ACTION_NORMAL );
				menu.setMenuEventListener(listener);
				_menuContainer.addView(menu, index);
			} else if(item.get_kind() == UiMenuItem.MenuKind.UNDO_REDO_COMB){
				MenuItemView menu = new MenuItemView(_context, item, nest, index, MMJUIMenuStyle.UNDO_REDO_COMBO_MENU );
				menu.setMenuEventListener(listener);
				_menuContainer.addView(menu, index);

				NtEditorWindowController window = NtEditorWindowController.getInstance();
				NtCommandManager command = window.getCommandManager();
				// Dims undo/redo combo items whose command the command manager does not report as
				// enabled; notifyEnableCommand can undim them later.
				if( !command.isCommandSurelyEnabled((NtCommand)item.get_command() ) ){	// 無効化されたコマンドを検知する。
					menu.setAlpha(0.5f);
					menu.setEnabled(false);
				}
			} else if(item.get_kind() == UiMenuItem.MenuKind.TOOLS){
				UiMenuToolLayoutView view = new UiMenuToolLayoutView( _context, this, false );
				_menuContainer.addView(view, index);
			} else if(item.get_kind() == UiMenuItem.MenuKind.F_TOOLS) {
                UiMenuToolLayoutView view = new UiMenuToolLayoutView( _context, this, true );
                _menuContainer.addView(view, index);
			} else if(item.get_kind() == UiMenuItem.MenuKind.F_MODES) {
			    NtEditorWindowController window = NtEditorWindowController.getInstance();
                // Mode rows are skipped for read-only documents; continue also skips the index
                // increment, so later rows close the gap.
                if( false == window.getDocument().isReadOnly() ){
                    UiMenuModeLayoutView view = new UiMenuModeLayoutView( _context, this );
                    _menuContainer.addView( view, index );
                } else {
                    continue;
                }
			} else if(item.get_kind() == UiMenuItem.MenuKind.VERSION_INFO) {
                UiMenuVersionView view = new UiMenuVersionView( _context );
                _menuContainer.addView( view, index );
			} else if(item.get_kind() == UiMenuItem.MenuKind.CUSTOM_VIEW) {
				// Custom views are appended at the end of the container instead of at index.
				_menuContainer.addView( item.get_customView() );
			}
			index++;
		}
		return index;
	}

	// アクションメニュー表示
	public void ShowActionMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		View view,
		Rect anchor,
		MenuDirection dir )
	{
		// Only this overload records the anchor view; the call then goes to the full overload with
		// no close listener and no row limit.
		_anchorView = view;
		ShowActionMenu( menus, listener, null, anchor, dir, -1, -1 );
	}

	public void ShowActionMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		Rect anchor )
	{
		ShowActionMenu( menus, listener, anchor, MenuDirection.MENU_DOWN );
	}

	public void ShowActionMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		Rect anchor,
		MenuDirection dir) {
		ShowActionMenu( menus, listener, null, anchor, dir, -1, -1 );
	}
	
	public void ShowActionMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		Rect anchor,
		MenuDirection dir,
		int maxVisibleItemCount,
		int visibleItemIndex )
	{
		// Row limit and scroll target are passed through; the other overloads pass -1 for both.
		ShowActionMenu( menus, listener, null, anchor, dir, maxVisibleItemCount, visibleItemIndex );
	}
	
	public void ShowActionMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		MenuCloseEventListener closeListener,
		Rect anchor,
		MenuDirection dir,
		int maxVisibleItemCount,
		int visibleItemIndex )
	{
		// Resets the context id so a touch outside the balloon always schedules a close.
		_fxid = FxManagerDef.FxId.FXUIID_NON;
		_maxVisibleItemCount = maxVisibleItemCount;
		_visibleItemIndex = visibleItemIndex;
		_menuDir = dir;

		// CloseMenu sets _scrollView and _menuContainer to null when it removes children, so the
		// following checks usually create them again.
		if( _viewState != ViewState.CLOSE) {
			CloseMenu();
		}
		if( _scrollView == null ) {
			_scrollView = new UiMenuScrollView(_context);
			_scrollView.setLayoutParams(
				new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT ) );
		} else {
			_scrollView.removeAllViews();
		}
		if( m_menus == null ) {
			m_menus = new ArrayList<ArrayList<UiMenuItem>>();
		}
		// The level stack restarts with only the root list, added after CreateMenu.
		m_menus.clear();
		if( _wakuView == null ) {
			_wakuView = new UiMenuFrameView( _context );
			_wakuView.setBackgroundResource(R.drawable.menu_frame);
		}

		_scrollView.setBackgroundColor( Color.WHITE );
		if( _menuContainer == null ) {
			_menuContainer = new UiContextSubMenuContainer( _context, _mutl );
		} else {
			_menuContainer.removeAllViews();
		}
		
		// Action rows have no gap; context submenus use CTX_ITEM_MARGIN instead.
		_menuContainer.setItemMargin( 0 );
		_menuContainer.setMenuTypeAction(true);
		m_menuIndex=0;
		m_titles.clear();
		_menuEventListener = listener;
		_menuCloseEventListener = closeListener;
		// The listener reads _menuEventListener when clicked, so it always acts on the menu
		// currently shown.
		m_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chgBackMenu( _menuEventListener );
			}
		});
		m_mores.clear();
		CreateMenu( menus, listener, 0, 0 );
		m_menus.add( menus );
		_scrollView.addView(_menuContainer);
		_scrollView.setVisibility(View.VISIBLE);
		// Children are added in the order list, frame, back button; later children draw on top, so
		// the back button stays visible over the frame.
		_viewgroup.addView(_scrollView);
		_wakuView.setVisibility(View.VISIBLE);
		_viewgroup.addView( _wakuView );
		m_backButton.setVisibility( View.GONE );
		_viewgroup.addView( m_backButton );
		// アンカーの座標補正
	    Rect rc = new Rect();
	    // Converts the anchor from screen to view coordinates by modifying the caller's Rect. A
	    // view at global top 80 turns an anchor top of 200 into 120.
	    getGlobalVisibleRect( rc );
	    anchor.offset( -rc.left, -rc.top );
	    
	    _anchor = anchor;
		repositionFrame();
		// The state is set last; onLayout then lays the balloon out using ACTIONOPEN rules.
		_viewState = ViewState.ACTIONOPEN;
	}
	
	/**
	 * Stores the anchor's centre-bottom plus the anchor spacing in _menuPoint and gives _mutl the
	 * bounds from the last layout.
	 */
	void repositionFrame() {
		
		// アンカー座標のセット
		{
				_menuPoint.x = _anchor.centerX();
				_menuPoint.y = _anchor.bottom + (int)_mutl.rv( MenuUtils.Def.ACT_ANCHOR_SPACE );
		}
		
		// ディスプレイエリア
		_mutl.set_displayArea(_displayArea);
	}
	
	// アクションメニュー閉じる
	public boolean CloseMenu() {
		boolean ret = false;
		if( _viewgroup.getChildCount() > 0 ) {
			if( isThumbViewVisible() ) {
				_thumbview.setVisibility( GONE );
			}
			// Children are collected first and removed afterwards, because removing inside the
			// index loop would shift indexes and skip views. Tiny palette groups stay attached.
			ArrayList<View> views = new ArrayList<View>();
			for( int i = 0; i<  _viewgroup.getChildCount(); i++ ) {
				View child = _viewgroup.getChildAt( i );
				if( !(child instanceof UiTinyPalletViewGroup) ) {
					views.add( child );
				}
			}
			for( View view : views ) {
				_viewgroup.removeView( view );
			}
			
			views.clear();
			_menuDir = MenuDirection.MENU_DOWN;

			// Dropping these forces the next show to build a new container and scroll view.
			_menuContainer = null;
			_viewState  = ViewState.CLOSE;
			
			_scrollView = null;
			m_mores.clear();
			if( m_menus != null )
				m_menus.clear();
			setPush( false );
			
			// The close callback runs after the state is already CLOSE, then the editor controller
			// is told that popup visibility changed.
			if( _menuCloseEventListener != null )
				_menuCloseEventListener.onClose();
			ret = true;
			NtEditorWindowController.popupVisibleChanged();
		}
		
		return ret;
	}

	/**
	 * Updates items only while an action menu is open. Matching is by command identity, and
	 * enabled items return to full opacity while disabled ones drop to half.
	 */
	public void notifyEnableCommand(final NtCommand command, final boolean enabled ) {
		if( _viewState == ViewState.ACTIONOPEN &&
			m_menus != null && m_menus.size() >= 1 ) {
			// Runs on the UI thread; _menuContainer is checked again there because the menu may
			// have closed before the task runs.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					if( _menuContainer != null ) {
						for( int i=0; i<_menuContainer.getChildCount(); i++ ) {
							View view = _menuContainer.getChildAt( i );
							if( view instanceof MenuItemView ) {
								MenuItemView menu = (MenuItemView)view;
								Object ob =  menu.get_item().get_command();
								if( ob instanceof NtCommand ){
									NtCommand cmd = (NtCommand)ob;
									if( cmd == command ) {
										menu.setAlpha( enabled ? 1.0f : 0.5f );
										menu.setEnabled( enabled );
									}
								}
							}
						}
					}
				}
			});
		}
	}
	
	public void ShowContextMenu(
		FxManagerDef.FxId fxid,
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		Rect rect )
	{
		ShowContextMenu( fxid, menus, listener, null, rect );
	}
	
	public void ShowContextMenu(
		FxManagerDef.FxId fxid,
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		MenuCloseEventListener closeListener,
		Rect rect )
	{
		_fxid = fxid;
		// Draw-menu requests first expand the given items into a new list through FxManager; other
		// ids are shown as given.
		if( fxid == FxManagerDef.FxId.FXUIID_DRAW_MENU ) {
			ArrayList<UiMenuItem> cmenus = new ArrayList<>();
			FxManager.makeContextMenu( cmenus, fxid, menus );
			ShowContextMenuBody( cmenus, listener, closeListener, rect );
		} else {
			ShowContextMenuBody( menus, listener, closeListener, rect );
		}
	}

	public void ShowContextMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		Rect rect )
	{
		ShowContextMenu( menus, listener, null, rect );
	}
	
	public void ShowContextMenu(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		MenuCloseEventListener closeListener,
		Rect rect )
	{
		// The plain overloads clear any context id left by an earlier call.
		_fxid = FxManagerDef.FxId.FXUIID_NON;
		ShowContextMenuBody( menus, listener, closeListener, rect );
	}
	
	private void ShowContextMenuBody(
		ArrayList<UiMenuItem> menus,
		MenuEventListener listener,
		MenuCloseEventListener closeListener,
		Rect rect )
	{
		// A null or empty list returns before anything is closed or changed.
		if( menus == null || menus.size() == 0 )
		{
			return;
		}
    	
		if( _viewState != ViewState.CLOSE) {
			CloseMenu();
		}
		
		// Stores the caller's Rect itself; the offset below shifts it in place into view
		// coordinates.
		_anchor = rect;
		_menuEventListener = listener;
		_menuCloseEventListener = closeListener;
		m_currentIndex = 0;
		m_contexts.clear();
		// The display area is set to the current size here because composeMenu reads it before the
		// next layout.
		_displayArea.left = 0;
		_displayArea.top = 0;
		_displayArea.right = getWidth();
		_displayArea.bottom = getHeight();

		// アンカーの座標補正
	    Rect r = new Rect( 0, 0, 0, 0);
	    this.getGlobalVisibleRect( r );
	    _anchor.offset(-r.left, -r.top);
	    
	    // 表示フレームの位置調整
	    Rect arrowRect = new Rect();
	    arrowRect.left = 0;
		arrowRect.bottom = 0;
		arrowRect.right = (int)_mutl.ARROW_W;
		arrowRect.bottom  = (int)_mutl.ARROW_BODY_H;
		// minY is the lowest anchor top that still leaves room above for strip, arrow and spacing;
		// maxY is the highest anchor bottom that leaves the same room below.
		float minY = _displayArea.top + _mutl.CTX_HIGHT + _mutl.ARROW_H + _mutl.ARROW_SPACE;
		float maxY = _displayArea.bottom  - (_mutl.CTX_HIGHT + _mutl.ARROW_H + _mutl.ARROW_SPACE);
		// 上に余白がなく下に余白がある場合はタッチ領域の下部に表示
		if( minY > _anchor.top && _anchor.bottom < maxY )
			m_visibleDirection = MMJUIContextMenuArrowDirection.MMJUI_CONTEXTMENU_DIRECTION_UP;
		else
			m_visibleDirection = MMJUIContextMenuArrowDirection.MMJUI_CONTEXTMENU_DIRECTION_DOWN;
		
		// The arrow is centred on the anchor and clamped inside the display. With anchor centre 20
		// and arrow width 60 the left becomes max(-10, 0) = 0.
		arrowRect.left = Math.max( Math.min( (int)(_anchor.centerX() - _mutl.ARROW_W / 2), (int)(_displayArea.right - _mutl.ARROW_W) ), _displayArea.left);
		switch( m_visibleDirection ) {
			case MMJUI_CONTEXTMENU_DIRECTION_UP:
				// Arrow just below the anchor, raised by the image offset and never above 0.
				arrowRect.top = ( int )( _anchor.bottom - _mutl.ARROW_IMAGE_OFFSET_Y );
				if( arrowRect.top < 0 ) {
					arrowRect.top = 0;
				}
				break;
			default: {
				if( minY > _anchor.top ) {
					// 表示領域の中央に表示
					arrowRect.left = (int)( _displayArea.centerX() - _mutl.ARROW_W / 2 );
					arrowRect.top = (int)( _displayArea.centerY() - _mutl.ARROW_H );
				} else {
					arrowRect.top = ( int )( _anchor.top - _mutl.ARROW_H );
				}
			}
			break;
		}
		// The final size is fixed after the position switch, since both branches set only left and
		// top.
		arrowRect.right = arrowRect.left + (int)_mutl.ARROW_W;
		arrowRect.bottom = arrowRect.top + (int)_mutl.ARROW_H;
		_mutl.set_arrowRect( arrowRect );
		
		composeMenu( menus );
		
		// composeMenu leaves every section GONE; only the first one is shown here.
		UiContextMenuViewGroup g = m_contexts.get( m_currentIndex );
		g.setVisibility(View.VISIBLE);
		
		_viewState = ViewState.CONTEXTOPEN;

		NtEditorWindowController.popupVisibleChanged();
	}
	
	/**
	 * サムネイル表示
	 */
	public void ShowThumbView( final Rect rect, final String docId, final int parentViewWidth ) {
		// Any open menu is closed, and a new ThumbView is created on every call.
		if( _viewState != ViewState.CLOSE) {
			CloseMenu();
		}
		_thumbview = new ThumbView(_context, rect, docId, parentViewWidth);
		_thumbview.setVisibility(View.VISIBLE);
		_viewgroup.addView(_thumbview);
		_viewState = ViewState.THUMBVIEWOPEN;
	}
	
	private boolean ismobile() {
		return true;
	}

	// メニュー構築
	private void composeMenu(ArrayList<UiMenuItem> menuItems) {
		MMJUIMenuStyle style = MMJUIMenuStyle.CTX_NORMAL;
		if( menuItems != null ) {
			float moremenuwidth =  _mutl.CTX_MORE_WIDTH;
			float menuMargin = _mutl.CTX_MARGIN;
			if( ismobile() ) {
				// ismobile returns true, so the side margin is always 0.
				menuMargin  = 0;
			}

			// コンテキストメニュー配置
			ArrayList<ArrayList<MenuItemView>> secs = new ArrayList<>();
			ArrayList<MenuItemView> menus = new ArrayList<>();
			secs.add( menus );

			RectF displayArea = new RectF( _displayArea );
			float minY = _mutl.CTX_HIGHT + _mutl.ARROW_H + _mutl.ARROW_SPACE ;
			int total = 0;
			float maxWidth = displayArea.width() - 2 * menuMargin;

			for( int ni=0 ; ni < menuItems.size() ; ni++ ) {
				UiMenuItem item = menuItems.get(ni);
				MenuItemView menu = new MenuItemView( _context, item );
				menu.setMenuEventListener( this );
				int w = menu.desiredSizeByStyle( MMJUIMenuStyle.CTX_NORMAL );
				total += w;
				// A section is closed when the running width reaches maxWidth minus the more
				// width, unless this is the last item, it still fits under maxWidth and no split
				// has happened yet. With maxWidth 1000, more 100 and items of 300: after the third
				// item the total is 900; a fourth item follows, so a "more" item ends the section
				// and the third item starts the next one with total 300.
				if( total >= maxWidth - moremenuwidth && ( ni + 1 != menuItems.size() || total >= maxWidth || secs.size() > 1 ) ) {
					total = w;
					MenuItemView more = new MenuItemView(_context,null);
					more.setMenuEventListener( this );
					m_mores.add(more);
					menus.add( more );
					menus = new ArrayList<>();
					secs.add( menus );
				}
				menus.add( menu );
			}
			// アクションメニューのイテムごとのwidthで最大を取得する
			int maxw=0;
			if( secs.size() > 1 )
			{
				// The last section also gets a "more" item, so tapping it wraps around to the
				// first section.
				MenuItemView more = new MenuItemView(_context,null);
				more.setMenuEventListener( this );
				m_mores.add(more);
				menus.add( more );

				for( int ix=0; ix<secs.size(); ix++ ) {
					menus = secs.get(ix);
					float x = 0;
					int count = menus.size();
					for( int iy=0; iy<count; iy++ ) {
						MenuItemView menu = menus.get(iy);
						int w = menu.get_realrect().width();
						x += w;
					}
					// 1つでも小さい時は、横幅をスライドした分だけ最小値に合わせる
					if( maxw > x ) {
						maxw = (int)x;
					}
				}
			}
			
			m_contextcount = secs.size();
			for( int ix=0; ix<secs.size(); ix++ ) {
				UiContextMenuViewGroup secView = new UiContextMenuViewGroup( _context, _mutl );
				menus = secs.get(ix);
				float x = 0;
				int count = menus.size();
				for( int iy=0; iy<count; iy++ ) {
					MenuItemView menu = menus.get(iy);
					int w = menu.get_realrect().width();
					// set_left shifts the item's rect by x, turning it into the item's offset
					// inside its section.
					menu.set_left( (int)x);
					x += w;
					if( iy == 0 ) { // 横向き
						// A single item is rounded on both sides; otherwise the first is
						// left-rounded, the last is right-rounded or drawn as a "more" item, and
						// the middle ones are plain.
						if( iy == count -1 ) {
							style = MMJUIMenuStyle.CTX_BOTH_ROUND;
						} else {
							style = MMJUIMenuStyle.CTX_LEFT_ROUND;
						}
					} else if ( iy == count -1 ) {
						if( menu.isMore() ) {
							style = MMJUIMenuStyle.CTX_MORE;
						} else {
							style = MMJUIMenuStyle.CTX_RIGHT_ROUND;
						}
					} else {
						style = MMJUIMenuStyle.CTX_NORMAL;
					}
					
					menu.layoutByStyle( style );
					secView.addView(menu);
				}

				// コンテキストメニューの表示座標を決める
				Point point = new Point(0, 0);
				Size  size = new Size( (int)x, (int)_mutl.CTX_HIGHT );
				if( maxw != 0 ) {
					point.x =  (int)Math.max( Math.min( _anchor.centerX() - maxw/2 , displayArea.right - maxw - menuMargin), menuMargin);
					point.x += maxw - size.width;
				} else {
					// Centred on the anchor and clamped to the margins. Anchor centre 50, width
					// 400, right edge 1080: min(-150, 680) = -150, which becomes 0.
					point.x = (int)Math.max( Math.min( _anchor.centerX() - size.width / 2 , displayArea.right - size.width - menuMargin), menuMargin);
				}

				float arrow_area_h = _mutl.ARROW_H + _mutl.ARROW_SPACE;

				// Vertical placement follows the direction chosen in ShowContextMenuBody, leaving
				// room for the arrow between strip and anchor.
				switch( m_visibleDirection ) {
					case MMJUI_CONTEXTMENU_DIRECTION_UP:
						point.y = (int)( _anchor.bottom + arrow_area_h );
						break;
					default: {
						if( minY > _anchor.top ) {
							point.x = (int)( displayArea.centerX() - size.width / 2 );
							point.y = (int)( displayArea.centerY() - size.height - arrow_area_h );
						} else {
							point.y = _anchor.top - size.height - (int)arrow_area_h;
						}
					}
				}
				// Negative y is clamped to the top edge.
				if( point.y < 0 ) {
					point.y = 0;
				}
				// The anchor's centre is passed with the point so the section can place its arrow
				// under the anchor.
				secView.SetPoint(point.x, point.y, _anchor.centerX());
				secView.SetSize( (int)x, (int)_mutl.CTX_HIGHT );
				secView.SetEtc();
				// Sections start hidden; ShowContextMenuBody reveals the first and showMore cycles
				// them.
				secView.setVisibility(View.GONE);
				_viewgroup.addView(secView);
				m_contexts.add( secView );
			}
		}
	}
	/**
	 * One menu row or strip cell. It draws cached normal or pressed bitmaps plus caption,
	 * subtitle, colour swatch and divider, and turns touches into selections. The two-argument
	 * constructor makes context-strip cells, including "more" cells with a null item; the others
	 * make action and submenu rows.
	 */
	public class MenuItemView extends View implements View.OnTouchListener
    {
		/**
		 * Pressed and released backgrounds, rebuilt on every layout; both are null if creation
		 * failed.
		 */
		private Bitmap                _normal;
        private Bitmap                _push;

    	/**
    	 * True only for context-strip cells, which keep their constructor rect and report taps
    	 * with view and item instead of command and options.
    	 */
    	private boolean               isContextMenu = false;
		private boolean               _ispush = false;
		private boolean               _ispush_inside = false;
		/**
		 * Size of a context cell, shifted by set_left to its x inside the section; other items
		 * replace it with their laid-out bounds.
		 */
		private Rect                  _realrect = new Rect();
		private RectF                 _tmpRect = new RectF();
		private MenuEventListener     _menuEventListener = null;

        private UiMenuItem            _item;
        private MMJUIMenuStyle        _style;
	    private int                   _layouttextleft;
	    private int					  _layoutwidth;
	    private int					  _layoutheight;

    	public  MenuItemView(Context context, UiMenuItem item) {
    		super(context);
			setOnTouchListener(this);
    		_item = item;

    		_style = MMJUIMenuStyle.CTX_NORMAL;
    		// A null item is a "more" cell; otherwise a missing caption is loaded from its
    		// resource id, with a fixed placeholder if the resource is missing.
    		if( _item == null ) {
    			_style = MMJUIMenuStyle.CTX_MORE;
    		} else {
				if(_item.get_caption() == null) {
					Resources res = _context.getResources();
					try {
						_item.set_caption(res.getString(_item.get_captionid()));
					} catch(Resources.NotFoundException e) {
						_item.set_caption("文字列がない？");
					}
				}
    		}
    		
    		// Text position and size come from _mutl for the chosen style and stay fixed after
    		// construction.
    		_layouttextleft = _mutl.getTextLayoutLeftPos(_item, _style);
    		_layoutwidth = _mutl.getItemW(_item, _style);
    		_layoutheight = _mutl.getItemH(_style);
    		_realrect.left = 0;
    		_realrect.top = 0;
    		_realrect.right = _layoutwidth;
    		_realrect.bottom = _layoutheight;
    		isContextMenu = true;
        }
    	public  MenuItemView(Context context, UiMenuItem item, int nest, int index, MMJUIMenuStyle style ) {
    		super(context);
			setOnTouchListener(this);
    		_item = item;
    		_style = style;
			// Submenu parents get the submenu-parent style; nest above 0 overrides this with the
			// submenu-row style below.
			if( _item.get_command() == PopupCommand.SUBMENU ){
				_style = MMJUIMenuStyle.ACTION_HASSUBMENUS;
			}
    		
    		// CmdではなくlangのcaptionIDから名称取得
			if(_item.get_caption() == null && _item.get_captionid() != 0) {
				Resources res = _context.getResources();
				_item.set_caption(res.getString(_item.get_captionid()));
			}
			
			if(nest>0) {
				// サブメニュー
				_style = MMJUIMenuStyle.ACTION_SUBMENU;
			}
			_layouttextleft = _mutl.getTextLayoutLeftPos(_item, _style);
			_layoutheight = _mutl.getItemH( _style );
			_layoutwidth = _mutl.getItemW( item, _style);
			// Minimum width in dp: 140 for the undo/redo combo, 250 for the rest. The check uses
			// the style argument, not the adjusted _style.
			int minw = (int)CmUtils.dipToPx( style==MMJUIMenuStyle.UNDO_REDO_COMBO_MENU ? 140 : 250 );
			if(_layoutwidth < minw) _layoutwidth = minw;
        }
    	
    	public MenuItemView(Context context, UiMenuItem item, MMJUIMenuStyle style, int index) {
    		super(context);
			setOnTouchListener(this);
    		_item = item;
    		_style = style;
			
    		// CmdではなくlangのcaptionIDから名称取得
			if(_item.get_caption() == null ) {
				Resources res = _context.getResources();
				_item.set_caption(res.getString(_item.get_captionid()));
			}
			_layouttextleft = _mutl.getTextLayoutLeftPos(_item, _style);
			_layoutwidth = _mutl.getItemW(_item, _style);
			_layoutheight = _mutl.getItemH( _style );
			// Context-submenu rows are at least 140 dp wide.
			int minw = (int)CmUtils.dipToPx( 140 );
			if(_layoutwidth < minw) _layoutwidth = minw; // コンテキストメニュー用は幅を定義する

    	}

        public UiMenuItem get_item() {
			return _item;
		}
		public void setMenuEventListener( MenuEventListener listener ) {
			_menuEventListener = listener;
		}

    	// スタイル変更
    	public void layoutByStyle( MMJUIMenuStyle style ) {
    		_style = style;
    	}
    	
    	public boolean isMore() {
    		return _style == MMJUIMenuStyle.CTX_MORE;
    	}
    	
    	/**
    	 * Width this item would have in the given style; composeMenu uses it to decide where
    	 * sections break.
    	 */
    	public int desiredSizeByStyle( MMJUIMenuStyle style ) {
    		return _mutl.getItemW( _item, style );
    	}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setAntiAlias( true );
			// The background bitmap is drawn only when both states exist, chosen by whether the
			// finger is still inside the item.
			if( _normal != null  && _push != null ) {
				Bitmap bitmap = _normal;
				if( _ispush_inside ) {
					bitmap = _push;
				}
                canvas.drawBitmap( bitmap, 0.0f, 0.0f, paint );
			}
			if( _item != null ) {
				String title = _item.get_caption();
				if( title != null ) {
					float x = _layouttextleft;
					// Baseline roughly centred: height 88 with a 30 px font gives (88 + 30 - 8) /
					// 2 = 55.
					float y = ( _realrect.height() + FONT_SIZE * _density  - 8.0f ) / 2.0f;
					paint.setTextSize( FONT_SIZE * _density );
					// Action styles get black text, while context styles get white text on their
					// own background.
					if( MenuUtils.isActionMenuColor( _style ) == false ) {
						paint.setColor( Color.WHITE );
					} else {
						paint.setColor( Color.BLACK );
					}
					canvas.drawText(
						title,
						x,
						y,
						paint );
				}
				String sub = _item.get_subTitle();
				if( sub != null ) {
					float y = ( _realrect.height() + FONT_SIZE * _density  - 8.0f ) / 2.0f;
					paint.setTextSize( FONT_SIZE * _density );
					paint.setColor( Color.WHITE );
					// The subtitle is right-aligned, inset by the title margin scaled by density.
					float x = _realrect.right - paint.measureText( sub ) - MenuUtils.MNU_TITLE_MARGIN_R * _density;
					canvas.drawText(
						sub,
						x,
						y,
						paint );
				}
				if( _item.is_colorEnable() ) {
					int color = _item.get_Color();
					RectF r = _tmpRect;
					// The swatch sits at the right edge and covers the middle half vertically:
					// height 88 gives top 22 and bottom 66.
					r.right = _realrect.right - MenuUtils.MNU_TITLE_MARGIN_R * _density;
					r.left = r.right - _mutl.COLOR_WIDTH ;
					r.top = _realrect.height() / 4 ;
					r.bottom = _realrect.bottom - r.top ;
					float ew = 4;
					float eh = ew;
					paint.setColor( color );
					canvas.drawRoundRect( r, ew, eh, paint );
					if( _item.is_colorNormal() ) {
						float y = ( _realrect.height() + FONT_SIZE * _density  - 8.0f ) / 2.0f;
						paint.setTextSize( FONT_SIZE * _density );
						paint.setColor( Color.WHITE );
						// The label sits to the left of the swatch, separated by _mutl.SPACE.
						float x = r.left - paint.measureText( _normalstring ) - _mutl.SPACE;
						canvas.drawText(
							_normalstring,
							x,
							y,
							paint );
					}
				}
				// Action rows get a light bottom divider; left-rounded and plain context cells get
				// a darker divider on their right edge.
				if( MenuUtils.isActionMenuColor( _style ) ) {
					float w = 2.0f * _density;
					paint.setColor( Color.argb( 255, 210, 210, 210) );
					paint.setStrokeWidth( w );
					canvas.drawLine( 0, _realrect.bottom - w, _realrect.right, _realrect.bottom - w, paint );
				} else if( _style == MMJUIMenuStyle.CTX_LEFT_ROUND ||
					_style == MMJUIMenuStyle.CTX_NORMAL ) {
					float w = 2.0f * _density;
					paint.setColor( Color.argb( 255, 104, 112, 124) );
					paint.setStrokeWidth( w );
					canvas.drawLine( _realrect.width() - w, 0, _realrect.width() - w, _realrect.bottom, paint );
				}
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	// The size is fixed from the constructor regardless of the parent's specs.
	    	setMeasuredDimension(_layoutwidth, _layoutheight);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Context cells keep the rect built in the constructor and set_left; other items adopt
			// the bounds they were given.
			if(!isContextMenu) {
				_realrect.left = 0;
				_realrect.top = 0;
				_realrect.right = right - left;
				_realrect.bottom = bottom - top;
			}
			
			updateImage();
		}
		
		void updateImage() {
			float w = _realrect.width();
			float h = _realrect.height();
			// Width converted to 320-dpi units, so 450 px at density 1.5 gives 300; the matching
			// height unit depends on the style.
			int vw = (int)(w / _density);
			int vh = MenuUtils.CTX_H;
			if( _style == MMJUIMenuStyle.CTX_SUBMENU ) {
				vh = MenuUtils.SMNU_H;
			} else if( _style == MMJUIMenuStyle.ACTION_SUBMENU ||
				_style == MMJUIMenuStyle.ACTION_NORMAL ||
				_style == MMJUIMenuStyle.ACTION_HASSUBMENUS ) {
				vh = MenuUtils.MNU_H;
			}
            try {
                _normal = _mutl.CreateBitmapImage2(_item, _style, Math.round(w), Math.round(h), vw, vh, false, false);
                _push   = _mutl.CreateBitmapImage2(_item, _style, Math.round(w), Math.round(h), vw, vh, false, true );
            } catch(Exception e) {
                _normal = null;
                _push = null;
            }
		}

    	// RealRect
    	public Rect get_realrect() {
			return _realrect;
		}
		public void set_realrect(Rect _realrect) {
			this._realrect.set(_realrect);
		}
		/**
		 * Adds to the current position rather than setting it, so repeated calls accumulate.
		 */
		public void set_left( int x ) {
			_realrect.left += x;
			_realrect.right += x;
		}
    	
		@Override
		public boolean onTouch(View view, MotionEvent event) {
    		int x = (int)event.getX();
    		int y = (int)event.getY();
			 
			switch(event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			{
				if(_ispush) {
					clearState();
				}
			}
				break;
				
			case MotionEvent.ACTION_UP:
			{
				CmTaskManager.getInstance().touch();

				// A selection happens only if the press began here and the finger is still inside.
				if(_ispush && _ispush_inside==true) {
					_ispush = false;
					if( MenuUtils.isActionMenuColor( _style ) ) {
						setBackgroundColor( 0 );
					}
					_viewgroup.setPush( false );
					playSoundEffect( SoundEffectConstants.CLICK );
					if(isContextMenu) {
						// Cells with submenus stay highlighted while their submenu is shown;
						// "more" and plain cells are released.
						if( _item == null || _item.is_haveSubMenu() == false ) {
							_ispush_inside = false;
						}
						if( _menuEventListener != null ) {
							_menuEventListener.onSelect( this, _item, null );
						}
						invalidate();
					} else {
						_ispush_inside = false;
						// Submenu navigation rebuilds the list in place. Any other command closes
						// the menu first, except for the undo/redo combo, which stays open, and is
						// then passed on with its options.
						if( _item != null && _item.get_command() == PopupCommand.SUBMENU ) {
							chgNextMenu( _item.get_menus(), _menuEventListener, _item.get_caption() );
						} else if( _item != null && _item.get_command() == PopupCommand.SUBMENU_BACK ) {
							chgBackMenu( _menuEventListener );
						} else {
							if( _menuEventListener != null ) {
								if( _style != MMJUIMenuStyle.UNDO_REDO_COMBO_MENU ){
									_viewgroup.CloseMenu();
								}
								_menuEventListener.onSelect( null, _item.get_command(), _item.get_options() );
							}
						}
					}
				} else {
					if( _ispush ) {
						clearState();
					}
				}
			}
				break;

			case MotionEvent.ACTION_DOWN:
			{
				CmTaskManager.getInstance().touch();
				// A press starts only if no other item holds the shared press flag.
				if( _viewgroup.isPush() == false ) {
					_viewgroup.setPush(true);
					_ispush = true;
					_ispush_inside = true;
					if( MenuUtils.isActionMenuColor( _style ) ) {
						setBackgroundColor( Color.argb( 255, 217, 217, 217) );
					}
					invalidate();
				}
			}
			break;

			case MotionEvent.ACTION_MOVE:
				// タッチ領域にポイントを作った場合
				if(_ispush) {
					// Leaving the bounds drops the highlight and entering them restores it; both
					// edges count as inside.
					if(x < 0 || y < 0 || view.getWidth() <x || view.getHeight() <y) {
						_ispush_inside = false;
						if( MenuUtils.isActionMenuColor( _style ) ) {
							setBackgroundColor( 0 );
						}
						invalidate();
					}
					if(x >= 0 && y >= 0 && view.getWidth() >= x && view.getHeight() >= y) {
						_ispush_inside = true;
						if( MenuUtils.isActionMenuColor( _style ) ) {
							setBackgroundColor( Color.argb( 255, 217, 217, 217) );
						}
						invalidate();
					}
				}
				break;
				
			default:
				break;
			}
			return true;
		}
		public UiMenuItem GetMenuItem() {
			return _item;
		}
		public MMJUIMenuStyle get_style() {
			return _style;
		}
		public void set_style(MMJUIMenuStyle _style) {
			this._style = _style;
		}
		public boolean is_ispush() {
			return _ispush;
		}
    	/**
    	 * Does nothing unless pressed; otherwise resets both flags, releases the shared press and
    	 * clears the highlight.
    	 */
    	public void clearState() {
    		if(_ispush) {
    			_ispush = false;
    			_ispush_inside = false;
    			_viewgroup.setPush( false );
    			setBackgroundColor( 0 );
				invalidate();
			}
    	}
    }

	@Override
	public void onSelect(View view, Object obj, Object options ) {
		if( _viewState == ViewState.CONTEXTOPEN ) {
			UiMenuItem _item = (UiMenuItem)obj;
			if( _item == null ) {
				// Before switching sections, the open submenu is hidden and its parent's highlight
				// flag is cleared.
				if( _beforSubMenu != null ) {
					_beforSubMenu._ispush_inside = false;
					if( _scrollView != null ) {
						_scrollView.setVisibility( View.GONE );
					}
					_beforSubMenu =  null;
				}
				showMore();
			} else {
				if( _item.is_haveSubMenu() ) {
					MenuItemView next = (MenuItemView)view;
					// Tapping the parent whose submenu is already open changes nothing; a
					// different parent removes the old one's highlight first.
					if( _beforSubMenu != next ) {
						if( _beforSubMenu != null ) {
							this.setBackgroundColor(Color.TRANSPARENT);
							_beforSubMenu._ispush_inside = false;
							_beforSubMenu.invalidate();
						}
						_beforSubMenu = next;
						// Context menu exdiff時、サブメニューに変わる
						showSubMenus( next, _item );
					}
				} else {
					if( _menuEventListener != null ) {
						// The close happens only when a listener exists; without one the menu
						// stays open.
						_menuEventListener.onSelect(this, _item.get_command(), _item.get_options() );
						CloseMenu();
					}
				}
			}
		}
	}
	
	public void showMore() {
		UiContextMenuViewGroup currView = m_contexts.get(m_currentIndex);
		// Advances cyclically: with 3 sections, index 2 wraps to 0. The next section is shown
		// before the current one is hidden.
		m_currentIndex = ++m_currentIndex % m_contextcount;
		m_contexts.get(m_currentIndex).setVisibility( View.VISIBLE );
		currView.setVisibility( View.GONE );
	}
	
	/**
	 * Fills _menuContainer with the parent's submenu rows, computes their size and position,
	 * stores them in _mutl and _menuPoint, and shows the scroll view for onLayout to place.
	 */
	void showSubMenus( MenuItemView parent, UiMenuItem parentItem ) {

		// サブメニュー表示
		if( _menuContainer == null ) {
			_menuContainer = new UiContextSubMenuContainer( _context, _mutl );
		} else {
			_menuContainer.removeAllViews();
		}
		float ml = _mutl.rv( MenuUtils.Def.CTX_SUB_M_L );
		float sp = _mutl.rv( MenuUtils.Def.CTX_ITEM_MARGIN );
		_menuContainer.setItemMargin( (int)sp );
		_menuContainer.setMenuTypeAction( false );
		
		Rect displayArea = _displayArea;
		
		float maxWidth = 0;
		// The parent cell's rect is offset by its section's body point, giving the cell in this
		// view's coordinates.
		Rect rect = new Rect( parent.get_realrect() );
		UiContextMenuViewGroup g = (UiContextMenuViewGroup)parent.getParent();
		Point gp = g.GetBodyPoint();
		rect.offset(gp.x, gp.y);

		ArrayList<UiMenuItem> submenus = parentItem.get_menus();
		if( submenus != null )
		{
			for( int ni=0; ni<submenus.size(); ni++ ) {
				MenuItemView menu = new MenuItemView( _context, submenus.get(ni), MMJUIMenuStyle.CTX_SUBMENU, ni);
				// Submenu rows get the caller's listener, not this view, so their taps close the
				// menu and pass the command on directly.
				menu.setMenuEventListener( _menuEventListener );
				_menuContainer.addView(menu);
				int w = _mutl.getItemW(menu._item, menu._style);
				if( maxWidth < w ) {
					maxWidth = w;
				}
			}
			
			float width = maxWidth + 2 * ml;
			// Rows plus gaps plus margins: 3 rows of 80 with gap 4 and margin 10 give 3*84 + 20 -
			// 4 = 268.
			float height = submenus.size() * ( _mutl.CTX_SUB_HIGHT + sp ) + 2 * ml - sp;
			// Aligned with the parent cell's left edge minus the margin, then clamped inside the
			// display area.
			float x = Math.max( Math.min( rect.left - ml, displayArea.right  - width ), displayArea.left );
			float y = Math.max( Math.min( rect.top + _mutl.CTX_HIGHT + _mutl.CTX_SUB_SPACE - ml, displayArea.bottom -  height ), displayArea.top );
			// If the list placed below the strip would overlap the parent cell, it is placed above
			// the cell instead.
			if( y < rect.bottom && y + height > rect.top ) {
				y = Math.max( Math.min( rect.top - height - _mutl.CTX_SUB_SPACE, displayArea.bottom -  height ), displayArea.top );
			}
			_mutl.set_contextSubMenuItemSize(new Size((int)width, (int)_mutl.CTX_SUB_HIGHT));
			_mutl.set_contextSubMenuGroupSize((int)width, (int)height);

			_menuPoint.set( (int)x, (int)y );
			_mutl.set_displayArea( displayArea );
			
			// A new scroll view is attached here; one that already exists is reused and emptied.
			if( _scrollView == null ) {
				_scrollView = new UiMenuScrollView(_context);
				_viewgroup.addView(_scrollView);
			} else {
				_scrollView.removeAllViews();
			}
			_scrollView.addView(_menuContainer);
			_scrollView.setVisibility(View.VISIBLE);
		}
	}
	void hideSubMenus() {
		if( _scrollView  != null ) {
			_scrollView.setVisibility(View.GONE);
		}
	}
    private static class OnCustomGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Owner reference, cleared by dispose so the listener no longer acts on a detached view.
		 */
		CustomMenuView mOwner;
		OnCustomGestureListener( CustomMenuView owner ){
			mOwner = owner;
		}
		void dispose() {
			mOwner = null;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			super.onDown( e );
			// Returning true on down lets the detector go on to report scrolls.
			return mOwner != null;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if( mOwner != null ) {
				// A scroll releases any pressed row, so dragging the list never ends in a
				// selection.
				if( mOwner._menuContainer != null ) {
					for(int i=0; i<mOwner._menuContainer.getChildCount(); i++) {
						MenuItemView menu = (MenuItemView)mOwner._menuContainer.getChildAt(i);
						if(menu._ispush) {
							menu.clearState();
						}
					}
				}
			}
			return super.onScroll( e1,  e2, distanceX, distanceY );
		}
	};

	private static class OnCustomTouchListener implements View.OnTouchListener {

		CustomMenuView			mOwner;
		OnCustomTouchListener( CustomMenuView owner ){
			mOwner = owner;
		}
		void dispose(){
			mOwner = null;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Forwards to the owner until disposed; afterwards touches are left unhandled.
			return mOwner != null ? mOwner.onTouch(view, event) : false;
		}
	}

    private boolean onTouch(View view, MotionEvent event) {
    	boolean handled = false;
    	if(_viewState != ViewState.CLOSE) {
	    	// Action and thumbnail states consume the touch, while context and guidance states let
	    	// it reach the views below.
	    	if( _viewState != ViewState.CONTEXTOPEN && _viewState != ViewState.GUIDANCEMESSAGEVIEWOPEN) {
	        	// 下位への伝播を防ぐ
	    		handled = true;
	        }
	    	if( _viewState == ViewState.ACTIONOPEN) {
	    		int x = (int)event.getX();
	    		int y = (int)event.getY();
	    		RectF bounds = new RectF();
	    		m_balloonPath.computeBounds(bounds, false);
	    		// Taps inside the balloon's bounding box are consumed without closing the menu.
	    		if( bounds.contains( x, y) ) {
					return true;
				}
			}
			if( _fxid != FxManagerDef.FxId.FXUIID_JUMP_LOCATION_ADD ) {
				// Any other touch closes the menu after 100 ms, except for context menus opened
				// with the jump-location-add id.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CloseMenu();
					}
				}, 100);
			}
       }
       return handled;
    }
    
    /**
     * Pops one level: the parent list is rebuilt, the top list and title are dropped, and the back
     * button is hidden again at the root or the title width is re-measured.
     */
    void chgBackMenu( MenuEventListener listener ) {
    	if( m_menuIndex > 0 ) {
    		m_titles.remove( m_menuIndex -1 );
	    	_menuContainer.removeAllViews();
    		ArrayList<UiMenuItem> menus = m_menus.get( m_menuIndex - 1 );
    		CreateMenu( menus, listener, m_menuIndex-1, 0 );
    		m_menus.remove( m_menuIndex );
    		m_menuIndex--;
    		if( m_menuIndex == 0)
    			m_backButton.setVisibility( View.GONE );
    		else
    			m_titleRect.right = (int)m_titlePaint.measureText( m_titles.get( m_menuIndex -1 ) );
    		invalidate();
    	}
    }
    
    /**
     * Pushes a level. The title is stored before the depth grows, so index m_menuIndex - 1 already
     * points at it when it is measured.
     */
    void chgNextMenu( ArrayList<UiMenuItem> menus, MenuEventListener listener, String title ) {

		m_titles.add( title );
    	_menuContainer.removeAllViews();
		CreateMenu( menus, listener, m_menuIndex+1, 0 );
		m_menus.add( menus );
		m_menuIndex++;
		m_backButton.setVisibility( View.VISIBLE );
		m_titleRect.right = (int)m_titlePaint.measureText( m_titles.get( m_menuIndex -1 ) );
		invalidate();
	}

	public boolean isCurrentPopupVisible() {
		// True only for the context strip; action menus and the thumbnail do not count.
		return _viewState == ViewState.CONTEXTOPEN;
	}
	
    public boolean isPush(){
    	return _menuPush; }
	public void setPush(boolean _push) {
		this._menuPush = _push;
	}
	
    public boolean isThumbViewVisible() {
    	return _viewState ==  ViewState.THUMBVIEWOPEN;
    }

	public void cancelAllMenus() {
		// Same as CloseMenu, without its result.
		CloseMenu();
	}
	
	public ThumbView getThumbView() {
		return _thumbview;
	}

	public View getAnchorView(){
		return _anchorView;
	}
}
