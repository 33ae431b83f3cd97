/*
 * Lets the user place an image on a scaled page: it draws the page with a drop shadow, the rotated
 * image, a dashed frame and eight bitmap handles, and turns touch drags into moves or
 * aspect-locked resizes of the frame. The frame is built from the owner's offsetX, offsetY, scale
 * and orientation in layoutPDFView. Drags edit _maskRect, which aliases m_rubberBandRect after
 * initDimension. Every handle recalculation ends in setResult, which writes the placement back to
 * the owner in page units. setParentInfo must be called before the first layout or draw, because
 * both read the owner.
 */
package com.zenvitec.un.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.ui.dialog.PDFLocation;

/**
 * PDF貼込み位置指定：UIビュークラス
 */
public class UnPDFLocationContentView extends View {

	// パラメータ
	private final int _handleDiameterDP = 15;		// drawable上での四隅コントロールのサイズ（dp指定）
	private final int _midHandleDiameterDP = 12;	// drawable上での各辺コントロールのサイズ（dp指定)
	private final int _handleOffsetDP = 6;			// コントロールを矩形の外側へずらす量（dp指定）
	/**
	 * Pixel sizes computed in init as the dp value times density and truncated to int; for example
	 * 15dp at density 2.0 gives 30px.
	 */
	private int _handleDiameter;			// 実際のサイズ
	private int _midHandleDiameter;			// 実際のサイズ
	private int _handleOffset;				// 実際のサイズ
	
	/**
	 * Width and height of the frame as laid out by layoutPDFView (already swapped when sideways);
	 * every resize case uses their ratio to keep the frame's aspect fixed.
	 */
	private float _pdfAppearWidth;			// 貼り込む画像サイズ
	private float _pdfAppearHeight;
	
	// ドキュメント属性
	PDFLocation	m_ownerViewController;	/**< このビューの親となるPDFLocation(興味があるのはページサイズ等) */

	// UI共通
	/**  実機スケーリング */
	float _density = CmUtils.getDisplayMetrics().density;

	// レイアウト
	/**  ページ用紙の表示サイズ */
	RectF m_scaledPaperRect;
	/** ページ用紙の拡大率 */
	float m_paperScale;
	/** ゴムバンドの矩形 */
	RectF m_rubberBandRect;		// filled at layoutSubViews
	
	/** ゴムバンドの最小サイズ */
	SizeF m_rubberBandMinSize;
	
	// パラメータタイプ固有
	RectF _maskRect;					/**< 画像差込み位置範囲 */
	
	
	// コントロール領域
	//   ４隅のサイズ大コントロール領域
	private final int LT = 0;
	/**
	 * Indices into _handleRects; indexToBits and moveHandle depend on this exact numbering.
	 */
	private final int RT = 1;
	private final int LB = 2;
	private final int RB = 3;
	//   辺のサイズ大コントロール領域
	private final int LM = 4;
	private final int TM = 5;
	private final int RM = 6;
	private final int BM = 7;
	/**
	 * Groups of handle indices that are repainted together through invalidateHandles while a drag
	 * changes the edge the array is named after.
	 */
	private final int[] Lefts   = new int[]{LT, LB, LM, TM, BM };
	private final int[] Rights  = new int[]{RT, RB, LM, TM, BM };
	private final int[] Tops    = new int[]{LT, RT, TM, RM, LM };
	private final int[] Bottoms = new int[]{LB, RB, BM, RM, LM };
	
	/**
	 * Edge flags combined in the gesture listener's drag state: a corner carries two bits and a
	 * mid-edge handle carries one.
	 */
	private final int LBit = 1;
	private final int RBit = 2;
	private final int TBit = 4;
	private final int BBit = 8;

	/**
	 * Slots are filled with RectF objects in init, and calcHandleRects rewrites them in place, so
	 * the array itself is never replaced.
	 */
	private RectF[] _handleRects = new RectF[8];		// 変形コントロール（４隅と４辺中央）の矩形座標

	
	/**
	 * Rounds outward (floor for left and top, ceil for right and bottom) so a fractional rectangle
	 * such as 10.4..20.2 becomes 10..21 and its partly covered pixels are included.
	 */
	void invalidate( RectF r )
	{
		invalidate( (int)Math.floor(r.left),
					(int)Math.floor(r.top),
					(int)Math.ceil(r.right),
					(int)Math.ceil(r.bottom)
		);
	}
	
	/**
	 * Invalidates only the listed handles at their current positions, so which positions are
	 * repainted depends on whether this is called before or after calcHandleRects.
	 */
	void invalidateHandles( int[] indices )
	{
		for (int i : indices) {
			invalidate( _handleRects[i] );
		}
	}
	
	void invalidateHandles()
	{
		for (RectF r : _handleRects) {
			invalidate( r );
		}
	}
	
