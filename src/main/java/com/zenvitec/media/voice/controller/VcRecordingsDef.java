/*
 * Holds the shared constants of the voice recording model: model type names, "$"-prefixed property
 * keys, integer codes for ticket and server types, the VcConvOption enum, a playback margin,
 * sampling rates and a level threshold. The same key strings appear as literals in VcRecorder,
 * which writes "$endTime" and reads "$id" on index maps. Several constants share a value: "$title"
 * and "$pageId" are used both for a recording and for its indexes, and "recordings" is both a
 * model type and an owner property name. VcRecorder reads its sampling rate from user defaults,
 * falling back to RECORD_SAMPLING_RATE_STANDARD (11025), and casts it to int for MediaRecorder.
 * The three rates are 11025, 22050 and 44100, each twice the one before.
 */
package com.zenvitec.media.voice.controller;

/**
 * ボイス等の定義クラス
 * 
 * 
 */
public final class VcRecordingsDef {
	/** モデルタイプ：録音リスト */
	public static final String MODELTYPE_RECORDINGS = "recordings";
	/** モデルタイプ：録音 */
	public static final String MODELTYPE_RECORDING = "recording";

	/** 最新の録音リストバージョン */
	public static final int MODELPROPVALUE_RECORDINGS_VERSION_LATEST = 1;
	/** 最新の録音バージョン */
	public static final int MODELPROPVALUE_RECORDING_VERSION_LATEST = 1;
	/** プロパティ：録音用チケットタイプ(値表記) */
	public static final int MODELPROPVALUE_RECORDING_TICKET_TYPE_VALUE = 0;
	/** プロパティ：録音用チケットタイプ(参照表記) */
	public static final int MODELPROPVALUE_RECORDING_TICKET_TYPE_REF = 1;
	/** プロパティ：録音ファイルの保存先·サーバータイプ(MS) */
	public static final int MODELPROPVALUE_RECORDING_SERVER_TYPE_MEDIA_SERVER = 0;
	/** プロパティ：録音ファイルの保存先·サーバータイプ(DropBox) */
	public static final int MODELPROPVALUE_RECORDING_SERVER_TYPE_DROPBOX = 1;
	/** プロパティ：録音ファイルの保存先·サーバータイプ(Google) */
	public static final int MODELPROPVALUE_RECORDING_SERVER_TYPE_GOOGLE_DRIVE = 2;
	
