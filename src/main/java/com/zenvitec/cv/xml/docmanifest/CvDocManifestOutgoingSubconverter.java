/*
 * Writes a document's manifest XML file during an outgoing conversion. accept claims an item only
 * while the context's manifest is not yet treated, and names its output file. convert then marks
 * the context, picks the namespace by context type, and builds one manifest element from the
 * freenote model's metadata, thumbnail, settings, attachments, sqldbs, sheet and recordings before
 * saving it. The helpers read the namespace and collabo flag from instance fields that convert
 * sets first and clears in finally, so they only work when called from convert. The thumbnail step
 * also writes an image file and records its name on the context.
 */
package com.zenvitec.cv.xml.docmanifest;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteOutgoingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.sqldb.SqlModel;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CvDocManifestOutgoingSubconverter implements ICvSubconverter {

	/**
	 * Namespace given to every element the helpers create; null outside convert.
	 */
	protected String  m_namespaceURI = null;
	/**
	 * True while converting for a collabo context: it suppresses the template element and lets
	 * MMJNsShareSettings be written.
	 */
	protected boolean m_isForCollabo = false;

	//********************************************************
	//* accept
	//********************************************************
	@Override
	public boolean accept(CvConvertItem item) {
		boolean accepted = false;

		// Only a CvHayabusadocConvertContext whose manifest is still untreated is accepted; any
		// other context type is ignored.
		CvHayabusadocConvertContext context = CmUtils.as(item.context, CvHayabusadocConvertContext.class);
		if ((context != null) && (!context.isManifestTreated)) {
			// Fills the item's external reference with prefix manifest and extension xml; convert
			// later turns that reference into the output path.
			context.fillOutgoingItem(item, "manifest", "xml");
			accepted = true;
		}

		return accepted;
	}

	//********************************************************
	//* convert
	//********************************************************
	@Override
	public void convert(CvConvertItem item) {
		// Unchecked cast that relies on accept having accepted only this context type.
		CvHayabusadocConvertContext context = (CvHayabusadocConvertContext)item.context;

		// Set before building, so a later accept on the same context returns false even if
		// building below throws.
		context.isManifestTreated = true;

		// The collabo context gets its own namespace; every other context uses the freenote
		// namespace.
		if (context instanceof CvAtCollaboConvertContext) {
			m_namespaceURI    = CvCollaboManifestDef.NAMESPACE_URI_COLLABO;
			m_isForCollabo = true;
		}
		else {
			m_namespaceURI    = CvDocManifestDef.NAMESPACE_URI_FREENOTE;
			m_isForCollabo = false;
		}
		
		try {
			Document    document    = XmlUtils.newDocument();
			IModel      freenoteModel   = item.model;
	
			generateManifestElement(document, freenoteModel, context);
	
			File outFile = context.makeExternalFilePath(item.externalRef, true);
			XmlUtils.saveXMLFile(document, outFile);
		}
		finally {
			// Reset even on failure, so no namespace leaks into helpers called outside a convert.
			m_namespaceURI = null;
			m_isForCollabo = false;
		}
	}

	@Override
	public String getKey() {
		return "$freenote";
	}

	//********************************************************
	//* helpers
	//********************************************************
	void generateManifestElement(Document doc, IModel freenoteModel, CvHayabusadocConvertContext context) {

		// The root is built first but attached to the document last; if a model check below
		// throws, nothing is saved by convert.
		Element     manifestElem = doc.createElementNS(m_namespaceURI, "manifest");

		IModel docMetaModel = freenoteModel.getPropertyAsModel("docMetaData");
		Map<?, ?> options = context.options;
		Map<?, ?> generator = null;
		if (options != null) {
			Object generatorValue = options.get("generator");
			// A generator option that is not a Map throws ClassCastException here.
			generator = (Map<?, ?>) generatorValue;
		}
		if (generator != null) {
			generateGeneratorElementWithGenerator(manifestElem, generator);									// generator
		}
		// Without docMetaData, the title, create-date, update-date and template elements are all
		// left out.
		if (docMetaModel != null) {
			generateTitleElement(manifestElem, docMetaModel);													// title
			generateCreateDateElement(manifestElem, docMetaModel);												// create-date
			generateUpdateDateElement(manifestElem, docMetaModel, context);										// update-date
			if(!m_isForCollabo) {
				generateTemplateElement(manifestElem, docMetaModel);												// template
			}
		}
		// Runs before the model type checks below, so the thumbnail image may already be on disk
		// when one of them throws.
		generateThumbnailElement(manifestElem, freenoteModel, context);                                           // thumbnail

		IModel settingsModel = freenoteModel.getPropertyAsModel("settings");
		// A settings model must report the model type "settings"; an absent one still yields an
		// empty settings element.
		if ((settingsModel != null) && (!"settings".equals(settingsModel.getModelType()))) {
			throw new CmException("CV0013", "unsupported type of settings model");
		}
		generateSettingsElement(manifestElem, settingsModel, context);                                            // settings

		IModel attachmentsModel = freenoteModel.getPropertyAsModel("attachments");
		if ((attachmentsModel != null) && (!"attachments".equals(attachmentsModel.getModelType()))) {
			throw new CmException("CV0015", "unsupported type of attachments model");
		}
		generateAttachmentsElement(manifestElem, attachmentsModel, context);                                      // attachments
		
		
		// sqldbs
		IModel sqldbsModel = freenoteModel.getPropertyAsModel("CT_SQLDB");
		// The sqldbs model must be a SqlModel and have "!type" equal to "$sqldb"; when absent, no
		// sqldbs element is written at all.
		if ((sqldbsModel != null) && (!(sqldbsModel instanceof SqlModel))) {
			throw new CmException("CV0016", "sqldbs model not found");
		}
		if ((sqldbsModel != null) && (!"$sqldb".equals(sqldbsModel.getPropertyAsString("!type")))) {
			throw new CmException("CV0017", "unsupported type of sqldbs model");
		}
		generateSqldbsElement(manifestElem, sqldbsModel, context);                                      // sqldbs
		
		// The sheet element always references the freenote model itself, so it is written on every
		// run.
		generateSheetElement(manifestElem, freenoteModel, context);                                               // sheet

		// recordings
		IModel recordingsModel = freenoteModel.getPropertyAsModel("recordings");
		// Recordings follow the same rule as settings: a wrong model type aborts, and an absent
		// model just omits the element.
		if ((recordingsModel != null) && (!"recordings".equals(recordingsModel.getModelType()))) {
			throw new CmException("CV0015", "unsupported type of recordings model");
		}
		generateRecordingsElement(manifestElem, recordingsModel, context);											// recordings
		
		doc.appendChild(manifestElem);
	}

	void generateGeneratorElementWithGenerator(Element parent, Map<?, ?> generator) {
		Document    doc             = parent.getOwnerDocument();
		Element     generatorElem   = doc.createElementNS(m_namespaceURI, "generator");

		// product and version become attributes, and name becomes text content; each is skipped
		// when empty by XmlUtils.isEmpty.
		String      product         = (String)generator.get("product");
		if (!XmlUtils.isEmpty(product)) {
			generatorElem.setAttribute("product", product);
		}

		String      version         = (String)generator.get("version");
		if (!XmlUtils.isEmpty(version)) {
			generatorElem.setAttribute("version", version);
		}

		String      name         = (String)generator.get("name");
		if (!XmlUtils.isEmpty(name)) {
			Text textNode        = doc.createTextNode(name);
			generatorElem.appendChild(textNode);
		}

		parent.appendChild(generatorElem);
	}

	void generateTitleElement(Element parent, IModel docMetaModel) {
		Document    doc         = parent.getOwnerDocument();
		Element     titleElem   = doc.createElementNS(m_namespaceURI, "title");
		XmlUtils.Outgoing.addTextNode(titleElem, docMetaModel, "title");
		parent.appendChild(titleElem);
	}

	void generateCreateDateElement(Element parent, IModel docMetaModel) {
		Document    doc = parent.getOwnerDocument();
		Element     createDateElem = doc.createElementNS(m_namespaceURI, "create-date");

		XmlUtils.Outgoing.addTextNode(createDateElem, docMetaModel, "create", new XmlUtils.Outgoing.IStringConverter() {
			
			@Override
			public String convert(Object value) {
				// The stored create value is a unix time in seconds; a value that cannot be read
				// as a number converts to null.
				Double unixTime = CmUtils.toDouble(value);
				return (unixTime != null ? TimeUtils.unixTimestampToISOString(unixTime) : null);
			}
		});
		parent.appendChild(createDateElem);
	}

	void generateUpdateDateElement(Element parent, IModel docMetaModel, CvHayabusadocConvertContext context) {
		Document    doc             = parent.getOwnerDocument();
		Element     updateDateElem  = doc.createElementNS(m_namespaceURI, "update-date");

		double unixTime;
		Object value;
		Map<?, ?> options = context.options;
		// overwrite?
		if ((options != null) && ((value = options.get("overwriteUpdateDate")) != null)){
			unixTime = CmUtils.toDouble(value, 0.0);
		}
		else {
			// A missing update also becomes 0.0, so the element always gets a date string, here
			// the unix epoch.
			unixTime = docMetaModel.getPropertyAsDouble("update", 0.0); // set 0 if not found
		}
		String dateString = TimeUtils.unixTimestampToISOString(unixTime);
		Text textNode = doc.createTextNode(dateString);

		updateDateElem.appendChild(textNode);


		parent.appendChild(updateDateElem);
	}

	void generateTemplateElement(Element parent, IModel docMetaModel) {
		// The template element appears only when the property exists; its value is written as the
		// literal "true" or "false".
		if (docMetaModel.hasProperty("template")) {
			Document    doc             = parent.getOwnerDocument();
			Element     templateElem    = doc.createElementNS(m_namespaceURI, "template");

			templateElem.setAttribute("value", (docMetaModel.getPropertyAsBool("template", false) ? "true" : "false"));

			parent.appendChild(templateElem);
		}
	}

	void generateThumbnailElement(Element parent, IModel freenoteModel, CvHayabusadocConvertContext context) {
		Document    doc             = parent.getOwnerDocument();

		Blob        docThumbnail    = null;
		// Tracks where the thumbnail came from, which picks both the file prefix and the context
		// field that records its name.
		boolean     isFromDocSetting = true;

		// get document thumbnail
		IModel settingsModel = freenoteModel.getPropertyAsModel("settings");
		if (settingsModel != null) {
			// A thumbnail from the document settings model is preferred over one from the first
			// page.
			IModel docSettingsModel = settingsModel.getPropertyAsModel("MMJNtDocumentSettings");
			if (docSettingsModel != null) {
				docThumbnail = CvDocSettingsOutgoingSubconverter.documentThumbnailFromDocumentSettingsModel(docSettingsModel);
			}
		}
		if (docThumbnail == null) {
			isFromDocSetting = false;

			// fall back to first page's thumbnail
			IModel firstPageModel = freenoteModel.getFirstChild();
			// The fallback uses the first child of the freenote model as the page; with no
			// children there is no thumbnail element.
			if (firstPageModel != null) {
				docThumbnail = CvFreeNoteOutgoingSubconverter.pageThumbnailFromPageModel(firstPageModel);
			}
		}

		if (docThumbnail != null) {
			String filePrefix;
			if (isFromDocSetting) {
				filePrefix = "docthumbnail";
			}
			else {
				filePrefix = "thumbnail";
			}

			// The file extension comes from the blob's MIME type, so the saved file name matches
			// the image format.
			String extension = CvConverterUtils.imageExtensionFromMimeType(docThumbnail.getMimeType());

			// A throwaway item is filled only to obtain an external reference and file path for
			// the image.
			CvConvertItem thumbnailItem = new CvConvertItem();

			context.fillOutgoingItem(thumbnailItem, filePrefix, extension);
			File   dataPath = context.makeExternalFilePath(thumbnailItem.externalRef, true);

			CmUtils.saveBufferToFile(dataPath, docThumbnail.getData());
			String dataFileName = dataPath.getName();

			if (isFromDocSetting) {
				// Recorded on the context so other converters can refer to the same image file by
				// name.
				context.docThumbnailFileName = dataFileName;
			}
			else {
				context.firstPageThumbnailFileName = dataFileName;
			}

			Element thumbnailElem = doc.createElementNS(m_namespaceURI, "thumbnail");
			// ref holds only the file name, not the full path.
			thumbnailElem.setAttribute("ref", dataFileName);

			parent.appendChild(thumbnailElem);
		}
	}

	void generateSettingsElement(Element parent, IModel settingsModel, CvHayabusadocConvertContext context) {
		Document    doc             = parent.getOwnerDocument();
		Element     settingsElem    = doc.createElementNS(m_namespaceURI, "settings");

		if (settingsModel != null) {
			List<String> allPropertyNames = settingsModel.getAllPropertyNames();
			for (String propName: allPropertyNames) {
				//  skip property with prefix '!' (which is intended for internal use)
				if (propName.charAt(0) != '!') {
					// MMJNsShareSettings is only written for collabo.
					if (!m_isForCollabo && "MMJNsShareSettings".equals(propName)) {
						// Other share settings stay in the output; only this one is dropped for
						// non-collabo output.
						continue;
					}
					IModel  settingModel = settingsModel.getPropertyAsModel(propName);
					// Properties that are not models are skipped silently.
					if (settingModel != null) {
						generateSettingElement(settingsElem, settingModel, propName, context);
					}
				}
			}
		}
		parent.appendChild(settingsElem);
	}

	void generateSettingElement(Element parent, IModel settingModel, String settingName, CvHayabusadocConvertContext context) {
		Document    doc         = parent.getOwnerDocument();
		Element     settingElem = doc.createElementNS(m_namespaceURI, "setting");

		settingElem.setAttribute("name", settingName);
		// The ref attribute is built by XmlUtils from the setting model and the context.
		XmlUtils.Outgoing.addRefAttribute(settingElem, settingModel, context, "ref");

		parent.appendChild(settingElem);
	}

	void generateAttachmentsElement(Element parent, IModel attachmentsModel, CvHayabusadocConvertContext context) {
		Document    doc         = parent.getOwnerDocument();
		Element     attachmentsElem = doc.createElementNS(m_namespaceURI, "attachments");

		if (attachmentsModel != null) {
			// An absent attachments model still gives an empty attachments element with no ref.
			XmlUtils.Outgoing.addRefAttribute(attachmentsElem, attachmentsModel, context, "ref");
		}
		parent.appendChild(attachmentsElem);
	}

	void generateSheetElement(Element parent, IModel freenoteModel, CvHayabusadocConvertContext context) {
		Document    doc         = parent.getOwnerDocument();
		Element     sheetElem = doc.createElementNS(m_namespaceURI, "sheet");
		
		XmlUtils.Outgoing.addRefAttribute(sheetElem, freenoteModel, context, "ref");

		parent.appendChild(sheetElem);
	}
	
	void generateSqldbsElement(Element parent, IModel sqldbsModel, CvHayabusadocConvertContext context){
		if (sqldbsModel != null) {
			Document    doc         = parent.getOwnerDocument();
			Element     sqldbsElem = doc.createElementNS(m_namespaceURI, "sqldbs");
			
			XmlUtils.Outgoing.addRefAttribute(sqldbsElem, sqldbsModel, context, "ref");
			
			// The internal "!version" property is written out as the plain version attribute.
			XmlUtils.Outgoing.addAttribute(sqldbsElem, sqldbsModel, "!version", "version");
			XmlUtils.Outgoing.addAttribute(sqldbsElem, sqldbsModel, "datakind", "datakind");
	
			parent.appendChild(sqldbsElem);
		}
	}
	
	void generateRecordingsElement(Element parent, IModel recordingsModel, CvHayabusadocConvertContext context){
		if (recordingsModel != null) {
			Document    doc         = parent.getOwnerDocument();
			Element     recordingsElem = doc.createElementNS(m_namespaceURI, "recordings");
			// Recordings are exported now through the context's converter; the returned reference
			// is turned into a relative path for ref.
			Object recordingsRef     = context.converter.exportModels(recordingsModel, context);
			String recordingsFileName = context.makeExternalFilePathRelative(recordingsRef);
			recordingsElem.setAttribute("ref", recordingsFileName);
			parent.appendChild(recordingsElem);
		}
	}
}
