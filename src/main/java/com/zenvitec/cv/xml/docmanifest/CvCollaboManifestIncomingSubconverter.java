/*
 * Reuses the document manifest reader unchanged, registered under the manifest file-prefix key.
 */
package com.zenvitec.cv.xml.docmanifest;

public class CvCollaboManifestIncomingSubconverter extends CvDocManifestIncomingSubconverter {

    @Override
    public String getKey() {
        return CvCollaboManifestDef.FILE_PREFIX;
    }
}
