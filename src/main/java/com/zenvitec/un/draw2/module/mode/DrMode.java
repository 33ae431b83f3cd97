/*
 * Routes each touch's events, keyed by the touch uid, to interactions registered per process slot.
 * For every uid, an EnumMap holds one interaction per Process slot plus a _CURRENT_INTERACTION
 * slot naming the interaction that currently receives that touch's events. Interactions must be
 * registered with setInteractionForTouch before the touch's events reach handleTouch, which
 * dispatches on the touch type. BEGAN chooses the select or the touch interaction depending on
 * whether the selection manager reports selections for the touch. LONG_PRESSED may cancel the
 * current interaction and switch to long-press variants, and ENDED or CANCELED clears the current
 * slot. Map access is synchronized on the SparseArray, and after destroy the other public methods
 * only log an error.
 */
package com.zenvitec.un.draw2.module.mode;

import android.util.SparseArray;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

public class DrMode
{
    /**
     * The context is kept only for selection lookups; per-touch maps are created lazily on first
     * registration.
     */
    public DrMode(DrModuleContext context) {
        // Self
        m_context = context;
        
        // Interaction Map
        m_interactionMap = new SparseArray<EnumMap<DrMode.Process, DrInteraction>>();
    }
    
    
    // --------------------------------------------------------
    // Finalize
    
    /** Finalize - Destroys if not destroyed yet **/
    @Override
    protected void finalize() throws Throwable
    {
        // If destroy was never called, finalization destroys the registered interactions.
        try {
            if (m_closed == false) {
                destroy();
            }
        } finally {
            super.finalize();
        }
    }
    
    
    // --------------------------------------------------------
    // Public method
    
