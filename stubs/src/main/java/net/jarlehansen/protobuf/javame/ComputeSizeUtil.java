// Stand-in for the protobuf runtime for Java ME that the generated Proxy messages use (no Maven
// Central artifact serves it): the members those messages call, handing the wire format on to
// com.google.protobuf:protobuf-java. Sizes of fields as they are written, tag included.
package net.jarlehansen.protobuf.javame;

import com.google.protobuf.CodedOutputStream;

import java.util.Vector;

public final class ComputeSizeUtil {
    /** The data type code of nested messages in lists. */
    public static final int MESSAGE = 8;

    private ComputeSizeUtil() {
    }

    public static int computeStringSize(int fieldNumber, String value) {
        return CodedOutputStream.computeStringSize(fieldNumber, value);
    }

    public static int computeIntSize(int fieldNumber, int value) {
        return CodedOutputStream.computeInt32Size(fieldNumber, value);
    }

    public static int computeLongSize(int fieldNumber, long value) {
        return CodedOutputStream.computeInt64Size(fieldNumber, value);
    }

    public static int computeBooleanSize(int fieldNumber, boolean value) {
        return CodedOutputStream.computeBoolSize(fieldNumber, value);
    }

    public static int computeByteStringSize(int fieldNumber, ByteString value) {
        return CodedOutputStream.computeByteArraySize(fieldNumber, value.toByteArray());
    }

    /** The tag, the length prefix and a nested message of the given size. */
    public static int computeMessageSize(int fieldNumber, int messageSize) {
        return CodedOutputStream.computeTagSize(fieldNumber) + CodedOutputStream.computeUInt32SizeNoTag(messageSize)
                + messageSize;
    }

    public static int computeListSize(int fieldNumber, int dataType, Vector list) {
        if (dataType != MESSAGE) {
            throw new IllegalArgumentException("Unsupported list data type " + dataType);
        }
        int size = 0;
        for (Object element : list) {
            size += computeMessageSize(fieldNumber, ((AbstractOutputWriter) element).computeSize());
        }
        return size;
    }
}
