/*
 * Supplies the built-in color tables for the pickers and keeps per-key color histories in
 * NtUserDefaults. Each history entry is a list of one color (standard) or two colors (gradation
 * start and end); the save methods add entries at the front or move them there, and the getters
 * turn the lists into arrays. It picks pen preview frame drawables by testing for near-white
 * colors. It also checks, refills and syncs ink amounts in NtSystemInkSettings. Group and type
 * constants become decimal strings so they can be compared with the selection view's group and set
 * values.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.iab.LbIabResult;
import com.zenvitec.lb.iab.LbInventory;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static. Group constants from different pickers share values (for example
 * GROUP_NAME_GRADATION and GROUP_NAME_PEN_COLORPALETTE_MARKER are both 2), so a number only has
 * meaning next to the picker it is compared against.
 */
public class NtInkManager {
	// インク種類識別子
	public static final int TYPE_STANDARD = 0;
	/**
	 * These two values are also what StandardAndGradationTable.type holds for each history entry.
	 */
	public static final int TYPE_GRADATION = 1;
	/**
	 * The history type ids are turned into strings by getColorTypeId and compared with the view's
	 * selected set, to find which history list a selection came from.
	 */
	public static final int TYPE_HISTORY_STANDARD = 2;
	public static final int TYPE_HISTORY_GRADATION = 3;
	public static final int TYPE_HISTORY_BACKGROUND = 4;
	public static final int TYPE_HISTORY_FILL = 5;
	// 無効インク識別子
	public static final int TYPE_INVALID = -1;
	
	// グループ識別子
	public static final int GROUP_NAME_STANDARD = 0;
	/**
	 * With GROUP_NAME_STANDARD (0) and GROUP_NAME_INKSET (1), these are the values getInkId and
	 * getColorGroupName switch on.
	 */
	public static final int GROUP_NAME_GRADATION = 2;
	// FILL
	public static final int GROUP_NAME_FILL_COLORPALETTE_GRADATION = 0;
	public static final int GROUP_NAME_FILL_COLORWHEEL_STANDARD = 1;
	public static final int GROUP_NAME_FILL_COLORWHEEL_GRADATION = 2;
	/**
	 * Each _MAX value is the number of groups in its picker, one past the highest index.
	 */
	public static final int GROUP_NAME_FILL_MAX = 3;
	// PEN
	public static final int GROUP_NAME_PEN_COLORPALETTE_STANDARD = 0;
	public static final int GROUP_NAME_PEN_COLORPALETTE_GRADATION = 1;
	public static final int GROUP_NAME_PEN_COLORPALETTE_MARKER = 2;
	public static final int GROUP_NAME_PEN_COLORWHEEL_STANDARD = 3;
	public static final int GROUP_NAME_PEN_COLORWHEEL_GRADATION = 4;
	public static final int GROUP_NAME_PEN_MAX = 5;
	// インク
	public static final int GROUP_NAME_INKSET = 1;
	// STD
	public static final int GROUP_NAME_STD_COLORPALETTE_STANDARD = 0;
	public static final int GROUP_NAME_STD_COLORWHEEL_STANDARD = 1;
	public static final int GROUP_NAME_STD_MAX = 2;
	// 無効グループ識別子
	public static final int GROUP_NAME_INVALID = -1;
	
	/**
	 * This is a per-channel lower bound from 0 to 255. For example argb(255,250,250,250) counts as
	 * white, while argb(255,247,255,255) does not.
	 */
	private static final int MMJNT_WHITE_THRESHOLD = 248;
	
	/**
	 * Returns the stored list as it is, or null if nothing was ever saved under the key. Each
	 * element should be a list of Integer colors.
	 */
	private static List<?> historyColorArray(String key) {
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		List<?> saveHistory = (List<?>)userDefaults.getListValue(key);
		
		return saveHistory;
	}
	
	// 標準インクセットの色テーブル
	public static int[] standardColorArray() {
		// A new array is built on each call, so a caller can change its copy without affecting
		// other callers.
		return new int[] {
			Color.argb(255,0,0,0),		// black
			Color.argb(255,251,0,0),	// red
			Color.argb(255,0,0,251),	// blue
			Color.argb(255,0,167,0),	// green
			Color.argb(255,251,133,0),	// orange
			Color.argb(255,150,150,150),// grey
			Color.argb(255,255,255,255),// white
			Color.argb(255,251,101,251),
			Color.argb(255,0,167,251),
			Color.argb(255,255,240,68),
		};
	};
	
