/*
 * Manages the selection rubber band for one unit controller and answers the band's queries about
 * that controller. begin creates the band once, update redraws it and end disposes it, each doing
 * nothing when the band is not in the needed state. Band events go first to the callback: hit
 * tests and resizes fall back to default handling when the callback returns null, and an outside
 * tap the callback does not handle asks the owner's app frame to kill focus.
 */
package com.zenvitec.un.util;

import android.graphics.PointF;

import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;

/**
 * コンテントのUnitController／Serviceで利用する選択RubberBand機能をまとめて扱うSupportクラス。
 * 
 * 利用方法 1. modeがSELECTになったら・・・begin <br>
 * 2. onGlobalLayoutで・・・update<br>
 * 3. modeが変わったら・・・end<br>
 */
public class UnRubberBandSupport implements UnSelectRubberBand.IUnSelectRubberBandProc {

	/** rubber bandの対象となるController */
	NtUnitController _owner;
	
	/**
	 * Gets first say on hit tests, resizes and taps; null results from hitTest and
	 * onRubberBandChanged select the default path.
	 */
	IRubberBandSupportCallback _callback;

	/** 選択RubberBand。beginで作成され、endで破棄される */
	UnSelectRubberBand _rubberBand = null;
	
	/** Controllerの選択状態の表示可否設定 */
	private boolean _enableVisible = true;

	/** RubberBandサポートオブジェクトを作成する */
	public UnRubberBandSupport(NtUnitController owner, IRubberBandSupportCallback callback)
	{
		_owner = owner;
		_callback = callback;
	}

	/** Controllerの選択状態の表示可否を設定する */
	public void setEnableVisible(boolean enable)
	{
		_enableVisible = enable;
	}

	/**
	 * RubberBandを登録する
	 * @param visibility 最初の構成時のVisibility
	 */
	public void begin(RbConstants.Activity visibility)
	{
		// A second begin while a band exists does nothing, so the visibility from the first call
		// holds until end.
		if( null == _rubberBand ) {
			// select rubberband
			_rubberBand = new UnSelectRubberBand();
			_rubberBand.setSelectRubberBand(this);
			// A visibility whose value is 0 leaves the band's own handle visibility in place.
			if( visibility.toValule() != 0 ) {
				_rubberBand.setHandleVisibility(visibility);
			}
			_rubberBand.setDefaultRubberBandStyle();
			_rubberBand.updateRubberBand();
		}
	}
	/**
	 * RubberBandを登録解除する
	 */
	public void end()
	{
		if(null != _rubberBand) {
			_rubberBand.disposeRubberBand();
			_rubberBand = null;
		}
	}
	/**
	 * RubberBandを更新する。内部状態を参照して表示更新のみが行われる 
	 * 表示状態（VisibilityやStyle）が変化した際に呼ぶこと。
	 */
	public void update()
	{
		if(null != _rubberBand) {
			_rubberBand.updateRubberBand();
		}
	}


	// methods for IUnSelectRubberBandProc 

	/** delegete先からの選択対象となっているControllerを取得 */
	@Override
	public NtUnitController getRubberBandUnit()
	{
		return _owner;
	}
	/** delegete先からの選択対象となっているControllerのSpriteを取得 */
	@Override
	public Sprite getRubberBandUnitSprite()
	{
		return _owner.getBaseSprite();
	}
	/** delegete先からの選択のVisibilityを返す */
	@Override
	public boolean isVisibleRubberBand()
	{
		// The selection is shown only while display is enabled and the owner has focus.
		return _enableVisible && _owner.hasFocus();
	}
	/**
	 * delegeteからの選択のサイズ変更
	 */
	@Override
	public boolean rubberBandChanged(GeometricProps modelProps, GeometricProps baseBoundsProps)
	{
		// A non-null callback result ends handling here and skips the owner update below.
		Boolean handled = _callback.onRubberBandChanged(baseBoundsProps);
		boolean bret;
		if(null != handled) {
			bret = handled;
		}
		else {
			EditContext rc = _owner.beginEdit(null);
			bret = _owner.notifyGeometricPropsChangedToParent(baseBoundsProps, rc) ;
			// The owner's geometry changes only when the parent accepts the new base bounds;
			// otherwise false is returned to the band.
			if( bret ) {
				_owner.setGeometricProps(modelProps, rc, NtUnitController.GeometricPropsOption.None) ;
			}
			// Runs whether or not the change was accepted, closing the edit opened by beginEdit.
			_owner.endEdit(rc);
		}
		return bret;
	}
	/**
	 * HitTest処理。デフォルトの処理はRbの判定に任せる。
	 */
	@Override
	public RbConstants.Activity hitTestRubberBand(RbRubberBandAction hintMtn, PointF scrPoint)
	{
		// When the callback returns null, the activity carried by the band's hint is used.
		RbConstants.Activity act = _callback.hitTest(hintMtn, scrPoint);
		if(null == act) {
			act = hintMtn.activity();
		}
		return act;
	}
	@Override
	public void notifyOutOfBoundsTapped(PointF touchPoint)
	{
		// rubberBandでキャッチしなかったのでcontrollerにイベントで渡す
		boolean bhandled = _callback.notifyOutOfBoundsTapped(touchPoint);
		// An unhandled outside tap drops the owner's focus, which also hides the selection through
		// isVisibleRubberBand.
		if( !bhandled ) {
			// KillFocusする
			_owner.getAppFrame().requestKillFocus();
		}
	}
	@Override
	public void notifyInBoundsTapped(PointF touchPoint)
	{
		_callback.notifyInBoundsTapped(touchPoint);
	}
	
	// ----- interfaces
	public interface IRubberBandSupportCallback {
		/**
		 * コンテントのEditIDを判定する。
		 * @return null を返す場合はRbの判定に任せる
		 */
		RbConstants.Activity hitTest(RbRubberBandAction hintMtion, PointF touchPoint);
		/**
		 * delegeteからの選択のサイズ変更
		 * @param baseProps 変更後baseSpriteのバウンド
		 * @return non-null 値を返す場合はrubberBandの処理を完了とする。
		 */
		Boolean onRubberBandChanged(GeometricProps baseProps);
		
		/**
		 * Returning true means the callback consumed the tap, so focus is kept.
		 */
		boolean notifyOutOfBoundsTapped(PointF touchPoint);

		/**
		 * Has no result, so an inside tap gets no default handling beyond the callback.
		 */
		void notifyInBoundsTapped(PointF touchPoint);
	}

}
