/*
 * Finds text ranges in a StringWithStrokesArray, either those reported by HotSpotChecker or those
 * the Android spell checker flags as likely typos, and turns them into per-element ranges or
 * on-screen rectangles. Elements that render strokes are skipped, and consecutive text elements
 * are joined into one run that ends at an element ending with a newline, or just before an element
 * with no string. Offsets found in a joined run are mapped back to TextPositions (element index,
 * offset inside that element) relative to the run's first element. Spell-check results arrive
 * later in a session listener, which reads the run's first index from a MutableInt set before the
 * request is sent.
 */
package com.zenvitec.un.text.hotspot;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;

import java.util.ArrayList;
import java.util.List;

public class HotSpotUtil
{
    /**
     * Returns one HotSpotLocation per HotSpotChecker match, with inclusive start and end
     * positions, or null rather than an empty list when nothing matches.
     */
    public static List<HotSpotLocation> collectHotSpots(StringWithStrokesArray stringWsArray)
    {
        List<HotSpotLocation> hotSpotLocationArray = new ArrayList<HotSpotLocation>();
        int swsMax = stringWsArray.getCount();

        for (int isws = 0; isws < swsMax; ++isws)
        {
            ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(isws);
            // Stroke-rendering elements hold no searchable text, so they never start or join a
            // run.
            if (!stringWs.isRenderStrokes())
            {
                MutableInt endIndex = new MutableInt(isws);
                CharSequence stringForHotspotCheck;
                // An element that has no string or already ends with a newline is checked alone,
                // and endIndex stays at isws.
                if (stringWs.hasString() == false || stringWs.stringEndWithNewLineChar())
                {
                    stringForHotspotCheck = stringWs.getCharSequence();
                }
                else
                {
                    // Joins this element with the ones after it and moves endIndex to the last
                    // element joined.
                    stringForHotspotCheck = stringForHotspotCheck(stringWsArray, endIndex);
                }

                HotSpotChecker checker = new HotSpotChecker(false, stringForHotspotCheck, Integer.MAX_VALUE);
                Mutable<Range> hotspot = new Mutable<Range>();
                Mutable<Range> quote = new Mutable<Range>();
                while (checker.getNext(hotspot, quote))
                {
                    Range hotspot_ = hotspot.getValue();
                    // Match offsets count from the start of the joined run, so they are resolved
                    // from isws; the end uses location + length - 1 to get the last character,
                    // e.g. location 4 and length 3 end at offset 6.
                    TextPosition start = textPositionFromTextOffset(hotspot_.location, isws, stringWsArray);
                    TextPosition end = textPositionFromTextOffset(hotspot_.location + hotspot_.length - 1, isws, stringWsArray);
                    TextRange hotSpotRange = new TextRange(start, end);
                    hotSpotLocationArray.add(new HotSpotLocation(hotSpotRange));
                }

                // Jumps to the run's last element; the loop's ++isws then starts at the first
                // element after the run, so no element is checked twice.
                isws = endIndex.getValue();
            }
        }

        if (hotSpotLocationArray.size() == 0)
            hotSpotLocationArray = null;

        return hotSpotLocationArray;
    }

