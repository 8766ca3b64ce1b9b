/*
 * Builds the settings screen in code from the values stored in the shared preferences, and writes
 * every change back there. Each switch, sheet choice or day count saves its value and then calls
 * build(), which throws away the whole view tree and rebuilds it. Labels, locked states and the
 * day count captured by the delete action therefore always match what is stored. The counts and
 * deletions for the expired zone run on a background executor, and their results are posted back
 * to the main looper. The static apply/toggle/edit methods are the targets of the Runnable rows
 * that the bottom sheets show.
 */
package com.belvifen.whatsappstatuts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.DuplicateManager;
import com.belvifen.whatsappstatuts.Utils.ExpirySettings;
import com.belvifen.whatsappstatuts.Utils.SmartDeletionDialog;
import com.belvifen.whatsappstatuts.Utils.StatusLocator;
import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Réglages : statuts expirés, boutons des grilles, favoris, raccourcis et outils de nettoyage.
 * Tout est écrit dans "wa_statut_prefs", là où les onglets et les aides le relisent.
 */
public class SettingsActivity extends AppCompatActivity implements StatusLocator.PickerLauncher {

    /** IsolatedActivity's screens, and the saved-files tab, offered as shortcuts. */
    private static final String[] SCREENS = {"statuts_enregistres", "studio_statut", "favoris", "zone_expires",
            "fichiers_caches", "video_magique_fusion", "audio_fusion"};
    /**
     * Matched by index with SCREENS: SCREEN_LABELS[i] is the label shown for SCREENS[i].
     */
    private static final String[] SCREEN_LABELS = {"📥 Statuts enregistrés", "🎨 Studio Statut", "⭐ Favoris",
            "⏱ Zone des Expirés", "🔒 Fichiers cachés", "🎬 Vidéo+", "🎵 Audio Fusion"};
    /** The screens the main menu shows to subscribers alone: a shortcut to them leads free users to the offer. */
    static final List<String> SUBSCRIBER_SCREENS = Arrays.asList("zone_expires", "fichiers_caches");
    /**
     * Stored identifiers of the built-in favourite categories, matched by index with
     * CATEGORY_LABELS.
     */
    private static final String[] CATEGORIES = {"humour", "personnel", "famille", "apprendre"};
    private static final String[] CATEGORY_LABELS = {"😄 Humour", "👤 Personnel", "👨‍👩‍👦 Famille", "📚 Apprendre"};
    /**
     * Three preference keys, one per slot, so at most three built-in categories can be favourites
     * at the same time.
     */
    private static final String[] FAVORITE_SLOTS = {"favori_1", "favori_2", "favori_3"};
    /**
     * The only retention periods the day sheet offers.
     */
    private static final int[] DAYS = {3, 7, 14, 30};

