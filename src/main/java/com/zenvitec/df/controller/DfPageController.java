/*
 * Manages one page of a note. It keeps the page's paper size, taken from the model or from the
 * display. It builds a three-level sprite tree: the workarea sprite holds the paper sprite, which
 * holds a white texture sprite. It drives zoom and scrolling through the parent note controller,
 * which stores the zoom and offset values. activate picks a layout mode, and resetWorkarea then
 * zeroes the overflow, resizes the sprites, clamps the zoom and applies it to the stage and
 * viewport before scrolling. purgeChildren and restoreChildren detach the layer controllers and
 * later rebuild them from the model, and a temporary restore blocks purging.
 */
package com.zenvitec.df.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.ThicknessF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.un.form.UnFormBase;

/**
 * DF ページコントローラ<br>
 * DF ページの機能を提供します。<br>
 * ノートコントローラに対し、ページ用モデルが渡されます。<br>
 * その中身は、ページプロパティ、レイヤーモデル（複数）です。<br>
 */
public class DfPageController extends DfController {
	// 用紙フィット時の余白(dip)
	public static final float FIT_WIDTH_MARGIN = 20f;
	/**
	 * Both fit margins are in dip and go through dipToPx. They are taken off both sides of the
	 * viewport, so a width fit leaves twice the converted margin unused.
	 */
	public static final float FIT_HEIGHT_MARGIN = 50f;
	/**
	 * Subtracted from the shorter screen side in getZoomFitToDevice, and only there.
	 */
	static final float STATUSBAR_HEIGHT = 25;				// ステータスバーの高さ(dip)

	// 用紙サイズ
	private SizeF _paper = new SizeF(0, 0);

	// スプライト
	// _spriteはワークエリア全体、その子にpaperSprite(その子にpaperTextureSprite)
	protected Sprite _paperSprite=null;				// 用紙スプライト。大きさは用紙サイズ
	/**
	 * Has the same size as the paper sprite, and redrawn as a white rectangle by updateSprite
	 * unless the media is print.
	 */
	protected Sprite _paperTextureSprite=null;		// paperSpriteに配置する用紙背景スプライト。paperSpriteと同じ大きさ
	/**
	 * While true, purgeChildren returns without doing anything. turnInTemporary clears it.
	 */
	protected boolean _temporaryRestored;			// テンポラリ回復中ならtrue（この間はパージしない）

	public DfPageController(ControllerContext context,IModel page_model, String id) {
		super(context,page_model, id);
		// _purged starts false, so layer children count as present. updatePaperFromModel loads
		// _paper and, with doSave true, may write default paper and print sizes back into the
		// model.
		_purged = false;
		updatePaperFromModel();
		_sprite.name = "page";
	}


	@Override
	protected void init(ControllerContext context) {
		super.init(context);
		// スプライト生成
		_paperSprite=new Sprite();
		_paperSprite.name = "paper";
		_paperSprite.setX(getNoteController().getOverflow().left);
		_paperSprite.setY(getNoteController().getOverflow().top);
		_paperSprite.setWidth(this._paper.width);
		_paperSprite.setHeight(this._paper.height);
		_paperSprite.setClipping(false);

		// 子も作成
		_paperTextureSprite = new Sprite();
		_paperTextureSprite.name = "paperTexture";
		_paperTextureSprite.setX(0);
		_paperTextureSprite.setY(0);
		_paperTextureSprite.setWidth(this._paper.width);
		_paperTextureSprite.setHeight(this._paper.height);
		_paperTextureSprite.setClipping(false);
		_paperSprite.addChild(_paperTextureSprite);

		_sprite.addChild(_paperSprite);
	}

	@Override
	protected void initAfter(ControllerContext context, int flags) {
		super.initAfter(context, flags);
	}

	public DfNoteController getNoteController() {
		return (DfNoteController)_parent;
	}

	@Override
	public void destroyController(ControllerContext context) {
		// Sprites are detached and their graphics cleared before the fields are nulled. The null
		// checks let this run when init never created them or on a second call.
		if (this._sprite!=null && this._paperSprite!=null) {
			this._sprite.removeChild(this._paperSprite);
			this._paperSprite.getGraphics().clear();
		}
		if (this._paperSprite!=null && this._paperTextureSprite!=null) {
			this._paperSprite.removeChild(this._paperTextureSprite);
			this._paperTextureSprite.getGraphics().clear();
		}
		this._paperTextureSprite = null;
		this._paperSprite = null;
		super.destroyController(context);
	}


    /**
     * ページがアクティブになった事を配下の全コントローラに通知します。
     */
	public void notifyPageActivated() {
		// The anonymous handler needs a final reference to pass this page to each controller that
		// accessControllerTree visits.
		final DfPageController controller = this;

		accessControllerTree(new IControllerAccessHandler() {
			public void Access(DfController ctr) {
				ctr.pageActivated(controller);
			}
		});

	}

    /**
     * ページが非アクティブになる前に配下の全コントローラに通知します。
     */
	public void notifyPageDeactivating() {
		final DfPageController controller = this;

		accessControllerTree(new IControllerAccessHandler() {
			public void Access(DfController ctr) {
				ctr.pageDeactivating(controller);
			}
		});

	}

