/*
 * Represents one handwritten stroke: sampled points, a segment attribute byte list, an optional
 * pen attribute byte list, a style, pen info, the line-reducer rate, and a serial number taken
 * from a process-wide counter. A stroke is built from ready lists, from a StrokePointSamplerLR, or
 * by createStroke, which first runs raw points through a new sampler. Bounds are recomputed from
 * the points on each call. serialize writes or reads a versioned record behind a 32-bit size. The
 * style is either written as an index through a thread-local encode context or embedded, and
 * indexed styles need the matching decode context when read.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.RectUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 手書きストローク.
 */
public class HandwriteStroke implements IHandwriteStroke {

    /**
     * Written into each archived record as the ci value; the loader reads it and discards it.
     */
    public static final int GRANULARITY_CI = 64;

    /**
     * LineReducer サンプリングレート(入力用).
     */
    private static final double LINEREDUCER_DELTA_INPUT = 0.75d;
    /**
     * LineReducerサンプリングレート(テキスト編集ユニット用).
     */
    public static final double LINEREDUCER_DELTA_TEXTUNIT = LINEREDUCER_DELTA_INPUT;

    /** シリアルナンバー生成時の空間拡張. */
    private static final long SERIAL_NUMBER_SPAN = 1000;

    /** 現在のバージョン. */
    private static final int kCodingMajorVer = 6;
    /**
     * MAKE_VER combines this with kCodingMajorVer into the version word at the start of each
     * record. The loader tests the major part against 6 and checks for the 5.1 pair.
     */
    private static final int kCodingMinorVer = 1;

    /**
     * Shared by every instance and advanced only while holding __serialNumberLock.
     */
    private static long __nextSerialNumber = 0;
    private static Object __serialNumberLock = new Object();
    private List<PointF> _orgPoints = null;

    // ストローク内部管理ID。
    private long _serialNumber;
    
    /** LineReducer のパラメータ */
    private double _lrDelta;
    
    /** 座標値群 */
    private List<PointF> _points;
    
    /** セグメント属性群 */
    private List<Byte> _attrs;
    
    /** ペン属性群 */
    private List<Byte> _penAttrs;
    
    /** インクスタイル */
    private IStrokeStyle _style;
    
    /** ペン情報 */
    private IStrokePenInfo _penInfo;

    /**
     * 内部管理ID生成.
     * シリアルナンバーの採番をスレッドセーフにする.
     *
     * @return ストローク内部管理IDを返します.
     */
    private static long generateSerialNumber() {
        // The read and the advance happen under one lock, so two threads never receive the same
        // value. Numbers go 0, 1000, 2000 and so on, starting at 0 whenever the class is loaded.
        synchronized (__serialNumberLock) {
            long serialNumber = __nextSerialNumber;
            __nextSerialNumber += SERIAL_NUMBER_SPAN;
            return serialNumber;
        }
    }

    /**
     * コンストラクタ.
     *
     * @param sn シリアルナンバー
     * @param delta ライン・リデューサーのサンプリングレート
     * @param points 座標値群
     * @param attrs セグメント属性群
     * @param penAttrs ペン属性群
     * @param style ストロークスタイル
     * @param penInfo ストローク生成に使用したペン情報
     */
    private HandwriteStroke(long sn, double delta, List<PointF> points, List<Byte> attrs, List<Byte> penAttrs,
    						IStrokeStyle style, IStrokePenInfo penInfo)
    {
        _serialNumber = sn;
        _lrDelta = delta;
        // If either list is missing, both lists start empty and pen attributes are dropped even
        // when given. Otherwise the lists are copied, so later changes to the caller's lists do
        // not reach the stroke, but the PointF objects themselves are shared.
        if (points == null || attrs == null) {
            _points = new ArrayList<PointF>();
            _attrs = new ArrayList<Byte>();
            _penAttrs = null;
        }
        else {
            _points = new ArrayList<PointF>(points);
            _attrs = new ArrayList<Byte>(attrs);
            if (penAttrs != null) {
                _penAttrs = new ArrayList<Byte>(penAttrs);
            }
        }
        // A null style leaves _style null. getBoundsForBaseHeight and the embedded-style path of
        // serialize call into _style, so they need a style set first.
        if (style != null) {
            _style = style.cloneImmutable();
        }
        // Pen info is kept by reference, not cloned.
        _penInfo = penInfo;
    }

    /**
     * コンストラクタ.
     */
    public HandwriteStroke() {
        // Produces an empty stroke. The loading branch of serialize expects this form, because
        // loading appends points to _points.
        this(HandwriteStroke.generateSerialNumber(), LINEREDUCER_DELTA_INPUT, null, null, null, null, null);
    }


