package com.zaldarex.wm.common;

import com.zaldarex.wm.pipeline.GHTUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Encodes and decodes an {@link IData} payload together with meta data.
 * The encoded form is a record holding a "version" field, a "metadata"
 * string array whose entries have the form "index,type", and the
 * "payload" itself.  An index is the position of an element in the
 * depth-first walk of the payload, counting both arrays and their
 * elements.  On decoding, the byte arrays found at the indexes listed
 * in the meta data are replaced with {@link InputStream}s again.
 */
public class MetaDataDecoratedIDataCoder {
    private static final String VERSION_FIELD = "version";
    private static final String METADATA_FIELD = "metadata";
    private static final String PAYLOAD_FIELD = "payload";


    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private MetaDataDecoratedIDataCoder() {
    }

    /**
     * Expects a record from encode. The payload is changed in place and returned, so the caller's
     * payload object is modified. All three fields are checked before the version, so a missing
     * field is reported ahead of an unsupported version.
     */
    public static IData decode(IData data) {
        IDataCursor cursor = data.getCursor();
        try {
            String version = IDataUtil.getString(cursor, VERSION_FIELD);
            if (version == null) {
                throw new IllegalArgumentException("No 'version' field in the IData");
            }

            String[] metadata = IDataUtil.getStringArray(cursor, METADATA_FIELD);
            if (metadata == null) {
                throw new IllegalArgumentException("No 'metadata' field in the IData");
            }

            IData payload = IDataUtil.getIData(cursor, PAYLOAD_FIELD);
            if (payload == null) {
                throw new IllegalArgumentException("No 'payload' field in the IData");
            }

            if (version.equals("1.0") == false) {
                throw new IllegalArgumentException("Version " + version + " is not supported");
            }

            // Each metadata index must match the walk position of a byte array in this same
            // payload. A listed index that falls on a non-array value is left untouched.
            Version_1_0_Decoder dataVisitor = new Version_1_0_Decoder(X_createMetatypeMap(metadata));
            dataVisitor.decode(payload);
            return payload;
        } finally {
            cursor.destroy();
        }
    }

    /*
     * Wraps the payload in a record together with the version
     * and the meta data built from metatypeMap.
     */
    public static IData encode(IData payload, Map metatypeMap) {
        IData ret = IDataFactory.create();
        IDataCursor cursor = ret.getCursor();
        try {
            IDataUtil.put(cursor, VERSION_FIELD, "1.0");
            // The map's keys and values are turned into text with String.valueOf, so any key type
            // is accepted here. decode, however, can only read them back if each key prints as an
            // integer and no value contains a comma.
            IDataUtil.put(cursor, METADATA_FIELD, X_createMetatypeArray(metatypeMap));
            IDataUtil.put(cursor, PAYLOAD_FIELD, payload);
        } finally {
            cursor.destroy();
        }

        return ret;
    }

    /*
     * Reads every stream element fully, replaces it with a stream
     * over the read bytes and returns a map from the element's
     * index to those bytes.
     */
    public static Map readAndReplaceStreams(IData payload) {
        // Keys are autoboxed Integers, matching the Integer lookups in replaceStreams.
        final HashMap map = new HashMap();
        IDataWalker walker = new IDataWalker(payload);
        walker.doWalk(new IDataWalker.Handler() {
            @Override
            public boolean workLeft() {
                return true;
            }

            @Override
            public void processValue(int index, IDataCursor cursor, Object value) {
                // Only streams stored directly under a key are seen. Streams held inside arrays
                // are counted for the index but never passed to processValue.
                if (value instanceof InputStream) {
                    InputStream is = (InputStream) value;
                    BufferedInputStream bis = new BufferedInputStream(is);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int nread = 0;
                    try {
                        while ((nread = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, nread);
                        }
                        bos.close();
                        bis.close();
                    } catch (IOException ioe) {
                        // A stream that can't be read whole is neither stored nor put back: the
                        // failure goes on to the caller, and the pipeline keeps its own stream.
                        GHTUtil.error("readAndReplaceStreams", ioe);
                        throw new UncheckedIOException(ioe);
                    }
                    byte[] val = bos.toByteArray();
                    map.put(index, val);
                    // The original stream is left consumed, so it is swapped for a replayable one
                    // over the same bytes.
                    cursor.setValue(new ByteArrayInputStream(val));
                }
            }

            @Override
            public boolean handleArrayContents(int index, IDataCursor cursor, Object array) {
                return true;
            }
        });

        return map;
    }



