/*
 * Conversion context bound to one directory. It derives subconverter keys from the model type on
 * export and from the file name on import. It also issues numbered file names per content type and
 * resolves names to files in that directory.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertContext;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CvDirectoryConvertContext extends CvConvertContext {
    public File directory;
    /**
     * Next sequence number to use for each content type; a type not yet seen starts at 1.
     */
    public Map<String, Integer> sequenceNumDict;

    // コンストラクタ
    public CvDirectoryConvertContext(IModelManager manager, File dir) {
        super(manager);
        directory = dir;
        sequenceNumDict = new HashMap<String, Integer>();
    }

    /**
     * サブコンバータのキーを返す
     */
    public String subconverterKeyOfItem(CvConvertItem item) {
        switch (item.convertType) {
        case Outgoing:
            if (item.model != null) {
                return item.model.getModelType();
            }
            break;

        case Incoming:
            String fileName = CmUtils.toString(item.externalRef);
            if (fileName != null) {
                int idx = fileName.indexOf('.');
                if (idx >= 0) {
                    // The key is the text before the first dot, so "page.2.xml" gives "page"; a
                    // name without a dot gives null, which the converter rejects with CV0046.
                    return fileName.substring(0, idx);
                }
            }
            break;
        }
        return null;
    }

    /**
     * 変換アイテムの内容を書き換える
     * 
     * @param item
     * @param contentType
     * @param ext
     */
    public void fillOutgoingItem(CvConvertItem item, String contentType, String ext) {
        int seq = 1;
        Integer seqObj = sequenceNumDict.get(contentType);
        if (seqObj != null) {
            seq = seqObj.intValue();
        }
        sequenceNumDict.put(contentType, seq + 1);
        // For contentType "page" and ext "xml", successive calls yield "page.1.xml", then
        // "page.2.xml"; on import, the prefix before the first dot maps back to "page" as long as
        // contentType contains no dot.
        String fileName = String.format("%s.%d.%s", contentType, seq, ext);
        item.externalRef = fileName;
    }

    /**
     * インカミングアイテムのモデルを生成する
     * 
     * @param item
     * @param modelType
     */
    public void fillIncomingItem(CvConvertItem item, String modelType) {
        // The new model comes from the context's model manager, created for the given type.
        item.model = getModelManager().newModel(modelType);
    }

    /**
     * 外部ファイルの正式な名前を生成
     */
    public File makeExternalFilePath(Object externalRef, boolean deleteOnExit) {
    	String fileName = CmUtils.toString(externalRef);
        File file = new File(directory, fileName);
        if (deleteOnExit) {
            // The file is only scheduled for deletion when the JVM exits normally; nothing is
            // deleted now.
            file.deleteOnExit();
        }
        return file;
    }
    
    /**
     * 外部ファイルの正式な相対名を生成
     */
    public String makeExternalFilePathRelative(Object externalRef) {
        // Names are kept relative to the directory, so the reference is returned unchanged as a
        // string.
        return CmUtils.toString(externalRef);
    }
}
