/*
 * Defines the fixed identifiers for the UI's features and a static table that pairs listed
 * identifiers with an NtCommand, a title key and an image id. FxId names every feature,
 * MMJFXIdListStruct is one row of the table, and fxuiitemlist holds the rows, built once when the
 * class is initialized. The table is flat and is not indexed by ordinal, so the row for an id is
 * found by comparing its fxid field, and many FxId constants have no row at all. Rows and the
 * array are public and not final, so any change to them is seen by every reader of the shared
 * array.
 */
package com.zenvitec.ui.flexible;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.un.text.UnTextUnit;

////////////////////////////////////////////////////////////////////////////////
//
// FxManagerDef
//  FXコンポーネント（エリアの大枠の指定）
//
////////////////////////////////////////////////////////////////////////////////
public class FxManagerDef
{
    //------------------------------------------------------------------------
    // class 定義
    //------------------------------------------------------------------
	//エリア毎の動的構造体
    //------------------------------------------------------------------
    public static class MMJFXIdListStruct
    {
		/**
		 * Key a row is matched by; both constructors store it as given, with no null check.
		 */
		public FxId             fxid;           //固定ID
		/**
		 * In the table many rows hold CMD_INVALID, and a command may recur across rows, as
		 * CMD_PUTIN_SHAPE does for FXUIID_PUTIN_SHAPE and FXUIID_INSERT_SHAPE, so a command alone
		 * does not identify a row.
		 */
		public NtCommand        command;        //Command

		/**
		 * In the table this is either an R.string value or 0, and 0 appears on rows such as
		 * FXUIID_VIEW_MODE. One key may label several rows, e.g. ContextMenu_Cut for both
		 * FXUIID_CUT and FXUIID_TEXT_CTX_CUT.
		 */
		public  int             titlekey;       //文字列ＩＤ
		/**
		 * 0 whenever the row was built with the three-argument constructor; otherwise the value
		 * passed in, which in the table is always an R.drawable value. One image may serve several
		 * rows, e.g. bar_btn_undo for FXUIID_UNDO and FXUIID_UNDO_REDO_COMB.
		 */
		public  int             imageId;        //画像ＩＤ

		/**
		 * Neither constructor assigns this field, so every row of fxuiitemlist starts with it
		 * null; being public, it gets a value only if assigned directly after construction.
		 */
		public  UnTextUnit.CommandId cmdTextUnit; //テキストエリア用のコマンドID

		/**
		 * Builds a row without an image: imageId is set to 0 here, matching the int default. For
		 * example the FXUIID_PRINT row comes from this form, so its imageId reads 0 while its
		 * title key is SendWindow_Print.
		 */
		public MMJFXIdListStruct( FxId fxid, NtCommand command , int titlekey   )
		{
			this.fxid   = fxid;
			this.command        = command;
			this.titlekey       = titlekey;
			this.imageId        = 0;
		}
		/**
		 * Used for rows that carry an image; it differs from the three-argument form only in
		 * storing imageid instead of 0. For FXUIID_UNDO it stores CMD_UNDO, UNDO_CMD_LABEL and
		 * bar_btn_undo.
		 */
		public MMJFXIdListStruct( FxId fxid, NtCommand command , int titlekey , int imageid )
		{
			this.fxid   = fxid;
			this.command        = command;
			this.titlekey       = titlekey;
			this.imageId        = imageid;
		}
    }

