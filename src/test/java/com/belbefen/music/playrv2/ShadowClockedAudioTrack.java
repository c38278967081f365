package com.belbefen.music.playrv2;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * An AudioTrack that plays in the app's clock, as a device's does: its playback head moves with the time that passes
 * while it plays, holds on pause, and goes back to 0 on flush and stop; it takes no more than its buffer holds ahead
 * of the head, and stalls when the head reaches the last frame written. Robolectric's own takes a whole song at once
 * and reports it played. Used by HostSession, and by every test through robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowClockedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /** Frames taken, and frames played up to startedAt, the uptime when the head last started (-1 while it stands). */
    private long written;
    private long played;
    private long startedAt = -1;

    private long head() {
        long head = played;
        // Frames played are the stored count plus the elapsed time at the sample rate; at 44100
        // Hz, 500 ms adds 22050 frames.
        if (startedAt >= 0) head += (SystemClock.uptimeMillis() - startedAt) * track.getSampleRate() / 1000;
        // The head never passes the last frame written, so it stalls when data runs out.
        return Math.min(head, written);
    }

    /** The bytes of size that fit in the buffer now. */
    private int take(int size) {
        long head = head();
        if (startedAt >= 0 && head == written) {
            // The head has caught up with the data and stood since: it moves on from here.
            played = head;
            startedAt = SystemClock.uptimeMillis();
        }
        int frameSize = track.getChannelCount() * AudioFormat.getBytesPerSample(track.getAudioFormat());
        // Room is the buffer minus the frames written but not yet played; whole frames only, so
        // with 4-byte frames a 10-byte write takes 2 frames, 8 bytes.
        long frames = Math.max(0, Math.min(size / frameSize, track.getBufferSizeInFrames() - (written - head)));
        written += frames;
        return (int) frames * frameSize;
    }

    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int taken = take(size);
        // When nothing fits, 0 is returned and nothing reaches Robolectric's track.
        return taken == 0 ? 0 : super.native_write_byte(data, offset, taken, format, blocking);
    }

    @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int taken = take(size);
        return taken == 0 ? 0 : super.native_write_native_bytes(data, position, taken, format, blocking);
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected void play() {
        super.play();
        // A repeated play while already running keeps the start time; only a stopped head starts
        // again.
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        played = head();
        startedAt = -1;
    }

    @Implementation
    protected void native_stop() {
        played = written = 0;
        startedAt = -1;
    }

    @Implementation
    protected void flush() {
        super.flush();
        played = written = 0;
        // A flush while playing restarts the clock from frame 0 now.
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }
}
