// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. Reads the size prefix of a delimited message.
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DelimitedSizeUtil {
    private DelimitedSizeUtil() {
    }

    public static int readDelimitedSize(InputStream input) throws IOException {
        int firstByte = input.read();
        if (firstByte < 0) {
            throw new EOFException("No delimited message in the stream");
        }
        return CodedInputStream.readRawVarint32(firstByte, input);
    }
}
