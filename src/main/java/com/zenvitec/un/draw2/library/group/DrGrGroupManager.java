/*
 * Tracks which members belong to which groups, keeping three maps in step: group to members,
 * member to groups, and each group to the other groups that hold all of its members (the inclusion
 * map). When built with a model, it also mirrors every group into that model: each group is a
 * child model property named by the group id string, and each member is an int property with value
 * 0 inside it. The constructor rebuilds all maps from such a model, and the save methods copy
 * groups or members into any other model. Most public methods check the closed flag and their
 * arguments, take the lock on this, and then call the underscore-suffixed private helpers, which
 * assume the lock is held. The helpers never check arguments themselves. A connected-components
 * analysis splits a set of groups into clusters that are linked through shared members.
 */
package com.zenvitec.un.draw2.library.group;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrGrGroupManager {
  // 定数(外部定義)
  public static final String MODEL_TYPE = "GM";
  /**
   * Type given to each per-group child model; inside it, every int property whose value is 0 is
   * read back as a member.
   */
  public static final String MODEL_TYPE_GROUP = "G";
  /**
   * Name of the string property in the manager model that holds the id generator's count, written
   * through DrUtIdGenerator.stringFromNumber.
   */
  public static final String MODEL_PROPERTY_ID_COUNT = "C!";
  public static final String MODEL_PROPERTY_ID_COUNT_OLD = "!C"; // 旧バージョンID（移行用）

// ***************************************************************************
// member
// ***************************************************************************
  private IModel m_model; // IModel。グループデータを保持する。
  /**
   * Shared by createGroup and addMember_. Both keep its count at least as large as the count of
   * any group id in use that has the same prefix.
   */
  private DrUtIdGenerator m_idGenerator; // ID生成機。グループIDを生成する。
  /**
   * Must stay the mirror of m_groupsMap: member M is in this map's set for group G exactly when G
   * is in M's set there. A group whose set is empty counts as absent for checkGroup_.
   */
  private HashMap<DrUtId, HashSet<DrUtId>> m_membersMap; // グループIDからメンバーIDセットを返すマップ。
  private HashMap<DrUtId, HashSet<DrUtId>> m_groupsMap; // メンバーIDからグループIDセットを返すマップ
  /**
   * For key G, the value lists every other group whose member set contains all of G's members. A
   * missing key and an empty set both mean that no such group exists. When two groups have equal
   * member sets, each one is listed under the other.
   */
  private HashMap<DrUtId, HashSet<DrUtId>> m_inclusionMap; // グループIDから包含グループIDセットを返すマップ
  /**
   * Only allocated when a model was given, so every use of it sits behind a check that m_model is
   * not null.
   */
  private HashMap<DrUtId, IModel> m_modelMap; // グループIDからモデルを返すマップ
  /**
   * Read by removeMember_. When it is false, an emptied group stays in m_membersMap with an empty
   * set.
   */
  private boolean m_autoRemoveGroup; // メンバーが0になった時に自動的にグループ削除を行う。
  private boolean m_closed; // 破棄済みフラグ

// ***************************************************************************
// constructor
// ***************************************************************************
  public DrGrGroupManager(IModel model) {
    // Uses prefix 0 for the ids this manager generates.
    this(model, 0);
  }

  /**
   * The given prefix goes into every generated group id. During restore, only restored ids with
   * this same prefix can raise the generator's count.
   */
  public DrGrGroupManager(IModel model, long idPrefix) {
    m_model = model;
    m_idGenerator = new DrUtIdGenerator();
    m_idGenerator.setPrefix(idPrefix);
    m_membersMap = new HashMap<DrUtId, HashSet<DrUtId>>();
    m_groupsMap = new HashMap<DrUtId, HashSet<DrUtId>>();
    m_inclusionMap = new HashMap<DrUtId, HashSet<DrUtId>>();
    m_closed = false;

    setAutoRemoveGroup(true);

    // With a null model, the maps stay empty, m_modelMap stays null, and no model writes happen
    // for the life of the object.
    if (m_model != null) { // モデルが存在する場合はモデルの内容を復元する。
      m_modelMap = new HashMap<DrUtId, IModel>();

      // 最大のグループカウントの取得（現バージョン）
      String count0 = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT, m_model);
      // The stored count seeds the generator. It may still be raised below if a restored group id
      // has a higher count.
      if (count0 != null) { // 現バージョンで保存されている場合
        m_idGenerator.setCount(DrUtIdGenerator.numberFromString(count0)); // 最大のグループカウントを設定
      }
      else { // 現バージョンでは保存されていない場合
        // 最大のグループカウントの取得（旧バージョン） → 現バージョンに移し替える。
        String count1 = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT_OLD, m_model);
        // Legacy layout: the value is moved to the current property name and the old name is
        // deleted, so the next load takes the current branch.
        if (count1 != null) { // 旧バージョンが存在する場合
          m_idGenerator.setCount(DrUtIdGenerator.numberFromString(count1)); // 最大のグループカウントを設定
          DrAcModel.removePropertyForName(MODEL_PROPERTY_ID_COUNT_OLD, m_model); // 旧バージョンの最大のグループカウントを削除
          DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, count1, m_model);// 現バージョンの最大のグループカウントを設定  
        }
      }

      // 全グループの復元
      long lastCount = 0;
      // Every property of the manager model is visited. Only values that pass DrAcModel.checkModel
      // are treated as groups.
      for (String groupIdString: DrAcModel.allPropertyNames(m_model)) {
        IModel groupModel = DrAcModel.modelPropertyForName(groupIdString, m_model);
        // A group model with no qualifying member entries is still registered with an empty member
        // set. groupCount counts such a group, but checkGroup_ reports it as absent.
        if (DrAcModel.checkModel(groupModel)) {
          DrUtId groupId = DrUtIdGenerator.idFromString(groupIdString);
          if (groupId == null) { DrUtLogger.error(0, groupIdString); continue; }
          // Two property names that parse to the same id would collide. Only the first one is
          // kept, and the second is logged.
          if (m_modelMap.get(groupId) != null) { DrUtLogger.error(1, groupIdString); continue; }
          m_modelMap.put(groupId, groupModel);
          HashSet<DrUtId> memberSet = new HashSet<DrUtId>();
          for (String memberIdString: DrAcModel.allPropertyNames(groupModel)) {
            Number memberOrder = DrAcModel.numberPropertyForName(memberIdString, groupModel);
            // Only entries holding the number 0 count as members. This matches the value that
            // addMember_ and the save methods write.
            if (memberOrder != null && memberOrder.intValue() == 0) {
              DrUtId memberId = DrUtIdGenerator.idFromString(memberIdString);
              if (memberId == null) { DrUtLogger.error(2, memberIdString); continue; }

              memberSet.add(memberId);
              HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
              if (groupSet == null) {
                groupSet = new HashSet<DrUtId>();
                m_groupsMap.put(memberId, groupSet);
              }
              groupSet.add(groupId);
            }
          }
          m_membersMap.put(groupId, memberSet);
          // Ids from other prefixes are ignored here, because only ids with the generator's prefix
          // could clash with ids it issues. For example, if the stored count is 3 and a restored
          // own-prefix group has count 7, the generator is set to 7.
          if (groupId.prefix() == m_idGenerator.prefix()) {
            if (lastCount < groupId.count()) {
              lastCount = groupId.count();
            }
          }
        }
      }

      // The raised count is written back, so the next load starts from it without rescanning.
      if (m_idGenerator.count() < lastCount) {
        m_idGenerator.setCount(lastCount);
        DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
      }
    }

    // 全グループについて包含マップを構築する。
    for (DrUtId groupId : m_membersMap.keySet()) {
      // Inclusion is built only after both membership maps are complete, because
      // updateInclusionOfGroup_ reads other groups' members through them.
      updateInclusionOfGroup_(groupId);
    }
  }

  // メンバを全て初期化する。
  @Override
  protected void finalize() throws Throwable {
    // destroy is skipped if it already ran. super.finalize runs even if destroy throws.
    try {
      if (m_closed != true) destroy();
    } finally {
      super.finalize();
    }
  }

  // メンバを全て初期化する。
  public void destroy() {
    // The flag is tested again inside the lock and each map is checked for null, so a second
    // caller that passed the outer test finds nothing left to clear. After this, most public
    // methods log error 0 and return their default value.
    if (m_closed != true) {
      synchronized (this) {
        m_closed = true;
        if (m_membersMap != null) {
          m_membersMap.clear();
          m_membersMap = null;
        }
        if (m_groupsMap != null) {
          m_groupsMap.clear();
          m_groupsMap = null;
        }
        if (m_modelMap != null) {
          m_modelMap.clear();
          m_modelMap = null;
        }
        if (m_inclusionMap != null) {
          m_inclusionMap.clear();
          m_inclusionMap = null;
        }
        m_model = null;
        m_idGenerator = null;
      }
    }
  }

  // ログ用
  @Override
  public String toString() {
    // Writes one line per key of each map, listing its values and ending with "nil". An empty set
    // therefore prints as just "nil".
    StringBuilder bd = new StringBuilder();
    bd.append("### ----- " + "Log Members Map (Key:Group, Value:Members) " + "----- ###\n");
    for(DrUtId groupId: m_membersMap.keySet()) {
      bd.append(String.format("  G(%s) : ", DrUtIdGenerator.stringFromId(groupId)));
      HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
      for (DrUtId memberId: memberSet) {
        bd.append(String.format("M(%s), ", DrUtIdGenerator.stringFromId(memberId)));
      }
      bd.append("nil\n");
    }
    bd.append("### ----- " + "Log Groups Map (Key:Member, Value:Groups) " + "----- ###\n");
    for(DrUtId memberId: m_groupsMap.keySet()) {
      bd.append(String.format("  M(%s) : ", DrUtIdGenerator.stringFromId(memberId)));
      HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
      for (DrUtId groupId: groupSet) {
        bd.append(String.format("G(%s), ", DrUtIdGenerator.stringFromId(groupId)));
      }
      bd.append("nil\n");
    }
    bd.append("### ----- " + "Log Inclusion Map (Key:Group, Value:Groups) " + "----- ##\n");
    for(DrUtId groupId: m_inclusionMap.keySet()) {
      bd.append(String.format("  G(%s) : ", DrUtIdGenerator.stringFromId(groupId)));
      HashSet<DrUtId> groupSet = m_inclusionMap.get(groupId);
      for (DrUtId grouId: groupSet) {
        bd.append(String.format("G(%s), ", DrUtIdGenerator.stringFromId(grouId)));
      }
      bd.append("nil\n");
    }
    bd.append("### ----- " + "Log End" + " ----- ###");
    return bd.toString();
  }

