/*
 * Turns the main sheet of a note document into PDF pages, either written straight to a file in a
 * folder or handed to the Android print framework. Both paths use one PrintDocumentAdapter
 * subclass: export2 builds it with a plain PdfDocument and calls its int-array write, while print
 * gives it to PrintManager, which calls onLayout (making a PrintedPdfDocument from the chosen
 * attributes and reporting the page count) before onWrite. Each page is drawn by switching it to
 * print media, adding header and footer sprites to its paper sprite and painting it scaled and
 * centred. Those changes are undone afterwards, and page indices skip the front cover when the
 * settings say not to print it.
 */
package com.zenvitec.nt;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.StageFrozenDisposer;
import com.zenvitec.df.sprite.CanvasContext;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>PDF印刷クラス（バージョン19以降）</p>
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
final public class NtPrintPDF_19
{
	/** ヘッダ／フッタ欄の高さ */
	private static final float HEADER_FOOTER_HEIGHT = 36;
	
	/**
	 * PDFファイル作成
	 * @param doc  印刷対象のノートドキュメント
	 * @param dir  PDFファイルの出力対象フォルダ
	 * @param pages  印刷範囲（開始ページ、終了ページ、開始ページ、...）。現在表示中ページの場合は -1
	 * @return  作成したPDFファイル
	 */	
	public static File export2(NtDocument doc, File dir, int[] pages)
	{
		// ノートドキュメントの印刷機能を初期化する		
		String name = doc.getDocumentTitleForFileName() + ".pdf";
		// The stream is closed only on success; if writing fails or close throws IOException the
		// method returns null, and the partly written file is left in dir.
		File f = new File(dir, name);
		try {
			// The buffer must be closed after write so that the buffered PDF bytes reach the file.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(f));			
			// This constructor makes its own PdfDocument and reads the format settings at once, so
			// write can run here without onLayout ever being called.
			AtdocPrintAdapter adapter = new AtdocPrintAdapter(doc);
			// A null pages array prints every page; otherwise it holds start/end pairs in
			// displayed page numbers, with -1 meaning the current page.
			adapter.write(pages, out);
			out.close();
			// write catches its own IOException and only sets this flag, so the flag is the sole
			// sign that writing failed on this path.
			if( adapter._writeFailed )
				f = null;
		} catch (IOException e) {
			f = null;
		}
		return f;
	}
	
	/**
	 * 印刷実行
	 * @param context  コンテキスト
	 * @param doc  印刷対象のノートドキュメント
	 */
	public static void print(Context context, NtDocument doc)
	{
		// PrintDocumentAdapter 作成
		AtdocPrintAdapter adapter = new AtdocPrintAdapter(context, doc);
		
		// カスタムサイズ用意
		NtPageController top = doc.getMainSheet().getPage(0);
		// MediaSize takes thousandths of an inch, so the first page's print size is converted as
		// if it were in points, e.g. 612 wide gives 612*1000/72 = 8500. Only page 0's size is
		// offered for the whole document.
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		builder.setMediaSize(new PrintAttributes.MediaSize("custom", "*カスタム",
														   (int)(top.getPrintWidth() * 1000 / 72), (int)(top.getPrintHeight() * 1000 / 72)));
		
		// 印刷実行
		PrintAttributes attr = builder.build();
		PrintManager pm = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		// This only starts the system print flow; the framework then calls onLayout and onWrite on
		// the adapter.
		pm.print(doc.getDocumentTitle(), adapter, attr);		
	}
	
	/**
	 * PrintDocumentAdapterの実装クラス
	 */
	private static class AtdocPrintAdapter extends PrintDocumentAdapter
	{
		Context            _context  = null;
		NtDocument         _doc      = null;
		NtNoteController   _sheet    = null;
		/**
		 * The number of pages offered for printing, i.e. the sheet's page count minus the skipped
		 * cover, if any; set by initFormatInfo.
		 */
		int                _pageCount = 0;
		/**
		 * Null until onLayout runs on the print path, and set back to null after each write.
		 */
		PdfDocument        _pdf      = null;
		int                _baseIndex = 0;     // 印刷対象の先頭ページのインデックス（表紙を印刷しない場合は 1）
		int                _basePageNo = 1;     // setPageNo に渡すページ番号の基準値（_basePageNo + index が出力されるページ番号）
		String             _headerFormat  = null;
		String             _footerFormat = null;
		NtPrintFormatter   _formatter = null;
		/**
		 * The last layout attributes, kept so that write can rebuild _pdf after a previous write
		 * has closed it.
		 */
		PrintAttributes    _attributes = null;
		/**
		 * Set only when writing the PDF throws IOException; export2 reads it after write returns.
		 */
		boolean            _writeFailed = false;
		