	private boolean _activated=false;
	protected int _autoPaper=0;
	/**
	 * Picks the layout mode. A page from a template uses OFFSET_HEAD once when _autoPaper is set,
	 * then resets it, so later activations use OFFSET_PAPER_WIDTH. Other pages ask the note
	 * controller, and if it answers UNDEFINED they use the saved zoom when the note model has one,
	 * else fit the whole paper centered.
	 */
	public void activate() {
		WaType initType;
		if (this.getDocument().isFromTemplate()) {
			if(_autoPaper != 0){
				_autoPaper = 0;
				initType=WaType.OFFSET_HEAD;
			} else {
				initType=WaType.OFFSET_PAPER_WIDTH;
			}
		}
		else {
			DfNoteController noteController = this.getNoteController();
			initType = noteController.queryWorkareaLayoutOnActivation();
			if (initType == WaType.UNDEFINED) {
				if ( _parent._model.getPropertyAsObject(ModelDef.ZOOM) != null) {
					initType=WaType.OFFSET_SAVED;
				}else{
					//モデルにズームが無い時は用紙全体を中央に表示
					initType=WaType.OFFSET_CENTER;
				}
			}
		}
		// Must be set before resetWorkarea, which returns early while the page is not activated.
		_activated=true;
		resetWorkarea(initType);
		_parent.getViewport().show();
        notifyPageActivated();
	}

	public boolean isActivated() { return _activated; }

    // ============================================================
    // ワークエリア同期
    // ============================================================
	void resetWorkarea(WaType initType) {
		if(!_activated) return;
		WaStatus modify=recalcWorkarea();
		float zoom=1;

		// Only these two modes start from the saved zoom. The fitting modes overwrite zoom below,
		// and any other mode keeps 1 before clamping.
		if(initType==WaType.FROM_PAPERSIZE || initType==WaType.OFFSET_SAVED){
			zoom=getZoom(); //保存されているzoom値
		}

		// Sprite sizes are refreshed before the zoom is applied, so the stage receives the final
		// workarea size.
		updateSpriteSize();
		// Example for OFFSET_HEAD on a non-tablet: viewport 1080 px and paper 600 wide give 1.8,
		// doubled to 3.6. The clamp that follows then still applies.
		if(initType==WaType.OFFSET_CENTER){
			zoom=getZoomFitToPaper(); //用紙全体
		}else if(initType==WaType.OFFSET_HEAD){
			//タブレットサイズでは余白付きの用紙幅、それ以外では余白なしの用紙幅の2倍
			if (CmUtils.isTabletSize()) {
				//用紙幅
				zoom=getZoomFitToPaperWidth();
			} else {
				//用紙幅の2倍
				zoom=getZoomFitToPaperWidthNoMargin()*2;
			}
		}else if(initType==WaType.OFFSET_PAPER_WIDTH){
			zoom=getZoomFitToPaperWidth(); //用紙幅
		}
		updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
		//ズーム制御
		setZoomMinMax();
		final float min_zoom = getMinZoom();
		final float max_zoom = getMaxZoom();
		if(zoom < min_zoom) zoom = min_zoom;
		if(zoom > max_zoom) zoom = max_zoom;

		// The zoom is persisted on the note model (the parent's model), not on the page model, and
		// recorded as the note's old zoom.
		_parent._model.setProperty(ModelDef.ZOOM, zoom);

		((DfNoteController)_parent).setOldZoom(zoom);

		getStage().setIgnoreDraw(false);

		// ステージに対して設定
		if(initType == WaType.FROM_PAPERSIZE){
			setZoom(zoom, true);
		} else {
	        getStage().transship(_sprite, zoom);
			getViewport().setZoomScale(zoom);      // ビューポートに反映
		}

		// The fitting modes recompute the offset. Otherwise the stored offset is reapplied only
		// when the paper origin moved or the saved layout was requested.
		if((initType == WaType.OFFSET_CENTER)||(initType == WaType.OFFSET_HEAD)||(initType == WaType.OFFSET_PAPER_WIDTH)){
			scrollForFitting();
		}else if((modify == WaStatus.STATUS_NEEDSCROLL)||(initType==WaType.OFFSET_SAVED)){
			float x = getOffsetX();
			float y = getOffsetY();
			setOffset(x, y, true, false);
		}

		//イベント通知
		if(modify != WaStatus.STATUS_NOCHANGE){
			notifyWorkareaChanged();
		}
	}

	/**
	 * Result of recalcWorkarea. NEEDSCROLL means the left/top overflow moved, so the stored offset
	 * must be reapplied. WORKAREAEXPAND means only right/bottom changed.
	 */
	private enum WaStatus{
		STATUS_NOCHANGE,
		STATUS_WORKAREAEXPAND,
		STATUS_NEEDSCROLL
	}
	/**
	 * Forces all four overflow sides to 0. Example: overflow (10,0,0,0) gives NEEDSCROLL,
	 * (0,0,5,0) gives WORKAREAEXPAND, and all zero gives NOCHANGE. A left/top change takes
	 * priority over a right/bottom one.
	 */
	private WaStatus recalcWorkarea(){
		float overfWidth=0;
		float overfHeight=0;
		WaStatus result;
		result=WaStatus.STATUS_NOCHANGE;
		//オーバーフローオフセット
		DfNoteController noteController = this.getNoteController();
		if(noteController.getOverflow().left != overfWidth || noteController.getOverflow().top != overfHeight) {
			ThicknessF thick = noteController.getOverflow();
			thick.left = overfWidth;
			thick.top = overfHeight;
			noteController.setOverflow(thick);
			result = WaStatus.STATUS_NEEDSCROLL;
		}
		if(noteController.getOverflow().right != overfWidth || noteController.getOverflow().bottom != overfHeight) {
			ThicknessF thick = noteController.getOverflow();
			thick.right = overfWidth;
			thick.bottom = overfHeight;
			noteController.setOverflow(thick);
			if(result == WaStatus.STATUS_NOCHANGE){ //needscrollが優先
				result = WaStatus.STATUS_WORKAREAEXPAND;
			}
		}
		return result;
	}



