/*
 * Fixed intent action strings and extra key names for a custom-edit request and for sending a
 * result back with its app, class, format, source name and discard flag.
 */
package com.zenvitec.noteanytime;

public class KigyoDef {
    public static final String ACTION_CUSTOM_EDIT = "com.zenvitec.note.CUSTOM_EDIT";
    public static final String ACTION_SENDBACK = "com.zenvitec.note.SENDBACK";
    
    public static final String EXTRA_SENDBACKAPP = "sendbackapp";
    public static final String EXTRA_SENDBACKCLASS = "sendbackclass";
    public static final String EXTRA_SENDBACKFORMAT = "sendbackformat";
    public static final String EXTRA_SRCNAME = "srcname";
    public static final String EXTRA_DISCARD = "discard";
    
}
