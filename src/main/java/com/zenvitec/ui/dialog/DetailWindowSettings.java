package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

/**
 * Settings dialog for the detail window; callers set the values before showing it and read them
 * back through the getters, since every control writes straight into these fields.
 */
public class DetailWindowSettings extends UiDialog implements View.OnClickListener {

// ============================== Constants in Public Scope ============================================
	public static final float AUTOSCROLL_AREAWIDTH_NORMAL	= 132f;

	/**
	 * Area width constants are in the same units as the stored mAutoScrollAreaWidth; the radio
	 * buttons map to them by midpoints, so keep SMALL < NORMAL < WIDE.
	 */
	public static final float AUTOSCROLL_AREAWIDTH_WIDE		= 176f;

	public static final float AUTOSCROLL_AREAWIDTH_SMALL	= 88f;
// ============================== End of Constants in Public Scope =====================================




// ============================== Constants in Private Scope ===========================================
	/** Format of line feed width */
	private static final String		LINEFEED_WIDTH_FORMAT		= "%.1f";
	/** Maximum value of AutoScrollInterval */
	private static final float		MAX_AUTOSCROLL_INTERVAL		= 1.0f;
	/** Minimum value of AutoScrollInterval */
	private static final float		MIN_AUTOSCROLL_INTERVAL		= 0.0f;
	/** Maximum value of LineFeedWidth */
	private static final float		MAX_LINEFEED_WIDTH			= 3.0f;
	/** Minimum value of LineFeedWidth */
	private static final float		MIN_LINEFEED_WIDTH			= 0.1f;
	/** Minimum value of FeedStepper */
	private static final int       	MIN_STEPPER_VALUE			= -4;
	/** Maximum value of FeedStepper */
	private static final int       	MAX_STEPPER_VALUE			= 4;

	/** AutoScroll options container */
	private static final int CONTENTS_AUTOSCROLL[] =
	{
		R.id.textview_dwindow_auto_scroll_interval,
		R.id.seekbar_dwindow_auto_scroll_interval,
		R.id.label_dwindow_auto_scroll_area_width,
		R.id.group_dwindow_auto_scroll_area_width,
		R.id.button_dwindow_auto_scroll_area_width_normal,
		R.id.button_dwindow_auto_scroll_area_width_small,
	};

	/** LineFeedWidth options container */
	private static final int CONTENTS_LINE_FEED_WIDTH[] =
	{
		 R.id.seekbar_dwindow_line_feed_width,
		 R.id.textview_dwindow_line_feed_width,
		 R.id.textview_dwindow_line_feed_width_min,
		 R.id.textview_dwindow_line_feed_width_max,
	};

	/** FeedStepWidth options container */
	private static final int CONTENTS_FEED_STEP_WIDTH[] =
	{
		 R.id.textview_dwindow_feed_step_width,
		 R.id.button_feedStepMinus,
		 R.id.button_feedStepPlus,
	};
// ============================== End of Constants in Private Scope ====================================




// ============================== Variables in Private Scope ===========================================
	/** Format of auto scroll interval time */
	private String	mAutoScrollIntervalFormat;

	/** Marginline display mode */
	private boolean mMarginLineVisible	= false;
	/** Autoscroll mode */
	private boolean mAutoScroll			= false;
	/** Autoscroll interval time */
	private float	mAutoScrollInterval	= MIN_AUTOSCROLL_INTERVAL;
	/** Autoscroll area width */
	private float	mAutoScrollAreaWidth		= AUTOSCROLL_AREAWIDTH_NORMAL;
	/** Width of Line feed */
	private float	mLineFeedWidth		= 1.0f;
	/** Width of feed step */
	private float	mFeedStepWidth = 1.0f;
	/** Flag for force of window step */
	private boolean mForceWindowStep = false;
	/** Flag for existence of Hline */
	private boolean mHasHLines = false;
	/** Storage for Stepper's value */
	private int mStepperVal = 0;

