package com.zenvitec.media.voice.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYER_ERROR_STATUS;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;

abstract public class VcAudioPlayerImpl extends VcAudioPlayer implements VcAudioSession.IVcAudioSessionInterruptionListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener
{
    MediaPlayer _audio = null;
    boolean _addedPropertyListener = false;
    boolean _prepared = false;

    // Creates a MediaPlayer for the given source and prepares it synchronously.
    protected boolean prepareStream(Object source)
    {
        VcAudioSession session = VcAudioSession.getSharedInstance();
        if (!session.isInitialized())
            return false;

        session.setListener(this);

        // Each prepare makes a new MediaPlayer; one left by an earlier prepare (failed, or never
        // played to a stop) is released first, which also clears _addedPropertyListener.
        if (_audio != null)
            this.disposeQueue();
        _audio = new MediaPlayer();
        _audio.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Listeners are attached only while the flag is false; disposeQueue clears it, so a
        // prepare after stop attaches them again.
        if (!_addedPropertyListener) {
            _audio.setOnCompletionListener(this);
            _audio.setOnSeekCompleteListener(this);
            _audio.setOnPreparedListener(this);
            _audio.setOnVideoSizeChangedListener(this);
            _audio.setOnErrorListener(this);
            _audio.setOnBufferingUpdateListener(this);

            _addedPropertyListener = true;
        }

        // Returns false leaving _audio created but unprepared and status unchanged; the next
        // prepare releases it.
        if (!this.setSource(_audio, source))
            return false;
        try {
            // Cleared before prepare; only onPrepared sets it, and getCurrentTime reads 0 until
            // then.
            _prepared = false;
            _audio.prepare();
        } catch (Exception e) {
            CmLog.error(e);
            return false;
        }
        // Volume is applied after prepare so the stored _volume carries over to each new
        // MediaPlayer.
        _audio.setVolume(_volume, _volume);

        _playingStatus = VC_PLAYING_STATUS.PREPARED_TO_PLAY;
        if (_listener != null) {
            _listener.playerWasReadyToPlay();
        }
        return true;
    }

    @Override
    public void play() {
        // Status is taken before start() because only PREPARED_TO_PLAY or PAUSED count as a
        // successful start.
        VC_PLAYING_STATUS statusBeforeStart = _playingStatus;
        if (_playingStatus == VC_PLAYING_STATUS.PLAYING)
            return;

        _audio.start();
        if (statusBeforeStart == VC_PLAYING_STATUS.PREPARED_TO_PLAY || statusBeforeStart == VC_PLAYING_STATUS.PAUSED) {
            _playingStatus = VC_PLAYING_STATUS.PLAYING;
            if (_listener != null) {
                _listener.playerStartedToPlay();
            }
        } else {
            if (_listener != null) {
                _listener.playerDidFinishToPlay(VC_PLAYER_ERROR_STATUS.FAILED);
            }
        }
    }

    @Override
    public void play(double startTime)
    {
        // Seconds to milliseconds cast to int: 2.25 becomes 2250.
        _audio.seekTo((int)(startTime*1000));
        this.play();
    }

