// Stand-in for the host's com.wm.data.IData (the integration server's API): an ordered list of
// key/value pairs, read and written through cursors.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
