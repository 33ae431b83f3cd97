/*
 * Rebuilds stroke styles that were encoded as table indices. While strokes are decoded,
 * strokeStylePlaceholderForIndex hands out one mutable placeholder per index. decodeStrokeStyles
 * then reads the style table and copies the i-th style into placeholder i, so references handed
 * out earlier take on the real values. Placeholders must already exist for every table index
 * before the table is decoded.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.DataArchiver;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class StrokeStyleIndexDecodeContext {
  /**
   * Holds one context per thread, so decoding on separate threads doesn't share placeholders.
   */
  public static ThreadLocal<StrokeStyleIndexDecodeContext> tsInstance = new ThreadLocal<StrokeStyleIndexDecodeContext>();
  
  /**
   * Repeated calls with the same index return the same placeholder, keyed by the index as a
   * decimal string.
   */
  public IStrokeStyle strokeStylePlaceholderForIndex(int index) {
    String key = String.valueOf(index);
    IStrokeStyle placeholder;
    IMutableStrokeStyle style = placeHolders.get(key);
    if (style == null) {
      style = MutableStrokeStyle.createPlaceholderInstance();
      placeHolders.put(key, style);
      placeholder = style;
    } else {
      placeholder = style;
    }
    return placeholder;
  }
  
  public void decodeStrokeStyles(DataArchiver ar) {
    // The table starts with an int32 length, followed by an int32 style count and the style
    // records.
    int dataSize = ar.readInt32();
    int readPointer = ar.getReadPointer();
    
    int styleCount = ar.readInt32();
    for (int ii = 0; ii < styleCount; ii++) {
      IStrokeStyle style = new StrokeStyle(ar);
      String key = String.valueOf(ii);
      IMutableStrokeStyle placeHolder = placeHolders.get(key);
      // Passing all overwrite flags replaces every property of the placeholder with the decoded
      // style's values.
      placeHolder.applyProperties(style, EnumSet.allOf(StrokeStyleOverwriteFlag.class));
    }
    
    // restore to packet end.
    ar.setReadPointer(readPointer + dataSize);
  }
  
  private Map<String,IMutableStrokeStyle> placeHolders = new HashMap<String, IMutableStrokeStyle>();
}
