/*
 * A dialog whose radio group swaps a color panel and a thickness panel in and out of one
 * container, to edit the laser pointer's color and thickness. The panels report changes through
 * callbacks that update _color and _thickness. onStart pushes these values into the panels. onDone
 * writes them to user defaults, issues the color-changed command to the editor's command manager,
 * and saves the color history. The working values are carried across a rebuild through the saved
 * instance state.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiRadioGroup;

public class LaserPointerStyle extends UiDialog implements RadioGroup.OnCheckedChangeListener, LaserPointerColor.Listener, LaserPointerThickness.Listener{
	public void set_color(int _color) {
		this._color = _color;
	}
	public void set_thickness(float _thickness) {
		this._thickness = _thickness;
	}

	private LaserPointerColor contentColor;
	private LaserPointerThickness contentThickness;

	private int titleId  = R.string.Laser_Pointer_Settings_Dialog_Title;
	private int checkedId = R.id.laserpointer_color;
	private int _color;
	private float _thickness;

	public LaserPointerStyle() {
		mDoneOnTouchOutsize = true;
	}

	// ======================================================================
	// dialog base callback
	// ----------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After a rebuild the saved values replace the ones passed to the setters, because nothing
		// calls the setters again at that point.
		if( savedInstanceState != null ){
			_color = savedInstanceState.getInt("color");
			_thickness = savedInstanceState.getFloat("thickness");
		}

		mViewId=R.layout.dialog_laserpointer;
		mTitleId= titleId;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		UiRadioGroup radioGroup = (UiRadioGroup)dlg.findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);

		// The panels are created new each time the dialog is created; neither sits in the layout
		// until onCheckedChanged adds one to the container.
		contentColor = new LaserPointerColor(getActivity(), getFragmentManager());
		contentThickness = new LaserPointerThickness(getActivity());

		contentColor.setListener( this );
		contentThickness.setListener( this );

		return dlg;
	}

	@Override public void onSaveInstanceState(Bundle outState ){
		super.onSaveInstanceState(outState);

		if( outState != null ){
			outState.putInt("color", _color);
			outState.putFloat("thickness", _thickness);
		}
	}

	@Override
	public void onStart() {
		UiRadioGroup radioGroup = (UiRadioGroup)getDialog().findViewById(R.id.radiogroup);
		// Reselects the last chosen tab; checkedId starts on the color tab.
		radioGroup.check(checkedId);

		// The values are pushed into the panels on every start, which comes after onCreateDialog
		// has created them.
		contentColor.setColor(_color);
		contentThickness.setThickness(_thickness);

		super.onStart();
	}
	@Override
	public void onDone(View view) {
		// write user defaults
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// Both keys are written on every done, even when nothing changed.
		defaults.setValue("LaserPointerColor", _color );
		defaults.setValue("LaserPointerThickness", _thickness );

		// change editor window settings
		NtEditorWindowController window = NtEditorWindowController.getInstance();

		NtCommandManager m = window.getCommandManager();
		// The command is sent with a null argument, so the new color and thickness exist only in
		// the user defaults written above.
		m.execCommand(NtCommand.CMD_LASER_POINTER_COLOR_CHANGED, null );

		contentColor.saveColorHstory();

		super.onDone(view);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Remembers the chosen tab so onStart can reselect it.
		this.checkedId = checkedId;
		View content = null;

		switch(checkedId)
		{
		case R.id.laserpointer_color:			content = contentColor;						break;
		case R.id.laserpointer_thickness:	content = contentThickness;					break;
		}

		FrameLayout fl = (FrameLayout)getDialog().findViewById(R.id.container);
		// The container holds only one panel at a time.
		fl.removeAllViews();
		fl.addView(content);
	}
	@Override
	public void ColorChanged(int textcolor) {
		// Only stored here; nothing is saved until onDone runs.
		_color = textcolor;
	}
	@Override
	public void thicknessChanged(float textSize) {
		_thickness = textSize;
	}
}
