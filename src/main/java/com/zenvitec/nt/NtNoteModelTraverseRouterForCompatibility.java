/*
 * Routes a traversal of a $freenote model so that its attachments, settings and recordings
 * submodels are visited first, in that order, before the base class's default routing. After each
 * of these visits the context is checked, and a cancelled traversal returns at once, visiting
 * nothing further and skipping the default route.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelTreeTraverseRouter;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;

public class NtNoteModelTraverseRouterForCompatibility extends ModelTreeTraverseRouter {
    
    // ----------------------------------
    // public overridden methods to implement special router
    // ----------------------------------

    @Override
    public void route(IModel target, ModelTraverser traverser, ModelVisitContext context) {
        
        assert "$freenote" == target.getModelType();
        
        // 後方互換処理
        IModel attachmentsModel = target.getPropertyAsModel("attachments");
        // An absent property is skipped, so a model lacking any of these submodels still
        // traverses.
        if (attachmentsModel != null) {
            traverser.traverse(attachmentsModel, context);
            if(context.isCancelled()) return;
        }
        
        IModel settingsModel = target.getPropertyAsModel("settings");
        if (settingsModel != null) {
            traverser.traverse(settingsModel, context);
            if(context.isCancelled()) return;
        }

        // Recodingsの要素をVisitする
        IModel recordingsModel = target.getPropertyAsModel("recordings");
        if (recordingsModel != null) {
            traverser.traverse(recordingsModel, context);
            if(context.isCancelled()) return;
        }
        
        // デフォルトのVisit処理
        super.route(target, traverser, context);
    }
    
}
