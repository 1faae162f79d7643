package app.util;

import k.c0;

public final class HttpClientHolder {

    /**
     * Static slot with no initializer, so it is null until something assigns it.
     */
    public static c0 client;
}
