/*
 * Writes a draw-elements model to an XML file. accept picks the output file name from the model's
 * modelVersion. convert builds a new DOM document, fills it through generateDrawElementsElement
 * and saves it at the item's external path. The root element carries the version and geometry
 * properties as attributes. Its children come from the list under the models property and are
 * written by generation methods inherited from CvDrawOutgoingSubconverter. Which methods run
 * depends on modelVersion (4 or above, 3, or anything else), and each case expects its own list
 * layout.
 */
package com.zenvitec.cv.xml.drawelements;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Outgoing;
import com.zenvitec.cv.xml.draw.CvDrawOutgoingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvDrawElementOutgoingSubconverter extends CvDrawOutgoingSubconverter {
    @Override
    public boolean accept(CvConvertItem outItem) {
        boolean rc = true;
        CvDirectoryConvertContext context = CmUtils.as(outItem.context, CvDirectoryConvertContext.class);
        if (context == null) {
            rc = false;
        } else {
            // A missing modelVersion counts as 4. Only version 4 is written under FILE_PREFIX_NEW;
            // every other value, such as 3 or 5, uses FILE_PREFIX, with the xml extension in both
            // cases.
            int version = outItem.model.getPropertyAsInt(CvDrawElementDef.PROP_MODELVERSION, 4);
            
            switch(version) {
                case 4:
                    context.fillOutgoingItem(outItem, CvDrawElementDef.FILE_PREFIX_NEW, CvDrawElementDef.FILE_EXTENSION);
                    break;
                default: 
                    context.fillOutgoingItem(outItem, 
                            CvDrawElementDef.FILE_PREFIX, 
                            CvDrawElementDef.FILE_EXTENSION
                            );
                    break;
            }
            
        }
        
        return rc;

    }

    @Override
    public void convert(CvConvertItem outItem) {
        // The cast relies on accept having returned true for this item.
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)outItem.context;
        Document document = XmlUtils.newDocument();
        IModel drawElementsModel = outItem.model;
        
       this.generateDrawElementsElement(document, drawElementsModel, context);
       // The path is resolved only after the whole document has been built, so the file is written
       // once, with the root already appended.
       File outFile = context.makeExternalFilePath(outItem.externalRef, true);
       XmlUtils.saveXMLFile(document, outFile);
    }

    @Override
    public String getKey() {
        return CvDrawElementDef.MODEL_DRAWELEMENTS;
    }

    void generateDrawElementsElement(Document doc, IModel drawElementsModel, CvDirectoryConvertContext context) {
        Element drawElementsElem = doc.createElementNS(CvDrawElementDef.NAMESPACE_URI, CvDrawElementDef.ELEMENT_DRAWELEMENTS);
        Outgoing.addAttribute(drawElementsElem, drawElementsModel, CvDrawElementDef.PROP_VERSION, CvDrawElementDef.ATTR_VERSION);
        Outgoing.addAttribute(drawElementsElem, drawElementsModel, CvDrawElementDef.PROP_X, CvDrawElementDef.ATTR_X);
        Outgoing.addAttribute(drawElementsElem, drawElementsModel, CvDrawElementDef.PROP_Y, CvDrawElementDef.ATTR_Y);
        Outgoing.addAttribute(drawElementsElem, drawElementsModel, CvDrawElementDef.PROP_WIDTH, CvDrawElementDef.ATTR_WIDTH);
        Outgoing.addAttribute(drawElementsElem, drawElementsModel, CvDrawElementDef.PROP_HEIGHT, CvDrawElementDef.ATTR_HEIGHT);
        // Here a missing modelVersion counts as 1, unlike accept's default of 4, so such a model
        // is written by the last branch.
        int version = drawElementsModel.getPropertyAsInt(CvDrawElementDef.PROP_MODELVERSION, 1);
        if (version >= 4) {
            // This layout expects at least two entries: index 0 the styles model (type SM), index
            // 1 the groups model (type GM), then elements of type E. Entries of another type are
            // skipped, not rejected.
            List<Object> models = drawElementsModel.getPropertyAsList(CvDrawElementDef.MMJNT_MODELPROP_PDUTIL_OWNER_MODELS);
        	
            {
                IModel stylesModel = (IModel)models.get(0);
                if (stylesModel != null && "SM".equals(stylesModel.getModelType())) {
                    super.generateSMElement(drawElementsElem, stylesModel, context);
                }
            }
            
            {
        		IModel groupsModel = (IModel)models.get(1);
            	if (groupsModel != null && "GM".equals(groupsModel.getModelType())) {
                    super.generateGMElement(drawElementsElem, groupsModel, context);
                }
        	}
            
            // models: [SM(styles), GM(groups), E, E, ...]
            int length = models.size();
            for(int i = 2; i < length; i++)
            {
            	IModel elemsModel = (IModel)models.get(i);
            	if (elemsModel != null && "E".equals(elemsModel.getModelType())) {
                    super.generateEElement(drawElementsElem, elemsModel, context);
            	}
            }
            
        } else if (version == 3) {
            // This branch uses instance fields shared with the inherited FromV3 generators. The
            // counter, maps and group manager are reset before use and cleared afterwards so that
            // state from one model does not carry into the next conversion.
            m_idCount = 0;
            m_styleIdMap = new HashMap<>();
            m_elemIdMap = new HashMap<>();
            m_groupManager = null;
            
            List<Object> models = drawElementsModel.getPropertyAsList(CvDrawElementDef.MMJNT_MODELPROP_PDUTIL_OWNER_MODELS);
            
            {
                IModel stylesModel = (IModel)models.get(0);
                if (stylesModel != null && "SM".equals(stylesModel.getModelType())) {
                    super.generateStylesElementFromV3(drawElementsElem, stylesModel, context);
                }
            }
            
            {
                IModel groupsModel = (IModel)models.get(1);
                if (groupsModel != null && "GM".equals(groupsModel.getModelType())) {
                    // The group manager is built only when index 1 is a GM model; otherwise it
                    // stays null while the elements are generated below.
                    m_groupManager = new DrGrGroupManager(groupsModel);
                }
            }
            int len = models.size();
            for (int i = 2; i < len; i++) {
            	IModel elemsModel = (IModel)models.get(i);
            	if (elemsModel != null && "E".equals(elemsModel.getModelType())) {
            		super.generateElemsElementFromV3(elemsModel, drawElementsElem, context);
            	}
            }
            
            m_idCount = 0;
            m_styleIdMap.clear();
            m_styleIdMap = null;
            m_elemIdMap.clear();
            m_elemIdMap = null;
            m_groupManager = null;
            
        } else {
            // For version 2 and lower, any list entry may be styles (S) or an element (E), in any
            // order; other types are only logged. Each entry must be an IModel with a non-null
            // type.
            List<Object> models = drawElementsModel.getPropertyAsList(CvDrawElementDef.MMJNT_MODELPROP_PDUTIL_OWNER_MODELS);
            for(Object obj : models)
            {
                IModel childModel = (IModel) obj;
                
                String type = childModel.getModelType();
                
                CmLog.debug("type=%s",type);

                if(type.equals("S"))
                {
                    super.generateStylesElementFromV2(drawElementsElem, childModel, context);
                }
                else if(type.equals("E"))
                {
                    super.generateElemElementFromV2(drawElementsElem, childModel, context);
                }
            }
        }
        // The root is attached last, after all of its children are in place, and becomes the
        // document element.
        doc.appendChild(drawElementsElem);
    }
}
