package com.zenvitec.sd;

import java.util.Map;

/**
 * 非同期APIが成功した時にブロックを実行するクラス。
 * 引数はMap。
 */
public abstract class SdSuccessBlock extends SdParameterizedBlock<Void,Map<String,Object>> {

}
