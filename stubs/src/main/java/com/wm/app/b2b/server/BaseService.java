// Stand-in for the host's com.wm.app.b2b.server.BaseService: a service known to the host, shown
// as folder:service.
package com.wm.app.b2b.server;

public class BaseService {
    private final String name;

    public BaseService(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