    /*
     * Puts the values from streams back at their indexes (removing
     * them from the map) and returns a map marking each of those
     * indexes as "Stream".
     */
    public static Map replaceStreams(IData newPipeline, final Map streams) {
        // Entries are removed from streams as they are placed, so the caller's map is emptied of
        // every index that was found. Indexes that are never reached stay in it.
        final Map metaData = new HashMap();
        IDataWalker walker = new IDataWalker(newPipeline); 
        walker.doWalk(new IDataWalker.Handler() {
            @Override
            public boolean workLeft() {
                // The walk stops once every stream has been placed. With an empty map, nothing is
                // visited.
                return streams.size() > 0;
            }

            @Override
            public void processValue(int index, IDataCursor cursor, Object value) {
                Integer key = index;
                // The lookup only matches Integer keys, such as those from readAndReplaceStreams.
                Object val = streams.remove(key);
                if (val != null) {
                    cursor.setValue(val);
                    // The result is in the form that encode expects for its metatypeMap, e.g.
                    // {4="Stream"} becomes the entry "4,Stream".
                    metaData.put(key, "Stream");
                }
            }

            @Override
            public boolean handleArrayContents(int index, IDataCursor cursor, Object array) {
                return true;
            }
        });

        return metaData;
    }

    private static String[] X_createMetatypeArray(Map metatypeMap) {
        ArrayList ret = new ArrayList();
        Iterator it = metatypeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ret.add(String.valueOf(entry.getKey()) + "," + String.valueOf(entry.getValue()));
        }
        return (String[]) ret.toArray(new String[ret.size()]);
    }

    private static Map X_createMetatypeMap(String[] metadata) {
        Map ret = new HashMap();
        for (int i = 0; i < metadata.length; i++) {
               // For example, "4,Stream" gives key 4 and value "Stream". A later entry with the
               // same index replaces the earlier one. An entry with no comma, or with a key that
               // is not an integer, throws.
               String[] keyValuePair = metadata[i].split(",");
            ret.put(Integer.valueOf(keyValuePair[0]), keyValuePair[1]);
        }

        return ret;
    }

    private static class IDataWalker {
        public interface Handler {
            /*
             * The handler should return true if more work needs
             * to be done (given the Data set), otherwise false (and
             * the IDataWalker object will shortcircuit its movement
             * through the IData set).
             */
            public boolean workLeft();
            public void processValue(int index, IDataCursor cursor, Object value);
            public boolean handleArrayContents(int index, IDataCursor cursor, Object array);
        }


        private int m_treeIndex = 0;
        private final IData m_payload;

        IDataWalker(IData payload) {
            m_payload = payload;
        }

        public void doWalk(Handler handler) {
            m_treeIndex = 0;
            X_doWalk(handler, m_payload);
        }

        /**
         * Each key gets the next index, including keys that hold nested records. The nested
         * record's own keys then continue the same count, so in {a={b=x}, c=y} a is 1, b is 2 and
         * c is 3. next() runs before workLeft(), so the stop check happens after each advance.
         */
        private void X_doWalk(Handler handler, IData data) {
            IDataCursor idc = data.getCursor();
            try {
                while (idc.next() && handler.workLeft() == true) {
                    m_treeIndex++;
                    Object value = idc.getValue();
                    if (value instanceof IData) {
                        X_doWalk(handler, (IData) value);
                    } else if (value != null && value.getClass().isArray()) {
                        if (handler.handleArrayContents(m_treeIndex, idc, value) == true) {
                            X_doArrayWalk(handler, value);
                        }
                    } else {
                        handler.processValue(m_treeIndex, idc, value);
                    }
                }
            } finally {
                idc.destroy();
            }
        }

        private void X_doArrayWalk(Handler handler, Object array) {
            // Byte arrays stand for encoded streams, so their bytes take no indexes. The decode
            // and encode walks stay aligned only because of this.
            if (array.getClass().getComponentType() == byte.class) {
                return;
            }
            int len = Array.getLength(array);
            for (int i = 0; i < len; i++) {
                // Every element takes an index, even one that no handler sees. This keeps later
                // indexes the same whatever the array holds.
                m_treeIndex++;
                Object ele = Array.get(array, i);
                if (ele instanceof IData) {
                    X_doWalk(handler, (IData) ele);
                } else if (ele != null && ele.getClass().isArray()) {
                    X_doArrayWalk(handler, ele);
                }
            }
        }
    }

    private static class Version_1_0_Decoder {
        private final Map m_metatypeMap;

        private final int m_treeIndex = 0;

        public Version_1_0_Decoder(Map metatypeMap) {
            m_metatypeMap = metatypeMap;
        }

        public void decode(IData payload) {
            IDataWalker walker = new IDataWalker(payload);
            walker.doWalk(new IDataWalker.Handler() {
                @Override
                public boolean workLeft() {
                    return m_metatypeMap.isEmpty() == false;
                }

                @Override
                public void processValue(int index, IDataCursor cursor, Object value) {}

                @Override
                public boolean handleArrayContents(int index, IDataCursor cursor, Object array) {
                    // Entries are removed as they are found, so workLeft can end the walk early.
                    // Returning false stops the walk from descending into the array just replaced.
                    String metaType = (String) m_metatypeMap.remove(index);
                    if (metaType != null) {
                        // The cast fails if the listed index holds an array that is not a byte
                        // array.
                        cursor.setValue(new ByteArrayInputStream((byte[])array));
                        return false;
                    }

                    return true;
                }
            });
        }
    }
}
