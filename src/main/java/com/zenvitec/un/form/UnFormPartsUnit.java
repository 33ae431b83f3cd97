/*
 * Controller for "$formparts" unit models that relies on UnFormBase for construction and
 * initialisation. Its form sprite update is empty, so this unit adds no form drawing of its own.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtUnitController;

public class UnFormPartsUnit extends UnFormBase {
	/*=================================================================*\
     * Constants
    \*=================================================================*/
    public static final String MODELTYPE = "$formparts";

    /*=================================================================*\
     * Constructor
    \*=================================================================*/
    public UnFormPartsUnit(ControllerContext parent, IModel model, String oid){
        super(parent, model, oid);
    }

    /*=================================================================*\
     * Public Methods
    \*=================================================================*/

    @Override
    protected void init(ControllerContext context)
    {
        super.init(context);
    }

    @Override
    protected void initAfter(ControllerContext context, int flags)
    {
        // Only the base initialisation runs; no layout or other setup is added here.
        super.initAfter(context, flags);
    }

	/*=================================================================*\
     * Overrides
    \*=================================================================*/
	@Override
    protected void updateFormSprite(ControllerContext.MediaType mediatype)
    {
    }
    
    /*=================================================================*\
     * ModelDef
    \*=================================================================*/
    public class ModelDef extends NtUnitController.ModelDef {
        public final int VERSION_LATEST = 1;
    }
}
