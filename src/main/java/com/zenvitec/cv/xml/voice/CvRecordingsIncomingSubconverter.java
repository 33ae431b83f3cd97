/*
 * Reads a recordings XML file into a recordings model that holds one recording model per valid
 * recording element, keyed by its ticket. accept binds the item to a directory context. convert
 * checks the root name and namespace, then parseRecordingElement validates each recording. It
 * copies a local audio file into the voice cache or records a server file id, copies known
 * attributes into $-prefixed properties, and gathers the remaining attributes under
 * $unknownProperties. Nested index elements become maps through parseIndexesElement and are stored
 * under $indexes. The two static methods return new maps that pair known attribute names with
 * property names.
 */
package com.zenvitec.cv.xml.voice;

import static com.zenvitec.cv.xml.voice.CvRecordingsDef.*;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvRecordingsIncomingSubconverter implements ICvSubconverter
{
    public CvRecordingsIncomingSubconverter()
    {
    }
	
	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#accept(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public boolean accept(CvConvertItem ci)
	{
		// Non-directory contexts are refused, so another subconverter can take the item.
		CvDirectoryConvertContext dirContext = CmUtils.as(ci.context, CvDirectoryConvertContext.class);
		if (dirContext == null)
		{
			return false;
		}
		else
		{
			dirContext.fillIncomingItem(ci, MODEL_RECORDINGS);
			return true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#convert(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public void convert(CvConvertItem ci)
	{
		// This cast relies on accept having returned true for the item first.
		CvDirectoryConvertContext dirContext = (CvDirectoryConvertContext)ci.context;
		
		File inputFile = dirContext.makeExternalFilePath(ci.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(inputFile);
		
		Element rootElem = doc.getDocumentElement();
		// Both the local name and the namespace must match. A recordings root in another namespace
		// is rejected with CV0002, and nothing is parsed.
		if (!ELEMENT_RECORDINGS.equals(rootElem.getLocalName()) || !NAMESPACE_URI.equals(rootElem.getNamespaceURI()))
		{
			String reason = "invalid file. root element is " + rootElem.getLocalName() + " (" +
				rootElem.getNamespaceURI() +	"); expected: " + ELEMENT_RECORDINGS;
			throw new CmException("CV0002", reason);
		}
		
		parseRecordingsElement(rootElem, ci.model, dirContext);
	}
	
	private void parseRecordingsElement(Element recordingsElem, IModel recordingsModel, CvDirectoryConvertContext dirContext)
	{
		// Both the recordings model and each recording model are stamped version 1.
		recordingsModel.setVersion(1);
		
		NodeList recordingList = XmlUtils.Incoming.listChildElementsByName(recordingsElem, ELEMENT_RECORDING, NAMESPACE_URI);
		if (recordingList != null)
		{
			int recordingCount = recordingList.getLength();
			for (int i = 0; i < recordingCount; i++)
			{
				// Items that are not elements are skipped.
				Element recordingElem = CmUtils.as(recordingList.item(i), Element.class);
				if (recordingElem != null)
					parseRecordingElement(recordingElem, recordingsModel, dirContext);
			}
		}
	}
	
	private void parseRecordingElement(Element recordingElem, IModel recordingsModel, CvDirectoryConvertContext dirContext)
	{
		// Collects each attribute name as it is read, so the loop at the end can tell known
		// attributes from unknown ones. Every add must come before that loop.
		List<String> knownRecordingAttributes = new ArrayList<String>();
		
		// ticket
		knownRecordingAttributes.add(ATTR_TICKET);
		String ticket = recordingElem.getAttribute(ATTR_TICKET);
		if (XmlUtils.isEmpty(ticket))
			return; // ignore items with no ticket
            
		File audioData = null;
		knownRecordingAttributes.add(ATTR_REF);
		String audioRef = recordingElem.getAttribute(ATTR_REF);
		String fileId = null;
		// A ref wins over file-id. When a ref is given, file-id is never read, so a file-id
		// present alongside it ends up among the unknown attributes.
		if (!XmlUtils.isEmpty(audioRef))
		{
			audioData = new File(dirContext.directory, audioRef);
			// The ref is resolved under the conversion directory. The recording is dropped with a
			// warning if its canonical path lies outside that directory (for example a ref of
			// ../x) or if the file does not exist.
			if (!isInsideDirectory(new File(dirContext.directory, "."), audioData))
			{
				CmLog.warn("[WARN] recording data is not found - %s", audioRef);
				return;
			}
			if (!audioData.exists())
			{
				CmLog.warn("[WARN] recording data is not found - %s", audioRef);
				return;
			}
		}
		else
		{
			knownRecordingAttributes.add(ATTR_FILE_ID);
			fileId = recordingElem.getAttribute(ATTR_FILE_ID);
			if (XmlUtils.isEmpty(fileId))
				return; // ignore items with no data
		}
		
		// Indexes are parsed and the model is created only after all checks pass, so a dropped
		// recording leaves nothing in the recordings model.
		Map<String, Object> indexesDic = null;
		Element indexesElem = childIndexesElement(recordingElem);
		if (indexesElem != null)
			indexesDic = parseIndexesElement(indexesElem);
		
		IModel recordingModel = recordingsModel.getModelManager().newModel("recording");
		recordingModel.setVersion(1);
		// The recording is stored under the ticket string, so the ticket is the property name
		// rather than a property of the recording model.
		recordingsModel.setProperty(ticket, recordingModel);
		
		// url
		knownRecordingAttributes.add(ATTR_URL);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$url", ATTR_URL);
		
		// title
		knownRecordingAttributes.add(ATTR_TITLE);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$title", ATTR_TITLE);
		
		// mime-type
		knownRecordingAttributes.add(ATTR_MIME_TYPE);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$mimeType", ATTR_MIME_TYPE);
		
      	// data
		knownRecordingAttributes.add(ATTR_SERVER_TYPE);
		// server-type is marked as known in both branches but is read only for server recordings.
		// For local ones the attribute is neither stored nor kept as unknown.
		if (audioData != null)
		{
			// ticket type: local
			String cacheFilename = MediaUtil.createCacheFileName(ticket, ".m4a");
			CmUtils.copyFile(audioData, new File(VcUtil.getCacheDir(), cacheFilename));
			recordingModel.setProperty("$cacheFilename", cacheFilename);
			recordingModel.setProperty("$ticketType", Integer.valueOf(0));
		}
		else if (fileId != null)
		{
			// ticket type: server
			recordingModel.setProperty("$fileId", fileId);
			recordingModel.setProperty("$ticketType", Integer.valueOf(1));
			XmlUtils.Incoming.getAttributeAsInt(recordingElem, recordingModel, "$serverType", ATTR_SERVER_TYPE); // serverType
		}
		
		// roomID
		knownRecordingAttributes.add(ATTR_ROOM_ID);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$roomId", ATTR_ROOM_ID);
		
		// userID
		knownRecordingAttributes.add(ATTR_USER_ID);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$userId", ATTR_USER_ID);
		
		// pageID
		knownRecordingAttributes.add(ATTR_PAGE_ID);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$pageId", ATTR_PAGE_ID);
		
		// nickname
		knownRecordingAttributes.add(ATTR_NICKNAME);
		XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$nickname", ATTR_NICKNAME);
		
		// startDate
		knownRecordingAttributes.add(ATTR_START_DATE);
		// Start date and duration are read with 0.0 passed as the default value.
		XmlUtils. Incoming. getAttributeAsDouble(recordingElem, recordingModel, "$startDate", ATTR_START_DATE, Double.valueOf(0.0));
		
		// duration
		knownRecordingAttributes.add(ATTR_DURATION);
		XmlUtils.Incoming.getAttributeAsDouble(recordingElem, recordingModel, "$duration", ATTR_DURATION, Double.valueOf(0.0));
		
		// unknown recording attributes
		Map<String, Object> unknownAttrs = new HashMap<String, Object>();
		// Names are compared as getNodeName returns them, so a prefixed name such as x:title does
		// not match title and is kept as unknown.
		NamedNodeMap attributeList = recordingElem.getAttributes();
		int count = attributeList.getLength();
		for (int i = 0; i < count; ++i)
		{
			Node a = attributeList.item(i);
			String aName = a.getNodeName();
			CmLog.debug("nodeName = %s", aName);
			if (!knownRecordingAttributes.contains(aName))
			{
				String aValue = a.getNodeValue();
				CmLog.debug("value = %s", aValue);
				unknownAttrs.put(aName, aValue);
			}
		}
		// $unknownProperties is set only when at least one attribute was left over.
		if (unknownAttrs.size() > 0)
			recordingModel.setProperty("$unknownProperties", unknownAttrs);
		
		// indexes
		if (indexesDic != null)
			recordingModel.setProperty("$indexes", indexesDic);
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended so that a base of /data does not accept /data2/a. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private Element childIndexesElement(Element parentElem)
	{
		// Looks up the indexes child in the recordings namespace; null means the recording has no
		// indexes.
		return XmlUtils.Incoming.getChildElementByName(parentElem, ELEMENT_INDEXES, NAMESPACE_URI);
		
	}
	
	private Map<String, Object> parseIndexesElement(Element indexesElem)
	{
		// Stays null when no index list is returned; otherwise it becomes a map from index-id to a
		// per-index map.
		Map<String, Object> indexesDic = null;
		NodeList indexList = XmlUtils.Incoming.listChildElementsByName(indexesElem, ELEMENT_INDEX, NAMESPACE_URI);
		if (indexList != null)
		{
			int indexCount = indexList.getLength();
			indexesDic = new HashMap<String, Object>(indexCount);
			for (int i = 0; i < indexCount; i++)
			{
				Element indexElem = CmUtils.as(indexList.item(i), Element.class);
				if (indexElem != null)
				{
					List<String> knownIndexAttributes = new ArrayList<String>();

					Map<String, Object> indexDic = new HashMap<String, Object>();
					
					// id
					String indexID = null;
					knownIndexAttributes.add(INDEX_ATTR_INDEX_ID);
					// id, title and page-id are read with getAttributeNode. An absent attribute
					// stays null and is left out of the map, while a present but empty one is kept
					// as an empty string.
					Attr  attr = indexElem.getAttributeNode(INDEX_ATTR_INDEX_ID);
					if (attr != null)
					{
						indexID = attr.getValue();
					}
					
					// title
					String title = null;
					knownIndexAttributes.add(INDEX_ATTR_TITLE);
					attr = indexElem.getAttributeNode(INDEX_ATTR_TITLE);
					if (attr != null)
					{
						title = attr.getValue();
					}
                  
					// startTime
					knownIndexAttributes.add(INDEX_ATTR_START_TIME);
					String attrStartTime = indexElem.getAttribute(INDEX_ATTR_START_TIME);
					double startTime = CmUtils.toDouble(attrStartTime, 0.0);
                  
					// endTime
					knownIndexAttributes.add(INDEX_ATTR_END_TIME);
					String attrEndTime = indexElem.getAttribute(INDEX_ATTR_END_TIME);
					double endTime = CmUtils.toDouble(attrEndTime, 0.0);
                  
					// pageID
					String roomID = null;
					knownIndexAttributes.add(INDEX_ATTR_PAGE_ID);
					attr = indexElem.getAttributeNode(INDEX_ATTR_PAGE_ID);
					if (attr != null)
					{
						roomID = attr.getValue();
					}

					if (indexID != null)
					{
						indexDic.put("$id", indexID);
					}

					if (title != null)
					{
						indexDic.put("$title", title);
					}

					indexDic.put("$startTime", startTime);
					indexDic.put("$endTime", endTime);

					if (roomID != null)
					{
						indexDic.put("$pageId", roomID);
					}
					
					// unknown index attributes
					Map<String, Object> unknownAttrs = new HashMap<String, Object>();
					NamedNodeMap attributeList = indexElem.getAttributes();
					int attributeCount = attributeList.getLength();
					for (int ii = 0; ii < attributeCount; ++ii)
					{
						Node a = attributeList.item(ii);
						String aName = a.getNodeName();
						CmLog.debug("nodeName = %s", aName);
						if (!knownIndexAttributes.contains(aName))
						{
							String aValue = a.getNodeValue();
							CmLog.debug("value = %s", aValue);
							unknownAttrs.put(aName, aValue);
                      }
					}
					if (unknownAttrs.size() > 0)
					{
						indexDic.put("$unknownProperties", unknownAttrs);
					}

					// Keyed by indexID, which is null when the element has no index-id; indexes
					// that share an id replace one another.
					indexesDic.put(indexID, indexDic);
				}
			}
		}
		
		return indexesDic;
	}
	
	
	/* (non-Javadoc)
	 * @see com.zenvitec.cv.ICvSubconverter#getKey()
	 */
	@Override
	public String getKey() {
		// The same model type that accept passes to fillIncomingItem.
		return MODEL_RECORDINGS;
	}

	/**
	 * Builds a new map on each call through an anonymous HashMap subclass with an instance
	 * initializer. It pairs each recording attribute name with a $-prefixed property name.
	 */
	public static Map<String, Object> knownRecordingAttributeAndPropertyDictionary()
	{
		Map<String, Object> dic = new HashMap<String, Object>()
		{{
            put(ATTR_TICKET,     "$ticket");
            put(ATTR_MIME_TYPE,  "$mimeType");
            put(ATTR_SERVER_TYPE,"$serverType");
            put(ATTR_URL,        "$url");
            put(ATTR_TITLE,      "$title");
            put(ATTR_FILE_ID,    "$fileId");
            put(ATTR_ROOM_ID,    "$roomId");
            put(ATTR_USER_ID,    "$userId");
            put(ATTR_PAGE_ID,    "$pageId");
            put(ATTR_NICKNAME,   "$nickname");
            put(ATTR_START_DATE, "$startDate");
            put(ATTR_DURATION,   "$duration");
		}};
		return dic;
	}
	
	/**
	 * Same pairing for index attributes; index-id maps to $id, matching the key that
	 * parseIndexesElement uses.
	 */
	public static Map<String, Object> knownRecordingIndexAttributeAndPropertyDictionary()
	{
		Map<String, Object> dic = new HashMap<String, Object>()
		{{
            put(INDEX_ATTR_INDEX_ID,  "$id");
            put(INDEX_ATTR_TITLE,     "$title");
            put(INDEX_ATTR_START_TIME,"$startTime");
            put(INDEX_ATTR_END_TIME,  "$endTime");
            put(INDEX_ATTR_PAGE_ID,   "$pageId");
		}};
		return dic;
	}
}
