/*
 * Lazily loads six font assets into a static Typeface cache on the first getTypeface call and
 * hands them out by the index constants, which match positions in fontPath. If any asset fails,
 * loading stops, the flag stays false and getTypeface returns null. The next call then tries every
 * font again.
 */
package com.ellelix.util;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFontsLoader {

    // list the numbers for the various fonts
    public static final int  DSEG7ClassicBold       = 0;
    public static final int  DSEG7ClassicBoldItalic = 1;
    public static final int  DSEG7ClassicItalic     = 2;
    public static final int  DSEG7ClassicLight      = 3;
    public static final int  DSEG7ClassicLightItalic= 4;
    public static final int  DSEG7ClassicRegular    = 5;

    // list a string path to the font asset
    public static String[] fontPath = {
            "fonts/DSEG7Classic-Bold.ttf",
            "fonts/DSEG7Classic-BoldItalic.ttf",
            "fonts/DSEG7Classic-Italic.ttf",
            "fonts/DSEG7Classic-Light.ttf",
            "fonts/DSEG7Classic-LightItalic.ttf",
            "fonts/DSEG7Classic-Regular.ttf",
            ""
    };

    private static final int      NUM_OF_CUSTOM_FONTS = 6;
    private static       boolean  fontsLoaded         = false;
    /**
     * One slot more than the fonts loaded, matching the trailing empty entry in fontPath. The loop
     * fills only slots 0 to 5, so index 6 returns null.
     */
    private static       Typeface[] fonts             = new Typeface[NUM_OF_CUSTOM_FONTS + 1];

    public static Typeface getTypeface(Context context, int whichFont)  {
        if (!fontsLoaded) {
            loadFonts(context);
            if (!fontsLoaded){
                return null;
            }
        }
        // whichFont is not range-checked: values outside 0..6 throw
        // ArrayIndexOutOfBoundsException.
        return fonts[whichFont];
    }

    private static void loadFonts(Context context)
    {   for (int i = 0; i < NUM_OF_CUSTOM_FONTS; ++i)
        {   try {
            fonts[i] = Typeface.createFromAsset(context.getAssets(), fontPath[i]);
            }
            catch (Exception e) {
                // One failing asset aborts the whole load. Slots already filled keep their
                // Typeface but are not returned until a full load succeeds.
                fontsLoaded = false;
                return;
            }

        }   fontsLoaded = true;
    }
}
