package io.dcloud.feature.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Captures 16-bit mono PCM from the microphone on a worker thread and hands each block to
 * {@link #write}. stop() ends the capture and completes the file; cancel() ends it and deletes the
 * file; both do nothing once the recording has ended.
 */
public abstract class Recorder {
	protected static final int SAMPLE_RATE = 44100;
	protected RecordParams params;
	protected OutputStream out;
	private AudioRecord audioRecord;
	private Thread worker;
	private volatile boolean recording;
	private volatile boolean paused;
	private IOException failure;

	public void start() throws IOException {
		File file = new File(params.path);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 4096);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			release();
			throw new IOException("microphone unavailable");
		}
		out = new FileOutputStream(file);
		try {
			begin();
		} catch (IOException | RuntimeException e) {
			out.close();
			file.delete();
			release();
			throw e;
		}
		audioRecord.startRecording();
		recording = true;
		final byte[] buffer = new byte[bufferSize];
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (recording) {
						if (paused) {
							Thread.sleep(10);
							continue;
						}
						int n = audioRecord.read(buffer, 0, buffer.length);
						if (n > 0) {
							write(buffer, n);
						}
					}
				} catch (IOException e) {
					failure = e;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, "audio-recorder");
		worker.start();
	}

	/** Ends the capture and completes the file; false when no recording was in progress. */
	public boolean stop() {
		if (!end()) {
			return false;
		}
		try {
			if (failure == null) {
				finish();
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/** Stops reading the microphone until the recording ends; what was written stays. */
	public void pause() {
		paused = true;
	}

	/** Ends a recording in progress and deletes its file. */
	public void cancel() {
		if (!end()) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		new File(params.path).delete();
	}

	public void release() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private boolean end() {
		if (!recording) {
			return false;
		}
		recording = false;
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		return true;
	}

	/** Called before the capture starts, after the file is opened. */
	protected void begin() throws IOException {
	}

	/** One block of PCM from the microphone, on the worker thread. */
	protected abstract void write(byte[] pcm, int length) throws IOException;

	/** Called once after the capture has ended, before the file is closed. */
	protected void finish() throws IOException {
	}
}
