/*
 * Shows a zoomed-in Viewport onto a note sheet's sprite and sends touches on it to a drawing
 * interaction proxy. init must run first to build the viewport. showViewport then attaches the
 * sheet's sprite and the proxy's overlay stage, and links the note stage with the detail stage
 * through AddSpriteOwner. hideViewport and dispose undo that link. setTargetRect picks a zoom so
 * that a frame's height fills the view, and reveals the viewport on its first call. During a
 * drawing stroke the largest raw touch x is recorded so the owning window can drive its
 * auto-scroll.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.SpriteOwner;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionProxy;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionType;

public class DetailView extends RelativeLayout
{
	private DetailWindow _dwindow;
	private Viewport _viewport;
	private DrUnExternalInteractionProxy _drawProxy;
	/**
	 * Set at each touchStart, and true only when the proxy type is DRAW; while it is true,
	 * getPoint raises _maxTouchX to the largest raw view x seen, which setTargetRect and
	 * resetMaxTouchX set back to 0.
	 */
	private boolean _traceTouchX = false;
	private float _maxTouchX = 0;
	private OnSizeChangedListener _onSizeChangedListener = null;

	private AddSpriteOwner _spriteOwner;

	public interface OnSizeChangedListener
	{
		void onSizeChanged(DetailView v, int w, int h);
	}

	public DetailView(Context context) {
		super(context);
		_spriteOwner = new AddSpriteOwner();
	}
	public DetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_spriteOwner = new AddSpriteOwner();
	}
	public DetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_spriteOwner = new AddSpriteOwner();	}

	public void init(DetailWindow dwindow)
	{
		_dwindow = dwindow;
		createViewport();
	}

	public void dispose()
	{
		// Acts only while a sheet is shown. The overlay is reset and the sprite handed back to its
		// own stage before the proxy is destroyed.
		if (_drawProxy != null) {
			_viewport.resetOverLayer();
			_spriteOwner.disconnect();
			_drawProxy.destroy();
			_drawProxy = null;
		}
		if(_viewport != null){
			_viewport.dispose();
			_viewport = null;
		}
		_dwindow = null;
		_onSizeChangedListener = null;
	}

	public Viewport getViewport(){
		return _viewport;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if(_onSizeChangedListener != null){
			_onSizeChangedListener.onSizeChanged(this, w, h);
		}
	}

	public void setOnSizeChangedListener(OnSizeChangedListener l)
	{
		_onSizeChangedListener = l;
	}

	// forwards sprite updates to both the note's stage and the detail stage
	private class AddSpriteOwner implements SpriteOwner
	{
		/**
		 * _org is the note sheet's stage and _added is the detail viewport's stage; both receive
		 * every forwarded call.
		 */
		SpriteOwner _added;
		Stage _org;

		/**
		 * Disconnects any previous pair first, so the sprite's owner is restored before this
		 * wrapper takes its place.
		 */
		void connect(Stage org, Stage owner)
		{
			disconnect();
			_org = org;
			_added = owner;
			org.getSprite().setOwner(this);
		}
		void disconnect()
		{
			// Hands the sprite back to _org and turns off queueing and freezing on both stages, so
			// neither stays paused after the link ends.
			if(_org != null){
				if(_org.getSprite() != null){
					_org.setQueueing(false);
					_org.setFrozen(false);
					_org.getSprite().setOwner(_org);
				}
				if(_added != null){
					_added.setQueueing(false);
					_added.setFrozen(false);
				}
				_org = null;
				_added = null;
			}
		}

		@Override
		public void invalidateSpriteRect(
			RectF r)
		{
			if(_org != null){
				_org.invalidateSpriteRect(r);
			}
			if(_added != null){
				_added.invalidateSpriteRect(r);
			}
		}

		@Override
		public void setQueueing(
			boolean queueing)
		{
			if(_org != null){
				_org.setQueueing(queueing);
			}
			if(_added != null){
				_added.setQueueing(queueing);
			}
		}

		@Override
		public void setFrozen(
			boolean frozen)
		{
			if(_org != null){
				_org.setFrozen(frozen);
			}
			if(_added != null){
				_added.setFrozen(frozen);
			}
		}

		@Override
		public Stage toStage()
		{
			// Reports the note sheet's stage, not the detail stage.
			return _org == null ? null : _org.toStage();
		}
	}

	private void createViewport()
	{
		_viewport = new Viewport(getContext());
		// Stays hidden until setTargetRect first positions it.
		_viewport.setVisibility(View.INVISIBLE);
		_viewport.setDetail(true);
		_viewport.setStage(new Stage());
		// Pan needs two fingers and is switched off, as is pinch, so single-finger input reaches
		// _touchListener; the zoom can range from 1 to 100.
		_viewport.setNumberOfTouchesPanGesture(2);
		_viewport.setPanEnabled(false);
		_viewport.setPinchEnabled(false);
		_viewport.setMinZoomScale(1f);
		_viewport.setMaxZoomScale(100f);
		_viewport.setTouchListener(_touchListener);

		NtUserDefaults preferences = NtUserDefaults.getInstance();
		NtEditorWindowController.editorDelegate().setMinPaintInterval(preferences,_viewport);

		addView(_viewport);
	}

    public void showViewport(NtNoteController sheet)
    {
    	// Does nothing while a proxy is active, so hideViewport has to run before another sheet is
    	// shown.
    	if (_drawProxy == null) {
    		Sprite sp = sheet.getBaseSprite();
			_viewport.getStage().setSprite(sp);
			//このcontrollerは導出に用いる
			DrUnUnitController baseController = (DrUnUnitController)sheet.getCurrentRootUnitController();
			_drawProxy = baseController.getExternalInteractionProxy();
			Stage overlay = _drawProxy.overlay();
			Stage org = sheet.getStage();
			// The overlay takes the note stage's size so that its coordinates line up with the
			// sprite.
			overlay.getSprite().setWidth(org.getWidth());
			overlay.getSprite().setHeight(org.getHeight());
			_viewport.getOverLayer().setStage(overlay);
			float zoomScale = _viewport.getZoomScale();
			PointF contentOffset = _viewport.getContentOffset();
			// Dividing by the zoom gives unscaled stage units: an offset of (400, 200) at zoom 4
			// becomes (100, 50), the same units as frame.left and frame.top in setTargetRect.
			contentOffset.x /= zoomScale;
			contentOffset.y /= zoomScale;
			_drawProxy.updateOverlayCoordinatesWithZoom(zoomScale, contentOffset);
			_spriteOwner.connect(org, _viewport.getStage());

			// Called here because updateNoteMode ignores calls made while no proxy exists.
			updateNoteMode(sheet.getNoteMode());

			_viewport.getStage().invalidate();
		}
    }

    public void hideViewport()
    {
		if(_drawProxy != null){
	    	_viewport.resetOverLayer();

	    	_spriteOwner.disconnect();
			_drawProxy.destroy();
			_drawProxy = null;
		}
    }

	private PointF getPoint(TouchEvent e)
	{
		PointF p = new PointF(e.getX(), e.getY());
		// The raw view x is recorded before the conversion to sprite coordinates below.
		if(_traceTouchX && p.x > _maxTouchX){
			_maxTouchX = p.x;
		}
		p = _viewport.viewportToStage(p);
		return _viewport.getStage().stageToSprite(p);
	}

	private TouchListener _touchListener = new TouchListener() {

		@Override
		public void touchStart(
			TouchEvent e)
		{
			if(_drawProxy != null){
				CmTaskManager.getInstance().touch();

				_dwindow.clearAutoScrollTimer();

				// Clearing the auto-scroll timer above keeps the window from scrolling in the
				// middle of a stroke.
				_traceTouchX = _drawProxy.type() == DrUnExternalInteractionType.DRAW;
				_drawProxy.touchBeganAtPoint(getPoint(e));
			}
		}

		@Override
		public void touchMove(
			TouchEvent e)
		{
			if(_drawProxy != null){
				CmTaskManager.getInstance().touch();

				_drawProxy.touchMovedAtPoint(getPoint(e));
			}
		}

		@Override
		public void touchEnd(
			TouchEvent e)
		{
			if(_drawProxy != null){
				CmTaskManager.getInstance().touch();

				_drawProxy.touchEndedAtPoint(getPoint(e));

				// Only drawing strokes restart auto-scroll once the finger lifts.
				if(_traceTouchX){
					_dwindow.startAutoScrollTimer();
				}
				
				if(_drawProxy.recommendsClearOverlay()){
					_drawProxy.clearOverlay();
				}
			}
		}

		@Override
		public void touchCancel(
			TouchEvent e)
		{
			if(_drawProxy != null){
				CmTaskManager.getInstance().touch();

				_drawProxy.touchCanceled();
			}
		}
	};

	/**
	 * One-shot flag that makes the viewport visible on the first setTargetRect call.
	 */
	private boolean _initTarget = false;

	public void setTargetRect(RectF frame)
	{
		// Also resets _maxTouchX. For example, a viewport 600 high and a frame 150 high give a
		// zoom of 4, and a frame at (100, 50) scrolls to (400, 200).
		float zoomScale = _maxTouchX = 0;
		zoomScale = _viewport.getHeight() / frame.height();
		_viewport.scrollTo(frame.left * zoomScale, frame.top * zoomScale);
		if(zoomScale != _viewport.getZoomScale()){
			_viewport.setZoomScale(zoomScale);
		}
		if(_drawProxy != null){
			// The overlay gets the unscaled frame origin, matching the conversion done in
			// showViewport.
			_drawProxy.updateOverlayCoordinatesWithZoom(zoomScale, new PointF(frame.left, frame.top));
		}
		if(!_initTarget){
			_initTarget = true;
			_viewport.setVisibility(View.VISIBLE);
		}
	}

	public float getZoom()
	{
		return _viewport.getZoomScale();
	}

	public float getMaxTouchX()
	{
		return _maxTouchX;
	}

	public void resetMaxTouchX()
	{
		_maxTouchX = 0;
	}

	public void updateNoteMode(NtNoteController.NoteMode noteMode)
	{
		if(_drawProxy != null){
			// PEN maps to DRAW and ERASER to ERASE; every other mode maps to NONE, so touches no
			// longer draw or erase.
			switch(noteMode){
				case PEN:
					_drawProxy.setType(DrUnExternalInteractionType.DRAW);
					break;

				case ERASER:
					_drawProxy.setType(DrUnExternalInteractionType.ERASE);
					break;

					//select, modifyは何も動かさない
				default:
					_drawProxy.setType(DrUnExternalInteractionType.NONE);
					break;
			}
		}
	}

	public boolean isDrawMode()
	{
		return _drawProxy != null && _drawProxy.type() == DrUnExternalInteractionType.DRAW;
	}

	/**
	 * Locking pins the layout size to the current pixel size; unlocking goes back to filling the
	 * parent and requests a new layout.
	 */
	public void fixSize(boolean lock)
	{
		ViewGroup.LayoutParams lp = getLayoutParams();

		if(lock){
			lp.width = getWidth();
			lp.height = getHeight();
		}
		else{
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

			requestLayout();
		}
	}
}
