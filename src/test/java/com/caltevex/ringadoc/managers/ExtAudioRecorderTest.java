/*
 * Feeds a recording stub that fills every read with the byte sequence 0, 1, 2, and so on. It
 * records through ExtAudioRecorder into a cache file and then parses the result as little-endian
 * RIFF. The steps must run in order: output file, prepare, start, a short wait, stop and release.
 * The sizes are only checked after release, once the file is complete.
 */
package com.caltevex.ringadoc.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Uncompressed recording writes a WAV whose RIFF sizes match its data. */
@RunWith(RobolectricTestRunner.class)
public class ExtAudioRecorderTest {

    @Test
    public void wavHeaderSizesMatchRecordedData() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Each read fills the full requested size and reports it, so the recorder never
                // sees a short read.
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) i;
                }
                return sizeInBytes;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.wav");
        // The false argument selects the uncompressed path, the one this test checks.
        ExtAudioRecorder recorder = ExtAudioRecorder.getInstanse(false);
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        // 100 ms lets the recording loop read some data; how much it reads varies from run to run,
        // so the test derives the size from the file.
        Thread.sleep(100);
        recorder.stop();
        recorder.release();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Everything after the 44-byte header is audio data.
        int dataSize = wav.capacity() - 44;
        assertTrue(dataSize > 0);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts all bytes after its own field: with 1600 data bytes it must be
        // 1636.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        // Format tag 1 means PCM, and the rate field at offset 24 must be 8000.
        assertEquals(1, wav.getShort(20));
        assertEquals(8000, wav.getInt(24));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(dataSize, wav.getInt(40));
    }
}
