/*
 * Writes a model as a value-list XML file, the reverse of the incoming value-list reader. accept
 * fills the item with the subclass's file prefix and extension. convert builds a new document
 * whose value-list root, in the subclass namespace, holds one keyed element per model property,
 * then saves it to the item's external path. generateValueElement maps null, Number, Boolean,
 * String, List and Map to element kinds and recurses into lists and maps. Any other type yields
 * null, and every caller leaves it out.
 */
package com.zenvitec.cv.xml.valuelist;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class CvValueListOutgoingSubconverter implements ICvSubconverter
{

	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#accept(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public boolean accept(CvConvertItem ci)
	{
		// Non-directory contexts are refused, so another subconverter can handle the item.
		CvDirectoryConvertContext dirContext = CmUtils.as(ci.context, CvDirectoryConvertContext.class);
		if (dirContext == null)
		{
			return false;
		}
		else
		{
			dirContext.fillOutgoingItem(ci, targetFilePrefix(), targetExtension());
			return true;
		}
	}


	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#convert(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public void convert(CvConvertItem ci)
	{
		// This cast relies on accept having bound a directory context to the item first.
		CvDirectoryConvertContext dirContext = (CvDirectoryConvertContext)ci.context;
		
		Document doc = XmlUtils.newDocument();
		
		IModel memberModel = ci.model;
		
		generateValueListElement(doc, memberModel, dirContext);
		
		// The whole document is built in memory before the output path is made and the file is
		// saved.
		File outputFile = dirContext.makeExternalFilePath(ci.externalRef, true);
		XmlUtils.saveXMLFile(doc, outputFile);
	}

    @Override
    public String getKey()
    {
    	return targetModelType();
    }

    public String namespacePrefix()
    {
    	return "";
    }

	private void generateValueListElement(Document doc, IModel valueListModel,
			CvDirectoryConvertContext dirContext)
	{
		Element valueListElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_VALUE_LIST);

		addChildValues(valueListElem, valueListModel, dirContext);

		// The root is appended to the document only after all its children are filled.
		doc.appendChild(valueListElem);
	}


	/**
	 * parentModelの各プロパティ（'!'で始まるものを除く）を値要素としてparentElemに追加する。
	 * @param parentElem
	 * @param parentModel
	 */
	protected void addChildValues(Element parentElem, IModel parentModel,
			CvDirectoryConvertContext dirContext)
	{
		List<String> allPropertyNames = parentModel.getAllPropertyNames();
		if(allPropertyNames != null)
		{
			Document doc = parentElem.getOwnerDocument();
			for (String propName:allPropertyNames)
			{
				if (propName.charAt(0) != '!')
				{
					Object value = parentModel.getPropertyAsObject(propName);
					Element valueElem = generateValueElement(doc, value, propName, dirContext);
					if (valueElem != null)
					{
						parentElem.appendChild(valueElem);
					}
				}
			}
		}
	}
	
	
	protected Element generateValueElement(Document doc, Object value, String key,
			CvDirectoryConvertContext dirContext)
	{
		// Builds the element without a key and then sets the key on it; a null result for an
		// unsupported type is returned unchanged.
		Element valueElem = generateValueElement(doc, value, dirContext);
		if (valueElem != null)
		{
			valueElem.setAttribute(CvValueListDef.ATTR_KEY, key);
		}
		return valueElem;
	}
	

	protected Element generateValueElement(Document doc, Object value,
			CvDirectoryConvertContext dirContext)
	{
		Element valueElem = null;
		if (value == null)
		{
			valueElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_NULL_VALUE);
		}
		else if (value instanceof Number) {
			valueElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_NUMBER_VALUE);
			// The number text comes from CmUtils.toString. On reading, text that parses as an int
			// comes back as Integer and anything else as Double.
			valueElem.setAttribute(CvValueListDef.ATTR_VALUE, CmUtils.toString(value));
		}
		else if (value instanceof Boolean) {
			valueElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_BOOLEAN_VALUE);
			valueElem.setAttribute(CvValueListDef.ATTR_VALUE, ((Boolean)value).booleanValue() ? CvValueListDef.VALUE_TRUE : CvValueListDef.VALUE_FALSE);
		}
		else if (value instanceof String)
		{
			valueElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_STRING_VALUE);
			valueElem.setAttribute(CvValueListDef.ATTR_VALUE, ((String)value));
		}
		else if (value instanceof List)
		{
			valueElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_ARRAY_VALUE);
			List arrayValue = (List)value;
			// List items are written in iteration order with no key attribute, and unsupported
			// items are skipped.
			for(Object obj : arrayValue)
			{
				Element childValueElem = generateValueElement(doc, obj, dirContext);
				if(childValueElem != null)
				{
					valueElem.appendChild(childValueElem);
				}
			}
		}
		else if (value instanceof Map)
		{
			valueElem = doc.createElementNS(namespaceURI(), CvValueListDef.ELEMENT_MAP_VALUE);
			Map mapValue = (Map)value;

			Set<Map.Entry> entries = mapValue.entrySet();
			for(Object obj : entries)
			{
				// Map keys are cast to String, so a map with non-String keys throws
				// ClassCastException here.
				Map.Entry entry = (Map.Entry)obj;
				Object childValue = entry.getValue();
				Element childValueElem = generateValueElement(doc, childValue, dirContext);
				if (childValueElem != null)
				{
					childValueElem.setAttribute(CvValueListDef.ATTR_KEY, ((String)entry.getKey()));
					valueElem.appendChild(childValueElem);
				}
			}
		}
		return valueElem;
	}
    
    /**
     * Used as this subconverter's key.
     */
    public abstract String targetModelType();


    /**
     * Passed with the extension to fillOutgoingItem, which names the output file.
     */
    public abstract String targetFilePrefix();
    
    public abstract String targetExtension();
    
    /**
     * Namespace given to every element this class creates.
     */
    public abstract String namespaceURI();
}
