/*
 * Debug container unit that draws its bounds as a rectangle, focuses child units when they are
 * tapped, adds child units with automatic placement, and records and replays undo for those
 * additions and for its own geometry changes. init registers a tap listener that
 * preDestroyController removes, and setFocus, killFocus and size changes redraw the frame through
 * updateSprite. addUnit and setGeometricProps push undo models whose type performUndoOrRedo
 * dispatches on. registerPerformer must be called on the model manager so that those models pass
 * DummyUndoPerformer's version check.
 */
package com.zenvitec.un.dummy;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.util.UnGeoPropUndoSupport;

/**
 * dummy unit for debug.
 *
 */
public class UnDummyUnit extends NtUnitController
{
	public UnDummyUnit(ControllerContext contctx, IModel model, String type)
	{
		super(contctx, model, type);
	}

	protected void init(ControllerContext contctx)
	{
		super.init(contctx);

		_sprite.setClipping(true);
		_sprite.name = "dummyUnit";
		// The listener is kept in a field so that preDestroyController can remove the same
		// instance that is added here.
		_tapListener = new TapListener() {
			@Override
			public void tap(TouchEvent ev) {
				onTapped(ev);
			}
		};
		getAppFrame().getInteractiveEventManager().addTapListener(_tapListener);

		// Draws the initial frame after the sprite is configured, in the style that matches the
		// current focus.
		updateSprite(hasFocus());
	}

	/**
	 * Walks the children in order and requests focus for each focusable unit whose sprite contains
	 * the tap. A tap outside a focused unit never removes its focus, and when children overlap,
	 * every hit child receives a request.
	 */
	private void onTapped(TouchEvent ev)
	{
		// iterate childlen
		for (DfController ctrl : _children) {

			if (!(ctrl instanceof NtUnitController))
				continue;

			NtUnitController unit = (NtUnitController)ctrl;
			if (!unit.canFocus())
				continue;

			// The tap point is converted from viewport to stage, then to this sprite, then to the
			// child's local space, so the hit test works in the child's coordinates; the
			// conversion is repeated for each child because each child has its own transform.
			PointF pt = ev.getPoint();
			pt = getViewport().viewportToStage(pt);
			pt = getStage().stageToSprite(pt);
			pt = unit.getBaseSprite().globalToLocal(pt);

			if (unit.getBaseSprite().hitTestPoint(pt)) {
				if (!unit.hasFocus())
					getAppFrame().requestSetFocus(unit);
			} else if (unit.hasFocus()) {
				// focus is left unchanged
			}
		}
	}

	public void preDestroyController(ControllerContext contctx)
	{
		super.preDestroyController(contctx);
		getAppFrame().getInteractiveEventManager().removeTapListener(_tapListener);
	}

	public boolean isContainer() { return true; }

    @Override
    public float getHeight()
    {
    	// A zero height falls back to the page's paper height, and getWidth does the same with the
    	// paper width, so auto-placement in addUnit measures against the page.
    	float h = super.getHeight();
    	if (h == 0)
    		h = getPageController().getPaperHeight();
    	return h;
    }

    @Override
    public float getWidth()
    {
    	float w = super.getWidth();
    	if (w == 0)
    		w = getPageController().getPaperWidth();
    	return w;
    }

	public void setFocus(NtFocusOption option)
	{
		super.setFocus(option);
		// Redraws the frame in its focused style once the base class has handled the focus change;
		// killFocus does the same in the unfocused style.
		updateSprite(true);
	}

	public void killFocus(boolean isFocusOutFromDescendents)
	{
		super.killFocus(isFocusOutFromDescendents);
		updateSprite(false);
	}

	/**
	 * Returns true for every change without reading its arguments.
	 */
	public boolean geometricPropsChanged(GeometricProps gprops, DfController changeController, EditContext editContext)
	{
		return true;
	}

