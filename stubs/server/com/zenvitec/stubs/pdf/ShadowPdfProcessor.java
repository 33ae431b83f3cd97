/*
 * Stand-in for pdfium behind android.graphics.pdf.PdfRenderer (its hidden PdfProcessor), which
 * the Robolectric host lacks: df.sprite.pdf opens PDFs through PdfRenderer. The page count and
 * each page's size (MediaBox, inherited down the page tree, turned by /Rotate) are read from the
 * file; object streams are inflated. Pages render blank: the bitmap is left as the caller gave it.
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
 */
package com.zenvitec.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

	/** width and height of each page, in points, in page-tree order. */
	private final List<int[]> m_pages = new ArrayList<int[]>();

	/**
	 * The LoadParams argument is never read. PdfRenderer hands its password to pdfium to open a
	 * protected file, but here a password changes nothing, and the file is always parsed as plain
	 * text.
	 */
	@Implementation
	protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
		FileInputStream in = new FileInputStream(input.getFileDescriptor());
		FileChannel channel = in.getChannel();
		channel.position(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
		String pdf = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);

		Map<String, String> objects = new HashMap<String, String>();
		for (Matcher m = OBJ.matcher(pdf); m.find(); ) {
			objects.put(m.group(1), m.group(2));
			if (m.group(2).matches("(?s).*/Type\\s*/ObjStm\\b.*")) readObjectStream(m.group(2), objects);
		}
		String root = find(pdf, "/Root\\s+(\\d+)\\s+\\d+\\s+R");
		String pages = root == null ? null : find(objects.get(root), "/Pages\\s+(\\d+)\\s+\\d+\\s+R");
		if (pages == null) throw new IOException("file not in pdf format or corrupted");
		addPages(objects, pages, null, 0);
		if (m_pages.isEmpty()) throw new IOException("file not in pdf format or corrupted");
	}

	/** Walks the page tree in /Kids order; MediaBox and Rotate are inherited from the parents. */
	private void addPages(Map<String, String> objects, String id, float[] box, int rotate) {
		String dict = objects.get(id);
		if (dict == null) return;
		String b = find(dict, "/MediaBox\\s*\\[([^\\]]*)\\]");
		if (b != null) {
			String[] v = b.trim().split("\\s+");
			box = new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]) };
		}
		String r = find(dict, "/Rotate\\s+(-?\\d+)");
		if (r != null) rotate = Integer.parseInt(r);
		String kids = find(dict, "/Kids\\s*\\[([^\\]]*)\\]");
		if (kids != null) {
			for (Matcher m = REF.matcher(kids); m.find(); ) addPages(objects, m.group(1), box, rotate);
		} else if (box != null) {
			int w = Math.round(Math.abs(box[2] - box[0])), h = Math.round(Math.abs(box[3] - box[1]));
			m_pages.add(rotate % 180 == 0 ? new int[] { w, h } : new int[] { h, w });
		}
	}

	/** Adds the objects packed in a /FlateDecode object stream (its header: "id offset" pairs). */
	private static void readObjectStream(String obj, Map<String, String> objects) {
		int start = obj.indexOf("stream"), end = obj.lastIndexOf("endstream");
		String first = find(obj, "/First\\s+(\\d+)");
		if (start < 0 || end < 0 || first == null || !obj.contains("/FlateDecode")) return;
		start += obj.startsWith("\r\n", start + 6) ? 8 : 7;
		try {
			byte[] raw = obj.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
			String data = new String(new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.ISO_8859_1);
			int base = Integer.parseInt(first);
			String[] head = data.substring(0, base).trim().split("\\s+");
			for (int i = 0; i + 1 < head.length; i += 2) {
				int from = base + Integer.parseInt(head[i + 1]);
				int to = i + 3 < head.length ? base + Integer.parseInt(head[i + 3]) : data.length();
				objects.put(head[i], data.substring(from, to));
			}
		} catch (Exception e) {
			// a stream that does not inflate holds no pages we can read
		}
	}

	/** The last match's first group (a later update of a PDF comes after the first), or null. */
	private static String find(String text, String regex) {
		if (text == null) return null;
		String found = null;
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); ) found = m.group(1);
		return found;
	}

	@Implementation
	protected int getNumPages() {
		return m_pages.size();
	}

	@Implementation
	protected int getPageWidth(int pageNum) {
		return m_pages.get(pageNum)[0];
	}

	@Implementation
	protected int getPageHeight(int pageNum) {
		return m_pages.get(pageNum)[1];
	}

	@Implementation
	protected void retainPage(int pageNum) {
		// pdfium loads the page here; the stand-in read every page's size in create()
	}

	@Implementation
	protected void releasePage(int pageNum) {
		// nothing was loaded for the page
	}

	@Implementation
	protected void renderPage(int pageNum, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
		// blank page: the bitmap keeps what the caller filled it with
	}

	@Implementation
	protected void ensurePdfDestroyed() {
		m_pages.clear();
	}
}
