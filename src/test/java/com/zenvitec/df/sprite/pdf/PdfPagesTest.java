/*
 * Builds a two-page PDF by hand and checks that the reader caches one page object per index, keeps
 * only one page open at a time, and reopens a closed page when it is rendered. Two tests print a
 * single 100x100 page through PrintPDFDocument and search the output text for the operators that a
 * quadratic stroke and a rectangle clip produce. The last test checks that a cloned sprite Path
 * takes new segments without changing its original.
 */
package com.zenvitec.df.sprite.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zenvitec.df.sprite.Context;
import com.zenvitec.df.sprite.printpdf.PrintPDFDocument;
import com.zenvitec.df.sprite.printpdf.PrintPDFPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** PDF pages (import and the PDF unit): a PDF is read through PDFReader one page at a time. */
@RunWith(RobolectricTestRunner.class)
public class PdfPagesTest {

    /** A two-page PDF: 200x300 and 400x100 points. */
    private static File twoPagePdf() throws Exception {
        // Objects are numbered by array position plus one, so the Kids entries 3 and 4 are the two
        // page dictionaries.
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 100] >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The subsection "0 5" covers the free object 0 and the four objects; each entry is
        // exactly 20 bytes, which is why the format ends in a space and a newline.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // The offset is taken before the object is appended, so it points at "N 0 obj"; the
            // first object sits after the 9-character header, giving "0000000009 00000 n ".
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // startxref must hold the byte offset of the "xref" keyword, which begins right after the
        // last object.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        File file = File.createTempFile("pages", ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 writes one byte per char, so the char offsets in the xref table are also
            // byte offsets.
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    @Test
    public void onlyOnePageIsOpenAndAClosedPageReopensToRender() throws Exception {
        PDFDocument doc = new PDFReader().createDocument(twoPagePdf().getPath(), null);
        PDFPage first = doc.getPage(0);
        assertSame(first, doc.getPage(0));

        // Opening page 1 closes page 0, but page 0 keeps its object, as the isOpened check on
        // first shows.
        PDFPage second = doc.getPage(1);
        assertFalse(first.isOpened());
        // Rendering a closed page opens it again, which in turn closes the second page.
        first.renderToBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), 0, new Matrix());
        assertTrue(first.isOpened());
        assertFalse(second.isOpened());
        doc.close();
    }

    /** The PDF printed from one 100x100 page drawn by draw. */
    private static String printedPage(Consumer<Context> draw) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintPDFDocument doc = new PrintPDFDocument(out);
        doc.beginDocument();
        PrintPDFPage page = doc.beginPage(0, 100, 100);
        // The context belongs to the page, so it is fetched between beginPage and endPage.
        draw.accept(doc.getContext(page));
        doc.endPage(page);
        doc.endDocument();
        // Each byte becomes one char, so indexOf finds the operators exactly as they were written.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A stroke from (0,0) to (90,0) bending towards the control point (30,60). */
    private static com.zenvitec.cm.share.Path quadratic() {
        com.zenvitec.cm.share.Path path = new com.zenvitec.cm.share.Path.Indirect();
        path.moveTo(0, 0);
        path.quadTo(30, 60, 90, 0);
        return path;
    }

    private static Paint stroke() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    @Test
    public void aQuadraticCurveIsPrintedAsItsCubic() throws Exception {
        // From P0 (0,0), Q (30,60) and P2 (90,0): c1 = P0 + 2/3(Q-P0) = (20,40), and c2 = P2 +
        // 2/3(Q-P2) = (90-40, 0+40) = (50,40).
        String pdf = printedPage(ctx -> ctx.drawPath(quadratic(), stroke()));
        // the cubic's control points lie two thirds of the way from each end to (30,60)
        assertTrue(pdf, pdf.contains("20.00000 40.00000 50.00000 40.00000 90.00000 0.00000 c"));
    }

    @Test
    public void aClipRectangleClipsThePrintedDrawing() throws Exception {
        String pdf = printedPage(ctx -> {
            ctx.save();
            ctx.clipRect(new RectF(10, 10, 50, 50));
            ctx.drawPath(quadratic(), stroke());
            ctx.restore();
        });
        // in PDF space (y up from the page's foot) the clip is x 10..50, y 50..90
        int clip = pdf.indexOf("10.00 50.00 40.00 40.00 re W n");
        // The clip rectangle must come before the stroke operator, or the stroke would be drawn
        // unclipped; its PDF y is 100 - 50 = 50, and its width and height are both 40.
        assertTrue(pdf, clip >= 0 && clip < pdf.indexOf(" S "));
    }

    @Test
    public void aClonedPathIsEditedApartFromItsOriginal() {
        com.zenvitec.df.sprite.Path original = new com.zenvitec.df.sprite.Path();
        original.moveTo(0, 0);
        original.lineTo(10, 10);
        // clone returns Object, so it is cast back to the sprite Path.
        com.zenvitec.df.sprite.Path copy = (com.zenvitec.df.sprite.Path) original.clone();
        copy.lineTo(100, 100);
        assertEquals(10.5f, original.getBounds().right, 0.01f); // grown by half the 1-wide stroke
        // The copy's extra segment grows only the copy's bounds, so the two paths do not share
        // their segments.
        assertEquals(100.5f, copy.getBounds().right, 0.01f);
    }
}
