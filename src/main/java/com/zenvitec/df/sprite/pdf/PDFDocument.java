/*
 * Opens a PDF for reading through Android's PdfRenderer and hands out PDFPage objects one at a
 * time, since PdfRenderer allows only one open page. currentPage is state shared with PDFPage:
 * getPage and reopenFromPage close it before opening another, and closeFromPage clears it.
 */
package com.zenvitec.df.sprite.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class PDFDocument {
  private static final String TAG = "PDFDocument";
  
  private PdfRenderer pdfRenderer;
  private ParcelFileDescriptor fileDescriptor;
  private PDFPage currentPage;
  
  PDFDocument(ParcelFileDescriptor pfd) throws IOException {
    fileDescriptor = pfd;
    pdfRenderer = new PdfRenderer(pfd);
  }
  
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }
  
  /**
   * Closes the page, then the renderer, then the descriptor, nulling each so that a repeat call,
   * such as the one from finalize, does nothing; a failed descriptor close is only logged.
   */
  public void close() {
    if (currentPage != null) {
      currentPage.internalClose();
      currentPage = null;
    }
    
    if (pdfRenderer != null) {
      pdfRenderer.close();
      pdfRenderer = null;
    }
    
    if (fileDescriptor != null) {
      try {
        fileDescriptor.close();
        fileDescriptor = null;
      }
      catch (IOException e) {
        Log.e(TAG, "e=" + e);
      }
    }
  }
  
  void closeFromPage(PDFPage page) {
    page.internalClose();
    if (currentPage == page) currentPage = null;
  }
  
  PdfRenderer.Page reopenFromPage(PDFPage page, int index) {
    if (currentPage != null) {
      currentPage.internalClose();
      currentPage = null;
    }
    PdfRenderer.Page prender = pdfRenderer.openPage(index);
    currentPage = page;
    return prender;
  }
  
  public boolean isOpened() {
    return pdfRenderer != null;
  }
  
  public int size() {
    return pdfRenderer.getPageCount();
  }
  
  /**
   * Asking again for the same index returns the same object. getPage(3) after getPage(2) closes
   * page 2's renderer, so that PDFPage reopens on its next render.
   */
  public PDFPage getPage(int index) {
    if (currentPage != null) {
      if (currentPage.getIndex() == index) return currentPage;
      currentPage.internalClose();
      currentPage = null;
    }
    
    PdfRenderer.Page prender = pdfRenderer.openPage(index);
    currentPage = new PDFPage(this, index, prender);
    return currentPage;
  }
  
  public String toString() {
    int n = size();
    return "{PDFDocument n=" + n + "}";
  }
}
