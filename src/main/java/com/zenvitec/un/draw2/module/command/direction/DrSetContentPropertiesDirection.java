/*
 * Records one change of the content's bounds rectangle, angle in degrees and scale as an undoable
 * direction that holds both the next and the previous values. init_ copies the context's current
 * values into both sets, and the setters then replace the next set.
 * executeAndCreateReverseDirection_ picks a set by execution type and applies it to the context;
 * on UNDO or REDO of a restored direction it also writes the context's current values back into
 * the bound model. saveToModel_ and restoreFromModel_ store the values under short n* and p* keys.
 * beforeSendModel and afterSendModel add and remove a reverse mark and record the collaboration id
 * per target.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandManager;

/**
 * The instance is its own reverse: hasReverse_ returns true, and execution returns this. The same
 * object applies next values for forward execution types and previous values for UNDO and REVERSE.
 */
public class DrSetContentPropertiesDirection extends DrDirection {

    /**
     * モデルのプロパティ名：r（アンドゥ・リドゥ復元タイプ）
     */
    private static final String MODEL_PROPERTY_RESTORE_TYPE = "r";
    /**
     * Stored under key r. REVERSE means the model's n* keys hold this direction's previous values
     * and its p* keys hold the next ones, so restoreFromModel_ swaps them. beforeSendModel writes
     * it only for UNDO and REVERSE.
     */
    private enum DrRestoreType {
        /** 通常 */
        NORMAL,
        /** 逆 */
        REVERSE,
    }
    
    /**
     * モデルのプロパティ名：nx（次のコンテントのX座標）
     */
    private static final String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X = "nx";
    /**
     * モデルのプロパティ名：ny（次のコンテントのY座標）
     */
    private static final String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y = "ny";
    /**
     * モデルのプロパティ名：nw（次のコンテントの幅）
     */
    private static final String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH = "nw";
    /**
     * モデルのプロパティ名：nh（次のコンテントの高さ）
     */
    private static final String MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT = "nh";
    /**
     * モデルのプロパティ名：na（次のコンテントの角度）
     */
    private static final String MODEL_PROPERTY_NEXT_CONTENT_ANGLE = "na";
    /**
     * モデルのプロパティ名：ns（次のコンテントのスケール率）
     */
    private static final String MODEL_PROPERTY_NEXT_CONTENT_SCALE = "ns";
    /**
     * モデルのプロパティ名：px（前のコンテントのX座標）
     */
    private static final String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X = "px";
    /**
     * モデルのプロパティ名：py（前のコンテントのY座標）
     */
    private static final String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y = "py";
    /**
     * モデルのプロパティ名：pw（前のコンテントの幅）
     */
    private static final String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH = "pw";
    /**
     * モデルのプロパティ名：ph（前のコンテントの高さ）
     */
    private static final String MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT = "ph";
    /**
     * モデルのプロパティ名：pa（前のコンテントの角度）
     */
    private static final String MODEL_PROPERTY_PREV_CONTENT_ANGLE = "pa";
    /**
     * モデルのプロパティ名：ps（前のコンテントのスケール率）
     */
    private static final String MODEL_PROPERTY_PREV_CONTENT_SCALE = "ps";
    
    /**
     * 処理対象のモデル
     */
    private IModel m_model;
    /**
     * コラボレーション時の各操作の共通ターゲットID。アンドゥ、リドゥ時に新しい操作を無効化する場合に必要。
     */
    private DrUtId m_commonTargetId;
    /**
     * コンテントの矩形
     */
    private RectEx m_nextContentBounds;
    /**
     * コンテントの角度（度）
     */
    private float m_nextContentAngleInDegrees;
    /**
     * コンテントのスケール率
     */
    private float m_nextContentScale;
    /**
     * コンテントの矩形（直前データ）
     */
    private RectEx m_prevContentBounds;
    /**
     * コンテントの角度（度）（直前データ）
     */
    private float m_prevContentAngleInDegrees;
    /**
     * コンテントのスケール率（直前データ）
     */
    private float m_prevContentScale;
    
    // ####################################################################################################
    // Getter/Setter
    // ####################################################################################################
    
    /**
     * コンテントの矩形を取得します。
     */
    public RectEx contentBounds() {
        return m_nextContentBounds;
    }
    
    /**
     * コンテントの矩形を設定します。
     */
    public void setContentBounds(RectEx contentBounds) {
        m_nextContentBounds = contentBounds;
    }
    
    /**
     * コンテントの角度（度）を取得します。
     * @return コンテントの角度
     */
    public float contentAngleInDegrees() {
        return m_nextContentAngleInDegrees;
    }
    