    /**
     * Spell-checks only the run that contains positionEdited and hands the typo locations, each
     * with at most one suggestion, to onCompletedAction. The callback gets a list that may be
     * empty, and it is never called when no session can be created or the run's string is null.
     */
    @SuppressLint("NewApi")
    public static void spellCheck(final StringWithStrokesArray stringWsArray, TextPosition positionEdited, final IAction1<List<HotSpotLocation>> onCompletedAction)
    {
        // A mutable holder is needed because the anonymous listener can only capture effectively
        // final locals, while the run start is known only after the scan below.
        final MutableInt isws2 = new MutableInt();
        SpellCheckerSession.SpellCheckerSessionListener scsl =
                new android.view.textservice.SpellCheckerSession.SpellCheckerSessionListener()
                {
                    @Override
                    public void onGetSuggestions(SuggestionsInfo[] results)
                    {
                    }
                    @Override
                    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results)
                    {
                        List<HotSpotLocation> hotSpotLocationArray = new ArrayList<HotSpotLocation>();
                        int isws = isws2.getValue();
                        // Only the first sentence result is read, matching the single TextInfo
                        // sent in each request.
                        if (results != null  && results.length > 0)
                        {
                            SentenceSuggestionsInfo ssInfo = results[0];
                            if (ssInfo != null)
                            {
                                int siCount = ssInfo.getSuggestionsCount();
                                for (int id = 0; id < siCount; id++)
                                {
                                    SuggestionsInfo sInfo = ssInfo.getSuggestionsInfoAt(id);
                                    // Suggestions without the looks-like-typo flag are ignored, so
                                    // words the checker accepts produce no location.
                                    if ((sInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0)
                                    {
                                        // The spell checker's offsets count from the start of the
                                        // string sent, which begins at element isws.
                                        TextPosition start = textPositionFromTextOffset(ssInfo.getOffsetAt(id), isws, stringWsArray);
                                        TextPosition end = textPositionFromTextOffset(ssInfo.getOffsetAt(id) + ssInfo.getLengthAt(id) - 1, isws, stringWsArray);
                                        TextRange hotSpotRange = new TextRange(start, end);
                                        HotSpotLocationForSpellCheck hotspotLoc = new HotSpotLocationForSpellCheck(hotSpotRange);
                                        hotspotLoc.suggestions = new ArrayList<String>();

                                        int sCount = sInfo.getSuggestionsCount();
                                        for (int ni = 0; ni < sCount; ++ni)
                                        {
                                            hotspotLoc.suggestions.add(sInfo.getSuggestionAt(ni));
                                        }
                                        hotSpotLocationArray.add(hotspotLoc);
                                    }
                                }
                            }
                        }

                        // Called once per delivered result, with an empty list when no typo was
                        // reported.
                        onCompletedAction.perform(hotSpotLocationArray);
                    }
                };

        // When no session is available the method returns without requesting anything.
        SpellCheckerSession session = UnTextUnit.newSpellCheckerSession(scsl);
        if (session != null)
        {
            int swsMax = stringWsArray.getCount();
            for (int isws = 0; isws < swsMax; ++isws)
            {
                ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(isws);
                if (!stringWs.isRenderStrokes())
                {
                    MutableInt endIndex = new MutableInt(isws);
                    CharSequence stringForHotspotCheck;
                    if (stringWs.hasString() == false || stringWs.stringEndWithNewLineChar())
                    {
                        stringForHotspotCheck = stringWs.getString();
                    }
                    else
                    {
                        stringForHotspotCheck = stringForHotspotCheck(stringWsArray, endIndex);
                    }

                    // The scan groups elements exactly as collectHotSpots does; the first run
                    // whose index span covers the edited element is the one sent.
                    if ((isws <= positionEdited.swsaOffset) && (positionEdited.swsaOffset <= endIndex.getValue()))
                    {
                        if (stringForHotspotCheck != null)
                        {
                            // Must be set before the request so the listener resolves offsets
                            // against this run.
                            isws2.setValue(isws);
                            // The final argument limits each flagged word to one suggestion.
                            session.getSentenceSuggestions(new TextInfo[]{
                                    new TextInfo(stringForHotspotCheck.toString())}, 1);
                        }
                        // Only one run is checked; later runs are not scanned.
                        break;
                    }

                    // Same skip to the end of the run as in collectHotSpots.
                    isws = endIndex.getValue();
                }
            }
        }
    }