// ***************************************************************************
// 一般・公開メソッド（全処理系）
// ***************************************************************************
  // 外部へ提供しているモデルを返す。内部で使用する場合はこのメソッドではなく、最初から持っている変数を使う。
  public IModel model() {
    // May also be null while open, when the manager was constructed without a model.
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    return m_model;
  }

  // 全グループ数を返す。
  public int groupCount() {
    if (m_closed) { DrUtLogger.error(0, null); return 0; }
    // Counts every key of m_membersMap, including groups whose member set is empty.
    return m_membersMap.size();
  }

  // autoRemoveGroupを返す。
  public boolean autoRemoveGroup() {
    return m_autoRemoveGroup;
  }

  // autoRemoveGroupをセットする。
  public void setAutoRemoveGroup(boolean autoRemoveGroup) {
    m_autoRemoveGroup = autoRemoveGroup;
  }

// ***************************************************************************
// 一般・公開メソッド（グループ系。単独メンバー系を含み、グループに外部から操作可能な要素を含むメソッド郡）
// ***************************************************************************
  // グループを作成する。
  public DrUtId createGroup() {
    if (m_closed) { DrUtLogger.error(0, null); return null; }

    // The new id is not put into m_membersMap here, so checkGroup reports it as absent until a
    // first member is added through addMember_. The group's child model is also first created by
    // addMember_.
    DrUtId groupId;
    synchronized (this) {
      groupId = m_idGenerator.generateId();
      // An id already present as a group is refused: the method logs error 1 and returns null.
      if (m_membersMap.get(groupId) != null) { DrUtLogger.error(1, null); return null; }

      if (m_model != null) {
        // The count is persisted at once, so a reload does not issue this id again.
        DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
      }
    }
    return groupId;
  }

  // メンバーを同時に追加しながらグループを作成する。
  public DrUtId createGroupWithMembers(List<DrUtId> memberList) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (memberList == null || memberList.size() == 0) { DrUtLogger.error(1, null); return null; }

    DrUtId groupId;
    // Java monitors are reentrant, so the nested createGroup can take this same lock. Id creation
    // and all additions then form one step for other synchronized callers.
    synchronized (this) {
      groupId = createGroup();
      if (groupId == null) { DrUtLogger.error(2, null); return null; }

      // Members go straight to addMember_ without the membership pre-check that addMember
      // performs.
      for (DrUtId memberId : memberList) {
        addMember_(memberId, groupId);
      }
    }
    return groupId;
  }

  // グループを削除する。
  public void removeGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (groupId == null) { DrUtLogger.error(1, null); return; }

    synchronized (this) {
      // Groups without members, including restored empty ones, are treated as absent and left
      // untouched.
      if (checkGroup_(groupId) != true) { return; }
      removeGroup_(groupId);
    }
  }

  // 全グループを削除する。
  public void removeAllGroups() {
    if (m_closed) { DrUtLogger.error(0, null); return; }

    synchronized (this) {
      if (m_membersMap.size() == 0) { return; }

      // Each group's property in the manager model is removed and its child model destroyed. The
      // count property and the generator are not touched.
      if (m_model != null) {
        for (DrUtId groupId : m_modelMap.keySet()) {
          String groupIdString = DrUtIdGenerator.stringFromId(groupId);
          DrAcModel.removePropertyForName(groupIdString, m_model);
          IModel groupModel = m_modelMap.get(groupId);
          DrAcModel.destroy(groupModel);
        }
        m_modelMap.clear();
      }
      // All three maps are emptied together so that they stay mirrors of each other.
      m_membersMap.clear();
      m_groupsMap.clear();
      m_inclusionMap.clear();
    }
  }

  // 全シングルトン（メンバーが一つしかいない孤立したグループ）を削除する。
  public void removeAllSingletons() {
    if (m_closed) { DrUtLogger.error(0, null); return; }

    synchronized (this) {
      if (m_membersMap.size() == 0) { return; }

      // Ids are collected first and removed afterwards, because removeGroup_ removes keys from
      // m_membersMap and that would break the live key iterator.
      HashSet<DrUtId> removeIdSet = new HashSet<DrUtId>();
      for (Iterator<DrUtId> i = m_membersMap.keySet().iterator(); i.hasNext();) {
        DrUtId groupId = i.next();
        HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
        // Groups with zero members count here as well as groups with one. For example, sets {a},
        // {} and {a,b} cause the first two groups to be removed.
        if (memberSet != null && memberSet.size() > 1) {
          continue;
        }
        removeIdSet.add(groupId);
      }
      if (removeIdSet.size() > 0) {
        for (Iterator<DrUtId> i = removeIdSet.iterator(); i.hasNext();) {
          DrUtId groupId = i.next();
          removeGroup_(groupId);
        }
      }
    }
  }

  // グループIDが存在するかどうかを確認する。
  public boolean checkGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return false; }
    if (groupId == null) { DrUtLogger.error(1, null); return false; }

    synchronized (this) {
      // True only when the group has at least one member.
      return checkGroup_(groupId);
    }
  }

  // メンバIDが属するグループIDセットを返す。
  public HashSet<DrUtId> getGroupsContainingMember(DrUtId memberId, boolean isAllMax, boolean isAllExceptSingletone) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (memberId == null) { DrUtLogger.error(1, null); return null; }

    synchronized (this) {
      // Returns null, not an empty set, when the member belongs to no group.
      HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
      if (groupSet == null || groupSet.size() == 0) { return null; }

      // Three results are possible. Both flags false returns the member's own set from
      // m_groupsMap, not a copy. The exclude-singletons flag alone returns a new set of the groups
      // with more than one member. isAllMax first keeps only groups that no strictly larger group
      // contains.
      if (isAllMax != true) {
        if (isAllExceptSingletone == true) {
          HashSet<DrUtId> resultGroupSet = new HashSet<DrUtId>();
          for (DrUtId groupId : groupSet) {
            if (getMemberCountOfGroup_(groupId) > 1) {
              resultGroupSet.add(groupId);
            }
          }
          return resultGroupSet;
        }
        else {
          return groupSet; // 全部
        }
      }

      // 包含関係で最大値となるグループのみを返す。
      HashSet<DrUtId> resultGroupSet = new HashSet<DrUtId>();
      // Example for isAllMax: member m is in G1 {m} and G2 {m,n}. G1's inclusion set is {G2}, and
      // G2 has 2 members against G1's 1, so G1 is dropped and G2 is kept.
      for (DrUtId groupId : groupSet) {
        int memberCount = getMemberCountOfGroup_(groupId);
        if (isAllExceptSingletone == true && memberCount <= 1) { continue; }

        HashSet<DrUtId> inclusionSet = m_inclusionMap.get(groupId);
        if (inclusionSet == null || inclusionSet.size() == 0) {
          resultGroupSet.add(groupId);
          continue;
        }

        // Only strictly larger containing groups disqualify a group. Two groups with equal member
        // sets list each other with the same count, so both are kept.
        boolean isMax = true;
        for (DrUtId incGroupId : inclusionSet) {
          if (getMemberCountOfGroup_(incGroupId) > memberCount) {
            isMax = false;
            break;
          }
        }
        if (isMax == true) {
          resultGroupSet.add(groupId);
        }
      }
      return resultGroupSet;
    }
  }

  // 複数のメンバIDが全て属するグループIDセットを返す。
  public HashSet<DrUtId> getGroupsContainingMembers(List<DrUtId> memberList, boolean isAllMax, boolean isAllExceptSingletone) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (memberList == null || memberList.size() == 0) { DrUtLogger.error(1, null); return null; }

    synchronized (this) {
      // The list is copied into a set, so duplicate ids are checked once. An empty result becomes
      // null.
      HashSet<DrUtId> groupSet = getGroupsContainingMembers_(new HashSet<DrUtId>(memberList), isAllMax, isAllExceptSingletone);
      if (groupSet != null && groupSet.size() > 0) { return groupSet; }
    }
    return null;
  }

  // 全グループセットを返す。
  public HashSet<DrUtId> getAllGroups() {
    if (m_closed) { DrUtLogger.error(0, null); return null; }

    HashSet<DrUtId> groupSet = null;
    synchronized (this) {
      if (m_membersMap.size() > 0) {
        // A copy of the keys is returned, and null is returned when there are no groups. Groups
        // with an empty member set are included.
        groupSet = new HashSet<DrUtId>(m_membersMap.keySet());
      }
    }
    return groupSet;
  }

