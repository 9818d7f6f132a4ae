// Stand-in for the host's com.wm.data.IDataUtil: keyed access through a cursor. Getters give
// null (or getInt's default) for a missing key; put replaces the value of an existing key.
package com.wm.data;

public class IDataUtil {
    public static void put(IDataCursor cursor, String key, Object value) {
        // Unlike the host's IDataUtil, which takes any IDataCursor, this stub casts to its own
        // list cursor, so a cursor from another IData implementation throws ClassCastException.
        IDataFactory.ListCursor list = (IDataFactory.ListCursor) cursor;
        if (list.seek(key)) {
            list.setValue(value);
        } else {
            list.position = list.data.keys.size() - 1;
            list.insertAfter(key, value);
        }
    }

    public static void putInt(IDataCursor cursor, String key, int value) {
        put(cursor, key, Integer.valueOf(value));
    }

    public static Object get(IDataCursor cursor, String key) {
        IDataFactory.ListCursor list = (IDataFactory.ListCursor) cursor;
        return list.seek(key) ? list.getValue() : null;
    }

    public static String getString(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof String ? (String) value : null;
    }

    public static String[] getStringArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof String[] ? (String[]) value : null;
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData ? (IData) value : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData[] ? (IData[]) value : null;
    }

    public static int getInt(IDataCursor cursor, String key, int defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