    /**
     * コンストラクタ.
     *
     * @param points 座標値群
     * @param attrs セグメント属性群
     * @param penAttrs ペン属性群
     * @param style ストロークスタイル
     * @param penInfo ストローク生成に使用したペン情報
     * @param delta ライン・リデューサーのサンプリングレート
     */
    public HandwriteStroke(List<PointF> points, List<Byte> attrs, List<Byte> penAttrs,
    		IStrokeStyle style, IStrokePenInfo penInfo, double delta) {
        this(HandwriteStroke.generateSerialNumber(), delta, points, attrs, penAttrs, style, penInfo);
    }

    public HandwriteStroke(List<PointF> points, List<Byte> attrs, List<Byte> penAttrs,
    						IStrokeStyle style, IStrokePenInfo penInfo) {
    	this(HandwriteStroke.generateSerialNumber(), LINEREDUCER_DELTA_INPUT, points, attrs, penAttrs, style, penInfo);
    }

    /**
     * Takes the delta, points, segment attributes and pen attributes from the sampler. If the
     * sampler returns a null point or segment list, the private constructor gives an empty stroke.
     */
    public HandwriteStroke(StrokePointSamplerLR linereducer, IStrokeStyle style, IStrokePenInfo penInfo) {
        this(HandwriteStroke.generateSerialNumber(), linereducer.getDelta(), linereducer.getSamplingPoints(), linereducer.getSegmentAttrs(), linereducer.getPenAttrs(), style, penInfo);
    }

    // ====== [IHandwriteStroke] ====== //

    /**
     * 内部管理IDを返します.
     */
    public long getSerialNumber() {
        return _serialNumber;
    }

    /**
     * 手書きストロークの最小矩形.
     */
    public RectF getBounds() {
        RectF rectBounds;
        
        // An empty stroke returns the shared RectUtils.Empty instance rather than a new rectangle.
        if (_points.size() == 0) {
            rectBounds = RectUtils.Empty;
        } else {
            float minX, minY, maxX, maxY;
            PointF pt0;

            pt0 = _points.get(0);
            minX = pt0.x;
            minY = pt0.y;
            maxX = pt0.x;
            maxY = pt0.y;

            // Scans every point for the minimum and maximum. For points (1,5) and (3,2) the result
            // is left 1, top 2, right 3, bottom 5.
            for (PointF pt : _points) {
                if (pt.x < minX) {
                    minX = pt.x;
                }
                if (pt.y < minY) {
                    minY = pt.y;
                }
                if (maxX < pt.x) {
                    maxX = pt.x;
                }
                if (maxY < pt.y) {
                    maxY = pt.y;
                }
            }

            rectBounds = new RectF(minX, minY, maxX, maxY);
        }
        return rectBounds;
    }

    public RectF getBoundsForBaseHeight(float baseHeight) {
        RectF bounds = getBounds();
        // This is an identity check. The shared empty rectangle is returned untouched and so is
        // never modified here; any other result is a fresh RectF owned by this call.
        if (RectUtils.Empty != bounds) {
            // The line width comes from the style for the given base height, so _style must not be
            // null here.
            float lw = _style.getLineWidthForHeight(baseHeight);
            float hlw = lw / 2.0f;
            bounds.left -= hlw;
            bounds.top -= hlw;
            bounds.right += lw;
            bounds.bottom += lw;
        }
        return bounds;
    }

    /**
     * ライン・リデューサーのサンプリングレートを返します.
     *
     * @return ライン・リデューサーのサンプリングレートを返します.
     */
    public double getDelta() {
        return _lrDelta;
    }

    /**
     * サンプリングされた座標値の数.
     *
     * @return サンプリングされた座標値の数.
     */
    public int getCountOfPoints() {
        return _points.size();
    }

    /**
     * サンプリングされた座標値群.
     *
     * @return サンプリングされた座標値群.
     */
    public List<PointF> getPoints() {
        // Returns the live list, not a copy, so changes made by the caller change the stroke and
        // its bounds.
        return _points;
    }
    
    /**
     * サンプリングされたセグメント属性群.
     *
     * @return サンプリングされたセグメント属性群.
     */
    public List<Byte> getSegmentAttr() {
        return _attrs;
    }

    public List<Byte> getPenAttr() {
        // May be null when the stroke has no pen attributes.
        return _penAttrs;
    }

    /**
     * インクスタイルを返します.
     *
     * @return インクスタイルを返します.
     */
    public IStrokeStyle getStyle() {
        return _style;
    }

