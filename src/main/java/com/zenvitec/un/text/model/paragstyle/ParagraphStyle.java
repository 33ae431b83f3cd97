/*
 * Holds the indents, alignment, list settings, tag and author of one paragraph, and moves them
 * between three forms. These are a size-prefixed binary record through DataArchiver, a
 * string-keyed map for JSON, and other style objects through copy, clone and flag-driven
 * overwrite. OverwriteFlag sets choose which settings the map encoder writes and which ones
 * overwriteOtherStyles copies. For list paragraphs the total indents add a step per level, and the
 * prefix methods turn a list position into bullet or numbering text. equals compares list details
 * only while a list kind is set.
 */
package com.zenvitec.un.text.model.paragstyle;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.un.text.model.NumberedListData;
import com.zenvitec.un.text.util.NtAuthorInfoUtil;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 段落スタイル不変クラス
 */
public class ParagraphStyle implements ISerializable
{
	/**
	 * This indent is added per list level. At level 0 a bulleted list adds 1.0 and a numbered list
	 * adds 2.0, and each deeper level adds the same step again.
	 */
	private static final float INDENT_PER_LISTEDLEVEL_BULLETED = 1.0f;
	private static final float INDENT_PER_LISTEDLEVEL_NUMBERED = 2.0f;
	
	private static final int SAVEDSIZE_WITH_LIST = (4 * 9);

	public enum Align {

		None(0),
		Left(1),
		Centering(2),
		Right(3);
		
		private int value;
		
		Align(int value) {
			this.value = value;
		}
		
		public int getIntValue() {
			return value;
		}
		
		/**
		 * Returns the constant whose stored int matches. An unknown value is logged and mapped to
		 * None, so this method never returns null.
		 */
		public static Align fromValue(int value) {
			
			for (Align align : values()) {
				if (align.getIntValue() == value) {
					return align;
				}
			}
			
			CmLog.error("ParagraphStyle$Align.fromValue(): invalid value -> " + String.valueOf(value));
			return None;
		}
	}

	public enum ListKind {
		
		NoList(0),
		BulletedList(1),
		NumberedList(2);
		
		private int _value;
		
		private ListKind(int value) {
			_value = value;
		}
		
		/**
		 * 段落メニュー用のリスト種別インテジャー（0,1,2）を得る
		 */
		public int toIntValue() {
			return _value;
		}
		
		/**
		 * 段落メニュー用のリスト種別インテジャー（0,1,2）から変換する
		 */
		public static ListKind fromIntValue(int value) {
			// Returns null for any value other than 0, 1 or 2. Unlike Align.fromValue, nothing is
			// logged.
			for (ListKind kind : ListKind.values()) {
				if (kind.toIntValue() == value) {
					return kind;
				}
			}
			return null;
		}
	}
	
	public enum NumberedListKind {
		
		None(-1),
		ArabicNumeralsAndPeriod(0),
		ArabicNumeralsWithRightParenthesis(1),
		ArabicNumeralsWithParenthesis(2),
		AlphabetCapital(3),
		Alphabet(4);

		private int _value;
		
		private NumberedListKind(int value) {
			_value = value;
		}
		
		public int toIntValue() {
			return _value;
		}
		
		public static NumberedListKind fromIntValue(int value) {
			// Matches -1 to 4 the same way and returns null for anything else.
			for (NumberedListKind kind : NumberedListKind.values()) {
				if (kind.toIntValue() == value) {
					return kind;
				}
			}
			return null;
		}
	}

	///// 上書きパラメータ
	public enum OverwriteFlag {

		/**
		 * Each flag is a single bit, so a set of flags packs into one int through enumSetToInt and
		 * enumSetFromInt.
		 */
		Indent				(1 << 0),
		Align				(1 << 1),
		ListKind			(1 << 2),
		NumeralListKind		(1 << 3),
		BulletedListChar	(1 << 4),
		ListLevel			(1 << 5),
		TagId				(1 << 6),
		AuthorInfo			(1 << 7),
		
