/*
 * Provides a note unit that shows a web page as an image and keeps the page's request URL in its
 * model's "requestURL" property, with a field mirroring it. replaceURL changes the URL inside one
 * edit and records an undo model holding the old and new URLs. When the unit is directable, that
 * undo model also holds snapshots of the page state before and after the change, and the after
 * snapshot is sent to collaborators. performUndoOrRedo routes URL undo models to
 * performUrlUndoOrRedo, which restores a URL and resends the stored snapshot. Incoming directions
 * carrying URL data update the URL and image ticket before the shared masking handling runs.
 */
package com.zenvitec.un.web;

import android.graphics.PointF;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.web.direction.UnWebURLDirectionData;

import java.util.ArrayList;

public class UnWebUnit extends UnImageUnit 
{
	public static final String MODELTYPE = "$web";
	/**
	 * Cached copy of the model's REQUEST_URL property; restoreRequestURLItem refreshes it from the
	 * model and storeRequestURLItem writes both, so the two stay in step.
	 */
	private String _requestURL;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public String getRequestURL()
	{
		return _requestURL;
	}
	public void setRequestURL(String requestURL)
	{
		// Writes the model property directly without opening an edit or recording undo; replaceURL
		// is the undoable path.
		storeRequestURLItem (requestURL);
	}
	
