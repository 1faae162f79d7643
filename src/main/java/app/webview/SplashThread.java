/*
 * Background thread that waits until a splash GIF stops running, then posts finishIntro to the
 * owner's queue with a 300 ms delay.
 */
package app.webview;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class SplashThread extends Thread {
    public final SplashFragment.ImageLoadListener owner;
    public final Drawable drawable;

    @Override
    public void run() {
        Log.e("SPLASH", "onStart() - 66");
        // Busy-wait until the drawable's flag clears
        while(true) {
            Log.e("SPLASH", "onStart() - 77 - " );
            // The drawable must be a GifDrawable; the loop polls isRunning without sleeping and
            // logs on every pass.
            if(!((GifDrawable)drawable).isRunning()) break;
        }

        Log.e("SPLASH", "onStart() - 88");
        // Posting hands finishIntro to the queue's thread rather than calling it on this one.
        this.owner.getOwner().getQueue().postDelayed(new Runnable() {
            @Override
            public final void run() {
                Log.e("SPLASH", "onStart() - 99");
                owner.getOwner().finishIntro();
            }
        }, 300);
    }

    public SplashThread(SplashFragment.ImageLoadListener owner, Drawable drawable) {
        this.owner = owner;
        this.drawable = drawable;
    }
}