		/**
		 * This is the union of three bits: 4 | 8 | 16 = 28. Inside this enum the names refer to
		 * the flag constants, which must be declared above this line.
		 */
		ListPrefix			(ListKind.getIntValue() | NumeralListKind.getIntValue() | BulletedListChar.getIntValue())
		;
		
		private int value;
		
		private OverwriteFlag(int value) {
			this.value = value;
		}
		
		public int getIntValue() {
			return value;
		}
		
		public static OverwriteFlag fromValue(int value) {
			// Requires an exact match of the whole int, so 28 gives ListPrefix while a mix such as
			// 3 gives null.
			for (OverwriteFlag obj : OverwriteFlag.values()) {
				if (obj.getIntValue() == value) {
					return obj;
				}
			}
			return null;
		}

		public static int enumSetToInt(EnumSet<OverwriteFlag> owFlagSet) {

			// ORs the bits of every flag in the set. An empty set gives 0, and ListPrefix
			// contributes all three of its bits.
			int intVal = 0;
			
			for (OverwriteFlag owFlag : owFlagSet) {
				intVal |= owFlag.getIntValue();
			}
			
			return intVal;
		}

		public static EnumSet<OverwriteFlag> enumSetFromInt(int intVal) {

			EnumSet<OverwriteFlag> owFlagSet = EnumSet.noneOf(OverwriteFlag.class);
			
			for (OverwriteFlag obj : OverwriteFlag.values()) {
				// A flag is added when any of its bits is set. So 4 yields {ListKind, ListPrefix},
				// and 28 yields ListKind, NumeralListKind, BulletedListChar and ListPrefix.
				if( (obj.getIntValue() & intVal) != 0 ) {
					owFlagSet.add(obj);
				}
			}
			
			return owFlagSet;
		}
	};
		
	/** 左インデント */
	protected float leftIndent;
	
	/** 左インデント（２行目以降） */
	protected float leftIndentExcept1stLine;

	/** 右インデント */
	protected float rightIndent;

	/** 位置寄せ */
	protected Align align;

	//--------------------
	// パラグラフメニューで使用するリストに関連する情報
	//--------------------
	/** リスト種別 */
	protected ListKind _listKind;

	/** 番号付きリストの種別 */
	protected NumberedListKind _numberedListKind;
	
	/** リストレベル */
	protected int _listLevel;
	
	/** 箇条書きリストの行頭文字 */
	protected String _bulletedChar;
	
	//--------------------
	// その他自由情報
	//--------------------
	/** タグID */
	protected String _tagId;
	
	/** 作成者情報 */
	protected NtAuthorInfo _authorInfo;
	
	//--------------------
	// ゲッター
	//--------------------
	/**
	 * ゲッター：左インデント
	 */
	public float getLeftIndent() {

		return leftIndent;
	}
	
	/**
	 * ゲッター：左インデント（２行目以降）
	 */
	public float getLeftIndentExcept1stLine() {

		return leftIndentExcept1stLine;
	}

	/**
	 * ゲッター：右インデント
	 */
	public float getRightIndent() {

		return rightIndent;
	}
	
	/**
	 * ゲッター：位置寄せ
	 */
	public Align getAlign() {

		return align;
	}

	/**
	 * ゲッター：リスト種別
	 */
	public ListKind getListKind() {
		return _listKind;
	}
		
	/**
	 * ゲッター：番号付きリストの種別
	 */
	public NumberedListKind getNumberedListKind() {
		return _numberedListKind;
	}
	
	/**
	 * ゲッター：箇条書きリストの行頭文字
	 */
	public String getBulletedChar() {
		return _bulletedChar;
	}
	
	/**
	 * ゲッター：リストレベル
	 */
	public int getListLevel() {
		return _listLevel;
	}
	
	/**
	 * ゲッター：書式ID（見出しレベル）
	 */
	public String getTagId() {

		return _tagId;
	}

	/**
	 * ゲッター：作成者情報
	 */
	public NtAuthorInfo getAuthorInfo() {

		return _authorInfo;
	}

	//--------------------
	// イニシャライザ、クローン
	//--------------------
		
