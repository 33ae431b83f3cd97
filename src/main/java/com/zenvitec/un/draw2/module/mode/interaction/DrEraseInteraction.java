/*
 * Turns touch gestures into eraser strokes. Each touch path is smoothed into quadratic curve
 * pieces, each piece is hit-tested against the mesh, and the stroke elements it hits report erase
 * intervals into an erase context while an overlay drawer shows the eraser path. When the touch
 * ends and something was hit, the erase either runs at once as a registered command, or it is
 * stored under the drawer's uid with a snapshot of each hit stroke until the drawer reports
 * completion. Pending erases are guarded by locking the context map, and destruction waits until
 * none remain. Touches must arrive as began, then moved, then ended, because later handlers use
 * the drawer, smoother and erase context made at begin.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.SparseArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrEraseDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

import java.util.ArrayList;
import java.util.Set;

/**
 * Acts as the interaction that receives touches, as the owner that overlay drawers report
 * completion to, and as the search owner that filters and receives mesh hit reports.
 */
public class DrEraseInteraction implements DrInteraction, DrOvDrawerOwner, DrMsSearchOwner
{
	/* constructor
	 ********************************************************************************/
	public DrEraseInteraction(DrModuleContext context)
	{
		m_context = context;
		m_smoother = new DrUtMiddlePointSmoother();
		// The smoothness is read from settings once, here, so this instance keeps the value it had
		// at construction.
		m_smoother.setSmoothness(m_context.settings().eraserSmoothness);
		m_searchContext = new DrMsSearchContext();
		// Registers this object as the search owner, so the exclusion checks and hit reports below
		// apply to searches run with this context.
		m_searchContext.owner = this;
		m_eraseContextMap = new SparseArray<>();
		m_eraseTargetsMap = new SparseArray<>();
		m_fineness = 1.0f;
		m_delayingDestruction = false;

		// With delay on, an erase whose touch ends inside the overlay waits for the drawer's
		// completion callback instead of running at once.
		setDelayCompletion(true);
	}

	public float fineness()
	{
		return m_fineness;
	}

	/**
	 * A larger fineness lowers the move threshold set in beginTouch. For example, a threshold
	 * setting of 4, a zoom of 2 and a fineness of 2 give 1.0. Values of zero or less are logged
	 * and ignored, so the divisor stays positive.
	 */
	public void setFineness(float fineness)
	{
		if (fineness > 0.0f) {
			m_fineness = fineness;
		} else {
			DrUtLogger.error(0, null);
		}
	}

	public boolean delayCompletion()
	{
		return m_delayCompletion;
	}

	public void setDelayCompletion(boolean flag)
	{
		m_delayCompletion = flag;
	}

	/* override : DrInteraction
	 ********************************************************************************/
	public DrInteraction.Type type()
	{
		return DrInteraction.Type.ERASE;
	}

	public void handleTouch(DrOvTouch touch)
	{
		// A null touch is logged and dropped.
		if (touch == null) {
			DrUtLogger.error(0, null);
			return;
		}

		switch (touch.type()) {
			case BEGAN: beginTouch(touch); break;
			case MOVED: moveTouch(touch); break;
			case ENDED: endTouch(touch); break;
			case CANCELED: cancelTouch(touch); break;
			default: break;
		}
	}

	public void destroy()
	{
		// This stops a second stock call while a deferred destroy is already waiting.
		if (m_delayingDestruction) {
			return;
		}

		synchronized (m_eraseContextMap) {
			// While erases are still pending, destruction is deferred: the flag is set and the
			// object is stocked in the context. receiveCompletionWithDrawer calls destroy again
			// once the last pending erase completes.
			if (m_eraseContextMap.size() > 0) {
				m_delayingDestruction = true;
				m_context.stockObject(this);
				return;
			} else {
				m_eraseContextMap.clear();
				m_eraseTargetsMap.clear();
			}
		}

		// Must run before the fields are nulled, because cancel uses the drawer and the smoother.
		cancel();

		m_context = null;
		m_smoother = null;

		if (m_searchContext != null) {
			m_searchContext.owner = null;
			m_searchContext = null;
		}
	}

