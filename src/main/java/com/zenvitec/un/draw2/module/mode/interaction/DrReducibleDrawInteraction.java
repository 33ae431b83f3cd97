/*
 * Turns one touch sequence into a freehand stroke that is shown on an overlay and then recorded as
 * a model element. beginTouch sets up a per-stroke point array, a cloned pen style and an overlay
 * drawer. moveTouch and endTouch pass each touch point through the middle-point smoother and the
 * path utility, append each resulting end point to the array and copy each segment onto the
 * drawer. At the end a reduced stroke element is built and is either registered at once through a
 * command, or kept in m_elementMap under the drawer's uid until receiveCompletionWithDrawer
 * registers it. destroy waits while such elements are pending, and the last completion finishes
 * it.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrReducedStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrSimpleStrokeElement;

//----------------------------------------------------------------------------------------------------
/*
    線記録インタラクション
*/
public class DrReducibleDrawInteraction implements DrInteraction, DrOvDrawerOwner
{
    /*
        自由な線を描画する。
    
        タッチ座標を描画データとして記録し、タッチパスを描画する。
    
        設定が持つsimpleStrokeSmoothnessの値は、その線のタッチ座標が
        記録される密度、すなわち滑らかさに影響する。
    */
    
    private DrModuleContext         m_context;
    /**
     * Cloned for each stroke in beginTouch and dropped at the end or cancel of that stroke.
     */
    private DrStSimplePenStyle      m_penStyle;
    /**
     * Its result points hold the start point, then (control, end) pairs for each added segment;
     * its inferential points give a preview curve.
     */
    private DrUtMiddlePointSmoother m_smoother;
    private DrUtPathUtility         m_pathUtility;
    
    /**
     * A negative value (the default -1) means no fixed order, so marker mode or the default order
     * applies; a value of 0 or more is passed to addElement as is.
     */
    private int                     m_insertOrder;
    /**
     * When true, a stroke that ends inside the overlay is registered only after its drawer
     * completes, not in endTouch.
     */
    private boolean                 m_delayCompletion;
    private boolean                 m_doNotClearOverlay;
    /**
     * Used only while insertOrder is negative: the order then comes from the marking at the
     * stroke's start point.
     */
    private boolean                 m_markerModeEnabled;
    
    /**
     * Drawer and point array of the stroke in progress; both are null between strokes.
     */
    private DrOvSimpleStrokeDrawer  m_drawer;
    private PointArray              m_points;
    
    /**
     * Elements waiting for their drawer to complete, keyed by drawer uid; whether this map is
     * empty decides isDrawing and whether destroy is put off.
     */
    private SparseArray<DrSimpleStrokeElement>  m_elementMap;
    /**
     * Fixed insert order per drawer uid, written only when insertOrder was 0 or more at the end of
     * the stroke.
     */
    private SparseIntArray                      m_orderMap;
    /**
     * Start point per drawer uid, written only in marker mode and used to look up the order at
     * completion.
     */
    private SparseArray<PointF>                 m_markingPointMap;
    
    private boolean                 m_isActive;
    /**
     * Set when beginTouch rejects a touch, so that the moves of that touch are skipped; its end or
     * cancel clears it again.
     */
    private boolean                 m_ignoreTouch;
    /**
     * True between a put-off destroy and the last drawer completion, so a second destroy call in
     * that time does nothing.
     */
    private boolean                 m_delayingDestruction;
    /**
     * Increased once per accepted stroke, so each drawer gets its own uid as the key for the three
     * maps.
     */
    private int                     m_idCounter;
    