	@Override
	protected void updateModelVersion()
	{
		updateModelVersion(_model);
	}
	public static void updateModelVersion( IModel model )
	{
		// The version is inferred from the data: a model carrying a "maskQCurvePath" property gets
		// VERSION_2 (2), and any other model gets VERSION_1 (1).
		boolean isVersion2 = model.hasProperty("maskQCurvePath");
		int version = isVersion2 ? ModelDef.VERSION_2 : ModelDef.VERSION_1;
		model.setVersion(version);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// UnitController : constructor/init and an instance
	public UnWebUnit(ControllerContext context, IModel model, String type) 
	{
		super(context, model, type);
		return;
	}
	public static IModel createWebModel( IModelManager modelManager, String imageTicket )
	{
		// create webUnit model as prototype model
		IModel model = modelManager.newModel( MODELTYPE );
		// New models always start at VERSION_1 with no QCurve mask, and hasShadow is stored
		// explicitly as false.
		model.setVersion( ModelDef.VERSION_1 );
		
		String unitId = CmLocalIdManager.getInstance().generateSubIdWithType( "unit" );
		model.setProperty( "unitId", unitId );
		model.setProperty( "imageTicket", imageTicket );
		
    		//set hasShadow attribute and saved. it is default value
    		model.setProperty( "hasShadow", false );
		return model;
	}
	@Override
	protected void init(ControllerContext context) 
	{
		super.init(context);
		
		_sprite.name = "webUnit";
		// Runs after super.init so the model is already attached when the URL field is loaded from
		// it.
		restoreRequestURLItem();
		
		return;
	}

	private void restoreRequestURLItem()
	{
		_requestURL = getModel().getPropertyAsString( ModelDef.REQUEST_URL );
		// Only a missing (null) property falls back to DEFAULT_URL; an empty string is kept as it
		// is.
		if( _requestURL == null ) {
			_requestURL = ModelDef.DEFAULT_URL;
		}
	}
	private void storeRequestURLItem(String requestURL)
	{
		_requestURL = requestURL;
		getModel().setProperty( ModelDef.REQUEST_URL, requestURL );
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void replaceURL(String url, Blob img ) 
	{
		// setup undoModel
		EditContext editContext = beginEdit(null);
		// The steps run in a fixed order: open the edit, snapshot the old state, store the new
		// URL, register the undo, set the image, then snapshot and send the new state, and close
		// the edit. The old snapshot is only stored for undo and is never sent.
		IModel undoModel = WebUnitUndoPerformer.makeNewUndoModelForController( this, UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO, UndoModelDef.MMJUN_MODELPROPVALUE_WEB_URL_UNDO_VERSION_LATEST );
		
		// send old page info
		boolean isDirectable =  isDirectable();
		// Evaluated once so that the old and new snapshots are either both recorded or both
		// skipped.
		if ( isDirectable ) {
			final IModel mod = getModel();
			UnWebURLDirectionData dirData = UnWebURLDirectionData.newDirectionDataWithModelManager( getModelManager() );
			dirData.setRequestURL( mod.getPropertyAsString(ModelDef.REQUEST_URL) );
			dirData.setTicket( mod.getPropertyAsString("imageTicket") );
			dirData.setOffsetX((float)mod.getPropertyAsDouble("x", 0.0 ));
			dirData.setOffsetY((float)mod.getPropertyAsDouble("y", 0.0 ));
			dirData.setWidth((float)mod.getPropertyAsDouble("width", 0.0 ));
			dirData.setHeight((float)mod.getPropertyAsDouble("height", 0.0 ));
			dirData.setMaskOffsetX((float)mod.getPropertyAsDouble("maskOffsetX", 0.0 ));
			dirData.setMaskOffsetY((float)mod.getPropertyAsDouble("maskOffsetY", 0.0 ));
			dirData.setMaskWidth((float)mod.getPropertyAsDouble("maskWidth", 0.0 ));
			dirData.setMaskHeight((float)mod.getPropertyAsDouble("maskHeight", 0.0 ));
			dirData.setImageOpacity((float)mod.getPropertyAsDouble("opacity", 1.0 ));
			
			// QCurve
			dirData.setMaskQCurvePathPoints( mod.getPropertyAsPointArray( "maskQCurvePath" ) );
			
			// The detached direction object is kept in the undo model so that undo can resend it
			// later without rebuilding it.
			undoModel.setPropertyWithObject( UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_DIRECTION, dirData.detachDirection() );
		}
		
		// create old undoModel
		undoModel.setProperty( UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_REQUEST_URL, _requestURL );
		storeRequestURLItem( url );
		undoModel.setProperty( UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_REQUEST_URL, _requestURL );
		
		// add undoModel to document
		editContext.addUndo( undoModel, true );
		
		///////////////////////////////////////////////////////////////////////
		// refresh requestURL image
		super.setImage(img, editContext);
		
		// send current page info
		if ( isDirectable ) 
		{
			// Read again after setImage so that any model properties it changed are included in
			// the snapshot used for sending and redo.
			final IModel mod = getModel();
			UnWebURLDirectionData dirData = UnWebURLDirectionData.newDirectionDataWithModelManager( getModelManager() );
			dirData.setRequestURL( mod.getPropertyAsString(ModelDef.REQUEST_URL) );
			dirData.setTicket( mod.getPropertyAsString("imageTicket") );
			dirData.setOffsetX((float)mod.getPropertyAsDouble("x", 0.0 ));
			dirData.setOffsetY((float)mod.getPropertyAsDouble("y", 0.0 ));
			dirData.setWidth((float)mod.getPropertyAsDouble("width", 0.0 ));
			dirData.setHeight((float)mod.getPropertyAsDouble("height", 0.0 ));
			dirData.setMaskOffsetX((float)mod.getPropertyAsDouble("maskOffsetX", 0.0 ));
			dirData.setMaskOffsetY((float)mod.getPropertyAsDouble("maskOffsetY", 0.0 ));
			dirData.setMaskWidth((float)mod.getPropertyAsDouble("maskWidth", 0.0 ));
			dirData.setMaskHeight((float)mod.getPropertyAsDouble("maskHeight", 0.0 ));
			dirData.setImageOpacity((float)mod.getPropertyAsDouble("opacity", 1.0 ));
			
			// QCurve
			dirData.setMaskQCurvePathPoints( mod.getPropertyAsPointArray( "maskQCurvePath" ) );
			
			// send current page info
			sendURLDirection(dirData);
			// set direction to NewModel for later Redo
			undoModel.setPropertyWithObject( UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_DIRECTION, dirData.detachDirection() );
		}
		
		// Closes the edit opened at the top; the undo model and the image change belong to this
		// one edit.
		endEdit( editContext );
	}

	public void updateWebPage() 
	{
		// Only asks the editor to prepare the page for this unit id and the current URL; the model
		// is not changed here.
		INtEditor activity = getDocument().getEditorDelegate();
		activity.prepareWebPage( this.getUnitId(), _requestURL );
	}

	@Override public void performUndoOrRedo(boolean isUndo, IModel theUndoModel) 
	{
		String modelType = theUndoModel.getModelType();
		// URL undo models get their extra handling first, and every undo model, including URL
		// ones, is still passed to the superclass.
		if( UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO.equals(modelType) ) {
			performUrlUndoOrRedo( isUndo, theUndoModel );
		}
		super.performUndoOrRedo(isUndo, theUndoModel);
	}
	public void performUrlUndoOrRedo(boolean isUndo, IModel theUndoModel) 
	{
		// set old/new URL to model
		String propURL = isUndo ? UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_REQUEST_URL : UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_REQUEST_URL;
		// If the undo model has no URL stored, the model property is left untouched;
		// restoreRequestURLItem still re-reads it and may fall back to DEFAULT_URL.
		String url = theUndoModel.getPropertyAsString( propURL );
		if( url != null ) {
			getModel().setProperty( UnWebUnit.ModelDef.REQUEST_URL, url );
		}
		// set old/new URL to file item. update Image
		restoreRequestURLItem();
		updateSprite();
		
		// send direction data
		boolean isDirectable =  isDirectable();
		if ( isDirectable ) {
			// take direction data from UndoModel
			String propDir = isUndo ? UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_OLD_DIRECTION : UndoModelDef.MMJUN_MODELPROP_WEB_URL_UNDO_NEW_DIRECTION;
			// Wraps the direction stored by replaceURL for this side of the edit; nothing is sent
			// if the unit is not directable at undo/redo time.
			UnWebURLDirectionData dirData = new UnWebURLDirectionData( theUndoModel.getPropertyAsObject(propDir) );
			
			sendURLDirection( dirData );
			dirData.detachDirection();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static void registerPerformer( IModelManager documentModelManager )
	{
		// The performer accepts only undo models of type "weburlundo" at version 1, and
		// unregisterPerformer clears that type by registering null.
		WebUnitUndoPerformer undoPerformer = new WebUnitUndoPerformer();
		documentModelManager.registerUndoPerformer( UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO, undoPerformer );
	}
	public static void unregisterPerformer( IModelManager documentModelManager )
	{
		documentModelManager.registerUndoPerformer( UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO, null );
	}
	@Override public String linkHitTest(PointF point) 
	{
		// Any point on the unit hits the link, so the current URL is returned whatever the
		// coordinates.
		return _requestURL;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// direction
	@Override
	protected void handleOneDirection( NsReceivedDirection receivedDirection, INsDirectionObserver observer )
	{
		Object rawDir = receivedDirection.direction();
		
		// Only directions recognised as URL direction data are handled here; all others go to the
		// image unit's handling.
		if( UnWebURLDirectionData.isTargetDirection(rawDir) ) {
			handleURLDirection( receivedDirection, observer );
		}else{
			super.handleOneDirection( receivedDirection, observer );
		}
	}
	
	void sendURLDirection(UnWebURLDirectionData dirData) 
	{
		if ( isDirectable() )
		{
			// send Ticket
			ArrayList<String> ticketList = new ArrayList<String>(1);
			// The list holds just the one snapshot ticket, and the attachments are shared even
			// when no direction manager is available.
			ticketList.add(dirData.getTicket());
			getAppFrame().shareAttachmentsOnCollaboByTickets(ticketList );
			
			// send direction
			NsDirectionManager directionManager = getAppFrame().getDirectionManager();
			if (directionManager != null) {
				directionManager.sendDirection(dirData.getDirection(), getDirectionHandlerID(), false, true);
			}
		}
	}
	/**
	 * The URL and ticket are each applied only when present and different from the model's value.
	 * On a ticket change, the current bitmap gets an extra reference before releaseImage, so it
	 * stays alive through handleMaskingDirectionData until the final release.
	 */
	private void handleURLDirection( NsReceivedDirection receivedDirection, INsDirectionObserver observer )
	{
		// take meta direction
		UnWebURLDirectionData dirData = new UnWebURLDirectionData( receivedDirection.direction() );
		
		// handle URL Direction
		boolean isUpdated = false;
		IModel model = getModel();
		
		// RequestURL
		String url = dirData.getRequestURL();
		if ( url != null ) {
			if (!url.equals( model.getPropertyAsString(UnWebUnit.ModelDef.REQUEST_URL))) {
				model.setProperty( UnWebUnit.ModelDef.REQUEST_URL, url );
				restoreRequestURLItem();
				isUpdated = true;
			}
		}
		
		// check ticket and file
		BitmapEx orgBitmap = null; // for refCount recovering
		{
			String ticket = dirData.getTicket();
			if ( ticket != null ) {
				if (!ticket.equals(model.getPropertyAsString("imageTicket"))) {
					model.setProperty( "imageTicket", ticket );
					isUpdated = true;
					
					// release current image
					orgBitmap = _image;
					if (orgBitmap != null) {
						orgBitmap.addRef(); // will release later
					}
					releaseImage();
				}
			}
		}
		
		// common part
		handleMaskingDirectionData(dirData, observer, isUpdated);
		
		// restore refCount
		if (orgBitmap != null) {
			// Balances the addRef above; this is skipped when the ticket was unchanged or no image
			// was loaded.
			orgBitmap.release();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Context def
	public static class ContextDef extends UnImageUnit.ContextDef 
	{
		/**
		 * Keys read from command option contexts by UnWebUnitContainerExtender to find the target
		 * unit and the new URL.
		 */
		public static final String UNITID = "unitId";
		public static final String URL = "url";
	}
	
	// Modelname
	public static class ModelDef extends UnImageUnit.ModelDef 
	{
		// common
		public static final String REQUEST_URL = "requestURL";
		public static final String DEFAULT_URL = "http://www.google.com";
		
		// Version
		public static final int VERSION_1 = 1; // default Version
		public static final int VERSION_2 = 2; // Attach QCurve
	}
	/**
	 * Keys of the URL undo model: old and new URL strings plus old and new direction objects; the
	 * direction keys are only set when the unit was directable.
	 */
	private class UndoModelDef 
	{
		// modelType of undoModel
		public static final String MMJUN_MODELTYPE_WEB_URL_UNDO = "weburlundo";
		
		// modelVersion
		public static final int MMJUN_MODELPROPVALUE_WEB_URL_UNDO_VERSION_LATEST = 1;
		
		// property of undoModel
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_OLD_REQUEST_URL = "oru";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_NEW_REQUEST_URL = "nru";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_OLD_DIRECTION  = "odi";
		public static final String MMJUN_MODELPROP_WEB_URL_UNDO_NEW_DIRECTION  = "ndi";
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Undo Performer
	private static class WebUnitUndoPerformer extends NtControllerUndoPerformer
	{
		@Override
		public boolean checkUndoModelVersion( IModel undoModel )
		{
			String modelType = undoModel.getModelType();
			int version = undoModel.getVersion();
			
			// Both checks must pass: for example, a "weburlundo" model at version 2 is rejected.
			return UndoModelDef.MMJUN_MODELTYPE_WEB_URL_UNDO.equals(modelType) && (UndoModelDef.MMJUN_MODELPROPVALUE_WEB_URL_UNDO_VERSION_LATEST == version);
		}
	}
}
