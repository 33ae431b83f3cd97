/*
 * Sends commands to the handwriting input method as app-private commands. Each public method packs
 * its arguments into a Bundle under fixed keys and passes it, with an action string, to one
 * dispatcher. The dispatcher uses NtMazecImsManager when isUseMazec is true, and otherwise the
 * system InputMethodManager for the held view. Stroke data is converted to API Strokes and wrapped
 * in StrokesAndStyles before it is sent.
 */
package com.zenvitec.un.text;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.mazecapi.Strokes;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeUtil;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

public class MazecAction
{
	/**
	 * The view supplies both the context for looking up the input method service and the target of
	 * the InputMethodManager call.
	 */
	View _view;
	
	public MazecAction(View view) {
		_view = view;
	}

	private void sendAppPrivateCommand(String action, Bundle data) {
		sendAppPrivateCommand(_view, action, data);
	}
	
	private static void sendAppPrivateCommand(View view,  String action, Bundle data) {
		if (NtMazecImsManager.isUseMazec()) {
			NtMazecImsManager.getInstance().sendAppPrivateCommand(action, data);
		} else {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// If the input method service is unavailable, the command is dropped without any
			// error.
			if (null != imm) {
				imm.sendAppPrivateCommand(view, action, data);
			}
		}
	}
	
	public void setStrokeReedit(boolean value) {
		Bundle data = new Bundle();
		data.putBoolean("reediting", value);
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.reediting", data);
	}
	
	public void setStrokes(List<IHandwriteStrokes> strokes) {
		// A null list still sends set_strokes, but with a null Bundle instead of skipping the
		// call.
		Bundle data = null;
		if (strokes != null) {
			data = new Bundle();
			List<Strokes> apiStrokesList = StrokeUtil.convertStrokesListToNA(strokes);
			data.putParcelable("stroke_data", new StrokesAndStyles(apiStrokesList));
		}
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.set_strokes", data);
	}
	
	public void convertStrokes(IHandwriteStrokes strokes) {
		Bundle data = null;
	
		if (strokes != null) {
			data = new Bundle();
			Strokes apiStrokes = StrokeUtil.convertStrokesToNA(strokes);
			data.putParcelable("stroke_data", new StrokesAndStyles(apiStrokes));
		}
	
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.convert_strokes", data);
	}
	
	public void sendPenInfo() {
		sendPenInfo(_view);
	}

	/**
	 * Being static, this can be called without an instance, as long as a view is supplied.
	 */
	public static void sendPenInfo(View view) {
		NtPenSettings penSettings =
				(NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		// If no pen settings are registered under that name, nothing is sent.
		if(penSettings != null) {
			int penCount = penSettings.getCount();
			ArrayList<NtPenStyle> penStyles = new ArrayList<NtPenStyle>(penCount);
			for(int ix = 0 ; ix < penCount ; ix++) {
				NtPenStyle penStyle = penSettings.getPenAt(ix);
				penStyles.add(penStyle);
			}
			// A saved palette tab index takes precedence; if none is saved, the index comes from
			// the pen settings' current index.
			int currentIndex =
					NtUserDefaults.getInstance().getIntValue(
							"MazecPenPaletteCurrentTab", penSettings.getCurrentIndex());

			Bundle data = new Bundle();
			data.putParcelableArrayList("pen_set", penStyles);
			data.putInt("cur_pen_index", currentIndex);
			sendAppPrivateCommand(view, "com.zenvitec.mazecapi.action.set_properties", data);
		}
	}
	
	public void notifyCursorChanged(IHandwriteStrokes strokes) {
		Bundle data = null;
	
		if (strokes != null) {
			data = new Bundle();
			Strokes convertedStrokes = StrokeUtil.convertStrokesToNA(strokes);
			data.putParcelable("stroke_data", new StrokesAndStyles(convertedStrokes));
		}
	
		sendAppPrivateCommand("com.zenvitec.mazecapi.notify.cursor_changed", data);
	}
	
	public void notifyHandwritingBackgroundColorChanged(int dockedColor) {
		Bundle data = new Bundle();
		data.putInt("back_color", dockedColor);
		// This uses the same set_properties action as sendPenInfo, but the Bundle holds only the
		// background colour.
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.set_properties", data);
	}
}
