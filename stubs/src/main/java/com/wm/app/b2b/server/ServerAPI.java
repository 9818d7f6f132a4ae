// Stand-in for the host's com.wm.app.b2b.server.ServerAPI: a package's config folder lies under
// the packages folder named by the standin.packages setting.
package com.wm.app.b2b.server;

import standin.Host;

import java.io.File;

public class ServerAPI {
    public static File getPackageConfigDir(String packageName) {
        return new File(new File(Host.packagesDir(), packageName), "config");
    }
}