		/**
		 * Print-path constructor: _pdf and the format info stay unset until onLayout runs.
		 */
		public AtdocPrintAdapter(Context context, NtDocument doc) {
			_context = context;
			_doc = doc;
			_sheet = doc.getMainSheet();
		}
		
		public AtdocPrintAdapter(NtDocument doc) {
			_context = null;
			_doc = doc;
			_sheet = doc.getMainSheet();
			_pdf = new PdfDocument();
			initFormatInfo();
		}
		
		/**
		 * Runs its body once, guarded by _formatter being null, and fills the page-numbering
		 * fields that all the other methods depend on.
		 */
		private void initFormatInfo()
		{
			if (_formatter == null) {
				_formatter = new NtPrintFormatter();
				_formatter.setTitle(_doc.getDocumentTitle());
				_formatter.setUpdated(_doc.getDocumentUpdateTime());

				// ＮＴ独自の情報

				NtDocumentSettings docSettings = (NtDocumentSettings)_doc.getDocumentSettingsForType("MMJNtDocumentSettings");
				
				boolean hasFrontCover = docSettings.hasFrontCover();
				boolean noFrontCoverOnPrinting = docSettings.getNoFrontCoverOnPrinting();					
				// Example with a cover, the cover not printed and 5 sheet pages: _baseIndex 1,
				// _basePageNo 1, _pageCount 4. With the cover printed: _baseIndex 0, _basePageNo 0
				// (the cover is numbered 0), _pageCount 5. In both cases the formatter's total is
				// 4.
				_baseIndex  = (hasFrontCover && noFrontCoverOnPrinting ? 1 : 0);
				_basePageNo = (!hasFrontCover || noFrontCoverOnPrinting ? 1 : 0);
				int count = _sheet.getNumberOfPages();
				_pageCount  = count - _baseIndex;
				// The total shown in headers and footers never counts the cover, even when the
				// cover is printed.
				_formatter.setPageCount(hasFrontCover ? count - 1 : count);
				
				_headerFormat = docSettings.getHeader();
				_footerFormat = docSettings.getFooter();
			}
		}
		
		/**
		 * iu_pages -> ir_pages
		 */
		private PageRange[] convertPageRange(int[] pages)
		{
			PageRange[] ranges;
			
			if( pages == null )
			{
				// すべて印刷
				ranges = new PageRange[]{ PageRange.ALL_PAGES };
			}
			else
			{
				// 印刷範囲を変換
				int count = pages.length / 2;
				ranges = new PageRange[count];
				for( int i=0; i<count; ++i )
				{
					int start = iu2ir(pages[i*2+0]);
					int end = iu2ir(pages[i*2+1]);
					ranges[i] = new PageRange(start, end);
				}
			}
			
			return ranges;
		}
		
		/**
		 * -1 maps to the current page's sheet index minus _baseIndex, e.g. current index 3 with
		 * the cover skipped gives 2; any other value has _basePageNo subtracted.
		 */
		private int iu2ir(int n)
		{
			// uiIndex -> inIndex
			return ( n == -1 ? _doc.getMainSheet().getCurrentPageIndex() - _baseIndex : n - _basePageNo );
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle extras) 
		{
			// A new PrintedPdfDocument is made on every layout pass so that it uses the latest
			// attributes; write() closes and clears _pdf, and remakes it from the saved attributes.
			_pdf = new PrintedPdfDocument(_context, newAttributes);
			_attributes = newAttributes;
			
			// The framework can cancel layout; when it does, no page count is reported.
			if( cancellationSignal.isCanceled() ) {
				callback.onLayoutCancelled();
			}
			else {
				// The print-path constructor does not read the settings, so _pageCount stays 0
				// until this call.
				initFormatInfo();
				String name = _doc.getDocumentTitleForFileName() + ".pdf";
				PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(name);
				builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
				builder.setPageCount(_pageCount);
				PrintDocumentInfo info = builder.build();
				// True tells the framework that the layout changed, so it asks for the content
				// again.
				callback.onLayoutFinished(info, true);
			}
		}
		
		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor dest, CancellationSignal cancellationSignal,
				WriteResultCallback callback) {
            // The descriptor is wrapped in a stream so that the print path and the export path
            // share one write routine.
            write(pages, new FileOutputStream(dest.getFileDescriptor()), cancellationSignal, callback);
		}
		
		void write(int[] pages, OutputStream outputStream)
		{
            write(convertPageRange(pages), outputStream, null, null);
		}
		
