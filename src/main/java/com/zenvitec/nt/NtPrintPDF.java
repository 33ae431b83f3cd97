/*
 * Writes every page of a document's main sheet into one PDF file and returns that file, or null
 * when writing fails. It also reports whether printing is available, and passes page-subset export
 * and printing on to NtPrintPDF_19.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.printpdf.PrintPDFDocument;
import com.zenvitec.df.sprite.printpdf.PrintPDFPage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public final class NtPrintPDF {
    private static final String TAG = "NtPrintPDF";
    public static final int CURRENT_PAGE = -1;
    
    public static File export(NtDocument document, File folder) {
        // The file is named from the document's file-name title plus ".pdf" and placed directly
        // inside folder.
        String filename = String.format(Locale.US, "%s.pdf", document.getDocumentTitleForFileName());
        File result = new File(folder, filename);
        
        Log.d(TAG, "file="+result);
		try {
            // OutputStreamの準備
            OutputStream os = new BufferedOutputStream(new FileOutputStream(result));
            
            // 書き出し処理
            PrintPDFDocument doc = new PrintPDFDocument(os);
            // beginDocument comes before the first page and endDocument after the last, and every
            // page is framed by its own beginPage and endPage.
            doc.beginDocument();
            {
                // 各ページの情報を出力
                NtNoteController note = document.getMainSheet();
                int numberOfPages = note.getNumberOfPages();
                for(int i=0; i<numberOfPages; ++i) {
                    NtPageController page = note.getPage(i);
                    float w = page.getPaperWidth();
                    float h = page.getPaperHeight();
                    
                    // Each PDF page takes the page's paper width and height, and the page's sprite
                    // paints straight into that page's drawing context.
                    PrintPDFPage pg = doc.beginPage(i, w, h);
                    Sprite sprite = page.getSprite();
                    sprite.paint(doc.getContext(pg));
                    doc.endPage(pg);
                }
            }
            doc.endDocument();
            
            // OutputStreamのクローズ
            os.close();
        } catch (IOException e) {
            // 不正なFileが渡されたなど
        	Path.setDirect(true);
            // On IOException the Path direct flag is set and null is returned instead of the file.
            result = null;
        }
		return result;
	}
    
    public static boolean canPrint() {
        // Printingが利用できるかを調べる
        return CmUtils.checkOsVersion(Build.VERSION_CODES.KITKAT);
    }
    
    public static File export2(NtDocument doc, File dir, int[] pageIndices) {
        // Export of the chosen page indices, like printing below, is done entirely by
        // NtPrintPDF_19.
        return NtPrintPDF_19.export2(doc, dir, pageIndices);
    }
    
    public static void print(Context context, NtDocument doc) {
        NtPrintPDF_19.print(context, doc);
    }
}