	/**
	 * デフォルトコンストラクタ
	 */
	public ParagraphStyle() {
		
		//--------------------
		// パラグラフメニューで使用するリストに関連する情報
		//--------------------
		leftIndent				= 0.0f;
		leftIndentExcept1stLine	= 0.0f;
		rightIndent				= 0.0f;
		align					= Align.None;
		
		// A new style has no list. The bullet starts as an empty string, not null, because
		// serialize and equals call methods on it.
		_listKind				= ListKind.NoList;
		_numberedListKind		= NumberedListKind.None;
		_listLevel				= 0;
		_bulletedChar			= "";

		//--------------------
		// その他自由情報
		//--------------------
		_tagId			= null;
		// Tag and author stay null until set. For a null author the serializer writes a class id
		// of 0.
		_authorInfo		= null;
	}
	
	/**
	 * コピーコンストラクタ
	 */
	public ParagraphStyle(ParagraphStyle src)
	{
		// 個人情報以外の初期化
		initWithParagraphStyleExceptPersonalInfo(src);
		
		//--------------------
		// その他自由情報
		//--------------------
		_tagId		= src._tagId;
		// The author is cloned, so the copy holds its own author object rather than the source's.
		// The tag string reference is shared.
		_authorInfo	= (src._authorInfo != null) ? (NtAuthorInfo) src._authorInfo.clone() : null;
	}
	
	/**
	 * Mutableクラスクローン
	 * タグIDと作成者情報は呼び出し元にて設定すること
	 */
	public MutableParagraphStyle cloneMutableExceptPersonalInfo() {

		// Because this starts from the default constructor, tag and author are null in the
		// returned object.
		MutableParagraphStyle ret = new MutableParagraphStyle();
		ret.initWithParagraphStyleExceptPersonalInfo(this);
		
		return ret;
	}

	/**
	 * 個人情報以外の初期化
	 * タグIDや作成者情報は呼び出し元が設定する必要がある
	 */
	protected void initWithParagraphStyleExceptPersonalInfo(ParagraphStyle src)
	{
		// Copies the four layout settings and four list settings. Tag and author are left holding
		// whatever they held before.
		leftIndent				= src.leftIndent;
		leftIndentExcept1stLine	= src.leftIndentExcept1stLine;
		rightIndent				= src.rightIndent;
		align					= src.align;
		
		_listKind				= src._listKind;
		_numberedListKind		= src._numberedListKind;
		_listLevel				= src._listLevel;
		_bulletedChar			= src._bulletedChar;
	}
	
