/*
 * Constants for the recordings XML format: its namespace and file naming, the model type the
 * incoming converter produces, the element names, and the attribute names on recording and index
 * elements.
 */
package com.zenvitec.cv.xml.voice;

public final class CvRecordingsDef {
    /**
     * The root element must carry this namespace URI, or the incoming converter rejects the file.
     * Recording and index elements are looked up in it as well.
     */
    public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/recordings/1.0";
    public static final String NAMESPACE_PREFIX = "";
    
    public static final String  FILE_PREFIX    = "recordings";
    public static final String  FILE_EXTENSION = "xml";
    public static final String  AUDIO_FILE_PREFIX = "recording";

    public static final String  OPTION_RECORDING_TICKETS   = "recording-tickets";
    public static final String  OPTION_INCLUDED_RECORDINGS = "included-recordings";
    
    /**
     * Model type passed to fillIncomingItem, and also returned as the incoming subconverter's key.
     */
    public static final String  MODEL_RECORDINGS = "recordings";
    
    public static final String  ELEMENT_RECORDINGS = "recordings";
    public static final String  ELEMENT_RECORDING  = "recording";
    public static final String  ELEMENT_INDEXES    = "indexes";
    public static final String  ELEMENT_INDEX      = "index";
    
    /**
     * Recording attributes. The incoming converter copies each one it reads into its own
     * $-prefixed model property, and keeps any other attribute as an unknown property.
     */
    public static final String  ATTR_TICKET       = "ticket";
    public static final String  ATTR_MIME_TYPE    = "mime-type";
    public static final String  ATTR_SERVER_TYPE  = "server-type";
    public static final String  ATTR_URL          = "url";
    public static final String  ATTR_TITLE        = "title";
    public static final String  ATTR_FILE_ID      = "file-id";
    public static final String  ATTR_ROOM_ID      = "room-id";
    public static final String  ATTR_USER_ID      = "user-id";
    public static final String  ATTR_PAGE_ID      = "page-id";
    public static final String  ATTR_NICKNAME     = "nickname";
    public static final String  ATTR_START_DATE   = "start-date";
    public static final String  ATTR_DURATION     = "duration";

    /**
     * Path of the audio file, relative to the conversion directory. When present it takes
     * precedence over file-id.
     */
    public static final String  ATTR_REF          = "ref";


    /**
     * Index attributes are kept separate because each index element is checked against its own
     * list of known attributes. The title and page-id names match those on recording.
     */
    public static final String  INDEX_ATTR_INDEX_ID  = "index-id";
    public static final String  INDEX_ATTR_TITLE     = "title";
    public static final String  INDEX_ATTR_START_TIME= "start-time";
    public static final String  INDEX_ATTR_END_TIME  = "end-time";
    public static final String  INDEX_ATTR_PAGE_ID   = "page-id";
}