    /**
     * Asks the spell checker about the sentence around range and reports the typo whose span
     * exactly equals range, with up to five suggestions, or null when none matches or results are
     * empty.
     */
    @SuppressLint("NewApi")
    public static void suggestions(StringWithStrokesArray stringWsArray, TextRange range, final IAction1<HotSpotLocationForSpellCheck> onCompletedAction)
    {
        // Holders filled after the request string is built and read later by the listener.
        final MutableInt wordStart2 = new MutableInt();
        final MutableInt wordEnd2 = new MutableInt();
        final MutableInt isws2 = new MutableInt();
        SpellCheckerSession.SpellCheckerSessionListener scsl =
                new android.view.textservice.SpellCheckerSession.SpellCheckerSessionListener()
                {
                    @Override
                    public void onGetSuggestions(SuggestionsInfo[] results)
                    {
                    }
                    @Override
                    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results)
                    {
                        // Stays null unless a typo exactly covers the requested word.
                        HotSpotLocationForSpellCheck hotspotLoc = null;
                        if (results != null  && results.length > 0)
                        {
                            int wordStart = wordStart2.getValue();
                            int wordEnd = wordEnd2.getValue();
                            int isws = isws2.getValue();
                            SentenceSuggestionsInfo ssInfo = results[0];

                            int siCount = ssInfo.getSuggestionsCount();
                            for (int id = 0; id < siCount; id++)
                            {
                                SuggestionsInfo sInfo = ssInfo.getSuggestionsInfoAt(id);
                                if ((sInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0)
                                {
                                    int spellErrStartIndex = ssInfo.getOffsetAt(id);
                                    int spellErrErrorLength = ssInfo.getLengthAt(id);
                                    // The typo must start at wordStart and its last character must
                                    // be wordEnd; e.g. wordStart 6, wordEnd 9 matches only offset
                                    // 6 with length 4, so a typo covering part of the word is
                                    // skipped.
                                    if (spellErrStartIndex == wordStart && wordEnd == spellErrStartIndex + spellErrErrorLength - 1)
                                    {
                                        TextPosition start = textPositionFromTextOffset(spellErrStartIndex, isws, stringWsArray);
                                        TextPosition end = textPositionFromTextOffset(spellErrStartIndex + spellErrErrorLength - 1, isws, stringWsArray);
                                        TextRange hotSpotRange = new TextRange(start, end);
                                        hotspotLoc = new HotSpotLocationForSpellCheck(hotSpotRange);
                                        hotspotLoc.suggestions = new ArrayList<String>();

                                        int sCount = sInfo.getSuggestionsCount();
                                        for (int ni = 0; ni < sCount; ++ni)
                                        {
                                            hotspotLoc.suggestions.add(sInfo.getSuggestionAt(ni));
                                        }
                                        // Stops at the first exact match, so at most one location
                                        // is returned.
                                        break;
                                    }
                                }
                            }
                        }

                        onCompletedAction.perform(hotspotLoc);
                    }
                };
        SpellCheckerSession session = UnTextUnit.newSpellCheckerSession(scsl);
        if (session != null)
        {
            // The sentence is a span of element indices; their strings are concatenated in order,
            // and null elements add nothing.
            Range sentenceRange = sentenceRange(stringWsArray, range.getStart());
            StringBuilder stringForHotspotCheck_ = new StringBuilder();
            for (int i = sentenceRange.location; i < sentenceRange.location + sentenceRange.length; i++)
            {
                ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(i);
                if (stringWs != null)
                    stringForHotspotCheck_.append(stringWs.getString());
            }
            String stringForHotspotCheck = stringForHotspotCheck_.toString();

            // Both ends become offsets in the concatenated string; range's end stays inclusive,
            // matching the inclusive check in the listener.
            int wordStart = textOffsetFromTextPosition(range.getStart(), sentenceRange.location, stringWsArray);
            int wordEnd = textOffsetFromTextPosition(range.getEnd(), sentenceRange.location, stringWsArray);
            wordStart2.setValue(wordStart);
            wordEnd2.setValue(wordEnd);
            isws2.setValue(sentenceRange.location);
            // Up to five suggestions are requested for each flagged word.
            session.getSentenceSuggestions(new TextInfo[]{new TextInfo(stringForHotspotCheck)}, 5);

        }
    }

