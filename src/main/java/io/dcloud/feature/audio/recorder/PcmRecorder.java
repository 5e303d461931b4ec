package io.dcloud.feature.audio.recorder;

import java.io.IOException;

/**
 * Writes the microphone's raw 16-bit mono PCM (44.1 kHz) to the file as it comes.
 */
public class PcmRecorder extends Recorder {
	public PcmRecorder(RecordParams params) {
		this.params = params;
	}

	@Override
	protected void write(byte[] pcm, int length) throws IOException {
		out.write(pcm, 0, length);
	}
}
