/*
 * Reacts only to long presses. Each press shows a shrinking circle effect, gives haptic feedback,
 * and then either keeps, replaces or creates a selection. If selections for the touch exist, the
 * rubber band layer is probed with the press, treated as a touch start while this object
 * temporarily owns their bands. If no band takes the press, those selections are removed and the
 * topmost unselected element under the press is selected instead. When
 * m_hideRubberBandHandlesOfNewSelection is set, the handles of that new selection are hidden.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.view.HapticFeedbackConstants;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandAction;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandOwner;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.List;
import java.util.Set;

public class DrLongPressInteraction implements DrInteraction, DrOvRubberBandOwner
{
    private boolean         m_isActive;
    private DrModuleContext m_context;
    /**
     * When true, handles and extra handles of a selection made by selectNewByTouch are hidden
     * right after its select command runs.
     */
    private boolean         m_hideRubberBandHandlesOfNewSelection = false;

    public DrLongPressInteraction(DrModuleContext context)
    {
        super();
        m_context = context;
    }

    public boolean hideRubberBandHandlesOfNewSelection()
    {
        return m_hideRubberBandHandlesOfNewSelection;
    }

    public void setHideRubberBandHandlesOfNewSelection(boolean isOn)
    {
        m_hideRubberBandHandlesOfNewSelection = isOn;
    }

    // --- DrInteraction ---

    @Override
    public DrInteraction.Type type()
    {
        return DrInteraction.Type.LONG_PRESS;
    }

    @Override
    public void handleTouch(DrOvTouch touch)
    {
        // A null touch is logged and ignored.
        if (touch == null)
        {
            DrUtLogger.error(0, null);
            return;
        }

        switch (touch.type())
        {
        // Only LONG_PRESSED does anything; every other touch type is ignored.
        case BEGAN:
            break;

        case MOVED:
            break;

        case ENDED:
            break;

        case CANCELED:
            break;

        case LONG_PRESSED:
            longPressTouch(touch);
            break;

        default:
            break;
        }
    }

    @Override
    public void destroy()
    {
        // Drops only the context; this interaction holds no drawers or search state of its own.
        m_context = null;
    }

    @Override
    public boolean isActive()
    {
        return m_isActive;
    }

    @Override
    public void setIsActive(boolean value)
    {
        m_isActive = value;
    }

    // --- DrOvRubberBandOwner ---

    @Override
    public void receiveAction(DrOvRubberBandAction action)
    {
        // nothing to do
    }

    /**
     * During the probe, extra handle moves are accepted unchanged and rubber band actions are
     * ignored.
     */
    @Override
    public PointF getPermittedPointForExtraHandle(DrOvRubberBandHandle handle, PointF requiredPoint)
    {
        return requiredPoint;
    }

    /**
     * Every touch is allowed, so the rubber band layer can test the press against the existing
     * bands.
     */
    @Override
    public boolean checkPermissionToTouch(DrOvTouch touch)
    {
        return true;
    }

    // --- action ---

    private void longPressTouch(DrOvTouch touch)
    {
        // effect longPressEffectCircleRadius

        DrOvEffectLayer effectLayer = (DrOvEffectLayer)touch.overlay().layerWithId(m_context.effectLayerId());
        // The effect plays at the press point converted from canvas to overlay coordinates, and is
        // skipped when there is no effect layer.
        if (effectLayer != null)
        {
            PointF centerPoint = effectLayer.overlay().overlayPointFromCanvasPoint(touch.point());

            effectLayer.shrinkCircle(centerPoint, m_context.settings().longPressEffectCircleRadius, m_context.defaultLongPressEffectStyle(),
                    m_context.settings().longPressEffectDuration);
        }

        // haptic feedback
        touch.overlay().getViewport().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        List<DrSelection> selectionsForTouch = m_context.selectionManager().getSelectionsForTouch(touch);

        // With nothing selected for this touch, the press directly picks a new element.
        if ((selectionsForTouch == null) || (selectionsForTouch.size() == 0))
        {
            selectNewByTouch(touch);
        }
        else
        {
            if (touch.overlay() == null)
            {
                DrUtLogger.error(0, null);
                selectNewByTouch(touch);
            }
            else
            {
                DrOvRubberBandLayer rubberBandLayer = (DrOvRubberBandLayer)touch.overlay().layerWithId(m_context.rubberBandLayerId());
                // A missing overlay or rubber band layer is logged and handled as if nothing were
                // selected.
                if (rubberBandLayer == null)
                {
                    DrUtLogger.error(1, null);
                    selectNewByTouch(touch);
                }
                else
                {
                    // set this as rubberBand owner while the rubber band layer handles the touch

                    for (DrSelection selection : selectionsForTouch)
                    {
                        if (selection.rubberBand() != null)
                        {
                            selection.rubberBand().setOwner(this);
                        }
                        else
                        {
                            DrUtLogger.error(2, null);
                        }
                    }

                    // select

                    touch.setType(DrOvTouch.Type.BEGAN);
                    DrOvRubberBand rubberBand = rubberBandLayer.handleTouch(touch);
                    touch.setType(DrOvTouch.Type.LONG_PRESSED);

                    // Ownership is handed back and the layer's touch is cancelled, so the probe
                    // leaves no drag in progress.
                    for (DrSelection selection : selectionsForTouch)
                    {
                        if (selection.rubberBand() != null)
                        {
                            selection.rubberBand().setOwner(null);
                        }
                    }

                    rubberBandLayer.cancelTouch(touch);

                    // A null band means the press missed every selected band: the selections for
                    // this touch are removed through a command, and then a new element is picked.
                    // A non-null band leaves the selection as it is.
                    if (rubberBand == null)
                    {
                        // remove selection

                        DrDeselectDirection deselectDirection = new DrDeselectDirection();
                        deselectDirection = (DrDeselectDirection)deselectDirection.initWithContext(m_context);
                        deselectDirection.removeSelectionsForTouch(touch);

                        DrCommand command = new DrCommand(m_context);
                        command.setDirection(deselectDirection);

                        m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);

                        // select

                        selectNewByTouch(touch);
                    }
                }
            }
        }
    }

    private void selectNewByTouch(DrOvTouch touch)
    {
        // hitTest

        Set<DrUtId> elementIds = m_context.hitTestAtPoint(touch.point(), null);
        // No hit leaves everything unchanged.
        if ((elementIds == null) || (elementIds.size() == 0))
        {
            // do nothing
            return;
        }

        // elements

        List<DrElement> elements = m_context.elementManager().getSortedElementsByAscending(false, elementIds);
        if ((elements == null) || (elements.size() == 0))
        {
            // do nothing
            return;
        }

        // select one

        DrElement firstNeedElement = null;
        // Takes the first element, in the order from getSortedElementsByAscending(false, ...),
        // that is not already in a selection. If every hit element is selected, nothing happens.
        for (DrElement element : elements)
        {
            if (m_context.selectionManager().getSelectionContainsElement(element) == null)
            {
                firstNeedElement = element;
                break;
            }
        }

        if (firstNeedElement != null)
        {
            // perform command direction

            DrSelectDirection direction = new DrSelectDirection();
            direction = (DrSelectDirection)direction.initWithContext(m_context);

            direction.setOverlay(touch.overlay());
            direction.setTouch(touch);
            // Unlike a lasso, this selection records the press position.
            direction.setTouchPosition(touch.point());

            direction.selectElement(firstNeedElement);

            // command

            DrCommand command = new DrCommand(m_context);
            command.setDirection(direction);
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);

            // hide

            if (hideRubberBandHandlesOfNewSelection())
            {
                // The last selection returned for the touch is taken to be the one just created.
                List<DrSelection> newSelections = m_context.selectionManager().getSelectionsForTouch(touch);
                if ((newSelections == null) || (newSelections.size() == 0))
                {
                    DrUtLogger.error(0, null);
                }
                else
                {
                    DrSelection newSelection = newSelections.get(newSelections.size() - 1);

                    if (newSelection.rubberBand() != null)
                    {
                        newSelection.rubberBand().setHandleVisibility(false);
                        newSelection.rubberBand().setExtraHandleVisibility(false);
                    }
                    else
                    {
                        DrUtLogger.error(1, null);
                    }
                }
            }
        }
    }
}
