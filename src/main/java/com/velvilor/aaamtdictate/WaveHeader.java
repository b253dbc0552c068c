package com.velvilor.aaamtdictate;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte RIFF/WAVE header of a recording, as the recorder, SplitFileTask and MergeFilesTask
 * write it.
 */
public class WaveHeader {

	private short format;
	private short numChannels;
	private int sampleRate;
	private short bitsPerSample;
	private int numBytes;

	/** Reads the header from the start of the stream; all fields are little-endian. */
	public void read(DataInputStream in) throws IOException {
		byte[] head = new byte[44];
		// Fewer than 44 bytes in the stream throws EOFException.
		in.readFully(head);
		ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		// Fixed offsets: 20 format, 22 channels, 24 rate, 34 bits per sample and 40 data size. The
		// RIFF and chunk tags are not checked.
		format = bb.getShort(20);
		numChannels = bb.getShort(22);
		sampleRate = bb.getInt(24);
		bitsPerSample = bb.getShort(34);
		numBytes = bb.getInt(40);
	}

	/** The header's data-size field. */
	public int getNumBytes() {
		return numBytes;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public short getNumChannels() {
		return numChannels;
	}

	@Override
	public String toString() {
		return "WaveHeader format=" + format + " channels=" + numChannels + " rate=" + sampleRate
				+ " bits=" + bitsPerSample + " bytes=" + numBytes;
	}
}