    //----------------------------------------------------------------------------------------------------
    /*
        初期化する。
    */
    public DrReducibleDrawInteraction(DrModuleContext context)
    {
        //----- フィールドを初期化
        m_context                   = context;
        
        //----- フィールドを生成
        m_smoother = new DrUtMiddlePointSmoother();
        // The smoothness setting controls how densely touch points are recorded.
        m_smoother.setSmoothness(m_context.settings().simpleStrokeSmoothness);
        m_smoother.setInferenceRatio1(m_context.settings().middlePointSmootherInferenceRatio1);
        m_smoother.setInferenceRatio2(m_context.settings().middlePointSmootherInferenceRatio2);
        
        m_pathUtility = new DrUtPathUtility();
        m_elementMap = new SparseArray<DrSimpleStrokeElement>();
        m_orderMap = new SparseIntArray();
        m_markingPointMap = new SparseArray<PointF>();
        m_ignoreTouch = false;
        m_delayingDestruction = false;
        
        //----- 線を挿入する順序を設定
        setInsertOrder(-1);
        
        //----- 線のオーバーレイへの描画を完了まで遅延する設定を設定
        setDelayCompletion(true);
        
        //----- 線のオーバーレイへの描画をクリアしない設定を設定
        setDoNotClearOverlay(false);
        
        //----- タッチ位置でマーキング発行する設定を設定
        setMarkerModeEnabled(false);
    }
    
    public int insertOrder()                     { return m_insertOrder; }
    public void setInsertOrder(int value)        { m_insertOrder = value; }
    
    public boolean delayCompletion()             { return m_delayCompletion; }
    public void setDelayCompletion(boolean value){ m_delayCompletion = value; }
    
    public boolean doNotClearOverlay()           { return m_doNotClearOverlay; }
    public void setDoNotClearOverlay(boolean value){ m_doNotClearOverlay = value; }
    
    public boolean markerModeEnabled()           { return m_markerModeEnabled; }
    public void setMarkerModeEnabled(boolean value){ m_markerModeEnabled = value; }
    
    /**
     * True only while finished strokes wait for their drawer to complete; a stroke still under the
     * finger is not counted.
     */
    public boolean isDrawing(){
        boolean result = false;
        if(m_elementMap != null){
            synchronized (m_elementMap){
                if( m_elementMap.size() > 0 ){
                    result = true;
                }
            }
        }
        return result;
    }
    
    //----------------------------------------------------------------------------------------------------
    //DrInteractionインターフェース
    
    public DrInteraction.Type type()
    {
        return DrInteraction.Type.REDUCIBLE_DRAW;
    }
    
    //----------------------------------------------------------------------------------------------------
    //タッチされた
    
