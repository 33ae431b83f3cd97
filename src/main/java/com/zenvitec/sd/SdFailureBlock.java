package com.zenvitec.sd;

/**
 * 非同期APIが失敗した時にブロックを実行するクラス。
 */
public abstract class SdFailureBlock extends SdParameterizedBlock<Void,SdError> {

}
