/*
 * Turns the strokes selected on the current page into text units, either as recognized text or as
 * ink laid out in text lines. textLineExtract makes sure the dictionary files are unpacked, then
 * on a background task reads the selection and passes it to analyzeTextLineExtract, which drives
 * one lazily created instance. That instance first finds text lines, either from the extraction
 * engine or from TextLineUtFigSeparation, then reorders and groups them into frames.
 * createTextModel builds one TextModel per group, and insertTextUnit swaps the source strokes for
 * those models inside one undoable edit. Settings are cached in static fields, where -1 means not
 * yet read from NtUserDefaults; the per-run instance fields are cleared by terminateExtractor.
 */
package com.zenvitec.tle;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.HandwriteStroke;
import com.zenvitec.mazecclient.stroke.HandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtStrokeInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.tntc.LineResultList;
import com.zenvitec.tntc.LineResultRef;
import com.zenvitec.tntc.TextLineUtFigSeparation;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnTaggableSaveObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member reachable from outside is static; the instance methods are private and are reached
 * only through getInstance inside analyzeTextLineExtract, so one instance's fields hold the state
 * of the run in progress.
 */
public class TextLineExtractorManager {

    /**
     * Point-count limits that addStroke applies only to strokes sent to the engine. A stroke is
     * kept only when its point count is below the stored limit, and a stored limit of zero or less
     * keeps every stroke. getTextLineExtractLevelSetting maps a stored count back onto a level
     * using these same values.
     */
    private static final int ExtractStrokeCount_Low     = 60;               // strokes with 60 points or more are ignored
    private static final int ExtractStrokeCount_Def     = 200;              // strokes with 200 points or more are ignored
    private static final int ExtractStrokeCount_High    = 0;                // no limit
    
    /**
     * Height that createTextModel scales each frame's baseline offset to. Its negation is the yTop
     * given to every HandwriteStrokes built here, with yBase 0, so scaled points sit in a box
     * running from -108 to the baseline.
     */
    private static final float MAZEC_BASELINE_HEIGHT = 108.0f;
    /**
     * Horizontal shift added to rotated stroke points and line rects in createTextUnitSeed and
     * taken off the left of each character's outer bounds in createTextModel. getStrokeStyle also
     * uses it as the numerator when scaling pen width by font size.
     */
    private static final float MAZEC_LEFTMARGIN = 12.0f;
    /**
     * createTextUnitSeed moves each frame's left edge left by this amount before widening the
     * frame, and createTextModel adds it to the measured width of recognized text.
     */
    private static final float MAZEC_LEFTFRAMEMARGIN = 4.0f;

    /**
     * Degree limits that isRotationReflect chooses by _rotationReflectType. An angle within the
     * limit of 0 degrees or of 180 degrees counts as not rotated.
     */
    private static final float REFLECTANGLE_SMALL  =  5.0f;
    private static final float REFLECTANGLE_NORMAL = 15.0f;
    private static final float REFLECTANGLE_LARGE = 45.0f;
    
    // 行結合設定値
    //**** ActiveRect幅(最大一）／半分／１／３以内における行内枠結合判定閾値
    private static final float MULTICOMBINERATIO_DEF = 0.8f; // default 0.8
    /**
     * Cached combine ratio. A negative value means not yet read, so getMultilineCombineRatio loads
     * it from defaults; after loading, zero or less turns frame combining off in
     * createTextUnitSeed.
     */
    private static float _multiBoundCombineRatio = -1;
    /**
     * Cached point-count limit from getTextLineExtractStrokeCount; -1 forces a reload from
     * defaults on the next read.
     */
    private static int _excludeStrokeCount = -1;
    //**** TextUnit内フォントサイズ分割ラインレベル設定
    private float _divideCharFontRatio;
    
    /**
     * Set true by the background task before analysis starts and reset to false after it ends or
     * when recognition is not supported; isRecognitionInText lets other code see that a
     * recognition run is in progress.
     */
    private static boolean _recognitionInText = false;
    protected static void setRecognitionInText(boolean recognizeText) { _recognitionInText = recognizeText; }
    public static boolean isRecognitionInText() {
        return _recognitionInText;
    }
    
    /**
     * The cast throws ClassCastException if the editor delegate returns a view of another type;
     * callers use the result directly, without a null check.
     */
    public static InputViewForTLE getInputViewForTLE() {
        return (InputViewForTLE) NtEditorWindowController.editorDelegate().getInputViewForTLE();
    }

    /**
     * Created on first use by getInstance and kept for the life of the process; each run reuses
     * it, and terminateExtractor resets its per-run fields instead of discarding it.
     */
    private static TextLineExtractorManager _instance = null;
    
