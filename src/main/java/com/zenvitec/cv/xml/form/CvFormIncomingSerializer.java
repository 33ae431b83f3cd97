/*
 * Rebuilds a model tree from serializer XML. parseModelElement reads a model element's type,
 * version and id, then its children, then its properties. Each property goes to parsePropElement
 * and each array item to parseItemElement; both dispatch on the type attribute to build an
 * embedded model, a reference, a string, a number or an array, recursing back into
 * parseModelElement for nested models. The instance's id map is shared by all of these calls, so a
 * model-reference resolves only to a model already parsed by the same instance. Use one instance
 * per file.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 変換元XMLファイルを元に、MDSモデルを構築する。
 */
public class CvFormIncomingSerializer {

	/**
	 	model要素を読み込み、モデルを構築する。
	 	@param modelElem 読み込み対象となるmodel要素
	 	@param into 変換先モデル。省略可。
	 	@param mgr モデルの生成に使うモデルマネージャ
	 	@param context 本変換の全体的なコンテキスト
	 	@return 構築したモデル
	 */
	public IModel parseModelElement(Element modelElem, IModel into, IModelManager mgr, CvDirectoryConvertContext context) {
		Element elem;
		IModel model;

		elem = modelElem;
		// Anything other than a model element yields null; every caller in this class logs a
		// warning for that instead of failing.
		if(!CvFormSerializerDef.ELEM_MODEL.equals(elem.getLocalName())) {
			return null;
		}
		String s = elem.getAttribute(CvFormSerializerDef.ATTR_TYPE);
		if(s == null) {
			return null;
		}

		// When a target is given it is filled in place rather than replaced. A differing type is
		// kept as the "!type" property because the model's own type is not changed here; the
		// outgoing serializer skips "!" properties when writing.
		if(into != null) {
			model = into;
			if(!into.getModelType().equals(s)) {
				into.setProperty("!type", s);
			}
		} else {
			model = mgr.newModel(s);
		}
		
		// version
		s = elem.getAttribute(CvFormSerializerDef.ATTR_VERSION);
		if(s != null) {
			model.setVersion(CmUtils.toInt(s, 0));
		}
		
		// id
		s = elem.getAttribute(CvFormSerializerDef.ATTR_ID);
		// The id is registered before children and properties are parsed, so references inside
		// this model's own subtree can resolve to it. A repeated id overwrites the earlier entry,
		// so later references get the later model.
		if(s != null) {
			m_modelMap.put(s, model);
		}

		// children
		NodeList childrenElemList = XmlUtils.Incoming.listChildElementsByName(elem, CvFormSerializerDef.ELEM_CHILDREN, CvFormSerializerDef.NAMESPACE_URI);
		// Only the first children element is read. Children are always built as fresh models, and
		// an invalid child is skipped with a warning, so the child count can shrink.
		if(childrenElemList != null && childrenElemList.getLength() > 0) {
			Node childrenElem = childrenElemList.item(0);
			childrenElem = (Element) childrenElem;
			NodeList modelNodes = XmlUtils.Incoming.listChildElementsByName((Element)childrenElem, CvFormSerializerDef.ELEM_MODEL, CvFormSerializerDef.NAMESPACE_URI);
			int max, i;
			Node _modelElem;
			IModel childModel;
			max = modelNodes.getLength();
			for(i=0; i<max; i++) {
				_modelElem = modelNodes.item(i);
				// Children are parsed before properties, so a property can refer by id to any
				// model in this element's child subtree.
				childModel = parseModelElement((Element)_modelElem, null, mgr, context);
				if(childModel != null) {
					model.add(childModel);
				} else {
					CmLog.warn("Model XML Element invalid.");
				}
			}
		}
		
		// properties
		NodeList propsElemList = XmlUtils.Incoming.listChildElementsByName(elem, CvFormSerializerDef.ELEM_PROPERTIES, CvFormSerializerDef.NAMESPACE_URI);
		// Only the first properties element is read; property order follows document order.
		if(propsElemList != null && propsElemList.getLength() > 0) {
			Node propsElem = propsElemList.item(0);
			NodeList propertyNodes = XmlUtils.Incoming.listChildElementsByName((Element)propsElem, CvFormSerializerDef.ELEM_PROPERTY, CvFormSerializerDef.NAMESPACE_URI);
			if(propertyNodes != null && propertyNodes.getLength() > 0) {
				int max, i;
				Node propElem;
				max = propertyNodes.getLength();
				for(i=0; i<max; i++) {
					propElem = propertyNodes.item(i);
					parsePropElement((Element)propElem, model, context);
				}
			}
		}
		return model;
	}

