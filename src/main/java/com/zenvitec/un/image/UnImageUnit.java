/*
 * Displays an image attachment on a page unit, optionally cropped to a rectangular mask and
 * clipped to a quadratic-curve path, with an opacity. The model holds the attachment ticket and
 * the mask rectangle in raw image units, along with the opacity, the shadow flag and the curve
 * points. initImage and getBitmap load and cache the bitmap lazily, and updateSprite redraws the
 * child picture sprite from that model state. setImage (replacement) and completeEditing (the edit
 * dialog's result) each write an undo model whose old/new keys performUndoOrRedo reads back. When
 * the unit is directable, masking changes are sent through the direction manager, and received
 * masking or shadow directions are applied to the model.
 */
package com.zenvitec.un.image;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.share.Path;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.ImageEditDialog;
import com.zenvitec.un.image.direction.UnImageMaskingDirectionData;
import com.zenvitec.un.image.direction.UnImageShadowDirectionData;
import com.zenvitec.un.util.UnGeoPropUndoSupport;
import com.zenvitec.un.util.UnRubberBandSupport;
import com.zenvitec.un.web.UnWebUnit;

import java.util.List;

/**
 * UnImageUnit 画像ユニットクラス
 */
public class UnImageUnit extends NtUnitController implements INsDirectionHandler {
	/**
	 * Model type passed to newModel in createImageModel.
	 */
	public final static String MODELTYPE = "$image";

	// 画像編集ビューを閉じるためのコールバック
	ICloseImageEditDialog mCloseImageEditDialog = null;

	// 画像ソースの画素数
	Size _imageSize = null;

	// 画像本体
	protected BitmapEx _image = null;

	// 表示用スプライト.（ _sprite は ユニット全体のトランスフォーマとして使用する）
	private Sprite _pictureSprite;

	// ラバーバンド操作のサポート
	UnRubberBandSupport _rubberBand = new UnRubberBandSupport(this, new UnRubberBandSupport.IRubberBandSupportCallback() {
		@Override
		public Boolean onRubberBandChanged(GeometricProps props) {
			return null;
		}

		@Override
		public RbConstants.Activity hitTest(RbRubberBandAction action, PointF point) {
			return null;
		}

		@Override
		public boolean notifyOutOfBoundsTapped(PointF point) {
			return false;
		}

		@Override
		public void notifyInBoundsTapped(PointF point) {
		}
	});


	// ================================================================
	// [ctor] / init / destroy
	// ================================================================

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 * @param model
	 * @param mediaType
	 */
	public UnImageUnit(ControllerContext context, IModel model, String mediaType) {
		super(context, model, mediaType);
	}

	/**
	 * 画像ユニット作成に必要なモデルを作成します.
	 * 
	 * @param modelman
	 * @param imageTicket
	 * @return
	 */
	public static IModel createImageModel(IModelManager modelman, String imageTicket) {
		// The new model has no mask size, so getMaskWidth/getMaskHeight read 0 and initImage later
		// fills them from the image size, which makes the whole image the mask. Version 1 matches
		// the absence of a curve path; see updateModelVersion.
		IModel unitModel = modelman.newModel(UnImageUnit.MODELTYPE);
		unitModel.setVersion(ModelDef.VERSION_1);
		unitModel.setProperty("unitId", CmLocalIdManager.getInstance()
				.generateSubIdWithType("unit"));
		unitModel.setProperty(ModelDef.IMAGE_TICKET, imageTicket);
		// 影の初期値は false にする.
		unitModel.setProperty(ModelDef.HAS_SHADOW, false);
		return unitModel;
	}

	/**
	 * The picture sprite must exist and match the root sprite's size before updateSprite draws
	 * into it. The direction handler registered here is removed again in preDestroyController.
	 */
	@Override
	protected void init(final ControllerContext context) {
		super.init(context);

		// ピクチャスプライトを生成
		_pictureSprite = new Sprite();
		_pictureSprite.setName("imageUnit");

		// PictureSprite は ルートスプライトのサイズになるため、ルートスプライトとサイズの同期を取る
		_pictureSprite.setWidth(_sprite.getWidth());
		_pictureSprite.setHeight(_sprite.getHeight());
		_sprite.addChild(_pictureSprite);
		// First draw; this loads the bitmap through getBitmap. If the ticket or attachment is
		// missing, the sprite is left cleared and only tags are drawn.
		updateSprite();

		// ダイレクションを受信する場合はここでハンドラ登録を行う
		if (isDirectable()) {
			// The app frame may have no direction manager, in which case no handler is registered.
			NsDirectionManager dm = this.getAppFrame().getDirectionManager();
			if (dm != null) {
				dm.registerHandler(this);
			}
		}

	}

	/**
	 * このコントローラーを含むページが非表示になったとき
	 */
	@Override
	public void pageDeactivating(DfPageController pageCtrl) {
		// Closes an open edit dialog so that its result callback cannot act on a page that is no
		// longer shown.
		if (mCloseImageEditDialog != null) {
			mCloseImageEditDialog.closeImageEditDialog();
		}
		super.pageDeactivating(pageCtrl);
	}

	/**
	 * 事前破棄します。 このメソッドを呼ぶと、イベントハンドラもすべて無効になります.
	 * 
	 * @param controllerContext
	 */
	@Override
	public void preDestroyController(ControllerContext controllerContext) {
		// Closes the dialog and unregisters the direction handler before the base teardown,
		// undoing what init and editImage set up.
		if (mCloseImageEditDialog != null) {
			mCloseImageEditDialog.closeImageEditDialog();
		}
		// ダイレクションを受信していた場合は無効化する
		if (isDirectable()) {
			NsDirectionManager dm = this.getAppFrame().getDirectionManager();
			if (dm != null) {
				dm.unregisterHandler(this);
			}
		}
		super.preDestroyController(controllerContext);
	}

	/**
	 * コントローラーを破棄します.
	 * 
	 * @param controllerContext
	 */
	@Override
	public void destroyController(ControllerContext controllerContext) {
		// Drops this unit's bitmap reference after the base teardown. _imageSize stays cached but
		// is unused afterwards.
		super.destroyController(controllerContext);
		this.releaseImage();
	}

	// ================================================================
	// Image Access
	// ================================================================

	private String getTicket() {
		// The ticket keys the attachment in the document's attachment manager; it is null for a
		// model without an image.
		return _model.getPropertyAsString(ModelDef.IMAGE_TICKET);
	}
	/**
	 * Does nothing when _image is already set. On its first call it reads the pixel size from the
	 * attachment blob and caches it in _imageSize. It fills a zero mask size with the image size,
	 * then chooses between a freshly cropped bitmap and the shared attachment bitmap. When there
	 * is no ticket or the attachment is missing, _image (and possibly _imageSize) stay null.
	 */
	private void initImage() {
		if (_image == null) {
			AttachmentsManager aman = getDocument().getAttachmentManager();
			String ticket = getTicket();
			Blob imageData = null;
			Size size;
			
			// イメージ・サイズを取得
			if (_imageSize == null) {
				
				// チケットが無い場合は処理を抜ける
				if (ticket == null)
					return;

				// The blob is fetched only when the size is unknown, and it is kept in imageData
				// so the cropping branch below does not fetch it a second time.
				imageData = aman.getAttachment(ticket);
				if (imageData == null)
					return;
				
				_imageSize = ImageUtils.getBitmapSizeFromBlob(imageData);
			}
			size = _imageSize;
			
			// マスク・サイズを取得し、マスクが作成済みの場合と未作成の場合で処理を分ける
			float rawMw = getMaskWidth();
			float rawMh = getMaskHeight();
			// A mask size of 0 or less means the property was never written, so the full image
			// width and height are stored as the mask.
			if (rawMw <= 0) { // 旧バージョンからのアップグレード時
				rawMw = size.width;
				setMaskWidth(rawMw);
			}
			if (rawMh <= 0) {// 旧バージョンからのアップグレード時
				rawMh = size.height;
				setMaskHeight(rawMh);
			}
			// The long casts keep the products from overflowing int; casting the float mask sizes
			// to long drops their fractions. Example: a 1000x800 image gives 800000 and a 900x800
			// mask gives 720000; the difference of 80000 exceeds 40000, so a cropped bitmap is
			// made. A 990x800 mask gives a difference of 8000, so the full bitmap is used and
			// cropped at draw time.
			long rawImageSize = (long) size.width * size.height; 
			long rawMaskSize = (long) rawMw * (long) rawMh; 
			if (rawImageSize - rawMaskSize > 100 * 400) {
				// マスクしている場合は、マスクした場合のビットマップを作成する. 
				boolean hr = AttachmentsManager.isHighResolution();
				Rect maskRect = RectEx.newRect(getMaskOffsetX(), getMaskOffsetY(), rawMw, rawMh);
				// imageData is still null here when _imageSize was cached by an earlier call, so
				// the blob is fetched now.
				if (imageData == null) {
					imageData = aman.getAttachment(ticket);
					if (imageData == null)
						return;
				}
				Bitmap bmp = ImageUtils.createCroppedBitmapFromBlob(
						imageData
						, maskRect
						, AttachmentsManager.getBitmapShortSideSize(hr)
						, AttachmentsManager.getBitmapLongSideSize(hr)
								);
				// Wraps the cropped pixels together with the original image size and the mask
				// rectangle. addRef takes the reference that releaseImage later drops.
				_image = new BitmapEx(bmp, size, maskRect);
				_image.addRef();
			} else {
				// マスクしていない場合は、添付のビットマップをそのまま使う
				_image = aman.getBitmapAttachment(ticket);
			}
		}
	}