	/**
	 * Expects _maskRect to still hold the old rectangle and newMask the proposed one. It
	 * invalidates only the strips that differ: a top band from the union's top down to the lower
	 * of the two tops, a bottom band from the higher of the two bottoms to the union's bottom,
	 * then left and right strips between those limits.
	 */
	void invalidateMask(RectF newMask)
	{
		RectF	rcUnion = new RectF(_maskRect);
		RectF	rc = new RectF();
		float	upper = newMask.top;
		float	lower = newMask.bottom;

		rcUnion.union(newMask);
		
		// Example: an old top of 0 and a new top of 20 invalidate the union from y 0 to y 20, and
		// upper becomes 20, so the side strips start below this band.
		if( newMask.top != _maskRect.top ) {
			rc.set( rcUnion );
			upper = Math.max(newMask.top, _maskRect.top);
			rc.bottom = upper;
			invalidate(rc);
		}
		if( newMask.bottom != _maskRect.bottom ) {
			rc.set( rcUnion );
			lower = Math.min(newMask.bottom, _maskRect.bottom);
			rc.top = lower;
			invalidate(rc);
		}
		// The side strips are bounded by upper and lower so they do not cover the top and bottom
		// bands again.
		if( newMask.left != _maskRect.left ) {
			rc.set(rcUnion.left, upper, Math.max(newMask.left, _maskRect.left), lower);
			invalidate(rc);
		}
		if( newMask.right != _maskRect.right ) {
			rc.set(Math.min(newMask.right, _maskRect.right), upper, rcUnion.right, lower);
			invalidate(rc);
		}
	}
	
	
	/**
	 * Scratch rectangle shared by moveHandle, where it holds the proposed mask, and onDraw, where
	 * it holds the outset frame; neither keeps a reference to it.
	 */
	private RectF _tmpRect = new RectF();
	
	/**
	 * Corner bitmap decoded in init; onDraw stretches it into all eight handle rectangles, corner
	 * and mid-edge alike.
	 */
	private Bitmap _handle = null;
	
    Context _context;
    BlurMaskFilter _blur;
	