	/** ドキュメントごとのMaxZoomの取得
	 * @return MaxZoom
	 */
    public float getMaxZoom(){
    	// A fixed ceiling for every page; getMinZoom varies with the screen and paper.
    	return 50f;
    }

    /** ドキュメントごとのMinZoomの取得
     * @return MinZoom
     */
    public float getMinZoom(){
    	// The lower limit is the smaller of two zooms: the zoom for 0.5 magnification, and the
    	// zoom that fits the paper onto the shorter screen side with 20 dip horizontal and 50 dip
    	// vertical margins. The whole paper can therefore always be zoomed into view.
    	float defaultMinZoom = DfUtility.getZoomFromMagnification(0.5f);
    	float marginW = CmUtils.dipToPx(FIT_WIDTH_MARGIN);
    	float marginH = CmUtils.dipToPx(FIT_HEIGHT_MARGIN);

    	float zoomFitToDevice = this.getZoomFitToDevice(
    			new ThicknessF(marginW, marginH, marginW, marginH), getDocument().getAndroidContext());


    	return Math.min(defaultMinZoom, zoomFitToDevice);
    }

    /** スケールの上限下限の設定
     */
    protected void setZoomMinMax(){
    	Viewport view = getViewport();
    	view.setMinZoomScale(getMinZoom());
    	view.setMaxZoomScale(getMaxZoom());
    }

    /**
     * Checks the stage's live zoom, not the persisted one, and corrects it through setZoom with
     * notification.
     */
    protected void correctZoom(){
    	final float min_zoom = getMinZoom();
		final float max_zoom = getMaxZoom();
		final float stg_zoom = getStage().getZoom();
		if(stg_zoom < min_zoom) {
			setZoom(min_zoom, true);
		}
		if(stg_zoom > max_zoom) {
			setZoom(max_zoom, true);
		}
    }

	@Override
	public boolean listenBroadcast(BroadcastContext eventContext) {
		// Only a media change is handled, by redrawing the paper for the new media type. Always
		// returns false.
		MediaChangedBroadcastContext ctx = CmUtils.as(eventContext, MediaChangedBroadcastContext.class);
		if (ctx != null) {
			switch (ctx.getEventName()) {
			case MEDIA_CHANGED:
				updateSprite(ctx.getMediaType());
				break;
			default:
				break;
			}
		}
		return false;
	}

	// カレントページ以外なら子を要求する
	@Override
	public boolean demandChild(int index) {
		// Returns true for every index except the note's current page index.
		int pageIndex = getNoteController().getCurrentPageIndex();
		return pageIndex != index;
	}

    // ============================================================
    // パージ / 回復
    // ============================================================
	// 子コントローラを破棄してモデルのメモリを解放する
	public void purgeChildren(ControllerContext context) {
		// Does nothing while temporarily restored or already purged. Models are saved before any
		// child is detached, so purgeMemory does not drop unsaved data. Stage updates are queued
		// by the disposer and released in finally, even on failure.
		if (!_temporaryRestored && !_purged) {
			if (context == null) {
				context = createControllerContext(this);
			}
			context.setPurged(true);
			context.setClosed(false);
			context.parent = this;
			StageQueueingDisposer d = new StageQueueingDisposer(getStage());
			try {
				onPurging(context);
				_document.saveModels();
				_purged = true;
				// Children are detached from last to first, so each removal leaves the indexes of
				// the remaining children unchanged.
				for (int i = _children.size() - 1; i >= 0; i--) {
					DfController controller = _children.get(i);
					IModel purgeModel = controller._model;
					DfController.detachFromControllerTree(context, this, controller);
					purgeModel.purgeMemory(true);
				}
				onPurged(context);
			} finally {
				d.dispose();
			}
		}
	}

	// モデルから子コントローラを作り直す
	public void restoreChildren(ControllerContext context) {
		// Rebuilds the layer controllers depth-first from the page model and initializes their
		// descendants. _purged is cleared before onRestored, so hooks see live children. A
		// cancelled restore is purged again and reported to the purge manager.
		if (_purged) {
			StageQueueingDisposer d = new StageQueueingDisposer(getStage());
			try {
				if (context == null) {
					context = createControllerContext(this);
				}
				context.setRestored(true);
				context.parent = this;
				onRestoring(context);
				_document.getControllerFactory().createChildrenAsDepthFirst(context, _model);
				initChildrenDescendants(context);
				_purged = false;
				onRestored(context);
				if (context.isCancelled()) {
					purgeChildren(context);
					getNoteController().getPurgeManager().onPageRestoreCancelled(this);
				}
			} finally {
				d.dispose();
			}
		}
	}

	public void restoreTemporary(ControllerContext context) {
		// The flag is set even when nothing needs restoring, so a later purge is held off until
		// turnInTemporary.
		_temporaryRestored = true;
		if (_purged) {
			restoreChildren(context);
		}
	}

