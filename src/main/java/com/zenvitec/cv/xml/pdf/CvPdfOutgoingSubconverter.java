/*
 * Writes a model as a PDF placement XML file, mirroring the incoming subconverter. accept takes an
 * item only when its context is a CvDirectoryConvertContext, and has the context assign an
 * external reference from the pdf prefix and xml extension. convert builds a new DOM document
 * through generatePdfElement and saves it at the path the context resolves. The root pdf element
 * is appended to the document only after all its children are built.
 */
package com.zenvitec.cv.xml.pdf;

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

public class CvPdfOutgoingSubconverter implements ICvSubconverter {

	public CvPdfOutgoingSubconverter() {
	}

	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null) {
			return false;
		}
		context.fillOutgoingItem(item, CvPdfDef.FILE_PREFIX, CvPdfDef.FILE_EXTENSION);
		return true;
	}
	
	public void convert(CvConvertItem item) {
		// The unchecked cast relies on accept having returned true for this item.
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
		Document doc = XmlUtils.newDocument();
		// モデルから出力先XMLを生成
		IModel imageModel = item.model;
		generatePdfElement(doc, imageModel, context);
		// 出力先XMLファイルに保存
		File outputFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(doc, outputFile);
	}
	
	public String getKey() {
		// Returns the model key, while the incoming side returns the file prefix, so the two
		// directions are looked up under opposite keys.
		return CvPdfDef.MODEL_PDF;
	}
	
	void generatePdfElement(Document doc, IModel pdfModel, CvDirectoryConvertContext context) {
		Element pdfElem = doc.createElementNS(CvPdfDef.NAMESPACE_URI, CvPdfDef.ELEMENT_PDF);
		// unitId
		XmlUtils.Outgoing.addAttribute(pdfElem, pdfModel,
				"unitId", CvPdfDef.ATTR_UNIT_ID);

		// pdfElem: /pdf/pdf-data
		Element pdfDataElem = XmlUtils.Outgoing.addElementWithAttribute(pdfElem, pdfModel,
				"ticket", CvPdfDef.ELEMENT_PDF_DATA,
				CvPdfDef.NAMESPACE_URI, CvPdfDef.ATTR_ATTACHMENT_TICKET);
		// page is written only when addElementWithAttribute returned an element; if it returns
		// null, page is not written.
		if (pdfDataElem != null) {
			// page
			XmlUtils.Outgoing.addAttribute(pdfDataElem, pdfModel,
					"page", CvPdfDef.ATTR_PAGE);
		}

		// pdfElem: /pdf/position
		do {
			// position is written only when all four values are set, so a partial set is dropped
			// entirely instead of leaving a position element with missing attributes.
			if (pdfModel.getPropertyAsObject("offsetX") == null
					|| pdfModel.getPropertyAsObject("offsetY") == null
					|| pdfModel.getPropertyAsObject("scale") == null
					|| pdfModel.getPropertyAsObject("orientation") == null) {
				break;
			}
			Element posElem = XmlUtils.Outgoing.addElement(pdfElem, CvPdfDef.ELEMENT_POSITION, CvPdfDef.NAMESPACE_URI);
			if (posElem == null) {
				break;
			}
			
			// offsetX
			XmlUtils.Outgoing.addAttribute(posElem, pdfModel,
					"offsetX", CvPdfDef.ATTR_OFFSET_X);
			// offsetY
			XmlUtils.Outgoing.addAttribute(posElem, pdfModel,
					"offsetY", CvPdfDef.ATTR_OFFSET_Y);
			// scale
			XmlUtils.Outgoing.addAttribute(posElem, pdfModel,
					"scale", CvPdfDef.ATTR_SCALE);
			// orientation
			XmlUtils.Outgoing.addAttribute(posElem, pdfModel,
					"orientation", CvPdfDef.ATTR_ORIENTATION);
			
		} while (false);
		

		// additionals
		Map<String, String> additionalProperties = CvConverterUtils.loadAdditionalsPropertyFromModel(pdfModel);
		// A null map means there are no extra properties and no additionals element is added.
		if (additionalProperties != null) {
			pdfElem.appendChild(CvConverterUtils.generateAdditionalsElement(doc, additionalProperties));
		}

		// The root is attached last, so the document has exactly this one element.
		doc.appendChild(pdfElem);
	}

}
