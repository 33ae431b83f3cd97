/*
 * Keeps a model's binary attachments in a child "attachments" model keyed by a content-hash
 * ticket, caches decoded bitmaps for them, and shares them with peers through a direction manager.
 * registerAttachment and importAttachments both derive the ticket from the blob bytes, so
 * identical content shares one entry. importAttachments also returns a ticket table that the
 * static replaceTicket helpers apply to other models. getBitmapAttachment fills a
 * reference-counted cache whose entries drop themselves when their bitmap is released, and paired
 * lockBitmaps/unlockBitmaps calls keep newly created bitmaps alive. Sending shares needs
 * makeDirectableWithDirectionManager first, and received shares add only tickets not already
 * present.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.ISharedResource;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttachmentsManager implements INsDirectionHandler {
//--------------------------------------------------------------------------------------------------------------------
//############################################################################
//##  Inner classes
//############################################################################
	private interface IForeachAttachmentModelDelegate {
		public void action(String ticket, IModel model);
	}
	/**
	 * OWNER_ATTACHMENTS names the child model on the owner; the "$" keys are properties of each
	 * attachment model.
	 */
	public class ModelDef {
		static final public String OWNER_ATTACHMENTS = "attachments";

		static final public String BLOB = "$blob";
		static final public String MIMETYPE = "$mimetype";
		/**
		 * Alternate mimetype key, read by getMimeTypeFromModel only when MIMETYPE is absent;
		 * registerAttachment never writes it.
		 */
		static final public String MIMETYPE_TYPO = "$mimeType";
		static final public String FILENAME = "$filename";
	}
	/**
	 * Cache entry wrapping one decoded bitmap. It counts its own references separately from the
	 * bitmap's, and it listens for the bitmap's release so that the cache forgets the ticket
	 * stored in clientData.
	 */
	private class BitmapExEntry implements ISharedResource, BitmapEx.IOnReleased {
		int _ref = 0;
		BitmapEx _bmp = null;
		
		public BitmapExEntry(BitmapEx bmp, String ticket) {
			_bmp = bmp;
			// With this entry as the listener, disposing the bitmap calls onReleased, which
			// removes the ticket from the cache.
			bmp.setOnReleasedListener(this);
			bmp.clientData = ticket;
		}
		public BitmapEx getBitmapEx() { return _bmp; }
//----------------------------------------------------------------------------
//  ISharedResource
//----------------------------------------------------------------------------
	    @Override
	    public void addRef() {
	        _ref++;
	    }
	    @Override
	    public void release() {
	        // The entry is disposed once its count reaches zero or below; dispose only detaches
	        // from the bitmap and does not release the bitmap itself.
	        if (--_ref <= 0) {
	            dispose();
	        }
	    }
//----------------------------------------------------------------------------
	    private void dispose() {
	        if (_bmp != null) {
	        	// Detaching the listener keeps a later release of the bitmap from calling
	        	// removeCache for an entry that is already gone.
	        	_bmp.setOnReleasedListener(null);
	            _bmp = null;
	        }
	    }
//----------------------------------------------------------------------------
//  IOnReleased
//----------------------------------------------------------------------------
		@Override
		public void onReleased(BitmapEx bmp) {	// called just before bmp image is disposed
			if (bmp != null) {
				assert(bmp == _bmp);
				// removeCache releases this entry. When the reference from setCache is the only
				// one left, the count drops to 0 and dispose clears _bmp, which the following
				// assert checks.
				removeCache(bmp.clientData);
				assert(_bmp == null);
			}
		}
	}
	
//############################################################################
//##  Constants
//############################################################################
//##======================================================================
//##  Constants - Version
//##======================================================================
	static final int MMJDF_MODELPROPVALUE_ATTACHMENTSSHAREDIRECTION_VERSION_LATEST = 1;

    /**
     * Version stamped on the "attachments" container and on each attachment model when they are
     * created here.
     */
    public static final int VERSION_ATTACHMENTS	= 1;
    public static final int VERSION_ATTACHMENT  = 1;