	/**
	 * シリアライズ
	 * @return 処理したバイト数
	 */
	@Override
	public int serialize(DataArchiver ar) {
		
		// When storing, returns the bytes written, including the 4-byte size prefix. When loading,
		// it returns 0.
		int bytesWritten = 0;
		
		if (ar.isStoring()) {
			
			// Fields go to a temporary buffer first, so their total length is known before the
			// size prefix. That prefix must precede them in the stream.
			ar.switchDataToTemporary();
			
			//--------------------
			//  第1世代の項目
			//--------------------
			bytesWritten += ar.writeFloat32(leftIndent);
			bytesWritten += ar.writeFloat32(leftIndentExcept1stLine);
			bytesWritten += ar.writeFloat32(rightIndent);
			bytesWritten += ar.writeInt32(align.getIntValue());
			
			//--------------------
			//  パラグラフメニューのリストに関連する項目
			//--------------------
			// リスト種別
			bytesWritten += ar.writeInt32(_listKind.toIntValue());
			
			// 番号付きリストの種別
			bytesWritten += ar.writeInt32(_numberedListKind.toIntValue());
			
			// リストレベル
			bytesWritten += ar.writeInt32(_listLevel);
			
			// 箇条書きリストの行頭文字(1文字目)
			bytesWritten += ar.writeInt32((_bulletedChar.length() > 0) ? _bulletedChar.charAt(0): 0);

			// 箇条書きリストの行頭文字(2文字目)
			bytesWritten += ar.writeInt32((_bulletedChar.length() > 1) ? _bulletedChar.charAt(1): 0);
			
			//--------------------
			//  タグIDと作成者情報
			//--------------------
			bytesWritten += ar.writeString(_tagId);
			
			// The author is stored as a class id followed by its own data. An id of 0 marks no
			// author, and 0 is also written when the name lookup gives an id not above 0.
			int classId = 0;
			if( _authorInfo != null ) {
				classId = ListUtils.classIdByName(_authorInfo.getClass().getName());
			}
			
			if( classId > 0 ) {

				bytesWritten += ar.writeInt32(classId);

				bytesWritten += NtAuthorInfoUtil.serialize(_authorInfo, ar);
			} else {

				bytesWritten += ar.writeInt32(0);
			}

			//--------------------
			//  サイズチェックを可能にするため、最後にサイズの書き込み
			//--------------------
			ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
			
			// Writes the body length, not counting these 4 bytes, to the main stream, then appends
			// the buffered body after it. The body begins with 36 bytes of fixed fields before the
			// tag.
			bytesWritten += ar.writeInt32(bytesWritten);
			
			ar.appendData(temporaryData);
			
		} else {
			
			//--------------------
			// サイズチェックを可能にするため、先頭にサイズがある
			//--------------------
			int dataSize = ar.readInt32();
			
			// restSize counts body bytes not yet consumed and readPointer marks the body start. A
			// shorter record therefore stops after the sections it contains.
			int restSize = dataSize;
			int readPointer = ar.getReadPointer();
			
			//--------------------
			//  第1世代の項目
			//--------------------
			if (dataSize > 0) {
				
				leftIndent				= ar.readFloat32();
				leftIndentExcept1stLine	= ar.readFloat32();
				rightIndent				= ar.readFloat32();
				align					= Align.fromValue(ar.readInt32());
				
				// The first section is four 4-byte fields, 16 bytes. A record holding only these
				// leaves restSize at 0, and the list fields keep their current values.
				restSize -= (4 * 4);
				if (restSize > 0) {
					//--------------------
					//  パラグラフメニューのリストに関連する項目
					//--------------------
					_listKind				= ListKind.fromIntValue(ar.readInt32());
					_numberedListKind		= NumberedListKind.fromIntValue(ar.readInt32());
					_listLevel				= ar.readInt32();
					
					char[] bulletedChar = new char[2];
					bulletedChar[0]			= (char) ar.readInt32();
					bulletedChar[1]			= (char) ar.readInt32();
					
					// A zero ends the text. A zero in the first slot gives an empty bullet, and a
					// zero only in the second slot gives a one-character string.
					if (bulletedChar[0] == '\0') {

						_bulletedChar = "";
					} else if (bulletedChar[1] == '\0') {

						_bulletedChar = new String(bulletedChar, 0, 1);
					} else {
						
						_bulletedChar = new String(bulletedChar);
					}
					
					// The list section is five more 4-byte fields, 20 bytes, so the two fixed
					// sections total 36 bytes.
					restSize -= (4 * 5);
					
					if (restSize > 0) {
						//--------------------
						//  タグIDと作成者情報
						//--------------------
						_tagId			= ar.readString();
						
						// The tag has variable length, so the remaining size is recomputed from
						// how far the read pointer has moved since the body start.
						restSize = dataSize - (ar.getReadPointer() - readPointer);
						
						if (restSize > 0) {
							
							int classId = ar.readInt32();
							restSize -= 4;
							
							// An id of 0 means no author was stored, and nothing more is read.
							if( classId > 0 ) {
								
								Class<?> clazz = null;
								try {
									String className = ListUtils.classNameById(classId);
									clazz = (className != null) ? Class.forName(className) : null;
								} catch (ClassNotFoundException e) {
									CmLog.error("ParagraphStyle.serialize(): class not found -> " + String.valueOf(classId));
								}
								
								// If the class name is not found, clazz stays null and
								// its data is skipped like any other class.
								if( clazz != null && NtAuthorInfo.class.isAssignableFrom(clazz) ) {
									
									// A plain NtAuthorInfo is created whatever subclass the id
									// names, and its data is read into it directly.
									_authorInfo = new NtAuthorInfo();

									restSize -= NtAuthorInfoUtil.serialize(_authorInfo, ar);
								} else {
									
									// For any other class, the next int is taken as the length of
									// the author data and that many bytes are skipped. _authorInfo
									// is left unchanged.
									int authorInfoSize = ar.readInt32();

									ar.setReadPointer(ar.getReadPointer() + authorInfoSize);
								}
							}
						}
					}
				}
			}
			
			// Jumping to the body start plus dataSize skips any trailing bytes the code above did
			// not consume. This leaves the stream at the start of the next record.
			ar.setReadPointer(readPointer + dataSize);
		}
		
		return bytesWritten;
	}
	
