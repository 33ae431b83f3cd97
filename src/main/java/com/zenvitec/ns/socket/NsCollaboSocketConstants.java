/*
 * String keys, separators, send format strings, receive command names and limits for a line-based
 * collaboration socket protocol. Send formats are filled with String.format and write a command as
 * space-separated key:value pairs ending in a newline, such as "cmd:LogoutRoom rid:%s\n". Receive
 * names are plain command words like LoginRoomResult. Several value sets (room mode, room type,
 * roles, properties, mode keys) are grouped together. The shared sizes and timing values close the
 * class.
 */
package com.zenvitec.ns.socket;

public class NsCollaboSocketConstants {
	
	/**
	 * Short keys that stand on the left of a key:value pair, matching the prefixes in the formats
	 * below, such as "cmd" in "cmd:Ping" or "rid" in the LoginRoom format.
	 */
	public static final String SOCKET_KEY_COMMAND = "cmd";
	public static final String SOCKET_KEY_MESSAGE = "message";
	public static final String SOCKET_KEY_MSG = "msg";
	public static final String SOCKET_KEY_SEQ = "seq";
	public static final String SOCKET_KEY_STATUS = "status";
	public static final String SOCKET_KEY_DATA = "data";
	public static final String SOCKET_KEY_DATE = "date";
	public static final String SOCKET_KEY_USERID = "uid";
	public static final String SOCKET_KEY_NAME = "name";
	public static final String SOCKET_KEY_SELF = "self";
	public static final String SOCKET_KEY_TITLE = "title";
	
	/**
	 * Key names for binary payloads; the binary PostData format carries a "binary:" field instead
	 * of the text data field.
	 */
	public static final String SOCKET_KEY_BINARY = "binary";
	public static final String SOCKET_KEY_BINARYDATA = "binaryData";
	
	public static final String SOCKET_KEY_KEY = "key";
	public static final String SOCKET_KEY_VALUE = "value";

	/**
	 * "rid" and "bid" are the same prefixes written by the LoginRoom, LogoutRoom, AttachBooth and
	 * DetachBooth send formats.
	 */
	public static final String SOCKET_KEY_ROOMID = "rid";
	public static final String SOCKET_KEY_BOOTHID = "bid";
	
	public static final String SOCKET_KEY_MODE = "mode";
	
	public static final String SOCKET_KEY_SAVE = "save";
	public static final String SOCKET_KEY_LOOP = "loop";
	
	public static final String SOCKET_KEY_ROOMMODE = "rmode";
	public static final String SOCKET_KEY_ROOMTYPE = "rtype";
	public static final String SOCKET_KEY_ROLE = "role";
	public static final String SOCKET_KEY_PROP = "prop";
	
	// SEPARATOR
	public static final String SPLIT_SEPARATOR_EQUAL = "=";
	/**
	 * A space separates one key:value pair from the next and a colon separates key from value, as
	 * in "cmd:ChangeMode key:%s value:%s".
	 */
	public static final String SEPARATOR_KEY = " ";
	public static final String SEPARATOR_VALUE = ":";
	public static final String SPLIT_SEPARATOR_COMMA = ",";
	/**
	 * Same value as SPLIT_SEPARATOR_EQUAL; both are the "=" that joins a booth id to its sequence
	 * in CMD_ADDNOTIFYBOOTHUPDATED_PARAM_FORMAT.
	 */
	public static final String SEPARATOR_EQUAL = "=";
	/**
	 * Tab between the three fields of PACKET_FORMAT, which starts each packet with a newline;
	 * PACKETNO_FORMAT turns a number such as 7 into "C7".
	 */
	public static final String SEPARATOR_PACKET = "\t";
	
	// packetNo
	public static final String PACKETNO_FORMAT = "C%d";
	
