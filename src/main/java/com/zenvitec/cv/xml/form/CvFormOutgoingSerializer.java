/*
 * Writes a model tree as serializer XML that the incoming serializer reads back. serializeModel
 * emits the type, version and id attributes, then a properties element, then a children element
 * with each child serialized recursively. serializeValue picks the property type from the value's
 * Java class and recurses for lists and embedded models. Models whose type starts with "$" are
 * written only as references holding type, version and id. They are resolved on reading only if a
 * model with that id was parsed earlier from the same file.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.df.model.IModel;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 変換元となるモデルを元に、アウトプットするXMLファイルを構築する。
 */
public class CvFormOutgoingSerializer {

	/** モデルをXMLエレメントにシリアライズする。
		@param doc エレメントオーナーとなるDocument
		@param model 対象のModel
		@param context 本変換の全体的なコンテキスト
	 */
	public Element serializeModel(Document doc, IModel model, CvDirectoryConvertContext context) {
		Element elem = doc.createElementNS(CvFormSerializerDef.NAMESPACE_URI, CvFormSerializerDef.ELEM_MODEL);
		
		elem.setAttribute(CvFormSerializerDef.ATTR_TYPE, model.getModelType());
		elem.setAttribute(CvFormSerializerDef.ATTR_VERSION, CmUtils.toString(model.getVersion()));
		// id
		elem.setAttribute(CvFormSerializerDef.ATTR_ID, CmUtils.toString(model.getModelID()));
		
		List<String> props = model.getAllPropertyNames();
		int propsCount = props.size();
		if(propsCount > 0) {
			Element propsElem = null;
			for(String name : props) {
				// Internal "!" properties, such as the "!type" set when reading into a model of a
				// different type, are not written.
				if(name.startsWith("!")) {
					continue;
				}
				// properties
				if(propsElem == null) {
					// Created lazily, so a model whose properties are all "!" ones gets no
					// properties element.
					propsElem = doc.createElementNS(CvFormSerializerDef.NAMESPACE_URI, CvFormSerializerDef.ELEM_PROPERTIES);
				}
				Object value = model.getPropertyAsObject(name);
				Element propelem = doc.createElementNS(CvFormSerializerDef.NAMESPACE_URI, CvFormSerializerDef.ELEM_PROPERTY);
				propelem.setAttribute("name", name);
				serializeValue(value, propelem, context);
				propsElem.appendChild(propelem);
			}
			if(propsElem != null) {
				elem.appendChild(propsElem);
			}
		}
		
		List<IModel> models = model.getChildModels();
		if(models.size() > 0) {
			Element childrenElem = doc.createElementNS(CvFormSerializerDef.NAMESPACE_URI, CvFormSerializerDef.ELEM_CHILDREN);
			for(IModel childModel : models) {
				Element modelElem = serializeModel(doc, childModel, context);
				childrenElem.appendChild(modelElem);
			}
			elem.appendChild(childrenElem);
		}
		
		return elem;
	}
	
	// ************************ Private Methods ************************

	/** ModelをXMLにシリアライズするとき、$で始まるモデルは参照形式で記述する。そのための処理
		@param doc エレメントオーナーとなるDocument
		@param model 対象のModel
		@param context 本変換の全体的なコンテキスト
	 */
	private Element serializeModelRef(Document doc, IModel model, CvDirectoryConvertContext context) {
		Element elem = doc.createElementNS(CvFormSerializerDef.NAMESPACE_URI, CvFormSerializerDef.ELEM_MODELREF);
		elem.setAttribute(CvFormSerializerDef.ATTR_TYPE, model.getModelType());
		elem.setAttribute(CvFormSerializerDef.ATTR_VERSION, CmUtils.toString(model.getVersion()));
		// id
		elem.setAttribute(CvFormSerializerDef.ATTR_ID, CmUtils.toString(model.getModelID()));
		return elem;
	}

	/** プロパティ値をXMLエレメントにシリアライズする。
		@param value プロパティ値
		@param parentElem 親エレメント
		@param context 本変換の全体的なコンテキスト
	 */
	private void serializeValue(Object value, Element parentElem, CvDirectoryConvertContext context) {
		if(value instanceof IModel) {
			IModel propModel = (IModel)value;
			// Only "$" types are written by reference; any other embedded model is written in
			// full, with its children, inside the property element.
			if(propModel.getModelType().startsWith("$")) {
				// reference Model
				parentElem.setAttribute(CvFormSerializerDef.ATTR_TYPE, CvFormSerializerDef.ELEM_MODELREF);
				Element modelElem = serializeModelRef(parentElem.getOwnerDocument(), propModel, context);
				parentElem.appendChild(modelElem);
			} else {
				parentElem.setAttribute(CvFormSerializerDef.ATTR_TYPE, CvFormSerializerDef.ELEM_MODEL);
				Element modelElem = serializeModel(parentElem.getOwnerDocument(), propModel, context);
				parentElem.appendChild(modelElem);
			}
		} else if(value instanceof String) {
			parentElem.setAttribute(CvFormSerializerDef.ATTR_TYPE, "string");
			Text text = parentElem.getOwnerDocument().createTextNode((String)value);
			parentElem.appendChild(text);
		} else if((value instanceof Integer) || (value instanceof Double) || (value instanceof Float)) {
			parentElem.setAttribute(CvFormSerializerDef.ATTR_TYPE, "number");
			parentElem.setAttribute("value", CmUtils.toString(value));
		} else if(value instanceof List) {
			@SuppressWarnings("unchecked")
            List<Object> array = (List)value;
			parentElem.setAttribute(CvFormSerializerDef.ATTR_TYPE, "array");
			// The size attribute is informational; the incoming side counts item elements instead.
			parentElem.setAttribute("size", CmUtils.toString(array.size()));
			for(Object item : array) {
				Element itemElem = parentElem.getOwnerDocument().createElementNS(CvFormSerializerDef.NAMESPACE_URI, "item");
				serializeValue(item, itemElem, context);
				parentElem.appendChild(itemElem);
			}
		} else {
			// The incoming side warns about or ignores this type, so such values are lost on a
			// round trip.
			parentElem.setAttribute(CvFormSerializerDef.ATTR_TYPE, "unknown");
			parentElem.setAttribute("detail", value.getClass().getName());
		}
	}
}
