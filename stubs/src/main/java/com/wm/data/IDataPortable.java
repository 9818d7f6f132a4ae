// Stand-in for the host's com.wm.data.IDataPortable: an object that can give itself as IData.
package com.wm.data;

public interface IDataPortable {
    IData getAsData();
}
