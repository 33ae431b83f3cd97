/*
 * Holds the references a controller works with (document, parent, factories, model manager, page,
 * media type and viewport) together with lifecycle flags and a cancellation key. Cancellation is
 * keyed: setCancellable stores the key, and cancel sets the flag only for an equal key. After
 * that, isCancelled stays true, because nothing here clears the flag.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Viewport;

public class ControllerContext extends CmContext
								implements CmTaskManager.ICancellable
{
    //------------------------------------------
    //  Constants
    //------------------------------------------
	public enum MediaType {
		MEDIATYPE_NONE,
		MEDIATYPE_PRINT,
		MEDIATYPE_THUMBNAIL,
		MEDIATYPE_DETAILWINDOW,		// page details window
	};

    //------------------------------------------
    //  Variables
    //------------------------------------------
    public DfDocument document;
    public DfController parent;
    public ControllerFactory factory;
    public SettingsFactory settingsFactory;
    public IModelManager modelManager;
    public DfPageController page;
    public MediaType mediaType;
    private Viewport _viewport;

    private String _cancelKey;
    private boolean _cancelled;
    /**
     * These flags are independent setters and have no effect on each other or on cancellation.
     */
    private boolean _closed;	// true if destructed
    private boolean _purged;	// true if purged
    private boolean _restored;	// true if restored
    private boolean _isIgnoreLayoutFrames;

    //------------------------------------------
    //  Constructor
    //------------------------------------------
    public ControllerContext() {
        this.document     = null;
        this.parent       = null;
        this.factory      = null;
        this.settingsFactory = null;
        this.modelManager = null;
        this.page         = null;
        this.mediaType    = MediaType.MEDIATYPE_NONE;
    }

    //-------------------------------
    //  ICancellable Implementation
    //-------------------------------
    public boolean isCancelled() { return _cancelled; }
    @Override
    public boolean isCancellable(String cancelKey) {
        // Returns false when either key is null, so a context that was never given a key cannot be
        // cancelled.
        return (_cancelKey != null && cancelKey != null && _cancelKey.equals(cancelKey));
    }
    @Override
    public boolean cancel(String cancelKey) {
        boolean result;
        if (isCancellable(cancelKey) == false) {
            result = false;
        } else {
            _cancelled = true;
            result = true;
        }
        return result;
    }

    /**
     * Passing null makes the context uncancellable again but does not clear an earlier
     * cancellation.
     */
    public void setCancellable(String cancelKey) {
        _cancelKey = cancelKey;
    }

    public boolean isClosed() { return _closed; }
    public void setClosed(boolean closed) { _closed = closed; }

    public boolean isPurged() { return _purged; }
    public void setPurged(boolean purged){ _purged = purged; }
    
    public boolean isRestored() { return _restored; }
    public void setRestored(boolean restored){ _restored = restored; }
    
    public void setIgnoreLayoutFrames(boolean inIgnore) {
    	_isIgnoreLayoutFrames = inIgnore;
    }
    public boolean isIgnoreLayoutFrames() {
    	return _isIgnoreLayoutFrames;
    }
    
    public void setViewport(Viewport v) {
    	_viewport = v;
    }
    public Viewport getViewport() {
    	return _viewport;
    }

}
