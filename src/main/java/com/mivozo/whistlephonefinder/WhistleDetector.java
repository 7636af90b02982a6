/*
 * Whistle detector whose start method runs this object as the Runnable of a separate worker
 * thread. The loop continues only while that worker is the current thread, so stopWorker, which
 * nulls it, ends the loop. Each loud frame from the recorder is checked by the musicg WhistleApi,
 * and a sliding window of the last three results counts the positives. When all three are
 * positive, the window is cleared and the listener is called on the worker thread. Quiet frames
 * push a negative result into the window.
 */
package com.mivozo.whistlephonefinder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

public class WhistleDetector extends Thread {
	public interface WhistleListener {
		public void onWhistleDetected();
	}

	private volatile Thread worker;
	private WhistleListener listener;
	private int detections = 0;

	private AudioRecorder recorder;
	private WhistleApi whistleApi;
	private WaveHeader waveHeader;

	private int whistleCount;
	private int windowSize = 3;
	private int threshold = 3;

	/**
	 * Always holds exactly windowSize results. whistleCount is the number of true values in it.
	 */
	private LinkedList<Boolean> history = new LinkedList<Boolean>();

	/**
	 * Fills the window with false values so getFirst and removeFirst never meet an empty list.
	 */
	private void resetHistory() {
		whistleCount = 0;
		history.clear();
		for (int i = 0; i < windowSize; i++) {
			history.add(Boolean.FALSE);
		}
	}

	/**
	 * Builds the wave header from the recorder's actual format. Encodings other than 8-bit or
	 * 16-bit leave quantization at 0, and any channel setup other than mono leaves channels at 0.
	 */
	public WhistleDetector(final AudioRecorder recorder) {
		this.recorder = recorder;

		AudioRecord aRecorder = recorder.getRecorder();
		int quantization = 0;
		int channels = 0;

		int audioFormat = aRecorder.getAudioFormat();
		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
			quantization = 16;
		} else if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
			quantization = 8;
		}

		int channelConfiguration = aRecorder.getChannelConfiguration();

		if (channelConfiguration == AudioFormat.CHANNEL_IN_MONO) {
			channels = 1;
		}

		waveHeader = new WaveHeader();
		waveHeader.setChannels(channels);
		waveHeader.setBitsPerSample(quantization);
		waveHeader.setSampleRate(aRecorder.getSampleRate());
		whistleApi = new WhistleApi(waveHeader);
	}

	public void stopWorker() {
		this.worker = null;
	}

	public void setListener(WhistleListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			resetHistory();
			final Thread thisThread = Thread.currentThread();

			while (this.worker == thisThread) {

				byte[] buffer = recorder.readLoudFrame();
				if (buffer != null) {
					try {
						boolean isWhistle = whistleApi.isWhistle(buffer);

						// The oldest result drops out of the window, and it is subtracted from the
						// count if it was a whistle.
						if (history.getFirst().booleanValue()) {
							whistleCount--;
						}

						history.removeFirst();
						history.add(isWhistle);

						if (isWhistle) {
							whistleCount++;
						}

						// With a window of 3 and a threshold of 3, three consecutive whistle
						// frames are needed. Clearing the window afterwards means the next
						// callback needs three fresh frames.
						if (whistleCount >= threshold) {
							resetHistory();
							detections++;
							if (listener != null) {
								listener.onWhistleDetected();
							}
						}
					} catch (Exception ex) {

					}
				} else {
					// A quiet frame counts as a non-whistle, so the window still slides and a gap
					// breaks a run.
					if (history.getFirst().booleanValue()) {
						whistleCount--;
					}
					history.removeFirst();
					history.add(Boolean.FALSE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void start() {
		// The worker is a new thread, not this Thread object. run compares against it to decide
		// whether to keep looping.
		worker = new Thread(this);
		worker.start();
	}
}
