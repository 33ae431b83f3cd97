/*
 * Declares, without fields or methods, the commands NtCommandManager dispatches: any constant can
 * be passed to execCommand, enableCommand or selectCommand, and it becomes a key in that manager's
 * HashMaps for enable and select state. The constants carry no values of their own, so what a
 * command does is decided by the ICommandProcessor, and the default NtCommandProcessor treats
 * every one alike by returning false. Constants are grouped by feature under comment headings, but
 * nothing in the code depends on that grouping.
 */
package com.zenvitec.nt;

/**
 * Note Anytime のコマンド定義 
 */
public enum NtCommand {
    /**
     * First constant, so its ordinal is 0; no constant has an explicit value, so each ordinal
     * equals its declaration position and inserting a constant shifts the ordinal of every
     * constant after it. The manager gives it no special treatment: like any command never
     * disabled through enableCommand, isCommandEnabled reports it as enabled and execCommand
     * forwards it to the processor.
     */
    CMD_INVALID,
    // ツールボタンが押下された(ロングプレスメニュー表示)
    CMD_TOOLS,
    // ユニットを追加する
    CMD_ADD_UNIT,
    // 画像ユニットを追加する
    CMD_ADD_IMAGE_UNIT,
    // WebViewユニットを追加する
    CMD_ADD_WEB_UNIT,
    // ユニットを張り付ける
    CMD_PUTIN_PARTS,
    // ユニットを読み込み編集開始
    CMD_INSERT_PARTS,
    // ユニットを登録開始
    CMD_REGIST_PARTS,
    // 張り付け図形使用
    CMD_PUTIN_SHAPE,
    // 編集図形選択
    CMD_INSERT_SHAPE,
    // 文書再読込
    CMD_RELOAD_DOCUMENT,
    // 新規文書作成
    CMD_NEW_DOCUMENT,
    // 新規文書作成(選択)
    CMD_NEW_DOCUMENT_SELECT_PAPER,
    // テンプレートから新規作成
    CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE,
    // 現文書からテンプレートを作成
    CMD_NEW_DOCTEMPLATE_FROM_CURRENT,
    // 現在開いている文書とカテゴリアイコン構成が同じ新文書を作成
    CMD_COPY_CURRENT_DOC,
    // マイテキスト作成
    CMD_DRAW_TO_TEXT,
    // 選択モード
    CMD_SELECT_MODE,
    // ペンセットを切り替える
    CMD_PENSET_CHANGE,
    // 設定テンプレートの情報表示・設定を行う
    CMD_TEMPLATE_SETTING,
    // 用紙・表紙の設定を行う
    CMD_DOCUMENT_SETTING,
    /**
     * Stored and reported separately from CMD_DOCUMENT_SETTING; the manager keeps no link between
     * a command and its _DONE counterpart, so any ordering between the two is left to the
     * processor.
     */
    CMD_DOCUMENT_SETTING_DONE,
    // 全体の設定を行う  (表紙以外の部分)
    CMD_DOCUMENT_SETTING2,
    CMD_DOCUMENT_SETTING2_DONE,
    // 設定したいノートテンプレートを選択
    CMD_NOTETEMPLATE_SETTING,
    // 文書の情報表示・設定を行う
    CMD_DOCUMENT_INFO,
    // 文書を改名する
    CMD_DOCUMENT_TITLE,
    // シートページセレクトアプリを表示
    CMD_PAPER_SELECT,
    // テンプレートをシートに適用(シート上設定)
    CMD_APPLY_SHEETTEMPLATE,
    //
    // 用紙サイズ、用紙背景、表紙設定
    //
    CMD_PAPER_SETTING,
    // 用紙設定完了
    CMD_PAPER_SETTING_DONE,
    // サイズをものさしから設定
    CMD_PAPER_SIZE_SETTING,
    // 背景をものさしから設定
    CMD_PAPER_BACK_SETTING,
    // 表紙選択、挿入
    CMD_COVER_SELECT_AND_INSERT,
    // サイズをものさしから設定完了
    CMD_PAPER_SIZE_SETTING_DONE,
    // 背面をものさしから設定完了
    CMD_PAPER_BACK_SETTING_DONE,
    // 表紙選択、挿入完了
    CMD_COVER_SELECT_AND_INSERT_DONE,
    // ノートライブラリアプリを表示
    CMD_LIBRARY_SHEET,
    // 現在開いている用紙と同じ大きさ、かつカテゴリも同じ用紙を追加する
    CMD_NEW_PAGE,
    // 選択された用紙と同じレイアウトのページを追加する
    CMD_SELECTFORM_NEW_PAGE,
    // 選択された用紙と同じカテゴリのページを追加する
    CMD_SELECTDOC_NEW_PAGE,
    // 編集対象切り取り
    CMD_CUT,
    // オブジェクト削除
    CMD_REMOVE,
    // オブジェクトをコピー
    CMD_COPY,
    // オブジェクトを貼り付け
    CMD_PASTE,
    // 用紙を切り取る
    CMD_PAGE_CUT,
    // 用紙をコピーする
    CMD_PAGE_COPY,
    // 用紙を貼り付ける
    CMD_PAGE_PASTE,
    // 用紙を移動する
    CMD_PAGE_MOVE,
    // 用紙を削除する
    CMD_PAGE_DELETE,
    /**
     * The START and END constants here are separate keys in the manager's maps, so disabling one
     * of a pair through enableCommand does not disable the other.
     */
    CMD_PAGE_MULTISELECT_START,
    CMD_PAGE_MULTISELECT_END,
    CMD_LINKJUMP_MULTISELECT_START,
    CMD_LINKJUMP_MULTISELECT_END,
    CMD_JUMP_ATTR_SET_NORMAL,
    CMD_JUMP_ATTR_SET_SKIP,
    //
    // アクション制御
    //
    CMD_UNDO,
    // リドゥ
    CMD_REDO,
    // ノートモードを設定
    CMD_SET_NOTEMODE,
    // モード変更通知
    CMD_NOTEMODE_CHANGED,
    // ペン設定変更通知
    CMD_PEN_SETTINGS_CHANGED,
    // レーザーポインタの色変更通知
    CMD_LASER_POINTER_COLOR_CHANGED,
    // 表示モード
    CMD_CAN_NOTEMODE_VIEW,
    // レーザーポイントモード
    CMD_CAN_NOTEMODE_LASER,
    // 描画モード
    CMD_CAN_NOTEMODE_PEN,
    // 消しゴムモード
    CMD_CAN_NOTEMODE_ERASER,
    // 範囲選択モード
    CMD_CAN_NOTEMODE_SELECT,
    // テキスト編集モード
    CMD_CAN_NOTEMODE_TEXT,
    //
    // ツール
    //
    CMD_SELECTTOOL,
    /**
     * Each tool command has a CMD_NAV_ twin with its own enable and select entries; graying out
     * CMD_SELECTTOOL through enableCommand leaves CMD_NAV_SELECTTOOL enabled unless it is disabled
     * too.
     */
    CMD_NAV_SELECTTOOL,
    CMD_PENTOOL,
    CMD_NAV_PENTOOL,
    CMD_ERASERTOOL,
    CMD_NAV_ERASERTOOL,
    //
    // ペン・消しゴム
    //
    CMD_SELECTPEN,
    CMD_SELECTPEN2,
    CMD_SELECTERASER,
    // ペン属性メニュー表示
    CMD_SHOW_PEN_ATTR,
    //
    // メニュー＆ツールバー
    //
    // 文書を閉じる
    CMD_CLOSE_DOCUMENT,
    CMD_TAKEIN_MENU,
    // 文書を送信するためのメニュー表示
    CMD_SEND,
    // システム設定
    CMD_SYSTEM_OPTION,
    //
    // メニュー
    //
    CMD_CLOSEMENU,
    // アルバムモードに遷移
    CMD_SEND_ALBUM,
    // 閲覧モード
    CMD_READ_ALBUM,
    //
    // 画像編集
    //
    CMD_EDIT_PHOTO,
    CMD_OPACITY,
    //
    // WebImage
    //
    // URL編集
    CMD_EDIT_URL,
    //
    // PDFインポート設定
    //
    CMD_EDIT_PDF,
    // Webページ変更
    CMD_CHANGE_WEBPAGE,
    // 画像編集
    CMD_EDIT_WEBIMAGE,
    // 編集モードに遷移
    CMD_STROKE_REEDIT_MODE,
    // テキストのスタイルを編集
    CMD_TEXT_STYLE,
    // テキスト部品のスタイルを編集
    CMD_TEXTUNIT_STYLE,
    // 選択文字を短縮単語登録
    CMD_REGIST_WORD,
    // 編集終了（テキスト、ユニット共通）
    CMD_END_EDIT,
    // 日付文字列挿入
    CMD_INSERT_CURRENT_DATE_STRING,
    // 前ページ
    CMD_PAGE_BACKW,
    // 次ページ
    CMD_PAGE_FORW,
    // 指定ページへジャンプ
    CMD_PAGE_JUMP,
    // ページ一覧開く
    CMD_OPEN_PAGELIST,
    // 前の履歴へ
    CMD_JUMP_BACKW,
    // 次の履歴へ
    CMD_JUMP_FORW,
    // 指定の履歴へ
    CMD_JUMP_JUMP,
    // 履歴ボタンリストモード
    CMD_JUMP_LIST_MODE,
    //
    // 選択オブジェクト関連
    //
    // 詳細ウィンドウ
    CMD_DETAIL_WINDOW,
    // 再選択して手前へ
    CMD_CHANGE_ZORDER_UP,
    // 再選択して奥へ
    CMD_CHANGE_ZORDER_DOWN,
    // 重なり長押しメニュー表示
    CMD_SELECT_BELOW,
    // グループ化
    CMD_GROUP,
    // グループ化を解除
    CMD_UNGROUP,
    // 選択部品を一番手前に移動
    CMD_BRING_TO_FRONT,
    // 選択部品を一番奥へ移動
    CMD_SEND_TO_BACK,
    CMD_REGISTERMYITEM,
    // テキストユニットを追加する
    CMD_ADD_TEXT_UNIT,
    // スタイル変更の処理
    CMD_CHANGE_STYLE,
    CMD_CHANGE_SHAPE_STYLE,
    //
    // 選択オブジェクト整列
    //
    // 整列（下記コマンドのまとめ）
    CMD_ORDER,
    // 左揃え
    CMD_ORDER_LEFT,
    // 右揃え
    CMD_ORDER_RIGHT,
    // 上揃え
    CMD_ORDER_TOP,
    // 下揃え
    CMD_ORDER_BOTTOM,
    // 横均等配置
    CMD_ORDER_HORIZONTAL,
    // 縦均等配置
    CMD_ORDER_VERTICAL,
    // 横幅・左端均等整列
    CMD_ORDER_HORIZONTAL_ADJUST,
    // 縦幅・上端均等整列
    CMD_ORDER_VERTICAL_ADJUST,
    // “格子点にそろえる”
    CMD_ORDER_LATTICE,
    //
    // コンテキストユニットバー
    //
    // コンテキストメニューを表示する
    CMD_SHOW_CONTEXT_MENU,
    // コンテキストメニューを非表示にする
    CMD_HIDE_CONTEXT_MENU,
    // リストガードを表示する
    CMD_SHOW_WRIST_GUARD,
    // リストガードを非表示にする
    CMD_HIDE_WRIST_GUARD,
    // ユニットバーをロックする
    CMD_LOCK_UNITBAR,
    // ユニットバーを非表示にする
    CMD_HIDE_UNITBAR,
    //
    // テキストツールバー
    //
    // 左右 上下センタリング(ユニットバー)
    CMD_TEXT_ALIGN,
    CMD_WHOLE_DISPLAY,
    CMD_TEXT_PEN_EDIT,
    CMD_TEXT_PENSET,
    // 描画クリア
    CMD_DRAW_CLEAR,
    // 全選択
    CMD_DRAW_SELECT_ALL,
    // ペン描画線選択
    CMD_PEN_SELECT1,
    // ペン描画線選択
    CMD_PEN_SELECT2,
    /**
     * The numbered pen constants 1 to 10 are distinct keys, so a state set with selectCommand on
     * one is never read back for another; getCommandSelected needs selectCommand to have been
     * called for that exact constant.
     */
    CMD_PEN_SELECT3,
    // ペン描画線選択
    CMD_PEN_SELECT4,
    CMD_PEN_SELECT5,
    // ペン描画線選択
    CMD_PEN_SELECT6,
    CMD_PEN_SELECT7,
    // ペン描画線選択
    CMD_PEN_SELECT8,
    CMD_PEN_SELECT9,
    // ペン描画線選択
    CMD_PEN_SELECT10,
    // 消しゴム消しペン選択
    CMD_ERASER_SELECT1,
    // 消しゴム消しペン選択
    CMD_ERASER_SELECT2,
    // ペン設定更新通知
    CMD_PEN_UPDATE,
    // 文字を大きくする
    CMD_FONTSIZE_BIGGER,
    // 文字を小さくする
    CMD_FONTSIZE_SMALLER,
    // Mazec表示・非表示ボタン
    CMD_TEXT_SHOW_HIDE_MAZEC,
    // テキスト描画ユニットバー表示
    CMD_TEXT_SHOW_CONTEXT_MENU,
    // 入力スタイルバーの表示・非表示を制御する
    CMD_TEXT_INPUTSTYLE_BAR,
    //
    // ズーム
    //
    CMD_ZOOM,
    // 用紙全体表示
    CMD_ZOOM_ENTIRE_PAPER,
    // 幅合わせ
    CMD_ZOOM_FIT_PAPER_WIDTH,
    // ロングプレス設定変更
    CMD_DRAW_CHANGE_LONGPRESSSETTING,
    // ハウツー表示
    CMD_SHOW_INTRODUCTION_TINYNOTE,
    // ツール＆ライブラリへ遷移
    CMD_TOOLS_AND_LIBRARY,
    // 文書ID指定で文書を開く
    CMD_OPEN_DOCID,
    CMD_EXPORT_POISONOUS_MUSHROOM_EXEC,
    //
    // 送信先選択メニュー
    //
    // JPEG集約選択
    CMD_SEND_FILE_FORMAT_JPEG,
    // JPEG全ページ選択
    CMD_SEND_FILE_FORMAT_JPEG_ALL,
    // PDF選択
    CMD_SEND_FILE_FORMAT_PDF,
    // ハヤブサ文書選択
    CMD_SEND_FILE_FORMAT_HAYABUSADOC,
    // Twitter選択
    CMD_SEND_TWITTER,
    // Facebook選択
    CMD_SEND_FACEBOOK,
    // Tumblr選択
    CMD_SEND_TUMBLR,
    /**
     * The CMD_SEND_APL_FORMAT_ constants are distinct from the CMD_SEND_FILE_FORMAT_ ones above
     * and keep their own enable and select state.
     */
    CMD_SEND_APL_FORMAT_JPEG,
    CMD_SEND_APL_FORMAT_PDF,
    CMD_SEND_APL_FORMAT_JPEG_ALL,
    CMD_SEND_APL_FORMAT_HAYABUSADOC,
    // カメラロールに保存(選択範囲)
    CMD_SAVE_ALBUM_SELECTION,
    // カメラロールに保存(現在ページ)
    CMD_SAVE_ALBUM_THISPAGE,
    // カメラロールに保存(全ページ)
    CMD_SAVE_ALBUM_ALLPAGE,
    // 印刷プレビューを行う
    CMD_SHOW_PREVIEW_DOCUMENT,
    // 印刷する
    CMD_PRINT_DOCUMENT,
    // PDF位置
    CMD_PDF_LOCATION,
    //
    // 画像取り込み
    //
    // フォトライブラリ選択
    CMD_SELECT_PHOTOLIBRARY,
    CMD_TAKE_A_PICTURE,
    CMD_READ_WEBPAGE,
    CMD_INTERNAL_ADD_IMAGE_UNIT,
    CMD_INTERNAL_UPDATE_WEB_PAGE,
    CMD_SELECT_IMAGE_PAPERBACKGROUND,
    CMD_INTERNAL_ADD_TEXT_UNIT,
    CMD_INTERNAL_ADD_PAGE,
    CMD_TOGGLE_IME_AND_MAZEC,
    CMD_SHOW_SEARCH_TEXT_BAR,
    CMD_HIDE_SEARCH_TEXT_BAR,
    CMD_SEARCH_TEXT_NEXT,
    CMD_SEARCH_TEXT_PREV,
    // テキストをフォントに変換
    CMD_EDIT_CONVERTTEXT_TOFONT,
    // テキストをストロークに変換
    CMD_EDIT_CONVERTTEXT_TOSTROKE,
    // テキスト部品結合
    CMD_TEXTUNIT_COMBINE,
    // 情報表示パネル表示(文書情報＋ユニット操作)
    CMD_SHOW_INFORMATION_VIEW,
    /**
     * Voice commands start here; like every constant they reach only
     * ICommandProcessor.performCommand, which the default processor logs and answers with false,
     * so execCommand returns false for them unless another processor is supplied.
     */
    CMD_VC_NAVIGATION,
    CMD_VC_START_RECORDING,
    CMD_VC_PLAY_AND_SHOW_PLAYER_BAR,
    // 音声付きNoteAnytime設定
    CMD_VC_PREFERENCES,
    CMD_VC_STOP_RECORDING,
    CMD_VC_SHOW_PLAYLIST,
    CMD_VC_SHOW_WAVE_VIEW,
    CMD_VC_PLAY_BACKWARD,
    CMD_VC_PLAY,
    CMD_VC_PLAY_FROM_DATE,
    CMD_VC_PLAY_FROM_TIME_TO_TIME,
    CMD_VC_PLAY_FROM_AUTHOR_INFO,
    CMD_VC_PLAY_FROM_TIME_AFTER,
    CMD_VC_PLAY_FROM_VOICE_TAG,
    // 音声再生停止
    CMD_VC_STOP_TO_PLAY,
    CMD_VC_SEEK_TO_TIME,
    CMD_VC_PLAY_FORWARD,
    CMD_VC_REMOVE_RECORDING,
    CMD_VC_REMOVE_ALL_RECORDINGS,
    CMD_VC_RENAME_RECORDING_TITLE,
    // 選択中の録音にインデックスを追加
    CMD_VC_ADD_INDEX,
    // 選択中オブジェクトに録音とインデックスを追加
    CMD_VC_ADD_INDEX_AND_TAG,
    CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE,
    // インデクスを削除します。
    CMD_VC_REMOVE_INDEX,
    // インデクスを削除します。
    CMD_VC_REMOVE_INDEX_FROM_PLAYER_BAR,
    // インデクス名を変更する
    CMD_VC_RENAME_INDEX_TITLE,
    // 新しく録音を開始します。
    CMD_VC_ADD_RECORDING,
    // 録音データを書き出します。(ドキュメント)
    CMD_VC_EXPORT_RECORDING_TO_DOCUMENTS,
    // 録音データを書き出します。ドロップボックス
    CMD_VC_EXPORT_RECORDING_TO_DROPBOX,
    // 録音データを書き出します。エバーノート
    CMD_VC_EXPORT_RECORDING_TO_EVERNOTE,
    // 録音データを書き出します。グーグルドライブ
    CMD_VC_EXPORT_RECORDING_TO_GOOGLEDRIVE,
    // 音声をインポートする
    CMD_VC_IMPORT_RECORDING,
    // 音声オブジェクトをコピーする
    CMD_VC_AUDIO_COPY,
    CMD_VC_AUDIO_PASTE,
    // ボイスタグを付ける
    CMD_VC_ATTACH_VOICE_TAG,
    CMD_VC_ATTACH_VOICE_TAG_TO_NEW_INDEX,
    CMD_VC_ATTACH_VOICE_TAG_FOR_GROUPING,
    CMD_VC_DETACH_VOICE_TAG,
    CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,
    CMD_MEDIA_SERVER_UPLOADED_FILES,
    //
    // デバッグ用コマンド
    //
    CMD_DEBUG_1,
    CMD_DEBUG_2,
    CMD_DEBUG_3,
    CMD_DEBUG_4,
    CMD_DEBUG_6,
    CMD_DEBUG_7,
    CMD_DEBUG_8,
    // ダミーユニット生成
    CMD_ADD_DUMMY_UNIT,
    // ページと画像を追加
    CMD_ADD_PAGE_AND_IMAGE,
    CMD_TEXTUNIT_COMMAND,
    //
    // コラボ
    //
    CMD_COLLABO_MENU,
    /**
     * The collaboration constants, like the rest, are only names; any rule about when they may run
     * comes from processInhibitCommand when enableCommand is called with Grayout.AUTO.
     */
    CMD_COLLABO_EXECUTE_SHAREANYTIME,
    CMD_COLLABO_NEW_DOCUMENT,
    CMD_COLLABO_DISTRIBUTE,
    CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE,
    CMD_COLLABO_DISTRIBUTE_BY_APPLICATION,
    CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION,
    CMD_COLLABO_BECOME_PRESENTER,
    CMD_COLLABO_RESIGN_PRESENTER,
    CMD_COLLABO_BECOME_CLERK,
    CMD_COLLABO_RESIGN_CLERK,
    CMD_COLLABO_MANAGE_MEMBER,
    CMD_COLLABO_SETTINGS,
    CMD_COLLABO_NEW_NORMAL_DOCUMENT,
    CMD_COLLABO_MOVE_TO_SHARELAYER,
    CMD_COLLABO_RECEIVE_ALL_DATA,
    CMD_COLLABO_BROWSE_OWNER_SITE,
    CMD_COLLABO_DISABLE_WRITE_ACCESS,
    CMD_COLLABO_ENABLE_WRITE_ACCESS,
    CMD_COLLABO_SERVICEINFO,
    CMD_COLLABO_SWITCH_FREE,
    CMD_COLLABO_SWITCH_MODERATED,
    CMD_SHOW_OBJECT_INFO_VIEW,
    CMD_CHANGE_LAYER,
    CMD_CHANGE_VIEW_LOCATION,
    CMD_DEBUG_DIALOG_TEST,
    // ラバーバンド選択範囲の種類
    CMD_SELECTRUBBERBANDKIND,
    CMD_LASERPOINTER_STYLE,
    CMD_MEMORY_LOCATION,
    // ページジャンプ設定モードの終了
    CMD_EXIT_JUMP_SETTING_MODE,
    CMD_DELETE_JUMP,
    CMD_MOVE_JUMP,
    CMD_HIDE_BAR,
    CMD_HELP_MODE,
    // お知らせ
    CMD_LOOK_NOTIFY,
    // マニュアル
    CMD_LOOK_MANUAL,
    CMD_LOOK_STORE,
    CMD_LOOK_SUPPORT,
    CMD_LOOK_SUPEN,
    CMD_LOOK_LEGAL_NOTICES,
    /**
     * The CMD_SEND_TARGET_SERVICE_ constants are separate from the CMD_SEND_ ones above, so the
     * two sets are enabled, disabled and selected independently.
     */
    CMD_SEND_TARGET_SERVICE_MAIL,
    CMD_SEND_TARGET_SERVICE_TWITTER,
    CMD_SEND_TARGET_SERVICE_FACEBOOK,
    CMD_SEND_TARGET_SERVICE_TUMBLR,
    CMD_SEND_TARGET_SERVICE_EVERNOTE,
    CMD_SEND_TARGET_SERVICE_DROPBOX,
    CMD_SEND_TARGET_SERVICE_GOOGLEDRIVE,
    CMD_SEND_TARGET_SERVICE_APPLICATION,
    CMD_SEND_TARGET_SERVICE_ALBUM,
    CMD_SEND_TARGET_SERVICE_PDFPREVIEW,
    CMD_SEND_TARGET_SERVICE_PRINTER,
    CMD_SEND_TARGET_SERVICE_ITUNES,
    // キャビネット同期
    CMD_CABINET_SYNC,
    // カレントフォルダの内部強制更新
    CMD_CABINET_CURRENT_SYNC,
    // ソートの切り替え
    CMD_CABINET_SORT_CHG,
    // 検索結果一覧
    CMD_CABINET_SEARCHING_LIST,
    // タグなしで検索
    CMD_CABINET_SEARCHING_NOTHING_TAG,
    // 選択タグで検索
    CMD_CABINET_SEARCHING_SELECT_TAG,
    // 文字列での検索
    CMD_CABINET_SEARCHING_STRING,
    // 検索モードの解除
    CMD_CABINET_SEARCHING_RELEASE,
    // タグの後付け追加/削除
    CMD_CABINET_TAG_EDIT,
    // キャビネット内にフォルダの動的作成
    CMD_CABINET_MAKE_FOLDER,
    // 共有ドライブ作成
    CMD_CABINET_SD_MAKE_DRIVE,
    // 共有ドライブにメンバを追加
    CMD_CABINET_SD_ADD_MEMBER,
    // レーザーポインタ設定
    CMD_LASER_SETTING,
    // 履歴を戻る
    CMD_JUMP_BACK,
    /**
     * Appending new constants at the end of the enum, rather than among these, leaves every
     * existing ordinal unchanged.
     */
    CMD_COLLABO_DISTRIBUTE_BY_URL,
    CMD_IMPORT_DOCUMENT,
    CMD_IMPORT_PDF,
    CMD_IMPORT_MSOFFICE,
    CMD_DEBUG_MENU,
    //
    // 法人プログラム
    //
    // 認証ログアウト
    CMD_FORBIZ_LOGOUT,
    //
    // MMJ ID管理
    //
    // MMJ ID サインイン実行
    CMD_MMJID_SIGNIN,
    // MMJ ID サインアウト実行
    CMD_MMJID_SIGNOUT,
    // MMJ ID アカウント
    CMD_MMJID_ACCOUNT
}
