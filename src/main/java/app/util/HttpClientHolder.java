/*
 * Holds a single OkHttp client in a static field, null until assigned.
 */
package app.util;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {

    public static OkHttpClient client;
}