    @Override
    public void play(double startTime, double stopTime)
    {
        _audio.seekTo((int)(startTime*1000));
        this.play();

        // stop the player once the stop time has been reached
        if (stopTime > startTime) {
            // Runs on the shared task handler and goes through stop(), so listeners hear the end and
            // the player is disposed; a player stopped or replaced meanwhile is left alone.
            final MediaPlayer audio = _audio;
            CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_audio == audio && _playingStatus == VC_PLAYING_STATUS.PLAYING) {
                        stop(true, null);
                    }
                }
            }, (long) ((stopTime - startTime) * 1000));
        }
    }

    @Override
    public boolean stop(boolean isSuccessful, Runnable completionAction)
    {
        // A prepared, playing or paused player is stopped and disposed; otherwise this does nothing
        // but still returns true.
        if (_playingStatus == VC_PLAYING_STATUS.PLAYING || _playingStatus == VC_PLAYING_STATUS.PAUSED
                || _playingStatus == VC_PLAYING_STATUS.PREPARED_TO_PLAY) {
            _audio.stop();
            this.playerStoppingForCallBack(isSuccessful, completionAction);
        }

        return true;
    }

    @Override
    public void pause()
    {
        _audio.pause();

        _playingStatus = VC_PLAYING_STATUS.PAUSED;
        if (_listener != null) {
            _listener.playerWasPaused();
        }
    }

    @Override
    public void seek(double time)
    {
        VC_PLAYING_STATUS oldPlayingStatus = getPlayingStatus();

        // Plays on if it was playing; any other status becomes PAUSED after the seek.
        _audio.seekTo((int)(time*1000));
        if (_listener != null) {
            _listener.playerWasSeeked();
        }

        if (oldPlayingStatus == VC_PLAYING_STATUS.PLAYING) {
            _audio.start();
        } else {
            _playingStatus = VC_PLAYING_STATUS.PAUSED;
        }
    }

    /**
     * Detaches listeners and releases the MediaPlayer; _audio is null afterwards, so play, pause
     * and seek must not run until prepared again.
     */
    void disposeQueue()
    {
        _prepared = false;

        if (_addedPropertyListener) {
            _audio.setOnCompletionListener(null);
            _audio.setOnSeekCompleteListener(null);
            _audio.setOnPreparedListener(null);
            _audio.setOnVideoSizeChangedListener(null);
            _audio.setOnErrorListener(null);
            _audio.setOnBufferingUpdateListener(null);

            _addedPropertyListener = false;
        }

        _audio.release();
        _audio = null;
    }

    @Override
    public double getDuration()
    {
        double retValue = 0;
        // Milliseconds to seconds; 0 when no player exists.
        if ( _audio != null)
            retValue = _audio.getDuration() / 1000.0;

        return retValue;
    }

    @Override
    public double getCurrentTime()
    {
        double retValue = 0;
        // Position is read only once prepared and not stopped; otherwise 0.
        if (_prepared) {
            if (_audio == null) {
                CmLog.debug("VcAudioPlayerImpl#getCurrentTime : _audio == null");
            } else if (_playingStatus == VC_PLAYING_STATUS.STOPPED) {
                CmLog.debug("VcAudioPlayerImpl#getCurrentTime : _playingStatus == STOPPED");
            } else {
                retValue = _audio.getCurrentPosition() / 1000.0;
            }
        }

        return retValue;
    }

    @Override
    public void setVolume(float value) {
        super.setVolume(value);
        if (_audio != null)
            _audio.setVolume(value, value);
    }

    @Override
    public boolean canSeek()
    {
        return true;
    }

    // Set when a session interruption paused playback, so that only its end resumes it.
    boolean _pausedByInterruption = false;

    @Override
    public void beginInterruption(VcAudioSession session)
    {
        // A session interruption pauses playback only while playing, and its end resumes only
        // playback that it paused.
        _pausedByInterruption = _playingStatus == VC_PLAYING_STATUS.PLAYING;
        if (_pausedByInterruption)
            pause();
    }

    @Override
    public void endInterruption(VcAudioSession session)
    {
        if (_pausedByInterruption && _playingStatus == VC_PLAYING_STATUS.PAUSED)
            play();
        _pausedByInterruption = false;
    }

    /**
     * Order matters: listeners hear playerWillFinishToPlay before release, status is STOPPED
     * before playerDidFinishToPlay, and completionAction runs last.
     */
    void playerStoppingForCallBack(Boolean isSuccessful, Runnable completionAction)
    {
        if (_listener != null) {
            _listener.playerWillFinishToPlay();
        }

        VcAudioSession.getSharedInstance().setListener(null);

        CmLog.debug("playerStoppingForCallBack:call disposeQueue");
        this.disposeQueue();

        this._playingStatus = VC_PLAYING_STATUS.STOPPED;
        if (_listener != null) {
            // A normal stop reports NONE, a forced stop FORCE, and a playback error (null) FAILED.
            VC_PLAYER_ERROR_STATUS reason = isSuccessful == null ? VC_PLAYER_ERROR_STATUS.FAILED
                    : isSuccessful ? VC_PLAYER_ERROR_STATUS.NONE : VC_PLAYER_ERROR_STATUS.FORCE;
            _listener.playerDidFinishToPlay(reason);
        }

        if (completionAction != null)
            completionAction.run();
    }

    abstract protected boolean setSource(MediaPlayer mediaPlayer, Object source);

    // MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Natural end of playback disposes the player as a successful finish unless already
        // stopped or only prepared.
        if (_playingStatus != VC_PLAYING_STATUS.PREPARED_TO_PLAY && _playingStatus != VC_PLAYING_STATUS.STOPPED) {
            this.playerStoppingForCallBack(true, null);
        }
    }

    // MediaPlayer.OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        _prepared = true;
    }

    // MediaPlayer.OnVideoSizeChangedListener
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    // MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        CmLog.error("VcPlayer: error %d, %d", what, extra);
        // The error ends playback as FAILED; returning true keeps MediaPlayer from going on to
        // onCompletion, which would report a normal finish.
        if (_playingStatus != VC_PLAYING_STATUS.PREPARED_TO_PLAY && _playingStatus != VC_PLAYING_STATUS.STOPPED) {
            this.playerStoppingForCallBack(null, null);
        }
        return true;
    }

    // MediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }
}
