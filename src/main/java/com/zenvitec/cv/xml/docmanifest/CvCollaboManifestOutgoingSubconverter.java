/*
 * Reuses the document manifest writer, registered under the shared-note model type key.
 */
package com.zenvitec.cv.xml.docmanifest;

public class CvCollaboManifestOutgoingSubconverter extends CvDocManifestOutgoingSubconverter {

    @Override
    public String getKey() {
        return CvCollaboManifestDef.MODELTYPE;
    }
}
