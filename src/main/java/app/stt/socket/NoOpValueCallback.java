/*
 * ValueCallback that ignores each JavaScript evaluation result; one static instance is provided
 * for reuse.
 */
package app.stt.socket;

import android.webkit.ValueCallback;

public final class NoOpValueCallback<T> implements ValueCallback {
    public static final NoOpValueCallback instance = new NoOpValueCallback();
    @Override public void onReceiveValue(Object result) {

        String str=((String)result);

    }

}
