/*
 * Builds the controller tree for a model tree and keeps a registry from model ID to controller.
 * Creators are registered per model type. createAsDepthFirst walks the models depth-first, makes a
 * controller for each model whose type has a creator, and attaches it to ctx.parent. ctx.parent is
 * swapped in and restored through the _parents stack around each subtree. The lookup methods
 * answer from the registry, which removeController empties entry by entry as controllers are
 * destroyed.
 */
package com.zenvitec.df.controller;

import android.util.SparseArray;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ControllerFactory {
    public static interface IControllerCreator {
        DfController create(ControllerContext ctx, IModel model, String type);
    }
    
    private Map<String, IControllerCreator> _factoryMap = new HashMap<String, IControllerCreator>();
    private SparseArray<DfController> _controllerMap = new SparseArray<DfController>();
    
    private Stack<DfController> _parents = new Stack<DfController>();
    
    /**
     * A null creator unregisters the type, so later models of that type get no controller and
     * their children go to the nearest created ancestor.
     */
    public void install(String type, IControllerCreator factory) {
        if (factory != null) {
            _factoryMap.put(type, factory);
        } else {
            _factoryMap.remove(type);
        }
    }
    
    public boolean checkValidType(String type) {
        return _factoryMap.containsKey(type);
    }
    
    /**
     * Returns null when the model has no type, has no installed creator, or its creator throws.
     * The exception is logged, not propagated, so one model cannot stop the whole build. A new
     * controller is stored under its model ID, replacing any earlier entry for that ID.
     */
    private DfController createControllerAsync(ControllerContext ctx, IModel model) {
        String type = model.getModelType();
        if (type == null) {
            return null;
        }
        
        DfController ctr = null;
        try {
            IControllerCreator factory = _factoryMap.get(type);
            if (factory != null) {
                ctr = factory.create(ctx, model, type);
                _controllerMap.put(model.getModelID(), ctr);
            }
        } catch (Exception e) {
            CmLog.error(e);
            CmLog.error("create controller failed : " + type);
        }
        return ctr;
    }
    
    public void removeController(DfController ctr) {
        _controllerMap.remove(ctr.getModel().getModelID());
    }
    
    public DfController createAsDepthFirst(ControllerContext ctx, IModel model, int initChildIndex) {
        DfController ctr = createControllerAsync(ctx, model);
        if (ctr == null) {
            return null;
        }
        // When demandChild accepts the index, the model's children are not walked here, and the
        // controller is only flagged purged.
        if (ctr.demandChild(initChildIndex)) {
            ctr.setPurged(true);
        } else {
            // The old parent is saved before ctr becomes ctx.parent, because child constructors
            // read ctx.parent. The pop still restores it after a failing child, since that
            // exception is caught first.
            _parents.push(ctx.parent);
            ctx.parent = ctr;
            try {
                createChildrenAsDepthFirst(ctx, model);
            } catch (Exception e) {
                CmLog.error(e);
            }
            ctx.parent = _parents.pop();
        }
        return ctr;
    }
    
    public void createChildrenAsDepthFirst(ControllerContext ctx, IModel parent) {
        IModel child = parent.getFirstChild();
        if (child == null) {
            return;
        }
        // i counts every sibling, including those that got no controller, and is the index handed
        // to demandChild.
        int i = 0;
        do {
            if (ctx.isCancelled()) {
                break;
            }
            DfController c = createAsDepthFirst(ctx, child, i);
            if (c != null) {
                ctx.parent.addChild(c);
            } else {
                // A model without a controller is passed over and its children are added to the
                // current ctx.parent. For A(controller) > B(no type) > C(controller), C becomes a
                // direct child of A's controller, and its index restarts at 0 within B.
                createChildrenAsDepthFirst(ctx, child);
            }
            child = child.getNextSibling();
            i++;
        } while (child != null);
    }
    
    public DfController getControllerOf(IModel model) {
        if (model == null) {
            return null;
        }
        DfController ctr = _controllerMap.get(model.getModelID());
        return (ctr != null ? ctr : null);
    }
    
    public DfController getAncestorControllerOf(IModel model) {
        if (model == null) {
            return null;
        }
        List<Integer> ancestorIds = DfUtility.getAncestorModelIDs(model);
        // Scans the ancestor ID list from its last entry to its first and returns the first
        // registered controller, or null if none is registered.
        for (int i = ancestorIds.size() - 1; i >= 0; i--) {
            DfController ctr =  _controllerMap.get(ancestorIds.get(i));
            if (ctr != null) {
                return ctr;
            }
        }
        return null;
    }
    
    public DfController getDescendantControllerOf(IModel model) {
        if (model == null) {
            return null;
        }
        DfController ctr = _controllerMap.get(model.getModelID());
        if (ctr != null) {
            return ctr;
        }
        // Pre-order search: the model's own controller wins, then each child subtree in sibling
        // order.
        for (IModel child = model.getFirstChild(); child != null; child = child.getNextSibling()) {
            ctr = getDescendantControllerOf(child);
            if (ctr != null) {
                return ctr;
            }
        }
        return null;
    }
}