// ***************************************************************************
// 一般・公開メソッド（グループ系。ただしグループに外部から操作できる要素を含まない（＝グループの固有値を返すのみ）メソッド郡
// ***************************************************************************
  // 他のグループに包含されているグループかどうかを確認する。
  public boolean checkInclusionOfGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return false; }
    if (groupId == null) { DrUtLogger.error(1, null); return false; }

    synchronized (this) {
      // Does not check that the group exists; an unknown id simply has no entry and gives false.
      HashSet<DrUtId> inclusionSet = m_inclusionMap.get(groupId);
      if (inclusionSet == null || inclusionSet.size() <= 0) {
        return false; // このグループは他のグループに包含されていない
      }
      else {
        return true; // このグループは他のグループに包含されている
      }
    }
  }

  // 指定のグループを包含しているグループセットを返す。
  public HashSet<DrUtId> getGroupsIncludingGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (groupId == null) { DrUtLogger.error(1, null); return null; }

    synchronized (this) {
      // The returned set is the one stored in the inclusion map, not a copy.
      HashSet<DrUtId> inclusionSet = m_inclusionMap.get(groupId);
      if (inclusionSet == null || inclusionSet.size() <= 0) {
        return null; // このグループは他のグループに包含されていない
      }
      else {
        return inclusionSet; // このグループを包含しているグループ
      }
    }
  }

  // 他のグループを包含しているグループかどうかを確認する。
  public boolean checkInclusionGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return false; }
    if (groupId == null) { DrUtLogger.error(1, null); return false; }

    synchronized (this) {
      if (checkGroup_(groupId) != true) {
        return false; // このグループが存在しない。
      }

      // Scans every inclusion entry, so the cost grows with the number of groups. Finding the id
      // in another group's set means this group holds all of that group's members.
      for (DrUtId incGroupId : m_inclusionMap.keySet()) {
        if (incGroupId.equals(groupId)) {
          continue;
        }
        HashSet<DrUtId> inclusionSet = m_inclusionMap.get(incGroupId);
        if (inclusionSet == null) {
          continue;
        }
        // Equal member sets list each other, so a group that equals another group also counts as
        // including it.
        if (inclusionSet.contains(groupId)) {
          return true; // この他のグループはこのグループに包含されている。
        }
      }
      return false; // 他のグループを包含していない。
    }
  }

  // 指定のグループに包含されているグループセットを返す。
  public Set<DrUtId> getGroupsIncludedInGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (groupId == null) { DrUtLogger.error(1, null); return null; }

    synchronized (this) {
      if (checkGroup_(groupId) != true) {
        return null; // このグループが存在しない。
      }

      HashSet<DrUtId> incGroupIdSet = null;
      // Same scan as checkInclusionGroup, but it collects every group whose inclusion set names
      // this one, that is, every group this one contains.
      for (DrUtId incGroupId : m_inclusionMap.keySet()) {
        if (incGroupId.equals(groupId)) {
          continue;
        }
        HashSet<DrUtId> inclusionSet = m_inclusionMap.get(incGroupId);
        if (inclusionSet == null) {
          continue;
        }
        if (inclusionSet.contains(groupId)) {
          if (incGroupIdSet == null) {
            incGroupIdSet = new HashSet<DrUtId>();
          }
          incGroupIdSet.add(incGroupId); // この他のグループはこのグループに包含されている。
        }
      }
      if (incGroupIdSet == null || incGroupIdSet.size() <= 0) {
        return null;
      }
      else {
        return incGroupIdSet;
      }
    }
  }

