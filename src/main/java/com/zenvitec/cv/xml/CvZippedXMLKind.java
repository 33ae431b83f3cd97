/*
 * Kinds of zipped XML; tables of kind COMMON apply to every kind.
 */
package com.zenvitec.cv.xml;

public enum CvZippedXMLKind {
    COMMON, Hayabusadoc, Part, AtCollabo;
}