	/**
	 * Clears the field so the next getBitmap reloads from the model. _imageSize is kept, so a new
	 * ticket also needs _imageSize set to null.
	 */
	protected void releaseImage() {
		if (_image != null) {
			_image.release();
			_image = null;
		}
	}

	/**
	 * May still return null when initImage cannot load anything.
	 */
	private BitmapEx getBitmap() {
		if (_image == null) {
			initImage();
		}
		return _image;
	}

	/**
	 * initImage returns at once when _image is set, so callers clear _imageSize only after
	 * releasing the image, as setImage and the replace undo do.
	 */
	private Size getImageSize() {
		if (_imageSize == null) {
			initImage();
		}
		return _imageSize;
	}

	/**
	 * Mask offsets and sizes are in raw image units. editImage multiplies them by the bitmap's
	 * ratios to get pixels of the loaded bitmap.
	 */
	float getMaskOffsetX() {
		return (float)_model.getPropertyAsDouble(ModelDef.MASK_OFFSET_X, 0);
	}
	void setMaskOffsetX(float maskOffsetX) {
		_model.setProperty(ModelDef.MASK_OFFSET_X, maskOffsetX);
	}

	float getMaskOffsetY() {
		return (float)_model.getPropertyAsDouble(ModelDef.MASK_OFFSET_Y, 0);
	}
	void setMaskOffsetY(float maskOffsetY) {
		_model.setProperty(ModelDef.MASK_OFFSET_Y, maskOffsetY);
	}

	/**
	 * 0 is returned when the property is absent; initImage treats that as "not set".
	 */
	float getMaskWidth() {
		return (float)_model.getPropertyAsDouble(ModelDef.MASK_WIDTH, 0);
	}
	void setMaskWidth(float maskWidth) {
		_model.setProperty(ModelDef.MASK_WIDTH, maskWidth);
	}

	float getMaskHeight() {
		return (float)_model.getPropertyAsDouble(ModelDef.MASK_HEIGHT, 0);
	}
	void setMaskHeight(float maskHeight) {
		_model.setProperty(ModelDef.MASK_HEIGHT, maskHeight);
	}

	/**
	 * Points are in the same raw units as the mask offset. updateSprite reads them as a start
	 * point followed by control/end pairs.
	 */
	PointArray getMaskQCurvePathPoints() {
		return _model.getPropertyAsPointArray(ModelDef.MASK_QCURVE_PATH);
	}
	/**
	 * Passing null removes the property. The model version is then recomputed because it depends
	 * on whether a path exists.
	 */
	void setMaskQCurvePathPoints(PointArray points) {
		if (points != null) {
			_model.setProperty(ModelDef.MASK_QCURVE_PATH, points);
		} else {
			_model.deleteProperty(ModelDef.MASK_QCURVE_PATH);
		}
		updateModelVersion();
	}

	/**
	 * Defaults to 1, fully opaque; updateSprite uses the value as the sprite alpha.
	 */
	float getOpacity() {
		return (float)_model.getPropertyAsDouble(ModelDef.OPACITY, 1);
	}
	void setOpacity(float opacity) {
		_model.setProperty(ModelDef.OPACITY, opacity);
	}

	// モデルのバージョンアップ
	protected void updateModelVersion() {
		UnImageUnit.updateModelVersion(_model);
	}

	/**
	 * Version 2 exactly when a curve path property exists, otherwise version 1; static so it can
	 * be applied to a model without a controller.
	 */
	public static void updateModelVersion(IModel model) {
		// Path が無ければ Version1、あれば Version2.
		if (model.hasProperty(ModelDef.MASK_QCURVE_PATH)) {
			model.setVersion(ModelDef.VERSION_2);
		} else {
			model.setVersion(ModelDef.VERSION_1);
		}
	}


	// ================================================================
	// min-size
	// ================================================================
	@Override
	public SizeF getMinSize() {
		// The unit cannot be resized below 10 by 10.
		return new SizeF (10f, 10f);
	}


	// ================================================================
	// Focus Management
	// ================================================================

	/**
	 * フォーカスを取得できるかを返します.
	 */
	@Override
	public boolean canFocus() {
		// フォーカスを取得しない。
		return false;
	}

	/**
	 * フォーカスをセットした際のコールバック.
	 * 
	 * @param focusOpt
	 */
	@Override
	public void setFocus(NtFocusOption focusOpt) {
		super.setFocus(focusOpt);
	}

	/**
	 * フォーカスを削除した際のコールバック.
	 * 
	 * @param isFocusOutFromDescendents
	 */
	@Override
	public void killFocus(boolean isFocusOutFromDescendents) {
		super.killFocus(isFocusOutFromDescendents);
	}

	// ================================================================
	// Sprite Updateing
	// ================================================================

	private SizeF calcSpriteSize() {
		// The width and height properties default to -1 when absent, and each missing one falls
		// back to the image's pixel size. Example: width 200 with no height on a 640x480 image
		// gives 200x480. It runs inside updateSprite's try block, so a failure here is logged
		// there.
		Double cwp = _model.getPropertyAsDouble("width", -1);
		Double chp = _model.getPropertyAsDouble("height", -1);
		float width = cwp.floatValue();
		float height = chp.floatValue();

		if (width < 0 || height < 0) {
			Size imageSize = this.getImageSize();
			if (width < 0) {
				width = (float) imageSize.width;
			}
			if (height < 0) {
				height = (float) imageSize.height;
			}
		}
		return new SizeF(width, height);
	}