    /** Interaction
       @warning     If already have current interaction, this is an error.
     */
    public void  setInteractionForTouch(DrOvTouch touch, DrInteraction interaction, Process proc) {
        // Each rejected call logs its own code and leaves the map unchanged; NONE is not a valid
        // slot.
        do {
            if (m_closed) {
                DrUtLogger.error(0, null);
                break;
            }
            if (touch == null) {
                DrUtLogger.error(1, null);
                break;
            }
            if (proc == Process.NONE) {
                DrUtLogger.error(2, null);
                break;
            }
            
            // an active interaction can not be set
            if (interaction != null) {
                if (interaction.isActive()) {
                    DrUtLogger.error(3, null);
                    break;
                }
            }
            
            synchronized (m_interactionMap) {
                EnumMap<Process, DrInteraction> interactions = null;
                
                // initialize interactionMap for touch
                int touchUid = touch.uid();
                interactions = m_interactionMap.get(touchUid);
                // The first registration for a uid creates a map with every slot present and set
                // to null.
                if (interactions == null) {
                    interactions = new EnumMap<Process, DrInteraction>(Process.class);
                    interactions.put(Process.NORMAL_TOUCH,  null);
                    interactions.put(Process.NORMAL_SELECT, null);
                    interactions.put(Process.LONG_PRESS, null);
                    interactions.put(Process.LONG_PRESS_TOUCH, null);
                    interactions.put(Process.LONG_PRESS_SELECT, null);
                    interactions.put(Process._CURRENT_INTERACTION, null);
                    
                    m_interactionMap.put(touchUid, interactions);
                }
                
                // already exists?
                if (interactions.get(Process._CURRENT_INTERACTION) != null) {
                    DrUtLogger.error(5, null);
                    break;
                }
                
                // A later call for the same slot replaces the earlier interaction, and passing
                // null empties the slot.
                interactions.put(proc, interaction);
            }
            
        } while (false);
    }
    
    
    /** Interaction */
    public DrInteraction getInteractionForTouch(DrOvTouch touch, Process proc) {
        DrInteraction ret = null;
        
        do {
            if (m_closed) {
                DrUtLogger.error(0, null);
                break;
            }
            if (touch == null) {
                DrUtLogger.error(1, null);
                break;
            }
            if (proc == Process.NONE) {
                DrUtLogger.error(2, null);
                break;
            }
            
            synchronized (m_interactionMap) {
                EnumMap<Process, DrInteraction> interactions = null;
                
                int touchUid = touch.uid();
                // A uid that was never registered yields null without logging.
                interactions = m_interactionMap.get(touchUid);
                if (interactions == null) {
                    break;
                }
                
                ret = interactions.get(proc);
            }
            
        } while (false);
        
        return ret;
    }
    
    
    /** Handle Touch :public main execution of the class */
    public void handleTouch(DrOvTouch touch) {
        do {
            if (m_closed) {
                DrUtLogger.error(0, null);
                break;
            }
            if (touch == null) {
                DrUtLogger.error(1, null);
                break;
            }
            
            // interactionMap should have interactions for touch by setInteractionForTouch:
            // if not, error returned.
            EnumMap<Process, DrInteraction> interactions = null;
            synchronized (m_interactionMap) {
                interactions = m_interactionMap.get(touch.uid());
            }
            // Events for a touch with no registered map are logged and dropped.
            if (interactions == null) {
                DrUtLogger.error(2, null);
                break;
            }
            
            // Touch types not listed are ignored.
            switch (touch.type()) {
            case BEGAN:
                beginInteractionWithTouch(touch, touch.uid(), interactions);
                break;
            case MOVED:
                moveInteractionWithTouch(touch, touch.uid(), interactions);
                break;
            case LONG_PRESSED:
                longPressInteractionWithTouch(touch, touch.uid(), interactions);
                break;
            case ENDED:
            case CANCELED:
                endInteractionWithTouch(touch, touch.uid(), interactions);
                break;
            default:
                break;
            }
            
        } while (false);
    }
    
    
    public DrInteraction getCurrentInteractionForTouch(DrOvTouch touch) {
        DrInteraction ret = null;
        
        do {
            if (m_closed) {
                DrUtLogger.error(0, null);
                break;
            }
            if (touch == null) {
                DrUtLogger.error(1, null);
                break;
            }
            
            EnumMap<Process, DrInteraction> interactions = null;
            synchronized (m_interactionMap) {
                interactions = m_interactionMap.get(touch.uid());
            }
            // An unknown touch returns null silently, while a known touch with no active gesture
            // returns null and logs code 2.
            if (interactions == null) {  // touch not exists in interactionMap.
                break;
            }
            
            ret = interactions.get(Process._CURRENT_INTERACTION);
            if (ret == null) {    // interaction not exists now.
                DrUtLogger.error(2, null);
                break;
            }
            
        } while (false);
        
        return ret;
    }
    
    
    /** Destroy */
    public void destroy() {
        // Destroy properties
        m_closed = true;
        
        // Release iVars
        m_context = null;
        
        // Only the range NORMAL_TOUCH through LONG_PRESS_SELECT is destroyed. _CURRENT_INTERACTION
        // is left out because it only ever holds an interaction taken from one of those slots.
        if (m_interactionMap != null) {
            synchronized (m_interactionMap) {
                int count = m_interactionMap.size();
                for (int i = 0; i < count; i++) {
                    EnumMap<Process, DrInteraction> interactions = m_interactionMap.valueAt(i);
                    for (DrMode.Process process : EnumSet.range(Process.NORMAL_TOUCH, Process.LONG_PRESS_SELECT))
                    {
                        DrInteraction interaction = interactions.get(process);
                        if (interaction != null) {
                            interaction.destroy();
                        }
                    }
                    interactions.clear();
                }
            }
            m_interactionMap.clear();
            m_interactionMap = null;
        }
    }
    
    
    /**
     * The declaration order matters, because destroy walks EnumSet.range from NORMAL_TOUCH to
     * LONG_PRESS_SELECT by ordinal.
     */
    public static enum Process {
        NONE,
        NORMAL_TOUCH,
        NORMAL_SELECT,
        LONG_PRESS,
        LONG_PRESS_TOUCH,
        LONG_PRESS_SELECT,
        _CURRENT_INTERACTION      // *** internally used constant
    }
    
    
    // --------------------------------------------------------
    // Private method
    
    private void beginInteractionWithTouch(DrOvTouch touch, int touchUid, EnumMap<Process, DrInteraction> interactions) {
        do {
            // interaction already exists?
            if (interactions.get(Process._CURRENT_INTERACTION) != null) {
                DrUtLogger.error(0, null);
                break;
            }
            // LongPressed
            if (touch.longPressed()) {
                DrUtLogger.error(1, null);
                break;
            }
            
            // * select or touch?
            DrInteraction interaction = null;
            
            // select has set?
            List<DrSelection> selections = m_context.selectionManager().getSelectionsForTouch(touch);
            // The select interaction is preferred when the touch has selections; the code falls
            // back to NORMAL_TOUCH when there are no selections or no select interaction is
            // registered.
            if (selections != null && selections.size() > 0) {
                interaction = interactions.get(Process.NORMAL_SELECT);
            }
            // if no interaction, try touch
            if (interaction == null) {
                interaction = interactions.get(Process.NORMAL_TOUCH);
            }
            if (interaction == null) {
                DrUtLogger.error(2, null);
                break;
            }
            
            // handle touch
            interaction.handleTouch(touch);
            
            // mark active and keep as current interaction
            interaction.setIsActive(true);
            // The interaction receives the BEGAN event before it is marked active and stored as
            // current.
            interactions.put(Process._CURRENT_INTERACTION, interaction);
            
        } while (false);
    }
    