	/**
	 * Builds a map holding only the settings whose flag is in outputFlag, and tag and author are
	 * also left out when null. The keys, including the spelling pragraphAlign, must match the ones
	 * the map constructor reads. For example, {Indent} yields just leftIndent, leftIndent2nd and
	 * rightIndent as Float values.
	 */
	public Map<String, Object> encodeToJSONDictionary(EnumSet<OverwriteFlag> outputFlag) {

		Map<String, Object> data = new HashMap<String, Object>();
		
		///// インデント
		if( outputFlag.contains(OverwriteFlag.Indent) ) {
			
			data.put("leftIndent", leftIndent);
			data.put("leftIndent2nd", leftIndentExcept1stLine);
			data.put("rightIndent", rightIndent);
		}
		
		///// 位置寄せ
		if( outputFlag.contains(OverwriteFlag.Align) ) {
			
			data.put("pragraphAlign", align.getIntValue());
		}
		
		///// リスト種別
		if( outputFlag.contains(OverwriteFlag.ListKind) ) {
			
			data.put("paragraphListKind", _listKind.toIntValue());
		}
		
		///// 連番付きリスト処理
		if( outputFlag.contains(OverwriteFlag.NumeralListKind) ) {
			
			data.put("paragraphNumberedListType", _numberedListKind.toIntValue());
		}
		
		///// 箇条書きリスト処理
		if( outputFlag.contains(OverwriteFlag.BulletedListChar) ) {
			
			data.put("paragraphBulletedChar", _bulletedChar);
		}
		
		///// リストレベル
		if( outputFlag.contains(OverwriteFlag.ListLevel) ) {
			
			data.put("paragraphListLevel", _listLevel);
		}
		
		// タグ
		if( outputFlag.contains(OverwriteFlag.TagId) && _tagId != null ) {

			data.put("tagId", _tagId);
		}
		
		///// 作成者
		if( outputFlag.contains(OverwriteFlag.AuthorInfo) && _authorInfo != null ) {
			
			// 作成者情報
			Map<String, Object> authorInfoJsonData = NtAuthorInfoUtil.encodeToJSONDictionary(_authorInfo);
			
			//--------------------
			// イニシャライザ属性
			//--------------------
			// 作成者情報のクラス名も出力する
			authorInfoJsonData.put("class", _authorInfo.getClass().getName());
			
			// The author's concrete class name is stored under class, so the map constructor can
			// check that it is an NtAuthorInfo type before rebuilding it.
			data.put("authorInfo", authorInfoJsonData);
		}
		
		return data;
	}
		