	public void turnInTemporary(ControllerContext context) {
		// Cleared first, because purgeChildren would otherwise return without purging.
		_temporaryRestored = false;
		DfNoteController noteController = this.getNoteController();
		if (noteController.getPurgeManager().isPurgeTarget(this)) {
			purgeChildren(context);
		}
	}

	/**
	 * Empty hooks called in order around purge and restore; subclasses may override them.
	 */
	protected void onPurging(ControllerContext context) {}

	protected void onPurged(ControllerContext context) {}

	protected void onRestoring(ControllerContext context) {}

	protected void onRestored(ControllerContext context) {}

    // ============================================================
    // 用紙サイズ
    // ============================================================
	private boolean updatePaperFromModel() {
		// Returns true only when the width or height differs from the current _paper. For template
		// pages, autoPaper is copied into the field first, because getPaperSizeFromModel deletes
		// it from the model when doSave is true.
		boolean changed = false;
		boolean fromTemplate = getDocument().isFromTemplate();
		if (fromTemplate) {
			_autoPaper = getModel().getPropertyAsInt("autoPaper", 0);
		}
		SizeF paper = getPaperSizeFromModel(getModel(), true, fromTemplate);
		if (_paper.width != paper.width || _paper.height != paper.height) {
			_paper.width = paper.width;
			_paper.height = paper.height;
			changed = true;
		}
		return changed;
	}

	// モデルに用紙サイズが無い（または自動用紙の）場合は画面サイズから求める
	public static SizeF getPaperSizeFromModel(IModel model, boolean doSave, boolean fromTemplate) {
		// A width or height whose absolute value is below 1e-05 counts as missing. Both are then
		// derived from the display pixels through calcPaperSize, as they also are for a template
		// page with autoPaper set.
		float paperWidth = (float) model.getPropertyAsDouble("paperWidth", 0);
		float paperHeight = (float) model.getPropertyAsDouble("paperHeight", 0);
		int autoPaper = model.getPropertyAsInt("autoPaper", 0);
		if (fromTemplate && autoPaper != 0) {
			paperWidth = 0;
			paperHeight = 0;
		}
		if (Math.abs(paperWidth) < 1e-05 || Math.abs(paperHeight) < 1e-05) {
			DisplayMetrics metrics = CmUtils.getDisplayMetrics();
			Size size = UnFormBase.calcPaperSize(metrics.widthPixels, metrics.heightPixels);
			paperWidth = size.width;
			paperHeight = size.height;
			if (doSave) {
				model.setProperty("paperWidth", paperWidth);
				model.setProperty("paperHeight", paperHeight);
				// 印刷サイズはA4(72dpi)を用紙の向きに合わせる
				float a4w = Math.round(DfUtility.mm2px(210f, 72f));
				float a4h = Math.round(DfUtility.mm2px(297f, 72f));
				float printWidth;
				if (paperWidth < paperHeight) {
					printWidth = a4w;
				} else {
					printWidth = a4h;
				}
				float printHeight = paperWidth < paperHeight ? a4h : a4w;
				model.setProperty("printWidth", printWidth);
				model.setProperty("printHeight", printHeight);
			}
		}
		// autoPaper is removed whenever saving, even if the model already had a paper size.
		if (autoPaper != 0 && doSave) {
			model.deleteProperty("autoPaper");
		}
		return new SizeF(paperWidth, paperHeight);
	}

	/**
	 * The parent is told after the controllers that accessControllerTree visits.
	 */
	protected void notifyWorkareaChanged() {
		final DfPageController controller = this;

		accessControllerTree(new IControllerAccessHandler() {
			public void Access(DfController ctr) {
				ctr.workareaChanged(controller);
			}
		});
		_parent.workareaChanged(this);
	}

	protected void notifyPaperChanged() {
		final DfPageController controller = this;

		accessControllerTree(new IControllerAccessHandler() {
			public void Access(DfController ctr) {
				ctr.paperSizeChanged(controller);
			}
		});
		_parent.paperSizeChanged(this);
	}

    // ============================================================
    // スプライトサイズ
    // ============================================================
    void updateSpriteSize() {
    	// ワークエリア全体（用紙 + オーバーフロー）
    	DfNoteController noteController = this.getNoteController();
    	// Workarea size equals paper plus overflow on each side. The workarea sprite is only reset
    	// when its size differs, while the paper sprites are always re-placed at the overflow
    	// origin.
    	final float width = _paper.width + noteController.getOverflow().left + noteController.getOverflow().right;
		final float height = _paper.height + noteController.getOverflow().top + noteController.getOverflow().bottom;
		if(_sprite.getWidth() != width || _sprite.getHeight() != height) {
			_sprite.setClipping(false);
			_sprite.setX(0);
			_sprite.setY(0);
			_sprite.setWidth(width);
			_sprite.setHeight(height);
		}
		_paperSprite.setClipping(false);
		_paperSprite.setX(getNoteController().getOverflow().left);


		_paperSprite.setY(getNoteController().getOverflow().top);
		_paperSprite.setWidth(_paper.width);
		_paperSprite.setHeight(_paper.height);

		// 用紙背景スプライトも用紙サイズに合わせて変更
		// 親スプライトの左上と同じかつ幅と高さは親のサイズそのものにする
		_paperTextureSprite.setClipping(false);
		_paperTextureSprite.setX(0);
		_paperTextureSprite.setY(0);
		_paperTextureSprite.setWidth(_paper.width);
		_paperTextureSprite.setHeight(_paper.height);
	}

