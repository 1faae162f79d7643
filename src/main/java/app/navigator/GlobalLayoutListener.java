/*
 * Adapts any Kotlin Function1<View, Unit>, such as KeyboardVisibilityListener, to
 * ViewTreeObserver's layout callback. The callback runs on the UI thread during each layout pass,
 * so slow work there delays drawing.
 */
package app.navigator;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 전역 레이아웃이 바뀔 때마다 view 를 callback 에 전달하는 listener입니다.
 */
public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Function1<View, Unit> callback;
    public final View view;

    public GlobalLayoutListener(Function1 callback, View view) {
        super();
        this.callback = callback;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        this.callback.invoke(this.view);
    }
}
