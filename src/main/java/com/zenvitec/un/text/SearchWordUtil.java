/*
 * Finds a text pattern in a note's text runs and moves between text models during a search.
 * searchForward and searchBackward run a Boyer-Moore bad-character search over a
 * StringWithStrokesArray. The private position helpers count each character as one position and
 * each stroke run as one more, and a stroke run reads as char 0. getSearchStartPos picks the start
 * from the selection, and getNextTextModel and getPrevTextModel walk the model tree with
 * wrap-around, skipping text models hidden by the collaboration mode. changeCurrentPageAndSetFocus
 * shows a hit, and processAfterSearchText finishes either way.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.mutable.MutableChar;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtSearchTextWordChangeEventContext;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;

import java.util.HashMap;

/**
 * Hold search word utility methods.
 *
 */

public class SearchWordUtil {

    /**
     * Returns the first range at or after startPos that matches the trimmed pattern, or null if
     * there is none. The pattern's last character is aligned patternLen-1 positions ahead,
     * characters are compared right to left, and a mismatch shifts the alignment forward. Example:
     * text xabcab, pattern ab, from (0,0): (0,1) holds a, not b, and a shifts 1 to (0,2), where b
     * and then a match, giving (0,1) to (0,3).
     */
    public static TextRange searchForward(StringWithStrokesArray stringWsArray,
            String textPattern, TextPosition startPos, CompareOptionType compareOption) {
        // boyer-moore algorithm
        String searchText = SearchWordUtil.trimmingPatternText(textPattern);
        final int patternLen = searchText.length();
        if(patternLen <= 0) {
            return null;
        }

        char targetCode = 0;
        // Each pattern character except the last maps to its distance from the pattern end, and
        // later occurrences overwrite earlier ones, so the rightmost wins. Example for abca: a to
        // 3, b to 2, c to 1, because the final a is left out.
        HashMap<Character, Integer> pTable = new HashMap<Character, Integer>();
        for (int i = 0; i < patternLen - 1; i++) {
            char patternChar = searchText.charAt(i);
            pTable.remove(patternChar);
            pTable.put(patternChar, patternLen - i - 1);
        }
        int patternInx = patternLen - 1;
        TextRange findRange = null;

        // Skips leading stroke runs. Null here, when only stroke runs remain, makes every later
        // move null, so the loop never runs.
        TextPosition startForwardPos = forwardTextPosition(stringWsArray, startPos);
        // Null when fewer than patternLen positions remain.
        TextPosition backupBaseBackwardPatternPos = moveTextForwardPosition(stringWsArray, startForwardPos, patternLen - 1);
        TextPosition patternStartPos = backupBaseBackwardPatternPos;
        while (patternStartPos != null) {
            for (patternInx = patternLen - 1; patternInx >= 0;) {
                // A stroke run or the end reads as 0, which matches no ordinary pattern character.
                targetCode = SearchWordUtil.getCharactorWithForwardOffset(stringWsArray, patternStartPos, 0);

                if (!isEqualCharacterCode(targetCode, searchText.charAt(patternInx), compareOption)) {
                    break;
                }
                if (patternInx == 0) {
                    // patternStartPos has stepped back to the first matched character, so the
                    // range starts there.
                    findRange = SearchWordUtil.getTextRange(stringWsArray, patternStartPos, patternLen);
                    break;
                }
                patternInx--;
                patternStartPos = SearchWordUtil.moveTextBackwardPosition(stringWsArray, patternStartPos, 1);
                // A step before the search start means no match can start in range. The position
                // is clamped and targetCode is zeroed, so the shift below is a full pattern
                // length.
                if (1 == startForwardPos.compareTo(patternStartPos)) {
                    patternStartPos = startForwardPos;
                    targetCode = 0;
                    break;
                }
            }
            if (findRange != null) {
                break;
            }
            Integer shift = pTable.get(targetCode);
            if (shift == null) {
                patternStartPos = moveTextForwardPosition(stringWsArray, patternStartPos, patternLen);
            } else {
                // The alignment moves by whichever is larger: the table shift, or patternLen -
                // patternInx, which clears the characters already compared. This keeps the new
                // alignment end past the old one. Example: length 4, mismatch at index 2 gives 2,
                // so a table shift of 3 wins.
                int backToFindPatternCount = patternLen - patternInx;
                if (shift.intValue() > backToFindPatternCount) {
                    patternStartPos = moveTextForwardPosition(stringWsArray, patternStartPos, shift);
                } else {
                    patternStartPos = moveTextForwardPosition(stringWsArray, patternStartPos, backToFindPatternCount);
                }
            }
        }
        return findRange;
    }