//##======================================================================
//##  Constants - Model Type
//##======================================================================
    static final String MMJDF_MODELTYPE_ATTACHMENTSSHAREDIRECTION = "attachsharedirection";
//##======================================================================
//##  Constants - Model Property
//##======================================================================
    static final String MMJDF_MODELPROP_ATTACHMENTSSHAREDIRECTION_TABLE = "t";
//##======================================================================
//##  Constants - Others
//##======================================================================
    public static final int MMJNT_IMAGE_SIZE_SHORT_SIDE = 540;
    /**
     * Bounds passed by createBitmap to ImageUtils.createBitmapExFromBlob: 540/720 normally, or
     * 1080/1440 when isHighResolution is true.
     */
    public static final int MMJNT_IMAGE_SIZE_LONG_SIDE = 720;
    public static final int MMJNT_IMAGE_SIZE_SHORT_SIDE_HD = 1080;
    public static final int MMJNT_IMAGE_SIZE_LONG_SIDE_HD = 1440;

    public static final String MODELTYPE_ATTACHMENTS	= "attachments";
    public static final String MODELTYPE_ATTACHMENT		= "attachment";

    /**
     * Reads the "GenerateHDImage" user default, which is true when the setting is absent.
     * createBitmap checks it on every decode, so a change affects only bitmaps decoded afterwards;
     * cache hits keep their size.
     */
    static public boolean isHighResolution() {
        return NtUserDefaults.getInstance().getBoolValue("GenerateHDImage", true);
    }
    static public int getBitmapShortSideSize(boolean hd) {
        return hd ? MMJNT_IMAGE_SIZE_SHORT_SIDE_HD : MMJNT_IMAGE_SIZE_SHORT_SIDE;
    }
    static public int getBitmapLongSideSize(boolean hd) {
        return hd ? MMJNT_IMAGE_SIZE_LONG_SIDE_HD : MMJNT_IMAGE_SIZE_LONG_SIDE;
    }

//############################################################################
//##  Variables
//############################################################################
	private IModel _model;
	/**
	 * Its property names are tickets and its values are attachment models; names starting with '!'
	 * are excluded by getAllTickets and removeUnusedAttachments.
	 */
	private IModel _mapModel;	// should be IModel "attachments"

	/**
	 * Maps tickets to cache entries. setCache creates it lazily and destroy sets it to null; each
	 * stored entry holds one reference taken in setCache.
	 */
	private Map<String, ISharedResource> _cache;
	/**
	 * Nesting depth of lockBitmaps; _lockedBitmaps is non-null from the first lock until the count
	 * returns to zero.
	 */
	private int _bmpLock = 0;
	private List<BitmapEx> _lockedBitmaps;
	/**
	 * Set only between makeDirectableWithDirectionManager and unmakeDirectable;
	 * sendSharingDirectionOfTickets throws while it is null.
	 */
	NsDirectionManager m_directionManager;
    String m_directionHandlerID;

