/*
 * Reuses the inherited incoming draw-element conversion unchanged and registers it under the key
 * "drawelements2".
 */
package com.zenvitec.cv.xml.drawelementsold;

import com.zenvitec.cv.xml.drawelements.CvDrawElementIncomingSubconverter;

/**
 Incoming(OLD2→Model)変換のみ行う。
 */
public class CvDrawElementOld2IncomingSubconverter extends CvDrawElementIncomingSubconverter {

    public String getKey() {
        return "drawelements2";
    }

}
