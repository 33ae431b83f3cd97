/*
 * Wraps the views of one product panel inside a FrameLayout and sets them up according to the
 * layout's id. The constructor looks up each child view first and then calls init, which sets the
 * title text and the visibility of views, and sets the product id for the mazec panel only. Any
 * other layout id leaves the views as inflated, and getProductId returns null. Callers use the
 * getters to attach listeners and fill in prices.
 */
package com.zenvitec.ui.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

public class ProductTitleView {
	
	/**
	 * Shared by the mazec and mazecaddon panels, which show the same title.
	 */
	static final int mazec_title_string_id = R.string.InAppPurchase_Mazec2;

	TextView m_title = null;
	TextView m_price = null;
	TextView m_subtitle = null;
	UiButton m_button_to_googleplay = null;
	UiButton m_button_purchase = null;
	UiButton m_button_install = null;
	ImageView m_cart = null;
	FrameLayout m_layout = null;
	String m_productId = null;
	
	public ProductTitleView(FrameLayout layout) {
		m_title = (TextView)layout.findViewById(R.id.title_comment);
		m_subtitle = (TextView)layout.findViewById(R.id.subtitle_comment);
		m_price = (TextView)layout.findViewById(R.id.text_price);
		m_cart = (ImageView)layout.findViewById(R.id.icon_pink_cart);
		m_button_to_googleplay = (UiButton)layout.findViewById(R.id.button_to_googleplay);
		m_button_purchase = (UiButton)layout.findViewById(R.id.button_purchase);
		m_button_install = (UiButton)layout.findViewById(R.id.button_install);
		m_layout = layout;
		// Must come after the lookups because init writes to those views.
		init();
	}

	public UiButton getButtonToGooglePlay() {
		return m_button_to_googleplay;
	}
	
	public UiButton getButtonPurchase() {
		return m_button_purchase;
	}
	
	public UiButton getButtonInstall() {
		return m_button_install;
	}	
	
	public TextView getTitleView() {
		return m_title;
	}
	
	public TextView getSubTitleView() {
		return m_subtitle;
	}
	
	public TextView getPriceView() {
		return m_price;
	}
	
	public ImageView getCartIcon() {
		return m_cart;
	}
	
	public String getProductId() {
		return m_productId;
	}
	
	public void init() {
		// Only the three known panel ids are changed; the subtitle, price and install button keep
		// their layout defaults unless a branch hides them.
		if(m_layout.getId() == R.id.layout_mazec) {
			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA;
			m_title.setText(mazec_title_string_id);
			m_title.setVisibility(View.VISIBLE);
			m_button_to_googleplay.setVisibility(View.VISIBLE);
			m_button_purchase.setVisibility(View.GONE);
		} else if (m_layout.getId() == R.id.layout_mazecaddon) {
			m_title.setText(mazec_title_string_id);
			m_title.setVisibility(View.VISIBLE);
			m_subtitle.setVisibility(View.GONE);
			m_button_to_googleplay.setVisibility(View.GONE);
			m_button_purchase.setVisibility(View.GONE);
			m_cart.setVisibility(View.GONE);
		} else if (m_layout.getId() == R.id.layout_goldservice) {
			m_title.setText(R.string.InAppPurchase_GoldService);
			m_title.setVisibility(View.VISIBLE);
			m_button_to_googleplay.setVisibility(View.GONE);
			m_button_purchase.setVisibility(View.GONE);
			m_cart.setVisibility(View.GONE);
		}
	}

	public FrameLayout getLayout() {
		return m_layout;
	}

}
