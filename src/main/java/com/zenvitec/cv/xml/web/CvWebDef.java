/*
 * Names shared by the web subconverters: element names, the model key, the prefix and type for
 * outgoing file references, and two namespace URIs. Readers try 1.0 and then 2.0, and the writer
 * picks 2.0 only for models with a mask curve path.
 */
package com.zenvitec.cv.xml.web;

public class CvWebDef {
	public static final String ELEMENT_WEB                        = "web";
	public static final String ELEMENT_URL                        = "url";

	public static final String MODEL_WEB                          = "$web";

	public static final String FILE_PREFIX                        = "web";
	public static final String FILE_EXTENSION                     = "xml";

	public static final String XML_TYPE                           = FILE_EXTENSION;
	public static final String XML_PROCINSTRUCTION                = "version=\"1.0\" encoding=\"utf-8\"";

	public static final String NAMESPACE_URI_1_0                  = "http://xmlns.zenvitec.com/noteanytime/web/1.0";
	public static final String NAMESPACE_URI_2_0                  = "http://xmlns.zenvitec.com/noteanytime/web/2.0";
	public static final String NAMESPACE_PREFIX                   = "";
}