// ***************************************************************************
// 一般・公開メソッド（メンバー系。グループに外部から操作可能な要素を含むメソッド郡）
// ***************************************************************************
  // メンバーを追加する。
  public void addMember(DrUtId memberId, DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberId == null) { DrUtLogger.error(1, null); return; }
    if (groupId == null) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      // A member that is already present is not added again, so the inclusion updates inside
      // addMember_ run only on a real change.
      if (checkMember_(memberId, groupId) == true) { return; }
      addMember_(memberId, groupId);
    }
  }

  // メンバーを複数追加する。
  public void addMembers(List<DrUtId> memberList, DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberList == null || memberList.size() == 0) { DrUtLogger.error(1, null); return; }
    if (groupId == null) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      for (DrUtId memberId : memberList) {
        // Null entries are logged with code 3 and skipped, and the rest of the list is still
        // processed.
        if (memberId == null) { DrUtLogger.error(3, null); continue; }
        if (checkMember_(memberId, groupId) == true) { continue; }
        addMember_(memberId, groupId);
      }
    }
  }

  // メンバーを削除する。
  public void removeMember(DrUtId memberId, DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberId == null) { DrUtLogger.error(1, null); return; }
    if (groupId == null) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      // Returns quietly when the group has no members or the member belongs to no group.
      if (checkGroup_(groupId) != true) { return; }

      HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
      if (groupSet == null || groupSet.size() == 0) { return; }

      // Copied before removal, because removeMember_ changes the member's group set and may drop
      // its map entry.
      HashSet<DrUtId> cloneSet = new HashSet<DrUtId>(groupSet);

      if (checkMember_(memberId, groupId) == true) { // グループIDがメンバーを含んでいる時
        removeMember_(memberId, groupId);
      }

      // Every group the member was in is recomputed. A group listing the changed group as a
      // superset only loses that status if it holds the removed member, and such a group is in
      // this set. For the changed group itself, updateInclusionOfGroup_ clears the entry when the
      // group was emptied or auto-removed.
      for (DrUtId cloneId : cloneSet) {
        updateInclusionOfGroup_(cloneId);
      }
    }
  }

  // 指定のグループからメンバーを複数削除する。
  public void removeMembers(List<DrUtId> memberList, DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberList == null || memberList.size() == 0) { DrUtLogger.error(1, null); return; }
    if (groupId == null) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      for (DrUtId memberId : memberList) {
        // Each item goes through the public removeMember, which reenters this lock and repeats the
        // closed, null and existence checks.
        removeMember(memberId, groupId);
      }
    }
  }

  // 全てのグループからメンバーを削除する。
  public void removeMember(DrUtId memberId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberId == null) { DrUtLogger.error(1, null); return; }

    synchronized (this) {
      HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
      if (groupSet == null || groupSet.size() == 0) { return; }

      // The copy is needed because removeMember_ shrinks the live set, and removes it from
      // m_groupsMap once it is empty.
      HashSet<DrUtId> cloneSet = new HashSet<DrUtId>(groupSet);
      for (DrUtId groupId : cloneSet) {
        removeMember_(memberId, groupId); // 所属の解除
      }

      // The inclusion sets are recomputed only after the member has left every group, so each
      // recomputation sees the final state.
      for (DrUtId groupId : cloneSet) {
        updateInclusionOfGroup_(groupId);
      }
    }
  }

  // メンバーIDが存在するかどうかを確認する。
  public boolean checkMember(DrUtId memberId) {
    if (m_closed) { DrUtLogger.error(0, null); return false; }
    if (memberId == null) { DrUtLogger.error(1, null); return false; }

    synchronized (this) {
      // True when the member belongs to at least one group.
      return checkMember_(memberId);
    }
  }

  // メンバーIDが属するかどうかを確認する。
  public boolean checkMember(DrUtId memberId, DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return false; }
    if (memberId == null) { DrUtLogger.error(1, null); return false; }
    if (groupId == null) { DrUtLogger.error(2, null); return false; }

    synchronized (this) {
      // True only when this member is in that group.
      return checkMember_(memberId, groupId);
    }
  }

// ***************************************************************************
// 一般・公開メソッド（メンバー系。ただし、グループに外部から操作できる要素を含まない（＝グループの固有値を返すのみ）メソッド郡
// ***************************************************************************
  // グループIDが所有するメンバーIDの個数を返す。
  public int getMemberCountOfGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return 0; }
    if (groupId == null) { DrUtLogger.error(1, null); return 0; }

    synchronized (this) {
      // Returns 0 for an unknown group as well as for an empty one.
      return getMemberCountOfGroup_(groupId);
    }
  }

  // グループIDが所有するメンバーIDセットを返す。
  public HashSet<DrUtId> getMembersOfGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (groupId == null) { DrUtLogger.error(1, null); return null; }

    synchronized (this) {
      // The set returned is the group's own member set, not a copy. It is null when the group has
      // no members.
      return getMembersOfGroup_(groupId);
    }
  }

// ***************************************************************************
// 一般・公開メソッド（親グループ連結成分解析系。入力に外部から操作可能な要素を含み、出力にセット郡を含むメソッド郡）
// ***************************************************************************
  // 指定のグループセットに含まれるグループ間の連結性を解析して連結成分を生成する。
  public Set<Set<DrUtId>> createConnectedComponentsOfGroups(Set<DrUtId> groupIdSet) {
    if (m_closed) { DrUtLogger.error(0, null); return new HashSet<Set<DrUtId>>(); }
    if (groupIdSet == null) { DrUtLogger.error(1, null); return new HashSet<Set<DrUtId>>(); }
    if (groupIdSet.size() == 0) { DrUtLogger.error(2, null); return new HashSet<Set<DrUtId>>(); }
    // A single group is its own component. The result is a set containing a copy of the input.
    if (groupIdSet.size() == 1) { return setWithObject(setWithSet(groupIdSet)); }

    synchronized (this) {
      // 連結成分セットの初期化
      HashSet<Set<DrUtId>> components = new HashSet<Set<DrUtId>>();

      // The visited sets are shared across all starting groups, so each group lands in exactly one
      // component.
      HashSet<DrUtId> groupCheckedSet = new HashSet<DrUtId>();
      HashSet<DrUtId> memberCheckedSet = new HashSet<DrUtId>();
      // Example: A {1,2}, B {2,3} and C {4} give {A,B} and {C}. Member 2 links A to B, and nothing
      // links to C.
      for (DrUtId groupId : groupIdSet) {
        if (groupCheckedSet.contains(groupId) != true) {
          // このグループから始まる連結成分の初期化
          HashSet<DrUtId> currentComponent = setWithObject(groupId);
          // 連結成分セットに追加
          components.add(currentComponent);
          // この連結成分の調査
          checkConnectionOfGroup(groupId, currentComponent, groupIdSet, groupCheckedSet, memberCheckedSet);
        }
      }

      return components;
    }
  }

  // メンバーとグループの交差マップを考慮した連結成分セット生成
  public Set<Set<DrUtId>> createConnectedComponentsOfGroups(Set<DrUtId> groupIdSet, Map<DrUtId, Set<DrUtId>> intersectionMap) {
    if (m_closed) { DrUtLogger.error(0, null); return new HashSet<Set<DrUtId>>(); }
    if (groupIdSet == null) { DrUtLogger.error(1, null); return new HashSet<Set<DrUtId>>(); }
    if (groupIdSet.size() == 0) { DrUtLogger.error(2, null); return new HashSet<Set<DrUtId>>(); }
    if (groupIdSet.size() == 1) { return setWithObject(setWithSet(groupIdSet)); }

    // 交差マップが無い場合は交差マップ無しの連結成分解析で結果を返す。
    if (intersectionMap == null) {
      // Without a map, membership comes from this manager's own maps instead.
      return createConnectedComponentsOfGroups(groupIdSet);
    }

    synchronized (this) {
      // 連結成分セットの初期化
      HashSet<Set<DrUtId>> components = new HashSet<Set<DrUtId>>();

      // 交差マップが空の場合は各グループを単独の連結成分とする。
      if (intersectionMap.size() == 0) {
        for (DrUtId identifier : groupIdSet) {
          components.add(setWithObject(identifier));
        }
        return components;
      }

      // The map is read as member to connected group ids. Group ids reached through it are added
      // to components even if groupIdSet does not contain them.
      HashSet<DrUtId> groupIdCheckedSet = new HashSet<DrUtId>();
      HashSet<DrUtId> memberIdCheckedSet = new HashSet<DrUtId>();

      // まだ連結成分に入っていないグループIdセット
      HashSet<DrUtId> uncheckedIdSet = setWithSet(groupIdSet);
      // Mapの全memberの再帰処理を行う。
      for (DrUtId member : intersectionMap.keySet()) {
        // すでに参照済みのmemberであればスルーする。
        if (memberIdCheckedSet.contains(member)) {
          continue;
        }
        // 連結成分セットの現在作成中要素
        HashSet<DrUtId> currentComponent = new HashSet<DrUtId>();
        // このmemberからの連結成分を調べる。
        checkConnectionOfMember(member, currentComponent, intersectionMap, groupIdCheckedSet, memberIdCheckedSet, uncheckedIdSet);

        // 空の連結成分は追加しない。
        if (currentComponent.size() > 0) {
          components.add(currentComponent);
        }
      }

      // まだ連結成分セットに入っていないgroupIdのみのセットを作成する。
      for (DrUtId id : uncheckedIdSet) {
        // Groups that no member in the map reaches each become a component of their own.
        components.add(setWithObject(id));
      }

      return components;
    }
  }

