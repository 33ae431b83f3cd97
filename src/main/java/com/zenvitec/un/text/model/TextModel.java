package com.zenvitec.un.text.model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.KeyCharacterMap;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.IAction3;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleIndexDecodeContext;
import com.zenvitec.mazecclient.stroke.StrokeStyleIndexEncodeContext;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.nt.NtSystemInkSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.ColumnInfo;
import com.zenvitec.un.text.model.linetable.ILineTableDelegate;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphTableCreator;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.model.undo.TextUndoDataExecutor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;

//! TextModel のバージョン番号
public class TextModel extends Model implements ITextInput, ILineTableDelegate {
	/**
	 * Stored model versions; loadAdditionalContent reads the custom text content only when the
	 * stored version is 2 or 3, and LATEST points at 3.
	 */
	public  static final int MMJNT_MODELPROPVALUE_TEXT_VERSION_3      = 3;                                    // Text
	public  static final int MMJNT_MODELPROPVALUE_TEXT_VERSION_2      = 2;                                    // Text
	public  static final int MMJNT_MODELPROPVALUE_TEXT_VERSION_LATEST = MMJNT_MODELPROPVALUE_TEXT_VERSION_3;

    /**
     * Document content: a TextPosition addresses it by segment index (swsaOffset) and by offset
     * inside that segment (textOffset). The array is built on lineTable, so both share layout
     * state.
     */
    private StringWithStrokesArray stringWsArray;
    /**
     * Layout result with one LineInfo per visual line, each with its own column table; marked
     * stale through needsReconstruct and rebuilt by remakeEachLineTable.
     */
    private LineTable lineTable;
    /**
     * Padding is in units of the default font size, not pixels: every use multiplies it by
     * defaultStringAttributes.getFontSize(), so a left padding of 0.5 at size 60 is 30 pixels.
     */
    private EdgeInsets paddingRect;
    /**
     * Caret or selection; an empty range is a caret at getEnd(). setSelectedTextRange replaces it
     * with a copy, while deleteBackwardCore and paste change it in place.
     */
    private TextRange selectedRange;
    private MutableStringAttributes defaultStringAttributes;
    private RuledLineStyle ruledLineStyle;
    private ColorComponent unitBackgroundColor = new ColorComponent(0.0f, 0.0f, 0.0f, 0.0f);
    private UnitBorderStyle unitBorderStyle;
    /**
     * True while an insert or paste is running; remakeLineTable then skips the size check and the
     * redraw callbacks, so the delegate is not told about intermediate layouts.
     */
    private boolean duringInsertStringAndStrokes;
    /**
     * One-shot flag, set by needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition and cleared
     * by the next remakeLineTable, which may then widen the unit to fit the longest line when
     * unitWidthSelfAdjustment is on.
     */
    private boolean executeUnitWidthSelfAdjustmentBeforeReamkeLineTable;
    public  boolean unitWidthSelfAdjustment;
    /**
     * Maps a line index to the paragraph mark drawn on that line; cleared and refilled after every
     * layout by createParagraphMarkRenderingData.
     */
    private Map<Integer, MMJEdTrdParagraphMark> _paragraphMarkDic;

    // Cache parts
    private TextPosition previousPosition;
    /**
     * Default paint built from the default font size and colour; every glyph measurement and
     * getFontMetrics start from it, so it must be rebuilt whenever those defaults change.
     */
    private TextPaint defaultTextPaint;
    /**
     * Kept equal to the default font size by makeFontSetting. It is the height of empty lines and
     * of characters that carry no font size of their own.
     */
    private float defaultFontHeight;
    private List<TextRange> _searchResults;
    private ParagraphTable _paragraphTable;

    // Delay timer support.
    private TextPosition deleyedLineTableMakingFromPosition;
    /**
     * Future of a scheduled rebuild; each new rebuild request cancels it so only the latest
     * request runs.
     */
    private ScheduledFuture<?> timerFireMethodForDelayLTMaintainFuture;
    /**
     * The pending delayed rebuild task; a new request removes it from the handler before posting a
     * new one.
     */
    private Runnable timerFireMethodForDelayLTMaintainRunnable;
    /**
     * Main-looper handler used to post the delayed rebuild when the request comes from the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // Line table coordinate support
    private RectF viewRectForLineTableMaking = new RectF();
    /**
     * Layout pen while lines are built: x moves right along the current line and y moves down as
     * lines are closed. remakeEachLineTable, procedureForNextLine and makeLineTableWithStrokes all
     * share it.
     */
    private PointF ltMakingCurrentPoint = new PointF();
    /**
     * Height of the tallest item placed on the line being built; procedureForNextLine resets it to
     * 0 for each new line.
     */
    private float maxLineHeight;
    private boolean modified;

    // list prefix (bullet) support
    private List<NumberedListData> _numberedListDataStack = new ArrayList<>();
    /**
     * Maps the first line number of a list paragraph to the prefix segment (bullet or number)
     * drawn there, filled by createExpressionOfParagraph.
     */
    SparseArray<StringWithStrokes> _listPrefixSnapshot = new SparseArray<>();

	// Constant
    public  static final boolean NOT_USE_FONTMETRICS = true;
    //!  キャレットのカーソル幅
    public  static final float CARET_WIDTH = 2.0f;
    /**
     * Unicode line separator; in remakeEachLineTable a line ending with it gets endIsNewLineChar
     * but not endOfParagraph, so the paragraph continues on the next line.
     */
    public static String UNICODE_LINE_SEPARATOR_STRING = "\u2028";
	/**
	 * Line feed that processNormalizedLine appends to every paragraph except the last.
	 */
	public  static char UNICODE_NEW_LINE_CHAR = 0xA;
	public  static String UNICODE_NEW_LINE_STRING= new String(new char[] {UNICODE_NEW_LINE_CHAR});
	public  static CharacterSet lineSeparatorCharSet = new CharacterSet(UNICODE_LINE_SEPARATOR_STRING);

	/**
	 * Share of a line's height above the baseline. postProcessOneLineProcessed pushes a shorter
	 * column down by (line height minus column height) times 0.88, so all columns share one
	 * baseline.
	 */
	public  static final float RENDER_DEFAULT_ASCENDER_RATIO         = 0.88f;
	public  static final float RENDER_DEFAULT_DESCENDER_RATIO        = 0.12f;

	/**
	 * Same ratio as a percentage; getRenderingStrokesZoomRatioPercent uses it to scale a stroke's
	 * ascent to 88 percent of the font size.
	 */
	public  static final int   RENDER_DEFAULT_ASCENDER_RATIO_PERCENT =   88;
	public  static final int   RENDER_DEFAULT_DESCENDER_RATIO_PERCENT=   12;

    // Public delegate
	public IUnTextUnitDelegate unitControllerDelegate;

	public LineTable getLineTable() {return lineTable;}

	public EdgeInsets getPaddingRect() {return paddingRect;}

	public TextPaint getDefaultTextPaint() {return defaultTextPaint;}
	public Paint.FontMetrics getDefaultFontMetrics() {
		return defaultTextPaint.getFontMetrics();
	}
	public float getDefaultFontHeight() {return defaultFontHeight;}
	/**
	 * Android reports ascent as a negative number, so negating it gives the baseline's distance
	 * below the top of the line.
	 */
	public float getDefaultFontBaseline() {return -getDefaultFontMetrics().ascent;}
	public float getLineSpacing() {return lineSpacing;}

	private float lineSpacing;
	public StringAttributes getDefaultStringAttributes() {return defaultStringAttributes;}


	/**
	 * commonInitialize sets every default first; the paragraph mark map is created after it.
	 */
	public TextModel(ModelManager modelManager, int id) {
		super(modelManager, id);
        commonInitialize();
        _paragraphMarkDic = new HashMap<Integer, MMJEdTrdParagraphMark>();
	}

	public ColorComponent getUnitBackgroundColor() {
		return unitBackgroundColor;
	}

	public UnitBorderStyle getUnitBorderStyle() {
		return unitBorderStyle;
	}

	public List<TextRange> getSearchResults() {return _searchResults;}

	public void setSearchResults(List<TextRange> value) { _searchResults = value; }

	public ParagraphTable getParagraphTable() {
		return _paragraphTable;
	}

	public void clearParagraphTable() {
		_paragraphTable = null;
	}

	/**
	 * Defaults are font size 60, zero padding and line spacing, an empty segment array with the
	 * caret at a new TextPosition, and no ruled lines or border. lineTable.delegate is set so the
	 * table can call back into reconstructLineTable.
	 */
	private boolean commonInitialize() {

        // Set default values.
		unitControllerDelegate = null;

        defaultStringAttributes = new MutableStringAttributes();
        makeFontSetting("", 60.0f);
        lineSpacing = 0.0f;
        paddingRect = new EdgeInsets(0.0f, 0.0f, 0.0f, 0.0f);
        {
	        deleyedLineTableMakingFromPosition = null;
	        lineTable = new LineTable();
	        lineTable.delegate = this;

	        // The segment array is built on the line table just created, so both refer to the same
	        // layout object.
	        stringWsArray = new StringWithStrokesArray(lineTable);
	        selectedRange = new TextRange(new TextPosition());
        }
        modified = false;

        ruledLineStyle = RuledLineStyle.None;
        // Opaque white, which replaces the transparent value the field was declared with.
        unitBackgroundColor.set(1.0f, 1.0f, 1.0f, 1.0f);
        unitBorderStyle = UnitBorderStyle.None;

        unitWidthSelfAdjustment = false;

		return true;
	}

	/**
	 * Must run after any change to the default font or colour. createTextPaint applies only the
	 * size to the paint, and the colour is taken from the default attributes.
	 */
	private void updateDefaultTextPaint() {
		defaultTextPaint = createTextPaint(defaultStringAttributes.getFontName(), defaultStringAttributes.getFontSize());
		defaultTextPaint.setColor(defaultStringAttributes.getColor().getUIColor());
	}

	//---------------------------------------------------------------------------------------
	//! makeFontSetting			TextModel
	//---------------------------------------------------------------------------------------
	public void makeFontSetting(String fontName, float fontSize)
	{
		// The font name and size are stored in the default attributes first, because
		// updateDefaultTextPaint reads them back from there.
		defaultStringAttributes.setFontName(fontName);
		defaultStringAttributes.setFontSize(fontSize);

		updateDefaultTextPaint();
		defaultFontHeight = fontSize;
	}

    //------------------------------------------------------------------------------------------
    private TextPaint createTextPaint(String name, float size) {
    	// Subpixel positioning and anti-aliasing are set on every paint this model measures with.
    	TextPaint tp = new TextPaint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    	tp.setTextSize(size);
    	return tp;
    }

	//---------------------------------------------------------------------------------------
	//! getFontMetrics			TextModel
	//---------------------------------------------------------------------------------------
	private Paint.FontMetrics getFontMetrics(StringAttributes strAttr)
	{
		// Works on a copy, so changes made by updateMeasureState for one attribute set never reach
		// the shared default paint.
		TextPaint paint = new TextPaint(defaultTextPaint);

		strAttr.updateMeasureState(paint);

		return paint.getFontMetrics();
	}

	//---------------------------------------------------------------------------------------
	//! serializeTextUnitStyle			TextModel
	//---------------------------------------------------------------------------------------

	private int serializeTextUnitStyle(DataArchiver ar)
	{
		// Reads or writes one length-prefixed block, chosen by ar.isStoring(). When storing, the
		// fields go to a temporary buffer first so their byte count can be written in front of
		// them. When loading, that count lets the reader jump to the block end however many fields
		// it parsed.
		int bytesWritten = 0;
		if (ar.isStoring()) {

			// Writes from here until switchDataBackToMain go to a temporary buffer, so the size
			// prefix can be written first.
			ar.switchDataToTemporary();

			bytesWritten += ar.writeString(defaultStringAttributes.getFontName());
			bytesWritten += ar.writeFloat32(defaultStringAttributes.getFontSize());
			bytesWritten += ar.writeInt16(TypeUtils.toInt16(defaultStringAttributes.isUseColor()));
			bytesWritten += defaultStringAttributes.getColor().serialize(ar);

			// ユニット独自の設定
			bytesWritten += ar.writeFloat32(paddingRect.top);
			// Padding is written in the order top, left, bottom, right; the reading branch must
			// keep the same order.
			bytesWritten += ar.writeFloat32(paddingRect.left);
			bytesWritten += ar.writeFloat32(paddingRect.bottom);
			bytesWritten += ar.writeFloat32(paddingRect.right);
			bytesWritten += ar.writeFloat32(lineSpacing);
			bytesWritten += ar.writeInt32(ruledLineStyle.getIntValue());
			bytesWritten += ar.writeInt32(unitBorderStyle.getIntValue());
	        bytesWritten += ar.writeInt16(TypeUtils.toInt16(unitWidthSelfAdjustment));
	        bytesWritten += unitBackgroundColor.serialize(ar);

	        // The size prefix holds only the body byte count. Example: a 50-byte body writes the
	        // value 50, then the body; the return value adds whatever writeInt32 reports for the
	        // prefix itself.
	        ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
	        bytesWritten += ar.writeInt32(bytesWritten);
	        ar.appendData(temporaryData);
		}
		else {
			// dataSize is the body length and readPointer marks where the body starts, used at the
			// end to skip to the next block.
			int dataSize = ar.readInt32();
			int readPointer = ar.getReadPointer(); // この位置での readPointer

			String defFontName = ar.readString();
			float defFontSize = ar.readFloat32();
			// Rebuilds the default paint with the loaded font size before anything else reads it.
			makeFontSetting(defFontName, defFontSize);

			// When the flag is false the stored colour is still read, to keep the reader aligned,
			// but the default text colour is switched off.
			boolean useDefaultUnitColor = TypeUtils.toBool(ar.readInt16());
			ColorComponent colorComponent = new ColorComponent(ar);
			if (useDefaultUnitColor)
				defaultStringAttributes.setColor(colorComponent);
			else
				defaultStringAttributes.setUseColor(false);

			paddingRect.top = ar.readFloat32();
			paddingRect.left = ar.readFloat32();
			paddingRect.bottom = ar.readFloat32();
			paddingRect.right = ar.readFloat32();
			lineSpacing = ar.readFloat32();

			// Stored as an int and turned back into the enum by valueOf.
			RuledLineStyle ruledLineStyle = RuledLineStyle.valueOf(ar.readInt32());
			if (this.ruledLineStyle != ruledLineStyle) {
				this.ruledLineStyle = ruledLineStyle;
			}
			unitBorderStyle = UnitBorderStyle.valueOf(ar.readInt32());
			unitWidthSelfAdjustment = TypeUtils.toBool(ar.readInt16());
			// The same serialize call that wrote the background colour is called on the reading
			// archiver to restore it.
			unitBackgroundColor.serialize(ar);
			// Moves the read pointer to the block end given by the stored size, so bytes in the
			// block that this reader did not consume are skipped.
			ar.setReadPointer(readPointer + dataSize);
		}

		return bytesWritten;
	}

	/**
	 * additionalContentを保存する。
	 */
	@Override
	protected void saveAdditionalContent(ByteData data) {
		// Saved content is the style block, then the segment list, then the stroke style table
		// gathered while the segments were written.
		DataArchiver ar = new DataArchiver();

		// オプション部分
		serializeTextUnitStyle(ar);

		// The lock keeps the segment array from changing while it is written.
		getModelManager().lock();
		try {
			// The encode context is published through a thread-local so stroke serialisation can
			// register its styles in it. It is cleared in finally so a later save on this thread
			// starts without it.
			StrokeStyleIndexEncodeContext encodeContext = new StrokeStyleIndexEncodeContext();
			try {
				ThreadLocal<StrokeStyleIndexEncodeContext> tsInstance = StrokeStyleIndexEncodeContext.tsInstance;
				tsInstance.set(encodeContext);

				ListUtils.serialize(stringWsArray.getTextArray(), ar, StringWithStrokes.class);
				
				encodeContext.encodeStrokeStyles(ar);
			}
			finally {
				StrokeStyleIndexEncodeContext.tsInstance.set(null);
			}
		}
		finally {
			getModelManager().unlock();
		}
		
        // Write TEXT custom details
		data.appendBytes(ar.getWrittenData().toByteArray());
	}

    //------------------------------------------------------------------------------------------
    @Override
    protected void loadAdditionalContent(byte[] data, int offset) {
		// Any other version leaves the model with its current defaults and reads no custom
		// content.
		if (MMJNT_MODELPROPVALUE_TEXT_VERSION_3 != getVersion() && MMJNT_MODELPROPVALUE_TEXT_VERSION_2 != getVersion()) return;

        // read TEXT custom details
		DataArchiver ar = new DataArchiver(data, offset, data.length - offset );

		// オプション部分
		serializeTextUnitStyle(ar);

		// Reads back in the order saveAdditionalContent wrote: style block, segment list, then
		// stroke styles, with the decode context visible through the thread-local only during the
		// segment read.
		getModelManager().lock();
        try {
        	StrokeStyleIndexDecodeContext decodeContext = new StrokeStyleIndexDecodeContext();
			try {
				ThreadLocal<StrokeStyleIndexDecodeContext> tsInstance = StrokeStyleIndexDecodeContext.tsInstance;
				tsInstance.set(decodeContext);

				ListUtils.serialize(stringWsArray.getTextArray(), ar, StringWithStrokes.class);

				decodeContext.decodeStrokeStyles(ar);
			}
			finally {
				StrokeStyleIndexDecodeContext.tsInstance.set(null);
			}

        } finally { getModelManager().unlock(); }

    }
    
    @Override
	protected void importAdditionalContent(Model srcModel, ModelManagerImportContext context) {
		// Each source segment goes through the StringWithStrokes copy constructor before being
		// adopted. Passing false means no rebuild is scheduled here, and the model is left
		// unmodified.
		TextModel srcTextModel = (TextModel) srcModel;

		// テキストデータをコピーして受け継ぐ
		List<StringWithStrokes> textArray = srcTextModel.stringWsArray.getTextArray();
		ArrayList<StringWithStrokes> copiedTextArray = new ArrayList<StringWithStrokes>(textArray.size());
		for (StringWithStrokes sws : textArray) {
			copiedTextArray.add(new StringWithStrokes(sws));
		}
		
		setStringWsArrayObject(copiedTextArray, false);

		// Rebuilds the default paint from the source font size; the default attributes are then
		// replaced by a copy of the source's.
		makeFontSetting(srcTextModel.defaultStringAttributes.getFontName(), srcTextModel.defaultStringAttributes.getFontSize());

		// その他の基本的なテキストパラメータ
		defaultStringAttributes = new MutableStringAttributes(srcTextModel.defaultStringAttributes);
		paddingRect = new EdgeInsets(srcTextModel.paddingRect);
		lineSpacing = srcTextModel.lineSpacing;
		ruledLineStyle = srcTextModel.ruledLineStyle;
		unitBorderStyle = srcTextModel.unitBorderStyle;
		unitBackgroundColor.set(srcTextModel.unitBackgroundColor);
		unitWidthSelfAdjustment = srcTextModel.unitWidthSelfAdjustment;
	}

