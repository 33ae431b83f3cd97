/*
 * Abstract base for the concrete audio players, holding the state they share: playing status
 * (starting at STOPPED), current time, duration, listener and volume (starting at the VcPlayer
 * default). Subclasses supply the play, stop, pause and seek operations. The delayed-play helper
 * here only schedules a later call to whichever play() the subclass defines.
 */
package com.zenvitec.media.voice.audio;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.media.voice.audio.VcPlayer.IVcPlayerListener;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;

abstract public class VcAudioPlayer {
    protected VC_PLAYING_STATUS _playingStatus = VC_PLAYING_STATUS.STOPPED;
    protected double _currentTime;
    protected double _duration;
    protected IVcPlayerListener _listener;
    protected float _volume = VcPlayer.DEFAULT_AUDIO_VOLUME;

    public float getVolume() {
        return _volume;
    }
    public void setVolume(float value) {
        _volume = value;
    }
    public VC_PLAYING_STATUS getPlayingStatus() {
        return _playingStatus;
    }
    public void setPlayingStatus(VC_PLAYING_STATUS value) {
        _playingStatus = value;
    }
    public double getCurrentTime() {
        return _currentTime;
    }
    public double getDuration() {
        return _duration;
    }
    public void setDuration(double duration) {
        _duration = duration;
    }
    public IVcPlayerListener getListener() {
        return _listener;
    }
    public void setListener(IVcPlayerListener value) {
        _listener = value;
    }

    protected VcAudioPlayer() {

    }

    /**
     * The delay is turned into milliseconds and truncated, e.g. 1.5 becomes 1500 and 0.0009
     * becomes 0. play() then runs later on the shared task handler and sees the status at that
     * time, not at the time of scheduling.
     */
    public void playAfterDelay(double delayInSeconds) {
        CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
            public void run() {
                play();
            }
        }, (long) (delayInSeconds * 1000));
    }

    public abstract void play();
    public abstract void play(double startTime);
    public abstract void play(double startTime, double stopTime);
    /**
     * In the MediaPlayer-based subclass, true makes listeners hear NONE and false FORCE.
     * completionAction runs only after a real stop.
     */
    public abstract boolean stop(boolean isSuccessful, Runnable completionAction);
    public abstract void pause();
    public abstract void seek(double time);
    public abstract boolean canSeek();
}