	public void addUnit(IModel unitModel, CmContext contctx)
	{
		/*
		 * - attach controller
		 * - set geoprops
		 * - add to model
		 * - addUndo
		 */


		EditContext editContext = beginEdit(null);
		// Everything from beginEdit to the finally block belongs to one edit, and endEdit runs
		// even when attaching or placing the child throws.
		try {

			// The controller is attached first because auto-placement needs its width and height;
			// the cast throws for a model whose controller is not an NtUnitController.
			NtUnitController unitController = (NtUnitController) DfUtility.attachChildControllerFromModel(unitModel, this, -1);
			GeometricProps geoprops;

			// check if location is specified
			PointF loc = contctx.getExtData("location", null);

			// An explicit "location" in the context takes precedence over "tapPos" and is used
			// unchanged as the origin.
			if (loc != null) {
				geoprops = new GeometricProps( new PointF(loc.x, loc.y), null, null, null );
			} else {
				// auto place
				{
					// Automatic placement keeps a 50-unit margin from the container edges.
					float margin = 50;

					float x = margin;
					float y = margin;
					NtUnitController.AddUnitPosition pos;

					pos = contctx.getExtData("tapPos", null);

					// Example with a 600 by 800 container and a 120 by 80 child: RIGHTBOTTOM gives
					// x = 600 - 120 - 50 = 430 and y = 800 - 80 - 50 = 670, and CENTERCENTER gives
					// x = 240 and y = 360. Any other position, or no "tapPos" at all, leaves the
					// top-left origin at (50, 50).
					if (pos != null) {
						switch (pos) {
						case LEFTBOTTOM:
							// auto-place at the leftbottom of the note
							x = margin;
							y = getHeight() - unitController.getHeight() - margin;
							break;
						case RIGHTTOP:
							x = getWidth() - unitController.getWidth() - margin;
							y = margin;
							break;
						case RIGHTBOTTOM:
							x = getWidth()- unitController.getWidth() - margin;
							y = getHeight() - unitController.getHeight() - margin;
							break;
						case CENTERCENTER:
							x = (getWidth() - unitController.getWidth()) / 2f;
							y = (getHeight() - unitController.getHeight()) / 2f;
							break;
						default:
							break;
						}
					} else {
						// default to left-top
						x = margin;
						y = margin;
					}
					// geo location (origin)
					PointF origin = new PointF(x, y);
					geoprops = new GeometricProps(origin, null, null, null);
				}
			}

			// set geoprops
			unitController.setGeometricProps(geoprops, editContext, GeometricPropsOption.None);

			// add unit model to this container
			getModel().add(unitModel);

			{
				// The undo record stores the child model itself under property "c", so undo can
				// remove exactly that model and redo can add it back; the record joins the same
				// edit context as the placement.
				final  IModel undoModel = DummyUndoPerformer.makeNewUndoModelForController(this, MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO);
				undoModel.setVersion(MMJUN_MODELPROPVALUE_DUMMY_ADD_UNIT_UNDO_VERSION_LATEST);
				undoModel.setProperty(MMJUN_MODELPROP_DUMMY_ADD_UNIT_UNDO_CHILD, unitModel);
				editContext.addUndo(undoModel, true);
			}

			// focus for textunit
			Boolean toFocus = contctx.getExtData("toFocus", false);
			// The "toFocus" flag defaults to false, so focus moves to the new unit only when the
			// caller sets the flag.
			if(toFocus){
				getAppFrame().requestSetFocus(unitController);
			}
		}
		finally {
			endEdit(editContext);
		}
	}

	public void setGeometricProps(GeometricProps gprops, EditContext editContext, GeometricPropsOption option)
	{
		// Without an edit context the call does nothing: no values change and no undo is recorded.
		if (editContext == null) {
			// nothing is applied without an edit context
			return;
		}

		/*
		 * undo info
		 */
		IModel undoModel = DummyUndoPerformer.makeNewUndoModelForController(this, MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO);
		// The undo model is filled before any setter runs, while the controller still holds its
		// old geometry.
		UnGeoPropUndoSupport.pushUndoInfo(this, undoModel, gprops);

		/*
		 * set
		 */
		boolean needupdate = false;

		// Only a size change triggers a redraw, because the frame drawn by updateSprite depends
		// only on width and height; origin, rotation and scale reach the sprite through
		// setSpriteGeometry.
		if (gprops.size != null) {
			setHeight(gprops.size.height);
			setWidth(gprops.size.width);
			needupdate = true;
		}
		if (gprops.origin != null) {
			setX(gprops.origin.x);
			setY(gprops.origin.y);
		}
		if (gprops.rotation != null) {
			setRotation(gprops.rotation);
		}
		if (gprops.contentScale != null) {
			setContentScale(gprops.contentScale);
		}
		setSpriteGeometry(gprops);

		if (needupdate) {
			updateSprite(hasFocus());
		}

		// The undo record is added last, after the new values have been applied.
		editContext.addUndo(undoModel, true);
	}

	public static IModel createNewDummyUnitModel(IModelManager modelManager)
	{
		// New dummy models carry "!version" 1 and the type "$dummy", which is built from
		// MODELTYPE_PREFIX.
		IModel unitModel = modelManager.newModel(MODELTYPE);
		unitModel.setProperty("!version", 1);
		return unitModel;
	}

	private static final String MODELTYPE_PREFIX = "$";
	public static final String MODELTYPE = MODELTYPE_PREFIX + "dummy";

	/* ================================================================= Undo */

