package com.zenvitec.un.text;

import android.app.FragmentManager;
import android.os.Bundle;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.SelectBulletedListChar;
import com.zenvitec.ui.dialog.SelectBulletedListNumberedKind;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * テキストユニットクラスです。
 */
public class UnTextUnit extends NtUnitController
    implements
    IUnTextUnitDelegate,
    ITUInputConnectionClient,
    ITextUndoManager,
    IUndoOrRedoEventHandler,
    LongPressListener,
    ViewportListener,
    UiDialog.OnGlobalShowDismissListener,
    NtMazecImsManager.ToggleListener,
    INsDirectionHandler,
    IStringWithStrokesArrayDelegate
{

    //-------------------------------------------------------------------------------
    // member
    //-------------------------------------------------------------------------------
    // MazecAction
    private MazecAction mazecAction = null;

    // ソフトキーボード連携用のView
    private ViewForSoftInput _viewForSI;


    //-------------------------------------------------------------------------------
    //
    // スタティックメンバ
    //
    //-------------------------------------------------------------------------------

    /**
     * 改ページユニット文字単位コンバインのundo or redo処理を実行します。
     *
     * @param isUndo     trueでUndo,falseでRedo
     * @param model      undoManager.{txtuconbine}
     *
     */
    public static void performPageTextUnitCombineUndoOrRedo(boolean isUndo, IModel model) {

        //----------------------
        // model{txtuxffb}
        //  m-- append03JC0qBhW0oGuv         txtuxffb コンバインundoモデル
        //  t-- append03JC0qBhW2pHuv         txtmeid  最終結果テキストユニット
        //  f-[  short01hBNt6VTPpNQF         txtmeid  ---コンバイン前テキストユニット
        //    [  short01hBNt6VTR4kA0         ...
        //----------------------

        IModel combineUndo = model.getPropertyAsModel("m");
        if (null == combineUndo)
        {
            return;
        }

        //----------------------
        // object information
        //----------------------
        boolean callPerformer = false;

        // テキストコンバインのUndo/Redo発生直前のオブジェクト構成
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();    
        
        // The current root unit controller is the only place where models are resolved to
        // controllers; without it the method only performs the model undo.
        NtNoteController noteController = editorViewController.getMainSheet();
        NtUnitController rootController = noteController.getCurrentRootUnitController();
        if (null != rootController){
            CtObjectListener ctListener = rootController.getObjectListener();

            if (null != ctListener){
                if (isUndo) {

                    // from/toチェック用のオブジェクト構成情報
                    List<CtTaggableObject> fromParagraphInfos = (List<CtTaggableObject>)new ArrayList();        // fromテキストユニットの段落情報リスト 移動イベント用

                    //---- from textModel model (get modelTree -> model)
                    IModel fromTextModel  = model.getPropertyAsModel("t");              // fromテキストモデル
                    // Under undo the keys swap roles: "t" is the combined unit and is the event
                    // source, while "f" holds the units it splits back into.
                    List   toTextModels   = model.getPropertyAsList("f");               // toテキストモデルのリスト

                    // fromテキストモデルを保持するコントローラを取得
                    DfController fromController = rootController.getControllerOf(fromTextModel);
                    // A model that is not held by a text unit controller leaves this as null, and
                    // then no events are sent for it.
                    UnTextUnit   fromTextUnit   = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;

                    // If the combined unit cannot be resolved, no events are sent and only the
                    // fallback performer call runs.
                    if (null != fromTextUnit)
                    {
                        // fromテキストユニットの段落情報リストを取得
                        fromTextUnit.collectAllParagraphInfos(fromParagraphInfos, true);

                        // parentテキストユニット(ダミー)作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        // The dummy unit has a fresh id and no parent; it holds the paragraphs
                        // while the real units are swapped underneath by the performer.
                        UnTaggableSaveObject  fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        // Paragraph dummies keep the original object ids, so listeners can follow
                        // each paragraph through both transfer events.
                        List<CtTaggableObject> fromDummyParagraphInfos = (List<CtTaggableObject>)new ArrayList();   // fromの段落のダミー 移動イベント用
                        for(CtTaggableObject paragraph : fromParagraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);

                            // ダミーのリストに追加
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                        }

                        // to parent parentテキストユニット移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落をダミーへmoveする
                        for(CtTaggableObject taggableObject : fromDummyParagraphInfos)
                        {
                            // Each source paragraph is paired with its dummy by position; if there
                            // are more dummies than sources, the loop stops once the sources run
                            // out.
                            if (0 >= fromParagraphInfos.size()) break;

                            // Always take the head of the list and remove it afterwards, so the
                            // source and dummy lists stay aligned by index.
                            CtTaggableObject fromTaggableObject = fromParagraphInfos.get(0);


                            // 移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(fromTaggableObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromParagraphInfos.remove(0);
                        }

                        // fromの残りを削除
                        if(0 < fromParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromParagraphInfos);                        

                        // undo
                        combineUndo.getModelManager().callUndoPerformer(combineUndo, isUndo);
                        // This is set right after the performer runs, so the fallback call at the
                        // end of the method is skipped and the undo is never performed twice.
                        callPerformer = true;

                        //----------------------
                        // 段落リストを取得
                        //----------------------
                        List<CtTaggableObject> toParagraphInfos   = (List<CtTaggableObject>)new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用
                        // Only units resolved to text units are gathered, so the divide event
                        // lists only controllers that really exist.
                        List<CtTaggableObject> toTextUnits = (List<CtTaggableObject>)new ArrayList();   // toテキストユニットのリスト

                        //---- to textModels models & get modelTree -> model to paragraphs　&　blank
                        for(Object textModelObject : toTextModels)
                        {
                            UnTextUnit toTextUnit = null;

                            // Under undo the list entries must be TextModel instances; in every
                            // other branch an IModel is enough.
                            if(textModelObject instanceof TextModel) {

                                // 各toモデルを保持するコントローラを取得
                                DfController toController = rootController.getControllerOf((TextModel)textModelObject);
                                toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;
                            }

                            if(null != toTextUnit){

                                // toテキストユニットのリスト
                                toTextUnits.add(toTextUnit);

                                // to段落情報リストを取得
                                toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);
                            }
                        }

                        // parentテキストユニット(ダミー)から分割イベント発行
                        ctListener.notifyObjectDivided(fromDummyUnit, toTextUnits);

                        // ダミーの段落をtoの各段落へmoveする
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromのリストが全部無くなったら終わり
                            if(0 >= fromDummyParagraphInfos.size()) break;

                            // 移動イベント発行(paragraphのダミー -> paragraph )
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);
                            // Dummy paragraphs are handed to the resulting paragraphs in order, so
                            // paragraph N of the combined unit maps to paragraph N across the
                            // separated units; any extra target paragraphs get no move event.
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }


                        // fromの残りを削除
                        if(0 < fromDummyParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);                       

                    }
                }
                else {
                    //---- from textModels models(get modelTree -> model) 
                    List<Object> fromTextModels = model.getPropertyAsList("f");       // fromの各テキストモデルのリスト
                    
                    //---- to textModel model (get modelTree -> model)
                    IModel toTextModel = model.getPropertyAsModel("t");         // toテキストモデル

                    // イベント用の作業領域
                    List<UnTextUnit> fromTextUnits = new ArrayList();
                    
                    // fromの各テキストモデルをモデルを保持するコントローラを取得
                    for(Object textModelObject : fromTextModels)
                    {
                        UnTextUnit fromTextUnit = null;

                        // Under redo, "f" lists the separate units that get merged and "t" is the
                        // combined result.
                        if(textModelObject instanceof IModel) {

                            // 各fromモデルを保持するコントローラを取得
                            DfController fromController = rootController.getControllerOf((IModel)textModelObject);
                            fromTextUnit = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;
                        }

                        if(null != fromTextUnit){

                            // fromテキストユニットのリスト
                            fromTextUnits.add(fromTextUnit);
                        }
                    }


                    //----------------------
                    // fromにmove イベント発行
                    //----------------------
                    // イベント用の作業領域
                    List<CtTaggableObject> fromDummyUnits = new ArrayList();
                    // Paragraph dummies from every source unit are collected into one list in unit
                    // order, so the final transfer maps them onto the merged unit's paragraphs in
                    // that same order.
                    List<CtTaggableObject> fromDummyParagraphInfos = new ArrayList();
                    
                    // fromの各textUnitに対して
                    for(UnTextUnit fromTextUnit : fromTextUnits)
                    {
                        // parentテキストユニットのダミー作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        // Each source unit gets its own dummy unit, and together these dummies
                        // form the source list of the merge event.
                        UnTaggableSaveObject  fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        fromDummyUnits.add(fromDummyUnit);
                        
                        // 「move」移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落情報のリストを取得
                        List<CtTaggableObject> paragraphInfos = new ArrayList();                        
                        // Paragraphs are collected before the performer runs, so they describe the
                        // layout before the merge.
                        fromTextUnit.collectAllParagraphInfos(paragraphInfos, true);
                        
                        // 各paragraghをmove
                        for (CtTaggableObject paragraph : paragraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);
                            // Unlike the undo path, each paragraph is moved to its dummy as soon
                            // as the dummy is created.
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                            
                            // 「move」移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(paragraph, paragraphSaveObject);
                        }
                    }

                    // redo
                    combineUndo.getModelManager().callUndoPerformer(combineUndo, isUndo);
                    // Redo runs only after all transfer events to the dummies have been sent, so
                    // listeners see the old objects leave before the new layout exists.
                    callPerformer = true;

                    //----------------------
                    // to 段落リストを取得
                    //----------------------
                    List<CtTaggableObject> toParagraphInfos = new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用

                    //---- to textModel -> textUnit
                    DfController toController = rootController.getControllerOf(toTextModel);
                    // The merged unit is looked up after the performer, because only then does its
                    // model hold the combined paragraphs.
                    UnTextUnit   toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;

                    // If the merged unit cannot be resolved, the dummies from this pass get no
                    // merge or remove event, but the performer has already run.
                    if (null != toTextUnit)
                    {
                        // 段落のリストを取得
                        toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);

                        // mergeイベントの発行(copy to)
                        ctListener.notifyObjectUnificated(fromDummyUnits, toTextUnit);


                        // toのすべての段落に対して
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromリストが空になったら抜ける
                            if( 0 >= fromDummyParagraphInfos.size() ) {
                                // Once every dummy has been matched, any remaining target
                                // paragraphs get no move event.
                                break;
                            }

                            // 先頭のものを移動
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);

                            // 移動イベント発行(paragraphのダミー -> paragraph)
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }

                        // 削除の発行
                        if(0 < fromDummyParagraphInfos.size()) {
                            // Dummies with no matching target paragraph are reported as removed,
                            // so no object is left without an owner.
                            ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);
                        }
                    }
                }
            }
        }

        // コールバックの呼び出しが無かったら呼ぶ。
        if (!callPerformer){
            // This runs only when no branch reached the performer, for example when there is no
            // root controller, no listener, or the source unit cannot be resolved, so the undo or
            // redo still reaches the model without any move events.
            combineUndo.getModelManager().callUndoPerformer(combineUndo, isUndo);
        }
    }
   
    /**
     * 改ページユニット文字単位セパレートのundo or redo処理を実行します。
     *
     * @param isUndo     trueでUndo,falseでRedo
     * @param model    undoManager.{txtuseprate}
     *
     */
    public static void performPageTextUnitSeparateUndoOrRedo(boolean isUndo, IModel model) {
        //----------------------
        // model
        //----------------------
        //  m-[ append03JC0qBijIuo10_MM10_JC001 seprate undo model
        //  t-[ short01hBNt6VTTykK0 first seprate textunit
        //    -- short01hBNt6VTUmlf0 secound seprate text unit
        //  i-- 9 inde
        //  f-- append03JC0qBikIvo03 origin textUnit

        IModel separateUndo = model.getPropertyAsModel("m");
        // Key layout: "m" is the undo model, "t" is the list of separated units, "i" is the start
        // line index, and "f" is the original unit.
        if (null == separateUndo)
        {
            return;
        }

        //----------------------
        // object information
        //----------------------
        boolean callPerformer = false;

        // テキストセパレートのUndo/Redo発生直前のオブジェクト構成
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        
        NtNoteController noteController = editorViewController.getMainSheet();
        NtUnitController rootController = noteController.getCurrentRootUnitController();
        if (null != rootController){

            CtObjectListener ctListener = rootController.getObjectListener();

            if (null != ctListener){

                if (isUndo) {

                    //----------------------
                    // fromの段落リストを取得
                    //----------------------

                    //---- from textModels models(get textModel -> modelTree) 
                    List<Object> fromTextModels = model.getPropertyAsList("t");       // fromの各テキストモデルのリスト
                    
                    //---- to textModel model (get textModel -> modelTree)
                    // to textModel -> textUnit 
                    IModel toTextModel = model.getPropertyAsModel("f");       // toテキストモデル
                    
                    // -1 means no index was stored, and then no separator paragraph is inserted or
                    // removed.
                    int startLineIndex = model.getPropertyAsInt("i", -1);   // 開始ライン

                    // イベント用の作業領域
                    List<UnTextUnit> fromTextUnits = (List<UnTextUnit>) new ArrayList();
                    
                    // fromの各テキストモデルをモデルを保持するコントローラを取得
                    for(Object textModelObject : fromTextModels)
                    {
                        UnTextUnit fromTextUnit = null;
                        if(textModelObject instanceof IModel) {

                            // 各fromモデルを保持するコントローラを取得
                            DfController fromController = rootController.getControllerOf((IModel)textModelObject);
                            fromTextUnit = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;
                        }

                        if(null != fromTextUnit){

                            // fromテキストユニットのリスト
                            fromTextUnits.add(fromTextUnit);
                        }
                    }


                    //----------------------
                    // fromにmove イベント発行
                    //----------------------
                    // イベント用の作業領域
                    List<CtTaggableObject> fromDummyUnits = (List<CtTaggableObject>) new ArrayList();
                    List<CtTaggableObject> fromDummyParagraphInfos = (List<CtTaggableObject>) new ArrayList();
                    
                    // fromの各textUnitに対して
                    for(UnTextUnit fromTextUnit : fromTextUnits)
                    {
                        // parentテキストユニットのダミー作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        UnTaggableSaveObject  fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        fromDummyUnits.add(fromDummyUnit);
                        
                        // 「move」移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落情報のリストを取得
                        List<CtTaggableObject> paragraphInfos = new ArrayList();                        
                        fromTextUnit.collectAllParagraphInfos(paragraphInfos, true);
                        
                        // 各paragraghをmove
                        for (CtTaggableObject paragraph : paragraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                            
                            // 「move」移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(paragraph, paragraphSaveObject);
                        }
                    }

                    //----------------------
                    // 改行コードになる段落を削除
                    //----------------------
                    CtTaggableObject removeObject;
                    // The paragraph just after the start line, at index i+1, is the one that stood
                    // for the line break between the separated units. For example, with i=2 the
                    // dummy at index 3 is dropped before merging.
                    if (-1 != startLineIndex && startLineIndex+1 < fromDummyParagraphInfos.size())
                    {
                        // This check keeps i+1 inside the list, so an index at or past the end
                        // removes nothing.
                        removeObject = fromDummyParagraphInfos.get(startLineIndex+1);
                        fromDummyParagraphInfos.remove(startLineIndex+1);
                        // The removal is announced before the performer runs, while the dummy
                        // still exists in the event list.
                        ctListener.notifyObjectRemoving(removeObject);
                    }

                    // separate
                    separateUndo.getModelManager().callUndoPerformer(separateUndo, isUndo);
                    callPerformer = true;

                    //----------------------
                    // to 段落リストを取得
                    //----------------------
                    List<CtTaggableObject> toParagraphInfos = (List<CtTaggableObject>) new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用

                    //---- to textModel -> textUnit
                    DfController toController = rootController.getControllerOf(toTextModel);
                    // The original unit is looked up only after the performer has restored it.
                    UnTextUnit   toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;

                    if (null != toTextUnit)
                    {
                        // 段落のリストを取得
                        toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);

                        // mergeイベントの発行(copy to)
                        ctListener.notifyObjectUnificated(fromDummyUnits, toTextUnit);


                        // toのすべての段落に対して
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromリストが空になったら抜ける
                            if( 0 >= fromDummyParagraphInfos.size() ) {
                                break;
                            }

                            // 先頭のものを移動
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);

                            // 移動イベント発行(paragraphのダミー -> paragraph)
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }

                        // 削除の発行
                        if(0 < fromDummyParagraphInfos.size()) {
                            // Dummies that are not matched to a paragraph of the restored unit are
                            // reported as removed.
                            ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);
                        }
                    }
                }
                else {

                    //----------------------
                    // Fromの段落リストを取得
                    //----------------------
                    List<CtTaggableObject> fromParagraphInfos = (List<CtTaggableObject>) new ArrayList();        // fromテキストユニットの段落情報リスト 移動イベント用
                    
                    //---- from textModels model
                    // from textModel -> textUnit 
                    IModel fromTextModel = model.getPropertyAsModel("f");       // fromテキストモデル
                    // Redo of a separate mirrors the undo of a combine: the single unit "f" is
                    // split into the units listed in "t".
                    List   toTextModels  = model.getPropertyAsList("t");       // toの各テキストモデルのリスト
                    
                    // 開始ライン
                    int startLineIndex = model.getPropertyAsInt("i", -1);   // 開始ライン
                    
                    // fromテキストモデルを保持するコントローラを取得
                    DfController fromController = rootController.getControllerOf(fromTextModel);
                    // If the original unit cannot be resolved, the method skips all events and
                    // relies on the fallback performer call.
                    UnTextUnit   fromTextUnit   = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;

                    if (null != fromTextUnit)
                    {
                        // fromテキストユニットの段落情報リストを取得
                        fromTextUnit.collectAllParagraphInfos(fromParagraphInfos, true);


                        //----------------------
                        // 段落に改行コードになる段落を追加
                        //----------------------
                        // リストの最後まで
                        if (-1 != startLineIndex && startLineIndex+1 <= fromParagraphInfos.size() )
                        {
                            // A placeholder paragraph with a fresh id stands for the line break
                            // that the separate turns into a unit boundary.
                            String emptyDummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                            UnTaggableSaveObject emptyInfo = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_ELEM, emptyDummyID, null, null);
                            // This inserts after the start line, so positions line up with the
                            // target paragraphs after the split.
                            fromParagraphInfos.add(startLineIndex + 1, emptyInfo);
                        }

                        // parentテキストユニット(ダミー)作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        UnTaggableSaveObject fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        List<CtTaggableObject> fromDummyParagraphInfos = (List<CtTaggableObject>) new ArrayList<CtTaggableObject>();
                        for(CtTaggableObject paragraph : fromParagraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);

                            // ダミーのリストに追加
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                        }

                        // to parent parentテキストユニット移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落をダミーへmoveする
                        for(CtTaggableObject taggableObject : fromDummyParagraphInfos)
                        {
                            // The placeholder has no real object, yet it is still sent as a
                            // transfer source here like any other paragraph.
                            if (0 >= fromParagraphInfos.size()) break;

                            CtTaggableObject fromTaggableObject = fromParagraphInfos.get(0);


                            // 移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(fromTaggableObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromParagraphInfos.remove(0);
                        }

                        // fromの残りを削除
                        if(0 < fromParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromParagraphInfos);                        


                        //----------------------
                        // seprate command push
                        //----------------------
                        separateUndo.getModelManager().callUndoPerformer(separateUndo, isUndo);
                        // The performer runs after the original paragraphs have moved to dummies
                        // and before the new units are looked up.
                        callPerformer = true;

                        //----------------------
                        // to 段落リストを取得
                        //----------------------
                        List<CtTaggableObject> toParagraphInfos = (List<CtTaggableObject>) new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用
                        List<CtTaggableObject> toTextUnits      = (List<CtTaggableObject>) new ArrayList();   // toテキストユニットのリスト

                        //---- to textModels models & get modelTree -> model to paragraphs　&　blank
                        for(Object textModelObject : toTextModels)
                        {
                            UnTextUnit toTextUnit = null;

                            if(textModelObject instanceof IModel) {

                                // 各toモデルを保持するコントローラを取得
                                DfController toController = rootController.getControllerOf((IModel)textModelObject);
                                // Separated units that are missing or not text units are skipped,
                                // so their paragraphs do not count toward the positional match.
                                toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;
                            }

                            if(null != toTextUnit){

                                // toテキストユニットのリスト
                                toTextUnits.add(toTextUnit);

                                // to段落情報リストを取得
                                toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);
                            }
                        }

                        // parentテキストユニット(ダミー)から分割イベント発行
                        ctListener.notifyObjectDivided(fromDummyUnit, toTextUnits);

                        // ダミーの段落をtoの各段落へmoveする
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromのリストが全部無くなったら終わり
                            if(0 >= fromDummyParagraphInfos.size()) break;

                            // 移動イベント発行(paragraphのダミー -> paragraph )
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);
                            // Dummies are matched to the separated units' paragraphs in list
                            // order, across unit boundaries.
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }

                        // fromの残りを削除
                        if(0 < fromDummyParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);                       
                    }                
                }
            }
        }
        
        // コールバックの呼び出しが無かったら呼ぶ。
        if (!callPerformer){
            // This runs only when no branch reached the performer, so the separate undo or redo
            // happens exactly once.
            separateUndo.getModelManager().callUndoPerformer(separateUndo, isUndo);
        }
    }
    
    /**
     * このユニットの段落情報をリストに追加します。
     * 
     * @param paragraphs            追加先の段落のリスト
     * @param reconstructLineTable  ラインテーブルを再構成するか否か
     */
    public void collectAllParagraphInfos(List<CtTaggableObject> paragraphs, boolean reconstructLineTable) {
        // LineTable再構成
        if (reconstructLineTable || getTextModel().getLineTable().needsReconstruct)
        {
            getTextModel().reconstructLineTable();
        }

        // 本文が無い場合は、何も追加しない
        if (null == getTextModel().getParagraphTable() || getTextModel().isContentEmpty())
        {
            return;
        }

        // UI用選択範囲
        TextRange uiRange = new TextRange(getTextModel().beginningOfDocument(), getTextModel().endOfDocument());
        uiRange.setEmpty(false);
        uiRange.setSelectedAll(true);


        // リストを追加
        List<CtTaggableObject> paragraphInfos = getTextModel().selectedParagraphInfos(uiRange);
        // Entries are appended rather than replacing the list, so callers can gather several units
        // into one ordered list.
        paragraphs.addAll(paragraphInfos);

    }

    /**
     * 「箇条書きを挿入」コマンド処理を実行します。
     */
    public void commandInsertBulletedList() {
        final SelectBulletedListChar dlg = new SelectBulletedListChar();
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean done) {
                // A cancelled dialog changes nothing.
                if (done) {
                    MutableParagraphStyle paragStyle = new MutableParagraphStyle();
                    paragStyle.setBulletedChar(dlg.getBulletedChar());
                    
                    // Only the list kind and bullet character are overwritten; all other paragraph
                    // attributes stay as they are.
                    getTextModel().putParagraphStyle(paragStyle, 
                                                     EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind,
                                                                ParagraphStyle.OverwriteFlag.BulletedListChar ), null);
                }
            }
        });
        
        FragmentManager manager = getEditorDelegate().getActivity().getFragmentManager();
        dlg.show(manager, "SelectBulletedListChar");
    }

    /**
     * 「箇条書き(連番)を挿入」コマンド処理を実行します。
     */
    public void commandInsertBulletedListNumbered() {
        final SelectBulletedListNumberedKind dlg = new SelectBulletedListNumberedKind();
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean done) {
                if (done) {
                    MutableParagraphStyle paragStyle = new MutableParagraphStyle();
                    // The list kind is set explicitly here, while the bulleted case relies on
                    // setBulletedChar; both write the list kind flag.
                    paragStyle.setListKind(ParagraphStyle.ListKind.NumberedList);
                    paragStyle.setNumberedListKind(dlg.getNumberedListKind());
                    
                    getTextModel().putParagraphStyle(paragStyle, 
                                                     EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind,
                                                                ParagraphStyle.OverwriteFlag.NumeralListKind ), null);
                }
            }
        });
        
        FragmentManager manager = getEditorDelegate().getActivity().getFragmentManager();
        dlg.show(manager, "SelectBulletedListNumberedKind");
    }

    /**
     * 「箇条書きの階層を下げる」コマンド処理を実行します。
     */
    public void commandBulletedListLevelDemote() {
        getTextModel().demoteParagraphListLevel();
    }

    /**
     * 「箇条書きの階層を上げる」コマンド処理を実行します。
     */
    public void commandBulletedListLevelPromote() {
        getTextModel().promoteParagraphListLevel();
    }

    /**
     * 「箇条書きを解除」コマンド処理を実行します。
     * ParagraphStyle.OverwriteFlag.ListKind / BulletedListCharを既定のスタイルで上書きする
     */
    public void commandBulletedListRemove() {
        // A default style together with these flags resets the list kind and bullet character to
        // their defaults, which removes the list.
        MutableParagraphStyle paragStyle = new MutableParagraphStyle();
        
        // The numeral list kind is not in these flags, so it is kept on the paragraph.
        getTextModel().putParagraphStyle(paragStyle, 
                                         EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind,
                                                    ParagraphStyle.OverwriteFlag.BulletedListChar ), null);
    }

    // 抜けるモードの種類
    static enum CancelModeType {
        Menu,
        MenuAndStrokeReedit,
    }

    /**
     * UTCが行う「モード」を抜けます。
     *
     * @param modeType モードタイプ。
     */
    private void cancelMode(CancelModeType modeType) {
        boolean cancelStrokeReedit = false;
        boolean cancelMenus = false;
        // The default case only keeps the switch total; every current constant sets at least one
        // flag.
        switch (modeType) {
        case Menu:
            cancelMenus = true;
            break;
        case MenuAndStrokeReedit:
            cancelMenus = true;
            cancelStrokeReedit = true;
            break;
        default:
            break;
        }
        
        // Stroke re-edit is left before the menus are cleared when both are requested.
        if (cancelStrokeReedit) {
            leaveStrokeReeditModeLaterIfNeeded();
        }
        if (cancelMenus) {
            clearContextMenu();
        }
    }

    /**
     * MazecActionを返します。
     * 生成されていない場合は生成して返します。
     */
    @Override
    public MazecAction getMazecAction() {
        // The action is created lazily and only once the soft input view exists; until then this
        // returns null and keeps retrying on later calls.
        if (this.mazecAction == null) {
            // MazecActionの生成
            if (_viewForSI != null) {
                this.mazecAction = new MazecAction(_viewForSI);
            }
        }
        return this.mazecAction;
    }

    private boolean _isSupportReedit;
    private boolean isSupportReedit() {
        return _isSupportReedit;
    }
    @Override public void setSupportReedit(boolean isSupportReedit) {
        _isSupportReedit = isSupportReedit;
    }
}
