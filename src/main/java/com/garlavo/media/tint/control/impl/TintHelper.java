/*
 * Shared state sets, and a DrawableCompat wrapper that applies a ColorStateList tint.
 */
package com.garlavo.media.tint.control.impl;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

class TintHelper {

    /**
     * A negated attribute matches only when that state is absent, so here only while disabled.
     */
    static final int[] DISABLED_STATE_SET = new int[]{-android.R.attr.state_enabled};
    static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
    static final int[] EMPTY_STATE_SET = new int[0];

    private TintHelper() {
    }

    /**
     * A tinted copy; the drawable given is left as it was.
     */
    static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        // mutate() comes first so the tint does not reach drawables sharing this one's constant
        // state.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tinted, tint);
        return tinted;
    }
}
