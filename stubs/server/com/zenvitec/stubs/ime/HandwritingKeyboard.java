/*
 * Stand-in for the handwriting keyboard app (an input method that speaks the keyboard API of
 * com.zenvitec.mazecapi.PrivateImeConstants), which the app asks to read strokes as text. It is an
 * outside app, so it lives test-side and is reached the way Android reaches an input method: it
 * binds to the text editor that takes focus in the window (onCreateInputConnection, the client's
 * privateImeOptions), hears the app's private commands through the system InputMethodManager
 * (Robolectric's, InputMethodManager.sendAppPrivateCommand), and answers over the input connection
 * on the main thread. The command data crosses a Parcel, as between two processes.
 *
 * It does not rebuild the keyboard's recogniser: it reads each stroke as one of three shapes, a
 * ring "o", an upright bar "l" or a flat bar "-" ("?" for anything else), left to right.
 */
package com.zenvitec.stubs.ime;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.mazecapi.PrivateImeConstants;
import com.zenvitec.mazecapi.Stroke;
import com.zenvitec.mazecapi.Strokes;
import com.zenvitec.mazecapi.StrokesAndStyles;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HandwritingKeyboard implements ViewTreeObserver.OnGlobalFocusChangeListener, ShadowInputMethodManager.PrivateCommandListener {

	private final Handler main = new Handler(Looper.getMainLooper());
	private final View root;
	private View client;
	private InputConnection connection;
	/** What the keyboard was asked to read and what it answered, one entry per request. */
	public final List<String> answers = new ArrayList<String>();

	private HandwritingKeyboard(View root) {
		this.root = root;
	}

	/** The keyboard as the system's current input method for the activity's window. */
	public static HandwritingKeyboard install(Activity activity) {
		HandwritingKeyboard keyboard = new HandwritingKeyboard(activity.getWindow().getDecorView());
		keyboard.root.getViewTreeObserver().addOnGlobalFocusChangeListener(keyboard);
		ShadowInputMethodManager imm = Shadow.extract(activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.setAppPrivateCommandListener(keyboard);
		return keyboard;
	}

	/** Another input method (one without that API) takes over. */
	public void uninstall() {
		root.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
		ShadowInputMethodManager imm = Shadow.extract(root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.setAppPrivateCommandListener(new ShadowInputMethodManager.PrivateCommandListener() {
			public void onPrivateCommand(View view, String action, Bundle data) { }
		});
		client = null;
		connection = null;
	}

	/** A text editor took focus: start input on it, and tell a client of the API what this keyboard does. */
	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		if (newFocus == null || newFocus == client || !newFocus.onCheckIsTextEditor()) return;
		EditorInfo info = new EditorInfo();
		info.packageName = newFocus.getContext().getPackageName();
		InputConnection ic = newFocus.onCreateInputConnection(info);
		if (ic == null) return;
		client = newFocus;
		connection = ic;
		if (info.privateImeOptions != null && info.privateImeOptions.startsWith(PrivateImeConstants.IME_OPTIONS_V2)) {
			Bundle data = new Bundle();
			data.putBoolean(PrivateImeConstants.KEY_SUPPORT_STROKE2TEXT, true);
			data.putBoolean(PrivateImeConstants.KEY_SUPPORT_REEDIT, false);
			reply(ic, PrivateImeConstants.CLIENT_NOTIFY_INPUT_START, data);
		}
	}

	@Override
	public void onPrivateCommand(View view, String action, Bundle data) {
		if (view != client || !PrivateImeConstants.ACTION_CONVERT_STROKES.equals(action)) return;
		StringBuilder text = new StringBuilder();
		if (data != null) {
			StrokesAndStyles received = received(data).getParcelable(PrivateImeConstants.KEY_STROKE_DATA);
			for (Strokes strokes : received.getStrokesList()) {
				text.append(read(strokes));
			}
		}
		answers.add(text.toString());
		Bundle answer = new Bundle();
		answer.putString(PrivateImeConstants.KEY_TEXT, text.toString());
		reply(connection, PrivateImeConstants.ACTION_REPLY_CONVERT_STROKES, answer);
	}

	/** The command data as the keyboard's process gets it. */
	private static Bundle received(Bundle data) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(data);
			parcel.setDataPosition(0);
			return parcel.readBundle(StrokesAndStyles.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}

	private void reply(final InputConnection ic, final String action, final Bundle data) {
		main.post(new Runnable() {
			public void run() { ic.performPrivateCommand(action, data); }
		});
	}

	/** The shapes of the strokes, left to right. */
	private static String read(Strokes strokes) {
		final List<RectF> bounds = new ArrayList<RectF>();
		final List<String> shapes = new ArrayList<String>();
		for (Stroke stroke : strokes) {
			List<PointF> points = stroke.getPoints();
			if (points == null || points.isEmpty()) continue;
			PointF first = points.get(0), last = points.get(points.size() - 1);
			RectF box = new RectF(first.x, first.y, first.x, first.y);
			for (PointF p : points) box.union(p.x, p.y);
			String shape = "?";
			if (Math.hypot(last.x - first.x, last.y - first.y) < Math.max(box.width(), box.height()) / 4 && box.width() > box.height() / 3) shape = "o";
			else if (box.height() > 2 * box.width()) shape = "l";
			else if (box.width() > 2 * box.height()) shape = "-";
			bounds.add(box);
			shapes.add(shape);
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < shapes.size(); i++) order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) { return Float.compare(bounds.get(a).left, bounds.get(b).left); }
		});
		StringBuilder text = new StringBuilder();
		for (int i : order) text.append(shapes.get(i));
		return text.toString();
	}
}
