/*
 * Abstract contract for sync bookkeeping keyed by client ID: marking entities for new, update or
 * delete sync and ending those marks, mapping client IDs to server resource IDs and delete tags,
 * storing content bytes and metadata, listing pending entities, raising progress events,
 * generating client IDs and resetting state. It holds no fields or code, so every behavior and
 * every rule about unknown IDs comes from the subclass.
 */
package com.zenvitec.dm.fw.sync;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DmSyncInfo {

  // set -----
  public abstract void putNewSyncInfo(String clientId);

  /**
   * Declared in a set per sync kind (new, update, delete) together with the setEndTo, remove,
   * contains and list methods.
   */
  public abstract void putUpdateSyncInfo(String clientId);

  public abstract void putDeleteSyncInfo(String clientId);

  /**
   * Separate from the put methods, so an entity can be marked and later marked as ended by
   * distinct calls.
   */
  public abstract void setEndToNewSyncInfo(String clientId);

  public abstract void setEndToUpdateSyncInfo(String clientId);

  public abstract void setEndToDeleteSyncInfo(String clientId);

  public abstract void setEndToServerDownloadInfo(String clientId);

  public abstract void removeNewSyncInfo(String clientId);

  public abstract void removeUpdateSyncInfo(String clientId);

  /**
   * Declared in lower case as removedeleteSyncInfo, so implementations must override this exact
   * name.
   */
  public abstract void removedeleteSyncInfo(String clientId);

  /**
   * Paired with getServerResourceId and getClientIdFromServerResourceId, which read the mapping in
   * both directions.
   */
  public abstract void setServerResourceId(String clientId, String serverResourceId);

  /**
   * Takes String metadata values, while getSyncInfoMetaData returns Object values, so what comes
   * back may be typed differently than what was put.
   */
  public abstract void putSyncInfoMetaData(String clientId, HashMap<String, String> metaData);

  public abstract void deleteContentsFromeStorage(String clientId);

  public abstract void writeContentsDataToStrage(String clientId, byte[] byteData);

  public abstract void removeClientResource(String clientId);

  public abstract void removeTagKeysInEntities(String clientId);

  // get -------
  public abstract String getServerResourceId(String clientId);

  /** クライアントIDでコンテンツデータ(byte配列)を取得 */
  public abstract byte[] getContentsDateFormStrage(String clientId);

  /** デリートタグ種別からクライアントIDを取得 */
  public abstract String getDeleteSyncClientIdFromServerId(String deleteTag);

  /** サーバーIDからデリートタグ種別を取得 */
  public abstract String getDeleteSyncServerResourceId(String serverId);

  /** サーバーIDのデリートタグ種別があるかを判断 */
  public abstract boolean isDeleteSyncServerResourceId(String serverId);

  /** ServerResourceIdからクライアントIDを検索して取得 */
  public abstract String getClientIdFromServerResourceId(String serverResourceId);

  /** メタデータを取得 */
  public abstract HashMap<String, Object> getSyncInfoMetaData(String clientId);

  /**
   * These tag methods are keyed by a tag key, not by a client ID like most other members.
   */
  public abstract String getClientTagInfo(String tagKey);

  public abstract void putClientTagInfo(String tagKey, String tagInfo);

  public abstract boolean isUpdateClientTagInfo(String tagKey);

  // ---------------------------------------------

  /** この端末にコンテンツデータがある場合はtrue。 */
  public abstract boolean hasContentsData(String clientId);

  /** 「新規」同期対象群の clientId リスト取得 */
  public abstract ArrayList<String> getNewSyncList();

  /** 更新同期対象群の clientId リスト取得 */
  public abstract ArrayList<String> getUpdateSyncList();

  /** 削除同期対象群の clientId リスト取得 */
  public abstract ArrayList<String> getDeleteSyncList();

  /** サーバからダウンロードはされているが更新されなかった一覧(最新だった＝同期では更新されることはなかった) */
  public abstract ArrayList<String> getNoEditList();

  /** 同期対象となる全項目の clientId リスト取得 */
  public abstract ArrayList<String> getAllClientSyncList();

  /** 指定クライアント ID のエンティティは更新対象となり、同期対象となるかを判断 */
  public abstract boolean containsNewSyncInfo(String clientId);

  /**
   * One of three contains checks, one per sync kind.
   */
  public abstract boolean containsUpdateSyncInfo(String clientId);

  /** 指定クライアント ID のエンティティは更新対象となり、同期対象となるかを判断 */
  public abstract boolean containsDeleteSyncInfo(String clientId);

  /**
   * SB上のサーバコンテンツ作成日時を調べる
   * 
   * @param metaDataTags
   *          対象のメタデータ
   * @return サーバ作成日時
   */
  public abstract String getServerSyncedTime(HashMap<String, String> metaDataTags);

  /**
   * Returns a double, so the time unit and encoding are left to the subclass.
   */
  public abstract double getLastUpdateTime(String clientId);

  public abstract double getDeletedTime(String clientId);

  //--/ 同期情報管理クラスにも送るイベント /--//////////////////////////////////////////////////////////////////////////
  
  public abstract String getEntitySyncStatus(String clientId);

  public abstract void fireStartSyncEntity(String title);

  public abstract void fireEndSyncEntity(String title);

  public abstract void fireSkipSyncEntity(String title);

  /**
   * The meaning of mode values is not defined here; the implementation interprets them.
   */
  public abstract void fireProcessStart(int mode);

  //--/ Client ID 生成 /--/////////////////////////////////////////////////////////////////////////////////////////////

  public abstract String generateClientId();

  // get -------
  public abstract ArrayList<String> getClientIdsFromMetaData(String metaKey, Object metaValue);

  // reset -----
  public abstract void resetSyncStatus();

  /**
   * Unlike resetSyncStatus it returns a boolean outcome, whose meaning the subclass defines.
   */
  public abstract boolean initSyncStatus();

  public abstract void clearAllSyncInfo();
}
