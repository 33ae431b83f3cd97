/*
 * Records a target state for each drawing element (a transform, angle and content scale, plus
 * translate, per-axis scale and reversal for rect-based elements) together with a line width, and
 * applies it when the direction runs. The two setter methods fill m_internalMap before execution.
 * executeAndCreateReverseDirection_ then applies each record through the two apply methods, which
 * also copy the element's current state into the opposite side of the record. The same instance is
 * handed back as its own reverse, and the execution type decides which side is applied.
 * beforeSendModel and afterSendModel rewrite the model around a real-time send and share caches,
 * so they must run as a pair.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.variation.DrUtVariation;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 変化値設定に関する操作を格納する
 *
 */
public class DrSetVariationDirection extends DrDirection {
    /**
     * Type name given to each per-element child model that saveToModel_ and the sub-stroke path
     * create under the direction's model.
     */
    private static final String MODEL_TYPE_INTERNAL = "i";

    /**
     * Property keys of a per-element child model. The next and previous variation and line width
     * keys are the ones that beforeSendModel and afterSendModel strip, move and restore around a
     * send.
     */
    private static final String MODEL_PROPERTY_ELEMENT_ID = "i";
    private static final String MODEL_PROPERTY_BASE_TYPE = "t";
    private static final String MODEL_PROPERTY_NEXT_VARIATION = "n";
    private static final String MODEL_PROPERTY_PREV_VARIATION = "p";
    private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s";
    private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e";
    private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";
    private static final String MODEL_PROPERTY_NEXT_LINE_WIDTH = "l";
    private static final String MODEL_PROPERTY_PREV_LINE_WIDTH = "w";

    // 操作対象の要素内部情報群
    private HashMap<DrUtId, DrSetVariationInternal> m_internalMap;
    // 操作によって更新された選択範囲
    private HashMap<DrUtId, DrSelection> m_selectionMap;
    // モデル
    private IModel m_model;
    /**
     * Cache keyed by element id, filled by beforeSendModel with the variation arrays it removes or
     * overwrites in the outgoing model, then read back and cleared by afterSendModel. It is
     * created lazily, so it stays null until the first send.
     */
    private HashMap<DrUtId, List<Number>> m_variationMap;
    /**
     * Line width counterpart of m_variationMap, with the same lifecycle: filled before a send and
     * restored and cleared after it.
     */
    private HashMap<DrUtId, Number> m_lineWidthMap;

    // 操作によって更新された要素オブジェクトの uid を格納する
    private HashSet<DrUtId> m_updatedElementIds;

    /**
     * 点列ベース要素の変化値をセットする.
     *
     * 既に実行済みの場合は操作の中身を上書きできない.
     *
     * @param pointsBaseElement 対象要素.
     * @param transform セットする変化値の変換行列.
     * @param angleInDegrees セットする変化値の回転角(degree).
     * @param contentScale セットする変化値の拡大率.
     */
    public void setVariationToPointsBaseElement(DrPointsBaseElement pointsBaseElement, Matrix transform,
            float angleInDegrees, float contentScale) {
        // Each guard logs its own code (0 when already executed, 1 for null, 2 for an inactive
        // element) and leaves m_internalMap untouched.
        if (wasExecuted()) {
            // 逆方向が既に決まっているのに操作の中身を上書きするのは許されない
            DrUtLogger.error(0, null);
            return;
        }
        if (pointsBaseElement == null) {
            DrUtLogger.error(1, null);
            return;
        }
        if (!pointsBaseElement.isActive()) {
            DrUtLogger.error(2, null);
            return;
        }

        // 変化値を設定する
        DrUtVariation nextVariation = new DrUtVariation().initAffineTransformVariation();
        nextVariation.setTransform(transform);
        nextVariation.setAngleInDegrees(angleInDegrees);
        nextVariation.setContentScale(contentScale);

        DrSetVariationInternal internal = new DrSetVariationInternal();
        internal.setElementId(pointsBaseElement.uid());
        internal.setBaseType(DrElementBaseType.POINTS);
        internal.setNextVariation(nextVariation);
        // The previous side starts as an identity placeholder. applyVariationToPointsBaseElement
        // overwrites it with the element's actual transform, angle and scale when the run updates
        // records or the model.
        internal.setPrevVariation(new DrUtVariation().initAffineTransformVariation());
        // Strokes also keep their index range and base stroke id.
        // executeAndCreateReverseDirection_ uses these to reach sub-interval strokes when this uid
        // no longer resolves to an element. Other point-based types keep -1 indices and never take
        // that path.
        if (pointsBaseElement.type() == DrElementType.STROKE) {
            DrStrokeElement stroke = (DrStrokeElement) pointsBaseElement;
            internal.setStrokeStartIndex(stroke.startIndex());
            internal.setStrokeEndIndex(stroke.endIndex());
            internal.setBaseStrokeId(stroke.baseStrokeId());
        }
        // Keyed by uid, so a second call for the same element before execution replaces the
        // earlier record.
        m_internalMap.put(internal.elementId(), internal);
    }

    /**
     * 矩形ベース要素の変化値をセットする.
     *
     * 既に実行済みの場合は操作の中身を上書きできない.
     *
     * @param rectBaseElement 対象要素.
     * @param translateX セットする変化値の平行移動(x軸方向).
     * @param translateY セットする変化値の平行移動(y軸方向).
     * @param scaleWidth セットする変化値の拡大率(横方向).
     * @param scaleHeight セットする変化値の拡大率(縦方向).
     * @param reverseX セットする変化値の反転(x軸方向).
     * @param reverseY セットする変化値の反転(y軸方向).
     * @param angleInDegrees セットする変化値の回転角(degree).
     * @param contentScale セットする変化値の拡大率.
     */
    public void setVariationToRectBaseElement(DrRectBaseElement rectBaseElement, float translateX, float translateY,
            float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY,
            float angleInDegrees, float contentScale) {
        if (wasExecuted()) {
            // 逆方向が既に決まっているのに操作の中身を上書きするのは許されない
            DrUtLogger.error(0, null);
            return;
        }
        if (rectBaseElement == null) {
            DrUtLogger.error(1, null);
            return;
        }
        if (!rectBaseElement.isActive()) {
            DrUtLogger.error(2, null);
            return;
        }

        // 変化値を設定する
        DrUtVariation nextVariation = new DrUtVariation().initRectTransformVariation();
        nextVariation.setTranslateX(translateX);
        nextVariation.setTranslateY(translateY);
        nextVariation.setScaleWidth(scaleWidth);
        nextVariation.setScaleHeight(scaleHeight);
        nextVariation.setIsReversingX(reverseX);
        nextVariation.setIsReversingY(reverseY);
        nextVariation.setAngleInDegrees(angleInDegrees);
        nextVariation.setContentScale(contentScale);

        DrSetVariationInternal internal = new DrSetVariationInternal();
        internal.setElementId(rectBaseElement.uid());
        internal.setBaseType(DrElementBaseType.RECT);
        internal.setNextVariation(nextVariation);
        // Identity placeholder for the previous state, filled from the element by
        // applyVariationToRectBaseElement during a run that updates records or the model.
        internal.setPrevVariation(new DrUtVariation().initRectTransformVariation());
        m_internalMap.put(internal.elementId(), internal);
    }

