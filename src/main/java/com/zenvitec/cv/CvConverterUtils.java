/*
 * Static helpers shared by converters for two pieces of XML that travel with a model. An
 * "additionals" element holds key/value pairs in its own namespace. On Incoming it is found and
 * parsed into a map, which saveAdditionalsProperty stores as a child model. On Outgoing that child
 * model is read back into a map and rendered as elements. A "geometric-props" element carries six
 * position and size attributes, passed between element and model through XmlUtils under identical
 * attribute and property names. The remaining methods map between image MIME types, extensions and
 * file names.
 */
package com.zenvitec.cv;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvConverterUtils {

	static final String MMJCV_GEOMETRICPROPS_ELEMENT_GEOMETRIC_PROPS = "geometric-props";
	static final String MMJCV_GEOMETRICPROPS_ATTR_X = "x";
	static final String MMJCV_GEOMETRICPROPS_ATTR_Y = "y";
	static final String MMJCV_GEOMETRICPROPS_ATTR_WIDTH = "width";
	static final String MMJCV_GEOMETRICPROPS_ATTR_HEIGHT = "height";
	static final String MMJCV_GEOMETRICPROPS_ATTR_ROTATION = "rotation";
	static final String MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE = "contentScale";
	public static final String MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS = "additionals";
	public static final String MMJCV_ADDITIONALS_ELEMENT_ADDITIONAL = "additional";
	public static final String MMJCV_ADDITIONALS_ATTR_KEY = "key";
	public static final String MMJCV_ADDITIONALS_ATTR_VALUE = "value";
	public static final String MMJCV_ADDITIONALS_MODEL_ADDITIONALS = "additionals";
	public static final String MMJCV_ADDITIONALS_PROPERTY_ADDITIONALS = "additionals";


	/**
	 * The declaration binds the prefix "prog", used by the two XPath strings below, to the same
	 * namespace URI.
	 */
	public static final String MMJCV_ADDITIONALS_NAMESPACE_XMLNS = "xmlns:prog='http://xmlns.zenvitec.com/noteanytime/additionals/1.0'";
	public static final String MMJCV_ADDITIONALS_NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/additionals/1.0";
	public static final String XPATH_ADDITIONALS = "./prog:additionals";
	public static final String XPATH_ADDITIONAL = "./prog:additional";

	// additionals
	// Incoming
	public static Element childAdditionalsElement(Element parentElem) {
		Element additionalsElem = null;
		// getElementsByTagNameNS searches all descendants, not just direct children, so the first
		// match in document order is taken; null means none was found.
		NodeList elems = parentElem.getElementsByTagNameNS(MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS);
		if (elems.getLength() > 0) {
			additionalsElem = (Element)elems.item(0);
		}
		return additionalsElem;
	}

	public static Map<String, String> parseAdditionalsElement(Element additionalsElem) {
		NodeList additionalElems = additionalsElem.getElementsByTagNameNS(MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONAL);
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < additionalElems.getLength(); i++) {
			Node additionalElem = additionalElems.item(i);
			// Elements missing either attribute are skipped, and a repeated key keeps the value
			// from the last such element.
			Node keyAttr = additionalElem.getAttributes().getNamedItem(MMJCV_ADDITIONALS_ATTR_KEY);
			Node valueAttr = additionalElem.getAttributes().getNamedItem(MMJCV_ADDITIONALS_ATTR_VALUE);
			if (null != keyAttr && null != valueAttr) {
				String key = keyAttr.getNodeValue();
				String value = valueAttr.getNodeValue();
				if (null != key && null != value) {
					result.put(key, value);
				}
			}
		}
		return result;
	}

	// Outgoing
	public static Element generateAdditionalsElement(Document doc, Map<String, String> additionalsDic) {
		// The returned element is not attached to the document, so the caller must append it. The
		// key and value attributes are set without a namespace.
		Element additionalsElem = doc.createElementNS(MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS);
		for (Map.Entry<String, String> entry : additionalsDic.entrySet()) {
			Element additionalElem = doc.createElementNS(MMJCV_ADDITIONALS_NAMESPACE_URI, MMJCV_ADDITIONALS_ELEMENT_ADDITIONAL);
			additionalElem.setAttribute(MMJCV_ADDITIONALS_ATTR_KEY, entry.getKey());
			additionalElem.setAttribute(MMJCV_ADDITIONALS_ATTR_VALUE, entry.getValue());
			additionalsElem.appendChild(additionalElem);
		}
		return additionalsElem;
	}

	public static IModel saveAdditionalsProperty(Map<String, String> additionalsDic, IModel targetModel) {
		// The new model replaces whatever was stored under "additionals" on the target, then
		// receives one string property per map entry.
		IModel additionalsModel = targetModel.getModelManager().newModel(MMJCV_ADDITIONALS_MODEL_ADDITIONALS);
		targetModel.setProperty(MMJCV_ADDITIONALS_MODEL_ADDITIONALS, additionalsModel);
		for (Map.Entry<String, String> entry : additionalsDic.entrySet()) {
			additionalsModel.setProperty(entry.getKey(), entry.getValue());
		}
		return additionalsModel;
	}

	public static Map<String, String> loadAdditionalsPropertyFromModel(IModel targetModel) {
		Map<String, String> result = null;
		Object additionalsValue = targetModel.getPropertyAsObject(MMJCV_ADDITIONALS_MODEL_ADDITIONALS);
		IModel additionalsModel = CmUtils.as(additionalsValue, IModel.class);
		// Null comes back unless the property holds an IModel of type "additionals"; an
		// additionals model with no other properties gives an empty map.
		if (null != additionalsModel && MMJCV_ADDITIONALS_MODEL_ADDITIONALS.equals(additionalsModel.getModelType())) {
			List<String> propNames = additionalsModel.getAllPropertyNames();
			result = new HashMap<String, String>();
			for (String key : propNames) {
				if (!"!type".equals(key)) {
					result.put(key, additionalsModel.getPropertyAsString(key));
				}
			}
		}
		return result;
	}

	// geometric-props

	// Incoming
	public static boolean parseGeometricPropsElementFromParent(Element parentElem, IModel targetModel, String uri) {
		boolean result = false;
		// Returns false without touching the model when the parent has no such child in the given
		// namespace uri.
		Element geometricPropsElem = XmlUtils.Incoming.getChildElementByName(parentElem, MMJCV_GEOMETRICPROPS_ELEMENT_GEOMETRIC_PROPS, uri);
		if (null != geometricPropsElem) {
			result = true;
			XmlUtils.Incoming.getAttributeAsDouble(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_X, "x");
			XmlUtils.Incoming.getAttributeAsDouble(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_Y, "y");
			XmlUtils.Incoming.getAttributeAsDouble(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_WIDTH, "width");
			XmlUtils.Incoming.getAttributeAsDouble(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_HEIGHT, "height");
			XmlUtils.Incoming.getAttributeAsDouble(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_ROTATION, "rotation");
			XmlUtils.Incoming.getAttributeAsDouble(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE, "contentScale");
		}
		return result;
	}

	// Outgoing
	public static void generateGeometricPropsElementFromModel(Element parentElem, IModel targetModel, String uri) {
		// The element is created in the parent's document under the caller's namespace uri and
		// appended after the parent's existing children.
		Element geometricPropsElem = parentElem.getOwnerDocument().createElementNS(uri, MMJCV_GEOMETRICPROPS_ELEMENT_GEOMETRIC_PROPS);
		XmlUtils.Outgoing.addAttribute(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_X, "x");
		XmlUtils.Outgoing.addAttribute(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_Y, "y");
		XmlUtils.Outgoing.addAttribute(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_WIDTH, "width");
		XmlUtils.Outgoing.addAttribute(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_HEIGHT, "height");
		XmlUtils.Outgoing.addAttribute(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_ROTATION, "rotation");
		XmlUtils.Outgoing.addAttribute(geometricPropsElem, targetModel, MMJCV_GEOMETRICPROPS_ATTR_CONTENT_SCALE, "contentScale");
		parentElem.appendChild(geometricPropsElem);
	}

	public static String imageExtensionFromMimeType(String mimeType) {
		String result = "";
		// Only PNG and JPEG are recognized, case-insensitively, and any other type gives an empty
		// string. Example: "IMAGE/JPEG" gives "jpg".
		if(mimeType.equalsIgnoreCase("image/png")) {
			result = "png";
		} else if(mimeType.equalsIgnoreCase("image/jpeg")) {
			result = "jpg";
		}
		return result;
	}

	public static String imageMimeTypeFromExtension(String extension) {
		String result = "";
		// "jpeg" as an extension is not matched and gives an empty string, so only "jpg"
		// round-trips with imageExtensionFromMimeType.
		if (extension.equalsIgnoreCase("png")) {
			result = "image/png";
		} else if (extension.equalsIgnoreCase("jpg")) {
			result = "image/jpeg";
		}
		return result;
	}

	public static String imageMimeTypeFromFilename(String filename) {
		String result = "";
		// The text after the last dot is the extension. "photo.v2.PNG" gives "image/png", while a
		// name with no dot or one ending in a dot gives an empty string.
		int dot = filename.lastIndexOf('.');
		if (dot >= 0) {
			String extension = filename.substring(dot + 1, filename.length());
			result = imageMimeTypeFromExtension(extension);
		}
		return result;
	}
}
