/*
 * Collects named timing entries in the order they are logged and turns them into an IData holding
 * a "stats" array with one record per entry. An Entry gets its name and start time when built, and
 * its end time and optional error message from finish. The list keeps references to the entries,
 * so toIData reads each entry's fields as they are at that moment.
 */
package com.zaldarex.wm.pipeline;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Iterator;
import java.util.LinkedList;

public class CounterStats {
    LinkedList entries = new LinkedList();

    /*
     * Each entry becomes a record with "n" (name), "s" (start time),
     * "e" (end time) and, when set, "x" (error message), all held
     * in the "stats" array.
     */
    public IData toIData() {
        // The array is sized to the list, and i fills it in logging order.
        IData[] records = new IData[entries.size()];
        Iterator iter = entries.iterator();
        int i = 0;
        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();

            IData entryData = IDataFactory.create();
            IDataCursor entryCursor = entryData.getCursor();
            try {
                IDataUtil.put(entryCursor, "n", entry.name);
                IDataUtil.put(entryCursor, "s", new Long(entry.startTime));
                IDataUtil.put(entryCursor, "e", new Long(entry.endTime));
                // "x" is left out when finish got no Throwable or that Throwable's message was
                // null.
                if (null != entry.error) {
                    IDataUtil.put(entryCursor, "x", entry.error);
                }
            } finally {
                entryCursor.destroy();
            }
            records[i] = entryData;
            i++;
        }

        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        try {
            IDataUtil.put(cursor, "stats", records);
        } finally {
            cursor.destroy();
        }

        return data;
    }

    public void log(Entry entry) {
        entries.add(entry);
    }

    public static class Entry {
        public String name;
        public long startTime;
        /**
         * This stays 0 until finish is called, so an unfinished entry is written with "e" set to
         * 0.
         */
        public long endTime;
        public String error;

        public Entry(String name, long startTime) {
            this.name = name;
            this.startTime = startTime;
        }

        public void finish(long endTime, Throwable error) {
            this.endTime = endTime;
            if (null != error) {
                this.error = error.getMessage();
            }
        }
    }
}
