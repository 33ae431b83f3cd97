/*
 * Carries two flags for a save: a public cramped setting and a package-private marker of whether
 * the state data header was changed. Both start false and have plain getters and setters.
 */
package com.zenvitec.df.model;

public class ModelManagerSaveContext
{
    //----------------------------------------------------------------------
    // publics
    
    public ModelManagerSaveContext()
    {
    }
    
    public boolean isCramped()
    {
        return isCramped;
    }
    
    public void setCramped(boolean isCramped)
    {
        this.isCramped = isCramped;
    }
    
    //----------------------------------------------------------------------
    // class privates
    
    boolean isStateDataHeaderModified()
    {
        return isStateDataHeaderModified;
    }
    
    /**
     * Package-private, so only code in this package can set this marker.
     */
    void setStateDataHeaderModified(boolean isStateDataHeaderModified)
    {
        this.isStateDataHeaderModified = isStateDataHeaderModified;
    }
    
    //----------------------------------------------------------------------
    // privates
    
    private boolean isCramped = false;
    private boolean isStateDataHeaderModified = false;
}
