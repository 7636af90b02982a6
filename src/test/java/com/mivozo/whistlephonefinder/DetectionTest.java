/*
 * Scripted frames go into Robolectric's AudioRecord shadow and pass through three layers:
 * AudioRecorder's loudness filter, WhistleDetector's run of tone frames, and Vca's count of
 * events, which leads to an Activity3 start. microphone() must run before the first read because
 * it sets the global source that every read draws from. Settings reach the code under test only
 * through the preferences file that prefs() opens.
 */
package com.mivozo.whistlephonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Whistle detection: the microphone frames, the detector's window and Vca's count of events. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
	/**
	 * 2000 Hz at amplitude 8000 out of the 32767 a short holds. LOW_TONE is 500 Hz and QUIET is
	 * 1024 silent samples.
	 */
	static final byte[] WHISTLE = tone(2000, 8000);
	static final byte[] LOW_TONE = tone(500, 8000);
	static final byte[] QUIET = new byte[2048];

	/** 1024 samples of a sine, 16-bit little-endian mono at 44100 Hz. */
	static byte[] tone(int hz, int amplitude) {
		byte[] frame = new byte[2048];
		for (int i = 0; i < 1024; i++) {
			short sample = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 44100));
			// The low byte comes first: a sample of 8000 (0x1F40) is stored as 0x40, 0x1F.
			frame[2 * i] = (byte) sample;
			frame[2 * i + 1] = (byte) (sample >> 8);
		}
		return frame;
	}

	/** The microphone plays the given frames once, then silence. */
	static void microphone(byte[]... frames) {
		final Queue<byte[]> queue = new ArrayDeque<>(Arrays.asList(frames));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each read takes one whole queued frame, whatever size is asked for. Once the
				// queue is empty, every read gets QUIET. Reads are synchronized so that two
				// threads never take the same frame.
				byte[] frame = queue.isEmpty() ? QUIET : queue.poll();
				System.arraycopy(frame, 0, data, offset, size);
				return size;
			}
		});
	}

	static Intent nextStartedActivity(long timeoutMillis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent started;
		// getNextStartedActivity removes what it returns. With a timeout of 0 the body never runs,
		// so the call is one immediate check that gives null if nothing has started.
		while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return started;
	}

	static SharedPreferences prefs() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private Vca vca;

	@After
	public void stopService() {
		if (vca != null) {
			vca.onStartCommand(new Intent().putExtra("action", "stop"), 0, 2);
		}
	}

	private void startVca(int sensitivity, boolean running) {
		// commit() writes synchronously, so the values are already in place when the service is
		// built on the next line.
		prefs().edit().putInt(Settings.sensitivityKey, sensitivity).putBoolean("running", running).commit();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Vca.class).putExtra("action", "start");
		vca = Robolectric.buildService(Vca.class, start).create().startCommand(0, 1).get();
	}

	@Test
	public void whistlingOpensTheAlarmScreen() throws Exception {
		microphone(WHISTLE, WHISTLE, WHISTLE, WHISTLE, WHISTLE, WHISTLE);
		startVca(Settings.sensitivityDefault, true);

		Intent alarm = nextStartedActivity(10000);
		assertNotNull("no alarm screen", alarm);
		assertEquals(Activity3.class.getName(), alarm.getComponent().getClassName());
	}

	@Test
	public void onlyThreeWhistleFramesInARowMakeAnEvent() throws Exception {
		// The runs are two whistles then QUIET, two then LOW_TONE, then three. Only the last run
		// reaches three, so exactly one event is expected.
		microphone(WHISTLE, WHISTLE, QUIET, WHISTLE, WHISTLE, LOW_TONE, WHISTLE, WHISTLE, WHISTLE);
		AudioRecorder recorder = new AudioRecorder();
		recorder.startRecording();
		WhistleDetector detector = new WhistleDetector(recorder);
		final AtomicInteger events = new AtomicInteger();
		detector.setListener(events::incrementAndGet);
		detector.start();
		Thread.sleep(1500);
		detector.stopWorker();
		assertEquals(1, events.get());
	}

	@Test
	public void eventsWithinTwoSecondsAreCountedAgainstTheSensitivity() throws Exception {
		microphone();
		startVca(8, true);
		for (int i = 0; i < 3; i++) {
			vca.onWhistleDetected();
		}
		assertNull(nextStartedActivity(0));
		// Just past the two-second window, so the earlier three events no longer count.
		Thread.sleep(2100);
		vca.onWhistleDetected();
		vca.onWhistleDetected();
		vca.onWhistleDetected();
		assertNull("an event 2 s later starts a new count", nextStartedActivity(0));
		vca.onWhistleDetected();
		// The fourth event in the new window reaches the count for sensitivity 8. A timeout of 0
		// means the start must already be recorded when onWhistleDetected returns.
		assertEquals(Activity3.class.getName(), nextStartedActivity(0).getComponent().getClassName());
	}

	@Test
	public void noAlarmOnceRunningIsCleared() throws Exception {
		microphone();
		startVca(10, false);
		vca.onWhistleDetected();
		vca.onWhistleDetected();
		assertNull(nextStartedActivity(0));
		assertTrue(shadowOf(vca).isStoppedBySelf());
	}

	@Test
	public void quietFramesAreDropped() {
		byte[] plus200 = new byte[2048];
		for (int i = 0; i < plus200.length; i += 2) {
			// Only the low bytes are set, so every little-endian sample is 0x00C8 = 200. QUIET
			// gives null and this frame does not, which puts the loudness threshold above 0 and at
			// or below 200.
			plus200[i] = (byte) 200;
		}
		microphone(QUIET, plus200);
		AudioRecorder recorder = new AudioRecorder();
		recorder.startRecording();
		assertNull(recorder.readLoudFrame());
		assertNotNull(recorder.readLoudFrame());
	}
}
