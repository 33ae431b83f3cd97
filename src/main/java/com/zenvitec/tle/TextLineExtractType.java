/*
 * Output kinds for text-line extraction: font, stroke and confirm, each in a plain, Plus and All
 * variant.
 */
package com.zenvitec.tle;

public enum TextLineExtractType {
ToFont,
ToStroke,
Confirm,
ToFontPlus,
ToStrokePlus,
ConfirmPlus,
ToFontAll,
ToStrokeAll,
ConfirmAll
}
