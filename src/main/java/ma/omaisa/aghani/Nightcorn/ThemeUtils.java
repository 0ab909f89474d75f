/*
 * Resolves single attributes of a context's theme into colours or resource ids. Each helper builds
 * a one-entry TypedArray, reads index 0 and recycles the array before returning. wrap yields a
 * context with another theme that can be passed to the colour getters. adjustColor replaces a
 * colour's alpha for on-screen controls.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
    /**
     * Colour of a theme attribute, 0 when unset.
     */
    static int resolveColor(Context context, int attrId) {
        // The array must be recycled after reading and is not used afterwards.
        TypedArray attrs = context.obtainStyledAttributes(new int[] {attrId});
        int color = attrs.getColor(0, 0);
        attrs.recycle();
        return color;
    }

    /**
     * Resource id a theme attribute refers to, 0 when unset.
     */
    static int resolveResourceId(Context context, int attrId) {
        TypedArray attrs = context.obtainStyledAttributes(new int[] {attrId});
        int resId = attrs.getResourceId(0, 0);
        attrs.recycle();
        return resId;
    }

    static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context themedContext) {
        // Falls back to 0, fully transparent, when the attribute has no colour state list.
        return getDefaultColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryColor(Context themedContext, int fallbackColor) {
        return getDefaultColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * Gives a colour the controls' alpha (0xDF).
     */
    static int adjustColor(int color) {
        // Example: 0xFF336699 becomes 0xDF336699. The RGB bits are kept and alpha is set to 223 of
        // 255.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }

    private static int getDefaultColor(Context context, int attrId, int fallbackColor) {
        TypedArray attrs = context.obtainStyledAttributes(new int[] {attrId});
        ColorStateList colors = attrs.getColorStateList(0);
        attrs.recycle();
        // The default colour is the one the list uses for no particular state.
        return colors != null ? colors.getDefaultColor() : fallbackColor;
    }
}
