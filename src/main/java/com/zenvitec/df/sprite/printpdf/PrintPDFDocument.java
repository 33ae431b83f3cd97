/*
 * Writes a PDF file in one pass to a single PDFContentByte stream. beginDocument reserves object
 * IDs for the info, catalog and page-tree objects and writes the header. Each beginPage/endPage
 * pair wraps a page's content stream, whose drawing comes from the Context that getContext
 * returns. endDocument then writes the page tree, catalog, info, cross-reference table and
 * trailer. Object IDs are 1-based and allocated on demand, each reserving an xref slot that
 * _objstart fills with the offset where the object begins, so the xref table can only be written
 * after every object.
 */
package com.zenvitec.df.sprite.printpdf;

import com.zenvitec.df.sprite.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PDFドキュメント
 */
public class PrintPDFDocument {

	// 日付フォーマット
    private final static DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

	// PDFバイナリマーカー
	private static final byte HEADER12[] = new byte[]{
			(byte)0x25, (byte)0xC4, (byte)0xE5, (byte)0xF2, (byte)0xE5, (byte)0xEB,
			(byte)0xA7, (byte)0xF3, (byte)0xA0, (byte)0xD0, (byte)0xC4, (byte)0xC6
		};

	// ドキュメント設定
	private PDFContentByte cb;

	// inner object ID
	private int innerobjid = 0;
	/**
	 * Slot objnum - 1 holds the byte offset of object objnum, and stays -1 until that object is
	 * written.
	 */
	private List<Long> xref = new ArrayList<Long>();

	// alpha dictionary
	private int alphadicid = 0;
	/**
	 * Distinct opacity values; entry i is named /Gs(i+1) in each page's resources.
	 */
	private List<Float> alphadic = new ArrayList<Float>();
	
	// cross reference table
	private long offsetxref = 0;

	// document information object ID
	private int objidInfo = 0;

	// document catalog object ID
	private int objidRoot = 0;

	// page collection object ID
	private int objidPages = 0;

	// page info object list
	private List<PrintPDFPage> kidspages = new ArrayList<PrintPDFPage>();

	/** PDFの作成日 */
	private Date creationDate = new Date();

	/** PDFの更新日 */
	private Date modificationDate = new Date();
	
	/** コンストラクタ */
	PrintPDFDocument(PDFContentByte cb)
	{
		this.cb = cb;
	}
	
	/** コンストラクタ */
	public PrintPDFDocument(OutputStream out)
	{
		this(new PDFContentByte(out));
	}
	
	/** コンテンツバイトにアクセスする */
	public PDFContentByte contents()
	{
		return cb;
	}

	/** PDFの作成日 */
	public void setCreationDate(Date creationDate) {
	    this.creationDate = creationDate;
	}

	/** PDFの作成日 */
	public Date getCreationDate() {
	    return creationDate;
	}

	/** PDFの更新日 */
	public void setModificationDate(Date modificationDate) {
	    this.modificationDate = modificationDate;
	}

	/** PDFの更新日 */
	public Date getModificationDate() {
		return modificationDate;
	}
	
	/** ドキュメントの開始 */
	public void beginDocument() throws IOException {
		// Must run before beginPage: a page records objidPages as its parent, and that stays 0
		// until initPDFSave assigns IDs 1, 2 and 3.
		initPDFSave();
		savePDFHeader();
	}

	/** ドキュメントの終了 */
	public void endDocument() throws IOException {
		// All pages must be ended first, since the page tree lists each page id set in endPage;
		// the xref must follow every object, and the trailer must follow the xref, whose offset it
		// reports.
		savePDFPageSInformation();
		savePDFDocumentCatalog();
		savePDFDocumentInformation();
		savePDFCrossReferenceTable();
		savePDFTrailer();
	}
	
	// PDF セーブ初期処理
	private void initPDFSave()
	{
		// PDF保存時に使う定数の先読みID(inner)を確定させる
		// ここで取り扱う情報以外でも、
		// PDF保存時のIDを取得処理で確定させたい情報があれば
		// このメソッドないでIDの取得を行うこと
		// document informatino object ID
		objidInfo = allocInnerObjectID();

		// document catalog object ID
		objidRoot = allocInnerObjectID();

		// page collection object ID
		objidPages = allocInnerObjectID();
	}

	// PDFのヘッダ情報を保存する
	private void savePDFHeader() throws IOException
	{
		cb.s("%PDF-1.3").LF()
			.ba(HEADER12).LF();
	}

