/*
 * Sets fixed bounds on the given drawable itself and returns that same instance, so callers can
 * use it inline.
 */
package com.dramenia.pigeon.views;

import android.graphics.drawable.Drawable;

public class ViewDrawable {
    public static Drawable getDrawable(Drawable logo) {
        logo.setBounds(0, 0, 50, 50);// 依次为左、上、右、下边界
        return logo;
    }
    
    public static Drawable DrawableBack(Drawable logo) {
        logo.setBounds(0, 0, 24, 30);// 依次为左、上、右、下边界
        return logo;
    }
}
