/*
 * Extends the model visit context with a command, which selects whether visitors renew ids,
 * collect models or search models, and a string-keyed table that visitors read and fill. The
 * caller can supply the table, so results land in the caller's own map, or leave it to be created
 * here.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelVisitContext;

import java.util.HashMap;
import java.util.Map;

public class NtIdentifiersModelVisitContext extends ModelVisitContext {

    public static enum Command {
        /**
         * 共有IDを新しく作りかえる。ただし、参照を引き継ぐものを除く。
         * 作りかえたモデルは、idTableに#モデルID -> 新しいID となるようにする。
         */
        RenewID,
        /**
         * 共有モデルを収集する。sharedIDのセットが accumurator となる。
         *  sharedIDには "_formAttr:$control:label" の部分表現での指定もできる。
         */
        CollectModel,
        /**
         * モデルを収集して、ID表現で構成された辞書 acculmurator を構築する。
         * ただし、acculmulator　が先に渡されていれば、これは再利用する。
         */
        SearchModel,
    }
    
    private Command _command;
    private Map<String,?> _idTable;
    
    public <V> NtIdentifiersModelVisitContext(IModelVisitor visitor, Map<String,V> backingMap) {
        // When no command is given, it defaults to RenewID.
        this(visitor, backingMap, Command.RenewID);
    }

    /**
     * 
     * @param visitor
     * @param backingMap - 書き込みに使用する辞書。Command.CollectModel, Command.SearchModel の場合に有効。
     * @param command
     */
    public <V> NtIdentifiersModelVisitContext(IModelVisitor visitor, Map<String,V> backingMap, Command command) {
        super(visitor);
        
        this._command = command;
        // A null backing map is replaced by a new empty HashMap, so getIdTable never returns null.
        this._idTable = backingMap != null? backingMap: new HashMap<String,V>();
    }

    public Command getCommand() {
        return _command;
    }
    

    /**
     * The cast is unchecked: requesting a value type other than the map's real one compiles, and
     * fails with ClassCastException only when an element is used.
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String,V> getIdTable(){
        return (Map<String,V>)_idTable;
     }
}
