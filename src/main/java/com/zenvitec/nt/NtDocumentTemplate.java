/*
 * Builds note documents as model trees: a root sheet whose children are pages, each page holding
 * five layers (background, form, bgdata, grid, edit) with the edit layer's index stored as
 * current. A blank document gets one page with default paper settings. PDF import registers the
 * PDF as an attachment, saves the structure, then creates one page per usable PDF page, with a
 * background model built from the attachment ticket and a JPEG thumbnail rasterized at 20%.
 * newPageFromModel rebuilds an existing page's non-edit layers around a fresh drawing canvas. All
 * page paths end in constructNewPageWithModelManager.
 */
package com.zenvitec.nt;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.pdf.UnPDFUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NtDocumentTemplate
{
	public final static PointF DEVICE_DPI = DfUtility.DEVICE_DPI;

	/**
	 * Resolution used by the default page to turn the A4 print size in millimetres into pixels.
	 */
	public static final float DEFAULT_DPI = 72f;

	/**
	 * The manager's storage is the child localName of directory, with type "$freenote". A null
	 * from the factory is passed straight back; otherwise the manager returns populated with one
	 * default page.
	 */
	public static IModelManager newDocument(File directory, String localName)
	{
		IModelManager modelManager = ModelManagerFactory.newModelManager(new File(directory, localName), "$freenote");
		if (modelManager == null)
			return null;
		newDocument(modelManager);
		return modelManager;
	}

	/**
	 * The root is replaced before newPage runs because newPage's background-image path reads
	 * modelManager.getRootModel() to register attachments.
	 */
	public static void newDocument(IModelManager modelManager)
	{
		IModel sheet = newSheet(modelManager);

		// 作成したモデルをルートに設定します
		modelManager.replaceRootModel(sheet);
		// 設定後に一ページ目を作成します
		sheet.add(newPage(modelManager));
	}
	
	/**
	 * An empty "docmeta" model is attached as docMetaData before SettingsManager is initialised on
	 * the sheet. The getSettings result is discarded here.
	 */
	private static IModel newSheet(IModelManager modelManager)
	{
		// ノートモデルを作成
		IModel sheet = NtNoteController.createNewNoteModel(modelManager);
		
		// ドキュメント設定の初期化
		IModel metadata = modelManager.newModel("docmeta");
		sheet.setProperty("docMetaData", metadata);
		SettingsManager settings = new SettingsManager();
		settings.init(sheet, NtFactoryMaps.createDocumentSettingsFactory());
		settings.getSettings("MMJNtDocumentSettings");

		return sheet;
	}

	/**
	 * Unlike newDocument, the manager is created at directory itself. Any exception in the try
	 * block, including the AP0019 and AP0017 errors raised inside it, ends in the catch. There the
	 * attachments are destroyed, the manager is closed and the error is rethrown wrapped as
	 * AP0018.
	 */
	public static IModelManager newDocumentFromPDF(File directory, File pdffile, NtPDFImportOptions options, INtProgressUI progresslistener)
	{
		IModelManager modelManager = ModelManagerFactory.newModelManager(directory, "$freenote");
		if (modelManager == null)
			return null;

		AttachmentsManager attachments = null;
		try
		{

			IModel sheet = newSheet(modelManager);
			// 作成したモデルをルートに設定します
			modelManager.replaceRootModel(sheet);
			attachments = new AttachmentsManager(sheet);

			//先にPDFを添付
			Blob blob = new Blob(CmUtils.loadFileInBuffer(pdffile), CmUtils.getMimeType(pdffile));
			// The returned ticket is the handle every page's PDF background model is built from.
			String pdfTicket = attachments.registerAttachment(blob, "application/pdf", pdffile.getName());

			// 構造を保存
			ModelManagerSaveContext saveContext = new ModelManagerSaveContext();
			saveContext.setCramped(true);
			// The structure, including the just-registered PDF, is written to state data in
			// cramped form before any pages exist.
			modelManager.ensureSavedToStateData(saveContext);

			//PDFのattachmentはsaveが終わったタイミングで削除しておく
			attachments.purgeAttachment(pdfTicket);

			PDFReader pdfreader = null;
			PDFDocument pdfdoc = null;
			try
			{	
				pdfreader = new PDFReader();
				pdfdoc = pdfreader.createDocument(pdffile.getAbsolutePath(), "");
				// A null document means the file could not be opened, reported as AP0019.
				if (pdfdoc == null)
				{
					// PDFドキュメントが開けない
					throw new CmException("AP0019", "could not load pdf file.", NtErrorCode.ERROR_CANT_READ_PDF.intValue());
				}
				
				CmLocalIdManager idman = CmLocalIdManager.getInstance();
				try
				{

					// PDFからインポートする場合、いっぱいlocalIDを使いそうなので
					// あらかじめ先に取得している
					int pageSize = pdfdoc.size();
					// The reservations track what each page consumes: one page model, five layers
					// (see constructNewPageWithModelManager) and two units (PDF background and
					// draw canvas). For a 10-page PDF that is 10, 50 and 20 ids. The finally block
					// below ends all three reservations even if import fails.
					idman.setReserveSubId("page", pageSize );
					idman.setReserveSubId("layer", pageSize * 5 ); 
					idman.setReserveSubId("unit", pageSize * 2 );
					
					
					// PDFの各ページをインポート
					for (int pageNumber = 0; pageNumber < pageSize; ++pageNumber)
					{
						CmLog.debug("import pdf at page %d / %d", pageNumber + 1, pageSize);

						float pageWidth = 0;
						float pageHeight = 0;
						PDFPage page = pdfdoc.getPage(pageNumber);
						try
						{
							if (progresslistener != null)
							{
								// Progress is reported before each page, so page index 2 of 4
								// reports 0.5. Completion (1.0) is reported only after the loop.
								double progress = (double) pageNumber / pageSize;
								progresslistener.progress((float) progress);
							}
	
							if (page != null)
							{
								// For 90 and 270 degree rotations width and height are swapped, so
								// a 612x792 PDF page becomes a 792x612 note page.
								if (options.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0
										|| options.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation180)
								{
									pageWidth = page.getWidth();
									pageHeight = page.getHeight();
								}
								else
								{
									pageWidth = page.getHeight();
									pageHeight = page.getWidth();
								}
							}
							// A null page, or one with no positive size, is skipped without adding
							// a note page. The finally below still closes it.
							if (pageWidth <= 0.0f || pageHeight <= 0.0f)
							{
								// 無効なPDFページ
								continue;
							}
	
							
							NtPageController.CreateModelParams pageParam = new NtPageController.CreateModelParams();
							{
								pageParam.AutoPaper = 0;
								pageParam.PaperWidth = pageWidth;
								pageParam.PaperHeight = pageHeight;
								pageParam.PrintWidth = pageWidth;
								pageParam.PrintHeight = pageHeight;
								pageParam.MarginLines.set(0, 45.0);
								pageParam.MarginLines.set(1, pageWidth - 15.0);
								pageParam.TextSetting = null;
							}
	
							// pageCount is the scale applied to the PDF content: 1 for AsIs and
							// 2/3 for every shrink option.
							float pageCount = 1.0f;
							if( options.getLocation() == NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs )
								pageCount = 1.0f;
							else 
								pageCount = 2.0f / 3.0f;
							
							float orientation = 0;
							float shiftX = 0;
							float shiftY = 0;
							PointF pdfPageLocation = new PointF();
							// pdfPageSize is half the scaled size, so pdfPageLocation ends up as
							// the centre of the scaled page. Example: a 600x800 page shrunk to the
							// top right gives half size 200x266.7 and centre (400, 266.7).
							SizeF pdfPageSize = new SizeF(pageWidth * pageCount/2.0f, pageHeight * pageCount/2.0f);
							pdfPageLocation.set(0, 0);
							switch(options.getLocation())
							{
							case NtPDFImportOptionLocationAsIs:
							case NtPDFImportOptionLocationShrinkTopLeft:
								pdfPageLocation.set( pdfPageSize.width, pdfPageSize.height );
								break;
							case NtPDFImportOptionLocationShrinkTopRight:
								pdfPageLocation.set( pageWidth - pdfPageSize.width, pdfPageSize.height );
								break;
							case NtPDFImportOptionLocationShrinkBottomRight:
								pdfPageLocation.set( pageWidth - pdfPageSize.width, pageHeight - pdfPageSize.height);
								break;
							case NtPDFImportOptionLocationShrinkBottomLeft:
								pdfPageLocation.set( pdfPageSize.width,  pageHeight - pdfPageSize.height );
								break;
							default:
								pdfPageLocation.set( pdfPageSize.width, pdfPageSize.height );
								break;
							}
							
							// The shift turns that centre back into a top-left offset, using the
							// half size swapped for 90 and 270 degrees. In the top-right example
							// with rotation 0 the shift is (200, 0). Values not listed leave
							// orientation and shift at 0.
							switch(options.getRotation())
							{
							case NtPDFImportOptionRotation0:
								orientation = 0;
								shiftX = pdfPageLocation.x - pdfPageSize.width;
								shiftY = pdfPageLocation.y - pdfPageSize.height;
								break;
							case NtPDFImportOptionRotation90:
								orientation = 90;
								shiftX = pdfPageLocation.x - pdfPageSize.height;
								shiftY = pdfPageLocation.y - pdfPageSize.width;
								break;
							case NtPDFImportOptionRotation180:
								orientation = 180;
								shiftX = pdfPageLocation.x - pdfPageSize.width;
								shiftY = pdfPageLocation.y - pdfPageSize.height;
								break;
							case NtPDFImportOptionRotation270:
								orientation = 270;
								shiftX = pdfPageLocation.x - pdfPageSize.height;
								shiftY = pdfPageLocation.y - pdfPageSize.width;
								
								break;
							}
							
							IModel bgImageModel = null;
							// Only the unrotated, unscaled case uses the plain PDF model. Every
							// other combination passes shift, scale and orientation to
							// createNewPdfModel.
							if( options.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0 
									&& options.getLocation() == NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs )
								bgImageModel = UnPDFUnit.createPdfModel(modelManager, pdfTicket, pageNumber+1 );//1-baseなので+1する
							else
								bgImageModel = UnPDFUnit.createNewPdfModel(modelManager, pdfTicket, pageNumber+1,shiftX, shiftY, pageCount, orientation );//1-baseなので+1する
	
							 
							
							IModel editModel = newDrawCanvas(modelManager);
							IModel sheetPage = constructNewPageWithModelManager(modelManager, pageParam, bgImageModel, null, null, null, editModel);
	
							//サムネイルサイズは20%
							double THUMBNAIL_PERCENT = 0.20;
							// At 20%, a 600x800 page gives a 120x160 thumbnail.
							double thumbnailWidth = pageWidth * THUMBNAIL_PERCENT;
							double thumbnailHeight = pageHeight * THUMBNAIL_PERCENT;
	
	
							//最後にRasterizerの倍率をかけるので、この時点での倍率はまだ100%。
							Sprite paper = new Sprite();
							// The paper sprite is a white rectangle the size of the full page. The
							// thumbnail is rendered from it, so areas left uncovered by a shrunk
							// PDF stay white.
							paper.setX(0);
							paper.setY(0);
							paper.setWidth(pageWidth);
							paper.setHeight(pageHeight);
							{
								Graphics paperGrph = paper.getGraphics();
								paperGrph.setLinePaint(null);
								paperGrph.setFillPaint(PaintSolid.WHITE);
								paperGrph.drawRect(0, 0, pageWidth, pageHeight);	
							}
							
							//PDFから回転、背景拡大、印刷範囲設定に伴い使用資源変更
							Sprite sprite = new Sprite();
							// Rotations are in radians. The sprite origin moves to a corner of the
							// scaled page area: top-right for 90, bottom-right for 180 and
							// bottom-left for 270.
							PointF sprite_position = new PointF();
							switch(options.getRotation())
							{
							case NtPDFImportOptionRotation0:
								sprite.setRotation(0);
								sprite_position.set(0,0);
								break;
							case NtPDFImportOptionRotation90:
								sprite.setRotation((float) (Math.PI / 2));
								sprite_position.set(pageWidth * pageCount, 0);
								sprite.setY(0);
								break;
							case NtPDFImportOptionRotation180:
								sprite.setRotation((float) (Math.PI));
								sprite_position.set(pageWidth * pageCount, pageHeight * pageCount);
								break;
							case NtPDFImportOptionRotation270:
								sprite.setRotation((float) (Math.PI / 2 * 3));
								sprite_position.set(0, pageHeight * pageCount);
								break;
							}
							
							// Shrunk placements then move the origin by the unused space. For a
							// 600-wide page at 2/3 scale the content is 400 wide, so right-side
							// options add 200 to x.
							switch( options.getLocation() )
							{
							case NtPDFImportOptionLocationAsIs:
								break;
							case NtPDFImportOptionLocationShrinkTopLeft:
								break;
							case NtPDFImportOptionLocationShrinkTopRight:
								sprite_position.x += pageWidth - (pageWidth * pageCount)   ;
								break;
							case NtPDFImportOptionLocationShrinkBottomRight:
								sprite_position.x +=  pageWidth - (pageWidth * pageCount)   ;
								sprite_position.y +=  pageHeight - (pageHeight * pageCount) ;
								break;
							case NtPDFImportOptionLocationShrinkBottomLeft:
								sprite_position.y +=  pageHeight - (pageHeight * pageCount) ;
								break;
							}
	
							// In the AsIs, unrotated case the PDF page is drawn straight onto the
							// paper. Otherwise it is drawn into the positioned, scaled, rotated
							// child sprite.
							if( options.getRotation() == NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0
									&& options.getLocation() == NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs )
							{
								PDFPageInstruction ins = new PDFPageInstruction(page);
								paper.getGraphics().addInstruction(ins);
							}
							else
							{
								sprite.setX(sprite_position.x);
								sprite.setY(sprite_position.y);
								sprite.setWidth(pageWidth);
								sprite.setHeight(pageWidth);
								sprite.setScaleX(pageCount);
								sprite.setScaleY(pageCount);
								
								PDFPageInstruction ins = new PDFPageInstruction(page);
								sprite.getGraphics().addInstruction(ins);
								paper.addChild(sprite);
							}
							
							Rasterizer rasterizer = new Rasterizer();
							// The raster size is truncated to whole pixels. paint applies the 20%
							// scale, so the full page fits the thumbnail.
							rasterizer.setWidth((int) thumbnailWidth);
							rasterizer.setHeight((int) thumbnailHeight);
							rasterizer.paint(paper, 0, 0, (float) THUMBNAIL_PERCENT, (float) THUMBNAIL_PERCENT);
							Bitmap bitmap = rasterizer.getImage();
							Blob imageBlob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
							// The bitmap is recycled right after it is encoded to JPEG, because
							// only the blob is kept.
							bitmap.recycle();
							
							//たまっていく事があるので放置せずクリア
							paper.getGraphics().clear();
							{
								// サムネイルモデルをページに設定
								IModel thumbModel  = modelManager.newModel("pagethumbnail");
								// The JPEG blob is stored under "v" in a pagethumbnail model,
								// which the page references as thumbModel.
								thumbModel.setProperty("v", imageBlob);
								sheetPage.setProperty("thumbModel", thumbModel);
							}
							// The page joins the sheet only after all steps succeed, so skipped
							// pages leave no trace in the document.
							sheet.add(sheetPage);	
						}
						finally
						{
							// Each PDF page is closed after its iteration, whether it was
							// imported, skipped or failed.
							if( page != null )
								page.close();
						}
					}
				}
				finally
				{
					idman.endReserveSubId("page");
					idman.endReserveSubId("layer");
					idman.endReserveSubId("unit");
				}
			}
			finally
			{
				// The document is closed before the reader is released.
				if (pdfdoc != null)
					pdfdoc.close();

				if (pdfreader != null)
					pdfreader.release();
			}

			// If every page was skipped the sheet has no children and AP0017 is raised. The catch
			// below rewraps it as AP0018.
			if( sheet.getFirstChild() == null )
			{
				throw new CmException("AP0017", "no page is found.", NtErrorCode.ERROR_NO_PAGE_IN_PDF.intValue());
			}
			
			if (progresslistener != null)
				progresslistener.progress(1.0f);
			
			// On success the attachments helper is destroyed but the manager stays open and is
			// returned to the caller.
			attachments.destroy();
		}
		catch (Exception e)
		{
			// On failure the manager is closed here, so the caller receives only the exception.
			if (attachments != null)
				attachments.destroy();
			modelManager.close();

			throw new CmException("AP0018", "unexpected exception while importing pdf file.", e);
		}

		return modelManager;
	}
	
	/**
	 * 新規ページ作成
	 */
	public static IModel newPage(IModelManager modelManager)
	{
		// The defaults use a double-brace initialiser: paper 417x556, print area A4 (210x297 mm)
		// converted at DEFAULT_DPI, and margin lines [45, 417, -15], where 417 is the paper width
		// just assigned.
		NtPageController.CreateModelParams param = new NtPageController.CreateModelParams()
		{
			{
				PaperWidth = 417.0;
				PaperHeight = 556.0;
				PrintWidth = Math.round(DfUtility.mm2px(210, DEFAULT_DPI));
				PrintHeight = Math.round(DfUtility.mm2px(297, DEFAULT_DPI));
				MarginLines = new ArrayList<Double>(3)
				{
					{	
						double leftMargin = 45.0;
						add(leftMargin);
						add(PaperWidth);
						add(-15.0);
					}
				};
				TextSetting = null;
			}
		};

		return newPage(modelManager, param);
	}

	/**
	 * ページの基本を作成
	 * @param modelManager
	 * @param newPageParam
	 */
	public static IModel newPage(IModelManager modelManager, NtPageController.CreateModelParams newPageParam)
	{
		// The draw canvas is created before any background handling.
		IModel editModel = newDrawCanvas(modelManager);

		IModel bgImageModel = null;
		IModel formModel = null;
		// A background image model is made only when BgImageParams and its ImageBlob are both
		// non-null. The blob is registered as image/png. Any failure closes the whole model
		// manager and rethrows as RuntimeException, so callers must not reuse the manager.
		// formModel stays null on this path.
		if( newPageParam.BgImageParams != null ){
			IModel rootModel = modelManager.getRootModel();
			AttachmentsManager attachments = null;
			try{
				attachments = new AttachmentsManager(rootModel);
				if( newPageParam.BgImageParams.ImageBlob != null ){
					Blob imageBlob = newPageParam.BgImageParams.ImageBlob;
					String ticket = attachments.registerAttachment(imageBlob, "image/png", null );
					bgImageModel = UnBGImageUnit.createBGImageModel(modelManager, ticket, newPageParam.BgImageParams.Style_2, 
															newPageParam.BgImageParams.Color, newPageParam.BgImageParams.Opacity, newPageParam.BgImageParams.ColorOpacity );
				}
				if( attachments != null )
					attachments.destroy();
			}
			catch (Exception e){
				if( attachments != null )
					attachments.destroy();
				modelManager.close();
				throw new RuntimeException(e);
			}
		}
		
		// NtPageController でレイヤーやモデルを組み立てるように
		return constructNewPageWithModelManager(modelManager, newPageParam, bgImageModel, formModel, null, null, editModel);
	}
	


	/**
	 * モデルから新しいページを生成
	 * @param modelManager
	 * @param model	ページモデル
	 */
	public static IModel newPageFromModel(IModelManager modelManager, final IModel model)
	{
		// Paper, print size and margin lines are read from the source page, with fallbacks such as
		// 417x556 for the paper. Text unit settings go through ModelUtils.cloneModel, and
		// TextSetting is null when the page has none.
		NtPageController.CreateModelParams newPageParam = new NtPageController.CreateModelParams()
		{
			{
				PaperWidth = model.getPropertyAsDouble("paperWidth", 417.0);
				PaperHeight = model.getPropertyAsDouble("paperHeight", 556.0);
				PrintWidth = model.getPropertyAsDouble("printWidth", NtPageSettings.Defaults.printWidth);
				PrintHeight = model.getPropertyAsDouble("printHeight", NtPageSettings.Defaults.printHeight);
				MarginLines = TypeUtils.toDoubleList(model.getPropertyAsList("dw_lines"));
				IModel textSettings = model.getPropertyAsModel("textUnitSettings");
				TextSetting = textSettings != null ?
									ModelUtils.cloneModel(textSettings) :
									null;
			}
		};
		
		// モデルから初期化されるパラメータ
		IModel bgImageModel = null;
		IModel formModel = null;
		IModel bgDataModel = null;
		IModel bgGridModel = null;
		IModel editModel = null;

		//お絵かきSpriteは新しく作成するのでクローンとる
		List<IModel> layers = model.getChildModels();
		// Source layers are looked up by LayerIndex, which relies on the layer order that
		// constructNewPageWithModelManager creates. Only the first child of each layer is carried
		// over. Background content is imported only if its type is "$bgimage", and grid content
		// only if it is "$grid". Form and bgdata content are imported whatever their type.
		if( layers.size() > 0 ){
			IModel oldLayer = layers.get(NtLayerController.LayerIndex.BGIMAGE.intValue());
			if( oldLayer != null ){
				IModel oldModel = oldLayer.getFirstChild();
				if(oldModel != null){
					if(oldModel.getModelType().equals("$bgimage")){
						// Source and target of the import context are the same manager, so the
						// copy stays within this document.
						bgImageModel = modelManager.importModel(oldModel, true, new ModelManagerImportContext(modelManager, modelManager));
					}
				}
			}
		}
		
		if( layers.size() > 0 ){
			IModel oldLayer = layers.get(NtLayerController.LayerIndex.FORM.intValue());
			if( oldLayer != null ){
				IModel oldModel = oldLayer.getFirstChild();
				if(oldModel != null)
					formModel = modelManager.importModel(oldModel, true, new ModelManagerImportContext(modelManager, modelManager));
			}
		}
		
		if( layers.size() > 0 ){
			IModel oldLayer = layers.get(NtLayerController.LayerIndex.BGDATA.intValue());
			IModel oldModel = oldLayer.getFirstChild();
			if(oldModel != null)
				bgDataModel = modelManager.importModel(oldModel, true, new ModelManagerImportContext(modelManager, modelManager));
		}
		
		if( layers.size() > 0 ){
			IModel oldLayer = layers.get(NtLayerController.LayerIndex.GRID.intValue());
			IModel oldModel = oldLayer.getFirstChild();
			if(oldModel != null){
				if(oldModel.getModelType().equals("$grid")){
					bgGridModel = modelManager.importModel(oldModel, true, new ModelManagerImportContext(modelManager, modelManager));
				}
			}
		}
		
		// Edit-layer content is never copied, so the new page starts with an empty draw canvas.
		editModel = newDrawCanvas(modelManager);
		
		return constructNewPageWithModelManager(modelManager, newPageParam, bgImageModel, formModel, bgDataModel, bgGridModel, editModel);
	}
	
	/**
	 * Layers are added in a fixed order (background, form, bgdata, grid, edit). That order is what
	 * LayerIndex lookups and the currentLayer value depend on. A null content model leaves its
	 * layer empty, but the layer is still created.
	 */
	private static IModel constructNewPageWithModelManager(IModelManager modelManager, 
			NtPageController.CreateModelParams newPageParam, IModel bgImageModel, IModel formModel, IModel bgDataModel, IModel bgGridModel, IModel editModel )
	{
		// ページモデルを作成
		IModel page = NtPageController.createNewPageModel(modelManager, newPageParam);

		// レイヤーを作成、モデルを追加
		
		//背景レイヤー
		IModel bgImageLayer = NtLayerController.createNewLayerModel(modelManager, "system:background");
		if (bgImageModel != null)
			bgImageLayer.add(bgImageModel);
		
		//フォームレイヤー
		IModel formLayer = NtLayerController.createNewLayerModel(modelManager, "system:form");
		if (formModel != null)
			formLayer.add(formModel);
		
		//BgDataレイヤー
		IModel bgDataLayer = NtLayerController.createNewLayerModel(modelManager, "system:bgdata");
		if (bgDataModel != null)
			bgDataLayer.add(bgDataModel);
		
		//Gridレイヤー
		IModel bgGridLayer = NtLayerController.createNewLayerModel(modelManager, "system:grid");
		if (bgGridModel != null)
			bgGridLayer.add(bgGridModel);
		
		//Editレイヤー
		{ 
			IModel editLayer = NtLayerController.createNewLayerModel(modelManager, "system:edit");
			if( editModel != null )
			{
				//モデル追加
				editLayer.add(editModel);
				
			}
			// レイヤーをページクラスに追加
			page.add(bgImageLayer);
			// Changing this add order would shift every layer index used by newPageFromModel and
			// by the currentLayer property.
			page.add(formLayer);
			page.add(bgDataLayer);
			page.add(bgGridLayer);
			page.add(editLayer);
		}
		
		{
			// 編集レイヤーをカレントレイヤーに設定する
			page.setProperty("currentLayer", NtLayerController.LayerIndex.EDIT.intValue());
		}
			

		// ページクラスを返す
		return page;
	}
	
	/**
	 * スケッチ用のモデルを生成
	 */
	public static IModel newDrawCanvas(IModelManager modelManager)
	{
		// Every page path uses this as its edit-layer content, so new pages always begin with an
		// empty drawing model.
		return DrUnUnitController.createEmptyModel(modelManager);
	}
}
