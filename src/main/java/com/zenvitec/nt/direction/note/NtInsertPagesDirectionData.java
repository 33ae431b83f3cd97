/*
 * Wraps an IModel-backed insert-pages direction, keeping a local flat list of alternating
 * reference page IDs and page-model lists that is written back to the model's "il" property after
 * each insertion. The constructor copies any list the model already holds, and the index accessors
 * read the pairs back by position. hidePrivateLayers detaches layer children of type "$layer" with
 * layerType "system:private" from the queued page models and records where each sat, so
 * restoreHiddenPrivateLayers can put them back; hiding again first restores what is still hidden.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.ArrayList;
import java.util.List;

public class NtInsertPagesDirectionData extends NsDirectionData {

    final static private String MMJNT_MODELTYPE_INSERTPAGESDIRECTION = "insertpagesdirection";
    final static private int MMJNT_MODELPROPVALUE_INSERTPAGESDIRECTION_VERSION_LATEST = 1;
    final static private String MMJNT_MODELPROP_INSERTPAGESDIRECTION_INSERTION_LIST = "il";
    final static private String MMJNT_MODELPROP_INSERTPAGESDIRECTION_PAGE_ID = "pid";


/*
element: [refPageID, pageModels(list), refPageID, pageModels(list), ...]
*/
    private List<Object> m_pageInsertionList;

    public NtInsertPagesDirectionData(IModel direction) {
        super(direction);

        m_pageInsertionList = null;

        if (direction != null) {
            List insertionList = direction.getPropertyAsList(MMJNT_MODELPROP_INSERTPAGESDIRECTION_INSERTION_LIST);
            if (insertionList != null) {
                // Copying the list keeps the model's own list untouched when later insertions
                // append to m_pageInsertionList.
                m_pageInsertionList = new ArrayList<Object>(insertionList); // copy list
            }
        }

        // A null direction or a missing "il" property leaves an empty list, so insertionCount
        // returns 0 and insertPageModels can append without a null check.
        if (m_pageInsertionList == null) {
            m_pageInsertionList = new ArrayList<Object>();
        }

        // A null m_hiddenPrivateLayerList means nothing is hidden, which makes
        // restoreHiddenPrivateLayers a no-op.
        m_hiddenPrivateLayerList = null;
    }

    static public NtInsertPagesDirectionData newDirectionDataWithModelManager(IModelManager modelManager) {

        // The new model gets the insert-pages type and version 1, so isTargetDirection accepts it.
        IModel directionModel = modelManager.newModel(MMJNT_MODELTYPE_INSERTPAGESDIRECTION);
        directionModel.setVersion(MMJNT_MODELPROPVALUE_INSERTPAGESDIRECTION_VERSION_LATEST);

        return new NtInsertPagesDirectionData(directionModel);
    }

    @Override
    public void destroy() {
        m_pageInsertionList = null;
        m_hiddenPrivateLayerList = null;
        super.destroy();
    }

    public static boolean isTargetDirection(Object direction) {
        return NsDirectionData.isModelDirection(direction, MMJNT_MODELTYPE_INSERTPAGESDIRECTION);
    }


    @Override
    public IModel getDirection() {
        
            // Returns null when the wrapped direction is missing or not an IModel;
            // insertPageModels relies on a non-null result.
            if (m_direction == null || !(m_direction instanceof IModel)) {
                return null;
            }
            return (IModel) m_direction;
    }

    public void insertPageModels(List pageModels, String refPageID) {
        // Each call appends one pair: after two calls the list is [idA, listA, idB, listB],
        // insertionCount is 2 and refPageIDAtIndex(1) is idB.
        m_pageInsertionList.add(refPageID);
        m_pageInsertionList.add(new ArrayList<IModel>(pageModels));    // 新たに生成したListに追加(参照渡しを回避)

        // The whole accumulated list is stored again on every insertion, so the model's property
        // matches the local list after each call.
        getDirection().setProperty(MMJNT_MODELPROP_INSERTPAGESDIRECTION_INSERTION_LIST, m_pageInsertionList);
    }

    /*
     * element: [parentModel, prevSibling, layerModel, parentModel, prevSibling, layerModel, ...]
     */
    private List<IModel> m_hiddenPrivateLayerList;
    public void hidePrivateLayers() {
        // Restoring first keeps earlier hidden layers from being lost when the record list is
        // replaced below.
        if (m_hiddenPrivateLayerList != null) {
            restoreHiddenPrivateLayers();
        }

        m_hiddenPrivateLayerList = new ArrayList<IModel>();
        int pageCount = this.insertionCount();
        for (int ix = 0; ix < pageCount; ++ix) {
            List<IModel> pageModels = this.pageModelsAtIndex(ix);
            for (IModel pageModel : pageModels) {
                IModel nextLayer = null;
                // Children are walked from last to first, and the previous sibling is read before
                // any removal so the walk can continue once layerModel is detached.
                for (IModel layerModel = pageModel.getLastChild(); layerModel != null; layerModel = nextLayer) {
                    nextLayer = layerModel.getPrevSibling();
                    if ("$layer".equals(layerModel.getModelType())) {
                        String layertype = layerModel.getPropertyAsString("layerType");
                        if ("system:private".equals(layertype)) {
                            // Each hidden layer adds a triple of parent page, preceding sibling
                            // (null if the layer was first) and the layer itself.
                            m_hiddenPrivateLayerList.add(pageModel);
                            m_hiddenPrivateLayerList.add(nextLayer);
                            m_hiddenPrivateLayerList.add(layerModel);
                            pageModel.remove(layerModel);
                        }
                    }
                }
            }
        }
    }
    public void restoreHiddenPrivateLayers() {
        if (m_hiddenPrivateLayerList != null) {
            // The list holds triples, so this is the number of hidden layers, not pages.
            int pageCount = m_hiddenPrivateLayerList.size() / 3;
            // Triples are replayed in reverse so each layer's recorded predecessor is already back
            // in place. Example: children [A, B], both private, are recorded as (p, A, B) then (p,
            // null, A); A returns first, then B goes after A.
            for (int ix = pageCount - 1; ix >= 0; --ix) {
                IModel parentModel = m_hiddenPrivateLayerList.get(ix * 3);
                IModel beforeModel = m_hiddenPrivateLayerList.get(ix * 3 + 1);
                IModel layerModel = m_hiddenPrivateLayerList.get(ix * 3 + 2);
                // The layer goes before the node now following its recorded predecessor, or before
                // the first child when it had no predecessor.
                IModel refModel = (beforeModel == null) ? parentModel.getFirstChild() : beforeModel.getNextSibling();
                parentModel.insertBefore(refModel, layerModel);
            }
            // Clearing the record makes a second restore do nothing.
            m_hiddenPrivateLayerList = null;
        }
    }


    public List<IModel> pageModelsAtIndex(int ix) {
        // Page-model lists sit at odd positions, so index 0 reads element 1.
        return (List<IModel>) m_pageInsertionList.get(ix * 2 + 1);
    }

    public int insertionCount() {
        // Each insertion takes two elements; integer division would drop a trailing unpaired
        // element.
        return m_pageInsertionList.size() / 2;
    }

    public String refPageIDAtIndex(int ix) {
        // Reference page IDs sit at even positions, so index 1 reads element 2.
        return (String) m_pageInsertionList.get(ix * 2);
    }

}
