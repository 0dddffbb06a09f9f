/*
 * Drives ZmfAudio's static start and stop calls against Robolectric's audio shadows. The first
 * test feeds ShadowAudioRecord a fixed 320-byte pattern. A ShadowAudioTrack listener releases a
 * latch when a written buffer begins with those bytes, which shows that recorded frames reached
 * playback. The second test takes the AudioRecord and AudioTrack held by ZmfAudio's static Audio
 * object right after each start. It then polls until both are released after being stopped at
 * once.
 */
package com.zenrimex.zmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.zenrimex.justvt.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void recordedFramesArePlayedThroughTheEngineAndASecondStartIsRefused() throws Exception {
        Host.launch();
        // 10 ms of 16 kHz mono 16-bit sound.
        final byte[] sound = new byte[320];
        for (int i = 0; i < sound.length; i++) {
            // A counting pattern starting at 1 cannot be matched by a buffer of silence.
            sound[i] = (byte) (i + 1);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                buffer.put(sound, 0, size);
                return size;
            }
        });
        final CountDownLatch played = new CountDownLatch(1);
        ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // Only a write whose first 320 bytes equal the pattern counts. Shorter writes and
                // other audio are ignored.
                if (data.length >= sound.length && Arrays.equals(sound, Arrays.copyOf(data, sound.length))) {
                    played.countDown();
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);

        assertEquals(0, ZmfAudio.inputStart("MIC", 16000, 1, 0, 0));
        // While a device runs, a second start in the same direction returns -1. This holds even
        // for a different stream type, as the output call below shows.
        assertEquals(-1, ZmfAudio.inputStart("MIC", 16000, 1, 0, 0));
        assertEquals(0, ZmfAudio.outputStart("STREAM_MUSIC", 16000, 1));
        assertEquals(-1, ZmfAudio.outputStart("STREAM_VOICE_CALL", 16000, 1));
        try {
            // The finally block removes the listener and stops both devices even if the wait
            // fails, so the next test does not start with them running.
            assertTrue(played.await(10, TimeUnit.SECONDS));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            // Stopping a source that was never started returns -1 and leaves MIC running, so the
            // next stop still succeeds.
            assertEquals(-1, ZmfAudio.inputStop("CAMCORDER"));
            assertEquals(0, ZmfAudio.inputStop("MIC"));
            assertEquals(0, ZmfAudio.outputStopAll());
        }
        // After outputStopAll, nothing is left for STREAM_MUSIC to stop.
        assertEquals(-1, ZmfAudio.outputStop("STREAM_MUSIC"));

        String[] name = new String[2];
        ZmfAudio.inputGetName(7, name);
        // Index 7 is the value of MediaRecorder.AudioSource.VOICE_COMMUNICATION.
        assertEquals("VOICE_COMMUNICATION", name[0]);
        assertEquals(AudioManager.STREAM_MUSIC, ZmfAudio.outputGetStreamType("STREAM_MUSIC"));
        // Only AudioManager stream names map to a stream type; anything else returns -1.
        assertEquals(-1, ZmfAudio.outputGetStreamType("SPEAKER"));
    }

    @Test
    public void devicesStoppedRightAfterTheyStartAreStillReleased() throws Exception {
        Host.launch();
        Audio audio = ReflectionHelpers.getStaticField(ZmfAudio.class, "sAudio");
        assertEquals(0, ZmfAudio.inputStart("MIC", 16000, 1, 0, 0));
        // The record is read before stop, while ZmfAudio still holds it.
        AudioRecord record = ReflectionHelpers.getField(audio, "_record");
        assertEquals(0, ZmfAudio.inputStop("MIC"));
        assertEquals(0, ZmfAudio.outputStart("STREAM_MUSIC", 16000, 1));
        AudioTrack track = ReflectionHelpers.getField(audio, "_track");
        assertEquals(0, ZmfAudio.outputStop("STREAM_MUSIC"));
        // Polls for up to about 2 s, because release can land after stop has returned.
        for (int i = 0; i < 200 && (record.getState() != AudioRecord.STATE_UNINITIALIZED
                || track.getState() != AudioTrack.STATE_UNINITIALIZED); i++) {
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
