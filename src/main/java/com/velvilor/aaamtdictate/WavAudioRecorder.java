package com.velvilor.aaamtdictate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as mono 16-bit PCM at 44100 Hz into a WAV file. The 44-byte header is
 * written the way SplitFileTask and MergeFilesTask write theirs: its data-size field holds the
 * length of the whole file.
 */
public class WavAudioRecorder {

	/**
	 * Moves INITIALIZING, then READY after prepare, RECORDING after start, and STOPPED after stop;
	 * ERROR when the microphone or file cannot be opened.
	 */
	public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

	private static final int SAMPLE_RATE = 44100;

	private AudioRecord audioRecord;
	private byte[] buffer;
	private String filePath;
	private RandomAccessFile randomAccessWriter;
	private Thread recordingThread;
	/**
	 * Volatile because the recording thread polls it to end its loop while stop sets it from the
	 * caller's thread.
	 */
	private volatile State state;

	/** Gives a new recorder: INITIALIZING when the microphone could be opened, else ERROR. */
	public static WavAudioRecorder getInstance() {
		return new WavAudioRecorder();
	}

	private WavAudioRecorder() {
		try {
			// A negative error value here makes a line below throw, and the catch turns that into
			// ERROR.
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			buffer = new byte[bufferSize];
			state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
		} catch (Exception e) {
			Log.e("WavAudioRecorder", "AudioRecord could not be created", e);
			state = State.ERROR;
		}
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	/** Opens the output file and keeps room for the header. */
	public void prepare() {
		try {
			randomAccessWriter = new RandomAccessFile(filePath, "rw");
			// Truncating first means a shorter take leaves no tail of an older file behind it.
			randomAccessWriter.setLength(0);
			// Forty-four zero bytes hold the header's place until stop overwrites them.
			randomAccessWriter.write(new byte[44]);
			state = State.READY;
		} catch (IOException e) {
			Log.e("WavAudioRecorder", "cannot open " + filePath, e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			return;
		}
		audioRecord.startRecording();
		state = State.RECORDING;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (state == State.RECORDING) {
						// Zero or negative results carry no samples and are skipped.
						int read = audioRecord.read(buffer, 0, buffer.length);
						if (read > 0) {
							randomAccessWriter.write(buffer, 0, read);
						}
					}
				} catch (IOException e) {
					Log.e("WavAudioRecorder", "cannot write " + filePath, e);
				}
			}
		});
		recordingThread.start();
	}

	/** Stops recording and writes the header over the room kept for it. */
	public void stop() {
		if (state != State.RECORDING) {
			return;
		}
		// STOPPED must be set before join, or the loop never ends and join waits forever.
		state = State.STOPPED;
		audioRecord.stop();
		try {
			recordingThread.join();
			// Includes the 44 header bytes: one second is 88200 sample bytes plus 44, which makes
			// 88244.
			long fileLength = randomAccessWriter.length();
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// PCM format 1, one channel, byte rate 44100 × 2 = 88200, block align 2, 16 bits.
			header.put("RIFF".getBytes()).putInt((int) (fileLength + 36)).put("WAVE".getBytes())
					.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
					.put("data".getBytes()).putInt((int) fileLength);
			randomAccessWriter.seek(0);
			randomAccessWriter.write(header.array());
			randomAccessWriter.close();
		} catch (InterruptedException e) {
			// Leaves the header unwritten and the file open.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			Log.e("WavAudioRecorder", "cannot finish " + filePath, e);
		}
	}

	public void release() {
		// Does nothing unless recording, so release is also fine after stop.
		stop();
		if (audioRecord != null) {
			audioRecord.release();
		}
	}

	public State getState() {
		return state;
	}
}
