/*
 * Edits a shape's pen style in two sections: the line (ink colour, opacity, thickness, arrow head)
 * and the fill (colour, opacity). All edits go into the NtPenStyle held in mStyle. onCreateDialog
 * finds and wires the views. initDlgValues then normalizes the style's pen and ink ids and pushes
 * its values into the palettes, bottle tabs and sliders, while mDisableUpdate stops widget
 * callbacks from writing back. Once onStart clears that flag, each widget change runs
 * updateSample, which reads the widgets back into mStyle through updateValues and updateValuesSub
 * and redraws a 40x40 preview bitmap. Done, or Cancel outside change-style mode, runs subDone,
 * which settles the fill on/off state and, for new-object defaults, stores the style in
 * NtUserDefaults under Shape* keys.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtPenTemplate;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.ui.common.IUiRadioItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiImageRadioButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also listens for taps in the arrow list through onItemClick, which copies the chosen arrow into
 * mStyle.
 */
public class ShapeSettings extends UiDialog implements AdapterView.OnItemClickListener {
	/**
	 * Button indices in mGroupPenStandard. initDlgValues and updateValuesSub map MAPPING to the
	 * builtin standard1 pen id and DASH to standard2.
	 */
	public static final int PEN_STD_MAPPING = 0;
	public static final int PEN_STD_DASH = 1;
	
	/**
	 * Tab indices in mGroupShapeSetting, also held in mCurrentShapeSet. While the group is GONE
	 * the dialog behaves as if LINE were chosen.
	 */
	public static final int SHAPE_SET_LINE = 0;
	public static final int SHAPE_SET_FILL = 1;
	
	/**
	 * Tri-state of the fill checkbox. UNKNOWN is set only when the style has no fill type, and
	 * subDone then leaves fillType unchanged.
	 */
	public static final int FILL_SHAPE_STATE_OFF = 0;
	public static final int FILL_SHAPE_STATE_ON = 1;
	public static final int FILL_SHAPE_STATE_UNKNOWN = 2;

	// プレヴュー画像のサイズ
	static final int SHAPESETTINGS_PREVIEW_WIDTH = 40;
	static final int SHAPESETTINGS_PREVIEW_HEIGHT = 40;
	// プレヴュー内の描画領域
	static final int SHAPESETTINGS_PREVIEW_LOCUS_LEFT = 10;
	static final int SHAPESETTINGS_PREVIEW_LOCUS_TOP = 10;
	static final int SHAPESETTINGS_PREVIEW_LOCUS_WIDTH = 20;
	static final int SHAPESETTINGS_PREVIEW_LOCUS_HEIGHT = 20;
	// 描画領域内の「面」「線」の位置（百分率）
	static final int SHAPESETTINGS_PREVIEW_FILL_LEFTTOP = 0;
	static final int SHAPESETTINGS_PREVIEW_FILL_RIGHTBOTTOM = 70;
	static final int SHAPESETTINGS_PREVIEW_LINE_LEFTTOP = 30;
	static final int SHAPESETTINGS_PREVIEW_LINE_RIGHTBOTTOM = 100;
	
