package com.zenvitec.sd;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ドライブ(ファイルセット)のメンバーリスト
 *
 */
public class SdDriveMembers {

    /**
     * ドライブメンバーリスト
     */
    public List<Map<String, Object>> memberList;

    /**
     * ドライブメンバーマップ
     */
    public Map<String,Object> memberMap;

    /**
     * 更新日時
     */
    public Date updated;

}
