/*
 * Singleton front end that owns one file player and one streaming player, and forwards each
 * control call to whichever of the two was prepared last. Before any prepare, commands do nothing
 * and queries return defaults: STOPPED, time 0, no seeking and the stored volume. Volume is kept
 * here and pushed into the active player on each prepare and each set. Separately it keeps at most
 * one open index map, begun by startIndex and handed out by endIndex.
 */
package com.zenvitec.media.voice.audio;

import com.zenvitec.media.voice.VcUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VcPlayer
{
    public static final float DEFAULT_AUDIO_VOLUME = 0.5F;

    // playing status
    public enum VC_PLAYING_STATUS {
        PREPARED_TO_PLAY,		// prepared
        PLAYING,				// playing
        STOPPING,				// stopping

        STOPPED,				// stopped
        PAUSED,					// paused
    };

    // error status
    public enum VC_PLAYER_ERROR_STATUS {
        NONE,					// no error
        FORCE,					// stopped by force
        FAILED,					// failed

        INVALID_URL,			// invalid url
        NOT_YET_UPLOADED,       // not uploaded yet
    };

    /**
     * On a stop, playerWillFinishToPlay comes before the MediaPlayer is released, and
     * playerDidFinishToPlay comes after the status has become STOPPED.
     */
    public interface IVcPlayerListener
    {
        void playerWasReadyToPlay();
        void playerStartedToPlay();
        void playerWillFinishToPlay();
        void playerDidFinishToPlay(VC_PLAYER_ERROR_STATUS errorCode);
        void playerWasPaused();
        void playerWasSeeked();
    }

    VcFilePlayer _filePlayer;
    VcStreamingPlayer _streamingPlayer;
    /**
     * Null until the first prepare. Switching to the other player does not stop the one used
     * before.
     */
    VcAudioPlayer _activePlayer;
    /**
     * Remembers volume set before any prepare, so the next prepared player starts with it.
     */
    float _volume;
    double _duration;

    String _ticket;
    Date _startDate;

    public double getDuration() {
        return _duration;
    }
    public void setDuration(double value) {
        _duration = value;
    }

    public String getTicket() {
        return _ticket;
    }
    public void setTicket(String value) {
        _ticket = value;
    }
    public Date getStartDate() {
        return _startDate;
    }
    public void setStartDate(Date value) {
        _startDate = value;
    }

    private VcPlayer()
    {
        _filePlayer = new VcFilePlayer();
        _streamingPlayer = new VcStreamingPlayer();

        _activePlayer = null;
        _volume = DEFAULT_AUDIO_VOLUME;
    }

    static VcPlayer _instance;

    public static VcPlayer getSharedInstance()
    {
        if (_instance == null) {
            _instance = new VcPlayer();
        }
        return _instance;
    }

    public void prepareToPlayWithFile(File source, String ticket, Date startDate)
    {
        _ticket = ticket;
        _startDate = startDate;
        _activePlayer = _filePlayer;
        // Volume is set before preparing because prepareStream applies it to the new MediaPlayer
        // once it is prepared. The prepare result is dropped, so a failure shows only as no
        // playerWasReadyToPlay callback and an unchanged status.
        _activePlayer.setVolume(_volume);
        _filePlayer.prepareToPlay(source);
    }

    public void prepareToPlayWithUrl(String source, String ticket, Date startDate)
    {
        _ticket = ticket;
        _startDate = startDate;
        _activePlayer = _streamingPlayer;
        _activePlayer.setVolume(_volume);
        _streamingPlayer.prepareToPlay(source);
    }

    public void play()
    {
        if (_activePlayer != null)
            _activePlayer.play();
    }

    public void playAfterDelay(double delayInSeconds) {
        if (_activePlayer != null)
            _activePlayer.playAfterDelay(delayInSeconds);
    }

    public void play(double startTime)
    {
        if (_activePlayer != null)
            _activePlayer.play(startTime);
    }

    public void play(double startTime, double stopTime)
    {
        if (_activePlayer != null)
            _activePlayer.play(startTime, stopTime);
    }


    public void stop()
    {
        stop(true, null);
    }

    public void stopForce()
    {
        stop(false, null);
    }
    public void stopForce(Runnable completionAction)
    {
        stop(false, completionAction);
    }

    /**
     * The completion action runs only when the active player was prepared, playing or paused.
     * Otherwise it, and the listener, never hear of the stop.
     */
    void stop(boolean isSuccessful, Runnable completionAction)
    {
        if (_activePlayer != null)
            _activePlayer.stop(isSuccessful, completionAction);
    }

    public void pause()
    {
        if (_activePlayer != null)
            _activePlayer.pause();
    }

    public void seek(double time)
    {
        if (_activePlayer != null)
            _activePlayer.seek(time);
    }

    public boolean canSeek()
    {
        if (_activePlayer == null) {
            return false;
        }
        return _activePlayer.canSeek();
    }

    public double getCurrentTime()
    {
        if (_activePlayer == null) {
            return 0.0;
        }
        return _activePlayer.getCurrentTime();
    }

    /**
     * Returns a double although volume is set and stored as a float.
     */
    public double getVolume()
    {
        if (_activePlayer == null) {
            return _volume;
        }
        return _activePlayer.getVolume();
    }
    public void setVolume(float value)
    {
        _volume = value;
        if (_activePlayer != null) {
            _activePlayer.setVolume(value);
        }
    }

    public VC_PLAYING_STATUS getPlayingStatus() {
        if (_activePlayer == null) {
            return VC_PLAYING_STATUS.STOPPED;
        }
        return _activePlayer.getPlayingStatus();
    }

    /**
     * The listener is set on both players, so callbacks keep arriving after the active player
     * switches.
     */
    public void setListener(IVcPlayerListener playerListener)
    {
        _filePlayer.setListener(playerListener);
        _streamingPlayer.setListener(playerListener);
    }

    HashMap<String, Object> _index;

    public boolean isIndexStarted()
    {
        return _index != null;
    }

    /**
     * Starting replaces any index already open without returning it.
     */
    public void startIndex(String title, double startTime, String highlightId)
    {
        _index = VcUtil.createIndex(title, startTime, startTime, highlightId);
    }

    public Map<String, Object> endIndex(double endTime)
    {
        Map<String, Object> retValue;
        if (_index == null) {
            retValue = null;
        } else {
            // The same map is returned and the field is cleared, so a second call returns null
            // until startIndex runs again.
            _index.put("$endTime", endTime);
            retValue = _index;
            _index = null;
        }

        return retValue;
    }
}