	// マーカーインクセットの色テーブル
	public static int markerTopColor() {
		// Alpha 204 makes the marker colors partly transparent, so isWhiteColor never counts them
		// as white.
		return Color.argb(204,0x66,0xcc,0xff);
	}
	/**
	 * The first entry is taken from markerTopColor so the two stay equal.
	 */
	public static int[] markerColorArray() {
		return new int[] {
				markerTopColor(),
				Color.argb(204,0xcc,0xff,0x33),
				Color.argb(204,0xff,0x99,0xff),
				Color.argb(204,0xff,0xff,0x66),
				Color.argb(204,0xff,0x99,0x33),
				Color.argb(204,0x00,0xff,0xff),
				Color.argb(204,0x66,0xff,0x00),
				Color.argb(204,0xff,0x33,0xcc),
				Color.argb(204,0xff,0xff,0x00),
				Color.argb(204,0xff,0x66,0x00),
		};
	};

    /**
     * These are parallel arrays: index i holds the start and end colors of gradation i.
     */
    public static class GradationTable {
        public int[] colors0;	// 上色（始点）
        public int[] colors1;	// 下色（終点）
    }
	
	// グラデーションインクセットの色テーブル
	public static GradationTable gradationColorArray() {
		// Both arrays have ten entries, and each index pairs a start color with an end color.
		GradationTable table = new GradationTable();
		// 上色（始点）
		table.colors0 = new int[] {
			Color.argb(255,255,204,0),
			Color.argb(255,128,230,0),
			Color.argb(255,255,153,255),
			Color.argb(255, 51,221,238),
			Color.argb(255,204,255,0),
			Color.argb(255,  0,255,255),
			Color.argb(255,  0,238,145),
			Color.argb(255,221,196,255),
			Color.argb(255,255,221,0),
			Color.argb(255,221,221,221)
		};
		// 下色（終点）
		table.colors1 = new int[] {
			Color.argb(255,255,  0,  0),
			Color.argb(255,255,  0,  0),
			Color.argb(255,136,  0, 51),
			Color.argb(255,255, 51,187),
			Color.argb(255,  0,119,  0),
			Color.argb(255, 51, 85,255),
			Color.argb(255, 85, 85,255),
			Color.argb(255, 68, 51,230),
			Color.argb(255,119, 77,  0),
			Color.argb(255, 51, 51, 51)
		};
		return table;
	}

	// テキスト背景デフォルトカラーテーブル
	public static int[] backgroundColorArray() {
		return new int[] {
			Color.argb(255,254,255,153),// 黄色
			Color.argb(255,205,238,255),// 青色
			Color.argb(255,204,255,154),// 緑色
			Color.argb(255,255,212,221),// 赤色
			Color.argb(255,255,255,255),// 白色
			Color.argb(255,255,253,79),// 太陽光黄
			Color.argb(255,140,224,255),// 水色
			Color.argb(255,206,255,58),// もえぎ色
			Color.argb(255,255,151,212),// 桃色
			Color.argb(255,210,154,255),// 薄紫
		};
	}
	
	// 標準インクセット最近使用した色テーブル取得
	public static int[] standardHistoryColorArray() {
		// Returns null when no standard pen history has been saved yet.
		List<?> list = historyColorArray("SetPenColorHistoryStandard");
		return historyStandardColorArray(list);
	}
	
	// グラデーションインクセット最近使用した色テーブル取得
	public static StandardAndGradationTable gradationHistoryColorArray() {
		return NtInkManager.gradationHistoryColorArray("SetPenColorHistoryGradation");
	}
	
	// テキスト背景カラーテーブル最近使用した色テーブル取得
	public static int[] backgroundHistoryColorArray() {
		List<?> list = historyColorArray("TextBackgroundColorHistory");
		return historyStandardColorArray(list);
	}
	
	// Fill最近使用した色テーブル取得
	public static StandardAndGradationTable gradationFillHistoryColorArray() {
		return NtInkManager.gradationHistoryColorArray("ShapeFillColorHistory");
	}
	
	/**
	 * Keeps only the first color of each entry, so a gradation entry shows as its start color. A
	 * null list gives null and an empty list gives an empty array. A malformed entry leaves 0 in
	 * its slot, because the assert only fires when assertions are enabled.
	 */
	private static int[] historyStandardColorArray(List<?> saveHistory) {
		int[] colors = null;
		if (saveHistory != null) {
			colors = new int[saveHistory.size()];
			for (int i = 0; i < saveHistory.size(); i++) {
				@SuppressWarnings("unchecked")
				List<Integer> saveColros = (List<Integer>) saveHistory.get(i);
				if (saveColros != null && saveColros.size() >= 1) {
					colors[i] = CmUtils.toInt(saveColros.get(0));
				}
				else {
					assert(false);
				}
			}
		}
		return colors;
	};

