/*
 * Default ICommandProcessor that executes nothing: performCommand only logs the command and
 * returns false, and the other handlers return false. With it, NtCommandManager.execCommand always
 * returns false and Grayout.AUTO enables every command, because nothing is inhibited.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;

/**
 * コマンド処理の既定実装です。
 */
public class NtCommandProcessor implements ICommandProcessor {

    /**
     * コマンド処理本体
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext options) {

        boolean ret = false;

        CmLog.info( "performCommand( " + command + ")" );

        return ret;
    }

    /**
     * コマンドの有効状態の変更を処理します。
     */
    @Override
    public boolean processEnableCommand(NtCommand command, boolean enabled) {

        return false;
    }

    /**
     * コマンドの選択状態の変更を処理します。
     */
    @Override
    public boolean processSelectCommand(NtCommand command, int selected) {

        return false;
    }

    /**
     * コマンド実行の是非をアプリ側で決定します。
     */
    @Override
    public boolean processInhibitCommand(NtCommand command) {

        return false;
    }
}
