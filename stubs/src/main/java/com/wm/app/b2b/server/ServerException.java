// Stand-in for the host's com.wm.app.b2b.server.ServerException: what the invoke chain throws.
package com.wm.app.b2b.server;

public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(Throwable cause) {
        super(cause);
    }
}