    private void moveInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> interactions) {
        do {
            // current interaction exists?
            DrInteraction interaction = interactions.get(Process._CURRENT_INTERACTION);
            // MOVED events arriving without a current interaction are logged and dropped.
            if (interaction == null) {
                DrUtLogger.error(0, null);
                break;
            }
            
            // handle touch
            interaction.handleTouch(touch);
        } while (false);
    }
    
    void longPressInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> interactions) {
        do {
            // current interaction exists?
            DrInteraction current = interactions.get(Process._CURRENT_INTERACTION);
            if (current == null) {
                DrUtLogger.error(0, null);
                break;
            }
            
            // cancel current interaction?
            DrInteraction cancel = interactions.get(Process.LONG_PRESS);
            // With a LONG_PRESS interaction registered, the current one receives a CANCELED event
            // and is deactivated. The LONG_PRESS one receives the LONG_PRESSED event but is not
            // made current. The touch type is rewritten for each call and restored afterwards.
            if (cancel != null) {
                // CANCELED
                touch.setType(DrOvTouch.Type.CANCELED);
                current.handleTouch(touch);
                current.setIsActive(false);
                
                touch.setType(DrOvTouch.Type.LONG_PRESSED);
                cancel.handleTouch(touch);
            }
            
            // * next interaction: from selected or from touch
            DrInteraction next = null;
            
            // The next interaction is LONG_PRESS_SELECT, then NORMAL_SELECT when the touch has
            // selections; failing that, LONG_PRESS_TOUCH, then NORMAL_TOUCH.
            List<DrSelection> selections = m_context.selectionManager().getSelectionsForTouch(touch);
            if (selections != null && selections.size() > 0) {
                next = interactions.get(Process.LONG_PRESS_SELECT);
                if (next == null) {
                    next = interactions.get(Process.NORMAL_SELECT);
                }
            }
            if (next == null) {
                next = interactions.get(Process.LONG_PRESS_TOUCH);
                if (next == null) {
                    next = interactions.get(Process.NORMAL_TOUCH);
                }
            }
            
            // After a cancel, the next interaction is always restarted with BEGAN, even if it is
            // the same object as the one just canceled.
            if (cancel != null) {
                touch.setType(DrOvTouch.Type.BEGAN);
                next.handleTouch(touch);                // it may be canceled soon.
                next.setIsActive(true);
                
                touch.setType(DrOvTouch.Type.LONG_PRESSED);
                interactions.put(Process._CURRENT_INTERACTION, next);
                
            } else if (current != next) {
                // change interaction
                touch.setType(DrOvTouch.Type.CANCELED);
                // This branch runs only without a LONG_PRESS interaction and only when the chosen
                // interaction differs from the current one. When they are the same, no handler
                // receives this LONG_PRESSED event.
                current.handleTouch(touch);
                current.setIsActive(false);
                
                touch.setType(DrOvTouch.Type.BEGAN);
                next.handleTouch(touch);                    // it may be canceled soon.
                next.setIsActive(true);
                
                // The original LONG_PRESSED type is restored so that the caller sees the touch
                // unchanged.
                touch.setType(DrOvTouch.Type.LONG_PRESSED);
                interactions.put(Process._CURRENT_INTERACTION, next);
            }
            
        } while (false);
    }
    
    /**
     * The final event is forwarded first, then the interaction is deactivated and the current slot
     * is cleared. Clearing the slot allows a new BEGAN and new registrations for this uid.
     */
    private void endInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> interactions) {
        do {
            // current interaction exists?
            DrInteraction interaction = interactions.get(Process._CURRENT_INTERACTION);
            if (interaction == null) {
                DrUtLogger.error(0, null);
                break;
            }
            
            // handle touch
            interaction.handleTouch(touch);
            
            // deactivate
            interaction.setIsActive(false);
            
            // put null
            interactions.put(Process._CURRENT_INTERACTION, null);
        } while (false);
    }
    
    // --------------------------------------------------------
    // private property
    
    private DrModuleContext m_context;
    /**
     * Maps are keyed by touch uid and are only removed in destroy; nothing in this class drops one
     * when a touch ends.
     */
    private SparseArray<EnumMap<DrMode.Process, DrInteraction>> m_interactionMap;
    
    
    /**
     * Starts false and is set by destroy; every public method other than destroy checks it first.
     */
    private boolean m_closed;
}
