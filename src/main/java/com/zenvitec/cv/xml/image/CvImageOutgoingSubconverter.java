/*
 * Writes an image model out as an image XML file. convert first picks the namespace: 2.0 if the
 * model has a maskQCurvePath property, otherwise 1.0. It then builds the image root with unit id,
 * geometry, image-data and additionals, attaches it to a new document and saves it to the path the
 * context gives. The chosen namespace is kept in _rootURI between convert and
 * generateImageElement.
 */
package com.zenvitec.cv.xml.image;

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

/**
 * 画像のXML書出コンバーター.
 */
public class CvImageOutgoingSubconverter implements ICvSubconverter {
    /**
     * Namespace for the document being written. It is set in convert before generateImageElement
     * reads it.
     */
    private String  _rootURI;
	// 指定されたモデルが変換対象であるかチェック＋Convert Item に情報を補充します.
	@Override
	public boolean accept(CvConvertItem item) {
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null) {
			return false;
		}

		context.fillOutgoingItem(item, CvImageDef.FILE_PREFIX, CvImageDef.FILE_EXTENSION);
		return true;
	}

	// モデルの変換を実行します.
	@Override
	public void convert(CvConvertItem item) {

        _rootURI = null;
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
		Document imageDoc = XmlUtils.newDocument();

		IModel imageModel = item.model;
        // Only a model carrying a mask curve path needs 2.0; any other model is written as 1.0.
        // These are the same two namespaces the incoming converter accepts.
        if( imageModel.hasProperty(CvImageDef.ATTR_MASK_QCURVE_PATH) ) {
            _rootURI = CvImageDef.NAMESPACE_URI_2_0;
        } else {
            _rootURI = CvImageDef.NAMESPACE_URI_1_0;
        }
		generateImageElement(imageDoc, imageModel, context);
		File outFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(imageDoc, outFile);
	}

	@Override
	public String getKey() {
		// This converter is keyed by the image model type, whereas the incoming converter is keyed
		// by the file prefix.
		return CvImageDef.MODEL_IMAGE;
	}

	/**
	 * image elementを書き出します.
	 * @param doc
	 * @param imageModel
	 * @param context
	 */
	void generateImageElement(Document doc, IModel imageModel, CvDirectoryConvertContext context) {

		// The root is created in _rootURI, so convert must set that field before calling this
		// method.
		Element imageElem = doc.createElementNS(_rootURI, CvImageDef.ELEMENT_IMAGE);
		generateImageElementBaseContent(imageElem, imageModel, context, _rootURI);

		{
			Map<String, String> additionalsDic = CvConverterUtils.loadAdditionalsPropertyFromModel(imageModel);	// additionalsDicがnullの場合もある
			if (additionalsDic != null) {
				imageElem.appendChild(CvConverterUtils.generateAdditionalsElement(doc, additionalsDic));
			}
		}

		// The root is attached to the document only after all its children and additionals are in
		// place.
		doc.appendChild(imageElem);
	}

	/**
	 * image elementの中身を書き出します.
	 * @param imageElem
	 * @param imageModel
	 * @param context
	 * @param namespace_uri
	 */
	protected void generateImageElementBaseContent(Element imageElem, IModel imageModel, CvDirectoryConvertContext context,
                                                        String namespace_uri) {
		XmlUtils.Outgoing.addAttribute(imageElem, imageModel, CvImageDef.PROPERTY_UNIT_ID, CvImageDef.ATTR_UNIT_ID);
		CvConverterUtils.generateGeometricPropsElementFromModel(imageElem, imageModel, namespace_uri);

        // The image-data element is tied to the imageTicket property. When the helper returns
        // null, no mask, opacity or shadow attributes are written.
        Element imageDataElem = XmlUtils.Outgoing.addElementWithAttribute(imageElem, imageModel, "imageTicket",
                                                            CvImageDef.ELEMENT_IMAGE_DATA, namespace_uri, CvImageDef.ATTR_ATTACHMENT_TICKET);
		if( imageDataElem != null ) {
			XmlUtils.Outgoing.addAttribute(imageDataElem, imageModel, "maskOffsetX", CvImageDef.ATTR_MASK_OFFSET_X);
			XmlUtils.Outgoing.addAttribute(imageDataElem, imageModel, "maskOffsetY", CvImageDef.ATTR_MASK_OFFSET_Y);
			XmlUtils.Outgoing.addAttribute(imageDataElem, imageModel, "maskWidth", CvImageDef.ATTR_MASK_WIDTH);
			XmlUtils.Outgoing.addAttribute(imageDataElem, imageModel, "maskHeight", CvImageDef.ATTR_MASK_HEIGHT);
			XmlUtils.Outgoing.addAttribute(imageDataElem, imageModel, CvImageDef.ATTR_MASK_QCURVE_PATH, CvImageDef.ATTR_MASK_QCURVE_PATH);
			XmlUtils.Outgoing.addAttribute(imageDataElem, imageModel, "opacity", CvImageDef.ATTR_OPACITY);
			// Shadow is written whenever image-data exists. A model without hasShadow defaults to
			// true, so reading the file back sets hasShadow to true.
			imageDataElem.setAttribute(CvImageDef.ATTR_SHADOW, imageModel.getPropertyAsBool("hasShadow", true)?CvImageDef.VALUE_TRUE:CvImageDef.VALUE_FALSE);
		}
	}
}