	/**
	 * These are parallel arrays, one slot per history entry.
	 */
	public static class StandardAndGradationTable {
        public int[] colors0;	// 上色（始点）
        public int[] colors1;	// 下色（終点）
        public int[] type;	// グラデーション（１）標準（０）
	};
	
	/**
	 * A one-color entry [c] gives colors0 = colors1 = c with type 0. A two-color entry [a, b]
	 * gives colors0 = a, colors1 = b with type 1. Entries longer than two use only their first two
	 * colors. A missing key gives null.
	 */
	public static StandardAndGradationTable gradationHistoryColorArray(String key) {
		List<?> saveHistory = historyColorArray(key);
		StandardAndGradationTable table = null;
		if (saveHistory != null) {
			table = new StandardAndGradationTable();
			table.colors0 = new int[saveHistory.size()];
			table.colors1 = new int[saveHistory.size()];
			table.type = new int[saveHistory.size()];
			// 履歴リストを返す
			for (int i = 0; i < saveHistory.size(); i++) {
				@SuppressWarnings("unchecked")
				List<Integer> saveColros = (List<Integer>) saveHistory.get(i);
				if (saveColros != null && saveColros.size() >= 1) {
					// 色情報の中に一つしかない場合は標準色と判断する。グラデーション色の場合はカラーリストの中身が2つ
					if (saveColros.size() == 1) {
						table.colors0[i] = CmUtils.toInt(saveColros.get(0));
						table.colors1[i] = CmUtils.toInt(saveColros.get(0));
						table.type[i] = TYPE_STANDARD; // 標準色
					}
					else {
						table.colors0[i] = CmUtils.toInt(saveColros.get(0));
						table.colors1[i] = CmUtils.toInt(saveColros.get(1));
						table.type[i] = TYPE_GRADATION; // グラデーション色
					}
				}
				else {
					// Slots for malformed entries stay 0, which also reads as TYPE_STANDARD.
					assert(false);
				}
			}
		}
		return table;
	};
	
	/**
	 * Returns the gray frame when the color passes isWhiteColor; any other color gets the normal
	 * frame.
	 */
	public static int penPreviewBackgroundId(int lineColor) {
		int id = 0;
		if (isWhiteColor(lineColor)) {
			id = penPreviewBackgroundIdForWhiteColor();
		}
		else {
			id = R.drawable.hoverselector_pen_preview_frame;
		}
		return id;
	}
	
	/**
	 * A single ink color is tested on its own. Two colors get the gray frame only if both are
	 * white. A null list or any other size falls back to defaultLineColor.
	 */
	public static int penPreviewBackgroundId(int defaultLineColor, List<Integer> inkColors) {
		if (inkColors != null) {
			if (inkColors.size() == 1) {
				return penPreviewBackgroundId(inkColors.get(0));
			} else if(inkColors.size() == 2) {
				if (NtInkManager.isWhiteColor(inkColors.get(0)) && NtInkManager.isWhiteColor(inkColors.get(1))) {
					return penPreviewBackgroundIdForWhiteColor();
				} else {
					return R.drawable.hoverselector_pen_preview_frame;
				}
			}
		}
		return penPreviewBackgroundId(defaultLineColor);
	}
	
	public static int penPreviewBackgroundIdForWhiteColor() {
		return R.drawable.hoverselector_pen_preview_frame_gray;
	}
	
