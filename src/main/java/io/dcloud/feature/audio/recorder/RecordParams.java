package io.dcloud.feature.audio.recorder;

import io.dcloud.common.DHInterface.IWebview;

/**
 * One recording request: the output format ("aac", "mp3", or another for raw PCM), the absolute
 * file path and the webview that asked for it.
 */
public class RecordParams {
	public String format;
	public String path;
	public IWebview webview;
}
