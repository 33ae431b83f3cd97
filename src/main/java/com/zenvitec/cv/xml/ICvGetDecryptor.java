/*
 * Supplies the PBE object that holds a decryption key, chosen from a byte array.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.PBE;

public interface ICvGetDecryptor {

    // 復号キーを持つオブジェクトを返す
    public abstract PBE getDecryptor(byte[] modelType);

}