	/* private
	 ********************************************************************************/
	private DrModuleContext m_context;
	private boolean m_active;

	public boolean isActive()
	{
		return m_active;
	}

	public void setIsActive(boolean isActive)
	{
		m_active = isActive;
	}

	/* override : DrOvDrawerOwner
	 ********************************************************************************/
	public void receiveCompletionWithDrawer(DrOvDrawer drawer)
	{
		// The uid comes from m_idCounter in beginTouch and keys both pending maps.
		final int drawerId = drawer.uid();
		DrEraseContext eraseContext;
		ArrayList<DrEraseTarget> eraseTargets;
		int count;

		// Both entries are taken and removed, and the remaining count is read, under one lock, so
		// endTouch and destroy see a consistent map.
		synchronized (m_eraseContextMap) {
			eraseContext = m_eraseContextMap.get(drawerId);
			eraseTargets = m_eraseTargetsMap.get(drawerId);
			m_eraseContextMap.remove(drawerId);
			m_eraseTargetsMap.remove(drawerId);
			count = m_eraseContextMap.size();
		}
		// Drawers with no stored entry, such as those ended without delay, are only removed from
		// their layer. No erase runs once destroy has cleared the context.
		if (eraseContext != null && m_context != null) {
			eraseWithContext(eraseContext, eraseTargets);
		}

		if (drawer.layer() != null) {
			drawer.layer().removeDrawer(drawer);
		}

		// The flag is cleared before calling destroy so that destroy does not return early on it.
		if (m_delayingDestruction && count == 0) {
			m_delayingDestruction = false;
			m_context.unstockObject(this);
			destroy();
		}
	}

	/* delegate : DrMsSearchOwner
	 ********************************************************************************/
	public boolean checkExclusionWithId(DrUtId id)
	{
		// Returns false, meaning "search this", only for erasable stroke elements. Unknown ids are
		// logged and excluded like any other element.
		DrElement element;

		element = m_context.elementManager().getElementById(id);
		if (element == null) {
			DrUtLogger.error(0, DrUtIdGenerator.stringFromId(id));
		} else {
			if (element.isErasable() &&
				element.type() == DrElementType.STROKE)
			{
				/* ストローク要素は除外しない */
				return false;
			}
		}

		/* それ以外の要素は除外 */
		return true;
	}

