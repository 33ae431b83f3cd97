/*
 * Writes PDF object and content-stream syntax as bytes to an OutputStream, with each method
 * returning this so that operators chain. Every write passes through b or ba, which keep offset in
 * step with the bytes sent. Decimal numbers use Locale.ENGLISH, so the separator is a dot on any
 * device. moveTo, lineTo, curveTo and close track the current point and subpath start, which
 * quadTo needs to turn a quadratic curve into a cubic one.
 */
package com.zenvitec.df.sprite.printpdf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * PDF content writer.
 */
class PDFContentByte {
  private OutputStream out;
  /**
   * Starts at 0 and stays equal to the bytes written only while nothing else writes to out.
   */
  long offset;
  /** The current point and the start of its subpath, as quadTo needs them. */
  private float curX, curY, startX, startY;

  PDFContentByte(OutputStream os) {
    out = os;
  }

  PDFContentByte b(int d) throws IOException {
    out.write(d);
    offset++; // 1byte
    return this;
  }

  PDFContentByte ba(byte [] buff) throws IOException {
    out.write(buff, 0, buff.length);
    offset += buff.length;
    return this;
  }

  /**
   * Text is encoded as Shift_JIS, one byte per ASCII character. A missing charset surfaces as an
   * Error rather than an IOException.
   */
  PDFContentByte s(String str) throws IOException {
    byte [] buff;
    try { buff = str.getBytes("Shift_JIS"); }
    catch (UnsupportedEncodingException e) { throw new Error(e); }
    return ba(buff);
  }

  PDFContentByte CR() throws IOException { return b(0x0d); }

  PDFContentByte LF() throws IOException { return b(0x0a); }

  PDFContentByte SP() throws IOException { return b(0x20); }

  PDFContentByte i(int d) throws IOException { return s(Integer.toString(d)); }

  PDFContentByte l(long d) throws IOException { return s(Long.toString(d)); }

  /**
   * For example, fmt5(0.5) writes 0.50000, and fmt2 in the same case writes 0.50.
   */
  PDFContentByte fmt5(double d) throws IOException {
    return s(String.format(Locale.ENGLISH, "%.5f", d));
  }

  PDFContentByte fmt2(double d) throws IOException {
    return s(String.format(Locale.ENGLISH, "%.2f", d));
  }

  /**
   * start object.
   *
   * @param n object index.
   */
  PDFContentByte objstart(int n) throws IOException { return i(n).s(" 0 obj").LF(); }

  /**
   * end object.
   *
   * endobj
   */
  PDFContentByte objend() throws IOException { return s("endobj").LF(); }

  /**
   * object reference.
   *
   * /A 4 0 R
   *
   * @param n object index.
   */
  PDFContentByte objref(int n) throws IOException { return i(n).s(" 0 R"); }

  /**
   * media box.
   *
   * /MediaBox [0 0 595 842]
   */
  PDFContentByte mediaBox(int x, int y, int width, int height) throws IOException {
    // The last two values are written as given, so they are the upper-right corner only when x and
    // y are 0.
    return s("/MediaBox").SP()
           .b('[').i(x).SP().i(y).SP()
           .i(width).SP().i(height).b(']').LF();
  }
  
  PDFContentByte matrix(float a11, float a12, float a21, float a22, float a31, float a32) throws IOException {
    return s(String.format(Locale.ENGLISH, "%f %f %f %f %f %f cm", a11, a12, a21, a22, a31, a32)).SP();
  }

  /**
   * Android keeps the matrix row-major as scaleX, skewX, transX, skewY, scaleY, transY, while cm
   * takes a b c d e f with x' = a x + c y + e. For example, a translate(10, 20) gives values[2]=10
   * and values[5]=20 and writes 1 0 0 1 10 20 cm.
   */
  PDFContentByte matrix(Matrix mx) throws IOException {
    float []values = new float[9];
    mx.getValues(values);
    float a11 = values[0];
    float a12 = values[3];
    float a21 = values[1];
    float a22 = values[4];
    float a31 = values[2];
    float a32 = values[5];

    return matrix(a11, a12, a21, a22, a31, a32);
  }

  /**
   * set stroke color.
   */
  PDFContentByte strokeColor(int rgb) throws IOException {
    // Each channel is scaled from 0–255 to 0–1 and alpha is dropped; 0xFF8000 becomes 1.00000
    // 0.50196 0.00000 RG.
    float r = Color.red(rgb) / 255.0f;
    float g = Color.green(rgb) / 255.0f;
    float b = Color.blue(rgb) / 255.0f;

    return strokeColor(r, g, b);
  }

  PDFContentByte strokeColor(float r, float g, float b) throws IOException {
    return fmt5(r).SP().fmt5(g).SP().fmt5(b).SP().s("RG").SP();
  }

  /**
   * Also selects the graphics-state resource named /Gs plus objID, so objID 3 writes /Gs3 gs,
   * which must exist in the page resources.
   */
  PDFContentByte strokeColor(float r, float g, float b, int objID) throws IOException {
    return fmt5(r).SP().fmt5(g).SP().fmt5(b).SP().s("RG").SP().s("/Gs").i(objID).SP().s("gs").SP();
  }

