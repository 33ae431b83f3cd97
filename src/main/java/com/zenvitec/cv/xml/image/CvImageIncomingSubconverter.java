/*
 * Reads an image XML file into an existing image model. accept takes only items whose context is a
 * directory convert context and fills in the incoming item as an image model. convert then loads
 * the external file and looks for a root image element, first under the 1.0 namespace and then
 * under 2.0. The namespace it finds is kept in _rootURI, and the parse methods use it to find
 * child elements. Unit id, geometry and the image-data attributes are read first, then any
 * additionals; the model version update is called last.
 */
package com.zenvitec.cv.xml.image;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.image.UnImageUnit;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 画像のXML読込コンバーター.
 */
public class CvImageIncomingSubconverter implements ICvSubconverter {
    /**
     * Holds the namespace of the root element found by the latest convert call. It is reset to
     * null at the start of each call and read by parseImageElement.
     */
    private String  _rootURI;
	// 指定されたモデルが変換対象であるかチェック＋Convert Item に情報を補充します.
	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null) {
			return false;
		}

		context.fillIncomingItem(item, CvImageDef.MODEL_IMAGE);
		return true;
	}

	// モデルの変換を実行します.
	@Override
	public void convert(CvConvertItem item) {

        _rootURI = null;
		// This unchecked cast relies on accept having already returned true for the item, since
		// accept checks for a directory context.
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
		File srcPath = context.makeExternalFilePath(item.externalRef, false);

		//////////////////////////////////////////////////
		Document imageDoc  = XmlUtils.loadXMLFile(srcPath);
		Element  imageElem = null;
		//////////////////////////////////////////////////
		String[]	uriTbl	= new String[] {	CvImageDef.NAMESPACE_URI_1_0,
												CvImageDef.NAMESPACE_URI_2_0
											};
		// The first namespace whose image element is found wins. A 1.0 file stops the loop at
		// once, and a 2.0 file matches on the second pass.
		for (String uri : uriTbl) {
			imageElem = XmlUtils.Incoming.getChildElementByName(imageDoc, CvImageDef.ELEMENT_IMAGE, uri);
			if (imageElem != null) {
				_rootURI = uri;
				break;
			}
		}
		// A file with no image root under either namespace is rejected with CV0029 before the
		// model is touched.
		if (imageElem == null) {
			throw new CmException("CV0029", "not a image data file.");
		}
		//////////////////////////////////////////////////

		// image
		parseImageElement(imageElem, item.model, context);
	}

	@Override
	public String getKey() {
		return CvImageDef.FILE_PREFIX;
	}

	/**
	 * ImageModelを解析します.
	 * @param imageElem
	 * @param imageModel
	 * @param context
	 */
	void parseImageElement(Element imageElem, IModel imageModel, CvDirectoryConvertContext context) {

		// Children are read under the namespace chosen in convert, so this method depends on
		// convert having set _rootURI first.
		parseImageElementBaseContent(imageElem, imageModel, context, _rootURI);

		// Additionals are optional, and when the element is absent nothing is saved to the model.
		Element additionalsElem = CvConverterUtils.childAdditionalsElement(imageElem); // additionalsElemがnullの場合もある
		if (additionalsElem != null) {
			Map<String, String> additionalDic = CvConverterUtils.parseAdditionalsElement(additionalsElem);
			CvConverterUtils.saveAdditionalsProperty(additionalDic, imageModel);
		}

		UnImageUnit.updateModelVersion(imageModel);
	}

	/**
	 * image elementの中身を解析します.
	 * @param imageElem
	 * @param imageModel
	 * @param context
	 * @param namespace_uri
	 */
	protected void parseImageElementBaseContent(Element imageElem, IModel imageModel, CvDirectoryConvertContext context,
                                                        String namespace_uri) {
		XmlUtils.Incoming.getAttributeAsString(imageElem, imageModel, CvImageDef.PROPERTY_UNIT_ID, CvImageDef.ATTR_UNIT_ID);

		CvConverterUtils.parseGeometricPropsElementFromParent(imageElem, imageModel, namespace_uri);

		Element imageDataElem = XmlUtils.Incoming.getChildElementByName(imageElem, CvImageDef.ELEMENT_IMAGE_DATA, namespace_uri);
		if( imageDataElem != null ) {
			// The attachment-ticket attribute maps to the imageTicket property, while the mask and
			// opacity attributes keep their own names as property names.
			XmlUtils.Incoming.getAttributeAsString(imageDataElem, imageModel, "imageTicket", CvImageDef.ATTR_ATTACHMENT_TICKET);
			XmlUtils.Incoming.getAttributeAsDouble(imageDataElem, imageModel, "maskOffsetX", CvImageDef.ATTR_MASK_OFFSET_X);
			XmlUtils.Incoming.getAttributeAsDouble(imageDataElem, imageModel, "maskOffsetY", CvImageDef.ATTR_MASK_OFFSET_Y);
			XmlUtils.Incoming.getAttributeAsDouble(imageDataElem, imageModel, "maskWidth", CvImageDef.ATTR_MASK_WIDTH);
			XmlUtils.Incoming.getAttributeAsDouble(imageDataElem, imageModel, "maskHeight", CvImageDef.ATTR_MASK_HEIGHT);
			// The quadratic-curve mask path is the one value here read as a point array rather
			// than a double.
			XmlUtils.Incoming.getAttributeAsPointArray(imageDataElem, imageModel, CvImageDef.ATTR_MASK_QCURVE_PATH, CvImageDef.ATTR_MASK_QCURVE_PATH);
			XmlUtils.Incoming.getAttributeAsDouble(imageDataElem, imageModel, "opacity",  CvImageDef.ATTR_OPACITY);
			{
				// hasShadow is set only for the exact strings true or false. A missing, empty or
				// other value such as TRUE leaves the model's property as it was.
				String str = imageDataElem.getAttribute(CvImageDef.ATTR_SHADOW);
				if( ! XmlUtils.isEmpty(str) ) {
					if( CvImageDef.VALUE_TRUE.equals(str) ) {
						imageModel.setProperty("hasShadow", true);
					}
					else
					if( CvImageDef.VALUE_FALSE.equals(str) ) {
						imageModel.setProperty("hasShadow", false);
					}
				}
			}
		}
	}
}
