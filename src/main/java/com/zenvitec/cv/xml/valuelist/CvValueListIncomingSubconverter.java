/*
 * Reads a value-list XML file into a model. accept binds the item to a directory context and fills
 * it with the subclass's model type. convert then loads the file, finds the value-list root in the
 * subclass namespace, and writes each keyed child element as one model property. parseValue turns
 * one element into a String, Integer, Double, Boolean, List, Map or null, and recurses for arrays
 * and maps. For an unknown element name it throws ParseValueException, which each caller catches,
 * so a bad entry is dropped and its siblings are kept. Subclasses supply the model type, version,
 * namespace and file prefix.
 */
package com.zenvitec.cv.xml.valuelist;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class CvValueListIncomingSubconverter implements ICvSubconverter
{

	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#accept(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public boolean accept(CvConvertItem ci)
	{
		// Only directory contexts are handled; for any other context accept refuses the item, so
		// another subconverter can take it.
		CvDirectoryConvertContext dirContext = CmUtils.as(ci.context, CvDirectoryConvertContext.class);
		if (dirContext == null)
		{
			return false;
		}
		else
		{
			dirContext.fillIncomingItem(ci, targetModelType());
			return true;
		}
	}


	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#convert(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
    public void convert(CvConvertItem ci)
	{
		// This unchecked cast relies on accept having returned true for this item first.
		CvDirectoryConvertContext dirContext = (CvDirectoryConvertContext)ci.context;

		File inputFile = dirContext.makeExternalFilePath(ci.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(inputFile);
		
		// The root must be a value-list child of the document in the subclass's namespace;
		// otherwise the whole file is rejected with CV0049.
		Element rootElem = XmlUtils.Incoming.getChildElementByName(doc, CvValueListDef.ELEMENT_VALUE_LIST, namespaceURI());
		if (rootElem == null)
		{
			throw new CmException("CV0049", "invalid file.");
		}
		parseValueListElement(rootElem, ci.model, dirContext);
	}


    @Override
	public String getKey()
	{
    	// The key is the file prefix, while the outgoing counterpart uses the model type as its
    	// key.
    	return targetFilePrefix();
	}


	private void parseValueListElement(Element valueListElem, IModel valueModel,
			CvDirectoryConvertContext dirContext)
	{
		// The version is stamped on the model before any property is set.
		valueModel.setVersion(targetModelVersion());

		parseChildValues(valueListElem, valueModel, dirContext);
	}

	
	protected void parseChildValues(Element valueListElem, IModel parentModel,
			CvDirectoryConvertContext dirContext)
	{
		// Only element children are parsed; text and comment nodes between them are skipped.
		NodeList childElems = valueListElem.getChildNodes();
		if (childElems != null)
		{
			int childCount = childElems.getLength();
			for (int i = 0; i < childCount; i++)
			{
				Node child = childElems.item(i);
				if (child != null && child instanceof Element)
				{
					Element childElem = (Element)child;
					parseValueElement(childElem, parentModel, dirContext);
				}
			}
		}
	}


	/**
	 * Chooses between Integer and Double. "42" parses as an int, while "4.5", "1e3" and
	 * "3000000000" (beyond int range) fail here and are read as Double.
	 */
	private boolean isInteger(String numStr)
	{
		boolean isInt = true;
		try
		{
			Integer.parseInt(numStr);
		}
		catch (Throwable t)
		{
			isInt = false;
		}
		return isInt;
	}

	protected void parseValueElement(Element valueElem, IModel parentModel,
			CvDirectoryConvertContext dirContext)
	{
		String key = valueElem.getAttribute(CvValueListDef.ATTR_KEY);
		if (key != null)
		{
			try
			{
				// A ParseValueException drops only this property; the model keeps the siblings
				// that parsed.
				parentModel.setPropertyWithObject(key, parseValue(valueElem));
			}
			catch (ParseValueException ex)
			{
				// ignore this property
			}
		}
	}
	
	
    
    /**
     * Unchecked marker with no message, thrown only from parseValue for an unsupported element
     * name or a missing value attribute.
     */
    class ParseValueException extends RuntimeException
    {
        public ParseValueException() { };
        public String toString() { return "ParseValueException"; }
    }
    
    
	private Object parseValue(Element valueElem)
	{
		Object value = null;
		// The do/while(false) acts as a block: each matched kind leaves it with break, and an
		// element that fails every test reaches the throw.
		do {
			String valueAttr = valueElem.getAttribute(CvValueListDef.ATTR_VALUE);
			if (valueAttr == null)
			{
				throw new ParseValueException();
			}
			String propName = valueElem.getLocalName();
			if(propName.equals(CvValueListDef.ELEMENT_STRING_VALUE))
			{
				value = valueAttr;
				break;
			}
			if(propName.equals(CvValueListDef.ELEMENT_NUMBER_VALUE))
			{
				if(isInteger(valueAttr))
				{
					// Example: value="7" gives Integer 7, and value="7.25" gives Double 7.25.
					value = Integer.valueOf(CmUtils.toInt(valueAttr));
				}
				else
				{
					value = Double.valueOf(CmUtils.toDouble(valueAttr));
				}
				break;
			}
			if(propName.equals(CvValueListDef.ELEMENT_BOOLEAN_VALUE))
			{
				value = Boolean.valueOf(CmUtils.toBool(valueAttr));
				break;
			}
			if(propName.equals(CvValueListDef.ELEMENT_ARRAY_VALUE))
			{
				// Array children keep document order. A child that fails to parse is left out, so
				// the list can be shorter than the number of child elements.
				List<Object> listValue = null;
				NodeList childElements = valueElem.getChildNodes();
				if (childElements != null)
				{
					listValue = new ArrayList<Object>(childElements.getLength());
					int childCount = childElements.getLength();
					for (int i = 0; i < childCount; i++)
					{
						Node child = childElements.item(i);
						if (child != null && child instanceof Element)
						{
							Element childElem = (Element)child;
							try
							{
								Object obj = parseValue(childElem);
								listValue.add(obj);
							}
							catch (ParseValueException ex)
							{
								// ignore this property
							}
						}
					}
				}
	             
				value = listValue;
				break;
			}
			if(propName.equals(CvValueListDef.ELEMENT_MAP_VALUE))
			{
				// Each map child needs a key attribute. A repeated key keeps the last value,
				// because HashMap.put replaces the earlier entry.
				Map<String, Object> mapValue = null;
				NodeList childElements = valueElem.getChildNodes();
				if (childElements != null)
				{
					mapValue = new HashMap<String, Object>(childElements.getLength());
					int childCount = childElements.getLength();
					for (int i = 0; i < childCount; i++)
					{
						Node child = childElements.item(i);
						if (child != null && child instanceof Element)
						{
							Element childElem = (Element)child;
							String pName = childElem.getAttribute(CvValueListDef.ATTR_KEY);
							if (pName != null)
							{
								try
								{
									Object obj = parseValue(childElem);
									mapValue.put(pName, obj);
								}
								catch (ParseValueException ex)
								{
									// ignore this property
								}
							}
						}
					}
				}
				value = mapValue;
				break;
			}
			if(propName.equals(CvValueListDef.ELEMENT_NULL_VALUE))
			{
				// A null-value element yields a real null, which is stored or added like any other
				// value.
				value = null;
				break;
			}
			throw new ParseValueException();		
		} while (false);

		return value;
	}
	
	

    /**
     * Model type passed to fillIncomingItem when an item is accepted.
     */
    public abstract String targetModelType();


   	/**
   	 * Version stamped on the top-level model.
   	 */
   	public abstract int targetModelVersion();
   	
    /**
     * Namespace that the value-list root must be in.
     */
    public abstract String namespaceURI();
    
    /**
     * Also serves as this subconverter's key.
     */
    public abstract String targetFilePrefix();

}
