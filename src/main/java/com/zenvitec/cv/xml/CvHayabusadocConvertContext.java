/*
 * Directory context with extra public fields for per-document state: a manifest flag, two
 * thumbnail file names and one model. All of them start out false or null.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;

public class CvHayabusadocConvertContext extends CvDirectoryConvertContext {
    public boolean isManifestTreated = false;
    public String firstPageThumbnailFileName = null;
    public String docThumbnailFileName = null;
    public IModel freenoteModel = null;

    public CvHayabusadocConvertContext(IModelManager modelManager, File dir) {
        super(modelManager, dir);
    }

}