	// send packet
	public static final String PACKET_FORMAT = "\n%s\t%s\t%s";
	/**
	 * Bare command name with no send format of its own, unlike the commands that follow.
	 */
	public static final String CMD_OPENCONNECTION = "OpenConnection";
	
	// send packet
	public static final String CMD_LOGINROOM_FORMAT = "cmd:LoginRoom rid:%s did:%s sid:%s name:%s\n";
	// receive packet
	public static final String CMD_LOGINROOM_RESULT = "LoginRoomResult";
	
	// send packet
	public static final String CMD_PING = "Ping";
	// send packet
	public static final String CMD_PINGRESULT_FORMAT = "cmd:PingResult\n";
	
	// send packet
	public static final String CMD_POSTDATA_FORMAT = "cmd:PostData loop:%d save:%d rsize:%s a: data:%s z:\n";
	/**
	 * Binary variant of PostData: loop, save and binary are integers (%d) and rsize is text, and
	 * the text form's "a: data:%s z:" section is replaced by "binary:%d".
	 */
	public static final String CMD_POSTDATA_BINARY_FORMAT = "cmd:PostData loop:%d save:%d rsize:%s binary:%d\n";
	
	/**
	 * Bare PostData command name, distinct from the two PostData send formats above.
	 */
	public static final String CMD_POSTDATA = "PostData";
	// receive packet
	public static final String CMD_POSTDATA_RESULT = "PostDataResult";
	
	// send packet
	public static final String CMD_LOGOUTROOM_FORMAT = "cmd:LogoutRoom rid:%s\n";
	// receive packet
	public static final String CMD_LOGOUTROOM_RESULT = "LogoutRoomResult";
	
	// send packet
	public static final String CMD_CHANGEMODE_FORMAT = "cmd:ChangeMode key:%s value:%s\n";
	// receive packet
	public static final String CMD_CHANGEMODE_RESULT = "ChangeModeResult";

	// send packet
	public static final String CMD_ATTACHBOOTH_FORMAT = "cmd:AttachBooth bid:%s last:%d\n";
	// receive packet
	public static final String CMD_ATTACHBOOTH_RESULT = "AttachBoothResult";
	
	// send packet
	public static final String CMD_DETACHBOOTH_FORMAT = "cmd:DetachBooth bid:%s\n";
	// receive packet
	public static final String CMD_DETACHBOOTH_RESULT = "DetachBoothResult";
	
	// send packet
	public static final String CMD_ADDNOTIFYBOOTHUPDATED_FORMAT = "cmd:AddNotifyBoothUpdated bidseq:%s\n";
	/**
	 * One booth/sequence pair for the bidseq field; booth "ROOM" with sequence 5 formats as
	 * "ROOM=5".
	 */
	public static final String CMD_ADDNOTIFYBOOTHUPDATED_PARAM_FORMAT = "%s=%d";
	// receive packet
	public static final String CMD_ADDNOTIFYBOOTHUPDATED_RESULT = "AddNotifyBoothUpdatedResult";
	
	// send packet
	public static final String CMD_CHANGEPROPERTY_FORMAT = "cmd:ChangeProperty key:%s value:%s\n";
	// receive packet
	public static final String CMD_CHANGEPROPERTY_RESULT = "ChangePropertyResult";
	
	// receive packet
	public static final String CMD_ROOMUPDATED = "RoomUpdated";
	
	// receive packet
	public static final String CMD_MODECHANGED = "ModeChanged";
	
	// receive packet
	public static final String CMD_ROLECHANGED = "RoleChanged";
	
	// receive packet
	public static final String CMD_PROPERTYCHANGED = "PropertyChanged";
	
	// receive packet
	public static final String CMD_BOOTHUPDATED = "BoothUpdated";
	
	// receive packet
	public static final String CMD_POSTMESSAGE = "PostMessage";
	