	/**
	 * All four channels, alpha included, must reach the threshold. So white at alpha 204 is not
	 * white here.
	 */
	public static boolean isWhiteColor(int color) {
		int colorRed = Color.red(color);
		int colorGreen = Color.green(color);
		int colorBlue = Color.blue(color);
		int colorAlpha = Color.alpha(color);
		if (colorRed >= MMJNT_WHITE_THRESHOLD &&
			colorGreen >= MMJNT_WHITE_THRESHOLD &&
			colorBlue >= MMJNT_WHITE_THRESHOLD &&
			colorAlpha >= MMJNT_WHITE_THRESHOLD) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null inkColors makes the line color decide, and only when isLineColor is set. A non-null
	 * list of any size other than 1 or 2 gives false without looking at the line color.
	 */
	public static boolean isPenStyleWhiteColor(NtPenStyle penStyle) {
		if (penStyle.getInkColors() != null) {
			if (penStyle.getInkColors().size() == 1) {
				return isWhiteColor(penStyle.getInkColors().get(0));
			} else if(penStyle.getInkColors().size() == 2) {
				if (NtInkManager.isWhiteColor(penStyle.getInkColors().get(0)) && NtInkManager.isWhiteColor(penStyle.getInkColors().get(1))) {
					return true;
				}
			}
		} else {
			if (penStyle.isLineColor()) {
				return isWhiteColor(penStyle.getLineColor());
			}
		}
		return false;
	}
	
	/**
	 * Shorthand that checks validity without showing any message.
	 */
	public static boolean isValidInk(String inkId) {
		return isValidInk(inkId, false);
	}
	
	/**
	 * Looks up the product id for the ink, then runs the full check below.
	 */
	public static boolean isValidInk(String inkId, boolean showMessage) {
		String productId = inkProductIdFrominkId(inkId);
		return isValidInk(productId, inkId, showMessage);
	}
	
	/**
	 * A null productId counts as valid, and so does a product currently on trial. Otherwise the
	 * ink is invalid if the product is not purchased or the template's current quantity is 0 or
	 * less. When showMessage is set, a dialog is shown on the current activity.
	 */
	public static boolean isValidInk(String productId, String inkId, boolean showMessage) {
		boolean isValidInk = true;
		if (productId != null) {
			NtTrialManager trialManager = NtTrialManager.getInstance();
			if( trialManager != null && trialManager.isTryingProduct(productId) )
			{
				return true;
			}
			
			NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
			NtInkTemplate tmp = systemInkSettings.getInkTemplateById(inkId);
			
			int messageId = R.string.Msg_PurchaseInk;
			// This is an OR, so a purchased ink that has run out is also rejected.
			if(!LbInAppPurchaseUtils.isPurchaseProduct(productId)||(tmp.getCurrentQuantity()<=0)){	// 購入済みでなければメッセージを表示
				if (showMessage) {
					String title = inkTitleFrominkProductId(productId,tmp);
					
					Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
					Resources resources = activity.getResources();
					
					builder.setTitle(title);
					builder.setMessage(resources.getString(messageId));
					builder.setPositiveButton(resources.getString(R.string.Msg_OK), null);
					builder.setCancelable(true);
					
					UiAlertDialog dialog = new UiAlertDialog(builder);
					// The fragment tag names this dialog in the activity's FragmentManager.
					dialog.show(activity.getFragmentManager(), "IsValidInk_Message");
				}
				isValidInk = false;
			}
		}
		return isValidInk;
	}

	/**
	 * Called once the inventory query succeeds. For the ink-set group and the gradation group it
	 * maps group to ink id, ink id to product id, and product id to a formatted price, then
	 * reports the price with the group number. With a null listener nothing happens.
	 */
	private static class QISListener
		implements LbInAppPurchaseManager.QueryInventorySucceededListener
	{
		IGetInkPrice mListener;
		public QISListener( IGetInkPrice l ){ mListener = l; }
		public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
			if( mListener != null ) {
				// These are group numbers, not ink ids; getInkId turns them into ink ids.
				int[] inkids = { GROUP_NAME_INKSET, GROUP_NAME_GRADATION };
				for( int id : inkids ) {
					// 単位価格
					String productId = NtInkManager.inkProductIdFrominkId(getInkId(id));
					String price = LbInAppPurchaseManager.getInstance().getProductFormattedPrice(productId);
					mListener.notifyInkPrice(id,price);
				}
			}
		}
	}
	
	public static interface IGetInkPrice {
		public void notifyInkPrice( int id, String price );
	}
	
	/**
	 * Prices are only delivered through the listener after the purchase manager's inventory query
	 * succeeds.
	 */
	public static void setInkPriceListener( IGetInkPrice l ) {
		LbInAppPurchaseManager pm = LbInAppPurchaseManager.getInstance();
    	pm.init(new QISListener(l));
	}
	
	public static interface IPurchasedInk {
		public void onPurchasedInk( String productId );
	}

	public static void purchaseInk(String productId)
	{
		purchaseInk(productId, true);
	}
	
	public static void purchaseInk( String productId, boolean isMessage)
	{
	}
	