	/**
	 * Print media hides the paper background. Any other type shows it as a white filled rectangle
	 * of paper size with zero line width. The paper sprite's own graphics are cleared in both
	 * cases.
	 */
	public void updateSprite(ControllerContext.MediaType mediatype) {
		boolean display_paper = true;
		switch(mediatype) {
		case MEDIATYPE_PRINT:
			display_paper = false;
			break;
		default:
			break;
		}
		Graphics graphics;
		_paperSprite.getGraphics().clear();
		if(display_paper) {
			_paperTextureSprite.setVisible(true);
			graphics = _paperTextureSprite.getGraphics();
			graphics.clear();
			graphics.setLineWidth(0);
			graphics.setFillPaint(PaintSolid.WHITE);

			graphics.drawRect(0, 0, _paper.width, _paper.height);
		} else {
			_paperTextureSprite.setVisible(false);
		}
	}

	// ============================================================
	// スプライト(Sprite)
	// ============================================================
	@Override
	public Sprite getBindSprite() {
		// Children bind to the paper sprite rather than to the workarea sprite _sprite.
		return _paperSprite;
	}
	public Sprite getPaperSprite() {
		return _paperSprite;
	}
	Sprite getWorkareaSprite() {
		return _sprite;
	}

	//
	// controller tree
	//
	@Override
	public DfPageController pageController() { return this; }
	/**
	 * Returns null when there is no current layer.
	 */
	@Override public DfController getCurrentUnitContainer(){
		DfLayerController layer = getCurrentLayer();
		return (layer!=null) ? layer.getCurrentUnitContainer() : null;
	}

	public DfPageController getPageController() {
		return this;
	}
	public int getPageIndex() {
		DfNoteController noteController = (DfNoteController) _parent;

		// Returns -1 when the page has no note controller.
		return noteController==null ? -1 : noteController.getPageIndex(this);
	}
	public boolean isCurrentPage() {
		DfNoteController note_ctl = (DfNoteController)_parent;
		return note_ctl.getCurrentPageIndex()==getPageIndex();
	}

	// ============================================================
	// ワークエリア
	// ============================================================
	// ワークエリアの大きさ := paperサイズ + overflowサイズ
	public float getWorkareaWidth()  { return _paper.width  + getNoteController().getOverflow().left + getNoteController().getOverflow().right; }
	public float getWorkareaHeight() { return _paper.height + getNoteController().getOverflow().top  + getNoteController().getOverflow().bottom; }
	public float getPaperWidth()  { return this._paper.width; }
	public float getPaperHeight() { return this._paper.height; }
	float getWorkareaTop()   { return getNoteController().getOverflow().top; }
	float getWorkareaLeft()  { return getNoteController().getOverflow().left; }
	float getWorkareaRight() {return getNoteController().getOverflow().right; }
	float getWorkareaBottom() { return getNoteController().getOverflow().bottom; }
	/**
	 * Print size falls back to the paper size when the model has no value.
	 */
	public float getPrintWidth() { return (float) _model.getPropertyAsDouble(ModelDef.PRINT_WIDTH, getPaperWidth()); }
	public void setPrintWidth(float v) { _model.setProperty("printWidth", v); }
	public float getPrintHeight() { return (float) _model.getPropertyAsDouble(ModelDef.PRINT_HEIGHT, getPaperHeight()); }
	public void setPrintHeight(float v) { _model.setProperty("printHeight", v); }
	/**
	 * The model and the field are updated together. The workarea is reset only for the current
	 * page, and resetWorkarea itself also requires activation. The redraw and the notification
	 * always happen.
	 */
	public void setPaperSize(float width, float height) {  // 用紙サイズ変更
		_model.setProperty("paperWidth",width);
		_model.setProperty("paperHeight",height);
		this._paper.width=width;
		this._paper.height=height;
		if (isCurrentPage()) {
			resetWorkarea(WaType.FROM_PAPERSIZE);
		}

		//用紙の描画を更新
		updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
		
		notifyPaperChanged();
	}

	//永続化設定値（ノートコントローラが保持）
	public float getZoom(){
		// Zoom and offset are shared per note, so every page reads the note controller's value.
		return ((DfNoteController)_parent).getZoom();
	}

	//永続化設定値（ノートコントローラが保持）
	public void setZoom(float zoom, boolean notify) {
		((DfNoteController)_parent).setZoom(zoom, notify);
	}
	/**
	 * Model property keys. Several setters use the same strings as literals, so a renamed key must
	 * be changed there as well.
	 */
	public class ModelDef {
		public static final String PRINT_WIDTH = "printWidth";
		public static final String PRINT_HEIGHT = "printHeight";
		public static final String AUTO_PAPER = "autoPaper";
        public static final String PAPER_WIDTH = "paperWidth";
        public static final String PAPER_HEIGHT = "paperHeight";
        public static final String ZOOM = "zoom";
        public static final String CURRENT_LAYER = "currentLayer";
	}

	public float getOffsetX() {
		return ((DfNoteController)_parent).getOffsetX();
	}
	public float getOffsetY() {
		return ((DfNoteController)_parent).getOffsetY();
	}

	//永続化設定値
	private void setOffset(float x, float y,boolean doScrollRect, boolean animated) {
		((DfNoteController)_parent).setOffset(x, y, doScrollRect, animated);
	}

