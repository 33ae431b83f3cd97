/*
 * Holds the string constants shared by the incoming and outgoing share-settings subconverters: the
 * settings XML namespace, the sending-data element and its attributes, the boolean literals, and
 * the names and extensions of the settings file and its sending data files.
 */
package com.zenvitec.cv.xml.collabosettings;

public class CvCollaboSettingsDef {
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/sharesettings/1.0";
	public static final String NAMESPACE_PREFIX = "";
	
	public static final String ELEMENT_SENDING_DATA = "sending-data";
	public static final String ATTR_REF = "ref";
	public static final String ATTR_SEND_BACK = "send-back";
	public static final String ATTR_RIP_OFF_SIZE = "rip-off-size";
	public static final String ATTR_BOOTH = "booth";
	
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";
	
	public static final String FILE_PREFIX = "sharesettings";
	public static final String FILE_EXTENSION = "xml";
	 
	public static final String FILE_DATA_PREFIX = "sending";
	public static final String FILE_DATA_EXTENSION = "dat";
}
