/*
 * Relays tap, touch, long-press and viewport scroll, zoom and size events from a single Viewport
 * to any number of registered listeners. The constructor installs four private listener objects on
 * the viewport. Each of their callbacks first calls touch() on the shared CmTaskManager, then gets
 * the matching registry's list through beginInvoke() and calls its entries in index order, logging
 * and swallowing anything a listener throws. Callers register per event kind through the add and
 * remove methods, and dispose() empties all four registries and detaches the internal listeners
 * from the viewport.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ui.UiEventListeners;

import java.util.List;

/**
 * インタラクティブイベント管理者
 *
 */
public class NtInteractiveEventManager {

	/**
	 * One registry per event kind; each public add or remove method changes only its own registry,
	 * so a listener of one kind never receives another kind's events.
	 */
	UiEventListeners<TapListener> _tapListenerList = new UiEventListeners<TapListener>();
	UiEventListeners<TouchListener> _touchListenerList = new UiEventListeners<TouchListener>();
	UiEventListeners<LongPressListener> _longPressListenerList = new UiEventListeners<LongPressListener>();
	UiEventListeners<ViewportListener> _viewportListenerList = new UiEventListeners<ViewportListener>();

	/**
	 * The viewport whose events are relayed; set once in the constructor and used again by
	 * dispose() to detach the internal listeners.
	 */
	Viewport         _viewport;
	/**
	 * Singleton fetched once here; every dispatch below calls touch() on it before the registry is
	 * checked, so it runs even when no listener gets called.
	 */
	CmTaskManager _taskManager;

	/**
	 * コンストラクタ
	 * @param viewport 管理するViewport
	 * 
	 */
	public NtInteractiveEventManager(Viewport viewport) {
		// 初期化
		_viewport = viewport;
		// Instance field initializers, including the four internal listener objects declared
		// further down, run before this constructor body, so the set calls below never receive
		// null; a null viewport throws NullPointerException at the first set call.
		_taskManager = CmTaskManager.getInstance();
		
		// リスナー登録
		_viewport.setTapListener(_tapListener);
		_viewport.setTouchListener(_touchListener);
		_viewport.setLongPressListener(_longPressListener);
		_viewport.setViewportListener(_viewportListener);
	}

	/**
	 * 後始末
	 * 
	 */
	public void dispose() {
		// リスナー解除
		removeAllTapListeners();
		// The registries are emptied before the viewport is detached; either step alone would stop
		// delivery, and doing both also drops the references held to caller listeners.
		removeAllTouchListeners();
		removeAllLongPressListeners();
		removeAllViewportListeners();
		// Passing null detaches the internal listeners, and only the constructor attaches them, so
		// listeners added after dispose() are stored but never called.
		_viewport.setTapListener(null);
		_viewport.setTouchListener(null);
		_viewport.setLongPressListener(null);
		_viewport.setViewportListener(null);
		
		// クリア
		// 開放できるものは開放しているので、ここでは不要
	}

	/* ----------------------------------------------------------------- */
	// TapListener関連

	/**
	 * TapListenerを追加
	 * @param listener 追加するTapListener
	 * 
	 */
	public	void	addTapListener(TapListener listener) {
		// Stored in the tap registry, which the internal tap listener reads through beginInvoke()
		// on each tap.
		_tapListenerList.add(listener);
	}

	/**
	 * TapListenerを削除
	 * @param listener 削除するTapListener
	 * 
	 */
	public	void	removeTapListener(TapListener listener) {
		// Delegates to the tap registry; other event kinds are unaffected.
		_tapListenerList.remove(listener);
	}

	/**
	 * 登録されているTapListenerをすべて削除
	 * 
	 */
	public	void	removeAllTapListeners() {
		// Also called by dispose() as the first step of cleanup.
		_tapListenerList.removeAll();
	}