	// ************************ Private Methods ************************
	
	private void parsePropElement(Element propElem, IModel model, CvDirectoryConvertContext context) {
		// Sets at most one model property per property element. Unknown type values and empty
		// arrays leave the property unset without a warning.
		String name = null;
		String type = null;
		name = propElem.getAttribute("name");
		if(name == null) {
			return ;
		}
		type = propElem.getAttribute("type");
		if(type == null) {
			return ;
		}
		if(CvFormSerializerDef.ELEM_MODEL.equals(type)) {
			// 直接保持
			IModelManager mgr = model.getModelManager();
			// Only the first nested model element is used; with none, the property stays unset.
			NodeList modelNode = XmlUtils.Incoming.listChildElementsByName(propElem, CvFormSerializerDef.ELEM_MODEL, CvFormSerializerDef.NAMESPACE_URI);
			if(modelNode.getLength() > 0) {
				Node modelElem = modelNode.item(0);
				IModel propModel = parseModelElement((Element)modelElem, null, mgr, context);
				if(propModel != null) {
					model.setProperty(name, propModel);
				} else {
					CmLog.warn("Model XML Element invalid.");
				}
			}
		} else if(CvFormSerializerDef.ELEM_MODELREF.equals(type)) {
			// 参照タイプ
			NodeList modelNodes = XmlUtils.Incoming.listChildElementsByName(propElem, CvFormSerializerDef.ELEM_MODELREF, CvFormSerializerDef.NAMESPACE_URI);
			int max, i;
			Node modelRefElem;
			String modelId;
			IModel refModel;
			max = modelNodes.getLength();
			// Every reference writes the same property name, so when there are several the last
			// one wins.
			for(i=0; i<max; i++) {
				modelRefElem = modelNodes.item(i);
				modelRefElem = (Element)modelRefElem;
				modelId = ((Element)modelRefElem).getAttribute(CvFormSerializerDef.ATTR_ID);
				if(modelId != null) {
					// An id that has not been parsed yet, or never appears, stores null as the
					// property value.
					refModel = m_modelMap.get(modelId);
					model.setProperty(name, refModel);
				}
			}
		} else if("string".equals(type)) {
			// Only the first child node is read, so text split across several nodes (for example
			// around a comment) keeps just its first piece; an empty element gives "".
			Node txt = propElem.getFirstChild();
			String v = "";
			if(txt != null) {
				v = txt.getNodeValue();
				if(v != null) {
					v = v.toString();
				} else {
					v = "";
				}
			}
			model.setProperty(name, v);
		} else if("number".equals(type)) {
			String s = null;
			double v = 0.0;
			s = propElem.getAttribute("value");
			if(s != null) {
				// Numbers are always stored as double, so an integer written as "3" comes back as
				// 3.0.
				v = CmUtils.toDouble(s, 0.0);
				model.setProperty(name, v);
			}
		} else if("array".equals(type)) {
			NodeList arrayNodes = XmlUtils.Incoming.listChildElementsByName(propElem, "item", CvFormSerializerDef.NAMESPACE_URI);
			int max, i;
			Node itemElem;
			
			// An array with no items is not stored at all, so the property is absent rather than
			// empty.
			if(arrayNodes.getLength() > 0) {
				ArrayList<Object> array = new ArrayList<Object>(); 
				max = arrayNodes.getLength();
				for(i=0; i<max; i++) {
					itemElem = arrayNodes.item(i);
					parseItemElement((Element)itemElem, array, model.getModelManager(), context);
				}
				model.setProperty(name, array);
			}
		}
	}
	