	private UiTextView mTextViewAutoScrollInterval;
	private UiTextView mTextLineFeedWidth;
	private UiTextView mTextFeedStepWidth;
	private UiButton mFeedButtonMinus;
	private UiButton mFeedButtonPlus;
// ============================== End of Variables in Private Scope ====================================




// ============================== Methods in Public Scope ==============================================
	/**
	 * Set the visibility of margin line
	 *
	 * @param	value (boolean)
	 */
	public void setMarginLineVisible(boolean value){
		mMarginLineVisible = value;
	}

	/**
	 * Get the visibility of margin line
	 *
	 * @return value (boolean)
	 */
	public boolean isMarginLineVisible(){
		return mMarginLineVisible;
	}

	/**
	 * Set the mode of AutoScroll
	 *
	 * @param	value (boolean)
	 */
	public void setAutoScroll(boolean value){
		mAutoScroll = value;
	}

	/**
	 * Get the mode of AutoScroll
	 *
	 * @return	value (boolean)
	 */
	public boolean isAutoScroll(){
		return mAutoScroll;
	}

	/**
	 * Set the interval time of AutoScroll in second
	 *
	 * @param	value (float)
	 */
	public void setAutoScrollInterval(float value){
		mAutoScrollInterval = value;
	}

	/**
	 * Get the interval time of AutoScroll in second
	 *
	 * @return	value (float)
	 */
	public float getAutoScrollInterval(){
		return mAutoScrollInterval;
	}

	/**
	 * Convert the interval time of AutoScroll to a seekbar progress (0.1 second per step)
	 *
	 * @return	value (int)
	 */
	private int progressFromAutoScrollInterval(float value){
		// Ten seekbar steps per second: 1.0 s gives progress 10, which is also the seekbar
		// maximum; Math.round absorbs float error such as 0.3f*10 = 2.9999.
		return Math.round((value - MIN_AUTOSCROLL_INTERVAL) *10);
	}
	/**
	 * Inverse of progressFromAutoScrollInterval: progress 5 gives 0.5 s.
	 */
	private float autoScrollIntervalFromProgress(int value){
		return (value * 0.1f) + MIN_AUTOSCROLL_INTERVAL;
	}

	/**
	 * Set the displayed width of AutoScroll
	 *
	 * @param	value (float)
	 */
	public void setAutoScrollAreaWidth(float value){
		mAutoScrollAreaWidth = value;
	}

	/**
	 * Get the displayed width of AutoScroll
	 *
	 * @return	value (float)
	 */
	public float getAutoScrollAreaWidth(){
		return mAutoScrollAreaWidth;
	}

	/**
	 * Get the radio button id matching the displayed width of AutoScroll
	 *
	 * @return	value (int)
	 */
	private int idFromAutoScrollAreaWidth(float value){
		// Anything above the NORMAL/WIDE midpoint (154 on tablets) selects the wide button, which
		// is also the default.
		int id = R.id.button_dwindow_auto_scroll_area_width_wide;
		if (CmUtils.isTabletSize()) {
			// The negated comparison sends NaN to the middle branch instead of the wide button.
			if (!(value > (AUTOSCROLL_AREAWIDTH_NORMAL + AUTOSCROLL_AREAWIDTH_WIDE)/2)) {
				id = (value > (AUTOSCROLL_AREAWIDTH_SMALL + AUTOSCROLL_AREAWIDTH_NORMAL)/2)
						? R.id.button_dwindow_auto_scroll_area_width_normal
						: R.id.button_dwindow_auto_scroll_area_width_small;
			}
		} else if (!(value > (AUTOSCROLL_AREAWIDTH_NORMAL + AUTOSCROLL_AREAWIDTH_SMALL)/2)) {
			// The normal button is hidden on phones; the wide button stands for the normal width
			id = R.id.button_dwindow_auto_scroll_area_width_small;
		}

		return id;
	}
	/**
	 * On phones the wide button means the normal width, matching the phone branch of
	 * idFromAutoScrollAreaWidth; an unknown id falls back to normal.
	 */
	private float autoScrollAreaWidthFromId(int id){
		switch (id) {
		case R.id.button_dwindow_auto_scroll_area_width_wide:
			return CmUtils.isTabletSize() ? AUTOSCROLL_AREAWIDTH_WIDE: AUTOSCROLL_AREAWIDTH_NORMAL;
		case R.id.button_dwindow_auto_scroll_area_width_normal:
			return AUTOSCROLL_AREAWIDTH_NORMAL;
		case R.id.button_dwindow_auto_scroll_area_width_small:
			return AUTOSCROLL_AREAWIDTH_SMALL;
		}
		return AUTOSCROLL_AREAWIDTH_NORMAL;
	}

