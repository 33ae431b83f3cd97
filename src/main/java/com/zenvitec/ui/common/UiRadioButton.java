/*
 * Builds a radio-button control whose whole tab-shaped background is the clickable area, with a
 * bold main title, an optional right-aligned subtitle and an optional icon. Its layout depends on
 * an integer type. When created from XML attributes the view tree is built at once. When created
 * with an explicit type, building waits until the view is attached, so the parent's layout params
 * are known; setters called before then only store values. Clicks and checked-state changes are
 * forwarded to an optional listener and to a UiRadioGroup parent, each receiving this view's own
 * id.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;

// ラジオボタンのコントロール
public class UiRadioButton extends RelativeLayout {
    /**
     * Callback fired from the inner RadioButton's click handler; the id passed is this
     * UiRadioButton's id, because the inner RadioButton is given View.NO_ID.
     */
    public  static interface OnClickedListener {
        public void onClick(int id);
    }
    /**
     * Set only through setOnClickListener(OnClickedListener); null means clicks only update the
     * checked state and the UiRadioGroup parent.
     */
    private OnClickedListener   mListener = null;

    /**
     * The TYPE_ constants run from 0 to 21 with no gaps. init uses them to pick the button height,
     * the background drawables, the padding and whether a subtitle may show. Values outside this
     * range get the normal height and default title placement, and keep the normal tab drawable
     * and base padding.
     */
    public static final int TYPE_NORMAL     = 0;
    public static final int TYPE_SMALL_LEFT = 1;
    public static final int TYPE_SMALL_CENTER   = 2;
    public static final int TYPE_SMALL_RIGHT    = 3;
    public static final int TYPE_WITHCHECKBOX   = 4;
    public static final int TYPE_WITHSUBMENU_AND_CHECKBOX   = 5;

    public static final int TYPE_MINI       = 6;

    // コントロールタイプ
    public static final int TYPE_ROUND_LEFT     = 7;
    public static final int TYPE_ROUND_CENTER   = 8;
    public static final int TYPE_ROUND_RIGHT    = 9;
    public static final int TYPE_ROUND_LEFT_PINK    = 10;
    public static final int TYPE_ROUND_CENTER_PINK  = 11;
    public static final int TYPE_ROUND_RIGHT_PINK   = 12;

    public static final int TYPE_WITHCHECKBOX_TOP       = 13;
    public static final int TYPE_WITHCHECKBOX_MID       = 14;
    public static final int TYPE_WITHCHECKBOX_BOTTOM    = 15;

    // コントロールタイプ
    public static final int TYPE_LEFT       = 16;
    public static final int TYPE_CENTER     = 17;
    public static final int TYPE_RIGHT      = 18;
    public static final int TYPE_TOP        = 19;
    public static final int TYPE_MID        = 20;
    public static final int TYPE_BOTTOM     = 21;

    /**
     * Each child view below stays null until init runs. Several methods test mRadioButton for null
     * to tell whether the tree has been built yet.
     */
    private RadioButton     mRadioButton = null;
    private ImageView       mIconView = null;
    private UiTextView      mMainTitleView = null;
    private UiTextView      mSubTitleView = null;
    private UiTextView      mDummyTitleView = null;

    /**
     * Fixed at construction; no method changes it afterwards, not even setRadioButtonType.
     */
    private int     mType = TYPE_NORMAL;

    /**
     * Building is deferred here because this constructor has no attributes to read the size from.
     * Values given through setMainTitle, setSubTitle, setTitleWeight, setIcon, setEnabled and
     * setChecked before attach are stored in fields and passed to init.
     */
    public UiRadioButton(int type, Context context) {
        super(context);
        mType = type;

        // Layoutが設定された後に各パラメータが確定するため、リスナで受ける
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            // 未使用メソッド
            @Override
            public void onViewDetachedFromWindow(View arg0) {
            }

            @Override
            public void onViewAttachedToWindow(View arg0) {
                // Attach can happen more than once, for example after a detach and re-add; once
                // the tree exists it is not built again.
                if (mRadioButton != null) {
                    return;
                }
                // A zero width from the parent's params becomes MATCH_PARENT and a zero height
                // becomes WRAP_CONTENT, the same mapping the attribute constructor applies.
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                int layoutWidth = layoutParams.width;
                int layoutHeight = layoutParams.height;

                if (layoutWidth == 0) layoutWidth = LayoutParams.MATCH_PARENT;
                if (layoutHeight == 0) layoutHeight = LayoutParams.WRAP_CONTENT;
                // パラメータ取得後に初期化を行う
                init(getContext(), mMainTitle, mSubTitle, mDummyTitle, mMainTitleWeight,
                        mSubTitleWeight, mIcon, layoutWidth, layoutHeight, isEnabled(), isChecked());
            }
        });
    }

    /**
     * Reads every setting from the UiRadioButton styleable and builds the tree right away. Missing
     * attributes default to type TYPE_NORMAL, main weight 2, subtitle weight 1, no icon,
     * WRAP_CONTENT size, enabled and unchecked.
     */
    public UiRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrsarray = context.obtainStyledAttributes(attrs, R.styleable.UiRadioButton);
        CharSequence mainTitle;
        int         mainTitleWeight;
        CharSequence subTitle;
        int         subTitleWeight;
        CharSequence dummyTitle;
        int         icon;
        int         layoutWidth;
        int         layoutHeight;
        boolean     enabled;
        boolean     checked;

        // The finally block recycles the TypedArray even if a read throws, and every value is
        // copied into a local before recycling.
        try {
            mType = attrsarray.getInteger(R.styleable.UiRadioButton_radiobutton_type, TYPE_NORMAL);
            mainTitle = attrsarray.getText(R.styleable.UiRadioButton_maintitle);
            mainTitleWeight = attrsarray.getInteger(R.styleable.UiRadioButton_maintitle_weight, 2);
            subTitle = attrsarray.getText(R.styleable.UiRadioButton_subtitle);
            subTitleWeight = attrsarray.getInteger(R.styleable.UiRadioButton_subtitle_weight, 1);
            dummyTitle = attrsarray.getText(R.styleable.UiRadioButton_dummytitle);
            icon = attrsarray.getResourceId(R.styleable.UiRadioButton_icon, 0);
            layoutWidth = attrsarray.getLayoutDimension(R.styleable.UiRadioButton_android_layout_width, LayoutParams.WRAP_CONTENT);
            // For example, layout_width="0dp" (as used with a parent weight) becomes MATCH_PARENT
            // for the inner base layout.
            if (layoutWidth == 0) layoutWidth = LayoutParams.MATCH_PARENT;
            layoutHeight = attrsarray.getLayoutDimension(R.styleable.UiRadioButton_android_layout_height, LayoutParams.WRAP_CONTENT);
            if (layoutHeight == 0) layoutHeight = LayoutParams.WRAP_CONTENT;
            enabled = attrsarray.getBoolean(R.styleable.UiRadioButton_android_enabled, true);
            checked = attrsarray.getBoolean(R.styleable.UiRadioButton_android_checked, false);

        } finally {
            attrsarray.recycle();
        }

        init(context, mainTitle, subTitle, dummyTitle, mainTitleWeight,
                subTitleWeight, icon, layoutWidth, layoutHeight, enabled, checked);
    }

    /**
     * Passing null attributes makes every styled read return its default, so this builds a normal,
     * unchecked, enabled button immediately with no titles.
     */
    public UiRadioButton(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * These hold the values given to setters before init. mMainTitle, mSubTitle and mDummyTitle
     * are also updated afterwards and are returned by the getters.
     */
    private CharSequence mMainTitle;
    private CharSequence mSubTitle;
    private CharSequence mDummyTitle;
    private int     mMainTitleWeight = 2;
    private int     mSubTitleWeight = 1;
    private int     mIcon = 0;
    /**
     * mEnabled mirrors the last setEnabled call. mChecked keeps the wanted checked state even
     * while the inner RadioButton is forced unchecked because the control is disabled.
     */
    private boolean mEnabled = true;
    private boolean mChecked = false;

    /**
     * Builds the tree RelativeLayout -> (invisible sizing image, RadioButton, horizontal base).
     * The base holds a FrameLayout for the icon, the main title and the dummy title, followed by
     * the subtitle. It then applies per-type drawables and padding, sets titles, enabled and
     * checked state, and registers the click handler. Each call adds a new child, so it must run
     * only once per instance.
     */
    private void init(Context context, CharSequence mainTitle, CharSequence subTitle, CharSequence dummyTitle,
                      int mainTitleWeight, int subTitleWeight, int icon, int layoutWidth, int layoutHeight,
                      boolean enabled, boolean checked) {

        Resources res = getResources();
        int buttonHeight;
        // Only the three SMALL types and MINI get their own height; every other type, including
        // ROUND and WITHCHECKBOX, uses buttonNormalHeight.
        switch (mType) {
            case TYPE_SMALL_LEFT:
            case TYPE_SMALL_CENTER:
            case TYPE_SMALL_RIGHT:
                buttonHeight = res.getDimensionPixelSize(R.dimen.buttonSmallHeight);
                break;
            case TYPE_MINI:
                buttonHeight = res.getDimensionPixelSize(R.dimen.buttonMiniHeight);
                break;
            case TYPE_NORMAL:
            default:
                buttonHeight = res.getDimensionPixelSize(R.dimen.buttonNormalHeight);
                break;
        }

        // レイアウトを動的に構築
        RelativeLayout layout = new RelativeLayout(context);

        // ダミーのラジオボタン(サイズを固定させるためのオブジェクト)
        ImageView radioButtonDummy = new ImageView(context);
        // The invisible image wraps the tab drawable, so its bottom edge sets how far down the
        // RadioButton background reaches, whatever the text size.
        radioButtonDummy.setId(R.id.control_radiobutton_dummy);
        radioButtonDummy.setImageResource(R.drawable.control_button_normal_tab);
        radioButtonDummy.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams paramsRadioButtonDummy = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addView(radioButtonDummy, paramsRadioButtonDummy);

        // ラジオボタン
        mRadioButton = new RadioButton(context);
        // With NO_ID the inner RadioButton cannot be mixed up with this view's own id, which is
        // the one reported to listeners and to the group.
        mRadioButton.setId(View.NO_ID);
        mRadioButton.setBackgroundResource(R.drawable.control_button_normal_tab);
        // ボタン画像を消す
        mRadioButton.setButtonDrawable(android.R.color.transparent);

        // The RadioButton spans the base from left to right and from the base's top to the sizing
        // image's bottom. Its background drawable is therefore stretched behind the titles and
        // takes clicks over the whole area.
        RelativeLayout.LayoutParams paramsRadioButton = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsRadioButton.addRule(RelativeLayout.ALIGN_TOP, R.id.control_button_base);
        paramsRadioButton.addRule(RelativeLayout.ALIGN_LEFT, R.id.control_button_base);
        paramsRadioButton.addRule(RelativeLayout.ALIGN_RIGHT, R.id.control_button_base);
        paramsRadioButton.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.control_radiobutton_dummy);
        // ボタンのテキストとの間の間隔を消す
        mRadioButton.setPadding(0, 0, 0, 0);
        layout.addView(mRadioButton, paramsRadioButton);

        // 土台(サイズをパラメータに応じて変化させるためのオブジェクト
        LinearLayout base = new LinearLayout(context);
        // The id is needed so that the RadioButton's alignment rules, added before the base
        // exists, can resolve against it when the RelativeLayout lays out.
        base.setId(R.id.control_button_base);
        base.setBackgroundResource(0);
        base.setOrientation(LinearLayout.HORIZONTAL);

        // The caller's width and height apply to the base, not to this RelativeLayout; the base is
        // centred vertically inside the inner layout.
        RelativeLayout.LayoutParams paramsBase = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        paramsBase.addRule(RelativeLayout.CENTER_VERTICAL);

        // マインタイトル
        // タイトル、アイコンを格納するFrameLayout
        FrameLayout maintitlewrap = new FrameLayout(context);
        // Width 0 with a weight shares the base's width between title and subtitle. With the
        // defaults 2 and 1, the title gets two thirds and the subtitle one third. When the
        // subtitle is GONE, the title takes the whole width.
        LinearLayout.LayoutParams paramsMainTitleWrap = new LinearLayout.LayoutParams(
                0,
                buttonHeight);
        paramsMainTitleWrap.weight = mainTitleWeight;
        paramsMainTitleWrap.gravity = Gravity.CENTER;

        // アイコンとメインタイトルを格納するLinearLayout
        LinearLayout iconmaintitlewrap = null;
        FrameLayout.LayoutParams paramsIconMainTitleWrap = null;
        // A resource id of 0 means no icon; with an icon, the icon and title sit side by side in a
        // LinearLayout centred inside the frame.
        if (icon != 0)
        {
            iconmaintitlewrap = new LinearLayout(context);
            paramsIconMainTitleWrap = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsIconMainTitleWrap.gravity = Gravity.CENTER;

            // アイコンを表示するView生成
            int iconPadding = res.getDimensionPixelSize(R.dimen.iconPadding);
            int iconHeight = res.getDimensionPixelSize(R.dimen.iconHeight);
            mIconView = new ImageView(context);
            mIconView.setImageResource(icon);
            mIconView.setScaleType(ScaleType.CENTER_INSIDE);
            // The icon is a square iconHeight on each side, with iconPadding above and below, and
            // is scaled to fit inside.
            LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(iconHeight, iconHeight);
            paramsIcon.setMargins(0, iconPadding, 0, iconPadding);
            iconmaintitlewrap.addView(mIconView, paramsIcon);
        }

        // タイトルのView生成
        mMainTitleView = new UiTextView(context);
        mMainTitleView.setId(R.id.control_button_maintitle);
        mMainTitleView.setEnabledColor(ColorUtils.textStandard());
        mMainTitleView.setEllipsize(TruncateAt.END);
        mMainTitleView.setSingleLine(true);
        mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        mMainTitleView.setBackgroundResource(0);

        // タイトルを入れるLayout
        if (icon != 0)
        {
            LinearLayout.LayoutParams paramsMainTitle = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Clearing subTitle here means the later title-setting step hides the subtitle view,
            // even if a subtitle was supplied.
            paramsMainTitle.gravity = Gravity.CENTER_VERTICAL;
            // アイコン付きの場合はサブタイトルを表示しない
            subTitle = null;
            // The resizable flag is true unless the width is WRAP_CONTENT; the same rule is
            // applied to each of the title views.
            mMainTitleView.setResizable(layoutWidth != LayoutParams.WRAP_CONTENT);
            iconmaintitlewrap.addView(mMainTitleView, paramsMainTitle);
            maintitlewrap.addView(iconmaintitlewrap, paramsIconMainTitleWrap);
        }
        else
        {
            FrameLayout.LayoutParams paramsMainTitle = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            paramsMainTitle.gravity = Gravity.CENTER;
            // Only the five WITHCHECKBOX types keep the subtitle and left-align the title, leaving
            // a controlSpace gap on its right; every other type centres the title and drops the
            // subtitle.
            switch(mType)
            {
                case UiRadioButton.TYPE_WITHCHECKBOX:
                case UiRadioButton.TYPE_WITHSUBMENU_AND_CHECKBOX:
                case UiRadioButton.TYPE_WITHCHECKBOX_TOP:
                case UiRadioButton.TYPE_WITHCHECKBOX_MID:
                case UiRadioButton.TYPE_WITHCHECKBOX_BOTTOM:
                    paramsMainTitle.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    paramsMainTitle.rightMargin = res.getDimensionPixelSize(R.dimen.controlSpace);
                    break;

                default:
                    paramsMainTitle.gravity = Gravity.CENTER;
                    // チェックボックス付き以外ではサブタイトルを表示しない
                    subTitle = null;
                    break;
            }
            mMainTitleView.setResizable(layoutWidth != LayoutParams.WRAP_CONTENT);
            maintitlewrap.addView(mMainTitleView, paramsMainTitle);
        }

        // ダミータイトルのView生成
        mDummyTitleView = new UiTextView(context);
        // The dummy title shares the frame with the main title but is never visible. Its text is
        // set by setDummyTitle and is the one value kept across instance-state save and restore.
        mDummyTitleView.setId(R.id.control_radiobutton_title_dummy);
        mDummyTitleView.setVisibility(View.INVISIBLE);
        mDummyTitleView.setEllipsize(TruncateAt.END);
        mDummyTitleView.setGravity(Gravity.CENTER);
        mDummyTitleView.setSingleLine(true);
        mDummyTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        mDummyTitleView.setBackgroundResource(0);
        mDummyTitleView.setResizable(layoutWidth != LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams paramsDummyTitle = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // アイコンが存在する際は表示位置をサイドに寄せる
        if (icon != 0)
        {
            // With an icon, the dummy title is shifted right by iconHeight, the icon's width, so
            // it lines up with the main title beside the icon.
            int iconHeight = res.getDimensionPixelSize(R.dimen.iconHeight);
            paramsDummyTitle.setMargins(iconHeight, 0, 0, 0);
        }
        maintitlewrap.addView(mDummyTitleView, paramsDummyTitle);
        base.addView(maintitlewrap, paramsMainTitleWrap);

        //サブタイトルのView生成
        mSubTitleView = new UiTextView(context);
        // The subtitle is always created and added, even when it will be hidden, so setSubTitle
        // can show it later.
        mSubTitleView.setId(R.id.control_button_subtitle);
        mSubTitleView.setEnabledColor(ColorUtils.textStandard());
        mSubTitleView.setEllipsize(TruncateAt.END);
        mSubTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mSubTitleView.setSingleLine(true);
        mSubTitleView.setBackgroundResource(0);

        // サブタイトルを入れるLayout
        LinearLayout.LayoutParams paramsSubTitle = new LinearLayout.LayoutParams(
                0,
                buttonHeight);
        // The subtitle's height matches the title frame's height, so both line up inside the base.
        paramsSubTitle.weight = subTitleWeight;
        mSubTitleView.setResizable(layoutWidth != LayoutParams.WRAP_CONTENT);
        base.addView(mSubTitleView, paramsSubTitle);

        // The nested layout is added to this view with default params only after all children are
        // in place.
        layout.addView(base, paramsBase);
        addView(layout);

        // スタイルにより上下左右の余白を調整
        int paddingleft = 0;
        int paddingtop = 0;
        int paddingright = 0;
        int paddingbottom = 0;

        // Start from the common title margins; each case below either adds to them or replaces
        // them.
        paddingleft = res.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
        paddingright = res.getDimensionPixelSize(R.dimen.mainTitleMarginRight);

        // For example, TYPE_SMALL_LEFT pads the left by mainTitleMarginLeft plus
        // buttonSmallTitleOffset and the right by mainTitleMarginRight only. The checkbox types
        // replace the left value, and MINI replaces both sides with buttonMiniTitleMargin. Top and
        // bottom padding stay 0 for every type.
        switch (mType)
        {
            case UiRadioButton.TYPE_SMALL_LEFT:	// 1
                paddingleft += res.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
                // The RadioButton background and the sizing image are switched together, so the
                // area that reacts to clicks keeps the drawable's height.
                mRadioButton.setBackgroundResource(R.drawable.control_button_small_left);
                radioButtonDummy.setImageResource(R.drawable.button_small_left);
                break;
            case UiRadioButton.TYPE_SMALL_CENTER:	// 2
                mRadioButton.setBackgroundResource(R.drawable.control_button_small_center);
                radioButtonDummy.setImageResource(R.drawable.button_small_center);
                break;
            case UiRadioButton.TYPE_SMALL_RIGHT:	// 3
                paddingright += res.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
                mRadioButton.setBackgroundResource(R.drawable.control_button_small_right);
                radioButtonDummy.setImageResource(R.drawable.button_small_right);
                break;

            case UiRadioButton.TYPE_NORMAL:	// 0
                break;

            case UiRadioButton.TYPE_WITHCHECKBOX:	// 4
                paddingleft = res.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_one);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_one);
                break;
            case UiRadioButton.TYPE_WITHSUBMENU_AND_CHECKBOX:	// 5
                paddingleft = res.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
                paddingright = res.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
                mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox);
                radioButtonDummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox);
                break;

            case UiRadioButton.TYPE_MINI:	// 6
                paddingleft = res.getDimensionPixelSize(R.dimen.buttonMiniTitleMargin);
                paddingright = res.getDimensionPixelSize(R.dimen.buttonMiniTitleMargin);
                mRadioButton.setBackgroundResource(R.drawable.control_button_mini_tab);
                radioButtonDummy.setImageResource(R.drawable.control_button_mini_tab);
                break;

            case UiRadioButton.TYPE_ROUND_LEFT:	// 7
                paddingleft += res.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_left);
                radioButtonDummy.setImageResource(R.drawable.button_tab_round_left);
                break;
            case UiRadioButton.TYPE_ROUND_CENTER:	// 8
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_center);
                radioButtonDummy.setImageResource(R.drawable.button_tab_round_center);
                break;
            case UiRadioButton.TYPE_ROUND_RIGHT:	// 9
                paddingright += res.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_right);
                radioButtonDummy.setImageResource(R.drawable.button_tab_round_right);
                break;
            case UiRadioButton.TYPE_ROUND_LEFT_PINK:	// 10
                paddingleft += res.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_left_pink);
                radioButtonDummy.setImageResource(R.drawable.button_tab_round_left_pink);
                // The pink types start with a pink title colour; setChecked later turns it black
                // when the button is checked.
                mMainTitleView.setEnabledColor(res.getColor(R.color.button_header_pink));
                break;
            case UiRadioButton.TYPE_ROUND_CENTER_PINK:	// 11
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_center_pink);
                radioButtonDummy.setImageResource(R.drawable.button_tab_round_center_pink);
                mMainTitleView.setEnabledColor(res.getColor(R.color.button_header_pink));
                break;
            case UiRadioButton.TYPE_ROUND_RIGHT_PINK:	// 12
                paddingright += res.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_right_pink);
                radioButtonDummy.setImageResource(R.drawable.button_tab_round_right_pink);
                mMainTitleView.setEnabledColor(res.getColor(R.color.button_header_pink));
                break;

            case UiRadioButton.TYPE_WITHCHECKBOX_TOP:	// 13
                paddingleft = res.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_top);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_top);
                break;
            case UiRadioButton.TYPE_WITHCHECKBOX_MID:	// 14
                paddingleft = res.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_mid);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_mid);
                break;
            case UiRadioButton.TYPE_WITHCHECKBOX_BOTTOM:	// 15
                paddingleft = res.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_bottom);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_bottom);
                break;

            case UiRadioButton.TYPE_LEFT:	// 16
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_left);
                radioButtonDummy.setImageResource(R.drawable.button_tab_left);
                break;
            case UiRadioButton.TYPE_CENTER:	// 17
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_center);
                radioButtonDummy.setImageResource(R.drawable.button_tab_center);
                break;
            case UiRadioButton.TYPE_RIGHT:	// 18
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_right);
                radioButtonDummy.setImageResource(R.drawable.button_tab_right);
                break;
            case UiRadioButton.TYPE_TOP:	// 19
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_top);
                radioButtonDummy.setImageResource(R.drawable.button_v_top);
                break;
            case UiRadioButton.TYPE_MID:	// 20
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_mid);
                radioButtonDummy.setImageResource(R.drawable.button_v_mid);
                break;
            case UiRadioButton.TYPE_BOTTOM:	// 21
                mRadioButton.setBackgroundResource(R.drawable.control_button_tab_bottom);
                radioButtonDummy.setImageResource(R.drawable.button_v_bottom);
                break;
        }

        // The padding goes on the base, so the title and subtitle are inset while the RadioButton
        // background still spans the base's full width.
        base.setPadding(paddingleft, paddingtop, paddingright, paddingbottom);

        // タイトルセット
        setMainTitle(mainTitle);
        // A null subtitle means no subtitle for this type or none was given, and the subtitle view
        // is hidden; mSubTitle keeps its earlier value in that case.
        if (subTitle != null) {
            setSubTitle(subTitle);
        }
        else{
            if(mSubTitleView != null){
                mSubTitleView.setVisibility(View.GONE);
            }
        }
        if (dummyTitle != null) {
            setDummyTitle(dummyTitle);
        }

        // setEnabled runs before setChecked because it copies mChecked into the RadioButton.
        // setChecked then sets the title font and colour for the final checked state.
        setEnabled(enabled);

        setChecked(checked);

        // クリックを幅広に取得するため、ラジオボタンにリスナを登録
        // 親がUiRadioGroupの場合は、チェック状態を変えた際に親に通知する
        mRadioButton.setOnClickListener(new View.OnClickListener() {
            // Clicking an unchecked RadioButton checks it, and clicking a checked one leaves it
            // checked, so after this mChecked is normally true. The listener is notified first,
            // then the UiRadioGroup parent, if any, is asked to check this id.
            @Override
            public void onClick(View arg0) {
                mChecked = mRadioButton.isChecked();
                if (mListener != null) {
                    mListener.onClick(getId());
                } else {
                    // 何もしない
                }
                if ( getParent() instanceof UiRadioGroup ) {
                    UiRadioGroup parent = (UiRadioGroup)(getParent());
                    if (parent != null) {
                        parent.check(getId());
                    } else {
                        // 何もしない
                    }
                }
            }
        });
    }

    /**
     * Swaps only the background drawables for TYPE_NORMAL (no change) and the four WITHCHECKBOX
     * variants. Any other type does nothing, and mType, the padding and the title placement are
     * not changed. The tree must already exist, since both views are looked up or used directly.
     */
    public void setRadioButtonType(int type) {
        // ダミーのラジオボタン(サイズを固定させるためのオブジェクト)
        ImageView radioButtonDummy = (ImageView) findViewById(R.id.control_radiobutton_dummy);
        switch (type) {
            case TYPE_NORMAL:
                break;

            case UiRadioButton.TYPE_WITHCHECKBOX:
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_one);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_one);
                break;

            case UiRadioButton.TYPE_WITHCHECKBOX_TOP:
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_top);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_top);
                break;
            case UiRadioButton.TYPE_WITHCHECKBOX_MID:
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_mid);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_mid);
                break;
            case UiRadioButton.TYPE_WITHCHECKBOX_BOTTOM:
                mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_bottom);
                radioButtonDummy.setImageResource(R.drawable.control_button_withcheckbox_bottom);
                break;
        }
    }

    /**
     * Overloads rather than overrides View.setOnClickListener, taking the id-based callback that
     * the inner RadioButton's handler calls.
     */
    public void setOnClickListener(OnClickedListener listener) {
        mListener = listener;
    }

    /**
     * Wraps the superclass state in a Bundle under "parent" and adds only the dummy title; the
     * checked, enabled and other title states are not stored here.
     */
    @Override
    protected Parcelable onSaveInstanceState () {
        Parcelable parent = super.onSaveInstanceState();
        Bundle data = new Bundle();
        data.putParcelable("parent", parent);
        data.putCharSequence("dummyTitle", mDummyTitle);
        return data;
    }

    @Override
    protected void onRestoreInstanceState (Parcelable state) {
        // Expects the Bundle written by onSaveInstanceState; the superclass gets back its own
        // nested state before the dummy title is reapplied.
        Bundle data = (Bundle)state;
        super.onRestoreInstanceState(data.getParcelable("parent"));
        CharSequence dummyTitle = data.getCharSequence("dummyTitle");
        if (dummyTitle != null) {
            setDummyTitle(dummyTitle);
        }
    }

    /**
     * Safe to call before the tree exists: the text is kept in mMainTitle and shown when deferred
     * init runs.
     */
    public void setMainTitle(CharSequence title) {
        if (mMainTitleView != null) {
            mMainTitleView.setText(title);
        }
        mMainTitle = title;
    }

    /**
     * Null hides the subtitle view and non-null shows it. Before init only the value is stored,
     * and init still hides it for types that take no subtitle.
     */
    public void setSubTitle(CharSequence title) {
        if (mSubTitleView != null) {
            if (title != null) {
                mSubTitleView.setText(title);
                mSubTitleView.setVisibility(View.VISIBLE);
            }
            else {
                mSubTitleView.setVisibility(View.GONE);
            }
        }
        mSubTitle = title;
    }

    /**
     * These weights are read only by the deferred init in the type constructor. Calling this after
     * the tree is built does not change the layout.
     */
    public void setTitleWeight(int mainTitleWeight, int subTitleWeight) {
        mMainTitleWeight = mainTitleWeight;
        mSubTitleWeight = subTitleWeight;
    }

    /**
     * Like the weights, the icon id is used only by the deferred init; later calls do not add or
     * change an icon view.
     */
    public void setIcon(int resid) {
        mIcon = resid;
    }

    /**
     * Before init only mChecked is stored. After init the RadioButton state and the title styling
     * are updated, and a checked button notifies a UiRadioGroup parent. Unchecking sends no
     * notification.
     */
    public void setChecked(boolean check) {

        if (mRadioButton != null) {
            mRadioButton.setChecked(check);
            mChecked = check;

            // チェック状態に応じて表示を切り替え
            switch (mType){
                // Checked titles are bold when enabled and normal weight when disabled, with black
                // as the disabled colour. Unchecked titles are bold with light grey as the
                // disabled colour. The title's own current enabled state is then passed back to it
                // after the colours change.
                default:
                    if (check) {
                        mMainTitleView.setDisabledColor(Color.BLACK);
                        if (mEnabled) {
                            // 太文字に設定
                            mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                        } else {
                            mMainTitleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        }
                    } else {
                        // 選択されていないタイトルの無効時の色を設定
                        mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);	// 細文字の設定をクリアする.
                        mMainTitleView.setDisabledColor(Color.LTGRAY);
                    }
                    mMainTitleView.setEnabled(mMainTitleView.isEnabled());
                    break;

                // The pink types only swap the enabled colour: black when checked, pink when
                // unchecked.
                case UiRadioButton.TYPE_ROUND_LEFT_PINK:
                case UiRadioButton.TYPE_ROUND_CENTER_PINK:
                case UiRadioButton.TYPE_ROUND_RIGHT_PINK:
                    int textColor = Color.BLACK;
                    if (!check) {
                        Resources res = getResources();
                        textColor = res.getColor(R.color.button_header_pink);
                    }
                    mMainTitleView.setEnabledColor(textColor);
                    mMainTitleView.setEnabled(mMainTitleView.isEnabled());
                    break;
            }

            // getParent() is non-null whenever the instanceof test passes, so the null branch
            // below is never taken.
            if (check && (getParent() instanceof UiRadioGroup)) {
                // 親のレイアウトに通知
                UiRadioGroup parent = (UiRadioGroup)(getParent());
                if (parent != null) {
                    parent.check(getId());
                } else {
                    // 何もしない
                }
            }
        } else {
            mChecked = check;
        }
    }

    /**
     * After init this reads the inner RadioButton, which setEnabled(false) forces to false. For
     * example, a checked button that is then disabled reports false, and reports true again once
     * re-enabled, because mChecked was kept.
     */
    public boolean isChecked() {
        return mRadioButton != null ? mRadioButton.isChecked() : mChecked;
    }

    /**
     * Disabling clears the RadioButton's checked state but not mChecked, and enabling restores it
     * from mChecked. The title styling follows the resulting RadioButton state, using the same
     * rules as setChecked's default case.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mRadioButton != null) {
            mRadioButton.setEnabled(enabled);
            mRadioButton.setChecked( enabled ? mChecked : false);
        }

        // The title view is created after the RadioButton in init, so when it is non-null the
        // RadioButton is also non-null.
        if (mMainTitleView != null) {
            if ( mRadioButton.isChecked() ) {
                mMainTitleView.setDisabledColor(Color.BLACK);
                if (enabled) {
                    mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                } else {
                    mMainTitleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                }
            } else {
                // 選択されていないタイトルの無効時の色を設定
                mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);	// 細文字の設定をクリアする.
                mMainTitleView.setDisabledColor(Color.LTGRAY);
            }
            mMainTitleView.setEnabled(enabled);
        }
        if (mSubTitleView != null) {
            mSubTitleView.setEnabled(enabled);
        }
        // Stored last so that setChecked and the pre-init isEnabled see the value just applied.
        mEnabled = enabled;
    }

    /**
     * Before init the stored flag is returned; afterwards the inner RadioButton's flag is.
     */
    @Override
    public boolean isEnabled() {
        return mRadioButton != null ? mRadioButton.isEnabled() : mEnabled;
    }

    /**
     * Returns the last value given to setMainTitle, or the one passed in at construction, which
     * may be null.
     */
    public CharSequence getMainTitle() {
        return mMainTitle;
    }

    /**
     * Like the other title setters, this stores the value even before the tree exists, and init or
     * restore shows it later.
     */
    public void setDummyTitle(CharSequence dummyTitle) {
        if (mDummyTitleView != null) {
            mDummyTitleView.setText(dummyTitle);
        }
        mDummyTitle = dummyTitle;
    }

    public CharSequence getDummyTitle() {
        return mDummyTitle;
    }

    /**
     * Returns 0 before init and also before the first measure pass, since measured width is only
     * set during layout.
     */
    public int getRadioButtonWidth() {
        return mRadioButton != null ? mRadioButton.getMeasuredWidth() : 0;
    }
}
