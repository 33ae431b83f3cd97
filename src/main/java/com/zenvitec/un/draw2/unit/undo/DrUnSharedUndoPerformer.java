/*
 * Checks, before an undo model is replayed, that it matches the configured model type, unit
 * version and revision property value. All four setters must be called first, since a null model
 * type or a null revision property name makes the check fail.
 */
package com.zenvitec.un.draw2.unit.undo;

import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

public class DrUnSharedUndoPerformer extends NtControllerUndoPerformer 
{
	// ******************
	// * instance variables
	// ******************
	
	private String	m_modelType;
	private int		m_unitVersion;
	private int		m_unitRevision;
	private String	m_unitRevisionProperty;

	@Override
	public boolean checkUndoModelVersion(IModel model)
	{
		// Checks run in order and stop at the first mismatch, each logging its own error code and
		// leaving the result false; only a model that passes every check returns true.
		boolean ret = false;
		if (modelType() == null || unitRevisionProperty() == null) {
			DrUtLogger.error(0, null);
		}
		else if (!modelType().equals(DrAcModel.type(model))) {
			DrUtLogger.error(1, null);
		}
		else if (DrAcModel.version(model) != unitVersion()) {
			DrUtLogger.error(2, null);
		}
		else {
			// A null revision counts as a mismatch, as does any value whose int differs from
			// unitRevision.
			Number revision = DrAcModel.intPropertyForName(unitRevisionProperty(), model);
			if (revision == null || revision.intValue() != unitRevision()) {
				DrUtLogger.error(3, null);
			}
			else {
				// success
				ret = true;
			}
		}
		return ret;
	}

	// ******************
	// * property accessors
	// ******************
	
	public String modelType()									{ return m_modelType;									}
	public void   setModelType(String modelType)				{ m_modelType = modelType;								}

	public int	  unitVersion()									{ return m_unitVersion;									}
	public void   setUnitVersion(int version)					{ m_unitVersion = version;								}

	public int	  unitRevision()								{ return m_unitRevision;								}
	public void   setUnitRevision(int revision)					{ m_unitRevision = revision;							}

	public String unitRevisionProperty()						{ return m_unitRevisionProperty;						}
	public void	  setUnitRevisionProperty(String propertyName)	{ m_unitRevisionProperty = propertyName;				}
}
