/*
 * Builds the text-mode settings dialog and writes the user's choices back to global settings once
 * the dialog is confirmed. onCreateDialog reads each current value from UnTextUnit or
 * TextLineExtractorManager into a field and shows it on a switch or radio group. The listeners
 * change only those fields, and nothing is saved until onDone copies them back. A separate button
 * opens a TextUnitStyle dialog, and its result goes straight into the stored NtTextUnitSettings
 * when that child dialog closes, whether or not onDone runs. The text-line extraction rows are set
 * up and saved only when the ConvertTextToFont feature is available.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitSettings;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.UnitStyles;

public class TextSettings extends UiDialog {
    /**
     * Pending spell-check choice. It is loaded in onCreateDialog even when spell check is
     * unavailable, but onDone writes it back only when spell check is available.
     */
    private boolean	mCheckSpelling	= false;
    /**
     * Pending drop-shadow choice. onDone writes it only when it differs from the value UnTextUnit
     * currently reports.
     */
    private boolean	mDispTextUnitDropShadow = false;
    private boolean	mUseTextLineEngine = false;
    /**
     * Index of the checked extraction-level radio button: 0 is High, 1 is Normal, 2 is Low.
     * onCreateDialog and onDone translate it to and from TextLineExtractLevel with mirrored
     * mappings, so the button order and both mappings must change together.
     */
    private int mTextLineExtractLevelIndex = 0;
    /**
     * True when the all-single switch is on. It is stored as the inverse of the
     * multi-bound-combine flag, so true here means combine is false.
     */
    private boolean	mTextLineExtractAllOneLine = false;
    /**
     * Kept as fields so that checkEnabledTextLineExtractSettings can enable or disable these views
     * whenever the engine switch changes.
     */
    private View mTextLineExtractLevelCaption = null;
    private UiRadioGroup mTextLineExtractLevelGroup = null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId = R.layout.dialog_textsettings;
        mTitleId = R.string.SystemOption_TextMode_Settings;
        
        final Dialog dlg = super.onCreateDialog(savedInstanceState);
        
        // テキストのスタイルの初期化
        UiButton buttonTextStyleInit = (UiButton)dlg.findViewById(R.id.button_textunitstyleinit);
        if(buttonTextStyleInit != null) {
			buttonTextStyleInit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
		            // The tag lookup stops a second style dialog from opening while one with the
		            // same tag is already held by the fragment manager, for example after a quick
		            // double tap.
		            if (getFragmentManager().findFragmentByTag("SystemOption_TextStyleInit") == null) {
		                // テキストスタイルを設定する画面を表示
		                NtTextUnitSettings systemSettings = null;
		                // Only a settings object of type NtTextUnitSettings is used. If the lookup
		                // returns null or any other type, the click does nothing.
		                ISettings settings = NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
		                if(settings != null && settings instanceof NtTextUnitSettings) {
		                    systemSettings = (NtTextUnitSettings)settings;
		                }
		                if(systemSettings != null) {
		                	// 背景色に設定の不透明度を合成する
		                	Integer _bgColor = DataUtil.createUIColorWithCSSColorString(systemSettings.getTextUnitBackgroundColor());
		                	// When the stored background colour string yields no colour, opaque
		                	// white is used. The text colour below falls back to black in the same
		                	// way.
		                	int bgColor = (_bgColor != null ? _bgColor : Color.WHITE);
		                	// The stored alpha is a fraction, so scaling by 255 and capping at 255
		                	// gives the 0–255 channel. For example, 0.5 becomes 127.5 and rounds
		                	// to 128, and 1.2 is capped at 255.
		                	int alpha = Math.round(Math.min(systemSettings.getTextUnitBackgroundColorAlpha() * 255.0f, 255.0f));
		                	bgColor = ColorUtils.colorWithAlpha(bgColor, alpha);
				    		UnitStyles unitStyles = new UnitStyles();
				    		unitStyles.fontFamilyName = systemSettings.getTextUnitFontFamily();
				    		unitStyles.fontSize 	= systemSettings.getTextUnitFontSize();
				    		Integer charColor = DataUtil.createUIColorWithCSSColorString(systemSettings.getTextUnitFontColor());
				    		unitStyles.charColor 	= charColor != null ? charColor : Color.BLACK;
				    		unitStyles.lineHeight 	= systemSettings.getTextUnitLineHeight();
				    		unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(systemSettings.getTextUnitRuledLineStyle());
				    		unitStyles.bgColor 	    = bgColor;
				    		unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(systemSettings.getTextUnitBorderStyle());
				    		// 変更の反映先を保持
				    		final NtTextUnitSettings reflectSettings = systemSettings; 
				    		final TextUnitStyle dlg;
				    		dlg = new TextUnitStyle(unitStyles, R.string.SystemOption_TextStyle_Settings);
				    		dlg.setOnClosedListener(new OnClosedListener() {
		                        @Override
		                        public void onDialogClosed(String tag, Bundle params, boolean done) {
		                        	// Only a confirmed close writes anything. Each style field is
		                        	// written only when the child dialog returned a non-null value
		                        	// for it, so null fields leave the stored setting untouched.
		                        	if(done) {
		                    			UnitStyles result = dlg.getUnitStyles();
		                    			if(result.fontSize != null)	{
		                    				reflectSettings.setTextUnitFontSize(result.fontSize);
		                    			}
		                    			if(result.charColor != null) {
		                    				reflectSettings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(result.charColor));
		                    			}
		                    			if(result.lineHeight != null) {
		                    				reflectSettings.setTextUnitLineHeight(result.lineHeight);
		                    			}
		                    			if(result.ruledLineStyle != null) {
		                    				reflectSettings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(result.ruledLineStyle));
		                    			}
		                    			if(result.bgColor != null) {
		                    				int color = result.bgColor;
		                    				// The combined colour is split apart again: its alpha
		                    				// becomes the stored fraction, so 128 gives about
		                    				// 0.502. The colour itself is saved fully opaque,
		                    				// which keeps the alpha in one place only.
		                    				reflectSettings.setTextUnitBackgroundColorAlpha((float)Color.alpha(color)/255.0f);
		                    				reflectSettings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))));
		                    			}
		                    			if(result.unitBorderStyle != null) {
		                    				reflectSettings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(result.unitBorderStyle));
		                    			}
		                        	}
		                        }
		                    });
				    		dlg.show(getFragmentManager(), "SystemOption_TextStyleInit");
		                }
		            }
				}
			});
        }
        
        // 現状、SpellCheckが使用できないのであれば、SpellCheckの項目を表示しない
        LinearLayout spellCheckGroup = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_SpellCheck);
        
        mCheckSpelling = UnTextUnit.isCheckSpellingWhenTyping();
        if(UnTextUnit.isSpellCheckAvailable()) {
            UiSwitch	switchSpellCheck = (UiSwitch)dlg.findViewById(R.id.switch_spellcheck);
            if(switchSpellCheck != null) {
                switchSpellCheck.setChecked(mCheckSpelling);
                switchSpellCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mCheckSpelling = isChecked;
                    }
                });
            }
        } else {
            // SpellCheckが使用できないのであれば、非表示にする
            spellCheckGroup.setVisibility(View.GONE);
        }
        
        // SpellCheckの項目が無い時は、ドロップシャドウの項目の背景と余白を変更する
        if(spellCheckGroup.getVisibility() != View.VISIBLE) {
            LinearLayout textUnitDropShadowGroup = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_TextUnitDropShadow);
            if(textUnitDropShadowGroup != null) {
                textUnitDropShadowGroup.setBackgroundResource(R.drawable.group_background_up);
                // 8 dip is converted to pixels for the screen density, and the result is used as
                // the padding on all four sides of the drop-shadow group.
                int padding = (int)CmUtils.dipToPx(8.0f);
                textUnitDropShadowGroup.setPadding(padding, padding, padding, padding);
            }
        }
        
        // テキストユニットにドロップシャドウを表示するOption
        UiSwitch switchDispTextUnitDropShadow = (UiSwitch)dlg.findViewById(R.id.switch_textunitdropshadow);
        // The current value is read before the null check, so onDone still has a correct value to
        // compare against even if the switch is absent.
        mDispTextUnitDropShadow = UnTextUnit.getDispTextUnitDropShadow();
        if(switchDispTextUnitDropShadow != null) {
            switchDispTextUnitDropShadow.setChecked(mDispTextUnitDropShadow);
            switchDispTextUnitDropShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDispTextUnitDropShadow = isChecked;
                }
            });
        }
        
        // Both views are looked up before the feature check so that
        // checkEnabledTextLineExtractSettings, first called below, can already reach them.
        mTextLineExtractLevelCaption = dlg.findViewById(R.id.textview_TextLineExtractLevel);
        mTextLineExtractLevelGroup = (UiRadioGroup)dlg.findViewById(R.id.group_TextLineExtractLevel);
        
        // テキストエンジンを使用する場合に実行するオプション
        if(NtFeatureManager.getInstance().isAvailable(NtFeature.ConvertTextToFont)) {

            // テキストエンジンを使用する
            mUseTextLineEngine = TextLineExtractorManager.isUseTextLineExtractSetting();
            // Applies the stored engine state to the level caption and radio group before the user
            // changes anything.
            checkEnabledTextLineExtractSettings();
            
            UiSwitch switchUseEngine = (UiSwitch)dlg.findViewById(R.id.switch_UseTextLineEngine);
            if(switchUseEngine != null) {
                switchUseEngine.setChecked(mUseTextLineEngine);
                switchUseEngine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mUseTextLineEngine = isChecked;
                        // Re-evaluates the enabled state of the level controls every time the
                        // engine switch flips.
                        checkEnabledTextLineExtractSettings();
                    }
                });
            }
        
            // 抽出レベル
            mTextLineExtractLevelIndex = 0;
            TextLineExtractorManager.TextLineExtractLevel level = TextLineExtractorManager.getTextLineExtractLevelSetting();
            // Maps the stored level to a button index: Normal gives 1, Low gives 2, and High or
            // any other value gives 0. onDone applies the reverse mapping.
            if(TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Normal == level) {
                mTextLineExtractLevelIndex = 1;
            } else if(TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Low == level){
                mTextLineExtractLevelIndex = 2;
            } else {
                mTextLineExtractLevelIndex = 0;
            }
            if(mTextLineExtractLevelGroup != null) {
                mTextLineExtractLevelGroup.setCurrentButtonIndex(mTextLineExtractLevelIndex);
                mTextLineExtractLevelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The listener ignores checkedId and reads the position from the group
                        // instead. The field therefore always holds a button index, never a view
                        // id.
                        mTextLineExtractLevelIndex = mTextLineExtractLevelGroup.getCurrentButtonIndex();
                    }
                });
            }
            
            // The switch shows the inverse of the stored multi-bound-combine flag. For example, a
            // stored combine value of true shows the switch off.
            mTextLineExtractAllOneLine = !TextLineExtractorManager.isMultiBoundCombine();
            UiSwitch switchAllOneLine = (UiSwitch)dlg.findViewById(R.id.switch_TextLine_AllSingle);
            if(switchAllOneLine != null) {
                switchAllOneLine.setChecked(mTextLineExtractAllOneLine);
                switchAllOneLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mTextLineExtractAllOneLine = isChecked;
                    }
                });
            }
            
        } else {
            // テキストエンジンが使用できない場合は非表示にする
            
            View textLineSettingsCaption = dlg.findViewById(R.id.textview_settings_textlinesettings);
            if(textLineSettingsCaption != null) {
                textLineSettingsCaption.setVisibility(View.GONE);
            }
            
            LinearLayout textLineSettingsGroup = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_UseTextLineEngine);
            if(textLineSettingsGroup != null) {
                textLineSettingsGroup.setVisibility(View.GONE);
            }
            
            LinearLayout textLineAllSingleGroup = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_TextLine_AllSingle);
            if(textLineAllSingleGroup != null) {
                textLineAllSingleGroup.setVisibility(View.GONE);
            }
        }

        restoreInstanceStateIfAvailable(dlg);
        return dlg;
    }
    
    @Override
    public void onDone(View view) {
        // Spell checking is saved only when it is available, matching onCreateDialog, which hides
        // its group otherwise.
        if(UnTextUnit.isSpellCheckAvailable()) {
            UnTextUnit.setCheckSpellingWhenTyping(mCheckSpelling);
        }
        // The drop-shadow setting is written only when its value actually changed.
        if(mDispTextUnitDropShadow != UnTextUnit.getDispTextUnitDropShadow()) {
            UnTextUnit.setDispTextUnitDropShadow(mDispTextUnitDropShadow);
        }
        
        // ConvertTextToFontが使用できるのであれば、メニューから変更したものを反映させる
        if(NtFeatureManager.getInstance().isAvailable(NtFeature.ConvertTextToFont)) {
        	
            TextLineExtractorManager.setUseTextLineExtractSetting(mUseTextLineEngine);
            
            // Index 0 and any unexpected index both map to High. This mirrors onCreateDialog,
            // where any level other than Normal or Low selects index 0.
            TextLineExtractorManager.TextLineExtractLevel level = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_High;
            switch(mTextLineExtractLevelIndex){
            default:
            case 0:
                level = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_High;
                break;
            case 1:
                level = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Normal;
                break;
            case 2:
                level = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Low;
                break;
            }
            TextLineExtractorManager.setTextLineExtractLevelSetting(level);
            
            // MultiBoundCombine は AllSingle の逆
            TextLineExtractorManager.setMulitiBoundCombine(!mTextLineExtractAllOneLine);

        }

        // 親のonDone処理へ
        super.onDone(view);
    }
    
    /**
     * Enables the level caption and radio group only while the engine switch is on; either view
     * may be null and is then skipped. It is called once during creation and again on every engine
     * switch change.
     */
    private void checkEnabledTextLineExtractSettings() {
        if(mTextLineExtractLevelCaption != null) {
            mTextLineExtractLevelCaption.setEnabled(mUseTextLineEngine);
        }
        if(mTextLineExtractLevelGroup != null) {
            mTextLineExtractLevelGroup.setEnabled(mUseTextLineEngine);
        }
    }
}