//############################################################################
//##  Constructor
//############################################################################
	public AttachmentsManager(IModel model) {
		_model = model;
		// Reuses the owner's existing attachments container, or creates, versions and attaches a
		// new one, so entries are stored on the owner model.
		_mapModel = _model.getPropertyAsModel(ModelDef.OWNER_ATTACHMENTS);
		if (_mapModel == null) {
			_mapModel = _model.getModelManager().newModel(MODELTYPE_ATTACHMENTS);
			_mapModel.setVersion(VERSION_ATTACHMENTS);
			_model.setProperty(ModelDef.OWNER_ATTACHMENTS, _mapModel);
		}
		
		m_directionManager = null;
	    m_directionHandlerID = null;
	}
	public void destroy() {
		if (_cache != null) {
			final Map<String, ISharedResource> work = _cache;
			// Because _cache is already null, any removeCache reached from these releases returns
			// at once instead of changing the map being iterated.
			_cache = null;	// to avoid removeCache called
			for (final ISharedResource data: work.values()) {
				data.release();
			}
			work.clear();
		}
		
		// Also unregisters from any direction manager, so destroy is the single teardown call.
		unmakeDirectable();
	}
	/**
	 * The same bytes always give the same ticket, which lets registerAttachment and
	 * importAttachments reuse an existing entry. A capacity of 73 holds 32 MD5 hex characters, the
	 * '+' and 40 SHA1 hex characters.
	 */
	private String _makeTicket(final Blob blob) {
		// MD5 hex + '+' + SHA1 hex
		final StringBuilder sb = new StringBuilder(73);
		HashGenerator.createHashString(blob.getData(), HashGenerator.Algorithm.MD5, sb);
		sb.append('+');
		HashGenerator.createHashString(blob.getData(), HashGenerator.Algorithm.SHA1, sb);
		return sb.toString();
	}
