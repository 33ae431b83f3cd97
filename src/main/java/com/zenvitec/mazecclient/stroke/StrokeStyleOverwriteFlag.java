/*
 * Bit flags that choose which style properties to overwrite, such as the full set passed to
 * applyProperties during decoding. Each constant holds its own power-of-two bit, and color is
 * split into separate RGB and alpha bits. enumSetToInt and enumSetFromInt convert between a set
 * and an integer mask; for example, 0x05 maps to LINE_COLOR_RGB and LINE_WIDTH_RATIO. valueOf(int)
 * matches only a single exact bit, so 0x05 gives null.
 */
package com.zenvitec.mazecclient.stroke;

import java.util.EnumSet;

public enum StrokeStyleOverwriteFlag {
  LINE_COLOR_RGB(0x01),
  LINE_COLOR_A(0x02),
  LINE_WIDTH_RATIO(0x04),
  CALLI_ANGLE(0x08),
  CALLI_RATE(0x10),
  CALLI_PAINT_TYPE(0x20),
  LINE_DASH(0x40),
  INK(0x80),
  PEN_TYPE(0x100),
  FOUNTAIN_PROPS(0x200);
  
  
  StrokeStyleOverwriteFlag(int value) {
    this.value = value;
  }
  
  public int getIntValue() {
    return value;
  }
  
  /**
   * Returns null for zero, for combined bits and for unknown values.
   */
  public static StrokeStyleOverwriteFlag valueOf(int value) {
    for (StrokeStyleOverwriteFlag obj : values()) {
      if (obj.getIntValue() == value) {
        return obj;
      }
    }
    return null;
  }
  
  public static int enumSetToInt(EnumSet<StrokeStyleOverwriteFlag> owFlagSet) {
    int intVal = 0;
    for(StrokeStyleOverwriteFlag owFlag: owFlagSet) {
      intVal |= owFlag.getIntValue();
    }
    return intVal;
  }
  
  public static EnumSet<StrokeStyleOverwriteFlag> enumSetFromInt(int intVal) {
    EnumSet<StrokeStyleOverwriteFlag> owFlagSet = EnumSet.noneOf(StrokeStyleOverwriteFlag.class);
    for (StrokeStyleOverwriteFlag obj : values()) {
      // Mask bits that match no constant are ignored.
      if ((obj.getIntValue() & intVal) != 0) {
        owFlagSet.add(obj);
      }
    }
    return owFlagSet;
  }
  
  private int value;
}