// ***************************************************************************
// 一般・公開メソッド（その他）
// ***************************************************************************
  // group1とgroup2がメンバーIDで等価であるかどうかを判断する。
  public boolean checkEquivalencyOfGroup1(DrUtId groupId1, DrUtId groupId2) {
    // Both ids must name groups with members. The same id is equal to itself without comparing
    // members.
    if (groupId1 == null || checkGroup_(groupId1) != true) { return false; }
    if (groupId2 == null || checkGroup_(groupId2) != true) { return false; }
    if (groupId1.equals(groupId2) == true) { return true; }
    
    HashSet<DrUtId> memberSet1 = getMembersOfGroup_(groupId1);
    HashSet<DrUtId> memberSet2 = getMembersOfGroup_(groupId2);

    // Same size and every member of the first group present in the second means the two member
    // sets are equal.
    if (memberSet1.size() != memberSet2.size()) { return false; }

    for (DrUtId memberId: memberSet1){
      if (memberSet2.contains(memberId) != true) {
    	  return false;
      }
    }
    return true;
  }

  // -------------------------------------------------------
  // モデルへの保存系
  // -------------------------------------------------------
  // 保存1. 全グループの保存
  public void saveToModel(IModel model) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if  (DrAcModel.checkModel(model) != true) { DrUtLogger.error(1, null); return; }

    synchronized (this) {
      // With no groups, nothing is written and the target model is left as it was.
      if (m_membersMap.size() == 0) { return; }
      
      for(DrUtId groupId: m_membersMap.keySet()) {
    	  // Writes go to the given model, not to m_model. Entries already in the target are kept,
    	  // so this only adds.
    	  saveToModel_(model, groupId);
      }
    }
  }

  // 保存2.１グループの保存
  public void saveToModel(IModel model, DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (groupId == null) { DrUtLogger.error(1, null); return; }
    if  (DrAcModel.checkModel(model) != true) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      if (checkGroup_(groupId) != true) { return; }
      saveToModel_(model, groupId);
    }
  }

  // 保存3. 複数のグループの保存
  public void saveToModel(IModel model, List<DrUtId> groupIdList) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (groupIdList == null) { DrUtLogger.error(1, null); return; }
    if  (DrAcModel.checkModel(model) != true) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      for (DrUtId groupId : groupIdList) {
        // A null or empty group id fails checkGroup_ and is skipped, like any unknown id.
        if (checkGroup_(groupId) != true) { continue; }
        saveToModel_(model, groupId);
      }
    }
  }

  // 保存4. メンバー１つの保存
  public void saveMemberToModel(IModel model, DrUtId memberId) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberId == null) { DrUtLogger.error(1, null); return; }
    if  (DrAcModel.checkModel(model) != true) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      // A member that belongs to no group is skipped.
      if (checkMember_(memberId) != true) { return; }
      saveMemberToModel_(model, memberId);
    }
  }

  //保存5. メンバー複数の保存
  public void saveMembersToModel(IModel model, List<DrUtId> memberIdList) {
    if (m_closed) { DrUtLogger.error(0, null); return; }
    if (memberIdList == null) { DrUtLogger.error(1, null); return; }
    if  (DrAcModel.checkModel(model) != true) { DrUtLogger.error(2, null); return; }

    synchronized (this) {
      for (DrUtId memberId : memberIdList) {
        if (checkMember_(memberId) != true) { continue; }
        saveMemberToModel_(model, memberId);
      }
    }
  }

  // -------------------------------------------------------
  // モデル取得系
  // -------------------------------------------------------
  public IModel getModelOfGroup(DrUtId groupId) {
    if (m_closed) { DrUtLogger.error(0, null); return null; }
    if (groupId == null) { DrUtLogger.error(1, null); return null; }
    if (checkGroup_(groupId) != true) { DrUtLogger.error(2, null); return null; }

    // With no manager model there is nothing to look up, so null is returned.
    if (m_model == null) {
    	return null;
    }
    
    // The child model is looked up again in m_model by the id string, rather than taken from
    // m_modelMap.
    return DrAcModel.modelPropertyForName(DrUtIdGenerator.stringFromId(groupId), m_model);
  }

// ***************************************************************************
// public 0. newEmptylGroupManagerModelWithFamily
// ***************************************************************************
  public static IModel newEmptyGroupManagerModelWithFamily(IModel model) {
	// Creates a model of type MODEL_TYPE through DrAcModel.newModelWithType, passing model as its
	// second argument. On failure it logs error 0 and returns null. The result is suitable for the
	// constructor.
	IModel retModel = DrAcModel.newModelWithType(MODEL_TYPE, model);
	if (retModel == null) {
		DrUtLogger.error(0, null);
		return null;
	}
	return retModel;
  }
  
// ***************************************************************************
// reference 1. checkGroup_
// ***************************************************************************
  private boolean checkGroup_(DrUtId gpId) {
    // A group is counted as present only when its member set is non-empty.
    HashSet<DrUtId> memberSet = m_membersMap.get(gpId);
    return (memberSet != null && memberSet.size() > 0);
  }

// ***************************************************************************
// reference 2. checkMember_
// ***************************************************************************
  private boolean checkMember_(DrUtId memberId) {
    // A member is counted as present when it belongs to at least one group.
    HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
    return (groupSet != null && groupSet.size() > 0);
  }

  private boolean checkMember_(DrUtId memberId, DrUtId groupId) {
    HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
    // The size test is redundant with contains, but it also rejects an empty set left in the map
    // by removeGroup_.
    return (groupSet != null && groupSet.size() > 0 && groupSet.contains(groupId));
  }