//############################################################################
//##  Attachments IModel manipulation
//############################################################################
    public String registerAttachment(final Blob blob, final String mimetype, final String filename) {
        final String ticket = _makeTicket(blob);
        IModel img = _mapModel.getPropertyAsModel(ticket);
        // Only new content creates a model; registering bytes that are already stored keeps the
        // stored mimetype and filename and ignores the arguments.
        if (img == null) {
            img = _model.getModelManager().newModel(MODELTYPE_ATTACHMENT);
            img.setVersion(VERSION_ATTACHMENT);
            img.setProperty(ModelDef.BLOB, blob);
            if (mimetype != null) img.setProperty(ModelDef.MIMETYPE, mimetype);
            if (filename != null) img.setProperty(ModelDef.FILENAME, filename);
        }
        // Runs for new and existing models alike, storing the same pair again when the ticket was
        // already present.
        _mapModel.setProperty(ticket, img);
        return ticket;
    }
    public void purgeAttachment(final String ticket) {
        final IModel img = _mapModel.getPropertyAsModel(ticket);
    	// Frees only the model's in-memory data; the ticket stays registered.
    	if (img != null)
    		img.purgeMemory(true);
    }
    /**
     * Deletes each ticket missing from usedTickets. For example, map {A, B, !x} with usedTickets
     * {A} leaves {A, !x}, because names starting with '!' are never deleted.
     */
    public void removeUnusedAttachments(final HashSet<String> usedTickets) {
        final List<String> srcs = _mapModel.getAllPropertyNames();
        final int max = srcs.size();
        for (int ix = 0; ix < max; ++ix) {
            final String ticket = srcs.get(ix);
            if (ticket.charAt(0) != '!' && usedTickets.contains(ticket) == false) {
            	_mapModel.deleteProperty(ticket);
            }
        }
    }
    public List<String> getAllTickets() {
        final List<String> srcs = _mapModel.getAllPropertyNames();
        final List<String> rslt = new ArrayList<String>(srcs.size());
        for (String ticket: srcs) {
            if (ticket.charAt(0) != '!')
                rslt.add(ticket);
        }
        return rslt;
    }
    /**
     * Returns null for an unknown ticket or for an attachment that has no blob.
     */
    public Blob getAttachment(String ticket) {
        Blob rslt = null;
        IModel img = _mapModel.getPropertyAsModel(ticket);
        if (img != null) {
            rslt = img.getPropertyAsBlob(ModelDef.BLOB);
        }
        return rslt;
    }
    public String getMimetype(String ticket) {
        final IModel img = _mapModel.getPropertyAsModel(ticket);
        return img != null ? getMimeTypeFromModel(img) : null;
    }
    public String getFilename(String ticket) {
        final IModel img = _mapModel.getPropertyAsModel(ticket);
        return img != null ? img.getPropertyAsString(ModelDef.FILENAME) : null;
    }
	/**
	 * A hit adds a reference to the entry, so the entry's count rises on each successful lookup; a
	 * miss or a destroyed cache returns null.
	 */
	public ISharedResource getCache(String ticket) {
		ISharedResource rsrc;
		if (_cache == null)
			rsrc = null;
		else {
			rsrc = _cache.get(ticket);
			if (rsrc != null)
				rsrc.addRef();
		}
		return rsrc;
	}
	/**
	 * Replacing a ticket first releases and removes the old entry, then the new entry gains the
	 * cache's reference; passing null only clears the ticket.
	 */
	public void setCache(String ticket, ISharedResource data) {
		if (_cache == null)
			_cache = new HashMap<String, ISharedResource>();
		else
			removeCache(ticket);
		if (data != null) {
			_cache.put(ticket, data);
			data.addRef();
		}
	}
	/**
	 * Releases the cache's reference before removing the key; a null cache or an unknown ticket
	 * leaves everything unchanged.
	 */
	public void removeCache(String ticket) {	// called via BitmapExEntry.onReleased
		if (_cache != null) {
			ISharedResource rsrc = _cache.get(ticket);
			if (rsrc != null) {
				rsrc.release();
				_cache.remove(ticket);
			}
		}
	}
    /**
     * Copies the given tickets' attachments from another attachments model, keying each copy by
     * the hash of its blob, and returns source-to-destination tickets for replaceTicket. For
     * example, if source ticket S hashes to D and D is already stored, the result is {S: D} and
     * nothing is imported.
     */
    public Map<String, String> importAttachments(final HashSet<String> tickets,
    											 final IModel srcAttachmentsModel, ModelManagerImportContext importContext) {
    	final Map<String, String> replaceTable = new HashMap<String, String>();

    	final IModelManager destModelManager = _model.getModelManager();
    	if (importContext == null) {
    		importContext = new ModelManagerImportContext(srcAttachmentsModel.getModelManager(), destModelManager);
    	}

    	for (final String srcTicket: tickets) {
            final IModel srcAttachmentModel = srcAttachmentsModel.getPropertyAsModel(srcTicket);
            // Checked before the blob is read, so that a source model that was not in memory is
            // purged again once its blob has been used.
            final boolean isSrcOnMemory = srcAttachmentModel.isOnMemory();
            final Blob blob = srcAttachmentModel.getPropertyAsBlob(ModelDef.BLOB);
            // A ticket whose attachment has no blob is logged and left out of the returned table.
            if (blob == null) {
            	CmLog.warn("blob not found in attachment model on import");
            } else {
                final String destTicket = _makeTicket(blob);
                // Content already stored under the same hash is not imported again, but its ticket
                // still goes into the table.
                if (_mapModel.getPropertyAsModel(destTicket) == null) {
                    final IModel destAttachmentModel = destModelManager.importModel(srcAttachmentModel, true, importContext);
                    _mapModel.setProperty(destTicket, destAttachmentModel);
                }
                replaceTable.put(srcTicket, destTicket);
            }
            if (isSrcOnMemory == false)
            	srcAttachmentModel.purgeMemory(false);
    	}
    	
    	return replaceTable;
    }
    
