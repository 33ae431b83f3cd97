package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * <p>An operation which is notified to the view and persisted in the model.</p>
 */
@SuppressWarnings("unchecked")
public class DrDirection {
    //*********************************************************
    // public

    /**
     * Initializes this direction with the given module context. Returns null if the initialization fails.
     * @param context - A module context.
     */
    public <T extends DrDirection> T initWithContext(DrModuleContext context) {
        // Returns this cast to the caller's subtype so construction and initialization chain in
        // one expression; null signals init_ failure.
        T instance = (T) this;
        m_context = context;
        // New directions take the context's current version; restoreFromModel overwrites it with
        // the stored one.
        m_version = context.directionVersion();
        instance.setBySelf(true);
        instance.setExecutionType(DrCommandExecutionType.NONE);
        instance.setIsReversal(false);
        if (!init_()) {
            DrUtLogger.error(0, null);
            instance = null;
        }
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        // Finalization destroys an unclosed direction as a fallback; destroy is idempotent through
        // m_closed.
        try {
            if (!m_closed) {
                this.destroy();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns the module context, or null if this direction is closed.
     */
    public DrModuleContext context() {
        DrModuleContext context = null;
        // After destroy the context is null and accessing it only logs an error.
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            context = m_context;
        }
        return context;
    }

    /**
     * Returns the type of this direction.
     */
    public DrDirectionType type() {
        if (m_closed) {
            DrUtLogger.error(0, null);
        }
        return type_();
    }

    /**
     * Returns the serialization version of this direction.
     */
    public int version() {
        if (m_closed) {
            DrUtLogger.error(0, null);
        }
        return m_version;
    }

    /**
     * Returns whether there is a direction to revert the executed operation.
     */
    public boolean hasReverse() {
        boolean result = false;
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            result = hasReverse_();
        }
        return result;
    }

    /**
     * Returns whether this direction can be saved.
     */
    public boolean canSave() {
        boolean result = false;
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            result = canSave_();
        }
        return result;
    }

    /**
     * Returns whether this operation has modified the contents of the model.
     */
    public boolean modifiedModel() {
        return m_modifiedModel;
    }

    /**
     * Sets the modifiation state of the model to the given <i>value</i>.
     */
    public void setModifiedModel(boolean value) {
        m_modifiedModel = value;
    }

    /**
     * Returns whether this operation has modified the appearance of the model.
     */
    public boolean modifiedCanvas() {
        return m_modifiedCanvas;
    }

    /**
     * Sets the modifiation state of the canvas to the given <i>value</i>.
     */
    public void setModifiedCanvas(boolean value) {
        m_modifiedCanvas = value;
    }

    /**
     * Returns whether this operation was done by self or collaborators.
     */
    public boolean bySelf() {
        return m_bySelf;
    }

    /**
     * Sets self to the given <i>value</i>.
     */
    public void setBySelf(boolean value) {
        m_bySelf = value;
    }