    /**
     * ストロークスタイルを設定します.
     *
     * @param value ストロークスタイル
     */
    public void setStyle(IStrokeStyle value) {
        // Stores an immutable clone, so later changes to value do not affect the stroke; a null
        // value throws.
        _style = value.cloneImmutable();
    }

    /**
     * ペン情報を返します.
     *
     * @return ペン情報を返します.
     */
    public IStrokePenInfo getPenInfo() {
        return _penInfo;
    }

    /**
     * ペン情報を設定します.
     *
     * @param value ペン情報
     */
    public void setPenInfo(IStrokePenInfo value) {
        _penInfo = value;
    }

    /**
     * ペン情報をクリアーします.
     *
     */
    public void clearPenInfo() {
        _penInfo = null;
    }

    /**
     * 座標配列からストロークの作成します.
     *
     * @param points 座標配列
     * @param strokeStyle スタイル
     * @return 正常終了時は手書きストロークを返し、エラー時はnullを返します.
     */
    public static HandwriteStroke createStroke(List<PointF> points, IStrokeStyle strokeStyle) {
        HandwriteStroke stroke;

        // Only calligraphy, standard and fountain pens are accepted. Any other pen type, or an
        // empty point list, gives null.
        StrokePenType penType = strokeStyle.getPenType();
        if (penType != StrokePenType.CALLIGRAPHY
                && penType != StrokePenType.STANDARD
                && penType != StrokePenType.FOUNTAIN) {
            stroke = null;
        } else {
            int pointCount = points.size();

            if (pointCount == 0) {
                stroke = null;
            } else {
                // The sampler gets the input line-reducer rate, and its third argument is true
                // only for the fountain pen type.
                StrokePointSamplerLR sampler = new StrokePointSamplerLR(LINEREDUCER_DELTA_INPUT, false, (strokeStyle.getPenType() == StrokePenType.FOUNTAIN));
                int lastIdx = pointCount - 1;
                // Every point except the last goes in with false as the final argument, and the
                // last goes in with true. A single-point list therefore passes only that one
                // point, with true.
                for (int ii = 0; ii < lastIdx; ++ii){
                    sampler.addPoint(points.get(ii), 0, false);
                }
                sampler.addPoint(points.get(lastIdx), 0, true);
                stroke  = new HandwriteStroke(sampler, strokeStyle, null);
            }
        }
        return stroke;
    }
    
    //----------------------------------------------- HandwriteStroke Serialize
    
    private int MAKE_VER(int ma, int mi) {
        // The major number goes in the upper 16 bits: MAKE_VER(6, 1) is 0x60001, MAJOR_VER of that
        // is 6 and MINOR_VER is 1.
        return (ma<<16)|mi;
    }
    
    private int MAJOR_VER(int ver) {
        return ver>>16;
    }
    
    private int MINOR_VER(int ver) {
        return ver&0xff;
    }
    