    /**
     * コンテントの角度（度）を設定します。
     * @param contentAngleInDegrees コンテントの角度
     */
    public void setContentAngleInDegrees(float contentAngleInDegrees) {
        // The angle goes through DrUtMathUtility.adjustDegree before it is stored. The radian
        // setter below stores its converted value without that step.
        m_nextContentAngleInDegrees = DrUtMathUtility.adjustDegree(contentAngleInDegrees);
    }

    /**
     * コンテントの角度（ラジアン）を取得します。
     * @return コンテントの角度
     */
    public float contentAngleInRadians() {
        // Only degrees are stored, so this converts on each call.
        return DrUtMathUtility.radianFromDegree(m_nextContentAngleInDegrees);
    }
    
    /**
     * コンテントの角度（ラジアン）を設定します。
     * @param contentAngleInRadians コンテントの角度
     */
    public void setContentAngleInRadians(float contentAngleInRadians) {
        m_nextContentAngleInDegrees = DrUtMathUtility.degreeFromRadian(contentAngleInRadians);
    }
    
    /**
     * コンテントのスケール率を取得します。
     * @return コンテントのスケール率
     */
    public float contentScale() {
        return m_nextContentScale;
    }
    
    /**
     * コンテントのスケール率を設定します。
     * @param contentScale コンテントのスケール率
     */
    public void setContentScale(float contentScale) {
        // スケール率が０の場合はなにもしない
        if (contentScale == 0.0f) {
            // A zero scale is refused: the error is logged and the earlier next scale, from init_
            // or a prior call, stays in place.
            DrUtLogger.error(0, null);
            return;
        }
        
        m_nextContentScale = contentScale;
    }
    
    // ####################################################################################################
    // ライフサイクルメソッド
    // ####################################################################################################
    
    @Override
    protected boolean init_() {
        
        // Copies the context's current bounds, angle and scale as the next values, which the
        // setters can then replace.
        m_nextContentBounds = context().contentBounds();
        m_nextContentAngleInDegrees = context().contentAngleInDegrees();
        m_nextContentScale = context().contentScale();

        // Prev gets the same values, so until a setter runs every comparison during execution
        // matches and the display is not updated. The two bounds fields start as the same object
        // reference.
        m_prevContentBounds = m_nextContentBounds;
        m_prevContentAngleInDegrees = m_nextContentAngleInDegrees;
        m_prevContentScale = m_nextContentScale;
        
        // A common target id is created only while collaborating. Otherwise it stays null, and
        // afterSendModel still passes that null to setLatestCollaborationIdOfTarget.
        if (context().isCollaborating()) {
            m_commonTargetId = new DrUtId();
        }

        return true;
    }
    
    // ####################################################################################################
    // パッケージメソッド（状態プロパティのgetter）
    // ####################################################################################################
    