	/**
	 * lineHeight is reported as lineSpacing + 1, so a spacing of 0 reads as line height 1;
	 * setUnitStyles subtracts the 1 again.
	 */
	public UnitStyles getUnitStyles()
	{
		UnitStyles ret = new UnitStyles();
		ret.fontFamilyName				= defaultStringAttributes.getFontName();
		ret.fontSize					= defaultStringAttributes.getFontSize();
		ret.bgColor						= unitBackgroundColor.getUIColor();
		ret.paddingRect					= new EdgeInsets(paddingRect);
		ret.lineHeight					= lineSpacing + 1;
		ret.ruledLineStyle				= ruledLineStyle;
		ret.unitBorderStyle				= unitBorderStyle;
		ret.charColor					= defaultStringAttributes.getColor().getUIColor();
		return ret;
	}

	public void setUnitStyles(UnitStyles value)
	{
		setUnitStyles(value, false);
	}

	public void setUnitStyles(UnitStyles value, boolean noNeedsRemakeLineTable)
	{
		setUnitStyles(value, noNeedsRemakeLineTable, false);
	}

	/**
	 * ユニットのスタイルを変更する。
	 *
	 * @param value	変更するユニットのスタイル
	 */
	public void setUnitStyles(UnitStyles value, boolean noNeedsRemakeLineTable, boolean shareSend)
	{
		// Null fields in value are left unchanged. Font, padding and line height need a layout
		// rebuild; colours, ruled lines and border need only a redraw. Example: lineHeight 1.5
		// sets lineSpacing to 0.5.
		boolean modified = false;
		boolean needsRemakeLineTable = false;

		if (value.fontFamilyName != null || value.fontSize != null) {
			// When only one of font name and size is given, the other comes from the current
			// default attributes.
			float fontSize = value.fontSize != null ? value.fontSize.floatValue() : defaultStringAttributes.getFontSize();
			String fontFamilyName = value.fontFamilyName != null ? value.fontFamilyName : defaultStringAttributes.getFontName();
			makeFontSetting(fontFamilyName, fontSize);
			needsRemakeLineTable = true;
			modified = true;
		}

		if (value.bgColor != null) {
			unitBackgroundColor.set(value.bgColor.intValue());
			modified = true;
		}

		if (value.paddingRect != null) {
			paddingRect = new EdgeInsets(value.paddingRect);
			needsRemakeLineTable = true;
			modified = true;
		}

		if (value.lineHeight != null) {
			lineSpacing = value.lineHeight - 1;
			needsRemakeLineTable = true;
			modified = true;
		}

		if (value.ruledLineStyle != null) {
			ruledLineStyle = value.ruledLineStyle;
			modified = true;
		}

		if (value.unitBorderStyle != null) {
			unitBorderStyle = value.unitBorderStyle;
			modified = true;
		}

		if (value.charColor != null) {
			defaultStringAttributes.setColor(new ColorComponent(value.charColor.intValue()));
			modified = true;
		}

		// The model is marked modified only when at least one field was applied.
		if (modified) setModified(true);

		// 再描画
		if (needsRemakeLineTable && !noNeedsRemakeLineTable) {
			// A rebuild with width self-adjustment starts from the top of the document and redraws
			// when done. Otherwise, or when the caller asked to skip the rebuild, only a redraw is
			// requested.
			needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
		}
		else if (unitControllerDelegate != null) {
			unitControllerDelegate.setNeedsDisplay();
		}

		// 背景色が変わった場合は、mazecにも適用する。
		if (unitControllerDelegate != null && value.bgColor != null) {
			// A changed background colour is also sent to the handwriting input area.
			unitControllerDelegate.applyBackgroundColorToMazec();
		}

		// Sharing happens only when something changed; unitControllerDelegate must be set in that
		// case.
		if (shareSend && modified) unitControllerDelegate.shareSendTextUnitData();
	}