    // [start, end) start = inclusive, end = exclucive
    public static TextRange searchBackward(StringWithStrokesArray stringWsArray,
            String textPattern, TextPosition startPos, CompareOptionType compareOption) {
        // boyer-moore algorithm
        String searchText = SearchWordUtil.trimmingPatternText(textPattern);
        // Mirrors searchForward backward: it returns the last match whose exclusive end is at or
        // before startPos. It returns null for an empty pattern, for fewer than patternLen
        // positions before startPos, or when nothing matches.
        final int patternLen = searchText.length();
        if(patternLen <= 0) {
            return null;
        }

        char targetCode = 0;
        // Each pattern character except the first maps to its index, and indexes run downward, so
        // the leftmost occurrence wins. Example for abca: c to 2, b to 1, and a to 3 because index
        // 0 is left out.
        HashMap<Character, Integer> pTable = new HashMap<Character, Integer>();
        for (int i = patternLen - 1; i >= 1; i--) {
            char patternChar = searchText.charAt(i);
            pTable.remove(patternChar);
            pTable.put(searchText.charAt(i), i);
        }
        int patternInx = patternLen - 1;
        TextRange findRange = null;

        if (SearchWordUtil.moveTextBackwardPosition(stringWsArray, startPos, patternLen) == null) {
            return null;
        }
        startPos = SearchWordUtil.moveTextBackwardPosition(stringWsArray, startPos, 1);
        // An earlier text run is entered at its last character, and stroke runs are skipped.
        TextPosition startBackwardPos = backwardTextPosition(stringWsArray, startPos);
        TextPosition backupBaseForwardPatternPos = SearchWordUtil.moveTextBackwardPosition(stringWsArray, startBackwardPos, patternLen - 1);
        TextPosition patternStartPos = backupBaseForwardPatternPos;
        while (patternStartPos != null) {
            // Kept because patternStartPos advances while comparing, but the match range starts at
            // the alignment start.
            TextPosition findPatternStartPos = patternStartPos;
            for (patternInx = 0; patternInx < patternLen;) {
                targetCode = SearchWordUtil.getCharactorWithForwardOffset(stringWsArray, patternStartPos, 0);
                if (!isEqualCharacterCode(targetCode, searchText.charAt(patternInx), compareOption)) {
                    break;
                }
                if (patternInx == patternLen - 1) {
                    findRange = SearchWordUtil.getTextRange(stringWsArray, findPatternStartPos, patternLen);
                    break;
                }
                patternInx++;
                patternStartPos = SearchWordUtil.moveTextForwardPosition(stringWsArray, patternStartPos, 1);
                // Going past startBackwardPos would end a match beyond the allowed end, so
                // comparing stops with targetCode 0.
                if (1 == patternStartPos.compareTo(startBackwardPos)) {
                    patternStartPos = startBackwardPos;
                    targetCode = 0;
                    break;
                }
            }
            if (findRange != null) {
                break;
            }
            // An alignment already at the first position cannot move back, so the search ends.
            if (SearchWordUtil.moveTextBackwardPosition(stringWsArray, findPatternStartPos, 1) == null) {
                break;
            }
            // The shift is measured back from the mismatching position, using the larger of the
            // table index and patternInx+1, or a whole pattern length for an absent character.
            // This puts the new alignment start before the old one.
            Integer shift = pTable.get(targetCode);
            if (shift == null) {
                patternStartPos = SearchWordUtil.moveTextBackwardPosition(stringWsArray, patternStartPos, patternLen);
            } else {
                int backToFindPatternCount = patternInx + 1;
                if (shift.intValue() > backToFindPatternCount) {
                    patternStartPos = SearchWordUtil.moveTextBackwardPosition(stringWsArray, patternStartPos, shift);
                } else {
                    patternStartPos = SearchWordUtil.moveTextBackwardPosition(stringWsArray, patternStartPos, backToFindPatternCount);
                }
            }
        }
        return findRange;
    }

