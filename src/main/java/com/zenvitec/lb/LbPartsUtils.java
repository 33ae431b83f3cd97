/*
 * Moves models into and out of part files by way of a scratch model manager. Export builds a part
 * model whose first child is a root model that holds the copied models in its "models" property.
 * It saves this to state data and converts it to a zipped XML part file. Import converts a part
 * file back into a scratch manager, reads that same first child and property, and copies the
 * models, their attachments and fresh identifiers into a target manager. Both directions use the
 * same fixed scratch path in the temporary data directory, deleting it before and after use, and
 * hand the scratch manager to a callback while it is still open.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtPasteDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LbPartsUtils {

    /**
     * The prefix and suffix also name the unique temp file that receives the exported part.
     * File.createTempFile adds generated characters between them, so that file never has the fixed
     * scratch name.
     */
    private final static String DEFAULT_FILENAME_PREFIX = "__p_exchange";
    private final static String DEFAULT_FILENAME_SUFFIX = ".state";
    private final static String DEFAULT_FILENAME = DEFAULT_FILENAME_PREFIX + DEFAULT_FILENAME_SUFFIX;
    /**
     * This property on the export root model lists the copied models. ModelImportProcImpl reads
     * the same name when no collector is given.
     */
    private final static String MMJNT_MODELPROP_PDUTIL_OWNER_MODELS = "models";
    /**
     * This property name is skipped when models are copied out, so it is not carried into the part
     * file.
     */
    private final static String MMJNT_MODELPROP_EDITSTATUS = "?editstatus";

    //------------------------------------------------------------------------------------------------------------------

    /** パーツファイルをライブラリのマイアイテムとして登録する。*/
    public static void
    registPart (File file) {
        // Hands the file straight to the library item manager singleton; nothing in this method
        // inspects it.
        LbLibraryItemManager.getInstance ().registerLibraryMyItemFromFile (file);
    }

    /** パーツファイルをエクスポートする。
     * 
     * @param options エクスポートのオプション
     * @param exportProc モデルのエクスポート処理
     * @return エクスポートしたファイル
     */
    public static File
    exportPartFile (Map<String, Object> options, ModelUtils.IModelExportProc exportProc) {

        File tmpFolder = CmUtils.getTemporaryDataDirectory ();
        File tmpFile = new File (tmpFolder, DEFAULT_FILENAME);
        CmUtils.deleteDirOrFile (tmpFile); // 事前に一時ファイルを削除しておく。
        try {
            // If the factory returns null, the callback never runs and the method falls through to
            // return null.
            IModelManager outModelManager = ModelManagerFactory.newModelManager (tmpFile, null);
            if (outModelManager != null) {
                try {
                    // The callback fills the scratch manager. It has to finish before the state
                    // save below, which stores what the callback left.
                    exportProc.doExport (outModelManager);
                    // スナップショットを直接stateファイルに保存
                    ModelManagerSaveContext context = new ModelManagerSaveContext ();
                    context.setCramped (true);
                    outModelManager.ensureSavedToStateData (context);
                    // stateに保存したデータをパーツファイルにコンバートする
                    File file;
                    try {
                        // The converted output goes to a separate, uniquely named file. tmpFile is
                        // deleted in the outer finally, while this file is returned to the caller.
                        file = File.createTempFile (DEFAULT_FILENAME_PREFIX, DEFAULT_FILENAME_SUFFIX, tmpFolder);
                        CvResult.Export result = CvZippedXMLConvertUtils.exportModelManager (outModelManager, file, CvZippedXMLKind.Part, options, null, null);
                        // Any result other than Success makes the method return null.
                        if (result == CvResult.Export.Success) {
                            CmLog.verbose ("successed to export part file at %s", file.toString ());
                        } else {
                            CmLog.warn ("failed to export part file at error : %s", result.toString ());
                            return null;
                        }
                    } catch (IOException e) {
                        CmLog.error (e);
                        return null;
                    }
                    return file;
                } finally {
                    if (outModelManager != null) {
                        outModelManager.close ();
                    }
                }
            }
        } finally {
            CmUtils.deleteDirOrFile (tmpFile);
        }
        return null;
    }

    /** モデルからパーツファイルをエクスポートする。添付データもコピーする。
     * 
     * @param options エクスポートのオプション
     * @param childModels コピーするモデル
     * @param rootModelCreator 子モデルの親になるルートモデルを作成するオブジェクト
     * @return エクスポートしたファイル
     */
    public static File
    exportPartFileFormModelsAsync (Map<String, Object> options, final List<IModel> childModels, final NtPasteDataUtil.IRootModelCreator rootModelCreator) {

        // Returns whatever exportPartFile returns: the part file, or null when the scratch manager
        // or the conversion fails.
        return exportPartFile (options, new ModelUtils.IModelExportProc () {
            @Override
            public void
            doExport (IModelManager outModelManager) {
                // 属性データを作成
                IModel outPart = makePartModel (outModelManager);
                // 子モデルの親になるルートモデルを作る。
                IModel outRoot = rootModelCreator.create (outModelManager);
                // The part model becomes the manager's root and the creator's model becomes its
                // child. Import later reads that child through getFirstChild, so outRoot has to
                // stay the first child of outPart.
                outModelManager.replaceRootModel (outPart);
                outPart.add (outRoot);
                // With an empty list, the file still holds the part and root models, but no models
                // property is set.
                if (childModels.size () > 0) {
                    IModel inModel = childModels.get (0);
                    // The import context is built from the first model's manager, so every model
                    // in childModels is assumed to come from that one manager.
                    ModelManagerImportContext importContext = new ModelManagerImportContext (inModel.getModelManager (), outModelManager);
                    importContext.setIgnorePropNames (new ArrayList<String> () {
                        {
                            // 編集状態のプロパティは引き継がない。
                            this.add (MMJNT_MODELPROP_EDITSTATUS);
                        }
                    });
                    // importModels returns copies in the output manager. These copies, not the
                    // originals, are stored on outRoot and passed to replaceTicket.
                    List<IModel> outModels = outModelManager.importModels (childModels, true, importContext);
                    // outRootのmodelsプロパティにインポートしたモデルをセット
                    outRoot.setProperty (MMJNT_MODELPROP_PDUTIL_OWNER_MODELS, outModels);
                    { // 添付データをコピーする。
                        ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser ();
                        IModelVisitor visitor = NtFactoryMaps.createAttachmentsModelVisitor ();
                        // The returned map feeds replaceTicket for the copies, so this call has to
                        // run first.
                        Map<String, String> replaceMap = NtPasteDataUtil.importAttachments (outPart, childModels, importContext, traverser, visitor);
                        // コピーされたモデルの添付データのチケットを付け直す。
                        AttachmentsManager.replaceTicket (outModels, traverser, visitor, replaceMap);
                    }
                }
            }
        });
    }
    /**
     * Builds the top-level part model with version 1. A partmeta model, holding an empty title and
     * the creation time, is attached as its partMetaData property, not as a child, so outRoot can
     * be its first child.
     */
    static IModel
    makePartModel (IModelManager outModelManager) {

        // partmeta model
        IModel partMetaModel = outModelManager.newModel("partmeta");
        {
            partMetaModel.setProperty ("title", "");
            partMetaModel.setProperty ("createDate", TimeUtils.currentUnixTimestamp ()); // Unixtime
        }
        // part model
        IModel partModel = outModelManager.newModel("part");
        {
            partModel.setVersion (1);
            partModel.setProperty("partMetaData", partMetaModel);
        }
        return partModel;
    }

    /**
     * Once the scratch manager exists, the callback is called exactly once: with the filled
     * manager on Success, or with null for any other result, so it can react to the failure. If
     * the factory returns null, the callback is not called at all. The manager is closed as soon
     * as the callback returns, before the scratch file is deleted.
     */
    static void
    importPartFile (File partFile, final ModelUtils.IModelImportProc importProc) {

        File tmpFolder = CmUtils.getTemporaryDataDirectory ();
        File tmpFile = new File (tmpFolder, DEFAULT_FILENAME);
        CmUtils.deleteDirOrFile (tmpFile); // 事前に一時ファイルを削除しておく。
        try {
            IModelManager inModelManager = ModelManagerFactory.newModelManager (tmpFile, null); // 一時パーツファイルのデータ格納記憶域
            if (inModelManager != null) {
                try {
                    // partをインポートする
                    CvResult.Import result = CvZippedXMLConvertUtils.importArchivedDoc (partFile, inModelManager, CvZippedXMLKind.Part, null, null);
                    if (result == CvResult.Import.Success) {
                        CmLog.debug ("successed to import part file at {0}", partFile);
                        importProc.doImport (inModelManager);
                    } else {
                        CmLog.warn ("failed to import part file at error : {0}", result);
                        importProc.doImport (null);
                    }
                } finally {
                    if (inModelManager != null) {
                        inModelManager.close ();
                    }
                }
            }
        } finally {
            CmUtils.deleteDirOrFile (tmpFile);
        }
    }

    /**
     * Lets a caller choose which models under the imported root are copied. Returning null stops
     * the import with a warning and leaves the result null.
     */
    public static interface ICollectModels {
        List<IModel> collect (IModel inRootModel);
    }
    /** パーツファイルからモデルをインポートする。
     * 
     * @param partFile インポートするファイル
     * @param toModelManager モデルをインポートするモデルマネージャ
     * @param preCheckProc  インポート前にルートモデルをチェックするオブジェクト
     * @param collectModelsProc ルートモデルの子モデルを収集するオブジェクト
     * @return インポートしたモデルの配列
     */
    public static List<IModel>
    importModelsFromPartFile (File partFile, IModelManager toModelManager, NtPasteDataUtil.IPreChecker preCheckProc, ICollectModels collectModelsProc) {

        // importPartFile runs to completion before getResult is read. The result is null if the
        // scratch manager could not be made, the conversion failed, the collector returned null,
        // or no models were found.
        ModelImportProcImpl importProc = new ModelImportProcImpl (toModelManager, preCheckProc, collectModelsProc);
        importPartFile (partFile, importProc);
        return importProc.getResult ();
    }

    static class ModelImportProcImpl implements ModelUtils.IModelImportProc {
        /**
         * Stays null unless a non-empty list of models was imported.
         */
        List<IModel> _result = null;
        IModelManager _toModelManager;
        /**
         * Called before anything is copied: with null when the part file failed to convert,
         * otherwise with the root found under the part model.
         */
        NtPasteDataUtil.IPreChecker _preCheckProc;
        /**
         * May be null; in that case the root's models property is used instead.
         */
        ICollectModels _collectModelsProc;
        public ModelImportProcImpl (IModelManager toModelManager, NtPasteDataUtil.IPreChecker preCheckProc, ICollectModels collectModelsProc) {
            this._toModelManager = toModelManager;
            this._preCheckProc = preCheckProc;
            this._collectModelsProc = collectModelsProc;
        }

        @Override
        public void
        doImport (IModelManager inModelManager) {

            // A failed conversion still reaches the pre-checker, with null, and nothing is
            // imported.
            if (inModelManager == null) {
                _preCheckProc.preCheck (null);
            } else {
                // partをインポートする
                IModel rootPartModel = inModelManager.getRootModel (); // パーツモデル
                // The first child of the part root is the model the root creator made at export
                // time, the one that holds the models property.
                IModel inRootModel = rootPartModel.getFirstChild ();
                _preCheckProc.preCheck (inRootModel);
                List<IModel> inModels;
                // ルートモデルの子モデルを収集する。
                if  (_collectModelsProc != null) {
                    inModels = _collectModelsProc.collect (inRootModel);
                    if (inModels == null) {
                        CmLog.warn ("failed collect models at collectModelsProc");
                        return;
                    }
                } else {
                    inModels = inRootModel.getPropertyAsList (MMJNT_MODELPROP_PDUTIL_OWNER_MODELS); // ルートモデルのmodelsプロパティを取得
                }
                // A missing or empty list leaves _result null, so the caller gets null rather than
                // an empty list.
                if (inModels != null && inModels.size () > 0) {
                    final IModelManager tgtModelManager = _toModelManager;

                    ModelManagerImportContext importContext = new ModelManagerImportContext (inModelManager, _toModelManager);
                    List<IModel> outModels = tgtModelManager.importModels (inModels, true, importContext);
                    _result = outModels;

                    { // 添付データをコピーする。
                        ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser ();
                        IModelVisitor visitor = NtFactoryMaps.createAttachmentsModelVisitor ();
                        // Attachments are copied relative to the target manager's root model. The
                        // returned map lets replaceTicket update the copies in _result.
                        Map<String, String> replaceMap = NtPasteDataUtil.importAttachments (tgtModelManager.getRootModel (), inModels, importContext, traverser, visitor);
                        // コピーされたモデルの添付データのチケットを付け直す。
                        AttachmentsManager.replaceTicket (_result, traverser, visitor, replaceMap);
                    }
                    { // IDを再発行する
                        // This step works only on the copies in _result, after their tickets have
                        // been replaced; the models in the scratch manager are not touched.
                        ModelTraverser traverser = NtFactoryMaps.createIdentifierModelTraverser ();
                        IModelVisitor visitor = NtFactoryMaps.createIdentifierModelVisitor ();
                        NtPasteDataUtil.renewIdentifiers (_result, traverser, visitor, null);
                    }
                }
            }
        }
        /**
         * Returns null until doImport has imported a non-empty list.
         */
        public List<IModel>
        getResult () {
            return _result;
        }
    }

}