	/**
	 * 内部TapListenerの実装
	 */
    private final TapListener _tapListener = new TapListener() {
		@Override
		public void tap(TouchEvent ev) {
			// touch() comes before the registry is consulted, so every tap reaches the task
			// manager whether or not any listener is registered.
			_taskManager.touch();
			List<TapListener> listeners = _tapListenerList.beginInvoke();
			// A null list from beginInvoke() ends dispatch for this event without calling any
			// listener.
			if (listeners == null)
				return;
			// The size is read once, so the loop visits indices 0 to max-1 of the list returned
			// above.
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				// Each call is guarded separately: with listeners A, B and C where B throws, A and
				// C still get the tap and one error naming B's class is logged. Catching Throwable
				// also keeps Errors from reaching the viewport.
				try {
					listeners.get(i).tap(ev);
				} catch(Throwable e) {
					// The format fills %s with the failing listener's runtime class name, which
					// also names anonymous listener classes.
					CmLog.error(e, "NtInteractiveEventManager.TapListener.tap : %s", listeners.get(i).getClass().getName());
				}
			}
		}
    };
 
	/* ----------------------------------------------------------------- */
	// TouchListener関連

	/**
	 * TouchListenerを追加
	 * @param listener 追加するTouchListener
	 * 
	 */
	public	void	addTouchListener(TouchListener listener) {
		// Stored in the touch registry, shared by all four touch callbacks below.
		_touchListenerList.add(listener);
	}

	/**
	 * TouchListenerを削除
	 * @param listener 削除するTouchListener
	 * 
	 */
	public	void	removeTouchListener(TouchListener listener) {
		// Removes the listener from all four touch phases at once, since they share one registry.
		_touchListenerList.remove(listener);
	}

	/**
	 * 登録されているTouchListenerをすべて削除
	 * 
	 */
	public	void	removeAllTouchListeners() {
		// Also called by dispose().
		_touchListenerList.removeAll();
	}

	/**
	 * 内部TouchListenerの実装
	 */
    private final TouchListener _touchListener = new TouchListener() {
		@Override
		public void touchStart(TouchEvent ev) {
			// touchStart, touchMove, touchEnd and touchCancel each follow the same touch,
			// beginInvoke, null check and guarded loop as tap, differing only in the method
			// forwarded.
			_taskManager.touch();
			List<TouchListener> listeners = _touchListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// The same TouchEvent reference goes to every listener in order, so any state
					// one listener changes on it is seen by the later ones.
					listeners.get(i).touchStart(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchStart : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void touchMove(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> listeners = _touchListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// Move events take the full dispatch path each time, including the touch()
					// call, so this path runs once per move reported by the viewport.
					listeners.get(i).touchMove(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchMove : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void touchEnd(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> listeners = _touchListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// A listener that throws here still leaves the remaining listeners to receive
					// the end event.
					listeners.get(i).touchEnd(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchEnd : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void touchCancel(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> listeners = _touchListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// Cancel is forwarded like the other phases; nothing here pairs it with an
					// earlier touchStart or tracks which gestures are open.
					listeners.get(i).touchCancel(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchCancel : %s", listeners.get(i).getClass().getName());
				}
			}
		}
    };
 
	/* ----------------------------------------------------------------- */
	// LongPressListener関連

	/**
	 * LongPressListenerを追加
	 * @param listener 追加するLongPressListener
	 * 
	 */
	public	void	addLongPressListener(LongPressListener listener) {
		// Stored in the long-press registry, shared by the four long-press callbacks.
		_longPressListenerList.add(listener);
	}

	/**
	 * LongPressListenerを削除
	 * @param listener 削除するLongPressListener
	 * 
	 */
	public	void	removeLongPressListener(LongPressListener listener) {
		// Removes the listener from all four long-press phases at once.
		_longPressListenerList.remove(listener);
	}

	/**
	 * 登録されているLongPressListenerをすべて削除
	 * 
	 */
	public	void	removeAllLongPressListeners() {
		// Also called by dispose().
		_longPressListenerList.removeAll();
	}

	/**
	 * 内部LongPressListenerの実装
	 */
    private final LongPressListener _longPressListener = new LongPressListener() {
		@Override
		public void longPressStart(TouchEvent ev) {
			// The four long-press callbacks mirror the touch callbacks but read the long-press
			// registry.
			_taskManager.touch();
			List<LongPressListener> listeners = _longPressListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// Each listener's failure is logged under its own class name and does not stop
					// the loop.
					listeners.get(i).longPressStart(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressStart : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void longPressMove(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> listeners = _longPressListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).longPressMove(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressMove : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void longPressEnd(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> listeners = _longPressListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// End is forwarded without checking that a matching start was delivered.
					listeners.get(i).longPressEnd(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressEnd : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void longPressCancel(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> listeners = _longPressListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// Cancel follows the same guarded loop as the other long-press phases.
					listeners.get(i).longPressCancel(ev);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressCancel : %s", listeners.get(i).getClass().getName());
				}
			}
		}
    };
 
	/* ----------------------------------------------------------------- */
	// ViewportListener関連

	/**
	 * ViewportListenerを追加
	 * @param listener 追加するViewportListener
	 * 
	 */
	public	void	addViewportListener(ViewportListener listener) {
		// Stored in the viewport registry, shared by all thirteen viewport callbacks below.
		_viewportListenerList.add(listener);
	}

	/**
	 * ViewportListenerを削除
	 * @param listener 削除するViewportListener
	 * 
	 */
	public	void	removeViewportListener(ViewportListener listener) {
		// Removes the listener from every scroll, zoom and size callback at once.
		_viewportListenerList.remove(listener);
	}

	/**
	 * 登録されているViewportListenerをすべて削除
	 * 
	 */
	public	void	removeAllViewportListeners() {
		// Also called by dispose().
		_viewportListenerList.removeAll();
	}

	/**
	 * 内部ViewportListenerの実装
	 */
    private final ViewportListener _viewportListener = new ViewportListener() {
		@Override
		public void scrollStart() {
			// Each of the thirteen viewport callbacks repeats the same dispatch steps on the
			// viewport registry, forwarding its arguments unchanged.
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).scrollStart();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollStart : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void scrollChanging() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).scrollChanging();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollChanging : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void scrollEnd(boolean inertia) {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// The inertia flag is passed on unchanged; this class does not act on it.
					listeners.get(i).scrollEnd(inertia);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollEnd : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void scrollInertiaStart() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).scrollInertiaStart();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollInertiaStart : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void scrollInertiaEnd(boolean complete) {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// The complete flag is passed on as received.
					listeners.get(i).scrollInertiaEnd(complete);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollInertiaEnd : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void zoomStart() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).zoomStart();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomStart : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void zoomChanging() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).zoomChanging();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomChanging : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void zoomEnd(boolean rebound) {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// The rebound flag is passed on unchanged.
					listeners.get(i).zoomEnd(rebound);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomEnd : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void zoomReboundStart() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).zoomReboundStart();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomReboundStart : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void zoomReboundEnd(boolean complete) {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					listeners.get(i).zoomReboundEnd(complete);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomReboundEnd : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void sizeChanged(int width, int height) {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// Width and height reach listeners exactly as received, with no range check,
					// so zero or negative values pass through as is.
					listeners.get(i).sizeChanged(width, height);
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.sizeChanged : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void scrollChanged() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// scrollChanged and zoomChanged are dispatched separately from scrollChanging
					// and zoomChanging; this class does not merge or reorder them.
					listeners.get(i).scrollChanged();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollChanged : %s", listeners.get(i).getClass().getName());
				}
			}
		}

		@Override
		public void zoomChanged() {
			_taskManager.touch();
			List<ViewportListener> listeners = _viewportListenerList.beginInvoke();
			if (listeners == null)
				return;
			int max = listeners.size();
			for (int i = 0; i < max; i++) {
				try {
					// The last callback uses the same guarded loop, so a throwing listener is
					// logged and the rest still receive zoomChanged.
					listeners.get(i).zoomChanged();
				} catch(Throwable e) {
					CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomChanged : %s", listeners.get(i).getClass().getName());
				}
			}
		}
    };
 
}
