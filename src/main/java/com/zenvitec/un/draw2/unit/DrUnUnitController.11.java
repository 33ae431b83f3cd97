package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.order.DrUtOrderUtility;
import com.zenvitec.un.draw2.library.utility.order.DrUtOrderUtility.DrUtBasePosition;
import com.zenvitec.un.draw2.library.utility.order.DrUtOrderUtility.DrUtOrderType;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrApplyVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetVariationDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrUnUnitController extends NtUnitController
	implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener
{	
	// ---------------------------------------------------------------------------
	// DrUnUnitController.java
	//		属性値
	// ---------------------------------------------------------------------------
	
	/** コンテキスト */
	private DrUnUnitContext							m_context;
	
	/** アクティブ状態 */
	private boolean									m_active;
	
	/** オーバレイ */
	private DrOvOverlay								m_overlay;
	
	/** ジェスチャー認識機能 */
	private DrGsGestureRecognizer					m_gestureRecognizer;
	
	/** ジェスチャー認識機能（自動手首ガード時） */
	private DrGsGestureRecognizer					m_gestureRecognizer2;
	
	/** 自動スクロールフラグ */
	private boolean									m_autoScrollEnabled;
	
	/** 自動スクロールサポータ */
	private IAutoScrollSupporter					m_autoScrollSupporter;
	
	/** 自動スクロール対象選択状態 */
	private DrSelection								m_autoScrollTargetSelection;
	
	/** 自動スクロール時の表示原点 */
	private final PointF							m_autoScrollDisplayOrigin = new PointF();
	
	/** タッチ開始時にコンテキストメニュー表示中か */
	private boolean									m_contextMenuWasShownWhenTouchBegan;
	
	/** 自動手首ガード設定 */
	private boolean									m_autoWristGuardEnabled;
	

