/*
 * Adds editing to a text segment held in fields inherited from ImmutableStringWithStrokes: a
 * character buffer with one attribute per character, and a list of handwritten stroke groups with
 * one attribute per group. Every edit changes content and its attribute list together, so index i
 * in one matches index i in the other. Many edits first record the inverse operation through
 * TextUndoDataCreator on the given undo manager, tagged with the caller's arrayIndex. The
 * renderStrokes flag decides which side deleteInRange and expandOrReduceFontSize work on, and
 * deleting or splitting one side can clear the other. The last methods keep the layout's line
 * references, hot-spot ranges and pen ink use up to date.
 */
package com.zenvitec.un.text.model.stringws;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.nt.NtSystemInkSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.un.text.model.TextLine;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/** mutable version of ImmutableStringWithStrokes
 */
public class StringWithStrokes extends ImmutableStringWithStrokes
{
	public 	StringWithStrokes()
	{
		super();
	}

	public	StringWithStrokes(CharSequence aString)
	{
		super(aString);
	}

	public	StringWithStrokes(CharSequence aString, List<StringAttributes> attrArray)
	{
		super(aString, attrArray);
	}

	public	StringWithStrokes(List<IHandwriteStrokes> strokes)
	{
		super(strokes);
	}

	public	StringWithStrokes(List<IHandwriteStrokes> strokes, List<StrokeAttributes> attrArray)
	{
		super(strokes, attrArray);
	}

	public	StringWithStrokes(CharSequence aString, List<StringAttributes> strAttrArray, List<IHandwriteStrokes> strokes, List<StrokeAttributes> strokeAttrArray)
	{
		super(aString, strAttrArray, strokes, strokeAttrArray);
	}
	
	public 	StringWithStrokes(ImmutableStringWithStrokes src)
	{
		super( src );
	}

	@Override
	public void fillAttributesForString(StringAttributes attr)
	{
		super.fillAttributesForString(attr);
	}

	// 文字列を追加 (属性については、直前の属性を使う)
	public void		appendString( CharSequence aString, ITextUndoManager undoManager, int arrayIndex )
	{
		// The buffer and attribute list are created lazily, so appending works on a segment that
		// has never held text.
		if( string == null )
			string = new StringBuilder();
		// oldLen is the index of the first appended character and becomes the start of the undo
		// range.
		int oldLen = string.length();
		string.append(aString);
		// Every new character gets the same attribute object as the last existing character, or
		// one fresh default when the list is empty; e.g. "ab" with [A,B] plus "cd" gives
		// [A,B,B,B].
		StringAttributes strAttr = null;
		if( stringAttributes == null)
			stringAttributes = new ArrayList<StringAttributes>();
		else if( stringAttributes.size() > 0 )
			strAttr = ListUtils.getLast(stringAttributes);
		if( strAttr == null )
			strAttr = new MutableStringAttributes();
		int len = aString.length();
		for(int ix = 0; ix < len; ix++)
			stringAttributes.add( strAttr );

		if( undoManager != null ) {
			// The undo range is inclusive: oldLen 2 and new length 4 make undo remove characters
			// 2..3.
			Map<String,Object> undoData = TextUndoDataCreator.createRemoveString( arrayIndex, oldLen, string.length()-1 );
			undoManager.addUndoData( undoData );
		}
	}

	// 文字列を追加 (指定された属性配列を利用)
	public void		appendString( CharSequence aString, List<StringAttributes> attrArray, ITextUndoManager undoManager, int arrayIndex )
	{
		// A null attribute list falls back to the variant above, which copies the last attribute.
		if( attrArray == null )
			appendString( aString, undoManager, arrayIndex );
		else {
			if( string == null )
				string = new StringBuilder();
			int oldLen = string.length();
			string.append(aString);
			if( stringAttributes == null )
				stringAttributes = new ArrayList<StringAttributes>();
			int len = aString.length();
			// attrArray must hold at least aString.length() entries, or get throws
			// IndexOutOfBoundsException; extra entries are ignored.
			for(int ix = 0; ix < len; ix++)
				stringAttributes.add( attrArray.get(ix) );

			if( undoManager != null ) {
				Map<String,Object> undoData = TextUndoDataCreator.createRemoveString( arrayIndex, oldLen, string.length()-1 );
				undoManager.addUndoData( undoData );
			}
		}
	}

