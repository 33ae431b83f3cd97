/*
 * Implements the style toolbar shown while a text unit is being edited: font size, text and
 * background colour, bold, italic, underline, strikethrough, paragraph alignment, list formatting
 * and line separators. The bar keeps its own copy of the current style in fields, and each user
 * change both records a property flag in _modifiedFlag and, when the unit's selection is
 * non-empty, applies the change to the selected text through the UnTextUnit controller.
 * overrideAttributes later merges only the flagged properties into an attribute set, so values
 * that were loaded but never changed by the user are not forced onto text. The public setters
 * refresh the widgets without raising change events, and SavedState carries the same fields
 * through a Parcel across view recreation. A static, persisted show setting limits the bar to
 * tablet-size screens.
 */
package com.zenvitec.nt;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.ImageButtonWithText;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.TextAndBackgroundColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.IAttributesAccess;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

// ユニット入力時のスタイル変更バー
public class NtTextUnitInputStyleBar extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MenuEventListener {
	/**
	 * Read once, when the class loads, from user defaults (default true) and shared by every
	 * instance; toggleShowSetting flips it and writes it back under the same key.
	 */
	private static boolean _showSetting = NtUserDefaults.getInstance().getBoolValue("MMJTextUnitShowSytleBar", true);
	
	/**
	 * Each widget is looked up in init from the inflated layout; the four ToggleButtons report
	 * through onCheckedChanged, and all the others through onClick.
	 */
	private ImageButton _fontSizeMinusBtn;
	private ImageButtonWithText _fontSizeBtn;
	private ImageButton _fontSizePlusBtn;
	private ImageButton _textColorBtn;
	private ToggleButton _boldBtn;
	private ToggleButton _italicBtn;
	private ToggleButton _underlineBtn;
	private ToggleButton _strikeoutBtn;
	private ImageButton _textAlignBtn;
	private ImageButton _listBtn;
	private ImageButton _insertLineSeparatorBtn;
	
	/**
	 * Set by onAttachedToWindow from the focused unit or by setUnitController; it can stay null,
	 * which is why several handlers check it before use.
	 */
	private UnTextUnit _unitController; // 現在のユニットコントローラー
	
