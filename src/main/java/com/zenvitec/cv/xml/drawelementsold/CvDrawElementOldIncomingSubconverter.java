/*
 * Reuses the inherited incoming draw-element conversion unchanged and registers it under the key
 * "drawelements".
 */
package com.zenvitec.cv.xml.drawelementsold;

import com.zenvitec.cv.xml.drawelements.CvDrawElementIncomingSubconverter;

/**
 Incoming(OLD→Model)のみ動作する。
 */
public class CvDrawElementOldIncomingSubconverter extends CvDrawElementIncomingSubconverter {

    public String getKey() {
        return "drawelements";
    }

}
