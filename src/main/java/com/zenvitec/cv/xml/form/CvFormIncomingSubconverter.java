/*
 * Reads one form XML file into an existing model. accept claims any item whose context is a
 * directory conversion context and lets that context fill in the item for the form model type.
 * convert loads the referenced file, finds the root model element in the serializer namespace and
 * parses it into item.model in place. A new serializer per call keeps id references local to one
 * file.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFormIncomingSubconverter implements ICvSubconverter {

	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		boolean accepted = false;
		if(context != null) {
			// Passes the form model type here, while getKey returns the form element name; the
			// outgoing subconverter uses the two the other way round.
			context.fillIncomingItem(item, CvFormSubconverterDef.MODEL_FORM);
			accepted = true;
		}
		return accepted;
	}

	public void convert(CvConvertItem item) {
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
		File inFile;
		Document doc;
		Element concreteRootElem;
		
		inFile = context.makeExternalFilePath(item.externalRef, false);
		doc = XmlUtils.loadXMLFile(inFile);
		concreteRootElem = XmlUtils.Incoming.getChildElementByName(doc, CvFormSerializerDef.ELEM_MODEL, CvFormSerializerDef.NAMESPACE_URI);

		if(concreteRootElem != null) {
			CvFormIncomingSerializer serializer = new CvFormIncomingSerializer();
			// Passing item.model as the target fills the caller's model instead of creating a new
			// one; the return value is not needed. A file without a root model element leaves the
			// model untouched.
			serializer.parseModelElement(concreteRootElem, item.model, item.model.getModelManager(), context);
		}
	}

	public String getKey() {
		return CvFormSubconverterDef.ELEMENT_FORM;
	}
}