	/**
	 * Get the feed type radio button id
	 *
	 * @param isDisplayStepper
	 * @return
	 */
	private int idFromForceWindowStep(boolean isDisplayStepper){
		// The stepper is shown only when the caller allows it and window stepping is not forced;
		// otherwise the slider is checked.
		return (isDisplayStepper && !mForceWindowStep)?
				R.id.button_dwindow_feed_type_stepper : R.id.button_dwindow_feed_type_slider;
	}

	/**
	 * Get the value of forceWindowStep from the feed type radio button id
	 *
	 * @param checkedId
	 * @return
	 */
	private static boolean forceWindowStepFromId(int checkedId){
		// Slider means forced window stepping; an unknown id gives false and trips the assert only
		// when assertions are enabled.
		boolean isForce;
		switch (checkedId) {
		case R.id.button_dwindow_feed_type_slider:
			isForce = true;
			break;

		case R.id.button_dwindow_feed_type_stepper:
			isForce = false;
			break;

		default:
			isForce = false;
			assert(false);
		}
		return isForce;
	}

	/**
	 * Set line feed width ratio
	 *
	 * @param	value (float)
	 */
	public void setLineFeedWidth(float value){
		mLineFeedWidth = value;
	}

	/**
	 * Get line feed width ratio
	 *
	 * @return	value (float)
	 */
	public float getLineFeedWidth(){
		return mLineFeedWidth;
	}

	/**
	 * Convert line feed width ratio to a seekbar progress (0.1 per step)
	 *
	 * @return	value (int)
	 */
	private int progressFromLineFeedWidth(float value){
		// Progress counts tenths above the 0.1 minimum: 3.0 gives 29, the seekbar maximum, and 1.0
		// gives 9.
		return Math.round((value - MIN_LINEFEED_WIDTH) * 10);
	}

	/**
	 * Progress 9 gives 0.9 + 0.1 = 1.0.
	 */
	private float lineFeedWidthFromProgress(int value){
		return value * 0.1f + MIN_LINEFEED_WIDTH;
	}

	/**
	 * Resister the feedStep
	 *
	 * @param feedStep
	 */
	public void setFeedStepWidth(float feedStep) {
		mFeedStepWidth = feedStep;
	}

	/**
	 * Get the feedStep
	 *
	 * @return
	 */
	public float getFeedStepWidth() {
		return mFeedStepWidth;
	}

	/**
	 * Resister the value of forceWindowStep
	 *
	 * @param forceWinStep
	 */
	public void setForceWindowStep(boolean forceWinStep){
		mForceWindowStep = forceWinStep;
	}

	/**
	 * Get the value of forceWindowStep
	 *
	 * @return
	 */
	public boolean getForceWindowStep() {
		return mForceWindowStep;
	}