	// ----------------------------------------------------
	// viewport 絶対/相対
	// ----------------------------------------------------
	public PointF getContentOffsetInRootSprite() {
		// The viewport's content offset is in stage coordinates and is converted to root sprite
		// coordinates.
		final Stage stage = this.getStage();
		final Viewport viewport = this.getViewport();
		return stage.stageToSprite(viewport.getContentOffset());
	}
	public PointF getViewportOffset() {
		// Converts further into the paper sprite's local coordinates.
		return _paperSprite.globalToLocal(getContentOffsetInRootSprite());
	}
	public float getViewportOffsetX() {
		PointF p = getViewportOffset();
		return p.x;
	}
	public float getViewportOffsetY() {
		PointF p = getViewportOffset();
		return p.y;
	}
	/**
	 * Viewport pixels divided by the stage zoom give sprite units. Example: 1080 px at zoom 2 is
	 * 540.
	 */
	public float getViewportWidth() {
		final float v_width = getViewport().getWidth();
		final float zoom = getStage().getZoom();
		return v_width/zoom;
	}
	public float getViewportHeight() {
		final float v_height = getViewport().getHeight();
		final float zoom = getStage().getZoom();
		return v_height/zoom;
	}
	/**
	 * The rectangle is in paper coordinates, and its width and height are the viewport size
	 * divided by the stage zoom.
	 */
	public void getViewportRect(RectF rect) {
		PointF offset = getViewportOffset();
		final float v_width = getViewport().getWidth();
		final float v_height = getViewport().getHeight();
		final float zoom = getStage().getZoom();

		rect.set(offset.x, offset.y, offset.x+v_width/zoom, offset.y+v_height/zoom);
	}

	// ----------------------------------------------------
	// viewport スクロール処理
	// ----------------------------------------------------

	// スクロールイベント
	@Override public void onViewportScrollEnd(CmContext context) {
		// Stores where the user scrolled without scrolling again (doScrollRect false).
		super.onViewportScrollEnd(context);
		final PointF offset = getContentOffsetInRootSprite();
		setOffset(offset.x, offset.y, false, false);
	}
	@Override public void onViewportZoomEnd(CmContext context) {
		super.onViewportZoomEnd(context);
		// Persists the stage zoom only when it differs and without notification, then stores the
		// offset reached by the gesture.
		final float stg_zoom = getStage().getZoom();
		final float cur_zoom = getZoom();
		if(stg_zoom!=cur_zoom) {
			setZoom(stg_zoom, false);
		}
		// offsetを再配置する
		final PointF offset = getContentOffsetInRootSprite();
		setOffset(offset.x, offset.y, false, false);
	}

	// offsetの制限を行わない
	public void setViewportOffset(PointF p, boolean animated) {
		DfNoteController noteController = this.getNoteController();
		// Adds the overflow's left/top to convert a paper-relative point into the note's offset.
		setOffset(p.x+noteController.getOverflow().left, p.y+noteController.getOverflow().top, true, animated);
	}

	// 指定した矩形領域が表示領域内に収まるように調整
	public void scrollRectToVisible(RectF rect_inSp, boolean animated) {
		scrollRectToVisible(rect_inSp, animated, new ThicknessF());
	}

	/**
	 * 指定された矩形が表示されるようにスクロールします。
	 * marginを指定すれば余裕を持って表示されるようにする事ができます。
	 * 項目の自動スクロールに使ってください。
	 * @param rectInSp 表示したい矩形領域。sprite座標系で指定します。
	 * @param animated アニメーション実行
	 * @param margin 余白。この余白を確保してscrollRectToVisibleします。
	 */
	public void scrollRectToVisible(RectF rectInSp, boolean animated, ThicknessF margin ) {
		// The visible area is the viewport minus the margins, converted to sprite coordinates.
		final Viewport viewport = getViewport();
		RectF contentRectInViewport = new RectF(
			margin.left, margin.top,
			viewport.getWidth()-margin.right, viewport.getHeight()-margin.bottom
		);
		RectF contentRectInStage = viewport.viewportToStage(contentRectInViewport); 
		final Stage stage = viewport.getStage();
		RectF contentRectInSprite = stage.stageToSprite(contentRectInStage);
		
		float dx = 0;
		float dy = 0;
		if( rectInSp.right > contentRectInSprite.right ) { // 右を表示
			dx = rectInSp.right - contentRectInSprite.right;
		}
		// Left and top are checked after right and bottom, so when the rect is larger than the
		// visible area its left/top edge wins. Example: visible right 500 and rect right 520 give
		// dx 20.
		if( rectInSp.left < contentRectInSprite.left ) { // 左を表示
			dx = rectInSp.left - contentRectInSprite.left;
		}
		if( rectInSp.bottom > contentRectInSprite.bottom ) { // 下を表示
			dy = rectInSp.bottom - contentRectInSprite.bottom;
		}
		if( rectInSp.top < contentRectInSprite.top ) { // 上を表示
			dy = rectInSp.top - contentRectInSprite.top;
		}
		
		if( dx!=0 || dy!=0 ) {
			final float zoom = stage.getZoom();
			PointF contentOffsetPx = viewport.getContentOffset();
			// The current content offset is divided by zoom to get sprite units, and the needed
			// shift is added.
			setViewportOffset( new PointF(contentOffsetPx.x / zoom + dx, contentOffsetPx.y / zoom + dy), animated );
		}
	}