	/**
	 * Shared by drawLinePreview and drawFillPreview. Each one sets style, stroke width and colour
	 * before drawing because the other leaves its own settings on this paint.
	 */
	private Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);	
	UiRadioGroup mGroupPenStandard;
	UiButton mButtonShapeFill;
	View mStyleLine;
	View mStyleFill;
	
	UiButton mButtonInkColor;	
	
	UiButton mButtonOpacity;
	UiButton mButtonThickness;
	UiButton mButtonArrow;
	View mStyleInkColor;
	View mStyleOpacity;
	View mStyleThickness;
	View mStyleArrow;
	/**
	 * Parallel lists: updateStyleView opens the view at the same index as the tapped button, so
	 * buttons and views must be added in matching order.
	 */
	ArrayList<UiButton> mStyleButtonList;
	ArrayList<View> mStyleViewList;

	UiButton mButtonInkColor_Fill;
	View mStyleInkColor_Fill;

	UiButton mButtonOpacity_Fill;
	View mStyleOpacity_Fill;
	/**
	 * Same pairing rule as the line lists, used by updateStyleView_Fill.
	 */
	ArrayList<UiButton> mStyleButtonList_Fill;
	ArrayList<View> mStyleViewList_Fill;
	
	NtPenStyle mStyle;							// 編集対象のスタイル（コピー）
	NtPenStyle mArrowStyle;						// 矢印ボタン描画用スタイル
	UiRadioGroup mGroupShapeSetting;			// 「線」か「面」かを選択するグループ←非表示のとき：線モード
	ImageView mDrawSample;
	Drawable mLineBack, mFillBack;				// プレヴュー背景
	ScrollView mScrollView;
	
	UiColorSelectionView2 mColorSelectionView;
	UiColorSelectionView2 mColorSelectionView_Fill;
	
	UiPlainSlider mSliderWeight;
	UiPlainSlider mSliderOpacity;

	UiPlainSlider mSliderOpacity_Fill;
	
	UiRadioContoller mBottlesRadioGroup;
	UiRadioContoller mBottlesRadioGroup_Fill;
	Dialog mDialog = null;
	
	
	int mCurrentPenType = -1;
	int mColorViewCurrentPage = -1;								// 直前に表示していたカラーページ
	int mColorViewCurrentPage_Fill = -1;						// 直前に表示していたカラーページ

	int mFillShapeState = FILL_SHAPE_STATE_OFF;					// intermediate state of 'fill shape' checkbox
	
	int mCurrentShapeSet = SHAPE_SET_LINE;						// Index of current shape setting ('shape setting mode')
	
	boolean mChangeStyle = false;								// modify original style (vs 'default style for new object')

	boolean mDisableUpdate = false;								// 一時的に「すべてのViewで変更処理を無視」にするフラグ
	boolean mReConstructed = false;								// 引数なしコンストラクタで再生成された場合にtrue
	boolean mDebug = false;
	
	/**
	 * Fetched from the settings singleton when the dialog object is created; getDefaultStyle looks
	 * up pen templates in it.
	 */
	NtSystemPenSettings mSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");

	/**
	 * Template default styles for the solid and dash standard pens, filled by updateValuesSub on
	 * first use so each template is looked up only once while it resolves.
	 */
	private NtPenStyle mDefaultStd1 = null;
	private NtPenStyle mDefaultStd2 = null;

	/**
	 * Bitmap now shown in mDrawSample; updateSample recycles it when it is replaced, and
	 * onDestroyView recycles it at teardown.
	 */
	Bitmap mSampleBitmap = null;	
	/**
	 * Reused for every preview so createPenPreviewImage does not allocate rects on each redraw.
	 */
	private Rect lineRect = new Rect();
	private Rect fillRect = new Rect();
	
	/**
	 * Line bottle tab ids. A tab's index here is the palette page it opens (pages 0 to 4), so the
	 * order must match the palette pages.
	 */
	static final int[] mBottlesIds = {
		R.id.bottle0,
		R.id.bottle1,
		R.id.bottle2,
		R.id.bottle3,
		R.id.bottle4
	};

	/**
	 * Fill bottle tab ids; index i opens fill palette page i, pages 0 to 2.
	 */
	static final int[] mBottlesIds_Fill = {
		R.id.bottle0_fill,
		R.id.bottle1_fill,
		R.id.bottle2_fill
	};

	/**
	 * Filled in onCreateDialog from the radio controllers so setShowPage and setShowPage_Fill can
	 * hide a tab by page index.
	 */
	UiImageRadioButton[] mBottle = new UiImageRadioButton[mBottlesIds.length];
	UiImageRadioButton[] mBottle_Fill = new UiImageRadioButton[mBottlesIds_Fill.length];

	
	/**
	 * With this constructor, onCreateDialog returns right after building the base dialog and finds
	 * or wires no view; mStyle stays null.
	 */
	public ShapeSettings() {
		mReConstructed = true;
	}

	/**
	 * Constructor.
	 * @param style Initial pen style.
	 */
	public ShapeSettings(NtPenStyle style) {
		this(style, false);
	}

	/**
	 * Constructor.
	 * @param style Initial pen style.
	 * @param changeStyle Modify original style (true); set 'default style for new object' (false)
	 */
	public ShapeSettings(NtPenStyle style, boolean changeStyle) {
		this(style, changeStyle, false);
	}
	
	/**
	 * Constructor.
	 * @param style Initial pen style. */
	public ShapeSettings(NtPenStyle style, boolean changeStyle, boolean debug) {
		// All edits land on the NtPenStyle built here from the argument, and getPenStyle returns
		// it. mDoneOnTouchOutsize is an inherited flag set for every style-taking instance.
		mStyle = new NtPenStyle(style);		// コピー作成
		mChangeStyle = changeStyle;
		mDebug = debug;
		mDoneOnTouchOutsize = true;
	}
	
	/**
	 * Current only as of the last updateValues call; updateSample, subDone and onSaveInstanceState
	 * each make that call.
	 */
	public NtPenStyle getPenStyle() {
		return mStyle;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Raised before any widget gets a value. Callbacks fired while initDlgValues fills the
		// widgets then only switch section visibility and do not read half-set widgets back into
		// mStyle. onStart lowers the flag.
		mDisableUpdate = true;
		mViewId = R.layout.dialog_shapesettings;
		// Change-style mode turns on Done and Cancel. Default-for-new-object mode turns both off
		// and sets mBack instead; onCancel still saves in that mode.
		if (mChangeStyle) {
			mTitleId = R.string.ShapeChangeStyle;
			mDone = true;
			mCancel = true;
		} else {
			mTitleId = R.string.ShapeSettings;
			mDone = false;
			mCancel = false;
			mBack = true;
		}
		// The base class inflates mViewId; every findViewById below searches this dialog.
		mDialog = super.onCreateDialog(savedInstanceState);
		
		Resources res = CmUtils.getApplicationContext().getResources();
		
		// A framework-recreated instance has no style to show, so nothing below is set up.
		if (mReConstructed) {
			return mDialog;
		}

		// スクロールビューを取得
		mScrollView = (ScrollView)mDialog.findViewById(R.id.PenSettingsScrollView);
		
		// シェイプ設定ボタンを設定
		mGroupShapeSetting = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_shape_setting);
		// Each of the two radio groups is null-checked because the layout may omit it.
		if (mGroupShapeSetting != null) {
			// スタイル変更で「面」を持たない場合は選択グループを非表示に（「線」モードになる）
			if (mChangeStyle && !mStyle.hasFill) {
				mGroupShapeSetting.setVisibility(View.GONE);
			}
			// mCurrentShapeSetを使って表示ページを復元
			mGroupShapeSetting.setCurrentButtonIndex(mCurrentShapeSet);
			// The index is read back from the group rather than from checkedId, so
			// mCurrentShapeSet holds the same 0/1 form as SHAPE_SET_LINE and SHAPE_SET_FILL.
			mGroupShapeSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// mCurrentShapeSetを更新
					mCurrentShapeSet = mGroupShapeSetting.getCurrentButtonIndex();
					// プレヴューを再描画
					updateSample();
				}
			});
		}
		
		// 標準ペンボタンを設定
		mGroupPenStandard = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_standard);
		if (mGroupPenStandard != null) {
			// まずはマッピングを既定の値に
			mGroupPenStandard.setCurrentButtonIndex(PEN_STD_MAPPING);
			mGroupPenStandard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// プレヴューを再描画
					updateSample();
				}
			});
		}
		
		// 図形の面のON/OFF
		mButtonShapeFill = (UiButton) mDialog.findViewById(R.id.button_shape_fill);
		// The checkbox is two-state once tapped, so a tap always replaces the UNKNOWN state with
		// ON or OFF.
		mButtonShapeFill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// ボタンの選択状態を内部状態に反映
				mFillShapeState = mButtonShapeFill.isSelected()?FILL_SHAPE_STATE_ON:FILL_SHAPE_STATE_OFF;
				// プレビューを更新
				updateSample();
			}
		});
		
		// 「線」「面」それぞれのスタイルビューを取得
		mStyleLine = mDialog.findViewById(R.id.style_line);
		mStyleFill = mDialog.findViewById(R.id.style_fill);
		
		// スタイルボタンと対応ビューの一覧
		mStyleButtonList = new ArrayList<UiButton>();
		mStyleViewList = new ArrayList<View>();
		
		mStyleButtonList_Fill = new ArrayList<UiButton>();
		mStyleViewList_Fill = new ArrayList<View>();
		
		mButtonInkColor = (UiButton) mDialog.findViewById(R.id.button_inkcolor);		
		mStyleInkColor = mDialog.findViewById(R.id.style_inkcolor);
		mStyleButtonList.add(mButtonInkColor);
		mStyleViewList.add(mStyleInkColor);

		mButtonOpacity = (UiButton) mDialog.findViewById(R.id.button_opacity);
		mStyleOpacity = mDialog.findViewById(R.id.style_opacity);
		mStyleButtonList.add(mButtonOpacity);
		mStyleViewList.add(mStyleOpacity);
		
		mButtonThickness = (UiButton) mDialog.findViewById(R.id.button_thickness);
		mStyleThickness = mDialog.findViewById(R.id.style_thickness);
		mStyleButtonList.add(mButtonThickness);
		mStyleViewList.add(mStyleThickness);

		mButtonArrow = (UiButton) mDialog.findViewById(R.id.button_arrow);
		mStyleArrow = mDialog.findViewById(R.id.style_arrow);
		mStyleButtonList.add(mButtonArrow);
		mStyleViewList.add(mStyleArrow);
		
		// アローは「矢を含む」＆「スタイル変更」のモードでのみ表示
		mButtonArrow.setVisibility(mChangeStyle && mStyle.hasArrow ? View.VISIBLE : View.GONE);

		mButtonInkColor_Fill = (UiButton) mDialog.findViewById(R.id.button_inkcolor_fill);		
		mStyleInkColor_Fill = mDialog.findViewById(R.id.style_inkcolor_fill);
		mStyleButtonList_Fill.add(mButtonInkColor_Fill);
		mStyleViewList_Fill.add(mStyleInkColor_Fill);

		mButtonOpacity_Fill = (UiButton) mDialog.findViewById(R.id.button_opacity_fill);
		mStyleOpacity_Fill = mDialog.findViewById(R.id.style_opacity_fill);
		mStyleButtonList_Fill.add(mButtonOpacity_Fill);
		mStyleViewList_Fill.add(mStyleOpacity_Fill);
		
		// ボタンがクリックされた際の処理を設定
		mButtonInkColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped section opens if its view is GONE and closes otherwise;
				// updateStyleView closes every other section.
				updateStyleView(mButtonInkColor, mStyleInkColor.getVisibility() == View.GONE);
			}
		});
		mButtonInkColor_Fill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView_Fill(mButtonInkColor_Fill, mStyleInkColor_Fill.getVisibility() == View.GONE);
			}
		});
		mButtonOpacity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonOpacity, mStyleOpacity.getVisibility() == View.GONE);
			}
		});
		mButtonOpacity_Fill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView_Fill(mButtonOpacity_Fill, mStyleOpacity_Fill.getVisibility() == View.GONE);
			}
		});
		mButtonThickness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonThickness, mStyleThickness.getVisibility() == View.GONE);
			}
		});
		mButtonArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonArrow, mStyleArrow.getVisibility() == View.GONE);
			}
		});
		
		// アロー描画の準備
		mColorArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorArrow.setStyle(Paint.Style.STROKE);
		final float mDensity = res.getDisplayMetrics().density;
		mColorArrow.setStrokeWidth(1.0f * mDensity);
		
		mColorSelectionView = (UiColorSelectionView2) mDialog.findViewById(R.id.colorPalette);
		
		mColorSelectionView.setColorSetGroupChangedListener(new UiColorSelectionView2.IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int setIdx) {
				CmLog.info("color set group changed");
				// setIdx indexes mBottlesIds directly, so it must lie in 0..4. The page arrows use
				// INVISIBLE rather than GONE so they keep their space when hidden.
				mBottlesRadioGroup.select(mBottlesIds[setIdx]);
				
				final int leftVisibility = mColorSelectionView.canPagePrev() ? View.VISIBLE : View.INVISIBLE;
				final int rightVisibility = mColorSelectionView.canPageNext() ? View.VISIBLE : View.INVISIBLE;
				mDialog.findViewById(R.id.paletteLeftButton).setVisibility(leftVisibility);
				mDialog.findViewById(R.id.paletteRightButton).setVisibility(rightVisibility);
			}
		});
		mColorSelectionView.setSelectionChangedListener(new UiColorSelectionView2.IColorSelectionChanged() {
			@Override
			public void onGradationColorSelected(String groupName, String setName, int position, int startColor, int endColor) {
				CmLog.info("gradation color selected");
				updateSample();
				// ~Color.BLACK is 0x00FFFFFF, so the first argument is the chosen colour with its
				// alpha cleared: 0xFF3366CC gives 0x003366CC. The full colour is passed as the
				// second argument.
				mSliderOpacity.setSliderColor(~Color.BLACK & startColor, startColor);
			}

			@Override
			public void onColorSelected(String groupName, String setName, int position, int color) {
				CmLog.info("single color selected");
				updateSample();
				mSliderOpacity.setSliderColor(~Color.BLACK & color, color);
			}
		});

		//ここから面用
		mColorSelectionView_Fill = (UiColorSelectionView2) mDialog.findViewById(R.id.colorPalette_fill);
		
		mColorSelectionView_Fill.setColorSetGroupChangedListener(new UiColorSelectionView2.IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int setIdx) {
				CmLog.info("color set group changed");
				// The fill palette has three bottles, so setIdx must lie in 0..2 here.
				mBottlesRadioGroup_Fill.select(mBottlesIds_Fill[setIdx]);
				
				final int leftVisibility = mColorSelectionView_Fill.canPagePrev() ? View.VISIBLE : View.INVISIBLE;
				final int rightVisibility = mColorSelectionView_Fill.canPageNext() ? View.VISIBLE : View.INVISIBLE;
				mDialog.findViewById(R.id.paletteLeftButton_fill).setVisibility(leftVisibility);
				mDialog.findViewById(R.id.paletteRightButton_fill).setVisibility(rightVisibility);
			}
		});
		mColorSelectionView_Fill.setSelectionChangedListener(new UiColorSelectionView2.IColorSelectionChanged() {
			@Override
			public void onGradationColorSelected(String groupName, String setName, int position, int startColor, int endColor) {
				CmLog.info("gradation color selected");
				updateSample();
				mSliderOpacity_Fill.setSliderColor(~Color.BLACK & startColor, startColor);
			}

			@Override
			public void onColorSelected(String groupName, String setName, int position, int color) {
				CmLog.info("single color selected");
				updateSample();
				mSliderOpacity_Fill.setSliderColor(~Color.BLACK & color, color);
			}
		});


		// スロットの設定 (その一) 
		mBottlesRadioGroup = new UiRadioContoller(mDialog, mBottlesIds);
		mBottlesRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int btnid) {
				for (int i = 0; i < mBottlesIds.length; i++) {
					if (mBottlesIds[i] == btnid) {
						mColorSelectionView.setPage(i);
						break;
					}
				}
			}
		});
		
		// Must run before setShowPage, which indexes mBottle by page number.
		for (int i = 0; i < mBottlesIds.length; i++) {
			mBottle[i] = (UiImageRadioButton) mDialog.findViewById(mBottlesRadioGroup.idFromIndex(i));
		}

		// 先頭ページのみ表示し、ホイールページはインク種類で切り替える
		setShowPage(0, true);
		setShowPage(1, false);
		setShowPage(2, false);
		// Shows exactly one of wheel pages 3 and 4, chosen from the style's ink type.
		setShowWheelPage();


		// スロットの設定 (その二) 
		mBottlesRadioGroup_Fill = new UiRadioContoller(mDialog, mBottlesIds_Fill);
		mBottlesRadioGroup_Fill.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int btnid) {
				for (int i = 0; i < mBottlesIds_Fill.length; i++) {
					if (mBottlesIds_Fill[i] == btnid) {
						mColorSelectionView_Fill.setPage(i);
						break;
					}
				}
			}
		});
		
		for (int i = 0; i < mBottlesIds_Fill.length; i++) {
			mBottle_Fill[i] = (UiImageRadioButton) mDialog.findViewById(mBottlesRadioGroup_Fill.idFromIndex(i));
		}

		// 先頭ページを表示し、ホイールページは塗り種類で切り替える
		setShowPage_Fill(0, true);
		// Shows one of fill pages 1 and 2, chosen from the style's fill type.
		setShowWheelPage_Fill();


		// Paging moves within the palette; the group-changed listener above then syncs the bottle
		// tab and arrow visibility.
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

		mDialog.findViewById(R.id.paletteLeftButton_fill).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView_Fill.pagePrev();
			}
		});

		mDialog.findViewById(R.id.paletteRightButton_fill).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView_Fill.pageNext();
			}
		});

		
		mSliderWeight = (UiPlainSlider)mDialog.findViewById(R.id.sliderWeight);
		// The slider value is five times the line width: initDlgValues writes width * 5 and
		// updateValues stores value / 5.
		mSliderWeight.setTickList(mTickWeight);
		mSliderWeight.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int pos, int val, boolean fix) {
				updateSample();
			}
		});

		final View.OnClickListener onWeightClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A disabled slider shows no value, and updateValues skips it. Tapping a preset
				// enables the slider so the width starts being written back, and passes whether it
				// had been disabled as setCurrentValue's second argument.
				final boolean update = !mSliderWeight.isEnabled();
				mSliderWeight.setEnabled(true);
				mSliderWeight.setCurrentValue(getWeightByPresetId(v.getId()), update);
			}
			// Scans the preset ids for the tapped view's id and returns the paired width. For
			// example penWeight3 gives 10, which updateValues stores as line width 10 / 5 = 2.0.
			// An id not in the list gives 1.
			private int getWeightByPresetId(int presetId) {
				for (int idx=mWeightPresetIds.length-1; idx >= 0; --idx) {
					if (mWeightPresetIds[idx] == presetId) {
						return mWeightPresetStandard[idx];
					}
				}
				return 1;
			}
		};
		// All five preset buttons share one listener, which tells them apart by view id.
		for (int idx=mWeightPresetIds.length-1; idx >= 0; --idx) {
			UiButton btn = (UiButton)mDialog.findViewById(mWeightPresetIds[idx]);
			btn.setOnClickListener(onWeightClickedListener);
		}

		mSliderOpacity = (UiPlainSlider)mDialog.findViewById(R.id.sliderOpacity);
		mSliderOpacity.setTickList(mTickOpacity);
		mSliderOpacity.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int pos, int val, boolean fix) {
				updateSample();
			}
		});

		mSliderOpacity_Fill = (UiPlainSlider)mDialog.findViewById(R.id.sliderOpacity_fill);
		mSliderOpacity_Fill.setTickList(mTickOpacity_Fill);
		mSliderOpacity_Fill.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int pos, int val, boolean fix) {
				updateSample();
			}
		});

		mDrawSample = (ImageView)mDialog.findViewById(R.id.drawSample);
			
		// Grid backgrounds drawn beneath the line and fill rects of the preview;
		// createPenPreviewImage sets their bounds.
		mLineBack = res.getDrawable(R.drawable.grid_line);
		mFillBack = res.getDrawable(R.drawable.grid);

		// 以下、矢印リスト
		ListView listView = (ListView)mDialog.findViewById(R.id.arrow_list);
		BaseAdapter adapter = new ListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The arrow list and its preview style are set up only for styles that carry an arrow of a
		// known type. Otherwise mArrowStyle stays null until the user picks an arrow, and the
		// arrow button shows no image.
		if (mStyle.hasArrow && mStyle.isArrowType()) {
			listView.setSelection(UIUtils.getArrowIndex(mStyle));
			// mArrowStyleに値を設定
			mArrowStyle = new NtPenStyle(mStyle);
			// Width 1, black and full opacity make the button image show only the arrow's shape,
			// whatever the real stroke looks like; onItemClick applies the same settings.
			mArrowStyle.setLineWidth(1.0f);
			mArrowStyle.setLineColor(Color.BLACK);
			mArrowStyle.setLineAlpha(1.0f);
		}
		
		// フラグメントの初期化によっていきなりボタンのステートが変化してしまうので対処
		mDialog.findViewById(R.id.control_dialog).setSaveFromParentEnabled(false);
		
		// Runs last because it writes into widgets and fields found above.
		initDlgValues();
		return mDialog;
	}
	
	
	/**
	 * Hides or shows a palette page together with its bottle tab, so a hidden page cannot be
	 * reached through its tab. It does nothing before the palette is found.
	 */
	private void setShowPage(int page, boolean showWheel) {
		if (mColorSelectionView != null) {
			mBottle[page].setVisibility(showWheel ? View.VISIBLE : View.GONE);
			mColorSelectionView.hidePage(page, !showWheel);
		}
	}
	
	/**
	 * Fill counterpart of setShowPage over mBottle_Fill and the fill palette.
	 */
	private void setShowPage_Fill(int page, boolean showWheel) {
		if (mColorSelectionView_Fill != null) {
			mBottle_Fill[page].setVisibility(showWheel ? View.VISIBLE : View.GONE);
			mColorSelectionView_Fill.hidePage(page, !showWheel);
		}
	}
	
	/**
	 * Page 4 is shown only when the style's ink type is "gradation"; page 3 is shown when the ink
	 * type is anything else or absent.
	 */
	private void setShowWheelPage() {
		boolean showStandardWheel = true;
		if (mStyle.isInkType()) {
			showStandardWheel = !mStyle.getInkType().equals("gradation");
		}
		// スタンダード用ホイールページを表示するか？
		setShowPage(3, showStandardWheel);
		// グラデーション用ホイールページを表示するか？
		setShowPage(4, !showStandardWheel);
	}

	/**
	 * Fill page 2 is shown only for fill type "gradation"; page 1 is shown for any other or absent
	 * fill type.
	 */
	private void setShowWheelPage_Fill() {
		boolean showStandardWheel = true;
		if (mStyle.isFillType()) {
			showStandardWheel = !mStyle.getFillType().equals("gradation");
		}
		// スタンダード用ホイールページを表示するか？
		setShowPage_Fill(1, showStandardWheel);
		// グラデーション用ホイールページを表示するか？
		setShowPage_Fill(2, !showStandardWheel);
	}
	
	// 「線」スタイルのビュー表示状態更新
	private void updateStyleView(UiButton currentBtn, boolean isOpen) {
		// 対象ボタンの入れ替え処理
		for (int idx = 0; idx < mStyleButtonList.size(); idx++) {
			UiButton btn = mStyleButtonList.get(idx);
			if (btn.getVisibility() == View.GONE) {
				btn.setSelected(false);
			} else {
				View view = mStyleViewList.get(idx);
				if (btn == currentBtn) {
					view.setVisibility(isOpen ? View.VISIBLE : View.GONE);
					btn.setSelected(isOpen);
				} else {
					view.setVisibility(View.GONE);
					btn.setSelected(false);
				}
			}
		}
		if (mScrollView != null && currentBtn != null) {
			// An opened section scrolls its button to the top of the scroll view; closing scrolls
			// back to 0.
			final int y = isOpen ? currentBtn.getTop() : 0;
			final CmTaskManager cm = CmTaskManager.getInstance();
			// レイアウト反映後にスクロールさせる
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

	// 「面」スタイルのビュー表示状態更新
	private void updateStyleView_Fill(UiButton currentBtn, boolean isOpen) {
		// 対象ボタンの入れ替え処理
		for (int idx = 0; idx < mStyleButtonList_Fill.size(); idx++) {
			UiButton btn = mStyleButtonList_Fill.get(idx);
			if (btn.getVisibility() == View.GONE) {
				btn.setSelected(false);
			} else {
				View view = mStyleViewList_Fill.get(idx);
				if (btn == currentBtn) {
					view.setVisibility(isOpen ? View.VISIBLE : View.GONE);
					btn.setSelected(isOpen);
				} else {
					view.setVisibility(View.GONE);
					btn.setSelected(false);
				}
			}
		}
		if (mScrollView != null && currentBtn != null) {
			final int y = isOpen ? currentBtn.getTop() : 0;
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

	
	@Override
	public void onStart() {
		super.onStart();
		// フラグを解除してUI更新
		mDisableUpdate = false;
		// First full sync now that callbacks are live: reads every widget into mStyle and draws
		// the preview.
		updateSample();
		
		// Labels the preset buttons with their slider values, so the titles match what a tap sets.
		initWeightPreset();
	}
	
	/**
	 * Parallel to mWeightPresetStandard: the preset at index i sets slider value
	 * mWeightPresetStandard[i], which gives line widths 0.6, 1.0, 1.4, 2.0 and 4.0.
	 */
	static final int[] mWeightPresetIds = {
		R.id.penWeight0,
		R.id.penWeight1,
		R.id.penWeight2,
		R.id.penWeight3,
		R.id.penWeight4
	};
	static final int[] mWeightPresetStandard = {
		3,
		5,
		7,
		10,
		20
	};
	
	private void initWeightPreset() {
		if (mDialog != null) {
			for (int idx=mWeightPresetIds.length-1; idx >= 0; --idx) {
				UiButton btn = (UiButton)mDialog.findViewById(mWeightPresetIds[idx]);
				btn.setMainTitle(Integer.toString(mWeightPresetStandard[idx]));
			}
		}
	}

	/**
	 * Tick pairs for the thickness slider, in the slider's position-then-value order.
	 */
	static final UiPlainSlider.TickInfo[] mTickWeight = {
		new UiPlainSlider.TickInfo(   0,  1),
		new UiPlainSlider.TickInfo( 250, 10),
		new UiPlainSlider.TickInfo( 500, 20),
		new UiPlainSlider.TickInfo( 750, 50),
		new UiPlainSlider.TickInfo(1000,100),
	};
	/**
	 * The opacity value is a percentage; updateValues stores value / 100 as alpha, so 75 becomes
	 * 0.75.
	 */
	static final UiPlainSlider.TickInfo[] mTickOpacity = {
		new UiPlainSlider.TickInfo(   0, 10),
		new UiPlainSlider.TickInfo( 250, 25),
		new UiPlainSlider.TickInfo( 500, 50),
		new UiPlainSlider.TickInfo( 750, 75),
		new UiPlainSlider.TickInfo(1000,100),
	};

	static final UiPlainSlider.TickInfo[] mTickOpacity_Fill = {
		new UiPlainSlider.TickInfo(   0, 10),
		new UiPlainSlider.TickInfo( 250, 25),
		new UiPlainSlider.TickInfo( 500, 50),
		new UiPlainSlider.TickInfo( 750, 75),
		new UiPlainSlider.TickInfo(1000,100),
	};
	
	private void initDlgValues() {
		
		// penIdが未設定の場合はtypeから補う
		if (!mStyle.isPenId() && mStyle.isType()) {
			/* type="standard" */
			if (mStyle.getType().equals("standard")) {
				if (mStyle.getLineDash() != null) {
					if (mStyle.getLineDash().size() > 0) {
						mStyle.setPenId("com.zenvitec.pen.builtin.standard2");		// 点線モード
					}
				} else {
					mStyle.setPenId("com.zenvitec.pen.builtin.standard1");		// 通常モード
				}
			} else {
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				mStyle.setType("standard");
				// inkTypeが異常な場合も修正
				if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
					mStyle.setInkType("standard");
					mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
					// Double-brace initializer: an anonymous ArrayList subclass whose instance
					// block adds Color.argb(255, 0, 0, 0), opaque black, as the only entry.
					final ArrayList<Integer> colors = new ArrayList<Integer>() {{
						add(Color.argb(255, 0, 0, 0));
					}};
					mStyle.setInkColors(colors);
				}
			}
		}

		// Pen種類の更新
		if (mStyle.isPenId()) {
			// 標準以外のペンタイプは標準に戻す
			if (!mStyle.getType().equals("standard")) {
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				mStyle.setType("standard");

				// inkTypeが異常な場合も修正
				if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
					mStyle.setInkType("standard");
					mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
					final ArrayList<Integer> colors = new ArrayList<Integer>() {{
						add(Color.argb(255, 0, 0, 0));
					}};
					mStyle.setInkColors(colors);
				}
			}
			// ペンに応じて標準ペンボタンを復元する
			String penId = mStyle.getPenId();
			// A pen id matching neither builtin leaves the button at PEN_STD_MAPPING, as set in
			// onCreateDialog.
			if (penId.equals("com.zenvitec.pen.builtin.standard1")) {
				if (mGroupPenStandard != null) {
					mGroupPenStandard.setCurrentButtonIndex(PEN_STD_MAPPING);
				}
			} else if (penId.equals("com.zenvitec.pen.builtin.standard2")) {
				if (mGroupPenStandard != null) {
					mGroupPenStandard.setCurrentButtonIndex(PEN_STD_DASH);
				}
			}
		}

		// shapeの表示状態を復元する
		if (mStyle.isFillType()) {
			if (mStyle.fillType.equals("none")) {
				// ボタンと内部状態を同期させる
				mFillShapeState = FILL_SHAPE_STATE_OFF;
				mButtonShapeFill.setSelected(false);
			} else {
				mFillShapeState = FILL_SHAPE_STATE_ON;
				mButtonShapeFill.setSelected(true);
			}
		} else {
			// 現在選択項目なし状態に戻す
			mFillShapeState = FILL_SHAPE_STATE_UNKNOWN;
			// The checkbox shows an undecided state, and mFillShapeState stays UNKNOWN until the
			// user taps it.
			mButtonShapeFill.setCheckBoxUnknown();
		}
		
		//パレットの選択位置を復元
		if (mStyle.isLineColor() && mStyle.getInkColors() == null) {
			final ArrayList<Integer> colors = new ArrayList<Integer>() {{
				add(mStyle.getLineColor());
			}};
			mStyle.setInkColors(colors);
		}
		
		int col_start = Color.BLACK;
		int col_end = Color.BLACK;

		List<Integer> inkColors = mStyle.getInkColors();
		boolean success = false;
		// Two ink colours are matched as a gradation pair; otherwise only the line colour is
		// looked up. success records whether the palette found a match.
		if (inkColors != null && inkColors.size() == 2) {
			col_start = inkColors.get(0);
			col_end = inkColors.get(1);
			success = mColorSelectionView.selectItemByColor(col_start, col_end, false);
		} else if (mStyle.isLineColor()) {
			col_start = mStyle.getLineColor();
			success = mColorSelectionView.selectItemByColor(col_start, false);
		}

		// Outside change-style mode an unmatched colour falls back to black. In change-style mode
		// the palette may be left with nothing selected rather than replacing the style's colour.
		if (!success && !mChangeStyle) {
			col_start = Color.BLACK;
			mColorSelectionView.selectItemByColor(col_start);
		}

		int col_start_Fill = Color.BLACK;
		int col_end_Fill = Color.BLACK;

		List<Integer> inkColors_Fill = mStyle.getFillColors();
		boolean success_Fill = false;
		// Fill colours: two are matched as a gradation and one as a single colour; null or any
		// other count leaves success_Fill false.
		if (inkColors_Fill != null) {
			if (inkColors_Fill.size() == 2) {
				col_start_Fill = inkColors_Fill.get(0);
				col_end_Fill = inkColors_Fill.get(1);
				success_Fill = mColorSelectionView_Fill.selectItemByColor(col_start_Fill, col_end_Fill, false);
			} else if (inkColors_Fill.size() == 1) {
				col_start_Fill = inkColors_Fill.get(0);
				success_Fill = mColorSelectionView_Fill.selectItemByColor(col_start_Fill, false);
			}
		}

		if (!success_Fill && !mChangeStyle) {
			col_start_Fill = Color.BLACK;
			mColorSelectionView_Fill.selectItemByColor(col_start_Fill);
		}
		
		// The selected palette group's number picks the bottle tab: 1 to 4 map directly, and any
		// other number, including 0, selects bottle0.
		int setname = NtInkManager.getGroupNameNumber(mColorSelectionView.getSelectedGroup());
		switch (setname) {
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

		// The fill palette has three bottles, so only 1 and 2 map directly and any other number
		// selects bottle0_fill.
		int setname_Fill = NtInkManager.getGroupNameNumber(mColorSelectionView_Fill.getSelectedGroup());
		switch (setname_Fill) {
		case 1:
			mBottlesRadioGroup_Fill.select(R.id.bottle1_fill);
			break;
		case 2:
			mBottlesRadioGroup_Fill.select(R.id.bottle2_fill);
			break;
		default:
			mBottlesRadioGroup_Fill.select(R.id.bottle0_fill);
			break;
		}

		// Restores the page recorded by the last updateValues; it stays -1 until updateValues has
		// run.
		if (mColorViewCurrentPage >= 0) {
			mColorSelectionView.reservePage(mColorViewCurrentPage);
		}

		if (mColorViewCurrentPage_Fill >= 0) {
			mColorSelectionView_Fill.reservePage(mColorViewCurrentPage_Fill);
		}

		//----------------------スライダーの初期化
		
		if (mStyle.isLineWidth()) {
			mSliderWeight.setEnabled(true);
			mSliderWeight.setCurrentValue(Math.round(mStyle.getLineWidth() * 5));
		} else {
			mSliderWeight.setEnabled(false);
			mSliderWeight.setNoValue();
			mSliderWeight.setCurrentValue(3);
		}

		// The slider holds alpha * 100, so 0.75 shows as 75. A missing alpha disables it, and 100
		// is only a placeholder.
		if (mStyle.isLineAlpha()) {
			mSliderOpacity.setEnabled(true);
			mSliderOpacity.setCurrentValue(Math.round(mStyle.getLineAlpha() * 100));
		} else {
			mSliderOpacity.setEnabled(false);
			mSliderOpacity.setNoValue();
			mSliderOpacity.setCurrentValue(100);
		}
		
		// Same alpha-cleared and full-colour pair as the palette listeners, taken from the colour
		// resolved above (black if none matched).
		mSliderOpacity.setSliderColor(~Color.BLACK & col_start, col_start);

		if (mStyle.isFillAlpha()) {
			mSliderOpacity_Fill.setEnabled(true);
			mSliderOpacity_Fill.setCurrentValue(Math.round(mStyle.getFillAlpha() * 100));
		} else {
			mSliderOpacity_Fill.setEnabled(false);
			mSliderOpacity_Fill.setNoValue();
			mSliderOpacity_Fill.setCurrentValue(100);
		}
		
		mSliderOpacity_Fill.setSliderColor(~Color.BLACK & col_start_Fill, col_start_Fill);
		
		//----------------------
		
	}

	/**
	 * Returns the cached style when one is given. Otherwise it looks up the template's default and
	 * returns null for an unknown template; a null result is not cached, so the lookup is retried
	 * next time.
	 */
	NtPenStyle getDefaultStyle(String type, NtPenStyle style) {
		if (style == null) {
			NtPenTemplate tmpl = mSettings.getPenTemplateById(type);
			if (tmpl == null) {
				return null;
			}
			style = tmpl.getDefaultStyle();
		}
		return style;
	}
	
	// 標準ペンの既定値をスタイルに反映し、各ボタンの表示を更新する
	private void updateValuesSub() {
		Resources res = getResources();
		NtPenStyle style = null;
		// With no pen group, or any index other than DASH, the solid pen is used. Either branch
		// resets the type and pen id, so the chosen button decides the pen.
		if (mGroupPenStandard != null && mGroupPenStandard.getCurrentButtonIndex() == PEN_STD_DASH) {
			// 点線
			style = getDefaultStyle("com.zenvitec.pen.builtin.standard2", mDefaultStd2);
			mDefaultStd2 = style;
			
			mStyle.setType("standard");
			mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
			
		} else {
			// マッピング
			style = getDefaultStyle("com.zenvitec.pen.builtin.standard1", mDefaultStd1);
			mDefaultStd1 = style;
			
			mStyle.setType("standard");
			mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
		}

		// Dash pattern and pen angle/rate come from the template, so switching between solid and
		// dash pens replaces the line dash.
		if (style != null) {
			// Dash
			mStyle.setPenAngle(style.getPenAngle());
			mStyle.setPenRate(style.getPenRate());
			mStyle.setLineDash(style.getLineDash());
		}

		// The stay/run/rate/delta values for the begin, end and tail of a stroke are copied
		// wholesale from the template, overwriting whatever the incoming style held.
		if (style != null) {
			mStyle.setTrans(style.getTrans());
			mStyle.setBeginStay(style.getBeginStay());
			mStyle.setBeginStayRate(style.getBeginStayRate());
			mStyle.setBeginStayDelta(style.getBeginStayDelta());
			mStyle.setBeginRun(style.getBeginRun());
			mStyle.setBeginRunRate(style.getBeginRunRate());
			mStyle.setBeginRunDelta(style.getBeginRunDelta());
			mStyle.setEndStay(style.getEndStay());
			mStyle.setEndStayRate(style.getEndStayRate());
			mStyle.setEndStayDelta(style.getEndStayDelta());
			mStyle.setEndRun(style.getEndRun());
			mStyle.setEndRunRate(style.getEndRunRate());
			mStyle.setEndRunDelta(style.getEndRunDelta());
			mStyle.setTailStay(style.getTailStay());
			mStyle.setTailStayRate(style.getTailStayRate());
			mStyle.setTailStayDelta(style.getTailStayDelta());
			mStyle.setTailRun(style.getTailRun());
			mStyle.setTailRunRate(style.getTailRunRate());
			mStyle.setTailRunDelta(style.getTailRunDelta());
		}
		
		// Two ink colours label the button as a gradation; otherwise the line colour is used. A
		// style with neither keeps its old swatch.
		if (mButtonInkColor != null) {
			List<Integer> colors = mStyle.getInkColors();
			if (colors != null && colors.size() == 2) {
				mButtonInkColor.setInkColor(colors.get(0), colors.get(1));
			} else if (mStyle.isLineColor()) {
				mButtonInkColor.setInkColor(mStyle.getLineColor());
			}
		}
		
		if (mButtonOpacity != null) {
			String strSub = "";
			// Subtitle as a whole percentage, for example lineAlpha 0.75 shows "75%". A negative
			// alpha gives an empty subtitle.
			if (mStyle.lineAlpha >= 0) {
				strSub = String.format(Locale.getDefault(), "%d%%",
						Math.round(mStyle.lineAlpha * 100));
			}
			mButtonOpacity.setSubTitle(strSub);
		}
		
		if (mButtonThickness != null) {
			String strSub = "";
			// Shown in slider units, for example lineWidth 1.4 gives round(7.0) = "7". A negative
			// width gives an empty subtitle.
			if (mStyle.lineWidth >= 0) {
				strSub = String.format(Locale.getDefault(), "%d",
						Math.round(mStyle.lineWidth * 5));
			}
			mButtonThickness.setSubTitle(strSub);
		}
		
		// Redraws a fresh arrow bitmap at the button image size on every call, using the fixed
		// black 1-width arrow style.
		if (mButtonArrow != null && mArrowStyle != null) {
			final int imageWidth = res.getDimensionPixelSize(R.dimen.buttonImageWidth);
			final int imageHeight = res.getDimensionPixelSize(R.dimen.buttonImageHeight);
			Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			RectF border = new RectF(0, 0, imageWidth, imageHeight);
			UIUtils.drawArrow(canvas, mColorArrow, border, mArrowStyle, null);
			mButtonArrow.setImage(bmp);
		}

		// 面側
		if (mButtonInkColor_Fill != null) {
			List<Integer> colors_Fill = mStyle.getFillColors();
			if (colors_Fill != null) {
				if (colors_Fill.size() == 2) {
					mButtonInkColor_Fill.setInkColor(colors_Fill.get(0), colors_Fill.get(1));
				} else if (colors_Fill.size() == 1) {
					mButtonInkColor_Fill.setInkColor(colors_Fill.get(0));
				}
			}
		}
		if (mButtonOpacity_Fill != null) {
			String strSub = "";
			if (mStyle.fillAlpha >= 0) {
				strSub = String.format(Locale.getDefault(), "%d%%",
						Math.round(mStyle.fillAlpha * 100));
			}
			mButtonOpacity_Fill.setSubTitle(strSub);
		}
		
		// 「面」表示中はホイールページを同期する
		if (mGroupShapeSetting.getVisibility() != View.GONE) {
			switch (mGroupShapeSetting.getCurrentButtonIndex()) {
			case SHAPE_SET_FILL:
				setShowWheelPage_Fill();
				break;
			}
		}
	}
	
	// UIの状態をmStyleに反映する
	private void updateValues() {
		if (mDialog != null) {
			// 線側
			if (mColorSelectionView.isSelectColorAvailable()) {
				ArrayList<Integer> colors = new ArrayList<Integer>(2);
				colors.add(mColorSelectionView.getSelectedColor());
				if (mColorSelectionView.isGradationColorSelected()) {
					colors.add(mColorSelectionView.getSelectedColor2());
					mStyle.setInkType("gradation");
				} else {
					mStyle.setInkType("standard");
				}
				mStyle.setInkColors(colors);
				// Colours now come straight from the palette, so any builtin ink id is cleared.
				mStyle.setInkId(null);
			}

			// Recorded so initDlgValues can return the palette to this page through reservePage.
			mColorViewCurrentPage = mColorSelectionView.getCurrentPage();

			// 面側
			if (mColorSelectionView_Fill.isSelectColorAvailable()) {
				ArrayList<Integer> colors_Fill = new ArrayList<Integer>(2);
				colors_Fill.add(mColorSelectionView_Fill.getSelectedColor());
				if (mColorSelectionView_Fill.isGradationColorSelected()) {
					colors_Fill.add(mColorSelectionView_Fill.getSelectedColor2());
					mStyle.setFillType("gradation");
				} else {
					mStyle.setFillType("standard");
				}
				mStyle.setFillColors(colors_Fill);
			}
			
			mColorViewCurrentPage_Fill = mColorSelectionView_Fill.getCurrentPage();

			//---------
			
			if (mSliderWeight.isEnabled()) {
				mStyle.setLineWidth(mSliderWeight.getCurrentValue() / 5f);
			}
			
			if (mSliderOpacity.isEnabled()) {
				mStyle.setLineAlpha(mSliderOpacity.getCurrentValue() / 100f);
			}

			// 面側
			if (mSliderOpacity_Fill.isEnabled()) {
				mStyle.setFillAlpha(mSliderOpacity_Fill.getCurrentValue() / 100f);
			}

			updateValuesSub();
		}
	}
	
	Paint mColorArrow;
	
	/**
	 * The list item value (0 to 3) picks a builtin arrow style. Only arrowType and arrowKinds are
	 * copied into mStyle; the preview copy keeps fixed width, colour and alpha for the button
	 * image.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mArrowStyle = UIUtils.getArrowStyle(CmUtils.toInt(parent.getItemAtPosition(position)));
		mArrowStyle.setLineWidth(1);
		mArrowStyle.setLineColor(Color.BLACK);
		mArrowStyle.setLineAlpha(1);
		// mStyleの値を変更
		mStyle.arrowType = mArrowStyle.arrowType;
		mStyle.arrowKinds = mArrowStyle.arrowKinds;
		
		// プレヴューを更新
		updateSample();
	}
	
	
	/**
	 * Four fixed rows whose item values 0 to 3 are arrow style indices for UIUtils.getArrowStyle.
	 */
	private class ListAdapter extends BaseAdapter {
		private int[] ITEMS = new int[]{0,1,2,3};
		private Context context;
		
		public ListAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return ITEMS.length;
		}
		
		@Override
		public Object getItem(int position) {
			return ITEMS[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled row views and only inflates when none is given, then resets the
			// sample's arrow style on each bind.
			if(convertView == null){
				convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_shape_arrow, parent,false);
			}
			int styleIndex = CmUtils.toInt(getItem(position));
			ShapeArrowSampleView sampleView = (ShapeArrowSampleView) convertView.findViewById(R.id.sampleview);
			sampleView.setArrowStyle(UIUtils.getArrowStyle(styleIndex));
			return convertView;
		}
		
	}
	
	@Override
	public void onDone(View view) {
		subDone();
		super.onDone(view);
	}
	
	@Override
	public void onCancel(View view) {
		// スタイル変更モード以外ではキャンセル時も設定を保存する
		if (!mChangeStyle) {
			subDone();
		}
		super.onCancel(view);
	}
	
	/**
	 * The final updateValues must run first so the fill decision and saved defaults see the latest
	 * widget state.
	 */
	private void subDone() {
		updateValues();	// 最終値更新
		NtInkManager.saveColorHistoryPen(mColorSelectionView);
		NtInkManager.saveColorHistoryFill(mColorSelectionView_Fill);
		
		// 「面」のON/OFFをスタイルに反映する
		if (mFillShapeState == FILL_SHAPE_STATE_OFF) {
			mStyle.setFillType("none");
		} else if (mFillShapeState == FILL_SHAPE_STATE_ON) {
			// 単色、グラデーションの指定は以下で更新
			List<Integer> colors_Fill = mStyle.getFillColors();
			if (colors_Fill != null) {
				mStyle.setFillType(colors_Fill.size() > 1 ? "gradation" : "standard");
			}
		}
		
		// シェイプのみ前回値の更新
		if (!mChangeStyle) {
			final NtUserDefaults defaults = NtUserDefaults.getInstance();
			
			// Dash lengths are stored as doubles, each float converted in order; a null dash
			// removes the key so no stale dash is kept.
			List<Float> lineDash = mStyle.lineDash;
			if (lineDash != null) {
				List<Double> lineDashDouble = new ArrayList<Double>(lineDash.size());
				for (int i = 0; i < lineDash.size(); i++) {
					lineDashDouble.add(i, CmUtils.toDouble(lineDash.get(i)));		// キャストして転記
				}
				defaults.setValue("ShapeLineDash", lineDashDouble);
			} else {
				defaults.removeValue("ShapeLineDash");
			}

			List<Integer> lineColors = mStyle.getInkColors();
			if (lineColors != null) {
				defaults.setValue("ShapeLineColors", lineColors);
			} else {
				defaults.removeValue("ShapeLineColors");
			}
			
			// Alpha and width are stored unconditionally, including values the dialog never set.
			defaults.setValue("ShapeLineAlpha", mStyle.lineAlpha);
			defaults.setValue("ShapeLineWidth", mStyle.lineWidth);
			if (mStyle.isFillType() && mStyle.fillType != null) {
				defaults.setValue("ShapeFillType", mStyle.fillType);		// none/standard/gradationの設定
			} else {
				defaults.removeValue("ShapeFillType");
			}
			// Fill colours and alpha are kept only for a real fill type. For "none" or an absent
			// type both keys are removed, so a later shape does not inherit them.
			if (mStyle.isFillType() && mStyle.fillType != null &&
					(mStyle.fillType.equals("standard") || mStyle.fillType.equals("gradation"))) {
				List<Integer> colors_Fill = mStyle.getFillColors();
				if (colors_Fill != null) {
					defaults.setValue("ShapeFillColors", colors_Fill);
				} else {
					defaults.removeValue("ShapeFillColors");
				}
				defaults.setValue("ShapeFillAlpha", mStyle.fillAlpha);
			} else {
				defaults.removeValue("ShapeFillColors");
				defaults.removeValue("ShapeFillAlpha");
			}
			defaults.setValue("ShapeArrowType", mStyle.arrowType);
			defaults.setValue("ShapeArrowKinds", mStyle.arrowKinds);
		}
	}
	
	/**
	 * Switches the visible sections first, even while updates are disabled, then syncs mStyle and
	 * redraws the preview.
	 */
	private void updateSample() {
		// A hidden tab group, as in change-style mode for a style without fill, always shows the
		// line section.
		if (mGroupShapeSetting.getVisibility() != View.GONE) {
			// 選択中の「線」「面」に応じて表示を切り替える
			switch (mGroupShapeSetting.getCurrentButtonIndex()) {
			case SHAPE_SET_LINE:
				mGroupPenStandard.setVisibility(View.VISIBLE);
				mButtonShapeFill.setVisibility(View.GONE);
				mStyleLine.setVisibility(View.VISIBLE);
				mStyleFill.setVisibility(View.GONE);
				break;
			case SHAPE_SET_FILL:
				mGroupPenStandard.setVisibility(View.GONE);
				mButtonShapeFill.setVisibility(View.VISIBLE);
				mStyleLine.setVisibility(View.GONE);
				mStyleFill.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			mGroupPenStandard.setVisibility(View.VISIBLE);
			mButtonShapeFill.setVisibility(View.GONE);
			mStyleLine.setVisibility(View.VISIBLE);
			mStyleFill.setVisibility(View.GONE);
		}
		
		// During dialog setup only the visibility above is applied.
		if (mDisableUpdate) {
			return;
		}
		updateValues();
		
		Bitmap bmp = null;
		
		// A bitmap preview is drawn only when type, line colour, alpha and width are all present
		// and the type is "standard" or "markerpen". Otherwise the view shows an empty frame.
		boolean canDrawPreviewSimple = mStyle.isType() && mStyle.isLineColor() && mStyle.isLineAlpha() && mStyle.isLineWidth();
		canDrawPreviewSimple = canDrawPreviewSimple && (mStyle.getType().equals("standard") || mStyle.getType().equals("markerpen"));
		if (canDrawPreviewSimple) {
			mDrawSample.setBackgroundResource(NtInkManager.penPreviewBackgroundId(mStyle.getLineColor(), mStyle.getInkColors()));
			bmp = createPenPreviewImage();
		} else {
			mDrawSample.setBackgroundResource(R.drawable.hoverselector_pen_preview_frame);
		}
		
		// The new bitmap, or null, is installed before the old one is recycled, so the view never
		// draws a recycled bitmap.
		mDrawSample.setImageBitmap(bmp);
		
		// 前回のプレヴュー画像を解放する
		if (mSampleBitmap != null) {
			mSampleBitmap.recycle();
		}
		mSampleBitmap = bmp;
	}
	
	/**
	 * Builds the 40x40 preview: computes the fill and line rects from the percentage constants,
	 * sizes the grid backgrounds to them, and draws both parts.
	 */
	private Bitmap createPenPreviewImage() {
		Bitmap bitmap = Bitmap.createBitmap(SHAPESETTINGS_PREVIEW_WIDTH,
				SHAPESETTINGS_PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		fillRect.left = CmUtils.toInt(SHAPESETTINGS_PREVIEW_LOCUS_LEFT
				+ SHAPESETTINGS_PREVIEW_FILL_LEFTTOP * SHAPESETTINGS_PREVIEW_LOCUS_WIDTH / 100f);
		fillRect.top = CmUtils.toInt(SHAPESETTINGS_PREVIEW_LOCUS_TOP
				+ SHAPESETTINGS_PREVIEW_FILL_LEFTTOP * SHAPESETTINGS_PREVIEW_LOCUS_HEIGHT / 100f);
		int w = CmUtils.toInt((SHAPESETTINGS_PREVIEW_FILL_RIGHTBOTTOM - SHAPESETTINGS_PREVIEW_FILL_LEFTTOP)
				* SHAPESETTINGS_PREVIEW_LOCUS_WIDTH / 100f);
		int h = CmUtils.toInt((SHAPESETTINGS_PREVIEW_FILL_RIGHTBOTTOM - SHAPESETTINGS_PREVIEW_FILL_LEFTTOP)
				* SHAPESETTINGS_PREVIEW_LOCUS_HEIGHT / 100f);
		fillRect.right = fillRect.left + w;
		fillRect.bottom = fillRect.top + h;

		lineRect.left = CmUtils.toInt(SHAPESETTINGS_PREVIEW_LOCUS_LEFT
				+ SHAPESETTINGS_PREVIEW_LINE_LEFTTOP * SHAPESETTINGS_PREVIEW_LOCUS_WIDTH / 100f);
		lineRect.top = CmUtils.toInt(SHAPESETTINGS_PREVIEW_LOCUS_TOP
				+ SHAPESETTINGS_PREVIEW_LINE_LEFTTOP * SHAPESETTINGS_PREVIEW_LOCUS_HEIGHT / 100f);
		w = CmUtils.toInt((SHAPESETTINGS_PREVIEW_LINE_RIGHTBOTTOM - SHAPESETTINGS_PREVIEW_LINE_LEFTTOP)
				* SHAPESETTINGS_PREVIEW_LOCUS_WIDTH / 100f);
		h = CmUtils.toInt((SHAPESETTINGS_PREVIEW_LINE_RIGHTBOTTOM - SHAPESETTINGS_PREVIEW_LINE_LEFTTOP)
				* SHAPESETTINGS_PREVIEW_LOCUS_HEIGHT / 100f);
		lineRect.right = lineRect.left + w;
		lineRect.bottom = lineRect.top + h;

		mFillBack.setBounds(fillRect);
		mLineBack.setBounds(lineRect);

		// Fill is drawn only when the checkbox is ON and the style has at least one fill colour
		// and a fill alpha. Otherwise the crossed-out placeholder is drawn.
		boolean isDrawPreviewFill = (mFillShapeState == FILL_SHAPE_STATE_ON)
				&& (mStyle.fillColors != null) && (mStyle.fillColors.size() > 0)
				&& (mStyle.isFillAlpha());
		
		// The part being edited is drawn last so it sits on top where the two squares overlap.
		if (mGroupShapeSetting.getCurrentButtonIndex() == SHAPE_SET_FILL) {
			// 線を先に、面を後で描画
			drawLinePreview(canvas, mStyle.getLineColor(), mStyle.lineAlpha, lineRect);
			drawFillPreview(canvas, isDrawPreviewFill, mStyle.fillType, mStyle.fillColors, mStyle.fillAlpha, fillRect);
		} else {
			// 面を先に、線を後で描画
			drawFillPreview(canvas, isDrawPreviewFill, mStyle.fillType, mStyle.fillColors, mStyle.fillAlpha, fillRect);
			drawLinePreview(canvas, mStyle.getLineColor(), mStyle.lineAlpha, lineRect);
		}

		return bitmap;
	}
	
	/**
	 * Grid first, then a 2-pixel outline in the line colour. Alpha is 255 * lineAlpha, so
	 * lineAlpha 1.0 gives 255.
	 */
	private void drawLinePreview(Canvas canvas, int lineColor, float lineAlpha, Rect lineRect) {
		mLineBack.draw(canvas);
		mColor.setStyle(Paint.Style.STROKE);
		mColor.setStrokeWidth(2);
		mColor.setColor(lineColor);
		mColor.setAlpha(CmUtils.toInt(255 * lineAlpha));
		canvas.drawRect(lineRect, mColor);
	}

	/**
	 * Fills the rect in the fill colour or gradient over its grid, or draws a grey crossed box
	 * when there is no fill to show.
	 */
	private void drawFillPreview(Canvas canvas, boolean isDrawPreviewFill, String fillType, List<Integer> colors, float fillAlpha, Rect fillRect) {
		if (isDrawPreviewFill) {
			mFillBack.draw(canvas);
			mColor.setStyle(Paint.Style.FILL);
			mColor.setStrokeWidth(0);
			// The gradient runs diagonally from the rect's top-left to its bottom-right, using the
			// first two fill colours.
			if (fillType.equals("gradation")) {
				// グラデーション
				Integer color1 = colors.get(0);
				Integer color2 = colors.get(1);
				LinearGradient g = new LinearGradient(fillRect.left, fillRect.top,
						fillRect.right, fillRect.bottom,
						color1, color2, Shader.TileMode.CLAMP);
				mColor.setShader(g);
				mColor.setAlpha(CmUtils.toInt(255 * fillAlpha));
				canvas.drawRect(fillRect, mColor);
				// The shader is cleared so the next draw with this shared paint uses its plain
				// colour.
				mColor.setShader(null);
			} else if (fillType.equals("standard")) {
				// 塗のみ
				mColor.setColor(colors.get(0));
				mColor.setAlpha(CmUtils.toInt(255 * fillAlpha));
				canvas.drawRect(fillRect, mColor);
			}
		} else {
			// 塗りなし（固定色の枠と斜線を描画する）
			mColor.setStyle(Paint.Style.STROKE);
			mColor.setStrokeWidth(2);
			mColor.setColor(Color.rgb(199, 199, 199));
			mColor.setAlpha(255);
			canvas.drawRect(fillRect, mColor);
			canvas.drawLine(fillRect.left, fillRect.top, fillRect.right, fillRect.bottom, mColor);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling the field stops a later updateSample from recycling the same bitmap twice.
		if (mSampleBitmap != null) {
			mSampleBitmap.recycle();
			mSampleBitmap = null;
		}
	}

	
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pushes the current widget state into mStyle and records the palette pages before the
        // state is saved.
        updateValues();
    }

}
