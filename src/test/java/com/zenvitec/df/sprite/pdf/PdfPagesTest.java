package com.zenvitec.df.sprite.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** PDF pages (import and the PDF unit): a PDF is read through PDFReader one page at a time. */
@RunWith(RobolectricTestRunner.class)
public class PdfPagesTest {

    /** A two-page PDF: 200x300 and 400x100 points. */
    private static File twoPagePdf() throws Exception {
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 100] >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        File file = File.createTempFile("pages", ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    @Test
    public void onlyOnePageIsOpenAndAClosedPageReopensToRender() throws Exception {
        PDFDocument doc = new PDFReader().createDocument(twoPagePdf().getPath(), null);
        PDFPage first = doc.getPage(0);
        assertSame(first, doc.getPage(0));

        PDFPage second = doc.getPage(1);
        assertFalse(first.isOpened());
        first.renderToBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), 0, new Matrix());
        assertTrue(first.isOpened());
        assertFalse(second.isOpened());
        doc.close();
    }

    @Test
    public void aClonedPathIsEditedApartFromItsOriginal() {
        com.zenvitec.df.sprite.Path original = new com.zenvitec.df.sprite.Path();
        original.moveTo(0, 0);
        original.lineTo(10, 10);
        com.zenvitec.df.sprite.Path copy = (com.zenvitec.df.sprite.Path) original.clone();
        copy.lineTo(100, 100);
        assertEquals(10.5f, original.getBounds().right, 0.01f); // grown by half the 1-wide stroke
        assertEquals(100.5f, copy.getBounds().right, 0.01f);
    }
}