    /**
     * {@inheritDoc}
     */
    @Override
    DrDirectionType type_() {
        return DrDirectionType.SET_CONTENT_PROPERTIES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {

        // Starts as this, so every exit returns the instance when a reverse direction is requested
        // and null otherwise.
        DrDirection reverseDirection = this;
        
        // コンテントが未設定の場合は何もしない。
        if (IOSUtil.CGRectIsNull(m_nextContentBounds)) {
            // With null next bounds nothing is applied or written to the model; only the
            // return-value rule runs.
            if (!createReverseDirection) {
                reverseDirection = null;
            }
            return reverseDirection;
        }

        // コラボレーションの場合、新規操作が無効化されるか否かをチェック
        if (context().isCollaborating()) {
            
            DrCommandManager commandManager = context().commandManager();
            DrUtId collaborationId = this.collaborationId();

            // コラボレーションIDがブランチの最後に該当するか否かをチェック
            if (collaborationId != null && this.bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {

                DrUtId latestCollaborationIdOfTarget = commandManager.getLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.SET_CONTENT_PROPERTIES);

                if (latestCollaborationIdOfTarget != null) {
    
                    // コラボレーションIDの長さが同じ場合、処理対象ターゲットの最後のコラボレーションIDをクリア
                    if (collaborationId.count() == latestCollaborationIdOfTarget.count()) {

                        commandManager.setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.SET_CONTENT_PROPERTIES, null);
                    }
                    // 処理対象ターゲットの最後のコラボレーションIDの方が長い場合、新規操作を無効化
                    else if (collaborationId.count() < latestCollaborationIdOfTarget.count()) {

                        if (!createReverseDirection) {
                            reverseDirection = null;
                        }
                        return reverseDirection;
                    }
                    // 自分のコラボレーションIDの方が長いのは異常事態
                    else {
                        // A longer own id is logged as error 0 with the id's text, and execution
                        // continues.
                        DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
                    }
                }
                else {
                    // No record for the target is logged as error 1 with the id's text, and
                    // execution also continues.
                    DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
                }
            }
        }

        // updateModel becomes true only for UNDO and REDO, and only when restoreFromModel_ has
        // bound a model. doNormal selects the next values for NORMAL, REGISTER and REDO, and the
        // previous values for UNDO and REVERSE.
        boolean updateModel = false;
        boolean doNormal = true;
        
        switch (this.executionType()) {

            // 実行。
            case NORMAL:
                updateModel = false;
                doNormal = true;
                break;

            // 登録。
            case REGISTER:
                // 何もしない
                updateModel = false;
                doNormal = true;
                break;

            // アンドゥ。
            case UNDO:
                updateModel = (m_model != null);
                doNormal = false;
                break;

            // リドゥ。
            case REDO:
                updateModel = (m_model != null);
                doNormal = true;
                break;

            // リバース。
            case REVERSE:
                updateModel = false;
                doNormal = false;
                break;

            default:
                // An unknown execution type logs error 2 and returns before any change.
                DrUtLogger.error(2, null);
                if (!createReverseDirection) {
                    reverseDirection = null;
                }
                return reverseDirection;
        }
        
        // モデルの更新
        if (updateModel) {
            // On REDO the next values are about to be applied. Each previous value that differs
            // from the context is replaced in the model's p* keys by what is on screen now, so a
            // later undo returns there. Only the model is written; the fields keep their restored
            // values.
            if (doNormal) {
                // 戻るをリドゥする。今の値を直前データとして保存。
                if (!DrUtMathUtility.checkEquality(m_prevContentBounds, context().contentBounds(), 5)) {
                    savePrevContentBoundsToModel(m_model, context().contentBounds());
                }
                if (!DrUtMathUtility.checkEquality(m_prevContentAngleInDegrees, context().contentAngleInDegrees(), 5)) {
                    savePrevContentAngleInDegreesToModel(m_model, context().contentAngleInDegrees());
                }
                if (!DrUtMathUtility.checkEquality(m_prevContentScale, context().contentScale(), 5)) {
                    savePrevContentScaleToModel(m_model, context().contentScale());
                }
            }
            else {
                // 進むをアンドゥする。今の値を次の値として保存。
                if (!DrUtMathUtility.checkEquality(m_nextContentBounds, context().contentBounds(), 5)) {
                    // On UNDO, the mirror case: each next value that differs from the context is
                    // written to the n* keys from the context's current state.
                    saveNextContentBoundsToModel(m_model, context().contentBounds());
                }
                if (!DrUtMathUtility.checkEquality(m_nextContentAngleInDegrees, context().contentAngleInDegrees(), 5)) {
                    saveNextContentAngleInDegreesToModel(m_model, context().contentAngleInDegrees());
                }
                if (!DrUtMathUtility.checkEquality(m_nextContentScale, context().contentScale(), 5)) {
                    saveNextContentScaleToModel(m_model, context().contentScale());
                }
            }
        }
        
        // 描画の更新
        if (doNormal) {
            // 進む
            if ((!DrUtMathUtility.checkEquality(m_nextContentBounds, context().contentBounds(), 5) ||
                    !DrUtMathUtility.checkEquality(m_nextContentAngleInDegrees, context().contentAngleInDegrees(), 5) ||
                    !DrUtMathUtility.checkEquality(m_nextContentScale, context().contentScale(), 5))) {
                // The context is updated in one call, and only if at least one of bounds, angle or
                // scale differs from its current value. A repeated execution with matching values
                // therefore triggers no update.
                context().updateContentBounds(m_nextContentBounds, m_nextContentAngleInDegrees, m_nextContentScale);
            }
        } else {
            // 戻る
            if ((!DrUtMathUtility.checkEquality(m_prevContentBounds, context().contentBounds(), 5) ||
                    !DrUtMathUtility.checkEquality(m_prevContentAngleInDegrees, context().contentAngleInDegrees(), 5) ||
                    !DrUtMathUtility.checkEquality(m_prevContentScale, context().contentScale(), 5))) {
                // For UNDO and REVERSE, the previous values are restored together under the same
                // only-if-different rule.
                context().updateContentBounds(m_prevContentBounds, m_prevContentAngleInDegrees, m_prevContentScale);
            }
        }

        // リバースディレクションを生成
        if (!createReverseDirection) {
            // Returns this when a reverse direction is requested and null otherwise.
            reverseDirection = null;
        }

        return reverseDirection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canSave_() {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    boolean hasReverse_() {
        return true;
    }
      
    /**
     * {@inheritDoc}
     */
    @Override
    boolean restoreFromModel_(IModel model) {
        
        boolean result = false;
        
        // Kept so a later UNDO or REDO can write the context's current values into this model.
        m_model = model;

        // A model without the r key restores as NORMAL.
        DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);

        boolean restoreNormal = true;

        switch (restoreType) {

            // REVERSE clears restoreNormal and falls through into the NORMAL case. Both cases
            // share the reading code; only the destination fields are swapped.
            case REVERSE:
                restoreNormal = false;
            case NORMAL:
            {
                // The defaults, 0 for position, size and angle and 1.0 for scale, equal the values
                // the save helpers remove from the model. An absent key therefore restores the
                // value that was not written. Example: bounds (0, 20, 100, 50) are saved as ny, nw
                // and nh only, and reading gets x = 0 from the default.
                float x = 0, y = 0, width = 0, height = 0, angle = 0;
                float scale = 1.0f;

                x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, x, model);
                y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, y, model);
                width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, width, model);
                height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, height, model);
                angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_ANGLE, angle, model);
                scale = DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_SCALE, scale, model);

                // In a REVERSE-marked model the n* keys fill the prev fields, and the p* keys read
                // below fill the next fields.
                if (restoreNormal) {
                    m_nextContentBounds = new RectEx(x, y, width, height);
                    m_nextContentAngleInDegrees = angle;
                    m_nextContentScale = scale;
                } else {
                    m_prevContentBounds = new RectEx(x, y, width, height);
                    m_prevContentAngleInDegrees = angle;
                    m_prevContentScale = scale;
                }
                
                // Resets to the defaults, so a missing p* key does not take the n* value just
                // read.
                x = 0f; y = 0f; width = 0f; height = 0f; angle = 0f; scale = 1.0f;

                x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, x, model);
                y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, y, model);
                width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, width, model);
                height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, height, model);
                angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_ANGLE, angle, model);
                scale = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_SCALE, scale, model);

                if (restoreNormal) {
                    m_prevContentBounds = new RectEx(x, y, width, height);
                    m_prevContentAngleInDegrees = angle;
                    m_prevContentScale = scale;
                }
                else {
                    m_nextContentBounds = new RectEx(x, y, width, height);
                    m_nextContentAngleInDegrees = angle;
                    m_nextContentScale = scale;
                }
                
                result = true;
            }
            break;

            default:
                // Any other restore type logs error 0 and returns false. m_model has already been
                // set at that point.
                DrUtLogger.error(0, null);
                break;
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean saveToModel_(IModel model) {
        
        // All six groups are written. Each helper writes non-default values and removes defaults
        // (0, or 1.0 for scale), removes all four bounds keys for null bounds, and does nothing
        // for a null model.
        saveNextContentBoundsToModel(model, m_nextContentBounds);
        saveNextContentAngleInDegreesToModel(model, m_nextContentAngleInDegrees);
        saveNextContentScaleToModel(model, m_nextContentScale);
        savePrevContentBoundsToModel(model, m_prevContentBounds);
        savePrevContentAngleInDegreesToModel(model, m_prevContentAngleInDegrees);
        savePrevContentScaleToModel(model, m_prevContentScale);
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void destroy_() {
        
        // Drops the bound model and the common target id.
        m_model = null;
        m_commonTargetId = null;
    }

    @Override
    public void beforeSendModel(IModel model) {
        super.beforeSendModel(model);

        // UNDO and REVERSE sends are marked with r = REVERSE, so a receiver's restoreFromModel_
        // swaps next and prev. Other types leave r unwritten, which reads back as NORMAL. An
        // unknown type logs error 0 and is sent unmarked.
        boolean doNormal = true;

        switch (this.executionType()) {

            case NORMAL:
            case REGISTER:
            case REDO:
                doNormal = true;
                break;

            case UNDO:
            case REVERSE:
                doNormal = false;
                break;

            default:
                DrUtLogger.error(0, null);
                break;
        }

        if (!doNormal) {
            // $r（アンドゥ・リドゥ復元タイプ）プロパティをセット
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);
        }

    }

    @Override
    public void afterSendModel(IModel model) {
        super.afterSendModel(model);

        // The r mark is removed after sending, so the model again reads as NORMAL in later
        // restores. An unknown type logs error 0 and returns before the collaboration id is
        // recorded.
        boolean doNormal = true;

        switch (this.executionType()) {

            case NORMAL:
            case REGISTER:
            case REDO:
                doNormal = true;
                break;

            case UNDO:
            case REVERSE:
                doNormal = false;
                break;

            default:
                DrUtLogger.error(0, null);
                return;
        }

        if (!doNormal) {
            // $rプロパティを削除
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);
        }

        // 処理対象ターゲットの最後のコラボレーションIDを記憶
        context().commandManager().setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.SET_CONTENT_PROPERTIES, this.collaborationId());
    }

    // ####################################################################################################
    // プライベートメソッド
    // ####################################################################################################

    /**
     * モデルに次のコンテントの矩形情報を保存します。
     * @param model
     * @param contentBounds
     */
    private static void saveNextContentBoundsToModel(IModel model, RectEx contentBounds) {

        // Each coordinate is handled separately: nonzero values are written and zeros are removed.
        // The model then holds only keys that differ from the defaults restoreFromModel_ uses.
        if (model != null) {
            // nx,ny,nw,nh
            if (!IOSUtil.CGRectIsNull(contentBounds)) {
                if (contentBounds.x != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, contentBounds.x, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, model);
                }
                if (contentBounds.y != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, contentBounds.y, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, model);
                }
                if (contentBounds.width != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, contentBounds.width, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, model);
                }
                if (contentBounds.height != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, contentBounds.height, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, model);
                }
            } else {
                // Null bounds remove all four keys, which restore as a rectangle of zero size at
                // the origin.
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_X, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_Y, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_WIDTH, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_BOUNDS_HEIGHT, model);
            }
        }
    }
    
    /**
     * モデルに次のコンテントの角度を保存します。
     * @param model
     * @param contentAngleInDegrees
     */
    private static void saveNextContentAngleInDegreesToModel(IModel model, float contentAngleInDegrees) {
        
        if (model != null) {
            // na
            if (contentAngleInDegrees != 0) {
                // An angle of 0 is removed rather than written; 0 is also the restore default.
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_ANGLE, contentAngleInDegrees, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_ANGLE, model);
            }
            
        }
    }
    
    /**
     * モデルに次のコンテントのスケール率を保存します。
     * @param model
     * @param contentScale
     */
    private static void saveNextContentScaleToModel(IModel model, float contentScale) {
        
        if (model != null) {
            // ns
            if (contentScale != 1.0f) {
                // A scale of 1.0 is removed rather than written, matching the restore default of
                // 1.0.
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CONTENT_SCALE, contentScale, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CONTENT_SCALE, model);
            }
            
        }
    }

    /**
     * モデルに前のコンテントの矩形情報を保存します。
     * @param model
     * @param contentBounds
     */
    private static void savePrevContentBoundsToModel(IModel model, RectEx contentBounds) {
        
        // Same rules as the next-bounds helper, applied to the px, py, pw and ph keys.
        if (model != null) {
            // px,py,pw,ph
            if (!IOSUtil.CGRectIsNull(contentBounds)) {
                if (contentBounds.x != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, contentBounds.x, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, model);
                }
                if (contentBounds.y != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, contentBounds.y, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, model);
                }
                if (contentBounds.width != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, contentBounds.width, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, model);
                }
                if (contentBounds.height != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, contentBounds.height, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, model);
                }
            } else {
                // Null previous bounds clear all four p* keys.
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_X, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_Y, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_WIDTH, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_BOUNDS_HEIGHT, model);
            }
            
        }
        
    }
    
    /**
     * モデルに前のコンテントの角度を保存します。
     * @param model
     * @param contentAngleInDegrees
     */
    private static void savePrevContentAngleInDegreesToModel(IModel model, float contentAngleInDegrees) {
        
        if (model != null) {
            // pa
            if (contentAngleInDegrees != 0) {
                // An angle of 0 removes the pa key instead of writing it.
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_ANGLE, contentAngleInDegrees, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_ANGLE, model);
            }
            
        }
    }
    
    /**
     * モデルに前のコンテントのスケール率を保存します。
     * @param model
     * @param contentScale
     */
    private static void savePrevContentScaleToModel(IModel model, float contentScale) {
        
        if (model != null) {
            // ps
            if (contentScale != 1.0f) {
                // A scale of 1.0 removes the ps key instead of writing it.
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CONTENT_SCALE, contentScale, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CONTENT_SCALE, model);
            }
            
        }
    }
}