	/**
	 * Holds which kinds of content (String, Stroke) the selection contains; checkControlEnable
	 * uses it to disable bold and italic for stroke-only selections, and SavedState stores it
	 * packed into an int.
	 */
	private EnumSet<TextKind> _selectedStateTextKind = EnumSet.noneOf(TextKind.class);
	/**
	 * Properties the user has changed on this bar since the last clearModifiedFlag;
	 * overrideAttributes and the dialog handlers act only on properties in this set.
	 */
	private EnumSet<Attributes.PropertyFlag> _modifiedFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);
	/**
	 * 0 means the size is unknown; any positive value has already been clamped to 4..96 by
	 * setFontSize, and sizeChangeBaseSize reads the size from the text only while this is 0.
	 */
	private float _fontSize;
	private boolean _isFontSizeDefault;		// ソフトのデフォルトサイズかどうか
	/**
	 * null means no usable colour, because setTextColor turns a fully transparent colour into
	 * null.
	 */
	private Integer _textColor = null;
	private boolean _isTextColorDefault;		// ソフトのデフォルト文字色かどうか
	private boolean _fontBold;
	private boolean _fontItalic;
	private boolean _fontUnderline;
	private boolean _fontStrikeThrough;
	/**
	 * Kept as null for transparent values, like _textColor; _useTextBackgroundColor records
	 * separately whether a background colour is applied at all.
	 */
	private Integer _textBackgroundColor;
	private boolean _useTextBackgroundColor;
	/**
	 * Builds the colour button's bitmaps and remembers the colours it last drew, so an unchanged
	 * colour pair triggers no redraw.
	 */
	private TextColorButtonImage _textColorButtonImage;
	/**
	 * All three constructors run init after the superclass constructor, so a bar built in code,
	 * from XML, or from XML with a style ends up in the same state.
	 */
	public NtTextUnitInputStyleBar(Context context) {
		super(context);
		init(context);
	}
	
	public NtTextUnitInputStyleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NtTextUnitInputStyleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	// 初期化
	private void init(Context context) {
		// Inflating with this as the root adds the layout's children directly to this
		// LinearLayout, and the findViewById calls below depend on that.
		LayoutInflater.from(context).inflate(R.layout.textunit_input_style_bar, this);
		
		_fontSizeMinusBtn = (ImageButton)findViewById(R.id.fontsizeMinusBtn);
		_fontSizeBtn = (ImageButtonWithText)findViewById(R.id.fontsizeBtn);
		_fontSizePlusBtn = (ImageButton)findViewById(R.id.fontsizePlusBtn);
		_textColorBtn = (ImageButton)findViewById(R.id.textColorBtn);
		_boldBtn = (ToggleButton)findViewById(R.id.boldBtn);
		_italicBtn = (ToggleButton)findViewById(R.id.italicBtn);
		_underlineBtn = (ToggleButton)findViewById(R.id.underlineBtn);
		_strikeoutBtn = (ToggleButton)findViewById(R.id.strikeoutBtn);
		_textAlignBtn = (ImageButton)findViewById(R.id.textAlignBtn);
		_listBtn = (ImageButton)findViewById(R.id.listBtn);
		_insertLineSeparatorBtn = (ImageButton)findViewById(R.id.insertLineSeparatorBtn);
		// Plain buttons use click listeners and the toggles use checked-change listeners; both
		// kinds route to this object, which dispatches on the view id.
		_fontSizeMinusBtn.setOnClickListener(this);
		_fontSizeBtn.setOnClickListener(this);
		_fontSizePlusBtn.setOnClickListener(this);
		_textColorBtn.setOnClickListener(this);
		_boldBtn.setOnCheckedChangeListener(this);
		_italicBtn.setOnCheckedChangeListener(this);
		_underlineBtn.setOnCheckedChangeListener(this);
		_strikeoutBtn.setOnCheckedChangeListener(this);
		_textAlignBtn.setOnClickListener(this);
		_listBtn.setOnClickListener(this);
		_insertLineSeparatorBtn.setOnClickListener(this);
		
		resetButtonStyle();
		
		// This must exist before any setTextColor or setTextBackgroundColor call, since both
		// redraw the colour button through it; until the first such call, the button keeps the
		// background from the layout.
		_textColorButtonImage = new TextColorButtonImage();
    }
	
	/**
	 * Selects the alignment artwork and the list button's visibility from the TextParagraphList
	 * feature; INVISIBLE keeps the list button's space in the row, so the other buttons do not
	 * shift. It is public, so it can be run again after construction.
	 */
	public void resetButtonStyle() {
		NtFeatureManager featureManager = NtFeatureManager.getInstance();
		if(featureManager.isAvailable(NtFeature.TextParagraphList)) {
			_textAlignBtn.setBackgroundResource(R.drawable.tuisb_textalign);
			_listBtn.setEnabled(true);
			_listBtn.setVisibility(View.VISIBLE);
		} else {
			_textAlignBtn.setBackgroundResource(R.drawable.tuisb_textalign_single);
			_listBtn.setEnabled(false);
			_listBtn.setVisibility(View.INVISIBLE);
		}
	}

	// 状態保存
	@Override
	protected Parcelable onSaveInstanceState() {
		// Saves the current field values in a SavedState that wraps the superclass state.
		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, this);
	}
	// 状態復帰
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Restores through the public setters so the size label, toggle checks and colour button
		// image are refreshed along with the fields; the toggle setters detach their listeners, so
		// restoring neither adds modified flags nor changes the unit's text.
		if (state instanceof SavedState) {
			SavedState savedState = (SavedState)state;
			super.onRestoreInstanceState(savedState.getSuperState());
			
			_modifiedFlag = savedState.modifiedFlag;
			setFontSize(savedState.fontSize, savedState.isFontSizeDefault);
			setTextColor(savedState.textColor, savedState.isTextColorDefault);
			setFontBold(savedState.fontBold);
			setFontItalic(savedState.fontItalic);
			setFontUnderline(savedState.fontUnderline);
			setFontStrikeThrough(savedState.fontStrikeThrough);
			setTextBackgroundColor(savedState.textBackgroundColor, savedState.useTextBackgroundColor);
			setSelectedStateTextKindValue(savedState.selectedStateTextKind);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
    	// Adopts the document's focused unit only when it is a text unit; if any link in the chain
    	// is missing, or the unit is another kind, the previous _unitController is kept.
    	NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
    	NtDocument document = editorWindowController.getDocument();
    	if (document != null) {
			INtAppFrame frame = document.getAppFrame();
			if (frame != null) {
				NtUnitController unitController = frame.getFocusUnit();
				if (unitController instanceof UnTextUnit) {
					_unitController = (UnTextUnit)unitController;
				}
			}
		}
		super.onAttachedToWindow();
	}
	
    // 表示状態の変更
	@Override
	public void setVisibility(int visibility) {
		// The controller is notified on every call, even when visibility does not change; VISIBLE
		// reports true, while INVISIBLE and GONE both report false.
		super.setVisibility(visibility);

		// 通知する
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		editorWindowController.onTextUnitInputStyleBarVisibilityChanged(visibility == View.VISIBLE);
	}
	
	// 設定環境をInputStyleBarの状態にして返す
	public Attributes overrideAttributes(Attributes attr) {
		MutableStringAttributes newStrAttr = null;
		IAttributesAccess newAttr;
		if(null == attr) {
			newAttr = newStrAttr = new MutableStringAttributes();
		} else if(attr instanceof StringAttributes) {
			newAttr = newStrAttr = new MutableStringAttributes((StringAttributes)attr);
		} else {
			newAttr = new MutableStrokeAttributes(attr);
		}
		
		// A 0 size (unknown) changes nothing. A default size clears the explicit size so the
		// unit's default applies; otherwise, for example, _fontSize 14 sets size 14.
		if(_modifiedFlag.contains(Attributes.PropertyFlag.FontSize)) {
			if(0 < _fontSize) {
				if(_isFontSizeDefault) {
					newAttr.setUseFontSize(false);
				} else {
					newAttr.setFontSize(_fontSize);
				}
			}
	    }
		// A null _textColor (unknown or transparent) leaves the input's colour as it was, even
		// when the Color flag is set.
		if(_modifiedFlag.contains(Attributes.PropertyFlag.Color)) {
			if(null != _textColor) {
				if(_isTextColorDefault) {
					newAttr.setUseColor(false);
				} else {
					newAttr.setColor(new ColorComponent(_textColor.intValue()));
				}
			}
	    	
		}
    	
    	// 太字設定
    	if(_modifiedFlag.contains(Attributes.PropertyFlag.FontWeight)) {
    		// Bold sets weight 700. Not bold removes the weight setting rather than writing 400,
    		// whereas btnFontBold_Click sends 400 for selected text.
    		if(_fontBold) {
    			newAttr.setFontWeight(700);
    		} else {
    			newAttr.setUseFontWeight(false);
    		}
        }
		if(_modifiedFlag.contains(Attributes.PropertyFlag.Italic)) {
			if(null != newStrAttr) {
				newStrAttr.setItalic(_fontItalic);
			}
		}
		if(_modifiedFlag.contains(Attributes.PropertyFlag.Underline)) {
			newAttr.setUnderline(_fontUnderline);
		}
		if(_modifiedFlag.contains(Attributes.PropertyFlag.Strikeout)) {
			newAttr.setStrikeout(_fontStrikeThrough);
		}
		if(_modifiedFlag.contains(Attributes.PropertyFlag.BackgroundColor)) {
			// Two consistent states are handled: no background with no real colour clears the
			// background using a placeholder component, and a background in use with a real colour
			// sets that colour. Mixed combinations, such as use true with a null colour, leave the
			// input's background unchanged.
			if(!_useTextBackgroundColor && (_textBackgroundColor == null || BackgroundColor.isColorNone(_textBackgroundColor))) {
				newAttr.setBackgroundColor(new ColorComponent(0.0f, 1.0f, 1.0f, 1.0f));
				newAttr.setUseBackgroundColor(false);
			} else if(_useTextBackgroundColor && _textBackgroundColor != null && !BackgroundColor.isColorNone(_textBackgroundColor)) {
				newAttr.setBackgroundColor(new ColorComponent(_textBackgroundColor.intValue()));
				newAttr.setUseBackgroundColor(true);
			}
		}
    	
    	// The cast holds only because both mutable classes created above are Attributes; otherwise
    	// it would throw ClassCastException.
    	return (Attributes) newAttr;
    }
	
	/**
	 * Refreshes only values still marked as default, so an explicitly chosen size or colour is not
	 * overwritten when the unit's default style changes; unitStyle must not be null.
	 */
	public void updateDefaultValue(UnitStyles unitStyle) {
		if((unitStyle.fontSize != null) && _isFontSizeDefault) {
			// フォントサイズ
			setFontSize(unitStyle.fontSize, true);
		}
		if((unitStyle.charColor != null) && _isTextColorDefault) {
			// フォント色
			setTextColor(unitStyle.charColor, true);
		}
	}
	
	public void setUnitController(UnTextUnit unitController) {
		_unitController = unitController;
	}
	
	/**
	 * Replaces the set rather than clearing it, so a SavedState built earlier keeps the flags it
	 * captured.
	 */
	public void clearModifiedFlag() {
		_modifiedFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);
	}

	/**
	 * Non-positive input means unknown: it stores 0 and blanks the label. Other input is clamped
	 * to 4..96. For example, 12.0f shows "12" and 10.5f shows "10.5".
	 */
	public void setFontSize(float fontSize, boolean isDefault) {
		if(fontSize <= 0) {
			_fontSize = 0; // 0以下の場合はない値とみなす
		} else {
			_fontSize = fontSize;

			if(_fontSize < 4.0f) { // 最小サイズを指定
				_fontSize = 4.0f;
			} else if(_fontSize > 96.0f) { // 最大サイズを指定
				_fontSize = 96.0f;
			}
		}
		_isFontSizeDefault = isDefault;
		
		if(_fontSize <= 0) {
			_fontSizeBtn.setText("");
		}
		else {
			String fontSizeStr = String.valueOf(fontSize);

			// String.valueOf(12.0f) gives "12.0", so a whole number is reformatted through an int
			// cast to drop the ".0".
			if (fontSizeStr.endsWith(".0")) {
				fontSizeStr = String.valueOf((int)fontSize);
			}
			_fontSizeBtn.setText(fontSizeStr);
		}
	}	

	/**
	 * The listener is detached around setChecked so that changing the toggle from code does not
	 * run btnFontBold_Click, which would add a modified flag and restyle the selection; the next
	 * three setters follow the same pattern.
	 */
	public void setFontBold(boolean value) {
		_fontBold = value;
		_boldBtn.setOnCheckedChangeListener(null);
		_boldBtn.setChecked(value);
		_boldBtn.setOnCheckedChangeListener(this);
	}
	
	public void setFontItalic(boolean value) {
		_fontItalic = value;
		_italicBtn.setOnCheckedChangeListener(null);
		_italicBtn.setChecked(value);
		_italicBtn.setOnCheckedChangeListener(this);
	}
	
	public void setFontUnderline(boolean value) {
		_fontUnderline = value;
		_underlineBtn.setOnCheckedChangeListener(null);
		_underlineBtn.setChecked(value);
		_underlineBtn.setOnCheckedChangeListener(this);
	}
	
	public void setFontStrikeThrough(boolean value) {
		_fontStrikeThrough = value;
		_strikeoutBtn.setOnCheckedChangeListener(null);
		_strikeoutBtn.setChecked(value);
		_strikeoutBtn.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Fully transparent colours become null, so the bar treats them as no colour; for example,
	 * Color.argb(0, 255, 255, 255) is stored as null. The button image is then rebuilt.
	 */
	public void setTextColor(Integer textColor, boolean isDefault) {
		_textColor = textColor;
		if(_textColor != null && Color.alpha(_textColor) == 0) {
			_textColor = null;
		}
		_isTextColorDefault = isDefault;
		setTextColorButtonColor();
	}
	
	/**
	 * The colour dialog clears the background by passing a transparent colour, which is stored
	 * here as null; the colour button then draws its white fallback.
	 */
	public void setTextBackgroundColor(Integer textBackgroundColor, boolean useTextBackgroundColor) {
		_textBackgroundColor = textBackgroundColor;
		if(_textBackgroundColor != null && Color.alpha(_textBackgroundColor) == 0) {
			_textBackgroundColor = null;
		}
		_useTextBackgroundColor = useTextBackgroundColor;
		setTextColorButtonColor();
	}
	
	// 文字色ボタンの色を更新
	private void setTextColorButtonColor() {
		// A null result means either the colours have not changed since the last build or the mask
		// resource could not be decoded; in both cases the button keeps its current drawable.
		ArrayList<Bitmap> bmps = _textColorButtonImage.createNewBitmap(_textColor, _textBackgroundColor);
		if((null != bmps) && (2 == bmps.size())) {
			
			BitmapDrawable normalDrawable = new BitmapDrawable(CmUtils.getApplicationContext().getResources(), bmps.get(0));
			BitmapDrawable pushedDrawable = new BitmapDrawable(CmUtils.getApplicationContext().getResources(), bmps.get(1));
			
			StateListDrawable drawable = new StateListDrawable();
			// StateListDrawable uses the first state set that matches, so the pressed and focused
			// entries must come before the enabled entry; otherwise a pressed enabled button would
			// show the normal image.
			drawable.addState(new int[] { android.R.attr.state_pressed}, pushedDrawable);
			drawable.addState(new int[] { android.R.attr.state_focused}, pushedDrawable);
			drawable.addState(new int[] { android.R.attr.state_enabled}, normalDrawable);
			_textColorBtn.setBackgroundDrawable(drawable);
		}
	}

	@Override
	public void onClick(View view) {
		// The toggle ids do not appear here because toggles report through onCheckedChanged; ids
		// that match no case are ignored.
		switch (view.getId()) {
		case R.id.fontsizeMinusBtn:
			btnFontSizeMinus_Click();
			break;
		case R.id.fontsizeBtn:
			btnFontSize_Tapped();
			break;
		case R.id.fontsizePlusBtn:
			btnFontSizePlus_Click();
			break;
		case R.id.textColorBtn:
			btnFontColor_Tapped();
			break;
		case R.id.textAlignBtn:
			btnTextAlign_Click();
			break;
		case R.id.listBtn:
			btnBulletedList_Click();
			break;
		case R.id.insertLineSeparatorBtn:
			btnInsertLineSeparator_Click();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Runs for user taps, and also for setChecked calls made while the listener is attached.
		switch (button.getId()) {
		case R.id.boldBtn:
			btnFontBold_Click(isChecked);
			break;
		case R.id.italicBtn:
			btnFontItalic_Click(isChecked);
			break;
		case R.id.underlineBtn:
			btnFontUnderline_Click(isChecked);
			break;
		case R.id.strikeoutBtn:
			btnFontStrikeThrough_Click(isChecked);
			break;
		}
	}
	
	
	/**
	 * Used as command objects in the list menu; onSelect tells them apart from TextAlignCommand by
	 * type.
	 */
	private enum ListCommand {
		BulletedList,
		BulletedListNumberd,
		BulletedListLevelDemote,
		BulletedListLevelPromote,
		BulletedListRemove,
	}

	// メニュー選択時のHandler
	@Override
	public void onSelect(View source, Object command, Object param) {
		// Both pop-up menus use this object as their listener, so the command's enum type decides
		// which handler runs; any other command type is ignored.
		if (command instanceof TextAlignCommand) {
			btnTextAlign_Tapped((TextAlignCommand)command);
		} else if(command instanceof ListCommand ) {
			btnBulletedList_Tapped((ListCommand)command);
		}
	}
	
	// サイズフィールドの基準値を取得
	private float sizeChangeBaseSize() {
		// 現状のフォントサイズを取得
		float fontSize = _fontSize;	// ベースはUIで入力中のサイズかもしれない
		// 選択範囲か、カーソル位置のフォントサイズを取得
		if ((_fontSize <= 0) && (_unitController != null)) {	// フォントサイズフィールドが未初期化
			// Reached only while the size is unknown (0). It reads the attributes of the
			// one-position range starting at the selection start, and uses the unit's default size
			// when that text has no explicit size.
			ITextInput textInput = _unitController.getTextInput();
			if(null != textInput) {
				TextPosition startPosition = textInput.getSelectedTextRange().getStart();
				TextPosition endPosition = textInput.positionFromPosition(startPosition, 1);
				TextRange textRange = textInput.textRangeFromPosition(startPosition, endPosition);
				Attributes attr = _unitController.GetAttributesInRange(textRange);
				fontSize = attr.getFontSize();
				if(!attr.isUseFontSize()) // デフォルトフォントサイズの場合
				{
					fontSize = _unitController.GetDefaultFontSize();
				}
			}
		}

		// Returns _fontSize unchanged when it is positive, and 0 when there is no controller or
		// text input to query.
		return fontSize;
	}

	// フォントサイズの増減
	private void btnFontSizeAmount_Tapped(float fontSizeAmount) {
		// 現状のフォントサイズを取得
		float fontSize = sizeChangeBaseSize(); 

		// For example, a base of 12 with the minus button gives adjustFontSize(11). When the
		// adjusted value equals the current _fontSize, nothing is flagged or changed.
		float newValue = UnTextUnit.adjustFontSize(fontSize + fontSizeAmount);
		// 現在のサイズと異なる場合は変更する
		if(newValue != _fontSize) {
			// With an empty selection, only the bar's state changes, and the new size reaches
			// later input through overrideAttributes.
			_modifiedFlag.add(Attributes.PropertyFlag.FontSize);
			setFontSize(newValue, false);
			
			// 選択範囲内の文字のフォントを変更
			if(!_unitController.getSelectedTextRange().isEmpty()) {
				_unitController.changeAttrFontSize(newValue, false);
			}
		}
	}
	// フォントサイズ縮小
	private void btnFontSizeMinus_Click() {
		// Steps the size down by one before adjustFontSize is applied; the plus button below steps
		// it up by one.
		btnFontSizeAmount_Tapped(-1);
	}
	
	// フォントサイズ拡大
	private void btnFontSizePlus_Click() {
		btnFontSizeAmount_Tapped(1);
	}
	
	private void btnFontSize_Tapped() {
		TextModel textModel = (TextModel)_unitController.getModel();
		// The dialog needs the model's default size so that choosing "default" can show and store
		// the actual default value.
		final float defSize = textModel.getDefaultStringAttributes().getFontSize();
		float fontSize = sizeChangeBaseSize();

		final TextSize dlg = new TextSize(fontSize, _isFontSizeDefault, defSize);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle params, boolean isOKClick) {
				// OKが選択されなかったか、size値およびデフォルトかのどちらかが正しく設定されていなかった場合は、処理を中断し何もしない
				if(isOKClick) {
					if(dlg.isToDefault() || !Float.isNaN(dlg.getTextSize())) {
						float newValue = 0.0f;
						// The default branch runs only when the dialog switches to default from a
						// non-default state; if the bar was already at default, the else branch
						// runs with the dialog's size.
						if(dlg.isToDefault() && (dlg.isToDefault() != _isFontSizeDefault ))
						{
							// デフォルトに設定された場合 
							setFontSize(defSize, true);
							_modifiedFlag.add(Attributes.PropertyFlag.FontSize);
						}
						else
						{
							newValue = UnTextUnit.adjustFontSize(dlg.getTextSize());
							if(_fontSize != newValue) {
								setFontSize(newValue, false);
								_modifiedFlag.add(Attributes.PropertyFlag.FontSize);
							}
						}
						
						// 選択範囲内の文字のフォントを変更
						if(!_unitController.getSelectedTextRange().isEmpty() &&
								_modifiedFlag.contains(Attributes.PropertyFlag.FontSize)) {
							_unitController.changeAttrFontSize(_fontSize, _isFontSizeDefault);
						}
					}
				}
			}
		});

		// The closed listener is attached before show; when there is no editor delegate, the
		// dialog is never shown and the listener never runs.
		INtEditor editorInterface = NtEditorWindowController.editorDelegate();
		if(null != editorInterface) {
			FragmentManager fm = editorInterface.getActivity().getFragmentManager();
			dlg.show(fm, "TextSize");
		}
	}

	private void btnFontBold_Click(boolean newValue) {
		// The flag is added even when the selection is empty, so the choice still applies to later
		// input through overrideAttributes; the three toggle handlers below follow the same
		// pattern.
		_modifiedFlag.add(Attributes.PropertyFlag.FontWeight);
		_fontBold = newValue;
		if(_unitController != null) {
			// 選択範囲内の文字のフォントを変更
			if(!_unitController.getSelectedTextRange().isEmpty()) {
				_unitController.changeAttrFontWeight(_fontBold ? 700 : 400);
			}
		}
	}

	private void btnFontItalic_Click(boolean newValue) {
		_modifiedFlag.add(Attributes.PropertyFlag.Italic);
		_fontItalic = newValue;
		if(_unitController != null) {
			// 選択範囲内の文字のフォントを変更
			if(!_unitController.getSelectedTextRange().isEmpty()) {
				_unitController.changeAttrFontItalic(_fontItalic);
			}
		}
	}
	
	private void btnFontUnderline_Click(boolean newValue) {
		_modifiedFlag.add(Attributes.PropertyFlag.Underline);
		_fontUnderline = newValue;
		if(_unitController != null) {
			// 選択範囲内の文字のフォントを変更
			if(!_unitController.getSelectedTextRange().isEmpty()) {
				_unitController.changeAttrFontUnderline(_fontUnderline);
			}
		}
	}

	private void btnFontStrikeThrough_Click(boolean newValue) {
		_modifiedFlag.add(Attributes.PropertyFlag.Strikeout);
		_fontStrikeThrough = newValue;
		if(_unitController != null) {
			// 選択範囲内の文字のフォントを変更
			if(!_unitController.getSelectedTextRange().isEmpty()) {
				_unitController.changeAttrFontStrikeThrough(_fontStrikeThrough);
			}
		}
	}

	private void btnFontColor_Tapped() {
		// デフォルト文字色を取得
		TextModel textModel = (TextModel)_unitController.getModel();
		// The default colour is read as a UI colour int so it can be stored in _textColor and
		// passed to the dialog.
		final int defColor = textModel.getDefaultStringAttributes().getColor().getUIColor();
		final TextAndBackgroundColor dlg = new TextAndBackgroundColor(_textColor, _isTextColorDefault, defColor, 
				_textBackgroundColor, _useTextBackgroundColor);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			@Override
			public void onDialogClosed(String tag, Bundle params, boolean isOKClick) {
				// OKが選択されなかったか、色およびデフォルトかのどれも設定されていなかった場合は、処理を中断し何もしない
				if(isOKClick) {
					// Continues only when the dialog returned at least one usable choice.
					if(dlg.isToDefault() 
							|| dlg.getInkColors() != null
							|| dlg.isUseBackgroundColor()
							|| dlg.getBackgroundColor() != null) {
						// カラーボタンの色変更
						Integer uColor = _textColor;
						boolean toDefault = _isTextColorDefault;
						String inkType = null;
						String inkId = null;
						List<Integer> inkColors = null;
						Integer bgColor = _textBackgroundColor;
						boolean useBGColor = _useTextBackgroundColor;
						if(dlg.isToDefault() && (dlg.isToDefault() != _isTextColorDefault))
						{
							// デフォルトに設定された場合
							_modifiedFlag.add(Attributes.PropertyFlag.Color);
							setTextColor(defColor, true);
							uColor = defColor;
							toDefault = true;
						}
						else
						{
							Integer newValue = null;
							// Only the first ink colour becomes the text colour; the full list is
							// forwarded to the unit below.
							if(dlg.getInkColors() != null && dlg.getInkColors().size() > 0) {
								newValue = dlg.getInkColors().get(0);
							}
							// Choosing the colour that is already set adds no flag.
							if (newValue != null && !newValue.equals(_textColor)) {
								_modifiedFlag.add(Attributes.PropertyFlag.Color);
								setTextColor(newValue, false);
								uColor = newValue;
								toDefault = false;
							}
						}
						// Ink details are forwarded only while the Color flag is set, whether it
						// was set by this dialog or by an earlier change.
						if(_modifiedFlag.contains(Attributes.PropertyFlag.Color)) {
							inkType = dlg.getInkType();
							inkId = dlg.getInkId();
							inkColors = dlg.getInkColors();
						}
						// 背景色の設定
						if(!dlg.isUseBackgroundColor() && (dlg.isUseBackgroundColor() != _useTextBackgroundColor)) {
							// 背景色なしに設定された場合
							_modifiedFlag.add(Attributes.PropertyFlag.BackgroundColor);
							// The transparent white is stored as null by setTextBackgroundColor,
							// while the same transparent value is passed to the unit through
							// bgColor.
							setTextBackgroundColor(Color.argb(0, 255, 255, 255), false);
							useBGColor = false;
							bgColor = Color.argb(0, 255, 255, 255);
						} else if(dlg.isUseBackgroundColor()) {
							Integer newBG = dlg.getBackgroundColor();
							// A background colour is flagged only when it differs from the current
							// one, or when there was none before.
							if(newBG != null && (_textBackgroundColor == null || !newBG.equals(_textBackgroundColor))) {
								_modifiedFlag.add(Attributes.PropertyFlag.BackgroundColor);
								setTextBackgroundColor(newBG, true);
								useBGColor = true;
								bgColor = newBG;
							}
						}
						// 選択範囲内の文字のフォントを変更
						if(!_unitController.getSelectedTextRange().isEmpty() && 
								(_modifiedFlag.contains(Attributes.PropertyFlag.Color) || _modifiedFlag.contains(Attributes.PropertyFlag.BackgroundColor))) {
							_unitController.changeAttrTextAndBackgroundColor(uColor, toDefault, inkType, inkColors, inkId, bgColor, useBGColor);
						}
					}
					
				}
			}

		});

		INtEditor editorInterface = NtEditorWindowController.editorDelegate();
		if(null != editorInterface) {
			FragmentManager fm = editorInterface.getActivity().getFragmentManager();
			dlg.show(fm, "TextAndBackgroundColor");
		}
	}

	private void btnTextAlign_Click() {
		// Builds three alignment items that use the same icon for the normal and pressed states,
		// then opens the menu upward from the alignment button's bounds.
		ArrayList<UiMenuItem> menuList = new ArrayList<UiMenuItem>();

		// 左揃え
		UiMenuItem menu;
		menu = new UiMenuItem(TextAlignCommand.Left, null, R.string.ContextMenu_TextAlign_Left);
		menu.set_NormalIcon_resid(R.drawable.tuisb_ta_left);
		menu.set_PushIcon_resid(R.drawable.tuisb_ta_left);
		menuList.add(menu);
		// 中央揃え
		menu = new UiMenuItem(TextAlignCommand.Center, null, R.string.ContextMenu_TextAlign_Center);
		menu.set_NormalIcon_resid(R.drawable.tuisb_ta_center);
		menu.set_PushIcon_resid(R.drawable.tuisb_ta_center);
		menuList.add(menu);
		// 右揃え
		menu = new UiMenuItem(TextAlignCommand.Right, null, R.string.ContextMenu_TextAlign_Right);
		menu.set_NormalIcon_resid(R.drawable.tuisb_ta_right);
		menu.set_PushIcon_resid(R.drawable.tuisb_ta_right);
		menuList.add(menu);

		INtEditor editorInterface = NtEditorWindowController.editorDelegate();
		editorInterface.getMenu().ShowActionMenu(menuList, this, getAnchorRect(_textAlignBtn), CustomMenuView.MenuDirection.MENU_UP);
	}
	
	/**
	 * Center maps to ParagraphStyle.Align.Centering in btnTextAlign_Tapped.
	 */
	private static enum TextAlignCommand {
		Left,
		Center,
		Right,
	}
	
	private void btnTextAlign_Tapped(TextAlignCommand command) {
		if(_unitController != null) {
			switch(command) {
			case Left:
				_unitController.changeTextAlign(ParagraphStyle.Align.Left);
				break;
			case Center:
				_unitController.changeTextAlign(ParagraphStyle.Align.Centering);
				break;
			case Right:
				_unitController.changeTextAlign(ParagraphStyle.Align.Right);
				break;
			}
		}
	}

	private void btnBulletedList_Click() {
		// The two insert items are always added. Demote, promote and remove are added only when
		// the focused text unit, taken from UnTextUnitStateManager rather than _unitController,
		// allows those commands.
		ArrayList<UiMenuItem> menuList = new ArrayList<UiMenuItem>();

		// 箇条書きリスト挿入
		UiMenuItem menu;
		menu = new UiMenuItem(ListCommand.BulletedList, null, R.string.CONTEXTMENU_TEXT_BULLETEDLIST);
		menu.set_NormalIcon_resid(R.drawable.tuisb_list_mark);
		menu.set_PushIcon_resid(R.drawable.tuisb_list_mark);
		menuList.add(menu);
		// 番号付きリスト挿入
		menu = new UiMenuItem(ListCommand.BulletedListNumberd, null, R.string.CONTEXTMENU_TEXT_NUMBEREDLIST);
		menu.set_NormalIcon_resid(R.drawable.tuisb_list_number);
		menu.set_PushIcon_resid(R.drawable.tuisb_list_number);
		menuList.add(menu);
		
		// リスト設定済みの文字列か？
		UnTextUnit focusTextUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
		if (focusTextUnit != null) {
			// インデント上げ
			if(focusTextUnit.canPerformCommand(UnTextUnit.CommandId.BulletedListLevelDemote)) {
				menu = new UiMenuItem(ListCommand.BulletedListLevelDemote, null, R.string.CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL);
				menu.set_NormalIcon_resid(R.drawable.tuisb_list_indent_right);
				menu.set_PushIcon_resid(R.drawable.tuisb_list_indent_right);
				menuList.add(menu);
			}
			// インデント下げ
			if(focusTextUnit.canPerformCommand(UnTextUnit.CommandId.BulletedListLevelPromote)) {
				menu = new UiMenuItem(ListCommand.BulletedListLevelPromote, null, R.string.CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL);
				menu.set_NormalIcon_resid(R.drawable.tuisb_list_indent_left);
				menu.set_PushIcon_resid(R.drawable.tuisb_list_indent_left);
				menuList.add(menu);
			}
			// リストフォーマットが設定されている
			if(focusTextUnit.canPerformCommand(UnTextUnit.CommandId.BulletedListRemove)) {
				menu = new UiMenuItem(ListCommand.BulletedListRemove, null, R.string.CONTEXTMENU_TEXT_REMOVE_LISTFORMAT);
				menu.set_NormalIcon_resid(R.drawable.tuisb_list_cancel);
				menu.set_PushIcon_resid(R.drawable.tuisb_list_cancel);
				menuList.add(menu);
			}
		}
		if(menuList.size() > 0) { // メニューアイテムが作成されている場合表示
			INtEditor editorInterface = NtEditorWindowController.editorDelegate();
			editorInterface.getMenu().ShowActionMenu(menuList, this, getAnchorRect(_listBtn), CustomMenuView.MenuDirection.MENU_UP);
		}
	}

	private void btnBulletedList_Tapped(ListCommand commandId) {
		// Runs the chosen list command on the bar's own unit controller; it does nothing while no
		// controller is set.
		if(_unitController != null) {
			switch(commandId) {
			case BulletedList:
				_unitController.commandInsertBulletedList();
				break;
			case BulletedListNumberd:
				_unitController.commandInsertBulletedListNumbered();
				break;
			case BulletedListLevelDemote:
				_unitController.commandBulletedListLevelDemote();
				break;
			case BulletedListLevelPromote:
				_unitController.commandBulletedListLevelPromote();
				break;
			case BulletedListRemove:
				_unitController.commandBulletedListRemove();
				break;
			}
		}
	}
	
	private void btnInsertLineSeparator_Click() {
		if(_unitController != null) {
			// The same canPerformCommand check also sets the button's enabled state in
			// checkControlEnable.
			if(_unitController.canPerformCommand(UnTextUnit.CommandId.InsertLineSeparator)) {
				_unitController.commandInsertLineSeparator();
			}
		}
	}
	
	private Rect getAnchorRect(View view) {
		// Maps the view's own bounds through CmUtils.transformRect, then widens the rectangle by
		// the top and bottom margins. For example, a 40-pixel-high button with 4-pixel margins
		// gives a 48-pixel-high anchor. The cast requires the view's layout params to be
		// MarginLayoutParams.
		Rect anchorRect = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);
		ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		anchorRect.top -= viewLayoutParams.topMargin;
		anchorRect.bottom += viewLayoutParams.bottomMargin;
		
		return anchorRect;
	}
	
	// タブレットサイズの場合に、テキストユニット編集時にバーアイコンや詳細設定に移るボタンを表示する。上部の切り替えボタンからトグル動作できる。
	public static boolean beTextUnitInputStyleBarShown()
	{
		// タブレットサイズじゃない場合はfalseで返す
		return CmUtils.isTabletSize() && _showSetting;
	}
	
	public static void toggleShowSetting()
	{
		// タブレットサイズの場合のみ切り替える
		if(CmUtils.isTabletSize()) {
			// The new setting is persisted at once. When showing, the unit refreshes the bar's
			// values first; when hiding, GONE removes the bar from layout, and setVisibility
			// notifies the editor controller in both cases.
			_showSetting = !_showSetting;
			NtUserDefaults.getInstance().setValue("MMJTextUnitShowSytleBar", _showSetting);
			
			boolean isVisible = beTextUnitInputStyleBarShown();
			INtEditor editor = NtEditorWindowController.editorDelegate();
			NtTextUnitInputStyleBar textUnitInputStyleBar = editor.getTextUnitInputStyleBar();	
			if(isVisible && (textUnitInputStyleBar._unitController != null)) {
				textUnitInputStyleBar._unitController.updateInputStyleBar();
			}
			textUnitInputStyleBar.setVisibility(isVisible ? VISIBLE : GONE);
		}
	}
	
	public void setSelectedStateTextKind(EnumSet<TextKind> selectedStateTextKind) {
		// Stores the caller's set itself, not a copy, and then re-evaluates which buttons are
		// enabled.
		_selectedStateTextKind = selectedStateTextKind;
		checkControlEnable();
	}
	
	public void checkControlEnable() {
		// With no focused text unit, every button is enabled except the line separator button.
		boolean enabledAll = true;
		boolean enabledInsertLineSeparator = false;
		
		UnTextUnit focusTextUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
		if (focusTextUnit != null) {
			// All buttons are disabled while the focused unit is composing input or re-editing
			// strokes.
			enabledAll = !focusTextUnit.isInComposition() && !focusTextUnit.isStrokeReeditMode();
			enabledInsertLineSeparator = focusTextUnit.canPerformCommand(UnTextUnit.CommandId.InsertLineSeparator);
		} 
		
		final boolean enabledFinal = enabledAll;
		// A stroke-only selection disables bold and italic, which matches overrideAttributes
		// skipping italic for stroke attributes.
		final boolean strokeOnly = _selectedStateTextKind.contains(TextKind.Stroke) && !_selectedStateTextKind.contains(TextKind.String); 
		final boolean enabledLineSeparatorCommand = enabledInsertLineSeparator;
		
		// ボタンの有効状態はUIスレッド上で更新する
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				 _fontSizeMinusBtn.setEnabled(enabledFinal);
			     _fontSizeBtn.setEnabled(enabledFinal);
			     _fontSizePlusBtn.setEnabled(enabledFinal);
			     _textColorBtn.setEnabled(enabledFinal);
			     _boldBtn.setEnabled(enabledFinal && !strokeOnly);
			     _italicBtn.setEnabled(enabledFinal && !strokeOnly);
			     _underlineBtn.setEnabled(enabledFinal);
			     _strikeoutBtn.setEnabled(enabledFinal);
			     _textAlignBtn.setEnabled(enabledFinal);
			     _listBtn.setEnabled(enabledFinal);
			     _insertLineSeparatorBtn.setEnabled(enabledFinal && enabledLineSeparatorCommand);
			}
		 });
	}
	
	/**
	 * Packs the kinds into bits: String as 0x01 and Stroke as 0x02, so a selection containing both
	 * gives 3.
	 */
	int getSelectedStateTextKindValue() {
		int selectedStateTextKind = 0;
		if(_selectedStateTextKind.contains(TextKind.String)) {
			selectedStateTextKind |= 0x01;
		}
		if(_selectedStateTextKind.contains(TextKind.Stroke)) {
			selectedStateTextKind |= 0x02;
		}
		return selectedStateTextKind;
	}
	/**
	 * Reverses the packing and ignores other bits; for example, 2 gives a set with only Stroke. It
	 * does not call checkControlEnable.
	 */
	void setSelectedStateTextKindValue(int selectedStateTextKind) {
		_selectedStateTextKind = EnumSet.noneOf(TextKind.class);
		if(0x01 == (selectedStateTextKind & 0x01)) {
			_selectedStateTextKind.add(TextKind.String);
		}
		if(0x02 == (selectedStateTextKind & 0x02)) {
			_selectedStateTextKind.add(TextKind.Stroke);
		}
	}

	// InstanceStateを状態保存復帰する為のクラス
	public static class SavedState extends BaseSavedState {
		/**
		 * Mirrors the bar's fields; modifiedFlag goes into the parcel as an int through
		 * enumSetToInt, and the text kinds are stored as the packed int.
		 */
		public EnumSet<Attributes.PropertyFlag> modifiedFlag;
		public float fontSize;
		public boolean isFontSizeDefault;
		public Integer textColor;
		public boolean isTextColorDefault;
		public boolean fontBold;
		public boolean fontItalic;
		public boolean fontUnderline;
		public boolean fontStrikeThrough;
		public Integer textBackgroundColor;
		public boolean useTextBackgroundColor;
		public int selectedStateTextKind;
		
		
		/**
		 * Reads must follow writeToParcel exactly: the flag int, the float size, nine readValue
		 * items, then the kind int. The Integer colours may come back null, while the booleans
		 * were written from primitives and are never null.
		 */
		public SavedState(Parcel in) {
			super(in);
			
			modifiedFlag = Attributes.PropertyFlag.enumSetFromInt(in.readInt());
			fontSize = in.readFloat();
			isFontSizeDefault = (Boolean)in.readValue(null);
			textColor = (Integer)in.readValue(null);
			isTextColorDefault = (Boolean)in.readValue(null);
			fontBold = (Boolean)in.readValue(null);
			fontItalic = (Boolean)in.readValue(null);
			fontUnderline = (Boolean)in.readValue(null);
			fontStrikeThrough = (Boolean)in.readValue(null);
			textBackgroundColor = (Integer)in.readValue(null);
			useTextBackgroundColor = (Boolean)in.readValue(null);
			selectedStateTextKind = in.readInt();
		}
		
		/**
		 * Captures the live values from the bar when the state is saved.
		 */
		public SavedState(Parcelable superState, NtTextUnitInputStyleBar obj) {
			super(superState);
			
			this.modifiedFlag = obj._modifiedFlag;
			this.fontSize = obj._fontSize;
			this.isFontSizeDefault = obj._isFontSizeDefault;
			this.textColor = obj._textColor;
			this.isTextColorDefault = obj._isTextColorDefault;
			this.fontBold = obj._fontBold;
			this.fontItalic = obj._fontItalic;
			this.fontUnderline = obj._fontUnderline;
			this.fontStrikeThrough = obj._fontStrikeThrough;
			this.textBackgroundColor = obj._textBackgroundColor;
			this.useTextBackgroundColor = obj._useTextBackgroundColor;
			this.selectedStateTextKind = obj.getSelectedStateTextKindValue();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			
			dest.writeInt(Attributes.PropertyFlag.enumSetToInt(modifiedFlag));
			dest.writeFloat(fontSize);
			dest.writeValue(isFontSizeDefault);
			dest.writeValue(textColor);
			dest.writeValue(isTextColorDefault);
			dest.writeValue(fontBold);
			dest.writeValue(fontItalic);
			dest.writeValue(fontUnderline);
			dest.writeValue(fontStrikeThrough);
			dest.writeValue(textBackgroundColor);
			dest.writeValue(useTextBackgroundColor);
			dest.writeInt(selectedStateTextKind);
		}
		
		/**
		 * The framework uses this creator to rebuild a SavedState from a Parcel when the view's
		 * state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	/**
	 * Draws the normal and pressed images for the colour button. It caches the last colours drawn,
	 * so createNewBitmap returns null both when nothing changed and when the mask cannot be
	 * decoded.
	 */
	public class TextColorButtonImage {
		private Integer _createTextColor;
		private Integer _createBackgroundColor;
		// 文字色を現すBitmapイメージを作成（正規状態、クリック状態）
		// 戻り値：
		// Bitmapイメージの入った配列。正規状態、クリック状態の順番に並んでいる。エラーの場合はnullが返る
		public ArrayList<Bitmap> createNewBitmap(Integer colorValue, Integer backgroundColor) {
			ArrayList<Bitmap> bmps = null;
			
			// Colours are normalised before the cache comparison: a null text colour becomes
			// opaque black, and a null or none background becomes opaque white. Switching from
			// opaque black to null therefore causes no redraw.
			if(colorValue == null) {
				colorValue = Color.argb(255, 0, 0, 0);
			}
			if(backgroundColor == null || BackgroundColor.isColorNone(backgroundColor)) {
				backgroundColor = Color.argb(255, 255, 255, 255);
			}
			if((_createTextColor == null)
			|| (_createBackgroundColor == null)
			|| (!colorValue.equals(_createTextColor))
			|| (!backgroundColor.equals(_createBackgroundColor))
			)
			{
				
				// マスクのイメージをResourceから取得
				Bitmap maskImage = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.tuisb_font_status);
				if(maskImage != null) {
					// マスクイメージのサイズを取得
					int imageWidth = maskImage.getWidth();
					int imageHeight = maskImage.getHeight();
					Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);
					
					// ====文字色イメージ作成==========================================
					Bitmap maskedImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					Canvas maskedCanvas = new Canvas(maskedImage);
					Paint maskedPaint = new Paint();
					// マスクイメージを描く 
                    maskedCanvas.drawBitmap(maskImage, imageRect, imageRect, maskedPaint);
					// 文字色を塗る
					maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					maskedPaint.setColor(colorValue);
					maskedPaint.setStyle(Paint.Style.FILL);
					maskedCanvas.drawRect(imageRect, maskedPaint);
					maskedPaint.setXfermode(null);
					// ====文字色イメージ作成==========================================
					
					// ====背景イメージ作成イメージ作成==========================================
					Bitmap backgroundImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					Canvas backgroundCanvas = new Canvas(backgroundImage);
					Paint backgroundPaint = new Paint();
					// 背景画像を取得して描く
					Bitmap backgroundBitmap = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.tuisb_textcolor_n);
					if (null != backgroundBitmap) {
						// The button artwork is scaled to the mask's size, then overlaid with a
						// rounded rectangle, inset 1 pixel, filled with the background colour.
						backgroundCanvas.drawBitmap(backgroundBitmap, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), imageRect, backgroundPaint);
					}
					// 背景色を描く
					backgroundPaint.setColor(backgroundColor);
					backgroundPaint.setStyle(Paint.Style.FILL);
					RectF backgroundRect = new RectF(1, 1, imageWidth - 1, imageHeight - 1);
					backgroundCanvas.drawRoundRect(backgroundRect, 2, 2, backgroundPaint);
					// ====背景イメージ作成イメージ作成==========================================

					// 作成したイメージを使用してボタンイメージを作り保存する
					Bitmap buttonImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					Canvas buttonImageCanvas = new Canvas(buttonImage);
					Paint buttonImagePaint = new Paint();
					// バックのボタンイメージを描く
					buttonImagePaint.setColor(Color.argb(255, 255, 255, 255));
					RectF roundRect = new RectF(1, 1, imageWidth - 1, imageHeight - 1);
					buttonImageCanvas.drawRoundRect(roundRect, 1, 1, buttonImagePaint);
					// 背景イメージを描く
					buttonImageCanvas.drawBitmap(backgroundImage, imageRect, imageRect, buttonImagePaint);
					// 文字色イメージを描く
					buttonImageCanvas.drawBitmap(maskedImage, imageRect, imageRect, buttonImagePaint);
					
					// --- クリック時の画像を作成 ---
					Bitmap buttonImagePushed = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					Canvas buttonImageCanvasPushed = new Canvas(buttonImagePushed);
					Paint buttonImagePushedPaint = new Paint();
					// バックのボタンイメージを描く
					buttonImageCanvasPushed.drawBitmap(buttonImage, imageRect, imageRect, buttonImagePushedPaint);
					// The pressed image is the normal image with a black overlay at alpha 38 out
					// of 255, roughly 15 percent, which darkens it.
					buttonImagePushedPaint.setARGB(38, 0, 0, 0);
					RectF roundRectPushed = new RectF(1, 1, imageWidth - 1, imageHeight - 1);
					buttonImageCanvasPushed.drawRoundRect(roundRectPushed, 1, 1, buttonImagePushedPaint);
					
					// The cache is updated only after a successful build, so a failed decode is
					// retried on the next call.
					_createTextColor = colorValue;
					_createBackgroundColor = backgroundColor;
					
					bmps = new ArrayList<Bitmap>();
					bmps.add(buttonImage);
					bmps.add(buttonImagePushed);
				}
			}
			return bmps;
		}
	}
	
	public class TextColorButtonDrawable extends Drawable {
		private ImageButton _baseButton;
		
		public TextColorButtonDrawable(ImageButton button) {
			_baseButton = button;
		}

		@Override
		public void draw(Canvas canvas) {
			// マスクのイメージをResourceから取得
			Bitmap maskImage = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.tuisb_font_status);
			// キャンバスイメージサイズを取得
			@SuppressWarnings("unused") int canvasWidth = canvas.getWidth();
			@SuppressWarnings("unused") int canvasHeight = canvas.getHeight();
			
			// The mask is scaled to the base button's current width and height.
			int w = _baseButton.getWidth();
			int h = _baseButton.getHeight();
            
			Paint paint = new Paint();
			Rect srcRect = new Rect(0, 0, maskImage.getWidth(), maskImage.getHeight());
			Rect dstRect = new Rect(0, 0, w, h);
            canvas.drawBitmap(maskImage, srcRect, dstRect, paint);
		}

		@Override
		public int getOpacity() {
			// Returns 0 as the opacity value.
			return 0;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
	}
}
