/*
 * Configures one purchasable add-on row: init reads the resource id of the layout the row wraps
 * and picks the matching product id from LbInAppPurchaseConstants and the label text for that
 * language, while the fields and the rest of the behavior come from ShareServicePurchaseItemView.
 */
package com.zenvitec.ui.dialog;

import android.widget.LinearLayout;

import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.noteanytime.R;

/**
 * <p>This class is to show item of mazec addon.</p>
 * @see ShareServicePurchaseItemView
 */
public class MazecAddonPurchaseItemView extends ShareServicePurchaseItemView {

	/**
	 * <p>Constructor of MazecAddonPurchaseItemView.</p>
	 * @param layout LinearLayout
	 */
	public MazecAddonPurchaseItemView(LinearLayout layout) {
		// The constructor only hands the layout to the parent; the product id and label are chosen
		// only when init runs.
		super(layout);
	}

	/**
	 * Each branch tests the layout id against one resource id; a layout with id
	 * na_layout_mazec_de, for instance, gets PRODUCTID_MAZEC_ADDON_DE and the German label. An id
	 * that matches no branch leaves m_productId and m_label as they were.
	 */
	public void init() {
		if (m_layout.getId() == R.id.na_layout_mazec_en) {

			m_productId =  LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN;
			m_label.setText(R.string.InAppPurchase_Mazec_English_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_fr) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
			m_label.setText(R.string.InAppPurchase_Mazec_French_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_de) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE;
			m_label.setText(R.string.InAppPurchase_Mazec_German_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_it) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT;
			m_label.setText(R.string.InAppPurchase_Mazec_Italian_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_es) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES;
			m_label.setText(R.string.InAppPurchase_Mazec_Spanish_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_ru) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU;
			m_label.setText(R.string.InAppPurchase_Mazec_Russian_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_pt) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT;
			m_label.setText(R.string.InAppPurchase_Mazec_Portuguese_Recognition);
		}

		else if (m_layout.getId() == R.id.na_layout_mazec_nl) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL;
			m_label.setText(R.string.InAppPurchase_Mazec_Dutch_Recognition);
		}

		else if (m_layout.getId() == R.id.na_layout_mazec_pl) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL;
			m_label.setText(R.string.InAppPurchase_Mazec_Polish_Recognition);
		}

		else if (m_layout.getId() == R.id.na_layout_mazec_ja) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA;
			m_label.setText(R.string.InAppPurchase_Mazec_Japanese_Recognition);
		}

		else if (m_layout.getId() == R.id.na_layout_mazec_zh) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH;
			m_label.setText(R.string.InAppPurchase_Mazec_Chinese_Recognition);
		}

		else if (m_layout.getId() == R.id.na_layout_mazec_ko) {

			m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO;
			m_label.setText(R.string.InAppPurchase_Mazec_Korean_Recognition);
		}
		else if (m_layout.getId() == R.id.na_layout_mazec_all) {

			m_productId =  LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL;
			m_label.setText(R.string.InAppPurchase_Mazec_All_Languages);
		}

	}

	/**
	 * Hands back m_layout, the same view whose id init reads.
	 */
	@Override
	public LinearLayout getLayout() {

		return m_layout;
	}
}