	// PDFの情報を保存する
	private void savePDFDocumentInformation() throws IOException
	{
		boolean same = false;

		// Producer and dates are written as separate indirect objects and referenced from the info
		// dictionary.
		int ixproducer = allocInnerObjectID();
		_objstart(ixproducer);
		cb.s("(NoteAnytime PDFSaver1.0)").LF();
		_objend();

        Date cd = getCreationDate();
        Date md = getModificationDate();
		same = cd.equals(md);

		int ixcreationdate = allocInnerObjectID();
		_objstart(ixcreationdate);
		// fmt gives 14 digits from year to second, so the value is D: followed by those digits and
		// the suffix Z00'00'.
		cb
			.s("(D:")
			.s(fmt.format(cd))
			.s("Z00'00')")
			.LF();
		_objend();

		// Equal creation and modification dates share one object.
		int ixmoddate = ixcreationdate;
		if (same == false) {
			ixmoddate = allocInnerObjectID();
			_objstart(ixmoddate);
			cb
				.s("(D:")
				.s(fmt.format(md))
				.s("Z00'00')")
				.LF();
			_objend();
		}
		
		_objstart(objidInfo);
			cb
				.s("<<").SP()
				.s("/Producer").SP().objref(ixproducer).SP()
				.s("/CreationDate").SP().objref(ixcreationdate).SP()
				.s("/ModDate").SP().objref(ixmoddate).SP()
				.s(">>").LF();
		_objend();
	}

	// PDFのドキュメントカタログを保存する
	private void savePDFDocumentCatalog() throws IOException
	{
		_objstart(objidRoot);
			cb
				.s("<<").SP()
				.s("/Type").SP()
				.s("/Catalog").SP()
				.s("/Pages").SP().objref(objidPages).SP()
				.s(">>").LF();
		_objend();
	}
	
	// PDFのページコレクションを保存する
	private void savePDFPageSInformation() throws IOException
	{
		int n = this.kidspages.size();
		_objstart(objidPages);
			cb.s("<<").SP()
			      .s("/Type");
			int mediaBoxWidth = 595;
			int mediaBoxHeight = 842;
	        cb.s("/Pages")
	          .SP()
	          .mediaBox(0, 0, mediaBoxWidth, mediaBoxHeight)
	          .SP()
			  .s("/Count").SP().i(n).SP()
			  .s("/Kids");
		// /Count and /Kids must agree: n pages give n references, each id set by endPage.
		cb.b('[');
		for (int i = 0; i < n; i++) {
			cb.SP().objref(kidspages.get(i).id).SP();
		}
		cb.b(']').SP();
			cb.s(">>").LF();
		_objend();
	}

	// クロスリファレンスを保存する
	private void savePDFCrossReferenceTable() throws IOException
	{
		// Captured before anything is written, so startxref in the trailer points at the xref
		// keyword.
		offsetxref = cb.offset;
		
		// The subsection starts at 0 and covers every allocated ID plus free entry 0; with 9
		// allocated IDs the header is 0 10, followed by the free head entry with generation 65535.
		cb
			.s("xref").LF()
			.s("0 ").i(getInnerObjectID() + 1).LF()
			.s(String.format(Locale.ENGLISH, "%010d", 0))
			.SP()
			.s(String.format(Locale.ENGLISH, "%5d", 65535))
				.s(" f ").LF();
		
			int objcount = getInnerObjectID();
			// Each line holds a 10-digit offset, generation 00000 and the in-use flag n, in ID
			// order from 1.
			for (int i = 0; i < objcount; i++) {
				cb.s(String.format(Locale.ENGLISH, "%010d", xref.get(i)));
				cb.s(" 00000")
					.s(" n ").LF();
			}
	}

	// PDFトレイラーを保存する
	private void savePDFTrailer() throws IOException
	{
		String strfileid = "81b14aafa313db63dbd6f981e49f94f4";
		// /Size matches the xref entry count, including entry 0.
		cb.s("trailer")
			.LF()
			.s("<<").SP()
			.s("/Size").SP().i(getInnerObjectID() + 1).SP()
			.s("/Root").SP().objref(objidRoot).SP()
			.s("/Info").SP().objref(objidInfo).SP()
			.s("/ID").SP().b('[').SP()
				.b('<').s(strfileid).b('>').LF()
				.b('<').s(strfileid).b('>').SP()
			.b(']').SP()
			.s(">>").LF()
			;
		cb.s("startxref")
			.LF()
			.l(offsetxref)
			.LF()
			.s("%%EOF")
			.LF();
	}

	/**
	 * ページの開始
	 * @throws IOException
	 */
	public PrintPDFPage beginPage(int index, float width, float height) throws IOException {
		// The page's own id is allocated only in endPage, after its content objects.
		PrintPDFPage pagedata = new PrintPDFPage(index, objidPages, width, height);
		kidspages.add(pagedata);
		// /Length is written as an indirect reference because the stream size is unknown until
		// endPage.
		pagedata.objidContents = allocInnerObjectID();
		pagedata.objidContentsLength = allocInnerObjectID();
		pagedata.objidResource = allocInnerObjectID();
		{
			// コンテントの開始
			_objstart(pagedata.objidContents);
			cb
				.s("<<").SP()
					.s("/Length").SP().objref(pagedata.objidContentsLength).SP()
					.s(">>").LF()
				.s("stream").LF()
				;
			// Offset of the first stream byte; everything written through contents() until endPage
			// counts toward the length.
			pagedata.beginning = cb.offset;
		}
		return pagedata;
	}

