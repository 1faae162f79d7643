/*
 * Needs the owner's container, viewHandle and webPage all present. It sizes the native view
 * through ViewPositioner against the display size, updates the page's viewFrame from
 * frame.convertedRect and its webFrame from frame.rect, then requests a layout. webFrame is what
 * AssetWebFragment.initialize uses for the viewport width and height.
 */
package app.plugin.speakingcountdown;

import android.graphics.Point;
import android.widget.FrameLayout;

import app.permission.ViewPositioner;
import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import geometry.Rect2;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Applies a frame from JavaScript to the plugin's view. It answers callbackId with an empty map, or with
 * UNKNOWN_ERROR when the container, view handle or page is missing.
 */
public final class ViewUpdateTask implements java.lang.Runnable
{
    public ViewUpdateTask(SpeakingCountDownPlugin plugin, JsInterfaceManager.ConvertedFrame frame, boolean positionOnly, String callbackId)
    {
        this.owner = plugin;
        // The frame is held in a Kotlin ObjectRef, set once here and cast back in run.
        this.frameRef = new Ref.ObjectRef();
        this.frameRef.element = frame;
        this.positionOnly = positionOnly;
        this.callbackId = callbackId;
    }


    public final SpeakingCountDownPlugin owner;

    public final Ref.ObjectRef frameRef;

    public final boolean positionOnly;

    public final String callbackId;

    @Override
    public final void run()
    {
        if (this.owner.container != null && this.owner.viewHandle != null && this.owner.webPage != null)
        {
            ViewPositioner viewHandle = this.owner.viewHandle;
            AssetWebFragment webPage = this.owner.webPage;

            // frameRef.element must hold a ConvertedFrame.
            JsInterfaceManager.ConvertedFrame frame = (JsInterfaceManager.ConvertedFrame) frameRef.element;
            Point displaySize = this.owner.manager.displaySize;
            viewHandle.applyDimen(frame, positionOnly, displaySize.x, displaySize.y);

            Rect2 newWebFrame;
            // Position-only updates need viewFrame and webFrame already set, since their right and
            // bottom are kept. A rect at left 10, top 20 over a webFrame with right 300 and bottom
            // 400 gives Rect2(10, 20, 300, 400).
            if (positionOnly)
            {
                // keep the current sizes and take only the new positions
                Rect2 convertedRect = frame.convertedRect;
                Rect2 viewFrame = webPage.viewFrame;
                webPage.setViewFrame(new Rect2(convertedRect.left, convertedRect.top, viewFrame.right, viewFrame.bottom));

                Rect2 rect = frame.rect;
                Rect2 webFrame = webPage.webFrame;
                newWebFrame = new Rect2(rect.left, rect.top, webFrame.right, webFrame.bottom);
            }
            else
            {
                // A full update replaces both frames with the new rects as given.
                webPage.setViewFrame(frame.convertedRect);
                newWebFrame = frame.rect;
            }
            webPage.setWebFrame(newWebFrame);

            FrameLayout container = this.owner.container;
            // Requesting layout makes the container measure and place its children again with the
            // new frames.
            container.requestLayout();
            this.owner.manager.callJavascript(this.callbackId, MapsKt.emptyMap(), true);
        }
        else
        {
            this.owner.manager.callJavascript(this.callbackId, ErrorCodes.UNKNOWN_ERROR, false);
        }
    }

}
