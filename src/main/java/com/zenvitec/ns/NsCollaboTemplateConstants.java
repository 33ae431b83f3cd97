/*
 * Holds the template format version and the dictionary keys used for share templates. The current
 * version is defined as version 1, so code can compare against the current constant.
 */
package com.zenvitec.ns;

/**
 * Constants for share templates
 */

public class NsCollaboTemplateConstants {
    static public final int MMJ_SHARE_TEMPLATE_VERSION_1 = 1;
    static public final int MMJ_SHARE_TEMPLATE_VERSION_CURRENT = MMJ_SHARE_TEMPLATE_VERSION_1;

    static public final String SHARE_TEMPLATE_DIC_KEY_VERSION = "version";
    static public final String SHARE_TEMPLATE_DIC_KEY_COMPANY_ID = "companyId";
    static public final String SHARE_TEMPLATE_DIC_KEY_ROOM_TYPE = "roomType";
    static public final String SHARE_TEMPLATE_DIC_KEY_SPEAKER_ARRAY = "speakerArray";
    static public final String SHARE_TEMPLATE_DIC_KEY_PRESENTER_ARRAY = "presenterArray";
    static public final String SHARE_TEMPLATE_DIC_KEY_VISITOR_ARRAY = "visitorArray";

}
