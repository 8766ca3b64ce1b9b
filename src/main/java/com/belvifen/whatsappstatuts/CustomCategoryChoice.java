/*
 * Holds the settings screen, an add flag, the preferences, an entry, a string array and a bottom
 * sheet, so that a later run() passes them in that order to SettingsActivity.editCustomCategory.
 */
package com.belvifen.whatsappstatuts;

import android.content.SharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class CustomCategoryChoice implements Runnable {
    public final SettingsActivity activity;
    public final boolean add;
    public final SharedPreferences prefs;
    public final String entry;
    /**
     * Only the reference is kept, so run() passes on whatever this array holds at that moment,
     * including changes made after construction.
     */
    public final String[] current;
    public final BottomSheetDialog sheet;

    public CustomCategoryChoice(SettingsActivity activity, boolean add, SharedPreferences prefs, String entry, String[] current, BottomSheetDialog sheet) {
        this.activity = activity;
        this.add = add;
        this.prefs = prefs;
        this.entry = entry;
        this.current = current;
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        SettingsActivity.editCustomCategory(this.activity, this.add, this.prefs, this.entry, this.current, this.sheet);
    }
}