	public void applyParagraphAlign(ParagraphStyle.Align align)
	{
		// Only the Align flag is set, so the other paragraph properties of the touched paragraphs
		// keep their values.
		MutableParagraphStyle paragStyle = new MutableParagraphStyle();
		paragStyle.setAlign(align);
		putParagraphStyle(paragStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.Align), null);
	}

	public void applyTextStyle(StringAttributes attrs, EnumSet<Attributes.PropertyFlag> owFlag)
	{
		putStringAttributes(attrs, null, owFlag);
	}

	/**
	 * 変更フラグ
	 */
	public boolean getModified() { return modified; }
	/**
	 * Setting true also records a content change in the base model; the delegate is told of both
	 * true and false.
	 */
	public void setModified(boolean inModified) {
		modified = inModified;
		if (modified) rememberContentModified();

		if (unitControllerDelegate != null) { unitControllerDelegate.changedTextModelModified(modified); }
	}

	public ColorComponent getDefaultUnitFontColor()
	{
		return defaultStringAttributes.getColor();
	}

	public RuledLineStyle getRuledLineStyle() {
	    return ruledLineStyle; }

	/**
	 * unicode文字列として取得
	 */
	public CharSequence getText() {
		// readyContent runs before the segment array is read, as it does in the other content
		// getters.
		readyContent();
		return stringWsArray.getText();
	}
	/**
	 * Replaces all content with one segment per paragraph of the normalised text, schedules a full
	 * rebuild and marks the model modified.
	 */
	public void setText(CharSequence value) {
		getModelManager().lock();
		try {
			stringWsArray.removeAllStringWss();
			processNormalizedLine(value, new IAction1<CharSequence>() {
				@Override
				public void perform(CharSequence lineStr) {
					stringWsArray.addStringWs(new StringWithStrokes(lineStr));
				}
			});

			needsRemakeLineTable(null);

			setModified(true);

		} finally { getModelManager().unlock(); }
	}

	/**
	 * 各段落を正規化して処理するためのブロック。
	 * @param text
	 * @param action
	 */
	private void processNormalizedLine(CharSequence text, IAction1<CharSequence> action) {

		// Splits text at newline characters and passes each paragraph to action. Every piece
		// except the last gets one line feed appended, and CR LF counts as a single break.
		// Example: "ab\r\ncd" gives "ab\n" then "cd". Text ending in a newline yields no empty
		// last piece, and empty text calls action not at all.
		CharacterSet newlineCharset = CharacterSet.newlineCharacterSet();
		int currenLocation = 0;

		while (currenLocation < text.length()) {
			CharSequence lineStr;

			int index = StringUtils.indexOfCharacterSet(text, newlineCharset, new Range(currenLocation, text.length() - currenLocation));

			if (index >= 0) {
				lineStr = text.subSequence(currenLocation, index);
			} else {
				lineStr = text.subSequence(currenLocation, text.length());
			}
			// コントロールキャラクタと 0x80-0x9f
			// 範囲の文字を除去
			Pattern pattern = Pattern.compile("[\\x00-\\x1f\\x80-\\x9f]");
			// Removes C0 and C1 control characters from each piece, tab included; the line feed is
			// appended afterwards, so it survives.
			lineStr = pattern.matcher(lineStr).replaceAll("");

			if (index < 0) {
				//最後の段落
				action.perform(lineStr); // パラグラフを処理
				break;
			}
			else {
				action.perform(lineStr + TextModel.UNICODE_NEW_LINE_STRING); // パラグラフを処理

				// A CR directly followed by LF is consumed as one break, so no empty paragraph
				// appears between them.
				if (text.charAt(index) == '\r' && (index + 1 < text.length()) && (text.charAt(index + 1) == '\n')) {
					currenLocation = index + 2;
				} else {
					currenLocation = index + 1;
				}
			}
		}
	}

	public ITextUndoManager getEditTextUndoManager()
	{
		// The undo manager lives on the segment array, so edits made there can record undo data.
		return stringWsArray.editTextUndoManager;
	}

	public void setEditTextUndoManager(ITextUndoManager value)
	{
		stringWsArray.editTextUndoManager = value;
	}

	public StringWithStrokesArray getStringWsArrayObject()
	{
		readyContent();
		return stringWsArray;
	}

	/**
	 * StringWithStrokesの配列をセットする
	 */
	public void setStringWsArrayObject(List<StringWithStrokes> stringWsArray) {
		setStringWsArrayObject(stringWsArray, true);
	}

	/**
	 * The undo manager is detached while the old content is cleared, and put back before the new
	 * segments are added. The result is always marked unmodified.
	 */
	public void setStringWsArrayObject(List<StringWithStrokes> stringWsArray, boolean needsRemakeLineTable) {
		getModelManager().lock();
		try {
			ITextUndoManager undoManagerSave = this.stringWsArray.editTextUndoManager;
			this.stringWsArray.editTextUndoManager = null;
			this.stringWsArray.removeAllStringWss();  // 現状までのデータをクリア
			this.stringWsArray.editTextUndoManager = undoManagerSave;

			// StringWithStrokes めいめいを addStringWs()する
			for (StringWithStrokes item : stringWsArray) { this.stringWsArray.addStringWs(item); }

			if (needsRemakeLineTable) { needsRemakeLineTable(null); }

			setModified(false);
		} finally {
			getModelManager().unlock();
		}
	}

	public void insertText(String text)
	{
        if (text != null) {
			// The undo task groups the whole insert. duringInsertStringAndStrokes stops the
			// rebuild callbacks from reporting size and redraw until it is cleared.
			getEditTextUndoManager().startEditTextTask("insertText");
			duringInsertStringAndStrokes = true;
			insertTextInternal(text);
			duringInsertStringAndStrokes = false;
			getEditTextUndoManager().endEditTextTask();
        }
	}

	/**
	 * Inserts the accent code point, then selects that one character. A following single-character
	 * insert goes through the dead-key path in insertTextInternalCore, which can merge the two.
	 */
	public void insertCombiningAccent(int combiningAccent) {
		getEditTextUndoManager().startEditTextTask("insertText");
		duringInsertStringAndStrokes = true;
		TextModel.this.insertTextInternal(String.format("%c", combiningAccent));
		TextPosition start = positionFromPosition(selectedRange.getEnd(), -1);
		TextModel.this.setSelectedTextRange(textRangeFromPosition(start, selectedRange.getEnd()));
		duringInsertStringAndStrokes = false;
		getEditTextUndoManager().endEditTextTask();
	}

	public void deleteBackward()
	{
		// A caret at the document start has nothing before it to delete.
		if (selectedRange.isEmpty() && selectedRange.getEnd().isFirstPosition()) return;
		getEditTextUndoManager().startEditTextTask("deleteBackward");

		getModelManager().lock();
		try {
		    deleteBackwardCore();
			// The rebuild starts from the caret after the delete, and the unit width may be
			// adjusted.
			needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());

		} finally {
			getModelManager().unlock();
		}
		setModified(true);
		getEditTextUndoManager().endEditTextTask();
	}

	public void deleteForward()
	{
		// At the document end positionFromPosition returns the same position, so there is nothing
		// ahead to delete.
		if (selectedRange.isEmpty()) {
			TextPosition resultPos = positionFromPosition(selectedRange.getEnd(), 1);
            if (selectedRange.getEnd().compareTo(resultPos) == 0) return;
		}
		getEditTextUndoManager().startEditTextTask("deleteForward");
		getModelManager().lock();
		try {
	        // Passing false deletes the character after the caret, or the whole selection if there
	        // is one.
	        deleteBackwardCore(false); // 直後のキャラクタを削除
			needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
		} finally {
			getModelManager().unlock();
		}
		setModified(true);
		getEditTextUndoManager().endEditTextTask();
	}

	public void deleteSurroundingText(int beforeLength, int afterLength) 
	{

        // Both ends are measured from the caret end and pass through positionFromPosition, so they
        // cannot move outside the document. Example: caret at offset 5 with before 2 and after 1
        // gives the range 3..6 of that segment.
        TextPosition start = positionFromPosition(selectedRange.getEnd(), -beforeLength);
        TextPosition end   = positionFromPosition(selectedRange.getEnd(),  afterLength);
        if (start.compareTo(end) != 0) {
            getEditTextUndoManager().startEditTextTask("deleteSurrounding");
            selectedRange = new TextRange(start, end);
			getModelManager().lock();
			try {
                deleteBackwardCore(false);
				needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
			} finally {
				getModelManager().unlock();
			}
			setModified(true);
            getEditTextUndoManager().endEditTextTask();
        }
	}

	private void insertTextInternal(String text) {
		insertTextInternal(text, false);
	}

	/**
	 * When doNormalize is true the text is split into paragraphs and each one is inserted at the
	 * caret; the caret is moved after each piece so the next one follows it.
	 */
	private void insertTextInternal(CharSequence text, boolean doNormalize) {
	    if (text == null) return;

		TextPosition newPos = null;
        // Saved before inserting, because the rebuild must start at the insert point, not at the
        // new caret.
        TextPosition insPos = selectedRange.getEnd();
		getModelManager().lock();
		try {
			if (!doNormalize) {
				newPos = insertTextInternalCore(text);
			} else {
			    processNormalizedLine(text, new IAction1<CharSequence>() {
			        @Override
			        public void perform(CharSequence lineStr) {
			            TextPosition newPos = insertTextInternalCore(lineStr);
			            selectedRange = textRangeFromPosition(newPos, newPos);
			        }
			    });
			    newPos = selectedRange.getEnd();
			}
            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(insPos);

		} finally {
			getModelManager().unlock();
		}

		// validatePosition moves an end-of-segment position to the start of the next segment
		// before it becomes the caret.
		validatePosition(newPos);
		setSelectedTextRange(textRangeFromPosition(newPos, newPos));
		setModified(true);
	}

	public TextPosition insertTextInternalCore(CharSequence text) {
		return insertTextInternalCore(text, null);
	}

	/**
	 * Common insert step; callers hold the lock and the undo task. Dead keys: when one character
	 * is typed over a one-character selection, KeyCharacterMap.getDeadChar may merge the two into
	 * a single character that replaces them.
	 */
	public TextPosition insertTextInternalCore(CharSequence text, List<StringAttributes> attrArray) {

        // デッドキー処理_ここから
        if (text.length() == 1 && !selectedRange.isEmpty()) {
            CharSequence selStr = stringWsArray.substringWithRange(selectedRange, true);
            if (selStr.length() == 1) {
                int deadChar = KeyCharacterMap.getDeadChar(selStr.charAt(0), text.charAt(0));
                if (deadChar != 0) {
                    text = String.format("%c", deadChar);
                }
            }
        }
        // デッドキー処理_ここまで

		Attributes attr = getAttributeForInsertTextOrStroke();
		if (!selectedRange.isEmpty()) {
			deleteBackwardCore();
		}
		TextPosition posEdited = getSelectedTextRange().getEnd();
		// Spell error marks at the edit point are dropped because that text changes.
		unitControllerDelegate.removeSpellErrorLocations(posEdited);

		TextPosition end;
		if (text.length() == 0) {
			end = selectedRange.getEnd();
		}
		else {
			// Records whether the text holds a space or newline; only then is spelling checked at
			// the edit point, when checking while typing is on.
			int firstSpNlCharIndex = StringUtils.indexOfCharacterSet(text, CharacterSet.whitespaceAndNewlineCharacterSet());

			// With no attributes from the caller, every UTF-16 unit of text gets the same
			// attribute object, copied from the style for inserted text.
			if (attrArray == null && attr != null) {
				StringAttributes strAttr;
                if (attr instanceof StringAttributes) {
					strAttr = new StringAttributes((StringAttributes)attr);
				}
				else {
					strAttr = new StringAttributes(attr);
				}

	            int num = text.length();
	            attrArray = new ArrayList<StringAttributes>(num);
	            for (int ix = 0; ix < num; ix++) { attrArray.add(strAttr); }
	        }

            // Returns the position right after the inserted text.
            end = stringWsArray.insertString(text, attrArray, selectedRange.getEnd());
            if (UnTextUnit.isCheckSpellingWhenTyping()) {
            	if (firstSpNlCharIndex >= 0) unitControllerDelegate.checkSpellingAt(posEdited, null);
            }
		}
		return end;
	}

    private void deleteBackwardCore() {
    	deleteBackwardCore(true);
    }

    /**
     * Deletes the selection, or one unit before or after the caret depending on backward. A full
     * selection empties all segments and puts the caret at a new TextPosition. If
     * deleteCharactersInRange returns null, the caret goes to the start of the deleted range. The
     * selection is then collapsed to a caret; unitControllerDelegate must be set.
     */
    private void deleteBackwardCore(boolean backward)
	{
    	TextPosition newPos; 
        if (selectedRange.isSelectedAll()) {
            // 全選択
            stringWsArray.removeAllStringWss();
            newPos = new TextPosition();
        }
        else {
        	TextRange deleteRange;
            if (selectedRange.isEmpty()) {
            	if (backward) {
		            // backward
                	newPos = positionFromPosition(selectedRange.getEnd(), -1);
		            deleteRange = textRangeFromPosition(newPos, selectedRange.getEnd());
            	}
            	else {
	            	// forward
                	newPos = positionFromPosition(selectedRange.getEnd(), 1);
		            deleteRange = textRangeFromPosition(selectedRange.getEnd(), newPos);
            	}
	        }
	        else {
	            deleteRange = new TextRange(selectedRange.getStart(), selectedRange.getEnd());
	        }

        	newPos = stringWsArray.deleteCharactersInRange(deleteRange);
			if (newPos == null) newPos = deleteRange.getStart();
			
        }

        // 選択範囲の修正
        selectedRange.setEmpty(true);
        selectedRange.setEnd(newPos);
        selectedRange.setStart(newPos);

        // 選択文字列拡大縮小コントロール表示の更新
		unitControllerDelegate.hideSelectionModifierCursorController();
		unitControllerDelegate.removeSpellErrorLocations(newPos);

	}

	//------------------------------------------------------------------------------------------
    public Attributes getAttributeForInsertTextOrStroke() {
		return getAttributeForInsertTextOrStroke(true);
    }

    /**
     * With a selection, walks every position in it and keeps the attributes only if all of them
     * are equal, otherwise returns null. With a caret, takes the style of the character to its
     * left. The style bar may then override it, and the spell-error mark is always cleared on the
     * result.
     */
    public Attributes getAttributeForInsertTextOrStroke(boolean isOverrideStyleBar) {
    	Attributes attr = null;

		if (!selectedRange.isEmpty()) {
			TextPosition position = selectedRange.getStart();
			// The walk stops at the document end or once the position reaches the selection end.
			while (true) {
				Attributes aAttr = getAttributesInRange(textRangeFromPosition(position, position));
				if (attr == null) {
					attr = aAttr;
				} else if(!aAttr.equals(attr)) {
					attr = null;
					break;
				}
				position = positionFromPosition(position, 1);
				if (position.compareTo(endOfDocument()) == 0) break;
				// compareTo returning anything other than -1 means the position has reached or
				// passed the selection end.
				if (-1 != position.compareTo(selectedRange.getEnd())) break;
			}
		}
		else {
	        // 左隣の文字のスタイルを引き継ぐ
			TextPosition leftNextDoorPosition = positionFromPosition(selectedRange.getEnd(), -1);
			attr = getAttributesInRange(textRangeFromPosition(leftNextDoorPosition, selectedRange.getEnd()));
		}

    	if (isOverrideStyleBar && unitControllerDelegate != null) attr = unitControllerDelegate.overrideAttributesByStyleBar(attr);
		
		if (attr instanceof StringAttributes) {
			MutableStringAttributes newAttr = new MutableStringAttributes((StringAttributes)attr);
			newAttr.setSpellErrorMark(false);
			attr = newAttr;
		}
		return attr;
    }

	@Override
	public CharSequence textInRange(TextRange range)
	{
		return textInRange(range, false);
	}

	/**
	 * Returns null, not an empty string, for an empty range.
	 */
	public CharSequence textInRange(TextRange range, boolean replaceToStrokeToSpace)
	{
		CharSequence textResult = null;
		if (!range.isEmpty()) {
			textResult = stringWsArray.substringWithRange(range, replaceToStrokeToSpace);
		}

		return textResult;
	}

	public CharSequence formatSubstring(TextRange range, boolean replaceStrokeToSpace) {
        // Passes this model so the array can use its layout when formatting.
        return stringWsArray.substringWithRange(range, replaceStrokeToSpace, this);
	}

	@Override
	public TextRange getSelectedTextRange()
	{
		return selectedRange;
	}

	public void setSelectedTextRange(TextRange value)
	{
		// Stores a copy, so later changes to the caller's range do not move the caret.
		selectedRange = new TextRange(value);
		if (selectedRange.isEmpty()) {
			unitControllerDelegate.hideSelectionModifierCursorController();
		}
	}


    @Override
    public TextRange textRangeFromPosition(TextPosition fromPosition, TextPosition toPosition) {
        return new TextRange(fromPosition, toPosition);
    }

	@Override
	public TextPosition positionFromPosition(TextPosition position, int offset) {
        // Moves by offset through the segment array with isUnitCP true; the two-argument
        // offsetFromPosition also passes true.
        return stringWsArray.positionFromPosition(position, offset, true);
	}

	public TextPosition positionFromPosition(TextPosition position, int offset, boolean isUnitCP) {
		return stringWsArray.positionFromPosition(position, offset, isUnitCP);
	}

	/**
	 * Left and Right step through the text. Up and Down keep the caret's x, take the y of the line
	 * offset lines away and hit-test that point; moving past the first or last line lands at the
	 * document start or end. With offset 0 the input object itself is returned, and
	 * lineEndPosition is cleared on it.
	 */
	public TextPosition positionFromPosition(TextPosition position, TextLayoutDirection direction, int offset) {
        int lineNo;
    	TextPosition resultPos = null;

		if (offset != 0) {
			switch (direction) {
			case Right:
				resultPos = positionFromPosition(position,  offset);
				if (position.compareTo(resultPos) == 0) {
				}
				break;
			case Left:
				resultPos = positionFromPosition(position, -offset);
				if (position.compareTo(resultPos) == 0) {
				}
				break;
			case Up:
				// Line index of the current position, used to find the target line.
				lineNo = lineTable.getLineIndex(position);
				if (lineNo - offset >= 0) {
					RectF rect = lineTable.getRectOfTextPosition(position, this);
					float xpos = rect.left;
					LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineNo - offset);
					RectUtils.setOrigin(rect, xpos, lineInfo.origin.y);
					resultPos = new TextPosition(lineTable.getTextPositionOfPosition(RectUtils.getOrigin(rect), this));
				}
				else {
					// 前の行が無いので、Documentの先頭に移動。
					resultPos = beginningOfDocument();
				}
				break;
			case Down:
				lineNo = lineTable.getLineIndex(position);
				if (lineNo + offset < lineTable.getLineCount()) {
		            // 下の行に移動
					RectF rect = lineTable.getRectOfTextPosition(position, this);
					float xpos = rect.left;
					LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineNo + offset);
					RectUtils.setOrigin(rect, xpos, lineInfo.origin.y);
					resultPos = new TextPosition(lineTable.getTextPositionOfPosition(RectUtils.getOrigin(rect), this));
		        }
		        else {
		            // 次の行が無いので、Documentの後ろに移動。
		        	resultPos = endOfDocument();
		        }
		        break;
		    default:
		        break;
			}
		}
		else {
			resultPos = position;
		}

		resultPos.lineEndPosition = false;
		return resultPos;
	}

	@Override
	public TextPosition beginningOfDocument() {
		readyContent();
		return stringWsArray.beginningOfDocument();
	}

	/**
	 * documentの終点を返す
	 */
	@Override
	public TextPosition endOfDocument() {
		readyContent();
		return stringWsArray.endOfDocument();
	}

	@Override
	public int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition)
	{
        return stringWsArray.offsetFromPosition(fromPosition, toPosition, true);
	}

	public int offsetFromPosition(TextPosition fromPosition, TextPosition toPosition, boolean isUnitCP)
	{
		return stringWsArray.offsetFromPosition(fromPosition, toPosition, isUnitCP);
	}

	//------------------------------------------------------------------------------------------
    public TextPosition closestPositionToPoint(PointF point) {
        return lineTable.getTextPositionOfPosition(point, this);
    }

	//------------------------------------------------------------------------------------------
    // 単語の範囲を求める
	public TextRange characterRangeAtPosition(TextPosition position)
	{
        // Finds the word range at position. start is the caller's object, so its fields are
        // changed in place. An empty segment steps back to the last character of the previous one;
        // at segment 0 a copy of the selection is returned. A stroke segment selects the whole
        // segment; for text the ends move to the nearest break characters, then
        // expandSelectRangeTextKind may widen the result.
        TextPosition start = position;
        int swsaIndex = start.swsaOffset;
        int startTextOffset = start.textOffset;
		StringWithStrokes stringWs = stringWsArray.textsAtIndex(swsaIndex);
		if (stringWs == null || (!stringWs.hasString() && !stringWs.hasStrokes())) {
			// 空テキストデータ
			if (swsaIndex == 0) {  // 最初はだめ
				return new TextRange(selectedRange);
			}
			stringWs = stringWsArray.textsAtIndex(--swsaIndex);
			startTextOffset = stringWs.getLength() - 1;
			start.swsaOffset = swsaIndex;
		}
		
        TextPosition end;
		if (stringWs.isRenderStrokes()) {
			start.textOffset = 0;
			end = new TextPosition(swsaIndex + 1, 0);
		}
		else {
			int ix = startTextOffset;
			// When the character at the offset is whitespace or a newline, the scan starts one
			// character earlier so the word before it is chosen.
			if ((CharacterSet.whitespaceCharacterSet().characterIsMember(stringWs.characterAtIndex(ix)) ||
				 CharacterSet.newlineCharacterSet().characterIsMember(stringWs.characterAtIndex(ix))) && ix != 0) {
				ix--;
			}
			else {
				startTextOffset = ix;
			}
			// Moves back over following code units, so the start lands on the first unit of a
			// combined sequence.
			while (ix != 0) {
				if (!stringWs.isFollowigCodeAtIndex(ix)) {
					break;
				}
				ix--;
			}
			start.textOffset = ix;

			int max = stringWs.getLength();
			// Scans forward to the next line-break or newline character; a following code unit is
			// skipped together with its lead.
			for (ix = startTextOffset; ix < max; ix++) {
				if (stringWs.isFollowigCodeAtIndex(ix)) ix++;
				if (CharacterSet.lineBreakCharacterSet().characterIsMember(stringWs.characterAtIndex(ix)) ||
					CharacterSet.newlineCharacterSet().characterIsMember(stringWs.characterAtIndex(ix))) {
					break;
				}
			}
			// If start and end meet, the range is widened by one character forward, or, at the
			// string end, by one character backward, so it never comes back empty.
			if (start.textOffset == ix) {
				if (ix < stringWs.getStringLength()) {
					ix++;
					if (stringWs.isFollowigCodeAtIndex(ix)) ix++;
				}
				else {
					if (start.textOffset > 0) {
						start.textOffset--;
						if (stringWs.isFollowigCodeAtIndex(start.textOffset)) start.textOffset--;
					}
				}
			}
			end = new TextPosition(swsaIndex, ix);
			validatePosition(end);
		}
        return TextSelectUtil.expandSelectRangeTextKind(stringWsArray, start, end, this, getLineTable());
	}
	
	private void validateSelectedRange()
	{
        // The start is checked only for a real selection, because a caret uses only its end.
        validatePosition(selectedRange.getEnd());
        if (!selectedRange.isEmpty()) validatePosition(selectedRange.getStart());
	}

	/**
	 * Normalises position in place. With no segments it becomes (0,0). At swsaOffset equal to
	 * count it stays on the empty line after a final newline, or else moves to the end of the last
	 * segment. Beyond count it is clamped to the last character of the last segment. The end of a
	 * segment then becomes the start of the next one, and an offset past a segment's length is
	 * counted from the segment start: (2,7) in a 4-long segment is 7 steps from (2,0).
	 */
	public void validatePosition(TextPosition position)
	{
        if (stringWsArray.getCount() == 0) {
        	position.swsaOffset = 0;
        	position.textOffset = 0;
        }
		else if (position.swsaOffset == stringWsArray.getCount()) {
			ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(position.swsaOffset - 1);
			if (stringWs.stringEndWithNewLineChar()) {
				position.textOffset = 0;
			}	// 最後の文字列が改行で終わったときは、次の行へ
			else {
				position.swsaOffset--;
				position.textOffset = stringWs.getLength();
			}	// 最後の文字列の末尾へ
		} else if (position.swsaOffset > stringWsArray.getCount()) {
			position.swsaOffset = stringWsArray.getCount() - 1;
			ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(position.swsaOffset);
			if (stringWs.getLength() > 0) {
				position.textOffset = stringWs.getLength() - 1;
			}
			else {
				position.textOffset = 0;
			}
		}

		// textsAtIndex can return null here, for the empty line after a final newline, and that
		// case needs no more adjustment.
		ImmutableStringWithStrokes stringWs = stringWsArray.textsAtIndex(position.swsaOffset);
		if (stringWs != null) {
			int len = stringWs.getLength();
			if ((position.textOffset == len && position.swsaOffset < stringWsArray.getCount() - 1)
				||
				(position.textOffset == len && CharacterSet.newlineCharacterSet().characterIsMember(stringWs.characterAtIndex(len - 1)) 
			  && (position.swsaOffset == stringWsArray.getCount() - 1))) {
				// position は次の、textOffset = 0 に調整する。
				position.swsaOffset++;
				position.textOffset = 0;
			}
			else if (position.textOffset > stringWs.getLength()) {
				// swsaOffset 内の長さを超えるオフセットの場合
				// 先頭からのオフセットとして position を求め直す
				int textOffset = position.textOffset;
				position.textOffset = 0;
				TextPosition newPosition = positionFromPosition(position, textOffset);
				position.swsaOffset = newPosition.swsaOffset;
				position.textOffset = newPosition.textOffset;
			}
		}
	}

	/**
	 * Same position rectangle as in the layout, narrowed to the 2-pixel caret width.
	 */
	public RectF caretRectInWholeViewForPosition(TextPosition position)
	{
		RectF rect = lineTable.getRectOfTextPosition(position, this);
		RectUtils.setWidth(rect, CARET_WIDTH);

    	return rect;
	}

	//------------------------------------------------------------------------------------------
	public void insertStrokes(List<IHandwriteStrokes> strokes)
	{
		// Works like the text insert, with stroke attributes taken from the style for inserted
		// text. After the insert the ink used by the new strokes is deducted, and their pen info
		// is cleared.
		if (strokes != null) {

			getEditTextUndoManager().startEditTextTask("insertStrokes");

			duringInsertStringAndStrokes = true;

			getModelManager().lock();
			TextPosition newPos;
			try {
				Attributes attr = getAttributeForInsertTextOrStroke();
				StrokeAttributes strokeAttr;
				if (attr != null)  {
					strokeAttr = new StrokeAttributes(attr);
				}
				else {
					strokeAttr = null;
				}

				if (!selectedRange.isEmpty()) deleteBackwardCore();
				unitControllerDelegate.removeSpellErrorLocations(getSelectedTextRange().getEnd());

		        List<StrokeAttributes> attrArray = null;
		        if (strokeAttr != null) {
				    int num = strokes.size();
				    attrArray = new ArrayList<StrokeAttributes>(num);
				    for (int ix = 0; ix < num; ix++) {attrArray.add(strokeAttr);}
		        }

				newPos = stringWsArray.insertStrokes(strokes, attrArray, selectedRange.getEnd());


				// インク消費量を減らす
				reduceInkInStrokes(strokes);

				// selectedRange still holds the insert point here, because the caret is moved only
				// after unlocking.
				needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
			} finally {
				getModelManager().unlock();
			}

			validatePosition(newPos);
			setSelectedTextRange(textRangeFromPosition(newPos, newPos));
			duringInsertStringAndStrokes = false;
			getEditTextUndoManager().endEditTextTask();
			setModified(true);
		}
	}

	/**
	 * 文字列とストロークを挿入
	 * @param text
	 * @param strokes
	 */
    public void insertText(String text, List<IHandwriteStrokes> strokes) {
        // Text alone or strokes alone go to the single-kind inserts; both together are stored as
        // one combined segment. If both are null nothing happens.
        if (text != null && strokes == null) {
            insertText(text);
        }
		else if (text == null && strokes != null) {
			insertStrokes(strokes);
		}
        else if (text != null && strokes != null) {

			getEditTextUndoManager().startEditTextTask("insertTextWithStrokes");
			duringInsertStringAndStrokes = true;

			getModelManager().lock();
			TextPosition posEdited, newPos;
			int firstSpNlCharIndex;
			try {
		        // Attributes
		        Attributes attr = getAttributeForInsertTextOrStroke();

		        if (!selectedRange.isEmpty()) {
		            deleteBackwardCore();
		        }
				posEdited = getSelectedTextRange().getEnd();
				unitControllerDelegate.removeSpellErrorLocations(posEdited);
				firstSpNlCharIndex = StringUtils.indexOfCharacterSet(text, CharacterSet.whitespaceAndNewlineCharacterSet());

		        // スタイル適用
		        List<StringAttributes> attrArray = null;
				if (attr != null) {
					StringAttributes strAttr;
		            if (attr instanceof StringAttributes) {
						strAttr = new StringAttributes((StringAttributes)attr);
					}
					else {
						strAttr = new StringAttributes(attr);
					}

		            int num = text.length();
		            attrArray = new ArrayList<StringAttributes>(num);
		            for (int ix = 0; ix < num; ix++) {attrArray.add(strAttr);}
		        }

		        // ストロークにスタイル適用
		        List<StrokeAttributes> strokeAttrArray = null;
		        if (attr != null) {
		        	StrokeAttributes strokeAttr = new StrokeAttributes(attr);

			        int num = strokes.size();
		            strokeAttrArray = new ArrayList<StrokeAttributes>(num);
		            for (int ix = 0; ix < num; ix++) {strokeAttrArray.add(strokeAttr);}
		        }

		        // The paragraph style is cleared, so the new segment takes its paragraph style
		        // from the surrounding lines during layout.
		        StringWithStrokes stringws = new StringWithStrokes(text, attrArray, strokes, strokeAttrArray);
		        stringws.setParagraphStyle(null);

				// Rebuild from the insert point; the selection is not yet updated at this point.
				newPos = stringWsArray.insertStringWs(stringws, selectedRange.getEnd());
				needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
			} finally {
				getModelManager().unlock();
			}

			validatePosition(newPos);
			setSelectedTextRange(textRangeFromPosition(newPos, newPos));
			setModified(true);
			duringInsertStringAndStrokes = false;
			getEditTextUndoManager().endEditTextTask();

			// Spelling is checked after the lock is released, and only when the text holds
			// whitespace or a newline.
			if (UnTextUnit.isCheckSpellingWhenTyping()) {
				if (firstSpNlCharIndex >= 0) unitControllerDelegate.checkSpellingAt(posEdited, null);
			}
        }
    }

    //------------------------------------------------------------------------------------------
    public List<IHandwriteStrokes> strokesInRange(TextRange range) {

		// Returns null for an empty range. Stroke segments give all their stroke groups, and text
		// segments give one null per UCS-4 character, so the list has one entry per character.
		List<IHandwriteStrokes> returnArray = null;
		if (!range.isEmpty()) {

	    	List<StringWithStrokes> swsArray = stringWsArray.getAsStringWsArrayWithRange(range);
	    	int num = swsArray.size();
	    	returnArray = new ArrayList<IHandwriteStrokes>(num);
	    	for (StringWithStrokes stringWs : swsArray) {
	    		if (stringWs.isRenderStrokes()) {
	    			returnArray.addAll(stringWs.getStrokes());
	    		}
	    		else {
	    			int len = stringWs.getStringLengthUCS4();
	    			for (int ix = 0; ix < len; ix++) {returnArray.add(null);}
	    		}
	    	}
		}
		return returnArray;
    }



    /**
     * The first call builds the paragraph table; later calls refill the same instance, so callers
     * holding it see the update.
     */
    public void makeParagraphTable(TextPosition fromPosition)
    {
		TaggedParagraphTableCreator paragTableCreator = new TaggedParagraphTableCreator(unitControllerDelegate);
		
		if (_paragraphTable == null) {
			_paragraphTable = paragTableCreator.createParagraphTable(Arrays.asList(lineTable), fromPosition);
		}
		else {
			paragTableCreator.createParagraphTable(Arrays.asList(lineTable), fromPosition, _paragraphTable);
		}
    }
	/**
	 * 指定されたテキストポジションから、ラインテーブルを再構築する。
	 */
	//------------------------------------------------------------------------------------------
	public void remakeLineTable(TextPosition fromPosition) {
		remakeLineTable(fromPosition, false);
	}

	//---------------------------------------------------------------------------------------
	//! remakeLineTable		TextModel
	//---------------------------------------------------------------------------------------
	public void remakeLineTable(TextPosition fromPosition, boolean onInit)
	{
		// Returns at once if the table is not stale, so several requests lead to one rebuild.
		// Under the lock it collects hot spots, optionally widens the unit, applies the minimum
		// width, lays out the content area inside the padding, computes the minimum size and
		// rebuilds paragraph marks. After unlocking it reports to the delegate, directly on the UI
		// thread or through a posted task.
		List<HotSpotLocation> hotSpotLocations;
		TextPosition redrawPosition;
		SizeF unitMinSize;

		float width = getUnitWidth();
        getModelManager().lock();
        try {
        	// Returning here still releases the lock, through the outer finally.
        	if (!lineTable.needsReconstruct) return;

			lineTable.needsReconstruct = false;
			// isRemaking is cleared in finally, so a failed layout does not leave the table marked
			// as being rebuilt.
			lineTable.isRemaking = true;

			try {
				// リストナンバリング対応のための初期化
				int lineIndex = 0;
				if (fromPosition != null) {
					lineIndex = lineTable.getLineIndex(fromPosition);
				}
				numberedListDataInitialize(lineIndex);

				// ホットスポット
		        hotSpotLocations = HotSpotUtil.collectHotSpots(stringWsArray);
				setHotSpotLocations(hotSpotLocations);
				// When hot spots are hidden, the delegate still gets the locations, but they are
				// not applied to the layout.
				if (!isVisibleHotSpots()) hotSpotLocations = null;

				if (unitControllerDelegate != null) unitControllerDelegate.remakeLineTableBefore();

		        // 横幅の整合性調整
		        float defFontSize = defaultStringAttributes.getFontSize();
		        if (executeUnitWidthSelfAdjustmentBeforeReamkeLineTable) {
		            executeUnitWidthSelfAdjustmentBeforeReamkeLineTable = false;
		            if (unitWidthSelfAdjustment) {
		                // The widest unwrapped line plus the scaled padding, which the delegate
		                // may clamp to the paper. It only widens: 400 + (0.5+0.5)*60 = 460
		                // replaces a width of 300, but never a width of 500.
		                float maxWidth = longestLineWidth();
		                // 左右のPaddingを加味
		                maxWidth += (paddingRect.left + paddingRect.right) * defFontSize;
	                    if (unitControllerDelegate != null) maxWidth = unitControllerDelegate.adjustWidthInsidePaper(maxWidth);
	                    if (width < maxWidth) width = maxWidth;
		            }
		        }

		        // Floor on the width: the padding plus one sample glyph of the default paint.
		        float minMinWidth = getUnitMinMinWidth();

		        if (width < minMinWidth) width = minMinWidth;

				// パディングを引いておく
		        width -= (paddingRect.left + paddingRect.right) * defFontSize;

		        // The content area starts at the scaled padding and excludes it from the size.
		        // Example: unit width 460 with 0.5 padding each side at size 60 gives origin x 30
		        // and a content width of 400.
		        RectF bounds = new RectF(paddingRect.left * defFontSize, paddingRect.top * defFontSize, 0, 0);  // originの中にはpaddingも含む
		        RectUtils.setSize(bounds, Math.max(width, 0), getUnitHeight() - (paddingRect.top + paddingRect.bottom) * defFontSize);

		        // Returns the start of the line before the first rebuilt line, which is where
		        // redrawing begins.
		        redrawPosition = remakeEachLineTable(fromPosition, bounds, hotSpotLocations);

				unitMinSize = getUnitMinSize();

		        // The minimum width is raised to at least the width used for this layout, padding
		        // included.
		        float newUnitWidth = bounds.width() + (paddingRect.left + paddingRect.right) * defFontSize;
		        if (unitMinSize.width < newUnitWidth) unitMinSize.width = newUnitWidth;

				if (unitControllerDelegate != null) unitControllerDelegate.remakeLineTableAfter();

		        // hotSpots
		        if (hotSpotLocations != null) { HotSpotUtil.setViewRectsIn(hotSpotLocations, lineTable, this); }

		        // 段落マークデータ作成
				createParagraphMarkRenderingData(lineIndex, EnumSet.<MMJEdTrdParagraphMark>allOf(MMJEdTrdParagraphMark.class));

			} finally {
				lineTable.isRemaking = false;
			}
        } finally { getModelManager().unlock(); }

		if (onInit) {
	        // On initial load the delegate must be set and is always told of the minimum size.
	        unitControllerDelegate.checkUnitMinSizeOnInit(unitMinSize);
		}
		else if (unitControllerDelegate != null && !duringInsertStringAndStrokes) {
			// While an insert or paste is running nothing is reported; otherwise the size check,
			// end notice and redraw happen on the UI thread.
			if (CmTaskManager.getInstance().isUIThread()) {
				unitControllerDelegate.checkUnitMinSize(unitMinSize);
				unitControllerDelegate.didEndMakingLineTable();
				unitControllerDelegate.setNeedsDisplayFrom(redrawPosition);
			}
			else {
				final TextPosition redrawPosition_ = redrawPosition;
				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						SizeF unitMinSize = null;
						getModelManager().lock();
						try {
				            // If another rebuild was requested meanwhile, this result is stale and
				            // the callbacks are skipped.
				            if (!lineTable.needsReconstruct) unitMinSize = getUnitMinSize();
							}
						finally { getModelManager().unlock(); }

						if (unitMinSize == null) return;
				        try {
				        	unitControllerDelegate.checkUnitMinSize(unitMinSize);
							unitControllerDelegate.didEndMakingLineTable();
							unitControllerDelegate.setNeedsDisplayFrom(redrawPosition_);
				         }
				        catch (Throwable e) { CmLog.error(e, "RemakeLineTable");}
					}
				});
			}
		}
	}

	//---------------------------------------------------------------------------------------
	//! remakeEachLineTable		TextModel
	//---------------------------------------------------------------------------------------
	private TextPosition remakeEachLineTable(TextPosition fromPosition, RectF rect, List<HotSpotLocation> hotSpotLocations)
	{
		// Rebuilds every line, since fromLine is set to 0. For each segment it sets hot spots and
		// drops old line refs, then finds which segment supplies the line's paragraph style. A
		// text segment is laid out as many line pieces as needed, closing a line when it is full
		// or ends in a newline; a stroke segment goes to makeLineTableWithStrokes. The last line
		// is then closed.
		StringWithStrokes stringWs;
		int isws, fromLine;
		TextLine lineRef;
		CharSequence currentStr;
		CharSequence subStr;
		StringAttributes strAttr;
		LineInfo lineInfo;

		// Copies the content rect into the shared field used by the helpers.
		viewRectForLineTableMaking.set(rect);
		ltMakingCurrentPoint.set(RectUtils.getOrigin(viewRectForLineTableMaking));

		// Cleared so kinsoku handling in the first segment has no previous segment to pull from.
		previousPosition = null;

		// 以下からリストの運用を行なう。
		_numberedListDataStack.clear();

		TextPosition orgFromPosition = fromPosition;

		fromLine = 0;
		if (fromLine > 0) {
			ltMakingCurrentPoint.set(lineTable.getLineInfoAtIndex(fromLine).origin);

			// ここまでの行のナンバリング管理の初期化をする。
			numberedListDataInitialize(fromLine);
		}

		// 再構築される以降を削除
		int ltCount = lineTable.getLineCount();
		// Removes every line from fromLine on; the table is then built again from there.
		lineTable.removeLineInRange(new Range(fromLine, ltCount - fromLine));

		// The first line starts at the content origin with the default height, position (0,0), and
		// starts a paragraph.
		lineInfo = lineTable.addLineInfoToLast();
		lineInfo.origin.set(ltMakingCurrentPoint);
		lineInfo.size.set(0, defaultFontHeight);
		if (fromLine == 0) {
			lineInfo.position = new TextPosition(0, 0);
		}
		else {
			lineInfo.position = new TextPosition(fromPosition);
		}
		lineInfo.paragraphTop = true;

		maxLineHeight = 0.0f;

		// Starts at the first segment of the first rebuilt line.
		for (isws = lineInfo.position.swsaOffset; isws < stringWsArray.getCount(); isws++) {
			stringWs = stringWsArray.textsAtIndex(isws);

			stringWs.setHotSpotRanges(HotSpotUtil.extractHotSpots(hotSpotLocations, isws));
			stringWs.clearLineRefArray();  // セットされているLineRefを破棄

			// The line has no style source yet. A line continuing a paragraph takes the previous
			// line's source; otherwise this segment supplies the style.
			if (lineInfo.stringWsReferingParagraphStyle == null) {
				// 前の行情報を取得
				LineInfo prevLineInfo = get2ndLastLineInfo();
				if (prevLineInfo != null && !prevLineInfo.endOfParagraph) {
					lineInfo.stringWsReferingParagraphStyle = prevLineInfo.stringWsReferingParagraphStyle;
					lineInfo.swsaIndexReferingParagraphStyle = prevLineInfo.swsaIndexReferingParagraphStyle;
				}
				else {
					// 前の行データが無い、または前の行で段落が終わっている
					lineInfo.stringWsReferingParagraphStyle = stringWs;
					lineInfo.swsaIndexReferingParagraphStyle = isws;
				}
			}

			// This segment starts the line: it starts a paragraph if the previous line ended one,
			// and the indent is set from that.
			if (lineInfo.position.swsaOffset == isws) {
			    // 今見ている StringWithStrokes が行の先頭であるとき
				LineInfo prevLineInfo = get2ndLastLineInfo();
				boolean isFirstLineInParagraph = (prevLineInfo != null) ? prevLineInfo.endOfParagraph : true;
				lineInfo.paragraphTop = isFirstLineInParagraph;

			    // インデントを入れる
			    ltMakingCurrentPoint.x = adjustForLeftIndent(lineInfo, ltMakingCurrentPoint, isFirstLineInParagraph);
			}

			if (!stringWs.isRenderStrokes()) {
	            int toIndex;
	            int processedCount; // 段落内で割付け済みの文字数
	            int newLineLoc;
	            char newLineChar;
	            int lastCRloc;
				TextLine renderLineRef;
				RectF lineRect;

				// Empty text segments get no line refs and no columns.
				currentStr = stringWs.getCharSequence();
				if (currentStr == null || currentStr.length() == 0) continue;

	            // processedCount is where currentStr begins inside the segment; each pass of the
	            // loop below places one line's worth of it.
	            processedCount = 0;
	            lineRef = null;
				lineRect = new RectF();

				boolean proceededKinsoku;

				while(true) {
					// The pen is at the left edge, so a new visual line has started inside this
					// segment and the indent is set again. The first-line indent applies when the
					// previous line ended with a newline character.
					if (ltMakingCurrentPoint.x == viewRectForLineTableMaking.left) {
						// 行頭のインデント
						LineInfo prevLineInfo = get2ndLastLineInfo();
						boolean isFirstLine = (prevLineInfo != null) ? prevLineInfo.endIsNewLineChar : true;
						ltMakingCurrentPoint.x = adjustForLeftIndent(lineInfo, ltMakingCurrentPoint, isFirstLine);
					}

					newLineLoc = StringUtils.indexOfCharacterSet(currentStr, CharacterSet.newlineCharacterSet());
	                newLineChar = 0;
	                if (-1 != newLineLoc) {
	                    // 行末改行位置
	                    newLineChar = currentStr.charAt(newLineLoc);
	                    // A text segment may hold a newline only as its last character.
	                    assert(newLineLoc + 1 == currentStr.length());
	                }

	                // 表示インデントを考慮し、行に収まる文字数を求める
	                toIndex = getFitColumnWidth(
	                        currentStr,
	                        ltMakingCurrentPoint,
	                        getRightLimitXPosition(lineInfo.getParagraphStyle()),
	                        stringWs,
	                        processedCount,
	                        (ltMakingCurrentPoint.x == lineInfo.origin.x));
					// A newline right after the fitted part is pulled onto this line even when it
					// does not fit, so a newline never starts a line alone. Example: "abc\n" with
					// three characters fitting gives toIndex 4.
					if (currentStr.length() > toIndex) {
						// 収まる位置の次が改行文字なら、改行文字まで含める
						if (CharacterSet.newlineCharacterSet().characterIsMember(currentStr.charAt(toIndex))) {
							toIndex++;
						}
					}

					subStr = currentStr.subSequence(0, toIndex); // toIndexが0なら空文字列

					// 描画領域の確保
					lineRef = null;
					renderLineRef = null;

					int noCrToIndex;
					lastCRloc = StringUtils.indexOfCharacterSet(subStr, CharacterSet.newlineCharacterSet());
					boolean lineIsEmpty = false;

					// toIndex 0 means nothing fits on this line; the break logic below moves on to
					// the next line.
					if (toIndex > 0) {
						if (-1 != lastCRloc) {
			                // Last index without the newline: processedCount 0 and toIndex 4 give
			                // 2. toIndex 1 means the piece is only the newline, which is an empty
			                // line.
			                noCrToIndex = processedCount + toIndex - 2; // 改行文字を除いた末尾
							if (toIndex > 1) {
			                    renderLineRef = createTextLine(stringWs, processedCount, noCrToIndex);
							}
							else lineIsEmpty = true;
						}
						if (!lineIsEmpty) {
			                // lineRef covers the newline too and feeds the column table;
			                // renderLineRef leaves it out and sets the drawn size.
			                lineRef = createTextLine(stringWs, processedCount, processedCount + toIndex - 1);
							RectUtils.setOrigin(lineRect, 0, 0);
							if (renderLineRef == null) {
				                RectUtils.setSize(lineRect, stringWs.getImageSize(lineRef, defaultTextPaint));
				                stringWs.appendLineRef(lineRef, new TextPosition(isws, processedCount));
				                // The line height is the largest font size in the piece, not the
				                // paint's measured height.
				                RectUtils.setHeight(lineRect, getMaxAttributeFontSize(stringWs, processedCount, processedCount + toIndex - 1));
							}
							else {
								RectUtils.setSize(lineRect, stringWs.getImageSize(renderLineRef, defaultTextPaint));
				                stringWs.appendLineRef(renderLineRef, new TextPosition(isws, processedCount));
				                RectUtils.setHeight(lineRect, getMaxAttributeFontSize(stringWs, processedCount, processedCount + toIndex - 2));
							}
						}
						else {
							// 空行
							strAttr = stringWs.getStringAttributesAtIndex(processedCount);
							float height = defaultFontHeight;
							if (strAttr.isUseFontSize()) height = strAttr.getFontSize();
							lineRect.set(0, 0, 0, height);
							if (maxLineHeight < height) maxLineHeight = height;
							stringWs.appendLineRef(new TextLine(), new TextPosition(isws, processedCount));
						}

						// Counts the piece as placed before currentStr is shortened below.
						processedCount += toIndex;	// 部分割付けをする

						// 文字単位で情報テーブルを構築する
						constructColumnTable(lineInfo, ltMakingCurrentPoint, lineRef, subStr, stringWs);

						lineRef = null;
						// The remaining text of the segment starts after the placed piece.
						currentStr = currentStr.subSequence(toIndex, currentStr.length());

						// The pen moves right by the piece's width.
						ltMakingCurrentPoint.x += lineRect.width();

						if (maxLineHeight < lineRect.height()) maxLineHeight = lineRect.height();
					}

					// The segment was used up without a newline, so the line stays open and the
					// next segment continues on it.
					if (toIndex != 0 && currentStr.length() == 0 && (newLineLoc < 0 || (newLineLoc + 1 != toIndex))) {
						// この StringWithStrokes は行の途中で終わった
						if (maxLineHeight < 0.0001) maxLineHeight = lineInfo.size.height;
						lineInfo.size.set(lineRect.width(), maxLineHeight);
					}
					else {
						// 行が満杯、または改行で終わったので次の行へ
	                    proceededKinsoku = false;
	                    // Last character of the previous segment, used by the kinsoku case below.
	                    StringWithStrokes prevStringWs = null;
	                    if(previousPosition != null) {
	                        prevStringWs = stringWsArray.textsAtIndex(previousPosition.swsaOffset);
	                    }
						// Kinsoku at line start: nothing fit, the next character may not begin a
						// line, it is the first character of this segment, and the previous
						// segment is longer than one unit. The last unit of the previous segment
						// is then moved to the new line, so the forbidden character does not open
						// it.
						if (toIndex == 0 && currentStr.length() != 0 && CharacterSet.kinsokuAtBeginCharacterSet().characterIsMember(currentStr.charAt(0)) && (processedCount == 0) && previousPosition != null && prevStringWs.getLength() > 1) {
							// 行頭禁則：前の StringWithStrokes の最後の1文字を次の行に送る
		                    if (prevStringWs.isRenderStrokes()) {
								// Stroke case: the line is closed before the previous segment's
								// last stroke, and that stroke is placed at the start of the new
								// line.
								procedureForNextLine(lineInfo, previousPosition.swsaOffset, previousPosition.textOffset, false);

								List<IHandwriteStrokes> strokesArray = prevStringWs.getStrokes();
		                        IHandwriteStrokes item = strokesArray.get(previousPosition.textOffset);

								List<StrokeAttributes> strokeAttrArray = prevStringWs.getStrokeAttributes();
								StrokeAttributes strokesAttr = strokeAttrArray.get(previousPosition.textOffset);

								RectF strokeBounds = getRenderingStrokesBounds(item, strokesAttr);
			                    float height = getCutOffHeight(item, strokesAttr);

								lineInfo = lineTable.getLastLineInfo();
								ColumnInfo colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
								colInfo.origin.set(ltMakingCurrentPoint.x + strokeBounds.left, ltMakingCurrentPoint.y);
								colInfo.size.set(strokeBounds.width(), height);
								ltMakingCurrentPoint.x += strokeBounds.right;

								if (maxLineHeight < height) maxLineHeight = height;
								proceededKinsoku = true;
		                    }
		                    else {
			                    // Text case: the move is done only if the previous segment's last
			                    // line piece still holds characters.
			                    TextPosition remakeTextPos = prevStringWs.getLineRefTextPosition(prevStringWs.getLineRefCount() - 1);
			                    int prevMaxIndex = prevStringWs.getMaxIndex();

			                    Range prevRemakeRange = new Range(remakeTextPos.textOffset, prevMaxIndex - remakeTextPos.textOffset);
			                    if (prevRemakeRange.length != 0) {
									procedureForNextLine(lineInfo, previousPosition.swsaOffset, previousPosition.textOffset, false);

		                            // 前の行の最後の列情報を削除し、新しい行に加える
									ColumnInfo prevColInfo = lineTable.getLineInfoAtIndex(lineTable.getLineCount() - 2).getColumnTable().removeLastColumnInfo();

									lineInfo = lineTable.getLastLineInfo();
									ColumnInfo colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
									colInfo.origin.set(ltMakingCurrentPoint);
									colInfo.size.set(prevColInfo.size);

		                            // 最後のrunから一文字分を切り出す
		                            TextLine prevLineRef = prevStringWs.getLineRef(prevStringWs.getLineRefCount() - 1);

		                            // The last run gives up its final unitNum units to a new line
		                            // ref that starts the new line, and is removed if left empty.
		                            // Example: run (10,5) with unitNum 1 becomes (10,4), and a new
		                            // ref covers (14,1).
		                            Range prevRun = prevLineRef.runs.get(prevLineRef.runs.size() - 1);
		                            TextLine newLineRef = new TextLine();
		                            int unitNum = prevColInfo.unitNum;
		                            newLineRef.runs.add(new Range(prevRun.location + prevRun.length - unitNum, unitNum));
		                            prevStringWs.appendLineRef(newLineRef, new TextPosition(previousPosition.swsaOffset, prevRun.location + prevRun.length - unitNum));
		                            prevRun.length = prevRun.length - unitNum;
		                            if (prevRun.length == 0) {
		                                prevLineRef.runs.remove(prevLineRef.runs.size() - 1);
		                            }
		                            ltMakingCurrentPoint.x += colInfo.size.width;
									proceededKinsoku = true;
			                    }
		                    }
						}

						// Normal break at the current offset; the new line starts a paragraph only
						// if this piece ended with the newline.
						if (!proceededKinsoku) {
							procedureForNextLine(lineInfo, isws, processedCount, (newLineLoc >= 0 && (newLineLoc + 1 == toIndex)));
						}

						lineInfo = lineTable.getLastLineInfo();

						// The line broke because it was full, so the rest of currentStr is fitted
						// on the new line.
						if (newLineLoc < 0 || (newLineLoc + 1 != toIndex)) {
							continue;
						}

						// 行末処理
						LineInfo prevLineInfo = get2ndLastLineInfo();
						// Marks the line just closed, now the second to last.
						prevLineInfo.endIsNewLineChar = true;  // 改行文字で終わっていることを明示する
						// Any newline character other than the Unicode line separator ends the
						// paragraph.
						if (!lineSeparatorCharSet.characterIsMember(newLineChar)) {
							prevLineInfo.endOfParagraph = true;
						}

						// 段落頭にきたので、段落の参照をリセットする
						lineInfo.position = new TextPosition(isws + 1, 0);
						lineInfo.stringWsReferingParagraphStyle = null;
						lineInfo.swsaIndexReferingParagraphStyle = -1;
					}

					// Remembers the last character of this segment for kinsoku handling in the
					// next one.
					previousPosition = new TextPosition(isws, stringWs.getLength() - 1);
					break;
				}
			} else {
				lineInfo = makeLineTableWithStrokes(lineInfo, stringWs, isws);
			}

		} // isws

		// Closes the last line: width from the pen, and a paragraph style taken from the line
		// before when it has none.
		if (maxLineHeight < 0.0001) maxLineHeight = lineInfo.size.height;
		lineInfo.size.set(ltMakingCurrentPoint.x - lineInfo.origin.x, maxLineHeight);
		if (lineInfo.getParagraphStyle() == null && lineTable.getLineCount() > 1) {
			// 段落スタイルが無い最後の行は、前の行の段落を参照する
			LineInfo prevLineInfo = lineTable.getLineInfoAtIndex(lineTable.getLineCount() - 2);
			lineInfo.stringWsReferingParagraphStyle = prevLineInfo.stringWsReferingParagraphStyle;
			lineInfo.swsaIndexReferingParagraphStyle = prevLineInfo.swsaIndexReferingParagraphStyle;
			lineInfo.paragraphTop = prevLineInfo.endOfParagraph;
		}
		postProcessOneLineProcessed(lineInfo);

		if (maxLineHeight < 0.0001) maxLineHeight = defaultFontHeight;
		lineInfo.size.height = maxLineHeight;
		// Half the line spacing goes above the line. Example: spacing 0.5 and height 60 move it
		// down 15.
		lineInfo.origin.y += (lineSpacing * maxLineHeight) / 2.0f;
		ltMakingCurrentPoint.y = lineInfo.origin.y;
		// The new table may change how positions resolve, so the selection is normalised against
		// it.
		validateSelectedRange();
		previousPosition = null;

		// Redrawing starts one line before the rebuilt position.
		return positionOneLinePrevFrom(orgFromPosition);
	}

	/**
	 * Places each stroke group at its scaled size. A group whose right edge would pass the right
	 * limit starts a new line first. The column starts at pen x plus the scaled left bound, and
	 * the pen moves by the scaled right bound.
	 */
	private LineInfo makeLineTableWithStrokes(LineInfo lineInfo, ImmutableStringWithStrokes stringWs, int isws) {
		List<IHandwriteStrokes> strokesArray = stringWs.getStrokes();
		List<StrokeAttributes> strokeAttrArray = stringWs.getStrokeAttributes();
		for (int sx = 0; sx < strokesArray.size(); sx++) {

	        IHandwriteStrokes item = strokesArray.get(sx);

			StrokeAttributes strokesAttr = strokeAttrArray.get(sx);
			RectF strokeBounds = getRenderingStrokesBounds(item, strokesAttr);
			float height = getCutOffHeight(item, strokesAttr);

			PointF strokeRightEdge = new PointF(ltMakingCurrentPoint.x + strokeBounds.right, 0);
			if (strokeRightEdge.x > getRightLimitXPosition(lineInfo.getParagraphStyle())) {
				// 次の行に移り、lineInfoを差し替える
				procedureForNextLine(lineInfo, isws, sx, lineInfo.endIsNewLineChar);

				lineInfo = lineTable.getLastLineInfo();
			}

			ColumnInfo colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
			colInfo.origin.set(ltMakingCurrentPoint.x + strokeBounds.left, ltMakingCurrentPoint.y);
			colInfo.size.set(strokeBounds.width(), height);
			ltMakingCurrentPoint.x += strokeBounds.right;

			if (maxLineHeight < height) maxLineHeight = height;

        }

		// Last stroke index, for kinsoku handling in the next segment.
		previousPosition = new TextPosition(isws, strokesArray.size() - 1);

		return lineInfo;
	}

	private void numberedListDataInitialize(int fromLine)
	{
		int lineIndex = 0;
		while (lineIndex > 0) {}
	}

	/**
	 * Builds a paragraph's list prefix. Numbered lists keep one counter per level on a stack: the
	 * same level increments, a deeper level pushes a new counter, and a shallower level pops until
	 * the top is not deeper. Example: levels 0, 0, 1, 0 give a new counter, an increment, a push,
	 * then a pop and an increment of the level-0 counter.
	 */
	private void createExpressionOfParagraph(ParagraphInfo paragInfo)
	{
		ParagraphStyle paragStyle = paragInfo.getParagraphStyle();
		if (paragStyle != null) {

			NumberedListData numberedListData = null;
			if (ParagraphStyle.ListKind.NumberedList == paragStyle.getListKind()) {
				numberedListData = ListUtils.getLast(_numberedListDataStack);
				if (numberedListData == null) {
	                numberedListData = new NumberedListData();
	                numberedListData.levelForThisList = paragStyle.getListLevel();
	                _numberedListDataStack.add(numberedListData);
	            }
				else if (numberedListData.levelForThisList == paragStyle.getListLevel()) {
					// 現在の設定とおなじ、番号はひとつインクリメント
					numberedListData.incrementOrder();
				}
				else if (numberedListData.levelForThisList > paragStyle.getListLevel()) {
					// Pops deeper counters; what remains decides between a new counter and an
					// increment.
					do {
						_numberedListDataStack.remove(_numberedListDataStack.size() - 1);
						numberedListData = ListUtils.getLast(_numberedListDataStack);

					} while (numberedListData != null && numberedListData.levelForThisList > paragStyle.getListLevel());

					if (numberedListData == null) {
						numberedListData = new NumberedListData();
						numberedListData.levelForThisList = paragStyle.getListLevel();
						_numberedListDataStack.add(numberedListData);
					}
					else if (numberedListData.levelForThisList < paragStyle.getListLevel()) {
						numberedListData = new NumberedListData();
						numberedListData.levelForThisList = paragStyle.getListLevel();
						_numberedListDataStack.add(numberedListData);
					}
					else {
						numberedListData.incrementOrder();
					}
				}
	            else if (numberedListData.levelForThisList < paragStyle.getListLevel()) {
	                // 前のリストデータより深いレベルになっている場合は、新規にリスト情報データを追加する
	                numberedListData = new NumberedListData();
	                numberedListData.levelForThisList = paragStyle.getListLevel();
	                _numberedListDataStack.add(numberedListData);
	            }
			}

			// No prefix is stored when createListPrefixString returns null.
			String listPrefixStr = paragStyle.createListPrefixString(numberedListData);
			if (listPrefixStr != null) {
				TextRange rangeOfParagraph = paragInfo.getParagraphRange(Arrays.asList(lineTable), false, stringWsArray);
				EnumSet<Attributes.PropertyFlag> attrMask = EnumSet.noneOf(Attributes.PropertyFlag.class);
				// The mask is passed to getAttributesInRange and then used to choose which
				// paragraph attributes overwrite the prefix defaults.
				Attributes attr = getAttributesInRange(rangeOfParagraph, attrMask);

				MutableStringAttributes listPrefixStringAttr = new MutableStringAttributes();
				if (attr != null) listPrefixStringAttr.overwriteOtherAttributes(new StringAttributes(attr), attrMask);

				StringWithStrokes listPrefixStringWs = new StringWithStrokes(listPrefixStr, Arrays.asList(listPrefixStringAttr));

				TextLine textLine = new TextLine();
				textLine.runs.add(new Range(0, listPrefixStr.length()));
				// A single line ref covering the whole prefix string lets it be drawn like a
				// laid-out line.
				listPrefixStringWs.appendLineRef(textLine, new TextPosition(0, 0));

				// Keyed by the paragraph's first line, where the prefix is drawn.
				setListPrefixSnapshot(listPrefixStringWs, paragInfo.startLine.lineNo);
			}
		}
	}

	/**
	 * LineTableの再構成に伴う段落マークの再構築を行う
	 * @param fromLine	再構成した最初の行
	 */
	private void createParagraphMarkRenderingData(int fromLine, EnumSet<MMJEdTrdParagraphMark> dataToCreate)
	{
		if (getParagraphTable() == null) return;
		clearRenderingDataAfter(0, dataToCreate);
		
		int paraIx = getParagraphTable().GetParagraphIndexFromLineLocation(new ParagraphInfo.LineLocation(0, 0));
		int paraCount = getParagraphTable().count();
		ParagraphInfo prevParagInfo = null;
		for(; paraIx < paraCount; paraIx++){
			if(dataToCreate.contains(MMJEdTrdParagraphMark.HeadCharOfListing)){
				ParagraphInfo paragInfo2 = getParagraphTable().paragraphInfoAt(paraIx);
				createExpressionOfParagraph(paragInfo2);
			}
			if(dataToCreate.contains(MMJEdTrdParagraphMark.Voice)){
				ParagraphInfo paragInfo2 = getParagraphTable().paragraphInfoAt(paraIx);
				ParagraphStyle style = (prevParagInfo != null) ? prevParagInfo.getParagraphStyle() : null;
				if (!(paraIx == paraCount - 1 && paragInfo2.getParagraphStyle() == style)) {
					// The Voice mark goes on a paragraph's first line when the delegate reports
					// the tag. The last paragraph is skipped when its style is the same object as
					// the previous paragraph's.
					if (unitControllerDelegate.hasTag(MMJEdTrdParagraphMark.Voice, paragInfo2)) {
						setParagraphMarkOfLine(MMJEdTrdParagraphMark.Voice, paragInfo2.startLine.lineNo);
					}
				}
				prevParagInfo = paragInfo2;
			}
		}
	}

	private void setListPrefixSnapshot(StringWithStrokes listPrefixSnapshot, int lineNo)
	{
		_listPrefixSnapshot.put(lineNo, listPrefixSnapshot);
	}

	public StringWithStrokes getListPrefixSnapshot(int lineNo)
	{
		return _listPrefixSnapshot.get(lineNo);
	}

	private boolean clearListPrefixSnapshot(int fromLine)
	{
		// A fromLine of 0 or less empties the whole map; createParagraphMarkRenderingData always
		// passes 0.
		if (fromLine > 0) {
			int count = _listPrefixSnapshot.size();
			for (int ni = 0; ni < count; ni++) {
				int key = _listPrefixSnapshot.keyAt(ni);
				if (key >= fromLine) {
					_listPrefixSnapshot.removeAt(ni);
				}
			}
		}
		else {
			_listPrefixSnapshot.clear();
		}

		return true;
	}

	//---------------------------------------------------------------------------------------
	//! procedureForNextLine		TextModel
	//---------------------------------------------------------------------------------------
	private int procedureForNextLine(LineInfo lineInfo, int swsOffset, int textOffset, boolean nextLineIsfirstLineInParagraph)
	{
		// Closes the current line and opens the next one. The closed line gets its size and
		// alignment, and half the spacing above it. The new line starts at the left edge plus
		// indent, below the closed line's height and the other half of the spacing. Example:
		// height 60, spacing 0.5, y starting at 0: the closed line's origin moves to 15, and the
		// next line starts at 15 + 60 + 15 = 90.
		LineInfo prevLineInfo;
		StringWithStrokes stringWsReferingParagraphStyle;
		int swsaIndexReferingParagraphStyle;
		TextPosition lineStartPosition;
		ImmutableStringWithStrokes prevStringWs;
		int ret = 0;

		lineInfo.size.set(ltMakingCurrentPoint.x - lineInfo.origin.x, maxLineHeight);
		postProcessOneLineProcessed(lineInfo);

		lineInfo.origin.y += (lineSpacing * maxLineHeight) / 2.0f;
		ltMakingCurrentPoint.y = lineInfo.origin.y;
		prevLineInfo = lineInfo;
		lineInfo = lineTable.addLineInfoToLast();
		lineInfo.paragraphTop = nextLineIsfirstLineInParagraph;

		stringWsReferingParagraphStyle = null;
		swsaIndexReferingParagraphStyle = -1;
		
		// 段落が変わることが判明しているものには次の StringWithStrokes を適用
		if(nextLineIsfirstLineInParagraph) {
			// For a new paragraph the next segment supplies the style; at the document end there
			// is none, so the previous line's source is kept.
			stringWsReferingParagraphStyle = stringWsArray.textsAtIndex(swsOffset + 1);
		}
		if (stringWsReferingParagraphStyle == null) {
			// 前の段落への参照を再度セットする
			stringWsReferingParagraphStyle = prevLineInfo.stringWsReferingParagraphStyle;
			swsaIndexReferingParagraphStyle = prevLineInfo.swsaIndexReferingParagraphStyle;
		}
		lineInfo.stringWsReferingParagraphStyle = stringWsReferingParagraphStyle;
		lineInfo.swsaIndexReferingParagraphStyle = swsaIndexReferingParagraphStyle;
		ltMakingCurrentPoint.x = viewRectForLineTableMaking.left;
		ltMakingCurrentPoint.x = adjustForLeftIndent(lineInfo, ltMakingCurrentPoint, nextLineIsfirstLineInParagraph);
		ltMakingCurrentPoint.y += maxLineHeight + (lineSpacing * maxLineHeight) / 2.0f;
		lineInfo.origin.set(ltMakingCurrentPoint);
		lineInfo.size.set(0, defaultFontHeight);

		lineStartPosition = new TextPosition(swsOffset, textOffset);
		validatePosition(lineStartPosition);

		prevStringWs = null;
		if (lineStartPosition.textOffset == 0 && lineStartPosition.swsaOffset > 0) {
			prevStringWs = stringWsArray.textsAtIndex(lineStartPosition.swsaOffset - 1);
		}
		// A line after a segment ending in a newline with its own font size starts with that
		// height instead of the default.
		if (prevStringWs != null && prevStringWs.stringEndWithNewLineChar()) {
			StringAttributes stringAttr = prevStringWs.getStringAttributesAtIndex(prevStringWs.getLength() - 1);
			if (stringAttr.isUseFontSize()) lineInfo.size.set(0, stringAttr.getFontSize());
		}
		lineInfo.position = new TextPosition(swsOffset, textOffset);

		maxLineHeight = 0.0f;

		return ret;
	}

	/**
	 * Returns how many characters of subStr fit between startPoint.x and width, the right limit x.
	 * If everything except a trailing newline fits, all of it is taken. Otherwise each run is
	 * checked at its break opportunities, trailing whitespace may hang past the limit, and a word
	 * is split by glyphs only at line start. Kinsoku then moves the cut back one fit step, and a
	 * line start always gets at least one glyph.
	 */
	private int getFitColumnWidth(
			CharSequence subStr,
			PointF startPoint,
			float width, // 右端の位置
			ImmutableStringWithStrokes stringWs,
			int stringWsFromPos, // subStr の stringWs 内での開始位置
			boolean firstColumnInLine) {

		int runIx, ig, fitIndex, maxIndexInRun, widthCheckGlyphIx;
		boolean gotoRET, found;
		int previousFitIndex = 0;
		CharSequence checkString;

		// The line ref covers subStr in segment offsets, split into style runs.
		TextLine lineRef = createTextLine(stringWs, stringWsFromPos, subStr.length() + stringWsFromPos - 1);

		fitIndex = 0;	// 現在の最大適合キャラクタ位置

		// runsの進行管理
		int runNum = lineRef.runs.size();

		// Per run: glyph x offsets, glyph advances and the character index of each glyph.
		List<List<Float>> posLists = new ArrayList<>();
		List<List<Float>> advLists = new ArrayList<>();
		List<List<Integer>> idxLists = new ArrayList<>();

		// Java では CTRun相当が存在しないため拡張
		stringWs.getGlyphPosAdvIdx(lineRef, defaultTextPaint, posLists, advLists, idxLists);

		TextLine lineRefNoCr = null;

		int newLineLoc = StringUtils.indexOfCharacterSet(subStr, CharacterSet.newlineCharacterSet());
		if (-1 != newLineLoc) {
			// 既に改行文字を含む行
			assert(newLineLoc + 1 == subStr.length());					// 行末の改行文字であること
			CharSequence noCrStr = subStr.subSequence(0, newLineLoc); 	// 改行を含まない部分文字列
			lineRefNoCr =  createTextLine(stringWs, stringWsFromPos, noCrStr.length() + stringWsFromPos - 1);
		}
		
		// 全体が幅に収まるか
		gotoRET = false;
		float x = startPoint.x;
		if (lineRefNoCr == null) lineRefNoCr = lineRef;
		// Measured without the trailing newline, so the newline never forces a wrap.
		if (x + stringWs.getImageWidth(lineRefNoCr, defaultTextPaint) <= width) {
			fitIndex = subStr.length();
			previousFitIndex = fitIndex - 1;
			gotoRET = true;
		}

		if (!gotoRET) {

			found = false;
			for (runIx = 0; runIx < runNum; runIx++) {

				int glyphCount = posLists.get(runIx).size();
				Range range = lineRef.runs.get(runIx);
				// End of this run, as an index into subStr.
				maxIndexInRun = range.location + range.length - stringWsFromPos; // subStr 内のキャラクタ位置
				List<Float> postList = posLists.get(runIx);
				List<Float> advList = advLists.get(runIx);
				List<Integer> idxList = idxLists.get(runIx);
				ig = 0;
				checkString = subStr.subSequence(fitIndex, subStr.length());
				int breakableLoc = StringUtils.indexOfCharacterSet(checkString, CharacterSet.lineBreakCharacterSet());

				// No break opportunity left: away from line start the word moves whole to the next
				// line, so the fit stops here.
				if (-1 == breakableLoc) {
					if (!firstColumnInLine) {
						break;
					}

					// 区切り文字を含まないため、幅を超えるグリフまで進む
					for (ig = 0; ig < glyphCount; ig++) {
						// At line start the word is cut at the first glyph whose right edge passes
						// width; fitIndex holds that glyph's index, so the glyph itself is not
						// placed.
						previousFitIndex = fitIndex;
						fitIndex = idxList.get(ig);

						float glyphX = startPoint.x + postList.get(ig);
						if (advList.get(ig) + glyphX > width) { found = true; break; }
					}
				}
				else {
					// Wordwrap
					found = true;
					while (-1 != breakableLoc) {
						int widthCheckLocation = breakableLoc;
						// Whitespace at the break may hang past the edge, so the check uses the
						// character before it.
						if (widthCheckLocation != 0 && CharacterSet.whitespaceCharacterSet().characterIsMember(checkString.charAt(breakableLoc))) {
							widthCheckLocation = breakableLoc - 1;	// 空白はぶら下げる
						}

						// widthCheckLocationに対するグリフを取得
						widthCheckGlyphIx = glyphCount - 1; // 最後のグリフ
						for (int iix = ig; iix < glyphCount; iix++) {
							if (idxList.get(iix) == (fitIndex + widthCheckLocation)) {
								widthCheckGlyphIx = iix; break;
							}
							if (idxList.get(iix) > (fitIndex + widthCheckLocation)) {
								widthCheckGlyphIx = iix - 1; break;
							}
						}
						float checkX = startPoint.x + postList.get(widthCheckGlyphIx);

						// The word up to this break does not fit, so the fit stops at the previous
						// break. At line start with nothing placed yet, it falls back to cutting
						// by glyphs.
						if (!(advList.get(widthCheckGlyphIx) + checkX <= width)) {
							if (firstColumnInLine && fitIndex == 0) {
				    			// 行頭の単語が収まらないため、幅を超えるグリフまで進む
				    			found = false;
				    			for (ig = 0; ig < glyphCount; ig++) {
									float glyphX = startPoint.x + postList.get(ig);

									if (advList.get(ig) + glyphX > width) {
										previousFitIndex = fitIndex;
										fitIndex = idxList.get(ig);
										found = true;
										break;
									}
								}
								break;
							}
							found = true;
							break;
		    			}

						// The break lies beyond this run, so the search continues in the next run.
						if (fitIndex + breakableLoc >= maxIndexInRun) {
							found = false;
							break;
						}

						// Moves past the break. Whitespace is included, so it hangs on this line;
						// a break character at offset 0 moves one character, or two for a
						// surrogate pair. Example: "ab cd" from 0 finds the space at 2, which
						// fits, so fitIndex becomes 3.
						int nextOffset = breakableLoc;
						if (CharacterSet.whitespaceCharacterSet().characterIsMember(checkString.charAt(breakableLoc))) {
							nextOffset++;
							ig += nextOffset;
						}
						else if (nextOffset == 0) {
							nextOffset += Character.isHighSurrogate(checkString.charAt(0)) ? 2 : 1;
							ig++;
						}
						previousFitIndex = fitIndex;
						fitIndex += nextOffset;
						checkString = checkString.subSequence(nextOffset, checkString.length());
						breakableLoc = StringUtils.indexOfCharacterSet(checkString, CharacterSet.lineBreakCharacterSet());
					}
				}

				if (found) break;

				// 次のrunへ
				if (fitIndex != maxIndexInRun) {
					previousFitIndex = fitIndex;
				    fitIndex = maxIndexInRun;
				}
			} // for runIx
			
			// Kinsoku: if the character before the cut may not end a line, or the one at the cut
			// may not begin one, the cut moves back to the previous fit. This is skipped only at
			// line start when exactly one character fit and no break was found.
			if (!firstColumnInLine || 1 != fitIndex || found) {
				// 禁則処理：1つ前の適合位置に戻す
				if (fitIndex != 0 && CharacterSet.kinsokuAtEndCharacterSet().characterIsMember(subStr.charAt(fitIndex - 1))) {
					fitIndex = previousFitIndex;
				} else if (subStr.length() >= fitIndex + 1 && CharacterSet.kinsokuAtBeginCharacterSet().characterIsMember(subStr.charAt(fitIndex))) {
					fitIndex = previousFitIndex;
				}
			}

			// 行頭では、最低1グリフは割付ける
			if (firstColumnInLine && fitIndex == 0) {
				if (idxLists.get(0).size() > 1) {
					fitIndex = idxLists.get(0).get(1);
				}
				else if (idxLists.size() > 1) {
					fitIndex = idxLists.get(1).get(0);
				}
				else {
					fitIndex = subStr.length();
				}
			}
		}

		return fitIndex;
	}
	
	//---------------------------------------------------------------------------------------
	//! getMaxAttributeFontSize		TextModel
	//---------------------------------------------------------------------------------------
	private float getMaxAttributeFontSize(ImmutableStringWithStrokes stringWs, int from, int to)
	{
		// Largest font size among characters from..to inclusive; a character without its own size
		// counts as the default height. An empty range gives 0.
		StringAttributes strAttr;
		float maxFontSize = 0.0f;
		for (int ax = from; ax <= to; ax++) {
	        strAttr = stringWs.getStringAttributesAtIndex(ax);

			// サイズ
			if (strAttr.isUseFontSize()) {
				if (strAttr.getFontSize() > maxFontSize) maxFontSize = strAttr.getFontSize();
			}
	        else {
	        	if (defaultFontHeight > maxFontSize) maxFontSize = defaultFontHeight;
	        }
		}
		return maxFontSize;
	}

	//---------------------------------------------------------------------------------------
	//! constructColumnTable		TextModel
	//---------------------------------------------------------------------------------------
    /// 文字単位で情報テーブルを構築する
	private void constructColumnTable(LineInfo lineInfo, PointF currentPoint, TextLine lineRef, CharSequence text,
            ImmutableStringWithStrokes stringWs)
	{
		// Adds one ColumnInfo per character of text, positioned from the pen. A glyph covering one
		// character gives one column, and a newline gets zero width with the height of the column
		// before it. A surrogate pair, a base with a following code, or a glyph ending in a
		// variation selector gives one column covering charNum units; other multi-character glyphs
		// are split evenly. A null lineRef adds one empty column with the current line height.
		ColumnInfo colInfo;
		float x1, x2;
		PointF pt;

		if (lineRef != null) {
			int runIx, ig, charIx, charNum, textIndex = 0;
			float fontHeightInRun;
			Range range, range1;
			List<Float> posList, advList;
			List<Integer> idxList;

			StringAttributes strAttr;

			int runNum = lineRef.getRunCount();

			List<List<Float>> posLists = new ArrayList<>();
			List<List<Float>> advLists = new ArrayList<>();
			List<List<Integer>> idxLists = new ArrayList<>();

			// Java では CTRun相当が存在しないため拡張
			stringWs.getGlyphPosAdvIdx(lineRef, defaultTextPaint, posLists, advLists, idxLists);

			for (runIx = 0; runIx < runNum; runIx++) {

		        // runの先頭の属性
                strAttr = stringWs.getStringAttributesAtIndex(lineRef.runs.get(runIx).location);

				// サイズ
				if (strAttr.isUseFontSize()) {
					fontHeightInRun = strAttr.getFontSize();
				} else {
					fontHeightInRun = defaultFontHeight;
				}
	            
	            // Column height is the run's font size scaled by a fixed factor: 60 becomes about
	            // 68.18.
	            fontHeightInRun *= 1.1363636363636365;

	            posList = posLists.get(runIx);
	            advList = advLists.get(runIx);
	            idxList = idxLists.get(runIx);
	            range = lineRef.runs.get(runIx);
				range1 = new Range(range);
	            // Rebased to the first run, so the last glyph's character count uses the same base
	            // as idxList.
	            range1.location -= lineRef.runs.get(0).location;

				int glyphCount = posLists.get(runIx).size();
				for (ig = 0; ig < glyphCount; ig++) {

					// グリフに対応する文字数
					if (ig + 1 < glyphCount) {
						// Characters covered by a glyph are the gap to the next glyph's index:
						// indices 4 and 6 give 2.
						charNum = idxList.get(ig + 1) - idxList.get(ig);
					} else {
						int location =  range1.location;
						charNum = location + range1.length - idxList.get(ig);
					}

					if (1 == charNum) {

						colInfo = lineInfo.getColumnTable().addColumnInfoToLast();

						x1 = currentPoint.x;
						x2 = posList.get(ig);
						colInfo.origin.set(x1 + x2, currentPoint.y);
						colInfo.size.set(advList.get(ig), fontHeightInRun);
						
						// 改行
						if (CharacterSet.newlineCharacterSet().characterIsMember(text.charAt(textIndex))) {
							if (lineInfo.getColumnTable().getColumnCount() >= 2) {
								ColumnInfo prevColInfo = lineInfo.getColumnTable().getColumnInfo(lineInfo.getColumnTable().getColumnCount() - 2);
								colInfo.size.set(0, prevColInfo.size.height);
							}
						}
					}
					else {
						float x1_p = currentPoint.x;
						float x2_p = posList.get(ig);
						float x_p = x1_p + x2_p;
						float y_p = currentPoint.y;
						pt = new PointF(x_p, y_p);

						if (2 == charNum && (StringUtils.isSurrogateAtIndex(text, textIndex) || StringUtils.isFollowigCodeAtIndex(text, textIndex + 1))) {
							colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
							colInfo.origin.set(pt);
							colInfo.size.set(advList.get(ig), fontHeightInRun);
							colInfo.unitNum = charNum;
						} else if (StringUtils.isVariationSelector(Character.codePointBefore(text, textIndex + charNum))) {
							colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
							colInfo.origin.set(pt);
							colInfo.size.set(advList.get(ig), fontHeightInRun);
							colInfo.unitNum = charNum;
						} else {
							// 合成グリフは文字数で幅を等分する
							for (charIx = 0; charIx < charNum; charIx++) {

								colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
								colInfo.origin.set(pt);
								// A glyph covering several characters shares its advance: 3
								// characters with advance 30 give three columns 10 wide, and the
								// first records the count of 3.
								colInfo.size.set(advList.get(ig) / charNum, fontHeightInRun);

								if (charIx == 0) colInfo.combineColumnInfoNum = charNum;

								pt.x += colInfo.size.width;
							}
						}
					}
					textIndex += charNum;
				} // for ig
			} // for runIx
		} else {
			stringWs.getStringAttributesAtIndex(0);
			colInfo = lineInfo.getColumnTable().addColumnInfoToLast();
			colInfo.origin.set(currentPoint);
			colInfo.size.set(0, maxLineHeight);
		}
	}

	/**
	 * Splits from..to into runs that share attributes and emoji-ness. A URL character gets red
	 * underlined attributes, so it breaks the run. Example: attributes A, A, B at 0..2 give runs
	 * (0,2) and (2,1). The last open run is closed after the loop.
	 */
	private TextLine createTextLine(ImmutableStringWithStrokes stringWs, int from, int to) {
		int runStartIx, ax;
		StringAttributes strAttr, prevAttr;
		boolean isEmoji, prevIsEmoji;

		TextLine ret = new TextLine();
        runStartIx = from;
        prevAttr = null;
        prevIsEmoji = false;
        for (ax = from; ax <= to; ax++) {
            strAttr = stringWs.getStringAttributesAtIndex(ax);
            isEmoji = stringWs.isEmojiAt(ax);

	        // Hot spots
	        if (stringWs.isUrl(ax)) {
	            MutableStringAttributes hotSpotAttr = new MutableStringAttributes(strAttr);
	            hotSpotAttr.setColor(new ColorComponent(1.0f, 0.0f, 0.0f, 1.0f));
	            hotSpotAttr.setUnderline(true);
				strAttr = hotSpotAttr;
	        }
			
			if (prevAttr == null) {
				prevAttr = strAttr;
				prevIsEmoji = isEmoji;
			}
			else if (!prevAttr.equals(strAttr) || prevIsEmoji != isEmoji) {
				// 属性が変わった
				ret.runs.add(new Range(runStartIx, ax - 1 - runStartIx + 1));
				runStartIx = ax;
				prevAttr = strAttr;
				prevIsEmoji = isEmoji;
			}
			// An emoji takes two code units, so the second one is skipped.
			if (isEmoji) {ax++;}
        }
        ret.runs.add(new Range(runStartIx, to - runStartIx + 1));

        return ret;
	}

	//---------------------------------------------------------------------------------------
	//! postProcessOneLineProcessed		TextModel
	//---------------------------------------------------------------------------------------
	private void postProcessOneLineProcessed(LineInfo lineInfo)
	{
		float originalLineStartX = viewRectForLineTableMaking.left;
		float originalLineWidth = viewRectForLineTableMaking.width();

		float xPosAdjustmentValue  =0.0f;
		float columnAdjustmentValue=0.0f;

		// ParagraphStyleが取得できた場合
		if (lineInfo.getParagraphStyle() != null) {
			
			float totalLeftIndent = lineInfo.getParagraphStyle().getTotalLeftIndent();
			if (!lineInfo.paragraphTop) {
				totalLeftIndent = lineInfo.getParagraphStyle().getTotalLeftIndentExcept1stLine();
			}

			switch (lineInfo.getParagraphStyle().getAlign()) {
			
			// 右寄せの場合 ------------------------------------------------------------------------
			case Right:
				xPosAdjustmentValue = originalLineWidth - lineInfo.size.width;
				columnAdjustmentValue = xPosAdjustmentValue - (defaultStringAttributes.getFontSize() * totalLeftIndent);
				break;
				
			// 中央寄せの場合 ----------------------------------------------------------------------
			case Centering:
				xPosAdjustmentValue = (originalLineWidth - lineInfo.size.width) / 2.0f;
				columnAdjustmentValue = xPosAdjustmentValue - (defaultStringAttributes.getFontSize() * totalLeftIndent);
				break;
				
			// その他(左寄せなど) ------------------------------------------------------------------
			default:
				columnAdjustmentValue = xPosAdjustmentValue;
				break;
			}
		}
		
		// アライメントに合わせて行の位置を調整 --------
		if (0.0f != xPosAdjustmentValue) {
			lineInfo.origin.x = originalLineStartX + xPosAdjustmentValue;
		}
		
		// columnInfoテーブルの走査 -------------------------------
		int colNum = lineInfo.getColumnTable().getColumnCount();
		for (int ic = 0; ic < colNum; ic++) {
			ColumnInfo colInfo = lineInfo.getColumnTable().getColumnInfo(ic);
			float newYPos = 0.0f;
			if (colInfo.size.height < lineInfo.size.height) {
				newYPos += (lineInfo.size.height - colInfo.size.height) * RENDER_DEFAULT_ASCENDER_RATIO;	// ベースラインを合わせる
			}
			colInfo.origin.set(colInfo.origin.x + columnAdjustmentValue, newYPos);
		}
	}

	//---------------------------------------------------------------------------------------
	//! adjustForLeftIndent		TextModel
	//---------------------------------------------------------------------------------------
	private float adjustForLeftIndent(LineInfo lineInfo, PointF currentPoint, boolean isFirstLine)
	{
		// Sets x to the left edge plus the indent in font-size units, and moves the line origin
		// there: indent 2 at size 60 gives left + 120. Without an indent x is returned unchanged.
		PointF indentPoint = PointUtils.PointF(currentPoint);

		if (lineInfo.getParagraphStyle().indentIsSet()) {
			float indentUnit;
			if (isFirstLine) { indentUnit = lineInfo.getParagraphStyle().getTotalLeftIndent(); }
			else { indentUnit = lineInfo.getParagraphStyle().getTotalLeftIndentExcept1stLine(); }

			indentPoint.x = viewRectForLineTableMaking.left + defaultStringAttributes.getFontSize() * indentUnit;
			lineInfo.origin.set(indentPoint);
		}
		return indentPoint.x;
	}

	//---------------------------------------------------------------------------------------
	//! getRightLimitXPosition		TextModel
	//---------------------------------------------------------------------------------------
	private float getRightLimitXPosition(ParagraphStyle paragraphStyle)
	{
		// Right edge of the content area minus the right indent, scaled by the default font size.
		float rightLimit = viewRectForLineTableMaking.right;

		if (paragraphStyle.indentIsSet()) {
			rightLimit -= paragraphStyle.getRightIndent() * defaultStringAttributes.getFontSize();
		}
		return rightLimit;
	}

    //---------------------------------------------------------------------------------------
    //! get2ndLastLineInfo		TextModel
    //---------------------------------------------------------------------------------------
    private LineInfo get2ndLastLineInfo()
	{
		// While a new line is being built, this is the last closed line; null when only one line
		// exists.
		int ltCount = lineTable.getLineCount();
		LineInfo lineInfo = null;
		if (ltCount >= 2) {
			lineInfo = lineTable.getLineInfoAtIndex(ltCount - 2);
		}
		return lineInfo;
	}

	/**
	 * Width of the widest paragraph as if it were not wrapped. Each paragraph adds its first
	 * segment's indents, the width of each text segment up to its newline, and the scaled right
	 * bound of each stroke. The unit width self-adjustment uses it.
	 */
	public float longestLineWidth()
	{
		float lineLength = 0.0f;
		float maxLineLength=0.0f;
		float lineWidth;
		boolean isLineHead = true;
		int totalStrLength, toIndex;
		TextLine lineRef;
		CharSequence totalStr;

	    getModelManager().lock();
	    try {
			for (StringWithStrokes stringWs: stringWsArray.getTextArray()) {
				if (isLineHead) {
					ParagraphStyle paragStyle = stringWs.getParagraphStyle();
					if (paragStyle != null) {
						lineLength += (paragStyle.getTotalLeftIndent() + paragStyle.getRightIndent()) * defaultStringAttributes.getFontSize();
					}
					isLineHead = false;
				}
	
				if (!stringWs.isRenderStrokes()) {
					// 文字列描画
					totalStr = stringWs.getCharSequence();
					if (totalStr == null || totalStr.length() == 0) continue;
					
					int newLineLoc = StringUtils.indexOfCharacterSet(totalStr, CharacterSet.newlineCharacterSet());
					if (-1 != newLineLoc) {
						// 行末改行位置
						assert(newLineLoc + 1 == totalStr.length());	// 行末の改行文字であること
						totalStr = totalStr.subSequence(0, totalStr.length() - 1);	// 改行を含まない部分文字列
					}
		
					if ((totalStrLength = totalStr.length()) > 0) {
						toIndex = totalStrLength - 1;
						lineRef = createTextLine(stringWs, 0, toIndex);
						lineWidth = stringWs.getImageWidth(lineRef, defaultTextPaint);
						lineLength += lineWidth;
					}
					if (-1 != newLineLoc) {
						if (lineLength > maxLineLength) maxLineLength = lineLength;
						lineLength = 0; isLineHead = true;
					}
				}
				else {
					// ストローク描画
					RectF strokeBounds;
					List<IHandwriteStrokes> strokesArray = stringWs.getStrokes();
					List<StrokeAttributes> strokeAttrArray = stringWs.getStrokeAttributes();
					for (int sx = 0; sx < strokesArray.size(); sx++) {
				        IHandwriteStrokes item = strokesArray.get(sx);
						StrokeAttributes strokesAttr = strokeAttrArray.get(sx);
						strokeBounds = getRenderingStrokesBounds(item, strokesAttr);
						lineLength += strokeBounds.right;
			        }
				}
			}	
		} finally {
	        getModelManager().unlock();
	    }
		if (lineLength > maxLineLength) maxLineLength = lineLength;
		return maxLineLength;
	}

	/**
	 * 文字の追加などで、ユニットサイズの自動調整を行う。
	 * 注: table再構築は行わない。
	 */
	public void needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(TextPosition fromPosition) {
        needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(fromPosition, false);
	}

	public void needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(TextPosition fromPosition, boolean onInit) {
        // テーブル再構築で、サイズの自動調整を行う。
        executeUnitWidthSelfAdjustmentBeforeReamkeLineTable = true;
        needsRemakeLineTable(fromPosition, onInit);
	}

	//------------------------------------------------------------------------
	private boolean isAlive() {
		// The model counts as alive while a delegate is attached; a delayed rebuild fires only
		// then.
		return (unitControllerDelegate != null);
	}

	public void needsRemakeLineTable(TextPosition fromPosition) { needsRemakeLineTable(fromPosition, false); }
	/**
	 * Coalesces rebuild requests. While one is pending the earlier start position is kept, and a
	 * null position means from the start. The table is marked stale, any pending task is
	 * cancelled, and a new one runs 10 ms later on the background queue or the UI handler. onInit
	 * runs it at once, so rapid edits rebuild once they stop for 10 ms.
	 */
	public void needsRemakeLineTable(TextPosition fromPosition, boolean onInit) {
		
        if (deleyedLineTableMakingFromPosition != null) {
            if (fromPosition == null || deleyedLineTableMakingFromPosition.compareTo(fromPosition) >= 0) {
                deleyedLineTableMakingFromPosition = (fromPosition != null) ? new TextPosition(fromPosition) : null;
            }
        }
        else {
            deleyedLineTableMakingFromPosition = (fromPosition != null) ? new TextPosition(fromPosition) : null;
        }

		lineTable.needsReconstruct = true;
        if (timerFireMethodForDelayLTMaintainFuture != null) {
        	timerFireMethodForDelayLTMaintainFuture.cancel(false);
        	timerFireMethodForDelayLTMaintainFuture = null;
        	timerFireMethodForDelayLTMaintainRunnable = null;
        }
		
		if (timerFireMethodForDelayLTMaintainRunnable != null) {
			handler.removeCallbacks(timerFireMethodForDelayLTMaintainRunnable);
		}	// 旧runnableは消去
		
		// 遅延してテーブルを作成
		timerFireMethodForDelayLTMaintainRunnable = new Runnable() {
			@Override
			public void run() {
				if (isAlive()) timerFireMethodForDelayLTMaintain(onInit);
			}
		};
		if (onInit) timerFireMethodForDelayLTMaintainRunnable.run();
		else if (CmTaskManager.getInstance().isBackgroundThread()) {
			CmTaskManager.getInstance().requestRunOnBackground(timerFireMethodForDelayLTMaintainRunnable, 10L, null);
		}
		else {
			assert CmTaskManager.getInstance().isUIThread();
			handler.postDelayed(timerFireMethodForDelayLTMaintainRunnable, 10L);
		}
	}

	private TextPosition positionOneLinePrevFrom(TextPosition position)
	{
        TextPosition newPosition;
        LineInfo lineInfo;
		int lineNo = 0;
        if (position != null) lineNo = lineTable.getLineIndex(position);
        if (lineNo <= 1) {
            // 最初
            newPosition = new TextPosition(0, 0);
        }
        else {
            lineInfo = lineTable.getLineInfoAtIndex(lineNo - 1);
            newPosition = lineInfo.position;
        }
		return newPosition;
	}

	//---------------------------------------------------------------------------------------
	//! timerFireMethodForDelayLTMaintain		TextModel
	//---------------------------------------------------------------------------------------
	private void timerFireMethodForDelayLTMaintain(boolean onInit) {
        // ラインテーブルの遅延メンテナンス
		timerFireMethodForDelayLTMaintainRunnable = null;
		// Clears the pending handles and takes the stored start position before rebuilding, so a
		// request made during the rebuild schedules a new one.
		timerFireMethodForDelayLTMaintainFuture = null;

		TextPosition fromPos = deleyedLineTableMakingFromPosition;
        deleyedLineTableMakingFromPosition = null;
		remakeLineTable(fromPos, onInit);
	}

	/**
	 * 
	 * @return	現在の文字構成上の合計高さ
	 */
	public float getTotalLineHeight() {
		// Bottom of the last line plus the scaled top and bottom padding; 0 when there are no
		// lines.
		float totalLineHight = 0.0f;
		LineInfo lineInfo = lineTable.getLastLineInfo();
		if (lineInfo != null) totalLineHight = lineInfo.origin.y + lineInfo.size.height + (paddingRect.top + paddingRect.bottom) * defaultStringAttributes.getFontSize(); // paddingはここでカウント
		return totalLineHight;
	}
	
	private float getUnitMinMinWidth()
	{
		float defFontSize = defaultStringAttributes.getFontSize();	// 文字の大きさを基準に指定（余白の単位と統一）
        // Padding plus the advance of one fixed sample glyph: padding 0.5 on each side at size 60
        // gives 60 plus that advance.
        float minMinWidth = (paddingRect.left + paddingRect.right) * defFontSize + defaultTextPaint.measureText("\uff37");
		
		return minMinWidth;
	}

	/**
	 * Height comes from the last line: the caret bottom for an empty line, plus spacing times font
	 * size, or else its lowest column bottom; bottom padding is added. Width is the widest line
	 * plus its own indents and the horizontal padding, never below getUnitMinMinWidth.
	 */
	private SizeF getUnitMinSize()
	{
        LineTable lineTable = this.lineTable;

        float defPointSize = defaultStringAttributes.getFontSize();
        float paddingBottom = paddingRect.bottom * defPointSize;
        float paddingLeftWidth = paddingRect.left * defPointSize;
        float paddingRightWidth = paddingRect.right * defPointSize;

        float height = 0.0f;
        LineInfo lineInfo = lineTable.getLastLineInfo();
        int colCount = lineInfo.getColumnCount();
        if (colCount <= 0) {
        	RectF caretRect = caretRectInWholeViewForPosition(lineInfo.position);
			height = caretRect.bottom;
            if (lineSpacing > 0) { height += lineSpacing * defPointSize; }
        }
        else {
            for (int ci = 0; ci < colCount; ci++) {
				RectF colRect = lineInfo.getRectOfColumnAt(ci);
				height = Math.max(colRect.bottom, height);
            }
        }

        height += paddingBottom;

        // Width
        float width = 0.0f;
		int lineCount = lineTable.getLineCount();
		for (int index = 0; index < lineCount; index++) {
			lineInfo = lineTable.getLineInfoAtIndex(index);
			float lineWidth = lineInfo.size.width;  // Align 設定は無視する
			ParagraphStyle paragStyle = lineInfo.getParagraphStyle();
			if (paragStyle != null) {
				float indentUnit = paragStyle.getRightIndent();
				if(lineInfo.paragraphTop){
					indentUnit += paragStyle.getTotalLeftIndent();
				}else{
					indentUnit += paragStyle.getTotalLeftIndentExcept1stLine();
				}
				lineWidth += defaultStringAttributes.getFontSize() * indentUnit;
			}
			width = Math.max(width, lineWidth);
		}
        width += (paddingRect.left + paddingRect.right) * defaultStringAttributes.getFontSize();
		float minMinWidth = getUnitMinMinWidth();
        if (width < minMinWidth) { width = minMinWidth; }

        return new SizeF(width, height);
	}

	// Undo/Redo実行
	public void processUndoTask(List<Object> datas, boolean isUndo) {
		// Replays undo entries from last to first under the lock. A resizeUnit entry runs with the
		// lock released and takes it again in finally. Every entry marks the model modified.
		getModelManager().lock();
		try {
			TextUndoDataExecutor executor = new TextUndoDataExecutor(this, isUndo);

			Map<String, Object> data;
			ListIterator<Object> ite = datas.listIterator(datas.size());
			while(ite.hasPrevious()){
				data = (Map<String, Object>)ite.previous();
				boolean temporaryUnlock = false;

				if(((String)data.get("name")).equals("resizeUnit")){
					//resizeUnitの処理中はロックを解除する
					getModelManager().unlock();
					temporaryUnlock = true;
				}
				try{
					executor.processUndoData(data);
					setModified(true);
				}
				finally{
					if(temporaryUnlock) getModelManager().lock();
				}
			}
		} finally {
			getModelManager().unlock();
		}

	}

    //---------------------------------------------------------------------------------------
    // ILineTableDelegate
    @Override
    public void reconstructLineTable() {
		// Called back by the line table: rebuilds now from the pending start position, then clears
		// it.
		remakeLineTable(deleyedLineTableMakingFromPosition);
		deleyedLineTableMakingFromPosition = null;
    }

	private float getStrokesFontSize(StrokeAttributes strokesAttr)
	{
		// A stroke's own font size, or the default size.
		return strokesAttr.isUseFontSize() ? strokesAttr.getFontSize() : defaultStringAttributes.getFontSize();
	}

	//---------------------------------------------------------------------------------------
	//! getStrokesFontMetrics		TextModel
	//---------------------------------------------------------------------------------------
	public Paint.FontMetrics getStrokesFontMetrics(StrokeAttributes strokesAttr)
	{
        // 表示に使うフォント
        Paint.FontMetrics fm;
		// A paint is created only for strokes with their own size; the others share the default
		// paint's metrics.
		if (strokesAttr.isUseFontSize()) {
			TextPaint textPaint = createTextPaint(defaultStringAttributes.getFontName(), strokesAttr.getFontSize());
			fm = textPaint.getFontMetrics();
		}
        else {
        	fm = defaultTextPaint.getFontMetrics();
        }
		return fm;
	}

	//---------------------------------------------------------------------------------------
	//! getRenderingStrokesZoomRatioPercent		TextModel
	//---------------------------------------------------------------------------------------
    //! 描画時のストロークサイズの拡大縮小率を算出する
    public float getRenderingStrokesZoomRatioPercent(IHandwriteStrokes strokes, StrokeAttributes strokesAttr)
	{
	    // Scales the stroke's ascent (baseline minus top line) to 88 percent of the font size:
	    // font 60 and an ascent of 100 give 52.8 percent.
	    float fontSize = getStrokesFontSize(strokesAttr);
	    return fontSize / (strokes.getBaseLine() - strokes.getTopLine()) * RENDER_DEFAULT_ASCENDER_RATIO_PERCENT;
	}

	public float getCutOffHeight(IHandwriteStrokes strokes, StrokeAttributes strokesAttr)
	{
	    float zoom = getRenderingStrokesZoomRatioPercent(strokes, strokesAttr);

		// The same example gives 100 / 0.88 * 52.8 / 100 = 60, so the cut-off height equals the
		// font size.
		return (strokes.getBaseLine() - strokes.getTopLine()) / RENDER_DEFAULT_ASCENDER_RATIO * zoom / 100.0f;
	}

	//---------------------------------------------------------------------------------------
	//! getRenderingStrokesBounds		TextModel
	//---------------------------------------------------------------------------------------
    public RectF getRenderingStrokesBounds(IHandwriteStrokes strokes, StrokeAttributes strokesAttr)
	{
        RectF bounds = strokes.getBounds();
        float zoom = getRenderingStrokesZoomRatioPercent(strokes, strokesAttr);
		return getZoomedBounds(bounds, zoom);
	}

	//---------------------------------------------------------------------------------------
	//! getZoomedBounds		TextModel
	//---------------------------------------------------------------------------------------
	public RectF getZoomedBounds(RectF bounds, float zoomRatioPercent) {
		// Scales a copy about the origin, so left and top scale too: 50 percent halves every
		// coordinate, and 100 returns an unchanged copy.
		RectF ret = new RectF(bounds);

		if (zoomRatioPercent != 100.0f) {
	        // Displacement by scale up/down
			float scale = zoomRatioPercent / 100.0f;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.mapRect(ret);
		}

		return ret;
	}
	
	// UnitProperty support
	public float getUnitWidth() {
		// Unit size comes from the model properties and is 0 when unset.
		return (float)getPropertyAsDouble("width", 0.0);
	}

	public float getUnitHeight() {
		return (float)getPropertyAsDouble("height", 0.0);
	}

	public UnitBorderStyle getUnitBorderStyleForRendering() {
		return unitControllerDelegate != null ?
				unitControllerDelegate.transcribeUnitBorderStyle(unitBorderStyle) : unitBorderStyle;
	}

	/**
	 * Rotates the stored top-left corner about the unit centre by the rotation property in
	 * radians, giving the corner as it appears on screen.
	 */
	public PointF getRotatedTL() {
		float x = (float)getPropertyAsDouble("x", 0.0);
		float y = (float)getPropertyAsDouble("y", 0.0);
		PointF srcPt = new PointF(x, y);
		
		double rotation = getPropertyAsDouble("rotation", 0.0);
		if (0.0 != rotation) {
			// 回転があるときは、計算によって、見かけの左上座標を算出する
			float width = getUnitWidth();
			float height = getUnitHeight();
			PointF centerPt = new PointF(width / 2 + x, height / 2 + y);
			float cos = (float) Math.cos(rotation);
			float sin = (float) Math.sin(rotation);
			// 中心を軸に回転する
			srcPt = new PointF (
					(srcPt.x - centerPt.x) *  cos - (srcPt.y - centerPt.y) * sin + centerPt.x,
					(srcPt.x - centerPt.x) *  sin + (srcPt.y - centerPt.y) * cos + centerPt.y);
		}

		return srcPt;
		
	}
	
	public void setRotatedTL(PointF value)
	{
		float x = value.x;	// Default
		float y = value.y;    // Default

		double rotation = getPropertyAsDouble("rotation", 0.0);
		if (0.0 != rotation) {
			// 回転があるときは、計算によって、左上座標を算出する
			float width = getUnitWidth();
			float height = getUnitHeight();
			float cos = (float) Math.cos(rotation);
			float sin = (float) Math.sin(rotation);
			// Adds the offset between the centre and the rotated corner, so the stored x and y are
			// the unrotated corner of a unit whose visible corner is at value.
			x += (width / 2) * cos - (height / 2) * sin - (width / 2);
			y += (width / 2) * sin + (height / 2) * cos - (height / 2);
		}
		setProperty("x", x);
		setProperty("y", y);
	}

	/**
	 * Reports whether the range holds text, strokes or both. An end at offset 0 leaves out that
	 * segment, so an end at (0,0) gives an empty set.
	 */
	public EnumSet<TextKind> textKindInRange(TextRange range) {
		if (range == null) { range = getSelectedTextRange(); }
		EnumSet<TextKind> ret = EnumSet.noneOf(TextKind.class);
		
	    getModelManager().lock();
	    try {
			int swsi, swsx;
			ImmutableStringWithStrokes stringWs;
	
			swsx = range.getEnd().swsaOffset;
			if (range.getEnd().textOffset == 0) {
				if (swsx == 0) {
					return EnumSet.noneOf(TextKind.class);
				}
				swsx--;
			}
	
	        for (swsi = range.getStart().swsaOffset; swsi <= swsx; swsi++) {
				stringWs = stringWsArray.textsAtIndex(swsi);
				if (stringWs.isRenderStrokes()) {ret.add(TextKind.Stroke);} else {ret.add(TextKind.String);}
			}
	    } finally {
	        getModelManager().unlock();
	    }
		return ret;
	}
	
	/**
	 * レンジ内の文字列の属性を取得する。
	 * @param range	対象とするレンジ。nullの場合は、selectedRange
	 * @return	属性
	 */
	//------------------------------------------------------------------------------------------
	public Attributes getAttributesInRange(TextRange range)
	{
        // A null range means the current selection.
        if (range == null) range = selectedRange;
		return stringWsArray.getAttributes(range);
	}

	public Attributes getAttributesInRange(TextRange range, EnumSet<Attributes.PropertyFlag> mask)
	{
        if (range == null) range = selectedRange;
		return stringWsArray.getAttributes(range, mask);
	}

	/**
	 * レンジ内のストロークのスタイルを取得する。
	 */
	public IStrokeStyle getStrokeStyleInRange(TextRange range, EnumSet<StrokeStylePropertyFlag> mask)
	{
		if (range == null) range = selectedRange;
		return stringWsArray.getStrokeStyle(range, mask);
	}

	/**
	 * 文字列属性をStringWithStrokesArrayに加える。
	 * @param attr
	 * @param range
	 * @param owFlag
	 */
	//------------------------------------------------------------------------------------------
	public void putStringAttributes(StringAttributes attr, TextRange range, EnumSet<Attributes.PropertyFlag> owFlag)
	{
        putTextAttributes(attr, owFlag, null, null, null, range);
	}

	/**
	 * The undo task wraps the change; the core rebuilds from the range start.
	 */
	public void putTextAttributes(StringAttributes attributes, EnumSet<Attributes.PropertyFlag> owFlag,
			IStrokeStyle strokeStyle, IStrokePenInfo penInfo, EnumSet<StrokeStyleOverwriteFlag> styleOwFlag,
			TextRange range) {
		getEditTextUndoManager().startEditTextTask("putStringAttributes");
		putTextAttributesCore(attributes, owFlag, strokeStyle, penInfo, styleOwFlag, range);
		setModified(true);
		getEditTextUndoManager().endEditTextTask();
	}

	public void putTextAttributesCore(StringAttributes attributes, EnumSet<Attributes.PropertyFlag> owFlag,
			IStrokeStyle strokeStyle, IStrokePenInfo penInfo, EnumSet<StrokeStyleOverwriteFlag> styleOwFlag,
			TextRange range) {
		if (range == null) range = selectedRange;

        getModelManager().lock();
        try {
			stringWsArray.putAttributes(attributes, owFlag, strokeStyle, penInfo, styleOwFlag, range);
			
			needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(range.getStart());
        } finally {
            getModelManager().unlock();
        }
	}

	public List<TextRange> rangesFontSizeDesignated() {
		return stringWsArray.rangesFontSizeDesignated();
	}
	
	public float[] maxFontSize(List<TextRange> ranges) {
		return stringWsArray.maxFontSize(ranges);
	}

	/**
	 * Changes the font size of every character and stroke in the ranges by sizeDelta: 20 with
	 * delta 2 becomes 22. Undo entries with the old and new attributes are built for each segment
	 * slice before the change and returned to the caller.
	 */
	public List<Map<String, Object>> expandOrReduceFontSizeCore(final float sizeDelta, List<TextRange> rangesFontSizeDesignated) {
		final List<Map<String, Object>> retUndoData = new ArrayList<>();
		getModelManager().lock();
		try {
			for (TextRange range : rangesFontSizeDesignated) {
				stringWsArray.forEachStringWsInRange(range, new IAction3<StringWithStrokes, Range, Integer>() {
					@Override
					public void perform(StringWithStrokes stringWs, Range nsRange, Integer swsaIdx) {
						Map<String, Object> undoObject = null;
			        
				        if (stringWs.isRenderStrokes()) {
					        List<StrokeAttributes> strokeAttrs = stringWs.getStrokeAttributesWithRange(nsRange);
					        List<StrokeAttributes> strokeAttrsNew = new ArrayList<>();
	
					        for (StrokeAttributes oldAttr : strokeAttrs) {
					            MutableStrokeAttributes newAttr = new MutableStrokeAttributes(oldAttr);
					            newAttr.setFontSize(newAttr.getFontSize() + sizeDelta);
					            strokeAttrsNew.add(newAttr);
					        }
					        undoObject = TextUndoDataCreator.createOverwriteStrokesAttributes(swsaIdx, nsRange.location, strokeAttrs, strokeAttrsNew, EnumSet.of(Attributes.PropertyFlag.FontSize));
				        }
				        else {
					        List<StringAttributes> stringAttrs = stringWs.getStringAttributesWithRange(nsRange);
					        List<StringAttributes> stringAttrsNew = new ArrayList<>();
					        for (StringAttributes oldAttr : stringAttrs) {
					            MutableStringAttributes newAttr = new MutableStringAttributes(oldAttr);
					            newAttr.setFontSize(newAttr.getFontSize() + sizeDelta);
					            stringAttrsNew.add(newAttr);
					        }
					        undoObject = TextUndoDataCreator.createOverwriteStringAttributes(swsaIdx, nsRange.location, stringAttrs, stringAttrsNew, EnumSet.of(Attributes.PropertyFlag.FontSize));
				        }
				        retUndoData.add(undoObject);
				        stringWs.expandOrReduceFontSize(sizeDelta, nsRange);
					}});
			}
		} finally { getModelManager().unlock(); }
		return retUndoData;
	}

	//------------------------------------------------------------------------------------------
	public ParagraphStyle getParagraphStyleAtLine(int lineNo)
	{
		ParagraphStyle paragStyle;

		paragStyle = null;
		// An index outside the table gives a null line and so a null style.
		LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineNo);
		if (lineInfo != null) {
			paragStyle = lineInfo.getParagraphStyle();
		}

		return paragStyle;
	}

	/**
	 * Applies a paragraph style to every paragraph touched by the selection. When the caret is
	 * past the last segment, an empty segment carrying the end line's style is added, so the
	 * trailing empty line can be styled. A further empty segment is added when the selection ends
	 * on the empty line after a final newline.
	 */
	public void putParagraphStyle(ParagraphStyle inParagraphStyle, EnumSet<ParagraphStyle.OverwriteFlag> owFlag, IAction1<MutableParagraphStyle> action) {
		getEditTextUndoManager().startEditTextTask("putParagraphStyle");

        getModelManager().lock();
        try {

			int lineCount = lineTable.getLineCount();
			int startLineNo = lineTable.getLineIndex(selectedRange.getStart());
			int endLineNo = startLineNo;
			if (!selectedRange.isEmpty()) {
				endLineNo = lineTable.getLineIndex(selectedRange.getEnd());
			}

			LineInfo lastLineInfo = lineTable.getLastLineInfo();

			// For example a caret after a final newline, which has no segment of its own.
			if (selectedRange.getEnd().swsaOffset >= stringWsArray.getCount()) {
				StringWithStrokes stringWs = new StringWithStrokes();
				ParagraphStyle endLineParagStyle = getParagraphStyleAtLine(endLineNo);
				if (endLineParagStyle != null) {stringWs.setParagraphStyle(new MutableParagraphStyle(endLineParagStyle));}
				stringWsArray.addStringWs(stringWs);
				lastLineInfo.stringWsReferingParagraphStyle = stringWs;
				lastLineInfo.swsaIndexReferingParagraphStyle = (stringWsArray.getCount()) - 1;
			}

			lineTable.getLastLineInfo();

			// The end line is the second to last and the last line has no columns, the empty line
			// after a final newline.
			if (endLineNo + 2 == lineCount && lastLineInfo.getColumnTable().getColumnCount() == 0) {
				// テキスト終端に、paragraphStyleを差し込む
				StringWithStrokes lastStringWs = stringWsArray.textsAtIndex(stringWsArray.getCount() - 1);
				if (lastStringWs.stringEndWithNewLineChar()) {
					StringWithStrokes stringWs = new StringWithStrokes();
					if (stringWs != null) {
						MutableParagraphStyle lastLineParagStyle = new MutableParagraphStyle(getParagraphStyleAtLine(endLineNo));
						if (lastLineParagStyle != null) {stringWs.setParagraphStyle(lastLineParagStyle);}
						stringWsArray.addStringWs(stringWs);
					}
				}
			}
			Range lineRange = new Range(startLineNo, endLineNo - startLineNo + 1);
			putParagraphStyle(inParagraphStyle, lineRange, owFlag, action);
        } finally {
            getModelManager().unlock();
        }

		getEditTextUndoManager().endEditTextTask();
	}

	/**
	 * Collects the distinct segments that supply the style of the lines in lineRange, records undo
	 * data before any change, and gives each a copy of its style. The copy is either overwritten
	 * from inParagraphStyle by owFlag or passed to action. A full rebuild follows.
	 */
	private void putParagraphStyle(ParagraphStyle inParagraphStyle, Range lineRange, EnumSet<ParagraphStyle.OverwriteFlag> owFlag, IAction1<MutableParagraphStyle> action)
	{

	    int lineNo;
	    LineInfo lineInfo;
	    StringWithStrokes stringWs;
	    MutableParagraphStyle newParagStyle;

		getModelManager().lock();
	    try {
			Set<Object> swsaIndexs = new HashSet<>();
	        for (lineNo = lineRange.location; lineNo < lineRange.location + lineRange.length; lineNo++) {
	            lineInfo = lineTable.getLineInfoAtIndex(lineNo);
	            if (lineInfo != null) {
	            	if  (lineInfo.swsaIndexReferingParagraphStyle >= 0) swsaIndexs.add(lineInfo.swsaIndexReferingParagraphStyle);
	            }
	        }

			Map<String, Object> undoData = TextUndoDataCreator.createOverwriteParagraphStyles(stringWsArray, new ArrayList<Object>(swsaIndexs), owFlag);
			getEditTextUndoManager().addUndoData(undoData);

	        for (Object arrayIndex : swsaIndexs) {
				stringWs = stringWsArray.textsAtIndex((Integer)arrayIndex);
	            newParagStyle = new MutableParagraphStyle(stringWs.getParagraphStyle());
	            if (inParagraphStyle != null) { newParagStyle.overwriteOtherStyles(inParagraphStyle, owFlag); }
				else if (action != null) {action.perform(newParagStyle);}
				stringWs.setParagraphStyle(newParagStyle);
			}
	
			needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
			setModified(true);
	    } finally {
	        getModelManager().unlock();
	    }
	}
	
	//------------------------------------------------------------------------------------------
	/**
	 * 選択段落のリストレベルを下げる
	 */
	//------------------------------------------------------------------------------------------
	public void demoteParagraphListLevel() {
		// Uses the action path, so each paragraph's level is changed relative to its own current
		// level.
		putParagraphStyle(null, EnumSet.of(ParagraphStyle.OverwriteFlag.ListLevel), new IAction1<MutableParagraphStyle>(){
			@Override
			public void perform(MutableParagraphStyle paragStyle) {
				paragStyle.demoteListLevel();
			}});
	}

	//------------------------------------------------------------------------------------------
	/**
	 * 選択段落のリストレベルを上げる
	 */
	//------------------------------------------------------------------------------------------
	public void promoteParagraphListLevel() {
		putParagraphStyle(null, EnumSet.of(ParagraphStyle.OverwriteFlag.ListLevel), new IAction1<MutableParagraphStyle>(){
			@Override
			public void perform(MutableParagraphStyle paragStyle) {
				paragStyle.promoteListLevel();
			}});
	}
	
	//------------------------------------------------------------------------------------------
	public void cut()
	{
		// Deletes the selection, or the character before the caret when nothing is selected.
		getEditTextUndoManager().startEditTextTask("cut");
		deleteBackwardCore();
		needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(selectedRange.getEnd());
		setModified(true);
		getEditTextUndoManager().endEditTextTask();
	}

	//------------------------------------------------------------------------------------------
    public void paste(List<StringWithStrokes> swsArray)
    {
    	// Inserts the segments one after another from the caret, validating each end position,
    	// then puts the caret after the last. A full rebuild follows.
    	getEditTextUndoManager().startEditTextTask("paste");
        duringInsertStringAndStrokes = true;

		getModelManager().lock();
    	try {
			if (!selectedRange.isEmpty()) {
	            deleteBackwardCore();
	        }
			unitControllerDelegate.removeSpellErrorLocations(getSelectedTextRange().getEnd());
	
	    	TextPosition newPosition = null;
	    	for (StringWithStrokes stringWs : swsArray) {
				StringWithStrokesArray stringWsArray = this.stringWsArray;
	    		if (newPosition == null)  newPosition = selectedRange.getEnd();
	    		newPosition = stringWsArray.insertStringWs(stringWs, newPosition);
				validatePosition(newPosition);
	    	}
	    	if (newPosition != null) {
				selectedRange.setEnd(newPosition);
				selectedRange.setStart(newPosition);
			}

            needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
    	} finally {
    		getModelManager().unlock();
    	}
        setModified(true);

        duringInsertStringAndStrokes = false;
        getEditTextUndoManager().endEditTextTask();
    }

	//------------------------------------------------------------------------------------------
	public void paste(CharSequence pasteStr)
	{
		// Pasted text is normalised and inserted one paragraph at a time.
		getEditTextUndoManager().startEditTextTask("paste");

		duringInsertStringAndStrokes = true;

		insertTextInternal(pasteStr, true);

		duringInsertStringAndStrokes = false;
		getEditTextUndoManager().endEditTextTask();
	}
    
	/**
	 * カーソルコントローラの位置を更新する。
	 */
    //------------------------------------------------------------------------------------------
	public void updateCursorControlerPositions() {
		if (unitControllerDelegate != null) {
			unitControllerDelegate.updateCursorControlerPositions();
		}
	}	
	
    //-----------------------------------------------------------------------------
	private void reduceInkInStrokes(List<IHandwriteStrokes> strokesArray) {
		// Each stroke with pen info reduces the named ink's quantity by its point count; the pen
		// info is then cleared, so the same ink is not counted again.
		NtSystemInkSettings settings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		for(IHandwriteStrokes strokes : strokesArray){
			for(IHandwriteStroke stroke : strokes){
				int count = stroke.getCountOfPoints();
				IStrokePenInfo penInfo = stroke.getPenInfo();
				if(penInfo != null){
					String inkId = penInfo.getInkID();
					if(inkId != null && inkId.length() > 0){
						settings.reduceQuantity(count, inkId);
					}
					stroke.clearPenInfo();
				}
			}
		}
	}

    //------------------------------------------------------------------------------------------
    private void setHotSpotLocations(List<HotSpotLocation> value) {
    	// Without a delegate there is nowhere to send the locations.
    	if (unitControllerDelegate != null) { unitControllerDelegate.setHotSpotLocations(value); }
    }

    private boolean isVisibleHotSpots() {
    	return (unitControllerDelegate != null) ? unitControllerDelegate.isVisibleHotSpots() : false;
    }

	/**
	 * Copies styles and content from srcModel. The selection object is shared and the segment
	 * objects are added as they are. Undo is detached while copying, and the result is unmodified
	 * and rebuilt.
	 */
	public void applyModel(TextModel srcModel) {
		if (srcModel != null) {
			getModelManager().lock();
			try {
				ITextUndoManager undoManagerSave = stringWsArray.editTextUndoManager;
				stringWsArray.editTextUndoManager = null;

				selectedRange = srcModel.selectedRange;
				defaultFontHeight = srcModel.defaultFontHeight;
				defaultStringAttributes = new MutableStringAttributes(srcModel.getDefaultStringAttributes());
				updateDefaultTextPaint();
				ruledLineStyle = srcModel.ruledLineStyle;
				unitBackgroundColor = new ColorComponent(srcModel.unitBackgroundColor);
				unitBorderStyle = UnitBorderStyle.valueOf(srcModel.unitBorderStyle.getIntValue());
				unitWidthSelfAdjustment = srcModel.unitWidthSelfAdjustment;
				lineSpacing = srcModel.lineSpacing;

				stringWsArray.removeAllStringWss();
				int stringWsArrayCount = srcModel.stringWsArray.getCount();
				for (int i = 0; i < stringWsArrayCount; i++) {
					StringWithStrokes stringWithStrokes = srcModel.stringWsArray.textsAtIndex(i);
					stringWsArray.addStringWs(stringWithStrokes);
				}

				stringWsArray.editTextUndoManager = undoManagerSave;
				setModified(false);
				needsRemakeLineTable(null);
			} finally {
				getModelManager().unlock();
			}
		}
	}
	
	/**
	 * Stroke group just before the caret, or before the selection start; null at the document
	 * start or when that position holds text.
	 */
	public IHandwriteStrokes getStrokesBeforeCaret() {
        IHandwriteStrokes strokes = null;
        TextPosition sp, ep;
        if (selectedRange.isEmpty()) {
            ep = selectedRange.getEnd();
        }
        else {
            ep = selectedRange.getStart();
        }
		sp = positionFromPosition(ep, -1, true);
        if (!sp.equals(ep)) {
            List<StringWithStrokes> swsArray = getStringWsArrayObject().getAsStringWsArrayWithRange(textRangeFromPosition(sp, ep));
            if (swsArray != null && swsArray.size() > 0) {
                StringWithStrokes sws = swsArray.get(0);
                if (sws.isRenderStrokes() && sws.getLength() > 0) {
                	strokes = sws.getStrokes().get(0);
                }
            }
        }
        return strokes;
	}
	
    /**
     * Empty means no segments, or a single segment of length 0. A lone segment holding only a
     * newline is not empty.
     */
    public boolean isContentEmpty() {
        StringWithStrokesArray swsArray  = getStringWsArrayObject();

        return (swsArray.getCount() <= 1) && (1 != swsArray.getCount() || swsArray.textsAtIndex(0).getLength() <= 0);
    }

    /**
     * 選択している段落の ParagraphInfo 集合を返す。
     * 未選択の場合は、カーソル位置の段落のみ返す。
     *
     * @param range 対象とするレンジ。nullの場合は、selectedRange に対して実施
     * @return ParagraphInfo のリスト
     */
	public List<CtTaggableObject> selectedParagraphInfos(TextRange range) {
		// With a caret, the paragraph holding it; with a selection, every paragraph from its start
		// to its end. The list is empty when no paragraph table exists.
		if (range == null) { range = getSelectedTextRange(); }
		List<CtTaggableObject> paragraphInfos = new ArrayList<>();
		
		ParagraphTable table = getParagraphTable();
		if (table != null) {
			if (range.isEmpty()) {
				// 未選択の場合はカーソルが属する段落のみ返す
				int startParagraphIndex = table.getParagraphIndexFromTextPosition(range.getStart());
				paragraphInfos.add((TaggedParagraphInfo) table.paragraphInfoAt(startParagraphIndex));
			}
			else {
				// 選択が存在する場合
				int startParagraphIndex = table.getParagraphIndexFromTextPosition(range.getStart());
				int endParagraphIndex = table.getParagraphIndexFromTextPosition(range.getEnd());
				for (int ix = startParagraphIndex; ix <= endParagraphIndex; ix++) {
					paragraphInfos.add((TaggedParagraphInfo) table.paragraphInfoAt(ix));
				}
			}
		}

		return paragraphInfos;
	}
	
	/**
	 * 段落の開始行と終了行を含む矩形を返す。
	 * @param paragraphInfo
	 * @return
	 */
	public RectF getRectIncludingParagraph(ParagraphInfo paragraphInfo) {
		// Union of the first and last line rects; a missing line counts as an empty rect.
		LineInfo startLineInfo = lineTable.getLineInfoAtIndex(paragraphInfo.startLine.lineNo);
		LineInfo endLineInfo = lineTable.getLineInfoAtIndex(paragraphInfo.endLine.lineNo);
	
		RectF startLineRect = RectUtils.Empty;
		RectF endLineRect = RectUtils.Empty;
		
		if (startLineInfo != null) {startLineRect = startLineInfo.getLineRect();}
		if (endLineInfo != null) {endLineRect = endLineInfo.getLineRect();}
	
		return RectUtils.union(startLineRect, endLineRect);
	}

	//---------------------------------------------------------------------------------------
	//! clearRenderingDataAfter		TextModel
	//---------------------------------------------------------------------------------------
	private boolean clearRenderingDataAfter(int lineNo, EnumSet<MMJEdTrdParagraphMark> dataToClear)
	{
        // Only the kinds named in dataToClear are cleared.
        boolean ret = true;

		if (dataToClear.contains(MMJEdTrdParagraphMark.HeadCharOfListing)) {
			ret &= clearListPrefixSnapshot(lineNo);
		}
		if (dataToClear.contains(MMJEdTrdParagraphMark.Voice)) {
			ret &= clearparagraphMarkOfLineAfter(lineNo);
		}
		
		return ret;
	}

	//---------------------------------------------------------------------------------------
	//! setParagraphMarkOfLine		TextModel
	//---------------------------------------------------------------------------------------
	public void setParagraphMarkOfLine(MMJEdTrdParagraphMark markId, int lineNo) {
		// One mark per line; a later mark replaces the earlier one.
		_paragraphMarkDic.put(lineNo, markId);
	}
	
	//---------------------------------------------------------------------------------------
	//! getParagraphMarkOfLine		TextModel
	//---------------------------------------------------------------------------------------
	public MMJEdTrdParagraphMark getParagraphMarkOfLine(int lineNo) {
		MMJEdTrdParagraphMark ret = null;
		MMJEdTrdParagraphMark value = _paragraphMarkDic.get(lineNo);
		if (value != null) ret = value;
		
		return ret;
	}

	/**
	 * Returns true only if the line had a mark.
	 */
	public boolean clearParagraphMarkOfLine(int lineNo) {
		boolean ret = false;
		
		if (_paragraphMarkDic.containsKey(lineNo)) {
			_paragraphMarkDic.remove(lineNo);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Removes marks on lineNo and every later line. The keys are collected first so the map is not
	 * changed while its key set is being iterated.
	 */
	private boolean clearparagraphMarkOfLineAfter(int lineNo) {
		boolean ret = false;
		List<Integer> keysForDelete = new ArrayList<Integer>();
		Iterator<Integer> keyIterator = _paragraphMarkDic.keySet().iterator();
		while (keyIterator.hasNext()) {
			Integer key = keyIterator.next();
			if (key >= lineNo) {
				keysForDelete.add(key);
			}
		}
		if (keysForDelete.size() > 0) {
			keyIterator = keysForDelete.iterator();
			while (keyIterator.hasNext()) {
				Integer key = keyIterator.next();
				_paragraphMarkDic.remove(key);
			}
		}
		return ret;
	}
}
