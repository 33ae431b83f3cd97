/*
 * Directory context that adds no state; its constructor only forwards its arguments.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModelManager;

import java.io.File;

public class CvPartConvertContext extends CvDirectoryConvertContext {

	public CvPartConvertContext(IModelManager modelManager, File dir) {
        super(modelManager, dir);
	}

}