	// index の位置に、文字列を挿入
	// 属性は、index の直前にある属性を使う (先頭なら新しい属性)
	public void		insertString( CharSequence aString, int index, ITextUndoManager undoManager, int arrayIndex )
	{
		if( string == null )
			string = new StringBuilder();
		// StringBuilder.insert throws if index is negative or past the current length.
		string.insert(index, aString);
		if( stringAttributes == null )
			stringAttributes = new ArrayList<StringAttributes>();
		StringAttributes strAttr = null;
		// The attributes have not shifted yet, so index-1 is still the character before the
		// insertion point; e.g. "abc" with [A,B,C] plus "x" at 2 uses B and gives [A,B,B,C].
		if( stringAttributes.size() != 0 && index > 0 )
			strAttr = stringAttributes.get(index-1);
		if( strAttr == null )
			strAttr = new MutableStringAttributes();
		int len = aString.length();
		for(int ix = 0; ix < len; ix++)
			stringAttributes.add( index + ix, strAttr );
		
		if( undoManager != null ) {
			// Undo removes exactly the inserted span index..index+len-1.
			Map<String,Object> undoData = TextUndoDataCreator.createRemoveString( arrayIndex, index, index+len-1 );
			undoManager.addUndoData( undoData );
		}
	}

	// index の位置に、文字列を挿入
	// 属性は、指定された属性配列を利用
	public void		insertString( CharSequence aString, List<StringAttributes> attrArray, int index, ITextUndoManager undoManager, int arrayIndex )
	{
		if( attrArray == null )
			insertString( aString, index, undoManager, arrayIndex );
		else {
			int len = aString.length();
			// An empty input changes nothing and records no undo.
			if( len > 0 ) {
				if( string == null )
					string = new StringBuilder();
				// On an empty buffer the text is appended, so index is ignored there.
				if( string.length() > 0 )
					string.insert(index, aString);
				else
					string.append(aString);
				if( stringAttributes == null )
					stringAttributes = new ArrayList<StringAttributes>();
				for(int ix = 0; ix < len; ix++) {
					// When attrArray is shorter than the text, each extra character gets its own
					// new default attribute object.
					StringAttributes defStrAttr = new MutableStringAttributes();
					StringAttributes strAttr;
					if( attrArray.size() <= ix )
						strAttr = defStrAttr;
					else
						strAttr = attrArray.get(ix);
					// With an empty list, add(index+ix, …) would throw for any index above 0, so
					// the attribute is appended instead.
					if( stringAttributes.size() > 0 )
						stringAttributes.add( index + ix, strAttr );
					else
						stringAttributes.add( strAttr );
				}
				if( undoManager != null ) {
					Map<String,Object> undoData = TextUndoDataCreator.createRemoveString( arrayIndex, index, index+len-1 );
					undoManager.addUndoData( undoData );
				}
			}
		}
	}

	// 文字列と属性配列から、指定範囲を削除
	public void		removeStringAndAttributesInRange( Range range )
	{
		// Records no undo and removes the same range from both lists, which keeps them aligned.
		StringUtils.delete(string, range);
		ListUtils.removeRange( stringAttributes, range );
	}
	
	// IHandwriteStrokes の配列を追加
	public void		insertStrokes( List<IHandwriteStrokes> strokesArray, List<StrokeAttributes> attrArray, int index )
	{
		// 文字列が空文字の場合を考慮してここに入れている。
		if( string != null && string.length()==0 ) {
			// An empty but non-null buffer is set to null along with its attributes before strokes
			// are added; a non-empty string stays.
			string = null;
			stringAttributes = null;
		}
		
		int len = strokesArray.size();
		if( strokes == null )
			strokes = new ArrayList<IHandwriteStrokes>(len);
		// Stroke groups go in at index; the attributes below go in at the same index to stay
		// aligned.
		ListUtils.add( strokes, index, strokesArray );
		if( strokeAttributes == null )
			strokeAttributes = new ArrayList<StrokeAttributes>(len);
		if( attrArray == null ) {
			// With no attributes given, all inserted groups share one default StrokeAttributes
			// object.
			StrokeAttributes attr = new StrokeAttributes();
			for(int ix = 0; ix < len; ix++)
				strokeAttributes.add( index+ix, attr );
		} else {
			// The assert runs only when assertions are enabled; unequal lengths would break
			// stroke/attribute alignment.
			assert(strokesArray.size() == attrArray.size()); // 配列長が違うと問題
			ListUtils.add( strokeAttributes, index, attrArray );
		}
	}

