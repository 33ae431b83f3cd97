/*
 * Describes one command entry: its NtCommand, display name, extra info map and whether it applies
 * to a single selection. equals, hashCode and compareTo all use the command alone. Two entries
 * with the same command but different names or flags are therefore equal, hash alike and sort
 * together.
 */
package com.zenvitec.nt;

import java.util.Map;

public class NtUnitCommandInfo implements Comparable<NtUnitCommandInfo>{

    private NtCommand command;          // 単体コマンドID
    private String displayName;     // 表示名
    private Map<String, Object> extInfos;   // 拡張情報
    private boolean validOnSingleSelection; // 単一のselect域としてコマンドが有効化?

    public NtUnitCommandInfo(final NtCommand command, final String displayName,
            final Map<String, Object> extInfos, final boolean validOnSingleSelection){
        this.command = command;
        this.displayName = displayName;
        this.extInfos = extInfos;
        this.validOnSingleSelection = validOnSingleSelection;
    }

    /* (非 Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object dst) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if(dst instanceof NtUnitCommandInfo == false){
            return false;
        }
        return command.equals(((NtUnitCommandInfo)dst).command);
    }

    /* (非 Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return command.hashCode();
    }

    /* (非 Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(NtUnitCommandInfo another) {
        // The sort order is whatever NtCommand.compareTo defines; the other fields never break
        // ties.
        return command.compareTo(another.command);
    }

    public NtCommand getCommand(){
        return command;
    }
    
    public String getDisplayName(){
        return displayName;
    }
    
    public Map<String, Object> getExtInfos(){
        return extInfos;
    }
    
    public boolean isValidOnSingleSelection(){
        return validOnSingleSelection;
    }
    
}
