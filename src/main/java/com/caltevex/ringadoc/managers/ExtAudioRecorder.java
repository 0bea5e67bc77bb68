/*
 * Records microphone audio to a file in one of two modes, fixed when the recorder is made.
 * Compressed mode leaves everything to MediaRecorder. Uncompressed mode writes a placeholder
 * header, and start then runs a thread that copies AudioRecord buffers after it; stop ends that
 * thread and rewrites the header with the final byte count. dataSize, recording and the file are
 * shared by the caller's thread and the reader thread, and stop's join orders their last writes
 * before the header rewrite.
 */
package com.caltevex.ringadoc.managers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records from the microphone. Uncompressed: 16-bit mono PCM through AudioRecord, written as a
 * WAV file whose RIFF header sizes are filled in at stop. Compressed: AMR through MediaRecorder.
 * Use: getInstanse, setOutputFile, prepare, start, stop, release.
 */
public class ExtAudioRecorder {

	private static final String TAG = "[ExtAudioRecorder]";
	private static final int SAMPLE_RATE = 8000;
	/**
	 * Bytes in the WAV header; audio data starts at this offset.
	 */
	private static final int HEADER_SIZE = 44;

	private final boolean compressed;
	private String filePath;
	private MediaRecorder mediaRecorder;
	private AudioRecord audioRecord;
	private RandomAccessFile wavFile;
	private Thread readThread;
	private volatile boolean recording;
	/**
	 * Bytes of PCM after the header; only the reader thread adds to it while recording.
	 */
	private int dataSize;

	private ExtAudioRecorder(boolean compressed) {
		this.compressed = compressed;
	}

	public static ExtAudioRecorder getInstanse(Boolean recordingCompressed) {
		return new ExtAudioRecorder(recordingCompressed);
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	public void prepare() {
		try {
			if (compressed) {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(filePath);
				mediaRecorder.prepare();
			} else {
				// The larger of the device minimum and 4096, the size of each read in start, so
				// one read fits in the record buffer.
				int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				wavFile = new RandomAccessFile(filePath, "rw");
				wavFile.setLength(0);
				dataSize = 0;
				writeHeader();
			}
		} catch (IOException e) {
			Log.e(TAG, "prepare failed", e);
		}
	}

	public void start() {
		if (compressed) {
			mediaRecorder.start();
			return;
		}
		// Set before the thread starts, so its loop does not exit on the first check.
		recording = true;
		audioRecord.startRecording();
		readThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					while (recording) {
						int read = audioRecord.read(buffer, 0, buffer.length);
						if (read > 0) {
							wavFile.write(buffer, 0, read);
							dataSize += read;
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "write failed", e);
				}
			}
		});
		readThread.start();
	}

	public void stop() {
		if (compressed) {
			mediaRecorder.stop();
			return;
		}
		recording = false;
		try {
			// Waiting for the reader means no buffer is written after writeHeader moves the file
			// pointer, and dataSize is final when the header is written.
			readThread.join();
			audioRecord.stop();
			writeHeader();
			wavFile.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			Log.e(TAG, "stop failed", e);
		}
	}

	public void release() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
		if (audioRecord != null) {
			audioRecord.release();
		}
	}

	/** The 44-byte RIFF/WAVE header for the data written so far, at the start of the file. */
	private void writeHeader() throws IOException {
		// 16-bit mono is 2 bytes per sample, so 8000 samples/s give 16000 bytes/s; the block align
		// below is likewise 2.
		int byteRate = SAMPLE_RATE * 2;
		wavFile.seek(0);
		wavFile.writeBytes("RIFF");
		// RandomAccessFile writes big-endian and WAV is little-endian, hence reverseBytes. The
		// RIFF size counts everything after these first 8 bytes: for 16000 bytes of audio, 36 +
		// 16000 = 16036.
		wavFile.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
		wavFile.writeBytes("WAVEfmt ");
		wavFile.writeInt(Integer.reverseBytes(16));
		wavFile.writeShort(Short.reverseBytes((short) 1));
		wavFile.writeShort(Short.reverseBytes((short) 1));
		wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		wavFile.writeInt(Integer.reverseBytes(byteRate));
		wavFile.writeShort(Short.reverseBytes((short) 2));
		wavFile.writeShort(Short.reverseBytes((short) 16));
		wavFile.writeBytes("data");
		wavFile.writeInt(Integer.reverseBytes(dataSize));
		// Leaves the pointer at the end of the data, so later writes append.
		wavFile.seek(HEADER_SIZE + dataSize);
	}
}
