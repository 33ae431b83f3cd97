/*
 * Manages a page background made of an optional solid color and an optional attached image, and
 * redraws it to fit the paper size. The image ticket, placement style, color and two opacities
 * live as model properties. A value of null, NONE or 1.0 is stored by removing its property.
 * setParameters records old and new values in an undo model and then writes them through
 * _setAttributes; undo and redo read one side back through the same path. The decoded bitmap is
 * cached in _image and released on every attribute write and on destroy; updateSprite reloads it
 * through initImage before drawing.
 */
package com.zenvitec.un.bgimage;

import android.graphics.RectF;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

public class UnBGImageUnit extends NtUnitController
{
	/**
	 * Placement style whose int values are what the model stores; NONE marks "no style stored"
	 * rather than a drawing mode.
	 */
	public enum Style {
		CENTER				(0),
		FIT_TO_PAPER		(1),
		TILED				(2),
		FIT_TO_WHOLE_PAPER	(3),
		NONE				(-1),
		;
		
		private int _intValue;
		Style(int intValue) { _intValue = intValue; }
		public int intValue() { return _intValue; }
		/**
		 * Linear scan over the constants; an unknown stored number such as 7 is logged and mapped
		 * to NONE instead of throwing.
		 */
		static public Style valueOf(int intValue) {
			for (Style value: values()) {
				if (value.intValue() == intValue) {
					return value;
				}
			}
			CmLog.error("Unknown value of UnBGImageUnit.Style (%d)", intValue);
			return Style.NONE;
		}
	}
	
    public static final String MODELTYPE = "$bgimage";
    
    // 現バージョン
    public class ModelDef extends NtUnitController.ModelDef {
		public static final String IMAGE_TICKET = "imageTicket";//添付ファイルのチケット
		public static final String BGSTYLE      = "bgStyle";	// 配置タイプ
		public static final String BGCOLOR      = "bgColor";	// 背景色
		public static final String OPACITY	    = "opacity";	// 透明度。0.0-1.0
		public static final String COLOR_OPACITY= "colorOpacity"; // 色部分の不透明度。0.0-1.0

        public static final int VERSION_LATEST							= 1;
    }

    // undo用
	class UndoModelDef {
		/**
		 * Property keys of the undo model, kept as short old/new pairs so one record can serve
		 * both undo and redo.
		 */
		public static final String MODELTYPE        = "bgimageundo";
		public static final String OLD_TICKET       = "ot";
		public static final String OLD_STYLE        = "os";
		public static final String OLD_BGCOLOR      = "oc";
		public static final String OLD_OPACITY      = "oo";
		public static final String OLD_COLOR_OPACITY= "oco";
		public static final String NEW_TICKET       = "nt";
		public static final String NEW_STYLE        = "ns";
		public static final String NEW_BGCOLOR      = "nc";
		public static final String NEW_OPACITY      = "no";
		public static final String NEW_COLOR_OPACITY = "nco";

		public static final int VERSION_LATEST			= 1;
	}


    /**
     * Pixel size read from the attachment blob, which can differ from the decoded bitmap size;
     * null when there is no image or no blob.
     */
    Size _imageSize = null;
    /**
     * Decoded bitmap owned by this controller; it must go through releaseImage so it is released
     * before being dropped.
     */
    BitmapEx _image = null;
    /**
     * Child of _sprite that holds only the image, so its alpha can be set apart from the color
     * fill's alpha.
     */
    protected Sprite m_imageSprite;

	/**
	 * コンストラクタ
	 */
	public UnBGImageUnit(ControllerContext ctx, IModel model, String attachedDataModelType)
	{
		super(ctx, model, attachedDataModelType);
	} 

