package config;

import f.y.c.Intrinsics;

public final class ServerEntry {
    /**
     * Environment label such as REAL, STAGE or DEV, shared by several entries.
     */
    public final String environment;
    public final String url;

    public ServerEntry(String environment, String url) {
        Intrinsics.f(environment, "title");
        Intrinsics.f(url, "url");
        this.environment = environment;
        this.url = url;
    }
}