	/**
	 * A null productId does nothing. Otherwise any trial of the product ends first, the ink's
	 * maximum quantity is added to the client amount (client 30 with max 100 becomes 130), the
	 * product is marked purchased, and a message is shown if isMessage is set.
	 */
	public static void purchaseInk( String productId, String inkId, boolean isMessage )
	{
		if(productId==null){
			return;
		}

		NtTrialManager trialManager = NtTrialManager.getInstance();
		if( trialManager != null ) {
			trialManager.removeTryingProduct(productId);
		}
		
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		// 消費パラメータの補充
		int maxQuantity = systemInkSettings.getMaxQuantityById(inkId);	// ここは最大量
		int saveAmount = systemInkSettings.getClientInkProperty(inkId);
		systemInkSettings.setClientInkProperty(saveAmount+maxQuantity, inkId);

		LbInAppPurchaseUtils.purchasedProduct(productId);

		// 購入完了メッセージ
		if( isMessage ) {
			LbInAppPurchaseUtils.showPurchasedMessage();
		}

	}
	
	/**
	 * Runs the single-ink refill below for the ink-set ink and the gradation ink.
	 */
	public static void refleshInkTank() {
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		refleshInkTank(systemInkSettings, "com.zenvitec.ink.builtin.standard2");
		refleshInkTank(systemInkSettings, "com.zenvitec.ink.gradation");
	}
	
	public static void refleshInkTank(String inkId) {
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		refleshInkTank(systemInkSettings,inkId);
	}
	/**
	 * Calls reduceQuantity with the ink's own current quantity. Nothing happens if the settings
	 * are null.
	 */
	public static void refleshInkTank(NtSystemInkSettings systemInkSettings,String inkId) {
		if (systemInkSettings != null ){
			int curQuantity = systemInkSettings.getCurrentQuantityById(inkId);
			systemInkSettings.reduceQuantity(curQuantity,inkId);
		}
	}

	/**
	 * Returns the remaining ink as a percentage of the template's quantity rate, or -1 when the
	 * group has no ink id or the ink has no template.
	 */
	public static int getInkRemainingAmount( int group )
	{
		int amount = -1;
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		String inkId = getInkId(group);
		if (inkId != null) {
			NtInkTemplate inkTemplate = systemInkSettings.getInkTemplateById(inkId);
			if (inkTemplate != null) {
				float rateQuantity = inkTemplate.getCurrentQuantityRate();
				// The rate is multiplied by 100 and floored, but a small positive rate reads as 1
				// rather than 0. For example 0.456 gives 45, 0.004 gives 1, and 12.5 gives 1250,
				// which is then capped to 999.
				amount = (int) ((rateQuantity > 0) && (rateQuantity < 0.01) ? 1.0 : Math.floor(rateQuantity * 100));
				if (amount > 999) {
					amount = 999;
				}
			}
		}
		return amount;
	}

	/**
	 * Maps groups 0, 1 and 2 to ink ids. Any other group gives null.
	 */
	public static String getInkId(int group)
	{
		String inkId = null;
		switch (group) {
		case GROUP_NAME_STANDARD:
			inkId = "com.zenvitec.ink.builtin.standard1";
			break;
		case GROUP_NAME_INKSET:
			inkId = "com.zenvitec.ink.builtin.standard2";
			break;
		case GROUP_NAME_GRADATION:
			inkId = "com.zenvitec.ink.gradation";
			break;
		}
		return inkId;
	}
	/**
	 * A null id gives null; otherwise returns the template's type string.
	 */
	public static String getInkType(String inkId)
	{
		String inkType = null;
		if (inkId == null) {
			return inkType;
		}

		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		NtInkTemplate tmp = systemInkSettings.getInkTemplateById(inkId);
		inkType = tmp.getType();

		return inkType;
	}
	
	/**
	 * -1 means there was no id or no settings, which keeps it apart from a real amount of 0.
	 */
	public static int getClientInkAmount(String inkId)
	{
		int clientInkAmount = -1;
		if (inkId != null) {
			NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
			if(systemInkSettings!=null){
				clientInkAmount = systemInkSettings.getClientInkProperty(inkId);
			}
		}
		return clientInkAmount;
	}
	
	/**
	 * Uses the same -1 rule as getClientInkAmount, for the used amount.
	 */
	public static int getUsedInkAmount(String inkId)
	{
		int usedInkAmount = -1;
		if (inkId != null) {
			NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
			if(systemInkSettings!=null){
				usedInkAmount = systemInkSettings.getUsedInkProperty(inkId);
			}
		}
		return usedInkAmount;
	}

