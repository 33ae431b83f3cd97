/*
 * A focusable view that opens an input connection to the handwriting input method and uses it to
 * turn strokes into text. initRecognizeText posts work to the UI thread to start input: through
 * NtMazecImsManager when isUseMazec is true, otherwise by requesting focus. It then blocks up to 3
 * seconds for the input_start notice, which MyInputConnection turns into _isSupportTLE.
 * convertStrokes sends strokes through MazecAction and blocks up to 5 seconds for the reply that
 * fills _convertedText. uninitRecognizeText hides the soft input and hands focus back to the
 * editor viewport.
 */
package com.zenvitec.tle;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ManualResetEvent;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.un.text.MazecAction;

public class InputViewForTLE extends View {
    private MazecAction _mazecAction ;
    private boolean _isSupportTLE ;
    private String _convertedText ;
    /**
     * A fresh event is made on each initRecognizeText call, and performPrivateCommand sets it. The
     * null checks there cover notices that arrive before any init call.
     */
    private ManualResetEvent _waitSupportTLE ;
    private ManualResetEvent _waitConvertStrokes ;

    public InputViewForTLE(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public InputViewForTLE(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputViewForTLE(Context context) {
        super(context);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        _mazecAction = new MazecAction(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // When isUseMazec is true, the system gets no connection. initRecognizeText instead passes
        // one straight to NtMazecImsManager.
        return NtMazecImsManager.isUseMazec() ? null : createInputConnection(outAttrs);
    }

    public InputConnection createInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // A private options string is passed to the input method along with the plain-text input
        // type and the no-extract-UI flag.
        outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
        return new MyInputConnection(InputViewForTLE.this);
    }

    class MyInputConnection extends BaseInputConnection {
        public MyInputConnection(View view) {
            super(view, true);
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            if ("com.zenvitec.mazecapi.client_notify.input_start".equals(action)) {
                // A missing key reads as false, so an input method that does not report
                // stroke-to-text support leaves recognition off.
                _isSupportTLE = data.getBoolean("support_stroke2text", false);
                if (_waitSupportTLE != null) {
                    _waitSupportTLE.set() ;
                }
            } else if ("com.zenvitec.mazecapi.action_reply.convert_strokes".equals(action)) {
                // The bundle's class loader is set before the reply text is read from it.
                data.setClassLoader(getClass().getClassLoader()); 
                _convertedText = data.getString("text");
                if (_waitConvertStrokes != null) {
                    _waitConvertStrokes.set() ;
                }
            } else {
                // Any other action reaches the base class with an empty action string instead of
                // its own name.
                action = "";
            }
            return super.performPrivateCommand(action, data);
        }
    }
    
    @Override
    public boolean onCheckIsTextEditor() {
        return !NtMazecImsManager.isUseMazec();
    }
    
    public boolean initRecognizeText() {
        // Reset before each attempt, so a true left over from an earlier session is not returned
        // when no notice arrives in time.
        _isSupportTLE = false ;
        _waitSupportTLE = new ManualResetEvent(false) ;

        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            public void run() {
                if (NtMazecImsManager.isUseMazec()) {
                    EditorInfo ei = new EditorInfo();
                    ei.packageName = "";
                    NtMazecImsManager.getInstance().startInput(createInputConnection(ei), ei);
                    NtMazecImsManager.getInstance().showSoftInput(0, null);
                } else {
                    requestFocus();
                }
            }
        }) ;
       
        try {
            // Waits at most 3000 ms; exceptions are swallowed. If the notice did not arrive,
            // _isSupportTLE stays false.
            _waitSupportTLE.waitOne(3000) ;
        }
        catch(Exception ex) {
            // nop
        }
        
        // The soft keyboard is only shown through InputMethodManager when the input method
        // reported support.
        if (_isSupportTLE) {
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                public void run() {
                    Context context = CmUtils.getApplicationContext();
                    if (context != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(InputViewForTLE.this, 0, null);
                        }
                    }
                }
            }) ;
        }
        return _isSupportTLE ;
    }
    
    public void uninitRecognizeText() {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            public void run() {
                if(NtMazecImsManager.isUseMazec()) {
                    NtMazecImsManager.getInstance().hideSoftInput(0, null);
                } else {
                    Context context = CmUtils.getApplicationContext() ;
                    if (context != null) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(getWindowToken(), 0, null);
                        }
                    }
                }
                // Focus goes back to the editor viewport in both modes after the input is hidden.
                View viewport = NtEditorWindowController.editorDelegate().getViewport() ;
                viewport.requestFocus() ;
            }
        }) ;
    }
    
    public String convertStrokes(IHandwriteStrokes s) {
        // Cleared first, so a call that times out returns null rather than the previous result.
        _convertedText = null ;
        _waitConvertStrokes = new ManualResetEvent(false) ;
        _mazecAction.convertStrokes(s) ;
        try{
            // Waits at most 5000 ms. A reply that comes later still writes _convertedText, but
            // this call has already returned.
            _waitConvertStrokes.waitOne(5000) ;
        } catch(Exception ex) {
            // nop
        }

        return _convertedText  ;
    }
}