    public int serialize(DataArchiver ar) {
        int ret = 0;
        if(ar.isStoring()) {
            // The body goes to a temporary buffer so that its size can be written ahead of it.
            // Body order is: version, point string, style index, bounds (left, top, width,
            // height), ci, segment attributes, embedded style, delta, pen attributes.
            ar.switchDataToTemporary();
            
            int ver = MAKE_VER(kCodingMajorVer, kCodingMinorVer);
            ar.writeInt32(ver);
            
            // point array
            String encodeToStringFromPoints = StrokeUtil.encodeToStringFromPoints(_points);
            ar.writeString(encodeToStringFromPoints);
            
            boolean embedStyle = false;
            // If a thread-local encode context is set to index mode, the style is written as an
            // index into that context's table. Otherwise Integer.MAX_VALUE marks the style as
            // embedded further down.
            StrokeStyleIndexEncodeContext sc = StrokeStyleIndexEncodeContext.tsInstance.get();
            if(sc != null && sc.isEncodeAsIndex()) {
                int sidx = sc.indexForStrokeStyle(_style);
                ar.writeInt32(sidx);
            } else {
                // StyleIndexを使わない
                int sidx = Integer.MAX_VALUE;
                ar.writeInt32(sidx);
                embedStyle = true;
            }
            
            // bounds
            RectF bounds = getBounds();
            ar.writeFloat32(bounds.left);
            ar.writeFloat32(bounds.top);
            ar.writeFloat32(bounds.width());
            ar.writeFloat32(bounds.height());
            
            // ci
            ar.writeInt32(GRANULARITY_CI);
            
            // セグメント属性
            if(_points.size() > 0) {
            	// Segment attributes are written only for a non-empty stroke, as a 16-bit length
            	// followed by the bytes. The loader applies the same point-count condition, so
            	// both sides stay aligned.
            	byte[] segmentAttr = ListUtils.toPrimitiveArrayFromByteList(this.getSegmentAttr());
                int len = segmentAttr.length;
                assert len <= 65535 : String.format("segmentAttr too long length:%d", len);
                ar.writeInt16((short)len);
                if(len > 0) {
                    ar.appendData(segmentAttr);
                }
            }
            
            if (embedStyle) {
                _style.serialize(ar);
            }
            
            // Delta is stored as float32, so it reloads with float precision.
            ar.writeFloat32((float)_lrDelta);
            
            // ペン属性
            if(_points.size() > 0) {
                byte[] penAttr = null;
                int len = 0;
                // Null pen attributes are written as length 0, which the loader turns back into
                // null.
                if(_penAttrs != null) {
                	penAttr = ListUtils.toPrimitiveArrayFromByteList(_penAttrs);
                    len = penAttr.length;
                }
                assert len <= 65535 : String.format("penAttr too long length:%d", len);
                ar.writeInt16((short)len);
                if(len > 0) {
                    ar.appendData(penAttr);
                }
            }
            
            // Returns the body buffer and resumes writing to the main stream, so the 32-bit size
            // is written first and the body is appended after it.
            ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
            
            ret = temporaryData.size();
            
            ret += ar.writeInt32(ret);    // 本体のサイズ
            ar.appendData(temporaryData);
            
            // The result is the body size plus whatever writeInt32 reports for the prefix.
            return ret;
            
        } else { // !ar.isStoring()
            
            int dataSize = ar.readInt32(); // 本体のサイズ
            // This is the position just after the size, where the body starts; the end of the
            // method uses it to skip to the end of the record.
            int readPointer = ar.getReadPointer();
            int ver = ar.readInt32();
            
            // point array
            String pointsStr = ar.readString();
            List<PointF> pts = StrokeUtil.decodeToPointsFromString(pointsStr);
            // Points are appended, so loading must start from an empty stroke, such as one made by
            // the no-argument constructor.
            for(PointF v: pts) {
                _points.add(v);
            }
            
            boolean embedStyle = false;
            StrokeStyleIndexDecodeContext sc = StrokeStyleIndexDecodeContext.tsInstance.get();
            // There are three cases. With a decode context, the index is read: Integer.MAX_VALUE
            // means the style is embedded, and any other value takes a placeholder from the
            // context. A version 5.1 record has no index, and the style follows at once. Any other
            // record read without a context must carry the embedded-style marker.
            if(sc != null) {
                int sidx = ar.readInt32();
                if(sidx == Integer.MAX_VALUE) {
                    embedStyle = true;
                } else {
                    _style = sc.strokeStylePlaceholderForIndex(sidx);
                }
            } else if(MAJOR_VER(ver) == 5 && MINOR_VER(ver) == 1) {
                // バージョン5.1はスタイルインデックスなしでスタイル本体を直接読む
                _style = new StrokeStyle(ar);
            } else {
                int sidx = ar.readInt32();
                assert sidx == Integer.MAX_VALUE : String.format("Stroke style is saved as index(%d). Datum must be decoded with StyleIndexDecodeContext.", sidx);
                embedStyle = true;
            }
            
            // bounds (skip)
            ar.readFloat32();
            ar.readFloat32();
            ar.readFloat32();
            ar.readFloat32();
            
            // ci (skip)
            ar.readInt32();
            
            // セグメント属性
            if(_points.size() > 0) {
                // An empty stroke has no attribute block, so _attrs keeps the empty list from the
                // constructor.
                int len = ar.readInt16();
                if(len > 0) {
                	_attrs = ListUtils.toObjectList(ar.readData(len));
                } else {
                    _attrs = new ArrayList<Byte>();
                }
            }
            
            if(embedStyle) {
                _style = new StrokeStyle(ar);
            }
            
            // バージョン6以降は Delta 値とペン属性を保持している
            if (MAJOR_VER(ver) >= 6) {
                _lrDelta = ar.readFloat32();
                // ペン属性
                if(_points.size() > 0) {
                    int len = ar.readInt16();
                    if(len > 0) {
                        _penAttrs = ListUtils.toObjectList(ar.readData(len));
                    } else {
                        _penAttrs = null;
                    }
                }
            } else  {
                // Records before version 6 get the text-unit rate, and _penAttrs keeps whatever
                // the constructor set.
                _lrDelta = LINEREDUCER_DELTA_TEXTUNIT;
            }
            
            // Skips to the end of the record by the stored size, so any trailing bytes this reader
            // does not know are passed over.
            ar.setReadPointer(readPointer + dataSize);
            
            // The loading branch returns 0.
            return ret;
        }
    }
}
