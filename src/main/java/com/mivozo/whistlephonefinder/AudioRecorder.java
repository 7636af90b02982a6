/*
 * Wraps a microphone AudioRecord and hands out only loud frames. The constructor first tries 44100
 * Hz mono 16-bit. If that throws, it searches other formats. readLoudFrame fills one fixed
 * 2048-byte buffer and returns it, or null when the frame is quiet.
 */
package com.mivozo.whistlephonefinder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder {
	private AudioRecord recorder;
	private byte[] buffer;		
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int bufferSize = 2048;
	private int sampleRate = 44100;

	private static int[] sampleRates = {8000,11025,22050,44100};

	public AudioRecorder() {
		try{
			// The minimum buffer size is used for the platform recorder. Reads still use the
			// separate 2048-byte buffer.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,channelConfig,audioFormat,AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat));	
		}catch(Exception ex){
			recorder = this.findRecorder();
		}
		this.buffer = new byte[bufferSize];   		
	}

	/**
	 * Tries each sample rate from lowest to highest, 8-bit before 16-bit, and mono before stereo.
	 * It returns the first recorder that reaches STATE_INITIALIZED, or null if none does.
	 * Combinations whose minimum buffer size is ERROR_BAD_VALUE are skipped.
	 */
	public AudioRecord findRecorder() {					
		for(int rate : sampleRates) {						
			for(short format : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
				for(short channel : new short[] { AudioFormat.CHANNEL_IN_MONO,AudioFormat.CHANNEL_IN_STEREO}) {
					int bufSize = 0;
					try{
						bufSize = AudioRecord.getMinBufferSize(rate,channel,format);
						
						if(bufSize != AudioRecord.ERROR_BAD_VALUE){
							
						}else{
							continue;
						}
					}catch(Exception ex){
						continue;
					}
					try {
						AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channel, format, bufSize);						
						if (recorder.getState() == AudioRecord.STATE_INITIALIZED){									
							return recorder;
						}
					} catch (Exception e) {					
					}
				}
			}
		}
		return null;
	}
		
	public AudioRecord getRecorder(){
		return recorder;				
	}	 	
	
	public void startRecording(){		
		try {			
			recorder.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void stopRecording(){				
		try {						
			recorder.stop();
			recorder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Treats the buffer as 1024 little-endian 16-bit samples and adds up their absolute values.
	 * The returned array is reused, so the next call overwrites it.
	 */
	public byte[] readLoudFrame() {
		recorder.read(buffer,0,bufferSize);
		int sumLevel = 0;
		for (int i = 0; i < bufferSize; i += 2) {
			sumLevel += Math.abs((short) ((buffer[i] & 0xff) | buffer[i + 1] << 8));
		}
		// Dividing by 2048 and then 2 equals the sum divided by 4096, which is a quarter of the
		// mean amplitude. For example, if every sample is 120, the sum is 122880, and 122880 /
		// 2048 / 2 = 30, so the frame is kept. A mean below about 120 returns null.
		if (sumLevel / bufferSize / 2 < 30) {
			return null;
		}
		return buffer;
	}	
}
