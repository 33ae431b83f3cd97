/*
 * Decides whether a stored drawing model can be read, and upgrades older ones in place to version
 * 5. Versions 3 and 4 only have their version number raised. Older models have their "contents"
 * rebuilt into an "M" model that holds a styles model "SM", an elements model "EM" and a groups
 * model "GM". The steps must run in the order styles, elements, groups: style conversion fills
 * m_stylesIdMap, m_stylesModel and m_defaultStyleId, which stroke conversion reads, and element
 * conversion fills m_groupIdMap, which convertGroup turns into groups.
 */
package com.zenvitec.un.draw2.unit.converter;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.IModelCompatibilityChecker;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.id.DrUtOldIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeType;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DrUnModelCompatibilityHandler implements IModelCompatibilityChecker {

	/**
	 * Versions at or above this value only get their version number changed in convertModel. Lower
	 * versions go through the full restructure.
	 */
	static final int DR_MODEL_NEW_DRAW2 = 3;
	static final int DR_MODEL_CURRENT_VERSION = 5;
	
	static final int DR_MODEL_OLD_DRAW = 2;
	
	private IModel m_stylesModel;
	/**
	 * Maps each old style id to its re-encoded id. It is filled before elements are converted,
	 * looked up for every stroke, and dropped at the end of convertModel.
	 */
	private HashMap<String, String> m_stylesIdMap;
	/**
	 * Id of the fallback pen style that is created when some old style lacks "i"; otherwise null.
	 * Strokes whose style id has no mapping get this id.
	 */
	private String m_defaultStyleId;
	
	/**
	 * Maps each new group id to the ids of every element nested under it at any depth, not only
	 * its direct children.
	 */
	private HashMap<String, ArrayList<String>> m_groupIdMap;
	/**
	 * Largest decoded element id seen during one element pass. It is written as the "EM" counter
	 * "C".
	 */
	private int m_maxIdCount;
	
	@Override
	public boolean preCheckCompatibilityOfType(String modelType, Set<Integer> modelVersionSet) 
	{
		if (!DrUnUnitController.MODEL_TYPE().equals(modelType))
		{
			return false;
		}
		// An empty set passes. Each entry is unboxed for the comparison, so a null entry would
		// throw NullPointerException.
		for (Integer ver: modelVersionSet) 
		{
			if (ver != DR_MODEL_CURRENT_VERSION)
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model) 
	{
		if (!DrUnUnitController.MODEL_TYPE().equals(model.getModelType()))
		{
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}
		// For example, version 2 gives NeedConvert and version 6 gives CantRead.
		if (model.getVersion() < DR_MODEL_CURRENT_VERSION)
		{
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.NeedConvert);
		}
		if (model.getVersion() > DR_MODEL_CURRENT_VERSION)
		{
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}

		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
	}
	
	@Override
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model) 
	{
		// Gives Compatible for every model without looking at its content.
		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
	}
	
	@Override
	public ModelCompatibilityResultWrapper convertModel(IModel model) 
	{
		ModelCompatibilityResultWrapper result = null;
		if (!DrUnUnitController.MODEL_TYPE().equals(model.getModelType()))
		{
			result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}
		else if (model.getVersion() == DR_MODEL_CURRENT_VERSION)
		{
			result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible, true);
		}
		else
		{
			int orgVersion = model.getVersion();
			model.setVersion(DR_MODEL_CURRENT_VERSION);
			
			// For example, a version 4 model keeps its content and only its version is rewritten
			// to 5.
			if (orgVersion >= DR_MODEL_NEW_DRAW2) {
				result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible, true);
			}
			else {
				IModel contentsModel = model.getPropertyAsModel("contents");
				IModel modelM = model.getModelManager().newModel("M");
				// "M" is attached first and filled step by step; the old "contents" is removed
				// only after all three parts are built.
				model.setProperty("M", modelM);
				
				IModel oldStylesModel = contentsModel.getPropertyAsModel("S");
				IModel newStylesModel = null;
				if (oldStylesModel != null) {
					// Styles must be converted before elements, because stroke conversion looks up
					// m_stylesIdMap and m_stylesModel.
					newStylesModel = parseStylesToConvert(oldStylesModel);
					
					modelM.setProperty("SM", newStylesModel);
					m_stylesModel = newStylesModel;
					// The old styles are detached from "contents" before they are destroyed, so no
					// property is left pointing at a destroyed model.
					contentsModel.deleteProperty("S");
					oldStylesModel.destroy();
				} else {
					// With no old styles, m_stylesIdMap and m_stylesModel start empty here, so a
					// stroke element finds no style and is converted without one.
					newStylesModel = model.getModelManager().newModel("SM");
					modelM.setProperty("SM", newStylesModel);
					m_stylesModel = newStylesModel;
					m_stylesIdMap = new HashMap<String, String>();
					m_defaultStyleId = null;
				}

				IModel oldElemsModel = contentsModel.getPropertyAsModel("E");
				if (oldElemsModel != null) {
					IModel newElemsModel = parseElementsToConvert(oldElemsModel);
					
					modelM.setProperty("EM", newElemsModel);
					contentsModel.deleteProperty("E");
					oldElemsModel.destroy();
				} else {
					IModel newElemsModel = model.getModelManager().newModel("EM");
					modelM.setProperty("EM", newElemsModel);
				}
				
				// Uses the group map filled while elements were walked. If that map is null, an
				// empty "GM" with counter zero is returned.
				IModel newGroupsModel = convertGroup(modelM);
				modelM.setProperty("GM", newGroupsModel);
				
				model.deleteProperty("contents");
				contentsModel.destroy();
				
				// Drops the style references so they are not kept past this conversion.
				m_stylesModel = null;
				if (m_stylesIdMap != null) {
					m_stylesIdMap.clear();
					m_stylesIdMap = null;
				}
				result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible, true);
			}
		}
		return result;
	}

	//**********************************************************************
	//	class
	//**********************************************************************
	class DrElementType_Ver2 {
		/**
		 * Old element type codes as read from the old "t" property. _UNDEFINE is used as the
		 * default when "t" is absent.
		 */
		public static final int _UNDEFINE = -99;
		
		public static final int UNIT = -1;
		public static final int UNKNOWN = 0;
		public static final int STROKE = 1;
		public static final int GROUP = 2;
	}
	/**
	 * Old stroke type codes, read from the old "k" property of a stroke.
	 */
	class DrStrokeType_Ver2 {
		public static final int _UNDEFINE = -99;
		
		public static final int DEFAULT = 0;
		public static final int CALLIGRAPHIC = -1;
		public static final int REDUCED = -2;
	}
	/**
	 * Old style type codes, read from the old "t" property of a style.
	 */
	class DrStyleType_Ver2 {
		public static final int _UNDEFINE = -99;
		
		public static final int UNIT = -1;
		public static final int UNKNOWN = 0;
		public static final int PEN = 1;
		public static final int ERASER = 2;
		public static final int LASSO = 3;
		public static final int GROUP = 4;
		
	}
	/**
	 * Old pen type codes, read from the old "k" property of a style.
	 */
	class DrPenType_Ver2 {
		public static final int _UNDEFINE = -99;
		
		public static final int DEFAULT = 0;
		public static final int CALLIGRAPHIC = -1;
	}
	
	class UnDrInkType_Ver2 {
		public static final int STANDARD = 0;	
		public static final int GRADATION = 1;	
		public static final int TWOCOLORS = 2;	
	}

	/**
	 * GROUP maps to NONE. Any unlisted code, including _UNDEFINE from a missing "t", maps to
	 * UNKNOWN; for example, 5 gives UNKNOWN. The initial -1 is always overwritten.
	 */
	private int toNewElementType(int oldType)
	{
		int result = -1;
		switch (oldType) {
		case DrElementType_Ver2.UNIT:
			result = DrElementType.UNIT.intValue(); 
			break;
		case DrElementType_Ver2.STROKE:
			result = DrElementType.STROKE.intValue(); 
			break;
		case DrElementType_Ver2.GROUP:
			result = DrElementType.NONE.intValue(); 
			break;
		default:
			result = DrElementType.UNKNOWN.intValue(); 
			break;
		}
		
		return result;
	}
	
	/**
	 * Only -1 and -2 keep a special kind. Every other code, including 0 and _UNDEFINE, becomes
	 * SIMPLE.
	 */
	private int toNewStrokeType(int oldType)
	{
		int result = -1;
		switch (oldType) {
		default:
			result = DrStrokeType.SIMPLE.intValue(); 
			break;
		case DrStrokeType_Ver2.CALLIGRAPHIC:
			result = DrStrokeType.CALLIGRAPHIC.intValue(); 
			break;
		case DrStrokeType_Ver2.REDUCED:
			result = DrStrokeType.REDUCED.intValue(); 
			break;
		}
		
		return result;
	}
	
	/**
	 * Both branches give PEN, so eraser, lasso and group styles all become pen styles.
	 */
	private int toNewStyleType(int oldType)
	{
		int result = -1;
		switch (oldType) {
		case DrStyleType_Ver2.PEN:
			result = DrStStyleType.PEN.intValue(); 
			break;
		default:
			result = DrStStyleType.PEN.intValue(); 
			break;
		}
		
		return result;
	}
	
	/**
	 * Only -1 maps to CALLIGRAPHIC; any other value, including the -1 default? no — the default of
	 * -1 passed by parseStyleToConvert when "k" is missing also maps to CALLIGRAPHIC, and every
	 * other code gives SIMPLE.
	 */
	private int toNewPenType(int oldType)
	{
		int result = -1;
		switch (oldType) {
		default:
			result = DrStPenType.SIMPLE.intValue(); 
			break;
		case DrPenType_Ver2.CALLIGRAPHIC:
			result = DrStPenType.CALLIGRAPHIC.intValue(); 
			break;
		}
		
		return result;
	}
	
	//**********************************************************************
	//	style
	//**********************************************************************

	private IModel parseStylesToConvert(IModel oldStylesModel)
	{
		// Builds the new styles model keyed by re-encoded ids, and records each old-to-new id pair
		// in m_stylesIdMap for the element pass.
		IModel newStylesModel = oldStylesModel.getModelManager().newModel("SM");
		m_stylesIdMap = new HashMap<String, String>();
		int maxIdCount = 0;
		m_defaultStyleId = null;
		boolean bMissStyle = false;
		
		List<String> styleIds = oldStylesModel.getAllPropertyNames();
		for (String styleId: styleIds)
		{
			IModel oldStyleModel = oldStylesModel.getPropertyAsModel(styleId);
			if (oldStyleModel != null)
			{
				String value = oldStyleModel.getPropertyAsString("i");
				// A style without "i" is not converted and stays in the old model. It only flags
				// that a fallback style is needed.
				if (value == null) {
					bMissStyle = true;
					continue;
				}
				
				IModel newStyleModel = parseStyleToConvert(oldStyleModel);
				String oldId = newStyleModel.getPropertyAsString("I");
				// The old id string is decoded to a number and re-encoded with the new generator.
				// The largest number is kept for the counter.
				int idCount = DrUtOldIdGenerator.Decode(oldId);
				if (maxIdCount < idCount) {
					maxIdCount = idCount;
				}
				String newId = DrUtIdGenerator.stringFromNumber(idCount);
				newStyleModel.setProperty("I", newId);
				
				m_stylesIdMap.put(oldId, newId);
				
				if (newId != null)
				{
					newStylesModel.setProperty(newId, newStyleModel);
				}
				
				// Converted styles are removed and destroyed one by one; skipped ones remain until
				// the whole old model is destroyed.
				oldStylesModel.deleteProperty(styleId);
				oldStyleModel.destroy();
			}
		}
		
		if (bMissStyle) {
			// The fallback id is one past the largest converted id, so it cannot clash with them.
			// For example, ids decoding to 3 and 7 give the fallback 8, and "C!" becomes 8.
			maxIdCount += 1;
			m_defaultStyleId = DrUtIdGenerator.stringFromNumber(maxIdCount);
			IModel newStyleModel = oldStylesModel.getModelManager().newModel("S");
			newStyleModel.setProperty("I", m_defaultStyleId);
			newStyleModel.setProperty("T", DrStStyleType.PEN.intValue());
			newStyleModel.setProperty("P", DrStPenType.SIMPLE.intValue());
			newStyleModel.setProperty("W", 2);
			
			newStylesModel.setProperty(m_defaultStyleId, newStyleModel);
		}
		
		// "C!" holds the largest style id in use. When no style was converted and none was
		// missing, it is the encoding of 0.
		newStylesModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(maxIdCount));
		return newStylesModel;
	}

	private IModel parseStyleToConvert(IModel oldStyleModel)
	{
		// Copies the id unchanged, maps the type and pen kind, and renames the remaining
		// properties. Old lower-case "c" and "a" become upper-case, while old upper-case "D", "C",
		// "J", "A" and "R" become lower-case.
		IModel newStyleModel = oldStyleModel.getModelManager().newModel("S");
		
		String styleId = oldStyleModel.getPropertyAsString("i");
		newStyleModel.setProperty("I", styleId);
		
		int oldStyleType = oldStyleModel.getPropertyAsInt("t", -1);
		int newStyleType = toNewStyleType(oldStyleType);
		newStyleModel.setProperty("T", newStyleType);
		
		int oldPenType = oldStyleModel.getPropertyAsInt("k", -1);
		int newPenType = toNewPenType(oldPenType);
		newStyleModel.setProperty("P", newPenType);
		
		Object value = null;
		value = oldStyleModel.getPropertyAsObject("s");
		newStyleModel.setPropertyWithObject("W", value);
		value = oldStyleModel.getPropertyAsObject("c");
		if (value != null) newStyleModel.setPropertyWithObject("C", value);
		value = oldStyleModel.getPropertyAsObject("a");
		if (value != null) newStyleModel.setPropertyWithObject("A", value);
		value = oldStyleModel.getPropertyAsObject("D");
		if (value != null) newStyleModel.setPropertyWithObject("d", value);
		value = oldStyleModel.getPropertyAsObject("C");
		if (value != null) newStyleModel.setPropertyWithObject("c", value);
		value = oldStyleModel.getPropertyAsObject("J");
		if (value != null) newStyleModel.setPropertyWithObject("j", value);
		value = oldStyleModel.getPropertyAsObject("A");
		if (value != null) newStyleModel.setPropertyWithObject("a", value);
		value = oldStyleModel.getPropertyAsObject("R");
		if (value != null) newStyleModel.setPropertyWithObject("r", value);
		value = oldStyleModel.getPropertyAsObject("IT");
		if (value != null) newStyleModel.setPropertyWithObject("t", value);
		
		// "CA" is a flat list of red, green, blue triples. A trailing partial triple is dropped,
		// and at least two colours are needed.
		List<?> colors = oldStyleModel.getPropertyAsList("CA");
		if (colors != null)
		{
			// For example, 7 entries give a count of 6, so two colours are built and the seventh
			// entry is ignored.
			int count = colors.size() / 3 * 3;
			if (count >= 6)
			{
				List<String> colorList = new ArrayList<String>();
				for (int i = 0; i < count; i += 3)
				{
					// Each component is masked to 0..255 and written as two hex digits. For
					// example, 255, 0, 16 becomes "ff0010".
					String red = String.format("%02x", CmUtils.toInt(colors.get(i)) & 0xff);
					String green = String.format("%02x", CmUtils.toInt(colors.get(i + 1)) & 0xff);
					String blue = String.format("%02x", CmUtils.toInt(colors.get(i + 2)) & 0xff);
					
					colorList.add(red + green + blue);
				}
				// This replaces any "c" copied from the old "C" above, because both use the same
				// key.
				newStyleModel.setProperty("c", colorList);
			}
		}
		
		return newStyleModel;
	}
	
	//**********************************************************************
	//	element
	//**********************************************************************
	private IModel parseElementsToConvert(IModel oldElemsModel)
	{
		// Resets the group map and the id maximum, then walks the top level with no enclosing
		// groups.
		IModel newElemsModel = oldElemsModel.getModelManager().newModel("EM");
		
		m_groupIdMap = new HashMap<String, ArrayList<String>>();
		m_maxIdCount = 0;
		
		parseElementsToConvert(oldElemsModel, newElemsModel, null);

		newElemsModel.setProperty("C", DrUtIdGenerator.stringFromNumber(m_maxIdCount));
		return newElemsModel;
	}
	
	private void parseElementsToConvert(IModel oldElemsModel, IModel newElemsModel, ArrayList<String> groupIdList)
	{				
		IModel node = oldElemsModel.getFirstChild();
		 while (node != null)
		 {
			 IModel newElemModel = parseElementToConvert(node, newElemsModel, groupIdList);
			 // A null result means the node had no id or was a group. Groups are not emitted as
			 // elements; their children are added by the recursive walk instead.
			 if (newElemModel == null) {
				 node = node.getNextSibling();
				 continue; 	
			 }
			 
			 String oldId = newElemModel.getPropertyAsString("I");
			 int idCount = DrUtOldIdGenerator.Decode(oldId);
			 if (m_maxIdCount < idCount) {
				 m_maxIdCount = idCount;
			 }
			 
			 String newId = DrUtIdGenerator.stringFromNumber(idCount);
			 newElemModel.setProperty("I", newId);
			 
			 newElemsModel.add(newElemModel);
			 
			 // groupIdList holds the whole chain of enclosing groups. An element in group B inside
			 // group A is therefore listed under both A and B.
			 if (groupIdList != null) {
				 for (String groupId: groupIdList) {
					 ArrayList<String> array = m_groupIdMap.get(groupId);
					 if (array != null) {
						 array.add(newId);
					 }
				 }
			 }
			 
			 node = node.getNextSibling();
		 }
	}
	
	private IModel parseElementToConvert(IModel oldModel, IModel newElemsModel, ArrayList<String> groupIdList)
	{
		// Returns the converted element, or null when "i" is missing (logged) or the node is a
		// group.
		IModel newElemModel = oldModel.getModelManager().newModel("E");
		
		Object value = oldModel.getPropertyAsObject("i");
		if (value == null) {
			CmLog.debug("elemId not found");
			newElemModel = null;
		}
		else {
			newElemModel.setPropertyWithObject("I", value);
			
			int oldElementType = oldModel.getPropertyAsInt("t", DrElementType_Ver2._UNDEFINE);
			int newElementType = toNewElementType(oldElementType);
			newElemModel.setProperty("T", newElementType);

			value = oldModel.getPropertyAsObject("a");
			if (value != null) newElemModel.setPropertyWithObject("A", value);

			// The type is read again with UNKNOWN as default. A node with a missing or unlisted
			// type matches no branch and keeps only "I", "T" and "A".
			int elementType = oldModel.getPropertyAsInt("t", DrElementType_Ver2.UNKNOWN);
			if (elementType == DrElementType_Ver2.STROKE)
			{
				newElemModel.setProperty("B", DrElementBaseType.POINTS.intValue());
				
				int oldStrokeType = oldModel.getPropertyAsInt("k", DrStrokeType_Ver2._UNDEFINE);
				int newStrokeType = toNewStrokeType(oldStrokeType);
				newElemModel.setProperty("t", newStrokeType);

				String oldId = oldModel.getPropertyAsString("s");
				// m_stylesIdMap is set on both branches of convertModel before this runs. A
				// missing or unmapped style id falls back to the default style and forces the
				// REDUCED stroke type.
				String newId = m_stylesIdMap.get(oldId);
				if (newId == null)
				{
					newId = m_defaultStyleId;
					newElemModel.setProperty("t", DrStrokeType.REDUCED.intValue());
				}
				
				// When the fallback id is also null, the stroke gets no "p" style.
				IModel styleModel = newId != null ? m_stylesModel.getPropertyAsModel(newId) : null;
				if (styleModel != null)
				{
					newElemModel.setProperty("p", styleModel);
				}
				
				value = oldModel.getPropertyAsObject("p");
				newElemModel.setPropertyWithObject("P", value);
				
				value = oldModel.getPropertyAsObject("RD");
				newElemModel.setPropertyWithObject("d", value);
				
				value = oldModel.getPropertyAsObject("z");
				newElemModel.setPropertyWithObject("z", value);
				
				value = oldModel.getPropertyAsObject("S");
				newElemModel.setPropertyWithObject("g", value);
				
				value = oldModel.getPropertyAsObject("A");	
				if (value != null) newElemModel.setPropertyWithObject("oi", value);

				
			}
			else if (elementType == DrElementType_Ver2.GROUP)
			{
				String oldId = newElemModel.getPropertyAsString("I");
				// The group id gets the same decode and re-encode as elements, but it does not
				// raise m_maxIdCount; convertGroup keeps its own maximum.
				long idCount = DrUtOldIdGenerator.Decode(oldId);

				String newGrpId = DrUtIdGenerator.stringFromNumber(idCount);
				ArrayList<String> memberIdList = new ArrayList<String>();
				m_groupIdMap.put(newGrpId, memberIdList);
				
				// The group is pushed onto the chain of enclosing groups; a new list is started at
				// top level.
				if (groupIdList != null) {
					groupIdList.add(newGrpId);
				}
				else {
					groupIdList = new ArrayList<String>();
					groupIdList.add(newGrpId);
				}
				
				parseElementsToConvert(oldModel, newElemsModel, groupIdList);
				// Pops this group after its children are walked, so siblings that follow it are
				// not counted as its members.
				groupIdList.remove(groupIdList.size() - 1);
				newElemModel = null;
			}
			else if (elementType == DrElementType_Ver2.UNIT)
			{
				// A unit becomes a rectangle-based element with "E?" set to false, and its "u"
				// value is copied unchanged.
				newElemModel.setProperty("B", DrElementBaseType.RECT.intValue());
				
				newElemModel.setProperty("E?", false);
				value = oldModel.getPropertyAsObject("u");
				newElemModel.setPropertyWithObject("u", value);
			}
		}
		
		return newElemModel;
	}
	
	private IModel convertGroup(IModel modelM)
	{
		// Emits one "G" model per group, with each member element id as a property whose value is
		// 0, and a "C!" counter holding the largest group id.
		IModel newGroupsModel = modelM.getModelManager().newModel("GM");
		
		long maxIdCount = 0;
		if (m_groupIdMap != null)
		{
			for (String groupId: m_groupIdMap.keySet())
			{
				IModel newGroupModel = modelM.getModelManager().newModel("G");
				
				long groupIdVal = DrUtIdGenerator.numberFromString(groupId);
				if (maxIdCount < groupIdVal) {
					maxIdCount = groupIdVal;
				}
				
				ArrayList<String> memberIds = m_groupIdMap.get(groupId);
				for (String memId: memberIds)
				{
					newGroupModel.setProperty(memId, 0);
				}
				
				newGroupsModel.setProperty(groupId, newGroupModel);
			}
		}
		
		newGroupsModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(maxIdCount));
		return newGroupsModel;
	}
	
}
