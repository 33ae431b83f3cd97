/*
 * Incoming readers find child elements by local name and namespace and copy attribute text into an
 * IModel, parsing numbers, lists and point arrays and skipping what is missing. Outgoing writers
 * do the reverse, turning model properties into attributes, child elements and text nodes. Both
 * halves share isElementNamed, and they share the list format of stringOf and getAttributeAsList,
 * so a list written by addAttribute reads back item by item. Builders are namespace-aware, so
 * element matching relies on local names and namespace URIs, not prefixes. Failures to build,
 * parse or write are rethrown as CmException.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.df.model.IModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * DOM helpers shared by the XML sub-converters: loading and saving files, and copying values
 * between element attributes and model properties (Incoming: XML to model, Outgoing: model to XML).
 * List values are written and read as comma-separated text.
 */
public class XmlUtils {

	/**
	 * A new factory and builder are made on every call, so no builder is shared between callers,
	 * and any configuration failure surfaces as CmException.
	 */
	private static DocumentBuilder newDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 名前空間を有効にする (読み込み側は getLocalName() で要素名を比較する)
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			throw new CmException("Unable to create XML document builder", e);
		}
	}

	public static Document newDocument() {
		return newDocumentBuilder().newDocument();
	}

	public static Document loadXMLFile(File file) {
		try {
			// Any parse or read failure, a missing file included, becomes a CmException naming the
			// file.
			return newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new CmException("Unable to load XML file: " + file, e);
		}
	}

	public static void saveXMLFile(Document doc, File file) {
		OutputStream out = null;
		try {
			// The identity transformer writes the tree as it is, with no indentation added. Only
			// the output method and the UTF-8 encoding are set.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The stream is opened only after the transformer is ready, so a transformer failure
			// leaves the file untouched.
			out = new BufferedOutputStream(new FileOutputStream(file));
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new CmException("Unable to save XML file: " + file, e);
		} finally {
			if (out != null) {
				try {
					// Closing flushes the buffer, so a failure here is reported the same way as a
					// write failure.
					out.close();
				} catch (Exception e) {
					throw new CmException("Unable to save XML file: " + file, e);
				}
			}
		}
	}

	public static boolean isEmpty(String str) {
		// A string of spaces does not count as empty here. parseInt and parseDouble trim the text
		// after this test.
		return str == null || str.length() == 0;
	}

	/**
	 * Element name without prefix; for elements made without a namespace, the node name.
	 */
	static String localNameOf(Node node) {
		// getLocalName gives null for nodes made with DOM Level 1 calls such as createElement. The
		// fallback then yields the full node name, prefix included.
		String name = node.getLocalName();
		return (name != null) ? name : node.getNodeName();
	}

	/**
	 * A null localName matches any element name, and a null nsUri matches any namespace. A
	 * non-null nsUri must equal the node's URI exactly, so an element in no namespace never
	 * matches one.
	 */
	static boolean isElementNamed(Node node, String localName, String nsUri) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		if (localName != null && !localName.equals(localNameOf(node))) {
			return false;
		}
		return nsUri == null || nsUri.equals(node.getNamespaceURI());
	}

	/**
	 * NodeList over nodes gathered in a list.
	 */
	static class ArrayNodeList implements NodeList {
		/**
		 * Holds the given list itself, not a copy, so later changes to it show through item and
		 * getLength.
		 */
		private final List<Node> m_nodes;

		ArrayNodeList(List<Node> nodes) {
			m_nodes = nodes;
		}

		@Override
		public Node item(int index) {
			// An index out of range gives null instead of throwing, as the NodeList contract
			// expects.
			return (index >= 0 && index < m_nodes.size()) ? m_nodes.get(index) : null;
		}

		@Override
		public int getLength() {
			return m_nodes.size();
		}
	}

	/**
	 * NodeList usable in for-each loops.
	 */
	public static class NodeListEx implements Iterable<Node> {
		/**
		 * May be null, in which case size reports 0 and iteration yields nothing.
		 */
		private final NodeList m_list;

		public NodeListEx(NodeList list) {
			m_list = list;
		}

		public NodeList getList() {
			return m_list;
		}

		public int size() {
			return (m_list != null) ? m_list.getLength() : 0;
		}

		@Override
		public Iterator<Node> iterator() {
			return new Iterator<Node>() {
				private int m_index = 0;

				@Override
				public boolean hasNext() {
					// The length is read again on every call, so a list that changes during
					// iteration changes what is visited.
					return m_index < size();
				}

				@Override
				public Node next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return m_list.item(m_index++);
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	/**
	 * XML to model. Each getAttributeAs* sets the model property only when the attribute is
	 * present and its value can be read.
	 */
	public static class Incoming {

		/**
		 * Lets a caller reject or replace a parsed value. Because the checker also sees null, it
		 * can supply a value for a missing attribute.
		 */
		public interface IChecker<T> {
			/**
			 * Gets the read value (null when the attribute is missing or unreadable) and returns the
			 * value to set, or null to set nothing.
			 */
			T check(T value);
		}

		/**
		 * Turns one comma-separated item into the element to store. A null it returns is stored as
		 * a null entry.
		 */
		public interface IObjectGenerator {
			Object generate(String value);
		}

		/**
		 * First child element with the local name, in nsUri (null = any namespace).
		 */
		public static Element getChildElementByName(Node parent, String localName, String nsUri) {
			if (parent == null) {
				return null;
			}
			// Only direct children are searched, in document order. Text and comment nodes never
			// match because isElementNamed requires an element.
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isElementNamed(child, localName, nsUri)) {
					return (Element) child;
				}
			}
			return null;
		}

		/**
		 * Child elements with the local name, in nsUri (null = any namespace); null when there are none.
		 */
		public static NodeList listChildElementsByName(Node parent, String localName, String nsUri) {
			if (parent == null) {
				return null;
			}
			List<Node> nodes = new ArrayList<Node>();
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (isElementNamed(child, localName, nsUri)) {
					nodes.add(child);
				}
			}
			// Returns null rather than an empty list, so callers must check before iterating.
			return nodes.isEmpty() ? null : new ArrayNodeList(nodes);
		}

		public static NodeListEx listChildElementsByNameEx(Node parent, String localName, String nsUri) {
			NodeList list = listChildElementsByName(parent, localName, nsUri);
			// Also null when nothing matches, so a for-each over the result needs a null check
			// first.
			return (list != null) ? new NodeListEx(list) : null;
		}

		public static Element getFirstChildElement(Node parent) {
			// Skips leading text and comment nodes, such as indentation whitespace.
			return (parent != null) ? getSiblingElement(parent.getFirstChild()) : null;
		}

		/**
		 * The node itself if it is an element, else the next element after it; null when there is none.
		 */
		public static Element getSiblingElement(Node node) {
			for (; node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) node;
				}
			}
			return null;
		}

		static String attributeValue(Element elem, String attrName) {
			// DOM getAttribute returns an empty value for a missing attribute. hasAttribute is
			// checked first, so a missing attribute gives null and a present but empty one keeps
			// its empty value.
			return elem.hasAttribute(attrName) ? elem.getAttribute(attrName) : null;
		}

		static Integer parseInt(String str) {
			if (isEmpty(str)) {
				return null;
			}
			// Whole numbers parse directly. Text such as "3.7" or "1e3" falls back to parseDouble
			// and is truncated toward zero, giving 3 and 1000. Text that neither can read gives
			// null.
			try {
				return Integer.valueOf(str.trim());
			} catch (NumberFormatException e) {
				Double d = parseDouble(str);
				return (d != null) ? Integer.valueOf(d.intValue()) : null;
			}
		}

		static Double parseDouble(String str) {
			if (isEmpty(str)) {
				return null;
			}
			// Double.valueOf accepts forms such as "1e-3", "NaN" and "Infinity". Any other text it
			// cannot read gives null.
			try {
				return Double.valueOf(str.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Sets the model version from the attribute; returns it, or -1 when it is missing.
		 */
		public static int getAttributeAsModelVersion(Element elem, IModel model, String attrName) {
			// An unreadable value also returns -1 and leaves the version unset. "2.0" reads as 2
			// through parseInt's fallback.
			Integer version = parseInt(attributeValue(elem, attrName));
			if (version == null) {
				return -1;
			}
			model.setVersion(version);
			return version;
		}

		public static void getAttributeAsString(Element elem, IModel model, String propName, String attrName) {
			String value = attributeValue(elem, attrName);
			// An attribute that is present but empty still sets the property, to an empty value.
			if (value != null) {
				model.setProperty(propName, value);
			}
		}

		public static void getAttributeAsInt(Element elem, IModel model, String propName, String attrName) {
			getAttributeAsInt(elem, model, propName, attrName, null);
		}

		public static void getAttributeAsInt(Element elem, IModel model, String propName, String attrName, IChecker<Integer> checker) {
			Integer value = parseInt(attributeValue(elem, attrName));
			// The checker runs before the null test, so it also sees missing attributes and can
			// turn them into a value.
			if (checker != null) {
				value = checker.check(value);
			}
			if (value != null) {
				model.setProperty(propName, value.intValue());
			}
		}

		public static void getAttributeAsDouble(Element elem, IModel model, String propName, String attrName) {
			getAttributeAsDouble(elem, model, propName, attrName, null);
		}

		/**
		 * A missing or unreadable attribute sets defaultValue, unless that is null.
		 */
		public static void getAttributeAsDouble(Element elem, IModel model, String propName, String attrName, Double defaultValue) {
			Double value = parseDouble(attributeValue(elem, attrName));
			// For example, attribute "abc" with defaultValue 1.0 sets 1.0, attribute "2" sets 2.0,
			// and a missing attribute with a null default sets nothing.
			if (value == null) {
				value = defaultValue;
			}
			if (value != null) {
				model.setProperty(propName, value.doubleValue());
			}
		}

		static void getAttributeAsList(Element elem, IModel model, String propName, String attrName, IObjectGenerator generator) {
			String value = attributeValue(elem, attrName);
			if (value == null) {
				return;
			}
			List<Object> list = new ArrayList<Object>();
			// An empty attribute gives an empty list. Without this check, split would yield one
			// empty item.
			if (value.length() > 0) {
				// String.split drops trailing empty items, so "1,2," gives two items while ",1"
				// gives an empty first item. Items reach the generator untrimmed.
				for (String item : value.split(",")) {
					list.add(generator.generate(item));
				}
			}
			// A new list is set each time, and nothing from the model's earlier value is read.
			model.setProperty(propName, list);
		}

		public static void getAttributeAsStringList(Element elem, IModel model, String propName, String attrName) {
			getAttributeAsList(elem, model, propName, attrName, new IObjectGenerator() {
				@Override
				public Object generate(String value) {
					// String items keep their surrounding spaces, so "a, b" gives "a" and " b".
					return value;
				}
			});
		}

		public static void getAttributeAsIntList(Element elem, IModel model, String propName, String attrName) {
			getAttributeAsList(elem, model, propName, attrName, new IObjectGenerator() {
				@Override
				public Object generate(String value) {
					// Each item is trimmed when it is parsed, and an item that cannot be read is
					// stored as null, so "1, x,3" gives [1, null, 3].
					return parseInt(value);
				}
			});
		}

		public static void getAttributeAsDoubleList(Element elem, IModel model, String propName, String attrName) {
			getAttributeAsList(elem, model, propName, attrName, new IObjectGenerator() {
				@Override
				public Object generate(String value) {
					// Follows the same rules as the int list, but without truncation, so "1.5"
					// stays 1.5.
					return parseDouble(value);
				}
			});
		}

		public static void getAttributeAsPointArray(Element elem, IModel model, String propName, String attrName) {
			String value = attributeValue(elem, attrName);
			if (value != null) {
				// When PointArray.parse gives null, the property is left unset.
				PointArray points = PointArray.parse(value);
				if (points != null) {
					model.setProperty(propName, points);
				}
			}
		}

		/**
		 * Reads the element's own additionals child into the model's additionals property.
		 */
		public static void getAdditionals(Element elem, IModel model) {
			// Only a direct child in exactly the additionals namespace is found, so a matching
			// element in no namespace is ignored.
			Element additionalsElem = getChildElementByName(elem, CvConverterUtils.MMJCV_ADDITIONALS_ELEMENT_ADDITIONALS,
					CvConverterUtils.MMJCV_ADDITIONALS_NAMESPACE_URI);
			if (additionalsElem != null) {
				Map<String, String> additionalsDic = CvConverterUtils.parseAdditionalsElement(additionalsElem);
				CvConverterUtils.saveAdditionalsProperty(additionalsDic, model);
			}
		}
	}

	/**
	 * Model to XML. Properties the model does not have are left out.
	 */
	public static class Outgoing {

		public interface IStringConverter {
			/**
			 * Returns the text to write for a property value, or null to write nothing.
			 */
			String convert(Object value);
		}

		/**
		 * A converter, when one is given, decides alone, for lists as well. Without one, a List is
		 * joined with bare commas, each item through String.valueOf, so [1, 2.5] becomes "1,2.5"
		 * and a null item becomes "null". Nothing is escaped, so an item holding a comma reads
		 * back as two items.
		 */
		static String stringOf(Object value, IStringConverter converter) {
			if (converter != null) {
				return converter.convert(value);
			}
			if (value instanceof List) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (Object item : (List<?>) value) {
					if (!first) {
						sb.append(',');
					}
					sb.append(String.valueOf(item));
					first = false;
				}
				return sb.toString();
			}
			return String.valueOf(value);
		}

		public static void addAttribute(Element elem, IModel model, String propName, String attrName) {
			addAttribute(elem, model, propName, attrName, null);
		}

		public static void addAttribute(Element elem, IModel model, String propName, String attrName, IStringConverter converter) {
			Object value = model.getPropertyAsObject(propName);
			// A property the model lacks, or a converter result of null, writes no attribute and
			// leaves any existing one in place.
			if (value != null) {
				String str = stringOf(value, converter);
				if (str != null) {
					elem.setAttribute(attrName, str);
				}
			}
		}

		public static Element addElement(Element parent, String localName, String nsUri) {
			// With a null nsUri the element is in no namespace. It is appended after any existing
			// children, so the order of calls sets the order of elements.
			Element elem = parent.getOwnerDocument().createElementNS(nsUri, localName);
			parent.appendChild(elem);
			return elem;
		}

		/**
		 * Adds a child element whose attribute holds the property; null (nothing added) when the
		 * model does not have the property.
		 */
		public static Element addElementWithAttribute(Element parent, IModel model, String propName, String localName, String nsUri, String attrName) {
			Object value = model.getPropertyAsObject(propName);
			if (value == null) {
				return null;
			}
			// Uses String.valueOf, not stringOf, so a List is written in its toString form rather
			// than comma-joined.
			return addElementWithAttribute(parent, String.valueOf(value), localName, nsUri, attrName);
		}

		public static Element addElementWithAttribute(Element parent, String value, String localName, String nsUri, String attrName) {
			if (value == null) {
				return null;
			}
			Element elem = addElement(parent, localName, nsUri);
			elem.setAttribute(attrName, value);
			return elem;
		}

		/**
		 * As addElementWithAttribute, the number written as a double.
		 */
		public static Element addElementWithDoubleAttribute(Element parent, IModel model, String propName, String localName, String nsUri, String attrName) {
			Number value = model.getPropertyAsNumber(propName);
			if (value == null) {
				return null;
			}
			// Double.toString writes whole numbers with a fraction, so 3 becomes "3.0".
			return addElementWithAttribute(parent, Double.toString(value.doubleValue()), localName, nsUri, attrName);
		}

		/**
		 * Exports the child model through the context's converter and refers to the file it wrote.
		 */
		public static void addRefAttribute(Element elem, IModel childModel, CvDirectoryConvertContext context, String attrName) {
			if (childModel == null) {
				return;
			}
			// The export runs even when no relative name comes back, but the attribute is set only
			// when one does.
			Object ref = context.converter.exportModels(childModel, context);
			String fileName = context.makeExternalFilePathRelative(ref);
			if (fileName != null) {
				elem.setAttribute(attrName, fileName);
			}
		}

		public static void addTextNode(Element elem, IModel model, String propName) {
			addTextNode(elem, model, propName, null);
		}

		public static void addTextNode(Element elem, IModel model, String propName, IStringConverter converter) {
			Object value = model.getPropertyAsObject(propName);
			if (value != null) {
				String str = stringOf(value, converter);
				if (str != null) {
					// The text is appended after existing children, so repeated calls add separate
					// text nodes.
					Text text = elem.getOwnerDocument().createTextNode(str);
					elem.appendChild(text);
				}
			}
		}

		/**
		 * Writes the model's additionals property as an additionals child of elem.
		 */
		public static void addAdditionals(Element elem, IModel model) {
			Map<String, String> additionalsDic = CvConverterUtils.loadAdditionalsPropertyFromModel(model);
			if (additionalsDic != null) {
				// Appended as the last child, so it follows whatever was added to elem before this
				// call.
				elem.appendChild(CvConverterUtils.generateAdditionalsElement(elem.getOwnerDocument(), additionalsDic));
			}
		}
	}
}
