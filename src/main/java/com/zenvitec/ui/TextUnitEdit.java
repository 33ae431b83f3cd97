/*
 * Provides a custom text-editing View that draws a TextModel through a TextSprite and feeds keys,
 * touches, input-method connections and context-menu commands into that model. initTextModel must
 * run before most other methods, because they use _textModel and _textSprite directly. It builds
 * or restores the model, makes this view the model's delegate and undo manager, and requests
 * layout. Edits and caret moves follow one path: change the model, call
 * setNeedsCheckCaretHideOrNot so the caret scrolls into view on the next pre-draw, then call
 * notifySelectedRangeChanged to inform the input method. Inner controller classes drive popup
 * handles for the insertion point and for the selection ends, and a shared pre-draw
 * PositionListener keeps those handles aligned.
 */
package com.zenvitec.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.CanvasContext;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.un.text.ClipboardUtils;
import com.zenvitec.un.text.ITUInputConnectionClient;
import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.MazecAction;
import com.zenvitec.un.text.TUInputConnection;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextLayoutDirection;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.text.util.CursorInfoUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the unit delegate, undo manager and input-connection client for its own TextModel, and
 * also as a one-shot pre-draw listener that scrolls the caret into view.
 */
public class TextUnitEdit extends View
	implements
		IUnTextUnitDelegate,
		ITextUndoManager,
		ITUInputConnectionClient,
		ViewTreeObserver.OnPreDrawListener
{
	/**
	 * Range the input method is currently composing. A non-null value means composition is active,
	 * which blocks tap caret moves, long clicks, paste, handle display and handle drags.
	 */
	private TextRange _composingSpan;
	/**
	 * Pixel size from the fontSize attribute. It stays 0 when the view is built without
	 * attributes, and initTextModel then uses 12 for the model's font size.
	 */
	private float _fontSize;
	private String _placeHolder;
	/**
	 * Rebuilt in onMeasure from _placeHolder at the measured width, and drawn in onDraw only while
	 * the model has no content.
	 */
	private StaticLayout _placeHolderLayout;
	private TextModel _textModel;
	private TextSprite _textSprite;
	/**
	 * Model ID saved by onSaveInstanceState. -1 means none, so initTextModel creates a fresh
	 * model; otherwise initTextModel fetches the model with this ID and resets the field to -1.
	 */
	private int _restoreTextModelId = -1;

	public TextUnitEdit(Context context) {
		super(context);
		init(context, null);
	}
	
	public TextUnitEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public TextUnitEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Shared by all three constructors. It reads the XML attributes, creates both cursor
	 * controllers, registers them for touch-mode changes and installs the long-click menu handler.
	 * The view starts non-focusable; initTextModel later makes it focusable in touch mode.
	 */
	private void init(Context context, AttributeSet attrs) {
		//--- XMLからフォントサイズとplaceHolderを取得
		if(context != null && attrs != null) {
			// Attributes are only read when an AttributeSet exists, so a view built from code
			// keeps a 0 font size and a null placeholder.
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextUnitEdit);
			// フォントサイズを取得
			_fontSize = ta.getDimensionPixelSize(R.styleable.TextUnitEdit_fontSize, 0);
			// placeHolderを取得
			_placeHolder = ta.getString(R.styleable.TextUnitEdit_placeHolder);
		}

		// 最初はフォーカスを拒否する
		this.setFocusable(false);
		// Both click flags let the base View onTouchEvent detect taps and long presses; long
		// presses then reach performLongClick and the listener below.
		this.setClickable(true);
		this.setLongClickable(true);
		
		// InsertionPointCursor と SelectionModifierCursor を設定
		_insertionPointCursorController = new InsertionPointCursorController();
		_selectionModifierCursorController = new SelectionModifierCursorController();
		
		{
			// タッチモード変更時のコールバックを受け取る設定
			final ViewTreeObserver observer = getViewTreeObserver();
			// The observer may be null, and then neither controller is told when touch mode
			// changes.
			if (observer != null) {
				observer.addOnTouchModeChangeListener(_insertionPointCursorController);
				observer.addOnTouchModeChangeListener(_selectionModifierCursorController);
			}
		}
		// コンテキストメニュー呼び出し
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long click as handled, which is what makes
				// performLongClick set _eatTouchRelease.
				if (_textModel == null) {
					return false;
				} else {
					appearContextMenu();
					return true;
				}
			}
		});
		// ハードウェアアクセラレータを無効に
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** ビュー状態の保存 */
	@Override
	protected Parcelable onSaveInstanceState()
	{
		// The base state is wrapped in SavedState only when a model exists, and only the model's
		// ID is stored, so the restore step depends on the model manager still holding a model
		// under that ID.
		Parcelable superState = super.onSaveInstanceState();
		if (_textModel != null) {
			superState = new SavedState(superState);
			((SavedState)superState).textModelId = _textModel.getModelID();
		}
		return superState;
	}

	/** ビュー状態の復帰 */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
		// Other state types go straight to the base class. A SavedState is unwrapped, and its
		// model ID is kept until the next initTextModel call uses it.
		if (!(state instanceof SavedState)) {
	        super.onRestoreInstanceState(state);
		} else {
			SavedState ss = (SavedState)state;
	        super.onRestoreInstanceState(ss.getSuperState());
	        _restoreTextModelId = ss.textModelId;
		}
    }

	/**
	 * The parcel holds the base state followed by one int, and the Parcel constructor reads them
	 * back in that same order.
	 */
	private static class SavedState extends BaseSavedState {
		public int textModelId;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(textModelId);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		private SavedState(Parcel in) {
			super(in);
			textModelId = in.readInt();
		}
	}

	/**
	 * TextModel を初期化
	 */
	public void initTextModel() {
		// モデルマネージャーを動的に取得
		NtEditorWindowController editViewController = NtEditorWindowController.getInstance();
		// Does nothing unless both the editor window controller and its main sheet are available;
		// the model manager comes from that sheet.
		if (editViewController != null) {
			NtNoteController noteController = editViewController.getMainSheet();
			if (noteController != null) {
				IModelManager modelManager = noteController.getModelManager();

				// TextModel を作成（保存状態からの復帰が優先）
				if (-1 == _restoreTextModelId) {
					// The new model uses the sheet's text unit settings plus fixed styles. For
					// example, a fontSize attribute of 18px gives a font size of 18, and a missing
					// attribute gives 12.
					_textModel = (TextModel)UnTextUnit.createNewTextModel(modelManager, noteController.getTextUnitSettings());
					
					// 書式設定
					_textModel.setUnitStyles(new UnitStyles()
					{
						{
							this.fontFamilyName = "";
							this.fontSize = 0 != _fontSize ? _fontSize : 12.0f;
							this.charColor = Color.argb(255, 0, 0, 0);
							this.bgColor = Color.argb(255, 255, 255, 255);
							this.lineHeight = 1.2f;
							this.ruledLineStyle = RuledLineStyle.None;
							this.unitBorderStyle = UnitBorderStyle.None;
							this.paddingRect = new EdgeInsets(0.2f, 0.25f, 0.2f, 0.25f);
						}
					});
					_textModel.unitWidthSelfAdjustment = false;		// 幅の自動調整はしない
				} else {
					// Restore path: the saved model is reused, and setting its width to 0 makes
					// sure onMeasure writes the measured width again. onMeasure only writes a
					// width that differs from the current one.
					_textModel = (TextModel)modelManager.getModelByID(_restoreTextModelId);
					_restoreTextModelId = -1;		// 一度使ったら無効
					_textModel.setProperty("width", 0);	// 幅は一度リセットする
				}
				
				// テキストスプライトを作成
				TextSprite oldTextSrpite = _textSprite;
				// A new sprite replaces any old one on every call; the only thing carried over is
				// whether the caret was being drawn.
				_textSprite = new TextSprite();
				_textSprite.setTextModel(_textModel);
				_textSprite.setRendererCursor(oldTextSrpite != null ? oldTextSrpite.isRedererCursor() : false);	// キャレットの描画状態を引き継ぐ
				
				// デリゲート登録
				_textModel.unitControllerDelegate = this;
				// UNDO/REDO マネージャーは自身
				_textModel.setEditTextUndoManager(this);

				// フォーカス可能に
				this.setFocusableInTouchMode(true);

				// レイアウトを再要求
				this.requestLayout();
			}
		}
	}

	/**
	 * TextModel を切り離し、初期状態に戻す。 切り離したTextModelは戻り値で返す
	 * 
	 * @return 切り離したTextModel
	 */
	public TextModel detatchTextModel() {
		final TextModel ret = _textModel;
		// Unhooks the current model's delegate, then initTextModel attaches a new model (or a
		// restored one if a restore ID is pending), so the view stays usable after the old model
		// is handed to the caller.
		ret.unitControllerDelegate = null;
		initTextModel();
		return ret;
	}

	/**
	 * Maps a MeasureSpec mode to its constant name, and to UNKNOWN for any other value.
	 */
	private String toMeasureSpecModeString(int mode) {
		String s;
		switch (mode) {
		case MeasureSpec.AT_MOST:
			s = "AT_MOST";
			break;
		case MeasureSpec.EXACTLY:
			s = "EXACTLY";
			break;
		case MeasureSpec.UNSPECIFIED:
			s = "UNSPECIFIED";
			break;
		default:
			s = "UNKNOWN";
		}
		return s;
	}
	
	/** サイズ調整 */
    @SuppressLint("DrawAllocation")
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		// Only an EXACTLY width with a model present gets custom measuring. For example, EXACTLY
		// 480 sets the model width to 480, rebuilds the line table and schedules a caret check;
		// AT_MOST or UNSPECIFIED fall back to the default View sizing.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// 幅が確定している場合のみ独自に計測する
		if (_textModel == null || MeasureSpec.EXACTLY != widthMode) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
        int proposeWidth = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 0 is never written to the model, and the line table is rebuilt only when the
        // width actually changes, so repeated measure passes at the same width skip the rebuild.
        if (proposeWidth != 0 && _textModel.getUnitWidth() != proposeWidth) {
        	_textModel.setProperty("width", proposeWidth);
        	_textModel.needsRemakeLineTable(null, true);
            // キャレット位置から再表示の必要の有無を判定
            setNeedsCheckCaretHideOrNot(_textModel.getSelectedTextRange().getEnd());
        	this.invalidate();
        }
        // Height is read from the model and then raised to at least the suggested minimum height.
        int height = (int)_textModel.getUnitHeight();

        // 最低限の高さを確保
        height = Math.max( height, getSuggestedMinimumHeight() );
        
        // スプライトをモデルに同調
        _textSprite.setWidth( proposeWidth );
        // With zero width the sprite height is also set to zero, although the measured height
        // still uses the computed value.
        _textSprite.setHeight( (proposeWidth != 0) ? height : 0 );
        if (_placeHolder != null) {
        	// The placeholder layout is rebuilt on every measure pass, so it wraps at the current
        	// width; it is drawn in gray at _fontSize.
        	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        	textPaint.setColor(Color.GRAY);
        	textPaint.setTextSize(_fontSize);
            _placeHolderLayout = new StaticLayout(
            	_placeHolder, textPaint, proposeWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
            );
        }
        
        this.setMeasuredDimension( proposeWidth, height );
    }
    
    @Override
	protected void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // キャレット描画制御
        boolean isRenderCursorOld = _textSprite.isRedererCursor(); 
        // Caret drawing follows focus: on when focus is gained, off when lost. The view is redrawn
        // only when that state actually flips.
        boolean isRenderCursor = gainFocus;
        if(isRenderCursorOld != isRenderCursor) {
		    _textSprite.setRendererCursor(isRenderCursor);
			setNeedsDisplay();	// 再描画依頼
        }
        
        // Losing focus hides both kinds of handle popup. Gaining focus reports the caret position
        // to the input method, if it has asked to monitor it.
        if(!gainFocus) {
            // コントローラを隠す
        	hideControllers();
        } else {
        	notifyImeCaretPos();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	super.onWindowFocusChanged(hasWindowFocus);

    	// Only losing window focus matters here; regaining it does not show the handles again.
    	if(!hasWindowFocus) {
			// コントローラを隠す
			hideControllers();
		}
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();

    	// Removes any pending one-shot caret-scroll listener before the popups are hidden.
    	getViewTreeObserver().removeOnPreDrawListener(this);
    	// コントローラを隠す
    	hideControllers();
    }

    /**
     * ViewTreeObserver.OnPreDrawListener#onPreDraw()
     */
	@Override
	public boolean onPreDraw() {
		// キャレット位置が見えるようにスクロール
		TextPosition end = getSelectedTextRange().getEnd();
		// Registered by setNeedsCheckCaretHideOrNot. It scrolls the caret rectangle into view
		// once, unregisters itself, and returns true so the draw goes ahead.
		scrollRectToVisible(getTextModel().caretRectInWholeViewForPosition(end), false);
		getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}

	/**
	 * 実際の描画を行う
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Without a model, or without a model manager, the view draws like a plain View.
		if (_textModel != null && _textModel.getModelManager() != null) {
			CanvasContext ctx = new CanvasContext();
			ctx.setCanvas(canvas);
			_textSprite.paint(ctx);
			// The placeholder's origin is the caret rectangle's top-left, so it starts where
			// typing would start; the canvas is saved and restored around the translation.
			if (_placeHolderLayout != null && _textModel.isContentEmpty()) {
				// キャレット位置にプレースホルダーを描画
				RectF caretRect = _textModel.caretRectInWholeViewForPosition(
						_textModel.getSelectedTextRange().getEnd());
				canvas.save();
				canvas.translate(caretRect.left, caretRect.top);
				_placeHolderLayout.draw(canvas);
				canvas.restore();
			}
		} else {
			super.onDraw(canvas);
		}
	}	

	/**
	 * テキストエディタとして扱う
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		// Returning true lets the input method manager treat this view as a text target and call
		// onCreateInputConnection.
		return true;
	}
	
	/**
	 * InputMethod の設定
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Requests plain text input with no fullscreen extract UI and no action key; the private
		// options string is passed to the input method as written.
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NONE;
		outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
		
		// Each connection created wraps this view as both its target view and its client.
		return new TUInputConnection(this, this);
	}

	/**
	 * キーボード表示
	 */
	public boolean showSoftInput() {
        // Returns whether the input method manager accepted the request, or false when the service
        // is unavailable.
        boolean ret = false;
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			ret = imm.showSoftInput(this, 0);
		}
		return ret;
	}

	/**
	 * キーボードを隠す
	 */	
	public boolean hideSoftInput() {
        boolean ret = false;
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			ret = imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		return ret;
	}

	/**
	 * タップ終了時の処理
	 * <p>
	 * 選択範囲が無ければ挿入位置のハンドルを表示する。
	 */
	private void onTapUpEvent() {
		// Runs after a tap has moved the caret. With an empty selection, any selection handles are
		// hidden and the insertion handle is shown.
		if (_textModel.getSelectedTextRange().isEmpty()) {
			hideSelectionModifierCursorController();
			_insertionPointCursorController.show();
		}
	}

	/**
	 * タッチイベント処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// The base View handles focus, click and long-press detection first; its result is
		// returned unless a release is handled below.
		final int action = event.getActionMasked();

    	// 先に親の処理を呼ぶ
    	result = super.onTouchEvent(event);
		
		if (_textModel != null) {
			// After a handled long click, the next ACTION_UP is swallowed so that release does not
			// also move the caret; the flag clears on that release.
			if (_eatTouchRelease) {
				if (action == MotionEvent.ACTION_UP) {
					_eatTouchRelease = false;
				}
			} else {
				// A release moves the caret only when this view already has focus, so the first
				// tap on an unfocused view just lets the base class give it focus.
				boolean showSoftInput = action == MotionEvent.ACTION_UP && isFocused();

		        if (showSoftInput) {
					// During composition the release is consumed without moving the caret, which
					// leaves the composing text in place.
					if (isInComposition()) {
						return true;
					}
					
		            moveCaretToPoint(new PointF(event.getX(), event.getY()));
		            
					// キーボードを出す
		        	result |= showSoftInput();
		            // The result is forced to true whatever showSoftInput returned.
		            result = true;
		            
		            onTapUpEvent();
		        }
	        }
		}
        return result;
	}

	/**
	 * ロングクリック後の ACTION_UP を無視するためのフラグ
	 */
	private boolean _eatTouchRelease = false;
	
	/** 長押し判定
	 * @return 長押しが処理されたかどうか
	 */
	@Override
	public boolean performLongClick() {
		boolean result = false;
		// Long presses are ignored when there is no model or while composing. When the base class
		// reports the click as handled, the next release is marked to be eaten.
		if (_textModel != null && !isInComposition()) {
            result = super.performLongClick();
            if (result) {
				_eatTouchRelease = true;
			}			
		}
		return result;
	}

	/**
	 * キーダウン判定
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checks run in order: a character is inserted; otherwise Delete removes text; otherwise
		// arrow keys move the caret. Any other key returns false so the base handling can apply.
		boolean result = true;

		// 文字
        int unichar = event.getUnicodeChar();
        if (unichar != 0) {
            // Control codes 0-31 and 128-159 are never inserted as they are. A member of the
            // newline set becomes code 10; for example, 13 becomes 10 if the set contains it. Any
            // other control code returns true only for Tab, which is thus consumed without
            // inserting anything.
            if ((0 <= unichar && unichar <= 31) || (128 <= unichar && unichar <= 159)) {
        		// 制御文字は改行のみ文字として挿入する
        		if (CharacterSet.newlineCharacterSet().characterIsMember((char)unichar)) {
        			unichar = 10;
        		} else {
        			// Tab のみ処理済みとして扱う
        			return KeyEvent.KEYCODE_TAB == keyCode;
        		}
        	}
    		// The single code point is inserted through %c, then the caret check is scheduled and
    		// the input method is informed.
    		getTextModel().insertText(String.format("%c", unichar));
            setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
            notifySelectedRangeChanged();
			return result;
		}
		
		// Delete
		if (KeyEvent.KEYCODE_DEL == keyCode) {
			// The same deleteBackward call also serves the Delete menu item when a selection
			// exists; afterwards the same scroll-and-notify steps follow as for insertion.
			endReconvertTaskIfNeeded();
			getTextModel().deleteBackward();
            setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
			notifySelectedRangeChanged();
			return result;
		}

		// 矢印
		TextLayoutDirection dir = null;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			dir = TextLayoutDirection.Up;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			dir = TextLayoutDirection.Down;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			dir = TextLayoutDirection.Left;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			dir = TextLayoutDirection.Right;
			break;
		}
		if (dir != null) {
			// Arrow keys collapse any selection to a caret one step from the selection end, in the
			// key's direction; setSelectedTextRange then scrolls and redraws.
			TextPosition newPos = getTextModel().getSelectedTextRange().getEnd();
			newPos = getTextModel().positionFromPosition(newPos, dir, 1);
			setSelectedTextRange(new TextRange(newPos));
			notifySelectedRangeChanged();
			return result;
		}

		// 未処理
		result = false;
		return result;
	}

	/**
	 * キーアップ判定
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the D-pad centre key is handled, by asking for the soft keyboard; every other key
		// returns false.
		boolean result = false;
		switch (keyCode) {
		// 中央キー
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// キーボードを表示
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(this, 0);
			}
			result = true;
			break;
		}
		return result;
	}
		
    /**
     * キャレット移動
     * <p>
     * UI座標に最も近い位置にキャレットを移動する。
     * 移動に従って通知などの連鎖動作を行う。
     * @param pointInUI	UI座標
     */
    public void moveCaretToPoint(PointF pointInUI) {
        // The point is in this view's coordinates. The nearest text position becomes an empty
        // range, that is, a plain caret.
        final TextPosition newPos = getTextModel().closestPositionToPoint(pointInUI);
        final TextRange newRange = new TextRange(newPos);
        setSelectedTextRange(newRange);
        notifySelectedRangeChanged();
    }
    
    /**
     * 選択範囲をセット
     * <p>
     * 変更された位置が見えるようにスクロールし、再描画を依頼する。
     */
    private void setSelectedTextRange(TextRange newRange) {
        // 選択範囲を適用
        final TextModel textModel = getTextModel();
        // The previous range is read before the model is updated, so both the old and the new
        // caret areas can be invalidated.
        final TextRange previousRange = textModel.getSelectedTextRange();
        textModel.setSelectedTextRange(newRange);
        // For a non-empty range the scroll targets whichever end moved, checking the start first;
        // if neither end moved, no scroll happens. A caret always scrolls to its own position.
        if (!newRange.isEmpty()) {
        	if (!previousRange.getStart().equals(newRange.getStart())) {
        		scrollRectToVisible(textModel.caretRectInWholeViewForPosition(newRange.getStart()), false);
        	} else if (!previousRange.getEnd().equals(newRange.getEnd())) {
        		scrollRectToVisible(textModel.caretRectInWholeViewForPosition(newRange.getEnd()), false);
        	}
        } else {
    		scrollRectToVisible(textModel.caretRectInWholeViewForPosition(newRange.getEnd()), false);
        }
        // 再表示
        if (!previousRange.isEmpty()) {
        	this.setNeedsDisplay();	// 選択範囲があったので全体を再描画
        } else {
            RectF caretRect = textModel.caretRectInWholeViewForPosition(previousRange.getEnd());
            this.setNeedsDisplay(caretRect);
        }
        if (!newRange.isEmpty()) {
        	this.setNeedsDisplay();
        } else {
            RectF caretRect = textModel.caretRectInWholeViewForPosition(newRange.getEnd());
            this.setNeedsDisplay(caretRect);
        }
    }

	/**
	 * 選択範囲の変更の通知
	 * <p>
	 * キャレットの位置が変わったことを手書きキー盤とIMEに通知する。
	 */
	public void notifySelectedRangeChanged() {
    	// 手書きキー盤にキャレット前のストロークを通知
    	MazecAction mazecAction = getMazecAction();
    	// The handwriting side receives the strokes that come before the caret; getMazecAction
    	// creates its object on first use.
    	if (mazecAction != null) {
    		mazecAction.notifyCursorChanged(getTextModel().getStrokesBeforeCaret());
    	}

    	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
    			Context.INPUT_METHOD_SERVICE);
    	if (imm != null) {
    		TextRange range = getSelectedTextRange();
    		// The input method receives character offsets from the document start: the caret end
    		// as both selection ends, and the composing span as its start and start plus length,
    		// or -1 and -1 when not composing. For example, a caret after 5 characters while
    		// composing 3 characters from offset 2 sends 5, 5, 2, 5.
    		int end = this.getTextModel().offsetFromPosition(
    				this.getTextModel().beginningOfDocument(), range.getEnd());
    		int candStart = -1;
    		int candEnd = -1;
    		if (_composingSpan != null) {
    			candStart = this.getTextModel().offsetFromPosition(
    					this.getTextModel().beginningOfDocument(), _composingSpan.getStart());
    			candEnd = candStart + this.getTextModel().offsetFromPosition(
    				_composingSpan.getStart(), _composingSpan.getEnd());
    		}
    		imm.updateSelection(this, end, end, candStart, candEnd);
    	}
	}

    /**
     * Rounds the float rectangle outward to whole pixels and asks the parents to bring it on
     * screen. The immediate flag is the inverse of animate, so passing false scrolls at once.
     */
    private void scrollRectToVisible(android.graphics.RectF rect, boolean animate) {
    	android.graphics.Rect bounds = new android.graphics.Rect();
    	rect.roundOut(bounds);
        requestRectangleOnScreen(bounds, !animate);
    }
    
    /**
     * Invalidates the outward-rounded rectangle, so partial pixels at the caret edges are
     * repainted too.
     */
    private void setNeedsDisplay(android.graphics.RectF rect) {
    	android.graphics.Rect bounds = new android.graphics.Rect();
    	rect.roundOut(bounds);
        this.invalidate(bounds);
    }
    
    /**
     * コンテキストメニュー生成
     * <p>
     * NtEditorWindowController に送る情報を作成する。
     */
    public void appearContextMenu() {
    	// Menu order is fixed: Select, Select All, Cut, Copy, Paste, Delete. Each item is added
    	// only when canPerformCommand allows it, and an empty list shows nothing.
    	ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        if (this.canPerformCommand(CommandId.Select)) {
        	final UiMenuItem item = new UiMenuItem(CommandId.Select, null, R.string.ContextMenu_Select);
        	menus.add(item);
        }
        if (this.canPerformCommand(CommandId.SelectAll)) {
        	final UiMenuItem item = new UiMenuItem(CommandId.SelectAll, null, R.string.ContextMenu_SelectAll);
        	menus.add(item);
        }
        if (this.canPerformCommand(CommandId.Cut)) {
        	final UiMenuItem item = new UiMenuItem(CommandId.Cut, null, R.string.ContextMenu_Cut);
        	menus.add(item);
        }
        if (this.canPerformCommand(CommandId.Copy)) {
        	final UiMenuItem item = new UiMenuItem(CommandId.Copy, null, R.string.ContextMenu_Copy);
        	menus.add(item);
        }
        if (this.canPerformCommand(CommandId.Paste)) {
        	final UiMenuItem item = new UiMenuItem(CommandId.Paste, null, R.string.ContextMenu_Paste);
        	menus.add(item);
        }
        if (this.canPerformCommand(CommandId.Delete)) {
        	final UiMenuItem item = new UiMenuItem(CommandId.Delete, null, R.string.ContextMenu_Remove);
        	menus.add(item);
        }
        
        // The chosen item's ID is cast back to CommandId, matching the IDs placed in the list
        // above.
        MenuEventListener menuEventListener = new MenuEventListener() {
			@Override
			public void onSelect(View view, Object menuId, Object menuItemTagObject) {
				handleCommandMenu((CommandId)menuId, menuItemTagObject);
			}
        };
        this.appearContextMenuInPosition(menus, menuEventListener);
    }
    
    private void appearContextMenuInPosition(ArrayList<UiMenuItem> menus, MenuEventListener menuEventListener) {
        // 選択範囲かキャレットの位置にポップアップ表示
        if (menus.size() > 0) {
            // The anchor is the caret rectangle, or the union of the start and end rectangles for
            // a one-line selection. For a multi-line selection it is a full-width band from the
            // start line's top to the end line's bottom.
            TextRange selRange = getTextModel().getSelectedTextRange();
            RectF startRect = getTextModel().caretRectInWholeViewForPosition( selRange.getStart() );
            RectF targetRect;
            if (!selRange.isEmpty()) {
                RectF endRect = getTextModel().caretRectInWholeViewForPosition( selRange.getEnd() );
                LineTable lineTable = getTextModel().getLineTable();
                int startLineIx = lineTable.getLineIndex(selRange.getStart());
                int endLineIx = lineTable.getLineIndex(selRange.getEnd());
                if (startLineIx != endLineIx) {
                	// 複数行の場合は左を0、右をテキストビューいっぱいにする
                	targetRect = new RectF(0, startRect.top, this.getWidth(), endRect.bottom);
                } else {
               		// Same-line selection: the start rectangle is widened in place to cover the
               		// end rectangle.
               		targetRect = startRect;
               		targetRect.union(endRect);
                }
            } else {
                targetRect = startRect;
            }
            
            // 縦方向には35dp余裕を持たせる
            Resources res = CmUtils.getApplicationContext().getResources();
            // For example, at density 2.0 the anchor's bottom grows by 70 pixels.
            float density = res.getDisplayMetrics().density;
            final float agent = 35;
            targetRect.bottom += agent * density;
            Rect targetBounds = new Rect();
            // The anchor is offset by this view's window location, then intersected with the
            // view's global visible rectangle before being passed to the menu.
            targetRect.roundOut(targetBounds);
        	int[] coords = new int[2];
        	this.getLocationInWindow(coords);
        	targetBounds.offset(coords[0], coords[1]);
        	Rect visibleRect = new Rect();
        	this.getGlobalVisibleRect(visibleRect);
        	targetBounds.intersect(visibleRect);

        	NtEditorWindowController.ShowContextMenu(menus, menuEventListener, targetBounds);
        }
    }
    
    /**
     * コンテキストメニュー解除
     * <p>
     * NtEditorWindowController でメニューを解除するよう手配。
     * （全てのメニューを解除する）
     */
    public void clearContextMenu() {
		NtEditorWindowController.cancelAllMenus();
    }
    
    /**
     * コマンド種別
     */
    private enum CommandId {
    	Copy,
    	Cut,
    	Paste,
    	Delete,
    	Select,
    	SelectAll,
    }
    
    /**
     * コマンドの実行可否を判定する
     */
    private boolean canPerformCommand(CommandId commandId) {
    	// Select and Select All need text and no selection. Cut and Copy need a selection and no
    	// trial mode. Delete needs only a selection. Paste depends only on the clipboard.
    	boolean canPerform = false;
    	switch (commandId) {
    	case Select:
    		// 文字があり、選択範囲が無い場合のみ
    		if (this.isContentEmpty() || !(this.getSelectedTextRange().isEmpty())) {
    			break;
    		}
    		canPerform = true;
    		break;
    	case SelectAll:
    		// 文字があり、選択範囲が無い場合のみ
    		if (this.isContentEmpty() || !(this.getSelectedTextRange().isEmpty())) {
    			break;
    		}
    		canPerform = true;
    		break;
    	case Cut:
    		if (NtTrialManager.getInstance().isTrialMode()) {
				break;
			}
    		if (this.getSelectedTextRange().isEmpty()) {
    			break;
    		}
    		canPerform = true;
    		break;
    	case Copy:
    		if (NtTrialManager.getInstance().isTrialMode()) {
				break;
			}
    		if (this.getSelectedTextRange().isEmpty()) {
    			break;
    		}
    		canPerform = true;
    		break;
    	case Paste:
    		if (ClipboardUtils.canPaste()) {
    			canPerform = true;
    		}
    		break;
    	case Delete:
    		if (this.getSelectedTextRange().isEmpty()) {
    			break;
    		}
    		canPerform = true;
    		break;
    	}
    	return canPerform;
    }
    
    /**
     * メニューイベント処理
     * 
     * @param commandId メニュー識別値
     * @param menuItemTagObject メニュー項目識別値
     */
    private void handleCommandMenu(CommandId commandId, Object menuItemTagObject) {
    	switch (commandId) {
    	case Select:
    		commandSelect();
    		break;
        case SelectAll:
			commandSelectAll();
        	break;
        case Cut:
            this.commandCut();
            break;
        case Copy:
            this.commandCopy();
            break;
        case Paste:
            this.commandPaste();
            break;
        case Delete:
			commandDelete();
        	break;
        }
    }
    
	/**
	 * 選択 メニュー
	 */
	private void commandSelect() {
        // キャレット位置の文字範囲を選択範囲にする
        TextModel textModel = getTextModel();
        // A null range leaves the selection unchanged. The menu is posted so it is built on a
        // later message, after this menu callback has returned.
        TextRange uiRange = textModel.characterRangeAtPosition( textModel.getSelectedTextRange().getStart() );
        if (uiRange != null) {
            textModel.setSelectedTextRange(uiRange);
        }
        // 選択範囲に合わせてカーソル位置などを更新
		notifySelectedRangeChanged();
		// 再描画
		this.setNeedsDisplay();
		// 選択領域の両端ドラッガブルカーソルコントローラを表示
		_selectionModifierCursorController.show();
        // 後から改めてコンテキストメニューを表示する
        post(new Runnable() { public void run() {
        	// その範囲に対するコンテキストメニューを表示
        	TextUnitEdit.this.appearContextMenu();
        }});
	}

	/**
	 * すべて選択 メニュー
	 */
	private void commandSelectAll() {
        // 選択範囲をすべて選択する
        TextRange textRange = getTextModel().getSelectedTextRange();
        // Edits the range returned by getSelectedTextRange directly instead of calling
        // setSelectedTextRange, so no scroll is requested here, and it also sets the selected-all
        // flag.
        textRange.setEmpty(false);
        textRange.setStart(getTextModel().beginningOfDocument());
        textRange.setEnd(getTextModel().endOfDocument());
        textRange.setSelectedAll(true);
		// 選択範囲に合わせてカーソル位置などを更新
		notifySelectedRangeChanged();
		// 再描画
		this.setNeedsDisplay();
		// 選択領域の両端ドラッガブルカーソルコントローラを表示
		_selectionModifierCursorController.show();
        // 後から改めてコンテキストメニューを表示する
        post(new Runnable() { public void run() {
        	// その範囲に対するコンテキストメニューを表示
        	TextUnitEdit.this.appearContextMenu();
        }});
	}

	/**
	 * カット メニュー
	 */
	private void commandCut() {
		// Copies to the clipboard first, then removes the selection from the model; commandCopy
		// rechecks its own conditions through canPerformCommand.
		if (this.canPerformCommand(CommandId.Cut)) {
			this.commandCopy();
			getTextModel().cut();
			notifySelectedRangeChanged();
			clearContextMenu();
		}
	}
	
	/**
	 * コピー メニュー
	 * <p>
	 * コピー無事完了でも失敗でも何もしない。
	 */
	private void commandCopy() {
		if (this.canPerformCommand(CommandId.Copy)) {
			TextModel textModel = getTextModel();
			ClipboardUtils.copy(textModel, textModel.getSelectedTextRange());
		}
	}

	/**
	 * ペースト メニュー
	 */
	private void commandPaste() {
		// Paste is refused during composition. The swsArray content is preferred over plainText
		// when both are present, and nothing changes if getPasteContent reports failure.
		if (this.isInComposition()) {
			return;
		}
		ClipboardUtils.PasteContent pasteContent = new ClipboardUtils.PasteContent();
		if (ClipboardUtils.getPasteContent(pasteContent)) {
			if (pasteContent.swsArray != null)
				getTextModel().paste(pasteContent.swsArray);
			else if (pasteContent.plainText != null)
				getTextModel().paste(pasteContent.plainText);
            setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
			notifySelectedRangeChanged();
			clearContextMenu();
		}
	}
	
	/**
	 * 削除 メニュー
	 */
	private void commandDelete() {
		if (this.canPerformCommand(CommandId.Delete)) {
			// Reuses deleteBackward on the current selection; this path only runs with a non-empty
			// selection.
			getTextModel().deleteBackward();
			notifySelectedRangeChanged();
		}
	}
	
	/**
	 * テキストが有るか
	 * <p>
	 * TextModelが空かどうかを判定する。
	 * @return 空ならtrue
	 */
	public boolean isContentEmpty() {
    	return getTextModel().isContentEmpty();
	}

	/**
	 * 再描画
	 */	
	@Override
	public void setNeedsDisplay() {
		this.invalidate();
	}

	@Override
	public void setNeedsDisplayFrom(TextPosition fromPos) {
		// The position is ignored, and the whole view is invalidated.
		this.invalidate();
	}
	
	/**
	 * 最小サイズに合わせて高さを調整する
	 * @param unitMinSize 最小サイズ
	 */
	@Override
	public void checkUnitMinSize(SizeF unitMinSize) {
        // Height is the minimum height rounded up, but never below the suggested minimum; for
        // example, 40.2 becomes 41. Model, sprite and layout are updated only when this differs
        // from either stored height.
        int height = Math.max((int)Math.ceil(unitMinSize.height), this.getSuggestedMinimumHeight());
		if (height != _textModel.getUnitHeight() || height != _textSprite.getHeight()) {
       		_textModel.setProperty("height", height);
       		_textSprite.setHeight(height);
       		this.requestLayout();
		}
	}

	@Override
	public void checkUnitMinSizeOnInit(SizeF unitMinSize) {
        // Uses the same height rule, but sets only the model, with no sprite update and no
        // relayout.
        int height = Math.max((int)Math.ceil(unitMinSize.height), this.getSuggestedMinimumHeight());
		_textModel.setProperty("height", height);
	}

	@Override
	public void remakeLineTableBefore() {
	}

	@Override
	public void remakeLineTableAfter() {
	}

	@Override
	public void didEndMakingLineTable() {
	}

	/**
	 * UI座標のHotSpot情報のリストの取得
	 * @return 現在は常に null
	 */
	@Override
	public List<HotSpotLocation> getHotSpotLocations() {
		return null;
	}

	/**
	 * UI座標のHotSpot情報リストの設定
	 * <p>
	 * 現在は何もしない
	 */
	@Override
	public void setHotSpotLocations(List<HotSpotLocation> value) {
	}
	
	@Override
	public boolean isVisibleHotSpots() {
		// 現在は常に false
		return false;
	}

	@Override
	public boolean hasTag(MMJEdTrdParagraphMark kind, ParagraphInfo paragInfo) {
		return false;
	}
	
	@Override
	public void removeSpellErrorLocations(TextPosition pos) {
	}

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
	public TextModel getTextModel() {
		return _textModel;
	}

	@Override
	public float adjustWidthInsidePaper(float maxWidth) {
		return 0;
	}

	@Override
	public GeometricProps getGeometricUndoOrRedo(GeometricProps props) {
		return null;
	}

	@Override
	public void setGeometricUndoOrRedo(GeometricProps props, IModel drUndoModel,
			boolean isUndo, boolean runOnUIThread) {
	}

	@Override
	public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle originalStyle) {
		return originalStyle;
	}

	@Override
	public void changedTextModelModified(boolean modified) {
	}

	@Override
	public Attributes overrideAttributesByStyleBar(Attributes attr) {
		return attr;
	}

	@Override
	public void checkSpellingAt(TextPosition positionEdited,
			IAction1<List<HotSpotLocation>> onCompletedAction) {
	}

	@Override
	public MazecAction getMazecAction() {
		// Created on the first call and reused afterwards, so the method never returns null.
		if (_mazecAction == null) {
			_mazecAction = new MazecAction(this);
		}
		return _mazecAction;
	}

	@Override
	public void insertStrokes(List<IHandwriteStrokes> strokesList, String text) {
		// Null text inserts the strokes alone; otherwise the text is inserted with the strokes
		// attached. Either way the caret check follows, but no selection notification is sent from
		// here.
		if (text == null) {
			getTextModel().insertStrokes(strokesList);
		} else {
	        getTextModel().insertText(text, strokesList);
		}
        setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
	}
	
	private boolean isInComposition() {
		return (_composingSpan != null);
	}
	
	@Override
	public TextRange getComposingSpan() {
		return _composingSpan;
	}

	@Override
	public void setComposingSpan(TextRange composingSpan) {
        // Identical or equal spans, including null replacing null, return early, so repeated
        // input-method updates do not cause redraws.
        if(composingSpan == _composingSpan || (composingSpan != null && composingSpan.equals(_composingSpan)))
        	return;    // 無変化
        _composingSpan = composingSpan;
		this.setNeedsDisplay();
	}

	@Override
	public void setDuringInsertComposingText(
			boolean isDuringInsertComposingText) {
		// The caret position is reported once a composing insert ends, not while it is in
		// progress.
		if (!isDuringInsertComposingText) {
			notifyImeCaretPos();
		}
	}

	@Override
	public List<Object> getUndoDatasForComposingText() {
		return null;
	}

	@Override
	public void setNeedsCheckCaretHideOrNot(TextPosition pos) {
		Runnable action = new Runnable() { public void run() {
			getViewTreeObserver().addOnPreDrawListener(TextUnitEdit.this);
		}};
		
		// When the line table is current, the scroll listener is registered at once. Otherwise
		// registration is posted, so it runs on a later UI message after the pending rebuild.
		if (!getTextModel().getLineTable().needsReconstruct) {
			action.run();
		} else {
			// The assert only runs when assertions are enabled; post itself still queues the
			// action in either case.
			assert CmTaskManager.getInstance().isUIThread();
			// 行表の再構築後に実行する
			post(action);
		}
	}

	@Override
	public TextRange getSelectedTextRange() {
		return _textModel.getSelectedTextRange();
	}

	@Override
	public void setSupportReedit(boolean isSupportReedit) {
	}

	@Override
	public void selectRangeAfterSendStrokes(int strokesCount) {
	}

	@Override
	public void skipStrokeReedit() {
	}

	@Override
	public void endReconvertTaskIfNeeded() {
	}

	@Override
	public void setQueueing(boolean value) {
	}
	
	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
		// IMMEDIATE sends the cursor info right now. MONITOR is stored so that later focus gains
		// and composing ends keep reporting; a mode without MONITOR turns monitoring off.
		if ((cursorUpdateMode & InputConnection.CURSOR_UPDATE_IMMEDIATE) != 0) {
			updateImeCaretPos();
		}
		_monitorCaretPos = (cursorUpdateMode & InputConnection.CURSOR_UPDATE_MONITOR) != 0;
		return true;
	}
	
	/**
	 * Sends cursor info only while the input method has asked for monitoring through
	 * requestCursorUpdates.
	 */
	private void notifyImeCaretPos() {
		if (_monitorCaretPos) {
			updateImeCaretPos();
		}
	}
	/**
	 * Set from the MONITOR flag in requestCursorUpdates; false until that is called.
	 */
	private boolean _monitorCaretPos = false;

	private void updateImeCaretPos() {
		TextPosition startPos;
		// Reports from the composition start while composing, otherwise from the selection start.
		if (_composingSpan != null) {
			startPos = _composingSpan.getStart();
		} else {
			startPos = getSelectedTextRange().getStart();
		}

		TextModel model = getTextModel();
		LineTable lineTable = model.getLineTable();
		RectF rect = lineTable.getRectOfTextPosition(startPos, model); 
		LineInfo lineInfo = lineTable.getLineInfoAtPosition(startPos);
		
		// 開始位置のカーソル情報を通知
		float x = rect.left;
		// x is the left edge of the position's rectangle; y, baseline and height describe the
		// whole line that holds it.
		float y = lineInfo.origin.y;
		float lineBase = lineInfo.baseline;
		float lineHeight = lineInfo.size.height;
		// The sprite's matrix is shifted by this view's on-screen origin, so the reported values
		// map to screen coordinates.
		Matrix matrix = _textSprite.getGlobalMatrix();
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		matrix.postTranslate(location[0], location[1]);
		// No per-character rectangles are sent.
		RectF[] charRect = null;
		
		CursorInfoUpdater.updateCursor(
				this,
				matrix,
				x, y, lineBase, lineHeight, charRect);
	}
	
	/**
	 * 選択コントローラ表示を隠す
	 * <p>
	 * 挿入コントローラ、選択コントローラの順に隠す。
	 */
	public void hideControllers() {
		hideInsertionPointCursorController();
		hideSelectionModifierCursorController();
	}

	/**
	 * InsertionPointCursorController が表示されていたら隠す
	 */
	public void hideInsertionPointCursorController() {
		// The showing state is checked now, but the hide is queued through CmTaskManager, so the
		// handle may still be on screen right after this returns.
		if (_insertionPointCursorController.isShowing()) {
			// メインスレッドで隠す
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    _insertionPointCursorController.hide();
                }});
		}
	}
	
	/**
	 * SelectionModifierCursorController が表示されていたら隠す
	 */
	@Override
	public void hideSelectionModifierCursorController() {
		if (_selectionModifierCursorController.isShowing()) {
			// メインスレッドで隠す
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
					_selectionModifierCursorController.hide();
                }});
		}
	}

	@Override
	public void updateCursorControlerPositions() {
	}
	
	private MazecAction _mazecAction;

	@Override
	public void startEditTextTask(String desc) {
	}

	@Override
	public void endEditTextTask() {
	}
	
	@Override
	public void addUndoData(Map<String, Object> param) {
	}

	private PositionListener mPositionListener;

	/**
	 * Created on first use and shared by both cursor controllers.
	 */
	private PositionListener getPositionListener() {
		if (mPositionListener == null) {
			mPositionListener = new PositionListener();
		}
		return mPositionListener;
	}

	// 描画前にハンドル位置を更新するためのリスナー
	private class PositionListener implements ViewTreeObserver.OnPreDrawListener {
		/**
		 * Holds up to six subscribers in fixed slots and is registered with the view tree only
		 * while at least one subscriber exists. Each pre-draw asks every subscriber to reposition
		 * its handles.
		 */
		private final int MAXIMUM_NUMBER_OF_LISTENERS = 6;
		private TextViewPositionListener[] mPositionListeners =
				new TextViewPositionListener[MAXIMUM_NUMBER_OF_LISTENERS];
		private int mNumberOfListeners;

		public void addSubscriber(TextViewPositionListener observer) {
			// The first subscriber attaches this listener to the tree observer.
			if (mNumberOfListeners == 0) {
				ViewTreeObserver vto = getViewTreeObserver();
				vto.addOnPreDrawListener(this);
			}

			// A subscriber already present returns with no change. Otherwise the first null slot
			// is used; for example, after slot 0 of two is freed, the next subscriber takes slot
			// 0.
			int emptySlotIndex = -1;
			for (int i = 0; i < MAXIMUM_NUMBER_OF_LISTENERS; i++) {
				TextViewPositionListener listener = mPositionListeners[i];
				if (listener == observer) {
					return;
				} else if (emptySlotIndex < 0
						&& listener == null) {
					emptySlotIndex = i;
				}
			}

			mPositionListeners[emptySlotIndex] = observer;
			mNumberOfListeners++;
		}

		/**
		 * Removing a subscriber that is not present leaves the count unchanged; when the count
		 * reaches zero, the listener is detached.
		 */
		public void removeSubscriber(TextViewPositionListener observer) {
			for (int i = 0; i < MAXIMUM_NUMBER_OF_LISTENERS; i++) {
				if (mPositionListeners[i] == observer) {
					mPositionListeners[i] = null;
					mNumberOfListeners--;
					break;
				}
			}

			if (mNumberOfListeners == 0) {
				ViewTreeObserver vto = getViewTreeObserver();
				vto.removeOnPreDrawListener(this);
			}
		}

		@Override
		public boolean onPreDraw() {
			// Returns true, so drawing goes ahead after the handles move.
			for (int i = 0; i < MAXIMUM_NUMBER_OF_LISTENERS; i++) {
				TextViewPositionListener positionListener = mPositionListeners[i];
				if (positionListener != null) {
					positionListener.updatePosition();
				}
			}

			return true;
		}
	}
	
	private interface TextViewPositionListener {
		public void updatePosition();
	}

	/**
	 * Common base for both controllers: showing, hiding, handle-driven and plain repositioning,
	 * plus the touch-mode listener contract.
	 */
	private abstract class CursorController implements ViewTreeObserver.OnTouchModeChangeListener {
		abstract boolean isShowing();
		abstract void show();
		abstract void hide();
		abstract void updatePosition(HandleView handle, PointF pt);
		abstract void updatePosition();
		
		/**
		 * 前回のキャレット位置から移動したときに行の途中に飛び込まないようにする
		 * <p>
		 * 1行を越える移動は、行の高さに対する位置で判定して抑える。
		 * @param point コントローラのカーソル位置
		 * @param oldPos 前回のカーソル位置
		 * @return 実際に移動する位置
		 */
		TextPosition getHysteresisPosition(PointF point, TextPosition oldPos) {
			LineTable lineTable = getTextModel().getLineTable();
			// キャレット位置を x, y から決定
			int lipos = lineTable.getLineIndexForVertical(point.y);
			int oldlipos = lineTable.getLineIndex(oldPos);
			if (lipos == oldlipos + 1) {
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(lipos);
				if (point.y < lineInfo.origin.y + lineInfo.size.height / 2.0f) {
					lipos = oldlipos;
				}
			} else if (oldlipos > 0) {
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(oldlipos);
				if (point.y < lineInfo.origin.y + lineInfo.size.height / 4.0f) {
					lipos = oldlipos - 1;
				}
			}
			return lineTable.getPositionForHorizontal(lipos,  point.x, getTextModel());
		}
	}
	
	/**
	 * InsertionPointCursorController の制御
	 * <p>
	 * カーソルやハンドルの表示・移動・非表示処理を一元化
	 */
	private class InsertionPointCursorController 
		extends CursorController
		implements TextViewPositionListener
    {
		/**
		 * Posted with a delay to hide the insertion handle; hideDelayed removes any earlier copy
		 * before posting again.
		 */
		private final Runnable mHider = new Runnable() {
			@Override
			public void run() {
				hide();
			}};
		private final HandleView mHandle;
		// カーソルが表示されたあとに、しばらく無操作だった時に消えるまでの時間
		private static final int DELAY_BEFORE_FADE_OUT = 3000;	// ms

		InsertionPointCursorController() {
			mHandle = new HandleView(this, HandleView.CENTER);
		}

		@Override
		public void show() {
			// Not shown during composition. When the handle is already showing nothing restarts,
			// not even the fade timer. Otherwise it subscribes, positions the handle, opens the
			// popup, then starts the 3000 ms fade.
			if (isInComposition()) return;
			if (!isShowing()) {
				getPositionListener().addSubscriber(this);
				updatePosition();
				mHandle.show();
				hideDelayed(DELAY_BEFORE_FADE_OUT);
			}
		}
		
		@Override
		public void hide() {
			// Hiding also cancels the pending fade and unsubscribes from pre-draw repositioning.
			mHandle.hide();
			TextUnitEdit.this.removeCallbacks(mHider);
			getPositionListener().removeSubscriber(this);
		}

		/**
		 * カーソルが表示されたあとに、しばらく無操作だったときに
		 * カーソルの表示を消す為のタイマー設定
		 * <p>
		 * show時と移動後に完了時間をリセットする
		 * @param msec 消えるまでの時間
		 */
		private void hideDelayed(int msec) {
			TextUnitEdit.this.removeCallbacks(mHider);
			TextUnitEdit.this.postDelayed(mHider, msec);
		}

		@Override
		public boolean isShowing() {
			return mHandle.isShowing();
		}

		/**
		 * ドラッグに伴ってカーソルも移動する
		 * <p>
		 * 実際に移動した場合はキャレット移動や通知、カーソル位置の更新を行う。
		 * 移動後、一定時間を越えると隠すようにする。
		 * @param handle ドラッグ中のハンドル
		 * @param point ドラッグによる新しいカーソル座標
		 */
		@Override
		public void updatePosition(HandleView handle, PointF point) {
			// Compares against the selection start, which for a caret equals the end. Each drag
			// event restarts the 3000 ms fade, even when the caret does not move.
			TextPosition oldPos = getTextModel().getSelectedTextRange().getStart();
			TextPosition newPos = getHysteresisPosition(point, oldPos);
			if(0 != newPos.compareTo(oldPos)) {
				setSelectedTextRange(new TextRange(newPos));
				notifySelectedRangeChanged();
				updatePosition(); // カーソル表示位置更新
			}
			hideDelayed(DELAY_BEFORE_FADE_OUT);
		}

		/**
		 * 今のカーソル（選択範囲の終点）の座標を取得してハンドル位置を更新
		 */
		@Override
		public void updatePosition() {
			// The handle is placed below the caret at the selection end.
			TextPosition pos = getSelectedTextRange().getEnd();
			mHandle.positionAtCursor(pos, true);
		}

		@Override
		public void onTouchModeChanged(boolean isInTouchMode) {
			// Leaving touch mode hides the handle.
			if (!isInTouchMode) {
				hide();
			}
		}
    }
	private InsertionPointCursorController _insertionPointCursorController;

	/**
	 * A small View hosted in its own unclipped PopupWindow. mPositionX and mPositionY are offsets
	 * within the text view, and the popup is placed at the text view's window location plus those
	 * offsets.
	 */
	private class HandleView extends View {
		private Drawable mDrawable;
		private PopupWindow mContainer;
		private int mPositionX;
		private int mPositionY;
		private CursorController mController;
		private boolean mIsDragging;
        /**
         * Raw touch position minus the handle position at ACTION_DOWN; moveTo adjusts it when the
         * text view shifts during a drag.
         */
        private float mTouchToWindowOffsetX;
        private float mTouchToWindowOffsetY;
        private float mHotspotX;
        private float mHotspotY;
        private float mTouchOffsetY;
        private int mLastParentX;
        private int mLastParentY;
		Rect mTempRect; 
        private int mHeight;
		final int[] mTempCoords = new int[2];

        /** ハンドル位置：左寄せ－左ハンドル */
        public static final int LEFT = 0;
        /** ハンドル位置：中央寄せ－中央ハンドル */
        public static final int CENTER = 1;
        /** ハンドル位置：右寄せ－右ハンドル */
        public static final int RIGHT = 2;
        
		public HandleView(CursorController controller, int orientation) {
			super(TextUnitEdit.this.getContext());
			mController = controller;
			mContainer = new PopupWindow(TextUnitEdit.this.getContext());
			mContainer.setAnimationStyle(R.style.TextHandleAnimation);
			mContainer.setBackgroundDrawable(null);
			mContainer.setClippingEnabled(false);
			this.setOrientation(orientation);
		}
		
		/**
		 * Drawables are loaded once per orientation and stored in the outer view, so handles of
		 * the same orientation share them. The hotspot is the x point on the drawable that sits on
		 * the caret: 48/56 of the width for LEFT, 8/56 for RIGHT, the centre otherwise. For
		 * example, a 56px-wide left handle has its hotspot at 48.
		 */
		public void setOrientation(int orientation) {
			switch (orientation) {
			case LEFT:
				if (_selectHandleLeft == null) {
					_selectHandleLeft =
							TextUnitEdit.this.getContext().getResources().getDrawable(R.drawable.text_sel_cur_l);
				}
				mDrawable = _selectHandleLeft;
				int handleWidth = mDrawable.getIntrinsicWidth();
				mHotspotX = (handleWidth * 48.0f) / 56.0f;
				break;
			case RIGHT:
				if (_selectHandleRight == null) {
					_selectHandleRight =
							TextUnitEdit.this.getContext().getResources().getDrawable(R.drawable.text_sel_cur_r);
				}
				mDrawable = _selectHandleRight;
				handleWidth = mDrawable.getIntrinsicWidth();
				mHotspotX = (handleWidth * 8.0f) / 56.0f;
				break;
			default:	// CENTER
				if (_selectHandleCenter == null) {
					_selectHandleCenter =
							TextUnitEdit.this.getContext().getResources().getDrawable(R.drawable.text_ins_cur);
				}
				mDrawable = _selectHandleCenter;
				mHotspotX = mDrawable.getIntrinsicWidth() / 2.0f;
				break;
			}
			
			int handleHeight = mDrawable.getIntrinsicHeight();
			// Drag points are lifted by 30% of the handle height; for example, a 60px handle gives
			// -18.
			mTouchOffsetY = -handleHeight * 0.3f;
			mHotspotY = 0;
			mHeight = handleHeight;

			this.invalidate();
		}
		
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
		}
		
		public void show() {
			// A handle whose hotspot lies outside the visible part of the text view is hidden
			// instead of shown.
			if (!this.isPositionVisible()) {
				// 画面外なら出さない
				this.hide();
				return;
			}
			mContainer.setContentView(this);
			final int[] coords = mTempCoords;
			TextUnitEdit.this.getLocationInWindow(coords);
			int x = coords[0] + mPositionX;
			int y = coords[1] + mPositionY;
			mContainer.showAtLocation(TextUnitEdit.this, 0, x, y);
		}
		
		public void hide() {
			mIsDragging = false;
			mContainer.dismiss();
		}
		
		public boolean isShowing() {
			return mContainer.isShowing();
		}

		private boolean isPositionVisible() {
			// While dragging, the check is skipped and the handle always counts as visible.
			// Otherwise the hotspot, in window coordinates, must fall inside the clip rectangle
			// from the parent's getChildVisibleRect. A view with no parent, or one that is fully
			// clipped, fails.
			if(mIsDragging)
				return true;

			View hostView = TextUnitEdit.this;
			final int left = 0;
			final int right = hostView.getWidth();
			final int top = 0;
			final int bottom = hostView.getHeight();

			if (mTempRect == null) {
				mTempRect = new Rect();
			}
			final Rect clip = mTempRect;
			clip.left = left;
			clip.top = top;
			clip.right = right;
			clip.bottom = bottom;
			
			final ViewParent parent = hostView.getParent();
			if (parent == null || !parent.getChildVisibleRect(hostView, clip, null)) {
				return false;
			}
			
			int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);
			final int posX = coords[0] + mPositionX + (int) mHotspotX;
			final int posY = coords[1] + mPositionY + (int) mHotspotY;
			
			return posX >= clip.left && posX <= clip.right &&
				 	 posY >= clip.top && posY <= clip.bottom;
		}
		
		/**
		 * Stores the new offset, then updates the popup in place if it is showing, or shows it
		 * otherwise; a hidden hotspot hides the popup. While dragging, any shift of the text view
		 * in the window is added to the touch offsets. For example, the view moving up 30px adds
		 * -30 to mTouchToWindowOffsetY, so later moves still map to the same text.
		 */
		private void moveTo(int x, int y) {
			mPositionX = x;
			mPositionY = y;
			if (isPositionVisible()) {
				int[] coords = null;
				if (mContainer.isShowing()) {
					coords = mTempCoords;
					TextUnitEdit.this.getLocationInWindow(coords);
					int x1 = coords[0] + mPositionX;
					int y1 = coords[1] + mPositionY;
					mContainer.update(x1, y1,
							getRight() - getLeft(), getBottom() - getTop());
				} else {
					show();
				}
				
				if (mIsDragging) {
					if (coords == null) {
						coords = mTempCoords;
						TextUnitEdit.this.getLocationInWindow(coords);
					}
					if (coords[0] != mLastParentX || coords[1] != mLastParentY) {
						mTouchToWindowOffsetX += coords[0] - mLastParentX;
						mTouchToWindowOffsetY += coords[1] - mLastParentY;
						mLastParentX = coords[0];
						mLastParentY = coords[1];
					}
				}
			} else {
				hide();
			}
		}
		
		@Override
		public void onDraw(Canvas c) {
			mDrawable.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
			mDrawable.draw(c);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// ACTION_DOWN records the touch-to-handle offset and the view's window position, and
			// closes any context menu. ACTION_MOVE turns the raw point back into view coordinates
			// and passes it to the controller unless composing. Release or cancel ends the drag
			// and reopens the menu for selection handles. Every event is consumed.
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				final float rawX = ev.getRawX();
				final float rawY = ev.getRawY();
				mTouchToWindowOffsetX = rawX - mPositionX;
				mTouchToWindowOffsetY = rawY - mPositionY;
				final int[] coords = mTempCoords;
				TextUnitEdit.this.getLocationInWindow(coords);
				mLastParentX = coords[0];
				mLastParentY = coords[1];
				mIsDragging = true;
				TextUnitEdit.this.clearContextMenu();
				break;
			}
			
			case MotionEvent.ACTION_MOVE:
				if (!isInComposition()) {
				final float rawX = ev.getRawX();
				final float rawY = ev.getRawY();
				// For example, a handle at x 100 touched at raw x 130 gives an offset of 30;
				// moving to raw x 150 gives 120 plus the hotspot.
				final float newPosX = rawX - mTouchToWindowOffsetX + mHotspotX;
				final float newPosY = rawY - mTouchToWindowOffsetY + mHotspotY + mTouchOffsetY;
				mController.updatePosition(this, new PointF(newPosX, newPosY));
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// 範囲選択ハンドルならコンテキストメニューを再表示
				if (mController instanceof SelectionModifierCursorController) {
					appearContextMenu();
				}
				mIsDragging = false;
				break;
			}

			return true;
		}
		
		public boolean isDragging() {
			return mIsDragging;
		}
		
		/**
		 * カーソルの場所が更新された際に位置を変更する
		 * @param cursorOffset カーソル位置
		 * @param bottom キャレットの下側に表示するかどうか
		 */
		void positionAtCursor(TextPosition cursorOffset, boolean bottom) {
	        // The handle's left edge is the caret centre x minus the hotspot, which puts the
	        // hotspot on the caret. The top is the caret bottom, or the caret top minus the handle
	        // height when bottom is false. For example, caret centre 200 and hotspot 24 give a
	        // left edge of 176.
	        final int width = mDrawable.getIntrinsicWidth();
	        final int height = mDrawable.getIntrinsicHeight();
	        
			final RectF caretRect = getTextModel().caretRectInWholeViewForPosition(cursorOffset);
			final Rect bounds = sCursorControllerTempRect;
			bounds.left = (int) (caretRect.centerX() - mHotspotX);
			bounds.top = (int) (bottom ? caretRect.bottom : caretRect.top - mHeight);
			bounds.right = bounds.left + width;
			bounds.bottom = bounds.top + height;
			moveTo(bounds.left, bounds.top);
		}
	}
	private Drawable _selectHandleLeft;		// 左ハンドル
	private Drawable _selectHandleCenter;		// 中央ハンドル
	private Drawable _selectHandleRight;		// 右ハンドル

	/**
	 * Scratch rectangle shared by all handles, filled in positionAtCursor before each move.
	 */
	private static Rect sCursorControllerTempRect = new Rect();

	/**
	 * SelectionModifierCursorController の制御
	 * <p>
	 * カーソルやハンドルの表示・移動・非表示処理を一元化
	 */
	private class SelectionModifierCursorController
		extends CursorController
		implements TextViewPositionListener
    {
		private HandleView mStartHandle;
		private HandleView mEndHandle;
		/**
		 * Tracked apart from the popups, because a handle can be hidden for being off screen while
		 * the controller stays active and keeps repositioning it.
		 */
		private boolean mIsShowing;

		SelectionModifierCursorController() {
			mStartHandle = new HandleView(this, HandleView.LEFT);
			mEndHandle = new HandleView(this, HandleView.RIGHT);
		}

		@Override
		public void show() {
			// mIsShowing is set before updatePosition runs, because updatePosition returns early
			// when the controller is not showing.
			if (isInComposition()) return;
			if (!isShowing()) {
				getPositionListener().addSubscriber(this);
				mIsShowing = true;
				this.updatePosition();
				mStartHandle.show();
				mEndHandle.show();
				
				// 範囲選択なのでカーソル表示は隠す
				hideInsertionPointCursorController();
			}
		}

		@Override
		public void hide() {
			mStartHandle.hide();
			mEndHandle.hide();
			mIsShowing = false;
			getPositionListener().removeSubscriber(this);
		}

		@Override
		public boolean isShowing() {
			return mIsShowing;
		}

	    /**
	     * ハンドルの移動情報を選択範囲へ適用する
	     * @param handle 移動したハンドル
	     * @param point ハンドルの新しい座標
	     */
		@Override
		public void updatePosition(HandleView handle, PointF point) {
	        // Dragging keeps at least one position selected: the start is clamped to one position
	        // before the end, and the end to one after the start. For example, with a selection of
	        // 3..8, dragging the start to 10 sets it to 7, giving 7..8.
	        final TextRange textRange = getSelectedTextRange();
	        final TextPosition selStart = textRange.getStart();
	        final TextPosition selEnd = textRange.getEnd();

	        // 1行以上の移動が出来ないようにヒステリシス処理でキャレット移動座標を補正
			final TextPosition oldPos = handle == mStartHandle ? selStart : selEnd;
			TextPosition newPos = getHysteresisPosition(point, oldPos);
	        
	        final TextRange selRange;
	        
	        if (handle == mStartHandle) {
	        	if (0 == newPos.compareTo(selStart)) {
	        		return; // 移動なし
	        	}
	        	// 始点が最後のキャレット位置より後なら補正
	        	final TextPosition startLimitPos = getTextModel().positionFromPosition(selEnd, -1);
	        	if (1 == newPos.compareTo(startLimitPos)) {
	        		newPos = startLimitPos;
	        	}
	        	selRange = new TextRange(newPos, selEnd);
	        } else {
	        	if (0 == newPos.compareTo(selEnd)) {
	        		return;	// 移動なし
	        	}
	        	// 終点が最初のキャレット位置より前なら補正
	        	final TextPosition endLimitPos = getTextModel().positionFromPosition(selStart, 1);
	        	if (-1 == newPos.compareTo(endLimitPos)) {
	        		newPos = endLimitPos;
	        	}
	        	selRange = new TextRange(selStart, newPos);
	        }

	        setSelectedTextRange(selRange);
	        notifySelectedRangeChanged();
		}
		
		@Override
		public void updatePosition() {
	        // Nothing moves while the controller is hidden. Both handles sit below their caret
	        // positions.
	        if (!isShowing()) return;

			final TextPosition selectionStart = getSelectedTextRange().getStart();
			final TextPosition selectionEnd = getSelectedTextRange().getEnd();
	        
			mStartHandle.positionAtCursor(selectionStart, true);
			mEndHandle.positionAtCursor(selectionEnd, true);
		}

		@Override
		public void onTouchModeChanged(boolean isInTouchMode) {
			if (!isInTouchMode) {
				hide();
			}
		}
    }
	/**
	 * Created in init and registered there for touch-mode changes.
	 */
	private SelectionModifierCursorController _selectionModifierCursorController;
	
}
