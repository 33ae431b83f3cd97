/*
 * Writes a TextModel out as an XML text file, the reverse of the incoming converter. accept claims
 * items whose context is a CvDirectoryConvertContext and fills in the outgoing file name parts
 * (prefix text, type xml). convert builds a new DOM document from the model and saves it to the
 * path the context derives from the item's external reference. The root text element carries the
 * tag ID generator state, the unit ID and the geometry, followed by a head holding the unit style
 * and a body holding the paragraphs.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.ct.CtIdGenerator;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Outgoing;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Text， Out-Export xml処理用コンバータ
 *
 */
public class CvTextOutgoingSubconverter implements ICvSubconverter {
	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null)
			return false;

		context.fillOutgoingItem(item, CvTextDef.FILE_PREFIX, CvTextDef.XML_TYPE);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;

		Document doc = XmlUtils.newDocument();
		TextModel outModel = (TextModel)item.model;
		generateTextElement(doc, outModel);

		File outFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(doc, outFile);
	}

	@Override
	public String getKey() {
		// The key here is the model type, while the incoming converter keys on the file prefix.
		return CvTextDef.MODEL_TEXT;
	}

	/**
	 * The root is filled with all its attributes and children and is only then attached to the
	 * document, which makes it the document element.
	 */
	void generateTextElement(Document doc, TextModel outModel) {
		Element doodleElement = doc.createElementNS(CvTextDef.NAMESPACE_URI, CvTextDef.ELEMENT_TEXT);

		// タグID保存
		CtIdGenerator.storeToElement(doodleElement, outModel, "cTagIdGenerator");
				
		// ユニットID
		Outgoing.addAttribute(doodleElement, outModel, "unitId", CvTextDef.ATTR_UNIT_ID);
				
		CvConverterUtils.generateGeometricPropsElementFromModel(doodleElement, outModel, CvTextDef.NAMESPACE_URI);
		generateHeadElement(doodleElement, outModel);
		generateBodyElement(doodleElement, outModel);

		doc.appendChild(doodleElement);
	}

	void generateHeadElement(Element parent, TextModel outModel) {
		Element headElement = parent.getOwnerDocument().createElementNS(CvTextDef.NAMESPACE_URI, CvTextDef.ELEMENT_HEAD);

		generateStyleElement(headElement, outModel);
		parent.appendChild(headElement);
	}

	void generateStyleElement(Element parent, TextModel outModel) {
		Document doc = parent.getOwnerDocument();
		Element styleElem = doc.createElementNS(CvTextDef.NAMESPACE_URI, CvTextDef.ELEMENT_STYLE);
		Element innerElem;

		// The font family, font size and line height are always written. Character color, padding,
		// ruled line, background color and border style are written only when non-null, so the
		// reader leaves those fields as they were.
		UnitStyles unitStyles = outModel.getUnitStyles();
		innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_FONT_FAMILY);
		innerElem.setAttribute(CvTextDef.ATTR_VALUE, unitStyles.fontFamilyName);
		styleElem.appendChild(innerElem);
		innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_FONT_SIZE);
		// The size gets the px suffix with six decimals, so 12.0 is written as 12.000000px.
		innerElem.setAttribute(CvTextDef.ATTR_VALUE, String.format(CvTextDef.FORMAT_PX, unitStyles.fontSize));
		styleElem.appendChild(innerElem);

		if (unitStyles.charColor != null) {
			innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_UNIT_CHAR_COLOR);
			innerElem.setAttribute(CvTextDef.ATTR_VALUE, ColorUtils.composeColorString(unitStyles.charColor));
			styleElem.appendChild(innerElem);
		}

		if (unitStyles.paddingRect != null) {
			innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_UNIT_PADDING);
			// Padding sides are written in em with six decimals, so 0.5 becomes 0.500000em.
			innerElem.setAttribute(CvTextDef.ATTR_LEFT, String.format(CvTextDef.FORMAT_EM, unitStyles.paddingRect.left));
			innerElem.setAttribute(CvTextDef.ATTR_TOP, String.format(CvTextDef.FORMAT_EM, unitStyles.paddingRect.top));
			innerElem.setAttribute(CvTextDef.ATTR_RIGHT, String.format(CvTextDef.FORMAT_EM, unitStyles.paddingRect.right));
			innerElem.setAttribute(CvTextDef.ATTR_BOTTOM, String.format(CvTextDef.FORMAT_EM, unitStyles.paddingRect.bottom));
			styleElem.appendChild(innerElem);
		}

		innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_LINE_HEIGHT);
		innerElem.setAttribute(CvTextDef.ATTR_VALUE, String.format(CvTextDef.FORMAT_EM, unitStyles.lineHeight));
		styleElem.appendChild(innerElem);

		if (unitStyles.ruledLineStyle != null) {
			innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_RULED_LINE);
			// lineStyleToString throws TX0000 for any enum value outside its listed cases.
			innerElem.setAttribute(CvTextDef.ATTR_STYLE, CvTextDef.lineStyleToString(unitStyles.ruledLineStyle));
			styleElem.appendChild(innerElem);
		}

		if (unitStyles.bgColor != null) {
			innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_UNIT_BKCOLOR);
			innerElem.setAttribute(CvTextDef.ATTR_VALUE, ColorUtils.composeColorString(unitStyles.bgColor));
			styleElem.appendChild(innerElem);
		}

		if (unitStyles.unitBorderStyle != null) {
			innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI , CvTextDef.ELEMENT_UNIT_BORDER_STYLE);
			// The border style is stored as its integer code, which the reader maps back with
			// UnitBorderStyle.valueOf.
			innerElem.setAttribute(CvTextDef.ATTR_STYLE, CmUtils.toString(Integer.valueOf(unitStyles.unitBorderStyle.getIntValue())));
			styleElem.appendChild(innerElem);
		}
		
		/* ユニット横幅自動調整設定 */
		String strVal;
		// unitWidthSelfAdjustmentToString returns either auto or none, so this element is written
		// in every case.
		strVal = CvTextDef.unitWidthSelfAdjustmentToString(outModel.unitWidthSelfAdjustment);
		if(strVal != null) {
			innerElem = doc.createElementNS(CvTextDef.NAMESPACE_URI, CvTextDef.ELEMENT_UNIT_WIDTH_ADJUSTMENT);
			innerElem.setAttribute(CvTextDef.ATTR_VALUE, strVal);
			styleElem.appendChild(innerElem);
		}
		
		parent.appendChild(styleElem);
	}

	void generateBodyElement(Element parent, TextModel outModel) {
		Element bodyElement = parent.getOwnerDocument().createElementNS(CvTextDef.NAMESPACE_URI, CvTextDef.ELEMENT_BODY);
		// The paragraphs come from the model's text array and are turned into p elements by the
		// shared utility.
		CvTextSubconverterUtils.generateStringWsElementInto(bodyElement, outModel.getStringWsArrayObject().getTextArray());
		parent.appendChild(bodyElement);
	}
}
