/*
 * Mutable package-private tree node holding an int type, a DrUtId, an IModel and an initially
 * empty list of child nodes.
 */
package com.zenvitec.cv.xml.draw;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;

class DrCvElem {
    public int type;
    public DrUtId id;
    public ArrayList<DrCvElem> children = new ArrayList<DrCvElem>();
    public IModel model;

    public DrCvElem() {}
}
