/*
 * Wraps one purchase row inflated from XML: it finds the row's label, price, cart and
 * purchase-button views and ties the row to an in-app product. The row's layout id decides
 * everything. init maps each known id to a product id and title string; the extension-type id also
 * shows the extension block and hides the regular price and button. The price, cart and button
 * getters use the same id test, returning the extension views for that row and the regular ones
 * otherwise, so callers need not check the row type.
 */
package com.zenvitec.ui.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

//=================================================================================================
/**
 * ShareServicePurchase の XMLレイアウトからインスタンス生成された View を個別に保持するクラス。
 * これらの情報は少なくとも3つのタイミングがあり、それらに対応して取得、操作出来るようにする。
 *
 *
 */
public class ShareServicePurchaseItemView {
	TextView	m_label = null;
	TextView	m_price = null;
	UiButton	m_button_purchase = null;
	ImageView	m_cart = null;
	ImageView	m_cart_extention = null;
	TextView	m_price_extention = null;
	UiButton	m_button_purchase_extention = null;
	LinearLayout m_layout = null;

	/**
	 * Stays null when the layout id matches none of the cases in init.
	 */
	String		m_productId = null;

	//=============================================================================================
	/**
	 * コンストラクタ。
	 */
	public ShareServicePurchaseItemView(LinearLayout layout) {

		m_label = (TextView)   layout.findViewById(R.id.shareservice_purchase_label);
		m_price = (TextView)   layout.findViewById(R.id.shareservice_price);
		m_cart = (ImageView) layout.findViewById(R.id.shareservice_cart_image);
		m_button_purchase = (UiButton) layout.findViewById(R.id.shareservice_button_purchase);
		m_cart_extention = (ImageView) layout.findViewById(R.id.shareservice_cart_image_extention);
		m_price_extention = (TextView)   layout.findViewById(R.id.shareservice_price_extention);
		m_button_purchase_extention = (UiButton) layout.findViewById(R.id.shareservice_button_purchase_extention);

		m_layout = layout;
		// Runs after m_layout is set because init reads its id.
		init();
	}
	
	public UiButton getButtonPurchase() {
		// Picks the extension button only for the extension row, whose regular button init hides.
		return (m_layout.getId() == R.id.layout_shareservice_extention_type1) ? m_button_purchase_extention : m_button_purchase;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * getter
	 */
	public TextView getTitleView()
	{
		return m_label;
	}
	
	public TextView getPriceView()
	{
		return (m_layout.getId() == R.id.layout_shareservice_extention_type1) ? m_price_extention : m_price;
	}
	
	public ImageView getCartIcon()
	{
		return (m_layout.getId() == R.id.layout_shareservice_extention_type1) ? m_cart_extention : m_cart;
	}
	public String getProductId() {
		return m_productId;
	}

	//---------------------------------------------------------------------------------------------
	public void init() {
		// Compares against each known row id in turn; a layout with any other id keeps a null
		// product id and the label text from its XML.
		if(m_layout.getId() == R.id.layout_shareservice_base1_1month) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_BASE1_1MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Base1_1Month);
		} else
		if(m_layout.getId() == R.id.layout_shareservice_base2_1month) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_BASE2_1MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Base2_1Month);
		} else
		if(m_layout.getId() == R.id.layout_shareservice_base3_1month) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_BASE3_1MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Base3_1Month);
		} else
		if(m_layout.getId() == R.id.layout_shareservice_base1_12month) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_BASE1_12MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Base1_12Month);
		} else
		if(m_layout.getId() == R.id.layout_shareservice_base2_12month) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_BASE2_12MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Base2_12Month);
		} else
		if(m_layout.getId() == R.id.layout_shareservice_base3_12month) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_BASE3_12MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Base3_12Month);
		} else
		if(m_layout.getId() == R.id.layout_shareservice_extention_type1) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_CONSUMABLE_SHARESERVICE_EXTENTION_TYPE1;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type1);
			// The extension block is looked up inside this row, so it must exist in the row's own
			// layout; GONE also takes the regular price and button out of the layout instead of
			// only hiding them.
			LinearLayout layout = (LinearLayout)m_layout.findViewById(R.id.shareservice_forExtention);
			layout.setVisibility(View.VISIBLE);
			m_price.setVisibility(View.GONE);
			m_button_purchase.setVisibility(View.GONE);
		}
	}
	
	public LinearLayout getLayout(){
		return m_layout;
	}

}// class
