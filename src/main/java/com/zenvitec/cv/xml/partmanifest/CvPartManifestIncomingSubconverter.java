/*
 * Reads a part manifest XML into a part model. accept takes only items with a part convert
 * context. convert loads the file, requires a manifest root in the manifest namespace, and passes
 * it to parseManifestElement. That method sets the version and creates a partmeta model for the
 * title and create date. It then imports the files named by attachments and part through the
 * context's converter, and links the imported part model as a child. Only a part-meta context also
 * loads the thumbnail file into a Blob.
 */
package com.zenvitec.cv.xml.partmanifest;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvPartConvertContext;
import com.zenvitec.cv.xml.CvPartMetaConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * マニフェストXML用読込コンバーター.
 */
public class CvPartManifestIncomingSubconverter implements ICvSubconverter {
	// 指定されたモデルが変換対象であるかチェック＋Convert Item に情報を補充します.
	@Override
	public boolean accept(CvConvertItem item) {
		CvPartConvertContext context = CmUtils.as(item.context, CvPartConvertContext.class);
		if (context == null) {
			return false;
		}

		context.fillIncomingItem(item, CvPartManifestDef.MODEL_PART);
		return true;
	}

	// モデルの変換を実行します.
	@Override
	public void convert(CvConvertItem item) {
		// The cast relies on accept having returned true, which happens only for a part convert
		// context.
		CvPartConvertContext context = (CvPartConvertContext)item.context;
		File srcPath = context.makeExternalFilePath(item.externalRef, false);

		//////////////////////////////////////////////////
		Document            doc = XmlUtils.loadXMLFile(srcPath);
		Element             manifest = XmlUtils.Incoming.getChildElementByName(doc, CvPartManifestDef.ELEMENT_MANIFEST, CvPartManifestDef.NAMESPACE_URI);
		// Missing or foreign-namespace roots are rejected with CV0031.
		if (manifest == null) {
			throw new CmException("CV0031", "not a part manifest file.");
		}
		//////////////////////////////////////////////////

		// part-manifest
		parseManifestElement(manifest, item.model, context);
	}

	@Override
	public String getKey() {
		// The incoming key is the manifest element name, while the outgoing converter is keyed by
		// the part model type.
		return CvPartManifestDef.ELEMENT_MANIFEST;
	}

	/**
	 * PartManifestModelを解析します.
	 * @param manifestElem
	 * @param partModel
	 * @param context
	 */
	void parseManifestElement(Element manifestElem, IModel partModel, CvPartConvertContext context) {
		IModelManager	modelManager	= partModel.getModelManager();

		{	// バージョン属性が取得できない場合はバージョン0とする
			if (XmlUtils.Incoming.getAttributeAsModelVersion(manifestElem, partModel, CvPartManifestDef.ATTR_VERSION) < 0) {
				partModel.setVersion(0);
			}
		}

		// A partmeta model is always created and attached, even when the manifest has neither
		// title nor create-date.
		IModel partMetaModel = modelManager.newModel("partmeta");
		partModel.setProperty(CvPartManifestDef.PROPERTY_PARTMETA, partMetaModel);

		// <title>
		{
			Element elems;
			elems = XmlUtils.Incoming.getChildElementByName(manifestElem, CvPartManifestDef.ELEMENT_TITLE, CvPartManifestDef.NAMESPACE_URI);
			if (elems != null) {
				parseTitleElement(elems, partMetaModel);
			}
		}
		// <create-date>
		{
			Element elems;
			elems = XmlUtils.Incoming.getChildElementByName(manifestElem, CvPartManifestDef.ELEMENT_CREATE_DATE, CvPartManifestDef.NAMESPACE_URI);
			if (elems != null) {
				parseCreateDateElement(elems, partMetaModel);
			}
		}

		// <attachments>
		{
			Element elems;
			elems = XmlUtils.Incoming.getChildElementByName(manifestElem, CvPartManifestDef.ELEMENT_ATTACHMENTS, CvPartManifestDef.NAMESPACE_URI);
			if (elems != null) {
				// Attachments are imported before the part element, so their models exist by the
				// time the part is read.
				parseAttachmentsElement(elems,partModel,context);
			}
		}

		// <part>
		{
			Element elems;
			elems = XmlUtils.Incoming.getChildElementByName(manifestElem, CvPartManifestDef.ELEMENT_PART, CvPartManifestDef.NAMESPACE_URI);
			// Unlike the other children, a missing part element aborts with CV0034.
			if (elems == null) {
				throw new CmException("CV0034", "part element instanceof not found.");
			}

			parsePartElement(elems, partModel, context);
		}
		// 変換対象がパートメタデータの場合
		if (context instanceof CvPartMetaConvertContext) {
			// <thumbnail>
			Element elems;
			// The thumbnail is read only for part-meta contexts. An empty ref is skipped, and
			// otherwise the file's bytes and MIME type become a Blob on the part model.
			elems = XmlUtils.Incoming.getChildElementByName(manifestElem, CvPartManifestDef.ELEMENT_THUMBNAIL, CvPartManifestDef.NAMESPACE_URI);
			if (elems != null) {
				String dataFileName = elems.getAttribute(CvPartManifestDef.ATTR_REF);
				if (!XmlUtils.isEmpty(dataFileName)) {
					File dataFilePath = context.makeExternalFilePath(dataFileName, false);
					Blob blob = new Blob(CmUtils.loadFileInBuffer(dataFilePath), CmUtils.getMimeType(dataFilePath));
					partModel.setProperty(CvPartManifestDef.PROPERTY_THUMBNAIL, blob);
				}
			}
		}
	}

