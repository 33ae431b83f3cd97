package com.zenvitec.media.voice.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** What VcWaveView reads of a recording to draw its wave: frames, gains, samples per frame, rate. */
public class RecordingWaveformTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesOfARecordingFollowItsLoudness() throws Exception {
        // 0.5 s of silence, then 0.5 s of a tone: mono AAC at 11025 Hz, as VcRecorder records
        File m4a = new File(getClass().getResource("quiet-then-tone.m4a").toURI());

        CheapSoundFile sound = CheapSoundFile.create(m4a.getPath(), null);

        assertEquals(12, sound.getNumFrames());
        assertEquals(11025, sound.getSampleRate());
        assertEquals(1024, sound.getSamplesPerFrame());
        int[] gains = sound.getFrameGains();
        assertEquals(12, gains.length);
        assertTrue("silent frame lighter than a tone frame", gains[1] * 10 < gains[7]);
    }

    @Test
    public void aMissingOrForeignFileIsAnIOException() throws Exception {
        try {
            CheapSoundFile.create(new File(tmp.getRoot(), "gone.m4a").getPath(), null);
            fail();
        } catch (FileNotFoundException expected) {
        }
        File text = tmp.newFile("note.m4a");
        Files.write(text.toPath(), "not a recording".getBytes("UTF-8"));
        try {
            CheapSoundFile.create(text.getPath(), null);
            fail();
        } catch (IOException expected) {
        }
    }
}
