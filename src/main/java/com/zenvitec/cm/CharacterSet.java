/*
 * Represents a set of characters as half-open numeric ranges plus a hash set of single characters,
 * tested through characterIsMember. Predefined sets for whitespace, newlines, line breaks and the
 * two kinsoku lists are each built on first request and then cached in a static field. Combined
 * sets come from formUnion, which copies another set's ranges and characters into this one.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.HashSet;

public class CharacterSet
{
    private ArrayList<Range> rangeList = new ArrayList<Range>();
    private HashSet<Character> charSet = new HashSet<Character>();
    
    public CharacterSet() {
    }
    
    public CharacterSet(String src) {
    	this();
        // Adds every char of src, and repeated characters collapse into one member.
        for (int ni = 0; ni < src.length(); ni++) {
            charSet.add(src.charAt(ni));
        }
    }
    
    
    public boolean characterIsMember(int ch) {
        for (Range range: rangeList) {
            // Ranges are half-open: Range(0x0a, 4) matches 0x0a through 0x0d but not 0x0e.
            if (range.location <= ch && ch < range.location + range.length) {
                return true;
            }
            
        }
        // A code point that no range covers falls back to the single-character set.
        return charSet.contains(new Character((char)ch));
    }
    
    public void formUnion(CharacterSet charSet) {
        // Appends rather than merges, so overlapping ranges may repeat, but membership results do
        // not change.
        this.rangeList.addAll(charSet.rangeList);
        this.charSet.addAll(charSet.charSet);
    }
    
    
    private static CharacterSet newlineCharacterSet;
    
    public static CharacterSet newlineCharacterSet() {
        if (newlineCharacterSet == null) {
            CharacterSet charSet = new CharacterSet();
            charSet.rangeList.add(new Range(0x0a, 4)); // 0x0a..0x0d newlines
            charSet.charSet.add((char)0x85); // NEXT LINE (NEL)
            charSet.charSet.add((char)0x2028); // LINE SEPARATOR
            charSet.charSet.add((char)0x2029); // PARAGRAPH SEPARATOR
            newlineCharacterSet = charSet;
        }
        
        return newlineCharacterSet;
    }
    
    
    private static CharacterSet whitespaceCharacterSet;
    public static CharacterSet whitespaceCharacterSet() {
        if (whitespaceCharacterSet == null) {
            CharacterSet charSet = new CharacterSet();
            charSet.charSet.add(' '); // space
            charSet.charSet.add('\t'); // tab
            whitespaceCharacterSet = charSet;
        }
        
        return whitespaceCharacterSet;
    }
    
    private static CharacterSet _whitespaceAndNewlineCharSet;
    public static CharacterSet whitespaceAndNewlineCharacterSet() {
        if (_whitespaceAndNewlineCharSet == null) {
            CharacterSet charSet = new CharacterSet();
            // Built from the two other cached sets, which are created here if nobody has requested
            // them yet.
            charSet.formUnion(whitespaceCharacterSet());
            charSet.formUnion(newlineCharacterSet());
            _whitespaceAndNewlineCharSet = charSet;
        }
        
        return _whitespaceAndNewlineCharSet;
    }
    
    
    private static CharacterSet lineBreakCharacterSet;
    public static CharacterSet lineBreakCharacterSet() {
    	if (lineBreakCharacterSet == null) {
    		CharacterSet charSet = new CharacterSet();
    		lineBreakCharacterSet = charSet;
    		
    		// Covers 0x1100 up to 0x1100 + 0xef00 = 0x10000 exclusive, which is every char value
    		// from 0x1100 to 0xFFFF.
    		charSet.rangeList.add(new Range(0x1100, 0xef00));
    		
    		charSet.formUnion(whitespaceCharacterSet());
            charSet.charSet.add('-');
    	}
    	return lineBreakCharacterSet;
    }
    
    
    
    
    
    private static CharacterSet kinsokuAtBeginCharacterSet;
    public static CharacterSet kinsokuAtBeginCharacterSet() {
    	if (kinsokuAtBeginCharacterSet == null) {
    		// Each char of the literal becomes one member, and the set has no ranges.
    		kinsokuAtBeginCharacterSet = new CharacterSet("、。，．？！）〕］｝〉》」』】、。,.?!)]}」゛゜");
    	}
    	return kinsokuAtBeginCharacterSet;
    }
    
    private static CharacterSet kinsokuAtEndCharacterSet;	
    public static CharacterSet kinsokuAtEndCharacterSet() {
    	if (kinsokuAtEndCharacterSet == null) {
    		kinsokuAtEndCharacterSet = new CharacterSet("（〔［｛〈《「『【([{「");
    	}
    	return kinsokuAtEndCharacterSet;
    }
}
