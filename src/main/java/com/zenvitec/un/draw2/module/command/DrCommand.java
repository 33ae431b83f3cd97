/*
 * Holds one drawing command: a forward direction, an optional reverse direction, a collaboration
 * type and target, a reversal flag and two extra-data models. It mirrors these into an IModel
 * tagged with MODEL_TYPE. restoreFromModel rebuilds the fields from such a model, and saveToModel
 * writes them back under one-letter keys. A key is removed when its field holds its default, so an
 * absent key reads back as NONE, false or null. Once a model is attached, setModel, setExtraData
 * and setReverseExtraData keep its extra-data keys in step with the fields. After destroy, which
 * finalize also calls, every setter except those for collaboration type, target and execution type
 * only logs an error.
 */
package com.zenvitec.un.draw2.module.command;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;

import java.util.ArrayList;
import java.util.List;

public class DrCommand
{
	/**
	 * Passed to DrDirection.restoreDirectionFromModel when directions are rebuilt; destroy clears
	 * it.
	 */
	private DrModuleContext m_context;
	private DrCollaborationType m_collaborationType;
	private DrCollaborationTarget m_collaborationTarget;
	/**
	 * m_direction and m_reverseDirection may be one shared object, which saveToModel stores once
	 * under both keys.
	 */
	private DrDirection m_direction;
	private DrDirection m_reverseDirection;
	/**
	 * Command-level flag, stored apart from the reversal flags that the setters place on the
	 * directions themselves.
	 */
	private boolean m_isReversal;
	/**
	 * Model last given to setModel, restored from or saved to; the extra-data setters write
	 * through to it when it is set.
	 */
	private IModel m_model;
	private IModel m_extraData;
	private IModel m_reverseExtraData;
	/**
	 * Pushed into the directions by setDirection, setReverseDirection and setExecutionType;
	 * directions rebuilt by restoreFromModel do not receive it there.
	 */
	private DrCommandExecutionType m_executionType;
	/**
	 * Set by destroy and never cleared again.
	 */
	private boolean m_closed;

	/**
	 * Model type tags tested by checkCommandModel and checkExtraData.
	 */
	private static final String MODEL_TYPE = "C";
	private static final String MODEL_TYPE_EXTRA_DATA = "E";
	/**
	 * Property keys inside a command model; MODEL_PROPERTY_EXTRA_DATA shares its letter with
	 * MODEL_TYPE_EXTRA_DATA, but one is a property name and the other a model type.
	 */
	private static final String MODEL_PROPERTY_COLLABORATION_TYPE = "Y";
	private static final String MODEL_PROPERTY_COLLABORATION_TARGET = "A";
	private static final String MODEL_PROPERTY_DIRECTION = "D";
	private static final String MODEL_PROPERTY_REVERSE_DIRECTION = "R";
	private static final String MODEL_PROPERTY_IS_REVERSAL = "V";
	private static final String MODEL_PROPERTY_EXTRA_DATA = "E";
	private static final String MODEL_PROPERTY_REVERSE_EXTRA_DATA = "X";

	/**
	 * Starts with NONE collaboration and execution types and no directions, model or extra data.
	 */
	public DrCommand(DrModuleContext context)
	{
		m_context = context;
		m_collaborationType = DrCollaborationType.NONE;
		m_collaborationTarget = DrCollaborationTarget.NONE;
		m_isReversal = false;
		m_executionType = DrCommandExecutionType.NONE;
		m_closed = false;
	}

