/*
 * On each call, decides whether the on-screen keyboard is showing by comparing the visible window
 * frame with the root view's height. It mirrors the result into MainActivity.goBackHidden and
 * refreshes the back button only when that flag flips. Its invoke(View) matches
 * GlobalLayoutListener's callback type.
 */
package app.navigator;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.brabezo.april30.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class KeyboardVisibilityListener extends Lambda<Unit> implements Function1<View, Unit> {

    public final MainActivity activity;

    /**
     * 현재 activity 의 content frame 크기를 결정한다.
     * 만약 content frame 크기가 현재 activity window 의 크기의 일부분 이하로 제한된다면
     * 사용자가 virtual keyboard 를 사용하고 있음을 결정한다.
     */
    @Override
    public Unit invoke(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);

        View rootView = view.getRootView();
        int rootH = rootView.getHeight();

        MainActivity mainActivity;
        // The keyboard counts as shown when the strip hidden below the visible frame exceeds 15%
        // of the root height: rootH 2000 with r.bottom 1500 leaves 500, which is more than 300.
        if (rootH - r.bottom > rootH * 0.15d) {

            Log.w("KEY11","show setKeyboardDetectionEvent");
            mainActivity = this.activity;
            // Checking the flag first keeps repeated layout passes from refreshing the button
            // again while the state is unchanged.
            if (!mainActivity.goBackHidden) {
                mainActivity.goBackHidden = true;
                MainActivity.refreshBackButton(mainActivity);

            }

        } else {

            // System UI is hidden on every pass without a keyboard, not only when the flag
            // changes.
            MainActivity.hideSystemUi(this.activity);
            mainActivity = this.activity;

            if (mainActivity.goBackHidden) {
                mainActivity.goBackHidden = false;
                MainActivity.refreshBackButton(mainActivity);

            }
        }

        return Unit.INSTANCE;
    }

    public KeyboardVisibilityListener(MainActivity activity) {
        // The Kotlin Lambda base class takes the function's arity, which is one parameter here.
        super(1);
        this.activity = activity;
    }
}
