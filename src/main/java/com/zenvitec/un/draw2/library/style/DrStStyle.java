/*
 * Base of the drawing styles, each optionally backed by a model of type "S" that holds its kind
 * under "T" and its id under "I". restoreStyleFromModel reads the kind, and for pens the pen kind,
 * then builds the matching subclass through initWithModel. initWithModel hooks in the model and id
 * before calling the subclass's init_. The public type, equality, clone and copy methods check
 * their arguments and hand off to abstract counterparts. The user count changes only from within
 * the package, where the style manager counts references.
 */
package com.zenvitec.un.draw2.library.style;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

//-----------------------------------------------------------------------------
public abstract class DrStStyle
{
	// 物 Static factory ==================================================

	static public DrStStyleType getStyleTypeFromModel(IModel model)
	{
		// NONE is returned when the model is not a style model or lacks a type property.
		DrStStyleType type = DrStStyleType.NONE;

		if (!checkStyleModel(model))
		{
			DrUtLogger.error(0, null);
			return type;
		}

		type = DrAcModel.intPropertyForName(MODEL_PROPERTY_TYPE, DrStStyleType.NONE, model);

		return type;
	}

	//-----------------------------------------------------------------------------
	static public DrUtId getStyleIdFromModel(IModel model)
	{
		// Null results both for a non-style model and for a style model that has no id.
		DrUtId uid = null;

		if (!checkStyleModel(model))
		{
			return uid;
		}

		uid = DrAcModel.idForName(MODEL_PROPERTY_ID, model);

		return uid;
	}

	//-----------------------------------------------------------------------------
	static public IModel newEmptyStyleModelWithFamily(IModel model)
	{
		IModel styleModel = DrAcModel.newModelWithType(MODEL_TYPE, model);

		if (styleModel == null)
		{
			DrUtLogger.error(0, null);
		}

		return styleModel;
	}

	//-----------------------------------------------------------------------------
	static public DrStStyle restoreStyleFromModel(IModel model)
	{
		DrStStyle style = null;

		if (!DrAcModel.checkModel(model) || !checkStyleModel(model))
		{
			DrUtLogger.error(0, null);
			return style;
		}

		DrStStyleType type = DrStStyle.getStyleTypeFromModel(model);

		switch (type)
		{
		case PEN:
			// Pens are split further by the pen kind read from the same model; each branch yields
			// null when the subclass fails to initialise.
			switch (DrStPenStyle.getPenTypeFromModel(model))
			{
			case SIMPLE:
				style = new DrStSimplePenStyle().initWithModel(model);
				break;
			case CALLIGRAPHIC:
				style = new DrStCalligraphicPenStyle().initWithModel(model);
				break;
			case FOUNTAIN:
				style = new DrStFountainPenStyle().initWithModel(model);
				break;
			case ARROW:
				style = new DrStArrowPenStyle().initWithModel(model);
				break;
			// An unrecognised pen kind is logged and yields null.
			default:
				DrUtLogger.error(1, null);
				break;
			}
			break;

		// NONE, or any kind other than PEN, leaves style null without logging.
		case NONE:
		default:
			break;
		}

		return style;
	}

	// 物 Static public ==================================================

	//-----------------------------------------------------------------------------
	static public boolean checkStyleModel(IModel model)
	{
		String type = DrAcModel.type(model);
		if (MODEL_TYPE.equals(type))
			return true;
		return false;
	}

	// 物 Protected ========================================================

	//-----------------------------------------------------------------------------
	protected DrStStyle initWithModel(IModel model)
	{
		// A freshly initialised style starts with no users, whether or not a model is given.
		m_userCount = 0;

		// A null model is allowed: the style then has no backing model and no id until setUid is
		// called.
		if (model != null)
		{
			if (!checkStyleModel(model))
			{
				DrUtLogger.error(0, null);
				return null;
			}
			m_model = model;

			m_uid = DrAcModel.idForName(MODEL_PROPERTY_ID, model);
		}

		// If the subclass cannot initialise, the model and id taken above are dropped and null is
		// returned, so callers must check the result.
		if (this.init_() == false)
		{
			m_model = null;
			m_uid = null;
			return null;
		}

		return this;
	}

	//-----------------------------------------------------------------------------
	protected abstract boolean init_();

	// 物 Accessor ==================================================

	//-----------------------------------------------------------------------------
	public DrUtId uid()
	{
		return m_uid;
	}

	//-----------------------------------------------------------------------------
	public void setUid(DrUtId id)
	{
		// Keeps the backing model in step: a non-null id is written under "I" and a null id
		// removes that property; without a model only the field changes.
		m_uid = id;

		if (m_model != null)
		{
			if (m_uid != null)
				DrAcModel.setIdForName(MODEL_PROPERTY_ID, m_uid, m_model);
			else
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ID, m_model);
		}
	}

	//-----------------------------------------------------------------------------
	public DrStStyleType type()
	{
		return type_();
	}

	//-----------------------------------------------------------------------------
	protected abstract DrStStyleType type_();

	//-----------------------------------------------------------------------------
	public IModel model()
	{
		return m_model;
	}

	//-----------------------------------------------------------------------------
	public boolean isEqualToStyle(DrStStyle style)
	{
		// Null never matches, and the same object always matches without asking the subclass.
		if (style == null)
			return false;

		if (style == this)
			return true;

		return isEqualToStyle_(style);
	}

	//-----------------------------------------------------------------------------
	protected abstract boolean isEqualToStyle_(DrStStyle style);

	//-----------------------------------------------------------------------------
	public DrStStyle cloneWithFamily(IModel model)
	{
		return cloneWithFamily_(model);
	}

	//-----------------------------------------------------------------------------
	protected abstract DrStStyle cloneWithFamily_(IModel model);

	//-----------------------------------------------------------------------------
	public boolean copyToStyle(DrStStyle target)
	{
		// A null target returns false without reaching the subclass.
		if (target != null)
			return copyToStyle_(target);

		return false;
	}

	//-----------------------------------------------------------------------------
	protected abstract boolean copyToStyle_(DrStStyle target);

	//-----------------------------------------------------------------------------
	public int userCount()
	{
		return m_userCount;
	}

	//-----------------------------------------------------------------------------
	/* package */void incrementUserCount()
	{
		m_userCount++;
	}

	//-----------------------------------------------------------------------------
	/* package */void decrementUserCount()
	{
		// Floors at zero, so an extra decrement cannot make the count negative.
		if (m_userCount != 0)
			m_userCount--;
	}

	// 物 Content ==========================================================

	/** Style model */
	private IModel m_model;

	/**
	 * Null until it is read from the model or set through setUid.
	 */
	private DrUtId m_uid;

	/**
	 * Number of current users as counted by incrementUserCount and decrementUserCount; the style
	 * manager treats 0 as unused.
	 */
	private int m_userCount;

	// 物 Constants ========================================================

	public static final String MODEL_TYPE = "S";

	/**
	 * Property keys inside a style model: "T" holds the style kind and "I" holds the id.
	 */
	protected static final String MODEL_PROPERTY_TYPE = "T";

	protected static final String MODEL_PROPERTY_ID = "I";

}
