/*
 * A plain FrameLayout subclass whose only addition is the constructor used when inflating it from
 * XML, so it lays out its children exactly as FrameLayout does.
 */
package com.brabezo.april30.android.components.webview_interface.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class PlayerViewContainer extends FrameLayout {

    public PlayerViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
