/*
 * Tests the EurNewBeeper module under Robolectric, where ShadowFloatAudioTrack records each float
 * write instead of playing sound. Each test takes the module from its package, sets a value with
 * modulate, calls start, then waits for recorded writes and checks their length and pitch.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.reactlibrary.stubs.ShadowFloatAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EurNewBeeperTest {

    private EurNewBeeperModule beeper;

    @Before
    public void createModule() {
        // The recorded writes live in a static list, so clearing it makes each test's first tone
        // index 0.
        ShadowFloatAudioTrack.reset();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        beeper = (EurNewBeeperModule) new EurNewBeeperPackage().createNativeModules(context).get(0);
        assertEquals("EurNewBeeper", beeper.getName());
    }

    @After
    public void stopBeeper() {
        // Stopping after each test keeps background beeps from landing in the next test's recorded
        // writes.
        beeper.stop();
    }

    /** Waits until more than {@code count} tones were written; returns the one after those. */
    private static float[] awaitToneAfter(int count) throws InterruptedException {
        // Polls every 10 ms up to 200 times, which is about two seconds before the assertion
        // fails.
        for (int i = 0; i < 200 && ShadowFloatAudioTrack.getWrites().size() <= count; i++) {
            Thread.sleep(10);
        }
        assertTrue("no tone played", ShadowFloatAudioTrack.getWrites().size() > count);
        return ShadowFloatAudioTrack.getWrites().get(count);
    }

    @Test
    public void snrSixPlaysToneFiftyAtOneThousandHertz() throws Exception {
        beeper.modulate(6);
        beeper.start();
        float[] tone = awaitToneAfter(0);
        // At the 8000 Hz rate passed to frequency, 800 samples is one tenth of a second.
        assertEquals(800, tone.length);
        assertEquals(1000, ShadowFloatAudioTrack.frequency(tone, 8000), 2);
    }

    @Test
    public void snrMinusTenIsSilent() throws Exception {
        beeper.modulate(-10);
        beeper.start();
        // Gives a tone 300 ms to be written, so an empty list shows silence rather than slowness.
        Thread.sleep(300);
        assertEquals(0, ShadowFloatAudioTrack.getWrites().size());
    }

    @Test
    public void startRightAfterStopPlaysAgainAndStopEndsTheBeeps() throws Exception {
        beeper.modulate(12);
        beeper.start();
        assertEquals(1490, ShadowFloatAudioTrack.frequency(awaitToneAfter(0), 8000), 2);
        beeper.stop();
        beeper.start();
        // stop() reset the SNR to 0: the lowest tone.
        assertEquals(500, ShadowFloatAudioTrack.frequency(awaitToneAfter(1), 8000), 2);
        beeper.stop();
        int played = ShadowFloatAudioTrack.getWrites().size();
        // Any write during these 700 ms would show that beeps continued after stop.
        Thread.sleep(700);
        assertEquals(played, ShadowFloatAudioTrack.getWrites().size());
    }
}