// ***************************************************************************
// reference 3. addMember_
// ***************************************************************************
  private void addMember_(DrUtId memberId, DrUtId groupId) {
    // Ids from callers can run ahead of the generator. The count is raised and stored so that
    // later generated ids start past them.
    if (groupId.prefix() == m_idGenerator.prefix() && groupId.count() > m_idGenerator.count()) {
      m_idGenerator.setCount(groupId.count());
      if (m_model != null) {
        DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
      }
    }

    // This also registers groups that createGroup made, or ids supplied from outside, on their
    // first member.
    HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
    if (memberSet == null) {
      memberSet = new HashSet<DrUtId>();
      m_membersMap.put(groupId, memberSet);
    }
    memberSet.add(memberId);

    HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
    if (groupSet == null) {
      groupSet = new HashSet<DrUtId>();
      m_groupsMap.put(memberId, groupSet);
    }
    groupSet.add(groupId);

    // The group's child model is created and attached on the first member. Each member is written
    // as an int 0, which is the value the constructor accepts as membership.
    if (m_model != null) {
      IModel groupModel = m_modelMap.get(groupId);
      if (groupModel == null) {
        groupModel = DrAcModel.newModelWithType(MODEL_TYPE_GROUP, m_model);
        m_modelMap.put(groupId, groupModel);
        DrAcModel.setModelPropertyForName(DrUtIdGenerator.stringFromId(groupId), groupModel, m_model); // グループをモデルに追加
      }

      DrAcModel.setIntPropertyForName(DrUtIdGenerator.stringFromId(memberId), 0, groupModel); // メンバーをグループに追加
    }

    // A first member m makes the group {m}, which every other group of m contains. The inclusion
    // set is therefore all of m's other groups. Example: m is in H {m} and K {m,n}. The new group
    // G gets {H,K}, and H also gets G, because H has one member and so equals G.
    if (memberSet.size() == 1) { // メンバーが１つのみになった時
      HashSet<DrUtId> groupSetClone = new HashSet<DrUtId>(groupSet);
      groupSetClone.remove(groupId);
      m_inclusionMap.put(groupId, groupSetClone);

      for (DrUtId grouId : groupSetClone) {
        int memberCount = getMemberCountOfGroup_(grouId);
        if (memberCount == 1) {
          HashSet<DrUtId> inclusionSet = m_inclusionMap.get(grouId);
          if (inclusionSet == null) {
            inclusionSet = new HashSet<DrUtId>();
            m_inclusionMap.put(grouId, inclusionSet);
          }
          inclusionSet.add(groupId);
        }
      }
    }
    else {
      // From here on, the group already had members, so its old inclusion set lists every group
      // that held all the old members.
      int memberCount = memberSet.size();

      // 包含マップ更新
      // 現在のグループに対する包含するグループの中に現在のメンバIDを含まないグループが存在する場合は包含マップから削除する。
      // 逆に包含関係が成立している可能性がある場合は包含マップを更新する。
      HashSet<DrUtId> inclusionSet = m_inclusionMap.get(groupId);
      // Any group that contains the enlarged group must also have contained the old members, so it
      // is already in this set. Removing the groups that lack the new member is therefore the only
      // change needed for this group's own set.
      if (inclusionSet != null && inclusionSet.size() > 0) {
        HashSet<DrUtId> inclusionSetClone = new HashSet<DrUtId>(inclusionSet);
        for (DrUtId grouId : inclusionSetClone) {
          if (checkMember_(memberId, grouId)) {
            int memCount = getMemberCountOfGroup_(grouId);
            // A superset with the same size has equal members. The two groups then include each
            // other. Example: G becomes {a,b}, and H {a,b} was already G's superset, so H's set
            // gains G.
            if (memCount == memberCount) {
              HashSet<DrUtId> toInclusionSet = m_inclusionMap.get(grouId);
              if (toInclusionSet == null) {
                toInclusionSet = new HashSet<DrUtId>();
                m_inclusionMap.put(grouId, toInclusionSet);
              }
              toInclusionSet.add(groupId);
            }
          }
          else {
            // Safe because the loop walks a copy of the set.
            inclusionSet.remove(grouId);
          }
        }
      }

      // 現在のグループがこのメンバーの属する他のグループを包含する可能性がある場合は包含マップを更新する。
      HashSet<DrUtId> groupsOfMember = groupSet;
      // Other groups of the new member may now be subsets of the enlarged group. Those already
      // listed in either direction were handled above.
      for (DrUtId grouId : groupsOfMember) {
        if (grouId.equals(groupId) == true) { continue; }        // 現在のグループのため、スルーする。
        if (inclusionSet != null && inclusionSet.contains(grouId)) { continue; } // 既に包含マップに含有されている。これは上の処理で評価済み。
        HashSet<DrUtId> toInclusionSet = m_inclusionMap.get(grouId);
        if (toInclusionSet != null && toInclusionSet.contains(groupId)) { continue; } // 既に包含マップに含有されている。再評価は無駄。
        {
          // groupに属するメンバーIDが、全てこのグループに含まれているかどうかを確認する。
          HashSet<DrUtId> memberSetOfCheck = getMembersOfGroup_(grouId);
          
          // A larger group cannot be a subset of this one.
          if (memberSetOfCheck.size() > memberCount) {
            continue; // メンバー数が条件のグループのメンバー数より大きい場合はスルー
          }

          // The candidate is a subset when every one of its members is in this group. If so, this
          // group goes into the candidate's inclusion set.
          boolean isIncluding = true;
          for (DrUtId memID : memberSetOfCheck) {
            if (checkMember_(memID, groupId) == false) { // groupId(このグループ)に含まれない場合
              isIncluding = false;
              break;
            }
          }
          if (isIncluding == true) {
            if (toInclusionSet == null) {
              toInclusionSet = new HashSet<DrUtId>();
              m_inclusionMap.put(grouId, toInclusionSet);
            }
            toInclusionSet.add(groupId);
          }
        }
      }
    }
  }

// ***************************************************************************
// reference 4. removeMember_
// ***************************************************************************
  private void removeMember_(DrUtId memberId, DrUtId groupId) {
    // 引数のみをベースに削除する。
    HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
    // Only the named group and member are changed. The inclusion sets of other groups are left to
    // the callers, which call updateInclusionOfGroup_ afterwards.
    if (memberSet != null) {
      memberSet.remove(memberId); // メンバーを削除
    }
    HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
    if (groupSet != null) {
      groupSet.remove(groupId); // この削除したグループIDをメンバーIDが持たなくなった為、メンバーからグループを削除
      // The key is dropped once the member is in no group, so checkMember_ and m_groupsMap reflect
      // only current members.
      if (groupSet.size() == 0) { m_groupsMap.remove(memberId); }
    }
    // The member's property is removed from the group's child model, so a reload agrees with the
    // maps.
    if (m_model != null) {
      IModel groupModel = m_modelMap.get(groupId);
      if (groupModel != null) {
        DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(memberId), groupModel);//メンバーを削除
      }
    }
    // When the group is auto-removed, its model property, child model and inclusion entry all go
    // with it.
    if (autoRemoveGroup() == true && memberSet.size() == 0) { // autoRemoveGroup()，かつメンバが無くなったので，グループ削除
      m_membersMap.remove(groupId); // グループを削除
      if (m_model != null) {
        DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(groupId), m_model);
        IModel groupModel = m_modelMap.get(groupId);
        if (groupModel != null) {
          m_modelMap.remove(groupId);
          DrAcModel.destroy(groupModel);
        }
      }
      m_inclusionMap.remove(groupId); // 包含マップからグループを削除
    }
  }