	// 指定した矩形がビューポートに収まるようにズームし、中央に表示
	public void fitToRect(RectF rect) {
		// Zoom first fits the width, then falls back to height if the rect would be too tall.
		// Example: viewport 1000x800 and rect 500x500 give 2, then 1000 > 800, so 1.6. The result
		// is clamped, and the offset puts the rect's center in the viewport's center: left + 250 -
		// 312.5.
		Viewport vp = getViewport();
		float v_width = vp.getWidth();
		float v_height = vp.getHeight();
		float zoom = v_width / rect.width();
		if (rect.height() * zoom > v_height) {
			zoom = v_height / rect.height();
		}
		float zoomMax = getMaxZoom();
		if (zoom > zoomMax) {
			zoom = zoomMax;
		} else {
			float zoomMin = getMinZoom();
			if (zoom < zoomMin) {
				zoom = zoomMin;
			}
		}
		float offsetX = rect.left + rect.width() / 2f - v_width / zoom / 2f;
		float offsetY = rect.top + rect.height() / 2f - v_height / zoom / 2f;
		setZoom(zoom, true);
		setOffset(offsetX, offsetY, true, false);
	}


	// ============================================================
	// ズーム
	// ============================================================
	void zoomToMagnification(float mag) {
		// Magnification is converted to zoom and floored at the minimum zoom. The current offset
		// is then reapplied so the view is re-scrolled at the new zoom.
		float zoom = DfUtility.getZoomFromMagnification(mag); // 倍率からズーム値に変換
		float w_zoom = getZoomFitToWorkarea();
		if(zoom < w_zoom) zoom=w_zoom;	// 最小ズーム未満になるならfix
		setZoom(zoom, true);
		setOffset( getOffsetX(), getOffsetY(), true, false);
	}
	public void fitToPaper() {
		float zoom=getZoomFitToPaper();
		setZoom(zoom, true);
		scrollForFitting();
	}

	public void fitToPaperWidth(){
		float zoom=getZoomFitToPaperWidth();
		setZoom(zoom, true);
		scrollForFitting();
	}

	void scrollForFitting(){
		float x,y;
		// 用紙がビューポートより大きければ用紙の端に、小さければ中央に配置
		if(getPaperWidth()>getViewportWidth()){
			x=getWorkareaLeft();
		}else{
			x=getWorkareaLeft()-(getViewportWidth()-getPaperWidth())/2f;
		}
		if(getPaperHeight()>getViewportHeight()){
			y=getWorkareaTop();
		}else{
			y=getWorkareaTop()-(getViewportHeight()-getPaperHeight())/2f;
		}
		setOffset(x, y, true, false);
	}
	float getMagnification() {// 現在のズームを倍率表示に変換して取得
		return DfUtility.getMagnificationFromZoom(getZoom());
	}

	/**
	 * The margin is removed from both sides of the viewport. Example: viewport 1080 px with the
	 * margin at 60 px gives 960 / 600 paper = 1.6. The result is floored at the minimum zoom.
	 */
	float getZoomFitToPaperWidth() {
		final float viewport_width = getViewport().getWidth();
		float p_width=getPaperWidth();
		float v_width=viewport_width - (CmUtils.dipToPx(FIT_WIDTH_MARGIN)*2);
		float zoom=v_width/p_width;
		float w_zoom = getZoomFitToWorkarea();
		if(zoom < w_zoom) zoom=w_zoom;	// 最小ズーム未満になるならfix
		return zoom;
	}
	/**
	 * Same as the width fit but without margins. Used doubled by OFFSET_HEAD on non-tablets.
	 */
	float getZoomFitToPaperWidthNoMargin() {
		float p_width=getPaperWidth();
		final float v_width = getViewport().getWidth();
		float zoom=v_width/p_width;
		float w_zoom = getZoomFitToWorkarea();
		if(zoom < w_zoom) zoom=w_zoom;	// 最小ズーム未満になるならfix
		return zoom;
	}
	/**
	 * Like the width fit, with the larger vertical margin.
	 */
	float getZoomFitToPaperHeight() {
		final float viewport_height = getViewport().getHeight();
		float p_height=getPaperHeight();
		float v_height=viewport_height - (CmUtils.dipToPx(FIT_HEIGHT_MARGIN)*2);
		float zoom=v_height/p_height;
		float w_zoom = getZoomFitToWorkarea();
		if(zoom < w_zoom) zoom=w_zoom;	// 最小ズーム未満になるならfix
		return zoom;
	}
	// 用紙全体を表示（小さい方を使う）
	public float getZoomFitToPaper() {
		float w_zoom = getZoomFitToPaperWidth();
		float h_zoom = getZoomFitToPaperHeight();
		float zoom;
		if(w_zoom < h_zoom) zoom=w_zoom; else zoom=h_zoom;
		float wo_zoom = getZoomFitToWorkarea();
		if(zoom < wo_zoom) zoom=wo_zoom;	// 最小ズーム未満になるならfix
		return zoom;
	}
	/**
	 * The workarea floor is simply the minimum zoom.
	 */
	float getZoomFitToWorkarea(){
		return getMinZoom();
	}

