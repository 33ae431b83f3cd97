/*
 * Holds only string and int constants, with no behaviour of its own. They cover intent actions and
 * their reply actions, notifications and actions addressed to the client, and character filter
 * names. They also cover keys for the extended input options, input mode values and the extra keys
 * for exchanged data. Every value is a plain string matched by its exact text, so changing one
 * stops it matching any component that still uses the old text.
 */
package com.zenvitec.mazecapi;

public class PrivateImeConstants
{
	/**
	 * Version number kept as an int, separate from the V1 and V2 option strings further down.
	 */
	public static final int CUR_VERSION = 2;

	// 内部Intent Action定数
	public static final String ACTION_SET_STROKES = "com.zenvitec.mazecapi.action.set_strokes";
	/**
	 * Each request action that has a reply has a matching string that differs only in the
	 * action_reply segment, as for set_strokes and convert_strokes; set_properties and reediting
	 * have no reply form here.
	 */
	public static final String ACTION_REPLY_SET_STROKES = "com.zenvitec.mazecapi.action_reply.set_strokes";
	public static final String ACTION_CONVERT_STROKES = "com.zenvitec.mazecapi.action.convert_strokes";
	public static final String ACTION_REPLY_CONVERT_STROKES = "com.zenvitec.mazecapi.action_reply.convert_strokes";
	public static final String ACTION_SET_PROPERTIES = "com.zenvitec.mazecapi.action.set_properties";
	public static final String ACTION_SET_REEDITING = "com.zenvitec.mazecapi.action.reediting";

	// アプリ通知Intent参照定数
	public static final String CLIENT_NOTIFY_PROPERTIES_CHANGED = "com.zenvitec.mazecapi.client_notify.properties_changed";
	public static final String CLIENT_NOTIFY_HANDWRITING_BEGAN = "com.zenvitec.mazecapi.client_notify.handwriting_began";
	/**
	 * The constant name ends in END but its string ends in handwriting_ended; matching uses the
	 * string.
	 */
	public static final String CLIENT_NOTIFY_HANDWRITING_END = "com.zenvitec.mazecapi.client_notify.handwriting_ended";
	public static final String CLIENT_NOTIFY_MAZEC_TOUCHED = "com.zenvitec.mazecapi.client_notify.mazec_touched";
	public static final String CLIENT_NOTIFY_INPUT_START = "com.zenvitec.mazecapi.client_notify.input_start";
	public static final String CLIENT_NOTIFY_INPUT_FINISH = "com.zenvitec.mazecapi.client_notify.input_finish";

	/**
	 * Client actions use the client_action segment, kept apart from the client_notify strings
	 * above.
	 */
	public static final String CLIENT_ACTION_COMMIT = "com.zenvitec.mazecapi.client_action.commit";
	public static final String CLIENT_ACTION_SKIP_REEDIT = "com.zenvitec.mazecapi.client_action.skip_reedit";
	public static final String CLIENT_ACTION_EDIT_PEN_STYLE = "com.zenvitec.mazecapi.client_action.edit_pen_style";
	
	// 文字種フィルタ参照用定数
	public static final String FILTER_ALL        = "all";
	public static final String FILTER_HIRAGANA   = "hiragana";
	public static final String FILTER_KATAKANA   = "katakana";
	public static final String FILTER_KANJI      = "kanji";
	public static final String FILTER_ALPHABET   = "alpha";
	public static final String FILTER_NUMBER     = "number";
	public static final String FILTER_ALNUM      = "alnum";
	public static final String FILTER_SYMBOL     = "symbol";
	public static final String FILTER_UPPERCASE  = "uppercase";
	public static final String FILTER_LOWERCASE  = "lowercase";


	// 拡張入力プロパティ用文字列定数
	public static final String IME_OPTIONS_V1 = "com.zenvitec.mazecapi";
	/**
	 * The two option identifiers differ only in the hyphen inside mazec-api.
	 */
	public static final String IME_OPTIONS_V2 = "com.zenvitec.mazec-api";

	/**
	 * Several option keys share their string with a key in the group further down: ver, input_mode
	 * and filter appear in both.
	 */
	public static final String OPT_PARAM_KEY_VERSION					= "ver";
	public static final String OPT_PARAM_KEY_INPUT_MODE					= "input_mode";
	public static final String OPT_PARAM_KEY_SETTINGS					= "settings";
	public static final String OPT_PARAM_KEY_FILTER						= "filter";
	/**
	 * The auto-commit option keys are the short acs and acs_delay, while the matching data keys
	 * below spell out auto_commit_stroke; the constant name with STYROKE is used as it stands.
	 */
	public static final String OPT_PARAM_KEY_AUTO_COMMIT_STROKE			= "acs";
	public static final String OPT_PARAM_KEY_AUTO_COMMIT_STYROKE_DELAY	= "acs_delay";
	public static final String OPT_PARAM_KEY_STROKE_INPUT				= "stroke_input";

	public static final String OPT_PARAM_KEY_USER_CHAR_FORM_REGISTER	= "user_char_form_register";

	/**
	 * Values for the input_mode key.
	 */
	public static final String INPUT_MODE_STROKE = "stroke";
	public static final String INPUT_MODE_KEYBOARD = "keyboard";
	public static final String INPUT_MODE_TEXT = "text";

	// その他定数
	public static final String KEY_VERSION		= "ver";
	public static final String KEY_STROKE_DATA	= "stroke_data";
	public static final String KEY_CUR_PEN_INDEX= "cur_pen_index";
	public static final String KEY_COUNT		= "count";
	public static final String KEY_REEDITING	= "reediting";
	public static final String KEY_TEXT			= "text";
	public static final String KEY_FILTER		= "filter";
	public static final String KEY_BACK_COLOR	= "back_color";
	public static final String KEY_PEN_SET		= "pen_set";
	public static final String KEY_AUTO_COMMIT_STROKE	= "auto_commit_stroke";
	public static final String KEY_AUTO_COMMIT_STROKE_DELAY	= "auto_commit_stroke_delay";
	public static final String KEY_INPUT_MODE	= "input_mode";
	public static final String KEY_SUPPORT_STROKE2TEXT	= "support_stroke2text";
	public static final String KEY_SUPPORT_REEDIT		= "support_reedit";
	
	
	// 通知用アプリ側Intent Action定数
	public static final String NOTIFY_CURSOR_CHANGED = "com.zenvitec.mazecapi.notify.cursor_changed";
	public static final String NOTIFY_TEXT_CHANGED = "com.zenvitec.mazecapi.notify.text_changed";
}