	// IHandwriteStrokes と、その属性配列から、指定範囲を削除
	public void		removeStrokesAndAttributesInRange( Range range )
	{
		// Records no undo; strokes and attributes shift together.
		ListUtils.removeRange( strokes, range );
		ListUtils.removeRange( strokeAttributes, range );
	}

	// 指定位置から指定サイズを削除
	public void		deleteInRange( Range range, ITextUndoManager undoManager, int arrayIndex )
	{
		// An empty or negative range returns before any undo data is made.
		if( range.length <= 0 )
			return;
		// Only the side being rendered loses the range; the other side is then cleared completely,
		// with its own undo entry.
		if( !isRenderStrokes() ) {
			if( string != null ) {
				// The range is clipped to the string end, and this changes the caller's Range
				// object; e.g. length 5 and range (3,4) become (3,2).
				if( range.location + range.length > string.length() )
					range.length = string.length() - range.location;
				// Unlike the other editors this needs a non-null undoManager; the deleted text and
				// attributes are saved before removal so undo can reinsert them.
				Map<String,Object> undoData = TextUndoDataCreator.createInsertString( arrayIndex, range.location, StringUtils.substring(string, range), ListUtils.getRange(stringAttributes, range) );
				undoManager.addUndoData( undoData );
				StringUtils.delete(string, range);
				ListUtils.removeRange( stringAttributes, range );
				clearStrokes( undoManager, arrayIndex );
			}
		} else {
			// The stroke path does no clipping, so the range must lie within the stroke list.
			Map<String,Object> undoData = TextUndoDataCreator.createInsertStrokes( arrayIndex, range.location, ListUtils.getRange(strokes, range), ListUtils.getRange(strokeAttributes, range) );
			undoManager.addUndoData( undoData );
			ListUtils.removeRange( strokes, range );
			ListUtils.removeRange( strokeAttributes, range );
			clearStrings( undoManager, arrayIndex );
		}
	}

	// 文字列の最後に改行文字があった場合、TextModel.UNICODE_NEW_LINE_CHAR に置き換える
	public boolean	replaceNewLineCodeAtEnd()
	{
		boolean proceeded = false;
		
		// 末尾に改行コードがあったら
		if( this.stringEndWithNewLineChar() ) {
			// Only the final character is replaced; earlier newline characters are not changed.
			string.setCharAt( string.length()-1, TextModel.UNICODE_NEW_LINE_CHAR );
			proceeded = true;
		}
		
		return proceeded;
	}
	
	// 文字列の描画時に、文字列ではなくストロークを利用するかどうかを設定する
	public void		setRenderStrokes( boolean inRenderStrokes )
	{
		// Later deleteInRange and expandOrReduceFontSize calls use this flag to choose between
		// strokes and text.
		renderStrokes = inRenderStrokes;
	}

	// 文字属性を色々変える
	// 入れ替えるプロパティ群はフラグで決める
	public void putStringAttributes( StringAttributes stringAttributes, Range range, EnumSet<Attributes.PropertyFlag> owFlag, ITextUndoManager undoManager, int arrayIndex )
	{
		// A missing string or a range past its end returns silently, with no undo entry.
		if( string == null || range.location + range.length > string.length() )
			return;

		// アンドゥデータ作成
		if( undoManager != null ) {
			// Undo gets the old attributes; the list of new ones is built only when FontSize is
			// being overwritten, otherwise null is passed.
			List<StringAttributes> stringAttrs = getStringAttributesWithRange( range );
			List<StringAttributes> stringAttrsNew = null;
			if( owFlag.contains(Attributes.PropertyFlag.FontSize) ) {
				stringAttrsNew = new ArrayList<StringAttributes>();
				for( StringAttributes oldAttr : stringAttrs ) {
					MutableStringAttributes newAttr = new MutableStringAttributes(oldAttr);
					newAttr.setFontSize( stringAttributes.getFontSize() );
					stringAttrsNew.add( newAttr );
				}
			}
			Map<String, Object> undoData = TextUndoDataCreator.createOverwriteStringAttributes(arrayIndex, range.location, stringAttrs, stringAttrsNew, owFlag);
			undoManager.addUndoData(undoData);
		}

		MutableStringAttributes prevNewAttr = null;
		// The parameter hides the field, so this.stringAttributes is the per-character list; each
		// entry becomes a copy of the old attribute with the flagged properties overwritten.
		for( int ix = range.location; ix < range.location+range.length; ix++ ) {
			StringAttributes oldAttr = this.stringAttributes.get(ix);
			MutableStringAttributes newAttr =  new MutableStringAttributes(oldAttr);
			newAttr.overwriteOtherAttributes( stringAttributes, owFlag );
			// Neighbours with equal results share one instance; e.g. three characters that all
			// become equal end up pointing to one object.
			if( prevNewAttr != null && newAttr.equals( prevNewAttr ) )	// 前の属性結果と一緒なら、同じインスタンスを共有する
				newAttr = prevNewAttr;
			this.stringAttributes.set(ix, newAttr);
			if( prevNewAttr != newAttr )
				prevNewAttr = newAttr;
		}
	}

