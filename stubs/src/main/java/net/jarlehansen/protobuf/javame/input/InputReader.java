// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. Reads fields in the wire format.
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;
import net.jarlehansen.protobuf.javame.ByteString;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class InputReader {
    private final CodedInputStream in;
    private int previousTag;

    /** Unknown fields are skipped, so the handler is not asked about them. */
    public InputReader(byte[] data, UnknownTagHandler unknownTagHandler) {
        this.in = CodedInputStream.newInstance(data);
    }

    public InputReader(InputStream input, UnknownTagHandler unknownTagHandler) {
        this.in = CodedInputStream.newInstance(input);
    }

    /** The number of the next field, or 0 at the end of the data. */
    public int getNextFieldNumber() throws IOException {
        previousTag = in.readTag();
        return previousTag >>> 3;
    }

    /** Skips the content of the field whose tag was read last. */
    public void getPreviousTagDataTypeAndReadContent() throws IOException {
        in.skipField(previousTag);
    }

    public String readString(int fieldNumber) throws IOException {
        return in.readString();
    }

    public int readInt(int fieldNumber) throws IOException {
        return in.readInt32();
    }

    public long readLong(int fieldNumber) throws IOException {
        return in.readInt64();
    }

    public boolean readBoolean(int fieldNumber) throws IOException {
        return in.readBool();
    }

    public ByteString readByteString(int fieldNumber) throws IOException {
        return ByteString.copyFrom(in.readByteArray());
    }

    /** The bytes of the nested message in this field, as the one element of the vector. */
    public Vector readMessages(int fieldNumber) throws IOException {
        Vector messages = new Vector();
        messages.addElement(in.readByteArray());
        return messages;
    }
}