    /**
     * 要素の変化によって更新された要素オブジェクトの uid 集合を返す
     * 
     * @return 要素オブジェクトの uid 集合
     */
    public HashSet<DrUtId> updatedElementIds() {
        // Returns the caller-supplied set itself. The apply methods add uids only when a set has
        // been supplied, because init_ leaves this field null.
        return m_updatedElementIds;
    }

    /**
     * 要素の変化によって更新された要素オブジェクトの uid 集合をセットする.
     */
    public void setUpdatedElementIds(HashSet<DrUtId> value) {
        // Must be set before execution for updated uids to be collected. destroy_ drops the
        // reference without clearing the set.
        m_updatedElementIds = value;
    }

    // MARK: - Auto (Direction)

    /**
     * サブクラス毎に固有の初期化内容を定義する.
     *
     * @return 初期化に成功したか.
     */
    @Override
    boolean init_() {
        // Only the record and selection maps are created here. The send caches are created lazily
        // by beforeSendModel, and the updated-id set comes from setUpdatedElementIds.
        m_internalMap = new HashMap<>();
        m_selectionMap = new HashMap<>();
        return true;
    }

    /**
     * サブクラスの操作方向種別を返す.
     *
     * @return 操作方向種別.
     */
    @Override
    DrDirectionType type_() {
        return DrDirectionType.SET_VARIATION;
    }

    /**
     * サブクラスが逆方向をもつかどうかを返す.
     *
     * @return 逆方向をもつかどうか.
     */
    @Override
    boolean hasReverse_() {
        // The reverse is this same instance, returned by executeAndCreateReverseDirection_; the
        // execution type of the later run selects the previous side instead of the next.
        return true;
    }

    /**
     * サブクラスがモデルに保存するかどうかを返す.
     *
     * @return モデルに保存するかどうか.
     */
    @Override
    boolean canSave_() {
        return true;
    }

    /**
     * サブクラス毎に依存したロジックを実行し, 必要に応じて逆方向を返す.
     *
     * @param createReverseDirection 逆方向を返すかどうか.
     * @return 逆方向.
     */
    @Override
    DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
        DrCommandManager commandManager;
        DrElementManager elementManager;
        DrInIntervalManager intervalManager;
        DrUtId collaborationId = null;
        DrSetVariationInternal subInternal;
        List<DrUtId> subIntervalIds;
        DrStrokeElement subElement;
        boolean doNormal;
        boolean updateInternal;
        boolean updateModel;
        ArrayList<DrSetVariationInternal> addInternals;
        List<DrSetVariationInternal> removeInternals;

        // With nothing recorded there is nothing to apply, but this object is still returned as
        // its own reverse when one is requested.
        if (m_internalMap.size() == 0) {
            // ログなし
            return (createReverseDirection ? this : null);
        }

        // 現在の操作に応じて必要な操作内容を決める
        //     update = 操作対象の要素に対して変化値をセットすることを示す (Direction execute に必須)
        //     internal = 要素内部を更新することを示す (リアルタイムDB同期には必須だがなくても実行可能)
        //     model = モデルを更新することを示す (Direction を保存する場合には必須)
        doNormal = true;
        updateInternal = false;
        updateModel = false;
        // Worked cases. REGISTER applies next values and refreshes the in-memory records. REDO
        // applies next values and rewrites the model only if one was restored. NORMAL just applies
        // next values. UNDO applies previous values and rewrites the model if present. REVERSE
        // applies previous values without touching records or model. Any other type is logged and
        // nothing is applied.
        switch (executionType()) {
        case REDO:
            updateInternal = false;
            updateModel = (m_model != null);
            break;
        case REGISTER:
            updateInternal = true;
            updateModel = false;
            break;
        case NORMAL:
            updateInternal = false;
            updateModel = false;
            break;
        case UNDO:
            doNormal = false;
            updateInternal = false;
            updateModel = (m_model != null);
            break;
        case REVERSE:
            doNormal = false;
            updateInternal = false;
            updateModel = false;
            break;
        default:
            DrUtLogger.error(0, null);
            return (createReverseDirection ? this : null);
        }

        // New sub-stroke records are collected only when the model is rewritten, and records to
        // drop only when records or the model are updated; otherwise both lists stay null, which
        // the later checks rely on. Changes are deferred because m_internalMap.values() is
        // iterated below, and changing a HashMap during that iteration throws
        // ConcurrentModificationException.
        addInternals = (updateModel) ? new ArrayList<DrSetVariationInternal>() : null;
        removeInternals = (updateInternal || updateModel) ? new ArrayList<DrSetVariationInternal>() : null;

        // The managers are fetched once from the shared context and reused for every record.
        commandManager = context().commandManager();
        elementManager = context().elementManager();
        intervalManager = context().intervalManager();