	// 文字属性を色々変える
	// 入れ替えるプロパティ群はフラグで決める
	// 基本は putStringAttributes と同じ
	public void putStrokeAttributes( StrokeAttributes strokeAttributes, Range range, EnumSet<Attributes.PropertyFlag> owFlag, ITextUndoManager undoManager, int arrayIndex )
	{
		// Bounds are checked against the stroke count, and strokeAttributes is assumed to be the
		// same length.
		if( strokes == null || range.location + range.length > strokes.size() )
			return;
		
		// アンドゥデータ作成
		if( undoManager != null ) {
			List<StrokeAttributes> strokesAttrs = getStrokeAttributesWithRange( range );
			List<StrokeAttributes> strokesAttrsNew = null;

			if( owFlag.contains(Attributes.PropertyFlag.FontSize) ) {
				strokesAttrsNew = new ArrayList<StrokeAttributes>();
				for( StrokeAttributes oldAttr : strokesAttrs ) {
					MutableStrokeAttributes newAttr = new MutableStrokeAttributes(oldAttr);
					newAttr.setFontSize( strokeAttributes.getFontSize() );
					strokesAttrsNew.add( newAttr );
				}
			}
			Map<String, Object> undoData = TextUndoDataCreator.createOverwriteStrokesAttributes(arrayIndex, range.location, strokesAttrs, strokesAttrsNew, owFlag);
			undoManager.addUndoData(undoData);
		}

		MutableStrokeAttributes prevNewAttr = null;
		for( int ix = range.location; ix < range.location+range.length; ix++ ) {
			StrokeAttributes oldAttr = this.strokeAttributes.get(ix);
			MutableStrokeAttributes newAttr =  new MutableStrokeAttributes(oldAttr);
			// Only properties named in owFlag are taken from the argument; the rest stay as in the
			// old attribute.
			newAttr.overwriteOtherAttributes( strokeAttributes, owFlag );
			if( prevNewAttr != null && newAttr.equals( prevNewAttr ) )	// 前の属性結果と一緒なら、同じインスタンスを共有する
				newAttr = prevNewAttr;
			this.strokeAttributes.set(ix, newAttr);
			if( prevNewAttr != newAttr )
				prevNewAttr = newAttr;
		}
	}
	
	// 指定範囲のフォントサイズを sizeDelta だけ増減する
	public void expandOrReduceFontSize( float sizeDelta, Range range )
	{
		// 文字列の描画ではなくストロークで描画する場合とそうでない場合で処理が異なる。
		if( isRenderStrokes() ) {
			// No bounds check and no undo here; the size is just shifted, e.g. 12 with delta -2
			// gives 10, with no clamping.
			MutableStrokeAttributes prevNewAttr = null;
			for( int ix = range.location; ix < range.location+range.length; ix++ ) {
				StrokeAttributes oldAttr = this.strokeAttributes.get(ix);
				MutableStrokeAttributes newAttr =  new MutableStrokeAttributes(oldAttr);
				newAttr.setFontSize( newAttr.getFontSize()+sizeDelta );
				if( prevNewAttr != null && newAttr.equals( prevNewAttr ) ) // 前の属性結果と一緒なら、同じインスタンスを共有する
					newAttr = prevNewAttr;
				this.strokeAttributes.set(ix, newAttr);
				if( prevNewAttr != newAttr )
					prevNewAttr = newAttr;
			}			
		} else {
			// The text path works the same way on per-character attributes, sharing equal
			// neighbours.
			MutableStringAttributes prevNewAttr = null;
			for( int ix = range.location; ix < range.location+range.length; ix++ ) {
				StringAttributes oldAttr = this.stringAttributes.get(ix);
				MutableStringAttributes newAttr =  new MutableStringAttributes(oldAttr);
				newAttr.setFontSize( newAttr.getFontSize()+sizeDelta );
				if( prevNewAttr != null && newAttr.equals( prevNewAttr ) ) // 前の属性結果と一緒なら、同じインスタンスを共有する
					newAttr = prevNewAttr;
				this.stringAttributes.set(ix, newAttr);
				if( prevNewAttr != newAttr )
					prevNewAttr = newAttr;
			}
		}
	}

