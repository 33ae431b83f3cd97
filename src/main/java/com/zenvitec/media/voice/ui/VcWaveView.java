/*
 * Draws a recording's loudness envelope with a center line, index markers and a playhead, and
 * turns touches into scrolling, pinch zoom, playhead dragging and marker editing. update() takes a
 * ticket, gets its duration and indexes from the recordings manager, and parses the cached audio
 * file on a background thread; results are cached per ticket in mWaveDatas and shown by
 * postInvalidate. Touches go through the two gesture detectors to a WaveformListener, by default
 * the inner TestListener, which changes mOffset, mScale and mCurrentTime and reports results to
 * the WaveScrollViewListener. Time maps to pixels as x = mScale * seconds * SAMPLES_PER_SEC -
 * mOffset + mMargin.
 */
package com.zenvitec.media.voice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.soundfile.CheapSoundFile;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VcWaveView extends View {

    Context mContext;

    private Paint mLinePaint;
    private Paint mCenterLinePaint;
    private Paint mCurrentLinePaint;
    private Path mCurrentLinePath;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;


    /**
     * Envelope now drawn: one value in [0,1] per 1/SAMPLES_PER_SEC second. It is null until
     * background parsing finishes, and stays null for an empty ticket.
     */
    private double mWaveData[];
    /**
     * Per-ticket envelope cache, written by the background parser; writes, and lookups in
     * createWaveData, lock on the map itself.
     */
    private Map<String,double[]> mWaveDatas = new HashMap<String,double[]>();

    private WaveformListener mListener;


    // パラメータ定数値
    private static final int SAMPLES_PER_SEC = 20;  // １秒間のデータ数
    /**
     * Scale limits are in dp per envelope entry and become pixels per entry in the constructor.
     */
    private static final float MAX_SCALE = 4.0f;
    private static final float DEFAULT_SCALE = 1.0f;

    /**
     * Left inset in dp, so time 0 sits mMargin pixels from the left edge when mOffset is 0.
     */
    private static final float MARGIN = 20.0f; // DP
    private static final float MAX_HEIGHT_RATIO = 0.9f;
    /**
     * Raw pixels, not converted from dp.
     */
    private static final int TOUCH_MARGIN = 20; // タッチ判定のポイントからの許容Pixel
    
    // 次に表示されるデータ
    private String mTicket;
    private String mIndexId;
    /**
     * Playhead position in seconds.
     */
    private double  mCurrentTime; // (audio.currentTime)
    /**
     * Pixels per envelope entry; at 1 entry per 1/20 s, a scale of 2 gives 40 px per second.
     */
    private double mScale;
    /**
     * Horizontal scroll in content pixels; adjustOffset keeps it between 0 and the content width
     * plus margins minus the view width.
     */
    private int mOffset;
    /**
     * Recording length in seconds; a playhead drag is clamped to it.
     */
    private double mDuration;       // 音声データの時間長

    /**
     * When true, updateCurrentTime scrolls so the playhead is centered. Dragging the playhead or
     * scrolling clears it, and a tap that neither scrolls nor grabs anything sets it again.
     */
    public boolean autoScrollCurrentToCenter = true;
    
    // default scale
    private double mDefaultScale;
    // max scale
    private double mMaxScale;
    // Margin (location)
    private int mMargin;
    // 描画単位の幅(px)
    private int mUnitWidth;
    
    /**
     * Keys for saved instance state. The index id and the envelope are not stored; the envelope is
     * rebuilt on restore.
     */
    private static final String KEY_PARENT = "parent";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_CURRENTTIME = "currentTime";
    private static final String KEY_DURATION = "duration";

    /**
     * Receives the final playhead time or marker times when a drag ends, and dragStart when a drag
     * grabs the playhead or a marker.
     */
    private WaveScrollViewListener mWaveListener;

    /**
     * Gates whether a touch may grab an index marker; the playhead can be dragged either way.
     */
    private boolean mCanEdit = true;
    
    public VcWaveView( final Context context, final AttributeSet attrs ) {
        super( context, attrs );

        mContext = context;

        setFocusable( false );

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias( false );
        mLinePaint.setColor( context.getResources().getColor(R.color.vc_wave_line ));

        mCenterLinePaint = new Paint();
        mCenterLinePaint.setAntiAlias( false );
        mCenterLinePaint.setColor( context.getResources().getColor(R.color.vc_wave_center_line ));

        // current time line 情報
        mCurrentLinePaint = new Paint();
        mCurrentLinePaint.setAntiAlias( true );
        mCurrentLinePaint.setColor( context.getResources().getColor(R.color.vc_wave_current_line ));
        mCurrentLinePaint.setStrokeWidth(0);
        mCurrentLinePaint.setStyle(Paint.Style.FILL);
        mCurrentLinePath = new Path();

        // ジェスチャー検出
        mGestureDetector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener() {
            // Flings are only forwarded; TestListener ignores them. Returning true makes the
            // detector report ACTION_UP of a fling as consumed, which onTouchEvent overrides
            // through mCaptureTouchEvent.
            public boolean onFling( final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY ) {
                if ( mListener != null ) {
                    mListener.waveformFling( velocityX, velocityY );
                }
                return true;
            }
        });

        // Only the absolute horizontal span is passed on, so zoom follows horizontal pinch
        // distance alone.
        mScaleGestureDetector = new ScaleGestureDetector( context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScaleBegin( final ScaleGestureDetector detector ) {
                if ( mListener != null ) {
                    mListener.waveformZoomStart( Math.abs( detector.getCurrentSpanX() ), detector.getFocusX(), detector.getFocusY() );
                }
                return true;
            }

            public boolean onScale( final ScaleGestureDetector detector ) {
                if ( mListener != null ) {
                    mListener.waveformZoom( Math.abs( detector.getCurrentSpanX() ), detector.getFocusX(), detector.getFocusY() );
                }
                return true;
            }

            public void onScaleEnd( final ScaleGestureDetector detector ) {
                if ( mListener != null ) {
                    mListener.waveformZoomEnd();
                }
            }
        });

        // Scale values become pixels per envelope entry, and the margin becomes whole pixels.
        mDefaultScale = CmUtils.dipToPx(DEFAULT_SCALE);
        mMaxScale = CmUtils.dipToPx(MAX_SCALE);
        mMargin = (int)CmUtils.dipToPx(MARGIN);

        mScale = mDefaultScale;
        mOffset = 0;
        // Width in pixels of one drawn bar, at least 1; drawWave steps in columns of two units, a
        // bar and an equal gap.
        mUnitWidth = Math.round(CmUtils.dipToPx(1));
        if (mUnitWidth < 1) {
        	mUnitWidth = 1;
        }
        // Built-in touch behavior; setListener replaces it.
        mListener = new TestListener();
        
        // インデックス情報
        m_indexViews = new ArrayList<VcIndexView>();
        
    }

    /**
     * Walks from the editor window singleton to its main sheet's recordings manager, returning
     * null if either link is missing.
     */
    private VcRecordingsManager getRecordingsManager()
    {
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if(editorViewController!= null){
            NtNoteController controller = editorViewController.getMainSheet();
            if(controller!=null){
                return controller.getRecordingsManager();
            }
        }
        return null;
    }

    /**
     * Returns true only when the ticket changed, which rebuilds the envelope and resets the zoom.
     * Same ticket and index id does nothing and returns false; e.g. update("A","1") then
     * update("A","2") only reloads the markers and returns false.
     */
    public boolean update( String ticket,String indexId,boolean canEdit )
    {
        mCanEdit = canEdit;
        
        // A null ticket or index id never counts as equal, so such calls always reload.
        boolean eqTicket = (ticket != null && ticket.equals( mTicket ));
        boolean eqIndexId = (indexId != null && indexId.equals( mIndexId ));        

        if( eqTicket && eqIndexId )
            return false;

        VcRecordingsManager recManager = getRecordingsManager();
        
        // Fields are set before createWaveData because the background task compares its ticket
        // with mTicket.
        mIndexId = indexId;
        mTicket = ticket;
        mDuration = recManager.getDuration( ticket );

        boolean ret = false;
        
        if( ! eqTicket ) {
            ret = true;
            createWaveData(ticket);
            // Zoom goes back to default but mOffset is left as is.
            setScale(mDefaultScale);
        }
        
        // Markers reload when either the ticket or the index id changed, since the index id
        // filters which markers are built.
        if( ! eqTicket || ! eqIndexId ) {
	        Map<String, Object> indexes = recManager.getIndexes(ticket);
        	updateWaveIndexes(indexes, canEdit);
        }
        return ret;
    }

    
    /**
     * 波形データを作成する。
     */
    private void createWaveData( String ticket )
    {
        // Cleared first so the previous recording's envelope is not drawn while the new one is
        // computed.
        mWaveData = null;

        if( ticket == null || ticket.length() == 0 ){
            return;
        }
        // Cache hit: reuse the envelope without touching the file.
        synchronized(mWaveDatas){
            double[] waveData = mWaveDatas.get(ticket);
            if(waveData != null ){
                mWaveData = waveData;
                return;
            }
        }
        VcRecordingsManager recordingsManager = getRecordingsManager();
        if( recordingsManager != null ){
            // The completion callback is empty, so a download finishing does not rebuild here;
            // didDownloadCacheFileToPlay retries while the ticket has no cached envelope.
            String wave_file = recordingsManager.getCacheFilename(ticket,new VcRecordingsManager.IVcDownloadCompletionAction() {
                @Override
                public void onCompletion(File cacheFile, boolean modifiedModel) {
                }
            });
            if(wave_file != null ){
                File file = new File(VcUtil.getCacheDir(), wave_file);
                if( file.exists() ) {
                    final String path;
                    try {
                        // If the canonical path cannot be resolved, no envelope is built for this
                        // call.
                        path = file.getCanonicalPath();
                    } catch (IOException e) {
                        return;
                    }
                    // Parsing runs off the UI thread on a new single-thread executor per call.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit( new Runnable() {
                        @Override
                        public void run() {
                            double [] data = createWaveDataWithAudioFile(path);
                            // Null means parsing failed; nothing is cached, so a later call can
                            // try again.
                            if(data!=null){
                                synchronized(mWaveDatas){
                                    mWaveDatas.put(ticket, data);
                                    // Only the still-current ticket becomes visible, so a late
                                    // result for a ticket switched away from is cached but not
                                    // drawn.
                                    if( ticket.equals( mTicket ) ) {
                                        mWaveData = data;
                                    }
                                }
                                // postInvalidate is used because this runs on the executor thread.
                                postInvalidate();
                            }
                        }
                    });                
                }
            }
        }
    }

    /**
     * Parses the audio file and builds its envelope; a missing or unreadable file yields null
     * because both exceptions are swallowed.
     */
    private double[] createWaveDataWithAudioFile(String filename) {
        double[] data = null;
        try {
            CheapSoundFile soundFile = CheapSoundFile.create(filename, null);
            data = computeDoubles(soundFile);
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        return data;
    }
    

    /* (非 Javadoc)
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent state with ticket, zoom, scroll, playhead and duration.
        Bundle bundle = new Bundle();
        bundle.putParcelable( KEY_PARENT, super.onSaveInstanceState() );
        bundle.putString( KEY_TICKET, mTicket );
        bundle.putDouble( KEY_SCALE, mScale );
        bundle.putInt( KEY_OFFSET, mOffset );
        bundle.putDouble( KEY_CURRENTTIME, mCurrentTime );
        bundle.putDouble( KEY_DURATION, mDuration );
        return bundle;
    }

    /* (非 Javadoc)
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState( Parcelable state ) {
        // A state that is not a Bundle is ignored entirely, including the parent's part.
        if ( state instanceof Bundle ) {
            Bundle bundle = (Bundle)state;

            super.onRestoreInstanceState( bundle.getParcelable( KEY_PARENT ) );

            mTicket = bundle.getString( KEY_TICKET );
            mScale = bundle.getDouble( KEY_SCALE );
            mOffset = bundle.getInt( KEY_OFFSET );
            mCurrentTime = bundle.getDouble( KEY_CURRENTTIME );
            mDuration = bundle.getDouble( KEY_DURATION );
            // Rebuilds the envelope from the cache or the file; markers are not restored here.
            if( mTicket != null && mTicket.length() > 0 ) {
                createWaveData( mTicket );
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent( final MotionEvent event ) {
        // The scale detector sees every event first; while a pinch is in progress no other
        // handling runs.
        mScaleGestureDetector.onTouchEvent( event );
        if ( ! mScaleGestureDetector.isInProgress() ) {
            // SimpleOnGestureListener does not consume ACTION_DOWN, so presses always reach the
            // listener. mCaptureTouchEvent, set on down, keeps moves and the final up delivered
            // even when the detector consumes them.
            if ( ! mGestureDetector.onTouchEvent( event ) || mCaptureTouchEvent ) {
                if ( mListener != null ) {
                    switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        mListener.waveformTouchStart( event.getX(), event.getY() );
                        mCaptureTouchEvent = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        mListener.waveformTouchEnd();
                        mCaptureTouchEvent = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mListener.waveformTouchMove( event.getX(), event.getY() );
                        break;
                    // Any other action, such as cancel or a second pointer going down or up, only
                    // hides the balloon.
                    default:
                        hideTimeBaloon();
                        break;
                    }
                }
            }
        }
        // Always consumes, so this view keeps receiving the whole gesture.
        return true;
    }

    /**
     * Sets the offset (in pixels).
     * 
     * @param offset
     */
    public void setOffset( int offset ) {
        // Not clamped; callers run adjustParam or adjustOffset afterwards.
        mOffset = offset;
        invalidate();
    }

    /**
     * Gets the offset (in pixels).
     * 
     * @return offset
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * Sets the scale.
     * 
     * @param scale
     */
    public void setScale( double scale ) {
        // Not clamped; adjustScale applies the limits.
        mScale = scale;
        invalidate();
    }

    /**
     * Gets the scale.
     * 
     * @return scale
     */
    public double getScale() {
        return mScale;
    }

    /**
     * Adjust scale (for overdrawing).
     */
    private void adjustScale() {
        // The lower limit is the smaller of the default scale and the scale that fits the whole
        // envelope between the margins. E.g. width 1000, margin 40, 2000 entries: 920/2000 = 0.46.
        // The upper limit is applied last, so it wins when the two conflict.
        double adjustedScale = mDefaultScale;
        if ( mWaveData != null ) {
            adjustedScale = Math.min( adjustedScale, ( getMeasuredWidth() - mMargin * 2 ) / (double)mWaveData.length );
        }
        if ( mScale < adjustedScale ) {
            mScale = adjustedScale;
        }
        if ( mScale > mMaxScale ) {
            mScale = mMaxScale;
        }
    }
    
    /**
     * Adjust offset (for overdrawing).
     */
    private void adjustOffset() {
        if ( mWaveData == null ) {
            mOffset = 0;
        }
        else {
            // Example: 2000 entries at scale 1, width 1000, margin 40 gives 2000 - 1000 + 80 =
            // 1080. When content is narrower than the view this is negative, and the zero check
            // after it wins.
            int maxOffset = (int)( mWaveData.length * mScale - getMeasuredWidth() + mMargin * 2 );
            if ( mOffset > maxOffset ) {
                mOffset = maxOffset;
            }
            if ( mOffset < 0 ) {
                mOffset = 0;
            }
        }
    }

    /**
     * Scale first, because the offset limit depends on it.
     */
    private void adjustParam() {
        adjustScale();
        adjustOffset();
    }

    /**
     * Gets the relative time from location.
     * 
     * @param loc
     * @return time
     */
    public double getTimeFromLocation( int loc ) {
        // Inverse of getLocationFromTime. E.g. offset 100, loc 240, margin 40, scale 2: (100 + 240
        // - 40) / 40 = 7.5 s.
        return (double)( mOffset + loc - mMargin ) / ( mScale * SAMPLES_PER_SEC );
    }

    /**
     * Gets the location from relative time.
     * 
     * @param time
     * @return location
     */
    public int getLocationFromTime( double time ) {
        // Truncates to whole pixels; 7.5 s at scale 2, offset 100, margin 40 gives 300 - 100 + 40
        // = 240.
        return (int)( mScale * time * SAMPLES_PER_SEC ) - mOffset + mMargin;
    }

    /**
     * Sets the listener.
     * 
     * @param listener
     */
    public void setListener( final WaveformListener listener ) {
        mListener = listener;
    }
    
    /**
     * Sets the listener.
     * 
     * @param listener
     */
    public void setWaveListener( final WaveScrollViewListener listener ) {
        mWaveListener = listener;
    }

    /**
     * Default touch handling. Touch start picks one mode for the gesture: playhead drag
     * (mMoveIndex 0), marker drag (mIndexView set) or scroll; moves and the end act on that mode.
     */
    private class TestListener implements WaveformListener {
        /**
         * Scroll start: offset and finger x at touch down.
         */
        int mOffset0 = 0;
        float mX0 = 0.0f;
        
        /**
         * Pinch state: scale per pixel of span, and the time under the focus at pinch start.
         */
        double mInitialScale = 0;
        double mCenter = 0;
        
        /**
         * Distance from the finger to the playhead at grab, so the playhead does not jump to the
         * finger.
         */
        double mOffsetX = 0;
        VcIndexView   mIndexView = null;
        boolean mScrolled = false;
        
        public TestListener() {
        }
        
        public void waveformTouchStart(float x, float y) {
            VcWaveView.this.mMoveIndex = -1;
            mScrolled = false;
            mIndexView = null;
            mOffset0 = getOffset();
            
            //現在の時刻の位置
            float xs = getLocationFromTime( mCurrentTime ) - TOUCH_MARGIN;
            // Hit zone extends TOUCH_MARGIN px either side of the playhead; playhead at 300 gives
            // 280..320. The playhead takes priority over markers.
            float xe = xs + TOUCH_MARGIN * 2;
            if( xs <= x && x <= xe ) {
                VcWaveView.this.autoScrollCurrentToCenter = false;
                VcWaveView.this.mMoveIndex = 0;
                // Playhead at 300 touched at 310 gives -10, which each move adds back.
                mOffsetX = xs + TOUCH_MARGIN - x;
                showTimeBaloon( mCurrentTime );
                mWaveListener.dragStart();
            }
            else if( mCanEdit ) {
                mIndexView = null;
                for( VcIndexView v : m_indexViews ) {
                    double t = v.TouchStart(VcWaveView.this, x, y);
                    if( t >= 0 ) {
                        mIndexView = v;
                        showTimeBaloon(t);
                        mWaveListener.dragStart();
                        break;
                    }
                }
                // No marker hit, so this gesture scrolls.
                if( mIndexView == null ){
                    mOffset0 = getOffset();
                }
            }
            mX0 = x;
        }
        
        public void waveformTouchMove(float x, float y) {
            // Playhead drag: time is clamped to [0, mDuration] and reported only at touch end.
            if( mMoveIndex == 0 ) {
                double time = getTimeFromLocation( (int) (x + mOffsetX) );
                if (time < 0)
                  time = 0;
                if (time >= mDuration)
                    time = mDuration;

                mCurrentTime = time;
                showTimeBaloon(mCurrentTime);
                invalidate();
            }
            else{
                if( mIndexView != null ) {
                    // The marker moves itself, bounded by the duration, and returns the time shown
                    // in the balloon.
                    double t= mIndexView.TouchMove(VcWaveView.this,x, mDuration);
                    showTimeBaloon(t);
                }
                else {
                    // Scroll: the offset moves opposite to the finger. Start offset 500 and a
                    // finger from 300 to 250 gives 550; adjustParam then clamps it.
                    autoScrollCurrentToCenter = false;
                    mScrolled = true;
                    setOffset(mOffset0 - (int)(x - mX0));
                    adjustParam();
                }
            }
        }
        
        public void waveformTouchEnd() {
            hideTimeBaloon();
            // Playhead drag reports its time; marker drag reports id and new start and end; a tap
            // without scrolling, with auto-centering off, turns it back on and recenters.
            if( mMoveIndex == 0 ) {
                mMoveIndex = -1;
                if (mWaveListener != null) {
                    mWaveListener.waveScrollView(VcWaveView.this, mCurrentTime);
                }
            }
            else if( mIndexView != null ) {
                mIndexView.TouchEnd( VcWaveView.this );

                if (mWaveListener != null) {
                    String id = mIndexView.getIndexId();
                    double startTime  = mIndexView.getStartTime();
                    double endTime = mIndexView.getEndTime();
                    
                    mWaveListener.waveScrollView(id, startTime, endTime);
                }
            }
            else if( !mScrolled && !autoScrollCurrentToCenter) {
                autoScrollCurrentToCenter = true;
                updateCurrentTime();
            }
        }
        
        public void waveformFling(float x_velocity, float y_velocity) {
        }
        
        public void waveformDraw() {
        }
        
        /**
         * Scale per span pixel makes zoom follow the span ratio: scale 2 at span 200 gives 0.01,
         * so span 300 gives scale 3. A near-zero span stores 0, which makes waveformZoom return
         * early.
         */
        public void waveformZoomStart(float initialSpan, float x, float y) {
            if ( initialSpan < 0.0001 ) {
                mInitialScale = 0;
            }
            else {
                mInitialScale = getScale() / initialSpan;
                mCenter = getTimeFromLocation( (int)x );
            }
        }
        
        public void waveformZoom(float currentSpan, float x, float y) {
            double scale = mInitialScale * currentSpan;
            if ( scale < 0.0001  ) {
                return;
            }
            setScale(scale);
            adjustScale();
            // Shifts the offset so mCenter stays under the focus. E.g. 10 s at new scale 3, offset
            // 500, margin 40 sits at 140; focus 100 adds 40, so the offset becomes 540 and 10 s
            // lands at 100.
            mOffset += getLocationFromTime( mCenter ) - (int)x;
            adjustOffset();
        }
        
        public void waveformZoomEnd() {
        }
    }

    /**
     * Registers for waveform events.
     */
    public interface WaveformListener {
        /**
         * Touch and pinch callbacks in view pixels; spans are absolute horizontal pinch distances.
         */
        public void waveformTouchStart( float x, float y );
        public void waveformTouchMove( float x, float y );
        public void waveformTouchEnd();
        public void waveformFling( float x, float y );
        public void waveformDraw();
        public void waveformZoomStart( float initialSpan, float x, float y );
        public void waveformZoom( float currentSpan, float x, float y );
        public void waveformZoomEnd();
    }

    /**
     * The first waveScrollView reports a marker's new times, the second the playhead's new time.
     */
    public interface WaveScrollViewListener {
        public void waveScrollView(String indexId, double t0, double t1);
        public void waveScrollView(VcWaveView view, double time);
        public void dragStart();
    }
  
    /**
     * Drawn bottom to top: envelope, center line, markers, playhead.
     */
    @Override
    protected void onDraw( final Canvas canvas ) {
        super.onDraw( canvas );

        // The clip rectangle limits drawWave to the columns that need repainting.
        canvas.getClipBounds(mTempRect);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int ctr = measuredHeight / 2;

        // 表示データの描画
        if( mWaveData != null ) {
            drawWave( canvas, measuredWidth, measuredHeight );
        }

        // 中央の線
        canvas.drawLine( 0, ctr, measuredWidth, ctr, mCenterLinePaint );
        
        if( mListener != null  ) {
            mListener.waveformDraw();
        }

        for( VcIndexView iv : m_indexViews ) {
            iv.draw(this,canvas,measuredWidth,measuredHeight);
        }

        // current line 
        float x = (float)getLocationFromTime( mCurrentTime );
        // The playhead is a 1 px stem with 10 px wide triangular caps at top and bottom, sized in
        // raw pixels.
        int h = 5;
        float w = 5;
        mCurrentLinePath.reset();
        mCurrentLinePath.moveTo(x-w,0);
        mCurrentLinePath.lineTo(x+w, 0);
        mCurrentLinePath.lineTo(x + 0.5f,h);
        mCurrentLinePath.lineTo(x + 0.5f, measuredHeight-h);
        mCurrentLinePath.lineTo(x+w, measuredHeight);
        mCurrentLinePath.lineTo(x-w, measuredHeight);
        mCurrentLinePath.lineTo(x - 0.5f, measuredHeight-h);
        mCurrentLinePath.lineTo(x-0.5f,h);
        mCurrentLinePath.close();
        canvas.drawPath(mCurrentLinePath, mCurrentLinePaint);

    }
    
    /**
     * Draws one bar per column of 2 * mUnitWidth pixels. toffset is columns per envelope entry:
     * above 1 (zoomed in) values are interpolated, otherwise each column averages whole entries.
     * E.g. unit 2 and scale 8 give 2 columns per entry; scale 2 gives 0.5, so 2 entries per
     * column.
     */
    private void drawWave( final Canvas canvas, final int w, final int h ) {

        int x, j, j0, j1, s;

        int ctr = h / 2;
        
        // 縦方向のscale(上下を均等に）
        int scale = (int)(( h / 2 - 1 ) * MAX_HEIGHT_RATIO);

        // Visible screen range converted to content pixels measured from the margin.
        int x0 = mOffset - mMargin + mTempRect.left;
        int x1 = mOffset - mMargin + mTempRect.right;

        if( x0 < 0 ) 
            x0 = 0;
        
        // Content pixels become column indexes, then entry indexes through toffset.
        x0 = x0 / (mUnitWidth*2);
        x1 = x1 / (mUnitWidth*2);

        double toffset = mScale / (double)(mUnitWidth*2);

        int i0 = (int)((double)x0 / toffset);
        int i1 = (int)((double)x1 / toffset);

        if( i1 > mWaveData.length )
            i1 = mWaveData.length;

        // j0 is the first entry of column x and j1 the first of the next column; the loop stops
        // when j1 reaches the end, so the last partial column is not drawn.
        for ( j0 = i0, x = x0; x < x1; x++ )
        {
            j1 = (int)((double)(x+1) / toffset);
            if( j1 >= i1 )
                break;

            double v = 0.0;
            // Zoomed in: linear blend from entry j0 toward j0 + 1 by how far column x is past
            // where j0 starts; beyond the last entry the blend target is 0.
            if( toffset > 1.0 ) {
            	// 拡大時は隣接データ間を線形補間
            	double t0 = (double)j0 * toffset;
            	double v0 = mWaveData[j0];
            	double v1 = (( j0 + 1 < i1 ) ? mWaveData[j0 + 1] : 0.0);
            	v = v0 + (v1 - v0) * (x - t0) / toffset;
            }
            else {
	            // Zoomed out: mean of entries j0..j1-1. With toffset at most 1, j1 - j0 is at
	            // least 1, so the divisor is never zero.
	            for( j = j0; j < j1 ; j++ )
	                v += mWaveData[j];
	
	            v /= (double)(j1 - j0);
            }
            // The bar spans ctr - s to ctr + 1 + s, so silence still shows a 1 px line.
            s = (int) (v * (double) scale);
            
            j0 = j1;

            drawWaveformLine( canvas, x, ctr - s, ctr + 1 + s, mLinePaint);
        }
    }
    
    protected void drawWaveformLine( final Canvas canvas, int x,int scale0,int scale1, final Paint paint ) {
        // Column x starts at x * 2 * unit in content pixels; unit 2, x 30, offset 40, margin 40
        // gives 120..122.
        int startX = mUnitWidth*x*2 - mOffset + mMargin;
        int stopX = mUnitWidth + startX;
        int startY = scale0;
        int stopY = scale1;
        canvas.drawRect( startX, startY, stopX, stopY, paint );
    }

    /**
     * Turns per-frame gains into an envelope: a 3-frame moving average (2 frames at the ends),
     * rescaled to 0..255, stretched between the 5th and 99th percentile gain, squared, and
     * resampled to SAMPLES_PER_SEC values per second.
     */
    private double[] computeDoubles( CheapSoundFile soundFile ) {

        int nframes = soundFile.getNumFrames();
        int[] framegains = soundFile.getFrameGains();

        double[] smoothedgains = new double[nframes];
        if (nframes == 1) {
            smoothedgains[0] = framegains[0];
        } else if (nframes == 2) {
            smoothedgains[0] = framegains[0];
            smoothedgains[1] = framegains[1];
        } else if (nframes > 2) {
            smoothedgains[0] = ( framegains[0] / 2.0 ) + ( framegains[1] / 2.0 );
            for ( int i = 1; i < nframes - 1; i++) {
                smoothedgains[i] = ( framegains[i - 1] / 3.0 ) + ( framegains[i] / 3.0 ) + ( framegains[i + 1] / 3.0 );
            }
            smoothedgains[nframes - 1] = ( framegains[nframes - 2] / 2.0 ) + ( framegains[nframes - 1] / 2.0 );
        }

        // Make sure the range is no more than 0 - 255
        double maxgain = 1.0;
        // Max starts at 1.0; values are scaled down only if some gain exceeds 255.
        for ( int i = 0; i < nframes; i++ ) {
            if (smoothedgains[i] > maxgain) {
                maxgain = smoothedgains[i];
            }
        }
        double scaleFactor = 1.0;
        if (maxgain > 255.0) {
            scaleFactor = 255 / maxgain;
        }

        // Build histogram of 256 bins and figure out the new scaled max
        maxgain = 0;
        // Histogram of the scaled, clamped gains; maxgain becomes the largest bin used.
        int gainHist[] = new int[256];
        for ( int i = 0; i < nframes; i++ ) {
            int smoothedgain = (int)(smoothedgains[i] * scaleFactor);
            if (smoothedgain < 0)
                smoothedgain = 0;
            if (smoothedgain > 255)
                smoothedgain = 255;

            if (smoothedgain > maxgain)
                maxgain = smoothedgain;

            gainHist[smoothedgain]++;
        }

        // Re-calibrate the min to be 5%
        double minGain = 0;
        // minGain climbs bins until about 5% of frames lie below it (50 of 1000). With under 20
        // frames the target is 0 and minGain stays 0.
        int sum = 0;
        while (minGain < 255 && sum < nframes / 20) {
            sum += gainHist[(int)minGain];
            minGain++;
        }

        // Re-calibrate the max to be 99%
        sum = 0;
        // maxgain descends until about 1% of frames lie above it, never below 2; under 100 frames
        // it is unchanged.
        while (maxgain > 2 && sum < nframes / 100) {
            sum += gainHist[(int)maxgain];
            maxgain--;
        }

        double range = maxgain - minGain;

        int samples_per_frame = soundFile.getSamplesPerFrame();
        int sample_rate = soundFile.getSampleRate();

        // データ数を 時間(sec) * SAMPLES_PER_SEC に変換
        int measuredWidth = (int)((double)nframes * samples_per_frame * SAMPLES_PER_SEC / sample_rate);

        // Entry count equals duration times SAMPLES_PER_SEC; 1000 frames of 1152 samples at 44100
        // Hz give 522 entries.
        double[] waveData = new double[measuredWidth];

        int j0 = 0;
        for ( int i = 0; i < measuredWidth; i++ ) {
            // j1 is the first frame of the next entry. When an entry spans less than one frame (j0
            // == j1) it takes frame j0's value and j0 does not advance; otherwise it averages
            // frames j0..j1-1.
            int j1 = (int)((double)(i+1) * nframes / measuredWidth);
            double value =0.0;
            double v = 0.0;

            if (j0 == j1) {
                // Normalized and squared for contrast; min 10, max 110 and gain 60 give 0.5, then
                // 0.25.
                value = (smoothedgains[j0] * scaleFactor - minGain) / range;
                if (value < 0.0)
                    value = 0.0;
                if (value > 1.0)
                    value = 1.0;
                value = value * value;
                waveData[i] = value;
            } else {
                for (int j = j0; j < j1; j++) {
                    value = (smoothedgains[j] * scaleFactor - minGain) / range;
                    if (value < 0.0)
                        value = 0.0;
                    if (value > 1.0)
                        value = 1.0;
                    value = value * value;
                    v += value;
                }
                v /= ( j1 - j0 );
                waveData[i] = v;
                j0 = j1;
            }
        }
        return waveData;
    }

    /**
     * 0 while the playhead is being dragged, -1 otherwise.
     */
    private int mMoveIndex = -1;

    /**
     * Looked up lazily by id in the current activity on first show.
     */
    VcTimeBalloonLayout mTimeBalloon;
    /**
     * True from a delivered down to a delivered up; see onTouchEvent.
     */
    boolean mCaptureTouchEvent = false;
    /**
     * Reused by every draw to hold the clip bounds.
     */
    private Rect mTempRect = new Rect();

    
    /**
     * Moves the balloon to the x of the given time and shows it.
     */
    private void showTimeBaloon(double time)
    {
        if( mTimeBalloon == null ) {
            mTimeBalloon = (VcTimeBalloonLayout)UiCurrentActivityManager.getInstance().getCurrentActivity().findViewById( R.id.VcTimeBalloonView );
        }
        float x = (float) getLocationFromTime( time );
        mTimeBalloon.setPos( this,x, time );
        if(mTimeBalloon.getVisibility()!= View.VISIBLE){
            mTimeBalloon.setVisibility(View.VISIBLE);
        }
    }

    private void hideTimeBaloon()
    {
        if( mTimeBalloon != null && mTimeBalloon.getVisibility() == View.VISIBLE ){
            mTimeBalloon.setVisibility(View.INVISIBLE);
        }
    }

    
    /**
     * Playback position update; recenters when auto-centering is on.
     */
    public void updateCurrentTime(double currenttime)
    {
        mCurrentTime = currenttime;
        updateCurrentTime();
    }
    
    private void updateCurrentTime()
    {
        int width = getMeasuredWidth();
        // Skipped before layout, when the width is still 0.
        if( width > 0 ) {
            if( autoScrollCurrentToCenter ) {
                // Offset that puts the playhead at mid-width; 10 s, scale 2, margin 40, width 1000
                // gives 400 + 40 - 500 = -60, which adjustParam clamps to 0.
                mOffset = (int)(( mCurrentTime * SAMPLES_PER_SEC ) * mScale + mMargin - width/2 );
            }
            adjustParam();
            invalidate();
        }
    }
    
    // インデックスを表現する縦線だけのデータ
    private boolean	m_isShowIndexTimeLabel;
    /**
     * Markers drawn over the envelope and hit-tested in TestListener.
     */
    ArrayList<VcIndexView> m_indexViews;
    
    /**
     * Rebuilds markers from index maps keyed "$id", "$startTime" and "$endTime"; with mIndexId
     * set, only that index is kept. Null indexes clear the list without a redraw.
     */
    void updateWaveIndexes( Map<String, Object> indexes, boolean canEdit ) {
        if ( m_isShowIndexTimeLabel ) {
            hideTimeBaloon();
        }
        removeIndexViews();
        
        if( indexes != null ) {
	        for (Map.Entry<String, Object> iter : indexes.entrySet()){
	            Map<String, Object> index = (Map<String, Object>)iter.getValue();
	            String indexID = (String)index.get( "$id" );
	    
	            if( mIndexId != null ) {
                    if( ! mIndexId.equals( indexID ) ) {
                        continue;
                    }
	            }
	            double startTime = CmUtils.toDouble( index.get( "$startTime" ) );
	            double endTime = CmUtils.toDouble( index.get( "$endTime" ) );
	            VcIndexView indexview = new VcIndexView(indexID,startTime,endTime,canEdit);
	            m_indexViews.add( indexview );
	        }
	        invalidate();
        }
    }

    void removeIndexViews() {
        m_indexViews.clear();
    }

    /**
     * Retry path: builds the envelope and reloads markers only while the current ticket has
     * nothing cached.
     */
    public void didDownloadCacheFileToPlay( boolean canEdit ) {
        if( ! mWaveDatas.containsKey(mTicket) ) {
            createWaveData(mTicket);
            VcRecordingsManager recordingsManager = getRecordingsManager();
            Map<String, Object> indexes = recordingsManager.getIndexes(mTicket);
            updateWaveIndexes(indexes,canEdit);
        }
    }

    /**
     * Editability goes to both this view and every marker.
     */
    public void updateEditable(boolean canEdit) {
        mCanEdit = canEdit;
        for( VcIndexView v : m_indexViews ) {
            v.setCanEdit( canEdit );
        }
        invalidate();
    }
    
}
