/*
 * Writes an MMJNtDocumentSettings model out as documentsettings.xml, the reverse of the incoming
 * subconverter. accept claims items in a directory context and has that context fill in the
 * outgoing file name. convert builds a fresh DOM document through generateDocSettingsElement and
 * saves it to the item's external path. Along the way the thumbnail blob may be saved as a
 * separate docthumbnail file, whose name goes into the XML. generateDefaultTextUnitStyleElement
 * and documentThumbnailFromDocumentSettingsModel are public static and need no converter instance;
 * the first takes the namespace as a parameter.
 */
package com.zenvitec.cv.xml.docsettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvDocSettingsOutgoingSubconverter implements ICvSubconverter {

	@Override
	public boolean accept(CvConvertItem prevItem) {
		// Declining other contexts keeps convert's unchecked cast from failing. The output file is
		// named from the same prefix constant that the incoming side uses as its key.
		CvDirectoryConvertContext ctx = CmUtils.as(prevItem.context, CvDirectoryConvertContext.class);
		if (ctx == null) {
			return false;
		}

		ctx.fillOutgoingItem(prevItem,  // .../documentsettings.xml
				CvDocSettingsDef.FILE_PREFIX, CvDocSettingsDef.FILE_EXTENSION);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		//
		// MMJNtDocumentSettings --> .../documentsettings.xml
		//

		CvDirectoryConvertContext ctx = (CvDirectoryConvertContext) item.context;
		
		IModel model = item.model;
		Document doc;

		doc = XmlUtils.newDocument();
		generateDocSettingsElement(doc, model, ctx);

		// Any thumbnail file has already been written inside generateDocSettingsElement before
		// this settings file is saved.
		File path = ctx.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(doc, path);
	}

	@Override
	public String getKey() {
		// Keyed by the model name, whereas the incoming subconverter is keyed by the file prefix.
		return CvDocSettingsDef.MODEL_DOCSETTINGS;
	}

	/* package */ void generateDocSettingsElement(Document doc, IModel docSettingsModel, CvDirectoryConvertContext ctx) {
		// Children are added in this order: header, footer, thumbnail, front-cover,
		// default-text-unit-style, titlerule.
		Element elem = doc.createElementNS(CvDocSettingsDef.NAMESPACE_URI, CvDocSettingsDef.ELEMENT_DOCSETTINGS);

		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, "header",
				CvDocSettingsDef.ELEMENT_PAGE_HEADER, CvDocSettingsDef.NAMESPACE_URI, CvDocSettingsDef.ATTR_FORMAT);
		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, "footer",
				CvDocSettingsDef.ELEMENT_PAGE_FOOTER, CvDocSettingsDef.NAMESPACE_URI, CvDocSettingsDef.ATTR_FORMAT);

		// A missing thumbnailType reads as -1, so only models with an explicit 1, as the incoming
		// converter sets after loading a file, get a thumbnail element.
		int thumbnailType = docSettingsModel.getPropertyAsInt("thumbnailType", -1);
		if (thumbnailType == 1) { // blob
			String dataFileName = null;
			// A Hayabusadoc context may already know the thumbnail file name. When it does, that
			// name is written as-is and the blob is not saved again.
			if (ctx instanceof CvHayabusadocConvertContext) {
				dataFileName = ((CvHayabusadocConvertContext)ctx).docThumbnailFileName;
			}
			if (dataFileName == null) {
				// no thumbnail file known yet: write one from the model's blob
				IModel thumbnailModel = docSettingsModel.getPropertyAsModel("thumbnail");
				if (thumbnailModel != null) {
					Blob thumbnailBlob = thumbnailModel.getPropertyAsBlob("thumbnail");
					if (thumbnailBlob != null) {
						// The extension comes from the blob's MIME type, so the saved file is
						// docthumbnail plus that extension, named through the context the same way
						// as the settings file.
						String extension = CvConverterUtils.imageExtensionFromMimeType(thumbnailBlob.getMimeType());
						CvConvertItem thumbnailItem = new CvConvertItem();
						ctx.fillOutgoingItem(thumbnailItem, // .../docthumbnail.xxx
								CvDocSettingsDef.THUMBNAIL_FILE_PREFIX, extension);
						File path = ctx.makeExternalFilePath(thumbnailItem.externalRef, true);
						CmUtils.saveBufferToFile(path, thumbnailBlob.getData());
						// Only the bare file name goes into the data attribute; the incoming
						// converter resolves it against the context directory.
						dataFileName = path.getName();
					}
				}
			}
			// If neither source yields a name, for example type 1 without a thumbnail sub-model or
			// blob, no thumbnail element is written.
			if (dataFileName != null) {
				XmlUtils.Outgoing.addElementWithAttribute(
						elem, dataFileName, CvDocSettingsDef.MODEL_THUMBNAIL,
						CvDocSettingsDef.NAMESPACE_URI, CvDocSettingsDef.ATTR_DATA);
			}
		}

		// front-cover is always written, even when neither property is set. Missing properties
		// read as false, giving value=false and print=true.
		boolean frontCover = docSettingsModel.getPropertyAsBool("frontCover", false);
		boolean noFrontCoverOnPrinting = docSettingsModel.getPropertyAsBool("noFrontCoverOnPrinting", false);
		Element e = doc.createElementNS(CvDocSettingsDef.NAMESPACE_URI, CvDocSettingsDef.ELEMENT_FRONT_COVER);
		e.setAttribute(CvDocSettingsDef.ATTR_VALUE, frontCover ? CvDocSettingsDef.VALUE_TRUE : CvDocSettingsDef.VALUE_FALSE);
		// print is the inverse of noFrontCoverOnPrinting, mirroring the incoming converter: a true
		// property writes print=false.
		e.setAttribute(CvDocSettingsDef.ATTR_PRINT, noFrontCoverOnPrinting ? CvDocSettingsDef.VALUE_FALSE : CvDocSettingsDef.VALUE_TRUE);
		elem.appendChild(e);

		generateDefaultTextUnitStyleElement(elem, docSettingsModel, ctx, CvDocSettingsDef.NAMESPACE_URI);

		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, "titleRule",
				CvDocSettingsDef.ELEMENT_TITLERULE, CvDocSettingsDef.NAMESPACE_URI, CvDocSettingsDef.ATTR_VALUE);

		// Appended last, so the document gets its root only after the whole tree is built.
		doc.appendChild(elem);
	}

	public static void generateDefaultTextUnitStyleElement(Element parent, IModel docSettingsModel, CvDirectoryConvertContext ctx, String namespaceUri) {
		Document doc = parent.getOwnerDocument();

		// create default-text-unit-style element
		Element elem = doc.createElementNS(namespaceUri, CvDocSettingsDef.ELEMENT_DEFAULT_TEXT_UNIT_STYLE);

		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, "textUnitFontFamily",
				CvDocSettingsDef.ELEMENT_FONT_FAMILY, namespaceUri, CvDocSettingsDef.ATTR_VALUE);
		XmlUtils.Outgoing.addElementWithDoubleAttribute(elem, docSettingsModel, "textUnitFontSize",
				CvDocSettingsDef.ELEMENT_FONT_SIZE, namespaceUri, CvDocSettingsDef.ATTR_VALUE);
		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, "textUnitFontColor",
				CvDocSettingsDef.ELEMENT_CHAR_COLOR, namespaceUri, CvDocSettingsDef.ATTR_VALUE);
		XmlUtils.Outgoing.addElementWithDoubleAttribute(elem, docSettingsModel, "textUnitLineHeight",
				CvDocSettingsDef.ELEMENT_LINE_HEIGHT, namespaceUri, CvDocSettingsDef.ATTR_VALUE);

		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, "textUnitRuledLineStyle",
				CvDocSettingsDef.ELEMENT_RULED_LINE, namespaceUri, CvDocSettingsDef.ATTR_VALUE);

		String backgroundColor = docSettingsModel.getPropertyAsString("textUnitBackgroundColor");
		Object objBackgroundColorAlpha = docSettingsModel.getPropertyAsObject("textUnitBackgroundColorAlpha");
		// The element is written if either property exists. A missing alpha falls back to -1 and
		// is left out by the check below. For example, a color with alpha 0.5 yields both
		// attributes, and an alpha alone yields an element with only alpha.
		if ((backgroundColor != null) || (objBackgroundColorAlpha != null)) {
			float backgroundColorAlpha = CmUtils.toFloat(objBackgroundColorAlpha, -1.0f);
			Element backgroundColorElem = doc.createElementNS(namespaceUri, CvDocSettingsDef.ELEMENT_UNIT_BACKGROUND_COLOR);
			if (backgroundColor != null) {
				backgroundColorElem.setAttribute(CvDocSettingsDef.ATTR_VALUE, backgroundColor);
			}
			if (backgroundColorAlpha >= 0.0) {
				backgroundColorElem.setAttribute(CvDocSettingsDef.ATTR_ALPHA, CmUtils.toString(Float.valueOf(backgroundColorAlpha)));
			}
			elem.appendChild(backgroundColorElem);
		}

		XmlUtils.Outgoing.addElementWithAttribute(elem, docSettingsModel, CvDocSettingsDef.PROPERTY_TEXT_UNIT_BORDER_STYLE,
				CvDocSettingsDef.ELEMENT_UNIT_BORDER_STYLE, namespaceUri, CvDocSettingsDef.ATTR_VALUE);

		// Written as an attribute on the style element, and only when the property exists. A model
		// that never set it produces no attribute, and reading the file back leaves the property
		// unset.
		Object result = docSettingsModel.getPropertyAsObject("useSystemTextSettings");
		if (result != null) {
			elem.setAttribute("useSystemTextSettings", CmUtils.toBool(result) ? "true" : "false");
		}

		parent.appendChild(elem);
	}

	/**
	 * Returns the thumbnail blob only for thumbnailType 1 with a thumbnail sub-model present;
	 * otherwise returns null.
	 */
	public static Blob documentThumbnailFromDocumentSettingsModel(IModel docSettingsModel) {
		int thumbnailType = docSettingsModel.getPropertyAsInt("thumbnailType", -1);
		if (thumbnailType == 1) { // blob
			IModel thumbnailModel = docSettingsModel.getPropertyAsModel(CvDocSettingsDef.MODEL_THUMBNAIL);
			if (thumbnailModel != null) {
				return thumbnailModel.getPropertyAsBlob("thumbnail");
			}
		}
		return null;
	}
}
