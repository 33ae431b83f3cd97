/*
 * Turns touch sequences into calligraphic stroke elements. On touch begin it creates a drawer on
 * the stroke layer, and each move feeds smoothed points both to that drawer and to a point array.
 * On touch end it builds a stroke element from the points. The element is either added at once as
 * a registered add command, or parked under the drawer's uid until the drawer reports completion
 * through receiveCompletionWithDrawer. The insert position comes from the fixed insert order or,
 * in marker mode, from the touch start point. Destruction is deferred while parked elements
 * remain.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvCalligraphicStrokeDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrCalligraphicStrokeElement;

public class DrCalligraphicDrawInteraction implements DrInteraction, DrOvDrawerOwner
{
	// m_context:       DrModuleContextへ参照を保持する。
	private DrModuleContext m_context;
	// m_isActive:      DrInteractionでインターフェース仕様で実装を要求している変数。有効かどうかを表すフラグ。
	private boolean m_isActive;
	// m_insertOrder:   エレメントの挿入位置。0以上のときはその位置に挿入する。
	//  				 -1の時は未指定。
	private int m_insertOrder;
	// m_delayCompletion: trueのとき、ドロワーの完了を受け取ってからエレメントを追加するフラグ。
	private boolean m_delayCompletion;
	// m_doNotClearOverlay: 完了時にドロワーをオーバーレイから削除しないためのフラグ。
	private boolean m_doNotClearOverlay;
	/// @brief Marker 由来のイベントかどうかの判定フラグ
	private boolean m_markerModeEnabled;
	// 入力をスムースする。
	private DrUtMiddlePointSmoother m_smoother;
	// 入力点列
	private PointArray m_points;
	// ドロワーとエレメントに設定するペンスタイル。
	private DrStCalligraphicPenStyle m_penStyle;
	// 表示処理を行なう。
	private DrOvCalligraphicStrokeDrawer m_drawer;
	// drawerの一意なidを作成するためのカウンターを保持する。
	private int m_idCounter;
	// StrokeDrawerとCalligraphicStrokeElementのマッピングに使用するマップ。keyはdrawerのuid。
	private SparseArray<DrCalligraphicStrokeElement> m_elementMap;
	// StrokeDrawerとinsertOrderのマッピングに使用するマップ。
	private SparseIntArray m_orderMap;
	// StrokeDrawerとマーカーのタッチ開始点のマッピングに使用するマップ。
	private SparseArray<PointF> m_markingPointMap;
	// 全ての線がエレメントとして追加されるまで破棄を遅延させるためのフラグ。
	private boolean m_delayingDestruction;
	// 描画できない位置で始まったタッチを、終了するまで無視するためのフラグ。
	private boolean m_ignoreTouch;

	/**
	 * Needs a non-null context because smoothness is read from its settings at once. Defaults are:
	 * no insert order, delayed completion on, overlay cleared on completion, and marker mode off.
	 */
	public DrCalligraphicDrawInteraction(DrModuleContext context)
	{
		m_context = context;
		m_smoother = new DrUtMiddlePointSmoother();
		m_smoother.setSmoothness( m_context.settings().calligraphicStrokeSmoothness );
		m_elementMap = new SparseArray<DrCalligraphicStrokeElement>();
		m_orderMap = new SparseIntArray();
		m_markingPointMap = new SparseArray<PointF>();
		m_ignoreTouch = false;
		m_delayingDestruction = false;

		setInsertOrder( -1 ); // 設定していないときの値。
		setDelayCompletion( true );
		setDoNotClearOverlay(false);
		setMarkerModeEnabled(false);
	}

	// Accessor

	public int insertOrder() { return m_insertOrder; }
	public void setInsertOrder( int value ) { m_insertOrder = value; }

	public boolean delayCompletion() { return m_delayCompletion; }
	public void setDelayCompletion( boolean value ) { m_delayCompletion = value; }

	public boolean doNotClearOverlay() { return m_doNotClearOverlay; }
	public void setDoNotClearOverlay( boolean value ) { m_doNotClearOverlay = value; }

	public boolean markerModeEnabled() { return m_markerModeEnabled; }
	public void    setMarkerModeEnabled(boolean enable) { m_markerModeEnabled = enable; }

	/**
	 * True only while at least one finished stroke is waiting for its drawer's completion. A
	 * stroke still under the finger does not count, because the element map is filled only in
	 * endTouch.
	 */
	public boolean isDrawing()
	{
		boolean result = false;
		if( m_elementMap != null )
		{
			synchronized( m_elementMap )
			{
				if( m_elementMap.size() > 0 )
				{
					result = true;
				}
			}
		}
		return result;
	}

	// Iterfaces

	// DrInteractioninterface
	@Override
	public Type type() { return Type.CALLIGRAPHIC_DRAW; }
	/**
	 * A null touch is logged and dropped, and touch types other than the four handled ones are
	 * ignored.
	 */
	@Override
	public void handleTouch(DrOvTouch touch)
	{
		if (touch == null)
		{
			DrUtLogger.error(0, null);
		    return;
		}
		switch (touch.type())
		{
		case BEGAN:
			beginTouch(touch);
			break;
		case MOVED:
			moveTouch(touch);
			break;
		case ENDED:
			endTouch(touch);
			break;
		case CANCELED:
			cancelTouch(touch);
			break;
		default:
			break;
		}
	}
	@Override
	public void destroy()
	{
		// Once destruction is deferred, further calls do nothing until receiveCompletionWithDrawer
		// clears the flag and calls destroy again.
		if( !m_delayingDestruction )
		{
			if( m_elementMap != null )
			{
				synchronized( m_elementMap )
				{
					// 完了待ちのエレメントが残っている間は破棄を遅延する。
					if( m_elementMap.size() > 0 )
					{
						// The context holds this object through stockObject, so drawer completions
						// can still reach it and add their elements.
						m_delayingDestruction = true;
						m_context.stockObject( this );
						return;
					}
					int n = m_elementMap.size();
					for( int i = 0; i < n; i++ )
					{
					    DrElement element = m_elementMap.valueAt(i);

					    if (element.model() != null)
					    {
						    DrAcModel.destroy( element.model() );
						}
                        element.destroy();
					}
					m_elementMap.clear();
				}
			}
			// Discards any stroke still in progress before the maps are nulled. Later callbacks
			// test these maps and m_context for null before using them.
			cancel();
			if( m_orderMap != null )
			{
				synchronized( m_orderMap )
				{
					m_orderMap.clear();
					m_orderMap = null;
				}
			}
			if( m_markingPointMap != null )
			{
				synchronized( m_markingPointMap )
				{
					m_markingPointMap.clear();
					m_markingPointMap = null;
				}
			}
			m_context = null;
			m_smoother = null;
		}
	}
	@Override
	public boolean isActive() { return m_isActive; }
	@Override
	public void setIsActive(boolean isActive) { m_isActive = isActive; }
	@Override
	public void receiveCompletionWithDrawer(DrOvDrawer drawer)
	{
		// The element is removed under the same lock that reads the remaining count, so the last
		// completion sees zero exactly once.
		int uid = drawer.uid();
		DrElement element;
		int remainingElementCount;
		synchronized( m_elementMap )
		{
			element = m_elementMap.get(uid);
			m_elementMap.remove(uid);
			remainingElementCount = m_elementMap.size();
		}
		// An order stored for this uid wins, and -1 is the fallback when none was stored. The
		// marker start point is consulted only when no order was found.
		int order = -1;
		if( m_orderMap != null )
		{
			synchronized( m_orderMap )
			{
				order = m_orderMap.get(uid, order);
			}
		}
		if (order < 0 && m_markingPointMap != null)
		{
			// Markerのカーブタッチの場合は点の位置から挿入位置を割り出す。
			synchronized( m_markingPointMap )
			{
				PointF point = m_markingPointMap.get(uid);
				if (point != null)
				{
					order = m_context.getMarkingOrderAtPoint(point);
				}
			}
		}
		if( element != null && m_context != null )
		{
			addElement( element, order );
		}
		// With doNotClearOverlay set, the finished drawer stays on its layer after the element is
		// added.
		if( doNotClearOverlay() == false &&
			drawer.layer() != null )
		{
			drawer.layer().removeDrawer( drawer );
		}
		// When the last parked element has been added, the stock taken in destroy is released and
		// the real teardown runs.
		if( m_delayingDestruction && remainingElementCount == 0 )
		{
			m_delayingDestruction = false;
			m_context.unstockObject( this );
			destroy();
		}
	}

	// Procedures

	private void beginTouch( DrOvTouch touch )
	{
		// タッチ位置が描画できない場合は、m_ignoreTouchをtrueにしてタッチを無視する。
		{
			// A touch that starts where drawing is not allowed sets m_ignoreTouch, so moves are
			// skipped and the flag is reset on end or cancel.
			if (!m_context.checkDrawabilityAtPoint(touch.point())) {
				m_ignoreTouch = true;
				return;
			}
		}

		m_points = DrAcPointArray.newPointArray();

		// The style chosen for this touch is cloned with the model's family, and the same instance
		// is later given to both the drawer and the element.
		m_penStyle = (DrStCalligraphicPenStyle)m_context.getStrokeStyleForTouch( touch ).cloneWithFamily( m_context.model() );
		m_drawer = new DrOvCalligraphicStrokeDrawer();
		m_drawer.setOwner( this );
		// The uid comes from a counter that increases per stroke and keys all three maps, so
		// strokes still waiting for completion never collide.
		m_drawer.setUid( m_idCounter++ );
		m_drawer.setStyle( m_penStyle );
		m_drawer.setZoom( m_context.displayZoom() );
		// The reducer tolerance is divided by the zoom, so it shrinks as the zoom grows: a setting
		// of 2 at zoom 4 gives 0.5.
		m_drawer.setDelta( m_context.settings().reducerDelta / m_drawer.zoom() );
		m_drawer.setInferenceRatio( m_context.settings().calligrapherInferenceRatio );

		DrOvDrawerLayer drawerLayer = (DrOvDrawerLayer)touch.overlay().layerWithId( m_context.strokeLayerId() );
		drawerLayer.addDrawer( m_drawer );

		m_smoother.beginAtPoint( touch.point() );

		// After beginAtPoint the smoother's first result, at index 0, is read as the stroke's
		// first point.
		PointF point = DrAcPointArray.pointAtIndex( 0, m_smoother.resultPoints() );
		DrAcPointArray.addPoint( point, m_points );

		m_drawer.begin();
		m_drawer.addPoint( point, false );
	}

	private void moveTouch( DrOvTouch touch )
	{
		if( !m_ignoreTouch )
		{
			// n is the number of results before the move, and the results at n and n+1 are read
			// after it. Point n+1 is committed to the array and the drawer, while point n only
			// shapes a temporary quad curve preview.
			int n = DrAcPointArray.count( m_smoother.resultPoints() );
			m_smoother.moveAtPoint( touch.point() );

			PointF point1 = DrAcPointArray.pointAtIndex( n   , m_smoother.resultPoints() );
			PointF point2 = DrAcPointArray.pointAtIndex( n + 1, m_smoother.resultPoints() );

			DrAcPointArray.addPoint( point2, m_points );

			m_drawer.addPoint( point2, false );
			m_drawer.addTemporaryQuadCurveToPoint( point1, point1 );
	    }
	}

	private void endTouch( DrOvTouch touch )
	{
		if( !m_ignoreTouch )
		{
			// n equal to 1 means no move arrived after begin. The code then takes results 1 and 2,
			// and only the second is flagged as the final point.
			int n = DrAcPointArray.count(m_smoother.resultPoints());
			int count = m_smoother.endAtPoint( touch.point() );

			if( n == 1 )
			{
				// 1点のみの場合に対処する。
				{
					PointF point1 = DrAcPointArray.pointAtIndex(n, m_smoother.resultPoints());
					PointF point2 = DrAcPointArray.pointAtIndex(n + 1, m_smoother.resultPoints());

					DrAcPointArray.addPoint(point1, m_points);
					DrAcPointArray.addPoint(point2, m_points);

					m_drawer.addPoint(point1, false);
					m_drawer.addPoint(point2, true);
				}
			}
			else
			{
				// Steps through the pairs added by endAtPoint and keeps every second result,
				// flagging the last. For example, with count 4 and n 5 it adds indices 6 and 8,
				// and only 8 is final.
				for (int i = 0; i < count; i += 2, n += 2)
				{
					PointF point1 = DrAcPointArray.pointAtIndex(n + 1, m_smoother.resultPoints());

					DrAcPointArray.addPoint(point1, m_points);

					m_drawer.addPoint(point1, (i + 2 >= count));
				}
			}

		    // modelはnullで生成する。
			DrCalligraphicStrokeElement mainElement = DrCalligraphicStrokeElement.newCalligraphicStrokeElementWithFamily(m_context.model(), m_context, null );
			mainElement.setPenStyle( m_penStyle );
			mainElement.setReducerDelta( m_drawer.delta() );
			mainElement.setReducerZoom( m_drawer.zoom() );
			mainElement.setPoints( m_points );
			{
				// Only a stroke that ends inside the overlay can be parked. A stroke ending
				// outside is always added immediately, because its drawer is canceled and will
				// never report completion.
				boolean containsPoint = touch.overlay().containsPoint( touch.point() );
				// オーバーレイ内で終わり完了を遅延する場合は、ドロワーの完了時にエレメントを追加する。
				if( containsPoint && delayCompletion() )
				{
					int uid = m_drawer.uid();
					synchronized( m_elementMap )
					{
						m_elementMap.put(uid, mainElement);
					}
					if( insertOrder() >= 0 )
					{
						// A non-negative insert order is stored per uid, because it may change
						// before the completion arrives.
						synchronized( m_orderMap )
						{
							m_orderMap.put(uid, insertOrder());
						}
					}
					else if( markerModeEnabled() )
					{
						synchronized( m_markingPointMap )
						{
							// In marker mode without a fixed order, the start point is kept so
							// that the order can be computed from it at completion time.
							m_markingPointMap.put( uid, touch.startPoint() );
						}
					}
				}
				else
				{
					int order = insertOrder();
					if (order < 0 && markerModeEnabled())
					{
						// Markerのカーブタッチの場合は点の位置から挿入位置を割り出す。
						order = m_context.getMarkingOrderAtPoint(touch.startPoint());
					}
					addElement( mainElement, order );
				}
				if( containsPoint )
				{
					// Ending the drawer normally is what later triggers
					// receiveCompletionWithDrawer for a parked element.
					m_drawer.end();
				}
				else
				{
					m_drawer.cancel();
					if( m_drawer.layer() != null )
					{
						m_drawer.layer().removeDrawer( m_drawer );
					}
				}
			}
			// Resets the per-stroke state for the next touch. The ended drawer stays on its layer
			// and is reached later only through its uid.
			m_smoother.clear();
			m_drawer = null;
			m_penStyle = null;
			m_points = null;
		}
		else
		{
			m_ignoreTouch = false;
		}
	}

	/**
	 * An ignored touch only clears the flag, and any other touch discards its in-progress stroke
	 * without adding an element.
	 */
	private void cancelTouch( DrOvTouch touch )
	{
		if( m_ignoreTouch )
		{
			m_ignoreTouch = false;
		}
		else
		{
			cancel();
		}
	}

	/**
	 * Works with no stroke in progress and after destroy has nulled the smoother.
	 */
	private void cancel()
	{
		if( m_drawer != null )
		{
			m_drawer.cancel();
			if( m_drawer.layer() != null )
			{
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
		}
		if( m_smoother != null )
		{
			m_smoother.clear();
		}
		m_penStyle = null;
		m_points = null;
	}

	/**
	 * Stamps the element with generated information, then wraps the add at the given order (-1
	 * when unspecified) in a command. The command is executed through the command manager with
	 * REGISTER execution, as a permanent collaboration sent to everyone.
	 */
	private void addElement( DrElement element, int order )
	{
		element.setInformation( m_context.generateInformation() );
		DrAddRemoveDirection direction = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext( m_context );

		direction.addElement( element ,order, null);

		DrCommand command = new DrCommand( m_context );
		command.setDirection( direction );
		command.setCollaborationType( DrCollaborationType.PERMANENT );
		command.setCollaborationTarget( DrCollaborationTarget.EVERYONE );
		m_context.commandManager().executeCommand( command, DrCommandExecutionType.REGISTER );
	}
}
