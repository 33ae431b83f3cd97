/*
 * Reads a web XML file back into a model, reusing the image parsing of its superclass. accept
 * claims items with a directory context and has the context prepare an incoming reference under
 * the "$web" model key. convert loads the file, finds the web root in either namespace, and stores
 * the matching URI in _rootURI. parseWebElement then uses that URI to read the image content and
 * the url child. Because _rootURI is instance state reset on each convert, it is valid only during
 * that call.
 */
package com.zenvitec.cv.xml.web;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.image.CvImageIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.web.UnWebUnit;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CvWebIncomingSubconverter extends CvImageIncomingSubconverter {
	private String _rootURI;

	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null)
			return false;
		context.fillIncomingItem(item, CvWebDef.MODEL_WEB);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		_rootURI = null;

		CvDirectoryConvertContext context = (CvDirectoryConvertContext) item.context;
		File sourceFilePath = context.makeExternalFilePath(item.externalRef, false);
		Document document = XmlUtils.loadXMLFile(sourceFilePath);
		// The order matters: 1.0 is tried first and the first matching root wins.
		String rootURIs[] = {
				CvWebDef.NAMESPACE_URI_1_0,
				CvWebDef.NAMESPACE_URI_2_0
		};

		Element rootElement = null;
		for(String rootURI : rootURIs) {
			rootElement = XmlUtils.Incoming.getChildElementByName(document, CvWebDef.ELEMENT_WEB, rootURI);
			if(rootElement != null) {
				_rootURI = rootURI;
				break;
			}
		}
		// A root in neither namespace stops the conversion with error CV0045.
		if (rootElement == null) {
			String message = "not a web data file.";
			throw new CmException("CV0045", message);
		}
		parseWebElement(rootElement, item.model, context);
	}

	@Override
	public String getKey() {
		return CvWebDef.ELEMENT_WEB;
	}

	void parseWebElement(Element webElem, IModel webModel, CvDirectoryConvertContext context) {
		parseImageElementBaseContent(webElem, webModel, context, _rootURI);

		final Element elemUrl = XmlUtils.Incoming.getChildElementByName(webElem, CvWebDef.ELEMENT_URL, _rootURI);
		if (elemUrl != null) {
			// Only a text first child counts; an empty url element or one starting with another
			// node type leaves requestURL unset.
			final Text url = CmUtils.as(elemUrl.getFirstChild(), Text.class);
			if (url != null) {
				webModel.setProperty("requestURL", url.getNodeValue());
			}
		}

		final Element additionalsElem = CvConverterUtils.childAdditionalsElement(webElem);
		if (additionalsElem != null) {
			final Map<String, String> additionalDic = CvConverterUtils.parseAdditionalsElement(additionalsElem);
			CvConverterUtils.saveAdditionalsProperty(additionalDic, webModel);
		}

		// The model version is updated only after all properties from the file have been set.
		UnWebUnit.updateModelVersion(webModel);
	}
}