	/**
	 * Stores the server's amount and sets the client and used amounts to 0. After this,
	 * isNeedSyncInk no longer counts this ink until its client amount becomes positive again.
	 */
	public static void inkAmountSync(int serverInkAmount , String inkId)
	{
		if (inkId != null) {
			NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
			if(systemInkSettings!=null){
				systemInkSettings.setServerInkProperty(serverInkAmount, inkId);
				systemInkSettings.setClientInkProperty(0, inkId);
				systemInkSettings.setUsedInkProperty(0, inkId);
			}
		}
	}

	/**
	 * Returns true as soon as any template has a positive client amount. Since purchaseInk adds to
	 * that amount, a purchase makes a sync needed.
	 */
	public static boolean isNeedSyncInk()
	{
		boolean isNeedSyncInk = false;

		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		if(systemInkSettings!=null){
			for(int inkIdx = 0; inkIdx < systemInkSettings.getCount(); inkIdx++){
				NtInkTemplate inkTemplate = systemInkSettings.getInkTemplateAt(inkIdx);
				if(inkTemplate != null){
					int clientInkAmount = getClientInkAmount(inkTemplate.getId());
					if(clientInkAmount>0)
					{
						isNeedSyncInk = true;
						break; 
					}				
				}
			}
		}
		return isNeedSyncInk;
	}