    /**
     * Declaration order fixes each constant's ordinal, from 0 for FXUIID_DUMMY up to FXUIID_NON,
     * and adding a constant anywhere but the end shifts the ordinal of every later one.
     * fxuiitemlist refers to constants only by name, so its rows need no change when ordinals
     * shift.
     */
    public enum  FxId
    {
		/**
		 * First constant, ordinal 0. It has no row in fxuiitemlist, so fxuiitemlist[0] is the row
		 * for FXUIID_VIEW_MODE (ordinal 1): table position and ordinal disagree from the first row
		 * on.
		 */
		FXUIID_DUMMY,
		/**
		 * The rows for this and the next two constants are built with CMD_INVALID and title key 0
		 * through the three-argument constructor, so their image is 0 as well.
		 */
		FXUIID_VIEW_MODE,
		FXUIID_PEN_MODE,
		FXUIID_TEXT_MODE,
		/**
		 * FXUIID_UNDO and FXUIID_REDO have rows with a command, a title key and an image;
		 * FXUIID_UNDO_REDO_COMB further down reuses the undo image but holds CMD_INVALID and title
		 * 0.
		 */
		FXUIID_UNDO,
		FXUIID_REDO,
		FXUIID_ADD_MENU,
		FXUIID_TOOL_BAR,
		FXUIID_TOOL_PALLET,
		/**
		 * FXUIID_HIDE_BAR maps to CMD_HIDE_BAR while FXUIID_SHOW_BAR maps to CMD_INVALID; both
		 * rows have title key 0 but each has its own image.
		 */
		FXUIID_HIDE_BAR,
		FXUIID_SHOW_BAR,
		/**
		 * This constant and FXUIID_BAR_CUSTOM_SET_DEFAULT have no row in fxuiitemlist.
		 */
		FXUIID_BAR_CUSTOM,
		FXUIID_BAR_CUSTOM_SET_DEFAULT,
		FXUIID_HELP_MODE,
		/**
		 * The FXUIID_PAPER_MENU row holds CMD_INVALID with a title and an image, while the four
		 * rows after it, indented beneath it in the source, each hold a command other than
		 * CMD_INVALID; the array itself is flat, so that indentation carries no structure in the
		 * language.
		 */
		FXUIID_PAPER_MENU,
		FXUIID_PAPER_KIND_CHANGE,
		FXUIID_PAPER_SIZE_CHANGE,
		FXUIID_PAPER_BACKGROUND_SETTING,
		FXUIID_PAPER_ENABLE_COVER,
		/**
		 * FXUIID_SEND_MENU has a row holding CMD_INVALID with a title and image; FXUIID_SEND_MAIL,
		 * the next constant, has no row.
		 */
		FXUIID_SEND_MENU,
		FXUIID_SEND_MAIL,
		/**
		 * The FXUIID_CLOUD_MENU and FXUIID_SEND_SNS_MENU rows hold CMD_INVALID with title and
		 * image 0.
		 */
		FXUIID_CLOUD_MENU,
		FXUIID_SEND_SNS_MENU,
		/**
		 * FXUIID_SEND_APLI and FXUIID_SAVE_ALBUM have rows with command, title and image, the
		 * latter mapping to CMD_SEND_TARGET_SERVICE_ALBUM; FXUIID_SEND_ITUNES has no row.
		 */
		FXUIID_SEND_APLI,
		FXUIID_SEND_ITUNES,
		FXUIID_SAVE_ALBUM,
		/**
		 * Among the rows from FXUIID_PDF_PREVIEW to FXUIID_SEND_TUMBLR only TUMBLR gets an image;
		 * PREVIEW, PRINT, EVERNOTE, TWITTER and FACEBOOK set a title through the three-argument
		 * constructor, and the DROPBOX and GOOGLEDRIVE rows have title 0 as well.
		 */
		FXUIID_PDF_PREVIEW,
       	FXUIID_PRINT,
		FXUIID_SEND_EVERNOTE,
		FXUIID_SEND_DROPBOX,
		FXUIID_SEND_GOOGLEDRIVE,
		FXUIID_SEND_TWITTER,
		FXUIID_SEND_FACEBOOK,
		FXUIID_SEND_TUMBLR,
		/**
		 * The FXUIID_NOTE_SETTING and FXUIID_TEMPLATE_SETTING rows share image
		 * menuicon_doc_setting_n but carry different commands and title keys.
		 */
		FXUIID_NOTE_SETTING,
        FXUIID_NEW_DOCTEMPLATE_FROM_CURRENT,
        FXUIID_TEMPLATE_SETTING,
		/**
		 * The FXUIID_NAVI_GROUP and FXUIID_VIEW_GROUP rows hold CMD_INVALID with title and image
		 * 0.
		 */
		FXUIID_NAVI_GROUP,
		FXUIID_VIEW_GROUP,
		/**
		 * The row maps to CMD_CLOSE_DOCUMENT, with title and image 0.
		 */
		FXUIID_BACK_CABINET,
		/**
		 * This and the next zoom row each carry a command, a title and an image.
		 */
		FXUIID_ZOOM_ENTRE_PAPER,
		FXUIID_ZOOM_FIT_PAPER_WIDTH,
		/**
		 * The FXUIID_MAIN_MENU and FXUIID_COLLABO_MENU rows hold CMD_INVALID and title 0, but each
		 * has an image.
		 */
		FXUIID_MAIN_MENU,
		FXUIID_COLLABO_MENU,
		FXUIID_COLLABO_NEW_DOCUMENT,
		/**
		 * Like FXUIID_DEBUG_MENU, and unlike every other id ending in _MENU that has a row, this
		 * one maps to a command, CMD_COLLABO_DISTRIBUTE.
		 */
		FXUIID_COLLABO_DISTRIBUTE_MENU,
		FXUIID_COLLABO_DISTRIBUTE_SHAREDDRIVE,
        /**
         * DISTRIBUTE_MAIL, DISTRIBUTE_BY_TWITTER and DISTRIBUTE_BY_FACEBOOK have no rows in
         * fxuiitemlist.
         */
        FXUIID_COLLABO_DISTRIBUTE_MAIL,
        FXUIID_COLLABO_DISTRIBUTE_BY_TWITTER,
        FXUIID_COLLABO_DISTRIBUTE_BY_FACEBOOK,
		/**
		 * The row for FXUIID_COLLABO_DISTRIBUTE_BY_URL maps to
		 * CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION, and the row for
		 * FXUIID_COLLABO_DISTRIBUTE_URL_BY_APPLICATION, two constants later, maps to
		 * CMD_COLLABO_DISTRIBUTE_BY_URL with title 0.
		 */
		FXUIID_COLLABO_DISTRIBUTE_BY_URL,
        /**
         * Its row shares title SendWindow_Application and image menuicon_send_appli_n with
         * FXUIID_SEND_APLI, but maps to CMD_COLLABO_DISTRIBUTE_BY_APPLICATION.
         */
        FXUIID_COLLABO_DISTRIBUTE_BY_APPLICATION,
        FXUIID_COLLABO_DISTRIBUTE_URL_BY_APPLICATION,
		/**
		 * Each become/resign pair shares one image, menu_icon_share_chair_mode_n for the presenter
		 * pair and menu_icon_share_clerk_mode_n for the clerk pair, while their commands and title
		 * keys differ.
		 */
		FXUIID_COLLABO_BECOME_PRESENTER,
		FXUIID_COLLABO_RESIGN_PRESENTER,
		FXUIID_COLLABO_BECOME_CLERK,
		FXUIID_COLLABO_RESIGN_CLERK,
		FXUIID_COLLABO_MANAGE_MEMBER,
		FXUIID_COLLABO_NEW_NORMAL_DOCUMENT,
		FXUIID_COLLABO_RECEIVE_ALL_DATA,
        /**
         * The write-access rows and the switch rows below each map to the CMD_COLLABO_ command of
         * the same suffix, with their own title and image.
         */
        FXUIID_COLLABO_DISABLE_WRITE_ACCESS,
        FXUIID_COLLABO_ENABLE_WRITE_ACCESS,
        FXUIID_COLLABO_SERVICEINFO,
        FXUIID_COLLABO_SWITCH_FREE,
        FXUIID_COLLABO_SWITCH_MODERATED,
		/**
		 * The row maps to CMD_DEBUG_MENU with title and image 0.
		 */
		FXUIID_DEBUG_MENU,
		FXUIID_PDF_LOCATION,
		/**
		 * The FXUIID_NEWPAGE_ADD_MENU row, holding CMD_INVALID, and the FXUIID_NEW_PAGE row share
		 * image menuicon_newpage_n; FXUIID_PASTETEXT_NEW_PAGE has no row.
		 */
		FXUIID_NEWPAGE_ADD_MENU,
		FXUIID_NEW_PAGE,
		FXUIID_SELECTFORM_NEW_PAGE,
		FXUIID_SELECTDOC_NEW_PAGE,
		FXUIID_PASTETEXT_NEW_PAGE,
		/**
		 * Likewise FXUIID_PHOTO_MENU and FXUIID_SELECT_PHOTOLIBRARY share
		 * menuicon_add_icon_album_n, and further down FXUIID_NOTE_MENU and FXUIID_NEW_DOCUMENT
		 * share menuicon_newdoc_n.
		 */
		FXUIID_PHOTO_MENU,
		FXUIID_SELECT_PHOTOLIBRARY,
		FXUIID_TAKE_A_PICTURE,
		/**
		 * The row maps to CMD_PUTIN_SHAPE, the same command as the FXUIID_INSERT_SHAPE row; this
		 * one has a title and image, that one has neither.
		 */
		FXUIID_PUTIN_SHAPE,
		FXUIID_PUTIN_PARTS,
		FXUIID_READ_WEBPAGE,
		FXUIID_NOTE_MENU,
		FXUIID_NEW_DOCUMENT,
		FXUIID_NEW_DOCUMENT_SELECT_PAPER,
		/**
		 * The row maps to CMD_COPY_CURRENT_DOC with title NewDocument_CopyDoc.
		 */
		FXUIID_EDIT_AND_DUPLICATE_DOCUMENT_BY_CURRENT,
		/**
		 * Each of the five LOOK_ rows holds the CMD_LOOK_ command of the same suffix, a title and
		 * an image.
		 */
		FXUIID_LOOK_NOTIFY,
		FXUIID_LOOK_MANUAL,
		FXUIID_LOOK_STORE,
		FXUIID_LOOK_SUPPORT,
		FXUIID_LOOK_SUPEN,
		FXUIID_SHOW_SEARCH_TEXT_BAR,
		/**
		 * FXUIID_SHOW_REPLACE_TEXT_BAR and FXUIID_ACCOUNT have no rows; the FXUIID_LOGOUT row maps
		 * to CMD_FORBIZ_LOGOUT with a title and image 0.
		 */
		FXUIID_SHOW_REPLACE_TEXT_BAR,
		FXUIID_ACCOUNT,
		FXUIID_LOGOUT,
		FXUIID_SYSTEM_OPTION,
		FXUIID_UNDO_REDO_COMB,
		FXUIID_CABINET_COMMAND_MENU,
		/**
		 * The FXUIID_CABINET_SEARCH_MENU row holds CMD_INVALID yet has a title and the image
		 * menuicon_textsearch, also used by FXUIID_SHOW_SEARCH_TEXT_BAR; the four
		 * CABINET_SEARCHING_ rows after it each map to the command of the same suffix.
		 */
		FXUIID_CABINET_SEARCH_MENU,
		FXUIID_CABINET_SEARCHING_SELECT_TAG,
		FXUIID_CABINET_SEARCHING_NOTHING_TAG,
		FXUIID_CABINET_SEARCHING_STRING,
		FXUIID_CABINET_SEARCHING_RELEASE,
		/**
		 * The row uses image cabinet_menu_icon_tag_n, as the FXUIID_CABINET_SEARCHING_SELECT_TAG
		 * row does.
		 */
		FXUIID_CABINET_TAG_EDIT,
		/**
		 * CABINET_IMPORT_FROM_ITUNES, MANUAL_MENU and ABOUT_MENU2 have no rows; FXUIID_ABOUT_MENU
		 * has one, holding CMD_INVALID with a title and image.
		 */
		FXUIID_CABINET_IMPORT_FROM_ITUNES,
		FXUIID_MANUAL_MENU,
		FXUIID_ABOUT_MENU,
		FXUIID_ABOUT_MENU2,
 		FXUIID_CABINET_MAKE_FOLDER,
		/**
		 * The row holds CMD_INVALID with title and image 0.
		 */
		FXUIID_CABINET_SHOW_FOLDERTREE,
		FXUIID_CABINET_SORT_CHG,
		FXUIID_CABINET_SD_MAKE_DRIVE,
		FXUIID_CABINET_SD_ADD_MEMBER,

		FXUIID_COLLABO_BROWSE_OWNER_SITE,

		/**
		 * The row maps to CMD_CAN_NOTEMODE_LASER, whereas the VIEW, PEN, TEXT, ERASER and SELECT
		 * mode rows all hold CMD_INVALID; all six have title 0 and image 0.
		 */
		FXUIID_LASER_MODE,
		FXUIID_ERASER_MODE,
		FXUIID_SELECT_MODE,
		/**
		 * The row holds CMD_INVALID with title and image 0.
		 */
		FXUIID_VIEW_LASER_COMB,
		FXUIID_MEDIA_FILES,
		/**
		 * The row maps to CMD_VC_NAVIGATION with title 0 and image bar_hover_voice.
		 */
		FXUIID_VC_NAVIGATION,
		FXUIID_LOOK_LEGAL_NOTICES,

		/**
		 * FXUIID_CABINET_SYNC_ALL maps to CMD_CABINET_SYNC and FXUIID_CABINET_SYNC_CURRENT to
		 * CMD_CABINET_CURRENT_SYNC, both with image 0; the SYNC_BTN and SYNC_CANCEL_BTN rows hold
		 * CMD_INVALID and title 0.
		 */
		FXUIID_CABINET_SYNC_ALL,
		FXUIID_CABINET_SYNC_CURRENT,
		FXUIID_CABINET_SYNC_BTN,
		FXUIID_CABINET_SYNC_CANCEL_BTN,

		FXUIID_CABINET_ADD_MENU,

		/**
		 * The row maps to CMD_MEMORY_LOCATION with title 0.
		 */
		FXUIID_JUMP_LOCATION_ADD,

