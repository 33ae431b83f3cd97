/*
 * Edits a working pen style through a dialog: pen type and sub-variant, ink color, opacity,
 * thickness, nib angle and tail rate. onCreateDialog looks up the views, wires their listeners,
 * and calls initDlgValues to seed the controls from the style, swapping pen ids whose feature is
 * unavailable for the standard pen. Updates stay blocked until onStart. After that, each control
 * change goes through updateSample, which calls updateValues to copy the controls into mStyle
 * (type-specific template values through updateValuesSub) and then redraws the preview bitmaps.
 * Ink colors and opacity are kept in two backups, normal and marker, that are saved and restored
 * whenever the pen type changes; onDone flushes the controls once more before the base class
 * finishes.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenTemplate;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.HoverSelector;
import com.zenvitec.ui.common.IUiRadioItem;
import com.zenvitec.ui.common.UiAngleSlider;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiImageRadioButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PenSettings2 extends UiDialog {
	
	/**
	 * Style object that every control change is written into; getPenStyle hands it out. It stays
	 * null when the no-argument constructor is used.
	 */
	NtPenStyle mStyle;
	
	/**
	 * Returns the same object the dialog keeps mutating, so a caller that reads it after onDone
	 * sees the committed values.
	 */
	public NtPenStyle getPenStyle() {
		return mStyle;
	}

	// 再生成時はダイアログの構築を行わない
	public PenSettings2() {
		// Makes onCreateDialog return the base dialog right after building it, skipping every view
		// lookup and listener; mStyle is left null here.
		mReConstructed = true;
	}

	public PenSettings2(NtPenStyle style, boolean changeStyle, boolean debug) {
		// Builds a separate NtPenStyle from the argument; the rest of the class reads and writes
		// only this field, never the argument.
		mStyle = new NtPenStyle(style);
		mChangeStyle = changeStyle;
		mDebug = debug;
		mDoneOnTouchOutsize = true;
	}

	public PenSettings2(NtPenStyle style, boolean changeStyle) {
		this(style, changeStyle, false);
	}

	public PenSettings2(NtPenStyle style) {
		this(style, false);
	}
	
	
	/**
	 * Button indexes within the calligraphy sub-type group, compared with getCurrentButtonIndex.
	 * Only PEN_CAL_OPTION maps to the plus pen, which shows the angle and rate headers and uses
	 * the angle and rate sliders.
	 */
	static public final int PEN_CAL_A = 0;
	static public final int PEN_CAL_B = 1;
	static public final int PEN_CAL_OPTION = 2;

	/**
	 * Button indexes within the standard sub-type group; PEN_STD_DASH maps to the standard2 pen id
	 * and PEN_STD_MAPPING to standard1.
	 */
	static public final int PEN_STD_MAPPING = 0;
	static public final int PEN_STD_DASH    = 1;

	/**
	 * Bottle i stands for color page i: the bottle listener calls setPage(i), and setShowPage
	 * hides bottle i together with page i.
	 */
	static final int[] mBottlesIds = {R.id.bottle0, R.id.bottle1, R.id.bottle2, R.id.bottle3, R.id.bottle4};
	/**
	 * Order of the pen type buttons handed to mPenTypeRadioGroup; the last two both produce the
	 * fountainpen type and differ only in pen id.
	 */
	static final int[] mPenTypeIds = {R.id.pentypeStd1, R.id.pentypeMrk1, R.id.pentypeCal1, R.id.pentypeFnt1, R.id.pentypeBrs1};
	static final int[] mWeightPresetIds = {R.id.penWeight0, R.id.penWeight1, R.id.penWeight2, R.id.penWeight3, R.id.penWeight4};
	static final int[] mAnglePresetIds  = {R.id.preAngle0, R.id.preAngle1, R.id.preAngle2, R.id.preAngle3, R.id.preAngle4, R.id.preAngle5};
	static final int[] mAngleManipulationIds = {R.id.angleDec, R.id.angleDec10, R.id.angleInc, R.id.angleInc10};
	static final int[] mRatioPresetIds  = {R.id.ratio0, R.id.ratio1, R.id.ratio2, R.id.ratio3, R.id.ratio4, R.id.ratio5};
	 
	/**
	 * Presets in weight slider units, parallel to mWeightPresetIds; the slider value is lineWidth
	 * times 5, so preset 10 gives a line width of 2.0.
	 */
	static final int[] mWeightPresetStandard    = new int[]{3, 5, 7, 10, 20};
	static final int[] mWeightPresetCalligraphy = new int[]{5, 7, 10, 20, 41};
	/**
	 * Presets in slider degrees, parallel to mAnglePresetIds; the slider is turned 180 degrees
	 * from the stored pen angle, so preset 45 is stored as 225.
	 */
	static final int[] mAnglePreset = new int[]{10, 30 , 45, 52, 150, 175};
	/**
	 * Step per button, parallel to mAngleManipulationIds: angleDec -1, angleDec10 -10, angleInc
	 * +1, angleInc10 +10.
	 */
	static final int[] mAngleManipulationAmount = new int[]{-1, -10, 1, 10};
	/**
	 * Presets in percent, parallel to mRatioPresetIds; the rate listener divides by 100, so preset
	 * 15 becomes a pen rate of 0.15.
	 */
	static final int[] mRatioPreset = new int[]{1, 3, 5, 10, 15, 30};
	
	/**
	 * Tick list for the weight slider, whose values are lineWidth times 5.
	 */
	static final UiPlainSlider.TickInfo[] mTickWeight = new UiPlainSlider.TickInfo[]{
		new UiPlainSlider.TickInfo(0, 1),
		new UiPlainSlider.TickInfo(250, 10),
		new UiPlainSlider.TickInfo(500, 20),
		new UiPlainSlider.TickInfo(750, 50),
		new UiPlainSlider.TickInfo(1000, 100)
	};
	/**
	 * Tick list for the opacity slider, whose values are alpha in percent.
	 */
	static final UiPlainSlider.TickInfo[] mTickOpacity = new UiPlainSlider.TickInfo[]{
		new UiPlainSlider.TickInfo(0, 10),
		new UiPlainSlider.TickInfo(250, 25),
		new UiPlainSlider.TickInfo(500, 50),
		new UiPlainSlider.TickInfo(750, 75),
		new UiPlainSlider.TickInfo(1000, 100)
	};
	/**
	 * Tick list for the pen rate slider, whose values are rate in percent.
	 */
	static final UiPlainSlider.TickInfo[] mTickRatio = new UiPlainSlider.TickInfo[]{
		new UiPlainSlider.TickInfo(0, 1),
		new UiPlainSlider.TickInfo(200, 10),
		new UiPlainSlider.TickInfo(400, 20),
		new UiPlainSlider.TickInfo(600, 30),
		new UiPlainSlider.TickInfo(800, 40),
		new UiPlainSlider.TickInfo(1000, 50)
	};

	UiButton mButtonPenDropper;
	UiTextView mStyleName;
	UiRadioGroup mGroupPenStandard;
	UiRadioGroup mGroupPenCalligraphy;
	UiButton mButtonInkColor;
	View mStyleInkColor;
	UiButton mButtonOpacity;
	View mStyleOpacity;
	UiButton mButtonThickness;
	View mStyleThickness;
	UiButton mButtonPenAngle;
	View mStylePenAngle;
	UiButton mButtonPenRate;
	View mStylePenRate;
	/**
	 * Parallel to mStyleViewList: header button i opens panel i. updateStyleView depends on both
	 * lists being filled in the same order.
	 */
	ArrayList<UiButton> mStyleButtonList;
	ArrayList<View> mStyleViewList;
	UiColorSelectionView2 mColorSelectionView;
	/**
	 * Filled in onCreateDialog in the order of mBottlesIds.
	 */
	UiImageRadioButton[] mBottle = new UiImageRadioButton[mBottlesIds.length];
	UiRadioContoller mBottlesRadioGroup;
	UiRadioContoller mPenTypeRadioGroup;
	UiPlainSlider mSliderWeight;
	UiPlainSlider mSliderOpacity;
	ImageView mDrawSample;
	UiTextView mAngleValueView;
	UiAngleSlider mAngleSlider;
	UiPlainSlider mPenRateSlider;
	ImageView mCalligraphySampleAngle;
	ImageView mCalligraphySampleRate;

	/**
	 * Null until onCreateDialog runs; updateValues and initWeightPreset do nothing with views
	 * while it is null.
	 */
	Dialog mDialog = null;
	ScrollView mScrollView;
	/**
	 * Last pen type id delivered to the pen type listener, -1 before the first call.
	 */
	int mCurrentPenType = -1;
	/**
	 * Color page saved by updateValues; initDlgValues reserves it when it is 0 or more, so a
	 * rebuilt dialog reopens on that page.
	 */
	int mColorViewCurrentPage = -1;
	boolean mChangeStyle = false;
	/**
	 * True from the start of onCreateDialog until onStart. While it is set, updateSample returns
	 * at once, so listener callbacks fired during setup do not copy half-initialized controls into
	 * mStyle.
	 */
	boolean mDisableUpdate = false;
	/**
	 * Weight values shown on the preset buttons, picked by initWeightPreset from the pen type;
	 * null until it first runs.
	 */
	int[] mWeightPresets = null;
	boolean mReConstructed = false;

	boolean mDebug = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Blocks updateSample for the whole build; onStart clears the flag.
		mDisableUpdate = true;
		mViewId = R.layout.dialog_pensettings2;
		// The change-style title is used when the dialog was opened for changing a style, the
		// plain settings title otherwise.
		mTitleId = (mChangeStyle) ? R.string.ChangeStyle_Title : R.string.PenSettings_Title;
		mDialog = super.onCreateDialog(savedInstanceState);

		// In a recreated instance none of the view fields below get assigned.
		if(mReConstructed) {
			// 再生成時はビューの初期化を行わない
			return mDialog;
		}

		mScrollView = (ScrollView) mDialog.findViewById(R.id.PenSettingsScrollView);
		// The dropper needs both the feature and change-style mode. On click it passes the current
		// working style to the main sheet's note controller, and it does nothing when there is no
		// editor or sheet. updateSample enables it only while a preview can be drawn.
		if (NtFeatureManager.getInstance().isAvailable(NtFeature.PenDropper) && mChangeStyle) {
			mButtonPenDropper = (UiButton) mDialog.findViewById(R.id.button_pendropper);
			mButtonPenDropper.setVisibility(View.VISIBLE);
			mButtonPenDropper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NtEditorWindowController editor = NtEditorWindowController.getInstance();
					if(editor != null) {
						NtNoteController note = editor.getMainSheet();
						if(note != null) {
							note.changePenSettings(mStyle);
						}
					}
				}
			});
		}
		
		mStyleName = (UiTextView) mDialog.findViewById(R.id.styleName);

		// The standard sub-type group starts at index 0 (mapping). A change only refreshes the
		// sample, and through updateValuesSub that switches the pen id between standard1 and
		// standard2.
		mGroupPenStandard = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_standard);
		if(mGroupPenStandard != null) {
			mGroupPenStandard.setCurrentButtonIndex(0);
			mGroupPenStandard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateSample();
				}
			});
		}
		// The full calligraphy group, which has the option button, is used when the option feature
		// is available or the extended pen was purchased; otherwise the lite layout is used.
		// Without the calligraphy feature the field stays null, and every later use checks for
		// that.
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy)) {
			boolean purchasePen = LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX);
			if (NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) || purchasePen) {
				mGroupPenCalligraphy = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_calligraphy);
			} else {
				mGroupPenCalligraphy = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_calligraphy_lite);
			}
		}
		if(mGroupPenCalligraphy != null) {
			mGroupPenCalligraphy.setCurrentButtonIndex(0);
			mGroupPenCalligraphy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateSample();
				}
			});
		}
		
		// Both lists are filled in matching pairs right below.
		mStyleButtonList = new ArrayList<UiButton>();
		mStyleViewList = new ArrayList<View>();
		
		mButtonInkColor = (UiButton)mDialog.findViewById(R.id.button_inkcolor);
		mStyleInkColor = mDialog.findViewById(R.id.style_inkcolor);
		mStyleButtonList.add(mButtonInkColor);
		mStyleViewList.add(mStyleInkColor);
		mButtonOpacity = (UiButton)mDialog.findViewById(R.id.button_opacity);
		mStyleOpacity = mDialog.findViewById(R.id.style_opacity);
		mStyleButtonList.add(mButtonOpacity);
		mStyleViewList.add(mStyleOpacity);
		mButtonThickness = (UiButton)mDialog.findViewById(R.id.button_thickness);
		mStyleThickness = mDialog.findViewById(R.id.style_thickness);
		mStyleButtonList.add(mButtonThickness);
		mStyleViewList.add(mStyleThickness);
		mButtonPenAngle = (UiButton)mDialog.findViewById(R.id.button_penangle);
		mStylePenAngle = mDialog.findViewById(R.id.style_penangle);
		mStyleButtonList.add(mButtonPenAngle);
		mStyleViewList.add(mStylePenAngle);
		mButtonPenRate = (UiButton)mDialog.findViewById(R.id.button_penrate);
		mStylePenRate = mDialog.findViewById(R.id.style_penrate);
		mStyleButtonList.add(mButtonPenRate);
		mStyleViewList.add(mStylePenRate);
		
		// Each header toggles its own panel: it opens the panel when it is GONE, otherwise closes
		// it. updateStyleView closes every other panel at the same time.
		mButtonInkColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonInkColor, mStyleInkColor.getVisibility() == View.GONE);
			}
		});
		mButtonOpacity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonOpacity, mStyleOpacity.getVisibility() == View.GONE);
			}
		});
		mButtonThickness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonThickness, mStyleThickness.getVisibility() == View.GONE);
			}
		});
		mButtonPenAngle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonPenAngle, mStylePenAngle.getVisibility() == View.GONE);
			}
		});
		mButtonPenRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonPenRate, mStylePenRate.getVisibility() == View.GONE);
			}
		});
		
		// カラーパレットの更新
		mColorSelectionView = (UiColorSelectionView2)mDialog.findViewById(R.id.colorPalette);
		// Keeps the bottle selection and the prev/next arrows in step with the palette page.
		// mBottlesRadioGroup is only created further down, so this callback must not fire before
		// that point.
		mColorSelectionView.setColorSetGroupChangedListener(new UiColorSelectionView2.IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int page) {
				CmLog.info("color set group changed");
				mBottlesRadioGroup.select(mBottlesIds[page]);
				final int visible = mColorSelectionView.canPagePrev() ? View.VISIBLE : View.INVISIBLE;
				final int visiblePageNext = mColorSelectionView.canPageNext() ? View.VISIBLE : View.INVISIBLE;
				mDialog.findViewById(R.id.paletteLeftButton).setVisibility(visible);
				mDialog.findViewById(R.id.paletteRightButton).setVisibility(visiblePageNext);
			}
		});
		// Both color callbacks refresh the sample, which writes the new color into mStyle, and
		// tint the opacity slider with the color that was picked.
		mColorSelectionView.setSelectionChangedListener(new UiColorSelectionView2.IColorSelectionChanged() {
			@Override
			public void onColorSelected(String group, String set, int pos, int color) {
				CmLog.info("single color selected");
				updateSample();
				// The mask drops the alpha byte, so 0x80FF0000 gives 0x00FF0000 as the transparent
				// end of the opacity track and the full color as the other end.
				mSliderOpacity.setSliderColor(color & 0x00ffffff, color);
			}
			
			@Override
			public void onGradationColorSelected(String group, String set, int pos, int color0, int color1) {
				CmLog.info("gradation color selected");
				updateSample();
				// For a gradation only the first color tints the opacity slider.
				mSliderOpacity.setSliderColor(color0 & 0x00ffffff, color0);
			}
		});
		mBottlesRadioGroup = new UiRadioContoller(mDialog, mBottlesIds);
		// Turns the selected bottle id back into its index and opens that color page; an id that
		// is not in mBottlesIds leaves the page unchanged.
		mBottlesRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				for(int i = 0; i < mBottlesIds.length; i++) {
					if(mBottlesIds[i] == id) {
						mColorSelectionView.setPage(i);
						break;
					}
				}
			}
		});
		for(int i = 0; i < mBottlesIds.length; i++) {
			// idFromIndex(i) is expected to return mBottlesIds[i], which keeps mBottle in the same
			// order as the color pages.
			mBottle[i] = (UiImageRadioButton) mDialog.findViewById(mBottlesRadioGroup.idFromIndex(i));
		}

		mPenTypeRadioGroup = new UiRadioContoller(mDialog, mPenTypeIds);
		// 万年筆・筆ペンが使えない場合はボタンを非表示にする
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.PenFountain) && !mDebug) {
			mDialog.findViewById(R.id.pentypeFnt1).setVisibility(View.GONE);
			mDialog.findViewById(R.id.pentypeBrs1).setVisibility(View.GONE);
		}
		// カリグラフィペンが使えない場合はボタンを非表示にする
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy) && !mDebug) {
			mDialog.findViewById(R.id.pentypeCal1).setVisibility(View.GONE);
		}
		// マーカーペンが使えない場合はボタンを非表示にする
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.PenMarker) && !mDebug) {
			mDialog.findViewById(R.id.pentypeMrk1).setVisibility(View.GONE);
		}
		// Runs when the pen type changes. It backs up the colors of the outgoing type, shows the
		// color pages and sub-groups of the new type, restores that type's colors, and then
		// refreshes the sample and the weight presets.
		mPenTypeRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				final String prevType;
				if(mStyle.isType()) {
					prevType = mStyle.getType();
				} else {
					prevType = null;
				}
				// Saves the colors and alpha under the type being left. initialize is true only on
				// the first backup, so that call also seeds the backup of the other family (normal
				// or marker).
				backupInkColorsAndOpacity(mStyle.getInkColors(), mStyle.getLineAlpha(), 
										  prevType, !mInitializedInkColorsAndOpacity);

				mCurrentPenType = id;
				String default_type = "standard";
				// The standard button falls through into the -1 case, so both show pages 0 and 3.
				// The marker pen shows only page 2. Calligraphy and both fountain buttons show
				// page 1 plus page 3 or 4, chosen by setShowWheelPage.
				switch (id) {
				case R.id.pentypeStd1:
					if(mGroupPenStandard != null) {
						 mGroupPenStandard.setVisibility(View.VISIBLE);
					}
					// fall through
				case -1:
					default_type = "standard";
					if(mGroupPenCalligraphy != null) {
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}
					setShowPage(0, true);
					setShowPage(1, false);
					setShowPage(2, false);
					setShowPage(3, true);
					setShowPage(4, false);
					break;
				case R.id.pentypeMrk1:
					default_type = "markerpen";
					
					if(mGroupPenStandard != null) {
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if(mGroupPenCalligraphy != null) {
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}
					setShowPage(0, false);
					setShowPage(1, false);
					setShowPage(2, true);
					setShowPage(3, false);
					setShowPage(4, false);
					break;
				case R.id.pentypeCal1:
					default_type = "calligraphy";
					if(mGroupPenStandard != null) {
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if(mGroupPenCalligraphy != null) {
						mGroupPenCalligraphy.setVisibility(View.VISIBLE);
					}
					setShowPage(0, false);
					setShowPage(1, true);
					setShowPage(2, false);
					
					setShowWheelPage();
					break;
				case R.id.pentypeFnt1:
				case R.id.pentypeBrs1:
					default_type = "fountainpen";
					if(mGroupPenStandard != null) {
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if(mGroupPenCalligraphy != null) {
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}
					setShowPage(0, false);
					setShowPage(1, true);
					setShowPage(2, false);
					
					setShowWheelPage();
					break;
				// An unknown id changes no visibility, and default_type stays "standard".
				default:
					break;
				}
				// Hiding pages above can leave the palette on a hidden page; in that case it moves
				// to the first visible one.
				if (mColorSelectionView.isPageHidden(mColorSelectionView.getCurrentPage())) {
					mColorSelectionView.setVisibleHeadPage();
				}

				final int visiblePagePrev = mColorSelectionView.canPagePrev() ? View.VISIBLE : View.INVISIBLE;
				final int visiblePageNext = mColorSelectionView.canPageNext() ? View.VISIBLE : View.INVISIBLE;
				
				// An arrow that becomes visible starts at alpha 0 and fades in; a hidden arrow is
				// switched off at once.
				if (visiblePagePrev == View.VISIBLE) {
					mDialog.findViewById(R.id.paletteLeftButton).setAlpha(0);
				}
				mDialog.findViewById(R.id.paletteLeftButton).setVisibility(visiblePagePrev);
				if (visiblePagePrev == View.VISIBLE) {
					mDialog.findViewById(R.id.paletteLeftButton).animate().alpha(1);
				}
				
				if (visiblePageNext == View.VISIBLE) {
					mDialog.findViewById(R.id.paletteRightButton).setAlpha(0);
				}
				mDialog.findViewById(R.id.paletteRightButton).setVisibility(visiblePageNext);
				if (visiblePageNext == View.VISIBLE) {
					mDialog.findViewById(R.id.paletteRightButton).animate().alpha(1);
				}
				
				getResources();
				int calligraphyId = -1;
				if (mGroupPenCalligraphy != null) {
					calligraphyId = mGroupPenCalligraphy.getCurrentButtonIndex();
				}
				// Skipped only for calligraphy with a sub-variant other than the option, where the
				// angle and rate panels keep their state. For every other type an open angle or
				// rate panel is replaced by the ink color panel.
				if (!default_type.equals("calligraphy") || (default_type.equals("calligraphy")
						&& PEN_CAL_OPTION == calligraphyId)) {
					if ((mStylePenAngle.getVisibility() == View.VISIBLE)
							||(mStylePenRate.getVisibility() == View.VISIBLE)) {
						updateStyleView(mButtonInkColor, true /* inkColorを展開するしかない */);
					}
				}
				// The block runs when either side is a marker, or when the old and new types
				// differ in being calligraphy or fountainpen, or when there was a previous type
				// and the new one is calligraphy or fountainpen. Example: going from fountainpen
				// to standard with a two-color gradation backed up turns the normal backup into a
				// single opaque black.
				if (((null != prevType) && (default_type.equals("calligraphy") || default_type.equals("fountainpen")))
						|| (((null != prevType) && prevType.equals("calligraphy")) || ((null != prevType) && prevType.equals("fountainpen")))
						!= (default_type.equals("calligraphy") || default_type.equals("fountainpen"))
						|| ((null != prevType) && prevType.equals("markerpen")) || default_type.equals("markerpen")) {
					// 標準ペンの場合、1色で回復させたい
					if (!default_type.equals("markerpen")) {
						if (mInkColorsNormal != null && mInkColorsNormal.size() > 0) {
							if (default_type.equals("standard") && (mInkColorsNormal.size() > 1)) {
								mInkColorsNormal = new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}};
							}
						}
					}
				}
				// The order matters. Colors are restored first, then updateSample writes them and
				// the new type into mStyle, and only then can initWeightPreset read the new type
				// to choose the preset values.
				restoreInkColorsAndOpacity(default_type);
				updateSample();
				initWeightPreset();
			}
		});
		// The arrows only page the palette; the page-change callback above then updates the
		// bottles and the arrow visibility.
		mDialog.findViewById(R.id.paletteLeftButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView.pagePrev();
			}
		});
		mDialog.findViewById(R.id.paletteRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView.pageNext();
			}
		});
		mSliderWeight = (UiPlainSlider)mDialog.findViewById(R.id.sliderWeight);
		mSliderWeight.setTickList(mTickWeight);
		mSliderWeight.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int x, int value, boolean fix) {
				updateSample();
			}
		});

		// ペンの太さプリセットボタン（Weight）
		View.OnClickListener onWeightClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking a preset also re-enables a slider that was showing "no value"; the move
				// is animated only when the slider was disabled before.
				boolean animation = !mSliderWeight.isEnabled();
				mSliderWeight.setEnabled(true);
				mSliderWeight.setCurrentValue(getWeightByPresetId(v.getId()), animation);
			}
			// Reads mWeightPresets, which initWeightPreset fills, so the button labels and the
			// applied values come from the same array. An id that is not found gives 1.
			private int getWeightByPresetId(int id) {
				for (int i = mWeightPresetIds.length - 1; i >= 0; i--) {
					if (mWeightPresetIds[i] == id) {
						return mWeightPresets[i];
					}
				}
				return 1;
			}
		};
		for (int i = mWeightPresetIds.length - 1; i >= 0; i--) {
			UiButton v = (UiButton) mDialog.findViewById(mWeightPresetIds[i]);
			v.setOnClickListener(onWeightClickedListener);
		}
		mSliderOpacity = (UiPlainSlider)mDialog.findViewById(R.id.sliderOpacity);
		mSliderOpacity.setTickList(mTickOpacity);
		mSliderOpacity.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int x, int value, boolean fix) {
				updateSample();
			}
		});
		mDrawSample = (ImageView)mDialog.findViewById(R.id.drawSample);
		mAngleValueView = (UiTextView)mDialog.findViewById(R.id.angleValue);
		mAngleSlider = (UiAngleSlider)mDialog.findViewById(R.id.angleSlider);
		// Converts the slider angle into the stored pen angle and keeps it in mCal2Angle for the
		// option calligraphy pen.
		mAngleSlider.setOnValueChangedListener(new UiAngleSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int value) {
				int angle = value;
				// viewの角度の反転に対応 UiAngleSlider関係以外は反転させないで良い
				if (angle >= 180) {
					angle = angle - 180;
				} else {
					angle = angle + 180;
				}
				// Caps the converted angle at 359. Example: slider 45 gives 225, and slider 200
				// gives 20.
				if (angle > 359) {
					angle = 359;
				}
				mCal2Angle = angle;
				// The label shows the slider's own degrees, not the converted angle, and only "θ="
				// while the slider is disabled.
				mAngleValueView.setText(mAngleSlider.isEnabled() ? String.format("θ=%d°", value) : "θ=");
				updateSample();
			}
		});
		// ペンの傾きプリセットボタン（PenAngle）
		View.OnClickListener onAngleClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the weight presets: the move is animated only when the slider was
				// disabled before.
				boolean animation = !mAngleSlider.isEnabled();
				mAngleSlider.setEnabled(true);
				mAngleSlider.setAngleDegree(getAngleByPresetId(v.getId()), animation);
			}
			private int getAngleByPresetId(int id) {
				for (int i = mAnglePresetIds.length - 1; i >= 0; i--) {
					if (mAnglePresetIds[i] == id) {
						return mAnglePreset[i];
					}
				}
				// An id that is not among the angle presets gives 45.
				return 45;			}
		};
		for (int i = mAnglePresetIds.length - 1; i >= 0; i--) {
			UiButton v = (UiButton) mDialog.findViewById(mAnglePresetIds[i]);
			v.setOnClickListener(onAngleClickedListener);
		}
		// ペンの傾き増減ボタン（+/-10/1度）
		View.OnClickListener onAngleManipulationListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a long-press repeat was running, clearAngleManipulationTimer returns true
				// and the click that ends the press adds no extra step. Otherwise one step is
				// applied, for example slider 45 plus angleInc10 gives 55.
				if (!clearAngleManipulationTimer()) {
					mAngleSlider.setEnabled(true);
					int angle = mAngleSlider.getAngleDegree() + getAngleManipulationAmountByPresetId(v.getId());
					mAngleSlider.setAngleDegree(angle);
				}
			}
		};
		// A long press enables the slider and starts the repeating step timer; returning true
		// consumes the event.
		View.OnLongClickListener onAngleManipulationLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mAngleSlider.setEnabled(true);
				startAngleManipulationTimer(v);
				return true;
			}
		};
		// Lifting, cancelling or leaving the touch stops the repeat. Returning false lets the
		// click and long-click listeners still receive the event.
		View.OnTouchListener onAngleManipulationTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					clearAngleManipulationTimer();
					break;
				}
				return false;
			}
		};
		// All four step buttons share the same three listeners; the step size comes from the id of
		// the clicked view.
		for (int i = mAngleManipulationIds.length - 1; i >= 0; i--) {
			UiButton v = (UiButton) mDialog.findViewById(mAngleManipulationIds[i]);
			v.setOnClickListener(onAngleManipulationListener);
			v.setOnLongClickListener(onAngleManipulationLongClickListener);
			v.setOnTouchListener(onAngleManipulationTouchListener);
		}

		mPenRateSlider = (UiPlainSlider)mDialog.findViewById(R.id.sliderRatio);
		mPenRateSlider.setTickList(mTickRatio);
		mPenRateSlider.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int x, int value, boolean fix) {
				// The slider is in percent, so 15 becomes a rate of 0.15 kept for the option
				// calligraphy pen.
				mCal2Rate = (((float) value) / 100.0f);
				updateSample();
			}
		});
		// ペンの後端部プリセットボタン（penRate）
		View.OnClickListener onRatioClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the weight and angle presets, no animation flag is passed here.
				mPenRateSlider.setEnabled(true);
				mPenRateSlider.setCurrentValue(getRatioByPresetId(v.getId()));
			}
			private int getRatioByPresetId(int id) {
				for (int i = mRatioPresetIds.length - 1; i >= 0; i--) {
					if (mRatioPresetIds[i] == id) {
						return mRatioPreset[i];
					}
				}
				// An id that is not among the ratio presets gives 1.
				return 1;
			}
		};
		for (int i = mRatioPresetIds.length - 1; i >= 0; i--) {
			UiButton v = (UiButton) mDialog.findViewById(mRatioPresetIds[i]);
			v.setOnClickListener(onRatioClickedListener);
		}

		mCalligraphySampleAngle = (ImageView)mDialog.findViewById(R.id.penLocus_Angle);
		mCalligraphySampleRate = (ImageView)mDialog.findViewById(R.id.penLocus_Rate);

		// Clears both backups before initDlgValues. The marker opacity is seeded from the alpha of
		// the marker top color, and the marker branch of initDlgValues uses it to find the line
		// color.
		mInkColorsNormal = null;
		mOpacityNormal = -1;
		mInkColorsMarker = null;
		mOpacityMarker  = Color.alpha(NtInkManager.markerTopColor());

		View contorolDialog = mDialog.findViewById(R.id.control_dialog);
		// Android leaves this subtree out of its parent's view-state save and restore, so restored
		// widget state is not laid over the values initDlgValues sets from mStyle.
		contorolDialog.setSaveFromParentEnabled(false);

		// Moves the values of mStyle into the controls while updates are still blocked.
		initDlgValues();

		// If the pen type listener did not already make the first backup during initDlgValues, it
		// is made here with initialize true, so both families are seeded.
		if (!mInitializedInkColorsAndOpacity) {
			backupInkColorsAndOpacity(mStyle.getInkColors(), mStyle.getLineAlpha(),
									  (mStyle.isType()) ? mStyle.getType() : null, true);
		}

		return mDialog;
	}
	/**
	 * index must be 0 to 4, the shared index of mBottle and the color pages; a page and its bottle
	 * are always hidden or shown together. It does nothing before the palette exists.
	 */
	private void setShowPage(int index, boolean showPage) {
		if (mColorSelectionView != null) {
			mBottle[index].setVisibility((showPage) ? View.VISIBLE : View.GONE);
			mColorSelectionView.hidePage(index, !showPage);
		}
	}
	/**
	 * Standard ink shows palette page 3 and gradation ink shows page 4, never both.
	 */
	private void setShowWheelPage() {
		boolean showWheelStandard = true;
		
		if (mStyle.isInkType() && mStyle.getInkType().equals("gradation")) {
			// グラデーションインクの場合はグラデーション用のページを表示する
			showWheelStandard = false;
		}
		setShowPage(3, showWheelStandard);
		setShowPage(4, !showWheelStandard);
	}
	/**
	 * Works as an accordion: only currentBtn's panel can be open. Headers hidden with GONE are
	 * just deselected and their panels are left alone. A null currentBtn closes every visible
	 * panel and skips the scroll.
	 */
	private void updateStyleView(UiButton currentBtn, boolean toOpen) {
		for (int i = 0; i < mStyleButtonList.size(); i++) {
			UiButton btn = mStyleButtonList.get(i);
			if (btn.getVisibility() == View.GONE) {
				btn.setSelected(false);
			} else {
				View view = mStyleViewList.get(i);
				if (btn == currentBtn) {
					view.setVisibility(toOpen ? View.VISIBLE : View.GONE);
					btn.setSelected(toOpen);
				} else {
					view.setVisibility(View.GONE);
					btn.setSelected(false);
				}
			}
		}
		if(mScrollView != null) {
			if(currentBtn != null) {
				// Opening scrolls to the top of the header and closing scrolls back to 0. The
				// scroll is not done inline; it is queued to a background task, which queues it
				// back onto the UI thread.
				final int y = (toOpen) ? currentBtn.getTop() : 0;
				final CmTaskManager cm = CmTaskManager.getInstance();
				cm.requestRunOnBackground(new Runnable() {
					@Override
					public void run() {
						cm.safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								mScrollView.scrollTo(0, y);
							}
						});
					}
				});
			}
		}
	}
	// ボタンIDから±度数への変換
	private int getAngleManipulationAmountByPresetId(int id) {
		// An id that is not found gives 0, so the step leaves the angle unchanged.
		for (int i = mAngleManipulationIds.length - 1; i >= 0; i--) {
			if (mAngleManipulationIds[i] == id) {
				return mAngleManipulationAmount[i];
			}
		}
		return 0;
	}

	/**
	 * Non-null only while a long-press repeat is running; clearAngleManipulationTimer cancels it
	 * and sets it back to null.
	 */
	UiTimer mAngleManipulationTimer = null;
	/**
	 * Cancels any earlier repeat so that only one timer steps the angle. Each tick applies the
	 * step of the pressed button, then sets the next period from the new angle.
	 */
	public void startAngleManipulationTimer(final View v) {
		clearAngleManipulationTimer();
		mAngleManipulationTimer = new UiTimer();
		mAngleManipulationTimer.schedule(new Runnable() {
			@Override
			public void run() {
				// ±度数を求める
				int valuPlusMinus = getAngleManipulationAmountByPresetId(v.getId());
				int angle = mAngleSlider.getAngleDegree() + valuPlusMinus;
				mAngleSlider.setAngleDegree(angle);
				
				// 角度から間隔を求める
				int valuePenAngle = mAngleSlider.getAngleDegree();
				// The period is worked out again on every tick, so the repeat slows down only at
				// the angles picked below.
				int interval = CalcIntervalPenAnglePlusMinus(valuePenAngle, valuPlusMinus);
				mAngleManipulationTimer.setPeriod(interval);
			}
		}, 0, 50);
	}
	// 度数と±の値から可変間隔を求める
	private int CalcIntervalPenAnglePlusMinus(int valuePenAngle, int valuPlusMinus) {
		final int INTERVAL_INIT   = 50;
		final int INTERVAL_NORMAL = 50;
		final int INTERVAL_WEIGHT = 100 * 4;
		int interval = INTERVAL_INIT;

		switch(valuPlusMinus) {
		default:
			break;
		case -10:
		case 10:
			// 90度単位で止める
			int curValue = valuePenAngle / 90;
			int difValue = (valuePenAngle - 10);
			if (difValue > 0) {
				difValue = difValue / 90;
			}
			
			interval = INTERVAL_NORMAL;
			if (curValue != difValue) {
				interval = INTERVAL_WEIGHT;
			}
			break;
		case -1:
		case 1:
			int modValue = (valuePenAngle % 10);
			if (modValue == 0) {
				interval = INTERVAL_WEIGHT;
			}
			break;
		}
		return interval;
	}
	/**
	 * Returns true only when a running timer was cancelled; the click listener relies on this to
	 * ignore the click that ends a long press.
	 */
	public boolean clearAngleManipulationTimer() {
		boolean result = false;
		if (mAngleManipulationTimer != null) {
			mAngleManipulationTimer.cancel();
			mAngleManipulationTimer = null;
			result = true;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Clearing the flag first lets this updateSample copy the controls into mStyle and draw
		// the first preview.
		mDisableUpdate = false;
		updateSample();
		initWeightPreset();
	}

	/**
	 * Calligraphy uses the calligraphy preset set and every other type, or no type, uses the
	 * standard set. Button i gets value i as its title, so the titles match what
	 * getWeightByPresetId applies.
	 */
	private void initWeightPreset() {
		final boolean isCalligraphy = (mStyle.isType()) ? mStyle.getType().equals("calligraphy") : false;
		if (isCalligraphy) {
			mWeightPresets = mWeightPresetCalligraphy;
		} else {
			mWeightPresets = mWeightPresetStandard;
		}
		if (mDialog != null) {
			for (int i = mWeightPresetIds.length - 1; i >= 0; i--) {
				UiButton v = (UiButton) mDialog.findViewById(mWeightPresetIds[i]);
				v.setMainTitle(Integer.toString(mWeightPresets[i]));
			}
		}
	}
	
	/**
	 * Fetched once when the instance is created; it supplies the pen templates whose default
	 * styles are cached below.
	 */
	NtSystemPenSettings mSettings = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
	
	/**
	 * Template default styles cached by getDefaultStyle on first use, one per pen id; they stay
	 * null when the template is missing.
	 */
	private NtPenStyle mDefaultStd1 = null;
	private NtPenStyle mDefaultStd2 = null;
	private NtPenStyle mDefaultCal1A = null;
	private NtPenStyle mDefaultCal1B = null;
	private NtPenStyle mDefaultCal2 = null;
	private NtPenStyle mDefaultMrk1 = null;
	private NtPenStyle mDefaultFntS = null;
	private NtPenStyle mDefaultFntD = null;
	/**
	 * Angle and rate of the option calligraphy pen, angle in stored degrees and rate as a
	 * fraction. -1 means not set yet, and initDlgValues then fills them from the plus template.
	 */
	float mCal2Angle = -1.0f;
	float mCal2Rate = -1.0f;
	
	/**
	 * Fixed calligraphy style drawn in the option pen's angle and rate previews when mStyle cannot
	 * give a preview yet.
	 */
	NtPenStyle mDefaultSampleStyle;

	// 現在のスタイルからダイアログの初期値を設定する
	private void initDlgValues() {
		int pentypeId = -1;
		mDefaultSampleStyle = new NtPenStyle();
		mDefaultSampleStyle.setType("calligraphy");
		mDefaultSampleStyle.setLineAlpha(1.0f);
		mDefaultSampleStyle.setLineWidth(4.0f);
		mDefaultSampleStyle.setPenAngle(225.0f);
		mDefaultSampleStyle.setPenRate(0.1f);
		mDefaultSampleStyle.setPenId("com.zenvitec.pen.calligraphy.plus");
		mDefaultSampleStyle.setInkId("com.zenvitec.ink.builtin.standard1");
		mDefaultSampleStyle.setInkType("standard");
		mDefaultSampleStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}});

		boolean purchasePen = LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX);
		boolean calli2 = false;
		// penIdが無い場合はペンの種類などから推定する
		if (!mStyle.isPenId() && mStyle.isType()) {
			if (mStyle.getType().equals("standard")) {
				if (mStyle.getLineDash() != null) {
					if (mStyle.getLineDash().size() > 0) {
						mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
					}
				} else {
					mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				}
			} else if (mStyle.getType().equals("calligraphy")) {
				// Without the option feature, the purchase or debug mode, the angle and rate must
				// match the calligraphy1 or calligraphy2 template defaults exactly; with no match
				// no id is set. When calligraphy is not available at all, the style becomes
				// standard1 with standard black ink.
				if (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) && !purchasePen
						&& !mDebug) {
					if (NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy)) {
						NtPenTemplate calligraphy1Template = mSettings.getPenTemplateById("com.zenvitec.pen.builtin.calligraphy1");
						NtPenTemplate calligraphy2Template = mSettings.getPenTemplateById("com.zenvitec.pen.builtin.calligraphy2");
						if (mStyle.getPenAngle() == calligraphy1Template.getDefaultStyle().getPenAngle()
								&& mStyle.getPenRate() == calligraphy1Template.getDefaultStyle().getPenRate()) {
							mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy1");
						} else if (mStyle.getPenAngle() == calligraphy2Template.getDefaultStyle().getPenAngle()
								&& mStyle.getPenRate() == calligraphy2Template.getDefaultStyle().getPenRate()) {
							mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy2");
						}
					} else {
						mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
						mStyle.setType("standard");
						if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
							mStyle.setInkType("standard");
							mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
							mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}});
						}
					}
				} else {
					mStyle.setPenId("com.zenvitec.pen.calligraphy.plus");
				}
			} else if (mStyle.getType().equals("fountainpen") && mStyle.isBeginRun()) {
				if (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenFountain) && !mDebug) {
					mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
					mStyle.setType("standard");
					if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
						mStyle.setInkType("standard");
						mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
						mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}});
					}
				} else if (mSettings.getPenTemplateById("com.zenvitec.pen.builtin.fountainpen4").getDefaultStyle().beginRun
						== mStyle.beginRun) {
					mStyle.penId = "com.zenvitec.pen.builtin.fountainpen4";
				} else {
					mStyle.penId = "com.zenvitec.pen.builtin.fountainpen3";
				}
			} else if (mStyle.getType().equals("markerpen")) {
				mStyle.penId = "com.zenvitec.pen.buildin.markerpen";
			}
		}
		// A plus pen id without the option feature, debug mode or the purchase is replaced by
		// standard1 with standard black ink.
		if (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) && !mDebug && mStyle.isPenId()
				&& mStyle.getPenId().equals("com.zenvitec.pen.calligraphy.plus") && !purchasePen) {
			mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
			mStyle.setType("standard");
			if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
				mStyle.setInkType("standard");
				mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
				mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}});
			}
		}
		if (mStyle.isPenId()) {
			// 使えないペンは標準ペンに置き換える
			boolean standardPen = false;
			if (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy) && !mDebug
					&& (mStyle.getPenId().equals("com.zenvitec.pen.builtin.calligraphy1")
					|| mStyle.getPenId().equals("com.zenvitec.pen.builtin.calligraphy2")
					|| mStyle.getPenId().equals("com.zenvitec.pen.calligraphy.plus"))) {
				standardPen = true;
			}
			// This check does not look at the purchase, so without the option feature and outside
			// debug mode the plus pen is replaced here even when it was purchased.
			if (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) && !mDebug
					&& mStyle.getPenId().equals("com.zenvitec.pen.calligraphy.plus")) {
				standardPen = true;
			}
			if (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenFountain) && !mDebug
					&& (mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen1")
					|| mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen2")
					|| mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen3")
					|| mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen4"))) {
				standardPen = true;
			}
			if (standardPen) {
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				mStyle.setType("standard");
				if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
					mStyle.setInkType("standard");
					mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
					mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}});
				}
			}
			// Maps the final pen id to a pen type button and, where one exists, to a sub-type
			// index; any id not listed falls back to the standard button.
			String penId = mStyle.getPenId();
			if (penId.equals("com.zenvitec.pen.builtin.standard1")) {
				pentypeId = R.id.pentypeStd1;
				if (mGroupPenStandard != null) {
					mGroupPenStandard.setCurrentButtonIndex(PEN_STD_MAPPING);
				}
			} else if (penId.equals("com.zenvitec.pen.builtin.standard2")) {
				pentypeId = R.id.pentypeStd1;
				if (mGroupPenStandard != null) {
					mGroupPenStandard.setCurrentButtonIndex(PEN_STD_DASH);
				}
			} else if (penId.equals("com.zenvitec.pen.builtin.calligraphy1")) {
				pentypeId = R.id.pentypeCal1;
				if (mGroupPenCalligraphy != null) {
					mGroupPenCalligraphy.setCurrentButtonIndex(PEN_CAL_A);
				}
			} else if (penId.equals("com.zenvitec.pen.builtin.calligraphy2")) {
				pentypeId = R.id.pentypeCal1;
				if (mGroupPenCalligraphy != null) {
					mGroupPenCalligraphy.setCurrentButtonIndex(PEN_CAL_B);
				}
			} else if (penId.equals("com.zenvitec.pen.calligraphy.plus")) {
				pentypeId = R.id.pentypeCal1;
				calli2 = true;
				if (mGroupPenCalligraphy != null) {
					mGroupPenCalligraphy.setCurrentButtonIndex(PEN_CAL_OPTION);
				}
			} else if (penId.equals("com.zenvitec.pen.builtin.fountainpen3")) {
				pentypeId = R.id.pentypeFnt1;
			} else if (penId.equals("com.zenvitec.pen.builtin.fountainpen4")) {
				pentypeId = R.id.pentypeBrs1;
			} else if (penId.equals("com.zenvitec.pen.buildin.markerpen")) {
				pentypeId = R.id.pentypeMrk1;
			} else {
				pentypeId = R.id.pentypeStd1;
			}
		}
		// A style that has only a line color gets a one-entry ink color list built from it, so the
		// lookups below can use it.
		if (mStyle.isLineColor() && mStyle.getInkColors() == null) {
			mStyle.setInkColors(new ArrayList<Integer>(){{add(mStyle.getLineColor());}});
		}
		// The pen type is selected before the colors are looked up; it is -1 here when no pen id
		// could be worked out.
		mPenTypeRadioGroup.select(pentypeId, true);

		final List<Integer> inkColors = mStyle.getInkColors();
		int primaryColor = 0xff000000;
		boolean setColor = false;
		// Two ink colors are looked up as a gradation pair. Otherwise the line color is used, and
		// for a marker its alpha is replaced by the marker opacity: 0xFF112233 with mOpacityMarker
		// 128 is looked up as 0x80112233.
		if ((inkColors != null) && (inkColors.size() == 2)) {
			primaryColor = inkColors.get(0);
			setColor = mColorSelectionView.selectItemByColor(primaryColor, inkColors.get(1), false);
		} else if (mStyle.isLineColor()) {
			primaryColor = mStyle.getLineColor();
			if (mStyle.isType() && mStyle.getType().equals("markerpen")) {
				final int red   = Color.red(primaryColor);
				final int green = Color.green(primaryColor);
				final int blue  = Color.blue(primaryColor);
				primaryColor = Color.argb(mOpacityMarker, red, green, blue);
			}
			setColor = mColorSelectionView.selectItemByColor(primaryColor, false);
		}
		// When nothing matched, opaque black is selected, but only outside change-style mode; in
		// change-style mode the selection is left as the lookup left it.
		if (!setColor && !mChangeStyle) {
			primaryColor = 0xff000000;
			mColorSelectionView.selectItemByColor(primaryColor);
		}
		// Group numbers 1 to 4 select the bottle of the same number; any other value selects
		// bottle0.
		switch (NtInkManager.getGroupNameNumber(mColorSelectionView.getSelectedGroup())) {
		case 1:
			mBottlesRadioGroup.select(R.id.bottle1);
			break;
		case 2:
			mBottlesRadioGroup.select(R.id.bottle2);
			break;
		case 3:
			mBottlesRadioGroup.select(R.id.bottle3);
			break;
		case 4:
			mBottlesRadioGroup.select(R.id.bottle4);
			break;
		default:
			mBottlesRadioGroup.select(R.id.bottle0);
			break;
		}
		if (mColorViewCurrentPage >= 0) {
			mColorSelectionView.reservePage(mColorViewCurrentPage);
		}
		// The slider is in lineWidth times 5, so a width of 2.0 shows 10. With no width the slider
		// is disabled, shows no value and holds 3 as a placeholder.
		if (mStyle.isLineWidth()) {
			mSliderWeight.setEnabled(true);
			mSliderWeight.setCurrentValue(Math.round(mStyle.getLineWidth() * 5.0f));
		} else {
			mSliderWeight.setEnabled(false);
			mSliderWeight.setNoValue();
			mSliderWeight.setCurrentValue(3);
		}
		// Alpha 0.5 shows 50. With no alpha the slider is disabled with 100 as a placeholder.
		if (mStyle.isLineAlpha()) {
			mSliderOpacity.setEnabled(true);
			mSliderOpacity.setCurrentValue(Math.round(mStyle.getLineAlpha() * 100.0f));
		} else {
			mSliderOpacity.setEnabled(false);
			mSliderOpacity.setNoValue();
			mSliderOpacity.setCurrentValue(100);
		}
		// Tints the opacity track from the primary color found above, which is opaque black when
		// nothing was set.
		mSliderOpacity.setSliderColor(primaryColor & 0x00ffffff, primaryColor);

		// For a plus pen style the option values come from the style itself. Otherwise any value
		// still at -1 is filled from the plus template default, and values left from earlier are
		// kept.
		mDefaultCal2 = getDefaultStyle("com.zenvitec.pen.calligraphy.plus", mDefaultCal2);
		if (calli2) {
			mCal2Angle = mStyle.getPenAngle();
			mCal2Rate = mStyle.getPenRate();
		} else {
			if (mCal2Angle == -1.0f) {
				mCal2Angle = mDefaultCal2.getPenAngle();
			}
			if (mCal2Rate == -1.0f) {
				mCal2Rate = mDefaultCal2.getPenRate();
			}
		}
		// viewの矢印の向きに合わせて角度を反転する
		if (mChangeStyle) {
			// In change-style mode the slider shows the style's own angle, for example 225 as 45.
			// With no angle it is disabled at 225, which stands for a stored 45. Outside that mode
			// it shows mCal2Angle.
			if (mStyle.isPenAngle()) {
				int angle = Math.round(mStyle.getPenAngle());
				if (angle >= 180) {
					angle = angle - 180;
				} else {
					angle = angle + 180;
				}
				mAngleSlider.setAngleDegree(angle);
			} else {
				mAngleSlider.setEnabled(false);
				mAngleSlider.setAngleDegree(225);
			}
		} else {
			int angle = Math.round(mCal2Angle);
			if (angle >= 180) {
				angle = angle - 180;
			} else {
				angle = angle + 180;
			}
			mAngleSlider.setAngleDegree(angle);
		}
		// The rate slider is in percent: 0.2 shows 20. In change-style mode a style with no rate
		// leaves it disabled with a placeholder of 20; outside that mode it shows mCal2Rate.
		if (mChangeStyle) {
			if (mStyle.isPenRate()) {
				mPenRateSlider.setEnabled(true);
				mPenRateSlider.setCurrentValue(Math.round(mStyle.getPenRate() * 100.0f));
			} else {
				mPenRateSlider.setEnabled(false);
				mPenRateSlider.setNoValue();
				mPenRateSlider.setCurrentValue(20);
			}
		} else {
			mPenRateSlider.setEnabled(true);
			mPenRateSlider.setCurrentValue(Math.round(mCal2Rate * 100.0f));
		}
	}

	// 未取得であればテンプレートの既定スタイルを取得する
	NtPenStyle getDefaultStyle(String penId, NtPenStyle currentStyle) {
		final NtPenTemplate tmpl;
		// Returns currentStyle untouched when it is non-null, the template's default style when it
		// is null, and null when the template is missing. Callers store the result back into their
		// cache field.
		if (currentStyle == null) {
			tmpl = mSettings.getPenTemplateById(penId);
			if (tmpl == null) {
				currentStyle = null;
			} else {
				currentStyle = tmpl.getDefaultStyle();
			}
		}
		return currentStyle;
	}
	/**
	 * Writes the type, the pen id and the template's stroke parameters for pen type button id into
	 * mStyle, shows or hides the angle and rate headers, and refreshes the header subtitles. An
	 * unknown id such as -1 only sets the generic title and copies no template values.
	 */
	private void updateValuesSub(int id) {
		// this method only update values by mPenTypeRadioGroup.getSelected()
		// avoid call updateValues if your want to keep current values
		NtPenStyle defStyle = null;
		getResources();

		switch (id) {
		default:
			mStyleName.setText(R.string.PenSettings_Style);
			break;
		case R.id.pentypeStd1:
			// Without a standard sub-type group the mapping pen standard1 is used.
			if (mGroupPenStandard != null && mGroupPenStandard.getCurrentButtonIndex() == PEN_STD_DASH) {
				mStyleName.setText(R.string.PenSettings_Dash_Title);
				defStyle = mDefaultStd2;
				defStyle = getDefaultStyle("com.zenvitec.pen.builtin.standard2", defStyle);
				mDefaultStd2 = defStyle;
				mStyle.setType("standard");
				mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
			} else {
				mStyleName.setText(R.string.PenSettings_Mapping_Title);
				defStyle = mDefaultStd1;
				defStyle = getDefaultStyle("com.zenvitec.pen.builtin.standard1", defStyle);
				mDefaultStd1 = defStyle;
				mStyle.setType("standard");
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
			}
			// Angle, rate and dash come from the template; when it is missing, the previous values
			// of mStyle stay.
			if (defStyle != null) {
				mStyle.setPenAngle(defStyle.getPenAngle());
				mStyle.setPenRate(defStyle.getPenRate());
				mStyle.setLineDash(defStyle.getLineDash());
			}
			if (mButtonPenAngle != null) {
				mButtonPenAngle.setVisibility(View.GONE);
			}
			if (mStylePenAngle != null) {
				mStylePenAngle.setVisibility(View.GONE);
			}
			if (mButtonPenRate != null) {
				mButtonPenRate.setVisibility(View.GONE);
			}
			if (mStylePenRate != null) {
				mStylePenRate.setVisibility(View.GONE);
			}
			break;
		case R.id.pentypeMrk1:
			mStyleName.setText(R.string.PenSettings_Marker_Title);
			defStyle = mDefaultMrk1;
			defStyle = getDefaultStyle("com.zenvitec.pen.buildin.markerpen", defStyle);
			mDefaultMrk1 = defStyle;
			mStyle.setType("markerpen");
			mStyle.setPenId("com.zenvitec.pen.buildin.markerpen");
			if (defStyle != null) {
				mStyle.setPenAngle(defStyle.getPenAngle());
				mStyle.setPenRate(defStyle.getPenRate());
				mStyle.setLineDash(defStyle.getLineDash());
			}
			if (mButtonPenAngle != null) {
				mButtonPenAngle.setVisibility(View.GONE);
			}
			if (mStylePenAngle != null) {
				mStylePenAngle.setVisibility(View.GONE);
			}
			if (mButtonPenRate != null) {
				mButtonPenRate.setVisibility(View.GONE);
			}
			if (mStylePenRate != null) {
				mStylePenRate.setVisibility(View.GONE);
			}
			break;
		case R.id.pentypeCal1:
			mStyleName.setText(R.string.PenSettings_Calligraphy_Title);
			mStyle.setType("calligraphy");
			int calligraphyId = 0;
			if (mGroupPenCalligraphy != null) {
				calligraphyId = mGroupPenCalligraphy.getCurrentButtonIndex();
			}
			// An unexpected index falls into the A variant. For A and B only the headers are
			// hidden here; their panels keep their current visibility.
			switch (calligraphyId) {
			default:
			case PEN_CAL_A:
				mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy1");
				defStyle = mDefaultCal1A;
				defStyle = getDefaultStyle("com.zenvitec.pen.builtin.calligraphy1", defStyle);
				mDefaultCal1A = defStyle;
				if (defStyle != null) {
					mStyle.setPenAngle(defStyle.getPenAngle());
					mStyle.setPenRate(defStyle.getPenRate());
					mStyle.setLineDash(defStyle.getLineDash());
				}
				if (mButtonPenAngle != null) {
					mButtonPenAngle.setVisibility(View.GONE);
				}
				if (mButtonPenRate != null) {
					mButtonPenRate.setVisibility(View.GONE);
				}
				break;
			case PEN_CAL_B:
				mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy2");
				defStyle = mDefaultCal1B;
				defStyle = getDefaultStyle("com.zenvitec.pen.builtin.calligraphy2", defStyle);
				mDefaultCal1B = defStyle;
				if (defStyle != null) {
					mStyle.setPenAngle(defStyle.getPenAngle());
					mStyle.setPenRate(defStyle.getPenRate());
					mStyle.setLineDash(defStyle.getLineDash());
				}
				if (mButtonPenAngle != null) {
					mButtonPenAngle.setVisibility(View.GONE);
				}
				if (mButtonPenRate != null) {
					mButtonPenRate.setVisibility(View.GONE);
				}
				break;
			case PEN_CAL_OPTION:
				{
				mStyle.setPenId("com.zenvitec.pen.calligraphy.plus");
				// initDlgValues already filled mDefaultCal2 from the plus template, so the cached
				// style is returned, and the calligraphy2 id passed here is used only if that
				// cache is still null.
				defStyle = mDefaultCal2;
				defStyle = getDefaultStyle("com.zenvitec.pen.builtin.calligraphy2", defStyle);
				mDefaultCal2 = defStyle;
				int angle = -1;
				// The slider angle is turned back into stored degrees (slider 45 becomes 225); a
				// disabled slider stores -1, which means not set.
				if (mAngleSlider.isEnabled()) {
					angle = mAngleSlider.getAngleDegree();
					
					if (angle >= 180) {
						angle = angle - 180;
					} else {
						angle = angle + 180;
					}
					
					if (angle > 359) {
						angle = 359;
					}
				}
				mStyle.setPenAngle(angle);
				
				// Percent back to a fraction (15 becomes 0.15), or -1 while the slider is
				// disabled.
				float rate = (mPenRateSlider.isEnabled()) ? ((float) mPenRateSlider.getCurrentValue()) / 100.0f : -1.0f;
				mStyle.setPenRate(rate);

				mStyle.setLineDash(mDefaultCal2.getLineDash());

				if (mButtonPenAngle != null) {
					mButtonPenAngle.setVisibility(View.VISIBLE);
				}
				if (mButtonPenRate != null) {
					mButtonPenRate.setVisibility(View.VISIBLE);
				}
				}
				break;
			}
			setShowWheelPage();
			break;
		case R.id.pentypeFnt1:
			mStyleName.setText(R.string.PenSettings_Fountain_Title);
			mStyle.setType("fountainpen");
			defStyle = mDefaultFntS;
			defStyle = getDefaultStyle("com.zenvitec.pen.builtin.fountainpen3", defStyle);
			mDefaultFntS = defStyle;
			mStyle.setPenId("com.zenvitec.pen.builtin.fountainpen3");
			if (defStyle != null) {
				mStyle.setPenAngle(defStyle.getPenAngle());
				mStyle.setPenRate(defStyle.getPenRate());
				mStyle.setLineDash(defStyle.getLineDash());
			}
			if (mButtonPenAngle != null) {
				mButtonPenAngle.setVisibility(View.GONE);
			}
			if (mStylePenAngle != null) {
				mStylePenAngle.setVisibility(View.GONE);
			}
			if (mButtonPenRate != null) {
				mButtonPenRate.setVisibility(View.GONE);
			}
			if (mStylePenRate != null) {
				mStylePenRate.setVisibility(View.GONE);
			}
			setShowWheelPage();
			break;
		case R.id.pentypeBrs1:
			mStyleName.setText(R.string.PenSettings_Brush_Title);
			mStyle.setType("fountainpen");
			defStyle = mDefaultFntD;
			defStyle = getDefaultStyle("com.zenvitec.pen.builtin.fountainpen4", defStyle);
			mDefaultFntD = defStyle;
			mStyle.setPenId("com.zenvitec.pen.builtin.fountainpen4");
			if (defStyle != null) {
				mStyle.setPenAngle(defStyle.getPenAngle());
				mStyle.setPenRate(defStyle.getPenRate());
				mStyle.setLineDash(defStyle.getLineDash());
			}
			if (mButtonPenAngle != null) {
				mButtonPenAngle.setVisibility(View.GONE);
			}
			if (mStylePenAngle != null) {
				mStylePenAngle.setVisibility(View.GONE);
			}
			if (mButtonPenRate != null) {
				mButtonPenRate.setVisibility(View.GONE);
			}
			if (mStylePenRate != null) {
				mStylePenRate.setVisibility(View.GONE);
			}
			setShowWheelPage();
			break;
		}
		// Copies the template's trans, stay, run and tail parameters. This happens for every pen
		// type whose template was found, the option pen included, and is skipped when defStyle is
		// null.
		if (defStyle != null) {
			mStyle.setTrans(defStyle.getTrans());
			mStyle.setBeginStay(defStyle.getBeginStay());
			mStyle.setBeginStayRate(defStyle.getBeginStayRate());
			mStyle.setBeginStayDelta(defStyle.getBeginStayDelta());
			mStyle.setBeginRun(defStyle.getBeginRun());
			mStyle.setBeginRunRate(defStyle.getBeginRunRate());
			mStyle.setBeginRunDelta(defStyle.getBeginRunDelta());
			mStyle.setEndStay(defStyle.getEndStay());
			mStyle.setEndStayRate(defStyle.getEndStayRate());
			mStyle.setEndStayDelta(defStyle.getEndStayDelta());
			mStyle.setEndRun(defStyle.getEndRun());
			mStyle.setEndRunRate(defStyle.getEndRunRate());
			mStyle.setEndRunDelta(defStyle.getEndRunDelta());
			mStyle.setTailStay(defStyle.getTailStay());
			mStyle.setTailStayRate(defStyle.getTailStayRate());
			mStyle.setTailStayDelta(defStyle.getTailStayDelta());
			mStyle.setTailRun(defStyle.getTailRun());
			mStyle.setTailRunRate(defStyle.getTailRunRate());
			mStyle.setTailRunDelta(defStyle.getTailRunDelta());
		}
		
		// The header shows the two gradation colors when there are two, otherwise the line color;
		// with neither it is left unchanged.
		if (mButtonInkColor != null) {
			final List<Integer> inkColors = mStyle.getInkColors();
			if ((inkColors != null) && (inkColors.size() == 2)) {
				mButtonInkColor.setInkColor(inkColors.get(0), inkColors.get(1));
			} else if (mStyle.isLineColor()) {
				mButtonInkColor.setInkColor(mStyle.getLineColor());
			}
		}
		if (mButtonOpacity != null) {
			final String strSub;
			// A negative alpha means not set and leaves the subtitle empty; 0.5 shows "50%".
			if (mStyle.lineAlpha < 0.0f) {
				strSub = "";
			} else {
				strSub = String.format(Locale.getDefault(), "%d%%", Math.round((mStyle.lineAlpha * 100.0f)));
			}
			mButtonOpacity.setSubTitle(strSub);
		}
		if (mButtonThickness != null) {
			final String strSub;
			// Shown in slider units, so a width of 2.0 shows "10".
			if (mStyle.lineWidth < 0.0f) {
				strSub = "";
			} else {
				strSub = String.format(Locale.getDefault(), "%d", Math.round((mStyle.lineWidth * 5.0f)));
			}
			mButtonThickness.setSubTitle(strSub);
		}
		// 角度が負の場合は未設定として表示しない
		if (mButtonPenAngle != null) {
			final String strSub;
			// Shown turned by 180 degrees like the slider, so a stored 225 reads "45°".
			if (mStyle.penAngle < 0.0f) {
				strSub = "";
			} else {
				int angle = Math.round(mStyle.penAngle);
				// viewの矢印の向きの対応
				int value = angle;
				if (value >= 180) {
					value = value - 180;
				} else {
					value = value + 180;
				}
				strSub = String.format(Locale.getDefault(), "%d°", value);
			}
			mButtonPenAngle.setSubTitle(strSub);
		}
		if (mButtonPenRate != null) {
			final String strSub;
			// A rate of 0.15 shows "15%"; a negative rate means not set and shows nothing.
			if (mStyle.penRate < 0.0f) {
				strSub = "";
			} else {
				strSub = String.format(Locale.getDefault(), "%d%%", Math.round((mStyle.penRate * 100.0f)));
			}
			mButtonPenRate.setSubTitle(strSub);
		}
	}
	/**
	 * Copies the controls into mStyle. Colors, width and alpha go first, because updateValuesSub
	 * then builds its subtitles from them. It does nothing before the dialog exists.
	 */
	private void updateValues() {
		if (mDialog != null) {
			// A gradation stores both colors with ink type gradation; a single color stores one
			// entry with ink type standard. In both cases the ink id is cleared.
			if (mColorSelectionView.isSelectColorAvailable()) {
				// 描画色を設定する
				ArrayList<Integer> colors = new ArrayList<Integer>(2);
				colors.add(mColorSelectionView.getSelectedColor());
				if (mColorSelectionView.isGradationColorSelected()) {
					colors.add(mColorSelectionView.getSelectedColor2());
					mStyle.setInkType("gradation");
				} else {
					mStyle.setInkType("standard");
				}
				mStyle.setInkColors(colors);
				mStyle.setInkId(null);
			}
			mColorViewCurrentPage = mColorSelectionView.getCurrentPage();
			// Disabled sliders, which show no value, leave the width and alpha of the style
			// unchanged. A weight of 10 becomes 2.0, and an opacity of 50 becomes 0.5.
			if (mSliderWeight.isEnabled()) {
				mStyle.setLineWidth(((float) mSliderWeight.getCurrentValue()) / 5.0f);
			}
			if (mSliderOpacity.isEnabled()) {
				mStyle.setLineAlpha(((float) mSliderOpacity.getCurrentValue()) / 100.0f);
			}

			int id = mPenTypeRadioGroup.getSelected();
			updateValuesSub(id);
		}
	}
	/**
	 * Color and opacity backups for the normal family and the marker family. Opacity is 0 to 255,
	 * or -1 for not set.
	 */
	ArrayList<Integer> mInkColorsNormal;
	int mOpacityNormal;
	ArrayList<Integer> mInkColorsMarker;
	int mOpacityMarker;
	boolean mInitializedInkColorsAndOpacity;
	/**
	 * The alpha is turned into 0 to 255 by rounding, so 0.5 gives 128. A marker keeps only its
	 * first color and replaces its opacity only when one is given. The normal family keeps up to
	 * two colors, and an empty list leaves the old ones. With initialize set, the other family is
	 * seeded: the marker top color for marker, or opaque black with opacity 255 for normal.
	 */
	private void backupInkColorsAndOpacity(List<Integer> inkColors,
										   float lineAlpha, String type, boolean initialize) {
		final int opacity;
		if (lineAlpha < 0.0f) {
			opacity = -1;
		} else {
			opacity = Math.round(0xff * lineAlpha);
		}
		if ((null != type) && (type.equals("markerpen"))) {
			if (null != inkColors) {
				mInkColorsMarker = new ArrayList<Integer>(){{add(inkColors.get(0));}};
				if (initialize) {
					mInkColorsNormal = new ArrayList<Integer>(){{add(Color.argb(0xff, 0, 0, 0));}};
				}
			} else {
				mInkColorsMarker = null;
				if (initialize) {
					mInkColorsNormal = null;
				}
			}
			if (opacity >= 0) {
				mOpacityMarker = opacity;
				if (initialize) {
					mOpacityNormal = 0xff;
				}
			} else if (initialize) {
				mOpacityNormal = -1;
			}
		} else {
			if (null != inkColors) {
				if (inkColors.size() > 1) {
					mInkColorsNormal = new ArrayList<Integer>(){{add(inkColors.get(0));add(inkColors.get(1));}};
				} else if (inkColors.size() > 0) {
					mInkColorsNormal = new ArrayList<Integer>(){{add(inkColors.get(0));}};
				}
				if (initialize) {
					mInkColorsMarker = new ArrayList<Integer>(){{add(NtInkManager.markerTopColor());}};
				}
			} else {
				mInkColorsNormal = null;
				if (initialize) {
					mInkColorsMarker = null;
				}
			}
			if (opacity >= 0) {
				mOpacityNormal = opacity;
			} else {
				mOpacityNormal = -1;
			}
		}
		mInitializedInkColorsAndOpacity = true;		
	}
	/**
	 * Puts the backed-up colors and opacity of type back into the palette and the opacity slider;
	 * updateSample then writes them into mStyle.
	 */
	private void restoreInkColorsAndOpacity(String type) {
		if (type.equals("markerpen")) {
			if ((null != mInkColorsMarker) && (mInkColorsMarker.size() > 0)) {
				// When no marker color is backed up, one is built from the normal color with the
				// marker opacity: 0xFF336699 with 128 gives argb(128, 0x33, 0x66, 0x99). It is
				// stored only if the palette can select it.
				mColorSelectionView.selectItemByColor(mInkColorsMarker.get(0));
			} else {
				ArrayList<Integer> inkColorsMarker = null;
				if ((null != mInkColorsNormal) && (mInkColorsNormal.size() > 0)) {
					final int red   = Color.red(mInkColorsNormal.get(0));
					final int green = Color.green(mInkColorsNormal.get(0));
					final int blue  = Color.blue(mInkColorsNormal.get(0));
					inkColorsMarker = new ArrayList<Integer>(){{add(Color.argb(mOpacityMarker, red, green, blue));}};
				}
				if (mColorSelectionView.selectItemByColor(inkColorsMarker)) {
					mInkColorsMarker = inkColorsMarker;
				}
				else if (inkColorsMarker != null) {
					// 透明がなかった場合に透明指定のままだと次透明の指定するまで選択無しのままになる
					// それ対処
					mColorSelectionView.selectItem(mColorSelectionView.getSelectedGroup(), "", -1);
				}
			}
			// Opacity 128 shows round(128*100/255) = 50. A normal opacity that is still unset
			// takes the marker's value.
			if (mOpacityMarker >= 0) {
				mSliderOpacity.setEnabled(true);
				mSliderOpacity.setCurrentValue(Math.round(mOpacityMarker * 100.0f / 0xff));
				if (mOpacityNormal < 0) {
					mOpacityNormal = mOpacityMarker;
				}
			}
		} else {
			// Selects the normal colors and moves the palette to their page.
			if ((null != mInkColorsNormal) && (mInkColorsNormal.size() > 0)) {
				mColorSelectionView.selectItemByColor(mInkColorsNormal);
				mColorSelectionView.setSelectedPage();
			} else {
				// 透明がなかった場合に透明指定のままだと次透明の指定するまで選択無しのままになる
				// それ対処
				mColorSelectionView.selectItem(mColorSelectionView.getSelectedGroup(), "", -1);
			}
			// With no normal opacity the slider is disabled with 100 as a placeholder, so
			// updateValues leaves the alpha of the style alone.
			if (mOpacityNormal >= 0) {
				mSliderOpacity.setEnabled(true);
				mSliderOpacity.setCurrentValue(Math.round(mOpacityNormal * 100.0f / 0xff));
			} else {
				mSliderOpacity.setEnabled(false);
				mSliderOpacity.setNoValue();
				mSliderOpacity.setCurrentValue(100);
			}
		}
	}

	@Override
	public void onDone(View v) {
		// Flushes the controls into mStyle before the color history is saved and the base class
		// finishes.
		updateValues();
		NtInkManager.saveColorHistoryPen(mColorSelectionView);
		super.onDone(v);
	}
	@Override
	public void onCancel(View v) {
		// Nothing is rolled back: each earlier updateSample has already written into mStyle, so
		// getPenStyle returns the edited values even after a cancel.
		super.onCancel(v);
	}

	/**
	 * Preview bitmaps owned by the dialog; each is recycled when it is replaced or when the view
	 * is destroyed.
	 */
	Bitmap mSampleBitmap = null;
	Bitmap mCalligraphyBitmap = null;
	/**
	 * The single refresh path for every control. While updates are blocked it returns at once;
	 * otherwise it writes the controls into mStyle and draws a preview when the style has enough
	 * values set.
	 */
	private void updateSample() {
		if (mDisableUpdate) {
			return;
		}
		
		updateValues();

		Bitmap bmp = null;
		// Example: a line width of 10 gives 10*6/20+1 = 4 as the preview thickness.
		float weight = mStyle.getLineWidth();
		weight = weight * 6.0f / 20.0f + 1.0f;	// weight: 0 ~ 20 -> * 6 / 20(0 ~ 6) -> + 1(1 ~ 7)
		boolean preview = false;
		{
			// A preview needs type, line color, alpha and width. Calligraphy also needs angle and
			// rate, and fountainpen needs beginRun. Any other case gets the empty frame background
			// and a null image.
			if (mStyle.isType() && mStyle.isLineColor() && mStyle.isLineAlpha() && mStyle.isLineWidth()) {
				if (mStyle.getType().equals("standard") || mStyle.getType().equals("markerpen")) {
					preview = true;
				} else if (mStyle.getType().equals("calligraphy")) {
					if (mStyle.isPenAngle() && mStyle.isPenRate()) {
						preview = true;
					}
				} else if (mStyle.getType().equals("fountainpen")) {
					if (mStyle.isBeginRun()) {
						preview = true;
					}
				}
			}
		
			if (preview == true) {
				mDrawSample.setBackgroundResource(NtInkManager.penPreviewBackgroundId(mStyle.getLineColor(), mStyle.getInkColors()));
				bmp = HoverSelector.CreatePenPreview(mStyle, weight, 80.0f, 4.0f, false);
			} else {
				mDrawSample.setBackgroundResource(R.drawable.hoverselector_pen_preview_frame);
			}
			if (mButtonPenDropper != null) {
				mButtonPenDropper.setEnabled(preview);
			}
		}
		// The new bitmap is set on the view before the old one is recycled, so the view never
		// shows a recycled bitmap.
		mDrawSample.setImageBitmap(bmp);
		if (mSampleBitmap != null) {
			mSampleBitmap.recycle();
		}
		mSampleBitmap = bmp;

		// Only for the option calligraphy pen. It draws mStyle when a preview is possible,
		// otherwise the fixed sample style. One bitmap serves both the angle and rate images, and
		// a null result leaves the previous one in place.
		if (mPenTypeRadioGroup.getSelected() == R.id.pentypeCal1 && mGroupPenCalligraphy != null && mGroupPenCalligraphy.getCurrentButtonIndex() == PEN_CAL_OPTION) {
			bmp = HoverSelector.CreatePenPreview(preview ? mStyle : mDefaultSampleStyle, weight, 80.0f, 4.0f, true);
			if (bmp != null) {
				mCalligraphySampleAngle.setImageBitmap(bmp);
				mCalligraphySampleRate.setImageBitmap(bmp);
				if (mCalligraphyBitmap != null) {
					mCalligraphyBitmap.recycle();
				}
				mCalligraphyBitmap = bmp;
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Recycles both previews and clears the fields so that a later updateSample does not
		// recycle them a second time.
		super.onDestroyView();
		if (mSampleBitmap != null) {
			mSampleBitmap.recycle();
			mSampleBitmap = null;
		}
		if (mCalligraphyBitmap != null) {
			mCalligraphyBitmap.recycle();
			mCalligraphyBitmap = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Flushes the controls into mStyle and records the current color page in
		// mColorViewCurrentPage; apart from what the base class saves, nothing is put into
		// outState.
		updateValues();
	}
}
