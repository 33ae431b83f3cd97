/*
 * Supports word-style selection. getTextCharKind sorts a char into a script or width class,
 * isSameTextCharKind decides which classes join into one run, and expandSelectRangeTextKind grows
 * a position into the run around it. The expansion scans backward with
 * gotoPrevSelectPositionTextKind and forward with gotoNextSelectPositionTextKind through the
 * StringWithStrokesArray, crossing entry boundaries. Each scan stops at a char of another class,
 * an empty entry, an entry drawn as strokes or the edge of the document. A LineTable is then used
 * to flag an end that falls at the head of a later line.
 */
package com.zenvitec.un.text.model;

import android.graphics.RectF;

import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

/**
 * テキスト選択のユーティリティクラスです。
 */
public class TextSelectUtil {
	
	/**
	 * テキスト選択の文字種別
	 * 
	 */
	public enum MMJEdTextCharKind {

		MMJEdTextCharKind_OTHER(0),
		MMJEdTextCharKind_HIRA(1),
		MMJEdTextCharKind_ZEN_KATA(2),
		MMJEdTextCharKind_HAN_KATA(3),
		MMJEdTextCharKind_ZEN_NUM(4),
		MMJEdTextCharKind_ZEN_A(5),
		MMJEdTextCharKind_ZEN_a(6),
		MMJEdTextCharKind_HAN_NUM(7),
		MMJEdTextCharKind_HAN_A(8),
		MMJEdTextCharKind_HAN_a(9),
		MMJEdTextCharKind_GREEK(10),
		MMJEdTextCharKind_CYRILLIC(11),
		MMJEdTextCharKind_KANJI(12);
		
		/**
		 * Holds each constant's number, 0 for OTHER through 12 for KANJI in declaration order, as
		 * returned by toIntValue.
		 */
		private int _value;
		 
		private MMJEdTextCharKind(int value) {
			_value = value;
		}
		
		public int toIntValue() {
			return _value;
		}
	}

