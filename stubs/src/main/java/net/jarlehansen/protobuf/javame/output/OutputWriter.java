// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. Writes fields in the wire format.
package net.jarlehansen.protobuf.javame.output;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class OutputWriter {
    private final CodedOutputStream out;

    public OutputWriter(OutputStream out) {
        this.out = CodedOutputStream.newInstance(out);
    }

    public void writeString(int fieldNumber, String value) throws IOException {
        out.writeString(fieldNumber, value);
    }

    public void writeInt(int fieldNumber, int value) throws IOException {
        out.writeInt32(fieldNumber, value);
    }

    public void writeLong(int fieldNumber, long value) throws IOException {
        out.writeInt64(fieldNumber, value);
    }

    public void writeBoolean(int fieldNumber, boolean value) throws IOException {
        out.writeBool(fieldNumber, value);
    }

    public void writeByteString(int fieldNumber, net.jarlehansen.protobuf.javame.ByteString value) throws IOException {
        out.writeBytes(fieldNumber, ByteString.copyFrom(value.toByteArray()));
    }

    /** Writes the tag and length prefix of a nested message; the caller then writes its fields. */
    public void writeMessage(int fieldNumber, int messageSize) throws IOException {
        out.writeTag(fieldNumber, 2);
        out.writeUInt32NoTag(messageSize);
    }

    public void writeList(int fieldNumber, int dataType, Vector list) throws IOException {
        if (dataType != ComputeSizeUtil.MESSAGE) {
            throw new IOException("Unsupported list data type " + dataType);
        }
        for (Object element : list) {
            AbstractOutputWriter message = (AbstractOutputWriter) element;
            writeMessage(fieldNumber, message.computeSize());
            message.writeFields(this);
        }
    }

    /** Flushes what the fields wrote; called at the end of every message, nested ones too. */
    public void writeData() throws IOException {
        out.flush();
    }
}
