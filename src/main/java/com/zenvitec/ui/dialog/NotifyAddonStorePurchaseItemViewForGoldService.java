/*
 * Wraps one purchase row held in a LinearLayout: the constructor looks up the label, price, cart
 * icon and purchase button by resource id, then calls init(), which reads the layout's own id to
 * choose the product id and set the label text. Callers reach the views and the product id through
 * the getters, so one class serves every Gold Service and Share Service row. A subclass only
 * overrides init() to map other layout ids. The price and cart views are only located here and are
 * never filled in.
 */
package com.zenvitec.ui.dialog;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

//-----------------------------------------------------------------------
// Gold Serviceサブスクリプション購入用プラネットが持つレイアウトへの参照クラス
//-----------------------------------------------------------------------
public class NotifyAddonStorePurchaseItemViewForGoldService {
	/**
	 * Package-private, so a subclass's init() in the same package can write m_productId and
	 * m_label directly.
	 */
	TextView m_label = null;
	TextView m_price = null;
	UiButton m_button_purchase = null;
	ImageView m_cart = null;
	LinearLayout m_layout = null;
	/**
	 * Stays null until init() finds a matching layout id, and stays null for any layout id not
	 * listed there.
	 */
	String m_productId = null;

	//------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------
	public NotifyAddonStorePurchaseItemViewForGoldService(LinearLayout layout) {
		super();

		// m_layout must be assigned before init() runs, because init() switches on its id.
		m_layout = layout;
		m_label = (TextView)layout.findViewById(R.id.goldservice_purchase_label);
		m_price = (TextView)layout.findViewById(R.id.goldservice_price);
		m_cart = (ImageView)layout.findViewById(R.id.goldservice_cart_image);
		m_button_purchase = (UiButton)layout.findViewById(R.id.goldservice_button_purchase);

		// init() is called virtually here, so a subclass override runs in place of this class's
		// mapping, and it runs before the subclass constructor body continues.
		this.init();
	}

	//------------------------------------------------------------
	// 各情報へのアクセサメソッド群
	//------------------------------------------------------------
	public LinearLayout getLayout() {
		return m_layout;
	}
	public UiButton getButtonPurchase() {
		return m_button_purchase;
	}
	public TextView getTitleView() {
		return m_label;
	}
	public TextView getPriceView() {
		return m_price;
	}
	public ImageView getCartIcon() {
		return m_cart;
	}
	/**
	 * Null when init() found no case for the layout's id.
	 */
	public String getProductId() {
		return m_productId;
	}

	//------------------------------------------------------------
	// 初期化
	//------------------------------------------------------------
	public void init() {
		// Each case maps one row's layout id to its product id and label string. For example, a
		// row with id layout_shareservice_type2_3month gets
		// PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH and the matching 3-month label. An
		// unlisted id matches no case, which leaves m_productId null and the label text as
		// inflated.
		switch(m_layout.getId()) {
		case R.id.layout_goldservice_base1_1month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH;
			m_label.setText(R.string.InAppPurchase_GoldService_Base1_1Month);
			break;
		case R.id.layout_goldservice_base1_12month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH;
			m_label.setText(R.string.InAppPurchase_GoldService_Base1_12Month);
			break;
		case R.id.layout_shareservice_type1_thismonth:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type1_ThisMonth);
			break;
		case R.id.layout_shareservice_type2_1month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_1MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_1Month);
			break;
		case R.id.layout_shareservice_type2_2month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_2MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_2Month);
			break;
		case R.id.layout_shareservice_type2_3month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_3Month);
			break;
		case R.id.layout_shareservice_type2_4month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_4MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_4Month);
			break;
		case R.id.layout_shareservice_type2_5month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_5MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_5Month);
			break;
		case R.id.layout_shareservice_type2_6month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_6MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_6Month);
			break;
		case R.id.layout_shareservice_type2_7month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_7MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_7Month);
			break;
		case R.id.layout_shareservice_type2_8month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_8MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_8Month);
			break;
		case R.id.layout_shareservice_type2_9month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_9MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_9Month);
			break;
		case R.id.layout_shareservice_type2_10month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_10MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_10Month);
			break;
		case R.id.layout_shareservice_type2_11month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_11MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_11Month);
			break;
		case R.id.layout_shareservice_type2_12month:
			m_productId = LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH;
			m_label.setText(R.string.InAppPurchase_ShareService_Extention_Type2_12Month);
			break;
		}
	}

}