    private SharedPreferences prefs;
    /**
     * Replaced on every build(); text(), toggle() and action() all add to whichever root is
     * current.
     */
    private LinearLayout root;
    /**
     * Points at the latest build's placeholder line, which refreshExpired fills in later.
     */
    private TextView tvExpired;
    private ActivityResultLauncher<Intent> treePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Paramètres");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        prefs = ExpirySettings.prefs(this);
        // The tree picker is registered here, once, rather than in build(), which runs again on
        // every change.
        treePicker = MainActivity.registerTreePicker(this,
                () -> Toast.makeText(this, "✓ Dossier enregistré", Toast.LENGTH_SHORT).show());
        build();
    }

    /**
     * Lets StatusLocator.smartSearch open the folder picker through this activity's registered
     * launcher.
     */
    @Override
    public void launchPicker(Intent intent) { treePicker.launch(intent); }

    /** (Re)builds the whole screen from the stored settings. */
    void build() {
        int pad = dp(16);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        section("⏱ Statuts expirés");
        toggle("Garder les statuts après 24 h", ExpirySettings.KEY_EXP_ON, false, true);
        toggle("Isoler les expirés", ExpirySettings.KEY_ZONE, false, true);
        toggle("Dernier coup d'œil (ne rien effacer)", ExpirySettings.KEY_GLANCE, false, true);
        // Read once per build. Both labels and the delete action's lambda use this value, so after
        // a new period is chosen, build() must run again to refresh them.
        int days = ExpirySettings.getDays(this);
        action("Durée de conservation : " + days + " jours", v -> chooseDays());
        // Shows "…" until the background count in refreshExpired posts the real text.
        tvExpired = text("…", 13, 0xFF888888);
        action("Supprimer au-delà de " + days + " jours", v -> onWorker(() -> ExpirySettings.deleteBeyond(this, days)));
        action("Vider la zone des expirés", v -> onWorker(() -> ExpirySettings.deleteAllExpired(this)));
        refreshExpired();

        section("🙈 Grilles");
        toggle("Bouton 🙈 pour cacher un statut", "show_hide_btn", true, true);
        toggle("Mode fantôme 👻", "ghost_mode", true, true);

        section("⭐ Favoris");
        toggle("Bouton ⭐ des favoris", "favori_enabled", false, true);
        action("Catégories : " + favoriteSummary(), v -> chooseCategories());

        section("📌 Raccourcis");
        // Two shortcut slots. Slot 2 is the subscriber-only one; for example, i = 2 gives key
        // "fragment_shortcut_2" and a ⭐ label.
        for (int i = 1; i <= 2; i++) {
            String key = "fragment_shortcut_" + i;
            boolean premium = i == 2;
            action("Raccourci " + i + (premium ? " ⭐" : "") + " : " + screenLabel(shortcut(this, i)),
                    v -> chooseShortcut(key, premium));
        }

        section("🧹 Outils");
        action("Nettoyage intelligent", v -> SmartDeletionDialog.show(this));
        action("Supprimer les doublons", v -> DuplicateManager.cleanDuplicates(this));
        action("Rechercher le dossier des statuts " + Common.getModeLabel(), v -> StatusLocator.smartSearch(this, this));

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
    }

    /** The screen pinned in a shortcut slot (1 or 2), with the defaults StudioExport reads. */
    static String shortcut(Context c, int slot) {
        // An unset slot falls back to a fixed screen: slot 1 to the saved statuses, any other slot
        // to the studio.
        return ExpirySettings.prefs(c).getString("fragment_shortcut_" + slot,
                slot == 1 ? "statuts_enregistres" : "studio_statut");
    }

    static String screenLabel(String screen) {
        // A value not in SCREENS (indexOf returns -1) is shown as the raw stored string.
        int i = Arrays.asList(SCREENS).indexOf(screen);
        return i < 0 ? screen : SCREEN_LABELS[i];
    }

    // ── Choices made in a sheet ────────────────────────────────────────────────

    private void chooseShortcut(String key, boolean premium) {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        LinearLayout list = sheetList(sheet, "Raccourci");
        for (int i = 0; i < SCREENS.length; i++) {
            list.addView(sheetRow(SCREEN_LABELS[i],
                    new ShortcutChoice(this, premium, prefs, key, SCREENS[i], sheet)));
        }
        sheet.show();
    }

    private void chooseCategories() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        LinearLayout list = sheetList(sheet, "Catégories (3 au plus)");
        // Holds one entry per favourite slot, in slot order, with "" for a free slot.
        List<String> chosen = favoriteSlots();
        for (int i = 0; i < CATEGORIES.length; i++) {
            boolean on = chosen.contains(CATEGORIES[i]);
            // A row that is already chosen passes false, so tapping it removes the category; an
            // unchosen row passes true and adds it.
            list.addView(sheetRow((on ? "✓ " : "    ") + CATEGORY_LABELS[i],
                    new FavoriteCategoryChoice(this, !on, prefs, CATEGORIES[i], FAVORITE_SLOTS, sheet)));
        }
        // Read once. The remove rows and the add button all edit this same snapshot, and the sheet
        // is dismissed after any edit.
        String[] customs = customCategories();
        for (String custom : customs) {
            list.addView(sheetRow("✕ " + custom.replace("|", " "),
                    new CustomCategoryChoice(this, false, prefs, custom, customs, sheet)));
        }
        EditText input = new EditText(this);
        input.setHint("Nouvelle catégorie : emoji|nom");
        list.addView(input);
        Button add = new Button(this);
        add.setText("Ajouter");
        // The input is read when Ajouter is tapped, not when the sheet is built.
        add.setOnClickListener(v -> new CustomCategoryChoice(this, true, prefs,
                input.getText().toString().trim(), customs, sheet).run());
        list.addView(add);
        sheet.show();
    }

    private void chooseDays() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        LinearLayout list = sheetList(sheet, "Durée de conservation");
        for (int d : DAYS) {
            list.addView(sheetRow(d + " jours", () -> {
                // The new period is saved before build() runs, so the rebuilt labels and delete
                // action use it.
                ExpirySettings.putInt(this, ExpirySettings.KEY_EXP_DAYS, d);
                sheet.dismiss();
                build();
            }));
        }
        sheet.show();
    }

    /** Shortcut choice: key takes value; a subscriber-only slot or screen refuses free users. */
    static void applyShortcut(SettingsActivity a, boolean premium, SharedPreferences p,
                              String key, String value, BottomSheetDialog sheet) {
        // The sheet closes first, whether the choice is saved or the user is sent to the offer.
        sheet.dismiss();
        // A free user is refused when choosing any screen for the premium slot, or a
        // subscriber-only screen for either slot. Nothing is written in that case.
        if ((premium || SUBSCRIBER_SCREENS.contains(value)) && !SubscriptionManager.isActive(a)) {
            a.startActivity(new Intent(a, OffreActivity.class));
            return;
        }
        p.edit().putString(key, value).apply();
        a.build();
    }

    /** A favourite category turned on takes the first free slot; turned off, it leaves its slot. */
    static void toggleFavoriteCategory(SettingsActivity a, boolean on, SharedPreferences p,
                                       String category, String[] slots, BottomSheetDialog sheet) {
        // All slot writes go through one editor and are applied together at the end.
        SharedPreferences.Editor e = p.edit();
        // Turning a category off needs no free slot, so it starts as placed and never triggers the
        // limit toast. For example, with slots ["humour", "", "famille"], turning "personnel" on
        // fills favori_2 and stops, while turning "humour" off clears favori_1.
        boolean placed = !on;
        for (String slot : slots) {
            String current = p.getString(slot, "");
            if (!on && current.equals(category)) e.putString(slot, "");
            else if (on && !placed && current.isEmpty()) {
                e.putString(slot, category);
                placed = true;
            }
        }
        // All three slots were full. Nothing was put in the editor, but apply and the rebuild
        // still run.
        if (!placed) Toast.makeText(a, "3 catégories au plus", Toast.LENGTH_SHORT).show();
        e.apply();
        sheet.dismiss();
        a.build();
    }

    /** A custom category "emoji|nom" added to, or removed from, the current list. */
    static void editCustomCategory(SettingsActivity a, boolean add, SharedPreferences p,
                                   String entry, String[] current, BottomSheetDialog sheet) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot be
        // added to or removed from.
        List<String> list = new ArrayList<>(Arrays.asList(current));
        if (add) {
            // The limit of 2 splits only at the first bar, so "🎉|a|b" becomes emoji "🎉" and name
            // "a|b" and is accepted.
            String[] parts = entry.split("\\|", 2);
            // Commas are refused because the whole list is stored as one comma-joined string; a
            // comma inside an entry would split it into two when read back.
            if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty() || entry.contains(",")) {
                Toast.makeText(a, "Format : emoji|nom", Toast.LENGTH_SHORT).show();
                return;
            }
            // An entry that is already in the list is not added again.
            if (!list.contains(entry)) list.add(entry);
        } else {
            list.remove(entry);
        }
        // An empty list joins to "", which customCategories() reads back as no entries.
        p.edit().putString("custom_categories", TextUtils.join(",", list)).apply();
        sheet.dismiss();
        a.build();
    }

    private List<String> favoriteSlots() {
        List<String> chosen = new ArrayList<>();
        for (String slot : FAVORITE_SLOTS) chosen.add(prefs.getString(slot, ""));
        return chosen;
    }

    private String[] customCategories() {
        String raw = prefs.getString("custom_categories", "");
        // The empty case is handled separately because "".split(",") returns one empty entry, not
        // none.
        return raw.isEmpty() ? new String[0] : raw.split(",");
    }

    private String favoriteSummary() {
        List<String> names = new ArrayList<>();
        for (String c : favoriteSlots()) {
            // A built-in category is shown by its label; any other stored value is shown with its
            // bar turned into a space.
            int i = Arrays.asList(CATEGORIES).indexOf(c);
            if (!c.isEmpty()) names.add(i < 0 ? c.replace("|", " ") : CATEGORY_LABELS[i]);
        }
        for (String c : customCategories()) names.add(c.replace("|", " "));
        return names.isEmpty() ? "aucune" : TextUtils.join(", ", names);
    }

    // ── Expired list: counts and deletes run off the main thread ───────────────

    private void refreshExpired() {
        // The view is captured now, so the text lands on the placeholder of the build that asked
        // for it, even if tvExpired has been replaced by then.
        TextView target = tvExpired;
        int days = ExpirySettings.getDays(this);
        Executors.newSingleThreadExecutor().execute(() -> {
            ExpirySettings.State state = ExpirySettings.readState(this);
            // The two counts are added together for the total shown past the chosen period.
            int[] beyond = ExpirySettings.countBeyond(this, days);
            String text = "Zone des expirés : " + state.images + " image(s), " + state.videos + " vidéo(s) — "
                    + (beyond[0] + beyond[1]) + " au-delà de " + days + " jours";
            // TextView updates must happen on the main thread, so the finished text is posted to
            // the main looper.
            new Handler(Looper.getMainLooper()).post(() -> target.setText(text));
        });
    }

    private void onWorker(Runnable work) {
        // The deletion runs off the main thread. Only after it finishes are the toast and a fresh
        // count posted back, so the count reflects the deletion.
        Executors.newSingleThreadExecutor().execute(() -> {
            work.run();
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(this, "✓ Supprimé", Toast.LENGTH_SHORT).show();
                refreshExpired();
            });
        });
    }

    // ── Views ──────────────────────────────────────────────────────────────────

    private void section(String title) {
        // text() has already added this title to root; here it is only styled.
        TextView tv = text(title, 16, 0xFF14B8A6);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(0, dp(20), 0, dp(6));
    }

    private TextView text(String s, int size, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        root.addView(tv);
        return tv;
    }

    /**
     * A switch over a boolean of wa_statut_prefs. A subscriber-only one is locked for free users,
     * whose tabs reset it, and leads to the offer.
     */
    private void toggle(String label, String key, boolean byDefault, boolean premium) {
        Switch sw = new Switch(this);
        // Every toggle on this screen is built with premium true, so for a free user all of them
        // are locked.
        boolean locked = premium && !SubscriptionManager.isActive(this);
        sw.setText(label + (premium ? " ⭐" : ""));
        sw.setTextSize(15);
        sw.setPadding(0, dp(10), 0, dp(10));
        // A locked switch always appears off, whatever value is stored.
        sw.setChecked(!locked && prefs.getBoolean(key, byDefault));
        if (locked) {
            sw.setClickable(false);
            sw.setAlpha(0.6f);
            // Returning true consumes every touch, so the switch never changes. Only the finger
            // lifting (ACTION_UP) opens the offer, which means one tap opens it once.
            sw.setOnTouchListener((v, e) -> {
                if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
                    startActivity(new Intent(this, OffreActivity.class));
                }
                return true;
            });
        } else {
            sw.setOnCheckedChangeListener((b, on) -> {
                // Switching expiry off clears the zone and the glance with it.
                if (!on && key.equals(ExpirySettings.KEY_EXP_ON)) ExpirySettings.disableAll(this);
                else ExpirySettings.putBoolean(this, key, on);
                // Rebuilt because one change can alter other rows; for example, switching expiry
                // off also resets the zone and glance switches.
                build();
            });
        }
        root.addView(sw);
    }

    private void action(String label, View.OnClickListener click) {
        TextView tv = text(label, 15, Color.WHITE);
        tv.setPadding(dp(12), dp(12), dp(12), dp(12));
        tv.setBackgroundColor(0xFF1E293B);
        // LinearLayout gave the view default layout params when text() added it, so they can be
        // cast and adjusted here.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.topMargin = dp(6);
        tv.setOnClickListener(click);
    }

    private LinearLayout sheetList(BottomSheetDialog sheet, String title) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(20), dp(16), dp(20), dp(24));
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(17);
        tv.setTypeface(null, Typeface.BOLD);
        list.addView(tv);
        // The list becomes the sheet's content before rows are added; callers append rows to the
        // returned view.
        sheet.setContentView(list);
        return list;
    }

    /**
     * The row is not attached here; the caller adds it to the sheet's list.
     */
    private TextView sheetRow(String label, Runnable choice) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(15);
        tv.setPadding(0, dp(14), 0, dp(14));
        tv.setOnClickListener(v -> choice.run());
        return tv;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onSupportNavigateUp() { onBackPressed(); return true; }
}
