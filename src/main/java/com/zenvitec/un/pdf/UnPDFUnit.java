/*
 * Controls one PDF page placed in a document. Its model holds an attachment ticket, a one-based
 * page number, and an offset, scale and orientation, and the controller draws that page into a
 * child sprite. On init it resolves the ticket to a loaded PDF, shared through the attachment
 * manager's cache as a reference-counted PdfDocumentRef. It then sizes, rotates and scales its
 * base sprite from the page size and the model geometry. Location changes go through
 * setPDFLocationWithOffsetX, which records old and new values in an undo model; undo and redo copy
 * one side back and lay out again. Media-type and tool-mode broadcasts decide whether a thin frame
 * is drawn around the page.
 */
package com.zenvitec.un.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ISharedResource;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;

import java.io.File;
import java.util.ArrayList;

public class UnPDFUnit extends NtUnitController
{
	// ==================================================
	// モデル関係
	
	// モデルタイプ
	public static final String MODELTYPE = "$pdf";
	// モデルバージョン
	public static final int MODEL_VERSION_LATEST = 1;
	
	// プロパティ
	public static final String MODELPROP_PDF_TICKET = "ticket";				// チケットID
	/**
	 * Read back as one-based: updateBaseSprite subtracts 1 before asking the document for the
	 * page, and uses page 1 when the property is absent.
	 */
	public static final String MODELPROP_PDF_PAGE = "page";					// ページ
	public static final String MODELPROP_PDF_OFFSET_X = "offsetX";			// 座標（左）
	public static final String MODELPROP_PDF_OFFSET_Y = "offsetY";			// 座標（上）
	/**
	 * Stored in degrees and converted to radians only when the sprite geometry is built.
	 */
	public static final String MODELPROP_PDF_ORIENTATION = "orientation";	// 姿勢
	public static final String MODELPROP_PDF_SCALE = "scale";				// 拡大縮小
	
	// ==================================================
	// モデル関係（アンドゥ用）
	
	// モデルタイプ
	public static final String MODELTYPE_PDFLOCATIONUNDO = "pdflocationundo";
	// モデルバージョン
	public static final int MODELPROPVALUE_PDF_VERSION_LATEST = 1;
	/**
	 * Location undo models are accepted only at this version; see checkUndoModelVersion.
	 */
	public static final int MODELPROPVALUE_PDFLOCATIONUNDO_VERSION_LATEST = 1;
	
	/**
	 * Old-side keys are written only when the model had the value, so an old key missing at undo
	 * time means the property was absent and is deleted rather than set.
	 */
	public static final String MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_X = "ox";				// 旧座標（左）
	public static final String MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_Y = "oy";				// 旧座標（上）
	public static final String MODELPROP_PDFLOCATIONUNDO_OLD_ORIENTATION = "oo";			// 旧姿勢
	public static final String MODELPROP_PDFLOCATIONUNDO_OLD_SCALE = "os";					// 旧拡大縮小
	public static final String MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_X = "nx";				// 新座標（左）
	public static final String MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_Y = "ny";				// 新座標（上）
	public static final String MODELPROP_PDFLOCATIONUNDO_NEW_ORIENTATION = "no";			// 新姿勢
	public static final String MODELPROP_PDFLOCATIONUNDO_NEW_SCALE= "ns";					// 新拡大縮小
	
	// ==================================================
	// メンバ変数
	
	// 編集モードの値
	private NtDocument.EditMode m_currentEditMode;
	
	// 閲覧モードの値
	private ControllerContext.MediaType m_currentMediaType;
	
	private DfDocument m_document;
	
	// 親コントローラー
	private DfController m_parent;
	
	// PDFスプライト
	private Sprite m_pdfSprite;
	
	private ArrayList<Object> m_children;
	
	IModel m_model;
	
	boolean m_purged = false;
	
	// ==================================================

	private String _ticket = null;
	
	/**
	 * The reference this controller holds on the loaded PDF. It stays null until update loads one,
	 * or when loading fails, and destroyController releases it.
	 */
	private PdfDocumentRef _pdfdoc = null;
	/**
	 * Every load in this class uses this value, and nothing here changes it from empty.
	 */
	private String _password = "";
	
	/**
	 * Keeps the context's document and parent and the model for the geometry accessors; the
	 * sprites are built later in init.
	 */
	public UnPDFUnit(ControllerContext aContext, IModel aModel, String aType)
	{
		super(aContext, aModel, aType);
		m_document = aContext.document;
		m_parent = aContext.parent;
		m_model = aModel;
	}

