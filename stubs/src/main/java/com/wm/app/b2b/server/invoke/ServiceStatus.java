// Stand-in for the host's com.wm.app.b2b.server.invoke.ServiceStatus: the outcome of one call.
package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;

public class ServiceStatus {
    private Throwable exception;
    private IData returnValue;
    private int status;

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    public void setReturnValue(IData returnValue) {
        this.returnValue = returnValue;
    }

    public IData getReturnValue() {
        return returnValue;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
