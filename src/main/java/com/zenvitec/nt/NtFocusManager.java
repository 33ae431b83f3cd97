/*
 * Tracks which unit controller of the current note holds focus and moves focus through the
 * controller tree, so that only one unit is focused at a time. requestSetFocus is the main entry:
 * it moves to the UI thread if needed, fires a will-change event with the manager and the target,
 * clears focus from the old holder and from its ancestors outside the target's branch, focuses the
 * target, stores the target's model under the note's "focus" edit value, and fires the changed
 * event. requestKillFocus hands focus to the parent or clears it at the top. The selection queries
 * delegate to the focused unit, but only when it is a container. destroy drops all state.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NtFocusManager {

    /// 現ページ
    private NtNoteController _sheet;
    
    /// フォーカス
    private NtUnitController _focusUnit;
    
    /// フォーカス、ページ変更コールバック
    private  CmEventListener<NtFocusManager> _onFocusOrPageChangedEvent;
    // フォーカス、ページ変更要求コールバック
    private  CmEventListener<Object[]>       _onWillFocusOrPageChangeEvent;
    
    
    /**
     * getter
     * 
     * 現ページ取得
     */
    public NtPageController getCurrentPage() {
        return _sheet.getCurrentPage();
    }
    
    /**
     * getter
     * 
     * フォーカス取得
     */
    public NtUnitController getFocusUnit() {
        return _focusUnit;
    }

	/**
	 * constructor
	 */
	public NtFocusManager(NtNoteController sheet) {
		this._sheet = sheet;
        // Focus starts empty until initFocus or a requestSetFocus call assigns one.
        this._focusUnit = null;
        this._onFocusOrPageChangedEvent = new CmEventListener<NtFocusManager>();
        this._onWillFocusOrPageChangeEvent = new CmEventListener<Object[]>();
	}
    
    /**
     * 初期化
     */
    public void init() {
    }
    
    /**
     * Nulling both event holders makes the null checks in the two call methods skip firing after
     * destroy.
     */
    public void destroy() {
        this._sheet = null;
        this._focusUnit = null;
        this._onFocusOrPageChangedEvent = null;
        this._onWillFocusOrPageChangeEvent = null;
    }
    
    
    /**
     * unitControllerの現在フォーカスのある子以外の子をフォーカスキル
     * 
     * unitControllerに新しいフォーカスを設定する前に、前回フォーカスが設定されていたオブジェクトを無効にする
     * (unitControllerの現在フォーカスのある子以外の子をフォーカスキル)
     * 
     * @param unitController 無効にするオブジェクトの根元
     */
    private void _killFocusDescendent(NtUnitController unitController) {
        // A null unitController is never a descendant, so passing null always takes the second
        // branch: the focused unit is force-killed and the walk up its ancestors runs.
        NtUnitController focusUnit = this.getFocusUnit();
        if (focusUnit != null) {
            // For example, in a tree where layer L contains group G with items X and Y, and X has
            // focus: targeting G kills X without force, because X lies under G. Targeting Y
            // force-kills X, and the loop then stops at G, because Y lies under G.
            if (_isDescendent(focusUnit, unitController)) {
                // 自分の子
                _killFocusFromUnit(focusUnit, false);
                
            } else {
                // 自分でも子でもない
                // 祖先がkillFocusする
                _killFocusFromUnit(focusUnit, true);
                
                // The walk ends when this gives null, when a "$layer" or untyped model is reached,
                // or when an ancestor contains the target.
                NtUnitController parentUnitController = CmUtils.as(focusUnit.getParent(),NtUnitController.class);
                while (parentUnitController != null) {
                    // modelのタイプを得る
                    String modeltype = parentUnitController.getModel().getPropertyAsString("!type");

                    // terminate condition:
                    if ("$layer".equals(modeltype) || modeltype == null) {
                        
                        // layerより上向け処理を続ける意味はない。
                        if (modeltype == null) {
                            // A missing type is logged and treated like a layer, so the walk stops
                            // instead of continuing upward.
                            CmLog.error("_killFocusDescendent: modeltype == null");
                        }
                        break;
                    }
                    
                    // unitControllerの子か？
                    if (_isDescendent(parentUnitController, unitController)) {
                        // 親以降の子孫にフォーカスがあるので、それ以上、外向きkillFocusは必要なし
                        break;
                    }
                    
                    // not terminated
                    _killFocusFromUnit(parentUnitController, true);
                    
                    // 親へ
                    parentUnitController = CmUtils.as(parentUnitController.getParent(),NtUnitController.class);
                }
            }
        }
    }

    /**
     * フォーカス要求
     * 
     * @param unitController フォーカスを設定するオブジェクトのコントローラ
     * @return 他のオブジェクトが稼動を許可しない状態や、フォーカスを受け取ったオブジェクトが他の状態などで
     * フォーカスが受け付けられない場合 false */
    public boolean requestSetFocus(NtUnitController unitController) {
        // Delegates with no focus option.
        return this.requestSetFocus(unitController, null);
    }
    public boolean requestSetFocus(final NtUnitController unitController, final NtFocusOption option) {
        boolean result = false;
        CmTaskManager tm = CmTaskManager.getInstance();

        // Off the UI thread, the same call is re-entered through safeRunOnUIThread and its result
        // is returned, so focus state is only changed on the UI thread.
        if (!tm.isUIThread()) {
            result = tm.safeRunOnUIThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return NtFocusManager.this.requestSetFocus(unitController, option);
                }
            });
        } else {
            try {
                // The will-change event below fires before any of the early returns, so listeners
                // are notified even when focus does not change.
                CmLog.info("requestSetFocus :" + unitController);
                
                // フォーカス、ページ変更要求コールバック
                this.callWillFocusOrPageChangeCallback(unitController);
                
                // A null target only clears the current focus. The result stays false, but the
                // changed event still fires below.
                if (unitController == null) {
                    // フォーカスを転出させる
                    _killFocusDescendent(null);
                    
                } else {
                    // 対象オブジェクトはフォーカスを有しているか 
                    if (unitController.hasFocus()) {
                        // Returns true at once, without firing the changed event.
                        return true;
                    }
                    // フォーカスを設定することは可能か
                    if (!unitController.canFocus()) {
                        // Returns false without touching the current focus and without firing the
                        // changed event.
                        return result;
                    }
                    
                    // フォーカスを転出させる
                    _killFocusDescendent(unitController);
                    // フォーカスを設定する
                    _setFocusToUnit(unitController, option);
                    // The old focus is killed before the new one is set, which satisfies
                    // _setFocusToUnit's precondition that _focusUnit is already null.
                    result = true;
                }
                
                // Reached only after clearing focus to null or after a successful set.
                this.callFocusOrPageChangedCallback();
                
            } catch (Exception e) {
                // A thrown exception is logged and swallowed; the method then returns false unless
                // focus had already been set.
                CmLog.error(e, "NtFocusManager.requestSetFocus");
            }
        }
        return result;
    }
    
    /**
     * newFocusはunit自身またはunitの子孫か
     * 
     * @param unit
     * @param newFocus
     * @return true: newFocusはunit自身またはunitの子孫
     *         false: newFocus == nullは対象外。newFocusはunitの子孫ではない。
     */
    private static boolean _isDescendent(DfController unit, DfController newFocus) {
        // Searches the children depth-first. For example, with unit G having children X and Y, and
        // X having child Z, a newFocus of Z is found through the recursive call on X. unit itself
        // also counts as a match.
        boolean result = false;
        
        if (newFocus != null) {
            if (unit == newFocus) {
                result = true;
                
            } else {
                List<DfController> children = unit.getChildren();
                if (children != null) {
                    for(DfController ctrl: children){
                        if(ctrl == newFocus){
                            result  =  true;
                            break;
                        }
                        // 再帰呼び出し
                        if (_isDescendent(ctrl, newFocus)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * 現在フォーカスを持っているオブジェクトに対してフォーカスキル要求
     * 
     * @return フォーカスを親コントローラへ回した場合 true
     */
    public boolean requestKillFocus() {
        // Returns true only when focus was handed to a parent. With no current focus it does
        // nothing and returns false.
        boolean result = false;
        CmTaskManager tm = CmTaskManager.getInstance();
        
        if (!tm.isUIThread()) {
            result = tm.safeRunOnUIThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return NtFocusManager.this.requestKillFocus();
                }
            });
        } else {
            // 現在、フォーカスを持つコントローラに対してフォーカスをキルさせる
            NtUnitController focusUnit = this.getFocusUnit();
            if (focusUnit != null) {
                NtUnitController parentUnitController = CmUtils.as(focusUnit.getParent(),NtUnitController.class);
                if (parentUnitController != null) {
                    // フォーカスを親コントローラへ回す
                    this.requestSetFocus(parentUnitController, null);
                    result = true;
                }else{
                    // The focused unit has no unit parent, so focus is cleared entirely and false
                    // is returned.
                    this.requestSetFocus(null, null);
                    
                }
            }
        }
        return result;
    }
    
    /**
     * フォーカス、ページ変更コールバックセット
     */
    public void setFocusOrPageChangedCallback(ICmEventHandler<NtFocusManager> callback) {
        // Each call adds another handler rather than replacing the previous one.
        this._onFocusOrPageChangedEvent.add(callback);
    }
    /**
     * フォーカス、ページ変更要求コールバックセット
     */
    public void setWillFocusOrPageChangeCallback(ICmEventHandler<Object[]>callback){
        // Handlers receive an array holding this manager and the target controller, which is null
        // when focus is being cleared.
        this._onWillFocusOrPageChangeEvent.add(callback);
    }
    
    /**
     * page変更時の処理
     * 
     * @param sheet 新しくフォーカスを持つページオブジェクト
     */
    public void changeFocus(NtNoteController sheet) {
        // Only fires the changed event; the given note is not stored or used.
        this.callFocusOrPageChangedCallback();
    }
    
    /**
     * フォーカス、ページ変更コールバック呼び出し
     * 
     */
    private void callFocusOrPageChangedCallback() {
        if (this._onFocusOrPageChangedEvent != null) {
            this._onFocusOrPageChangedEvent.fire(this);
        }
    }
    /**
     * フォーカス、ページ変更要求コールバック呼び出し
     * 
     * @param unitController フォーカスを設定するオブジェクトのコントローラ
     */
    private void callWillFocusOrPageChangeCallback(NtUnitController unitController){
        if(this._onWillFocusOrPageChangeEvent != null){
            this._onWillFocusOrPageChangeEvent.fire(new Object[] {this, unitController});
        }
    }
    
    
    /**
     * rootへのフォーカス
     * 
     * null にフォーカスを設定しない。
     * 
     * rootUnitControllerが有効かチェックする
     * 
     * @return rootUnitControllerが取得出来た場合 true
     */
    public boolean setFocusToRootUnit() {
        NtUnitController rootUnitController = this._getRootUnitController();
        boolean result;
        if (rootUnitController == null) {
            result = false;
            
        } else {
            // The result reports only that a root exists, not whether requestSetFocus accepted the
            // focus.
            this.requestSetFocus(rootUnitController, null);
            result = true;
        }
        return result;
    }
    
    /**
     * ルートcontrollerの取得
     * 
     * @return ルートunit controller
     */
    private NtUnitController _getRootUnitController() {
        // Logs a null root; callers treat null as "no root" and return false.
        NtUnitController rootUnitController = this._sheet.getCurrentRootUnitController();
        if (rootUnitController == null) {
            CmLog.error("_getRootUnitController null");
        }
        return rootUnitController;
    }
    
    /**
     * 引数のコントローラがルートのコントローラかチェック
     * 
     * @param unitController チェックを行うunit controller
     * @return 引数のコントローラがルートのコントローラである場合 true。
     *         unitControllerがnull、root controllerが存在しない場合falseを返す。
     */
    private boolean _isRootUnit(NtUnitController unitController) {
        boolean result = false;
        
        if (unitController != null) {
            NtUnitController rootUnitController = _getRootUnitController();
            // Compares by identity, not equality.
            if (rootUnitController == unitController) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * 現状のフォーカスUnitがルートcontrollerかチェック
     * 
     * @return フォーカスUnitがルートcontrollerであればtrue
     */
    public boolean isFocusUnitRoot() {
        return _isRootUnit(getFocusUnit());
    }
    
    /**
     * _focusUnitにunitを設定
     * 
     * コントローラに対してフォーカスを設定する。
     * _focusUnitを変更するが、こちらで決定したコントローラとの組において
     * フォーカスは前回保持していたオブジェクトと排他的でなければならない。
     * 親と子、兄弟に同時に設定するようなことはできない。
     * 
     * 下記の状態にした後のみ呼ばれるものとする
     * ・コントローラのフォーカス状態は全体の状態に矛盾がない(排他的制御)
     * ・_focusUnitは全体の状態との整合性が取れている
     * 
     * 
     * @param unitController フォーカスを設定するオブジェクトのコントローラ
     */
    private void _setFocusToUnit(NtUnitController unitController, NtFocusOption option) {
        if (this._focusUnit != null) {
            // Logs only; execution still goes on to overwrite _focusUnit.
            CmLog.error("_setFocusToUnit: focus != null");
        }
        
        // edit value にフォーカス先を書き込む
        this._setFocusUnitToEditvalue(unitController);
        
        // The edit value is written before setFocus is called on the unit.
        unitController.setFocus(option);
    }
    
    /**
     * unitをフォーカスキル
     * 
     * _focusUnitがそのコントローラの場合のみフォーカスをキルさせる。
     * _focusUnitは常に解除する
     * 
     * @param unitController フォーカスをキルさせるオブジェクトのコントローラ
     * @param bForce フォーカス中のオブジェクトにもキルさせる
     */
    private void _killFocusFromUnit(NtUnitController unitController, boolean bForce) {
        CmLog.info("_killFocusFromUnit : flag = " + bForce);
        // killFocus is called only when the given unit is the tracked focus. _focusUnit and the
        // edit value are cleared in either case.
        if (this._focusUnit == unitController) {
            unitController.killFocus(bForce);
        }
        this._setFocusUnitToEditvalue(null);
    }
    
    /**
     * unit controllerをeditValueに設定する
     */
    private void _setFocusUnitToEditvalue(NtUnitController controller) {
        // set _focusUnit
        this._focusUnit = controller;
        
        // After destroy the note is gone, so only the field is updated.
        if (this._sheet != null) {
            IModel model = controller == null 
                    ? null 
                    : controller.getModel();
            this._sheet.setEditValueWithModel("focus", model);
        }
    }
    
    /**
     * editvalueからモデルを取得
     * 
     * モデルの情報をログに出すのみで、controllerは返さない
     * 
     * @return null
     */
    private NtUnitController _getFocusUnitFromEditvalue()
    {
        // Because this method always returns null, initFocus always takes its else branch and
        // focuses the root.
        IModel model = this._sheet.getEditValueAsModel("focus");
        if (model != null) {
            CmLog.info("model.type = " + model.getPropertyAsString("!type")
                + " : " + this._sheet.getControllerOf(model));
            
            // modelからcontrollerを探す
            this._sheet.getControllerOf(model);
        }
        return null;
    }

    /**
     * フォーカスの初期化
     */
    public void initFocus() {
        // edit valueからフォーカスunitを取得
        NtUnitController focusUnit = this._getFocusUnitFromEditvalue();
        
        // フォーカスを取得できたとしても、rootならフォーカスを持っていないこととする
        if (focusUnit != null &&  !_isRootUnit(focusUnit)) {
            // フォーカスを持たせる
            requestSetFocus(focusUnit);
        } else {
            // rootにtapフォーカス
            setFocusToRootUnit();
        }
    }

    /**
     * Sets no focus at all; only listeners are notified, so they can update for the displayed
     * page.
     */
    public void initFocusViewmode() {
        /**
         * VIEWモードでのページの初期表示設定
         */
        this.callFocusOrPageChangedCallback();
    }

    /**
     * 選択対象となっている unit controller の type を取得
     * 
     * @return
     */
    public String getTargetUnitType() {
        // Returns null when nothing has focus or when the focused unit has no model.
        String unitType = null;
        NtUnitController targetUnit = this.getFocusUnit();
        if (targetUnit != null) {
            IModel targetModel = targetUnit.getModel();
            if (targetModel != null) {
                unitType = targetModel.getPropertyAsString("!type");
                
            } else {
                // focusUnit does not have any model object.
                CmLog.error("focusUnit does not have any model object.");
            }
        }
        return unitType;
    }

    ///
    /// 以下、シート以外のunitオブジェクトに対するオペレーション
    ///
    
    /**
     * 選択範囲内のunit controllerを取得
     * 
     * @return
     */
    public List<NtUnitController> getSelectedUnitControllers() {
        // Returns null, not an empty list, when there is no focus or the focused unit is not a
        // container.
        List<NtUnitController> unitControllers = null;
        
        NtUnitController focusUnit = this.getFocusUnit();
        // The comparison with false is the same as requiring isContainer() to be true.
        if (focusUnit != null && focusUnit.isContainer() != false) {
            unitControllers = focusUnit.getSelectedUnitControllers();
        }
        return unitControllers;
    }
    

    /**
     * 選択件数取得
     * 
     * @return
     */
    public int getSelectedCount() {
        // Returns 0 under the same conditions in which getSelectedUnitControllers returns null.
        int count = 0;
        
        NtUnitController focusUnit = this.getFocusUnit();
        if (focusUnit != null && focusUnit.isContainer() != false) {
            count = focusUnit.getSelectedCount();
        }
        
        return count;
    }
    
    /**
     * 選択範囲内のtaggable objectを取得
     * 
     * @return
     */
    public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {
        List<CtTaggableObject> objs = null;
        
        NtUnitController focusUnit = this.getFocusUnit();
        if (focusUnit != null && focusUnit.isContainer() != false) {
            objs = focusUnit.getSelectedTaggableObjects(filter);
        }
        
        // Unlike getSelectedUnitControllers, this never returns null, because a null result is
        // replaced by a new empty list.
        if (objs == null) {
            objs = new ArrayList<CtTaggableObject>();
        }

        return objs;
    }

    /**
     * 選択範囲内のtaggable object件数を取得
     * 
     * @return
     */
    public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {
        // Returns 0 when there is no focus or the focused unit is not a container.
        int count = 0;
        NtUnitController focusUnit = this.getFocusUnit();
        if (focusUnit != null && focusUnit.isContainer() != false) {
            count = focusUnit.getSelectedTaggableObjectCount(filter);
        }
        
        return count;
    }
}
