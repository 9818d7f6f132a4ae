// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. A stream that ends after the given number of bytes of the stream it reads.
package net.jarlehansen.protobuf.javame.input;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelimitedInputStream extends FilterInputStream {
    private int remaining;

    public DelimitedInputStream(InputStream input, int limit) {
        super(input);
        this.remaining = limit;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = super.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int count = super.read(buffer, offset, Math.min(length, remaining));
        if (count > 0) {
            remaining -= count;
        }
        return count;
    }

    public long skip(long count) throws IOException {
        long skipped = super.skip(Math.min(count, Math.max(remaining, 0)));
        remaining -= (int) skipped;
        return skipped;
    }

    public int available() throws IOException {
        return Math.min(super.available(), remaining);
    }
}