	public ParagraphStyle(Map<String, Object> jsonData) {

		// インデント
		Float leftObj = (Float) jsonData.get("leftIndent");
		Float left2ndObj = (Float) jsonData.get("leftIndent2nd");
		Float rightObj = (Float) jsonData.get("rightIndent");
		
		// The casts above require the map to hold boxed Float and Integer values. Missing keys
		// fall back to the default-constructor values.
		leftIndent = (leftObj != null) ? leftObj.floatValue() : 0;
		leftIndentExcept1stLine = (left2ndObj != null) ? left2ndObj.floatValue() : 0;
		rightIndent = (rightObj != null) ? rightObj.floatValue() : 0;

		// 位置寄せ
		Integer alignObj = (Integer) jsonData.get("pragraphAlign");
		// A missing alignment becomes 0, which Align.fromValue maps to None.
		align = Align.fromValue((alignObj != null) ? alignObj.intValue(): 0);
		
		// リスト種別
		Integer listKindObj = (Integer) jsonData.get("paragraphListKind");
		// An unknown list kind number gives null from fromIntValue, not NoList.
		_listKind = (listKindObj != null) ? ListKind.fromIntValue(listKindObj.intValue()) : ListKind.NoList;
		
		// 連番付きリスト
		Integer numberedListKindObj = (Integer) jsonData.get("paragraphNumberedListType");
		_numberedListKind = (numberedListKindObj != null) ? NumberedListKind.fromIntValue(numberedListKindObj.intValue()) : NumberedListKind.None;
		
		// 箇条書きリスト
		String bulletedChar = (String) jsonData.get("paragraphBulletedChar");
		_bulletedChar = (bulletedChar != null) ? bulletedChar : "";
		
		// リストレベル
		Integer listLevelObj = (Integer) jsonData.get("paragraphListLevel");
		_listLevel = (listLevelObj != null) ? listLevelObj.intValue() : 0;
		
		// 書式ID（見出しレベル）
		_tagId = (String) jsonData.get("tagId");
		
		// This unchecked cast requires the author entry to be a nested string-keyed map, as
		// encodeToJSONDictionary writes it.
		Map<String, Object> authorInfoDic = (Map<String, Object>) jsonData.get("authorInfo");
		if( authorInfoDic != null ) {
			
			String authorInfoClassName = (String) authorInfoDic.get("class");
			
			Class<?> clazz = null;
			try {
				clazz = (authorInfoClassName != null) ? Class.forName(authorInfoClassName) : null;
			} catch (ClassNotFoundException e) {
				CmLog.error("ParagraphStyle(): class not found -> " + authorInfoClassName);
			}
			
			// If the class name cannot be loaded, clazz is null and an error is logged.
			if( clazz != null && NtAuthorInfo.class.isAssignableFrom(clazz) ) {

				// As in the binary reader, a plain NtAuthorInfo is filled from the map, whichever
				// subclass is named.
				NtAuthorInfo authorInfo = new NtAuthorInfo();
				
				NtAuthorInfoUtil.init(authorInfo, authorInfoDic);
				
				_authorInfo = authorInfo;
			} else {

				CmLog.error("作成者情報の型がNtAuthorInfo以外に変わっている。");
			}
		}
	}
	
	/**
	 * 等価処理
	 */
	@Override
	public boolean equals(Object obj) {
		
		// Indents are compared with exact float equality and alignment by identity, then the list
		// kinds must match. Level and the kind-specific detail count only when a list is present:
		// bullet text for bulleted lists, numbering kind for numbered ones. So two NoList styles
		// that differ only in a stored bullet character are equal.
		boolean ret = false;

		if( this == obj ) {

			ret = true;
		} else if( obj != null && obj instanceof ParagraphStyle ) {
			
			boolean authorInfoSame = true;
			
			ParagraphStyle other = (ParagraphStyle) obj;
			
			///// インデント
			if( leftIndent				== other.leftIndent &&
				leftIndentExcept1stLine	== other.leftIndentExcept1stLine &&
				rightIndent				== other.rightIndent &&
				
				///// 位置寄せ
				align		== other.align ) {
				
				ret = true;
			}
			
			///// リスト種別
			ret &= _listKind == other._listKind;
			
			if( ret && ListKind.NoList != _listKind ) {
				///// リストありの場合
				
				///// リストレベルと、リストのリソースが合っていればOK
				ret &= _listLevel == other._listLevel;
				
				if( ret ) {
					
					switch( _listKind ) {
						///// 箇条書きリスト処理
						case BulletedList:
							ret &= _bulletedChar.equals(other._bulletedChar);break;
							
						///// 連番付きリスト処理
						case NumberedList:
							ret &= _numberedListKind == other._numberedListKind;break;
							
						default:
							break;
					}
				}
			}
			
			// Tag and author are compared in a null-safe way, and two null authors count as the
			// same.
			ret &= _tagId != null ? _tagId.equals(other._tagId) : other._tagId == null;
			
			if (_authorInfo != null) {
				
				authorInfoSame = _authorInfo.equals(other._authorInfo);
			} else if (other._authorInfo != null) {
				
				authorInfoSame = false;
			}
			
			ret &= authorInfoSame;
		}
		
		return ret;
	}
	