	/**
	 * Appends one or more values for an item element to the given list. Failed model or reference
	 * items add a "blank" placeholder model so later items keep their positions. Nested arrays
	 * recurse with the same manager and shared id map.
	 */
	private void parseItemElement(Element itemElem, List<Object> array, IModelManager mgr, CvDirectoryConvertContext context) {
		String type = itemElem.getAttribute("type");
		if(type == null) {
			return;
		}
		if(CvFormSerializerDef.ELEM_MODEL.equals(type)) {
			NodeList modelNodes = XmlUtils.Incoming.listChildElementsByName(itemElem, CvFormSerializerDef.ELEM_MODEL, CvFormSerializerDef.NAMESPACE_URI);
			int max, i;
			Node modelElem;
			if(modelNodes.getLength() > 0) {
				max = modelNodes.getLength();
				// Every model element inside one item is added, so a single item can add several
				// entries.
				for(i=0; i<max; i++) {
					modelElem = modelNodes.item(i);
					IModel mdl = parseModelElement((Element)modelElem, null, mgr, context);
					if(mdl != null) {
						array.add(mdl);
					} else {
						CmLog.warn("Model XML Element invalid.");
						mdl = mgr.newModel("blank");
						array.add(mdl);
					}
				}
			} else {
				CmLog.warn("Model XML Element invalid.");
				IModel mdl = mgr.newModel("blank");
				array.add(mdl);
			}
		} else if(CvFormSerializerDef.ELEM_MODELREF.equals(type)) {
			NodeList modelNodes = XmlUtils.Incoming.listChildElementsByName(itemElem, CvFormSerializerDef.ELEM_MODELREF, CvFormSerializerDef.NAMESPACE_URI);
			Node modelElem;
			String modelRefId;
			IModel modelRef;
			if(modelNodes.getLength() > 0) {
				modelElem = modelNodes.item(0);
				modelElem = (Element)modelElem;
				modelRefId = ((Element)modelElem).getAttribute(CvFormSerializerDef.ATTR_ID);
				if(modelRefId != null) {
					// 参照Model取得
					modelRef = m_modelMap.get(modelRefId);
					// An unknown id adds null here, not a placeholder.
					array.add(modelRef);
				} else {
					CmLog.warn("Reference Model not exist.");
					IModel mdl = mgr.newModel("blank");
					array.add(mdl);
				}
			} else {
				CmLog.warn("Reference Model XML Element not exist.");
				IModel mdl = mgr.newModel("blank");
				array.add(mdl);
			}
		} else if("string".equals(type)) {
			Node txt = itemElem.getFirstChild();
			String v = "";
			if(txt != null) {
				v = txt.getNodeValue();
				if(v != null) {
					v = v.toString();
				} else {
					v = "";
				}
			}
			array.add(v);
		} else if("number".equals(type)) {
			String s = null;
			double v = 0.0;
			s = itemElem.getAttribute("value");
			if(s != null) {
				v = CmUtils.toDouble(s, 0.0);
				array.add(v);
			} else {
				CmLog.warn("value attribute no exist.");
				// A missing value adds Integer 0, while a present value adds a Double, so element
				// types in one list can differ.
				array.add(0);
			}
		} else if("array".equals(type)) {
			NodeList arrayNodes = XmlUtils.Incoming.listChildElementsByName(itemElem, "item", CvFormSerializerDef.NAMESPACE_URI);
			int max, i;
			Node item;
			if(arrayNodes.getLength() > 0) {
				ArrayList<Object> _array = new ArrayList<Object>(); 
				max = arrayNodes.getLength();
				for(i=0; i<max; i++) {
					item = arrayNodes.item(i);
					parseItemElement((Element)item, _array, mgr, context);
				}
				// A nested array with no items is dropped, shifting later positions down by one.
				array.add(_array);
			}
		} else {
			// Unknown item types add nothing, which also shifts later positions.
			CmLog.warn("Unknown property type type:" + type);
		}
	}


	// ************************ Data Members ***************************

	HashMap<String, IModel> m_modelMap = new HashMap<String, IModel>();

}
