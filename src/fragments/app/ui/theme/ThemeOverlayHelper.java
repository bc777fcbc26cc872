package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.context.ThemeContextWrapper;

/**
 * Wraps a context in the theme overlay named by the view's attributes and
 * applies the view's own theme attribute on top of it.
 */
public abstract class ThemeOverlayHelper
{
    public static final int[] themeAttrs;
    public static final int[] styleAttrs;

    /**
     * Read the overlay resource from the given attrs and return a wrapped
     * context with the overlay applied. If no overlay is specified, or the
     * context already carries it, returns the original context unchanged.
     */
    public static Context wrapContext(Context context, AttributeSet attrs,
                                      int defStyleAttr, int defStyleRes)
    {
        // styleAttrs holds one attribute, so index 0 is the only slot read.
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs,
                                                      defStyleAttr, defStyleRes);
        int themeOverlayId = a.getResourceId(0, 0);
        a.recycle();

        /* Check if we already wrapped with this theme (avoid double-wrapping) */
        boolean alreadyWrapped = false;
        // Only the immediate context is compared, not contexts it wraps in turn.
        if (context instanceof ThemeContextWrapper &&
            ((ThemeContextWrapper) context).themeResId == themeOverlayId)
        {
            alreadyWrapped = true;
        }

        // A zero overlay id means none was specified, so the context is returned as given.
        if (themeOverlayId != 0 && !alreadyWrapped)
        {
            ThemeContextWrapper wrapper = new ThemeContextWrapper(context, themeOverlayId);

            /* android:theme wins over the app theme attribute */
            TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
            int themeId = themeArray.getResourceId(0, 0);
            int appThemeId = themeArray.getResourceId(1, 0);
            themeArray.recycle();
            if (themeId == 0)
            {
                themeId = appThemeId;
            }
            if (themeId != 0)
            {
                // force is true so this style overrides values the overlay already set.
                wrapper.getTheme().applyStyle(themeId, true);
            }
            return wrapper;
        }
        return context;
    }

    /**
     * This order fixes the indices read in wrapContext: theme first, then the fallback.
     */
    static
    {
        themeAttrs = new int[]{ android.R.attr.theme, 2130969705 };
        styleAttrs = new int[]{ 2130969339 };
    }
}
