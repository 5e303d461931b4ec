// Stand-in for the outside framework's image-loader FailReason: why Universal Image Loader could not load an image.
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason {
	private final com.nostra13.universalimageloader.core.assist.FailReason reason;

	public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
		this.reason = reason;
	}

	/** IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY or UNKNOWN. */
	public String getType() {
		return reason == null || reason.getType() == null ? "UNKNOWN" : reason.getType().name();
	}

	public Throwable getCause() {
		return reason == null ? null : reason.getCause();
	}
}