	/**
	 * Resister the existence of HLines
	 *
	 * @param value
	 */
	public void setHasHLines(boolean value) {
		mHasHLines = value;
	}




// ============================== Life Cycle Methods ===================================================
	/*
	 * (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The layout and title ids must be set before super.onCreateDialog, which builds the
		// dialog from them.
		mViewId  = R.layout.dialog_dwindow_settings;
		mTitleId = R.string.DetailWindow_Settings;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// Setup margin line display on/off switch
		UiSwitch showMarginsSwitch = (UiSwitch)dlg.findViewById(R.id.switch_dwindow_show_margin);
		showMarginsSwitch.setChecked(mMarginLineVisible);
		showMarginsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mMarginLineVisible = isChecked;
			}
		});

		// Setup auto scroll setting
		UiSwitch autoScrollSwitch = (UiSwitch)dlg.findViewById(R.id.switch_dwindow_auto_scroll);
		autoScrollSwitch.setChecked(mAutoScroll);
		autoScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAutoScroll = isChecked;
				// getDialog() is used because the local dlg is not final at this point.
				updateAutoScrollOptionsGrayOut(getDialog());
			}
		});

		// Auto scroll interval seekbar setting
		SeekBar scrollIntervalSeek = (SeekBar)dlg.findViewById(R.id.seekbar_dwindow_auto_scroll_interval);
		scrollIntervalSeek.setMax(progressFromAutoScrollInterval(MAX_AUTOSCROLL_INTERVAL));
		// The maximum is set before the progress so the initial value is not clamped to the
		// default maximum.
		scrollIntervalSeek.setProgress(progressFromAutoScrollInterval(mAutoScrollInterval));
		scrollIntervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mAutoScrollInterval = autoScrollIntervalFromProgress(progress);
				updateAutoScrollIntervalLabel();
			}
		});
		mAutoScrollIntervalFormat = getResources().getString(R.string.SystemOption_AutoScrollTime);
		mTextViewAutoScrollInterval = (UiTextView) dlg.findViewById(R.id.textview_dwindow_auto_scroll_interval);

		// Select the displayed width for operating setting of autoscroll & ref. its method "idFromAutoScrollAreaWidth"
		UiRadioGroup autoScrollAreaGroup = (UiRadioGroup)dlg.findViewById(R.id.group_dwindow_auto_scroll_area_width);
		autoScrollAreaGroup.check(idFromAutoScrollAreaWidth(mAutoScrollAreaWidth));
		autoScrollAreaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mAutoScrollAreaWidth = autoScrollAreaWidthFromId(checkedId);
			}
		});

		// The normal button is only offered on tablets; on phones the wide button stands in for
		// it.
		if ( !CmUtils.isTabletSize() ) {
			View v = dlg.findViewById(R.id.button_dwindow_auto_scroll_area_width_normal);
			v.setVisibility(View.GONE);
		}


		// forceWindowStep feed type
		boolean isDisplayStepper = !mForceWindowStep && mHasHLines;

		final Dialog dialog = dlg;
		UiRadioGroup forceWindowStepGroup = (UiRadioGroup) dlg.findViewById(R.id.group_dwindow_feed_type);
		// Without horizontal lines the feed type group is disabled and the slider stays selected,
		// since isDisplayStepper is then false.
		forceWindowStepGroup.setEnabled(mHasHLines);
		forceWindowStepGroup.check(idFromForceWindowStep(isDisplayStepper));
		forceWindowStepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mForceWindowStep = forceWindowStepFromId(checkedId);

				// The stepper options and the line feed slider options are shown exclusively of
				// each other.
				updateFeedStepWidthOptionsVisible(dialog, !mForceWindowStep);
				updateLineFeedWidthOptionsVisible(dialog, mForceWindowStep);
			}

		});
		// Line feed width seekbar setting
		SeekBar lineFeedWidthSeek = (SeekBar)dlg.findViewById(R.id.seekbar_dwindow_line_feed_width);
		lineFeedWidthSeek.setMax(progressFromLineFeedWidth(MAX_LINEFEED_WIDTH));
		lineFeedWidthSeek.setProgress(progressFromLineFeedWidth(mLineFeedWidth));
		lineFeedWidthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mLineFeedWidth = lineFeedWidthFromProgress(progress);
				updateLineFeedWidthLabel();
			}
		});

		// The visibility is set before the slider label field is looked up; the label itself is
		// written later by updateLineFeedWidthLabel.
		updateLineFeedWidthOptionsVisible(dlg, !isDisplayStepper);
		mTextLineFeedWidth = (UiTextView) dlg.findViewById(R.id.textview_dwindow_line_feed_width);

		UiTextView textLineFeedMin = (UiTextView) dlg.findViewById(R.id.textview_dwindow_line_feed_width_min);
		textLineFeedMin.setText(String.format(LINEFEED_WIDTH_FORMAT, MIN_LINEFEED_WIDTH));

		UiTextView textLineFeedMax = (UiTextView) dlg.findViewById(R.id.textview_dwindow_line_feed_width_max);
		textLineFeedMax.setText(String.format(LINEFEED_WIDTH_FORMAT, MAX_LINEFEED_WIDTH));

		// Prepare step take button
		updateFeedStepWidthOptionsVisible(dlg, isDisplayStepper);

		final int FEED_STEP_BUTTONS[] =
		{
			 R.id.button_feedStepMinus,
			 R.id.button_feedStepPlus,
		};

		for (int id : FEED_STEP_BUTTONS) {
			UiButton button = (UiButton) dlg.findViewById(id);
			button.setOnClickListener(this);
		}

		// The stepper position is derived from the stored feed step, so a width that matches no
		// step snaps to the nearest range.
		mStepperVal = stepperValFromFeedStep(mFeedStepWidth);

		mTextFeedStepWidth = (UiTextView) dlg.findViewById(R.id.textview_dwindow_feed_step_width);
		mFeedButtonMinus = (UiButton)dlg.findViewById(R.id.button_feedStepMinus);
		mFeedButtonPlus = (UiButton)dlg.findViewById(R.id.button_feedStepPlus);

		// State restore runs before the labels and enable states are refreshed, so those reflect
		// any restored values.
		restoreInstanceStateIfAvailable(dlg);

		updateAutoScrollOptionsGrayOut(dlg);
		updateAutoScrollIntervalLabel();
		updateLineFeedWidthLabel();
		updateFeedStepWidthLabel();
		updateStepperEnabled();

		return dlg;
	}
// ============================== End of life Cycle Methods ============================================







// ============================== Private Methods ======================================================

	/**
	 * Update AutoScroll option contents gray out state
	 *
	 * @param dlg
	 */
	private void updateAutoScrollOptionsGrayOut(Dialog dlg) {
		// While auto scroll is off, its interval and area width controls stay visible but
		// disabled.
		boolean enable = mAutoScroll;

		for (int id : CONTENTS_AUTOSCROLL) {
			View v = dlg.findViewById(id);
			v.setEnabled(enable);
		}
	}

