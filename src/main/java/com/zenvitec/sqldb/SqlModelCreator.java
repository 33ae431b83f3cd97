/*
 * Creates SQL-backed models for the "$sqldb" type and records a weak reference to each model it
 * hands out in one shared list, so the list never keeps a model alive. touchModels and unregister
 * walk the same list while holding its lock. touchModels tells each live model whose database was
 * modified to record a content change. Both methods drop entries whose model has been collected.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModelCreator;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQLデータモデルを生成します。
 */
public class SqlModelCreator implements IModelCreator {

    // =========================================================================
    // private フィールド
    // =========================================================================
    static private final List<WeakReference<SqlModel>> SQL_MODEL_LIST = new ArrayList<WeakReference<SqlModel>>();
    
    // =========================================================================
    // public メソッド：オーバライド IModelCreator インタフェース
    // =========================================================================
    @Override
    public Model newModel(String type, ModelManager modelManager, int id) {
        SqlModel result = null;
        // Only the "$sqldb" type produces a model. Any other type leaves result null and returns
        // null, and a null type throws NullPointerException here.
        if (type.equals("$sqldb")) {
            result = SqlFactory.instance().createModel(modelManager, id);
            // 管理リストに登録する
            synchronized (SQL_MODEL_LIST) {
                // If createModel returned null, the entry wraps null, and the next touchModels or
                // unregister call purges it.
                SQL_MODEL_LIST.add(new WeakReference<SqlModel>(result));
                CmLog.debug("newModel: SQL_MODEL_LIST.size()=%d", SQL_MODEL_LIST.size());
            }
        }
        return (Model) result;
    }

    // =========================================================================
    // public メソッド
    // =========================================================================
    static public void touchModels() {
        synchronized (SQL_MODEL_LIST) {
            Set<WeakReference<SqlModel>> removeSet = new HashSet<WeakReference<SqlModel>>();
            for (WeakReference<SqlModel> item : SQL_MODEL_LIST) {
                if (item != null) {
                    SqlModel model = item.get();
                    if (model != null) {
                        if (model.isDatabaseModified()) {
                            model.rememberContentModified();
                        }
                    } else {
                        // Cleared entries are gathered first and removed after the loop, because
                        // removing from the list inside the for-each would throw
                        // ConcurrentModificationException.
                        removeSet.add(item);
                    }
                }
            }
            for (WeakReference<SqlModel> item : removeSet) {
                SQL_MODEL_LIST.remove(item);
            }
            CmLog.debug("touchModels: SQL_MODEL_LIST.size()=%d", SQL_MODEL_LIST.size());
        }
    }
    
    /**
     * 管理リストから登録解除します。
     * <p>
     * 指定したモデルと、GC 済みの WeakRef を管理リストから削除します。
     * </p>
     */
    static public void unregister(SqlModel model) {
        synchronized (SQL_MODEL_LIST) {
            Set<WeakReference<SqlModel>> removeSet = new HashSet<WeakReference<SqlModel>>();
            for (WeakReference<SqlModel> item : SQL_MODEL_LIST) {
                if (item != null) {
                    SqlModel m = item.get();
                    // Matching is by identity, so only the given instance is dropped. A null model
                    // argument removes just the collected entries.
                    if (m == null || m == model) {
                        removeSet.add(item);
                    }
                }
            }
            for (WeakReference<SqlModel> item : removeSet) {
                SQL_MODEL_LIST.remove(item);
            }
            CmLog.debug("unregister: SQL_MODEL_LIST.size()=%d", SQL_MODEL_LIST.size());
        }
    }
}
