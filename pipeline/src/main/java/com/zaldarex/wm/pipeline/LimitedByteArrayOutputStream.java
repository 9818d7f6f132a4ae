/*
 * Byte-array output stream that drops, without error, any write that would take its size past
 * dataLimit and records that this happened, so a caller can encode first and check isLimitExceeded
 * afterwards.
 */
package com.zaldarex.wm.pipeline;

import java.io.ByteArrayOutputStream;

public class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
	private final int dataLimit;
	private boolean limitExceeded = false;

	public LimitedByteArrayOutputStream(int dataLimit) {
		this.dataLimit = dataLimit;
	}

	/* (non-Javadoc)
	 * @see java.io.ByteArrayOutputStream#write(int)
	 */
	public synchronized void write(int b) {
		if (dataLimit > 0 && (count + 1) > dataLimit) {
			limitExceeded = true;
			return;
		}
		super.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
	 */
	public synchronized void write(byte[] b, int off, int len) {
		// Example: with limit 1024 and 1000 bytes held, a 30-byte write would reach 1030 and is
		// dropped whole. A limit of zero or less never drops a write.
		if (dataLimit > 0 && (count + len) > dataLimit) {
			limitExceeded = true;
			return;
		}
		super.write(b, off, len);
	}

	public boolean isLimitExceeded() {
		return limitExceeded;
	}

	public byte[] getInternalBuffer() {
		// Returns the backing array itself, whose length can exceed size(); only the first size()
		// bytes are data.
		return buf;
	}
}