  /**
   * set fill color.
   */
  PDFContentByte fillColor(int rgb) throws IOException {
    float r = Color.red(rgb) / 255.0f;
    float g = Color.green(rgb) / 255.0f;
    float b = Color.blue(rgb) / 255.0f;

    return fillColor(r, g, b);
  }

  PDFContentByte fillColor(float r, float g, float b) throws IOException {
    return fmt5(r).SP().fmt5(g).SP().fmt5(b).SP().s("rg").SP();
  }

  PDFContentByte fillColor(float r, float g, float b, int objID) throws IOException {
    return fmt5(r).SP().fmt5(g).SP().fmt5(b).SP().s("rg").SP().s("/Gs").i(objID).SP().s("gs").SP();
  }

  /**
   * set line width.
   */
  PDFContentByte lineWidth(float w) throws IOException {
    return fmt5(w).SP().s("w").SP();
  }

  /**
   * set line cap.
   * 0 = butt end.
   * 1 = round end.
   * 2 = square end.
   */
  PDFContentByte lineCap(int j) throws IOException {
    return i(j).SP().s("J").SP();
  }

  /**
   * set line join.
   *
   * 0 = miter join.
   * 1 = round join.
   * 2 = beveled join.
   */
  PDFContentByte lineJoin(int j) throws IOException {
    return i(j).SP().s("j").SP();
  }

  /**
   * set dash style: 0 = solid line, otherwise dash line.
   */
  PDFContentByte dashStyle(float dashOffset, int dashStyle, int dashesCount) throws IOException {
    // Any nonzero style writes a dash of 3 on and 5 off, starting at phase 6.
    String styleString = dashStyle == 0 ? "[] 0 d" : "[3 5] 6 d";

    return s(styleString).SP();
  }

  /**
   * move to point.
   */
  PDFContentByte moveTo(float x, float y) throws IOException {
    // Starts a new subpath, recording its start for close and the current point for quadTo.
    curX = startX = x;
    curY = startY = y;
    return fmt5(x).SP().fmt5(y).SP().s("m").LF();
  }

  /**
   * line to point.
   */
  PDFContentByte lineTo(float x, float y) throws IOException {
    curX = x;
    curY = y;
    return fmt5(x).SP().fmt5(y).SP().s("l").SP();
  }

  /**
   * quadratic bezier curve point.
   */
  PDFContentByte quadTo(float x1, float y1, float x2, float y2) throws IOException {
    // PDF has no quadratic operator: the same curve is the cubic whose control points lie two
    // thirds of the way from each end to (x1, y1).
    return curveTo(curX + (x1 - curX) * 2 / 3, curY + (y1 - curY) * 2 / 3,
                   x2 + (x1 - x2) * 2 / 3, y2 + (y1 - y2) * 2 / 3, x2, y2);
  }

  /**
   * bezier curve point.
   */
  PDFContentByte curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
    // The end point becomes the current point, so a following quadTo starts here.
    curX = x3;
    curY = y3;
    return fmt5(x1).SP().fmt5(y1).SP()
           .fmt5(x2).SP().fmt5(y2).SP()
           .fmt5(x3).SP().fmt5(y3).SP().s("c").SP();
  }

  /**
   * draw stroke.
   */
  PDFContentByte stroke() throws IOException {
    return s("S").SP();
  }

  /**
   * close path.
   */
  PDFContentByte close() throws IOException {
    // After h the current point returns to the subpath start, and this mirrors it.
    curX = startX;
    curY = startY;
    return s("h").SP();
  }

  /**
   * fill path. auto-close.
   */
  PDFContentByte fill() throws IOException {
    // f fills with the nonzero winding rule.
    return s("f").LF();
  }

  /**
   * fill rectangle.
   *
   */
  PDFContentByte fillRect(float x, float y, float width, float height) throws IOException {
    // The rectangle is closed and filled by writing h and f directly, so curX and curY stay at the
    // last corner.
    return moveTo(x, y).lineTo(x + width, y).lineTo(x + width, y + height).lineTo(x, y + height)
           .s(" h f ");
  }

  PDFContentByte clipRect(float x, float y, float width, float height) throws IOException {
    // re takes the corner and size directly. W n intersects the clip with it and ends the path
    // without painting, and the clip lasts until the enclosing Q.
    return fmt2(x).SP().fmt2(y).SP().fmt2(width).SP().fmt2(height).SP()
           .s("re W n ");
  }

  /**
   * begin item block.
   */
  PDFContentByte beginItem() throws IOException {
    // q saves the graphics state. Each call needs a matching endItem, or colors, matrix and clip
    // carry over into later items.
    return s("q ");
  }
  
  /**
   * end item block.
   */
  PDFContentByte endItem() throws IOException {
    return s("Q ");
  }

  PDFContentByte addRoundRect(RectF rxy, float rx, float ry) throws IOException {
    return this;
  }
  PDFContentByte addCircle(float cx, float cy, float r) throws IOException {
    return this;
  }
  PDFContentByte addOval(RectF rxy) throws IOException {
    return this;
  }
  PDFContentByte addArc(RectF rxy, float sta, float et) throws IOException {
    return this;
  }
  PDFContentByte addRect(RectF r) throws IOException {
    return this;
  }
}
