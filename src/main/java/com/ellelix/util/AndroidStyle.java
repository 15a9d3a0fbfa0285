package com.ellelix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Indices into the TypedArray follow the attribute array order below, which obtainStyledAttributes
 * needs sorted by attribute id, so reordering it means updating them.
 */
public class AndroidStyle {
    public int textColor;
    public int textStyle;
    public int backgroundColor;
    public int colorHighlight;

    String TAG = "AndroidStyle";

    public AndroidStyle(Context context, int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[] {
                android.R.attr.textStyle,
                android.R.attr.textColor,
                android.R.attr.textColorHighlight,
                android.R.attr.background
        });
        // Missing values fall back to black, NORMAL and -1 (opaque white).
        this.textColor = a.getColor(1, Color.BLACK);
        this.backgroundColor = a.getColor(3, Color.BLACK);
        this.textStyle = a.getInt(0, Typeface.NORMAL);
        this.colorHighlight = a.getColor(2, -1);
        a.recycle();
    }
}
