/*
 * Shared constants: map key strings, folder and tag count limits, the tag-name prohibited
 * characters, sync event names, sync extra-parameter keys with their mode codes, and user status
 * and type codes. All members are static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.zenvitec.sd;

/**
 * SD定数クラス
 */
public class SdConstants {

    /**
     * documentのkey名
     */
    public static final String DOCUMENT_KEY_DOCID   = "documentId";
    public static final String DOCUMENT_KEY_EDITOR  = "editor";
    /**
     * Another document key string. A reader looking it up must use the same literal, so changing
     * the value breaks any such lookup.
     */
    public static final String DOCUMENT_ERROR_KEY_MAINT_MSG = "maintMessage";

    /**
     * フォルダの深さ最大値
     */
    public static final int FOLDER_DEPTH_MAX = 200;

    /**
     * フォルダの兄弟(同じ深さ)の最大数
     */
    public static final int FOLDER_SIBLING_MAX = 200;

    /**
     * フォルダの最大数
     */
    public static final int FOLDER_COUNT_MAX = 1000;

    /**
     * タグの個数最大値
     */
    public static final int TAGDEF_COUNT_MAX = 1000;

    /**
     * タグ名の禁止文字セット
     * "? \ / : * ? " < > |"
     */
    public static final String TAGNAME_PROHIBITION = "?\\/:*?\"<>|";

    /**
     * 同期した内容をコピー出来るmetaの最低バージョン
     */
    public final static float COPYABLE_META_VERSION = 1.0F;

    /**
     * contentsの属性
     */
    public final static int CONTENTS_ATTRIBUTE_PROTECTED = 0x0001;


    /**
     * 同期開始イベント名(SharedNotes用)
     */
    public static final String SYNC_EVENT_NAME_NOTES_START = "sharedNotesSyncStart";

    /**
     * 同期終了イベント名(SharedNotes用)
     */
    public static final String SYNC_EVENT_NAME_NOTES_END = "sharedNotesSyncEnd";

    /**
     * 同期開始イベント名(SharedDrive用)
     */
    public static final String SYNC_EVENT_NAME_SHAREDDRIVE_START = "sharedDriveSyncStart";

    /**
     * 同期終了イベント名(SharedDrive用)
     */
    public static final String SYNC_EVENT_NAME_SHAREDDRIVE_END = "sharedDriveSyncEnd";

    /**
     * 同期開始イベント名(A_Note用)
     */
    public static final String SYNC_EVENT_NAME_A_NOTE_START = "sharedOnenoteSyncStart";

    /**
     * 同期終了イベント名(A_Note用)
     */
    public static final String SYNC_EVENT_NAME_A_NOTE_END = "sharedOnenoteSyncEnd";

    /**
     * 同期開始イベント名(A_SharedDrive用)
     */
    public static final String SYNC_EVENT_NAME_A_SHAREDDRIVE_START = "sharedOneDriveSyncStart";

    /**
     * 同期終了イベント名(A_SharedDrive用)
     */
    public static final String SYNC_EVENT_NAME_A_SHAREDDRIVE_END = "sharedOneDriveSyncEnd";
    /**
     * 同期対象Drive一覧変更完了イベント名
     */
    public static final String SYNC_EVENT_NAME_SHAREDDRIVE_LIST_UPDATED = "sharedDriveListSyncUpdated";


    /**
     * 指定IDのキー
     */
    public static final String  SYNC_EXTPARAM_KEY_SPECIFIED_IDS = "mmjsd.sync.extparam.key.specifiedIds";
    /**
     * 同期するDriveのId
     */
    public static final String  SYNC_EXTPARAM_KEY_DRIVEID = "mmjsd.sync.extparam.key.driveId";
    /**
     * DriveEntryの同期タイプ
     */
    public static final String  SYNC_EXTPARAM_KEY_DRIVE_ENTRY_SYNC_MODE = "mmjsd.sync.extparam.key.driveEntrySyncMode";

    /**
     *  同期タイプ - 通常
     */
    public static final int DRIVE_ENTRY_SYNC_MODE_NORMAL = 0;
    /**
     *  同期タイプ - 新規追加のみ
     */
    public static final int DRIVE_ENTRY_SYNC_MODE_ADDITION_ONLRY = 1;
    /**
     *  同期タイプ - セット指定
     */
    public static final int DRIVE_ENTRY_SYNC_MODE_SPECIFIED_IDS = 2;

    /**
     * An inner class that is not static, used only as a holder for constants. Because the members
     * are static final ints, they are reached as SdConstants.SdUserStatus.X without any instance:
     * 0 for not participating, 1 for participating.
     */
    public class SdUserStatus {
        /***
         * 非参加
         */
        public static final int MMJ_SD_USER_STATUS_NON_PARTICIPATING    = 0;
        /***
         * 参加
         */
        public static final int MMJ_SD_USER_STATUS_PARTICIPATING        = 1;
    }

    /**
     * Groups the four user-type codes 0 to 3 in the order editor, owner, admin, viewer. They are
     * plain identifiers, so a comparison by size does not follow the order of the roles.
     */
    public class SdUserType {
        /**
         * 編集可能
         */
        public static final int MMJ_SD_USER_TYPE_EDITOR = 0;
        /**
         * 所有者
         */
        public static final int MMJ_SD_USER_TYPE_OWNER = 1;
        /**
         * 管理者
         */
        public static final int MMJ_SD_USER_TYPE_ADMIN = 2;
        /**
         * 閲覧者
         */
        public static final int MMJ_SD_USER_TYPE_VIEWER = 3;
    }


    /**
     * The private constructor leaves only static access to these members.
     */
    private SdConstants() {
    }

}
