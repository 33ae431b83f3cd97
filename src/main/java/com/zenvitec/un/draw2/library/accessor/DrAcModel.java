/*
 * Wraps IModel trees in static helpers; most public methods check their arguments, log a failure
 * through DrUtLogger.error and return null, false or 0 rather than throwing. The helpers cover
 * creating models through the parent's model manager, navigating and editing parents, siblings and
 * children, typed property reads and writes, and a text dump. Typed readers build on
 * propertyForName, numberPropertyForName and arrayPropertyForName, and each set…ForName method
 * stores through setPropertyForName. Deep comparison runs from equalCompletely through
 * checkModelEquality, checkPropertiesEquality and checkValueEquality, which call one another
 * recursively. toString and stringValue recurse the same way over nested values and children.
 */
package com.zenvitec.un.draw2.library.accessor;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DrAcModel {

	/**
	 * Four spaces form one nesting level in the text dump. stringValue repeats it level + 1 times
	 * for list and map items, and toString inserts it after every newline of a child's dump.
	 */
	static private final String singleIndent = "    ";

	////////////////////////////////////////////////////////////////////////////////
	// public methods
	////////////////////////////////////////////////////////////////////////////////

	public static boolean checkModel(IModel object) {
		// Overload resolution picks this version when the argument's static type is IModel, and it
		// only tests for null. The Object overload below uses instanceof, which is also false for
		// null.
		return object != null;
	}
	
	public static boolean checkModel(Object object) {
		return object instanceof IModel;
	}

	//////////////////////////////////////////////////////////////////////////////
	// model access
	//////////////////////////////////////////////////////////////////////////////

    public static IModel newModelWithType(String modelType, IModel parent){
    	// The factory comes from the parent's model manager, so a parent is required even though
    	// the new model is not attached to it here. A null type, or a parent with no manager, logs
    	// an error and returns null.
    	IModel newModel = null;
    	
    	if(modelType == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
        	IModelManager manager = modelManager(parent);
        	if(manager == null){
        		DrUtLogger.error(1, null);
        	}
        	else{
            	newModel = manager.newModel(modelType);
        	}
    	}
    	
    	return newModel;
    }
    
    public static String type(IModel model){
    	String retValue = null;
		
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		retValue = model.getModelType();
    	}

    	return retValue;
    }
    
    public static int version(IModel model)
    {
    	// A null model logs an error and yields 0, which callers cannot tell apart from a stored
    	// version of 0.
    	int retValue = 0;
    	
    	if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		retValue = model.getVersion();
    	}
    	
    	return retValue;
    }
    
    public static void setVersion(int version, IModel model)
    {
    	if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		model.setVersion(version);
    	}
    }
    
    public static boolean equals(IModel model, IModel otherModel)
    {
    	// Identity is decided by IModel.equalsToModel. Two null arguments compare as unequal, not
    	// equal.
    	boolean isEqual = false;
    	
    	if(model != null && otherModel != null){
    		isEqual = model.equalsToModel(otherModel);
    	}
 
    	return isEqual;
    }
    
    public static boolean equalProperties(IModel model, IModel otherModel, boolean stringent)
    {
    	// If equalsToModel already matches, properties are not compared. Otherwise stringent is
    	// passed on as excludeReservedProperties, so true ignores names beginning with '!' or '?'
    	// on both sides. Children are never compared here.
    	boolean isEqual = false;
    	
    	if(model != null && otherModel != null){
    		if(model.equalsToModel(otherModel)){
    			isEqual = true;
    		}
    		else{
        		isEqual = checkPropertiesEquality(model, otherModel, stringent);
    		}
    	}
    	
    	return isEqual;
    }
    
    public static boolean equalChildren(IModel model, IModel otherModel, boolean stringent)
    {
    	// The models' own properties are ignored. Children are paired by position along the two
    	// sibling chains, and each pair is compared in full (properties and descendants) through
    	// checkModelEquality. Example: [A, B] and [A', B'] match only if A matches A', B matches
    	// B', and both chains end together.
    	boolean isEqual = false;
    	
    	if(model != null && otherModel != null){
    		if(model.equalsToModel(otherModel)){
    			isEqual = true;
    		}
    		else{
        		IModel child = model.getFirstChild();
        		IModel otherChild = otherModel.getFirstChild();
        	
        		while(child != null){
        			if(checkModelEquality(child, otherChild, stringent) == false)
        				return false;
        			
        			child = child.getNextSibling();
        			otherChild = otherChild.getNextSibling();
        		}
        	
        		// The loop stops only when the first chain runs out, so equality also needs the
        		// second chain to be exhausted at the same point.
        		if(child == null && otherChild == null)
        			isEqual = true;
    		}
    	}
    	
    	return isEqual;
    }
    
    public static boolean equalCompletely(IModel model, IModel otherModel, boolean stringent){
    	
    	// Compares properties and then the whole subtree recursively. stringent again means
    	// reserved '!' or '?' properties are skipped.
    	return checkModelEquality(model, otherModel, stringent);
    }

	//////////////////////////////////////////////////////////////////////////////
	// parent-child access
	//////////////////////////////////////////////////////////////////////////////

	public static IModel parent(IModel model){
		IModel parent = null;
		
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		parent = model.getParent();
    	}
		
		return parent;
	}
	
	public static IModel root(IModel model){
		// Recurses once per ancestor, so the call depth equals the model's depth in the tree. A
		// model with no parent is returned as its own root.
		if(model == null){
    		DrUtLogger.error(0, null);
			model = null;
		}
		else{
			IModel parent = model.getParent();
			if(parent != null){
				model = root(parent);
			}
		}
		return model;
	}
	
	public static IModel prevSibling(IModel model) {
		IModel prevModel = null;
		if(model == null){
			DrUtLogger.error(0, null);
		}
		else{
			prevModel = model.getPrevSibling();
		}
		return prevModel;
	}
	
	public static IModel nextSibling(IModel model) {
		IModel nextModel = null;
		if(model == null){
			DrUtLogger.error(0, null);
		}
		else{
			nextModel = model.getNextSibling();
		}
		return nextModel;
	}

	//////////////////////////////////////////////////////////////////////////////
	// children access
	//////////////////////////////////////////////////////////////////////////////
	
	public static IModel firstChild(IModel model){
		IModel firstChild = null;
		
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		firstChild = model.getFirstChild();
    	}
		
		return firstChild;
	}
	
	public static IModel lastChild(IModel model){
		IModel lastChild = null;
		
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		lastChild = model.getLastChild();
    	}
		
		return lastChild;
	}
	
	public static boolean hasChild(IModel model){
		// Only the first child is looked at, so this takes constant time, unlike childCount.
		boolean hasChild = false;
		
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else if(model.getFirstChild() != null){
    		hasChild = true;
    	}
		
		return hasChild;
	}
	
	public static boolean checkChild(IModel model, IModel parent){
		// Compares parent with model.getParent() through equalsToModel, so only direct children
		// count, not deeper descendants.
		boolean isChild = false;
		
		if(model == null || parent == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		isChild = parent.equalsToModel(model.getParent());
    	}
		
		return isChild;
	}
	
	public static int childCount(IModel model){
		// Counts by walking the next-sibling chain from the first child, so the cost grows with
		// the number of children. A null model logs an error and returns 0.
		int count = 0;
		
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
			IModel child = model.getFirstChild();
			while(child != null){
				++count;
				child = child.getNextSibling();
			}
    	}
		
		return count;
	}
	
	public static void addChild(IModel model, IModel parent){
		if(model == null || parent == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		parent.add(model);
    	}
	}
	
	public static void insertChild(IModel model, IModel refModel){
		if(model == null || refModel == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		// The parent is looked up from refModel, so refModel must already sit in a tree. The
    		// pair is passed to insertBefore as (refModel, model).
    		IModel parent = refModel.getParent();
    		if(parent == null){
        		DrUtLogger.error(1, null);
    		}
    		else{
    			parent.insertBefore(refModel, model);
    		}
    	}
	}
	
	public static void replaceChild(IModel model, IModel refModel){
		if(model == null || refModel == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		// Unlike insertChild, the parent is looked up from model, and insertBefore receives
    		// the pair as (model, refModel). model is then removed from that parent.
    		IModel parent = model.getParent();
    		if(parent == null){
        		DrUtLogger.error(1, null);
    		}
    		else{
    			parent.insertBefore(model, refModel);
    			parent.remove(model);
    		}
    	}
	}
	
	public static void removeChild(IModel model){
		if(model == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		// A model with no parent is left as it is, and no error is logged in that case.
    		IModel parent = model.getParent();
    		if(parent != null){
    			parent.remove(model);
    		}
    	}
	}
	
	public static void removeFirstChild(IModel parent){
		if(parent == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		IModel firstChild = parent.getFirstChild();
    		if(firstChild != null){
    			parent.remove(firstChild);
    		}
    	}
	}
	
	public static void removeLastChild(IModel parent){
		if(parent == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		IModel lastChild = parent.getLastChild();
    		if(lastChild != null){
    			parent.remove(lastChild);
    		}
    	}
	}
	
	public static void removeChildren(IModel parent){
		if(parent == null){
    		DrUtLogger.error(0, null);
    	}
    	else{
    		IModel firstChild = parent.getFirstChild();
    		
    		// Re-reads the first child after each removal rather than following sibling links from
    		// a node that was just removed. The loop ends once the parent reports no first child.
    		while(firstChild != null){
    			parent.remove(firstChild);
    			
    			firstChild = parent.getFirstChild();
    		}
    	}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// property access
	//////////////////////////////////////////////////////////////////////////////
	
	public static boolean hasPropertyForName(String name, IModel model){
		// Like the other property accessors, a null name or null model is logged and the neutral
		// result (false here) is returned, without an exception.
		boolean hasProperty = false;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else
		{
			hasProperty = model.hasProperty(name);
		}
		
		return hasProperty;
	}
	
	public static boolean checkPropertiesOfModel(IModel model, boolean excludeReservedProperties){
		boolean hasProps = false;
		
		if(model == null)
		{
			DrUtLogger.error(0, null);
		}
		else{

			// With excludeReservedProperties, the scan stops at the first name not beginning with
			// '!' or '?'. A model holding only ["!a", "?b"] therefore reports false. Without the
			// flag, any property at all counts.
			List<String> propNames = model.getAllPropertyNames();

			// A null name list is logged and treated as no properties.
			if(propNames == null){
				DrUtLogger.error(1, null);
			}
			else if(excludeReservedProperties)
			{
				for (String propName : propNames)
				{
					boolean isReservedPropName = checkReservedPropertyName(propName);
					if(isReservedPropName == false)
					{
						hasProps = true;
						break;
					}
				}
			}
			else{
				hasProps = propNames.size() > 0 ? true : false;
			}
		}
		
		return hasProps;
	}
	
	public static Object propertyForName(String name, IModel model){
		Object value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else
		{
			value = model.getPropertyAsObject(name);
		}
		
		return value;
	}
	
	public static String stringPropertyForName(String name, IModel model){
		String value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{
			value = model.getPropertyAsString(name);
		}
		
		return value;
	}
	
	public static Number numberPropertyForName(String name, IModel model){
		Number value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{
			value = model.getPropertyAsNumber(name);
		}
		
		return value;
	}
	
	public static byte[] dataPropertyForName(String name, String mimeType, IModel model){
		byte[] value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			// The blob's data is returned only when its stored mime type equals the requested one.
			// A mismatch or a null mimeType yields null, just as a missing property does.
			Blob blob = model.getPropertyAsBlob(name);
			if(blob != null)
			{
				if(blob.getMimeType().equals(mimeType)){
					value = blob.getData();
				}
			}
		}
		
		return value;
	}
	
	public static List<Byte> mutableDataPropertyForName(String name, String mimeType, IModel model){
		List<Byte> ret = null;
		
		// Each byte is boxed into a new list, so edits to the returned list do not reach the
		// blob's array. null passes through when the property is missing or has another mime type.
		byte[] value = DrAcModel.dataPropertyForName(name, mimeType, model);
		
		if(value == null){
			ret = null;
		}
		else{
			ret = new ArrayList<Byte>(value.length);
			for(byte b : value){
				ret.add(b);
			}
		}

		return ret;
	}
	
	/**
	 * Although deprecated, this method still supplies the list read by stringArrayPropertyForName,
	 * numberArrayPropertyForName and the generic typed overload below.
	 */
	@Deprecated
	public static List<?> arrayPropertyForName(String name, IModel model){
		List<?> value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			value = model.getPropertyAsList(name);
		}
		
		return value;
	}
	
	public static List<String> stringArrayPropertyForName(String name, IModel model){
		List<String> ret = null;
		List<?> array = arrayPropertyForName(name, model);
		if(array == null){
			ret = null;
		}
		else{
			 // Each element goes through CmUtils.toString, so the result keeps the stored list's
			 // size and order.
			 ret = new ArrayList<String>(array.size());
			for(Object o : array){
				String s = CmUtils.toString(o);
				ret.add(s);
			}
		}
		
		return ret;
	}
	
	public static List<Number> numberArrayPropertyForName(String name, IModel model){
		List<Number> ret = null;
		List<?> array = arrayPropertyForName(name, model);
		if(array == null){
			ret = null;
		}
		else{
			ret = new ArrayList<Number>(array.size());
			for(Object o : array){
				if(o instanceof Number){
					ret.add((Number) o);
				}
				else{
					Double d = CmUtils.toDouble(o);
					if(d != null){
						ret.add(d);
					}
					else{
						ret.add(0);
					}
				}
			}
		}
		
		return ret;
	}
	
	public static <T> List<T> arrayPropertyForName(String name, IModel model, Class<T> elementType){
		
		List<T> ret = null;
		
		List<?> array = arrayPropertyForName(name, model);
		if(array == null)
		{
			ret = null;
		}
		else{
			// Every element must be an instance of elementType. One mismatch logs an error and
			// returns null for the whole list; this includes a null element, because
			// isInstance(null) is false. An empty list passes.
			for(Object o : array){
				if(elementType.isInstance(o) == false){
					DrUtLogger.error(0, null);
					return null;
				}
			}
			
			// After the loop has confirmed the element types, the list obtained from the model is
			// returned through an unchecked cast, not rebuilt here.
			ret = (List<T>)array;
		}
		
		return ret;
	}
	
	public static Map<String, ?> dictionaryPropertyForName(String name, IModel model){
		Map<String, ?> value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			value = model.getPropertyAsDictionary(name);
			if(value == null){
				value = null;
			}
		}
		
		return value;
	}
	
	public static Map<String, Number> variationPropertyForName(String name, IModel model){
		Map<String, Number> ret = null;
		// Values that are not numbers are rewritten in place through Map.Entry.setValue: strings
		// become CmUtils.toFloat(value) and anything else becomes 0f. For example, in {"w": "0.5",
		// "h": true}, w maps to CmUtils.toFloat("0.5") and h to 0f.
		Map<String, ?> dic = dictionaryPropertyForName(name, model);
		
		if(dic == null){
			ret = null;
		}
		else{
			for(Map.Entry<String, ?> entry : dic.entrySet()){
				Object value = entry.getValue();
				if(value instanceof Number == false){
					if(value instanceof String){
						((Map.Entry) entry).setValue(CmUtils.toFloat(value));
					}
					else{
						((Map.Entry) entry).setValue(0f);
					}
				}
			}
			
			ret = (Map<String, Number>)dic;
		}
		
		return ret;
	}
	
	public static PointArray pointArrayPropertyForName(String name, IModel model){
		PointArray value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			value = model.getPropertyAsPointArray(name);
		}
		
		return value;
	}

	public static Object rectArrayPropertyForName(String name, IModel model){
		PointArray value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			// The stored point array is dropped (null is returned) when
			// DrAcRectArray.checkRectArray rejects it, so a property of another shape reads as
			// missing.
			value = model.getPropertyAsPointArray(name);
			
			if(DrAcRectArray.checkRectArray(value) == false){
				value = null;
			}
		}
		
		return value;
	}
	
	public static Object sizeArrayPropertyForName(String name, IModel model){
		PointArray value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			// Same as the rect reader, but validated with DrAcSizeArray.checkSizeArray.
			value = model.getPropertyAsPointArray(name);
			
			if(DrAcSizeArray.checkSizeArray(value) == false){
				value = null;
			}
		}
		
		return value;
	}

	public static IModel modelPropertyForName(String name, IModel model){
		IModel value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{

			value = model.getPropertyAsModel(name);
		}
		
		return value;
	}
	

	public static Boolean boolPropertyForName(String name, IModel model){
		// Only a stored Boolean is accepted. A number or string such as 1 or "true" reads as null
		// and is not converted.
		Object obj = DrAcModel.propertyForName(name, model);
		Boolean value = null;
		if(obj instanceof Boolean){
			value = (Boolean)obj;
		}
		else{
			value = null;
		}
		return value;
	}
	
	public static boolean boolPropertyForName(String name, boolean fallback, IModel model)
	{
		Boolean value = boolPropertyForName(name, model);
		// The fallback covers both a missing property and a value that is not a Boolean.
		return (value != null) ? value : fallback;
	}
	
	public static Number bytePropertyForName(String name, IModel model){
		return numberPropertyForName(name, model);
	}
	
	public static byte bytePropertyForName(String name, byte fallback, IModel model)
	{
		Number value = bytePropertyForName(name, model);
		// Narrowing uses Number.byteValue, which keeps only the low 8 bits: a stored 300 reads as
		// 44.
		return (value != null) ? value.byteValue() : fallback;
	}
	public static Number shortPropertyForName(String name, IModel model){
		return numberPropertyForName(name, model);
	}
	
	public static short shortPropertyForName(String name, short fallback, IModel model)
	{
		Number value = shortPropertyForName(name, model);
		// shortValue keeps the low 16 bits: a stored 70000 reads as 4464.
		return (value != null) ? value.shortValue() : fallback;
	}
	
	public static Number intPropertyForName(String name, IModel model){
		return numberPropertyForName(name, model);
	}
	
	public static int intPropertyForName(String name, int fallback, IModel model)
	{
		Number value = intPropertyForName(name, model);
		// intValue truncates a fractional value toward zero: 2.9 reads as 2 and -2.9 as -2.
		return (value != null) ? value.intValue() : fallback;
	}
	
	public static <T extends Enum<T>>T intPropertyForName(String name, T fallback, IModel model)
	{
		// Unlike numberPropertyForName, a CmException from the lookup is caught and logged with
		// CmLog, and the fallback is kept. Otherwise the number's int value goes with fallback to
		// EnumUtil.enumOf, and that result is returned. A null name or model also returns
		// fallback.
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{
			
			Number value = null;
			try {
				value = model.getPropertyAsNumber(name);
			} catch (CmException e) {
				CmLog.error(e, "DrAcModel.enumPropertyForName: error in getPropertyAsNumber()");
			}
			if(value != null)
			{
				fallback = EnumUtil.enumOf(value.intValue(), fallback);
			}
		}
		return fallback;
	}
	public static <T extends Enum<T>>T intPropertyForName(String name, Class<T> enumType, IModel model)
	{
		// Returns null in place of a fallback when the name or model is null, the lookup throws
		// CmException, or the property is missing. Otherwise it returns EnumUtil.enumOf for the
		// int value and enumType.
		T value = null;
		
		if(name == null)
		{
			DrUtLogger.error(0, null);
		}
		else if(model == null)
		{
			DrUtLogger.error(1, null);
		}
		else{
			
			Number number = null;
			try {
				number = model.getPropertyAsNumber(name);
			} catch (CmException e) {
				CmLog.error(e, "DrAcModel.enumPropertyForName: error in getPropertyAsNumber()");
			}
			if(number != null)
			{
				value = EnumUtil.enumOf(number.intValue(), enumType);
			}
		}
		return value;
	}

	public static Long longPropertyForName(String name, IModel model){
		// Both long readers always throw UnsupportedOperationException, even though
		// setLongPropertyForName stores a long as a Number. Such values can be read back through
		// numberPropertyForName.
		throw new UnsupportedOperationException("64bit整数はマズイ");
	}
	
	public static long longPropertyForName(String name, long fallback, IModel model){
		throw new UnsupportedOperationException("64bit整数はマズイ");
	}
	
	public static Number floatPropertyForName(String name, IModel model){
		return numberPropertyForName(name, model);
	}
	
	public static float floatPropertyForName(String name, float fallback, IModel model)
	{
		Number value = numberPropertyForName(name, model);
		// Narrowing to float can lose precision for large stored integers or doubles.
		return (value != null) ? value.floatValue() : fallback;
	}
	
	public static Number doublePropertyForName(String name, IModel model){
		return numberPropertyForName(name, model);
	}

	public static double doublePropertyForName(String name, double fallback, IModel model)
	{
		Number value = doublePropertyForName(name, model);
		return (value != null) ? value.doubleValue() : fallback;
	}

	public static void setPropertyForName(String name, Object property, IModel model){
		// A null value is logged, not stored, so setting null cannot clear a property;
		// removePropertyForName deletes one instead.
		if(name == null || property == null){
			DrUtLogger.error(0, null);
		}
		else if(model == null){
			DrUtLogger.error(1, null);
		}
		else{
			model.setPropertyWithObject(name, property);
		}
	}
	
	public static void setStringPropertyForName(String name, String property, IModel model){
		setPropertyForName(name, property, model);
	}
	
	public static void setNumberPropertyForName(String name, Number property, IModel model){
		setPropertyForName(name, property, model);
	}
	
	public static void setDataPropertyForName(String name, byte[] property, String mimeType, IModel model){
		if(property == null || mimeType == null){
			DrUtLogger.error(0, null);
		}
		else{
			// The byte array and mime type are wrapped in a Blob, which dataPropertyForName later
			// matches on that same mime type.
			Blob blob = new Blob(property, mimeType);
			setPropertyForName(name, blob, model);
		}
	}
	
	public static void setDataPropertyForName(String name, List<Byte> property, String mimeType, IModel model){
		if(property == null || mimeType == null){
			DrUtLogger.error(0, null);
		}
		else{
			// The boxed bytes are copied into a primitive array in iteration order before being
			// wrapped in a Blob.
			byte[] data = new byte[property.size()];
			int i = 0;
			for(Byte b : property){
				data[i++] = b;
			}
			Blob blob = new Blob(data, mimeType);
			setPropertyForName(name, blob, model);
		}
	}
	
	public static void setArrayPropertyForName(String name, List<?> property, IModel model){
		setPropertyForName(name, property, model);
	}
	
	public static void setDictionaryPropertyForName(String name, Map<String, ?> property, IModel model){
		setPropertyForName(name, property, model);
	}
	
	public static void setPointArrayPropertyForName(String name, PointArray property, IModel model){
		// DrAcPointArray.checkPointArray validates the array first. A rejected array is logged and
		// not stored, and name and model are checked only later, inside setPropertyForName.
		if(DrAcPointArray.checkPointArray(property) == false){
			DrUtLogger.error(0, null);
		}
		else{
			setPropertyForName(name, property, model);
		}
	}
	
	public static void setRectArrayPropertyForName(String name, Object property, IModel model){
		if(DrAcRectArray.checkRectArray(property) == false){
			DrUtLogger.error(0, null);
		}
		else{
			setPropertyForName(name, property, model);
		}
	}
	
	public static void setSizeArrayPropertyForName(String name, PointArray property, IModel model){
		if(DrAcSizeArray.checkSizeArray(property) == false){
			DrUtLogger.error(0, null);
		}
		else{
			setPropertyForName(name, property, model);
		}
	}
	
	public static void setModelPropertyForName(String name, IModel property, IModel model){
		// The argument is typed IModel, so checkModel resolves to the overload that only rejects
		// null.
		if(checkModel(property) == false){
			DrUtLogger.error(0, null);
		}
		else{
			setPropertyForName(name, property, model);
		}
	}
	
	public static void setBoolPropertyForName(String name, boolean property, IModel model)
	{
		// The boolean is boxed to Boolean, the only type boolPropertyForName reads back.
		setPropertyForName(name, property, model);
	}
	
	public static void setBytePropertyForName(String name, byte property, IModel model){
		setNumberPropertyForName(name, property, model);
	}

	public static void setShortPropertyForName(String name, short property, IModel model){
		setNumberPropertyForName(name, property, model);
	}
	
	public static void setIntPropertyForName(String name, int property, IModel model){
		setNumberPropertyForName(name, property, model);
	}
	
	public static void setIntPropertyForName(String name, Enum<?> property, IModel model){
		// A null enum is logged, but the method still goes on and stores 0 under the name.
		// Otherwise EnumUtil.intValue supplies the number.
		int value = 0;
		if(property != null){
			value = EnumUtil.intValue(property);
		}
		else{
			DrUtLogger.error(0, "null value");
		}
		setNumberPropertyForName(name, value, model);
	}
	
	public static void setLongPropertyForName(String name, long property, IModel model){
		// The long is boxed to Long and stored as a Number. The long readers above throw rather
		// than read it.
		setNumberPropertyForName(name, property, model);
	}
	
	public static void setFloatPropertyForName(String name, float property, IModel model){
		setNumberPropertyForName(name, property, model);
	}
	
	public static void setDoublePropertyForName(String name, double property, IModel model){
		setNumberPropertyForName(name, property, model);
	}
	
	public static void removePropertyForName(String name, IModel model ){
		if(name == null){
			DrUtLogger.error(0, null);
		}
		else if(model == null){
			DrUtLogger.error(1, null);
		}
		else{
			model.deleteProperty(name);
		}
	}
	
	public static void removeAllProperties(IModel model)
	{		
		if(model == null)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			// Only names not starting with '!' or '?' are deleted, so reserved properties survive:
			// a model with ["!id", "x"] keeps "!id".
			List<String> allPropertyNames = model.getAllPropertyNames();

			if (allPropertyNames == null)
			{
				DrUtLogger.error(1, null);
			}
			else
			{
				for (String name : allPropertyNames)
				{
					if(checkReservedPropertyName(name) == false)
						model.deleteProperty(name);
				}
			}
		}
	}

	public static List<String> allPropertyNames(IModel model)
	{
		return allPropertyNames(model, false);
	}
	
	public static List<String> allPropertyNames(IModel model, boolean excludeReservedProperties)
	{
		List<String> result = null;
		
		if(model == null)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			// A null list from the model is logged and replaced by an empty list, so a non-null
			// model never yields null here. Filtering builds a new list that keeps the original
			// order.
			result = model.getAllPropertyNames();
			
			if(result == null)
			{
				DrUtLogger.error(1, null);
				result = new ArrayList<String>();
			}
			else if(excludeReservedProperties)
			{
				List<String> filtered = new ArrayList<String>();
				for(String name : result)
				{
					boolean isReservedPropName = checkReservedPropertyName(name);
					if(isReservedPropName == false)
					{
						filtered.add(name);
					}
				}
				result = filtered;
			}
		}

		return result;
	}	
	
	public static DrUtId idForName(String name, IModel model)
	{
		DrUtId uid = null;
		// A missing property yields null without calling DrUtIdGenerator. Otherwise the string is
		// parsed by DrUtIdGenerator.idFromString, and its result is returned as is.
		String str = stringPropertyForName(name, model);
		if(str != null)
		{
			uid = DrUtIdGenerator.idFromString(str);
		}
		return uid;
	}

	public static void setIdForName(String name, DrUtId uid, IModel model){
		// If DrUtIdGenerator gives no string for the id, the error is logged and the existing
		// property is left untouched.
		String str = DrUtIdGenerator.stringFromId(uid);
		if(str == null)
		{
			DrUtLogger.error(0, null);
		}
		else{
			setStringPropertyForName(name, str, model);
		}
		
	}
	
	public static Integer colorForName(String name, IModel model)
	{
		// Colors are stored as hex strings. null comes back when the property is missing;
		// otherwise the result of DrUtColorUtility.colorFromHexColorString is returned.
		String colorStr = stringPropertyForName(name, model);
		return (colorStr == null) ? null : DrUtColorUtility.colorFromHexColorString(colorStr);
	}

	public static void setColorForName(String name, int color, IModel model){
		
		// Stores the color as the hex string produced by DrUtColorUtility, which is the form
		// colorForName reads.
		String str = DrUtColorUtility.hexColorStringFromColor(color);
		
		setStringPropertyForName(name, str, model);
	}

	
	public static void setColorRGBForName(String name, int r, int g, int b, IModel model)
	{
		String str = DrUtColorUtility.hexColorStringFromRGB(r, g, b);
		
		setStringPropertyForName(name, str, model);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// destroy 
	//////////////////////////////////////////////////////////////////////////////
	
	public static void destroy(IModel model){
		
		if(model == null){
			DrUtLogger.error(0, null);
		}
		else{
			// Only delegates to IModel.destroy; the model is not detached from its parent by this
			// method.
			model.destroy();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// toString
	//////////////////////////////////////////////////////////////////////////////

	public static String toString(IModel model){
		if(model == null){
			// Returns the text "null", not a null reference, so the recursion in stringValue can
			// append the result directly.
			return "null";
		}

		// The dump opens with a newline. Nested dumps rely on this: every newline gets an indent
		// appended, which shifts the whole child block right by one level.
		StringBuilder result = new StringBuilder("\n");
		result.append("=====>> Model (")
			.append(model.getModelType())
			.append(")\n");
		
		List<String> names = model.getAllPropertyNames(); 
		if(names != null && names.size() > 0){
			result.append("----->> Properties\n");
			for(String name : names){
				// Each property line reads as the quoted name, a colon, then the tagged value from
				// stringValue at level 0, for example "w": (Nb) 10.
				Object value = model.getPropertyAsObject(name);
				result.append(JSONObject.quote(name))
					.append(": ");
				stringValue(result, value, 0);
				result.append("\n");
			}
			result.append("<<----- Properties\n");
		}
		
		List<IModel> children = model.getChildModels();
		if(children != null && children.size() > 0){
			result.append("----->> Children");
			for(IModel child : children)
			{
				String childStr = toString(child);
				// Replacing every newline with a newline plus four spaces indents all lines of the
				// child dump, including its leading one. A grandchild ends up indented twice, once
				// inside the child's dump and again here.
				String indented = childStr.replaceAll("\n", "\n" + singleIndent);
				result.append(indented).append("\n");
			}
			result.append("<<----- Children");
		}
		
		result.append("<<===== Model (")
			.append(model.getModelType())
			.append(")");
		
		return result.toString();
	}
	
	private static StringBuilder stringValue(StringBuilder result, Object value, int level){
		
		// Each value gets a type tag: (St) quoted string, (Nb) number, (Dt) bytes, (Pa) point
		// array, (Ar) list, (Dc) map, (??) anything else. Lists and maps recurse with level + 1.
		if(value instanceof String){
			return result.append("(St) ").append(JSONObject.quote((String)value));
		}
		else if(value instanceof Number){
			return result.append("(Nb) ").append(value.toString());
		}
		else if (value instanceof byte[]) {
			result.append("(Dt) <");
			byte[] bytes = (byte[])value;
			int len = bytes.length;
			int i = 0;
			// While more than four bytes remain, each group of four is printed as one 8-digit hex
			// word; the tail is then printed byte by byte. For 6 bytes, bytes 0 to 3 form one word
			// and bytes 4 and 5 follow as two-digit pairs. Exactly 4 bytes print as four pairs and
			// no word.
			while (i + 4 < len) {
				result.append(String.format("%08x ",
											((bytes[i + 0] & 0xff) << 24)
											| ((bytes[i + 1] & 0xff) << 16)
											| ((bytes[i + 2] & 0xff) << 8)
											| (bytes[i + 3] & 0xff)));
				i += 4;
			}
			while (i < len) {
				result.append(String.format("%02x", bytes[i++]));
			}
			return result.append(">");
		}
		else if(value instanceof PointArray){
			return result.append("(Pa) ").append(value.toString());
		}
		else{
			// An array of level + 1 NUL chars becomes level + 1 copies of singleIndent. At level
			// 0, items get four spaces and the closing bracket (outdent) gets none; at level 1,
			// items get eight and the bracket four.
			String indent = new String(new char[level + 1]).replace("\0", singleIndent);
			String outdent = indent.substring(singleIndent.length());
			
			if(value instanceof List<?>){
				result.append("(Ar) (\n");
				List<?> arr = (List<?>)value;
				boolean isFirst = true;
				for(Object o : arr){
					// The first item is followed by a bare newline, and each later item by a comma
					// and a newline.
					stringValue(result.append(indent), o, level + 1).append(isFirst? "\n" : ",\n");
					isFirst = false;
				}
				return result.append(outdent).append(")");
			}
			else if(value instanceof Map<?, ?>){
				result.append("(Dc) {\n");
				Map<?, ?> dic = (Map<?, ?>)value;
				boolean isFirst = true;
				Set<? extends Map.Entry<?,?>> entries = dic.entrySet();
				for(Map.Entry<?,?> entry : entries){
					result.append(indent)
						.append(JSONObject.quote(entry.getKey().toString()))
						.append(": ");
					// Map entries use the same separator rule as list items, with the quoted key's
					// toString in front of each value.
					stringValue(result, entry.getValue(), level + 1).append(isFirst? "\n" : ",\n");
					isFirst = false;
				}
				return result.append(outdent).append("}");
			}
		
			// A nested model is rendered with toString and re-indented by outdent. Control then
			// still reaches the final append, so the (??) tag and value.toString() come after that
			// dump.
			if(value instanceof IModel){
				String str = toString((IModel)value);
				result.append(str.replaceAll("\n", "\n" + outdent));
			}
			
			return result.append("(??) ").append(value.toString());
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////////////////////////////////////
	
	private static IModelManager modelManager(IModel model){
		// A null model yields null, which newModelWithType reports as its second error case.
		return model != null ? model.getModelManager() : null;
	}

	private static boolean checkReservedPropertyName(String name){
		boolean result = false;
		// A reserved name begins with '!' or '?'. charAt(0) needs a non-empty name, and a null
		// name throws.
		char c = name.charAt(0);
		if( c == '!' 
			|| c == '?')
		{
			result = true;
		}
		return result;
	}
	
	private static boolean checkValueEquality(Object v1, Object v2, boolean excludeReservedProperties)
	{
		boolean ret = false;
		// Values match only when both are non-null and of the same kind, so a null on either side,
		// or a String against a Number, compares unequal. Number.equals also compares the boxed
		// type, so Integer 1 and Double 1.0 differ.
		if(v1 != null && v2 != null)
		{
			if(v1 instanceof String)
			{
				if(v2 instanceof String)
				{
					ret = ((String) v1).equals((String)v2);
				}
			}
			else if(v1 instanceof Number)
			{
				if(v2 instanceof Number)
				{
					ret = ((Number) v1).equals((Number)v2);
				}
			}
			else if(v1 instanceof List<?>)
			{
				if(v2 instanceof List<?>)
				{
					List<?> list1 = (List<?>)v1;
					List<?> list2 = (List<?>)v2;
					// Lists must have equal length and match element by element, in order.
					if(list1.size() == list2.size())
					{
						for(int i = 0; i < list1.size(); ++i)
						{
							if(checkValueEquality(list1.get(i), list2.get(i), excludeReservedProperties) == false)
								return false;
						}
						ret = true;
					}
				}
			}
			else if(v1 instanceof Map<?, ?>)
			{
				if(v2 instanceof Map<?, ?>)
				{
					Map<?, ?> map1 = (Map<?, ?>)v1;
					Map<?, ?> map2 = (Map<?, ?>)v2;
					// Maps must have equal size, and every key of map1 must map to a non-null,
					// equal value in map2. Given equal sizes, this also rules out extra keys in
					// map2.
					if(map1.size() == map2.size())
					{
						Set<?> keys = map1.keySet();
						for(Object key : keys)
						{
							Object v_1 = map1.get(key);
							Object v_2 = map2.get(key);
							if(v_1 == null || v_2 == null || checkValueEquality(v_1, v_2, excludeReservedProperties) == false)
								return false;
						}
						ret = true;
					}
				}
			}
			else if(v1 instanceof Blob)
			{
				if(v2 instanceof Blob)
				{
					Blob blob1 = (Blob)v1;
					Blob blob2 = (Blob)v2;
					// Blobs match when their mime types are equal and Arrays.equals finds the same
					// bytes.
					if(blob1.getMimeType().equals(blob2.getMimeType()))
					{
						if(Arrays.equals(blob1.getData(), blob2.getData()))
						{
							ret = true;
						}
					}
				}
			}
			else if(v1 instanceof PointArray)
			{
				if(v2 instanceof PointArray)
				{
					ret = DrUtMathUtility.checkEquality((PointArray)v1, (PointArray)v2);
				}
			}
			else if(v1 instanceof IModel)
			{
				if(v2 instanceof IModel)
				{
					// A model held as a property value is compared in full, properties and
					// children, so the recursion also passes through nested models.
					ret = checkModelEquality((IModel)v1, (IModel)v2, excludeReservedProperties);
				}
			}
		}
		return ret;
	}
	
	private static boolean checkModelEquality(IModel m1, IModel m2, boolean excludeReservedProperties)
	{
		boolean ret = false;
		// A true equalsToModel decides at once. Otherwise properties must match first; then
		// children are paired by position and compared recursively, and the first mismatching pair
		// returns false.
		if(m1 != null && m2 != null)
		{
			if(m1.equalsToModel(m2))
				ret = true;
			else if(checkPropertiesEquality(m1, m2, excludeReservedProperties))
			{
				// 子モデルを順に比較
				IModel child1 = m1.getFirstChild();
				IModel child2 = m2.getFirstChild();
				
				while(child1 != null)
				{
					if(checkModelEquality(child1, child2, excludeReservedProperties) == false)
						return ret;
					
					child1 = child1.getNextSibling();
					child2 = child2.getNextSibling();
				}
				
				// After the loop child1 is null, so this only catches m2 having more children than
				// m1.
				if(child1 != null || child2 != null)
				{
					ret = false;
				}
				else
				{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	private static boolean checkPropertiesEquality(IModel m1, IModel m2, boolean excludeReservedProperties)
	{
		boolean ret = false;
		if(m1 != null && m2 != null)
		{
			// Names checked on m1 are remembered so the second pass can find names that exist only
			// in m2.
			Set<String> checkedName = new HashSet<String>();
			
			// 比較 m1
			Iterator<String> iter = m1.getAllPropertyNames().iterator();
			while(iter.hasNext())
			{
				String name = iter.next();
				
				if(excludeReservedProperties && checkReservedPropertyName(name))
					continue;
				
				// A name missing from m2 gives a null v2, which checkValueEquality treats as
				// unequal.
				Object v1 = m1.getPropertyAsObject(name);
				Object v2 = m2.getPropertyAsObject(name);
				
				if(checkValueEquality(v1, v2, excludeReservedProperties) == false)
					return ret;
				
				checkedName.add(name);
			}

			// 比較 m2
			iter = m2.getAllPropertyNames().iterator();
			while(iter.hasNext())
			{
				String name = iter.next();

				if(excludeReservedProperties && checkReservedPropertyName(name))
					continue;
				
				// Example: m1 {a:1} and m2 {a:1, b:2} pass the first loop but fail here on b. With
				// exclusion on, an extra "!b" in m2 would be skipped and the two would match.
				if(checkedName.contains(name) == false)
					return ret;
			}
			
			ret = true;
		}
		
		return ret;
	}
}
