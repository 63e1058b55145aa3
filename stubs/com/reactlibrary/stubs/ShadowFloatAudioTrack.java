package com.reactlibrary.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's audio output, which is a device: a Robolectric shadow of AudioTrack that
 * also takes float PCM (Robolectric's own shadow takes only bytes and shorts) and keeps the
 * samples that each write gave, so that a test or the example can tell which tone played.
 * robolectric.properties registers it.
 */
@Implements(AudioTrack.class)
public class ShadowFloatAudioTrack extends ShadowAudioTrack {

    private static final List<float[]> writes = new ArrayList<>();

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats,
                                     int format, boolean isBlocking) {
        synchronized (writes) {
            writes.add(Arrays.copyOfRange(audioData, offsetInFloats, offsetInFloats + sizeInFloats));
        }
        return sizeInFloats;
    }

    /** The samples of every float write so far, oldest first. */
    public static List<float[]> getWrites() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /** The pitch of written samples, from the spacing of their rising zero crossings. */
    public static double frequency(float[] samples, int sampleRate) {
        int first = -1, last = -1, crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        }
        return (double) sampleRate * (crossings - 1) / (last - first);
    }

    /** Forgets the writes so far. */
    public static void reset() {
        synchronized (writes) {
            writes.clear();
        }
    }
}
