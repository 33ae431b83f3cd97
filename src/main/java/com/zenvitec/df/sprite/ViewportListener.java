package com.zenvitec.df.sprite;

/**
 * Notify the viewport changing.
 */
public interface ViewportListener {
  
  /** No operation (Nothing notification). */
  ViewportListener Nil = new ViewportListener() {
    
    /** Called on start the scroll action. */
    public void scrollStart() {}
    
    /** Called on the scroll position has changed. */
    public void scrollChanging() {}
    
    /**
     * Called on end the scroll action.
     * @param inertia whether a scroll inertia follows
     */
    public void scrollEnd(boolean inertia) {}
    
    /** Called on the scroll position inertia start. */
    public void scrollInertiaStart() {}
    
    /**
     * Called on the scroll position inertia end.
     * @param complete completed
     */
    public void scrollInertiaEnd(boolean complete) {}
    
    /** Called on the scroll position has changed. */
    public void scrollChanged() {}
    
    /** Called on the zoom starting. */
    public void zoomStart() {}
    
    /** Called on the zoom scaling. */
    public void zoomChanging() {}
    
    /**
     * Called on the zoom ending. 
     * @param rebound whether a zoom re-bound follows
     */
    public void zoomEnd(boolean rebound) {}
    
    /** Called on the zoom re-bound start. */
    public void zoomReboundStart() {}
    
    /** 
     * Called on the zoom re-bound end.
     * @param complete completed
     */
    public void zoomReboundEnd(boolean complete) {}
    
    /** Called on the zoom scale has changed. */
    public void zoomChanged() {}
    
    /** Called on the view size has changed. */
    public void sizeChanged(int width, int height) {}
  };
  
  /** Called on start the scroll action. */
  void scrollStart();
  
  /** Called on the scroll position has changed. */
  void scrollChanging();
  
  /** 
   * Called on end the scroll action.
   * @param inertia whether a scroll inertia follows
   */
  void scrollEnd(boolean inertia);
  
  /** Called on the scroll position inertia start. */
  void scrollInertiaStart();
  
  /**
   * Called on the scroll position inertia end.
   * @param complete completed
   */
  void scrollInertiaEnd(boolean complete);
  
  /** Called on the scroll position has changed. */
  void scrollChanged();
  
  /** Called on the zoom starting. */
  void zoomStart();
  
  /** Called on the zoom scaling. */
  void zoomChanging();
  
  /**
   * Called on the zoom ending. 
   * @param rebound whether a zoom re-bound follows
   */
  void zoomEnd(boolean rebound);
  
  /** Called on the zoom re-bound start. */
  void zoomReboundStart();
  
  /** 
   * Called on the zoom re-bound end.
   * @param complete completed
   */
  void zoomReboundEnd(boolean complete);
  
  /** Called on the zoom scale has changed. */
  void zoomChanged();
  
  /** Called on the view size has changed. */
  void sizeChanged(int width, int height);
}