	// 選択された色を各履歴に保存し、使用順に並べ替える
	public static void saveColorHistoryPen( UiColorSelectionView2 colorSetView ) {
		saveColorHistory( colorSetView, true,false,false );
	}
	/**
	 * With all flags false, the final standard-picker branch runs and writes to the pen histories,
	 * not the background history.
	 */
	public static void saveColorHistoryStandard( UiColorSelectionView2 colorSetView ) {
		saveColorHistory( colorSetView, false,false,false );
	}
	public static void saveColorHistoryBackground( UiColorSelectionView2 colorSetView ) {
		saveColorHistory( colorSetView, false,true,false );
	}
	public static void saveColorHistoryFill( UiColorSelectionView2 colorSetView ) {
		saveColorHistory( colorSetView, false,false,true );
	}
    /**
     * An empty selection or a null group does nothing. The flags are tested in order: isPen, then
     * isFill, then the standard picker, where isBackground is read. A color-wheel group goes
     * through saveColorHistory, which adds the entry or moves it to the front. A history set goes
     * through sortColorHistory, which only reorders entries that already exist.
     */
    public static void saveColorHistory(UiColorSelectionView2 colorSetView,boolean isPen,boolean isBackground,boolean isFill) {
        if (colorSetView != null) {
        	List<Integer> saveInkColors = colorSetView.getSelectedColors();
        	if( saveInkColors==null || saveInkColors.size() == 0 ){
        		return;
        	}
        	String currentGroup = colorSetView.getSelectedGroup();
        	if( currentGroup == null ){
        		return;
        	}

        	if( isPen ) {
        		// A gradation pick from the wheel goes into the gradation and fill histories but
        		// not the standard one. A standard pick goes into all three.
        		if( currentGroup.equals(getColorGroupId(GROUP_NAME_PEN_COLORWHEEL_GRADATION)) ) {
            		saveColorHistory(saveInkColors,"SetPenColorHistoryGradation");
            		saveColorHistory(saveInkColors,"ShapeFillColorHistory");
            	} else if( currentGroup.equals(getColorGroupId(GROUP_NAME_PEN_COLORWHEEL_STANDARD)) ) {
            		saveColorHistory(saveInkColors,"SetPenColorHistoryStandard");
            		saveColorHistory(saveInkColors,"SetPenColorHistoryGradation");
            		saveColorHistory(saveInkColors,"ShapeFillColorHistory");
            	} else {
		       		String currentSet = colorSetView.getSelectedSet();
		       		if( currentSet != null ){
		            	if(currentSet.equals(getColorTypeId(TYPE_HISTORY_STANDARD)) ){
		            		// Only the list the user picked from gets the view's index. The other
		            		// lists find the entry by equality and stay unchanged if it is not
		            		// there.
		            		sortColorHistory(saveInkColors,"SetPenColorHistoryStandard",colorSetView.getSelectedIndex());
		            		sortColorHistory(saveInkColors,"ShapeFillColorHistory");
		            		sortColorHistory(saveInkColors,"SetPenColorHistoryGradation");
		            	}
		            	else if( currentSet.equals(getColorTypeId(TYPE_HISTORY_GRADATION)) ) {
		            		sortColorHistory(saveInkColors,"SetPenColorHistoryGradation",colorSetView.getSelectedIndex());
		            		sortColorHistory(saveInkColors,"ShapeFillColorHistory");
		            		sortColorHistory(saveInkColors,"SetPenColorHistoryStandard");
		            	}
		            }
            	}
            } else if( isFill ) {
        		// Both fill wheel groups save to the fill and gradation histories, and only the
        		// standard wheel also saves to the standard history.
        		if( currentGroup.equals(getColorGroupId(GROUP_NAME_FILL_COLORWHEEL_GRADATION)) ||
        			currentGroup.equals(getColorGroupId(GROUP_NAME_FILL_COLORWHEEL_STANDARD)) ) {
            		saveColorHistory(saveInkColors,"ShapeFillColorHistory");
            		saveColorHistory(saveInkColors,"SetPenColorHistoryGradation");
            		if( currentGroup.equals(getColorGroupId(GROUP_NAME_FILL_COLORWHEEL_STANDARD)) ) {
                		saveColorHistory(saveInkColors,"SetPenColorHistoryStandard");
            		}
            	} else {
		       		String currentSet = colorSetView.getSelectedSet();
		       		if( currentSet != null && currentSet.equals(getColorTypeId(TYPE_HISTORY_FILL)) ) {
		       			sortColorHistory(saveInkColors,"ShapeFillColorHistory",colorSetView.getSelectedIndex());
	            		sortColorHistory(saveInkColors,"SetPenColorHistoryGradation");
	            		sortColorHistory(saveInkColors,"SetPenColorHistoryStandard");
		       		}
            	}
        	} else {
        		// The background flag is only read here. A wheel pick in the background picker
        		// writes only the background history.
        		if( currentGroup.equals(getColorGroupId(GROUP_NAME_STD_COLORWHEEL_STANDARD)) ) {
            		if( isBackground ) {
            			saveColorHistory(saveInkColors,"TextBackgroundColorHistory");				
            		} else {
                		saveColorHistory(saveInkColors,"SetPenColorHistoryStandard");
                		saveColorHistory(saveInkColors,"SetPenColorHistoryGradation");
                		saveColorHistory(saveInkColors,"ShapeFillColorHistory");
                	}
            	} else {
		       		String currentSet = colorSetView.getSelectedSet();
		       		if( currentSet != null ){
		       			if( currentSet.equals(getColorTypeId(TYPE_HISTORY_STANDARD)) ) {
		       				sortColorHistory(saveInkColors,"SetPenColorHistoryStandard",colorSetView.getSelectedIndex());
		            		sortColorHistory(saveInkColors,"SetPenColorHistoryGradation");
		            		sortColorHistory(saveInkColors,"ShapeFillColorHistory");
		       			} else if( currentSet.equals(getColorTypeId(TYPE_HISTORY_BACKGROUND)) ) {
		       				// A background history pick reorders only its own list.
		       				sortColorHistory(saveInkColors,"TextBackgroundColorHistory",colorSetView.getSelectedIndex());
		       			}
		       		}
            	}
        	}
        }
    }
    @SuppressWarnings("unchecked")
    public static void saveColorHistory(List<Integer> saveInkColors,String key) {
    	NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        List<?> saveHistory = (List<?>)userDefaults.getListValue(key);
        if (saveHistory != null) {
        	int index = saveHistory.indexOf(saveInkColors);
        	if (index >= 0 && index < saveHistory.size()) {
        		sortColorHistory(saveInkColors,key,index);
				return;
        	}
        } else {
            saveHistory = new ArrayList<Object>();
        }
		((List<Object>) saveHistory).add(0,saveInkColors);
		// 最大個数以上の場合は古い奴（一番後方にある。新しいものが前方に来る）を削除
		final int maxHistoryCount = 50;
		if (saveHistory.size() > maxHistoryCount) {
			// Each call adds at most one entry, so removing one keeps the list at 50 or fewer.
			saveHistory.remove(saveHistory.size()-1);
		}
		userDefaults.setValue(key, saveHistory);
	} 
    private static void sortColorHistory(List<Integer> saveInkColors,String key) {
    	// -1 tells the next method to find the entry by equality.
    	sortColorHistory(saveInkColors,key,-1);
    }
    @SuppressWarnings("unchecked")
    private static void sortColorHistory(List<Integer> saveInkColors,String key,int index) {
    	NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        List<?> saveHistory = (List<?>)userDefaults.getListValue(key);
		if (saveHistory != null) {
			if (index < 0) {
				index = saveHistory.indexOf(saveInkColors);
			}
			if(index > 0 && index < saveHistory.size()) {
				saveHistory.remove(index);
				((List<Object>) saveHistory).add(0,saveInkColors);
				userDefaults.setValue(key, saveHistory);
			}
		}
	}
	
