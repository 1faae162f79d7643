/*
 * Runnable that tries to open a primary URL with an ACTION_VIEW intent and, if that throws, tries
 * a secondary URL instead. Exactly one callback is sent. It carries the URL that opened under
 * "result", or UNKNOWN_ERROR when the primary fails and the secondary is empty or also fails.
 */
package app.plugin.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.plugin.error.ErrorCodes;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class UrlSchemeTask implements Runnable {

    public UrlSchemeTask(UtilPlugin owner, Context context, Ref.ObjectRef urlHolder, String callbackId, Ref.ObjectRef secondaryUrlHolder) {
        this.owner = owner;
        this.context = context;
        this.urlHolder = urlHolder;
        this.callbackId = callbackId;
        this.secondaryUrlHolder = secondaryUrlHolder;
    }

    @Override
    public final void run() {

        boolean opened;
        try {
            // Failure is detected only by an exception from startActivity, so a call that returns
            // normally counts as opened.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)this.urlHolder.element)));
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
            opened = false;
        }

        // Fall back to the secondary URL when the primary one cannot be opened
        if(!opened) {
            // An empty secondary URL, which is execute's default when androidSecondaryUrl is
            // absent, means there is no fallback, so the primary failure is reported directly.
            if(((String)this.secondaryUrlHolder.element).length() == 0) {
                this.owner.manager.callJavascript(this.callbackId, ErrorCodes.UNKNOWN_ERROR, false);
                return;
            }

            boolean secondaryOpened;
            try {
                this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)this.secondaryUrlHolder.element)));
                secondaryOpened = true;
            } catch (Exception e) {
                e.printStackTrace();
                secondaryOpened = false;
            }

            if(!secondaryOpened) {
                this.owner.manager.callJavascript(this.callbackId, ErrorCodes.UNKNOWN_ERROR, false);
                return;
            }

            // On fallback success the result holds the secondary URL rather than the primary, so
            // the caller can tell which one opened.
            this.owner.manager.callJavascript(this.callbackId, MapsKt.hashMapOf(new Pair[] {new Pair<String, Object>("result", (String)this.secondaryUrlHolder.element)}), true);
            return;
        }

        // Reached only when the primary URL opened without an exception.
        this.owner.manager.callJavascript(this.callbackId, MapsKt.hashMapOf(new Pair[] {new Pair<String, Object>("result", (String)this.urlHolder.element)}), true);
    }

    public final UtilPlugin owner;
    public final Context context;
    public final Ref.ObjectRef urlHolder;
    public final String callbackId;
    public final Ref.ObjectRef secondaryUrlHolder;
}
