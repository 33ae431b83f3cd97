package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;

/**
 * General-purpose custom button
 * <p>
 * Arranges a main label and a sub label (or an ink color view / an image)
 * in a horizontal row. The size of each button type is prepared in advance.
 * </p>
 * <p>
 *  To allocate a button programatically, you set parameters in constructor and setters.<br>
 *  To allocate a button using xml, you set the attributes of the UiButton styleable.<br>
 * </p>
 */
public class UiButton extends RelativeLayout {
	/**
	 * normal type
	 */
	public static final int		TYPE_NORMAL			= 0;
	/**
	 * "with submenu" type
	 * 
	 */
	public static final int		TYPE_WITHSUBMENU	= 1;
	/**
	 * "with checkbox" type
	 * 
	 */
	public static final int		TYPE_WITHCHECKBOX	= 2;
	/**
	 * "sub" type
	 * 
	 */
	public static final int		TYPE_SUB			= 3;
	/**
	 * super small button
	 * 
	 */
	public static final int		TYPE_MINI			= 4;

	/**
	 * blue
	 *
	 */
	public static final int		TYPE_BLUE			= 5;

	/**
	 * purple
	 *
	 */
	public static final int		TYPE_PURPLE			= 6;

	/**
	 * in-apppurchase type
	 *
	 */
	public static final int		TYPE_INAPPPURCHASE	= 7;
	/**
	 * normal type (blue)
	 *
	 */
	public static final int		TYPE_NORMAL_BLUE	= 8;
	/**
	 * normal sub type (pink)
	 *
	 */
	public static final int		TYPE_SUB_PINK		= 9;
	/**
	 * normal type (red)
	 *
	 */
	public static final int		TYPE_NORMAL_RED		= 10;

	/**
	 * "accordion" type
	 * 
	 */
	public static final int		TYPE_ACCORDION		= 11;
	
	/**
	 * "accordion ink color" type
	 * 
	 */
	public static final int		TYPE_ACCORDION_INKCOLOR = 12;

	/**
	 *  "with submenu" top
	 *
	 */
	public static final int		TYPE_WITHSUB_TOP	= 13;
	/**
	 *  "with submenu" mid
	 *
	 */
	public static final int		TYPE_WITHSUB_MID	= 14;
	/**
	 *  "with submenu" bottom
	 *
	 */
	public static final int		TYPE_WITHSUB_BOTTOM	= 15;

	/**
	 * "accordion image" type
	 *
	 */
	public static final int		TYPE_ACCORDION_IMAGE= 16;

	/**
	 * "menu" type
	 *
	 */
	public static final int		TYPE_MENU			= 17;

	/**
	 * left label alignmental
	 * 
	 */
	public static final int		MAINTITLEGRAVITY_LEFT = 0;
	/**
	 * right label alignmental
	 * 
	 */
	public static final int		MAINTITLEGRAVITY_RIGHT = 1;
	/**
	 * center label alignmental
	 * 
	 */
	public static final int		MAINTITLEGRAVITY_CENTER_HORIZONTAL = 2;

	/** A tap listener of this button; setOnClickListener takes it as any View.OnClickListener. */
	public interface OnClickedListener extends View.OnClickListener {
	}

	private View.OnClickListener mListener	= null;
	private View.OnLongClickListener mLongListener = null;
	private View.OnTouchListener mTouchListener = null;

	private LinearLayout		mButtonBase		= null;
	private UiTextView			mMainTitleView	= null;
	private UiTextView			mSubTitleView	= null;
	private UiInkColorView		mInkColorView	= null;
	private ImageView			mImageView		= null;
	private Bitmap				mImageBitmap	= null;

	private boolean				mEnabled		= true;
	private boolean				mSelected		= false;
	private boolean				mUnknown		= false;

	private int					mType			= TYPE_NORMAL;

	// temporary variables to restore layout parameters on re-attaching to layout
	private CharSequence 		mMainTitle		= null;
	private CharSequence 		mSubTitle		= null;
	private int 				mMainTitleWeight = 2;
	private int 				mSubTitleWeight = 1;
	private int 				mButtonPaddingRight = 0;
	private int 				mMinWidth		= 0;
	private int 				mMainTitleGravity = MAINTITLEGRAVITY_LEFT;
	private int 				mTitlePaddingLeft	= -1;
	private int 				mTitlePaddingRight	= -1;
	private boolean 			mForceResizable	= false;

