/*
 * Callbacks through which a text unit asks its host to handle work outside the text itself. These
 * cover width limits within the paper, spell checking with hot-spot results, cursor controllers,
 * redraws, line-table rebuild notifications, minimum-size checks, sharing of unit data, geometric
 * undo and redo, and attribute overrides from the style bar.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;

import java.util.List;

public interface IUnTextUnitDelegate
{
	/** 用紙内に制限するため幅を指定する。 */
	public float adjustWidthInsidePaper(float width);
	/** スペルチェックをする */
	public void checkSpellingAt(TextPosition selectedRangeStart, IAction1<List<HotSpotLocation>> callback);
	/** updateCursorControlerPositions
	 * 
	 * カーソルコントローラーの表示位置や向きを、選択範囲に応じて設定する。
	 */
	public void updateCursorControlerPositions();
	/** remakeLineTableAfter */
	public void remakeLineTableAfter();
	/** remakeLineTableBefore */
	public void remakeLineTableBefore();
	/** didEndMakingLineTable */
	public void didEndMakingLineTable();
	/** テキストユニットのBgColorを再適用させる */
	public void applyBackgroundColorToMazec();
	/** テキストユニットサイズをチェックし、必要なら適切な最小サイズにリサイズする */
	public void checkUnitMinSize(SizeF addInsets);
	/**
	 * Same extra insets as checkUnitMinSize, but for use when the unit is being initialised.
	 */
	public void checkUnitMinSizeOnInit(SizeF addInsets);
	public void shareSendTextUnitData();
	public void changedTextModelModified(boolean value);
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle unitBorderStyle);
	/**
	 * Asks for a redraw starting at the given position, whereas setNeedsDisplay takes no position.
	 */
	public void setNeedsDisplayFrom(TextPosition from);
	public void setNeedsDisplay();
	public void hideSelectionModifierCursorController();
	/**
	 * Spell error locations are removed starting from the position where the text changed.
	 */
	public void removeSpellErrorLocations(TextPosition changeStartPosition);
	public List<HotSpotLocation> getHotSpotLocations();
	public void setHotSpotLocations(List<HotSpotLocation> list);
	public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean value);
	public GeometricProps getGeometricUndoOrRedo(GeometricProps geometricUndo);
	/**
	 * Takes the geometric props to restore, the grabbers model, and flags telling whether the call
	 * comes from undo or redo and whether undo recording is enabled.
	 */
	public void setGeometricUndoOrRedo(GeometricProps undo, IModel grabbersModel, boolean fromUndoOrRedo, boolean enableUndo);
	public boolean hasTag(MMJEdTrdParagraphMark mark, ParagraphInfo info);
	public boolean isVisibleHotSpots();
	public Attributes overrideAttributesByStyleBar(Attributes attrs);
}