//############################################################################
//##  Static util
//############################################################################
    static public HashSet<String> collectTicket(final IModel model, final ModelTraverser traverser, final IModelVisitor visitor, final HashSet<String> backingSet) {
        final HashSet<String> rslt = (backingSet != null) ? backingSet : new HashSet<String>();
        final AttachmentsModelVisitContext context = new AttachmentsModelVisitContext(visitor, AttachmentsModelVisitContext.VisitorCommand.CollectTicket, rslt);
        traverser.traverse(model, context);
        return rslt;
    }
    /**
     * Works like the single-model form, sharing one context and one result set across all models
     * in list order.
     */
    static public HashSet<String> collectTicket(final List<IModel> models, final ModelTraverser traverser, final IModelVisitor visitor, final HashSet<String> backingSet) {
        final HashSet<String> rslt = (backingSet != null) ? backingSet : new HashSet<String>();
        final AttachmentsModelVisitContext context = new AttachmentsModelVisitContext(visitor, AttachmentsModelVisitContext.VisitorCommand.CollectTicket, rslt);
        for (int i = 0, ci = models.size(); i < ci; ++i) {
            traverser.traverse(models.get(i), context);
        }
        return rslt;
    }
    /**
     * The traversal carries the source-to-destination table, such as the one returned by
     * importAttachments, to the visitor.
     */
    static public void replaceTicket(final IModel model, final ModelTraverser traverser, final IModelVisitor visitor, final Map<String, String> table) {
        final AttachmentsModelVisitContext context = new AttachmentsModelVisitContext(visitor, AttachmentsModelVisitContext.VisitorCommand.ReplaceTicket, table);
        traverser.traverse(model, context);
    }
    static public void replaceTicket(final List<IModel> models, final ModelTraverser traverser, final IModelVisitor visitor, final Map<String, String> table) {
        final AttachmentsModelVisitContext context = new AttachmentsModelVisitContext(visitor, AttachmentsModelVisitContext.VisitorCommand.ReplaceTicket, table);
        // A null list is accepted and traverses nothing.
        if (models != null) {
        	for (final IModel model: models) {
        		traverser.traverse(model, context);
        	}
        }
    }
