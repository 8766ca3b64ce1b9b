/*
 * Builds the list of expired statuses of one type (videos or images) from three sources in a fixed
 * order: backups from StatusExpiryManager, the in-memory pools filled through
 * setPoolImages/setPoolVideos, and a cache file of "|"-separated content URIs or paths. Every
 * candidate goes through addCandidate, which keeps only media that still exist, are no longer live
 * in the WhatsApp folder (or are past their first 24 h), and are not hidden, removed or
 * downloaded. Candidates are deduplicated by nameOf, so the earliest source to supply a name wins.
 * The result is sorted by time left, longest first. nameOf is also the key used by daysLeft,
 * isStillExpired and ExpiryBadge.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;

import com.belvifen.whatsappstatuts.Models.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExpiredStatusLoader {

    // Pool des dernières listes chargées (images / vidéos).
    static final CopyOnWriteArrayList<Status> POOL_IMAGES = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let load iterate a snapshot of a pool while a setter replaces its
     * contents.
     */
    static final CopyOnWriteArrayList<Status> POOL_VIDEOS = new CopyOnWriteArrayList<>();

    private ExpiredStatusLoader() {}

    /** Remplace le pool d'images. */
    public static void setPoolImages(List<Status> images) {
        // A null list leaves the pool empty.
        POOL_IMAGES.clear();
        if (images != null) POOL_IMAGES.addAll(images);
    }

    /** Remplace le pool de vidéos. */
    public static void setPoolVideos(List<Status> videos) {
        POOL_VIDEOS.clear();
        if (videos != null) POOL_VIDEOS.addAll(videos);
    }

    /**
     * Backups are read before pools, and pools before the cache file. Because the seen set keeps
     * the first copy of each name, a backup entry wins over a pool or cache entry with the same
     * name.
     */
    public static List<Status> load(Context context, boolean forVideos) {
        Context app = context.getApplicationContext();
        // Read once, so every sort key below uses the same window length.
        int rDays = ExpirySettings.getDays(app);

        List<Status> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Noms des statuts encore dans la fenêtre WhatsApp (lecture disque brute)
        Set<String> liveNames = listLiveStatusNames(app);

        // Sources : backups, pool live, cache disque
        List<Status> b = null;
        // A failing backup lookup is ignored, and loading continues with the pool and the cache
        // file.
        try {
            b = forVideos ? StatusExpiryManager.getBackupVideos(app)
                          : StatusExpiryManager.getBackupImages(app);
        } catch (Exception ignored) {}
        if (b != null) {
            for (Status s : b) addCandidate(app, s, forVideos, liveNames, seen, result);
        }
        for (Status s : forVideos ? POOL_VIDEOS : POOL_IMAGES) addCandidate(app, s, forVideos, liveNames, seen, result);
        // Secours cache disque
        readCacheFile(app, forVideos ? "mifi_exp_vids.txt" : "mifi_exp_imgs.txt",
                forVideos, liveNames, seen, result);

        // Pré-calcule fenêtre et tri (plus longtemps restants en premier)
        java.util.Map<Status, Long> left = new java.util.HashMap<>();
        // Time left and modification dates are computed once per item before sorting. msLeft
        // depends on the current clock, so computing it inside the comparator could return
        // different keys for the same item during one sort.
        java.util.Map<Status, Long> lm = new java.util.HashMap<>();
        for (Status s : result) {
            nameOf(s);
            long msLeft = 0L;
            // If msLeft throws, the item keeps 0 and sorts among the already-expired items, whose
            // values are zero or negative.
            try { msLeft = ExpiryBadge.msLeft(app, s, rDays); } catch (Exception ignored) {}
            left.put(s, msLeft);
            lm.put(s, lastModified(s));
        }
        // Sorts descending: for s1 with 2 days left and s2 with 1 day, Long.compare(1d, 2d) is
        // negative, so s1 comes first. Ties go to the more recently modified file.
        Collections.sort(result, (s1, s2) -> {
            int cmp = Long.compare(left.get(s2), left.get(s1));
            if (cmp != 0) return cmp;
            return Long.compare(lm.get(s2), lm.get(s1));
        });
        return result;
    }

    /** Jours restants avant effacement. */
    public static long daysLeft(Context context, Status s) {
        int r = ExpirySettings.getDays(context);
        try {
            return StatusExpiryManager.getDaysLeft(context, nameOf(s), r);
        } catch (Exception e) {
            // If the lookup throws, the full configured window is reported as the days left.
            return r;
        }
    }

    /**
     * Ré-évaluation : vrai si le média existe encore, n'a pas été téléchargé
     * et n'est ni caché ni supprimé.
     */
    public static boolean isStillExpired(Context context, Status s) {
        // Unlike addCandidate, this check ignores the media type and the live-folder listing.
        if (s == null) return false;
        String sName = nameOf(s);
        if (sName.isEmpty()) return false;
        try {
            boolean exists = s.isApi30() ? (s.getDocumentFile() != null && s.getDocumentFile().exists())
                                         : (s.getFile() != null && s.getFile().exists());
            if (!exists) return false;
        } catch (Exception e) {
            return false;
        }
        // A failing download lookup is ignored. A failing exclusion lookup counts the item as
        // still expired.
        try { if (DownloadTracker.isDownloaded(context, sName)) return false; } catch (Exception ignored) {}
        try { return !ExclusionTracker.isRemoved(context, sName) && !ExclusionTracker.isHidden(context, sName); }
        catch (Exception ignored) { return true; }
    }

    /** Jours restants pour une liste complète, par nom de fichier. */
    public static Map<String, Long> daysLeftMap(Context context, List<Status> sources) {
        // Items with the same name overwrite each other, so the last one in the list sets the
        // value.
        Map<String, Long> map = new HashMap<>();
        if (sources == null) return map;
        for (Status s : sources) {
            String nm = nameOf(s);
            if (nm.isEmpty()) continue;
            map.put(nm, daysLeft(context, s));
        }
        return map;
    }

    // -------------------------------------------------------------------------------------------------------
    // FILTRE : ajoute le candidat s'il correspond au type demandé, n'est plus dans la fenêtre
    // WhatsApp, existe encore, n'est ni caché ni supprimé, et n'a pas déjà été ajouté.
    // -------------------------------------------------------------------------------------------------------
    private static void addCandidate(Context context, Status s, boolean forVideos, Set<String> liveNames, Set<String> seen, List<Status> result) {
        // A null liveNames means the live folder could not be listed, and the live exclusion is
        // then skipped for every candidate.
        if (s == null) return;
        String sName = nameOf(s);
        if (sName.isEmpty()) return;

        // Type
        if (sName.toLowerCase().endsWith(".mp4") != forVideos) return;

        // Statut encore présent dans le dossier WhatsApp → exclu, sauf s'il a dépassé
        // 24 h depuis sa première détection.
        if (liveNames != null && liveNames.contains(sName) && !ExpiryBadge.isPastWhatsAppDay(context, s)) return;

        // Fichier encore présent
        if (!s.isApi30() && (s.getFile() == null || !s.getFile().exists())) return;
        if (s.isApi30() && (s.getDocumentFile() == null || !s.getDocumentFile().exists())) return;

        // Caché / supprimé par l'utilisateur
        try {
            if (ExclusionTracker.isRemoved(context, sName) || ExclusionTracker.isHidden(context, sName)) return;
        } catch (Exception ignored) {}

        // Déjà téléchargé : exclu
        try { if (DownloadTracker.isDownloaded(context, sName)) return; } catch (Exception ignored) {}

        // Dédoublonnage par nom
        if (!seen.add(sName)) return;

        // seen is updated only after every other filter passes, so a copy rejected by a filter
        // does not block a same-named copy from a later source.
        result.add(s);
    }

    /**
     * Any exception stops the rest of the file silently, but candidates already added stay in out.
     */
    private static void readCacheFile(Context context, String fileName, boolean forVideos,
                                      Set<String> liveNames, Set<String> seen, List<Status> out) {
        try {
            java.io.File f = new java.io.File(context.getCacheDir(), fileName);
            if (!f.exists() || f.length() == 0) return;
            int len = (int) f.length();
            byte[] buf = new byte[len];
            try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                int off = 0;
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // buffer is full or the stream ends.
                while (off < len) {
                    int n = fis.read(buf, off, len - off);
                    if (n <= 0) break;
                    off += n;
                }
            }
            // Entrées séparées par "|" : URI content:// ou chemin de fichier
            for (String uri : new String(buf).split("\\|")) {
                // Empty segments, such as those from "||" or a trailing "|", are skipped.
                if (uri.isEmpty()) continue;
                Status s;
                if (uri.startsWith("content://")) {
                    androidx.documentfile.provider.DocumentFile df =
                            androidx.documentfile.provider.DocumentFile.fromSingleUri(context, android.net.Uri.parse(uri));
                    if (df == null) continue;
                    s = new Status(df);
                } else {
                    java.io.File sf = new java.io.File(uri);
                    // A plain path becomes a file-backed Status whose name is the last path
                    // segment.
                    s = new Status(sf, sf.getName(), uri);
                }
                addCandidate(context, s, forVideos, liveNames, seen, out);
            }
        } catch (Exception ignored) {}
    }

    /** Noms (simples) des statuts présentement dans le dossier des statuts de WhatsApp. */
    private static Set<String> listLiveStatusNames(Context context) {
        // Sources are tried in order: the configured direct path if it exists, then the legacy
        // status directory below Android Q, then on Q and above the persisted tree URI. null means
        // the live set is unknown, not empty.
        try {
            java.io.File dir = null;
            if (Common.usesDirectPath(context)) {
                java.io.File d = new java.io.File(Common.getDirectPath(context));
                if (d.exists()) dir = d;
            }
            if (dir == null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                java.io.File d = Common.getStatusDirectory();
                if (d != null && d.exists()) dir = d;
            }
            if (dir != null) {
                Set<String> names = new HashSet<>();
                java.io.File[] fs = dir.listFiles();
                // An unreadable directory gives null rather than an empty set, so no candidate is
                // wrongly treated as no longer live.
                if (fs == null) return null;
                for (java.io.File f : fs) names.add(f.getName());
                return names;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.net.Uri treeUri = Common.getPersistedStatusUri(context);
                if (treeUri == null) return null;
                androidx.documentfile.provider.DocumentFile tree =
                        androidx.documentfile.provider.DocumentFile.fromTreeUri(context, treeUri);
                if (tree == null) return null;
                Set<String> names = new HashSet<>();
                for (androidx.documentfile.provider.DocumentFile f : tree.listFiles()) {
                    String n = f.getName();
                    if (n != null) names.add(n);
                }
                return names;
            }
        } catch (Exception ignored) {}
        return null; // indéterminé
    }

    /**
     * Prefers the DocumentFile name for API-30 statuses and falls back to the File name. An empty
     * result makes every caller reject or skip the status.
     */
    public static String nameOf(Status s) {
        if (s == null) return "";
        if (s.isApi30() && s.getDocumentFile() != null && s.getDocumentFile().getName() != null)
            return s.getDocumentFile().getName();
        if (s.getFile() != null && s.getFile().getName() != null)
            return s.getFile().getName();
        return "";
    }

    /**
     * Returns 0 when there is no file or the lookup throws, so such items sort after dated ones
     * when their time left is tied.
     */
    private static long lastModified(Status s) {
        try {
            if (s.isApi30() && s.getDocumentFile() != null) return s.getDocumentFile().lastModified();
            if (s.getFile() != null) return s.getFile().lastModified();
        } catch (Exception ignored) {}
        return 0L;
    }
}