		/**
		 * Of the four history constants only FXUIID_HISTORY_MENU has a row, holding CMD_INVALID
		 * with title Menu_MRU_Notes and an image.
		 */
		FXUIID_HISTORY_BAR_SHOW,
		FXUIID_HISTORY_BAR_HIDE,
		FXUIID_HISTORY,
		FXUIID_HISTORY_MENU,

		/**
		 * The FXUIID_DRAW_MENU and FXUIID_DRAW_PHONE_MENU rows hold CMD_INVALID and title 0; the
		 * FXUIID_COLLABO_MOVE_TO_SHARELAYER row maps to a command with a title and image 0.
		 */
		FXUIID_DRAW_MENU,
		FXUIID_DRAW_PHONE_MENU,
		FXUIID_COLLABO_MOVE_TO_SHARELAYER,

		/**
		 * Rows from FXUIID_EDIT_MENU to FXUIID_SHOW_OBJECT_INFO_VIEW all use the three-argument
		 * constructor, so their image is 0; the EDIT_MENU and INSERT_SHAPE rows also have title 0.
		 */
		FXUIID_EDIT_MENU,
		FXUIID_CUT,
		FXUIID_COPY,
		FXUIID_PASTE,
		FXUIID_REMOVE,
		FXUIID_ADD_TEXT_UNIT,
		FXUIID_INSERT_SHAPE,
		FXUIID_OPERATION_MENU,
		/**
		 * The row maps to CMD_GROUP.
		 */
		FXUIID_GROUPING,
		FXUIID_UNGROUP,
		FXUIID_CHANGE_STYLE,
		FXUIID_CHANGE_SHAPE_STYLE,
		FXUIID_BRING_TO_FRONT,
		/**
		 * The row maps to CMD_SEND_TO_BACK with title ContextMenu_Send_To_Back.
		 */
		FXUIID_BRING_TO_BACK,
		FXUIID_SELECT_BELOW,
		FXUIID_REGISTERMYITEM,
         /**
          * Its title key CONTEXT_SHARE_OBJECT_INFO_VIEW is also the title of the
          * FXUIID_TEXT_CTX_SHARE_OBJECT_INFO_VIEW row, which holds CMD_INVALID instead of a
          * command.
          */
         FXUIID_SHOW_OBJECT_INFO_VIEW,

		/**
		 * The FXUIID_ORDER_MENU row holds CMD_INVALID; each ORDER_ constant after it maps to a
		 * CMD_ORDER_ command with image 0, and FXUIID_ORDER_LATTICE alone among them has title 0.
		 */
		FXUIID_ORDER_MENU,
		FXUIID_ORDER_LEFT,
		FXUIID_ORDER_HORIZONTAL,
		FXUIID_ORDER_RIGHT,
		FXUIID_ORDER_TOP,
		/**
		 * The row maps to CMD_ORDER_BOTTOM with title CONTEXTMENU_ORDER_BOTTOM.
		 */
		FXUIID_ORDER_BOTOTM,
		FXUIID_ORDER_VERTICAL,
		FXUIID_ORDER_HORIZONTAL_ADJUST,
		FXUIID_ORDER_VERTICAL_ADJUST,
		FXUIID_ORDER_LATTICE,

		/**
		 * The row holds CMD_INVALID with title and image 0.
		 */
		FXUIID_TRANS_TEXT_MENU,

		FXUIID_TEXTUNIT_COMBINE,
		FXUIID_EDIT_CONVERTTEXT_TOFONT,
		FXUIID_EDIT_CONVERTTEXT_TOSTROKE,
		/**
		 * FXUIID_IMAGE_UNSHADOW and FXUIID_IMAGE_SHADOW have no rows; the FXUIID_EDIT_IMAGE row
		 * maps to CMD_EDIT_PHOTO.
		 */
		FXUIID_IMAGE_UNSHADOW,
		FXUIID_IMAGE_SHADOW,
		FXUIID_EDIT_IMAGE,
		FXUIID_CHANGE_WEBPAGE,
		FXUIID_EDIT_WEBIMAGE,

		/**
		 * The row holds CMD_INVALID with title Voice_Menu, the same title as
		 * FXUIID_TEXT_CTX_VOICE_MENU; each VC_ constant from PLAY_FROM_AUTHOR_INFO to ADD_INDEX
		 * maps to the command of the same suffix with a title and image 0.
		 */
		FXUIID_VOICE_MENU,
		FXUIID_VC_PLAY_FROM_AUTHOR_INFO,
		FXUIID_VC_PLAY_FROM_VOICE_TAG,
		FXUIID_VC_ADD_INDEX_AND_TAG,
		FXUIID_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,
		FXUIID_VC_SHOW_PLAYLIST,
		FXUIID_VC_SHOW_WAVE_VIEW,
		FXUIID_VC_ADD_INDEX,
		/**
		 * The three VC_PALLET_ rows have title and image 0 and map to CMD_VC_START_RECORDING,
		 * CMD_VC_PLAY_AND_SHOW_PLAYER_BAR and CMD_VC_PREFERENCES in that order.
		 */
		FXUIID_VC_PALLET_REC_STOP,
		FXUIID_VC_PALLET_PLAY_PAUSE_INDEX,
		FXUIID_VC_PALLET_SETTING,

		/**
		 * FXUIID_TEXTUNIT_STYLE maps to CMD_TEXTUNIT_STYLE; FXUIID_TEXTUNIT_STYLE_TO_SYSTEM has no
		 * row, while both TEXT_CTX_TEXTUNITSTYLE constants have rows.
		 */
		FXUIID_TEXTUNIT_STYLE,
		FXUIID_TEXTUNIT_STYLE_TO_SYSTEM,

		/**
		 * Every TEXT_CTX_ constant has a row, and every one of those rows holds CMD_INVALID with
		 * image 0, so none of them can be told apart by command; the rows differ only in title
		 * key.
		 */
		FXUIID_TEXT_CTX_MENU,
		FXUIID_TEXT_CTX_SELECT,
		FXUIID_TEXT_CTX_SELECTALL,

		/**
		 * The FXUIID_TEXT_CTX_MENU and FXUIID_TEXT_CTX_EDIT_MENU rows have title 0; the CUT, COPY,
		 * PASTE and REMOVE rows here reuse the titles of the FXUIID_CUT to FXUIID_REMOVE rows.
		 */
		FXUIID_TEXT_CTX_EDIT_MENU,
		FXUIID_TEXT_CTX_CUT,
		FXUIID_TEXT_CTX_COPY,
		FXUIID_TEXT_CTX_PASTE,
		FXUIID_TEXT_CTX_REMOVE,
		FXUIID_TEXT_CTX_DECO_MENU,
		FXUIID_TEXT_CTX_TEXTSTROKE_PEN, 	//文字の書き色
		FXUIID_TEXT_CTX_TEXTFONT,
		FXUIID_TEXT_CTX_TEXTSIZE,
		FXUIID_TEXT_CTX_TEXTCOLOR,
		FXUIID_TEXT_CTX_BACKGROUNDCOLOR, 	//文字背景
		FXUIID_TEXT_CTX_TEXTBOLD,
		FXUIID_TEXT_CTX_TEXTITALIC,
		FXUIID_TEXT_CTX_TEXTUNDERLINE,
		FXUIID_TEXT_CTX_TEXTSTRIKETROUGH,

		FXUIID_TEXT_CTX_TEXTALIGN,
		FXUIID_TEXT_CTX_TEXTALIGN_LEFT,
		FXUIID_TEXT_CTX_TEXTALIGN_CENTER,
		FXUIID_TEXT_CTX_TEXTALIGN_RIGHT,

		FXUIID_TEXT_CTX_BULLETEDLIST_MENU,
		FXUIID_TEXT_CTX_TEXT_BULLETEDLIST, 	//箇条書きリスト
		FXUIID_TEXT_CTX_TEXT_NUMBEREDLIST,	//番号付きリスト
		FXUIID_TEXT_CTX_TEXT_DEMOTE_LISTLEVEL,	//レベルを上げる
		FXUIID_TEXT_CTX_TEXT_PROMOTE_LISTLEVEL, 	//レベルを下げる
		FXUIID_TEXT_CTX_TEXT_REMOVE_LISTFORMAT, //インデントを削除

		/**
		 * The four TEXT_CTX_VOICE_ rows after TEXT_CTX_VOICE_MENU all have title 0.
		 */
		FXUIID_TEXT_CTX_VOICE_MENU,
		FXUIID_TEXT_CTX_VOICE_PLAY_FROM_CREATE_TIME,
		FXUIID_TEXT_CTX_VOICE_PLAY_TAG,
		FXUIID_TEXT_CTX_VOICE_ASSOCIATE_TAG,
		FXUIID_TEXT_CTX_VOICE_DETACH_TAG_SELECTED_OBJECTS,

