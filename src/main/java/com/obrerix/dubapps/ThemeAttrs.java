/*
 * Static lookups of colours and resources against a context's theme. resolveResourceId and
 * resolveColor follow attribute references, while the other two read styled attributes from a
 * themed context and fall back to fixed colours.
 */
package com.obrerix.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the screen's theme and from the toolbar theme it names (R.attr.toolbar_theme).
 */
public class ThemeAttrs {

    /** The resource an attribute of the context's theme points at; 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value before resourceId is
        // read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the colour of the toolbar's controls. */
    public static int resolveControlColor(Context themedContext) {
        TypedArray colors = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = colors.getColor(0, Color.BLACK);
        // The TypedArray is recycled once its value has been read, as the API requires.
        colors.recycle();
        return color;
    }

    /** The colour of inactive controls: the accent half blended into the theme's background. */
    public static int blendColor(Context themedContext, int accentColor) {
        TypedArray colors = themedContext.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int background = colors.getColor(0, Color.WHITE);
        colors.recycle();
        // Each channel is averaged with integer division and alpha is dropped, so accent 255,0,0
        // on white gives 255,127,127.
        return Color.rgb((Color.red(accentColor) + Color.red(background)) / 2,
                (Color.green(accentColor) + Color.green(background)) / 2,
                (Color.blue(accentColor) + Color.blue(background)) / 2);
    }

    /** A colour attribute of the context's theme; black when it is not set. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // data is returned whatever the type of the value, so the attribute has to end at a
        // colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }
}