	public void performUndoOrRedo(boolean isUndo, IModel aUndoModel)
	{
		// Only location undo models are handled; any other type is ignored.
		String modelType = aUndoModel.getModelType();
		if (MODELTYPE_PDFLOCATIONUNDO.equals(modelType))
		{
			performPDFLocationUndoOrRedo(isUndo, aUndoModel);
		}
	}

	public static void registerPerformer( IModelManager aTargetModelManager )
	{
		UnPDFUndoPerformer performer = new UnPDFUndoPerformer();
		
		aTargetModelManager.registerUndoPerformer(MODELTYPE_PDFLOCATIONUNDO, performer);
	}
	
	public static void unregisterPerformer( IModelManager aTargetModelManager )
	{
		// Registering null under the same type replaces the performer.
		aTargetModelManager.registerUndoPerformer(MODELTYPE_PDFLOCATIONUNDO, null);
	}
	
	static class UnPDFUndoPerformer extends NtControllerUndoPerformer
	{
		public boolean checkUndoModelVersion( IModel aUndoModel )
		{
			String modelType = aUndoModel.getModelType();
			int version = aUndoModel.getVersion();
			// Any other type or version is rejected, including older or newer location undo
			// models.
			if (MODELTYPE_PDFLOCATIONUNDO.equals(modelType)
				&& MODELPROPVALUE_PDFLOCATIONUNDO_VERSION_LATEST == version)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	* PDFモデルを作成する（位置変更を含む）
	*
		* @param modelManager モデルマネージャ
		* @param ticket 紐づけられたPDFチケット
		* @param page 紐づけられたPDFページ（1始まり）
		* @return PDFモデル
	*/
	public static IModel createNewPdfModel( IModelManager modelManager, String ticket, int page, float offsetX, float offsetY, float scale, float orientation )
	{
		// Writes the full placement at creation, unlike createPdfModel, so no geometry falls back
		// to the readers' defaults.
		IModel pdfModel = modelManager.newModel(MODELTYPE);
		
		// バージョン
		pdfModel.setProperty("!version", MODEL_VERSION_LATEST);
		// ユニットコントローラID
		pdfModel.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
		// チケット
		pdfModel.setProperty(MODELPROP_PDF_TICKET, ticket);
		// ページ
		pdfModel.setProperty(MODELPROP_PDF_PAGE, page);
		// 座標（左）
		pdfModel.setProperty(MODELPROP_PDF_OFFSET_X, offsetX);
		// 座標（上）
		pdfModel.setProperty(MODELPROP_PDF_OFFSET_Y, offsetY);
		// 拡大縮小
		pdfModel.setProperty(MODELPROP_PDF_SCALE, scale);
		// 姿勢
		pdfModel.setProperty(MODELPROP_PDF_ORIENTATION, orientation);

		return pdfModel;
	}
	
	
	/**
	* PDFモデルを作成する
	*
		* @param modelManager モデルマネージャ
		* @param ticket 紐づけられたPDFチケット
		* @param page 紐づけられたPDFページ（1始まり）
		* @return PDFモデル
	*/
	public static IModel createPdfModel( IModelManager modelManager, String ticket, int page )
	{
		// Sets only the ticket and page, so readers fall back to offset 0, scale 1 and orientation
		// 0.
		IModel pdfModel = modelManager.newModel(MODELTYPE);
		// バージョン
		pdfModel.setProperty("!version", MODEL_VERSION_LATEST);
		pdfModel.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
		pdfModel.setProperty(MODELPROP_PDF_TICKET, ticket);
		pdfModel.setProperty(MODELPROP_PDF_PAGE, page);
		return pdfModel;
	}
	
	public static void visitModelForAttachments( IModel theModel, AttachmentsModelVisitContext theContext )
	{
		switch (theContext.getCommand())
		{
			case CollectTicket:
			{
				// Adds the ticket as read, with no check for null or duplicates.
				theContext.getTickets().add(theModel.getPropertyAsString(MODELPROP_PDF_TICKET));
			} break;
			
			case ReplaceTicket:
			{
				String ticket = theModel.getPropertyAsString(MODELPROP_PDF_TICKET);
				String newTicket = theContext.getReplaceTable().get(ticket);
				// Tickets absent from the replace table are left as they are.
				if (newTicket != null)
				{
					theModel.setProperty(MODELPROP_PDF_TICKET, newTicket);
				}
			} break;
			
			default:
			{
				CmLog.error("UnPDFUnit.visitModelForAttachments: unknown command.");
			} break;
		}
	}
	
	DfDocument document(){
		return m_document;
	}
	
	protected void init(ControllerContext aContext)
	{
		super.init(aContext);
		
		// Order matters in init: update must load the PDF before updateBaseSprite runs, because
		// updateBaseSprite returns early while _pdfdoc is null.
		m_pdfSprite = new Sprite();
		m_pdfSprite.setPdfView(true);
		// The page draws into this child sprite while the base sprite's own graphics hold only the
		// frame line, so clearing one leaves the other intact.
		getSprite().addChild(m_pdfSprite);
		
		// 閲覧モードを設定する
		m_currentMediaType = aContext.mediaType;
		
		// モデルから画像を更新します
		update();
		
		// ベースのスプライトを更新します
		updateBaseSprite();
	}
	
	public void destroyController(ControllerContext aParentContext)
	{
		// Blob release is skipped when the parent context is closed or purged.
		if (!aParentContext.isClosed()
			&& !aParentContext.isPurged())
		{
			// Blobのリソースを解放
			releaseBlob();
		}
		
		// Drops this controller's reference; the document itself is disposed only once its count
		// reaches zero.
		if (_pdfdoc != null){
			_pdfdoc.release();
			_pdfdoc = null;
		}
		super.destroyController(aParentContext);
	}

	
	// ==================================================
	// 画像本体の管理

	
	private Blob getBlob( String ticket )
	{
		// A non-empty ticket that differs from the last one calls releaseBlob before the fetch;
		// the first fetch and empty tickets skip that call.
		if (ticket != null && ! ticket.isEmpty() )
		{
			if (_ticket != null && !_ticket.equals(ticket)){
				// Blobのリソースを解放
				releaseBlob();
			}
		}

		AttachmentsManager mgr = getDocument().getAttachmentManager();
		Blob blob = mgr.getAttachment( ticket );

		// Remembers the ticket so the next call can tell whether it changed.
		_ticket = ticket;
		return blob;
	}
	
	private void releaseBlob(){
		//いまはなにもしない。
	}
	
	private PdfDocumentRef loadPdf( String ticket, String password )
	{
		AttachmentsManager mgr = getDocument().getAttachmentManager();
		{
			// すでに読み込み済みの場合はリファレンスを取得して返す
			ISharedResource res = mgr.getCache( ticket );
			// A cached resource of another type is released and replaced by a fresh load.
			if (res != null)
			{
				if (res instanceof PdfDocumentRef)
				{
					// A cached PdfDocumentRef is shared by every load of the same ticket through
					// this manager, so the file is written and parsed only once.
					return (PdfDocumentRef)res;
				}
				res.release();
			}
		}

		// チケットからBLOBを取得する
		Blob blob = getBlob( ticket );
		
		// Stays null after any failure, whether the save, the parse or an exception. None of these
		// leaves anything in the cache, so a later call tries again.
		PdfDocumentRef doc = null;
		try
		{
			// BLOBをローカルファイルに書き出す
			File masterFile = File.createTempFile("_pdf", ".pdf", CmUtils.getTemporaryDataDirectory());
			// PDFReader opens a path, so the blob bytes are first copied to a temporary file; a
			// failed save returns null.
			boolean bSaved = CmUtils.saveBufferToFile( masterFile, blob.getData() );
			if (bSaved == false )
			{
				doc = null;
			}
			else
			{				
				// 読み込み
				doc = new PdfDocumentRef();
				boolean bLoaded = doc.load( masterFile, password );
				// load disposes on failure, and release then takes the count from 1 to 0, which
				// runs dispose again. dispose nulls each field, so the second run does nothing.
				if (bLoaded == false )
				{
					doc.release();
					doc = null;
				}
				else
				{
					// 読み込みに成功したら、マネージャにキャッシュとして保持
					mgr.setCache( ticket, doc );
				}
			}
		}
		catch(Throwable e)
		{
			// エラー
			CmLog.error(e, "UnPDFUnit:loadPdf");
			doc = null;
		}
		
		return doc;
	}

	private void update()
	{
		String ticket = getModel().getPropertyAsString( MODELPROP_PDF_TICKET );
		// With no ticket, the _sprite graphics are cleared and any earlier _pdfdoc is kept.
		if (ticket == null || ticket.isEmpty() )
		{
			// チケットがなさそうなので画像をクリアして終了
			releaseBlob();
			
			_sprite.getGraphics().clear();
			return;
		}
		
		// Replaces _pdfdoc with the cached or newly loaded reference, or with null if loading
		// failed.
		_pdfdoc = this.loadPdf( ticket, _password );
	}
	
	
	// ==================================================
	
	// フォーカスは取得できない
	public boolean canFocus()
	{
		return false;
	}
	

	public boolean performCommand( NtCommand aCommand, CmContext aOptions )
	{
		CmLog.info("performCommand( " + aCommand + ")");
		
		// The base controller gets the first chance; only commands it does not handle reach the
		// switch.
		if (super.performCommand( aCommand, aOptions ) )
			return true;
		
		switch (aCommand)
		{
			// Returns true without doing anything.
			case CMD_EDIT_URL:
			{
				// 何もしない
			} break;
			
			default:
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * ベーススプライトを更新します。
	 */
	private void updateBaseSprite()
	{
		// Returns while no PDF is loaded, leaving the sprites as they were.
		if (_pdfdoc == null )
			return; // まだ読み込み前
		
		// ページ番号（1始まり）、規定値は1
		int page = getModel().getPropertyAsInt(MODELPROP_PDF_PAGE, 1);

		try
		{
			// The model page is one-based and getPage is zero-based, so page 2 asks for index 1. A
			// missing page returns without drawing.
			PDFPage pdfPage = _pdfdoc.getDocument().getPage(page-1);
			if(pdfPage == null ) return;
			
			PointF pdfRect = pdfPage.getSize();
			
			float offsetX = (float)m_model.getPropertyAsDouble("offsetX", 0);
			float offsetY = (float)m_model.getPropertyAsDouble("offsetY", 0);
			float scale = (float)m_model.getPropertyAsDouble("scale", 1);
			float orientation = (float)m_model.getPropertyAsDouble("orientation", 0);
			
			// PDFのサイズを元にデータを計算します
			GeometricProps props = new GeometricProps();
			props.origin = new PointF(offsetX, offsetY);
			// For example, a 600 by 800 page at scale 0.5 gives a 300 by 400 geometry size, and an
			// orientation of 90 becomes π/2, about 1.5708 radians.
			props.size = new SizeF(pdfRect.x * scale, pdfRect.y * scale);
			props.rotation = (float)(orientation * (Math.PI) / 180.0);	// 度数をラジアンに変換
			
			setSpriteGeometry(props);
			
			// スケールを合わせる
			getSprite().setScaleX(scale);
			// The base sprite is scaled, while the child below keeps the page's own unscaled size
			// at position 0,0.
			getSprite().setScaleY(scale);
			
			m_pdfSprite.setX(0);
			m_pdfSprite.setY(0);
			m_pdfSprite.setWidth(pdfRect.x);
			m_pdfSprite.setHeight(pdfRect.y);
			
			Graphics g = m_pdfSprite.getGraphics();
			// Clearing first leaves a single page instruction in the child's graphics across
			// repeated calls.
			g.clear();
	
			PDFPageInstruction inst = new PDFPageInstruction(pdfPage);
			g.addInstruction(inst);
			
			// 再描画
			m_pdfSprite.invalidate();
		}
		catch( Throwable e )
		{
			// エラーはログに出して処理はスルー
			CmLog.error(e, "UnPDFUnit:updateBaseSprite");
		}
	}

	@Override
	public boolean listenBroadcast(BroadcastContext aContext){
		super.listenBroadcast(aContext);
		// Visibility is sampled before this broadcast updates the mode fields and compared after,
		// so the frame is redrawn only when it turns on or off.
		boolean isShowPdfFrameLine = this.isShowPDFFrameLine();
		
		if (aContext instanceof MediaChangedBroadcastContext)
		{
			MediaChangedBroadcastContext mediaChange = (MediaChangedBroadcastContext)aContext;
			m_currentMediaType = mediaChange.getMediaType();
		}
		else if (aContext instanceof NtToolModeChangedContext)
		{
			NtToolModeChangedContext toolModeChange = (NtToolModeChangedContext)aContext;
			m_currentEditMode = toolModeChange.getEditMode();
		}
		
		if( isShowPdfFrameLine !=  this.isShowPDFFrameLine() ){
			updatePDFFrameLine();
		}

		return super.listenBroadcast(aContext);
	}
	
	public void updatePDFFrameLine(){
		Graphics spgr = getSprite().getGraphics();
		// Clearing the base sprite's graphics removes any earlier frame; the page lives in the
		// child sprite and is not affected.
		spgr.clear();
		if(isShowPDFFrameLine() ){
			// For example, at scale 0.5 the line width is 2, which the base sprite's 0.5 scale
			// brings back to 1. The rectangle uses the child's unscaled width and height.
			float scale = getSprite().getScaleX();
			
			spgr.setFillPaint(null);
			spgr.setLinePaint(new PaintSolid(0xDDDDEE));
			spgr.setLineAlpha(0.5f);
			spgr.setLineWidth(1.0f/scale);
			spgr.drawRect(0,
					0,
					m_pdfSprite.getWidth(),
					m_pdfSprite.getHeight());
			
		}
	}
	
	/**
	 * 位置変更を含むPDFの設定となります。
	 * @param offsetX 座標（左）
	 * @param offsetY 座標（上）
	 * @param scale 等倍は1
	 * @param orientation 度
	 * @param aEditContext 編集コンテキスト 
	 */
	public void setPDFLocationWithOffsetX( float offsetX, float offsetY, float scale, float orientation, EditContext aEditContext)
	{
		// The undo model is built and filled before the new values overwrite the model, so its old
		// side captures the current placement.
		IModel undoModel = UnPDFUndoPerformer.makeNewUndoModelForController(this, MODELTYPE_PDFLOCATIONUNDO, MODELPROPVALUE_PDFLOCATIONUNDO_VERSION_LATEST);
		
		Object value;
		
		// 旧座標(左)
		value = m_model.getPropertyAsObject(MODELPROP_PDF_OFFSET_X);
		// Properties the model lacks are left out, so undo later deletes them and readers fall
		// back to their defaults.
		if (value != null)
			undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_X, value);
		// 旧座標（上）
		value = m_model.getPropertyAsObject(MODELPROP_PDF_OFFSET_Y);
		if (value != null)
			undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_Y, value);
		// 旧拡大縮小
		value = m_model.getPropertyAsObject(MODELPROP_PDF_SCALE);
		if (value != null)
			undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_SCALE, value);
		// 旧姿勢
		value = m_model.getPropertyAsObject(MODELPROP_PDF_ORIENTATION);
		if (value != null)
			undoModel.setPropertyWithObject(MODELPROP_PDFLOCATIONUNDO_OLD_ORIENTATION, value);
		// 新座標（左）
		undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_X, offsetX);
		// 新座標（上）
		undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_Y, offsetY);
		// 新拡大縮小
		undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_SCALE, scale);
		// 新姿勢
		undoModel.setProperty(MODELPROP_PDFLOCATIONUNDO_NEW_ORIENTATION, orientation);
		
		aEditContext.addUndo(undoModel, true);
		m_model.setProperty(MODELPROP_PDF_OFFSET_X, offsetX);
		m_model.setProperty(MODELPROP_PDF_OFFSET_Y, offsetY);
		m_model.setProperty(MODELPROP_PDF_SCALE, scale);
		m_model.setProperty(MODELPROP_PDF_ORIENTATION, orientation);
		
		updateBaseSprite();
	}
	
	public void performPDFLocationUndoOrRedo(boolean isUndo, IModel aUndoModel)
	{
		Object value; 
		
		// 座標（左）
		value = aUndoModel.getPropertyAsObject(isUndo ? MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_X : MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_X);
		if (value != null)
			m_model.setPropertyWithObject(MODELPROP_PDF_OFFSET_X, value);
		else
			m_model.deleteProperty(MODELPROP_PDF_OFFSET_X);
		// 座標（上）
		value = aUndoModel.getPropertyAsObject(isUndo ? MODELPROP_PDFLOCATIONUNDO_OLD_OFFSET_Y : MODELPROP_PDFLOCATIONUNDO_NEW_OFFSET_Y);
		if (value != null)
			m_model.setPropertyWithObject(MODELPROP_PDF_OFFSET_Y, value);
		else
			m_model.deleteProperty(MODELPROP_PDF_OFFSET_Y);
		// 拡大縮小
		value = aUndoModel.getPropertyAsObject(isUndo ? MODELPROP_PDFLOCATIONUNDO_OLD_SCALE : MODELPROP_PDFLOCATIONUNDO_NEW_SCALE);
		if (value != null)
			m_model.setPropertyWithObject(MODELPROP_PDF_SCALE, value);
		else
			m_model.deleteProperty(MODELPROP_PDF_SCALE);
		// 姿勢
		value = aUndoModel.getPropertyAsObject(isUndo ? MODELPROP_PDFLOCATIONUNDO_OLD_ORIENTATION : MODELPROP_PDFLOCATIONUNDO_NEW_ORIENTATION);
		if (value != null)
			m_model.setPropertyWithObject(MODELPROP_PDF_ORIENTATION, value);
		else
			m_model.deleteProperty(MODELPROP_PDF_ORIENTATION);
		
		// Shares updateBaseSprite with setPDFLocationWithOffsetX, so both paths lay out the page
		// the same way.
		updateBaseSprite();
	}
	
	
	// PDFを画像に変換する
	public Bitmap pdfImageWithScale( float scale )
	{
		Rasterizer rastererizer = new Rasterizer();
		
		// Dimensions truncate toward zero: a 600 by 800 page at scale 1.5 gives a 900 by 1200
		// bitmap, and a width of 333 at scale 0.5 gives 166.
		rastererizer.setWidth( (int)(m_pdfSprite.getWidth() * scale ) );
		rastererizer.setHeight( (int)(m_pdfSprite.getHeight() * scale ) );
		rastererizer.paint( m_pdfSprite, 0, 0, scale, scale );
		
		return rastererizer.getImage();
	}
	
	public SizeF pdfSize(){   // PDFスプライトのサイズを返す
		// Reports the child sprite's unscaled page size.
		return new SizeF(m_pdfSprite.getWidth(),m_pdfSprite.getHeight());
	}

	/**
	 * These defaults match updateBaseSprite: offset 0, scale 1 and orientation 0.
	 */
	public float offsetX(){ return (float)m_model.getPropertyAsDouble("offsetX",0); }
	public float offsetY(){ return (float)m_model.getPropertyAsDouble("offsetY",0); }
	public float scale(){ return (float)m_model.getPropertyAsDouble("scale",1); }
	public float orientation(){ return (float)m_model.getPropertyAsDouble("orientation",0); }
	
	/**
	 * m_currentEditMode is set only by tool-mode broadcasts, so the frame stays hidden until one
	 * arrives.
	 */
	public boolean isShowPDFFrameLine(){
		// 編集モードかつメディアタイプなしの場合に枠を表示する。
		return NtDocument.EditMode.EDITMODE == m_currentEditMode
			&& ControllerContext.MediaType.MEDIATYPE_NONE == m_currentMediaType;
	}

	/** PdfDocumentRef
	 * PDFDocumentの参照カウントを持つクラス
	 */
	private static class PdfDocumentRef implements ISharedResource
	{
		/**
		 * Starts at 1 for the creator. Each addRef needs a matching release, and a count of zero
		 * or below disposes.
		 */
		int _ref = 1;
		PDFReader _reader = null;
		PDFDocument _doc = null;
		/**
		 * A temporary copy owned by this object and deleted in dispose.
		 */
		File _file = null;  // ローカルのマスターPDFファイル
		
		public PdfDocumentRef(){}
		
		/**
		 * PDFの読み込み
		 * @param path マスタファイル（必ず単独のPDFファイルでなければならない）
		 * @return 成功・失敗(PDFでない場合も失敗)
		 */
		public boolean load( File path, String password )
		{
			_reader = new PDFReader();
			_file = path;

			// A null document means the file did not open as a PDF with this password; dispose
			// then also deletes the temporary file.
			_doc = _reader.createDocument( _file.getAbsolutePath() , password );
			if (_doc == null )
			{
				dispose();
				return false;
			}
			return true;
		}
		
		public PDFDocument getDocument(){ return _doc; }
		
		public void addRef(){
			_ref++;
		}
		
		public void release(){
			if( --_ref <= 0 ){
				dispose();
			}
		}
		
		/**
		 * Each field is closed or released and then nulled, so a second dispose call has no
		 * further effect.
		 */
		public void dispose()
		{
			if(_doc != null ){
				_doc.close();
				_doc = null;
			}
			if(_reader != null ){
				_reader.release();
				_reader = null;
			}
			if(_file != null ){
				_file.delete();
				_file = null;
			}
		}
		
	}

}
