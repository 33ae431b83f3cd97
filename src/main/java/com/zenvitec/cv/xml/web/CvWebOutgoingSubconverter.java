/*
 * Writes a web model to XML, the inverse of the incoming web subconverter. convert picks the
 * namespace per model, 2.0 when "maskQCurvePath" is present and 1.0 otherwise, and stores it in
 * _rootURI. generateWebElement reads it for every element it creates. The web element gets the
 * superclass's image content, a url element, and optional additionals, and then becomes the
 * document root.
 */
package com.zenvitec.cv.xml.web;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.image.CvImageOutgoingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvWebOutgoingSubconverter extends CvImageOutgoingSubconverter {
	private String _rootURI;

	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null)
			return false;
		context.fillOutgoingItem(item, CvWebDef.ELEMENT_WEB, CvWebDef.XML_TYPE);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		_rootURI = null;

		CvDirectoryConvertContext context = (CvDirectoryConvertContext) item.context;
		Document document = XmlUtils.newDocument();

		IModel imageModel = item.model;

		if(imageModel.hasProperty("maskQCurvePath"))
			_rootURI = CvWebDef.NAMESPACE_URI_2_0;
		else
			_rootURI = CvWebDef.NAMESPACE_URI_1_0;
		generateWebElement(document, imageModel, context);

		File outFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(document, outFile);
	}


	@Override
	public String getKey() {
		return CvWebDef.MODEL_WEB;
	}

	void generateWebElement(Document doc, IModel webModel, CvDirectoryConvertContext context) {
		final Element webElem = doc.createElementNS(_rootURI, CvWebDef.ELEMENT_WEB);

		generateImageElementBaseContent(webElem, webModel, context, _rootURI);

		final Element urlElem = doc.createElementNS(_rootURI, CvWebDef.ELEMENT_URL);
		// The url element is appended whether or not requestURL yields any text.
		XmlUtils.Outgoing.addTextNode(urlElem, webModel, "requestURL");
		webElem.appendChild(urlElem);

		final Map<String, String> additionalsDic = CvConverterUtils.loadAdditionalsPropertyFromModel(webModel);
		if (additionalsDic != null) {
			webElem.appendChild(CvConverterUtils.generateAdditionalsElement(doc, additionalsDic));
		}

		// The root is attached only after its children are complete, so the document never holds a
		// partly built root.
		doc.appendChild(webElem);
	}

}