// ***************************************************************************
// reference 5. getMemberCountOfGroup_
// ***************************************************************************
  private int getMemberCountOfGroup_(DrUtId groupId) {
    // Unknown groups count as 0 members.
    HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
    if (memberSet == null) {
      return 0;
    }
    return memberSet.size();
  }

// ***************************************************************************
// reference 6. getMembersOfGroup_
// ***************************************************************************
  private HashSet<DrUtId> getMembersOfGroup_(DrUtId groupId) {
    HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
    // An empty set is returned as null, so callers cannot tell an unknown group from an emptied
    // one.
    return (memberSet != null && memberSet.size() > 0) ? memberSet: null;
  }

// ***************************************************************************
// reference 7. removeGroup_
// ***************************************************************************
  private void removeGroup_(DrUtId groupId) {

    // メンバーを取得する
    HashSet<DrUtId> memberSet = m_membersMap.get(groupId);
    // メンバーID数を控える
    int memberCount = memberSet.size();

    // グループを削除する
    m_membersMap.remove(groupId); // グループのメンバーリストを削除
    // The member's emptied group set stays in m_groupsMap. checkMember_ still treats such a member
    // as absent because it tests the size.
    for(DrUtId memberId : memberSet) { // 全メンバのグループリストからグループを削除
      HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
      groupSet.remove(groupId); // この削除したグループIDをメンバーIDが持たなくなった為、メンバーからグループを削除
    }
    // The group's model property is removed and its child model destroyed, matching
    // removeMember_'s auto-remove path.
    if (m_model != null) {
      DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(groupId), m_model);
      IModel groupModel = m_modelMap.get(groupId);
      if (groupModel != null) {
        m_modelMap.remove(groupId);
        DrAcModel.destroy(groupModel);
      }
    }
    m_inclusionMap.remove(groupId); // 包含マップからグループを削除

    // 包含マップの補正
    // 作成するときと反対の処理を行う。グループのメンバー数以下の包含関係を持つグループに対して、削除したグループが含まれている場合は削除する。
    for (Iterator<DrUtId> iter = m_inclusionMap.keySet().iterator(); iter.hasNext();) {
      DrUtId grouId = iter.next();
      int memberCntOfCheck = getMemberCountOfGroup_(grouId);
      // Only groups no larger than the removed group can have listed it as a superset, so larger
      // ones are skipped. Example: when a 3-member group is removed, a 4-member group is not
      // checked.
      if (memberCntOfCheck > memberCount) {
        continue; // チェックするグループが持つメンバ数が削除するグループより多い場合はスルー
      }
      HashSet<DrUtId> inclusionSetOfCheck = m_inclusionMap.get(grouId);
      if (inclusionSetOfCheck == null || inclusionSetOfCheck.size() <= 0) {
    	  continue;
      }
      // Only the value set changes, not the key set being iterated. Any emptied set is left as a
      // key and read as none.
      inclusionSetOfCheck.remove(groupId); // グループを削除する。
    }
  }

// ***************************************************************************
// reference 8. getGroupsContainingMembers_
// ***************************************************************************
  private HashSet<DrUtId> getGroupsContainingMembers_(HashSet<DrUtId> memberSet, boolean isAllMax, boolean isAllExceptSingletone) {
    // 全てのmemberIdを持つグループのセットを返す。
    // 全メンバーの条件を満たすグループが存在する場合のみ結果を返す。
    // 最も数が少ない逆引きグループセットを候補として、全メンバーを含まないグループを除外していく。
    HashSet<DrUtId> groupSet = null;
    // The member with the fewest groups gives the smallest candidate pool, because any group
    // holding all members must be in every member's set.
    for (DrUtId memberId : memberSet) {

      if (memberId == null) { DrUtLogger.error(0, null); continue; }

      HashSet<DrUtId> groupSetOfMember = m_groupsMap.get(memberId);
      // One member in no group rules out any common group.
      if (groupSetOfMember == null || groupSetOfMember.size() == 0) {
        // このmemberIdを含むグループが存在しない場合は、すべてのメンバーを含むグループは存在しないことになる。
        return null; // 即座にnullを返す。
      }
      // 全メンバーを含むグループの候補として、もっとも要素数の少ないグループセットを見つける。
      if (groupSet != null) {
        // Example: member a is in {G1,G2,G3} and member b is in {G2}. The pool becomes {G2}.
        if (groupSetOfMember.size() < groupSet.size()) {
          groupSet = groupSetOfMember;
        }
      }
      else {
        groupSet = groupSetOfMember;
      }
    }
    // Reached only when every entry was null.
    if (groupSet == null) {
    	return null;
    }
    
    // A new set is always returned, so updateInclusionOfGroup_ can store it directly. The member's
    // set in m_groupsMap is never modified.
    HashSet<DrUtId> groupSetClone = new HashSet<DrUtId>(groupSet);
    for (DrUtId groupId: groupSet) {
      if (isAllExceptSingletone == true && getMemberCountOfGroup_(groupId) <= 1) {
        groupSetClone.remove(groupId);
        continue; // シングルトーンは除外
      }

      // このグループが持つメンバーにこの処理の条件メンバーIDのうちから一つでも欠けているメンバーIDがある場合はこのグループはすべてのmemberIdを含むグループにはなりえない。
      for (DrUtId memberId: memberSet) {

        if (memberId == null) { DrUtLogger.error(1, null); continue; }

        // One missing member removes the group, and the rest of the check for that group is
        // skipped.
        if (checkMember_(memberId, groupId) != true) {
          groupSetClone.remove(groupId); // 含まない場合はこのグループを結果から除外する。
          break;
        }
      }
    }

    // Without isAllMax, the result is every group holding all the given members.
    if (isAllMax != true) {
      return groupSetClone;
    }

    // 包含関係で最大でないものを除外を行う処理
    HashSet<DrUtId> cloneGroupSet1 = new HashSet<DrUtId>(groupSetClone);
    // The loop walks a copy because groups are removed from groupSetClone during the loop.
    for (DrUtId groupId: cloneGroupSet1) {
      HashSet<DrUtId> inclusionSet = m_inclusionMap.get(groupId);
      if (inclusionSet == null || inclusionSet.size() == 0) {
        continue;
      }

      int memberCount = getMemberCountOfGroup_(groupId);

      boolean isInclusionContained = false;
      for (DrUtId grouId : inclusionSet) {
        int incMemberCount = getMemberCountOfGroup_(grouId);
        // Only a strictly larger containing group disqualifies a group. Equal groups both stay in
        // the result.
        if (incMemberCount > memberCount) {
          isInclusionContained = true;
          break;
        }
      }
      if (isInclusionContained == true) {
        groupSetClone.remove(groupId); // 最大でないグループを除外する。
      }
    }

    return groupSetClone;
  }

// ***************************************************************************
// reference 9. updateInclusionOfGroup_
// ***************************************************************************
  private void updateInclusionOfGroup_(DrUtId groupId) {
    // 全てのメンバーを含むグループを包含マップとする。
    HashSet<DrUtId> memberSet = m_membersMap.get(groupId); // 当該グループのメンバーを取得。
    // An emptied group has no meaningful inclusion, so its entry is dropped.
    if (memberSet == null || memberSet.size() == 0) { // グループにメンバーが無い場合
      m_inclusionMap.remove(groupId); // このグループの登録は包含マップから削除対象
      return;
    }

    // The result always contains the group itself, since a group holds all of its own members.
    HashSet<DrUtId> inclusionSet = getGroupsContainingMembers_(memberSet, false, false);
    if (inclusionSet != null) {
      // The remaining groups are the group's strict supersets and the groups with an equal member
      // set.
      inclusionSet.remove(groupId); // 自身のグループは包含マップ対象から除外
    }
    else {
      DrUtLogger.error(0, null);
      inclusionSet = new HashSet<DrUtId>(); // 取得できない場合は空として扱う。
    }
    // Only non-empty sets are stored, so a missing key means the group is contained by no other
    // group. Only this group's own entry is updated.
    if (inclusionSet.size() > 0) {
      m_inclusionMap.put(groupId, inclusionSet); // 包含マップに追加
    }
    else {
      m_inclusionMap.remove(groupId); // このグループの登録は包含マップから削除対象
    }
  }