	/**
	 * Runs from every constructor after the field initializers, so _density and the paints already
	 * exist here.
	 */
	void init(Context context)
	{
		this.setLayerType( View.LAYER_TYPE_SOFTWARE, null );		// need this for BlurMaskFilter
		
		_context = context;
		_blur = new BlurMaskFilter( 4.0f * _density, BlurMaskFilter.Blur.NORMAL );
		// Frame stroke is about 4.29dp wide, with dashes of about 8.57dp on and 5.71dp off, all
		// scaled by density.
		float w = 4.285714f * _density;
		_paintWaku.setStrokeWidth( w );
		_paintWaku.setStrokeCap( Paint.Cap.BUTT );
		_paintWaku.setPathEffect( new DashPathEffect( new float[]{8.571428f * _density, 5.714286f * _density}, 0 ) );
		_paintWaku.setStyle( Paint.Style.STROKE );
		_paintWaku.setColor( UIUtils.rubberBandFrameLineColorARGB() );
		// Converts the dp constants to pixels, and calcHandleRects and handleHitTest depend on
		// these values. Until init runs they are 0.
		_handleDiameter = (int)(_handleDiameterDP * _density);
		_midHandleDiameter = (int)(_midHandleDiameterDP * _density);
		_handleOffset = (int)(_handleOffsetDP * _density);

		_handle = BitmapFactory.decodeResource( context.getResources(), R.drawable.resize_corner );
		
		// Allocates the handle rectangles that calcHandleRects later fills in place.
		for( int i = _handleRects.length - 1; i >= 0; i-- ) {
			_handleRects[i] = new RectF();
		}
		
        // --- settings for GestureDetector
		_dragGesture = new GestureDetector(_context, new GestureDetector.SimpleOnGestureListener() {
			// コントロール情報
			int _drag = 0;						// 0:なし, それ以外はドラッグ中のハンドルのビット
			boolean _movingMask = false;		// マスク移動中

			// The listener's _drag holds the edge bits of the grabbed handle and _movingMask marks
			// a body drag; onDown resets both on every new touch. A touch on a handle stores the
			// offset from the finger to the edge or centre line that handle controls, so later
			// moves drive that edge rather than the finger point.
			@Override
			public boolean onDown(MotionEvent e) {
				_drag = 0;
				_movingMask = false;
				_eventX = e.getX();
				_eventY = e.getY();
				// Handles are tested before the body, so a touch inside a handle's enlarged hit
				// area grabs the handle even when it also lies inside the mask.
				int	 idx = handleHitTest(e.getX(), e.getY());
				boolean	result = true;
				// Offsets must start at zero, because a body drag leaves them unset and onScroll
				// still adds them.
				_offX = _offY = 0;	// オフセットの初期化
				
				if( idx >= 0 )
				{
					// For TM and BM the horizontal offset is taken from the centre, though the top
					// and bottom cases only read the vertical target.
					if( idx == LT || idx == LB || idx == LM )
						_offX = m_rubberBandRect.left - e.getX();
					else if( idx == TM || idx == BM )
						_offX = m_rubberBandRect.centerX() - e.getX();
					else	// RT, RB, RM
						_offX = m_rubberBandRect.right - e.getX();
					if( idx == LT || idx == TM || idx == RT )
						_offY = m_rubberBandRect.top - e.getY();
					else if( idx == RM || idx == LM )
						_offY = m_rubberBandRect.centerY() - e.getY();
					else	// LB, RB, BM
						_offY = m_rubberBandRect.bottom - e.getY();
					// Example: a touch on RB gives RBit|BBit, which is 10.
					_drag = indexToBits(idx);
				}
				else if( e.getPointerCount() == 1 && _maskRect.contains(e.getX(), e.getY()) )
				{
					_movingMask = true;
				}
				else
					result = false;
				
				// Returning false for a touch outside both handles and mask leaves the down event
				// unhandled, so this view does not get the rest of that gesture.
				return result;
			}

		    // Makes _eventX/_eventY the position the grabbed edge should move to by adding the
		    // stored finger-to-edge offset. The distance arguments only matter for body moves.
		    @Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, float distanceY)
		    {
				_eventX = e2.getX();
				_eventY = e2.getY();
				
				boolean result;
				
				_eventX += _offX;
				_eventY += _offY;
				if( _drag != 0 ) {
					moveHandle( distanceX, distanceY );
					result = true;
				}
				else if( _movingMask ) {
					moveMask( distanceX, distanceY );
					result = false;
				}
				else
					result = false;
				return result;
			}
			// Resizes the mask from the grabbed handle while keeping the _pdfAppear aspect ratio.
			// All handles are invalidated at their old positions first, then the new mask and the
			// handles next to the dragged edge are invalidated after calcHandleRects.
			private void moveHandle( float distanceX, float distanceY )
			{
				int dir = 0;
		        RectF            rh = null;
		        
				// Turns the edge bits into a clockwise direction code: 1 left, 2 top-left, 3 top,
				// 4 top-right, 5 right, 6 bottom-right, 7 bottom, 8 bottom-left. Right is tested
				// before left, so a value with both bits set is treated as a right edge.
				if( (_drag & RBit) == RBit ) {
					dir = 5;		// 右端
					if( (_drag & BBit) == BBit )
						dir = 6;	// 右下
					else if( (_drag & TBit) == TBit )
						dir = 4;	// 右上
				}
				else if( (_drag & LBit) == LBit ) {
					dir = 1;
					if( (_drag & BBit) == BBit )
						dir = 8;
					else if( (_drag & TBit) == TBit )
						dir = 2;
				}
				else if( (_drag & BBit) == BBit )
					dir = 7;//BottomMid
				else if( (_drag & TBit) == TBit )
					dir = 3;	// TopMid
				
				// In every case the dragged edge is clamped so it cannot cross the paper's
				// opposite side, the minimum size is enforced by moving that edge, and the mask is
				// rebuilt in _tmpRect before being copied into _maskRect.
				switch(dir)
				{
				// For the left edge the right side stays fixed, and the height follows from the
				// new width and is centred on the old vertical centre.
				case 1:		// 左端
			        invalidateHandles(Lefts);		// LB,LT,LM,TM,BM (一辺つながりの)
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					float x = _eventX;
					if( m_scaledPaperRect.right < x )
						x = m_scaledPaperRect.right;
					_tmpRect.set(x, _maskRect.top, _maskRect.right, _maskRect.bottom);
					if( _tmpRect.width() < m_rubberBandMinSize.width )
					{
						_tmpRect.left = _tmpRect.right - m_rubberBandMinSize.width;
					}
					// Example: with a 200 by 100 ratio, a mask from 100 to 300 across and 50 to
					// 150 down, dragged left to x 200, is 100 wide and gets a height of 50 from y
					// 75 to 125.
					float h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
					_tmpRect.top = _tmpRect.centerY() - h / 2;
			        _tmpRect.bottom = _tmpRect.top + h;
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// For a corner the opposite corner stays fixed. Each implied dimension is
				// computed, and the rectangle grows along whichever axis is short, so it never
				// ends up smaller than the dragged or minimum size.
				case 2:		// 左上頂点
			        invalidateHandles(Lefts);		// LB,LT,LM,TM,BM (一辺つながりの)
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					x = _eventX;
					float y = _eventY;
					if( m_scaledPaperRect.right < x )
						x = m_scaledPaperRect.right;
					if( m_scaledPaperRect.bottom < y )
						y = m_scaledPaperRect.bottom;
					_tmpRect.set(x, y, _maskRect.right, _maskRect.bottom);
					if( _tmpRect.width() < m_rubberBandMinSize.width )
					{
						_tmpRect.left = _tmpRect.right - m_rubberBandMinSize.width;
					}
					if( _tmpRect.height() < m_rubberBandMinSize.height )
					{
						_tmpRect.top = _tmpRect.bottom - m_rubberBandMinSize.height;
					}
					// Example with a 2:1 ratio: 120 by 40 gives h 60, which is more than 40, so
					// the top rises to make it 120 by 60; 80 by 60 gives h 40, so w becomes 120
					// and the left edge moves to make it 120 by 60.
					h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
					float w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
					if( h > _tmpRect.height() ) {
						_tmpRect.top = _tmpRect.bottom - h;
					}
					else {
						_tmpRect.left = _tmpRect.right - w;
					}
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// For the top edge the bottom stays fixed, and h here holds the width derived from
				// the new height, centred on the old horizontal centre.
				case 3:		// 上端
			        invalidateHandles(Lefts);		// LB,LT,LM,TM,BM (一辺つながりの)
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					y = _eventY;
					if( m_scaledPaperRect.bottom < y )
						y = m_scaledPaperRect.bottom;
					_tmpRect.set(_maskRect.left, y, _maskRect.right, _maskRect.bottom);
					if( _tmpRect.height() < m_rubberBandMinSize.height )
					{
						_tmpRect.top = _tmpRect.bottom - m_rubberBandMinSize.height;
					}
					h = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
					_tmpRect.left = _tmpRect.centerX() - h / 2;
			        _tmpRect.right = _tmpRect.left + h;
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// Top-right uses the same rule as top-left, with the bottom-left corner fixed and
				// x limited to the paper's left side.
				case 4:		// 右上頂点
			        invalidateHandles(Lefts);		// LB,LT,LM,TM,BM (一辺つながりの)
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					x = _eventX;
					y = _eventY;
					if( x < m_scaledPaperRect.left )
						x = m_scaledPaperRect.left;
					if( m_scaledPaperRect.bottom < y )
						y = m_scaledPaperRect.bottom;
					_tmpRect.set(_maskRect.left, y, x, _maskRect.bottom);
					if( _tmpRect.width() < m_rubberBandMinSize.width )
					{
						_tmpRect.right = _tmpRect.left + m_rubberBandMinSize.width;
					}
					if( _tmpRect.height() < m_rubberBandMinSize.height )
					{
						_tmpRect.top = _tmpRect.bottom - m_rubberBandMinSize.height;
					}
					h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
					w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
					if( h > _tmpRect.height() ) {
						_tmpRect.top = _tmpRect.bottom - h;
					}
					else {
						_tmpRect.right = _tmpRect.left + w;
					}
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// Mirror of the left-edge case, with the left side fixed and x not allowed left of
				// the paper.
				case 5:		// 右端
			        invalidateHandles(Lefts);
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					x = _eventX;
					if( x < m_scaledPaperRect.left )
						x = m_scaledPaperRect.left;
					_tmpRect.set(_maskRect.left, _maskRect.top, x, _maskRect.bottom);
					if( _tmpRect.width() < m_rubberBandMinSize.width )
					{
						_tmpRect.right = _tmpRect.left + m_rubberBandMinSize.width;
					}
					h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
					_tmpRect.top = _tmpRect.centerY() - h / 2;
			        _tmpRect.bottom = _tmpRect.top + h;
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// Bottom-right keeps the top-left corner fixed, and both coordinates are limited
				// to the paper's left and top sides.
				case 6:		// 右下頂点
			        invalidateHandles(Lefts);
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					x = _eventX;
					y = _eventY;
					if( x < m_scaledPaperRect.left )
						x = m_scaledPaperRect.left;
					if( y < m_scaledPaperRect.top )
						y = m_scaledPaperRect.top;
					_tmpRect.set(_maskRect.left, _maskRect.top, x, y);
					if( _tmpRect.width() < m_rubberBandMinSize.width )
					{
						_tmpRect.right = _tmpRect.left + m_rubberBandMinSize.width;
					}
					if( _tmpRect.height() < m_rubberBandMinSize.height )
					{
						_tmpRect.bottom = _tmpRect.top + m_rubberBandMinSize.height;
					}
					h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
					w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
					if( h > _tmpRect.height() ) {
						_tmpRect.bottom = _tmpRect.top + h;
					}
					else {
						_tmpRect.right = _tmpRect.left + w;
					}
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// Bottom-left keeps the top-right corner fixed, with x limited to the paper's
				// right side and y to the paper's top.
				case 8:		// 左下頂点
			        invalidateHandles(Lefts);
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					x = _eventX;
					y = _eventY;
					if( m_scaledPaperRect.right < x )
						x = m_scaledPaperRect.right;
					if( y < m_scaledPaperRect.top )
						y = m_scaledPaperRect.top;
					_tmpRect.set(x, _maskRect.top, _maskRect.right, y);
					if( _tmpRect.width() < m_rubberBandMinSize.width )
					{
						_tmpRect.left = _tmpRect.right - m_rubberBandMinSize.width;
					}
					if( _tmpRect.height() < m_rubberBandMinSize.height )
					{
						_tmpRect.bottom = _tmpRect.top + m_rubberBandMinSize.height;
					}
					h = _tmpRect.width() * _pdfAppearHeight / _pdfAppearWidth;
					w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
					if( h > _tmpRect.height() ) {
						_tmpRect.bottom = _tmpRect.top + h;
					}
					else {
						_tmpRect.left = _tmpRect.right - w;
					}
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				// For the bottom edge the top stays fixed, and the width follows from the new
				// height, centred on the old horizontal centre.
				case 7:		// 下端
			        invalidateHandles(Lefts);
			        invalidateHandles(Rights);
			        invalidateHandles(Tops);
			        invalidateHandles(Bottoms);
					y = _eventY;
					if( y < m_scaledPaperRect.top )
						y = m_scaledPaperRect.top;
					_tmpRect.set(_maskRect.left, _maskRect.top, _maskRect.right, y);
					if( _tmpRect.height() < m_rubberBandMinSize.height )
					{
						_tmpRect.bottom = _tmpRect.top + m_rubberBandMinSize.height;
					}
					w = _tmpRect.height() * _pdfAppearWidth / _pdfAppearHeight;
					_tmpRect.left = _tmpRect.centerX() - w / 2;
			        _tmpRect.right = _tmpRect.left + w;
			        rh = new RectF( _tmpRect );
			        _maskRect.set(_tmpRect);
					break;
				}
				// rh is null only when no direction matched, that is when _drag has no bits set.
				if( rh != null && !rh.isEmpty() ) {
					invalidate(rh);
				}
				// Moves the handles to the new mask and, through setResult, stores the new
				// placement in the owner.
				calcHandleRects();
				// 辺の場合隣接する辺を同じタイミングinvalidateする
				if( (_drag & RBit) == RBit )
				{
					// These invalidations come after calcHandleRects, so they repaint the handles
					// at their new positions.
					invalidateHandles(Rights);
				}
				else if( (_drag & (LBit | RBit)) == LBit )
					invalidateHandles(Lefts);
				if( (_drag & BBit) == BBit )
				{
					invalidateHandles(Bottoms);
				}
				else if( (_drag & (TBit | BBit)) == TBit )
					invalidateHandles(Tops);
			}
			
			// Moves the whole mask by the scroll delta, then pulls it back only as far as needed
			// to keep it touching the paper. The old mask and handles are invalidated before the
			// move, and the new ones after it.
			private void moveMask( float distanceX, float distanceY )
			{
				invalidateHandles();
				invalidate( _maskRect );
				// GestureDetector reports distances as previous minus current, so the offset is
				// their negation.
				float x = -distanceX; float y = -distanceY;
				_maskRect.offset( x, y );
				CmLog.debug( "横へ=%f:%f", x, _maskRect.left );
				x = _maskRect.left;
				y = _maskRect.top;
				// Example: on a paper from x 100 to 500, a mask whose left edge lands at 520 is
				// placed at 500; a mask 80 wide whose right edge lands at 90 gets its left set to
				// 20, so its right edge is at 100.
				if( m_scaledPaperRect.right < _maskRect.left ) {
					x = m_scaledPaperRect.right;
				}
				else if( _maskRect.right < m_scaledPaperRect.left ) {
					x = m_scaledPaperRect.left - _maskRect.width();
				}
				if( m_scaledPaperRect.bottom < _maskRect.top ) {
					y = m_scaledPaperRect.bottom;
				}
				else if( _maskRect.bottom < m_scaledPaperRect.top ) {
					y = m_scaledPaperRect.top - _maskRect.height();
				}
				CmLog.debug( "指定=%f:%f", x, _maskRect.left );
				_maskRect.offsetTo( x, y );
				calcHandleRects();
				invalidate( _maskRect );
				invalidateHandles();
			}
		});
		
	} //--- init
	/**
	 * Created in init and fed every touch event by onTouchEvent.
	 */
	private GestureDetector _dragGesture;
	
	/**
	 * Target coordinates for the dragged edge: the latest finger position plus _offX/_offY. The
	 * offsets are set on down and stay fixed for the gesture.
	 */
	float _eventX, _eventY;
	float _offX, _offY;					// 初回押下時の中心座標とのオフセットを加える
	
	/**
	 * Each handle's hit area is its rectangle grown by its own width and height on every side,
	 * giving three times the size (a 30px handle answers within 90px). Indices are tested from 0
	 * up, so corners win where areas overlap, and -1 means no handle was hit.
	 */
	int handleHitTest( float x, float y )
	{
		int i;
		int result = -1;
		RectF r = new RectF();
		
		for( i = 0; i < _handleRects.length; i++ )
		{
			r.set( _handleRects[i] );
			r.inset( -r.width(), -r.height() );
			if( r.contains(x, y) ) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Falls back to 200 pixels per axis when the parent leaves the size open.
	 */
	@Override
	protected void onMeasure(int	widthMeasureSpec,
		          int heightMeasureSpec)
	{
	    final int   w = calcMeasuredSize(widthMeasureSpec, 200);
	    final int   h = calcMeasuredSize(heightMeasureSpec, 200);
	    setMeasuredDimension(w, h);
	}
	
	/**
	 * Unknown modes are handled like UNSPECIFIED. AT_MOST caps the fallback at the offered size,
	 * and EXACTLY returns the offered size unchanged.
	 */
	private int			calcMeasuredSize( int measureSpec, int mySize )
    {
        int         result;
        int         mode = MeasureSpec.getMode(measureSpec);
        int         size = MeasureSpec.getSize(measureSpec);
        
        switch (mode) {
        default:
        case MeasureSpec.UNSPECIFIED:   result = mySize; break;
        case MeasureSpec.AT_MOST:       result = Math.min(size, mySize); break;
        case MeasureSpec.EXACTLY:       result = size; break;
        }
 
        return result;
	}
	
	/**
	 * Rebuilds the paper and frame geometry from the owner's stored values, so any edit already
	 * saved by setResult is kept.
	 */
	void initDimension( int w, int h )
	{
        layoutSubviews(w, h);
        
        // This shares the object rather than copying it, so every change to _maskRect also changes
        // m_rubberBandRect, which onDraw and setResult read. Each layout creates a new frame
        // rectangle, and the alias is set again here.
        _maskRect = m_rubberBandRect;
        
        calcHandleRects();
	} //--- initDimension
	/*
	 *	ハンドル類の再配置
	 *
	 *	これは通常はUIの操作（移動／リサイズ）に伴って実行されます。
	 */
	void calcHandleRects()
	{
		if(_maskRect != null) {
			// Corner handles are centred _handleOffset outside each mask corner on both axes.
			// Mid-edge handles are centred _handleOffset outside each edge midpoint.
			float diameterL = _handleDiameter;
			float diameterS = _midHandleDiameter;
	        // ハンドルの矩形配置：左端、上端、右端、下端の矩形を、計算しています。
			_handleRects[0].left = _handleRects[2].left = _maskRect.left - (diameterL/2 + _handleOffset);
			_handleRects[0].right = _handleRects[2].right = _handleRects[0].left + diameterL;
			_handleRects[4].left = _maskRect.left - (diameterS/2 + _handleOffset);				// LM
			_handleRects[4].right = _handleRects[4].left + diameterS;
			_handleRects[1].top = _handleRects[0].top = _maskRect.top - (diameterL/2 + _handleOffset);
			_handleRects[1].bottom = _handleRects[0].bottom = _handleRects[1].top + diameterL;
			_handleRects[5].top = _maskRect.top - (diameterS/2 + _handleOffset);				// TM
			_handleRects[5].bottom = _handleRects[5].top + diameterS;
			_handleRects[1].right = _handleRects[3].right = _maskRect.right + (diameterL/2 + _handleOffset);
			_handleRects[1].left = _handleRects[3].left = _handleRects[1].right - diameterL;
			_handleRects[6].right = _maskRect.right + (diameterS/2 + _handleOffset);		// RM
			_handleRects[6].left = _handleRects[6].right - diameterS;
			_handleRects[3].bottom = _handleRects[2].bottom = _maskRect.bottom + (diameterL/2 + _handleOffset);
			_handleRects[3].top = _handleRects[2].top = _handleRects[3].bottom - diameterL;
			_handleRects[7].bottom = _maskRect.bottom + (diameterS/2 + _handleOffset);		// BM
			_handleRects[7].top = _handleRects[7].bottom - diameterS;
	        // 辺の中央ハンドルを各辺の中央に揃える
			_handleRects[4].top = _handleRects[6].top = _maskRect.centerY() - diameterS/2;
			_handleRects[4].bottom = _handleRects[6].bottom = _maskRect.centerY() + diameterS/2;
			_handleRects[5].left = _handleRects[7].left = _maskRect.centerX() - diameterS/2;
			_handleRects[5].right = _handleRects[7].right = _maskRect.centerX() + diameterS/2;
			
			// Called on every recalculation, so layout and each drag step both write the current
			// frame back to the owner.
			setResult();
		}
	}
	
	/**
	 * Size changes rebuild the layout for the new view size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initDimension(w, h);
	}
	
    /**
     * Also rebuilds on every layout pass, discarding frame geometry that was not saved through
     * setResult.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        initDimension(w, h);
    }
    
    // View描画のリソース
    Rect _tmpRect2 = new Rect();
    /**
     * Shared fill paint; onDraw sets a blur mask filter for the shadow and removes it before
     * drawing the paper and the bitmaps.
     */
    Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
    /**
     * Dashed stroke paint for the frame, configured in init.
     */
    Paint _paintWaku = new Paint ( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );

	/**
	 * Draws in this order: the shadow, the white paper, the image clipped to the paper, the dashed
	 * frame, then the handles. Later layers cover earlier ones.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The clip rectangle and the bitmap source rectangle share _tmpRect2, which is safe
		// because the clip is not read after the test.
		Rect clip = _tmpRect2;
		
        if (canvas.getClipBounds(clip)) {
        	paint.setStyle( Paint.Style.FILL );
        	
        	// paperRects
        	if( m_scaledPaperRect != null )
        	{
        		canvas.save();
        		// The shadow is the paper rectangle drawn in translucent grey with the blur filter
        		// and shifted 4dp right and down inside save/restore, so the white paper drawn
        		// afterwards is not shifted.
        		final int c = Color.argb(100, 60, 60, 60);
        		paint.setColor(c);
        		paint.setMaskFilter(_blur );
        		canvas.translate( 4.0f * _density, 4.0f * _density );					// offset
        		canvas.drawRect(m_scaledPaperRect, paint);
        		canvas.restore();
        		paint.setMaskFilter(null);
        		paint.setColor( Color.WHITE );
        		canvas.drawRect( m_scaledPaperRect, paint );
        	}
        	if( m_ownerViewController.pdfImage != null ) 
        	{
        		canvas.save();
        		float width = m_rubberBandRect.width();
        		Matrix matrix = new Matrix();
        		canvas.clipRect(m_scaledPaperRect);
        		matrix.postRotate (m_ownerViewController.orientation);
        		// After a 90 or 270 rotation the image's width lies along the frame's height, so
        		// the scale must match the frame's height instead.
        		if (m_ownerViewController.orientation == 90 || m_ownerViewController.orientation == 270) {
        			width = m_rubberBandRect.height();
        		} else {
        			width = m_rubberBandRect.width();
        		}
        		// Uniform scale: the aspect ratio comes from the frame, so one factor fits both
        		// sides.
        		final float scale = width / m_ownerViewController.pdfImage.getWidth();
        		matrix.postScale(scale, scale);
        		float x = 0, y = 0;
                // Rotation is about the origin, which puts the image at negative x for 90,
                // negative x and y for 180, and negative y for 270. These shifts bring it back to
                // the frame's top-left corner.
                if( m_ownerViewController.orientation == 90 )
                    x = m_rubberBandRect.width();
                else if( m_ownerViewController.orientation == 180 ) {
                    x = m_rubberBandRect.width();
                    y = m_rubberBandRect.height();
                }
                else if( m_ownerViewController.orientation == 270 )
                    y = m_rubberBandRect.height();
        		matrix.postTranslate(m_rubberBandRect.left + x, m_rubberBandRect.top + y);
				canvas.drawBitmap( m_ownerViewController.pdfImage, matrix, paint );
        		canvas.restore();
        	}
        	// rubberBandRect
        	_tmpRect.set( m_rubberBandRect );
        	// The frame is drawn outset by _handleOffset, so its corners pass through the corner
        	// handles' centres.
        	_tmpRect.inset(-_handleOffset, -_handleOffset);
        	canvas.drawRect( _tmpRect, _paintWaku );
        	
        	// handles
        	paint.setColor(Color.argb(255, 255, 255, 255));	// Draw as-is without modification
        	// The whole bitmap is the source, and drawBitmap stretches it to each handle's size.
        	_tmpRect2.set(0, 0, _handle.getWidth(), _handle.getHeight());
        	Rect       bmpRectSrc = _tmpRect2;
        	for( RectF r : _handleRects ) {
        		canvas.drawBitmap( _handle, bmpRectSrc, r, paint );
        	}
        }
    } //---onDraw
	
	/**
	 * Touch handling is delegated to the gesture detector entirely, so what onDown returns decides
	 * whether the rest of a gesture is delivered.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return _dragGesture.onTouchEvent( event );

	} //---onTouchEvent
	
	/*-----------------------------------------------
	 *  Savable
	 *-----------------------------------------------
	 */
	
    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
    protected void onRestoreInstanceState(Parcelable state) {
        // View's own restore rejects a non-null state that is not its saved-state type, and this
        // view saves a Rect, so null is passed while still calling super as the framework
        // requires.
        super.onRestoreInstanceState(null);	// ネットされたframeworkは必ず呼出する事！！
        
        if (!(state instanceof Rect))
            return;
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        // The super call is required by the framework; the placement itself is kept in the owner,
        // not in the returned Rect.
        super.onSaveInstanceState();
        
        Rect selfLocation = new Rect();
        
        return selfLocation;
    }
	
	/*-----------------------------------------------
	 *  コンストラクタ
	 *-----------------------------------------------
	 */

    /**
     * コンストラクタ（コードで動的に作る場合でも、この経路が使われる）
     */
    public UnPDFLocationContentView(Context context)
    {
        super(context);
        
        // リソースのロード
        init(context);
    } //--- init(simple)

    /**
     * コンストラクタ（フォームに張り込んだ時等）
     */
    public UnPDFLocationContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // リソースのロード
        init(context);
    } //--- init(use UI XML)

    public UnPDFLocationContentView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // リソースのロード
        init(context);
    } //--- init(use UI XML and defstyle)

    // -----------------------------------------------------------------
    //   ローカル関数
    // -----------------------------------------------------------------
    private int indexToBits( int i )
    {
    	// Maps a handle index to the edges it moves, and an index outside 0 to 7, such as -1 from
    	// a missed hit test, gives 0.
    	final int[]	arrays = new int[]{
    		LBit|TBit,				// 0
    		RBit|TBit,
    		LBit|BBit,				// 2
    		RBit|BBit,
    		LBit,					// 4
    		TBit,
    		RBit,					// 6
    		BBit					// 7
    	};
    	if( i >= 0 && i < arrays.length )
    		return arrays[i];
    	return 0;
    }
    
    
	void layoutSubviews(int w, int h)
    {
        // paperRect
        RectF	contentRect = new RectF(0, 0, w, h);
        // inset
        contentRect.inset( 20 * _density, 20 * _density );
        SizeF	paperSize = new SizeF(m_ownerViewController.paperSize);
        // 用紙の幅に合わせた displayScale を計算
        // そこで得られた displayScale では 用紙をcontrentRect内に表示できない場合、用紙の高さに合わせた displayScale を計算 
        m_paperScale = contentRect.width() / paperSize.width;
        float scaledPaperWidth = m_paperScale * paperSize.width;
        float scaledPaperHeight = m_paperScale * paperSize.height;
        // Fits the paper inside the view inset by 20dp, using the width first and the height if
        // the result is too tall. Example: a 400 by 800 area and a 595 by 842 page give a scale of
        // about 0.672 and a paper of about 400 by 566.
        if( scaledPaperHeight > contentRect.height() ) {
            m_paperScale = contentRect.height() / paperSize.height;
            scaledPaperWidth = m_paperScale * paperSize.width;
            scaledPaperHeight = m_paperScale * paperSize.height;
        }
        m_scaledPaperRect = new RectF(0, 0, scaledPaperWidth, scaledPaperHeight);
        // Centres the paper with floored offsets; in the example above the top is 20 plus
        // floor(234 / 2), which is 137.
        m_scaledPaperRect.offset( contentRect.left + (float)Math.floor((contentRect.width() - scaledPaperWidth) / 2), contentRect.top + (float)Math.floor((contentRect.height() - scaledPaperHeight) / 2));
        
        // 枠のサイズを決める
        SizeF pdfSize = m_ownerViewController.pdfSize;
        // The minimum frame size is a quarter of the image's natural size on the scaled paper,
        // with the sides swapped when the orientation is sideways.
        m_rubberBandMinSize = new SizeF(pdfSize.width * m_paperScale / 4, pdfSize.height * m_paperScale / 4);
        if( isSidewaysOrientation(m_ownerViewController.orientation) )
            m_rubberBandMinSize = new SizeF(m_rubberBandMinSize.height, m_rubberBandMinSize.width);
        
        // rubberBandRect
        layoutPDFView();
    }
    
    /**
     * Angles in degrees: 45 up to (but not including) 135, and 225 up to 315, count as sideways;
     * for example 90 and 270 are sideways, while 0 and 180 are not.
     */
    boolean isSidewaysOrientation( float orientation )
    {
        return (orientation >= 45 && orientation < 135) || (orientation >= 225 && orientation < 315);
    }
    
	/** 横向きの場合、矩形の縦横を入れ替える */
	void replaceRubberBandRectDirection(RectF ioRect, float orientation)
	{
        // Swaps width and height around the same centre, so a second call restores the first.
        // Example: 0,0,200,100 becomes 50,-50,150,150, and both have their centre at 100,50.
        if( isSidewaysOrientation( orientation ) ) {
            // 中心点を保持する
            float l = ioRect.left + (ioRect.width() - ioRect.height()) / 2;
            float t = ioRect.top + (ioRect.height() - ioRect.width()) / 2;
            float r = l + ioRect.height();
            float b = t + ioRect.width();
            // 縦横を反転させる
            ioRect.set(l, t, r, b);
        } //---end if
    }
	
    /**
     * Builds the frame from the owner's page-unit offset and scale converted to view pixels, then
     * swaps it when sideways. Its size fixes the aspect ratio that later resizes keep.
     */
    void layoutPDFView()
    {
        // layout PDF
        SizeF pdfSize = new SizeF(m_ownerViewController.pdfSize);
        pdfSize.width *= m_ownerViewController.scale;
        pdfSize.height *= m_ownerViewController.scale;
        
        // Offsets are in page units from the paper's top-left, so m_paperScale converts them to
        // pixels.
        float x = m_scaledPaperRect.left + (m_ownerViewController.offsetX * m_paperScale);
        float y = m_scaledPaperRect.top + (m_ownerViewController.offsetY * m_paperScale);
        RectF scaledPDFRect = new RectF(x, y, x + (pdfSize.width * m_paperScale), y + (pdfSize.height * m_paperScale));
        
        float orientation = m_ownerViewController.orientation;
        
        // rubberBandRect
        m_rubberBandRect = scaledPDFRect;
        // 方向が変わっている場合矩形の方向を合わせる
        replaceRubberBandRectDirection(m_rubberBandRect, orientation);

	    // Captured after the swap, so the ratio matches the frame as shown on screen.
	    _pdfAppearWidth = m_rubberBandRect.width();
	    _pdfAppearHeight = m_rubberBandRect.height();
    } //--- layoutPDFView

	
	/**
	 * Must be called before the view is laid out or drawn, because layoutSubviews and onDraw read
	 * the owner.
	 */
	public void setParentInfo( PDFLocation pdfLocation )  {
		m_ownerViewController = pdfLocation;
		
	}

	public void setResult()
	{
    	// A copy is needed here, because the swap below would otherwise change the frame shown on
    	// screen.
    	RectF	moveFrameRect = new RectF(m_rubberBandRect);		// 移動後の測定のためにクローンしておく

	    // 回転前の向きに戻す
        replaceRubberBandRectDirection( moveFrameRect, m_ownerViewController.orientation);
	    
		// PDFページサイズに戻す
		m_ownerViewController.offsetX = (moveFrameRect.left - m_scaledPaperRect.left) / m_paperScale;
		m_ownerViewController.offsetY = (moveFrameRect.top - m_scaledPaperRect.top) / m_paperScale;
		// Inverse of layoutPDFView. Example: with a paper scale of 0.5, a paper left of 20, an
		// unrotated frame left of 70 and width 100, and an image width of 400, offsetX is 100 and
		// scale is 0.5.
		m_ownerViewController.scale = (moveFrameRect.width() / m_paperScale) / m_ownerViewController.pdfSize.width;
	} //--- end void setResult
}
