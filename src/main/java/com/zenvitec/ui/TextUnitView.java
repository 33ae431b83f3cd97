/*
 * A read-only view that lays out and paints a TextModel through a TextSprite, and sizes itself to
 * the height of the wrapped text at an exact width. setTextModel attaches the model, may override
 * its font size from the fontSize XML attribute, and registers the view as the model's unit
 * delegate. onMeasure pushes the exact width into the model, remakes the line table when that
 * width changes, and copies width and height into the sprite that onDraw paints. Most delegate
 * callbacks do nothing; only the minimum-size callbacks feed a height back. createTextModelForChat
 * builds a plain-text model with fixed chat styling.
 */
package com.zenvitec.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.CanvasContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.un.text.ClipboardUtils;
import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.sprite.TextSprite;

import java.util.ArrayList;
import java.util.List;

public class TextUnitView extends View implements IUnTextUnitDelegate {
	private TextModel _textModel;
	private TextSprite _textSprite;
	private float _fontSize;

	public TextUnitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TextUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TextUnitView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		if (context != null && attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextUnitView);
			// The font size is in pixels; 0 means unset, and then the model's own font size is
			// used.
			_fontSize = ta.getDimensionPixelSize(R.styleable.TextUnitView_fontSize, 0);
		}
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setTextModel(TextModel textModel) {
		// The previous model loses its delegate, so it no longer calls back into this view.
		if (_textModel != null) {
			_textModel.unitControllerDelegate = null;
		}
		// textModel must not be null. Its width starts at 0, and onMeasure sets the real width
		// once the parent gives an exact width.
		textModel.setProperty("width", 0);
		_textModel = textModel;
		_textModel.unitWidthSelfAdjustment = false; // 横幅は修正しない

		// fontsize を使う場合UnitStylesを更新する。無い場合、textModelのfontsizeそのままを使う
		if (0 < _fontSize) {
			// Applied only when the XML attribute gave a positive pixel size; otherwise the model
			// keeps its own font size.
			_textModel.setUnitStyles(new UnitStyles() {
				{
					fontSize = _fontSize;
				}
			}, true);
		}
		_textSprite = new TextSprite();
		_textSprite.setTextModel(_textModel);
		// Registered only after the sprite exists, because checkUnitMinSize writes to _textSprite.
		_textModel.unitControllerDelegate = this;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		// Only an exact width drives the text layout; with wrap_content, an unspecified width or
		// no model, the view falls back to the default View size.
		if (_textModel != null && View.MeasureSpec.EXACTLY == widthMode) {
			int proposeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			// A zero width is skipped, and the line table is remade only on a real change, for
			// example from the 0 set in setTextModel to 300 px.
			if (proposeWidth != 0 && (_textModel.getUnitWidth() != proposeWidth)) {
				_textModel.setProperty("width", proposeWidth);
				_textModel.needsRemakeLineTable(null, true);
				this.invalidate(); // テキストの折り返し位置が変わる可能性があるので再描画
			}
			// Read after any remake, so it reflects the new wrapping, and then raised to the
			// view's minimum height.
			int height = (int)_textModel.getUnitHeight();
			height = Math.max(height, this.getSuggestedMinimumHeight());
			_textSprite.setWidth(proposeWidth);
			// With a zero width the sprite gets height 0, while the view is still measured at the
			// computed height.
			_textSprite.setHeight(proposeWidth != 0 ? height : 0);
			setMeasuredDimension(proposeWidth, height); // setMeasuredDimension は onMeasureで１度だけ呼出すこと
		} else {
			setMeasuredDimension(
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (_textModel == null) {
			super.onDraw(canvas);
		} else {
			// A new context is made for each frame to wrap the current canvas for the sprite,
			// which is why the allocation lint warning is suppressed.
			CanvasContext ctx = new CanvasContext();
			ctx.setCanvas(canvas);
			_textSprite.paint(ctx);
		}
	}

	/**
	 * Shows a one-entry Copy menu placed at the view's visible rectangle in global coordinates.
	 */
	public void appearContextMenu() {
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		menus.add(new UiMenuItem(null, null, R.string.ContextMenu_Copy));

		MenuEventListener menuEventListener = new MenuEventListener() {
			@Override
			public void onSelect(View view, Object index, Object options) {
				// The menu has only one entry, so any selection copies the model's text.
				copy();
			}
		};

		Rect rect = new Rect();
		getGlobalVisibleRect(rect);

		NtEditorWindowController.ShowContextMenu(menus, menuEventListener,
				rect);
	}

	private void copy() {
		ClipboardUtils.copy(_textModel, null);
	}

	/**
	 * Returns null when no editor window exists. Otherwise it builds the model from plain text
	 * using the main sheet's model manager and text-unit settings, then sets font size 12, black
	 * text on white, line height 1.2 and no ruled lines or border.
	 */
	public static TextModel createTextModelForChat(String text) {
		NtEditorWindowController editViewController = NtEditorWindowController.getInstance();
		if (editViewController == null) {
			return null;
		}
		NtNoteController noteController = editViewController.getMainSheet();
		IModelManager modelManager = noteController.getModelManager();
		TextModel textModel = (TextModel) UnTextUnit.createNewTextModelFromPlainText(
				text, modelManager, noteController.getTextUnitSettings(), false);
		textModel.setUnitStyles(new UnitStyles() {
			{
				fontFamilyName = "";
				fontSize = 12.0f;
				charColor = Color.argb(255, 0, 0, 0);
				bgColor = Color.argb(255, 255, 255, 255);
				lineHeight = 1.2f;
				ruledLineStyle = RuledLineStyle.None;
				unitBorderStyle = UnitBorderStyle.None;
				paddingRect = new EdgeInsets(0.2f, 0.25f, 0.2f, 0.25f);
			}
		});
		// Turning off self-adjustment keeps the model at the width its host assigns.
		textModel.unitWidthSelfAdjustment = false; // 横幅は修正しない
		return textModel;
	}

	@Override
	public void setNeedsDisplay() {
	}

	@Override
	public void setNeedsDisplayFrom(TextPosition fromPos) {
	}

	@Override
	public void remakeLineTableBefore() {
	}

	@Override
	public void remakeLineTableAfter() {
	}

	@Override
	public void hideSelectionModifierCursorController() {
	}

	@Override
	public void didEndMakingLineTable() {
	}

	@Override
	public void checkUnitMinSize(SizeF unitMinSize) {
		// The minimum height is rounded up, so 41.2 becomes 42, and the larger of that and the
		// view's minimum height is used. The model and the sprite both get this height, and the
		// layout request makes onMeasure report it.
		int height = Math.max((int)Math.ceil(unitMinSize.height), this.getSuggestedMinimumHeight());
		_textModel.setProperty("height", height);
		_textSprite.setHeight(height);
		requestLayout();
	}

	@Override
	public void checkUnitMinSizeOnInit(SizeF unitMinSize) {
		// Uses the same height rule, but changes only the model: the sprite is not touched and no
		// layout is requested.
		int height = Math.max((int)Math.ceil(unitMinSize.height), this.getSuggestedMinimumHeight());
		_textModel.setProperty("height", height);
	}

	@Override
	public void updateCursorControlerPositions() {
	}

	@Override
	public List<HotSpotLocation> getHotSpotLocations() { return null; }

	@Override
	public void setHotSpotLocations(List<HotSpotLocation> value) {
	}

	@Override
	public boolean isVisibleHotSpots() { return false; }

	@Override
	public void applyBackgroundColorToMazec() {
	}

	@Override
	public void shareSendTextUnitData() {
	}

	@Override
	public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean isUndo) {
	}

	@Override
	public float adjustWidthInsidePaper(float maxWidth) {
		return 0;
	}

	@Override
	public GeometricProps getGeometricUndoOrRedo(GeometricProps currentProps) {
		return null;
	}

	@Override
	public void setGeometricUndoOrRedo(GeometricProps undoupdateProps, IModel undoModels,
			boolean isUndo, boolean runOnUIThread) {
	}

	@Override
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle originalStyle) {
		// The border style is returned unchanged, as the attributes are in
		// overrideAttributesByStyleBar.
		return originalStyle;
	}

	@Override
	public void changedTextModelModified(boolean isModified) {
	}

	@Override
	public Attributes overrideAttributesByStyleBar(Attributes attrs) {
		return attrs;
	}

	@Override
	public boolean hasTag(MMJEdTrdParagraphMark paragMarkSide, ParagraphInfo paragInfo) {
		return false;
	}

	@Override
	public void checkSpellingAt(TextPosition positionEdited,
			IAction1<List<HotSpotLocation>> onCompletedAction) {
	}

	@Override
	public void removeSpellErrorLocations(TextPosition position) {
	}
}
