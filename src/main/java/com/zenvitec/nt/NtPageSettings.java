/*
 * Holds the property-name keys and default values for a page-settings object identified by TYPE;
 * Defaults gathers the paper, print, margin-line and background-image defaults.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.util.ArrayList;
import java.util.List;

public class NtPageSettings
{
    public static final String TYPE = "PageSettings";

    public static final String       PROPNAME_PAPERWIDTH             = "paperWidth";
    public static final String       PROPNAME_PAPERHEIGHT            = "paperHeight";
    public static final String       PROPNAME_PAGE_DW_LINES          = "dw_lines";
    public static final String       PROPNAME_PRINTWIDTH             = "printWidth";
    public static final String       PROPNAME_PRINTHEIGHT            = "printHeight";
    public static final String       PROPNAME_BACKGROUNDIMAGE        = "backgroundImage";
    public static final String       PROPNAME_BACKGROUNDIMAGESTYLE   = "backgroundImageStyle";

    public static class Defaults
    {
        public static final float                paperWidth              = 417.0f;
        public static final double               paperHeight             = 556.0;
        /**
         * 210 by 297 is the ISO A4 sheet size in millimetres; each side is passed to
         * DfUtility.mm2px with 72 and rounded to a whole number.
         */
        public static final double               printWidth              = Math.round(DfUtility.mm2px(210.0f, 72.0f));
        public static final double               printHeight             = Math.round(DfUtility.mm2px(297.0f, 72.0f));

        /**
         * Built as an anonymous ArrayList subclass whose instance initializer adds three values,
         * the second equal to paperWidth.
         */
        public static final List<Double>  marginLines             = new ArrayList<Double>(3) {
            {
                add(Double.valueOf(45));
                add(Double.valueOf(417));
                add(Double.valueOf(-15));
            }
        };

        /**
         * By default there is no background image and the style is NONE.
         */
        public static final Object               backgroundImage         = null;
        public static final UnBGImageUnit.Style  backgroundImageStyle    =  UnBGImageUnit.Style.NONE;
    }
}
