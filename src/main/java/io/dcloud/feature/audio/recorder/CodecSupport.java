package io.dcloud.feature.audio.recorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Which encoders this device offers to the recorders.
 */
public class CodecSupport {
	static final String MIME_MP3 = "audio/mpeg";

	/** True when a media codec on the device encodes mp3. */
	public static boolean isMp3Supported() {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MIME_MP3)) {
					return true;
				}
			}
		}
		return false;
	}
}