		FXUIID_TEXT_CTX_OTHER_MENU,
		FXUIID_TEXT_CTX_REEDIT,
		FXUIID_TEXT_CTX_RECONVERT,
		FXUIID_TEXT_CTX_INSERTDATE,
		FXUIID_TEXT_CTX_INSERTLINESEPARATOR,
		FXUIID_TEXT_CTX_TEXTUNITSTYLE,
		FXUIID_TEXT_CTX_TEXTUNITSTYLE_TO_SYSTEM,
		FXUIID_TEXT_CTX_SEPARATE_TEXTUNIT,
		FXUIID_TEXT_CTX_SHARE_OBJECT_INFO_VIEW,
		FXUIID_TEXT_CTX_WORDREGISTRATION,

		/**
		 * These two rows map to CMD_LASER_SETTING and CMD_JUMP_BACK with title and image 0.
		 */
		FXUIID_LASER_SETTING,
		FXUIID_JUMP_BACK,

		/**
		 * FXUIID_SEND_FILE has no row; the IMPORT_FILE_MENU row holds CMD_INVALID with a title and
		 * image, and the DOC, PDF and OFFICE rows map to CMD_IMPORT_DOCUMENT, CMD_IMPORT_PDF and
		 * CMD_IMPORT_MSOFFICE.
		 */
		FXUIID_SEND_FILE,
		FXUIID_IMPORT_FILE_MENU,
		FXUIID_IMPORT_DOC,
		FXUIID_IMPORT_PDF,
		FXUIID_IMPORT_OFFICE,

		/**
		 * No row in fxuiitemlist has this id.
		 */
		FXUIID_ZOOM_MENU,

		//SearchMenuにおけるDebugコマンドのFxId
		FXUIID_DEBUG_RESET_HELPCOUNT,
		/**
		 * FXUIID_DEBUG_RESET_HELPCOUNT, FXUIID_PAGE_TAB, FXUIID_DETAILWINDOW and FXUIID_VERSION_NO
		 * all have rows holding CMD_INVALID with title and image 0.
		 */
		FXUIID_PAGE_TAB,
		FXUIID_DETAILWINDOW,
		FXUIID_VERSION_NO,
		//クラウド同期
		FXUIID_CABINET_SYNC_MENU,
		/**
		 * FXUIID_CABINET_SYNC_MENU and every constant from here through
		 * FXUIID_SCHOOL_MANAGE_CLASS_LIST have no row in fxuiitemlist.
		 */
		FXUIID_VOICE_PHONE_MENU,

		FXUIID_FULLSCREEN_MENU,

		/**
		 * The five PEN_INDEX constants have consecutive ordinals, so FXUIID_PEN_INDEX0.ordinal() +
		 * n is the ordinal of PEN_INDEXn for n from 0 to 4; inserting a constant inside this run
		 * would break that.
		 */
		FXUIID_PEN_INDEX0,
		FXUIID_PEN_INDEX1,
		FXUIID_PEN_INDEX2,
		FXUIID_PEN_INDEX3,
		FXUIID_PEN_INDEX4,

		FXUIID_SELECT_OVERLAP,
		FXUIID_SELECT_CONTAIN,

		/**
		 * ERASER_THIN, ERASER_NOR and ERASER_WIDE also have consecutive ordinals, in that order.
		 */
		FXUIID_ERASER_THIN,
		FXUIID_ERASER_NOR,
		FXUIID_ERASER_WIDE,
		FXUIID_ERASER_CLEAR_PAGE,
		FXUIID_TEXT_PALLET_PLUS,
		FXUIID_TEXT_PALLET_MINUS,
		FXUIID_TEXT_PALLET_CONTEXT,
		FXUIID_TEXT_PALLET_STYLE,
		FXUIID_TEXT_PALLET_MAZEC,

		FXUIID_CABINET_CREATE_NOTE,

		FXUIID_WRISTGUARD,

		FXUIID_CABINET_EDIT_BTN,

		FXUIID_COLLABO_PRIVATE_MODE_BTN,
		FXUIID_COLLABO_SHARE_MODE_BTN,
		FXUIID_COLLABO_USER_VIEW,
		FXUIID_COLLABO_CHAT_VIEW,

		FXUIID_COLLABO_BAR_OPEN_BTN,
		FXUIID_COLLABO_BAR_CLOSE_BTN,

		FXUIID_CABINET_SORT_BTN,

		// クラスモード関連.
		FXUIID_SCHOOL_BTNMENU_PAGETYPE,						// ページ種類.
		FXUIID_SCHOOL_BTNMENU_EDITLAYER,					// 編集レイヤー.
		FXUIID_SCHOOL_BTNMENU_TEACHERMODE,					// 動作モード.
		FXUIID_SCHOOL_PAGETYPE_NORMAL,						// 通常ページ.
		FXUIID_SCHOOL_PAGETYPE_PERSONAL_USER, 				// 個人ページ[学生個人].
		FXUIID_SCHOOL_PAGETYPE_PERSONAL_GROUP,				// 個人ページ[グループ].
		FXUIID_SCHOOL_PAGETYPE_PERSONAL_CLASS,				// 個人ページ[クラス].
		FXUIID_SCHOOL_EDITLAYER_COMMON,						// 編集レイヤー[共通].
		FXUIID_SCHOOL_EDITLAYER_EDIT,						// 編集レイヤー[編集].
		FXUIID_SCHOOL_EDITLAYER_PERSONAL,					// 編集レイヤー[個人].
		FXUIID_SCHOOL_TEACHERMODE_FREE,						// 動作モード[フリー].
		FXUIID_SCHOOL_TEACHERMODE_PRESENTER,				// 動作モード[全員に共有].
		FXUIID_SCHOOL_TEACHERMODE_LOCK,						// 動作モード[ロック].
		FXUIID_SCHOOL_TEACHERMODE_MONITORING,				// 動作モード[モニタリング].
		FXUIID_SCHOOL_NEW_PAGE_FROM_PERSONAL_LAYER,			// 個人ページから新規ページを追加.
		FXUIID_SCHOOL_MANAGE_CLASS_LIST,					// クラスメンバリスト編集.

		/**
		 * The three MMJID_ rows, the last before FXUIID_NON in the table, each map to the command
		 * of the same suffix with a title and an image.
		 */
		FXUIID_MMJID_SIGNIN,
		FXUIID_MMJID_SIGNOUT,
		FXUIID_MMJID_ACCOUNT,


		/**
		 * Last constant, with the greatest ordinal. Its row, CMD_INVALID with title and image 0,
		 * is the final element of fxuiitemlist, so fxuiitemlist[fxuiitemlist.length - 1].fxid is
		 * FXUIID_NON.
		 */
		FXUIID_NON,
    }

