package com.zenvitec.df.sprite;

/**
 * Receives long-press events.
 */
public interface LongPressListener {

    /**
     * A null (empty) implementation.
     */
    static final LongPressListener Nil = new LongPressListener() {
        // Every callback is a no-op, so callers can use Nil in place of null.
        public void longPressStart(TouchEvent e) {}
        public void longPressMove(TouchEvent e) {}
        public void longPressEnd(TouchEvent e) {}
        public void longPressCancel(TouchEvent e) {}
    };

    /**
     * Starts a long-press.
     *
     * @param e the e
     */
    void longPressStart(TouchEvent e);

    /**
     * Moves the long-press.
     *
     * @param e the e
     */
    void longPressMove(TouchEvent e);

    /**
     * Ends the long-press.
     *
     * @param e the e
     */
    void longPressEnd(TouchEvent e);

    /**
     * Cancels a long-press that has not ended normally.
     *
     * @param e the e
     */
    void longPressCancel(TouchEvent e);
}
