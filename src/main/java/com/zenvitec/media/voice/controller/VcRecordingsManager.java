/*
 * Keeps a document's voice recordings as sub-models of a recordings map model attached to the root
 * model, one per ticket string, and manages their local cache files, time-based lookups, indexes
 * and transfer to and from a media server. The constructor makes sure the map exists and promotes
 * leftover unknown attributes into typed properties. After that, per-ticket accessors go through
 * getModel and the listing methods skip preload property names. Uploads, title uploads and
 * downloads are handed to media background tasks, whose completion callbacks write the url, file
 * id and server type back into the models. The flags _allUploaded, _allTitlesUploaded,
 * _isUpdatingUserInfo and _isFailedToUpload are shared across these paths and let later calls
 * return early.
 */
package com.zenvitec.media.voice.controller;

import android.app.Activity;
import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ManualResetEvent;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtFactory;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.cv.xml.voice.CvRecordingsIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelProperty;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForDownload;
import com.zenvitec.media.service.MediaBgTaskForSetMediaTitle;
import com.zenvitec.media.service.MediaBgTaskForUpload;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.direction.VcAddRecordingsDirectionData;
import com.zenvitec.media.voice.direction.VcRemoveRecordingsDirectionData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class
VcRecordingsManager
{
	/**
	 * Result codes written into VC_DOWNLOAD_STATUS._status; downloadRecording only ever writes
	 * SUCCESS or FAILED.
	 */
	public static int	VC_DOWNLOAD_SUCCESS = 0;
	public static int	VC_DOWNLOAD_CANCELED = -1;
	public static int	VC_DOWNLOAD_FAILED = -2;
	
	/**
	 * Mutable holder passed into downloadAllRecordingsIfNeeded so that an asynchronous completion
	 * can report its outcome to the caller after the call has returned.
	 */
	public static class	VC_DOWNLOAD_STATUS
	{
		public int	_status;
		public VC_DOWNLOAD_STATUS(int status)
		{
			_status = status;
		}
	}
	
	/**
	 * Values stored under ModelPropertyServerType; getServerType returns USE_SERVER_NONE when the
	 * ticket or the property is missing, and this class only ever sets USE_MEDIA_SERVER.
	 */
	static final int	USE_SERVER_NONE		= -1;
	static final int	USE_MEDIA_SERVER	= 0;
	static final int	USE_DROPBOX_SERVER	= 1;
	static final int	USE_GOOGLE_DRIVE_SERVER	= 2;
	
	/**
	 * _model is the document root; _mapModel is its recordings property, whose non-preload
	 * property names are tickets and whose values are the recording models.
	 */
	IModel	_model;
	IModel	_mapModel;

	/**
	 * Short-circuit flags. _allUploaded becomes true only when uploadRecordings finds nothing left
	 * to start, and registering an unuploaded recording clears it again; _allDownloaded mirrors
	 * whether the last download pass left the model unmodified.
	 */
	boolean	_allUploaded = false;
	boolean _allDownloaded = false;
	boolean	_allTitlesUploaded = false;
	
	boolean	_checkingUploadFolder = false;
	/**
	 * _isDiskFull is kept by checkUploadError, _isUpdatingUserInfo is true while updateUserInfo
	 * blocks, and _isFailedToUpload, once set, makes uploadRecordings and uploadTitlesIfNeeded
	 * return at once; nothing in this class clears it.
	 */
	boolean	_isDiskFull = false;
	boolean	_isUpdatingUserInfo = false;
	boolean _isFailedToUpload = false;

	public boolean
	isAllRecordingsDownloaded()
	{ return _allDownloaded;	}
	
	/**
	 * For non-Azami documents this returns null when the root has no recordings map, so no map is
	 * added; for Azami documents it always builds a manager, and the constructor then adds an
	 * empty map if none exists.
	 */
	public static VcRecordingsManager
	create(IModel rootModel, NtEditorWindowController.EditOperation editOperation)
	{
		if (!NtDocument.isAzami()) {
			IModel mapModel = rootModel.getPropertyAsModel(ModelPropertyRecordings);
			if (mapModel == null)
				return null;
		}
		
		return new VcRecordingsManager(rootModel, editOperation);
	}
	
	/**
	 * Building a manager can change the document: a missing map is created, versioned and attached
	 * to the root, and unknown properties are converted. This also happens for the static helpers
	 * that construct a manager only to query.
	 */
	public VcRecordingsManager(IModel model, NtEditorWindowController.EditOperation editOperation)
	{
		_model = model;
		_mapModel = _model.getPropertyAsModel(ModelPropertyRecordings);
		
		if (_mapModel == null) {
			_mapModel = _model.getModelManager().newModel(ModelClassRecordingMap);
			_mapModel.setVersion(ModelVersionRecordingMap);
			_model.setProperty(ModelPropertyRecordings, _mapModel);
		}
		
        convertUnknownProperties();
	}

    /**
     * Walks every ticket and, for each recording model found, promotes known attributes kept in
     * UNKNOWN_PROPERTIES, first on the record itself and then inside each of its indexes.
     */
    void
    convertUnknownProperties()
    {
        List<String> propNameList = _mapModel.getAllPropertyNames();
        for (String ticket : propNameList) {
            if (ModelProperty.isPreloadProperty(ticket))
                continue;
            
            IModel recModel = _mapModel.getPropertyAsModel(ticket);
            if (recModel != null) {
                convertUnknownRecordProperties(recModel);
                convertUnknownIndexProperties(recModel);
            }
        }
    }
    
    /**
     * Attribute names listed by CvRecordingsIncomingSubconverter are mapped to property names and
     * converted. Removal is deferred to a second loop because removing keys while iterating keySet
     * would throw ConcurrentModificationException. Example: unknown map {A:"1", B:"x"} with only A
     * known, so A is converted and {B:"x"} is written back; when nothing matches, the model is not
     * touched.
     */
    void
    convertUnknownRecordProperties(IModel recModel)
    {
        Map<String, Object> unknownPropMap = recModel.getPropertyAsDictionary(UNKNOWN_PROPERTIES);
        if (unknownPropMap != null) {
            Map<String, Object> propNameMap = CvRecordingsIncomingSubconverter.knownRecordingAttributeAndPropertyDictionary();
            List<String> pendingDeleteList = new ArrayList<String>(unknownPropMap.size());
            
            for (Iterator<String> it = unknownPropMap.keySet().iterator(); it.hasNext();) {
                String	attrName = it.next();
                if (propNameMap.containsKey(attrName)) {
                    // Values in the unknown map are cast to String, so a non-string value would
                    // throw ClassCastException here.
                    String	attrValue = (String)unknownPropMap.get(attrName);
                    String	propName = (String)propNameMap.get(attrName);
                    
                    convertUnknownProperty(attrValue, recModel, propName);
                    // The name is queued for removal even when convertUnknownProperty does not
                    // recognise the target property, so such an attribute is dropped rather than
                    // kept as unknown.
                    pendingDeleteList.add(attrName);
                }
            }
            
            if (!pendingDeleteList.isEmpty()) {
                for (Iterator<String>	it = pendingDeleteList.iterator(); it.hasNext();) {
                    String	attrName = it.next();
                    unknownPropMap.remove(attrName);
                }
                // Writes the reduced map back, or deletes the property entirely once every entry
                // has been promoted.
                if (!unknownPropMap.isEmpty())
                    recModel.setProperty(UNKNOWN_PROPERTIES, unknownPropMap);
                else
                    recModel.deleteProperty(UNKNOWN_PROPERTIES);
            }
        }
    }
    
    /**
     * Index-level counterpart of convertUnknownRecordProperties. Each index map is edited in place
     * and put back under its id, and the whole indexes dictionary is written to the model once,
     * only if at least one index changed.
     */
    void
    convertUnknownIndexProperties(IModel recModel)
    {
        Map<String, Object> indexPropNameMap = CvRecordingsIncomingSubconverter.knownRecordingIndexAttributeAndPropertyDictionary();
        Map<String, Map<String, Object>> indexesMap = recModel.getPropertyAsDictionary(ModelPropertyIndexes);
        if (indexesMap != null) {
            boolean	setIndexes = false;
            
            for (Iterator<String>	it = indexesMap.keySet().iterator(); it.hasNext();) {
                String	indexId = it.next();
                Map<String, Object> indexMap = indexesMap.get(indexId);
                // An index without an UNKNOWN_PROPERTIES entry yields null here and is left alone.
                Map<String, Object> unknownIndexMap = (Map<String, Object>)indexMap.get(UNKNOWN_PROPERTIES);
                if (unknownIndexMap != null) {
                    List<String> pendingDeleteList = new ArrayList<String>(unknownIndexMap.size());
                
                    for (Iterator<String> it2 = unknownIndexMap.keySet().iterator(); it2.hasNext();) {
                        String	attrName = it2.next();
                        if (indexPropNameMap.containsKey(attrName)) {
                            String	attrValue = (String)unknownIndexMap.get(attrName);
                            String	propName = (String)indexPropNameMap.get(attrName);
                        
                            convertUnknownIndexProperty(attrValue, indexMap, propName);
                            pendingDeleteList.add(attrName);
                        }
                    }
                    
                    if (!pendingDeleteList.isEmpty()) {
                        for (Iterator<String> it2 = pendingDeleteList.iterator(); it2.hasNext();) {
                            String	attrName = it2.next();
                            unknownIndexMap.remove(attrName);
                        }
                        if (!unknownIndexMap.isEmpty())
                            indexMap.put(UNKNOWN_PROPERTIES, unknownIndexMap);
                        else
                            indexMap.remove(UNKNOWN_PROPERTIES);
                        indexesMap.put(indexId, indexMap);
                        setIndexes = true;
                    }
                }
            }
            
            if (setIndexes)
                recModel.setProperty(ModelPropertyIndexes, indexesMap);
        }
    }
    
    /**
     * Parses the string by the target property's type: identifiers, titles and file names are
     * stored as text, ticket and server type go through Integer.valueOf, and start date and
     * duration go through Double.valueOf. A non-numeric value throws NumberFormatException, which
     * is not caught here. Any other name is ignored.
     */
    void
    convertUnknownProperty(String value, IModel recModel, String name)
    {
        if (name.equals(ModelPropertyMimeType) ||
            name.equals(ModelPropertyTitle) ||
            name.equals(ModelPropertyFileId) ||
            name.equals(ModelPropertyUrl) ||
            name.equals(ModelPropertyRoomId) ||
            name.equals(ModelPropertyUserId) ||
            name.equals(ModelPropertyPageId) ||
            name.equals(ModelPropertyNickname) ||
            name.equals(ModelPropertyCacheFilename))
        {
            recModel.setProperty(name, value);
        } else if (name.equals(ModelPropertyTicketType) ||
                   name.equals(ModelPropertyServerType))
        {
            recModel.setProperty(name, Integer.valueOf(value));
        } else if (name.equals(ModelPropertyStartDate) ||
                   name.equals(ModelPropertyDuration))
        {
            recModel.setProperty(name, Double.valueOf(value));
        } else if (name.equals(ModelPropertyNeedUploadTitle))
        {
            recModel.setProperty(name, CmUtils.toBool(value));
        }
    }
    
    /**
     * Same parsing for index entries: ids, titles, page ids and the unknown string property are
     * stored as text, the unknown integer property as Integer, and start time, end time and the
     * unknown double property as Double.
     */
    void
    convertUnknownIndexProperty(String value, Map<String, Object> indexMap, String name)
    {
        if (name.equals(ModelPropertyId) ||
            name.equals(ModelPropertyTitle) ||
            name.equals(ModelPropertyPageId) ||
            name.equals(UnknownStringProperty))
        {
            indexMap.put(name, value);
        } else if (name.equals(UnknownIntegerProperty))
        {
            indexMap.put(name, Integer.valueOf(value));
        } else if (name.equals(ModelPropertyStartTime) ||
                   name.equals(ModelPropertyEndTime) ||
                   name.equals(UnknownDoubleProperty))
        {
            indexMap.put(name, Double.valueOf(value));
        }
    }

	public void
	destroy()
	{
	}
	
	/**
	 * Creates a recording from a temporary audio file. The do-while(false) block acts as a
	 * breakable scope: each failed check sets result false and skips the rest, so the map is only
	 * changed once every step has succeeded. It fails for an already registered ticket, an
	 * unrecognised file extension or a cache-file error.
	 */
	public boolean
	registerRecording(
		String 	ticket,
		File	tmpFile,
		String	title,
		Date	startDate,
		double	duration,					// second
		String	roomId,
		String	userId,
		String	pageId,
		Map<String, Object> indexes)
	{
		boolean	result;
		
		do {
			// ticket already registered?
			IModel	recordingModel = getModel(ticket);
			if (recordingModel != null) {
				result = false;
				break;
			}
			
			// MIME type from the file extension
			String mimeType = MediaUtil.mimeTypeFromFileExtension(CmUtils.getExtension(tmpFile.getPath()));
			if (mimeType == null) {
				result = false;
				break;
			}
			
			// An empty or missing title is generated from the ticket count. For example, with two
			// tickets already present this gives the initial-title string followed by 3.
			if (title == null || title.length() == 0)
				title = makeNewTicketTitle();
			
			if (indexes == null)
				indexes = new HashMap<String, Object>();
			
			String	recorderName = makeRecorderName();

            // The cache name always uses the .m4a extension, whatever the extension of tmpFile
            // was.
            String	cacheFilename = MediaUtil.createCacheFileName(ticket, /*ext=*/".m4a");
			recordingModel = _model.getModelManager().newModel(ModelClassRecording);
			recordingModel.setVersion(ModelVersionRecording);
			recordingModel.setProperty(ModelPropertyTitle, title);
			recordingModel.setProperty(ModelPropertyMimeType, mimeType);
            recordingModel.setProperty(ModelPropertyCacheFilename, cacheFilename);
            recordingModel.setProperty(ModelPropertyStartDate, TimeUtils.date2unixtime(startDate));
            recordingModel.setProperty(ModelPropertyDuration, duration);
			recordingModel.setProperty(ModelPropertyRoomId, roomId);
			recordingModel.setProperty(ModelPropertyUserId, userId);
            recordingModel.setProperty(ModelPropertyPageId, pageId);
            recordingModel.setProperty(ModelPropertyNickname, recorderName);
			recordingModel.setProperty(ModelPropertyIndexes, indexes);
			// Every recording created here gets ticket type 0; indexes default to an empty map so
			// that addIndex can later find a dictionary to add to.
			recordingModel.setProperty(ModelPropertyTicketType, 0);
			
			// copy the recording into the cache dir
            File	cacheDir = VcUtil.getCacheDir();
            // Clears any stale file under the same cache name before copying. deleteCacheFile
            // returns false only when an exception was thrown, not when there was nothing to
            // delete.
            boolean	copied = deleteCacheFile(cacheDir, cacheFilename);
            if (!copied) {
                result = false;
                break;
            }
            copied = CmUtils.copyFile(tmpFile, new File(cacheDir, cacheFilename));
			if (!copied) {
				CmLog.debug("failed to copy recording file.");
                result = false;
				break;
			}
			
			// The model is attached only after the copy succeeded. Clearing _allUploaded makes the
			// next uploadRecordings call consider this ticket.
			_mapModel.setProperty(ticket, recordingModel);
			_allUploaded = false;
			
			result = true;
		} while (false);
		
		return result;
	}
	
	/**
	 * Adds an already built recording model, for example one imported from another document. A
	 * duplicate ticket is rejected, and _allUploaded is cleared only when the model has no file
	 * id, i.e. was never uploaded.
	 */
	public boolean
	registerRecording(String ticket, IModel recordingModel)
	{
		boolean	result;
		
		do {
			if (_mapModel.hasProperty(ticket)) {
				result = false;
				break;
			}
			
			_mapModel.setProperty(ticket, recordingModel);
			
			if (!recordingModel.hasProperty(ModelPropertyFileId))
				_allUploaded = false;
			
			result = true;
		} while (false);
		
		return result;
	}
	
	/**
	 * Numbers titles by the current ticket count plus one; Locale.US keeps the digits from
	 * depending on the device locale.
	 */
	String
	makeNewTicketTitle()
	{   int	ticketCount = getTicketCount();
        String	title = String.format(Locale.US,
		                              "%s %d", CmUtils.loadString(R.string.Voice_RecordInitialTitle), ticketCount + 1);
		

		return title;
	}
	
	/**
	 * Never returns null: it falls back from the signed-in user's nickname to the device nickname
	 * and finally to an empty string.
	 */
	String
	makeRecorderName()
	{
		// user's nickname, or this device's nickname when it is not set
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo	userInfo = settings.getUserInfo();
		String recorder = (userInfo != null ? userInfo.nickname : null);
		
		if (recorder == null || recorder.length() == 0) {
			NsCollaboDeviceInfo	deviceInfo = NsCollaboDeviceInfo.getInstance();
			recorder = deviceInfo.getNickName();
			if (recorder == null)
				recorder = "";
		}
		return recorder;
	}
	
	
	/**
	 * Deletes the cache file, which deleteRecordingCacheFile does only for recordings that carry a
	 * file id, and then removes the ticket from the map. Returns false when the ticket has no
	 * recording model.
	 */
	public boolean
	removeRecording(String ticket)
	{
		boolean	result;
		
		do {
			IModel	recordingModel = _mapModel.getPropertyAsModel(ticket);
			if (recordingModel == null) {
				result = false;
				break;
			}
			
			deleteRecordingCacheFile(recordingModel);			
			_mapModel.deleteProperty(ticket);
			
			result = true;
		} while (false);
		
		return result;
	}
	
	/**
	 * Counts every non-preload property name, whether or not its value is a model.
	 */
	int
	getTicketCount()
	{
		int	totalCount = 0;
		List<String> propNameList = _mapModel.getAllPropertyNames();
		if (propNameList != null) {
			for (String propertyName : propNameList) {
				if (ModelProperty.isPreloadProperty(propertyName) == true) {
					continue;
				}

				++totalCount;
			}
		}
		
		return totalCount;
	}

	public boolean
	hasTicket(String ticket)
	{
		IModel model = _mapModel.getPropertyAsModel(ticket);
		return (model != null);
	}
	
	
	// detect if document has ticket(s) in it.
	public boolean
	hasTicket()
	{
		// Stops at the first non-preload name. Unlike hasTicket(String), it does not check that
		// the value is a recording model.
		boolean	result = false; 
		List<String> propNameList = _mapModel.getAllPropertyNames();
		if (propNameList != null) {
			for (String propertyName : propNameList) {
				if (ModelProperty.isPreloadProperty(propertyName))
					continue;
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Returns names in the order getAllPropertyNames gives them, without checking that each one
	 * holds a model. The callers below use the returned tickets' models directly.
	 */
	public List<String>
	getAllTickets()
	{
		List<String> propNameList = _mapModel.getAllPropertyNames();
		List<String>	result = new ArrayList<String>(propNameList.size());
		for (String propertyName : propNameList) {
			if (ModelProperty.isPreloadProperty(propertyName) == true) {
				continue;
			}
			result.add(propertyName);
		}
		
		return result;
	}
	
	/**
	 * Pairs each ticket with its start date, treating a missing date as 0, and sorts ascending.
	 * Collections.sort is stable, so tickets with equal dates keep map order. Example: starts
	 * {A:30, B:10, C:10} give B, C, A. Each result is also written to the debug log.
	 */
	public List<String>
	getSortedAllTickets()
	{
		List<String>	propNameList = _mapModel.getAllPropertyNames();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(propNameList.size());
		for (String ticket : propNameList) {
			if (ModelProperty.isPreloadProperty(ticket) == true) {
				continue;
			}
			
			IModel recordingModel = _mapModel.getPropertyAsModel(ticket);
			if (recordingModel == null)
				continue;
			
			double startDate = recordingModel.getPropertyAsDouble(ModelPropertyStartDate, 0);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put(DictKeyTicket, ticket);
			data.put(DictKeyStartDate, Double.valueOf(startDate));
			
			result.add(data);
		}
		
		Collections.sort(result, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				double lhsDate = CmUtils.toDouble(lhs.get(DictKeyStartDate));
				double rhsDate = CmUtils.toDouble(rhs.get(DictKeyStartDate));
				if (lhsDate > rhsDate)
					return 1;
				else if (lhsDate < rhsDate)
					return -1;
				return 0;
			}
		});

        CmLog.debug("sort tickets");
        
		List<String>	sortedTickets = new ArrayList<String>(result.size());
		for (Map<String, Object> data : result) {
			String ticket = (String)data.get(DictKeyTicket);
			sortedTickets.add(ticket);
            double dbg = CmUtils.toDouble(data.get(DictKeyStartDate));
            CmLog.debug(" %f %s", dbg, getTitle(ticket));
		}
		
		return sortedTickets;
	}

	/**
	 * Same ordering as getSortedAllTickets, but each element is the full dictionary built by
	 * makeTicketData.
	 */
	public List<Map<String, Object>>
	getSortedTicketData()
	{
		List<String>	propNameList = _mapModel.getAllPropertyNames();
		List<Map<String, Object>>	result = new ArrayList<Map<String, Object>>(propNameList.size());
		for (String ticket : propNameList) {
			if (ModelProperty.isPreloadProperty(ticket) == true) {
				continue;
			}
			
			IModel recordingModel = _mapModel.getPropertyAsModel(ticket);
			if (recordingModel == null)
				continue;
			
			Map<String, Object>	ticketData = makeTicketData(recordingModel, ticket);
			result.add(ticketData);
		}
		
		Collections.sort(result, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				double lhsDate = CmUtils.toDouble(lhs.get(DictKeyStartDate));
				double rhsDate = CmUtils.toDouble(rhs.get(DictKeyStartDate));
				if (lhsDate > rhsDate)
					return 1;
				else if (lhsDate < rhsDate)
					return -1;
				return 0;
			}
		});
		
		return result;
	}
	
	public IModel
	cloneModel(String ticket)
	{
		IModel	model = _mapModel.getPropertyAsModel(ticket);
		return ModelUtils.cloneModel(model);
	}

    /**
     * Imports the recording into another model manager as a sub-model, with an import context
     * linking the source and destination managers. The ticket must exist, because the looked-up
     * model is dereferenced without a null check.
     */
    public IModel
    cloneModel(String ticket, IModelManager	modelManager)
    {
        IModel	model = _mapModel.getPropertyAsModel(ticket);
        ModelManagerImportContext	context = new ModelManagerImportContext(model.getModelManager(), modelManager);
        return modelManager.importModel(model, /*isSubModel=*/true, context);
    }

	/**
	 * Builds the dictionary returned to callers. Ticket, title, start date, duration and indexes
	 * are always present, and title or indexes may be null values. Duration defaults to -1 here,
	 * whereas getDuration uses 0. Indexes come as a list sorted by start time, not as the stored
	 * map. Room, user, page and nickname keys are added only when set.
	 */
	Map<String, Object>
	makeTicketData(IModel recordingModel, String ticket)
	{
		String userId = recordingModel.getPropertyAsString(ModelPropertyUserId);
	    String roomId = recordingModel.getPropertyAsString(ModelPropertyRoomId);
		String pageId = recordingModel.getPropertyAsString(ModelPropertyPageId);
		String deviceNameInNote = recordingModel.getPropertyAsString(ModelPropertyNickname);
	    String title = recordingModel.getPropertyAsString(ModelPropertyTitle);
	    double startDate = recordingModel.getPropertyAsDouble(ModelPropertyStartDate, 0);
	    double duration = recordingModel.getPropertyAsDouble(ModelPropertyDuration, -1/* unknown duration*/);
	    List<Object> indexes = getSortedIndexes(ticket);
		
		Map<String, Object>	ticketData = new HashMap<String, Object>();
		ticketData.put(DictKeyTicket, ticket);
		ticketData.put(DictKeyTitle, title);
		ticketData.put(DictKeyStartDate, startDate);
		ticketData.put(DictKeyDuration, duration);
		ticketData.put(DictKeyIndexes, indexes);
	
		if (roomId != null)
			ticketData.put(DictKeyRoomId, roomId);
		if (userId != null)
			ticketData.put(DictKeyUserId, userId);
		if (pageId != null)
			ticketData.put(DictKeyPageId, pageId);
		if (deviceNameInNote != null)
			ticketData.put(DictKeyNickname, deviceNameInNote);
		
		return ticketData;
	}
	
	/**
	 * Matches recordings whose closed interval [start, start + duration] contains the date.
	 * Example: start 100 and duration 30 match dates 100 through 130 but not 131. A missing
	 * duration counts as 0, so only the exact start matches. Overlapping recordings are all
	 * returned, in getAllTickets order.
	 */
	public List<Map<String, Object>>
	getTicketDataAt(Date inDate)
	{
		List<String>	ticketList = getAllTickets();
		double	date = TimeUtils.date2unixtime(inDate);
		
		List<Map<String, Object>> ticketDataList = new ArrayList<Map<String, Object>>();
		for (String ticket : ticketList) {
			IModel recordingModel = _mapModel.getPropertyAsModel(ticket);
			double	startDate = recordingModel.getPropertyAsDouble(ModelPropertyStartDate, 0);
			double	duration  = recordingModel.getPropertyAsDouble(ModelPropertyDuration, 0);
			if (startDate <= date && date <= startDate + duration) {
				Map<String, Object> data = makeTicketData(recordingModel, ticket);
				ticketDataList.add(data);
			}
		}
		
		return ticketDataList;
	}
	
	/**
	 * Same inclusive interval test as getTicketDataAt, stopping at the first match.
	 */
	public boolean
	isExistTicketAt(Date inDate)
	{
		List<String>	ticketList = getAllTickets();
		double	date = TimeUtils.date2unixtime(inDate);
		
		boolean	result = false;
		for (String ticket : ticketList) {
			IModel recordingModel = _mapModel.getPropertyAsModel(ticket);
			double	startDate = recordingModel.getPropertyAsDouble(ModelPropertyStartDate, 0);
			double	duration  = recordingModel.getPropertyAsDouble(ModelPropertyDuration, 0);
			if (startDate <= date && date <= startDate + duration) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Picks the smallest start date strictly after the given ticket's. Example: starts A=10, B=20,
	 * C=20, D=30. The next after A is B, since C's equal date does not beat B. The next after B is
	 * D, because C's 20 is not greater than 20. Returns null for an unknown ticket or when nothing
	 * starts later.
	 */
	public String
	getNextTicket(String inTicket)
	{
		String	nextTicket = null;
		IModel recordingModel = _mapModel.getPropertyAsModel(inTicket);
		if (recordingModel == null)
			return null;
		
		double	date = recordingModel.getPropertyAsDouble(ModelPropertyStartDate, 0);
		double	nextDate = Double.MAX_VALUE;
		List<String>	ticketList = getAllTickets();
		for (String ticket : ticketList) {
			IModel model = _mapModel.getPropertyAsModel(ticket);
			double	startDate = model.getPropertyAsDouble(ModelPropertyStartDate, 0);
			if (date < startDate && startDate < nextDate) {
				nextDate = startDate;
				nextTicket = ticket;
			}
		}
		return nextTicket;
	}
	
	/**
	 * Compares end times (start + duration) with the given start and keeps the latest end strictly
	 * before it. Example: A ends at 10 and B ends at 25. A ticket starting at 30 gets B, one
	 * starting at 15 gets A. A recording still running at the given start is never chosen, and
	 * neither is one ending at 0 or earlier, since prevDate starts at 0.
	 */
	public String
	getPrevTicket(String inTicket)
	{
		String	prevTicket = null;
		IModel recordingModel = _mapModel.getPropertyAsModel(inTicket);
		if (recordingModel == null)
			return null;
		
		double	date = recordingModel.getPropertyAsDouble(ModelPropertyStartDate, 0);
		double  prevDate = 0;
		List<String> ticketList = getAllTickets();
		for (String ticket : ticketList) {
			IModel model = _mapModel.getPropertyAsModel(ticket);
			double	startDate = model.getPropertyAsDouble(ModelPropertyStartDate, 0);
			double	duration  = model.getPropertyAsDouble(ModelPropertyDuration, 0);
			if (startDate + duration < date && prevDate < startDate + duration) {
				prevDate = startDate + duration;
				prevTicket = ticket;
			}
		}
		return prevTicket;
	}
	
	/**
	 * The index map must carry its own id under ModelPropertyId. An existing index with the same
	 * id is replaced. A ticket without an indexes dictionary only gets a debug log.
	 */
	public void
	addIndex(String ticket, Map<String, Object> index)
	{
		String indexId = (String)index.get(ModelPropertyId);
		Map<String, Object> indexes = getIndexes(ticket);
		if (indexes == null) {
			CmLog.debug("Voice: ticket %s \u306b\u30a4\u30f3\u30c7\u30c3\u30af\u30b9\u306f\u4ed8\u4e0e\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002", ticket);
			return;
		}
		indexes.put(indexId, index);
		// The whole dictionary is written back so that the change reaches the recording model.
		setIndexes(ticket, indexes);
	}
	
	public void
	removeIndex(String ticket, String indexId)
	{
		Map<String, Object> indexes = getIndexes(ticket);
		if (indexes == null) {
			return;
		}
		indexes.remove(indexId);
		setIndexes(ticket, indexes);
	}
	
	/**
	 * Edits the nested index map in place and then writes the whole dictionary back. An unknown
	 * ticket or index id makes this a no-op.
	 */
	public void
	setIndexTitle(String ticket, String indexId, String title)
	{
		Map<String, Object> indexes = getIndexes(ticket);
		if (indexes == null) {
			return;
		}
		Map<String, Object>	index = getIndex(indexes, indexId);
		if (index == null) {
			return;
		}

		index.put(ModelPropertyTitle, title);
		setIndexes(ticket, indexes);
	}
	
	/**
	 * Stores both bounds on the existing index and writes the dictionary back; an unknown ticket
	 * or index id leaves everything unchanged.
	 */
	public void
	setIndexTime(String ticket, String indexId, double startTime, double endTime)
	{
		Map<String, Object> indexes = getIndexes(ticket);
		if (indexes == null) {
			return;
		}
		Map<String, Object>	index = getIndex(indexes, indexId);
		if (index == null) {
			return;
		}
	
		index.put(ModelPropertyStartTime, startTime);
		index.put(ModelPropertyEndTime, endTime);
		indexes.put(indexId, index);
		setIndexes(ticket, indexes);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object>
	getIndex(Map<String, Object> indexes, String indexId)
	{ return (Map<String, Object>)indexes.get(indexId); }
	
	public Map<String, Object>
	getIndex(String ticket, String indexId)
	{
		Map<String, Object> indexes = getIndexes(ticket);
		if (indexes == null)
			return null;
		return getIndex(indexes, indexId);
	}

	
	/**
	 * Returns the index maps themselves, ordered ascending by their start time, or null when the
	 * ticket has no indexes dictionary. This list is what makeTicketData exposes under
	 * DictKeyIndexes.
	 */
	@SuppressWarnings("unchecked")
	List<Object>
	getSortedIndexes(String ticket)
	{
		Map<String, Object>	indexes = getIndexes(ticket);
		if (indexes == null)
			return null;
		
		ArrayList<Object> sortedIndexList = new ArrayList<Object>(indexes.values());	// Generic unsafe..
		Collections.sort(sortedIndexList, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				Map<String, Object>	lhsData = (Map<String, Object>)lhs;		// Generic unsafe
				Map<String, Object>	rhsData = (Map<String, Object>)rhs;
				
				double	lhsDate = CmUtils.toDouble(lhsData.get(ModelPropertyStartTime));
				double	rhsDate = CmUtils.toDouble(rhsData.get(ModelPropertyStartTime));
	
				if (lhsDate > rhsDate)
					return 1;
				else if (lhsDate < rhsDate)
					return -1;
				return 0;
			}
		});
		
		return sortedIndexList;
	}
	
	/**
	 * Does nothing for an unknown ticket.
	 */
	void
	setIndexes(String ticket, Map<String, Object>indexes)
	{
		IModel recordingModel = _mapModel.getPropertyAsModel(ticket);
		if (recordingModel != null)
			recordingModel.setProperty(ModelPropertyIndexes, indexes);
	}
	
	/**
	 * A null ticket short-circuits to null instead of being used as a property name.
	 */
	IModel
	getModel(String ticket)
	{ 
		return (ticket == null ? null :
				_mapModel.getPropertyAsModel(ticket));
	}
	
	String
	getStringProperty(String ticket, String propName)
	{
		IModel	model = getModel(ticket);
		return (model == null ? null :
			    model.getPropertyAsString(propName));
	}

	int
	getServerType(String ticket)
	{
		IModel	model = getModel(ticket);
		return (model != null ? model.getPropertyAsInt(ModelPropertyServerType, USE_SERVER_NONE) :
			    USE_SERVER_NONE);
	}
	
	void
	setServerType(String ticket, int type)
	{
		IModel	model = getModel(ticket);
		if (model != null)
			model.setProperty(ModelPropertyServerType, type);
	}
	
	public String
	getTitle(String ticket)
	{ return getStringProperty(ticket, ModelPropertyTitle); }
	
	public String
	getMimeType(String ticket)
	{ return getStringProperty(ticket, ModelPropertyMimeType); }
	
	String
	getFileId(String ticket)
	{ return getStringProperty(ticket, ModelPropertyFileId); }
	
	public String
	getUrl(String ticket)
	{ return getStringProperty(ticket, ModelPropertyUrl); }
	
	public String
	getRoomId(String ticket)
	{ return getStringProperty(ticket, ModelPropertyRoomId); }
	
	public String
	getUserId(String ticket)
	{ return getStringProperty(ticket, ModelPropertyUserId); }
	
	public String
	getNickname(String ticket)
	{ return getStringProperty(ticket, ModelPropertyNickname); }
	
	/**
	 * Converts the stored double back through unixtime2datetime. An unknown ticket gives null, and
	 * a missing start date is converted from 0.
	 */
	public	Date
	getStartDate(String ticket)
	{
		Date	result;
		
		IModel	model = getModel(ticket);
		if (model == null)
			result = null;
		else {
			double	startDate = model.getPropertyAsDouble(ModelPropertyStartDate, 0);
			result = TimeUtils.unixtime2datetime(startDate);
		}
		
		return result;
	}
	
	/**
	 * Returns 0 both for an unknown ticket and for a recording without a duration.
	 */
	public double
	getDuration(String ticket)
	{
		IModel	model = getModel(ticket);
		return (model != null ?
			    model.getPropertyAsDouble(ModelPropertyDuration, 0) :
			    0);
	}

	public Map<String, Object>
	getIndexes(String ticket)
	{
	    IModel	model = getModel(ticket);
	    return (model == null ? null :
	            model.getPropertyAsDictionary(ModelPropertyIndexes));
	}
	
	/**
	 * Only a recording that already has a file id is marked as needing a title upload. Marking it
	 * clears _allTitlesUploaded so that the following uploadTitlesIfNeeded call, combined with the
	 * note title, is not skipped.
	 */
	public void
	setTitle(String ticket, String title, NtDocument document)
	{
		IModel	model = getModel(ticket);
		if (model != null)
			model.setProperty(ModelPropertyTitle, title);
			
		// an uploaded recording needs its title uploaded again
		String	fileId = getFileId(ticket);
		if (fileId != null) {
			model.setProperty(ModelPropertyNeedUploadTitle, true);
			_allTitlesUploaded = false;
			
			String noteTitle = document.getDocumentTitle();
			uploadTitlesIfNeeded(noteTitle);
        }
	}
	
	void
	setFileId(String ticket, String fileId)
	{
		IModel	model = getModel(ticket);
		if (model != null)
			model.setProperty(ModelPropertyFileId, fileId);
	}

	void
	deleteFileId(String ticket)
	{
		IModel	model = getModel(ticket);
		if (model != null)
			model.deleteProperty(ModelPropertyFileId);
	}
	
	void
	setUrl(String ticket, String url)
	{
		IModel	model = getModel(ticket);
		if (model != null)
			model.setProperty(ModelPropertyUrl, url);
	}
	
	String
	getCacheFilename(String ticket)
	{
		IModel	model = getModel(ticket);
		return (model == null ? null :
			    model.getPropertyAsString(ModelPropertyCacheFilename));
	}
	
	void
	setCacheFilename(String ticket, String cacheFilename)
	{
		IModel	model = getModel(ticket);
		if (model != null)
			model.setProperty(ModelPropertyCacheFilename, cacheFilename);
	}
    
    /**
     * Inner abstract completion that carries a status holder, so anonymous subclasses such as the
     * one in downloadRecording can record the outcome. Being non-static, it needs an enclosing
     * manager instance.
     */
    public abstract class
    VcDownloadCompletionActionWithStatus implements IVcDownloadCompletionAction
    {
        VC_DOWNLOAD_STATUS  _status;
        
        VcDownloadCompletionActionWithStatus(VC_DOWNLOAD_STATUS	status)
        {
            _status = status;
        }
    }
    
    /**
     * modifiedModel reports whether the lookup wrote a new cache filename into the recording
     * model, which the caller may need to save.
     */
    public interface
    IVcDownloadCompletionAction
    {
        // cacheFile == null -> download fail
        void    onCompletion(File cacheFile, boolean modifiedModel);
    }

    // downloadCompletionAction may be called back within this function, or later when a download finishes.
    // After a download, modifiedModel is false.
	public String
    getCacheFilename(String ticket, IVcDownloadCompletionAction downloadCompletionAction)
    {
        // The return value is non-null only when the file is already cached. Null means failure or
        // a download in progress. In every branch that returns without downloading, the action
        // runs before the method returns. Example: a ticket with a url but no cached file starts a
        // download and returns null, and the action later receives the cache file or null.
        String	cacheFilename = null;
        do {
            if (ticket == null) {
                downloadCompletionAction.onCompletion(null, /*modifiedModel=*/false);
                break;
            }
        
            boolean	modifiedModel = false;
            cacheFilename = getCacheFilename(ticket);
            // Recordings that never had a cache name get one derived from the ticket, and this
            // change to the model is reported through modifiedModel.
            if (cacheFilename == null) {
                cacheFilename = MediaUtil.createCacheFileName(ticket, /*ext=*/".m4a");
                setCacheFilename(ticket, cacheFilename);
                modifiedModel = true;
            }
            
            File	cacheFile = new File(VcUtil.getCacheDir(), cacheFilename);
            if (cacheFile.exists()) {
                downloadCompletionAction.onCompletion(cacheFile, modifiedModel);
                break;
            }
            
            // Without a url there is no server copy to fetch, so the lookup fails with a null
            // file.
            String url = getUrl(ticket);
            if (url == null) {
                downloadCompletionAction.onCompletion(null, modifiedModel);
                cacheFilename = null;
                break;
            }

            downloadRecordingFromServer(url, cacheFilename, /*waiting=*/false, downloadCompletionAction);
            // When download is finished under the downloadRecordingFromServer(), downloadCompletionAction is called back.
            cacheFilename = null;
        } while (false);
        
		return cacheFilename;
	}
	
    // cacheFile == null -> download fail
    void
    downloadRecordingFromServer(final String					url,
                                final String					cacheFilename,
                                boolean							waiting,
                                final IVcDownloadCompletionAction	downloadCompletionAction)
    {
        // Runs when the background download ends. A null download, a missing cache directory or a
        // failed move all report a null file, and a successful move reports the cache file.
        // modifiedModel is always false in this path.
        MediaBgTaskForDownload.IMediaBgTaskForDownloadCompleteAction    completionAction = new MediaBgTaskForDownload.IMediaBgTaskForDownloadCompleteAction()
        {
            @Override
            public void
            action(File	downloadFile)
            {
                do{
                    if (downloadFile == null) {
                        downloadCompletionAction.onCompletion(null, /*modifiedModel=*/false);
                        break;
                    }
                    
                    // move to cache
                    
                    File	cacheDir = VcUtil.getCacheDir();
                    if (cacheDir == null) {
                        downloadCompletionAction.onCompletion(null, /*modifiedModel=*/false);
                        break;
                    }
                    
                    File	cacheFile;
                    try {
                        cacheFile = new File(cacheDir, cacheFilename);
                        // Deleting the old target first means the exists check below can only
                        // succeed if renameTo actually moved the downloaded file into place.
                        cacheFile.delete();
                        downloadFile.renameTo(cacheFile);
                    } catch (Exception e) {
                        CmLog.debug("failed to copy recording file. message:" + e.toString());
                        break;
                    }
                    
                    if (!cacheFile.exists()) {
                        downloadCompletionAction.onCompletion(null, /*modifiedModel=*/false);
                        break;
                    }
                    
                    downloadCompletionAction.onCompletion(cacheFile, /*modifiedModel=*/false);
                } while (false);
            }};
        
        // The caller's waiting flag is passed to the task unchanged, together with a no-op action.
        MediaBgTaskForDownload	bgTask = new MediaBgTaskForDownload(MediaBgTask.IMediaAction.NOP, waiting, completionAction);
        bgTask.setUrl(url);
        bgTask.doInBackground();
    }
    
    public interface
    IVcImportFromServerCompletionAction
    {
        void
        onCompletion(String ticket);
    }

	/**
	 * Downloads with waiting=true and then registers the downloaded file as a new local recording.
	 * The url and record id are stored at once, so uploadRecordings sees the ticket as already
	 * uploaded. The completion receives the ticket on success, or null when the download or the
	 * registration fails, for example for a duplicate ticket.
	 */
	public void
	importRecordingFromServer(final String									url,
	                          final String									recordId,
	                          final String									ticket,
	                          final String									title,
	                          final Date									startDate,
	                          final String									pageId,
	                          final IVcImportFromServerCompletionAction		completion)

	{
	    MediaBgTaskForDownload	bgTask = new MediaBgTaskForDownload(MediaBgTask.IMediaAction.NOP,
	                                                                    /*waiting=*/true,
	                                                                    new MediaBgTaskForDownload.IMediaBgTaskForDownloadCompleteAction()
	        {
	            @Override
	            public void
	            action(File	downloadFile)
	            {
	                do {
	                    if (downloadFile == null) {
	                        completion.onCompletion(null);
	                        break;
	                    }
	                    
	                    // The duration is measured from the downloaded file itself, since none is
	                    // passed in.
	                    double duration = VcUtil.getDuration(downloadFile);
	                    
	                    boolean	result = registerRecording(ticket, downloadFile, title, startDate, duration,
	                                                           /*roomId=*/null, /*userId=*/null, pageId,
	                                                           /*indexes=*/null);
	                    if (!result) {
	                        completion.onCompletion(null);
	                        break;
	                    }
                        
	                    setUrl(ticket, url);
	                    setFileId(ticket, recordId);
	                    setServerType(ticket, USE_MEDIA_SERVER);
	                    
	                    completion.onCompletion(ticket);
	                } while (false);
	            }
	        });
	    
	    bgTask.setUrl(url);
	    bgTask.doInBackground();
	}

	/**
	 * Sums the sizes of cached files that exist for the given tickets. Tickets without a file, or
	 * whose path is not a regular file, add 0.
	 */
	public long
	getFileSizeOfTickets(List<String>	tickets)
	{
		long	fileSizeTotal = 0;
		File cacheDir = VcUtil.getCacheDir();
		
		for (String ticket : tickets) {
			String	cacheFilename = getCacheFilename(ticket);
			// A ticket without a cache filename has no cached file and is skipped.
			if (cacheFilename == null)
				continue;
			File	cacheFile = new File(cacheDir, cacheFilename);
			if (cacheFile.isFile())
				fileSizeTotal += cacheFile.length();
		}
		return fileSizeTotal;
	}
	
	/**
	 * Collects the models of known tickets and skips unknown ones. When nothing matched, the
	 * direction data is destroyed and null is returned, so callers never get an empty add
	 * direction.
	 */
	public VcAddRecordingsDirectionData
	createAddRecordingsDirectionData(List<String>	tickets)
	{
		VcAddRecordingsDirectionData	dirData;
		
		boolean	isAdded = false;
		dirData = VcAddRecordingsDirectionData.newDirectionData(_model.getModelManager());
		for (String ticket : tickets) {
			IModel model = _mapModel.getPropertyAsModel(ticket);
			if (model != null) {
				dirData.addModel(ticket, model);
				isAdded = true;
			}
		}
		
		if (!isAdded) {
			dirData.destroy();
			dirData = null;
		}
		
		return dirData;
	}
	
	/**
	 * Returns null for an empty list; the tickets are stored without checking that they exist.
	 */
	public VcRemoveRecordingsDirectionData
	createRemoveRecordingsDirectionData(List<String>	tickets)
	{
		VcRemoveRecordingsDirectionData	dirData;
		
		if (tickets.isEmpty())
			dirData = null;
		else {
			dirData = VcRemoveRecordingsDirectionData.newDirectionData(_model.getModelManager());
			dirData.setRemoveTickets(tickets);
		}
		
		return dirData;
	}
	
	/**
	 * Adds each model whose ticket is not already present, keeping existing recordings. The
	 * observer is told that the document changed only when forEachModel reports that something was
	 * added.
	 */
	public boolean
	handleAddRecordingsDirection(	VcAddRecordingsDirectionData	dirData,
									final INsDirectionObserver		observer)
	{
		boolean isAdded = dirData.forEachModel(
			new VcAddRecordingsDirectionData.IForEachBlock() {

			@Override
			public boolean
			block(String ticket, IModel model)
			{
				boolean		added;
				if (!_mapModel.hasProperty(ticket)) {
					_mapModel.setProperty(ticket, model);
					added = true;
				} else
					added = false;
				
				return added;
			}});
		
		if (isAdded)
			observer.documentModified();
		return isAdded;
	}
	
  
    
    public interface
    IVcUploadCompletionAction
	{
	    void
	    onCompletion(String ticket);
    }
    
    public void
    uploadRecording(String ticket, NtDocument document, IVcUploadCompletionAction uploadCompletionAction)
    {
        uploadRecordingToMediaServer(ticket, document, uploadCompletionAction);
    }
    
    /**
     * Uploads one cached recording with its combined title, room, drive, nickname and start date.
     * When there is no user info, or no room id together with a user that is not type 4 with a
     * user id, it returns without calling the completion. A missing cache name or file reports
     * null.
     */
    void
    uploadRecordingToMediaServer(String ticket, NtDocument document, final IVcUploadCompletionAction uploadCompletionAction)
    {
        CsDCUserInfoSettings	settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo			userInfo = settings.getUserInfo();
        
        String	driveId = document.getDriveID();
        String  documentTitle = document.getDocumentTitle();
        
        String  roomId = null;
        if (document.isCollabo()) {
            // For collaboration documents, the settings stored under this key are cast to
            // NsCollaboSettings to read the room id.
            NsCollaboSettings	shareSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
            roomId = shareSettings.getRoomId();
        }

        do {
            // Example: with user info present and room id "r1", the upload goes ahead whatever the
            // user type. With no room id, it needs userType 4 and a non-null userId.
            if (userInfo == null || (roomId == null && (userInfo.userType != 4 || userInfo.userId == null)))
                break;

            String  cacheFilename = getCacheFilename(ticket);
            if (cacheFilename == null) {
                uploadCompletionAction.onCompletion(null);
                break;
            }
            
            File    cacheDir = VcUtil.getCacheDir();
            File    cacheFile = new File(cacheDir, cacheFilename);
            if (!cacheFile.exists()) {
                uploadCompletionAction.onCompletion(null);
                break;
            }
                
            MediaBgTaskForUpload.IMediaBgTaskForUploadCompleteAction completionAction = new MediaBgTaskForUpload.IMediaBgTaskForUploadCompleteAction() {
                
                @Override
                public void
                action(int statusCode, String ticket, String recordId, String url) {
                    
                    // Runs before the success test, so the disk-full flag follows every status,
                    // not only failures.
                    checkUploadError(statusCode);
                    
                    do {
                        if (statusCode != 0 ||
                            url == null || url.length() == 0 ||
                            recordId == null || recordId.length() == 0)
                        {
                            uploadCompletionAction.onCompletion(null);
                            // The failure flag is sticky, so it stops the remaining loop in
                            // uploadRecordings and later title uploads.
                            _isFailedToUpload = true;
                            break;
                        }
                        
                        // the document may already be discarded.
                        if (_mapModel.getModelManager() == null) {
                            CmLog.debug("VcRecorgingsManager: target document is already discarded.");
                            uploadCompletionAction.onCompletion(null);
                            break;
                        }
                        
                        // On success the url, file id and server type are stored together; a url
                        // is what later makes uploadRecordings and downloads treat the ticket as
                        // being on the server.
                        setUrl(ticket, url);
                        setFileId(ticket, recordId);
                        setServerType(ticket, USE_MEDIA_SERVER);
                        
                        uploadCompletionAction.onCompletion(ticket);
                    } while (false);
                }};
            
            MediaBgTaskForUpload mediaBgTask = new MediaBgTaskForUpload(MediaBgTask.IMediaAction.NOP, completionAction);
            
            String	title = getTitle(ticket);
            Date	startDate = getStartDate(ticket);
            String	nickname = getNickname(ticket);
            // Recordings stored without a nickname fall back to the current user or device name at
            // upload time.
            if (nickname == null)
                nickname = makeRecorderName();
            
            mediaBgTask.setShareFile(cacheFile.getPath());
            mediaBgTask.setTicket(ticket);
            mediaBgTask.setTitle(titleOnMediaServer(title, documentTitle));
            mediaBgTask.setRoomId(roomId);
            mediaBgTask.setDriveId(driveId);
            mediaBgTask.setNickname(nickname);
            mediaBgTask.setDate(startDate);
            
            mediaBgTask.doInBackground();
        } while (false);
    }
	
    /**
     * Joins the recording title and the note title with one tab, after turning any tabs inside
     * them into spaces so that the separator stays unique. Example: "Memo\t1" and "Note" become
     * "Memo 1\tNote".
     */
    static private String
    titleOnMediaServer(String title, String noteTitle)
    {
        String	titleOnMediaServer = String.format("%s\t%s",
                                                       title.replace('\t', ' '), noteTitle.replace('\t', ' '));
        return titleOnMediaServer;
    }
    
    /**
     * Status 0 clears the disk-full flag and 822 sets it; any other status leaves it unchanged.
     */
    void
    checkUploadError(int statusCode)
    {
		switch (statusCode) {
        case 0:
            _isDiskFull = false;
            break;
            
        case 822:             // no more capacity
			if (!_isDiskFull)
				_isDiskFull = true;
        }
    }
    
    // wait : true....This function does not return until uploading is finished.
    //        false....Return without waiting.
    public void
    uploadRecordings(NtDocument document, boolean wait, IVcUploadCompletionAction uploadCompletionAction)
    {
        // Nothing is started when everything is known to be uploaded, a user-info refresh is in
        // progress, or an earlier upload failed.
        if (_allUploaded || _isUpdatingUserInfo || _isFailedToUpload)
            return;

		MediaUtil.waitOperationQueue();		// wait for queued media operations
        
        boolean uploadingOrDeletingInProcess = false;
        File	cacheDir = VcUtil.getCacheDir();
        boolean	isCollabo = document.isCollabo();
        // User info is refreshed only for private notes, or for shared notes when this device is
        // the share owner.
        boolean	checkUserInfo = (!isCollabo || NsCollaboCommand.isShareNoteOwner());
        List<String> ticketList = getAllTickets();
	
        // Only tickets without a url whose cache file exists are uploaded; each one is handed to
        // uploadRecording in turn.
        for (String ticket : ticketList) {
            String url = getUrl(ticket);
            if (url != null) {
                // already uploaded
                continue;
            }
            
            String cacheFilename = getCacheFilename(ticket);
            File cacheFile = new File(cacheDir, cacheFilename);
            if (!cacheFile.exists()) {
                // file is not in cache dir, so we can't upload it
                continue;
            }
                
            // The refresh happens once, before the first upload of this pass; if it fails, the
            // whole pass stops.
            if (checkUserInfo && !uploadingOrDeletingInProcess) {
                if (!updateUserInfo()) 		// refresh the user info before the first upload
                    return;
            }
            
            uploadRecording(ticket, document, uploadCompletionAction);

            // Checked after each start, because a completion or an earlier refresh may already
            // have set the failure flag.
            if (_isFailedToUpload)      // no more uploading
                return;

            uploadingOrDeletingInProcess = true;
            continue;
        }
        
        // With wait set, blocks until the queued uploads have run; without uploads there is
        // nothing to wait for.
        if (uploadingOrDeletingInProcess && wait)
            MediaUtil.waitOperationQueue();
        // The flag is set only when the pass started nothing. If uploads were started it stays
        // false, so a later call checks again and skips tickets whose url has been set by then.
        if (!uploadingOrDeletingInProcess)
            _allUploaded = true;
    }
    
    /**
     * Blocks the calling thread until the user-info request answers. The request runs on the
     * AsyncTask thread pool, and the ManualResetEvent is set by its callback. The result also
     * reflects an earlier failure, because it reads the sticky _isFailedToUpload flag; result
     * itself stays true.
     */
    boolean
    updateUserInfo()
    {
        boolean result = true;
        
        _isUpdatingUserInfo = true;
        final ManualResetEvent	wait = new ManualResetEvent(false);
        
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
        @Override
        protected Void
        doInBackground(Void... arg0)
        {
        	CabinetUserManager manager = new CabinetUserManager();
        	Activity	activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        	// The current activity is passed so that the refresh can interact with the user when
        	// the auto-login mode asks for it.
        	manager.UpdateUserInfoCacheAsync(
        		new ICsCloudServiceExecutorCallBack() {
            		public void callBack(CsResponseBaseAbstract obj) {
                		// A null response or a non-zero error code counts as failure. The event is
                		// set in both cases so that waitOne returns either way.
                		if (obj == null || obj.errorCode != 0) {
			            	_isFailedToUpload = true;
                    	}
                		wait.set();
                }},
            	CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,
            	activity);
        	
            return null;
        }};

    	CmTaskManager taskManager = CmTaskManager.getInstance();
    	// The wait screen is suppressed while blocking and restored in finally, even when starting
    	// the task or waiting throws.
    	taskManager.suppressWaitScreen(true);
    	try {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    		wait.waitOne();
    	} catch (Exception e) {
    		_isFailedToUpload = true;
    	} finally {
    		taskManager.suppressWaitScreen(false);
    	}
    	
    	_isUpdatingUserInfo = false;
    	
    	return _isFailedToUpload ? false : result;
    }
    
    /**
     * For each ticket, assigns a cache name if it lacks one, skips cached or url-less tickets, and
     * starts a non-waiting download for the rest. onlyOne stops after the first download is
     * started. The return value, and _allDownloaded inverted, reflect only whether cache names
     * were written, not whether downloads succeeded. All downloads share one status holder, so the
     * last completion decides its value.
     */
    public boolean
    downloadAllRecordingsIfNeeded(boolean waiting, boolean onlyOne, VC_DOWNLOAD_STATUS status)
    {
        File cacheDir = VcUtil.getCacheDir();
        
        List<String> ticketList = _mapModel.getAllPropertyNames();
        boolean	modifiedModel = false;
        for (String ticket : ticketList) {
            
            if (ModelProperty.isPreloadProperty(ticket))
                continue;
            
            String cacheFilename = getCacheFilename(ticket);
            if (cacheFilename == null) {
                cacheFilename = MediaUtil.createCacheFileName(ticket, /*ext=*/".m4a");
                // A ticket for which no cache name can be made is skipped without touching the
                // model.
                if (cacheFilename == null)
                    continue;

                setCacheFilename(ticket, cacheFilename);
                modifiedModel = true;
            }
                
            File    cacheFile = new File(cacheDir, cacheFilename);
            if (cacheFile.exists())
                continue;
            
            String url = getUrl(ticket);
            if (url == null) {
                // no server url, so we can't download from server
                continue;
            }
            
            // Downloads are queued without waiting; the single optional wait happens after the
            // loop.
            downloadRecording(url, cacheFilename, /*waiting=*/false, status);
            
            if (onlyOne)
                break;
        }
        
        if (waiting)
            MediaUtil.waitOperationQueue();
 
        if (!modifiedModel) 
            _allDownloaded = true;
        else
            _allDownloaded = false;
        
        return modifiedModel;
    }

    /**
     * Wraps the shared download with a completion that maps a non-null file to SUCCESS and a null
     * file to FAILED. A null status holder is allowed and simply receives nothing.
     */
    void
    downloadRecording(	final String              url,
						final String              cacheFilename,
						boolean                   waiting,
						final VC_DOWNLOAD_STATUS  status)
    {
    	downloadRecordingFromServer(url, cacheFilename, waiting, new VcDownloadCompletionActionWithStatus(status) {
    		
            @Override
            public void	    onCompletion(File 	cacheFile, boolean	modifiedModel)
            {
                if (_status != null) {
                    if (cacheFile != null)
                        _status._status = VcRecordingsManager.VC_DOWNLOAD_SUCCESS;
                    else
                        _status._status = VcRecordingsManager.VC_DOWNLOAD_FAILED;
                }
            }
        });
    }
	
    public interface IVcUploadTitlesCompletionAction
    {
    	void	onCompletion(boolean modifiedModels);
    }
    
    public void
    uploadTitlesIfNeeded(String noteTitle)
    {
        // Non-enforced form: only recordings flagged as needing a title are sent, and nothing is
        // reported back.
        uploadTitlesIfNeeded(noteTitle, /*enforce=*/false, MediaBgTask.IMediaAction.NOP, null);
    }

    /**
     * Sends combined titles for uploaded recordings: all of them when enforce is set, otherwise
     * only those flagged as needing an upload. It returns false when skipped by the flags, by user
     * state or by missing network, or after a failed refresh. Otherwise it returns true unless a
     * failure was recorded, including the case where nothing needed sending, which also sets
     * _allTitlesUploaded.
     */
    boolean
    uploadTitlesIfNeeded(final String							noteTitle,
                         final boolean							enforce,
                         final MediaBgTask.IMediaAction			afterAction,
                         final IVcUploadTitlesCompletionAction	completionAction)
    { 
        if (_allTitlesUploaded)
        	return false;
        
        if (_isUpdatingUserInfo)
            return false;
        
        if (_isFailedToUpload)
            return false;
        
        CsDCUserInfoSettings	settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo			userInfo = settings.getUserInfo();
        
        boolean result;
        do {
            // Title upload needs a signed-in user of type 4 with a user id. Like
            // uploadRecordingToMediaServer, a missing userInfo counts as not signed in.
            if (userInfo == null || !(userInfo.userType == 4 && userInfo.userId != null)) {
                result = false;
                break;
            }
            
            if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
                result = false;
                break;
            }
            
            // The names are captured once, so the completion walks the same set of tickets the
            // request was built from.
            final List<String> 	allPropNames = _mapModel.getAllPropertyNames();
            final MediaBgTaskForSetMediaTitle	bgTask = new MediaBgTaskForSetMediaTitle(
                afterAction,
                new MediaBgTaskForSetMediaTitle.IMediaBgTaskForSetMediaTitleCompleteAction() {
                
                @Override
                public void
                action(int statusCode, List<String> completedRecordIds)
                {
                    do {
                        // A non-zero status marks the failure flag, and the completion action is
                        // then not called.
                        if (statusCode != 0) {
                            _isFailedToUpload = true;
                            break;
                        }

                        boolean	modifiedModels = false;
                        for (String ticket : allPropNames) {
                            if (ModelProperty.isPreloadProperty(ticket))
                                continue;
                            
                            IModel	model = (IModel)_mapModel.getPropertyAsObject(ticket);
                            if (model == null)
                                continue;
                            
                            // Recordings without a file id were never uploaded and take no part in
                            // the title upload.
                            String recordId = model.getPropertyAsString(ModelPropertyFileId);
                            if (recordId == null) {
                                continue;
                            }
                            
                            boolean completed = false;
                            for (String completedrecordId : completedRecordIds) {
                                if (!recordId.equals(completedrecordId))
                                    continue;
                                
                                // A confirmed record loses its pending flag, and the change is
                                // reported so that the caller can save the document.
                                if (model.hasProperty(ModelPropertyNeedUploadTitle)) {
                                    model.deleteProperty(ModelPropertyNeedUploadTitle);
                                    modifiedModels = true;
                                }
                                completed = true;
                                break;
                            }
                            
                            // With enforce, each uploaded record missing from the confirmed list
                            // is flagged, so a later non-enforced pass retries it.
                            if (enforce && !completed)
                                model.setProperty(ModelPropertyNeedUploadTitle, true);
                        }

                        if (completionAction != null)
                        	completionAction.onCompletion(modifiedModels);
			        } while (false);
                }});

            for (String ticket : allPropNames) {
                if (ModelProperty.isPreloadProperty(ticket))
                    continue;
  
        		IModel	model = (IModel)_mapModel.getPropertyAsObject(ticket);
            	if (model == null)
                	continue;
                
                String recordId = model.getPropertyAsString(ModelPropertyFileId);
                if (recordId == null)
                    continue;
                
            	if (!enforce) {
           			boolean needTitleUpdate = model.getPropertyAsBool(ModelPropertyNeedUploadTitle, /*defValue=*/false);
            		if (!needTitleUpdate)
                		continue;
            	}
                
           		String	title = model.getPropertyAsString(ModelPropertyTitle);
                String  titleOnServer = titleOnMediaServer(title, noteTitle);

                bgTask.setTitle(recordId, titleOnServer);
            }
                
            // Nothing to send means every title is considered uploaded, and no user-info refresh
            // or task is started.
            if (bgTask.getCount() == 0) {
            	_allTitlesUploaded = true;
                result = !_isFailedToUpload;
                break;
            }
                
           	// User info is refreshed right before the request; a failed refresh marks the sticky
           	// failure flag.
           	if (!updateUserInfo()) {
           		_isFailedToUpload = true;
           		result = false;
                break;
            }
                
            bgTask.doInBackground();
            
            result = !_isFailedToUpload;
        } while (false);
        
        return result;
    }

    /**
     * Builds a temporary manager over the editor's root model, which may add an empty recordings
     * map and convert unknown properties before the titles are sent.
     */
    public static boolean
    uploadTitlesForNoteTitle(String noteTitle, IDmDocumentEditor documentEditor)
    {
    	IModelManager	modelManager = documentEditor.getModelManager();
    	IModel	rootModel = modelManager.getRootModel();
    	
    	VcRecordingsManager recordingsManager = new VcRecordingsManager(rootModel, NtEditorWindowController.EditOperation.Edit);
    	return recordingsManager.uploadTitlesForNoteTitle(noteTitle);
    }
    
    public boolean
    uploadTitlesForNoteTitle(String noteTitle)
    {
    	// Flag is a mutable box because the anonymous callbacks can only capture effectively final
    	// locals.
    	class Flag
    	{
    		public	boolean	value;
    		public	Flag(boolean initValue) { value = initValue; }
    	}
    	
    	
        final Flag	modifiedModels = new Flag(/*modifiedModels=*/false);
        // Cleared so that the guard in uploadTitlesIfNeeded does not skip this forced pass.
        _allTitlesUploaded = false;
        
        MediaBgTask.IMediaAction	afterAction = new MediaBgTask.IMediaAction()
        {
            @Override
            public void
            action(boolean	isCancelled)
            {
                // A cancelled task leaves titles unsent, so every uploaded recording is flagged
                // for a later retry.
                if (isCancelled)
                    modifiedModels.value = reserveUploadAllTitles();
            }
        };
        
        IVcUploadTitlesCompletionAction	completionAction = new IVcUploadTitlesCompletionAction() {
        	@Override
        	public void onCompletion(boolean _modifiedModels) { modifiedModels.value = _modifiedModels; }
        	};
        
		// always upload all titles
        boolean uploadTitles = uploadTitlesIfNeeded(noteTitle, /*enforce=*/true, afterAction, completionAction);
        // When the upload could not be started, the titles are reserved instead so that they are
        // not lost.
        if (!uploadTitles)
            modifiedModels.value = reserveUploadAllTitles();
        
        // Waits for the queued title task, so that the completion has set the flag before it is
        // read.
        MediaUtil.waitOperationQueue();
        
        return modifiedModels.value;
    }
    
    /**
     * Flags every uploaded recording, i.e. one with a file id, as needing a title upload. Only
     * recordings without the property are changed, and the return value says whether any were. A
     * property that is already present, whatever its value, is left as it is.
     */
    boolean
    reserveUploadAllTitles()
    {
        
        boolean modifiedModels = false;
        List<String> allPropNames = _mapModel.getAllPropertyNames();

        for (String ticket : allPropNames) {
            if (ModelProperty.isPreloadProperty(ticket))
                continue;
            
            IModel	model = (IModel)_mapModel.getPropertyAsObject(ticket);
            if (model == null)
                continue;
            
            String recordId = model.getPropertyAsString(ModelPropertyFileId);
            if (recordId == null)       // this recording is not uploaded yet
                continue;
            
            if (!model.hasProperty(ModelPropertyNeedUploadTitle)) {
                model.setProperty(ModelPropertyNeedUploadTitle, true);
                modifiedModels = true;
            }
        }
        
        return modifiedModels;
    }
    
	/**
	 * Opens the document for quick editing and deletes its recordings' cache files. It saves only
	 * when recording models were removed; otherwise it discards, since the document itself was not
	 * meant to change. An editor that fails to open ends the call quietly.
	 */
	public static void
	deleteRecordingsForDocumentId(String documentId, boolean removeRecordingModel)
	{
		DmDocumentManager	documentManager = DmDocumentManager.getInstance();
		IDmDocumentEditor	documentEditor;
		try {
			documentEditor = documentManager.openEditorForQuickEdit(documentId);
			if (documentEditor == null)
				return;
		} catch (Exception e) {
			CmLog.debug("failed to open document. message:" + e);
			return;
		}
		
		deleteRecordingsForDocumentEditor(documentEditor, removeRecordingModel);
		
        DmDocumentManagerCloseMode	closeMode = DmDocumentManagerCloseMode.Discard;
        if (removeRecordingModel)
            closeMode = DmDocumentManagerCloseMode.Save;
        
        documentEditor.closeInMode(closeMode);
	}
	
	/**
	 * Returns before constructing a manager when there is no recordings map, so no map is added.
	 * For each ticket, it deletes the cache file and, when removeRecordingModel is set, the voice
	 * tag instances linked to the ticket and the recording itself. The tag manager is closed in
	 * finally, even if a step throws.
	 */
	public static void
	deleteRecordingsForDocumentEditor(IDmDocumentEditor documentEditor, boolean removeRecordingModel)
	{
		if (documentEditor == null)
			return;
		
		IModelManager modelManager = documentEditor.getModelManager();
		IModel rootModel = modelManager.getRootModel();
		
		IModel mapModel = rootModel.getPropertyAsModel(ModelPropertyRecordings);
		if (mapModel == null)
			return;
		
		VcRecordingsManager	recordingsManager = new VcRecordingsManager(rootModel, NtEditorWindowController.EditOperation.Edit);
	
		CtDocTagManager	docTagManager = null;
		List<CtTagInstance>	voiceTagInstances = null;
		 
		try {
			if (removeRecordingModel) {
                // The tag manager and voice tags are only needed when recordings are removed, so
                // plain cache cleanup does not open them.
                docTagManager = CtFactory.instance().createDocTagManager(rootModel, documentEditor.getDocumentID());
                voiceTagInstances = VcUtil.getVoiceTagInstances(docTagManager);
            }
			
			List<String> propNames = mapModel.getAllPropertyNames();
			for (String ticket : propNames) {
				if (ModelProperty.isPreloadProperty(ticket))
					continue;
				
				IModel recordingModel = mapModel.getPropertyAsModel(ticket);
				if (recordingModel == null)
					continue;
				deleteRecordingCacheFile(recordingModel);
				
				if (removeRecordingModel) {
					if (docTagManager != null &&
					    voiceTagInstances != null && voiceTagInstances.size() > 0) {
					    List<CtTagInstance>	tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);
                        for (CtTagInstance tagInstance : tagInstances)
						    docTagManager.removeTagInstance(tagInstance, /*itemUuid=*/null);
					}
					// removeRecording deletes the cache file again, which at this point finds
					// nothing to remove.
					recordingsManager.removeRecording(ticket);
				}
			}
		} finally {
			if (docTagManager != null)
				docTagManager.close();
		}
	}	
		
	/**
	 * Only recordings with a file id lose their cache file; in this class the file id is set
	 * together with a url, so the audio can be downloaded again. Local-only recordings keep their
	 * files.
	 */
	static void
	deleteRecordingCacheFile(IModel recordingModel)
	{
		String	fileId = recordingModel.getPropertyAsString(ModelPropertyFileId);
		if (fileId != null) {
			String	cacheFilename = recordingModel.getPropertyAsString(ModelPropertyCacheFilename);
			if (cacheFilename != null) {
				File	cacheDir = VcUtil.getCacheDir();
				deleteCacheFile(cacheDir, cacheFilename);
			}
		}
	}
	
	/**
	 * Constructs a manager to answer the query, so a root model without a recordings map gets an
	 * empty one added.
	 */
	public static boolean
	hasRecordings(IModel rootModel)
	{
		VcRecordingsManager	recordingsManager = new VcRecordingsManager(rootModel, NtEditorWindowController.EditOperation.Edit);
		return recordingsManager.hasTicket();
	}
	
	/**
	 * Returns false only when an exception is thrown; a File.delete that returns false still
	 * yields true.
	 */
	static boolean
    deleteCacheFile(File cacheDir, String cacheFilename)
    {
	    boolean result = true;
	    
	    try {
	    	File	cacheFile = new File(cacheDir, cacheFilename);
	    	if (cacheFile.exists())
	    		cacheFile.delete();
	    } catch (Exception e) {
            CmLog.debug("failed to delete cache file. message:" + e);
            result = false;
        }
	    
	    return result;
    }

	/**
	 * Model class names and versions for the record and map models; the map is stored in the root
	 * under the same name as its class.
	 */
	static final String	ModelClassRecording		= "recording";
	static final int	ModelVersionRecording	= 1;
	
	static final String	ModelClassRecordingMap	= "recordings";
	static final int	ModelVersionRecordingMap	= 1;
	static final String	ModelPropertyRecordings	= "recordings";
	
	/**
	 * Dictionary key holding attributes that were not mapped when the data was imported; the
	 * constructor promotes the known ones.
	 */
	static final String	UNKNOWN_PROPERTIES			= "$unknownProperties";
	
	/**
	 * Property keys of a recording model; several are reused as the keys of the ticket data
	 * dictionaries below.
	 */
	static final String	ModelPropertyTitle			= "$title";
	static final String	ModelPropertyMimeType		= "$mimeType";
	static final String	ModelPropertyCacheFilename	= "$cacheFilename";
	static final String	ModelPropertyStartDate		= "$startDate";
	static final String	ModelPropertyDuration		= "$duration";
	static final String	ModelPropertyTicketType		= "$ticketType";
	static final String	ModelPropertyUrl			= "$url";
	static final String	ModelPropertyFileId			= "$fileId";
	static final String	ModelPropertyServerType		= "$serverType";
	static final String	ModelPropertyRoomId			= "$roomId";
	static final String	ModelPropertyUserId			= "$userId";
	static final String	ModelPropertyNickname		= "$nickname";
	static final String	ModelPropertyNeedUploadTitle	= "$needUploadTitle";
	static final String	ModelPropertyPageId			= "$pageId";
	static final String	ModelPropertyIndexes		= "$indexes";
	
	/**
	 * Keys inside each index map; the three unknown-typed names are accepted by
	 * convertUnknownIndexProperty.
	 */
	static final String	ModelPropertyId				= "$id";
	static final String	ModelPropertyStartTime		= "$startTime";
	static final String	ModelPropertyEndTime		= "$endTime";
	static final String	UnknownStringProperty		= "unknownStringProperty";
	static final String	UnknownIntegerProperty		= "unknownIntegerProperty";
	static final String	UnknownDoubleProperty		= "unknownDoubleProperty";
	
	/**
	 * Ticket data dictionaries reuse the model property names as keys, except for the ticket key
	 * itself.
	 */
	static final String	DictKeyTicket			= "$ticket";
	static final String	DictKeyTitle				= ModelPropertyTitle;
	static final String	DictKeyStartDate			= ModelPropertyStartDate;		// real start date
	static final String	DictKeyDuration			= ModelPropertyDuration;		// second
	
	static final String DictKeyRoomId			= ModelPropertyRoomId;
	static final String DictKeyUserId			= ModelPropertyUserId;
	static final String	DictKeyNickname			= ModelPropertyNickname;
	
	static final String	DictKeyPageId			= ModelPropertyPageId;
	
	static final String	DictKeyIndexes			= ModelPropertyIndexes;
}
