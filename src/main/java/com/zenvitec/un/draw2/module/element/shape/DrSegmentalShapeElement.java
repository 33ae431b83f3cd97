/*
 * Models a drawable shape whose geometry is an ordered chain of linked DrSgSegment objects, kept
 * in unrotated segment space. Derived state is rebuilt in one order after every change: segment
 * bounds, then the adjusted line width, display rect, rotate/flip transform and its inverse, and
 * finally the path, per-segment covers and sample points. Hit tests, extra-handle queries and
 * highlight paths map points through the inverse transform into segment space, or map results out
 * again through the transform. Command-manager extra-data properties, named by a prefix plus the
 * element uid, carry marker, segment-model and model-replacement data between collaborators;
 * applyVariationWithTranslate_ reads them to pick how segments are changed. Subclasses customise
 * behaviour through the protected underscore hooks near the end, whose defaults do nothing or
 * report no support.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DrSegmentalShapeElement extends DrShapeElement {

	/**
	 * Returns 0 and logs on a destroyed element, because destroy_ sets m_segments to null.
	 */
	public int segmentCount() {
		int ret = 0;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else
			ret = m_segments.size();
		return ret;
	}

	/**
	 * Returns the element's own RectEx rather than a new one, so a caller that mutates it changes
	 * the bounds that line width, rect and transform are derived from.
	 */
	public RectEx segmentBounds() {
		RectEx ret = null;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else
			ret = m_segmentBounds;
		return ret;
	}

	/**
	 * Null on a destroyed element, and also whenever the current pen style is null.
	 */
	public DrStSimplePenStyle simplePenStyle() {
		DrStSimplePenStyle ret = null;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else
			ret = m_simplePenStyle;
		return ret;
	}

	/**
	 * An index at or past the segment count logs and yields null instead of reaching the list.
	 */
	public DrSgSegment segmentAtIndex(int p_index) {
		DrSgSegment ret = null;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (p_index >= m_segments.size()) {
			DrUtLogger.error(1, null);
		}
		else
			ret = m_segments.get(p_index);
		return ret;
	}

	/**
	 * An empty list logs and yields null, so callers must handle null even on a live element.
	 */
	public DrSgSegment lastSegment() {
		DrSgSegment ret = null;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (m_segments.size() == 0) {
			DrUtLogger.error(1, null);
		}
		else
			ret = m_segments.get(m_segments.size() - 1);
		return ret;
	}

	/**
	 * Copies the values of the given segments into the existing segment objects position by
	 * position, so the list must be non-empty and the same length as the current one. The
	 * recompute order after the copy matters: the line width is capped by the new bounds size, the
	 * rect grows by half that width, the transform pivots on the bounds centre, and the path and
	 * covers are built with that transform.
	 */
	public void applySegments(List<DrSgSegment> p_segments) {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (p_segments == null || p_segments.size() == 0) {
			DrUtLogger.error(1, null);
		}
		else if (p_segments.size() != m_segments.size()) {
			DrUtLogger.error(2, null);
		}
		else {
			// 頂点を適用する
			if (!copySegments(p_segments, m_segments))
				DrUtLogger.error(3, null);

			// セグメント矩形を更新する
			updateSegmentBounds();

			// サブクラスの処理
			applySegments_();

			// セグメントの変更に応じて線幅を調整する
			adjustLineWidth();

			// セグメント矩形の変更に応じて表示矩形を更新する
			updateRect();

			// セグメント矩形変換アフィン変換を更新する
			updateTransform();

			// セグメント矩形の変更に応じてセグメントパスなどを更新する
			updateSegmentPathAndCovers();

			// 追加ハンドルがある場合はそれを更新する
			if (this.extraHandleCount_() > 0)
				this.updateExtraHandles();

			// Covers and the sprite are refreshed only for an active element; repaint_ draws the
			// m_segmentPath that was rebuilt just above.
			if (this.isActive()) {
				// アクティブな場合はカバーを再生成して再表示する
				this.updateCovers();
				this.repaint_();
			}
		}
	}

	/**
	 * Built from the bounds of visible segments only, grown by half the adjusted line width on
	 * each side; for visible bounds (0,0,10,20) and width 4 the inset of -2 gives (-2,-2,14,24)
	 * before boundsFromRect converts it. A null visible rect yields the null rect.
	 */
	@Override
	public RectEx displayBounds() {
		RectEx ret = null;
		if (IOSUtil.CGRectIsNull(m_visibleSegmentBounds))
			ret = IOSUtil.CGRectNull;
		else {
			// A negative inset grows the rect, so the stroke half that lies outside the segment
			// geometry is included.
			float inset = -m_adjustedLineWidth / 2f;
			ret = this.boundsFromRect(IOSUtil.CGRectInset(m_visibleSegmentBounds, inset, inset));
		}
		return ret;
	}

	/**
	 * The three extra-data property names are cached here from the new uid; a null uid clears
	 * them, and the lazy getters further down rebuild them from uid() on next use.
	 */
	@Override
	public void setUid(DrUtId p_uid) {
		super.setUid(p_uid);
		// Each name is a fixed prefix followed by the uid string, so every element gets its own
		// keys in the shared command manager.
		if (uid() != null) {
			m_extraDataNameForEditedByUnknown = DrSegmentalShapeElement.EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN + DrUtIdGenerator.stringFromId(uid());
			m_extraDataNameForSegmentModels = DrSegmentalShapeElement.EXTRA_DATA_NAME_PREFIX_SEGMENT_MODELS + DrUtIdGenerator.stringFromId(uid());
			m_extraDataNameForReplacements = DrSegmentalShapeElement.EXTRA_DATA_NAME_PREFIX_REPLACEMENTS + DrUtIdGenerator.stringFromId(uid());
		}
		else {
			m_extraDataNameForEditedByUnknown = null;
			m_extraDataNameForSegmentModels = null;
			m_extraDataNameForReplacements = null;
		}
	};

	/**
	 * Prepares the segment containers before calling the superclass, then restores segments from
	 * the model, lets a subclass add segments, fits the segments to the translated rect when a
	 * move or scale was requested, and finally builds transform, path, covers and extra handles.
	 */
	@Override
	protected boolean initWithTranslate_(
		float p_translateX,
		float p_translateY,
		float p_scaleWidth,
		float p_scaleHeight,
		boolean p_reversingX,
		boolean p_reversingY,
		float p_angleInDegrees,
		float p_contentScale) {

		// メンバ変数を生成する
		m_segments = new ArrayList<>();
		// Both bounds start as the null rect so that the first union in restore or addSegment
		// takes the segment's bounds as they are.
		m_segmentCovers = DrAcRectArray.newRectArray();
		m_segmentBounds.set(IOSUtil.CGRectNull);
		m_visibleSegmentBounds.set(IOSUtil.CGRectNull);
		m_segmentPath = Path.create();
		m_transform.reset();
		m_inversion.reset();
		m_samplePoints = DrAcPointArray.newPointArray();

		// ハイライトを初期化する
		m_highlightId = -1;
		// -1 for the highlight id and 0 for the overlay id mean no highlight object is registered;
		// deactivate_ checks for both.
		m_highlightOverlayId = 0;

		// 前方互換でない要素を識別する
		m_isUnknown = (this.shapeType_() == DrShapeType.UNKNOWN);

		// Evaluated once here; later collaboration paths only read the stored flag.
		m_necessityOfForwardCompatibility = DrElement.checkNecessityOfForwardCompatibilityOfElement(this);
		m_canRegisterReplacementsOfModel = false;

		// Stays false, and the rest is skipped, if the superclass fails to initialise.
		boolean ret = false;

		// スーパークラスを初期化する
		if (!super.initWithTranslate_(p_translateX, p_translateY, p_scaleWidth, p_scaleHeight, p_reversingX, p_reversingY, p_angleInDegrees, p_contentScale)) {
			DrUtLogger.error(0, null);
		}
		else {
			// 現在のペンスタイルをシンプルペンとして取得する
			m_simplePenStyle = (this.penStyle() != null) ? (DrStSimplePenStyle)this.penStyle() : null;

			// 移動・拡大縮小の変形があるかチェックする
			boolean hasTranslationTransform = !(p_translateX == 0f && p_translateY == 0f && p_scaleWidth == 1f && p_scaleHeight == 1f);
			// True when any translation or scale factor differs from identity; rotation, flips and
			// content scale alone do not set it.
			if (hasTranslationTransform) {
				// シンプルペンスタイルの座標スケールをを調整する
				this.updateSimplePenStyleWithTranslate(p_translateX, p_translateY, p_scaleWidth, p_scaleHeight, p_contentScale);
			}

			// Segments come from the model's child models; an invalid child makes the restore
			// report false but the valid ones are still kept.
			if (this.model() != null) {
				// モデルからセグメント群を復元する
				if (!restoreSegmentsFromModel(this.model(), m_segments, m_segmentBounds, m_visibleSegmentBounds))
					DrUtLogger.error(1, null);

				// With no restored segments the bounds stay null, so line width and rect are left
				// as they are.
				if (m_segments.size() > 0) {
					// セグメントの変更に応じて線幅を調整する
					this.adjustLineWidth();

					// When a move or scale is pending, the rect is updated later, after
					// applySegmentBounds_ fits the segments to it. The subclass overload with
					// seven parameters follows; its default returns false, so its recompute block
					// runs only when a subclass adds segments.
					if (!hasTranslationTransform) {
						// セグメント矩形の変更に応じて表示矩形を更新する -- 変形がある場合は変形処理の中で実行するため不要
						this.updateRect();
					}
				}
			}

			// サブクラスが必要な追加セグメントをセットする
			if (this.initWithTranslate_(p_translateX, p_translateY, p_scaleWidth, p_scaleHeight, p_reversingX, p_reversingY, p_contentScale)) {
				// セグメント矩形を更新する
				this.updateSegmentBounds();

				// セグメントの変更に応じて線幅を調整する
				this.adjustLineWidth();

				// セグメント矩形の変更に応じて表示矩形を更新する
				this.updateRect();
			}

			// The target segment bounds are derived from the element's current rect minus the pen
			// width, then applySegmentBounds_ maps the existing segments onto them.
			if (hasTranslationTransform) {
				// シンプルペンスタイルの線幅分の境界矩形を算出する -- シンプルペンが存在しない場合は線幅0として処理する
				float lineWidth = (m_simplePenStyle != null) ? m_simplePenStyle.lineWidth() : 0f;
				// A null pen is treated as width 0, so the segment bounds then equal the rect, as
				// far as the rect is larger than zero on each axis.
				RectEx segmentBounds = DrSegmentalShapeElement.calculateSegmentBoundsFromRect(this.rect(), lineWidth);

				// 境界を適用する
				this.applySegmentBounds_(segmentBounds, p_contentScale);

				// セグメント矩形を更新する
				this.updateSegmentBounds();

				// セグメントの変更に応じて線幅を調整する
				this.adjustLineWidth();

				// セグメント矩形の変更に応じて表示矩形を更新する
				this.updateRect();
			}

			// セグメント矩形変換アフィン変換を更新する
			this.updateTransform();

			// セグメント矩形の変更に応じてセグメントパスなどを更新する
			this.updateSegmentPathAndCovers();

			// 追加ハンドルがある場合はそれを更新する
			if (this.extraHandleCount_() > 0)
				this.updateExtraHandles();

			// Returns true even if the model restore logged a failure; only a failed superclass
			// init yields false.
			ret = true;
		}
		return ret;
	};

	/**
	 * One cover per segment, plus one extra cover for the filled interior; the extra one is never
	 * added when there are no segment covers.
	 */
	@Override
	protected int coverCount_() {
		int ret = DrAcRectArray.count(m_segmentCovers);
		// An element with no segments reports no covers even if its pen is filled.
		if (ret == 0) {
			;
		}
		else if (this.filled()) {
			++ret;
		}
		return ret;
	};

	/**
	 * Index equal to the segment cover count is the fill cover and returns the whole bounds; every
	 * other index is that segment's cover rect grown by half the adjusted line width.
	 */
	@Override
	protected RectEx coverAtIndex_(int p_index) {
		RectEx ret = null;
		// The same index-equals-count test marks the fill cover in distanceToPoint_ and
		// distanceToSegment_.
		if (p_index == DrAcRectArray.count(m_segmentCovers) && this.filled()) {
			ret = this.bounds();
		}
		else {
			// With adjusted width 6 the cover (10,10,20,0) of a horizontal segment becomes
			// (7,7,26,6), so a zero-height segment still has a hit area.
			float inset = -m_adjustedLineWidth / 2f;
			ret = IOSUtil.CGRectInset(DrAcRectArray.rectAtIndex(p_index, m_segmentCovers), inset, inset);
		}
		return ret;
	};

	/**
	 * Returning true makes the superclass repaint the highlight on every pass, which the REPAINT
	 * branch below relies on.
	 */
	@Override
	protected boolean repaintHighlightAlways_() {
		return true;
	};	// ハイライトを常時再描画する

	/**
	 * Keeps the edit context only for the duration of the superclass call so subclass hooks
	 * reached from it can read editContext(); it is cleared again before returning.
	 */
	@Override
	protected boolean editWithContext_(DrEditContext p_editContext) {
		// 編集中はサブクラスから参照できるように編集コンテキストを保持する
		m_editContext = p_editContext;
		// The field is reset after this call even if it returns false.
		boolean ret = super.editWithContext_(p_editContext);
		m_editContext = null;
		return ret;
	};

	/**
	 * Draws its own highlight path on the layer's overlay, tracking the ADD, REPAINT, EDIT and
	 * REMOVE phases; without an overlay, pen or segments it defers entirely to the superclass.
	 */
	@Override
	protected void highlightWithContext_(DrHighlightContext p_highlightContext) {
		// カスタムハイライト処理が必要な場合は処理する
		if (p_highlightContext.layer() == null || p_highlightContext.layer().overlay() == null) {
			// No layer or overlay means there is nowhere to draw the custom highlight path.
			super.highlightWithContext_(p_highlightContext);		// ハイライト先がなければここでは処理しない
		}
		else if (m_simplePenStyle == null || m_segments.size() == 0) {
			// A null pen or empty segment list would leave no line width or path to draw.
			super.highlightWithContext_(p_highlightContext);		// ペンやセグメントがなければここでは処理できない
		}
		else {
			// ハイライト処理中のコンテキストを保持する -- サブクラスから参照させるため
			m_highlightContext = p_highlightContext;

			// 後述の switch 文で設定する
			RectEx bounds = IOSUtil.CGRectNull();
			// Each phase below fills bounds, path, angle and flips; the common code after the
			// switch rotates and draws the path.
			Path path = null;
			float angleInRadians = 0f;
			boolean isReversingX = false;
			boolean isReversingY = false;
			boolean updatePath = true;

			// Only the EDIT phase uses this; it may be null otherwise.
			DrEditContext edit = p_highlightContext.editContext();
			DrModuleSettings settings = this.context().settings();
			// Every early return in this switch resets m_highlightContext itself, since the reset
			// at the end is skipped.
			switch (p_highlightContext.process()) {
			// ADD records the element's state at highlight start; EDIT and REPAINT later measure
			// against these snapshots rather than the live values.
			case ADD:
				// ハイライトの基準値を退避する
				m_highlightLineWidth = m_simplePenStyle.lineWidth();
				// The alpha snapshot is the base that both highlight alpha settings are multiplied
				// by.
				m_highlightLineAlpha = m_simplePenStyle.lineAlpha();
				m_highlightRect.set(this.rect());
				m_highlightSegmentBounds.set(m_segmentBounds);
				m_highlightAngleInRadians = this.angleInRadians();
				m_highlightIsReversingX = this.isReversingX();
				m_highlightIsReversingY = this.isReversingY();
				// The inverse of the transform at highlight start maps extra-handle points back
				// into segment space during EDIT_EXTRA_HANDLE.
				m_transform.invert(m_highlightInvertTransform);
				// Stored so REPAINT can detect a change of display zoom.
				m_highlightDisplayZoom = this.context().displayZoom();

				// ハイライトペンをセットアップし, 線幅を調整してハイライト設定を適用する
				m_highlightPenStyle = (DrStSimplePenStyle)m_simplePenStyle.cloneWithFamily(null);
				// Width is the capped line width times zoom; for line width 10, segment bounds 3
				// by 40 and zoom 2, the cap is 3*2=6, so the pen gets 12.
				m_highlightPenStyle.setLineWidth(DrSegmentalShapeElement.adjustLineWidth(m_highlightLineWidth, m_segmentBounds.width, m_segmentBounds.height) * m_highlightDisplayZoom);
				// The highlight line is the element's line alpha scaled by the base highlight
				// setting.
				m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);
				// A dash pattern is rescaled to the zoom so dashes keep their on-screen length.
				if (m_highlightPenStyle.lineDash() != null)
					m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
				// Fill alpha 0 makes the highlight pen draw only the outline.
				m_highlightPenStyle.setFillAlpha(0f);

				// ハイライトするパスを作成する
				bounds.set(m_segmentBounds);
				// The path is built in segment space without rotation; the common code below
				// applies angle and flips.
				path = this.highlightPathWithSegmentBounds_(m_segmentBounds, 1f);
				angleInRadians = m_highlightAngleInRadians;
				isReversingX = m_highlightIsReversingX;
				isReversingY = m_highlightIsReversingY;

				// 透明度が1.0未満の場合は1.0にする
				if (DrAcSprite.alpha(this.sprite()) < 1f)
					DrAcSprite.setAlpha(1f, this.sprite());

				// Forcing the sprite alpha to 1 undoes a lower alpha that EDIT_EXTRA_HANDLE may
				// have set.
				break;
			// REMOVE leaves path null, so an existing highlight object is removed from the layer
			// below.
			case REMOVE:
				// ハイライトペンを廃棄する
				m_highlightPenStyle = null;

				// 透明度が1.0未満の場合は1.0に戻す
				if (DrAcSprite.alpha(this.sprite()) < 1f)
					DrAcSprite.setAlpha(1f, this.sprite());

				break;
			// REPAINT redraws only when the zoom-adjusted width differs or the dash needs
			// rescaling; otherwise updatePath stays false and the layer is left untouched.
			case REPAINT:
				// Set only when the zoom changed and the highlight pen has a dash.
				boolean updateLineDash = false;

				// 現在の表示倍率を設定する
				float zoom = this.context().displayZoom();
				if (zoom != m_highlightDisplayZoom) {
					m_highlightDisplayZoom = zoom;
					if (m_highlightPenStyle.lineDash() != null)
						updateLineDash = true;
				}

				// ハイライトペンの線幅と透明度を更新する; 表示倍率が変化した場合は, 線種パターンも更新する
				float width = DrSegmentalShapeElement.adjustLineWidth(m_highlightLineWidth, m_segmentBounds.width, m_segmentBounds.height) * m_highlightDisplayZoom;
				// A float equality test; any change in segment bounds or zoom usually gives a new
				// width and a redraw.
				if (width == m_highlightPenStyle.lineWidth() && !updateLineDash) {
					updatePath = false;
				}
				else {
					m_highlightPenStyle.setLineWidth(width);
					m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);
					if (updateLineDash) {
						// The dash restarts from the element pen's pattern, so the new zoom is
						// applied to that pattern rather than on top of an earlier scaled one.
						m_highlightPenStyle.setLineDash(m_simplePenStyle.lineDash().clone());
						m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
					}

					// ハイライトするパスを作成する
					bounds.set(m_segmentBounds);
					path = this.highlightPathWithSegmentBounds_(m_segmentBounds, 1f);
					angleInRadians = m_highlightAngleInRadians;
					isReversingX = m_highlightIsReversingX;
					isReversingY = m_highlightIsReversingY;
				}

				// 透明度が1.0未満の場合は1.0にする
				if (DrAcSprite.alpha(this.sprite()) < 1f)
					DrAcSprite.setAlpha(1f, this.sprite());

				break;
			// EDIT builds the highlight from the live edit state on top of the ADD snapshots.
			case EDIT:
				// Without an edit context there is no variation to preview, so the superclass
				// handles the highlight.
				if (edit == null) {
					DrUtLogger.error(0, null);
					super.highlightWithContext_(p_highlightContext);
					m_highlightContext = null;
					return;
				}
				// Move, resize, scale and rotate share one path; extra-handle edits are handled
				// separately.
				switch (edit.editType()) {
				case TRANSLATE:
				case RESIZE:
				case SCALE:
				case ROTATE:
					// 編集中の矩形からセグメント矩形を求める
					edit.updateVariationForRectInRadians(m_highlightRect, m_highlightAngleInRadians);
					// The snapshot line width is scaled by the edit's content scale before
					// deriving the segment bounds.
					float lineWidth = m_highlightLineWidth * edit.contentScale();
					// The preview rect is the start rect shifted by the edit's translation and
					// multiplied by its scale factors, and the segment bounds come from it by
					// calculateSegmentBoundsFromRect.
					bounds.set(DrSegmentalShapeElement.calculateSegmentBoundsFromRect(new RectEx(m_highlightRect.x + edit.rectTranslateX(), m_highlightRect.y + edit.rectTranslateY(), m_highlightRect.width * edit.rectScaleWidth(), m_highlightRect.height * edit.rectScaleHeight()), lineWidth));

					// 開始時のセグメント矩形の幅か高さが0の場合は, その軸のサイズを0にして中心を保つ
					SizeF segmentSize = new SizeF(m_highlightSegmentBounds.width, m_highlightSegmentBounds.height);
					// Keeps a line that started with zero width or height flat on that axis while
					// keeping the centre; for bounds (10,0,6,50) from a vertical line, centre x is
					// 13, width becomes 0 and x moves to 13.
					if (segmentSize.width == 0f || segmentSize.height == 0f) {
						float centerX = IOSUtil.CGRectGetMidX(bounds);
						float centerY = IOSUtil.CGRectGetMidY(bounds);
						if (segmentSize.width == 0f)
							bounds.width = 0f;
						if (segmentSize.height == 0f)
							bounds.height = 0f;
						// After the size change the midpoint moves, so x and y are shifted back by
						// the difference to the saved centre.
						bounds.x += centerX - IOSUtil.CGRectGetMidX(bounds);
						bounds.y += centerY - IOSUtil.CGRectGetMidY(bounds);
					}
					// The path uses the preview bounds, so it stretches to the rect being dragged.
					path = this.highlightPathWithSegmentBounds_(bounds, edit.contentScale());

					// ハイライトペンの線幅と透明度を調整する
					lineWidth = DrSegmentalShapeElement.adjustLineWidth(lineWidth, bounds.width, bounds.height) * m_highlightDisplayZoom;
					// A dash is re-derived from the new width only when the edit scales content.
					if (edit.contentScale() != 1f && m_highlightPenStyle.lineDash() != null)
						m_highlightPenStyle.updateLineDashWithLineWidth(lineWidth);
					m_highlightPenStyle.setLineWidth(lineWidth);
					m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightEditAlpha);
					// The total angle is the start angle plus the edit's rotation, normalised by
					// adjustRadian.
					angleInRadians = DrUtMathUtility.adjustRadian(m_highlightAngleInRadians + edit.angleInRadians());
					// XOR: flipping an element that was already flipped on that axis gives an
					// unflipped preview.
					isReversingX = m_highlightIsReversingX ^ edit.rectIsReversingX();
					isReversingY = m_highlightIsReversingY ^ edit.rectIsReversingY();
					break;

				// Extra-handle edits ask the subclass for a rect and path at the dragged handle
				// point.
				case EDIT_EXTRA_HANDLE:
					// With no extra handles the subclass cannot supply a path, so the superclass
					// handles it.
					if (this.extraHandleCount_() == 0) {
						super.highlightWithContext_(p_highlightContext);
						m_highlightContext = null;
						return;
					}

					// 追加ハンドルのハイライトはサブクラスのメソッドが担う
					int index = this.getIndexOfExtraHandle(edit.extraHandle());
					// A handle that is not one of this element's extra handles also falls back to
					// the superclass.
					if (index < 0) {
						super.highlightWithContext_(p_highlightContext);
						m_highlightContext = null;
						return;
					}

					// The handle centre arrives in display coordinates.
					PointF point2 = edit.extraHandleCenterPoint();
					// The default hook returns m_segmentBounds as it stands.
					bounds.set(this.highlightRectWithExtraHandlePoint_(point2, index));

					// 追加ハンドルの位置を, 一旦アフィン変換相殺状態に戻してからパスを求める
					if (m_highlightAngleInRadians != 0f || m_highlightIsReversingX || m_highlightIsReversingY) {
						// Rotation or flip at highlight start means the point must be mapped back
						// through the start inverse before the subclass reads it, then snapped to
						// nearby bounds edges.
						point2 = IOSUtil.CGPointApplyAffineTransform(point2, m_highlightInvertTransform);
						point2 = this.adjustExtraHandlePoint(point2);
					}
					// The default hook returns m_segmentPath, which is already transformed; the
					// common code below then transforms it again.
					path = this.highlightPathWithExtraHandlePoint_(point2, index);

					// Here the highlight keeps the element's own line alpha, without a highlight
					// alpha factor.
					m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha);
					angleInRadians = m_highlightAngleInRadians;
					isReversingX = m_highlightIsReversingX;
					isReversingY = m_highlightIsReversingY;
					// The element sprite gets the edit alpha setting while the handle is dragged;
					// ADD, REPAINT and REMOVE reset it to 1.
					DrAcSprite.setAlpha(settings.highlightEditAlpha, this.sprite());
					break;

				// Unhandled edit types log, fall back to the superclass and clear the context.
				default:
					DrUtLogger.error(1, null);
					super.highlightWithContext_(p_highlightContext);
					m_highlightContext = null;
					return;
				}
				break;

			// Any other process value is logged and passed to the superclass.
			default:
				DrUtLogger.error(2, null);
				super.highlightWithContext_(p_highlightContext);
				m_highlightContext = null;
				return;
			}

			// False only for a REPAINT with no change.
			if (updatePath)
			{
				// A null path, as in REMOVE, drops through to removing the registered object.
				if (path != null) {
					// パスにアフィン変換を適用して回転・反転させる
					if (angleInRadians != 0f || isReversingX || isReversingY) {
						// Rotation and flips pivot on the centre of the highlight bounds, the same
						// way transformForSegmentBounds pivots on the segment bounds.
						float x = IOSUtil.CGRectGetMidX(bounds);
						float y = IOSUtil.CGRectGetMidY(bounds);
						// A fresh Matrix per call so the element's own m_transform is not touched.
						Matrix transform = new Matrix();
						// With pre-concatenation the point is first moved by (-x,-y), then
						// flipped, rotated, and moved back by (x,y).
						transform.setTranslate(x, y);
						if (angleInRadians != 0f)
							transform.preRotate((float)Math.toDegrees(angleInRadians));
						if (isReversingX || isReversingY)
							transform.preScale(isReversingX ? -1f : 1f, isReversingY ? -1f : 1f);
						// Completes the move of the pivot to the origin before rotating.
						transform.preTranslate(-x, -y);
						// Transforms the path object in place; for EDIT_EXTRA_HANDLE this is the
						// object the subclass hook returned.
						path.transform(transform);
					}

					// ペンスタイルの線幅が指定されたハイライト最小線幅より小さい場合は, 最小線幅を適用する
					float minLineWidth = settings.highlightMinLineWidth;
					// Keeps the highlight visible when the zoomed width is below the setting's
					// minimum.
					if (m_highlightPenStyle.lineWidth() < minLineWidth)
						m_highlightPenStyle.setLineWidth(minLineWidth);

					// ハイライトレイヤーに追加する -- 追加済みであればパスを描き直し, なければ追加する
					if (p_highlightContext.layer().checkObjectWithId(m_highlightId))
						p_highlightContext.layer().repaintPath(path, m_highlightPenStyle, m_highlightId);
					else
						m_highlightId = p_highlightContext.layer().drawPath(path, m_highlightPenStyle);

					// 影を付ける
					p_highlightContext.layer().setDropShadowWithColor(this.highlightBaseColor(), 1f, settings.highlightDropShadowOffset, settings.highlightDropShadowBlur, m_highlightId);

					// ハイライトを表示しているオーバーレイ ID を保存しておく
					// 選択解除などで明示的に削除する場合に使用する
					m_highlightOverlayId = p_highlightContext.layer().overlay().uid();
				}
				else if (p_highlightContext.layer().checkObjectWithId(m_highlightId)) {
					// パスがない場合は旧ハイライトを削除する
					p_highlightContext.layer().removeObjectWithId(m_highlightId);
					// Sentinel values again, so deactivate_ will not try to remove an object that
					// is gone.
					m_highlightId = -1;
					m_highlightOverlayId = 0;
				}
			}

			// The superclass runs after the custom drawing in every successful phase.
			super.highlightWithContext_(p_highlightContext);
			m_highlightContext = null;
		}
	};

	/**
	 * Index equal to the cover count is the fill cover, tested by point-in-path on the transformed
	 * m_segmentPath; other indices map the point into segment space and measure against the
	 * segment of the same index, since covers are built one per segment.
	 */
	@Override
	protected float distanceToPoint_(PointF p_point, int p_index) {
		// Float.MAX_VALUE stands for no hit: empty segments, a point outside the fill, or an
		// invisible segment.
		float ret = Float.MAX_VALUE;
		if (m_segments.size() == 0) {
			;
		}
		else if (p_index == DrAcRectArray.count(m_segmentCovers) && this.filled()) {
			// The path already carries m_transform, so the raw display point is tested.
			if (!IOSUtil.CGPathContainsPoint(m_segmentPath, null, p_point, false))
				ret = Float.MAX_VALUE;
			else
				ret = 0f;
		}
		else {
			// セグメント矩形のアフィン変換を反転させる -- 表示要素の矩形を基準とした座標を求める
			if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
				// Segment geometry is unrotated, so the point is moved into that space with the
				// stored inverse.
				p_point = IOSUtil.CGPointApplyAffineTransform(p_point, m_inversion);
			}

			// The default containsPoint_ returns false, so only subclasses can report an interior
			// hit here.
			if (this.filled() && this.containsPoint_(p_point))
				ret = 0f;
			else {
				// セグメントからの距離を返す
				DrSgSegment segment = m_segments.get(p_index);
				// Half the adjusted line width is passed so the stroke edge, not just the centre
				// line, counts.
				if (segment.isVisible())
					ret = segment.distanceToPoint(p_point, m_adjustedLineWidth / 2f);
			}
		}
		return ret;
	};

	/**
	 * Same cover indexing as distanceToPoint_, applied to a segment from p_segmentP1 to
	 * p_segmentP2.
	 */
	@Override
	protected float distanceToSegment_(PointF p_segmentP1, PointF p_segmentP2, int p_index) {
		float ret = Float.MAX_VALUE;
		if (m_segments.size() == 0) {
			;
		}
		else if (p_index == DrAcRectArray.count(m_segmentCovers) && this.filled()) {
			// For the fill cover only the two end points are checked against the path, not the
			// line between them.
			if (IOSUtil.CGPathContainsPoint(m_segmentPath, null, p_segmentP1, false) ||
				IOSUtil.CGPathContainsPoint(m_segmentPath, null, p_segmentP2, false)) {
				ret = 0f;
			}
		}
		else {
			// Both end points move into segment space before comparing with the segments.
			if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
				p_segmentP1 = IOSUtil.CGPointApplyAffineTransform(p_segmentP1, m_inversion);
				p_segmentP2 = IOSUtil.CGPointApplyAffineTransform(p_segmentP2, m_inversion);
			}

			// A subclass interior hit at either end point counts as distance 0.
			if (this.filled() && (this.containsPoint_(p_segmentP1) || this.containsPoint_(p_segmentP2)))
				ret = 0f;
			else {
				// The index is used directly as a segment index, matching the cover order.
				DrSgSegment segment = m_segments.get(p_index);
				if (segment.isVisible())
					ret = segment.distanceToSegment(p_segmentP1, p_segmentP2, m_adjustedLineWidth / 2f);
			}
		}
		return ret;
	};

	/**
	 * Sample points are collected in segment space from the start points of visible segments.
	 */
	@Override
	protected int samplePointCount_() {
		// DrAcPointArray manages the opaque point container.
		return DrAcPointArray.count(m_samplePoints);
	};

	/**
	 * Maps stored sample points to display coordinates only when the transform is not identity.
	 */
	@Override
	protected PointF samplePointAtIndex_(int p_index) {
		// グローバル座標を返す
		PointF ret = DrAcPointArray.pointAtIndex(p_index, m_samplePoints);
		if (!IOSUtil.CGAffineTransformIsIdentity(m_transform))
			ret = IOSUtil.CGPointApplyAffineTransform(ret, m_transform);
		return ret;
	};

	/**
	 * Destroys each segment and drops all owned containers; after this the public getters see
	 * isDestroyed() and log instead of touching the nulls.
	 */
	@Override
	protected void destroy_() {
		// セグメントを削除する
		if (m_segments != null) {
			// Segments are destroyed before the list is cleared; their models are not destroyed
			// here, unlike removeAllSegments.
			DrSgSegment segment;
			for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
				segment = (DrSgSegment)iter.next();
				segment.destroy();
			}
			m_segments.clear();
			m_segments = null;
		}

		// The fixed-size RectEx and Matrix fields are final and stay allocated.
		m_segmentCovers = null;
		m_segmentPath = null;
		m_simplePenStyle = null;
		m_samplePoints = null;
		m_highlightPenStyle = null;

		m_extraDataNameForEditedByUnknown = null;
		m_extraDataNameForSegmentModels = null;
		m_extraDataNameForReplacements = null;
		m_replacements = null;
		m_reverseReplacements = null;

		// 保持していた編集・ハイライトコンテキストを削除する
		m_editContext = null;
		m_highlightContext = null;

		// Called last so the superclass tears down after this class has released its own state.
		super.destroy_();
	};

	/**
	 * Clears the sprite and redraws m_segmentPath; nothing is drawn without a pen or with an empty
	 * path.
	 */
	@Override
	protected void repaint_() {
		// レイヤーをクリアする
		DrAcSprite.clear(this.sprite());

		// セグメントパスを描画する
		if (m_simplePenStyle != null && !m_segmentPath.resolve().isEmpty()) {
			// グラデーションタイプの場合は先に塗りつぶす
			PointF gradientStart = null, gradientEnd = null;
			// Assumed true; the default case turns it off for non-gradient fill types.
			boolean isGradation = true;
			// Gradient end points come from the element's corners, so the gradient follows its
			// rotation.
			switch (m_simplePenStyle.fillType())
			{
			case GRADATION_TOP_BOTTOM:
				// For top-to-bottom, the start is the midpoint of the top edge and the end the
				// midpoint of the bottom edge.
				gradientStart = IOSUtil.CGPointMake((this.leftTop().x + this.rightTop().x) / 2f, (this.leftTop().y + this.rightTop().y) / 2f);
				gradientEnd = IOSUtil.CGPointMake((this.leftBottom().x + this.rightBottom().x) / 2f, (this.leftBottom().y + this.rightBottom().y) / 2f);
				break;
			case GRADATION_LEFT_RIGHT:
				gradientStart = IOSUtil.CGPointMake((this.leftTop().x + this.leftBottom().x) / 2f, (this.leftTop().y + this.leftBottom().y) / 2f);
				gradientEnd = IOSUtil.CGPointMake((this.rightTop().x + this.rightBottom().x) / 2f, (this.rightTop().y + this.rightBottom().y) / 2f);
				break;
			case GRADATION_LEFTTOP_RIGHTBOTTOM:
				gradientStart = this.leftTop();
				gradientEnd = this.rightBottom();
				break;
			case GRADATION_RIGHTTOP_LEFTBOTTOM:
				gradientStart = this.rightTop();
				gradientEnd = this.leftBottom();
				break;
			default:
				isGradation = false;
				break;
			}
			// The gradient is drawn as its own pass before the stroke, so the line lies on top of
			// it.
			if (isGradation) {
				// Both gradient ends use the pen's single fill alpha.
				DrAcSprite.drawLinearGradientPath(m_segmentPath, gradientStart, m_simplePenStyle.gradientFillStartColor(), m_simplePenStyle.fillAlpha(), gradientEnd, m_simplePenStyle.gradientFillEndColor(), m_simplePenStyle.fillAlpha(), this.sprite());
			}

			// 線と塗りつぶしのスタイルを設定する
			DrAcSprite.setLineWidth(m_adjustedLineWidth, this.sprite());
			DrAcSprite.setLineColor(m_simplePenStyle.lineColor(), this.sprite());
			DrAcSprite.setLineAlpha(m_simplePenStyle.lineAlpha(), this.sprite());
			DrAcSprite.setLineDash(m_simplePenStyle.lineDash(), this.sprite());
			DrAcSprite.setLineCap(m_simplePenStyle.lineCap(), this.sprite());
			DrAcSprite.setLineJoin(m_simplePenStyle.lineJoin(), this.sprite());
			// A miter limit is set only for miter joins.
			if (m_simplePenStyle.lineJoin() == LineJoin.MITER)
				DrAcSprite.setMiterLimit(m_simplePenStyle.miterLimit(), this.sprite());
			// A solid fill color is set only for the STANDARD fill type; gradients were drawn
			// above.
			if (!isGradation && m_simplePenStyle.fillType() == DrStSimplePenStyle.FillType.STANDARD) {
				DrAcSprite.setFillColor(m_simplePenStyle.fillColor(), this.sprite());
				DrAcSprite.setFillAlpha(m_simplePenStyle.fillAlpha(), this.sprite());
			}

			// Strokes with the adjusted line width, not the pen's raw width.
			DrAcSprite.drawPath(m_segmentPath, this.sprite());
		}
	};

	/**
	 * Removes a visible highlight through the selection manager, which needs both the layer object
	 * id and the overlay id stored by highlightWithContext_.
	 */
	@Override
	protected void deactivate_() {
		// ハイライトを表示している場合は解除する
		if (m_highlightId >= 0 && m_highlightOverlayId != 0 && this.context().selectionManager() != null)
			this.context().selectionManager().removeHighlightObjectWithId(m_highlightId, m_highlightOverlayId);

		// The superclass runs after the highlight removal.
		super.deactivate_();
	};

	/**
	 * Applies a move, scale, flip, rotation or content scale to the segments and records
	 * collaboration data. applyType 0 fits segments through the applySegmentBounds_ hook, 1 maps
	 * them by a plain affine from old to new bounds when the marker says an UNKNOWN-type element
	 * did the edit, and 2 copies in segment models recorded by the command manager.
	 */
	@Override
	protected boolean applyVariationWithTranslate_(float p_translateX, float p_translateY, float p_scaleWidth, float p_scaleHeight, boolean p_reversingX, boolean p_reversingY, float p_angleInDegrees, float p_contentScale) {
		boolean ret = false;
		// 0 is the default path; 1 and 2 are chosen from extra-data properties below.
		int applyType = 0;
		ArrayList<DrSgSegment> segments = null;

		// コマンドマネージャを取得する
		DrCommandManager manager = this.context().commandManager();

		// 前方互換でない要素による編集かを判定する
		Object property = manager.getExtraDataPropertyForName(this.extraDataNameForEditedByUnknown(), false);
		// When the marker property exists, the segment-models property is not consulted at all.
		if (property != null) {
			// An UNKNOWN-type element reading its own marker stays on type 0.
			if (!m_isUnknown && property.equals(DrSegmentalShapeElement.EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN))
				applyType = 1;
		}
		else {
			// 前方互換でない要素、かつ、セグメントモデルが存在する場合はセグメントモデルをもとに変形させる
			property = manager.getExtraDataPropertyForName(this.extraDataNameForSegmentModels(), false);
			// Only an UNKNOWN-type element replays recorded segment models.
			if (property != null && m_isUnknown && property instanceof List) {
				segments = DrSegmentalShapeElement.segmentsFromSegmentModels((List<?>)property);
				// An empty list or a count different from the current one aborts with false before
				// anything is changed.
				if (segments.size() == 0 || segments.size() != m_segments.size()) {
					DrUtLogger.error(0, null);
					return false;
				}
				applyType = 2;
			}
		}

		// An UNKNOWN-type element first copies any recorded model property replacements onto its
		// model.
		if (m_isUnknown) {
			// 置換プロパティをモデルに適用する
			this.applyReplacements(CmUtils.as(manager.getExtraDataPropertyForName(this.extraDataNameForReplacements(), false), IModel.class));
		}

		// セグメントモデルまたはデータをセットするかを判定する
		boolean setExtraData = false, setSegmentModelsExtraData = false;
		// Extra data is written only when the command manager will send collaboration data,
		// directly or indirectly.
		if (manager.willSendCollaborationData() || manager.willSendCollaborationDataIndirectly()) {
			if (m_isUnknown) {
				setExtraData = true;
			}
			else {
				// A known-type element records its segment models only when editOriginally_ is
				// true, which the default hook never returns.
				if (this.editOriginally_() && m_necessityOfForwardCompatibility && this.model() != null)
					setSegmentModelsExtraData = true;
			}
		}
		// The marker is written for both directions; the third argument is true for the reverse
		// entry, as in setExtraHandleVariationAtIndex_.
		if (setExtraData) {
			manager.setExtraDataPropertyForName(this.extraDataNameForEditedByUnknown(), DrSegmentalShapeElement.EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, false, true);
			manager.setExtraDataPropertyForName(this.extraDataNameForEditedByUnknown(), DrSegmentalShapeElement.EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, true, true);
		}
		// Segment models before the change go in as the reverse entry.
		if (setSegmentModelsExtraData)
			manager.setExtraDataPropertyForName(this.extraDataNameForSegmentModels(), DrSegmentalShapeElement.segmentModelsFromSegments(m_segments, this.model()), true, true);

		// 逆方向の ExtraData プロパティ名を取得する
		HashSet<String> keys = new HashSet<>(manager.allExtraDataPropertyNamesForReverse(false));

		// 本要素が使用するプロパティ名を除く
		if (keys.size() > 0) {
			// This element's own property names are removed so that only foreign reverse entries
			// can force processing.
			keys.remove(this.extraDataNameForEditedByUnknown());
			keys.remove(this.extraDataNameForReplacements());
			keys.remove(this.extraDataNameForSegmentModels());
		}

		// With no transform, no applyType and no foreign reverse keys, segments are left as they
		// are; the forward segment models are still written.
		if (applyType == 0 && p_translateX == 0f && p_translateY == 0f && p_scaleWidth == 1f && p_scaleHeight == 1f && !p_reversingX && !p_reversingY && p_angleInDegrees == 0f && p_contentScale == 1f && keys.size() == 0) {
			if (setSegmentModelsExtraData)
				manager.setExtraDataPropertyForName(this.extraDataNameForSegmentModels(), DrSegmentalShapeElement.segmentModelsFromSegments(m_segments, this.model()), false, true);

			ret = true;
		}
		else {
			// シンプルペンスタイルの座標スケールをを調整する
			this.updateSimplePenStyleWithTranslate(p_translateX, p_translateY, p_scaleWidth, p_scaleHeight, p_contentScale);

			// Types 0 and 1 derive the target from the element's rect; type 2 takes segments as
			// recorded.
			if (applyType < 2) {
				float adjustedLineWidth = 0f;
				if (m_simplePenStyle != null)
					adjustedLineWidth = m_simplePenStyle.lineWidth();
				// For a rect 100 by 4 and pen width 6 this gives segment bounds 94 by about 1.33
				// around the same centre.
				RectEx segmentBounds = DrSegmentalShapeElement.calculateSegmentBoundsFromRect(this.rect(), adjustedLineWidth);

				switch (applyType) {
					// The begin/end pair lets a subclass register model property changes while it
					// reshapes the segments.
					case 0: {
						// 外部変形用
						this.beginRegistrationOfReplacements();
						this.applySegmentBounds_(segmentBounds, p_contentScale);
						this.endRegistrationOfReplacements();
						break;
					}
					case 1 : {
						// transformFromRect maps the current segment bounds onto the target; an
						// identity result leaves the segments untouched.
						Matrix transform = DrUtMathUtility.transformFromRect(m_segmentBounds, segmentBounds);
						if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
							DrSgSegment segment;
							for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
								segment = (DrSgSegment)iter.next();
								segment.applyTransform(transform);
							}
						}
						break;
					}
					default:{
						break;
					}
				}
			}
			else {
				// Copies values into the existing segment objects; count equality was checked
				// above.
				if (!DrSegmentalShapeElement.copySegments(segments, m_segments))
					DrUtLogger.error(1, null);
			}

			// セグメント矩形を更新する
			this.updateSegmentBounds();

			// Only types 1 and 2 tell the subclass that segments were replaced; type 0 went
			// through applySegmentBounds_ instead.
			switch (applyType) {
				case 1 :
				case 2 :
					// サブクラスの処理
					this.applySegments_();
					break;
				default:{
					break;
				}
			}

			// セグメントの変更に応じて線幅を調整する
			this.adjustLineWidth();

			// セグメント矩形の変更に応じて表示矩形を更新する
			this.updateRect();

			// セグメント矩形変換アフィン変換を更新する
			this.updateTransform();

			// セグメント矩形の変更に応じてセグメントパスなどを更新する
			this.updateSegmentPathAndCovers();

			// 追加ハンドルがある場合はそれを更新する
			if (this.extraHandleCount_() > 0)
				this.updateExtraHandles();

			// Post-edit segment models become the forward entry, paired with the reverse one
			// written earlier.
			if (setSegmentModelsExtraData)
				manager.setExtraDataPropertyForName(this.extraDataNameForSegmentModels(), DrSegmentalShapeElement.segmentModelsFromSegments(m_segments, this.model()), false, true);

			ret = true;
		}
		return ret;
	};

	/**
	 * Returns the rect used to place the highlight during an edit; it differs from the superclass
	 * only for resizes of lines with a zero-size axis and for extra-handle edits.
	 */
	@Override
	protected RectEx highlightRectWithContext_(DrHighlightContext p_highlightContext, RectEx p_startRect, float p_startAngleInRadians) {
		RectEx ret = null;
		DrEditContext edit = null;
		switch (p_highlightContext.process())
		{
		case EDIT:
			edit = p_highlightContext.editContext();
			// A missing edit context logs and leaves the result null.
			if (edit == null) {
				DrUtLogger.error(0, null);
			}
			else
				switch (edit.editType())
				{
				case TRANSLATE:
				case SCALE:
				case ROTATE:
					// 開始時の矩形を基準に現在の矩形を求める
					ret = super.highlightRectWithContext_(p_highlightContext, p_startRect, p_startAngleInRadians);
					break;
				// A flat segment axis cannot be resized by scaling, so that axis takes the
				// element's rect size while the centre stays.
				case RESIZE:
					if (m_segmentBounds.width != 0f && m_segmentBounds.height != 0f)
						ret = super.highlightRectWithContext_(p_highlightContext, p_startRect, p_startAngleInRadians);
					else {
						// 幅か高さが0の場合は、その軸を表示矩形のサイズに合わせる
						ret = super.highlightRectWithContext_(p_highlightContext, p_startRect, p_startAngleInRadians);
						// For a result (0,40,60,0), a zero-height segment and rect height 8, the
						// centre y is 40, height becomes 8 and y moves to 36.
						float x = IOSUtil.CGRectGetMidX(ret);
						float y = IOSUtil.CGRectGetMidY(ret);
						if (m_segmentBounds.width == 0f)
							ret.width = this.rectWidth();
						if (m_segmentBounds.height == 0f)
							ret.height = this.rectHeight();
						ret.x += x - IOSUtil.CGRectGetMidX(ret);
						ret.y += y - IOSUtil.CGRectGetMidY(ret);
					}
					break;
				case EDIT_EXTRA_HANDLE:
					// サブクラスが矩形を返すかを確認する
					int index = this.getIndexOfExtraHandle(edit.extraHandle());
					// A negative index means the handle is not one of this element's extra
					// handles.
					if (index >= 0) {
						// 追加ハンドルの位置を, 一旦アフィン変換相殺状態に戻す
						PointF point = edit.extraHandleCenterPoint();
						// The point is moved into segment space and snapped before the subclass
						// sees it.
						if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
							point = IOSUtil.CGPointApplyAffineTransform(point, m_inversion);
							point = this.adjustExtraHandlePoint(point);
						}

						// サブクラスが矩形を返したなら, 描画時と同じく線幅の半分だけ大きくして返す
						RectEx bounds = this.highlightRectWithExtraHandlePoint_(point, index);
						// A null rect from the subclass falls through to the superclass below.
						if (!IOSUtil.CGRectIsNull(bounds)) {
							// Grown by half the adjusted width, as when drawing.
							float inset = -m_adjustedLineWidth / 2f;
							ret = IOSUtil.CGRectInset(bounds, inset, inset);
						}
					}
					// Used for unknown handles and for a null subclass rect.
					if (ret == null) {
						// スーパークラスから矩形を求める
						ret = super.highlightRectWithContext_(p_highlightContext, p_startRect, p_startAngleInRadians);
					}
					break;

				default:
					DrUtLogger.error(1, null);
					ret = super.highlightRectWithContext_(p_highlightContext, p_startRect, p_startAngleInRadians);
					break;
				}
			break;
		default:
			// スーパークラスから矩形を求める
			ret = super.highlightRectWithContext_(p_highlightContext, p_startRect, p_startAngleInRadians);
			break;
		}
		return ret;
	};

	// サブクラスが定義できる関数群

	@Override
	protected DrShapeType shapeType_() {
		// The default simply forwards to the superclass type.
		return super.shapeType_();
	};

	@Override
	protected boolean isSegmental_() {
		// Marks the element as segment-based.
		return true;
	};							// セグメント型要素である

	@Override
	protected boolean isFillable_() {
		// The fill capability comes from the subclass hook isAbleToFill_, false by default.
		return this.isAbleToFill_();
	};

	@Override
	protected boolean checkPenStyle_(DrStPenStyle p_pen) {
		// Only simple pens pass, which makes the casts to DrStSimplePenStyle in init and
		// applyPenStyle_ hold.
		return p_pen != null && p_pen instanceof DrStSimplePenStyle;
	};					// シンプルペンスタイルである

	/**
	 * Stores the new pen at once, even when it equals the old one, then reports whether anything
	 * changed.
	 */
	@Override
	protected boolean applyPenStyle_(DrStPenStyle p_pen, DrStPenStyle p_oldPenStyle) {
		// ペンスタイルを差し替えて, 変更に応じて表示パラメータを調整する
		m_simplePenStyle = (p_pen != null) ? (DrStSimplePenStyle)p_pen : null;

		// セグメントの変更に応じて線幅を調整する
		boolean ret;
		// A null new pen is never equal, so it always counts as a change and drops the adjusted
		// width to 0.
		if (p_pen != null && p_pen.isEqualToPenStyle(p_oldPenStyle))
			ret = false;		// 変更なし
		else {
			// The display rect is updated only when the capped width actually changes.
			float oldAdjustedLineWidth = m_adjustedLineWidth;
			this.adjustLineWidth();

			// 線幅の変更に応じて表示矩形を更新する
			if (m_adjustedLineWidth != oldAdjustedLineWidth)
				this.updateRect();
			// True for any change, including colour-only ones that did not touch the rect.
			ret = true;
		}
		return ret;
	};

	@Override
	protected int getExtraHandleCount_() {
		// Forwards to the subclass hook, 0 by default.
		return this.extraHandleCount_();
	};															// 追加ハンドル数を取得する

	// 追加ハンドルの中心点を取得する
	@Override
	protected PointF getExtraHandleCenterPointAtIndex_(int p_index) {
		// The subclass point is in segment space; the transform moves it to display coordinates.
		PointF ret = this.extraHandlePointAtIndex_(p_index);
		if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
			ret = IOSUtil.CGPointApplyAffineTransform(ret, m_transform);
		}
		return ret;
	};

	// 追加ハンドルの中心点を指定変数群で取得する
	@Override
	protected PointF getExtraHandleCenterPointAtIndex_(int p_index, Map<String, Number> p_variation) {
		// Same mapping, for a handle position computed from a variation map.
		PointF ret = this.extraHandlePointAtIndex_(p_index, p_variation);
		if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
			ret = IOSUtil.CGPointApplyAffineTransform(ret, m_transform);
		}
		return ret;
	};

	// 追加ハンドルの編集可否を取得する
	@Override
	protected boolean getExtraHandleEnablementAtIndex_(int p_index) {
		// False by default, so extra handles are not editable unless a subclass says so.
		return this.extraHandleEnablementAtIndex_(p_index);
	};

	// 追加ハンドル変数群を取得する
	@Override
	protected Map<String, Number> getExtraHandleVariationAtIndex_(int p_index) {
		// Null by default.
		return this.extraHandleVariationAtIndex_(p_index);
	};

	/**
	 * The display point is mapped into segment space and snapped before the subclass derives a
	 * variation.
	 */
	@Override
	protected Map<String, Number> getExtraHandleVariationAtIndex_(int p_index, PointF p_centerPoint) {
		PointF adjustedPoint = p_centerPoint;
		if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
			adjustedPoint = IOSUtil.CGPointApplyAffineTransform(p_centerPoint, m_inversion);
			adjustedPoint = this.adjustExtraHandlePoint(adjustedPoint);
		}
		return this.extraHandleVariationAtIndex_(p_index, adjustedPoint);
	};

	@Override
	protected void setExtraHandleVariationAtIndex_(int p_index, Map<String, Number> p_variation) {
		// Records segment models before and after the subclass applies the variation, so
		// collaborators can replay or undo it.
		DrCommandManager manager = this.context().commandManager();

		// セグメントモデル群を ExtraData として登録するかを判定する
		boolean setExtraData = false;
		// Only a known-type element that needs forward compatibility, has a model and will send
		// collaboration data records them.
		if (!m_isUnknown && m_necessityOfForwardCompatibility && (manager.willSendCollaborationData() || manager.willSendCollaborationDataIndirectly()) && this.model() != null)
			setExtraData = true;

		// 編集前のセグメントモデル群を逆方向として登録する
		if (setExtraData)
			manager.setExtraDataPropertyForName(this.extraDataNameForSegmentModels(), DrSegmentalShapeElement.segmentModelsFromSegments(m_segments, this.model()), true, true);

		// The subclass may register model property replacements only inside this window.
		this.beginRegistrationOfReplacements();
		this.setExtraHandleVariation_(p_variation, p_index);
		this.endRegistrationOfReplacements();

		// 編集後のセグメントモデル群を登録する
		if (setExtraData)
			manager.setExtraDataPropertyForName(this.extraDataNameForSegmentModels(), DrSegmentalShapeElement.segmentModelsFromSegments(m_segments, this.model()), false, true);
	};

	/**
	 * Replays an extra-handle edit on an UNKNOWN-type element from recorded segment models rather
	 * than from the variation; returns false for any other element or bad data.
	 */
	@Override
	protected boolean applyUnknownExtraHandleVariation_(Map<String, Number> p_variation) {
		boolean ret = false;

		if (m_isUnknown) {
			DrCommandManager manager = this.context().commandManager();

			// セグメントモデルの存在を確認する
			Object property = manager.getExtraDataPropertyForName(this.extraDataNameForSegmentModels(), false);
			// A missing or non-list property logs and leaves the element unchanged.
			if (property == null || !(property instanceof List))
				DrUtLogger.error(0, null);
			else {
				// セグメントを復元してサイズを確認する
				RectEx bounds = IOSUtil.CGRectNull();
				// The overload also unions the restored segments' bounds into the given rect.
				ArrayList<DrSgSegment> segments = DrSegmentalShapeElement.segmentsFromSegmentModels((List<?>)property, bounds);
				// The recorded segments must be non-empty, match the current count and have
				// non-null bounds.
				if (segments.size() == 0 || segments.size() != m_segments.size() || IOSUtil.CGRectIsNull(bounds)) {
					DrUtLogger.error(1, null);
				}
				else {
					// 矩形を現在のセグメント矩形に変形する -- 誤差があるようなら変形する
					Matrix transform = DrUtMathUtility.transformFromRect(bounds, m_segmentBounds);
					// Segments are remapped onto the current bounds only when the affine differs
					// from identity under the tolerance 5 passed to checkEquality.
					if (!DrUtMathUtility.checkEquality(transform, IOSUtil.CGAffineTransformIdentity, 5)) {
						DrSgSegment segment;
						for (Iterator iter = segments.iterator(); iter.hasNext(); ) {
							segment = (DrSgSegment)iter.next();
							segment.applyTransform(transform);
						}
					}

					// セグメントを適用する
					this.applySegments(segments);

					// 置換プロパティをモデルに適用する
					this.applyReplacements(CmUtils.as(manager.getExtraDataPropertyForName(this.extraDataNameForReplacements(), false), IModel.class));

					// applySegments and the replacements ran; their own logged failures do not
					// change this result.
					ret = true;
				}
			}
		}
		return ret;
	};

	@Override
	protected boolean checkExtraHandleVariationsEqualityAtIndex_(int p_index, Map<String, Number> p_variation1, Map<String, Number> p_variation2) {
		// Forwards to the subclass; the default reports every pair as different.
		return this.checkEqualityOfExtraHandleVariation(p_variation1, p_variation2, p_index);
	};

	@Override
	protected boolean checkExtraHandleMovementAtIndex_(int p_index, PointF p_locationPoint, PointF p_prevLocationPoint) {
		// Both current and previous locations are mapped into segment space before comparison.
		PointF adjustedPoint1 = p_locationPoint, adjustedPoint2 = p_prevLocationPoint;
		if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
			Matrix inverse = m_inversion;
			adjustedPoint1 = IOSUtil.CGPointApplyAffineTransform(p_locationPoint, inverse);
			adjustedPoint1 = this.adjustExtraHandlePoint(adjustedPoint1);
			adjustedPoint2 = IOSUtil.CGPointApplyAffineTransform(p_prevLocationPoint, inverse);
			adjustedPoint2 = this.adjustExtraHandlePoint(adjustedPoint2);
		}

		// The default reports no movement.
		return this.checkMovementOfExtraHandleAtIndex_(p_index, adjustedPoint1, adjustedPoint2);
	};

	/**
	 * Mapped into segment space, adjusted by the subclass, then mapped back, so the caller gets a
	 * display-space point.
	 */
	@Override
	protected PointF evaluateExtraHandleCenterPointAtIndex_(int p_index, PointF p_locationPoint) {
		PointF locationPoint = p_locationPoint;
		// The same flag decides the mapping back, so a non-identity round trip is never half done.
		boolean hasTransform = !IOSUtil.CGAffineTransformIsIdentity(m_transform);
		if (hasTransform) {
			locationPoint = IOSUtil.CGPointApplyAffineTransform(p_locationPoint, m_inversion);
			locationPoint = this.adjustExtraHandlePoint(locationPoint);
		}

		// The default returns the point unchanged.
		locationPoint = this.evaluateExtraHandlePoint_(locationPoint, p_index);

		PointF ret = locationPoint;
		if (hasTransform)
			ret = IOSUtil.CGPointApplyAffineTransform(locationPoint, m_transform);
		return ret;
	};

	@Override
	protected void cancelExtraHandleEvaluationAtIndex_(int p_index) {
		// The default does nothing.
		this.cancelEvaluationOfExtraHandleAtIndex_(p_index);
	};

	@Override
	protected boolean editWithExtraHandleVariationAlways_() {
		// False by default, which suppresses edits driven only by variation maps.
		return this.editExtraHandleWithVariationAlways_();
	};

	@Override
	protected boolean applyExtraHandleCenterPointAtIndex_(int p_index, PointF p_locationPoint) {
		PointF locationPoint = p_locationPoint;
		if (!IOSUtil.CGAffineTransformIsIdentity(m_transform)) {
			locationPoint = IOSUtil.CGPointApplyAffineTransform(p_locationPoint, m_inversion);
			locationPoint = this.adjustExtraHandlePoint(locationPoint);
		}

		// The subclass gets a snapped segment-space point; the default reports failure.
		return this.applyExtraHandlePoint_(locationPoint, p_index);
	};

	/**
	 * Initialisation hook without an angle; returning true makes init recompute bounds, width and
	 * rect after the subclass adds segments. The default adds none.
	 */
	protected boolean initWithTranslate_(float p_translateX, float p_translateY, float p_scaleWidth, float p_scaleHeight, boolean p_reversingX, boolean p_reversingY, float p_contentScale) {
		return false;
	};		// 追加セグメントなし

	/**
	 * When true, a known-type element stores its segment models during collaborative edits.
	 */
	protected boolean editOriginally_() {
		return false;
	};

	protected boolean isAbleToFill_() {
		return false;
	};										// 塗りつぶし不可

	/**
	 * Default reshaping for a new target rect: an affine from the current segment bounds onto
	 * p_bounds is applied to every segment, including invisible ones. A null target or identity
	 * affine leaves the segments untouched.
	 */
	protected void applySegmentBounds_(RectEx p_bounds, float p_contentScale) {
		// セグメントを変形させる -- 指定矩形をセグメント矩形とみなして適用する
		if (!IOSUtil.CGRectIsNull(p_bounds)) {
			Matrix transform = DrUtMathUtility.transformFromRect(m_segmentBounds, p_bounds);
			// Identity means bounds already match, so segments are not rewritten.
			if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
				DrSgSegment segment;
				for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
					segment = (DrSgSegment)iter.next();
					segment.applyTransform(transform);
				}
			}
		}
	};

	/**
	 * Called after segments are replaced wholesale by types 1 and 2 or by applySegments.
	 */
	protected void applySegments_() {
	};						// 何もしない

	protected int extraHandleCount_() {
		return 0;
	};														// 追加ハンドルなし

	/**
	 * Float.MAX_VALUE on both axes marks the point as invalid.
	 */
	protected PointF extraHandlePointAtIndex_(int p_index) {
		return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	};
	// 無効点

	protected PointF extraHandlePointAtIndex_(int p_index, Map<String, Number> p_variation) {
		return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	};
	// 無効点

	protected boolean extraHandleEnablementAtIndex_(int p_index) {
		// Disabled handles by default.
		return false;
	};
	// 常時無効

	protected Map<String, Number> extraHandleVariationAtIndex_(int p_index) {
		return null;
	};
	// 無

	protected Map<String, Number> extraHandleVariationAtIndex_(int p_index, PointF p_centerPoint) {
		return null;
	};
	// 無

	protected void setExtraHandleVariation_(Map<String, Number> p_variation, int p_index) {
	};		// 無操作

	/**
	 * Reports a difference by default, so callers treat every variation pair as changed.
	 */
	protected boolean checkEqualityOfExtraHandleVariation(Map<String, Number> p_variation1, Map<String, Number> p_variation2, int p_index) {
		return false;
	};
	// 相違あり

	protected boolean checkMovementOfExtraHandleAtIndex_(int p_index, PointF p_point, PointF p_pointPrev) {
		return false;
	};
	// 位置変化なし

	protected PointF evaluateExtraHandlePoint_(PointF p_point, int p_index) {
		// Passes the requested point through unchanged.
		return p_point;
	};
	// 要求座標をそのまま返す

	protected void cancelEvaluationOfExtraHandleAtIndex_(int p_index) {
	};		// 何もしない

	protected boolean editExtraHandleWithVariationAlways_() {
		return false;
	};	// 移動変数群での編集実行は抑止する

	protected boolean applyExtraHandlePoint_(PointF p_point, int p_index) {
		return false;
	};			// 無操作

	/**
	 * Builds a highlight path by mapping each visible segment from the current segment bounds onto
	 * p_bounds; the path is unrotated, and a null rect gives null.
	 */
	protected Path highlightPathWithSegmentBounds_(RectEx p_bounds, float p_contentScale) {
		Path ret = null;
		if (IOSUtil.CGRectIsNull(p_bounds)) {
			;
		}
		else {
			// 保存矩形から指定矩形への変換行列を取得し, 各セグメントを適用して行く
			Matrix transform = DrUtMathUtility.transformFromRect(m_segmentBounds, p_bounds);
			// A fresh path each call, so the element's own m_segmentPath is never altered here.
			ret = Path.create();
			// NaN marks that no current point exists yet; addToPath updates it as segments are
			// appended.
			PointF currentPoint = new PointF(Float.NaN, Float.NaN);

			DrSgSegment segment;
			for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
				segment = (DrSgSegment)iter.next();
				// Invisible segments still take part in bounds but add nothing to the path.
				if (segment.isVisible())
					segment.addToPath(ret, transform, currentPoint);
			}
		}
		return ret;
	};

	/**
	 * The default highlight rect ignores the handle point.
	 */
	protected RectEx highlightRectWithExtraHandlePoint_(PointF p_point, int p_index) {
		return m_segmentBounds;
	};	// セグメント矩形を返す

	/**
	 * The default returns the element's own path object, not a copy.
	 */
	protected Path highlightPathWithExtraHandlePoint_(PointF p_point, int p_index) {
		return m_segmentPath;
	};			// セグメントパスを返す

	/**
	 * Returning a non-null path makes updateSegmentPathAndCovers use it in place of the
	 * segment-built path.
	 */
	protected Path replacementPath_() {
		return null;
	};															// 作成しない (セグメントデータから求める)

	/**
	 * No interior hit by default, so filled hit tests fall back to segment distance.
	 */
	protected boolean containsPoint_(PointF p_point) {
		return false;
	};								// 内側判定なし

	/**
	 * Appends a segment and links it to the previous one; rejected while destroyed, active, or
	 * given null. Only the segment bounds, sample points and model are updated; callers run
	 * updateSegments for the rest.
	 */
	protected void addSegment(DrSgSegment p_segment) {
		// セグメントを追加する
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (this.isActive()) {
			// Adding to an active element is refused, since its covers and sprite would not
			// reflect the new segment.
			DrUtLogger.error(1, null);
		}
		else if (p_segment == null) {
			DrUtLogger.error(2, null);
		}
		else {
			// 先頭要素以外は連結指定する
			if (m_segments.size() > 0) {
				// The first segment has no predecessor; every later one links to the current last
				// segment.
				p_segment.setPrevSegment(m_segments.get(m_segments.size() - 1));
			}

			// セグメントを追加して矩形を更新する
			m_segments.add(p_segment);

			// Only boundable segments widen the segment bounds; the visible bounds are not updated
			// here.
			if (p_segment.isBoundable())
				IOSUtil.CGRectUnion(m_segmentBounds, p_segment.bounds(), m_segmentBounds);

			// Sample points need both visibility and a start point.
			if (p_segment.isVisible() && p_segment.hasStartPoint())
				DrAcPointArray.addPoint(p_segment.startPoint(), m_samplePoints);

			// モデルにセグメントを関連づける -- セグメントモデルと本要素モデルの null チェックは行う
			if (this.model() != null && p_segment.model() != null)
				DrAcModel.addChild(p_segment.model(), this.model());
		}
	};

	/**
	 * Detaches and destroys every segment together with its model, then rebuilds bounds, transform
	 * and path for the empty list; adjusted width and rect are left as they were.
	 */
	protected void removeAllSegments() {
		// 全セグメントを削除する
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (this.isActive()) {
			DrUtLogger.error(1, null);
		}
		else if (m_segments.size() == 0) {
			;
		}
		else {
			// モデルへのセグメント関連付けを解除する
			if (this.model() != null)
				DrAcModel.removeChildren(this.model());

			// セグメントを削除して矩形を更新する
			DrSgSegment segment;
			// The child links were removed from the element model first, then each segment model
			// is destroyed with its segment.
			for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
				segment = (DrSgSegment)iter.next();
				DrAcModel.destroy(segment.model());
				segment.destroy();
			}
			m_segments.clear();

			// With no segments the bounds become null, so updateTransform resets to identity.
			this.updateSegmentBounds();
			this.updateTransform();
			this.updateSegmentPathAndCovers();
		}
	};

	/**
	 * Runs the full recompute chain after a subclass changed segments directly; an empty list does
	 * nothing.
	 */
	protected void updateSegments() {
		// セグメントの変更を反映させる
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (m_segments.size() == 0) {
			;
		}
		else {
			// 矩形などを更新する
			this.updateSegmentBounds();
			this.adjustLineWidth();
			this.updateRect();
			this.updateTransform();
			this.updateSegmentPathAndCovers();

			// Active elements also refresh covers and repaint, as in applySegments.
			if (this.isActive()) {
				// アクティブな場合はカバーを再生成して再表示する
				this.updateCovers();
				this.repaint_();
			}
		}
	};

	/**
	 * Records a model property change into the forward or reverse replacements model; valid only
	 * between beginRegistrationOfReplacements and endRegistrationOfReplacements, when the flag is
	 * set and both models exist.
	 */
	protected void registerReplacementOfModelPropertyForName(String p_propertyName, Object p_property, boolean p_isReverse) {
		// モデル属性の変更値を登録する
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
		}
		else if (p_propertyName == null) {
			DrUtLogger.error(1, null);
		}
		else if (!m_canRegisterReplacementsOfModel) {
			// Outside the registration window the call logs and records nothing.
			DrUtLogger.error(2, null);
		}
		else {
			// A null value removes the name from the chosen model instead of storing null.
			if (p_isReverse) {
				if (p_property != null)
					DrAcModel.setPropertyForName(p_propertyName, p_property, m_reverseReplacements);
				else
					DrAcModel.removePropertyForName(p_propertyName, m_reverseReplacements);
			}
			else {
				if (p_property != null)
					DrAcModel.setPropertyForName(p_propertyName, p_property, m_replacements);
				else
					DrAcModel.removePropertyForName(p_propertyName, m_replacements);
			}
		}
	};

	/**
	 * Lets a subclass check whether registering replacements will be accepted.
	 */
	protected boolean canRegisterReplacementsOfModel() {
		return m_canRegisterReplacementsOfModel;
	};

	/**
	 * Returns the element's own matrix; changing it changes how paths and points are mapped.
	 */
	protected Matrix transform() {
		return m_transform;
	};
	/**
	 * Non-null only during editWithContext_.
	 */
	protected DrEditContext editContext() {
		return m_editContext;
	};
	/**
	 * Non-null only while highlightWithContext_ runs its custom branch.
	 */
	protected DrHighlightContext highlightContext() {
		return m_highlightContext;
	};

	// statics

	public static IModel newEmptySegmentalShapeElementModelWithFamily(IModel p_family) {
		// A shape model flagged as segmental; a null result is logged and returned.
		IModel ret = DrShapeElement.newEmptyShapeElementModelWithFamily(p_family);
		if (ret != null)
			DrShapeElement.setIsSegmentalToModel(ret, true);
		else
			DrUtLogger.error(0, null);
		return ret;
	};

	/**
	 * Allocating form of the overload below.
	 */
	public static Matrix transformForSegmentBounds(RectEx p_segmentBounds, float p_angleInRadians, boolean p_reversingX, boolean p_reversingY) {
		Matrix ret = new Matrix();
		DrSegmentalShapeElement.transformForSegmentBounds(p_segmentBounds, p_angleInRadians, p_reversingX, p_reversingY, ret);
		return ret;
	};

	/**
	 * Builds a rotate-then-flip affine pivoting on the bounds centre. For bounds (0,0,100,50) with
	 * only X flipped, the centre is (50,25), and (0,0) moves to (-50,-25), flips to (50,-25), and
	 * returns to (100,0). Null bounds or no rotation and no flip give identity.
	 */
	public static void transformForSegmentBounds(RectEx p_segmentBounds, float p_angleInRadians, boolean p_reversingX, boolean p_reversingY, Matrix p_dest) {
		// 指定矩形の中心を基準に回転・反転するアフィン変換行列を作成する
		if (IOSUtil.CGRectIsNull(p_segmentBounds))
			p_dest.reset();
		else {
			// 反転も回転もなければ, 単位変換で終了する
			float xScale = p_reversingX ? -1f : 1f;
			// Each flip is a scale of -1 on that axis.
			float yScale = p_reversingY ? -1f : 1f;
			// Exact comparisons; any non-zero angle produces a full transform.
			if (p_angleInRadians == 0f && xScale == 1f && yScale == 1f)
				p_dest.reset();
			else {
				// アフィン変換を作成する
				float x = IOSUtil.CGRectGetMidX(p_segmentBounds);
				float y = IOSUtil.CGRectGetMidY(p_segmentBounds);
				// Pre-concatenation applies these in reverse: move to origin, flip, rotate, move
				// back.
				p_dest.setTranslate(x, y);
				if (p_angleInRadians != 0f)
					p_dest.preRotate((float)Math.toDegrees(p_angleInRadians));
				if (xScale != 1f || yScale != 1f)
					p_dest.preScale(xScale, yScale);
				// Completes the pivot so the bounds centre is a fixed point.
				p_dest.preTranslate(-x, -y);
			}
		}
	};

	// private

	private boolean filled() {
		// Counts as filled only with a pen whose fill type is not NONE, whose fill color list is
		// non-empty and whose fill alpha is above 0.
		return m_simplePenStyle != null &&
			m_simplePenStyle.fillType() != DrStSimplePenStyle.FillType.NONE &&
			m_simplePenStyle.fillColors() != null &&
			m_simplePenStyle.fillColors().size() > 0 &&
			m_simplePenStyle.fillAlpha() > 0f;
	};

	/**
	 * Recomputes both rects from scratch: boundable segments make up m_segmentBounds and visible
	 * ones m_visibleSegmentBounds, so the two can differ.
	 */
	private void updateSegmentBounds() {
		// 矩形を更新する
		m_segmentBounds.set(IOSUtil.CGRectNull);
		// Starting from null makes an empty list leave both rects null.
		m_visibleSegmentBounds.set(IOSUtil.CGRectNull);
		DrSgSegment segment;
		for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
			segment = (DrSgSegment)iter.next();
			// The union writes into m_segmentBounds itself.
			if (segment.isBoundable())
				IOSUtil.CGRectUnion(segment.bounds(), m_segmentBounds, m_segmentBounds);
			// Visibility and boundability are separate flags, so a segment can widen either rect
			// alone.
			if (segment.isVisible()) {
				IOSUtil.CGRectUnion(segment.bounds(), m_visibleSegmentBounds, m_visibleSegmentBounds);
			}
		}
	};

	/**
	 * The adjusted width depends on the current segment bounds, so it must follow
	 * updateSegmentBounds.
	 */
	private void adjustLineWidth() {
		// セグメント矩形サイズを元に線幅を調整する
		if (m_simplePenStyle != null)
			m_adjustedLineWidth = DrSegmentalShapeElement.adjustLineWidth(m_simplePenStyle.lineWidth(), m_segmentBounds.width, m_segmentBounds.height);
		else
			m_adjustedLineWidth = 0f;
	};

	/**
	 * Moves a segment-space point onto a bounds edge when it is equal to it under the tolerance 5
	 * passed to checkEquality, so a handle that was mapped through the inverse transform can land
	 * exactly on the edge.
	 */
	private PointF adjustExtraHandlePoint(PointF p_point) {
		// セグメント矩形の辺にほぼ一致する座標は辺の座標に揃える
		float x = p_point.x;
		float y = p_point.y;
		float lft = IOSUtil.CGRectGetMinX(m_segmentBounds);
		float rgt = IOSUtil.CGRectGetMaxX(m_segmentBounds);
		float top = IOSUtil.CGRectGetMinY(m_segmentBounds);
		float btm = IOSUtil.CGRectGetMaxY(m_segmentBounds);
		// Left is checked before right, so x snaps to at most one of them.
		if (x != lft && DrUtMathUtility.checkEquality(x, lft, 5))
			x = lft;
		else if (x != rgt && DrUtMathUtility.checkEquality(x, rgt, 5))
			x = rgt;
		// Same for y, with top checked before bottom.
		if (y != top && DrUtMathUtility.checkEquality(y, top, 5))
			y = top;
		else if (y != btm && DrUtMathUtility.checkEquality(y, btm, 5))
			y = btm;

		return IOSUtil.CGPointMake(x, y);
	};

	/**
	 * Sets the display rect to the segment bounds grown by half the adjusted width; for bounds
	 * (10,10,80,40) and width 6 the result is (7,7,86,46). Null bounds leave the rect as it is.
	 */
	private void updateRect() {
		// セグメント矩形がなければ処理しない
		if (IOSUtil.CGRectIsNull(m_segmentBounds)) {
			;
		}
		else {
			// 線幅半分ほど大きい矩形を計算して更新する
			float inset = -m_adjustedLineWidth / 2f;
			// Calls the inherited one-argument updateRect.
			this.updateRect(IOSUtil.CGRectInset(m_segmentBounds, inset, inset));
		}
	};

	/**
	 * Uses the element's current angle and flips, so it must run after the rect and bounds are
	 * final.
	 */
	private void updateTransform() {
		// セグメント矩形変換アフィン変換を作成する
		DrSegmentalShapeElement.transformForSegmentBounds(m_segmentBounds, this.angleInRadians(), this.isReversingX(), this.isReversingY(), m_transform);
		// The inverse is refreshed together with the transform, since hit tests and handle mapping
		// read it.
		m_transform.invert(m_inversion);
	};

	/**
	 * Clears and rebuilds the path, covers and sample points; one cover is added per segment,
	 * visible or not, which keeps cover indices equal to segment indices.
	 */
	private void updateSegmentPathAndCovers() {
		// パスやカバーを生成する
		m_segmentPath.reset();
		// Covers and sample points are cleared together with the path so no entry is left from
		// earlier segments.
		DrAcRectArray.removeAllRects(m_segmentCovers);
		DrAcPointArray.removeAllPoints(m_samplePoints);

		// 矩形に合わせて再構築したパスがあれば採用し, なければセグメントデータをもとに作成する
		// セグメント矩形のアフィン変換行列を考慮して各データを作成する
		Path replacement = this.replacementPath_();
		// A subclass path, if given, replaces the segment-built path object entirely.
		if (replacement != null) {
			// The subclass path object becomes the element's path and is transformed in place.
			m_segmentPath = replacement;
			m_segmentPath.transform(m_transform);

			DrSgSegment segment;
			for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
				segment = (DrSgSegment)iter.next();
				if (segment.isVisible() && segment.hasStartPoint())
					DrAcPointArray.addPoint(segment.startPoint(), m_samplePoints);
				// Cover rects are the segment bounds under the transform, giving display-space
				// covers.
				DrAcRectArray.addRect(segment.getBoundsWithTransform(m_transform), m_segmentCovers);
			}
		}
		else {
			// NaN means no current point yet, as in highlightPathWithSegmentBounds_.
			PointF currentPoint = new PointF(Float.NaN, Float.NaN);
			RectEx segmentBounds = new RectEx();

			DrSgSegment segment;
			for (Iterator iter = m_segments.iterator(); iter.hasNext(); ) {
				segment = (DrSgSegment)iter.next();
				// Only visible segments draw, but every segment adds a cover below.
				if (segment.isVisible()) {
					segment.addToPath(m_segmentPath, m_transform, currentPoint);
					if (segment.hasStartPoint())
						DrAcPointArray.addPoint(segment.startPoint(), m_samplePoints);
				}
				// The shared RectEx is passed to getBoundsWithTransform on each pass.
				DrAcRectArray.addRect(segment.getBoundsWithTransform(m_transform, segmentBounds), m_segmentCovers);
			}
		}
	};

	/**
	 * Scales the pen's line width and dash by the content scale and installs a copy of the pen;
	 * for width 2 and scale 1.5 the new width is 3. Without a pen, or at scale 1, nothing changes.
	 */
	private void updateSimplePenStyleWithTranslate(float p_translateX, float p_translateY, float p_scaleWidth, float p_scaleHeight, float p_contentScale) {
		// シンプルペンがあり, コンテンツスケールが1でない場合のみ処理する
		if (m_simplePenStyle != null && p_contentScale != 1f) {
			// ペンスタイルの線幅と線種パターンを更新する
			float w = m_simplePenStyle.lineWidth() * p_contentScale;
			// The pen is cloned, not edited, so updatePenStyle sees it as a change.
			DrStSimplePenStyle simplePen = (DrStSimplePenStyle)m_simplePenStyle.cloneWithFamily(m_simplePenStyle.model());
			// The dash is refitted to the new width before that width is stored on the clone.
			simplePen.updateLineDashWithLineWidth(w);
			simplePen.setLineWidth(w);
			// m_simplePenStyle is reloaded from penStyle() only when updatePenStyle reports
			// success.
			if (this.updatePenStyle(simplePen))
				m_simplePenStyle = (DrStSimplePenStyle)this.penStyle();
		}
	};

	/**
	 * Registration is allowed only when the command manager accepts extra data and this is a
	 * known-type element with a model that needs forward compatibility; otherwise later register
	 * calls log and do nothing.
	 */
	private void beginRegistrationOfReplacements() {
		// モデル属性の置換の登録を開始する
		m_canRegisterReplacementsOfModel = this.context().commandManager().extraDataAcceptability() &&
			!m_isUnknown && m_necessityOfForwardCompatibility && this.model() != null;
		// Each window starts with two new, empty replacement models.
		if (m_canRegisterReplacementsOfModel) {
			// モデルを準備する
			m_replacements = DrAcModel.newModelWithType(DrSegmentalShapeElement.EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, this.model());
			m_reverseReplacements = DrAcModel.newModelWithType(DrSegmentalShapeElement.EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, this.model());
		}
	};

	/**
	 * Publishes replacements collected during the window and closes it; this must follow
	 * beginRegistrationOfReplacements.
	 */
	private void endRegistrationOfReplacements() {
		if (m_canRegisterReplacementsOfModel) {
			// プロパティがある場合はコマンドマネージャの ExtraData プロパティに登録する
			// プロパティがない場合はモデルを破棄する
			if (DrAcModel.checkPropertiesOfModel(m_replacements, true))
				this.context().commandManager().setExtraDataPropertyForName(this.extraDataNameForReplacements(), m_replacements, false, false);
			else {
				DrAcModel.removeAllProperties(m_replacements);
				DrAcModel.destroy(m_replacements);
			}
			// Each model is judged on its own, so only one direction may be published.
			if (DrAcModel.checkPropertiesOfModel(m_reverseReplacements, true))
				this.context().commandManager().setExtraDataPropertyForName(this.extraDataNameForReplacements(), m_reverseReplacements, true, false);
			else {
				DrAcModel.removeAllProperties(m_reverseReplacements);
				DrAcModel.destroy(m_reverseReplacements);
			}
			// Fields and flag are reset so a late register call is rejected.
			m_replacements = null;
			m_reverseReplacements = null;
			m_canRegisterReplacementsOfModel = false;
		}
	};

	/**
	 * Copies every property of the replacements model onto this element's model; a null input or
	 * missing model does nothing.
	 */
	private void applyReplacements(IModel p_replacements) {

		if (p_replacements != null && this.model() != null) {
			for (String key : DrAcModel.allPropertyNames(p_replacements, true)) {
				Object property = DrAcModel.propertyForName(key, p_replacements);
				// Null values are logged and skipped rather than clearing the property.
				if (property != null)
					DrAcModel.setPropertyForName(key, property, this.model());
				else
					DrUtLogger.error(0, null);
			}
		}
	};

	/**
	 * Built lazily when setUid did not yet set it, from the same prefix and uid string.
	 */
	private String extraDataNameForEditedByUnknown() {
		if (m_extraDataNameForEditedByUnknown == null)
			m_extraDataNameForEditedByUnknown = DrSegmentalShapeElement.EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN.concat(DrUtIdGenerator.stringFromId(uid()));
		return m_extraDataNameForEditedByUnknown;
	};

	private String extraDataNameForSegmentModels() {
		if (m_extraDataNameForSegmentModels == null)
			m_extraDataNameForSegmentModels = DrSegmentalShapeElement.EXTRA_DATA_NAME_PREFIX_SEGMENT_MODELS.concat(DrUtIdGenerator.stringFromId(uid()));
		return m_extraDataNameForSegmentModels;
	};

	private String extraDataNameForReplacements() {
		if (m_extraDataNameForReplacements == null)
			m_extraDataNameForReplacements = DrSegmentalShapeElement.EXTRA_DATA_NAME_PREFIX_REPLACEMENTS.concat(DrUtIdGenerator.stringFromId(uid()));
		return m_extraDataNameForReplacements;
	};

	/**
	 * Walks the model's children in order, turns each valid segment model into a linked segment
	 * and unions its bounds into both rects. Invalid children are skipped and make the result
	 * false.
	 */
	private static boolean restoreSegmentsFromModel(IModel p_model, ArrayList<DrSgSegment> p_segments, RectEx p_outSegmentBounds, RectEx p_outVisibleSegmentBounds) {
		// モデルの子からセグメントを復元して連結し, 矩形を求める
		boolean ret = true;
		RectEx bounds = IOSUtil.CGRectNull();
		RectEx visibleBounds = IOSUtil.CGRectNull();
		DrSgSegment prevSegment = null;
		// Sibling order defines segment order and therefore the previous-segment links.
		for (IModel segmentModel = DrAcModel.firstChild(p_model); segmentModel != null; segmentModel = DrAcModel.nextSibling(segmentModel)) {
			if (DrSgSegment.checkSegmentModel(segmentModel)) {
				DrSgSegment segment = new DrSgSegment(segmentModel);
				if (prevSegment != null)
					segment.setPrevSegment(prevSegment);
				p_segments.add(segment);
				if (segment.isBoundable())
					IOSUtil.CGRectUnion(segment.bounds(), bounds, bounds);
				if (segment.isVisible())
					IOSUtil.CGRectUnion(segment.bounds(), visibleBounds, visibleBounds);
				prevSegment = segment;
			}
			else
				ret = false;
		}
		// Outputs are written even when some children were invalid.
		p_outSegmentBounds.set(bounds);
		p_outVisibleSegmentBounds.set(visibleBounds);
		return ret;
	};

	/**
	 * Turns a display rect into segment bounds around the same centre. For rect (0,0,100,4) and
	 * line width 6 the threshold is 9, so the width becomes 94 and the height 4/3, about 1.33,
	 * giving (3, about 1.33, 94, 1.33).
	 */
	private static RectEx calculateSegmentBoundsFromRect(RectEx p_rect, float p_segmentLineWidth) {
		float segmentWidth, segmentHeight;
		RectEx segmentBounds;
		// 各軸ごとに, 線幅の3/2より大きい場合は線幅分をひいたサイズとし, そうでなければ1/3のサイズとする
		float divdWidth = p_rect.width;
		float divdHeight = p_rect.height;
		// An axis only 1.5 line widths long or less cannot lose a whole line width, so it falls
		// back to a third of its size.
		float baseLineWidth = 1.5f * p_segmentLineWidth;
		// Per axis, sizes above the threshold lose one line width, half on each side.
		segmentWidth = (divdWidth > baseLineWidth) ? (divdWidth - p_segmentLineWidth) : (divdWidth / 3f);
		segmentHeight = (divdHeight > baseLineWidth) ? (divdHeight - p_segmentLineWidth) : (divdHeight / 3f);

		// 中心座標を固定したままサイズを適用する
		segmentBounds = new RectEx((IOSUtil.CGRectGetMidX(p_rect) - (segmentWidth / 2f)), (IOSUtil.CGRectGetMidY(p_rect) - (segmentHeight / 2f)), segmentWidth, segmentHeight);
		return segmentBounds;
	};

	/**
	 * Caps the line width at twice the shorter bounds side; for width 10 and bounds 3 by 40 the
	 * cap 6 applies. A zero shorter side, such as a straight horizontal line, keeps the width
	 * unchanged.
	 */
	private static float adjustLineWidth(float p_lineWidth, float p_width, float p_height) {
		// 線幅がセグメント矩形の最短軸サイズの 2 倍より大きければ, その値を採用する
		// 最短軸サイズが 0 である場合は, 線幅をそのまま返す
		float ret;
		float maxValue = Math.min(p_width, p_height) * 2f;
		// Without this check a flat line would be capped to width 0.
		if (maxValue == 0f)
			ret = p_lineWidth;
		else if (p_lineWidth > maxValue)
			ret = maxValue;
		else
			ret = p_lineWidth;
		return ret;
	};

	/**
	 * Copies each source segment into the destination at the same index, keeping the destination
	 * objects and their links; a count mismatch copies nothing.
	 */
	private static boolean copySegments(List<DrSgSegment> p_fromSegments, List<DrSgSegment> p_toSegments) {
		boolean ret;
		if (p_fromSegments.size() != p_toSegments.size()) {
			ret = false;
		}
		else {
			DrSgSegment fromSegment, toSegment;
			ret = true;
			for (int i = 0; i < p_fromSegments.size(); ++i) {
				fromSegment = p_fromSegments.get(i);
				toSegment = p_toSegments.get(i);
				// A null slot on either side makes the result false, but the remaining pairs are
				// still copied.
				if (fromSegment != null && toSegment != null)
					fromSegment.copyToSegment(toSegment);
				else
					ret = false;
			}
		}
		return ret;
	};

	/**
	 * Makes a new empty segment model for each segment and saves the segment into it; with a null
	 * family each segment's own model is used as family, and segments without a model are skipped.
	 */
	private static ArrayList<IModel> segmentModelsFromSegments(ArrayList<DrSgSegment> p_segments, IModel p_family) {
		ArrayList<IModel> ret;
		if (p_segments == null)
			ret = null;
		else {
			DrSgSegment segment;
			IModel segmentModel;
			ret = new ArrayList<>(p_segments.size());
			for (Iterator iter = p_segments.iterator(); iter.hasNext(); ) {
				segment = (DrSgSegment)iter.next();
				// A non-null family wins, so all new models share the element's model as family.
				if (p_family != null)
					segmentModel = DrSgSegment.newEmptySegmentModelWithFamily(p_family);
				else if (segment.model() == null)
					continue;
				else
					segmentModel = DrSgSegment.newEmptySegmentModelWithFamily(segment.model());
				// saveToModel fills the new model; the segment's own model is left as it is.
				segment.saveToModel(segmentModel);
				ret.add(segmentModel);
			}
		}
		return ret;
	};

	/**
	 * Rebuilds segments from a list of models; entries that are not valid segment models are
	 * skipped without logging, so the result can be shorter and callers compare its size.
	 */
	private static ArrayList<DrSgSegment> segmentsFromSegmentModels(List<?> p_segmentModels) {
		ArrayList<DrSgSegment> ret;
		if (p_segmentModels == null)
			ret = null;
		else {
			Object obj;
			IModel segmentModel;
			DrSgSegment segment;
			ret = new ArrayList<>(p_segmentModels.size());
			for (Iterator iter = p_segmentModels.iterator(); iter.hasNext(); ) {
				obj = iter.next();
				segmentModel = CmUtils.as(obj, IModel.class);
				// CmUtils.as yields the entry as an IModel for the checks; only entries passing
				// both checks become segments.
				if (DrAcModel.checkModel(segmentModel) && DrSgSegment.checkSegmentModel(segmentModel)) {
					segment = new DrSgSegment(segmentModel);
					ret.add(segment);
				}
			}
		}
		return ret;
	};

	/**
	 * Like the overload above, also unioning bounds of boundable segments into the caller's rect
	 * in place.
	 */
	private static ArrayList<DrSgSegment> segmentsFromSegmentModels(List<?> p_segmentModels, RectEx p_outSegmentBounds) {
		ArrayList<DrSgSegment> ret;
		if (p_segmentModels == null)
			ret = null;
		else {
			// An alias, not a copy, so the caller's rect receives every union.
			RectEx currentBounds = p_outSegmentBounds;
			Object obj;
			IModel segmentModel;
			DrSgSegment segment;
			ret = new ArrayList<>(p_segmentModels.size());
			for (Iterator iter = p_segmentModels.iterator(); iter.hasNext(); ) {
				obj = iter.next();
				segmentModel = CmUtils.as(obj, IModel.class);
				if (DrAcModel.checkModel(segmentModel) && DrSgSegment.checkSegmentModel(segmentModel)) {
					segment = new DrSgSegment(segmentModel);
					ret.add(segment);
					if (segment.isBoundable())
						IOSUtil.CGRectUnion(segment.bounds(), currentBounds, currentBounds);
				}
			}
		}
		return ret;
	};

	// 非互換要素による編集を示す ExtraData プロパティ名プレフィクス
	private static final String EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN = "EU!";

	// セグメントモデル群を示す ExtraData プロパティ名プレフィクス
	private static final String EXTRA_DATA_NAME_PREFIX_SEGMENT_MODELS = "ES!";

	// モデル属性の置換を示す ExtraData プロパティ名プレフィクス
	private static final String EXTRA_DATA_NAME_PREFIX_REPLACEMENTS = "ER!";

	// ExtraData プロパティ値 -- Edited By Unknown
	private static final String EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN = "U";

	// ExtraData プロパティ値のモデルの型名 -- Replacements
	private static final String EXTRA_DATA_MODEL_TYPE_REPLACEMENTS = "R";

	/**
	 * Order matters: each segment links to the one before it, and cover indices follow this order.
	 */
	private ArrayList<DrSgSegment> m_segments;										// 要素セグメント
	/**
	 * An opaque container handled only through DrAcRectArray.
	 */
	private Object m_segmentCovers;                              // セグメントごとのカバー
	private final RectEx m_segmentBounds = new RectEx();  // セグメント矩形; これを基に各追加ハンドル点を算出する
	private final RectEx m_visibleSegmentBounds = new RectEx();  // 表示対象セグメントから算出するセグメント矩形
	private final Matrix m_transform = new Matrix();                         // セグメント矩形変換 (各セグメント点を回転させる) のアフィン変換
	private final Matrix m_inversion = new Matrix();                         // セグメント矩形変換反転アフィン変換
	private DrStSimplePenStyle m_simplePenStyle;							// ペンスタイル
	private Path m_segmentPath;                                            // セグメントパス; 要素のヒットテストで使用する
	private PointArray m_samplePoints;											// サンプルポイント群
	/**
	 * The pen width after the cap in adjustLineWidth; drawing, covers, hit tests and rect growth
	 * all use this value.
	 */
	private float m_adjustedLineWidth;								   // 調整された線幅
	private final RectEx m_highlightRect = new RectEx();						   // ハイライト開始時の表示矩形
	private final RectEx m_highlightSegmentBounds = new RectEx();						   // ハイライト開始時のセグメント矩形
	/**
	 * -1 means no object is registered on the highlight layer.
	 */
	private int				m_highlightId;										// 表示用パスを登録しているレイヤーオブジェクト ID
	/**
	 * 0 means no overlay holds a highlight.
	 */
	private int				m_highlightOverlayId;								// 表示用パスが含まれているオーバーレイ ID -- 選択解除などで明示的に解除する必要がある場合に使用する
	private float			m_highlightLineWidth;								// ハイライト開始時のペンスタイル線幅
	private float			m_highlightLineAlpha;								// ハイライト開始時のペンスタイル透明度
	private float			m_highlightAngleInRadians;							// ハイライト開始時の回転角
	private boolean			m_highlightIsReversingX;							// ハイライト開始時のX軸反転有無
	private boolean			m_highlightIsReversingY;							// ハイライト開始時のY軸反転有無
	private final Matrix m_highlightInvertTransform = new Matrix();					// ハイライト開始時のセグメント矩形変換反転アフィン変換
	private DrStSimplePenStyle m_highlightPenStyle;						// ハイライト時に実際に使用するペンスタイル
	private float			m_highlightDisplayZoom;								// ハイライトペンの表示スケール
	private DrEditContext m_editContext;										// 編集コンテキスト; サブクラスの処理に本インスタンス変数を参照させる
	private DrHighlightContext m_highlightContext;									// ハイライトコンテキスト; サブクラスの処理に本インスタンス変数を参照させる
	/**
	 * True when shapeType_() is UNKNOWN; such elements replay recorded segment data instead of
	 * their own reshaping.
	 */
	private boolean m_isUnknown;									// 前方互換性を持たない形状か
	private boolean m_necessityOfForwardCompatibility;                  // 前方互換性を考慮する必要があるか
	private boolean m_canRegisterReplacementsOfModel;						// モデル属性の置換を登録できるか
	private String m_extraDataNameForEditedByUnknown;                    // 非互換要素による編集を示す ExtraData プロパティ名
	private String m_extraDataNameForSegmentModels;                      // セグメントモデル群を保持する ExtraData プロパティ名
	private String m_extraDataNameForReplacements;                       // モデル属性の置換を保持する ExtraData プロパティ名
	/**
	 * Forward replacements; non-null only between beginRegistrationOfReplacements and
	 * endRegistrationOfReplacements.
	 */
	private IModel m_replacements;
	/**
	 * Reverse replacements, with the same lifetime as m_replacements.
	 */
	private IModel m_reverseReplacements;
}
