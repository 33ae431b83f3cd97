/*
 * Immutable stroke appearance values (pen type, color, width ratio, dash pattern, ink, calligraphy
 * and fountain settings) that are interned through static pools of weak references, so that equal
 * styles can share one instance. The factory methods fill a fresh candidate and pass it to
 * searchStyleInProol. That method returns an equal pooled instance if one exists, or else pools
 * the candidate and returns it. equals and hashCode define the equality the pools rely on, while
 * compare reports which properties match as flags. serialize both writes and reads one
 * length-prefixed record through a DataArchiver, and the archiver's storing mode picks the
 * direction.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.Color;

import com.zenvitec.cm.DataArchiver;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StrokeStyle implements IStrokeStyle {
  /**
   * Default width ratio set by the protected constructor; getLineWidthForHeight scales it against
   * a height of 12.
   */
  public static final float DEFAULT_LINE_WIDTH_RATIO = 0.2f;

  /**
   * Fields not set here keep the protected constructor's defaults (no dash, no fountain
   * properties). The caller may get back an earlier equal instance rather than the object built
   * here.
   */
  public static IStrokeStyle standartStyle(int color,float lineWidthRatio,IStrokeInk ink) {
    StrokeStyle style = new StrokeStyle();
    style._penType = StrokePenType.STANDARD;
    style._lineColor = color;
    style._lineWidthRatio = lineWidthRatio;
    style._ink = ink;
    return searchStyleInProol(__stylePoolStandard, __stylePoolStandardLock, style);
  }

  /**
   * Angle, rate and paint type only count toward equality and hashing when the pen type is
   * CALLIGRAPHY, which is set here.
   */
  public static IStrokeStyle calligraphyStyle(CalligraphyPaintType paintType,float angle,float rate,int color,float lineWidthRatio,IStrokeInk ink) {
    StrokeStyle style = new StrokeStyle();
    style._penType = StrokePenType.CALLIGRAPHY;
    style._calliPaintType = paintType;
    style._calliAngle = angle;
    style._calliRate = rate;
    style._lineColor = color;
    style._lineWidthRatio = lineWidthRatio;
    style._ink = ink;
    return searchStyleInProol(__stylePoolStandard, __stylePoolStandardLock, style);
  }

  /**
   * The fountain properties object is stored by reference, not copied, and it takes part in equals
   * for FOUNTAIN styles.
   */
  public static IStrokeStyle fountainStyle(int color,float lineWidthRatio,IStrokeInk ink,IFountainProperties fountainProps) {
    StrokeStyle style = new StrokeStyle();
    style._penType = StrokePenType.FOUNTAIN;
    style._lineColor = color;
    style._lineWidthRatio = lineWidthRatio;
    style._ink = ink;
    style._fountainProps = fountainProps;
    return searchStyleInProol(__stylePoolFountain, __stylePoolFountainLock, style);
  }

  /**
   * Chooses the pool that matches the style's pen type. Any other pen type gets null and is not
   * pooled.
   */
  protected static StrokeStyle searchStyle(StrokeStyle style) {
    return style.getPenType() == StrokePenType.STANDARD ? searchStyleInProol(__stylePoolStandard, __stylePoolStandardLock, style) :
           style.getPenType() == StrokePenType.CALLIGRAPHY ? searchStyleInProol(__stylePoolCalligraphy, __stylePoolCalligraphyLock, style) :
           style.getPenType() == StrokePenType.FOUNTAIN ? searchStyleInProol(__stylePoolFountain, __stylePoolFountainLock, style) : null;
  }

  /**
   * Works in two phases: a scan under the shared read lock, then the exclusive write lock only
   * when the pool must change. Cleared references are only noted during the scan, because removing
   * them needs the write lock.
   */
  protected static StrokeStyle searchStyleInProol(List<WeakReference<StrokeStyle>> stylePool,ReentrantReadWriteLock lock,StrokeStyle style) {
    boolean found = false;
    boolean existInvalidReference = false;
    ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    try {
      readLock.lock();
      // The scan continues after a match so that any cleared reference later in the list is still
      // noticed.
      for (int i = 0;i<stylePool.size();i++) {
        WeakReference<StrokeStyle> wr = stylePool.get(i);
        StrokeStyle st = wr.get();
        if (st == null) {
          existInvalidReference = true;
        } else if (st.equals(style)) {
          style = st;
          found = true;
        }
      }
    } finally {
      readLock.unlock();
    }
    
    // The write lock is taken only to purge cleared entries, to add a new style, or both. A style
    // that is found in a pool with no stale entries costs only the read lock.
    if (!found || existInvalidReference) {
      ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
      try {
        writeLock.lock();
        if (existInvalidReference) {
          // Removal goes through the iterator so the list can shrink while it is being traversed.
          for (Iterator<WeakReference<StrokeStyle>> ite = stylePool.iterator();ite.hasNext();) {
            WeakReference<StrokeStyle> wr = ite.next();
            StrokeStyle st = wr.get();
            if (st == null) {
              ite.remove();
            }
          }
        }
        if (!found) {
          // A mutable instance is copied into a plain StrokeStyle before pooling. The pool and the
          // caller then receive that snapshot, not the object that was passed in.
          if (style instanceof MutableStrokeStyle) {
            style = new StrokeStyle(style);
          }
          // The weak reference lets a style be garbage-collected once no caller holds it. The
          // later purge pass then drops the cleared entry.
          stylePool.add(new WeakReference<StrokeStyle>(style));
        }
      } finally {
        writeLock.unlock();
      }
    }
    
    return style;
  }

  /**
   * Defaults are black, the default width ratio and no dash. Ink, calligraphy paint type and
   * fountain properties start null, and the angle and rate start at zero.
   */
  protected StrokeStyle() {
    _penType = StrokePenType.STANDARD;
    _lineColor = Color.BLACK;
    _lineWidthRatio = DEFAULT_LINE_WIDTH_RATIO;
    _lineDash = null;
  }

  /**
   * Only the dash list is copied, so later changes to the source list don't reach this style. Ink
   * and fountain properties are shared references.
   */
  protected StrokeStyle(IStrokeStyle style) {
    _penType = style.getPenType();
    _ink = style.getInk();
    _lineColor = style.getLineColor();
    _lineWidthRatio = style.getLineWidthRatio();

    if (style.getLineDash() != null) {
      _lineDash = new ArrayList<Float>(style.getLineDash());
    }

    _calliAngle = style.getCalliAngle();
    _calliRate = style.getCalliRate();
    _calliPaintType = style.getCalliPaintType();
    _fountainProps = style.getFountainProperties();
  }

  //--------------------------------------------------------------------------
  // IStrokeStyle

  public StrokePenType getPenType() {
    return _penType;
  }

  public IStrokeInk getInk() {
    return _ink;
  }

  public int getLineColor() {
    return _lineColor;
  }

  public float getLineWidthRatio() {
    return _lineWidthRatio;
  }

  private static final float STANDARD_HEIGHT = 12.0f;

  /**
   * Gives the width at height h by scaling the ratio by h/12. For example, h = 24 with ratio 0.2
   * gives 24 × 0.2 / 12 = 0.4.
   */
  public float getLineWidthForHeight(float h) {
    return h * _lineWidthRatio / STANDARD_HEIGHT;
  }

  public List<Float> getLineDash() {
    return _lineDash;
  }

  public float getCalliAngle() {
    return _calliAngle;
  }

  public float getCalliRate() {
    return _calliRate;
  }

  public CalligraphyPaintType getCalliPaintType() {
    return _calliPaintType;
  }

  public IFountainProperties getFountainProperties() {
    return _fountainProps;
  }

  /**
   * StrokeStyle declares no setters, so the instance itself serves as its immutable form.
   */
  public IStrokeStyle cloneImmutable() {
    return this;
  }

  /**
   * Pen type, ink, color, width ratio and the dash values (element by element) always count.
   * Calligraphy fields count only for CALLIGRAPHY and fountain properties only for FOUNTAIN, so
   * leftover calligraphy values on a STANDARD style don't break equality. The width ratio is
   * compared with primitive !=, so a NaN ratio matches only through the identity shortcut.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result;

    // this is that, return true;
    if (this == obj) {
      result = true;
    }
    // not same class, return false;
    else {
      if (!(obj instanceof StrokeStyle)) {
        result = false;
      }
      // compare
      else {
        StrokeStyle other = (StrokeStyle) obj;

        // pen type
        if (_penType != other._penType) {
          result = false;
        }
        else {
          // ink
          if (_ink == null) {
            if (other._ink != null) {
              return false;
            }
          }
          else if (other._ink == null) {
            return false;
          }
          else if (!_ink.equals(other._ink)) {
            return false;
          }

          // line color
          if (_lineColor != other._lineColor) {
            result = false;
          }
          // line width ratio
          else if (_lineWidthRatio != other._lineWidthRatio) {
            result = false;
          }
          // line dash
          else {
            if (_lineDash != null) {
              if (other._lineDash == null) {
                return false;
              }
              else {
                // size
                int n = _lineDash.size();
                if (n != other._lineDash.size()) {
                  return false;
                }
                else {
                  // value
                  for (int i=0; i<n; i++) {
                    if (!Objects.equals(_lineDash.get(i), other._lineDash.get(i))) {
                      return false;
                    }
                  }
                }
              }
            }
            else if (other._lineDash != null) {
              return false;
            }

            // calligraphy
            if (_penType == StrokePenType.CALLIGRAPHY) {
              // angle
              if (_calliAngle != other._calliAngle) {
                return false;
              }
              // rate
              if (_calliRate != other._calliRate) {
                return false;
              }
              // paint type
              if (_calliPaintType != other._calliPaintType) {
                return false;
              }
            }
            // fountain
            if (_penType == StrokePenType.FOUNTAIN) {
              // Fountain properties must match, including when either side has none.
              if (!Objects.equals(_fountainProps, other._fountainProps)) {
                return false;
              }
            }

            // all prop is equal
            result = true;
          }
        }
      }
    }

    return result;
  }

  /**
   * Integer-valued parts are XORed into hash, and float parts are summed into a double whose hash
   * is XORed in at the end. For example, ratio 0.2 with dash [1, 2] gives v = 3.2. Calligraphy
   * values are added only for CALLIGRAPHY, as in equals.
   */
  @Override
  public int hashCode() {
    double v = 0;
    int hash = _penType.getInt16Value();

    if (_ink != null) {
      hash ^= _ink.hashCode();
    }

    hash ^= _lineColor;

    v += _lineWidthRatio;

    if (_lineDash != null) {
      for (float v2 : _lineDash) {
        v += v2;
      }
    }

    if (_penType == StrokePenType.CALLIGRAPHY) {
      v += _calliAngle;
      v += _calliRate;
      hash ^= _calliPaintType.getInt16Value();
    }
    if (_fountainProps != null) {
      hash ^= _fountainProps.hashCode();
    }

    return Double.valueOf(v).hashCode() ^ hash;
  }

  //--------------------------------------------------------------------------
  // IStrokeStyle immutable creator

  public StrokeStyle(DataArchiver ar) {
    this();
    serialize(ar);
  }

  //--------------------------------------------------------------------------
  // serialization

  @Override
  public int serialize(DataArchiver ar) {
    int bytesWritten = 0;

    if (ar.isStoring()) {
      ar.switchDataToTemporary();

      // pen type
      ar.writeInt16(_penType.getInt16Value());

      // line color
      if (_penType == StrokePenType.STANDARD ||
          _penType == StrokePenType.CALLIGRAPHY ||
          _penType == StrokePenType.FOUNTAIN) {
        // Each channel is stored as a float from 0 to 1, for example red 255 becomes 1.0. On
        // reading it is multiplied by 255, truncated and clamped, so 0.5 comes back as 127.
        ar.writeFloat32(Color.red(_lineColor) / 255.0f);
        ar.writeFloat32(Color.green(_lineColor) / 255.0f);
        ar.writeFloat32(Color.blue(_lineColor) / 255.0f);
        ar.writeFloat32(Color.alpha(_lineColor) / 255.0f);
      }
  
      // line width
      if (_penType == StrokePenType.STANDARD ||
          _penType == StrokePenType.CALLIGRAPHY ||
          _penType == StrokePenType.FOUNTAIN) {
        bytesWritten += ar.writeFloat32(_lineWidthRatio);
      }
  
      // calligraphy
      if (_penType == StrokePenType.CALLIGRAPHY) {
        bytesWritten += ar.writeFloat32(_calliAngle);
        bytesWritten += ar.writeFloat32(_calliRate);
        bytesWritten += ar.writeInt16(_calliPaintType.getInt16Value());
      }
  
      // dash line
      int lineDashCount = (_lineDash != null ? _lineDash.size() : 0);
      bytesWritten += ar.writeInt16((short) lineDashCount);
  
      if (_lineDash != null) {
        for (float pat : _lineDash) {
          bytesWritten += ar.writeFloat32(pat);
        }
      }
  
      // ink
      if (_ink != null) {
        bytesWritten += _ink.serialize(ar);
      }
      else {
        // A zero short stands in for an absent ink.
        bytesWritten += ar.writeInt16((short)0);
      }
  
      // fountain properties
      if (_penType == StrokePenType.FOUNTAIN && _fountainProps != null) {
        _fountainProps.serialize(ar);
      } else {
        bytesWritten += ar.writeInt16((short)0);
      }

      ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
      // The returned count is replaced by the buffer's real size plus the bytes of the length
      // prefix. The body length must fit in a short for the reader to find the record end.
      bytesWritten = temporaryData.size();
      bytesWritten += ar.writeInt16((short)bytesWritten);
      ar.appendData(temporaryData);
    }
    else {
      // data size
      int dataSize = ar.readInt16();
      // Offsets inside the record are measured from here, just after the length field.
      int readPointer = ar.getReadPointer();

      // pen type
      _penType = StrokePenType.valueOf(ar.readInt16());
  
      // line color
      if (_penType == StrokePenType.STANDARD ||
          _penType == StrokePenType.CALLIGRAPHY ||
          _penType == StrokePenType.FOUNTAIN)  {
        int r = Math.max(0, Math.min((int)(ar.readFloat32() * 255.0f), 255));
        int g = Math.max(0, Math.min((int)(ar.readFloat32() * 255.0f), 255));
        int b = Math.max(0, Math.min((int)(ar.readFloat32() * 255.0f), 255));
        int a = Math.max(0, Math.min((int)(ar.readFloat32() * 255.0f), 255));
        _lineColor = Color.argb(a, r, g, b);
      }
  
      // line width
      if (_penType == StrokePenType.STANDARD ||
          _penType == StrokePenType.CALLIGRAPHY ||
          _penType == StrokePenType.FOUNTAIN) {
        _lineWidthRatio = ar.readFloat32();
      }
  
      // calligraphy
      if (_penType == StrokePenType.CALLIGRAPHY) {
        _calliAngle = ar.readFloat32();
        _calliRate = ar.readFloat32();
        _calliPaintType = CalligraphyPaintType.valueOf(ar.readInt16());
      }
  
      // dash line
      int lineDashCount = ar.readInt16();
      if (lineDashCount > 0) {
        List<Float> lineDash = new ArrayList<Float>(lineDashCount);
        for (int i=0; i<lineDashCount; i++) {
          float pat = ar.readFloat32();
          lineDash.add(pat);
        }
        _lineDash = lineDash;
      }
      else {
        _lineDash = null;
      }
  
      // ink
      IStrokeInk ink = new StrokeInk(ar);
      if (ink.getType() != StrokeInkType.NONE) {
        _ink = ink;
      }
      else {
        _ink = null;
      }
  
      // fountain properties
      int currentPointer = ar.getReadPointer();
      if (currentPointer - readPointer < dataSize) {
        FountainProperties fountainProps = new FountainProperties(ar);
        if (fountainProps.isValid()) {
          _fountainProps = fountainProps;
        }
      }
      
      // restore to packet end.
      ar.setReadPointer(readPointer + dataSize);
    }

    return bytesWritten;
  }
  
  /**
   * Sets a flag for each property that matches, not for each that differs. A non-StrokeStyle
   * argument yields an empty set.
   */
  public EnumSet<StrokeStylePropertyFlag> compare(IStrokeStyle other_) {
    EnumSet<StrokeStylePropertyFlag> flags;
    if (!(other_ instanceof StrokeStyle)) {
      flags = EnumSet.noneOf(StrokeStylePropertyFlag.class);
    } else {
      StrokeStyle other = (StrokeStyle) other_;
      // pen type
      flags = EnumSet.noneOf(StrokeStylePropertyFlag.class);
      // Calligraphy and fountain flags are possible only when both pen types are equal. LineColor
      // is checked regardless of pen type.
      if (_penType == other._penType) {
        flags.add(StrokeStylePropertyFlag.PenType);
        // calligraphy
        if (_penType == StrokePenType.CALLIGRAPHY) {
          // angle
          if (_calliAngle == other._calliAngle) {
            flags.add(StrokeStylePropertyFlag.LineCalliAngle);
          }
          
          // rate
          if (_calliRate == other._calliRate) {
            flags.add(StrokeStylePropertyFlag.LineCalliRate);
          }
         
          // paint type
          if (_calliPaintType == other._calliPaintType) {
            flags.add(StrokeStylePropertyFlag.LineCalliPaintType);
          }
        }
        // fountain
        if (_penType == StrokePenType.FOUNTAIN) {
          // Requires non-null properties on this side, so two FOUNTAIN styles that both lack
          // properties get no FountainProps flag.
          if (_fountainProps != null && _fountainProps.equals(other._fountainProps)) {
            flags.add(StrokeStylePropertyFlag.FountainProps);
          }
        }
      }
      // line color
      if (_lineColor == other._lineColor) {
        flags.add(StrokeStylePropertyFlag.LineColor);
      }
      // line width ratio
      // line dash
      // ink
      if((_penType == StrokePenType.STANDARD || _penType == StrokePenType.CALLIGRAPHY || _penType == StrokePenType.FOUNTAIN)
          && (other._penType == StrokePenType.STANDARD || other._penType == StrokePenType.CALLIGRAPHY || other._penType == StrokePenType.FOUNTAIN)) {
        if (_lineWidthRatio == other._lineWidthRatio) {
          flags.add(StrokeStylePropertyFlag.LineWidthRatio);
        }
        // LineDash and Ink are flagged only when both sides are non-null and equal. Two styles
        // that both have no dash, or both have no ink, get no flag.
        if (_lineDash != null && other._lineDash != null && _lineDash.size() == other._lineDash.size()) {
          int lineDashCount = _lineDash.size();
          int ii;
          for(ii=0; ii < lineDashCount && Objects.equals(_lineDash.get(ii), other._lineDash.get(ii)); ii++) ;
          if(ii == lineDashCount) {
            flags.add(StrokeStylePropertyFlag.LineDash);
          }
        }
        if (_ink != null && other._ink != null && _ink.equals(other._ink)) {
          flags.add(StrokeStylePropertyFlag.Ink);
        }
      }
    }
    return flags;
  }

  //--------------------------------------------------------------------------
  // fields

  protected StrokePenType     _penType;
  protected int               _lineColor;
  protected float             _lineWidthRatio;
  protected List<Float>       _lineDash = null;
  protected IStrokeInk        _ink;
  protected float _calliAngle;
  protected float _calliRate;
  protected CalligraphyPaintType _calliPaintType;
  protected IFountainProperties _fountainProps;

  /**
   * There is one pool and one lock per pen type. Each list is read or changed only while its lock
   * is held in searchStyleInProol.
   */
  private static ArrayList<WeakReference<StrokeStyle>> __stylePoolStandard = new ArrayList<WeakReference<StrokeStyle>>();
  private static ReentrantReadWriteLock __stylePoolStandardLock = new ReentrantReadWriteLock();
  private static ArrayList<WeakReference<StrokeStyle>> __stylePoolCalligraphy = new ArrayList<WeakReference<StrokeStyle>>();
  private static ReentrantReadWriteLock __stylePoolCalligraphyLock = new ReentrantReadWriteLock();
  private static ArrayList<WeakReference<StrokeStyle>> __stylePoolFountain = new ArrayList<WeakReference<StrokeStyle>>();
  private static ReentrantReadWriteLock __stylePoolFountainLock = new ReentrantReadWriteLock();
}
