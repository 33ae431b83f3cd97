/*
 * Controller for a layer. It names its base sprite "layer", keeps the sprite's visibility in step
 * with the model's visible property (true when absent), and reports itself as the current unit
 * container. Geometry changes from below are passed to its parent with the original subject.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

public class DfLayerController extends DfController {
	public class ModelDef {
		public static final String VISIBLE = "visible";
	}
	
	public DfLayerController(ControllerContext ctx, IModel model, String type) {
		super(ctx, model, type);

        _sprite.name = "layer";
        _sprite.setVisible(getVisible());
    }
    
    /* init/finalizer
     ********************************************************************************/
	@Override
	protected void init(ControllerContext ctx) {
		super.init(ctx);
    }
	
	@Override
	protected void initAfter(ControllerContext ctx, int index) {
		super.initAfter(ctx, index);
        
        // Binding runs only after the children have initialised. Index -1 from
        // initChildrenDescendants appends the sprite, while an index from attachToControllerTree
        // places it before the next sibling's sprite.
        _parent.bindToSpriteTree(this, index);
	}
    
    /* for manager
     ********************************************************************************/
    @Override
    public DfController getCurrentUnitContainer() {
        return this;
    }
    
    /* notify handler
     ********************************************************************************/
    @Override
    public boolean geometricPropsChanged(GeometricProps props, DfController _subjectCtr, EditContext editContext) {
        return( _parent != null ? _parent.geometricPropsChanged(props, _subjectCtr,  editContext) : false);
    }
    ///////////////////////////////
    public boolean getVisible() {
        return _model.getPropertyAsBool(ModelDef.VISIBLE, true);
    }
    public void setVisible(boolean visible) {
        _model.setProperty(ModelDef.VISIBLE, visible);
        _sprite.setVisible(visible);
    }
}
