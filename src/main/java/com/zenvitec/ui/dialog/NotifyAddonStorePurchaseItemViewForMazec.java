/*
 * Reuses the purchase-row view lookup and getters of
 * NotifyAddonStorePurchaseItemViewForGoldService and replaces only init(), mapping Mazec add-on
 * layout ids to product ids and label strings. Because the base constructor calls init(), this
 * override is what runs when a Mazec row is built, and the Gold Service mapping is never applied.
 */
package com.zenvitec.ui.dialog;

import android.widget.LinearLayout;

import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.noteanytime.R;

//-----------------------------------------------------------------------
// Mazec アドオン購入用プラネットが持つレイアウトへの参照クラス
// NotifyAddonStorePurchaseItemViewForGoldService をそのまま継承して初期化のみを変更
//-----------------------------------------------------------------------
public class NotifyAddonStorePurchaseItemViewForMazec extends NotifyAddonStorePurchaseItemViewForGoldService {

	//------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------
	public NotifyAddonStorePurchaseItemViewForMazec(LinearLayout layout) {
		// The base constructor finds the views and then calls the overriding init() below. This
		// class declares no fields of its own, so none can still be uninitialized at that point.
		super(layout);
	}
	//------------------------------------------------------------
	// 初期化
	//------------------------------------------------------------
	@Override
	public void init() {
		// There is one case per language add-on, plus na_layout_mazec_all for the all-languages
		// product. For example, na_layout_mazec_fr yields PRODUCTID_MAZEC_ADDON_FR and the French
		// recognition label. Any other id, the Gold Service ids included, leaves m_productId null
		// and the label text unchanged.
		switch(m_layout.getId()) {
		case R.id.na_layout_mazec_ja:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA;
			m_label.setText(R.string.InAppPurchase_Mazec_Japanese_Recognition);
			break;
		case R.id.na_layout_mazec_en:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN;
			m_label.setText(R.string.InAppPurchase_Mazec_English_Recognition);
			break;
		case R.id.na_layout_mazec_fr:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
			m_label.setText(R.string.InAppPurchase_Mazec_French_Recognition);
			break;
		case R.id.na_layout_mazec_de:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE;
			m_label.setText(R.string.InAppPurchase_Mazec_German_Recognition);
			break;
		case R.id.na_layout_mazec_es:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES;
			m_label.setText(R.string.InAppPurchase_Mazec_Spanish_Recognition);
			break;
		case R.id.na_layout_mazec_it:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT;
			m_label.setText(R.string.InAppPurchase_Mazec_Italian_Recognition);
			break;
		case R.id.na_layout_mazec_zh:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH;
			m_label.setText(R.string.InAppPurchase_Mazec_Chinese_Recognition);
			break;
		case R.id.na_layout_mazec_ko:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO;
			m_label.setText(R.string.InAppPurchase_Mazec_Korean_Recognition);
			break;
		case R.id.na_layout_mazec_ru:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU;
			m_label.setText(R.string.InAppPurchase_Mazec_Russian_Recognition);
			break;
		case R.id.na_layout_mazec_pt:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT;
			m_label.setText(R.string.InAppPurchase_Mazec_Portuguese_Recognition);
			break;
		case R.id.na_layout_mazec_nl:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL;
			m_label.setText(R.string.InAppPurchase_Mazec_Dutch_Recognition);
			break;
		case R.id.na_layout_mazec_pl:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL;
			m_label.setText(R.string.InAppPurchase_Mazec_Polish_Recognition);
			break;
		case R.id.na_layout_mazec_all:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL;
			m_label.setText(R.string.InAppPurchase_Mazec_All_Languages);
			break;
		}
	}

}