	/**
	 * 指定された文字の文字種別を返します。
	 * 
	 * @param code 対象文字
	 * @return 文字種別
	 */
	public static MMJEdTextCharKind getTextCharKind(char code) {
		
		// Ranges are tested in order and the first match wins; anything outside them all, such as
		// an ASCII space, is OTHER. For example U+3042 is HIRA, U+FF21 is ZEN_A and '1' is
		// HAN_NUM.
		MMJEdTextCharKind ret;
		
		// ひらがな
		if ('\u3041' <= code && code <= '\u309e') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HIRA;
		}
		// 全角カタカナ
		else if ('\u30a1' <= code && code <= '\u30ff') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_KATA;
		}
		else if ('\uff62' <= code && code <= '\uff9f') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_KATA;
		}
		else if ('\uff10' <= code && code <= '\uff19') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_NUM;
		}
		else if ('\uff21' <= code && code <= '\uff3a') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_A;
		}
		else if ('\uff41' <= code && code <= '\uff5a') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_a;
		}
		else if ('0' <= code && code <= '9') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_NUM;
		}
		else if ('A' <= code && code <= 'Z') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_A;
		}
		else if ('a' <= code && code <= 'z') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_a;
		}
		else if ('\u0391' <= code && code <= '\u03c9') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_GREEK;
		}
		else if ('\u0401' <= code && code <= '\u04ff') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_CYRILLIC;
		}
		
		else if ('\u4e00' <= code && code <= '\u9fff') {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_KANJI;
		}
		
		else {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_OTHER;
		}
		
		return ret;
	}

	public static TextRange expandSelectRangeTextKind(StringWithStrokesArray stringWsArray,
													  TextPosition start,
													  TextPosition end,
													  TextModel textModel,
													  LineTable lineTable) {

		TextPosition selectStart = null;
		TextPosition selectEnd = null;
		
		int swsaMax = stringWsArray.getCount();
		
		// Expansion runs only when start names an existing entry that is not drawn as strokes;
		// otherwise the caller's start and end are used unchanged.
		if (start.swsaOffset < swsaMax) {
		
			StringWithStrokes stringWs = stringWsArray.textsAtIndex(start.swsaOffset);
		
			if (stringWs != null && stringWs.isRenderStrokes() == false) {
				selectStart = gotoPrevSelectPositionTextKind(stringWsArray, 
															 start);

				// Null here means the char at start is OTHER, so no run is built and the fallback
				// below applies.
				if (selectStart != null) {
					textModel.validatePosition(selectStart);

					selectEnd = gotoNextSelectPositionTextKind(stringWsArray, 
															   start);
				
					if (selectEnd != null) {
						textModel.validatePosition(selectEnd);

						// When the caller's end lies past the word end, end is kept only if the
						// character before end has the same kind as the word start. This check
						// is skipped when end.textOffset is 0.
						if (1 == end.compareTo(selectEnd)) {
							
							stringWs = stringWsArray.textsAtIndex(selectStart.swsaOffset);
							if (selectStart.textOffset < stringWs.getStringLength()) {
								char baseCode = stringWs.characterAtIndex(selectStart.textOffset);
								MMJEdTextCharKind baseKind = getTextCharKind(baseCode);

								stringWs = stringWsArray.textsAtIndex(end.swsaOffset);
								if (0 < end.textOffset && (end.textOffset - 1) < stringWs.getStringLength()) {
							
									char endCode = stringWs.characterAtIndex(end.textOffset - 1);
									MMJEdTextCharKind endKind = getTextCharKind(endCode);
								
									if (true == isSameTextCharKind(baseKind, endKind)) {
										selectEnd = end;
									}
								}
							}
						}
					
						// A run start that lies after the run end discards both, which sends
						// control to the fallback.
						if (1 == selectStart.compareTo(selectEnd)) {
							selectStart = null;
							selectEnd = null;
						}
					}
				}
			}
		}
	
		if (null == selectStart || null == selectEnd) {
			selectStart = start;
			selectEnd   = end;
		}
		
		// 選択範囲の開始と終了が別の行にある場合
		int startLineNo = lineTable.getLineIndex(selectStart);
		int endLineNo   = lineTable.getLineIndex(selectEnd);
		// On a single line nothing more is done. The one-step case, where selectEnd is exactly one
		// position past selectStart, is skipped. Otherwise a rect whose left edge is at or before
		// the line origin x is how the code detects an end at the line head.
		if (startLineNo != endLineNo){

			// 開始位置の次の位置を取得
			TextPosition selectStartPlusOne = textModel.positionFromPosition(selectStart, 1);
			
			// 終了位置が行頭にあれば行末位置として扱う
			if( selectEnd.compareTo(selectStartPlusOne) != 0 ){
				
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(endLineNo);

				RectF rc = lineInfo.getRectOfTextPosition(selectEnd, textModel);
				if( rc.left <= lineInfo.origin.x ){
					// This writes into selectEnd, which is the caller's own end object in the
					// fallback or when end was kept, not a copy.
					selectEnd.lineEndPosition = true;
				}
			}
		}

		return new TextRange(selectStart, selectEnd);
	}
	
	/**
	 * Equal kinds always match. Apart from that, full-width digits, capitals and small letters
	 * match one another, and half-width digits, capitals and small letters match one another;
	 * every other kind matches only itself. So "abc123" is one run, while hiragana beside
	 * katakana, or half-width beside full-width letters, split.
	 */
	private static boolean isSameTextCharKind(MMJEdTextCharKind codeKind, MMJEdTextCharKind targetKind) {
		
		boolean ret = false;
		
		if (codeKind == targetKind) {
			ret = true;
		}
		else {
			switch (codeKind) {
				case MMJEdTextCharKind_HIRA:
					break;
				case MMJEdTextCharKind_ZEN_KATA:
					break;
				case MMJEdTextCharKind_HAN_KATA:
					break;
				case MMJEdTextCharKind_OTHER:
					break;
				case MMJEdTextCharKind_ZEN_NUM:
				case MMJEdTextCharKind_ZEN_A:
				case MMJEdTextCharKind_ZEN_a:
					switch (targetKind) {
						case MMJEdTextCharKind_ZEN_NUM:
						case MMJEdTextCharKind_ZEN_A:
						case MMJEdTextCharKind_ZEN_a:
							ret = true;
							break;
						default:
							break;
					}
					break;
				case MMJEdTextCharKind_HAN_NUM:
				case MMJEdTextCharKind_HAN_A:
				case MMJEdTextCharKind_HAN_a:
					switch (targetKind) {
						case MMJEdTextCharKind_HAN_NUM:
						case MMJEdTextCharKind_HAN_A:
						case MMJEdTextCharKind_HAN_a:
							ret = true;
							break;
						default:
							break;
					}
					break;
				case MMJEdTextCharKind_GREEK:
				case MMJEdTextCharKind_CYRILLIC:
				case MMJEdTextCharKind_KANJI:
					break;
			}
		}
	
		return ret;
	}
	
	/**
	 * Walks backward while chars share the start char's kind and returns the earliest accepted
	 * position, the first char of the run. It returns null when the char at position is OTHER, and
	 * a copy of position when position lies past the array or past its entry's text.
	 */
	private static TextPosition gotoPrevSelectPositionTextKind(StringWithStrokesArray stringWsArray,
															   TextPosition position) {

		TextPosition result = null;
		
		if (position != null) {
			
			int swsaOffset	  	 = position.swsaOffset;
			int textOffset	  	 = position.textOffset;
			
			int swsaMax = stringWsArray.getCount();
			StringWithStrokes stringWs = null;
			int stringLen = 0;

			int lastSwsaOffset = swsaOffset;
			int lastTextOffset = textOffset;
			
			if (swsaOffset < swsaMax) {
				
				stringWs = stringWsArray.textsAtIndex(swsaOffset);
				stringLen = stringWs.getStringLength();
				
				if (textOffset < stringLen) {
			
					char baseCode = stringWs.characterAtIndex(textOffset);
					MMJEdTextCharKind baseKind = getTextCharKind(baseCode);
					
					if (MMJEdTextCharKind.MMJEdTextCharKind_OTHER == baseKind) {
						return result;
					}
					
					// lastSwsaOffset and lastTextOffset hold the last accepted char, so a break
					// leaves the result there. At offset 0 the scan moves to the last char of the
					// previous entry, and it stops at entry 0 or at an empty entry. Example,
					// taking isFollowigCodeAtIndex as false: in one entry "ab cd", starting at
					// offset 4 ('d'), offset 3 ('c') is accepted and offset 2 (a space, OTHER)
					// breaks, giving (0, 3).
					while (null != stringWs) {
						
						if( textOffset > 0 ){
							textOffset--;
							
							// When isFollowigCodeAtIndex holds at the new offset, one more step
							// back is taken before the char is read.
							if ( stringWs.isFollowigCodeAtIndex(textOffset) ) {
								textOffset--;
							}
						} else {
				            if (swsaOffset <= 0) {
				            	break;
				            }

				            swsaOffset--;
				            stringWs = stringWsArray.textsAtIndex(swsaOffset);
			            
				            stringLen	= stringWs.getStringLength();
				            if (stringLen <= 0) {
				            	break;
				            }
			            
			            	textOffset = 0;
							if( stringLen > 0 ){
								textOffset = stringLen-1;

								if ( stringWs.isFollowigCodeAtIndex(textOffset) ) {
									textOffset--;
								}
							}

						}
						
						if (stringWs.isRenderStrokes()) {
							break;
						}
						char targetCode = stringWs.characterAtIndex(textOffset);
						MMJEdTextCharKind targetKind = getTextCharKind(targetCode);
						if (false == isSameTextCharKind(baseKind, targetKind)) {
							break;
						}
						
						lastSwsaOffset	= swsaOffset;
						lastTextOffset	= textOffset;
					}
					swsaOffset	  	 = lastSwsaOffset;
					textOffset	  	 = lastTextOffset;
				}
			}
			
			result = new TextPosition(swsaOffset, textOffset);
		}
		
		return result;
	}

	/**
	 * Walks forward and returns an exclusive end: one past the last accepted char, plus one more
	 * when isFollowigCodeAtIndex holds at that next index. prevTextOffset starts at textOffset +
	 * 1, so a one-char run ends just after it. The result is null for OTHER, and when position
	 * lies past the array or its text it is position with textOffset raised by one.
	 */
	private static TextPosition gotoNextSelectPositionTextKind(StringWithStrokesArray stringWsArray,
															   TextPosition position) {
		TextPosition result = null;

		if (position != null) {
			
			int swsaOffset	  	 = position.swsaOffset;
			int textOffset	  	 = position.textOffset;
			
			int swsaMax = stringWsArray.getCount();
			
			StringWithStrokes str		= null;
			
			int prevSwsaOffset  = swsaOffset;
			int prevTextOffset	= textOffset + 1;

			if (swsaOffset < swsaMax) {
				
				str = stringWsArray.textsAtIndex(swsaOffset);
			
				int strLen = str.getStringLength();

				if (textOffset < strLen) {
					
					char baseCode = str.characterAtIndex(textOffset);
					MMJEdTextCharKind baseKind = getTextCharKind(baseCode);
					
					if (MMJEdTextCharKind.MMJEdTextCharKind_OTHER == baseKind) {
						return result;
					}
					
					// Example, taking isFollowigCodeAtIndex as false: in one entry "ab cd",
					// starting at offset 0, offset 1 ('b') is accepted and sets the end to 2;
					// offset 2 (a space) breaks, giving (0, 2). From an entry's last char the scan
					// moves to offset 0 of the next entry, and it stops after the last entry or at
					// an empty entry.
					while (str != null) {
						
						if (textOffset < strLen-1) {
							textOffset++;
							if (str.isFollowigCodeAtIndex(textOffset) ) {
								textOffset++;
							}
						}
						else {
							if (swsaOffset >= swsaMax-1) {
								break;
							}
							
							swsaOffset++;
						
							str = stringWsArray.textsAtIndex(swsaOffset);
							strLen = str.getStringLength();
							if (strLen <= 0) {
								break;
							}
						
							textOffset = 0;
					
							if (str.isFollowigCodeAtIndex(textOffset) ) {
								textOffset++;
							}
						}
						
						if (str.isRenderStrokes()) {
							break;
						}
						char targetCode = str.characterAtIndex(textOffset);
						MMJEdTextCharKind targetKind = getTextCharKind(targetCode);
						
						if (false == isSameTextCharKind(baseKind, targetKind)) {
							break;
						}

						prevSwsaOffset	= swsaOffset;
						prevTextOffset	= textOffset + 1;
						if (str.isFollowigCodeAtIndex(prevTextOffset) ) {
							prevTextOffset++;
						}
					}
				}
			}
			
			result = new TextPosition(prevSwsaOffset, prevTextOffset);
		}

		return result;
	}
}
