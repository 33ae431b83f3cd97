/*
 * Shows a dialog that lets the user pick one locale from a map of locale keys to display titles,
 * and hands the chosen key to EditAccount when Done is pressed. The map and current key travel in
 * SelectLocaleParam, which is written to the saved-instance bundle and read back in
 * onCreateDialog, so a recreated dialog keeps the latest click. onCreateDialog builds one radio
 * button per key in map order, and onDone maps the group's current index back to a key by walking
 * the same order. An EditAccount instance must exist when onDone runs.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.LinkedHashMap;
import java.util.Map;

public class SelectLocale extends UiDialog {
	public static String TAG = "SelectLocale";

	static final int LOCALE_ID = 100;

	/**
	 * Parcel layout is the map first, then the selected key; the Parcel constructor reads them
	 * back in that same order.
	 */
	public static class SelectLocaleParam implements Parcelable {
		public Map<String, Object> 	locales ;       ///< locale 一覧
		public String 		locale ;       			 ///< 選択中 locale

	    public static final Parcelable.Creator<SelectLocaleParam> CREATOR =
	            new Parcelable.Creator<SelectLocaleParam>() {
	        public SelectLocaleParam createFromParcel(Parcel in) {
	            return new SelectLocaleParam(in);
	        }
	        public SelectLocaleParam[] newArray(int size) {
	            return new SelectLocaleParam[size];
	        }
	    };
		public SelectLocaleParam() {
		}

		/** @brief インスタンスを復帰する */
		public SelectLocaleParam(Parcel in) {
			// A LinkedHashMap keeps the entries in the order they come off the parcel, so button
			// positions stay in line with key order after a restore.
			Map<String, Object> locales = new LinkedHashMap<String, Object>();
			in.readMap(locales, null);
			this.locales = locales;
			this.locale = in.readString();
		}
		@Override
		public void writeToParcel(Parcel dest, int arg1) {
			dest.writeMap(locales);
			dest.writeString(locale);
		}
		@Override
		public int describeContents() {
			return 0;
		}

	}
	Map<String, Object> 	m_locales = null;
    String 		 m_locale = null;

	UiRadioGroup mRadioGroup = null;

	public SelectLocaleParam _param = new SelectLocaleParam();

	public SelectLocale(){
		super();
	}

	public SelectLocale(Map<String, Object> locales, String locale) {
		super();
    	this._param.locales 	= locales;
    	this._param.locale 	= locale;
	}

	/**
	 * 現在選択されている Locale を取得します．
	 */
	public String GetLocale(){
		return m_locale;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null){
			_param = savedInstanceState.getParcelable(TAG);
		}

		// The m_ fields are working copies; click handlers update both these and _param so the
		// selection is both returned and saved.
		m_locales = this._param.locales;
    	m_locale = this._param.locale;

		NtSysInfoManager.updateStateAsync();

		mViewId  = R.layout.dialog_select_locale;
		mTitleId = R.string.Cabinet_SystemOption_EditAccount_Locale;
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		Context context = getActivity();

		mRadioGroup  = (UiRadioGroup) dlg.findViewById(R.id.radiogroup_locale);

		// Buttons are built only when online. In any other state the dialog shows an empty
		// group.
		if (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE) {
			// オプション選択ボタン生成
			int pos = 0;
			// All three must be non-null; otherwise the group stays empty even when online.
			if(m_locales!=null && mRadioGroup != null && m_locale!=null){
				// ボタン種別: 4 = 単独, 13 = 先頭, 14 = 中間, 15 = 末尾
				int type = 4;
				// Example: with 3 keys the buttons get types 13, 14, 15; with 2 keys, 13 and 15;
				// with 1 key, 4.
				int max = m_locales.keySet().size();
				if (max > 1) {
					type = 13;
				}
				for (final String key : m_locales.keySet()) {
					// ラジオボタン生成
					UiRadioButton radiobtn = new UiRadioButton(type, context);
					// The view id is the button's position in key order, the same index onDone
					// compares with getCurrentButtonIndex.
					radiobtn.setId(pos);
					radiobtn.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
					// 表示テキスト
					radiobtn.setMainTitle((String) m_locales.get(key));
					// 選択に追加
					mRadioGroup.addView(radiobtn);
					// Only the button whose key equals the current locale is preselected; if no
					// key matches, none is.
					if(key.equals(m_locale)){
						mRadioGroup.setCurrentButtonIndex(pos);
					}
					final String keyValue = key;
					radiobtn.setOnClickListener(new UiRadioButton.OnClickedListener() {
						@Override
						public void onClick(int id) {
							m_locale = keyValue;
							_param.locale = keyValue;
						}
					});
					pos++;
					// After button pos is added, the next one is the last when pos == max - 1. For
					// max = 3: pos 1 gives 14, pos 2 gives 15.
					if (pos == max - 1) {
						type = 15;
					} else {
						type = 14;
					}
				}
			}
		}
		return dlg;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under TAG, the same key onCreateDialog reads when savedInstanceState is non-null.
		outState.putParcelable(TAG, _param);
	}

    @Override
	public void onDone(View view) {
    	// ラジオグループから選択されたローカルを取得
    	int pos = 0;
		// Picks the key whose position equals the current index; if no position matches, m_locale
		// keeps its value from the last click or the initial parameter.
		if(m_locales!=null && mRadioGroup != null){
			for (String key : m_locales.keySet()) {
				if (pos == mRadioGroup.getCurrentButtonIndex()) {
					m_locale = key;
					break;
				}
				pos++;
			}
		}

		// 親ダイアログに現在の選択値を渡す
		EditAccount parentDialog = EditAccount.getInstance();
		// m_locale can still be null here if the dialog was created without a locale.
		parentDialog.setLocale(m_locale);
		super.onDone(view);
	}
}
