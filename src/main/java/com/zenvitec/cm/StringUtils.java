/*
 * Works on CharSequence text in Range windows (location plus length) and steps by visible
 * characters instead of UTF-16 units. A low surrogate or U+20E3 (combining enclosing keycap)
 * counts as a following code joined to the char before it, so counting, moving and measuring treat
 * a surrogate pair or a base plus keycap as one step.
 */
package com.zenvitec.cm;

public class StringUtils {

	public static int indexOfCharacterSet(CharSequence src, CharacterSet charSet)
	{
		return indexOfCharacterSet(src, charSet, new Range(0, src.length()));
	}

	public static int indexOfCharacterSet(CharSequence src, CharacterSet charSet, Range range)
	{
		// Returns the first absolute index in the window whose char is in the set, or -1.
		for (int index=range.location; index<range.location+range.length; index++) {
			if (charSet.characterIsMember(src.charAt(index))) return index;
		}
		return -1;
	}

	public static void delete(StringBuilder src, Range range)
	{
		src.delete(range.location, range.location+range.length);
	}

	public static CharSequence substring(CharSequence string, Range range)
	{
		return string.subSequence(range.location, range.location+range.length);
	}

	public static boolean regionMatches(CharSequence src, boolean ignoreCase, int thisStart, CharSequence substring, int start, int length)
	{
		if (src instanceof String) {
			return ((String)src).regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
		} else {
			// Returns false instead of throwing when the region would run past the end of src.
			if (src == null || thisStart < 0 || src.length() < thisStart + length) return false;
			// the extracted region already starts at thisStart
			return src.subSequence(thisStart, thisStart+length).toString().regionMatches(ignoreCase, 0, substring.toString(), start, length);
		}
	}

	public static boolean isFollowigCodeAtIndex(CharSequence src, int index)
	{
		return Character.isLowSurrogate(src.charAt(index)) || ('\u20e3' == src.charAt(index));
	}

	public static boolean isSurrogateAtIndex(CharSequence src, int index)
	{
		char c = src.charAt(index);
		return (0xd800 <= c && c <= 0xdfff);
	}

	public static int lengthUCS4(CharSequence src)
	{
		int lengthUCS4 = 0;
		int length = src.length();

		for(int i = 0; i < length; i++) {
			// A high surrogate or a following next char consumes two units: a, a surrogate pair
			// and b count as 3.
			if(Character.isHighSurrogate(src.charAt(i)) || ((i+1) < length && isFollowigCodeAtIndex(src, i+1))) i++;
			lengthUCS4++;
		}

		return lengthUCS4;
	}

	public static int maxIndex(CharSequence src)
	{
		int max = 0;

		if(src.length() > 0) {
			max = src.length() - 1;
			if(isFollowigCodeAtIndex(src, max)) max--;
		}

		return max;
	}

	public static int indexFrom(CharSequence src, int index, int offset)
	{
		int retIndex = index;
		int movedOffset = 0;
		int length = src.length();

		// Each step moves one unit and skips a following code; with a, a surrogate pair and b,
		// index 0 and offset 2 lands on 3, and from 3 offset -1 lands back on 1; steps stop at 0
		// and length-1.
		if(offset > 0) {
			for(; (retIndex+1 < length) && (movedOffset < offset); movedOffset+=1) {
				retIndex++;
				if(isFollowigCodeAtIndex(src, retIndex)) retIndex++;
			}
		} else {
			for(; (retIndex > 0) && (movedOffset > offset); movedOffset-=1) {
				retIndex--;
				if((retIndex < index && retIndex != 0) && isFollowigCodeAtIndex(src, retIndex)) retIndex--;
			}
		}

		return retIndex;
	}

	public static int offsetFromIndexToIndex(CharSequence src, int fromIndex, int toIndex)
	{
		int retOffset = 0;
		int direction = 1;
		int length = src.length();

		// A toIndex on a following code is moved to its base char; the swap lets the loop count
		// forward, so the same string gives 2 from 0 to 3 and -2 from 3 to 0.
		if(length > toIndex && isFollowigCodeAtIndex(src, toIndex) && toIndex > 0) toIndex--;

		if(fromIndex > toIndex) {
			int tmp = fromIndex; 
			fromIndex = toIndex; 
			toIndex = tmp;
			direction = -1;
		}

		for(int i=fromIndex; i < toIndex && i < length; i++) {
			retOffset += 1;
			if( Character.isHighSurrogate(src.charAt(i)) 
					|| ((i+1) < length && isFollowigCodeAtIndex(src, i+1))
			) 
				i++;
		}

		return retOffset * direction;
	}

	public static StringBuilder stringFromCharacters(char sourceChar, int count){
		StringBuilder string = new StringBuilder();

		for(int i=0; i<count; i++){
			string.append(sourceChar);
		}
		return string;
	}

	public static boolean isVariationSelector(int cp) {
		return (0x180B <= cp && cp <= 0x180D) || (0xFE00 <= cp && cp <= 0xFE0F) || (0xE0100 <= cp && cp <= 0xE01EF);
	}

}
