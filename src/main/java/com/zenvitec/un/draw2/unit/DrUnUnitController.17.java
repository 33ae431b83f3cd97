package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtStrokeInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrCalligraphicStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrFountainStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrReducedStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions,
																	ViewportListener,
																	MenuEventListener,
																	INsDirectionHandler,
																	DrGsGestureEventListener,
																	DrUndoManager,
																	DrCollaborationManager,
																	DrCommandEventListener
{
	private boolean m_closed;	
	private DrUnUnitContext m_context;
	private DrOvOverlay m_overlay;

	DrUnTagProxy m_tagProxy;
	boolean m_watchCommandForTag;

	//================================================================================
	// 要素選択判定
	//================================================================================
	
	// elementType の要素タイプを選択しているかどうか。
	// only=falseならそのタイプが一つでも含まれていればtrue、only=trueならそのタイプのみを含んでいる（エレメント種別＝２以内）ならtrue。
	private boolean checkSelectingElementWithType(DrElementType elementType, boolean only)
	{
		boolean resut = false;

		// With no selection the result is false whatever only is.
		if (m_context.selectionManager().selectionCount() != 0)
		{
			// With only=true the result starts true and stays true unless some selection fails the
			// check; with only=false it starts false and turns true on the first selection that
			// contains the type.
			resut = only;
			List<DrSelection> selections = m_context.selectionManager().getAllSelections();
			for (DrSelection selection : selections)
			{
				Set<DrElementType> elementTypes = selection.getElementTypes();
				if ((elementTypes.size() != 0))
				{
					if (only)
					{
						// A selection passes only if it holds at most two element types and one of
						// them is elementType; selections with no types are skipped, so they never
						// make the result false.
						if (elementTypes.size() > 2 || !elementTypes.contains(elementType))
						{
							resut = false;
							break;
						}
					}
					else
					{
						if (elementTypes.contains(elementType))
						{
							resut = true;
							break;
						}
					}
				}
			}
		}
		
        return resut;
	}
	
	/**
	 * Rasterizes the active elements of one selection into a bitmap, with the thumbnail media type
	 * broadcast while drawing; returns null if rasterizing fails or throws.
	 */
	private Bitmap getSnapShotImageOfSelection(DrSelection selection, RectEx boundsRect, float californiaBoundsRate, float viewBoundsRate)
	{
		Bitmap rasteredImage = null;
		
		// The stage is frozen only if it was not frozen already, and unfrozen only by the call
		// that froze it, so a caller that froze it first keeps it frozen.
		boolean freeze = false;
		if (!m_context.stageFreezing())
		{
			m_context.setStageFreezing(true);
			freeze = true;
		}

		try
		{
	    	MediaChangedBroadcastContext eventContext = new MediaChangedBroadcastContext(ControllerContext.MediaType.MEDIATYPE_THUMBNAIL);
			broadcastEventToDescendent(eventContext, true);

			List<DrElement> elements = selection.getElements();
    		List<Sprite> sprites = new ArrayList<Sprite>(elements.size());
			
			for (DrElement element : elements)
			{
				// Inactive elements are left out of the snapshot.
				if (element.isActive())
				{
					sprites.add(element.sprite());
				}
			}
			rasteredImage = DrAcSprite.rasterizeWithBounds(boundsRect, californiaBoundsRate, viewBoundsRate, true, sprites);
			if (rasteredImage == null)
			{
				DrUtLogger.error(0, null);
			}
		}
		catch(Exception exception)
		{
			DrUtLogger.error(1, null, exception);
		}
		finally
		{
	    	MediaChangedBroadcastContext eventContext = new MediaChangedBroadcastContext(ControllerContext.MediaType.MEDIATYPE_NONE);
			broadcastEventToDescendent(eventContext, true);
		}
		
		if (freeze)
		{
			m_context.setStageFreezing(false);
		}
		
		return rasteredImage;
	}
	
	/**
	 * Returns stroke information for every STROKE element across all selections; the list is empty
	 * when closed, when nothing is selected, or when no stroke can be converted.
	 */
	public List<NtStrokeInfo> getSelectedStrokeInformations()
	{
		List<NtStrokeInfo> strokeInformations = new ArrayList<NtStrokeInfo>();

		if (m_closed)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			if (m_context.selectionManager().selectionCount() != 0)
			{
				List<DrSelection> selections = m_context.selectionManager().getAllSelections();

				for (DrSelection selection : selections)
				{
					List<DrElement> elements = selection.getElements();
					for (DrElement element : elements)
					{
						if (element.type() == DrElementType.STROKE)
						{
							NtStrokeInfo strokeInformation = createStrokeInfoFromStrokeElement((DrStrokeElement)element);
							if (strokeInformation != null)
							{
								strokeInformations.add(strokeInformation);
							}
						}
					}
				}
			}
		}

		return strokeInformations;
	}

	/**
	 * Returns stroke information for every STROKE element in element-manager order; empty when
	 * closed or when there are no elements.
	 */
	public List<NtStrokeInfo> getAllStrokeInformations()
	{
		List<NtStrokeInfo> strokeInformations = new ArrayList<NtStrokeInfo>();

		if (m_closed)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			DrElementManager elementManager = m_context.elementManager();
			if (elementManager.elementCount() != 0)
			{
				for (int i = 0; i < elementManager.elementCount(); i++)
				{
					DrElement element = elementManager.getElementByOrder(i);
					if (element.type() == DrElementType.STROKE)
					{
						NtStrokeInfo strokeInformation = createStrokeInfoFromStrokeElement((DrStrokeElement)element);
						if (strokeInformation != null)
						{
							strokeInformations.add(strokeInformation);
						}
					}
				}
			}
		}

		return strokeInformations;
	}
	
	/**
	 * Replaces the strokes described by strokeInformations with units created from textModels, as
	 * one registered command, then either focuses one new unit or selects some of them.
	 */
	public void convertStrokeToTextWithModels(
		final List<? extends IModel> textModels, final List<NtStrokeInfo> strokeInformations, int focusTargetIndex, List<Integer> selectTargetIndexes)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			// The current selection is cleared before the work is posted to the main thread.
			deselect();

			final DrUnUnitController thisController = this;

			DrUtApplicationUtility.performActionOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					DrElementManager elementManager = m_context.elementManager();
					DrInIntervalManager intervalManager = m_context.intervalManager();

					HashSet<DrUtId> strokeIdSet = new HashSet<DrUtId>();
					for (NtStrokeInfo strokeInformation : strokeInformations)
					{
						DrUtId strokeId = DrUtIdGenerator.idFromString(strokeInformation.strokeId());
						DrElement strokeElement = elementManager.getElementById(strokeId);
						if (strokeElement != null)
						{
							if (strokeElement.type() == DrElementType.STROKE)
							{
								strokeIdSet.add(strokeId);
							}
							else
							{
								DrUtLogger.error(1, strokeInformation.strokeId());
							}
						}
						else
						{
							// The stroke id is not a live element, so it is resolved through
							// intervals: either sub-intervals of its base stroke over the start
							// and end index, or the group of intervals under that id.
							List<DrUtId> strokeElementIds;
							DrUtId baseStrokeId = null;
							if (strokeInformation.baseStrokeId() != null)
							{
								baseStrokeId = DrUtIdGenerator.idFromString(strokeInformation.baseStrokeId());
							}

							if (baseStrokeId != null)
							{
								strokeElement = elementManager.getElementById(baseStrokeId);
								if (strokeElement != null)
								{
									// The base stroke still exists as a whole element, so this
									// entry removes nothing.
									continue;
								}

								DrUtId parentInterval = intervalManager.getIntervalContainingInterval(strokeInformation.strokeStartIndex(), strokeInformation.strokeEndIndex(), baseStrokeId);
								if (parentInterval != null)
								{
									// The range lies inside an existing interval of the base
									// stroke, so this entry removes nothing.
									continue;
								}

								strokeElementIds = intervalManager.getSubIntervalsOfInterval(strokeInformation.strokeStartIndex(), strokeInformation.strokeEndIndex(), baseStrokeId);
							}
							else
							{
								strokeElementIds = intervalManager.getIntervalsInGroup(strokeId);
							}

							if (strokeElementIds != null && strokeElementIds.size() > 0)
							{
								for (DrUtId elementId : strokeElementIds)
								{
									strokeElement = elementManager.getElementById(elementId);
									if (strokeElement != null)
									{
										strokeIdSet.add(elementId);
									}
									else
									{
										DrUtLogger.error(2, DrUtIdGenerator.stringFromId(elementId));
									}
								}
							}
						}
					}

					DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);

					// 既存ストローク除去
					if (strokeIdSet.size() > 0)
					{
						// Elements are removed in the order given by
						// getSortedElementsByAscending(false, ...); the set keeps each id only
						// once even when several entries resolve to the same stroke.
						List<DrElement> strokeElements = elementManager.getSortedElementsByAscending(false, strokeIdSet);
						for (DrElement element : strokeElements)
						{
							addRemoveDirection.removeElement(element);
						}
					}

					// テキストユニット型の追加
					List<DrUnitElement> unitElements = new ArrayList<DrUnitElement>();
					if (textModels.size() > 0)
					{
						List<IModel> unitModels = null;
						if (isDirectable()) unitModels = new ArrayList<IModel>(); 
						
						for (int i = 0; i < textModels.size(); i++)
						{
							IModel model = textModels.get(i);
							// Models failing the check are skipped, so indexes into unitElements
							// can be shifted against indexes into textModels.
							if (!DrAcModel.checkModel(model))
							{
								DrUtLogger.error(3, null);
								continue;
							}
							NtUnitController unit = m_context.createUnitByModel(model);
							if (unit == null)
							{
								DrUtLogger.error(4, null);
								// Returning here ends the whole action: no command is executed, so
								// the removals queued so far are not applied.
								return;
							}

							DrUnitElement unitElement = DrUnitElement.newUnitElementWithFamily(m_context.model(), m_context, null);
							unitElement.setUnit(unit);
							unitElement.setInformation(m_context.generateInformation());

							// An index of -1 is passed for the insert position of each new unit.
							addRemoveDirection.addElement(unitElement, -1, null);
							unitElements.add(unitElement);
							
							if (unitModels != null) unitModels.add(DrAcUnit.model(unitElement.unit()));
						}
						// The new unit models are shared for collaboration only when
						// isDirectable() was true and at least one unit was made.
						if (unitModels != null && unitModels.size() > 0) thisController.getAppFrame().shareAttachmentsOnCollabo(unitModels);
					}

					DrCommand command = new DrCommand(m_context);
					command.setDirection(addRemoveDirection);
					command.setCollaborationType(DrCollaborationType.PERMANENT);
					command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);

					// While tags are notified, tag watching is turned off around the command and
					// empty id sets are handed to the direction so it can record what was added
					// and removed.
					if (m_tagProxy.notifierEnablement())
					{
						m_watchCommandForTag = false;

						addRemoveDirection.setAddedElementIds(new HashSet<DrUtId>());
						addRemoveDirection.setRemovedElementIds(new HashSet<DrUtId>());
					}

					// Automatic destruction is turned off for this command so the direction can
					// still be read after execution; it is destroyed explicitly afterwards.
					m_context.commandManager().setAutoDestroyCommand(false);
					m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
					m_context.commandManager().setAutoDestroyCommand(true);

					if (m_tagProxy.notifierEnablement())
					{
						if (addRemoveDirection.addedElementIds().size() > 0 &&
							addRemoveDirection.removedElementIds().size() > 0)
						{
							// One added unit replacing removed strokes is reported as a
							// unification; several added units only report the removals.
							if (addRemoveDirection.addedElementIds().size() == 1)
							{
								m_tagProxy.notifyUnifiedElementId(addRemoveDirection.addedElementIds().iterator().next(), addRemoveDirection.removedElementIds());
							}
							else
							{
								m_tagProxy.notifyRemovedElementIds(addRemoveDirection.removedElementIds());
							}
						}

						m_watchCommandForTag = true;
					}

					addRemoveDirection.destroy();

					// A non-negative focus index takes priority over selectTargetIndexes; an index
					// past the new units is only logged.
					if (focusTargetIndex >= 0)
					{
						if (focusTargetIndex < unitElements.size())
						{
							DrUnitElement element = unitElements.get(focusTargetIndex);
							m_context.focusToUnit(element.unit(), false);
						}
						else DrUtLogger.error(5, null);
					}
					else if (selectTargetIndexes != null && selectTargetIndexes.size() > 0)
					{
						DrSelectDirection selectDirection = (DrSelectDirection)new DrSelectDirection().initWithContext(m_context);
						selectDirection.setOverlay(m_overlay);
						selectDirection.setTouch(getFingerTouchWithFinger(1));

						// A negative first index selects every new unit; otherwise each index is
						// checked and out-of-range ones are logged and skipped.
						if (selectTargetIndexes.get(0).intValue() < 0)
						{
							for (DrElement unitElement : unitElements)
							{
								selectDirection.selectElement(unitElement);
							}
						}
						else
						{
							for (int i = 0; i < selectTargetIndexes.size(); i++)
							{
								int index = selectTargetIndexes.get(i).intValue();
								if (index >= 0 && index < unitElements.size())
								{
									DrUnitElement element = unitElements.get(index);
									selectDirection.selectElement(element);
								}
								else DrUtLogger.error(6, null);
							}
						}

						// コマンドとして実行する
						DrCommand selectCommand = new DrCommand(m_context);
						selectCommand.setDirection(selectDirection);
						m_context.commandManager().executeCommand(selectCommand, DrCommandExecutionType.NORMAL);
					}
				}
			});
		}
	}
	
	/**
	 * Builds stroke information from a stroke element; returns null for a null element or an
	 * unknown pen type.
	 */
	private NtStrokeInfo createStrokeInfoFromStrokeElement(DrStrokeElement element)
	{
		NtStrokeInfo strokeInformation = null;

		if (element != null)
		{
			DrStPenStyle drPenStyle = element.penStyle();
			NtPenStyle penStyleInformation = new NtPenStyle();
			penStyleInformation.setPenId(DrUtIdGenerator.stringFromId(drPenStyle.uid()));
			penStyleInformation.setLineWidth(drPenStyle.lineWidth());
			penStyleInformation.setLineAlpha(drPenStyle.lineAlpha());
			// Each pen type is written with its own type name and ink type strings; unknown
			// calligraphic or fountain ink types fall back to "standard" after logging.
			switch (drPenStyle.penType())
			{
				case SIMPLE:
				{
					DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)drPenStyle;
					penStyleInformation.setType("standard");
					if (simplePenStyle.lineDash() != null)
					{
						penStyleInformation.setLineDash(simplePenStyle.getLineDashAsList());
					}
					penStyleInformation.setInkType("standard");
					penStyleInformation.setInkColors(IOSUtil.listWithObjects(simplePenStyle.lineColor()));
					break;
				}
				case CALLIGRAPHIC:
				{
					DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)drPenStyle;
					penStyleInformation.setType("calligraphy");
					penStyleInformation.setPenAngle(calligraphicPenStyle.penAngle());
					penStyleInformation.setPenRate(calligraphicPenStyle.penRate());
					switch (calligraphicPenStyle.inkType())
					{
						case STANDARD:
							penStyleInformation.setInkType("standard");
							break;
						case GRADATION:
							penStyleInformation.setInkType("gradation");
							break;
						case TWO_COLORS:
							penStyleInformation.setInkType("2colors");
							break;
						default:
							DrUtLogger.error(0, null);
							penStyleInformation.setInkType("standard");
							break;
					}
					penStyleInformation.setInkColors(calligraphicPenStyle.inkColors());
					break;
				}
				case FOUNTAIN:
				{
					DrStFountainPenStyle fountainPenStyle = (DrStFountainPenStyle)drPenStyle;
					penStyleInformation.setType("fountainpen");
					switch (fountainPenStyle.inkType())
					{
						case STANDARD:
							penStyleInformation.setInkType("standard");
							break;
						case GRADATION:
							penStyleInformation.setInkType("gradation");
							break;
						case TWO_COLORS:
							penStyleInformation.setInkType("2colors");
							break;
						default:
							DrUtLogger.error(1, null);
							penStyleInformation.setInkType("standard");
							break;
					}                                                                                         
					penStyleInformation.setInkColors(fountainPenStyle.inkColors());
					penStyleInformation.setTrans(fountainPenStyle.trans());
					penStyleInformation.setBeginStay(fountainPenStyle.beginStay());
					penStyleInformation.setBeginStayRate(fountainPenStyle.beginStayRate());
					penStyleInformation.setBeginStayDelta(fountainPenStyle.beginStayDelta());
					penStyleInformation.setBeginRun(fountainPenStyle.beginRun());
					penStyleInformation.setBeginRunRate(fountainPenStyle.beginRunRate());
					penStyleInformation.setBeginRunDelta(fountainPenStyle.beginRunDelta());
					penStyleInformation.setEndStay(fountainPenStyle.endStay());
					penStyleInformation.setEndStayRate(fountainPenStyle.endStayRate());
					penStyleInformation.setEndStayDelta(fountainPenStyle.endStayDelta());
					penStyleInformation.setEndRun(fountainPenStyle.endRun());
					penStyleInformation.setEndRunRate(fountainPenStyle.endRunRate());
					penStyleInformation.setEndRunDelta(fountainPenStyle.endRunDelta());
					penStyleInformation.setTailStay(fountainPenStyle.tailStay());
					penStyleInformation.setTailStayRate(fountainPenStyle.tailStayRate());
					penStyleInformation.setTailStayDelta(fountainPenStyle.tailStayDelta());
					penStyleInformation.setTailRun(fountainPenStyle.tailRun());
					penStyleInformation.setTailRunRate(fountainPenStyle.tailRunRate());
					penStyleInformation.setTailRunDelta(fountainPenStyle.tailRunDelta());
					break;
				}
				default:
				{
					DrUtLogger.error(2, null);
					return strokeInformation;
				}
			}

			strokeInformation = new NtStrokeInfo();

			strokeInformation.setStrokeId(DrUtIdGenerator.stringFromId(element.uid()));
			strokeInformation.setStroke(DrAcPointArray.newPointArrayWithArray(element.points()));
			strokeInformation.setStrokePenStyle(penStyleInformation);
			strokeInformation.setStrokeStartIndex(element.startIndex());
			strokeInformation.setStrokeEndIndex(element.endIndex());
			strokeInformation.setBaseStrokeId(DrUtIdGenerator.stringFromId(element.baseStrokeId()));

			// Segment data is copied only for reduced, calligraphic and fountain strokes, and pen
			// attribute data only for fountain strokes; other stroke types leave both unset.
			switch (element.strokeType())
			{
				case REDUCED:
				{
					strokeInformation.segmentData = ((DrReducedStrokeElement)element).segmentData();
					break;
				}
				case CALLIGRAPHIC:
				{
					strokeInformation.segmentData = ((DrCalligraphicStrokeElement)element).segmentData();
					break;
				}
				case FOUNTAIN:
				{
					strokeInformation.segmentData = ((DrFountainStrokeElement)element).segmentData();
					strokeInformation.penAttrData = ((DrFountainStrokeElement)element).penAttrData();
					break;
				}
				default:
				{
					break;
				}
			}

			strokeInformation.setAuthorInfo(m_context.createAuthorInfoFromInformation(element.information()));
		}

		return strokeInformation;
	}

	private class DrUnUnitMode
	{
		DrUnAppMode appMode;
		DrUnAppPenType appPenType;
		DrUnAppLassoType appLassoType;
		boolean markerModeEnabled;
	}
	
	private enum MenuItem
	{
		Ignore,
		MoveToShareLayer,
		Cut,
		Copy,
		Paste,
		Remove,
		AddTextUnit,
		AddItem,
		AddShape,
		Group,
		UnGroup,
		BringToFront,
		SendToBack,
		SelectBelow,
		RegisterItem,
		ChangeStyle,
		ChangeShapeStyle,
		Order,
		ShowInformationView,
		CombineTextUnits,
		ConvertToFontTextUnit,
		ConvertToStrokeTextUnit,
	        UnitMenus
	}
	
	// アプリケーションモード
	private enum DrUnAppMode
	{
		NONE,
		PEN,
		LASSO,
		ERASER
	}

	// アプリケーションペンタイプ
	private enum DrUnAppPenType
	{
		NONE,
		SIMPLE,
		CALLIGRAPHIC,
		FOUNTAIN
	}

	// アプリケーション投げ縄選択モード
	private enum DrUnAppLassoType
	{
		NONE,
		NORMAL,
		INCLUSIVE
	}
}
