/*
 * Lazily created singleton that holds one interruption listener, which players set when they
 * prepare and clear when they stop. Only the player prepared most recently hears begin and end
 * interruptions. isInitialized always answers true here.
 */
package com.zenvitec.media.voice.audio;

public class VcAudioSession
{
    public interface IVcAudioSessionInterruptionListener {
        void beginInterruption(VcAudioSession session);
        void endInterruption(VcAudioSession session);
    }

    IVcAudioSessionInterruptionListener _listener;

    public boolean isInitialized()
    {
        return true;
    }

    public IVcAudioSessionInterruptionListener getListener() {
        return _listener;
    }

    public void setListener(IVcAudioSessionInterruptionListener value) {
        _listener = value;
    }

    private VcAudioSession()
    {

    }

    static private VcAudioSession _instance;

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    static public VcAudioSession getSharedInstance()
    {
        if (_instance == null) {
            _instance = new VcAudioSession();
        }
        return _instance;
    }

}