	float getZoomFitToDevice(ThicknessF margin, Context ctx) {

		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

		// 画面の短辺からマージンを除いた領域に用紙が収まるズーム値（幅・高さの小さい方）を返す
		Display disp = wm.getDefaultDisplay();
		Point s = new Point();
		disp.getSize(s);
		// Both axes use the shorter screen side, so the result does not depend on orientation.
		int tabletSizeDeviceMinPx = Math.min(s.x, s.y);

		float minAreaSize = tabletSizeDeviceMinPx;
		minAreaSize -= CmUtils.dipToPx(STATUSBAR_HEIGHT);

		float p_width=getPaperWidth();
		float v_width=minAreaSize - (margin.left + margin.right);
		float w_zoom = v_width/p_width;


		float p_height=getPaperHeight();
		float v_height=minAreaSize - (margin.top + margin.bottom);
		float h_zoom = v_height/p_height;

		// Example: side 1080 minus a 75 px status bar is 1005. Side margins of 60+60 give 885/600
		// = 1.475, top and bottom of 150+150 give 705/800 ≈ 0.88, and the smaller, 0.88, is
		// returned.
		return w_zoom > h_zoom ? h_zoom : w_zoom;
	}

	/**
	 * Counts the child controllers, so it reflects the controllers currently attached to the page.
	 */
	public int getNumberOfLayers() {
		return this._children.size();
	}
	public DfLayerController getLayer(int index) {
		// Layers must not be accessed while purged.
		if(_purged) {
			throw new AssertionError();
		}
		return (DfLayerController) getChild(index);
	}
	public int getLayerIndex(DfLayerController ctr) {
		return getChildIndex(ctr);
	}
	protected void addLayer(IModel layerModel) { // new layer model
		insertLayer(getNumberOfLayers(), layerModel);
	}
	/**
	 * An index equal to the count appends to the model and attaches at the end (-1). Otherwise the
	 * new model goes before the existing layer's model at that index. A current layer at or after
	 * the index shifts up: current 2 with an insert at 1 becomes 3.
	 */
	protected void insertLayer(int layerIndex, IModel layerModel) { // new layer model
		if (layerModel!=null) {
			if (getNumberOfLayers()==layerIndex) {		// 最後（あるいは0）でインデックスが指定された場合
				_model.add(layerModel);
				DfUtility.attachChildControllerFromModel(layerModel, this, -1);
			} else {
				DfLayerController refCtr = getLayer(layerIndex);
				if (refCtr!=null) {
					IModel refModel = refCtr.getModel();
					if (refModel!=null) {
						_model.insertBefore(refModel, layerModel);
						DfUtility.attachChildControllerFromModel(layerModel, this, layerIndex);
						int num=getCurrentLayerIndex();
						if (layerIndex<=num) {
							setCurrentLayerIndex(num+1);
						}
					}
				}
			}
		}
	}
	/**
	 * Out-of-range indexes and the removal of the only layer are ignored. Removing below the
	 * current layer decrements the index. Removing the current one keeps the index, which then
	 * points at the next layer, unless it was last. Example: 3 layers with current 2, removing 2
	 * sets current to 1.
	 */
	protected void removeLayerAt(int layerIndex) {
		if(layerIndex>=0 && layerIndex<_children.size() && this._children.size()!=1) {
			DfLayerController ctr = getLayer(layerIndex);
			if(ctr!=null) {
				this._model.remove(ctr.getModel());
				DfUtility.detachChildController(ctr);

				// カレントレイヤ修正
				int num=getCurrentLayerIndex();
				if (layerIndex<num) {
					setCurrentLayerIndex(num-1);
				} else if (layerIndex==num) {
					int lastIndex=getNumberOfLayers()-1;
					if (num>=lastIndex) {
						setCurrentLayerIndex(lastIndex);
					}
				}
			}
		}
	}
	public DfLayerController getCurrentLayer() {
		assert(_purged==false);
		int layerIndex=getCurrentLayerIndex();

		return (DfLayerController)getChild(layerIndex);
	}
	public int getCurrentLayerIndex() {
		// Defaults to the first layer when the model has no value.
		return this._model.getPropertyAsInt(ModelDef.CURRENT_LAYER, 0);
	}
	public void setCurrentLayerIndex(int value) {
		// Out-of-range values are ignored, leaving the stored index unchanged.
		if (value>=0 && value<_children.size()) {
			this._model.setProperty(ModelDef.CURRENT_LAYER, value);
		}
	}

	// 最小ズーム時のビューポートが用紙中央に来る正方形の描画範囲
	public RectF getDrawBounds(){
		// The square side is the larger viewport dimension divided by the minimum zoom, centered
		// on the paper. Example: viewport 1080x1920 at minimum 0.8 gives 2400, and a 600x800 paper
		// gives -900, -800 as left and top.
		int height=getViewport().getHeight();
		int width=getViewport().getWidth();

		float view_dist = Math.max(width, height);
		view_dist = view_dist / getMinZoom();

		final float PAPER_OFFSET_LEFT=(getPaperWidth()-view_dist)/2.f;

		final float PAPER_OFFSET_TOP=(getPaperHeight()-view_dist)/2.f;

		return RectEx.newRectF(
				PAPER_OFFSET_LEFT,
				PAPER_OFFSET_TOP,
				view_dist,
				view_dist
				);
	}

	/**
	 * Layout mode chosen at activation or after a paper change. It selects the starting zoom in
	 * resetWorkarea and whether the view is re-scrolled afterwards.
	 */
	public enum WaType {
		UNDEFINED,
		FROM_PAPERSIZE,
		OFFSET_SAVED,
		OFFSET_CENTER,
		OFFSET_HEAD,
		OFFSET_PAPER_WIDTH
	}
}