	/**
	 * 全体の左インデントを得る
	 */
	public float getTotalLeftIndent() {

		// For example, leftIndent 3.0 with a numbered list at level 1 gives 3.0 + 2.0 * 2 = 7.0.
		// With no list, the plain left indent is returned.
		float indentToRet = leftIndent;
		
		switch( _listKind ) {
			case BulletedList:
				indentToRet += INDENT_PER_LISTEDLEVEL_BULLETED * (_listLevel + 1);break;
				
			case NumberedList:
				indentToRet += INDENT_PER_LISTEDLEVEL_NUMBERED * (_listLevel + 1);break;
				
			default:break;
		}

		return indentToRet;
	}
	
	/**
	 * 全体の2行目以降の左インデントを得る
	 */
	public float getTotalLeftIndentExcept1stLine() {

		// Adds the same per-level step as getTotalLeftIndent, but to the indent of the second and
		// later lines.
		float indentToRet = leftIndentExcept1stLine;
		
		switch( _listKind ) {
			case BulletedList:
				indentToRet += INDENT_PER_LISTEDLEVEL_BULLETED * (_listLevel + 1);break;
				
			case NumberedList:
				indentToRet += INDENT_PER_LISTEDLEVEL_NUMBERED * (_listLevel + 1);break;
				
			default:
				break;
		}

		return indentToRet;
	}

	
	/**
	 * インデントが設定されているかどうかを判定する
	 * @return 「左インデント」「2行目以降の左インデント」「右インデント」の何れかが設定されている場合のみ、trueを返却する
	 */
	public boolean indentIsSet() {

		// Values below 0.0001 count as unset. A level-0 list adds 1.0 or 2.0 to both left totals,
		// so it reports true even with all indents at zero.
		float tolerance = 0.0001f;
		
	    return !(getTotalLeftIndent()				< tolerance &&
				 getTotalLeftIndentExcept1stLine()	< tolerance &&
				 rightIndent						< tolerance);
	}
	
	/**
	 * ユーザの指定に従って段落スタイルを上書きする
	 */
	public ParagraphStyle overwriteOtherStyles(ParagraphStyle other, EnumSet<OverwriteFlag> owFlag) {
		
		// Nothing changes when other equals this or no flag is given. Otherwise each flagged
		// setting is copied from other into this object, which is modified in place and returned.
		if( !equals(other) && !owFlag.isEmpty() ) {
			
			///// インデント
			if( owFlag.contains(OverwriteFlag.Indent) ) {
				
				leftIndent				= other.leftIndent;
				leftIndentExcept1stLine	= other.leftIndentExcept1stLine;
				rightIndent				= other.rightIndent;
			}
			
			///// 位置寄せ
			if( owFlag.contains(OverwriteFlag.Align) ) {
				
				align = other.align;
			}
			
			///// 箇条書きリスト処理
			if( owFlag.contains(OverwriteFlag.BulletedListChar) ) {
				
				_bulletedChar = other._bulletedChar;
			}
			
			///// 連番付きリスト処理
			if( owFlag.contains(OverwriteFlag.NumeralListKind) ) {
				
				_numberedListKind = other._numberedListKind;
			}
			
			///// リスト種別
			if( owFlag.contains(OverwriteFlag.ListKind) && _listKind != other._listKind ) {
				
				// The list kind is applied only when it actually differs. Switching to NoList also
				// clears the bullet and resets the level to 0 through removeListFormat.
				_listKind = other._listKind;
				
				switch( _listKind ) {
					///// リスト無しにする場合
					case NoList:
						removeListFormat();break;
					
					default:
						break;
				}
			}
			
			///// リストレベル
			if( owFlag.contains(OverwriteFlag.ListLevel) ) {
				
				// This runs after the list-kind step. With both flags set, the level from other
				// replaces the 0 that removeListFormat left.
				_listLevel = other._listLevel;
			}
			
			// タグ
			if( owFlag.contains(OverwriteFlag.TagId) ) {
				
				_tagId = other._tagId;
			}
			
			///// 作成者
			if( owFlag.contains(OverwriteFlag.AuthorInfo) ) {
				
				// The author is cloned as in the copy constructor, or set to null when other has
				// none.
				_authorInfo = (other._authorInfo != null) ? (NtAuthorInfo) other._authorInfo.clone() : null;
			}
		}

		return this;
	}
	
