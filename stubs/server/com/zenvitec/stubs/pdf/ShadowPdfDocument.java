/*
 * Stand-in for the host's PDF writer (Skia's PDF backend) behind android.graphics.pdf.PdfDocument,
 * which the Robolectric host lacks: the note's PDF export (nt.NtPrintPDF_19) draws each page on the
 * canvas that PdfDocument.startPage gives and writes the document with writeTo. Here each page's
 * canvas draws into a white bitmap of the page's content area (the host's native canvas, so it
 * needs native graphics), and writeTo puts it as a JPEG image in that area of a page of the size.
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
 */
package com.zenvitec.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	/** the pages of each open document: finished ones, then the one being drawn. */
	private static final Map<Long, List<Page>> s_documents = new HashMap<Long, List<Page>>();
	private static long s_lastHandle = 0;

	/** a page: its size, and the bitmap its content area is drawn into. */
	private static class Page {
		int width, height, left, top;
		Bitmap content;
	}

	@Implementation
	protected long nativeCreateDocument() {
		synchronized (s_documents) {
			s_documents.put(++s_lastHandle, new ArrayList<Page>());
			return s_lastHandle;
		}
	}

	@Implementation
	protected static long nativeStartPage(long document, int pageWidth, int pageHeight, int contentLeft, int contentTop, int contentRight, int contentBottom) {
		Page page = new Page();
		page.width = pageWidth;
		page.height = pageHeight;
		page.left = contentLeft;
		page.top = contentTop;
		page.content = Bitmap.createBitmap(contentRight - contentLeft, contentBottom - contentTop, Bitmap.Config.ARGB_8888);
		page.content.eraseColor(Color.WHITE);
		synchronized (s_documents) {
			s_documents.get(document).add(page);
		}
		// a canvas of its own on the bitmap; the PdfCanvas made from it releases it
		return (Long) ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, page.content.getNativeInstance()));
	}

	/**
	 * The body is empty here. In Android, finishing a page ends that page's drawing on the native
	 * Skia document. In this stub each page's bitmap just stays in the document's list, so writeTo
	 * can still read and encode it, and close recycles it.
	 */
	@Implementation
	protected void nativeFinishPage(long document) {
	}

	@Implementation
	protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
		List<Page> pages;
		synchronized (s_documents) {
			pages = new ArrayList<Page>(s_documents.get(document));
		}
		// objects: 1 catalog, 2 page tree, then per page: page, content, image
		Pdf pdf = new Pdf(out);
		pdf.header();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
		pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
		pdf.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			int w = page.content.getWidth(), h = page.content.getHeight(), n = 3 + i * 3;
			pdf.object(n, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height + "] /Resources << /XObject << /Im0 "
					+ (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>");
			// PDF's y axis goes up from the page's bottom edge
			String place = "q " + w + " 0 0 " + h + " " + page.left + " " + (page.height - page.top - h) + " cm /Im0 Do Q";
			pdf.stream(n + 1, "", place.getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// The image is encoded as JPEG at quality 90, which is lossy. Text and lines in the
			// exported file therefore come out as compressed pixels. Android's PdfDocument instead
			// records the canvas calls as vector PDF content.
			page.content.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			pdf.stream(n + 2, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode ", jpeg.toByteArray());
		}
		pdf.trailer(2 + pages.size() * 3);
		out.flush();
	}

	@Implementation
	protected void nativeClose(long document) {
		synchronized (s_documents) {
			for (Page page : s_documents.remove(document)) page.content.recycle();
		}
	}

	/** A PDF file written object by object, with its cross-reference table. */
	private static class Pdf {
		private final OutputStream m_out;
		private final Map<Integer, Long> m_offsets = new HashMap<Integer, Long>();
		private long m_written = 0;

		Pdf(OutputStream out) {
			m_out = out;
		}

		private void write(byte[] bytes) throws IOException {
			m_out.write(bytes);
			m_written += bytes.length;
		}

		private void write(String text) throws IOException {
			write(text.getBytes(StandardCharsets.ISO_8859_1));
		}

		void header() throws IOException {
			write("%PDF-1.4\n");
		}

		void object(int number, String body) throws IOException {
			m_offsets.put(number, m_written);
			write(number + " 0 obj\n" + body + "\nendobj\n");
		}

		void stream(int number, String dictionary, byte[] data) throws IOException {
			m_offsets.put(number, m_written);
			write(number + " 0 obj\n<< " + dictionary + "/Length " + data.length + " >>\nstream\n");
			write(data);
			write("\nendstream\nendobj\n");
		}

		void trailer(int lastObject) throws IOException {
			long xref = m_written;
			StringBuilder table = new StringBuilder("xref\n0 " + (lastObject + 1) + "\n0000000000 65535 f \n");
			for (int i = 1; i <= lastObject; i++) table.append(String.format("%010d 00000 n \n", m_offsets.get(i)));
			write(table + "trailer\n<< /Size " + (lastObject + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		}
	}
}
