/*
 * Holds the string keys that name properties in a note's model: edit status, password, canonical
 * page list, client screen size, platform, document ID, chat data and the overwrite-on-end flag.
 * Every member is a public static final constant, so the class serves only as a shared key table.
 */
package com.zenvitec.nt;

/*!
 * @abstract			各要素が持つモデルのプロパティ.
 *
 */	
public class NtModelProperty {
		/**
		 * Key for the edit status; as with every key here, changing its text changes which
		 * property is read and written.
		 */
		public static final String EDITSTATUS = "?editstatus";

		// パスワード
		public static final String NOTE_PASSWORD = "password";
		
		/** ドキュメント構造判別変換用 文字 */
		public static final String NOTE_CANONICAL_PAGE_LIST = "canonicalPageList";
		
		//クライアント端末の画面サイズ（短辺）
		public static final String NOTE_SCREEN_SHORT = "screenShort";
		//クライアント端末の画面サイズ（長辺）
		public static final String NOTE_SCREEN_LONG = "screenLong";
		
		//OSシステムの種類
		public static final String NOTE_PLATFORM = "platform";
		
		//OSシステムの種類：アンドロイド
		public static final String NOTE_PLATFORM_ANDRLID = "android";
		
		//ドキュメントID
		public static final String DOCID = "docID";

		 /****** コラボチャット機能の定義 ******/
		/** チャットデータ Model */
		//	チャットユーザの記録<nickname><timestamp>
		public static final String NOTE_CHATDATA = "chatdata";
		/**
		 * Key for local info, declared among the chat definitions.
		 */
		public static final String NOTE_LOCAL_INFO = "localInfo";

		/** プロパティ : ニックネーム */
		public static final String MMJDF_MODELPROP_CHAT_NICKNAME = "[chat]nickname";
		/** プロパティ : 発言日時 */
		public static final String MMJDF_MODELPROP_CHAT_TIMESTAMP = "[chat]timestamp";
		/** ノート終了直後の上書き保存するかのフラグ*/
		public static final String SAVE_ON_END = "isSaveOnEnd";
	}
