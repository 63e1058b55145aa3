/*
 * Turns a signal-to-noise value into a repeating beep. The constructor pre-renders 100 short tones
 * into one buffer. start() runs a thread that keeps reading the latest value from setSnr, maps it
 * to a tone with toneIndex, and plays that slice. Higher values give higher pitch and shorter
 * pauses, and values at or below -10 give silence. The value and the flag are atomics so other
 * threads can change them while the loop runs.
 */
package com.reactlibrary;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Beeper implements Runnable {

	final private static double MIN_SNR = 0;
	final private static double MAX_SNR = 12;

	final private static int NUM_TONES = 100;
	final private static int SAMPLE_RATE = 8000;
	final private static int RAMP = 200;
	final private static int MIDDLE = 600;
	final private static int SAMPLES_PER_TONE = 800;
	/**
	 * 800 samples at 8000 Hz make each tone 100 ms long, so the buffer holds 80000 samples.
	 */
	final private static int BUFFER_SIZE = SAMPLES_PER_TONE * NUM_TONES;
	final private static int TONE_DURATION = 100;

	/**
	 * Stores the value in tenths, so setSnr(3.47) stores 34, which is read back as 3.4.
	 */
	private AtomicInteger atomicSnr = new AtomicInteger(0);
	private AtomicBoolean isPlaying = new AtomicBoolean(false);
	private Thread runningThread = null;
	private float buffer[] = new float[BUFFER_SIZE];
	private Handler handler;

	public Beeper() {
		double freq;
		int offset;

		handler = new Handler(Looper.getMainLooper());

		// populate the tones
		for (int i = 0; i < NUM_TONES; ++i) {
			// Tone i plays at 500 + 10i Hz, so the tones run from 500 Hz to 1490 Hz.
			freq = 500 + 10.0 * i;
			offset = i * SAMPLES_PER_TONE;
			populateBuffer(buffer, offset, freq);
		}
	}

	private static void populateBuffer(float[] buffer, int offset, double freq) {
		double samplesPerWaveLength = SAMPLE_RATE / freq;
		double volume = 0.9;
		int i;
		// fade in
		for (i = 0; i < RAMP; ++i) {
			// The amplitude rises linearly over the first 200 samples and falls over the last 200,
			// so each tone starts and ends near zero.
			double sample = volume * i
					* Math.sin(2.0 * Math.PI * i / samplesPerWaveLength)
					/ RAMP;
			buffer[offset + i] = (float) sample;
		}
		// full volume
		for (; i < MIDDLE; ++i) {
			double sample = volume
					* Math.sin(2.0 * Math.PI * i / samplesPerWaveLength);
			buffer[offset + i] = (float) sample;
		}
		// fade out
		for (; i < SAMPLES_PER_TONE; ++i) {
			double sample = volume * (SAMPLES_PER_TONE - i)
					* Math.sin(2.0 * Math.PI * i / samplesPerWaveLength)
					/ RAMP;
			buffer[offset + i] = (float) sample;
		}
	}

	private static int toneIndex(double snr) {
		if (snr <= MIN_SNR - 10.0)
			return -1;
		if (snr >= MAX_SNR)
			return NUM_TONES - 1;
		if (snr <= MIN_SNR)
			return 0;
		// Maps 0..12 linearly onto 100 steps, so snr 6 gives index 50; the min keeps 11.99, which
		// rounds to 100, at the last tone.
		return Math.min((int) Math.round(NUM_TONES * (snr - MIN_SNR) / (MAX_SNR - MIN_SNR)), NUM_TONES - 1);
	}

	public void setSnr(double snr) {
		atomicSnr.set((int) (10.0 * snr));
	}

	public void start() {
		if (isPlaying.get()) return;
		isPlaying.set(true);
		runningThread = new Thread(this);
		runningThread.start();
	}

	public void stop() {
		if (!isPlaying.get()) return;
		if (runningThread == null) return;
		runningThread.interrupt();
		runningThread = null;
		// Reset at once, not when the thread ends, so that a start() right after this plays again.
		setSnr(0.0);
		isPlaying.set(false);
	}

	@Override
	public void run() {
		try {
			for (;;) {
				final double snr = atomicSnr.get() / 10.0;
				int index = toneIndex(snr);
				if (index < 0) {
					Thread.sleep(TONE_DURATION);
				} else {
					Log.d("BEEPER", String.format("playing snr %f index %d", snr, index));
					AudioTrack track = playSound(index);
					try {
						// The pause shrinks as pitch rises: index 99 waits 100 ms and index 0
						// waits 595 ms; the finally releases the track even when the sleep is
						// interrupted.
						Thread.sleep(TONE_DURATION + 5 * (NUM_TONES - 1 - index));
					} finally {
						track.release();
					}
				}
			}
		} catch (InterruptedException e) {
			// stop() was called
		}
	}

	public AudioTrack playSound(int index) {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_FLOAT,
				4 * SAMPLES_PER_TONE, AudioTrack.MODE_STATIC);
		track.write(buffer, index * SAMPLES_PER_TONE, SAMPLES_PER_TONE, AudioTrack.WRITE_BLOCKING);
		track.play();
		return track;
	}
}
