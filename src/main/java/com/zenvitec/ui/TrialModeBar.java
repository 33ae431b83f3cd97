/*
 * Shows a trial-mode bar fragment with an exit button, a collapsible list of purchasable trial
 * products and a buy button for each. Product entries are string-keyed maps from NtTrialManager.
 * Only those whose "type" maps to a known label are listed. The list is held in a lazily built
 * TrialItemAdapter that fetches each missing price from LbInAppPurchaseManager and caches it back
 * into the entry's map. The bar also follows the top app bar's height with its own top margin. It
 * sets the editing area's top or right margin so the editing area is not covered, and clears that
 * margin when the bar is hidden.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.iab.LbIabResult;
import com.zenvitec.lb.iab.LbInventory;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiFillingLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment whose product list and open state live in fields that are kept across configuration
 * changes, because the instance is retained.
 */
public class TrialModeBar extends Fragment {

	/**
	 * Retaining the instance keeps _array, _productDispArray and _openList when the activity is
	 * recreated, so the list is not rebuilt from NtTrialManager each time.
	 */
	public TrialModeBar() {
		super();
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trial_mode_bar, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// All view lookups below assume the layout from onCreateView has been inflated, so this
		// runs after the view exists.
		final View	root = getView();

		//前頁ボタンの処理
		View	button = root.findViewById(R.id.trialmodebar_exit);
		// Exit asks the shared command manager to close the document; the fragment itself does no
		// teardown here.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NtEditorWindowController windowController = NtEditorWindowController.getInstance();
				windowController.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT,null);
			}
		});

		// アンロックボタンの処理
		button = root.findViewById(R.id.trialmodebar_openlist);
		// The list toggle is looked up with a null check because the inflated layout may not
		// contain it; a null result just leaves the list without a toggle.
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					openList(!_openList, false);
				}
			});
		}
		
		// メニューバーボタンの保管処理
		UiFillingLinearLayout btnLayout = (UiFillingLinearLayout)root.findViewById(R.id.buttons);
		// Whenever the buttons row changes size, the editing area margin is recomputed so it
		// tracks the bar's new height or width.
		btnLayout.onSizeChangedListener.add(new ICmEventHandler<UiFillingLinearLayout.SizeChangedEventArg>() {
			
			@Override
			public void invoke(UiFillingLinearLayout.SizeChangedEventArg event) {
				adjustEditingArea(false);
			}
		});
		
		// トップバーの表示状態変更に応じた処理
		final EditorActivity activity = (EditorActivity)getActivity();
		// The bar's top margin follows the top app bar each time that bar reports a status change;
		// the current height is applied once more just after, for the state before any event.
		activity.getTopAppBar().onStatusChangedListener.add(new ICmEventHandler<ActionBar.StatusChangedEventArg>() {

			@Override
			public void invoke(ActionBar.StatusChangedEventArg event) {
				setTopMargin(event.getHeight());
			}
		});
		// 初期状態に対しても設定を適用する
		setTopMargin(activity.getTopAppBarHeight());
		
		// 対象商品リストの構築
		initProductDispArray();
		// The cast assumes the list view accepts a TrialItemAdapter; initProductDispArray above
		// guarantees the adapter exists before it is attached.
		AdapterView<TrialItemAdapter>	listview = (AdapterView<TrialItemAdapter>)root.findViewById(R.id.trialmodebar_itemlist);
		listview.setAdapter(_productDispArray);
		
		// タブレット以外では、現在の開閉状態を強制的に適用する
		if (!CmUtils.isTabletSize()) {
			// Forcing re-applies the retained _openList to the newly inflated views; on tablet
			// sizes the layout's own sizing is left as inflated.
			openList(_openList, true);
		}
	}

	/**
	 * 商品表示リストのリセット
	 */
	public void resetProductList() {
		// Before the adapter is built there is nothing to clear, so a null adapter is a no-op.
		if (_productDispArray != null) {
			_productDispArray.clear();
		}
	}
	
	/**
	 * 商品表示リストの設定
	 * @param productDicArray 商品表示のリスト(Plist形式の商品のリスト)
	 */
	public void configureProductList(List<Map<String, Object>> productDicArray) {
		// Replaces the list: it is cleared first, so calling this twice with the same input does
		// not duplicate rows.
		resetProductList();
		// Each entry goes through appendProductList, so entries without a recognised type are
		// dropped here too.
		for(Map<String, Object> trialDic : productDicArray) {
			appendProductList(trialDic);
		}
	}
	
	/**
	 * 商品表示リストの追加
	 * @param trialDic 追加する商品の情報(Plist形式の商品情報)
	 */
	public void appendProductList(Map<String, Object> trialDic) {
		
		// タイプ情報が有効な場合だけを追加している
		if (0 != getTypeResourceId(trialDic)) {
			
			// On the first call this builds the adapter and fills it from NtTrialManager before
			// trialDic is added, so trialDic lands after the manager's entries.
			initProductDispArray();
			_productDispArray.add(trialDic);
		}
	}
	
	/**
	 * 商品リストの削除
	 * @param trialDic 削除する商品情報
	 */
	public void removeProductList(Map<String, Object> trialDic) {
		if (_productDispArray != null) {
			// Entries are matched by "inapp_id" rather than by map identity; an entry without one
			// cannot be removed.
			String	inAppId = getInAppPurchaseId(trialDic);
			if (inAppId == null) {
				return;
			}
			
			// 同じアプリケーション内商品IDの情報を捜す
			int size = _productDispArray.getCount();
			// Only the first entry with the same id is removed; the loop breaks at once, so
			// removing while iterating does not shift later indices.
			for (int i = 0 ; i < size ; i++) {
				Map<String, Object> list = _productDispArray.getItem(i);
				String check = getInAppPurchaseId(list);
				if (inAppId.equals(check)) {
					_productDispArray.remove(list);
					break;
				}
			}
		}
	}
	
	/**
	 * リスト表示のベースになるリストの初期化を行う
	 */
	private void initProductDispArray() {

		// Built only once per fragment instance; later calls return without touching the list.
		if (_productDispArray == null) {
			Activity activity = getActivity();
			if (activity == null) {
				// Before the fragment is attached getActivity() is null, so the adapter is created
				// with the activity the activity manager tracks instead.
				activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			}
			// The adapter must be assigned before configureProductList runs, because that call
			// reaches appendProductList, which calls back into this method and would recurse
			// without end if the field were still null.
			_productDispArray = new TrialItemAdapter(activity, _array);
			
			// Seeds the list from the trial manager; the adapter wraps _array, so these rows are
			// held in the retained list.
			configureProductList(NtTrialManager.getInstance().getTrialDicArray());
		}
	}

	/**
	 * リストの開閉を切り替える
	 * 
	 * @param open 開くならtrue
	 * @param force 状態が変化しなくても存在すれば、強制的に適用する
	 */
	private void openList(boolean open, boolean force) {
		
		// Skips work when the requested state equals the current one, unless force asks for the
		// layout to be reapplied anyway.
		if (force || open != _openList) {
			LinearLayout root = (LinearLayout)getView();
			// A vertical root grows in height when opened and a horizontal one grows in width, so
			// only the dimension along the orientation is switched between MATCH_PARENT and
			// WRAP_CONTENT.
			boolean isPortrate = (root.getOrientation() == LinearLayout.VERTICAL);
			ViewGroup.LayoutParams params = root.getLayoutParams();
			AdapterView<TrialItemAdapter>	listview = (AdapterView<TrialItemAdapter>)root.findViewById(R.id.trialmodebar_itemlist);
			if (open) {
				listview.setVisibility(View.VISIBLE);
				if (isPortrate) {
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				} else {
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				}
			} else {
				listview.setVisibility(View.GONE);
				if (isPortrate) {
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			}
			// Recorded only after the views are changed, so the next toggle compares against the
			// state actually shown.
			_openList = open;
		}
	}
	
	/**
	 * 自分の上辺から、マージンを開けます。
	 * @param margin マージンの大きさ（px）
	 */
	private void setTopMargin(int margin) {
		View root = getView();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
		
		// The bar is pushed down by the top app bar's height, in pixels, so the two do not
		// overlap.
		params.topMargin = margin;
		root.requestLayout();
		
		// マージンのレイアウトが終わってから、編集画面部分のマージンを更新する
		final LinearLayout main = (LinearLayout) getView().findViewById(R.id.main);
		// Only a visible bar whose main row is horizontal covers the editing area from the top, so
		// only then does the editing area's top margin depend on this margin.
		if (!isHidden() && main.getOrientation() == LinearLayout.HORIZONTAL) {
			// Posting defers the margin update until after the layout pass started by
			// requestLayout, so main.getHeight() and the new top margin are read once they are
			// settled.
			main.post(new Runnable() {
				
				@Override
				public void run() {
					// isHidden() is read again when the task runs, in case the fragment was hidden
					// after the post.
					adjustEditingArea(isHidden());
				}
			});
		}
	}

	/**
	 * トライアルモードバーの表示状態に伴って編集画面の位置調整を行う
	 * 
	 * @param hidden 非表示になった場合true
	 */
	private void adjustEditingArea(boolean hidden) {
		
		// ベースとなるマージンを取得
		ViewGroup				editingArea = (ViewGroup)getActivity().findViewById(R.id.editing_area);
		ViewGroup.MarginLayoutParams	ep = (ViewGroup.MarginLayoutParams)editingArea.getLayoutParams();

		LinearLayout main = (LinearLayout)getView().findViewById(R.id.main);
		// A horizontal main row sits across the top and pushes the editing area down; otherwise
		// the bar sits at the side and pushes it in from the right.
		if (main.getOrientation() == LinearLayout.HORIZONTAL) {
			if (hidden) {
				ep.topMargin = 0;
			} else {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getView().getLayoutParams();
				// The editing area starts below both the app bar gap and the bar; for example, a
				// main height of 120 and a top margin of 56 give a top margin of 176.
				ep.topMargin = main.getHeight() + params.topMargin;
			}
		} else {
			// When hidden the margin returns to 0, giving the editing area the full width again.
			ep.rightMargin = hidden? 0:main.getWidth();
		}
		editingArea.requestLayout();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Showing or hiding the bar frees or reserves the editing area's space at once.
		adjustEditingArea(hidden);
	}

	/**
	 * Whether the product list is expanded; starts collapsed and survives recreation because the
	 * instance is retained.
	 */
	private boolean			_openList = false;
	/**
	 * Backing list shared with the adapter; adapter add, remove and clear change this list.
	 */
	private ArrayList<Map<String, Object>>	_array = new ArrayList<Map<String,Object>>();
	private TrialItemAdapter	_productDispArray = null;

	private static final float BOTTOM_MARGIN_HIGH = 40.0f;	// 下辺マージンの大きい側の大きさ
	private static final float BOTTOM_MARGIN_LOW = 8.0f; 		// 下辺マージンの小さい側の大きさ


	/**
	 * 項目表示用のアダプター
	 * 購入情報も管理しています。
	 * 
	 */
	private static class TrialItemAdapter extends ArrayAdapter<Map<String, Object>> {

		/**
		 * Resource id 0 is passed because getView inflates the row layout itself.
		 */
		public TrialItemAdapter(Context context, List<Map<String, Object>> array) {
			super(context, 0, array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Map<String, Object>	trialDic = getItem(position);
			Context	context = getContext();

			// The buy-button listener is attached only when a row is first inflated; recycled rows
			// keep it and just get a new tag below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.trial_mode_bar_item, parent, false);

				UiButton	btn = (UiButton)convertView.findViewById(R.id.trialmodebar_item_buy);
				// The listener reads the product id from the button's tag at click time, so one
				// listener serves whichever row the view is currently showing.
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onPurchase((String)v.getTag());
					}
				});
			}
			
			// タイプ名の設定
			String type = getType(context, trialDic);
			TextView	label = (TextView)convertView.findViewById(R.id.trialmodebar_item_type);
			label.setText(type);
			
			// アプリケーション内商品名の設定
			String productName = (String)getValue(trialDic, "product_name");
			label = (TextView)convertView.findViewById(R.id.trialmodebar_item_name);
			label.setText(productName);
			
			// 購入ボタンにアプリケーション内商品IDを付与
			UiButton	btn = (UiButton)convertView.findViewById(R.id.trialmodebar_item_buy);
			// The tag must be reset on every bind; otherwise a recycled row would buy the product
			// it showed before.
			btn.setTag(getInAppPurchaseId(trialDic));
			
			// 金額の設定
			ImageView iconView = (ImageView)convertView.findViewById(R.id.trialmodebar_item_cart);
			TextView  priceView = (TextView)convertView.findViewById(R.id.trialmodebar_item_price);
			// A cached "price" is shown at once; otherwise the price text is cleared and the cart
			// icon hidden until a lookup succeeds.
			if (trialDic.containsKey("price")) {
				// 金額の設定が渡されているのでそれを表示する。
				String price = (String)trialDic.get("price");
				priceView.setText(price);
				iconView.setVisibility(View.VISIBLE);
			} else {
				// 金額は非表示にしておく。
				priceView.setText("");
				// Hiding the icon leaves no cart shown beside an empty price while the lookup is
				// pending.
				iconView.setVisibility(View.GONE);
				// 設定されていないときだけ、価格入手を試みに行く。
				getProductPrice(trialDic,iconView,priceView);
			}
			return convertView;
		}
		
		/**
		 * 商品情報から価格を取得し、取得できたら表示する
		 * @param trialDic 処理対象の商品情報
		 * @param iconView カートのアイコン
		 * @param priceView 価格の表示先
		 */
		protected void getProductPrice(final Map<String, Object> trialDic,
									   final ImageView iconView,
									   final TextView priceView) {
			// Without an "inapp_id" no lookup is made, and the row keeps its blank price.
			final String inAppId = getInAppPurchaseId(trialDic);
			if (inAppId != null) {
				ArrayList<String> productList = new ArrayList<String>();
				productList.add(inAppId);

				// 強制的に、一旦Initを実行する。
				final LbInAppPurchaseManager manager = LbInAppPurchaseManager.getInstance();
				// Each lookup runs init with a one-item product list, and the price is read in its
				// success callback.
				manager.init(
					new LbInAppPurchaseManager.QueryInventorySucceededListener() {
						
						@Override
						public void onQueryInventorySucceeded(LbIabResult result, LbInventory licenseinfo) {
							
							// A null formatted price leaves the row blank and the map unchanged,
							// so a later bind will try again.
							String price = manager.getProductFormattedPrice(inAppId);
							if (price != null) {
								priceView.setText(price);
								iconView.setVisibility(View.VISIBLE);
								// Storing the price in the entry makes later binds take the cached
								// path and skip the lookup.
								trialDic.put("price", price);
							}
						}
					},
					productList);
			}
		}
		
		/**
		 * A return value of 1 from purchaseProduct means the product is already owned; the trial
		 * manager is then told at once and a notice is shown. Otherwise it is told later, from the
		 * success callback.
		 */
		private void onPurchase(final String inAppId) {
			// 戻り値1は購入済みの場合
			if (LbInAppPurchaseManager
				.getInstance()
				.purchaseProduct(
					inAppId,
					new LbInAppPurchaseManager.OnPurchaseSucceededListener() {

						@Override
						public void onPurchaseSucceeded(
								LbIabResult result,
								LbPurchaseInfo purchase) {
							
							NtTrialManager.getInstance().purchaseProductFromTrialMode(inAppId);
						}
					}
				)
				== 1) 
			{
				NtTrialManager.getInstance().purchaseProductFromTrialMode(inAppId);
				LbInAppPurchaseUtils.showAlreadyPurchasedMessage();
			}
		}
	}
	
	/**
	 * Null-tolerant lookup, so missing maps read as missing keys.
	 */
	private static Object getValue(Map<String, Object> dic, final String key) {
		return dic == null ? null : dic.get(key);
	}
	
	private static String getType(Context context, Map<String, Object> trialDic) {
		int	id = getTypeResourceId(trialDic);
		
		// Returns null for entries with no known type; such entries never reach the list, since
		// appendProductList filters on the same id.
		return (id == 0) ? null : context.getResources().getString(id);
	}

	private static int getTypeResourceId(Map<String, Object> trialDic) {
		
		int id = 0;
		// Both a missing "type" and a type not named below leave id at 0, which callers treat as
		// not displayable.
		NtTrialManager.ProductType type = (NtTrialManager.ProductType)getValue(trialDic, "type");
		if (type == null) {
		} else switch (type) {
		case SHEET:
			id = R.string.Trial_Product_Type_Sheet;
			break;
		case NOTE:
			id = R.string.Trial_Product_Type_Note;
			break;
		case PEN:
			id = R.string.Trial_Product_Type_Pen;
			break;
		case FUNCTION:
			id = R.string.Trial_Product_Type_Function;
			break;
		case INK:
			id = R.string.Trial_Product_Type_Ink;
			break;
		case ITEM:
			id = R.string.Trial_Product_Type_Item;
			break;
		default:
			break;
		}
		return id;
	}
	
	/**
	 * アプリケーション内商品IDの取得
	 * 
	 * @param trialDic 情報のPlist
	 * @return アプリケーション内商品ID、未設定の場合はnull
	 */
	private static String getInAppPurchaseId(Map<String, Object> trialDic) {
		// The value is cast without checking, so "inapp_id" is assumed to hold a String when
		// present.
		return (String)getValue(trialDic, "inapp_id");
	}
}