	/**
	 * リスト情報を削除する
	 */
	private void removeListFormat() {
		// The numbering kind and the indents are not reset here.
		_listKind = ListKind.NoList;
		_bulletedChar = "";
		_listLevel = 0;
	}

	/**
	 * リストのプレフィクス文字列を生成する
	 */
	public String createListPrefixString(NumberedListData listData) {

		// Returns the bullet text for bulleted lists, numbering text for numbered lists, or null
		// for no list. listData is used only for numbered lists.
		String text = null;

		// リストスタイルの種類によって変わります
		switch (_listKind) {
			
			case BulletedList:
				text = _bulletedChar;		// 箇条書きリストは単なる文字列です
				break;
				
			case NumberedList:
				text = createNumberedListPrefixString(listData);	// 番号つきリストはロジックで取得します
				break;
				
			case NoList:
			default:
				break;
		}

		return text;
	}

	/**
	 * 番号付きリストのプレフィクス文字列を生成する。
	 * リストの区切り、連続性、レベルは呼び出し元で対応してもらう。
	 */
	private String createNumberedListPrefixString(NumberedListData listData) {

		// Numbers come from listData.getOrder(). The None kind leaves the result null.
		String ret = null;

		switch (_numberedListKind) {
		
			case ArabicNumeralsAndPeriod:					ret = String.format("%d."  , listData.getOrder());break;	// "1."
			
			case ArabicNumeralsWithRightParenthesis:		ret = String.format("%d)"  , listData.getOrder());break;	// "1)"
			
			case ArabicNumeralsWithParenthesis:				ret = String.format("(%d)", listData.getOrder());break;	// "(1)"
			
			case Alphabet:
			// Both letter styles share one generator, which chooses the case, and a period is
			// appended. For example, order 3 gives C. or c.
			case AlphabetCapital:							ret = createAlphabetListPrefixString(listData) + ".";break;
			
			case None:
			default:
		}
		
		return ret;
	}
	
	/**
	 * アルファベットの順番付きリストのプレフィクス文字列を生成する。
	 */
	private String createAlphabetListPrefixString(NumberedListData listData) {

		// 27以上の場合、最初の文字が複重する。
		// 例えば、"Z","AA",..."AZ","BA",...,"ZZ","AAA","AAB",...とインクリメントする。
		// 26進数に等しい考え方になる。

		// リスト番号（ 1を起点とした整数 ）ー＞ 接頭辞アルファベット の変換を 26進数の計算として行う。
		// アルファベットに対し、
		// 	  　A = 1 , B = 2 , C = 3 , ... , Z = 26 と対応付ける。
		//
		
		// 26進数の計算式として考えると式は単純
		//	  整数 n を、桁ごとにわける ( n % 26 + 1 ; 整数からアルファベットへの変換 )
		//	  A = 1 , B = 2 , C = 3 , ... , Z = 26 と対応付ける ( + 1 )

		int number = listData.getOrder() - 1;
		// number is order - 1, so the order is expected to be 1 or more. digit is the last letter,
		// as a value from 1 to 26.
		String ret = "";
		int digit = (number % 26) + 1;
		
		do {
			// 64 + digit gives A to Z for digits 1 to 26. The lowercase style shifts each letter
			// by 32.
			char ch = (char) (64 + digit);
			if( NumberedListKind.Alphabet == _numberedListKind ) {
				ch += 32;		// 32 = 'a' - 'A'
			}
			ret = ch + ret;
			// Dividing by 26 drops the last letter, and subtracting 1 allows for letter digits
			// that have no zero. For example, order 28 gives number 27 and digit 2 (B); then 27 /
			// 26 - 1 = 0 gives digit 1 (A), making AB; then number becomes -1 and the loop ends.
			number = number / 26 - 1;
			digit = (number % 26) + 1;
		} while( number >= 0);

		return ret;
	}
}
