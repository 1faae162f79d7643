/*
 * A Button that calls its stored listener the moment a finger goes down, then returns false from
 * onTouchEvent. It therefore never consumes a touch, and Button's own click and press handling
 * never runs. setOnClickListener is routed into the same field, so listeners set through the usual
 * API also fire on touch-down.
 */
package com.brabezo.april30.android.components.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class TransparentButton extends Button {

    public View.OnClickListener innerOnClickListener;


    public final View.OnClickListener getInnerOnClickListener() {
        return this.innerOnClickListener;
    }

    public final void setInnerOnClickListener(View.OnClickListener innerOnClickListener) {
        this.innerOnClickListener = innerOnClickListener;
    }

    public TransparentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // No action other than ACTION_DOWN triggers the listener.
        if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View.OnClickListener listener = this.innerOnClickListener;
            if (listener != null) {
                Log.d("TransparentButton", "OnDown");
                listener.onClick(this);
            }
        }

        // Returning false for ACTION_DOWN means the framework sends this view no further events of
        // that gesture and offers the touch to the parent and to other views under the finger.
        return false;
    }

    /**
     * 일반 클릭 리스너로 등록하지 않고, 터치 다운 시 호출할 리스너로 저장합니다.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.innerOnClickListener = listener;
    }
}
