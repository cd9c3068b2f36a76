/*
 * Records through ExtAudioRecorder with Robolectric's AudioRecord shadow fed by a source that
 * yields exactly 2000 bytes. The test waits until the file holds the header and that data, then
 * stops and releases the recorder. It then checks each field of the 44-byte little-endian
 * RIFF/WAVE header against mono 16-bit audio at 44.1 kHz.
 */
package com.selteren.tools;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExtAudioRecorderTest {

    /**
     * 1000 samples of 2 bytes each make 2000 data bytes.
     */
    private static final int SAMPLES = 1000;

    @After
    public void clearSource() {
        // The source is static shadow state, so it is cleared after each test.
        ShadowAudioRecord.clearSource();
    }

    /** A recording of 1000 mono 16 bit samples at 44.1 kHz, as AddItemActivity records them. */
    @Test
    public void wavHeaderDescribesTheRecordedSamples() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int deliveredBytes;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Gives the smaller of the bytes asked for and the bytes left of 2000: a first
                // read of 4096 returns 2000, later reads 0.
                int n = Math.min(sizeInBytes, SAMPLES * 2 - deliveredBytes);
                deliveredBytes += n;
                return n;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recording.wav");
        ExtAudioRecorder recorder = new ExtAudioRecorder(true, MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        // Polls every 10 ms until 44 + 2000 = 2044 bytes are in the file or 5 s have passed.
        long deadline = System.currentTimeMillis() + 5000;
        while (file.length() < 44 + SAMPLES * 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        recorder.stop();
        recorder.release();

        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + SAMPLES * 2, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8 bytes: 2044 - 8 = 2036.
        assertEquals(36 + SAMPLES * 2, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // The fmt chunk body is 16 bytes for plain PCM.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));          // PCM
        assertEquals(1, header.getShort(22));          // channels
        assertEquals(44100, header.getInt(24));        // sample rate
        assertEquals(44100 * 2, header.getInt(28));    // bytes per second
        assertEquals(2, header.getShort(32));          // bytes per sample frame
        assertEquals(16, header.getShort(34));         // bits per sample
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size equals the bytes delivered, 2000.
        assertEquals(SAMPLES * 2, header.getInt(40));
    }
}
