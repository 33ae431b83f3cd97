/*
 * Reads a draw-elements XML file into a model. convert loads the file named by the item's external
 * reference, finds the root element in NAMESPACE_URI and hands it to parseDrawElementsElement.
 * That method copies the root's version and geometry attributes onto the model and maps the file
 * version to the inherited m_version. It then takes one of two paths, both of which delegate
 * styles, element and group parsing to the CvDrawIncomingSubconverter superclass. Both paths end
 * by storing a list under the models property: a groups model first, then the parsed element
 * models. convert casts the context without checking, so it relies on accept having returned true
 * for the item.
 */
package com.zenvitec.cv.xml.drawelements;

import static com.zenvitec.cv.xml.drawelements.CvDrawElementDef.*;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Incoming;
import com.zenvitec.cv.xml.draw.CvDrawIncomingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Per-file parse state lives in inherited fields (m_version, m_maxIdCount, m_groupIdMap,
 * m_stylesModel) that parseDrawElementsElement resets or sets, so parses of different files must
 * not overlap on one instance.
 */
public class CvDrawElementIncomingSubconverter extends CvDrawIncomingSubconverter {

    @Override
    public boolean accept(CvConvertItem inItem) {
        boolean rc = true;
        // A null result from CmUtils.as rejects the item; otherwise the context fills the item
        // using the drawelements root element name.
        CvDirectoryConvertContext context = CmUtils.as(inItem.context, CvDirectoryConvertContext.class);
        if (context == null) {
            rc = false;
        } else {
            context.fillIncomingItem(inItem, ELEMENT_DRAWELEMENTS);
        }
        
        return rc;
    }

