/*
 * Reads a PDF placement XML file in a directory conversion and fills the item's model from it.
 * accept claims an item only when its context is a CvDirectoryConvertContext, and has that context
 * prepare the item under the pdf model key. convert then resolves the external file, loads it,
 * requires a root pdf element in the pdf namespace, and passes it to parsePdfElement.
 * parsePdfElement copies root and child attributes into named model properties; any child element
 * that is absent is skipped.
 */
package com.zenvitec.cv.xml.pdf;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvPdfIncomingSubconverter implements ICvSubconverter {

	public CvPdfIncomingSubconverter() {
	}

	public boolean accept(CvConvertItem item) {
		// A null result declines the item, so other subconverters can try it.
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null) {
			return false;
		}
		context.fillIncomingItem(item, CvPdfDef.MODEL_PDF);
		return true;
	}
	
	public void convert(CvConvertItem item) {
		// 入力元XMLファイル取得
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
		File inputFile = context.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(inputFile);
		Element pdfElem = XmlUtils.Incoming.getChildElementByName(doc, CvPdfDef.ELEMENT_PDF, CvPdfDef.NAMESPACE_URI);
		// A document without the namespaced pdf root is rejected with CV0040 before any model
		// property is touched.
		if (pdfElem == null) {
			throw new CmException("CV0040", "not a pdf data file.");
		}
		// 入力元XMLからモデルを生成
		IModel pdfModel = item.model;
		parsePdfElement(pdfElem, pdfModel, context);
	}
	
	public String getKey() {
		return CvPdfDef.FILE_PREFIX;
	}

	void parsePdfElement(Element pdfElem, IModel pdfModel, CvDirectoryConvertContext context) {
		// The version is always set to 1, whatever the file holds.
		pdfModel.setVersion(1);
		
		// unitId
		XmlUtils.Incoming.getAttributeAsString(pdfElem, pdfModel,
				"unitId", CvPdfDef.ATTR_UNIT_ID);
		
		// pdfElem: /pdf/pdf-data
		Element imageDataElem = XmlUtils.Incoming.getChildElementByName(pdfElem, CvPdfDef.ELEMENT_PDF_DATA, CvPdfDef.NAMESPACE_URI);
		// pdf-data is optional; without it the model gets neither ticket nor page.
		if (imageDataElem != null) {
			// ticket
			XmlUtils.Incoming.getAttributeAsString(imageDataElem, pdfModel,
					"ticket", CvPdfDef.ATTR_ATTACHMENT_TICKET);
			// page
			XmlUtils.Incoming.getAttributeAsInt(imageDataElem, pdfModel,
					"page", CvPdfDef.ATTR_PAGE);
		}
		
		// pdfElem: /pdf/position
		Element positionElem = XmlUtils.Incoming.getChildElementByName(pdfElem, CvPdfDef.ELEMENT_POSITION, CvPdfDef.NAMESPACE_URI);
		// All four placement values come from the one position element and are read as doubles,
		// orientation included.
		if (positionElem != null) {
			// offsetX
			XmlUtils.Incoming.getAttributeAsDouble(positionElem, pdfModel,
					"offsetX", CvPdfDef.ATTR_OFFSET_X );
			// offsetY
			XmlUtils.Incoming.getAttributeAsDouble(positionElem, pdfModel,
					"offsetY", CvPdfDef.ATTR_OFFSET_Y );
			// scale
			XmlUtils.Incoming.getAttributeAsDouble(positionElem, pdfModel,
					"scale", CvPdfDef.ATTR_SCALE );
			// orientation
			XmlUtils.Incoming.getAttributeAsDouble(positionElem, pdfModel,
					"orientation", CvPdfDef.ATTR_ORIENTATION );
		}
		
		// pdfElem: additionals
		Element additionalsElem = CvConverterUtils.childAdditionalsElement(pdfElem);
		// Entries outside the known layout are kept through the additionals element, so the
		// outgoing side can write them back.
		if (additionalsElem != null) {
			Map<String, String> additionalDic = CvConverterUtils.parseAdditionalsElement(additionalsElem);
			CvConverterUtils.saveAdditionalsProperty(additionalDic, pdfModel);
		}
	}
}
