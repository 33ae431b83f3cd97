/*
 * Shows a pop-up strip of one document's page thumbnails over a background made of left, center
 * and right bitmaps, with an arrow and a grip drawn below it. The constructor's init sizes the
 * background and a HorizontalScrollView from the page count and the parent width, then starts
 * CancellableTask. That task decodes each thumbnail file on a pool thread and posts the finished
 * views to the UI thread. preLayout places the view around the anchor rect given at construction
 * and records _x_offset, which onDraw uses to keep the arrow and grip over the anchor when the
 * view is pushed inside the bounds. scrollRight, scrollLeft and stopScroll drive pixel-by-pixel
 * scrolling from background tasks through shared flags, and hiding the view ends the loading and
 * scrolling loops.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetDef;

import java.util.ArrayList;

/**
 * _width and _height are the view's full drawn size; they are only assigned in init and are read
 * by preLayout.
 */
public class ThumbView extends FrameLayout {
	private Context _context;

	private Bitmap _left_bg;
	private Bitmap _center_bg;
	private Bitmap _right_bg;
	private Bitmap _arrow;
	private Bitmap _grip;

	private Rect _rect;
	/**
	 * Marks the inner thumbnail row so the background tasks can find it again with
	 * findViewWithTag.
	 */
	private static final String THUMBS_TAG = "THUMBS_TAG";
    private String _docId;
	private int _totalPageCount;
	/**
	 * Caps the page count used to size the strip; pages beyond it are reached by scrolling.
	 */
	private static final int PAGE_COUNT_LIMIT = 10;
    /**
     * Horizontal shift recorded by preLayout when the view had to be pushed inside its bounds;
     * onDraw adds it to the arrow and grip positions.
     */
    private int _x_offset;
    private int _height;
    private int _width;
    public HorizontalScrollView _hScrollView;
    private boolean isScrollingRight;
    private boolean isScrollingLeft;
    private boolean scrollLeftStop;
    private boolean scrollRightStop;
    /**
     * Cleared by setVisibility when the view is hidden and set back to true nowhere in this class,
     * so the loader and scroll loops, which test it on each step, stop for good.
     */
    private boolean _isVisible;


    private static final Paint BitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private static final Paint TextPaint = new Paint();

    static
    {
        TextPaint.setColor(0xffffffff);
    }

    /**
     * rect is the anchor the pop-up points at, and parentViewWidth limits how wide the strip may
     * grow; init does all the sizing, so preLayout can be called right after construction.
     */
    public ThumbView(Context context, Rect rect, String docId, int parentViewWidth)
	{
		super(context);

		// A FrameLayout skips onDraw by default, and without this line the background, arrow and
		// grip would never be painted.
		setWillNotDraw(false);
        _context = context;
		_rect = rect;
        _docId = docId;
        _isVisible = true;

        init(parentViewWidth);
	}

    @Override
    public void setVisibility(int visibility)
    {
        // Only a non-VISIBLE state changes _isVisible; making the view visible again does not
        // restore it.
        super.setVisibility(visibility);
        if(visibility != View.VISIBLE)
        {
            _isVisible = false;
        }
    }