	/**
	 * ページの終了
	 * @throws IOException
	 */
	public void endPage(PrintPDFPage pagedata) throws IOException {
		int contentslen = -1;
		{
			long edoffset = cb.offset;
			// Measured before the trailing LF and endstream, which are outside the stream data;
			// beginning 1000 and offset 1250 give 250.
			contentslen = (int)(edoffset - pagedata.beginning);
			// コンテントの終了
			cb.LF()
				.s("endstream").LF();
			_objend();
		}
		
		// コンテントオブジェクトに書き込まれたストリームのサイズを取得して
		// 、あとから、
		// 保存しておいたコンテント辞書の「length」へのオブジェクト参照に
		// その値を設定する。
		saveContentsLength(pagedata.objidContentsLength, contentslen);
		{
			// ページ本体の辞書
			pagedata.id = allocInnerObjectID();
			_objstart(pagedata.id);
				cb.s("<<").SP()
				  .s("/Type").SP()
				  .s("/Page").SP()
				  .s("/Parent").SP().objref(pagedata.parentobjid).SP()
				  .s("/Resources").SP().objref(pagedata.objidResource).SP()				
				  .s("/Contents").SP().objref(pagedata.objidContents).SP()
				  .mediaBox(0, 0, (int)pagedata.width, (int)pagedata.height)
				  .s(">>").LF();
			_objend();
		}
		
		// Resources are written last, so alpha dictionaries allocated while drawing this page are
		// included.
		savePDFGraphicResource(pagedata);
	}

	private void savePDFGraphicResource(final PrintPDFPage page) throws IOException {
		List<Integer> alphaobjid = new ArrayList<Integer>();

		_objstart(page.objidResource);
		cb.s("<<").SP();
		cb.s("/ProcSet").SP();
		cb.s("[ /PDF ]").SP();
			// Lists every opacity registered so far in the document, not only those of this page,
			// and allocates fresh object IDs for them on each page.
			if (alphadicid != 0) {
				// alpha dictionary
				cb.s("/ExtGState").SP()
					.s("<<").SP();
				for (int i = 0; i < alphadicid; ++i) {
					alphaobjid.add(allocInnerObjectID());
					cb.s("/Gs").i(i + 1).SP().objref(alphaobjid.get(i)).SP();
				}
			cb.s(">>").SP();
		}
		cb.s(">>").LF();
		_objend();

		// Fills the IDs allocated above, in the same order, after the resource dictionary is
		// closed, because PDF indirect objects cannot nest.
		for (int i = 0; i < alphadicid; ++i) {
			_objstart(alphaobjid.get(i));
			cb.s("<<").SP();
			cb.s("/Type /ExtGState /CA").SP().fmt2(alphadic.get(i)).SP();
			cb.s(">>").LF();
			_objend();
		}
	}
	
	// contentsオブジェクトの長さを記実書き込みする
	private void saveContentsLength(int id, int len)
		throws IOException
	{
		// The length object follows the stream it measures, which works because the stream refers
		// to it indirectly.
		_objstart(id);
			cb.i(len).LF();
		_objend();
	}

	/** PDF出力 コンテンツ開始 */
	private PDFContentByte _objstart(int objnum) throws IOException {
		// Records where the object starts; objnum must come from allocInnerObjectID, or xref.set
		// throws IndexOutOfBoundsException.
		xref.set(objnum - 1, cb.offset);
		return cb.objstart(objnum);
	}

	/** PDF出力 コンテンツ終了 */
	private PDFContentByte _objend() throws IOException {
		return cb.objend();
	}
	
	// PDF保存用の内部オブジェクトID
	private int allocInnerObjectID()
	{
		xref.add(Long.valueOf(-1));	// 仮の値。_objstart で実際のオフセットに置き換える
		// Pre-increment makes IDs start at 1, so ID n uses slot n - 1.
		return ++innerobjid;
	}

	int allocAlphaDictionaryID(float alpha)
	{
		int ret = -1;

		// すでに追加済みか?
		for (int i = 0; i < alphadicid; ++i) {
			// Compares exact float values and returns the earlier 1-based number; calls with 0.5,
			// 0.3, 0.5 return 1, 2, 1.
			if (alphadic.get(i) == alpha) {
				ret = i + 1;
				break;
			}
		}
		
		// 未追加
		if (ret == -1) {
			alphadic.add(alpha);
			ret = ++alphadicid;
		}
		
		return ret;
	}
	
	/** 内部オブジェクトIDと同じ*/
	private int getInnerObjectID()
	{
		return innerobjid;
	}

	/** PDF 用のコンテクストを返す */
	public Context getContext(PrintPDFPage ppp)
	{
		// Each call builds a new context sized to the page, with its own transform and clip stack.
		return new PDFContext(this, ppp.width, ppp.height);
	}
}
