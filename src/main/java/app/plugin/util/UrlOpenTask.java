/*
 * Runnable that asks the system to view a URL through an ACTION_VIEW intent and reports the
 * outcome to a JavaScript callback. On success the URL itself is returned under "result", and on
 * any failure UNKNOWN_ERROR is returned.
 */
package app.plugin.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.plugin.error.ErrorCodes;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class UrlOpenTask implements Runnable {

    public UrlOpenTask(UtilPlugin owner, Context context, Ref.ObjectRef urlHolder, String callbackId) {
        this.owner = owner;
        this.context = context;
        this.urlHolder = urlHolder;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        boolean opened;
        // Any exception from startActivity, such as no activity being able to handle the URI, is
        // caught here and becomes a failed callback instead of escaping the UI-thread runnable.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)this.urlHolder.element)));
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
            opened = false;
        }

        if (opened) {
            this.owner.manager.callJavascript(this.callbackId, MapsKt.hashMapOf(new Pair[] {new Pair<String, Object>("result", (String)this.urlHolder.element)}), true);
        } else {
            this.owner.manager.callJavascript(this.callbackId, ErrorCodes.UNKNOWN_ERROR, false);
        }
    }

    public final UtilPlugin owner;
    public final Context context;
    public final Ref.ObjectRef urlHolder;
    public final String callbackId;
}
