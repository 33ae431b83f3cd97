/*
 * Registry of styles keyed by id, mirrored into an optional backing model of type "SM". Each
 * registered style that has its own model is stored there as a property named after its id string,
 * and the id counter is persisted under "C!". The constructor rebuilds both the map and the
 * counter from that model. useStyle and disuseStyle count users per style: a style is registered
 * on first use and, when cleanAlways is set, dropped once its count reaches zero, while clean
 * drops every style that has no users. Map access is guarded by the object's lock, and after
 * destroy most public methods log and return null, 0, false or nothing.
 */
package com.zenvitec.un.draw2.library.style;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//-----------------------------------------------------------------------------
public class DrStStyleManager
{
	// 物 Constructor ======================================================

	//-----------------------------------------------------------------------------
	public DrStStyleManager(IModel model)
	{
		// Prefix 0 is used when none is given.
		this(model, 0L);
	}

	//-----------------------------------------------------------------------------
	public DrStStyleManager(IModel model, long prefix)
	{
		m_model = model;
		m_styleMap = new HashMap<DrUtId, DrStStyle>();
		m_idGenerator = new DrUtIdGenerator();
		// setIdToStyle raises the counter only for ids whose prefix equals this one.
		m_idGenerator.setPrefix(prefix);

		if (m_model != null)
		{
			// restore the id counter, migrating the old property name if needed
			String string = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT, m_model);
			if (string != null)
			{
				m_idGenerator.setCount(DrUtIdGenerator.numberFromString(string));
			}
			else
			{
				// The old-name value is copied unchanged to "C!" and the old property removed, so
				// a later load finds only the new name.
				string = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT_OLD, m_model);
				if (string != null)
				{
					m_idGenerator.setCount(DrUtIdGenerator.numberFromString(string));
					DrAcModel.removePropertyForName(MODEL_PROPERTY_ID_COUNT_OLD, m_model);
					DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, string, m_model);
				}
			}

			// restore the registered styles from the model
			for (String name : DrAcModel.allPropertyNames(m_model))
			{
				IModel model2 = DrAcModel.modelPropertyForName(name, m_model);
				// Only properties whose value passes checkModel are treated as styles; all others
				// are skipped.
				if (DrAcModel.checkModel(model2))
				{
					DrStStyle style = DrStStyle.restoreStyleFromModel(model2);
					if (style == null)
					{
						DrUtLogger.error(0, null);
						continue;
					}

					// Gives an id to a restored style that lacks one, and raises the counter past
					// restored counts under this prefix.
					setIdToStyle(style);

					// With a duplicate id the first restored style wins; the later one is logged
					// and left out of the map.
					if (m_styleMap.get(style.uid()) == null)
					{
						m_styleMap.put(style.uid(), style);
					}
					else
					{
						DrUtLogger.error(1, null);
					}
				}
			}
		}
	}

	// 物 Destructor =======================================================

	//-----------------------------------------------------------------------------
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Skips destroy when it has already run; super.finalize runs either way.
			if (!m_closed)
				destroy();
		}
		finally
		{
			super.finalize();
		}
	}

	// 物 Accessor ==========================================================

	//-----------------------------------------------------------------------------
	public boolean cleanAlways()
	{
		return m_cleanAlways;
	}

	//-----------------------------------------------------------------------------
	public void setCleanAlways(boolean flag)
	{
		m_cleanAlways = flag;
	}

	//-----------------------------------------------------------------------------
	public IModel model()
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		return m_model;
	}

	//-----------------------------------------------------------------------------
	public int styleCount()
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return 0;
		}

		return m_styleMap.size();
	}

	//-----------------------------------------------------------------------------
	public Set<DrUtId> allStyleIds()
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		Set<DrUtId> uidSet = null;
		synchronized (this)
		{
			// HashMap.keySet is a live view, not a copy, so later changes to the registry show
			// through it after the lock is released.
			uidSet = m_styleMap.keySet();
		}

		return uidSet;
	}

	//-----------------------------------------------------------------------------
	public void useStyle(DrStStyle style)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		if (style == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		synchronized (this)
		{
			DrStStyle existingStyle = null;

			// A style with no id counts as unregistered, and registerStyle gives it an id.
			if (style.uid() != null)
				existingStyle = m_styleMap.get(style.uid());

			if (existingStyle != null)
			{
				// A different object under the same id is refused, and its user count is left
				// alone.
				if (existingStyle != style)
				{
					// another style is registered under the same id
					DrUtLogger.error(2, null);
					return;
				}
			}
			else
			{
				// not registered yet
				if (!registerStyle(style))
				{
					DrUtLogger.error(3, null);
					return;
				}
			}

			// Reached for both newly registered and already registered styles, so a first use
			// leaves the count at 1.
			style.incrementUserCount();
		}
	}

	//-----------------------------------------------------------------------------
	public void disuseStyle(DrStStyle style)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		if (style == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		synchronized (this)
		{
			DrStStyle existingStyle = null;

			if (style.uid() != null)
				existingStyle = m_styleMap.get(style.uid());

			// A style not in the registry is ignored without logging; only the registered object
			// itself is decremented.
			if (existingStyle != null)
			{
				if (existingStyle == style)
				{
					style.decrementUserCount();

					// Auto Remove
					if (cleanAlways() && style.userCount() == 0)
					{
						unregisterStyle(style);
					}
				}
				else
					DrUtLogger.error(2, null);
			}
		}
	}

	//-----------------------------------------------------------------------------
	public void removeStyle(DrStStyle style)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}
		if (style == null)
		{
			DrUtLogger.error(1, null);
			return;
		}

		synchronized (this)
		{
			DrStStyle existingStyle = null;

			if (style.uid() != null)
				existingStyle = m_styleMap.get(style.uid());

			if (existingStyle != null)
			{
				// Removal ignores the user count, so a style still in use is dropped as well.
				if (existingStyle == style)
				{
					unregisterStyle(style);
				}
				else
					DrUtLogger.error(2, null);
			}
			else
			{
				// not registered
				DrUtLogger.error(3, null);
			}
		}
	}

	//-----------------------------------------------------------------------------
	public void removeAllStyles()
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		synchronized (this)
		{
			if (m_model != null)
			{
				// Each style's model property is deleted by its id string before the map is
				// cleared; the id counter and its "C!" property are kept.
				Set<DrUtId> uidSet = m_styleMap.keySet();
				for (DrUtId uid : uidSet)
				{
					DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(uid), m_model);
				}
			}

			m_styleMap.clear();
		}

		return;
	}

	//-----------------------------------------------------------------------------
	public DrStStyle getStyleById(DrUtId uid)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		DrStStyle style = null;

		if (uid != null)
		{
			synchronized (this)
			{
				style = m_styleMap.get(uid);
			}
		}

		return style;
	}

	//-----------------------------------------------------------------------------
	public DrStStyle getStyleByModel(IModel model)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		DrStStyle style = null;

		if (!DrStStyle.checkStyleModel(model))
		{
			// check failed.
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized (this)
		{
			DrUtId uid = DrStStyle.getStyleIdFromModel(model);
			if (uid != null)
			{
				DrStStyle sameStyle = m_styleMap.get(uid);
				if (sameStyle != null)
				{
					// A matching id is not enough: the registered style's model must also equal
					// the given one under DrAcModel.equals, otherwise null is returned.
					if (DrAcModel.equals(sameStyle.model(), model))
						style = sameStyle;
				}
			}
		}

		return style;
	}

	//-----------------------------------------------------------------------------
	public DrStStyle getStyleEqualsToStyle(DrStStyle style)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		if (style == null)
			return null;

		synchronized (this)
		{
			// an already registered style is its own match
			if (checkStyle(style))
				return style;
			// Otherwise the first registered style that isEqualToStyle reports as equal is
			// returned; when several match, HashMap iteration order decides which one.
			for (DrStStyle ref : m_styleMap.values())
			{
				if (style.isEqualToStyle(ref))
					return ref;
			}
		}

		return null;
	}

	//-----------------------------------------------------------------------------
	public boolean checkStyle(DrStStyle style)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return false;
		}

		if (style != null && style.uid() != null)
		{
			synchronized (this)
			{
				DrStStyle existingStyle = m_styleMap.get(style.uid());
				if (existingStyle == style)
					return true;
			}
		}
		return false;
	}

	//-----------------------------------------------------------------------------
	public DrUtId generateStyleId()
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return null;
		}

		synchronized (this)
		{
			// The advanced counter is saved at once, even if the id is never registered.
			DrUtId uid = m_idGenerator.generateId();
			if (uid == null)
			{
				DrUtLogger.error(1, null);
			}
			else
			{
				if (m_model != null)
				{
					// persist the id counter
					DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
				}
			}

			return uid;
		}
	}

	//-----------------------------------------------------------------------------
	public void clean()
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
			return;
		}

		synchronized (this)
		{
			// Unused styles are gathered first and removed afterwards, since removing from the map
			// while iterating its values would throw ConcurrentModificationException.
			List<DrStStyle> unusedStyles = new ArrayList<DrStStyle>();
			for (DrStStyle style : m_styleMap.values())
			{
				if (style.userCount() == 0)
					unusedStyles.add(style);
			}
			for (DrStStyle style : unusedStyles)
				unregisterStyle(style);
		}
	}

	//-----------------------------------------------------------------------------
	public void destroy()
	{
		// Second and later calls do nothing; the registry is emptied, but the properties in the
		// backing model are left in place.
		if (!m_closed)
		{
			synchronized (this)
			{
				m_closed = true;

				m_model = null;
				if (m_styleMap != null)
				{
					m_styleMap.clear();
					m_styleMap = null;
				}
				m_idGenerator = null;
			}
		}
	}

	// 物 Static ===========================================================

	//-----------------------------------------------------------------------------
	static public IModel newEmptyStyleManagerModelWithFamily(IModel model)
	{
		// Built the same way as DrStStyle's empty model, but typed "SM".
		IModel styleManagerModel = DrAcModel.newModelWithType(MODEL_TYPE, model);

		if (styleManagerModel == null)
		{
			DrUtLogger.error(0, null);
		}

		return styleManagerModel;
	}

	// 物 Private ==========================================================

	//-----------------------------------------------------------------------------
	private boolean registerStyle(DrStStyle style)
	{
		// If no id can be assigned, nothing is stored and false is returned.
		if (!setIdToStyle(style))
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			m_styleMap.put(style.uid(), style);

			if (m_model != null)
			{
				// The style model is written only when both the manager and the style have a
				// model; a style without a model is held in the map alone.
				if (style.model() != null)
				{
					// store the style model under its id
					DrAcModel.setModelPropertyForName(DrUtIdGenerator.stringFromId(style.uid()), style.model(), m_model);
				}
			}

			return true;
		}

		return false;
	}

	//-----------------------------------------------------------------------------
	private void unregisterStyle(DrStStyle style)
	{
		// Removes both the map entry and the backing property named after the id string.
		m_styleMap.remove(style.uid());

		if (m_model != null)
		{
			DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(style.uid()), m_model);
		}
	}

	//-----------------------------------------------------------------------------
	private boolean setIdToStyle(DrStStyle style)
	{
		boolean doSetCount = false;

		if (style.uid() == null)
		{
			// Idが無いので生成

			style.setUid(m_idGenerator.generateId());
			if (style.uid() == null)
			{
				DrUtLogger.error(0, null);
				return false;
			}

			// duplicate id
			if (m_styleMap.get(style.uid()) != null)
			{
				DrUtLogger.error(1, null);
				return false;
			}

			doSetCount = true;
		}
		else
		{
			// keep the generator ahead of existing ids with the same prefix
			if (style.uid().prefix() == m_idGenerator.prefix())
			{
				// Example: with a generator count of 5, a style id with count 9 and the same
				// prefix raises the counter to 9 and marks it for saving; a count of 3, or a
				// different prefix, changes nothing.
				if (style.uid().count() > m_idGenerator.count())
				{
					m_idGenerator.setCount(style.uid().count());
					doSetCount = true;
				}
			}
		}

		// The counter is written to "C!" only when it changed and a backing model exists.
		if (doSetCount && m_model != null)
		{
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
		}

		return true;
	}

	// 物 Content ==========================================================

	private IModel m_model;

	/**
	 * Id to style, with at most one style per id as enforced by useStyle and the constructor.
	 */
	private Map<DrUtId, DrStStyle> m_styleMap;

	private DrUtIdGenerator m_idGenerator;

	private boolean m_cleanAlways;

	/**
	 * Set once by destroy and never cleared; it is read outside the lock.
	 */
	private boolean m_closed;

	// 物 Constants ========================================================

	public static final String MODEL_TYPE = "SM";

	/**
	 * Legacy counter key, read only by the constructor for migration.
	 */
	private static final String MODEL_PROPERTY_ID_COUNT_OLD = "!C";

	private static final String MODEL_PROPERTY_ID_COUNT = "C!";
}