	private float 				mDefSize 	;
	private int					mRoundRadius = 5;

	/**
	 * Constructor <br>
	 * This constructor is called when create a button programatically. <br>
	 * @param type type of button that you want to create
	 * @param context instance of context
	 */
	public UiButton (int type, Context context) {
		super(context);
		mType = type;
		this.addOnAttachStateChangeListener(
				new OnAttachStateChangeListener() {
					@Override
					public void onViewDetachedFromWindow(View v) {
						// do nothing
					}

					// The programmatic constructor builds no child views; the layout is built
					// here, from the values gathered by the setters, once the view is attached.
					// Setters called before attaching are therefore picked up, while later calls
					// to setTitleWeight, setMinWidth, setButtonPaddingRight, setMainTitleGravity,
					// setTitlePadding or setForceResize change only the stored values.
					@Override
					public void onViewAttachedToWindow(View v) {
						// If width/height is 0, replace it with MATCH_PARENT/WRAP_CONTENT
						ViewGroup.LayoutParams lp = UiButton.this.getLayoutParams();
						// The layout params must already be set by the parent when the view is
						// attached; a width of 0 becomes MATCH_PARENT and a height of 0 becomes
						// WRAP_CONTENT, the same rule the XML constructor applies.
						int width =  lp.width;
						int height =  lp.height;
						if (width == 0)
							width = ViewGroup.LayoutParams.MATCH_PARENT;
						if (height == 0)
							height = ViewGroup.LayoutParams.WRAP_CONTENT;

						// This runs on every attach, and each run removes the previous base view and adds a
						// newly created one in its place. The enabled and selected state is carried over by
						// reading the current getters before the new base replaces the field.
						if (UiButton.this.mButtonBase != null)
							UiButton.this.removeView(UiButton.this.mButtonBase);
						UiButton.this.init(UiButton.this.getContext(), UiButton.this.mMainTitle, UiButton.this.mSubTitle,
								UiButton.this.mMainTitleWeight, UiButton.this.mSubTitleWeight,
								width,  height,
								UiButton.this.mMinWidth, UiButton.this.mButtonPaddingRight, UiButton.this.mMainTitleGravity,
								UiButton.this.mTitlePaddingLeft, UiButton.this.mTitlePaddingRight, UiButton.this.mForceResizable,
								UiButton.this.isEnabled(), UiButton.this.isSelected());
					}
				});
	}
	/**
	 * Constructor <br>
	 * This constructor is called when create a button using xml <br>
	 * @param context instance of context
	 * @param attrs instance of attribute set
	 */
	public UiButton (Context context, AttributeSet attrs) {
		super(context, attrs);

		// get attribute values
		TypedArray attrsarray = context.obtainStyledAttributes(attrs, R.styleable.UiButton);
		CharSequence mainTitle;
		CharSequence subTitle;
		int mainTitleWeight;
		int subTitleWeight;
		int width;
		int height;
		int minWidth;
		boolean isEnabled;
		boolean isSelected;
		int buttonPaddingRight;
		int titleGravity;
		int titlePaddingLeft;
		int titlePaddingRight;
		boolean forceResizable;
		try {
			mType = attrsarray.getInteger(R.styleable.UiButton_button_type, TYPE_NORMAL);

			mainTitle = attrsarray.getText(R.styleable.UiButton_maintitle);
			mainTitleWeight = attrsarray.getInteger(R.styleable.UiButton_maintitle_weight, 2);
			subTitle = attrsarray.getText(R.styleable.UiButton_subtitle);
			subTitleWeight = attrsarray.getInteger(R.styleable.UiButton_subtitle_weight, 1);

			width = attrsarray.getLayoutDimension(R.styleable.UiButton_android_layout_width, LayoutParams.WRAP_CONTENT);
			if (width == 0)
				width = ViewGroup.LayoutParams.MATCH_PARENT;
			height = attrsarray.getLayoutDimension(R.styleable.UiButton_android_layout_height,
					LayoutParams.WRAP_CONTENT);
			if (height == 0)
				height = ViewGroup.LayoutParams.WRAP_CONTENT;
			minWidth = attrsarray.getLayoutDimension(R.styleable.UiButton_android_minWidth, 0);

			isEnabled = attrsarray.getBoolean(R.styleable.UiButton_android_enabled, true);
			isSelected = attrsarray.getBoolean(R.styleable.UiButton_selected, false);
			buttonPaddingRight = attrsarray.getLayoutDimension(R.styleable.UiButton_button_padding_right, 0);
			// The gravity is read as a layout dimension, so the attribute has to hold a plain
			// integer 0, 1 or 2 matching the MAINTITLEGRAVITY constants; any other value falls
			// back to left alignment in init.
			titleGravity = attrsarray.getLayoutDimension(R.styleable.UiButton_maintitle_gravity, MAINTITLEGRAVITY_LEFT);
			// A value of -1 means "not set" and leaves the padding chosen for the button type in
			// place; any value of 0 or more overrides it.
			titlePaddingLeft = attrsarray.getLayoutDimension(R.styleable.UiButton_title_padding_left, -1);
			titlePaddingRight = attrsarray.getLayoutDimension(R.styleable.UiButton_title_padding_right, -1);
			forceResizable = attrsarray.getBoolean(R.styleable.UiButton_force_resizable, false);
		} finally {
			// release resource
			attrsarray.recycle();
		}

		init(context, mainTitle, subTitle, mainTitleWeight, subTitleWeight, width, height, minWidth, buttonPaddingRight, titleGravity,
				titlePaddingLeft, titlePaddingRight, forceResizable, isEnabled, isSelected);
	}