	/**
	 * Update LineFeedWidth option contents visibility
	 *
	 * @param dlg
	 */
	private void updateLineFeedWidthOptionsVisible(Dialog dlg, boolean isVisible) {

		for (int id : CONTENTS_LINE_FEED_WIDTH) {
			View v = dlg.findViewById(id);
			v.setVisibility(isVisible? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Update FeedStepWidth option contents visibility
	 *
	 * @param dlg
	 */
	private void updateFeedStepWidthOptionsVisible(Dialog dlg, boolean isVisible) {
		for (int id : CONTENTS_FEED_STEP_WIDTH) {
			View v = dlg.findViewById(id);
			v.setVisibility(isVisible? View.VISIBLE : View.GONE);
		}
	}

	private void updateAutoScrollIntervalLabel(){
		// mAutoScrollIntervalFormat comes from a string resource and receives the interval as a
		// float argument.
		String title = String.format(mAutoScrollIntervalFormat, mAutoScrollInterval);
		mTextViewAutoScrollInterval.setText(title);
	}

	private void updateLineFeedWidthLabel(){
		mTextLineFeedWidth.setText( String.format(LINEFEED_WIDTH_FORMAT, mLineFeedWidth) );
	}

	/**
	 * Update of feedStep Width
	 */
	private void updateFeedStepWidthLabel() {
        String feedStepStr = feedStepStrByStepperValue(mStepperVal);
        mTextFeedStepWidth.setText(feedStepStr);
	}

	/**
	 * Get the stepper-value from feedStep
	 *
	 * @param feedStep
	 * @return
	 */
	private static int stepperValFromFeedStep(double feedStep) {
		// Ranges split between neighbouring steps (1/5, 1/4, 1/3, 1/2, 1, 2, 3, 4, 5) and map them
		// to -4..4; 0.75 itself matches no middle range and falls through to MAX_STEPPER_VALUE.
		int stepper = (feedStep < 0.225)?                          MIN_STEPPER_VALUE :
			          (0.225 <= feedStep && feedStep < 0.291)?       MIN_STEPPER_VALUE + 1 :
			          (0.291 <= feedStep && feedStep < 0.416)?       MIN_STEPPER_VALUE + 2 :
			          (0.416 <= feedStep && feedStep < 0.75)?        MIN_STEPPER_VALUE + 3 :
			          (0.75  <  feedStep && feedStep < 1.5)?         MIN_STEPPER_VALUE + 4 :
			          (1.5   <= feedStep && feedStep < 2.5)?         MIN_STEPPER_VALUE + 5 :
			          (2.5   <= feedStep && feedStep < 3.5)?         MIN_STEPPER_VALUE + 6 :
			          (3.5   <= feedStep && feedStep < 4.5)?         MIN_STEPPER_VALUE + 7 :
			                                                         MAX_STEPPER_VALUE;
		return stepper;
	}

	/**
	 * Acquisition of feedStep string by Stepper value
	 *
	 * @param val
	 * @return
	 */
	private String feedStepStrByStepperValue(int val) {
		// Negative values are fractions: -1 is 1/2, -2 is 1/3, ...; positive values are val + 1
		return (val == 0)? " 1 " :
		       (val < 0)?  "1/" + Math.abs(val - 1) :
		                   " " + (val + 1) + " ";
	}

	/**
	 * Acquisition of feedStep by Stepper value
	 *
	 * @param val
	 * @return
	 */
	private float feedStepByStepperValue(int val) {
		// Same mapping as the label: -2 gives 1/3 (0.333), 3 gives 4.0.
		return (val == 0)? 1.0f :
		       (val < 0)?  (float) (1.0 / Math.abs(val - 1)) :
		                   val + 1;
	}

// ============================== End of Private Methods ===============================================




// ============================== Event Handlers =======================================================
	/**
	 * Step control of feed
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_feedStepMinus:
			// The bounds checks keep mStepperVal within -4..4, so repeated clicks at an end change
			// nothing.
			if (MIN_STEPPER_VALUE < mStepperVal) --mStepperVal;
			break;

		case R.id.button_feedStepPlus:
			if (MAX_STEPPER_VALUE > mStepperVal) ++mStepperVal;
			break;

		default:
			break;
		}

		updateFeedStepWidthLabel();
		// mFeedStepWidth is rewritten on every click, including clicks at a bound, so an off-step
		// starting value becomes the exact step value.
		mFeedStepWidth = feedStepByStepperValue(mStepperVal);
		updateStepperEnabled();
	}

	/**
	 * Update of Enables of Btn
	 */
	private void updateStepperEnabled() {
		// Without horizontal lines the step buttons keep whatever enabled state the layout gives
		// them.
		if (mHasHLines) {
			mFeedButtonMinus.setEnabled(mStepperVal != MIN_STEPPER_VALUE);
			mFeedButtonPlus.setEnabled((mStepperVal == MAX_STEPPER_VALUE) ? false : true);
		}
	}

// ============================== End of Event Handlers ================================================
}
