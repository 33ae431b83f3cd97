/*
 * File-backed player. prepareToPlay passes the File into the shared prepare path, which creates a
 * new MediaPlayer and calls setSource back to attach the file before preparing it.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaPlayer;

import com.zenvitec.cm.CmLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class VcFilePlayer extends VcAudioPlayerImpl
{
    public VcFilePlayer()
    {
    }

    public boolean prepareToPlay(File input)
    {
        return prepareStream(input);
    }

    @Override
    protected boolean setSource(MediaPlayer mediaPlayer, Object source)
    {
        FileInputStream fis = null;
        boolean retValue;
        try {
            // A source that is not a File, or a file that cannot be opened, is logged and gives
            // false, so the prepare stops there. The stream is closed in finally right after
            // setDataSource, on success or failure.
            fis = new FileInputStream((File) source);
            mediaPlayer.setDataSource(fis.getFD());

            retValue = true;
        } catch (Exception e) {
            CmLog.error(e);
            retValue = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    CmLog.error(e);
                }
            }
        }
        return retValue;
    }
}
