/*
 * Extends BaseApplication by creating one bold Helvetica typeface at startup, kept statically and
 * returned by getTypeface.
 */
package com.obreno.apps.pregnancy;

import android.graphics.Typeface;

public class SproutApplication extends BaseApplication {
    private static Typeface typeface;

    @Override
    public void onCreate() {
        super.onCreate();
        typeface = Typeface.create("Helvetica", Typeface.BOLD);
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