    /**
     * Returns the span of element indices (location, count) forming the sentence around
     * positionEdited. For elements 0 "a\n", 1 "b", 2 "c\n" and position in element 2, the backward
     * walk stops at element 0, giving start 1, and the forward walk stops at element 2, giving
     * Range(1, 2).
     */
    private static Range sentenceRange(StringWithStrokesArray stringWsArray, TextPosition positionEdited)
    {
        int startOffset = positionEdited.swsaOffset;
        // Each step looks at the element before the current start; a newline or stroke element
        // there means the current start begins the sentence, and reaching 0 makes index 0 the
        // start.
        while (startOffset > 0)
        {
            --startOffset;
            ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(startOffset);
            if (stringWs.stringEndWithNewLineChar() || stringWs.isRenderStrokes())
            {
                ++startOffset;
                break;
            }
        }

        // The forward walk includes a newline-ending element but excludes a null or string-less
        // element, hence the decrement.
        int endOffset = positionEdited.swsaOffset;
        for (;;)
        {
            ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(endOffset);
            if (stringWs == null || stringWs.hasString() == false)
            {
                --endOffset;
                break;
            }
            // a text ending with a newline is the last one of the sentence
            if (stringWs.stringEndWithNewLineChar())
                break;
            ++endOffset;
        }

        // The count is inclusive of both ends.
        return new Range(startOffset, endOffset - startOffset + 1);
    }

    /**
     * Concatenates strings from ioIndex onward until an element ending with a newline, or until
     * the next element is null or has no string, and writes the last joined index back into
     * ioIndex.
     */
    private static CharSequence stringForHotspotCheck(StringWithStrokesArray stringWsArray, MutableInt ioIndex)
    {
        int startIndex = ioIndex.getValue();
        ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(startIndex);
        StringBuilder stringToSearch = new StringBuilder(stringWs.getString());
        // The first element is always included, even when it alone ends the run.
        while (stringWs.hasString() && !stringWs.stringEndWithNewLineChar())
        {
            ImmutableStringWithStrokes nextStringWs = stringWsArray.textsAtIndex(startIndex + 1);
            if (nextStringWs == null || nextStringWs.hasString() == false)
                break;
            stringToSearch.append(nextStringWs.getString());
            stringWs = nextStringWs;
            ++startIndex;
        }

        ioIndex.setValue(startIndex);
        return stringToSearch;
    }

    /**
     * Turns an offset counted from the start of element swsaOffset into (element, offset) by
     * subtracting whole element lengths. With lengths 3 and 4, offset 5 becomes offset 2 in the
     * next element; zero-length elements are passed over.
     */
    private static TextPosition textPositionFromTextOffset(int textOffset, int swsaOffset, StringWithStrokesArray stringWsArray)
    {
        ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(swsaOffset);

        // The offset must be less than the total length of the elements from swsaOffset on, or the
        // walk runs past the last element.
        while (textOffset >= stringWs.getLength())
        {
            textOffset -= stringWs.getLength();
            ++swsaOffset;

            stringWs = stringWsArray.textsAtIndex(swsaOffset);
        }

        return new TextPosition(swsaOffset, textOffset);
    }

    /**
     * Inverse of textPositionFromTextOffset: sums the lengths of elements from startIndex up to,
     * not including, the position's element, then adds its offset; lengths 4 and 5 before position
     * (3, 2) from index 1 give 11.
     */
    private static int textOffsetFromTextPosition(TextPosition textPosition, int startIndex, StringWithStrokesArray stringWsArray)
    {
        int startPos = 0;
        while (startIndex < textPosition.swsaOffset)
        {
            startPos += stringWsArray.textsAtIndex(startIndex).getLength();
            ++startIndex;
        }
        startPos += textPosition.textOffset;
        return startPos;
    }

    /**
     * Clips each location to the element swsIndex and returns one Range per overlapping location,
     * or null when the input is null or none overlap. A length of -1 marks a range that continues
     * into a later element; ranges starting before this element begin at 0.
     */
    public static List<Range> extractHotSpots(List<HotSpotLocation> hotSpotLocationArray, int swsIndex)
    {
        List<Range> retArray = new ArrayList<Range>();

        if(hotSpotLocationArray != null)
        {
            for(HotSpotLocation hsl : hotSpotLocationArray)
            {
                Range range = null;
                // A location that started in an earlier element either ends here, covering 0
                // through its end offset, or passes through this element.
                if(hsl.range.getStart().swsaOffset < swsIndex)
                {
                    if(swsIndex == hsl.range.getEnd().swsaOffset)
                    {
                        range = new Range(0, hsl.range.getEnd().textOffset + 1);
                    }
                    else if(swsIndex < hsl.range.getEnd().swsaOffset)
                    {
                        // Passing through means the whole element is covered, from 0 with the open
                        // length -1.
                        range = new Range(0, -1);
                    }
                }
                else if(hsl.range.getStart().swsaOffset == swsIndex)
                {
                    if(swsIndex == hsl.range.getEnd().swsaOffset)
                    {
                        range = new Range(hsl.range.getStart().textOffset, hsl.range.getEnd().textOffset - hsl.range.getStart().textOffset + 1);
                    }
                    else if(swsIndex < hsl.range.getEnd().swsaOffset)
                    {
                        range = new Range(hsl.range.getStart().textOffset, -1);
                    }
                }

                if(range != null){
                    retArray.add(range);
                }
            }
        }

        // Callers get null, not an empty list, when no location touches this element.
        if(retArray.size() <= 0){
            retArray = null;
        }

        return retArray;
    }

