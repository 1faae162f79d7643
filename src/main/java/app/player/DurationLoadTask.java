/*
 * Finds how long a media URI lasts and sends the result to one JS callback. It first reads the
 * container's duration metadata with MediaMetadataRetriever. If that gives nothing usable, it
 * creates a MediaPlayer for the URI and asks it instead. Success sends a map whose "duration"
 * entry is in seconds; failure sends UNKNOWN_ERROR.
 */
package app.player;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import app.plugin.error.ErrorCodes;
import app.util.AppUtils;
import app.webview.js.JsInterfaceManager;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class DurationLoadTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Uri uri;

    @Override
    public final void run() {
        // -1 means the length is still unknown; if it is still negative after both attempts, the
        // error branch runs.
        int duration = -1;

        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(manager.context, this.uri);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata comes back as text in milliseconds; -1 is the default, so when no
            // number is read the player fallback below runs.
            duration = AppUtils.parseIntOrDefault(durationStr, -1);
        }
        catch (Exception e) {
            // Retriever failures are only logged; duration stays -1, so the MediaPlayer attempt
            // still runs.
            e.printStackTrace();
        }
        finally {
            // Frees the retriever's native resources whether or not the metadata was read.
            try {
                if (retriever != null) retriever.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // fall back to the player when the metadata has no usable duration
        if (duration < 0) {
            try {
                // MediaPlayer.create returns null when it cannot prepare the source, and
                // getDuration reports -1 when no length is known; both cases end with the error
                // reply.
                MediaPlayer player = MediaPlayer.create(manager.context, this.uri);
                duration = player.getDuration();
                player.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (duration >= 0) {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.callbackId;
            Pair[] values = new Pair[1];
            // Milliseconds to seconds, e.g. 183500 * 0.001 = 183.5.
            Double seconds = duration * 0.001;
            values[0] = new Pair<>("duration", seconds);
            jsManager.callJavascript(callbackId, MapsKt.hashMapOf(values), true);
        }
        else {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.callbackId;
            jsManager.callJavascript(callbackId, ErrorCodes.UNKNOWN_ERROR, false);
        }
    }

    public DurationLoadTask(Uri uri, PlayerPlugin manager, String callbackId) {
        this.uri = uri;
        this.manager = manager;
        this.callbackId = callbackId;
    }
}
