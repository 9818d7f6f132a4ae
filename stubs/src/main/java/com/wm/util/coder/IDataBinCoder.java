// Stand-in for the host's com.wm.util.coder.IDataBinCoder: turns an IData into bytes and back,
// keeping the order of its entries. Strings, nested IData, arrays and byte arrays have their own
// forms; other serializable values go through Java serialization. An InputStream is not read: it
// keeps its key and place as the STREAM_PLACEHOLDER string.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

/**
 * Bytes follow this stub's own layout, a type byte per value and int length prefixes, not the host
 * coder's, so data encoded by one does not decode with the other.
 */
public class IDataBinCoder {
    public static final String STREAM_PLACEHOLDER = "(stream not encoded)";

    private static final int NULL = 0, STRING = 1, IDATA = 2, ARRAY = 3, BYTES = 4, STREAM = 5, SERIALIZED = 6;

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        encode(bytes, data);
        return bytes.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void encode(OutputStream out, IData data) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        writeValue(dataOut, data);
        dataOut.flush();
    }

    public IData decode(InputStream in) throws IOException {
        Object value = readValue(new DataInputStream(in));
        if (!(value instanceof IData)) {
            throw new IOException("The data does not hold an IData");
        }
        return (IData) value;
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof IData) {
            out.writeByte(IDATA);
            IDataCursor cursor = ((IData) value).getCursor();
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            DataOutputStream entriesOut = new DataOutputStream(entries);
            int count = 0;
            while (cursor.next()) {
                writeBytes(entriesOut, cursor.getKey().getBytes(StandardCharsets.UTF_8));
                writeValue(entriesOut, cursor.getValue());
                count++;
            }
            cursor.destroy();
            out.writeInt(count);
            entriesOut.flush();
            entries.writeTo(out);
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof Object[]) {
            out.writeByte(ARRAY);
            writeBytes(out, value.getClass().getComponentType().getName().getBytes(StandardCharsets.UTF_8));
            Object[] array = (Object[]) value;
            out.writeInt(array.length);
            for (Object element : array) {
                writeValue(out, element);
            }
        } else if (value instanceof InputStream) {
            out.writeByte(STREAM);
        } else if (value instanceof Serializable) {
            out.writeByte(SERIALIZED);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
            objectOut.writeObject(value);
            objectOut.close();
            writeBytes(out, bytes.toByteArray());
        } else {
            throw new IOException("Cannot encode a value of " + value.getClass());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case NULL:
                return null;
            case STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case IDATA:
                IData data = IDataFactory.create();
                IDataCursor cursor = data.getCursor();
                for (int count = in.readInt(); count > 0; count--) {
                    String key = new String(readBytes(in), StandardCharsets.UTF_8);
                    cursor.insertAfter(key, readValue(in));
                }
                cursor.destroy();
                return data;
            case BYTES:
                return readBytes(in);
            case ARRAY:
                Object array = Array.newInstance(loadClass(new String(readBytes(in), StandardCharsets.UTF_8)), in.readInt());
                for (int i = 0; i < Array.getLength(array); i++) {
                    Array.set(array, i, readValue(in));
                }
                return array;
            case STREAM:
                return STREAM_PLACEHOLDER;
            case SERIALIZED:
                try (ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
                    return objectIn.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            default:
                throw new IOException("Unknown value type " + type);
        }
    }

    private static Class<?> loadClass(String name) throws IOException {
        try {
            return Class.forName(name, false, IDataBinCoder.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
