/*
 * Constants for the collaboration note manifest: its XML namespace, model type and file prefix.
 */
package com.zenvitec.cv.xml.docmanifest;

public class CvCollaboManifestDef {
    public static final String NAMESPACE_URI_COLLABO = "http://xmlns.zenvitec.com/noteanytime/sharemanifest/1.0";

    public static final String MODELTYPE = "$sharenote";

    public static final String FILE_PREFIX = "manifest";

}