    /**
     * An empty selection starts at its end. Otherwise a forward search starts one position after
     * the normalized start, and a backward search starts one before the normalized end.
     */
    public static TextPosition getSearchStartPos(TextModel mTextModel, boolean forward) {
        TextPosition ret = null;
        TextRange range = mTextModel.getSelectedTextRange();
        if (range.isEmpty()) { // empty range
            ret = range.getEnd();
        } else {
            TextRange normalizeRange = range.getNormalizedTextRange();
            if (forward) {
                ret = mTextModel.positionFromPosition(normalizeRange.getStart(), 1);
            } else {
                ret = mTextModel.positionFromPosition(normalizeRange.getEnd(), -1);
            }
        }
        return ret;
    }

    /**
     * Returns false only during a collaboration session when the nearest layer model, the model
     * itself included, is hidden. Private mode hides layers whose layerType is not system:private,
     * and collabo mode hides system:private layers. Outer layers are never checked.
     */
    public static boolean belongCurrentEditState(IModel model) {
        NtEditorWindowController editWindowCtrlr = NtEditorWindowController.getInstance();
        if (editWindowCtrlr != null) {
            NsCollaboManager cmgr = NsCollaboManager.getInstance();
            if (cmgr != null && cmgr.isCollabo()) {
                NsCollaboManager.CollaboMode mycColl = cmgr.collaboMode();
                IModel checkModel = model;
                while (checkModel != null) {
                    String modelType = checkModel.getPropertyAsString("!type");

                    if (modelType != null && "$layer".equals(modelType)) {
                        String layerType = checkModel.getPropertyAsString("layerType");
                        if (layerType != null) {
                            boolean privateFlg = "system:private".equals(layerType);
                            if ((NsCollaboManager.CollaboMode.PRIVATE == mycColl && !privateFlg) || (NsCollaboManager.CollaboMode.COLLABO == mycColl && privateFlg)) {
                                return false;
                            }
                        }
                        break;
                    }
                    checkModel = checkModel.getParent();
                }
            }
        }
        return true;
    }

    public static TextModel getNextTextModel(IModel checkModel) {
        return getNextTextModel(checkModel, checkModel.getModelManager().getRootModel());
    }

    /**
     * Walks the tree in pre-order from checkModel, wrapping through rootModel, and returns the
     * first visible text model. checkModel is tested last, and null comes back after a full cycle
     * finds none.
     */
    public static TextModel getNextTextModel(IModel checkModel, IModel rootModel) {
        IModel model = checkModel;
        do {
            model = getNextModel(model, rootModel);
            if (model instanceof TextModel) {
                if (belongCurrentEditState(model)) {
                    return (TextModel)model;
                }
            }
        } while (model != checkModel);
        return null;
    }

    /**
     * One pre-order step: first child, else next sibling, else an ancestor's next sibling.
     * rootModel is returned at the end, so the next step restarts at its first child, and its own
     * siblings are never followed.
     */
    private static IModel getNextModel(IModel checkModel, IModel rootModel) {
        IModel retModel = checkModel.getFirstChild();
        if (retModel != null) {
            return retModel;
        }
        if (checkModel != rootModel) {
            retModel = checkModel.getNextSibling();
            if (retModel != null) {
                return retModel;
            }
            return getParentNextSibModel(checkModel, rootModel);
        }
        return rootModel;
    }

    /**
     * checkModel must lie below rootModel, because the climb stops only at rootModel or at an
     * ancestor that has a next sibling.
     */
    private static IModel getParentNextSibModel(IModel checkModel, IModel rootModel) {
        while (true) {
            IModel parentModel = checkModel.getParent();
            if (parentModel == rootModel) {
                return rootModel;
            }
            IModel nextSibModel = parentModel.getNextSibling();
            if (nextSibModel != null) {
                return nextSibModel;
            }
            checkModel = parentModel;
        }
    }

    /**
     * Reverse pre-order version of getNextTextModel that takes no root: the walk wraps at the
     * topmost ancestor, the one without a parent.
     */
    public static TextModel getPrevTextModel(IModel checkModel) {
        IModel model = checkModel;
        do {
            model = getPrevModel(model);
            if (model instanceof TextModel) {
                if (belongCurrentEditState(model)) {
                    return (TextModel)model;
                }
            }
        } while (model != checkModel);
        return null;
    }

