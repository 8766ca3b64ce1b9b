/*
 * Holds the settings screen, an on flag, the preferences, a category, a slot array and a bottom
 * sheet, so that a later run() passes them in that order to
 * SettingsActivity.toggleFavoriteCategory.
 */
package com.belvifen.whatsappstatuts;

import android.content.SharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class FavoriteCategoryChoice implements Runnable {
    public final SettingsActivity activity;
    public final boolean on;
    public final SharedPreferences prefs;
    public final String category;
    /**
     * Only the reference is kept, so run() sees any change made to the slots after construction.
     */
    public final String[] slots;
    public final BottomSheetDialog sheet;

    public FavoriteCategoryChoice(SettingsActivity activity, boolean on, SharedPreferences prefs, String category, String[] slots, BottomSheetDialog sheet) {
        this.activity = activity;
        this.on = on;
        this.prefs = prefs;
        this.category = category;
        this.slots = slots;
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        SettingsActivity.toggleFavoriteCategory(this.activity, this.on, this.prefs, this.category, this.slots, this.sheet);
    }
}