    private void init(int parentViewWidth)
	{
        Resources resoureces = CmUtils.getApplicationContext().getResources();
        _totalPageCount = (int) DmDocumentManager.getInstance().getDocumentPageCount(_docId);

        boolean limitOver = false;
        int pageCount;
        if(_totalPageCount > PAGE_COUNT_LIMIT) {
            limitOver = true;
            pageCount = PAGE_COUNT_LIMIT;
        }else{
            pageCount = _totalPageCount;
        }


        // SCROLLVIEW
        LinearLayout thumbsLayout = new LinearLayout(_context);
        thumbsLayout.setTag(THUMBS_TAG);
        thumbsLayout.setOrientation(LinearLayout.HORIZONTAL);

        _hScrollView = new HorizontalScrollView(_context);
        _hScrollView.addView(thumbsLayout);
        _hScrollView.setHorizontalScrollBarEnabled(false);
        this.addView(_hScrollView);

		// Scale factors of 1.0 make matrix an identity, so the left, right, arrow and grip bitmaps
		// keep their resource size; only the center piece is stretched, and only horizontally.
		final float rsz_ratio_w = (float)(1.0);
		final float rsz_ratio_h = (float)(1.0);

        Matrix matrix = new Matrix();
        matrix.postScale(rsz_ratio_w, rsz_ratio_h);
        Bitmap source = BitmapFactory.decodeResource(resoureces, R.drawable.cabinet_page_thumbnail_bg_left);
        _left_bg = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        _width = _left_bg.getWidth();

        source = BitmapFactory.decodeResource(resoureces, R.drawable.cabinet_page_thumbnail_bg_right);
        _right_bg = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        _width += _right_bg.getWidth();

        source = BitmapFactory.decodeResource(resoureces, R.drawable.cabinet_arrow_bottom);
        _arrow = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        source = BitmapFactory.decodeResource(resoureces, R.drawable.cabinet_page_thumbnail_grip);
        _grip = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        source = BitmapFactory.decodeResource(resoureces, R.drawable.cabinet_page_thumbnail_bg_center);
        Matrix centerMatrix = new Matrix();
        // One icon slot per page for at most PAGE_COUNT_LIMIT pages; e.g. with an icon size of
        // 100, 25 pages count as 10 and need 1000, while 3 pages need 300.
        int all_thumb_width = CabinetDef.PAGE_THUMBNAIL_ICON_SIZE * (pageCount);
        int parent_width = parentViewWidth - CabinetDef.THUMB_VIEW_PAGE_MARGIN;
        int jutting_out_width = _grip.getWidth() - _width;
        // Too wide for the parent, so the center is capped at the parent width less two margins
        // and the thumbnails scroll inside it; the scroll view spans the left and right pieces
        // plus that width, with three margins of side padding.
        if(all_thumb_width > parent_width) {
            all_thumb_width = (parent_width) - CabinetDef.THUMB_VIEW_MARGIN * 2;
            LayoutParams __hScrollViewLayoutParams =
                    new LayoutParams(_width + all_thumb_width, LayoutParams.WRAP_CONTENT);
            _hScrollView.setLayoutParams(__hScrollViewLayoutParams);
            _hScrollView.setPadding(CabinetDef.THUMB_VIEW_MARGIN*3, CabinetDef.THUMB_VIEW_MARGIN, CabinetDef.THUMB_VIEW_MARGIN*3, 0);

        }else{
            // Fits, so the center gets one margin on each side of the thumbnails, and the left
            // padding of one left-piece width lines the first thumbnail up with the start of the
            // center piece.
            all_thumb_width += (CabinetDef.THUMB_VIEW_MARGIN * 2);
            int left_margin = _left_bg.getWidth();
            LayoutParams __hScrollViewLayoutParams =
                    new LayoutParams(left_margin + all_thumb_width, LayoutParams.WRAP_CONTENT);
            _hScrollView.setLayoutParams(__hScrollViewLayoutParams);
            _hScrollView.setPadding(left_margin, CabinetDef.THUMB_VIEW_MARGIN, 0, 0);
        }
        // Horizontal stretch that makes the center bitmap all_thumb_width wide; e.g. a 20 px
        // source and a 340 px target give a ratio of 17, with the height unchanged.
        final float raito = (float)all_thumb_width/((float)source.getWidth());
        centerMatrix.postScale(raito, rsz_ratio_h);
        _center_bg = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), centerMatrix, true);
        _width += _center_bg.getWidth();

        // The grip can be wider than the whole background; the view then takes the grip's width so
        // the grip is not clipped.
        if(_width < _grip.getWidth())
        {
            _width = _grip.getWidth();
        }

        // Stacks the center piece, the gap and the grip, matching the y position at which onDraw
        // draws the grip.
        _height = _center_bg.getHeight() + _grip.getHeight()+ CabinetDef.THUMB_VIEW_BETWEEN_THUMBS_AND_GRIP;

        try {
                // Started only after the tagged row has been added above, because the task looks
                // it up by THUMBS_TAG; if starting fails, the error is logged and the strip stays
                // empty.
                new CancellableTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            CmLog.error(ex, "[ThumbView] :: ERROR CancellableTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR):");
        }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = _width;
        int height = _height;
	}

	/**
	 * Fills res with the view's position for an anchor _rect inside the bounds rect; onDraw reads
	 * the _x_offset set here.
	 */
	public void preLayout(Rect res, Rect rect)
	{
		// Centers the view on the anchor; e.g. anchor 10..50 and _width 200 give 10 - 100 + 20 =
		// -70, which is clamped to 0 with _x_offset = -70, so the arrow moves 70 px left, back
		// over the anchor center at 30.
		res.left = _rect.left - (_width/2) + (_rect.right - _rect.left)/2;

        // Keep the view inside the left edge
        if(res.left < 0)
        {
            _x_offset = res.left;
            res.left = 0;
        }
		// Puts the bottom of the background at the anchor's top edge, clamped so the view does not
		// start above 0.
		res.top = _rect.top - _center_bg.getHeight();
		if( res.top < 0)
		{
			res.top = 0;
		}
		res.right = res.left + _width;
		// Overflowing the right bound moves the view left by the overflow and stores it as a
		// positive _x_offset, which moves the arrow and grip right by the same amount.
		if( res.right > rect.right)
		{
            _x_offset = res.right - rect.right;
            res.left -= _x_offset;
            res.right = rect.right;
		}
		res.bottom = res.top + _height;
		if( res.bottom > rect.bottom)
		{
			// Overflowing the bottom lifts the view by the overflow plus two margins.
			res.top -= (res.bottom - rect.bottom)+CabinetDef.THUMB_VIEW_MARGIN*2;
            res.bottom = rect.bottom+CabinetDef.THUMB_VIEW_MARGIN*2;
		}
        // Final upward nudge by THUMB_VIEW_ARRANGE_POSITION_Y, with top clamped at 0.
        res.top -= CabinetDef.THUMB_VIEW_ARRANGE_POSITION_Y;
        res.top = (res.top >= 0)?res.top:0;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Pieces are laid from x = 0 left to right, and the arrow hangs below them at the left
		// piece's height.
		canvas.drawBitmap(_left_bg, 0, 0, BitmapPaint);
        int x = _left_bg.getWidth();
        int y = _left_bg.getHeight();

        canvas.drawBitmap(_center_bg, x, 0, BitmapPaint);
        x += _center_bg.getWidth();

        canvas.drawBitmap(_right_bg, x, 0, BitmapPaint);
        x += _right_bg.getWidth();

        // Centers the arrow on the background's total width, then shifts it by the preLayout
        // offset.
        int arrowX = (x/2) - (_arrow.getWidth()/2) + _x_offset;

        canvas.drawBitmap(_arrow, arrowX, y, BitmapPaint);

        // Centers the grip on the wider of background and grip, matching the _width clamp in init,
        // with the same offset.
        if(x < _grip.getWidth())
        {
            x = _grip.getWidth();
        }
        x = (x/2) - (_grip.getWidth()/2) + _x_offset;
        canvas.drawBitmap(_grip, x, _center_bg.getHeight() + CabinetDef.THUMB_VIEW_BETWEEN_THUMBS_AND_GRIP, BitmapPaint);
	}

    public void stopScroll() {
        // Running scroll loops see these flags on their next step and exit; each scroll method
        // clears only its own flag, so starting one does not restart the other.
        scrollRightStop = true;
        scrollLeftStop = true;
    }

    public void scrollRight() {
        // Cleared before starting so an earlier stop does not end the new scroll at once; if a
        // right scroll is already running, the new task returns at once through the
        // isScrollingRight guard and the running loop carries on.
        scrollRightStop = false;
        try {
            new ScrollRight().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            CmLog.error(ex, "[ThumbView] :: ERROR scrollRight():");
        }
    }
    public void scrollLeft() {
        // Same as scrollRight, guarded by isScrollingLeft.
        scrollLeftStop = false;
        try {
                new ScrollLeft().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            CmLog.error(ex, "[ThumbView] :: ERROR scrollLeft():");
        }
    }



    /**
     * Posts one scrollTo per pixel, 2 ms apart, from the current position up to the strip width,
     * until stopped or hidden. The isScrollingRight guard keeps a second task from starting while
     * one is running.
     */
    private class ScrollRight extends AsyncTask<Void, Void, Void>{
        protected Void doInBackground(Void ...none) {
            if(!isScrollingRight) {
                isScrollingRight = true;
                LinearLayout thumbsLayout = (LinearLayout)findViewWithTag(THUMBS_TAG);
                // Read once at the start, so thumbnails added during the scroll do not extend the
                // target.
                final int width = thumbsLayout.getWidth();
                for(int x = _hScrollView.getScrollX(); !scrollRightStop && x <= width && _isVisible; x++)
                {
                    // Copied to a final local because the Runnable runs later on the UI thread,
                    // where the actual scrolling happens, while x keeps changing here.
                    final int x_point = x;
                    ThumbView.this.post(new Runnable() {
                        public void run() {
                            _hScrollView.scrollTo(x_point, 0);
                        }
                    });
                    // 2 ms per pixel gives at most about 500 px per second; an interrupt only cuts
                    // one pause short.
                    try{ Thread.sleep(2); }
                    catch(InterruptedException ignore){}
                }
                isScrollingRight = false;
                }
                return (Void)null;
            }
    }
    private class ScrollLeft extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void ...none) {
            if(!isScrollingLeft) {
                isScrollingLeft = true;
                // Walks down from the current position to 0, one pixel per step, with the same
                // stop, visibility and timing rules as ScrollRight.
                for (int x = _hScrollView.getScrollX(); !scrollLeftStop && x >= 0 && _isVisible; x--) {
                    final int x_point = x;
                    ThumbView.this.post(new Runnable() {
                        public void run() {
                            _hScrollView.scrollTo(x_point, 0);
                        }
                    });
                    try{ Thread.sleep(2); }
                    catch(InterruptedException ignore){}
                }
                isScrollingLeft = false;
            }
            return (Void)null;
        }
    }

    /**
     * Decodes and scales thumbnails off the UI thread and posts every view change to the UI
     * thread.
     */
    private class CancellableTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void ...none)
        {
            try
            {
                DmDocumentManager dm = DmDocumentManager.getInstance();
                // Asks for every page, not only the PAGE_COUNT_LIMIT used for sizing.
                ArrayList<String> pathList = dm.getDocumentPageThumbnailPathList(_docId, 0, _totalPageCount);
                // A null or empty list, or one with any null path, ends the load and leaves the
                // strip empty.
                if( pathList == null || pathList.isEmpty() == true || pathList.contains(null))
                {
                    return (Void)null;
                }
                boolean hasFrontCover = dm.getDocumentInfo(_docId).hasFrontCover();
                LinearLayout thumbsLayout = (LinearLayout)findViewWithTag(THUMBS_TAG);
                // Stops adding pages once the view is hidden, though Runnables already posted
                // still run.
                for( int i = 0; i < _totalPageCount && _isVisible; i++ )
                {
                    LinearLayout oneSet = new LinearLayout(_context);
                    oneSet.setOrientation(LinearLayout.VERTICAL);
                    Bitmap thumbSrc = BitmapFactory.decodeFile(pathList.get(i));
                    // A thumbnail file that cannot be decoded leaves its page out of the strip.
                    if( thumbSrc == null ) continue;
                    // Scale the thumbnail to fit the icon size, keeping its aspect ratio
                    int srcW = thumbSrc.getWidth();
                    int srcH = thumbSrc.getHeight();
                    int dstW;
                    int dstH;
                    // Landscape pages fit their width to PAGE_THUMBNAIL_ICON_REAL_SIZE, and a
                    // spacer centers them vertically; e.g. 400x300 at a real size of 80 gives a
                    // ratio of 0.2 and 80x60, with a spacer of (80-60)/2 = 10 plus
                    // THUMB_VIEW_TOP_MARGIN.
                    if(srcW > srcH)
                    {
                        final float raito = (float)CabinetDef.PAGE_THUMBNAIL_ICON_REAL_SIZE/(float)srcW;
                        dstW = CabinetDef.PAGE_THUMBNAIL_ICON_REAL_SIZE;
                        dstH = (int)((float)srcH * raito);
                        ImageView padding = new ImageView(_context);
                        int topMargin = ((dstW - dstH)/2) + CabinetDef.THUMB_VIEW_TOP_MARGIN;
                        padding.setLayoutParams(new LayoutParams(dstW, topMargin));
                        oneSet.addView(padding);
                    }
                    else
                    {
                        // Portrait or square pages fit their height instead, so the width is
                        // proportional and the spacer is only the top margin.
                        final float raito = (float)CabinetDef.PAGE_THUMBNAIL_ICON_REAL_SIZE/(float)srcH;
                        dstW = (int)((float)srcW * raito);
                        dstH = CabinetDef.PAGE_THUMBNAIL_ICON_REAL_SIZE;
                        ImageView paddingView = new ImageView(_context);
                        paddingView.setLayoutParams(new LayoutParams(CabinetDef.THUMB_VIEW_TOP_MARGIN, CabinetDef.THUMB_VIEW_TOP_MARGIN));
                        oneSet.addView(paddingView);
                    }
                    final Bitmap thumbBitmap = Bitmap.createScaledBitmap(thumbSrc, dstW, dstH,true);
                    // Fixed copy for the label, since i changes before the Runnable runs.
                    final int pageNumber = i;
                    ThumbView.this.post(new Runnable(){
                        public void run(){
                        // Only the first page to arrive adds the leading margin spacer, so it sits
                        // once at the start of the row.
                        if(thumbsLayout.getChildCount() == 0) {
                            ImageView padding = new ImageView(_context);
                            padding.setLayoutParams(new LayoutParams(CabinetDef.THUMB_VIEW_MARGIN, LayoutParams.WRAP_CONTENT));
                            thumbsLayout.addView(padding);
                        }
                        ImageView thumb = new ImageView(_context);
                        thumb.setImageBitmap(thumbBitmap);
                        thumb.setAdjustViewBounds(true);
                        LinearLayout thumbBase = new LinearLayout(_context);
                        // Each slot is PAGE_THUMBNAIL_ICON_SIZE wide, the same unit init used to
                        // size the strip, with the image centered in it.
                        thumbBase.setLayoutParams(new LayoutParams(CabinetDef.PAGE_THUMBNAIL_ICON_SIZE, LayoutParams.WRAP_CONTENT));
                        thumbBase.setOrientation(LinearLayout.HORIZONTAL);
                        thumbBase.setGravity(Gravity.CENTER_HORIZONTAL);
                        thumbBase.addView(thumb);
                        oneSet.addView(thumbBase);
                        TextView pageNum = new TextView(_context);
                        // With a front cover, index 0 is labeled 0 and body pages start at 1;
                        // otherwise labels run from 1 to the page count.
                        if(hasFrontCover)
                        {
                            pageNum.setText("" + pageNumber);
                        }
                        else
                        {
                            pageNum.setText("" + (pageNumber +1));
                        }
                        pageNum.setTextColor(Color.WHITE);
                        pageNum.setGravity(Gravity.CENTER_HORIZONTAL);
                        oneSet.addView(pageNum);
                        thumbsLayout.addView(oneSet);
                        thumbsLayout.requestLayout();
                        }
                    });
                }

            }
            catch(CmException e)
            {
                // A CmException from the document manager ends loading, and pages already posted
                // stay in the strip.
                CmLog.error(e, "[ThumbView] :: ERROR init:");
            }
            return (Void)null;
        }

    }
}
