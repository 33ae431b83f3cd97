/*
 * Gates commands before handing them to an ICommandProcessor and remembers per-command enable and
 * select state. enableCommand decides an enabled flag, from the Grayout request or by asking the
 * processor, stores it and notifies the processor; execCommand checks that stored flag and only
 * then calls performCommand, and execCommandOnBackground does the same through CmTaskManager.
 * selectCommand stores an integer checkbox state and forwards it, and getCommandSelected reads it
 * back. Both maps start empty, so a command is enabled until enableCommand says otherwise and has
 * no select state until selectCommand sets one.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Note Anytime のコマンドマネージャー
 */
public class NtCommandManager {

    // ページリストアのキャンセルキー
    public static final String CANCEL_KEY_PAGERESTORE = "RestoringPage";

    /**
     * Receives every command, enable change, select change and inhibit query; set once in the
     * constructor.
     */
    private ICommandProcessor _processor;
    /**
     * Last enabled flag decided by enableCommand per command; a missing entry means enabled.
     */
    private Map<NtCommand, Boolean> _enableStates;
    /**
     * Last value given to selectCommand per command; the boolean overload stores 0 or 1, while the
     * int overload stores any value unchanged.
     */
    private Map<NtCommand, Integer> _selectStates;


    /**
     * Stores the processor without checking it; both maps start empty.
     */
    public NtCommandManager(ICommandProcessor processor) {
        _processor = processor;
        _enableStates= new HashMap<NtCommand, Boolean>();
        _selectStates= new HashMap<NtCommand, Integer>();
    }

    public void init()
    {
    }

    /**
     * コマンドを実行
     */
    public boolean execCommand(NtCommand command, CmContext options)
    {
        // Stays false when the command is disabled, when the processor returns false, or when
        // anything in the try block throws, since the exception is logged and swallowed.
        boolean ret = false;

        try {

            // コマンドを実行してよい状態かチェック
            if( isCommandEnabled( command) ) {

                // コマンドを実行
                CmLog.info( "executing command %s.", command.toString() );
                CmTaskManager.getInstance().touch();

                if( _processor.performCommand( command, options) ) {
                    ret = true;
                }
            }
        }
        catch(Exception e) {
            CmLog.error(e, "NsCommandManager.execCommand");
        }

        return ret;
    }

    /*
     * コマンドを実行（バックグラウンドで）
     */
    public void execCommandOnBackground(final NtCommand command, final CmContext options) {

        // Hands execCommand to CmTaskManager.ensureRunOnBackground; its boolean result is dropped,
        // so callers cannot tell whether the command ran.
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                execCommand( command, options);
            }
        }, null, null);
    }

    /**
     * コマンドを有効化（メニュー項目のグレー化制御）
     */
    public boolean enableCommand(NtCommand command, Grayout grayoutRequest) {

        // DISABLE matches neither branch below, so it leaves enabled false; ENABLE forces true;
        // AUTO asks the processor.
        boolean enabled = false;

        if( grayoutRequest == Grayout.ENABLE ) {
            enabled = true;
        }
        // processInhibitCommand is called outside the try block, so an exception from it
        // propagates to the caller and no state is stored. An inhibit answer of true yields
        // enabled false, and false yields enabled true.
        if( grayoutRequest == Grayout.AUTO ) {

            // processor にコマンドの実行を禁止するか問い合わせ
            boolean inhibit = _processor.processInhibitCommand( command );

            // 問い合わせの結果に基づきコマンドを有効/無効にする
            if( inhibit == false ) {
                enabled = true;
            }
            else {
                enabled = false;
            }
        }

        boolean ret = false;
        try {
            // The flag is stored before the processor is notified, so isCommandEnabled reflects
            // the new state even if processEnableCommand throws or returns false; the method
            // returns the processor's answer, not the flag.
            _enableStates.put(command, Boolean.valueOf(enabled));
            if(_processor.processEnableCommand(command, enabled)) {
                ret = true;
            }
        }
        catch(Exception e) {
            CmLog.error(e, "NsCommandManager.enableCommand");
        }
        return ret;
    }

    /*
     * コマンドの有効フラグを取得
     */
    public boolean isCommandEnabled(NtCommand command) {

        // Commands never passed to enableCommand count as enabled.
        Boolean result = _enableStates.get(command);
        return (result != null) ? result.booleanValue() : true;
    }

    /*
     * コマンドの有効フラグを取得（問い合わせて取得）
     */
    public boolean isCommandSurelyEnabled(NtCommand command) {
        // Re-evaluates with Grayout.AUTO, which overwrites any ENABLE or DISABLE stored earlier
        // and also notifies the processor through processEnableCommand, then reads back the stored
        // flag.
        this.enableCommand(command, Grayout.AUTO);
        return this.isCommandEnabled(command);
    }

    /**
     * チェックボックスのコマンド
     */
    public boolean selectCommand(NtCommand command, boolean selected) {
        // true maps to 1 and false to 0.
        return this.selectCommand(command, (selected ? 1 : 0) );
    }

    /**
     *　チェックボックスのコマンド
     */
    public boolean selectCommand(NtCommand command, int selected) {

        boolean ret = false;

        // コマンド
        try {
            // Stored before the processor call, so getCommandSelected returns this value even if
            // processSelectCommand throws.
            _selectStates.put( command, Integer.valueOf(selected) );
            ret = _processor.processSelectCommand( command, selected );
        }
        catch(Exception e) {
            CmLog.error(e, "NsCommandManager.selectCommand");
        }

        return ret;
    }

    /**
     * チェックボックスのコマンドチェック状態
     */
    public int getCommandSelected(NtCommand command) {
        // Precondition: selectCommand must have been called for this command; otherwise get
        // returns null and unboxing it throws NullPointerException.
        return _selectStates.get(command).intValue();
    }


    //////////////////////////////////////////////////////////////////
    //// private methods
    //////////////////////////////////////////////////////////////////

    /**
     * ページ復元操作に関するコマンドかどうかの判定
     */
    private boolean isPageRestoringCommand(NtCommand command) {

        boolean restoring = false;

        // CMD_PAGE_BACKW, CMD_PAGE_FORW, CMD_PAGE_JUMP, CMD_NEW_PAGE and CMD_CLOSE_DOCUMENT yield
        // true; after setting the flag those cases fall into default, whose break leaves it set.
        switch(command) {
        case CMD_PAGE_BACKW:
        case CMD_PAGE_FORW:
        case CMD_PAGE_JUMP:
        case CMD_NEW_PAGE:
        case CMD_CLOSE_DOCUMENT:

            restoring = true;

        default:
            break;
        }

        return restoring;
    }


    //////////////////////////////////////////////////////////////////
    //// Enum
    //////////////////////////////////////////////////////////////////

    /**
     * メニュー項目のグレー化制御
     */
    public enum Grayout {
        /**
         * AUTO asks processInhibitCommand, ENABLE forces enabled, DISABLE forces disabled; see
         * enableCommand.
         */
        AUTO, DISABLE, ENABLE
    }
}
