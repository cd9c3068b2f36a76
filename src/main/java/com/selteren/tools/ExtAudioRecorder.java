package com.selteren.tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records audio with AudioRecord into an uncompressed PCM .wav file. Errors are logged and put
 * the recorder into the error state, in which every further call does nothing; no method throws.
 * Use: setOutputFile, prepare, start, stop, release.
 */
public class ExtAudioRecorder {

	private static final String TAG = "* ExtAudioRecorder *";

	/** Length of the RIFF/WAVE header written before the samples. */
	static final int HEADER_LENGTH = 44;

	private enum State { INITIALIZING, READY, RECORDING, STOPPED, ERROR }

	private State state = State.INITIALIZING;
	private AudioRecord audioRecord;
	private final int sampleRate;
	private final short channels;
	private final short bitsPerSample;
	private final int bufferSize;
	private String filePath;
	private RandomAccessFile file;
	/** Bytes of samples written so far. */
	private int payloadSize;
	/** Highest absolute sample since the last getMaxAmplitude call. */
	private volatile int maxAmplitude;
	private volatile boolean recording;
	private Thread recordingThread;

	/**
	 * @param uncompressed the recorder always writes uncompressed PCM
	 * @param audioSource a MediaRecorder.AudioSource value
	 * @param channelConfig AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO
	 * @param audioFormat AudioFormat.ENCODING_PCM_16BIT or ENCODING_PCM_8BIT
	 */
	public ExtAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		this.sampleRate = sampleRate;
		this.channels = (short) ((channelConfig == AudioFormat.CHANNEL_IN_STEREO || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) ? 2 : 1);
		this.bitsPerSample = (short) (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
		// at least a quarter of a second of audio
		this.bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), sampleRate * channels * bitsPerSample / 8 / 4);
		try {
			audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord could not be initialized");
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Recorder could not be created", e);
			state = State.ERROR;
		}
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING) {
			filePath = path;
		}
	}

	/** Opens the output file and writes a header for an empty recording. */
	public void prepare() {
		if (state != State.INITIALIZING || filePath == null) {
			Log.e(TAG, "prepare() called in state " + state + " or without output file");
			state = State.ERROR;
			return;
		}
		try {
			file = new RandomAccessFile(filePath, "rw");
			file.setLength(0);
			file.write(getWavHeader(sampleRate, channels, bitsPerSample, 0));
			payloadSize = 0;
			state = State.READY;
		} catch (IOException e) {
			Log.e(TAG, "Output file could not be written", e);
			state = State.ERROR;
		}
	}

	/** Starts recording; the samples are written on a background thread until stop. */
	public void start() {
		if (state != State.READY) {
			Log.e(TAG, "start() called in state " + state);
			state = State.ERROR;
			return;
		}
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Recording could not be started", e);
			state = State.ERROR;
			return;
		}
		recording = true;
		state = State.RECORDING;
		recordingThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize / 2];
				while (recording) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					if (read > 0) {
						writeSamples(buffer, read);
					}
				}
			}
		};
		recordingThread.start();
	}

	private void writeSamples(byte[] buffer, int length) {
		int max = 0;
		if (bitsPerSample == 16) {
			// little endian 16 bit samples
			for (int i = 0; i + 1 < length; i += 2) {
				max = Math.max(max, Math.abs((short) ((buffer[i + 1] << 8) | (buffer[i] & 0xff))));
			}
		} else {
			// unsigned 8 bit samples around 128, scaled to the 16 bit range
			for (int i = 0; i < length; i++) {
				max = Math.max(max, Math.abs((buffer[i] & 0xff) - 128) << 8);
			}
		}
		synchronized (this) {
			maxAmplitude = Math.max(maxAmplitude, max);
		}
		try {
			file.write(buffer, 0, length);
			payloadSize += length;
		} catch (IOException e) {
			Log.e(TAG, "Samples could not be written", e);
			recording = false;
		}
	}

	/** Stops recording and completes the header with the recorded length. */
	public void stop() {
		if (state != State.RECORDING) {
			Log.e(TAG, "stop() called in state " + state);
			return;
		}
		recording = false;
		try {
			audioRecord.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Recording could not be stopped", e);
		}
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			file.seek(0);
			file.write(getWavHeader(sampleRate, channels, bitsPerSample, payloadSize));
			file.close();
			file = null;
			state = State.STOPPED;
		} catch (IOException e) {
			Log.e(TAG, "Header could not be written", e);
			state = State.ERROR;
		}
	}

	/** Frees the recorder; a running recording is stopped and kept. */
	public void release() {
		if (state == State.RECORDING) {
			stop();
		}
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				Log.e(TAG, "Output file could not be closed", e);
			}
			file = null;
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * Returns the highest absolute sample value (0 to 32767) since the last call, and 0 when not
	 * recording.
	 */
	public int getMaxAmplitude() {
		if (state != State.RECORDING) {
			return 0;
		}
		synchronized (this) {
			int result = maxAmplitude;
			maxAmplitude = 0;
			return result;
		}
	}

	/**
	 * The 44 byte header of a PCM .wav file: RIFF chunk, "fmt " chunk and the start of the "data"
	 * chunk, whose length is dataLength bytes. All numbers are little endian.
	 */
	static byte[] getWavHeader(int sampleRate, short channels, short bitsPerSample, int dataLength) {
		int blockAlign = channels * bitsPerSample / 8;
		byte[] header = new byte[HEADER_LENGTH];
		putAscii(header, 0, "RIFF");
		putInt(header, 4, 36 + dataLength);
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16);				// length of the fmt chunk
		putShort(header, 20, 1);			// PCM
		putShort(header, 22, channels);
		putInt(header, 24, sampleRate);
		putInt(header, 28, sampleRate * blockAlign);	// bytes per second
		putShort(header, 32, blockAlign);
		putShort(header, 34, bitsPerSample);
		putAscii(header, 36, "data");
		putInt(header, 40, dataLength);
		return header;
	}

	private static void putAscii(byte[] b, int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int offset, int value) {
		putShort(b, offset, value);
		putShort(b, offset + 2, value >>> 16);
	}

	private static void putShort(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >>> 8);
	}
}