	/**
	 * Releases the directions if the owner never called destroy.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			if (!m_closed)
				this.destroy();
		}
		finally
		{
			super.finalize();
		}
	}

	public DrDirection direction()
	{
		return m_direction;
	}

	/**
	 * The forward direction takes the current execution type and is always marked as not a
	 * reversal.
	 */
	public void setDirection(DrDirection direction)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else
		{
			m_direction = direction;
			if (m_direction != null)
			{
				m_direction.setExecutionType(m_executionType);
				m_direction.setIsReversal(false);
			}
		}
	}

	public DrDirection reverseDirection()
	{
		return m_reverseDirection;
	}

	public void setReverseDirection(DrDirection reverseDirection)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else
		{
			m_reverseDirection = reverseDirection;
			if (m_reverseDirection != null)
			{
				m_reverseDirection.setExecutionType(m_executionType);
				// A distinct reverse object is marked as a reversal; if it is the very object
				// already set as the forward direction, that object keeps the false flag from
				// setDirection.
				if (m_direction == null || m_direction != m_reverseDirection)
					m_reverseDirection.setIsReversal(true);
			}
		}
	}

	public DrCollaborationType collaborationType()
	{
		return m_collaborationType;
	}

	public void setCollaborationType(DrCollaborationType value)
	{
		m_collaborationType = value;
	}

	public DrCollaborationTarget collaborationTarget()
	{
		return m_collaborationTarget;
	}

	public void setCollaborationTarget(DrCollaborationTarget value)
	{
		m_collaborationTarget = value;
	}

	public boolean isReversal()
	{
		return m_isReversal;
	}

	public void setIsReversal(boolean isReversal)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else
			m_isReversal = isReversal;
	}

	public IModel model()
	{
		return m_model;
	}

	/**
	 * Null detaches the model, and a model of another type is rejected with an error while the
	 * current one is kept. Attaching writes the current extra data into the model, removing keys
	 * whose field is null.
	 */
	public void setModel(IModel model)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (model == null || checkCommandModel(model))
		{
			m_model = model;
			if (m_model != null)
			{
				saveExtraDataToModel(m_model, m_extraData);
				saveReverseExtraDataToModel(m_model, m_reverseExtraData);
			}
		}
		else
			DrUtLogger.error(1, null);
	}

	public boolean restoreFromModel(IModel model)
	{
		return this.restoreFromModel(model, false, false);
	}

	/**
	 * The exclude flags leave the matching field untouched, as does a missing direction key.
	 * Returns false with an error for a closed command, a null or wrong-typed model, or a
	 * direction that cannot be rebuilt; in that last case, fields changed before the failure keep
	 * their new values and m_model is not updated.
	 */
	public boolean restoreFromModel(IModel model, boolean excludeDirection, boolean excludeReverseDirection)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (model == null)
			DrUtLogger.error(1, null);
		else if (checkCommandModel(model))
		{
			IModel directionModel = null;
			IModel reverseDirectionModel = null;
			// Direction
			if (!excludeDirection)
			{
				directionModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_DIRECTION, model);
				if (directionModel != null)
				{
					m_direction = DrDirection.restoreDirectionFromModel(directionModel, m_context);
					if (m_direction != null)
						m_direction.setIsReversal(false);
					else
					{
						DrUtLogger.error(3, null);
						return false;
					}
				}
			}
			if (!excludeReverseDirection)
			{
				// Reverse Direction
				reverseDirectionModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
				if (reverseDirectionModel != null)
				{
					// The same stored model under both keys, as saveToModel writes for a shared
					// direction, is restored as one shared object.
					if (DrAcModel.equals(reverseDirectionModel, directionModel))
						m_reverseDirection = m_direction;
					else
					{
						m_reverseDirection = DrDirection.restoreDirectionFromModel(reverseDirectionModel, m_context);
						if (m_reverseDirection != null)
							m_reverseDirection.setIsReversal(true);
						else
						{
							DrUtLogger.error(4, null);
							return false;
						}
					}
				}
			}
			// Collaboration Type
			m_collaborationType = DrCollaborationType.NONE;
			// Values are read as stored, with NONE when the key is absent; unlike
			// getCollaborationTypeFromModel, nothing is filtered down to AD_HOC or PERMANENT.
			m_collaborationType = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, m_collaborationType, model);
			// Collaboration Target
			m_collaborationTarget = DrCollaborationTarget.NONE;
			m_collaborationTarget = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, m_collaborationTarget, model);
			// Is Reversal
			m_isReversal = false;
			m_isReversal = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, m_isReversal, model);
			// Extra Data
			m_extraData = getExtraDataFromModel(model);
			// Reverse Extra Data
			m_reverseExtraData = getReverseExtraDataFromModel(model);
			// Model
			m_model = model;
			// Both extra-data fields now hold the model's extra-data properties (null where a key
			// is absent), and the model becomes m_model.
			return true;
		}
		else
			DrUtLogger.error(2, null);
		return false;
	}

	/**
	 * Requires a model of the command type and adopts it as m_model only on success. A direction
	 * that is null or whose canSave is false becomes a removed key rather than an error.
	 */
	public boolean saveToModel(IModel model)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (model == null)
			DrUtLogger.error(1, null);
		else if (checkCommandModel(model))
		{
			// Direction
			IModel directionModel = null;
			if (m_direction != null && m_direction.canSave())
			{
				directionModel = DrDirection.newEmptyDirectionModelWithFamily(model);
				// On a failed save, the key is removed and the half-written direction model
				// destroyed; later properties are not written and m_model keeps its old value.
				if (!m_direction.saveToModel(directionModel))
				{
					DrUtLogger.error(3, null);
					DrAcModel.removePropertyForName(MODEL_PROPERTY_DIRECTION, model);
					DrAcModel.destroy(directionModel);
					return false;
				}
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_DIRECTION, directionModel, model);
			}
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_DIRECTION, model);
			// Reverse Direction
			if (m_reverseDirection != null && m_reverseDirection.canSave())
			{
				// A shared direction is saved once, and the same directionModel goes under both
				// keys, which lets restoreFromModel rebuild a single object.
				if (m_reverseDirection == m_direction && directionModel != null)
					DrAcModel.setModelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, directionModel, model);
				else
				{
					IModel reverseDirectionModel = DrDirection.newEmptyDirectionModelWithFamily(model);
					if (!m_reverseDirection.saveToModel(reverseDirectionModel))
					{
						DrUtLogger.error(4, null);
						DrAcModel.removePropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
						DrAcModel.destroy(reverseDirectionModel);
						return false;
					}
					DrAcModel.setModelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, reverseDirectionModel, model);
				}
			}
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
			// Collaboration Type
			switch (this.collaborationType())
			{
			// Only AD_HOC and PERMANENT are stored; NONE and any other value remove the key, so
			// they read back as NONE.
			case AD_HOC:
			case PERMANENT:
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, this.collaborationType(), model);
				break;
			default:
				DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, model);
				break;
			}
			// Collaboration Target
			switch (this.collaborationTarget())
			{
			// Only OTHERS and EVERYONE are stored; any other target removes the key and reads back
			// as NONE.
			case OTHERS:
			case EVERYONE:
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, this.collaborationTarget(), model);
				break;
			default:
				DrAcModel.removePropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, model);
				break;
			}
			// Is Reversal
			if (m_isReversal)
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, true, model);
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSAL, model);
			// Extra Data
			saveExtraDataToModel(model, m_extraData);
			// Reverse Extra Data
			saveReverseExtraDataToModel(model, m_reverseExtraData);
			// Model
			m_model = model;
			return true;
		}
		else
			DrUtLogger.error(2, null);
		return false;
	}

	public IModel extraData()
	{
		return m_extraData;
	}

	/**
	 * Accepts null or a model typed MODEL_TYPE_EXTRA_DATA, such as one from
	 * newEmptyExtraDataWithFamily. With a model attached, its key is updated at once, so null also
	 * removes it there.
	 */
	public void setExtraData(IModel extraData)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (extraData == null || checkExtraData(extraData))
		{
			m_extraData = extraData;
			if (m_model != null)
				saveExtraDataToModel(m_model, m_extraData);
		}
		else
			DrUtLogger.error(1, null);
	}

	public IModel reverseExtraData()
	{
		return m_reverseExtraData;
	}

	public void setReverseExtraData(IModel reverseExtraData)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (reverseExtraData == null || checkExtraData(reverseExtraData))
		{
			m_reverseExtraData = reverseExtraData;
			if (m_model != null)
				saveReverseExtraDataToModel(m_model, m_reverseExtraData);
		}
		else
			DrUtLogger.error(1, null);
	}

	/**
	 * The reverse flag selects m_reverseExtraData instead of m_extraData. With no extra-data model
	 * selected the call does nothing, because none is created here. A null value removes the
	 * property.
	 */
	public void setExtraDataPropertyForName(String name, Object value, boolean reverse)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (name == null)
			DrUtLogger.error(1, null);
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
			{
				if (value != null)
					DrAcModel.setPropertyForName(name, value, extraData);
				else
					DrAcModel.removePropertyForName(name, extraData);
			}
		}
	}

	/**
	 * Returns null when closed, for a null name, or when the selected extra data is missing.
	 */
	public Object getExtraDataPropertyForName(String name, boolean reverse)
	{
		Object result = null;
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (name == null)
			DrUtLogger.error(1, null);
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
				result = DrAcModel.propertyForName(name, extraData);
		}
		return result;
	}

	public void removeExtraDataPropertyForName(String name, boolean reverse)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (name == null)
			DrUtLogger.error(1, null);
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
				DrAcModel.removePropertyForName(name, extraData);
		}
	}

	public void removeAllExtraDataPropertiesForReverse(boolean reverse)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
				DrAcModel.removeAllProperties(extraData);
		}
	}

	/**
	 * False when closed or when the selected extra data is missing; otherwise the answer of
	 * DrAcModel.checkPropertiesOfModel with its flag set.
	 */
	public boolean checkExtraDataPropertiesForReverse(boolean reverse)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
				return DrAcModel.checkPropertiesOfModel(extraData, true);
		}
		return false;
	}

	/**
	 * Counts the same name list that allExtraDataPropertyNamesForReverse returns; 0 when closed or
	 * missing.
	 */
	public int getExtraDataPropertyCountForReverse(boolean reverse)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
			{
				List<String> names = DrAcModel.allPropertyNames(extraData, true);
				return names.size();
			}
		}
		return 0;
	}

	/**
	 * Always returns a list, which is new and empty when the command is closed or the selected
	 * extra data is missing.
	 */
	public List<String> allExtraDataPropertyNamesForReverse(boolean reverse)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return new ArrayList<String>();
		}
		else
		{
			IModel extraData = null;
			if (reverse)
				extraData = m_reverseExtraData;
			else
				extraData = m_extraData;
			if (extraData != null)
			{
				return DrAcModel.allPropertyNames(extraData, true);
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * Detaches the selected extra data from m_model before destroying it, so the model no longer
	 * holds that key, and then nulls the field.
	 */
	public void destroyExtraDataForReverse(boolean reverse)
	{
		if (m_closed)
			DrUtLogger.error(0, null);
		else if (reverse)
		{
			if (m_model != null)
				saveReverseExtraDataToModel(m_model, null);
			if (m_reverseExtraData != null)
			{
				DrAcModel.destroy(m_reverseExtraData);
				m_reverseExtraData = null;
			}
		}
		else
		{
			if (m_model != null)
				saveExtraDataToModel(m_model, null);
			if (m_extraData != null)
			{
				DrAcModel.destroy(m_extraData);
				m_extraData = null;
			}
		}
	}

	/**
	 * Repeat calls do nothing because the closed flag is set first. Both directions are owned and
	 * destroyed, while the context, model and extra data are only dropped, not destroyed.
	 */
	public void destroy()
	{
		if (!m_closed)
		{
			m_closed = true;
			if (m_direction != null)
			{
				m_direction.destroy();
				m_direction = null;
			}
			if (m_reverseDirection != null)
			{
				m_reverseDirection.destroy();
				m_reverseDirection = null;
			}
			m_context = null;
			m_model = null;
			m_extraData = null;
			m_reverseExtraData = null;
		}
	}

	public DrCommandExecutionType executionType()
	{
		return m_executionType;
	}

	/**
	 * Has no closed check: the type is stored and pushed into whichever directions are currently
	 * set.
	 */
	public void setExecutionType(DrCommandExecutionType executionType)
	{
		m_executionType = executionType;
		if (m_direction != null)
			m_direction.setExecutionType(m_executionType);
		if (m_reverseDirection != null)
			m_reverseDirection.setExecutionType(m_executionType);
	}

	/**
	 * False for any model whose type differs from MODEL_TYPE; setModel, restoreFromModel and
	 * saveToModel all depend on it.
	 */
	public static boolean checkCommandModel(IModel model)
	{
		return MODEL_TYPE.equals(DrAcModel.type(model));
	}

	public static boolean checkExtraData(IModel model)
	{
		return MODEL_TYPE_EXTRA_DATA.equals(DrAcModel.type(model));
	}

	/**
	 * These static readers return null for a null model and otherwise the stored property, so a
	 * command model can be inspected without building a DrCommand.
	 */
	public static IModel getDirectionModelFromModel(IModel model)
	{
		if (model == null)
			return null;
		else
			return DrAcModel.modelPropertyForName(MODEL_PROPERTY_DIRECTION, model);
	}

	public static IModel getReverseDirectionModelFromModel(IModel model)
	{
		if (model == null)
			return null;
		else
			return DrAcModel.modelPropertyForName(MODEL_PROPERTY_REVERSE_DIRECTION, model);
	}

	public static IModel getExtraDataFromModel(IModel model)
	{
		if (model == null)
			return null;
		else
			return DrAcModel.modelPropertyForName(MODEL_PROPERTY_EXTRA_DATA, model);
	}

	public static IModel getReverseExtraDataFromModel(IModel model)
	{
		if (model == null)
			return null;
		else
			return DrAcModel.modelPropertyForName(MODEL_PROPERTY_REVERSE_EXTRA_DATA, model);
	}

	/**
	 * Reads with NONE as the default and maps anything other than AD_HOC or PERMANENT to NONE,
	 * matching what saveToModel writes.
	 */
	public static DrCollaborationType getCollaborationTypeFromModel(IModel model)
	{
		DrCollaborationType type = DrCollaborationType.NONE;
		if (model == null)
			return type;
		else
		{
			type = DrCollaborationType.NONE;
			type = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TYPE, type, model);
		}
		switch (type)
		{
		case AD_HOC:
		case PERMANENT:
			return type;
		default:
			return DrCollaborationType.NONE;
		}
	}

	/**
	 * Reads with NONE as the default and maps anything other than OTHERS or EVERYONE to NONE.
	 */
	public static DrCollaborationTarget getCollaborationTargetFromModel(IModel model)
	{
		DrCollaborationTarget target = DrCollaborationTarget.NONE;
		if (model == null)
			return target;
		else
		{
			target = DrCollaborationTarget.NONE;
			target = DrAcModel.intPropertyForName(MODEL_PROPERTY_COLLABORATION_TARGET, target, model);
		}
		switch (target)
		{
		case OTHERS:
		case EVERYONE:
			return target;
		default:
			return DrCollaborationTarget.NONE;
		}
	}

	/**
	 * False for a null model or an absent key, since saveToModel only ever writes true.
	 */
	public static boolean getIsReversalFromModel(IModel model)
	{
		if (model == null)
			return false;
		else
		{
			boolean result = false;
			result = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, result, model);
			return result;
		}
	}

	/**
	 * Follows the saveToModel rule: true is stored and false removes the key; a null model is
	 * ignored.
	 */
	public static void saveIsReversalToModel(IModel model, boolean isReversal)
	{
		if (model != null)
		{
			if (isReversal)
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSAL, true, model);
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSAL, model);
		}
	}

	/**
	 * Null extraData removes the key; setModel, saveToModel and destroyExtraDataForReverse rely on
	 * this.
	 */
	public static void saveExtraDataToModel(IModel model, IModel extraData)
	{
		if (model != null)
		{
			if (extraData != null)
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_EXTRA_DATA, extraData, model);
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_EXTRA_DATA, model);
		}
	}

	public static void saveReverseExtraDataToModel(IModel model, IModel extraData)
	{
		if (model != null)
		{
			if (extraData != null)
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_REVERSE_EXTRA_DATA, extraData, model);
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_REVERSE_EXTRA_DATA, model);
		}
	}

	/**
	 * Creates a model typed MODEL_TYPE so that checkCommandModel accepts it; logs an error and
	 * returns null if creation fails.
	 */
	public static IModel newEmptyCommandModelWithFamily(IModel family)
	{
		IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
		if (model == null)
			DrUtLogger.error(0, null);
		return model;
	}

	/**
	 * Creates a model typed MODEL_TYPE_EXTRA_DATA that checkExtraData accepts, logging an error
	 * and returning null on failure.
	 */
	public static IModel newEmptyExtraDataWithFamily(IModel family)
	{
		IModel model = DrAcModel.newModelWithType(MODEL_TYPE_EXTRA_DATA, family);
		if (model == null)
			DrUtLogger.error(0, null);
		return model;
	}
}
