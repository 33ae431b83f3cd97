/*
 * Lists the document template categories, each with a fixed integer code from 1 to 6 that the sync
 * map form stores as cdType.
 */
package com.zenvitec.dm.impl.metadata.entity;

public enum DmLibraryDocumentTemplateType {
    System(1),
    Downloaded(2),
    UserNotDCSync(3),
    UserDCSynced(4),
    UserAll(5),
    Undefined (6);
    
    private DmLibraryDocumentTemplateType(int iValue) { _iValue = iValue; }
    public int getIntValue() { return _iValue; }
    
    /**
     * Scans the constants in order and returns the first one with a matching code. Any code
     * outside 1 to 6, for example 0, returns null.
     */
    public static DmLibraryDocumentTemplateType valueOf(int value) {
        DmLibraryDocumentTemplateType result = null;
        for (DmLibraryDocumentTemplateType type : DmLibraryDocumentTemplateType.values()) {
            if (type.getIntValue() == value) {
                result = type;
                break;
            }
        }
        return result;
    }
    
    private final int _iValue; 
}
