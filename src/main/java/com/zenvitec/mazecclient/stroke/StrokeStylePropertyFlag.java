package com.zenvitec.mazecclient.stroke;

/**
 * Names the style properties that StrokeStyle.compare can report as matching.
 */
public enum StrokeStylePropertyFlag {
  LineColor,
  LineWidthRatio,
  LineWidthType,
  LineCalliAngle,
  LineCalliRate,
  LineCalliPaintType,
  LineDash,
  Ink,
  PenType,
  FountainProps
}