	// 指定範囲のストロークに、フラグで指定されたスタイルを適用する。
	public void putStrokeStyle( IStrokeStyle strokeStyle, IStrokePenInfo penInfo, Range range, EnumSet<StrokeStyleOverwriteFlag> owFlag, ITextUndoManager undoManager, int arrayIndex )
	{
		if( strokes == null || range.location + range.length > strokes.size() )
			return;

		// アンドゥデータ用オリジナルストロークス
		if( undoManager != null ) {
			// The affected groups and their start position go into undo before their styles
			// change.
			Map<String, Object> undoData = TextUndoDataCreator.createReplaceStrokesStyle( ListUtils.getRange(strokes, range), new TextPosition(arrayIndex, range.location) );
			undoManager.addUndoData(undoData);
		}

		for( int ix = range.location; ix < range.location+range.length; ix++ ) {
			// The local name hides the field; applyStyle changes each group in place.
			IHandwriteStrokes strokes = this.strokes.get(ix);
			strokes.applyStyle( strokeStyle, owFlag );
		}
	}
	
	// 指定範囲のストロークに、フラグで指定されたスタイルを適用する。
	// 色やインクを変更した場合は、インク残量を減らす。
	public void applyStrokeStyle( IStrokeStyle strokeStyle, IStrokePenInfo penInfo, Range range, EnumSet<StrokeStyleOverwriteFlag> owFlag, ITextUndoManager undoManager, int arrayIndex )
	{
		if( strokes == null || range.location + range.length > strokes.size() )
			return;

		if( undoManager != null ) {
			// Unlike putStrokeStyle, the undo entry also holds owFlag.
			Map<String, Object> undoData = TextUndoDataCreator.createOverwriteStrokesStyle( owFlag, ListUtils.getRange(strokes, range), new TextPosition(arrayIndex, range.location) );
			undoManager.addUndoData(undoData);
		}

		for( int ix = range.location; ix < range.location+range.length; ix++ ) {
			IHandwriteStrokes strokes = this.strokes.get(ix);
			strokes.applyStyle( strokeStyle, owFlag );
			
			// Without pen info the style is still applied, but no ink is deducted.
			if( penInfo == null )
				continue;

			// Ink is deducted only when color, alpha or ink changes; other flags change the style
			// for free.
			if( owFlag.contains( StrokeStyleOverwriteFlag.LINE_COLOR_RGB )
			  ||owFlag.contains( StrokeStyleOverwriteFlag.LINE_COLOR_A ) 
			  ||owFlag.contains( StrokeStyleOverwriteFlag.INK ) ) {
				reduceInkInStrokes(penInfo, strokes);
			}
		}
	}

	// 文字列のストロークを置き換える
	public void	replaceStrokes(List<IHandwriteStrokes> strokes, Range range)
	{
		// Overwrites entries from range.location for as many groups as the list holds, whatever
		// range.length is; attributes are not touched and no undo is recorded.
		for(int ni=0; ni<strokes.size(); ni++) {
			this.strokes.set(range.location + ni, strokes.get(ni));
		}
	}
	
	public void	setParagraphStyle( MutableParagraphStyle inParagraphStyle )
	{
		// The style object is stored by reference, and split segments share it.
		paragraphStyle = inParagraphStyle;
	}

	// 指定位置で分割
	public StringWithStrokes	splitAtOffset( int offset, ITextUndoManager undoManager, int arrayIndex )
	{
		// string must be non-null; e.g. "hello" split at 2 keeps "he" and hands "llo" with its
		// attributes to the new segment.
		Range range = new Range( offset, string.length()-offset );
		String otherStr = string.substring(offset);
		string.delete(offset, string.length());
		// 属性
		List<StringAttributes> otherAttr = ListUtils.getRange(stringAttributes, range);
		ListUtils.removeRange( stringAttributes, range );

		// アンドゥデータ
		if( undoManager != null ) {
			// Undo reinserts the tail at offset, which rejoins the segment.
			Map<String,Object> undoData = TextUndoDataCreator.createInsertString( arrayIndex, range.location, otherStr, otherAttr );
			undoManager.addUndoData( undoData );
		}

		// The new segment gets the same attribute instances that were removed from this one.
		StringWithStrokes retStringWs = new StringWithStrokes( otherStr, otherAttr );

		// 段落スタイル
		retStringWs.setParagraphStyle(paragraphStyle);
		
		// 文字列を取り出したので、ストロークは削除する
		if( retStringWs.getLength() > 0 && hasStrokes() )
			clearStrokes( undoManager, arrayIndex );
		
		return retStringWs;
	}

