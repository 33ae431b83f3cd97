/*
 * Holds a shared constant naming the message handler for recordings.
 */
package com.zenvitec.media.voice.direction;

public class VcDirection {
    /**
     * recordingsManagerにメッセージを送るためのhandlerId
     */
    public static final String MMJVC_RECORDINGS_MANAGER_HANDLER_ID ="TheRecordingsMan";
}