	private void handleOrderCommand( NtCommand ntCommand, 
			 		CmContext			context )
		 {
			DrUtBasePosition baseObjectPosition = DrUtBasePosition.CENTER;
			DrUtOrderType orderType;
			// No base coordinate is given; positive infinity is what is passed to orderRects here.
			float baseLeft = Float.POSITIVE_INFINITY;
			boolean adjustToBounds = false;
			
			switch( ntCommand )
			{
				case CMD_ORDER_LEFT:
					orderType = DrUtOrderType.ALIGNMENT_LEFT;
					baseObjectPosition = DrUtBasePosition.LEFT_TOP;
					break;
				case CMD_ORDER_RIGHT:
					orderType = DrUtOrderType.ALIGNMENT_RIGHT;
					baseObjectPosition = DrUtBasePosition.RIGHT_TOP;
					break;
				case CMD_ORDER_TOP:
					orderType = DrUtOrderType.ALIGNMENT_TOP;
					baseObjectPosition = DrUtBasePosition.LEFT_TOP;
					break;
				case CMD_ORDER_BOTTOM:
					orderType = DrUtOrderType.ALIGNMENT_BOTTOM;
					baseObjectPosition = DrUtBasePosition.LEFT_BOTTOM;
					break;
				case CMD_ORDER_HORIZONTAL:
					orderType = DrUtOrderType.ALIGNMENT_HORIZONTAL_CENTER;
					break;
				case CMD_ORDER_VERTICAL:
					orderType = DrUtOrderType.ALIGNMENT_VERTICAL_CENTER;
					break;
				case CMD_ORDER_HORIZONTAL_ADJUST:
					orderType = DrUtOrderType.JUSTIFICATION_HORIZONTAL_DISTANCE;
					adjustToBounds = true;
					break;
				case CMD_ORDER_VERTICAL_ADJUST:
					orderType = DrUtOrderType.JUSTIFICATION_VERTICAL_DISTANCE;
					adjustToBounds = true;
					break;
				case CMD_ORDER_LATTICE:
					orderType = DrUtOrderType.LATTICE;
					adjustToBounds = true;
					break;
				default:
					DrUtLogger.error( 0, null );
					return;
			}
			
			// The selection to order comes from the context's extra data under the key "DrS". If
			// it is missing, only an error is logged.
			DrUtId selectionId = CmUtils.as( context.getExtData( "DrS" ), DrUtId.class );
			if( selectionId == null )
			{
				DrUtLogger.error( 1, null );
			}
			else
			{
				DrSelection selection = m_context.selectionManager().getSelectionById( selectionId );
				if( selection != null )
				{
					ArrayList<DrElement> elements = new ArrayList<DrElement>();
			    	ArrayList<RectEx> newBoundsArray = new ArrayList<RectEx>();
			    	
			    	if( selection.connectedGroupComponents() != null && 
			    		selection.connectedGroupComponents().size() > 0 )
			    	{
						HashMap<DrUtId, RectEx> groupFrameMap = selection.groupFrameMap();
				    	// Group mode needs a frame for each group. Without the map, nothing can be
				    	// measured, so the command is abandoned.
				    	if( groupFrameMap == null || groupFrameMap.size() == 0 )
				    	{
							DrUtLogger.error( 2, null );
							return;
				    	}
				    	
				    	List<HashSet<DrUtId>> elementIdSets = new ArrayList<HashSet<DrUtId>>();
				    	List<RectEx> newRects = new ArrayList<RectEx>();
				    	List<RectEx> oldRects = new ArrayList<RectEx>();
			    		DrGrGroupManager groupManager = m_context.groupManager();
					    
			    		switch( orderType )
						{
							case ALIGNMENT_LEFT:
							case ALIGNMENT_RIGHT:
							case ALIGNMENT_TOP:
							case ALIGNMENT_BOTTOM:
							case ALIGNMENT_HORIZONTAL_CENTER:
							case ALIGNMENT_VERTICAL_CENTER:
							{
								// Collects every id placed through a group, so grouped elements
								// are not aligned a second time as single units.
								Set<DrUtId> addedIdSet = new HashSet<DrUtId>();
					    	
						    	for( Set<DrUtId> groupComponent : selection.connectedGroupComponents() ) 
						    	{
									if( groupComponent.size() == 0 )
											continue;
									
									HashSet<DrUtId> elementIdSet = new HashSet<DrUtId>();
									
									RectEx totalRect = IOSUtil.CGRectNull();
									for( DrUtId groupId : groupComponent )
									{
										HashSet<DrUtId> groupMemberIds = groupManager.getMembersOfGroup( groupId );
										// Groups with no members or no frame in groupFrameMap are
										// left out and do not widen totalRect.
										if( groupMemberIds == null || groupMemberIds.size() == 0 )
											continue;
										
										RectEx rect = (RectEx) selection.groupFrameMap().get( groupId );
										if( rect == null )
											continue;
										
										elementIdSet.addAll( groupMemberIds );
										addedIdSet.addAll( groupMemberIds );
										IOSUtil.CGRectUnion( totalRect, rect, totalRect );
									}
									
									// A component with no usable groups leaves totalRect null and
									// adds nothing, so the three lists keep equal length.
									if( elementIdSet.size() > 0 && !IOSUtil.CGRectIsNull(totalRect) )
									{
										elementIdSets.add( elementIdSet );
										// A copy goes into newRects and the original into
										// oldRects, so ordering one list leaves the other as the
										// reference.
										newRects.add( new RectEx( totalRect ) );
										oldRects.add( totalRect );
									}
						    	}
						    	
						    	// In the alignment case the groups come first, then each selected
						    	// element outside every group is added as its own one-element unit
						    	// in selection order.
						    	for( int i=0; i<selection.elementCount(); i++ )
						    	{
						    		DrElement element = selection.getElementAtOrder( i );
						    		if( !addedIdSet.contains(element.uid()) )
						    		{
						    			elementIdSets.add( IOSUtil.setWithObjects( new DrUtId[]{element.uid()} ) );
						    			newRects.add( new RectEx(element.bounds()) );
								    	oldRects.add( element.bounds() );
						    		}
						    	}
								break;
							}
							case JUSTIFICATION_HORIZONTAL_DISTANCE:
							case JUSTIFICATION_VERTICAL_DISTANCE:
							case LATTICE:
							{
								ArrayList<HashSet<DrUtId>> idSets = new ArrayList<HashSet<DrUtId>>();
								ArrayList<RectEx> rects = new ArrayList<RectEx>();
								
								// グループごとに枠をまとめる
						    	for( Set<DrUtId> groupComponent : selection.connectedGroupComponents() ) 
						    	{
									if( groupComponent.size() == 0 )
											continue;
									
									HashSet<DrUtId> idSet = new HashSet<DrUtId>();

									RectEx totalRect = IOSUtil.CGRectNull();
									for( DrUtId groupId : groupComponent )
									{
										HashSet<DrUtId> groupMemberIds = groupManager.getMembersOfGroup( groupId );
										if( groupMemberIds == null || groupMemberIds.size() == 0 )
											continue;
										
										RectEx rect = (RectEx) selection.groupFrameMap().get( groupId );
										if( rect == null )
											continue;
										
										idSet.addAll( groupMemberIds );
										IOSUtil.CGRectUnion( totalRect, rect, totalRect );
									}
									
									// 値のセットされたグループがあれば追加
									if( idSet.size() > 0 && !IOSUtil.CGRectIsNull(totalRect) )
									{
										idSets.add( idSet );
										rects.add( totalRect );
									}
						    	}
								    	
						    	// 後ろから処理し、先頭に挿入していく
						    	HashSet<DrUtId> addedIdSet = new HashSet<DrUtId>();
						    	// Walking the selection from the back and inserting at index 0
						    	// keeps the final lists in ascending selection order. Each group
						    	// lands at the slot of its highest-order member, which is where
						    	// the distribution commands expect it.
						    	for( int i=selection.elementCount()-1; i>=0; i-- )
						    	{
						    		DrElement element = selection.getElementAtOrder( i );
						    		if( !addedIdSet.contains(element.uid()) )
						    		{
						    			int elementGroupIndex = -1;
						    			for( int j=0; j<idSets.size(); j++ )
						    			{
						    				HashSet<DrUtId> idSet = (HashSet<DrUtId>) idSets.get(j);
						    				if( idSet.contains( element.uid() ) )
						    				{
						    					elementGroupIndex = j;
						    					break;
						    				}
						    			}
						    			
						    			if( elementGroupIndex >= 0 )
						    			{
							    			HashSet<DrUtId> elementIdSet = (HashSet<DrUtId>) idSets.get(elementGroupIndex);
							    			RectEx rect = (RectEx) rects.get(elementGroupIndex);

							    			elementIdSets.add( 0, elementIdSet );
							    			newRects.add( 0, new RectEx(rect) );
									    	oldRects.add( 0, rect );
							    			addedIdSet.addAll(elementIdSet);
							    			
							    			// The group is taken out of idSets once it is placed,
							    			// and its ids go into addedIdSet, so later members of
							    			// the same group neither add it again nor become
							    			// single units.
							    			idSets.remove(elementGroupIndex);
							    			rects.remove(elementGroupIndex);
						    			}
						    			else
						    			{
							    			elementIdSets.add( 0, IOSUtil.setWithObjects( new DrUtId[]{element.uid()} ) );
							    			newRects.add( 0, new RectEx(element.bounds()) );
									    	oldRects.add( 0, element.bounds() );
						    			}
						    		}
						    	}
								break;
							}
							default:
							{
								DrUtLogger.error( 3, null );
								return;
							}
						}
			    		
			    		// orderRects rewrites newRects in place, so the copies taken earlier
			    		// matter: oldRects still holds the pre-order frames and each unit's move
			    		// is the difference between the two.
			    		if( !DrUtOrderUtility.orderRects( newRects, orderType, baseLeft, IOSUtil.CGRectNull, baseObjectPosition, adjustToBounds ) )
			    		{
			    			return;
			    		}
			    		
			    		DrElementManager elementManager = m_context.elementManager();
			    		for( int i=0; i<elementIdSets.size(); i++ )
				    	{
			    			HashSet<DrUtId> elementIdSet = (HashSet<DrUtId>) elementIdSets.get(i);
			    			RectEx newRect = (RectEx) newRects.get(i);
			    			RectEx oldRect = (RectEx) oldRects.get(i);

			    			// The whole group moves by its frame's shift. For example, a frame
			    			// going from x=10 to x=40 gives translateX=30, which is then added to
			    			// every member's own bounds.
			    			float translateX = newRect.x - oldRect.x;
							float translateY = newRect.y - oldRect.y;
			    			
							// Units whose frame moves by nothing within the given tolerance are
							// skipped, so their members never reach the direction.
							if( DrUtMathUtility.checkEquality( translateX, 0, 5 ) &&
								DrUtMathUtility.checkEquality( translateY, 0, 5 ) )
				    			continue;
							
		    				for( DrUtId elementId : elementIdSet )
		    				{
		    					DrElement element = elementManager.getElementById(elementId);
		    					if( element != null )
		    					{
				    				elements.add( element );
									RectEx newBounds = new RectEx(element.bounds());
									newBounds.x += translateX;
									newBounds.y += translateY;
					    			newBoundsArray.add( newBounds );
		    					}
		    				}
				    	}
			    	}
			    	else
			    	{
			    		// Without groups, each element is its own unit. The copied bounds are
			    		// ordered in place and then compared with element.bounds() below.
			    		for( int i=0; i<selection.elementCount(); i++ )
				    	{
				    		DrElement element = selection.getElementAtOrder( i );
				    		elements.add( element );
					    	newBoundsArray.add( new RectEx(element.bounds()) );
				    	}
				    	// A false result from orderRects ends the command before any direction is
				    	// built.
				    	if( !DrUtOrderUtility.orderRects( newBoundsArray, orderType, baseLeft, IOSUtil.CGRectNull, baseObjectPosition, adjustToBounds ) )
				    		return;
			    	}
			    	
			    	
			    	boolean hasTarget = false;
			    	DrDirection direction;
			    	if( m_context.editWithVariationAlways() )
					{
						// In this mode the target values are written absolutely: the current
						// transform or translation is combined with the shift, and angle, scale
						// and reversal are kept as they are.
						DrSetVariationDirection setVarDirection = (DrSetVariationDirection) new DrSetVariationDirection().initWithContext( m_context );
						
						for( int i=0; i<elements.size(); i++ )
				    	{
							DrElement element = elements.get(i);
			    			RectEx oldBounds = element.bounds();
			    			RectEx newBounds = newBoundsArray.get(i);
			    			
			    			float translateX = newBounds.x - oldBounds.x;
							float translateY = newBounds.y - oldBounds.y;
			    			
							// The index i pairs elements with newBoundsArray, which were filled
							// together, so the two lists must stay the same length.
							if( DrUtMathUtility.checkEquality( translateX, 0, 5 ) &&
								DrUtMathUtility.checkEquality( translateY, 0, 5 ) )
				    			continue;
							
							
							switch( element.baseType() )
							{
								case POINTS:
								{
									DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement)element;
									setVarDirection.setVariationToPointsBaseElement( pointsBaseElement, IOSUtil.CGAffineTransformConcat( pointsBaseElement.transform(), IOSUtil.CGAffineTransformMakeTranslation( translateX, translateY ) ), pointsBaseElement.angleInDegrees(), pointsBaseElement.contentScale() );
								
									break;
								}
								case RECT:
								{
									DrRectBaseElement rectBaseElement = (DrRectBaseElement)element;
									setVarDirection.setVariationToRectBaseElement( rectBaseElement, rectBaseElement.translateX() + translateX, rectBaseElement.translateY() + translateY, rectBaseElement.scaleWidth(), rectBaseElement.scaleHeight(), rectBaseElement.isReversingX(), rectBaseElement.isReversingY(), rectBaseElement.angleInDegrees(), rectBaseElement.contentScale() );
									
									break;
								}
								// An element of another base type is logged and skipped without
								// setting hasTarget.
								default :
								{
									DrUtLogger.error( 4, null );
									continue;
								}
							}
							
							hasTarget = true;
				    	}
						
						direction = setVarDirection;
					}
					else
					{
						// In this mode only the relative change is applied: a pure translation,
						// with zero rotation, unit scale and no reversal.
						DrApplyVariationDirection applyVarDirection = (DrApplyVariationDirection) new DrApplyVariationDirection().initWithContext( m_context );
						
						for( int i=0; i<elements.size(); i++ )
						{
							DrElement element = elements.get(i);
			    			RectEx oldBounds = element.bounds();
			    			RectEx newBounds = newBoundsArray.get(i);
			    			
			    			float translateX = newBounds.x - oldBounds.x;
							float translateY = newBounds.y - oldBounds.y;
			    			
							if( DrUtMathUtility.checkEquality( translateX, 0, 5 ) &&
								DrUtMathUtility.checkEquality( translateY, 0, 5 ) )
				    			continue;
							
							switch( element.baseType() )
							{
								case POINTS:
								{
									DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement)element;
									applyVarDirection.applyVariationToPointsBaseElement( pointsBaseElement, IOSUtil.CGAffineTransformMakeTranslation( translateX, translateY ), 0, 1 );
								
									break;
								}
								case RECT:
								{
									DrRectBaseElement rectBaseElement = (DrRectBaseElement)element;
									applyVarDirection.applyVariationToRectBaseElement( rectBaseElement, translateX, translateY, 1 , 1, false, false, 0, 1 );
									
									break;
								}
								default :
								{
									DrUtLogger.error( 5, null );
									continue;
								}
							}
							
							hasTarget = true;
						}
						
						direction = applyVarDirection;
					}
			    	
			    	// When nothing moved, the unused direction is destroyed and no command is
			    	// registered, so no empty undo step appears.
			    	if( !hasTarget )
			    	{
			    		direction.destroy();
			    	}
			    	else
			    	{
						DrCommand command = new DrCommand( m_context );
						
						command.setDirection( direction );
						
						// The move is sent as a permanent change to every collaborator and
						// registered for undo.
						command.setCollaborationType( DrCollaborationType.PERMANENT );
						command.setCollaborationTarget( DrCollaborationTarget.EVERYONE );

						m_context.commandManager().executeCommand( command, DrCommandExecutionType.REGISTER );
			    	}
				}
			}
	}
	
	
	private void handleRemoveAllCommand( CmContext context )
	{
		DrElementManager elementManager = m_context.elementManager();
		// A negative last order means there are no elements, so no command is created.
		int topLevelOrder = elementManager.lastElementOrder();
		if( topLevelOrder >= 0 )
		{
			// The selection is cleared before removal starts.
			this.deselect();
			
			DrAddRemoveDirection removeDirection = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext( m_context );

			// Elements are removed from the highest order down to 0.
			for( int i =  topLevelOrder; i >= 0; --i )
			{
				// 削除した要素の数だけ、要素数が変化する可能性がある
				if( i >= elementManager.elementCount() )
					continue;
				
				DrElement element = elementManager.getElementByOrder( i );
				if( element != null )
				{
					removeDirection.removeElement( element );
				}
			}
			
			DrCommand command = new DrCommand( m_context );
			
			command.setDirection( removeDirection );
			
			command.setCollaborationType( DrCollaborationType.PERMANENT );
			command.setCollaborationTarget( DrCollaborationTarget.EVERYONE );
	
			m_context.commandManager().executeCommand( command, DrCommandExecutionType.REGISTER );
		}
	}
	
	
	
	private void handleChangeLongPressSettingCommand( CmContext context )
	 {
		this.updateLongPressSettings();
	 }
	
	private void handleChangeAutoWristGuardSettingCommand( CmContext context )
	{
		// Listener swapping happens only while active. When inactive, the stored flag is not
		// updated, so the next call still compares against the old state.
		if( m_active )
		{
			boolean autoWristGuardEnabled = m_context.autoWristGuardEnabled();
			if( autoWristGuardEnabled )
			{
				// The recognizers are swapped only when the setting actually changes, so each
				// recognizer is registered at most once.
				if( !m_autoWristGuardEnabled )
				{
					super.getAppFrame().getInteractiveEventManager().removeTouchListener( m_gestureRecognizer );
					super.getAppFrame().getInteractiveEventManager().addTouchListener( m_gestureRecognizer2 );
				}
			}
			else
			{
				if( m_autoWristGuardEnabled )
				{
					super.getAppFrame().getInteractiveEventManager().removeTouchListener( m_gestureRecognizer2 );
					super.getAppFrame().getInteractiveEventManager().addTouchListener( m_gestureRecognizer );
				}
			}
			
			// This flag chooses which recognizer's touch count the touch-began handler reads.
			m_autoWristGuardEnabled = autoWristGuardEnabled;
		}
	}

	private void handleTouchBeganEventByTouch( DrOvTouch t )
	{
		// タッチ開始時にコンテキストメニューが開いていたの保存する。
		m_contextMenuWasShownWhenTouchBegan = this.showingContextMenu();
		// A touch that closes an open context menu is ignored when nothing is selected, so it does
		// not start drawing.
		if( m_contextMenuWasShownWhenTouchBegan )
		{
			this.dismissContextMenuWithAnimation(true);
			
			// 選択がなければこのタッチは無視する
			if( !m_context.selectionManager().hasSelection() )
			{
				t.setIsIgnored( true );
				return;
			}
		}
		
		// This must pair with the decrement in the touch-ended handler. The ignored path above
		// returns before it.
		this.incrementTouchCountAndNotifyDrawBegan();
		
		// A new touch during auto-scroll ends that scroll and disables it for this touch.
		if( m_autoScrollSupporter != null )
		{
			m_autoScrollSupporter.autoScrollingEnded();
			m_autoScrollSupporter = null;
			m_autoScrollTargetSelection = null;
			
			m_autoScrollEnabled = false;
		}
		else if( m_autoWristGuardEnabled )
		{
			// Auto-scroll is allowed only when the active recognizer holds exactly one touch. A
			// multi-finger touch never auto-scrolls.
			if( m_gestureRecognizer2.touchCount() == 1 )
			{
				m_autoScrollEnabled = true;
			}
			else
			{
				m_autoScrollEnabled = false;
			}
		}
		else
		{
			if( m_gestureRecognizer.touchCount() == 1 )
			{
				m_autoScrollEnabled = true;
			}
			else
			{
				m_autoScrollEnabled = false;
			}
		}
		
		// 全投げ縄消去
		m_context.clearLassoesForTouch( t );
	}
	
	private void handleTouchMovedEventByTouch( DrOvTouch t )
	{
		// Once disabled, auto-scroll stays off for the rest of this touch, because every failed
		// check clears the flag.
		if( m_autoScrollEnabled == false )
			return;
		
		if( getStage() == null )
			return;
		
		if( t.targetSelectionId() == null )
		{
			m_autoScrollEnabled = false;
			return;
		}
		
		m_autoScrollTargetSelection = m_context.selectionManager().getSelectionById( t.targetSelectionId() );
		
		if( m_autoScrollTargetSelection == null ||  
			m_autoScrollTargetSelection.rubberBand() == null ||
			m_autoScrollTargetSelection.rubberBand().action() == null )
		{
			m_autoScrollEnabled = false;
			m_autoScrollTargetSelection = null;
			return;
		}
		
		// 枠の移動・リサイズ時のみ自動スクロールする
		switch( m_autoScrollTargetSelection.rubberBand().action().type() )
		{
			case FRAME_MOVED:
			case FRAME_RESIZED:
				break;
			default:
				m_autoScrollEnabled = false;
				m_autoScrollTargetSelection = null;
				return;
		}
		
		PointF overlayPoint = m_overlay.overlayPointFromCanvasPoint( t.point() );
		// The supporter is created on the first qualifying move, and the display origin is
		// recorded at that moment. Later moves only update it.
		if( m_autoScrollSupporter == null )
		{
			m_autoScrollSupporter = super.getNoteController().getAutoScrollSupporter();
			m_autoScrollSupporter.autoScrollingBegan( overlayPoint, getStage().getViewport() );
			
			m_autoScrollDisplayOrigin.set( m_context.displayLeftTop() );
		}
		else
		{
			m_autoScrollSupporter.autoScrollingMoved( overlayPoint, getStage().getViewport() );
		}
	}
	
	private void handleTouchEndedEventByTouch( DrOvTouch t, boolean touchIsMove )
	{
		this.decrementTouchCountAndNotifyDrawEnded();
		
		// Any running auto-scroll is always stopped when the touch ends.
		if( m_autoScrollSupporter != null )
		{
			m_autoScrollSupporter.autoScrollingEnded();
			m_autoScrollSupporter = null;
			m_autoScrollTargetSelection = null;
		}

		// 選択時または長押し時にコンテキストメニュー表示
		if( touchIsMove == true ||
			t.longPressed() == true )
		{
			if( t.targetSelectionId() != null )
			{
				DrSelection selection = m_context.selectionManager().getSelectionById( t.targetSelectionId() );
				if( selection != null )
				{
					this.showContextMenuOnSelection( selection );
				}
				else
				{
					this.showContextMenuAtPoint( t.point() );
				}
			}
			else
			{
				this.showContextMenuAtPoint( t.point() );
			}
		}
	}
	
	private void handleTouchLongPressedEventByTouch( DrOvTouch t, boolean touchIsMove )
	{
	}
	
	
}