    /**
     * The previous sibling's deepest last descendant, else the parent, else, at the top, the
     * deepest last descendant of the whole tree, which wraps the walk.
     */
    private static IModel getPrevModel(IModel checkModel) {
        IModel prevSibModel = checkModel.getPrevSibling();
        if (prevSibModel != null) {
            return getLastChildModel(prevSibModel);
        }

        IModel parentModel = checkModel.getParent();
        if (parentModel != null) {
            return parentModel;
        }
        return getLastChildModel(checkModel);
    }

    /**
     * Returns a childless model unchanged.
     */
    public static IModel getLastChildModel(IModel checkModel) {
        IModel rc = checkModel;
        while (true) {
            IModel lastChild = rc.getLastChild();
            if (lastChild == null) {
                return rc;
            }
            rc = lastChild;
        }
    }

    /*
     * change the page with page controller
     * */

    public static void changeCurrentPageAndSetFocus(final NtNoteController noteCtrlr,
            final TextModel textModel, final TextRange range) {
        // Stops when textModel has no page ancestor. A page that is not current is switched first,
        // and the remaining steps run in the callback unless the switch is canceled. Outside view
        // mode the detail window is closed, select mode is ended, the unit is focused and the
        // range is selected. processAfterSearchText runs in every mode.
        final IModel pageModel = getPageModelFromPageInnerModel(textModel);
        if (pageModel == null) {
            return;
        }
        //1: change the page
        if (!noteCtrlr.getCurrentPage().getModel().equalsToModel(pageModel)) {
            NtPageController pageCtrlr = (NtPageController) noteCtrlr.getDocument().getControllerOf(pageModel);
            int pageIndex = pageCtrlr.getPageIndex();
            noteCtrlr.setCurrentPageIndex(pageIndex, DfPageController.WaType.UNDEFINED, null,
                    new IAction1<Boolean>() {
                        @Override
                        public void perform(Boolean canceled) {
                            if (canceled)
                                return;
                            // The text unit is looked up only after the page switch has finished.
                            final UnTextUnit textUnit = (UnTextUnit) noteCtrlr.getDocument().getControllerOf(textModel);
                            if (noteCtrlr.getEditMode() != NtDocument.EditMode.VIEWMODE) {
                                INtEditor workingNote =NtEditorWindowController.getInstance().getEditorDelegate();
                                if(workingNote != null){
                                    workingNote.closeDetailWindow();
                                }
                                noteCtrlr.endTextSelectModeIfNeeded();
                                noteCtrlr.requestSetFocus(textUnit);
                                //2: select the found range in the focused textUnit
                                textUnit.setSelectedTextRange(range);
                            }
                            processAfterSearchText(textUnit, true);
                        }

                    });
        } else {
            final UnTextUnit textUnit = (UnTextUnit) noteCtrlr.getDocument().getControllerOf(textModel);
         if (noteCtrlr.getEditMode() != NtDocument.EditMode.VIEWMODE) {
          INtEditor workingNote =NtEditorWindowController.getInstance().getEditorDelegate();
          if(workingNote != null){
              workingNote.closeDetailWindow();
          }
          noteCtrlr.endTextSelectModeIfNeeded();
                noteCtrlr.requestSetFocus(textUnit);
                //2: select the found range in the focused textUnit
                textUnit.setSelectedTextRange(range);
            }
            processAfterSearchText(textUnit, true);

        }
    }