	public void performUndoOrRedo(boolean isUndo, IModel model)
	{
		// Dispatches on the undo model's type; an unrecognized type only logs a warning and
		// changes nothing.
		String type = model.getModelType();
		if (type.equals(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO)) {
			performAddUnitUndoOrRedo(isUndo, model);
		}
		else if (type.equals(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO)) {
			performGeopropUndoOrRedo(isUndo, model);
		}
		else {
			CmLog.warn("unknown undo type: %s", type);
		}
	}

	/**
	 * One shared instance validates both dummy undo types. It reads "!type" and "!version" (a
	 * missing version reads as 0) and returns true only when the version equals the latest version
	 * for that type, which is 1 for both. A record with no version, or with an unknown type, is
	 * therefore rejected.
	 */
	private static class DummyUndoPerformer extends NtControllerUndoPerformer
	{
		@Override
		public boolean checkUndoModelVersion(IModel model)
		{
			boolean ret = false;
	
			String type = model.getPropertyAsString("!type");
			int version = model.getPropertyAsInt("!version", 0);
			if (type.equals(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO)) {
				ret = (MMJUN_MODELPROPVALUE_DUMMY_ADD_UNIT_UNDO_VERSION_LATEST == version);
			}
			else if (type.equals(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO)) {
				ret = (MMJUN_MODELPROPVALUE_DUMMY_GEOPROP_UNDO__VERSION_LATEST == version);
			}
			else {
				CmLog.warn("unknown undo type: %s", type);
				ret = false;
			}
			return ret;
		}
	}

	/* ==== addunit */

	private static final String MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO								= "dummyaddunitundo";
	private static final String   MMJUN_MODELPROP_DUMMY_ADD_UNIT_UNDO_CHILD						= "c";
	private static final int      MMJUN_MODELPROPVALUE_DUMMY_ADD_UNIT_UNDO_VERSION_LATEST		= 1;

	protected void performAddUnitUndoOrRedo(boolean isUndo, IModel model)
	{
		/*
		 * add/del unit
		 */
		IModel unitModel = model.getPropertyAsModel(MMJUN_MODELPROP_DUMMY_ADD_UNIT_UNDO_CHILD);
		// Undo removes the child model and then detaches the controller found for it; redo adds
		// the model back and reattaches its controller at index -1, as addUnit does.
		if (isUndo) {
			getModel().remove(unitModel);
			DfController controller = getControllerOf(unitModel);
			DfUtility.detachChildController(controller);
		}
		else {
			getModel().add(unitModel);
			DfUtility.attachChildControllerFromModel(unitModel, this, -1);
		}
	}

	/* ==== geoprop */

	private static final String MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO								= "dummygeopropundo";
	private static final int      MMJUN_MODELPROPVALUE_DUMMY_GEOPROP_UNDO__VERSION_LATEST		= 1;

	protected void performGeopropUndoOrRedo(boolean isUndo, IModel model)
	{
		// After the stored values are restored, setSpriteGeometry is called with a
		// default-constructed GeometricProps, and the frame is redrawn at the restored size in the
		// current focus style.
		UnGeoPropUndoSupport.performUndo(this, model, isUndo);
		setSpriteGeometry(new GeometricProps());
		updateSprite(hasFocus());
	}

	public static void registerPerformer(IModelManager targetModelManager)
	{
		// The same performer is registered for both dummy undo types; unregisterPerformer clears
		// both by registering null.
		DummyUndoPerformer undopf = new DummyUndoPerformer();
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO, undopf);
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO, undopf);
	}

	public static void unregisterPerformer(IModelManager targetModelManager)
	{
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_ADD_UNIT_UNDO, null);
		targetModelManager.registerUndoPerformer(MMJUN_MODELTYPE_DUMMY_GEOPROP_UNDO, null);
	}
	/* ================================================================= internal */

	private void updateSprite(boolean hasFocus)
	{
		// Clears the previous drawing, then strokes a rectangle from (0, 0) to the current width
		// and height (including the paper fallback): a blue 3-unit line when focused, and a 1-unit
		// line in a paler color otherwise.
		float width = getWidth();
		float height = getHeight();

		_sprite.getGraphics().clear();

		PaintSolid	paint;

		if (hasFocus) {
			paint = new PaintSolid(Color.BLUE);
			_sprite.getGraphics().setLinePaint(paint);
			_sprite.getGraphics().setLineWidth(3);
		}
		else {
			paint = new PaintSolid(Color.rgb(0x88, 0x88, 0xff));
			_sprite.getGraphics().setLinePaint(paint);
			_sprite.getGraphics().setLineWidth(1);
		}
		_sprite.getGraphics().drawRect(0, 0, width, height);
	}

	/* ================================================================= implementations */
	private TapListener _tapListener;
}
