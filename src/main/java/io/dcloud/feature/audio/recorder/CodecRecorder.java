/*
 * Plugs a MediaCodec encoder into Recorder's capture steps. begin() configures and starts the
 * encoder, and write() pushes each PCM block in and drains finished frames. finish() sends
 * end-of-stream and drains until the encoder reports it, and release() frees the encoder after the
 * microphone. The aac flag picks the codec type and whether frames get an ADTS header.
 */
package io.dcloud.feature.audio.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the microphone's PCM with the device's media codec: aac as an ADTS stream, mp3 as its
 * own frames.
 */
public class CodecRecorder extends Recorder {
	private static final int BIT_RATE = 64000;
	/** ADTS sampling-frequency index of 44100 Hz. */
	private static final int ADTS_FREQ_INDEX = 4;
	private MediaCodec codec;
	private boolean aac;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	/**
	 * Count of 16-bit samples queued so far; each buffer is stamped samples*1000000/44100
	 * microseconds, so after 44100 samples the next one is stamped 1000000, one second.
	 */
	private long samples;

	/**
	 * Must run before start(), which reads params; no constructor here sets them.
	 */
	public void setParams(RecordParams params) {
		this.params = params;
	}

	@Override
	protected void begin() throws IOException {
		aac = params.format.equalsIgnoreCase("aac");
		String mime = aac ? MediaFormat.MIMETYPE_AUDIO_AAC : CodecSupport.MIME_MP3;
		MediaFormat format = MediaFormat.createAudioFormat(mime, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		if (aac) {
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		}
		codec = MediaCodec.createEncoderByType(mime);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
	}

	@Override
	protected void write(byte[] pcm, int length) throws IOException {
		int offset = 0;
		while (offset < length) {
			int index = codec.dequeueInputBuffer(10000);
			if (index >= 0) {
				ByteBuffer in = codec.getInputBuffer(index);
				in.clear();
				// A block can be larger than one input buffer, so the loop puts in what fits and
				// queues further buffers until all length bytes are in; n bytes are n/2 samples.
				int n = Math.min(in.remaining(), length - offset);
				in.put(pcm, offset, n);
				codec.queueInputBuffer(index, 0, n, samples * 1000000L / SAMPLE_RATE, 0);
				samples += n / 2;
				offset += n;
			}
			drain(false);
		}
	}

	@Override
	protected void finish() throws IOException {
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			// If no input buffer frees within 10 ms, no end flag is queued, and drain(true)
			// returns at its first 10 ms timeout instead.
			codec.queueInputBuffer(index, 0, 0, samples * 1000000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
		drain(true);
	}

	@Override
	public void release() {
		super.release();
		if (codec != null) {
			codec.release();
			codec = null;
		}
	}

	/** Writes what the encoder has ready; at the end, until it reports the end of the stream. */
	private void drain(boolean end) throws IOException {
		while (true) {
			int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return;
			}
			if (index < 0) {
				continue;
			}
			// Codec-config buffers are not written to the file, and neither are empty ones.
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
				ByteBuffer buf = codec.getOutputBuffer(index);
				byte[] frame = new byte[info.size];
				buf.position(info.offset);
				buf.get(frame);
				if (aac) {
					out.write(adtsHeader(frame.length + 7));
				}
				out.write(frame);
			}
			codec.releaseOutputBuffer(index, false);
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				return;
			}
		}
	}

	/** The 7-byte ADTS header of one AAC-LC mono frame of the given length (header included). */
	private static byte[] adtsHeader(int length) {
		int profile = 2, channels = 1;
		// For a frame of length 107: byte 2 is 64+16+0=80, byte 3 is 64+(107>>11)=64, byte 4 is
		// 107>>3=13, byte 5 is (3<<5)+0x1F=127.
		return new byte[]{(byte) 0xFF, (byte) 0xF1,
				(byte) (((profile - 1) << 6) + (ADTS_FREQ_INDEX << 2) + (channels >> 2)),
				(byte) (((channels & 3) << 6) + (length >> 11)),
				(byte) ((length & 0x7FF) >> 3),
				(byte) (((length & 7) << 5) + 0x1F),
				(byte) 0xFC};
	}
}