    public void handleTouch(DrOvTouch touch)
    {
        //----- 引数をチェック
        if( touch == null ) { DrUtLogger.error(0, null); return; }
        
        //----- タッチタイプに応じた処理を行う
        switch( touch.type() ){
        case   BEGAN    : beginTouch(touch); break;
        case   MOVED    : moveTouch(touch); break;
        case   ENDED    : endTouch(touch); break;
        case   CANCELED : cancelTouch(touch); break;
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    //破棄された
    
    public void destroy()
    {
        // While destruction is put off, further calls fall through and do nothing; the last
        // completion clears the flag and calls destroy again.
        if(! m_delayingDestruction){
            if( m_elementMap != null ){
                synchronized (m_elementMap){
                    // オーバーレイへの描画が完了するまで待つ
                    if( m_elementMap.size() > 0 ){
                        // Elements are still pending, so this object is handed to the context with
                        // stockObject and torn down later, after the last completion calls
                        // unstockObject.
                        m_delayingDestruction = true;
                        m_context.stockObject(this);
                        return;
                    }
                    
                    // elementのmodelおよびelementを破棄する
                    int n = m_elementMap.size();
                    for( int i = 0; i < n; i++ ){
                        DrElement element = m_elementMap.valueAt(i);
                        if( element.model() != null ){
                            DrAcModel.destroy(element.model());
                        }
                        element.destroy();
                    }
                    m_elementMap.clear();
                }
            }
            
            //+++++ フィールドの参照を放棄
            
            // 未完描画があれば取り消す
            cancel();
            
            if( m_orderMap != null ){
                synchronized (m_orderMap){
                    m_orderMap.clear();
                    m_orderMap = null;
                }
            }
            
            if( m_markingPointMap != null ){
                synchronized (m_markingPointMap){
                    m_markingPointMap.clear();
                    m_markingPointMap = null;
                }
            }
            
            // receiveCompletionWithDrawer checks m_context for null before it registers an
            // element.
            m_context                   = null;
            
            m_smoother                  = null;
            m_pathUtility               = null;
        }
    }
    
    public boolean isActive(){
        return m_isActive;
    }
    
    public void setIsActive(boolean isActive){
        m_isActive = isActive;
    }
    
    //----------------------------------------------------------------------------------------------------
    //DrOvDrawerOwnerインターフェース
    
    public void receiveCompletionWithDrawer(DrOvDrawer drawer)
    {
        int elementCount = 0;
        DrElement element = null;
        // The drawer uid is the key shared by m_elementMap, m_orderMap and m_markingPointMap.
        int drawerId = drawer.uid();
        
        synchronized (m_elementMap){
            //----- マップからdrawerのIDに対応するelementを取り出して削除する
            element = m_elementMap.get(drawerId);
            // Removed before counting, so elementCount is the number of elements still pending; 0
            // means this was the last one.
            m_elementMap.remove(drawerId);
            elementCount = m_elementMap.size();
        }
        
        //----- マップからIDとdrawerがあればorderをのぞく
        int order = -1;
        if( m_orderMap != null ){
            synchronized (m_orderMap){
                // Gives -1 when no fixed order was stored for this uid.
                order = m_orderMap.get(drawerId,order);
            }
        }
        
        //----- オーダーマップにIDが登録されていない場合マーキング位置情報からorderを取得
        if(( order < 0 ) && ( m_markingPointMap != null )){
            synchronized (m_markingPointMap){
                PointF locationPoint = m_markingPointMap.get(drawerId);
                if(locationPoint != null){
                    order = m_context.getMarkingOrderAtPoint(locationPoint);
                }
            }
        }
        
        //----- 線を登録
        if( element != null ){
            if( m_context != null ){
                addElement(element,order);
            }
        }
        
        //----- 線を消す
        if( doNotClearOverlay() == false ){
            if( drawer.layer() != null ){
                drawer.layer().removeDrawer(drawer);
            }
        }
        
        //----- 破棄待ちなら
        if( m_delayingDestruction == true ){
            // 最後の線なら自身を破棄する
            if( elementCount == 0 ){
                // Cleared before destroy is called, so that call does the full teardown and does
                // not put itself off again.
                m_delayingDestruction = false;
                m_context.unstockObject(this);
                destroy();
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    //タッチが始まった
    
    private void beginTouch(DrOvTouch touch)
    {
        //----- タッチ位置に線を引き始めることを許可しなければ何もしない
        if(! m_context.checkDrawabilityAtPoint(touch.point()) ){
            // Later events of this touch are dropped through m_ignoreTouch.
            m_ignoreTouch = true;
            return;
        }
        
        //+++++ タッチ処理を開始
        
        //----- 一時フィールドを生成
        m_points = DrAcPointArray.newPointArray();
        // The style for this touch is cloned with the model as its family, so later style changes
        // do not affect this stroke.
        m_penStyle = (DrStSimplePenStyle)(m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model()));
        
        //----- 最初の描画を開始する
        m_drawer = new DrOvSimpleStrokeDrawer();
        m_drawer.setOwner(this);
        // Post-increment: the first stroke gets uid 0, the next one 1.
        m_drawer.setUid(m_idCounter++);
        m_drawer.setStyle(m_penStyle);
        
        // The drawer goes on the stroke layer whose id the context gives.
        DrOvDrawerLayer layer = (DrOvDrawerLayer)touch.overlay().layerWithId(m_context.strokeLayerId());
        layer.addDrawer(m_drawer);
        
        //+++++ ポイント処理を開始
        
        //----- 開始点
        m_smoother.beginAtPoint(touch.point());
        // Index 0 of the result points is the start point placed by beginAtPoint.
        PointF startPoint = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
        
        //----- パス生成ユーティリティを初期化
        m_pathUtility.setOptimizeForAcuteAngle(true);
        // The path utility may move the start point later (see startPointMoved), so the recorded
        // first point comes from lastStartPoint.
        m_pathUtility.beginConstructionAtPoint(startPoint);
        
        //----- データ生成
        DrAcPointArray.addPoint((m_pathUtility.lastStartPoint()), m_points);
        
        //----- ビジュアル生成
        m_drawer.begin();
        m_drawer.moveToPoint(startPoint);
    }
    
    //----------------------------------------------------------------------------------------------------
    //タッチが動いた
    
    private void moveTouch(DrOvTouch touch)
    {
        if( m_ignoreTouch )return;
        
        //----- 参照をキャッシュ
        int index1;
        
        //+++++ スムーザポイントを処理
        
        index1 = DrAcPointArray.count(m_smoother.resultPoints());
        
        //----- スムーザポイント移動
        m_smoother.moveAtPoint(touch.point());
        
        //----- スムーザポイント
        PointF controlPoint1 = DrAcPointArray.pointAtIndex(index1++, m_smoother.resultPoints());
        PointF endPoint1 = DrAcPointArray.pointAtIndex(index1++, m_smoother.resultPoints());
        
        //+++++ パスを処理
        
        //----- パス追加
        m_pathUtility.addQuadCurveToPoint(endPoint1, controlPoint1);
        
        //----- データ生成
        DrAcPointArray.addPoint(m_pathUtility.lastEndPoint(), m_points);
        
        //----- ビジュアル生成
        if( m_pathUtility.startPointMoved() ){
            m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
        }
        
        // The drawer copies the segment in the form the path utility chose: one quad curve, one
        // line to the end, or two lines through the control point.
        switch( m_pathUtility.addedPathType() ){
        case    QUAD_CURVE          :
            m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
            break;
        case    SINGLE_LINE_SEGMENT :
            m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
            break;
        case    DOUBLE_LINE_SEGMENTS:
            m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
            m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
            break;
        }
        
        //+++++ インターポレートポイントを処理
        if( DrAcPointArray.count(m_smoother.inferentialPoints()) == 2 ){
            m_drawer.addTemporaryQuadCurveToPoint(DrAcPointArray.pointAtIndex(1,m_smoother.inferentialPoints()), DrAcPointArray.pointAtIndex(0,m_smoother.inferentialPoints()));
        }
    }
    //----------------------------------------------------------------------------------------------------
    //タッチが終わった
    
    private void endTouch(DrOvTouch touch)
    {
        if( m_ignoreTouch ){
            m_ignoreTouch = false;
            return;
        }
        
        //----- 参照をキャッシュ
        int count1;
        int index1;
        
        //+++++ スムーザポイントを処理
        
        index1 = DrAcPointArray.count(m_smoother.resultPoints());
        
        //----- スムーザポイント終了
        count1 = m_smoother.endAtPoint(touch.point());
        
        //----- スムーザポイント
        for( int i = 0; i < count1; i += 2 ){
            PointF controlPoint1 = DrAcPointArray.pointAtIndex(index1++, m_smoother.resultPoints());
            PointF endPoint1 = DrAcPointArray.pointAtIndex(index1++, m_smoother.resultPoints());
            
            //+++++ パスを処理
            
            //----- パス追加
            m_pathUtility.addQuadCurveToPoint(endPoint1, controlPoint1);
            
            //----- データ生成
            DrAcPointArray.addPoint((m_pathUtility.lastEndPoint()), m_points);
            
            //----- ビジュアル生成
            if( m_pathUtility.startPointMoved() ){
                m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
            }
            
            switch( m_pathUtility.addedPathType() ){
            case    QUAD_CURVE          :
                m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
                break;
            case    SINGLE_LINE_SEGMENT :
                m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                break;
            case    DOUBLE_LINE_SEGMENTS:
                m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
                m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                break;
            }
        }
        
        //+++++ 完了まで遅延する設定の場合は、線のオーバーレイへの描画が完了した時点で
        // 登録できるようelementをマップに保持する
        //----- 線を生成
        DrReducedStrokeElement element = DrReducedStrokeElement.newReducedStrokeElementWithFamily(m_context.model(),m_context,null);
        element.setPenStyle(m_penStyle);
        element.setReducerZoom(m_context.displayZoom());
        element.setReducerDelta(m_context.settings().reducerDelta/element.reducerZoom());
        // The point array now belongs to the element; m_points is set to null below, so the next
        // stroke gets a new array.
        element.setPoints(m_points);
        
        //----- ドローを終了
        boolean isEndInOverlay = touch.overlay().containsPoint(touch.point());
        if(( isEndInOverlay == true ) && ( delayCompletion() == true )){
            int drwarId = m_drawer.uid();
            synchronized (m_elementMap) {
                m_elementMap.put(drwarId, element);
            }
            // オーダーが0以上の場合
            if( insertOrder() >= 0 ){
                // オーダーマップにIDとオーダーを登録
                synchronized (m_orderMap) {
                    m_orderMap.put(drwarId, insertOrder());
                }
            } else if( markerModeEnabled() == true ){
                // マーキングが有効な場合に使用される
                synchronized (m_markingPointMap) {
                    m_markingPointMap.put(drwarId, touch.startPoint());
                }
            }
            
        } else {
            // 完了まで遅延する設定ではない場合は即データに反映し消去前の描画も行わない
            // オーダー値の取得
            int order = insertOrder();
            if (( order < 0 ) && ( markerModeEnabled() == true )) {
                // マーキングが有効な場合に使用される
                order = m_context.getMarkingOrderAtPoint(touch.startPoint());
            }
            
            // 線を登録
            addElement(element,order);
        }
        
        //----- 線を消す
        if( isEndInOverlay == true ){
            // The drawing is ended normally; for a delayed stroke, receiveCompletionWithDrawer,
            // the owner callback set in beginTouch, is where the element gets registered.
            m_drawer.end();
            
        } else {
            // Ending outside the overlay leaves nothing on screen: the drawer is cancelled and
            // taken off its layer.
            m_drawer.cancel();
            if( m_drawer.layer() != null ){
                m_drawer.layer().removeDrawer(m_drawer);
            }
        }
        
        //+++++ スムーザとパス生成ユーティリティをクリア
        m_smoother.clear();
        m_pathUtility.clearConstruction();
        
        //+++++ 一時フィールドを放棄
        
        m_drawer    = null;
        m_penStyle  = null;
        m_points    = null;
    }
    
    //----------------------------------------------------------------------------------------------------
    //タッチがキャンセルされた
    private void cancelTouch(DrOvTouch touch)
    {
        // A cancelled rejected touch only clears the flag; nothing was drawn.
        if( m_ignoreTouch ){
            m_ignoreTouch = false;
            return;
        }
        
        //----- タッチ処理をキャンセル
        cancel();
    }
    
    //----------------------------------------------------------------------------------------------------
    //描画をキャンセルする
    private void cancel()
    {
        //+++++ 描画が始まっていれば未完で終わる
        if( m_drawer != null ){
            //----- 線を消す
            m_drawer.cancel();
            if( m_drawer.layer() != null ){
                m_drawer.layer().removeDrawer(m_drawer);
            }
            
            //----- フィールドを放棄
            m_drawer = null;
        }
        //+++++ スムーザとパス生成ユーティリティをクリア
        if( m_smoother       != null ) m_smoother.clear();
        if( m_pathUtility    != null ) m_pathUtility.clearConstruction();
        
        //+++++ 一時フィールドを放棄
        
        m_penStyle  = null;
        m_points    = null;
    }
    
    //----------------------------------------------------------------------------------------------------
    //線を登録する
    
    private void addElement(DrElement element,int order)
    {
        //----- エレメントに情報をセット
        element.setInformation(m_context.generateInformation());
        
        //----- 追加ディレクションを生成
        DrAddRemoveDirection direction = (DrAddRemoveDirection)(new DrAddRemoveDirection().initWithContext(m_context));
        // The order is passed on as is, so -1 reaches the direction when no order was found.
        direction.addElement(element, order, null);
        
        //----- コマンドを実行
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        // The command is permanent for every collaborator and is run with the REGISTER execution
        // type.
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
        
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
}
//----------------------------------------------------------------------------------------------------
