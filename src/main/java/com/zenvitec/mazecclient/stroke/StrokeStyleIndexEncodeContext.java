/*
 * Gathers the distinct styles met during encoding and gives each one a table index.
 * encodeStrokeStyles then writes the table that StrokeStyleIndexDecodeContext reads: an int32
 * length, an int32 count, then each style record in index order.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.DataArchiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StrokeStyleIndexEncodeContext {
  public static ThreadLocal<StrokeStyleIndexEncodeContext> tsInstance = new ThreadLocal<StrokeStyleIndexEncodeContext>();
  
  public boolean isEncodeAsIndex() {
    return encodeAsIndex;
  }
  
  /**
   * The lookup uses equals, so equal styles share an index assigned in first-seen order. For
   * example, styles A, B, A map to 0, 1, 0.
   */
  public int indexForStrokeStyle(IStrokeStyle strokeStyle) {
    int index = styles.indexOf(strokeStyle);
    if (index < 0) {
      styles.add(strokeStyle);
      index = styles.size() - 1;
    }
    return index;
  }
  
  public int encodeStrokeStyles(DataArchiver ar) {
    ar.switchDataToTemporary();
    ar.writeInt32(styles.size());

    // From this point on, isEncodeAsIndex reports false for this context.
    encodeAsIndex = false;
    for (IStrokeStyle style: styles) {
      style.serialize(ar);
    }
    
    ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
    int bytesWritten = temporaryData.size();
    // The returned count covers the body plus the int32 length prefix.
    bytesWritten += ar.writeInt32(bytesWritten);
    ar.appendData(temporaryData);
    
    return bytesWritten;
  }
  
  private List<IStrokeStyle> styles = new ArrayList<IStrokeStyle>();
  private boolean encodeAsIndex = true;
}
