/*
 * Writes an image model as a bgimage XML file. generateBGImageElement builds the <bgimage> root
 * with a unit-id attribute and then child elements for the image ticket, style, color and the two
 * opacities. It adds each child only when the model has the matching value, and adds any
 * additional properties through CvConverterUtils. convert then saves the document to the item's
 * external path.
 */
package com.zenvitec.cv.xml.bgimage;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvBGImageOutgoingSubconverter implements ICvSubconverter
{
	@Override
	public boolean accept(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = CmUtils.as(convItem.context, CvDirectoryConvertContext.class);
		if (context == null)
		{
			return false;
		}
	
		// convert depends on this call to set convItem.externalRef.
		context.fillOutgoingItem(convItem, CvBGImageDef.FILE_PREFIX, CvBGImageDef.XML_TYPE);
		return true;
	}

	@Override
	public void convert(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)convItem.context;
		
		Document document = XmlUtils.newDocument();
		IModel imageModel = convItem.model;
		generateBGImageElement(document, imageModel);
		
		// ドキュメントを保存
		File outPath = context.makeExternalFilePath(convItem.externalRef, true);
		XmlUtils.saveXMLFile(document, outPath);
	}
	
	@Override
	public String getKey()
	{
		return CvBGImageDef.MODEL_IMAGE;
	}
	
	// -----------------------------------------------------------
	//	<bgimage>要素の処理
	// -----------------------------------------------------------
	void generateBGImageElement(Document doc, IModel imageModel)
	{
		Element root = doc.createElementNS(CvBGImageDef.NAMESPACE_URI, CvBGImageDef.ELEMENT_IMAGE);
		
		// XML属性
		// unit-id
		XmlUtils.Outgoing.addAttribute(root, imageModel, "unitId", CvBGImageDef.ATTR_UNIT_ID);
		// XML子要素あり

		// <image-data>要素
		// attachment-ticket
		XmlUtils.Outgoing.addElementWithAttribute(root, imageModel, "imageTicket", CvBGImageDef.ELEMENT_IMAGE_DATA,
				CvBGImageDef.NAMESPACE_URI, CvBGImageDef.ATTR_ATTACHMENT_TICKET);
		
		// <bgstyle>要素
		String bgStyleStr = null;
		// A missing bgStyle defaults to the NONE code, and a NONE style writes no <bgstyle>
		// element.
		UnBGImageUnit.Style bgStyle = UnBGImageUnit.Style.valueOf(imageModel.getPropertyAsInt("bgStyle", UnBGImageUnit.Style.NONE.intValue()));
		switch(bgStyle)
		{
		case CENTER: bgStyleStr = CvBGImageDef.VALUE_CENTER; break;
		case FIT_TO_PAPER: bgStyleStr = CvBGImageDef.VALUE_FIT_TO_PAPER; break;
		case TILED: bgStyleStr = CvBGImageDef.VALUE_TILED; break;
		case FIT_TO_WHOLE_PAPER: bgStyleStr = CvBGImageDef.VALUE_FIT_TO_WHOLE_PAPER; break;
		case NONE:
		default: break;
		}
		if(bgStyleStr!=null)
		{
			// Only the four known styles reach this point, so every written style value can be
			// read back by the incoming parser.
			XmlUtils.Outgoing.addElementWithAttribute(root, bgStyleStr, CvBGImageDef.ELEMENT_BGSTYLE,
					CvBGImageDef.NAMESPACE_URI, CvBGImageDef.ATTR_STYLE);
		}
		
		// <bgcolor>要素
		String bgColor = imageModel.getPropertyAsString("bgColor");
		// <bgcolor> is written only when the model has a color; otherwise the element is left out.
		if(bgColor!=null)
		{
			XmlUtils.Outgoing.addElementWithAttribute(root, bgColor, CvBGImageDef.ELEMENT_BGCOLOR,
					CvBGImageDef.NAMESPACE_URI, CvBGImageDef.ATTR_COLOR);
		}

		// <opacity>要素
		XmlUtils.Outgoing.addElementWithDoubleAttribute(root, imageModel, "opacity",
				CvBGImageDef.ELEMENT_OPACITY, CvBGImageDef.NAMESPACE_URI, CvBGImageDef.ATTR_VALUE);

		// <color-opacity>要素
		XmlUtils.Outgoing.addElementWithDoubleAttribute(root, imageModel, "colorOpacity",
				CvBGImageDef.ELEMENT_COLOR_OPACITY, CvBGImageDef.NAMESPACE_URI, CvBGImageDef.ATTR_VALUE);

		// 拡張属性があれば、追加する。
		Map<String, String> additionalsDic = CvConverterUtils.loadAdditionalsPropertyFromModel(imageModel);
		// A null result writes no additionals element.
		if(additionalsDic!=null)
		{
			Element additionalsElem = CvConverterUtils.generateAdditionalsElement(doc, additionalsDic);
			root.appendChild(additionalsElem);
		}
		
		// The root is attached only after all of its children are built, so the document has a
		// single complete root.
		doc.appendChild(root);
	}
}
