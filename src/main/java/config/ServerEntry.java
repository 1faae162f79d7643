/*
 * Immutable pairing of an environment label with a base URL. The constructor throws on a null
 * argument before any field is set.
 */
package config;

import kotlin.jvm.internal.Intrinsics;

public final class ServerEntry {
    public final String environment;
    public final String url;

    public ServerEntry(String environment, String url) {
        Intrinsics.checkNotNullParameter(environment, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        this.environment = environment;
        this.url = url;
    }
}
