/*
 * Writes a recordings model to an XML file during a directory conversion. accept claims items
 * whose context is a CvDirectoryConvertContext and has the context prepare an outgoing
 * "recordings"/"xml" reference. convert then builds a DOM from the model and saves it at the path
 * the context derives from that reference. Each child model of type "recording" becomes a
 * recording element whose ticket is its property name, optionally filtered by a ticket list in the
 * options. Under the INCLUDED option, a recording's cached audio file is copied next to the XML
 * and referenced by relative path instead of by file-id and server-type.
 */
package com.zenvitec.cv.xml.voice;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvRecordingsOutgoingSubconverter implements ICvSubconverter {
	@Override
	public boolean accept(CvConvertItem item) {
		// A null result from the cast helper declines the item before anything on it is changed.
		CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if (context == null)
			return false;
		// convert later reads item.externalRef and casts the context without checking, so it
		// expects accept to have returned true for the same item first.
		context.fillOutgoingItem(item, "recordings", "xml");
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		final CvDirectoryConvertContext context = (CvDirectoryConvertContext) item.context;
		final Document document = XmlUtils.newDocument();

		final IModel recordingsModel = item.model;
		generateRecordingsElement(document, recordingsModel, context);

		final File outFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(document, outFile);
	}

	@Override
	public String getKey() {
		return "recordings";
	}

	private void generateRecordingsElement(Document document, IModel recordingsModel, CvDirectoryConvertContext context) {
		final Element recordingsElem = document.createElementNS("http://xmlns.zenvitec.com/noteanytime/recordings/1.0", "recordings");
		document.appendChild(recordingsElem);

		final Map<String, Object> options = context.options;

		// SHARED is kept only when there is no options map; a map without an "included-recordings"
		// entry yields null, which is neither REMOVED nor INCLUDED, so recordings are then written
		// without their audio, just as for SHARED.
		VcRecordingsDef.VcConvOption convOption = VcRecordingsDef.VcConvOption.SHARED;
		if (options != null) {
			convOption = (VcRecordingsDef.VcConvOption) options.get("included-recordings");
			// Removed recordings: leave the root element empty
			if (convOption == VcRecordingsDef.VcConvOption.REMOVED) {
				return;
			}
		}
		// Only INCLUDED turns on copying of cached audio in generateRecordingElement.
		boolean included = (convOption == VcRecordingsDef.VcConvOption.INCLUDED);
		// Anything other than a List under "recording-tickets" means no filter; with ["a"] and
		// properties "a" and "b", only "a" is written.
		@SuppressWarnings("unchecked")
		final List<String> tickets = (options != null && options.get("recording-tickets") instanceof List) ? (List<String>) options
				.get("recording-tickets") : null;

		for (final String propName : recordingsModel.getAllPropertyNames()) {
			if (tickets == null || tickets.contains(propName)) {
				final IModel recordingModel = recordingsModel.getPropertyAsModel(propName);
				// Properties that are not models, or are models of another type, are skipped
				// silently.
				if (recordingModel != null && "recording".equals(recordingModel.getModelType())) {
					generateRecordingElement(recordingsElem, recordingModel, propName, context, included);
				}
			}
		}
	}

	private void generateRecordingElement(Element parent, IModel recordingModel, String ticket, CvDirectoryConvertContext context, boolean includedRecording) {
		final Element recordingElem = XmlUtils.Outgoing.addElement(parent, "recording", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");
		recordingElem.setAttribute("ticket", ticket);

		// The index dictionary is read here but written only at the end, so the indexes element
		// comes after every attribute and is the last child.
		final Map<String, Object> indexes = recordingModel.getPropertyAsDictionary("$indexes");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$url", "url");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$title", "title");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$mimeType", "mime-type");
		// Stays false unless a cached file was actually found and copied, which decides below
		// whether file-id and server-type are written.
		boolean addData = false;
		if (includedRecording) {
			final String cacheFilename = recordingModel.getPropertyAsString("$cacheFilename");
			if (!XmlUtils.isEmpty(cacheFilename)) {
				// The cache file name is resolved against the voice cache directory; a missing
				// file falls back to writing the server identifiers.
				final File data = new File(VcUtil.getCacheDir(), cacheFilename);
				if (data.exists()) {
					CvConvertItem blobItem = new CvConvertItem();
					// Each copied recording gets its own fresh outgoing reference from the context
					// with prefix "recording" and type "m4a" (the leading dot is stripped).
					context.fillOutgoingItem(blobItem, "recording", ".m4a".substring(1));
					File dataPath = context.makeExternalFilePath(blobItem.externalRef, true);
					CmUtils.copyFile(data, dataPath);

					// The ref attribute holds the path relative to the export rather than the
					// absolute path used for the copy.
					final String dataFileName = context.makeExternalFilePathRelative(blobItem.externalRef);
					recordingElem.setAttribute("ref", dataFileName);
					addData = true;
				}
			}
		}
		// file-id and server-type appear only when no local copy was attached: not INCLUDED, no
		// cache name, or the cached file absent.
		if (addData == false) {
			XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$fileId", "file-id");
			XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$serverType", "server-type");
		}
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$roomId", "room-id");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$userId", "user-id");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$pageId", "page-id");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$nickname", "nickname");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$startDate", "start-date");
		XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$duration", "duration");

		// Each unknown property is re-emitted as an attribute under its own name; values must be
		// Strings for the cast, and since these are set after the known attributes, a matching
		// name overwrites the known one.
		final Map<String, Object> unknownProperties = recordingModel.getPropertyAsDictionary("$unknownProperties");
		if (unknownProperties != null) {
			for (final String nodeName : unknownProperties.keySet()) {
				CmLog.debug("nodeName = %s", nodeName);
				final String value = (String) unknownProperties.get(nodeName);
				CmLog.debug("value = %s", value);
				recordingElem.setAttribute(nodeName, value);
			}
		}

		if (indexes != null) {
			generateIndexesElement(recordingElem, indexes);
		}
	}

	/**
	 * The map keys are not written; each value must be a map, and the index id comes from its
	 * "$id" entry.
	 */
	private void generateIndexesElement(Element parent, Map<String, Object> indexes) {
		final Element indexesElem = XmlUtils.Outgoing.addElement(parent, "indexes", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");

		for (final String key : indexes.keySet()) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> index = (Map<String, Object>) indexes.get(key);
			final Element indexElem = XmlUtils.Outgoing.addElement(indexesElem, "index", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");

			addAttributeFromIndex(indexElem, index, "$id", "index-id");
			addAttributeFromIndex(indexElem, index, "$title", "title");
			addAttributeFromIndex(indexElem, index, "$startTime", "start-time");
			addAttributeFromIndex(indexElem, index, "$endTime", "end-time");
			addAttributeFromIndex(indexElem, index, "$pageId", "page-id");

			@SuppressWarnings("unchecked")
			final Map<String, Object> unknownProperties = (Map<String, Object>) index.get("$unknownProperties");
			if (unknownProperties != null) {
				for (final String nodeName : unknownProperties.keySet()) {
					CmLog.debug("nodeName = %s", nodeName);
					final String value = (String) unknownProperties.get(nodeName);
					CmLog.debug("value = %s", value);
					indexElem.setAttribute(nodeName, value);
				}
			}
		}
	}

	/**
	 * Absent or null entries add no attribute; other values go through toString, so a numeric
	 * start time of 12.5 becomes "12.5".
	 */
	private void addAttributeFromIndex(Element elem, Map<String, Object> index, String key, String attrName) {
		Object value = index.get(key);
		if (value != null) {
			elem.setAttribute(attrName, value.toString());
		}
	}
}
