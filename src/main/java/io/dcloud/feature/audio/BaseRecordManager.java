package io.dcloud.feature.audio;

/**
 * What the audio feature asks of a recording manager once a recording has started.
 */
public abstract class BaseRecordManager {
	public abstract void stop();

	public abstract void pause();

	public abstract void release();
}
