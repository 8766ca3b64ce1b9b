package com.belvifen.whatsappstatuts;

import android.content.SharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Runnable holding six values fixed at construction; here the fifth value is a single String.
 * run() passes them unchanged, in constructor order, to a static SettingsActivity method.
 */
public final /* synthetic */ class SettingsActivity$$ExternalSyntheticLambda57 implements Runnable {
    public final /* synthetic */ SettingsActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ SharedPreferences f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ BottomSheetDialog f$5;

    public /* synthetic */ SettingsActivity$$ExternalSyntheticLambda57(SettingsActivity settingsActivity, boolean z, SharedPreferences sharedPreferences, String str, String str2, BottomSheetDialog bottomSheetDialog) {
        this.f$0 = settingsActivity;
        this.f$1 = z;
        this.f$2 = sharedPreferences;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = bottomSheetDialog;
    }

    @Override
    public final void run() {
        SettingsActivity.$r8$lambda$gIIbq3p8Dvq7fvnB_Si4pScP0Bw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