    /**
     * A null textUnit means nothing was found. With showNotFoundMessage true this shows a
     * not-found dialog, posted to the viewport so it runs on the UI thread. In view mode the
     * current page is told the search word changed in both cases.
     */
    public static void processAfterSearchText(final UnTextUnit textUnit, boolean showNotFoundMessage) {
        if (textUnit != null) {
            NtEditorWindowController windowController = NtEditorWindowController.getInstance();
            NtDocument.ToolMode toolMode = windowController.getMainSheet().getToolMode();
            // Only a found unit gets the soft keyboard, and only in the text tool mode.
            if (toolMode == NtDocument.ToolMode.TEXT) {
                textUnit.focusToViewForSoftInputAndShowSoftInput();
            }
        }
        NtNoteController noteCtrlr = NtEditorWindowController.getInstance().getMainSheet();
        if (noteCtrlr != null) {
            if (noteCtrlr.getEditMode() == NtDocument.EditMode.VIEWMODE) {
                noteCtrlr.getCurrentPage().broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
            }
            if (showNotFoundMessage && textUnit == null) {
                noteCtrlr.getViewport().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                CmUtils.confirmDialog(R.string.SearchText_Msg_NotFound, R.string.SEARCH_TEXT_MENU, null);
                            }
                        });
            }
        }
    }

    /**
     * Starts from the parent, so the model itself is never taken as its own page. Null when no
     * ancestor has type $page.
     */
    private static IModel getPageModelFromPageInnerModel(IModel pageInnerModel) {
        IModel pageModel = pageInnerModel;
        do {
            pageModel = pageModel.getParent();
        } while (pageModel != null && !pageModel.getModelType().equals("$page"));
        return pageModel;
    }

    /**
     * A childless TextModel counts when getSearchResults is non-null. A model with children is
     * judged only by its descendants, and any other childless model gives false.
     */
    public static boolean hasSearchResultInChildModels(IModel parentModel) {
        IModel checkModel = parentModel.getFirstChild();
        if (checkModel == null && parentModel instanceof TextModel) {
            return ((TextModel)parentModel).getSearchResults() != null;
        }
        while (checkModel != null) {
            if (hasSearchResultInChildModels(checkModel)) {
                return true;
            }
            checkModel = checkModel.getNextSibling();
        }
        return false;
    }

    /*
     * TextPosition forward move
     * StringWithStrokes skip, not check sub text
     * */
    private static TextPosition forwardTextPosition(
            StringWithStrokesArray stringWsArray,
            TextPosition startPos) {
        // Returns startPos unchanged when its run holds text, else the start of the next text run.
        // Null when only stroke runs remain. Example: runs [stroke, ab] from (0,0) give (1,0).
        if (startPos == null) {
            return null;
        }
        int swsaIndex = startPos.swsaOffset;
        int startOffset = startPos.textOffset;

        int nMax = stringWsArray.getCount();
        ImmutableStringWithStrokes stringWs;

        for (; swsaIndex < nMax; swsaIndex++, startOffset = 0) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (!stringWs.isRenderStrokes()) {
                return new TextPosition(swsaIndex, startOffset);
            }
        }

        return null;
    }


    /*
     * TextPosition backward move [index, length]
     * StringWithStrokes skip, not check sub text
     * */
    private static TextPosition backwardTextPosition(
            StringWithStrokesArray stringWsArray,
            TextPosition startPos) {
        // An index past the end is clamped to the last run. The starting run keeps its offset,
        // while a run reached by stepping back or by clamping yields its last character, or 0 if
        // it is empty. Null when the array is empty or only stroke runs lie down to index 0.
        if (startPos == null) {
            return null;
        }

        int swsaIndex = startPos.swsaOffset;
        int startOffset = startPos.textOffset;

        int nMax = stringWsArray.getCount();
        if (swsaIndex >= nMax && nMax > 0) {
            swsaIndex = nMax - 1;
        }
        ImmutableStringWithStrokes stringWs;

        for (;swsaIndex < nMax; startOffset = 0) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (!stringWs.isRenderStrokes()) {
                if ((swsaIndex != startPos.swsaOffset) && (stringWs.getStringLength() > 0)) {
                    startOffset = stringWs.getStringLength() - 1;
                }
                return new TextPosition(swsaIndex, startOffset);
            }

            if (swsaIndex == 0) {
                return null;
            }
            swsaIndex--;
        }

        return null;
    }

    /*
     * move forward to char
     * StringWithStrokes skip, not check sub text
     * return
     * - null failed.
     * - targetFoundPos success. [targetFoundPos, moveLength)
     * */
    private static TextPosition moveTextForwardPosition(
            StringWithStrokesArray stringWsArray,
            TextPosition startPos, int moveLength) {
        // Offsets must stay below the run length, so the end-of-text position is never returned
        // (null instead) and empty runs are passed over. Example: runs [ab, stroke, cd] from (0,0)
        // moving 3: ab uses 2 and the stroke run 1, landing on (2,0).
        if (startPos == null) {
            return null;
        }

        int swsaIndex = startPos.swsaOffset;
        int startOffset = startPos.textOffset;

        int passLen = moveLength;

        int nMax = stringWsArray.getCount();
        ImmutableStringWithStrokes stringWs;
        TextPosition targetFoundPos = null;
        for (; swsaIndex < nMax;) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (stringWs.isRenderStrokes()) {
                if (passLen <= 0) {
                    targetFoundPos = new TextPosition(swsaIndex, 0);
                    break;
                }
                passLen--;
                swsaIndex++;
                continue;
            }

            int nTextLength = stringWs.getStringLength();
            if ((startOffset + passLen) < nTextLength) {
                targetFoundPos = new TextPosition(swsaIndex, startOffset + passLen);
                break;
            }
            passLen = passLen - (nTextLength - startOffset);
            startOffset = 0;
            swsaIndex++;
        }

        return targetFoundPos;
    }

    /*
     * move text backward position [x, end]
     * StringWithStrokes skip, not check sub text
     * return
     * - null failed.
     * - targetFoundPos success. [targetFoundPos, moveLength)
     * */
    private static TextPosition moveTextBackwardPosition(
            StringWithStrokesArray stringWsArray,
            TextPosition startPos, int moveLength) {
        // Returns null when the move would go before the first position. An earlier text run is
        // entered at its length, so one step lands on its last character, and an earlier stroke
        // run costs one step. Example: runs [ab, cd] from (1,1) moving 2: cd covers 1 and ab gives
        // (0,1).
        if (startPos == null) {
            return null;
        }

        int swsaIndex = startPos.swsaOffset;
        int startOffset = startPos.textOffset;

        int passLen = moveLength;

        int nMax = stringWsArray.getCount();
        if (swsaIndex >= nMax && nMax > 0) {
            swsaIndex = nMax - 1;
        }
        ImmutableStringWithStrokes stringWs;
        TextPosition targetFoundPos = null;
        for (;swsaIndex < nMax;) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (stringWs.isRenderStrokes()) {
                // Reaching a stroke run from a later run uses one move to land on it.
                if (swsaIndex != startPos.swsaOffset) {
                    passLen--;
                }
                if (passLen <= 0) {
                    targetFoundPos = new TextPosition(swsaIndex, 0);
                    break;
                }
                if (swsaIndex <= 0) {
                    break;
                }
                swsaIndex--;
                continue;
            }

            int nTextLength = stringWs.getStringLength();
            int baseIndex = startOffset;

            if ((swsaIndex != startPos.swsaOffset) && nTextLength > 0) {
                baseIndex = nTextLength;
            }

            if (passLen <= baseIndex) {                                     // found
                if ((baseIndex - passLen) < nTextLength) {
                    targetFoundPos = new TextPosition(swsaIndex, baseIndex - passLen);
                    break;
                }
            }
            passLen -= baseIndex;

            // Run 0 with the count used up but no character landed on, for example an empty run,
            // gives (0,0).
            if (passLen <= 0 && swsaIndex <= 0) {                                     // found
                targetFoundPos = new TextPosition(swsaIndex, 0);
                break;
            }
            startOffset = 0;
            if (swsaIndex <= 0) {
                break;
            }
            swsaIndex--;
        }

        return targetFoundPos;
    }

    /*
     * get [x, passLen]
     * StringWithStrokes skip, not check sub text
     * */
    private static TextRange getTextRange(StringWithStrokesArray stringWsArray,
            TextPosition patternStartPos, int passLen) {
        // Counts like moveTextForwardPosition, but the end may equal a run's length because it is
        // exclusive. Example: run abc from (0,1) with length 2 ends at (0,3). Null when the runs
        // end first.
        int swsaIndex = patternStartPos.swsaOffset;
        int startOffset = patternStartPos.textOffset;

        int nMax = stringWsArray.getCount();
        ImmutableStringWithStrokes stringWs;
        TextPosition targetFoundPos = null;
        for (; swsaIndex < nMax;) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (stringWs.isRenderStrokes()) {
                if (passLen <= 0) {
                    targetFoundPos = new TextPosition(swsaIndex, 0);
                    break;
                }
                passLen--;
                swsaIndex++;
                continue;
            }

            int nTextLength = stringWs.getStringLength();
            if ((startOffset + passLen) <= nTextLength) {                                     // found
                targetFoundPos = new TextPosition(swsaIndex, startOffset + passLen);
                break;
            }
            passLen = passLen - (nTextLength - startOffset);
            startOffset = 0;
            swsaIndex++;
        }

        if (patternStartPos != null && targetFoundPos != null) {
            return new TextRange(patternStartPos, targetFoundPos);
        }

        return null;
    }



    /*
     *  get foreward
     * StringWithStrokes skip, not check sub text
     * */
    private static char getCharactorWithForwardOffset(
            StringWithStrokesArray stringWsArray,
            TextPosition patternStartPos, int findOffset) {
        // Returns 0 when the target is a stroke run or lies beyond the end. The searches call it
        // with offset 0.
        ImmutableStringWithStrokes stringWs;
        int foundLength = findOffset;
        char findCode = 0;
        int swsaIndex = patternStartPos.swsaOffset;
        int startOffset = patternStartPos.textOffset;

        int nMax = stringWsArray.getCount();
        for (; swsaIndex < nMax;) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (stringWs.isRenderStrokes()) {
                if (foundLength <= 0) {
                    break;
                }
                foundLength--;
                swsaIndex++;
                continue;
            }

            int nTextLength = stringWs.getStringLength();
            if ((startOffset + foundLength) < nTextLength) {                                     // found
                findCode = stringWs.characterAtIndex(startOffset + foundLength);
                break;
            }
            foundLength = foundLength - (nTextLength - startOffset);
            startOffset = 0;
            swsaIndex++;
        }

        return findCode;
    }


    /*
     *  get backward
     * StringWithStrokes skip, not check sub text
     * */
    private static TextPosition getCharactorWithBackwardOffset(
            StringWithStrokesArray stringWsArray,
            TextPosition patternStartPos, int findOffset, MutableChar outTargetCode) {
        // Walks back like moveTextBackwardPosition, writes the character found into outTargetCode
        // and returns its position. It differs in that every stroke run met costs a step, the
        // starting one included. Landing on a stroke run writes 0, and running out of runs returns
        // null.
        ImmutableStringWithStrokes stringWs;
        int foundLength = findOffset;
        char findCode = 0;
        int swsaIndex = patternStartPos.swsaOffset;
        int startOffset = patternStartPos.textOffset;
        TextPosition ret = null;

        int nMax = stringWsArray.getCount();
        for (;swsaIndex < nMax;) {
            stringWs = stringWsArray.textsAtIndex(swsaIndex);
            if (stringWs.isRenderStrokes()) {
                if (foundLength <= 0) {
                    findCode = 0;
                    ret = new TextPosition(swsaIndex, 0);
                    break;
                }
                foundLength--;
                if (swsaIndex <= 0) {
                    break;
                }
                swsaIndex--;
                continue;
            }

            int nTextLength = stringWs.getStringLength();
            int baseIndex = startOffset;

            if ((swsaIndex != patternStartPos.swsaOffset) && nTextLength > 0) {
                baseIndex = nTextLength;
            }

            if (foundLength <= baseIndex) {                                     // found
                if ((baseIndex - foundLength) < nTextLength) {
                    findCode = stringWs.characterAtIndex(baseIndex - foundLength);
                    ret = new TextPosition(swsaIndex, baseIndex - foundLength);
                    break;
                }
            }
            foundLength -= baseIndex;

            if (foundLength <= 0 && swsaIndex <= 0) {                                     // found
                findCode = stringWs.characterAtIndex(0);
                ret = new TextPosition(swsaIndex, 0);
                break;
            }
            startOffset = 0;
            if (swsaIndex <= 0) {
                break;
            }
            swsaIndex--;
        }

        outTargetCode.setValue(findCode);
        return ret;
    }


    /**
     * A pattern that trims to nothing is kept as given, so whitespace-only patterns still search.
     * Null stays null.
     */
    public static String trimmingPatternText(String pattern) {
        String trimStr = null;
        if (pattern != null) {
            trimStr = pattern.trim();
        }
        if (trimStr == null || trimStr.length() <= 0) {
            trimStr = pattern;
        }
        return trimStr;
    }

    /**
     * NoCase folds only ASCII a to z onto A to Z by subtracting 32, so accented letters must match
     * exactly. Example: q and Q both become Q.
     */
    private static boolean isEqualCharacterCode(char char1, char char2, CompareOptionType compareOption) {
        if (CompareOptionType.NoCase == compareOption) {
            if ('a' <= char1 && char1 <= 'z') {
                char1 -= ('a' - 'A');
            }
            if ('a' <= char2 && char2 <= 'z') {
                char2 -= ('a' - 'A');
            }
        }
        if (char1 == char2) {
            return true;
        }
        return false;
    }

    /**
     * None compares characters exactly, and NoCase ignores ASCII case.
     */
    public enum CompareOptionType {
        None,
        NoCase
    }
}