	// スプライトと image の表示状態を更新する.
	protected void updateSprite() {
		// Loads the bitmap lazily if no earlier call has cached it.
		BitmapEx limage = getBitmap();

		// Without pixels the sprite is cleared, and tags are still drawn so the unit remains
		// marked.
		if (limage == null || limage.getBitmap() == null) {
			CmLog.warn("cannot draw image.");
			_pictureSprite.getGraphics().clear();

			// 同時に tagSprite も更新.
			updateTagSprite(_mediaType);
			return;
		}

		try {
			SizeF sprite_size = this.calcSpriteSize();
			RectF destRect = RectEx.newRectF(0, 0, sprite_size.width, sprite_size.height);
			float alpha = getOpacity();

			// Update BitmapSprite Geometry
			_pictureSprite.setWidth(sprite_size.width);
			_pictureSprite.setHeight(sprite_size.height);
			_pictureSprite.setAlpha(alpha);

			// Update BitmapSprite Pattern Paths
			_pictureSprite.getGraphics().clear();

			// QCurve path の指定がある場合はスプライトのクリッピングパスを設定する
			Path quadPath = null;
			PointArray qc = getMaskQCurvePathPoints();
			// The path is built only from four points up. Point 0 is the start, and each following
			// (control, end) pair adds one quadratic segment; a trailing point without a partner
			// is skipped. Example: five points give segments (1,2) and (3,4).
			if (qc != null && qc.size() > 3) {
				// Converts raw mask units to sprite units. Example: mask width 400 shown at sprite
				// width 200 gives scalex 0.5, so a point at x=150 with mask offset 50 lands at
				// (150-50)*0.5 = 50.
				float scalex = sprite_size.width / getMaskWidth();
				float scaley = sprite_size.height / getMaskHeight();
				float maskOffsetX = getMaskOffsetX();
				float maskOffsetY = getMaskOffsetY();
				PointF pt = qc.get(0);
				quadPath = Path.create();
				quadPath.setFillType(android.graphics.Path.FillType.EVEN_ODD); // ねじれ、重なり項目のあるマスクを想定してません. 重なった部分は輪抜けされます.

				quadPath.moveTo((pt.x - maskOffsetX) * scalex, (pt.y - maskOffsetY) * scaley);
				int ix = 1;
				while (ix + 1 < qc.size()) {
					PointF ctrl = qc.get(ix);
					PointF pt1 = qc.get(ix + 1);
					quadPath.quadTo((ctrl.x - maskOffsetX) * scalex, (ctrl.y - maskOffsetY) * scaley, (pt1.x - maskOffsetX) * scalex, (pt1.y - maskOffsetY) * scaley);
					ix += 2;
				}
				quadPath.close();
			}
			// パスが無い場合はクリッピングを解除
			_pictureSprite.setClippingPath(quadPath);
			
			// 切り出し済みの画像は全体をそのまま描画する
			if (_image.isCropped()) {
				// A cropped bitmap already holds only the mask area, so all of it is stretched
				// onto destRect.
				Bitmap jBmp = _image.getBitmap();
				Rect src = new Rect(0, 0, jBmp.getWidth(), jBmp.getHeight());
				_pictureSprite.getGraphics().drawImage(jBmp, src, destRect);
			} else {
				// The ratios convert raw mask units into pixels of the loaded bitmap. Example:
				// mask x 100 with ratioX 0.5 gives a source left edge of 50.
				float ratioX = limage.getRatioX();
				float ratioY = limage.getRatioY();
				Rect maskRect = RectEx.newRect(this.getMaskOffsetX() * ratioX, this.getMaskOffsetY() * ratioY, this.getMaskWidth() * ratioX, this.getMaskHeight() * ratioY);
				_pictureSprite.getGraphics().drawImage(limage.getBitmap(), maskRect, destRect);
			}
		} catch (Throwable th) {
			// Any drawing failure ends the same way as a missing bitmap: the error is logged, the
			// sprite is cleared and tags are redrawn.
			CmLog.error(th, "UnImageUnit.updateSprite");
			CmLog.warn("cannot draw image.");
			_pictureSprite.getGraphics().clear();
			updateTagSprite(_mediaType);
		}

	}
	
	/**
	 * 自身のスプライトを更新します.
	 */
	private void updateSprite(boolean updateBitmap) {
		// With false this only redraws. With true the bitmap is reloaded from the model, which is
		// needed after mask changes because the crop depends on them.
		if (!updateBitmap) {
			updateSprite();
			return;
		}

		// The disposer wraps the whole reload and is disposed in finally, so this also happens
		// when drawing throws.
		StageQueueingDisposer sqd = new StageQueueingDisposer(_pictureSprite);

		try {
			BitmapEx expBmp = null;
			// Holds an extra reference on the old bitmap so it stays referenced while updateSprite
			// loads and draws the new one; the reference is dropped afterwards.
			if (_image != null) {
				_image.addRef();
				expBmp = _image;
			}
			releaseImage(); // 現在持っている _image の参照カウントを 1 減らすか、_image の解放
			updateSprite();

			if (expBmp != null) {
				expBmp.release();
			}
		} finally {
			sqd.dispose();
		}
	}

