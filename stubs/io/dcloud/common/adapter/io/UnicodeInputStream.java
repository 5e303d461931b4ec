// Stand-in for the outside framework's UnicodeInputStream: reads a stream without its byte-order mark.
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream in;
	private boolean checked;

	/** defaultEncoding: the text's encoding when it has no BOM (the caller decodes the bytes). */
	public UnicodeInputStream(InputStream in, String defaultEncoding) {
		this.in = new PushbackInputStream(in, 4);
	}

	/** Drops a UTF-8, UTF-16 or UTF-32 BOM; anything else is pushed back. */
	private void skipBom() throws IOException {
		if (checked) {
			return;
		}
		checked = true;
		byte[] b = new byte[4];
		int n = 0, r;
		while (n < 4 && (r = in.read(b, n, 4 - n)) > 0) {
			n += r;
		}
		int bom = 0;
		if (n >= 4 && ((b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF)
				|| ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0))) {
			bom = 4;
		} else if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			bom = 3;
		} else if (n >= 2 && (((b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE))) {
			bom = 2;
		}
		if (n > bom) {
			in.unread(b, bom, n - bom);
		}
	}

	@Override
	public int read() throws IOException {
		skipBom();
		return in.read();
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		skipBom();
		return in.read(buffer, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
