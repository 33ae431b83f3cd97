/*
 * Writes a part model as a manifest XML file. convert builds the manifest root with a version
 * attribute, then adds title and create-date from the partmeta model. It next adds ref elements
 * for the attachments model and the first child model, then a thumbnail element. Finally it saves
 * the document to the path the context gives. The thumbnail comes from the model's property for a
 * part-meta context, or from the thumbnail option otherwise; the image bytes are saved as a
 * separate file beside the manifest.
 */
package com.zenvitec.cv.xml.partmanifest;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvPartConvertContext;
import com.zenvitec.cv.xml.CvPartMetaConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * パートマニフェストXML用の書出コンバーター.
 */
public class CvPartManifestOutgoingSubconverter implements ICvSubconverter {
	// 指定されたモデルが変換対象であるかチェック＋Convert Item に情報を補充します.
	@Override
	public boolean accept(CvConvertItem item) {
		CvPartConvertContext context = CmUtils.as(item.context, CvPartConvertContext.class);
		if (context == null) {
			return false;
		}

		context.fillOutgoingItem(item, CvPartManifestDef.ELEMENT_MANIFEST, CvPartManifestDef.FILE_EXTENSION);
		return true;
	}

	// モデルの変換を実行します.
	@Override
	public void convert(CvConvertItem item) {
		// The cast relies on accept having accepted only part convert contexts.
		CvPartConvertContext context = (CvPartConvertContext)item.context;
		Document doc = XmlUtils.newDocument();
		IModel partModel = item.model;
		generateManifestElement(doc, partModel, context);
		File outFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(doc, outFile);
	}

	@Override
	public String getKey() {
		return CvPartManifestDef.MODEL_PART;
	}

	/**
	 * マニフェストを書き出します.
	 * @param doc
	 * @param partModel
	 * @param context
	 */
	void generateManifestElement(Document doc, IModel partModel, CvPartConvertContext context) {
		// <manifest>
		Element manifestElem = doc.createElementNS(CvPartManifestDef.NAMESPACE_URI, CvPartManifestDef.ELEMENT_MANIFEST);

		// 属性:version
		manifestElem.setAttribute(CvPartManifestDef.ATTR_VERSION, CmUtils.toString(Integer.valueOf(partModel.getVersion())));

		{
			IModel partMetaModel = partModel.getPropertyAsModel(CvPartManifestDef.PROPERTY_PARTMETA);

			// Without a partmeta model, neither title nor create-date is written.
			if (partMetaModel!=null) {
				// <title>
				generateTitleElement(manifestElem, partMetaModel);

				// <create-date>
				generateCreateDateElement(manifestElem, partMetaModel);
			}

		}

		// <attachments>
		{
			IModel attachmentsModel = partModel.getPropertyAsModel(CvPartManifestDef.PROPERTY_ATTACHMENTS);

			// A non-null attachments model of any type other than attachments is rejected with
			// CV0039. A null model passes and writes no element.
			if (attachmentsModel!=null && ! CvPartManifestDef.MODEL_ATTACHMENTS.equals(attachmentsModel.getModelType())) {
				throw new CmException("CV0039", "unsupported type of attachments model");
			}

			generateAttachmentsElement(manifestElem, attachmentsModel, context);
		}

		// <part>
		{
			// Only the first child is written; any further children of the part model are not
			// saved.
			IModel partChildModel = partModel.getFirstChild();

			if (partChildModel!=null) {
				generatePartElement(manifestElem, partChildModel, context);
			}
		}

		// <thumbnail>
		{
			// Part-meta contexts take the thumbnail from the model's property. Other contexts take
			// it from the thumbnail option and ignore it if it is not a Blob.
			if (context instanceof CvPartMetaConvertContext) {
				Blob thumbnail = partModel.getPropertyAsBlob(CvPartManifestDef.PROPERTY_THUMBNAIL);
				if (thumbnail != null) {
					generateThumbnailElementWithThumbnail(manifestElem, thumbnail, context);
				}
			} else {
				Map<String, Object> options = context.options;
				if (options!=null) {
					Object thumbnail = options.get(CvPartManifestDef.OPTION_THUMBNAIL);
					if (thumbnail!=null && thumbnail instanceof Blob) {
						generateThumbnailElementWithThumbnail(manifestElem, (Blob)thumbnail, context);
					}
				}
			}
		}

		// The manifest root is attached last, after every child element is built.
		doc.appendChild(manifestElem);
	}