    /**
     * Makes the inclusive end exclusive by moving it one character on, e.g. end (2, 4) becomes (2,
     * 5); the increment is applied to the newly constructed end, not to the TextPosition held by
     * range.
     */
    public static TextRange rangeForSubString(TextRange range)
    {
        TextPosition end = new TextPosition(range.getEnd());
        ++end.textOffset;
        return new TextRange(range.getStart(), end);
    }

    /**
     * Appends the screen rectangles of each location to its rects list, keeping entries already
     * there. The list must not be null, and collectHotSpots returns null when nothing was found.
     */
    public static void setViewRectsIn(List<HotSpotLocation> hotSpotLocationArray, LineTable lineTable, ITextInput textInput)
    {
        for (HotSpotLocation hotSpotLocation : hotSpotLocationArray)
        {
            RectF startRect = lineTable.getRectOfTextPosition(hotSpotLocation.range.getStart(), textInput);
            int startLineNo = lineTable.getLineIndex(hotSpotLocation.range.getStart());
            int endLineNo = lineTable.getLineIndex(hotSpotLocation.range.getEnd());

            // On one line, a single rectangle runs from the start position's left edge to the end
            // position's right edge and spans the taller of the two.
            if (startLineNo == endLineNo)
            {
                RectF endRect = lineTable.getRectOfTextPosition(hotSpotLocation.range.getEnd(), textInput);
                RectF rect = new RectF(startRect.left, Math.min(startRect.top, endRect.top), endRect.right, Math.max(startRect.bottom, endRect.bottom));
                hotSpotLocation.rects.add(rect);
            }
            else
            {
                LineInfo lineInfo = lineTable.getLineInfoAtIndex(startLineNo);
                RectF selectingRect = lineTable.getRectOfTextPosition(hotSpotLocation.range.getStart(), textInput);
                // The right edge works out to origin.x + width, the line's right edge; e.g.
                // origin.x 10, width 200 and start left 50 give 50 + (200 - 40) = 210.
                RectF rect = new RectF(selectingRect.left, lineInfo.origin.y, selectingRect.left + (lineInfo.size.width - (selectingRect.left - lineInfo.origin.x)), lineInfo.origin.y + lineInfo.size.height);

                hotSpotLocation.rects.add(rect);

                if (startLineNo + 1 < endLineNo)
                {
                    // Every line strictly between the first and last is covered whole, using its
                    // origin and size.
                    for (int lx = startLineNo + 1; lx < endLineNo; ++lx)
                    {
                        lineInfo = lineTable.getLineInfoAtIndex(lx);
                        RectF rect1 = new RectF();
                        RectUtils.setOrigin(rect1, lineInfo.origin);
                        RectUtils.setSize(rect1, lineInfo.size);
                        hotSpotLocation.rects.add(rect1);
                    }
                }

                lineInfo = lineTable.getLineInfoAtIndex(endLineNo);
                selectingRect = lineTable.getRectOfTextPosition(hotSpotLocation.range.getEnd(), textInput);
                // The last line is covered from its left edge to the left edge of the end
                // position's rectangle.
                RectF rect1 = new RectF(lineInfo.origin.x, lineInfo.origin.y, lineInfo.origin.x + (selectingRect.left - lineInfo.origin.x), lineInfo.origin.y + lineInfo.size.height);
                hotSpotLocation.rects.add(rect1);
            }
        }
    }
}
