/*
 * Maps a font type to an asset path and caches each loaded Typeface by its path in a static map.
 * setFont and setFontItalic therefore load each file once and reuse it. getSharedFontsManager
 * lazily creates an instance that holds no state.
 */
package com.talsadex.therapist.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The app's typefaces, loaded once each from assets/fonts. Font types: 0 light, 1 bold,
 * 2 regular, 3 small labels (regular), 4 headings (bold); any other value gives regular.
 */
public class Fonts {

    private static final String[] FONT_FILES = {"fonts/Light.ttf", "fonts/Bold.ttf", "fonts/Regular.ttf",
            "fonts/Regular.ttf", "fonts/Bold.ttf"};
    /**
     * Keyed by path, so types 1 and 4 share one Bold entry, and types 2 and 3 share one Regular
     * entry.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static Fonts sharedFontsManager = null;

    private Fonts() {}

    public static Fonts getSharedFontsManager() {
        if (sharedFontsManager == null) {
            sharedFontsManager = new Fonts();
        }
        return sharedFontsManager;
    }

    public static void setFont(Context context, TextView textView, int fontType) {
        textView.setTypeface(getTypeface(context, fontType));
    }

    public static void setFontItalic(Context context, TextView textView, int fontType) {
        textView.setTypeface(getTypeface(context, fontType), Typeface.ITALIC);
    }

    /**
     * Synchronized so that the lookup and the put happen together when several threads ask at
     * once.
     */
    private static synchronized Typeface getTypeface(Context context, int fontType) {
        // An out-of-range type, such as -1 or 5, falls back to index 2.
        String file = fontType >= 0 && fontType < FONT_FILES.length ? FONT_FILES[fontType] : FONT_FILES[2];
        Typeface typeface = typefaces.get(file);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), file);
            typefaces.put(file, typeface);
        }
        return typeface;
    }
}
