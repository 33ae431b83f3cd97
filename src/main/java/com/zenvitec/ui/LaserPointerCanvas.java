/*
 * Draws laser-pointer strokes on an overlay sprite layer above the note viewport and exchanges
 * them with other participants as direction packets. Local touches are mapped into sprite
 * coordinates, drawn through a Pointer, and sent as BEGIN, MOVE_TO_POINT, QUAD_CURVE_TO_POINT and
 * END packets; received packets for the current page rebuild remote Pointers keyed by their id,
 * with all changes to the shared _pointers map posted to the UI thread. Each Pointer splits its
 * stroke into short time-based segments and holds finished ones at full opacity until a point
 * budget or timeout is exceeded. A repeating timer task then fades queued segments out in sixteen
 * alpha steps and redraws what is still live.
 */
package com.zenvitec.ui;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.nt.direction.note.NtLaserPointerDirectionData;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LaserPointerCanvas implements INsDirectionHandler {
    /**
     * Milliseconds after which a move is sent even if it is short; also the initial delay of the
     * fade timer in show().
     */
    private static final long SUBSAMPLING_TIME = 1000;  // サブサンプリング設定(時間)
    /**
     * Minimum move in zoomed stage units before a new sample is taken: at zoom 1.5, a move of (6,
     * 8) in sprite units gives 10 × 1.5 = 15, which passes.
     */
    private static final double SUBSAMPLING_DIST = 10.0; // サブサンプリング設定(距離)

    /**
     * Packet keys; peers must use the same strings, so they cannot be renamed.
     */
    private static final String CONTROL_POINT_X = "CX";
    private static final String CONTROL_POINT_Y = "CY";
    private static final String END_POINT_X = "EX";
    private static final String END_POINT_Y = "EY";

    /**
     * Timing keys, in seconds, and the point budget for finished segments.
     */
    private static final String TIMEOUT_DURATION = "TD";
    private static final String FADEOUT_DURATION = "FD";
    private static final String DETENTION_COUNT = "DC";

    /**
     * Line width and colour; the colour parts are premultiplied by alpha and scaled to 0..1.
     */
    private static final String LINE_WIDTH = "LW";
    private static final String LINE_ALPHA = "LA";
    private static final String LINE_COLOR_RED = "LR";
    private static final String LINE_COLOR_GREEN = "LG";
    private static final String LINE_COLOR_BLUE = "LB";

    private NtNoteController _sheet;
    private Stage _stage;
    private Sprite _sprite;
    private TouchListener _touchListener = null;
    private ViewportListener _viewportListener = null;

    /**
     * Stroke id and phase number; every packet carries both.
     */
    private static final String DR_OV_POINTER_ID = "ID";
    private static final String DR_OV_POINTER_PHASE = "PH";

    private DrUtIdGenerator _idGenerator = new DrUtIdGenerator();
    /**
     * Remote pointers by stroke id; it is only changed from runnables posted to the UI thread,
     * from the fade task and from clear/hide.
     */
    private HashMap<String, Pointer> _pointers = new HashMap<String, Pointer>();
    
    /**
     * Each phase is sent as its ordinal, so reordering or inserting constants changes what peers
     * decode.
     */
    private enum DrOvPointerPhase {
        BEGIN,
        MOVE_TO_POINT,
        LINE_TO_POINT,
        QUAD_CURVE_TO_POINT,
        END,
        CANCEL,
        
        UNKNOWN;
        
        public int intValue() {
            return ordinal();
        }
        
        private static final DrOvPointerPhase[] MAP = DrOvPointerPhase.values();
        
        /**
         * Maps a received number back to a phase; anything out of range becomes UNKNOWN, e.g. 3
         * gives QUAD_CURVE_TO_POINT and 9 gives UNKNOWN.
         */
        public static DrOvPointerPhase valueOf(int ordinal) {
            return (0 <= ordinal && ordinal < MAP.length) ? MAP[ordinal] : UNKNOWN;
        }
    };

    /**
     * Number of alpha steps in a fade, and the fade timer period in milliseconds.
     */
    private final int FADEOUT_DIVISION = 16;
    private final int FADEOUT_CHECK_INTERVAL = 40;
    private UiTimer _timer = new UiTimer();
    /**
     * Paths being faded out; every fade-task pass that finds it non-empty rebuilds the sprite
     * graphics from it.
     */
    private ArrayList<FadeoutPath> _fadeout = new ArrayList<FadeoutPath>();

    public LaserPointerCanvas(NtNoteController sheet) {
        super();
        _sheet = sheet;
    }

    /**
     * 初期化
     */
    public void init() {
        // Touch cancel is handled the same way as touch end, so peers get END, never CANCEL, from
        // this device.
        _touchListener = new TouchListener() {
            @Override
            public void touchStart(TouchEvent e) {onTouchesBegan(e);}
            @Override
            public void touchMove(TouchEvent e) {onTouchesMoved(e);}
            @Override
            public void touchEnd(TouchEvent e) {onTouchesEnded(e);}
            @Override
            public void touchCancel(TouchEvent e) {onTouchesEnded(e);}
        };
        _viewportListener = new ViewportListener() {
            @Override
            public void scrollStart() {}
            @Override
            public void scrollChanging() {}
            @Override
            public void scrollEnd(boolean inertia) {}
            @Override
            public void scrollInertiaStart() {}
            @Override
            public void scrollInertiaEnd(boolean stopped) {}
            @Override
            public void scrollChanged() {}
            @Override
            public void zoomStart() {}
            @Override
            public void zoomChanging() {
                syncZoom();
            }
            @Override
            public void zoomEnd(boolean rebounding) {
                // While a zoom rebounds, the sync waits for zoomReboundEnd, which syncs once the
                // rebound finishes.
                if (!rebounding)
                syncZoom();
            }
            @Override
            public void zoomReboundStart() {}
            @Override
            public void zoomReboundEnd(boolean stopped) {
                syncZoom();
            }
            @Override
            public void zoomChanged() {
                syncZoom();
            }
            @Override
            public void sizeChanged(int width, int height) {
            }
        };
        // In collaboration the layer stays shown from now until destroy, so remote strokes can
        // appear without enable; outside it, enable and disable show and hide the layer.
        if (_sheet.isCollabo()) {
            show();
            initIdGenerator();
        }
    }
    
    /**
     * 解体
     */
    public void destroy() {
        hide();
    }

    /**
     * IDジェネレーター関連
     */
    private DrUtId generateId() {
        // The result of initIdGenerator is ignored, so an id may be generated with an unset prefix
        // when the device id is not yet known.
        initIdGenerator();
        return _idGenerator.generateId();
    }
    private boolean initIdGenerator() {
        // A prefix of 0 means not yet set; returning false leaves it 0 so a later call retries.
        // Long.parseLong throws if the device id is not numeric.
        if (_idGenerator.prefix() == 0) {
            if (_sheet.getDirectionManager() == null) return false;

            String did = _sheet.getDirectionManager().getDeviceId();
            if (did == null) return false;   // did may not be determined yet
            _idGenerator.setPrefix(Long.parseLong(did));
        }
        return true;
    }

    /**
     * 表示
     */
    private void show() {
        // Guarded by _sprite so repeated calls do not add a second layer, listener or timer
        // schedule.
        if (_sprite == null) {
            Viewport vp = _sheet.getViewport();
            _stage = new Stage();
            vp.setOverLayer2(new Layer(_stage));
            _sprite = new Sprite();
            _stage.setSprite(_sprite);
            NtInteractiveEventManager em = _sheet.getInteractiveEventManager();
            if (em != null) {
                em.addViewportListener(_viewportListener);
            }
            syncZoom();
            // The task first runs after SUBSAMPLING_TIME and then every FADEOUT_CHECK_INTERVAL
            // milliseconds.
            _timer.schedule(_fadeoutTask, SUBSAMPLING_TIME, FADEOUT_CHECK_INTERVAL);
        }
    }

    /**
     * 非表示
     */
    private void hide() {
        // Drops every stroke, local and remote, because the layer holding their drawing is
        // detached below.
        if (_sprite != null) {
            _timer.cancel();
            _local = null;
            _fadeout.clear();
            _pointers.clear();
            NtInteractiveEventManager em = _sheet.getInteractiveEventManager();
            if (em != null) {
                em.removeViewportListener(_viewportListener);
            }
            Viewport vp = _sheet.getViewport();
            vp.setOverLayer2(null);
            _stage = null;
            _sprite = null;
        }
    }
    
    public void enable() {
        // Starting with disable keeps the touch listener from being registered twice.
        disable();
        if (_sheet.isCollabo() == false) {
            show();
        }
        NtInteractiveEventManager em = _sheet.getInteractiveEventManager();
        if (em != null) {
            em.addTouchListener(_touchListener);
        }
    }
    public void disable() {
        if (_sheet.isCollabo() == false) {
            hide();
        }
        NtInteractiveEventManager em = _sheet.getInteractiveEventManager();
        if (em != null) {
            em.removeTouchListener(_touchListener);
        }
    }
    public void clear() {
        _local = null;
        _fadeout.clear();
        _pointers.clear();
        if (_sprite != null) {
            Graphics g = _sprite.getGraphics();
            // Bounds are read before g.clear() so the area the strokes covered is repainted empty.
            _sprite.invalidate(g.getBounds());
            g.clear();
        }
    }

    /**
     * ビューポートのズーム状態と、ステージのズーム状態を同期する
     */
    private void syncZoom() {
        // Needs _stage; the viewport listener calling this is only registered between show and
        // hide.
        _stage.setZoom(_sheet.getViewport().getZoomScale());
    }
    
    /**
     * タッチイベントから座標を抽出
     */
    private PointF getPoint(TouchEvent e) {
        // Viewport coordinates are turned into stage and then sprite coordinates, the space all
        // stroke geometry and packets use.
        PointF pt = e.getPoint();
        pt = _sheet.getViewport().viewportToStage(pt);
        pt = _stage.stageToSprite(pt);
        return pt;
    }
    
    /**
     * State of the local stroke: last raw sample, touch-down time, and the Pointer that is null
     * between strokes.
     */
    PointF _prev;
    long _prevTime;
    Pointer _local;
    void onTouchesBegan(TouchEvent e) {
        PointF pt = getPoint(e);
        
        // Each touch-down starts a new stroke with a fresh id; only colour and width come from
        // user settings, the timing fields keep the Pointer defaults that BEGIN sends.
        DrUtId uid = generateId();
        _local = createPointer(DrUtIdGenerator.stringFromId(uid));
        NtUserDefaults up = NtUserDefaults.getInstance();
        _local.setColor( up.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR));
        _local.width = up.getFloatValue("LaserPointerThickness", 10);

        // BEGIN
        HashMap<String, Object> packet = createPacket();
        // BEGIN and MOVE go as two packets in this order; the receiver needs the pointer
        // registered by BEGIN before geometry for it is drawn.
        beginPointer(_local, packet);
        sendPacket(packet);
        // MOVE
        packet = createPacket();
        // moveTo opens the first segment, which later quad and line calls extend.
        moveToPoint(_local, pt, packet);
            
        _prev = pt;
        _prevTime = System.currentTimeMillis();
        sendPacket(packet);
    }
    
    void onTouchesMoved(TouchEvent e) {
        PointF pt = getPoint(e);
        long now = System.currentTimeMillis();
        // The time test measures from _prevTime, set at touch-down; the distance test is scaled by
        // zoom so the threshold is in screen-sized units.
        if (now - _prevTime >= SUBSAMPLING_TIME ||
            Math.hypot(_prev.x - pt.x, _prev.y - pt.y) * _stage.getZoom() >= SUBSAMPLING_DIST) {
            HashMap<String, Object> packet = createPacket();
            // Midpoint smoothing: the curve ends at the midpoint between the last and new samples
            // with the last sample as control point; from (0,0) to (20,10) it ends at (10,5)
            // controlled by (0,0), and the next curve starts there.
            PointF ctrl = new PointF((pt.x + _prev.x) / 2, (pt.y + _prev.y) / 2);
            // Arguments go end point first, control point second, matching quadCurveToPoint's
            // parameters.
            quadCurveToPoint(_local, ctrl, _prev, packet);
            _prev = pt;
            sendPacket(packet);
        }
    }
    void onTouchesEnded(TouchEvent e) {
        // END
        HashMap<String, Object> packet = createPacket();
        // end() starts the staggered fade of the whole stroke before the packet is sent.
        endPointer(_local, packet);
        sendPacket(packet);
        
        // Clearing _local stops the fade task from checking or redrawing this stroke as live.
        _local = null;
    }
    
    private Pointer createPointer(String sid) {
        return new Pointer(_sprite, sid);
    }
    
    private void beginPointer(Pointer pointer, HashMap<String, Object> packet) {
        if (packet != null) {
            // Colour is sent premultiplied: for 0x80FF0000, alpha ≈ 0.502, red ≈ 0.502, green and
            // blue 0; fromPargb reverses this.
            double alpha = Color.alpha(pointer.getColor()) / 255.0;

            packet.put(DR_OV_POINTER_ID, pointer.getSid());
            packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.BEGIN.intValue());
            packet.put(LINE_WIDTH, pointer.width);
            packet.put(LINE_COLOR_RED, Color.red(pointer.getColor()) * alpha / 255.0);
            packet.put(LINE_COLOR_GREEN, Color.green(pointer.getColor()) * alpha / 255.0);
            packet.put(LINE_COLOR_BLUE, Color.blue(pointer.getColor()) * alpha / 255.0);
            packet.put(LINE_ALPHA, (alpha));
            packet.put(DETENTION_COUNT, pointer.detentionCount);
            packet.put(FADEOUT_DURATION, pointer.fadeoutDuration);
            packet.put(TIMEOUT_DURATION, pointer.timeoutDuration);
        }
    }
    
    private void endPointer(Pointer pointer, HashMap<String, Object> packet) {
        pointer.end();
        if (packet != null) {
            packet.put(DR_OV_POINTER_ID, pointer.getSid());
            packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.END.intValue());
        }
    }
    
    private void moveToPoint(Pointer pointer, PointF pt, HashMap<String, Object> packet) {
        pointer.moveTo(pt, _stage.getZoom());

        if (packet != null) {
            packet.put(DR_OV_POINTER_ID, pointer.getSid());
            packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.MOVE_TO_POINT.intValue());
            packet.put(END_POINT_X, pt.x);
            packet.put(END_POINT_Y, pt.y);
        }
    }
    
    /**
     * Only incoming LINE_TO_POINT directions call this; local touches send curves.
     */
    private void lineToPoint(Pointer pointer, PointF pt, HashMap<String, Object> packet) {
        pointer.lineTo(pt, _stage.getZoom());
        
        if (packet != null) {
            packet.put(DR_OV_POINTER_ID, pointer.getSid());
            packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.LINE_TO_POINT.intValue());
            packet.put(END_POINT_X, pt.x);
            packet.put(END_POINT_Y, pt.y);
        }
    }
    
    /**
     * With a null packet, as for remote pointers, only the local drawing changes.
     */
    private void quadCurveToPoint(Pointer pointer, PointF pt, PointF ctrl, HashMap<String, Object> packet) {
        pointer.quadTo(pt, ctrl, _stage.getZoom());
        
        if (packet != null) {
            packet.put(DR_OV_POINTER_ID, pointer.getSid());
            packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.QUAD_CURVE_TO_POINT.intValue());
            packet.put(CONTROL_POINT_X, ctrl.x);
            packet.put(CONTROL_POINT_Y, ctrl.y);
            packet.put(END_POINT_X, pt.x);
            packet.put(END_POINT_Y, pt.y);
        }
    }
    
    @Override
    public String getDirectionHandlerID() {
        return "TheNoteLaserP";
    }
    
    @Override
    public void handleDirections(
        List<NsReceivedDirection> receivedDirections, 
        INsDirectionObserver observer, 
        Runnable onCompleteTask
    ){
        // onCompleteTask runs in the finally block so the caller is notified even if a direction
        // throws.
        try {
            for (NsReceivedDirection receivedDirection : receivedDirections) {
                // drop direction which is on other page
                {
                    // Directions whose booth id differs from the current page id are skipped.
                    NtPageController page = _sheet.getCurrentPage();
                    if (!receivedDirection.receiveInfo().boothId.equals(page.getPageId())) continue;
                }

                Object direction = receivedDirection.direction();
                if (NtLaserPointerDirectionData.isTargetDirection(direction)) {
                    NtLaserPointerDirectionData dd = new NtLaserPointerDirectionData(direction);
                    performPointerDirection(dd.laserPointerData());
                }
                else {
                    CmLog.warn("received unknown direction");
                }
            }
        } finally {
            onCompleteTask.run();
        }
    }
    
    /**
     * Turns premultiplied 0..1 components back into an ARGB int.
     */
    private int fromPargb(double alpha, double red, double green, double blue) {
        int c;
        // Alpha below 1/256 rounds to zero anyway, and skipping it avoids dividing by a near-zero
        // alpha.
        if (alpha < 1 / 256.0) {
            c = 0;
        }
        else {
            // Dividing out alpha can exceed 1 through rounding, so each part is capped at 1.0
            // before scaling to 0..255.
            red = Math.min(red / alpha, 1.0);
            green = Math.min(green / alpha, 1.0);
            blue = Math.min(blue / alpha, 1.0);
            c = Color.argb(((int)(alpha * 255)), ((int)(red * 255)), ((int)(green * 255)), ((int)(blue * 255)));
        }
        return c;
    }
    
    /**
     * Parsing runs on the calling thread; every change to _pointers or the drawing is posted to
     * the UI thread. Any exception, such as a wrong value type, is logged and the direction is
     * dropped.
     */
    private void performPointerDirection(HashMap<String, Object> data) {
        try {
            final String sid = (String)data.get(DR_OV_POINTER_ID);
            // Unknown or out-of-range phases become UNKNOWN and fall through to the default case.
            final DrOvPointerPhase phase = DrOvPointerPhase.valueOf(CmUtils.toInt(data.get(DR_OV_POINTER_PHASE)));
            if (phase == DrOvPointerPhase.BEGIN) {
                final Pointer pointer = createPointer(sid);
                pointer.width = CmUtils.toDouble(data.get(LINE_WIDTH));
                double r = CmUtils.toDouble(data.get(LINE_COLOR_RED));
                double g = CmUtils.toDouble(data.get(LINE_COLOR_GREEN));
                double b = CmUtils.toDouble(data.get(LINE_COLOR_BLUE));
                double a = CmUtils.toDouble(data.get(LINE_ALPHA));
                pointer.setColor(fromPargb(a, r, g, b));
                // At least 1, so a missing or zero budget still keeps one point held.
                pointer.detentionCount = Math.max(CmUtils.toInt(data.get(DETENTION_COUNT)), 1);
                pointer.fadeoutDuration = CmUtils.toDouble(data.get(FADEOUT_DURATION));
                pointer.timeoutDuration = CmUtils.toDouble(data.get(TIMEOUT_DURATION));
                // A BEGIN for an id already in the map replaces the old pointer.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        _pointers.put(sid, pointer);
                        beginPointer(pointer, null);
                    }
                });
             } else {
                 // Geometry for a sid with no registered pointer is ignored on the UI thread.
                 {
                     // Geometry arriving for an id that was never begun, or already ended, finds
                     // no pointer and is ignored.
                     switch (phase) {
                         case MOVE_TO_POINT:
                             {
                                 final PointF pt = new PointF();
                                 pt.x = CmUtils.toFloat(data.get(END_POINT_X));
                                 pt.y = CmUtils.toFloat(data.get(END_POINT_Y));
                                 CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         Pointer pointer = _pointers.get(sid);
                                         if (pointer != null) moveToPoint(pointer, pt, null);
                                     }
                                 });
                             }
                             break;
                         case LINE_TO_POINT:
                             {
                                 final PointF pt = new PointF();
                                 pt.x = CmUtils.toFloat(data.get(END_POINT_X));
                                 pt.y = CmUtils.toFloat(data.get(END_POINT_Y));
                                 CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         Pointer pointer = _pointers.get(sid);
                                         if (pointer != null) lineToPoint(pointer, pt, null);
                                     }
                                 });
                             }
                             break;
                         case QUAD_CURVE_TO_POINT:
                             {
                                 final PointF pt = new PointF();
                                 pt.x = CmUtils.toFloat(data.get(END_POINT_X));
                                 pt.y = CmUtils.toFloat(data.get(END_POINT_Y));
                                 final PointF ctrl = new PointF();
                                 ctrl.x = CmUtils.toFloat(data.get(CONTROL_POINT_X));
                                 ctrl.y = CmUtils.toFloat(data.get(CONTROL_POINT_Y));
                                 CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         Pointer pointer = _pointers.get(sid);
                                         if (pointer != null) quadCurveToPoint(pointer, pt, ctrl, null);
                                     }
                                 });
                             }
                            break;
                         case END:
                         case CANCEL:
                             {
                                 CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         // Removing before ending means a duplicate END or CANCEL
                                         // finds nothing and does nothing.
                                         Pointer pointer = _pointers.remove(sid);
                                         if (pointer != null) endPointer(pointer, null);
                                     }
                                 });
                             }
                             break;
                         default:
                             break;
                     }
                 }
             }
        } catch (Exception e) {
            // Logged at debug level only; the sender is not told.
            CmLog.debug("exception %s", e.toString());
        }
    }

    /**
     * Returns null when the sheet cannot send directions; the drawing helpers then update only the
     * local view and sendPacket skips the null.
     */
    private HashMap<String, Object> createPacket() {
        if (!_sheet.isDirectable()) return null;

        return NtLaserPointerDirectionData.createLaserPointerData();
    }
    
    /**
     * Each packet is wrapped in new direction data before sending.
     */
    private void sendPacket(HashMap<String, Object> packet) {
        if (packet != null) {
            NtLaserPointerDirectionData dd = NtLaserPointerDirectionData.newDirectionData();
            dd.setLaserPointerData(packet);
            _sheet.sendLaserPointerDirection(dd);
        }
    }
    
    /**
     * One path fading out after an optional delay, stepping its alpha down once per tick.
     */
    class FadeoutPath {
        private Path _path;
        private int _tick;
        private long _start;
        private long _step;
        
        public FadeoutPath(Path path, double duration, double delay) {
            _path = path;
            _tick = 0;
            // Milliseconds per alpha step: 1 s over 16 steps gives 62 ms after truncation.
            _step = (long)(duration * 1000 / FADEOUT_DIVISION);
            // Fade start time; until then draw() paints the path at its existing alpha.
            _start = System.currentTimeMillis() + (int)(delay * 1000);
        }
        
        /**
         * Returns false once all steps have passed, telling the fade task to drop this path; e.g.
         * with a 62 ms step, 500 ms after start gives tick 8 and alpha 0.5, and from 992 ms on it
         * returns false.
         */
        public boolean draw(long t, Graphics g) {
            if (t - _start > 0) {
                int tick = (int)((t - _start) / _step);//1 tick当たりの時間圧縮ステップ
                if (tick >= FADEOUT_DIVISION) {
                    return false;
                }
                // Alpha is only set when the tick changes, not on every 40 ms pass.
                if (tick != _tick) {
                    float a = (FADEOUT_DIVISION - tick) / (float)FADEOUT_DIVISION;//1-(tick / FADEOUT_DIVISION)
                    _path.setLineAlpha(a);
                    _path.setFillAlpha(a);
                    _tick = tick;
                }
            }
            g.drawPath(_path);
            return true;
        }
    }

    
    /**
     * One stroke, local or remote, kept as a chain of segments whose drawing instructions live in
     * the sprite's graphics.
     */
    class Pointer {
        public String _sid;
        private Path _endPoint;
        
        /**
         * サンプリング用データ
         *
         */
        private class PathWithCount {
            /**
             * Segment path, number of drawing commands added to it, and creation time used for the
             * timeout.
             */
            public Path path;
            public int count;
            public long created;
        }
        
        /**
         * _color keeps full ARGB for packets; _paint is built from its RGB bits with alpha
         * cleared.
         */
        private int _color = 0xFF000000;
        PaintSolid _paint = new PaintSolid(0xFF000000);
        private PointF _prev;
        private long _lastTick;
        private PathWithCount _lastSegment;
        /**
         * Width in screen units; segment and end-dot sizes divide it by the zoom.
         */
        public double width = 1;

        /**
         * Defaults in seconds and points; remote pointers overwrite them from BEGIN, the local
         * pointer sends them as they are.
         */
        public double fadeoutDuration = 1;
        public double timeoutDuration = 30;
        public int detentionCount = 400;
        
        /**
         * True when there is no open segment, i.e. the last segment has been handed to
         * _detentions; createSegment sets it false.
         */
        private boolean _fading = true;
        /**
         * Finished segments still shown at full opacity, oldest first; _detentionPoints is the sum
         * of their counts.
         */
        private ArrayList<PathWithCount> _detentions = new ArrayList<PathWithCount>();
        private int _detentionPoints = 0;
        private Sprite _sprite;
        
        protected Pointer(Sprite sprite, String sid) {
            _sprite = sprite;
            _sid = sid;
        }
        
        public String getSid() {
            return _sid;
        }
        
        public void setColor(int color) {
            _color = color;
            _paint = new PaintSolid(color & 0x00FFFFFF);
        }
        
        public int getColor() {
            return _color;
        }

        /**
         * Starts a new segment at pt; moveTo must run before lineTo, quadTo or end, which all use
         * _lastSegment.
         */
        public void moveTo(PointF pt, double zoom) {
            createSegment(zoom);
            _lastSegment.path.moveTo(pt.x, pt.y);
            _prev = pt;
        }
        /**
         * Stage queueing is switched on while the path changes and off again in finally, even if
         * drawing throws.
         */
        public void lineTo(PointF pt, double zoom) {
            try {
                _stage.setQueueing(true);
                long now = System.currentTimeMillis();
                long diff = now - _lastTick;
                // _lastTick is only reset in createSegment, so this checks the age of the open
                // segment against one fade step, 62.5 ms for a 1 s fade.
                if (diff < fadeoutDuration * 1000 / FADEOUT_DIVISION) {//時間が経ったかの判定のために、1 tick当たりの時間圧縮ステップ幅を挟む
                    _lastSegment.path.lineTo(pt.x, pt.y);
                    _lastSegment.count++;
                    
                    updateLastSegment();
                } else {
                    // An older segment is closed at the midpoint of the new line and handed to
                    // _detentions, and a new segment continues from the same midpoint so the
                    // stroke stays joined.
                    PointF ctrl = new PointF((pt.x + _prev.x) / 2, (pt.y + _prev.y) / 2);
                    // Split at the midpoint so the finished part can fade out
                    _lastSegment.path.lineTo(ctrl.x, ctrl.y);
                    _lastSegment.count++;
                    updateLastSegment();
                    
                    // Despite its name, this overload does not fade anything directly; it moves
                    // the open segment into _detentions and fades only what exceeds the point
                    // budget.
                    startFadeout();
                    
                    createSegment(zoom);
                    _lastSegment.path.moveTo(ctrl.x, ctrl.y);
                    _lastSegment.path.lineTo(pt.x, pt.y);
                    _lastSegment.count++;
                    
                    updateLastSegment();
                }
                _prev = pt;

                createEndPoint(zoom);
            } finally {
                _stage.setQueueing(false);
            }
        }

        /**
         * Same split rule as lineTo, for a quadratic curve from _prev through ctrl to pt.
         */
        public void quadTo(PointF pt, PointF ctrl, double zoom) {
            try {
                _stage.setQueueing(true);
                long now = System.currentTimeMillis();
                long diff = now - _lastTick;
                if (diff < fadeoutDuration * 1000 / FADEOUT_DIVISION) {//時間が経ったかの判定のために、1 tick当たりの時間圧縮ステップ幅を挟む
                    _lastSegment.path.quadTo(pt.x, pt.y, ctrl.x, ctrl.y);
                    _lastSegment.count++;
                    
                    updateLastSegment();
                } else {
                    // Split the curve at its midpoint so the finished part can fade out
                    PointF leftCtrl = new PointF((_prev.x + ctrl.x) / 2, (_prev.y + ctrl.y) / 2);
                    PointF rightCtrl = new PointF((pt.x + ctrl.x) / 2, (pt.y + ctrl.y) / 2);
                    PointF leftQp = new PointF((leftCtrl.x + rightCtrl.x) / 2, (leftCtrl.y + rightCtrl.y) / 2);
                    // Splitting at the curve's midpoint: for _prev (0,0), ctrl (10,0), pt (10,10),
                    // leftCtrl is (5,0), rightCtrl (10,5), and both halves meet at (7.5,2.5), so
                    // the two pieces trace the same curve.
                    _lastSegment.path.quadTo(leftQp.x, leftQp.y, leftCtrl.x, leftCtrl.y);
                    _lastSegment.count++;
                    
                    updateLastSegment();
                    
                    startFadeout();

                    createSegment(zoom);
                    _lastSegment.path.moveTo(leftQp.x, leftQp.y);
                    _lastSegment.path.quadTo(pt.x, pt.y, rightCtrl.x, rightCtrl.y);
                    _lastSegment.count++;
                        
                    updateLastSegment();
                }
                _prev = pt;

                createEndPoint(zoom);
            } finally {
                _stage.setQueueing(false);
            }
        }
        
        /**
         * Fades the whole stroke in order, oldest first, each piece starting one fade step after
         * the one before.
         */
        public void end() {
            double delay = 0;
            // With a 1 s fade the step is 0.0625 s; three held segments start at 0, 0.0625 and
            // 0.125 s, and the last segment and end dot at 0.1875 s.
            double step = fadeoutDuration / FADEOUT_DIVISION;
            for (PathWithCount path : _detentions) {
                startFadeout(path.path, delay);
                delay += step;
            }
            // _lastSegment is faded whether or not it was already handed to _detentions.
            startFadeout(_lastSegment.path, delay);
            _detentions.clear();
            _detentionPoints = 0;
            if (_endPoint != null) {
                startFadeout(_endPoint, delay);
                _endPoint = null;
            }
        }
        
        /**
         * Every new segment resets the age timer used by lineTo, quadTo and checkFadeTime.
         */
        private void createSegment(double zoom) {
            _lastSegment = new PathWithCount();
            _lastSegment.path = new Path();
            _lastSegment.path.setLinePaint(_paint);
            // Dividing by zoom keeps the line width on screen equal to width at the zoom in effect
            // when the segment is created.
            _lastSegment.path.setLineWidth((float)(width / zoom));
            _lastSegment.path.setLineCap(LineCap.BUTT);
            _lastSegment.count = 0;
            _lastSegment.created = _lastTick = System.currentTimeMillis();
            _fading = false;
        }
        
        /**
         * Because _detentions is ordered by age, scanning stops at the first segment younger than
         * timeoutDuration; older ones fade at once.
         */
        private void checkTimeout(long now) {
            long timeoutLine = (long)(1000 * timeoutDuration);
            while (!_detentions.isEmpty()) {
                PathWithCount path = _detentions.get(0);
                if (now - path.created < timeoutLine) break;
                    
                _detentions.remove(0);
                _detentionPoints -= path.count;
                startFadeout(path.path, 0);
            }
        }
        
        /**
         * Does nothing if the open segment was already handed over, so repeated calls from the
         * timer are harmless.
         */
        private void startFadeout() {
            if (_fading) return;
            
            _fading = true;
            _detentions.add(_lastSegment);
            _detentionPoints += _lastSegment.count;
            
            // Evicts the oldest segments until the total is within budget: with a budget of 400,
            // 395 held points plus a 10-point segment make 405, so segments are removed from the
            // front until at most 400 remain.
            while (_detentionPoints > detentionCount) {
                PathWithCount path = _detentions.remove(0);
                _detentionPoints -= path.count;
                startFadeout(path.path, 0);
            }
        }
        
        /**
         * Fades are queued on the canvas-wide list, so they outlive this Pointer once it is
         * dropped.
         */
        private void startFadeout(Path path, double delay) {
            _fadeout.add(new FadeoutPath(path, fadeoutDuration, delay));
        }
        
        /**
         * Removing the old instruction before drawing again replaces the segment's drawing instead
         * of adding a duplicate.
         */
        private void updateLastSegment() {
            Graphics g = _sprite.getGraphics();
            g.removeInstruction(_lastSegment.path);
            g.drawPath(_lastSegment.path);
        }

        /**
         * Repaints the live parts after the fade task clears the graphics: the open segment if not
         * handed over, held segments and the end dot.
         */
        public void draw(Graphics g) {
            if (!_fading) {
                g.drawPath(_lastSegment.path);
            }

            for (PathWithCount path : _detentions) {
                g.drawPath(path.path);
            }
            if (_endPoint != null) {
                g.drawPath(_endPoint);
            }
        }
        
        /**
         * Closes a paused stroke's open segment once it is older than one fade step, then applies
         * the timeout.
         */
        public void checkFadeTime(long now) {
            long diff = now - _lastTick;
            if (diff > fadeoutDuration * 1000 / FADEOUT_DIVISION) {
                startFadeout();
            }
            checkTimeout(now);
        }
        
        /**
         * Redraws the dot marking the stroke's head at _prev, replacing the previous one.
         */
        void createEndPoint(double zoom) {
            removeEndPoint();
            
            com.zenvitec.cm.share.Path path = com.zenvitec.cm.share.Path.create();

            // Width 10 at zoom 2 gives a 5-unit circle with radius 2.5, matching the line width.
            double dia = width / zoom;
            double rad = dia / 2;
            RectF r = new RectF((float)(_prev.x - rad), (float)(_prev.y - rad), 
                                (float)(_prev.x + rad), (float)(_prev.y + rad));
            path.addOval(r, android.graphics.Path.Direction.CW);
            _endPoint = new Path(path);
            _endPoint.setFillPaint(_paint);
            _endPoint.setLineWidth(0);
            Graphics g = _sprite.getGraphics();
            g.drawPath(_endPoint);
        }
        
        void removeEndPoint() {
            if (_endPoint != null) {
                Graphics g = _sprite.getGraphics();
                g.removeInstruction(_endPoint);
                _endPoint = null;
            }
        }
    }
    /**
     * Runs on every timer tick: first updates each stroke's holding state, then, only while paths
     * are fading, rebuilds the whole drawing.
     */
    private Runnable _fadeoutTask = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (_local != null) {
                _local.checkFadeTime(now);
            }
            Iterator<Pointer> it = _pointers.values().iterator();
            while (it.hasNext()) {
                Pointer p = it.next();
                p.checkFadeTime(now);
            }
            // With nothing fading, the graphics are left as built by the drawing calls in Pointer.
            if (_fadeout.size() != 0) {
                try {
                    _stage.setQueueing(true);
                    Graphics g = _sprite.getGraphics();
                    // Clearing first means a path that finished this pass is no longer drawn, and
                    // each remaining path is drawn once with its current alpha before the live
                    // pointers are drawn over them.
                    g.clear();
                    Iterator<FadeoutPath> itr = _fadeout.iterator();
                    while (itr.hasNext()) {
                        FadeoutPath p = itr.next();
                        if (!p.draw(now, g)) {
                            itr.remove();
                        }
                    }
                    if (_local != null) {
                        _local.draw(g);
                    }
                    it = _pointers.values().iterator();
                    while (it.hasNext()) {
                        Pointer p = it.next();
                        p.draw(g);
                    }
                } finally {
                    _stage.setQueueing(false);
                }
            }
        }
    };
}