        // 要素内部情報群の処理
        for (DrSetVariationInternal internal : m_internalMap.values()) {
            //////////////////////////////////////////////////////
            // 実行できるかを判定する
            //////////////////////////////////////////////////////
            collaborationId = collaborationId();
            // Collaboration ID gating: when this direction carries an ID, its count is compared
            // with the latest ID stored for the same element, to decide whether this record may
            // still be applied.
            if (collaborationId != null) {
                // 実行中の Direction に協調ID(collaborationId) がある場合
                DrUtId latestCollaborationId;
                // For the direction's own current collaboration ID there are three cases. Equal
                // counts mean this is the element's last direction, and the stored ID is cleared.
                // A lower count, say 3 against a stored 5, means a newer direction already set the
                // element, so the record is skipped. A higher count is logged and the record is
                // applied anyway.
                if (bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
                    // 自身による Direction で現在格納されている協調IDと一致する場合
                    latestCollaborationId = commandManager.getLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.SET_VARIATION);
                    if (latestCollaborationId != null) {
                        if (collaborationId().count() == latestCollaborationId.count()) {
                            // 最後に実行された Direction に由来する場合
                            commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.SET_VARIATION, null);
                        }else if (collaborationId.count() < latestCollaborationId.count()) {
                            // 古い Direction に由来する場合
                            continue;
                        }else {
                            // 生成された順番として矛盾している場合
                            DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
                        }
                    }else {
                        // 基本的にここは通らないはず
                        DrUtLogger.error(2, DrUtIdGenerator.stringFromId(collaborationId));
                    }
                }else {
                    // 他端末による Direction の場合 or ローカルからでも自身による Direction でない場合
                    commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ADD_REMOVE, null);
                    commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ERASE, null);
                }
            }

            // A record whose uid still resolves to an element is applied directly. The dispatch
            // uses the base type stored in the record, not the element's runtime class.
            DrElement element = elementManager.getElementById(internal.elementId());
            if (element != null) {
                ////////////////////////////
                // エレメントの処理
                // 操作対象の要素に対して変化値をセットする
                ////////////////////////////
                switch (internal.baseType()) {
                case POINTS:
                    // The cast relies on the record's base type matching the element. A POINTS
                    // record from setVariationToPointsBaseElement was built from a point-based
                    // element.
                    applyVariationToPointsBaseElement((DrPointsBaseElement) element, internal, doNormal, updateInternal, updateModel);
                    break;
                case RECT:
                    applyVariationToRectBaseElement((DrRectBaseElement) element, internal, doNormal, updateInternal, updateModel);
                    break;
                default:
                    DrUtLogger.error(3, null);
                    break;
                }
            }else {
                // 対象要素がなければ, リアルタイムDB同期用の要素内部情報を削除リストに加える
                if (removeInternals != null) {
                    // A record for a missing element is dropped from m_internalMap after the loop,
                    // and its child model is detached when the model is rewritten.
                    removeInternals.add(internal);
                }

                ////////////////////////////
                // インターバルとサブインターバルを判定する
                ////////////////////////////
                if (!(internal.strokeStartIndex() < 0 || internal.strokeEndIndex() < 0)) {
                    // ベースストロークID(baseStrokeId)があれば, ベースと同じ形状であることを期待して処理する
                    if (internal.baseStrokeId() != null) {
                        // Only stroke records reach here, since -1 indices mark non-stroke
                        // records. With a base stroke id, the variation goes to the pieces of that
                        // base stroke, unless the base exists as an element or as an interval
                        // containing the start–end range; in that case the record is skipped.
                        if (elementManager.getElementById(internal.baseStrokeId()) != null) {
                            // ベースがエレメントとして存在しているなら処理対象外とする
                            continue;
                        }
                        if (intervalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null) {
                            // ベースストロークがインターバルとして存在している場合は処理対象外とする
                            continue;
                        }
                        // From〜To内のサブインターバルを処理する
                        subIntervalIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
                    }else {
                        // ベースストロークIDがない場合はグループ内の全サブインターバルを処理する
                        subIntervalIds = intervalManager.getIntervalsInGroup(internal.elementId());
                    }
                    // The ids come either from the base stroke's range between start and end index
                    // or, without a base stroke id, from every interval in the group keyed by this
                    // record's own uid. A null or empty result applies nothing.
                    if (subIntervalIds != null && subIntervalIds.size() != 0) {
                        for (DrUtId subIntervalId : subIntervalIds) {
                            // サブインターバル内に(サブ)エレメントがいる場合に処理する
                            subElement = (DrStrokeElement) elementManager.getElementById(subIntervalId);
                            // Each id is expected to resolve to a stroke element. An id that
                            // resolves to nothing is logged and skipped.
                            if (subElement != null) {
                                // When records or the model are being updated, each sub-stroke
                                // gets a record of its own. Only the line width of the side being
                                // applied is copied from the parent.
                                if (updateInternal || updateModel) {
                                    // 要素の内部情報を新たに生成する
                                    subInternal = new DrSetVariationInternal();
                                    subInternal.setElementId(subIntervalId);
                                    subInternal.setBaseType(DrElementBaseType.POINTS);
                                    // In a normal run the target is cloned from the parent and the
                                    // previous side is a fresh identity. In a reverse run the
                                    // previous side is cloned and the next is fresh. The apply
                                    // call below fills the fresh side from the sub-stroke's
                                    // current state.
                                    subInternal.setNextVariation(doNormal? internal.nextVariation().clone() : new DrUtVariation().initAffineTransformVariation());
                                    subInternal.setPrevVariation(doNormal? new DrUtVariation().initAffineTransformVariation() : internal.prevVariation().clone());
                                    subInternal.setStrokeStartIndex(subElement.startIndex());
                                    subInternal.setStrokeEndIndex(subElement.endIndex());
                                    subInternal.setBaseStrokeId(subElement.baseStrokeId());
                                    if (doNormal) {
                                        subInternal.setNextLineWidth(internal.nextLineWidth());
                                    }else {
                                        subInternal.setPrevLineWidth(internal.prevLineWidth());
                                    }
                                    // Only model-rewriting runs keep these new records in
                                    // m_internalMap. REGISTER builds and applies them for this run
                                    // but does not retain them.
                                    if (updateModel) {
                                        addInternals.add(subInternal);
                                    }
                                }else {
                                    // Without record updates, the parent record is shared by every
                                    // sub-stroke. The apply call then only reads it, since every
                                    // write in that method is guarded by updateInternal or
                                    // updateModel.
                                    subInternal = internal;
                                }
                                // The sub-stroke is always treated as point-based here, whatever
                                // type the parent record was.
                                applyVariationToPointsBaseElement(subElement, subInternal, doNormal, updateInternal, updateModel);
                                // updateModel is true only when m_model exists. Each applied
                                // sub-record becomes a new child of m_model and keeps a reference
                                // to it, so later runs can rewrite that child in place or detach
                                // it.
                                if (updateModel) {
                                    IModel subInternalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model);
                                    subInternal.saveToModel(subInternalModel);
                                    DrAcModel.addChild(subInternalModel, m_model);
                                    subInternal.setModel(subInternalModel);
                                }
                            }else {
                                DrUtLogger.error(4, null);
                            }
                        }
                    }
                }
            }
        }

        // Deferred additions. A sub-stroke uid already in the map has its record replaced.
        if (addInternals != null && addInternals.size() > 0) {
            for (DrSetVariationInternal addInternal : addInternals) {
                m_internalMap.put(addInternal.elementId(), addInternal);
            }
        }

        // Deferred removals. The record's child model, if it has one, is detached only when the
        // model is rewritten, so REGISTER leaves models untouched.
        if (removeInternals != null && removeInternals.size() > 0) {
            for (DrSetVariationInternal removeInternal : removeInternals) {
                m_internalMap.remove(removeInternal.elementId());
                if (updateModel && removeInternal.model() != null) {
                    DrAcModel.removeChild(removeInternal.model());
                }
            }
        }

        // このDirectionがもつ選択範囲群について処理を行う
        if (m_selectionMap.size() > 0) {
            // Selections gathered by the apply methods are refreshed once per run, except those
            // being edited. The map is then cleared so the next run starts empty.
            DrSelectionManager selectionManager = context().selectionManager();
            for (DrSelection selection : m_selectionMap.values()) {
                if (!selection.isEditing()) {
                    selectionManager.updateSelection(selection);
                }
            }
            m_selectionMap.clear();
        }

        return (createReverseDirection ? this : null);
    }

    /**
     * Model から操作内容を復元する.
     *
     * @param model Model.
     * @return 復元できたかどうか.
     */
    @Override
    boolean restoreFromModel_(IModel model) {
        // 操作内容を復元する
        m_model = model;
        // m_model is kept so that later UNDO and REDO runs rewrite this model. A direction that
        // was never restored has no model and never rewrites one.
        IModel internalModel = DrAcModel.firstChild(model);
        DrSetVariationInternal internal;
        // Each child model becomes one record. A child without an element id is logged and
        // skipped, and a later child with the same id replaces an earlier one.
        while (internalModel != null) {
            // 要素内部情報群を初期化する
            internal = new DrSetVariationInternal();
            internal.restoreFromModel(internalModel);
            if (internal.elementId() != null) {
                m_internalMap.put(internal.elementId(), internal);
            }else {
                DrUtLogger.error(0, null);
            }
            internalModel = DrAcModel.nextSibling(internalModel);
        }

        return true;
    }

    /**
     * Model を保存する.
     *
     * @param model Model.
     * @return 保存できたかどうか.
     */
    @Override
    boolean saveToModel_(IModel model) {
        IModel internalModel;

        // Writes one new child per record without storing it on the record. In-place rewrites
        // during execution therefore reach only children attached by restoreFromModel_ or by the
        // sub-stroke path.
        for (DrSetVariationInternal internal : m_internalMap.values()) {
            internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
            internal.saveToModel(internalModel);
            DrAcModel.addChild(internalModel, model);
        }

        return true;
    }

    /**
     * サブクラス毎に固有の破棄内容を定義する.
     */
    @Override
    void destroy_() {
        // Leaves every map and the model reference null, so destroy_ is the last call this
        // direction expects.
        m_model = null;
        if (m_internalMap != null) {
            m_internalMap.clear();
            m_internalMap = null;
        }
        if (m_variationMap != null) {
            m_variationMap.clear();
            m_variationMap = null;
        }
        if (m_lineWidthMap != null) {
            m_lineWidthMap.clear();
            m_lineWidthMap = null;
        }
        if (m_selectionMap != null) {
            m_selectionMap.clear();
            m_selectionMap = null;
        }
        m_updatedElementIds = null;
    }

    // MARK: - Auto (DrCollaborationDirection)

    /**
     * リアルタイムで発生する DrDirection を DrModel に書き込む前に呼ばれるメソッド.
     *
     * 派生クラスでは必要な情報を DrModel に追加的に書き込む.
     *
     * @param model 変化値を保存するかもしれない DrModel のインスタンス.
     */
    @Override
    public void beforeSendModel(IModel model) {
        // Rewrites each child so the outgoing model holds only the target state under the next
        // keys. Whatever is stripped or overwritten is cached, so afterSendModel can restore it on
        // the same model.
        super.beforeSendModel(model);

        boolean doNormal = true;
        // UNDO and REVERSE clear doNormal and fall through into the shared body. Any other type is
        // logged and leaves the model as it is.
        switch (executionType()) {
        case UNDO:
        case REVERSE:
            doNormal = false;
        case REDO:
        case REGISTER:
        case NORMAL:
            if (m_variationMap == null) {
                m_variationMap = new HashMap<>();
            }
            if (m_lineWidthMap == null) {
                m_lineWidthMap = new HashMap<>();
            }
            IModel internalModel = DrAcModel.firstChild(model);
            while (internalModel != null) {
                IModel nextModel;
                DrUtId elementId = DrSetVariationInternal.getElementIdFromModel(internalModel);
                // Normal send: the previous variation and line width are removed from the child
                // and cached, so only the next values travel. Example: a child with next [n] and
                // prev [p] is sent as next [n] alone, with [p] cached under its element id.
                if (doNormal) {
                    List<Number> variation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
                    if (variation != null) {
                        DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
                        m_variationMap.put(elementId, variation);
                    }
                    Number lineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, internalModel);
                    if (lineWidth != null) {
                        DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, internalModel);
                        m_lineWidthMap.put(elementId, lineWidth);
                    }
                }else {
                    // Reverse send: the current next values are cached first, then the previous
                    // values are moved into the next keys, or the next keys are removed when there
                    // is no previous value. The receiver thus sees the undo target as an ordinary
                    // next. Example: next [n] and prev [p] is sent as next [p], with [n] cached.
                    List<Number> variation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
                    if (variation != null) {
                        m_variationMap.put(elementId, variation);
                    }
                    Number lineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, internalModel);
                    if (lineWidth != null) {
                        m_lineWidthMap.put(elementId, lineWidth);
                    }
                    variation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
                    if (variation != null) {
                        DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
                        DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, variation, internalModel);
                    }else {
                        DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
                    }
                    lineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, internalModel);
                    if (lineWidth != null) {
                        DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, internalModel);
                        DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, lineWidth, internalModel);
                    }else {
                        DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, internalModel);
                    }
                }
                nextModel = DrAcModel.nextSibling(internalModel);
                internalModel = nextModel;
            }
            break;
        default:
            DrUtLogger.error(0, null);
            break;
        }
    }

    /**
     * リアルタイムで発生した DrDirection を DrModel に書き込んだ後に呼ばれるメソッド.
     *
     * 派生クラスでは DrModel に追加的に書き込んだ情報をクリアする.
     *
     * @param model 変化値を保存したかもしれない DrModel のインスタンス.
     */
    @Override
    public void afterSendModel(IModel model) {
        super.afterSendModel(model);

        // An empty cache means there is nothing to restore. This return also skips the per-element
        // collaboration ID update further down. The method relies on beforeSendModel having
        // created both caches.
        if (m_variationMap.size() == 0) {
            // ログなし
            return;
        }

        boolean doNormal = true;
        switch (executionType()) {
        case REDO:
        case REGISTER:
        case NORMAL:
            break;
        case UNDO:
        case REVERSE:
            doNormal = false;
            break;
        default:
            DrUtLogger.error(0, null);
            return;
        }
        IModel internalModel = DrAcModel.firstChild(model);
        while (internalModel != null) {
            IModel nextModel;
            DrUtId elementId = DrSetVariationInternal.getElementIdFromModel(internalModel);
            // Cached values are looked up by the child's element id. A child with nothing cached
            // gets null and is handled by each branch.
            List<Number> cachedVariation = m_variationMap.get(elementId);
            Number cachedLineWidth = m_lineWidthMap.get(elementId);
            // Normal: the cached previous values are put back, returning the child to its form
            // before the send.
            if (doNormal) {
                if (cachedVariation != null) {
                    DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, cachedVariation, internalModel);
                }
                if (cachedLineWidth != null) {
                    DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, cachedLineWidth, internalModel);
                }
            }else {
                // Reverse: the next keys now hold the original previous values, so they are copied
                // back to the previous keys before the next keys are overwritten. Then the cached
                // original next values are restored, or the keys removed when none was cached.
                // Continuing the example, next [p] becomes prev [p] and next [n] again.
                List<Number> nextModelVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
                if (nextModelVariation != null) {
                    DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, nextModelVariation, internalModel);
                }
                Number nextModelLineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, internalModel);
                if (nextModelLineWidth != null) {
                    DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, nextModelLineWidth, internalModel);
                }
                if (cachedVariation != null) {
                    DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, cachedVariation, internalModel);
                }else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
                }
                if (cachedLineWidth != null) {
                    DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, cachedLineWidth, internalModel);
                }else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, internalModel);
                }
            }

            // 対象の要素の協調IDを更新する
            context().commandManager().setLatestCollaborationIdOfTarget(elementId, DrDirectionType.SET_VARIATION, collaborationId());
            nextModel = DrAcModel.nextSibling(internalModel);
            internalModel = nextModel;
        }
        // The caches are emptied but kept for the next send.
        m_variationMap.clear();
        m_lineWidthMap.clear();
    }

    // MARK: - Private Methods

    private static class DrSetVariationInternal {
        /**
         * Child model this record was restored from or attached to. Only records holding one are
         * rewritten in place by the apply methods.
         */
        private IModel m_model;
        /**
         * Element uid, also the record's key in m_internalMap.
         */
        private DrUtId m_elementId;
        private DrElementBaseType m_baseType;
        /**
         * Target state of a normal run. In an UNDO or REVERSE run, this is the side refreshed from
         * the element's current state.
         */
        private DrUtVariation m_nextVariation;
        /**
         * Target state of an UNDO or REVERSE run. In a normal run, this is the side refreshed from
         * the element's current state.
         */
        private DrUtVariation m_prevVariation;
        /**
         * Stroke index range, -1 when the record is not from a stroke. Stored as double and saved
         * only when non-negative.
         */
        private double m_strokeStartIndex;
        private double m_strokeEndIndex;
        private DrUtId m_baseStrokeId;
        /**
         * Line widths use -1 as the unset marker. Unset widths are not saved, and an unset applied
         * width adopts the element's current width instead of changing it.
         */
        private float m_nextLineWidth;
        private float m_prevLineWidth;

        private IModel model() {
            return m_model;
        }
        private void setModel(IModel value) {
            m_model = value;
        }

        private DrUtId elementId() {
            return m_elementId;
        }
        private void setElementId(DrUtId value) {
            m_elementId = value;
        }

        private DrElementBaseType baseType() {
            return m_baseType;
        }
        private void setBaseType(DrElementBaseType value) {
            m_baseType = value;
        }

        private DrUtVariation nextVariation() {
            return m_nextVariation;
        }
        private void setNextVariation(DrUtVariation value) {
            m_nextVariation = value;
        }

        private DrUtVariation prevVariation() {
            return m_prevVariation;
        }
        private void setPrevVariation(DrUtVariation value) {
            m_prevVariation = value;
        }

        private double strokeStartIndex() {
            return m_strokeStartIndex;
        }
        private void setStrokeStartIndex(double value) {
            m_strokeStartIndex = value;
        }

        private double strokeEndIndex() {
            return m_strokeEndIndex;
        }
        private void setStrokeEndIndex(double value) {
            m_strokeEndIndex = value;
        }

        private DrUtId baseStrokeId() {
            return m_baseStrokeId;
        }
        private void setBaseStrokeId(DrUtId value) {
            m_baseStrokeId = value;
        }

        private float nextLineWidth() {
            return m_nextLineWidth;
        }
        private void setNextLineWidth(float value) {
            m_nextLineWidth = value;
        }

        private float prevLineWidth() {
            return m_prevLineWidth;
        }
        private void setPrevLineWidth(float value) {
            m_prevLineWidth = value;
        }

        /**
         * All optional values start unset: null references, and -1 for indices and widths, which
         * the save methods treat as absent.
         */
        DrSetVariationInternal() {
            m_model = null;
            m_elementId = null;
            m_baseType = null;
            m_nextVariation = null;
            m_prevVariation = null;
            m_strokeStartIndex = -1;
            m_strokeEndIndex = -1;
            m_baseStrokeId = null;
            m_nextLineWidth = -1;
            m_prevLineWidth = -1;
        }

        /**
         * 要素内部情報群を Model から復元する.
         */
        void restoreFromModel(IModel model) {
            // Keeps the child model so later runs rewrite it in place. Missing properties keep the
            // constructor's values: -1 for indices and widths, and null variations. The base type
            // defaults to POINTS.
            m_model = model;
            m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
            m_baseType = DrAcModel.intPropertyForName(MODEL_PROPERTY_BASE_TYPE, DrElementBaseType.POINTS, model);
            List<Number> array = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
            if (array != null) {
                // Variations are rebuilt from their flat number arrays through setArray; no
                // kind-specific init is called first.
                m_nextVariation = new DrUtVariation();
                m_nextVariation.setArray(array);
            }
            array = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
            if (array != null) {
                m_prevVariation = new DrUtVariation();
                m_prevVariation.setArray(array);
            }
            m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
            m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
            m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
            m_nextLineWidth = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, m_nextLineWidth, model);
            m_prevLineWidth = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, m_prevLineWidth, model);
        }

        /**
         * 要素内部情報群を Model に保存する.
         */
        void saveToModel(IModel model) {
            // Writes every field, each optional one either set or removed, so a child saved again
            // does not keep stale keys from an earlier state.
            saveElementIdToModel(model);
            saveBaseTypeToModel(model);
            saveNextVariationToModel(model);
            savePrevVariationToModel(model);
            saveStrokeStartIndexToModel(model);
            saveStrokeEndIndexToModel(model);
            saveBaseStrokeIdToModel(model);
            saveNextLineWidthToModel(model);
            savePrevLineWidthToModel(model);
        }

        void saveElementIdToModel(IModel model) {
            if (m_elementId != null) {
                DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
            }
        }

        void saveBaseTypeToModel(IModel model) {
            // The base type is written unconditionally.
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_BASE_TYPE, m_baseType, model);
        }

        void saveNextVariationToModel(IModel model) {
            if (m_nextVariation != null) {
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, m_nextVariation.array(), model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
            }
        }

        void savePrevVariationToModel(IModel model) {
            if (m_prevVariation != null) {
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, m_prevVariation.array(), model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
            }
        }

        void saveStrokeStartIndexToModel(IModel model) {
            // Index 0 is valid and saved; only negative values count as absent.
            if (m_strokeStartIndex >= 0) {
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
            }
        }

        void saveStrokeEndIndexToModel(IModel model) {
            if (m_strokeEndIndex >= 0) {
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
            }
        }

        void saveBaseStrokeIdToModel(IModel model) {
            if (m_baseStrokeId != null) {
                DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
            }
        }
        
        public void saveNextLineWidthToModel(IModel model) {
            // A width of 0 is saved; only negative values such as the -1 marker lead to removal.
            if (m_nextLineWidth >= 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, m_nextLineWidth, model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, model);
            }
        }
        
        public void savePrevLineWidthToModel(IModel model) {
            if (m_prevLineWidth >= 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, m_prevLineWidth, model);
            }else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, model);
            }
        }
        
        /**
         * Reads only the element id, so the send hooks can key their caches without restoring a
         * full record.
         */
        static DrUtId getElementIdFromModel(IModel model) {
            return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
        }
    }

    /**
     * Applies one record to a point-based element in three steps. When records are being updated,
     * it first captures the element's current state into the opposite side. It then applies the
     * delta from the current state to the target and adjusts the pen line width. Any change marks
     * the model and canvas modified and remembers the element's selection.
     */
    private void applyVariationToPointsBaseElement(DrPointsBaseElement pointsBaseElement,
            DrSetVariationInternal internal, boolean doNormal, boolean updateInternal, boolean updateModel) {
        DrUtVariation nextVariation;
        DrUtVariation prevVariation;
        boolean updateElement;
        Matrix transform;
        float angleInDegrees;
        float contentScale;
        DrStPenStyle penStyle;
        float lineWidth;
        float nextLineWidth;
        boolean updateNextLineWidth;
        DrStPenStyle newPenStyle;

        // doNormal picks the applied side: next in REGISTER, REDO and NORMAL, previous in UNDO and
        // REVERSE. The other side is the one refreshed from the element.
        nextVariation = (doNormal) ? internal.nextVariation() : internal.prevVariation();
        prevVariation = (doNormal) ? internal.prevVariation() : internal.nextVariation();

        // 要素の内部情報にセットされた前方Variationが変化していれば内部データを更新する
        if (updateInternal || updateModel) {
            // Refreshing the opposite side from the element lets a later reverse run return it to
            // the state it had just before this run, even if the element changed after the record
            // was made. Each differing field sets the flag, so unchanged variations are not
            // rewritten in the model.
            boolean updatePrevVariation=false;
            if (prevVariation != null) {
                if (!IOSUtil.CGAffineTransformEqualToTransform(prevVariation.transform(), pointsBaseElement.transform())) {
                    prevVariation.setTransform(pointsBaseElement.transform());
                    updatePrevVariation=true;
                }
                if (prevVariation.angleInDegrees() != pointsBaseElement.angleInDegrees()) {
                    prevVariation.setAngleInDegrees(pointsBaseElement.angleInDegrees());
                    updatePrevVariation=true;
                }
                if (prevVariation.contentScale() != pointsBaseElement.contentScale()) {
                    prevVariation.setContentScale(pointsBaseElement.contentScale());
                    updatePrevVariation=true;
                }
            }
            penStyle = null;
            // Only strokes and arrows carry a pen style here. Other point-based types skip all
            // line width handling.
            switch (pointsBaseElement.type()) {
            case STROKE:
                penStyle = ((DrStrokeElement)pointsBaseElement).penStyle();
                break;
            case ARROW:
                penStyle = ((DrArrowElement)pointsBaseElement).penStyle();
                break;
            default:
                break;
            }
            boolean updatePrevLineWidth=false;
            if (penStyle != null) {
                lineWidth = penStyle.lineWidth();
                // Captures the element's current width into the side not being applied: prev in a
                // normal run, next in a reverse run.
                if (doNormal) {
                    if (internal.prevLineWidth() != lineWidth) {
                        internal.setPrevLineWidth(lineWidth);
                        updatePrevLineWidth=true;
                    }
                }else {
                    if (internal.nextLineWidth() != lineWidth) {
                        internal.setNextLineWidth(lineWidth);
                        updatePrevLineWidth=true;
                    }
                }
            }
            // In a reverse run the opposite side is stored under the next keys, so the next-saving
            // methods are used. A record without a child model is updated in memory only.
            if (updateModel && internal.model()!=null) {
                if (doNormal) {
                    if (updatePrevVariation) {
                        internal.savePrevVariationToModel(internal.model());
                    }
                    if (updatePrevLineWidth) {
                        internal.savePrevLineWidthToModel(internal.model());
                    }
                }else {
                    if (updatePrevVariation) {
                        internal.saveNextVariationToModel(internal.model());
                    }
                    if (updatePrevLineWidth) {
                        internal.saveNextLineWidthToModel(internal.model());
                    }
                }
            }
        }

        // 要素にVariationをセットする
        updateElement = false;
        if (nextVariation != null) {
            // 要素の現在の変化値から nextVariation への差分を求める
            transform = new Matrix();
            // The delta matrix is the inverse of the current transform followed by the target
            // transform through postConcat. The angle is the difference normalised by
            // adjustDegree, and content scale is the ratio. Example: current 30° and scale 2
            // against a target of 90° and 3 gives 60° and 1.5.
            pointsBaseElement.transform().invert(transform);
            transform.postConcat(nextVariation.transform());
            angleInDegrees = DrUtMathUtility.adjustDegree(nextVariation.angleInDegrees() - pointsBaseElement.angleInDegrees());
            contentScale = nextVariation.contentScale() / pointsBaseElement.contentScale();
            // 誤って変わってしまった値は無視する
            IOSUtil.CGAffineTransform cgTransform = new IOSUtil.CGAffineTransform(transform);
            // Coefficients within checkEquality's tolerance of 5 are snapped to the identity
            // values 1, 0, 0, 1, 0, 0. This way floating-point residue from the inversion does not
            // count as a change.
            if (DrUtMathUtility.checkEquality(cgTransform.a, 1.0f, 5)) {
                cgTransform.a = 1.0f;
            }
            if (DrUtMathUtility.checkEquality(cgTransform.b, 0.0f, 5)) {
                cgTransform.b = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(cgTransform.c, 0.0f, 5)) {
                cgTransform.c = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(cgTransform.d, 1.0f, 5)) {
                cgTransform.d = 1.0f;
            }
            if (DrUtMathUtility.checkEquality(cgTransform.tx, 0.0f, 5)) {
                cgTransform.tx = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(cgTransform.ty, 0.0f, 5)) {
                cgTransform.ty = 0.0f;
            }
            cgTransform.setTo(transform);
            // Angle and content scale are snapped the same way, so an angle delta within tolerance
            // of 0 becomes exactly 0.
            if (DrUtMathUtility.checkEquality(angleInDegrees, 0.0f, 5)) {
                angleInDegrees = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(contentScale, 1.0f, 5)) {
                contentScale = 1.0f;
            }
            // The element changes only when some part of the delta is not neutral, or when the
            // command manager's checkExtraDataPropertiesForReverse(false) returns true; in that
            // case even a neutral delta is applied.
            if (!IOSUtil.CGAffineTransformIsIdentity(transform) || angleInDegrees != 0 || contentScale != 1 || context().commandManager().checkExtraDataPropertiesForReverse(false)) {
                pointsBaseElement.applyVariationWithTransform(transform, angleInDegrees, contentScale);
                updateElement = true;
            }
        }else {
            // A missing target is logged with the element id; the line width step below still
            // runs.
            DrUtLogger.error(0, DrUtIdGenerator.stringFromId(internal.elementId()));
        }

        // 要素線幅をセットする
        nextLineWidth = (doNormal) ? internal.nextLineWidth() : internal.prevLineWidth();
        penStyle = null;
        switch (pointsBaseElement.type()) {
        case STROKE:
            penStyle = ((DrStrokeElement)pointsBaseElement).penStyle();
            break;
        case ARROW:
            penStyle = ((DrArrowElement)pointsBaseElement).penStyle();
            break;
        default:
            break;
        }
        updateNextLineWidth=false;
        if (penStyle != null) {
            lineWidth = penStyle.lineWidth();
            // An unset target width (-1) adopts the current width, so nothing changes and the
            // record is filled in afterwards. Example: a target of 4 with a current width of 2
            // installs a cloned pen style of width 4. A target of -1 with a current width of 2
            // changes nothing and records 2.
            if (nextLineWidth < 0) {
                nextLineWidth = lineWidth;
                updateNextLineWidth=true;
            }
            if (nextLineWidth != lineWidth) {
                // The pen style is cloned with cloneWithFamily rather than edited, and the clone
                // is assigned through the type-specific setter. Arrows take it cast to their arrow
                // pen style type.
                newPenStyle = (DrStPenStyle)penStyle.cloneWithFamily(penStyle.model());
                newPenStyle.setLineWidth(nextLineWidth);
                switch (pointsBaseElement.type()) {
                case STROKE:
                    ((DrStrokeElement)pointsBaseElement).setPenStyle(newPenStyle);
                    break;
                case ARROW:
                    ((DrArrowElement)pointsBaseElement).setPenStyle((DrStArrowPenStyle)newPenStyle);
                    break;
                default:
                    // ここには来ない
                    break;
                }
                updateElement = true;
            }
        }

        // 要素を更新した場合
        if (updateElement) {
            // 選択範囲を保持する
            DrSelection selection = context().selectionManager().getSelectionContainsElement(pointsBaseElement);
            // The containing selection is stored by uid, so several changed elements in one
            // selection lead to a single refresh at the end of the run.
            if (selection != null) {
                m_selectionMap.put(selection.uid(), selection);
            }

            // 更新のあった要素オブジェクトの uid を格納する
            if (m_updatedElementIds != null) {
                m_updatedElementIds.add(pointsBaseElement.uid());
            }
            
            // モデルとキャンバスの更新を促す
            setModifiedModel(true);
            setModifiedCanvas(true);
        }

        // 線幅が未設定だった場合は, 内部データを更新するときに
        // 要素の内部情報の線幅(next/prev)も更新しておく
        if (updateNextLineWidth) {
            // Only runs that update records keep the adopted width. It is written to the applied
            // side, and to the child model when the record has one.
            if (updateInternal || updateModel) {
                if (doNormal) {
                    internal.setNextLineWidth(nextLineWidth);
                }else {
                    internal.setPrevLineWidth(nextLineWidth);
                }
                if (updateModel && internal.model()!=null) {
                    if (doNormal) {
                        internal.saveNextLineWidthToModel(internal.model());
                    }else {
                        internal.savePrevLineWidthToModel(internal.model());
                    }
                }
            }
        }
    }

    /**
     * Rect counterpart of applyVariationToPointsBaseElement, with translate, per-axis scale and
     * reversal in place of a matrix. Only shapes take part in the line width steps.
     */
    private void applyVariationToRectBaseElement(DrRectBaseElement rectBaseElement,
            DrSetVariationInternal internal, boolean doNormal, boolean updateInternal, boolean updateModel) {
        DrUtVariation nextVariation;
        DrUtVariation prevVariation;
        boolean updateElement;
        float translateX;
        float translateY;
        float scaleWidth;
        float scaleHeight;
        boolean isReversingX;
        boolean isReversingY;
        float angleInDegrees;
        float contentScale;
        DrStPenStyle penStyle;
        float lineWidth;
        float nextLineWidth;
        boolean updateNextLineWidth;
        DrStPenStyle newPenStyle;

        nextVariation = (doNormal) ? internal.nextVariation() : internal.prevVariation();
        prevVariation = (doNormal) ? internal.prevVariation() : internal.nextVariation();

        // 要素の内部情報にセットされた前方Variationが変化していれば内部データを更新する
        if (updateInternal || updateModel) {
            boolean updatePrevVariation=false;
            if (prevVariation != null) {
                // Each of the eight rect properties is copied from the element into the opposite
                // side when it differs, all setting one shared flag.
                if (prevVariation.translateX() != rectBaseElement.translateX()) {
                    prevVariation.setTranslateX(rectBaseElement.translateX());
                    updatePrevVariation=true;
                }
                if (prevVariation.translateY() != rectBaseElement.translateY()) {
                    prevVariation.setTranslateY(rectBaseElement.translateY());
                    updatePrevVariation=true;
                }
                if (prevVariation.scaleWidth() != rectBaseElement.scaleWidth()) {
                    prevVariation.setScaleWidth(rectBaseElement.scaleWidth());
                    updatePrevVariation=true;
                }
                if (prevVariation.scaleHeight() != rectBaseElement.scaleHeight()) {
                    prevVariation.setScaleHeight(rectBaseElement.scaleHeight());
                    updatePrevVariation=true;
                }
                if (prevVariation.isReversingX() != rectBaseElement.isReversingX()) {
                    prevVariation.setIsReversingX(rectBaseElement.isReversingX());
                    updatePrevVariation=true;
                }
                if (prevVariation.isReversingY() != rectBaseElement.isReversingY()) {
                    prevVariation.setIsReversingY(rectBaseElement.isReversingY());
                    updatePrevVariation=true;
                }
                if (prevVariation.angleInDegrees() != rectBaseElement.angleInDegrees()) {
                    prevVariation.setAngleInDegrees(rectBaseElement.angleInDegrees());
                    updatePrevVariation=true;
                }
                if (prevVariation.contentScale() != rectBaseElement.contentScale()) {
                    prevVariation.setContentScale(rectBaseElement.contentScale());
                    updatePrevVariation=true;
                }
            }
            penStyle = null;
            // Among rect-based elements, only shapes have a pen style here.
            switch (rectBaseElement.type()) {
            case SHAPE:
                penStyle = ((DrShapeElement)rectBaseElement).penStyle();
                break;
            default:
                break;
            }
            boolean updatePrevLineWidth=false;
            if (penStyle != null) {
                lineWidth = penStyle.lineWidth();
                if (doNormal) {
                    if (internal.prevLineWidth() != lineWidth) {
                        internal.setPrevLineWidth(lineWidth);
                        updatePrevLineWidth=true;
                    }
                }else {
                    if (internal.nextLineWidth() != lineWidth) {
                        internal.setNextLineWidth(lineWidth);
                        updatePrevLineWidth=true;
                    }
                }
            }
            if (updateModel && internal.model()!=null) {
                if (doNormal) {
                    if (updatePrevVariation) {
                        internal.savePrevVariationToModel(internal.model());
                    }
                    if (updatePrevLineWidth) {
                        internal.savePrevLineWidthToModel(internal.model());
                    }
                }else {
                    if (updatePrevVariation) {
                        internal.saveNextVariationToModel(internal.model());
                    }
                    if (updatePrevLineWidth) {
                        internal.saveNextLineWidthToModel(internal.model());
                    }
                }
            }
        }

        // 要素にVariationをセットする
        updateElement = false;
        if (nextVariation != null) {
            // Translate deltas are differences, scale and content scale are ratios, reversal is
            // exclusive or, and angle is a normalised difference. Example: current translateX 10,
            // scaleWidth 2 and reversed in X, against a target of 25, 4 and not reversed, gives
            // 15, 2 and a flip (true ^ false).
            translateX = nextVariation.translateX() - rectBaseElement.translateX();
            translateY = nextVariation.translateY() - rectBaseElement.translateY();
            scaleWidth = nextVariation.scaleWidth() / rectBaseElement.scaleWidth();
            scaleHeight = nextVariation.scaleHeight() / rectBaseElement.scaleHeight();
            isReversingX = nextVariation.isReversingX() ^ rectBaseElement.isReversingX();
            isReversingY = nextVariation.isReversingY() ^ rectBaseElement.isReversingY();
            angleInDegrees = DrUtMathUtility.adjustDegree(nextVariation.angleInDegrees() - rectBaseElement.angleInDegrees());
            contentScale = nextVariation.contentScale() / rectBaseElement.contentScale();
            // 誤って変わってしまった値は無視する
            if (DrUtMathUtility.checkEquality(translateX, 0.0f, 5)) {
                translateX = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(translateY, 0.0f, 5)) {
                translateY = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(scaleWidth, 1.0f, 5)) {
                scaleWidth = 1.0f;
            }
            if (DrUtMathUtility.checkEquality(scaleHeight, 1.0f, 5)) {
                scaleHeight = 1.0f;
            }
            if (DrUtMathUtility.checkEquality(angleInDegrees, 0.0f, 5)) {
                angleInDegrees = 0.0f;
            }
            if (DrUtMathUtility.checkEquality(contentScale, 1.0f, 5)) {
                contentScale = 1.0f;
            }
            // Any non-neutral component, a flip on either axis, or
            // checkExtraDataPropertiesForReverse(false) returning true triggers the element
            // update.
            if (translateX != 0.0f || translateY != 0.0f || scaleWidth != 1.0f || scaleHeight != 1.0f ||
                    isReversingX || isReversingY || angleInDegrees != 0 || contentScale != 1 ||
                    context().commandManager().checkExtraDataPropertiesForReverse(false)) {
                rectBaseElement.applyVariationWithTranslate(translateX, translateY, scaleWidth, scaleHeight,
                        isReversingX, isReversingY, angleInDegrees, contentScale);
                updateElement = true;
            }
        }else {
            DrUtLogger.error(0, DrUtIdGenerator.stringFromId(internal.elementId()));
        }

        // 要素線幅をセットする
        nextLineWidth = (doNormal) ? internal.nextLineWidth() : internal.prevLineWidth();
        penStyle = null;
        switch (rectBaseElement.type()) {
        case SHAPE:
            penStyle = ((DrShapeElement)rectBaseElement).penStyle();
            break;
        default:
            break;
        }
        updateNextLineWidth=false;
        if (penStyle != null) {
            lineWidth = penStyle.lineWidth();
            // Same unset-width rule as the point-based path: -1 adopts the current width and marks
            // it for recording.
            if (nextLineWidth < 0) {
                nextLineWidth = lineWidth;
                updateNextLineWidth=true;
            }
            if (nextLineWidth != lineWidth) {
                newPenStyle = (DrStPenStyle)penStyle.cloneWithFamily(penStyle.model());
                newPenStyle.setLineWidth(nextLineWidth);
                switch (rectBaseElement.type()) {
                case SHAPE:
                    ((DrShapeElement)rectBaseElement).setPenStyle(newPenStyle);
                    break;
                default:
                    // ここには来ない
                    break;
                }
                updateElement = true;
            }
        }

        // 要素を更新した場合
        if (updateElement) {
            // 選択範囲を保持する
            DrSelection selection = context().selectionManager().getSelectionContainsElement(rectBaseElement);
            if (selection != null) {
                m_selectionMap.put(selection.uid(), selection);
            }

            // 更新のあった要素オブジェクトの uid を格納する
            if (m_updatedElementIds != null) {
                // Collected only when a caller has supplied the set through setUpdatedElementIds.
                m_updatedElementIds.add(rectBaseElement.uid());
            }
            
            // モデルとキャンバスの更新を促す
            setModifiedModel(true);
            setModifiedCanvas(true);
        }

        // 線幅が未設定だった場合は, 内部データを更新するときに
        // 要素の内部情報の線幅(next/prev)も更新しておく
        if (updateNextLineWidth) {
            // Reverse runs store the adopted width on the previous side, which is the side they
            // apply.
            if (updateInternal || updateModel) {
                if (doNormal) {
                    internal.setNextLineWidth(nextLineWidth);
                }else {
                    internal.setPrevLineWidth(nextLineWidth);
                }
                if (updateModel && internal.model()!=null) {
                    if (doNormal) {
                        internal.saveNextLineWidthToModel(internal.model());
                    }else {
                        internal.savePrevLineWidthToModel(internal.model());
                    }
                }
            }
        }
    }

}
