/*
 * Represents one page of a PDFDocument whose native renderer the owner may close when another page
 * opens. Width and height are copied at construction, so they stay valid while the page is closed,
 * and renderToBitmap reopens the page through the owner on demand.
 */
package com.zenvitec.df.sprite.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;

public class PDFPage {
  private static final String TAG = "PDFPage";
  
  private PDFDocument owner;
  private PdfRenderer.Page pageRenderer;
  private int index;
  private float width, height;
  
  PDFPage(PDFDocument owner, int index, PdfRenderer.Page rp) {
    this.owner = owner;
    this.index = index;
    pageRenderer = rp;
    width = rp.getWidth();
    height = rp.getHeight();
  }
  
  protected void finalize() throws Throwable {
    internalClose();
    owner = null;
    
    super.finalize();
  }
  
  void internalClose() {
    if (pageRenderer != null) {
      pageRenderer.close();
      pageRenderer = null;
    }
  }
  
  /**
   * Goes through the owner so that it also drops its currentPage reference to this page.
   */
  public void close() {
    owner.closeFromPage(this);
  }
  
  public int getIndex() { return index; }
  public float getWidth() { return width; }
  public float getHeight() { return height; }
  
  public PointF getSize() {
    return new PointF(width, height);
  }
  
  /**
   * The second argument is ignored. Reopening closes whichever page the owner held, and the null
   * clip draws the whole page through ctm.
   */
  public void renderToBitmap(Bitmap mBitmap, int unused, Matrix ctm) {
    if (pageRenderer == null) pageRenderer = owner.reopenFromPage(this, index);
    if (pageRenderer != null) pageRenderer.render(mBitmap, null, ctm, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
  }
  
  public boolean isOpened() {
    return pageRenderer != null;
  }
  
  public String toString() {
    return "{PDFPage isOpened=" + isOpened() + " index=" + index + " width=" + width + " height=" + height + "}";
  }
}