	/**
	 * Constructor <br>
	 * This constructor is called when create a button programatically. <br>
	 * @param context instance of context
	 */
	public UiButton (Context context) {
		this(context, null);
	}


	/**
	 * Builds the whole child hierarchy: a horizontal base holding the main label, then either an
	 * ink color view, an image view or a sub label, then an invisible spacer when a right padding
	 * is asked for. The view fields are only non-null after this has run, which the getters and
	 * setters rely on.
	 */
	private void init(Context context, CharSequence mainTitle, CharSequence subTitle, int mainTitleWeight, int subTitleWeight,
			int width, int height, int minWidth, int buttonPaddingRight, int titleGravity, int titlePaddingLeft, int titlePaddingRight,
			boolean forceResizable, boolean isEnabled, boolean isSelected) {
		// create layout of button
		Resources	r			= this.getResources();
		int buttonHeight ;
		switch (mType){
		case TYPE_MINI:
			//miniType
			buttonHeight = r.getDimensionPixelSize(R.dimen.buttonMiniHeight);
			break;
		case TYPE_BLUE:
		case TYPE_PURPLE:
		case TYPE_INAPPPURCHASE:
			//blue. purple, inapp
			buttonHeight = r.getDimensionPixelSize(R.dimen.buttonColorHeight);
			break;
		case TYPE_NORMAL_BLUE:
		case TYPE_NORMAL_RED:
			buttonHeight = r.getDimensionPixelSize(R.dimen.buttonNormalHeight);
			break;
		case TYPE_SUB_PINK:
			buttonHeight = r.getDimensionPixelSize(R.dimen.buttonNormalHeight);
			break;
		default:
			buttonHeight = r.getDimensionPixelSize(R.dimen.buttonNormalHeight);
			break;
		}
		// A min width of 0 means "use the type default", and only the normal and sub families have
		// one; for other types 0 stays, so the base has no minimum width.
		switch (mType){
		case TYPE_NORMAL:
		case TYPE_NORMAL_BLUE:
		case TYPE_NORMAL_RED:
			if (minWidth == 0)
				minWidth = r.getDimensionPixelSize(R.dimen.buttonNormalMinWidth);
			break;
		case TYPE_SUB:
		case TYPE_SUB_PINK:
			if (minWidth == 0)
				minWidth = r.getDimensionPixelSize(R.dimen.buttonSubMinWidth);
			break;
		default:
			break;
		}

		mButtonBase = new LinearLayout(context);
		mButtonBase.setClickable(true);
		LayoutParams paramsBase = new LayoutParams(width, height);
		paramsBase.addRule(RelativeLayout.CENTER_VERTICAL);
		mButtonBase.setId(R.id.control_button_base);
		mButtonBase.setOrientation(LinearLayout.HORIZONTAL);
		mButtonBase.setMinimumWidth(minWidth);
		mButtonBase.setBackgroundResource(R.drawable.control_button_normal);

		mMainTitleView = new UiTextView(context);
		mMainTitleView.setDuplicateParentStateEnabled(true);

		// The default text size is read before any styling, so it reflects the plain UiTextView
		// size.
		mDefSize = mMainTitleView.getTextSize();

		mMainTitleView.setId(R.id.control_button_maintitle);
		mMainTitleView.setEnabledColor( ColorUtils.textStandard() );
		mMainTitleView.setEllipsize( TextUtils.TruncateAt.END );

		switch (mType){
		case TYPE_SUB:
		case TYPE_MINI:
		case TYPE_BLUE:
		case TYPE_PURPLE:
		case TYPE_INAPPPURCHASE:
			mMainTitleView.setGravity(Gravity.CENTER);
			// These centered types show only the main label, so any sub title is dropped here and
			// the sub label is hidden further down.
			subTitle = null;
			break;
		default:
			switch (titleGravity){
			case MAINTITLEGRAVITY_RIGHT:
				mMainTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				break;
			case MAINTITLEGRAVITY_CENTER_HORIZONTAL:
				mMainTitleView.setGravity(Gravity.CENTER);
				break;
			case MAINTITLEGRAVITY_LEFT:
			default:
				mMainTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
				break;
			}
			break;
		}
		mMainTitleView.setSingleLine(true );
		mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		
		mMainTitleView.setBackgroundResource(0);

		LinearLayout.LayoutParams	paramsMainTitle;
		// With a right padding the labels size to their content, followed by a fixed-width spacer;
		// without it both labels share the row by weight, using a width of 0 as LinearLayout
		// expects for weighted children. For example weights 2 and 1 give the main label two
		// thirds of the free width.
		if (buttonPaddingRight > 0) {
			paramsMainTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		} else {
			// set layout params of the main label.
			paramsMainTitle = new LinearLayout.LayoutParams(0, buttonHeight);
			if (subTitle != null) {
				// The gap before the sub label is only added when there is a sub title to
				// separate.
				paramsMainTitle.rightMargin = r.getDimensionPixelSize(R.dimen.controlSpace);
			}
			paramsMainTitle.weight = mainTitleWeight;
		}
		paramsMainTitle.gravity = Gravity.CENTER_VERTICAL;
		// Labels may shrink their text whenever the button has a width fixed by its parent, or
		// when forced; a WRAP_CONTENT button grows to fit its text instead.
		mMainTitleView.setResizable(forceResizable | (width != LayoutParams.WRAP_CONTENT));
		mButtonBase.addView(mMainTitleView, paramsMainTitle);

		if (mType == TYPE_ACCORDION_INKCOLOR) {
			// ink color view
			mInkColorView = new UiInkColorView(context);
			mInkColorView.setId(R.id.control_button_inkcolor);
			
			// The color square is 8 pixels smaller than the row height, so with a 48 pixel row it
			// is 40 by 40.
			int colorHeight = buttonHeight - 8;
			LinearLayout.LayoutParams paramsInkColor = new LinearLayout.LayoutParams(colorHeight, colorHeight);
			paramsInkColor.gravity = Gravity.CENTER_VERTICAL;
			mButtonBase.addView(mInkColorView, paramsInkColor);
		} else	if (mType == TYPE_ACCORDION_IMAGE) {
			//image view
			mImageView = new ImageView(context);
			mImageView.setId(R.id.control_button_image);
			
			int imageWidth = r.getDimensionPixelSize(R.dimen.buttonImageWidth);
			int imageHeight = r.getDimensionPixelSize(R.dimen.buttonImageHeight);
			LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			paramsImage.gravity = Gravity.CENTER_VERTICAL;
			mButtonBase.addView(mImageView, paramsImage);
		} else {
			// set info of the sub label		
			mSubTitleView = new UiTextView(context);
			mSubTitleView.setId(R.id.control_button_subtitle);
			mSubTitleView.setEnabledColor( ColorUtils.textStandard() );
			mSubTitleView.setEllipsize( TextUtils.TruncateAt.END );
			mSubTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL );
			mSubTitleView.setSingleLine(true );
			mSubTitleView.setBackgroundResource(0);

			LinearLayout.LayoutParams	paramsSubTitle;
			if (buttonPaddingRight > 0) {
				paramsSubTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
			} else {
				// set layout params of the sub label
				paramsSubTitle = new LinearLayout.LayoutParams(0, buttonHeight);
				paramsSubTitle.weight = subTitleWeight;
			}
			paramsSubTitle.gravity = Gravity.CENTER_VERTICAL;
			mSubTitleView.setResizable(forceResizable | (width != LayoutParams.WRAP_CONTENT));
			mButtonBase.addView(mSubTitleView, paramsSubTitle);
		}
		if (buttonPaddingRight > 0) {
			// insert invisible view for replacing padding right
			ImageView dummyView = new ImageView(context);
			dummyView.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams	paramsDummyView = new LinearLayout.LayoutParams(buttonPaddingRight, buttonHeight);
			mButtonBase.addView(dummyView, paramsDummyView);
		}
		