	public void receiveHitReportWithId(DrUtId id, RectEx rectInElement, int hint)
	{
		DrElement _element = m_context.elementManager().getElementById(id);
		if (_element == null) {
			DrUtLogger.error(0, DrUtIdGenerator.stringFromId(id));
			return;
		}

		// Hit reports are only used during a touch, while m_eraseContext exists.
		if (m_searchContext == null ||
			m_eraseContext == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		// The cast relies on checkExclusionWithId having let only stroke elements through.
		DrStrokeElement element = (DrStrokeElement)_element;
		switch (m_searchContext.type) {
		case HIT_TEST_WITH_SEGMENT: element.checkEraseIntervalsBySegmentWithPoints(m_searchContext.point1, m_searchContext.point2, m_eraserWidth, m_eraseContext, hint); break;
		// A point hit is tested as a zero-length segment from point1 to point1, with the full
		// eraser width.
		case HIT_TEST_WITH_POINT: element.checkEraseIntervalsBySegmentWithPoints(m_searchContext.point1, m_searchContext.point1, m_eraserWidth, m_eraseContext, hint); break;
		default: DrUtLogger.error(2, null); break;
		}
	}

	/* private
	 ********************************************************************************/
	private DrOvSimpleStrokeDrawer m_drawer;
	private float m_eraserWidth;
	private DrEraseContext m_eraseContext;
	private boolean m_moved;
	private final PointF m_prevPoint = new PointF();
	private DrMsSearchContext m_searchContext;
	private float m_fineness;
	private int m_idCounter;
	private float m_movementThreshold;
	private boolean m_delayCompletion;
	private boolean m_delayingDestruction;
	private SparseArray<DrEraseContext> m_eraseContextMap;
	private SparseArray<ArrayList<DrEraseTarget>> m_eraseTargetsMap;

	/**
	 * A snapshot of a hit stroke's properties, taken when the touch ends, so a deferred erase uses
	 * these stored values rather than looking the element up again.
	 */
	private static class DrEraseTarget
	{
		DrUtId elementId;
		double startIndex;
		double endIndex;
		DrUtId baseStrokeId;
		DrStPenStyle penStyle;
		Matrix transform;
		float angleInDegrees;
		float contentScale;
	}

	/* movement
	 ********************************************************************************/
	private DrUtMiddlePointSmoother m_smoother;

	private void beginTouch(DrOvTouch touch)
	{
		// The drawer is styled with the result of cloneWithFamily, and the full line width sets
		// both the hit width and the search margin.
		DrStSimplePenStyle penStyle = (DrStSimplePenStyle)m_context.getEraserStyleForTouch(touch).cloneWithFamily(null);
		m_eraserWidth = penStyle.lineWidth();
		// A half-width margin makes hits count within the eraser's radius of the path.
		m_searchContext.hitTestMargin = (m_eraserWidth / 2.0f);
		// For example, a threshold setting of 6 at zoom 2 and fineness 1 gives 3. Zooming in
		// shrinks the threshold in content units.
		m_movementThreshold = m_context.settings().eraserMovementThreshold / (m_context.displayZoom() * m_fineness);
		m_eraseContext = new DrEraseContext();
		m_drawer = new DrOvSimpleStrokeDrawer();
		m_drawer.setOwner(this);
		// Each touch gets a new uid, so several pending drawers can coexist in the maps.
		m_drawer.setUid(m_idCounter++);
		m_drawer.setStyle(penStyle);

		// The cast assumes the eraser layer id resolves to a drawer layer.
		DrOvDrawerLayer layer = (DrOvDrawerLayer)touch.overlay().layerWithId(m_context.eraserLayerId());
		layer.addDrawer(m_drawer);

		m_smoother.beginAtPoint(touch.point());
		// The drawer starts at the smoother's first result point, not at the raw touch point.
		PointF moveToPoint = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
		m_drawer.begin();
		m_drawer.moveToPoint(moveToPoint);
		m_moved = false;
		m_prevPoint.set(touch.point());
	}

	private void moveTouch(DrOvTouch touch)
	{
		// Short moves are ignored and m_prevPoint is kept, so distance builds up from the last
		// accepted point.
		if (DrUtPathUtility.getDistanceBetweenPoints(touch.point(), m_prevPoint) < m_movementThreshold) {
			return;
		}

		int pointsIndex;
		PointF p0, p1, p2;

		// The count taken before the move is the index of the first new point, and p0 is the last
		// existing point.
		pointsIndex = DrAcPointArray.count(m_smoother.resultPoints());
		p0 = DrAcPointArray.pointAtIndex(pointsIndex - 1, m_smoother.resultPoints());

		m_smoother.moveAtPoint(touch.point());

		// Reads the two points that moveAtPoint appended: p1 is the control point and p2 is the
		// end of a quadratic piece from p0.
		p1 = DrAcPointArray.pointAtIndex(pointsIndex, m_smoother.resultPoints());
		p2 = DrAcPointArray.pointAtIndex(pointsIndex + 1, m_smoother.resultPoints());

		searchAndDraw(p0, p1, p2);
		m_moved = true;
		m_prevPoint.set(touch.point());
	}

	private void endTouch(DrOvTouch touch)
	{
		if (m_moved) {
			int pointsIndex;
			PointF p0, p1, p2;

			pointsIndex = DrAcPointArray.count(m_smoother.resultPoints());
			p0 = DrAcPointArray.pointAtIndex(pointsIndex - 1, m_smoother.resultPoints());

			// endAtPoint returns how many points it appended. They are read in control/end pairs,
			// and each piece starts at the previous piece's end.
			int count = m_smoother.endAtPoint(touch.point());

			for (int i = 0; i < count; i += 2) {
				p1 = DrAcPointArray.pointAtIndex(pointsIndex + i, m_smoother.resultPoints());
				p2 = DrAcPointArray.pointAtIndex(pointsIndex + i + 1, m_smoother.resultPoints());
				searchAndDraw(p0, p1, p2);
				p0 = p2;
			}
		} else {
			// A tap with no accepted move is searched as a single point and drawn as a line to it.
			m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
			m_searchContext.point1 = touch.point();
			m_context.meshManager().searchWithContext(m_searchContext);
			m_drawer.addLineToPoint(touch.point());
		}

		if (m_eraseContext.hasEraseIntervals()) {
			boolean endInOverlay = touch.overlay().containsPoint(touch.point());
			// The erase is deferred only when delay is on and the touch ends inside the overlay.
			// Otherwise it is committed now.
			if (endInOverlay && delayCompletion()) {
				synchronized (m_eraseContextMap) {
					int drawerId = m_drawer.uid();
					m_eraseContextMap.put(drawerId, m_eraseContext);
					// The targets are snapshotted now, while the hit elements are still present.
					m_eraseTargetsMap.put(drawerId, createEraseTargetsFromContext(m_eraseContext));
				}
			} else {
				eraseWithContext(m_eraseContext);
			}

			// An ended drawer stays on its layer until its completion callback removes it. A
			// drawer ended outside the overlay is cancelled and removed at once.
			if (endInOverlay) {
				m_drawer.end();
			} else {
				m_drawer.cancel();

				if (m_drawer.layer() != null) {
					m_drawer.layer().removeDrawer(m_drawer);
				}
			}

			// Drops this touch's state. Any pending erase now lives only in the maps.
			m_smoother.clear();
			m_drawer = null;
			m_eraseContext = null;
		} else {
			// ドローワーをキャンセルして破棄
			cancel();
		}
	}

	private void cancelTouch(DrOvTouch touch)
	{
		// ドローワーをキャンセルして破棄
		cancel();
	}

	private void cancel()
	{
		// Safe to call with a partly built or already cleared state, as in destroy or a tap that
		// hit nothing.
		if (m_drawer != null) {
			m_drawer.cancel();

			if (m_drawer.layer() != null) {
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
		}

		if (m_smoother != null) {
			m_smoother.clear();
		}

		m_eraseContext = null;
	}

	private void searchAndDraw(PointF p0, PointF p1, PointF p2)
	{
		m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;
		// When p0 equals p1 or p1 equals p2, the curve is a straight line from p0 to p2. For
		// example, (0,0), (0,0), (4,0) is searched as one segment from (0,0) to (4,0).
		if (IOSUtil.CGPointEqualToPoint(p0, p1)) {
			if (IOSUtil.CGPointEqualToPoint(p1, p2)) {
				/* 長さゼロの線分は検索も描画もしない */
				return;
			}
			m_searchContext.point1 = p0;
			m_searchContext.point2 = p2;
			m_context.meshManager().searchWithContext(m_searchContext);
		} else {
			if (IOSUtil.CGPointEqualToPoint(p1, p2)) {
				m_searchContext.point1 = p0;
				m_searchContext.point2 = p2;
				m_context.meshManager().searchWithContext(m_searchContext);
			} else {
				// When the curve starts and ends at the same point, the chord p0–p2 has zero
				// length, so the chord to the curve point at t = 0.5 is searched instead.
				if (IOSUtil.CGPointEqualToPoint(p0, p2)) {
					/* 閉じた2次曲線は始点と中点の線分で検索する */
					m_searchContext.point1 = p0;
					m_searchContext.point2 = DrUtPathUtility.getPointOnQuadCurve(p0, p1, p2, 0.5f);
					m_context.meshManager().searchWithContext(m_searchContext);
				} else {
					// The general case searches each consecutive pair of points on a polyline that
					// approximates the curve.
					PointArray polyLinePts = DrUtPathUtility.getApproximateSegmentsOfQuadCurve(p0, p1, p2);
					PointF lastPoint = DrAcPointArray.pointAtIndex(0, polyLinePts);
					for (int i = 1; i < DrAcPointArray.count(polyLinePts); i++) {
						PointF pointOnCurve = DrAcPointArray.pointAtIndex(i, polyLinePts);
						m_searchContext.point1 = lastPoint;
						m_searchContext.point2 = pointOnCurve;
						m_context.meshManager().searchWithContext(m_searchContext);
						lastPoint = pointOnCurve;
					}
				}
			}
		}

		// The piece is drawn as a quadratic even in the straight cases, with p1 as its control
		// point.
		m_drawer.addQuadCurveToPoint(p2, p1);
	}

	private void eraseWithContext(DrEraseContext eraseContext)
	{
		// Looks up the live elements now. Missing ids are logged and skipped, but the command is
		// still executed.
		Set<DrUtId> elementIds = eraseContext.getStrokes();
		DrEraseDirection direction = (DrEraseDirection)new DrEraseDirection().initWithContext(m_context);
		DrElementManager elementManager = m_context.elementManager();

		for (DrUtId elementId : elementIds) {
			DrStrokeElement element = (DrStrokeElement)elementManager.getElementById(elementId);
			if (element != null) {
				direction.eraseElement(element, eraseContext.getEraseIntervalsOfStroke(elementId));
			} else {
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
			}
		}

		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		// Registered as a permanent command that is shared with everyone.
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
	}

	private void eraseWithContext(DrEraseContext eraseContext, ArrayList<DrEraseTarget> eraseTargets)
	{
		// Uses the snapshot values, with no element lookup. The intervals still come from the
		// stored context.
		DrEraseDirection direction = (DrEraseDirection)new DrEraseDirection().initWithContext(m_context);

		for (DrEraseTarget target : eraseTargets) {
			direction.eraseElementWithId(
				target.elementId,
				target.startIndex,
				target.endIndex,
				target.baseStrokeId,
				target.penStyle,
				target.transform,
				target.angleInDegrees,
				target.contentScale,
				eraseContext.getEraseIntervalsOfStroke(target.elementId));
		}

		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
	}

	private ArrayList<DrEraseTarget> createEraseTargetsFromContext(DrEraseContext eraseContext)
	{
		ArrayList<DrEraseTarget> eraseTargets;
		Set<DrUtId> elementIds = eraseContext.getStrokes();

		// A null or empty set yields an empty list.
		if (elementIds == null || elementIds.size() == 0) {
			eraseTargets = new ArrayList<DrEraseTarget>();
		} else {
			eraseTargets = new ArrayList<DrEraseTarget>(elementIds.size());
			DrElementManager elementManager = m_context.elementManager();

			for (DrUtId elementId : elementIds) {
				DrStrokeElement element = (DrStrokeElement)elementManager.getElementById(elementId);
				if (element != null) {
					DrEraseTarget target = new DrEraseTarget();
					target.elementId = element.uid();
					target.startIndex = element.startIndex();
					target.endIndex = element.endIndex();
					target.baseStrokeId = element.baseStrokeId();
					target.penStyle = element.penStyle();
					target.transform = element.transform();
					target.angleInDegrees = element.angleInDegrees();
					target.contentScale = element.contentScale();
					eraseTargets.add(target);
				} else {
					DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				}
			}
		}

		return eraseTargets;
	}

}
