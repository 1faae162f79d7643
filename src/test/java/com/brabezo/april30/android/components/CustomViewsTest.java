/*
 * Checks two of the app's custom views. The first is the top-left toolbar button, which fires its
 * click on touch down and does not consume the touch, so the page container under it gets both
 * down and up. The second is CustomFontTextView, which loads the font named by the fontAsset
 * attribute once through TypefaceCache and reads minTextSize, with fallbacks when either is
 * missing.
 */
package com.brabezo.april30.android.components;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brabezo.april30.android.MainActivity;
import com.brabezo.april30.android.R;
import com.brabezo.april30.android.components.view.CustomFontTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.TypefaceCache;
import app.webview.PluginWebViewFragment;
import testing.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** J22: the app's custom views behave as coded. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @After
    public void finishActivities() {
        Host.finish();
    }

    @Test
    public void cornerButtonFiresOnTouchDownAndLetsTheTouchReachThePage() {
        Host.countryChosen("https://example.org/");
        MainActivity activity = Host.launch(new Intent().putExtra("url", "https://example.org/"));
        PluginWebViewFragment root = Host.root(activity);
        List<String> seen = new ArrayList<>();
        // Records the click, so its order relative to the page's touch events can be checked.
        root.requireView().findViewById(R.id.openToolbarBtnLT).setOnClickListener(v -> seen.add("click"));
        // the page's container (Robolectric gives the web view itself no size)
        root.requireView().findViewById(R.id.webViewContainer).setOnTouchListener((v, e) -> seen.add("page " + e.getAction()));

        long now = SystemClock.uptimeMillis();
        View screen = root.requireView();
        // The touch at 5,5 lands on the top-left corner button.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The click comes before the page's down (action 0), the up (action 1) reaches the page
        // too, and no second click follows the up.
        assertEquals(List.of("click", "page 0", "page 1"), seen);
    }

    @Test
    public void fontNamedByTheAttributeLoadsFromAssetsOnceAndFallsBackToTheDefault() {
        // The activity is built but not set up, because it serves only as a Context for the views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fontAsset, "@string/custom_font").addAttribute(R.attr.minTextSize, "12px").build();
        CustomFontTextView first = new CustomFontTextView(activity, attrs);
        CustomFontTextView second = new CustomFontTextView(activity, attrs);

        Typeface font = first.getTypeface();
        assertNotSame(Typeface.DEFAULT, font);
        // The second view gets the very same Typeface instance, which shows it came from the cache
        // and was not loaded again.
        assertSame(font, second.getTypeface());
        // The cache is keyed by the font asset name that the string resource resolves to.
        assertSame(font, TypefaceCache.instance.typefaces.get(activity.getString(R.string.custom_font)));
        assertEquals(12, first.getMinTextSize());

        // This string names no font asset, so loading fails and the view falls back.
        AttributeSet noFont = Robolectric.buildAttributeSet().addAttribute(R.attr.fontAsset, "@string/exitConfirm").build();
        CustomFontTextView fallback = new CustomFontTextView(activity, noFont);
        assertSame(Typeface.DEFAULT, fallback.getTypeface());
        // With no minTextSize attribute, the minimum text size is 1.
        assertEquals(1, fallback.getMinTextSize());
    }
}