//############################################################################
//##  BitmapEx Cache support
//############################################################################
    private BitmapEx createBitmap(final String ticket) {
        final BitmapEx bmp;
        final Blob blob = getAttachment(ticket);
        if (blob == null || blob.getData() == null) {
        	bmp = null;
        } else {
        	int shortSide = MMJNT_IMAGE_SIZE_SHORT_SIDE;
        	int longSide = MMJNT_IMAGE_SIZE_LONG_SIDE;
        	if (isHighResolution()) {
        		shortSide = MMJNT_IMAGE_SIZE_SHORT_SIDE_HD;
        		longSide = MMJNT_IMAGE_SIZE_LONG_SIDE_HD;
        	}
        	bmp = ImageUtils.createBitmapExFromBlob(blob, shortSide, longSide);
        }
        return bmp;
	}
	/**
	 * Returns the cached bitmap for a ticket, decoding and caching it on a miss; returns null for
	 * a null ticket or an attachment that cannot be decoded.
	 */
	public BitmapEx getBitmapAttachment(final String ticket) {
		BitmapEx bmp;

		if (ticket == null) {
			bmp = null;
		} else {
			final ISharedResource rsrc = getCache(ticket);
			if (rsrc != null) {
				if (rsrc instanceof BitmapExEntry) {
					bmp = ((BitmapExEntry)rsrc).getBitmapEx();
					// A cache hit returns the bitmap with a reference added, unlike the fresh
					// bitmap returned on a miss.
					bmp.addRef();
					return bmp;
				}
				else {
					// not expected with the current cache contents; drop the extra reference
	        		rsrc.release();
				}
			}
			
			bmp = createBitmap(ticket);
			if (bmp == null)
				bmp = null;
			else {
				// The entry takes one reference through setCache, and the bitmap gets its release
				// listener, so disposing the bitmap later removes this ticket from the cache.
				setCache(ticket, new BitmapExEntry(bmp, ticket));
				// While locked, the lock list holds its own reference to the bitmap, so the bitmap
				// survives until the outermost unlockBitmaps.
				if (_lockedBitmaps != null) {
					bmp.addRef();	// the entry of lockedBitmaps is removed by unlockBitmaps
					_lockedBitmaps.add(bmp);
				}
				// the returned object bmp is not addRef()ed
			}
		}
		return bmp;
	}
    /**
     * Receiver-side delegate that adds each shared attachment only when its ticket is new, and
     * records whether anything was added.
     */
    private class AttachmentCollector implements IForeachAttachmentModelDelegate {
    	private boolean isAdded = false;
		@Override
		public void action(String ticket, IModel model) {
            // When the ticket already exists, the local model is kept and the shared one is
            // dropped.
            if (_mapModel.getPropertyAsObject(ticket) == null) {
            	isAdded = true;
            	_mapModel.setProperty(ticket, model);
            }
		}
		public boolean isAdded() {
			return isAdded;
		}
    }

	/**
	 * Calls nest. After lock, lock, unlock the count is 1 and nothing is released; the next unlock
	 * drops it to 0 and releases every bitmap collected since the first lock.
	 */
	public void lockBitmaps() {
		if (_lockedBitmaps == null)
			_lockedBitmaps = new ArrayList<BitmapEx>();
		++_bmpLock;
	}
	/**
	 * Pairs with an earlier lockBitmaps, since the list is released and dropped when the count
	 * reaches zero.
	 */
	public void unlockBitmaps() {
		if (--_bmpLock == 0) {
			for (BitmapEx bmp: _lockedBitmaps) {
				bmp.release();
			}
			_lockedBitmaps.clear();
			_lockedBitmaps = null;
		}
	}

	/**
	 * Switching to another manager unregisters from the previous one first, so only one
	 * registration is active at a time.
	 */
	public void makeDirectableWithDirectionManager(NsDirectionManager directionManager, String handlerID) {
		    if (m_directionManager != null) {
		        unmakeDirectable();
		    }
		    m_directionManager = directionManager;
		    m_directionHandlerID = handlerID;
	
		    // Registration comes after the ID is stored, because getDirectionHandlerID returns
		    // that ID.
		    directionManager.registerHandler(this);
		}

	/**
	 * Also called by destroy; when nothing is registered, it only clears the fields.
	 */
	public void unmakeDirectable(){
		if (m_directionManager!= null){
			m_directionManager.unregisterHandler(this);			
		}

		m_directionManager = null;
		m_directionHandlerID = null;
	}
	
	/**
	 * Sends one direction holding every given ticket that is stored locally. Unknown tickets are
	 * skipped, and nothing is sent when none is found; for example, tickets {A, Z} with only A
	 * stored sends a table containing A alone.
	 */
	public void sendSharingDirectionOfTickets(Collection<String> tickets, String boothID) {
        if (m_directionManager == null) {
        	CmLog.error("AttachmentsManager.sendSharingDirectionOfTickets: should be directable.");
            throw new IllegalStateException("m_directionManager==null");
        }

        boolean isAdded = false;
        AttachmentsShareDirectionData data = AttachmentsShareDirectionData.newDirectionDataWithModelManager(_model.getModelManager());
        for(String ticket: tickets) {
        	IModel attachmentModel = _mapModel.getPropertyAsModel(ticket);
        	
        	if (attachmentModel!=null) {
        		data.addAttachmentModel(attachmentModel, ticket);
        		isAdded = true;
        	}
        }
        
        if (isAdded) {
	        // boothID is passed through unchanged to the direction manager.
	        m_directionManager.sendDirection(data.getDirection(), m_directionHandlerID, false, false, boothID);
        }
	}
    
    /**
     * Merges a received share direction into the local attachments, and notifies the observer of a
     * modification only when at least one ticket was new.
     */
    private void handleSharingDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
    	AttachmentsShareDirectionData data = new AttachmentsShareDirectionData(CmUtils.as(receivedDirection.direction(), IModel.class));

    	AttachmentCollector collector = new AttachmentCollector();
    	data.forEachAttachmentModel(collector);
    	
        if (collector.isAdded()) {
        	observer.documentModified();
        }
    }
    
    //==================================================
    // 	INsDirectionHandler
    //==================================================
	@Override
	public String getDirectionHandlerID() {
		return m_directionHandlerID;
	}
    		
    @Override
    public void handleDirections(List<NsReceivedDirection> receivedDirections,
            INsDirectionObserver caller,
            Runnable onCompleted) {
        // Directions of other types are logged and skipped; onCompleted runs once, after the whole
        // list, on the same thread.
        for (NsReceivedDirection receivedDirection : receivedDirections) {
            Object direction = receivedDirection.direction();

            if (AttachmentsShareDirectionData.isTargetDirection(direction)) {
            	this.handleSharingDirection(receivedDirection, caller);
            	continue;
            }
            
            //Unknown direction. Just ignoring.
            CmLog.warn("attachments manager received unknown direction");
        }
        onCompleted.run();

    }
	
	/**
	 * Prefers "$mimetype" and falls back to "$mimeType"; returns null when neither is set.
	 */
	public static String getMimeTypeFromModel(final IModel model) {
		String mimetype;
        mimetype = model.getPropertyAsString(ModelDef.MIMETYPE);
        if (mimetype == null) {
        	mimetype = model.getPropertyAsString(ModelDef.MIMETYPE_TYPO);
        }
        return mimetype;
	}