	public static String inkProductIdFrominkId(String inkId){
		String productId=null;
		return productId;
	}
	
	public static int productNameFromInkProductId(String productId) {
		int nameId = 0;
		return nameId;
	}
	
	public static int productCommentFromInkProductId(String productId) {
		int comment = 0;
		return comment;
	}
	
	public static String inkTitleFrominkProductId(String productId, NtInkTemplate tmpl) {
		String title = null;
		return title;
	}
	
	/**
	 * Returns true only when the ink maps to a product id and its template's maximum quantity is 0
	 * or more.
	 */
	public static boolean isProductInk(String inkId) {
		boolean bInkSet = false;
		if( inkId != null && inkProductIdFrominkId(inkId)!= null ){
			NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
			NtInkTemplate tmp = systemInkSettings.getInkTemplateById(inkId);
			if( tmp.getMaxQuantity() >= 0 ) {
				bInkSet = true;
			}
		}
		return bInkSet;
	}
	
	public static String getColorSetName(String inkId) {
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		NtInkTemplate tmp = systemInkSettings.getInkTemplateById(inkId);
		return getColorSetName(tmp);
	}
	
	public static String getColorSetName(NtInkTemplate tmpl) {
		return tmpl.getName();
	}

	/**
	 * Each template color element is turned into an int with CmUtils.toInt, and the order is kept.
	 */
	public static int[] getColorTable(NtInkTemplate tmpl) {
		List<Object> colorList = tmpl.getColors();
		int[] colorArray = new int[colorList.size()];
		int aryCount = colorList.size();
		for (int i = 0; i < aryCount; i++) {
			colorArray[i] = CmUtils.toInt(colorList.get(i));
		}
		return colorArray;
	}
	
	/**
	 * Fills the caller's table in place, replacing both arrays. Each template element must be a
	 * two-color list holding the start and end colors.
	 */
	public static void getGradationTable(NtInkTemplate tmpl, GradationTable table) {
		List<Object> list = tmpl.getColors();
		table.colors0 = new int[list.size()];
		table.colors1 = new int[list.size()];
		int aryCount = list.size();
		for (int i = 0; i < aryCount; i++) {
			@SuppressWarnings("unchecked")
			List<Object> color = (List<Object>)list.get(i);
			assert(color != null && color.size() == 2);
			table.colors0[i] = CmUtils.toInt(color.get(0));
			table.colors1[i] = CmUtils.toInt(color.get(1));
		}
	}
	
	/**
	 * The standard group and unknown groups give an empty string. The ink-set group uses the
	 * template's group, or a localized short label when that is null or empty. The gradation group
	 * uses the template's name.
	 */
	public static String getColorGroupName(int groupNumber) {
		String groupName = "";
		NtSystemInkSettings systemSettings = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
		switch (groupNumber) {
		case GROUP_NAME_STANDARD:
			groupName = "";
			break;
		case GROUP_NAME_INKSET:
			NtInkTemplate tmp = systemSettings.getInkTemplateById("com.zenvitec.ink.builtin.standard2");
			groupName = tmp.getGroup();
			if (groupName == null || groupName.isEmpty()) {
				groupName = CmUtils.getApplicationContext().getString(R.string.Inapppurchase_Ink_Optionset_Short);
			}
			break;
		case GROUP_NAME_GRADATION:
			NtInkTemplate tmp2 = systemSettings.getInkTemplateById("com.zenvitec.ink.gradation");
			groupName = tmp2.getName();

			break;
		default:
			break;
		}
		return groupName;
	}

	/**
	 * Turns a number into a decimal string, for example 4 into "4". getGroupNameNumber reverses
	 * this.
	 */
	public static String getColorGroupId(int groupNumber) {
		return Integer.toString(groupNumber);
	}
	
	/**
	 * Text that cannot be parsed gives -1, the same value as GROUP_NAME_INVALID.
	 */
	public static int getGroupNameNumber(String groupId) {
		Integer groupNumber = CmUtils.safeParseInt(groupId);
		return (groupNumber != null ? groupNumber : -1);
	}

	public static String getColorTypeId(int inkType)
	{
		return Integer.toString(inkType);
	}
	
	/**
	 * Text that cannot be parsed gives -1, the same value as TYPE_INVALID.
	 */
	public static int getTypeNumber(String typeId) {
		Integer typeNumber = CmUtils.safeParseInt(typeId);
		return (typeNumber != null ? typeNumber : -1);
	}

}
