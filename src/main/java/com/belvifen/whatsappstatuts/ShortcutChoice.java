/*
 * Holds the settings screen, a premium flag, the preferences, a key, a screen and a bottom sheet,
 * so that a later run() passes them in that order to SettingsActivity.applyShortcut.
 */
package com.belvifen.whatsappstatuts;

import android.content.SharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ShortcutChoice implements Runnable {
    public final SettingsActivity activity;
    public final boolean premium;
    public final SharedPreferences prefs;
    public final String key;
    public final String screen;
    public final BottomSheetDialog sheet;

    public ShortcutChoice(SettingsActivity activity, boolean premium, SharedPreferences prefs, String key, String screen, BottomSheetDialog sheet) {
        this.activity = activity;
        this.premium = premium;
        this.prefs = prefs;
        this.key = key;
        this.screen = screen;
        this.sheet = sheet;
    }

    /**
     * All six fields are final, so every run makes the same call with the values given at
     * construction.
     */
    @Override
    public final void run() {
        SettingsActivity.applyShortcut(this.activity, this.premium, this.prefs, this.key, this.screen, this.sheet);
    }
}
