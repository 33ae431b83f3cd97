/*
 * Creates PDFDocument objects from a path, a File or a ParcelFileDescriptor, each form passing on
 * to the next, with one shared instance handed out by getInstance.
 */
package com.zenvitec.df.sprite.pdf;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class PDFToolkit {
  private static final String TAG = "PDFToolkit";
  private static PDFToolkit singleton;
  
  static PDFToolkit getInstance() {
    if (singleton == null) singleton = new PDFToolkit();
    return singleton;
  }

  // ::NOTICE:: The Foxit memory methods are dummies. 
  
  public boolean InitFoxitFixedMemory(int initMemSize) {
    return true;
  }
  
  public boolean DestroyFoxitFixedMemory() {
	    return true;
  }
  
  /**
   * A non-empty password is only warned about, and the file opens without it. An open failure is
   * logged and yields null, so callers must check the result.
   */
  public PDFDocument createDocument(String path, String pwd) {
	if (pwd != null && pwd.length() > 0) {
	  Log.w(TAG, "PdfRenderer is not supported password");
	}
    PDFDocument doc = null;
    try {
      File fin = new File(path);
      doc = createDocument(fin);
    }
    catch (IOException e) {
      Log.e(TAG, "e=" + e);
    }
    return doc;
  }

  public PDFDocument createDocument(File file) throws IOException {
    // The read-only descriptor is owned by the returned PDFDocument, which closes it in close.
    ParcelFileDescriptor desc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    return createDocument(desc);
  }
  
  public PDFDocument createDocument(ParcelFileDescriptor pfd) throws IOException {
    return new PDFDocument(pfd);
  }
}