		void write(PageRange[] pages, OutputStream outputStream, CancellationSignal cancellationSignal,
					WriteResultCallback callback)
		{
			// After one write the document is closed and set to null; on the print path a second
			// write makes a new one from the last layout attributes.
			if( _pdf == null && _attributes != null )
				_pdf = new PrintedPdfDocument(_context, _attributes);
			// Without either a document or saved attributes there is nothing to draw into, so
			// nothing happens.
			if( _pdf == null )
				return;

			// 印刷中、ドキュメントのファイルにアクセスが発生しないようにする
			AttachmentsManager attachMan = _doc.getAttachmentManager();
			// Kept locked for the whole write; the finally block unlocks it on every exit,
			// including cancel and failure.
			attachMan.lockBitmaps();
			
	        try {
	            for( PageRange range : pages ) {
	            	int first = range.getStart();
	                int last = range.getEnd();
	                
	                // ALL_PAGES does not carry real page indices, so it is narrowed to 0 through
	                // _pageCount-1.
	                if( range.equals(PageRange.ALL_PAGES) ) {
	                	// すべて印刷
	                	first = 0;
	                	last = _pageCount - 1;
	                }

	            	for (int i = first; i <= last; ++i) {
	                    // Cancellation is checked before each page; returning here still runs the
	                    // finally block, which closes the document without writing it.
	                    if( cancellationSignal != null && cancellationSignal.isCanceled() ) {
	                        if( callback != null ) {
	                            callback.onWriteCancelled();
	                        }
	                        return;
	                    }
	                    
	                    printPage(i);
	                }
	            }
	            
	        	// The document is written in one piece only after every requested page has been
	        	// drawn.
	        	_pdf.writeTo(outputStream);

	        } catch (IOException e) {
	            _writeFailed = true;
	            if( callback != null ) {
	               callback.onWriteFailed(e.toString());
	            }
	            // Returning here skips onWriteFinished, so the callback gets exactly one result.
	            return;
	        }
	        finally {
	            // The document is closed on every exit; a later write on the print path rebuilds
	            // it from _attributes.
	            _pdf.close();
	            _pdf = null;
	            
	            attachMan.unlockBitmaps();
	        }
	        
			if( callback != null ) {
			   // Reports the requested ranges as written.
			   callback.onWriteFinished(pages);
			}
		}
		