    //****　辞書化フォルダコピー
    public static void initTextLineExtractorDic() {
        // Copies each entry of the bundled zip asset into the app's private dictionary directory,
        // overwriting files of the same name. Entry names are appended to the directory path as
        // given. Any exception ends the copy and is only logged, so entries written before the
        // failure stay on disk; textLineExtract therefore checks for the files again afterwards.
        Context applicationContext = CmUtils.getApplicationContext();
        AssetManager assetManager = applicationContext.getResources().getAssets();
        ZipInputStream zipStream = null;
        try {
            // ACCESS_STREAMING opens the asset for one forward read, which is all ZipInputStream
            // needs.
            InputStream inputStream = assetManager.open("TextLineExtractorDic.zip", AssetManager.ACCESS_STREAMING);
            zipStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = null;
            // getNextEntry places the stream at the start of each entry's data and returns null
            // after the last entry, which ends the loop.
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                FileOutputStream outputStream = null;
                try {
                    // getDir creates the directory when it is missing, so the first run needs no
                    // separate mkdir.
                    String outfile = applicationContext.getDir("TextLineExtractorDic", Context.MODE_PRIVATE).toString() + "/" + zipEntry.getName();
                    // The false argument truncates an existing file instead of appending, so a
                    // second extraction replaces the files rather than growing them.
                    outputStream = new FileOutputStream(outfile, false);
                    byte[] buff = new byte[1024];
                    int len;
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so this loop copies exactly one entry in chunks of up to 1024 bytes.
                    while (-1 < (len = zipStream.read(buff, 0, buff.length))) {
                        outputStream.write(buff, 0, len);
                    }
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    // Runs even when the copy throws, before the exception reaches the outer
                    // catch, so the output file is always closed.
                    zipStream.closeEntry();
                }
            }
        } catch (final Exception error) {
            // Failures are logged and swallowed; callers learn of them only through
            // isExistDictionaryFile.
            CmLog.error(error);
        } finally {
            // Closing the ZipInputStream also closes the asset stream it wraps, so only this one
            // close is needed.
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (Exception e) {
                    CmLog.error(e);
                }
            }
        }
    }
    
    /**
     * Returns three paths in a fixed order: the unary model, the binary score table, then the
     * dictionary info file. beginLineExtractor passes the array in that order to attachDictionary,
     * and isExistDictionaryFile requires all three to exist.
     */
    public static String[] getDictionaryFilePaths() {
        Context applicationContext = CmUtils.getApplicationContext();
        String dicPath = applicationContext.getDir("TextLineExtractorDic", Context.MODE_PRIVATE).toString() + "/";
        String unarySvm  = "unarySvmModel.res";
        String binaryTbl = "binarySvmScoreTbl.res";
        String dictInfo  = "dictInfo.xml";
        String[] dicPaths = { dicPath + unarySvm, dicPath + binaryTbl, dicPath + dictInfo };
        return dicPaths;
    }
    
    //****　extract Commad enable/disable
    public static boolean isEnableCommand(TextLineExtractType extractType) {
        // Enabled only when the ConvertTextToFont feature is available and the current root unit
        // controller is a DrUnUnitController that reports a stroke selection; any other controller
        // type gives false.
        if(!NtFeatureManager.getInstance().isAvailable(NtFeature.ConvertTextToFont)) return false;
        NtNoteController currentNote = NtEditorWindowController.getInstance().getMainSheet();
        NtUnitController uc = currentNote.getCurrentRootUnitController();
        if (uc instanceof DrUnUnitController) {
            DrUnUnitController drUncUnitController = (DrUnUnitController)uc;
            if(drUncUnitController.isSelectingStroke()) {
                return true;
            }
        }
        return false;
    }
    
    //****　TextLineExtractorManager コンストラクタ
    private TextLineExtractorManager() {
        // Clears the cached limit so that getTextLineExtractStrokeCount reloads it from defaults,
        // because only a negative value triggers a reload from defaults.
        _excludeStrokeCount = -1;
        
        if (_convertStrokeParagraphInfo != null) {
            _convertStrokeParagraphInfo.clear();
            _convertStrokeParagraphInfo = null;
        }
        
        // Instance settings are read only here, so the long-lived instance keeps the values it
        // found when it was first created.
        loadSettings();
    }
    
    /**
     * Lazy creation with no locking; the only caller is analyzeTextLineExtract, which runs on the
     * background task.
     */
    private static TextLineExtractorManager getInstance() {
        if (_instance == null) {
            _instance = new TextLineExtractorManager();
        }
        return _instance;
    }
    
    /**
     * Entry point for every conversion command: it checks the dictionaries, derives four flags
     * from the extract type and then hands the work to a background task that reports nothing back
     * through its completion callback.
     */
    public static void textLineExtract(final TextLineExtractType extractType) {
        // If a file is missing the zip is unpacked once; if files are still missing the command
        // ends silently with no dialog.
        if (!isExistDictionaryFile()) {
            initTextLineExtractorDic();
            if (!isExistDictionaryFile()) {
                return;
            }
        }
        
        // ToStroke and ToStrokeAll keep the result as ink; every other type sends the character
        // groups to recognition.
        final boolean isRecognizeText =  !(TextLineExtractType.ToStroke == extractType || TextLineExtractType.ToStrokeAll == extractType);
        // The Confirm types run the line analysis but never build or insert models.
        final boolean isConfirm = (TextLineExtractType.Confirm == extractType || TextLineExtractType.ConfirmAll == extractType || TextLineExtractType.ConfirmPlus == extractType);
        
        // The All types skip the extraction engine and take lines from TextLineUtFigSeparation,
        // which also bypasses the point-count filter.
        final boolean isUseEngine = (TextLineExtractType.ToFontAll != extractType && TextLineExtractType.ToStrokeAll != extractType && TextLineExtractType.ConfirmAll != extractType);
        
        // The Plus types set _isUnnecessaryFigure on the instance for the run.
        final boolean useUnnecessaryFigure = (TextLineExtractType.ToFontPlus == extractType || TextLineExtractType.ToStrokePlus == extractType || TextLineExtractType.ConfirmPlus == extractType);
        
        // Everything in run executes on the background thread started by runOnBackground below,
        // including the line analysis and the model insertion.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Recognition is set up before any analysis. When initRecognizeText reports no
                // support, the user sees a dialog, setup is undone and the run ends without
                // reading the selection.
                if (isRecognizeText) {
                    TextLineExtractorManager.setRecognitionInText(true);
                    InputViewForTLE inputView = TextLineExtractorManager.getInputViewForTLE();
                    boolean isSupport = inputView.initRecognizeText();
                    if (!isSupport) {
                        CmUtils.modalConfirmDialog(R.string.Msg_NotSupportConvertStrokes, 0);
                        inputView.uninitRecognizeText();
                        TextLineExtractorManager.setRecognitionInText(false);
                        return;
                    }
                }
                // Stays null when the root controller is not a DrUnUnitController, and
                // analyzeTextLineExtract returns at once for null.
                List<NtStrokeInfo> selectionStrokes = null;
                NtNoteController currentNote = NtEditorWindowController.getInstance().getMainSheet();
                NtUnitController uc = currentNote.getCurrentRootUnitController();
                if (uc instanceof DrUnUnitController) {
                    DrUnUnitController drucUnitController = (DrUnUnitController)uc;
                    selectionStrokes = drucUnitController.getSelectedStrokeInformations();
                }
                analyzeTextLineExtract(selectionStrokes, isUseEngine, isRecognizeText, isConfirm, useUnnecessaryFigure);
                // The flag is cleared right after analysis, while uninitRecognizeText is posted to
                // the task manager's handler so it runs there after this method has returned.
                setRecognitionInText(false);
                CmTaskManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRecognizeText) {
                            InputViewForTLE inputView = getInputViewForTLE();
                            inputView.uninitRecognizeText();
                        }
                    }
                });
            }
        };
        final CmTaskManager tm = CmTaskManager.getInstance();
        // The wait screen is suppressed for the whole task; onCompleted lifts the suppression
        // whether the task ended normally or with an error.
        tm.suppressWaitScreen(true);
        tm.runOnBackground(runnable, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable error) {
                tm.suppressWaitScreen(false);
            }
        });
    }
    
    /**
     * Runs one full pass on the instance: set the per-run flags, build line results, optionally
     * create models, insert them, then always call terminateExtractor. _processState starts at
     * Start, and insertion only happens while it is still Start.
     */
    private static void analyzeTextLineExtract(List<NtStrokeInfo> selectionStrokes, boolean isUseEngine, boolean isRecognizeText, boolean isConfirm, boolean isUnnecessaryFigure) {
        // An empty or null selection returns before the instance is created or touched.
        if (selectionStrokes == null || selectionStrokes.size() <= 0) return;
        
        // getLineResult fills these three lists: the text strokes, the first text stroke of each
        // line, and a copy of each line's bound polygon.
        List<NtStrokeInfo> extractInkStrokes = new ArrayList<NtStrokeInfo>();
        List<NtStrokeInfo> extractLinesStrokes = new ArrayList<NtStrokeInfo>();
        List<List<PointF>> boundInfos = new ArrayList<List<PointF>>();
        
        List<LineResult> lineResultList = null;
        TextUnitSeed textUnitSeed = null;
        
        TextLineExtractorManager extractManager = getInstance();
        // These flags are read later by createTextUnitSeed and createTextModel, so they must be
        // set before either runs.
        extractManager._isConfirm = isConfirm;
        extractManager._isRecognizeText = isRecognizeText;
        extractManager._isUnnecessaryFigure = isUnnecessaryFigure;
        extractManager._processState = ProcessState.Start;
        List<NtStrokeInfo> analysStrokes = selectionStrokes;
        
        // On the engine path addStrokes filters by point count before the engine sees the strokes.
        // On the other path lines are computed from the raw selection first, and every non-empty
        // stroke is then registered with isEngine false so that later lookups by stroke id
        // succeed.
        if (isUseEngine) {
            extractManager.beginLineExtractor();
            extractManager.addStrokes(analysStrokes);
            lineResultList = extractManager.getLineResult(extractInkStrokes, extractLinesStrokes, boundInfos);
        } else {
            lineResultList = extractManager.getLineResultOfNoTextNoClassify(analysStrokes);
            for (NtStrokeInfo info : analysStrokes) {
                extractManager.addStroke(info, false);
            }
        }
        // The result may be null, for example when no stroke survived registration;
        // createTextUnitSeed then returns null.
        extractManager.setAnalysResult(lineResultList);
        // Confirm runs stop here, so no TextModel is created and nothing on the page changes.
        if (!extractManager._isConfirm) {
            textUnitSeed = extractManager.createTextUnitSeed();
        }
        
        // A canceled run is torn down at once, with no dialog.
        if (ProcessState.Canceled == extractManager._processState) { // already canceled
            extractManager.terminateExtractor();
            return ;
        }
        if (!extractManager._isConfirm) {
            if (ProcessState.Start == extractManager._processState) {
                // Models are inserted only when at least one was built; Complete is recorded only
                // after insertTextUnit returns.
                if (textUnitSeed != null && textUnitSeed.textUnitModels != null && textUnitSeed.textUnitModels.size() > 0) {
                    extractManager.insertTextUnit(textUnitSeed.textUnitModels, textUnitSeed.removeStrokeIds);
                    extractManager._processState = ProcessState.Complete;
                }
            }
            // Teardown comes before the dialog, so the instance is already cleared when the user
            // sees the message.
            extractManager.terminateExtractor();
            
            // Shown whenever no model was produced, whether no lines were found, all blocks were
            // too small or every group ended up empty.
            if(textUnitSeed == null || textUnitSeed.textUnitModels == null || textUnitSeed.textUnitModels.size() <= 0) {
                CmUtils.modalConfirmDialog(R.string.Msg_ConvertText_Error_NoConvert, 0);
            }
        } else {
            extractManager.terminateExtractor();
        }
    }
    
    /**
     * Lazily reads the stored int; any nonzero value means enabled, and -1 in the cache means not
     * yet read.
     */
    public static boolean isUseTextLineExtractSetting() {
        if (_useTextLineExtract < 0) {
            NtUserDefaults defs = NtUserDefaults.getInstance();
            _useTextLineExtract = defs.getIntValue("MMJTextLineExtUseEngine", 0);
        }
        return _useTextLineExtract != 0;
    }
    
    /**
     * Maps the boolean to 1 or 0 and writes to defaults only when that differs from the cached
     * value, so repeated calls with the same value cost nothing.
     */
    public static void setUseTextLineExtractSetting(boolean useTextLineExtract) {
        int compareUseTextLineExtraxt = (true == useTextLineExtract) ? 1 : 0;
        if (_useTextLineExtract != compareUseTextLineExtraxt) {
            _useTextLineExtract = compareUseTextLineExtraxt;
            NtUserDefaults defs = NtUserDefaults.getInstance();
            defs.setValue("MMJTextLineExtUseEngine", _useTextLineExtract);
        }
    }
    
    //**** 60(low)/200(normal)/other(high)
    public static int getTextLineExtractStrokeCount() {
        // The stored value defaults to ExtractStrokeCount_Def, that is 200, when nothing has been
        // saved yet.
        if (_excludeStrokeCount < 0) {
            NtUserDefaults defs = NtUserDefaults.getInstance();
            _excludeStrokeCount = defs.getIntValue("MMJTextLineExtExtractStrokeCount", ExtractStrokeCount_Def);
        }
        return _excludeStrokeCount;
    }
    
    /**
     * Persists only on change. A stored 0, which the High level writes, makes addStroke keep every
     * stroke and setStrokeToExtractor skip its wide-stroke filter.
     */
    public static void setTextLineExtractStrokeCount(int strokeCount) {
        if (_excludeStrokeCount != strokeCount) {
            _excludeStrokeCount = strokeCount;
            NtUserDefaults defs = NtUserDefaults.getInstance();
            defs.setValue("MMJTextLineExtExtractStrokeCount", _excludeStrokeCount);
        }
    }
    
    /**
     * User-facing level for the point-count limit; only the stored count is persisted, and the
     * level is always derived from it.
     */
    public enum TextLineExtractLevel {
        ExtractLevel_Low,
        ExtractLevel_Normal,
        ExtractLevel_High
    }
    
    /**
     * Maps the stored count onto a level: 200 or more gives Normal, 60 to 199 gives Low, and
     * anything below 60, including 0, gives High. For example, a stored 150 reads back as Low even
     * though setTextLineExtractLevelSetting never writes 150.
     */
    public static TextLineExtractLevel getTextLineExtractLevelSetting() {
        int extractStrokeCount = TextLineExtractorManager.getTextLineExtractStrokeCount();
        TextLineExtractLevel level = TextLineExtractLevel.ExtractLevel_Normal;
        if (extractStrokeCount >= ExtractStrokeCount_Def) {         // 標準以上＝＞標準
            level = TextLineExtractLevel.ExtractLevel_Normal;
        } else if (extractStrokeCount >= ExtractStrokeCount_Low) {  // 標準未満
            level = TextLineExtractLevel.ExtractLevel_Low;
        } else {                                                    // 低未満
            level = TextLineExtractLevel.ExtractLevel_High;
        }
        return level;
    }
    
    /**
     * Any level other than Normal or Low, including null, stores ExtractStrokeCount_High, which is
     * 0.
     */
    public static void setTextLineExtractLevelSetting(TextLineExtractLevel level) {
        int extractStrokeCount;
        if (TextLineExtractLevel.ExtractLevel_Normal == level) {
            extractStrokeCount = ExtractStrokeCount_Def;
        } else if (TextLineExtractLevel.ExtractLevel_Low == level) {
            extractStrokeCount = ExtractStrokeCount_Low;
        } else {
            extractStrokeCount = ExtractStrokeCount_High;
        }
        setTextLineExtractStrokeCount(extractStrokeCount);
    }
    
    /**
     * True only for a positive ratio; a stored 0 or a negative value means combining is off.
     */
    public static boolean isMultiBoundCombine() {
        return !(getMultilineCombineRatio() <= 0);
    }
    
    /**
     * Enabling always resets the ratio to the 0.8 default, so a custom ratio such as 0.5 is
     * replaced by 0.8. Disabling stores 0 rather than a negative value, so the cache still counts
     * as loaded and is not read again.
     */
    public static void setMulitiBoundCombine(boolean multiCombine) {
        float ratio = getMultilineCombineRatio();
        if (multiCombine) {
            if (MULTICOMBINERATIO_DEF == ratio) return;
            ratio = MULTICOMBINERATIO_DEF;
        } else {
            if (ratio <= 0) return;
            ratio = 0;
        }
        setMultiBoundCombineRatio(ratio);
    }
    
    /**
     * Turns a ratio of zero or less into -1, the exact value createTextUnitSeed checks to skip
     * combining.
     */
    private float getMultilineCombineSpaceRatio() {
        float ratio = getMultilineCombineRatio();
        if (ratio <= 0) return -1;
        return ratio;
    }
    
    /**
     * Loads from defaults only while the cache is negative, falling back to 0.8.
     */
    public static float getMultilineCombineRatio() {
        if (_multiBoundCombineRatio < 0) {
            NtUserDefaults defs = NtUserDefaults.getInstance();
            _multiBoundCombineRatio = defs.getFloatValue("MMJTextLineExtMultiCombineRatio", MULTICOMBINERATIO_DEF);
        }
        return _multiBoundCombineRatio;
    }
    
    /**
     * Persists only on change. Storing a negative ratio would make the next
     * getMultilineCombineRatio call reload the value from defaults.
     */
    public static void setMultiBoundCombineRatio(float ratio) {
        if (_multiBoundCombineRatio != ratio) {
            _multiBoundCombineRatio = ratio;
            NtUserDefaults defs = NtUserDefaults.getInstance();
            defs.setValue("MMJTextLineExtMultiCombineRatio", _multiBoundCombineRatio);
        }
    }
    
    //******************************************************************
    //**** Singleton Features (Process Status)
    private static int _useTextLineExtract = -1;
    
    /**
     * Per-run flags that analyzeTextLineExtract copies from the command before any processing
     * starts.
     */
    private boolean _isConfirm;
    private boolean _isUnnecessaryFigure;
    
    /**
     * Read in loadSettings with a default of true; when set, createTextUnitSeed drops lines whose
     * extent is below the size of a 4-point letter.
     */
    private boolean _ignoreSmallBlock;
    private boolean _isRecognizeText;
    /**
     * When false, getStrokeStyle and getTextColorFromStrokeStyle both return null, so the
     * converted strokes take the default style and no text colour is set.
     */
    private boolean _reflectStrokeStyle;
    /**
     * A value of zero or less makes beginLineExtractor pass 4.0 to setLineCoef.
     */
    float _lineSpacingCoef = 0;
    
    /**
     * Null when the stored int matches no constant; isRotationReflect then falls into its else
     * branch and returns false.
     */
    private RotationReflectType _rotationReflectType;
    
    /**
     * Null for an unknown stored value; lines that the comparator places in the same row then keep
     * a result of 0.
     */
    private BoundSortType _boundSortType;
    
    /**
     * Number of models handed to insertTextUnit; reset to 0 by createTextUnitSeed and
     * terminateExtractor.
     */
    private int _createdModelCount;
    /**
     * Run state that gates insertion and causes early returns wherever it equals Canceled.
     */
    private ProcessState _processState;
    
    //***************************************
    
    private Map<String, List<Object>> _convertStrokeParagraphInfo = null;
    
    /**
     * Non-null only between beginLineExtractor and terminateExtractor; isRun tests exactly this.
     */
    private TextLineExtractor _extractor = null;
    /**
     * Strokes in the order they were registered; setStrokeToExtractor iterates this list and
     * removes rejected strokes from it.
     */
    private List<NtStrokeInfo> _registeredStrokeInfos = null;
    /**
     * Per-stroke bounds keyed by strokeId. A duplicate id overwrites the earlier entry here, while
     * the list above keeps both.
     */
    private Map<String, TextLineAnalysInfo> _analysStrokeInfos = null;
    /**
     * Line results for the current run, reordered and trimmed in place by createTextUnitSeed.
     */
    private List<LineResult> _analysResult = null;
    
    /**
     * Per-run aggregates: addStroke adds to the totals and maxima, and setStrokeToExtractor grows
     * the bounds with each accepted stroke. Both beginLineExtractor and terminateExtractor reset
     * them.
     */
    RectF _analysStrokesOutBounds = new RectF();        // 出力の外接矩形
    float _totalAnalysStrokeWidth = 0;
    float _totalAnalysStrokeHeight = 0;
    SizeF _analysStrokeMaxSize = new SizeF();
    
    /**
     * Reads the per-instance settings; it is called only from the constructor.
     */
    private void loadSettings() {
        // 回転角度判定設定値
        NtUserDefaults defs = NtUserDefaults.getInstance();
        // The default None means isRotationReflect always returns false, so every pair of lines
        // passes the angle test for combining and no rotation is ever set on a model.
        _rotationReflectType = RotationReflectType.fromInt(defs.getIntValue("MMJTextLineExtRotationReflect", RotationReflectType.None.toInt()));
        
        // align int x setting value
        _boundSortType = BoundSortType.fromInt(defs.getIntValue("MMJTextLineExtBoundSortType", BoundSortType.Left.toInt()));
        
        // 小さいブロックを無視する設定
        _ignoreSmallBlock = defs.getBoolValue("MMJTextLineExtIgnoreSmall", true);
        // Style変換
        _reflectStrokeStyle = defs.getBoolValue("MMJTextLineExtReflectStyle", true);
        
        // フォント分割レベル設定値
        float ratio = 0;
        // Default 0 leaves width-based splitting off in createTextModel, so recognized text is
        // split only by colour and blank characters.
        _divideCharFontRatio = defs.getFloatValue("MMJTextLineExtDivideRatio", ratio);
    }
    
    /**
     * Stops at the first missing file and returns true only when every listed path exists.
     */
    public static boolean isExistDictionaryFile() {
        String[] dicFiles = getDictionaryFilePaths();
        if (dicFiles != null && dicFiles.length > 0) {
            int dicSuccessCount = 0;
            for (int ii = 0; ii < dicFiles.length; ii++) {
                File file = new File(dicFiles[ii]);
                if (!file.exists()) {
                    break;
                }
                ++dicSuccessCount;
            }
            if (dicSuccessCount == dicFiles.length)
                return true;
        }
        return false;
    }
    
    /**
     * Resets the per-run aggregates every time, but creates and configures the extractor only when
     * none is running, so a second call keeps the extractor and dictionary already attached.
     */
    private void beginLineExtractor() {
        _analysStrokesOutBounds = new RectF();
        _totalAnalysStrokeWidth = 0;
        _totalAnalysStrokeHeight = 0;
        _analysStrokeMaxSize = new SizeF();
        
        boolean ret = isRun();
        if (!ret) {
            String[] settingPaths = getDictionaryFilePaths();
            _extractor = TextLineExtractor.getInstance();
            _extractor.attachDictionary(settingPaths);
            // setLineCoef receives 4.0 unless _lineSpacingCoef is positive.
            _extractor.setLineCoef((_lineSpacingCoef > 0) ? _lineSpacingCoef : 4.0f);
        }
    }
    
    /**
     * Closes the extractor if one is open and clears every per-run collection and aggregate. The
     * stroke maps must outlive createTextModel and insertTextUnit, which is why this runs last in
     * analyzeTextLineExtract.
     */
    private void terminateExtractor() {
        if (isRun()) {
            _extractor.close();
            _extractor = null;
        }
        _registeredStrokeInfos = null;
        _analysStrokeInfos = null;
        _analysResult = null;
        
        _analysStrokesOutBounds = new RectF();
        _totalAnalysStrokeWidth = 0;
        _totalAnalysStrokeHeight = 0;
        _analysStrokeMaxSize = new SizeF();
        
        _createdModelCount = 0;
    }
    
    /**
     * An extractor is running exactly when the _extractor field is set.
     */
    private boolean isRun() {
        return (_extractor != null);
    }

    
    /**
     * Registers strokes for the engine path, so each one is subject to the point-count limit.
     */
    private void addStrokes(List<NtStrokeInfo> strokes) {
        for (NtStrokeInfo strokeInfo : strokes) {
            addStroke(strokeInfo, true);
        }
    }
    
    /**
     * Registers one stroke with its bounding rect. An empty stroke is always skipped. With
     * isEngine true a stroke is kept only if the limit is 0 or less or its point count is below
     * the limit: with the limit at 200, a 150-point stroke is kept and a 200-point stroke is
     * dropped.
     */
    private void addStroke(NtStrokeInfo strokeInfo, boolean isEngine) {
        PointArray pointsArray = strokeInfo.stroke;
        int pointsArrayCount = pointsArray.size();
        if (pointsArrayCount > 0 && (!isEngine || getTextLineExtractStrokeCount() <= 0 || pointsArrayCount < getTextLineExtractStrokeCount())) {
            if (_registeredStrokeInfos == null) {
                _registeredStrokeInfos = new ArrayList<NtStrokeInfo>();
            }
            if (_analysStrokeInfos == null) {
                _analysStrokeInfos = new HashMap<String, TextLineAnalysInfo>();
            }
            
            // Starting from the extreme int values lets the first point set all four edges.
            float left, top, right, bottom;
            left = top = Integer.MAX_VALUE;
            right = bottom = Integer.MIN_VALUE;
            
            TextLineAnalysInfo analysesInfo = new TextLineAnalysInfo();
            analysesInfo.strokeInfo = strokeInfo;
            
            //➡ストロークの外接矩形(ImagePoint座標系)
            for (int ii = 0; ii < pointsArrayCount; ii++) {
                PointF pt = pointsArray.get(ii);
                left = Math.min(left, pt.x);
                top = Math.min(top, pt.y);
                
                right = Math.max(right, pt.x);
                bottom = Math.max(bottom, pt.y);
            }
            // Forces at least one unit in each direction, so a single dot at (5,5) becomes the
            // rect 5..6 by 5..6. This keeps the later width-to-height ratio finite and passes the
            // positive-size check in setStrokeToExtractor; the negated test also catches NaN.
            if (!(right - left > 1.0f)) right = left + 1.0f;
            if (!(bottom - top > 1.0f)) bottom = top + 1.0f;

            analysesInfo.strokeRect = new RectF(left, top, right, bottom);
            
            // The sums and maxima are measured on these padded rects.
            _totalAnalysStrokeWidth += analysesInfo.strokeRect.width();
            _totalAnalysStrokeHeight += analysesInfo.strokeRect.height();
            _analysStrokeMaxSize.width = Math.max(_analysStrokeMaxSize.width, analysesInfo.strokeRect.width());
            _analysStrokeMaxSize.height = Math.max(_analysStrokeMaxSize.height, analysesInfo.strokeRect.height());
            
            _registeredStrokeInfos.add(strokeInfo);
            // The map key is the stroke id that the engine returns, which is how line results find
            // their strokes again.
            _analysStrokeInfos.put(strokeInfo.strokeId, analysesInfo);
        }
    }
    
    /**
     * Returns null when the id was never registered or the stroke was dropped by
     * setStrokeToExtractor.
     */
    private NtStrokeInfo getStrokeInfo(String strokeId) {
        NtStrokeInfo strokeInfo = null;
        if (_analysStrokeInfos != null) {
            TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeId);
            if(analysInfos != null) {
                strokeInfo = analysInfos.strokeInfo;
            }
        }
        return strokeInfo;
    }
    
    /**
     * Returns null when no extractor is running, when every stroke was rejected or when the engine
     * finds no lines. Otherwise it returns one LineResult per engine line, holding the non-figure
     * stroke ids, the bound polygon and a baseline derived from that polygon.
     */
    private List<LineResult> getLineResult(List<NtStrokeInfo> extractInkInfos, List<NtStrokeInfo> extractLinesInfos, List<List<PointF>> boundInfos) {
        if (!isRun()) return null;
        
        // Sending the strokes can remove some registered strokes, so the emptiness check has to
        // follow it.
        setStrokeToExtractor();
        if (_analysStrokeInfos == null || _analysStrokeInfos.size() <= 0) return null;
        
        //***************************************
        //**** ➡!!!解析エンジンは画像座標系の元来の座標系に対して行う!!!
        //      処理内部で計算するのみ
        if(_isUnnecessaryFigure) {
        }
        _extractor.extractTextLine();
        
        // The result array is disposed in the finally block, even on the early null return, so
        // nothing from it may be kept after this method; the bound points are copied into PointF
        // objects for that reason.
        TextLineArrayList textLineArray = _extractor.getResult();
        try {
            if(_isUnnecessaryFigure) {
            }
            int infoCount = textLineArray.getCount();
            if (infoCount <= 0) {
                return null;
            } else {
                List<LineResult> ret = new ArrayList<LineResult>();
                
                // One LineResult is appended per engine line even when all of its strokes turn out
                // to be figures, which leaves that result with an empty id list.
                for (int ii = 0; ii < infoCount; ii++) {
                    TextLineRef refTextLine = textLineArray.getRefAt(ii);
                    LineResult retArrayElem = new LineResult();
                    ret.add(retArrayElem);
                    
                    List<String> strokeIds = new ArrayList<String>();
                    retArrayElem.strokeIds = strokeIds;
                    
                    InkStrokeArrayListRef refStrokes = refTextLine.getStrokesRef();
                    int countOfStroke = refStrokes.getCount();
                    boolean isFirtst = false;
                    for (int jj = 0; jj < countOfStroke; jj++) {
                        InkStrokeRef refStroke = refStrokes.getRefAt(jj);
                        String strokeId = refStroke.getId();
                        
                        // Figure strokes and strokes without an id stay out of strokeIds, so they
                        // are neither converted nor removed from the page.
                        if (strokeId != null && !refStroke.isFigure()) {
                            strokeIds.add(strokeId);
                            NtStrokeInfo strokeInfo = null;
                            // Only text strokes whose id is still registered are collected.
                            if (extractInkInfos != null) {
                                TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeId);
                                if (analysInfos != null) {
                                    strokeInfo = analysInfos.strokeInfo;
                                    if (strokeInfo != null) {
                                        extractInkInfos.add(strokeInfo);
                                    }
                                }
                            }
                            // Only the first accepted stroke of each line is added to
                            // extractLinesInfos, which gives one representative stroke per line.
                            if (isFirtst == false) {
                                if (extractLinesInfos != null) {
                                    if (strokeInfo == null) {
                                        TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeId);
                                        if (analysInfos != null) {
                                            strokeInfo = analysInfos.strokeInfo;
                                        }
                                    }
                                    if (strokeInfo != null) {
                                        extractLinesInfos.add(strokeInfo);
                                    }
                                }
                            }
                            // The flag is set after the first accepted stroke even when no info
                            // was found for it, so later strokes of that line are never used as
                            // its representative.
                            isFirtst = true;
                        }
                    }
                    
                    // The vertex buffer is reused, and a new PointF is made per vertex, so every
                    // vertex is kept.
                    List<PointF> boundPointArray = new ArrayList<PointF>();
                    CPolygonRef refBound = refTextLine.getBoundRef();
                    int pointCount = refBound.getVertexNum();
                    float xy[] = new float[2];
                    for (int jj = 0; jj < pointCount; jj++) {
                        refBound.getVertex(jj, xy);
                        boundPointArray.add(new PointF(xy[0], xy[1]));
                    }
                    // boundInfos receives its own list, though it shares the PointF objects with
                    // the result.
                    if (boundInfos != null) {
                        List<PointF> boundInfoArray = new ArrayList<PointF>(boundPointArray);
                        boundInfos.add(boundInfoArray);
                    }
                    
                    List<PointF> baseline = new ArrayList<PointF>();
                    // The baseline is computed from the bound polygon alone; the engine supplies
                    // no baseline on this path.
                    TextLineExtractUtil.addBaseLine(boundPointArray, baseline);
                    retArrayElem.baseline = baseline;
                    retArrayElem.bound = boundPointArray;
                }
                return ret;
            }
        } finally {
            textLineArray.dispose();
        }
    }

    /**
     * Hands each registered stroke to the extractor and drops any stroke that has no info, has a
     * non-positive size, is a wide flat stroke while a limit is set, or is refused by the engine.
     */
    private void setStrokeToExtractor() {
        if (!isRun()) return;
        if (_registeredStrokeInfos == null) return;
        if (_analysStrokeInfos == null) return;
        
        // An empty registration list sends nothing, which makes getLineResult return null.
        int infoCount = _registeredStrokeInfos.size();
        if (infoCount <= 0) return;
        
        List<NtStrokeInfo> delStrokeInfos = new ArrayList<NtStrokeInfo>();
        for (NtStrokeInfo strokeInfo : _registeredStrokeInfos) {
            TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeInfo.strokeId);
            if (analysInfos == null) {
                delStrokeInfos.add(strokeInfo);
                continue;
            }
            RectF boundsInfo = analysInfos.strokeRect;
            if (boundsInfo.width() <= 0 || boundsInfo.height() <= 0) {
                delStrokeInfos.add(strokeInfo);
                continue;
            }
            // Applies only when the point-count limit is positive. For example, a stroke 120 wide
            // and 5 high has a ratio of 24 and a width over 30, so it is dropped, probably as a
            // ruled line; at the High level, which stores 0, it is kept.
            if (getTextLineExtractStrokeCount() > 0) { // 幅/高さが10倍超、かつ幅が30超
                if (boundsInfo.width() / boundsInfo.height() > 10.0f && boundsInfo.width() > 30) {
                    delStrokeInfos.add(strokeInfo);
                    continue;
                }
            }
            // Only strokes the engine accepts extend the union bounds; a refused stroke is removed
            // from both collections.
            if (ProcessingStatus.Success == _extractor.addStrokePoint(strokeInfo.strokeId, strokeInfo.stroke.getBackingStoreList())) {
                _analysStrokesOutBounds.union(analysInfos.strokeRect);
            } else {
                delStrokeInfos.add(strokeInfo);
            }
        }
        // Removal waits until the loop has finished, because removing during the for-each would
        // throw ConcurrentModificationException.
        for (NtStrokeInfo strokeInfo : delStrokeInfos) {
            _registeredStrokeInfos.remove(strokeInfo);
            _analysStrokeInfos.remove(strokeInfo.strokeId);
        }
    }
    
    private void setAnalysResult(List<LineResult> analysResult) {
        _analysResult = analysResult;
    }
    
    /**
     * Builds line results without the engine: every stroke is passed to TextLineUtFigSeparation
     * unfiltered, and bound points, baseline points and stroke ids are copied out in the order it
     * returns them.
     */
    private List<LineResult> getLineResultOfNoTextNoClassify(List<NtStrokeInfo> strokes) {
        // The separator is disposed in the finally block right after classify; the result list is
        // read after that and is disposed separately in the second finally.
        TextLineUtFigSeparation utfig = new TextLineUtFigSeparation();
        
        LineResultList resultList = null;
        try {
            for (NtStrokeInfo strokeInfo : strokes) {
                utfig.addStrokePoint(strokeInfo.strokeId, strokeInfo.stroke.getBackingStoreList());
            }
            // The result has to be fetched after classify; if classify throws, resultList is never
            // assigned.
            utfig.classify();
            resultList = utfig.getResult();
        } finally {
            utfig.dispose();
        }
        
        try {
            List<LineResult> lineResultList = new ArrayList<LineResult>();
            int lineReultcount = resultList.getLineResultCount();
            for (int iLine = 0; iLine < lineReultcount; iLine++) {
                LineResult lineResult = new LineResult();
                lineResultList.add(lineResult);
                
                LineResultRef result = resultList.getLineResultRefAt(iLine);
                List<PointF> bound = new ArrayList<PointF>();
                int count = result.getBoundPtCount();
                // One buffer serves every point. Each anonymous PointF copies xy in its
                // initializer at construction time, so later reads into xy do not change points
                // already stored.
                final float[] xy = new float[2];
                for (int ii = 0; ii < count; ii++) {
                    result.getBoundPtAt(ii, xy);
                    bound.add(new PointF() {
                            {
                                x = xy[0];
                                y = xy[1];
                            }
                        });
                }
                lineResult.bound = bound;
                
                List<PointF> baseline = new ArrayList<PointF>();
                count = result.getBaselinePtCount();
                for (int ii = 0; ii < count; ii++) {
                    result.getBaselinePtAt(ii, xy);
                    baseline.add(new PointF() {
                            {
                                x = xy[0];
                                y = xy[1];
                            }
                        });
                }
                lineResult.baseline = baseline;
                
                // Ids are copied as given, with no figure filtering and no check that each id was
                // registered.
                List<String> strokeIds = new ArrayList<String>();
                count = result.getStrokeIdCount();
                for (int ii = 0; ii < count; ii++) {
                    strokeIds.add(result.getStrokeIdAt(ii));
                }
                lineResult.strokeIds = strokeIds;
            }
            return lineResultList;
        } finally {
            resultList.dispose();
        }
    }
    
    /**
     * Records the rotation of one line and how that line attaches to the one before it in its
     * group.
     */
    private class ConnectInfo {
        public TextLineRotateInfo rotateInfo;
        public ConnectType connectType;
        public ConnectInfo(TextLineRotateInfo rotateInfo, ConnectType connectType) {
            this.rotateInfo = rotateInfo;
            this.connectType = connectType;
        }
    }
    /**
     * One stroke after rotation into its line's frame and the left-margin shift, with its pen
     * style and its rotated bounds.
     */
    private class ElementInfo {
        public PointArray pointArray;
        public NtPenStyle pointsStyle;
        public RectF frameRect;
    }
    /**
     * One line turned into a frame: the elements inside it, their ids, every stroke id of the line
     * for paragraph tracking, the widened frame rect, the rotation, the connect type and the
     * rotated line rect used to place stray strokes.
     */
    private class TextFrameInfo {
        public List<String> strokeIds;
        public List<ElementInfo> elementArray;
        public List<String> elementStrokeIds;
        public RectF frameRect;
        public double rotation;
        public ConnectType connectType;
        public RectF boundsRect;
    }
    /**
     * The output of createTextUnitSeed: the models to insert and the ids of the strokes they
     * replace.
     */
    private class TextUnitSeed {
        public List<IModel> textUnitModels;
        public List<String> removeStrokeIds;
    }
    /**
     * Turns _analysResult into text models. It merges overlapping lines and sorts them into
     * reading order, drops small blocks, groups consecutive lines that continue one another,
     * rotates each line's strokes into frames, gives stray strokes to overlapping frames and
     * builds one model per group.
     */
    private TextUnitSeed createTextUnitSeed() {
        if (ProcessState.Canceled == _processState) { // already canceled
            return null;
        }
        // A null analysis result, for example when no engine lines were found, yields no seed.
        if (_analysResult == null) return null;
        
        _createdModelCount = 0;
        
        //➡ _analysResultを再構成（包含または同じ高さで重なるものはid列を結合）
        reorderExtractResult();
        
        // Reordering merges lines only by joining their id lists, so the stroke count is not
        // changed by it.
        int strokeCount = _analysStrokeInfos.size();
        int extractCount = _analysResult.size();

        // minLen is the smaller side of a "W" drawn at 4 points, used as the size floor for a
        // block.
        if (_ignoreSmallBlock) {
            //➡ 小さい物は無視
            SizeF sz = TextSprite.getSizeOfStringWithFont("W", "", 4.0f);
            float minLen = Math.min(sz.width, sz.height);
            // Walking from the end means a removal never shifts an index that is still to be
            // visited.
            for (int ii = extractCount - 1; ii >= 0; ii--) {
                LineResult extractResult = _analysResult.get(ii);
                List<PointF> bounds = extractResult.bound;
                List<PointF> baseLines = extractResult.baseline;
                
                // The bound is turned into the line's own orientation before measuring, so a
                // slanted line is judged by its true length and height.
                TextLineRotateInfo rotateInfo = TextLineExtractUtil.getTextLineRotateInfo(bounds, baseLines);
                List<PointF> rRect = TextLineExtractUtil.rotateBound(bounds, rotateInfo.radian, rotateInfo.cx, rotateInfo.cy);
                RectF rect = TextLineExtractUtil.boundToRect(rRect);
                // A block is dropped only when both sides are below minLen: with minLen 4, a 3 by
                // 10 block is kept and a 3 by 3 block is dropped.
                if (rect.width() < minLen && rect.height() < minLen) {
                    _analysResult.remove(ii);
                } else {
                    // Second test on the raw, unrotated stroke points, so a block whose polygon is
                    // large but whose actual ink is tiny is dropped too.
                    List<String> strokeIds = extractResult.strokeIds;
                    float left, top, right, bottom;
                    left = top = Integer.MAX_VALUE;
                    right = bottom = Integer.MIN_VALUE;
                    for (String strokeId : strokeIds) {
                        TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeId);
                        NtStrokeInfo strokeInfo = analysInfos.strokeInfo;
                        PointArray pointArray = strokeInfo.stroke;
                        for (PointF pt : pointArray.getBackingStoreList()) {
                            left = Math.min(left, pt.x);
                            top = Math.min(top, pt.y);
                            
                            right = Math.max(right, pt.x);
                            bottom = Math.max(bottom, pt.y);
                        }
                    }
                    RectF uRect = new RectF(left, top, right, bottom);
                    if (uRect.width() < minLen && uRect.height() < minLen) {
                        _analysResult.remove(ii);
                    }
                }
            }
            extractCount = _analysResult.size();
        }
        
        // No strokes or no remaining lines means no seed.
        if (strokeCount == 0 || extractCount == 0) {
            return null;
        }
        
        if (_isRecognizeText) {
        }
        
        // connectInfos ends up with exactly one entry per _analysResult index and in the same
        // order, because each joined line is always the next index and ii advances once per join;
        // the model loop below relies on this to look up entries by line index.
        List<ConnectInfo> connectInfos = new ArrayList<ConnectInfo>();
        List<List<Integer>> textUnitInfos = new ArrayList<List<Integer>>();
        
        if (ProcessState.Canceled != _processState) {
            for (int ii = 0; ii < extractCount; ii++) {
                if (ProcessState.Canceled == _processState) return null;
                
                // Each group starts with the index of the line that opens it.
                List<Integer> infoArray = new ArrayList<Integer>(Arrays.asList(ii));
                textUnitInfos.add(infoArray);
            
                LineResult currentResult = _analysResult.get(ii);
                List<PointF> currentBounds = currentResult.bound;
                List<PointF> currentBaseLineArray = currentResult.baseline;
                // The first line of a group has connect type None, so its frame begins the text
                // without a newline.
                TextLineRotateInfo currentRotateInfo = TextLineExtractUtil.getTextLineRotateInfo(currentBounds, currentBaseLineArray);
                ConnectType currentConnectType = ConnectType.None;
                connectInfos.add(new ConnectInfo(currentRotateInfo, currentConnectType));
                TextLineRotateInfo rotateInfo = currentRotateInfo;
                List<PointF> priorBounds = currentBounds;
                
                // Each following line is tested against the most recently joined line in turn; the
                // first line that cannot be joined ends the group.
                if ((ii + 1) < extractCount) {
                    // Union of the rects joined to the right so far, so each new candidate is
                    // compared against the whole run on that row.
                    RectF preRect = new RectF();
                    for (int jj = ii + 1; jj < extractCount; jj++) {
                        LineResult currentResult1 = _analysResult.get(jj);
                        currentBounds = currentResult1.bound;
                        currentBaseLineArray = currentResult1.baseline;
                        currentRotateInfo = TextLineExtractUtil.getTextLineRotateInfo(currentBounds, currentBaseLineArray);
                        
                        boolean sendOff = false;
                        // The -1 sentinel from getMultilineCombineSpaceRatio leaves the connect
                        // type at None, which breaks the scan, so every line becomes its own group
                        // when combining is off.
                        float combineRatio = getMultilineCombineSpaceRatio();
                        if (-1 != combineRatio)
                        {
                            //➡ 回転角の差が判定範囲内なら処理する
                            double delta = Math.abs(currentRotateInfo.radian - rotateInfo.radian);
                            // Only lines whose angle difference isRotationReflect treats as not
                            // significant can join; with the None setting that holds for every
                            // pair.
                            if (!isRotationReflect(delta)) {
                                //➡ 平均角度で回転処理
                                double radAvg = (rotateInfo.radian + currentRotateInfo.radian) / 2;
                                List<PointF> bound1 = TextLineExtractUtil.rotateBound(priorBounds, -(radAvg - rotateInfo.radian), rotateInfo.cx, rotateInfo.cy);
                                List<PointF> bound2 = TextLineExtractUtil.rotateBound(currentBounds, -(radAvg - currentRotateInfo.radian), currentRotateInfo.cx, currentRotateInfo.cy);
                                //➡ 平均角度調整
                                List<PointF> unBound1 = TextLineExtractUtil.rotateBound(bound1, radAvg, rotateInfo.cx, rotateInfo.cy);
                                List<PointF> unBound2 = TextLineExtractUtil.rotateBound(bound2, radAvg, rotateInfo.cx, rotateInfo.cy);
                                //➡ 外接矩形化
                                RectF rect1 = TextLineExtractUtil.boundToRect(unBound1);
                                RectF rect2 = TextLineExtractUtil.boundToRect(unBound2);
                                
                                //➡ 枠の大きさが大きく異なる場合は処理しない（フォント大きさが異なる）／／内包されているケースを除く
                                // 枠の高さが5倍を超えて異なる場合は処理しない
                                float topRate = Math.max(rect1.height(), rect2.height()) / Math.min(rect1.height(), rect2.height());
                                // Lines whose heights differ by more than five times stay apart
                                // unless one rect contains the other: heights of 10 and 60 give a
                                // ratio of 6, so they do not join.
                                if (!(topRate > 5.0f) || rect1.contains(rect2) || rect2.contains(rect1))
                                {
                                    currentConnectType = ConnectType.None;
                                    
                                    // After earlier right joins the earlier rect is widened to the
                                    // whole run before the tests below.
                                    if (!preRect.isEmpty()) {
                                        rect1.union(preRect);
                                    }
                                    //    1:包含 => 該当要素を末尾へ移す
                                    if (rect1.contains(rect2) || rect2.contains(rect1)) {
                                        // 該当IndexのcurrentResultを削除し、最終列にもっていく
                                        if ((jj + 1) < extractCount) // 末尾要素だった場合は無視（後続にある枠はないため）
                                        {
                                            // A line contained in the current rect is moved to the
                                            // end and the same index is tested again. When it is
                                            // already the last line nothing moves, the type stays
                                            // None and the scan stops.
                                            _analysResult.remove(jj);
                                            _analysResult.add(currentResult1);
                                            // 同じindexを再処理する
                                            jj--;
                                            sendOff = true;
                                        }
                                    }
                                    else {
                                        //    2:重なっていれば下方向に結合、そうでなければ左右／上下の近さを比較する
                                        RectF rect = RectF.intersects(rect1, rect2) ? rect1 : null;
                                        // Overlapping rects skip the distance tests and end up
                                        // joined downward.
                                        RectF hTempRect1 = new RectF(rect1);
                                        RectF hTempRect2 = new RectF(rect2);
                                        RectF hTempIntersectsRect = null;
                                        RectF vTempRect1 = new RectF(rect1);
                                        RectF vTempRect2 = new RectF(rect2);
                                        RectF vTempIntersectsRect = null;
                                        // Pinning both copies to the x range 0 to 10 makes their
                                        // intersection measure only vertical overlap; the copies
                                        // pinned in y below measure only horizontal overlap.
                                        if (rect == null) {
                                            //➡ 左右方向に近いか調べる
                                            // x範囲を固定して縦範囲の重なりを求める
                                            hTempRect1.left = 0.0f;
                                            hTempRect1.right = 10.0f;
                                            hTempRect2.left = 0.0f;
                                            hTempRect2.right = 10.0f;
                                            // 重なり矩形を求める（重なっていなければ空となる）
                                            hTempIntersectsRect = RectUtils.intersection(hTempRect1, hTempRect2);
                                            
                                            //➡ 上下方向に近いか調べる
                                            // y範囲を固定して横範囲の重なりを求める
                                            vTempRect1.top = 0.0f;
                                            vTempRect1.bottom = 10.0f;
                                            vTempRect2.top = 0.0f;
                                            vTempRect2.bottom = 10.0f;
                                            // 重なり矩形を求める（重なっていなければ空となる）
                                            vTempIntersectsRect = RectUtils.intersection(vTempRect1, vTempRect2);
                                            
                                            // When the vertical overlap area is at least the
                                            // horizontal one the lines sit side by side and the
                                            // horizontal gap decides. Otherwise the vertical gap
                                            // decides.
                                            if (!hTempIntersectsRect.isEmpty() && hTempIntersectsRect.width() * hTempIntersectsRect.height() >= vTempIntersectsRect.width() * vTempIntersectsRect.height()) {
                                                //➡ 左右の字間で結合判定
                                                float newVal = (rect1.width() + rect2.width()) / 2 / 3;
                                                // The limit is a third of the mean width times the
                                                // ratio: widths 90 and 60 give 25, and with ratio
                                                // 0.8 a gap of 15 joins to the right while a gap of
                                                // 25 ends the group.
                                                if (rect1.right < rect2.left) {
                                                    delta = Math.abs(rect2.left - rect1.right);
                                                } else {
                                                    delta = Math.abs(rect1.left - rect2.right);
                                                }
                                                // This break leaves the scan for the whole group,
                                                // not just this candidate.
                                                if (delta > newVal * combineRatio) {
                                                    //➡ 字間が大きすぎる（同じ行とみなせない）
                                                    //処理せず抜ける
                                                    break;
                                                }
                                                // 右方向に結合
                                                currentConnectType = ConnectType.Right;
                                                // The run rect is kept so that the next candidate on
                                                // the same row is measured against everything joined
                                                // so far.
                                                preRect = RectUtils.union(rect1, rect2);
                                            } else {
                                                //➡ 上下の枠間で結合判定
                                                float newVal = (rect1.height() + rect2.height()) / 2;
                                                // The limit is the mean height times the ratio:
                                                // heights 20 and 30 give a mean of 25 and a gap
                                                // limit of 20. The left edges must also differ by no
                                                // more than the full mean height, here 25.
                                                if (!vTempIntersectsRect.isEmpty()) {
                                                    if (rect1.bottom < rect2.top) {
                                                        delta = Math.abs(rect2.top - rect1.bottom);
                                                    } else {
                                                        delta = Math.abs(rect1.top - rect2.bottom);
                                                    }
                                                    if (delta > newVal * combineRatio) {
                                                        //➡上下の枠間が大きすぎる（同じ行とみなせない）
                                                        //処理せず抜ける
                                                        break;
                                                    }
                                                    // x開始位置の差もチェックする
                                                    delta = Math.abs(rect2.left - rect1.left);
                                                    // A line below that starts far to the left or right
                                                    // is treated as a separate block.
                                                    if (delta > 1.0 * newVal) {
                                                        //➡ x位置がおおきく異なる場合は処理しない
                                                        //処理せず抜ける
                                                        break;
                                                    }
                                                } else {
                                                    //➡ 横範囲が重ならない場合は処理しない
                                                    break;
                                                }
                                            }
                                        }
                                        // 左右結合でなければ下方向に結合
                                        if (ConnectType.None == currentConnectType) {
                                            // Every path that reaches here without stopping is a
                                            // downward join, including rects that overlap.
                                            currentConnectType = ConnectType.Bottom;
                                        }
                                    }
                                }
                            }
                        }
                        // A moved line is neither joined nor allowed to end the scan; the same
                        // index is tested again with the line that took its place.
                        if (!sendOff) {
                            if (ConnectType.None != currentConnectType) {
                                // jj is always the index right after the last member of the group,
                                // so each group is a run of consecutive indices.
                                infoArray.add(jj);
                                // Advancing ii makes the outer loop skip lines already placed in
                                // this group.
                                ii++;
                                connectInfos.add(new ConnectInfo(currentRotateInfo, currentConnectType));
                                rotateInfo = currentRotateInfo;
                                priorBounds = currentBounds;
                                // A downward join starts a new row, so the run rect is cleared.
                                if (ConnectType.Right != currentConnectType) preRect = new RectF();
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Grouping is checked for cancellation before any stroke is copied.
        if (ProcessState.Canceled == _processState) {  // already canceled
            return null;
        }
        
        // The second phase builds frames for each group and collects every converted id for
        // removal.
        List<IModel> textUnitModels = new ArrayList<IModel>();
        List<String> removeStrokeIds = new ArrayList<String>();
        List<List<TextFrameInfo>> textFrameArrays = new ArrayList<List<TextFrameInfo>>();
        
        // Strokes outside their own line's rect are pooled here and placed after all frames exist.
        List<ElementInfo> outerElementArray = new ArrayList<ElementInfo>();
        List<String> outerElementStrokeIds = new ArrayList<String>();
        
        //➡ Extract結果配列
        for (List<Integer> infoArray : textUnitInfos) {
            
            if (ProcessState.Canceled == _processState) return null; // already canceled, next TextUnit routine not performed
            
            List<TextFrameInfo> textFrameArray = new ArrayList<TextFrameInfo>();
            
            // Each index is a line index; the size guard only protects the lookup in connectInfos.
            for (int ii : infoArray) {
                if (ii < connectInfos.size()) {
                    ConnectInfo connectInfo = connectInfos.get(ii);
                    TextLineRotateInfo rotateInfo = connectInfo.rotateInfo;
                    ConnectType connectType = connectInfo.connectType;
                    
                    float cx = rotateInfo.cx;
                    float cy = rotateInfo.cy;
                    double radian = rotateInfo.radian;
                    
                    // Works on the list as it stood after grouping, including lines moved to the
                    // end.
                    LineResult currentResult = _analysResult.get(ii);
                    List<PointF> currentBounds = currentResult.bound;
                    List<String> currentStrokeIds = currentResult.strokeIds;
                    
                    List<String> elementStrokeIds = new ArrayList<String>();
                    
                    // The same rotation later applied to the strokes turns the line polygon into
                    // an upright rect, which is then shifted right by the margin so that it
                    // matches the shifted points.
                    List<PointF> rBounds = TextLineExtractUtil.rotateBound(currentBounds, radian, cx, cy);
                    RectF currentRect = TextLineExtractUtil.boundToRect(rBounds);
                    
                    // The shift is applied to the rect used for the intersection test, matching
                    // the x shift given to every point below.
                    currentRect.offset(MAZEC_LEFTMARGIN, 0);
                    
                    RectF frameRect = new RectF();
                    List<ElementInfo> elementArray = new ArrayList<ElementInfo>();
                    
                    //➡ 新要素を取得する
                    for (String strokeId : currentStrokeIds) {
                        // Every id in a line is queued for removal before the line's element is
                        // placed, so a stroke that ends up in no frame is still removed.
                        TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeId);
                        NtStrokeInfo strokeInfo = analysInfos.strokeInfo;
                        
                        //➡ 削除対象に加える
                        removeStrokeIds.add(strokeId);
                        
                        // Strokes with no points add no element but are still queued for removal.
                        PointArray orgPointArray = strokeInfo.stroke;
                        if (orgPointArray.size() > 0) {
                            float left, top, right, bottom;
                            left = top = Integer.MAX_VALUE;
                            right = bottom = Integer.MIN_VALUE;
                            
                            PointArray pointArray = new PointArray();
                            for (PointF ptOrg : orgPointArray.getBackingStoreList()) {
                                // Each point is turned by -radian about the line centre and then
                                // moved right by MAZEC_LEFTMARGIN: with radian 0 a point at
                                // (100,50) becomes (112,50).
                                float xNew = (float) ((ptOrg.x - cx) * Math.cos(-radian) - (ptOrg.y - cy) * Math.sin(-radian) + cx);
                                float yNew = (float) ((ptOrg.x - cx) * Math.sin(-radian) + (ptOrg.y - cy) * Math.cos(-radian) + cy);
                                xNew += MAZEC_LEFTMARGIN;
                                pointArray.add(new PointF(xNew, yNew));
                                left = Math.min(left, xNew);
                                top = Math.min(top, yNew);
                                right = Math.max(right, xNew);
                                bottom = Math.max(bottom, yNew);
                            }
                            
                            RectF strokeRect = new RectF(left, top, right, bottom);
                            
                            ElementInfo elementInfo = new ElementInfo();
                            elementInfo.pointArray = pointArray;
                            elementInfo.pointsStyle = strokeInfo.strokePenStyle;
                            elementInfo.frameRect = strokeRect;
                            
                            // Strokes touching the line rect are placed in it and extend the
                            // frame; others wait for the stray-stroke pass.
                            if (RectF.intersects(currentRect, strokeRect)) {
                                // frame内の物は確定input
                                if (frameRect.isEmpty())
                                    frameRect = strokeRect;
                                else
                                    frameRect.union(strokeRect);
                                elementArray.add(elementInfo);
                                elementStrokeIds.add(strokeId);
                            } else {
                                // frame位置の判定ができない（隣接左右、下など）
                                outerElementArray.add(elementInfo);
                                outerElementStrokeIds.add(strokeId);
                            }
                        }
                        
                    }
                    // A frame is built only when at least one element landed in it. The left edge
                    // moves left by 4 and the width becomes the old width plus 12: a frame 100
                    // wide starting at 100 starts at 96 and is 112 wide.
                    if (elementArray.size() > 0 && !frameRect.isEmpty()) {
                        float newWidth = frameRect.width();
                        frameRect.left -= MAZEC_LEFTFRAMEMARGIN;
                        RectUtils.setWidth(frameRect, newWidth + Math.max(MAZEC_LEFTFRAMEMARGIN, MAZEC_LEFTMARGIN));
                        
                        TextFrameInfo textFrameInfo = new TextFrameInfo();
                        textFrameInfo.frameRect = frameRect;
                        textFrameInfo.elementArray = elementArray;
                        textFrameInfo.elementStrokeIds = elementStrokeIds;
                        // All stroke ids of the line are kept, not just the placed ones;
                        // createTextModel reports them as the frame's paragraph ids.
                        textFrameInfo.strokeIds = currentStrokeIds;
                        textFrameInfo.rotation = radian;
                        textFrameInfo.connectType = connectType;
                        textFrameInfo.boundsRect = currentRect;
                        
                        textFrameArray.add(textFrameInfo);
                    }
                }
            }
            textFrameArrays.add(textFrameArray);
        }
        
        if (ProcessState.Canceled == _processState) return null; // already canceled
        
        //➡ 枠外の要素を重なる枠に振り分ける
        int outerElementCount = outerElementArray.size();
        // The two stray lists grow together, so this holds and the index ii addresses both.
        if (outerElementStrokeIds.size() == outerElementCount) {
            for (int ii = 0; ii < outerElementCount; ii++) {
                ElementInfo element = outerElementArray.get(ii);
                RectF curRect = element.frameRect;
                boolean found = false;
                for (List<TextFrameInfo> textFrameArray : textFrameArrays) {
                    for (TextFrameInfo textFrameInfo : textFrameArray) {
                        RectF boundsRect = textFrameInfo.boundsRect;
                        RectF intersectsRect = RectUtils.intersection(boundsRect, curRect);
                        if (!intersectsRect.isEmpty()) {
                            // Overlap is measured as a share of the stray stroke's own area: a 10
                            // by 10 stroke overlapping a frame by 8 by 10 gives 0.8 and is placed.
                            // It goes to the first frame over 0.6 in group order. A stroke that
                            // matches no frame is left out of every model but stays queued for
                            // removal.
                            float intersectsRate = (intersectsRect.width() * intersectsRect.height()) / (curRect.width() * curRect.height());
                            // 包含率が60%超
                            if (intersectsRate > 0.6) {
                                List<ElementInfo> elementArray = textFrameInfo.elementArray;
                                elementArray.add(element);
                                List<String> elementStrokeIds = textFrameInfo.elementStrokeIds;
                                elementStrokeIds.add(outerElementStrokeIds.get(ii));
                                RectF frameRect = new RectF(textFrameInfo.frameRect);
                                frameRect.union(curRect);
                                textFrameInfo.frameRect = frameRect;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) break;
                }
            }
        }
        // The stray lists are used only in this method, so clearing them just releases memory.
        outerElementArray.clear();
        outerElementStrokeIds.clear();
        
        if (ProcessState.Canceled == _processState) return null; // already canceled
        
        //➡ Model作成
        for (List<TextFrameInfo> textFrameArray : textFrameArrays) {
            if (ProcessState.Canceled == _processState) return null; // already canceled
            
            // Returns null for a group with no frames, as happens when none of its lines had a
            // stroke touching its rect; that group produces no model.
            TextModel textModel = createTextModel(textFrameArray);
            if (textModel != null) {
                textUnitModels.add(textModel);
            }
        }
        
        if (ProcessState.Canceled == _processState) return null; // already canceled
        
        // The seed can hold an empty model list, which analyzeTextLineExtract treats as nothing to
        // convert.
        TextUnitSeed textUnitSeed = new TextUnitSeed();
        textUnitSeed.textUnitModels = textUnitModels;
        textUnitSeed.removeStrokeIds = removeStrokeIds;
        return textUnitSeed;
    }
    
    /**
     * One text line as polygons in page coordinates together with the ids of its strokes.
     */
    private class LineResult {
        public List<PointF> bound;          // point array
        public List<PointF> baseline;       // point array
        public List<String> strokeIds;
    }
    /**
     * A registered stroke with the bounding rect computed in addStroke.
     */
    private class TextLineAnalysInfo {
        public NtStrokeInfo strokeInfo;
        public RectF strokeRect;
    }
    /**
     * Run states; analyzeTextLineExtract sets Start and Complete, and every stage bails out on
     * Canceled.
     */
    private enum ProcessState {
        None,
        Start,
        Complete,
        Canceled
    }
    
    /**
     * Horizontal order for lines on one row. The ints are what defaults store, and fromInt returns
     * null for an unknown value.
     */
    private enum BoundSortType {
        Left(0),
        Right(1);
        
        private int _value;
        BoundSortType(int value) {
            _value = value;
        }
        public int toInt() {
            return _value;
        }
        public static BoundSortType fromInt(int n) {
            for (BoundSortType type : values()) {
                if (type.toInt() == n) {
                    return type;
                }
            }
            return null;
        }
    }
    
    /**
     * None ends a group or marks its first line, Bottom makes createTextModel insert a newline
     * before the frame, and Right continues the same row.
     */
    private enum ConnectType {
        None,
        Bottom,
        Right
    }
    
    /**
     * Angle tolerance choices stored in defaults as these ints, with None turning rotation
     * handling off.
     */
    private enum RotationReflectType {
        Normal(0),
        Small(1),
        Large(2),
        None(3);
        
        private int _value;
        RotationReflectType(int value) {
            _value = value;
        }
        public int toInt() {
            return _value;
        }
        public static RotationReflectType fromInt(int n) {
            for (RotationReflectType type : values()) {
                if (type.toInt() == n) {
                    return type;
                }
            }
            return null;
        }
    }
    
    /**
     * Returns true when an angle counts as a real rotation, that is, when it lies at least the
     * limit away from both 0 and 180 degrees. It is used both for the angle gap between lines and
     * for the average rotation of a model.
     */
    private boolean isRotationReflect(double delta) {
        // なし選択されている
        if (RotationReflectType.None == _rotationReflectType) return false;
        
        // The absolute value makes negative radians behave like positive ones.
        double deg = Math.abs(delta * 180 / Math.PI);
        double limit;
        if (RotationReflectType.Small == _rotationReflectType) {
            limit = REFLECTANGLE_SMALL;
        } else if (RotationReflectType.Normal == _rotationReflectType) {
            limit = REFLECTANGLE_NORMAL;
        } else if (RotationReflectType.Large == _rotationReflectType) {
            limit = REFLECTANGLE_LARGE;
        } else {
            return false;
        }
        // With the Normal limit of 15: 10 degrees and 175 degrees give false, while 30 degrees
        // gives true.
        return !((deg < limit) || (180 - limit < deg));
    }

    /**
     * Merges pairs of lines that nest or share most of their height, then sorts all lines top to
     * bottom and along each row.
     */
    private void reorderExtractResult() {
        for (int ii = 0; ii < _analysResult.size(); ii++) {
            LineResult currentResult = _analysResult.get(ii);
            List<PointF> currentBounds = currentResult.bound;
            List<PointF> currentBaseLines = currentResult.baseline;
            
            TextLineRotateInfo currentRotateInfo = TextLineExtractUtil.getTextLineRotateInfo(currentBounds, currentBaseLines);
            List<PointF> rotateRect1 = TextLineExtractUtil.rotateBound(currentBounds, currentRotateInfo.radian, currentRotateInfo.cx, currentRotateInfo.cy);
            RectF currentRect = TextLineExtractUtil.boundToRect(rotateRect1);
            
            LineResult registerResult = null;

            LineResult priorResult = null;
            boolean isRight = false;
            
            // The scan stops at the first later line that qualifies; only that one is merged
            // before the current index is tested again.
            for (int iNext = ii + 1; iNext < _analysResult.size(); iNext++) {
                priorResult = _analysResult.get(iNext);
                List<PointF> priorBounds = priorResult.bound;
                List<PointF> priorBaseLines = priorResult.baseline;
                
                TextLineRotateInfo priorRotateInfo = TextLineExtractUtil.getTextLineRotateInfo(priorBounds, priorBaseLines);
                List<PointF> rotateRect2 = TextLineExtractUtil.rotateBound(priorBounds, priorRotateInfo.radian, priorRotateInfo.cx, priorRotateInfo.cy);
                RectF priorRect = TextLineExtractUtil.boundToRect(rotateRect2);
                
                // isRight selects whose polygon and baseline the merged result keeps: the
                // containing line, or the wider line for overlaps.
                if (priorRect.contains(currentRect)) { // 完全に包含されているケースは大きいものを採用する
                    registerResult = priorResult;
                    isRight = true;
                } else if (currentRect.contains(priorRect)) {
                    registerResult = priorResult;
                } else {
                    RectF intersectsRect = RectUtils.intersection(currentRect, priorRect);
                    if (!intersectsRect.isEmpty()) {
                        // Both lines must share at least 75 percent of their heights: heights 20
                        // and 24 with an overlap of 18 give 0.9 and 0.75, so they merge.
                        if ((intersectsRect.height() / currentRect.height()) >= 0.75f && (intersectsRect.height() / priorRect.height()) >= 0.75f) {
                            // 幅の大きい方を採用する
                            registerResult = priorResult;
                            if (priorRect.width() >= currentRect.width())
                                isRight = true;
                        }
                    }
                }
                if (null != registerResult) {
                    // The later line is removed before the current index is replaced, so indices
                    // before iNext stay valid.
                    _analysResult.remove(iNext);
                    break;
                }
            }
            
            if (null != registerResult) {
                LineResult newResult = new LineResult();
                List<String> newStrokeIds = new ArrayList<String>();
                // Ids keep the current line's strokes first, then the merged line's.
                newStrokeIds.addAll(currentResult.strokeIds);
                newStrokeIds.addAll(priorResult.strokeIds);
                newResult.strokeIds = newStrokeIds;
                
                if (isRight) {
                    newResult.baseline = priorResult.baseline;
                    newResult.bound = priorResult.bound;
                } else {
                    newResult.baseline = currentResult.baseline;
                    newResult.bound = currentResult.bound;
                }
                
                _analysResult.set(ii, newResult);
                // Stepping ii back tests the merged line again, so chains of three or more
                // overlapping lines collapse into one.
                ii--;
            }
        }
        
        // Orders lines top to bottom, treats lines sharing at least 75 percent of height as one
        // row and orders each row by BoundSortType; all tests use each line's upright rect.
        Collections.sort(_analysResult, new Comparator<LineResult>() {
            @Override
            public int compare(LineResult result1, LineResult result2) {
                int ret = 0;
                
                List<PointF> bounds1 = result1.bound;
                List<PointF> bounds2 = result2.bound;
                List<PointF> baseLines1 = result1.baseline;
                List<PointF> baseLines2 = result2.baseline;
                
                TextLineRotateInfo rotateInfo1 = TextLineExtractUtil.getTextLineRotateInfo(bounds1, baseLines1);
                TextLineRotateInfo rotateInfo2 = TextLineExtractUtil.getTextLineRotateInfo(bounds2, baseLines2);
                
                List<PointF> rotateRect1 = TextLineExtractUtil.rotateBound(bounds1, rotateInfo1.radian, rotateInfo1.cx, rotateInfo1.cy);
                List<PointF> rotateRect2 = TextLineExtractUtil.rotateBound(bounds2, rotateInfo2.radian, rotateInfo2.cx, rotateInfo2.cy);
                
                RectF rect1 = TextLineExtractUtil.boundToRect(rotateRect1);
                RectF rect2 = TextLineExtractUtil.boundToRect(rotateRect2);
                
                // A line entirely above the other comes first, with no overlap measured.
                if (rect1.bottom < rect2.top) {
                    ret = -1;
                } else if (rect2.bottom < rect1.top) {
                    ret = 1;
                } else {
                    RectF intersectsRect = RectUtils.intersection(rect1, rect2);
                    
                    if (!intersectsRect.isEmpty()) {
                        // Lines that overlap only a little are ordered by their top edge.
                        if (intersectsRect.height() / rect1.height() < 0.75f || intersectsRect.height() / rect2.height() < 0.75f) {
                            if (rect1.top < rect2.top) {
                                // rect1とRect2の縦範囲の重なりが小さい場合は
                                // TOP（行開始)の位置で比較する
                                ret = -1;
                            } else if (rect2.top < rect1.top) {
                                ret = 1;
                            } else {
                                ret = 0;
                            }
                        }
                    }
                    
                    // A 0 here means either a large overlap or rects that meet without
                    // intersecting; the test repeats with the x range pinned so that only vertical
                    // extent matters.
                    if (ret == 0) {
                        
                        RectF leftRect1 = new RectF(rect1);
                        RectF leftRect2 = new RectF(rect2);
                        
                        leftRect2.left = 0;
                        leftRect1.left = 0;
                        
                        // x範囲を揃えて縦範囲の重なりを調べる
                        leftRect2.right = 10.0f;
                        leftRect1.right = 10.0f;
                        // Pinning x to 0..10 lets lines that do not touch horizontally still be
                        // judged by vertical overlap.
                        intersectsRect = RectUtils.intersection(leftRect1, leftRect2);
                        if (!intersectsRect.isEmpty()) {
                            if ((intersectsRect.height() / leftRect1.height() >= 0.75f) && (intersectsRect.height() / leftRect2.height() >= 0.75f)) {
                                // 大きく重なるものは同じ行とみなす
                                ret = 0;
                            } else if (rect1.top < rect2.top) {
                                // 縦範囲の重なりが小さい場合はTOPで比較
                                ret = -1;
                            } else if (rect2.top < rect1.top) {
                                ret = 1;
                            }
                        } else if (rect1.top < rect2.top) {
                            ret = -1;
                        } else if (rect2.top < rect1.top) {
                            ret = 1;
                        }
                    }
                    
                    // 同じ行なら左右の位置で決定
                    if (ret == 0) {
                        // Left puts the smaller left edge first and returns -1 even on equal
                        // edges; Right reverses the order. A null sort type leaves 0.
                        if (BoundSortType.Left == _boundSortType) {
                            if (rect1.left <= rect2.left) ret = - 1;
                            else                          ret = 1;
                        } else if (BoundSortType.Right == _boundSortType) {
                            if (rect1.left <= rect2.left) ret = 1;
                            else                          ret = -1;
                        }
                    }
                }
                return ret;
            }
        });
    }
    
    /**
     * Builds one TextModel from a group of frames: it chooses the font size from the mean frame
     * height, scales the strokes to the baseline box, and for each frame either recognizes
     * character runs as coloured text or keeps the ink as strokes; it then sizes and places the
     * model and records paragraph ids under its unitId.
     */
    private TextModel createTextModel(List<TextFrameInfo> textFrameArray) {
        int textFrameCount = textFrameArray.size();
        if (textFrameCount == 0) return null;
        
        TextFrameInfo firstFrameInfo = textFrameArray.get(0);
        RectF rectFirst = firstFrameInfo.frameRect;
        
        //➡ 各フレームの平均高。
        float totalLineHeight = 0;
        for (TextFrameInfo frameInfo : textFrameArray) {
            totalLineHeight += frameInfo.frameRect.height();
        }
        // The mean of the frame heights: frames 30 and 50 high give 40.
        float lineHeight = totalLineHeight / textFrameCount;
        
        // 12ptの文字高さに合わせて。
        float defFontHeight = TextSprite.getSizeOfStringWithFont("W", "", 12.0f).height;
        // The mean height is compared with the height of "W" at 12 points to scale that font size,
        // and the result is passed through toUseableFontSize.
        float fontSize = TextLineExtractUtil.toUseableFontSize(12.0f * lineHeight * 1.1363636f / defFontHeight);
        
        // From here on the line height and the baseline offset both equal the chosen font size.
        lineHeight = fontSize;
        float baseLineOffset = lineHeight;
        
        // →インクテキスト標準化
        if (_isRecognizeText) {
            // Only the text font shrinks to 80 percent; the stroke scale below still uses the
            // unreduced size.
            fontSize = TextLineExtractUtil.toUseableFontSize(fontSize * 0.8f);
        }
        
        // 基準高さ（108）に合わせて拡大縮小する。
        float scale = 1.0f;
        // The scale maps the font-size offset to 108: a font size of 27 gives a scale of 4.
        if (0 != lineHeight) {
            scale = MAZEC_BASELINE_HEIGHT / baseLineOffset;
        }
        
        // Points are expressed with the baseline at y 0 and the top at -108, which is what
        // HandwriteStrokes receives.
        float yTop = -MAZEC_BASELINE_HEIGHT;
        float yBase = 0;
        
        // create model
        NtEditorWindowController editViewController = NtEditorWindowController.getInstance();
        NtNoteController noteController = editViewController.getMainSheet();
        IModelManager modelManager = noteController.getModelManager();
        // The model takes the note's text unit settings; only its default font size is overridden
        // below.
        TextModel textModel = (TextModel) UnTextUnit.createNewTextModel(modelManager, noteController.getTextUnitSettings());
        
        String defFontName = textModel.getDefaultStringAttributes().getFontName();
        float defFontSize = fontSize;
        // The font name is kept from the model's defaults and only the size changes.
        textModel.makeFontSetting(defFontName, defFontSize);
        
        //➡ ＤefaultFontColorの取得
        ColorComponent defaultTextColor = textModel.getDefaultUnitFontColor();
        
        //➡ 結果領域の初期化
        RectF frameRect = rectFirst;
        
        //➡ 最大ライン幅
        float recognizedTextWidth = -1;
        // recognizedTextWidth stays -1 until a frame yields recognized text, and only then does it
        // control the model width.
        float recognizedLineWidth = 0;
        
        // Frame rotations are summed and averaged after the loop.
        double totalRotation = 0;
        
        StringWithStrokesArray stringWsArray = textModel.getStringWsArrayObject();
        StrokeStyle.standartStyle(0xFF000000, 0.2f, null); // Black 0.2f
        
        // Receives one id list per frame in frame order, which insertTextUnit later pairs with
        // paragraphs.
        List<Object> strokeIdsForParagraphs = new ArrayList<Object>();
        
        // frameRect is the first frame's own rect, so the union at the end of each pass grows that
        // frame object in place.
        for (TextFrameInfo textFrameInfo : textFrameArray) {
            
            RectF textFrameRect = textFrameInfo.frameRect;
            ConnectType connectType = textFrameInfo.connectType;
            
            totalRotation += textFrameInfo.rotation;

            // A newline starts each frame joined downward; a frame joined to the right continues
            // the same paragraph.
            if (ConnectType.Bottom == connectType) {
                StringWithStrokes insert = new StringWithStrokes("\n");
                stringWsArray.addStringWs(insert);
                
                //➡ 改行なので行末再設定
                recognizedLineWidth = 0;
            }
            
            //➡ 換算
            float baseLine = textFrameRect.top + baseLineOffset;
            
            // Per frame: scaled point arrays and their styles in matching order, plus the running
            // bounds of characters already placed.
            List<PointArray> cmPointsArray = new ArrayList<PointArray>();
            RectF frameRectR = new RectF();
            List<IStrokeStyle> strokeStyles = new ArrayList<IStrokeStyle>();
            RectF outerOuterBounds = new RectF();
            float left, top, right, bottom;
            left = top = Integer.MAX_VALUE;
            right = bottom = Integer.MIN_VALUE;
            
            List<ElementInfo> elementArray = textFrameInfo.elementArray;
            for (ElementInfo element : elementArray) {
                PointArray pointArray = element.pointArray;
                NtPenStyle penStyle = element.pointsStyle;
                
                PointArray cmPointsNew = new PointArray();
                for (PointF pt : pointArray.getBackingStoreList()) {
                    // Points are made relative to the frame's left edge and baseline, then scaled:
                    // with scale 4, left 100 and baseline 140, the point (110,130) becomes
                    // (40,-40).
                    PointF ptNew = new PointF((pt.x - textFrameRect.left) * scale, (pt.y - baseLine) * scale);
                    cmPointsNew.add(ptNew);
                    left = Math.min(left, pt.x);
                    top = Math.min(top, pt.y);
                    right = Math.max(right, pt.x);
                    bottom = Math.max(bottom, pt.y);
                }
                cmPointsArray.add(cmPointsNew);
                
                // One style per element in the same order as the points, so createHandwriteStrokes
                // can pair the two lists by index.
                strokeStyles.add(getStrokeStyle(penStyle, fontSize));
            }
            frameRectR = new RectF(left, top, right, bottom);
            
            List<String> elementStrokeIds = textFrameInfo.elementStrokeIds;
            
            // All elements of the frame go in at once and are then split into per-character groups
            // by divide2CharacterStrokes.
            HandwriteStrokes hStrokes = createHandwriteStrokes(cmPointsArray, strokeStyles, 0, cmPointsArray.size(), yTop, yBase);
            
            // Handwrite Text Array
            List<HandwriteStrokes> handwriteStrokesArray = hStrokes.divide2CharacterStrokes(false);
            
            // Recognition path: characters are collected into runs, and a run is cut and
            // recognized whenever the colour changes, a blank character appears or the gap between
            // characters grows too large.
            if (_isRecognizeText) {
                // インクテキスト
                
                //➡ 色変換分離のため変換は1文字単位で
                
                //➡ 対象色
                Integer recognizedTextColor = null;
                int start = 0;
                int length = 0;
                float preCharRight = -1;
                
                //➡ 分割判定に使う値
                //   -2:空白文字で分割
                //   -1:文字間の幅では判定しない
                //   その他:判定を使う
                float detectCharBlockWidth = -2;
                
                // getStrokeMaxWidth returns -2 or -1 to pick a splitting mode; any width of 0 or
                // more is replaced by a limit of twice the line height scaled by the ratio. With
                // ratio 0.5 the factor is 0.55, so line height 20 gives 22, and under 10-point
                // fonts a further factor of 0.6 gives 13.2.
                if (_divideCharFontRatio > 0) {
                    detectCharBlockWidth = getStrokeMaxWidth(handwriteStrokesArray);
                    if (detectCharBlockWidth >= 0) {
                        detectCharBlockWidth = lineHeight * 2.0f;
                        
                        //➡ 0.0 <-> 1.0 を 1.0倍 <-> 0.1倍 に
                        float divideCharFontRatio = (1 - _divideCharFontRatio) * 0.9f + 0.1f;
                        // Small fonts get a tighter gap limit.
                        if (fontSize < 10.0f) {
                            detectCharBlockWidth *= (0.6 * divideCharFontRatio);
                        } else {
                            detectCharBlockWidth *= divideCharFontRatio;
                        }
                    }
                }
                
                List<IHandwriteStrokes> insertArray = new ArrayList<IHandwriteStrokes>();
                
                int handwriteStrokesArrayCount = handwriteStrokesArray.size();
                int handwriteStrokesArrayIndex = 0;
                // The index counter has to follow the loop so that the next character can be
                // looked up for the colour test.
                for (HandwriteStrokes insertStrokes : handwriteStrokesArray) {
                    // A character whose strokes have no points acts as a blank; its bounds come
                    // from the stroke group instead of from points.
                    boolean isPointArrayZero = isPointsCountZero(insertStrokes);
                    
                    RectF currentCharOutBounds;
                    if (isPointArrayZero) {
                        currentCharOutBounds = insertStrokes.getOuterBounds();
                    } else {
                        currentCharOutBounds = getStrokesOutBounds(insertStrokes);
                    }
                    // A blank contributes no strokes to the run.
                    HandwriteStrokes addStrokes = isPointArrayZero ? null : insertStrokes;
                    if (!isPointArrayZero) {
                        // Every character after the first is moved left by the width of the
                        // characters already placed, so each run is laid out from its own origin.
                        if (!outerOuterBounds.isEmpty()) {
                            // 各文字のパラグラフ幅を補正  (x - x0)
                            addStrokes = correctHandwriteStrokes(insertStrokes, outerOuterBounds, yTop, yBase, null);
                        }
                        // Only the first styled stroke of a character is read for colour, and only
                        // while the run is still empty, so a run takes the colour of its first
                        // character.
                        boolean getColor = false;
                        for (int ii = 0; ii < addStrokes.getCountOfStroke(); ii++) {
                            IStrokeStyle style = null;
                            style = addStrokes.getStrokeAt(ii).getStyle();
                            if (style != null) {
                                if (!getColor) {
                                    //➡ テキストに変換後テキストの変換前のStroke情報として色属性を反映させる
                                    if (insertArray.size() <= 0) {
                                        // The note's default text colour is stored as null so that
                                        // such runs carry no colour attribute.
                                        Integer newTextColor = getTextColorFromStrokeStyle(style);
                                        recognizedTextColor = newTextColor;
                                        
                                        if (recognizedTextColor != null) {
                                            ColorComponent compoFontC = new ColorComponent(recognizedTextColor);
                                            //➡ デフォルト色は無視する
                                            if (compoFontC.equals(defaultTextColor)) recognizedTextColor = null;
                                        }
                                    }
                                    getColor = true;
                                }
                            }
                        }
                        // The unshifted bounds are added to the running total, so each following
                        // character is shifted by the full width placed so far.
                        insertArray.add(addStrokes);
                        //« 連結
                        outerOuterBounds.union(insertStrokes.getOuterBounds());
                        
                        // Each character's outer bounds reach MAZEC_LEFTMARGIN further left with
                        // the same right edge in place.
                        RectF outerRect = new RectF(addStrokes.getOuterBounds());
                        float newWidth = outerRect.width();
                        outerRect.left -= MAZEC_LEFTMARGIN;
                        RectUtils.setWidth(outerRect, newWidth + MAZEC_LEFTMARGIN);
                        addStrokes.setOuterBounds(outerRect);
                    }
                    
                    // Looks at the next character's first stroke; a differing colour, including
                    // default against non-default, ends the current run.
                    boolean changeColor = false;
                    
                    //➡ 次の文字の色が異なる場合は分割
                    if ((!isPointArrayZero || -2 == detectCharBlockWidth) && handwriteStrokesArrayIndex + 1 < handwriteStrokesArrayCount) {
                        //➡ 次の文字の色を取得
                        HandwriteStrokes nextStrokes = handwriteStrokesArray.get(handwriteStrokesArrayIndex + 1);
                        // A next character with no strokes or no style never triggers a colour
                        // split.
                        if (nextStrokes.getCountOfStroke() > 0) {
                            IStrokeStyle nextStrokesStyle = nextStrokes.getStrokeAt(0).getStyle();
                            if (nextStrokesStyle != null) {
                                // 色変換
                                Integer nextTextColor = getTextColorFromStrokeStyle(nextStrokesStyle);
                                if (nextTextColor != null) {
                                    ColorComponent compoFont = new ColorComponent(nextTextColor);
                                    //➡ デフォルト色は無視する
                                    if (compoFont.equals(defaultTextColor)) nextTextColor = null;
                                }
                                //➡ set changeColor
                                if (recognizedTextColor == null && nextTextColor != null ||
                                    nextTextColor == null && recognizedTextColor != null ||
                                    recognizedTextColor != null && nextTextColor != null &&
                                    !recognizedTextColor.equals(nextTextColor))
                                {
                                    changeColor = true;
                                }
                            }
                        }
                    }
                    
                    //➡ nullであったり、次の文字がある場合は文字範囲指定
                    if (insertArray.size() > 0 && (changeColor || (isPointArrayZero && -2 != detectCharBlockWidth) || !currentCharOutBounds.isEmpty())) {
                        // 色変化、空白、文字間の幅で分割する
                        boolean split = true;
                        // A colour change always splits. A blank splits unless the mode is -2.
                        // Otherwise a split happens only when a gap limit of 0 or more is set, the
                        // previous character is known and the gap from its right edge to this
                        // character's left edge exceeds the limit.
                        if (!changeColor && (!isPointArrayZero || -2 == detectCharBlockWidth))
                        {
                            split = false;
                            if (-1 != preCharRight && detectCharBlockWidth >= 0) {
                                // 文字間の幅で判定
                                if (currentCharOutBounds.left - preCharRight > detectCharBlockWidth) {
                                    split = true;
                                }
                            }
                        }
                        // Without a split the run just grows by this character's stroke count.
                        if (!split) {
                            length += insertStrokes.getCountOfStroke();
                        } else {
                            // A blank's strokes are not counted, so start skips nothing for it;
                            // only point-bearing characters move the stroke range.
                            if (!isPointArrayZero) {
                                length += insertStrokes.getCountOfStroke();
                            }
                            
                            // Recognition reads the stroke range start to start+length from the
                            // frame's scaled arrays, not the shifted character copies.
                            String subText = recognizeStrokes(cmPointsArray, strokeStyles, start, length, yTop, yBase);
                            
                            // The text carries its source strokes and, when a colour was found, a
                            // colour attribute over the whole string.
                            StringWithStrokes insert = createStringWs(subText, recognizedTextColor, insertArray);
                            stringWsArray.addStringWs(insert);
                            addMostOldAuthorInfoFromStrokeIds(insert, elementStrokeIds);
                            // Only the first run of a frame gets author info; after it the id list
                            // is dropped, so later runs find none.
                            if(elementStrokeIds != null) {
                                elementStrokeIds = null;
                            }
                            // The recognized width is measured at the default font and size and
                            // added to the current line total, which a Bottom frame resets.
                            SizeF recogSize = TextSprite.getSizeOfStringWithFont(subText, defFontName, defFontSize);
                            recognizedLineWidth = recognizedLineWidth + recogSize.width;
                            
                            //➡ 次の開始位置に
                            start += length;
                            length = 0;
                            insertArray = new ArrayList<IHandwriteStrokes>();
                            recognizedTextColor = null;
                        }
                        // Updated for each character that reaches the split test, including
                        // blanks, so the next gap is measured from this character.
                        preCharRight = currentCharOutBounds.right;
                    }
                    handwriteStrokesArrayIndex++;
                }
                // Whatever is left in the run at the end of the frame is recognized as a final
                // piece.
                if (length > 0 && insertArray.size() > 0)
                {
                    String subText = recognizeStrokes(cmPointsArray, strokeStyles, start, length, yTop, yBase);
                    
                    StringWithStrokes insert = createStringWs(subText, recognizedTextColor, insertArray);
                    stringWsArray.addStringWs(insert);
                    addMostOldAuthorInfoFromStrokeIds(insert, elementStrokeIds);
                    
                    SizeF recogSize = TextSprite.getSizeOfStringWithFont(subText, defFontName, defFontSize);
                    recognizedLineWidth = recognizedLineWidth + recogSize.width;
                }
                // The widest recognized line across frames sets the model width later.
                if (recognizedLineWidth > 0) {
                    recognizedTextWidth = Math.max(recognizedLineWidth, recognizedTextWidth);
                }
            } else {
                // Ink path: each frame's characters are kept as strokes in one StringWithStrokes.
                List<IHandwriteStrokes> insertArray = new ArrayList<IHandwriteStrokes>();
                
                for (HandwriteStrokes insertStrokes : handwriteStrokesArray) {
                    
                    // Blank characters are skipped entirely in the ink path.
                    boolean isPointArrayZero = isPointsCountZero(insertStrokes);
                    HandwriteStrokes addStrokes = isPointArrayZero ? null : insertStrokes;
                    
                    if (!isPointArrayZero) {
                        if (!outerOuterBounds.isEmpty()) {
                            // 各文字のパラグラフ幅を補正  (x - x0)
                            addStrokes = correctHandwriteStrokes(insertStrokes, outerOuterBounds, yTop, yBase, null);
                        }
                        // The shifted copy is stored, while the running bounds grow with the
                        // original.
                        insertArray.add(addStrokes);
                        
                        if (!isPointsCountZero(insertStrokes)) {
                            //« 連結
                            outerOuterBounds.union(insertStrokes.getOuterBounds());
                        } else {
                            if (insertArray.size() > 0) {
                                RectF outBounds = insertStrokes.getOuterBounds();
                                if (rectFirst.height() < outBounds.width()) {
                                    StringWithStrokes insert = new StringWithStrokes(insertArray);
                                    stringWsArray.addStringWs(insert);
                                    insertArray  = new ArrayList<IHandwriteStrokes>();
                                    
                                    addMostOldAuthorInfoFromStrokeIds(insert, elementStrokeIds);
                                    if(elementStrokeIds != null) {
                                        elementStrokeIds = null;
                                    }
                                }
                            }
                        }
                        
                        // The same left widening as in the recognition path gives each character
                        // room on its left.
                        RectF outerRect = new RectF(addStrokes.getOuterBounds());
                        float newWidth = outerRect.width();
                        outerRect.left -= MAZEC_LEFTMARGIN;
                        RectUtils.setWidth(outerRect, newWidth + MAZEC_LEFTMARGIN);
                        addStrokes.setOuterBounds(outerRect);
                    }
                    
                }
                // Collects every character of the frame into one entry carrying the frame's author
                // info.
                if (insertArray.size() > 0) {
                    StringWithStrokes insert = new StringWithStrokes(insertArray);
                    stringWsArray.addStringWs(insert);
                    
                    addMostOldAuthorInfoFromStrokeIds(insert, elementStrokeIds);
                }
            }
            // A frame without ids still adds an empty list, so the positions keep matching the
            // frame order.
            List<String> strokeIdsForParagraph = textFrameInfo.strokeIds;
            if (strokeIdsForParagraph == null) {
                strokeIdsForParagraph = new ArrayList<String>();
            }
            strokeIdsForParagraphs.add(strokeIdsForParagraph);
            
            //➡ すべて統合
            frameRect.union(textFrameRect);
        }
            
        // With recognized text the model width becomes the widest line plus MAZEC_LEFTFRAMEMARGIN,
        // so the whole text fits regardless of the ink frame width.
        if (recognizedTextWidth > 0) {
            //➡ 描画幅調整（すべて表示されるように）
            float newWidth = recognizedTextWidth;
            RectUtils.setWidth(frameRect, newWidth + MAZEC_LEFTFRAMEMARGIN);
        }
        // Recognized text is never taller than one font size.
        if (_isRecognizeText) {
            if (frameRect.height() > fontSize) {
                RectUtils.setHeight(frameRect, fontSize);
            }
        }
        
        // Position and size come from the union of all frames, adjusted above for recognized text.
        textModel.setProperty("x", frameRect.left);
        textModel.setProperty("y", frameRect.top);
        textModel.setProperty("width", frameRect.width());
        textModel.setProperty("height", frameRect.height());
        
        // Rotation is set only when the average is nonzero and counts as real under the current
        // rotation setting, which with None is never.
        double average = 0;
        if (textFrameCount > 0) {
            average = totalRotation / textFrameCount;
        }
        if (0 != average && isRotationReflect(average)) {
            textModel.setProperty("rotation", average);
        }
        
        // The map entry is keyed by the model's own unitId, which insertTextUnit reads back from
        // each model.
        if(_convertStrokeParagraphInfo == null) {
            _convertStrokeParagraphInfo = new HashMap<String, List<Object>>();
        }
        _convertStrokeParagraphInfo.put(textModel.getPropertyAsString("unitId"), strokeIdsForParagraphs);
        
        return textModel;
    }
    
    /**
     * Builds strokes for indices start to start+length-1, which must lie within both lists; the
     * lists are parallel, one style per point array.
     */
    private HandwriteStrokes createHandwriteStrokes(List<PointArray> pointArrayList, List<IStrokeStyle> strokeStyles, int start, int length, float yTop, float yBase) {
        HandwriteStrokes hStrokes = new HandwriteStrokes(yTop, yBase);
        for (int ii = start; ii < start + length; ii++) {
            PointArray cmPoints = pointArrayList.get(ii);
            IStrokeStyle strokeStyle = strokeStyles.get(ii);
            
            HandwriteStroke hStroke = HandwriteStroke.createStroke(cmPoints.getBackingStoreList(), strokeStyle);
            hStrokes.addStroke(hStroke);
        }
        return hStrokes;
    }
    
    /**
     * Picks the splitting mode: -2 when there are at most 10 characters and at least one blank, -1
     * when blanks are at least half the point-bearing characters, otherwise the widest
     * point-bearing character. For example, 8 characters with 1 blank give -2; 30 with 10 blanks
     * give -1; 30 with 5 blanks give the widest width. An empty list gives -1.
     */
    private float getStrokeMaxWidth(List<HandwriteStrokes> handwriteStrokesArray) {
        float strokeMaxWidth = -1;
        if (handwriteStrokesArray != null) {
            float zeroPointsStrokeCount = 0;
            float validPointsStrokeCount = 0;
            
            for (HandwriteStrokes strokes : handwriteStrokesArray) {
                if (isPointsCountZero(strokes)) { // PointCountZero
                    zeroPointsStrokeCount++;
                } else {
                    validPointsStrokeCount++;
                    strokeMaxWidth = Math.max(strokeMaxWidth, getStrokesOutBounds(strokes).width());
                }
            }
            
            float rate = 0.5f;
            float totalCount = validPointsStrokeCount + zeroPointsStrokeCount;
            // 全体が10以下で0点のものがある場合
            if (totalCount <= 10 && zeroPointsStrokeCount >= 1) {
                strokeMaxWidth = -2;
            } else if (zeroPointsStrokeCount >= validPointsStrokeCount * rate) { // 0点のものが有効なものの半分以上
                strokeMaxWidth = -1;
            }
        }
        return strokeMaxWidth;
    }

    /**
     * Bounding rect of every point of the group; with no points it stays inverted, running from
     * the max int value down to the min int value.
     */
    private RectF getStrokesOutBounds(HandwriteStrokes strokes) {
        float left, top, right, bottom;
        left = top = Integer.MAX_VALUE;
        right = bottom = Integer.MIN_VALUE;
        
        int countOfStroke = strokes.getCountOfStroke();
        //➡ この文字のOutBounds
        for (int ii = 0; ii < countOfStroke; ii++) {
            IHandwriteStroke stroke = strokes.getStrokeAt(ii);
            List<PointF> pointArray = stroke.getPoints();
            for (PointF pt : pointArray) {
                left = Math.min(left, pt.x);
                top = Math.min(top, pt.y);
                right = Math.max(right, pt.x);
                bottom = Math.max(bottom, pt.y);
            }
        }
        
        return new RectF(left, top, right, bottom);
    }
    
    private HandwriteStrokes correctHandwriteStrokes(HandwriteStrokes strokes, RectF preStrokesBounds, float yTop, float yBase, List<Byte> segmentAttrs) {
        // 各文字のパラグラフ幅を補正  (x - x0)
        float xAmount = -preStrokesBounds.width();
        
        // Copies every stroke with its style and shifts only x by the width of the bounds passed
        // in, leaving y and the original group unchanged.
        HandwriteStrokes newStrokes = new HandwriteStrokes(yTop, yBase);
        
        for (int ii = 0; ii < strokes.getCountOfStroke(); ii++) {
            IHandwriteStroke stroke = strokes.getStrokeAt(ii);
            List<PointF> pointArray = stroke.getPoints();
            
            IStrokeStyle strokeStyle = stroke.getStyle();
            
            List<PointF> newPoints = new ArrayList<PointF>();
            for (PointF pt1 : pointArray) {
                PointF pt2 = new PointF(pt1.x + xAmount, pt1.y);
                newPoints.add(pt2);
            }
            HandwriteStroke newStroke = HandwriteStroke.createStroke(newPoints, strokeStyle);
            newStrokes.addStroke(newStroke);
        }
        
        return newStrokes;
    }
    
    /**
     * Converts a pen style into a stroke style sized for the new text, or returns null when styles
     * are not reflected or no pen style is given.
     */
    private IStrokeStyle getStrokeStyle(NtPenStyle penStyle, float reflectFontSize) {
        
        // Returning null here makes every converted stroke use the renderer's default style.
        if (!_reflectStrokeStyle) {
            return null;
        }
        
        IStrokeStyle strokeStyle = null;
        if (penStyle != null) {
            StrokePenType penType = StrokePenType.STANDARD;
            if ("calligraphy".equals(penStyle.type)) {
                penType = StrokePenType.CALLIGRAPHY;
            }
            // An alpha of -1 means unset and is treated as fully opaque.
            float lineAlpha = -1;
            if (-1 != penStyle.lineAlpha) {
                lineAlpha = penStyle.lineAlpha;
            }
            if (-1 == lineAlpha) {
                lineAlpha = 1.0f;
            }
            int lineColor = ColorUtils.colorWithAlphaByFloat(penStyle.getLineColor(), lineAlpha);
            
            //**** Ink
            IStrokeInk ink = null;
            // Gradation and two-colour inks use the first two ink colours; with fewer than two
            // colours, or for any other ink type, no ink is set.
            if (penStyle.inkType != null) {
                if ("gradation".equals(penStyle.inkType)) {
                    if (penStyle.getInkColors().size() >= 2) {
                        int firstColor = penStyle.getInkColors().get(0);
                        int lastColor = penStyle.getInkColors().get(1);
                        ink = StrokeInk.strokeInkGradation(firstColor, lastColor);
                    }
                } else if ("2colors".equals(penStyle.inkType)) {
                    if (penStyle.getInkColors().size() >= 2) {
                        int firstColor = penStyle.getInkColors().get(0);
                        int lastColor = penStyle.getInkColors().get(1);
                        ink = StrokeInk.strokeInkCubic2Surface(firstColor, lastColor);
                    }
                }
            }
            // An unset width falls back to 0.6.
            float lineWidth = 0.6f;
            if (-1 != penStyle.lineWidth) {
                lineWidth = penStyle.lineWidth;
            }
            // Width is scaled by 12 over the font size, so thicker text does not get thicker
            // lines: width 0.6 at font size 24 becomes 0.3. A size of 12 or 0 leaves the width
            // unchanged.
            if (MAZEC_LEFTMARGIN != reflectFontSize && 0 != reflectFontSize) {
                lineWidth = lineWidth * (MAZEC_LEFTMARGIN / reflectFontSize);
            }
            
            // Calligraphy uses an angle of 45 and a rate of 0.2 unless the pen style sets them.
            if (StrokePenType.CALLIGRAPHY == penType) {
                float penAngle = -1;
                if (-1 != penStyle.penAngle) {
                    penAngle = penStyle.penAngle;
                }
                if (-1 == penAngle) penAngle = 45.0f;
                float penRate = -1;
                if (-1 != penStyle.penRate) {
                    penRate = penStyle.penRate;
                }
                if (-1 == penRate) penRate = 0.2f;
                strokeStyle = StrokeStyle.calligraphyStyle(CalligraphyPaintType.DEFAULT, penAngle, penRate, lineColor, lineWidth, ink);
            } else {
                strokeStyle = StrokeStyle.standartStyle(lineColor, lineWidth, ink);
            }
        }
        
        return strokeStyle;
    }
    
    /**
     * True when no stroke in the group has a point, which includes a group with no strokes at all.
     */
    private boolean isPointsCountZero(HandwriteStrokes strokes) {
        for (int ii = 0; ii < strokes.getCountOfStroke(); ii++) {
            IHandwriteStroke stroke = strokes.getStrokeAt(ii);
            int count = stroke.getCountOfPoints();
            if (count > 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The text colour is the line colour made opaque; for gradation or two-colour inks with two or
     * more colours it is the first ink colour as stored, alpha included.
     */
    private Integer getTextColorFromStrokeStyle(IStrokeStyle style) {
        if (!_reflectStrokeStyle) {
            return null;
        }
        
        Integer textColor = null;
        if (style != null) {
            textColor = ColorUtils.colorWithAlpha(style.getLineColor(), 255);
            if (style.getInk() != null)
            {
                if (StrokeInkType.GRADIATION == style.getInk().getType()) {
                    if (style.getInk().getCountOfColor() >= 2) {
                        textColor = style.getInk().getColorAt(0);
                    }
                } else if (StrokeInkType.CUBIC2SURFACE == style.getInk().getType()) {
                    if (style.getInk().getCountOfColor() >= 2) {
                        textColor = style.getInk().getColorAt(0);
                    }
                }
            }
        }
        return textColor;
    }
    
    /**
     * A colour attribute is added only for a non-null colour, so runs in the default colour carry
     * no attribute.
     */
    private StringWithStrokes createStringWs(String string, Integer textColor, List<IHandwriteStrokes> strokes) {
        StringWithStrokes insert = new StringWithStrokes(string, null, strokes, null);
        
        if (textColor != null) {
            MutableStringAttributes attr = new MutableStringAttributes();
            ColorComponent compoFontC = new ColorComponent(textColor);
            attr.setColor(compoFontC);
            insert.fillAttributesForString(attr);
        }
        return insert;
    }
    
    /**
     * Never returns null, so callers can measure and insert the result directly.
     */
    private String recognizeStrokes(List<PointArray> cmPointsArray, List<IStrokeStyle> strokeStyles, int start, int length, float yTop, float yBase) {
        //➡ Mazec 文字認識
        HandwriteStrokes hStrokes = createHandwriteStrokes(cmPointsArray, strokeStyles, start, length, yTop, yBase);
        String subText = recognizeHandwriteStrokes(hStrokes);
        
        return (subText != null ? subText : "");
    }
    
    /**
     * A null from the input view is logged and replaced by an empty string, so the run still keeps
     * its strokes.
     */
    private String recognizeHandwriteStrokes(HandwriteStrokes hStrokes) {
        InputViewForTLE inputView = getInputViewForTLE();
        
        String recognizedText = inputView.convertStrokes(hStrokes);
        if (recognizedText == null) {
            CmLog.error("InputViewForLTE.convertStrokes() return null");
            recognizedText = "";
        }
        return recognizedText;
    }
    
    /**
     * Replaces the source strokes with the models in one edit: it gathers stroke info, notifies
     * the object listener of stroke-to-paragraph transfers, converts, matches paragraphs, then
     * wraps the undo group in a convert-text undo entry.
     */
    private void insertTextUnit(List<IModel> textModels, List<String> removeStrokeIds) {
        _createdModelCount = textModels.size();
        if (_createdModelCount > 0) {
            NtNoteController currentNote = NtEditorWindowController.getInstance().getMainSheet();
            NtUnitController uc = currentNote.getCurrentRootUnitController();
            if (uc instanceof DrUnUnitController) {
                DrUnUnitController drucUnitController = (DrUnUnitController)uc;
                List<NtStrokeInfo> strokeInformations = new ArrayList<NtStrokeInfo>();
                
                // Ids with no registered info are skipped, so only strokes known to this run are
                // removed.
                for (String strokeId : removeStrokeIds) {
                    TextLineAnalysInfo analysInfos = _analysStrokeInfos.get(strokeId);
                    if (analysInfos != null) {
                        strokeInformations.add(analysInfos.strokeInfo);
                    }
                }
                
                // Listener notifications happen only when paragraph info was recorded and the
                // controller has an object listener.
                Map<String, List<Object>> dummyObjectInfos = null;
                CtObjectListener ctListener = uc.getObjectListener();
                List<Object> convertModels = new ArrayList<Object>();
                
                // For each model, each frame's stroke ids select the matching selected strokes,
                // and each one is moved onto a placeholder save object under one shared root, one
                // list per frame; these lists are later matched to the new paragraphs.
                if(_convertStrokeParagraphInfo != null && ctListener != null) {
                    String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                    UnTaggableSaveObject dummyRootObject = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_UNIT, dummyID, null, null);
                    for(IModel m : textModels) {
                        String key = m.getPropertyAsString("unitId");
                        convertModels.add(m);
                        List<Object> dummyForParagraphs = new ArrayList<Object>();
                        List<Object> strokeIdsForParagraphs = _convertStrokeParagraphInfo.get(key);
                        if(strokeIdsForParagraphs != null) {
                            for(Object o : strokeIdsForParagraphs) {
                                final List<String> strokeIdsForParagraph = (List<String>)o;
                                // Only objects of the stroke type whose id, turned back into a
                                // stroke id string, is in this frame's list are selected.
                                List<CtTaggableObject> selectedTaggableObjects = drucUnitController.getSelectedTaggableObjects(new CtTaggedObjectFilter() {
                                    @Override
                                    public boolean select(CtObject objectType, String pageId, String objectIdStr) {
                                        if(objectType == CtObject.CT_OBJECT_STROKE) {
                                            DrUtId objectId = DrUnTaggableObject.idFromObjectId(objectIdStr);
                                            String strokeId = DrUtIdGenerator.stringFromId(objectId);
                                            if(strokeIdsForParagraph.contains(strokeId)) {
                                                return true;
                                            }
                                        }
                                        return false;
                                    }
                                });
                                List<CtTaggableObject> dummyForParagraph = new ArrayList<CtTaggableObject>();
                                if(selectedTaggableObjects != null) {
                                    for(CtTaggableObject to : selectedTaggableObjects) {
                                        // The placeholder keeps the stroke object's id, so the
                                        // transfer notification links the stroke to it.
                                        UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_UNIT, to.getObjectId(), dummyRootObject, dummyRootObject);
                                        dummyForParagraph.add(paragraphSaveObject);
                                        ctListener.notifyObjectTransferred(to, paragraphSaveObject);
                                    }
                                }
                                dummyForParagraphs.add(dummyForParagraph);
                            }
                        }
                        if(dummyObjectInfos == null) {
                            dummyObjectInfos = new HashMap<String, List<Object>>();
                        }
                        dummyObjectInfos.put(key, dummyForParagraphs);
                    }
                }
                
                NtPageController pageController = uc.getPageController();
                // beginEdit opens the edit whose undo group is detached after the conversion.
                EditContext editContext = pageController.beginEdit(null);
                // The conversion runs inside the edit, so its changes all land in one undo group.
                drucUnitController.convertStrokeToTextWithModels(textModels, strokeInformations, -1, Arrays.asList(-1));

                // The new paragraphs of each text unit are paired in order with the placeholder
                // lists; lists left over after the paragraphs run out are reported as removed.
                if(dummyObjectInfos != null) {
                    for(IModel m : textModels) {
                        String key = m.getPropertyAsString("unitId");
                        List<Object> dummyForParagraphs = dummyObjectInfos.get(key);
                        List<CtTaggableObject> textUnitParagraphs = new ArrayList<CtTaggableObject>();
                        UnTextUnit textUnit = null;
                        DfController controller = uc.getControllerOf(m);
                        if(controller instanceof UnTextUnit) {
                            textUnit = (UnTextUnit)controller;
                        }
                        if(textUnit != null) {
                            textUnit.collectAllParagraphInfos(textUnitParagraphs, false);
                        }
                        // Pairing stops when the placeholders run out, so extra paragraphs get no
                        // unification.
                        for(CtTaggableObject to : textUnitParagraphs) {
                            if (!(dummyForParagraphs.size() > 0)) break;
                            List<CtTaggableObject> from = (List<CtTaggableObject>)dummyForParagraphs.get(0);
                            ctListener.notifyObjectUnificated(from, to);
                            dummyForParagraphs.remove(0);
                        }
                        // Leftovers arise when a model ends up with fewer paragraphs than frames.
                        if(dummyForParagraphs.size() > 0) {
                            for(Object o : dummyForParagraphs) {
                                List<CtTaggableObject> dummyForParagraph = (List<CtTaggableObject>)o;
                                ctListener.notifyObjectsRemoving(dummyForParagraph);
                            }
                        }
                        dummyObjectInfos.remove(key);
                    }
                    // Keys still present belong to models whose entries were not consumed above,
                    // and their placeholders are reported as removed too.
                    if(dummyObjectInfos.size() > 0) {
                        for(String key : dummyObjectInfos.keySet()) {
                            List<Object> dummyForParagraphs = dummyObjectInfos.get(key);
                            for(Object o : dummyForParagraphs) {
                                List<CtTaggableObject> dummyForParagraph = (List<CtTaggableObject>)o;
                                ctListener.notifyObjectsRemoving(dummyForParagraph);
                            }
                        }
                    }
                    dummyObjectInfos.clear();
                }
                
                // The detached group is stored under "m" and the created models under "t", which
                // performPageTextUnitConvertTextUndoOrRedo reads back.
                IModel convertTextUndoGroup = editContext.detachUndo();
                if (convertTextUndoGroup != null) {
                    IModel convertTextUndo = NtControllerUndoPerformer.makeNewUndoModelForController(pageController, "page.textunit.converttext.undo", 1);
                    convertTextUndo.setProperty("m", convertTextUndoGroup);
                    convertTextUndo.setProperty("t", convertModels);
                    editContext.addUndo(convertTextUndo, true);
                }
                // endEdit closes the edit even when there was no undo group to wrap.
                pageController.endEdit(editContext);
            }else{
                CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
            }
        }
    }

    /**
     * Sets the earliest author of the given strokes on the paragraph style, if there is one; a
     * null id list leaves the paragraph untouched.
     */
    private void addMostOldAuthorInfoFromStrokeIds(StringWithStrokes insert, List<String> strokeIds) {
        NtAuthorInfo authorInfo = getMostOldAuthorInfo(strokeIds);
        if(authorInfo != null) {
            MutableParagraphStyle paragraphStyle = insert.getParagraphStyle();
            if(paragraphStyle != null) {
                paragraphStyle.setAuthorInfo(authorInfo);
            }
        }
    }
    
    /**
     * Returns a new NtAuthorInfo copied from the stroke with the smallest action time, holding
     * only the user id, room id and action time; on equal times the first stroke wins. Returns
     * null when no stroke has author info.
     */
    private NtAuthorInfo getMostOldAuthorInfo(List<String> strokeIds) {
        NtAuthorInfo mostOldAuthorInfo = null;
        if (strokeIds != null) {
            for (String strokeId : strokeIds) {
                NtStrokeInfo strokeInfo = getStrokeInfo(strokeId);
                if(strokeInfo != null) {
                    if(strokeInfo.authorInfo != null) {
                        // The strict greater-than keeps the earlier stroke on a tie.
                        if(mostOldAuthorInfo == null || mostOldAuthorInfo.getActionTimeInUnixTimestamp() > strokeInfo.authorInfo.getActionTimeInUnixTimestamp()) {
                            mostOldAuthorInfo = strokeInfo.authorInfo;
                        }
                    }
                }
            }
            // Building a new object keeps the stroke's own author info unchanged.
            if(mostOldAuthorInfo != null) {
                NtAuthorInfo authorInfo = new NtAuthorInfo();
                authorInfo.setUserId(mostOldAuthorInfo.getUserId());
                authorInfo.setRoomId(mostOldAuthorInfo.getRoomId());
                authorInfo.setActionTime(mostOldAuthorInfo.getActionTime());
                return authorInfo;
            }
        }
        return null;
    }

    /**
     * Undo or redo of a conversion. On undo with a listener present, the paragraphs and text units
     * are reported as removed before the stored group is undone. Every other case, including redo,
     * calls the undo performer directly, so it runs exactly once.
     */
    public static void performPageTextUnitConvertTextUndoOrRedo(boolean isUndo, IModel model) {
        IModel convertTextUndo = model.getPropertyAsModel("m");
        if(convertTextUndo != null) {
            boolean callPerformer = false;
            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            NtNoteController noteController = editorViewController.getMainSheet();
            NtUnitController rootController = noteController.getCurrentRootUnitController();
            if(rootController != null) {
                CtObjectListener ctListener = rootController.getObjectListener();
                if(ctListener != null) {
                    // Only undo sends removal notifications; the models are read from "t", where
                    // insertTextUnit stored them.
                    if(isUndo) {
                        List<Object> toTextModels = (List<Object>)model.getPropertyAsList("t");
                        for(Object o : toTextModels) {
                            IModel textModel = null;
                            if (o instanceof IModel) {
                                textModel = (IModel) o;
                            }
                            if(textModel != null) {
                                UnTextUnit textUnit = null;
                                DfController controller = rootController.getControllerOf(textModel);
                                if(controller instanceof UnTextUnit) {
                                    textUnit = (UnTextUnit)controller;
                                }
                                if(textUnit != null) {
                                    List<CtTaggableObject> paragraphInfos = new ArrayList<CtTaggableObject>();
                                    textUnit.collectAllParagraphInfos(paragraphInfos, true);
                                    ctListener.notifyObjectsRemoving(paragraphInfos);
                                    ctListener.notifyObjectRemoving(textUnit);
                                }
                            }
                        }
                        convertTextUndo.getModelManager().callUndoPerformer(convertTextUndo, isUndo);
                        callPerformer = true;
                    }
                }
            }
            // Covers redo and any case without a root controller or listener.
            if(!callPerformer) {
                convertTextUndo.getModelManager().callUndoPerformer(convertTextUndo, isUndo);
            }
        }
    }
}