	/**
	 * 「title」要素を解析します.
	 * @param titleElem
	 * @param partMetaModel
	 */
	void parseTitleElement(Element titleElem, IModel partMetaModel) {
		String title = titleElem.getTextContent();
		// Empty or missing text leaves the title property unset.
		if( ! XmlUtils.isEmpty(title) ) {
			partMetaModel.setProperty(CvPartManifestDef.PROPERTY_TITLE, title);
		}
	}

	/**
	 * 「create-date」要素を解析します.
	 * @param createDateElem
	 * @param partMetaModel
	 */
	void parseCreateDateElement(Element createDateElem, IModel partMetaModel) {
		String dateString = createDateElem.getTextContent();
		if( ! XmlUtils.isEmpty(dateString) ) {
			try {
				// ISO date text is stored as a Unix timestamp double. On a parse failure the error
				// is logged, createDate stays unset and the rest of the manifest is still read.
				double dateValue = TimeUtils.isoStringToUnixTimestamp(dateString);
				partMetaModel.setProperty(CvPartManifestDef.PROPERTY_CREATE_DATE, dateValue);
			} catch (Exception e) {
				CmLog.error(e, "time string error.");
			}
		}
	}

	/**
	 * 「attachments」要素を解析します.
	 * @param attachmentsElem
	 * @param partModel
	 * @param context
	 */
	void parseAttachmentsElement(Element attachmentsElem, IModel partModel, CvPartConvertContext context) {
		// 属性:ref
		String refAttr = attachmentsElem.getAttribute(CvPartManifestDef.ATTR_REF);
		if (XmlUtils.isEmpty(refAttr)) {
			throw new CmException("CV0035", "ref attribute instanceof not found in attachments element.");
		}

		// The referenced file is imported through the context's converter with this same context.
		// The resulting model is stored as the part model's attachments property.
		IModel attachmentsModel = context.converter.importModels(refAttr, context);
		partModel.setProperty(CvPartManifestDef.PROPERTY_ATTACHMENTS, attachmentsModel);
	}

	/**
	 * 「part」要素を解析します.
	 * @param partElem
	 * @param partModel
	 * @param context
	 */
	void parsePartElement(Element partElem, IModel partModel, CvPartConvertContext context) {
		// 属性:ref
		if ( XmlUtils.isEmpty( partElem.getAttribute(CvPartManifestDef.ATTR_REF) ) ) {
			throw new CmException("CV0036", "ref attribute instanceof not found in part element.");
		}

		// The imported model is linked to the part model by id through the model manager. The
		// writer emits only the first child, so there should be one part per manifest.
		IModel model = context.converter.importModels(partElem.getAttribute(CvPartManifestDef.ATTR_REF), context);
		partModel.getModelManager().addChildModel(model.getModelID(), partModel.getModelID());
	}


}