	/**
	 * Rows appear in the order their constants are declared but skip many constants, e.g.
	 * FXUIID_DUMMY and FXUIID_SEND_MAIL, so fxuiitemlist[id.ordinal()] is not the row for id:
	 * index 3 holds FXUIID_UNDO, whose ordinal is 4. A row is found by comparing fxid. Adding a
	 * constant to FxId gives it no row until one is added here.
	 */
	public static MMJFXIdListStruct[] fxuiitemlist = new MMJFXIdListStruct[]
	{
		//機能ID、　コマンドID 初期
		new MMJFXIdListStruct( FxId.FXUIID_VIEW_MODE, NtCommand.CMD_INVALID,     0 ),
		new MMJFXIdListStruct( FxId.FXUIID_PEN_MODE, NtCommand.CMD_INVALID,    0 ),
		new MMJFXIdListStruct( FxId.FXUIID_TEXT_MODE,NtCommand.CMD_INVALID,   0  ),
		new MMJFXIdListStruct( FxId.FXUIID_UNDO,NtCommand.CMD_UNDO,   R.string.UNDO_CMD_LABEL, R.drawable.bar_btn_undo ),
		new MMJFXIdListStruct( FxId.FXUIID_REDO,NtCommand.CMD_REDO,   R.string.REDO_CMD_LABEL, R.drawable.bar_btn_redo  ),
		new MMJFXIdListStruct( FxId.FXUIID_ADD_MENU,NtCommand.CMD_INVALID,  0  ),
		new MMJFXIdListStruct( FxId.FXUIID_TOOL_BAR,NtCommand.CMD_INVALID,  0  ),
		new MMJFXIdListStruct( FxId.FXUIID_TOOL_PALLET ,NtCommand.CMD_INVALID, 0 ),
		new MMJFXIdListStruct (FxId.FXUIID_HIDE_BAR, NtCommand.CMD_HIDE_BAR, 0, R.drawable.bar_btn_hide),
		new MMJFXIdListStruct (FxId.FXUIID_SHOW_BAR, NtCommand.CMD_INVALID, 0, R.drawable.bar_btn_show),
		new MMJFXIdListStruct(FxId.FXUIID_HELP_MODE, NtCommand.CMD_HELP_MODE, 0, R.drawable.bar_btn_help),
		new MMJFXIdListStruct(FxId.FXUIID_PAPER_MENU, NtCommand.CMD_INVALID, R.string.Menu_PaperOrBackground_Prop, R.drawable.menuicon_paper_setting_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_PAPER_KIND_CHANGE, NtCommand.CMD_PAPER_SELECT,R.string.Menu_Paper_Prop,R.drawable.menuicon_paper_change_n),
		  new MMJFXIdListStruct(FxId.FXUIID_PAPER_SIZE_CHANGE, NtCommand.CMD_PAPER_SIZE_SETTING,R.string.Menu_Paper_Size_Prop,R.drawable.menuicon_paper_size_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_PAPER_BACKGROUND_SETTING, NtCommand.CMD_PAPER_BACK_SETTING,R.string.Menu_Background_Prop,R.drawable.menuicon_paper_bg_n),
		  new MMJFXIdListStruct(FxId.FXUIID_PAPER_ENABLE_COVER, NtCommand.CMD_COVER_SELECT_AND_INSERT,R.string.SelectCoverAndInsertMenu ,R.drawable.menuicon_front_cover),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_MENU, NtCommand.CMD_INVALID, R.string.Menu_Send,R.drawable.bar_btn_share ),
		  new MMJFXIdListStruct(FxId.FXUIID_CLOUD_MENU, NtCommand.CMD_INVALID,  0 ),
		  new MMJFXIdListStruct(FxId.FXUIID_SEND_SNS_MENU, NtCommand.CMD_INVALID,  0 ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_APLI, NtCommand.CMD_SEND_TARGET_SERVICE_APPLICATION,R.string.SendWindow_Application,R.drawable.menuicon_send_appli_n ),
		new MMJFXIdListStruct(FxId.FXUIID_SAVE_ALBUM, NtCommand.CMD_SEND_TARGET_SERVICE_ALBUM,R.string.Save_To_Album,R.drawable.menuicon_send_file_n ),
		new MMJFXIdListStruct(FxId.FXUIID_PDF_PREVIEW, NtCommand.CMD_SEND_TARGET_SERVICE_PDFPREVIEW,R.string.SendWindow_Preview ),
		new MMJFXIdListStruct(FxId.FXUIID_PRINT, NtCommand.CMD_SEND_TARGET_SERVICE_PRINTER,R.string.SendWindow_Print ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_EVERNOTE, NtCommand.CMD_SEND_TARGET_SERVICE_EVERNOTE,R.string.Share_Evernote ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_DROPBOX, NtCommand.CMD_SEND_TARGET_SERVICE_DROPBOX,  0  ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_GOOGLEDRIVE, NtCommand.CMD_SEND_TARGET_SERVICE_GOOGLEDRIVE,  0  ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_TWITTER, NtCommand.CMD_SEND_TARGET_SERVICE_TWITTER,R.string.Share_Twitter ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_FACEBOOK, NtCommand.CMD_SEND_TARGET_SERVICE_FACEBOOK,R.string.Share_Facebook ),
		new MMJFXIdListStruct(FxId.FXUIID_SEND_TUMBLR, NtCommand.CMD_SEND_TARGET_SERVICE_TUMBLR,R.string.Share_Tumblr,R.drawable.menuicon_send_tumblr_n ),
		new MMJFXIdListStruct(FxId.FXUIID_NOTE_SETTING, NtCommand.CMD_DOCUMENT_SETTING2, R.string.DocumentSetting_Note_Setting,R.drawable.menuicon_doc_setting_n),
		new MMJFXIdListStruct(FxId.FXUIID_NEW_DOCTEMPLATE_FROM_CURRENT, NtCommand.CMD_NEW_DOCTEMPLATE_FROM_CURRENT, R.string.APP_NEW_DOCTEMPLATE_FROM_CURRENT, R.drawable.mnu_icon_create_tamplate_from_current_note),
		new MMJFXIdListStruct(FxId.FXUIID_TEMPLATE_SETTING, NtCommand.CMD_NOTETEMPLATE_SETTING, R.string.Editor_NoteTemplate_Setting, R.drawable.menuicon_doc_setting_n),
		new MMJFXIdListStruct(FxId.FXUIID_NAVI_GROUP, NtCommand.CMD_INVALID,  0  ),
		new MMJFXIdListStruct(FxId.FXUIID_VIEW_GROUP, NtCommand.CMD_INVALID,  0  ),
		new MMJFXIdListStruct(FxId.FXUIID_BACK_CABINET, NtCommand.CMD_CLOSE_DOCUMENT,  0  ),

