/*
 * Hayabusadoc directory context that adds no state; its constructor only passes its arguments to
 * the parent.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModelManager;

import java.io.File;

public class CvAtCollaboConvertContext extends CvHayabusadocConvertContext {

	public CvAtCollaboConvertContext(IModelManager modelManager, File directory) {
		super(modelManager, directory);
	}

}
