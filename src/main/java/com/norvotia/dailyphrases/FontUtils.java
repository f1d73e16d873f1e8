package com.norvotia.dailyphrases;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
    /** The typeface of a font file under the assets, such as "fonts/Poppins-Regular.ttf". */
    public static Typeface loadTypeface(String assetPath, Context context) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }
}