		/**
		 * index is relative to the first printable page, so the sheet page read is _baseIndex +
		 * index.
		 */
		void printPage(int index)
		{
			// 最大で近いサイズにスケーリングを設定し、中央に配置する
			PdfDocument.Page pdfPage = null;
			NtPageController purge = null;
			ControllerContext pageContext = null;
			StageFrozenDisposer d = null;
			Sprite headerSprite = null;
			Sprite footerSprite = null;
			boolean pageClipping = false;
			
        	try {
        		// PrintScheme は実際に印刷するときだけに限定する
        		NtPageController page = _sheet.getPage(_baseIndex + index); 
        		// The page gets a temporary print-media context; turnInTemporary in the finally
        		// block undoes it.
        		pageContext = page.createControllerContext(page);
        		pageContext.mediaType = ControllerContext.MediaType.MEDIATYPE_PRINT;
				page.restoreTemporary(pageContext);
	        	// purge is set only after the restore has succeeded, so the cleanup below undoes
	        	// only what was actually done.
	        	purge = page;
	        	
	        	// ステージが凍結状態になるようにする（四角選択ハンドルの除去）
	        	// →　ページがカレントページの場合
	        	if( _sheet.getCurrentPage() == page ) {
	        		// Only the current page has its stage frozen, and the disposer is released in
	        		// the finally block.
	        		Stage stage = _sheet.getStage();	        	
	        		d = new StageFrozenDisposer(stage);
	        	}
				
				changeMediaType(page, ControllerContext.MediaType.MEDIATYPE_PRINT);
				
				Sprite paper = page.getPaperSprite();
				// The paper's clipping flag is saved here and restored after painting.
				pageClipping = paper.isClipping();

				pdfPage = startPage(index, page);
				Canvas canvas = pdfPage.getCanvas();

				// 用紙サイズ
				float paperW = page.getPaperWidth();
				float paperH = page.getPaperHeight();
				// 印刷可能領域サイズ
	        	float printW = canvas.getWidth();
	        	float printH = canvas.getHeight();

	        	// スケーリング
	        	float scale = Math.min(printW/paperW, printH/paperH);
	        	// The paper is fitted into the printable area and centred. For example, paper
	        	// 612x792 on a 500x800 canvas gives scale min(0.817, 1.010) = 0.817, dx 0 and dy
	        	// (800 - 647) / 2, about 76.5.
	        	float dx = (printW - paperW*scale) / 2;
	        	float dy = (printH - paperH*scale) / 2;
				
				CanvasContext context = new CanvasContext();
				context.setCanvas(canvas);
				context.setSize(canvas.getWidth(), canvas.getHeight());
				// The dirty rectangle is in paper coordinates and covers the whole paper, so
				// everything is repainted.
				context.setDirtyRect(new RectF(0, 0, paperW, paperH));
				Matrix m = new Matrix();
				context.getMatrix(m);
				// With preTranslate followed by preScale, a paper point x lands at dx + x*scale on
				// the canvas.
				m.preTranslate(dx, dy);
				m.preScale(scale, scale);
				context.setMatrix(m);

				if( _formatter != null )
				{
					// ヘッダ／フッタ用スプライトの準備

					float invScale = 1 / scale;
					
					// *** ヘッダの生成
					
					_formatter.setPageNo(_basePageNo + index);
					// A null result means there is no header, and no sprite is made for it.
					String headerStr = _formatter.formatHeaderFooter(_headerFormat);														
					if( headerStr != null )
					{
						headerSprite = new Sprite();

						headerSprite.getGraphics().clear();
						RectF rect = headerSprite.getGraphics().rectOfString(headerStr);
						
						// Scaling the sprite by 1/scale cancels the page scaling, so the header
						// text keeps its own size whatever the paper-to-canvas ratio.
						headerSprite.setScaleX(invScale);
						headerSprite.setScaleY(invScale);
						headerSprite.setWidth(rect.width() * invScale);
						headerSprite.setHeight(rect.height() * invScale);
						// Centres the text vertically in a 36-unit top band measured in canvas
						// units. For example, text height 12 at scale 0.5 gives y = 24 paper
						// units, which is 12 canvas units down.
						headerSprite.setY((HEADER_FOOTER_HEIGHT - rect.height()) * invScale / 2);
						headerSprite.setX((paperW - rect.width() * invScale) / 2);

						// Added to the paper so that paper.paint draws it; the finally block
						// removes it again.
						paper.addChild(headerSprite);
						headerSprite.getGraphics().drawString(0, 0, headerStr);
					}

					// *** フッタの生成
				
					String footerStr = _formatter.formatHeaderFooter(_footerFormat);
					if( footerStr != null )
					{
						footerSprite = new Sprite();

						footerSprite.getGraphics().clear();
						RectF rect = footerSprite.getGraphics().rectOfString(footerStr);
						
						footerSprite.setScaleX(invScale);
						footerSprite.setScaleY(invScale);
						footerSprite.setWidth(rect.width() * invScale);
						footerSprite.setHeight(rect.height() * invScale);
						// Centres the text in a 36-unit bottom band. For example, paper height
						// 792, text height 12 and scale 1 give y = 768, so the text spans 768 to
						// 780 around the band's centre at 774.
						footerSprite.setY(paperH - (HEADER_FOOTER_HEIGHT + rect.height()) * invScale / 2);
						footerSprite.setX((paperW - rect.width() * invScale) / 2);
						

						paper.addChild(footerSprite);
						footerSprite.getGraphics().drawString(0, 0, footerStr);
					}
				}
				
				paper.paint(context);
				
				// Switches the descendants back to normal media only when painting completes
				// without throwing.
				changeMediaType(page, ControllerContext.MediaType.MEDIATYPE_NONE);
	        }
	        finally
	        {
	        	if( pdfPage != null ) {
	        		// A started page is always finished, even if drawing threw.
	        		_pdf.finishPage(pdfPage);
	        	}
	        	
		        if( purge != null )
		        {
		        	Sprite paper = purge.getPaperSprite();
		        	
		        	if( headerSprite!= null ){
		        		paper.removeChild(headerSprite);
		        	}
		        	if( footerSprite!= null ){
		        		paper.removeChild(footerSprite);
		        	}
		        	
		        	// Restores the clipping flag saved before painting, in case painting changed
		        	// it.
		        	paper.setClipping(pageClipping);
		        	
		        	purge.turnInTemporary(pageContext);		        	
		        }
		        
		        if( d != null )
		        	d.dispose();
	        }
		}
		
		/**
		 * A PrintedPdfDocument sizes its pages from the print attributes; a plain PdfDocument gets
		 * a page the size of the paper, truncated to whole units, numbered with the print index.
		 */
		PdfDocument.Page startPage(int index, NtPageController page)
		{
			PdfDocument.Page pdfPage;
			
			if( _pdf instanceof PrintedPdfDocument )
			{
		     	pdfPage = ((PrintedPdfDocument)_pdf).startPage(index);
			}
			else
			{
				PdfDocument.PageInfo.Builder builder =
	        			new PdfDocument.PageInfo.Builder((int)page.getPaperWidth(), (int)page.getPaperHeight(), index);
	            pdfPage = _pdf.startPage(builder.create());
			}
			
			return pdfPage;
		}
		
		static void changeMediaType(NtPageController page, ControllerContext.MediaType type)
		{
			MediaChangedBroadcastContext context = new MediaChangedBroadcastContext( type );
			// The media type is sent as a broadcast so that every descendant of the page receives
			// it.
			page.broadcastEventToDescendent(context, true);
		}	
	}
}
