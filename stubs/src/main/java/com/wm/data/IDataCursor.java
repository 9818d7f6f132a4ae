// Stand-in for the host's com.wm.data.IDataCursor: a position in an IData. A new cursor stands
// before the first entry; first/next move and say whether there is an entry there.
package com.wm.data;

public interface IDataCursor {
    boolean first();

    boolean next();

    String getKey();

    Object getValue();

    void setValue(Object value);

    /** Removes the current entry; the cursor then stands before the entry that followed it. */
    boolean delete();

    /** Inserts after the current entry and moves onto the new one. */
    void insertAfter(String key, Object value);

    /** Releases the cursor; calling it twice is harmless. */
    void destroy();
}