    @Override
    public void convert(CvConvertItem inItem) {
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)inItem.context;
        File file = context.makeExternalFilePath(inItem.externalRef, false);
        Document document = XmlUtils.loadXMLFile(file);
        Element root = Incoming.getChildElementByName(document, ELEMENT_DRAWELEMENTS, NAMESPACE_URI);
        // A file whose drawelements root is absent or sits in another namespace fails with error
        // code CV0018 instead of yielding an empty model.
        if (root == null) {
        	// file is invalid: no root element
        	String logMessage = String.format("invalid file. root element is null for %s", ELEMENT_DRAWELEMENTS);
            
        	throw new CmException("CV0018", logMessage);
        }
        parseDrawElementsElement(root, inItem.model, context);
    }

    @Override
    public String getKey() {
        return CvDrawElementDef.FILE_PREFIX;
    }

    void parseDrawElementsElement(Element drawElementsElem, IModel drawElementsModel, CvDirectoryConvertContext context) {
        int version = 0;
        // The attribute helpers write into drawElementsModel rather than returning values, which
        // is why version is read back from the model below.
        Incoming.getAttributeAsInt(drawElementsElem, drawElementsModel, PROP_VERSION, ATTR_VERSION);
        Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, PROP_X, ATTR_X);
        Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, PROP_Y, ATTR_Y);
        Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, PROP_WIDTH, ATTR_WIDTH);
        Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, PROP_HEIGHT, ATTR_HEIGHT);
        
        // A missing version property gives -1, which falls to the default mapping and to the
        // old-format branch.
        version = drawElementsModel.getPropertyAsInt(PROP_VERSION, -1);
        
        // file version -> draw model version
        switch(version) {
	        // Example: version 3 sets m_version to 5 and takes the version >= 2 branch; version 1
	        // or -1 sets m_version to 2 and takes the old branch.
	        case 2:
	        	m_version = 4;
                break;
	        case 3:
	            m_version = 5;
	            break;
	        
	        default: 
	        	m_version = 2;
        }

        // The id counter and group map are reset here so that values from a previously parsed file
        // do not leak into this one.
        m_maxIdCount = 0;
        
        m_groupIdMap = new HashMap<String,ArrayList<String> >();
        
        ArrayList<Object> models = new ArrayList<Object>();
        if (version >= 2) {
            // In this branch the styles model is kept only in m_stylesModel; it is not added to
            // the models list.
            Element stylesElem = Incoming.getChildElementByName(drawElementsElem, "styles", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (stylesElem != null) {
                IModel stylesModel = super.parseStylesElement(stylesElem, drawElementsModel, context);
                m_stylesModel = stylesModel;
            }
            NodeList elemElems = Incoming.listChildElementsByName(drawElementsElem, "element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (elemElems != null) {
                IModel elemModel = null;
                int max = elemElems.getLength();
                for (int i = 0; i < max; i++) {
                    Element elemElem = (Element)elemElems.item(i);
                    elemModel = super.parseElemElement(elemElem, drawElementsModel, context);
                    models.add(elemModel);
                }
            }
            
            Element groupsElem = Incoming.getChildElementByName(drawElementsElem, "groups", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            
            // When there is no groups element, groupMap stays empty and an empty groups model is
            // still created and stored.
            HashMap<String, ArrayList<String>> groupMap = new HashMap<String, ArrayList<String>>();
            
            if(groupsElem != null)
            {
                // 存在しない場合未登録
                
                NodeList groupElems = Incoming.listChildElementsByName(groupsElem, "group", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
                            
                if (groupElems != null) {
                    int max = groupElems.getLength();
                    for (int i = 0; i < max; i++) {
                        Element groupElem = (Element)groupElems.item(i);
                        
                        // Each group fills groupMap, whose entries become properties of the groups
                        // model.
                        super.parseGroupElementForParts(groupElem, context, groupMap);
                    }
                }
            }
            
            
            // Each groupMap key becomes one property of the groups model, holding that key's list.
            IModel groupsModel = drawElementsModel.getModelManager().newModel("groups");
            Set<String> keySet = groupMap.keySet();
            
            for (String key : keySet) {
                
                ArrayList<String> al = groupMap.get(key);
                
                groupsModel.setProperty(key, al);
            }
            
            // Inserting at index 0 keeps the groups model ahead of the element models, giving
            // [groups, element, element, ...].
            models.add(0, groupsModel);
            
            drawElementsModel.setProperty(MMJNT_MODELPROP_PDUTIL_OWNER_MODELS, models);
        } else {
            // Old-format path for versions below 2, including a missing version (-1); it uses the
            // superclass oldParse methods.
            Element stylesElem = Incoming.getChildElementByName(drawElementsElem, "styles", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            IModel stylesModel = null;
            if (stylesElem != null) {
                stylesModel = super.oldParseStylesElement(stylesElem, drawElementsModel, context);
                m_stylesModel = stylesModel;
            }
            
            NodeList elemElems = Incoming.listChildElementsByName(drawElementsElem, "element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            // The dummy model serves only as a parent for the parsed elements; its children are
            // added to the list below, and the dummy itself is not stored.
            IModel elemModel = drawElementsModel.getModelManager().newModel("dummy");
            if (elemElems != null) {
                int max = elemElems.getLength();
                for (int i = 0; i < max; i++) {
                    Element elemElem = (Element)elemElems.item(i);
                    super.oldParseElemsElement(elemElem, elemModel, null, context);
                }
            }
            
            // Walks the children by sibling links, so the element models keep the order they have
            // under the dummy.
            for (IModel imodel = elemModel.getFirstChild(); imodel != null; imodel = imodel.getNextSibling()){
                models.add(imodel);
            }
            
            // invert group -> elements into element -> groups
            HashMap<String,ArrayList<String> > groupsMap = new HashMap<String, ArrayList<String>>();
            
            // m_groupIdMap was reset above, so it holds only what the superclass old-parse calls
            // put into it for this file. For example, {g1:[a,b], g2:[b]} becomes {a:[g1],
            // b:[g1,g2]}.
            if(  m_groupIdMap != null && m_groupIdMap.size() > 0)
            {
                    Set<String> keySet = m_groupIdMap.keySet();
                
                    for(String groupID : keySet){
                        
                        ArrayList<String> al = m_groupIdMap.get(groupID);
                        
                        for(String strID : al){
                            
                            ArrayList<String> al2 = groupsMap.get(strID);
                            
                            // The first group seen for an element creates its list; later groups
                            // append to it, so an element in two groups ends up with both ids.
                            if(al2 == null)
                            {
                                al2 = new ArrayList<String>();
                                
                                groupsMap.put(strID, al2);
                            }
                            
                            al2.add(groupID);
                        }
                    }

            }
            
            IModel groupsModel = drawElementsModel.getModelManager().newModel("groups");
            Set<String> keySet = groupsMap.keySet();
            
            for (String key : keySet) {
                
                ArrayList<String> al = groupsMap.get(key);
                
                groupsModel.setProperty(key, al);
            }
            
            models.add(0, groupsModel);

            drawElementsModel.setProperty(MMJNT_MODELPROP_PDUTIL_OWNER_MODELS, models);
        }
    }
}