		// The base is added only after all children are in place, and the type-specific background
		// set below replaces the default one set above.
		this.addView(mButtonBase, paramsBase);

		// settings for each button type
		int paddingLeft = r.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		int paddingTop = 0;
		int paddingRight = r.getDimensionPixelSize(R.dimen.mainTitleMarginRight);
		int paddingBottom = 0;
		switch (mType){
		case TYPE_NORMAL:
			// nothing to do
			break;
		case TYPE_WITHSUBMENU:
			paddingRight = r.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsubmenu);
			break;
		case TYPE_WITHCHECKBOX:
			paddingLeft = r.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
			mButtonBase.setBackgroundResource(R.drawable.control_button_withcheckbox);
			break;
		case TYPE_WITHSUB_TOP:
			paddingRight = r.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsub_top);
			break;
		case TYPE_WITHSUB_MID:
			paddingRight = r.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsub_mid);
			break;
		case TYPE_WITHSUB_BOTTOM:
			paddingRight = r.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsub_bottom);
			break;
		case TYPE_MENU:
			paddingRight = r.getDimensionPixelSize(R.dimen.mainTitleMarginRightMenu);
			mButtonBase.setBackgroundResource(R.drawable.control_button_menu);
			break;
		case TYPE_SUB:
			paddingLeft = r.getDimensionPixelSize(R.dimen.buttonSubTitleMargin);
			paddingRight = r.getDimensionPixelSize(R.dimen.buttonSubTitleMargin);
			mButtonBase.setBackgroundResource(R.drawable.control_button_sub);
			break;
		case TYPE_SUB_PINK:
			paddingLeft = r.getDimensionPixelSize(R.dimen.buttonSubTitleMargin);
			paddingRight = r.getDimensionPixelSize(R.dimen.buttonSubTitleMargin);
			mButtonBase.setBackgroundResource(R.drawable.control_button_sub_pink);
			break;
		case TYPE_MINI:
			paddingLeft = r.getDimensionPixelSize(R.dimen.buttonMiniTitleMargin);
			paddingRight = r.getDimensionPixelSize(R.dimen.buttonMiniTitleMargin);
			break;
		case TYPE_BLUE:
			mButtonBase.setBackgroundResource(R.drawable.control_button_header_blue);
			mMainTitleView.setEnabledColor(r.getColor(R.color.button_header_blue));
			break;
			case TYPE_PURPLE:
				mMainTitleView.setEnabledColor(r.getColor(R.color.button_header_purple));
				mButtonBase.setBackgroundResource(R.drawable.control_button_normal_purple);
				break;
			case TYPE_INAPPPURCHASE:
			{
				mMainTitleView.setTextColorStateList(R.drawable.control_button_textcolor_blue);
				mButtonBase.setBackgroundResource(R.drawable.control_button_normal_blue);

			}
			break;
			case TYPE_NORMAL_BLUE:
			{
				mMainTitleView.setTextColorStateList(R.drawable.control_button_textcolor_blue);
				mButtonBase.setBackgroundResource(R.drawable.control_button_normal_blue);

			}
			break;
			case TYPE_NORMAL_RED:
			{
				mMainTitleView.setEnabledColor(r.getColor(R.color.button_normal_red));
				mButtonBase.setBackgroundResource(R.drawable.control_button_normal_red);
			}
			break;
			case TYPE_ACCORDION:
			case TYPE_ACCORDION_INKCOLOR:
			case TYPE_ACCORDION_IMAGE:
			{
				paddingLeft = r.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithAccordion);
				mButtonBase.setBackgroundResource(R.drawable.control_button_accordion);
			}
			break;
		default:
			break;
		}
		
		// check user settings
		if (0 <= titlePaddingLeft) paddingLeft = titlePaddingLeft;
		if (0 <= titlePaddingRight) paddingRight = titlePaddingRight;
		mButtonBase.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// set main title
		setMainTitle(mainTitle);

		// set sub title
		if (subTitle != null) {
			setSubTitle(subTitle);
		} else if (mSubTitleView != null) {
			mSubTitleView.setVisibility( android.view.View.GONE );
		}

		// enable/selected
		setEnabled(isEnabled);
		setSelected(isSelected);

		mButtonBase.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only the checkbox type toggles its selection on click. From the unknown
					// (minus) state a click always leads to selected and restores the checkbox
					// background; otherwise it flips. The toggle happens before the listener runs,
					// so the listener sees the new state.
					switch (mType){
					case TYPE_WITHCHECKBOX:
						if (mUnknown) {
							mButtonBase.setBackgroundResource(R.drawable.control_button_withcheckbox);
							mUnknown = false;
							mButtonBase.setSelected(true);
						} else {
							mButtonBase.setSelected( ! mButtonBase.isSelected());
						}
						break;
					default:
						//selected is intact
						break;
					}

					if (mListener != null) {
						mListener.onClick(UiButton.this);
					}
				}
			}
			);

		mButtonBase.setOnLongClickListener( new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				if ( mLongListener != null )
						mLongListener.onLongClick(UiButton.this);
				
				// Returning false leaves the long click unconsumed, so the base may also fire its
				// click afterwards.
				return false;
			}
		});

		mButtonBase.setOnTouchListener( new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if ( mTouchListener != null )
					mTouchListener.onTouch(UiButton.this, event);
				
				// Returning false lets the base keep handling the touch, so pressed state and
				// clicks still work after the listener is called.
				return false;
			}
		});

	}

	/**
	 * @hide
	 */
	public void setOnClickListener (final View.OnClickListener l) {
		// Clicks arrive through the base, which calls this listener with this button as the view;
		// the superclass listener is not set.
		mListener = l;
	}

	/**
	 * @hide
	 */
	public void setOnLongClickListener (final View.OnLongClickListener l) {
		super.setOnLongClickListener(l);
		mLongListener = l;
	}

	/**
	 * @hide
	 */
	public void setOnTouchListener(final View.OnTouchListener l) {
		super.setOnTouchListener(l);
		mTouchListener = l;
	}

	/**
	 * sets the string of the main label.
	 * @param title an instance of char sequence which is set to the main label.
	 * @return nothing
	 */
	public void setMainTitle(CharSequence title) {
		// A null title leaves the current text on screen but is still stored, so a later rebuild
		// on attach shows no main title.
		if (mMainTitleView != null && title != null) {
			mMainTitleView.setText( title );
		}
		mMainTitle = title;
	}

	/**
	 * sets the string of the sub label.
	 * @param title an instance of char sequence which is set to the sub label.
	 * @return nothing
	 */
	public void setSubTitle(CharSequence title) {
		// A null title hides the sub label instead of clearing its text.
		if ( mSubTitleView != null ) {
			if ( title != null ) {
				mSubTitleView.setText(title);
				mSubTitleView.setVisibility( android.view.View.VISIBLE );
			} else {
				mSubTitleView.setVisibility( android.view.View.GONE );
			}
		}
		mSubTitle = title;
	}
	
	/**
	 * sets the width ratio of the main label and the sub label.
	 * @param mainTitleWeight width ratio of the main label
	 * @param subTitleWeight width ratio of the sub label
	 * @return nothing
	 */
	public void setTitleWeight(int mainTitleWeight, int subTitleWeight) {
		this.mMainTitleWeight = mainTitleWeight;
		this.mSubTitleWeight = subTitleWeight;
	}

	/**
	 * sets the minimam width of a button.
	 * @param minWidth minimam width
	 * @return nothing
	 */
	public void setMinWidth(int minWidth) {
		mMinWidth = minWidth;
	}

	/**
	 * sets the padding width to right side of a button.
	 * @param paddingRight padding width of right side
	 * @return nothing
	 */
	public void setButtonPaddingRight(int paddingRight) {
		mButtonPaddingRight = paddingRight;
	}

	/**
	 * sets the layout of the main label.
	 * @param gravity can be set the value which is described below<br>
	 * <ul>
	 * <li>MAINTITLEGRAVITY_LEFT : LEFT alignment</li>
	 * <li>MAINTITLEGRAVITY_RIGHT : RIGHT alignment</li>
	 * <li>MAINTITLEGRAVITY_CENTER_HORIZONTAL : CENTER_HORIZONTAL alignment	</li>
	 * </ul>
	 * @return nothing
	 */
	public void setMainTitleGravity(int gravity) {
		mMainTitleGravity = gravity;
	}
	/**
	 * sets the title padding of a button.
	 * @param paddingLeft width of padding to left side of the main label
	 * @param paddingRight width of padding to right side of the main label
	 * @return nothing
	 */
	public void setTitlePadding(int paddingLeft, int paddingRight) {
		mTitlePaddingLeft = paddingLeft;
		mTitlePaddingRight = paddingRight;
	}

	/**
	 * sets forced resizable flag.
	 * @param forceResize forced resizable flag
	 * @return nothing
	 * @see UiTextView#setResizable(boolean)
	 */
	public void setForceResize(boolean forceResize) {
		mForceResizable = forceResize;
	}
	
	/**
	 * sets inkcolor(when type is TYPE_ACCORDION_INKCOLOR)
	 * color1 primary color
	 * color2 secondary color
	 */
	public void setInkColor(int color1, int color2) {
		if (mInkColorView != null)
			mInkColorView.setInkColor(color1, color2);
	}

	public void setInkColor(int color1) {
		if (mInkColorView != null)
			mInkColorView.setInkColor(color1);
	}
	
	/**
	 * set image
	 */
	public void setImage(Bitmap bmp){
		// Has no effect unless the type is TYPE_ACCORDION_IMAGE. The button takes ownership of the
		// bitmap and recycles the previous one, so callers must not reuse a bitmap once it has
		// been replaced. Passing the same bitmap twice recycles the one being shown.
		if (mImageView == null) return;
		mImageView.setImageBitmap(bmp);
		if (mImageBitmap != null) mImageBitmap.recycle();
		mImageBitmap = bmp;
	}
	
	/**
	 * set mode of checkbox type.
	 * @return nothing
	 */
	public void setCheckBoxUnknown() {
		// The unknown state only shows a minus background; it is cleared by the next click and
		// does not change isSelected.
		if (mButtonBase != null) {
			mUnknown = true;
			mButtonBase.setBackgroundResource(R.drawable.button_withcheckbox_minus);
		}
	}
	
	@Override
	public void setSelected(boolean select) {
		if (mButtonBase != null)
			mButtonBase.setSelected(select);
		mSelected = select;
	}
	@Override
	public boolean isSelected() {
		// Before the base exists the stored flag is returned; afterwards the base is the single
		// source of truth.
		return (mButtonBase != null) ? mButtonBase.isSelected() : mSelected;
	}
	@Override
	public void setEnabled(boolean enabled) {
		if (mButtonBase != null)
			mButtonBase.setEnabled(enabled);

		if (mMainTitleView != null)
			mMainTitleView.setEnabled(enabled);
		if (mSubTitleView != null)
			mSubTitleView.setEnabled(enabled);
		mEnabled = enabled;
	}
	@Override
	public boolean isEnabled() {
		return (mButtonBase != null) ? mButtonBase.isEnabled() : mEnabled;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		super.onSaveInstanceState();
        // The saved state holds only the selected flag of the inner base and the enabled flag;
        // titles, type and layout are not saved. The superclass state is built but discarded, so
        // it is never restored.
        return new UiButtonParcelable(mButtonBase.isSelected(), this.isEnabled());
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
        // Passing null instead of the incoming state matches the save side, which never returns
        // the superclass state; handing over this parcel would not be a superclass state.
        super.onRestoreInstanceState(null);

        if (state instanceof UiButtonParcelable) {
        	UiButtonParcelable parcel = (UiButtonParcelable)state;
        	this.setSelected(parcel.isSelected);
        	this.setEnabled(parcel.isEnabled);
        }
	}
	
	private class UiInkColorView extends View {
		Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		RectF mBorderRect = new RectF();
		RectF mColorRect = new RectF();
		
		int mColor1 = 0;
		int mColor2 = 0;
		boolean mValidColor1 = false;
		boolean mValidColor2 = false;
		
		public UiInkColorView(Context context) {
			super(context);
		}

		public void setInkColor(int color1, int color2) {
			setInkColor(color1, color2, true);
		}

		public void setInkColor(int color1) {
			setInkColor(color1, 0, false);
		}

		/**
		 * The second color only counts when valid2 is true; with one color the square is filled
		 * with that color alone.
		 */
		private void setInkColor(int color1, int color2, boolean valid2) {
			mColor1 = color1;
			mColor2 = color2;
			mValidColor1 = true;
			mValidColor2 = valid2;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {			
			// Nothing is drawn until a color has been set at least once.
			if (mValidColor1) {
				int[] gcolors = null;
				float[] gpos = null;
				if (mValidColor2) {
					gcolors = new int[] {0, 0, 0, 0};
					// The stops at 0.5 twice give a hard edge: the first color fills up to the
					// diagonal midpoint and the second fills the rest, with no blend.
					gpos = new float[] {0.f, 0.5f, 0.5f, 1.f};
				}

				// border
				mColor.setColor(0xFFC1C1C1);
				canvas.drawRoundRect(mBorderRect, mRoundRadius, mRoundRadius, mColor);

				// color
				if (! mValidColor2) {
					mColor.setColor(mColor1);
					canvas.drawRoundRect(mColorRect, mRoundRadius, mRoundRadius, mColor);
				} else {
					// gradient color
					gcolors[0] = gcolors[1] = mColor1;
					gcolors[2] = gcolors[3] = mColor2;
					LinearGradient g = new LinearGradient(mColorRect.left, mColorRect.top,
							mColorRect.right, mColorRect.bottom,
							gcolors, gpos, Shader.TileMode.REPEAT);
					mColor.setShader(g);
					canvas.drawRoundRect(mColorRect, mRoundRadius, mRoundRadius, mColor);
					// The shader is removed so the next border draw uses a plain color again.
					mColor.setShader(null);
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			// update rectangle position
			int border = 0;
			mBorderRect = new RectF(border, border, w, h);
			// The color rectangle is inset by one pixel on each side, leaving a one pixel border
			// ring visible around it.
			mColorRect = new RectF(border + 1, border + 1, w - 1, h - 1);
		}
	}
	
	static class UiButtonParcelable implements Parcelable {

        public boolean isSelected;
        public boolean isEnabled;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes both flags as 0 or 1 in a single int array; createFromParcel must read
            // exactly two entries in the same order.
            int[] val = {(isSelected) ? 1:0, (isEnabled)?1:0};
        	parcel.writeIntArray(val);
        }
        
        public static final Parcelable.Creator<UiButtonParcelable> CREATOR = new Parcelable.Creator<UiButtonParcelable>() {
            public UiButtonParcelable createFromParcel(Parcel parcel) {
                return new UiButtonParcelable(parcel);
            }

            public UiButtonParcelable[] newArray(int size) {
                return new UiButtonParcelable[size];
            }
        };

        private UiButtonParcelable(Parcel parcel) {
        	int[] val = new int[2];
            parcel.readIntArray(val);
            isSelected = val[0] != 0;
            isEnabled = val[1] != 0;
        }

        UiButtonParcelable(boolean isSelected, boolean isEnabled) {
            this.isSelected = isSelected;
            this.isEnabled = isEnabled;
        }
	}
}