		new MMJFXIdListStruct(FxId.FXUIID_ZOOM_ENTRE_PAPER, NtCommand.CMD_ZOOM_ENTIRE_PAPER, R.string.Menu_ZoomPaperAll, R.drawable.menuicon_zoom_full_n  ),
		new MMJFXIdListStruct(FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH, NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, R.string.Menu_ZoomPaperWidth, R.drawable.menuicon_zoom_width_n  ),
		new MMJFXIdListStruct(FxId.FXUIID_MAIN_MENU, NtCommand.CMD_INVALID,  0  ,R.drawable.bar_btn_menu),
		  new MMJFXIdListStruct(FxId.FXUIID_COLLABO_MENU, NtCommand.CMD_INVALID, 0 ,R.drawable.bar_btn_collabo ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_NEW_DOCUMENT, NtCommand.CMD_COLLABO_NEW_DOCUMENT, R.string.ShareMenu_New_ShareNote, R.drawable.menu_icon_share_make_n),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_DISTRIBUTE_MENU, NtCommand.CMD_COLLABO_DISTRIBUTE, R.string.ShareMenu_Distribute_Note, R.drawable.menuicon_send_appli_n),
		   new MMJFXIdListStruct(FxId.FXUIID_COLLABO_DISTRIBUTE_SHAREDDRIVE, NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE, R.string.ShareMenu_Distribute_Note_By_SharedDrive ),
		   new MMJFXIdListStruct(FxId.FXUIID_COLLABO_DISTRIBUTE_BY_URL, NtCommand.CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION, R.string.ShareMenu_Distribute_URL_By_Application, R.drawable.menuicon_send_url_n ),
		   new MMJFXIdListStruct(FxId.FXUIID_COLLABO_DISTRIBUTE_BY_APPLICATION, NtCommand.CMD_COLLABO_DISTRIBUTE_BY_APPLICATION, R.string.SendWindow_Application, R.drawable.menuicon_send_appli_n ),
		   new MMJFXIdListStruct(FxId.FXUIID_COLLABO_DISTRIBUTE_URL_BY_APPLICATION, NtCommand.CMD_COLLABO_DISTRIBUTE_BY_URL, 0 ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_BECOME_PRESENTER, NtCommand.CMD_COLLABO_BECOME_PRESENTER, R.string.ShareMenu_Become_Chair,R.drawable.menu_icon_share_chair_mode_n ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_RESIGN_PRESENTER, NtCommand.CMD_COLLABO_RESIGN_PRESENTER, R.string.ShareMenu_Resign_Chair, R.drawable.menu_icon_share_chair_mode_n ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_BECOME_CLERK, NtCommand.CMD_COLLABO_BECOME_CLERK, R.string.ShareMenu_Become_Clerk ,R.drawable.menu_icon_share_clerk_mode_n ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_RESIGN_CLERK, NtCommand.CMD_COLLABO_RESIGN_CLERK, R.string.ShareMenu_Resign_Clerk, R.drawable.menu_icon_share_clerk_mode_n ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_MANAGE_MEMBER, NtCommand.CMD_COLLABO_MANAGE_MEMBER, R.string.ShareMenu_Manage_Role,R.drawable.menu_icon_share_memberlist_n ),
		new MMJFXIdListStruct(FxId.FXUIID_COLLABO_NEW_NORMAL_DOCUMENT, NtCommand.CMD_COLLABO_NEW_NORMAL_DOCUMENT, R.string.ShareMenu_New_Normal_Note,R.drawable.menuicon_note_from_sharenote_n ),
		new MMJFXIdListStruct(FxId.FXUIID_COLLABO_RECEIVE_ALL_DATA, NtCommand.CMD_COLLABO_RECEIVE_ALL_DATA, R.string.ShareMenu_Receive_All_Data,R.drawable.menu_icon_share_note_reload_n ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_DISABLE_WRITE_ACCESS, NtCommand.CMD_COLLABO_DISABLE_WRITE_ACCESS, R.string.ShareMenu_Disable_WriteAccess,R.drawable.menuicon_share_write_disable_n ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_ENABLE_WRITE_ACCESS, NtCommand.CMD_COLLABO_ENABLE_WRITE_ACCESS,R.string.ShareMenu_Enable_WriteAccess,R.drawable.menuicon_share_write_enable_n  ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_SERVICEINFO, NtCommand.CMD_COLLABO_SERVICEINFO, R.string.ShareServiceInfoDlg_Title,R.drawable.menu_icon_share_info ),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_SWITCH_FREE, NtCommand.CMD_COLLABO_SWITCH_FREE, R.string.ShareMenu_Switch_Free, R.drawable.menuicon_share_switch_free_n),
		 new MMJFXIdListStruct(FxId.FXUIID_COLLABO_SWITCH_MODERATED, NtCommand.CMD_COLLABO_SWITCH_MODERATED, R.string.ShareMenu_Switch_Moderated, R.drawable.menuicon_share_switch_moderated_n),
		new MMJFXIdListStruct(FxId.FXUIID_DEBUG_MENU, NtCommand.CMD_DEBUG_MENU,  0 ),
		new MMJFXIdListStruct(FxId.FXUIID_PDF_LOCATION, NtCommand.CMD_PDF_LOCATION,R.string.Menu_Pdf_Location,R.drawable.mnu_icon_pdf_location_n ),
		new MMJFXIdListStruct(FxId.FXUIID_NEWPAGE_ADD_MENU, NtCommand.CMD_INVALID, R.string.ContextMenu_NewPage,R.drawable.menuicon_newpage_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_NEW_PAGE, NtCommand.CMD_NEW_PAGE,R.string.Menu_NewPage_SameSize ,R.drawable.menuicon_newpage_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_SELECTFORM_NEW_PAGE, NtCommand.CMD_SELECTFORM_NEW_PAGE,R.string.Menu_AddPage_SelectForm  ,R.drawable.menuicon_selectpage_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_SELECTDOC_NEW_PAGE, NtCommand.CMD_SELECTDOC_NEW_PAGE, R.string.Menu_NewPage_FromOtherNote,R.drawable.menuicon_newpage_copynote_n ),
		new MMJFXIdListStruct(FxId.FXUIID_PHOTO_MENU, NtCommand.CMD_INVALID, R.string.Menu_Add_Photo  ,R.drawable.menuicon_add_icon_album_n),
		  new MMJFXIdListStruct(FxId.FXUIID_SELECT_PHOTOLIBRARY, NtCommand.CMD_SELECT_PHOTOLIBRARY, R.string.Library_Select_PhotoLibrary,R.drawable.menuicon_add_icon_album_n  ),
		  new MMJFXIdListStruct(FxId.FXUIID_TAKE_A_PICTURE, NtCommand.CMD_TAKE_A_PICTURE, R.string.Library_Capture_Camera ,R.drawable.menuicon_add_icon_camera_n ),
		new MMJFXIdListStruct(FxId.FXUIID_PUTIN_SHAPE, NtCommand.CMD_PUTIN_SHAPE, R.string.Menu_AddShape, R.drawable.menuicon_add_icon_shape_n ),
		new MMJFXIdListStruct(FxId.FXUIID_PUTIN_PARTS, NtCommand.CMD_PUTIN_PARTS, R.string.Menu_AddItem,  R.drawable.menuicon_add_icon_library_n),
		new MMJFXIdListStruct(FxId.FXUIID_READ_WEBPAGE, NtCommand.CMD_READ_WEBPAGE, R.string.Library_AddWebPage, R.drawable.menuicon_web_n ),


		new MMJFXIdListStruct(FxId.FXUIID_NOTE_MENU, NtCommand.CMD_INVALID, R.string.Menu_Note,R.drawable.menuicon_newdoc_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_NEW_DOCUMENT, NtCommand.CMD_NEW_DOCUMENT, R.string.Cabinet_CreateNote ,R.drawable.menuicon_newdoc_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_NEW_DOCUMENT_SELECT_PAPER, NtCommand.CMD_NEW_DOCUMENT_SELECT_PAPER,R.string.Menu_NewNote_SelectForm  ,R.drawable.menuicon_selectpage_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_EDIT_AND_DUPLICATE_DOCUMENT_BY_CURRENT, NtCommand.CMD_COPY_CURRENT_DOC, R.string.NewDocument_CopyDoc , R.drawable.menuicon_copydoc_n),


		new MMJFXIdListStruct(FxId.FXUIID_LOOK_NOTIFY, NtCommand.CMD_LOOK_NOTIFY,R.string.Menu_Notice, R.drawable.menu_anytime_notify_n ),
		new MMJFXIdListStruct(FxId.FXUIID_LOOK_MANUAL, NtCommand.CMD_LOOK_MANUAL, R.string.Menu_Manual, R.drawable.menu_anytime_about_manual ),
		new MMJFXIdListStruct(FxId.FXUIID_LOOK_STORE, NtCommand.CMD_LOOK_STORE, R.string.Menu_AddonStore, R.drawable.menu_anytime_addonstore_n),
		new MMJFXIdListStruct(FxId.FXUIID_LOOK_SUPPORT, NtCommand.CMD_LOOK_SUPPORT, R.string.Menu_Support, R.drawable.menu_anytime_support_n),
		new MMJFXIdListStruct(FxId.FXUIID_LOOK_SUPEN, NtCommand.CMD_LOOK_SUPEN, R.string.Menu_SuPen, R.drawable.menu_anytime_supen_n ),

		new MMJFXIdListStruct(FxId.FXUIID_SHOW_SEARCH_TEXT_BAR, NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, R.string.SEARCH_TEXT_MENU, R.drawable.menuicon_textsearch ),
		new MMJFXIdListStruct(FxId.FXUIID_LOGOUT, NtCommand.CMD_FORBIZ_LOGOUT, R.string.ForBiz_Logout ),


		new MMJFXIdListStruct(FxId.FXUIID_SYSTEM_OPTION, NtCommand.CMD_SYSTEM_OPTION, R.string.Menu_SystemOption, R.drawable.menuicon_system_n ),

		new MMJFXIdListStruct(FxId.FXUIID_UNDO_REDO_COMB, NtCommand.CMD_INVALID,  0, R.drawable.bar_btn_undo  ),

		new MMJFXIdListStruct(FxId.FXUIID_CABINET_COMMAND_MENU, NtCommand.CMD_INVALID,  0  ),
		  new MMJFXIdListStruct(FxId.FXUIID_CABINET_SEARCH_MENU, NtCommand.CMD_INVALID,  R.string.Cabinet_Search_Button, R.drawable.menuicon_textsearch ),
			new MMJFXIdListStruct(FxId.FXUIID_CABINET_SEARCHING_SELECT_TAG, NtCommand.CMD_CABINET_SEARCHING_SELECT_TAG, R.string.Cabinet_Search_Tag_Title,R.drawable.cabinet_menu_icon_tag_n  ),
			new MMJFXIdListStruct(FxId.FXUIID_CABINET_SEARCHING_NOTHING_TAG, NtCommand.CMD_CABINET_SEARCHING_NOTHING_TAG, R.string.Search_Menu_Nothing_Tag,R.drawable.cabinet_menu_icon_notag_n  ),
			new MMJFXIdListStruct(FxId.FXUIID_CABINET_SEARCHING_STRING, NtCommand.CMD_CABINET_SEARCHING_STRING, R.string.Cabinet_Search_String_Title,R.drawable.cabinet_menu_icon_text_n  ),
			new MMJFXIdListStruct(FxId.FXUIID_CABINET_SEARCHING_RELEASE, NtCommand.CMD_CABINET_SEARCHING_RELEASE, R.string.Search_Menu_Lift,R.drawable.cabinet_menu_icon_lifting_n  ),

		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_TAG_EDIT, NtCommand.CMD_CABINET_TAG_EDIT, R.string.TagList_Title,R.drawable.cabinet_menu_icon_tag_n  ),

		new MMJFXIdListStruct(FxId.FXUIID_ABOUT_MENU, NtCommand.CMD_INVALID,  R.string.Menu_About ,R.drawable.mnu_icon_about),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_MAKE_FOLDER, NtCommand.CMD_CABINET_MAKE_FOLDER,  R.string.Cabinet_ContextMenu_CreateFolder ,R.drawable.cabinet_menu_icon_add_folder ),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SHOW_FOLDERTREE, NtCommand.CMD_INVALID,   0 ),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SORT_CHG, NtCommand.CMD_CABINET_SORT_CHG,   R.string.Cabinet_Sort_Dialog_Title  , R.drawable.cabinet_menu_icon_sort_n),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SD_MAKE_DRIVE, NtCommand.CMD_CABINET_SD_MAKE_DRIVE,   R.string.CabinetSdMenu_MakeDrive  , R.drawable.create_share_drive),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SD_ADD_MEMBER, NtCommand.CMD_CABINET_SD_ADD_MEMBER,   R.string.CabinetSdMenu_AddMember  , R.drawable.add_participants),
		  new MMJFXIdListStruct( FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE, NtCommand.CMD_COLLABO_BROWSE_OWNER_SITE, R.string.ShareMenu_Browse_Owner_Site, R.drawable.menu_icon_share_mng_n ),
		  new MMJFXIdListStruct(FxId.FXUIID_LASER_MODE, NtCommand.CMD_CAN_NOTEMODE_LASER,   0),
	    new MMJFXIdListStruct(FxId.FXUIID_ERASER_MODE, NtCommand.CMD_INVALID,   0),
	     new MMJFXIdListStruct(FxId.FXUIID_SELECT_MODE, NtCommand.CMD_INVALID,   0),
		    new MMJFXIdListStruct(FxId.FXUIID_VIEW_LASER_COMB, NtCommand.CMD_INVALID,   0  ),
			new MMJFXIdListStruct(FxId.FXUIID_MEDIA_FILES, NtCommand.CMD_MEDIA_SERVER_UPLOADED_FILES,   R.string.Voice_UploadedFiles_Title, R.drawable.vc_mediafiles  ),
			new MMJFXIdListStruct(FxId.FXUIID_VC_NAVIGATION, NtCommand.CMD_VC_NAVIGATION,    0, R.drawable.bar_hover_voice  ),
		 new MMJFXIdListStruct(FxId.FXUIID_LOOK_LEGAL_NOTICES, NtCommand.CMD_LOOK_LEGAL_NOTICES,R.string.SystemOption_LegalNotices,R.drawable.menu_icon_notice),

		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SYNC_ALL,  NtCommand.CMD_CABINET_SYNC,   R.string.CabinetSdMenu_FullSync ),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SYNC_CURRENT,  NtCommand.CMD_CABINET_CURRENT_SYNC,   R.string.CabinetSdMenu_CurrentSync ),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SYNC_BTN,  NtCommand.CMD_INVALID,    0 ),
		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_SYNC_CANCEL_BTN,  NtCommand.CMD_INVALID,    0 ),

		 new MMJFXIdListStruct(FxId.FXUIID_CABINET_ADD_MENU,  NtCommand.CMD_INVALID,    0 ),

		 new MMJFXIdListStruct(FxId.FXUIID_JUMP_LOCATION_ADD,  NtCommand.CMD_MEMORY_LOCATION,    0 ),

		 new MMJFXIdListStruct(FxId.FXUIID_HISTORY_MENU, NtCommand.CMD_INVALID,   R.string.Menu_MRU_Notes, R.drawable.menu_icon_history ),
		 new MMJFXIdListStruct(FxId.FXUIID_DRAW_MENU, NtCommand.CMD_INVALID,    0),
		//phone.
		new MMJFXIdListStruct(FxId.FXUIID_DRAW_PHONE_MENU, NtCommand.CMD_INVALID,    0 ),

		new MMJFXIdListStruct(FxId.FXUIID_COLLABO_MOVE_TO_SHARELAYER, NtCommand.CMD_COLLABO_MOVE_TO_SHARELAYER, R.string.ShareMenu_Move_To_ShareLayer),
		new MMJFXIdListStruct(FxId.FXUIID_EDIT_MENU, NtCommand.CMD_INVALID,   0),
		 new MMJFXIdListStruct(FxId.FXUIID_CUT,  NtCommand.CMD_CUT,    R.string.ContextMenu_Cut ),
		 new MMJFXIdListStruct(FxId.FXUIID_COPY,  NtCommand.CMD_COPY,    R.string.ContextMenu_Copy),
		 new MMJFXIdListStruct(FxId.FXUIID_PASTE,  NtCommand.CMD_PASTE,    R.string.ContextMenu_Paste ),
		 new MMJFXIdListStruct(FxId.FXUIID_REMOVE,  NtCommand.CMD_REMOVE,    R.string.ContextMenu_Remove ),
		  new MMJFXIdListStruct(FxId.FXUIID_ADD_TEXT_UNIT,  NtCommand.CMD_ADD_TEXT_UNIT,  R.string.ContextMenu_Add_Text ),

		  new MMJFXIdListStruct(FxId.FXUIID_INSERT_SHAPE,  NtCommand.CMD_PUTIN_SHAPE,    0 ),
		 new MMJFXIdListStruct(FxId.FXUIID_OPERATION_MENU,  NtCommand.CMD_INVALID,  R.string.ContextMenu_Operation ),
		 new MMJFXIdListStruct(FxId.FXUIID_GROUPING,  NtCommand.CMD_GROUP,    R.string.ContextMenu_Group ),
		 new MMJFXIdListStruct(FxId.FXUIID_UNGROUP,  NtCommand.CMD_UNGROUP,    R.string.ContextMenu_Ungroup ),
		 new MMJFXIdListStruct(FxId.FXUIID_CHANGE_STYLE,  NtCommand.CMD_CHANGE_STYLE,    R.string.ContextMenu_Change_Style ),
		 new MMJFXIdListStruct(FxId.FXUIID_CHANGE_SHAPE_STYLE, NtCommand.CMD_CHANGE_SHAPE_STYLE, R.string.ShapeChangeStyle),
		 new MMJFXIdListStruct(FxId.FXUIID_BRING_TO_FRONT,  NtCommand.CMD_BRING_TO_FRONT,    R.string.ContextMenu_Bring_To_Front ),
		 new MMJFXIdListStruct(FxId.FXUIID_BRING_TO_BACK,  NtCommand.CMD_SEND_TO_BACK,    R.string.ContextMenu_Send_To_Back ),
		 new MMJFXIdListStruct(FxId.FXUIID_SELECT_BELOW,  NtCommand.CMD_SELECT_BELOW,    R.string.ContextMenu_Select_Below ),
		 new MMJFXIdListStruct(FxId.FXUIID_REGISTERMYITEM,  NtCommand.CMD_REGISTERMYITEM,  R.string.ContextMenu_Register_Item),
          new MMJFXIdListStruct(FxId.FXUIID_SHOW_OBJECT_INFO_VIEW,  NtCommand.CMD_SHOW_OBJECT_INFO_VIEW,
					  R.string.CONTEXT_SHARE_OBJECT_INFO_VIEW ),

		 new MMJFXIdListStruct(FxId.FXUIID_ORDER_MENU,  NtCommand.CMD_INVALID,  R.string.CONTEXTMENU_ORDER ),
		  new MMJFXIdListStruct(FxId.FXUIID_ORDER_LEFT,  NtCommand.CMD_ORDER_LEFT,   R.string.CONTEXTMENU_ORDER_LEFT),
		   new MMJFXIdListStruct(FxId.FXUIID_ORDER_HORIZONTAL,  NtCommand.CMD_ORDER_HORIZONTAL,   R.string.CONTEXTMENU_ORDER_HORIZONTAL),
		    new MMJFXIdListStruct(FxId.FXUIID_ORDER_RIGHT,  NtCommand.CMD_ORDER_RIGHT,   R.string.CONTEXTMENU_ORDER_RIGHT),
			 new MMJFXIdListStruct(FxId.FXUIID_ORDER_TOP,  NtCommand.CMD_ORDER_TOP,   R.string.CONTEXTMENU_ORDER_TOP),
			  new MMJFXIdListStruct(FxId.FXUIID_ORDER_BOTOTM,  NtCommand.CMD_ORDER_BOTTOM,   R.string.CONTEXTMENU_ORDER_BOTTOM),
			   new MMJFXIdListStruct(FxId.FXUIID_ORDER_VERTICAL,  NtCommand.CMD_ORDER_VERTICAL,   R.string.CONTEXTMENU_ORDER_VERTICAL),
			    new MMJFXIdListStruct(FxId.FXUIID_ORDER_HORIZONTAL_ADJUST,  NtCommand.CMD_ORDER_HORIZONTAL_ADJUST,   R.string.CONTEXTMENU_ORDER_HORIZONTAL_ADJUST),
				 new MMJFXIdListStruct(FxId.FXUIID_ORDER_VERTICAL_ADJUST,  NtCommand.CMD_ORDER_VERTICAL_ADJUST,   R.string.CONTEXTMENU_ORDER_VERTICAL_ADJUST),
				  new MMJFXIdListStruct(FxId.FXUIID_ORDER_LATTICE,  NtCommand.CMD_ORDER_LATTICE,  0 ),

		   new MMJFXIdListStruct(FxId.FXUIID_TRANS_TEXT_MENU,  NtCommand.CMD_INVALID,   0),

		  new MMJFXIdListStruct(FxId.FXUIID_TEXTUNIT_COMBINE,  NtCommand.CMD_TEXTUNIT_COMBINE,   R.string.COMBINE_TEXTUNIT),
			  new MMJFXIdListStruct(FxId.FXUIID_EDIT_CONVERTTEXT_TOFONT ,  NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT,   R.string.CONVERT_TEXT_TO_FONTTEXT ),
				 new MMJFXIdListStruct(FxId.FXUIID_EDIT_CONVERTTEXT_TOSTROKE,  NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE,   R.string.CONVERT_TEXT_TO_STROKETEXT),
		   new MMJFXIdListStruct(FxId.FXUIID_EDIT_IMAGE ,  NtCommand.CMD_EDIT_PHOTO,   R.string.ContextMenu_EditImage ),
		  new MMJFXIdListStruct( FxId.FXUIID_CHANGE_WEBPAGE,  NtCommand.CMD_CHANGE_WEBPAGE,   R.string.ContextMenu_ChangeWebPage ),
		 new MMJFXIdListStruct( FxId.FXUIID_EDIT_WEBIMAGE,  NtCommand.CMD_EDIT_WEBIMAGE,   R.string.ContextMenu_EditWebPage),
		 new MMJFXIdListStruct( FxId.FXUIID_VOICE_MENU,  NtCommand.CMD_INVALID,   R.string.Voice_Menu),
		  new MMJFXIdListStruct( FxId.FXUIID_VC_PLAY_FROM_AUTHOR_INFO,  NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO,   R.string.Voice_PlayFromCreateTime),
		  new MMJFXIdListStruct( FxId.FXUIID_VC_PLAY_FROM_VOICE_TAG,  NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG,   R.string.Voice_PlayTag),
          new MMJFXIdListStruct( FxId.FXUIID_VC_ADD_INDEX_AND_TAG,  NtCommand.CMD_VC_ADD_INDEX_AND_TAG,   R.string.Voice_AssociateTag),
           new MMJFXIdListStruct( FxId.FXUIID_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,  NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,   R.string.Voice_DetachLink ),
          new MMJFXIdListStruct( FxId.FXUIID_VC_SHOW_PLAYLIST,  NtCommand.CMD_VC_SHOW_PLAYLIST,   R.string.Voice_ShowPlaylist ),
          new MMJFXIdListStruct( FxId.FXUIID_VC_SHOW_WAVE_VIEW,  NtCommand.CMD_VC_SHOW_WAVE_VIEW,   R.string.Voice_SshowWaveView ),
          new MMJFXIdListStruct( FxId.FXUIID_VC_ADD_INDEX,  NtCommand.CMD_VC_ADD_INDEX,   R.string.Voice_AddLabel ),
		  new MMJFXIdListStruct( FxId.FXUIID_VC_PALLET_REC_STOP,  NtCommand.CMD_VC_START_RECORDING,     0 ),
		  new MMJFXIdListStruct( FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX,  NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR,    0),
		  new MMJFXIdListStruct( FxId.FXUIID_VC_PALLET_SETTING,  NtCommand.CMD_VC_PREFERENCES,     0  ),
		 new MMJFXIdListStruct( FxId.FXUIID_TEXTUNIT_STYLE,  NtCommand.CMD_TEXTUNIT_STYLE,   R.string.ContextMenu_TextUnitStyle ),

		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_MENU,  NtCommand.CMD_INVALID,   0 ),
         new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_SELECT,  NtCommand.CMD_INVALID,   R.string.ContextMenu_Select),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_SELECTALL,  NtCommand.CMD_INVALID,   R.string.ContextMenu_SelectAll ),
		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_EDIT_MENU,  NtCommand.CMD_INVALID,   0 ),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_CUT,  NtCommand.CMD_INVALID,   R.string.ContextMenu_Cut),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_COPY,  NtCommand.CMD_INVALID,   R.string.ContextMenu_Copy),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_PASTE,  NtCommand.CMD_INVALID,   R.string.ContextMenu_Paste),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_REMOVE,  NtCommand.CMD_INVALID,  R.string.ContextMenu_Remove),
		 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_DECO_MENU,  NtCommand.CMD_INVALID,   R.string.ContextMenu_CharDeco),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTSTROKE_PEN,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextStroke_Pen),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTFONT,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextFont),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTSIZE,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextSize),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTCOLOR,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextColor),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_BACKGROUNDCOLOR,  NtCommand.CMD_INVALID,   R.string.CHARDECORATION_BACKGROUNDCOLOR),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTBOLD,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextBold),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTITALIC,  NtCommand.CMD_INVALID,  R.string.CONTEXTMENU_TEXTITALIC),
		    new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTUNDERLINE,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextUnderline),
			 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTSTRIKETROUGH,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextStriketrough),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTALIGN,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextAlign),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTALIGN_LEFT,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextAlign_Left),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTALIGN_CENTER,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextAlign_Center),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTALIGN_RIGHT,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextAlign_Right),
			 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_BULLETEDLIST_MENU,  NtCommand.CMD_INVALID,   R.string.CONTEXTMENU_TEXT_BULLETEDLIST_COMMAND),
			 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXT_BULLETEDLIST,  NtCommand.CMD_INVALID,   R.string.CONTEXTMENU_TEXT_BULLETEDLIST),
		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXT_NUMBEREDLIST,  NtCommand.CMD_INVALID,   R.string.CONTEXTMENU_TEXT_NUMBEREDLIST),
		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXT_DEMOTE_LISTLEVEL,  NtCommand.CMD_INVALID,   R.string.CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL),
		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXT_PROMOTE_LISTLEVEL,  NtCommand.CMD_INVALID,   R.string.CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL),
		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXT_REMOVE_LISTFORMAT,  NtCommand.CMD_INVALID,   R.string.CONTEXTMENU_TEXT_REMOVE_LISTFORMAT),

		 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_VOICE_MENU,  NtCommand.CMD_INVALID,   R.string.Voice_Menu),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_VOICE_PLAY_FROM_CREATE_TIME,  NtCommand.CMD_INVALID,    0 ),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_VOICE_PLAY_TAG,  NtCommand.CMD_INVALID,    0 ),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_VOICE_ASSOCIATE_TAG,  NtCommand.CMD_INVALID,   0 ),
		 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_VOICE_DETACH_TAG_SELECTED_OBJECTS,  NtCommand.CMD_INVALID,    0 ),

		new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_OTHER_MENU,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextUnitOthers),
		 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_REEDIT,  NtCommand.CMD_INVALID,   R.string.ContextMenu_ReEdit),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_RECONVERT,  NtCommand.CMD_INVALID,  R.string.CONTEXTMENU_RECONVERT),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_INSERTDATE,  NtCommand.CMD_INVALID,   R.string.ContextMenu_InsertDate),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_INSERTLINESEPARATOR,  NtCommand.CMD_INVALID,   R.string.ContextMenu_InsertLineSeparator),
		 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTUNITSTYLE,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextUnitStyle),
		 new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_TEXTUNITSTYLE_TO_SYSTEM,  NtCommand.CMD_INVALID,   R.string.ContextMenu_TextUnitStyle_To_System),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_SEPARATE_TEXTUNIT,  NtCommand.CMD_INVALID,  R.string.SEPARATE_TEXTUNIT ),
		  new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_SHARE_OBJECT_INFO_VIEW,  NtCommand.CMD_INVALID,
				R.string.CONTEXT_SHARE_OBJECT_INFO_VIEW ),
		   new MMJFXIdListStruct( FxId.FXUIID_TEXT_CTX_WORDREGISTRATION,  NtCommand.CMD_INVALID,   R.string.ContextMenu_WordRegistration ),

		    new MMJFXIdListStruct( FxId.FXUIID_LASER_SETTING,  NtCommand.CMD_LASER_SETTING, 0),
			new MMJFXIdListStruct( FxId.FXUIID_JUMP_BACK,  NtCommand.CMD_JUMP_BACK, 0),
		   new MMJFXIdListStruct( FxId.FXUIID_IMPORT_FILE_MENU,  NtCommand.CMD_INVALID,  R.string.Menu_ReadFile,R.drawable.menuicon_import_n),
		    new MMJFXIdListStruct( FxId.FXUIID_IMPORT_DOC,  NtCommand.CMD_IMPORT_DOCUMENT,R.string.Share_Format_Doc, R.drawable.cabinet_menu_icon_note_anytime),
			 new MMJFXIdListStruct( FxId.FXUIID_IMPORT_PDF,  NtCommand.CMD_IMPORT_PDF,R.string.Share_Format_PDF,R.drawable.cabinet_menu_icon_pdf),
		    new MMJFXIdListStruct( FxId.FXUIID_IMPORT_OFFICE,  NtCommand.CMD_IMPORT_MSOFFICE,R.string.Share_Format_Office,R.drawable.cabinet_menu_icon_office),

 	  new MMJFXIdListStruct( FxId.FXUIID_DEBUG_RESET_HELPCOUNT ,  NtCommand.CMD_INVALID, 0 ),
		   new MMJFXIdListStruct( FxId.FXUIID_PAGE_TAB ,  NtCommand.CMD_INVALID, 0 ),
	  new MMJFXIdListStruct( FxId.FXUIID_DETAILWINDOW ,  NtCommand.CMD_INVALID, 0 ),

	  new MMJFXIdListStruct( FxId.FXUIID_VERSION_NO ,  NtCommand.CMD_INVALID, 0 ),

		  new MMJFXIdListStruct( FxId.FXUIID_MMJID_SIGNIN         ,  NtCommand.CMD_MMJID_SIGNIN,  R.string.MENU_MMJID_SIGNIN , R.drawable.user_signin),
		  new MMJFXIdListStruct( FxId.FXUIID_MMJID_SIGNOUT         ,  NtCommand.CMD_MMJID_SIGNOUT,  R.string.MENU_MMJID_SIGNOUT , R.drawable.user_signout),
		  new MMJFXIdListStruct( FxId.FXUIID_MMJID_ACCOUNT         ,  NtCommand.CMD_MMJID_ACCOUNT,  R.string.MENU_MMJID_ACCOUNT_INFO , R.drawable.user_account),

		  new MMJFXIdListStruct( FxId.FXUIID_NON,  NtCommand.CMD_INVALID,   0 ),
};
}
