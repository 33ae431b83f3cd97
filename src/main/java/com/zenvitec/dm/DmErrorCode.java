package com.zenvitec.dm;

/**
 * DMErrorCode 
 */
public interface DmErrorCode {
	/** 成功	*/
	static final int Success 						= 0;
	/** 不明なエラー */
	static final int Unknown						= 1001;
	/** パラメータ不正 */
	static final int ParamError						= 1002;
	/** SQLエラー	*/
	static final int SQLError						= 1003;
	/** 既にロックしている */
	static final int AlreadyLocked					= 1004;
	/** ドキュメントがない */
	static final int DocumentNotFound               = 1005;
	/** 不正なtag名 */
	static final int InvalidTagName          		= 1006;
	/** タグがすでに存在する */
    static final int TagAlreadyExist                = 1007;
    /** タグが存在しない */
    static final int TagNotFound                    = 1008;
    /** Folderが存在しない */
    static final int FolderNotFound                 = 1009;
    /** ParentFolderが存在しない */
    static final int ParentFolderNotFound           = 1010;
    /** Parent内でTagがすでに存在する */
    static final int TagAlreadyExistInParent        = 1011;
    /** Sibling内でTagがすでに存在する */
    static final int TagAlreadyExistInSibling       = 1012;
    /** Folder削除不可 */
    static final int FolderDeleteError       		= 1013;
    /** Tagged Drive自体の書き込みロック中（同期処理時） */
    static final int TaggedDriveWriteLockForSync    = 1014;
    /** 1ユーザ当たりのドキュメント数上限 */
    static final int DocumentCountLimitError        = 1015;
	/** 1ドキュメント当たりタグ数上限 */
	static final int TagCountLimitError        		= 1016;
	/** フォルダー深さ制限 */
	static final int FolderDepthLimitError        	= 1017;
	/** 配下フォルダー数制限 */
	static final int FolderSiblingLimitError		= 1018;
	/** 更新ドキュメントのCopy失敗 */
	static final int FailedCopyDocumentToFolder     = 1019;
	/** 更新ドキュメントのMove失敗 */
	static final int FailedMoveDocumentToFolder     = 1020;
	/** Copy時のフォルダーが重複 */
	static final int CopyFolderAlreadyExists     	= 1021;
	/** Copy時のフォルダが失敗 */
    static final int FailedCopyFolder     			= 1022;
    /** Move時のフォルダーが重複 */
    static final int MoveFolderAlreadyExists     	= 1023;
    /** Move時のフォルダが失敗 */
    static final int FailedMoveFolder     			= 1024;



}
