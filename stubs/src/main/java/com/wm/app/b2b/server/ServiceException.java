// Stand-in for the host's com.wm.app.b2b.server.ServiceException: a service's failure.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
