/*
 * Provides the chat text entry area of collaboration mode as a retained fragment. It inflates the
 * input layout, wires a cancel and a done header button, and prepares the text field with the soft
 * keyboard shown. Both buttons fetch the current collaboration mode bar from the editor delegate
 * and act only when it is an NsCollaboModeDialog: cancel notifies it, and done hands it the
 * detached text model. Because the fragment object is retained, a flag set at the end of each
 * onActivityCreated makes every later call post the field setup to the view's queue instead of
 * running it at once.
 */
package com.zenvitec.ns.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.TextUnitEdit;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.un.text.model.TextModel;

/*
 * コラボレーションチャット入力フラグメント
 *
 */
public class NsCollaboChatInputFragment extends Fragment {

    /*
     * 向き変更したのかのチェック
     */
    private boolean m_isOrientationChange = false;

    /**
     * Retaining the instance keeps m_isOrientationChange alive across configuration changes, which
     * is what lets onActivityCreated tell a first start from a rebuild.
     */
    public NsCollaboChatInputFragment() {
        // インスタンスを保持するように設定
        setRetainInstance(true);
    }

    /**
     * ビューを生成する
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.collabo_chat_input_phone, container, false);
    }

    /**
     * ボタンの設定とチャット入力の初期化
     * 
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView returns the layout inflated in onCreateView, so the button lookups below find
        // their views in it.
        final View root = getView();
        
        //キャンセルボタンを取得
        m_Cancel = (UiButtonHeader) root.findViewById(R.id.chat_cancel_button);
        m_Cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // キーボードを隠す
                hideSoftInput(getView());
                
                //キーボード関連をクリア
                hideSoftInput(getView());
                
                //コラボモードダイアログへキャンセルを通知
                NsCollaboModeViewBase collabo = NtEditorWindowController.editorDelegate().getCollaboModeBar();
                if (collabo != null && collabo instanceof NsCollaboModeDialog) 
                {
                    ((NsCollaboModeDialog)collabo).onCancelChatInput();                       
                }
            }
        });

        //「完了」ボタンを取得
        m_Done = (UiButtonHeader) root.findViewById(R.id.chat_done_button);
        m_Done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // テキスト編集フィールドを取得
                TextUnitEdit textUnitEdit = (TextUnitEdit) getView().findViewById(R.id.chatInputField);
                
                // Blank input is ignored: the keyboard stays open and the dialog is not notified.
                if ((textUnitEdit != null) && !textUnitEdit.isContentEmpty()) 
                {                    
                    // キーボードを隠す
                    hideSoftInput(getView());
                    
                    //コラボモードダイアログへ入力内容を渡す
                    NsCollaboModeViewBase collabo = NtEditorWindowController.editorDelegate().getCollaboModeBar();
                    if (collabo != null && collabo instanceof NsCollaboModeDialog) 
                    {
                        // The model is detached only after the dialog check passes, so detaching
                        // happens only when a dialog is there to receive it.
                        TextModel textModel = textUnitEdit.detatchTextModel();
                        
                        ((NsCollaboModeDialog)collabo).onDoneChatInput(textModel);
                    }
                }
            }
        });
        
        //インスタンス生成時にコラボレーションに入っていなければ、入力エリアは機能させない
        NsCollaboManager collabo = NsCollaboManager.getInstance();
        // Field setup is skipped when NsCollaboManager.getInstance returns null, leaving the input
        // area without a text model.
        if (collabo != null) {
            // On the first call the flag is still false, so the field is set up at once; after a
            // rotation the retained flag is true and setup is posted.
            if (m_isOrientationChange == false) {
                //テキストモデルを生成し、入力可能にする
                initializeChatInputView();
            }
            else {
                // 向き変更後は、すこし処理を後にずらす
                getView().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        initializeChatInputView();
                    }
                });
            }
        }
        
        // 設定していく
        m_isOrientationChange = true;
    }
    
    /*
     * チャット入力の機能の初期化を有効にする
     */
    public void initializeChatInputView() {
        // テキスト編集フィールドを取得して表示
        TextUnitEdit textUnitEdit = (TextUnitEdit) getView().findViewById(R.id.chatInputField);
        // A fresh text model is created before focus and the keyboard are requested, so the
        // keyboard opens on a field that can take input.
        textUnitEdit.initTextModel(); 
        textUnitEdit.requestFocus();
        
        textUnitEdit.showSoftInput();      
    }

    /*
     * キーボードを隠す
     */
    private void hideSoftInput(View view) {
        
        // The application context is used for the input method service; the passed view's window
        // token selects which window's keyboard is hidden.
        InputMethodManager inputMethodManager = (InputMethodManager)CmUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    /**
     * Both header buttons are looked up and given listeners in onActivityCreated.
     */
    UiButtonHeader m_Cancel;
    UiButtonHeader m_Done;
}