	@Override
	public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
		String undoModelType = undoModel.getModelType();
        // Undo models of any other type are ignored here.
        if (UndoModelDef.MODELTYPE.equals(undoModelType)) {
            performBGImageUndoUndoOrRedo(isUndo, undoModel);
        }
	}
	
	/**
	 * モデルマネージャにundo performerを登録
	 * @param targetModelManager	登録先のモデルマネージャ
	 */
	public static void registerPerformer(IModelManager targetModelManager)
	{
		UnBGImageUndoPerformer ctlUndoPerformer = new UnBGImageUndoPerformer();
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE, ctlUndoPerformer);
	}
	
	/**
	 * モデルマネージャからundo performerの登録を抹消
	 * @param targetModelManager	登録先のモデルマネージャ
	 */
	public static void unregisterPerformer(IModelManager targetModelManager) {
		// Unregistering is done by registering null for the same model type.
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE, null);
	}

    //
    // undo
    //
	private void performBGImageUndoUndoOrRedo(boolean isUndo, IModel undoModel)
	{
		String ticket;
		Style bgStyle;
		String bgColor;
		float opacity, colorOpacity;

		// Undo applies the OLD_* values and redo the NEW_* ones; missing entries fall back to NONE
		// and 1, which _setAttributes turns into deleted properties.
		if(isUndo) {
			ticket = undoModel.getPropertyAsString(UndoModelDef.OLD_TICKET);
			bgStyle = Style.valueOf(undoModel.getPropertyAsInt(UndoModelDef.OLD_STYLE, Style.NONE.intValue()));
			bgColor = undoModel.getPropertyAsString(UndoModelDef.OLD_BGCOLOR);
			opacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.OLD_OPACITY, 1);
			colorOpacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.OLD_COLOR_OPACITY, 1);
		}
		else {
			ticket = undoModel.getPropertyAsString(UndoModelDef.NEW_TICKET);
			bgStyle = Style.valueOf(undoModel.getPropertyAsInt(UndoModelDef.NEW_STYLE, Style.NONE.intValue()));
			bgColor = undoModel.getPropertyAsString(UndoModelDef.NEW_BGCOLOR);
			opacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.NEW_OPACITY, 1);
			colorOpacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.NEW_COLOR_OPACITY, 1);
		}
		
		// _setAttributes releases the cached bitmap, so updateSprite then loads the image for the
		// ticket just applied.
		_setAttributes(ticket, bgStyle, bgColor, opacity, colorOpacity);
		
		updateSprite();
	}
	
	static class UnBGImageUndoPerformer extends NtControllerUndoPerformer
	{
		@Override
		public boolean checkUndoModelVersion(IModel undoModel)
		{
			String undoModelType = undoModel.getModelType();
			int undoModelVersion = undoModel.getVersion();
			// Only undo records of this type at version 1 are accepted.
			return UndoModelDef.MODELTYPE.equals(undoModelType) && UndoModelDef.VERSION_LATEST == undoModelVersion;
		}
	}
	
     /**
     * モデルを新規作成
     */
    public static IModel createBGImageModel(IModelManager modelManager, String imageTicket, Style bgStyle, String bgColor, double opacity, double colorOpacity)
    {
        // Writes only non-default values, the same omission rule _setAttributes uses, so a model
        // created here reads back the same defaults.
        IModel model = modelManager.newModel(MODELTYPE);

        // プロパティ設定
		model.setProperty("!version", ModelDef.VERSION_LATEST);
		model.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
		if(imageTicket != null) {
			model.setProperty(ModelDef.IMAGE_TICKET, imageTicket);
		}
		if(Style.NONE != bgStyle) {
			model.setProperty(ModelDef.BGSTYLE, bgStyle.intValue());
		}
		if(bgColor != null) {
			model.setProperty(ModelDef.BGCOLOR, bgColor);
		}
		if(opacity != 1) {
			model.setProperty(ModelDef.OPACITY, opacity);
		}
		if(colorOpacity != 1) {
			model.setProperty(ModelDef.COLOR_OPACITY, colorOpacity);
		}
        
        return model;
    }
    
	@Override
	protected void init(ControllerContext ctx)
	{
		// The unit sprite sits at the paper origin and clips, so neither the fill nor the image
		// draws outside the paper rectangle.
		super.init(ctx);
		
		_sprite.setX(0);
		_sprite.setY(0);
		_sprite.setClipping(true);

		m_imageSprite = new Sprite();
		m_imageSprite.setClipping(true);
		// The image sprite is created before updateSprite runs, since updateSprite clears and
		// draws into it.
		_sprite.addChild(m_imageSprite);
		
		updateSprite();
	}
	
	private void initImage()
	{
		// Loads only when nothing is cached; with no ticket, _image stays null and updateSprite
		// draws just the color.
		if (_image == null) {
			AttachmentsManager attachmentsManager = getDocument().getAttachmentManager();
			String ticket = getAttachmentTicket();
			if(ticket != null) {
				_image = attachmentsManager.getBitmapAttachment(ticket);
				Blob blob = attachmentsManager.getAttachment(ticket);
				if(blob != null) {
					// The size comes from the raw blob; if the blob is missing, _imageSize stays
					// null and the bitmap's own size is used.
					_imageSize = ImageUtils.getBitmapSizeFromBlob(blob);
				}
			}
		}
	}
	
	private void releaseImage()
	{
		if (_image != null) {

			_image.release();	// 自力で釈放
			_image = null;
		}
		// Cleared even when no bitmap was loaded, so a stale size cannot outlive a ticket change.
		_imageSize = null;
	}
	
	@Override
	public void destroyController(ControllerContext ctx)
	{
		super.destroyController(ctx);
		releaseImage();
	}
	
	@Override
	public void paperSizeChanged(DfPageController sender)
	{
		updateSprite();
	}

	@Override
	public void workareaChanged(DfPageController sender)
	{
		// Redraws only when the sprite size no longer matches the paper, which avoids repainting
		// on workarea changes that keep the paper size.
		if (
				_sprite.getWidth() != sender.getPaperWidth() ||
				_sprite.getHeight() != sender.getPaperHeight()
		) {
			updateSprite();
		}
	}
	
	@Override
	public boolean canFocus()
	{
		return false;
	}
	
	public static void visitModelForAttachments(IModel model, AttachmentsModelVisitContext ctx)
	{
		// Works on the raw model, without a controller. CollectTicket adds the image ticket if
		// present; ReplaceTicket swaps it only when the replace table maps it, else leaves it
		// alone.
		switch (ctx.getCommand()) {
			case CollectTicket:
			{
				String ticket = model.getPropertyAsString(ModelDef.IMAGE_TICKET);
				if (ticket == null) {
					break;
				}
				ctx.getTickets().add(ticket);
				break;
			}
			case ReplaceTicket:
			{
				String oldTicket = model.getPropertyAsString(ModelDef.IMAGE_TICKET);
				if (oldTicket == null) {
					break;
				}
				String newTicket = ctx.getReplaceTable().get(oldTicket);
				if (newTicket == null) {
					break;
				}
				model.setProperty(ModelDef.IMAGE_TICKET, newTicket);
				break;
			}
			default:
				CmLog.error("UnBGImageUnit.visitModelForAttachments: unknown command.");
		}
	}
	
	// 添付ファイルイメージデータ
    public Blob getImageData()
    {
		String ticket = getAttachmentTicket();
		if(ticket == null) {
			return null;
		}
	    AttachmentsManager attachmentsManager = getDocument().getAttachmentManager();
	    return attachmentsManager.getAttachment(ticket);
    }

	// イメージの表示タイプ取得
	public Style getBGStyle() {
		// An absent style reads as CENTER, so a style written as NONE and therefore deleted is
		// drawn as CENTER.
		return Style.valueOf(getModel().getPropertyAsInt(ModelDef.BGSTYLE, Style.CENTER.intValue()));
	}

	// 背景色取得
	public String getBgColor() {
		return getModel().getPropertyAsString(ModelDef.BGCOLOR);
	}

	// イメージ部分の不透明度
	public float getOpacity() {
		return (float)getModel().getPropertyAsDouble(ModelDef.OPACITY, 1.0);
	}
	
	// 色部分の不透明度
	public float getColorOpacity() {
		return (float)getModel().getPropertyAsDouble(ModelDef.COLOR_OPACITY, 1.0);
	}
	
	// 添付ファイルチケットを取得
	public String getAttachmentTicket()
	{
		return getModel().getPropertyAsString(ModelDef.IMAGE_TICKET);
	}
	
	/**
	 * bgStyle must be non-null because its intValue is stored. The old values are read raw with
	 * the same defaults the getters use, so undoing restores the exact stored state.
	 */
	public void setParameters(String imageTicket, Style bgStyle, String bgColor, float opacity, float colorOpacity,
							  EditContext context)
	{
		// UndoModelの生成
		IModel undoModel = UnBGImageUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE, UndoModelDef.VERSION_LATEST);
		undoModel.setProperty(UndoModelDef.OLD_TICKET, getModel().getPropertyAsString(ModelDef.IMAGE_TICKET));
		undoModel.setProperty(UndoModelDef.OLD_STYLE, getModel().getPropertyAsInt(ModelDef.BGSTYLE, Style.NONE.intValue()));
		undoModel.setProperty(UndoModelDef.OLD_BGCOLOR, getModel().getPropertyAsString(ModelDef.BGCOLOR));
		undoModel.setProperty(UndoModelDef.OLD_OPACITY, getModel().getPropertyAsDouble(ModelDef.OPACITY, 1.0));
		undoModel.setProperty(UndoModelDef.OLD_COLOR_OPACITY, getModel().getPropertyAsDouble(ModelDef.COLOR_OPACITY, 1.0));
		undoModel.setProperty(UndoModelDef.NEW_TICKET, imageTicket);
		undoModel.setProperty(UndoModelDef.NEW_STYLE, bgStyle.intValue());
		undoModel.setProperty(UndoModelDef.NEW_BGCOLOR, bgColor);
		undoModel.setProperty(UndoModelDef.NEW_OPACITY, opacity);
		undoModel.setProperty(UndoModelDef.NEW_COLOR_OPACITY, colorOpacity);
		
		// The undo record is added before the model changes, so it holds the values as they were
		// before this edit.
		context.addUndo(undoModel, true);

		_setAttributes(imageTicket, bgStyle, bgColor, opacity, colorOpacity);
		updateSprite();
	}

	/**
	 * Shared by edits and undo/redo. Each property is removed when it equals its default, so the
	 * getters' defaults recreate it on read.
	 */
	void _setAttributes(String imageTicket, Style bgStyle, String bgColor,
					   float opacity, float colorOpacity)
	{
		releaseImage();
		
		IModel model = getModel();
		if(imageTicket == null) {
			model.deleteProperty(ModelDef.IMAGE_TICKET);
		}
		else {
			model.setProperty(ModelDef.IMAGE_TICKET, imageTicket);
		}
		if(Style.NONE == bgStyle) {
			model.deleteProperty(ModelDef.BGSTYLE);
		}
		else {
			model.setProperty(ModelDef.BGSTYLE, bgStyle.intValue());
		}
		if(bgColor == null) {
			model.deleteProperty(ModelDef.BGCOLOR);
		}
		else {
			model.setProperty(ModelDef.BGCOLOR, bgColor);
		}
		// Exact comparison: only precisely 1.0 is removed, and a value such as 0.9999 is stored as
		// is.
		if(opacity == 1.0) {
			model.deleteProperty(ModelDef.OPACITY);
		}
		else {
			model.setProperty(ModelDef.OPACITY, opacity);
		}
		if(colorOpacity == 1.0) {
			model.deleteProperty(ModelDef.COLOR_OPACITY);
		}
		else {
			model.setProperty(ModelDef.COLOR_OPACITY, colorOpacity);
		}
	}
	
	private void updateSprite()
	{
		// Must run first so the image matches the current ticket; after _setAttributes the cache
		// is empty and is reloaded here.
		initImage();

		String bgColor = getBgColor();
		Style bgStyle = getBGStyle();
		float opacity = getOpacity();
		float colorOpacity = getColorOpacity();
		
		NtPageController pageController = getPageController();
		float paperWidth = pageController.getPaperWidth();
		float paperHeight = pageController.getPaperHeight();

		// _sprite 背景色
		_sprite.getGraphics().clear();	// 前回の描画をクリア
		m_imageSprite.getGraphics().clear();

		_sprite.setWidth(paperWidth);
		_sprite.setHeight(paperHeight);
		
		if(bgColor != null) {
			// colorOpacity applies only to the fill; the image's opacity is set separately as the
			// child sprite's alpha.
			_sprite.getGraphics().setFillAlpha(colorOpacity);	
			_sprite.getGraphics().setLinePaint(null);
			_sprite.getGraphics().setFillPaint(new PaintSolid(
					WebColor.colorWithString(bgColor, 0xFF000000)));
			_sprite.getGraphics().drawRect(0, 0, paperWidth, paperHeight);
		}
		if (_image != null) {

			int imageWidth = _image.getBitmap().getWidth();
			int imageHeight = _image.getBitmap().getHeight();
            int iw = _imageSize != null ? _imageSize.width : imageWidth;
            int ih = _imageSize != null ? _imageSize.height : imageHeight;
			// Ratio of the blob's size to the decoded size, so the image draws at its stored size.
			// For example, a 2000-wide blob decoded to 500 gives a scale of 4; with no blob size
			// or a zero width, it is 1.
			float imageScale = imageWidth != 0 ? iw / (float) imageWidth : 1.0f;
			
			m_imageSprite.setWidth(paperWidth);
			m_imageSprite.setHeight(paperHeight);
			
			m_imageSprite.setAlpha(opacity);

			// 幅か高さが0のイメージは描画しない
			if (0 != imageWidth && 0 != imageHeight) {
				// Fits inside the paper and keeps the aspect ratio. On 800x600 paper with a
				// 400x400 image, scale starts at 2; 400*2=800 exceeds 600, so scale becomes 1.5
				// and x is centered at (800-600)/2=100.
				if (bgStyle == Style.FIT_TO_PAPER) {
					boolean fixedByWidth = true;
					float scale = paperWidth / (float) imageWidth;
					if (imageHeight * scale > paperHeight) {
						fixedByWidth = false;
						scale = paperHeight / (float) imageHeight;
					}
					// When width governs, the image fills the width and is centered vertically by
					// the leftover height divided by two.
					if (fixedByWidth) {
						m_imageSprite.getGraphics().drawImage(
							0, (paperHeight - (imageHeight * scale)) / 2, _image.getBitmap(), scale, scale);
					}
					else {
						m_imageSprite.getGraphics().drawImage(
							(paperWidth - (imageWidth * scale)) / 2, 0, _image.getBitmap(), scale, scale);
					}
				}
				else if (bgStyle == Style.TILED) {
					// タイリングサポート
					float tileScale = imageScale;
					// Tiles cover the whole paper at imageScale, so each tile appears at the
					// blob's size.
					RectF dstRect = RectEx.newRectF(0, 0, paperWidth, paperHeight);
					m_imageSprite.getGraphics().drawTiledImage(dstRect, _image.getBitmap(), tileScale, tileScale);
				}
				else if(bgStyle == Style.FIT_TO_WHOLE_PAPER) {
					
					// Scales each axis on its own to cover the paper exactly, so the aspect ratio
					// is not kept; paperWidth is a float, so the division is not integer division.
					float xScale = paperWidth / imageWidth;
					float yScale = paperHeight / imageHeight;
					m_imageSprite.getGraphics().drawImage(0, 0, _image.getBitmap(), xScale, yScale);
				}
				else {
					// Used for CENTER and also for NONE. The offset uses the blob size; for
					// example 800x600 paper with a 400x400 image gives (200,100). Both axes scale
					// by the width-based imageScale.
					m_imageSprite.getGraphics().drawImage(
							(paperWidth - iw) / 2, (paperHeight - ih) / 2, _image.getBitmap(),
							imageScale, imageScale );
				}
			}
		}
	}
}