// ***************************************************************************
// reference 10. checkConnectionOfGroup
// ***************************************************************************
  private void checkConnectionOfGroup(DrUtId groupId, HashSet<DrUtId> component, Set<DrUtId> groupIdSet, HashSet<DrUtId> gpIdChckedSet, HashSet<DrUtId> memIdCheckedSet) {
    // 今回この関数に渡ってきたGroupID groupId
    // 連結成分セット component
    // 対象のグループIDセット groupIdSet
    // すでにチェックしたグループIDセット gpIdChckedSet
    // 再帰の最初にグループのチェックマーク
    if (gpIdChckedSet.contains(groupId) == true) { return; }
    // Each group is marked before it is expanded, so cycles through shared members end.
    gpIdChckedSet.add(groupId);

    // グループのメンバーを取得する。
    HashSet<DrUtId> memberSet = getMembersOfGroup_(groupId);
    if (memberSet == null || memberSet.size() == 0) { return; } // つながる要素がない。
    // すべてのメンバーを処理
    for (DrUtId memberId: memberSet) {
      // A member is marked only after it has led to a new group. Members already used for linking
      // are not scanned again.
      if (memIdCheckedSet.contains(memberId) == true) { continue; } // チェック済みのメンバー。これ以上辿られることなし。

      for (DrUtId gpId: groupIdSet) {
        if (gpIdChckedSet.contains(gpId) == true) { continue; } // チェック済みのグループ。これ以上辿られることなし。
        if (checkMember_(memberId, gpId) != true) { continue; }
        // グループIDのメンバーIDがこのノードのグループに含まれている場合は、再帰でさらに接続成分を増やす。
        component.add(gpId); // このグループと連結しているので連結成分内に格納
        // Recursion depth can reach the number of groups in groupIdSet.
        memIdCheckedSet.add(memberId);
        // このグループと連結しているので、さらにこのグループの網羅捜査を行う。
        checkConnectionOfGroup(gpId, component, groupIdSet, gpIdChckedSet, memIdCheckedSet);
      }
    } 
    return;
  }

// ***************************************************************************
// reference 11. checkConnectionOfMember
// ***************************************************************************
  private void checkConnectionOfMember(DrUtId member, HashSet<DrUtId> component,
      Map<DrUtId, Set<DrUtId>> intersectionMap, HashSet<DrUtId> groupIdCheckedSet,
      HashSet<DrUtId> memberIdCheckedSet, HashSet<DrUtId> uncheckGroupIdSet) {
    // チェック対象がMemberであることに注意
    // 今回この関数に渡ってきたMemberID member
    // 連結成分セット component
    // メンバーから接続グループへのマップ intersectionMap
    // すでにチェックしたmemberIDセット memberIdCheckedSet
    // 再帰の最初にMemberのチェックマーク
    if (memberIdCheckedSet.contains(member)) {
      return;
    }
    // Each member is expanded at most once, which bounds the recursion.
    memberIdCheckedSet.add(member);

    // Memberに接続されているすべてのidを取得
    Set<DrUtId> connectedGpIdSet = intersectionMap.get(member);
    if (connectedGpIdSet == null || connectedGpIdSet.size() == 0) {
      return;
    }
    // このmemberからつながっているgroupIdを取得する
    for (DrUtId idOfConnected : connectedGpIdSet) {
      // Groups are marked when added, so each group joins only the first component that reaches
      // it.
      if (groupIdCheckedSet.contains(idOfConnected)) {
        continue;
      }
      // idOfConnectedをこの連結成分に追加する。
      component.add(idOfConnected);
      groupIdCheckedSet.add(idOfConnected);
      uncheckGroupIdSet.remove(idOfConnected);
      // このグループにぶら下がっている別のメンバーからも連結成分の生成を続ける。
      for (DrUtId morMember : intersectionMap.keySet()) {
        // For every group it adds, the method scans all members in the map, so the work grows with
        // the product of groups and members.
        if (memberIdCheckedSet.contains(morMember)) {
          continue;
        }
        Set<DrUtId> morConnected = intersectionMap.get(morMember);
        if (morConnected != null && morConnected.contains(idOfConnected)) {
          // このメンバがこのグループに接続していれば、このメンバからこの関数によって連結成分の解析を続ける。
          checkConnectionOfMember(morMember, component, intersectionMap, groupIdCheckedSet, memberIdCheckedSet,
              uncheckGroupIdSet);
        }
      }
    }
    return;
  }

// ***************************************************************************
// reference 12. saveToModel_
// ***************************************************************************
  private void saveToModel_(IModel model, DrUtId groupId){
	// グループのメンバーを指定のモデルに書き込む。転写先のグループモデルが無い場合は作成する。
	HashSet<DrUtId> memberSet = getMembersOfGroup_(groupId);
    // An empty or unknown group writes nothing, and no child model is created for it.
    if (memberSet == null || memberSet.size() == 0) { return; } // グループのメンバーなし

    String groupIdString = DrUtIdGenerator.stringFromId(groupId);
    // モデルの中にグループのモデルができているか確認する。
    IModel parentModel = DrAcModel.modelPropertyForName(groupIdString, model);
    // The group's child model is created in the target on first use, then each member is written
    // as int 0.
    if (parentModel == null) {
    	parentModel = DrAcModel.newModelWithType(MODEL_TYPE_GROUP, model);
		DrAcModel.setModelPropertyForName(groupIdString, parentModel, model);
    }
    for (DrUtId memberId: memberSet) {
    	DrAcModel.setIntPropertyForName(DrUtIdGenerator.stringFromId(memberId), 0, parentModel );
    }
    return;
  }
  
  /**
   * Writes one member into every group it belongs to, creating those groups' child models in the
   * target when needed. Other members of those groups are not written.
   */
  private void saveMemberToModel_(IModel model, DrUtId memberId) {
    	HashSet<DrUtId> groupSet = m_groupsMap.get(memberId);
        if (groupSet == null || groupSet.size() == 0) { return; } // メンバーのグループなし

        String memberIdString = DrUtIdGenerator.stringFromId(memberId);

        for (DrUtId groupId : groupSet) {
          String groupIdString = DrUtIdGenerator.stringFromId(groupId);
          IModel groupModel = DrAcModel.modelPropertyForName(groupIdString, model);
          if (groupModel == null) {
        	groupModel = DrAcModel.newModelWithType(MODEL_TYPE_GROUP, model);
            DrAcModel.setModelPropertyForName(groupIdString, groupModel, model);
          }
          DrAcModel.setIntPropertyForName(memberIdString, 0, groupModel);
        }
      }
  
// ***************************************************************************
// reference 13. setWithSet, setWithObject
// ***************************************************************************
  private static <T> HashSet<T> setWithSet(Set<T> s) {
    // Returns a new set with the same elements, so the caller's set is not shared.
    return new HashSet<T>(s);
  }

  /**
   * Returns a new set that contains only the given element.
   */
  private static <T> HashSet<T> setWithObject(T o) {
    HashSet<T> set = new HashSet<T>();
    set.add(o);
    return set;
  }
}