    /**
     * <p>Executes this direction and get the reversal direction if required. This method can be called once only.
     * Derived classes implement <code>executeAndCreateReverseDirection_</code>.</p>
     * @param createReverseDirection - Whether to create reversal direction.
     */
    public DrDirection executeAndCreateReverseDirection(boolean createReverseDirection) {
        DrDirection reverse = null;
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_executed) {
            DrUtLogger.error(1, null);
        } else {
            // Marked executed before the subclass runs so the once-only rule holds even if the
            // subclass re-enters.
            m_executed = true;
            reverse = executeAndCreateReverseDirection_(createReverseDirection);
        }
        return reverse;
    }

    /**
     * Restores the operation data from the given <i>model</i>.
     * @param model - A model object.
     */
    public boolean restoreFromModel(IModel model) {
        boolean result = false;
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_executed) {
            DrUtLogger.error(1, null);
        } else if (model == null) {
            DrUtLogger.error(2, null);
        } else if (!this.checkDirectionModel(model)) {
            DrUtLogger.error(3, null);
        } else if (this.getTypeFromModel(model) != type_()) {
            DrUtLogger.error(4, null);
        } else {
            // Version and collaboration id are restored before the subclass data so
            // restoreFromModel_ can rely on them.
            m_version = getVersionFromModel(model);
            this.setCollaborationId(getCollaborationIdFromModel(model));
            result = restoreFromModel_(model);
        }

        return result;
    }

    /**
     * Stores the operation data to the given <i>model</i>.
     * @param model - A model object.
     */
    public boolean saveToModel(IModel model) {
        boolean result = false;
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (model == null) {
            DrUtLogger.error(1, null);
        } else if (!this.checkDirectionModel(model)) {
            DrUtLogger.error(2, null);
        } else {
            // Type and version are written here; the collaboration id is written only through
            // saveCollaborationIdToModel.
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_TYPE, type_(), model); 
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_VERSION, m_version, model); 
            result = saveToModel_(model);
        }
        return result;
    }

    /**
     * Releases the resources of this direction. Also called on finalization if not yet closed.
     */
    public void destroy() {
        if (!m_closed)
        {
            // Set first so a repeated or finalizer call does nothing.
            m_closed = true;

            // Subclass cleanup runs before the context is cleared.
            destroy_();
            m_context = null;

            this.setCollaborationId(null);
        }
    }


    //*********************************************************
    // protected (override)

    /**
     * Implement in derived class if needed.
     */
    boolean init_() {
        return true;
    }

    /**
     * Implement in derived class if needed.
     */
    DrDirectionType type_() {
        return DrDirectionType.NONE;
    }

    /**
     * Implement in derived class if needed.
     */
    boolean hasReverse_() {
        return false;
    }

    /**
     * Implement in derived class if needed.
     */
    boolean canSave_() {
        return false;
    }

    /**
     * Implement in derived class if needed.
     */
    DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
        return null;
    }

    /**
     * Implement in derived class if needed.
     */
    boolean restoreFromModel_(IModel model) {
        return true;
    }

    /**
     * Implement in derived class if needed.
     */
    boolean saveToModel_(IModel model) {
        return true;
    }

    /**
     * Implement in derived class if needed.
     */
    void destroy_() {}


    //*********************************************************
    // protected

    //---------------------------------------------------------
    // Direction Model Property Keys
    protected final static String MODEL_TYPE = "D";
    protected final static String MODEL_PROPERTY_TYPE = "T";
    protected final static String MODEL_PROPERTY_COLLABORATION_ID = "C";
    private final static String MODEL_PROPERTY_VERSION = "V";
    protected final static String MODEL_PROPERTY_ADDITIONAL_DATA = "A";


    //*********************************************************
    // public

    public DrCommandExecutionType executionType() {
        return m_executionType;
    }
    public void setExecutionType(DrCommandExecutionType value) {
        m_executionType = value;
    }
    private DrCommandExecutionType m_executionType;

    public boolean isReversal() {
        return m_isReversal;
    }
    public void setIsReversal(boolean value) {
        m_isReversal = value;
    }
    private boolean m_isReversal;

    public DrUtId collaborationId() {
        return m_collaborationId;
    }
    public void setCollaborationId(DrUtId value) {
        m_collaborationId = value;
    }
    private DrUtId m_collaborationId;

    public boolean wasExecuted() {
        return m_executed;
    }

    /**
     * Called before the given <i>model</i> is sent. Overriding methods must call super.
     * @param model - A model object.
     */
    @OverridingMethodsMustInvokeSuper
    public void beforeSendModel(IModel model) {}

    /**
     * Called after the given <i>model</i> is sent. Overriding methods must call super.
     * @param model - A model object.
     */
    @OverridingMethodsMustInvokeSuper
    public void afterSendModel(IModel model) {}


    //*********************************************************
    // public (static)

    /**
     * Checks whether the given <i>model</i> has data to restore a DrDirection.
     * @param model - A model object.
     */
    public static boolean checkDirectionModel(IModel model) {
        return MODEL_TYPE.equals(DrAcModel.type(model));
    }

    /**
     * Gets the direction type property from the given <i>model</i>.
     * @param model - A model object.
     */
    public static DrDirectionType getTypeFromModel(IModel model) {
        DrDirectionType type = model == null? DrDirectionType.NONE:
            DrAcModel.intPropertyForName(
                MODEL_PROPERTY_TYPE, DrDirectionType.NONE, model);
        return type;
    }

    /**
     * Gets the version property from the given <i>model</i>.
     * @param model - A model object.
     */
    public static int getVersionFromModel(IModel model) {
        // A missing version property reads as 1, while a null model gives 0.
        return model == null? 0:
            DrAcModel.intPropertyForName(
                MODEL_PROPERTY_VERSION, 1, model);
    }

    /**
     * Gets the collaboration identifier property from the given <i>model</i>.
     * @param model - A model object.
     */
    public static DrUtId getCollaborationIdFromModel(IModel model) {
        DrUtId collaborationId = model == null? null:
            DrAcModel.idForName(MODEL_PROPERTY_COLLABORATION_ID, model);
        return collaborationId;
    }

    /**
     * Gets the additional data property from the given <i>model</i>.
     * @param model - A model object.
     */
    public static IModel getAdditionalDataFromModel(IModel model) {
        IModel additionalData = model == null? null:
            DrAcModel.modelPropertyForName(MODEL_PROPERTY_ADDITIONAL_DATA, model);
        return additionalData;
    }

    /**
     * Sets the collaboration identifier property into the given <i>model</i>.
     * @param model - A model object.
     */
    public static void saveCollaborationIdToModel(IModel model, DrUtId collaborationId) {
        if (model != null) {
            if (collaborationId != null) {
                DrAcModel.setIdForName(MODEL_PROPERTY_COLLABORATION_ID, collaborationId, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_ID, model);
            }
        }
    }

    /**
     * Sets the additional data property into the given <i>model</i>.
     * @param model - A model object.
     */
    public static void saveAdditionalDataToModel(IModel model, IModel additionalData) {
        if (model != null) {
            if (additionalData != null) {
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ADDITIONAL_DATA, additionalData, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ADDITIONAL_DATA, model);
            }
        }
    }

    /**
     * <p>Creates a direction model object with type "D".</p>
     * @param family - An optional family of the model.
     */
    public static IModel newEmptyDirectionModelWithFamily(IModel family) {
        IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);

        if (model == null) {
            DrUtLogger.error(0, null);
        }
        return model;
    }

    /**
     * Creates a direction from the given <i>model</i>.
     * @param model - A model which must have DrDirection data.
     * @param context - A module context which will be set to the created direction.
     */
    public static DrDirection restoreDirectionFromModel(IModel model, DrModuleContext context) {
        DrDirection direction = null;
        // Logs and returns null when the model is not of type "D".
        if (!DrDirection.checkDirectionModel(model)) {
            DrUtLogger.error(-1, null);
        } else {
            DrDirectionType type = DrDirection.getTypeFromModel(model);
            // SELECT and DESELECT have no case here and fall through to null, so they are never
            // restored from a model.
            switch (type) {
            case ADD_REMOVE:
                direction = (new DrAddRemoveDirection()).initWithContext(context);
                break;
            case GROUP:
                direction = (new DrGroupDirection()).initWithContext(context);
                break;
            case TRANSLATE:
                direction = (new DrTranslateDirection()).initWithContext(context);
                break;
            case RESIZE:
                direction = (new DrResizeDirection()).initWithContext(context);
                break;
            case SCALE:
                direction = (new DrScaleDirection()).initWithContext(context);
                break;
            case ROTATE:
                direction = (new DrRotateDirection()).initWithContext(context);
                break;
            case SET_VARIATION:
                direction = (new DrSetVariationDirection()).initWithContext(context);
                break;
            case SET_EXTRA_HANDLE_VARIATION:
                direction = (new DrSetExtraHandleVariationDirection()).initWithContext(context);
                break;
            case ERASE:
                direction = (new DrEraseDirection()).initWithContext(context);
                break;
            case CHANGE_STYLE:
                direction = (new DrChangeStyleDirection()).initWithContext(context);
                break;
            case CHANGE_ORDER:
                direction = (new DrChangeOrderDirection()).initWithContext(context);
                break;
            case APPLY_VARIATION:
                direction = (new DrApplyVariationDirection()).initWithContext(context);
                break;
            case EDIT_EXTRA_HANDLE:
                direction = (new DrEditExtraHandleDirection()).initWithContext(context);
                break;
            case SET_CONTENT_PROPERTIES:
                direction = (new DrSetContentPropertiesDirection()).initWithContext(context);
                break;
            default:
                break;
            }
            if (direction == null) {
                DrUtLogger.error(type.intValue(), null);
            } else if (!direction.restoreFromModel(model)) {
                DrUtLogger.error(type.intValue(), null);
                direction.destroy();
                direction = null;
            }
        }

        return direction;
    }


    //*********************************************************
    // private

    private boolean m_modifiedModel;
    private boolean m_modifiedCanvas;
    private boolean m_bySelf;
    private int m_version;
    private boolean m_executed;

    private boolean m_closed;
    private DrModuleContext m_context;
}
