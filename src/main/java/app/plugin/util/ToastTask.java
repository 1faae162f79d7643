/*
 * Runnable run on the UI thread that shows a toast and then resolves the JavaScript callback with
 * an empty map. Its message and length arrive in Ref holders that UtilPlugin's showToast branch
 * fills from the call parameters.
 */
package app.plugin.util;

import android.content.Context;
import android.widget.Toast;


import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class ToastTask implements Runnable {

    public ToastTask(UtilPlugin owner, Ref.BooleanRef isShort, Context context, Ref.ObjectRef message, String callbackId) {
        this.owner = owner;
        this.isShort = isShort;
        this.context = context;
        this.messageHolder = message;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {

        // isShort is false by default in execute, which gives LENGTH_LONG; only an explicit true
        // selects LENGTH_SHORT.
        int duration = !this.isShort.element ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(this.context, (String)this.messageHolder.element, duration).show();
        this.owner.manager.callJavascript(this.callbackId, MapsKt.emptyMap(), true);
    }

    public final UtilPlugin owner;
    public final Ref.BooleanRef isShort;
    public final Context context;
    public final Ref.ObjectRef messageHolder;
    public final String callbackId;
}
