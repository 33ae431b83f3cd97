/*
 * Reads a text unit back from an XML file into a TextModel. accept claims an item only when its
 * context is a CvDirectoryConvertContext, and it fills the item's incoming details through that
 * context, so it must run before convert, which casts the context without a check. convert loads
 * the file named by the item's external reference and requires a namespaced text root. It then
 * fills the model in a fixed order: tag IDs, version, unit ID, geometry, the head's style into
 * UnitStyles, and the body's paragraphs into a strings-with-strokes list.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.ct.CtIdGenerator;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Incoming;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Text， In-Import xml処理用コンバータ
 *
 */
public class CvTextIncomingSubconverter implements ICvSubconverter {
	@Override
	public boolean accept(CvConvertItem item) {
		// CmUtils.as yields null when the context is not a directory context; accept then declines
		// the item without filling it.
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null)
			return false;

		context.fillIncomingItem(item, CvTextDef.MODEL_TEXT);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;

		// false is passed here and true on the outgoing side when the same path is built.
		File path = context.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(path);
		Element workElement = Incoming.getChildElementByName(doc, CvTextDef.ELEMENT_TEXT, CvTextDef.NAMESPACE_URI);
		// A file with no text root in the text namespace is rejected with CV0043 before the model
		// is touched.
		if (workElement == null) {
			String message = String.format("invalid file. root element is null for %s", CvTextDef.ELEMENT_TEXT);
			throw new CmException("CV0043", message);
		}

