/*
 * Keeps a view at a stored origin minus the current scroll offset, and runs onPositionChanged
 * after every move. applyDimen takes a new origin from a converted frame's rect and, when it is
 * not for a new coordinator, also resets the view's layout size. updatePosition alone re-applies a
 * new scroll offset to the existing origin.
 */
package app.permission;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.webview.js.JsInterfaceManager.ConvertedFrame;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Places a view at its origin shifted by the given scroll offset.
 */
public final class ViewPositioner {
    public View target;
    public float originX;
    public float originY;
    /**
     * Runs after each position update; the default only returns Unit.
     */
    public Function0<Unit> onPositionChanged = UnitFunction.NO_OP;
    public Function0<Unit> onReset = UnitFunction.UNIT;

    public final void applyDimen(ConvertedFrame dimen, boolean isNewCoordinator, float scrollX, float scrollY) {
        if(isNewCoordinator) {
            // Both branches take the origin from the rect's left and top before positioning, so
            // scroll is applied against the new origin.
            this.originX = dimen.convertedRect.left;
            this.originY = dimen.convertedRect.top;
            this.updatePosition(scrollX, scrollY);
        } else {
            this.originX = dimen.convertedRect.left;
            this.originY = dimen.convertedRect.top;
            this.updatePosition(scrollX, scrollY);
            // Width and height come from the rect's right and bottom values; top-left gravity with
            // zero margins leaves setX and setY as the only placement.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimen.convertedRect.right, dimen.convertedRect.bottom);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            this.target.setLayoutParams(layoutParams);
        }

        // A view with no parent gets no layout request.
        if(this.target.getParent() != null)
            this.target.getParent().requestLayout();
    }

    public ViewPositioner(View view, float originX, float originY) {
        super();
        this.target = view;
        this.originX = originX;
        this.originY = originY;
    }

    public final void updatePosition(float scrollX, float scrollY) {
        // Example: originX 100 and scrollX 30 put the view at x 70; a larger scroll moves it
        // further left.
        this.target.setX(this.originX - scrollX);
        this.target.setY(this.originY - scrollY);
        this.onPositionChanged.invoke();
    }
}
