/*
 * Provides the base controller for one unit on a note page: it routes commands, builds the context
 * command list for selected child units, and draws a voice-tag marker over the unit. Commands go
 * first to performCommand's own switch; if nothing handles them and the unit is a container, they
 * go to the statically registered container extenders. The tag marker lives in a child sprite
 * created in initAfter. Tool-mode and media broadcasts turn that marker on or off and subscribe or
 * unsubscribe its tag-change listener. Most selection, style and hit-test members return empty
 * defaults meant for subclasses.
 */
package com.zenvitec.nt;

import android.app.FragmentManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfUnitController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.ShapeSettings;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class NtUnitController extends DfUnitController implements CtTaggableObject, INtController {

	/**
	 * Default processor that the processEnableCommand, processSelectCommand and
	 * processInhibitCommand methods below delegate to.
	 */
	ICommandProcessor cp_default = new NtCommandProcessor();

	public enum AddUnitPosition {
		LEFTTOP(0),
		LEFTBOTTOM(1),
		RIGHTTOP(2),
		RIGHTBOTTOM(3),
		CENTERCENTER(4)
		;
		private int _intValue;
		private AddUnitPosition(int intValue) { _intValue = intValue; }
		public int intValue() { return _intValue; }
		/**
		 * Reverse lookup by the stored int, so valueOf(4) yields CENTERCENTER. Any int outside 0
		 * to 4, such as 5, throws IncompatibleClassChangeError instead of returning null.
		 */
		public static AddUnitPosition valueOf(int intValue)
		{
			for (AddUnitPosition val : values()) {
				if (val.intValue() == intValue) {
					return val;
				}
			}
			throw new IncompatibleClassChangeError("cannot cast int to AddUnitPosition");
		}
	}

	/**
	 * Keys for extra data read from a CmContext; SELECT_INFO is the key the style-change handlers
	 * read.
	 */
	public static class ContextDef {
		public final static String LOCATION		= "location";
		public final static String FOCUS		= "toFocus";
		public final static String SELECT		= "toSelect";
		public final static String TAP_POS		= "tapPos";
		public final static String SELECT_INFO	= "selectInfo";
	}

	public static class ModelDef extends DfController.ModelDef {
		public final static String UNITID = "unitId";
		public static final String SUBIDTYPE_UNIT = "unit";
	}

	/**
	 * Type tag shared with the static ID renewal in visitModelForUnitID, which also uses
	 * SUBIDTYPE_UNIT.
	 */
	public final String SUBID_TYPE = ModelDef.SUBIDTYPE_UNIT;

	public NtDocument getDocument() {
		return (NtDocument)super.getDocument();
	}

	public NtNoteController getNoteController() {
		NtDocument doc = getDocument();
		return (doc != null) ? doc.getMainSheet() : null;
	}

	public NtPageController getPageController() {
		return (NtPageController)pageController();
	}

	public INtAppFrame getAppFrame() {
		return (INtAppFrame)getNoteController();
	}

	protected NtInteractiveEventManager getInteractiveEventManager() {
		INtAppFrame note = getAppFrame();
		return (note != null) ? note.getInteractiveEventManager() : null;
	}

	public NtCommandManager getCommandManager() {
		NtDocument doc = getDocument();
		return (doc != null) ? doc.getCommandManager() : null;
	}

	public NsDirectionManager getDirectionManager() {
		INtAppFrame note = getAppFrame();
		return (note != null) ? note.getDirectionManager() : null;
	}

	/**
	 * Starts false in the constructor and changes only through setReadOnly.
	 */
	private boolean _readOnly;

	private boolean _isDirectable;
	public boolean isDirectable() {return _isDirectable;}

	/**
	 * Starts from the construction context and is then kept current by
	 * MediaChangedBroadcastContext in listenBroadcast; updateTagSprite draws only while it is
	 * MEDIATYPE_NONE.
	 */
	protected ControllerContext.MediaType _mediaType;

	public NtUnitController(ControllerContext context, IModel model, String prop) {
		super(context, model, prop);
		_readOnly = false;
		_isDirectable = false;
		_mediaType = context.mediaType;
	}

	@Override
	protected void init(ControllerContext context) {
		super.init(context);
		NsDirectionManager mgr = getDirectionManager();
		// True only when a direction manager exists and reports this unit's current layer as
		// directable; with no app frame or manager it stays false.
		_isDirectable = (mgr != null && mgr.directableLayer(layerController()));
	}

	/**
	 * Child sprite for the voice-tag marker; it stays null until initAfter, and setSpriteGeometry
	 * and updateTagSprite check for that.
	 */
	protected Sprite _tagSprite;
	/**
	 * Set only by tool-mode broadcasts; true in VIEWMODE.
	 */
	protected boolean _displayTag;
	protected ICmEventHandler<List<CtEventTagChanged>> _tagSpriteUpdateListener;

	@Override
	protected void initAfter(ControllerContext context, int flags) {
		super.initAfter(context, flags);
		Sprite parentSprite = getBaseSprite();
		// The tag sprite copies the base sprite's size and takes the negated parent rotation, so
		// its drawing is counter-rotated relative to the unit.
		_tagSprite = new Sprite();
		_tagSprite.setClipping(false);
		_tagSprite.setName("CTAG");
		_tagSprite.setWidth(parentSprite.getWidth());
		_tagSprite.setHeight(parentSprite.getHeight());
		_tagSprite.setRotation(-parentSprite.getRotation());
		parentSprite.addChild(_tagSprite);
		_displayTag = false;
		// The listener is only built here; it is registered and removed in listenBroadcast when
		// the edit mode changes. It redraws when an event names this unit directly, or names an
		// element whose owner is this unit, matched by unit ID.
		_tagSpriteUpdateListener = new ICmEventHandler<List<CtEventTagChanged>>() {
			@Override
			public void invoke(List<CtEventTagChanged> eventObject) {
				if (eventObject != null) {
					for (CtEventTagChanged item : eventObject) {
						if ((item.getObjectType() == CtObjectType.CT_OBJTYPE_UNIT && getUnitId().equals(item.getObjectId()))
						   || (item.getObjectType() == CtObjectType.CT_OBJTYPE_ELEM && getUnitId().equals(item.getOwnerId()))) {
							updateTagSprite(_mediaType);
						}
					}
				}
			}
		};
	}

	protected NtLayerController layerController() {
		return (NtLayerController)getCurrentUnitContainer();
	}

	/**
	 * Static list shared by every unit controller; it is null until the first registration and is
	 * created lazily then. Extenders are tried in registration order.
	 */
	protected static List<INtUnitContainerExtender> _unitContainerExtenders = null;

	public static void registerUnitContainerExtender(INtUnitContainerExtender extender){
		if (_unitContainerExtenders == null) {
			_unitContainerExtenders = new ArrayList<INtUnitContainerExtender>();
		}
		_unitContainerExtenders.add(extender);
	}

	@Override
	public void preDestroyController(ControllerContext context) {
    	// Unsubscribes the tag listener before the base teardown so no tag event reaches a
    	// controller being destroyed.
    	CtDocTagManager tagManager = getDocTagManager();
    	if (tagManager != null) {
			tagManager.removeTagChangedEventHandler(_tagSpriteUpdateListener);
    	}
    	super.preDestroyController(context);
		// If this unit still holds focus and the document is not closing, the app frame is asked
		// to release focus.
		if (hasFocus() && !context.isClosed()) {
			CmLog.info("preDestroyController");
			getAppFrame().requestKillFocus();
		}
	}

	@Override
	public void destroyController(ControllerContext context) {
		super.destroyController(context);
	}

	/**
	 * Returns null unless this is a container with at least one command. For each selected child
	 * it asks every extender for commands and keeps only the commands common to all answers. For
	 * example, {Cut, Copy} and then {Copy, Delete} leave {Copy}. A null answer from an extender is
	 * skipped and does not narrow the set. Once the set becomes empty, both loops stop. Voice
	 * commands are then merged in, so with no selected children the result can still hold voice
	 * entries.
	 */
	public List<NtUnitCommandInfo> commandsForSelectedUnits() {
		ArrayList<NtUnitCommandInfo> result = null;
		if ( this.isContainer() ){

			// make command list of selected child unit

			SortedSet<NtUnitCommandInfo> resultSet = null;
			List<NtUnitController> selectedUnitControllers = getSelectedUnitControllers();
			final boolean singleSelection = (getSelectedCount() == 1);

			boolean executeOk = true;
			for (NtUnitController unitController : selectedUnitControllers) {
				for ( INtUnitContainerExtender extender : _unitContainerExtenders ){

					List<NtUnitCommandInfo> commands = extender.commandsForChildUnit(unitController);
					if ( commands != null ){
						// remove unavailable commands
						if ( singleSelection == false) {
							CmUtils.removeAll(commands, new CmUtils.ICmPredicator<NtUnitCommandInfo>() {
								@Override
								public boolean predicate(NtUnitCommandInfo object) { return object.isValidOnSingleSelection(); }
							});
						}
						// make common command set
						if (resultSet == null) {
							resultSet = new TreeSet<NtUnitCommandInfo>();
							resultSet.addAll(commands);
						} else {
							resultSet.retainAll(commands);
							if ( resultSet.size() == 0 ){
								executeOk = false;
							}
						}
					}
					if (!executeOk) {
						break;
					}
				}
				if (!executeOk) {
					break;
				}
			}
			// Runs even when resultSet is still null; addVoiceSubMenu creates the set only if it
			// has something to add.
			resultSet = addVoiceSubMenu(resultSet);
			
			if ( resultSet != null && resultSet.size() != 0 ){
				result = new ArrayList<NtUnitCommandInfo>(resultSet);
			}
		}

		return result;
	}

	/**
	 * Collects each voice command whose canPerform check passes, then merges them into resultSet,
	 * creating it when null. It returns the argument unchanged, possibly null, when no voice
	 * command applies.
	 */
	SortedSet<NtUnitCommandInfo> addVoiceSubMenu(SortedSet<NtUnitCommandInfo> resultSet) {
    	SortedSet<NtUnitCommandInfo> currentCommandInfo = new TreeSet<NtUnitCommandInfo>();
		List<NtAuthorInfo> authorInfos = new ArrayList<NtAuthorInfo>();
		// Fills authorInfos through an override; the base version adds nothing, so
		// play-from-author-info then stays off.
		collectSelectedAuthorInfos(authorInfos);
		if (canPerformPlayFromAuthorInfo(authorInfos)) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			// The author infos travel with the command under the "authorInfos" extras key.
			extras.put("authorInfos", authorInfos);
			
			NtUnitCommandInfo commandInfo = new NtUnitCommandInfo(
					NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO,
					CmUtils.getApplicationContext().getString(R.string.Voice_PlayFromCreateTime),
					extras,
					false);
			currentCommandInfo.add(commandInfo);
		}
		if (canPerformPlayFromVoiceTag()) {
			NtUnitCommandInfo commandInfo = new NtUnitCommandInfo(
					NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG,
					CmUtils.getApplicationContext().getString(R.string.Voice_PlayTag),
					null,
					false);
			currentCommandInfo.add(commandInfo);
		}
		if (canPerformAttachVoiceTag()) {
	    	NtUnitCommandInfo commandInfo = new NtUnitCommandInfo(
	    					NtCommand.CMD_VC_ADD_INDEX_AND_TAG,
	                        CmUtils.getApplicationContext().getString(R.string.Voice_AssociateTag), null, false );
			currentCommandInfo.add(commandInfo);
		}
		if (canPerformDetachVoiceTagSelectedObjects()) {
			NtUnitCommandInfo commandInfo = new NtUnitCommandInfo(
					NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,
	                CmUtils.getApplicationContext().getString(R.string.Voice_DetachLink), null, false );
			currentCommandInfo.add(commandInfo);
		}
		if (currentCommandInfo.isEmpty() == false) {
			if (resultSet == null) {
				resultSet = new TreeSet<NtUnitCommandInfo>();
			}
			resultSet.addAll(currentCommandInfo);
		}
		return resultSet;
	}

	/**
	 * Static visitor over unit models, driven by the command in an NtIdentifiersModelVisitContext.
	 * RenewID gives a model that has a unit ID a freshly generated one and records old-to-new in
	 * the ID table. CollectModel maps the unit ID to its model. SearchModel does nothing.
	 */
	public static void visitModelForUnitID(IModel model,  ModelVisitContext context) {

		NtIdentifiersModelVisitContext c = (NtIdentifiersModelVisitContext)context;

		if ( NtIdentifiersModelVisitContext.Command.RenewID == c.getCommand() ){

			String oldID = model.getPropertyAsString(ModelDef.UNITID);

			if ( oldID != null ){

				String newID = CmLocalIdManager.getInstance().generateSubIdWithType(ModelDef.SUBIDTYPE_UNIT);

				model.setProperty(ModelDef.UNITID, newID);

				// Recording the old-to-new pair lets the caller remap references to the old ID
				// afterwards.
				c.getIdTable().put(oldID, newID);

			}
		}
		else if ( NtIdentifiersModelVisitContext.Command.CollectModel == c.getCommand() ){

			String unitId = model.getPropertyAsString(ModelDef.UNITID);
			c.getIdTable().put(unitId, model);
		}
		else if ( NtIdentifiersModelVisitContext.Command.SearchModel == c.getCommand() ){

		}


	}



	public boolean performCommand(NtCommand cmd, CmContext options) {
		// note that returned values mean "to be stoped process", that is when it performed command, true is returned.

		CmLog.info("performCommand( "+cmd+")");

		// Starts true so that each handled case reports success; only the default case clears it.
		boolean result = true;
		switch(cmd){

		case CMD_CHANGE_STYLE:
			handleChangeStrokeStyle(options);
			break;

		case CMD_CHANGE_SHAPE_STYLE:
			handleChangeShapeStyle(options);
			break;

		// Voice
			
		case CMD_VC_PLAY_FROM_VOICE_TAG:
			handlePlayFromVoiceTagWithContext(options);
			break;
		case CMD_VC_ATTACH_VOICE_TAG_FOR_GROUPING:
			handleAttachVoiceTagForGroupingWithContext(options);
			break;
		case CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS:
			handleDetachVoiceTagOfSelectedObjects(options);
			break;

		default:
			result = false;
			break;

		}

		// Unhandled commands reach the extenders only for containers. The first extender that
		// returns true stops the search, so registration order decides which one wins.
		if ( result == false && isContainer() ){
			switch(cmd)
			{
				default:
					result = false;
					break;
			}
			if ( result == false ){
				// let the registered extenders try the command

				if ( _unitContainerExtenders != null ){

					for ( INtUnitContainerExtender extender : _unitContainerExtenders ){

						result = extender.performCommand(cmd, options, this);

						if (result) {
							break;
						}
					}
				}
			}
		}

		return result;
	}

	public boolean processEnableCommand(NtCommand command, boolean enabled){
		return cp_default.processEnableCommand(command, enabled);
	}
	public boolean processSelectCommand(NtCommand command, int checked){
		return cp_default.processSelectCommand(command, checked);
	}
	public boolean processInhibitCommand(NtCommand command){
		return cp_default.processInhibitCommand(command);
	}

	/**
	 * Opens the pen settings dialog only when selection info is present, the subclass derives a
	 * pen style from it, and no fragment tagged "PenSettings" is already showing, which prevents a
	 * second dialog. On OK, the edited style is applied to the same selection data captured here.
	 */
	void handleChangeStrokeStyle(CmContext options) {
		Object selectData = options.getExtData(ContextDef.SELECT_INFO);
		if (selectData != null) {
			NtPenStyle penStyle0 = penStyleFromSelection(selectData);
			if (penStyle0 != null) {
				// Assumes a current activity exists; only the fragment manager is checked for
				// null.
				FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
				if ( fragmentManager != null && null == fragmentManager.findFragmentByTag("PenSettings") ){
					final PenSettings2 dlg = new PenSettings2(penStyle0, true);
					dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
						@Override
						public void onDialogClosed(String tag, Bundle result, boolean isOK) {
							if ( isOK ){
								applyPenStyle(dlg.getPenStyle(), selectData);
							}
						}
					});
					dlg.show(fragmentManager, "PenSettings");
				}
			}
		}
	}

	/**
	 * Works like handleChangeStrokeStyle, but for shape styles under the "ShapeSettings" fragment
	 * tag; the dialog also receives an empty arguments Bundle.
	 */
	void handleChangeShapeStyle(CmContext options) {

		Object selectData = options.getExtData(ContextDef.SELECT_INFO);
		if (selectData != null) {

			NtPenStyle shapeStyle0 = shapeStyleFromSelection(selectData);
			if (shapeStyle0 != null) {
				FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
				if ( fragmentManager != null && null == fragmentManager.findFragmentByTag("ShapeSettings") ){

					Bundle args = new Bundle();
					final ShapeSettings dlg = new ShapeSettings(shapeStyle0, true);
					dlg.setArguments(args);
					dlg.setOnClosedListener(new UiDialog.OnClosedListener(){
						@Override
						public void onDialogClosed(String tag, Bundle result, boolean isOK) {
							if ( isOK ){
								applyShapeStyle(dlg.getPenStyle(), selectData);
							}
						}
					});
					dlg.show(fragmentManager, "ShapeSettings");
				}
			}
		}
	}

	public boolean canFocus() {
		return true;
	}
	public boolean isContainer() {
		return false;
	}

	public void setFocus(NtFocusOption option){

	}

	public void killFocus(boolean isFocusOutFromDescendents){

	}

	/**
	 * Compares by identity with the app frame's focus unit; there is no null check, so this needs
	 * an app frame.
	 */
	public boolean hasFocus() {
		return (getAppFrame().getFocusUnit() == this);
	}
	public boolean isReadonly() {
		return _readOnly;
	}
	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	public static enum GeometricPropsOption
	{
		None,
		Scaling,
	}

	public void setGeometricProps(GeometricProps geo, EditContext ediContext, GeometricPropsOption option)
	{

	}

	/**
	 * Convenience overload that passes GeometricPropsOption.None.
	 */
	public void setGeometricProps(GeometricProps geo, EditContext ediContext)
	{
		setGeometricProps(geo, ediContext, GeometricPropsOption.None);
	}

	/**
	 * After the base sprite geometry changes, the tag sprite's size and counter-rotation are
	 * synced again and the marker is redrawn. Before initAfter, _tagSprite is null and only the
	 * base update happens.
	 */
	@Override
	protected void setSpriteGeometry(GeometricProps geo) {

		super.setSpriteGeometry(geo);
		if (_tagSprite != null) {

			Sprite parentSprite = getBaseSprite();
			_tagSprite.setWidth(parentSprite.getWidth());
			_tagSprite.setHeight(parentSprite.getHeight());
			_tagSprite.setRotation(-parentSprite.getRotation());
			updateTagSprite(_mediaType);
		}
	}

	


	public boolean hasSelect() { return false; }
	public void deselect(){}

	public boolean handleStyleChanged()
	{
		return false;
	}

	public void selectUnit(NtUnitController unitController){}

	public SizeF getMinSize()
	{
		return new SizeF(0.0f,0.0f);
	}

	/**
	 * Defaults to the plain minimum size, which is zero by zero in this class.
	 */
	public SizeF getScalingMinSize()
	{
		return getMinSize();
	}

	public String extractText() {
		return "";
	}

	public Set<NtPenStyle> extractPenStyles(){
		return null;
	}

	public NtPenStyle penStyleFromSelection(Object selectData) {
		return null;
	}

	public void applyPenStyle(NtPenStyle penStyle, Object selectData) {
	}

	public NtPenStyle shapeStyleFromSelection(Object selectData) {
		return null;
	}

	public void applyShapeStyle(NtPenStyle penStyle, Object selectData) {
	}

	public void addUnit(IModel unitModel, CmContext optionalContext){
	}

	public void removeUnit(NtUnitController unitController, CmContext optionalContext) {
	}

	public NtUnitController unitHitTest(PointF pos) {
		return null;
	}

	public boolean isBusy()
	{
		return false;
	}

	/**
	 * The unit ID is read from the model on every call; it is the identity used for tag events and
	 * as getObjectId.
	 */
	public String getUnitId()
	{
		return getModel().getPropertyAsString(ModelDef.UNITID);
	}

	public String linkHitTest(PointF localTapPos) {
		return null;
	}

	/**
	 * Returns a new empty list on each call, so in this class commandsForSelectedUnits never runs
	 * its extender loop.
	 */
	public List<NtUnitController> getSelectedUnitControllers() {
		return new ArrayList<NtUnitController>();	// empty list
	}

	public int getSelectedCount() {
		return 0;
	}

	public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter taggedObjectFilter) {
		return null;
	}

	public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {
		return 0;
	}

	/**
	 * Uses the same filter as play-from-voice-tag and the detach check.
	 */
	public CtTaggedObjectFilter getObjectFilterForTag() {
		return VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager());
	}

	/**
	 * Unlike preDestroyController, this does not check the tag manager for null.
	 */
	public void addTagEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler) {
		CtDocTagManager tagManager = getDocTagManager();
		tagManager.addTagChangedEventHandler(eventHandler);
	}

	public void removeTagEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler) {
		CtDocTagManager tagManager = getDocTagManager();
		tagManager.removeTagChangedEventHandler(eventHandler);
	}

	public void collectSelectedAuthorInfos(List<NtAuthorInfo> result) {
		// do nothing in default.
	}
	
	// ------- CtTaggableObject

	@Override
	public CtObjectType getObjectType() {
		return CtObjectType.CT_OBJTYPE_UNIT;
	}

	@Override
	public String getObjectId() {
		return getUnitId();
	}

	@Override
	public CtTaggableObject getOwnerUnit() {
		return null;
	}

	/**
	 * Bounds come from the controller's own x, y, width and height.
	 */
	@Override
	public RectEx getObjectBounds() {
		return new RectEx(getX(), getY(), getWidth(), getHeight());
	}
	
	public CtTaggableObject tagHitTest(PointF localPoint) {
		// point can be ignored.
		return null;
	}
	
	public CtDocTagManager getDocTagManager() {
		return getDocument().getDocTagManager();
	}

	@Override
	public CtTaggableObject getParentObject() {
		return null;
	}

	@Override
	public Sprite getObjectSprite() {
		return null;
	}

	/**
	 * Redraws on the UI thread through CmTaskManager. The sprite is cleared first, so turning the
	 * tag display off or changing media erases the marker. The marker is redrawn only in
	 * tag-display mode with MEDIATYPE_NONE and when this unit has at least one voice tag. Any
	 * exception while drawing is caught and ignored.
	 */
	public void updateTagSprite(final ControllerContext.MediaType mediatype) {
		if (_tagSprite != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					_tagSprite.getGraphics().clear();
					if (_displayTag && mediatype == ControllerContext.MediaType.MEDIATYPE_NONE) {
						try {
							// erase and draw.
							CtDocTagManager tagManager = getDocTagManager();
							List<CtTagInstance> tags = tagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, Collections.singletonList((CtTaggableObject)NtUnitController.this), true);
							if (tags != null && tags.size() > 0) {
								
						        // Rotating the origin leaves it at (0, 0), so x and y come out as
						        // -8 and the 16 by 16 marker is centred on the unit's local
						        // origin. The rotation is converted from radians to degrees for
						        // Matrix.
						        float[] tagPoints = new float[]{0.0f, 0.0f};
								Matrix mat = new Matrix();
								mat.setRotate((float)(getRotation() * (180.0/Math.PI)));
								mat.mapPoints(tagPoints);

								final double tagGraphicWidth = 16;
								final double tagGraphicHeight = 16;
								final double x = tagPoints[0] - tagGraphicWidth / 2;
								final double y = tagPoints[1] - tagGraphicHeight / 2;
								
								double tagGraphicTopY = y;
								for (CtTagInstance tagInstance : tags) {
									RectEx tagGraphicRect = new RectEx((float)x, (float)tagGraphicTopY, (float)tagGraphicWidth, (float)tagGraphicHeight);
									tagInstance.drawForSprite(_tagSprite, tagGraphicRect);
									tagGraphicTopY = tagGraphicTopY - tagGraphicHeight - 1;
									// The loop exits after its first pass, so only the first voice
									// tag instance is drawn.
									break;
								}

							}
						}
						catch (Throwable e) {
						}
					}
				}
			});
		}
	}

	// --- Notify methods to CtDocTagManager.
	protected void notifyObjectAdded(CtTaggableObject object) {
		// Each single-object notify wraps the object in a singleton list and forwards it to the
		// list form.
		notifyObjectsAdded(Collections.singletonList(object));
	}

	protected void notifyObjectsAdded(List<CtTaggableObject> objectList) {
		// do nothing
	}

	protected void notifyObjectRemoving(CtTaggableObject object) {
		notifyObjectsRemoving(Collections.singletonList(object));
	}

	/**
	 * Forwards only when some ancestor supplies an object listener; otherwise the notice is
	 * dropped.
	 */
	protected void notifyObjectsRemoving(List<CtTaggableObject> objectList) {
		if (getObjectListener() != null) {
			getObjectListener().notifyObjectsRemoving(objectList);
		}
	}

	protected void notifyObjectGeometricChanged(CtTaggableObject object) {
		notifyObjectsGeometricChanged(Collections.singletonList(object));
	}

	protected void notifyObjectsGeometricChanged(List<CtTaggableObject> objectList) {
		if (getObjectListener() != null) {
			getObjectListener().notifyObjectsGeometricChanged(objectList);
		}
	}

	protected void notifyObjectContentChanged(CtTaggableObject object) {
		// do nothing
	}

	protected void notifyObjectsContentChanged(List<CtTaggableObject> objectList) {
		// do nothing
	}
	
	@Override
	public CtObjectListener getObjectListener() {
		// Walks up the parent chain, so the first ancestor that overrides this supplies the
		// listener; at the top of the chain it is null.
		return (getParent() != null ? ((INtController)getParent()).getObjectListener() : null);
	}

	// VOICE
	
	public boolean canPerformPlayFromVoiceTag() {

		// Enabled only when the command manager reports the command enabled and at least one
		// selected object passes the voice-play filter. The base selection count is 0, so here it
		// is always false.
		boolean ret = false;
		NtCommandManager ntCommmandManager = getCommandManager();
		if (ntCommmandManager.isCommandSurelyEnabled(NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG)) {
			CtTaggedObjectFilter filter = VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager());
			int selectedCount = getSelectedTaggableObjectCount(filter);
			if (selectedCount != 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Finds the earliest action time among the author infos, starting from now. For example, times
	 * one hour and two hours ago leave the two-hour-ago time. It then asks the main sheet's
	 * recordings manager whether a recording exists at that moment. An empty list, or no editor
	 * window, sheet or manager, yields false.
	 */
	public boolean canPerformPlayFromAuthorInfo(List<NtAuthorInfo> authorInfos) {

		boolean ret = false;
		NtCommandManager ntCommmandManager = getCommandManager();
		if (ntCommmandManager.isCommandSurelyEnabled(NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO)) {
			if (!authorInfos.isEmpty()) {
				Date earliestDate = new Date();
				for (NtAuthorInfo authorInfo : authorInfos) {
					Date currentDate = authorInfo.getActionTime();
					if (earliestDate.compareTo(currentDate) > 0) {
						earliestDate = currentDate;
					}
				}
				NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
				if (editorWindowController != null) {
					NtNoteController noteController = editorWindowController.getMainSheet();
					if (noteController != null) {
						VcRecordingsManager recordingsManager = noteController.getRecordingsManager();
						if (recordingsManager != null) {
							ret = recordingsManager.isExistTicketAt(earliestDate);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Needs exactly one selected object that passes the attach filter, plus a recorder that is
	 * stopped, so nothing can be attached while recording.
	 */
	public boolean canPerformAttachVoiceTag() {

		boolean ret = false;
		if (VcUtil.canPerformAttachVoiceTag()) {
			CtTaggedObjectFilter filter = VcUtil.createTaggedObjectFilterForAttachVoiceTag();
			int selectedCount = getSelectedTaggableObjectCount(filter);
			if (selectedCount == 1) {	// Single object
				VcRecorder recorder = VcRecorder.getSharedInstance();
				if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public boolean canPerformDetachVoiceTagSelectedObjects() {

		boolean ret = false;
		NtCommandManager ntCommmandManager = getCommandManager();
		if (ntCommmandManager.isCommandSurelyEnabled(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS)) {
			CtTaggedObjectFilter filter = VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager());
			int selectedCount = getSelectedTaggableObjectCount(filter);
			if (selectedCount != 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The base version does nothing; subclasses supply the grouping behavior.
	 */
	void handleAttachVoiceTagForGroupingWithContext(CmContext options) {
		/*
		 * for override
		 */
	}
	
	/**
	 * Gathers the voice tag instances of the filtered selection and hands them to VcUtil for
	 * playback; an empty or null selection does nothing.
	 */
	void handlePlayFromVoiceTagWithContext(CmContext options) {

		CtDocTagManager tagManager = getDocTagManager();
		CtTaggedObjectFilter filter = VcUtil.createTaggedObjectFilterForPlayVoiceTag(tagManager);
		List<CtTaggableObject> selectedTaggableObjects = getSelectedTaggableObjects(filter);
		if (selectedTaggableObjects != null && !selectedTaggableObjects.isEmpty()) {
			/* get TAGINSTANCE_VOICE */
			List<CtTagInstance> voiceTagInstances = tagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, selectedTaggableObjects, true, false);
			VcUtil.playFromVoiceTagInstances(voiceTagInstances);
		}
	}

	void handleDetachVoiceTagOfSelectedObjects(CmContext options) {

		CtTaggedObjectFilter filter = VcUtil.createTaggedObjectFilterForPlayVoiceTag(getDocTagManager());
		List<CtTaggableObject> selectedTaggableObjects = getSelectedTaggableObjects(filter);
		if (selectedTaggableObjects != null && !selectedTaggableObjects.isEmpty()) {
			/* get TAGINSTANCE_VOICE */
			NtNoteController noteController = getNoteController();
			CtDocTagManager tagManager = getDocTagManager();
			List<CtTagInstance> voiceTagInstances = tagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, selectedTaggableObjects, true, false);
			for (CtTagInstance tagInstance : voiceTagInstances) {
				VcUtil.detachVoiceTag(tagInstance, noteController, null);
			}
			// After detaching, the command's selection state is reset to 0 through the command
			// manager.
			getCommandManager().selectCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, 0);
		}
	}
	
	@Override
	public boolean listenBroadcast(BroadcastContext context) {

		// Always runs the base handling first and returns its result; the cases below only update
		// tag display and do not change the return value.
		boolean ret = super.listenBroadcast(context);
		if (context instanceof NtToolModeChangedContext) {
			NtToolModeChangedContext mx = (NtToolModeChangedContext)context;
			NtDocument.EditMode editMode = mx.getEditMode();
			// Only VIEWMODE shows tags and subscribes the listener; every other mode hides them
			// and unsubscribes. A redraw then follows, either drawing the marker or clearing it.
			if (editMode == NtDocument.EditMode.VIEWMODE) {
				_displayTag = true;
				getDocTagManager().addTagChangedEventHandler(_tagSpriteUpdateListener);
			}
			else {
				_displayTag = false;
				getDocTagManager().removeTagChangedEventHandler(_tagSpriteUpdateListener);
			}
			updateTagSprite(_mediaType);
		}
		else if (context instanceof MediaChangedBroadcastContext) {
			MediaChangedBroadcastContext mx = (MediaChangedBroadcastContext)context;
			ControllerContext.MediaType newMediaType = mx.getMediaType();
			// Redraws only on a real change of media type, so a repeated broadcast costs nothing.
			if (newMediaType != _mediaType) {
				_mediaType = newMediaType;
				updateTagSprite(_mediaType);
			}
		}
		return ret;
	}

}
