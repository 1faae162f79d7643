/*
 * A text view whose font comes from an XML attribute naming a string resource; that string is an
 * asset path. The Typeface loaded from the path is shared through TypefaceCache, so once it loads
 * successfully it is not read from assets again. The constructor reads the font resource and a
 * minimum text size, then applies the font through setFontFromAssets, which callers can also use
 * later to switch fonts.
 */
package com.brabezo.april30.android.components.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.navigator.StyleableAttrs;
import app.util.TypefaceCache;

/**
 * Custom Font 를 적용할수 있는 TextView
 */

public class CustomFontTextView extends androidx.appcompat.widget.AppCompatTextView {

    public int fontResId = 0;
    public int minTextSize;


    public CustomFontTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        minTextSize = 1;

        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomFontTextView);
            try {
                // Indices 0 and 1 are positions in the StyleableAttrs.CustomFontTextView array, so
                // that array's order decides which attribute each call reads. Missing attributes
                // leave 0, meaning no font, and a minimum size of 1 pixel.
                fontResId = arr.getResourceId(0, 0);
                minTextSize = arr.getDimensionPixelSize(1, 1);
            } finally {
                // Recycling in finally hands the TypedArray back even when reading an attribute
                // throws.
                arr.recycle();
            }
        }

        isInEditMode();
        setFontFromAssets(fontResId);
    }

    public void setFontFromAssets(int fontResId) {

        this.fontResId = fontResId;

        // Zero means no font: the field is still updated, but the current typeface stays in place.
        if (fontResId == 0) {
            return;
        }

        String fontPath = getResources().getString(fontResId);

        if (fontPath != null && fontPath.length() > 0) {

            if (TypefaceCache.instance == null) {
                TypefaceCache.instance = new TypefaceCache();
            }
            TypefaceCache cache = TypefaceCache.instance;
            Context context = getContext();
            String fontName = getResources().getString(fontResId);

            Typeface typeface;
            if (cache.typefaces.containsKey(fontName)) {
                typeface = cache.typefaces.get(fontName);
            } else {
                typeface = null;
            }

            // 캐시에 없으면 assets 에서 읽어 캐시에 넣는다.
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                    // Only successful loads enter the cache; a path that fails stays uncached, and
                    // the next view that asks for it tries again.
                    cache.typefaces.put(fontName, typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 못읽어 들이면 기본폰트로 설정한다.
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }

            setTypeface(typeface);
        }
    }


    public int getFontFromAssets() {
        return fontResId;
    }


    public int getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }
}