	// RoomUpdated keys
	public static final String ROOMUPDATED_KEY_VAL_USER = "user";
	/**
	 * Key values that can appear in a RoomUpdated packet.
	 */
	public static final String ROOMUPDATED_KEY_VAL_RMODE = "rmode";
	public static final String ROOMUPDATED_KEY_VAL_RTYPE = "rtype";
	
	// Mode Value
	public static final String ROOMMODE_FREE = "free";
	/**
	 * Room mode values: free, readonly, lockout and deleted.
	 */
	public static final String ROOMMODE_READONLY = "readonly";
	public static final String ROOMMODE_LOCKOUT = "lockout";
	public static final String ROOMMODE_DELETED = "deleted";
	
	// Type value
	public static final String ROOMTYPE_LIMITED = "limited";
	/**
	 * Room type values: limited, formal and casual.
	 */
	public static final String ROOMTYPE_FORMAL = "formal";
	public static final String ROOMTYPE_CASUAL = "casual";

	
	// RoomUpdated values
	public static final String ROOMULDATED_VALUE_VAL_LOGIN = "login";
	/**
	 * RoomUpdated values for login, logout, mode, role and prop changes.
	 */
	public static final String ROOMULDATED_VALUE_VAL_LOGOUT = "logout";
	public static final String ROOMULDATED_VALUE_VAL_MODE = "mode";
	public static final String ROOMULDATED_VALUE_VAL_ROLE = "role";
	public static final String ROOMULDATED_VALUE_VAL_PROP = "prop";
	
	// BOOTH
	public static final String BOOTHID_STATUS = "*";
	/**
	 * Named booth ids; the status booth uses "*" rather than a word.
	 */
	public static final String BOOTHID_ROOM = "ROOM";
	public static final String BOOTHID_CHAT = "CHAT";
	public static final String BOOTHID_RECORDING = "RECORDING";
	
	// Role List
    public static final String ROLE_KEY_PRESENTER = "presenter";
    /**
     * Role keys share their strings "presenter" and "speaker" with MODE_KEY_PRESENTER and
     * MODE_KEY_SPEAKER.
     */
    public static final String ROLE_KEY_SPEAKER = "speaker";
    
    /**
     * Role values use the same "enable" and "disable" strings as MODE_VAL_ENABLE and
     * MODE_VAL_DISABLE.
     */
    public static final String ROLE_VAL_DISABLE = "disable";
    public static final String ROLE_VAL_ENABLE = "enable";
	
	// Property List
    public static final String PROP_KEY_VIEWINGPOSITION = "viewingPosition";
    /**
     * Property keys sent through ChangeProperty, with "true" and "false" string values.
     */
    public static final String PROP_KEY_PRIVATELAYER = "privateLayer";
    public static final String PROP_KEY_EDITTEXTUNIT = "editTextUnit";
    
    public static final String PROP_VAL_FALSE = "false";
    public static final String PROP_VAL_TRUE = "true";
	
	// ModeKey List
	public static final String MODE_KEY_PRESENTER = "presenter";
	/**
	 * Mode keys sent through ChangeMode; each takes enable, disable or none.
	 */
	public static final String MODE_KEY_SPEAKER = "speaker";
	public static final String MODE_KEY_GUEST = "guest";
	public static final String MODE_KEY_LOG = "log";
	public static final String MODE_KEY_CLERK = "clerk";
	public static final String MODE_KEY_OWNER = "owner";
	
	// ModeVal List
	public static final String MODE_VAL_ENABLE = "enable";
	public static final String MODE_VAL_DISABLE = "disable";
	public static final String MODE_VAL_NONE = "none";
	
	// Connecting timeout
	public static final int CONNECTING_TIMEOUT = 180;
	/**
	 * CONNECTING_TIMEOUT of 180 spans six check intervals of 30, in whatever unit the caller uses.
	 */
	public static final int CONNECTING_CHECK_INTERVAL = 30;
	
	/**
	 * 100 * 1024 = 102400.
	 */
	public static final int BUFFER_SIZE = 100 * 1024;
}
