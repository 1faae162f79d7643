package app.navigator;

import com.brabezo.april30.android.R;

/**
 * Styleable attribute arrays, beside the ids in ResourceIds.
 */
public final class StyleableAttrs {

    /** Index 0: string resource naming a font asset; index 1: minimum text size. */
    public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
}