	// 指定位置でストロークを分割
	public StringWithStrokes	splitStrokesAtOffset( int offset, ITextUndoManager undoManager, int arrayIndex )
	{
		// Returns null when offset is at or past the stroke count; strokes must be non-null.
		StringWithStrokes retStringWs = null;
		
		// ストロークと文字列は基本的にどちらかしかもたない
		if( strokes.size() > offset ) {
			// 文字列を持っているので、文字列は削除する
			if( hasString() )
				clearStrings( undoManager, arrayIndex );

			// The stroke tail and its attributes use the same range, so both lists stay aligned.
			Range range = new Range( offset, strokes.size()-offset );
			List<IHandwriteStrokes> subArray = ListUtils.getRange(strokes,  range);
			ListUtils.removeRange( strokes, range);

			List<StrokeAttributes> otherAttr = ListUtils.getRange( strokeAttributes, range );
			ListUtils.removeRange( strokeAttributes, range );

			// アンドゥデータ
			if( undoManager != null ) {
				// Undo reinserts the tail groups and attributes at offset.
				Map<String,Object> undoData = TextUndoDataCreator.createInsertStrokes( arrayIndex, range.location, subArray, otherAttr );
				undoManager.addUndoData( undoData );
			}
			
			retStringWs = new StringWithStrokes( subArray, otherAttr );
		}
		
		return retStringWs;
	}

	// ストローク関連をクリア
	public void	clearStrokes(ITextUndoManager undoManager, int arrayIndex)
	{
		// The undo entry is made before strokes is set to null, while the list is still there to
		// record.
		if( strokes != null ) {
			// アンドゥデータ
			if( undoManager != null ) {
				Map<String,Object> undoData = TextUndoDataCreator.createInsertStrokes( arrayIndex, 0, strokes, strokeAttributes );
				undoManager.addUndoData( undoData );
			}
			strokes = null;
		}
		// The attribute list is emptied but kept as an object, while the stroke list becomes null.
		if( strokeAttributes != null )
			strokeAttributes.clear();
	}

	// 文字列関連をクリア
	public void	clearStrings(ITextUndoManager undoManager, int arrayIndex)
	{
		// An empty buffer records no undo; the buffer is truncated to length 0, not set to null.
		if( string != null && string.length() > 0 ) {
			// アンドゥデータ
			if( undoManager != null ) {
				Map<String,Object> undoData = TextUndoDataCreator.createInsertString( arrayIndex, 0, string, stringAttributes );
				undoManager.addUndoData( undoData );
			}
			string.setLength(0);
		}
		if( stringAttributes != null )
			stringAttributes.clear();
	}

	// ------------------------------------------------------------------------------
	// レイアウト計算関連
	
	// 参照されている TextLine を保持する (文字列中の位置も保持する)
	public void	clearLineRefArray()
	{
		// The two lists run in parallel, so they are always cleared together.
		lineRefArray.clear();
		_lineRefTextPositionArray.clear();
	}
	
	public void	appendLineRef( TextLine lineRef, TextPosition textPos )
	{
		// Entry i of each list belongs to the same line reference, so both are appended together.
		lineRefArray.add( lineRef );
		_lineRefTextPositionArray.add( textPos );
	}

	public void	setHotSpotRanges( List<Range> hotSpotRanges )
	{
		// The list is stored by reference.
		this.hotSpotRanges = hotSpotRanges;
	}

	// ストロークの点数分だけ、ペンのインク残量を減らす
	private void reduceInkInStrokes(IStrokePenInfo penInfo, IHandwriteStrokes strokes)
	{
		// The settings object is looked up by key and cast; it must be an NtSystemInkSettings or
		// the cast throws.
		NtSystemInkSettings settings = 
			(NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");

		for (IHandwriteStroke stroke : strokes)
		{
			// Ink is deducted stroke by stroke by point count; strokes with 10 and 15 points cause
			// two reductions, of 10 and 15.
			int count = stroke.getCountOfPoints();
			String inkId = penInfo.getInkID();
			// A null or empty ink ID skips the deduction.
			if (inkId!=null && inkId.length()>0 ) {
				settings.reduceQuantity(count, inkId);
			}
		}
	}
	
}