		parseTextElement(workElement, item.model);
	}

	@Override
	public String getKey() {
		// This key is the file prefix, while the outgoing converter keys on the model type.
		return CvTextDef.FILE_PREFIX;
	}

	/**
	 * The model must be a TextModel, since the head and body steps cast it. The version is set to
	 * 3 before any content is read, and the tag ID generator is restored from the root first.
	 */
	void parseTextElement(Element textElem, IModel inModel) {
		
		// タグID復元
		CtIdGenerator.restoreFromElement(textElem, inModel, "cTagIdGenerator");

		// モデルのバージョンを 3 に設定
		inModel.setVersion(3);
		
		// ユニットID取得
		Incoming.getAttributeAsString(textElem, inModel, "unitId", CvTextDef.ATTR_UNIT_ID);
		
		// 位置情報取得
		CvConverterUtils.parseGeometricPropsElementFromParent(textElem, inModel, CvTextDef.NAMESPACE_URI);
		Element headElem = Incoming.getChildElementByName(textElem, CvTextDef.ELEMENT_HEAD, CvTextDef.NAMESPACE_URI);
		parseHeadElement(headElem, (TextModel)inModel);
		Element bodyElem = Incoming.getChildElementByName(textElem, CvTextDef.ELEMENT_BODY, CvTextDef.NAMESPACE_URI);
		parseBodyElement(bodyElem, (TextModel)inModel);
	}

	/**
	 * A missing head, or a head with no style element, leaves the model's unit styles unchanged.
	 */
	void parseHeadElement(Element headElem, TextModel inModel) {
		if (headElem != null) {
			Element style = Incoming.getChildElementByName(headElem, CvTextDef.ELEMENT_STYLE, CvTextDef.NAMESPACE_URI);
			if (style != null) {
				parseStyleElement(style, inModel);
			}
		}
	}

	/**
	 * Each style child is optional. The UnitStyles object from the model is changed field by field
	 * and then set back, so a field whose element is absent or empty keeps its current value.
	 */
	void parseStyleElement(Element styleElem, TextModel inModel) {
		UnitStyles unitStyles = inModel.getUnitStyles();
		String fontFamilyName = null;
		float fontSize = 0.0f;

		Element fontfamilyElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_FONT_FAMILY, CvTextDef.NAMESPACE_URI);
		if (fontfamilyElem != null) {
			// A DOM getAttribute call returns an empty string, not null, for a missing attribute.
			// So a font-family element with no value still counts as present.
			fontFamilyName = fontfamilyElem.getAttribute(CvTextDef.ATTR_VALUE);
		}
		Element fontsizeElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_FONT_SIZE, CvTextDef.NAMESPACE_URI);
		if (fontsizeElem != null) {
			String fontsize = fontsizeElem.getAttribute(CvTextDef.ATTR_VALUE);
			if (!XmlUtils.isEmpty(fontsize)) {
				// The number is taken from a value such as the outgoing px form, defaulting to
				// 0.0. A parsed size of 0 counts as absent.
				fontSize = (float)CmUtils.extractDoubleFromString(fontsize, 0.0);
			}
		}
		// Family and size are written as a pair. A document that gives only a size therefore sets
		// the family to null, and one with only a family sets the size to 0.
		if ((fontFamilyName != null) || (0.0f != fontSize)) {
			unitStyles.fontFamilyName = fontFamilyName;
			unitStyles.fontSize = fontSize;
		}

		Element unitCharcolorElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_UNIT_CHAR_COLOR, CvTextDef.NAMESPACE_URI);
		if (unitCharcolorElem != null) {
			String unitCharcolor = unitCharcolorElem.getAttribute(CvTextDef.ATTR_VALUE);
			if (!XmlUtils.isEmpty(unitCharcolor)) {
				Integer intColor = ColorUtils.parseColor(unitCharcolor);
				if (intColor != null) {
					unitStyles.charColor = intColor;
				}
			}
		}
		Element unitPaddingElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_UNIT_PADDING, CvTextDef.NAMESPACE_URI);
		if (unitPaddingElem != null) {
			// モデルに paddingRect が既に存在すれば、それを上書きする。
			EdgeInsets paddingRsv;			
			// An existing rect is reused, so any side missing from the element keeps its old
			// value. With no rect, the unset sides stay 0; for example, only left given yields
			// left set and top, right and bottom at 0.
			if (unitStyles.paddingRect != null) {
				paddingRsv = unitStyles.paddingRect;
			} else {
				paddingRsv = new EdgeInsets(0.0f, 0.0f, 0.0f, 0.0f);
			}
			String paddingStr = "";
			paddingStr = unitPaddingElem.getAttribute(CvTextDef.ATTR_LEFT);
			if (!XmlUtils.isEmpty(paddingStr))  {
				paddingRsv.left = CmUtils.extractDoubleFromString(paddingStr).floatValue();
			}
			paddingStr = unitPaddingElem.getAttribute(CvTextDef.ATTR_TOP);
			if (!XmlUtils.isEmpty(paddingStr))  {
				paddingRsv.top = CmUtils.extractDoubleFromString(paddingStr).floatValue();
			}
			paddingStr = unitPaddingElem.getAttribute(CvTextDef.ATTR_RIGHT);
			if (!XmlUtils.isEmpty(paddingStr))  {
				paddingRsv.right = CmUtils.extractDoubleFromString(paddingStr).floatValue();
			}
			paddingStr = unitPaddingElem.getAttribute(CvTextDef.ATTR_BOTTOM);
			if (!XmlUtils.isEmpty(paddingStr))  {
				paddingRsv.bottom = CmUtils.extractDoubleFromString(paddingStr).floatValue();
			}
			unitStyles.paddingRect = paddingRsv;
		}

		Element lineHeightElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_LINE_HEIGHT, CvTextDef.NAMESPACE_URI);
		if (lineHeightElem != null) {
			String lineheight = lineHeightElem.getAttribute(CvTextDef.ATTR_VALUE);
			if (!XmlUtils.isEmpty(lineheight)) {
				unitStyles.lineHeight = CmUtils.extractDoubleFromString(lineheight).floatValue();
			}
		}
		Element ruledlineElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_RULED_LINE, CvTextDef.NAMESPACE_URI);
		if (ruledlineElem != null) {
			String ruledline = ruledlineElem.getAttribute(CvTextDef.ATTR_STYLE);
			if (!XmlUtils.isEmpty(ruledline)) {
				// stringToLineStyle throws TX0001 for a name outside its list, which aborts the
				// whole conversion.
				unitStyles.ruledLineStyle = CvTextDef.stringToLineStyle(ruledline);
			}
		}
		Element unitBgcolorElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_UNIT_BKCOLOR, CvTextDef.NAMESPACE_URI);
		if (unitBgcolorElem != null) {
			String unitBgcolor = unitBgcolorElem.getAttribute(CvTextDef.ATTR_VALUE);
			if (!XmlUtils.isEmpty(unitBgcolor)) {
				Integer intColor = ColorUtils.parseColor(unitBgcolor);
				if (intColor != null) {
					unitStyles.bgColor = intColor;
				}
			}
		}
		Element unitBorderstyleElem = Incoming.getChildElementByName(styleElem, CvTextDef.ELEMENT_UNIT_BORDER_STYLE, CvTextDef.NAMESPACE_URI);
		if (unitBorderstyleElem != null) {
			String unitBorderstyle = unitBorderstyleElem.getAttribute(CvTextDef.ATTR_STYLE);
			if (!XmlUtils.isEmpty(unitBorderstyle)) {
				// The style attribute holds the integer code that the outgoing converter writes.
				// It is read with a default of 0 and mapped through UnitBorderStyle.valueOf.
				unitStyles.unitBorderStyle = UnitBorderStyle.valueOf(CmUtils.toInt(unitBorderstyle, 0));
			}			
		}
		
		/* モデルにユニットスタイルを設定 */
		inModel.setUnitStyles(unitStyles, true);

		// ユニット幅自動調整
		String bUnitWidthSelfAdjustment = null;
		Element unitWidthSelfAdjustmentElem = Incoming.getChildElementByName(
				styleElem,
				CvTextDef.ELEMENT_UNIT_WIDTH_ADJUSTMENT,
				CvTextDef.NAMESPACE_URI);
		if(unitWidthSelfAdjustmentElem != null) {
			bUnitWidthSelfAdjustment = unitWidthSelfAdjustmentElem.getAttribute(CvTextDef.ATTR_VALUE);
		}
		// An absent element leaves the string null. Only the exact value auto gives true; none,
		// null or anything else gives false.
		inModel.unitWidthSelfAdjustment = CvTextDef.stringToUnitWidthSelfAdjustment(bUnitWidthSelfAdjustment);

	}

	/**
	 * A missing body or an empty paragraph list leaves the model's string array as it was.
	 * Otherwise every p element is parsed by the shared utility and the result replaces the array.
	 */
	void parseBodyElement(Element bodyElem, TextModel inModel) {
		List<StringWithStrokes> collection;

		if (bodyElem != null) {
			NodeList paragElems = Incoming.listChildElementsByName(bodyElem, CvTextDef.ELEMENT_P, CvTextDef.NAMESPACE_URI);
			if (paragElems != null) {
				collection = CvTextSubconverterUtils.parseParagraphElements(paragElems);
				inModel.setStringWsArrayObject(collection, false);
			}
		}
	}
}
