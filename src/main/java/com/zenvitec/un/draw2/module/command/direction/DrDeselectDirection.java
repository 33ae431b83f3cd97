/*
 * Collects which selections to remove and removes them through the selection manager when
 * executed. Requests name individual selections, touches whose selections should go, or all
 * selections at once. Asking for all clears the other two lists and causes later individual
 * requests to be ignored. Every removal call passes autoDestroySelection, which init_ sets to
 * true. Execution returns no reverse, and the direction is neither saved nor restored.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.HashSet;

/**
 * Removes selections.
 */
public class DrDeselectDirection extends DrDirection {
    //*********************************************************
    // public

    /**
     * Returns whether auto destroy selection.
     */
    public boolean autoDestroySelection() {
        return m_autoDestroySelection;
    }

    public void setAutoDestroySelection(boolean autoDestroySelection) {
        m_autoDestroySelection = autoDestroySelection;
    }

    /**
     * Prepare to remove the given selection.
     * @param selection - A selection.
     */
    public void removeSelection(DrSelection selection) {
        // Calling this after execution only logs error 0 and still records the selection; a null
        // selection is the only case that returns early.
        if (this.wasExecuted()) {
            DrUtLogger.error(0, null);
        }
        if (selection == null) {
            DrUtLogger.error(1, null);
            return;
        }
        if (!selection.isActive()) {
            DrUtLogger.error(2, null);
        }
        // Once every selection is being removed, individual requests are ignored because the
        // remove-all branch covers them.
        if (!m_removeAllSelections && !m_selections.contains(selection)) {
            m_selections.add(selection);
        }
    }

    /**
     * Prepare to remove the selections related to the given touch.
     * @param touch - A touch.
     */
    public void removeSelectionsForTouch(DrOvTouch touch) {
        if (this.wasExecuted()) {
            DrUtLogger.error(0, null);
        }
        if (touch == null) {
            DrUtLogger.error(1, null);
        }
        // As with selections, touch requests are ignored once remove-all is set.
        if (!m_removeAllSelections && !m_touches.contains(touch)) {
            m_touches.add(touch);
        }
    }

    /**
     * Prepare to remove all selections.
     */
    public void removeAllSelections() {
        if (this.wasExecuted()) {
            DrUtLogger.error(0, null);
        }
        // The flag never resets in this class. Clearing the lists discards earlier individual
        // requests that remove-all now covers.
        if (!m_removeAllSelections) {
            m_removeAllSelections = true;
            m_selections.clear();
            m_touches.clear();
        }
    }


    //*********************************************************
    // protected (override)

    @Override
    protected boolean init_() {
        m_selections = new HashSet<DrSelection>();
        m_touches = new HashSet<DrOvTouch>();
        m_removeAllSelections = false;
        // By default removed selections are destroyed, not merely detached.
        this.setAutoDestroySelection(true);
        return true;
    }

    @Override
    protected DrDirectionType type_() {
        return DrDirectionType.DESELECT;
    }

    @Override
    protected boolean hasReverse_() {
        return false;
    }

    @Override
    protected boolean canSave_() {
        return false;
    }

    @Override
    protected DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
        if (m_removeAllSelections) {
            // Remove-all replaces the per-touch and per-selection passes entirely.
            this.context().selectionManager().removeAllSelectionsWithDestroy(this.autoDestroySelection());
        } else {
            // Touches are processed before explicit selections.
            for (DrOvTouch touch : m_touches) {
                this.context().selectionManager().removeSelectionsForTouch(touch, this.autoDestroySelection());
            }

            for (DrSelection selection : m_selections) {
                // An explicit selection that is no longer active at execution time is skipped
                // instead of being passed to the manager.
                if (selection.isActive()) {
                    this.context().selectionManager().removeSelection(selection, this.autoDestroySelection());
                }
            }
        }
        // No reverse is ever produced, whatever createReverseDirection asks, which matches
        // hasReverse_ returning false.
        return null;
    }

    @Override
    protected boolean restoreFromModel_(IModel model) {
        return false;
    }

    @Override
    protected boolean saveToModel_(IModel model) {
        return false;
    }

    @Override
    protected void destroy_() {
        if (m_selections != null) {
            m_selections.clear();
            m_selections = null;
        }
        if (m_touches != null) {
            m_touches.clear();
            m_touches = null;
        }
    }


    //*********************************************************
    // private

    private HashSet<DrSelection> m_selections;
    private HashSet<DrOvTouch> m_touches;
    private boolean m_removeAllSelections;
    private boolean m_autoDestroySelection;
}
