package com.belvifen.whatsappstatuts.Models;

import java.util.List;

public class StudioFolder {

    /** ID unique du dossier */
    private long id;

    /** Nom du dossier (éditable par l'utilisateur) */
    private String name;

    /** Images du dossier */
    private List<String> images;

    /** Mode répétition du dossier */
    private boolean repeat;

    /* ── Timer temporisé ─────────────────────────────────── */
    /** Timestamp UNIX (ms) de fin de timer. 0 = timer inactif */
    private long expirationTimeMs;

    // ── Constructeur ────────────────────────────────────────
    public StudioFolder(long id, String name, List<String> images, boolean repeat) {
        this.id                = id;
        this.name              = name;
        // The list is stored as passed, not copied, so later changes by the caller show up through
        // getImages().
        this.images            = images;
        this.repeat            = repeat;
        // A new folder always starts with no timer running.
        this.expirationTimeMs  = 0;
    }

    // ── Getters / Setters principaux ────────────────────────

    public long getId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<String> getImages() { return images; }

    public boolean isRepeat() { return repeat; }
    public void setRepeat(boolean repeat) { this.repeat = repeat; }

    public long getExpirationTimeMs() { return expirationTimeMs; }
    public void setExpirationTimeMs(long expirationTimeMs) {
        this.expirationTimeMs = expirationTimeMs;
    }

    // ── Méthodes utilitaires ─────────────────────────────────

    /**
     * @return true si le timer est actuellement actif (pas encore expiré).
     */
    public boolean isCounting() {
        // Any end time at or before now, including the default 0, counts as inactive.
        return expirationTimeMs > System.currentTimeMillis();
    }

    /**
     * @return Secondes restantes (0 si timer expiré ou inactif).
     */
    public int getTimeLeft() {
        long remaining = expirationTimeMs - System.currentTimeMillis();
        // Integer division truncates: 1,999 ms left reads as 1 second, and under 1,000 ms reads as
        // 0 even while isCounting() is still true.
        return remaining > 0 ? (int) (remaining / 1000) : 0;
    }
}
