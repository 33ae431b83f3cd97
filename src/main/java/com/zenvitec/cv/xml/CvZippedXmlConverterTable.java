/*
 * One table row pairs a kind with an outgoing and an incoming subconverter class. register creates
 * a new instance of the class for the requested direction through its no-argument constructor. It
 * does so only when the row's kind fits the requested kind, then registers that instance under its
 * own getKey(). If the kind does not fit, the direction has no class, or creation fails, nothing
 * is registered.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvModelConverter;
import com.zenvitec.cv.ICvSubconverter;

public class CvZippedXmlConverterTable {
    CvZippedXMLKind _kind;
    /**
     * Either class may be null, which means this row supplies no subconverter for that direction.
     */
    Class _outgoingType;
    Class _incomingType;

    public CvZippedXmlConverterTable(CvZippedXMLKind kind, Class outgoingType, Class incomingType) {
        _kind = kind;
        _outgoingType = outgoingType;
        _incomingType = incomingType;
    }

    /**
     * サブコンバータの種類を返す
     * 
     * @param convertType
     * @return サブコンバータの種類
     */
    private Class subConverterType(CvConvertType convertType) {
        Class type = null;
        switch (convertType) {
            case Incoming :
                type = _incomingType;
                break;
            case Outgoing :
                type = _outgoingType;
                break;
            default :
                // The assert fires only when assertions are enabled; otherwise the outgoing class
                // is used.
                assert (false);
                type = _outgoingType;
                break;
        }
        return type;
    }

    private boolean isKindForDoc(CvZippedXMLKind kind) {
        switch (kind) {
            case Hayabusadoc :
            case AtCollabo :
                return true;
            default :
                break;
        }
        return false;
    }

    private ICvSubconverter subConverter(CvZippedXMLKind kind, CvConvertType convertType) {
        Class convertClass = null;

        try {
            convertClass = subConverterType(convertType);

            if (convertClass == null) {
                return null;
            }

            // COMMONなら全てに適用
            if (_kind == CvZippedXMLKind.COMMON) {
                return (ICvSubconverter) convertClass.newInstance();
            }

            // AtCollabo<->Hayabusadocは無視し同じ扱い
            if (_kind == kind) {
                return (ICvSubconverter) convertClass.newInstance();
            } else if (isKindForDoc(kind) && isKindForDoc(_kind)) {
                return (ICvSubconverter) convertClass.newInstance();
            }

        } catch (InstantiationException e) {
            // Creation failures are only logged; the null result makes register skip this row.
            CmLog.error(e);
        } catch (IllegalAccessException e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * テーブルに従って変換部をコンバータオブジェクトに登録する
     * 
     * @param target
     * @param kind
     * @param convertType
     */
    public void register(CvModelConverter target, CvZippedXMLKind kind, CvConvertType convertType) {
        ICvSubconverter sub = subConverter(kind, convertType);
        if (sub != null) {
            // The registration key comes from the new instance itself, not from the table.
            target.registerSubconverter(sub, convertType, sub.getKey());
        }
    }
}