	/**
	 * Without a curve path the base placement is used. With a path, drawing is posted to the UI
	 * thread and happens only when tags are shown and the media type is MEDIATYPE_NONE. The tags
	 * are anchored at the path's leftmost point, mapped into sprite coordinates and rotated with
	 * the unit.
	 */
	@Override
	/* 画像の QCurvePath の位置にタグスプライトを配置する */
	public void updateTagSprite(ControllerContext.MediaType mediatype) {
		final PointArray pointArray = getMaskQCurvePathPoints();
		// pointArray が無ければ、通常のタグ表示処理
		if (pointArray == null) {
			super.updateTagSprite(mediatype);
			return;
		}
		final ControllerContext.MediaType mtype = mediatype;
		if (this._tagSprite != null) {
			// 画面にタグスプライトを配置.
			CmTaskManager taskMan = CmTaskManager.getInstance();
			taskMan.safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					_tagSprite.getGraphics().clear();

					if (_displayTag) {
						if (mtype == ControllerContext.MediaType.MEDIATYPE_NONE) {
							try {
								CtDocTagManager tagManager = getDocTagManager();
								List<CtTagInstance> tagList = tagManager.getTagInstances(UnImageUnit.this);

								if (tagList != null && tagList.size() > 0) {
									int size = pointArray.size();
									// Picks the point with the smallest x; on a tie the earlier
									// point wins. An empty array anchors at (0,0).
									PointF maskOrigin = size > 0 ? pointArray.get(0) : new PointF(0, 0);
									for (int i = 1; i < size; i++) {
										PointF p = pointArray.get(i);
										if (p.x <  maskOrigin.x) {
											maskOrigin = p;
										}
									}
									// マスクオリジンが負の値なら 0 にする
									maskOrigin.x = Math.max(maskOrigin.x, 0);
									maskOrigin.y = Math.max(maskOrigin.y, 0);
									// 回転度数を求める
									Matrix matrix = new Matrix();
									// The unit rotation is treated as radians and converted to
									// degrees for Matrix.setRotate, which rotates about (0,0).
									float degree = (float) (UnImageUnit.this.getRotation() * (180 / Math.PI));
									matrix.setRotate(degree);
									// Same raw-to-sprite mapping as the clipping path. Example:
									// origin x 150, mask offset 50, sprite width 200 and mask
									// width 400 give x = 50.
									float x = (maskOrigin.x - UnImageUnit.this.getMaskOffsetX()) * (UnImageUnit.this._pictureSprite.getWidth() / UnImageUnit.this.getMaskWidth());
									float y = (maskOrigin.y - UnImageUnit.this.getMaskOffsetY()) * (UnImageUnit.this._pictureSprite.getHeight() / UnImageUnit.this.getMaskHeight());
									float f[] = {x,y};
									matrix.mapPoints(f);
									x = f[0];
									y = f[1];
									// 原点から TAG_SIZE/2 左上方向にオフセットさせる
									x -= 8;
									y -= 8;

									float l = x;
									float t = y;
									float w = 16;
									float h = 16;

									// タグを上方向に 1 ずつ間隔を空けて並べて表示する.
									for (CtTagInstance tag : tagList) {
										RectEx rect = new RectEx(l, t, w, h);
										tag.drawForSprite(_tagSprite, rect);
										// Each following tag sits 17 units above the previous one.
										// Example: the first at t=42 and the next at t=25.
										t -= 1 + h;
									}
								}
							} catch (Throwable th) {
							}
						}
					}
				}
				});
		}
	}

	// ================================================================
	// Command
	// ================================================================

	@Override
	public boolean performCommand(NtCommand commandID, CmContext commandCtx) {
		// The base class gets the first chance; only commands it does not handle reach the switch,
		// and false means no handler took the command.
		boolean ret = true;
		if (super.performCommand(commandID, commandCtx)) {
			return true;
		}

		switch (commandID) {
		case CMD_READ_ALBUM:
			this.replaceImage();
			break;
		case CMD_EDIT_PHOTO:
			this.editImage();
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	// 画像の取り込みは行わない.
	public void replaceImage() {
	}

	/**
	 * Stores the blob as a new attachment and resets the mask to the full new image, opacity to 1
	 * and the curve path to none. The unit is resized with autoUnitSize. A replace undo model
	 * records both the old and the new state. When ec is null, the method opens its own edit and
	 * ends it in finally.
	 */
	public void setImage(Blob imageData, EditContext ec) {
		// EditContext が渡されない場合は自前で編集を開始する
		boolean doEndEdit = false;
		if (ec == null) {
			ec = this.beginEdit(null);
			doEndEdit = true;
		}
		
		StageQueueingDisposer sqd = new StageQueueingDisposer(_pictureSprite);

		try {
			IModel undoModel;
			// The undo model is created first so the old values below are read before anything
			// changes.
			undoModel = ImageUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_REPLACE, UndoModelDef.VERSION_LATEST_REPLACE);

			String oldTicket = this.getModel().getPropertyAsString(ModelDef.IMAGE_TICKET);
			undoModel.setProperty(UndoModelDef.OLD_TICKET, oldTicket);

			// storeImageItem already writes the new ticket into the model, so getImageSize below
			// reads the new image.
			String newTicket = this.storeImageItem(imageData);
			undoModel.setProperty(UndoModelDef.NEW_TICKET, newTicket);
			undoModel.setProperty("ow", this.getWidth());
			undoModel.setProperty("oh", this.getHeight());
			undoModel.setProperty(UndoModelDef.OLD_MASK_WIDTH, this.getMaskWidth());
			undoModel.setProperty(UndoModelDef.OLD_MASK_HEIGHT, this.getMaskHeight());
			undoModel.setProperty(UndoModelDef.OLD_MASK_X, this.getMaskOffsetX());
			undoModel.setProperty(UndoModelDef.OLD_MASK_Y, this.getMaskOffsetY());
			undoModel.setProperty(UndoModelDef.OLD_OPACITY, this.getOpacity());
			undoModel.setProperty(UndoModelDef.OLD_MASK_QCURVE_PATH, this.getMaskQCurvePathPoints());

			// The old bitmap keeps an extra reference until the new one has been drawn.
			BitmapEx expList = null;
			// 元の画像を後で解放するための準備
			if (_image != null) {
				_image.addRef();
				expList = _image;
			}
			releaseImage();

			// Clearing the cached size and zeroing the mask size makes initImage read the new
			// image's size and treat it as unmasked; the difference is then 0, so no cropped copy
			// is made.
			_imageSize = null;
			_model.setProperty(ModelDef.MASK_WIDTH, 0d);
			_model.setProperty(ModelDef.MASK_HEIGHT, 0d);
			
			Size imgSize = this.getImageSize();
			// Keeps the unit's current scale, as described at autoUnitSize.
			SizeF newSize = this.autoUnitSize(new SizeF(this.getWidth(), this.getHeight()), new SizeF( imgSize));
			undoModel.setProperty("nw", newSize.width);
			undoModel.setProperty("nh", newSize.height);
			undoModel.setProperty(UndoModelDef.NEW_MASK_WIDTH, imgSize.width);
			undoModel.setProperty(UndoModelDef.NEW_MASK_HEIGHT, imgSize.height);
			undoModel.setProperty(UndoModelDef.NEW_MASK_X, 0);
			undoModel.setProperty(UndoModelDef.NEW_MASK_Y, 0);
			undoModel.setProperty(UndoModelDef.NEW_OPACITY, 1.0);
			undoModel.deleteProperty(UndoModelDef.NEW_MASK_QCURVE_PATH);
			
			GeometricProps gProp;
			gProp = new GeometricProps(null, newSize, null, null);
			// Passing ec also records a geometry undo and notifies the parent of the new size.
			this.setGeometricPropsSelf(gProp, ec);
			
			this.setMaskWidth(imgSize.width);
			this.setMaskHeight(imgSize.height);
			this.setMaskOffsetX(0);
			this.setMaskOffsetY(0);
			this.setOpacity(1);
			this.setMaskQCurvePathPoints(null);
			
			this.updateSprite();

			// 元の画像の解放
			if (expList != null) {
				expList.release();
			}
			
			// 画像を切り替える前のステートを Undo に積む
			ec.addUndo(undoModel, true);
		} finally {
			sqd.dispose();
			if (doEndEdit) {
				this.endEdit(ec);
			}
		}
	}

	/**
	 * Registers the blob under its own MIME type and points the model at the new ticket. The
	 * previous ticket is only remembered in setImage's undo model.
	 */
	String storeImageItem(Blob imageData) {
		AttachmentsManager attachMan = getDocument().getAttachmentManager();
		String ticket = attachMan.registerAttachment(imageData, imageData.getMimeType(), null);

		_model.setProperty(ModelDef.IMAGE_TICKET, ticket);
		return ticket;
	}

	// 画像ユニットの画像を編集する
	public void editImage() {

		// Returns when a fragment tagged "ImageEdit" already exists, so only one dialog is open at
		// a time.
		FragmentManager fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
		if (fm != null) {
			if (fm.findFragmentByTag("ImageEdit") != null) {
				return;
			}
		}

		BitmapEx source = getBitmap();
		final BitmapEx[] ownedSource = new BitmapEx[1];

		assert (source != null);

		// A cropped bitmap holds only the mask area, but the dialog needs the whole image, so the
		// full attachment bitmap is fetched. It is held in ownedSource until onResult or the
		// cancel callback releases it.
		if (source.isCropped()) {
			// 毎回オリジナルの BmpEx を使ってもらうようにする.
			AttachmentsManager aman = getDocument().getAttachmentManager();
			String ticket = getTicket();
			source = aman.getBitmapAttachment(ticket);
			if (source == null)
				return;
			ownedSource[0] = source;
		}
		
		// Example: raw mask (100,50,400,300) with both ratios 0.5 becomes the pixel rectangle
		// (50,25,200,150) handed to the dialog.
		final float ratioX = source.getRatioX();
		final float ratioY = source.getRatioY();
		final RectEx orgRawMask = new RectEx(this.getMaskOffsetX(), this.getMaskOffsetY(), this.getMaskWidth(), this.getMaskHeight());
		final Rect mask = RectEx.newRect(orgRawMask.x * ratioX, orgRawMask.y * ratioY, orgRawMask.width * ratioX, orgRawMask.height * ratioY);
		// QCurvePathPoints も表示画像と同じスケールに引き上げる
		final PointArray orgMaskQCurvePath = getMaskQCurvePathPoints();
		// The path is scaled on a clone, so the model's array is left as stored.
		final PointArray maskQCurvePath = zoomPointArray(orgMaskQCurvePath , ratioX, ratioY);
		// Divides the dialog's pixel results by the ratios to get raw units. Example: a new left
		// of 60 with ratioX 0.5 becomes raw x 120.
		final ImageEditDialog.IOnResult onResult = new ImageEditDialog.IOnResult() {
			@Override
			public void onResult(String unitId, Rect rawMaskOld, Rect rawMaskNew, float alphaOld, float alphaNew, float ratioX, float ratioY, RectF uiMaskOld, PointArray newMaskQCurvePathPoints) {
				// 編集結果を EditContext へ登録
				// rawMaskNew 生のマスクサイズは表示されている画像の拡大度合いで割って引き上げる（オフセット量の単位をFrameworkに合わせる）
				RectEx rawMaskN = new RectEx(rawMaskNew.left / ratioX, rawMaskNew.top / ratioY, rawMaskNew.width() / ratioX, rawMaskNew.height() / ratioY);
				// newMaskQCurvePathPoints もBitmap座標系なのでFramework側に合わせる 必ずこの位置でスケールする！.
				completeEditing(orgRawMask, rawMaskN, rawMaskOld, rawMaskNew, alphaOld, alphaNew, orgMaskQCurvePath, zoomPointArray(newMaskQCurvePathPoints, 1 / ratioX, 1 / ratioY));
				releaseOwnedSource(ownedSource);
			}
		};
		// On cancel nothing is written to the model; the close callback is cleared and the owned
		// bitmap is released.
		final Runnable cannelEvent = new Runnable() {
			@Override
			public void run() {
				mCloseImageEditDialog = null;
				releaseOwnedSource(ownedSource);
			}
		};
		// Storing the dialog in mCloseImageEditDialog lets pageDeactivating and
		// preDestroyController close it.
		ImageEditDialog dlg = ImageEditDialog.newInstance(this.getUnitId(), source.getBitmap(), mask, getOpacity(), this instanceof UnWebUnit, ratioX, ratioY, orgRawMask.getRectF(), maskQCurvePath, onResult, cannelEvent);
		mCloseImageEditDialog = dlg;
		dlg.show(fm, "ImageEdit");
	}

	/**
	 * The one-element array lets both anonymous callbacks share and clear the same slot, so the
	 * bitmap is released at most once.
	 */
	private static void releaseOwnedSource(BitmapEx[] holder) {
		if (holder[0] != null) {
			holder[0].release();
			holder[0] = null;
		}
	}

	/**
	 * Returns null for null input, otherwise scales the points of the clone. Example: (100,40)
	 * with ratios (0.5,0.5) becomes (50,20).
	 */
	PointArray zoomPointArray(PointArray org, float ratioX, float ratioY) {
		PointArray ret;
		if (org == null) {
			ret = null;
		} else {
			ret = org.clone();
			List<PointF> l = ret.getBackingStoreList();
			for (PointF pt : l) {
				pt.x *= ratioX;
				pt.y *= ratioY;
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing unless the pixel mask rectangle, the opacity or the curve path changed. A mask
	 * change also moves and resizes the unit so that the visible part keeps its on-page scale. All
	 * changes go into one masking undo inside a single edit. When directable, the final state is
	 * sent as a masking direction.
	 */
	private void completeEditing(final RectEx rawOld, final RectEx rawNew, Rect maskOldR, Rect maskNewR, float alphaOld, float alphaNew, PointArray oldQCurve, PointArray newQCurve) {
		boolean oldNewPathDiffer = false;
		// Handles either side being null; two null paths count as equal.
		if (oldQCurve != null || newQCurve != null) {
			if (oldQCurve != null) {
				if (!oldQCurve.equals(newQCurve)) {
					oldNewPathDiffer = true;
				}
			} else {
				if(!newQCurve.equals(oldQCurve)) {
					oldNewPathDiffer = true;
				}
			}
		}
		if (!maskOldR.equals(maskNewR) || alphaNew != alphaOld || oldNewPathDiffer) {
			UnImageMaskingDirectionData dirData = null;
			if (isDirectable()) {
				dirData = UnImageMaskingDirectionData.newDirectionDataWithModelManager(getModelManager());
				dirData.setOffsetX(getX());
				dirData.setOffsetY(getY());
				dirData.setWidth(getWidth());
				dirData.setHeight(getHeight());
				dirData.setMaskWidth(rawNew.width);
				dirData.setMaskHeight(rawNew.height);
				dirData.setMaskOffsetX(rawNew.x);
				dirData.setMaskOffsetY(rawNew.y);
				dirData.setImageOpacity(alphaNew);
				dirData.setMaskQCurvePathPoints(newQCurve);
			}
			EditContext ec = this.beginEdit(null);
			IModel undoModel;
			undoModel = ImageUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_MASKING, UndoModelDef.VERSION_LATEST_MASKING);
			boolean redrawImage = false;
			// Mask のリサイズが伴う場合
			if (!maskOldR.equals(maskNewR)) {
				undoModel.setProperty(UndoModelDef.NEW_MASK_WIDTH, rawNew.width);
				undoModel.setProperty(UndoModelDef.NEW_MASK_HEIGHT, rawNew.height);
				undoModel.setProperty(UndoModelDef.NEW_MASK_X, rawNew.x);
				undoModel.setProperty(UndoModelDef.NEW_MASK_Y, rawNew.y);
				undoModel.setProperty(UndoModelDef.OLD_MASK_WIDTH, rawOld.width);
				undoModel.setProperty(UndoModelDef.OLD_MASK_HEIGHT, rawOld.height);
				undoModel.setProperty(UndoModelDef.OLD_MASK_X, rawOld.x);
				undoModel.setProperty(UndoModelDef.OLD_MASK_Y, rawOld.y);

				// Mask のリサイズに合わせてユニットの位置・サイズを求める
				float nowUnitW = this.getWidth();
				float nowUnitH = this.getHeight();
				// Example: a unit 200 wide over an old raw mask 400 wide gives scale 0.5. Moving
				// the mask x from 0 to 100 with new width 300 gives a unit width of 150 and moves
				// the unit 50 to the right.
				SizeF scale = new SizeF(nowUnitW / rawOld.width, nowUnitH / rawOld.height);

				SizeF newSize = new SizeF(scale.width * rawNew.width, scale.height * rawNew.height);
				PointF newPos = new PointF(getX() + scale.width * (rawNew.x - rawOld.x), getY() + scale.height * (rawNew.y - rawOld.y));
				// 画像の移動
				NtPageController pageController = this.getPageController();
				float pw = pageController.getPaperWidth();
				float ph = pageController.getPaperHeight();

				// The new placement is kept only if it overlaps the paper and stays within 1.5
				// paper sizes on each side. Otherwise the position is left as is (null origin) and
				// only the size is recomputed with autoUnitSize.
				if (newPos.x > pw || newPos.y > ph || newPos.x + newSize.width < 0 || newPos.y + newSize.height < 0 || newPos.x < -1.5f * pw || newPos.y < -1.5f * ph || newPos.x + newSize.width > 1.5f * pw || newPos.y + newSize.height > 1.5f * ph) {

					// ページ外に配置された場合は、サイズのみを自動調整
					newSize = this.autoUnitSize(new SizeF(nowUnitW, nowUnitH), new SizeF(rawNew.width, rawNew.height));
					newPos = null;
				}

				GeometricProps gProp;
				gProp = new GeometricProps(newPos, newSize, null, null);
				// The direction carries the adjusted geometry. The geometry is also pushed into
				// the masking undo model here, which happens only when dirData exists.
				if (dirData != null) {
					if (gProp.origin != null) {
						dirData.setOffsetX(gProp.origin.x);
						dirData.setOffsetY(gProp.origin.y);
					}
					if (gProp.size != null) {
						dirData.setWidth(gProp.size.width);
						dirData.setHeight(gProp.size.height);
					}
					UnGeoPropUndoSupport.pushUndoInfo(this, undoModel, gProp);
				}
				// Passing null records no separate geometry undo; the parent is then notified with
				// the edit context.
				this.setGeometricPropsNoUpdate(gProp, null);
				
				// 位置・サイズが変わることへのステートの通知チェインがあるのでここでも実行
				this.notifyGeometricPropsChangedToParent(gProp, ec);

				this.setMaskOffsetX(rawNew.x);
				this.setMaskOffsetY(rawNew.y);
				this.setMaskWidth(rawNew.width);
				this.setMaskHeight(rawNew.height);
				redrawImage = true;
			}

			// 透過率の変更がある場合
			if (alphaNew != alphaOld) {
				undoModel.setProperty(UndoModelDef.NEW_OPACITY, alphaNew);
				undoModel.setProperty(UndoModelDef.OLD_OPACITY, alphaOld);
				this.setOpacity(alphaNew);
			}
			// QCurvePath,QCurvePathOld の PointF を保持。そのまま設定しているので、さらに過程でコピーもしない
			undoModel.setProperty(UndoModelDef.NEW_MASK_QCURVE_PATH, newQCurve);
			undoModel.setProperty(UndoModelDef.OLD_MASK_QCURVE_PATH, oldQCurve);
			if (oldNewPathDiffer) {
				setMaskQCurvePathPoints(newQCurve);
			}
			
			// The bitmap is reloaded only when the mask changed; opacity and path changes just
			// need a redraw.
			this.updateSprite(redrawImage);

			// The undo is added and the edit closed before sending; sendMaskingDirection destroys
			// dirData.
			ec.addUndo(undoModel, true);
			this.endEdit(ec);
			if (dirData != null) {
				if (dirData.isAvailable()) {
					sendMaskingDirection(dirData);
				}
			}
		}
	}

	/**
	 * getOrientation returns LANDSCAPE only when width is strictly greater than height, so a
	 * square counts as PORTRAIT.
	 */
	private enum Orientation {
		LANDSCAPE,

		PORTRAIT,
	}

	Orientation getOrientation(SizeF size) {
		return size.width > size.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * Scales newSize so that its width (landscape source) or height (portrait source) equals the
	 * source's. If the orientations differ, the result is then rescaled to the source's area.
	 * Example: source 300x200 and new 600x300 give ratio 0.5, so 300x150. Source 300x200 and new
	 * 100x400 give 300x1200, then the area factor sqrt(60000/360000) ≈ 0.408 gives about
	 * 122.5x489.9.
	 */
	SizeF autoUnitSize(SizeF sourceSize, SizeF newSize) {
		Orientation orgOrientation = getOrientation(sourceSize);
		Orientation newOrientation = getOrientation(newSize);

		float dRatio;
		if (orgOrientation == Orientation.LANDSCAPE) {
			dRatio = sourceSize.width / newSize.width;
		} else {
			dRatio = sourceSize.height / newSize.height;
		}
		SizeF dSize = new SizeF(dRatio * newSize.width, dRatio * newSize.height);

		if (orgOrientation != newOrientation) {
			float a = sourceSize.width * sourceSize.height;
			float b = dSize.width * dSize.height;
			float vc = (float) Math.sqrt(a / b);
			dSize.width = dSize.width * vc;
			dSize.height = dSize.height * vc;
		}

		return dSize;
	}

	/**
	 * CollectTicket adds the model's ticket, which may be null. ReplaceTicket swaps it through the
	 * replace table and leaves it unchanged when the table has no entry.
	 */
	public static void visitModelForAttachments(IModel model, AttachmentsModelVisitContext ctx) {
		switch (ctx.getCommand()) {
		case CollectTicket: {
			// 添付ファイルのチケットを集める
			ctx.getTickets().add(model.getPropertyAsString(ModelDef.IMAGE_TICKET));
		}
			break;
		case ReplaceTicket: {
			// 添付ファイルチケットを更新する
			String oldIcon = model.getPropertyAsString(ModelDef.IMAGE_TICKET);
			String newIcon = ctx.getReplaceTable().get(oldIcon);
			if (newIcon != null) {
				model.setProperty(ModelDef.IMAGE_TICKET, newIcon);
			}
		}
			break;
		default:

			CmLog.error("UnImageUnit.visitModelForAttachments: unknown command.");
			break;
		}

	}

	// GeometricProps で得られる要素のみ取り出す
	private boolean setGeometricPropsNoUpdate(GeometricProps gProp, EditContext ec) {
		if (ec != null) {
			IModel undoModel;
			undoModel = ImageUnitUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_GEOPROP, UndoModelDef.VERSION_LATEST_GEOPROP);
			UnGeoPropUndoSupport.pushUndoInfo(this, undoModel, gProp);
			ec.addUndo(undoModel, true);
		}

		boolean needupdate = false;
		if (gProp.size != null) {
			this.setHeight(gProp.size.height);
			this.setWidth(gProp.size.width);
			needupdate = true;
		}
		if (gProp.origin != null) {
			this.setX(gProp.origin.x);
			this.setY(gProp.origin.y);
		}
		if (gProp.rotation != null) {
			this.setRotation(gProp.rotation.floatValue());
		}
		if (gProp.contentScale != null) {
			this.setContentScale(gProp.contentScale.floatValue());
		}

		setSpriteGeometry(gProp);

		return needupdate;
	}

	// 幾何プロパティを設定し、親へ変更を通知する.
	private boolean setGeometricPropsSelf(GeometricProps gProp, EditContext ec) {
		// Same as setGeometricPropsNoUpdate but also notifies the parent; the redraw is left to
		// the caller.
		setGeometricPropsNoUpdate(gProp, ec);
		return this.notifyGeometricPropsChangedToParent(gProp, ec);
	}
	
	/**
	 * opt is not read. The sprite is redrawn only when the size changed, and no parent
	 * notification is made here.
	 */
	@Override
	public void setGeometricProps(GeometricProps gProp, EditContext ec, GeometricPropsOption opt) {
		if (this.setGeometricPropsNoUpdate(gProp, ec)) {
			this.updateSprite();
		}
	}

	/**
	 * _pictureSprite is null until init creates it; once created it always takes the base sprite's
	 * size.
	 */
	@Override
	protected void setSpriteGeometry(GeometricProps gProp) {
		super.setSpriteGeometry(gProp);
		if (_pictureSprite != null) {
			Sprite bsprite = this.getBaseSprite();
			_pictureSprite.setWidth(bsprite.getWidth());
			_pictureSprite.setHeight(bsprite.getHeight());
		}
	}

	/**
	 * Models lacking the property read as shadowed; createImageModel writes false explicitly.
	 */
	protected boolean hasShadow() {
		return getModel().getPropertyAsBool(ModelDef.HAS_SHADOW, true);
	}

	/**
	 * 画像ユニットの影に関する設定を変更します。
	 * 
	 * @param setting true で影あり,false で影なし
	 * @return true で設定が変更されたことを示す
	 */
	protected boolean setHasShadow(boolean setting) {
		// Reports whether the flag actually changed, so handleShadowDirection marks the document
		// modified only on a real change.
		boolean ret = false;

		boolean old = getModel().getPropertyAsBool(ModelDef.HAS_SHADOW, true);
		if (old != setting) {
			getModel().setProperty(ModelDef.HAS_SHADOW, setting);
			ret = true;
		}
		return ret;
	}

	// ================================================================
	// Undo
	// ================================================================

	@Override
	public void performUndoOrRedo(boolean doesUndo, IModel undoModel) {
		// Dispatches on the undo model type; unknown types are only logged.
		String modelType = undoModel.getModelType();
		if (modelType.equals(UndoModelDef.MODELTYPE_GEOPROP)) {
			this.performGeopropUndoOrRedo(doesUndo, undoModel);
		} else if (modelType.equals(UndoModelDef.MODELTYPE_MASKING)) {
			this.performMaskingUndoOrRedo(doesUndo, undoModel);
		} else if (modelType.equals(UndoModelDef.MODELTYPE_REPLACE)) {
			this.performReplaceUndoOrRedo(doesUndo, undoModel);
		} else {
			CmLog.debug("unkown undo model type (%s)", modelType);
		}
	}

	/**
	 * After the support class restores the geometry, the sprites are synced to the model and
	 * redrawn.
	 */
	private void performGeopropUndoOrRedo(boolean doesUndo, IModel undoModel) {
		UnGeoPropUndoSupport.performUndo(this, undoModel, doesUndo);
		this.setSpriteGeometry(new GeometricProps());
		updateSprite();
	}

	/**
	 * doesUndo selects the old or new keys. Each mask field and the opacity are applied only when
	 * present, while the path is always applied and an absent path removes it. The bitmap is then
	 * reloaded. When directable, the direction is filled from the undo values or, where missing,
	 * from the current model and geometry, and then sent.
	 */
	private void performMaskingUndoOrRedo(boolean doesUndo, IModel undoModel) {
		UnImageMaskingDirectionData dirData = null;
		if (isDirectable()) {
			dirData = UnImageMaskingDirectionData.newDirectionDataWithModelManager(getModelManager());
		}
		String maskxKey;
		String maskyKey;
		String maskwKey;
		String maskhKey;
		String opKey;
		String maskQpKey;
		maskxKey = doesUndo ? UndoModelDef.OLD_MASK_X : UndoModelDef.NEW_MASK_X;
		maskyKey = doesUndo ? UndoModelDef.OLD_MASK_Y : UndoModelDef.NEW_MASK_Y;
		maskwKey = doesUndo ? UndoModelDef.OLD_MASK_WIDTH : UndoModelDef.NEW_MASK_WIDTH;
		maskhKey = doesUndo ? UndoModelDef.OLD_MASK_HEIGHT : UndoModelDef.NEW_MASK_HEIGHT;
		opKey = doesUndo ? UndoModelDef.OLD_OPACITY : UndoModelDef.NEW_OPACITY;
		maskQpKey = doesUndo ? UndoModelDef.OLD_MASK_QCURVE_PATH : UndoModelDef.NEW_MASK_QCURVE_PATH;

		Object oProp = undoModel.getPropertyAsObject(maskxKey);
		if (oProp != null) {
			// CmUtils.toFloat with default 0 converts whatever number type the undo model stored.
			float fProp = CmUtils.toFloat(oProp, 0);
			_model.setProperty(ModelDef.MASK_OFFSET_X, fProp);
			if (dirData != null) {
				dirData.setMaskOffsetX(fProp);
			}
		} else {
			if (dirData != null) {
				dirData.setMaskOffsetX(getMaskOffsetX());
			}
		}
		oProp = undoModel.getPropertyAsObject(maskyKey);
		if (oProp != null) {
			float fProp = CmUtils.toFloat(oProp, 0);

			_model.setProperty(ModelDef.MASK_OFFSET_Y, fProp);
			if (dirData != null) {
				dirData.setMaskOffsetY(fProp);
			}
		} else {
			if (dirData != null) {
				dirData.setMaskOffsetY(getMaskOffsetY());
			}
		}
		oProp = undoModel.getPropertyAsObject(maskwKey);
		if (oProp != null) {
			float fProp = CmUtils.toFloat(oProp, 0);

			_model.setProperty(ModelDef.MASK_WIDTH, fProp);
			if (dirData != null) {
				dirData.setMaskWidth(fProp);
			}
		} else {
			if (dirData != null) {
				dirData.setMaskWidth(getMaskWidth());
			}
		}
		oProp = undoModel.getPropertyAsObject(maskhKey);
		if (oProp != null) {
			float fProp = CmUtils.toFloat(oProp, 0);

			_model.setProperty(ModelDef.MASK_HEIGHT, fProp);
			if (dirData != null) {
				dirData.setMaskHeight(fProp);
			}
		} else {
			if (dirData != null) {
				dirData.setMaskHeight(getMaskHeight());
			}
		}
		PointArray ptArr = undoModel.getPropertyAsPointArray(maskQpKey);
		setMaskQCurvePathPoints(ptArr);
		if (dirData != null) {
			dirData.setMaskQCurvePathPoints(ptArr);
		}

		oProp = undoModel.getPropertyAsObject(opKey);
		if (oProp != null) {
			float fProp = CmUtils.toFloat(oProp, 0);

			_model.setProperty(ModelDef.OPACITY, fProp);
			if (dirData != null) {
				dirData.setImageOpacity(fProp);
			}
		} else {
			if (dirData != null) {
				dirData.setImageOpacity(getOpacity());
			}
		}
		// Reload is needed because the mask decides whether and where the bitmap is cropped.
		this.updateSprite(true);

		if (dirData != null) {
			String xKey;
			String yKey;
			String wKey;
			String hKey;
			// Geometry keys for the direction; when absent, the unit's current geometry is sent.
			xKey = doesUndo ? "ox" : "nx";
			yKey = doesUndo ? "oy" : "ny";
			wKey = doesUndo ? "ow" : "nw";
			hKey = doesUndo ? "oh" : "nh";
			oProp = undoModel.getPropertyAsObject(xKey);
			if (oProp != null) {
				dirData.setOffsetX(CmUtils.toFloat(oProp));
			} else {
				dirData.setOffsetX(getX());
			}
			oProp = undoModel.getPropertyAsObject(yKey);
			if (oProp != null) {
				dirData.setOffsetY(CmUtils.toFloat(oProp));
			} else {
				dirData.setOffsetY(getY());
			}
			oProp = undoModel.getPropertyAsObject(wKey);
			if (oProp != null) {
				dirData.setWidth(CmUtils.toFloat(oProp));
			} else {
				dirData.setWidth(getWidth());
			}
			oProp = undoModel.getPropertyAsObject(hKey);
			if (oProp != null) {
				dirData.setHeight(CmUtils.toFloat(oProp));
			} else {
				dirData.setHeight(getHeight());
			}
			sendMaskingDirection(dirData);
		}
	}

	/**
	 * Restores the ticket, the unit size (written straight to the model's width and height), the
	 * mask, the opacity and the path from the chosen side. Only keys that are present are applied,
	 * except the path, which is always set. The sprite geometry is synced, and the cached size is
	 * cleared so the reload reads the restored ticket's size.
	 */
	private void performReplaceUndoOrRedo(boolean doesUndo, IModel undoModel) {
		String ticketKey;
		String widthKey;
		String heightKey;
		String mxKey;
		String myKey;
		String mwKey;
		String mhKey;
		String mQCpKey;
		String opKey;
		ticketKey = doesUndo ? UndoModelDef.OLD_TICKET : UndoModelDef.NEW_TICKET;
		widthKey = doesUndo ? "ow" : "nw";
		heightKey = doesUndo ? "oh" : "nh";
		mxKey = doesUndo ? UndoModelDef.OLD_MASK_X : UndoModelDef.NEW_MASK_X;
		myKey = doesUndo ? UndoModelDef.OLD_MASK_Y : UndoModelDef.NEW_MASK_Y;
		mwKey = doesUndo ? UndoModelDef.OLD_MASK_WIDTH : UndoModelDef.NEW_MASK_WIDTH;
		mhKey = doesUndo ? UndoModelDef.OLD_MASK_HEIGHT : UndoModelDef.NEW_MASK_HEIGHT;
		mQCpKey = doesUndo ? UndoModelDef.OLD_MASK_QCURVE_PATH : UndoModelDef.NEW_MASK_QCURVE_PATH;
		opKey = doesUndo ? UndoModelDef.OLD_OPACITY : UndoModelDef.NEW_OPACITY;

		Object oProp = undoModel.getPropertyAsObject(ticketKey);
		if (oProp != null) {
			this._model.setProperty(ModelDef.IMAGE_TICKET, oProp.toString());
		}
		oProp = undoModel.getPropertyAsObject(widthKey);
		if (oProp != null) {
			this._model.setProperty("width", CmUtils.toFloat(oProp, 0));
		}
		oProp = undoModel.getPropertyAsObject(heightKey);
		if (oProp != null) {
			this._model.setProperty("height", CmUtils.toFloat(oProp, 0));
		}
		oProp = undoModel.getPropertyAsObject(mxKey);
		if (oProp != null) {
			this._model.setProperty(ModelDef.MASK_OFFSET_X, CmUtils.toFloat(oProp, 0));
		}
		oProp = undoModel.getPropertyAsObject(myKey);
		if (oProp != null) {
			this._model.setProperty(ModelDef.MASK_OFFSET_Y, CmUtils.toFloat(oProp, 0));
		}
		oProp = undoModel.getPropertyAsObject(mwKey);
		if (oProp != null) {
			this._model.setProperty(ModelDef.MASK_WIDTH, CmUtils.toFloat(oProp, 0));
		}
		oProp = undoModel.getPropertyAsObject(mhKey);
		if (oProp != null) {
			this._model.setProperty(ModelDef.MASK_HEIGHT, CmUtils.toFloat(oProp, 0));
		}
		oProp = undoModel.getPropertyAsObject(opKey);
		if (oProp != null) {
			this._model.setProperty(ModelDef.OPACITY, CmUtils.toFloat(oProp, 0));
		}
		PointArray ptArr = undoModel.getPropertyAsPointArray(mQCpKey);
		setMaskQCurvePathPoints(ptArr);

		this.setSpriteGeometry(new GeometricProps());

		_imageSize = null;
		this.updateSprite(true);
	}

	/**
	 * A single performer instance serves all three undo types.
	 */
	public static void registerPerformer(IModelManager targetModelManager) {
		ImageUnitUndoPerformer undoPerformer = new ImageUnitUndoPerformer();
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_GEOPROP, undoPerformer);
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_MASKING, undoPerformer);
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_REPLACE, undoPerformer);
	}

	public static void unregisterPerformer(IModelManager targetModelManager) {
		// Registering null for each type removes the performer.
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_GEOPROP, null);
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_MASKING, null);
		targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE_REPLACE, null);
	}

	// ================================================================
	// Direction
	// ================================================================

	@Override
	public String getDirectionHandlerID() {
		// The unit id addresses directions to this unit and is also the sender id in
		// sendMaskingDirection.
		return getUnitId();
	}

	@Override
	public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onCompleted) {
		// All directions are applied in order under one disposer. onCompleted runs in finally, so
		// it is called even when a direction throws.
		StageQueueingDisposer sqd = new StageQueueingDisposer(getStage());
		try {
			for (NsReceivedDirection received : receivedDirections) {
				handleOneDirection(received, observer);
			}
		} finally {
			sqd.dispose();
			onCompleted.run();
		}
	}

	/**
	 * Shadow data is checked first; a direction matching neither type is logged and skipped.
	 */
	protected void handleOneDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
		Object direction = receivedDirection.direction();
		if (UnImageShadowDirectionData.isTargetDirection(direction)) {
			handleShadowDirection(receivedDirection, observer);
		} else if (UnImageMaskingDirectionData.isTargetDirection(direction)) {
			handleMaskingDirection(receivedDirection, observer);
		} else {
			CmLog.warn("image unit received unknown direction.");
		}
	}

	private void handleShadowDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
		UnImageShadowDirectionData shadowData = new UnImageShadowDirectionData(receivedDirection.direction());
		if (setHasShadow(shadowData.hasShadow())) {
			observer.documentModified();
		}
	}

	/**
	 * dirData is destroyed after sending even when there is no direction manager; when the unit is
	 * not directable, nothing happens.
	 */
	private void sendMaskingDirection(UnImageMaskingDirectionData dirData) {
		if (isDirectable()) {
			NsDirectionManager dm = this.getAppFrame().getDirectionManager();
			if (dm != null) {
				dm.sendDirection(dirData.getDirection(), getDirectionHandlerID(), false, true);
			}
			dirData.destroy();
		}
	}

	private void handleMaskingDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
		UnImageMaskingDirectionData dirData = new UnImageMaskingDirectionData(receivedDirection.direction());
		handleMaskingDirectionData(dirData, observer, false);
	}

	/**
	 * Each received field is compared with the model using exact float equality, and only
	 * differing fields are written. forceUpdate forces the refresh even when nothing differs.
	 * Geometry changes notify the parent without an edit context, so no undo is recorded. After
	 * any change the sprites are synced, the bitmap reloaded and the observer told.
	 */
	protected void handleMaskingDirectionData(UnImageMaskingDirectionData dirData, INsDirectionObserver observer, boolean forceUpdate) {
		boolean updated = forceUpdate;
		GeometricProps gProp = null;

		float x = dirData.getOffsetX();
		float y = dirData.getOffsetY();
		if (y != getY() || getX() != x) {
			gProp = new GeometricProps();
			gProp.origin = new PointF(x, y);
			setX(x);
			setY(y);
			updated = true;
		}
		float w = dirData.getWidth();
		float h = dirData.getHeight();
		if (getWidth() != w || getHeight() != h) {
			if (gProp == null) {
				gProp = new GeometricProps();
			}
			gProp.size = new SizeF(w, h);
			setWidth(w);
			setHeight(h);
			updated = true;
		}

		float fProp = dirData.getMaskOffsetX();
		if (getMaskOffsetX() != fProp) {
			setMaskOffsetX(fProp);
			updated = true;
		}
		fProp = dirData.getMaskOffsetY();
		if (getMaskOffsetY() != fProp) {
			setMaskOffsetY(fProp);
			updated = true;
		}
		fProp = dirData.getMaskWidth();
		if (getMaskWidth() != fProp) {
			setMaskWidth(fProp);
			updated = true;
		}
		fProp = dirData.getMaskHeight();
		if (getMaskHeight() != fProp) {
			setMaskHeight(fProp);
			updated = true;
		}
		fProp = dirData.getImageOpacity();
		if (getOpacity() != fProp) {
			setOpacity(fProp);
			updated = true;
		}

		PointArray newQCurve = dirData.getMaskQCurvePathPoints();
		PointArray curQCurve = getMaskQCurvePathPoints();
		// Same null-aware comparison as in completeEditing; two null paths leave updated
		// unchanged.
		if (newQCurve != null || curQCurve != null) {
			boolean pathDiffer;
			if (newQCurve != null) {
				pathDiffer = !newQCurve.equals(curQCurve);
			} else {
				pathDiffer = !curQCurve.equals(newQCurve);
			}
			if (pathDiffer) {
				setMaskQCurvePathPoints(newQCurve);
				updated = true;
			}
		}

		if (updated) {
			if (gProp != null) {
				this.notifyGeometricPropsChangedToParent(gProp, null);
			}
			this.setSpriteGeometry(new GeometricProps());
			this.updateSprite(true);
			observer.documentModified();
			observer.pageContentsChanged(getPageController());
		}
	}

	/**
	 * 画像コントローラーに対して、Undo,Redo をパフォーマするクラスです.
	 * 
	 */
	private static class ImageUnitUndoPerformer extends NtControllerUndoPerformer {
		/**
		 * Accepts only the exact latest version for each known type; unknown types are rejected
		 * and logged.
		 */
		@Override
		public boolean checkUndoModelVersion(final IModel undoModel) {
			boolean valid = true;
			String modelType = undoModel.getModelType();
			int version = undoModel.getVersion();
			if (modelType.equals(UndoModelDef.MODELTYPE_GEOPROP)) {
				if (UndoModelDef.VERSION_LATEST_GEOPROP != version) {
					valid = false;
				}
			} else if (modelType.equals(UndoModelDef.MODELTYPE_MASKING)) {
				if (UndoModelDef.VERSION_LATEST_MASKING != version) {
					valid = false;
				}
			} else if (modelType.equals(UndoModelDef.MODELTYPE_REPLACE)) {
				if (UndoModelDef.VERSION_LATEST_REPLACE != version) {
					valid = false;
				}
			} else {
				CmLog.info("unknown undo model type (%s)", modelType);
				valid = false;
			}
			return valid;
		}
	}

	/**
	 * ImageEditDialog implements this, which is why editImage can store the dialog in
	 * mCloseImageEditDialog.
	 */
	public interface ICloseImageEditDialog {
		public void closeImageEditDialog();
	}

	// ================================================================
	// Defs
	// ================================================================
	public static class ContextDef extends NtUnitController.ContextDef {
		public static final String IMAGE_SOURCE = "imageSource";
		public static final String HIGH_RESOLUTION = "highResolution";
		public static final String DELETE_ON_CLOSE = "deleteFile";
	}

	public static class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_1 = 1; // 旧バージョン. マスクに矩形以外の形状が設定されていない
		public static final int VERSION_2 = 2; // マスクコントロールポイント配列 (QCurve パス) が定義されている場合

		public static final String IMAGE_TICKET = "imageTicket";
		public static final String MASK_OFFSET_X = "maskOffsetX";
		public static final String MASK_OFFSET_Y = "maskOffsetY";
		public static final String MASK_WIDTH = "maskWidth";
		public static final String MASK_HEIGHT = "maskHeight";
		public static final String OPACITY = "opacity";
		public static final String HAS_SHADOW = "hasShadow";
		public static final String MASK_QCURVE_PATH = "maskQCurvePath";
	}

	class UndoModelDef {
		// Replace System
		public static final String MODELTYPE_REPLACE = "imagereplaceundo";
		public static final int VERSION_LATEST_REPLACE = 1;
		public static final String OLD_TICKET = "ot";
		public static final String OLD_OPACITY = "oop";
		public static final String OLD_MASK_X = "omx";
		public static final String OLD_MASK_Y = "omy";
		public static final String OLD_MASK_WIDTH = "omw";
		public static final String OLD_MASK_HEIGHT = "omh";
		public static final String OLD_MASK_QCURVE_PATH = "omqp";
		public static final String NEW_TICKET = "nt";
		public static final String NEW_OPACITY = "nop";
		public static final String NEW_MASK_X = "nmx";
		public static final String NEW_MASK_Y = "nmy";
		public static final String NEW_MASK_WIDTH = "nmw";
		public static final String NEW_MASK_HEIGHT = "nmh";
		public static final String NEW_MASK_QCURVE_PATH = "nmqp";

		// geoprop system
		public static final String MODELTYPE_GEOPROP = "imagegeopropundo";
		public static final int VERSION_LATEST_GEOPROP = 1;

		// Masking System
		public static final String MODELTYPE_MASKING = "imagemaskingundo";
		public static final int VERSION_LATEST_MASKING = 1;
	}

}
