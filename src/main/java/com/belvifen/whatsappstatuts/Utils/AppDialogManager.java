package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows one dialog at a time; requests arriving while one is visible wait in a FIFO queue and run
 * after it is dismissed.
 */
public class AppDialogManager {

    /**
     * Only dialogs passed as Dialog objects are tracked; a builder run directly leaves this unset,
     * so its dialog does not hold back later ones.
     */
    private static volatile Dialog sCurrentDialog = null;
    private static final Queue<Runnable> sQueue = new LinkedList<>();
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /* ── Mode Onboarding ──────────────────────────────────────────────
     * Indicateur activé par défaut ; sa désactivation relance la file
     * des dialogues en attente.
     */
    private static volatile boolean sOnboardingMode = true;

    /** Active le mode onboarding */
    public static void enterOnboardingMode() { sOnboardingMode = true; }

    /** Désactive le mode onboarding et traite la file d'attente (sinon, le dialogue affiché la relance) */
    public static void exitOnboardingMode() { sOnboardingMode = false; if (!isDialogShowing()) processQueue(); }

    public static boolean isOnboardingMode() { return sOnboardingMode; }

    /** Exécute le constructeur de dialogue, ou le met en file si un dialogue est déjà affiché */
    public static synchronized void show(Activity activity, Runnable dialogBuilder) {
        if (activity == null || activity.isFinishing()) return;
        if (sCurrentDialog != null && sCurrentDialog.isShowing()) {
            sQueue.add(dialogBuilder);
        } else {
            // Runs on the caller's thread while holding the class lock.
            dialogBuilder.run();
        }
    }

    /** Affiche un Dialog Android natif, ou le met en file si un dialogue est déjà affiché */
    public static synchronized void show(Activity activity, final Dialog dialog) {
        if (activity == null || activity.isFinishing() || dialog == null) return;
        if (sCurrentDialog != null && sCurrentDialog.isShowing()) {
            sQueue.add(() -> showDirectly(activity, dialog));
        } else {
            showDirectly(activity, dialog);
        }
    }

    /**
     * Replaces any dismiss listener the caller set; dismissal is what drains the queue.
     */
    private static void showDirectly(Activity activity, Dialog dialog) {
        sCurrentDialog = dialog;
        dialog.setOnDismissListener(d -> {
            sCurrentDialog = null;
            processQueue();
        });
        // If the activity finished meanwhile, the dialog stays in sCurrentDialog unshown;
        // isShowing() is false, so it blocks nothing.
        if (!activity.isFinishing()) dialog.show();
    }

    public static boolean isDialogShowing() {
        return sCurrentDialog != null && sCurrentDialog.isShowing();
    }

    public static synchronized void cancelAll() {
        if (sCurrentDialog != null && sCurrentDialog.isShowing()) {
            sCurrentDialog.dismiss();
        }
        // The posted processQueue from the dismiss then finds the queue empty and shows nothing.
        sCurrentDialog = null;
        sQueue.clear();
    }

    private static synchronized void processQueue() {
        // Posted so the next dialog starts after the dismiss callback returns; each dismissal
        // releases one queued entry. A builder's dialog is untracked and holds nothing back, so
        // the entry after it runs too.
        sMain.post(() -> {
            Runnable next = sQueue.poll();
            if (next != null) next.run();
            if (next != null && !isDialogShowing()) processQueue();
        });
    }
}
