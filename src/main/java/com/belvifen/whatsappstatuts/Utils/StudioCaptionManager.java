/*
 * Stores per-status captions and a short list of reusable saved messages as delimited strings in
 * one private SharedPreferences file. Captions live in a single string of entries joined by "|||",
 * each holding a status key and caption separated by "=::=". getCaption scans that string for the
 * key, and setCaption rebuilds the whole string on every write. Saved messages use the same "|||"
 * separator without keys: getSavedMessages parses them into a list, the add and delete methods
 * edit that list, and saveMsgList writes it back. Every write goes through apply(), so it is
 * asynchronous.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gestion des légendes :
 *  1. Légendes par statut   → clé = identifiant unique du statut
 *  2. Messages enregistrés  → réutilisables pour n'importe quel statut
 *
 * Stockage : SharedPreferences (simple et offline)
 */
public class StudioCaptionManager {

    private static final String PREFS = "studio_captions_prefs";
    private static final String KEY_CAPTIONS = "studio_captions";
    private static final String KEY_SAVED = "studio_saved_msgs";
    /**
     * Separates entries in both stored strings. A caption or message containing "|||" would come
     * back as extra entries when read.
     */
    private static final String SEP_ENTRY = "|||";
    /**
     * Reads split on the first occurrence only, so a caption may contain this marker but a key may
     * not.
     */
    private static final String SEP_KV = "=::=";

    // ── Légendes par statut ────────────────────────────────────────────────

    public static String getCaption(Context ctx, String statusKey) {
        if (ctx == null || statusKey == null) return "";
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CAPTIONS, "");
        // The pipes are escaped because split takes a regex. An empty stored string yields one
        // empty entry, which fails the two-part check, so the method returns "".
        for (String entry : raw.split("\\|\\|\\|")) {
            // Limit 2 keeps the rest in the caption: "a=::=b=::=c" gives key "a" and caption
            // "b=::=c".
            String[] kv = entry.split("=::=", 2);
            if (kv.length == 2 && kv[0].equals(statusKey)) return kv[1];
        }
        return "";
    }

    public static void setCaption(Context ctx, String statusKey, String caption) {
        if (ctx == null || statusKey == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY_CAPTIONS, "");
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        // Splitting an empty stored string yields one empty entry; skipping it keeps a stray
        // separator from being written.
        for (String entry : raw.split("\\|\\|\\|")) {
            if (entry.isEmpty()) continue;
            String[] kv = entry.split("=::=", 2);
            // A matching entry is replaced where it stands, so order is kept. A null or empty
            // caption drops the entry instead, which is how deleteCaption removes one.
            if (kv.length == 2 && kv[0].equals(statusKey)) {
                found = true;
                if (caption != null && !caption.isEmpty()) {
                    if (sb.length() > 0) sb.append(SEP_ENTRY);
                    sb.append(statusKey).append(SEP_KV).append(caption);
                }
            } else {
                if (sb.length() > 0) sb.append(SEP_ENTRY);
                sb.append(entry);
            }
        }
        // An unknown key with a non-empty caption is appended at the end.
        if (!found && caption != null && !caption.isEmpty()) {
            if (sb.length() > 0) sb.append(SEP_ENTRY);
            sb.append(statusKey).append(SEP_KV).append(caption);
        }
        sp.edit().putString(KEY_CAPTIONS, sb.toString()).apply();
    }

    public static void deleteCaption(Context ctx, String statusKey) {
        // A null caption makes setCaption drop the key.
        setCaption(ctx, statusKey, null);
    }

    public static boolean hasCaption(Context ctx, String statusKey) {
        return !getCaption(ctx, statusKey).isEmpty();
    }

    // ── Messages enregistrés ───────────────────────────────────────────────

    public static List<String> getSavedMessages(Context ctx) {
        if (ctx == null) return new ArrayList<>();
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SAVED, "");
        if (raw.isEmpty()) return new ArrayList<>();
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // add and remove calls below would throw UnsupportedOperationException.
        return new ArrayList<>(Arrays.asList(raw.split("\\|\\|\\|")));
    }

    public static void addSavedMessage(Context ctx, String msg) {
        if (ctx == null || msg == null || msg.trim().isEmpty()) return;
        List<String> msgs = getSavedMessages(ctx);
        // Duplicates are checked on the trimmed text, and the newest message goes first.
        if (!msgs.contains(msg.trim())) {
            msgs.add(0, msg.trim()); // ajout en tête
            // Limite à 10 messages sauvegardés
            if (msgs.size() > 10) msgs = msgs.subList(0, 10);
            saveMsgList(ctx, msgs);
        }
    }

    public static void deleteSavedMessage(Context ctx, String msg) {
        List<String> msgs = getSavedMessages(ctx);
        // Removes the first exact match without trimming. If nothing matches, the unchanged list
        // is still written back.
        msgs.remove(msg);
        saveMsgList(ctx, msgs);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static void saveMsgList(Context ctx, List<String> msgs) {
        // Joins the messages with SEP_ENTRY and no trailing separator, matching the split in
        // getSavedMessages.
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            if (sb.length() > 0) sb.append(SEP_ENTRY);
            sb.append(m);
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_SAVED, sb.toString()).apply();
    }
}
