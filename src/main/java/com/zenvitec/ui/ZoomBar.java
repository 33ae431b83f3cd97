/*
 * A fragment that shows a vertical zoom slider. The thumb position runs from 0 at the bottom to 1
 * at the top and maps to zoom on a logarithmic scale between _minZoom and _maxZoom. Dragging turns
 * the touch y into a position, moves the thumb and sends exp(min + pos·(max − min)) to the
 * ScrollButtonManager, which is kept in screenshot mode for the length of the drag. The manager
 * also supplies the bar height, and the thumb's travel range is derived from it. With the default
 * range, position 0.5 gives exp(0.5·ln 4) = 2.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class ZoomBar extends Fragment {

	public static final int LOCATION_LEFT = 0;
	public static final int LOCATION_RIGHT = 1;

	// zoombar領域からタッチ判定する仮想的マージン
	private static final float NOHIT_MARGIN = 20.0f;

	// サムの移動範囲から除外する高さ
	private static final float POS_RANGE_EXCLUDE = 73.0f;

	private static final float ZOOMSCALE_EPSILON = 0.0001f;

	private View _thumb = null;
	private float _pos = 0.0f;
	private float _posRange = CmUtils.dipToPx(143.0f);
	private int _location = LOCATION_RIGHT;
	/**
	 * Both ends are stored as natural logarithms of the zoom; the defaults cover zoom 1 to 4.
	 */
	private float _minZoom = 0;
	private float _maxZoom = (float) Math.log(4.0);
	private ScrollButtonManager _manager = null;
	private boolean _dragging = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layout inflate
		View root = inflater.inflate(R.layout.editor_zoom_bar, container, false);
		// positions、高さ調整（manager参照）
		adjustHeight(root);
		// thumb
		_thumb = root.findViewById(R.id.button_zoombar_thumb);
		moveThumb(_pos);
		// touch listener
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return ZoomBar.this.onTouch(event);
			}
		});
		// location
		if (_location != LOCATION_RIGHT) {
			innerSetLocation(root);
		}
		return root;
	}

	/** マネージャ(親)の設定 */
	public void setScrollButtonManager(ScrollButtonManager manager) {
		_manager = manager;
	}

	/** ズーム範囲(level)を設定 */
	public void setZoomRange(float minZoom, float maxZoom) {
		// The epsilon keeps both ends just inside the range, so exp of either end stays within
		// minZoom..maxZoom. For example, (1, 4) stores 0.0001 and about 1.3862.
		_minZoom = (float) Math.log(minZoom) + ZOOMSCALE_EPSILON;
		_maxZoom = (float) Math.log(maxZoom) - ZOOMSCALE_EPSILON;
	}

	/** ズームスケール(level)を設定 */
	public void setZoom(float zoom) {
		// The inverse of the mapping in trackPos: with range (1, 4), zoom 2 gives about 0.5.
		// Out-of-range zooms are clamped by moveThumb.
		moveThumb(((float) Math.log(zoom) - _minZoom) / (_maxZoom - _minZoom));
	}

	/** サムを移動 */
	private void moveThumb(float pos) {
		if (pos < 0.0f) pos = 0.0f;
		else if (pos > 1.0f) pos = 1.0f;
		_pos = pos;

		// Position 0.5 leaves the thumb at its layout position; 1 moves it up by half of _posRange
		// and 0 moves it down by half.
		if (_thumb != null)
			_thumb.setTranslationY(_posRange * (0.5f - pos));
	}

	/** タッチイベントの処理 */
	private boolean onTouch(MotionEvent event) {
		boolean ret = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
			{
				float y = event.getY();
				float nohit = CmUtils.dipToPx(NOHIT_MARGIN);
				// A press within 20 dip of the top or bottom edge is consumed without starting a
				// drag, so the following moves and the release return false.
				if (y < nohit || y > getView().getHeight() - nohit) {
					break;  // none hit.

				}
				if (_manager != null)
					_manager.setScreenShotMode(true);

				trackPos(y);
				_dragging = true;
			}
			break;

			case MotionEvent.ACTION_MOVE :
			{
				if (!_dragging) {
					ret = false;
					break;
				}
				trackPos(event.getY());
			}
			break;

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
			{
				if (!_dragging) {
					ret = false;
					break;
				}
				_dragging = false;
				if (_manager != null)
					_manager.setScreenShotMode(false);
			}
			break;

			default :
				ret = false;
				break;
		}
		return ret;
	}

	/** position を追跡する */
	private void trackPos(float y) {
		// タッチ位置をサムの位置(0～1)に変換する
		float pos = 0.5f - (y - getView().getHeight() / 2.0f) / _posRange;
		moveThumb(pos);
		if (_manager != null) {
			float zoom = (float)Math.exp(_minZoom + _pos * (_maxZoom - _minZoom));
			_manager.setZoom(zoom);
		}
	}

	/** 位置設定 */
	public void setLocation(int location) {
		if (location != _location) {
			_location = location;
			View root = getView();
			if (root != null)
				innerSetLocation(root);
		}
	}

	/** レイアウトで場所設定 */
	private void innerSetLocation(View root) {
		// The root's params are cast to RelativeLayout params, so the fragment's view must sit
		// inside a RelativeLayout.
		RelativeLayout.LayoutParams params =
			(RelativeLayout.LayoutParams)root.getLayoutParams();
		if (_location == LOCATION_RIGHT) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			// The opposite rule is cleared with 0 so both sides are never set together.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		root.requestLayout();
	}

	/** zoom bar view の高さ自動調整 */
	public void adjustHeight() {
		View root = getView();
		if (root != null) {
			adjustHeight(root);
			root.requestLayout();
		}
	}

	/** view参照系の処理 */
	private void adjustHeight(View root) {
		// If the manager offers 400 px and the bottom margin is 20 px, the bar becomes 380 px high
		// and the thumb travels 380 px minus 73 dip. Without a manager, the height and range keep
		// their current values.
		if(_manager != null) {
			RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)root.getLayoutParams();
			// 下マージン分を差し引いた高さ
			params.height = _manager.getZoomBarSpace() - params.bottomMargin;
			// 移動範囲
			_posRange = params.height - CmUtils.dipToPx(POS_RANGE_EXCLUDE);
			// サム位置を再反映
			moveThumb(_pos);
		}
	}

} // class ZoomBar
