/*
 * Reads a bgimage XML file into an image model. accept binds the item to a directory context, and
 * convert loads the file and requires a <bgimage> root. parseBGImageElement then copies the unit
 * id, image ticket, style, color and the two opacities into model properties, each only when its
 * element is present. Any additional properties are then copied in through CvConverterUtils.
 */
package com.zenvitec.cv.xml.bgimage;

import com.zenvitec.cm.CmException;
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

import org.w3c.dom.Element;

/**
 * BgImageモデルを処理する。
 *
 */
public class CvBGImageIncomingSubconverter implements ICvSubconverter
{
	@Override
	public boolean accept(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = CmUtils.as(convItem.context, CvDirectoryConvertContext.class);
		if (context == null)
		{
			return false;
		}
	
		// convert casts the context and uses convItem.externalRef without checks, so it relies on
		// accept having returned true.
		context.fillIncomingItem(convItem, CvBGImageDef.MODEL_IMAGE);
		return true;
	}

	@Override
	public void convert(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)convItem.context;

		// XMLファイルを読み込む。
		File file = context.makeExternalFilePath(convItem.externalRef, false);
		Element rootElement = XmlUtils.Incoming.getChildElementByName(XmlUtils.loadXMLFile(file), CvBGImageDef.ELEMENT_IMAGE, CvBGImageDef.NAMESPACE_URI);
		if(rootElement==null)
		{
			// A file without the <bgimage> root in the expected namespace fails with CV0003.
			throw new CmException("CV0003", "not a bgImage data file. (no root element)");
		}
		
		// 配下の要素を処理
		parseBGImageElement(rootElement, convItem.model, context);
	}
	
	@Override
	public String getKey()
	{
		return CvBGImageDef.FILE_PREFIX;
	}
	
	// -----------------------------------------------------------
	//	<bgimage>要素の処理
	// -----------------------------------------------------------
	void parseBGImageElement(Element imageElem, IModel imageModel, CvDirectoryConvertContext context)
	{
		imageModel.setVersion(1);
		
		// XML属性
		XmlUtils.Incoming.getAttributeAsString(imageElem, imageModel, "unitId", CvBGImageDef.ATTR_UNIT_ID);

		// XML子要素あり

		// <image-data>要素
		Element imageDataElem = XmlUtils.Incoming.getChildElementByName(imageElem, CvBGImageDef.ELEMENT_IMAGE_DATA, CvBGImageDef.NAMESPACE_URI);
		if(imageDataElem!=null)
		{
			// XML属性
			// attachment-ticket
			XmlUtils.Incoming.getAttributeAsString(imageDataElem, imageModel, "imageTicket", CvBGImageDef.ATTR_ATTACHMENT_TICKET);
		}

		// <bgstyle>要素
		Element bgstyleElem = XmlUtils.Incoming.getChildElementByName(imageElem, CvBGImageDef.ELEMENT_BGSTYLE, CvBGImageDef.NAMESPACE_URI);
		if(bgstyleElem!=null)
		{
			String styleString = bgstyleElem.getAttribute(CvBGImageDef.ATTR_STYLE);
			// An absent attribute gives the empty string, so style stays NONE. An unknown or
			// differently cased value such as "Center" also stays NONE.
			UnBGImageUnit.Style style = UnBGImageUnit.Style.NONE;
			if(styleString.equals(CvBGImageDef.VALUE_CENTER))
				style = UnBGImageUnit.Style.CENTER;
			else if(styleString.equals(CvBGImageDef.VALUE_FIT_TO_PAPER))
				style = UnBGImageUnit.Style.FIT_TO_PAPER;
			else if(styleString.equals(CvBGImageDef.VALUE_TILED))
				style = UnBGImageUnit.Style.TILED;
			else if(styleString.equals(CvBGImageDef.VALUE_FIT_TO_WHOLE_PAPER))
				style = UnBGImageUnit.Style.FIT_TO_WHOLE_PAPER;
			
			// With NONE, bgStyle is left unset, so the model keeps any earlier value or the
			// reader's default.
			if(style!=UnBGImageUnit.Style.NONE)
			{
				// The style is stored as its int code, which the outgoing side turns back into a
				// constant with Style.valueOf.
				imageModel.setProperty("bgStyle", style.intValue());
			}
		}
		
		// <bgcolor>要素
		Element bgColorElem = XmlUtils.Incoming.getChildElementByName(imageElem, CvBGImageDef.ELEMENT_BGCOLOR, CvBGImageDef.NAMESPACE_URI);
		if(bgColorElem!=null)
		{
			// XML属性
			// color
			XmlUtils.Incoming.getAttributeAsString(bgColorElem, imageModel, "bgColor", CvBGImageDef.ATTR_COLOR);
		}

		// <opacity>要素
		Element opacityElem = XmlUtils.Incoming.getChildElementByName(imageElem, CvBGImageDef.ELEMENT_OPACITY, CvBGImageDef.NAMESPACE_URI);
		if(opacityElem!=null)
		{
			// XML属性
			// value
			XmlUtils.Incoming.getAttributeAsDouble(opacityElem, imageModel, "opacity", CvBGImageDef.ATTR_VALUE);
		}

		// <color-opacity>要素
		Element colorOpacityElem = XmlUtils.Incoming.getChildElementByName(imageElem, CvBGImageDef.ELEMENT_COLOR_OPACITY, CvBGImageDef.NAMESPACE_URI);
		if(colorOpacityElem!=null)
		{
			// XML属性
			// value
			XmlUtils.Incoming.getAttributeAsDouble(colorOpacityElem, imageModel, "colorOpacity", CvBGImageDef.ATTR_VALUE);
		}

		// 拡張属性があれば読み込む。
		Element additionalsElem = CvConverterUtils.childAdditionalsElement(imageElem);
		if(additionalsElem!=null)
		{
			Map<String, String> additionalDic = CvConverterUtils.parseAdditionalsElement(additionalsElem);
			CvConverterUtils.saveAdditionalsProperty(additionalDic, imageModel);
		}
	}
}