//############################################################################
//##  Private Classes
//############################################################################


// AttachmentsShareDirectionData
//  +m_ticketModelMap : HashMap<String,Object>
//  +forEachAttachmentModel(delegate : IForeachAttachmentModelDelegate)


	private static class AttachmentsShareDirectionData extends NsDirectionData {
		/**
		 * Maps tickets to attachment models. It is copied from the direction's "t" dictionary on
		 * construction and written back whole on each add.
		 */
		HashMap<String, Object> m_ticketModelMap;
	 	
		public AttachmentsShareDirectionData(IModel direction) {
			super(direction);
			
			Map<String, Object> table=null;
			if(direction!=null){
				table = direction.getPropertyAsDictionary(MMJDF_MODELPROP_ATTACHMENTSSHAREDIRECTION_TABLE);	
			}
			
			// Copying means later puts do not reach the dictionary read from the model until
			// addAttachmentModel stores the map back.
			m_ticketModelMap = (table==null) ? new HashMap<String,Object>() : new HashMap<String,Object>(table);
		}

		/**
		 * Creates an empty outgoing direction model of the share type, stamped with the latest
		 * version.
		 */
		public static AttachmentsShareDirectionData newDirectionDataWithModelManager(IModelManager modelManager) {
			IModel directionModel = modelManager.newModel(MMJDF_MODELTYPE_ATTACHMENTSSHAREDIRECTION);
			
			directionModel.setVersion(MMJDF_MODELPROPVALUE_ATTACHMENTSSHAREDIRECTION_VERSION_LATEST);
			
			return new AttachmentsShareDirectionData(directionModel);
		}
		
		public void addAttachmentModel(IModel model, String ticket) {
			m_ticketModelMap.put(ticket, model);
			
			IModel modelDirection = CmUtils.as(this.getDirection(), IModel.class);
			if (modelDirection != null){
				// The whole map is stored again after each add, so the direction model always
				// carries the full table.
				modelDirection.setProperty(MMJDF_MODELPROP_ATTACHMENTSSHAREDIRECTION_TABLE, m_ticketModelMap);
			}
		}
		
		
		 
		/**
		 * Matches directions by the model type that newDirectionDataWithModelManager gives them.
		 */
		public static boolean isTargetDirection(Object direction) {
			return isModelDirection(direction, MMJDF_MODELTYPE_ATTACHMENTSSHAREDIRECTION);
		}
		
		/**
		 * Calls the callback once per table entry; values are cast to IModel, so the table has to
		 * hold only models.
		 */
		public void forEachAttachmentModel(IForeachAttachmentModelDelegate callback) {

			Set<Map.Entry<String, Object>> entries=m_ticketModelMap.entrySet();

			for(Map.Entry<String, Object> entry : entries){
				IModel model = (IModel)entry.getValue();
				String ticket = entry.getKey();
				
				// Puts the same key and value back, which leaves the table unchanged.
				m_ticketModelMap.put(ticket, model);
				
				callback.action(ticket, model);
			}
		} 
		
	}
}