	/** プロパティ：録音所有者モデルプロパティ：録音リスト */
	public static final String MODELPROP_RECORDINGS_OWNER_RECORDINGS = "recordings";
	/** プロパティ：録音用チケットタイプ */
	public static final String MODELPROP_RECORDING_TICKET_TYPE = "$ticketType";
	/** プロパティ：録音用チケット */
	public static final String MODELPROP_RECORDING_TICKET = "$ticket";
	/** プロパティ：録音タイトル */
	public static final String MODELPROP_RECORDING_TITLE = "$title";
	/** プロパティ：録音が行われた時のページID */
	public static final String MODELPROP_RECORDING_PAGE_ID = "$pageId";
	/** プロパティ：録音をした日時 D */
	public static final String MODELPROP_RECORDING_START_DATE = "$startDate";
	/** プロパティ：録音の再生時間 D */
	public static final String MODELPROP_RECORDING_DURATION = "$duration";
	/** プロパティ：録音ファイルの保存先·サーバータイプ */
	public static final String MODELPROP_RECORDING_SERVER_TYPE = "$serverType";
	/** プロパティ：録音ファイルへのURL */
	public static final String MODELPROP_RECORDING_URL = "$url";
	/** プロパティ：録音を行ったユーザのユーザID */
	public static final String MODELPROP_RECORDING_USER_ID = "$userId";
	/** プロパティ：録音を行ったユーザのニックネーム */
	public static final String MODELPROP_RECORDING_NICKNAME = "$nickname";
	/** プロパティ：録音が行われたルームのルームID */
	public static final String MODELPROP_RECORDING_ROOM_ID = "$roomId";
	/** プロパティ：録音したファイル名 S */
	public static final String MODELPROP_RECORDING_FILE_ID = "$fileId";
	/** プロパティ：ファイルがローカルにコピーされたときのファイル名 */
	public static final String MODELPROP_RECORDING_CACHE_FILENAME = "$cacheFilename";
	/** プロパティ：録音に基づいて生成したボイスノートのmimeType */
	public static final String MODELPROP_RECORDING_MIME_TYPE = "$mimeType";
	/** プロパティ：録音のindexesプロパティ MP */
	public static final String MODELPROP_RECORDING_INDEXES = "$indexes";
	/** プロパティ：录音index的标题属性 */
	public static final String MODELPROP_RECORDING_INDEX_TITLE = "$title";
	/** プロパティ：録音index的id属性 */
	public static final String MODELPROP_RECORDING_INDEX_ID = "$id";
	/** プロパティ：録音index的pageId属性 */
	public static final String MODELPROP_RECORDING_INDEX_PAGE_ID = "$pageId";
	/** プロパティ：録音index的startTime属性 */
	public static final String MODELPROP_RECORDING_INDEX_START_TIME = "$startTime";
	/** プロパティ：録音index的endTime属性 */
	public static final String MODELPROP_RECORDING_INDEX_END_TIME = "$endTime";
	/** プロパティ：録音のtitleをクラウドにUploadする必要があるかどうかのプロパティ */
	public static final String MODELPROP_RECORDING_NEED_UPLOAD_TITLE = "$needUploadTitle";
	/** プロパティ：モデルの未知プロパティ */
	public static final String MODELPROP_RECORDING_UNKNOWN_PROPERTIES = "$unknownProperties";

	/**
	 * 変換オプション Integer = {
	 *  REMOVED, //録音モデル削除
	 * 	SHARED, //既存録音モデルを利用
 	 * 	INCLUDED //録音モデルを作成
	 * }
	 */
	public enum VcConvOption {
		/** 録音モデル削除 */
		REMOVED(-1), 
		/** 既存録音モデルを利用 */
		SHARED(0), 
		/** 録音モデルを作成 */
		INCLUDED(1);

		/**
		 * Integer code of the constant: -1 for REMOVED, 0 for SHARED and 1 for INCLUDED.
		 */
		private int _intValue;

		/**
		 * Enum constructors are private, so the only instances are the three constants declared
		 * above.
		 */
		private VcConvOption(int intValue) {
			_intValue = intValue;
		}

		/**
		 * Gives the code that valueOf(int) matches on, so valueOf(x.intValue()) returns x for
		 * every constant.
		 */
		public int intValue() {
			return _intValue;
		}

		/**
		 * Maps a code back to its constant by a linear scan. For example, valueOf(0) returns
		 * SHARED, while valueOf(2) matches nothing and throws IncompatibleClassChangeError. That
		 * is an Error, not an Exception, so a catch of Exception does not stop it.
		 */
		public static VcConvOption valueOf(int intValue) {
			// values() returns a new array on each call, in declaration order.
			for (VcConvOption val : VcConvOption.values()) {
				// The three codes are distinct, so at most one constant can match and the first
				// match is returned.
				if (val.intValue() == intValue)
					return val;
			}
			// unknown
			throw new IncompatibleClassChangeError("cannot cast int to VcConvOption");
		}
	}

	/** 再生時の巻き戻しマージン時間 秒 */
	public static final double VC_PLAYER_BACKWARD_MARGIN_TIME = 1.0;

	/** 録音サンプリングレート定数 標準 */
	public static final double RECORD_SAMPLING_RATE_STANDARD = 11025;

	/** 録音サンプリングレート定数 高 */
	public static final double RECORD_SAMPLING_RATE_HIGH = 22050;

	/** 録音サンプリングレート定数 最高 */
	public static final double RECORD_SAMPLING_RATE_BEST = 44100;

	/** 録音レベル閾値(dB) */
	public static final double RECORD_DB_LEVEL_THRESHHOLD = -32;
}