	/**
	 * title要素を書き出します.
	 * @param parent
	 * @param partModel
	 */
	void generateTitleElement(Element parent, IModel partModel) {
		Element titleElem = parent.getOwnerDocument().createElementNS(CvPartManifestDef.NAMESPACE_URI, CvPartManifestDef.ELEMENT_TITLE);
		// The title text comes from the partmeta model's title property.
		XmlUtils.Outgoing.addTextNode(titleElem, partModel, CvPartManifestDef.PROPERTY_TITLE);
		parent.appendChild(titleElem);
	}

	/**
	 * create-date要素を書き出します.
	 * @param parent
	 * @param partModel
	 */
	void generateCreateDateElement(Element parent, IModel partModel) {
		Element createDateElem = parent.getOwnerDocument().createElementNS(CvPartManifestDef.NAMESPACE_URI, CvPartManifestDef.ELEMENT_CREATE_DATE);
		if (createDateElem!=null) {
			// The stored create date is converted to a double and then to ISO text. A value that
			// is not a number yields null from this converter.
			XmlUtils.Outgoing.addTextNode(createDateElem, partModel, CvPartManifestDef.PROPERTY_CREATE_DATE, new XmlUtils.Outgoing.IStringConverter() {
                @Override
                public String convert(Object value) {
                    String resultValue = null;
                    Double unixTime = CmUtils.toDouble(value);
                    if(unixTime!=null) {
                        resultValue = TimeUtils.unixTimestampToISOString(unixTime.doubleValue());
                    }
                    return resultValue;
                }
            });
			parent.appendChild(createDateElem);
		}
	}

	/**
	 * thumbnail要素を書き出します.
	 * @param parent
	 * @param thumbnail
	 * @param context
	 */
	void generateThumbnailElementWithThumbnail(Element parent, Blob thumbnail, CvPartConvertContext context) {
		if (thumbnail != null) {
			Element thumbnailElem = parent.getOwnerDocument().createElementNS(CvPartManifestDef.NAMESPACE_URI, CvPartManifestDef.ELEMENT_THUMBNAIL);
			// The thumbnail bytes are always saved as thumbnail.jpg, whatever MIME type the Blob
			// carries. ref records only the file name, which the reader resolves through its
			// context.
			File dataPath = context.makeExternalFilePath(CvPartManifestDef.FILE_THUMBNAIL, true);
			CmUtils.saveBufferToFile(dataPath, thumbnail.getData());
			thumbnailElem.setAttribute(CvPartManifestDef.ATTR_REF, dataPath.getName());

			parent.appendChild(thumbnailElem);
		}
	}

	/**
	 * attachments要素を書き出します.
	 * @param parent
	 * @param attachmentsModel
	 * @param context
	 */
	void generateAttachmentsElement(Element parent, IModel attachmentsModel, CvPartConvertContext context) {
		if (attachmentsModel != null) {
			Element attachmentsElem = parent.getOwnerDocument().createElementNS(CvPartManifestDef.NAMESPACE_URI, CvPartManifestDef.ELEMENT_ATTACHMENTS);
			// The ref value is built by XmlUtils from the attachments model and the context; the
			// reader imports that ref.
			XmlUtils.Outgoing.addRefAttribute(attachmentsElem, attachmentsModel, context, CvPartManifestDef.ATTR_REF);
			parent.appendChild(attachmentsElem);
		}
	}

	/**
	 * part要素を書き出します.
	 * @param parent
	 * @param partChildModel
	 * @param context
	 */
	void generatePartElement(Element parent, IModel partChildModel, CvPartConvertContext context) {
		Element partElem = parent.getOwnerDocument().createElementNS(CvPartManifestDef.NAMESPACE_URI, CvPartManifestDef.ELEMENT_PART);

		// 子モデルのタイプ
		String partChildType = partChildModel.getModelType();
		// The child's model type is written as type, though the incoming converter reads only ref.
		partElem.setAttribute(CvPartManifestDef.ATTR_TYPE, partChildType);

		// 子モデルのXML

		{
			XmlUtils.Outgoing.addRefAttribute(partElem, partChildModel, context, CvPartManifestDef.ATTR_REF);
		}


		// <part>の追加
		parent.appendChild(partElem);
	}

}
