/*
 * Result codes for tagged-drive operations, covering success, parameter and SQL failures, and tag,
 * document, folder, sync write-lock and copy or move conditions. Each value's ordinal follows
 * declaration order, so inserting a value shifts the ordinals of the values after it.
 */
package com.zenvitec.td;

public  enum TdErrorCode
{
    // normal completion
    NoError,

    // Other error
    UnexpectedError,
    ParamError,
    SQLError,
    
    // Tag related
    InvalidTagName,
    TagAlreadyExists,
    TagNotExist,
    
    // Document related
    DocumentAlreadyExists,
    DocumentNotExist,
    DocumentTagAlreadyExists,
    DocumentTagNotExist,
    
    // Folder related
    FolderAlreadyExists, 
    ParentPathNotExist,
    TagAlreadyExistsInParent,
    TagAlreadyExistsInSibling,
    FolderNotExist,
    NotLeafFolderError,
    
    // write locked for sync
    WriteLockForSync,        
    
    InvalidCopyDocumentToFolder,
    InvalidMoveDocumentToFolder,
    MoveFolderIsSameDestination,
    CopyFolderIsSameDestination,
    MoveFolderPathIsInvalid,
    CopyFolderPathIsInvalid,    
}
