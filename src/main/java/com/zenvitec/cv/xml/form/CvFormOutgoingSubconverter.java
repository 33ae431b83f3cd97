/*
 * Writes a form model to an XML file. accept claims any item whose context is a directory
 * conversion context and lets that context fill in the output under the form element name and the
 * xml file type. convert serializes item.model into a new document as its root element and saves
 * it to the resolved external path. The key and fill arguments are mirrored relative to the
 * incoming subconverter.
 */
package com.zenvitec.cv.xml.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFormOutgoingSubconverter implements ICvSubconverter {

    // ICvSubconverter
    
    public boolean accept(CvConvertItem item) {
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        boolean accepted = false;
        if (context != null) {
            context.fillOutgoingItem(item, CvFormSubconverterDef.ELEMENT_FORM, CvFormSubconverterDef.XML_TYPE);
            accepted = true;
        }
        return accepted;
    }
    
    public void convert(CvConvertItem item) {
        CvDirectoryConvertContext context = (CvDirectoryConvertContext) item.context;
        
        Document document;
        document = XmlUtils.newDocument();
        IModel formModel = item.model;

        CvFormOutgoingSerializer serializer = new CvFormOutgoingSerializer();
        Element elem = serializer.serializeModel(document, formModel, context);
        // The serialized model becomes the document root, which is where the incoming subconverter
        // looks for it.
        document.appendChild(elem);

        File outFile = context.makeExternalFilePath(item.externalRef, true);
        XmlUtils.saveXMLFile(document, outFile);
    }
    
    public String getKey() {
        return CvFormSubconverterDef.MODEL_FORM;
    }
}
